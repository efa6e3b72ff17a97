/*
 * Holds one selectable entry of the list built by getJobs, as string and WsDate properties with a
 * getter and setter for each; presence entries fill only id and description.
 */
package de.norvovex.services.timetracker;

import com.cyteto.v20.services.web.WsDate;

public class JobBean {

    /**
     * The job key, or for presence entries the presence value or PRESENT's name.
     */
    private String id;

    private String description;

    private String projectDescription;

    private String customerDescription;

    /**
     * getJobs sets neither dueTime nor state, so both stay null in its beans.
     */
    private String dueTime;

    /**
     * Holds the job's EstimatedTime turned into text by String.valueOf, e.g. "7.5".
     */
    private String projectTimePlanning;

    /**
     * The job's ActualTime as text.
     */
    private String trackedTime;

    private String state;

    /**
     * The job's TimeToCompletion as text; getTimes reports the same quantity per period as a
     * Double.
     */
    private String timeToCompletion;

    // process number of the job
    private String jobNumber;

    private String projectNumber;

    // key of the project
    private String projectId;

    /**
     * The job's BeginDatePlanning and EndDatePlanning; presence entries leave both null.
     */
    private WsDate start;

    private WsDate end;


    public String getId() {
        return id;
    }


    public void setId( String id ) {
        this.id = id;
    }


    public String getDescription() {
        return description;
    }


    public void setDescription( String description ) {
        this.description = description;
    }


    public String getProjectDescription() {
        return projectDescription;
    }


    public void setProjectDescription( String projectDescription ) {
        this.projectDescription = projectDescription;
    }


    public String getCustomerDescription() {
        return customerDescription;
    }


    public void setCustomerDescription( String customerDescription ) {
        this.customerDescription = customerDescription;
    }


    public String getDueTime() {
        return dueTime;
    }


    public void setDueTime( String dueTime ) {
        this.dueTime = dueTime;
    }


    public String getProjectTimePlanning() {
        return projectTimePlanning;
    }


    public void setProjectTimePlanning( String projectTimePlanning ) {
        this.projectTimePlanning = projectTimePlanning;
    }


    public String getTrackedTime() {
        return trackedTime;
    }


    public void setTrackedTime( String trackedTime ) {
        this.trackedTime = trackedTime;
    }


    public String getState() {
        return state;
    }


    public void setState( String state ) {
        this.state = state;
    }


    public String getTimeToCompletion() {
        return timeToCompletion;
    }


    public void setTimeToCompletion( String timeToCompletion ) {
        this.timeToCompletion = timeToCompletion;
    }


    public String getProjectId() {
        return projectId;
    }


    public void setProjectId( String projectId ) {
        this.projectId = projectId;
    }


    public WsDate getStart() {
        return start;
    }


    public void setStart( WsDate start ) {
        this.start = start;
    }


    public WsDate getEnd() {
        return end;
    }


    public void setEnd( WsDate end ) {
        this.end = end;
    }


    public String getJobNumber() {
        return jobNumber;
    }


    public void setJobNumber( String jobNumber ) {
        this.jobNumber = jobNumber;
    }


    public String getProjectNumber() {
        return projectNumber;
    }


    public void setProjectNumber( String projectNumber ) {
        this.projectNumber = projectNumber;
    }

}
