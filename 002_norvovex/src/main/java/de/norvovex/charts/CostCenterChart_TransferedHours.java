package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;

import java.util.Iterator;
import java.util.TreeMap;

public class CostCenterChart_TransferedHours extends AbstractProjectileChart {


	/**
	 * Work times (actual).
	 */
	protected StrictMap<String, Value> jobTimes = new StrictHashMap<String, Value>();

	/**
	 * Work times (planned).
	 */
	protected StrictMap<String, Value> jobTimesPlanned = new StrictHashMap<String, Value>();

	/**
	 * Work costs.
	 */
	protected StrictMap<String, Value> jobCosts = new StrictHashMap<String, Value>();

	/**
	 * The project of each job.
	 */
	protected StrictMap<String, Document> projectForJob = new StrictHashMap<String, Document>();

	/**
	 * Map containing all receiving cost centers. The receiving cost centers
	 * are keys - each of them is related to an array of two maps (received
	 * and own) containing performing cost centers - that map's keys are the
	 * cost centers' names - related to maps, each containing the assigned
	 * projects - keys are the project's names - related to maps: each of them
	 * contains the involved employees as keys - related to the worked hours,
	 * planned hours and costs (value)
	 */
	protected TreeMap receivingCostCenterMap;

	/**
	 * Cache of the jobs of time trackings, by job key.
	 */
	protected StrictMap<String, Document> jobForTimeTracking = new StrictHashMap<String, Document>();

	/**
	 * The start of the time period to evaluate.
	 */
	protected DateTime start;

	/**
	 * The end of the time period to evaluate.
	 */
	protected DateTime end;

	/**
	 * The relevant jobs.
	 */
	protected CollectionDocument relevantJobs;


	/**
	 * Constructor.
	 */
	public CostCenterChart_TransferedHours() { }


	/**
	 * Constructor.
	 */
	public CostCenterChart_TransferedHours( Application application ) {
		super( application, "CostCenterChart_TransferedHours" );
		// Receiving cost center name maps to a TreeMap[2]: [0] received from other cost centers,
		// [1] own. Each slot maps cost center, then project, then employee, then double[3] of
		// actual, planned and cost.
		receivingCostCenterMap = new TreeMap();
		relevantJobs = new CollectionDocument( application, false );
	}


	/**
	 * Adds the columns to a worksheet of a spreadsheet.
	 */
	protected void addColumns() {
		// Column order here fixes the indices used by format(): column 0 is CostCenterLine.
		int x = 0;

		addColumn( "default", x++, "CostCenterLine", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "ProjectLine", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "EmployeeLine", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "PlannedTimeLine", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "TimeLine", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "CostLine", new TemplateBasedValueFormat() );
	}


	/**
	 * Evaluates the chart.
	 * @param parameters The parameters of the chart (a Document).
	 * @param result The chart result.
	 */
	@Override
	public boolean evaluate( Document parameters, ChartResult result ) {
		Projectile projectile = application.getComponentOfType( Projectile.class );
		ComputationCache computationCache = ComputationCache.getInstance( application );

		addColumns();

		// get the start and end date
		start = parameters.dateValue( "Start" );
		end = parameters.dateValue( "End" );

		// the spreadsheet to hold the result
		SpreadSheet s = spreadSheet;

		// determine the projects, employees and jobs to be evaluated
		CollectionDocument projects = CostCenterChart.getProjects( application, parameters, true );
		// The selection is widened to top projects and then to all their subprojects, so hours
		// booked on subprojects are included. A null selection is passed through unchanged to
		// getJobs.
		if ( projects != null ) {
			projects = projectile.getTopProjects( projects );
		}
		if ( projects != null ) {
			projects = projectile.addSubProjects( projects );
		}
		CollectionDocument units = CostCenterChart.getUnits( application, parameters );
		CollectionDocument employees = CostCenterChart.getEmployees( application, parameters, units, false );
		CollectionDocument jobs = CostCenterChart.getJobs( application, parameters, projects, employees );

		// get the time trackings related to the specified jobs
		CollectionDocument timeTrackings = CostCenterChart.getTimeTrackings( application, parameters, jobs );

		// classify the time trackings
		classifyTimeTrackings( timeTrackings, computationCache );

		// classify the jobs
		classifyJobs( relevantJobs );

		// evaluate the result
		evaluate( s );

		// generate the column headers
		generateColumnHeaders();

		return true;
	}


	@Override
	public void format( DocumentWriter output ) {
		spreadSheet.selectWorksheet( "default" );

		Text title = new com.cyteto.v20.gui.cgi.html.Text( getTitle() );
		format( title, (byte) 3 );
		output.add( title );
		output.add( new DocumentWriter.Space() );
		spreadSheet.setWorksheetProperty( "BORDER", "1" );
		// Column 0 and row 0 get their own styles, by the column order defined in addColumns.
		format( spreadSheet.selectColumn( 0 ), (byte) 2 );
		format( spreadSheet.selectRow( 0 ), (byte) 1 );
		output.add( spreadSheet );
		output.add( new DocumentWriter.Space() );
		ChartUtils.addDefaultParameterInfo( this, output );
	}


	/**
	 * Evaluates the result and fills the specified spread sheet object with it.
	 * @param sheet Used for output.
	 */
	protected void evaluate( SpreadSheet sheet ) {
		// Rows are appended after whatever the sheet already contains.
		int row = sheet.getMaxY();
		Cell c = null;
		String line = null;
		String line_Own = null;

		Projectile projectile = application.getComponentOfType( Projectile.class );
		String currencySymbol = projectile.getDefaultCurrency().getPrintConstant();

		// for each receiving cost center map
		Iterator iteratorTop = receivingCostCenterMap.keySet().iterator();
		// for each receiving cost center
		while ( iteratorTop.hasNext() ) {
			String receivingCostCenterName = (String) iteratorTop.next();
			double costCenterJobTimeSum = 0;
			double costCenterJobTimePlannedSum = 0;
			double costCenterJobCostSum = 0;
			
			
			// receiving cost center line
			line = application.getCaption("Chart", "Receiving CostCenter");
			// Header row for each receiving cost center, with the column captions on the same row.
			c = new Cell(line + ": " + receivingCostCenterName);
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue( "CostCenterLine", row, c );
			line = application.getCaption("Document", "Project");
			c = new Cell(line);
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue( "ProjectLine", row, c );
			line = application.getCaption("Document", "Employee");
			c = new Cell(line);
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue( "EmployeeLine", row, c );
			line = application.getCaption("Chart", "Planned (h)");
			c = new Cell(line);
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue( "PlannedTimeLine", row, c );
			line = application.getCaption("Chart", "Actual (h)");
			c = new Cell(line);
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue( "TimeLine", row, c );
			line = application.getCaption("Chart", "Actual Cost") + " (" + currencySymbol + ")";
			c = new Cell(line);
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue( "CostLine", row, c );
			row++;
			
			// get received map
			TreeMap[] firstMap = (TreeMap[]) receivingCostCenterMap.get(receivingCostCenterName);
			TreeMap costCenterMap = firstMap[0];
			// for each receiving (performing) cost center map
			Iterator iteratorCost = costCenterMap.keySet().iterator();
			// for each receiving cost center
			while ( iteratorCost.hasNext() ) {
				String costCenterName = (String) iteratorCost.next();
				
				// performing cost center line
				setFieldValue( "CostCenterLine", row, costCenterName );
				row++;
				
				// for each performing cost center project map
				TreeMap projectsMap = (TreeMap) costCenterMap.get(costCenterName);
				Iterator iterator = projectsMap.keySet().iterator();
				// for each project
				while ( iterator.hasNext() ) {
					String projectName = (String) iterator.next();
					double projectJobTimeSum = 0;
					double projectJobTimePlannedSum = 0;
					double projectJobCostSum = 0;
					
					// project line
					setFieldValue( "ProjectLine", row, projectName );
					
					// for each project employee map
					TreeMap employeeMap = (TreeMap) projectsMap.get(projectName);
					Iterator iteratorEmp = employeeMap.keySet().iterator();
					// for each employee
					while ( iteratorEmp.hasNext() ) {
						String employeeName = (String) iteratorEmp.next();
						
						// employee line
						setFieldValue( "EmployeeLine", row, employeeName );
						
						// time and cost line
						double[] timeCostArray = (double[]) employeeMap.get(employeeName);
						// Array layout set in classifyJobs: [0] actual hours, [1] planned hours,
						// [2] cost.
						double jobTime         = timeCostArray[0];
						double jobTimePlanned  = timeCostArray[1];
						double jobCost         = timeCostArray[2];
						projectJobTimeSum += jobTime;
						costCenterJobTimeSum += jobTime;
						projectJobTimePlannedSum += jobTimePlanned;
						costCenterJobTimePlannedSum += jobTimePlanned;
						projectJobCostSum += jobCost;
						costCenterJobCostSum += jobCost;
						
						// planned time cell
						Cell cell = new Cell( StringUtils.printPrecision( jobTimePlanned, 2 ) );
						cell.setProperty("ALIGN", "RIGHT");
						setFieldValue( "PlannedTimeLine", row, cell );
						// time cell
						cell = new Cell( StringUtils.printPrecision( jobTime, 2 ) );
						cell.setProperty("ALIGN", "RIGHT");
						setFieldValue( "TimeLine", row, cell );
						// cost cell
						cell = new Cell( StringUtils.printPrecision( jobCost, 2 ) );
						cell.setProperty("ALIGN", "RIGHT");
						setFieldValue( "CostLine", row, cell );
						
						row++;
					}
					
					// project sum line
					String sumString = application.getCaption("Chart", "Total") + " " + projectName;
					Cell cell = new Cell(sumString);
					cell.setProperty("FONT.STYLE", "BOLD");
					setFieldValue( "ProjectLine", row, cell );
					// sum: planned time cell
					cell = new Cell( StringUtils.printPrecision( projectJobTimePlannedSum, 2 ) );
					cell.setProperty("ALIGN", "RIGHT");
					cell.setProperty("FONT.STYLE", "BOLD");
					setFieldValue( "PlannedTimeLine", row, cell );
					// sum: time cell
					cell = new Cell( StringUtils.printPrecision( projectJobTimeSum, 2 ) );
					cell.setProperty("ALIGN", "RIGHT");
					cell.setProperty("FONT.STYLE", "BOLD");
					setFieldValue( "TimeLine", row, cell );
					// sum: cost cell
					cell = new Cell( StringUtils.printPrecision( projectJobCostSum, 2 ) );
					cell.setProperty("ALIGN", "RIGHT");
					cell.setProperty("FONT.STYLE", "BOLD");
					setFieldValue( "CostLine", row, cell );
					
					// An extra blank row follows each received project total; the own section
					// below leaves none.
					row++;
					row++;
				}
			}
			
			// get own map
			line_Own = application.getCaption("Chart", "Own CostCenter");
			TreeMap costCenterOwnMap = firstMap[1];
			// for each performing (own) cost center map
			Iterator iteratorCost1 = costCenterOwnMap.keySet().iterator();
			// for each performing cost center
			while ( iteratorCost1.hasNext() ) {
				String costCenterName = (String) iteratorCost1.next();
				
				// performing cost center line
				c = new Cell(line_Own + ": " + costCenterName);
				c.setProperty("FONT.STYLE", "BOLD");
				setFieldValue( "CostCenterLine", row, c );
				row++;
				
				// for each performing cost center project map
				TreeMap projectsMap = (TreeMap) costCenterOwnMap.get(costCenterName);
				Iterator iterator = projectsMap.keySet().iterator();
				// for each project
				while ( iterator.hasNext() ) {
					String projectName = (String) iterator.next();
					double projectJobTimeSum = 0;
					double projectJobTimePlannedSum = 0;
					double projectJobCostSum = 0;
					
					// project line
					setFieldValue( "ProjectLine", row, projectName );
					
					// for each project employee map
					TreeMap employeeMap = (TreeMap) projectsMap.get(projectName);
					Iterator iteratorEmp = employeeMap.keySet().iterator();
					// for each employee
					while ( iteratorEmp.hasNext() ) {
						String employeeName = (String) iteratorEmp.next();
						
						// employee line
						setFieldValue( "EmployeeLine", row, employeeName );
						
						// time and cost line
						double[] timeCostArray = (double[]) employeeMap.get(employeeName);
						double jobTime         = timeCostArray[0];
						double jobTimePlanned  = timeCostArray[1];
						double jobCost         = timeCostArray[2];
						projectJobTimeSum += jobTime;
						// Own hours, planned hours and costs are not added to the cost center
						// totals, so the "Total Received" row holds the received ones only.
						projectJobTimePlannedSum += jobTimePlanned;
						projectJobCostSum += jobCost;

						// planned time cell
						Cell cell = new Cell( StringUtils.printPrecision( jobTimePlanned, 2 ) );
						cell.setProperty("ALIGN", "RIGHT");
						setFieldValue( "PlannedTimeLine", row, cell );
						// time cell
						cell = new Cell( StringUtils.printPrecision( jobTime, 2 ) );
						cell.setProperty("ALIGN", "RIGHT");
						setFieldValue( "TimeLine", row, cell );
						// cost cell
						cell = new Cell( StringUtils.printPrecision( jobCost, 2 ) );
						cell.setProperty("ALIGN", "RIGHT");
						setFieldValue( "CostLine", row, cell );
						
						row++;
					}
					// project sum line
					String sumString = application.getCaption("Chart", "Total") + " " + projectName; 
					setFieldValue( "ProjectLine", row, sumString );


					// sum: planned time cell
					Cell cell = new Cell( StringUtils.printPrecision( projectJobTimePlannedSum, 2 ) );
					cell.setProperty("ALIGN", "RIGHT");
					setFieldValue( "PlannedTimeLine", row, cell );
					// sum: time cell
					cell = new Cell( StringUtils.printPrecision( projectJobTimeSum, 2 ) );
					cell.setProperty("ALIGN", "RIGHT");
					setFieldValue( "TimeLine", row, cell );
					// sum: cost cell
					cell = new Cell( StringUtils.printPrecision( projectJobCostSum, 2 ) );
					cell.setProperty("ALIGN", "RIGHT");
					setFieldValue( "CostLine", row, cell );
					
					row++;	
				}
			}
			
			// One total row per receiving cost center, then a blank row before the next one.
			c = new Cell(application.getCaption("Chart", "Total") + " " + application.getCaption("Chart", "Received (h)"));
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue( "ProjectLine", row, c );
			Cell cell = new Cell( StringUtils.printPrecision( costCenterJobTimePlannedSum, 2 ) );
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue( "PlannedTimeLine", row, cell );
			cell = new Cell( StringUtils.printPrecision( costCenterJobTimeSum, 2 ) );
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue( "TimeLine", row, cell );
			cell = new Cell( StringUtils.printPrecision( costCenterJobCostSum, 2 ) );
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue( "CostLine", row, cell );
			
			row++;
			row++;
		}
	}


	/**
	 * Classifies a set of time trackings based on their attributes and fills a
	 * partial structure for later evaluation.
	 * @param timeTrackings The time trackings to classify.
	 */
	protected void classifyTimeTrackings( CollectionDocument timeTrackings,
			ComputationCache recalculateCache ) {

		for ( int timeTrackingIndex = 0; timeTrackingIndex < timeTrackings
				.getDocumentCount(); timeTrackingIndex++ ) {
			Value timeTrackingValue = timeTrackings.getCollection().get(
					timeTrackingIndex );
			Document timeTracking = null;
			try {
				timeTracking = application.getDocument( timeTrackingValue
						.documentLinkValue() );
			} catch ( AccessException ex ) {
				application.handleException( ex );
			} catch ( DataNotFoundException ex ) {
				application.handleException( ex );
			}
			if ( timeTracking != null ) {
				Document job = null;
				job = getJob( timeTracking );
				if ( job != null ) {
					// Only jobs reached through a time tracking are classified later, so jobs
					// without trackings in the selection never show up.
					relevantJobs.addDocument(job, (byte) 1);
					// Actual times are summed per job key over all time trackings. The first
					// tracking's Value is stored as is, and later ones are replaced by a new
					// summed Value.
					if ( !jobTimes.containsKey( job.stringValue( "Job" ) ) ) {
						jobTimes.put( job.stringValue( "Job" ), timeTracking.getValue( "Time" ) );
					} else {
						double sum = jobTimes.get( job.stringValue( "Job" ) ).doubleValue();
						sum += timeTracking.doubleValue( "Time" );
						jobTimes.put( job.stringValue( "Job" ), new Value( sum ) );
					}
					// Planned time and cost depend only on the job, so they are taken once per job
					// key however many trackings it has.
					if ( !jobTimesPlanned.containsKey( job.stringValue( "Job" ) ) ) {
						jobTimesPlanned.put( job.stringValue( "Job" ), job.getValue( "EstimatedTime" ) );
					}
					if ( !jobCosts.containsKey( job.stringValue( "Job" ) ) ) {
						Job jobUtil = new Job( job );
						double costInternal = 0;
						try {
							// The cost is computed for the Start to End period of the parameters,
							// so start and end must be set before classification runs.
							// evaluate(Document, ChartResult) sets them first.
							costInternal = jobUtil.getWorkCostDouble( true, false, start, end, recalculateCache, false );
						} catch ( DatastoreException ex ) {
							application.handleException( ex );
						}
						// If the cost computation fails, the job is recorded with a cost of 0 so
						// it still appears.
						jobCosts.put( job.stringValue( "Job" ), new Value( costInternal ) );
					}
				}
			}
		}
	}

	
	/**
	 * Classifies a set of jobs based on their attributes and fills a
	 * partial structure for later evaluation.
	 * @param jobs  Collection of the jobs that occurred in the time trackings.
	 */
	protected void classifyJobs( CollectionDocument jobs ) {

		for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ ) {
			Value jobValue = jobs.getCollection().get(jobIndex);
			Document job = null;
			try {
				job = application.getDocument( jobValue.documentLinkValue() );
			} catch (AccessException ex) {
				application.handleException( ex );
			} catch (DataNotFoundException ex) {
				application.handleException( ex );
			}
			if ( job != null ) {
				// get the project related to the job
				Document project = null;
				project = getProject( job );
				// get cost centers
				String employeeCostCenter = null;
				String projectCostCenter = null;
				String employeeName = null;
				String projectName = null;
				
				if ( project != null ) {
					projectName = project.getDisplayName();
				}
				
				String[] jobData = getJobCostCenter( job );
				employeeCostCenter = jobData[0];
				employeeName = jobData[1]; 
				// get working hours
				double jobHours = 0;
				if ( jobTimes.containsKey( job.stringValue( "Job" ) ) ) {
					jobHours = (jobTimes.get( job.stringValue( "Job" ) )).doubleValue();
				}
				// get planned hours
				double jobHoursPlanned = 0;
				if ( jobTimesPlanned.containsKey( job.stringValue( "Job" ) ) ) {
					jobHoursPlanned = (jobTimesPlanned.get( job.stringValue( "Job" ) )).doubleValue();
				}
				// get costs
				double jobCost = 0;
				if ( jobCosts.containsKey( job.stringValue( "Job" ) ) ) {
					jobCost = (jobCosts.get( job.stringValue( "Job" ) )).doubleValue();
				}
				// get project cost center
				projectCostCenter = getProjectCostCenter( project );
				
				double[] timeCostArray = new double[3];
				timeCostArray[0] = jobHours;
				timeCostArray[1] = jobHoursPlanned;
				timeCostArray[2] = jobCost;

				// A job counts as transferred only when its employee's cost center differs from
				// its project's cost center; it then lands in slot 0 (received) under the
				// project's cost center. Jobs without tracked hours, employee name, or either cost
				// center are skipped by both branches.
				if ( jobHours > 0 && employeeName != null && employeeCostCenter != null && projectCostCenter != null && !employeeCostCenter.equals(projectCostCenter) ) {
					
					if ( !receivingCostCenterMap.containsKey(projectCostCenter) ) {
						// employees map with the employee name as key and the array with the time and cost as value
						TreeMap employeeMap = new TreeMap();
						employeeMap.put(employeeName, timeCostArray);
						// projects map with the project name as key and the employee map as value
						TreeMap projectsMap = new TreeMap();
						// projectName is null when the job has no project. A TreeMap with natural
						// ordering throws on a null key, so a job without a project that passes
						// the filter above fails here.
						projectsMap.put(projectName, employeeMap);
						
						TreeMap[] map = new TreeMap[2];
						//costCenterMap with the employees cost center as key and the projects map as value
						TreeMap costCenterMap = new TreeMap();
						costCenterMap.put(employeeCostCenter, projectsMap);
						map[0] = costCenterMap;
						TreeMap othercostCenterMap = new TreeMap();
						map[1] = othercostCenterMap;

						receivingCostCenterMap.put(projectCostCenter, map);
					} else {
						// related cost center map
						TreeMap costCenterMap = ((TreeMap[]) receivingCostCenterMap.get(projectCostCenter))[0];						
						
						if ( !costCenterMap.containsKey(employeeCostCenter) ) {
							// employees map with the employee name as key and the array with the time and cost as value
							TreeMap employeeMap = new TreeMap();
							employeeMap.put(employeeName, timeCostArray);
							// projects map with the project name as key and the employee map as value
							TreeMap projectsMap = new TreeMap();
							projectsMap.put(projectName, employeeMap);
							costCenterMap.put(employeeCostCenter, projectsMap);
						} else {
							// related project map
							TreeMap projectsMap = (TreeMap) costCenterMap.get(employeeCostCenter);
							
							if ( !projectsMap.containsKey(projectName) ) {
								// employees map with the employee name as key and the array with the time and cost as value
								TreeMap employeeMap = new TreeMap();
								employeeMap.put(employeeName, timeCostArray);
								projectsMap.put(projectName, employeeMap);
							} else {
								// related employees map
								TreeMap employeeMap = (TreeMap) projectsMap.get(projectName);
								
								if ( !employeeMap.containsKey(employeeName) ) {
									employeeMap.put(employeeName, timeCostArray);	
								} else {
									// related employee time and cost array
									double[] sumArray = (double[]) employeeMap.get(employeeName);
									// The array already stored is summed in place. Because the
									// first array for an employee is kept by reference, later jobs
									// of the same employee, project and cost center add into it.
									// Example: jobs with 3h and 5h give one row with 8h.
									sumArray[0]  += timeCostArray[0];
									sumArray[1]  += timeCostArray[1];
									sumArray[2]  += timeCostArray[2];
									
									employeeMap.put(employeeName, sumArray);
								}
							}
						}
					}
				}
				
				// The same-cost-center case is the complement of the branch above and lands in
				// slot 1 (own). A receiving entry created here gets an empty slot 0, so evaluate
				// can always read both slots.
				if ( jobHours > 0 && employeeName != null && employeeCostCenter != null && projectCostCenter != null && employeeCostCenter.equals(projectCostCenter) ) {
					
					if ( !receivingCostCenterMap.containsKey(projectCostCenter) ) {
						// employees map with the employee name as key and the array with the time and cost as value
						TreeMap employeeMap = new TreeMap();
						employeeMap.put(employeeName, timeCostArray);
						// projects map with the project name as key and the employee map as value
						TreeMap projectsMap = new TreeMap();
						projectsMap.put(projectName, employeeMap);
						
						TreeMap[] map = new TreeMap[2];
						//costCenterMap with the employees cost center as key and the projects map as value
						TreeMap costCenterMap = new TreeMap();
						costCenterMap.put(employeeCostCenter, projectsMap);
						TreeMap othercostCenterMap = new TreeMap();
						map[0] = othercostCenterMap;
						map[1] = costCenterMap;

						receivingCostCenterMap.put(projectCostCenter, map);
					} else {
						// related cost center map
						TreeMap costCenterMap = ((TreeMap[]) receivingCostCenterMap.get(projectCostCenter))[1];						
						
						if ( !costCenterMap.containsKey(employeeCostCenter) ) {
							// employees map with the employee name as key and the array with the time and cost as value
							TreeMap employeeMap = new TreeMap();
							employeeMap.put(employeeName, timeCostArray);
							// projects map with the project name as key and the employee map as value
							TreeMap projectsMap = new TreeMap();
							projectsMap.put(projectName, employeeMap);
							costCenterMap.put(employeeCostCenter, projectsMap);
						} else {
							// related project map
							TreeMap projectsMap = (TreeMap) costCenterMap.get(employeeCostCenter);
							
							if ( !projectsMap.containsKey(projectName) ) {
								// employees map with the employee name as key and the array with the time and cost as value
								TreeMap employeeMap = new TreeMap();
								employeeMap.put(employeeName, timeCostArray);
								projectsMap.put(projectName, employeeMap);
							} else {
								// related employees map
								TreeMap employeeMap = (TreeMap) projectsMap.get(projectName);
								
								if ( !employeeMap.containsKey(employeeName) ) {
									employeeMap.put(employeeName, timeCostArray);	
								} else {
									// related employee time and cost array
									double[] sumArray = (double[]) employeeMap.get(employeeName);
									// Summed in place, as in the received branch, so one row per
									// employee, project and cost center pair holds the totals of
									// all its jobs.
									sumArray[0]  += timeCostArray[0];
									sumArray[1]  += timeCostArray[1];
									sumArray[2]  += timeCostArray[2];
									
									employeeMap.put(employeeName, sumArray);
								}
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Returns the key of the project cost center of a related job.
	 * @param project The document of the job's related project.
	 * @return Key (or name) of the cost center.
	 */ 
	protected String getProjectCostCenter( Document project ) {
		// the cost center to return
		String costCenterName = null;
		
		if ( project == null ) {
			return costCenterName;
		}
		
		if ( !project.getValue("CostCenter").isNull() ) {
			costCenterName = project.stringValue( "CostCenter" );
		}
		
		return costCenterName;
	}
	
	
	/**
	 * Returns the key and name of the cost center of the employee of a related job.
	 * @param job The document of the job.
	 * @return String array with the key (or name) of the cost center and the name of the employee.
	 */ 
	protected String[] getJobCostCenter( Document job ) {
		// the cost center to return
		String costCenterName = null;
		// the related employee
		String employeeName = null;
		Document employee = null;
		
		// Result slot 0 is the cost center and slot 1 is the employee display name. Either may be
		// null, and the caller treats null as "skip".
		if ( !job.getValue( "Employee" ).isNull() && job.documentLinkValue( "Employee" ) != null ) {
		
			try {
				employee = application.getDocument( job.documentLinkValue( "Employee" ) );
				
			} catch (AccessException ex) {
				application.handleException( ex );
			} catch (DataNotFoundException ex) {
				application.handleException( ex );
			}
			
			if (employee != null) {
				
				// The employee name is only set when the employee has a cost center. The caller
				// then skips the job, since both the name and the cost center are null.
				if ( !employee.getValue("CostCenter").isNull() ) {
					costCenterName = employee.stringValue( "CostCenter" );
					employeeName = employee.getDisplayName(false);
				}
				
			}	
		}
		
		String[] result = new String[2];
		result[0] = costCenterName;
		result[1] = employeeName;
		
		return result;
	}


	/**
	 * Class used to map a project to some hours and an employee.
	 */
	protected class Entry {
		public String employee;
		public double hours;

		public Entry( String employee, double hours ) {
			this.employee = employee;
			this.hours = hours;
		}
	}


	/**
	 * Returns the related job of a time tracking.
	 */
	protected Document getJob( Document timeTracking ) {
		Document job = null;
		String jobKey = null;
		if ( !timeTracking.getValue( "Job" ).isNull() ) {

			try {
				jobKey = Links.getFirstKey( application, timeTracking
						.documentLinkValue( "Job" ) );
			} catch ( DataNotFoundException ex ) {
				application.log( ex );
			}

		}
		// A null jobKey, for example when the tracking has no Job or the key lookup failed, is
		// never stored, so such trackings always follow the link again.
		if ( jobForTimeTracking.containsKey( jobKey ) ) {
			job = jobForTimeTracking.get( jobKey );
		} else {
			try {
				// followLink failures are only logged; the tracking is then skipped by the caller
				// because null is returned.
				job = timeTracking.followLink( "Job", false );
			} catch ( Exception ex ) {
				application.log( ex );
			}
			if ( job != null && jobKey != null ) {
				jobForTimeTracking.put( jobKey, job );
			}
		}
		return job;
	}
	
	
	/**
	 * Returns the related project of a job.
	 */
	protected Document getProject( Document job ) {
		String jobKey = job.stringValue( "Job" );
		Document project = null;
		if ( projectForJob.containsKey( jobKey ) ) {
			project = projectForJob.get( jobKey );
		} else {
			DocumentLink projectLink = job.documentLinkValue( "Project" );
			// A job without a project link is not cached and yields no project name.
			if ( projectLink == null ) {
				return null;
			}
			try {
				project = application.getDocument( projectLink );
			} catch (Exception ex) {
				application.handleException( ex );
			}
			// A failed project load is cached as null, so later lookups for the same job do not
			// retry it.
			projectForJob.put( jobKey, project );
		}
		return project;
	}


	@Override
	public void registerChart() {
		ChartRegistry.registerChart("CostCenterChart", "PerformTransferedHours", this.getClass());
	}

}
