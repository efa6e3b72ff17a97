package de.norvovex.pmkernel.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.util.Date;

/**
 * Helpers on "Employee" documents.
 */
public class EmployeeUtils {


    /**
     * Initials: the first letter of the first name and of the name, upper case.
     */
    public static String getInitials( Document employee ) {
        // Index 0 gives one letter of each name; for example, "Ida Roth" gives "IR".
        return getInitials( employee, 0 );
    }


    /**
     * Variant number index of the initials, to tell apart employees with the same ones: the
     * first letter of the first name and the first index + 1 letters of the name (as far as the
     * name reaches, then the index is appended).
     */
    public static String getInitials( Document employee, int index ) {
        String firstName = employee.stringValue( "FirstName" );
        String name = employee.stringValue( "Name" );
        firstName = firstName == null ? "" : firstName.trim();
        name = name == null ? "" : name.trim();

        StringBuilder initials = new StringBuilder();
        if ( firstName.length() > 0 ) {
            initials.append( firstName.charAt( 0 ) );
        }
        // Index n takes n + 1 letters of the name: "Ida Roth" with index 1 gives "IRO". Once the
        // index passes the name's length, the whole name is used and the index is appended: index
        // 4 gives "IROTH4".
        initials.append( name.substring( 0, Math.min( name.length(), index + 1 ) ) );
        // Because of index > 0, index 0 never appends a "0", even for an empty name. An empty
        // first name adds no letter.
        if ( index + 1 > name.length() && index > 0 ) {
            initials.append( index );
        }
        return initials.toString().toUpperCase();
    }


    /**
     * The absence of the employee on the day of date, or null. The absences are read once for the
     * hint range (widened to what the cache already holds) and kept in the cache.
     */
    public static WorkingTime getAbsence( Date date, Employee employee, Date startHint, Date endHint,
                                          ComputationCache computationCache ) {
        DateList<WorkingTime> absences = computationCache == null ? null : computationCache.getAbsences( employee );
        // The absences are read again when nothing is cached or when the date lies outside the
        // cached range.
        if ( absences == null || !absences.includes( date, date ) ) {
            // The range always includes the date itself, even when the hints do not.
            Date start = DateUtils.getMin( startHint, date );
            Date end = DateUtils.getMax( endHint, date );
            // The new list replaces the cached one, so its range is widened to keep the days
            // already cached.
            if ( absences != null ) {
                start = DateUtils.getMin( start, absences.getStart() );
                end = DateUtils.getMax( end, absences.getEnd() );
            }
            absences = employee.findAbsences( start, end );
            if ( computationCache != null ) {
                computationCache.putAbsences( employee, absences );
            }
        }
        // Null when the employee has no absence that day.
        return absences.get( date );
    }


    /**
     * Date of the employee's first time tracking, null if there is none.
     */
    public static DateTime getTrackingDocumentsStart( Document employee ) {
        return findTracking( employee, true );
    }


    /**
     * Date of the employee's last time tracking, null if there is none.
     */
    public static DateTime getTrackingDocumentsEnd( Document employee ) {
        return findTracking( employee, false );
    }


    private static DateTime findTracking( Document employee, boolean first ) {
        Application application = employee.getApplication();
        Query query = Query.create( false, DocumentType.TIME_TRACKING );
        // With one result and the sort on Date, only the earliest or the latest tracking is
        // fetched.
        query.setSpecialProperty( "MaxResultSize", Value.create( 1 ) );
        query.add( Query.exp( "Employee", "=", Value.create( employee.createDocumentLink() ) ) );
        if ( first ) {
            query.ascend( "Date" );
        }
        else {
            query.descend( "Date" );
        }
        CollectionDocument trackings = application.perform( query, employee.getDatastore() );
        return trackings.getDocumentCount() == 0 ? null : trackings.getDocument( 0 ).dateValue( "Date" );
    }

    /**
     * The unit documents of the employee (its Unit links), loaded without access control when
     * asked for; units that cannot be loaded are logged and left out. With
     * unitManagerIsMemberOfParentUnit a unit the employee leads (UnitManagers) stands for its
     * parent unit, so that the employee's own superiors are found; with parents the parent units of
     * each unit follow it.
     */
    public static java.util.List<Document> findUnits( Document employee, boolean parents, boolean withoutAccessControl,
            boolean unitManagerIsMemberOfParentUnit ) {
        java.util.List<Document> units = new java.util.ArrayList<Document>();
        Application application = employee.getApplication();
        Value unitValue = employee.getValue( "Unit" );
        java.util.List<Value> links = new java.util.ArrayList<Value>();
        // Unit may hold a collection or a single link; an empty Unit gives no units.
        if ( unitValue.getType() == Value.TYPE_COLLECTION ) {
            links.addAll( unitValue.collectionValue() );
        } else if ( !unitValue.isNull() ) {
            links.add( unitValue );
        }
        for ( Value link : links ) {
            try {
                com.cyteto.v20.document.DocumentLink unitLink = link.documentLinkValue();
                unitLink.setAccessControl( !withoutAccessControl );
                Document unit = application.getDocument( unitLink );
                // Only a manager of the unit moves up, and only when a parent unit exists. A
                // manager of a top unit keeps that unit.
                if ( unitManagerIsMemberOfParentUnit && unit.hasValue( "UnitManagers" )
                        && unit.collectionValue( "UnitManagers" ).contains( new Value( employee.createDocumentLink() ) )
                        && !unit.getValue( "ParentUnit" ).isNull() ) {
                    unit = unit.followLink( "ParentUnit", false );
                }
                // The contains check ends the climb at a unit already listed. This prevents
                // duplicates between units that share parents, and stops an endless loop in a
                // circular parent chain.
                while ( unit != null && !units.contains( unit ) ) {
                    units.add( unit );
                    unit = parents && !unit.getValue( "ParentUnit" ).isNull() ? unit.followLink( "ParentUnit", false ) : null;
                }
            } catch ( Exception ex ) {
                // A unit that fails to load is skipped. Units already added from the same link
                // stay in the list.
                application.log( ex );
            }
        }
        return units;
    }

    /**
     * The working times of the employee from start to end (both days included) that make the
     * employee absent for delegations: not present, not planned present and not denied.
     */
    public static CollectionDocument getAbsenceRelevantForDelegations( Application application, Document employee,
            DateTime start, DateTime end ) {
        Query query = Query.create( false, "WorkingTime" );
        query.add( "Employee", "=", new Value( employee.createDocumentLink() ) );
        // Both ends are inclusive.
        query.add( "Date", ">=", new Value( start ) );
        query.add( "Date", "<=", new Value( end ) );
        query.add( "Presence", "!=", new Value( de.norvovex.pmkernel.WorkingTimeType.PRESENT.toString() ) );
        query.add( "Presence", "!=", new Value( de.norvovex.pmkernel.WorkingTimeType.PRESENT_PLANNED.toString() ) );
        query.add( Query.exp( "Presence", "~*", new Value( "Denied" ), true ) );
        return application.performQuery( query );
    }

    /**
     * The vacation the employee carries over from the years before the year of the date: the
     * vacation account changes ("Vacation") booked before that year began.
     */
    public static double getVacationFromPreviousYears( Document employee, DateTime date ) {
        DateTime yearBegin = new DateTime( date );
        yearBegin.set( java.util.Calendar.DAY_OF_YEAR, 1 );
        yearBegin.setMidnight( false );
        Query query = Query.create( false, "EmployeeTimeAccountChange" );
        query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
        query.add( Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "Vacation" ) ) );
        // Strictly before the start of the date's year: a booking made in the year of the date is
        // not counted.
        query.add( Query.exp( "BookingDate", "<", new Value( yearBegin ) ) );
        double vacation = 0.0;
        for ( Document change : employee.getApplication().performQuery( query ) ) {
            vacation += change.doubleValue( "Amount" );
        }
        return vacation;
    }

    /**
     * Whether the mail recipient is the user of the employee (by the directory service); false
     * for an employee without user or a recipient outside the platform's users.
     */
    public static boolean employeeIsRecipient( com.cyteto.v20.access.DirectoryService directoryService, String clientId,
            com.cyteto.v20.document.DocumentLink employeeLink, com.cyteto.v20.mail.mail2.MailRecipient recipient ) {
        // A null link, a null recipient or a recipient without a user gives false before the
        // directory is asked.
        if ( employeeLink == null || recipient == null || recipient.getUser() == null ) {
            return false;
        }
        com.cyteto.v20.access.User user = directoryService.getUser( clientId, employeeLink );
        return user != null && user.equals( recipient.getUser() );
    }

    /**
     * The employee's own costs from start to end (null: open at that end), beside the cost of the
     * work on the jobs: the internal cost of the travels (Travel.travelCost) and of the drives and
     * receipts not belonging to a travel (Drive.driveCost, Receipt.getAmountNetto). With
     * projectOnly only those booked on a project.
     */
    public static double findEmployeeCosts( Document employee, DateTime start, DateTime end, boolean projectOnly ) {
        return findEmployeeAmount( employee, start, end, projectOnly, 0 );
    }

    /**
     * The employee's own turnover from start to end the same way: the external (billed) amount of
     * the travels and of the drives and receipts to be billed (ToBeBilled) not belonging to a
     * travel.
     */
    public static double findEmployeeTurnover( Document employee, DateTime start, DateTime end, boolean projectOnly ) {
        return findEmployeeAmount( employee, start, end, projectOnly, 1 );
    }

    /**
     * The index picks the entry of the travel and drive amount pairs: 0 for the cost, 1 for the
     * billed amount. Receipts add the same net amount either way.
     */
    private static double findEmployeeAmount( Document employee, DateTime start, DateTime end, boolean projectOnly,
            int index ) {
        Application application = employee.getApplication();
        Value employeeLink = new Value( employee.createDocumentLink() );
        double amount = 0.0;
        Query query = Query.create( false, "Travel" );
        query.add( Query.exp( "Employee", "=", employeeLink ) );
        // Without an interval query, all of the employee's travels count.
        if ( de.norvovex.project.Travel.getTravelIntervalQuery( start, end ) != null ) {
            query.add( de.norvovex.project.Travel.getTravelIntervalQuery( start, end ) );
        }
        for ( Document travel : application.performQuery( query ) ) {
            if ( !projectOnly || !travel.getValue( "Project" ).isNull() ) {
                amount += new de.norvovex.project.Travel( travel ).travelCost()[ index ];
            }
        }
        for ( Document drive : ownDocuments( employee, "Drive", "DriveBegin", start, end, projectOnly ) ) {
            de.norvovex.project.Drive driveUtil = new de.norvovex.project.Drive( drive );
            // Costs include every drive, but turnover includes only drives marked ToBeBilled.
            if ( index == 0 || drive.booleanValue( "ToBeBilled" ) ) {
                amount += driveUtil.driveCost( driveUtil.getAlternative() )[ index ];
            }
        }
        for ( Document receipt : ownDocuments( employee, "Receipt", "Date", start, end, projectOnly ) ) {
            if ( index == 0 || receipt.booleanValue( "ToBeBilled" ) ) {
                amount += new de.norvovex.project.Receipt( receipt ).getAmountNetto();
            }
        }
        return amount;
    }

    private static CollectionDocument ownDocuments( Document employee, String type, String dateField, DateTime start,
            DateTime end, boolean projectOnly ) {
        Query query = Query.create( false, type );
        query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
        // A null start or end leaves that side of the range open.
        if ( start != null ) {
            query.add( Query.exp( dateField, ">=", new Value( start ) ) );
        }
        if ( end != null ) {
            query.add( Query.exp( dateField, "<=", new Value( end ) ) );
        }
        CollectionDocument result = new CollectionDocument( employee.getApplication(), false );
        for ( Document document : employee.getApplication().performQuery( query ) ) {
            // Documents that belong to a travel are left out. The Travel field may be absent or
            // empty. With projectOnly, only documents with a Project link are kept.
            if ( ( !document.hasValue( "Travel" ) || document.getValue( "Travel" ).isNull() )
                    && ( !projectOnly || !document.getValue( "Project" ).isNull() ) ) {
                result.addDocument( document );
            }
        }
        return result;
    }

}
