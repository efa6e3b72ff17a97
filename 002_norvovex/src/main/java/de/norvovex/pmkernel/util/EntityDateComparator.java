/*
 * Sorts kernel entities by a planned date: getDate picks the date that fits each entity's type,
 * and compare orders by it, placing entities without a date after all dated ones.
 */
package de.norvovex.pmkernel.util;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Process;
import de.norvovex.pmkernel.Project;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders entities by their planned begin (a milestone by its date); an entity without such a
 * date comes last.
 */
public class EntityDateComparator implements Comparator<Entity>, Serializable {

    private static final long serialVersionUID = 1L;

    public EntityDateComparator() {
    }

    public int compare( Entity a, Entity b ) {
        Date dateA = getDate( a );
        Date dateB = getDate( b );
        // A dated job against an entity of another kind returns -1, so the job sorts first; two
        // undated entities compare as equal, which keeps them in their input order when sorted
        // stably.
        if ( dateA == null || dateB == null ) {
            return dateA == null ? ( dateB == null ? 0 : 1 ) : -1;
        }
        return dateA.compareTo( dateB );
    }

    /**
     * Any type other than these four yields null.
     */
    private static Date getDate( Entity entity ) {
        if ( entity instanceof Job ) {
            return ( (Job) entity ).getBeginDatePlanning();
        }
        if ( entity instanceof Process ) {
            return ( (Process) entity ).getBeginDatePlanning();
        }
        if ( entity instanceof Project ) {
            return ( (Project) entity ).getProjectBeginDatePlanning();
        }
        if ( entity instanceof Milestone ) {
            return ( (Milestone) entity ).getDate();
        }
        return null;
    }

}
