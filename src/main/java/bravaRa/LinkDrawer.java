package bravaRa;

import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;
import javafx.scene.text.TextAlignment;

// Code to draw the link maps for mezzanine cards

public class LinkDrawer {
	/**
	 * Draws port icons as a rounded rectangle holding one coloured circle per lane, plus the lines
	 * and arcs that join lanes of port 0 (left) and port 1 (right).
	 */
	private Canvas linkMapCanvas;
	boolean vertical;

	private double circleSize = 40;
	private double spacing = 10;
	private int ports;
	private int lanes;
	private Color [][] status;
	private GraphicsContext gc;
	private Color background = Color.LIGHTBLUE;

	private String [][] portNames;
	private double [] portX;
	private double [] portY;

	public void setBackground(Color c) {
		background = c;
	}

	public LinkDrawer(Canvas c, boolean vertical, int ports, int lanes) {
		linkMapCanvas = c;
		this.vertical = vertical;
		gc = linkMapCanvas.getGraphicsContext2D();
		this.ports = ports;
		this.lanes = lanes;
		// Every lane starts light coral until setColor or setAllColor changes it; names stay null
		// until setPortName is called.
		status = new Color[ports][lanes];
		portNames = new String[ports][lanes];
		for(int p=0;p<ports;p++) {
			for(int ln=0;ln<lanes;ln++) {
				status[p][ln] = Color.LIGHTCORAL;
			}
		}
		portX = new double[ports];
		portY = new double[ports];
	}

	public void setPortName(int port, int lane, String name) {
		portNames[port][lane] = name;
	}

	public String getPortName(int port, int lane) {
		return portNames[port][lane];
	}

	public void setColor(int port, int lane, Color c) {
		status[port][lane] = c;
	}

	public void setAllColor(Color c) {
		for(int port=0;port<ports;port++) {
			for(int lane=0;lane<lanes;lane++) {
				setColor(port, lane, c);
			}
		}
	}

	// Get the width of the port:
	public double getPortWidth () {
		if (vertical) {
			return spacing + (spacing+circleSize)*1;  // Width of the vertical port
		}
		else {
			return spacing + (spacing+circleSize)*lanes;
		}
	}

	// Get the height of the port, measured from its origin:
	public double getPortHeight() {
		if (!vertical) {
			return spacing + (spacing+circleSize)*1;  // Height of the horizontal port
		}
		else {
			return spacing + (spacing+circleSize)*lanes;
		}
	}

	/**
	 * Records the port's origin before drawing; drawConnect, drawLaneLine and perLaneY read these
	 * stored positions.
	 */
	public void drawPort(double x, double y, int port) {
		setPortX(port, x);
		setPortY(port, y);
		drawPort(port);
	}


	/**
	 * The origin for this port must already be set through drawPort(x, y, port) or
	 * setPortX/setPortY, or it draws at (0,0).
	 */
	public void drawPort(int port) {
		// Draw a port icon in the configured orientation, with lane names
		double width;
		double height; // Width and height of the port icon
		double xinc;
		double yinc; // X and Y increments for each lane in the port

		if (vertical) {
			// One circle across and one per lane down, with spacing around each circle.
			width = circleSize+spacing*2;
			height = circleSize*lanes+spacing*(lanes+1);
			xinc = 0;
			yinc = spacing+circleSize;
		}
		else {
			height = circleSize+spacing*2;
			width = circleSize*lanes+spacing*(lanes+1);
			xinc = spacing+circleSize;
			yinc = 0;
		}

		// Draw the overall port icon
		gc.setFill(background);
		gc.setStroke(Color.BLACK);
		gc.setLineWidth(2);
		gc.fillRoundRect(portX[port], portY[port], width, height, spacing, spacing);

		// Draw the ports, with labels and color
		gc.setTextAlign(TextAlignment.CENTER);
		gc.setTextBaseline(VPos.CENTER);
		for(int i=0;i<lanes;i++) {
			String portName = portNames[port][i];
			double xoff = portX[port]+spacing+i*xinc;
			double yoff = portY[port]+spacing+i*yinc;
			gc.setFill( status[port][i] );
			gc.fillOval(xoff, yoff, circleSize, circleSize);
			gc.setFill(Color.BLACK);
			gc.fillText(portName, xoff+circleSize/2, yoff+circleSize/2);
		}
	}

	/**
	 * Always takes its x positions from ports 0 and 1, so both must be positioned; the port
	 * argument is used only as a lane index for the y position.
	 */
	public void drawConnect(int port, boolean rightSide) {
		// Draw a short line with an arrow head indicating a looped connection on a port
		double [] arrowX = new double[3];
		double [] arrowY = new double[3];
		double lineX0, lineX1;

		double lineLength = 20;
		double arrowSize = 12;
		// Scales the arrow length by about the square root of 2 relative to its 12-pixel height.
		double sqrt2 = 1.41;
		if(rightSide) {
			lineX1 = portX[1] + spacing;
			lineX0 = lineX1 - lineLength;
			arrowX[0] = lineX0;
			arrowX[1] = lineX0 - arrowSize*sqrt2;
			arrowX[2] = lineX0;
		}
		else {
			lineX0 = portX[0]+spacing+circleSize;
			lineX1 = lineX0+lineLength;
			arrowX[0] = lineX1;
			arrowX[1] = lineX1+arrowSize*sqrt2;
			arrowX[2] = lineX1;
		}
		arrowY[0] = perLaneY(port) + arrowSize/2;
		arrowY[1] = perLaneY(port);
		arrowY[2] = perLaneY(port) - arrowSize/2;

		gc.strokeLine(lineX0, perLaneY(port), lineX1,  perLaneY(port));
		gc.fillPolygon(arrowX,  arrowY, 3);
	}

	/**
	 * Centre y of a lane's circle, measured from port 0's top, so both ports are assumed to share
	 * one top y; with the defaults, lane 2 is portY+10+100+20.
	 */
	private double perLaneY(int lane) {
		return portY[0]+spacing+(spacing+circleSize)*lane+circleSize/2;
	}

	/**
	 * src and dest are lane indices within port 0 and port 1 respectively, not global lane
	 * numbers.
	 */
	public void drawLaneLine(int src, int dest, boolean Arc, boolean src_to_dest) {
		gc.setStroke(Color.BLACK);
		// port 0 is on the left side, port 1 is on the right side:
		if(!Arc) {
			gc.strokeLine(portX[0]+spacing+circleSize, perLaneY(src), portX[1]+spacing, perLaneY(dest));
		}
		else {
			// Direction specifies whether desired drawing is forward or backward.
			if(src_to_dest) {
				drawArc(gc, portX[0]+spacing+circleSize, perLaneY(src), portX[1]+spacing, perLaneY(dest), true);
			}
			else {
				// The endpoints swap so the arc still runs from the left port's edge to the right.
				drawArc(gc, portX[0]+spacing+circleSize, perLaneY(dest), portX[1]+spacing, perLaneY(src), false);
			}

		}
	}

	/**
	 * The half-ellipse is as wide as the straight distance between the points and 20 high, centred
	 * on the higher point when above and the lower point when below; startAngle 0 draws the upper
	 * half, 180 the lower.
	 */
	private void drawArc(GraphicsContext gc, double x1, double y1, double x2, double y2, boolean above) {
		double lineLength = Math.hypot(x2-x1, y2-y1);
		double rectWidth = lineLength;
		double rectHeight = 20;
		double rectX = x1; // Keep starting x
        double rectY = above? Math.min(y1, y2) - rectHeight/2 : Math.max(y1, y2)- rectHeight/2;
		double startAngle = above? 0 : 180;
		double arcExtent = 180;

        gc.strokeArc(rectX, rectY, rectWidth, rectHeight, startAngle, arcExtent, ArcType.OPEN);
	}

	public double getCircleSize() {
		return circleSize;
	}

	public void setCircleSize(double circleSize) {
		this.circleSize = circleSize;
	}

	public double getSpacing() {
		return spacing;
	}

	public void setSpacing(double spacing) {
		this.spacing = spacing;
	}

	public double getPortX(int port) {
		return portX[port];
	}

	public void setPortX(int port, double portX) {
		this.portX[port] = portX;
	}

	public double getPortY(int port) {
		return portY[port];
	}

	public void setPortY(int port, double portY) {
		this.portY[port] = portY;
	}
}
