package base.actions;

import base.BaseAction;

import com.mentor.chs.plugin.IXApplicationContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Action that can be "fired and forgotten" without the overhead of creating a <b>SwingWorker</b>.
 * 
 * 
 */
public abstract class FireAndForgetAction extends BaseAction {
  /**
   * @see BaseAction#BaseAction(String, String, String)
   */
  public FireAndForgetAction(final String NAME, final String DESCRIPTION, final String VERSION) {
    super(NAME, DESCRIPTION, VERSION);
  }

  /**
   * @see BaseAction#BaseAction(String, String, String)
   */
  public FireAndForgetAction() {
    super("", "", "");
  }

  /**
   * Abstract method that does the actual execution of the action
   * 
   * @param context
   * @return
   */
  protected abstract boolean doExecute(final IXApplicationContext context);

  /**
   * @see base.BaseAction#execute(IXApplicationContext)
   */
  @Override
  public boolean execute(final IXApplicationContext context) {
    inProgress = true;
    boolean result = this.doExecute(context);
    if (result) {
      completed = true;
    }
    inProgress = false;
    return result;
  }

  /**
   * Static, so both flags are shared by every FireAndForgetAction subclass.
   */
  private static boolean inProgress = false;

  private static boolean completed = false;

  /**
   * Returns whether or not the action is in progress
   * 
   * @return
   */
  public static boolean isInProgress() {
    return inProgress;
  }

  /**
   * Returns whether or not the action has completed
   * 
   * @return
   */
  public static boolean didComplete() {
    return completed;
  }

  private Timer timer = null;

  /**
   * Invokes the action every 100 ms until it has completed
   * 
   * @param context
   * @param url
   */
  public void fireAndForget(final IXApplicationContext context, final String url) {
    // The Swing Timer fires on the event dispatch thread every 100 ms. A run that returns false is
    // retried on the next tick.
    completed = false;
    this.timer = new Timer(100, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Skips the tick while execute is still running.
        if (!isInProgress()) {
          // invoke the action
          context.invokeAction(url, new ActionEvent(this, 0, ""));
        }
        if (didComplete()) {
          // stop timer
          timer.stop();
        }
      }
    });
    this.timer.setRepeats(true);
    this.timer.start();
  }
}
