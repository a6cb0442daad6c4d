package Elsano;

/**
 * Receives the changes that a QChangeHandler fires.
 */
public interface QChangeListener<T> {
	void changedSimple(T t);
}
