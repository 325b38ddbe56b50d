/*
 * Checks MainFrame's command line: -h prints the usage, and -v prints the version and the build
 * date from main.properties. -g opens a window whose bounds and divider location must survive a
 * close and a restart through Setting.
 */
package hk.rennevik.qemulogpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class MainFrameTest {

	@Test
	void helpListsTheOptions() throws Exception {
		String out = Gui.stdout(() -> MainFrame.main(new String[] { "-h" }));
		assertTrue(out.startsWith("usage: java -jar qemu-log-panel.jar [OPTION]"), out);
		// Checks only a few of the options as samples.
		assertTrue(out.contains("-t2") && out.contains("--h2 <db>") && out.contains("--extract_interrupt"), out);
	}

	/**
	 * The build date is stored in UTC and printed 8 hours later as HKT.
	 */
	@Test
	void versionPrintsTheBuildDateInHkt() throws Exception {
		Properties properties = new Properties();
		properties.load(new FileInputStream("../classes/main.properties"));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The formatter uses UTC both ways, so adding 8 hours to the parsed instant and formatting
		// it again gives the clock time in HKT: 23:30:00 becomes 07:30:00 of the next day.
		String hkt = sdf.format(sdf.parse(properties.getProperty("build.date")).getTime() + 8 * 3600 * 1000);
		String out = Gui.stdout(() -> MainFrame.main(new String[] { "-v" }));
		assertEquals("version : " + properties.getProperty("version") + "\nbuild date : " + hkt + " HKT\n", out);
		assertTrue(properties.getProperty("version").matches("[0-9.]+(-SNAPSHOT)?"));
	}

	@Test
	void closingSavesTheWindowAndTheNextStartRestoresIt() throws Exception {
		// Deleting the settings file makes the first start use the defaults.
		Setting.file.delete();
		MainFrame.main(new String[] { "-g" });
		MainFrame frame = Gui.lastFrame();
		Gui.onEdt(() -> {
			frame.setBounds(40, 30, 900, 700);
			frame.qemuLogPanel.jSplitPane1.setDividerLocation(321);
			// windowClosing is called directly, with no event, to run the save before the frame is
			// disposed.
			frame.windowClosing(null);
			frame.dispose();
		});

		MainFrame.main(new String[] { "-g" });
		MainFrame next = Gui.lastFrame();
		// Polls until the restored width and divider location appear, then asserts on the event
		// thread.
		Gui.waitFor(() -> next.getWidth() == 900 && next.qemuLogPanel.jSplitPane1.getDividerLocation() == 321);
		Gui.onEdt(() -> {
			assertEquals(new Rectangle(40, 30, 900, 700), next.getBounds());
			assertEquals(321, next.qemuLogPanel.jSplitPane1.getDividerLocation());
			next.dispose();
		});
	}
}
