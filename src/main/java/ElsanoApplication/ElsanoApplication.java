package ElsanoApplication;

import ElsanoLogging.ElsanoLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

/**
 * Application setup: the app data directory and the rotating log files kept in it.
 */
public interface ElsanoApplication {

	/**
	 * The app data directory is a hidden folder named after the app in the user's home directory.
	 */
	static Path getElsanoAppDataDirectory(String appName) {
		return Paths.get(System.getProperty("user.home"), "." + appName);
	}

	/**
	 * Creates the app data directory and sends the base logger to logFileCount rotating files of
	 * logFileLimit bytes in it.
	 */
	static void initElsanoApp(String appName, int logFileLimit, int logFileCount) {
		Path dir = getElsanoAppDataDirectory(appName);
		try {
			Files.createDirectories(dir);
			FileHandler handler = new FileHandler(dir.resolve(appName + "%g.log").toString(), logFileLimit, logFileCount, true);
			handler.setFormatter(new SimpleFormatter());
			ElsanoLogger.getBaselogger().addHandler(handler);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
