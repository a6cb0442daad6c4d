package ctModel;

public class CommandLog {
	/**
	 * get() and post() are synchronized, but setEnable() is not, so it can clear the buffer
	 * concurrently with a post.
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
	public void setEnable(boolean enable) {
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
