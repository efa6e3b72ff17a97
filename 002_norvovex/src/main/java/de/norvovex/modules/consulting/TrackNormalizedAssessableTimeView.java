package de.norvovex.modules.consulting;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.HAlign;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.tabs.AllTab;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/*
 * <code>TrackNormalizedAssessableTimeView</code> provides a view to edit the normalized assessable working times of the time trackings
 * of an employee within a period.
 * Changed values are stored in the time trackings.
 */

public class TrackNormalizedAssessableTimeView extends BasicView {


	/**
	 * List of time trackings to process.
	 */
	protected CollectionDocument timeTrackings;


	/**
	 * Type, in which way assessable times could be modified.
	 * <br>{@link #SUM}: The assessable time is edited as sum per job and spread over the job's time trackings.
	 * <br>{@link #SINGLE}: The assessable time is edited per single time tracking.
	 */
	protected int type;


	/**
	 * Maximum number of elements per tab.
	 */
	protected int maxElementsPerTab;


	/**
	 * Component for access to the customization.
	 */
	protected Projectile projectile;


	/**
	 * Assessable time is edited as sum per job.
	 */
	public static final int SUM = 1;


	/**
	 * Assessable time is edited per single time tracking.
	 */
	public static final int SINGLE = 2;


	/**
	 * Row of first element.
	 */
	public static final int START_ROW = 4;


	/**
	 * Index of currently displayed tab.
	 */
	protected int currentTab = 0;


	/**
	 * All time trackings for each job's link.
	 */
	protected Hashtable<DocumentLink, ValueList> timeTrackingsForJob;


	/**
	 * All job names.
	 */
	protected ValueList jobNames;


	/**
	 * Tracked and normalized time sums for each job's link.
	 */
	protected Hashtable<DocumentLink, double []> jobData;


	/**
	 * All jobs for job's names.
	 */
	protected Hashtable<String, Vector<Document>> jobsForName;


	/**
	 * Employee names for job keys, cached to avoid repeated lookups.
	 */
	protected Hashtable<String, String> employeeForTimeTracking;


	/**
	 * Estimated working time.
	 */
	protected final double estimatedTime;


	/**
	 * Maximum number of characters displayed per description entry.
	 * Taken from the time tracker configuration, at least 20.
	 */
	private int maxDescriptionLength = 150;


	/**
	 * Configure visual appearance.
	 */
	private VisualConfig visualConfig;


	/**
	 * Delegate action events.
	 */
	private ActionListenerHelper actionListenerHelper = new ActionListenerHelper( this );


	/**
	 * Create new <code>TrackNormalizedAssessableTimeView</code>.
	 * @param application Containing application.
	 * @param begin First date to include.
	 * @param end Last date to include.
	 * @param employeeLink Link to employee to process.
	 * @param type Configures, in which way assessable time could be changed: {@link #SINGLE} or {@link #SUM}.
	 * @param maxElementsPerTab Maximum number of elements per tab for tabbed user interface.
	 */
	public TrackNormalizedAssessableTimeView( Application application, DateTime begin, DateTime end, DocumentLink employeeLink, int type, int maxElementsPerTab ) {
		super( application );

		this.type = type;
		this.maxElementsPerTab = maxElementsPerTab;

		visualConfig = application.getComponentOfType( VisualConfig.class );

		TTConfigAdapter configAdapter =
			application.getComponentOfType( TTConfigAdapter.class );

		TimeTracker ttConfig = configAdapter.getConfig();

		// set variables for time tracking time modifications
		maxDescriptionLength = ttConfig.getMaxDescriptionLength();
		// The description limit is at least 20 because descriptions are cut to this length minus
		// 5, which must stay positive.
		if( maxDescriptionLength < 20 ) {
			maxDescriptionLength = 20;
		}
		employeeForTimeTracking = new Hashtable<String, String>();
		projectile = application.getComponentOfType( Projectile.class );

		// search time trackings of the given employee and period and sort them
		timeTrackings = (CollectionDocument) new CollectionDocumentImpl( application, "", false );
		Sorting s = new Sorting( application );

		// SUM groups by job alone; SINGLE orders by date, then start, then job.
		if( type == SUM ) {
			s.sort( "Job", true );
		} else {
			s.sort( "Date", true );
			s.sort( "Start", true );
			s.sort( "Job", true );
		}

		Query ttQuery = new Query();
		// Access control is off for this query, so every time tracking of the employee in the
		// period is listed regardless of the viewer's rights.
		ttQuery.setAccessControl( false );
		ttQuery.setDocumentType( DocumentType.TIME_TRACKING_DONE );
		ttQuery.add( Query.exp( DocumentType.TIME_TRACKING + ".Job", "->", "Job" ) );
		ttQuery.add( Query.exp( "Job.Employee", "=", new Value( employeeLink ) ) );
		ttQuery.add( Query.exp( DocumentType.TIME_TRACKING + ".Date", ">=", new Value( begin ) ) );
		ttQuery.add( Query.exp( DocumentType.TIME_TRACKING + ".Date", "<=", new Value( end ) ) );
		timeTrackings = application.performQuery( ttQuery );
		timeTrackings.sort( s.getComparator( application ) );

		// calculate SUM versions for the different jobs
		if( type == SUM ) {
			// prepareSum must run before install, because installSum reads jobNames, jobsForName
			// and jobData.
			prepareSum();
		}

		getDocument( true );

		/* Calculate estimated working time:
			<br/>Search, if the employee has defined working time bases from the given begin to the end of the given period and
			uses them to analyze assessable time differences.
		*/
		double estimatedTime = 0;

		employeeLink.setAccessControl( false );

		Document employeeDoc = null;

		try {
			employeeDoc = application.getDocument( employeeLink );
		} catch( AccessException ex ) {
			// couldnt determine employee
		} catch( DatastoreException ex ) {
			application.log( ex );
		}

		if( employeeDoc != null ) {

			Employee empUtil = new Employee( employeeDoc );
			DateTime endInclusive = new DateTime( end );
			// The end date is moved one day forward so the estimate also covers the last day of
			// the period.
			endInclusive.add( Calendar.DATE, 1 );

			try {
				estimatedTime = empUtil.getEstimatedWorkingTime( begin, endInclusive, null, null );
			} catch( DatastoreException ex ) {
				application.log( ex );
			}

			// search for holidays and sickness periods to subtract from estimated time

			Query query = new Query();
			query.setAccessControl( false );
			query.setDocumentType( "WorkingTime" );
			query.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );
			query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
			query.add( Query.exp( "Date", "<=", new Value( end ) ) );
			QueryExpression [] exp = new QueryExpression[ 2 ];
			exp[ 0 ] = Query.exp( "Presence", "=", new Value( WorkingTimeType.HOLIDAY.toString() ) );
			exp[ 1 ] = Query.exp( "Presence", "=", new Value( WorkingTimeType.SICKNESS.toString() ) );
			// The two Presence conditions form a single group, so absences of either kind, holiday
			// or sickness, are found.
			query.add( new QueryExpression( false, exp ) );

			CollectionDocument absences = application.performQuery( query );

			// subtract absence durations
			for( int absIndex = 0; absIndex < absences.getDocumentCount(); absIndex++ ) {
				// Holidays and sickness reduce the expected working time. Example: an 8 h estimate
				// with one 8 h holiday entry gives 0 h.
				estimatedTime -= absences.getDocument( absIndex ).doubleValue( "Duration" );
			}
		}

		// The local is kept apart from the final field, which can only be assigned once, after all
		// lookups and absences are handled.
		this.estimatedTime = estimatedTime;
		install( this.estimatedTime );

		setActionListener( actionListenerHelper );
	}


	/**
	 * Initialize the view's user interface.
	 */
	protected void install( double estimatedTime ) {
		document.clear();
		clear();

		setCaption( application.getCaption( "TrackAssessableTimeView", "TrackNormalizedAssessableTimeView" ) );
		setComponentSpacing( 1 );

		if( timeTrackings.getDocumentCount() == 0 ) {
			// no data
			ViewComponent component = addLabel( 0, 0, 1, 1 );
			( (LabelComponent) component ).setCaption( application.getCaption( "System", "No data found" ) );
		}
		else if( type == SUM ) {
			// SUM functionality is requested
			installSum();
		} else {
			// SINGLE functionality is requested
			installSingle();
		}
		redisplay();
	}


	/**
	 * Use {@link #SINGLE} type for modifications of time trackings.
	 */
	private void installSingle() {

		double assessableTimeSum = 0;
		double trackedTimeSum = 0;
		ViewComponent component = null;
		int row = START_ROW;

		// get number of elements to display
		int elementCounter = 0;

		Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( timeTrackings );

		for( TimeTracking util : timeTrackingUtils ) {

			for( int j = 0; j < util.getPeriodCount(); j++ ) {
				elementCounter ++;
			}
		}

		String tab = null;
		String tabCaption = null;

		// Tabs are only created when the elements do not fit on one page; with tab left null all
		// elements go on the plain layout.
		if( elementCounter > maxElementsPerTab ) {
			tab = "a";
			tabCaption = application.getCaption( "TrackAssessableTimeView", "Elements" ) + " 1-" + maxElementsPerTab;
			this.tabs = new Tabs( new DocumentImpl( application ), AllTab.NONE, this, visualConfig );
			this.tabs.addTab( tab, tabCaption );
		}
		int actualElement = 0;

		// associate job documents with time tracking documents
		Hashtable<DocumentLink, Document> jobForTimeTracking = new Hashtable<DocumentLink, Document>();
		Hashtable<SimpleCompoundComparable, Document> timeTrackingForPeriod = new Hashtable<SimpleCompoundComparable, Document>();
		Hashtable<SimpleCompoundComparable, Integer> indexForPeriod = new Hashtable<SimpleCompoundComparable, Integer>();
		TreeMap<SimpleCompoundComparable, DependentTimePeriod> sortingMap = new TreeMap<SimpleCompoundComparable, DependentTimePeriod>();

		for( TimeTracking util : timeTrackingUtils ) {

			for( int j = 0; j < util.getPeriodCount(); j++ ) {
				DependentTimePeriod dtPeriod = util.getDependentPeriod( j );
				// Periods without a start or a name cannot form a sorting key and are not shown;
				// saveSingle skips them in the same way, so the field indices stay aligned.
				if( dtPeriod.getStart() == null || dtPeriod.getName() == null ) {
					// filter incomplete entries
					continue;
				}
				Document timeTracking = util.getTimeBit( j );
				// The key sorts by start, then name; two periods with equal start and name
				// overwrite each other in all three maps and only the last one is shown.
				SimpleCompoundComparable key = new SimpleCompoundComparable( dtPeriod.getStart(), dtPeriod.getName() );
				timeTrackingForPeriod.put( key, timeTracking );
				// j is the period index inside its TimeTracking, while i counts the displayed
				// rows; together they name the fields, so saveSingle must rebuild the same maps to
				// find them again.
				indexForPeriod.put( key, new Integer( j ) );
				sortingMap.put( key, dtPeriod );
			}
		}

		// create user interface for each sorted period
		int i = 0;
		int j = 0;

		for( Iterator iterator = sortingMap.keySet().iterator(); iterator.hasNext(); ) {

			Color bgColor = row % 2 == 0 ? visualConfig.getShaded1Color() : visualConfig.getShaded2Color();

			SimpleCompoundComparable key = (SimpleCompoundComparable) iterator.next();

			Document timeTracking = timeTrackingForPeriod.get( key );
			j = indexForPeriod.get( key ).intValue();

			String projectDescription = "";
			String jobDescription = null;

			try {
				jobDescription = Links.getFirstKey( application, timeTracking.documentLinkValue( "Job" ) );
			} catch( DataNotFoundException ex ) {
				application.log( ex );
			}

			Document job = null;

			job = getJob( timeTracking, jobForTimeTracking );

			if( job != null ) {
				jobDescription = job.stringValue( "Job" );
				if( !job.getValue( "Description" ).isNull() ) {
					jobDescription = jobDescription + " " + job.stringValue( "Description" );
				}
				jobDescription = StringUtils.change( "\n", " ", jobDescription );
				// The description is cut to maxDescriptionLength - 5 characters and "... " is
				// appended; maxDescriptionLength is at least 20, so the cut length is at least 15.
				if( jobDescription.length() > maxDescriptionLength - 5 ) {
					jobDescription = jobDescription.substring( 0, maxDescriptionLength - 5 ) + "... ";
				}
				if( !job.getValue( "Project" ).isNull() ) {
					DocumentLink projectLink = job.documentLinkValue( "Project" );
					projectLink.setAccessControl( false );
					projectDescription = application.getCaption( projectLink, false );
					if( projectDescription.length() > maxDescriptionLength - 5 ) {
						projectDescription = projectDescription.substring( 0, maxDescriptionLength - 5 ) + "... ";
					}
				}
			}

			actualElement++;

			int column = 0;

			// display job's date
			component = addLabel( column++, row, 1, 1, tab );
			component.setBackgroundColor( bgColor );
			( (LabelComponent) component ).setCaption( timeTracking.stringValue( "Date" ) );
			// display project description
			component = addLabel( column++, row, 1, 1, tab );
			component.setBackgroundColor( bgColor );
			( (LabelComponent) component ).setCaption( projectDescription );
			// display job description
			component = addLabel( column++, row, 1, 1, tab );
			component.setBackgroundColor( bgColor );
			( (LabelComponent) component ).setCaption( jobDescription );
			// display employee's name
			component = addLabel( column++, row, 1, 1, tab );
			component.setBackgroundColor( bgColor );

			String employeeName = getEmployeeName( timeTracking );

			( (LabelComponent) component ).setCaption( employeeName );

			// display job's start
			component = addLabel( column++, row, 1, 1, tab );
			component.setBackgroundColor( bgColor );
			// Start and End are stored as four-digit strings, hours followed by minutes ("0930" gives
			// 09:30); a time bit booked as hours only has neither.
			DateTime start = de.norvovex.tracking_2.util.TimeBitUtils.getStart( timeTracking );

			// display job's end
			DateTime end = de.norvovex.tracking_2.util.TimeBitUtils.getEnd( timeTracking );

			// Without a start or end its cell stays empty; the padding keeps two digits, as in 9
			// and 5 shown as "09:05".
			if( start != null ) {
				String hours = "" + start.get( Calendar.HOUR_OF_DAY );
				if( hours.length() < 2 ) {
					hours = "0" + hours;
				}
				String minutes = "" + start.get( Calendar.MINUTE );
				if( minutes.length() < 2 ) {
					minutes = "0" + minutes;
				}
				( (LabelComponent) component ).setCaption( hours + ":" + minutes );
			}
			component = addLabel( column++, row, 1, 1, tab );
			component.setBackgroundColor( bgColor );
			if( end != null ) {
				String hours = "" + end.get( Calendar.HOUR_OF_DAY );
				if( hours.length() < 2 ) {
					hours = "0" + hours;
				}
				String minutes = "" + end.get( Calendar.MINUTE );
				if( minutes.length() < 2 ) {
					minutes = "0" + minutes;
				}
				( (LabelComponent) component ).setCaption( hours + ":" + minutes );
			}

			// display job's time
			component = addLabel( column++, row, 1, 1, tab );
			component.setBackgroundColor( bgColor );
			Value timeValue = new Value( timeTracking.doubleValue( "Time" ) );

			String timeString = StringUtils.formatDuration( timeValue.doubleValue(), 2, DurationDisplayStyle.CLASSIC );
			( (LabelComponent) component ).setCaption( timeString + " h" );

			double assessableTime = timeTracking.doubleValue( "NormalizedTime" );
			assessableTimeSum += assessableTime;
			double trackedTime = timeTracking.doubleValue( "Time" );
			trackedTimeSum += trackedTime;

			// store values in the document's fields
			document.addValue( "AssessableTime_" + i + "_" + j, new Value( assessableTime ), false );
			document.setProperty( "AssessableTime_" + i + "_" + j, "SubType", new Value( "DURATION" ) );
			document.setProperty( "AssessableTime_" + i + "_" + j, "ShowDays", new Value( false ) );

			document.addValue( "Note_" + i + "_" + j, unescapedNote( timeTracking.getValue( "Note" ) ), false );
			document.addValue( "InternalNote_" + i + "_" + j, unescapedNote( timeTracking.getValue( "InternalNote" ) ), false );

			// display job's assessable time
			component = createViewComponent( (byte) 3, "AssessableTime_" + i + "_" + j, column++, row, 1, 1, tab );
			component.setBackgroundColor( bgColor );
			component.setListMode( true );


			component = createViewComponent( (byte) 3, "Note_" + i + "_" + j, column++, row, 1, 1, tab );
			component.setBackgroundColor( bgColor );

			component = createViewComponent( (byte) 3, "InternalNote_" + i + "_" + j, column++, row, 1, 1, tab );
			component.setBackgroundColor( bgColor );


			row ++;

			// Once maxElementsPerTab elements are placed a new tab starts at START_ROW. Example:
			// with 20 per tab, element 20 opens the tab captioned 21-40. This tab is added even
			// when element 20 is the last one.
			if( tab != null && actualElement % maxElementsPerTab == 0 ) {
				tab = "" + actualElement;
				tabCaption = application.getCaption( "TrackAssessableTimeView", "Elements" ) + " " + ( actualElement + 1 ) + "-" + ( actualElement + maxElementsPerTab );
				this.tabs.addTab( tab, tabCaption );
				row = START_ROW;
			}
			i++;
		}

		// design header
		Color listHeaderColor = visualConfig.getListHeaderColor();

		if( this.tabs != null ) {
			for( int t = 0; t < this.tabs.getTabCount(); t++ ) {
				// create header for every single tab

				this.tabs.select( t );
				component = createViewComponent( (byte) 6, "Tabs", 0, 1, 9, 1 );
				component.setBackgroundColor( visualConfig.getTabsBackgroundColor() );

				int x = 0;
				component = addLabel( x ++, 2, 1, 1 );
				( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Date" ) );
				component.setBackgroundColor( listHeaderColor );
				component = addLabel( x ++, 2, 1, 1 );
				( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Project" ) );
				component.setBackgroundColor( listHeaderColor );
				component = addLabel( x ++, 2, 1, 1 );
				( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Job" ) );
				component.setBackgroundColor( listHeaderColor );
				component = addLabel( x ++, 2, 1, 1 );
				( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Employee" ) );
				component.setBackgroundColor( listHeaderColor );
				component = addLabel( x ++, 2, 1, 1 );
				( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Begin" ) );
				component.setBackgroundColor( listHeaderColor );
				component = addLabel( x ++, 2, 1, 1 );
				( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "End" ) );
				component.setBackgroundColor( listHeaderColor );
				component = addLabel( x ++, 2, 1, 1 );
				( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Time" ) );
				component.setBackgroundColor( listHeaderColor );
				component = addLabel( x ++, 2, 1, 1 );
				( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "NormalizedTime" ) );
				component.setBackgroundColor( listHeaderColor );
				component = addLabel( x ++, 2, 1, 1 );
				( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Note" ) );
				component.setBackgroundColor( listHeaderColor );
				component = addLabel( x ++, 2, 1, 1 );
				( (LabelComponent) component ).setCaption( application.getCaption( "Document", "InternalNote" ) );
				component.setBackgroundColor( listHeaderColor );

				// button saves changes
         component = createViewComponent( (byte) 2, "Save", 0, 0, 1, 1 );
				( (LabelComponent) component ).setToolTip( application.getCaption( "TrackAssessableTimeView", "Save" ) );
				( (LabelComponent) component ).setImage( "save_b1_lightgray_22.gif" );
				( (ButtonComponent) component ).setOnAction( "actionEvent:SaveSingle" );

				// The sums start a fixed distance below the last row of a full tab, so every tab
				// shows them at the same height.
				int bottomRow = elementCounter;

				if( bottomRow > maxElementsPerTab ) {
					// a tab shows at most maxElementsPerTab elements
					bottomRow = maxElementsPerTab;
				}
				sumsForSingle( bottomRow, trackedTimeSum, assessableTimeSum );
			}
			this.tabs.select( currentTab );
		} else {
			// no tabs
			// create header
			int x = 0;
			component = addLabel( x ++, 2, 1, 1 );
			( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Date" ) );
			component.setBackgroundColor( listHeaderColor );
			component = addLabel( x ++, 2, 1, 1 );
			( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Project" ) );
			component.setBackgroundColor( listHeaderColor );
			component = addLabel( x ++, 2, 1, 1 );
			( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Job" ) );
			component.setBackgroundColor( listHeaderColor );
			component = addLabel( x ++, 2, 1, 1 );
			( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Employee" ) );
			component.setBackgroundColor( listHeaderColor );
			component = addLabel( x ++, 2, 1, 1 );
			( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Begin" ) );
			component.setBackgroundColor( listHeaderColor );
			component = addLabel( x ++, 2, 1, 1 );
			( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "End" ) );
			component.setBackgroundColor( listHeaderColor );
			component = addLabel( x ++, 2, 1, 1 );
			( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Time" ) );
			component.setBackgroundColor( listHeaderColor );
			component = addLabel( x ++, 2, 1, 1 );
			( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "NormalizedTime" ) );
			component.setBackgroundColor( listHeaderColor );
			component = addLabel( x ++, 2, 1, 1 );
			( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Note" ) );
			component.setBackgroundColor( listHeaderColor );
			component = addLabel( x ++, 2, 1, 1 );
			( (LabelComponent) component ).setCaption( application.getCaption( "Document", "InternalNote" ) );
			component.setBackgroundColor( listHeaderColor );

			// button saves changes
         component = createViewComponent( (byte) 2, "Save", 0, 0, 1, 1 );
			( (LabelComponent) component ).setToolTip( application.getCaption( "TrackAssessableTimeView", "Save" ) );
			( (LabelComponent) component ).setImage( "save_b1_lightgray_22.gif" );
			( (ButtonComponent) component ).setOnAction( "actionEvent:SaveSingle" );

			int bottomRow = elementCounter;

			if( bottomRow > maxElementsPerTab ) {
				// a tab shows at most maxElementsPerTab elements
				bottomRow = maxElementsPerTab;
			}
			sumsForSingle( bottomRow, trackedTimeSum, assessableTimeSum );
		}
	}


	/**
	 * Display the sums for {@link #SINGLE} type.
	 */
	private void sumsForSingle( int bottomRow, double trackedTimeSum, double assessableTimeSum ) {
		// The offset of 5 places the sums below the header rows and START_ROW, leaving a gap after
		// the last element.
		bottomRow += 5;
		ViewComponent component = addLabel( 3, bottomRow, 4, 1 );
		( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Estimated time" ) + ":" );
		( (LabelComponent) component ).setBold( true );
		component = addLabel( 7, bottomRow, 1, 1 );

		String timeString = StringUtils.formatDuration( this.estimatedTime, 2, DurationDisplayStyle.CLASSIC );
		( (LabelComponent) component ).setCaption( timeString + " h" );

		( (LabelComponent) component ).setHAlign( HAlign.RIGHT );
		( (LabelComponent) component ).setBold( true );
		bottomRow += 2;
		component = addLabel( 3, bottomRow, 4, 1 );
		( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "TrackedTime" ) + ":" );
		( (LabelComponent) component ).setBold( true );
		component = addLabel( 7, bottomRow, 1, 1 );
		timeString = StringUtils.formatDuration( trackedTimeSum, 2, DurationDisplayStyle.CLASSIC );
		( (LabelComponent) component ).setCaption( timeString + " h" );
		( (LabelComponent) component ).setHAlign( HAlign.RIGHT );
		( (LabelComponent) component ).setBold( true );
		bottomRow += 2;
		component = addLabel( 3, bottomRow, 4, 1 );
		( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "NormalizedTime" ) + ":" );
		( (LabelComponent) component ).setBold( true );
		component = addLabel( 7, bottomRow, 1, 1 );
		timeString = StringUtils.formatDuration( assessableTimeSum, 2, DurationDisplayStyle.CLASSIC );
		( (LabelComponent) component ).setCaption( timeString + " h" );
		( (LabelComponent) component ).setHAlign( HAlign.RIGHT );
		( (LabelComponent) component ).setBold( true );
		bottomRow += 2;
	}


	/**
	 * Button action to perform after the save button was pushed for {@link #SINGLE} type.
	 */
	public void saveSingle( ActionEvent event, View view ) {
		try {
			if( this.tabs != null ) {
				this.currentTab = this.tabs.getSelectedTabIndex();
			}
			this.saveSingle();
			// install rebuilds the whole view from the documents in timeTrackings, and currentTab,
			// taken just before, reselects the tab the user was on.
			this.install( estimatedTime );
		} catch( Exception ex ) {
			application.show( ex );
		}
	}


	/**
	 * Button action to perform after the save button was pushed for {@link #SUM} type.
	 */
	public void saveSum( ActionEvent event, View view ) {
		try {
			if( this.tabs != null ) {
				this.currentTab = this.tabs.getSelectedTabIndex();
			}
			this.saveSum();
			// prepareSum must run again after saving so jobData holds the stored sums; otherwise a
			// second save would compare against stale values.
			this.prepareSum();
			this.install( estimatedTime );
		} catch( Exception ex ) {
			application.show( ex );
		}
	}


	/**
	 * Add a label with no caption to  the layout.
	 * @param x		left X position.
	 * @param y		top Y position.
	 * @param w		Number of columns.
	 * @param h		Number of rows.
	 */
	private ViewComponent addLabel( int x, int y, int w, int h ) {
		return addLabel( new Geometry( w, h, x, y ), (String) null );
	}


	/**
	 * Add a label with no caption to the given tab of the layout.
	 * @param x			left X position.
	 * @param y			top Y position.
	 * @param w		Number of columns.
	 * @param h		Number of rows.
	 * @param tab	Identifier of the tab, to place the element on.
	 */
	private ViewComponent addLabel( int x, int y, int w, int h, String tab ) {
		return this.add( (byte) 1, null, new Geometry( w, h, x, y ), null, tab );
	}


	/**
	 * Save assessable times entries for {@link #SINGLE} type.
	 * @throws DatastoreException database exception
	 * @throws ApplicationException application exception
	 */
	private void saveSingle() throws DatastoreException, ApplicationException {

		Hashtable<SimpleCompoundComparable, Document> timeTrackingForPeriod = new Hashtable<SimpleCompoundComparable, Document>();
		Hashtable<SimpleCompoundComparable, Integer> indexForPeriod = new Hashtable<SimpleCompoundComparable, Integer>();
		TreeMap<SimpleCompoundComparable, DependentTimePeriod> sortingMap = new TreeMap<SimpleCompoundComparable, DependentTimePeriod>();
		Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( timeTrackings );

		for( TimeTracking util : timeTrackingUtils ) {
			for( int j = 0; j < util.getPeriodCount(); j++ ) {
				DependentTimePeriod dtPeriod = util.getDependentPeriod( j );
				if( dtPeriod.getStart() == null || dtPeriod.getName() == null ) {
					continue;
				}
				Document timeTracking = util.getTimeBit( j );
				SimpleCompoundComparable key = new SimpleCompoundComparable( dtPeriod.getStart(), dtPeriod.getName() );
				timeTrackingForPeriod.put( key, timeTracking );
				indexForPeriod.put( key, new Integer( j ) );
				sortingMap.put( key, dtPeriod );
			}
		}

		int i = 0;
		int j = 0;

		for( Iterator iterator = sortingMap.keySet().iterator(); iterator.hasNext(); ) {

			SimpleCompoundComparable key = (SimpleCompoundComparable) iterator.next();
			Document timeTracking = timeTrackingForPeriod.get( key );
			j = indexForPeriod.get( key ).intValue();
			boolean changes = false;

			// take changed assessable time from the document

			if( document.doubleValue( "AssessableTime_" + i + "_" + j ) != timeTracking.doubleValue( "NormalizedTime" ) ) {
				// A negative edited time is stored as zero, the same bound updateSum applies to
				// job sums.
				if( document.doubleValue( "AssessableTime_" + i + "_" + j ) < 0 ) {
					timeTracking.setValue( "NormalizedTime", 0.0 );
				} else {
					timeTracking.setValue( "NormalizedTime", document.doubleValue( "AssessableTime_" + i + "_" + j ) );
				}
				changes = true;
			}

			String entryNote = document.stringValue( "Note_" + i + "_" + j );

			// A note counts as changed when the edited text differs, or when the field is empty
			// but the stored note is not; an empty field is then stored as an empty string.
			String storedNote = unescapedNote( timeTracking.getValue( "Note" ) ).stringValue();
			if( entryNote != null && !entryNote.equals( storedNote ) || entryNote == null && storedNote != null ) {
				changes = true;
				String notePeriod = document.stringValue( "Note_" + i + "_" + j );
				if( notePeriod == null ) {
					notePeriod = "";
				}

				// Backslashes are doubled before line breaks become "\n", so a literal backslash
				// followed by n stays distinct from an encoded line break.
				notePeriod = StringUtils.change( "\\", "\\\\", notePeriod );
				notePeriod = StringUtils.change( "\n", "\\n", notePeriod );

				timeTracking.setValue( "Note", notePeriod );
			}

			String entryIntNote = document.stringValue( "InternalNote_" + i + "_" + j );

			String storedIntNote = unescapedNote( timeTracking.getValue( "InternalNote" ) ).stringValue();
			if( entryIntNote != null && !entryIntNote.equals( storedIntNote ) || entryIntNote == null && storedIntNote != null ) {
				changes = true;
				String notePeriod = document.stringValue( "InternalNote_" + i + "_" + j );
				if( notePeriod == null ) {
					notePeriod = "";
				}

				notePeriod = StringUtils.change( "\\", "\\\\", notePeriod );
				notePeriod = StringUtils.change( "\n", "\\n", notePeriod );

				timeTracking.setValue( "InternalNote", notePeriod );
			}

			// Only changed time trackings are written to the store.
			if( changes ) {
				timeTracking.save( true );
			}
			i++;
		}
	}


	/**
	 * Create user interface for {@link #SUM} type.
	 */
	private void installSum() {
		ViewComponent component = null;
		int row = START_ROW;

		// get number of elements per tab
		int elementCounter = 0;

		for( int i = 0; i < jobNames.size(); i++ ) {
			String jobName = jobNames.get( i ).stringValue();
			Vector jobs = (Vector) jobsForName.get( jobName );
			elementCounter += jobs.size();
		}

		String tab = null;
		String tabCaption = null;

		if( elementCounter > maxElementsPerTab ) {
			tab = "a";
			tabCaption = application.getCaption( "TrackAssessableTimeView", "Elements" ) + " 1-" + maxElementsPerTab;
			this.tabs = new Tabs( new DocumentImpl( application ), AllTab.NONE, this, visualConfig );
			this.tabs.addTab( tab, tabCaption );
		}

		double assessableTimeSum = 0.0;
		double trackedTimeSum = 0.0;

		int actualElement = 0;

		for( int i = 0; i < jobNames.size(); i++ ) {

			String jobName = jobNames.get( i ).stringValue();
			Vector jobs = (Vector) jobsForName.get( jobName );

			for( int j = 0; j < jobs.size(); j++ ) {

				actualElement++;

				Color bgColor = row % 2 == 0 ? visualConfig.getShaded1Color() : visualConfig.getShaded2Color();
				Document job = (Document) jobs.elementAt( j );
				DocumentLink jobLink = new DocumentLink( job );

				component = addLabel( 0, row, 1, 1, tab );
				component.setBackgroundColor( bgColor );
				( (LabelComponent) component ).setCaption( jobName );

				component = addLabel( 1, row, 1, 1, tab );
				component.setBackgroundColor( bgColor );
				String employeeName = "";
				if( !job.getValue( "Employee" ).isNull() ) {
					DocumentLink employeeLink = job.documentLinkValue( "Employee" );
					employeeLink.setAccessControl( false );
					employeeName = application.getCaption( employeeLink, false );
				}
				( (LabelComponent) component ).setCaption( employeeName );

				double[] times = jobData.get( jobLink );

				trackedTimeSum += times[ 0 ];
				assessableTimeSum += times[ 1 ];

				Value timeValue1 = new Value( times[ 1 ] );
				document.addValue( "JobAssessableTime_" + i + "_" + j, timeValue1, false );
				document.setProperty( "JobAssessableTime_" + i + "_" + j, "SubType", new Value( "DURATION" ) );
				document.setProperty( "JobAssessableTime_" + i + "_" + j, "ShowDays", new Value( false ) );
				component = addLabel( 2, row, 1, 1, tab );
				component.setBackgroundColor( bgColor );
				Value timeValue = new Value( times[ 0 ] );

				String timeString = StringUtils.formatDuration( timeValue.doubleValue(), 2, DurationDisplayStyle.CLASSIC );

				( (LabelComponent) component ).setCaption( timeString + " h" );
				component = createViewComponent( (byte) 3, "JobAssessableTime_" + i + "_" + j, 3, row, 1, 1, tab );
				component.setBackgroundColor( bgColor );
				( (FieldComponent) component ).setTextColumns( 7 );
				component.setListMode( true );

				row++;

				if( tab != null && actualElement % maxElementsPerTab == 0 ) {
					tab = "" + actualElement;
					tabCaption = application.getCaption( "TrackAssessableTimeView", "Elements" ) + " " + ( actualElement + 1 ) + "-" + ( actualElement + maxElementsPerTab );
					this.tabs.addTab( tab, tabCaption );
					row = START_ROW;
				}
			}
		}
		Color listHeaderColor = visualConfig.getListHeaderColor();

		// button saves changes
		component = createViewComponent( (byte) 2, "Save", 0, 0, 1, 1 );
		( (LabelComponent) component ).setToolTip( application.getCaption( "TrackAssessableTimeView", "Save" ) );
		( (LabelComponent) component ).setImage( "save_b1_lightgray_22.gif" );
		( (ButtonComponent) component ).setOnAction( "actionEvent:SaveSum" );

		if( this.tabs != null ) {
			for( int i = 0; i < this.tabs.getTabCount(); i++ ) {
				this.tabs.select( i );
				component = createViewComponent( (byte) 6, "Tabs", 0, 1, 5, 1 );
				component.setBackgroundColor( visualConfig.getTabsBackgroundColor() );

				// create header
				int x = 0;
				component = addLabel( x ++, 2, 1, 1 );
				component.setBackgroundColor( listHeaderColor );
				( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Job" ) );
				component = addLabel( x ++, 2, 1, 1 );
				component.setBackgroundColor( listHeaderColor );
				( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Employee" ) );
				component = addLabel( x ++, 2, 1, 1 );
				component.setBackgroundColor( listHeaderColor );
				( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "TrackedTime" ) );
				component = addLabel( x ++, 2, 1, 1 );
				component.setBackgroundColor( listHeaderColor );
				( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "NormalizedTime" ) );

				int bottomRow = elementCounter;

				if( bottomRow > maxElementsPerTab ) {
					bottomRow = maxElementsPerTab;
				}
				sumsForSum( bottomRow, trackedTimeSum, assessableTimeSum );
			}
			this.tabs.select( currentTab );
		} else {
			// create header
			int x = 0;
			component = addLabel( x ++, 2, 1, 1 );
			component.setBackgroundColor( listHeaderColor );
			( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Job" ) );
			component = addLabel( x ++, 2, 1, 1 );
			component.setBackgroundColor( listHeaderColor );
			( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Employee" ) );
			component = addLabel( x ++, 2, 1, 1 );
			component.setBackgroundColor( listHeaderColor );
			( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Time" ) );
			component = addLabel( x ++, 2, 1, 1 );
			component.setBackgroundColor( listHeaderColor );
			( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "NormalizedTime" ) );

			int bottomRow = elementCounter;

			if( bottomRow > maxElementsPerTab ) {
				bottomRow = maxElementsPerTab;
			}
			sumsForSum( bottomRow, trackedTimeSum, assessableTimeSum );
		}
	}


	/**
	 * Display the sums for {@link #SUM} type.
	 */
	private void sumsForSum( int bottomRow, double trackedTimeSum, double assessableTimeSum ) {
		bottomRow += 5;
		ViewComponent component = addLabel( 1, bottomRow, 2, 1 );
		( (LabelComponent) component ).setBold( true );
		( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "Estimated time" ) + ":" );
		component = addLabel( 3, bottomRow, 1, 1 );
		( (LabelComponent) component ).setBold( true );
		( (LabelComponent) component ).setCaption( StringUtils.printPrecision( this.estimatedTime, 2 ) + " h" );
		( (LabelComponent) component ).setHAlign( HAlign.RIGHT );
		bottomRow += 2;

		component = addLabel( 1, bottomRow, 2, 1 );
		( (LabelComponent) component ).setBold( true );
		( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "TrackedTime" ) + ":" );
		component = addLabel( 3, bottomRow, 1, 1 );
		( (LabelComponent) component ).setBold( true );
		( (LabelComponent) component ).setCaption( StringUtils.printPrecision( trackedTimeSum, 2 ) + " h" );
		( (LabelComponent) component ).setHAlign( HAlign.RIGHT );

		bottomRow += 2;
		component = addLabel( 1, bottomRow, 2, 1 );
		( (LabelComponent) component ).setBold( true );
		( (LabelComponent) component ).setCaption( application.getCaption( "TrackAssessableTimeView", "NormalizedTime" ) + ":" );
		component = addLabel( 3, bottomRow, 1, 1 );
		( (LabelComponent) component ).setBold( true );
		( (LabelComponent) component ).setCaption( StringUtils.printPrecision( assessableTimeSum, 2 ) + " h" );
		( (LabelComponent) component ).setHAlign( HAlign.RIGHT );
		bottomRow += 2;
	}


	/**
	 * Save assessable times for {@link #SUM} type.
	 * @throws DatastoreException database exception
	 * @throws ApplicationException application exception
	 */
	private void saveSum() throws DatastoreException, ApplicationException {
		// The indices i and j must walk jobNames and jobsForName in the same order as installSum,
		// because the field names JobAssessableTime_i_j were built from them.
		for( int i = 0; i < jobNames.size(); i++ ) {

			String jobName = jobNames.get( i ).stringValue();
			Vector jobs = (Vector) jobsForName.get( jobName );

			for( int j = 0; j < jobs.size(); j++ ) {

				Document job = (Document) jobs.elementAt( j );
				DocumentLink jobLink = new DocumentLink( job );

				double[] times = jobData.get( jobLink );

				double assessableTime = document.doubleValue( "JobAssessableTime_" + i + "_" + j );

				// Only jobs whose edited sum differs from the sum read in prepareSum are
				// redistributed; the exact comparison of doubles means an unchanged field causes
				// no write.
				if( assessableTime != times[ 1 ] ) {
					// update assessable time of the current job for the given list of time trackings
					updateSum( jobLink, assessableTime, times[ 1 ] );
				}
			}
		}
	}


	/**
	 * Update {@link #SUM} elements assessable times.
	 * Distributes the modified sum of a job over its single time trackings
	 * and ensures, that the sum is correct afterwards.
	 * Updated elements are directly stored in the database.
	 * @param jobLink Link to the job to modify.
	 * @param assessableTime new assessable sum for the given job.
	 * @param assessableTimeOld old assessable sum for the given job.
	 * @throws DatastoreException database exception
	 * @throws ApplicationException application exception
	 */
	private void updateSum( DocumentLink jobLink, double assessableTime, double assessableTimeOld )
	throws DatastoreException, ApplicationException {

			// The list holds links, not documents; each pass below reloads the time trackings, so
			// values saved by an earlier pass are the ones read by the next.
			ValueList tts = timeTrackingsForJob.get( jobLink );
		DocumentLink ttLink;
		Document timeTracking;
		double modifier;
		int i;

		// A negative target sum is treated as zero, so the reduction path then clears all
		// normalized time of the job.
		if( assessableTime < 0 ) {
			assessableTime = 0;
		}
		// The sign of the difference chooses between the reduction path, which clamps at zero, and
		// the increase path, which spreads the difference evenly.
		modifier = assessableTime - assessableTimeOld;

		if( modifier < 0 ) {
			
			/* Decrease assessable time:
				<br>The reduction is spread evenly over the time trackings.
				Time trackings whose normalized time is smaller than their share are excluded repeatedly,
				their normalized time is subtracted from the reduction and they are set to zero.
			*/
			modifier *= -1;

			// count time trackings per normalized time
			Hashtable<Double, Integer> timeMap = new Hashtable<Double, Integer>();
			int counter = 0;

			// if time modification is needed put all modifiable time trackings in the hashtable
			for( i = 0; i < tts.size(); i++ ) {
				try {
					ttLink = tts.get( i ).documentLinkValue();
					ttLink.setAccessControl( false );
					timeTracking = application.getDocument( ttLink );
					counter ++;
					Double timeIndex = new Double( timeTracking.doubleValue( "NormalizedTime" ) );
					Integer timeCounter = timeMap.get( timeIndex );
					if( timeCounter == null ) {
						timeMap.put( timeIndex, new Integer( 1 ) );
					} else {
						timeMap.put( timeIndex, new Integer( timeCounter.intValue() + 1 ) );
					}
				} catch( DatastoreException ex ) {
					application.log( ex );
				} catch( AccessException ex ) {
					// skip inaccessible time trackings
				}
			}

			boolean insufficientTimesFound = false;

			// exclude time trackings whose normalized time is smaller than their share
			do {
				insufficientTimesFound = false;
				// Each pass splits the remaining reduction evenly; a normalized time smaller than
				// its share cannot carry it, so that whole group is dropped, its time is taken off
				// the reduction and the share is recomputed. Example: reducing 6 h over times 1,
				// 4, 7 gives a share of 2; the 1 h entry is dropped, leaving 5 h over two entries,
				// a share of 2.5.
				double localModifier = modifier / counter;
				Enumeration timeAmounts = timeMap.keys();

				while( timeAmounts.hasMoreElements() ) {
					Double time = (Double) timeAmounts.nextElement();
					if( time < localModifier ) {
						int localCounter = timeMap.get( time ).intValue();
						// If every group is removed, counter reaches zero and the following
						// division yields infinity or NaN rather than an exception.
						counter -= localCounter;
						modifier -= localCounter * time.doubleValue();
						localModifier = modifier / counter;
						insufficientTimesFound = true;
						timeMap.remove( time );
						// The loop restarts after each removal because the share has grown and
						// groups already checked may now be too small as well.
						break;
					}
				}
			} while( insufficientTimesFound );

			// From here on modifier is the per-entry reduction. Entries dropped in the loop above
			// still fall below it and are set to zero in the next loop, which matches subtracting
			// their whole time.
			modifier /= counter;

			// process tracks if all found times are sufficient
			for( i = 0; i < tts.size(); i++ ) {
				try {
					ttLink = tts.get( i ).documentLinkValue();
					ttLink.setAccessControl( false );
					timeTracking = application.getDocument( ttLink );
					// Normalized time never goes below zero; an entry smaller than its share is
					// cleared instead.
					if( timeTracking.doubleValue( "NormalizedTime" ) < modifier ) {
						timeTracking.setValue( "NormalizedTime", 0.0 );
					} else {
						timeTracking.setValue( "NormalizedTime", timeTracking.doubleValue( "NormalizedTime" ) - modifier );
					}
					timeTracking.save( true );
				} catch( DatastoreException ex ) {
					application.log( ex );
				} catch( AccessException ex ) {
					// skip inaccessible time trackings
				}
			}
		} else {
			/* Increase assessable time:
				<br>Spread difference evenly over the single work times.
			*/

			int counter = 0;

			for( i = 0; i < tts.size(); i++ ) { // process all time trackings belonging to the current job
				ttLink = tts.get( i ).documentLinkValue();
				ttLink.setAccessControl( false );
				try {
					timeTracking = application.getDocument( ttLink );
					counter ++;
				} catch( AccessException ex ) {
					// skip inaccessible time trackings
				}
			}
			// Only time trackings that could be loaded are counted, yet the loop below adds the
			// share to every loadable entry, so the two loops must stay consistent. Example:
			// adding 3 h over three entries adds 1 h to each.
			modifier /= counter;
			for( i = 0; i < tts.size(); i++ ) {
				try {
					ttLink = tts.get( i ).documentLinkValue();
					ttLink.setAccessControl( false );
					timeTracking = application.getDocument( ttLink );
					timeTracking.setValue( "NormalizedTime", timeTracking.doubleValue( "NormalizedTime" ) + modifier );
					timeTracking.save( true );
				} catch( AccessException ex ) {
					// skip inaccessible time trackings
				}
			}
		}

		// check, if sum of normalized times matches input data
		double assessableTimeNow = 0.0;
		// The sum is read back from the store because the even split and the clamping at zero can
		// leave the total off by rounding or by the cleared entries.
		for( i = 0; i < tts.size(); i++ ) {
			try {
				ttLink = tts.get( i ).documentLinkValue();
				ttLink.setAccessControl( false );
				timeTracking = application.getDocument( ttLink );
				assessableTimeNow += timeTracking.doubleValue( "NormalizedTime" );
			} catch( AccessException ex ) {
				// skip inaccessible time trackings
			}
		}
		// Any remaining difference goes into a single time tracking: the first one large enough to
		// absorb a reduction, or the first one for an increase.
		if( assessableTimeNow != assessableTime ) {
			// add or remove difference in one of the time trackings of the current job
			modifier = assessableTime - assessableTimeNow;

			for( i = 0; i < tts.size(); i++ ) {
				try {
					ttLink = tts.get( i ).documentLinkValue();
					ttLink.setAccessControl( false );
					timeTracking = application.getDocument( ttLink );
					// A reduction is applied only to an entry whose normalized time exceeds it, so
					// no value turns negative; if none qualifies the difference stays.
					if( modifier < 0 && timeTracking.doubleValue( "NormalizedTime" ) > -modifier ) {
						timeTracking.setValue( "NormalizedTime", timeTracking.doubleValue( "NormalizedTime" ) + modifier );
						timeTracking.save( true );
						break;
					} else if( modifier > 0 ) {
						timeTracking.setValue( "NormalizedTime", timeTracking.doubleValue( "NormalizedTime" ) + modifier );
						timeTracking.save( true );
						break;
					}
				} catch( AccessException ex ) {
					// skip inaccessible time trackings
				}
			}
		}
	}


	/**
	 * Store all needed working times in the <code>jobNames</code>, <code>jobsForName</code>,
	 * <code>jobData</code> and <code>timeTrackingsForJob</code> variables needed by the <code>SUM</code> user interface.
	 */
	private void prepareSum() {
		timeTrackingsForJob = new Hashtable<DocumentLink, ValueList>();
		jobsForName = new Hashtable<String, Vector<Document>>();
		jobData = new Hashtable<DocumentLink, double []>();
		jobNames = new ValueListImpl( application );
		jobNames.sort( application.getDescriptiveSorting() );

		Hashtable<String, Document> jobDocuments = new Hashtable<String, Document>();

		if( timeTrackings == null ) {

			return;
		}

		for( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
			Document timeTracking = timeTrackings.getDocument( i );

			String jobName = null;

			try {
				jobName = Links.getFirstKey( application, timeTracking.documentLinkValue( "Job" ) );
			} catch( DataNotFoundException ex ) {
				application.log( ex );
			}

			// Jobs are looked up once per first key; on a failed lookup nothing is cached, so the
			// query runs again for each later time tracking of that job.
			if( jobDocuments.get( jobName ) == null ) {

				Query q = new Query();

				q.setDocumentType( "Job" );
				q.add( Query.exp( "Job", "=", new Value( jobName ) ) );

				CollectionDocument jobs = application.performQuery( q );
				// Zero or several matching jobs count as an error, and the time tracking is left
				// out of the sums.
				if( jobs.getDocumentCount() != 1 ) {
					application.handleException( new ApplicationException( new LocalizedString( "Error", "No Job '$0' found", jobName ) ) );

					continue;
				}

				Document job = jobs.getDocument( 0 );
				jobDocuments.put( jobName, job );

				// build job description
				String jobDescription = job.getDisplayName( false );
				Document config = projectile.getCustomization( "Projectile" );
				// When the customization flag is set, the job key and description replace the
				// display name, with line breaks flattened and the text cut to
				// maxDescriptionLength - 5 characters plus "... ".
				if( config != null && config.hasValue( "AssessableTime_Job_Description" ) && config.booleanValue( "AssessableTime_Job_Description" ) ) {
					jobDescription = job.stringValue( "Job" );
					if( !job.getValue( "Description" ).isNull() ) {
						jobDescription = jobDescription + " " + job.stringValue( "Description" );
					}
					jobDescription = StringUtils.change( "\n", " ", jobDescription );
					if( jobDescription.length() > maxDescriptionLength - 5 ) {
						jobDescription = jobDescription.substring( 0, maxDescriptionLength - 5 ) + "... ";
					}
				}

				// jobNames and jobsForName use the description as key, so jobs with the same
				// description share one name entry and are listed together.
				Vector<Document> jobList = jobsForName.get( jobDescription );
				if( jobList == null ) {
					jobNames.add( new Value( jobDescription ) );
					jobList = new Vector<Document>();
					jobsForName.put( jobDescription, jobList );
				}
				jobList.addElement( job );
			}

			Document job = jobDocuments.get( jobName );
			DocumentLink jobLink = new DocumentLink( job );
			ValueList tts = timeTrackingsForJob.get( jobLink );

			if( tts == null ) {
				tts = new ValueListImpl( application );

				Sorting s = new Sorting( application );
				s.sort( "Date", true );
				tts.sort( s.getComparator( application ) );

				timeTrackingsForJob.put( jobLink, tts );
			}
			tts.add( new Value( new DocumentLink( timeTracking ) ) );
		}

		Enumeration jobs = this.timeTrackingsForJob.keys();

		while( jobs.hasMoreElements() ) {
			DocumentLink jobLink = (DocumentLink) jobs.nextElement();
			ValueList tts = timeTrackingsForJob.get( jobLink );
			// Index 0 holds the tracked time sum and index 1 the normalized time sum of the job;
			// installSum and saveSum rely on that order.
			double [] time = new double[ 2 ];
			time[ 0 ] = 0.0;
			time[ 1 ] = 0.0;

			for( int i = 0; i < tts.size(); i++ ) {
				try {
					DocumentLink ttLink = tts.get( i ).documentLinkValue();
					ttLink.setAccessControl( false );
					Document timeTracking = application.getDocument( ttLink );
					time[ 0 ] += timeTracking.doubleValue( "Time" );
					time[ 1 ] += timeTracking.doubleValue( "NormalizedTime" );
				} catch( AccessException ex ) {
					// skip inaccessible time trackings
				} catch( DatastoreException ex ) {
					application.log( ex );
				}
			}
			jobData.put( jobLink, time );
		}
	}


	/**
	 * Get employee name for the given time tracking.
	 * Names are cached per job key.
	 */
	protected String getEmployeeName( Document timeTracking ) {

		String employeeName = "";
		Document employee = null;
		String jobKey = null;

		try {
			jobKey = Links.getFirstKey( application, timeTracking.documentLinkValue( "Job" ) );
		} catch( DataNotFoundException ex ) {
			application.log( ex );
		}

		// A name is cached only when the employee could be found; jobs without an employee are
		// looked up again each time.
		if( employeeForTimeTracking.containsKey( jobKey ) ) {
			employeeName = employeeForTimeTracking.get( jobKey );
		} else {
			Value temp = null;
			Document job = null;

			try {
				job = timeTracking.followLink( "Job", false );
			} catch( Exception ex ) {
				application.log( ex );
			}

			if( job != null ) {
				temp = job.getValue( "Employee" );
			}

			if( temp != null && !temp.isNull() ) {
				try {
					employee = application.getDocument( temp.documentLinkValue() );
				} catch( AccessException ex ) {
					application.handleException( ex );
				} catch( DataNotFoundException ex ) {
					application.handleException( ex );
				}
				if( employee != null ) {
					employeeName = employee.getDisplayName( false );
					employeeForTimeTracking.put( jobKey, employeeName );
				}
			}
		}
		return employeeName;
	}


	/**
	 * Get job document for given time tracking.
	 * The jobs are stored in a <code>Hashtable</code> to avoid time expensive reloads.
	 */
	protected Document getJob( Document timeTracking, Hashtable<DocumentLink, Document> jobForTimeTracking ) {

		Document job = null;
		DocumentLink jobLink = timeTracking.documentLinkValue( "Job" );
		jobLink.setAccessControl( false );

		// The cache belongs to one installSingle run, so a job is loaded at most once per display;
		// a failed load is not cached.
		if( jobForTimeTracking.containsKey( jobLink ) ) {
			job = jobForTimeTracking.get( jobLink );
		} else {
			try {
				job = application.getDocument( jobLink );
				jobForTimeTracking.put( jobLink, job );
			} catch( Exception ex ) {
				application.log( ex );
			}
		}
		return job;
	}


	/**
	 * Turn a stored note, with "\n" for line breaks and doubled backslashes, into editable text.
	 */
	private Value unescapedNote( Value note ) {
		if( note == null || note.isNull() ) {
			return new Value( note );
		}
		String text = note.stringValue();
		StringBuilder sb = new StringBuilder();
		for( int k = 0; k < text.length(); k++ ) {
			char c = text.charAt( k );
			if( c == '\\' && k + 1 < text.length() ) {
				char next = text.charAt( ++k );
				sb.append( next == 'n' ? '\n' : next );
			} else {
				sb.append( c );
			}
		}
		return new Value( sb.toString() );
	}
}
