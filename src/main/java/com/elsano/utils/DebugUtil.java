package com.elsano.utils;

import ElsanoLogging.ElsanoLoggerInterface;

import java.util.logging.Level;

/**
 * Debug lines of the comms and scanner classes, logged at FINEST.
 */
public class DebugUtil {

	public static void debugMsgln(String msg) {
		ElsanoLoggerInterface.logToDefault("DebugUtil", Level.FINEST, msg);
	}
}
