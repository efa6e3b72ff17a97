/*
 * Builds a monthly revenue forecast as a compound table report, with one total block followed by
 * one block per employee, and writes the result as files into a downloadable charts directory.
 * evaluate first calls createTemplate, which adds one money column per month and fills the two
 * month/column maps; fillReportDocuments and fillDocuments then read those maps to book amounts
 * into columns, so that order is required. Each employee block gets planned revenue, revenue of
 * past months from tracked turnover or estimation states, and revenue forecasts from the current
 * month on. sumUpDataLines derives the cumulative, total and target achievement rows. matrixAdd
 * folds the employee blocks into the total block, which rearrangeSumBlock then reorders and
 * extends.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.project.CostCenterChart;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.util.RevenueUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ReportRevenueForecast extends AbstractReportBasedChart {
	
	/**
	 * Row positions inside one employee block as built by fillReportDocuments; sumUpDataLines and
	 * matrixAdd find rows by these positions, so the order of rows added to a block must match
	 * them.
	 */
	private static final int PLANNED_REVENUE_INDEX = 0;
	private static final int ACTIVE_REVENUE_INDEX = 1;
	private static final int ACTIVE_REVENUE_CUM__INDEX = 2;
	private static final int OPPORT_REVENUE_INDEX = 3;
	private static final int SUM_REVENUE_INDEX = 4;
	private static final int SUM_REVENUE_CUM_INDEX = 5;
	private static final int TARGET_INDEX = 6;
	private static final int TARGET_CUM_INDEX = 7;
	/**
	 * Number of rows per employee block; the total block ends up with one more after
	 * rearrangeSumBlock.
	 */
	private static final int MAX = 8;
	
	private static String SUM_LINE = "SumLine";
	
	/**
	 * Prefix of the month columns; the rest of the field name is the zero-based column index, e.g.
	 * Amount_0 for the first month.
	 */
	private final static String AMOUNT_FIELD = "Amount_";
	
	/**
	 * Maps the first day of each report month to its column index; createTemplate fills it and
	 * fillDocuments looks dates up in it, so a date is booked only when it equals a key.
	 */
	private Map<DateTime, Integer> monthlyColumIndexMap;
	/**
	 * Reverse of monthlyColumIndexMap, used to find the month for a column index when filling
	 * planned revenue and column captions.
	 */
	private Map<Integer, DateTime> indexColumDateMap;

	public ReportRevenueForecast() {
	}
	
	public ReportRevenueForecast( Application application ) {
		super( application, "ReportRevenueForecast" );
		this.monthlyColumIndexMap = new HashMap<DateTime, Integer>();
		this.indexColumDateMap = new HashMap<Integer, DateTime>();
	}
	
	/**
	 * Describes a SumLine document with a Description field and one FLOAT money field per month
	 * from start up to but excluding end, and records each month in both maps passed in. For
	 * example, start on 1 Jan and end on 15 Mar give Amount_0 to Amount_2 for Jan, Feb and Mar,
	 * because 1 Mar is still before end; with end on 1 Mar only two columns are made.
	 */
	public DocumentTemplate createTemplate( DateTime start, DateTime end, Map<DateTime, Integer> monthlyColumIndexMap, Map<Integer, DateTime> indexColumDateMap, Application application ) {
		DocumentHelper dh = new DocumentHelper();
		dh.put( "DocumentType=" + SUM_LINE );
		dh.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
		// Works on a copy so that stepping month by month does not move the caller's start date.
		DateTime current = new DateTime( start );
		int columnIndex = 0;
		while( current.compare( end ) < 0) {
			int month = current.get( Calendar.MONTH );
			int year = current.get( Calendar.YEAR );
			
			dh.put( "FieldName=" + AMOUNT_FIELD + columnIndex + " IsKey=0 Type=FLOAT SubType=MONEY Caption=" + 
					application.getCaption("Value.Month", month + " " + year) );
			// Both maps get fresh copies, because current is changed in place by add below and
			// would otherwise alter keys already stored.
			monthlyColumIndexMap.put(new DateTime ( current ), new Integer (columnIndex));
			indexColumDateMap.put(new Integer (columnIndex), new DateTime ( current));
			current.add( Calendar.MONTH, 1 );
			columnIndex += 1;
		}
		// The finished template is registered for the session, which lets
		// application.create(SUM_LINE) later build lines with these month fields.
		Document templateDocument = dh.getDocument( application );
		DocumentTemplate template = createChartTemplate( templateDocument );
		Templates.addSessionTemplate( application, "Default", template );
		return template;
	}

	/**
	 * Gets employees, builds the month columns, computes all blocks, configures one StandardReport
	 * per block and writes the compound report. Errors are logged and stored in result; the method
	 * returns true in every path.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {
		DateTime start = parameters.dateTimeValue( "Start" );
		// Moving start to the first of the month makes the column keys first-of-month dates, which
		// the month loops in fillDocuments also produce from start.
		start.set( Calendar.DAY_OF_MONTH, 1 );
		DateTime end = parameters.dateTimeValue( "End" );
	
		CollectionDocument units = CostCenterChart.getUnits( application, parameters );
		CollectionDocument employees = CostCenterChart.getEmployees( application, parameters, units, true );
		
		// With no employee selection from the parameters, all active employees are used, sorted by
		// their descriptive fields.
		if( employees == null ) {
			Query q = new Query();
			q.setDocumentType( "Employee" );
			q.add( Query.exp( "Active", "=", new Value( true ) ) );
			q.setSorting( new DescriptiveSorting( application ) );
			employees = application.performQuery( q );
		}
		// Must run before fillReportDocuments, which reads the maps filled here.
		DocumentTemplate chartDocumentDoc = createTemplate( start, end , monthlyColumIndexMap, indexColumDateMap, application );
		
		int employeeCount = employees.getDocumentCount();
		// Stops early with a message; without employees there would be no blocks to report.
		if( employeeCount == 0 ) {
			result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
			return true;
		}
		
		// Slot 0 holds the definition for the total block, slots 1..n those for the employees in
		// query order, matching the layout of reportData.
		ReportDefinition[] reportDefinition = new ReportDefinition[ employeeCount + 1 ];
		CollectionDocument[] reportData = fillReportDocuments( start, end, employees );
		
		for( int i=0; i < employeeCount + 1; i++ ) {
			Document employeeDoc = null;
			if( i > 0 ) {
				employeeDoc = employees.getDocument(i - 1);	
			}
			reportDefinition[ i ] = new StandardReport( application, SUM_LINE, chartDocumentDoc );
			// The line template is taken from the first row of the total block; when that row has
			// none, one is derived from the row itself.
			if(reportData[0].getDocumentCount() > 0) {
				Document line = reportData[0].getDocument(0);
				DocumentTemplate template = line.getTemplate();
				if(template == null){
					template = createChartTemplate( line );
				}
				//caption for the description column
				String descColumnCaption = application.getCaption( "Chart", "Total" );
				if( employeeDoc != null ) {
					if( !employeeDoc.getValue("Name").isNull() ) {
						descColumnCaption = employeeDoc.stringValue( "Name" );
					}
					if( !employeeDoc.getValue("FirstName").isNull() ) {
						descColumnCaption +=", " + employeeDoc.stringValue( "FirstName" );
					}
				}
				
				//update layout and template of report Definition
				
				reportDefinition[i].setTemplate(template);
				// maxColumns counts Description plus the month fields; the description column gets
				// 10 and the months share 90. For example, 13 fields give 12 months of 7.5 each.
				// With no month field the width is never applied, because the loop then only
				// visits column 0.
				int maxColumns = chartDocumentDoc.size();
				Double width = 90.0/(maxColumns - 1);
				for( int c = 0; c < maxColumns; c++ ) {
					if(c < 1) {
						//set caption and width for description column
						reportDefinition[i].get(c).setCaption(descColumnCaption);
						reportDefinition[i].get(c).setColumnWidth(new Double(10));
					
					} else {
						// Column c shows month index c - 1, since column 0 is Description.
						int index = c-1;
						if(indexColumDateMap.containsKey(index)) {
							DateTime date = indexColumDateMap.get(index);
							int month = date.get(Calendar.MONTH);
							int year = date.get(Calendar.YEAR);
							//caption for the column: month name and year
							String caption = application.getCaption("Value.Month", String.valueOf(month)) + "<br>" + year ;	
							//set caption and width for updating column
							reportDefinition[i].get(c).setCaption(caption);
							reportDefinition[i].get(c).setColumnWidth(width);
						}
					}
				}	
				//information about the table i.e. with caption of the table whether display total or not 
				reportDefinition[ i ].setTitle( "" );
				// No title or sum rows per table; totals are already rows of their own in the
				// data.
				reportDefinition[ i ].setShowTotals( ShowSums.NONE );	
			}	
		}
		
		// DEFAULT is used when Display is empty, unknown or CHART, since the output here is a
		// table report.
		OutputFormat format = OutputFormat.DEFAULT;
		
		try {
			if( !parameters.getValue( "Display" ).isNull() ) {
				format = OutputFormat.forName( parameters.stringValue( "Display" ) );
				if( format == OutputFormat.CHART ) {
					format = OutputFormat.DEFAULT;
				}
			}
		} catch( ClassNotFoundException ex ) {
			application.log( ex );
			format = OutputFormat.DEFAULT;
		}
		
		// Reports are written into the first directory returned; urlBase is the servlet URL, or
		// the ApplicationURL system property turned into a String by the concatenation.
		String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
		String outputDirectory = fileNames[ 0 ];
		String urlBase = null;
		
		if( application instanceof ServletApplication ) {
			urlBase = ( ( ServletApplication )application ).getServletURL(); 
		} else {
			urlBase = application.getSystemProperty( "ApplicationURL" ) + "";
		}
		
		try {
			boolean dataAdded = false;
			String title = null; 
			// A title is only set when ShowTitle is present and true; otherwise the compound
			// report gets null.
			if( parameters.hasValue( "ShowTitle" ) && parameters.booleanValue( "ShowTitle" ) ) {
				title = application.getCaption( "Document", getName() );
			}
			CompoundReport compoundReport = new CompoundReport( title );
			compoundReport.setSinglePagePerReport(
					parameters.hasValue( "SinglePagePerReport" ) && parameters.booleanValue( "SinglePagePerReport" ) );
		
			//create a report for each block and add it to the compound report
			int blockMax = reportData.length;
			// One formatted report per block, in order: total block first, then each employee.
			for( int e = 0; e < blockMax; e++ ) {
				FormatingReport report = ( FormatingReport )Report.createReport(
						reportDefinition[ e ], reportData[ e ], format, urlBase, parameters );

				compoundReport.add( report, false );
				dataAdded = true;
			}
			
			try {
				// The footer becomes the formatted parameter info followed by any footer the
				// compound report already had; a failure here is only logged and the report is
				// still generated.
				TokenStream parameterInfo = new TokenStream();
				SpreadSheet sheet = ChartUtils.createDefaultParameterInfo( this );
				sheet.format( application, parameterInfo );
				Block reportFooter = compoundReport.getReportFooter();
				if( reportFooter != null ) {
					reportFooter.evaluate( null ).flush( parameterInfo );
				}
				compoundReport.setReportFooter( parameterInfo );
			} catch( BaseException ex ) {
				application.log( ex );
			}				

			if( dataAdded ) {
				result.addFiles( compoundReport.generate( outputDirectory ) );
			} else {
				result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
			}
			
		} catch( ParseException ex ) {
			// All four handlers do the same: log, mark the result invalid and show the exception
			// message.
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		} catch( ApplicationException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );		
		} catch( IOException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		} catch( BaseException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		return true;
	}
	
	/**
	 * Returns empMax + 1 blocks: index 0 is the total block, index e the block for employee e - 1.
	 * Each employee block is filled and summed on its own before being added into block 0, which
	 * is then summed and rearranged.
	 */
	@SuppressWarnings( "unchecked" )
	protected CollectionDocument[] fillReportDocuments( DateTime start, DateTime end, 
														CollectionDocument employees ) {
		
		//current local time
		DateTime startOfCurrentMonth = this.application.getLocalTime().now();
		//set first day of the month
		startOfCurrentMonth.setMidnight( false );
		// The first day of the current month separates past months, taken from tracked revenue,
		// from the current and later months, taken from forecasts.
		startOfCurrentMonth.set( Calendar.DAY_OF_MONTH, 1 );
		
		int empMax = employees.getDocumentCount();
		CollectionDocument[] result = new CollectionDocument[ empMax + 1 ];
		
		// The total block starts with MAX rows holding only descriptions; matrixAdd adds amounts
		// into them later.
		if( empMax > 0 ) {
			result[ 0 ] = new CollectionDocument( application );	
			for(int i = 0; i < MAX; i++) {
				Document line = application.create( SUM_LINE ); 
				fillDescription(line, i);
				result[ 0 ].addDocument( line );
			}
		}
		
		//create document for each employee
		for( int e = 1; e < empMax + 1; e++ ) {	
			// Rows 0, 1 and 3 are remembered for fillDocuments; the other rows are computed by
			// sumUpDataLines.
			Document employee = employees.getDocument( e - 1 );
			result[ e ] = new CollectionDocument( application );
				
			Document plannedRevenueLine = null;
			Document activeProjectLine = null;
			Document opportProjectLine = null;
			
			for(int i = 0; i < MAX; i++) {
				Document line = application.create( SUM_LINE );
				//fill Description according to the line index
				fillDescription(line, i); 			
				switch(i) {
				case PLANNED_REVENUE_INDEX:
					plannedRevenueLine = line;
					break;
				case ACTIVE_REVENUE_INDEX:
					activeProjectLine = line;
					break;
				case OPPORT_REVENUE_INDEX:
					opportProjectLine = line;
					break;
				}
				result[ e ].addDocument( line );	
			}
			//fill values for Planned revenue, Active projects and Non active projects
			fillDocuments(start, end, startOfCurrentMonth, employee, plannedRevenueLine, activeProjectLine, opportProjectLine);
		
			//update cumulation Lines in the result
			sumUpDataLines(result[ e ]);
		}
		
		//Add all values of Planed revenues, Active projects and Non active projects of all employees 
		for( int g = 0; g < empMax + 1; g++ ){
			// Only rows 0, 1 and 3 are added. The loop starts at 0, so block 0 is first added to
			// itself, while its amount fields have not been filled yet.
			matrixAdd( result[ 0 ], result[ g ] );
		}	
		// The derived rows of the total block are computed from the added rows. This has to come
		// before rearrangeSumBlock, because sumUpDataLines finds rows by their original position.
		sumUpDataLines(result[ 0 ]);
		CollectionDocument sumBlock = rearrangeSumBlock(result[0]);
		result[0] = sumBlock;
		return result;	
	}

	@Override
	public void registerChart() {
		// Makes this chart available under the AssessmentChart category with the key
		// PerformReportRevenueForecast.
		ChartRegistry.registerChart("AssessmentChart", "PerformReportRevenueForecast", this.getClass() );
	}

	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples( ) { 
		// The only sample is the session SumLine template, so its fields depend on the last
		// createTemplate call.
		DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
		samples[ 0 ] = application.getTemplate( SUM_LINE );
		return samples;
	}
	
	@Override
	public boolean isDesigneableReport( ) {
		return false;
	}
	
	/**
	 * Sets the localized row caption for a row position; an index outside 0..7 leaves the
	 * description empty.
	 */
	private void  fillDescription (Document line, int index) {
		String description = "";
		switch(index) {
		case PLANNED_REVENUE_INDEX:
			description = application.getCaption( "Revenue", "Planned revenue" );
			break;
		case ACTIVE_REVENUE_INDEX:
			description = application.getCaption("Revenue", "Revenue active projects");
			break;
		case ACTIVE_REVENUE_CUM__INDEX:
			description = application.getCaption("Revenue", "Revenue active projects cum.");
			break;
		case OPPORT_REVENUE_INDEX:
			description = application.getCaption("Revenue", "Revenue non-active projects");
			break;
		case SUM_REVENUE_INDEX:
			description = application.getCaption("Revenue", "Revenue total");
			break;
		case SUM_REVENUE_CUM_INDEX:
			description = application.getCaption("Revenue", "Revenue total cum.");
			break;
		case TARGET_INDEX:
			description = application.getCaption("Revenue", "Target achievement");
			break;
		case TARGET_CUM_INDEX:
			description = application.getCaption("Revenue", "Target achievement cum.");
			break;
		}	
		line.setValue("Description", description);
	}
	
	/**
	 * Fills the three input rows of one employee block. Planned revenue covers every month column.
	 * Active or non-active revenue comes from tracked figures and estimation states for months
	 * before the current one, and from RevenueForecast amounts for the current month and later.
	 * Amounts of several projects in the same month are summed.
	 */
	@SuppressWarnings("unchecked")
	private void fillDocuments (DateTime start, DateTime end, DateTime startOfCurrentMonth, Document employee, Document plannedRevenueLine, Document activeProjectLine, Document opportProjectLine) {

		// iterating over the columns of Planed Rev Line
		for( int c = 0; c < plannedRevenueLine.size(); c++ ) {
			DocumentField df = plannedRevenueLine.getField( c );
			String name = df.getName();

			if( name.startsWith( AMOUNT_FIELD ) ) {
				// The column index is parsed from the field name suffix, e.g. Amount_4 gives 4,
				// and the month is then looked up in indexColumDateMap.
				int index = new Value( name.substring( AMOUNT_FIELD.length() ) ).intValue();
				//Get date for specific index and set money for this month and year in planed revenue line
				if( index > -1 && indexColumDateMap.containsKey(index)) {
					DateTime date = indexColumDateMap.get(index);
					double plannedRevenue = RevenueUtils.calculatePlannedRevenue( employee, date );
					plannedRevenueLine.setValue( name, plannedRevenue );
				}
			}
		}

		//Revenue of the past months, based on tracked turnover figures
		Projectile projectile = application.getComponentOfType( Projectile.class );
		FiguresManager figuresManager = application.getComponentOfType( FiguresManager.class );
		// Figure id for tracked project turnover, passed with the age definition into
		// RevenueUtils.calculateRevenue for each past month.
		FigureId figureId = new SimpleFigureId( ProjectileFigureType.TURNOVER, ProjectileFigureSource.TRACKED, "Project" );
		FigureAgeDefinition figureAgeDefinition = new FigureAgeDefinition( 24.0 );
		Map< SimpleCompoundKey, Document > stateProjectDateMap = new HashMap<SimpleCompoundKey, Document>();
		
				
		//Query revenue forecasts from the current month until the end
		Query query = Query.create( false, "RevenueForecast" );
		// Forecasts are limited to this employee and to dates from the current month up to end.
		// This query is only loaded after the past months are done.
		query.add( "Employee", "=", new Value( employee.createDocumentLink() ) );
		query.add( "Date", ">=", new Value( startOfCurrentMonth ) );
		query.add( "Date", "<=", new Value( end ) );
		
		// All selected project links restrict the forecast load; only the Festpreis projects
		// restrict the state load.
		Vector<DocumentLink> projectsVecor = new Vector<DocumentLink>();	
		Vector<DocumentLink> fixedProjectsVecor = new Vector<DocumentLink>();
		
		//Query project according to employee
		CollectionDocument selectedProjects = getProjects(application, employee, start, end);
		Iterator<Document> projectIterator = selectedProjects.iterator(); 
		while(projectIterator.hasNext()) {
			Document temp = projectIterator.next();
			
			projectsVecor.add(temp.createDocumentLink());			
			if(!temp.getValue("TypeCommision").isNull()) {
				if(temp.stringValue("TypeCommision").equals("Festpreis")) {
					fixedProjectsVecor.add(temp.createDocumentLink());
				}
			}
		}
		
		// Loads estimation states dated from start up to, but not including, the current month,
		// sorted by EstimationDate.
		Query stateQuery = Query.create( false, "State" );
		stateQuery.add( "EstimationDate", "!=", new Value( Value.TYPE_DATE ) );
		stateQuery.add( "EstimationDate", ">=", new Value( start ) );
		stateQuery.add( "EstimationDate", "<", new Value( startOfCurrentMonth ) );
		stateQuery.sort( "EstimationDate", true );
		
		// Lists the three fields read from each state below: EstimationDate, Project and
		// RevenueSinceLastEstimation.
		stateQuery.setSpecialProperty( "SQL_FieldRequired_1", new Value( "EstimationDate" ) );
		stateQuery.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Project" ) );
		stateQuery.setSpecialProperty( "SQL_FieldRequired_3", new Value( "RevenueSinceLastEstimation" ) );
		
		
		CollectionDocument statesInThePast = projectile.bulkLoad(stateQuery, projectile.getQueryPackages("Project", "=", fixedProjectsVecor));
		
		for(int s = 0; s<statesInThePast.getDocumentCount(); s++) {
			Document state = statesInThePast.getDocument(s);
			DateTime date = state.dateValue("EstimationDate");
			// States are keyed by project and first day of month. When several states share a key,
			// the one put last in the sorted order stays in the map.
			date.set( Calendar.DAY_OF_MONTH, 1);
			DocumentLink pl = state.documentLinkValue("Project");
			SimpleCompoundKey sck = new SimpleCompoundKey(pl, date);
			stateProjectDateMap.put(sck, state);
		}
				
		for (Document project : selectedProjects) {
			// A project without TypeCommision is handled as "Aufwand".
			String typeCommission = "Aufwand";
			if(!project.getValue("TypeCommision").isNull()) {
				typeCommission = project.stringValue("TypeCommision");
			}
			
			// Projects whose Active value equals ACTIVE go to the active row; all other projects
			// go to the non-active row.
			Document projectLine = activeProjectLine;
			if( !project.stringValue( "Active" ).equals( ProjectActivity.ACTIVE.toString() ) ) {
				projectLine = opportProjectLine;
			}
			
			// iterate over months
			DateTime rangeDate = new DateTime( start );  
			rangeDate.set( Calendar.DAY_OF_MONTH, 1 );
			
			// Steps one month at a time from the report start up to the month before the current
			// one. For example, start in January and now in April give January, February and
			// March.
			while( rangeDate.compareTo( startOfCurrentMonth ) < 0 ) {
				//calculate revenue for month in the range between report start and current month
				double revenue = RevenueUtils.calculateRevenue(application, project, typeCommission, rangeDate, 
						figuresManager, figureAgeDefinition, figureId, stateProjectDateMap);
				// Only months that have a column are booked, and the value is added, so several
				// projects accumulate in the same cell.
				if(monthlyColumIndexMap.containsKey(rangeDate)) {
					int index = monthlyColumIndexMap.get(rangeDate);
					if(index > -1) {
						String column = AMOUNT_FIELD + index;
						if(projectLine.hasValue(column)) {
							projectLine.setValue(column, projectLine.doubleValue(column) + revenue);
						}
					}
				}			
				//next month
				rangeDate.add( Calendar.MONTH, 1 );
			}	
		}

		
		
		
		//get document according to query conditions
		CollectionDocument revenueForecasts = projectile.bulkLoad(query, projectile.getQueryPackages("Project", "=", projectsVecor));
		
		int max = revenueForecasts.getDocumentCount();
		for( int r = 0; r < max; r++ ) {
			Document revenueFC = revenueForecasts.getDocument( r );
			// Forecasts without a project cannot be assigned to a row and are skipped.
			if(revenueFC.getValue("Project").isNull()) {
				continue;
			}
			
			DocumentLink projectLink = revenueFC.documentLinkValue( "Project" );
			// The project is loaded with access control switched off on the link; a load failure
			// is logged and the forecast is skipped.
			projectLink.setAccessControl( false );
			
			Document project = null;
			try {
				project = application.getDocument( projectLink );
			} catch( Exception ex ) {
				application.log( ex );
			}
			if(project != null) {
				
				Document projectLine = activeProjectLine;
				if( !project.stringValue( "Active" ).equals( ProjectActivity.ACTIVE.toString() ) ) {
					projectLine = opportProjectLine;
				}
				
				DateTime date = revenueFC.dateValue( "Date" );
				
				// Only forecasts on or after the first of the current month are used. The amount
				// lands in a column only if the forecast date equals a month key exactly.
				if(startOfCurrentMonth.compareTo(date) <= 0) {	
					double revenue = revenueFC.doubleValue("Amount");
					if(monthlyColumIndexMap.containsKey(date)) {
						int index = monthlyColumIndexMap.get(date);
						if(index > -1) {
							String column = AMOUNT_FIELD + index;
							if(projectLine.hasValue(column)) {
								projectLine.setValue(column, projectLine.doubleValue(column) + revenue);
							}
						}
					}	
				}
			}	
		}
	}
	
	/**
	 * Returns top-level external projects that have the employee as business development manager
	 * and are neither NO_COMMISSION nor LOST. A null employee gives an empty collection.
	 */
	@SuppressWarnings( "unchecked" )
	private CollectionDocument getProjects( Application application, Document employee, DateTime start, DateTime end ) {
		if( employee == null ) {
			return new CollectionDocument( application );
		}
		
		Query q = new Query();
		q.setDocumentType( "Project" );
		// An empty ParentProject keeps only top-level projects.
		q.add( "ParentProject", "=", new Value( "" ) );
		q.add( "External", "=", new Value( true ) );
		q.add( "BusinessDevelopmentManager", "=", new Value( employee.createDocumentLink() ) );
		
		q.add( "Active", "!=", new Value( ProjectActivity.NO_COMMISSION.toString() ) );
		q.add( "Active", "!=", new Value( ProjectActivity.LOST.toString() ) );
		
		CollectionDocument temp = application.performQuery( q );
		
		CollectionDocument projects = new CollectionDocument( application ) ;
		
		for( int p = 0; p < temp.getDocumentCount(); p++ ) {
			Document project = temp.getDocument( p );
			// Projects without an Active value are dropped. CLOSED_LIVE projects are kept only
			// when they have no close date, or when it lies after start. Every other state is
			// kept.
			if( !project.getValue( "Active" ).isNull() ) {
				if( project.stringValue( "Active" ).equals( ProjectActivity.CLOSED_LIVE.toString() ) ) {
					if( !project.getValue( "LastActivityChangeClosed" ).isNull() ) {
						DateTime closed = project.dateValue( "LastActivityChangeClosed" );
						if( start.compareTo( closed ) < 0 ) {
							projects.addDocument( project );
						}
					} else {
						projects.addDocument( project );
					}
				} else {
					projects.addDocument( project );
				}
			}
		}
		
		return projects;
	}
	
	/**
	 * Computes rows 2, 4, 5, 6 and 7 of a block from rows 0, 1 and 3. The block must still be in
	 * the original row order. Loops start at field 1 to skip Description.
	 */
	private void sumUpDataLines (CollectionDocument block ) {
		Document plannedRevenueLine = null;
		Document activeProjectLine = null;
		Document activeProjectCumLine = null;
		Document opportProjectLine = null;
		Document totalProjectLine = null;
		Document totalProjectCumLine = null;
		Document targetLine = null;
		Document targetCumLine = null;
		
		for ( int l = 0; l < block.getDocumentCount(); l++) {
			Document line = block.getDocument(l);
			switch(l) {
			case PLANNED_REVENUE_INDEX:
				plannedRevenueLine = line;
				break;
			case ACTIVE_REVENUE_INDEX:
				activeProjectLine = line;
				break;
			case ACTIVE_REVENUE_CUM__INDEX:
				activeProjectCumLine = line;
				break;
			case OPPORT_REVENUE_INDEX:
				opportProjectLine = line;
				break;
			case SUM_REVENUE_INDEX:
				totalProjectLine = line;
				break;
			case SUM_REVENUE_CUM_INDEX:
				totalProjectCumLine = line;
				break;
			case TARGET_INDEX:
				targetLine = line;
				break;
			case TARGET_CUM_INDEX:
				targetCumLine = line;
				break;
			}
		}	
		
		//Fill data for active projects cumulative
		int max = activeProjectLine.size();
		// Running sum over the months, e.g. active 100, 200 and 50 give cumulative 100, 300 and
		// 350.
		double activeProjectSum = 0;
		
		for( int c = 1; c < max; c++ ) {
			DocumentField df = activeProjectLine.getField( c );
			String name = df.getName();
			
			if(name.startsWith(AMOUNT_FIELD)) {
				activeProjectSum += activeProjectLine.doubleValue( name );	
				if(activeProjectCumLine.hasValue(name)) {
					activeProjectCumLine.setValue(name, activeProjectSum);
				}
			}
		}
		
		//Fill data for total projects (sum of active and non active projects)
		for( int c = 1; c < max; c++ ) {
			// Each month's total is active plus non-active, added onto the value the total row
			// already holds for that month.
			DocumentField df = activeProjectLine.getField( c );
			String name = df.getName();
			
			double sum = 0;
			
			if(name.startsWith(AMOUNT_FIELD)) {
				sum += activeProjectLine.doubleValue(name);	
				if(opportProjectLine.hasValue(name)) {
					sum +=opportProjectLine.doubleValue(name);
				}
			}	
						
			if(totalProjectLine.hasValue(name)) {
				totalProjectLine.setValue(name, totalProjectLine.doubleValue(name) + sum);
			}	
		}
				
		//Fill data for total projects cumulative
		double totalProjectSum = 0;
		
		// Running sum of the total row, written into the total cumulative row.
		for( int c = 1; c < max; c++ ) {
			DocumentField df = totalProjectLine.getField( c );
			String name = df.getName();
			
			if(name.startsWith(AMOUNT_FIELD)) {
				totalProjectSum += totalProjectLine.doubleValue( name );	
				if(activeProjectCumLine.hasValue(name)) {
					totalProjectCumLine.setValue(name, totalProjectSum);
				}
			}
		}
		
		//Fill values for Target achievement
		double plannedCum = 0;
		double actualCum = 0;
		
		// The cumulative target uses running planned and total sums. For example, planned 8000
		// then 2000 and totals 10000 then 0 give 125 in the first month and 100 in the second.
		for( int c = 1; c < max; c++ ) {
			DocumentField df = plannedRevenueLine.getField(c);
			String name = df.getName();
			
			double planned = 0;
			double actual = 0;
			
			if(name.startsWith(AMOUNT_FIELD)) {
				planned = plannedRevenueLine.doubleValue(name);
				plannedCum += planned;
				
				if(totalProjectLine.hasValue(name)) {
					actual = totalProjectLine.doubleValue(name);					
				}
				
				if(totalProjectCumLine.hasValue(name)) {
					actualCum = totalProjectCumLine.doubleValue(name);
				}	
				
				// Target achievement is actual divided by planned times 100, e.g. planned 8000 and
				// actual 10000 give 125. When planned is 0 the value is written as 0 instead of
				// dividing by zero.
				if(targetLine.hasValue(name)) {
					double target = 0;
					if(planned != 0.0) {
						target = actual/planned * 100;
					}
					targetLine.setValue(name, target);
				}	
				
				if(targetCumLine.hasValue(name)) {
					double target = 0;
					if(plannedCum != 0.0) {
						target = actualCum/plannedCum * 100;
					}
					targetCumLine.setValue(name, target);
				}	
			}
		}
	}
		
	/**
	 * Adds the amount fields of rows 0, 1 and 3 of add into the same rows of total, field by
	 * field. The derived rows are not added; sumUpDataLines recomputes them.
	 */
	private void matrixAdd( CollectionDocument total, CollectionDocument add ) {
		for( int i = 0; i < MAX; i++ ) {
			if( i == PLANNED_REVENUE_INDEX
			|| i == ACTIVE_REVENUE_INDEX 
			|| i == OPPORT_REVENUE_INDEX) {
				Document lineTotal = total.getDocument( i );
				Document lineAdd = add.getDocument( i );
	
				int max = lineAdd.size();
				// Field 0 is Description; only Amount_ fields that total also holds are summed.
				for( int c = 1; c < max; c++ ) {
					DocumentField df = lineAdd.getField( c );
					String name = df.getName();
					if(name.startsWith(AMOUNT_FIELD)) {
						if(lineTotal.hasValue(name)) {
							lineTotal.setValue(name, lineTotal.doubleValue( name ) + lineAdd.doubleValue( name ));
						}
					}	
				}
			}	
		}
	}
	
	/**
	 * Builds the displayed order of the total block: active, active cum., non-active, total, total
	 * cum., planned, a newly computed planned cum., target and target cum. That makes 9 rows
	 * instead of 8.
	 */
	private CollectionDocument rearrangeSumBlock(CollectionDocument block) {
		CollectionDocument result = new CollectionDocument( application );
		result.addDocument(block.get(1));
		result.addDocument(block.get(2));
		result.addDocument(block.get(3));
		result.addDocument(block.get(4));
		result.addDocument(block.get(5));
		result.addDocument(block.get(0));
		
		Document plannedRevLine = block.get(0);
		// The planned cumulative row exists only in the total block; e.g. planned 8000 and 2000
		// give 8000 and 10000.
		Document plannedCumLine = application.create( SUM_LINE );
		plannedCumLine.setValue("Description", application.getCaption("Revenue", "Planned revenue cum."));
		int max = plannedRevLine.size();
		double plannedRevSum = 0;

		for( int c = 1; c < max; c++ ) {
			DocumentField df = plannedRevLine.getField(c);
			String name = df.getName();
			if(name.startsWith(AMOUNT_FIELD)) {
				plannedRevSum += plannedRevLine.doubleValue(name);
				if(plannedCumLine.hasValue(name)) {
					plannedCumLine.setValue(name, plannedRevSum);
				}
			}	
			
		}
		result.addDocument(plannedCumLine);
		result.addDocument(block.get(6));
		result.addDocument(block.get(7));
		
		return result;
	}

	@Override
	public void createSessionTemplates( Application application ) {
		DateTime today = new DateTime();
		
		// With start equal to end the month loop does not run, so the session template gets only
		// the Description field.
		createTemplate( today, today, new HashMap<DateTime, Integer>(), new HashMap<Integer, DateTime>(), application );
	}

	@Override
	public void createGlobalTemplates() {
		
	}
	
	
}
