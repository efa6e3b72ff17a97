/*
 * Builds a day-by-day utilization image with one bar line per active employee. evaluate finds the
 * employees, either from the filtered source data, from the employees of the filtered jobs, or
 * from a query for all active employees, and calls addToSheet for each. addToSheet fills one
 * worksheet per employee with a label cell and an hours cell for every day, taken from the planned
 * jobs and the holiday and sickness entries. createImage later reads those worksheets back and
 * draws them. The worksheets, the parameters field, the colors legend list and the two maps carry
 * state between these steps, so evaluate must run before format or createImage.
 */
package de.norvovex.charts.capacityCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ImageOnlyChart;
import com.cyteto.v20.chart.TimeLines;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.Time;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.project.LegacyTimeAccountingSystem;

import java.awt.Color;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Utilization chart: for each active employee one line showing per day
 * the assignment state of the planned jobs and the holiday and sickness entries.
 */
public class UtilizationChartTracking extends AbstractProjectileChart
	implements ImageOnlyChart {
		
	/**
	 * Legend entries in first-seen order, appended by getColor; drawLegend and the image height in
	 * createImage depend on its size.
	 */
	protected java.util.Vector colors = new java.util.Vector();
	/**
	 * Cleared on each evaluate and seeded with the sickness and holiday captions.
	 */
	protected java.util.Vector allColors = new java.util.Vector();
		
	protected de.norvovex.projectile.Projectile projectile;
	
	/**
	 * Stored by evaluate and read by createImage for Width and LineHeight, so createImage needs a
	 * prior evaluate.
	 */
	protected com.cyteto.v20.document.Document parameters;
	
	/**
	 * Copied from the projectile component when the chart is constructed with an application.
	 */
	protected int maxPackageSize;
	
	/**
	 * Maps a worksheet caption to its employee link, and also maps each job caption to that
	 * employee's link; createImage looks up sheet names here.
	 */
	protected java.util.SortedMap sheetEmployeeMap;

    /**
     * Employee caption to the label shown in the image, which is the caption followed by the
     * summed forecast percentage in brackets.
     */
    protected java.util.SortedMap displayNamesMap;
    
    /**
     * Assignment state values, compared against the Job field "Assignment"; NONE labels days
     * without billing information.
     */
    private static final String	ASSIGNMENT = "Assignment";
    private static final String	COMMITMENT = "Commitment";
    private static final String	OPPORTUNITY = "Opportunity";
    private static final String	NONE = "No Billing";
    
    /**
     * Sort keys that fix the legend order: holiday, sickness, assignment, commitment, opportunity,
     * no billing, then any other entry.
     */
    private static final String	SORT_HOLIDAY = "A";
    private static final String	SORT_SICKNESS = "B";
    private static final String	SORT_ASSIGNMENT = "C";
    private static final String	SORT_COMMITMENT = "D";
    private static final String	SORT_OPPORTUNITY = "E";
    private static final String	SORT_NONE = "F";
    private static final String	SORT_MISC = "G";
    
    
	/**
	 * Create an empty chart (e.g. for Factory usage)
	 */
	public UtilizationChartTracking() {
	
	}

	/**
	 * Create the chart
	 */
	public UtilizationChartTracking( Application application ) {

		// Unlike the no-argument constructor, both application constructors fetch the projectile
		// component and create the two maps that addToSheet and createImage need.
		super( application, "UtilizationChartTracking" );

		this.projectile = application.getComponentOfType( de.norvovex.projectile.Projectile.class );
		
		maxPackageSize = projectile.getMaxQueryExpressions();
		
        sheetEmployeeMap = new java.util.TreeMap();

        displayNamesMap = new java.util.TreeMap();
	}

    /**
     * Create the chart with the given name
     */
    protected UtilizationChartTracking( Application application, String name ) {

    	super( application, name );

    	this.colors = new java.util.Vector();
    	this.projectile = application.getComponentOfType( de.norvovex.projectile.Projectile.class );
    	
    	maxPackageSize = projectile.getMaxQueryExpressions();
    	
        sheetEmployeeMap = new java.util.TreeMap();

        displayNamesMap = new java.util.TreeMap();
    }

/**
 * Collects the employees and fills one worksheet per employee for the Start to End period; the
 * return value is true on every path.
 */
public boolean evaluate( com.cyteto.v20.document.Document parameters, com.cyteto.v20.chart.ChartResult result ) {

	this.parameters = parameters;
	
	// Applies the producing-chart filter configuration to the parameters; the result is a map
	// keyed by document type such as "Employee" and "Job".
	com.cyteto.v20.chart.ChartInputDataFilter filter = new com.cyteto.v20.chart.ChartInputDataFilter(
		application, new de.norvovex.charts.ProducingChartFilter( application ), application.fullname( "./config/charts/ProducingChart.xml" ) );
	
	java.util.Map variables = application.getApplicationValues();

	java.util.Map data = filter.getSourceData( parameters );

	// Cleared here so that legend entries from an earlier evaluation do not carry into this one.
	colors.removeAllElements();
	allColors.removeAllElements();
	allColors.addElement( application.getCaption( "Value.Presence", WorkingTimeType.SICKNESS.toString() ) );
	allColors.addElement( application.getCaption( "Value.Presence", WorkingTimeType.HOLIDAY.toString() ) );

	// write the begin and the end of the row into cell for getting it with worksheet
	spreadSheet.set( 0, 0, new com.cyteto.v20.chart.Cell( parameters.stringValue( "Start" ) ) );
	// These writes happen before any worksheet is selected, and createImage reads them back from
	// the "default" worksheet at cells (0,0) and (1,0).
	spreadSheet.set( 1, 0, new com.cyteto.v20.chart.Cell( parameters.stringValue( "End" ) ) );
	
	com.cyteto.v20.document.CollectionDocument employees = (com.cyteto.v20.document.CollectionDocument)data.get( "Employee" );
	com.cyteto.v20.document.CollectionDocument jobs = (com.cyteto.v20.document.CollectionDocument)data.get( "Job" );
	
	// Explicit employees in the source data take precedence; otherwise the employees of the
	// filtered jobs are used, and only if there are no jobs either are all active employees
	// queried.
	if( employees == null ) {
		
		if( jobs == null ) {
		
			// create a query to find all employees that are active
			com.cyteto.v20.datastore.Query q = new com.cyteto.v20.datastore.Query();
			q.setDocumentType( "Employee" );
			// Operator code 0 is used the same way for the Job-by-employee query in addToSheet.
			q.addQueryExpression( new com.cyteto.v20.datastore.QueryExpression( "Active", (byte) 0, new com.cyteto.v20.document.Value( true ) ) );
			com.cyteto.v20.document.Sorting sorting = new com.cyteto.v20.document.Sorting( application );
			sorting.sort( "Employee", true );
			q.setSorting( sorting );
			
			employees = application.performQuery( q );
			
			// load all employee documents
			for( int g = 0 ; g < employees.getDocumentCount() ; g++ ) {
				
				// The returned document is discarded; the call only loads each employee up front.
				employees.getDocument( g );
			}						
		}
		else {
			
			// create employees from jobs
			employees = new com.cyteto.v20.document.CollectionDocumentImpl( application, "" );
			
			for( int i = 0 ; i < jobs.getDocumentCount() ; i++ ) {
				
				com.cyteto.v20.document.Document job = null;

				// Jobs that cannot be read, whether missing or not accessible, are skipped
				// silently and add no employee.
				try {
					
					job = application.getDocument( jobs.getDocumentLink( i ) );
				}
				catch( com.cyteto.v20.datastore.DataNotFoundException ex ) {
					
				}
				catch( com.cyteto.v20.access.AccessException ex ) {
					
				}
				
				if( job != null ) {
					
					employees.addDocumentLink( job.documentLinkValue( "Employee" ), (byte) 1 );
				}
			}
		}
	}
	
	for( int i = 0 ; i < employees.getDocumentCount() ; i++ ) {
		
		com.cyteto.v20.document.DocumentLink employee = employees.getDocumentLink( i );
		
		// Each employee is rendered over the same Start and End dates; addToSheet itself drops
		// inactive employees.
		addToSheet( employee, parameters.dateTimeValue( "Start" ), parameters.dateTimeValue( "End" ), variables );
	}
	
	messages();
				
	return true;
}

/**
 * Captions the "message" worksheet when it has rows; when getMaxY is 0 it is left untouched.
 */
protected void messages() {

	spreadSheet.selectWorksheet( "message" );
	
	int i = spreadSheet.getMaxY();
	
	if( i == 0 ) return;		// no messages
	
	spreadSheet.set( 0, 0, new com.cyteto.v20.chart.Cell( application.getCaption( "Chart", "Messages" ) ) );
	spreadSheet.set( 1, 0, new com.cyteto.v20.chart.Cell( application.getCaption( "Chart", "EverythingOK" ) ) );
}

/**
 * Returns the fill color for a cell label or legend entry and, as a side effect, records the label
 * in colors so that it appears in the legend.
 */
protected java.awt.Color getColor( String name, com.cyteto.v20.document.format.ValueBasedFormats jobStateFormats, java.util.Map variables ) {

	java.awt.Color color = java.awt.Color.WHITE;

	// A null label is recorded under the captioned "No Billing" text and drawn white.
	if( name == null ) {
		
	    if( !colors.contains( application.getCaption( "Chart", NONE ) ) ) {
            colors.addElement( application.getCaption( "Chart", NONE ) );
        }
		return color;		// white
	}
	
	
	// Lower-case "opportunity" is normalized so that it matches the OPPORTUNITY constant below.
	if( name.equals( "opportunity" ) ) name = "Opportunity";
	
	// The raw NONE value is stored in the legend under its caption, so drawLegend can match it
	// against the same caption.
	if( name.equals( NONE ) ) {
	    
        if( !colors.contains( application.getCaption( "Chart", NONE ) ) ) {
            colors.addElement( application.getCaption( "Chart", NONE ) );
        }
	}
	else {
	    if( !colors.contains( name ) ) colors.addElement( name );		
	}
	
	boolean jobColor = false;
	
	// The three assignment states have built-in fallback colors; only these go through the job
	// template's Assignment formats below. Holiday and sickness use fixed colors, and any other
	// label stays white.
	if( name.equals( ASSIGNMENT ) ) {
		color = new java.awt.Color( 0x80FF00 );			
		jobColor = true;
	}
	else if( name.equals( COMMITMENT ) ) {
		color = new java.awt.Color( 0xFFC68E );
		jobColor = true;		
	}
	else if( name.equals( OPPORTUNITY ) ) {
		color = new java.awt.Color( 0xFFFFAA );
		jobColor = true;
	}
	else if( name.equals( application.getCaption( "Value.Presence", WorkingTimeType.HOLIDAY.toString() ) ) ) {
		color = java.awt.Color.RED;
	}
	else if( name.equals( application.getCaption( "Value.Presence", WorkingTimeType.SICKNESS.toString() ) ) ) {
		color = new java.awt.Color( 0xFFAAAA );
	}
	
	if( jobColor ) {
		
		// A configured background color for the assignment value overrides the built-in color;
		// when no format matches, the fallback is kept.
		com.cyteto.v20.document.format.ValueBasedFormat format = jobStateFormats.evaluate( new com.cyteto.v20.document.Value( name ), variables );
		
		if( format != null ) {
			
			color = format.getBackgroundColor();
		}
	}
	
	return color;
}


// helping Class
class Helper {

	public boolean lastDay;
	public com.cyteto.v20.util.DateTime date;
	
	public Helper( boolean lastDay, com.cyteto.v20.util.DateTime date ) {

		this.date = date;
		this.lastDay = lastDay;
	}
}

/**
 * Writes the employee's days into a worksheet named after the employee's caption. Returns the link
 * itself when the employee cannot be read, and null for missing or inactive employees. For active
 * employees it returns the local stopped, which nothing assigns, so that path also yields null.
 */
protected com.cyteto.v20.document.DocumentLink addToSheet( com.cyteto.v20.document.DocumentLink employeeLink, com.cyteto.v20.util.DateTime begin, com.cyteto.v20.util.DateTime end, java.util.Map variables ) {

	boolean hasEntries = true;

	com.cyteto.v20.document.Document employee = null;

	// Access control is switched off only for reading the employee document and is switched back
	// on after a successful read.
	employeeLink.setAccessControl( false );
	
	try {
		
		employee = application.getDocument( employeeLink );
	}
	catch( AccessException ex ) {

		application.handleException( ex );
		return employeeLink;
	}
	catch( DataNotFoundException ex ) {

		application.handleException( ex );
		return employeeLink;
	}

	employeeLink.setAccessControl( true );

	if( employee == null ) return null;
	// A missing or false "Active" value excludes the employee, so no worksheet is created for
	// them.
	if( employee.booleanValue( "Active" ) == false ) return null;		// only active employees are of interest for the chart

	// create a query to find the holiday and sickness entries of the employee in the period
	com.cyteto.v20.datastore.Query q = new com.cyteto.v20.datastore.Query();
	q.setDocumentType( "WorkingTime" );
	q.setAccessControl( false );

	// The date bounds are inclusive on both ends, and the two presence conditions are grouped into
	// one nested expression added after them.
	q.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );
	q.add( Query.exp( "Date", ">=", new Value( begin ) ) );
	q.add( Query.exp( "Date", "<=", new Value( end ) ) );
	com.cyteto.v20.datastore.QueryExpression[] exp = new com.cyteto.v20.datastore.QueryExpression[2];
	exp[0] = Query.exp("Presence", "=", new Value(WorkingTimeType.HOLIDAY.toString()));
	exp[1] = Query.exp("Presence", "=", new Value(WorkingTimeType.SICKNESS.toString()));
	QueryExpression qe = new QueryExpression( false, exp );
	q.add( qe );

	CollectionDocument allWorkingTimes = application.performQuery( q );

	// hasEntries is already true here, so every active employee gets a worksheet even without
	// entries.
	if( allWorkingTimes.getDocumentCount() > 0 ) hasEntries = true;
	
	q = new com.cyteto.v20.datastore.Query();
	q.setDocumentType( "Job" );
	q.setAccessControl( false );
	// All of the employee's jobs are fetched regardless of period; whether a job is planned on a
	// given day is checked inside the day loop.
	q.addQueryExpression( new com.cyteto.v20.datastore.QueryExpression( "Employee", (byte) 0, new com.cyteto.v20.document.Value( employeeLink ) ) );

	CollectionDocument allJobs = application.performQuery( q );
	
	// group all working times by day for faster access
	java.util.Map allWorkingTimesSorted = sortDocuments( allWorkingTimes );
	
	java.lang.String employeeCaption = application.getCaption( employeeLink, false );

	if( hasEntries ) {

		spreadSheet.selectWorksheet( employeeCaption );
        sheetEmployeeMap.put( employeeCaption, employeeLink );
		
		com.cyteto.v20.util.DateTime actual = new com.cyteto.v20.util.DateTime( begin );
		int day = 0;
		Document actualJob = null;
		double remainingTime = 0.0;
		com.cyteto.v20.document.DocumentLink stopped = null;
        boolean allPlanned = false;
        java.util.Map jobCaptionMap = new java.util.HashMap();
		
		// Used together with the computation cache only for the forecast factor of each job.
		TimeAccountingSystem timeAccountingSystem = new LegacyTimeAccountingSystem();
		ComputationCache computationCache = ComputationCache.getInstance(application);
		
		double foreCast = 0.0;
		java.util.SortedMap jobSortMap = new java.util.TreeMap();

		// sum up the forecast factors and sort all jobs by their assignment state
		for( int jobIndex = 0 ; jobIndex < allJobs.getDocumentCount() ; jobIndex++ ) {
					
			com.cyteto.v20.document.Document jobDoc = allJobs.getDocument( jobIndex );
			Job jobEntity = new JobDocument( jobDoc );
			// Each job's tracking forecast factor at the period start is summed. For example,
			// factors 0.5 and 0.25 give 0.75, which is shown as 75 with two decimals.
			foreCast += jobEntity.findTrackingForecastFactor(
				projectile, begin.getTime(), timeAccountingSystem, computationCache,
				true, TimeTrackingCache.NO_CACHE, false);
			String jobKey = jobDoc.stringValue( "Job" );
			String sortKey = "W";			// default value for jobs without a known assignment
			
			if( !jobDoc.getValue("Assignment").isNull() ) {
			
				java.lang.String assignment = jobDoc.stringValue("Assignment");				
				
				if( assignment.equals( ASSIGNMENT ) ) {
					sortKey = "Z";
				}
				else if( assignment.equals( COMMITMENT ) ) {
					sortKey = "Y";
				}
				else if( assignment.equals( OPPORTUNITY ) ) {
					sortKey = "X";				
				}				
			}
			
			// The TreeMap orders the keys W < X < Y < Z, so jobs without a known state come first
			// and Assignment jobs come last, for example "Z-123". Two jobs with the same Job value
			// and state collapse to one entry.
			jobSortMap.put( sortKey + "-" + jobKey, jobDoc );
		}
		
		com.cyteto.v20.document.format.ValueFormatContainer valueFormatContainer =
			application.getComponentOfType( com.cyteto.v20.document.format.ValueFormatContainer.class );
			
		com.cyteto.v20.document.template.DocumentTemplate jobTemplate = application.getTemplate( "Default", "Job" );			
		com.cyteto.v20.document.format.ValueBasedFormats jobStateFormats = valueFormatContainer.getVisualFormat( application, jobTemplate, "Assignment" );
		
		// One pass per calendar day from begin to end; as a do-while it runs at least once even
		// when begin is after end. Day d uses column 2*d for the label and 2*d+1 for hours, so day
		// 3 writes columns 6 and 7.
		do {
			
			actual.get( Calendar.DAY_OF_WEEK );

			// row stays 0 for the whole day, so every write below lands in the same two cells and
			// the last write wins: later jobs in sort order overwrite earlier ones, and holiday or
			// sickness entries overwrite jobs.
			int row = 0;
			
			if(allJobs.getDocumentCount() > 0) {
			
				// write all jobs planned for the current day
				for( Iterator iterator = jobSortMap.keySet().iterator() ; iterator.hasNext() ; ) {
				
					String jobKey = (String)iterator.next();
					
					com.cyteto.v20.document.Document jobDoc = (com.cyteto.v20.document.Document)jobSortMap.get( jobKey );
				
					TimePeriod jobPeriod =
						new TimePeriod( jobDoc.dateValue( "BeginDatePlanning" ),
							jobDoc.dateValue( "EndDatePlanning" ) );
					
					// A job counts for the day only if the day falls inside its planned begin and
					// end dates.
					if( jobPeriod.isInside( actual ) ) {
						
						String jobCaption = this.getJobCaption( jobDoc, jobCaptionMap );
						
						spreadSheet.selectWorksheet( employeeCaption );
						sheetEmployeeMap.put( jobCaption, employeeLink );				
						
						String assignment = NONE;
                        if( !jobDoc.getValue("Assignment").isNull() ) {
                        
                            assignment = jobDoc.stringValue( "Assignment" );
                        }
						
	                    // The returned color is discarded; the call only registers the label for
	                    // the legend.
	                    getColor( assignment, jobStateFormats, variables );
						spreadSheet.set( 2 * day, row, new com.cyteto.v20.chart.Cell( assignment ) );

						// Planned job days are recorded as a fixed 8 hours, whereas holiday and
						// sickness days use their own Duration below.
						spreadSheet.set( 2 * day + 1, row, new com.cyteto.v20.chart.Cell( 8.0 ) );
					}
				}
			}
					
			// holiday and sickness entries of the current day
			CollectionDocument selectedWorkingTimes = getAllEntries( actual, allWorkingTimesSorted );

			if( selectedWorkingTimes.getDocumentCount() >= 1 ) {
				
				for( int i = 0 ; i < selectedWorkingTimes.getDocumentCount() ; i++ ) {
												
					Document work = selectedWorkingTimes.getDocument( i );
					
					String presence = application.getCaption( "Value.Presence", work.stringValue( "Presence" ) );
						
					spreadSheet.selectWorksheet( employeeCaption );

					getColor( presence, jobStateFormats, variables );
					spreadSheet.set( 2 * day, row, new com.cyteto.v20.chart.Cell( presence ) );
					
					double workTime = work.doubleValue( "Duration" );
						
					spreadSheet.set( 2 * day + 1, row, new com.cyteto.v20.chart.Cell( workTime ) );					
				}
			}
			
			// The "No Billing" cell is written only when the employee has no jobs at all, not
			// merely none on this day. Days where existing jobs are outside their planning period
			// therefore stay empty.
			if( selectedWorkingTimes.getDocumentCount() < 1 && allJobs.getDocumentCount() < 1 ) {
				
				spreadSheet.selectWorksheet( employeeCaption );
				String presence = NONE;
				getColor( presence, jobStateFormats, variables );
				spreadSheet.set( 2 * day, row, new com.cyteto.v20.chart.Cell( presence ) );
				spreadSheet.set( 2 * day + 1, row, new com.cyteto.v20.chart.Cell( 8.0 ) );
			}
			
			if( actual != null ) {
											
				actual.add( Calendar.DATE, 1 );
				day++;
			}
			else {
				actual = new com.cyteto.v20.util.DateTime( begin );
			}
		}
		while( actual.compare( end ) <= 0 );
        
		// The factor is turned into a percentage, so 0.75 becomes 75 printed with two decimals.
		String foreCostSum = StringUtils.printPrecision(foreCast * 100, 2);
        
		displayNamesMap.put(employeeCaption, employeeCaption + " (" + foreCostSum + "%)");		

		return stopped;
	}

    return null;
}

/**
 * Groups documents into one collection per date string of their "Date" field, keeping query order
 * within each day.
 */
protected java.util.Map sortDocuments( com.cyteto.v20.document.CollectionDocument allDocuments ) {
	
	java.util.Map sorted = new java.util.HashMap();
	
	for( int i = 0 ; i < allDocuments.getDocumentCount() ; i++ ) {
		
		com.cyteto.v20.document.Document actual = allDocuments.getDocument( i );
		com.cyteto.v20.util.DateTime date = actual.dateTimeValue( "Date" );
		
		com.cyteto.v20.document.CollectionDocument entriesForDay =
			(com.cyteto.v20.document.CollectionDocument)sorted.get( date.getDateString() );
		
		// The collection for a day is created on first use and reused for later entries with the
		// same date string.
		if( entriesForDay == null ) {
			
			entriesForDay = new CollectionDocumentImpl( application, "" );
			sorted.put( date.getDateString(), entriesForDay );
		}
		
		entriesForDay.addDocument( actual );
	}
	
	return sorted;
}

/**
 * Caption of a job: its number, prefixed by the customer of its project.
 * Captions are cached per job key in the given map.
 */
private String getJobCaption( com.cyteto.v20.document.Document jobDoc, java.util.Map cacheMap ) {
	
	String jobKey = jobDoc.stringValue( "Job" );
	
	if( cacheMap.containsKey( jobKey ) ) {
		
		return (String)cacheMap.get( jobKey );
	}
	
	String jobCaption = jobDoc.stringValue("Number");

	try {

		com.cyteto.v20.document.Document projectDoc =
			jobDoc.followLink("Project", false);

		if (projectDoc != null &&
			!projectDoc.getValue("Customer").isNull()) {

			com.cyteto.v20.document.DocumentLink customerLink =
				projectDoc.documentLinkValue("Customer");

			// The customer caption is prefixed only when the project link resolves and has a
			// Customer value; otherwise the job number alone is used.
			jobCaption = application.getCaption(customerLink, false) + " " +
				jobCaption;
		}
	}
	catch (com.cyteto.v20.access.AccessException ex) {
		// nothing to do
	}
	catch (com.cyteto.v20.datastore.DatastoreException ex) {
		application.log(ex);
	}

	// Failed lookups are cached as well, so a job whose project could not be read keeps its bare
	// number for the rest of the employee's rows.
	cacheMap.put( jobKey, jobCaption );
	
	return jobCaption;
}

// entries of the given day, or an empty collection
protected com.cyteto.v20.document.CollectionDocument getAllEntries( com.cyteto.v20.util.DateTime day, java.util.Map all ) {
	
    com.cyteto.v20.document.CollectionDocument retV =
    	(com.cyteto.v20.document.CollectionDocument)all.get( day.getDateString() );
    
    if( retV == null ) {
    	return new com.cyteto.v20.document.CollectionDocumentImpl( application, "" );
    }
    
    return retV;
}

/**
 * Write title, generated image and parameter info to the output.
 */
public void format(  com.cyteto.v20.chart.DocumentWriter output ) {

	com.cyteto.v20.gui.cgi.html.Text title = new com.cyteto.v20.gui.cgi.html.Text( getTitle() );
	title.setBold( true );
	output.add( title );
	output.add( new com.cyteto.v20.chart.DocumentWriter.Space() );

	// The image file name is derived from the chart parameters, and createImage writes to that
	// same file before the HTML image references it.
	String filename = com.cyteto.v20.chart.ChartUtils.getDefaultImageFileName( application, chartParameters );

	setImage( createImage( filename ) );

	output.add( new com.cyteto.v20.gui.cgi.html.Image( filename ) );

	com.cyteto.v20.chart.ChartUtils.addDefaultParameterInfo( this, output );
}

/**
 * @see com.cyteto.v20.chart.ImageOnlyChart#createImage(String)
 */
public java.io.File createImage( String filename ) {

	// Cell height is LineHeight. Every image measurement below is a multiple of textHeight.
	int width = parameters.intValue( "Width" );
	int rowHeight = 2 * parameters.intValue( "LineHeight" );
	int textHeight = parameters.intValue( "LineHeight" );

	java.util.Map variables = application.getApplicationValues();

	com.cyteto.v20.chart.ImageMaker imageMaker = new com.cyteto.v20.chart.ImageMaker();

	int lineCount = 0;

	com.cyteto.v20.document.ValueList sortedList = new com.cyteto.v20.document.base.ValueListImpl( application );

	for( int i = 0 ; i < spreadSheet.getWorksheetCount() ; i++ ) {

		String name = spreadSheet.getWorksheetName( i );
		sortedList.add( new com.cyteto.v20.document.Value( name ) );
	}

	com.cyteto.v20.document.Sorting s = new com.cyteto.v20.document.Sorting( application );
	// Worksheet names are sorted with the application's sorting comparator, and this order fixes
	// the vertical order of the employee lines.
	sortedList.sort( s.getComparator( application ) );

	// count the lines of all employee sheets
	for( int i = 0 ; i < sortedList.size() ; i++ ) {

		String name = sortedList.get( i ).stringValue();

		// "default" holds the Start and End cells and "message" holds messages; only the remaining
		// employee worksheets are drawn.
		if( !name.equals( "default" ) && !name.equals( "message" ) ) {
			spreadSheet.selectWorksheet( name );
			spreadSheet.setWorksheetProperty( "BORDER", "1" );
			// Each worksheet contributes getMaxY()+1 lines. Because addToSheet writes only row 0,
			// this is one line per employee.
			lineCount += spreadSheet.getMaxY() + 1;
		}
	}

	com.cyteto.v20.util.DateTime begin =
		(new com.cyteto.v20.document.Value( spreadSheet.get( "default", 0, 0 ).getString() )).dateTimeValue();
	com.cyteto.v20.util.DateTime end =
		(new com.cyteto.v20.document.Value( spreadSheet.get( "default", 1, 0 ).getString() )).dateTimeValue();

	// Missing Start or End values fall back to the current time.
	if( begin == null ) begin = application.now();

	if( end == null ) {
		end = application.now();
	}
	else {
		// End is pushed one day forward because each day's bar runs to the following day, and
		// otherwise the last day's bar would lie past the axis.
		end.add( Calendar.DAY_OF_YEAR, 1 );
	}

	int timeScaleHeight = 4 * textHeight;

	// Height is the time scale of four text lines, then one line per employee row, two per legend
	// entry and one spare. For example, text height 10, 3 rows and 4 colors give 40 + (3 + 8 + 1)
	// * 10 = 160.
	imageMaker.createImage( width, timeScaleHeight + (lineCount + 2 * colors.size() + 1) * textHeight, filename );

	int costCenterListWidth = 0;

	com.cyteto.v20.chart.TimeLegend costCenterList =
		new com.cyteto.v20.chart.TimeLegend( imageMaker, 0, timeScaleHeight, lineCount * textHeight );

	// Stays empty here, so every lookup into it misses and lines are numbered by the running
	// counters instead.
	java.util.Map employeeLineMap = new java.util.HashMap();

    java.util.Set legendEntries = new java.util.HashSet();

	com.cyteto.v20.chart.TimeLegend employeeList =
		new com.cyteto.v20.chart.TimeLegend( imageMaker, costCenterListWidth, timeScaleHeight, lineCount * textHeight );

	int lineCount2 = 0;
    
	for( int i = 0 ; i < sortedList.size() ; i++ ) {

		String name = sortedList.get( i ).stringValue();

		if( !name.equals( "default" ) && !name.equals( "message" ) ) {
			
			// Counted in the same sorted order and with the same skips as lineCount3 below, so
			// each label line matches its bar line.
			lineCount2++;
			
			spreadSheet.selectWorksheet( name );

            // The label with the forecast percentage from addToSheet is used when present;
            // otherwise the plain sheet name is shown.
            String nameCaption = (String)displayNamesMap.get(name);
            if( nameCaption == null ) {
                nameCaption = name;
    		}
            
			com.cyteto.v20.document.DocumentLink empLink = (com.cyteto.v20.document.DocumentLink)sheetEmployeeMap.get( name );

			if( empLink != null ) {

				Integer lineIndex = (java.lang.Integer)employeeLineMap.get( empLink );

				if( lineIndex != null ) {
					
					employeeList.add( lineIndex.intValue(), nameCaption, -1, 1 );
				}
				else {
					
					employeeList.add( lineCount2, nameCaption, -1, 1 );
				}
			}
		}
	}

	// The bars and the time scale start to the right of the name column, so its width must be
	// known before they are created.
	int employeeListWidth = employeeList.calculateWidth();

	// Both the scale and the bars are given this 9:00 to 17:00 window.
	Time time = new Time( 9, 0 );
	Time time2 = new Time( 17, 0 );

	com.cyteto.v20.chart.TimeScale timeScale =
		new com.cyteto.v20.chart.TimeScale( application, imageMaker, begin, end,
			employeeListWidth + costCenterListWidth, -1, width - (employeeListWidth + costCenterListWidth), timeScaleHeight,
			time, time2 );

	com.cyteto.v20.chart.TimeLines dataLines =
		new com.cyteto.v20.chart.TimeLines( imageMaker, begin, end, employeeListWidth + costCenterListWidth, timeScaleHeight,
			width - (employeeListWidth + costCenterListWidth), lineCount * textHeight, false, time, time2 );

	// A red marker shows the current local time across the bars.
	dataLines.addMarkerLine( application.getLocalTime().now(), Color.RED );

	int lineCount3 = 0;		// dataLines-Y

	com.cyteto.v20.document.format.ValueFormatContainer valueFormatContainer =
		application.getComponentOfType( com.cyteto.v20.document.format.ValueFormatContainer.class );
		
	com.cyteto.v20.document.template.DocumentTemplate jobTemplate = application.getTemplate( "Default", "Job" );			
	com.cyteto.v20.document.format.ValueBasedFormats jobStateFormats = valueFormatContainer.getVisualFormat( application, jobTemplate, "Assignment" );
	
	// all employees of chart
	for( int i = 0 ; i < sortedList.size() ; i++ ) {

		java.lang.String name = sortedList.get( i ).stringValue();

		if( !name.equals( "default" ) && !name.equals( "message" ) ) {			
			
			lineCount3++;

			spreadSheet.selectWorksheet( name );

			com.cyteto.v20.document.DocumentLink empLink = (com.cyteto.v20.document.DocumentLink)sheetEmployeeMap.get( name );

			if( empLink != null ) {

				Integer lineIndex = (java.lang.Integer)employeeLineMap.get( empLink );

				if( lineIndex != null ) {
					lineCount3 = lineIndex.intValue();
				}
			}

			for( int y = 0 ; y <= spreadSheet.getMaxY() ; y++ ) {

				com.cyteto.v20.util.DateTime date = new DateTime( begin );
					
				// An empty symbol at begin is added for each row before its bars.
				dataLines.add( new TimeLines.Symbol( null, lineCount3, date, 0, 0 ) );

				// Only even columns hold labels, so x steps by 2 and each step is one day: column
				// x covers begin + x/2 days to the day after, for example x = 4 covers the third
				// day.
				for( int x = 0 ; x <= spreadSheet.getMaxX() ; x += 2 ) {

					if( x != 0 ) date.add( Calendar.DATE, 1 );

					DateTime date2 = new DateTime( date );
					date2.add( Calendar.DATE, 1 );

					com.cyteto.v20.chart.Cell cell = spreadSheet.get( x, y );
				
					if( cell != null ) {		
						
						java.awt.Color color = getColor( cell.getString() , jobStateFormats, variables );
						// The date is copied because the loop keeps advancing the same object;
						// empty cells draw nothing and leave a gap.
						dataLines.add( new TimeLines.Line( null, lineCount3, new DateTime( date ), date2, color, 0, color ) );
					}			
				}
			}
		}
	}

	dataLines.draw();
	employeeList.draw();

	// The legend goes below the last bar line, aligned with the left edge of the bars.
	drawLegend( imageMaker, employeeListWidth + costCenterListWidth, timeScaleHeight + lineCount * textHeight, textHeight );

	// Save
	try {

		imageMaker.save();
	}
	catch( java.io.IOException ex ) {

		// A failed save is handed to the application, and the File for the file name is still
		// returned.
		application.handle( ex );
	}

	return new java.io.File( filename );
}

//
// Draw the legend
//	
protected void drawLegend( com.cyteto.v20.chart.ImageMaker imageMaker, int x, int y, int textHeight ) {
	
	java.util.SortedMap sortedColors = new java.util.TreeMap();
	java.util.Map variables = application.getApplicationValues();
	
	for( int i = 0 ; i < colors.size() ; i++ ) {

        String colorEntry = (String)colors.elementAt( i );
            
		if( colorEntry.equals( application.getCaption( "Value.Presence", WorkingTimeType.HOLIDAY.toString() ) ) ) {
			sortedColors.put( SORT_HOLIDAY, colorEntry );
		}
		else if( colorEntry.equals( application.getCaption( "Value.Presence", WorkingTimeType.SICKNESS.toString() ) ) ) {
			sortedColors.put( SORT_SICKNESS, colorEntry );
		}
		else if( colorEntry.equals( ASSIGNMENT ) ) {
			sortedColors.put( SORT_ASSIGNMENT, colorEntry );
		}
		else if( colorEntry.equals( COMMITMENT ) ) {
			sortedColors.put( SORT_COMMITMENT, colorEntry );
		}
		else if( colorEntry.equals( OPPORTUNITY ) ) {
			sortedColors.put( SORT_OPPORTUNITY, colorEntry );
		}
		else if( colorEntry.equals( application.getCaption( "Chart", NONE ) ) ) {
			sortedColors.put( SORT_NONE, colorEntry );					
		}
		else {
			// Unknown entries get the key "G" plus their index so that none overwrite another. The
			// keys sort as strings, so "G12" comes before "G3".
			sortedColors.put( SORT_MISC + i, colorEntry );		// add a non collision name
		}	
	}
	
	com.cyteto.v20.document.format.ValueFormatContainer valueFormatContainer =
		application.getComponentOfType( com.cyteto.v20.document.format.ValueFormatContainer.class );
		
	com.cyteto.v20.document.template.DocumentTemplate jobTemplate = application.getTemplate( "Default", "Job" );			
	com.cyteto.v20.document.format.ValueBasedFormats jobStateFormats = valueFormatContainer.getVisualFormat( application, jobTemplate, "Assignment" );
		
	int index = 0;
	
	for( Iterator iterator = sortedColors.keySet().iterator() ; iterator.hasNext() ; ) {
	
        String colorEntry = (String)sortedColors.get( iterator.next() );
        
        // y is advanced before drawing, so the first entry sits two text lines below the given
        // top; the text baseline is at y and the box fills the text line above it.
        y += 2 * textHeight;
        
		// write the color name
		imageMaker.setColor( java.awt.Color.black );
		imageMaker.drawString( colorEntry, x + 2 * textHeight, y );

		// write a colored box
		imageMaker.setColor( getColor( colorEntry , jobStateFormats, variables ) );		
		imageMaker.fillRect( x, y - textHeight, textHeight, textHeight );

		index++;
	}
}

/**
 * Register this chart.
 */
@Override
public void registerChart() {

	// Registered under the capacity chart group with this class, using the name
	// "PerformUtilizationChartTracking".
	ChartRegistry.registerChart( "CapacityChart", "PerformUtilizationChartTracking", getClass() );
}
}
