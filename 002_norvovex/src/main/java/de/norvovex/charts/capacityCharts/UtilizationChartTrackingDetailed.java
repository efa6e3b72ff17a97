/*
 * Builds a detailed capacity chart that shows, for each active employee and each of their jobs,
 * what every day in a date range is booked as and for how many hours. evaluate picks the
 * employees, either from the chart filter, from the employees of the filtered jobs, or as every
 * active employee. It then calls addToSheet for each, which fills one worksheet per employee and
 * one per job, using two columns per day: a label and hours. createImage, reached through format,
 * reads those worksheets back in displayNamesMap order and draws one time line per sheet row,
 * coloured by getColor, with a legend built from the labels getColor has collected in colors.
 * evaluate must run first, because createImage depends on the parameters, worksheets and maps it
 * fills.
 */
package de.norvovex.charts.capacityCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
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
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.Time;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.charts.ProducingChartFilter;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Diagramm für die Auslastung
 */

public class UtilizationChartTrackingDetailed extends AbstractProjectileChart
		implements ImageOnlyChart {

	/**
	 * Legend labels in first-seen order; getColor adds each new label, and drawLegend later puts
	 * them in a fixed order.
	 */
	protected Vector colors = new Vector();

	/**
	 * Emptied on each evaluate and refilled with the sickness and holiday presence captions.
	 */
	protected Vector allColors = new Vector();

	protected Projectile projectile;

	/**
	 * Set by evaluate; createImage reads Width and LineHeight from it.
	 */
	protected Document parameters;

	/**
	 * Taken from projectile.getMaxQueryExpressions() in both constructors that receive an
	 * application.
	 */
	protected int maxPackageSize;

	/**
	 * Maps each worksheet name, whether employee or job caption, to the employee link; createImage
	 * adds a label row only for sheets found here.
	 */
	protected SortedMap sheetEmployeeMap;

	/**
	 * Keys are the employee caption for employee sheets and employeeCaption + "$$" + jobCaption
	 * for job sheets, and each value is the worksheet name; the sorted keys set the drawing order,
	 * so a job key directly extends its employee's key.
	 */
	protected SortedMap displayNamesMap;

	/**
	 * Values of a job's Assignment field; NONE is used for jobs without one and for days with no
	 * entry at all.
	 */
	private static final String ASSIGNMENT = "Assignment";
	private static final String COMMITMENT = "Commitment";
	private static final String OPPORTUNITY = "Opportunity";
	private static final String NONE = "No Billing";

	/**
	 * Only the field initializers run, so projectile and both maps stay null.
	 */
	public UtilizationChartTrackingDetailed() {
		super();
	}

	public UtilizationChartTrackingDetailed(Application application) {
		super(application, "UtilizationChartTrackingDetailed");
		projectile = application
				.getComponentOfType(Projectile.class);
		maxPackageSize = projectile.getMaxQueryExpressions();
		sheetEmployeeMap = new TreeMap();
		displayNamesMap = new TreeMap();

	}

	/**
	 * Lets subclasses register under their own chart name while sharing the same setup.
	 */
	protected UtilizationChartTrackingDetailed(Application application, String name) {
		super(application, name);
		colors = new Vector();
		projectile = application
				.getComponentOfType(Projectile.class);
		maxPackageSize = projectile.getMaxQueryExpressions();
		sheetEmployeeMap = new TreeMap();
		displayNamesMap = new TreeMap();

	}

	/**
	 * Always returns true; read failures for single jobs or employees are swallowed or handled
	 * inside the loop.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {

		this.parameters = parameters;

		// Filters the source data with the same configuration as the producing chart, keyed by
		// document type.
		ChartInputDataFilter filter = new ChartInputDataFilter(application,
				new ProducingChartFilter(application), application
						.fullname("./config/charts/ProducingChart.xml"));

		Map<String, Value> variables = application.getApplicationValues();
		Map<String, CollectionDocument> data = filter.getSourceData(parameters);

		// The instance keeps legend state between runs, so it is reset before each evaluation.
		colors.removeAllElements();
		allColors.removeAllElements();
		allColors.addElement(application.getCaption("Value.Presence",
				WorkingTimeType.SICKNESS.toString()));
		allColors.addElement(application.getCaption("Value.Presence",
				WorkingTimeType.HOLIDAY.toString()));
		// createImage parses these strings back from cells (0,0) and (1,0) of the "default"
		// worksheet to set the time axis.
		spreadSheet.set(0, 0, new Cell(parameters.stringValue("Start")));
		spreadSheet.set(1, 0, new Cell(parameters.stringValue("End")));

		CollectionDocument employees = data.get("Employee");
		CollectionDocument jobs = data.get("Job");

		// With no employee data, falls back to every active employee sorted by name if jobs are
		// also missing, otherwise to the employees of the filtered jobs.
		if (employees == null) {

			if (jobs == null) {
				Query q = new Query();
				q.setDocumentType("Employee");
				q.addQueryExpression(new QueryExpression("Active", (byte) 0,
						new Value(true)));
				Sorting sorting = new Sorting(application);
				sorting.sort("Employee", true);
				q.setSorting(sorting);
				employees = application.performQuery(q);
				for (int g = 0; g < employees.getDocumentCount(); g++) {
					Document doc = employees.getDocument(g);
				}
			} else {
				// Jobs that cannot be read, because they are missing or access is denied, are
				// skipped without a message.
				employees = new CollectionDocumentImpl(application, "");
				for (int i = 0; i < jobs.getDocumentCount(); i++) {
					Document job = null;
					try {
						job = application.getDocument(jobs.getDocumentLink(i));
					} catch (DataNotFoundException ex) {
					} catch (AccessException ex) {
					}

					if (job != null) {
						employees.addDocumentLink(job
								.documentLinkValue("Employee"),
								(byte) 1);
					}
				}
			}
		}

		// Every employee is drawn over the same Start–End range taken from the parameters.
		for (int i = 0; i < employees.getDocumentCount(); i++) {
			DocumentLink employee = employees.getDocumentLink(i);

			addToSheet(employee, parameters.dateTimeValue("Start"),
					parameters.dateTimeValue("End"), variables);
		}

		messages();

		return true;

	}

	/**
	 * Returns early when the message sheet has no rows beyond row 0, otherwise writes a heading
	 * and the "EverythingOK" caption into it.
	 */
	protected void messages() {
		spreadSheet.selectWorksheet("message");
		int i = spreadSheet.getMaxY();
		if (i == 0) {
			return;
		}
		spreadSheet.set(0, 0, new Cell(application.getCaption("Chart",
				"Messages")));

		spreadSheet.set(1, 0, new Cell(application.getCaption("Chart",
				"EverythingOK")));
	}

	/**
	 * Records the label for the legend and returns its fill colour. Null is recorded as the NONE
	 * caption and gives white, and lowercase "opportunity" is treated as OPPORTUNITY. The three
	 * assignment states start from fixed colours, but the background of the matching Assignment
	 * visual format wins when one exists. The holiday and sickness captions get fixed red shades,
	 * and any other label is white.
	 */
	protected Color getColor(String name, ValueBasedFormats jobStateFormats,
			Map<String, Value> variables) {

		Color color = Color.WHITE;

		if (name == null) {
			if (!colors.contains(application.getCaption("Chart", NONE))) {
				colors.addElement(application.getCaption("Chart", NONE));
			}
			return color;
		}

		if (name.equals(OPPORTUNITY.toLowerCase())) {
			// Kleingeschriebene Variante vereinheitlichen
			name = OPPORTUNITY;
		}

		// NONE is stored under its caption so the legend shows the translated text; this caption
		// later comes back through here from drawLegend and then stays white.
		if (name.equals(NONE)) {
			if (!colors.contains(application.getCaption("Chart", NONE))) {
				colors.addElement(application.getCaption("Chart", NONE));
			}
		} else if (!colors.contains(name)) {
			colors.addElement(name);
		}

		boolean jobColor = false;
		if (name.equals(ASSIGNMENT)) {
			// 80ff00
			color = new Color(0x80ff00);
			jobColor = true;
		} else if (name.equals(COMMITMENT)) {
			// ffc68e
			color = new Color(0xffc68e);
			jobColor = true;
		} else if (name.equals(OPPORTUNITY)) {
			// ffffaa
			color = new Color(0xffffaa);
			jobColor = true;
		} else if (name.equals(application.getCaption("Value.Presence",
				WorkingTimeType.HOLIDAY.toString()))) {
			color = new Color(0xff0000); // Rot
		} // endif
		else if (name.equals(application.getCaption("Value.Presence",
				WorkingTimeType.SICKNESS.toString()))) {
			color = new Color(0xffaaaa); // Hellrot
		} // endif

		if (jobColor) {
			ValueBasedFormat format = jobStateFormats.evaluate(new Value(name),
					variables);
			if (format != null) {
				color = format.getBackgroundColor();
			}
		}

		return color;

	}

	/**
	 * Pairs a date with a flag that marks it as the last day.
	 */
	class Helper {
		public boolean lastDay;

		public DateTime date;

		public Helper(boolean lastDay, DateTime date) {
			this.date = date;
			this.lastDay = lastDay;
		}
	}

	/**
	 * Fills the employee's sheet and a sheet per job for each day from begin to end, always
	 * writing row 0. A day's label goes in column 2*day and its hours in 2*day+1, so for a Monday
	 * begin, Wednesday (day 2) uses columns 4 and 5. On the employee sheet later writes overwrite
	 * earlier ones for the same day, so holiday or sickness entries replace job bookings. Returns
	 * the link itself when the employee cannot be read, and null otherwise.
	 */
	protected DocumentLink addToSheet(DocumentLink employeeLink,
			DateTime begin, DateTime end, Map<String, Value> variables) {

		boolean hasEntries = true;

		Document employee = null;

		// Access control is off only for reading the employee and is turned back on right after.
		employeeLink.setAccessControl(false);

		try {
			employee = application.getDocument(employeeLink);
		} catch (AccessException ex) {
			application.handleException(ex);
			return employeeLink;
		} catch (DataNotFoundException ex) {
			application.handleException(ex);
			return employeeLink;
		}

		employeeLink.setAccessControl(true);

		if (employee == null) {
			return null;
		}

		// Inactive employees get no sheet and add nothing to the chart.
		if (!employee.booleanValue("Active")) {
			return null;
		}

		// Loads only holiday and sickness entries in [begin, end]; the two Presence conditions are
		// combined in one grouped expression.
		Query q = new Query();
		q.setDocumentType("WorkingTime");
		q.setAccessControl(false);

		q.add(Query.exp("Employee", "=", new Value(employeeLink)));
		q.add(Query.exp("Date", ">=", new Value(begin)));
		q.add(Query.exp("Date", "<=", new Value(end)));

		QueryExpression exp[] = new QueryExpression[2];

		exp[0] = Query.exp("Presence", "=", new Value(WorkingTimeType.HOLIDAY
				.toString()));
		exp[1] = Query.exp("Presence", "=", new Value(WorkingTimeType.SICKNESS
				.toString()));

		q.add(new QueryExpression(false, exp));

		CollectionDocument allWorkingTimes = application.performQuery(q);

		if (allWorkingTimes.getDocumentCount() > 0) {
			hasEntries = true;
		}

		q = new Query();
		q.setDocumentType("Job");
		q.setAccessControl(false);
		q.addQueryExpression(new QueryExpression("Employee", (byte) 0,
				new Value(employeeLink)));

		CollectionDocument allJobs = application.performQuery(q);

		Map allWorkingTimesSorted = sortDocuments(allWorkingTimes);

		String employeeCaption = application.getCaption(employeeLink, false);

		if (hasEntries) {
			spreadSheet.selectWorksheet(employeeCaption);
			sheetEmployeeMap.put(employeeCaption, employeeLink);
			DateTime actual = new DateTime(begin);
			CollectionDocument selectedWorkingTimes;
			int day = 0;
			Document actualJob = null;
			double remainingTime = 0;
			DocumentLink stopped = null;
			boolean allPlanned = false;
			Map jobCaptionMap = new HashMap();

			SortedMap jobSortMap = new TreeMap();

			// The prefixes sort jobs W (no or other assignment), X Opportunity, Y Commitment, Z
			// Assignment, so on overlapping days the employee sheet ends with the highest state;
			// for example an Assignment job keyed "J1" becomes "Z-J1".
			for (int i = 0; i < allJobs.getDocumentCount(); i++) {
				Document job = allJobs.getDocument(i);
				JobDocument jobDoc = new JobDocument(job);
				String jobKey = job.stringValue("Job");
				String sortKey = "W";

				if (!job.getValue("Assignment").isNull()) {
					String assignment = job.stringValue("Assignment");
					if (assignment.equals(ASSIGNMENT)) {
						sortKey = "Z";
					} else if (assignment.equals(COMMITMENT)) {
						sortKey = "Y";
					} else if (assignment.equals(OPPORTUNITY)) {
						sortKey = "X";
					}
				}

				jobSortMap.put(sortKey + "-" + jobKey, job);
			}

			// Looked up once per employee and reused by every getColor call in the day loop.
			ValueFormatContainer valueFormatContainer = application
					.getComponentOfType(ValueFormatContainer.class);

			DocumentTemplate jobTemplate = application.getTemplate("Default",
					"Job");
			ValueBasedFormats jobStateFormats = valueFormatContainer
					.getVisualFormat(application, jobTemplate,
							"Assignment");

			// A do-while, so the begin day is written even when end lies before begin.
			do {

				selectedWorkingTimes = getAllEntries(actual, allWorkingTimesSorted);

				int wd = actual.get(Calendar.DAY_OF_WEEK);
				int row = 0;
				boolean jobMarked = false;

				if (allJobs.getDocumentCount() > 0) {

					Iterator iterator = jobSortMap.keySet().iterator();
					while (iterator.hasNext()) {
						Document job = (Document) jobSortMap.get(iterator.next());
						TimePeriod jobPeriod = new TimePeriod(job
								.dateValue("BeginDatePlanning"), job
								.dateValue("EndDatePlanning"));
						// Each job booked on this day gets its own sheet with 8 hours, and the
						// same 8 hours go to the employee sheet.
						if (jobPeriod.isInside(actual)) {
							// Job Eintragen
							jobMarked = true;
							// Captions are cached per job key in jobCaptionMap for this employee,
							// so the project lookup runs once per job.
							String jobCaption = getJobCaption(job, jobCaptionMap);

							spreadSheet.selectWorksheet(jobCaption);

							displayNamesMap.put(employeeCaption + "$$" + jobCaption, jobCaption);
							sheetEmployeeMap.put(jobCaption, employeeLink);

							String assignment = NONE;

							if (!job.getValue("Assignment").isNull()) {
								assignment = job.stringValue("Assignment");
							}

							Color color = getColor(assignment, jobStateFormats, variables);
							spreadSheet.set(2 * day, row, // spalte, zeile
									new Cell(assignment));
							spreadSheet.set(2 * day + 1, row,
									new Cell(8.0d));
							// Den Mitarbeiter übernehmen

							spreadSheet.selectWorksheet(employeeCaption);

							displayNamesMap.put(employeeCaption, employeeCaption);
							color = getColor(assignment, jobStateFormats, variables);

							spreadSheet.set(2 * day, row, // spalte, zeile
									new Cell(assignment));
							spreadSheet.set(2 * day + 1, row,
									new Cell(8.0d));

						} // endif

					} // endwhile

				} // endif

				// Holiday or sickness entries show their presence caption and their stored
				// Duration rather than a fixed 8 hours.
				if (selectedWorkingTimes.getDocumentCount() >= 1) {
					for (int i = 0; i < selectedWorkingTimes.getDocumentCount(); i++) {

						Document work = selectedWorkingTimes.getDocument(i);

						String presence = application.getCaption(
								"Value.Presence", work
										.stringValue("Presence"));

						spreadSheet.selectWorksheet(employeeCaption);

						displayNamesMap.put(employeeCaption, employeeCaption);

						Color color = getColor(presence, jobStateFormats,
								variables);

						spreadSheet.set(2 * day, row, // spalte, zeile
								new Cell(presence));
						double workTime = work.doubleValue("Duration");
						spreadSheet
								.set(2 * day + 1, row,
										new Cell(workTime));

					}

				}

				// A day with neither a job nor an absence is shown as NONE with 8 hours.
				if ((selectedWorkingTimes.getDocumentCount() < 1) && (!jobMarked)) {
					spreadSheet.selectWorksheet(employeeCaption);

					displayNamesMap.put(employeeCaption, employeeCaption);
					String presence = NONE;
					Color color = getColor(presence, jobStateFormats,
							variables);
					spreadSheet.set(2 * day, row, new Cell(presence));
					spreadSheet.set(2 * day + 1, row,
							new Cell(8.0d));

				}

				if (actual != null) {
					actual.add(Calendar.DAY_OF_MONTH, 1);
					day++;
				} else {
					actual = new DateTime(begin);
				}

			} while (actual.compare(end) <= 0);

			return stopped;

		} // ifhasEntries
		else {
			return null;
		}
	}

	/**
	 * Groups documents by the date string of their Date value, so entries on the same calendar day
	 * share one collection in input order.
	 */
	protected Map sortDocuments(CollectionDocument allDocuments) {
		Map sorted = new HashMap();

		for (int i = 0; i < allDocuments.getDocumentCount(); i++) {

			Document actual = allDocuments.getDocument(i);
			DateTime date = actual.dateTimeValue("Date");

			CollectionDocument entriesForDay = (CollectionDocument) sorted.get(date
					.getDateString());

			if (entriesForDay == null) {

				entriesForDay = new CollectionDocumentImpl(application, "");
				sorted.put(date.getDateString(), entriesForDay);
			}

			entriesForDay.addDocument(actual);

		}

		return sorted;

	}

	/**
	 * The caption is the job Number, prefixed by the customer caption and a space when the job's
	 * project has a Customer; for example Number "1042" with customer caption "C" gives "C 1042".
	 * When access is denied the plain number is kept silently, while datastore errors are logged.
	 */
	private String getJobCaption(Document job, Map cacheMap) {

		String jobKey;

		jobKey = job.stringValue("Job");

		if (cacheMap.containsKey(jobKey)) {
			return (String) cacheMap.get(jobKey);
		}

		String jobCaption;

		jobCaption = job.stringValue("Number");

		try {

			Document project = job.followLink("Project", false);

			if (project != null) {
				if (!project.getValue("Customer").isNull()) {
					DocumentLink customer = project
							.documentLinkValue("Customer");
					jobCaption = application.getCaption(customer, false)
							+ " " + jobCaption;
				} // endif

			} // endif
		} // end try
		catch (AccessException ex) {
		}catch (DatastoreException ex) {
			application.log(ex);
		} // end catch

		// The fallback caption is cached too, so a failed lookup is not retried for the same job.
		cacheMap.put(jobKey, jobCaption);

		return jobCaption;
	}

	/**
	 * Uses the same getDateString key as sortDocuments, so the time of day is ignored, and returns
	 * a new empty collection instead of null.
	 */
	protected CollectionDocument getAllEntries(DateTime day, Map all) {
		CollectionDocument retV = (CollectionDocument) all.get(day.getDateString());
		if (retV == null) {
			return new CollectionDocumentImpl(application, "");
		} else {
			return retV;
		}

	}

	/**
	 * Writes a bold title, generates the image under the default file name for these chart
	 * parameters, and adds the parameter summary.
	 */
	public void format(DocumentWriter output) {

		Text title = new Text(getTitle());
		title.setBold(true);
		output.add(title);
		output.add(new DocumentWriter.Space());

		String filename = ChartUtils.getDefaultImageFileName(application,
				chartParameters);
		setImage(createImage(filename));
		output.add(new Image(filename));

		ChartUtils.addDefaultParameterInfo(this, output);

	}

	/**
	 * Draws the chart from the worksheets filled by evaluate, using the width and line height from
	 * its parameters, and returns the file even when saving fails.
	 */
	public File createImage(String filename) {
		int width = parameters.intValue("Width");
		int rowHeight = 2 * parameters.intValue("LineHeight");
		int textHeight = parameters.intValue("LineHeight");

		Map<String, Value> variables = application.getApplicationValues();

		ImageMaker imageMaker = new ImageMaker();
		int lineCount = 0;
		ValueList sortedList = new ValueListImpl(application);

		Set employeeSheets = new HashSet();

		// Keys without "$$" belong to employee sheets, which are drawn as bold, unindented labels.
		Iterator iterator = displayNamesMap.keySet().iterator();

		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			String name = (String) displayNamesMap.get(key);
			if (key.indexOf("$$") < 0) {
				employeeSheets.add(name);
			}
			sortedList.add(new Value(name));
		}

		for (int i = 0; i < sortedList.size(); i++) {
			String name = sortedList.get(i).stringValue();
			// The "default" sheet holds the date range and "message" holds notices, so neither
			// becomes a chart row.
			if ((name.equals("default")) || (name.equals("message"))) {

			} else {
				spreadSheet.selectWorksheet(name);
				spreadSheet.setWorksheetProperty("BORDER", "1");
				lineCount += spreadSheet.getMaxY() + 1;
			}
		} // endfor

		// Lies aus dem speadsheet die Parameter
		DateTime begin = new Value(spreadSheet.get("default", 0, 0)
				.getString()).dateTimeValue();
		DateTime end = new Value(spreadSheet.get("default", 1, 0).getString())
				.dateTimeValue();
		// A missing start or end falls back to now; a given end is moved one day later so the last
		// day's bar is fully covered.
		if (begin == null)
			begin = application.now();
		if (end == null)
			end = application.now();
		else
			end.add(Calendar.DAY_OF_YEAR, 1);

		int iTimeScaleHeight = 4 * textHeight;
		// With textHeight 10, 3 rows and 4 legend labels, the height is 40 + (3 + 8 + 1) * 10 =
		// 160 pixels, since each legend entry takes two text lines.
		int iLegendHeight = (lineCount + (2 * colors.size()) + 1) * textHeight;

		imageMaker.createImage(width, iTimeScaleHeight + iLegendHeight,
				filename);

		int costCenterListWidth = 0;

		TimeLegend costCenterList = new TimeLegend(imageMaker, 0,
				iTimeScaleHeight, lineCount * textHeight);

		Map employeeLineMap = new HashMap();
		Set lineMapKeys = new HashSet();

		TimeLegend employeeList = new TimeLegend(imageMaker,
				costCenterListWidth, iTimeScaleHeight, lineCount * textHeight);
		int lineCount2 = 0;
		// Labels are numbered by a running counter; job sheets are indented by two spaces and
		// given flag 0, employee sheets flag 1.
		for (int i = 0; i < sortedList.size(); i++) {
			String name = sortedList.get(i).stringValue();
			if ((name.equals("default")) || (name.equals("message"))) {

			} else {
				lineCount2++;
				spreadSheet.selectWorksheet(name);
				DocumentLink docL = (DocumentLink) sheetEmployeeMap
						.get(name);

				if (docL != null) {
					Integer lineIndex = (Integer) employeeLineMap
							.get(docL);
					if (lineIndex != null) {
						if (employeeSheets.contains(name)) {
							employeeList.add(lineIndex.intValue(), name,
									-1, 1);
						} else {
							employeeList.add(lineIndex.intValue(), "  "
									+ name, -1, 0);
						}
					} else {
						if (employeeSheets.contains(name)) {
							employeeList.add(lineCount2, name, -1, 1);
						} else {
							employeeList.add(lineCount2, "  " + name, -1, 0);
						}

					}
				}

			}
		}

		int employeeListWidth = employeeList.calculateWidth();

		Time morning = new Time(9, 0);
		Time evening = new Time(17, 0);

		// The time scale and the bars share the area right of the label column, with 9:00 and
		// 17:00 passed as the day bounds.
		TimeScale timeScale = new TimeScale(application, imageMaker, begin,
				end, employeeListWidth + costCenterListWidth, -1, width
						- (employeeListWidth + costCenterListWidth),
				iTimeScaleHeight, morning, evening);

		TimeLines dataLines = new TimeLines(imageMaker, begin, end,
				employeeListWidth + costCenterListWidth, iTimeScaleHeight,
				width - (employeeListWidth + costCenterListWidth),
				lineCount * textHeight, false, morning, evening);

		// Marks the current local time on the bars with a red line.
		dataLines.addMarkerLine(application.getLocalTime().now(), Color.RED);
		int lineCount3 = 0;

		ValueFormatContainer valueFormatContainer = application
				.getComponentOfType(ValueFormatContainer.class);

		DocumentTemplate jobTemplate = application.getTemplate("Default",
				"Job");
		ValueBasedFormats jobStateFormats = valueFormatContainer
				.getVisualFormat(application, jobTemplate,
						"Assignment");

		for (int i = 0; i < sortedList.size(); i++) {
			String name = sortedList.get(i).stringValue();
			if ((name.equals("default")) || (name.equals("message"))) {

			} else {

				lineCount3++;

				spreadSheet.selectWorksheet(name);

				DocumentLink docL = (DocumentLink) sheetEmployeeMap
						.get(name);

				if (docL != null) {
					Integer lineIndex = (Integer) employeeLineMap
							.get(docL);
					if (lineIndex != null) {
						lineCount3 = lineIndex.intValue();
					}
				}

				// Each sheet row starts at begin, and column x is drawn as one day-long bar from
				// begin + x/2 days, matching addToSheet's 2*day layout; for example x=4 covers
				// begin+2 to begin+3.
				for (int y = 0; y <= spreadSheet.getMaxY(); y++) {

					DateTime date = new DateTime(begin);
					// An empty symbol at begin places this row on the time lines before its bars
					// are added.
					dataLines.add(new TimeLines.Symbol(null, lineCount3,
							date, 0, 0));
					for (int x = 0; x <= spreadSheet.getMaxX(); x += 2) {

						if (x != 0)
							date.add(Calendar.DAY_OF_MONTH, 1);
						DateTime date2 = new DateTime(date);
						date2.add(Calendar.DAY_OF_MONTH, 1);

						Cell cell = spreadSheet.get(x, y);

						if (cell != null) {

							Color color = getColor(cell.getString(),
									jobStateFormats, variables);

							dataLines.add(new TimeLines.Line(null,
									lineCount3, new DateTime(date), date2,
									color, 0, color));
						} // endif
					} // endfor

				} // endfor

			}
		} // endfor

		dataLines.draw();
		employeeList.draw();

		// The legend starts just below the last data row, level with the left edge of the bars.
		drawLegend(imageMaker, employeeListWidth + costCenterListWidth,
				iTimeScaleHeight + lineCount * textHeight, textHeight);

		try {
			imageMaker.save();
		} // endtry
		catch (IOException ex) {
			application.handle(ex);
		} // endcatch
		return new File(filename);

	}

	/**
	 * Orders the legend as holiday, sickness, Assignment, Commitment, Opportunity, the NONE
	 * caption, then any other label under "F" plus its index, which sorts after "F" because it
	 * extends it. Those extra keys compare as text, so "F10" comes before "F2". Each entry moves
	 * down two text heights and draws a square swatch of one text height to the left of its label.
	 */
	protected void drawLegend(ImageMaker imageMaker, int x, int y,
			int textHeight) {
		SortedMap sortedColors = new TreeMap();
		Map<String, Value> variables = application.getApplicationValues();

		for (int i = 0; i < colors.size(); i++) {
			String colorEntry = (String) colors.elementAt(i);
			if (colorEntry.equals(application.getCaption("Value.Presence",
					WorkingTimeType.HOLIDAY.toString()))) {
				// Urlaub soll ganz oben stehen
				sortedColors.put("A", colorEntry);
			} else if (colorEntry.equals(application.getCaption(
					"Value.Presence", WorkingTimeType.SICKNESS.toString()))) {
				// Krank soll darunter
				sortedColors.put("B", colorEntry);
			} else if (colorEntry.equals(ASSIGNMENT)) {
				// Assignment (Grün)
				sortedColors.put("C", colorEntry);
			} else if (colorEntry.equals(COMMITMENT)) {
				// Commitment (Orange)
				sortedColors.put("D", colorEntry);
			} else if (colorEntry.equals(OPPORTUNITY)) {
				// Opportunity (Gelb)
				sortedColors.put("E", colorEntry);
			} else if (colorEntry.equals(application.getCaption("Chart", NONE))) {
				sortedColors.put("F", colorEntry);
			} else {
				// ALLE anderen, die immer in der SortedMap
				// landen,F ist nur notwendig, damit sie hinter dem
				// "key" stehen
				sortedColors.put("F" + i, colorEntry);
			}

		}

		ValueFormatContainer valueFormatContainer = application
				.getComponentOfType(ValueFormatContainer.class);

		DocumentTemplate jobTemplate = application.getTemplate("Default",
				"Job");
		ValueBasedFormats jobStateFormats = valueFormatContainer
				.getVisualFormat(application, jobTemplate,
						"Assignment");

		int index = 0;
		Iterator iterator = sortedColors.keySet().iterator();

		while (iterator.hasNext()) {
			String colorEntry = (String) sortedColors
					.get(iterator.next());
			y = y + 2 * textHeight;
			imageMaker.setColor(Color.black);
			imageMaker.drawString(colorEntry, x + 2 * textHeight, y);

			imageMaker.setColor(getColor(colorEntry, jobStateFormats, variables));
			imageMaker.fillRect(x, y - textHeight, textHeight, textHeight);

			index++;
		}

	}

	/**
	 * Lists this class under the "CapacityChart" group with the action name used to run it.
	 */
	@Override
	public void registerChart() {
		ChartRegistry.registerChart("CapacityChart",
				"PerformUtilizationChartTrackingDetailed", getClass());
	}

}
