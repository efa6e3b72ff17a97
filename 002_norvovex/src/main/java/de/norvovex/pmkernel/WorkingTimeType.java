package de.norvovex.pmkernel;

import com.cyteto.v20.application.Application;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The kinds of working time entries (the Presence of a WorkingTime document): presences and
 * absences. Each absence that is applied for and approved (holiday, spare time compensation,
 * special vacation) has an applied-for and a denied kind; whole-day absences have a half-day kind,
 * holidays a scheduled kind. A kind is stored under its name, e.g. "Sickness" or
 * "AppliedForHoliday".
 */
public class WorkingTimeType implements Comparable, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    /**
     * Counts constructed kinds. Each constant takes the next number as its ordinal, so declaration
     * order decides both compareTo and the index readResolve looks up in VALS.
     */
    private static int nextOrdinal = 0;

    /**
     * The declaration position, used for comparison and serialization.
     */
    private final int ordinal = nextOrdinal++;

    private WorkingTimeType( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    public int compareTo( Object object ) {
        // Orders kinds by declaration. Ordinals run from 0 to 43, so the difference cannot
        // overflow. Any object that is not a WorkingTimeType throws ClassCastException.
        return ordinal - ( (WorkingTimeType) object ).ordinal;
    }

    /**
     * The ordinal is serialized and turned back into a constant through VALS. Add a new kind after
     * the last one, in both this list and VALS, or stored entries would come back as other kinds.
     * Names starting with "Half" or "SpecialVacation" change what isHalf and isSpecialVacation
     * report.
     */
    public static final WorkingTimeType PRESENT = new WorkingTimeType( "Present" );
    public static final WorkingTimeType PRESENT_PLANNED = new WorkingTimeType( "PresentPlanned" );
    public static final WorkingTimeType ABSENT = new WorkingTimeType( "Absent" );
    public static final WorkingTimeType TRAVEL = new WorkingTimeType( "Travel" );
    public static final WorkingTimeType TRAINING = new WorkingTimeType( "Training" );
    public static final WorkingTimeType OVERTIME = new WorkingTimeType( "Overtime" );
    public static final WorkingTimeType FLEXIBLE_TIME = new WorkingTimeType( "FlexibleTime" );
    public static final WorkingTimeType COMPENSATION = new WorkingTimeType( "Compensation" );
    public static final WorkingTimeType HOLIDAY = new WorkingTimeType( "Holiday" );
    public static final WorkingTimeType HALF_VACATION = new WorkingTimeType( "HalfVacation" );
    public static final WorkingTimeType SCHEDULED_VACATION = new WorkingTimeType( "ScheduledVacation" );
    public static final WorkingTimeType HALF_SCHEDULED_VACATION = new WorkingTimeType( "HalfScheduledVacation" );
    public static final WorkingTimeType APPLIED_FOR_HOLIDAY = new WorkingTimeType( "AppliedForHoliday" );
    public static final WorkingTimeType DENIED_HOLIDAY = new WorkingTimeType( "DeniedHoliday" );
    public static final WorkingTimeType SICKNESS = new WorkingTimeType( "Sickness" );
    public static final WorkingTimeType HALF_SICKNESS = new WorkingTimeType( "HalfSickness" );
    public static final WorkingTimeType SICKNESS_CHILDREN = new WorkingTimeType( "SicknessChildren" );
    public static final WorkingTimeType ACCIDENT = new WorkingTimeType( "Accident" );
    public static final WorkingTimeType HALF_ACCIDENT = new WorkingTimeType( "HalfAccident" );
    public static final WorkingTimeType MILITARY_SERVICE = new WorkingTimeType( "MilitaryService" );
    public static final WorkingTimeType HALF_MILITARY_SERVICE = new WorkingTimeType( "HalfMilitaryService" );
    public static final WorkingTimeType MISC_PAID = new WorkingTimeType( "MiscPaid" );
    public static final WorkingTimeType HALF_MISC_PAID = new WorkingTimeType( "HalfMiscPaid" );
    public static final WorkingTimeType MISC_SHORT = new WorkingTimeType( "MiscShort" );
    public static final WorkingTimeType SPARE_TIME_COMPENSATION = new WorkingTimeType( "SpareTimeCompensation" );
    public static final WorkingTimeType HALF_SPARE_TIME_COMPENSATION = new WorkingTimeType( "HalfSpareTimeCompensation" );
    public static final WorkingTimeType APPLIED_FOR_SPARE_TIME_COMPENSATION = new WorkingTimeType( "AppliedForSpareTimeCompensation" );
    public static final WorkingTimeType DENIED_SPARE_TIME_COMPENSATION = new WorkingTimeType( "DeniedSpareTimeCompensation" );
    public static final WorkingTimeType SPECIAL_TIME = new WorkingTimeType( "SpecialTime" );
    public static final WorkingTimeType HALF_SPECIAL_TIME = new WorkingTimeType( "HalfSpecialTime" );
    public static final WorkingTimeType HALF_SPECIAL_TIME_COMPENSATION = new WorkingTimeType( "HalfSpecialTimeCompensation" );
    public static final WorkingTimeType SPECIAL_VACATION = new WorkingTimeType( "SpecialVacation" );
    public static final WorkingTimeType APPLIED_FOR_SPECIAL_VACATION = new WorkingTimeType( "AppliedForSpecialVacation" );
    public static final WorkingTimeType DENIED_SPECIAL_VACATION = new WorkingTimeType( "DeniedSpecialVacation" );
    public static final WorkingTimeType SPECIAL_VACATION_BIRTH = new WorkingTimeType( "SpecialVacationBirth" );
    public static final WorkingTimeType SPECIAL_VACATION_DEATH_RELATION = new WorkingTimeType( "SpecialVacationDeathRelation" );
    public static final WorkingTimeType SPECIAL_VACATION_DEATH_SPOUSE = new WorkingTimeType( "SpecialVacationDeathSpouse" );
    public static final WorkingTimeType SPECIAL_VACATION_EMPLOYEE_ANNIVERSARY = new WorkingTimeType( "SpecialVacationEmployeeAnniversary" );
    public static final WorkingTimeType SPECIAL_VACATION_GOLDEN_WEDDING_PARENTS = new WorkingTimeType( "SpecialVacationGoldenWeddingParents" );
    public static final WorkingTimeType SPECIAL_VACATION_MOVE = new WorkingTimeType( "SpecialVacationMove" );
    public static final WorkingTimeType SPECIAL_VACATION_MOVE_JOBREASONS = new WorkingTimeType( "SpecialVacationMoveJobreasons" );
    public static final WorkingTimeType SPECIAL_VACATION_SICKNESS_RELATIONS = new WorkingTimeType( "SpecialVacationSicknessRelations" );
    public static final WorkingTimeType SPECIAL_VACATION_WEDDING = new WorkingTimeType( "SpecialVacationWedding" );
    public static final WorkingTimeType SPECIAL_VACATION_WEDDING_CHILDREN = new WorkingTimeType( "SpecialVacationWeddingChildren" );

    /**
     * VALS[i] must be the constant with ordinal i, so keep this list in the same order as the
     * declarations above.
     */
    private static final WorkingTimeType[] VALS = {
        PRESENT,
        PRESENT_PLANNED,
        ABSENT,
        TRAVEL,
        TRAINING,
        OVERTIME,
        FLEXIBLE_TIME,
        COMPENSATION,
        HOLIDAY,
        HALF_VACATION,
        SCHEDULED_VACATION,
        HALF_SCHEDULED_VACATION,
        APPLIED_FOR_HOLIDAY,
        DENIED_HOLIDAY,
        SICKNESS,
        HALF_SICKNESS,
        SICKNESS_CHILDREN,
        ACCIDENT,
        HALF_ACCIDENT,
        MILITARY_SERVICE,
        HALF_MILITARY_SERVICE,
        MISC_PAID,
        HALF_MISC_PAID,
        MISC_SHORT,
        SPARE_TIME_COMPENSATION,
        HALF_SPARE_TIME_COMPENSATION,
        APPLIED_FOR_SPARE_TIME_COMPENSATION,
        DENIED_SPARE_TIME_COMPENSATION,
        SPECIAL_TIME,
        HALF_SPECIAL_TIME,
        HALF_SPECIAL_TIME_COMPENSATION,
        SPECIAL_VACATION,
        APPLIED_FOR_SPECIAL_VACATION,
        DENIED_SPECIAL_VACATION,
        SPECIAL_VACATION_BIRTH,
        SPECIAL_VACATION_DEATH_RELATION,
        SPECIAL_VACATION_DEATH_SPOUSE,
        SPECIAL_VACATION_EMPLOYEE_ANNIVERSARY,
        SPECIAL_VACATION_GOLDEN_WEDDING_PARENTS,
        SPECIAL_VACATION_MOVE,
        SPECIAL_VACATION_MOVE_JOBREASONS,
        SPECIAL_VACATION_SICKNESS_RELATIONS,
        SPECIAL_VACATION_WEDDING,
        SPECIAL_VACATION_WEDDING_CHILDREN
    };

    /**
     * Maps a deserialized copy back to the shared constant.
     */
    private Object readResolve() throws ObjectStreamException {
        // Turns the ordinal into the shared constant, so the == comparisons used throughout this
        // class also hold for deserialized kinds. An ordinal outside 0 to 43 throws
        // ArrayIndexOutOfBoundsException.
        return VALS[ ordinal ];
    }

    /**
     * The kind stored under the name.
     */
    public static WorkingTimeType forName( String name ) throws ClassNotFoundException {
        // A linear scan over 44 names. A null or unknown name ends in ClassNotFoundException.
        for ( int i = 0; i < VALS.length; i++ ) {
            if ( VALS[ i ].name.equals( name ) ) {
                return VALS[ i ];
            }
        }
        throw new ClassNotFoundException( "Invalid WorkingTimeType name: '" + name + "'" );
    }

    public static boolean isValidName( String name ) {
        // A null or unknown name gives false.
        for ( int i = 0; i < VALS.length; i++ ) {
            if ( VALS[ i ].name.equals( name ) ) {
                return true;
            }
        }
        return false;
    }

    public static List<WorkingTimeType> getAll() {
        // A fixed-size list in declaration order. Calling add or remove on it throws
        // UnsupportedOperationException.
        return Arrays.asList( VALS );
    }

    // Pairs of a whole-day absence and its half-day kind.
    private static final WorkingTimeType[][] HALVES = {
        { HOLIDAY, HALF_VACATION },
        { SCHEDULED_VACATION, HALF_SCHEDULED_VACATION },
        { SICKNESS, HALF_SICKNESS },
        { ACCIDENT, HALF_ACCIDENT },
        { MILITARY_SERVICE, HALF_MILITARY_SERVICE },
        { MISC_PAID, HALF_MISC_PAID },
        { SPARE_TIME_COMPENSATION, HALF_SPARE_TIME_COMPENSATION },
        { SPECIAL_TIME, HALF_SPECIAL_TIME }
    };

    // Approved kind, applied-for kind and denied kind of the absences that are applied for.
    private static final WorkingTimeType[][] APPLICATIONS = {
        { HOLIDAY, APPLIED_FOR_HOLIDAY, DENIED_HOLIDAY },
        { SPARE_TIME_COMPENSATION, APPLIED_FOR_SPARE_TIME_COMPENSATION, DENIED_SPARE_TIME_COMPENSATION },
        { SPECIAL_VACATION, APPLIED_FOR_SPECIAL_VACATION, DENIED_SPECIAL_VACATION }
    };

    /**
     * The whole-day kind of a half-day kind, else the kind itself.
     */
    private static WorkingTimeType whole( WorkingTimeType type ) {
        // Compares by identity, which is correct because readResolve keeps one instance per kind.
        for ( WorkingTimeType[] pair : HALVES ) {
            if ( pair[ 1 ] == type ) {
                return pair[ 0 ];
            }
        }
        return type;
    }

    /**
     * The row of APPLICATIONS the kind (whole or half, approved, applied for or denied; any
     * special vacation) belongs to, or null.
     */
    private static WorkingTimeType[] application( WorkingTimeType type ) {
        // Occasions such as SPECIAL_VACATION_BIRTH fall under the SPECIAL_VACATION row, and half
        // kinds fall under their whole kind. For example, HALF_VACATION gives the HOLIDAY row, so
        // its applied-for kind is APPLIED_FOR_HOLIDAY. A null type matches no row.
        WorkingTimeType t = isSpecialVacation( type ) ? SPECIAL_VACATION : whole( type );
        for ( WorkingTimeType[] row : APPLICATIONS ) {
            if ( row[ 0 ] == t || row[ 1 ] == t || row[ 2 ] == t ) {
                return row;
            }
        }
        return null;
    }

    /**
     * The half-day kind of a whole-day absence (a half-day kind gives itself), or null.
     */
    public static WorkingTimeType getHalfType( WorkingTimeType type ) {
        for ( WorkingTimeType[] pair : HALVES ) {
            // Kinds without a pair give null, for example SICKNESS_CHILDREN, SPECIAL_VACATION and
            // HALF_SPECIAL_TIME_COMPENSATION.
            if ( pair[ 0 ] == type || pair[ 1 ] == type ) {
                return pair[ 1 ];
            }
        }
        return null;
    }

    /**
     * The kind an application for this absence is stored under, or null if it is not applied for.
     */
    public static WorkingTimeType getAppliedForType( WorkingTimeType type ) {
        WorkingTimeType[] row = application( type );
        return row == null ? null : row[ 1 ];
    }

    /**
     * The kind a denied application for this absence is stored under, or null.
     */
    public static WorkingTimeType getDeniedType( WorkingTimeType type ) {
        WorkingTimeType[] row = application( type );
        return row == null ? null : row[ 2 ];
    }

    /**
     * The kind an applied-for (or denied) absence is stored under once approved; any other kind
     * gives itself.
     */
    public static WorkingTimeType getApprovedType( WorkingTimeType type ) {
        WorkingTimeType[] row = application( type );
        // For example, APPLIED_FOR_HOLIDAY gives HOLIDAY and DENIED_SPECIAL_VACATION gives
        // SPECIAL_VACATION. HALF_VACATION has a row but is neither applied for nor denied, so it
        // gives itself. Null gives null without a NullPointerException.
        return row != null && ( type.isAppliedFor() || type.isDenied() ) ? row[ 0 ] : type;
    }

    /**
     * The scheduled (planned, not yet taken) kind of a holiday, or null.
     */
    public static WorkingTimeType getScheduledType( WorkingTimeType type ) {
        // A holiday and its scheduled kind both give the scheduled kind, so a scheduled kind gives
        // itself.
        if ( type == HOLIDAY || type == SCHEDULED_VACATION ) {
            return SCHEDULED_VACATION;
        }
        if ( type == HALF_VACATION || type == HALF_SCHEDULED_VACATION ) {
            return HALF_SCHEDULED_VACATION;
        }
        return null;
    }

    public boolean isAppliedFor() {
        return this == APPLIED_FOR_HOLIDAY || this == APPLIED_FOR_SPARE_TIME_COMPENSATION
               || this == APPLIED_FOR_SPECIAL_VACATION;
    }

    public boolean isDenied() {
        return this == DENIED_HOLIDAY || this == DENIED_SPARE_TIME_COMPENSATION || this == DENIED_SPECIAL_VACATION;
    }

    public boolean isHalf() {
        // Goes by the name prefix, so it also holds for HALF_SPECIAL_TIME_COMPENSATION, which has
        // no pair in HALVES.
        return name.startsWith( "Half" );
    }

    public boolean isScheduled() {
        return this == SCHEDULED_VACATION || this == HALF_SCHEDULED_VACATION;
    }

    /**
     * Whether the entry still waits for approval.
     */
    public boolean isPreliminary() {
        // Only applied-for kinds are preliminary. Scheduled kinds are added only by
        // getAllPreliminary(true).
        return isAppliedFor();
    }

    /**
     * The kinds waiting for approval.
     */
    public static List<WorkingTimeType> getAllPreliminary() {
        return getAllPreliminary( false );
    }

    /**
     * The kinds waiting for approval, and with includeScheduled also the scheduled ones.
     */
    public static List<WorkingTimeType> getAllPreliminary( boolean includeScheduled ) {
        List<WorkingTimeType> result = new ArrayList<WorkingTimeType>();
        for ( WorkingTimeType type : VALS ) {
            // && binds tighter than ||, so includeScheduled only widens the result with scheduled
            // kinds. The result keeps declaration order.
            if ( type.isPreliminary() || includeScheduled && type.isScheduled() ) {
                result.add( type );
            }
        }
        return result;
    }

    public static List<WorkingTimeType> getAllDenied() {
        List<WorkingTimeType> result = new ArrayList<WorkingTimeType>();
        // Gives the three denied kinds in declaration order, in a new list on every call.
        for ( WorkingTimeType type : VALS ) {
            if ( type.isDenied() ) {
                result.add( type );
            }
        }
        return result;
    }

    /**
     * Special vacation and its occasions (birth, wedding, move ...).
     */
    public static boolean isSpecialVacation( WorkingTimeType type ) {
        // The prefix also matches SPECIAL_VACATION itself. APPLIED_FOR_SPECIAL_VACATION and
        // DENIED_SPECIAL_VACATION do not match, because their names start otherwise.
        return type != null && ( type == SPECIAL_VACATION || type.name.startsWith( "SpecialVacation" ) );
    }

    public static List<WorkingTimeType> getAllSpecialVacations( Application application ) {
        List<WorkingTimeType> result = new ArrayList<WorkingTimeType>();
        // Collects SPECIAL_VACATION and its ten occasions in declaration order.
        for ( WorkingTimeType type : VALS ) {
            if ( isSpecialVacation( type ) ) {
                result.add( type );
            }
        }
        return result;
    }

    /**
     * The kinds counted as holidays taken: whole and half days.
     */
    public static List<WorkingTimeType> getConsolidateHolidays() {
        // A new fixed-size list on each call.
        return Arrays.asList( new WorkingTimeType[] { HOLIDAY, HALF_VACATION } );
    }

    /**
     * The presences (values of WorkingTime.Presence) whose working times do not count for the
     * employee's flexible time: those the time tracker configuration excludes
     * (ExcludePresenceFromFlexTime); none without a configuration.
     */
    public static List<com.cyteto.v20.document.Value> excludedPresencesForFlexTime( Application application,
                                                                                 com.cyteto.v20.document.Document employee ) {
        // A new list on each call, so callers may change it.
        List<com.cyteto.v20.document.Value> presences = new ArrayList<com.cyteto.v20.document.Value>();
        de.norvovex.tracking_2.config.TTConfigAdapter adapter =
            application.getComponentOfType( de.norvovex.tracking_2.config.TTConfigAdapter.class );
        de.norvovex.projectile.TimeTracker config = adapter == null ? null : adapter.getConfig();
        // A missing adapter, a missing configuration or an unset value each leave the list empty.
        if ( config != null && config.getExcludePresenceFromFlexTime() != null ) {
            presences.addAll( config.getExcludePresenceFromFlexTime() );
        }
        return presences;
    }

}
