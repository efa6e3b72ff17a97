package de.norvovex.modules.timesheet.provider;

import bsh.EvalError;
import bsh.Interpreter;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.scripting.bsh.CompiledBshClass;
import com.cyteto.v20.scripting.bsh.CompiledBshScript;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.time.Time;

import de.norvovex.modules.timesheet.DataProvider;
import de.norvovex.modules.timesheet.ProviderConfiguration;
import de.norvovex.modules.timesheet.TimesheetConstants;
import de.norvovex.modules.timesheet.TimesheetEntry;
import de.norvovex.modules.timesheet.TimesheetEntryFactory;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerConstants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base for timesheet import providers. Subclasses deliver raw text rows; this class turns each row
 * into a TimesheetEntry and records problems in a status byte instead of throwing. A configured
 * script file can take over type, job, presence, employee, note, location and processing.
 */
public abstract class AbstractProvider implements DataProvider, 
	TimesheetConstants, TimeTrackerConstants {

	
	private Application application;
	
	private TimesheetEntryFactory timesheetEntryFactory;
	
	private ProviderConfiguration config;
	
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	
	private CompiledBshScript compiledScript;
	private CompiledBshClass compiledClass;
	
	/**
	 * Set on the first script call, before compiling, so a failed or unsupported script file is
	 * never attempted again.
	 */
	private boolean scriptCompiled = false;
	
	
	
	public AbstractProvider( Application application, 
			TimesheetEntryFactory timesheetEntryFactory ) {
		this.application = application;
		this.timesheetEntryFactory = timesheetEntryFactory;
	}
	
	/**
	 * Read the timesheet entries.
	 */
	@Override
	public TimesheetEntry[] read() 
			throws Exception {
		
		// Formats are rebuilt on every read, so a changed configuration takes effect; setConfig
		// must be called before read.
		dateFormat = new SimpleDateFormat( config.getDateFormat() );
		timeFormat = new SimpleDateFormat( config.getTimeFormat() );
		
		RawEntry[] rawEntries = readRawEntries();
		
		List<TimesheetEntry> result = new ArrayList<TimesheetEntry>();
		// Each row sees the entries already mapped, because the script gets the partial result
		// list in its context.
		for ( int i = 0; i < rawEntries.length; i++ ) {
			TimesheetEntry tse = map( rawEntries, i, result );
			if ( tse != null ) {
				result.add( tse );
			}
		}
		
		return result.toArray( new TimesheetEntry[result.size()] );
		
	}
	
	
	/**
	 * Raw text values. Implemented by the derived classes.
	 */
	public abstract RawEntry[] readRawEntries() 
			throws Exception;
	
	
	
	/**
	 * Getter.
	 */
	public ProviderConfiguration getConfig() {
		return config;
	}
	
	
	
	/**
	 * Setter.
	 */
	@Override
	public void setConfig( ProviderConfiguration config ) {
		this.config = config;
	}
	
	
	
	/**
	 * We have some rawEntries and we have read their data. Now it is time to 
	 * parse them. This method maps the value(s) of one raw entry to the 
	 * important fields.
	 * 
	 * The index points to the row that is processed.
	 */
	protected TimesheetEntry map( RawEntry[] rawEntries, int index, 
			List<TimesheetEntry> result ) {
		
		RawEntry entry = rawEntries[index];
		
		
		/*
		 * Initialize the variables that are expected to return. 
		 * Default is n/a or 0.
		 */
		byte status = (byte)0;
		DateTime date = null;
		double duration = 0;
		Time startTime = null;
		Time endTime = null;
		Document job = null;
		String presence = null;
		TTType type = null;
		Document employee = null;
		byte processing = (byte)0;
		String note = entry.getNote();
		String location = entry.getLocation();
		
		
		/*
		 * Now it is time to read in the given data and try to determine the
		 * timesheet entry itself.
		 */
		
		/*
		 * The first thing to do is to map the data to some type. This type can
		 * either be a job or a presence. If the incoming data insists on the
		 * type, take the given information. Otherwise ask the script, and
		 * finally fall back to the configured default.
		 */
		if ( entry.getIsJob() != null && Value.toBoolean( entry.getIsJob() ) ) {
			type = TTType.JOB;
		}
		else if ( entry.getIsPresence() != null && Value.toBoolean( entry.getIsPresence() ) ) {
			type = TTType.PRESENCE;
		}
		
		// The script may leave type null; the configured default then applies. Script errors are
		// only logged, so the row goes on with the values it had.
		if ( type == null && config.getScriptFile() != null ) {
			try {
				// Prepare context
				Map<String, Object> context = new HashMap<String, Object>();
				context.put( "rawEntries", rawEntries );
				context.put( "result", result );
				context.put( "index", index );
				context.put( "status", status );
				
				// Wanted output
				context.put( "command", "findType" );
				context.put( "type", null );
				
				String[] results = {
					"type",
					"status"
				};
				
				// Call script
				performScript( context, results );
				
				// Fetch interesting values
				type = (TTType)context.get( "type" );
				// The script must hand back status as a Byte; any other type, or null, makes this
				// cast throw.
				status = (byte)((Byte)context.get( "status" )).intValue();
			} 
			catch (EvalError ex) {
				application.log( ex );
			} 
			catch (IOException ex) {
				application.log( ex );
			}
		}
		if ( type == null ) {
			type = config.getDefaultIsJob() ? TTType.JOB : TTType.PRESENCE;
		}
		
		
		/*
		 * Parse the date. Two-digit years are expanded, years before 1900
		 * are invalid.
		 */
		if ( entry.getDate() != null ) {
			try {
				date = new DateTime( this.dateFormat.parse( entry.getDate() ) );
				int year = date.get( Calendar.YEAR );
				int oldYear = year;
				// Two-digit years are expanded with a pivot: 5 becomes 2005, 85 becomes 1985.
				// Years from 100 to 1899 and below zero are rejected with status 21.
				if ( year < 0 ) {
					date = null;
					status = 21;
				}
				else if ( year < 70 ) year += 2000;
				else if ( year < 100 ) year += 1900;
				else if ( year < 1900 ) {
					date = null;
					status = 21;
				}
				// Only written back when the year changed, so four-digit years keep the parsed
				// value untouched.
				if ( date != null && oldYear != year ) {
					date.set( Calendar.YEAR, year );
				}
			} 
			catch (ParseException ex) {
				status = 21;
			}
		}
		else {
			status = 23;
		}
		
		
		/*
		 * The job may be a time based job, that means it don't has a unique
		 * begin time and end time. Otherwise, there should be a start time and
		 * an end time.
		 */
		if ( entry.getDuration() == null && ( entry.getStart() == null || entry.getEnd() == null ) ) {
			status = 29;
		}
		else {
			
			if ( entry.getDuration() != null && entry.getDuration() != null ) {
				duration = entry.getDuration().doubleValue();
			}

			/*
			 * If we have explicite start time and end time, parse them.
			 */
			if ( !StringUtils.isEmpty( entry.getStart() ) && !StringUtils.isEmpty( entry.getEnd() ) ) {
				try {
					startTime = parseTime( entry.getStart() );
					endTime = parseTime( entry.getEnd() );
				} 
				catch (ParseException ex) {
					status = 22;
				}
				// End before start sets status 44; equal times pass.
				if ( startTime != null && endTime != null ) {
					if ( endTime.compareTo( startTime ) < 0 ) {
						status = 44;
					}
				}
			}
		}
		
		
		/*
		 * Depending on the type, we try to get a job or a presence.
		 */
		if ( entry.getName() == null ) {
			status = 28;
		}
		else if ( type == TTType.JOB ) {
			
			// With a script the job lookup is left entirely to it, keyed either by job key or
			// otherwise as the configuration says.
			if ( this.config.getScriptFile() != null ) {
				try {
					// Prepare context
					Map<String, Object> context = new HashMap<String, Object>();
					context.put( "rawEntries", rawEntries );
					context.put( "result", result );
					context.put( "index", index );
					context.put( "status", status );

					// Wanted output
					if ( this.config.getUseJobKey() ) {
						context.put( "command", "findJobKey" );
					}
					else {
						context.put( "command", "findJob" );
					}
					context.put( "job", null );

					String[] results = {
						"job",
						"status"
					};

					// Call script
					performScript( context, results );

					// Fetch interesting values
					job = (Document)context.get( "job" );
					status = (byte)((Byte)context.get( "status" )).intValue();
				} 
				catch (EvalError ex) {
					application.log( ex );
				} 
				catch (IOException ex) {
					application.log( ex );
				}
			}
			else {
				
				// Without a script the name is taken as the job key, looked up without access
				// control; any failure leaves job null and yields status 24.
				DocumentLink link = new DocumentLink( "Default", 
					"Job", new Value( entry.getName() ) );
				link.setAccessControl( false );
				try {
					job = application.getDocument( link );
				} catch ( Exception ex ) {
					// ignore, job stays null
				}
				
			}
			
			if ( job == null ) {
				status = 24;
			}
			
		}
		else {
			
			if ( this.config.getScriptFile() != null ) {
				try {
					// Prepare context
					Map<String, Object> context = new HashMap<String, Object>();
					context.put( "rawEntries", rawEntries );
					context.put( "result", result );
					context.put( "index", index );
					context.put( "status", status );

					// Wanted output
					context.put( "command", "findPresence" );
					context.put( "presence", null );

					String[] results = {
						"presence",
						"status"
					};

					// Call script
					performScript( context, results );

					// Fetch interesting values
					presence = (String)context.get( "presence" );
					status = (byte)((Byte)context.get( "status" )).intValue();
				} 
				catch (EvalError ex) {
					application.log( ex );
				} 
				catch (IOException ex) {
					application.log( ex );
				}
			}
			else {
				presence = entry.getName();
			}
			
		}
		
		
		/*
		 * Determine the employee. If we have a job, we can get the
		 * employee by link.
		 */
		if ( job != null ) {
			try {
				// Employee of a job comes from its link first; the lookups below run only when
				// that gives nothing.
				employee = job.followLink( "Employee" );
			}
			catch ( Exception ex ) {
				// ignore, employee stays null
			}
		}
		if ( employee == null ) {
			if ( this.config.getScriptFile() != null ) {
				try {
					// Prepare context
					Map<String, Object> context = new HashMap<String, Object>();
					context.put( "rawEntries", rawEntries );
					context.put( "result", result );
					context.put( "index", index );
					context.put( "status", status );

					// Wanted output
					context.put( "command", "findEmployee" );
					context.put( "employee", null );

					String[] results = {
						"employee",
						"status"
					};

					// Call script
					performScript( context, results );

					// Fetch interesting values
					employee = (Document)context.get( "employee" );
					status = (byte)((Byte)context.get( "status" )).intValue();
				} 
				catch (EvalError ex) {
					application.log( ex );
				} 
				catch (IOException ex) {
					application.log( ex );
				}
			}
			else {
				
				if ( entry.getEmployee() != null ) {
					DocumentLink link = new DocumentLink( "Default", 
						"Employee", new Value( entry.getEmployee() ) );
					link.setAccessControl( false );
					try {
						employee = application.getDocument( link );
					} catch ( AccessException ex ) {
						// ignore, employee stays null
					} catch ( DataNotFoundException ex ) {
						// ignore, employee stays null
					}
				}
					
				// Name lookup fills the employee only on exactly one match; several matches set
				// status 27, none leaves it null.
				if ( employee == null && entry.getLastName() != null ) {

					Query query = Query.create( false, "Employee" );
					query.add( "Name", "=", Value.create( entry.getLastName() ) );

					if ( entry.getFirstName() != null ) {
						query.add( "FirstName", "=", Value.create( entry.getFirstName() ) );
					}

					CollectionDocument employees = application.perform( query );
					if ( employees.getDocumentCount() == 1 ) {
						employee = employees.getDocument( 0 );
					}
					else if ( employees.getDocumentCount() > 1 ) {
						status = 27;
					}
				}
				
			}
		}
		// Status 26 is set only when nothing else failed, so an earlier error code is kept.
		if ( status == 0 && employee == null ) {
			status = 26;
		}
		
		
		/*
		 * The three simple fields note, location and processing may be 
		 * adjusted by a script.
		 */
		if ( this.config.getScriptFile() != null ) {
			try {
				// Prepare context
				Map<String, Object> context = new HashMap<String, Object>();
				context.put( "rawEntries", rawEntries );
				context.put( "result", result );
				context.put( "index", index );
				context.put( "status", status );

				// Wanted output
				context.put( "command", "findNote" );
				context.put( "note", note );

				String[] results = {
					"note",
					"status"
				};

				// Call script
				performScript( context, results );

				// Fetch interesting values
				note = (String)context.get( "note" );
				status = (byte)((Byte)context.get( "status" )).intValue();
			} 
			catch (EvalError ex) {
				application.log( ex );
			} 
			catch (IOException ex) {
				application.log( ex );
			}
		}
		if ( this.config.getScriptFile() != null ) {
			try {
				// Prepare context
				Map<String, Object> context = new HashMap<String, Object>();
				context.put( "rawEntries", rawEntries );
				context.put( "result", result );
				context.put( "index", index );
				context.put( "status", status );

				// Wanted output
				context.put( "command", "findLocation" );
				context.put( "location", location );

				String[] results = {
					"location",
					"status"
				};

				// Call script
				performScript( context, results );

				// Fetch interesting values
				location = (String)context.get( "location" );
				status = (byte)((Byte)context.get( "status" )).intValue();
			} 
			catch (EvalError ex) {
				application.log( ex );
			} 
			catch (IOException ex) {
				application.log( ex );
			}
		}
		if ( this.config.getScriptFile() != null ) {
			try {
				// Prepare context
				Map<String, Object> context = new HashMap<String, Object>();
				context.put( "rawEntries", rawEntries );
				context.put( "result", result );
				context.put( "index", index );
				context.put( "status", status );

				// Wanted output
				context.put( "command", "findProcessing" );
				context.put( "processing", new Byte( (byte)0 ) );

				String[] results = {
					"processing",
					"status"
				};

				// Call script
				performScript( context, results );

				// Fetch interesting values
				processing = (Byte)context.get( "processing" );
				status = (byte)((Byte)context.get( "status" )).intValue();
			} 
			catch (EvalError ex) {
				application.log( ex );
			} 
			catch (IOException ex) {
				application.log( ex );
			}
		}
		
		
		/*
		 * Determine key and caption, and check the tracking limits of the job.
		 */
		String key = entry.getName();
		String caption = null;
		
		if ( type == TTType.JOB && job != null ) {
			
			key = job.stringValue( "Job" );
			
			caption = job.getDisplayName( false );
			
			// Tracking limits are only checked for rows that passed all earlier checks, which also
			// guarantees date is not null here.
			if ( status == 0 ) {
				if ( job.hasValue( "LimitTrackBegin" ) && 
						job.booleanValue( "LimitTrackBegin" ) 
						&& !job.getValue( "BeginDatePlanning" ).isNull() ) {
					DateTime jobPlanBegin = job.dateValue( "BeginDatePlanning" );
					if ( date.compareTo( jobPlanBegin ) < 0 ) {
						status = 46;
					}
				}

				if ( job.hasValue( "LimitTrackEnd" ) && 
						job.booleanValue( "LimitTrackEnd" ) 
						&& !job.getValue( "EndDatePlanning" ).isNull() ) {
					DateTime jobPlanEnd = job.dateValue( "EndDatePlanning" );
					if ( jobPlanEnd.compareTo( date ) < 0 ) {
						status = 47;
					}
				}

				if ( status == 0 ) {
					if ( job.hasValue( "LimitTimeTracking" ) &&
							job.booleanValue( "LimitTimeTracking" ) ) {
						double plan = job.doubleValue( "EstimatedTime" );
						double tracked = job.doubleValue( "ActualTime" );
						// Allows 0.02 of slack: plan 10 and 9.5 tracked accept a duration of 0.52
						// but not 0.53.
						if ( MathUtils.greater( tracked + duration, plan, 0.02 ) ) {
							status = 48;
						}
					}

					if ( job.hasValue( "LimitTimeProcess" ) &&
							job.booleanValue( "LimitTimeProcess" ) ) {

						try {
							Document process = job.followLink( "Process", false );
							if ( process != null ) {

								double plan = process.doubleValue( "EstimatedTime" );
								double tracked = process.doubleValue( "ActualTime" );
								if ( MathUtils.greater( tracked + duration, plan, 0.02 ) ) {
									status = 49;
								}

							}
						} 
						catch (Exception ex) {
							// A failing process lookup is logged and the row keeps its status.
							application.log( ex );
						}

					}
				}

			}
		}
		else if ( type == TTType.PRESENCE ) {
			
			key = presence;
			
			if ( presence != null ) {
				// Presence key stays the raw value; only the caption is localized.
				caption = this.application.getCaption( "Value.Presence", presence );
			}
		
		}
		
		
		
		
		/*
		 * Fill some remaining values. These values are n/a for imports.
		 */
		double assessableTime = duration;
		DocumentLink customer = null;
		DocumentLink occupation = null;
		byte mode = 0;
		
		
		
		/*
		 * Create the timesheet entry.
		 */
		return timesheetEntryFactory.createEntry( 
			employee, date, type, key, duration, startTime, endTime, 
			assessableTime, caption, note, customer, occupation, location, 
			mode, processing, status );

	}
	
	
	
	/**
	 * Compiles the configured script lazily on first use: .bsh as script, .java as class, anything
	 * else throws. Context entries are passed in, and only the names in results are copied back
	 * into the context.
	 */
	private void performScript( Map<String, Object> context, String[] results ) 
			throws EvalError, FileNotFoundException, IOException {
		
		if ( !this.scriptCompiled ) {
			this.scriptCompiled = true;
			if ( this.config.getScriptFile().getName().endsWith( ".bsh" ) ) {
				this.compiledScript = new CompiledBshScript( this.config.getScriptFile() );
			}
			else if ( this.config.getScriptFile().getName().endsWith( ".java" ) ) {
				this.compiledClass = new CompiledBshClass( this.config.getScriptFile() );
			}
			else {
				throw new RuntimeException( "Unsupported script file type '" + this.config.getScriptFile().getName() + "'" );
			}
		}
		
		if ( this.compiledScript != null ) {
			Interpreter interpreter = this.compiledScript.getInterpreter();
			Iterator<Map.Entry<String,Object>> iter = context.entrySet().iterator();
			while ( iter.hasNext() ) {
				Map.Entry<String,Object> entry = iter.next();
				interpreter.set( entry.getKey(), entry.getValue() );
			}
			// Set after the context values, so a context key named application cannot replace it.
			interpreter.set( "application", application );
			this.compiledScript.execute();
			for ( String name : results ) {
				context.put( name, interpreter.get( name ) );
			}	
		}
		else if ( this.compiledClass != null ) {
			ContextParameters parameters = new ContextParameters( this.application );
			Iterator<Map.Entry<String,Object>> iter = context.entrySet().iterator();
			while ( iter.hasNext() ) {
				Map.Entry<String,Object> entry = iter.next();
				parameters.put( entry.getKey(), entry.getValue() );
			}
			this.compiledClass.execute( parameters );
			for ( String name : results ) {
				context.put( name, parameters.get( name ) );
			}	
		}

	}
	
	
	
	/**
	 * Input like "01.02.2020 08:30" keeps only the part after the first space before parsing with
	 * the time format.
	 */
	private Time parseTime( String timeString ) 
			throws ParseException {
		timeString = timeString.trim();
		if ( timeString.indexOf( ' ' ) != -1 ) {
			// this may be a full date; keep only the time part
			timeString = StringUtils.afterFirst( timeString, " " );
		}
		return new Time( this.timeFormat.parse( timeString ) );
	}
	
}
