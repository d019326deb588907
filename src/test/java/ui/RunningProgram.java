package ui;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import membersite.Membersite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Racing Rivals as a user runs it: a fresh working folder, the membersite stand-in serving a copy of the
 * test races from ./membersite, and the program started by RacingRivals.main on its own UI thread.
 */
public class RunningProgram {
	public static final Path RACES = Paths.get("membersite");
	private static Membersite site;

	public static void start() throws Exception {
		// Removing the database folder makes each test class start as a first run.
		delete(Paths.get("rivalsdb"));
		delete(RACES);
		// Paths.get on this URI works only while the resources are a folder on disk, not inside a
		// jar.
		Path source = Paths.get(RunningProgram.class.getResource("/membersite").toURI());
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk yields each folder before its contents, so copying a folder creates it
			// before its files arrive. The first path is the source itself, which resolves to
			// RACES.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, RACES.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		site = Membersite.start(RACES);
		// main becomes the UI thread here. As a daemon it does not keep the JVM alive after the
		// tests finish.
		Thread program = new Thread(() -> RacingRivals.main(new String[0]));
		program.setDaemon(true);
		program.start();
		// Waits for main to create the shell, because onUi needs UI.shell.
		while (UI.shell == null) {
			Thread.sleep(100);
		}
		waitFor(() -> UI.shell.isVisible());
	}

	/**
	 * Only the site is stopped; the program thread ends with the JVM.
	 */
	public static void stop() {
		site.stop();
	}

	/** signs in as the Login button does and waits for the sync to finish */
	public static void sync(String email, String password, boolean rememberPassword) throws Exception {
		onUi(() -> {
			UI.setUsername(email);
			UI.setPassword(password);
			UI.setRememberLogon(rememberPassword);
			UI.performSync();
			return null;
		});
		waitFor(() -> !UI.getSyncInProgress());
	}

	/** waits up to a minute for the condition, checked on the UI thread */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up silently after 600 × 100 ms = 60 s, leaving the caller's next assertion to
		// fail.
		for (int i = 0; i < 600 && !onUi(condition); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * syncExec blocks until the call has run on the UI thread. An Exception is carried back and
	 * rethrown on the calling thread; Errors are not caught.
	 */
	public static <T> T onUi(Callable<T> call) throws Exception {
		Object[] result = new Object[2];
		UI.shell.getDisplay().syncExec(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				result[1] = e;
			}
		});
		if (result[1] != null) {
			throw (Exception) result[1];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/** the first widget of the type under root whose text is the given one, or the first of the type for null text */
	public static <T extends Widget> T find(Widget root, Class<T> type, String text) {
		// The root itself can be the match. The search is depth first, so the first match in child
		// order wins.
		if (type.isInstance(root) && (text == null || text.equals(text(root)))) {
			return type.cast(root);
		}
		Widget[] children = root instanceof Composite ? ((Composite) root).getChildren() : new Widget[0];
		// A TabFolder is searched through its items, and each TabItem through its control. An item
		// with no control gives a null child, which is skipped.
		if (root instanceof org.eclipse.swt.widgets.TabFolder) {
			children = ((org.eclipse.swt.widgets.TabFolder) root).getItems();
		} else if (root instanceof org.eclipse.swt.widgets.TabItem) {
			children = new Widget[] {((org.eclipse.swt.widgets.TabItem) root).getControl()};
		}
		for (Widget child : children) {
			T found = child == null ? null : find(child, type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Gives null for widgets that have no getText.
	 */
	private static String text(Widget widget) {
		if (widget instanceof Item) {
			return ((Item) widget).getText();
		}
		try {
			return (String) widget.getClass().getMethod("getText").invoke(widget);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	public static Shell mainWindow() {
		return UI.shell;
	}

	public static Display display() {
		return UI.shell.getDisplay();
	}

	static void delete(Path path) throws Exception {
		if (Files.exists(path)) {
			try (Stream<Path> files = Files.walk(path)) {
				// Reverse order deletes files before the folders that hold them. Failed deletes
				// are ignored.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
