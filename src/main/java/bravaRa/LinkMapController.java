package bravaRa;

import fendeVo.SidebandStatus;

import ctModel.CableTesterModel;
import ctModel.EventFlags;

import java.util.ArrayList;
import java.util.HashMap;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;

// Controller class drawing the link map of the board:
// lane connections, loopbacks and sideband connections.
public class LinkMapController extends ModelListener {
	private Canvas linkMapCanvas;
	private LinkDrawer drawer;

	/**
	 * Must match the drawer's sizes (set in setModel) so the loops drawn here line up with its
	 * circles.
	 */
	private final static double circleSize = 40;
	private final static double spacing = 10;
	private final static double topSpacing = spacing*2; // Spacing to the top of each port
	private final static double sideSpacing = spacing*2;
	private final static double portGap = 200; // Spacing between the two ports
	private final static double loopSize = circleSize-spacing;// Diameter of a lane-loop arc


	private GraphicsContext gc;

	/**
	 * Builds a vertical drawer for the model's ports and names each lane by its global index
	 * p*lanesPerPort+l.
	 */
	public void setModel(CableTesterModel model) {
		super.setModel(model);
		// Create a drawer for the main model ports:
		drawer = new LinkDrawer(linkMapCanvas, true, model.getPorts(), model.getLanesPerPort());
		for(int p=0;p<model.getPorts();p++) {
			for(int l=0;l<model.getLanesPerPort();l++) {
				drawer.setPortName(p, l, model.indexToLinkName(p*model.getLanesPerPort()+l));
			}
		}
		drawer.setCircleSize(circleSize);
		drawer.setSpacing(spacing);
		drawer.setAllColor(Color.rgb(22, 149, 195)); // Default color
	}

	public LinkMapController(Canvas c) {
		super(EventFlags.Complete);
		linkMapCanvas = c;
		gc = linkMapCanvas.getGraphicsContext2D();
	}

	// Position of a port / lane, used for drawing lane loops:
	private double getX(int port) {
		// Port 0 loops start at the right edge of its circles and port 1 loops end at their left
		// edge; with the defaults, getX(0)=70 and getX(1)=230.
		return sideSpacing+port*portGap + spacing + (1-port)*circleSize;
	}

	private double getY(int lane) {
		return topSpacing+spacing+(spacing+circleSize)*lane+circleSize/2;
	}

	/**
	 * src and dest are global lane numbers; dividing by lanes-per-port gives the port (0 or 1) and
	 * the remainder gives the lane within it. A mapping of -1 means unconnected.
	 */
	private void connectLane(int src, int dest) {
		if(src==-1 || dest==-1) { // This link is not connected
			return;
		}
		if(src/getModel().getLanesPerPort()==0 && dest/getModel().getLanesPerPort()==1) {
			drawer.drawLaneLine(src, dest%getModel().getLanesPerPort(), true, true);
		}
		else if (src/getModel().getLanesPerPort()==1 && dest/getModel().getLanesPerPort()==0){
			drawer.drawLaneLine(src%getModel().getLanesPerPort(), dest, true, false);
		}
		else if(src==dest) { // Connections to the same lane
			if(src/getModel().getLanesPerPort()==0) {
				// Opens the 300-degree loop toward the inside so it appears to leave and re-enter
				// the same circle.
				gc.strokeArc(getX(src/getModel().getLanesPerPort()), getY(src%getModel().getLanesPerPort())-loopSize/2, loopSize, loopSize, -150, 300, ArcType.OPEN);

			}
			else {
				gc.strokeArc(getX(src/getModel().getLanesPerPort())-loopSize, getY(src%getModel().getLanesPerPort())-loopSize/2, loopSize, loopSize, 30, 300, ArcType.OPEN);
			}
		}
		// A connection from one lane to another of the same port is not drawn.
	}

	/**
	 * Returns the position of the base name whose name plus suffix matches exactly, or -1 when
	 * none does.
	 */
	private int nameToLane(String name, ArrayList<String>baseNames, String suffix) {
		int laneNo=0;
		for(String n : baseNames) {
			if(name.contentEquals(n+suffix)) {
				return laneNo;
			}
			laneNo++;
		}
		return -1;
	}

	/**
	 * Main ports sit in the first two columns and the sideband A/B ports in columns 3 and 4, each
	 * column portGap wide.
	 */
	private void drawLinkMap() {
		if( getModel()==null ) {
			return; // Model isn't set yet, nothing to do
		}
		// Draw the main link connectivity

		// Draw the ports
		drawer.drawPort(sideSpacing, topSpacing, 0);
		drawer.drawPort(sideSpacing+portGap, topSpacing, 1);

		for(int lane=0;lane<getModel().getTotalLanes();lane++) {
			connectLane(lane, getModel().getLaneMapping(lane));
		}

		// Now draw the sideband connectivity
		HashMap <String, String> sidebandMapping = getModel().getSidebandMapping();
		HashMap <String, SidebandStatus> sidebandStatus = getModel().getSidebandStatus();
		ArrayList <String> baseNames = getModel().getSidebandBaseNames();

		// Without a sideband mapping or base names only the main lanes are drawn.
		if(sidebandMapping==null || baseNames==null) {
			return;
		}


		// Create a drawer with one lane per sideband channel; the two "ports" are the A and B sides,
		//  and the lane names are the channel names with an _a or _b suffix

		LinkDrawer sidebandDrawer = new LinkDrawer(linkMapCanvas, true, 2, baseNames.size());
		int laneNo=0;
		for(String src : baseNames) {
			String aname = src+"_a";
			String bname = src+"_b";
			// Map the name of the ports from a/b to the src name:
			sidebandDrawer.setPortName(0, laneNo, aname);
			sidebandDrawer.setPortName(1, laneNo, bname);
			sidebandDrawer.setAllColor(Color.LIGHTSEAGREEN); // Default color, maybe not neccessary here
			laneNo++;
		}
		sidebandDrawer.drawPort(sideSpacing+portGap*2, sideSpacing, 0);
		sidebandDrawer.drawPort(sideSpacing+portGap*3, sideSpacing, 1);

		laneNo=0;
		for(String src : baseNames) {
			// Check for a direct or internal (like cmd->resp) connection on the A port:
			String aname = src+"_"+model.indexToPortName(0).toLowerCase();
			// A direct connection is drawn only from the A side toward a destination on B, so each
			// such link is drawn once.
			if(sidebandStatus.get(aname)==SidebandStatus.DIRECT_CONNECT) {
				String dest=sidebandMapping.get(aname);
				if(dest.contains("_b")) { // Only draw if going  B port
					sidebandDrawer.drawLaneLine(laneNo, nameToLane(dest, baseNames,"_b"), false, false);
				}
			}
			else if(sidebandStatus.get(aname)==SidebandStatus.INTERNAL_CONNECT) { // Only draw if it is cmd->rsp or rsp->cmd, not direct connect
				sidebandDrawer.drawConnect(laneNo, false);
			}
			String bname = src+"_"+model.indexToPortName(1).toLowerCase();

			if(sidebandStatus.get(bname)==SidebandStatus.INTERNAL_CONNECT) { // Only draw if it is cmd->rsp or rsp->cmd, not direct connect
				sidebandDrawer.drawConnect(laneNo, true);
			}
			laneNo++;
		}
	}

	@Override
	public void run() {
		gc.clearRect(0, 0, linkMapCanvas.getWidth(), linkMapCanvas.getHeight());

		drawLinkMap();
	}
}
