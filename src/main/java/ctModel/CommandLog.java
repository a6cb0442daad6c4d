package ctModel;

public class CommandLog {
	/**
	 * get(), post() and setEnable() are synchronized, so the buffer is never cleared during a
	 * post or a read.
	 */
	StringBuilder buf = new StringBuilder();
	private boolean enable = false;
	/**
	 * @return 	True if the log is enabled
	 */
	public boolean isEnable() {
		return enable;
	}
	/**
	 * Enable or disable this log
	 * @param enable	true to enable, false to disable
	 */
	public synchronized void setEnable(boolean enable) {
		this.enable = enable;
		if (!enable) {
			buf.setLength(0);
		}
	}
	/**
	 * Return the buffer contents. Calling this method will clear the contents of the buffer
	 * @return	The buffered text
	 */
	public synchronized String get() {
		String result = buf.toString();
		buf.setLength(0);
		return result;
	}
	public synchronized void post(String s) {
		if (enable) buf.append(s);
	}
}
