package base.components;

/**
 * Receives SearchField's text on each key release or setFilter call, and its clear events.
 */
public interface FilterFieldListener {

  /**
   * Method to handle when the filter has been cleared
   */
  public void filterCleared();

  /**
   * Method to handle when the filter has been set
   * 
   * @param filter Filter being set
   */
  public void filterSet(final String filter);

}
