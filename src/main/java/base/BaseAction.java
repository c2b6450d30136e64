package base;

import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.action.IXAction;

import javax.swing.Icon;

/**
 * This is the super class for all plugin actions.
 * 
 */
public abstract class BaseAction extends BasePlugin {
  /**
   * Default constructor
   * 
   * @param NAME Name of the action
   * @param DESCRIPTION Description of the action
   * @param VERSION Version of the action
   */
  public BaseAction(final String NAME, final String DESCRIPTION, final String VERSION) {
    // Name, description and version are stored unchanged by BasePlugin.
    super(NAME, DESCRIPTION, VERSION);
  }

  /**
   * @see BasePlugin#BasePlugin(String)
   */
  public BaseAction(final String NAME) {
    // The name doubles as the description and the version becomes "1.0", as set by BasePlugin.
    super(NAME);
  }

  /**
   * Method the executes this action
   * 
   * @param context Application Context
   * @return Whether or not this action ran successfully
   */
  public abstract boolean execute(final IXApplicationContext context);

  /**
   * Method to determine if this action should be available (default to true)
   * 
   * @param context The current application context
   * @return true if this action should be available, false if not
   */
  public boolean isAvailable(final IXApplicationContext context) {
    return true;
  }

  /**
   * Method to get the triggers in which this action should become enabled. Default is always.
   * 
   * @return IXAction.Trigger array
   */
  public IXAction.Trigger[] getTriggers() {
    // Enabled for every trigger the platform defines; override to narrow it.
    return IXAction.Trigger.values();
  }

  /**
   * Method to determine whether the action is read-only or not
   * 
   * @return Returns true if the action is read-only
   */
  public boolean isReadOnly() {
    // Actions are read-only unless a subclass overrides this to return false.
    return true;
  }

  /**
   * Method that gets the icon for this action, if there is one
   * 
   * @return Icon for the action
   */
  public Icon getSmallIcon() {
    // Null means the action has no icon.
    return null;
  }

  /**
   * Method the gets the mnemonic key code
   * 
   * @return Mnemonic key, null for no/default mnemonic
   */
  public Integer getMnemonicKey() {
    return null;
  }

  /**
   * Method to get the long description for this action
   * 
   * @return Long Description of the action
   */
  public String getLongDescription() {
    // Falls back to the short description, which for the one-argument constructor is the name.
    return this.getDescription();
  }
}
