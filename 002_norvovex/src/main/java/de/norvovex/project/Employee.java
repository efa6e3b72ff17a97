package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.Vector;

import de.norvovex.util.InvalidDateException;

/**
 * For complex or flow-specific processing related to Employee documents: the employee's
 * contracts (the Contracts links), each valid from ContractBegin to ContractEnd, both days
 * inclusive; an empty ContractEnd is open.
 */
public class Employee extends BusinessObjectImpl {

    public Employee( Document bobData ) {
        super( bobData );
    }

    /**
     * Whether the employee has contracts at all.
     */
    public boolean useContracts() {
        // Counts the links, including contracts the user may not read. So this can be true while
        // getContracts() returns nothing.
        return bobData.collectionValue( "Contracts" ).size() > 0;
    }

    /**
     * The contract documents of the employee. Contracts the user may not read are skipped, missing
     * ones are logged and skipped.
     */
    public CollectionDocument getContracts() throws DatastoreException {
        Application application = bobData.getApplication();
        CollectionDocument contracts = new CollectionDocument( application, false );
        // Contracts keep the order of the Contracts links. Lookups that return the first match,
        // such as getContract, thus pick the earliest listed contract where contracts overlap.
        for ( Value link : bobData.collectionValue( "Contracts" ) ) {
            try {
                contracts.addDocument( application.getDocument( link.documentLinkValue() ) );
            } catch ( AccessException ex ) {
                // ignore
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
        }
        return contracts;
    }

    /**
     * The links to the employees of the units the employee manages (UnitManagers), with their
     * sub units, the employee left out; empty without an employee.
     */
    public static com.cyteto.v20.document.ValueList getUnitSubordinates( Document employee, Application application ) {
        com.cyteto.v20.document.ValueList subordinates = new com.cyteto.v20.document.ValueList();
        if ( employee == null ) {
            return subordinates;
        }
        Query query = Query.create( false, "Unit" );
        query.add( Query.exp( "UnitManagers", "=", new Value( employee.createDocumentLink() ) ) );
        for ( Document unit : application.performQuery( query ) ) {
            for ( Document member : new Unit( unit ).getMembers( true, true ) ) {
                Value link = new Value( member.createDocumentLink() );
                // Each member is listed once, even when in several managed units, and the manager
                // is never a subordinate of itself.
                if ( !subordinates.contains( link ) && !member.createDocumentLink().equals( employee.createDocumentLink() ) ) {
                    subordinates.add( link );
                }
            }
        }
        return subordinates;
    }

    /**
     * The number of the employee's absences (WorkingTime other than presences) dated from
     * begin to end; those applied for or denied count only when asked for.
     */
    public int findWorkingTimes( DateTime begin, DateTime end, boolean includeAppliedFor, boolean includeDenied,
                                 Application application ) {
        Query query = Query.create( false, "WorkingTime" );
        query.add( Query.exp( "Employee", "=", new Value( bobData.createDocumentLink() ) ) );
        DateTime from = new DateTime( begin );
        // The period runs from the start of begin's day to the start of the day after end, so both
        // days count whole.
        from.setMidnight( false );
        DateTime till = new DateTime( end );
        till.setMidnight( false );
        till.add( Calendar.DAY_OF_YEAR, 1 );
        query.add( Query.exp( "Date", ">=", new Value( from ) ) );
        query.add( Query.exp( "Date", "<", new Value( till ) ) );
        int count = 0;
        for ( Document workingTime : application.performQuery( query ) ) {
            de.norvovex.pmkernel.WorkingTimeType type = null;
            String presence = workingTime.stringValue( "Presence" );
            // A Presence that is empty or not a known type name leaves type null.
            if ( presence != null && de.norvovex.pmkernel.WorkingTimeType.isValidName( presence ) ) {
                try {
                    type = de.norvovex.pmkernel.WorkingTimeType.forName( presence );
                } catch ( ClassNotFoundException ex ) {
                    type = null;
                }
            }
            // A working time with an unknown type is counted as an absence, because only known
            // presences and excluded applied-for or denied types are skipped.
            if ( type != null && ( de.norvovex.pmkernel.document.EmployeeDocument.NO_ABSENCE.contains( type )
                    || ( type.isAppliedFor() && !includeAppliedFor ) || ( type.isDenied() && !includeDenied ) ) ) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * The employee's function on the day of the date (today when null): the function of the
     * contract valid then when it names one, else the employee's own.
     */
    public String getFunction( DateTime date ) {
        // The contract's Function wins only when set; otherwise the employee's own Function
        // applies, also when no contract covers the date.
        Document contract = getContract( date == null ? new DateTime( new Date() ) : date );
        if ( contract != null && contract.hasValue( "Function" ) && !contract.getValue( "Function" ).isNull() ) {
            return contract.stringValue( "Function" );
        }
        return bobData.stringValue( "Function" );
    }

    /**
     * Whether the employee works full time: the share of the calendar's standard working time
     * (WorkTime, in percent) of the contract valid today, or of the employee where it has no
     * contracts, is at least 100.
     */
    public boolean isFullTimeEmployee() {
        // With contracts but none valid today the result is false; the employee's own WorkTime is
        // used only without any contracts.
        if ( useContracts() ) {
            Document contract = getContract();
            return contract != null && contract.doubleValue( "WorkTime" ) >= 100.0;
        }
        return bobData.doubleValue( "WorkTime" ) >= 100.0;
    }

    /**
     * The contract valid today, or null.
     */
    public Document getContract() {
        return getContract( new DateTime( new Date() ) );
    }

    /**
     * The contract valid on the day of the date (null: today), or null when no contract covers it.
     */
    public Document getContract( DateTime date ) {
        if ( date == null ) {
            // A null date means today.
            return getContract();
        }
        try {
            for ( Document contract : getContracts() ) {
                DateTime begin = contract.dateValue( "ContractBegin" );
                DateTime end = contract.dateValue( "ContractEnd" );
                // Compared by calendar day only, so times of day never move a contract in or out.
                // Both begin and end days are inclusive, and an empty end is open.
                if ( ( begin == null || day( begin ) <= day( date ) )
                     && ( end == null || day( date ) <= day( end ) ) ) {
                    return contract;
                }
            }
        } catch ( DatastoreException ex ) {
            bobData.getApplication().log( ex );
        }
        return null;
    }

    /**
     * Whether the contract valid on the day of the date is a union contract (NoUnionContract not
     * set); false without a contract on that day.
     */
    public boolean isUnionContract( DateTime date ) throws DatastoreException {
        for ( Document contract : getContracts() ) {
            DateTime begin = contract.dateValue( "ContractBegin" );
            DateTime end = contract.dateValue( "ContractEnd" );
            if ( ( begin == null || day( begin ) <= day( date ) )
                 && ( end == null || day( date ) <= day( end ) ) ) {
                // Only the first contract covering the day decides.
                return !contract.booleanValue( "NoUnionContract" );
            }
        }
        return false;
    }

    /**
     * The first contract that begins after the day of the date, or null.
     */
    public Document getContractAfter( DateTime date ) throws DatastoreException {
        Document next = null;
        for ( Document contract : getContracts() ) {
            DateTime begin = contract.dateValue( "ContractBegin" );
            // Only contracts beginning strictly after the date's day count. The earliest begin
            // wins, and on equal begins the one listed first.
            if ( begin != null && day( begin ) > day( date )
                 && ( next == null || day( begin ) < day( next.dateValue( "ContractBegin" ) ) ) ) {
                next = contract;
            }
        }
        return next;
    }

    /**
     * The first day of the contract period after the one the date lies in: the begin of the next
     * contract, else the day after the end of the contract valid on the date; with neither, the
     * period stays open (31 December 9999).
     */
    public DateTime getNextPeriodBegin( DateTime date ) {
        try {
            Document next = getContractAfter( date );
            if ( next != null ) {
                // dateOnly drops the time of day so the period begins at the start of that day.
                return new DateTime( next.dateValue( "ContractBegin" ) ).dateOnly();
            }
        } catch ( DatastoreException ex ) {
            bobData.getApplication().log( ex );
        }
        Document current = getContract( date );
        if ( current != null && current.dateValue( "ContractEnd" ) != null ) {
            // The contract end is inclusive, so the next period begins the day after it.
            DateTime dayAfter = new DateTime( current.dateValue( "ContractEnd" ) ).dateOnly();
            dayAfter.add( Calendar.DAY_OF_YEAR, 1 );
            return dayAfter;
        }
        return new DateTime( 9999, Calendar.DECEMBER, 31 );
    }

    /**
     * The last contract that begins before the day of the date, or null.
     */
    public Document getContractBefore( DateTime date ) throws DatastoreException {
        Document previous = null;
        for ( Document contract : getContracts() ) {
            DateTime begin = contract.dateValue( "ContractBegin" );
            // Strictly before the date's day; the latest begin wins, and on equal begins the one
            // listed first.
            if ( begin != null && day( begin ) < day( date )
                 && ( previous == null || day( begin ) > day( previous.dateValue( "ContractBegin" ) ) ) ) {
                previous = contract;
            }
        }
        return previous;
    }

    /**
     * The contract valid on the day of the date, from the contracts the cache holds for the
     * employee.
     */
    public static Document getContractFromCache( EmployeeContractCache cache, Employee employee,
                                                 DateTime date ) throws DatastoreException {
        return cache.get( employee, new PureDate( date ) );
    }

    /**
     * The day a time account calculation begins: the last booking in the given field when there is
     * one and the run books for real (not calculateOnly), else the employee's entry day
     * (DateEntry), else the begin of the earliest contract; null when none is known.
     */
    public DateTime getCalculationBegin( String lastBookingField, boolean calculateOnly ) {
        // A null field or calculateOnly skips the last booking, so a trial calculation always
        // starts from the entry day or the first contract.
        if ( lastBookingField != null && !calculateOnly && bobData.dateTimeValue( lastBookingField ) != null ) {
            return new DateTime( bobData.dateTimeValue( lastBookingField ) );
        }
        if ( bobData.dateTimeValue( "DateEntry" ) != null ) {
            return new DateTime( bobData.dateTimeValue( "DateEntry" ) );
        }
        DateTime begin = null;
        try {
            for ( Document contract : getContracts() ) {
                DateTime contractBegin = contract.dateValue( "ContractBegin" );
                // Contracts without a begin are ignored; the earliest begin is copied so callers
                // cannot change the contract's value.
                if ( contractBegin != null && ( begin == null || contractBegin.compare( begin ) < 0 ) ) {
                    begin = new DateTime( contractBegin );
                }
            }
        } catch ( DatastoreException ex ) {
            bobData.getApplication().log( ex );
        }
        return begin;
    }

    /**
     * The project from the cache (projects by their begin day) that runs on the date: of those
     * begun by then, the earliest begun that has not ended before; null when the cache holds none.
     */
    public static Document getProjectFromCache( SortedMap<DateTime, Document> cache, DateTime date ) {
        if ( cache == null ) {
            return null;
        }
        // The cache is sorted by begin ascending, so the loop stops at the first project begun
        // after the date. Of the earlier ones, the first still running (no planned end, or ending
        // on or after the day) is returned.
        for ( Map.Entry<DateTime, Document> entry : cache.entrySet() ) {
            if ( day( entry.getKey() ) > day( date ) ) {
                break;
            }
            DateTime end = entry.getValue().dateValue( "ProjectEndDatePlanning" );
            if ( end == null || day( date ) <= day( end ) ) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * The working-time calendar of the employee's branch office (field Filiale): the Calendar
     * document of that filiale, else the one without a filiale; null where there is none.
     */
    public de.norvovex.calendar.Calendar getCalendar() {
        String filiale = bobData.stringValue( "Filiale" );
        Document fallback = null;
        // The first calendar of the employee's filiale is returned at once. Of the calendars
        // without a filiale, the last one found is the fallback. An employee without a filiale
        // always gets the fallback.
        for ( Document calendar : bobData.getApplication().perform( Query.create( false, "Calendar" ) ) ) {
            String calendarFiliale = calendar.stringValue( "Filiale" );
            if ( filiale != null && filiale.equals( calendarFiliale ) ) {
                return new de.norvovex.calendar.Calendar( calendar );
            }
            if ( calendarFiliale == null || calendarFiliale.length() == 0 ) {
                fallback = calendar;
            }
        }
        return fallback == null ? null : new de.norvovex.calendar.Calendar( fallback );
    }

    /**
     * The vacation entitlements of the employee's contracts booked before the day of until, as
     * unsaved system generated "EmployeeTimeAccountChange" documents of the type "Vacation": one
     * per contract and calendar year, booked on the first day of the contract in that year, with
     * the contract's YearlyVacation as Amount. With prorated a year the contract covers only in
     * part gets the share of its days.
     *
     * @throws InvalidDateException without a date
     */
    public Vector calculateHoliday( DateTime until, boolean prorated )
        throws DatastoreException, InvalidDateException {
        if ( until == null ) {
            throw new InvalidDateException( "No date" );
        }
        Application application = bobData.getApplication();
        Vector changes = new Vector();
        for ( Document contract : getContracts() ) {
            DateTime begin = contract.dateValue( "ContractBegin" );
            DateTime end = contract.dateValue( "ContractEnd" );
            // Contracts without a begin or without YearlyVacation give no entitlement.
            if ( begin == null || contract.getValue( "YearlyVacation" ).isNull() ) {
                continue;
            }
            for ( int year = begin.get( Calendar.YEAR ); year <= until.get( Calendar.YEAR ); year++ ) {
                DateTime from = new DateTime( begin );
                from.setMidnight( false );
                // The contract's first year is booked from its begin; each later year from 1
                // January.
                if ( from.get( Calendar.YEAR ) < year ) {
                    from.set( Calendar.YEAR, year );
                    from.set( Calendar.MONTH, Calendar.JANUARY );
                    from.set( Calendar.DAY_OF_MONTH, 1 );
                }
                // The until day itself is excluded, and the loop stops at the first year past the
                // contract end. So later years of an ended contract give nothing.
                if ( day( from ) >= day( until ) || end != null && day( end ) < day( from ) ) {
                    break;
                }
                double amount = contract.doubleValue( "YearlyVacation" );
                if ( prorated ) {
                    DateTime yearEnd = new DateTime( from );
                    yearEnd.set( Calendar.MONTH, Calendar.DECEMBER );
                    yearEnd.set( Calendar.DAY_OF_MONTH, 31 );
                    DateTime to = end != null && day( end ) < day( yearEnd ) ? end : yearEnd;
                    // Both ends of the part are inclusive, divided by the days of that year. A
                    // contract covering the last 184 days of a 365-day year with 30 days of
                    // vacation gets 30 * 184 / 365, about 15.1.
                    amount = amount * ( from.daysTill( to ) + 1 ) / from.getCalendar().getActualMaximum( Calendar.DAY_OF_YEAR );
                }
                Document change = application.create( "EmployeeTimeAccountChange" );
                change.setValue( "Employee", bobData.createDocumentLink() );
                change.setValue( "BookingDate", from );
                change.setValue( "EmployeeTimeAccountChangeType", "Vacation" );
                change.setValue( "SystemGenerated", true );
                change.setValue( "Amount", amount );
                changes.add( change );
            }
        }
        return changes;
    }

    /**
     * The working time the employee's contract plans for the day of the date (the planned working
     * time of the employee entity).
     */
    /**
     * The planned working time of the employee on the day (0 on a day without working time, or
     * when the contracts cannot be read, which is logged).
     */
    public double getWorkingTimeDay( DateTime day ) {
        try {
            return getEstimatedWorkingTime( day );
        } catch ( DatastoreException ex ) {
            bobData.getApplication().log( ex );
            return 0.0;
        }
    }

    /**
     * As getEstimatedWorkingTime( date ), with the working times found kept in workingTimes (the
     * contracts are read through the computation cache of the application, not the given cache).
     */
    public double getEstimatedWorkingTime( DateTime date, EmployeeContractCache contracts,
            java.util.SortedMap<DateTime, Document> workingTimes ) throws DatastoreException {
        Application application = bobData.getApplication();
        return new de.norvovex.pmkernel.document.EmployeeDocument( bobData ).findPlannedWorkingTime(
            application.getComponentOfType( de.norvovex.projectile.Projectile.class ), date.getTime(),
            de.norvovex.pmkernel.cache.ComputationCache.getInstance( application ),
            de.norvovex.pmkernel.Employee.FindContract.ONLY_SUITABLE, workingTimes );
    }

    /**
     * The time the employee's contract of the date plans for its weekday, holidays not regarded:
     * the contract's planned time of the weekday where it plans weekdays, else the working hours
     * of a working day of the employee's calendar; 0 without a contract.
     */
    public double getWeekdayPlannedTime( DateTime date ) {
        Document contract = getContract( date );
        if ( contract == null ) {
            return 0.0;
        }
        de.norvovex.pmkernel.document.EmployeeContractDocument contractEntity =
            new de.norvovex.pmkernel.document.EmployeeContractDocument( contract );
        if ( contractEntity.getHasWeekdayCapacities() ) {
            return contractEntity.getWeekdayCapacity( date.get( Calendar.DAY_OF_WEEK ) );
        }
        de.norvovex.calendar.Calendar calendar = getCalendar();
        return calendar != null && calendar.isWorkDay( date ) ? calendar.getWorkingHoursDay() : 0.0;
    }

    /**
     * The actual times of an employee: { total, on projects }. The time on projects is the Time
     * of the time trackings; the total adds the Duration of the working times that are absences
     * (not presences), with showAllAbsences also those applied for, scheduled or denied.
     */
    public static double[] getTimes( CollectionDocument timeTrackings, CollectionDocument workingTimes, Application application,
                                     boolean showAllAbsences ) {
        double projectTime = 0.0;
        for ( int i = 0; timeTrackings != null && i < timeTrackings.getDocumentCount(); i++ ) {
            projectTime += timeTrackings.getDocument( i ).doubleValue( "Time" );
        }
        double absences = 0.0;
        for ( int i = 0; workingTimes != null && i < workingTimes.getDocumentCount(); i++ ) {
            Document workingTime = workingTimes.getDocument( i );
            String presence = workingTime.stringValue( "Presence" );
            if ( presence == null || !de.norvovex.pmkernel.WorkingTimeType.isValidName( presence ) ) {
                continue;
            }
            de.norvovex.pmkernel.WorkingTimeType type;
            try {
                type = de.norvovex.pmkernel.WorkingTimeType.forName( presence );
            } catch ( ClassNotFoundException ex ) {
                application.log( ex );
                continue;
            }
            if ( type == de.norvovex.pmkernel.WorkingTimeType.PRESENT || type == de.norvovex.pmkernel.WorkingTimeType.PRESENT_PLANNED ) {
                continue;
            }
            if ( showAllAbsences || !( type.isPreliminary() || type.isScheduled() || type.isDenied() ) ) {
                absences += workingTime.doubleValue( "Duration" );
            }
        }
        return new double[] { projectTime + absences, projectTime };
    }

    public double getEstimatedWorkingTime( DateTime date ) throws DatastoreException {
        Application application = bobData.getApplication();
        return new de.norvovex.pmkernel.document.EmployeeDocument( bobData ).findPlannedWorkingTime(
            application.getComponentOfType( de.norvovex.projectile.Projectile.class ), date.getTime(),
            de.norvovex.pmkernel.cache.ComputationCache.getInstance( application ),
            de.norvovex.pmkernel.Employee.FindContract.ONLY_SUITABLE, null );
    }

    /**
     * The working time the employee's contracts plan for the days from begin to the day before
     * endExclusive (the caches of contracts and projects may be null).
     */
    public double getEstimatedWorkingTime( DateTime begin, DateTime endExclusive, EmployeeContractCache contractsCache,
                                           SortedMap<DateTime, Document> projectsCache ) throws DatastoreException {
        double time = 0.0;
        // Planned time is summed day by day, so each day asks for its own contract and calendar.
        for ( DateTime date = new DateTime( begin ); day( date ) < day( endExclusive ); date.add( Calendar.DAY_OF_YEAR, 1 ) ) {
            time += getEstimatedWorkingTime( date );
        }
        return time;
    }

    /**
     * The change of the employee's flexible time account up to the day before tillExclusive, as
     * unsaved system generated "EmployeeTimeAccountChange" documents of the type "Flexible Time":
     * one booked on that day with the tracked time less the planned working time of the days since
     * the last booking (DateEntryFlexibleTime), else since the calculation begin; none when no
     * begin is known.
     *
     * @throws InvalidDateException without a date
     * @throws DatastoreException when the planned working time cannot be read
     */
    public Vector<Document> calculateFlexibleTime( DateTime tillExclusive, boolean calculateOnly )
        throws InvalidDateException, DatastoreException {
        if ( tillExclusive == null ) {
            throw new InvalidDateException( "No date" );
        }
        Vector<Document> changes = new Vector<Document>();
        // DateEntryFlexibleTime is the last day booked, so the calculation begins the day after.
        DateTime begin = bobData.dateTimeValue( "DateEntryFlexibleTime" );
        if ( begin != null ) {
            begin = new DateTime( begin );
            begin.add( Calendar.DAY_OF_YEAR, 1 );
        }
        // A last booking on or after tillExclusive is not in effect there (callers drop the stored
        // balance), so the calculation then begins at the calculation begin.
        if ( begin == null || day( begin ) > day( tillExclusive ) ) {
            // A null field makes getCalculationBegin skip any last booking and fall back to the
            // entry day or the first contract.
            begin = getCalculationBegin( null, calculateOnly );
        }
        // No change at all, not a zero change, when there is no begin or nothing is left before
        // tillExclusive.
        if ( begin == null || day( begin ) >= day( tillExclusive ) ) {
            return changes;
        }
        begin = new DateTime( begin );
        begin.setMidnight( false );
        DateTime till = new DateTime( tillExclusive );
        till.setMidnight( false );
        Application application = bobData.getApplication();
        Query query = Query.create( false, "TimeBit" );
        // Time bits are matched to the employee through their job, since the employee is kept on
        // the Job.
        query.add( Query.exp( "TimeBit.Job", "->", "Job" ) );
        query.add( Query.exp( "Job.Employee", "=", new Value( bobData.createDocumentLink() ) ) );
        query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
        query.add( Query.exp( "Date", "<", new Value( till ) ) );
        double amount = 0.0;
        for ( Document timeBit : application.performQuery( query ) ) {
            amount += timeBit.doubleValue( "Time" );
        }
        // The balance is tracked time minus planned time. Example: 25 hours tracked over three
        // days of 8 planned hours give +1.
        for ( DateTime date = new DateTime( begin ); day( date ) < day( till ); date.add( Calendar.DAY_OF_YEAR, 1 ) ) {
            amount -= getEstimatedWorkingTime( date );
        }
        // The single change is booked on the last day of the period, the day before tillExclusive.
        DateTime yesterday = new DateTime( till );
        yesterday.add( Calendar.DAY_OF_YEAR, -1 );
        changes.add( createTimeAccountChange( yesterday, amount, "Flexible Time",
            application.getCaption( "Flexible Time till" ) + " " + yesterday.getDateString(), null, true ) );
        return changes;
    }

    /**
     * The calculated change of the flexible time account (calculateFlexibleTime( tillExclusive,
     * calculateOnly )), with withManualBookings followed by the flexible time changes booked by
     * hand after the last booking into the employee (DateEntryFlexibleTime) up to the day before
     * tillExclusive.
     *
     * @throws InvalidDateException without a date
     */
    public Vector<Document> calculateFlexibleTime( DateTime tillExclusive, boolean calculateOnly, boolean withManualBookings )
        throws InvalidDateException, DatastoreException {
        Vector<Document> changes = calculateFlexibleTime( tillExclusive, calculateOnly );
        if ( withManualBookings ) {
            for ( Document change : getAccountChanges( "Flexible Time", "DateEntryFlexibleTime", tillExclusive ) ) {
                // System generated changes are left out here because the calculation above creates
                // that part anew.
                if ( !change.booleanValue( "SystemGenerated" ) ) {
                    changes.add( change );
                }
            }
        }
        return changes;
    }

    /**
     * The overtime account changes ("OverTime") booked after the last booking into the employee
     * (DateEntryOvertime) up to the day before tillExclusive.
     *
     * @throws InvalidDateException without a date
     */
    public Vector<Document> calculateOvertime( DateTime tillExclusive, boolean calculateOnly ) throws InvalidDateException {
        return getAccountChanges( "OverTime", "DateEntryOvertime", tillExclusive );
    }

    /**
     * The time storage account changes ("TimeStorage") booked after the last overtime booking
     * into the employee (DateEntryOvertime) up to the day before tillExclusive.
     *
     * @throws InvalidDateException without a date
     */
    public Vector<Document> calculateTimeStorage( DateTime tillExclusive, boolean calculateOnly ) throws InvalidDateException {
        // TimeStorage counts from DateEntryOvertime, the same last booking day as overtime, which
        // calculateAndSetTimes sets for both.
        return getAccountChanges( "TimeStorage", "DateEntryOvertime", tillExclusive );
    }

    /**
     * The special time account changes ("SpecialTime") booked after the last booking into the
     * employee (DateEntrySpecialTime) up to the day before tillExclusive.
     *
     * @throws InvalidDateException without a date
     */
    public Vector<Document> calculateSpecialTime( DateTime tillExclusive, boolean calculateOnly )
        throws InvalidDateException, DatastoreException {
        return getAccountChanges( "SpecialTime", "DateEntrySpecialTime", tillExclusive );
    }

    private Vector<Document> getAccountChanges( String type, String lastBookingField, DateTime tillExclusive )
        throws InvalidDateException {
        if ( tillExclusive == null ) {
            throw new InvalidDateException( "No date" );
        }
        DateTime till = new DateTime( tillExclusive );
        till.setMidnight( false );
        Query query = Query.create( false, "EmployeeTimeAccountChange" );
        query.add( Query.exp( "Employee", "=", new Value( bobData.createDocumentLink() ) ) );
        query.add( Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( type ) ) );
        query.add( Query.exp( "BookingDate", "<", new Value( till ) ) );
        // An employee without the field counts every change before tillExclusive.
        DateTime lastBooking = bobData.hasValue( lastBookingField ) ? bobData.dateTimeValue( lastBookingField ) : null;
        Vector<Document> changes = new Vector<Document>();
        for ( Document change : bobData.getApplication().performQuery( query ) ) {
            // Changes on the last booking day are already in the stored balance, so only those
            // strictly after it count.
            if ( lastBooking == null || day( change.dateTimeValue( "BookingDate" ) ) > day( lastBooking ) ) {
                changes.add( change );
            }
        }
        return changes;
    }

    /**
     * The vacation the employee's contracts give for the days from begin to the day before
     * endExclusive (null: to the end of begin's year): of each contract its YearlyVacation for the
     * share of the year's days it covers.
     */
    public double getYearlyVacation( DateTime begin, DateTime endExclusive, Application application )
        throws DatastoreException {
        if ( endExclusive == null ) {
            // A null end means the whole rest of begin's year, up to 1 January of the next year
            // exclusive.
            endExclusive = new DateTime( begin.get( Calendar.YEAR ) + 1, Calendar.JANUARY, 1 );
        }
        double vacation = 0.0;
        for ( Document contract : getContracts() ) {
            if ( contract.getValue( "YearlyVacation" ).isNull() ) {
                continue;
            }
            DateTime contractBegin = contract.dateValue( "ContractBegin" );
            DateTime contractEnd = contract.dateValue( "ContractEnd" );
            for ( DateTime date = new DateTime( begin ); day( date ) < day( endExclusive ); date.add( Calendar.DAY_OF_YEAR, 1 ) ) {
                if ( ( contractBegin == null || day( contractBegin ) <= day( date ) )
                     && ( contractEnd == null || day( date ) <= day( contractEnd ) ) ) {
                    // Each covered day earns YearlyVacation divided by the days of its year. 30
                    // days over 73 covered days of a 365-day year give 30 * 73 / 365 = 6.
                    vacation += contract.doubleValue( "YearlyVacation" ) / date.getCalendar().getActualMaximum( Calendar.DAY_OF_YEAR );
                }
            }
        }
        return vacation;
    }

    /**
     * Books the time accounts up to the day before tillExclusive: the flexible time not booked yet
     * is saved as account change and added to FlexibleTime, the overtime and special time changes
     * since their last booking are added to OvertimeTopical and SpecialTime; the last booking days
     * become the day before tillExclusive and the employee is saved.
     *
     * @throws InvalidDateException without a date
     */
    public void calculateAndSetTimes( DateTime tillExclusive ) throws InvalidDateException, DatastoreException,
        com.cyteto.v20.application.ApplicationException {
        DateTime lastDay = new DateTime( tillExclusive );
        lastDay.add( Calendar.DAY_OF_YEAR, -1 );
        double flexibleTime = 0.0;
        // All three calculations must run before the DateEntry fields are moved below, because
        // they read the old last booking days.
        for ( Document change : calculateFlexibleTime( tillExclusive, false ) ) {
            // Only the flexible time change is new and gets saved; the overtime and special time
            // changes are stored already and only summed.
            saveTimeAccountChange( change, true );
            flexibleTime += change.doubleValue( "Amount" );
        }
        double overtime = 0.0;
        for ( Document change : calculateOvertime( tillExclusive, false ) ) {
            overtime += change.doubleValue( "Amount" );
        }
        double specialTime = 0.0;
        for ( Document change : calculateSpecialTime( tillExclusive, false ) ) {
            specialTime += change.doubleValue( "Amount" );
        }
        // The amounts are added to the stored balances; the DateEntry fields then mark them as
        // booked up to lastDay.
        bobData.setValue( "FlexibleTime", bobData.doubleValue( "FlexibleTime" ) + flexibleTime );
        bobData.setValue( "DateEntryFlexibleTime", lastDay );
        bobData.setValue( "OvertimeTopical", bobData.doubleValue( "OvertimeTopical" ) + overtime );
        bobData.setValue( "DateEntryOvertime", lastDay );
        bobData.setValue( "SpecialTime", bobData.doubleValue( "SpecialTime" ) + specialTime );
        bobData.setValue( "DateEntrySpecialTime", lastDay );
        bobData.save( true );
    }

    /**
     * A new, unsaved "EmployeeTimeAccountChange" of the employee: the amount booked on the date in
     * the time account of the type, with its text and note.
     */
    public Document createTimeAccountChange( DateTime date, double amount, String type, String text,
                                             String note, boolean systemGenerated ) {
        Document change = bobData.getApplication().create( "EmployeeTimeAccountChange" );
        change.setValue( "Employee", bobData.createDocumentLink() );
        change.setValue( "BookingDate", date );
        change.setValue( "Amount", amount );
        change.setValue( "EmployeeTimeAccountChangeType", type );
        change.setValue( "Description", text );
        change.setValue( "Note", note );
        change.setValue( "SystemGenerated", systemGenerated );
        return change;
    }

    /**
     * Saves a time account change; with rights it then takes the employee's access rights
     * (EmployeeTimeAccountChange.createRights).
     */
    public void saveTimeAccountChange( Document change, boolean rights ) throws DatastoreException,
        com.cyteto.v20.application.ApplicationException {
        change.save( true );
        if ( rights ) {
            // The rights are copied only after saving.
            EmployeeTimeAccountChange.createRights( change );
        }
    }

    /**
     * The links of the employees the query finds on which the current user has at least the
     * access level (e.g. 2 to write).
     */
    public static com.cyteto.v20.document.ValueList getEmployeesRestrictedByRights( Application application, byte access,
                                                                                     Query query ) {
        com.cyteto.v20.document.ValueList employees = new com.cyteto.v20.document.ValueList();
        for ( Document employee : application.performQuery( query ) ) {
            // getAccess() is compared as a level, so a higher level also qualifies.
            if ( employee.getAccess() >= access ) {
                employees.add( new Value( employee.createDocumentLink() ) );
            }
        }
        return employees;
    }

    /**
     * The flexible time of the employee before the day of tillExclusive: the "Flexible Time"
     * account changes booked before it and the flexible time not booked yet
     * (calculateFlexibleTime).
     */
    public static double getFlexTime( Employee employee, DateTime tillExclusive ) throws InvalidDateException,
        DatastoreException {
        // Stored balance plus the part not yet booked; calculateOnly keeps this from starting at
        // the last booking.
        double flexTime = employee.getAccountBalance( "Flexible Time", tillExclusive );
        for ( Document change : employee.calculateFlexibleTime( tillExclusive, true ) ) {
            flexTime += change.doubleValue( "Amount" );
        }
        return flexTime;
    }

    /**
     * The overtime of the employee: the "OverTime" account changes booked before the day of
     * tillExclusive.
     */
    public static double getOverTime( Employee employee, DateTime tillExclusive ) {
        return employee.getAccountBalance( "OverTime", tillExclusive );
    }

    /**
     * Moves the amount from the time account of the type from to the one of the type to (booked
     * off only, for a null to): saved changes on the date with the text, taking the employee's
     * access rights.
     */
    public static void transferTimes( String from, String to, double amount, String text, DateTime date,
                                      Employee employee ) throws DatastoreException,
        com.cyteto.v20.application.ApplicationException {
        // The amount is booked off from as a negative change and onto to as a positive one on the
        // same date, so the two accounts net to zero.
        employee.saveTimeAccountChange( employee.createTimeAccountChange( date, -amount, from, text, null, true ), true );
        if ( to != null ) {
            employee.saveTimeAccountChange( employee.createTimeAccountChange( date, amount, to, text, null, true ), true );
        }
    }

    /**
     * The sum of the stored account changes of the type booked before the day of tillExclusive.
     */
    private double getAccountBalance( String type, DateTime tillExclusive ) {
        DateTime till = new DateTime( tillExclusive );
        till.setMidnight( false );
        Query query = Query.create( false, "EmployeeTimeAccountChange" );
        query.add( Query.exp( "Employee", "=", new Value( bobData.createDocumentLink() ) ) );
        query.add( Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( type ) ) );
        query.add( Query.exp( "BookingDate", "<", new Value( till ) ) );
        double balance = 0.0;
        for ( Document change : bobData.getApplication().performQuery( query ) ) {
            balance += change.doubleValue( "Amount" );
        }
        return balance;
    }

    /**
     * Fills the choice list (property Collection of the field Project) of the view's document with
     * the projects the document's Employee has jobs in.
     */
    public static void loadProjects( com.cyteto.v20.gui.View view ) {
        view.getDocument().setProperty( "Project", "Collection", new Value( findProjects( view.getDocument(), false ) ) );
    }

    /**
     * Fills the choice list (property Collection of the field Project) of the view's document with
     * the top projects of the projects the document's Employee has jobs in.
     */
    public static void loadTopProjects( com.cyteto.v20.gui.View view ) {
        view.getDocument().setProperty( "Project", "Collection", new Value( findProjects( view.getDocument(), true ) ) );
    }

    private static com.cyteto.v20.document.ValueList findProjects( Document document, boolean top ) {
        com.cyteto.v20.document.ValueList projects = new com.cyteto.v20.document.ValueList();
        if ( document.getValue( "Employee" ).isNull() ) {
            return projects;
        }
        Application application = document.getApplication();
        Query query = Query.create( "Job" );
        query.add( Query.exp( "Employee", "=", document.getValue( "Employee" ) ) );
        for ( Document job : application.performQuery( query ) ) {
            Value project = job.getValue( "Project" );
            // Where there is no top project the project itself is used. Projects the user may not
            // read are dropped silently, missing ones are logged and dropped.
            if ( top && !project.isNull() ) {
                try {
                    Document topProject = new Project( application.getDocument( project.documentLinkValue() ) ).getTopProject( true );
                    project = topProject == null ? project : new Value( topProject.createDocumentLink() );
                } catch ( AccessException ex ) {
                    continue;
                } catch ( DataNotFoundException ex ) {
                    application.log( ex );
                    continue;
                }
            }
            // Jobs without a project add nothing, and each project appears once.
            if ( !project.isNull() && !projects.contains( project ) ) {
                projects.add( project );
            }
        }
        return projects;
    }

    /**
     * A sortable day key for comparisons only, ignoring the time of day. MONTH is 0-based, so
     * month index 2, day 15 in year Y give Y * 10000 + 215. Order is kept because months and days
     * stay below 100.
     */
    private static int day( DateTime date ) {
        return date.get( Calendar.YEAR ) * 10000 + date.get( Calendar.MONTH ) * 100 +
               date.get( Calendar.DAY_OF_MONTH );
    }

    /**
     * The number under which the customer knows the employee: the EmployeeNumber of the
     * customer-wise record of both (CustomerwiseExternalPrice); " " without one.
     */
    public static String getCustomerEmployeeNumber( Application application,
            com.cyteto.v20.document.DocumentLink employeeLink, com.cyteto.v20.document.DocumentLink customerLink ) {
        Query query = Query.create( false, "CustomerwiseExternalPrice" );
        query.add( Query.exp( "Customer", "=", new Value( customerLink ) ) );
        query.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );
        CollectionDocument records = application.performQuery( query );
        for ( int i = 0; i < records.getDocumentCount(); i++ ) {
            // The first record with an EmployeeNumber wins; without one a single space is
            // returned, not null or "".
            if ( records.getDocument( i ).hasValue( "EmployeeNumber" ) ) {
                return records.getDocument( i ).stringValue( "EmployeeNumber" );
            }
        }
        return " ";
    }

    /**
     * The name of the access group holding the managers of the employee's (first) unit: "Unit "
     * with the unit's key and " managers"; null for an employee without a unit.
     */
    public static String getUnitManagersGroupName( Application application, com.cyteto.v20.document.DocumentLink employeeLink ) {
        try {
            Document employee = application.load( employeeLink );
            Value unit = employee.getValue( "Unit" );
            // Unit may hold one link or a collection; of a collection only the first unit counts,
            // and an empty one means no unit.
            if ( unit.getType() == Value.TYPE_COLLECTION ) {
                unit = unit.collectionValue().size() > 0 ? unit.collectionValue().get( 0 ) : null;
            }
            if ( unit == null || unit.isNull() ) {
                return null;
            }
            return "Unit " + unit.documentLinkValue().getKey() + " managers";
        } catch ( Exception ex ) {
            application.log( ex );
            return null;
        }
    }

    /**
     * The capacity of the employee (see EmployeeCapacity), with nothing planned yet.
     */
    public EmployeeCapacity getCapacity() {
        // A new capacity object each time, so the two methods below never see planned jobs.
        return new EmployeeCapacity();
    }

    public double getCapacity( DateTime start, DateTime end, boolean weighted, Document excludeJob ) {
        return getCapacity().getCapacity( start, end, weighted, excludeJob, null );
    }

    public double getEstimatedCapacity( DateTime start, DateTime end, Document excludeJob ) {
        return getCapacity().getEstimatedCapacity( start, end, false, excludeJob, null );
    }

    /**
     * The free working time of the employee in a period (both days inclusive): the working time of
     * the employee's calendar less the share in the period of the employee's stored jobs and of the
     * jobs planned here. A job counts with the part of its days (BeginDatePlanning to
     * EndDatePlanning) in the period, a job without dates wholly.
     */
    public class EmployeeCapacity {

        /** The planned jobs by id: time, probability (percent), begin, end. */
        private final Map<String, Object[]> planned = new java.util.LinkedHashMap<String, Object[]>();

        /**
         * Planning a job id again replaces its earlier plan.
         */
        public void plan( String job, double time, double probability, DateTime begin, DateTime end ) {
            planned.put( job, new Object[] { Double.valueOf( time ), Double.valueOf( probability ), begin, end } );
        }

        public void clearPlanned() {
            planned.clear();
        }

        /**
         * The free time with the stored jobs' remaining time (TimeToCompletion, else EstimatedTime);
         * weighted counts the planned jobs with their probability. The stored excludeJob and the
         * planned job excludePlanned don't count.
         */
        public double getCapacity( DateTime begin, DateTime end, boolean weighted, Document excludeJob,
                                   String excludePlanned ) {
            return free( begin, end, weighted, excludeJob, excludePlanned, false );
        }

        /**
         * As getCapacity, with the stored jobs' estimated time (EstimatedTime).
         */
        public double getEstimatedCapacity( DateTime begin, DateTime end, boolean weighted, Document excludeJob,
                                            String excludePlanned ) {
            return free( begin, end, weighted, excludeJob, excludePlanned, true );
        }

        private double free( DateTime begin, DateTime end, boolean weighted, Document excludeJob,
                             String excludePlanned, boolean estimated ) {
            // Without both days there is no free time.
            if ( begin == null || end == null ) {
                return 0.0;
            }
            double free = 0.0;
            de.norvovex.calendar.Calendar calendar = getCalendar();
            if ( calendar != null ) {
                DateTime to = new DateTime( end );
                // The calendar is asked up to the day after end, so the period's end day counts.
                to.add( Calendar.DAY_OF_MONTH, 1 );
                free = calendar.getWorkingDays( null, bobData, begin, to ) * calendar.getWorkingHoursDay();
            }
            Query query = Query.create( false, "Job" );
            query.add( Query.exp( "Employee", "=", new Value( bobData.createDocumentLink() ) ) );
            for ( Document job : bobData.getApplication().perform( query ) ) {
                // The excluded job is matched by its link, so any loaded copy of it matches.
                if ( excludeJob != null && job.createDocumentLink().equals( excludeJob.createDocumentLink() ) ) {
                    continue;
                }
                // The remaining time is used only where the job has a TimeToCompletion field;
                // otherwise, and always when estimated, the estimated time.
                String field = estimated || !job.hasValue( "TimeToCompletion" ) ? "EstimatedTime" : "TimeToCompletion";
                free -= job.doubleValue( field )
                    * share( job.dateTimeValue( "BeginDatePlanning" ), job.dateTimeValue( "EndDatePlanning" ), begin, end );
            }
            for ( Map.Entry<String, Object[]> entry : planned.entrySet() ) {
                if ( entry.getKey().equals( excludePlanned ) ) {
                    continue;
                }
                Object[] plan = entry.getValue();
                double time = ( (Double) plan[0] ).doubleValue();
                if ( weighted ) {
                    // Probability is in percent: 10 hours at 50 count as 5.
                    time = time * ( (Double) plan[1] ).doubleValue() / 100.0;
                }
                // Free time can go below 0 when more is planned than the calendar offers.
                free -= time * share( (DateTime) plan[2], (DateTime) plan[3], begin, end );
            }
            return free;
        }

    }

    /**
     * The part of the days from jobBegin to jobEnd that lies from begin to end (days inclusive); 1
     * without job dates.
     */
    private static double share( DateTime jobBegin, DateTime jobEnd, DateTime begin, DateTime end ) {
        // A job without both dates counts in full for any period.
        if ( jobBegin == null || jobEnd == null ) {
            return 1.0;
        }
        DateTime from = day( jobBegin ) > day( begin ) ? jobBegin : begin;
        DateTime to = day( jobEnd ) < day( end ) ? jobEnd : end;
        // Days on both ends count. A job of 10 days with 4 of them in the period counts 0.4.
        double days = day( to ) < day( from ) ? 0 : from.daysTill( to ) + 1;
        double total = day( jobEnd ) < day( jobBegin ) ? 0 : jobBegin.daysTill( jobEnd ) + 1;
        if ( days <= 0 ) {
            return 0.0;
        }
        // A job whose end is before its begin has no days of its own; it counts in full only if
        // the overlap computed above is still positive.
        return total <= 0 ? 1.0 : days / total;
    }

    /**
     * Keeps the platform user of the employee (its Login) in line with the employee: with create a
     * missing user is made; the user is active as the employee is (Active) and belongs to the group
     * of the employee's DefaultRole where that group exists. Nothing without a login.
     */
    public static void updateRightsUser( Document employee, boolean create ) throws DatastoreException {
        String login = employee.stringValue( "Login" );
        if ( login == null || login.length() == 0 ) {
            return;
        }
        String clientId = employee.getApplication().getClientId();
        com.cyteto.v20.access.AccessManager accessManager = com.cyteto.v20.access.AccessManager.getInstance();
        com.cyteto.v20.access.User user = accessManager.getUserByName( clientId, login );
        // Without create, an employee whose login has no user is left alone.
        if ( user == null ) {
            if ( !create ) {
                return;
            }
            int id = 0;
            // The new user's id is one above the highest existing id of the client; with no users
            // it is 1.
            for ( java.util.Iterator<com.cyteto.v20.access.User> users = accessManager.getUsers( clientId ); users.hasNext(); ) {
                id = Math.max( id, users.next().getId().intValue() );
            }
            user = new com.cyteto.v20.access.User( Integer.valueOf( id + 1 ), clientId, login );
        }
        // A missing or empty Active field counts as active.
        user.setActive( !employee.hasValue( "Active" ) || employee.getValue( "Active" ).isNull()
                || employee.booleanValue( "Active" ) );
        accessManager.update( user );
        if ( employee.hasValue( "DefaultRole" ) && !employee.getValue( "DefaultRole" ).isNull() ) {
            com.cyteto.v20.access.Group role = accessManager.getGroupByName( clientId, employee.stringValue( "DefaultRole" ) );
            if ( role != null ) {
                // The user is only added to the DefaultRole group; memberships in other groups
                // stay.
                role.addUser( user );
                accessManager.update( role );
            }
        }
    }

    /**
     * The working time the employee's contracts plan for the days from begin to endInclusive (0
     * when the contracts cannot be read, which is logged).
     */
    public double getAvailableTime( DateTime begin, DateTime endInclusive ) {
        DateTime endExclusive = new DateTime( endInclusive );
        // The end is made exclusive for getEstimatedWorkingTime, so endInclusive itself is
        // counted.
        endExclusive.add( Calendar.DAY_OF_YEAR, 1 );
        try {
            return getEstimatedWorkingTime( begin, endExclusive, null, null );
        } catch ( DatastoreException ex ) {
            bobData.getApplication().log( ex );
            return 0.0;
        }
    }

    /**
     * Whether the employee works in the period begin..end (null: open): hired (DateHired) not
     * after its end and, where the employee has contracts, one of them covering a day of it.
     */
    public static boolean checkEmployeeDates( Document employee, DateTime begin, DateTime end ) {
        DateTime hired = employee.dateTimeValue( "DateHired" );
        // Hired after the period ends means not working in it; begin is not compared with
        // DateHired.
        if ( hired != null && end != null && day( hired ) > day( end ) ) {
            return false;
        }
        Employee employeeUtil = new Employee( employee );
        // Without contracts, being hired is enough.
        if ( !employeeUtil.useContracts() ) {
            return true;
        }
        try {
            for ( Document contract : employeeUtil.getContracts() ) {
                DateTime contractBegin = contract.dateValue( "ContractBegin" );
                DateTime contractEnd = contract.dateValue( "ContractEnd" );
                // Overlap test by day: the contract begins by the period's end and ends on or
                // after its begin, with null bounds open on either side.
                if ( ( contractBegin == null || end == null || day( contractBegin ) <= day( end ) )
                     && ( contractEnd == null || begin == null || day( begin ) <= day( contractEnd ) ) ) {
                    return true;
                }
            }
        } catch ( DatastoreException ex ) {
            employee.getApplication().log( ex );
            // When the contracts cannot be read the employee is taken as working, so a read error
            // never hides them.
            return true;
        }
        return false;
    }

    /**
     * The jobs of the employee (Employee), read with the user's access rights where useAccessRights.
     */
    public CollectionDocument getJobs( boolean useAccessRights ) {
        // Without access rights every job of the employee is returned, readable or not.
        Query query = Query.create( useAccessRights, "Job" );
        query.add( Query.exp( "Employee", "=", new Value( bobData.createDocumentLink() ) ) );
        return bobData.getApplication().performQuery( query );
    }

    /**
     * The branch of the employee (Filiale).
     */
    public String getFiliale() {
        return bobData.stringValue( "Filiale" );
    }

}
