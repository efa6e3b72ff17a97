/*
 * Builds a monthly time report for each employee. evaluate checks that Start and End cover exactly
 * one calendar month and collects the employees. fillReportDocuments turns each employee's time
 * bookings into one line per project, with 31 day columns and a row total, and then adds space,
 * booking-sum, absence, interflex and delta lines. evaluateEmployee writes those lines to a
 * worksheet named after the employee. format then prints the worksheets in name order with
 * headers. begin, end and employeeDocMap are filled during evaluate and read by format, so format
 * depends on evaluate having run first.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.util.ChartAccessLevel;
import de.norvovex.pmkernel.util.ChartUtils;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.util.DurationFormat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class ReportMonthlyTimes extends AbstractReportBasedChart {
	
	/**
	 * Name of the session template that every report line is created from; it is also the chart's
	 * document type.
	 */
	private static final String chartDocumentType = "ReportMonthlyTimes";

	/**
	 * Number of day columns, enough for the longest month. Day N of the month is stored in field
	 * ColumnDay(N-1), so fields run from ColumnDay0 to ColumnDay30.
	 */
	private static final int MAXDAY = 31;
	private static final String COLUMN_DAY = "ColumnDay";
	private static final String COLUMN_SUM = "SumJob";

	private static final String COLOR_SUM = "#969696";
	private static final String COLOR_SUM2 = "#eeeeee";
	private static final String COLOR_WEEKEND = "#c0c0c0";
	private static final String COLOR_BLACK = "#000000";
	private static final String COLOR_RED = "#ff0000";

	private static final String TYPE_PROJECT = "project";
	private static final String TYPE_SPACE = "space";
	private static final String TYPE_SUM = "sum";
	private static final String TYPE_ABSENCE = "absence";
	private static final String TYPE_INTERFLEX = "interflex";
	private static final String TYPE_DELTA = "delta";

	/**
	 * Tolerance in hours for the delta line: an absolute delta above this turns red.
	 */
	private static final double MAX_DIFF = 0.1;

	/**
	 * Report range set by evaluate; evaluateEmployee reads it for planned-time lookups and format
	 * reads it for the time-frame header.
	 */
	private DateTime begin;
	private DateTime end;

	/**
	 * Maps each worksheet name (the employee display name) to its employee document, so format can
	 * print the name header. Created fresh on every evaluate.
	 */
	Map<String, Document> employeeDocMap;

	/**
	 * Creates a new monthly times report.
	 */
	public ReportMonthlyTimes() {
		super();
	}

	/**
	 * Creates a new monthly times report.
	 */
	public ReportMonthlyTimes(Application application) {
		super( application, chartDocumentType );
		// Registers the report line template so that application.create(chartDocumentType) works
		// during evaluation.
		createSessionTemplates( application );
	}

	/**
	 * Evaluates the chart.
	 *
	 * @param parameters
	 * @param result
	 */
	@Override
	public boolean evaluate(Document parameters, ChartResult result) {
		// Reset for each run so that format only sees employees from this evaluation.
		employeeDocMap = new HashMap<String, Document>();

		begin = parameters.dateValue("Start");
		// Without a Start parameter, the report defaults to the first day of the current month.
		if (begin == null) {
			begin = new DateTime(application.getLocalTime().now());
			begin.setMidnight(false);
			begin.set(Calendar.DATE, 1);
		}
		end = parameters.dateValue("End");
		// Without an End parameter, End becomes Start plus one month minus one day, which is the
		// last day of Start's month when Start is the 1st.
		if (end == null) {
			end = new DateTime(begin);
			end.add(Calendar.MONTH, 1);
			end.add(Calendar.DATE, -1);
		}

		// Accepts only a Start on the 1st and an End in the same month and year whose next day is
		// the 1st. In a 30-day month, an End on the 30th rolls over to the 1st and passes, while
		// an End on the 29th rolls to the 30th and is rejected.
		boolean dateOK = true;
		if (begin.get(Calendar.YEAR) != end.get(Calendar.YEAR)) {
			dateOK = false;
		} else if (begin.get(Calendar.MONTH) != end.get(Calendar.MONTH)) {
			dateOK = false;
		} else if (begin.get(Calendar.DATE) != 1) {
			dateOK = false;
		} else {
			DateTime tempEnd = new DateTime(end);
			tempEnd.add(Calendar.DATE, 1);
			if (tempEnd.get(Calendar.DATE) != 1) {
				dateOK = false;
			}
		}

		if (dateOK == false) {
			result.setValid(false);
			result.setErrorMessage(new LocalizedString("Chart", "Start and End must be first and last of month"));
			return false;
		}

		// Employees selected through the cost centre units in the parameters; this may be null, in
		// which case the fallbacks below apply.
		CollectionDocument units = CostCenterChart.getUnits(application, parameters);
		CollectionDocument employees = CostCenterChart.getEmployees(application, parameters, units, true);

		ValueList inputData = parameters.collectionValue("Inputdata");
		if (inputData != null) {
			for (int i = 0; i < inputData.size(); i++) {
				Value value = inputData.get(i);

				// Each Program or Portfolio link in Inputdata adds the team members of all its
				// projects. The links are followed with access control switched off, and each
				// failing project is logged and skipped, so one bad entry does not stop the rest.
				if (value.getType() == Value.TYPE_DOCUMENT_LINK && (value.documentLinkValue().getType().equals("Program") || value.documentLinkValue().getType().equals("Portfolio"))) {
					if (employees == null) {
						employees = new CollectionDocument(application);
					}

					try {
						Document programOrPortfolio = application.getDocument(value.documentLinkValue());
						if (programOrPortfolio != null) {
							ValueList projectsList = programOrPortfolio.collectionValue("Projects");
							if (projectsList.size() > 0) {
								for (int p = 0; p < projectsList.size(); p++) {
									try {
										Value pv = projectsList.get(p);
										if (pv != null && pv.isNull() == false) {
											DocumentLink pl = pv.documentLinkValue();
											pl.setAccessControl(false);
											Document project = application.getDocument(pl);
											if (project != null) {
												ValueList team = project.collectionValue("ProjectTeam");
												for (int e = 0; e < team.size(); e++) {
													Value ev = team.get(e);
													if (ev != null && ev.isNull() == false) {
														DocumentLink el = ev.documentLinkValue();
														el.setAccessControl(false);
														Document employee = application.getDocument(el);
														if (employee != null) {
															employees.addDocument(employee, (byte) 1);
														}
													}
												}
											}
										}
									} catch (Exception ex) {
										application.log(ex);
									}
								}
							}
						}
					} catch (Exception ex) {
						application.log(ex);
					}
				}
			}
		}

		// With neither units nor programs or portfolios given, the report covers every active
		// employee.
		if (employees == null) {
			Query query = new Query();
			query.setDocumentType("Employee");
			query.add(Query.exp("Active", "=", new Value(true)));
			employees = application.performQuery(query);
		}

		// sort employees by Name
		Sorting sort = new Sorting();
		sort.sort("Name", true);
		sort.sort("FirstName", true);
		// The sort order matters: reportData is built in this same order, and the loop below
		// matches reportData[p] with employees.get(p) by index.
		employees.sort(sort.getComparator(application));

		SpreadSheet sheet = spreadSheet;
		sheet.setWorksheetProperty("BORDER", "1");

		CollectionDocument[] reportData = fillReportDocuments(employees, begin, end);

		int max = reportData.length;
		for (int p = 0; p < max; p++) {
			CollectionDocument projectTimeData = reportData[p];
			Document employee = employees.get(p);
			evaluateEmployee(employee, projectTimeData, sheet);
		}

		return true;
	}

	/**
	 * Returns a array of collection documents with the report data for each employee
	 *
	 * @param employees
	 * @param begin
	 * @param end
	 * @return
	 */
	protected CollectionDocument[] fillReportDocuments(CollectionDocument employees, DateTime begin, DateTime end) {
		// With no employees, an empty array is returned and evaluate writes no worksheets.
		int max = employees.getDocumentCount();
		if (max == 0) {
			return new CollectionDocument[0];
		}

		// Access level, current user and that user's unit subordinates decide, through
		// ChartUtils.isJobToBeAdded, which jobs' bookings may appear.
		ChartAccessLevel chartAccessLevel = ChartUtils.getChartAccessLevels(application);
		Document userEmployeeDoc = projectile.getUser();
		ValueList subordinates = Employee.getUnitSubordinates(userEmployeeDoc, application);

		CollectionDocument[] result = new CollectionDocument[max];
		for (int p = 0; p < employees.getDocumentCount(); p++) {
			Document employee = employees.getDocument(p);

			result[p] = new CollectionDocument(application);
			CollectionDocument lines = new CollectionDocument(application);
			// jobProjectKeyMap caches the project key of each job already resolved, and
			// projectLineMap holds one accumulating line per project key. Together they let later
			// bookings on the same job or project reuse the same line without loading the job
			// again.
			SortedMap<String, String> jobProjectKeyMap = new TreeMap<String, String>();
			SortedMap<String, Document> projectLineMap = new TreeMap<String, Document>();

			// Fill times
			Query query = Query.create(false, DocumentType.TIME_BIT);
			query.add("Date", ">=", new Value(begin));
			query.add("Date", "<=", new Value(end));
			// Only positive bookings of this employee within the month are fetched, matched
			// through the booking's Job link.
			query.add("Time", ">", new Value(0d));
			query.add(DocumentType.TIME_BIT + ".Job", "->", "Job");
			query.add("Job.Employee", "=", new Value(employee.createDocumentLink()));
			CollectionDocument tts = this.application.performQuery(query);

			for (Document t : tts) {
				try {
					DateTime date = t.dateValue("Date");
					double time = t.doubleValue("Time");

					// A fresh line is made for every booking. It is only kept if the job passes
					// the access check and has a project; otherwise the time is added to this
					// line, which is never stored, so the booking is left out of the report.
					Document projectLine = application.create(chartDocumentType);
					DocumentLink jobLink = t.documentLinkValue("Job");
					jobLink.setAccessControl(false);
					String jobKey = Links.getFirstKey(application, jobLink);

					String projectKey = "";
					if (jobProjectKeyMap.containsKey(jobKey)) {
						projectKey = jobProjectKeyMap.get(jobKey);
					}
					if (projectLineMap.containsKey(projectKey)) {
						projectLine = projectLineMap.get(projectKey);
					} else {
						Document jobdDocument = application.getDocument(jobLink);
						if (jobdDocument != null) {
							if (ChartUtils.isJobToBeAdded(userEmployeeDoc, jobdDocument, subordinates, chartAccessLevel) && jobdDocument.getValue("Project").isNull() == false) {
								Document projectDoc = jobdDocument.followLink("Project", false);
								if (projectDoc != null) {
									projectLine.setValue("Type", TYPE_PROJECT);
									projectLine.setValue("Project", projectDoc.getValue("Number"));
									projectLine.setValue("ShortDescription2", projectDoc.getValue("Description"));
									projectLine.setValue("Description", projectDoc.getValue("ShortDescription"));
									projectLine.setValue("InnerOrderId", projectDoc.getValue("InnerOrderId2"));
									// A second lookup by the project's own key lets several jobs
									// of one project share a single line.
									projectKey = projectDoc.stringValue("Project");
									if (projectLineMap.containsKey(projectKey)) {
										projectLine = projectLineMap.get(projectKey);
									} else {
										projectLineMap.put(projectKey, projectLine);
									}
									jobProjectKeyMap.put(jobKey, projectKey);
								}
							}
						}
					}

					// The day of the month picks the column; for example, a booking on the 15th
					// adds its hours to ColumnDay14.
					int dateIndex = date.get(Calendar.DATE)-1;
					String fieldName = COLUMN_DAY + dateIndex;
					if (projectLine.hasValue(fieldName)) {
						projectLine.setValue(fieldName, projectLine.doubleValue(fieldName) + time);
					}
				} catch (Exception ex) {
					application.log(ex);
				}
			}

			// The keys are project keys. Each project line gets its SumJob total before it is
			// added to the output.
			for (String jobKey : projectLineMap.keySet()) { // For all projects found in this time frame
				Document line = projectLineMap.get(jobKey);
				aggregateLineHorizontally(line);

				lines.addDocument(line);
			}

			// sort lines by projectnumber
			Sorting sort = new Sorting();
			sort.sort("Project", true);
			lines.sort(sort.getComparator(application));

			// Now: add space, sum, absence, interflex, delta to lines
			Document lineSpace = application.create(chartDocumentType);
			lineSpace.setValue("Type", TYPE_SPACE);
			lines.addDocument(lineSpace);

			Document lineSum = application.create(chartDocumentType);
			lineSum.setValue("Type", TYPE_SUM);
			lineSum.setValue("Project", application.getCaption("Chart", "Sum bookings"));
			// The booking sum adds the day columns and SumJob of every line added so far, which
			// are the project lines and the empty space line.
			for (Document line : lines) {
				aggregateLineVertically(line, lineSum, true);
			}
			lines.addDocument(lineSum);

			Document lineAbsence = application.create(chartDocumentType);
			// time from working times
			Query wtQuery = Query.create(true, "WorkingTime");
			if (begin != null) {
				wtQuery.add("Date", ">=", new Value(begin));
			}
			if (end != null) {
				wtQuery.add("Date", "<=", new Value(end));
			}
			wtQuery.add("Employee", "=", new Value(employee.createDocumentLink()));
			wtQuery.add("Presence", "!=", new Value(WorkingTimeType.PRESENT.toString())); // Only absences
			wtQuery.add("Duration", ">", new Value(0d));
			CollectionDocument absences = application.performQuery(wtQuery);
			for (Document wtDoc : absences) {
				DateTime date = wtDoc.dateValue("Date");
				int dateIndex = date.get(Calendar.DATE)-1;
				String fieldName = COLUMN_DAY + dateIndex;
				if (lineAbsence.hasValue(fieldName)) {
					lineAbsence.setValue(fieldName, lineAbsence.doubleValue(fieldName) + wtDoc.doubleValue("Duration"));
				}
			}

			aggregateLineHorizontally(lineAbsence);
			lineAbsence.setValue("Type", TYPE_ABSENCE);
			lineAbsence.setValue("Project", application.getCaption("Chart", "Absences"));
			lines.addDocument(lineAbsence);

			Document lineInterflex = application.create(chartDocumentType);
			// time from interflex document
			Query interflexQuery = Query.create(true, "InterflexPresence");
			if (begin != null) {
				interflexQuery.add("Date", ">=", new Value(begin));
			}
			if (end != null) {
				interflexQuery.add("Date", "<=", new Value(end));
			}
			interflexQuery.add("Time", ">", new Value(0d));
			interflexQuery.add("Employee", "=", new Value(employee.createDocumentLink()));
			CollectionDocument interflexes = application.performQuery(interflexQuery);
			for (Document interflexDoc : interflexes) {
				DateTime date = interflexDoc.dateValue("Date");
				int dateIndex = date.get(Calendar.DATE)-1;
				String fieldName = COLUMN_DAY + dateIndex;
				if (lineInterflex.hasValue(fieldName)) {
					lineInterflex.setValue(fieldName, lineInterflex.doubleValue(fieldName) + interflexDoc.doubleValue("Time"));
				}
			}

			aggregateLineHorizontally(lineInterflex);
			lineInterflex.setValue("Type", TYPE_INTERFLEX);
			lineInterflex.setValue("Project", application.getCaption("Chart", "Interflex"));
			lines.addDocument(lineInterflex);

			Document lineDelta = application.create(chartDocumentType);
			lineDelta.setValue("Project", application.getCaption("Chart", "Delta"));
			lineDelta.setValue("Type", TYPE_DELTA);
			// First the delta line collects sum plus absence. The last call, with add false, then
			// replaces each column with interflex minus that total, rounded to two decimals. For
			// example, 6 booked hours, 2 absent hours and 8.05 interflex hours give a delta of
			// 0.05.
			aggregateLineVertically(lineSum, lineDelta, true);
			aggregateLineVertically(lineAbsence, lineDelta, true);
			aggregateLineVertically(lineInterflex, lineDelta, false);
			// clear delta on days with absences of mode 2
			for (Document wtDoc : absences) {
				if (wtDoc.intValue("Mode") == 2) {
					DateTime date = wtDoc.dateValue("Date");
					int dateIndex = date.get(Calendar.DATE)-1;
					String fieldName = COLUMN_DAY + dateIndex;
					if (lineDelta.hasValue(fieldName)) {
						lineDelta.setValue(fieldName, 0d);
					}
				}
			}
			lines.addDocument(lineDelta);

			// The output array is parallel to employees: index p holds the lines for
			// employees.getDocument(p).
			result[p] = lines;
		}
		return result;
	}

	/**
	 * Fills the employee's worksheet with the times data.
	 *
	 * @param employee
	 * @param timesData
	 * @param sheet
	 */
	private void evaluateEmployee(Document employee, CollectionDocument timesData, SpreadSheet sheet) {
		String employeeName = employee.getDisplayName(false);
		// Each employee gets a worksheet named by display name. If two employees share a display
		// name, they write to the same name, and the map keeps the later document.
		sheet.selectWorksheet(employeeName);
		employeeDocMap.put(employeeName, employee);

		int dataSize = timesData.getDocumentCount();
		if (dataSize > 0) {
			// Columns and headers are only set up when there are lines. format reports "No data
			// found" for sheets that never get columns.
			addColumns(employeeName);
			generateColumnHeaders();
			// Data rows start directly below whatever the sheet already holds, which includes the
			// header rows just generated.
			int row = sheet.getMaxY() + 1;

			de.norvovex.pmkernel.Employee emp = new EmployeeDocument(employee);
			// Planned working hours per date for the month. A date with 0 or less planned time is
			// shaded like a weekend on project lines.
			DateList<Double> plannedTimeDates = emp.findPlannedWorkingTimes(this.projectile, begin.getTime(), end.getTime(), this.projectile.getComputationCache(), true, false, de.norvovex.pmkernel.Employee.FindContract.ONLY_SUITABLE);
			for (int lineIndex = 0; lineIndex < dataSize; lineIndex++) {
				Document line = timesData.getDocument(lineIndex);
				String type = TYPE_PROJECT;
				// A line without a Type is treated as a project line.
				if (line.getValue("Type").isNull() == false) {
					type = line.stringValue("Type");
				}

				// rangeDate moves forward one day per day column, but only on project lines, and
				// stops at end. In a 30-day month, the unused ColumnDay30 is therefore checked
				// against the last day again.
				DateTime rangeDate = new DateTime(begin);
				for (int f = 0; f < line.size(); f++) {
					DocumentField df = line.getField(f);
					String fieldName = df.getName();

					Cell cell = new Cell(line.getValue(f));

					// The background is chosen in order: non-project lines grey, then the space,
					// sum and interflex lines with their own colours, then the SumJob column, and
					// finally planned non-working days on project lines.
					if (type.equals(TYPE_PROJECT) == false) {
						cell.setProperty("BGCOLOR", COLOR_WEEKEND);
					}
					if (type.equals(TYPE_SPACE)) {
						cell.setProperty("BGCOLOR", COLOR_SUM);
					}
					if (type.equals(TYPE_SPACE)) {
						cell.setProperty("BGCOLOR", COLOR_SUM);
					}
					if (type.equals(TYPE_SUM)) {
						cell.setProperty("BGCOLOR", COLOR_SUM2);
					}
					if (type.equals(TYPE_INTERFLEX)) {
						cell.setProperty("BGCOLOR", COLOR_SUM2);
					}
					if (fieldName.equals(COLUMN_SUM)) {
						cell.setProperty("BGCOLOR", COLOR_SUM);
					}

					if (fieldName.startsWith(COLUMN_DAY)) {
						if (type.equals(TYPE_PROJECT)) {
							if (plannedTimeDates.containsKey(rangeDate.getTime()) && plannedTimeDates.get(rangeDate.getTime()) <= 0) {
								cell.setProperty("BGCOLOR", COLOR_WEEKEND);
							}
							if (rangeDate.compareTo(end) < 0) {
								rangeDate.add(Calendar.DATE, 1);
							}
						}

						if (type.equals(TYPE_DELTA)) {
							Value v = cell.getValue();
							if (v.isNull() == false) {
								double value = v.doubleValue();
								// A delta of at most MAX_DIFF in either direction, for example
								// -0.05 or 0.1, is shown in black; anything larger is shown in
								// red. Null cells keep the default font colour.
								if (Math.abs(value) > MAX_DIFF) {
									cell.setProperty("FONT.COLOR", COLOR_RED);
								} else {
									cell.setProperty("FONT.COLOR", COLOR_BLACK);
								}
							}
						}
					}

					setFieldValue(fieldName, row, cell);
				}
				row++;
			}
			generateColumnHeaders();
		}
	}

	/**
	 * Sum each day to SumJob for this line
	 *
	 * @param line
	 */
	private void aggregateLineHorizontally(Document line) {
		// Adds up every ColumnDay field of the line and stores the total in SumJob, overwriting
		// any earlier value.
		double sum = 0;
		for (int f = 0; f < line.size(); f++) {
			DocumentField df = line.getField(f);
			String fieldName = df.getName();
			if (fieldName.startsWith(COLUMN_DAY)) {
				sum += line.doubleValue(f);
			}
		}
		line.setValue(COLUMN_SUM, sum);
	}

	/**
	 * Add/Substract each value from a different line
	 *
	 * @param line
	 * @param lineSum
	 * @param add
	 */
	private void aggregateLineVertically(Document line, Document lineSum, boolean add) {
		// Works by field index on both documents, so both must come from the same
		// chartDocumentType template for index f to be the same field in each. Only day columns
		// and SumJob are touched; text fields stay as they are.
		for (int f = 0; f < line.size(); f++) {
			DocumentField df = line.getField(f);
			String fieldName = df.getName();
			if (fieldName.startsWith(COLUMN_DAY) || fieldName.equals(COLUMN_SUM)) {
				if (add) {
					lineSum.setValue(f, lineSum.doubleValue(f) + line.doubleValue(f));
				} else {
					// In subtract mode the target ends up as source minus target, not the other
					// way round. The result is rounded to two decimals.
					lineSum.setValue(f, Value.round(line.doubleValue(f) - lineSum.doubleValue(f), 2));
				}
			}
		}
	}

	/**
	 * Adds the project columns, the SumJob column and 31 day columns
	 */
	protected void addColumns(String sheetName) {
		// Day and sum columns use the application's duration format; the text columns use a
		// template-based format. The columns are placed in order: four text columns, SumJob, then
		// 31 day columns, 36 in total.
		DurationFormat durationFormat = application.getComponentOfType(DurationFormat.class);
		int x = 0;

		addColumn(sheetName, x++, "Project", new TemplateBasedValueFormat());
		addColumn(sheetName, x++, "InnerOrderId", new TemplateBasedValueFormat());
		addColumn(sheetName, x++, "ShortDescription2", new TemplateBasedValueFormat());
		addColumn(sheetName, x++, "Description", new TemplateBasedValueFormat());
		addColumn(sheetName, x++, COLUMN_SUM, durationFormat);
		for (int c = 0; c < MAXDAY; c++) {
			addColumn(sheetName, x++, COLUMN_DAY + c, durationFormat);
		}
	}

	/**
	 * Produces the final document from the spreadsheet.
	 *
	 * @param output Designator for the output.
	 */
	@Override
	public void format(DocumentWriter output) {

		String titleString = getTitle();
		Text title = new Text(titleString);
		title.setBold(true);

		int max = spreadSheet.getWorksheetCount();
		// Worksheet names go into a TreeSet, so employees print in alphabetical order of display
		// name regardless of the order they were evaluated in. Duplicate names collapse into one
		// entry.
		SortedSet<String> sortedSheets = new TreeSet<String>();
		for (int m = 0; m < max; m++) {
			String sheetName = spreadSheet.getWorksheetName(m);
			sortedSheets.add(sheetName);
		}

		for (String sheetName : sortedSheets) {
			// The worksheet named "default" is not printed.
			if (sheetName.equals("default") == false) {
				output.add(title);
				output.add(new DocumentWriter.Space());

				Document employee = employeeDocMap.get(sheetName);
				// The name and time-frame header is written only for sheets with a matching
				// employee in employeeDocMap. Name and FirstName are each added only when present.
				if (employee != null) {
					String pt2 = "";
					if (employee.getValue("Name").isNull() == false) {
						pt2 = employee.stringValue("Name");
					}
					if (employee.getValue("FirstName").isNull() == false) {
						pt2 += " " + employee.stringValue("FirstName");
					}
					Text header2 = new Text(application.getCaption("Document", "Employee") + " : " + pt2);
					header2.setBold(true);
					output.add(header2);
					String pt3 = begin.getDateString() + " - " + end.getDateString();
					Text header3 = new Text(application.getCaption("Document", "TimeFrame") + " : " + pt3);
					header3.setBold(true);
					output.add(header3);
				}

				output.add(new DocumentWriter.Space());
				output.add(new DocumentWriter.Space());

				spreadSheet.selectWorksheet(sheetName);

				// A sheet with no columns beyond the first prints "No data found" instead of a
				// table. A page break follows each employee either way.
				if (spreadSheet.getMaxX() < 1) {
					Text empty = new Text(application.getCaption("System", "No data found"));
					output.add(empty);
					output.add(new DocumentWriter.Space());
				} else {
					com.cyteto.v20.chart.ChartUtils.addWorksheet(this, output, "", sheetName);
				}
				output.add(new DocumentWriter.PageBreak());
			}
		}
		// After all employee pages, the chart's parameter summary is appended.
		com.cyteto.v20.chart.ChartUtils.addDefaultParameterInfo(this, output);
	}

	/**
	 * Register this chart in the global chart registry.
	 */
	@Override
	public void registerChart() {
		// Registers this chart under the employee chart group with the PerformReportMonthlyTimes
		// command.
		ChartRegistry.registerChart("EmployeeChart", "PerformReportMonthlyTimes", this.getClass());
	}

	@Override
	public byte getType() {
		return 1;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[1];
		// The single sample is the session template registered by createSessionTemplates.
		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return false;
	}

	@Override
	public void createSessionTemplates(Application application) {
		try {
			DocumentHelper dh = new DocumentHelper();
			dh.put( "DocumentType=" + chartDocumentType );
			// Type is the first field and is not one of the sheet columns. It tells
			// evaluateEmployee whether a line is a project, space, sum, absence, interflex or
			// delta line.
			dh.put( "FieldName=Type IsKey=0 Type=STRING Descriptive=0" ); // hidden field for special line types
			dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=InnerOrderId IsKey=0 Type=STRING Descriptive=0 " );
			dh.put( "FieldName=ShortDescription2 IsKey=0 Type=STRING Descriptive=0 " );
			dh.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0 " );
			dh.put( "FieldName=SumJob IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 " );

			// Creates day fields ColumnDay0 to ColumnDay30, captioned 1 to 31 so that the column
			// headers show the day of the month.
			for (int c = 0; c < MAXDAY; c++) {
				dh.put( "FieldName=" + COLUMN_DAY + c + " IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Caption="+(c+1) );
			}

			Document template = dh.getDocument(application);
			Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
		} catch (DuplicateValueException ex) {
			application.log(ex);
		}
	}


	@Override
	public void createGlobalTemplates() {
		// NOOP
	}

} // ReportMonthlyTimes
