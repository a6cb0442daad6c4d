package ElsanoLogging;

import java.util.logging.Level;

/**
 * Lets a class log through the program's base logger, naming itself as the source.
 */
public interface ElsanoLoggerInterface {

	default void logToDefault(Level level, String message) {
		logToDefault(getClass().getName(), level, message);
	}

	static void logToDefault(String source, Level level, String message) {
		ElsanoLogger.getBaselogger().logp(level, source, null, message);
	}
}
