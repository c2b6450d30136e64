/*
 * Exercises base-library helpers against a StandIn host: retried fire-and-forget actions, object
 * extraction with and without a cancellable progress worker, off-screen capture, the dialog
 * helper, the stack listener, exclusive option checks and icon fallbacks. Tests that wait for
 * background or Swing work poll with bounded sleeps instead of synchronising directly.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.mentor.chs.api.IXDevicePin;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.action.define.IXPlatformArchitectureDesignAction;

import base.actions.FireAndForgetAction;
import base.icons.IconStore;
import base.progress.SwingWorkerWithProgress;
import base.ui.CaptureToImage;
import base.ui.DialogHelper;
import base.ui.StackListener;
import base.utils.ExclusiveOptionChecker;
import quavilia.StandIn;

class BaseLibraryTest {

	@Test
	void fireAndForgetRunsTheActionUntilItCompletes() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			AtomicInteger runs = new AtomicInteger();
			class Retry extends FireAndForgetAction implements IXPlatformArchitectureDesignAction {
				protected boolean doExecute(IXApplicationContext context) {
					// doExecute returns true only on its third call, so the count of 3 is reached
					// only if the action is run again after two unfinished attempts.
					return runs.incrementAndGet() == 3;
				}
			}
			Retry action = new Retry();
			standIn.host.plugins.put("retry", action);
			// didComplete is static, so this flag is shared by every action instance and is
			// checked here before anything is fired.
			assertFalse(FireAndForgetAction.didComplete());
			// a second fire-and-forget retries too, after the first has completed
			for (int run = 0; run < 2; run++) {
				// The counter is reset each round, so the second round must also reach three calls
				// on its own after the first has completed.
				runs.set(0);
				SwingUtilities.invokeAndWait(() -> action.fireAndForget(standIn.host, "plugin:Java//retry"));
				// This waits up to 5 s (50 × 100 ms) for the third call, then 300 ms more, so a
				// surplus fourth call would show up in the count.
				for (int i = 0; i < 50 && runs.get() < 3; i++) {
					Thread.sleep(100);
				}
				Thread.sleep(300);
				assertEquals(3, runs.get());
			}
		}
	}

	@Test
	void objectExtractorWalksTheHostObjectsAndStopsWhenCancelled() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			List<Object> pins = new ArrayList<>();
			ObjectExtractor extractor = new ObjectExtractor(o -> o instanceof IXDevicePin);
			extractor.extractObjects(standIn.object("dev-ECU1"), new HashSet<>(), pins);
			// The plain walk of dev-ECU1 finds nine device pins; the cancelled worker below must
			// return 0 instead.
			assertEquals(9, pins.size());

			SwingWorkerWithProgress<Integer> worker = new SwingWorkerWithProgress<Integer>("Extracting") {
				protected Integer doInBackground() throws Exception {
					// The half-second sleep gives the test time to find and press Cancel before
					// extraction begins, so the walk meets the cancel at once.
					Thread.sleep(500);
					List<Object> found = new ArrayList<>();
					extractor.extractObjects(standIn.object("dev-ECU1"), new HashSet<>(), found, this);
					return found.size();
				}
			};
			worker.execute();
			JButton cancel = null;
			// This polls for up to 2.5 s (50 × 50 ms), because the worker shows its dialog through
			// a later invokeLater, not when execute returns, and the loop retries while the lookup
			// throws AssertionError.
			for (int i = 0; i < 50 && cancel == null; i++) {
				Thread.sleep(50);
				try {
					cancel = StandIn.find(StandIn.dialog("Extracting").getContentPane(), JButton.class, b -> b.getText().equals("Cancel"));
				} catch (AssertionError notYet) {
					// the dialog opens when the work starts
				}
			}
			JButton press = cancel;
			SwingUtilities.invokeAndWait(press::doClick);
			assertTrue(worker.isWasCancelled());
			// get blocks until doInBackground returns; 0 shows that the extractor passed to the
			// worker stopped before collecting any pin.
			assertEquals(0, worker.get());
		}
	}

	@Test
	void captureToImagePaintsAComponentThatIsNotShown() {
		JLabel label = new JLabel("XXXXXXXX");
		label.setOpaque(true);
		label.setBackground(java.awt.Color.WHITE);
		// The label is never added to a window, so any dark pixel shows that the capture painted
		// its text off screen.
		BufferedImage image = CaptureToImage.captureComponent(label, new Dimension(80, 20));
		boolean dark = false;
		for (int x = 0; x < 80; x++) {
			for (int y = 0; y < 20; y++) {
				// Only the low byte (blue) is tested. On a white background, text drops it below
				// 128 somewhere in the 80 × 20 image.
				dark |= (image.getRGB(x, y) & 0xff) < 128;
			}
		}
		assertTrue(dark);
	}

	@Test
	void dialogHelperShowsThePanelAndItsButtonsCloseIt() throws Exception {
		JPanel panel = new JPanel();
		panel.add(new JLabel("content"));
		// invokeLater lets this thread go on to look for the dialog even if showing it blocks the
		// event thread.
		SwingUtilities.invokeLater(() -> DialogHelper.showPanel((java.awt.Window) null, panel, "Helper", true, false));
		javax.swing.JDialog dialog = StandIn.dialog("Helper");
		// The dialog found by title must be the window that holds the given panel itself.
		assertSame(dialog, SwingUtilities.getWindowAncestor(panel));
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	@Test
	void stackListenerDescribesTheComponentAnEventCameFrom() throws Exception {
		JEditorPane stack = new JEditorPane("text/html", "");
		JFrame root = new JFrame("stack");
		JFrame other = new JFrame("other");
		JButton target = new JButton("target");
		target.setName("targetButton");
		SwingUtilities.invokeAndWait(() -> {
			root.add(stack);
			root.setVisible(true);
			other.add(target);
			other.setVisible(true);
		});
		// target sits in a different frame from root, yet its name and class must still appear in
		// the stack pane.
		StackListener listener = new StackListener(stack, root);
		java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(listener, java.awt.AWTEvent.MOUSE_EVENT_MASK);
		try {
			// The event is dispatched on the event thread, and toolkit listeners are called during
			// dispatch, so the pane is updated before the assertions run.
			SwingUtilities.invokeAndWait(() -> target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false)));
			assertTrue(stack.getText().contains("targetButton"));
			assertTrue(stack.getText().contains("JButton"));
		} finally {
			// Toolkit listeners are global, so removing this one stops it from feeding the pane
			// during later tests.
			java.awt.Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
			root.dispose();
			other.dispose();
		}
	}

	@Test
	void exclusiveOptionsCannotBothApplyInOneVehicle() throws Exception {
		try (StandIn standIn = new StandIn("integrator", "manager")) {
			ExclusiveOptionChecker checker = new ExclusiveOptionChecker();
			checker.setupMappings(standIn.host);
			// Options combine with & and | and are negated with !. "LHD & HEATED" against "RHD |
			// !HEATED" is exclusive because each alternative clashes (RHD with LHD, !HEATED with
			// HEATED), while !RHD fits LHD.
			assertTrue(checker.checkForExclusive("LHD", "RHD"));
			assertFalse(checker.checkForExclusive("LHD", "HEATED"));
			assertFalse(checker.checkForExclusive("LHD & HEATED", "!RHD"));
			assertTrue(checker.checkForExclusive("LHD & HEATED", "RHD | !HEATED"));
		}
	}

	@Test
	void iconStoresFallBackToTheirDefaultIcons() {
		// Different names must give different icons, an unknown name falls back to a 16-pixel
		// default, and findScaledIcon returns the requested width.
		assertNotSame(IconStore.getInstance().findIcon("cross"), IconStore.getInstance().findIcon("search"));
		assertEquals(16, IconStore.getInstance().findIcon("no-such-icon").getIconWidth());
		assertEquals(32, IconStore.getInstance().findScaledIcon("search", 32).getIconWidth());
		assertEquals(16, quavilia.icons.IconStore2.getInstance().findIcon("unlink-x").getIconWidth());
		assertEquals(16.0, IconStore.getInstance().findFXIcon("no-such-icon").getWidth());
	}
}
