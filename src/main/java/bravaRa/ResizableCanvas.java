package bravaRa;

import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.layout.Pane;

// *********************************************************************************************
// * A base class that fills the available space.  Note it doesn't do anything except 
// * resize to fill space allocated to it.  To implement, subclass this and implement the draw() 
// * method 
// *********************************************************************************************
public class ResizableCanvas extends Canvas {
    private Pane parentPane;
    private Updatable child;
    
    /**
     * The initial size is copied before binding; once bound, the width and height follow the pane
     * and cannot be set directly.
     */
    public ResizableCanvas(Pane pane) {
        parentPane = pane;

        // Initial size
        setWidth(pane.getWidth());
        setHeight(pane.getHeight());
        
        // Tie width and height to pane width and height
        widthProperty().bind(pane.widthProperty());
        heightProperty().bind(pane.heightProperty());
        
        // Arrange to redraw whenever it resizes
        if (pane != null) {
            widthProperty().addListener(observable -> draw());
            heightProperty().addListener(observable -> draw());
        }
    }
    
    @Override
    public boolean isResizable() { return true; }
    
    @Override
    public double prefWidth(double height) { return getWidth(); }

    @Override
    public double prefHeight(double width) { return getHeight(); }

    public void setChild(Updatable child) {
      this.child = child;
    }
    
    public void setData(List<Double> data) {
    }
    
    /**
     * Redrawing is delegated to the child set through setChild; nothing is drawn until a child is
     * attached.
     */
    protected void draw() {
      if (child != null)
        child.update();
    }
}
