package quavilia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.plugin.action.IXAction;

import quavilia.action.LoginAction;
import standin.host.StandInHost;
import standin.server.StandInServer;

/**
 * Test helper: the stand-in server on a free localhost port with a copy of the sample ICD store,
 * the log-in settings pointing at it, and the stand-in host on a sample design.
 */
public class StandIn implements AutoCloseable {
	public final File store;
	public final StandInServer server;
	public final int port;
	public final StandInHost host;

	public StandIn(String design, String password) throws Exception {
		store = Files.createTempDirectory("icd-store").toFile();
		try (Stream<Path> files = Files.walk(Paths.get("stubs", "icd-store"))) {
			for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				Path target = store.toPath().resolve(Paths.get("stubs", "icd-store").relativize(file).toString());
				Files.createDirectories(target.getParent());
				Files.copy(file, target);
			}
		}
		server = new StandInServer("system", password, store);
		port = server.start(0);
		Preferences prefs = Preferences.userNodeForPackage(LoginAction.class);
		prefs.put("USER", "system");
		prefs.put("PASS", "manager");
		prefs.put("HOST", "localhost");
		prefs.put("PORT", String.valueOf(port));
		prefs.put("LOCAL_FILE_PATH", "");
		host = new StandInHost(new File("stubs/designs/" + design + ".json"), store, new File("stubs/application-root").getAbsolutePath());
	}

	public IXObject object(String id) {
		return host.model.byId.get(id);
	}

	public void select(String... ids) {
		host.select(Stream.of(ids).map(this::object).collect(Collectors.toList()));
	}

	public Object plugin(Class<?> type) {
		return host.plugins.get(type.getName());
	}

	/** The icd.xml texts now in the server's store. */
	public List<String> storedICDs() throws Exception {
		try (Stream<Path> files = Files.walk(store.toPath())) {
			return files.filter(f -> f.endsWith("icd.xml")).map(f -> {
				try {
					return Files.readString(f);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).collect(Collectors.toList());
		}
	}

	/**
	 * Runs the action on the event thread as the host does, answers the modal dialog whose title
	 * holds the given text (fill sets its fields, then the named button is pressed) and returns the
	 * action's result.
	 */
	public boolean runWithDialog(IXAction action, String title, Consumer<Container> fill, String button) throws Exception {
		CompletableFuture<Boolean> result = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> result.complete(host.runAction(action)));
		for (int i = 0; i < 200 && !result.isDone(); i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getTitle().contains(title)) {
					SwingUtilities.invokeAndWait(() -> {
						fill.accept(((JDialog) window).getContentPane());
						find(((JDialog) window).getContentPane(), JButton.class, b -> b.getText().equals(button)).doClick();
					});
					return result.get(60, TimeUnit.SECONDS);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	static {
		// The JavaFX toolkit runs before any plug-in and stays up when the last FX window closes, as in the host.
		new javafx.embed.swing.JFXPanel();
		javafx.application.Platform.setImplicitExit(false);
	}

	/** Runs the work on the JavaFX thread and returns its result. */
	public static <T> T fx(java.util.concurrent.Callable<T> work) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		javafx.application.Platform.runLater(() -> {
			try {
				result.complete(work.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	/** The showing dialog with this title, waited for a while. */
	public static JDialog dialog(String title) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getTitle().equals(title)) {
					return (JDialog) window;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	public IXICD icd(String name, String revision) {
		return host.getICDsByNameAndRevision(name, revision).stream().findFirst().orElse(null);
	}

	/** The first component of the type under the container that passes the test. */
	public static <T> T find(Container container, Class<T> type, Predicate<T> test) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			T inner = c instanceof Container ? find((Container) c, type, test) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	@Override
	public void close() {
		server.stop();
	}
}
