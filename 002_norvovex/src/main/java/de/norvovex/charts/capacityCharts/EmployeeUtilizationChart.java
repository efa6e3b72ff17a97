/*
 * Builds an image-only chart of how heavily each employee is loaded per project and day, with
 * absences, bank holidays and days without planned time marked. evaluate reads the period, the
 * load limits and the optional colour formats, and gathers active employees. When asked, it adds
 * the team members of the selected projects and their subprojects, and keeps only jobs on those
 * projects. It then runs each employee through EmployeeUtilizationChartModel and stores the result
 * in the inner Container as per-day load percentages and "project has load" day marks. format
 * calls createImage, which reads Container, allAbsences and the format sets. All of these are
 * filled by evaluate, so evaluate must run first on the same instance.
 */
package de.norvovex.charts.capacityCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.ImageMaker;
import com.cyteto.v20.chart.ImageOnlyChart;
import com.cyteto.v20.chart.TimeLegend;
import com.cyteto.v20.chart.TimeLines;
import com.cyteto.v20.chart.TimeScale;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.report.PersistentValueBasedFormats;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.time.Time;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.charts.ProducingChartFilter;
import de.norvovex.gantt.GanttColors;
import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.util.EntityCaptionComparator;
import de.norvovex.pmkernel.util.EntityIdComparator;
import de.norvovex.project.LegacyTimeAccountingSystem;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.ComparatorUtils;

/**
 * Holds all per-run state in instance fields, so one instance serves one evaluate/format sequence
 * at a time.
 */
public class EmployeeUtilizationChart  extends AbstractProjectileChart implements ImageOnlyChart {

	/**
	 * Default percentage limits for the load colour bands. evaluate overwrites them from
	 * parameters, and the new values stay on the instance for later runs that pass no limits.
	 */
	private double lowerLimit = 95.0;
	private double upperLimit = 115.0;
	
	/**
	 * Replaced by a new Container on every evaluate. It holds the projects, the employees per
	 * project, the marked days and the loads that createImage draws.
	 */
	private Container container;
	/**
	 * Caches the colour getJobColor picks per project. Entries are only stored while
	 * projectStateFormats is present.
	 */
	private Map<Project, Color> projectColorCache;
	/**
	 * Loaded in evaluate from the Settings ValueBasedFormat documents "ProjectActivity" and
	 * "AbsenceColor". If a document is missing the field stays as it was, and every use checks it
	 * for null.
	 */
	private ValueBasedFormats projectStateFormats;
	private ValueBasedFormats absenceFormats;

	/**
	 * Fetched in evaluate and used without a null check by drawLegend and getUtilizationColor.
	 */
	private VisualConfig visual;

	/**
	 * Defaults for vacation and generic absence bars. createImage replaces them with background
	 * colours from absenceFormats when matching formats exist.
	 */
	private Color holidayColor = Color.green;
	private Color absenceColor = new Color( 255, 137, 85 );
	
	/**
	 * Used both for bank holidays and for weekdays whose planned working time is exactly zero,
	 * which is why the legend names both.
	 */
	final static Color bankHolidayColor = Color.yellow;	
	final static Color timeEntryColor = Color.DARK_GRAY;
	
	/**
	 * Presence values met in the shown period, in first-seen order without duplicates. It is
	 * cleared in evaluate and filled by createImage, and drawLegend adds one legend row per
	 * non-holiday entry.
	 */
	protected List<String> allAbsences;

	public EmployeeUtilizationChart() {
	}
	
	/**
	 * Passes the chart name to the superclass.
	 */
	public EmployeeUtilizationChart( Application application ) {
		super( application, "EmployeeUtilizationChart" );
	}

	/**
	 * Always returns true. Failures while loading the format settings are logged and the chart is
	 * built without those formats.
	 */
	public boolean evaluate( Document parameters, ChartResult result ){
		
		// Supplies the selected source documents, keyed by document type, as configured in the
		// EmployeeChart configuration file.
		ChartInputDataFilter filter = new ChartInputDataFilter( application, 
															    new ProducingChartFilter( application ),
															    Fullname.fullname( "./config/charts/EmployeeChart.xml" ) );
		
		container = new Container();
		projectColorCache = new HashMap<Project, Color>();
		
		try{
			// Access control is switched off so the shared format settings load no matter who runs
			// the chart.
			DocumentLink settingsLink = new DocumentLink( "Settings", "ValueBasedFormat", new Value( "ProjectActivity"));
			settingsLink.setAccessControl( false );
			
			Document formatDocument = application.getDocument( settingsLink );
			
			if( formatDocument != null )
				projectStateFormats = new PersistentValueBasedFormats( formatDocument );
			
			DocumentLink absenceLink = new DocumentLink( "Settings", "ValueBasedFormat", new Value( "AbsenceColor"));
			absenceLink.setAccessControl( false );
			
			Document absenceFormatDocument = application.getDocument( absenceLink );
			
			if( absenceFormatDocument != null )
				absenceFormats = new PersistentValueBasedFormats( absenceFormatDocument );
			
		}catch( Exception ex ) {
			application.log( ex );
		}
		
		// VisualConfig supplies the info, warning and error colours for the load bands.
		visual = application.getComponentOfType( VisualConfig.class );
		
		Map data = filter.getSourceData( parameters );
		
		// Only the end date gets setMidnight(true) before conversion; the start is used as given.
		Date start = parameters.dateValue( "Start" ).getTime();
		DateTime temp = parameters.dateValue( "End" );
		temp.setMidnight( true );
		Date end = temp.getTime();
		
		// Container receives its own DateTime objects, so changes to temp after this do not reach
		// it.
		container.setStart( new DateTime( start ));
		container.setEnd( new DateTime( end ));
		
		// Reset here because createImage and drawLegend only ever append to it.
		allAbsences = new ArrayList<String>();
		
		CollectionDocument employeeDocuments = (CollectionDocument)data.get( "Employee" );		
		CollectionDocument projectDocuments = (CollectionDocument)data.get( "Project" );
		
		EntityList<Project> projectEntities = new EntityListImpl<Project>();
		
		// Team members are added only when AddProjectTeam is set and projects were selected.
		if( parameters.hasValue( "AddProjectTeam" ) && projectDocuments != null ) {
			
			// With projects but no employees selected, an empty collection is created so team
			// members have somewhere to go.
			if( employeeDocuments == null && projectDocuments.getDocumentCount() > 0 )
				employeeDocuments = new CollectionDocument( application );
			
			// Starts as a copy of the selected projects; each project's subprojects are appended
			// so their teams are included too.
			CollectionDocument allProjects = new CollectionDocument( projectDocuments );
			
			for( int p = 0; p < projectDocuments.getDocumentCount(); p++ ) {
				Document projectDoc = projectDocuments.getDocument( p );
				
				// projectEntities ends up holding every selected project and subproject, and later
				// limits which jobs are shown.
				Project projectEntity = new ProjectDocument( projectDoc );
				projectEntities.add( projectEntity );
						
				// determine sub projects
				
				de.norvovex.project.Project projectUtil = new de.norvovex.project.Project( projectDoc );
				
				CollectionDocument subProjects = projectUtil.getSubprojects( true, false );
				
				for( int s = 0; s < subProjects.getDocumentCount(); s++ ) {
					Document subProject = subProjects.getDocument( s );
					
					Project subProjectEntity = new ProjectDocument( subProject );
					projectEntities.add( subProjectEntity );
				}
				
				allProjects.add( subProjects, false );
			}
			
			for( int p = 0; p < allProjects.getDocumentCount(); p++ ) {

				
				Document projectDoc = allProjects.getDocument( p );
				
				// Documents in allProjects may be null, so they are skipped.
				if( projectDoc != null ) {
			
					// ProjectTeam holds links to employee documents; null entries and unresolvable
					// links are skipped.
					ValueList team = projectDoc.collectionValue( "ProjectTeam" );
			
					for( int t = 0; t < team.size(); t++ ) {
				
						Value teamMember = team.get( t );
		
						try{
							if( teamMember.isNull() == false ) {
				
								DocumentLink employeeLink = teamMember.documentLinkValue();
								
								if( employeeLink != null ) {
									// Team members are read without access control, like the
									// settings.
									employeeLink.setAccessControl( false );
									
									Document teamEmployee = application.getDocument( employeeLink );
						
									if( teamEmployee != null ) {
										
										employeeDocuments.addDocument( teamEmployee, (byte) 1 );
										
									}
								}
							}
			
						}catch( DatastoreException ex ) {
							// Datastore failures are logged and the member skipped. An
							// AccessException skips the member silently.
							application.log( ex );
						}catch( AccessException ex ) { }	
					}	
				}	
			}
		}
				
		// Sorted by caption, then by id, so employees with equal captions stay separate entries
		// and rows come out in a stable order.
		SortedMap<Employee, SortedSet<Job>> employees =  
					new TreeMap<Employee, SortedSet<Job>>( ComparatorUtils.chainedComparator(
															  new EntityCaptionComparator( false ),
															  new EntityIdComparator() ));
		
		// Missing or null limit parameters keep the current field values.
		Value lowerLimitValue = parameters.getValue( "LowerLimit" );
		if( lowerLimitValue != null && ! lowerLimitValue.isNull() ) {
			this.lowerLimit = lowerLimitValue.doubleValue();
		}

		Value upperLimitValue = parameters.getValue( "UpperLimit" );
		if( upperLimitValue != null && ! upperLimitValue.isNull() ) {
			this.upperLimit = upperLimitValue.doubleValue();
		}
		
		// Keeps the bands ordered. For example, lower 120 and upper 100 becomes 120 and 120, which
		// leaves the warning band empty.
		if( upperLimit < lowerLimit )
			upperLimit = lowerLimit;

		
		// The null check covers runs where neither employees nor project teams were supplied.
		for( int i = 0; employeeDocuments != null && i < employeeDocuments.getDocumentCount(); i++ ) {
		
			try{
				// An employee whose links cannot be resolved is logged and left out; the loop goes
				// on with the next one.
				Employee employee = (Employee)DocumentEntityFactory.load( employeeDocuments, "Entries", i );
				
				// Inactive employees get no rows at all.
				if( employee.getActive() ) {
				
					// get Jobs for sheet rows
					SortedSet<Job> jobs = new TreeSet<Job>( ComparatorUtils.chainedComparator(
							  new EntityCaptionComparator( false ),
							  new EntityIdComparator() ));
					
					Set<Job> jobEntities = employee.getJobs();
					
					// With no project filter every job counts. Otherwise only jobs whose project
					// is a selected project or one of its subprojects are kept; jobs without a
					// project are dropped.
					if( projectEntities.size() < 1 ) {
					
						jobs.addAll( jobEntities );
						
					}else {
					
						for( Job job : jobEntities ) {
							
							Project project = job.getProject();
							
							if( project != null && projectEntities.contains( project ))
								jobs.add( job );
						}
						
					}
					
					employees.put( employee, jobs );				
				}	
			}catch( BrokenLinkException ex ) {
				application.log( ex );
			}	
		}

		EmployeeUtilizationChartModel model = new EmployeeUtilizationChartModel( start, end );

		// The shared computation cache is passed into the model, which uses it for its load
		// calculations.
		ComputationCache cache = ComputationCache.getInstance( this.application );

		TimeAccountingSystem timeAccountingSystem = new LegacyTimeAccountingSystem();
		
		// build the sheet
		Iterator employeeIterator = employees.keySet().iterator();
		// Employees are processed in caption order, so Container gets them per project in that
		// order.
		while( employeeIterator.hasNext() ){

			Employee employee = (Employee)employeeIterator.next(); 

			SortedSet<Job> jobs = employees.get( employee );

			addToSheet( model, timeAccountingSystem, cache, employee, jobs, container, start, end );
		}

		return true;
	}

	/**
	 * Feeds one employee into the model, then copies the model's per-day loads into Container for
	 * the projects the model shows for that employee.
	 */
	private void addToSheet( EmployeeUtilizationChartModel model,
							 TimeAccountingSystem timeAccountingSystem,
							 ComputationCache cache,
							 Employee employee, 
							 Set<Job> jobs,
							 Container container, Date start, Date end ){

		// Must run before getDisplayedProjects and getLoad, which read what addEmployee computed
		// for this employee.
		model.addEmployee( projectile, employee, jobs, timeAccountingSystem, cache, false );

		// update container
		for( Project project: model.getDisplayedProjects( employee ))
			container.addEmployee( project, employee );

		// insert values
		int column = 1;

		// Walks every calendar day from start to end and asks the model for each displayed
		// project's load on that day.
		for( Date date: DateUtils.dates( start, end )) {

			int row = 1;
			Iterator projectIterator = model.getDisplayedProjects( employee ).iterator();
			while( projectIterator.hasNext() ) {

				Project project = (Project)projectIterator.next();
	
				// The model gives load as a fraction. It is stored as a percentage, so 0.8 becomes
				// 80.0.
				Double load = model.getLoad( employee, project, date );
				
				// Loads of 0.00001 or less count as none, so neither a project day mark nor a load
				// entry is stored for them.
				if( load != null && load > 0.00001 ){

					// Marks the project's summary row for this day, so the project row shows a bar
					// wherever any of its employees has load.
					container.setShowDay( project, date );
					container.setDayLoad( employee, project, date, 100.0*load );
					
				}
				
				row++;
			}
			
			column++;
		}
	}
	
	/**
	 * Writes a bold title, a spacer, the chart image and the standard parameter summary. The image
	 * is rendered here by createImage.
	 */
	public void format( DocumentWriter output ) {
		
		Text title = new Text( getTitle() );
		title.setBold( true );
		
		output.add( title );
		output.add( new DocumentWriter.Space() );
		
		String filename = ChartUtils.getDefaultImageFileName( application, chartParameters );
		setImage( createImage( filename ));
		output.add( new Image( filename ));
		
		ChartUtils.addDefaultParameterInfo( this, output );
	}

	
	/**
	 * Draws the projectile chart.
	 *
	 * @param filename The image file with full path.
	 */
	public File createImage( String filename ){
			
		// Uses the current chart parameters and the data Container holds from the latest evaluate.
		Document parameters = chartParameters.getDocument();
		Map<String, Value> variables = application.getApplicationValues();
		
		// Width is the total image width in pixels. LineHeight sets the pixel height of each row
		// and scales the time scale and legend.
		int width = parameters.intValue( "Width" );
		int textHeight = parameters.intValue( "LineHeight" );

		ImageMaker imageMaker = new ImageMaker();
		
		int lineCount = 0;
		DateTime begin = container.getStart();
		DateTime end = container.getEnd();

		// When HideJobDetail is true, only project rows are drawn and employee rows are left out.
		boolean hideJobDetails = false;
							
		if( parameters().hasValue( "HideJobDetail" ))
			hideJobDetails = parameters().booleanValue( "HideJobDetail" ); 
							
		// First pass, used only to size the image. Each project takes one row plus one row per
		// employee unless details are hidden. For example, projects with 3 and 1 employees give 2
		// + 4 = 6 rows.
		Iterator projectCountIterator = container.getProjects().iterator();
		while( projectCountIterator.hasNext() ) {
			
			Project project = (Project)projectCountIterator.next();
			
			List<Employee> employees = container.getEmployees( project );
				
			int empCount = 0;
			
			if( ! hideJobDetails )
				empCount = employees.size();

			lineCount += 1 + empCount;

			if( ! hideJobDetails ) {
				for( Employee employee : employees ) {
					DateList absences = employee.findAbsences( begin.getTime(), end.getTime() );
					Iterator absenceDateIterator = DateUtils.iterator( begin.getTime(), end.getTime() );
					while( absenceDateIterator.hasNext() ) {
						WorkingTime workingTime = (WorkingTime)absences.get( (Date)absenceDateIterator.next() );
						if( workingTime != null && ! allAbsences.contains( workingTime.getPresence() ))
							allAbsences.add( workingTime.getPresence() );
					}
				}
			}
		}

		// The time scale at the top takes the height of four rows.
		int timeScaleHeight = 4*textHeight;
		// With a null ImageMaker, drawLegend only counts its entries. The absence types shown in
		// the rows are collected above, so they are counted in the height. The extra 1 covers the
		// 2*textHeight offset drawLegend adds before its first entry.
		int legendHeight = 1 + drawLegend( null, 0, 0, 0 );
		
		// Each legend entry takes two row heights. For example, 8 entries plus the extra 1, at a
		// LineHeight of 20, gives 9 * 40 = 360 pixels.
		legendHeight *= 2*textHeight;
	
		// Total height is the time scale, then the rows, then the legend.
		imageMaker.createImage( width, timeScaleHeight + legendHeight + lineCount*textHeight, filename );

		// Collects the row labels on the left; it starts below the time scale and spans all rows.
		TimeLegend projectList = new TimeLegend( imageMaker, 0, timeScaleHeight, lineCount*textHeight );
		int listLine = 0;
		
		Iterator projectListIterator = container.getProjects().iterator();
		while( projectListIterator.hasNext() ) {
			
			listLine++;
			
			Project project = (Project)projectListIterator.next();
			
			String projectCaption = "";
			
			// Without ShowProjectDetails the label is the plain caption. With it, the label lists
			// number, description, customer (" - " if none) and the localized activity state.
			if( ! parameters.hasValue( "ShowProjectDetails" )) {
				
				projectCaption = project.getCaption( false );
				
			}else {
			
				String projectNumber = project.getNumber(); 
				String projectDesc = project.getDescription();
				String customerName = " - ";
				String projectState = application.getCaption( "Value.Activity", project.getActive());
				Customer customer = project.getCustomer();
				
				if( customer != null ) 
					customerName = customer.getCustomer1();
				
				projectCaption = "   " + projectNumber + " / " + projectDesc; 
				projectCaption += " / " + customerName + " / " + projectState;
			}
			projectList.add( listLine, projectCaption, -1, 1 );
			
			// Employee labels follow their project label in the same order the bars are drawn in
			// later, so labels and bars stay on the same row.
			if( ! hideJobDetails ) {
				
				for( Employee employeeEntity : container.getEmployees( project )) {

					// Assumes every employee held by Container is an EmployeeDocument, since the
					// label is taken from its document.
					Document empDoc = ((EmployeeDocument)employeeEntity).getDocument();
						
					listLine++;
						
					projectList.add( listLine, empDoc.getDisplayName( false ), -1, 0 );
						
				}
			}			
		}

		// The label column takes its own width; the time scale and bars fill the rest of the
		// image.
		int employeeListWidth = projectList.calculateWidth();
		
		Time morning = new Time( 9, 0 );
		Time evening = new Time( 17, 0 );
		// Draws the date scale across the period; 9:00 to 17:00 is passed as the working day.
		new TimeScale( application, imageMaker, begin, end, 
					   employeeListWidth, -1, width - employeeListWidth, 
					   timeScaleHeight, morning, evening );

		TimeLines dataLines = new TimeLines( imageMaker, begin, end, employeeListWidth, timeScaleHeight, 
											 width-employeeListWidth, lineCount*textHeight,
											 false, new Time( 9, 0 ), new Time( 17, 0 ));

		// Marks the application's current local time with a red vertical line.
		dataLines.addMarkerLine(  application.getLocalTime().now(), Color.RED );		
		
		// Legende aus Config.

		if( absenceFormats != null ) {
			
			// Replaces the vacation and generic absence colours with configured ones. This must
			// happen before the bars and the legend are drawn, both of which read the fields.
			ValueBasedFormat format = absenceFormats.evaluate( new Value( WorkingTimeType.HOLIDAY.toString() ), variables );
		
			if( format != null ) {
			
				holidayColor = format.getBackgroundColor();
				
			}
					
			format = absenceFormats.evaluate( new Value( "Abwesenheit" ), variables );
			
			if( format != null ) {
			
					absenceColor = format.getBackgroundColor();
					
			}
		}		
		
		// Counts rows the same way listLine does above, so every bar lands on its own label's row.
		int line = 0;
		
		ComputationCache cache = ComputationCache.getInstance( this.application );

		Iterator projectIterator = container.getProjects().iterator();
		while( projectIterator.hasNext() ) {
		
			line++;
			
			Project project = (Project)projectIterator.next();
			
			// The planned project dates later clip the range used for bank holidays and planned
			// working time.
			Date projectBegin = project.getProjectBeginDatePlanning();
			Date projectEnd   = project.getProjectEndDatePlanning();
			
			dataLines.add( new TimeLines.Symbol( null, line, begin, 0, 0 ) );

			Iterator dateIterator = DateUtils.iterator( begin.getTime(), end.getTime() );
			while( dateIterator.hasNext() ) {
				
				Date date = (Date)dateIterator.next();

				// Draws a one-day bar on the project row for each day evaluate marked, in the
				// project's state colour.
				if( container.getShowDay( project, date )) {
					
					DateTime date2 = new DateTime( date );
					date2.add( Calendar.DATE, 1 );

					Color color = getJobColor( project, variables );
					
					dataLines.add( new TimeLines.Line( null, line, new DateTime( date ), date2,
											 color,
											 0, color ) );
				}
			}
			
			// Per employee row: load bars, absence bars, bank holidays and zero-planned weekdays,
			// all for the same row.
			if( ! hideJobDetails ) {
				
				for( Employee employee : container.getEmployees( project )) {
					
					line++;
				
					// now draw bars
				
					DateList holidays = employee.findAbsences( begin.getTime(), end.getTime() );
					
					Iterator employeeDateIterator = DateUtils.iterator( begin.getTime(), end.getTime() );
					while( employeeDateIterator.hasNext() ) {
					
						Date date = (Date)employeeDateIterator.next();
							
						DateTime date2 = new DateTime( date );
						date2.add( Calendar.DATE, 1 );
				
						// Days without a stored load read as 0.0, for which getUtilizationColor
						// returns null, so no load bar is drawn.
						double dayLoad = container.getDayLoad( employee, project, date );

						// Rounded to two decimals before classification, so the band edges compare
						// against the rounded percentage.
						dayLoad = Value.round( dayLoad, 2 );
						Color utilizationColor = getUtilizationColor( visual, dayLoad );
						
						if( utilizationColor != null )
							dataLines.add( new TimeLines.Line( null, line, new DateTime( date ), date2,
									 utilizationColor,
									 0, utilizationColor));
				
						// An absence adds a second bar on the same day after any load bar, in the
						// colour configured for its presence value, or absenceColor if none.
						WorkingTime workingTime = (WorkingTime)holidays.get( date );
						
						if( workingTime != null ){
						
							Color wtcolor = absenceColor;
							String absence = workingTime.getPresence();
						
							if( absenceFormats != null ) {
							
								ValueBasedFormat format = absenceFormats.evaluate( new Value( absence ), variables );
							
								if( format != null ) {
								
									wtcolor = format.getBackgroundColor();
							
								}
							}
							// Keeps the legend's absence list complete for every presence actually
							// drawn.
							if( allAbsences.contains( absence ) == false ) {
								allAbsences.add( absence );
							}
							
							dataLines.add( new TimeLines.Line( null, line, new DateTime( date ), date2,  
										wtcolor,
										0, wtcolor ));
						}
					}
					
					// Limits bank holiday and planned time lookups to the overlap of the chart
					// period and the project's planned dates.
					Date workStart = DateUtils.getMax( begin.getTime(), projectBegin );
					Date workEnd = DateUtils.getMin( end.getTime(), projectEnd );
					
					// Bank holidays are looked up for the employee's Filiale; each one becomes a
					// one-day bar starting at its DateBegin.
					CollectionDocument bankHolidays = getBankHolidays( employee, new DateTime( workStart ), new DateTime( workEnd ));
					
					for( int i = 0; i < bankHolidays.getDocumentCount(); i++ ) {
					
						Document bhDoc = bankHolidays.getDocument( i );
						
						DateTime date = bhDoc.dateValue( "DateBegin" );
						
						DateTime date2 = new DateTime( date );
						
						date2.add( Calendar.DATE, 1 );
						
						dataLines.add( new TimeLines.Line( null, line, new DateTime( date ), date2,
								 				 bankHolidayColor,
								 				 0, bankHolidayColor));
					}
						
					// Planned working time per date within the clipped range, using only suitable
					// contracts.
					DateList<Double> plannedWorkingTimes = employee.findPlannedWorkingTimes( 
							                                          projectile, workStart, workEnd,
							                                          cache, 
							                                          Employee.FindContract.ONLY_SUITABLE );

					// working days without planned time are marked like bank holidays
					for( Map.Entry<Date, Double> entry : plannedWorkingTimes.entrySet()) {
					
						Double time = entry.getValue();
						
						// Only an exact 0.0 counts, and Saturdays and Sundays are skipped, so
						// ordinary weekends are not marked.
						if( time.doubleValue() == 0.0 ) {
							Date date = entry.getKey();
							DateTime temp = new DateTime( date );
							int weekDay = temp.get( Calendar.DAY_OF_WEEK );
							
							if( weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY ) {
							
								DateTime date2 = new DateTime( date );
								date2.add( Calendar.DATE, 1 );
					
								dataLines.add( new TimeLines.Line( null, line, new DateTime( date ), date2,
										 bankHolidayColor,
										 0, bankHolidayColor));
							}
						}				
					}
				}
			}			
			
		}
			
		// The bars are drawn first, then the labels, then the legend in the space below the last
		// row.
		dataLines.draw();
		projectList.draw();
			
		drawLegend( imageMaker, employeeListWidth, timeScaleHeight + lineCount*textHeight, textHeight );
		
		// A failed save is logged and the File for filename is still returned.
		try{
			imageMaker.save();

		}catch( IOException ex ){
			application.log( ex );
		}
		
		return new File( filename );
	}
	
	/**
	 * Returns GanttColors.PLANNED_JOB unless a project state format gives a background colour for
	 * the project's activity. Without projectStateFormats nothing is cached and the default comes
	 * back on every call.
	 */
	private Color getJobColor( Project project, Map<String, Value> variables ) {
		
		boolean ACTIVATED = true;
		
		Color result = GanttColors.PLANNED_JOB;
		
		if( ACTIVATED ) {
			
			if( projectColorCache.containsKey( project ))
				result = projectColorCache.get( project );
			else {
				
				if( projectStateFormats != null ) {
					
					ValueBasedFormat format = projectStateFormats.evaluate( new Value(project.getActive()), variables );
					
					if( format != null )
						result = format.getBackgroundColor();
					
					projectColorCache.put( project, result );
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the number of legend entries. With a null imageMaker nothing is drawn, so
	 * createImage uses the same code to size the legend. Entries come in this order: load bands,
	 * holiday or no planned time, vacation, non-holiday absences, generic absence, then project
	 * states.
	 */
	protected int drawLegend( ImageMaker imageMaker, int x, int y, int textHeight ){

		Map<String, Value> variables = application.getApplicationValues();
			
		// The first entry's text sits two rows below y.
		y += 2*textHeight;

		int index = 0;
		
		// Captions include the current limits; for example, with defaults the overloaded entry
		// reads "( >115.0 % )".
		drawLegendEntry( imageMaker, index++, textHeight,
						 application.getCaption( "Chart", "OverLoaded" ) + " ( >" + upperLimit + " % )", x, y,
						 visual.getErrorColor());
		
		drawLegendEntry( imageMaker, index++, textHeight,
						 application.getCaption( "Chart", "FullCapacity" ) + " ( >" + lowerLimit + " % )", x, y,
						 visual.getWarningColor());
		
		drawLegendEntry( imageMaker, index++, textHeight,
						 application.getCaption( "Chart", "Normal" ), x, y,
						 visual.getInfoColor());

		drawLegendEntry( imageMaker, index++, textHeight,
				         application.getCaption( "Document", "Holyday" ) + " " + application.getCaption( "Application", "or" ) + " " 
				         	+ application.getCaption( "Application", "no planned time" ) + " ", x, y, 
				         bankHolidayColor );
		
		drawLegendEntry( imageMaker, index++, textHeight, 
						 application.getCaption( "Chart", "Vacation taken"), x, y, 
						 holidayColor );
		
		// Holiday is skipped because it already has the vacation entry; every other collected
		// presence gets one entry in its configured colour, or holidayColor if none is configured.
		for( int i = 0; i < allAbsences.size(); i++ ) {
			String absence = allAbsences.get( i );
							
			Color wtcolor = holidayColor;
						
			if( absenceFormats != null ) {
						
				ValueBasedFormat format = absenceFormats.evaluate( new Value( absence ), variables );
						
				if( format != null ) {
							
					wtcolor = format.getBackgroundColor();
						
				}
			}
			
			if( ! absence.equals( WorkingTimeType.HOLIDAY.toString()) ) // only absences other than holiday
				drawLegendEntry( imageMaker, index++, textHeight, 
								 application.getCaption( "Value.Presence", absence ), x, y, 
								 wtcolor ); 
		}
		
		drawLegendEntry( imageMaker, index++, textHeight, 
						 application.getCaption( "Chart", "Absence" ), x, y, 
						 absenceColor );
		
		
		// Used without a null check, even in counting mode.
		ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );
		
		Collection passiveStates      = projectWorkflowConfig.getPassiveStates();
		Collection planningStates     = projectWorkflowConfig.getDesignStates();
		Collection activeStates       = projectWorkflowConfig.getActiveStates();	
		Collection closedStates       = projectWorkflowConfig.getClosedStates();

		if( projectStateFormats != null ) {
			
			// The three basic activities are always listed, followed by the activities the
			// settings name as relevant for project utilization.
			ValueList availableValues = new ValueListImpl( application );
			
			availableValues.add( new Value( ProjectActivity.PASSIVE.toString()) );
			availableValues.add( new Value( ProjectActivity.ACTIVE.toString())  );
			availableValues.add( new Value( ProjectActivity.BEING_PLANNED.toString()) );

			ValueList relevantActivities = projectile.getSettings().getActivitiesRelevantForProjectUtilization();
			
			for( int i = 0; i < relevantActivities.size(); i++ )
				availableValues.add( relevantActivities.get(i).stringValue());
			
			if( availableValues != null && availableValues.size() > 0 ) {
				
				for( int i = 0; i < availableValues.size(); i++ ) {
					
					Value value = availableValues.get( i );
					
					ValueBasedFormat format = projectStateFormats.evaluate( value, variables );
	
					if( format != null ) {
		
						Color color = format.getBackgroundColor();
						
						// A matching format with a null background colour produces no entry.
						if( color != null ) {
						
							String text = application.getCaption( "Document", "Project" ) + " " 
										  + application.getCaption( "Value.Active", value.stringValue() );
								
							drawLegendEntry( imageMaker, index++, textHeight, text, x, y, color );
							
						}
					} else {
						// fall back to the format of the basic activity the state belongs to
						Value temp = new Value( value );
					
						// For example, a state in the passive group without its own format takes
						// the PASSIVE colour; if that has no format either, the entry is gray.
						if( passiveStates.contains( value ))
							temp = new Value( ProjectActivity.PASSIVE.toString());
						else if( planningStates.contains( value ))
							temp = new Value( ProjectActivity.BEING_PLANNED.toString());
						else if( activeStates.contains( value ))
							temp = new Value( ProjectActivity.ACTIVE.toString());
						else if( closedStates.contains( value ))
							temp = new Value( ProjectActivity.CLOSED_LIVE.toString());
						
						Color color = Color.GRAY;
						
						format = projectStateFormats.evaluate( temp, variables );
						
						if( format != null ) {
							
							color = format.getBackgroundColor();
						}
						
						String text = application.getCaption( "Document", "Project" ) + " " 
										  + application.getCaption( "Value.Active", value.stringValue() );
							
						drawLegendEntry( imageMaker, index++, textHeight, text, x, y, color );
					}
				}
			}
		}
		
		// In counting mode this is the same count as in drawing mode, as long as allAbsences and
		// the formats do not change in between.
		return index;
	}
	
	/**
	 * Draws the text two row heights right of legendX, with a square colour swatch one row high to
	 * its left. For example, with index 3 and textHeight 20, the text baseline is at legendY + 120
	 * and the swatch spans legendY + 100 to legendY + 120.
	 */
	private void drawLegendEntry( ImageMaker imageMaker, 
								  int index, 
								  int textHeight, 
								  String text, 
								  int legendX, int legendY, 
								  Color color ) {
		if( imageMaker != null ) {
			imageMaker.setColor( Color.black );
			imageMaker.drawString( text, legendX + 2*textHeight, legendY + 2*index*textHeight );

			imageMaker.setColor( color );
			imageMaker.fillRect( legendX, 
					             legendY + 2*index*textHeight - textHeight, 
					             textHeight, textHeight );
		}
	}

	@Override
	public void registerChart() {
		// Registers this class under the CapacityChart group with the key
		// PerformEmployeeUtilizationChart.
		ChartRegistry.registerChart( "CapacityChart", 
				                     "PerformEmployeeUtilizationChart", this.getClass());
	}
	
	/**
	 * Applies this instance's current limits, without brightening.
	 */
	private Color getUtilizationColor( VisualConfig visual, double utilization ){
		return getUtilizationColor( visual, utilization, false, lowerLimit, upperLimit );
	}
	
	/**
	 * Maps a percentage to a band: above 0 up to lowerLimit is info, up to upperLimit is warning,
	 * above that is error. Zero or less returns null. With defaults, 95 is info, 100 is warning
	 * and 115.01 is error. brightenUp applies brighter() twice.
	 */
	public static Color getUtilizationColor( VisualConfig visual, double utilization, 
											 boolean brightenUp,
											 double lowerLimit, double upperLimit ){	
		Color color = null;
		
		if( utilization > 0.0 && utilization <= lowerLimit )
			color = visual.getInfoColor();
		else if( utilization > lowerLimit && utilization <= upperLimit )
			color = visual.getWarningColor();
		else if( utilization > upperLimit )
			color = visual.getErrorColor();

		if( color != null && brightenUp )
			color = color.brighter().brighter();
		
		return color;
	}
	
	/**
	 * Queries Holyday documents without access control whose DateBegin lies in the inclusive range
	 * and whose Filiale matches the employee's, sorted ascending by DateBegin.
	 */
	private CollectionDocument getBankHolidays( Employee employee, DateTime begin, DateTime end ) {
		
		CollectionDocument bh = new CollectionDocument( application );
		
		Query query = new Query();
		
		query.setDocumentType( "Holyday" );
		query.setAccessControl( false );

		// Anfang und Ende in Where-Term
		
		query.add( Query.exp( "DateBegin", ">=", new Value( begin )));
		query.add( Query.exp( "DateBegin", "<=", new Value( end   )));

		query.add( Query.exp( "Filiale", "=", new Value( employee.getFiliale())));
		
		query.sort( "DateBegin", true );
		
		// The query result replaces the empty collection created above.
		bh = application.performQuery( query );
		
		return bh;
		
	}

	/**
	 * Per-run store between evaluate and createImage. Projects are kept in caption order,
	 * employees per project in the order they were added, and loads and day marks under compound
	 * keys of employee, project and date.
	 */
	private class Container {
		
		private DateTime start;
		private DateTime end;

		private Map<Project, List<Employee>> employeesByProject = new HashMap<Project, List<Employee>>();
		private SortedMap<String, Project> projectsByCaption = new TreeMap<String, Project>();

		/**
		 * Days on which a project's summary row gets a bar.
		 */
		private Set<SimpleCompoundKey> projectDays = new HashSet<SimpleCompoundKey>();
		/**
		 * Load percentages keyed by employee, project and date.
		 */
		private Map<SimpleCompoundKey, Double> workloads = new HashMap<SimpleCompoundKey, Double>();
		
		public void setStart(DateTime start) {
			this.start = start;
		}
		
		/**
		 * Set by addToSheet and read by createImage with the same project and date.
		 */
		public void setShowDay( Project project, Date date ) {
			projectDays.add( new SimpleCompoundKey( project, date ));
		}
		
		public boolean getShowDay( Project project, Date date ) {
			return projectDays.contains( new SimpleCompoundKey( project, date ));
		}
		
		/**
		 * Missing entries read as 0.0, which createImage treats as no load.
		 */
		public double getDayLoad( Employee employee, Project project, Date date ) {
			
			Double load = workloads.get( new SimpleCompoundKey( employee, project, date ));
			
			if( load == null )
				return 0.0;
			else
				return load;
			
		}
		
		public void setDayLoad( Employee employee, Project project, Date date, double load ) {
			workloads.put( new SimpleCompoundKey( employee, project, date ), load );
		}
		
		/**
		 * Projects without employees get an empty list that cannot be changed.
		 */
		public List<Employee> getEmployees( Project project ) {
			
			List<Employee> employees = employeesByProject.get( project );
			
			if( employees == null )
				return Collections.EMPTY_LIST;
			else
				return employees;
		}
		
		@SuppressWarnings("unchecked")
		public Collection getProjects() {
			return projectsByCaption.values();
		}
		
		@SuppressWarnings("unchecked")
		public void addEmployee( Project project, Employee employee ) {
			
			projectsByCaption.put( project.getCaption( false ), project );
			
			List<Employee> employees = employeesByProject.get( project );
			
			if( employees == null )
				employees = new ArrayList<Employee>();
			
			employees.add( employee );
			
			employeesByProject.put( project, employees );
		}

		public DateTime getEnd() {
			return end;
		}
		
		public DateTime getStart() {
			return start;
		}

		public void setEnd(DateTime end) {
			this.end = end;
		}
	}

}
