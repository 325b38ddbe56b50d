/*
 * Loads and stores the window geometry as five integer properties in a file in the user's home
 * folder. getInstance returns a new Setting on each call, filled from the file when it exists.
 * save replaces the whole file with the current field values. Any read or parse problem is only
 * logged and leaves the fields it reaches at 0.
 */
package hk.rennevik.qemulogpanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The main window's bounds and split divider location, kept in a properties file in the user's
 * home folder.
 */
public class Setting {

	/**
	 * Public and static, so tests can delete the file to start from the defaults.
	 */
	public static File file = new File(System.getProperty("user.home"), ".qemu-log-panel.properties");
	public int x;
	public int y;
	public int width;
	public int height;
	public int dividerLocation;

	/**
	 * Reads the file when it exists. Otherwise, or for a value that is missing, the field is 0.
	 */
	public static Setting getInstance() {
		Setting setting = new Setting();
		if (file.exists()) {
			Properties properties = new Properties();
			try (FileInputStream in = new FileInputStream(file)) {
				properties.load(in);
				// Fields are read in this order. A bad number stops reading at that field, so it
				// and the later fields stay 0 while the earlier ones keep their values.
				setting.x = Integer.parseInt(properties.getProperty("x", "0"));
				setting.y = Integer.parseInt(properties.getProperty("y", "0"));
				setting.width = Integer.parseInt(properties.getProperty("width", "0"));
				setting.height = Integer.parseInt(properties.getProperty("height", "0"));
				setting.dividerLocation = Integer.parseInt(properties.getProperty("dividerLocation", "0"));
			} catch (IOException | NumberFormatException ex) {
				Logger.getLogger(Setting.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		return setting;
	}

	public void save() {
		Properties properties = new Properties();
		properties.setProperty("x", String.valueOf(x));
		properties.setProperty("y", String.valueOf(y));
		properties.setProperty("width", String.valueOf(width));
		properties.setProperty("height", String.valueOf(height));
		properties.setProperty("dividerLocation", String.valueOf(dividerLocation));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The comment is written as a header line before the keys, and the file's earlier
			// contents are replaced.
			properties.store(out, "Qemu Log window");
		} catch (IOException ex) {
			// A write failure is only logged, and the settings are not saved.
			Logger.getLogger(Setting.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
