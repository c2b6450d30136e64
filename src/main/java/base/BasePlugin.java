package base;

/**
 * The super class for all generic plugins
 * 
 * @see BaseAction
 * 
 */
public abstract class BasePlugin {
  /**
   * Default Constructor
   * 
   * @param NAME Name of the plugin
   * @param DESCRIPTION Description of the plugin
   * @param VERSION Version of the plugin
   */
  protected BasePlugin(final String NAME, final String DESCRIPTION, final String VERSION) {
    // Fields are final and set only in the constructors, so a plugin's identity never changes
    // after construction.
    this.NAME = NAME;
    this.DESCRIPTION = DESCRIPTION;
    this.VERSION = VERSION;
  }

  /**
   * Constructor w/ even less info
   * 
   * @param NAME Name of the plugin
   */
  protected BasePlugin(final String NAME) {
    // The name is reused as the description and the version is fixed at "1.0".
    this.NAME = NAME;
    this.DESCRIPTION = NAME;
    this.VERSION = "1.0";
  }

  /**
   * Get the description for this plugin
   * 
   * @return Description
   */
  public String getDescription() {
    return this.DESCRIPTION;
  }

  /**
   * Get the name of this plugin
   * 
   * @return Name
   */
  public String getName() {
    return this.NAME;
  }

  /**
   * Get the version of this plugin
   * 
   * @return Version
   */
  public String getVersion() {
    return this.VERSION;
  }

  /**
   * Description for this plugin
   */
  private final String DESCRIPTION;

  /**
   * Name of this plugin
   */
  private final String NAME;

  /**
   * Version of this plugin
   */
  private final String VERSION;
}
