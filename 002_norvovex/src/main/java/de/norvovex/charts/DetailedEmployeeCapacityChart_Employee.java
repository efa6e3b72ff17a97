/*
 * Builds a report of planned job capacity per project over consecutive time periods, as
 * spreadsheet rows and optionally as a JFreeChart JPEG image. The public evaluate reads the
 * parameters, loads employees and/or projects through a filter, and calls the per-document
 * evaluate for each one. That method queries the jobs in the date range and adds each job's
 * per-period capacity into projectCapacities (keyed by project link) and into the shared
 * capacitySum totals. The collected projects are then sorted, written one row each by
 * addProjectData, and followed by a total row. getTopProject caches top-project lookups used in
 * both phases. format must run after evaluate, because it reads the parameters and imageFile that
 * evaluate stores.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.NiceColors;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.format.writer.itext.PdfWriter;
import com.cyteto.v20.format.writer.itext.RtfWriter;
import com.cyteto.v20.format.writer.poi.HSSFWriter;
import com.cyteto.v20.format.writer.view.CsvWriter;
import com.cyteto.v20.format.writer.view.HtmlWriter;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;
import de.norvovex.util.DoubleFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.util.TableOrder;

public class DetailedEmployeeCapacityChart_Employee extends AbstractProjectileChart
{
	/**
	 * When true, each job's capacity is booked to its top project and no separate Project column
	 * is added. Only the TopProjectsOnly parameter sets it, and nothing in this class sets it back
	 * to false.
	 */
	private boolean useTopProject;
	/**
	 * Count of leading text columns after addColumns runs, either 1 or 2; the period columns in
	 * addProjectData start at this index.
	 */
	private int startX;
	/**
	 * Maps a project link to its top-project Document. Only non-null results are stored, so a
	 * failed lookup is tried again on each call.
	 */
	private Hashtable topProjectCache;
	/**
	 * Maps a project link to an array with one summed capacity per period interval; later jobs add
	 * into the stored array in place.
	 */
	private Hashtable projectCapacities;
	private Hashtable employeeWorkTimesHT;
	private Document parameters;
	private Projectile projectile;
	/**
	 * Divisor that turns summed hours into person-days. It falls back to 8 when there is no
	 * calendar or the calendar gives zero or less.
	 */
	private double hoursPerDay;
	private boolean showDays;
	/**
	 * Only format reads this, to add a notice; the Application constructor sets it to false.
	 */
	private boolean projectsSelected;
	/**
	 * Per-period total across all jobs counted, written as the final "Total" row.
	 */
	double[] capacitySum;
	/**
	 * JPEG target written by evaluate and embedded by format.
	 */
	private File imageFile;

	/**
	 * Leaves projectile null and showDays false; only the Application constructor prepares both
	 * for evaluation.
	 */
	public DetailedEmployeeCapacityChart_Employee ()
	{
	}


	/**
	 * Resolves the Projectile component once. Setting showDays to true means every reported value
	 * is divided into person-days.
	 */
	public DetailedEmployeeCapacityChart_Employee (Application app)
	{
		super (app, "DetailedEmployeeCapacityChart_Employee");
		projectile = app.getComponentOfType (Projectile.class);
		showDays = true;
		projectsSelected = false;
	}


	/**
	 * Resets startX so that each run lays out columns from index 0. It must run after
	 * useTopProject is decided, since that flag chooses between one text column and two.
	 */
	protected void addColumns()
	{
		startX = 0;
		addColumn ("default", startX++, "TopProject", new TemplateBasedValueFormat());

		if (!useTopProject)
		{
			addColumn ("default", startX++, "Project", new TemplateBasedValueFormat());
		}

	}


	/**
	 * Always returns true. A BaseException is shown to the user, an IOException is only logged,
	 * and the output stream is closed in finally in either case.
	 */
	public boolean evaluate (Document parameters, ChartResult chartResult)
	{
		FileOutputStream out = null;

		try
		{
			this.parameters = parameters;
			OutputFormat outputFormat = OutputFormat.HTML;
			String display = parameters.stringValue ("Display");

			try
			{
				// A Display value that cannot be parsed leaves the output format at HTML.
				outputFormat = OutputFormat.forName (display);
			}
			catch (Exception ex)
			{
				// unknown format: keep HTML
			}

			// Daten und Grafik generieren
			String[] paths = application.getDownloadableDirectories ("./charts", "$charts", true);
			// The first downloadable directory receives both the report file and the chart image.
			File file = getOutputFile (paths[0], outputFormat);
			imageFile = getOutputFile (paths[0], "", OutputFormat.CHART);
			out = new FileOutputStream (file);
			IOWriter ioWriter = null; // null kann bei View-Writern eingesetzt werden

			if (outputFormat == OutputFormat.HTML)
			{
				HtmlWriter vw = new HtmlWriter (out);
				vw.setApplication ((WebBasedApplication) application);
			}
			else if (outputFormat == OutputFormat.PDF)
			{
				ioWriter = new PdfWriter (out);
			}
			else if (outputFormat == OutputFormat.RTF)
			{
				ioWriter = new RtfWriter (out);
			}
			else if (outputFormat == OutputFormat.CSV)
			{
				ioWriter = new CsvWriter (out);
			}
			else if (outputFormat == OutputFormat.XLS)
			{
				ioWriter = new HSSFWriter (out);
			}
			else if (outputFormat == OutputFormat.XLSX)
			{
				ioWriter = new HSSFWriter (out, true);
			}

			// Example: a standard calendar with 7.5 working hours gives a divisor of 7.5; a
			// calendar reporting 0 resets it to 8.
			hoursPerDay = 8;
			Calendar cal = projectile.getStandardCalendar();

			if (cal != null)
			{
				hoursPerDay = cal.getWorkingHoursDay();
			}

			if (hoursPerDay <= 0.)
			{
				hoursPerDay = 8.;
			}

			// This must come before addColumns at the step below, because the flag decides whether
			// a Project column exists.
			if (parameters.hasValue ("TopProjectsOnly") && parameters.booleanValue ("TopProjectsOnly"))
			{
				useTopProject = true;
			}

			DateTime begin = parameters.dateTimeValue ("Start");
			DateTime end = parameters.dateTimeValue ("End");
			String aPeriod = parameters.stringValue ("Period");

			if (aPeriod == null)
			{
				aPeriod = "Quartal";
			}

			// New tables on every run, so sums and cached top projects do not carry over from an
			// earlier evaluation.
			topProjectCache = new Hashtable();
			projectCapacities = new Hashtable();
			employeeWorkTimesHT = new Hashtable();
			addColumns();
			// The filter class and the XML configuration decide which Employee and Project
			// collections come back; either one may be null.
			ChartInputDataFilter filter = new ChartInputDataFilter (application,
																  new DetailedEmployeeCapacityChart_Employee_Filter (application),
																  application.fullname ("./config/charts/EmployeeCapacityChart.xml"));
			Map<String, CollectionDocument> filteredData = filter.getSourceData (parameters,
																		  false);
			CollectionDocument employees = filteredData.get ("Employee");
			CollectionDocument projects = filteredData.get ("Project");

			// When neither collection is supplied, every Employee document is loaded and
			// evaluated.
			if ((employees == null) && (projects == null))
			{
				Query empQ = new Query();
				empQ.setDocumentType ("Employee");
				empQ.setSpecialProperty ("SQL_LoadAll", new Value (true));
				employees = application.performQuery (empQ);
			}

			SpreadSheet ss = this.spreadSheet;
			ss.setWorksheetProperty ("BORDER", "1");
			// This local copy is passed to the per-document evaluate; the grouping by top project
			// there follows the useTopProject field.
			boolean topProjectsOnly = false;

			if (parameters.hasValue ("TopProjectsOnly"))
			{
				topProjectsOnly = parameters.booleanValue ("TopProjectsOnly");
			}

			boolean setImage = false;

			if (parameters.hasValue ("WithImage") && parameters.booleanValue ("WithImage"))
			{
				setImage = true;
			}

			// Splits begin..end into TimePeriod intervals based on the Period name. The number of
			// intervals fixes the length of capacitySum and of every capacity array.
			Vector periodIntervals = ProjectileImpl.createPeriodIntervals (begin, end,
																  CapacityChart.periodString2Constant (
																	  aPeriod),
																  CapacityChart.periodString2Factor (aPeriod));
			int numberOfIntervals = periodIntervals.size();
			capacitySum = new double[numberOfIntervals];

			for (int i = 0; i < numberOfIntervals; i++)
			{
				capacitySum[i] = 0.;
			}

			if (employees != null) // Employees
			{
				for (int i = 0; i < employees.getDocumentCount(); i++)
				{
					Document employee = employees.getDocument (i);
					evaluate (employee, ss, begin, end, aPeriod, topProjectsOnly, periodIntervals);
				}
			}

			if (projects != null) // Projects
			{
				// The project collection is replaced by projectile.getTopProjects before each
				// entry is evaluated.
				projects = projectile.getTopProjects (projects);

				for (int i = 0; i < projects.getDocumentCount(); i++)
				{
					Document project = projects.getDocument (i);
					evaluate (project, ss, begin, end, aPeriod, topProjectsOnly, periodIntervals);
				}
			}

			DefaultCategoryDataset dataSet = null;

			if (setImage)
			{
				dataSet = new DefaultCategoryDataset();
			}

			// Data rows start below whatever the sheet already holds.
			int currentRow = ss.getMaxY() + 1;
			Enumeration prjKeys = projectCapacities.keys();
			// The TreeMap orders rows by top-project caption plus key, then by project caption
			// plus key. Appending the key keeps two projects with the same caption apart. A failed
			// key lookup is logged, and the string "null" is concatenated in its place.
			TreeMap sortedProjectDocs = new TreeMap();

			while (prjKeys.hasMoreElements())
			{
				DocumentLink link = (DocumentLink) prjKeys.nextElement();
				Document topProject = getTopProject (link);
				DocumentLink topProjectLink = new DocumentLink (topProject);
				String keyTopProject = null;

				try
				{
					keyTopProject = Links.getFirstKey (application, topProjectLink);
				}
				catch (DataNotFoundException ex)
				{
					application.log (ex);
				}

				String keyProject = null;

				try
				{
					keyProject = Links.getFirstKey (application, link);
				}
				catch (DataNotFoundException ex)
				{
					application.log (ex);
				}

				SimpleCompoundComparable key = new SimpleCompoundComparable (
						application.getCaption (topProjectLink, false) + keyTopProject,
						application.getCaption (link, false) + keyProject);
				sortedProjectDocs.put (key, link);
			}

			// Values come out in ascending key order, which is the final row order.
			Iterator iter = sortedProjectDocs.values().iterator();

			while (iter.hasNext())
			{
				DocumentLink link = (DocumentLink) iter.next();
				double[] capacity = (double[]) projectCapacities.get (link);
				// Projects whose capacities are all zero get back the same row number, so they
				// leave no row.
				currentRow = addProjectData (capacity, link, periodIntervals, currentRow, ss,
										 aPeriod, dataSet);
			}

			// The total row sits directly below the last project row, labelled in the TopProject
			// column.
			setFieldValue ("TopProject", currentRow, application.getCaption ("Chart", "Total"));

			// Each period's header is rebuilt exactly as addProjectData builds it, so the total
			// lands in the same column. Example: 36 h with 8 h/day is written as 4.5.
			for (int i = 0; i < numberOfIntervals; i++)
			{
				String header = "";

				TimePeriod period = (TimePeriod) periodIntervals.elementAt (i);
				DateTime begPeriod = period.getStart();
				DateTime endPeriod = period.getEnd();
				header = CapacityChart.getPeriodStatement (aPeriod, begPeriod, endPeriod);
				double capacity = capacitySum[i];

				if (this.showDays && (hoursPerDay > 0.))
				{
					capacity = capacity / hoursPerDay;
				}

				capacity = Value.round (capacity, 2);
				setFieldValue (header, currentRow, capacity);
			}

			if (setImage)
			{
				// Axis label caption for person-days or hours, following showDays.
				String hours = application.getCaption ("System", this.showDays ? "Pd" : "h");
				// Width and height fall back to 800 and 600 when they are missing or not positive.
				int imageWidth = parameters.intValue ("Width");

				if (imageWidth <= 0)
				{
					imageWidth = 800;
				}

				int imageHeight = parameters.intValue ("Height");

				if (imageHeight <= 0)
				{
					imageHeight = 600;
				}

				// Defaults to type 2, a horizontal bar chart. Values 1 to 12 choose the chart
				// kinds below, and any other number also gives a horizontal bar chart.
				int imageType = 2;

				if (parameters.hasValue ("ChartType") && !parameters.getValue ("ChartType").isNull())
				{
					String chartType = parameters.stringValue ("ChartType");
					imageType = new Value (chartType).intValue();
				}

				JFreeChart freeChart = null;

				if (imageType == 1)
				{
					freeChart = ChartFactory.createAreaChart (application.getCaption (
																  "Chart", "DetailedEmployeeCapacityChart_Employee"),
														"", hours, dataSet, PlotOrientation.VERTICAL, true, false, false);
				}
				else if (imageType == 2)
				{
					freeChart = ChartFactory.createBarChart (application.getCaption (
																			 "Chart", "DetailedEmployeeCapacityChart_Employee"),
																	  "", hours, dataSet, PlotOrientation.HORIZONTAL, true, false,
																	 false);
				}
				else if (imageType == 3)
				{
					freeChart = ChartFactory.createBarChart3D (application.getCaption (
																			   "Chart", "DetailedEmployeeCapacityChart_Employee"),
																		"", hours, dataSet, PlotOrientation.HORIZONTAL, true, false,
																		 false);
				}
				else if (imageType == 4)
				{
					freeChart = ChartFactory.createBarChart (application.getCaption (
																			 "Chart", "DetailedEmployeeCapacityChart_Employee"),
																	  "", hours, dataSet, PlotOrientation.VERTICAL, true, false,
																	 false);
				}
				else if (imageType == 5)
				{
					freeChart = ChartFactory.createBarChart3D (application.getCaption (
																			   "Chart", "DetailedEmployeeCapacityChart_Employee"),
																		"", hours, dataSet, PlotOrientation.VERTICAL, true, false,
																		 false);
				}
				else if (imageType == 6)
				{
					freeChart = ChartFactory.createLineChart (application.getCaption (
																  "Chart", "DetailedEmployeeCapacityChart_Employee"),
															"", hours, dataSet, PlotOrientation.VERTICAL, true, false,
															 false);
				}
				else if (imageType == 7)
				{
					freeChart = ChartFactory.createMultiplePieChart (application.getCaption (
																 "Chart", "DetailedEmployeeCapacityChart_Employee"),
														   dataSet, TableOrder.BY_ROW, true, false,
														   false);
				}
				else if (imageType == 8)
				{
					freeChart = ChartFactory.createMultiplePieChart (application.getCaption (
																 "Chart", "DetailedEmployeeCapacityChart_Employee"),
														   dataSet, TableOrder.BY_COLUMN, true, false, false);
				}
				else if (imageType == 9)
				{
					freeChart = ChartFactory.createStackedBarChart (application.getCaption (
																					   "Chart", "DetailedEmployeeCapacityChart_Employee"),
																		  "", hours, dataSet, PlotOrientation.HORIZONTAL, true, false,
																		  false);
				}
				else if (imageType == 10)
				{
					freeChart = ChartFactory.createStackedBarChart (application.getCaption (
																					 "Chart", "DetailedEmployeeCapacityChart_Employee"),
																	"", hours, dataSet, PlotOrientation.VERTICAL, true, false, false);
				}
				else if (imageType == 11)
				{
					freeChart = ChartFactory.createStackedBarChart3D (application.getCaption (
																					   "Chart", "DetailedEmployeeCapacityChart_Employee"),
																		 "", hours, dataSet, PlotOrientation.VERTICAL, true, false, false);
				}
				else if (imageType == 12)
				{
					freeChart = ChartFactory.createStackedAreaChart (
							application.getCaption (
								"Chart", "DetailedEmployeeCapacityChart_Employee"),
							"", hours, dataSet, PlotOrientation.VERTICAL, true, false, false);
				}
				else				// DEFAULT
				{
					freeChart = ChartFactory.createBarChart (
							application.getCaption (
								"Chart", "DetailedEmployeeCapacityChart_Employee"),
							"", hours, dataSet, PlotOrientation.HORIZONTAL, true, false, false);
				}

				// Series are projects (dataset rows), so each project gets the color at its row
				// index.
				if (freeChart != null) // Nice Colors
				{
					NiceColors nice = new NiceColors();

					// 7 and 8 are the pie charts
					if ((imageType != 7) &&
							(imageType != 8))
					{
						CategoryPlot plot = freeChart.getCategoryPlot();

						for (int i = 0; i < dataSet.getRowCount(); i++)
						{
							plot.getRenderer().setSeriesPaint (i, nice.getColor (i));
						}
					}
					else
					{
						// The multiple-pie types 7 and 8 have no CategoryPlot; colors go onto the
						// shared inner pie plot as section paints by index.
						PiePlot plot = (PiePlot) ((MultiplePiePlot) freeChart.getPlot()).getPieChart().getPlot();

						for (int i = 0; i < dataSet.getRowCount(); i++)
						{
							plot.setSectionPaint (i, nice.getColor (i));
						}
					}
				}

				// Written at full JPEG quality to imageFile, which format later embeds.
				ChartUtilities.saveChartAsJPEG (imageFile, 1.0f,
												freeChart, imageWidth, imageHeight);
			}

			// Column headers can only be generated after every period column has been added.
			finish (ss);
		}
		catch (BaseException ex)
		{
			application.show (ex);
		}
		catch (IOException ex)
		{
			application.log (ex);
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException ex)
				{
					application.log (ex);
				}
			}
		}

		return true;
	}


	/**
	 * Finds the jobs for one employee or project in the date range and accumulates their capacity
	 * into projectCapacities and capacitySum. The date filter combines three two-condition groups,
	 * each comparing EndDatePlanning and BeginDatePlanning against begin or end.
	 */
	protected void evaluate (Document document, SpreadSheet ss, DateTime begin, DateTime end,
							 String aPeriod, boolean topProjectOnly, Vector periodIntervals)
	{
		Query q = new Query();
		q.setDocumentType ("Job");
		q.setAccessControl (false);
		QueryExpression[] xp1 = new QueryExpression[2];
		QueryExpression[] xp2 = new QueryExpression[2];
		QueryExpression[] xp3 = new QueryExpression[2];
		QueryExpression[] xpCompound = new QueryExpression[3];

		// Richte neue OR - Abfrage ein
		xp1[0] = new QueryExpression ("EndDatePlanning", (byte) 5,
									  new Value (begin));
		xp1[1] = new QueryExpression ("BeginDatePlanning", (byte) 3,
									  new Value (begin));
		xpCompound[0] = new QueryExpression (true, xp1);

		xp2[0] = new QueryExpression ("EndDatePlanning", (byte) 5,
									  new Value (end));
		xp2[1] = new QueryExpression ("BeginDatePlanning", (byte) 3,
									  new Value (end));
		xpCompound[1] = new QueryExpression (true, xp2);

		xp3[0] = new QueryExpression ("EndDatePlanning", (byte) 3,
									  new Value (end));
		xp3[1] = new QueryExpression ("BeginDatePlanning", (byte) 5,
									  new Value (begin));
		xpCompound[2] = new QueryExpression (true, xp3);
		CollectionDocument jobs = new CollectionDocumentImpl (application);

		// Employees query jobs by their own link with access control off. Any other document is
		// wrapped as a Project, and its jobs come from getActualOfType with the same date filter.
		if (document.getType().equals ("Employee"))
		{
			q.addQueryExpression (new QueryExpression ("Employee", (byte) 0,
													   new Value (new DocumentLink (document))));
			q.addQueryExpression (new QueryExpression (false, xpCompound));
			jobs = application.performQuery (q);
		}
		else
		{
			Project prj = new Project (document);
			Vector dataFilter = new Vector();
			dataFilter.add (new QueryExpression (false, xpCompound));
			jobs = prj.getActualOfType (true, false, "Job", new Vector(), dataFilter);
		}

		for (int i = 0; i < jobs.getDocumentCount(); i++)
		{
			Document job = jobs.getDocument (i);
			Job jobUtil = new Job (job);
			Document project = jobUtil.getProject (false);

			// With useTopProject set, the job is booked to its top project; a job with no
			// resolvable top project is skipped.
			if (this.useTopProject)
			{
				project = getTopProject (new DocumentLink (project));
			}

			if (project != null)
			{
				// If getCapacity throws, this zero array remains, so the project still gets an
				// entry but adds nothing.
				double[] jobCapacity = new double[periodIntervals.size()];

				try
				{
					jobCapacity = jobUtil.getCapacity (periodIntervals);
				}
				catch (DataNotFoundException ex)
				{
					application.handleException (ex);
				}

				for (int j = 0; j < periodIntervals.size(); j++)
				{
					// Every booked job also adds into the grand total row.
					capacitySum[j] += jobCapacity[j];
				}

				DocumentLink projectLink = new DocumentLink (project);

				// The first job's array is stored as is and later jobs are added into it. Example:
				// jobs with [10, 0] and [5, 3] leave [15, 3].
				if (!projectCapacities.containsKey (projectLink))
				{
					projectCapacities.put (projectLink, jobCapacity);
				}
				else
				{
					double[] capacity = (double[]) projectCapacities.get (projectLink);

					for (int k = 0; k < capacity.length; k++)
					{
						capacity[k] += jobCapacity[k];
					}
				}
			}
		}
	}


	/**
	 * Writes one project row: the top-project name, the project caption, and one rounded value per
	 * period, mirrored into dataSet with the project name as series and the period header as
	 * category. It returns the next free row, or the same row when every value is zero.
	 */
	private int addProjectData (double[] capacity, DocumentLink project,
								Vector periodIntervals,
								int currentRow, SpreadSheet ss,
								String aPeriod, DefaultCategoryDataset dataSet)
	{
		boolean capacityValuesExisting = false;

		for (int i = 0; i < capacity.length; i++)
		{
			double dbl = capacity[i];

			if (dbl != 0.)
			{
				capacityValuesExisting = true;
			}
		}

		if (!capacityValuesExisting)
		{
			return currentRow;
		}

		String projectName = application.getCaption (project, false);
		String topProjectName = "";
		Document topProject = getTopProject (project);

		if (topProject != null)
		{
			// The top-project name comes from getDisplayName, while the project name comes from
			// application.getCaption.
			topProjectName = topProject.getDisplayName (false);
		}

		setFieldValue ("TopProject", currentRow, topProjectName);
		setFieldValue ("Project", currentRow, projectName);

		for (int i = 0; i < capacity.length; i++)
		{
			String header = "";
			TimePeriod period = (TimePeriod) periodIntervals.elementAt (i);
			DateTime begPeriod = period.getStart();
			DateTime endPeriod = period.getEnd();
			header = CapacityChart.getPeriodStatement (aPeriod, begPeriod, endPeriod);
			DoubleFormat colFormat = new DoubleFormat();
			// The period column is registered on every written row, at index i + startX, after the
			// text columns.
			addColumn ("default", i + startX, header, colFormat);
			double minutes = capacity[i];

			// Example: 12 h with 8 h/day becomes 1.5, then rounded to two decimals.
			if (this.showDays && (hoursPerDay > 0.))
			{
				minutes = minutes / hoursPerDay;
			}

			minutes = Value.round (minutes, 2);
			setFieldValue (header, currentRow, minutes);

			// dataSet is null unless an image was requested.
			if (dataSet != null)
			{
				dataSet.addValue (new Double (minutes), projectName, header);
			}
		}

		currentRow++;
		return currentRow;
	}


	/**
	 * Resolves a project link to its top project through the cache. An AccessException quietly
	 * yields null, a DatastoreException is passed to the application handler, and a null result is
	 * never cached.
	 */
	protected Document getTopProject (DocumentLink project)
	{
		Document topProject = (Document) topProjectCache.get (project);

		if (topProject != null)
		{
			return topProject;
		}

		Document proUI = null;

		try
		{
			proUI = application.getDocument (project);
		}
		catch (AccessException ex)
		{
		}
		catch (DatastoreException ex)
		{
			application.handleException (ex);
		}

		if (proUI != null)
		{
			Project projectUtil = new Project (proUI);
			topProject = projectUtil.getTopProject();

			if (topProject != null)
			{
				topProjectCache.put (project, topProject);
			}

			return topProject;
		}

		return null;
	}


	/**
	 * Only generates column headers from the columns added so far; the sheet argument is not
	 * consulted.
	 */
	public void finish (SpreadSheet ss)
	{
		generateColumnHeaders();
	}


	/**
	 * Depends on evaluate having run, since it reads the stored parameters and imageFile. The
	 * title is the chart title followed by the Start and End dates.
	 */
	public void format (DocumentWriter writer)
	{
		// Inhalte formatieren
		String t = getTitle();
		t += ":  " + parameters.dateValue ("Start").getDateString() + " - " +
				parameters.dateValue ("End").getDateString();

		Text title = new Text (t);
		title.setBold (true);
		writer.add (title);
		writer.add (new DocumentWriter.Space());
		ChartUtils.addWorksheet (this, writer, "", "default");
		ChartUtils.addDefaultParameterInfo (this, writer);
		writer.add (new DocumentWriter.Space());

		if (projectsSelected)
		{
			writer.add (new Text (application.getCaption ("Error",
													"The selection of projects is without effect in this chart")));
		}

		// The same WithImage check that made evaluate write the JPEG decides whether it is
		// embedded.
		if (parameters.hasValue ("WithImage") && parameters.booleanValue ("WithImage"))
		{
			setImage (imageFile);
			writer.add (new Image (imageFile.getPath()));
		}
	}


	/**
	 * Registers this class under the "CapacityChart" group with the key
	 * "PerformDetailedCapacityChart_Employee".
	 */
	@Override
	public void registerChart()
	{
		ChartRegistry.registerChart (
				"CapacityChart", "PerformDetailedCapacityChart_Employee", this.getClass());
	}

}
