/*
 * Helpers the tests use to drive Swing from the test thread: running code on the event thread with
 * its exceptions passed back, polling, reading private fields by reflection, answering file
 * choosers, capturing stdout and querying the conversion's database. Most helpers block until
 * their work is done. choose does not block, so it must be called before the action that opens the
 * chooser.
 */
package hk.rennevik.qemulogpanel;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * What the tests share: the event thread, the panel's private parts, the file chooser, stdout and
 * the database that a conversion left in the working directory.
 */
class Gui {

	/**
	 * Lets a lambda throw checked exceptions, which Runnable cannot.
	 */
	interface Action {
		void run() throws Exception;
	}

	static void onEdt(Action action) throws Exception {
		// A lambda cannot assign a local variable, so this one-slot array carries the exception
		// out of the event thread.
		Exception[] thrown = new Exception[1];
		// invokeAndWait blocks until the action has run, and throws an Error if it is called on
		// the event thread itself. Errors such as failed assertions are not caught below; they
		// reach the caller wrapped in an InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				action.run();
			} catch (Exception ex) {
				thrown[0] = ex;
			}
		});
		if (thrown[0] != null) {
			// Rethrown on the test thread so that JUnit reports it there.
			throw thrown[0];
		}
	}

	/**
	 * Waits up to 30 s for what another thread, or the X server, does.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 300 polls of 100 ms. On timeout it returns without failing, and the next assertion
		// reports the problem.
		for (int x = 0; x < 300 && !condition.getAsBoolean(); x++) {
			Thread.sleep(100);
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared in owner's own class, not inherited ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	static void enter(QemuLogPanel panel, String fieldName, String text) throws Exception {
		JTextField field = field(panel, fieldName);
		onEdt(() -> {
			field.setText(text);
			for (KeyListener listener : field.getKeyListeners()) {
				// Calls each listener directly instead of posting an event, so the handlers have
				// run before onEdt returns.
				listener.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			}
		});
	}

	static MyTableModel model(QemuLogPanel panel) {
		return (MyTableModel) panel.jTable1.getModel();
	}

	/**
	 * The frame that the last MainFrame.main("-g", …) opened.
	 */
	static MainFrame lastFrame() {
		MainFrame last = null;
		for (Frame frame : Frame.getFrames()) {
			// isDisplayable skips frames that earlier tests have already disposed.
			if (frame instanceof MainFrame && frame.isDisplayable()) {
				last = (MainFrame) frame;
			}
		}
		return last;
	}

	/**
	 * Chooses file in the next file chooser that a button opens.
	 */
	static void choose(File file) {
		// Runs on its own thread, because the modal chooser blocks the thread that opened it.
		new Thread(() -> {
			for (int x = 0; x < 300; x++) {
				for (Window window : Window.getWindows()) {
					JFileChooser chooser = find(window);
					if (window.isShowing() && chooser != null) {
						// Selects the file and approves it on the event thread; approveSelection
						// closes the dialog.
						SwingUtilities.invokeLater(() -> {
							chooser.setSelectedFile(file.getAbsoluteFile());
							chooser.approveSelection();
						});
						// Stops after the first chooser it finds, and gives up silently after 30
						// s.
						return;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					return;
				}
			}
		}).start();
	}

	/**
	 * Searches containers depth-first; the first chooser found wins.
	 */
	private static JFileChooser find(Component component) {
		if (component instanceof JFileChooser) {
			return (JFileChooser) component;
		}
		if (component instanceof java.awt.Container) {
			for (Component child : ((java.awt.Container) component).getComponents()) {
				JFileChooser chooser = find(child);
				if (chooser != null) {
					return chooser;
				}
			}
		}
		return null;
	}

	static String stdout(Action action) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			// Restored even when the action throws, so later tests print normally.
			System.setOut(out);
		}
		return buffer.toString();
	}

	/**
	 * Whether this process still holds the file open, from the links in /proc/self/fd.
	 */
	static boolean isOpen(File file) throws IOException {
		File canonical = file.getCanonicalFile();
		// Each entry in /proc/self/fd is a link to an open file and getCanonicalFile resolves it,
		// so this works only where /proc exists.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalFile().equals(canonical)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first column of what sql selects from ./database, as text.
	 */
	static List<String> query(String sql) throws SQLException {
		List<String> values = new ArrayList<>();
		// Opens ./database in the working directory, where the conversions write.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:./database", "sa", "")) {
			ResultSet rs = conn.createStatement().executeQuery(sql);
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}
}
