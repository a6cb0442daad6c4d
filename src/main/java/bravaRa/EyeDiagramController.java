/*
 * Draws one lane's eye-diagram samples on a resizable canvas as a grid of coloured cells, with a
 * time axis in UI below it and a voltage axis in mV to its left. The controller listens for
 * Complete events through ModelListener. Each run fetches this lane's data only when the model
 * reports eye data as valid, then update clears and redraws the whole canvas. Until run has stored
 * data, update returns without drawing.
 */
package bravaRa;

import ctModel.EventFlags;
import ctModel.EyeData;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class EyeDiagramController extends ModelListener  implements Updatable{
	private ResizableCanvas canvas;
	private EyeData eyeData;
	private int lane;
	/**
	 * Pixels kept free on the left for vertical axis labels and on the bottom for the horizontal
	 * axis.
	 */
	private int axisWidth=40;
	private int axisHeight=20;

	public EyeDiagramController(ResizableCanvas c, int lane) {
		super(EventFlags.Complete);
		canvas = c;
		this.lane = lane;
	}

	/**
	 * Values outside min..max become black; other values are scaled against 65535, not against min
	 * and max. For example, 65535 gives hue 0 (red) at full brightness, and 32768 gives hue of
	 * about 30 (orange) at about half brightness.
	 */
	private Color getColorForValue(int value, int min, int max) {
        if (value < min || value > max) {
            return Color.BLACK;
        }

        // Scale value to range 0-1
        double scale = (double) value / 65535;

        // Invert hue for proper gradient (red = high, yellow = low)
        Color color = Color.hsb(60 * (1.0 - scale), 1.0, scale);
        return color;
    }

	public void update() {
        int min = 0;
        int max = 65535;
		int xOffset = axisWidth;
		int yOffset = 0;
        int tickLength = 10;
        // Nothing is drawn until run has stored data for this lane.
        if(eyeData==null) return;

		// Calculate the width and height of each data point
		double imageWidth = canvas.getWidth()-axisWidth;
		double imageHeight = canvas.getHeight()-axisHeight;
		// Size of one data cell in pixels, e.g. a 440-pixel-wide canvas minus the 40-pixel axis,
		// over 100 columns, gives 4 pixels per column.
		double scaleX = imageWidth / eyeData.getSizeX();
		double scaleY = imageHeight / eyeData.getSizeY();

		GraphicsContext gc = canvas.getGraphicsContext2D();

		// Clear the canvas
		gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());

		// Draw the eye diagram
		for (int x = 0; x < eyeData.getSizeX(); x++) {
			for (int y = 0; y < eyeData.getSizeY(); y++) {
				Color color = getColorForValue(eyeData.getPoint(x, y), min, max);
				gc.setFill(color);
				gc.setStroke(color);
				gc.fillRect(xOffset + x * scaleX, yOffset + y * scaleY, scaleX*1.01, scaleY*1.01); // Multiply by 1.01 to make sure the exact pixels are covered by the rectangles
			}
		}
        gc.setStroke(Color.BLACK);
        gc.setFont(Font.font("Arial", 16));
        gc.strokeText("Lane:"+eyeData.getName().toUpperCase(), xOffset+imageWidth*0.05, yOffset+imageHeight*0.05);
        gc.strokeText("BER:"+eyeData.getTargetRate(), xOffset+imageWidth*0.05, yOffset+imageHeight*0.05+18);

        // Draw the horizontal axis
        gc.setFont(Font.font("Arial", 10));
        gc.setStroke(Color.BLACK);
        double horizAxisLeft = xOffset;
        double horizAxisRight = canvas.getWidth();
        double horizAxisTop = canvas.getHeight()-axisHeight;
        double horizAxisBottom = canvas.getHeight();
        double horizAxisCenterX = (horizAxisLeft+horizAxisRight)/2;
        double horizAxisCenterY = (horizAxisTop+horizAxisBottom)/2;
		gc.strokeLine(horizAxisLeft, horizAxisTop, horizAxisRight, horizAxisTop);
        // Five ticks split the axis into quarters, labelled -0.50, -0.25, 0.00, 0.25 and 0.50.
        for(int t=0;t<5;t++) {
            double tickLoc = horizAxisLeft+(horizAxisRight-horizAxisLeft)/4*t;
            gc.strokeLine(tickLoc, horizAxisTop,tickLoc, horizAxisTop+tickLength);
            double textLoc = tickLoc-10;
            String text = String.format("%3.2f", -0.5+0.25*t);
            if(t==4) { // Final tick gets a smaller offset, since it's at the max value and would otherwise be off-screen.
                textLoc = tickLoc-20;
            }
            else if (t==2) { // Label the central tick as ui
                text += " ui";
            }
            gc.strokeText(text, textLoc, horizAxisCenterY+5);
        }

        // Draw the vertical axis

        double verticalTickInterval = 50; // Mv between ticks
        double vertAxisTop = 0;
        double vertAxisBottom = canvas.getHeight()-axisHeight;
        double vertAxisCenterY = (vertAxisTop+vertAxisBottom)/2;
        // Number of rows on each side of the centre row. For example, 101 rows at 4 mV each give
        // 50 steps and a 200 mV range, so four 50 mV ticks on each side. Each tick is spaced 12.5
        // rows times scaleY apart.
        int vertSteps = (eyeData.getSizeY()-1)/2;
        double vertRange = vertSteps*eyeData.getMvInterval();
        int verticalTicks = (int)Math.floor(vertRange/verticalTickInterval);
        double verticalTickPixels = (verticalTickInterval / eyeData.getMvInterval())* scaleY;
        gc.strokeLine(xOffset-1, vertAxisTop, xOffset-1, vertAxisBottom);
        gc.strokeLine(xOffset-tickLength, vertAxisCenterY, xOffset-1, vertAxisCenterY);
        gc.strokeText("0 mV", 5, vertAxisCenterY);

        for(int t= 1;t<=verticalTicks;t++) {
        	gc.strokeLine(xOffset-tickLength, vertAxisCenterY-t*verticalTickPixels, xOffset-1, vertAxisCenterY-t*verticalTickPixels);
            gc.strokeText(String.format("+%3.0f", t*verticalTickInterval), 5, vertAxisCenterY-t*verticalTickPixels+4);
            gc.strokeLine(xOffset-tickLength, vertAxisCenterY+t*verticalTickPixels, xOffset-1, vertAxisCenterY+t*verticalTickPixels);
            gc.strokeText(String.format("-%3.0f", t*verticalTickInterval), 5, vertAxisCenterY+t*verticalTickPixels+4);
        }
	}

	@Override
	public void run() {
		// When the data is not valid, the last stored data is kept and nothing is redrawn.
		if (model.eyeDataValid()) {
			eyeData = model.getEyeData(lane);
			update();
		}
	}
}
