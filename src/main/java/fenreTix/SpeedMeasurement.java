/*
 * Tracks throughput per lane. Each sample row gets one shared wall-clock time and goes to a
 * SpeedMeasurementLane, and getBps reads one rate per lane back in lane order.
 */
package fenreTix;

public class SpeedMeasurement {

	private final SpeedMeasurementLane[] laneMeasure;
	
	public SpeedMeasurement(int lanes, int depth){
		laneMeasure= new SpeedMeasurementLane[lanes];	
		for (int i=0;i<laneMeasure.length;i++){
			laneMeasure[i] = new SpeedMeasurementLane(depth);
		}
	}
	
	public void addSample(long[] samples){
		// A short array is dropped whole, so that every lane stays aligned in time. Entries beyond
		// the lane count are ignored.
		if (samples.length<laneMeasure.length){
			return; // Samples array is not large enough to satisfy laneMeasure
		}
		// One timestamp for all lanes, so each lane's rate covers the same interval.
		long timestamp=System.currentTimeMillis();
		for (int i=0;i<laneMeasure.length;i++){
			laneMeasure[i].addSample(samples[i], timestamp);		
		}
	}
	
	public double[] getBps(){
		double[] rv=new double[laneMeasure.length];
		for (int i=0;i<laneMeasure.length;i++){
			rv[i]=laneMeasure[i].calculateSpeed();		
		}
		return rv;
	}
	
	public void clear(){
		for (int i=0;i<laneMeasure.length;i++){
			laneMeasure[i].clear();		
		}		
	}
	
}
