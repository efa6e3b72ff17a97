/*
 * Builds one Gantt row for a single employee and one absence type, filled with colored bars over a
 * fixed display range. reload gathers that employee's approved, applied-for, denied and scheduled
 * absences, plus bank holidays, and adds one SimpleGanttSubRow per period. For special vacation
 * types it merges the entries of every special vacation type the application knows.
 * divideWorkingTimes splits the approved and applied-for lists into full-day, half-day and
 * marked-for-removal lists. AllAreEqualComparator is passed to each createTimePeriods call.
 */
package de.norvovex.tracking.absence.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateListImpl;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.PersonDayTime;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Holiday;
import de.norvovex.gantt.row.SimpleGanttSubRow;
import de.norvovex.gantt.row.StandardMultiplexGanttRow;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Each instance is keyed by the employee id and keeps the display range given at construction.
 * Every reload recomputes all sub rows for that range.
 */
public class AbsenceGanttRow extends StandardMultiplexGanttRow
    implements Reloadable {

	
    /**
     * Colors approved full-day periods; ABSENCE_COLOR_HALF colors approved periods whose mode is
     * HALF_DAY.
     */
    public static final Color ABSENCE_COLOR_FULL = new Color( 0x4b953e );
    
    public static final Color ABSENCE_COLOR_HALF = new Color( 0xaaffb7 );
    
    /**
     * The same full/half split as the approved pair, applied to absences that have only been
     * applied for.
     */
    public static final Color APPLIED_FOR_ABSENCE_COLOR_FULL = new Color( 0xffeb00 );
    
    public static final Color APPLIED_FOR_ABSENCE_COLOR_HALF = new Color( 0xfff795 );
        
    /**
     * Denied periods get this one color whatever their mode, because reload does not pass denied
     * absences through divideWorkingTimes.
     */
    public static final Color DENIED_ABSENCE_COLOR = Color.RED;
    
    /**
     * Colors periods of the type returned by getScheduledType. HALF_SCHEDULED_ABSENCE_COLOR is
     * used only for the half type looked up when that type is SCHEDULED_VACATION.
     */
    public static final Color SCHEDULED_ABSENCE_COLOR = Color.GRAY;
    
    public static final Color HALF_SCHEDULED_ABSENCE_COLOR = Color.LIGHT_GRAY;
    
    /**
     * Colors days for which Projectile.getHoliday returns a holiday for the employee's filiale
     * value.
     */
    public static final Color BANK_HOLIDAY_COLOR = new Color( 0xffaa00 );
    
    /**
     * Shared by approved and applied-for entries whose getAppliedForRemoval flag is set, in either
     * mode.
     */
    public static final Color APPLIED_FOR_REMOVAL = new Color( 0x8b5a2b );
    

    /**
     * Both fields are set once in the constructor, and every reload reads them.
     */
    private Employee employee;
    private WorkingTimeType absenceType;

    
    
    /**
     * The caption is the employee caption followed by the "Value.Presence" caption of the absence
     * type in parentheses, with a trailing space. The fields are assigned before the closing
     * reload() call, so a new row is already filled with sub rows.
     */
    public AbsenceGanttRow(
            Employee employee,
            Date displayStart,
            Date displayEnd,
            Application application,
            WorkingTimeType absenceType ) {
        
        super(
            employee.getId(),
            employee.getCaption( false )
                + " ("
                + application.getCaption( "Value.Presence", absenceType.toString() )
                + ") ", 
            displayStart,
            displayEnd );
        this.employee = employee;
        this.absenceType = absenceType;
        reload();
    }
    

    @Override
    public void reload() {
        // Removes the previous sub rows first; without this, every reload would stack duplicate
        // bars on the row.
        clear();

        // This comparator reports every pair as equal, so createTimePeriods never finds two
        // entries that differ when it compares them.
        Comparator<WorkingTime> allAreEqual = new AllAreEqualComparator();
        // The cast assumes the Employee object is also an EmployeeDocument; any other
        // implementation throws ClassCastException here.
        final Document empDoc = ( (EmployeeDocument)employee ).getDocument();
        final Application application = empDoc.getApplication();
        
        
        DateList<WorkingTime> workingTimes;
        if( !WorkingTimeType.isSpecialVacation( absenceType ) ) {
            workingTimes =
                employee.findAbsences( getDisplayStart(), getDisplayEnd(), absenceType );
            
            // For HOLIDAY, half-day vacation entries join the same list, so divideWorkingTimes can
            // later sort them into the half-day bucket. SPECIAL_TIME does the same with
            // HALF_SPECIAL_TIME.
            if( absenceType == WorkingTimeType.HOLIDAY ) {
                workingTimes.addAll(
                    employee.findAbsences(
                        getDisplayStart(),
                        getDisplayEnd(),
                        WorkingTimeType.HALF_VACATION ) );
            }
            if( absenceType == WorkingTimeType.SPECIAL_TIME ) {
                workingTimes.addAll(
                    employee.findAbsences(
                        getDisplayStart(),
                        getDisplayEnd(),
                        WorkingTimeType.HALF_SPECIAL_TIME ) );
            }
        } else {
            // For a special vacation type, the row shows the union of all special vacation types,
            // not just absenceType. If getAllSpecialVacations returns an empty list, the row gets
            // no approved bars.
            workingTimes = new DateListImpl( getDisplayStart(), getDisplayEnd() );
            List<WorkingTimeType> specialVacations = WorkingTimeType.getAllSpecialVacations( application );
            for( WorkingTimeType vacType : specialVacations ) {
                DateList<WorkingTime> temp =
                    employee.findAbsences(
                        getDisplayStart(),
                        getDisplayEnd(),
                        vacType );
                workingTimes.addAll( temp );
            }
        }
        // Index 0 holds full days, index 1 half days, and index 2 entries marked for removal.
        DateList<WorkingTime>[] dividedWTs;
        dividedWTs = divideWorkingTimes( workingTimes );
        
        SortedSet<TimePeriod> timePeriods;
        timePeriods = dividedWTs[0].createTimePeriods( allAreEqual );

        TimePeriod period;
        for( Iterator<TimePeriod> i = timePeriods.iterator(); i.hasNext(); ) {
            period = i.next();
            // Each period becomes one bar, from fraction 0.0 on its start date to fraction 1.0 on
            // its end date.
            add( new SimpleGanttSubRow(
                new PersonDayTime( period.getStart().getTime(), 0.0 ),
                new PersonDayTime( period.getEnd().getTime(), 1.0 ),
                ABSENCE_COLOR_FULL ) );
        }

        timePeriods = dividedWTs[1].createTimePeriods( allAreEqual );

        for( Iterator<TimePeriod> i = timePeriods.iterator(); i.hasNext(); ) {
            period = i.next();
            add( new SimpleGanttSubRow(
                new PersonDayTime( period.getStart().getTime(), 0.0 ),
                new PersonDayTime( period.getEnd().getTime(), 1.0 ),
                ABSENCE_COLOR_HALF ) );
        }

        // Entries marked for removal share one color whether they are full or half days.
        timePeriods = dividedWTs[2].createTimePeriods( allAreEqual );

        for( Iterator<TimePeriod> i = timePeriods.iterator(); i.hasNext(); ) {
            period = i.next();
            add( new SimpleGanttSubRow(
                new PersonDayTime( period.getStart().getTime(), 0.0 ),
                new PersonDayTime( period.getEnd().getTime(), 1.0 ),
                APPLIED_FOR_REMOVAL ) );
        }
        
        
        // Applied-for absences use the same type selection as the approved ones. Unlike the
        // approved lookup, no half type is merged in here for HOLIDAY or SPECIAL_TIME.
        if( !WorkingTimeType.isSpecialVacation( absenceType ) ) {
            workingTimes =
                employee.findAppliedForAbsences(
                    getDisplayStart(),
                    getDisplayEnd(),
                    absenceType );
        } else {
            List<WorkingTimeType> specialVacations = WorkingTimeType.getAllSpecialVacations( application );
            workingTimes = new DateListImpl( getDisplayStart(), getDisplayEnd() );
            for( WorkingTimeType vacType : specialVacations ) {
                DateList<WorkingTime> temp =
                    employee.findAppliedForAbsences(
                        getDisplayStart(),
                        getDisplayEnd(),
                        vacType );
                workingTimes.addAll( temp );
            }
        }
        
        
        // dividedWTs is reused. The approved bars are already added, so overwriting the array
        // loses nothing.
        dividedWTs = divideWorkingTimes( workingTimes );
        
        timePeriods = dividedWTs[0].createTimePeriods( allAreEqual );

        for( Iterator<TimePeriod> i = timePeriods.iterator(); i.hasNext(); ) {
            period = i.next();
            add( new SimpleGanttSubRow(
                new PersonDayTime( period.getStart().getTime(), 0.0 ),
                new PersonDayTime( period.getEnd().getTime(), 1.0 ),
                APPLIED_FOR_ABSENCE_COLOR_FULL ) );
        }

        timePeriods = dividedWTs[1].createTimePeriods( allAreEqual );

        for( Iterator<TimePeriod> i = timePeriods.iterator(); i.hasNext(); ) {
            period = i.next();
            add( new SimpleGanttSubRow(
                new PersonDayTime( period.getStart().getTime(), 0.0 ),
                new PersonDayTime( period.getEnd().getTime(), 1.0 ),
                APPLIED_FOR_ABSENCE_COLOR_HALF ) );
        }
        
        timePeriods = dividedWTs[2].createTimePeriods( allAreEqual );

        for( Iterator<TimePeriod> i = timePeriods.iterator(); i.hasNext(); ) {
            period = i.next();
            add( new SimpleGanttSubRow(
                new PersonDayTime( period.getStart().getTime(), 0.0 ),
                new PersonDayTime( period.getEnd().getTime(), 1.0 ),
                APPLIED_FOR_REMOVAL ) );
        }

        
        // Denied absences are not split by mode or removal flag; each period gets
        // DENIED_ABSENCE_COLOR.
        if( !WorkingTimeType.isSpecialVacation( absenceType ) ) {
            timePeriods =
                employee.findDeniedAbsences( getDisplayStart(), getDisplayEnd(), absenceType )
                    .createTimePeriods( allAreEqual );
        } else {
            List<WorkingTimeType> specialVacations = WorkingTimeType.getAllSpecialVacations( application );
            // A TreeSet with natural ordering, so a period that compares equal across several
            // special vacation types appears only once.
            timePeriods = new TreeSet<>();
            for( WorkingTimeType vacType : specialVacations ) {
                SortedSet<TimePeriod> temp =
                    employee.findDeniedAbsences(
                        getDisplayStart(),
                        getDisplayEnd(),
                        vacType ).createTimePeriods( allAreEqual );
                for( TimePeriod tp : temp )
                    timePeriods.add( tp );
                
            }
        }

        for( Iterator<TimePeriod> i = timePeriods.iterator(); i.hasNext(); ) {
            period = i.next();
            add( new SimpleGanttSubRow(
                new PersonDayTime( period.getStart().getTime(), 0.0 ),
                new PersonDayTime( period.getEnd().getTime(), 1.0 ),
                DENIED_ABSENCE_COLOR ) );
        }        
        


        // Scheduled absences are shown only for non-special types.
        if( !WorkingTimeType.isSpecialVacation( absenceType ) ) {
            
            WorkingTimeType scheduledType = WorkingTimeType.getScheduledType( absenceType );
            // A null scheduled type means there is no scheduled counterpart, and this section adds
            // nothing.
            if( scheduledType != null ) {
                timePeriods =
                    employee.findAbsences( getDisplayStart(), getDisplayEnd(), scheduledType )
                        .createTimePeriods( allAreEqual );
    
                for( Iterator<TimePeriod> i = timePeriods.iterator(); i.hasNext(); ) {
                    period = i.next();
                    add( new SimpleGanttSubRow(
                        new PersonDayTime( period.getStart().getTime(), 0.0 ),
                        new PersonDayTime( period.getEnd().getTime(), 1.0 ),
                        SCHEDULED_ABSENCE_COLOR ) );
                }

                if( scheduledType.equals(
                        WorkingTimeType.HALF_SCHEDULED_VACATION ) ) {
                    // halbe geplante Arbeitszeit wird ignoriert
                } else if( scheduledType.equals(
                        WorkingTimeType.SCHEDULED_VACATION ) ) {
                    
                    // Only the SCHEDULED_VACATION branch reaches this half-type lookup. A null
                    // half type adds no light-gray bars.
                    WorkingTimeType scheduledHalfType = WorkingTimeType.getHalfType( scheduledType ); 
                    SortedSet<TimePeriod> halfTimePeriods = null;
                    
                    if( scheduledHalfType != null ) {
                    
                        halfTimePeriods =
                            employee.findAbsences( getDisplayStart(), getDisplayEnd(), scheduledHalfType )
                                .createTimePeriods( allAreEqual );
            
                        for( Iterator<TimePeriod> i = halfTimePeriods.iterator(); i.hasNext(); ) {
                            period = i.next();
                            add( new SimpleGanttSubRow(
                                new PersonDayTime( period.getStart().getTime(), 0.0 ),
                                new PersonDayTime( period.getEnd().getTime(), 1.0 ),
                                HALF_SCHEDULED_ABSENCE_COLOR ) );
                        }
                    }
                    
                }
                
            }
        }
      
        
        // Bank holidays are looked up one day at a time from display start to display end, both
        // ends included.
        Projectile projectile;
        projectile = application.getComponentOfType( Projectile.class );
        String filiale;
        filiale = employee.getFiliale();
        // rangeDate is changed in place by add at the end of each pass; end is never changed.
        DateTime rangeDate = new DateTime( getDisplayStart() );
        DateTime end = new DateTime( getDisplayEnd() );
        List<Holiday> bankHolidays = new ArrayList<>();
        while( rangeDate.compareTo( end ) <= 0 ) {
            Holiday holiday =
                projectile.getHoliday( filiale, new PureDate( rangeDate ) );
            if( holiday != null ) {
                bankHolidays.add( holiday );
            }
            // This advances one day per pass; a range of 7 days makes
            // 7 lookups, or 8 when both ends fall on midnight.
            rangeDate.add( java.util.Calendar.DATE, 1 );
        }
        // Each holiday becomes a one-day bar: start and end are built from the same date, with
        // fractions 0.0 and 1.0.
        for( Holiday holiday : bankHolidays ) {
            PureDate pureDate = holiday.getDate();
            DateTime date = new DateTime( pureDate );
            DateTime dateEnd = new DateTime( pureDate );
            add( new SimpleGanttSubRow(
                new PersonDayTime( date, 0.0 ),
                new PersonDayTime( dateEnd, 1.0 ),
                BANK_HOLIDAY_COLOR ) );
        }

    }    
    
    /**
     * Returns a three-element array of new lists, each spanning the display range: [0] full days,
     * [1] half days, [2] entries marked for removal. The input list is left unchanged.
     */
    private DateList<WorkingTime>[] divideWorkingTimes( DateList<WorkingTime> workingTimes ) {
        // Generic array creation is not allowed in Java, so a raw array is created and the
        // assignment is unchecked.
        DateList<WorkingTime>[] wts = new DateList[3];
        
        DateList<WorkingTime> wtsNormal = new DateListImpl( getDisplayStart(), getDisplayEnd() );
        DateList<WorkingTime> wtsHalf = new DateListImpl( getDisplayStart(), getDisplayEnd() );
        DateList<WorkingTime> wtsAppliedForRemoval = new DateListImpl( getDisplayStart(), getDisplayEnd() );

        for( Date day : workingTimes.keySet() ) {
            WorkingTime wt = workingTimes.get( day );
            // Days whose entry is null are skipped, so they appear in none of the three lists.
            if( wt != null ) {
                // The removal flag is checked before the mode, so a half-day entry marked for
                // removal goes only to index 2.
                if( wt.getAppliedForRemoval() ) {
                    wtsAppliedForRemoval.put( day, wt );
                } else {
                    if( wt.getMode() == WorkingTimeMode.HALF_DAY ) {
                        wtsHalf.put( day,  wt );
                    } else {
                        wtsNormal.put( day, wt );
                    }                    
                }
            }
        }
        wts[0] = wtsNormal;
        wts[1] = wtsHalf;
        wts[2] = wtsAppliedForRemoval;
        return wts;
    }
    
    /**
     * Its compare always returns 0, for any two arguments, including null.
     */
    class AllAreEqualComparator implements Comparator<WorkingTime> {

        @Override
        public int compare( WorkingTime arg0, WorkingTime arg1 ) {
            return 0;
        }
        
    }
    
}
