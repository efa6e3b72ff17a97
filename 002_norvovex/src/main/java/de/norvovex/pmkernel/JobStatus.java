/*
 * Defines six job statuses as singleton instances, each with a name and an ordinal taken in
 * declaration order. The ordinal orders statuses and restores the same instance after
 * deserialization. forName maps a stored name back to its instance. add combines two statuses
 * through a static table: the result is late if either input is late, PLANNED only when both are
 * planned, FINISHED only when both are finished, and IN_PROCESS otherwise. The constants, VALS and
 * the table are built in textual order during class initialization, so each relies on those
 * declared above it.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Status for Jobs.
 */
public class JobStatus implements Comparable, Serializable {
    /**
     * Exact identifier matched by forName, returned by toString and passed as the caption key to
     * the Translator.
     */
    private final String name;

    private static int nextOrdinal = 0;
    /**
     * Taken from the shared counter at construction, so the six constants get 0 to 5 in the order
     * they are declared below; compareTo and readResolve both rely on that numbering.
     */
    private final int ordinal = nextOrdinal++;

    private JobStatus( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Looks up a localized caption under the group "Value.JobStatus" using the raw name, while the
     * plain toString returns the name unchanged.
     */
    public String toString( Translator translator ) {
        return translator.getCaption( "Value.JobStatus", getName() );
    }

    public int compareTo( Object object ) {
        // Orders by declaration, e.g. PLANNED (0) against FINISHED_LATE (5) gives -5; an argument
        // that is not a JobStatus fails the cast with ClassCastException.
        return ordinal - ( (JobStatus) object ).ordinal;
    }

    /**
     * Declaration order fixes the ordinals, so reordering these lines changes sorting and must be
     * mirrored in VALS.
     */
    public static final JobStatus PLANNED = new JobStatus( "PLANNED" );
    public static final JobStatus PLANNED_LATE = new JobStatus( "PLANNED_LATE" );
    public static final JobStatus IN_PROCESS = new JobStatus( "IN_PROCESS" );
    public static final JobStatus IN_PROCESS_LATE = new JobStatus( "IN_PROCESS_LATE" );
    public static final JobStatus FINISHED = new JobStatus( "FINISHED" );
    public static final JobStatus FINISHED_LATE = new JobStatus( "FINISHED_LATE" );

    /**
     * Must list the constants in the same order as their ordinals and be declared after them;
     * otherwise the array would hold null entries or readResolve would return the wrong status.
     */
    private static final JobStatus[] VALS = { PLANNED,
            PLANNED_LATE,
            IN_PROCESS,
            IN_PROCESS_LATE,
            FINISHED,
            FINISHED_LATE };

    /**
     * Replaces a deserialized copy with the constant at its serialized ordinal, so comparisons
     * with == keep working across serialization.
     */
    private Object readResolve() throws ObjectStreamException {
        return VALS[ordinal];
    }

    /**
     * Linear, case-sensitive search by exact name; an unknown or null name matches nothing and
     * ends in ClassNotFoundException carrying the quoted input.
     */
    public static JobStatus forName( String name ) throws ClassNotFoundException {
        for ( int i = 0; i < VALS.length; i++ )
            if ( VALS[i].name.equals( name ) )
                return VALS[i];

        throw new ClassNotFoundException( "Invalid job status: '" + name + "'" );
    }


    /**
     * Maps an ordered pair of statuses, wrapped in SimpleCompoundKey, to their combined status;
     * the static block below enters all 36 pairs and gives the same result for both orders of a
     * pair.
     */
    static Map stateTransitions;

    static {
        // Runs after the constants are created because it is placed below them; placed above them,
        // the keys and values would be null.
        stateTransitions = new HashMap();

        // PLANNED -> ...
        stateTransitions.put( new SimpleCompoundKey( JobStatus.PLANNED, JobStatus.PLANNED ), JobStatus.PLANNED );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.PLANNED, JobStatus.PLANNED_LATE ), JobStatus.PLANNED_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.PLANNED, JobStatus.IN_PROCESS ), JobStatus.IN_PROCESS );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.PLANNED, JobStatus.IN_PROCESS_LATE ), JobStatus.IN_PROCESS_LATE );
        // Mixed phases give IN_PROCESS, as with PLANNED and FINISHED here; with FINISHED_LATE the
        // next entry gives IN_PROCESS_LATE because lateness on either side carries over.
        stateTransitions.put( new SimpleCompoundKey( JobStatus.PLANNED, JobStatus.FINISHED ), JobStatus.IN_PROCESS );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.PLANNED, JobStatus.FINISHED_LATE ), JobStatus.IN_PROCESS_LATE );

        // PLANNED_LATE -> ...
        stateTransitions.put( new SimpleCompoundKey( JobStatus.PLANNED_LATE, JobStatus.PLANNED ), JobStatus.PLANNED_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.PLANNED_LATE, JobStatus.PLANNED_LATE ), JobStatus.PLANNED_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.PLANNED_LATE, JobStatus.IN_PROCESS ), JobStatus.IN_PROCESS_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.PLANNED_LATE, JobStatus.IN_PROCESS_LATE ), JobStatus.IN_PROCESS_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.PLANNED_LATE, JobStatus.FINISHED ), JobStatus.IN_PROCESS_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.PLANNED_LATE, JobStatus.FINISHED_LATE ), JobStatus.IN_PROCESS_LATE );

        // IN_PROCESS
        stateTransitions.put( new SimpleCompoundKey( JobStatus.IN_PROCESS, JobStatus.PLANNED ), JobStatus.IN_PROCESS );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.IN_PROCESS, JobStatus.PLANNED_LATE ), JobStatus.IN_PROCESS_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.IN_PROCESS, JobStatus.IN_PROCESS ), JobStatus.IN_PROCESS );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.IN_PROCESS, JobStatus.IN_PROCESS_LATE ), JobStatus.IN_PROCESS_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.IN_PROCESS, JobStatus.FINISHED ), JobStatus.IN_PROCESS );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.IN_PROCESS, JobStatus.FINISHED_LATE ), JobStatus.IN_PROCESS_LATE );

        // IN_PROCESS_LATE
        stateTransitions.put( new SimpleCompoundKey( JobStatus.IN_PROCESS_LATE, JobStatus.PLANNED ), JobStatus.IN_PROCESS_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.IN_PROCESS_LATE, JobStatus.PLANNED_LATE ), JobStatus.IN_PROCESS_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.IN_PROCESS_LATE, JobStatus.IN_PROCESS ), JobStatus.IN_PROCESS_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.IN_PROCESS_LATE, JobStatus.IN_PROCESS_LATE ), JobStatus.IN_PROCESS_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.IN_PROCESS_LATE, JobStatus.FINISHED ), JobStatus.IN_PROCESS_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.IN_PROCESS_LATE, JobStatus.FINISHED_LATE ), JobStatus.IN_PROCESS_LATE );

        // FINISHED
        stateTransitions.put( new SimpleCompoundKey( JobStatus.FINISHED, JobStatus.PLANNED ), JobStatus.IN_PROCESS );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.FINISHED, JobStatus.PLANNED_LATE ), JobStatus.IN_PROCESS_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.FINISHED, JobStatus.IN_PROCESS ), JobStatus.IN_PROCESS );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.FINISHED, JobStatus.IN_PROCESS_LATE ), JobStatus.IN_PROCESS_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.FINISHED, JobStatus.FINISHED ), JobStatus.FINISHED );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.FINISHED, JobStatus.FINISHED_LATE ), JobStatus.FINISHED_LATE );

        // FINISHED_LATE
        stateTransitions.put( new SimpleCompoundKey( JobStatus.FINISHED_LATE, JobStatus.PLANNED ), JobStatus.IN_PROCESS_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.FINISHED_LATE, JobStatus.PLANNED_LATE ), JobStatus.IN_PROCESS_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.FINISHED_LATE, JobStatus.IN_PROCESS ), JobStatus.IN_PROCESS_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.FINISHED_LATE, JobStatus.IN_PROCESS_LATE ), JobStatus.IN_PROCESS_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.FINISHED_LATE, JobStatus.FINISHED ), JobStatus.FINISHED_LATE );
        stateTransitions.put( new SimpleCompoundKey( JobStatus.FINISHED_LATE, JobStatus.FINISHED_LATE ), JobStatus.FINISHED_LATE );
    }

    /**
     * Looks up the combined status for state1 and state2 in the table, e.g. add(FINISHED,
     * PLANNED_LATE) returns IN_PROCESS_LATE; a pair with no table entry yields null from
     * HashMap.get.
     */
    public static JobStatus add( JobStatus state1, JobStatus state2 ) {
        return (JobStatus) stateTransitions.get( new SimpleCompoundKey( state1, state2 ) );
    }

}
