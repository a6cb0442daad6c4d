package Elsano;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

/**
 * Hands a change on to its listeners. Changes fired from other threads (the scanners) reach the
 * listeners on the JavaFX thread while it runs, as listeners may update JavaFX controls.
 */
public class QChangeHandler<T> {

	private final List<QChangeListener<T>> listeners = new CopyOnWriteArrayList<QChangeListener<T>>();

	public void addListener(QChangeListener<T> listener) {
		listeners.add(listener);
	}

	public void removeListener(QChangeListener<T> listener) {
		listeners.remove(listener);
	}

	public void fire(T t) {
		for (QChangeListener<T> listener : listeners) {
			if (Platform.isFxApplicationThread()) {
				listener.changedSimple(t);
			} else {
				try {
					Platform.runLater(() -> listener.changedSimple(t));
				} catch (IllegalStateException e) {
					// No JavaFX toolkit running: deliver on this thread
					listener.changedSimple(t);
				}
			}
		}
	}
}
