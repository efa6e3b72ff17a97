/*
 * Builds a project accounting chart that compares planned and booked hours per project, per
 * employee cost center and per employee. The public evaluate collects projects, units, employees,
 * jobs and time trackings through CostCenterChart helpers. classifyTimeTrackings then groups each
 * positive time entry into projectsMap. The protected evaluate walks that map in sorted key order
 * and writes detail rows, subtotals, completion percentages, days and internal costs into the
 * "default" worksheet. getEmployee, getJob and getProject cache lookups by job key, so many
 * trackings on one job fetch its documents once. Classification must run before the row writer,
 * because the writer reads only projectsMap.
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
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.CostCenterChart;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class CostCenterChart_ProjectAccounting extends AbstractProjectileChart
{
	/**
	 * Job documents cached by the first key of a tracking's Job link. getJob fills this map, and
	 * getProject reads it indirectly through getJob.
	 */
	protected Hashtable<String, Document> jobForTimeTracking;
	/**
	 * Employee documents cached by job key. The employee comes from the job's Employee field, not
	 * from the tracking itself.
	 */
	protected Hashtable<String, Document> employeeForTimeTracking;
	/**
	 * Project documents cached by job key and filled by getProject.
	 */
	protected Hashtable<String, Document> projectForJob;
	/**
	 * Raw nested map: project key String to TreeMap of cost center name, to TreeMap of employee
	 * display name, to Vector of Sentence. Because every level is a TreeMap, projects, cost
	 * centers and employees print in key order.
	 */
	protected TreeMap projectsMap;

	/**
	 * Leaves the caches and projectsMap null. Only an instance built with an Application has them
	 * created.
	 */
	public CostCenterChart_ProjectAccounting()
	{
	}

	public CostCenterChart_ProjectAccounting(Application application)
	{
		super(application, "CostCenterChart_ProjectAccounting");
		jobForTimeTracking = new Hashtable<String, Document>();
		employeeForTimeTracking = new Hashtable<String, Document>();
		projectForJob = new Hashtable<String, Document>();

		projectsMap = new TreeMap();
	}

	/**
	 * Declares thirteen columns keyed "0" through "12" on worksheet "default". x increments after
	 * each call, so column key "n" sits at index n. The row writer fills only keys "0" through
	 * "5".
	 */
	protected void addColumns()
	{
		int x = 0;
		addColumn("default", x++, "0", new TemplateBasedValueFormat());
		addColumn("default", x++, "1", new TemplateBasedValueFormat());
		addColumn("default", x++, "2", new TemplateBasedValueFormat());
		addColumn("default", x++, "3", new TemplateBasedValueFormat());
		addColumn("default", x++, "4", new TemplateBasedValueFormat());
		addColumn("default", x++, "5", new TemplateBasedValueFormat());
		addColumn("default", x++, "6", new TemplateBasedValueFormat());
		addColumn("default", x++, "7", new TemplateBasedValueFormat());
		addColumn("default", x++, "8", new TemplateBasedValueFormat());
		addColumn("default", x++, "9", new TemplateBasedValueFormat());
		addColumn("default", x++, "10",new TemplateBasedValueFormat());
		addColumn("default", x++, "11", new TemplateBasedValueFormat());
		addColumn("default", x++, "12", new TemplateBasedValueFormat());
	}

	/**
	 * Always returns true. Columns are set up first, then the data is collected, classified and
	 * written in that order.
	 */
	public boolean evaluate(Document parameters, ChartResult result)
	{
		Projectile projectile = application.getComponentOfType(Projectile.class);
		addColumns();
		SpreadSheet s = spreadSheet;
		s.setWorksheetProperty("BORDER", "1");

		CollectionDocument projects = CostCenterChart.getProjects(application, parameters, true);
		// getProjects may return null. In that case both narrowing steps are skipped and null is
		// passed on to getJobs.
		if (projects != null)
			projects = projectile.getTopProjects(projects);
		// Reduces the selection to its top projects, then adds their sub-projects back, so a whole
		// project tree is covered.
		if (projects != null)
			projects = projectile.addSubProjects(projects);

		// Each collection filters the next: units give employees, projects and employees give
		// jobs, and jobs give time trackings.
		CollectionDocument units = CostCenterChart.getUnits(application, parameters);
		CollectionDocument employees = CostCenterChart.getEmployees(application, parameters, units, false);
		CollectionDocument jobs = CostCenterChart.getJobs(application, parameters, projects, employees);
		CollectionDocument timeTrackings = CostCenterChart.getTimeTrackings(application, parameters, jobs);

		// Fills projectsMap, which is the only input the row writer below uses.
		classifyTimeTrackings(timeTrackings);
		evaluate(s, projects);
		return true;
	}

	/**
	 * Renders the sheet built by evaluate under a title. The inherited format receives style level
	 * 3 for the title, 2 for column 0 and 1 for row 0.
	 */
	public void format(DocumentWriter output)
	{
		spreadSheet.selectWorksheet("default");

		Text title = new Text(getTitle());
		format(title, (byte)3);
		output.add(title);
		output.add(new DocumentWriter.Space());

		spreadSheet.setWorksheetProperty("BORDER", "1");

		format(spreadSheet.selectColumn(0), (byte)2);
		format(spreadSheet.selectRow(0), (byte)1);

		output.add(spreadSheet);
		output.add(new DocumentWriter.Space());

		ChartUtils.addDefaultParameterInfo(this, output);
	}

	/**
	 * Writes one block per project. Each block has a header, one section per cost center with
	 * detail and employee total rows, a project summary and, when several keys exist, a grand
	 * total.
	 */
	protected void evaluate(SpreadSheet sheet, CollectionDocument projects)
	{
		Cell c = null;
		Projectile projectile = application.getComponentOfType(Projectile.class);
		ConfigDocument config = projectile.getConfig();

		// Fallbacks of 8 hours per day and 500 per day apply when there is no config. The calendar
		// value replaces the hours when a standard calendar exists, and HourlyPriceProduction
		// replaces the price when it is not null.
		double workingHoursDay = 8d;
		double dayPrice = 500d;
		if (config != null)
		{
			Calendar calendar = projectile.getStandardCalendar();
			if (calendar != null)
				workingHoursDay = calendar.getWorkingHoursDay();
			if (!config.getHourlyPriceProduction().isNull())
				dayPrice = config.getHourlyPriceProduction().doubleValue();
		}

		sheet.selectWorksheet("default");
		// Rows start at the sheet's current maximum Y, so the output goes below whatever the sheet
		// already holds.
		int row = sheet.getMaxY();
		// planned hours of a job are counted only once
		Set jobSet = new HashSet();
		
		// These totals run across all projects and feed the grand total block.
		double totalPlannedTime = 0.0d;
		double totalSum = 0.0d;
		Iterator iteratorPro = projectsMap.keySet().iterator();
		while(iteratorPro.hasNext())
		{
			String projectKey = (String)iteratorPro.next();
			// classifyTimeTrackings stores entries whose project could not be resolved under the
			// empty key. They are skipped here, so their hours appear in no printed total.
			if (projectKey == null || projectKey.equals(""))
				continue;
			
			// Rebuilds the project link from its key. If the fetch fails, the error goes to
			// handleException and the whole project block is left out.
			DocumentLink projectLink = new DocumentLink("Default", "Project", new Value(projectKey));
			Document project = null;
			try
			{
				project = application.getDocument(projectLink);
			}
			catch (AccessException ex)
			{
				application.handleException(ex);
				continue;
			}
			catch (DataNotFoundException ex)
			{
				application.handleException(ex);
				continue;
			}
			
			// Header: project name in bold, then the planned end date (empty when
			// ProjectEndDatePlanning is null), then the charging cost center. A blank row and a
			// "Providing Cost Centers" label follow.
			String projectName = project.getDisplayName();
			
			c = new Cell(projectName);
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("0", row, c);	
			row++;
			
			String line = application.getCaption("Chart", "PlannedProjectCompletion");
			String endDate = ""; 
			if (!project.getValue("ProjectEndDatePlanning").isNull())
				endDate = project.dateValue("ProjectEndDatePlanning").getDateString();
			c = new Cell(line + ": " + endDate);
			setFieldValue("0", row, c);
			row++;
			
			String costCenterProject = "";
			if (!project.getValue("CostCenter").isNull())
				costCenterProject = project.stringValue("CostCenter");
			line = application.getCaption("Chart", "Charging Cost Center");
			c = new Cell(line + ": " + costCenterProject);
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("0", row, c);
			row++;
			row++;
			
			line = application.getCaption("Chart", "Providing Cost Centers");
			c = new Cell(line + ": ");
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("0", row, c);
			row++;
		
			double projectPlannedTime = 0.0d;		
			double projectSum = 0.0d;
			TreeMap costCenterMap = (TreeMap)projectsMap.get(projectKey);
			Iterator iterator = costCenterMap.keySet().iterator();
			while (iterator.hasNext())
			{
				String costCenterName = (String)iterator.next();
								
				c = new Cell(costCenterName);
				c.setProperty("FONT.STYLE", "BOLD");
				setFieldValue("0", row, c);
				row++;
			
				double costCenterSum = 0d;		
				double costCenterPlannedSum = 0d;		
				
				// Column header row for this cost center's table. Its labels use the same column
				// keys as the detail rows below.
				c = new Cell(application.getCaption("Chart", "CostCenter"));
				c.setProperty("FONT.STYLE", "BOLD");
				setFieldValue("0", row, c);

				c = new Cell(application.getCaption("Chart", "Employee"));
				c.setProperty("FONT.STYLE", "BOLD");
				setFieldValue("1", row, c);

				c = new Cell(application.getCaption("Chart", "(h) Planned"));
				c.setProperty("FONT.STYLE", "BOLD");
				setFieldValue("2", row, c);
				
				c = new Cell(application.getCaption("Chart", "(h) Actual"));
				c.setProperty("FONT.STYLE", "BOLD");
				setFieldValue("3", row, c);
				
				c = new Cell(application.getCaption("Chart", "Note"));
				c.setProperty("FONT.STYLE", "BOLD");
				setFieldValue("4", row, c);

				c = new Cell(application.getCaption("Chart", "calc. State of Completion %"));
				c.setProperty("FONT.STYLE", "BOLD");
				setFieldValue("5", row, c);
				
				row++;
				TreeMap employeeMap = (TreeMap)costCenterMap.get(costCenterName);
				Iterator iteratorEmp = employeeMap.keySet().iterator();
				while(iteratorEmp.hasNext())
				{
					String employeeName = (String)iteratorEmp.next();
					Vector sentences = (Vector)employeeMap.get(employeeName);
					double hoursPlanned = 0d;		
					double employeeSum = 0d;
					// Each Sentence becomes one detail row: date in column 0, employee in 1,
					// planned hours in 2, actual hours in 3 and note in 4.
					for(int index=0; index<sentences.size(); index++)
					{
						Sentence sentence = (Sentence)sentences.elementAt(index);
						
						setFieldValue("0", row, sentence.date);
						setFieldValue("1", row, employeeName);
						
						Cell cell = new Cell(sentence.hoursPlanned);
						cell.setProperty("PRECISION", "2");
						cell.setProperty("ALIGN", "RIGHT");
						setFieldValue("2", row, cell);
						
						cell = new Cell(sentence.hours);
						cell.setProperty("PRECISION", "2");
						cell.setProperty("ALIGN", "RIGHT");
						setFieldValue("3", row, cell);
						
						setFieldValue("4", row, sentence.note);
						// Actual hours are added at all four levels for every entry. Planned hours
						// are added only the first time a job is seen.
						employeeSum += sentence.hours;
						projectSum += sentence.hours;
						costCenterSum += sentence.hours;
						totalSum += sentence.hours;
						// Example: two trackings on job J with EstimatedTime 10 and hours 3 and 4
						// give actual 7 and planned 10. jobSet spans the whole chart, so if J
						// appears again under another employee, cost center or project, its plan
						// adds 0 there.
						if (!jobSet.contains(sentence.jobId))
						{
							hoursPlanned += sentence.hoursPlanned;
							costCenterPlannedSum += sentence.hoursPlanned;
							projectPlannedTime += sentence.hoursPlanned;
							totalPlannedTime += sentence.hoursPlanned;
						}
						jobSet.add(sentence.jobId);
						row++;
					}
					c = new Cell(application.getCaption("Chart", "Total") + " " + employeeName + " ");
					c.setProperty("FONT.STYLE", "BOLD");
					setFieldValue("0", row, c);
					
					Cell cell = new Cell(StringUtils.printPrecision(hoursPlanned, 2));
					cell.setProperty("ALIGN", "RIGHT");
					cell.setProperty("FONT.STYLE", "BOLD");
					setFieldValue("2", row, cell);
					
					
					cell = new Cell(StringUtils.printPrecision(employeeSum, 2));
					cell.setProperty("ALIGN", "RIGHT");
					cell.setProperty("FONT.STYLE", "BOLD");
					setFieldValue("3", row, cell);

					// Shows 100% when nothing is planned, which avoids dividing by zero. Example:
					// 7 actual hours against 10 planned gives 70.00%.
					double percent = 100.0;
					if (hoursPlanned > 0)
						percent = employeeSum * 100.0 / hoursPlanned;
					cell = new Cell(StringUtils.printPrecision(percent, 2) + "%");
					cell.setProperty("FONT.STYLE", "BOLD");
					cell.setProperty("ALIGN", "RIGHT");
					setFieldValue("5", row, cell);
					
					row++;
				}
				// Cost center total row with planned hours in column 2, actual in 3 and percent in
				// 5. The two row increments after it leave a blank line.
				c = new Cell(application.getCaption("Chart", "Total") + " " + costCenterName);
				c.setProperty("FONT.STYLE", "BOLD");
				setFieldValue("0", row, c);
				
				Cell cell = new Cell(StringUtils.printPrecision(costCenterSum, 2));
				cell.setProperty("ALIGN", "RIGHT");
				cell.setProperty("FONT.STYLE", "BOLD");
				setFieldValue("3", row, cell);
			
				cell = new Cell(StringUtils.printPrecision(costCenterPlannedSum, 2));
				cell.setProperty("ALIGN", "RIGHT");
				cell.setProperty("FONT.STYLE", "BOLD");
				setFieldValue("2", row, cell);
			
				double percent = 100.0;
				if (costCenterPlannedSum > 0)
					percent = costCenterSum * 100.0 / costCenterPlannedSum;
				cell = new Cell(StringUtils.printPrecision(percent, 2) + "%");
				cell.setProperty("FONT.STYLE", "BOLD");
				cell.setProperty("ALIGN", "RIGHT");
				setFieldValue("5", row, cell);

				row++;
				row++;
			}

			// Project total over all its cost centers, using the same zero-plan rule for the
			// percentage.
			c = new Cell(application.getCaption("Chart", "Total") + " " + application.getCaption("Chart", "cost centers (h)") + " ");
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("0", row, c);
			
			Cell cell = new Cell(StringUtils.printPrecision(projectSum, 2));
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("3", row, cell);
			
			cell = new Cell(StringUtils.printPrecision(projectPlannedTime, 2));
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("2", row, cell);

			double percent = 100.0;
			if (projectPlannedTime > 0)
				percent = projectSum * 100.0 / projectPlannedTime;
			cell = new Cell(StringUtils.printPrecision(percent, 2) + "%");
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("5", row, cell);

			row++;
			// Hours are converted to days with workingHoursDay. Example: 40 hours at 8 hours per
			// day gives 5.00.
			c = new Cell(application.getCaption("Chart", "Total") + " " + application.getCaption("Chart", "Days") + " ");
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("0", row, c);

			cell = new Cell(StringUtils.printPrecision(projectPlannedTime / workingHoursDay, 2));
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("2", row, cell);

			cell = new Cell(StringUtils.printPrecision(projectSum / workingHoursDay, 2));
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("3", row, cell);

			row++;
			// The same dayPrice is shown under both the planned and the actual column.
			c = new Cell(application.getCaption("Chart", "DailyRate") + " ");
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("0", row, c);

			cell = new Cell(StringUtils.printPrecision(dayPrice, 2));
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("2", row, cell);

			cell = new Cell(StringUtils.printPrecision(dayPrice, 2));
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("3", row, cell);

			row++;
			c = new Cell(application.getCaption("Chart", "Total") + " " + application.getCaption("Chart", "InternalCosts") + " ");
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("0", row, c);

			// Internal costs are days times dayPrice. Example: 40 hours, 8 hours per day and 500
			// gives 2500.00.
			cell = new Cell(StringUtils.printPrecision(projectPlannedTime / workingHoursDay * dayPrice, 2));
			cell.setProperty("FONT.STYLE", "BOLD");
			cell.setProperty("ALIGN", "RIGHT");
			setFieldValue("2", row, cell);

			cell = new Cell(StringUtils.printPrecision(projectSum / workingHoursDay * dayPrice, 2));
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("3", row, cell);

			row++;
			row++;
		}

		// The size check also counts the empty project key. So one real project plus unresolved
		// entries still produces the grand total block.
		if (projectsMap.size() > 1)
		{
			c = new Cell(application.getCaption("Chart", "Total") + " " + application.getCaption("Chart", "Projects (h)") + " ");
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("0", row, c);
			
			Cell cell = new Cell(StringUtils.printPrecision(totalSum, 2));
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("3", row, cell);
			
			cell = new Cell(StringUtils.printPrecision(totalPlannedTime, 2));
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("2", row, cell);

			double percent = 100.0;
			if (totalPlannedTime > 0)
				percent = totalSum * 100.0 / totalPlannedTime;
			cell = new Cell(StringUtils.printPrecision(percent, 2) + "%");
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("5", row, cell);

			row++;
			c = new Cell(application.getCaption("Chart", "Total") + " " + application.getCaption("Chart", "Days") + " ");
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("0", row, c);

			cell = new Cell(StringUtils.printPrecision(totalPlannedTime / workingHoursDay, 2));
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("2", row, cell);

			cell = new Cell(StringUtils.printPrecision(totalSum / workingHoursDay, 2));
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("3", row, cell);

			row++;
			c = new Cell(application.getCaption("Chart", "DailyRate") + " ");
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("0", row, c);

			cell = new Cell(StringUtils.printPrecision(dayPrice, 2));
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("3", row, cell);

			cell = new Cell(StringUtils.printPrecision(dayPrice, 2));
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("2", row, cell);

			row++;
			c = new Cell(application.getCaption("Chart", "Total") + " " + application.getCaption("Chart", "InternalCosts") + " ");
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("0", row, c);

			cell = new Cell(StringUtils.printPrecision(totalPlannedTime / workingHoursDay * dayPrice, 2));
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("2", row, cell);

			cell = new Cell(StringUtils.printPrecision(totalSum / workingHoursDay * dayPrice, 2));
			cell.setProperty("ALIGN", "RIGHT");
			cell.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("3", row, cell);
		}
	}

	/**
	 * Sorts each time tracking into projectsMap through the three cached lookups. Entries that
	 * cannot be placed are dropped silently.
	 */
	protected void classifyTimeTrackings(CollectionDocument timeTrackings)
	{
		for (int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++)
		{
			Value ttValue = timeTrackings.getCollection().get(ttIndex);
			Document timeTracking = null;
			try
			{
				// If the fetch fails, the error is handled, timeTracking stays null and the entry
				// is skipped by the check below.
				timeTracking = application.getDocument(ttValue.documentLinkValue());
			}
			catch (AccessException ex)
			{
				application.handleException(ex);
			}
			catch (DataNotFoundException ex)
			{
				application.handleException(ex);
			}

			if (timeTracking == null)
				continue;

			Document employee = null;
			Document job = null;
			Document project = null;
			
			String costCenterName = null;
		
			
			employee = getEmployee(timeTracking);
			job = getJob(timeTracking);
			// The project is looked up only when a job exists, because getProject reaches the
			// project through the job.
			if (job != null)
				project = getProject(timeTracking);

			// The cost center comes from the employee's CostCenter field, not from the project.
			costCenterName = null;
			if (employee != null && !employee.getValue("CostCenter").isNull())
				costCenterName = employee.stringValue("CostCenter");
			
			String employeeName = "";
			if (employee != null)
				employeeName = employee.getDisplayName(false);
			
			// The key is the project's "Project" field. It stays empty when no project was found.
			String projectKey = "";
			if (project != null)
				projectKey = project.stringValue("Project");
			
			double time = getTime(timeTracking);
			
			// Entries with zero or negative time are ignored.
			if (time > 0.0)
			{
				String note = timeTracking.stringValue("Note");
				
				String date = timeTracking.dateValue("Date").getDateString();
				
				// Entries missing an employee, job or cost center are dropped. Entries missing
				// only a project are kept under the empty key.
				if (employee != null && job != null && costCenterName != null)
				{
					// Planned hours are the job's EstimatedTime, copied into every tracking of
					// that job. The row writer deduplicates them through jobSet.
					Sentence sentence = new Sentence(job.stringValue("Job"), costCenterName, date, job.doubleValue("EstimatedTime"), time, note);

					// Creates any missing level on demand. Employees are keyed by display name, so
					// two employees with the same name in one cost center share one list.
					if(!projectsMap.containsKey(projectKey))
					{
						Vector sentences = new Vector();
						sentences.addElement(sentence);
						
						TreeMap employees = new TreeMap();
						employees.put(employeeName, sentences);
						
						TreeMap costCenterMap = new TreeMap();
						costCenterMap.put(costCenterName, employees);
						
						projectsMap.put(projectKey, costCenterMap);
					}
					else
					{
						TreeMap costCenterMap = (TreeMap)projectsMap.get(projectKey);
						
						if(!costCenterMap.containsKey(costCenterName))
						{
							Vector sentences = new Vector();
							sentences.addElement(sentence);
							
							TreeMap employees = new TreeMap();
							employees.put(employeeName, sentences);
							
							costCenterMap.put(costCenterName, employees);
						}
						else
						{
							TreeMap employees = (TreeMap)costCenterMap.get(costCenterName);
											
							if(!employees.containsKey(employeeName))
							{
								Vector sentences = new Vector();
								sentences.addElement(sentence);
								employees.put(employeeName, sentences);
							}
							else 
							{
								Vector sentences = (Vector)employees.get(employeeName);
								sentences.addElement(sentence);
								employees.put(employeeName, sentences);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Resolves the employee through the tracking's job. On a cache miss it follows the Job link,
	 * reads the job's Employee value and fetches that document. It stores the result only when
	 * both the key and the employee are non-null, and returns null after logging or handling any
	 * failure.
	 */
	protected Document getEmployee(Document timeTracking)
	{
		Document employee = null;
		String jobKey = null;
		try
		{
			jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
		}
		catch (DataNotFoundException ex)
		{
			application.log(ex);
		}
		if (jobKey != null && employeeForTimeTracking.containsKey(jobKey))
			employee = employeeForTimeTracking.get(jobKey);
		else
		{
			Value temp = null;
			Document job = null;
			try
			{
				job = timeTracking.followLink("Job", false);
			}
			catch (Exception ex)
			{
				application.log(ex);
			}
			if (job != null)
				temp = job.getValue("Employee");
			
			if (temp != null && !temp.isNull())
			{
				try
				{
					employee = application.getDocument(temp.documentLinkValue());
				}
				catch (AccessException ex)
				{
					application.handleException(ex);
				}
				catch (DataNotFoundException ex)
				{
					application.handleException(ex);
				}
				if (employee != null && jobKey != null)
				{
					employeeForTimeTracking.put(jobKey, employee);
				}
			}
		}
		return employee;
	}

	/**
	 * Returns the cached job for the link key, or else follows the Job link. If the Job value is
	 * null, the key stays null and nothing is cached.
	 */
	protected Document getJob(Document timeTracking)
	{
		Document job = null;
		String jobKey = null;
		if (!timeTracking.getValue("Job").isNull())
			try
			{
				jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
			}
			catch (DataNotFoundException ex)
			{
				application.log(ex);
			}
		if (jobKey != null && jobForTimeTracking.containsKey(jobKey))
			job = jobForTimeTracking.get(jobKey);
		else
		{
			try
			{
				job = timeTracking.followLink("Job", false);
			}
			catch (Exception ex)
			{
				application.log(ex);
			}
			if (job != null && jobKey != null)
				jobForTimeTracking.put(jobKey, job);
		}
		return job;
	}

	/**
	 * Reads the Time field as hours. These hours are added to every total.
	 */
	protected double getTime(Document timeTracking)
	{
		return timeTracking.getValue("Time").doubleValue();
	}
	
	/**
	 * One detail row: the job id used for plan deduplication, cost center, date string, the job's
	 * planned hours, booked hours and note.
	 */
	protected class Sentence
	{
		public String jobId;
		public String cost;
		public String date;
		public double hoursPlanned;
		public double hours;
		public String note;
		
		public Sentence(String jobId, String cost, String date, double hoursPlanned,  double hours, String note)
		{
			this.jobId = jobId;
			this.cost = cost;
			this.date = date;
			this.hours = hours;
			this.hoursPlanned = hoursPlanned;
			this.note = note;	
		}
	}

	/**
	 * Resolves the project through the job. A cache miss calls getJob, which normally hits
	 * jobForTimeTracking.
	 */
	protected Document getProject(Document timeTracking)
	{

		String jobKey = null;
		if (!timeTracking.getValue("Job").isNull())
			try
			{
				jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
			}
			catch (DataNotFoundException ex)
			{
				application.log(ex);
			}
		Document project = null;
		if (jobKey != null && projectForJob.containsKey(jobKey))
			project = projectForJob.get(jobKey);
		else
		{
			Document job = getJob(timeTracking);
			// Reports a missing job through handleException with a NullPointerException it does
			// not throw, and returns null.
			if (job == null)
			{
				application.handleException(new NullPointerException("TimeTracking " + timeTracking + " has no job"));
				return null;
			}
			
			DocumentLink projectLink = job.documentLinkValue("Project");
			// A job without a Project link yields null, and that tracking ends up under the empty
			// project key.
			if (projectLink == null)
				return null;

			try
			{
				project = application.getDocument(projectLink);
			}
			catch (Exception ex)
			{
				application.handleException(ex);
			}
			if (jobKey != null && project != null)
				projectForJob.put(jobKey, project);
		}
		return project;
	}

	/**
	 * Registers this class in ChartRegistry under the keys "CostCenterChart" and
	 * "PerformProjectAccountingChart".
	 */
	@Override
	public void registerChart()
	{
		ChartRegistry.registerChart("CostCenterChart", "PerformProjectAccountingChart", getClass());
	}

}
