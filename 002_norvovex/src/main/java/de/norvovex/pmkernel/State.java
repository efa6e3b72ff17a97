package de.norvovex.pmkernel;

import java.util.Date;

/**
 * A status report for a project: who estimated it, when it was reported, the completion
 * percentage, and a note and explanation.
 */
public interface State extends Entity {

    /**
     * Returns the number for the status.
     * 
     * @return the number for the status, could be null
     */
    String getNumber();

    /**
     * Sets the number for the status.
     * 
     * @param aNumber
     *            the number we want to set
     */
    void setNumber(String aNumber);

    /**
     * Returns the connected project.
     * 
     * @return the connected project, could be null
     */
    Project getProject();

    /**
     * Sets the project.
     * 
     * @param aProject
     *            the project we want to set
     */
    void setProject(Project aProject);

    /**
     * Returns the report date for the status.
     * 
     * @return the report date for the status
     */
    Date getReportDate();

    /**
     * Sets the report date for the status.
     * 
     * @param aReportDate
     *            the report date for the status
     */
    void setReportDate(Date aReportDate);

    /**
     * Returns the working state.
     * 
     * @return the working state, unit is %, -1 means not available
     */
    double getState();

    /**
     * Sets the working state.
     * 
     * @param aState
     *            the working state, unit is %, -1 means not available
     */
    void setState(double aState);

    /**
     * Returns the employee.
     * 
     * The employee estimated the status.
     * 
     * @return the employee, could be null
     */
    Employee getEmployee();

    /**
     * Sets the employee.
     * 
     * The employee estimated the status.
     * 
     * @param anEmployee
     *            the employee we want to set
     */
    void setEmployee(Employee anEmployee);

    /**
     * Returns the remark.
     * 
     * With the remark, you can justify the status.
     * 
     * @return the remark for the status, could be null
     */
    String getNote();

    /**
     * Sets the remark.
     * 
     * With the remark, you can justify the status.
     * 
     * @param aNote
     *            the note
     */
    void setNote(String aNote);

    /**
     * Returns the actual explanation.
     * 
     * The explanation describes what happened since the last status report or
     * since project beginning.
     * 
     * @return the actual explanation for the status, could be null
     */
    String getExplanation();

    /**
     * Sets the actual explanation.
     * 
     * The explanation describes what happened since the last status report or
     * since project beginning.
     * 
     * @param aExplanation
     *            the actual explanation
     */
    void setExplanation(String aExplanation);

    /**
     * Returns the ID.
     * 
     * @return the ID, or if the value isn't set or empty, the string representation of the entity Id.<BR>
     * Must not be null.
     */
    String getID();

    /**
     * Sets the ID.
     * 
     * @param aID
     *            the ID, or empty string for no ID.<BR>
     * Must not be null, blanks are trimmed.
     */
    void setID(String aID);

}
