package de.norvovex.services.timetracker;

import com.cyteto.v20.services.web.WsDate;
import com.cyteto.v20.services.web.WsTime;

/**
 * A booked period as the time tracker service reports it: what TimePeriodSet holds, and its
 * duration in hours, its index on the day and its date.
 */
public class TimePeriodGet extends TimePeriodSet {

    /**
     * A Double, so a duration never set stays null rather than 0.
     */
    private Double duration;

    private int index;

    private WsDate date;


    /**
     * Duration and date stay null, and index stays 0, until their setters run.
     */
    public TimePeriodGet( String jobId, WsTime startTime, WsTime endTime ) {
        super( jobId, startTime, endTime );
    }

    public Double getDuration() {
        return duration;
    }

    public void setDuration( Double duration ) {
        this.duration = duration;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex( int index ) {
        this.index = index;
    }

    public WsDate getDate() {
        return date;
    }

    public void setDate( WsDate date ) {
        this.date = date;
    }

}
