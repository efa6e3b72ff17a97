/*
 * Holds four time figures for one matrix cell: planned and actual time, plus planned and actual
 * time in FTE. All start at 0.0, so a cell that is never set contributes nothing.
 */
package de.norvovex.charts.projectCharts.projectSectionMatrix;

public class MatrixEntry {
	
	private double plannedTime = 0.0;
	private double actualTime  = 0.0;
	
	private double plannedTimeFTE = 0.0;
	private double actualTimeFTE  = 0.0;
	
	
	public double getPlannedTime() {
		return plannedTime;
	}
	public void setPlannedTime(double plannedTime) {
		this.plannedTime = plannedTime;
	}
	public double getActualTime() {
		return actualTime;
	}
	public void setActualTime(double actualTime) {
		this.actualTime = actualTime;
	}
	public double getPlannedTimeFTE() {
		return plannedTimeFTE;
	}
	public void setPlannedTimeFTE(double plannedTimeFTE) {
		this.plannedTimeFTE = plannedTimeFTE;
	}
	public double getActualTimeFTE() {
		return actualTimeFTE;
	}
	public void setActualTimeFTE(double actualTimeFTE) {
		this.actualTimeFTE = actualTimeFTE;
	}
}
