/*
 * Single-method callback that ResizableCanvas calls to redraw after a resize.
 */
package bravaRa;

public interface Updatable {
  public void update();
}
