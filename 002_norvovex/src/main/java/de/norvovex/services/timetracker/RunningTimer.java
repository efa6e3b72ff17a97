package de.norvovex.services.timetracker;

/**
 * The job whose stopwatch runs, with the hours it has run.
 */
public class RunningTimer {

    private String job;

    private double hours;


    /**
     * Hours as a decimal number, so 90 minutes are 1.5.
     */
    public RunningTimer( String job, double hours ) {
        this.job = job;
        this.hours = hours;
    }

    public String getJob() {
        return job;
    }

    public double getHours() {
        return hours;
    }

}
