package bravaRa;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the program through BravaRa.main, as a user does, with its app data under a fresh
 * temporary home (each test class runs in its own JVM), and drives its windows.
 */
public final class AppHarness {

	public static Path home;
	public static Thread mainThread;

	public static void start(String settingsXml) throws Exception {
		home = Files.createTempDirectory("cts-home");
		System.setProperty("user.home", home.toString());
		// The settings file is written, wrapped in its root element, before the main thread
		// starts, so it is already there when the program begins.
		if (settingsXml != null) {
			Path dir = Files.createDirectories(home.resolve(".CableTestStudio"));
			Files.writeString(dir.resolve("CableTester.properties.xml"),
					"<CableTesterSavedState>" + settingsXml + "</CableTesterSavedState>");
		}
		// main runs on its own thread because it does not return while the program is up;
		// assertEnds later joins this thread.
		mainThread = new Thread(() -> BravaRa.main(new String[0]), "main");
		mainThread.start();
		waitFor(() -> BravaRa.getHolder() != null, "the main window");
	}

	public static void startVirtual() throws Exception {
		start("<EnableVirtualTester>true</EnableVirtualTester>");
	}

	public static Path appData() {
		return home.resolve(".CableTestStudio");
	}

	public static CableTesterController controller() {
		return BravaRa.getHolder().mainLoader.getController();
	}

	/**
	 * Runs c on the JavaFX thread and waits up to 20 s for its result; a throw from c comes back
	 * from get wrapped in an ExecutionException, and a slow c gives a TimeoutException.
	 */
	public static <T> T fx(Callable<T> c) throws Exception {
		// Already on the JavaFX thread, c is called directly, since waiting on a task queued
		// behind the current one would never end.
		if (Platform.isFxApplicationThread()) return c.call();
		CompletableFuture<T> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				f.complete(c.call());
			} catch (Throwable t) {
				f.completeExceptionally(t);
			}
		});
		return f.get(20, TimeUnit.SECONDS);
	}

	public interface FxAction {
		void run() throws Exception;
	}

	public static void fxRun(FxAction r) throws Exception {
		fx(() -> { r.run(); return null; });
	}

	/** Runs r on the JavaFX thread without waiting, for actions that open a modal window. */
	public static void fxLater(Runnable r) {
		// fx would wait until a modal window shown by r closes, so the test thread could not reach
		// that window in the meantime.
		Platform.runLater(r);
	}

	public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		// The condition is tested every 50 ms for up to 20 s, at least once, and the test fails
		// when it never holds.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** The showing stage whose title contains the text. */
	public static Stage window(String title) throws Exception {
		// A one-element array lets the lambda hand back the stage; a lookup that throws counts as
		// not found yet, so polling goes on.
		Stage[] found = new Stage[1];
		waitFor(() -> {
			try {
				found[0] = fx(() -> {
					for (Window w : Window.getWindows()) {
						if (w instanceof Stage && w.isShowing() && ((Stage) w).getTitle() != null
								&& ((Stage) w).getTitle().contains(title)) return (Stage) w;
					}
					return null;
				});
			} catch (Exception e) {
				return false;
			}
			return found[0] != null;
		}, "window " + title);
		return found[0];
	}

	public static boolean noWindow(String title) throws Exception {
		return fx(() -> Window.getWindows().stream().noneMatch(w -> w instanceof Stage
				&& ((Stage) w).getTitle() != null && ((Stage) w).getTitle().contains(title)));
	}

	/** The labelled control (button, check box, radio button) in the window with this text. */
	@SuppressWarnings("unchecked")
	public static <T extends Labeled> T labelled(Window w, String text) throws Exception {
		return (T) fx(() -> {
			// lookupAll("*") walks every node under the root, and the first Labeled whose text
			// matches exactly is returned; if none matches, the AssertionError reaches the caller
			// through fx.
			for (Node n : w.getScene().getRoot().lookupAll("*")) {
				if (n instanceof Labeled && text.equals(((Labeled) n).getText())) return n;
			}
			throw new AssertionError("no control '" + text + "' in " + w);
		});
	}

	@SuppressWarnings("unchecked")
	public static <T extends Node> T node(Window w, String id) throws Exception {
		return (T) fx(() -> w.getScene().lookup("#" + id));
	}

	/** Fires the action of a control as a click or Enter does. */
	public static void act(Node n) {
		// The event goes through fxLater, so an action that opens a modal window does not hold up
		// the test thread.
		fxLater(() -> Event.fireEvent(n, new ActionEvent(n, n)));
	}

	public static MenuItem menuItem(String menu, String item) throws Exception {
		return fx(() -> {
			// The menu bar is found by its style class; only the direct items of a top-level menu
			// with exactly this text are searched.
			MenuBar bar = (MenuBar) BravaRa.getHolder().mainRoot.lookup(".menu-bar");
			for (Menu m : bar.getMenus()) {
				if (!m.getText().equals(menu)) continue;
				for (MenuItem mi : m.getItems()) {
					if (item.equals(mi.getText())) return mi;
				}
			}
			throw new AssertionError("no menu item " + menu + " > " + item);
		});
	}

	public static void menu(String menu, String item) throws Exception {
		MenuItem mi = menuItem(menu, item);
		fxLater(mi::fire);
	}

	public static void assertEnds() throws InterruptedException {
		mainThread.join(20000);
		assertTrue(!mainThread.isAlive(), "the program's main returns");
	}

	/** Answers the native file or folder dialog with this title (xdotool), as a user types a path and Enter. */
	public static void saveAs(String title, Path file) throws Exception {
		waitFor(() -> xdotool("search", "--name", title).trim().length() > 0, "file dialog " + title);
		String id = xdotool("search", "--name", title).trim().split("\\s+")[0];
		// The pauses give the dialog time to take keys; the slash typed first is selected by
		// ctrl+a, so the full path typed next replaces it.
		Thread.sleep(1500);
		xdotool("windowfocus", "--sync", id);
		xdotool("type", "/");
		Thread.sleep(700);
		xdotool("key", "ctrl+a");
		xdotool("type", "--delay", "10", file.toString());
		// Return is pressed up to five times, 700 ms apart, while a window with this title
		// remains; if it never closes, the method still returns without failing.
		for (int i = 0; i < 5 && !xdotool("search", "--name", title).trim().isEmpty(); i++) {
			Thread.sleep(700);
			xdotool("key", "--window", id, "Return");
		}
	}

	/** Cancels the native file dialog with this title. */
	public static void cancelFileDialog(String title) throws Exception {
		waitFor(() -> xdotool("search", "--name", title).trim().length() > 0, "file dialog " + title);
		String id = xdotool("search", "--name", title).trim().split("\\s+")[0];
		Thread.sleep(1500);
		xdotool("windowfocus", "--sync", id);
		xdotool("key", "Escape");
		waitFor(() -> xdotool("search", "--name", title).trim().isEmpty(), "file dialog closed");
	}

	private static String xdotool(String... args) {
		try {
			String[] cmd = new String[args.length + 1];
			cmd[0] = "xdotool";
			System.arraycopy(args, 0, cmd, 1, args.length);
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			// All output is read before waitFor, so the child cannot stall on a full pipe; stderr
			// is merged into it, and any failure is rethrown unchecked.
			String out = new String(p.getInputStream().readAllBytes());
			p.waitFor();
			return out;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int standinPort;

	/** Starts the tester stand-in on loopback (any free TCP port, 3 s tests); stopped at exit. */
	public static Process standin(String... options) throws Exception {
		java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of("python3", "stubs/tester_standin.py",
				"--tcp-port", "0", "--test-seconds", "3"));
		cmd.addAll(java.util.List.of(options));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		// Only the first output line is read: it must contain ready and a tcp=<digits> part;
		// without that part, standinPort keeps its previous value.
		String ready = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream())).readLine();
		assertTrue(ready != null && ready.contains("ready"), "stand-in started: " + ready);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("tcp=(\\d+)").matcher(ready);
		if (m.find()) standinPort = Integer.parseInt(m.group(1));
		return p;
	}

	/** Chooses the first row of the device dialog and presses OK. */
	public static void openFirstDevice() throws Exception {
		Stage dialog = window("Select Acme Device");
		javafx.scene.control.TableView<?> table = node(dialog, "tvDeviceView");
		// Rows may arrive after the dialog shows, so the OK press waits for the table to hold at
		// least one.
		waitFor(() -> { try { return fx(() -> !table.getItems().isEmpty()); } catch (Exception e) { return false; } }, "a device row");
		fxRun(() -> table.getSelectionModel().select(0));
		act(labelled(dialog, "OK"));
	}

	/** Sends one command to the stand-in over its own framed TCP connection; the first reply line. */
	public static String ask(String command) throws Exception {
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", standinPort)) {
			byte[] c = (command + "\r\n").getBytes();
			// Frames use a two-byte little-endian length: a 300-byte command goes out as 44 then
			// 1, and lengths above 65535 lose their high bits.
			s.getOutputStream().write(new byte[] {(byte) c.length, (byte) (c.length >> 8)});
			s.getOutputStream().write(c);
			java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
			// The reply length is read the same way, low byte first, and readFully waits for
			// exactly that many bytes.
			int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
			byte[] reply = new byte[len];
			in.readFully(reply);
			return new String(reply).split("\r\n")[0];
		}
	}

	/** Device -> Set Cable Details: puts value in the field's text box and presses the button. */
	public static void setCableDetail(String field, String value, String button) throws Exception {
		menu("Device", "Set Cable Details");
		Stage details = window("Set Cable Details");
		fxRun(() -> {
			javafx.scene.layout.GridPane g = (javafx.scene.layout.GridPane) details.getScene().getRoot();
			// The label's grid row locates the text box: the first TextField on the same row gets
			// the value; a missing label or box ends in a NoSuchElementException.
			Integer row = g.getChildren().stream().filter(n -> n instanceof javafx.scene.control.Label
					&& field.equals(((javafx.scene.control.Label) n).getText())).map(javafx.scene.layout.GridPane::getRowIndex).findFirst().get();
			g.getChildren().stream().filter(n -> n instanceof javafx.scene.control.TextField && row.equals(javafx.scene.layout.GridPane.getRowIndex(n)))
					.map(n -> (javafx.scene.control.TextField) n).findFirst().get().setText(value);
		});
		act(labelled(details, button));
		waitFor(() -> { try { return noWindow("Set Cable Details"); } catch (Exception e) { return false; } }, "closed");
	}
}
