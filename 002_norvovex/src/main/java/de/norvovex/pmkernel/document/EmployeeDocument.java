/*
 * Wraps one Employee document as an employee entity and answers queries about that employee
 * against the document's datastore. Plain getters read fields of the document, and contracts and
 * units are built from link collections, with contracts cached until reload. Job lookups query Job
 * documents linking this employee and filter them by planned span. All working-time lookups go
 * through findWorkingTimes, which queries WorkingTime documents linking the employee and keeps
 * those whose Presence names one of the wanted kinds. The public find methods differ only in the
 * kind list they pass, and findWorkingTimesInDays turns the matches into day counts per date.
 */
package de.norvovex.pmkernel.document;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateListImpl;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Unit;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EmployeeModel;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.util.CalendarUtils;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Employee entity of an "Employee" document (key field "Employee"). Absences and other working
 * times are the "WorkingTime" documents linking the employee, their kind in "Presence".
 */
public class EmployeeDocument extends EmployeeModel implements DocumentBasedEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Kinds that are no absence: presence, travel, training and the time account kinds, and
	 * every application or denial not yet approved.
	 */
	public static final List<WorkingTimeType> NO_ABSENCE = Arrays.asList( new WorkingTimeType[] {
			WorkingTimeType.PRESENT, WorkingTimeType.PRESENT_PLANNED, WorkingTimeType.TRAVEL,
			WorkingTimeType.TRAINING, WorkingTimeType.OVERTIME, WorkingTimeType.FLEXIBLE_TIME,
			WorkingTimeType.COMPENSATION } );

	/**
	 * The document is kept in serialized form; application and datastore are transient and are
	 * taken from it in the constructor.
	 */
	private Document document;
	private transient Application application;
	private transient Datastore datastore;

	/**
	 * Cache for getContracts, filled on first use and cleared by reload; null means not loaded
	 * yet.
	 */
	private EntityList<EmployeeContract> contracts;


	public EmployeeDocument( Document document ) {
		this.document = document;
		this.application = document.getApplication();
		this.datastore = document.getDatastore();
	}


	public Document getDocument() {
		return document;
	}

	public Application getApplication() {
		return application;
	}


	@Override
	public String getId() {
		return document.stringValue( "Employee" );
	}

	@Override
	public void setId( String id ) {
		document.setValue( "Employee", id );
	}

	@Override
	public String getCaption( boolean includeType ) {
		return document.getDisplayName( includeType );
	}

	public DocumentLink createLink() {
		return document.createDocumentLink();
	}

	/**
	 * The employee of that key with access control off; null if it is not found or not readable.
	 */
	public Entity find( String id ) {
		// Searched in the datastore of this employee's own document.
		DocumentLink link = new DocumentLink( datastore.getName(), "Employee", Value.create( id ) );
		link.setAccessControl( false );
		try {
			return new EmployeeDocument( application.getDocument( link ) );
		}
		catch ( AccessException ex ) {
			return null;
		}
		catch ( DataNotFoundException ex ) {
			return null;
		}
	}

	public void save() throws ApplicationException, DatastoreException {
		document.save( true, false );
	}

	public void remove() throws ApplicationException, DatastoreException {
		try {
			document.delete( true, true, ArchiveManagerContainer.DEFAULT );
		}
		catch ( AccessException ex ) {
			// Logged, then wrapped so callers see only the declared exception types.
			application.log( ex );
			throw new ApplicationException( ex );
		}
	}

	public void reload() throws DatastoreException {
		document.reload();
		// The cached contracts may no longer match the reloaded document, so they are dropped and
		// rebuilt on the next getContracts.
		contracts = null;
	}

	@Override
	public DocumentValidity checkValid() {
		document.validate();
		return document.getValidity();
	}

	public LocalizedString getStateValue() {
		return null;
	}

	public Color getStateColor() {
		return null;
	}


	//=========================================================== fields

	public String getPersonalNumber() {
		return document.stringValue( "PersonalNumber" );
	}

	public double getMaxCapability() {
		return document.doubleValue( "MaxCapability" );
	}

	public double getWorkTime() {
		return document.doubleValue( "WorkTime" );
	}

	public boolean getActive() {
		return document.booleanValue( "Active" );
	}

	public String getFiliale() {
		return document.stringValue( "Filiale" );
	}

	public String getName() {
		return document.stringValue( "Name" );
	}

	public String getFirstName() {
		return document.stringValue( "FirstName" );
	}

	public String getAddress() {
		return document.stringValue( "Address" );
	}

	public String getPostalCode() {
		return document.stringValue( "PostalCode" );
	}

	public String getCity() {
		return document.stringValue( "City" );
	}

	public String getCountry() {
		return document.stringValue( "Country" );
	}

	public String getWorkPhone() {
		return document.stringValue( "WorkPhone" );
	}

	public String getHomePhone() {
		return document.stringValue( "HomePhone" );
	}

	public String getHandy() {
		return document.stringValue( "Handy" );
	}

	public String getEmail() {
		return document.stringValue( "Email" );
	}

	public String getDepartment() {
		return document.stringValue( "Department" );
	}

	public String getFunction() {
		return document.stringValue( "Function" );
	}

	public String getCostCenter() {
		return document.stringValue( "CostCenter" );
	}

	public String getStatus() {
		return document.stringValue( "Status" );
	}

	public boolean getUnlimitedPlanable() {
		return document.booleanValue( "UnlimitedPlanable" );
	}

	public Date getLastHolidayBookingDate() {
		DateTime date = document.dateValue( "LastHolidayBookingDate" );
		return date == null ? null : date.getTime();
	}

	public CostCenter getCostCenterDocument() {
		// Reads the same CostCenter field as getCostCenter, but as an entity built from its link.
		return (CostCenter) DocumentEntityFactory.load( document, "CostCenter" );
	}

	/**
	 * The calendar of the employee's filiale.
	 */
	public Calendar getCalendar() {
		// Looked up by the filiale string; findWorkingTimesInDays uses it for the working hours
		// per day.
		return CalendarUtils.getCalendar( getFiliale(), application, true );
	}

	public EntityList<EmployeeContract> getContracts() {
		if ( contracts == null ) {
			contracts = loadList( "Contracts" );
		}
		return contracts;
	}

	public EntityList<Unit> getUnits() {
		// Unlike contracts, units are not cached: each call loads the list anew.
		return loadList( "Unit" );
	}

	/**
	 * The entities of a link collection; broken links are logged and left out.
	 */
	private EntityList loadList( String field ) {
		EntityList result = new EntityListImpl( this );
		// A missing field gives an empty list; a null entity from the factory is skipped too.
		if ( document.hasValue( field ) ) {
			ValueList links = document.collectionValue( field );
			for ( int i = 0; i < links.size(); i++ ) {
				try {
					Entity entity = DocumentEntityFactory.load( document, field, i );
					if ( entity != null ) {
						result.add( entity );
					}
				}
				catch ( BrokenLinkException ex ) {
					// A broken link is logged and skipped so one bad entry does not stop the rest
					// of the list.
					application.log( ex );
				}
			}
		}
		return result;
	}

	/**
	 * All employees with that personnel number.
	 */
	public Set<Employee> findByPersonalNumber( String pn ) {
		Query query = Query.create( false, "Employee" );
		// Matches the whole datastore, not just this employee; an unknown number gives an empty
		// set.
		query.add( Query.exp( "PersonalNumber", "=", Value.create( pn ) ) );
		CollectionDocument documents = application.perform( query, datastore );
		Set<Employee> result = new HashSet<Employee>();
		for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
			// Each match gets its own new wrapper.
			result.add( new EmployeeDocument( documents.getDocument( i ) ) );
		}
		return result;
	}


	//=========================================================== jobs

	public Set<Job> getJobs() {
		// Both bounds open, so every job linking this employee is returned.
		return getJobs( null, null );
	}

	/**
	 * Jobs of this employee whose planned span overlaps begin..end (a null bound is open).
	 */
	public Set<Job> getJobs( PureDate begin, PureDate end ) {
		Query query = Query.create( false, "Job" );
		// Jobs are found by their Employee link to this document; the span filter then runs in
		// memory.
		query.add( Query.exp( "Employee", "=", Value.create( document.createDocumentLink() ) ) );
		CollectionDocument documents = application.perform( query, datastore );
		Set<Job> result = new HashSet<Job>();
		for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
			Job job = new JobDocument( documents.getDocument( i ) );
			Date jobBegin = job.getBeginDatePlanning();
			Date jobEnd = job.getEndDatePlanning();
			// A job is left out only when it lies outside the range: it begins after end or ends
			// before begin, compared as PureDate values. Missing job dates or bounds never exclude
			// it. Example: a range of 1 to 31 March drops a job planned from 2 April but keeps one
			// with no planned end.
			if ( end != null && jobBegin != null && new PureDate( jobBegin ).after( end ) ) {
				continue;
			}
			if ( begin != null && jobEnd != null && new PureDate( jobEnd ).before( begin ) ) {
				continue;
			}
			result.add( job );
		}
		return result;
	}


	//=========================================================== working times

	/**
	 * The working times of this employee from begin to end (null bounds are open) whose kind is
	 * one of the given ones (null: every kind), by day.
	 */
	private DateList<WorkingTime> findWorkingTimes( Date begin, Date end, List<WorkingTimeType> types ) {
		Query query = Query.create( false, "WorkingTime" );
		query.add( Query.exp( "Employee", "=", Value.create( document.createDocumentLink() ) ) );
		// Date bounds are inclusive and added only when set, so a null bound leaves that side
		// open.
		if ( begin != null ) {
			query.add( Query.exp( "Date", ">=", new Value( new DateTime( begin ) ) ) );
		}
		if ( end != null ) {
			query.add( Query.exp( "Date", "<=", new Value( new DateTime( end ) ) ) );
		}
		CollectionDocument documents = application.perform( query, datastore );

		// With both bounds the list is created with that span; if either is null an unbounded list
		// is used.
		DateList<WorkingTime> result = begin != null && end != null
				? new DateListImpl<WorkingTime>( begin, end ) : new DateListImpl<WorkingTime>();
		for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
			WorkingTime workingTime = new WorkingTimeDocument( documents.getDocument( i ) );
			// A null types list lets every record through, including kinds typeOf cannot name; a
			// non-null list only matches known kinds, so an empty one matches nothing.
			if ( types == null || types.contains( typeOf( workingTime ) ) ) {
				// Records are keyed by their date in the result.
				result.put( workingTime.getDate(), workingTime );
			}
		}
		return result;
	}

	private static WorkingTimeType typeOf( WorkingTime workingTime ) {
		String presence = workingTime.getPresence();
		// An empty or unknown Presence name gives null instead of an exception.
		return presence != null && WorkingTimeType.isValidName( presence )
				? forName( presence ) : null;
	}

	private static WorkingTimeType forName( String name ) {
		try {
			return WorkingTimeType.forName( name );
		}
		catch ( ClassNotFoundException ex ) {
			return null;
		}
	}

	/**
	 * The approved absence kinds (whole and half days, scheduled ones included).
	 */
	private static List<WorkingTimeType> absenceTypes() {
		List<WorkingTimeType> result = new ArrayList<WorkingTimeType>();
		for ( WorkingTimeType type : WorkingTimeType.getAll() ) {
			// Computed anew on each call from all kinds: those in NO_ABSENCE and those that are
			// applied-for or denied are dropped.
			if ( !NO_ABSENCE.contains( type ) && !type.isAppliedFor() && !type.isDenied() ) {
				result.add( type );
			}
		}
		return result;
	}

	private static List<WorkingTimeType> kinds( WorkingTimeType... types ) {
		List<WorkingTimeType> result = new ArrayList<WorkingTimeType>();
		for ( WorkingTimeType type : types ) {
			// Null kinds are dropped, so a kind with no applied-for or denied counterpart gives an
			// empty list and therefore no matches, not every kind.
			if ( type != null ) {
				result.add( type );
			}
		}
		return result;
	}

	public DateList<WorkingTime> findAllWorkingTimes( Date begin, Date end ) {
		// A null kind list gives every record in the range, known kind or not.
		return findWorkingTimes( begin, end, null );
	}

	public DateList<WorkingTime> findAbsences() {
		// No date bounds: all approved absences of this employee.
		return findWorkingTimes( null, null, absenceTypes() );
	}

	public DateList<WorkingTime> findAbsences( Date begin, Date end ) {
		return findWorkingTimes( begin, end, absenceTypes() );
	}

	public DateList<WorkingTime> findAbsences( Date begin, Date end, WorkingTimeType workingTimeType ) {
		// Only the given kind; a null kind yields an empty list and so no records.
		return findWorkingTimes( begin, end, kinds( workingTimeType ) );
	}

	public DateList<WorkingTime> findAppliedForAbsences( Date begin, Date end, WorkingTimeType workingTimeType ) {
		// The kind is mapped to its applied-for counterpart before the search.
		return findWorkingTimes( begin, end, kinds( WorkingTimeType.getAppliedForType( workingTimeType ) ) );
	}

	public DateList<WorkingTime> findDeniedAbsences( Date begin, Date end, WorkingTimeType workingTimeType ) {
		// As with applied-for absences, but mapped to the denied counterpart.
		return findWorkingTimes( begin, end, kinds( WorkingTimeType.getDeniedType( workingTimeType ) ) );
	}

	public DateList<WorkingTime> findVacations() {
		return findVacations( null, null );
	}

	/**
	 * Approved vacation: whole and half days.
	 */
	public DateList<WorkingTime> findVacations( Date begin, Date end ) {
		return findWorkingTimes( begin, end, kinds( WorkingTimeType.HOLIDAY, WorkingTimeType.HALF_VACATION ) );
	}

	public DateList<WorkingTime> findAppliedForVacations( Date begin, Date end ) {
		// Delegates with the whole-day holiday kind only; half-day vacations are not passed here.
		return findAppliedForAbsences( begin, end, WorkingTimeType.HOLIDAY );
	}

	public DateList<WorkingTime> findDeniedVacations( Date begin, Date end ) {
		return findDeniedAbsences( begin, end, WorkingTimeType.HOLIDAY );
	}

	public DateList<WorkingTime> findSparetimeCompensations() {
		return findSparetimeCompensations( null, null );
	}

	public DateList<WorkingTime> findSparetimeCompensations( Date begin, Date end ) {
		// Whole and half spare-time compensation days; other kinds are ignored.
		return findWorkingTimes( begin, end, kinds( WorkingTimeType.SPARE_TIME_COMPENSATION,
				WorkingTimeType.HALF_SPARE_TIME_COMPENSATION ) );
	}

	public DateList<WorkingTime> findAppliedForSparetimeCompensations( Date begin, Date end ) {
		return findAppliedForAbsences( begin, end, WorkingTimeType.SPARE_TIME_COMPENSATION );
	}

	public DateList<WorkingTime> findDeniedSparetimeCompensations( Date begin, Date end ) {
		return findDeniedAbsences( begin, end, WorkingTimeType.SPARE_TIME_COMPENSATION );
	}

	/**
	 * The working times of the kinds named in the filter (comma separated) in days: a full day
	 * counts 1, a half day 0.5, hours count by the working hours per day of the calendar.
	 */
	public DateList<Double> findWorkingTimesInDays( Projectile projectile, Date begin, Date end, String filter ) {
		List<WorkingTimeType> types = new ArrayList<WorkingTimeType>();
		// Filter names are trimmed and unknown ones skipped, so spaces after commas do no harm. If
		// no name is known, the list is empty and the result holds no entries. A null filter is
		// not accepted, because split would throw.
		for ( String name : filter.split( "," ) ) {
			WorkingTimeType type = forName( name.trim() );
			if ( type != null ) {
				types.add( type );
			}
		}

		double hoursPerDay = 0.0;
		DateList<Double> result = new DateListImpl<Double>( begin, end );
		for ( WorkingTime workingTime : findWorkingTimes( begin, end, types ).values() ) {
			double days;
			// Full and half days count fixed amounts regardless of their duration.
			if ( workingTime.getMode() == WorkingTimeMode.FULL_DAY ) {
				days = 1.0;
			}
			else if ( workingTime.getMode() == WorkingTimeMode.HALF_DAY ) {
				days = 0.5;
			}
			else {
				// The calendar is read only once, when the first hour-based record appears; a
				// non-positive value falls back to 8 hours.
				if ( hoursPerDay <= 0.0 ) {
					hoursPerDay = getCalendar().getWorkingHoursDay();
					if ( hoursPerDay <= 0.0 ) {
						hoursPerDay = 8.0;
					}
				}
				// Example: 4 hours against a calendar day of 8 hours counts 0.5 days.
				days = workingTime.getDuration() / hoursPerDay;
			}
			Double before = result.get( workingTime.getDate() );
			// Days on the same date add up; the first value for a date is stored as is.
			result.put( workingTime.getDate(), before == null ? days : before + days );
		}
		return result;
	}

}
