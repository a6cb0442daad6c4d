package fenreTix;

import java.util.LinkedList;

public class SpeedMeasurementLane {

	private final LinkedList<Long> samples;
	private final LinkedList<Long> timestamps;
	private final int sampleDepth;
	
	public SpeedMeasurementLane(int sampleDepth){
		this.sampleDepth=sampleDepth;
		samples = new LinkedList<Long>();
		timestamps = new LinkedList<Long>();
	}
	
	public double calculateSpeed(){
		if (samples.size()==0){
			return 0;
		}
		// Samples are cumulative counts, so the rate is the difference between the newest and
		// oldest kept values over the time between them.
		long bitsReceived= samples.peekLast()-samples.peekFirst();
		long deltaTime=timestamps.peekLast()-timestamps.peekFirst();
		// Timestamps are in milliseconds, hence the factor 1000; e.g. 5000 bits over 2000 ms gives
		// 2500 per second. A single sample, or samples within one millisecond, give 0.
		if (deltaTime==0) return 0;
		return (double)bitsReceived/deltaTime*1000;
	}
	
	public void addSample(long value, long t){
		samples.add(value);
		timestamps.add(t);
		// Keeps at most sampleDepth entries, with samples and timestamps always the same length.
		if (samples.size()>sampleDepth){ // remove oldest item
			samples.remove();
			timestamps.remove();
		}
	}
	
	public void clear(){
		samples.clear();
		timestamps.clear();
	}
	
}
