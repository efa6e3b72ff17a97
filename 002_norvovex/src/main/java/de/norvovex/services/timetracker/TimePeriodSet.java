/*
 * Holds one period to book. The job key, start and end are fixed at construction; notes, customer,
 * assessable time, time to completion and the checked flag are set afterwards through setters. The
 * optional numbers and the flag use wrapper types, so each stays null until its setter is called,
 * which keeps it distinct from 0.0 or false. TimePeriodGet extends it with the duration, the index
 * on the day and the date of a reported period.
 */
package de.norvovex.services.timetracker;

import com.cyteto.v20.services.web.WsTime;

/**
 * A period to book through the time tracker service: a job key or presence name, from a start to
 * an end time, with notes, customer, assessable time, time to completion and checked flag.
 */
public class TimePeriodSet {

    /**
     * There is no setter for the job, start or end, so changing any of them means building a new
     * instance.
     */
    private String jobId;

    private WsTime startTime;

    private WsTime endTime;

    private String noteA;

    private String noteB;

    private String customerId;

    /**
     * Null until setAssessableTime is called, which tells "never set" apart from 0.0.
     */
    private Double assessableTime;

    private Double timeToCompletion;

    private Boolean checked;


    public TimePeriodSet( String jobId, WsTime startTime, WsTime endTime ) {
        this.jobId = jobId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getJobId() {
        return jobId;
    }

    public WsTime getStartTime() {
        return startTime;
    }

    public WsTime getEndTime() {
        return endTime;
    }

    public String getNoteA() {
        return noteA;
    }

    public void setNoteA( String noteA ) {
        this.noteA = noteA;
    }

    public String getNoteB() {
        return noteB;
    }

    public void setNoteB( String noteB ) {
        this.noteB = noteB;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId( String customerId ) {
        this.customerId = customerId;
    }

    public Double getAssessableTime() {
        return assessableTime;
    }

    public void setAssessableTime( Double assessableTime ) {
        this.assessableTime = assessableTime;
    }

    public Double getTimeToCompletion() {
        return timeToCompletion;
    }

    public void setTimeToCompletion( Double timeToCompletion ) {
        this.timeToCompletion = timeToCompletion;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked( Boolean checked ) {
        this.checked = checked;
    }

}
