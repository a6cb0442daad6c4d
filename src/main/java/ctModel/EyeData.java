package ctModel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A 2D array of integer values that represents raw eye data
 * 
 */
public class EyeData implements Cloneable{
	private String name;
	private int pointsX, pointsY;
	private int values[][];
	private double uiInterval;
	private double mvInterval;
	/**
	 * Calculated eye height
	 */
	public double eyeHeight;
	
	/**
	 * The target BER at which measurements were made on this set of data
	 */
	private String targetRate;
	public double getUiInterval() {
		return uiInterval;
	}
	public void setUiInterval(double uiInterval) {
		this.uiInterval = uiInterval;
	}
	public double getMvInterval() {
		return mvInterval;
	}
	public void setMvInterval(double mvInterval) {
		this.mvInterval = mvInterval;
	}

	public EyeData(int pointsX, int pointsY) {
		this.pointsX = pointsX;
		this.pointsY = pointsY;
		values = new int[pointsY][pointsX];
	}

	/**
	 * This is a shallow clone, so the copy shares the values rows with the original. setEyeData()
	 * swaps the outer array rather than writing into it.
	 */
	public synchronized EyeData getEyeData() {
		try {
			return (EyeData)clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public synchronized void setEyeData(int[][] newData) {
		// Only the first row's width is checked. An empty array throws
		// ArrayIndexOutOfBoundsException here.
		if ((newData.length!=pointsY) || (newData[0].length!=pointsX)) throw new IndexOutOfBoundsException();
		values = newData.clone();
	}

	public void setPoint(int x, int y, int v){
		values[y][x] = v;
	}

	public int getPoint(int x, int y){
		return values[y][x];
	}

	public String toString() {
		StringBuffer asciiEye = new StringBuffer();
		for (int r=0;r<pointsY;r++) {
			asciiEye.append(String.format("%3d | ",r));
			for (int c=0;c<pointsX;c++) {
				if (values[r][c]==0) {
					asciiEye.append('.');
				} else
					if (values[r][c]==65535) {
						asciiEye.append('#');
					}
					else{
						// This maps 1..65534 to a digit. For example, 32767/6554 gives '4'.
						// Negatives give other characters.
						char cc = (char) ('0' + (values[r][c]/6554));
						asciiEye.append(cc);
					}
			}
			asciiEye.append('\n');
		}
		return asciiEye.toString();
	}

	public void toFile(File file, int scaleX, int scaleY) throws IOException{
		
		int xOffset = 35; //offset to add room for vertical axis text
		int width = scaleX * pointsX;
		int height = scaleY * pointsY;
		int yBarHeight = 20; //to create axis for horizontal ticks/labels
		BufferedImage bufferedImage = new BufferedImage(xOffset + width, height + yBarHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = bufferedImage.createGraphics();
		
		//Fill image with a white background
		g2d.setColor(Color.white);
		g2d.fillRect(0, 0, width + xOffset, height + yBarHeight);
		
		Font font = new Font("SansSerif", Font.PLAIN, 10);
		g2d.setFont(font);
		
		//Draw data values
		for (int r = 0; r < pointsY; r++) {
			for(int c = 0; c < pointsX; c++){
				// Values are scaled against the 16-bit full scale. Only values above it are
				// clamped; a negative value makes Color throw.
				float redShade = values[r][c] / 65535.0f;
				if (redShade > 1.0f) {
					redShade = 1.0f;
				}
				Color color = new Color(redShade,0.0f,0.0f);
				g2d.setColor(color);
				g2d.fillRect(xOffset + c*scaleX, r*scaleY, scaleX, scaleY);
			}
		}
		
		//Set horizontal axis
		g2d.setColor(new Color(0.0f,0.0f,0.0f));
		int tickLength = 10;
		int horizAxisLeft = xOffset;
		int horizAxisRight = width + xOffset;
		int horizAxisTop = height;
		int horizAxisBottom  = height + yBarHeight;
		int horizAxisCenterX = (horizAxisLeft + horizAxisRight) / 2;
		int horizAxisCenterY =  (horizAxisTop + horizAxisBottom) / 2;
		
		//Draw horizontal line
		g2d.drawLine(horizAxisLeft, horizAxisTop, horizAxisRight, horizAxisTop);
		
		//Draw horizontal ticks
		
		//Ticks are at -0.5, -0.25, 0, 0.25, 0.5 ui, 5 ticks across entire screen
		//tick justification: tick lines and and 0 are centered, horizontal labels are 
		//left justified except for screen right side which is right justified
		for(int t = 0; t < 5; t++){
			// Integer division drops the remainder, so when width is not a multiple of 4 the last
			// tick falls short of the right edge.
			int tickLoc = horizAxisLeft + t*(width/4);
			g2d.drawLine(tickLoc, horizAxisTop, tickLoc, horizAxisTop + tickLength);
			int textLoc = tickLoc - 10;
			String text = String.format("%3.2f", -0.5 + t * 0.25);
			if(t == 4){
				textLoc = tickLoc - 20;
			}else if(t == 2){ 
				text = text + " ui";
			}
			g2d.drawString(text, textLoc, horizAxisCenterY + 5);
		}
		
		//Set vertical axis
		double verticalTickInterval = 50; // 50mV per tick
		int vertAxisTop = 0;
		int vertAxisBottom = height;
		
		int vertAxisCenterY = (vertAxisTop + vertAxisBottom) / 2;
		// Assumes an odd row count centred on 0 mV. For example, 63 rows at 5 mV gives 31 steps,
		// 155 mV, and 3 ticks.
		int vertSteps = (getSizeY() - 1) / 2;
		double vertRange = vertSteps * getMvInterval();
		int verticalTicks = (int) Math.floor(vertRange/verticalTickInterval);
		// If mvInterval is 0 this divides to infinity and the tick spacing saturates. Set it
		// before drawing.
		int verticalTickPixels = (int) ((verticalTickInterval / getMvInterval()) * scaleY);
		
		//draw vertical line
		g2d.drawLine(xOffset - 1, vertAxisTop, xOffset - 1, vertAxisBottom);
		
		//draw 0 line
		g2d.drawLine(xOffset - tickLength, vertAxisCenterY, xOffset - 1, vertAxisCenterY);
		g2d.drawString("0 mV", 0, vertAxisCenterY);
		
		//draw positive and negative ticks and labels on vertical axis
		for(int t = 1; t <= verticalTicks; t++){
			
			//+ label
			//draw line + number of pixels above center
			g2d.drawLine(xOffset - tickLength, vertAxisCenterY - (t * verticalTickPixels),
					xOffset - 1, vertAxisCenterY - (t * verticalTickPixels));
			g2d.drawString(String.format("+%3.0f", t * verticalTickInterval), 
					0, vertAxisCenterY - (t * verticalTickPixels) + 4);
			
			//- label
			//draw line - number of ticks below center
			g2d.drawLine(xOffset - tickLength, vertAxisCenterY + (t * verticalTickPixels),
					xOffset - 1, vertAxisCenterY + (t * verticalTickPixels));
			g2d.drawString(String.format("-%3.0f", t * verticalTickInterval), 
					0, vertAxisCenterY + (t * verticalTickPixels) + 4);
		}
		
		g2d.dispose();
		ImageIO.write(bufferedImage, "png", file);
	}

	/**
	 * @return the pointsX
	 */
	public int getSizeX() {
		return values[0].length;
	}

	/**
	 * @return the pointsY
	 */
	public int getSizeY() {
		return values.length;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the targetRate
	 */
	public String getTargetRate() {
		return targetRate;
	}
	/**
	 * @param targetRate the targetRate to set
	 */
	public void setTargetRate(String targetRate) {
		this.targetRate = targetRate;
	}
	
}
