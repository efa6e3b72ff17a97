/*
 * Holds the on-time and danger thresholds that getStatusForPercent measures as distances from 100
 * percent.
 */
package de.norvovex.pmkernel;

public interface JobEndDeviationMapping {
	
	public double getAheadThreshold();
	public double getOnTimeThreshold();
	public double getDangerThreshold();
	public void setAheadThreshold( double aheadThreshold );
	public void setOnTimeThreshold( double onTimeThreshold );
	public void setDangerThreshold( double dangerThreshold );
}
