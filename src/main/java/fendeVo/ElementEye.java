package fendeVo;

import ElsanoLogging.ElsanoLoggerInterface;

import ctModel.EyeData;

import java.util.ArrayList;
import java.util.logging.Level;

public class ElementEye implements ElsanoLoggerInterface {

	public String Link;
	public String Data;
	public String Status;
	public ElementEyeParam Params;
	public double Height;
	
	public EyeData toEyeData ()
	{
		if (Params == null || Data == null) return null;
		// The eye grid is (2*HorizRange+1) by (2*VertRange+1). For a range of 16 that gives 33x33,
		// with the midpoint at 16,16.
		EyeData rv = new EyeData(Params.HorizRange*2+1,Params.VertRange*2+1);
		String cleaned = Data.replaceAll("\\s", "");
		// Each sample is 4 hex characters, giving an unsigned 16-bit value.
		int dwords = cleaned.length() / 4;
		int[] dataVal = new int[dwords];
		int midpoint_x = Params.HorizRange;
		int midpoint_y = Params.VertRange;
		int x = midpoint_x;		//initial data points on the midpoint between x and y
		int y = midpoint_y;
		int ptr = 0, horLine=0;
		
		ArrayList<Integer> pointList = new ArrayList<Integer>();
		
		rv.eyeHeight = Height;
		
		for (int i = 0; i < dwords; i++)			//first load the data into an int array as unsigned 16 bit values
		{
			dataVal[i] = Integer.parseInt(cleaned.substring((i*4),(i*4)+4), 16);
		}
		
		

		while (ptr < dwords)		//loop through all data points - no assumption that they will cover the whole data set in width or height
		{
			// A value of 0xffff or 0 is run-length coded. The next word holds the repeat count
			// minus one, so a pair like 0000 0002 writes three zeros. A run marker as the last
			// word throws ArrayIndexOutOfBoundsException.
			if (dataVal[ptr] == 0xffff || dataVal[ptr] == 0)
			{

				int repeat = dataVal[ptr+1]+1;
				for (int r = 0; r < repeat; r++)
				{

					rv.setPoint(x, y, dataVal[ptr]);		//write the point
					if (x == midpoint_x) pointList.add(y-midpoint_y);

					// Columns are filled from the midpoint row downwards, wrap to row 0, and stop
					// on reaching the midpoint again. The column order is mid, mid+1, mid-1,
					// mid+2, mid-2 and so on.
					y++;							//now increment the coordinate and detect end of horiz or vert line		
					if (y > Params.VertRange * 2)						//wrap back to row 0
					{
						y = 0;
					}
					else if (y == midpoint_y)						//rotate to next horiz line
					{
						if (horLine <= 0) horLine = 1 - horLine;	//alternate between the x-1 and x+1 lines
						else horLine = - horLine;
						x = midpoint_x + horLine;
					}	
					
					if (x > Params.HorizRange * 2) 
					{						//have we somehow got more data points than fit in the eye?
						logToDefault(Level.INFO,"ERROR -- Uncompressed data larger than eye size, processed " + ptr + " data points of " + dwords);
						ptr = dwords;	//no point in processing any further - we can't fit the data in the eye
						break;
					}
					
					
				}
				ptr += 2;
				
			}
			else //not a repetition - just store the single point
			{

				rv.setPoint(x, y, dataVal[ptr++]);
				if (x == midpoint_x) pointList.add(y-midpoint_y);
				
				y++;								//now increment the coordinate and detect end of horiz or vert line		
				if (y > Params.VertRange * 2)						//wrap back to row 0
				{
					y= 0;
				}
				else if (y == midpoint_y)						//rotate to next horiz line
				{
					if (horLine <= 0) horLine = 1 - horLine;	//alternate between the x-1 and x+1 lines
					else horLine = - horLine;
					x = midpoint_x + horLine;
					
				}
				if (x > Params.HorizRange * 2) 
				{						//have we somehow got more data points than fit in the eye?
					logToDefault(Level.INFO,"ERROR -- Uncompressed data larger than eye size, processed " + ptr + " data points of " + dwords);
					ptr = dwords;	//no point in processing any further - we can't fit the data in the eye
					break;
				}
				
			}

		}
		
		logToDefault(Level.INFO,"pointList=" + pointList);
		
		if (x != 0) logToDefault(Level.INFO,"Data set did not end on column boundary (x=" + x + ")");
		
		if (y != midpoint_y) logToDefault(Level.INFO,"Insufficient rows in data set (y=" + y + ")");

		
		// One UI spans 2*HorizRange steps, so each step is 1/(2*HorizRange) UI.
		rv.setUiInterval(1.0/(Params.HorizRange*2));
		
		// The last two characters are dropped as the unit, so "0 mV" gives 0.0. MvPerStep must be
		// at least two characters long and not null.
		rv.setMvInterval(
				Double.parseDouble(
						Params.MvPerStep.substring(0, Params.MvPerStep.length()-2)));

		return rv;
	}
	
	
}
