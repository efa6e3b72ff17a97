package de.norvovex.pmkernel;

import java.util.Date;

/**
 * One working time entry of an employee on a date, counted in full days, half days or hours by its
 * mode.
 */
public interface WorkingTime extends Entity {

    public void setEmployee(Employee aEmployee);
    public Date getDate();
    public void setDate(Date aDate);
    public String getPresence();
    /**
     * The presence is stored as a time bit code string.
     */
    public void setPresence(String aTimeBitCode);
    public double getDuration();
    public void setDuration(double aDuration);
    public WorkingTimeMode getMode();
    public void setMode(WorkingTimeMode aWorkingTimeMode);
    /**
     * Flag gibt an, ob diese Arbeitszeit abgemeldet werden soll.
     * @param aBoolean
     */
    public void setAppliedForRemoval(boolean aBoolean);
    /**
     * True when this working time entry is to be withdrawn.
     */
    public boolean getAppliedForRemoval();
    public void setNote(String aNote);
    public String getNote();

    /**
     * Setzt die Referenz des Workflows, der für den Eintrag verantwortlich ist.
     * @param aString Referenz des Workflows
     */
    public void setWorkflowId(String aString);
    /**
     * The workflow that is responsible for this entry.
     */
    public String getWorkflowId();

}
