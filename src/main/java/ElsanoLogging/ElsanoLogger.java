package ElsanoLogging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the program's base logger; the loggers handed out for classes log through it, so its
 * level and handlers govern them all.
 */
public class ElsanoLogger {

	private static final Logger baseLogger = Logger.getLogger("Elsano");

	public static Logger getBaselogger() {
		return baseLogger;
	}

	public Logger getLoggerForClass(Class<?> c) {
		Logger classLogger = Logger.getLogger(c.getName());
		classLogger.setParent(baseLogger);
		return classLogger;
	}

	public void setLoggerLevel(Level level) {
		baseLogger.setLevel(level);
	}

	public Level getLoggerLevel() {
		return baseLogger.getLevel();
	}
}
