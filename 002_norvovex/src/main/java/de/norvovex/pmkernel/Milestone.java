package de.norvovex.pmkernel;

import com.cyteto.v20.document.CircleException;
import com.cyteto.v20.util.time.PersonDayTime;

import java.util.Date;
import java.util.Map;

public interface Milestone extends Linkable {
    String getMilestone();

    void setMilestone( String milestone );

    String getNumber();

    void setNumber( String number );

    String getDescription();

    void setDescription( String description );

    Project getProject();

    void setProject( Project project );

    Date getDate();

    void setDate( Date date );

    Employee getEmployee();

    void setEmployee( Employee employee );

    Date getDefinitionDate();

    void setDefinitionDate( Date definitionDate );

    String getNote();

    void setNote( String note );

    EntityList<Deadline> getDeadlines();

    void setDeadlines( EntityList<Deadline> deadlines );

    String getMSProjectId();

    void setMSProjectId( String MSProjectId );

    String getSortIndex();

    void setSortIndex( String sortIndex );

    /**
     * Throws CircleException when the milestone dependencies form a cycle.
     */
    int getGanttDepth( Map visited, GanttRelevantEntities errors ) throws CircleException;

    /**
     * Finds the first planned date of all jobs of this milestone and works that recursively
     * upwards.
     */
    Date findEarliest( Date startDate, Map calendarCache, boolean justOnePreviousMilestone, boolean ignoreOutgoingTimings );

    boolean getFixed();

    void setFixed( boolean fixed );

    /**
     * Checks if all jobs are either fixed or reached
     */
    boolean findMilestoneReached() throws CircleException;

    /**
     * Wird eigentlich nur auf fixed milestones gesetzt.
     */
    PersonDayTime getTimepoint();

    /**
     * Normally only set on fixed milestones, in line with getTimepoint.
     */
    void setTimepoint( PersonDayTime timepoint );

    double getTime();

    void setTime( double time );
}
