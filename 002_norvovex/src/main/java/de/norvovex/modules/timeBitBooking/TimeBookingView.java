/*
 * Lets a user move time tracked on one job in a date range onto up to twelve other jobs of the
 * same employee, as balancing time bookings. The constructor reads the range, target date and
 * source job from the given document, then install builds a form: the loaded tracked sum, earlier
 * moves from this job, and twelve job/time row pairs whose job pickers are limited by a query.
 * Confirm data runs actionPerformed's validation; only with no error does bookTimes save one
 * negative booking on the source job and one positive booking per filled row, refresh the touched
 * jobs' workflow data and show the result.
 */
package de.norvovex.modules.timeBitBooking;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.MathUtils;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Job;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.projectile.impl.TimeTrackerImpl;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.config.AssessableTimeMode;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.util.QueryUtils;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class
	TimeBookingView
		extends View
		implements ExtendedActionListener
{


	/**
	 * Number of job/time row pairs; install creates Job_0 to Job_11 and Time_0 to Time_11, and
	 * actionPerformed and bookTimes scan the same range, so all three must agree.
	 */
	private static int MAX = 12;


	/**
	 * Input document from the constructor; only its Start, End, TargetDate, Job and Employee
	 * values are read. It is not the form, which is the view's own document.
	 */
	private Document data;

	/**
	 * Interval of the tracked time, null when absent; it loads the tracked sum, filters previous
	 * bookings and is stored as BookingStart and BookingEnd on every generated booking.
	 */
	private DateTime start, end;

	/**
	 * Written to the Date of every generated booking.
	 */
	private DateTime targetDate;

	/**
	 * Link value of the source job, null if absent; install and bookTimes call methods on it
	 * without a check, so the input must carry a job.
	 */
	private Value job;
	/**
	 * Tracked sum loaded by install; actionPerformed uses it as the upper bound for the source
	 * time in the form.
	 */
	private double sumTrackedTime;


	public
	TimeBookingView(
		Application application,
		Document data
	)
	{
		super( application );

		this.data = data;

		// Each value is taken only when present and not null, so an absent key leaves the field
		// null instead of failing.
		if( data.hasValue( "Start" ) && ! data.getValue( "Start" ).isNull() )  {
			start = data.dateValue( "Start" );
		}
		if( data.hasValue( "End" ) && ! data.getValue( "End" ).isNull() ) {
			end = data.dateValue( "End" );
		}
		if( data.hasValue( "TargetDate" ) && ! data.getValue( "TargetDate" ).isNull() ) {
			targetDate = data.dateValue( "TargetDate" );
		}
		if( data.hasValue( "Job" ) && ! data.getValue( "Job" ).isNull() ) {
			job = data.getValue( "Job" );
		}

		// Must precede install, which clears and fills the view document created here.
		getDocument( true );		// create document, currently still empty

		install();

		// Registered after the form exists; the view handles its own button commands.
		setActionListener( this );
	}


	private void
	install()
	{
		// Clears both the values and the components, so the form is rebuilt from scratch.
		document.clear();
		clear();

		setCaption( application.getCaption( "TimeBitBooking", "Book times" ) );

		// The loaded sum becomes the default of the editable TimeTracked field; actionPerformed
		// rejects a form value above it.
		sumTrackedTime = TimeBitBookingStarter.loadTimes( application, job, start, end );

		document.addValue( "TimeTracked", new Value( sumTrackedTime ), false );
		document.setProperty( "TimeTracked", "SubType", new Value( "DURATION" ) );

		// Kept as the employee key when Employee is null or its link cannot be resolved; the
		// lookup failure is only logged.
		String employeeKey = "^$?";
		if( ! data.getValue( "Employee" ).isNull() ) {
			try {
				employeeKey = Links.getFirstKey( application, data.documentLinkValue( "Employee" ) );
			}
			catch( DataNotFoundException ex ) {
				application.log( ex );
			}
		}

		ProjectWorkflowConfig projectWorkflowConfig =
				application.getComponentOfType( ProjectWorkflowConfig.class );

		Collection activeStates = projectWorkflowConfig.getActiveStates();

		// Stays null if the job link cannot be resolved; the failure is only logged and the query
		// is still built.
		String jobKey = null;
		try {
			jobKey = Links.getFirstKey( application, job.documentLinkValue() );
		}
		catch( DataNotFoundException ex ) {
			application.log( ex );
		}
		// Offered target jobs must belong to the same employee, differ from the source job, have
		// an empty Closed value and lie in a project whose Active value is one of the configured
		// active states.
		String idqlQuery =
			"idql: Job : Employee = \"^.|Default|Employee|1|" + employeeKey + "\" " +
			"AND Job != \"" + jobKey + "\"" + " AND Closed = \"\"" +
			" AND Job.Project -> Project " +
			"AND ( ";
		{
			// With three states, indices 0 and 1 get a trailing OR and index 2 does not, giving A
			// OR B OR C inside the parentheses.
			int max = activeStates.size();		// no OR after the last state
			int state = 0;
			for( Iterator it = activeStates.iterator(); it.hasNext(); )  {
				Value ac = (Value) it.next();
				idqlQuery += "  Project.Active = \"" + ac.stringValue() + "\" ";
				if( state < max - 1 ) {
					idqlQuery += " OR ";
				}
				state++;
			}
			idqlQuery += " ) ";
		}

		// Every row gets a link field limited to Job documents, with paste, find, copy and new
		// switched off, plus a duration field for its time; all rows share one query.
		for( int j = 0; j < MAX; j ++ ) {
			document.addValue( "Job_" + j, new Value( (byte) 8 /*Link */ ), false );
			document.setProperty( "Job_" + j, "Query", new Value( idqlQuery ) );
			document.setProperty( "Job_" + j, "AllowedDocumentType", new Value( "Job" ) );
			document.setProperty( "Job_" + j, "ColumnConfig", new Value( "ProcessNumber, InnerOrderId2, Description" ) );
			document.setProperty( "Job_" + j, "ShowPaste", new Value( "0" ) );
			document.setProperty( "Job_" + j, "ShowFind", new Value( "0" ) );
			document.setProperty( "Job_" + j, "ShowCopy", new Value( "0" ) );
			document.setProperty( "Job_" + j, "ShowNew", new Value( "0" ) );
			document.addValue( "Time_" + j, new Value( Value.TYPE_DOUBLE ), false );
			document.setProperty( "Time_" + j, "SubType", new Value( "DURATION" ) );
		}

		// Each block resets column to 0 and advances row. Without previous bookings the job rows
		// take rows 4 to 15 and the buttons row 16; with them, rows 6 to 17 and 18.
		int row = 2;
		int column = 0;

		ViewComponent c;
		// Type 1 components are cast to labels, type 3 are the value fields bound by name, and
		// type 2 below are cast to buttons.
		c = createViewComponent(
				(byte) 1, "LabelTime", column++, row, 1, 1 );
		( (LabelComponent ) c ).setCaption( application.getCaption( "TimeBitBooking", "SumTime" ) );
		c = createViewComponent(
				(byte) 3, "TimeTracked", column++, row, 1, 1 );
		row ++;
		column = 0;

		c = createViewComponent( (byte) 1, "LabelSp1", column++, row, 1, 1 );
		( (LabelComponent ) c ).setCaption( " " );
		row ++;
		column = 0;

		// Finds earlier moves away from this job: booked time bits with negative Time in the same
		// interval, as bookTimes writes for the source job. The interval filter is added only when
		// QueryUtils returns an expression.
		Query bq = Query.create( false, DocumentType.TIME_BIT );
		bq.add( "Job", "=", new Value( job ) );
		bq.add( "Time", "<", new Value( 0.0 ) );
		bq.add( "BookedTime", "=", new Value( true ) );
		QueryExpression expDates = QueryUtils.getIntervalQuery( start, end, "BookingStart", "BookingEnd" );
		if( expDates != null ) {
			bq.add( expDates );
		}

		CollectionDocument previousBookings =
			application.performQuery( bq );
		// With no hits neither the list nor its sum is added, and the job rows start two rows
		// higher.
		if( previousBookings.getDocumentCount() > 0 ) {

			document.addValue( "PreviousBookings", new Value( previousBookings.getCollection() ), false );
			double prevBookSum = 0.0;
			// Sums negative values, so the total is zero or below; earlier moves of -2.0 and -1.5
			// give -3.5, shown read-only.
			for( int b = 0; b < previousBookings.getDocumentCount(); b++ ) {
				prevBookSum += previousBookings.getDocument( b ).doubleValue( "Time" );
			}
			document.addValue( "PreviousBookingSum", new Value( prevBookSum ), false );
			document.setProperty( "PreviousBookingSum", "SubType", new Value( "DURATION" ) );
			document.setProperty( "PreviousBookingSum", "Enabled", new Value( "0" ) );

			c = createViewComponent(
					(byte) 1, "LabelPrev", column++, row, 1, 1 );
			( (LabelComponent ) c ).setCaption( application.getCaption( "TimeBitBooking", "Previous bookings" ) );
			c = createViewComponent(
					(byte) 3, "PreviousBookings", column++, row, 1, 1 );
			row ++;
			column = 0;

			c = createViewComponent(
					(byte) 1, "LabelPrevSum", column++, row, 1, 1 );
			( (LabelComponent ) c ).setCaption( application.getCaption( "TimeBitBooking", "Previous bookings sum" ) );
			c = createViewComponent(
					(byte) 3, "PreviousBookingSum", column++, row, 1, 1 );
			row ++;
			column = 0;

		}


		// Each row holds job label, job picker, spacer, time label and time field in columns 0 to
		// 4; labels number rows from 1.
		for( int j = 0; j < MAX; j ++ ) {

			c = createViewComponent(
				(byte) 1, "LabelJob" + j, column++, row, 1, 1 );
			( (LabelComponent ) c ).setCaption( application.getCaption( "TimeBitBooking", "Target job" )  + "&nbsp" + ( j + 1 ) );
			c = createViewComponent(
				(byte) 3, "Job_" + j, column++, row, 1, 1 );


			c = createViewComponent(
				(byte) 1, "LabelSpJob" + j, column++, row, 1, 1 );
			( (LabelComponent ) c ).setCaption( "   " );

			c = createViewComponent(
				(byte) 1, "LabelTime" + j, column++, row, 1, 1 );
			( (LabelComponent ) c ).setCaption( application.getCaption( "TimeBitBooking", "Target time" )  + "&nbsp" + ( j + 1 ) );
			c = createViewComponent(
				(byte) 3, "Time_" + j, column++, row, 1, 1 );

			row ++;
			column = 0;
		}


		// Buttons sit in the row after the last job row; the names after actionEvent: match the
		// commands tested in actionPerformed.
		c = createViewComponent(
				(byte) 2, "Confirm data", column, row, 1, 1 );
		( (LabelComponent ) c ).setImage( "ok_b1_green_16.gif" );
		( (LabelComponent ) c ).setToolTip(
			Loc.toolip( "Confirm data" ).toString( application ) );
		( (ButtonComponent ) c ).setOnAction( "actionEvent:ConfirmData" );
		column++;

		c = createViewComponent(
				(byte) 2, "Close", column, row, 1, 1 );
		( (LabelComponent ) c ).setImage( "cancel_i1_16.gif" );
		( (LabelComponent ) c ).setToolTip(
			Loc.toolip( "Close" ).toString( application ) );
		( (ButtonComponent ) c ).setOnAction( "actionEvent:Close" );
		row ++;
		row ++;

		redisplay();
	}


	/**
	 * On ConfirmData each failing check overwrites the previous error, so only the last one found
	 * is shown in a dialog and the view stays open; with no error the bookings are written and the
	 * view closes.
	 */
	public
	void
	actionPerformed(
		ActionEvent e
	)
		throws Exception
	{
		View view = (View) e.getSource();
		Application application = view.getApplication();
		// This local data shadows the field: it is the form holding TimeTracked, Job_i and Time_i,
		// not the input document.
		Document data = view.getDocument();

		String command = e.getActionCommand();
		if( command.equals( "Close" ) ) {
			application.close( this );

		}
		else if( command.equals( "ConfirmData" ) )  {

			// Rounded to two digits, then it must be above zero and not above the tracked sum.
			double sourceTime = data.doubleValue( "TimeTracked" );
			sourceTime = Value.round( sourceTime, 2 );

			LocalizeableObject error = null;

			if( sourceTime <= 0.0 ) {
				error = new LocalizedString( "TimeBitBooking", "Source time has to be set" );
			}
			else if( sourceTime > sumTrackedTime ) {
				error = new LocalizedString(
					"TimeBitBooking", "Source time must not exceed actually tracked time" );
			}
			if( error == null ) {
				// Catches one job chosen in two rows. A row with a time adds to the target sum
				// even when its job is missing.
				Set<Value> jobCollisions = new HashSet<Value>();
				double sumTargetTime = 0;
				for( int j = 0; j < MAX; j ++ ) {

					// A row is valid with both or neither value; a time without a job, or a job
					// without a time, sets an error, and empty rows are skipped.
					if( ! data.getValue( "Time_" + j ).isNull() ) {
						if( data.getValue( "Job_" + j ).isNull() ) {
							error = new LocalizedString( "TimeBitBooking", "Target job has to be set" );
						}
						else {
							Value jobJ = data.getValue( "Job_" + j );
							if( jobCollisions.contains( jobJ ) ) {
								error = new LocalizedString(
									"TimeBitBooking", "Target job $0 has been used already",
									application.getCaption( jobJ.documentLinkValue() ) );
							}
							jobCollisions.add( jobJ );
						}
						sumTargetTime += data.doubleValue( "Time_" + j );
					}
					else {
						if( ! data.getValue( "Job_" + j ).isNull() ) {
							error = Phrase.mustNotBeEmpty( Loc.name( "Time_" + j ) );
						}
					}
				}

				// The rounded sum must be positive and match the source time with a tolerance of
				// 0.02: a source of 6.00 against rows 4.00 and 2.01 passes, against 4.00 and 2.05
				// it fails.
				sumTargetTime = Value.round( sumTargetTime, 2 );
				if( sumTargetTime <= 0.0 ) {
					error = new LocalizedString( "TimeBitBooking", "Target times must be stated" );
				}
				else if( ! MathUtils.equal( sourceTime, sumTargetTime, 0.02 ) ) {
					error = new LocalizedString(
						"TimeBitBooking", "Source time and sum of target times must be equal" );
				}

			}
			if( error != null ) {
				view.showDialog(
					new ViewDialog( (byte) 2 /* ERROR */,
						error.toString( application ),
						null  /* callback */ ) );
			}
			else {

				// bookTimes logs its failures instead of throwing, so the view closes after it
				// returns either way.
				bookTimes( application, data );

				application.close( this );
			}
		}
	}


	/**
	 * Writes the move as balancing time bits: moving 6.0 onto rows of 4.0 and 2.0 yields -6.0 on
	 * the source job plus 4.0 and 2.0, netting to zero. All bookings share the target date, the
	 * interval and the source job link.
	 */
	private void
	bookTimes(
		Application application,
		Document data
	)
	{
		try {

			Value sourceJob = job;		// according to document data
			Document sourceJobDoc = null;
			try {
				DocumentLink jl = sourceJob.documentLinkValue();
				jl.setAccessControl( false );
				sourceJobDoc = application.getDocument( jl );
			}
			catch( Exception ex ) {
				application.log( ex );
			}
			// Kept when the source job, its employee or the tracker cannot be read; otherwise the
			// employee's tracker mode replaces it and governs every booking, targets included.
			AssessableTimeMode mode = AssessableTimeMode.EXTERNAL_PROJECT;
			Projectile projectile = application.getComponentOfType( Projectile.class );
			TimeTracker standardConfig =
				application.getComponentOfType( TTConfigAdapter.class ).getConfig();
			// Standard tracker config combined with a second tracker on the same realm and an
			// empty SimpleNamedDataSupport, handed to TimeTrackerBase with start as both dates.
			TimeTracker modifiedConfig =
				new TimeTrackerImpl(
					standardConfig,
					new TimeTrackerImpl( standardConfig.getRealm(), new SimpleNamedDataSupport() ) );
			if( sourceJobDoc != null ) {
				if( ! sourceJobDoc.getValue( "Employee" ).isNull() ) {
					try {
						Document employee = sourceJobDoc.followLink( "Employee", false );
						TimeTrackerBase tt =
							new TimeTrackerBase( application, employee, start, start, false, modifiedConfig, projectile );
						if( tt != null ) {
							mode = tt.getAssessableTimeMode();
						}
					}
					catch( Exception ex ) {
						application.log( ex );
					}
				}
			}
			CollectionDocument timeBookings = new CollectionDocument( application,
				application.getCaption( "TimeBitBooking", "Generated time bookings" ) );

			ValueList changedJobs = new ValueList( application );

			double sourceTime = data.doubleValue( "TimeTracked" );
			Document sourceBooking = application.create( DocumentType.TIME_BIT );
			sourceBooking.setValue( "Date", targetDate );
			sourceBooking.setValue( "Job", sourceJob );
			// Negative time takes the moved time off the source job.
			sourceBooking.setValue( "Time", 0 - sourceTime );
			try {
				if( sourceJobDoc != null ) {
					// AssessableTime gets the same value under ALL, under EXTERNAL_JOB when the
					// job's External flag is set, or under EXTERNAL_PROJECT when the linked
					// Project.External is true; otherwise it stays unset, and a read failure is
					// logged while the booking is still saved.
					if( mode == AssessableTimeMode.ALL ) {
						sourceBooking.setValue( "AssessableTime", 0 - sourceTime );
					}
					else if( mode == AssessableTimeMode.EXTERNAL_JOB ) {
						if( sourceJobDoc.booleanValue( "External" ) ) {
							sourceBooking.setValue( "AssessableTime", 0 - sourceTime );
						}
					}
					else if( mode == AssessableTimeMode.EXTERNAL_PROJECT ) {
						Value externalProject = sourceJobDoc.getLinked( "Project.External", false );
						if( externalProject != null )  {
							if( ! externalProject.isNull() && externalProject.booleanValue() ) {
								sourceBooking.setValue( "AssessableTime", 0 - sourceTime );
							}
						}
					}
				}
			}
			catch( Exception ex ) {
				application.log( ex );
			}
			// Set only where the time bit has these fields; BookedTime and the interval are what
			// install's previous-bookings query matches on.
			if( sourceBooking.hasValue( "BookedTime" ) ) {
				sourceBooking.setValue( "BookedTime", true );
			}
			if( sourceBooking.hasValue( "BookingStart" ) ) {
				sourceBooking.setValue( "BookingStart", start );
			}
			if( sourceBooking.hasValue( "BookingEnd" ) ) {
				sourceBooking.setValue( "BookingEnd", end );
			}
			if( sourceBooking.hasValue( "BookingSourceJob" ) ) {
				// The source booking names its own job here, the one the time is moved from, as
				// each target booking does.
				sourceBooking.setValue( "BookingSourceJob", sourceJob );
			}
			// An exception here skips all later bookings and the workflow refresh, ending in the
			// outer catch.
			sourceBooking.save( true, false );

			timeBookings.addDocument( sourceBooking );
			changedJobs.add( job, (byte) 1 );

			// Only rows with both a job and a time are booked, as validation requires for every
			// used row.
			for( int j = 0; j < MAX; j ++ ) {
				if( ! data.getValue( "Job_" + j ).isNull() &&
					! data.getValue( "Time_" + j ).isNull() ) {

					Value targetJob = data.getValue( "Job_" + j );
					double targetTime = data.doubleValue( "Time_" + j );

					Document targetBooking = application.create( DocumentType.TIME_BIT );
					targetBooking.setValue( "Date", targetDate );
					targetBooking.setValue( "Job", targetJob );
					targetBooking.setValue( "Time", targetTime );
					try {
						DocumentLink jl = targetJob.documentLinkValue();
						jl.setAccessControl( false );
						Document targetJobDoc = application.getDocument( jl );
						if( targetJobDoc != null ) {
							// Same rule as for the source booking, judged on the target job but
							// with the mode taken from the source job's employee.
							if( mode == AssessableTimeMode.ALL ) {
								targetBooking.setValue( "AssessableTime", targetTime );
							}
							else if( mode == AssessableTimeMode.EXTERNAL_JOB ) {
								if( targetJobDoc.booleanValue( "External" ) ) {
									targetBooking.setValue( "AssessableTime", targetTime );
								}
							}
							else if( mode == AssessableTimeMode.EXTERNAL_PROJECT ) {
								Value externalProject = targetJobDoc.getLinked( "Project.External", false );
								if( externalProject != null )  {
									if( ! externalProject.isNull() && externalProject.booleanValue() ) {
										targetBooking.setValue( "AssessableTime", targetTime );
									}
								}
							}
						}
					}
					catch( Exception ex ) {
						application.log( ex );
					}
					if( targetBooking.hasValue( "BookedTime" ) ) {
						targetBooking.setValue( "BookedTime", true );
					}
					if( targetBooking.hasValue( "BookingStart" ) ) {
						targetBooking.setValue( "BookingStart", start );
					}
					if( targetBooking.hasValue( "BookingEnd" ) ) {
						targetBooking.setValue( "BookingEnd", end );
					}
					if( targetBooking.hasValue( "BookingSourceJob" ) ) {
						targetBooking.setValue( "BookingSourceJob", sourceJob );
					}
					targetBooking.save( true, false );
					timeBookings.addDocument( targetBooking );
					changedJobs.add( targetJob, (byte) 1 );
				}
			}
			// Covers the source job and every target job; each job's errors are logged separately
			// so one failure does not stop the rest.
			for( int j = 0; j < changedJobs.size(); j++ ) {
				try {
					DocumentLink jobLink = changedJobs.get( j ).documentLinkValue();
					jobLink.setAccessControl( false );
					Document jobDoc = application.getDocument( jobLink );
					if( jobDoc != null ) {
						try {
							Job.updateWorkflowInformation( jobDoc );
						}
						catch( ApplicationException ex ) {
							application.log( ex );
						}
						catch( DatastoreException ex ) {
							application.log( ex );
						}
					}
				}
				catch( Exception ex ) {
					application.log( ex );
				}
			}
			// Shows the generated bookings as one collection once all are saved.
			application.show( timeBookings );
		}
		catch( Exception ex ) {
			application.log( ex );
		}
	}

}
