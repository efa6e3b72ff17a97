/*
 * Mutable holder that pairs two deviation numbers, earliest and planned, with the matching
 * earliest and planned end dates; it computes nothing itself. Until set, the deviations read 0.0
 * and the dates null, and the getters return the stored Date objects themselves.
 */
package de.norvovex.pmkernel.info;

import java.util.Date;

public class JobEndDeviations {

    private double earliestDeviation;
    private double plannedDeviation;

    private Date earliestEnd;
    private Date plannedEnd;

    public double getEarliestDeviation() {
        return earliestDeviation;
    }

    public void setEarliestDeviation(double earliestDeviation) {
        this.earliestDeviation = earliestDeviation;
    }

    public double getPlannedDeviation() {
        return plannedDeviation;
    }

    public void setPlannedDeviation(double plannedDeviation) {
        this.plannedDeviation = plannedDeviation;
    }

    public void setEarliestEnd( Date date ) {
        earliestEnd = date;
    }

    public void setPlannedEnd( Date date ) {
        plannedEnd = date;
    }

    public Date getEarliestEnd() {
        return earliestEnd;
    }

    public Date getPlannedEnd() {
        return plannedEnd;
    }

}
