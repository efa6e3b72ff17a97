/*
 * Declares a timing record that holds two job references, JobA and JobB, and a project reference,
 * together with integer MinTime, MaxTime and DaysPerWeek values, an order string and a note. Each
 * reference getter declares DataNotFoundException. Each property carries the usual default,
 * getter, setter, getNull_ and setNull_ members.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

public interface ProjectTiming extends Entity {

    /**
     * JobA, JobB and Project are all typed Entity, so the compiler does not restrict what kind of
     * record each setter takes, and readers must check and cast.
     */
    Entity DEFAULT_JobA = null;
    public Entity getJobA () throws DataNotFoundException;
    public void setJobA (Entity value);
    public boolean getNull_JobA();
    public void setNull_JobA();

    Entity DEFAULT_JobB = null;
    public Entity getJobB () throws DataNotFoundException;
    public void setJobB (Entity value);
    public boolean getNull_JobB();
    public void setNull_JobB();

    Entity DEFAULT_Project = null;
    public Entity getProject () throws DataNotFoundException;
    public void setProject (Entity value);
    public boolean getNull_Project();
    public void setNull_Project();

    String DEFAULT_ProjectOrder = null;
    public String getProjectOrder ();
    public void setProjectOrder ( String value );
    public boolean getNull_ProjectOrder();
    public void setNull_ProjectOrder();

    /**
     * MinTime and MaxTime are ints defaulting to 0, and the interface imposes no order between
     * them, so code that needs MinTime to be at most MaxTime must check it; DaysPerWeek likewise
     * has no stated range.
     */
    int DEFAULT_MinTime = 0;
    public int getMinTime ();
    public void setMinTime ( int value );
    public boolean getNull_MinTime();
    public void setNull_MinTime();

    int DEFAULT_MaxTime = 0;
    public int getMaxTime ();
    public void setMaxTime ( int value );
    public boolean getNull_MaxTime();
    public void setNull_MaxTime();

    int DEFAULT_DaysPerWeek = 0;
    public int getDaysPerWeek ();
    public void setDaysPerWeek ( int value );
    public boolean getNull_DaysPerWeek();
    public void setNull_DaysPerWeek();

    String DEFAULT_Note = null;
    public String getNote ();
    public void setNote ( String value );
    public boolean getNull_Note();
    public void setNull_Note();

}
