/*
 * Builds a per-cost-center employee accounting spreadsheet for a date range, comparing each
 * employee's available (planned) hours with booked project time and absences. evaluate(Document,
 * ChartResult) fetches projects, employees, jobs, time trackings and working times.
 * classifyTimeTrackings, classifyWorkingTimes and determineRelevantEmployees then fill the shared
 * costCenterMap, where each cost center holds an EmployeeMaps with a sum map, a per-project map
 * and a per-day detail map. evaluate(SpreadSheet) walks that map and writes three blocks per cost
 * center: a summary table with totals, a per-employee breakdown and a day-by-day listing. The
 * instance maps are filled and never cleared here, so state from one evaluation stays in the
 * instance.
 */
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
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.util.collections.StrictSortedMap;
import com.cyteto.v20.util.collections.StrictTreeMap;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;

import java.util.Calendar;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class CostCenterChart_EmployeeAccounting extends AbstractProjectileChart {

		/**
		 * Captions looked up once in the constructor. They double as keys in each employee's sum
		 * map, next to the absence captions, and evaluate reads them back by the same strings.
		 */
		protected String PROJECT_TIMES;
		protected String PLANNED_TIMES;

		/**
		 * Reporting range read from the "Start" and "End" parameters. endInclusive is end plus one
		 * day and is the exclusive upper bound for the available-time calculation and the day
		 * loop, so the End day itself is included.
		 */
		protected DateTime start;
		protected DateTime end;
		protected DateTime endInclusive;
		
		//<costCenter - employeeID>
		protected StrictSortedMap<String, EmployeeMaps> costCenterMap = (StrictSortedMap<String, EmployeeMaps>) new StrictTreeMap();
		
		/**
		 * Memo of job documents keyed by the first key of a time tracking's Job link; filled by
		 * getJob.
		 */
		protected StrictMap<String, Document> jobForTimeTracking = (StrictMap) new StrictHashMap();
		/**
		 * Memo of the employee assigned to a job, under the same job key; getEmployee fills it
		 * only when the employee could be loaded.
		 */
		protected StrictMap<String, Document> employeeForTimeTracking = (StrictMap) new StrictHashMap();
		/**
		 * Memo of the project of a job, under the same job key; filled by getProject.
		 */
		protected StrictMap<String, Document> projectForJob = (StrictMap) new StrictHashMap();
		/**
		 * Available hours for the range, keyed by employee display name, so classifyTimeTrackings
		 * computes them once per name rather than once per booking.
		 */
		protected StrictMap<String, Value> employeePlannedTimes = (StrictMap) new StrictHashMap();
		/**
		 * Employee documents gathered by determineRelevantEmployees; load consults this map for
		 * links of type "Employee" before going to the application.
		 */
		protected StrictMap<DocumentLink, Document> employeeDocuments = (StrictMap) new StrictHashMap();
		/**
		 * Display names resolved by getEmployeeName, kept so each link is resolved once.
		 */
		protected StrictMap<DocumentLink, String> employeeNames = (StrictMap) new StrictHashMap();
		/**
		 * True when the "Presence" collection contains the spare time compensation value; controls
		 * the extra column and the per-employee spare time line.
		 */
		protected boolean hasSpareTimeComp;
		
		/**
		 * Leaves the application-dependent fields at their defaults: both captions null and
		 * hasSpareTimeComp false.
		 */
		public CostCenterChart_EmployeeAccounting() {

		}

		/**
		 * Resolves the two captions used as map keys and checks the "Presence" collection for
		 * SPARE_TIME_COMPENSATION, so addColumns knows whether to add the extra column.
		 */
		public CostCenterChart_EmployeeAccounting(Application application) {
			super(application, "CostCenterChart_EmployeeAccounting");
			this.PROJECT_TIMES=application.getCaption("Chart", "Project times");
			this.PLANNED_TIMES=application.getCaption("Chart", "Planned Time(h)");
			ValueList presence=application.getCollectionManager().getCollection("Presence");
			hasSpareTimeComp=presence.contains(new Value(WorkingTimeType.SPARE_TIME_COMPENSATION.toString()));
		}

		/**
		 * Column indexes come from a running counter, so they shift with hasSpareTimeComp. With
		 * the spare time column, "Time Unaccounted For (h)" is 6 and "Project Quota" is 7; without
		 * it they are 5 and 6. The rest of the class addresses columns by name, not index.
		 */
		protected void addColumns() {
			int x=0;
			addColumn("default", x++ ,"Employee", new TemplateBasedValueFormat());
			addColumn("default", x++ ,"Planned Time", new TemplateBasedValueFormat());
			addColumn("default", x++ ,"Project Times (h)", new TemplateBasedValueFormat());
			addColumn("default", x++ ,"Sickness (h)", new TemplateBasedValueFormat());
			addColumn("default", x++ ,"Vacation (h)", new TemplateBasedValueFormat());
			if (hasSpareTimeComp) {
				addColumn("default", x++ ,"SpareTimeCompensation (h)", new TemplateBasedValueFormat());
			}
			addColumn("default", x++ ,"Time Unaccounted For (h)", new TemplateBasedValueFormat());
			addColumn("default", x++ ,"Project Quota", new DoubleFormat());
		}

		/**
		 * Runs the whole chart: columns first, then the range, then data retrieval, the three
		 * classification passes and finally rendering. Its only return is true.
		 */
		public boolean evaluate( Document parameters, ChartResult result) {

			Projectile projectile=application.getComponentOfType(Projectile.class);
			
			addColumns();

			start=parameters.dateValue("Start");
			end=parameters.dateValue("End");
			// Example: an End on the 31st gives endInclusive on the 1st of the next month, so a
			// loop running while step is before endInclusive still visits the 31st.
			endInclusive=new DateTime(end);
			endInclusive.add(Calendar.DAY_OF_YEAR, 1);

			SpreadSheet sheet=spreadSheet;
			sheet.setWorksheetProperty("BORDER","1");
			
			// The projects collection can be null. Both project steps are then skipped, and the
			// null is passed on to getJobs and determineRelevantEmployees.
			CollectionDocument projects = CostCenterChart.getProjects(application, parameters, false);
			if (projects != null) {	
				// Projects are first reduced to top-level projects and then expanded again with
				// their sub-projects before jobs are looked up.
				projects = projectile.getTopProjects(projects);
			}
			if (projects != null) {	
				projects = projectile.addSubProjects(projects);
			}
			CollectionDocument units = CostCenterChart.getUnits(application, parameters);
			// Employees are selected from the chosen units. Jobs are narrowed by both projects and
			// employees, and time trackings by those jobs. Working times depend only on the
			// employees.
			CollectionDocument employees = CostCenterChart.getEmployees(application, parameters, units, true);
			CollectionDocument jobs = CostCenterChart.getJobs(application, parameters, projects, employees);
			CollectionDocument timeTrackings = CostCenterChart.getTimeTrackings(application, parameters, jobs);
			CollectionDocument workingTimes = CostCenterChart.getWorkingTimes(application, parameters, employees);

			// Classification runs before determineRelevantEmployees because that method only adds
			// a sum entry for employees not yet present. Booked employees keep their accumulated
			// values, and idle active employees get zero project time.
			classifyTimeTrackings(timeTrackings);
			classifyWorkingTimes(workingTimes);
			

			determineRelevantEmployees(projects,employees);
			
			
			// Rendering comes after all three passes because it iterates costCenterMap and its
			// nested maps in their final state.
			evaluate(sheet);
			generateColumnHeaders();
			return true;
		}
	
		/**
		 * For each cost center in key order, writes three blocks starting at the sheet's current
		 * max row: a summary row per employee plus a bold total, a per-employee breakdown of hours
		 * by project and absence, and a weekly/monthly day listing. The later blocks reuse the
		 * named columns for other content; for example, "Planned Time" carries hours per project
		 * and "Sickness (h)" carries tracked time per day.
		 */
		protected void evaluate(SpreadSheet sheet) {
			
			sheet.selectWorksheet("default");

			// Starts below anything already written to the default worksheet.
			int row=sheet.getMaxY();

			
			for (String costCenterName : costCenterMap.keySet()) {
				
				Cell cell = new Cell(application.getCaption("Chart", "CostCenter") + ": " + costCenterName);
				cell.setProperty("FONT.STYLE", "BOLD");
				setFieldValue("Employee", row, cell);
				
				// The two increments leave an empty row between the cost center header and its
				// first employee row.
				++row;++row;
				EmployeeMaps employeeMaps = costCenterMap.get(costCenterName);
				
				// The summary loop iterates the sum map, the breakdown iterates the project map
				// and the listing iterates the detail map, so an employee can appear in some
				// blocks and not in others.
				StrictMap<DocumentLink,SortedMap<String,Value>> employeeSumMap = employeeMaps.getSumMap();
				StrictMap<DocumentLink,SortedMap<String,Value>> employeeProjectMap = employeeMaps.getProjectMap();
				StrictMap<DocumentLink,SortedMap<DateTime,Vector<Entry>>> employeeDetailMap = employeeMaps.getDetailMap();
				
				// Cost center totals, reset for every cost center and printed in the bold Total
				// row.
				double plannedTimeSum = 0.0,projectTimeSum = 0.0,holidaySum = 0.0,sicknessSum = 0.0,spareTimeCompSum=0.0, timeUnaccountedForSum = 0.0;
				
				for (DocumentLink employeeLink : employeeSumMap.keySet()) {
				
					
					// Every value defaults to 0.0, so an employee lacking a key in the sum map,
					// for example one with no absences, prints 0.00.
					double plannedTime = 0.0,projectTime = 0.0,holiday = 0.0,sickness = 0.0, spareTimeComp=0.0;
					
					SortedMap<String,Value> times = employeeSumMap.get(employeeLink);
					if (times != null) {
						if (times.containsKey(PLANNED_TIMES)) {
							plannedTime = times.get(PLANNED_TIMES).doubleValue();
						}
						if (times.containsKey(PROJECT_TIMES)) {
							projectTime = times.get(PROJECT_TIMES).doubleValue();
						}
						// Absence keys are looked up by the localized caption of the presence
						// value, matching how classifyWorkingTimes stores them.
						String holidayName = application.getCaption("Value.Presence", "Holyday");
						if (times.containsKey(holidayName)) {
							holiday = times.get(holidayName).doubleValue();
						}
						String sicknessName = application.getCaption("Value.Presence", "Sickness");
						if (times.containsKey(sicknessName)) {
							sickness = times.get(sicknessName).doubleValue();
						}
						String spareTimeCompName = application.getCaption("Value.Presence", "SpareTimeCompensation");
						if (times.containsKey(spareTimeCompName)) {
							spareTimeComp = times.get(spareTimeCompName).doubleValue();
						}
					}
					
						
					setFieldValue("Employee", row, getEmployeeName(employeeLink));
						
					cell = new Cell(StringUtils.printPrecision(plannedTime, 2));
					plannedTimeSum += plannedTime;
					cell.setProperty("ALIGN", "RIGHT");
					setFieldValue("Planned Time", row, cell);
						
					cell = new Cell(StringUtils.printPrecision(projectTime, 2));
					projectTimeSum += projectTime;
					cell.setProperty("ALIGN", "RIGHT");
					setFieldValue("Project Times (h)", row, cell);
							
					cell = new Cell(StringUtils.printPrecision(sickness, 2));
					holidaySum += holiday ;
					cell.setProperty("ALIGN", "RIGHT");
					setFieldValue("Sickness (h)", row, cell);
							
					cell = new Cell(StringUtils.printPrecision(holiday, 2));
					sicknessSum += sickness ;
					cell.setProperty("ALIGN", "RIGHT");
					setFieldValue("Vacation (h)", row, cell);
							
					cell = new Cell(StringUtils.printPrecision(spareTimeComp, 2));
					spareTimeCompSum += spareTimeComp ;
					cell.setProperty("ALIGN", "RIGHT");
					setFieldValue("SpareTimeCompensation (h)", row, cell);
					
					// Spare time compensation is not subtracted here. Example: planned 160,
					// project 120, sickness 8 and vacation 16 give 16.00 unaccounted. A negative
					// result means more was booked than planned.
					double timeUnaccounted=plannedTime-(projectTime+sickness+holiday);
					cell = new Cell(StringUtils.printPrecision(timeUnaccounted, 2));
					timeUnaccountedForSum += timeUnaccounted;
					cell.setProperty("ALIGN", "RIGHT");
					setFieldValue("Time Unaccounted For (h)", row, cell);
					
					// The quota is project time as a percentage of planned time; with no planned
					// time it shows 100%. Example: 120 of 160 hours gives 75.00%.
					double percent = 100.0;
					if (plannedTime > 0.0) {
						percent = (projectTime*100.0) / plannedTime;
					}
					cell = new Cell(StringUtils.printPrecision(percent, 2) + "%");
					cell.setProperty("ALIGN", "RIGHT");
					setFieldValue("Project Quota", row, cell);
					++row;
	
				}				
				
					
				cell = new Cell(application.getCaption("Chart", "Total"));
				cell.setProperty("FONT.STYLE", "BOLD");
				setFieldValue("Employee", row, cell);
					
				cell = new Cell(StringUtils.printPrecision(plannedTimeSum, 2));
				cell.setProperty("FONT.STYLE", "BOLD");
				cell.setProperty("ALIGN", "RIGHT");
				setFieldValue("Planned Time", row, cell);
							
				cell = new Cell(StringUtils.printPrecision(projectTimeSum, 2));
				cell.setProperty("FONT.STYLE", "BOLD");
				cell.setProperty("ALIGN", "RIGHT");
				setFieldValue("Project Times (h)", row, cell);
							
				cell = new Cell(StringUtils.printPrecision(sicknessSum, 2));
				cell.setProperty("FONT.STYLE", "BOLD");
				cell.setProperty("ALIGN", "RIGHT");
				setFieldValue("Sickness (h)", row, cell);
							
				cell = new Cell(StringUtils.printPrecision(holidaySum, 2));
				cell.setProperty("ALIGN", "RIGHT");
				cell.setProperty("FONT.STYLE", "BOLD");
				setFieldValue("Vacation (h)", row, cell);
						
				cell = new Cell(StringUtils.printPrecision(spareTimeCompSum, 2));
				cell.setProperty("ALIGN", "RIGHT");
				cell.setProperty("FONT.STYLE", "BOLD");
				setFieldValue("SpareTimeCompensation (h)", row, cell);
			
				cell = new Cell(StringUtils.printPrecision(timeUnaccountedForSum, 2));
				cell.setProperty("FONT.STYLE", "BOLD");
				cell.setProperty("ALIGN", "RIGHT");
				setFieldValue("Time Unaccounted For (h)", row, cell);
					
				// The same quota rule is applied to the cost center sums, so it is weighted by
				// planned hours rather than averaging the employees' percentages. Example: 100 of
				// 100 hours and 0 of 300 hours give 25.00%, not 50%.
				double percent = 100.0;
				if (plannedTimeSum > 0.0) {
					percent = (projectTimeSum*100.0) / plannedTimeSum;
				}
				cell = new Cell(StringUtils.printPrecision(percent, 2) + "%");
				cell.setProperty("ALIGN", "RIGHT");
				cell.setProperty("FONT.STYLE", "BOLD");
				setFieldValue("Project Quota", row, cell);
				++row;++row;
				
				// These captions are fetched once per cost center to tell absence keys apart from
				// project names in the project map.
				String holidayName = application.getCaption("Value.Presence", "Holyday");
				String sicknessName =  application.getCaption("Value.Presence", "Sickness");
				String spareTimeCompName =  application.getCaption("Value.Presence", "SpareTimeCompensation");
				
				// Employees appear here only if classification or determineRelevantEmployees
				// created a project map entry for them. determineRelevantEmployees does so only
				// when it creates the cost center itself, so idle employees of an existing cost
				// center show up only in the summary.
				for (DocumentLink employeeLink : employeeProjectMap.keySet()) {
					String employeeName = getEmployeeName(employeeLink);
					
					cell = new Cell(employeeName);
					cell.setProperty("FONT.STYLE", "BOLD");
					setFieldValue("Employee", row, cell);
					
					++row;
					double holiday = 0.0,sickness = 0.0,spareTimeComp = 0.0, sum = 0.0;
					SortedMap<String,Value> times = employeeProjectMap.get(employeeLink);
			
					if (times.containsKey(holidayName)) {
						holiday = times.get(holidayName).doubleValue();
					}
					if (times.containsKey(sicknessName)) {
						sickness = times.get(sicknessName).doubleValue();
					}
					if (times.containsKey(spareTimeCompName)) {
						spareTimeComp = times.get(spareTimeCompName).doubleValue();
					}
			
					// The employee total counts vacation, sickness and every project line, but not
					// spare time compensation. Example: project A 100, project B 20, vacation 16,
					// sickness 8 and spare time 4 give 144.00.
					sum += holiday;
					sum += sickness;
			
					// Any key other than the three absence captions is listed as a project line,
					// including other presence captions stored by classifyWorkingTimes. Keys come
					// out in sorted order.
					for (String projectName : times.keySet()) {
						if (!(projectName.equals(holidayName)||projectName.equals(sicknessName)||projectName.equals(spareTimeCompName))) {
							
							double hours = times.get(projectName).doubleValue();
							sum += hours;
							
							setFieldValue("Employee", row,  projectName);
							cell = new Cell(StringUtils.printPrecision(hours, 2));
							cell.setProperty("ALIGN", "RIGHT");
							setFieldValue("Planned Time", row, cell);		
			
							++row;
						}
					}
			
					// Vacation and sickness lines are always written, with 0.00 when absent. The
					// spare time line is written only when the presence collection offers that
					// value.
					setFieldValue("Employee", row,  holidayName);
					cell = new Cell(StringUtils.printPrecision(holiday, 2));
					cell.setProperty("ALIGN", "RIGHT");
					setFieldValue("Planned Time", row, cell);			
								
					++row;
			
					setFieldValue("Employee", row,  sicknessName);
					cell = new Cell(StringUtils.printPrecision(sickness, 2));
					cell.setProperty("ALIGN", "RIGHT");
					setFieldValue("Planned Time", row, cell);			
					
					++row;
					if (hasSpareTimeComp) {
						setFieldValue("Employee", row,  spareTimeCompName);
						cell = new Cell(StringUtils.printPrecision(spareTimeComp, 2));
						cell.setProperty("ALIGN", "RIGHT");
						setFieldValue("Planned Time", row, cell);			
						                                         
						++row;
					}
	
					cell=new Cell(application.getCaption("Chart", "Total") + " " + employeeName);
					cell.setProperty("FONT.STYLE", "BOLD");
					setFieldValue("Employee", row, cell);
					cell = new Cell(StringUtils.printPrecision(sum, 2));
					cell.setProperty("ALIGN", "RIGHT");
					cell.setProperty("FONT.STYLE", "BOLD");
					setFieldValue("Planned Time", row, cell);
					++row;
					++row;
					
				}
				
				// The day listing covers every employee in the detail map and every day of the
				// range, including days with no bookings.
				for (DocumentLink employeeLink : employeeDetailMap.keySet()) {
					String filiale="";
					Document employee=null;
					// Lookup failures are swallowed, leaving filiale empty and employee null for
					// the holiday check below.
					try {
						filiale=load(employeeLink).stringValue("Filiale");
						employee=application.getDocument(employeeLink);
					} catch (DataNotFoundException e) {
					} catch (AccessException e) {
					}
					
					String sheetName=application.getCaption("Chart", "Weekly/(monthly) overview");

					cell = new Cell(sheetName + " " + getEmployeeName(employeeLink));
					cell.setProperty("FONT.STYLE", "BOLD");
					setFieldValue("Employee", row, cell);
					
					cell = new Cell(application.getCaption("Chart", "Date"));
					cell.setProperty("FONT.STYLE", "BOLD");
					setFieldValue("Planned Time", row, cell);

					// A blank placeholder fills the column between the date and the tracked time
					// in the header row.
					setFieldValue("Project Times (h)", row, "           ");

					cell = new Cell(application.getCaption("Chart", "Tracked Time"));
					cell.setProperty("FONT.STYLE", "BOLD");
					setFieldValue("Sickness (h)", row, cell);
					
					cell = new Cell(application.getCaption("Chart", "Note"));
					cell.setProperty("FONT.STYLE", "BOLD");
					setFieldValue("Vacation (h)", row, cell);
					
					row+=2;
					SortedMap<DateTime,Vector<Entry>> days = employeeDetailMap.get(employeeLink);					
					
					
					// step is a copy of start and is advanced in place, so start itself is not
					// changed.
					DateTime step=new DateTime(start);
					// The contract cache comes from the current transaction. projectsCache is
					// created anew for each employee and handed to every isHoliday call for that
					// employee.
					EmployeeContractCache contractsCache =
						EmployeeContractCache.getEmployeeContractsCache(application.currentTransaction());
					SortedMap<DateTime, Document> projectsCache=new TreeMap<DateTime,Document>();
					
					while (step.compare(endInclusive) < 0){
						setFieldValue("Employee", row, getWeekDay(step));
						setFieldValue("Planned Time", row, step.getDateString());
						
						// 2 marks a public holiday
						if (projectile.isHoliday( filiale, employee, new PureDate(step), contractsCache, projectsCache) == 2){
							// A public holiday row shows the Holiday caption and 0.00. If the day
							// also has entries, the first entry is written into the same row and
							// the same cells.
							setFieldValue("Project Times (h)", row, application.getCaption("Chart", "Holiday"));
							
							cell = new Cell(StringUtils.printPrecision(0.0, 2));
							cell.setProperty("ALIGN", "RIGHT");
							setFieldValue("Sickness (h)", row, cell);
							
						}

						// Day keys are the DateTime values built from the booking dates, so a day
						// matches only when step compares equal to the stored value.
						if (days.containsKey(step)) {
							Vector<Entry> entries = days.get(step);
							double daysSum=0.0;
							// The first entry shares the date's row, and each further entry moves
							// down one row. After the loop one more row holds the day total.
							for (int index = 0; index < entries.size(); ++index) {
								Entry entry = entries.elementAt(index);
			
								String name = entry.name;
								double time = entry.time;
								String note = entry.note;
								// Spare time compensation is listed but left out of the day total.
								// Example: project 6h plus spare time 2h gives a day total of
								// 6.00.
								if (!name.equals(application.getCaption("Value.Presence", "SpareTimeCompensation"))) {
									daysSum+=time;
								}
								if (index > 0) {
									++row;
								}
								
								setFieldValue("Project Times (h)", row, name);
								cell = new Cell(StringUtils.printPrecision(time, 2));
								cell.setProperty("ALIGN", "RIGHT");
								setFieldValue("Sickness (h)", row, cell);
								
								setFieldValue("Vacation (h)", row, note);
							}
							++row;
							
							cell = new Cell(application.getCaption("Chart", "Total") + ": " + step.getDateString());
							cell.setProperty("FONT.STYLE", "BOLD");
							setFieldValue("Project Times (h)", row, cell);
		
							cell = new Cell(StringUtils.printPrecision(daysSum, 2));
							cell.setProperty("ALIGN", "RIGHT");
							cell.setProperty("FONT.STYLE", "BOLD");
							setFieldValue("Sickness (h)", row, cell);
							
						}
						// Every day, booked or not, uses at least one row; a blank row follows
						// each employee's listing.
						++row;
						step.add(Calendar.DAY_OF_YEAR, 1);
						
					}
					++row;
				}
				
			}
			
		
		}

		/**
		 * Resolves the employee's display name via load, falling back to the first key of the link
		 * when the document is missing. The result is stored so later calls for the same link skip
		 * the lookup. If the fallback also fails, the exception is logged and the name stays null.
		 */
		private String getEmployeeName(DocumentLink employeeLink) {
			String name = employeeNames.get(employeeLink);
			if (name == null) {
				try {
					Document employee = load(employeeLink);
					name = employee.getDisplayName(false);
				} catch (DataNotFoundException e) {
					try {
						name = Links.getFirstKey(application, employeeLink);
					} catch (DataNotFoundException ex) {
						application.log(ex);
					}
				}
				employeeNames.put(employeeLink, name);
			}
			return name;
		}

		/**
		 * Adds each time tracking to its employee's cost center. A booking counts only when
		 * employee, job, project and cost center are all present and the time is above zero; all
		 * other bookings are skipped without a log entry. Example: bookings of 3h and 5h on
		 * project A on one day add 8 to the employee's project time and 8 to A in the project map,
		 * and put two entries under that date.
		 */
		protected void classifyTimeTrackings(CollectionDocument timeTrackings) {
			
			for (int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ++ttIndex) {
				
				Value ttValue = timeTrackings.getCollection().get(ttIndex);
				
				Document timeTracking = null;
				try {
					// A tracking that cannot be loaded is logged and skipped.
					timeTracking = load(ttValue.documentLinkValue());
				} catch (DataNotFoundException ex) {
					application.log(ex);
				}
				if (timeTracking != null) { 
					Document employee = null;
					Document job = null;
					Document project = null;

					employee = getEmployee(timeTracking);
					DocumentLink employeeLink = new DocumentLink(employee);
					job = getJob(timeTracking);
					project = getProject(timeTracking);
					String projectName = null;
					if(project!=null) {
						projectName=project.getDisplayName(false);
					}					
					
					String costCenterName = null;
					// The cost center is taken only from a non-null "CostCenter" value; bookings
					// of employees without one never reach the chart.
					if (employee != null && !employee.getValue("CostCenter").isNull()) {
						costCenterName = employee.stringValue("CostCenter");
					}
					
					DateTime date = new DateTime(timeTracking.dateValue("Date"));
					
					double time = getTime(timeTracking);
				
					if (employee != null && job != null && project != null && costCenterName != null && time > 0.0) {
						
						double plannedTime = 0.0;
						// Planned time is computed once per display name over start to
						// endInclusive and reused for later bookings under that name.
						Value plannedTimeValue=employeePlannedTimes.get(employee.getDisplayName());
						if (plannedTimeValue == null) {
							Employee empUtil = new Employee(employee);
							plannedTime= empUtil.getAvailableTime(start, endInclusive);
							employeePlannedTimes.put(employee.getDisplayName(), new Value(plannedTime));
						} else {
							plannedTime = plannedTimeValue.doubleValue();
						}
						
						Entry entry = new Entry(projectName, time, timeTracking.stringValue("Note"));

						// Each of the three maps follows the same three cases: create the cost
						// center, create the employee's entry, or add to an existing value. The
						// planned time is written again with each booking, with the same memoized
						// value.
						if (!costCenterMap.containsKey(costCenterName)) {
							EmployeeMaps employeeMaps = new EmployeeMaps();
							StrictMap<DocumentLink,SortedMap<String,Value>> employeeSumMap = employeeMaps.getSumMap();
							StrictMap<DocumentLink,SortedMap<String,Value>> employeeProjectMap = employeeMaps.getProjectMap();
							StrictMap<DocumentLink,SortedMap<DateTime,Vector<Entry>>> employeeDetailMap = employeeMaps.getDetailMap();
							
							SortedMap<String,Value> times = new TreeMap<String,Value>();
							times.put(PROJECT_TIMES, new Value(time));
							times.put(PLANNED_TIMES, new Value(plannedTime));
							employeeSumMap.put(employeeLink, times);
							
							times = new TreeMap<String,Value>();
							times.put(projectName, new Value(time));
							employeeProjectMap.put(employeeLink, times);
							
							Vector<Entry> entries = new Vector<Entry>();
							entries.addElement(entry);
							SortedMap<DateTime,Vector<Entry>> days = new TreeMap<DateTime,Vector<Entry>>();
							days.put(date, entries);
							employeeDetailMap.put(employeeLink, days);

							costCenterMap.put(costCenterName, employeeMaps);
						} else {
							
							EmployeeMaps employeeMaps = costCenterMap.get(costCenterName);
							
							StrictMap<DocumentLink,SortedMap<String,Value>> employeeSumMap = employeeMaps.getSumMap();
							StrictMap<DocumentLink,SortedMap<String,Value>> employeeProjectMap = employeeMaps.getProjectMap();
							StrictMap<DocumentLink,SortedMap<DateTime,Vector<Entry>>> employeeDetailMap = employeeMaps.getDetailMap();
							if (!employeeSumMap.containsKey(employeeLink)) {
								SortedMap<String,Value> times = new TreeMap<String,Value>();
								times.put(PROJECT_TIMES, new Value(time));
								times.put(PLANNED_TIMES, new Value(plannedTime));
								employeeSumMap.put(employeeLink, times);
							} else {
								SortedMap<String,Value> times = employeeSumMap.get(employeeLink);
								// The sum entry may lack PROJECT_TIMES, in which case this booking
								// starts it.
								if (!times.containsKey(PROJECT_TIMES)) {		
									times.put(PROJECT_TIMES, new Value(time));
									times.put(PLANNED_TIMES, new Value(plannedTime));
									employeeSumMap.put(employeeLink, times);
								} else {
									double sum = times.get(PROJECT_TIMES).doubleValue();
									sum += time;
									times.put(PROJECT_TIMES, new Value(sum));
									times.put(PLANNED_TIMES, new Value(plannedTime));
									employeeSumMap.put(employeeLink, times);
								}
							}
							if (!employeeProjectMap.containsKey(employeeLink)) {
								SortedMap<String,Value> times = new TreeMap<String,Value>();
								times.put(projectName, new Value(time));
								employeeProjectMap.put(employeeLink, times);
							} else {
								SortedMap<String,Value> times = employeeProjectMap.get(employeeLink);
								if (!times.containsKey(projectName)) {
									times.put(projectName, new Value(time));
									employeeProjectMap.put(employeeLink, times);
								} else {
									double sum = times.get(projectName).doubleValue();
									sum += time;
									times.put(projectName, new Value(sum));
									employeeProjectMap.put(employeeLink, times);
								}
							}
							if (!employeeDetailMap.containsKey(employeeLink)) {
								Vector<Entry> entries=new Vector<Entry>();
								entries.addElement(entry);
								SortedMap<DateTime,Vector<Entry>> days = new TreeMap<DateTime,Vector<Entry>>();
								days.put(date, entries);
								employeeDetailMap.put(employeeLink, days);
							} else {
								SortedMap<DateTime,Vector<Entry>> days = employeeDetailMap.get(employeeLink);
								if (!days.containsKey(date)) {
									Vector<Entry> entries=new Vector<Entry>();
									entries.addElement(entry);
									days.put(date, entries);
									employeeDetailMap.put(employeeLink, days);
								} else {
									Vector<Entry> entries = days.get(date);
									entries.addElement(entry);
									days.put(date, entries);
									employeeDetailMap.put(employeeLink, days);
								}
							}
							costCenterMap.put(costCenterName, employeeMaps);
						}
					}
				}
			}
		}

		/**
		 * Adds each working time record that has a presence value to its employee's cost center,
		 * in the same three maps as project bookings, keyed by the presence caption. Records
		 * without an employee, a presence value or a cost center are skipped. Duration is added as
		 * it is; unlike classifyTimeTrackings, there is no check for a positive time.
		 */
		protected void classifyWorkingTimes(CollectionDocument workingTimes) {
			for (int wtIndex = 0; wtIndex < workingTimes.getDocumentCount(); ++wtIndex) {	
				
				Value wtValue = workingTimes.getCollection().get(wtIndex);
				
				Document workingTime = null;
				try {
					workingTime = load(wtValue.documentLinkValue());
				} catch (DataNotFoundException ex) {
					application.log(ex);
				}
				if (workingTime != null) {
					Document employee = null;
			
					employee = employeeFromWorkingTime(workingTime);
					DocumentLink employeeLink = new DocumentLink(employee);
					
					if (employee != null) {
						
						String costCenterName = null;
						if (!employee.getValue("CostCenter").isNull()) {
							costCenterName = employee.stringValue("CostCenter");
						}
						
						
						String absenceName = null;
						if (!workingTime.getValue("Presence").isNull()) {
							// The caption, not the raw presence value, becomes the key; evaluate
							// matches it against the "Holyday", "Sickness" and
							// "SpareTimeCompensation" captions.
							absenceName = application.getCaption("Value.Presence",workingTime.stringValue("Presence"));
						}

						DateTime date = new DateTime(workingTime.dateValue("Date"));

						double time = workingTime.doubleValue("Duration");
						
						if (employee != null && absenceName != null && costCenterName != null) {
												
							Employee empUtil = new Employee(employee);
							// Available time is recomputed for every record here rather than taken
							// from employeePlannedTimes.
							double plannedTime= empUtil.getAvailableTime(start, endInclusive);
														
							// Working-time entries carry an empty note in the day listing.
							Entry entry = new Entry(absenceName, time, "");
							
			
							if (!costCenterMap.containsKey(costCenterName)) {
							
								EmployeeMaps employeeMaps = new EmployeeMaps();
								StrictMap<DocumentLink,SortedMap<String,Value>> employeeSumMap = employeeMaps.getSumMap();
								StrictMap<DocumentLink,SortedMap<String,Value>> employeeProjectMap = employeeMaps.getProjectMap();
								StrictMap<DocumentLink,SortedMap<DateTime,Vector<Entry>>> employeeDetailMap = employeeMaps.getDetailMap();
								
								SortedMap<String, Value> times = new TreeMap<String, Value>();
								times.put(absenceName, new Value(time));
								times.put(PLANNED_TIMES, new Value(plannedTime));
								employeeSumMap.put(employeeLink, times);
								times = new TreeMap<String, Value>();
								times.put(absenceName, new Value(time));
								employeeProjectMap.put(employeeLink, times);
								Vector<Entry> entries = new Vector<Entry>();
								entries.addElement(entry);
								SortedMap<DateTime,Vector<Entry>> days = new TreeMap<DateTime,Vector<Entry>>();
								days.put(date, entries);
								employeeDetailMap.put(employeeLink, days);			
								costCenterMap.put(costCenterName, employeeMaps);
																		
							} else {
								
								EmployeeMaps employeeMaps = costCenterMap.get(costCenterName);
								
								StrictMap<DocumentLink,SortedMap<String,Value>> employeeSumMap = employeeMaps.getSumMap();
								StrictMap<DocumentLink,SortedMap<String,Value>> employeeProjectMap = employeeMaps.getProjectMap();
								StrictMap<DocumentLink,SortedMap<DateTime,Vector<Entry>>> employeeDetailMap = employeeMaps.getDetailMap();
								// Same create-or-accumulate pattern as for bookings, keyed by the
								// absence caption; PLANNED_TIMES is written again with each
								// record.
								if (!employeeSumMap.containsKey(employeeLink)) {
									TreeMap<String, Value> times = new TreeMap<String, Value>();
									times.put(absenceName, new Value(time));
									times.put(PLANNED_TIMES, new Value(plannedTime));
									employeeSumMap.put(employeeLink, times);
								} else {
									SortedMap<String,Value> times = employeeSumMap.get(employeeLink);
									if (!times.containsKey(absenceName)) {
										times.put(absenceName, new Value(time));
										times.put(PLANNED_TIMES, new Value(plannedTime));
										employeeSumMap.put(employeeLink, times);
									} else {
										double sum = times.get(absenceName).doubleValue();
										sum += time;
										times.put(absenceName, new Value(sum));
										times.put(PLANNED_TIMES, new Value(plannedTime));
										employeeSumMap.put(employeeLink, times);
									}
								}
								if (!employeeProjectMap.containsKey(employeeLink)) {
									SortedMap<String,Value> times = new TreeMap<String,Value>();
									times.put(absenceName, new Value(time));
									employeeProjectMap.put(employeeLink, times);
								} else {
									SortedMap<String,Value> times = employeeProjectMap.get(employeeLink);
									if (!times.containsKey(absenceName)) {
										times.put(absenceName, new Value(time));
										employeeProjectMap.put(employeeLink, times);
									} else {
										double sum = times.get(absenceName).doubleValue();
										sum += time;
										times.put(absenceName, new Value(sum));
										employeeProjectMap.put(employeeLink, times);
									}
								}
								if (!employeeDetailMap.containsKey(employeeLink)) {
									Vector<Entry> entries=new Vector<Entry>();
									entries.addElement(entry);
									SortedMap<DateTime,Vector<Entry>> days = new TreeMap<DateTime,Vector<Entry>>();
									days.put(date, entries);
									employeeDetailMap.put(employeeLink, days);
								} else {
									SortedMap<DateTime,Vector<Entry>> days = employeeDetailMap.get(employeeLink);
									if (!days.containsKey(date)) {
										Vector<Entry> entries=new Vector<Entry>();
										entries.addElement(entry);
										days.put(date, entries);
										employeeDetailMap.put(employeeLink, days);
									} else {
										Vector<Entry> entries = days.get(date);
										entries.addElement(entry);
										days.put(date, entries);
										employeeDetailMap.put(employeeLink, days);
									}
								}
								costCenterMap.put(costCenterName, employeeMaps);
							}
					
						}
					}
				}
			}
		}

	
		/**
		 * Finds the employee of a time tracking through its job's "Employee" field, memoized by
		 * job key so that all trackings of one job load the employee once. Returns null when the
		 * job cannot be followed, has no employee, or the employee cannot be loaded; nothing is
		 * cached in those cases.
		 */
		protected Document getEmployee(Document timeTracking) {
						
			
			Document employee = null;
			String jobKey=null;
			try {
				jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
			} catch (DataNotFoundException ex) {
				application.log(ex);
			}

			if (employeeForTimeTracking.containsKey(jobKey)) {
				employee = employeeForTimeTracking.get(jobKey);
			} else {
				
				Value temp = null;
				Document job = null;
				try {
					job = timeTracking.followLink("Job",false);
				} catch (Exception ex) {
					application.log(ex);
				}
				if (job!=null) {
					temp=job.getValue("Employee");
				}
				if (temp != null && !temp.isNull()) { 
					try {
						employee = load(temp.documentLinkValue());
					} catch (DataNotFoundException ex) {
						application.log(ex);
					}
					if (employee != null) {
						employeeForTimeTracking.put(jobKey, employee);
					}
				}
			}
			return employee;
		}

		
		/**
		 * Follows the tracking's Job link, memoized by the link's first key. A tracking with no
		 * job gives a null key and is not cached. A failure to follow the link is logged, and the
		 * method returns null.
		 */
		protected Document getJob(Document timeTracking) {
			
			Document job = null;
			String jobKey=null;
			if (!timeTracking.getValue("Job").isNull()) {
				try {
				jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
			} catch (DataNotFoundException ex) {
				application.log(ex);
			}
			}
			
			if (jobForTimeTracking.containsKey(jobKey)) {
				job = jobForTimeTracking.get(jobKey);
			} else {
				
				try {
					job= timeTracking.followLink("Job",false);
				} catch (Exception ex) {
					application.log(ex);
				}
				if (job != null && jobKey != null) {
					jobForTimeTracking.put(jobKey, job);
				}
			}
			return job;
		}

		
		/**
		 * Resolves the project of a tracking's job through the job's "Project" link, memoized by
		 * job key. Returns null without caching when there is no job or no project link. A failed
		 * project load is logged, and the result is cached as it stands.
		 */
		protected Document getProject(Document timeTracking) {
						
			String jobKey=null;
			if (!timeTracking.getValue("Job").isNull()) {
				try {
					jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
				} catch (DataNotFoundException ex) {
					application.log(ex);
				}
			}
			Document project = null;
			if (projectForJob.containsKey(jobKey)) {
				project = projectForJob.get(jobKey);
			} else
			{
				Document job = getJob(timeTracking);
				if (job==null) {
					// The tracking is logged and null is returned, so classifyTimeTrackings drops
					// it.
					application.log(new NullPointerException("TimeTracking "+timeTracking+" has no job"));
					return null;
				}
				DocumentLink projectLink = job.documentLinkValue("Project");
				if (projectLink==null) {
					return null;
				}
				try {		
					project = load(projectLink);					
				} catch (Exception ex) {
					application.log(ex);
				}
				
				projectForJob.put(jobKey, project);
			}
			
			return project;
		}

	
		/**
		 * Loads the employee named in a working time's "Employee" field, or returns null when the
		 * field is empty or the document cannot be found.
		 */
		protected Document employeeFromWorkingTime(Document workingTime) {
			Document employee=null;
			
			Value temp = workingTime.get("Employee");
			if (temp != null && !temp.isNull()) {
				try {
					employee = load(temp.documentLinkValue());
				} catch (DataNotFoundException ex) {
					application.log(ex);
				}
			}
			
			return employee;
		}

		
		/**
		 * The value is summed as it is into the hour columns; no unit conversion happens here.
		 */
		protected double getTime(Document timeTracking) {
			return timeTracking.getValue("Time").doubleValue();
		}



		/**
		 * One listed line of the day view: a project display name or absence caption, its hours,
		 * and the booking note, which is empty for working times.
		 */
		protected class Entry	{
	
			public String name;
			public double time;
			public String note;

			public Entry(String name, double time, String note) {
				this.name = name;
				this.time = time;
				this.note = note;
			}
		}

		/**
		 * Maps the Calendar weekday constant to an English key and returns that key's caption from
		 * the "Document" group. An unexpected value falls back to "unknown day".
		 */
		protected String getWeekDay(DateTime date) {
			
			int day = date.get(Calendar.DAY_OF_WEEK);
			String dayString = "";
			
			switch (day) {
				case Calendar.SUNDAY:
					dayString = "Sunday";
					break;
				case Calendar.MONDAY:
					dayString = "Monday";
					break;
				case Calendar.TUESDAY:
					dayString = "Tuesday";
					break;
				case Calendar.WEDNESDAY:
					dayString = "Wednesday";
					break;
				case Calendar.THURSDAY:
					dayString = "Thursday";
					break;
				case Calendar.FRIDAY:
					dayString = "Friday";
					break;
				case Calendar.SATURDAY:
					dayString = "Saturday";
					break;
				default:
					dayString = "unknown day";
				}
			
			return application.getCaption("Document", dayString);
		}

		/**
		 * Collects candidate employees from the project managers and teams of the selected
		 * projects and from the employee selection. Every active one with a cost center then gets
		 * a sum-map entry with zero project time and their available hours, so they show up even
		 * without bookings. Employees already classified keep their entry unchanged. Load failures
		 * in the project loops are logged, and the employee is left out.
		 */
		protected void determineRelevantEmployees(CollectionDocument projects, CollectionDocument employees) {
			if (projects!=null) {
				for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {
					
					Document currentProject = projects.getDocument(projectIndex);					
					ValueList managers = currentProject.collectionValue("ProjectManagers");
					for (Value manager : managers) {
						DocumentLink employeeLink = manager.documentLinkValue();
						if (!employeeDocuments.containsKey(employeeLink)){
							try {
								Document employee = load(employeeLink);
								employeeDocuments.put(employeeLink, employee);							
							} catch (Exception ex) {
								application.log(ex);
							}
						}						
					}					
					ValueList team = currentProject.collectionValue("ProjectTeam");
					for (Value member : team) {
						DocumentLink employeeLink = member.documentLinkValue();
						if (!employeeDocuments.containsKey(employeeLink)){
							try {
								Document employee = load(employeeLink);
								employeeDocuments.put(employeeLink, employee);							
							} catch (Exception ex) {
								application.log(ex);
							}
						}						
					}
				}
			}
			if (employees!=null) {
				for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++) {
					Document currentEmployee = employees.getDocument(employeeIndex);
					// Documents from the employee selection are stored directly, so no load is
					// needed for them.
					DocumentLink employeeLink = new DocumentLink(currentEmployee);
					if (!employeeDocuments.containsKey(employeeLink)){
						employeeDocuments.put(employeeLink, currentEmployee);														
					}
				}
			}
			// Access control is turned off on each link before loading. load then finds the
			// document in employeeDocuments unless the link already carries it. Inactive or
			// unloadable employees are skipped.
			for (DocumentLink employeeLink : employeeDocuments.keySet()) {
				employeeLink.setAccessControl(false);
				Document currentEmployee = null;
				try {
					 currentEmployee= load(employeeLink);
				} catch (DataNotFoundException ex) {
				}
				if (currentEmployee!=null && currentEmployee.booleanValue("Active")) {
					String costCenterName = null;
					Employee empUtil = new Employee(currentEmployee);
					double plannedTime= empUtil.getAvailableTime(start, endInclusive);
					if (!currentEmployee.getValue("CostCenter").isNull()) {
						costCenterName = currentEmployee.stringValue("CostCenter");
						if (costCenterName != null) {
							// A new cost center also gets empty project and detail maps for the
							// employee, so they get a zero breakdown block and a full, empty day
							// listing. In an existing cost center only the summary row is added.
							if (!costCenterMap.containsKey(costCenterName)) {
								EmployeeMaps employeeMaps = new EmployeeMaps();
								StrictMap<DocumentLink,SortedMap<String,Value>> employeeSumMap = employeeMaps.getSumMap();
								StrictMap<DocumentLink,SortedMap<String,Value>> employeeProjectMap = employeeMaps.getProjectMap();
								StrictMap<DocumentLink,SortedMap<DateTime,Vector<Entry>>> employeeDetailMap = employeeMaps.getDetailMap();
								SortedMap<String, Value> times = new TreeMap<String, Value>();
								times.put(PROJECT_TIMES, new Value(0.0));
								times.put(PLANNED_TIMES, new Value(plannedTime));
								employeeSumMap.put(employeeLink, times);
								times = new TreeMap<String, Value>();
								employeeProjectMap.put(employeeLink, times);
								SortedMap<DateTime,Vector<Entry>> days = new TreeMap<DateTime,Vector<Entry>>();
								employeeDetailMap.put(employeeLink, days);
								costCenterMap.put(costCenterName, employeeMaps);
							} else {
								EmployeeMaps employeeMaps = costCenterMap.get(costCenterName);	
								StrictMap<DocumentLink,SortedMap<String,Value>> employeeSumMap = employeeMaps.getSumMap();
								if (!employeeSumMap.containsKey(employeeLink)) {
									SortedMap<String,Value> times = new TreeMap<String,Value>();
									times.put(PROJECT_TIMES, new Value(0.0));
									times.put(PLANNED_TIMES, new Value(plannedTime));
									employeeSumMap.put(employeeLink, times);
								} 
							}
						}
					}
				}		
			}
		}


		/**
		 * Resolution order: first a document already attached to the link, then, for employee
		 * links, the employeeDocuments cache, then the application store. A DataNotFoundException
		 * from the store reaches the caller.
		 */
		private Document load( DocumentLink link ) throws DataNotFoundException {
			Document document = link.checkDocument();
			if ( document == null ) {
				if ( link.getType().equals("Employee") ) {
					document = employeeDocuments.get(link);
				}
				if(document == null) {
					document = application.load(link);
				}
			}
			return document;
		}

		/**
		 * Renders the title, then the spreadsheet with border and header formatting on column 0
		 * and row 0, then the default parameter summary. The rows are filled by evaluate, so this
		 * has to run after it.
		 */
		public void format( DocumentWriter output ) {
			spreadSheet.selectWorksheet("default");

	
				Text title = new Text( getTitle() );
				format( title, (byte) 3 );
				output.add( title );
	
				output.add(new DocumentWriter.Space());
				spreadSheet.setWorksheetProperty("BORDER","1");
				format( spreadSheet.selectColumn( 0 ), (byte) 2 );
				format( spreadSheet.selectRow(0), (byte) 1 );
				output.add( spreadSheet );
		
				output.add(new DocumentWriter.Space());
			
		
			ChartUtils.addDefaultParameterInfo(this,output);	
		}

		@Override
		public void registerChart() {
			// Registers this class in the chart registry under "CostCenterChart" with the key
			// "PerformEmployeeAccountingChart".
			ChartRegistry.registerChart("CostCenterChart", "PerformEmployeeAccountingChart", getClass());
		}

	/**
	 * 
	 * Inner class EmployeeMaps. Three maps for the calculations in one CostCenter.
	 *
	 */
	private class EmployeeMaps {
		
		/**
		 * Per employee link: summary hours keyed by caption (project time, planned time and each
		 * absence caption).
		 */
		private StrictMap<DocumentLink,SortedMap<String,Value>> sumMap=(StrictMap<DocumentLink,SortedMap<String,Value>>) new StrictHashMap();
		/**
		 * Per employee link: bookings and absences grouped by date, in date order, for the day
		 * listing.
		 */
		private StrictMap<DocumentLink,SortedMap<DateTime,Vector<Entry>>> detailMap=(StrictMap<DocumentLink,SortedMap<DateTime,Vector<Entry>>>) new StrictHashMap();
		/**
		 * Per employee link: hours keyed by project display name or absence caption, for the
		 * breakdown block.
		 */
		private StrictMap<DocumentLink,SortedMap<String,Value>> projectMap=(StrictMap<DocumentLink,SortedMap<String,Value>>) new StrictHashMap();

		public StrictMap<DocumentLink,SortedMap<String,Value>> getSumMap(){
			return sumMap;
		}
		public StrictMap<DocumentLink,SortedMap<DateTime,Vector<Entry>>> getDetailMap(){
			return detailMap;
		}
		public StrictMap<DocumentLink,SortedMap<String,Value>> getProjectMap(){
			return projectMap;
		}
	}

}
