/*
 * Builds a presence table with one row per employee and one text column per day of the requested
 * period. evaluate first registers a session template whose day columns are named "Date_" plus the
 * day's milliseconds. fillReportDocuments then fills each row: processTimetrackings writes a
 * location into a day column from completed time tracking, and processWorkingTimes fills only the
 * columns still empty, using the "Presence" of working times mapped through the "SAPPresence"
 * value based formats. The column names from generateName are the shared key between template
 * creation, row filling and caption generation, so all of them must build the names the same way.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.PersistentValueBasedFormats;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.WorkingTime;
import de.norvovex.tracking_2.DependentTimePeriod;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This report displays a list with all employees and one column for each
 * day in the period. Each day shows the location taken from the time
 * tracking of that day; days without a location get the formatted presence
 * of the working times, or "undefined" if no format matches.
 */
public class ReportSAPPresence extends AbstractReportBasedChart {

	/** Name of document type */
	private static final String chartDocumentType = "ReportSAPPresence";

	/** Constructor for the chart. */
	public ReportSAPPresence() {
		super();
	}

	/** Constructor for the chart. */
	public ReportSAPPresence(Application application) {
		super(application, chartDocumentType);
	}


	/**
	 * Builds a template with an Employee link field followed by one string field per date that
	 * DateUtils.dates yields between begin and end, registers it as the "Default" session
	 * template, and then looks "ReportSAPPresence" up for the current datastore. A
	 * DuplicateValueException is only logged, so the lookup still runs.
	 */
	public DocumentTemplate createTemplate(DateTime begin, DateTime end,
			Application application) {

		try {

			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType=ReportSAPPresence");

			dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0");

			Document template = dh.getDocument(application);
			// evaluate treats position 0 as the Employee column and every later position as a day
			// field, so nothing else may be added after Employee.
			for (Date date : DateUtils.dates(begin
					.getTime(), end.getTime())) {
				String name = generateName(date);
				template.addValue(name, new Value(Value.TYPE_STRING), false);
			}
			Templates.addSessionTemplate(application, "Default", createChartTemplate(template));

		} catch (DuplicateValueException ex) {
			application.log(ex);
		}
		return Templates.getTemplate(application, application.getCurrentDatastore().getName(), "ReportSAPPresence");
	}

	/**
	 * Evaluates the given parameters and generates the report files.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		// Rows come from the employees chosen through the EmployeeChartFilter; if there are none,
		// an empty collection leads to the "No data found" result below.
		ChartInputDataFilter filter = new ChartInputDataFilter(application,
				new EmployeeChartFilter(application), Fullname
				.fullname("./config/charts/EmployeeChart.xml"));
		Map<String, CollectionDocument> data = filter
		.getSourceData(parameters);

		DateTime begin = parameters.dateTimeValue("Start");
		DateTime end = parameters.dateTimeValue("End");
		CollectionDocument employees = data.get("Employee");

		if (employees == null) {
			employees = new CollectionDocument(application);
		} else {
			employees.sort(application.getDescriptiveSorting());
		}
		// The template is rebuilt from the Start and End of this call so that the day columns
		// match the requested period.
		DocumentTemplate chartDocumentDoc = createTemplate(begin, end, application);

		CollectionDocument reportData = fillReportDocuments(begin, end,
				employees);

		ReportDefinition reportDefinition = new StandardReport(application,
				"ReportSAPPresence", chartDocumentDoc);
		if (reportData.getDocumentCount() > 0) {
			Document line = reportData.getDocument(0);

			DocumentTemplate template = line.getTemplate();
			if (template == null) {
				template = createChartTemplate(line);
			}
			reportDefinition.setTemplate(template);

			// captions of the day columns, taken from the time in the field name
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM");
			// Starts at 1 to skip the Employee column. For each day field, the text after the
			// first underscore must be a long, because it is parsed back to milliseconds and shown
			// as day and month in the dd.MM pattern.
			for (int i = 1; i < chartDocumentDoc.size(); i++) {

				ReportColumn rc = reportDefinition.get(i);
				String columnName = rc.getFieldName();
				long time = Long.parseLong(columnName.substring(columnName
						.indexOf("_") + 1));
				String descriptionOccupation = dateFormat.format(new Date(time));
				rc.setCaption(descriptionOccupation);
			}
			// A "Display" of CHART is replaced by DEFAULT, and an unknown name also falls back to
			// DEFAULT after logging.
			OutputFormat format = OutputFormat.DEFAULT;
			try {
				if (!parameters.getValue("Display").isNull()) {
					format = OutputFormat.forName(parameters
							.stringValue("Display"));
					if (format == OutputFormat.CHART) {
						format = OutputFormat.DEFAULT;
					}
				}
			} catch (ClassNotFoundException ex) {
				application.log(ex);
				format = OutputFormat.DEFAULT;
			}

			// Files go to the first downloadable directory. Links use the servlet URL when running
			// as a servlet, and otherwise the "ApplicationURL" system property.
			String[] fileNames = application.getDownloadableDirectories(
					"./charts", "$charts", true);
			String outputDirectory = fileNames[0];
			String urlBase = null;
			if (application instanceof ServletApplication) {
				urlBase = ((ServletApplication) application).getServletURL();
			} else {
				urlBase = "" + application.getSystemProperty("ApplicationURL");
			}

			try {
				Report report = Report.createReport(reportDefinition,
						reportData, format, urlBase, parameters);

				// The footer is rebuilt: the default parameter info is written first, and the
				// report's own footer, if any, is appended after it.
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
				Block reportFooter = report.getReportFooter();
				if (reportFooter != null) {
					reportFooter.evaluate(null).flush(parameterInfo);
				}
				report.setReportFooter(parameterInfo);
				result.addFiles(report.generate(outputDirectory));
			} catch (ParseException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex
						.getMessage()));
			} catch (ApplicationException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex
						.getMessage()));
			} catch (IOException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex
						.getMessage()));
			} catch (BsmException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex
						.getMessage()));
			}
			return true;
		} else {
			result.setValid(false);
			result.setErrorMessage(new LocalizedString("System",
			"No data found"));
			return false;
		}
	}

	/**
	 * Fills the report documents based on the information in the several query
	 * results.
	 * 
	 * @param begin
	 *            start time
	 * @param end
	 *            end time
	 * @param employees
	 *            all employees which will have an entry in evaluation
	 */
	protected CollectionDocument fillReportDocuments(DateTime begin,
			DateTime end, CollectionDocument employees) {

		// Each employee is loaded with access control off. Time trackings are processed before
		// working times because processWorkingTimes only fills day columns that are still null. An
		// employee whose document cannot be read or found is logged and left out.
		CollectionDocument result = new CollectionDocument(application);
		Map<String, Value> variables = application
		.getApplicationValues();
		for (int i = 0; i < employees.getDocumentCount(); i++) {
			try {
				DocumentLink link = employees.getDocumentLink(i);
				link.setAccessControl(false);
				Document employee = application.getDocument(link);
				Document line = application.create("ReportSAPPresence");
				line.setValue("Employee", link);
				processTimetrackings(begin, end, employee, line);
				processWorkingTimes(begin, end, employee, line, variables);
				result.addDocument(line);
			} catch (AccessException ex) {
				application.log(ex);

			} catch (DataNotFoundException ex) {
				application.log(ex);
			}
		}
		return result;
	}

	private void processTimetrackings(DateTime begin, DateTime end,
			Document employee, Document line) {

		// Selects completed time tracking for any job of this employee with Date between begin and
		// end inclusive, sorted ascending by Date, with the "SQL_LoadAll" property set.
		Query timetrackingQuery = new Query();
		timetrackingQuery.setAccessControl(false);
		timetrackingQuery.setDocumentType(DocumentType.TIME_TRACKING_DONE);
		timetrackingQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
		timetrackingQuery.add(Query.exp("Job.Employee", "=", new Value(
				new DocumentLink(employee))));
		timetrackingQuery.add(Query.exp(DocumentType.TIME_TRACKING_DONE
				+ ".Job", "->", "Job"));
		timetrackingQuery.add(Query.exp("Date", "<=", new Value(end)));
		timetrackingQuery.add(Query.exp("Date", ">=", new Value(begin)));
		Sorting sorting = new Sorting();
		sorting.sort("Date", true);
		timetrackingQuery.setSorting(sorting);

		CollectionDocument timetrackings = application
		.performQuery(timetrackingQuery);

		// lastTime holds the start of the period whose location was last written for the current
		// day. It is cleared when a time tracking falls on a later day, so each day picks its
		// location afresh.
		DateTime lastTime = null;
		Collection<TimeTracking> timeTrackingUtils = TimeTracking
		.getTimeTrackings(timetrackings);
		for (TimeTracking tt : timeTrackingUtils) {
			Document ttDoc = tt.getTimeBit(0);
			DateTime date = ttDoc.dateTimeValue("Date");
			if (lastTime != null && lastTime.daysTill(date) > 0) {
				lastTime = null;
			}
			// The column name comes from the Date of the first time bit. It matches a template
			// column only when that value equals a date produced by DateUtils.dates in
			// createTemplate.
			String name = generateName(date.getTime());
			for (int j = 0; j < tt.getPeriodCount(); j++) {
				DependentTimePeriod period = tt
				.getDependentPeriod(j);
				DateTime time = period.getStart();
				String location = period.getLocation();
				// A location is written when none has been chosen for the day yet, or when
				// lastTime.compare(start) is positive. A period with a null start writes only
				// while lastTime is null and leaves it null. With periods "A" at 09:00 and then
				// "B" at 08:00, "B" replaces "A" if compare is positive for a later lastTime.
				if (location != null
						&& (lastTime == null
								|| (time != null && lastTime
										.compare(time) > 0))) {
					line.setValue(name, new Value(location));
					lastTime = time;
				}
			}
		}
	}

	private void processWorkingTimes(DateTime begin, DateTime end,
			Document employee, Document line, Map<String, Value> variables) {

		// Working times of this employee with Date between begin and end inclusive, queried
		// without an explicit sorting.
		Query queryWorkingTime = Query.create(false, "WorkingTime");
		queryWorkingTime.add(Query.exp("Employee", "=", new Value(employee
				.createDocumentLink())));
		queryWorkingTime.add(Query.exp("Date", ">=", new Value(begin)));
		queryWorkingTime.add(Query.exp("Date", "<=", new Value(end)));
		CollectionDocument workingTimes = application
		.perform(queryWorkingTime);
		DateTime lastTime = null;
		// times maps a day column name to the "Presence" string picked for that day; only days the
		// time tracking left empty get an entry.
		Map<String, String> times = new HashMap<String, String>();

		for (int wtIndex = 0; wtIndex < workingTimes.getDocumentCount(); wtIndex++) {

			Document wtDoc = workingTimes.getDocument(wtIndex);
			WorkingTime wtUtil = new WorkingTime(wtDoc);

			DateTime date = wtDoc.dateTimeValue("Date");
			String name = generateName(date.getTime());

			// The day is handled only if its column exists in the row and processTimetrackings set
			// no location there.
			if (line.getValue(name) != null && line.getValue(name).isNull()) {

				if (lastTime != null && lastTime.daysTill(date) > 0) {
					lastTime = null;
				}

				for (int periodIndexWt = 0; periodIndexWt < wtUtil
						.getPeriodCount(); periodIndexWt++) {
					TimePeriod timePeriodWt = wtUtil
					.getDependentPeriod(periodIndexWt);
					DateTime timePeriodStart = timePeriodWt.getStart();

					// A period with a start keeps its presence only as the first period of the day
					// or when lastTime.compare(start) is positive. A period without a start always
					// overwrites the day's entry.
					if (timePeriodStart != null) {
						if (lastTime == null
								|| (timePeriodStart != null && lastTime
										.compare(timePeriodStart) > 0)) {
							lastTime = timePeriodStart;
							times.put(name, wtDoc.stringValue("Presence"));
						}
					} else {
						times.put(name, wtDoc.stringValue("Presence"));
					}
				}
			}
		}

		// Formats are read from the Settings document of type ValueBasedFormat with key
		// "SAPPresence". If they are absent, every collected day still gets "undefined", and the
		// missing format is logged once per day.
		ValueBasedFormats jobStateFormats = null;
		try {
			DocumentLink link = new DocumentLink("Settings",
					"ValueBasedFormat", new Value("SAPPresence"));
			link.setAccessControl(false);
			Document formatDocument = application.getDocument(link);
			if (formatDocument != null) {

				jobStateFormats = new PersistentValueBasedFormats(
						formatDocument);
			}
		} catch (AccessException ex) {
			// won't happen

		} catch (DataNotFoundException ex) {
			// no SAPPresence formats defined
		} catch (java.text.ParseException e) {
			application.log(e);
		}
		for (String name : times.keySet()) {
			String wt = times.get(name);
			ValueBasedFormat format = null;
			if (jobStateFormats != null) {
				// The presence text is evaluated against the formats with the application values
				// as variables; the matching format's text becomes the cell.
				format = jobStateFormats.evaluate(new Value(wt), variables);
			} else {
				application.log("no SAPPresence ValueBasedFormat found");
			}
			if (format != null) {
				line.setValue(name, new Value(format.getText()));
			} else {
				line.setValue(name, new Value("undefined"));
			}
		}
	}

	@Override
	public void registerChart() {
		ChartRegistry.registerChart("EmployeeChart",
				"PerformReportSAPPresence", this.getClass());
	}

	/**
	 * This chart will create report that is of type "Report".
	 */
	public byte getType() {
		return 2;
	}

	/**
	 * Creates all templates that are used by this chart.
	 */
	@Override
	public void createGlobalTemplates() {
		// do nothing
	}

	/**
	 * Creates an array of all templates that are used by this chart.
	 */
	@Override
	public DocumentTemplate[] createReportSamples() {
		// The sample is whatever application.getTemplate returns for "ReportSAPPresence";
		// createGlobalTemplates creates no template.
		DocumentTemplate[] samples = new DocumentTemplate[1];
		samples[0] = application.getTemplate("ReportSAPPresence");
		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return false;
	}

	/**
	 * The milliseconds after "Date_" are what evaluate parses back for the column captions.
	 */
	private String generateName(Date date) {
		return "Date_" + date.getTime();
	}

	@Override
	public void createSessionTemplates(Application application) {
		// Registers a session template spanning only today, so it has a single day column until
		// evaluate rebuilds it for the requested period.
		DateTime today = new DateTime();
		createTemplate(today, today, application);

	}
}
