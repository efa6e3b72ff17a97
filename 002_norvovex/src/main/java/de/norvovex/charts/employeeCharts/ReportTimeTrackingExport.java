/*
 * Builds an export of time bookings for the employees chosen through the cost-center parameters,
 * within an optional date range. evaluate calls fillReportDocuments, which gets bookings from
 * getTimeTrackings and folds them into one row per date, employee code and project code. It then
 * hands these rows to the report definition. Rows use the session template that
 * createSessionTemplates registers under chartDocumentType, and the constructors taking an
 * Application register it first. When both path and fileName are set, output goes as CSV through
 * NamedReport into path. Otherwise a report in the requested format is written to the downloadable
 * charts directory and its files are added to the chart result.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Duration;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Zeigt als Export Report alle Zeitbuchungen, die im Zeitraum von-bis
 * für den Mitarbeiter stattgefunden haben.
 * 
 */
public class ReportTimeTrackingExport
	extends AbstractReportBasedChart {

	/**
	 * Serves as the type of every created row, the document type of the session template and the
	 * key for the report definition, so all three stay tied to this value.
	 */
	private static final String	chartDocumentType	= "ReportTimeTrackingExport";

	private String				path;
	/**
	 * With path, selects the CSV branch in evaluate only when both are non-null; NamedReport
	 * cleans it before using it as file prefix.
	 */
	private String				fileName;

	/**
	 * Creates no session templates and leaves path and fileName null.
	 */
	public ReportTimeTrackingExport() {
	}

	/**
	 * Registers the row template before use; path and fileName stay null, so evaluate writes a
	 * regular report to the charts directory.
	 */
	public ReportTimeTrackingExport(Application application) {
		super(application, chartDocumentType);

		createSessionTemplates(application);
	}

	/**
	 * Same setup as above, plus the CSV target that evaluate checks.
	 */
	public ReportTimeTrackingExport(Application application, String path, String fileName) {
		super(application, chartDocumentType);

		createSessionTemplates(application);

		this.path = path;
		this.fileName = fileName;
	}

	/**
	 * Returns false only when no rows were found; errors during report generation mark result
	 * invalid but the method still returns true.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {

		CollectionDocument reportData = fillReportDocuments(parameters);

		ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, parameters);

		if (reportData.getDocumentCount() > 0) {
			Document line = reportData.getDocument(0);

			DocumentTemplate template = line.getTemplate();

			// If the first row carries no template, one is derived from that row so the report
			// knows its columns.
			if (template == null) {
				template = createChartTemplate(line);
			}

			reportDefinition.setTemplate(template);

			OutputFormat format = OutputFormat.DEFAULT;

			try {
				// Display is optional; a missing or null value keeps DEFAULT, and a name forName
				// cannot resolve is logged and also falls back to DEFAULT.
				if (parameters.hasValue("Display") && !parameters.getValue("Display").isNull()) {
					format = OutputFormat.forName(parameters.stringValue("Display"));

					if (format == OutputFormat.CHART) {
						// do not show a chart here
						format = OutputFormat.DEFAULT;
					}
				}
			}
			catch (java.lang.ClassNotFoundException ex) {
				application.log(ex);
				format = OutputFormat.DEFAULT;
			}

			// Only the first returned directory is used, and only by the non-CSV branch.
			String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
			String outputDirectory = fileNames[0];

			String urlBase = null;

			if (application instanceof ServletApplication) {
				urlBase = ((ServletApplication) application).getServletURL();
			} else {
				// String concatenation turns the property into text whatever its type.
				urlBase = "" + application.getSystemProperty("ApplicationURL");
			}

			try {

				Report report = null;

				// Spaces, subtotals, totals and title are switched off so the file holds only data
				// rows; the generated files are not added to result here.
				if (fileName != null && path != null) {
					// Export zu CSV
					reportDefinition.setHideSpaces(true);
					reportDefinition.setShowSubTotals(ShowSums.NONE);
					reportDefinition.setShowTotals(ShowSums.NONE);
					reportDefinition.setTitle(null);

					report = new NamedReport(application, reportData, reportDefinition, urlBase);

					report.generate(path);
				} else {
					// The report kind follows format, and the produced files are handed to result
					// for download.
					report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);

					result.addFiles(report.generate(outputDirectory));
				}

			}
			catch (ParseException ex) {
				// All three failures are handled alike: logged, result marked invalid, and the
				// exception message used as error text.
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (ApplicationException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (IOException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
		} else {
			// An empty selection ends here: no employees, no jobs or no matching bookings.
			result.setValid(false);
			result.setErrorMessage(new LocalizedString("System", "No data found"));
			return false;
		}

		// Also reached after a caught generation error, so callers must read validity from result.
		return true;
	}

	/**
	 * Liest die Zeitbuchungen, die mit den Parametern an der CostCenterChart übereinstimmen.
	 */
	public CollectionDocument getTimeTrackings(Document parameters) {
		Application application = parameters.getApplication();

		Projectile projectile = application.getComponentOfType(Projectile.class);

		// Employees are picked through the units resolved from the same parameters.
		CollectionDocument units = CostCenterChart.getUnits(application, parameters);

		CollectionDocument employees = CostCenterChart.getEmployees(application, parameters, units, false);

		// die Jobs finden die geladen werden sollen...
		CollectionDocument jobs = new CollectionDocument(application);

		// Dann die Zeitbuchungen...
		CollectionDocument timeTrackings = new CollectionDocument(application);

		// Lade zuerst die Jobs...
		if (employees != null) {
			// One Job query per employee; a null employee list leaves jobs empty and the method
			// returns an empty collection.
			for (Document employee : employees) {
				Query query = Query.create(false, "Job");
				query.add("Employee", "=", new Value(employee));
				jobs.add(application.perform(query), false, (byte) 1);
			}
		}

		DateTime start = null;
		// A null Start or End leaves that side of the date range open.
		if (!parameters.getValue("Start").isNull()) {
			// das Start datum sollte verwendet werden..
			start = parameters.dateTimeValue("Start");
		}

		DateTime end = null;
		if (!parameters.getValue("End").isNull()) {
			// das Ende datum sollte verwendet werden..
			end = parameters.dateTimeValue("End");
		}

		CollectionDocument tts;

		// Zeitbuchungen der Jobs bulk-weise laden
		if (jobs.getDocumentCount() > 0) {
			// Bookings with zero time are excluded, and both date bounds are inclusive.
			Query query = Query.create(false, DocumentType.TIME_TRACKING);
			query.setSpecialProperty("SQL_LoadAll", new Value(true));
			query.add("Time", "!=", new Value(0.0));

			if (start != null) query.add("Date", ">=", new Value(start));
			if (end != null) query.add("Date", "<=", new Value(end));

			// lade alle
			Vector<DocumentLink> jobKeys = new Vector<DocumentLink>();
			// Collects links to all jobs so the Job condition is built for all of them at once and
			// loaded in one bulk call rather than one query per job.
			for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
				jobKeys.addElement(jobs.getDocumentLink(jobIndex));
			}

			tts = projectile.bulkLoad(query, projectile.getQueryPackages("Job", "=", jobKeys));

			timeTrackings.add(tts, false, (byte) 1);
		}

		// Empty when no jobs were found.
		return timeTrackings;
	}

	/**
	 * Über die Jobs des Employees führen wir ein Gruppieren nach Datum durch.
	 */
	@SuppressWarnings("unchecked")
	protected CollectionDocument fillReportDocuments(Document parameters) {
		CollectionDocument result = new CollectionDocument(application);

		// Each distinct date, employee code and project code yields exactly one output row.
		Map<SimpleCompoundKey, Document> map = new HashMap<SimpleCompoundKey, Document>();

		// Lookup caches handed to TimeTracking for every booking; they live only for this call.
		Map empCache = new HashMap();
		Map proCache = new HashMap();

		CollectionDocument tts = getTimeTrackings(parameters);

		// Gruppiere die Zeitbuchungen nach Datum, Mitarbeiter und Projekt.
		for (int t = 0; t < tts.getDocumentCount(); t++) {
			Document ttDoc = tts.getDocument(t);

			DocumentLink jobLink = ttDoc.documentLinkValue("Job");

			DateTime date = ttDoc.dateValue("Date");
			double time = ttDoc.doubleValue("Time");
			String start = ttDoc.stringValue("Start");
			String end = ttDoc.stringValue("End");

			String employeeId = null;
			String projectId = null;

			Document employee = TimeTracking.getEmployee(ttDoc, empCache);
			Document project = TimeTracking.getProject(ttDoc, proCache);

			if (employee != null && project != null) {
				// wenn nicht, dann ist die Buchung nicht relevant für den Export.
				if (employee.hasValue("PersId2")) {
					employeeId = employee.stringValue("PersId2");
				}

				// A project code is set only for projects with SSSIntCode2; without it the code
				// stays null and such bookings group together.
				if (project.hasValue("SSSIntCode2")) {
					// Wir nehmen den übergeordneten Code...
					Value topNumber = project.getLinked("TopProject.Number", false);

					if (topNumber != null && !topNumber.isNull()) {
						String st = topNumber.stringValue();

						if (st.trim().equals("") == false) {
							projectId = st; // der Code des übergeordneten Projekts
						}
					}

					// wenn nicht, dann die eigene Nummer
					if (projectId == null) {
						projectId = project.stringValue("Number");
					}
				}

				SimpleCompoundKey sck = new SimpleCompoundKey(date, employeeId, projectId);

				Document line = application.create(chartDocumentType);

				if (map.containsKey(sck)) {
					// vorhandenen eintrag nehmen...
					line = map.get(sck);

					// Example: bookings of 3.5 and 4.5 hours under one key give Time 8.0 and a
					// Duration from formatDuration(8.0).
					double sum = line.doubleValue("Time") + time;
					line.setValue("Time", sum);
					line.setValue("Duration", formatDuration(sum));

					String oldStart = line.stringValue("Start");
					String oldEnd = line.stringValue("End");

					// Vergleich "08:56" größer/kleiner "18:12"
					if (oldStart.compareTo(start) > 0) line.setValue("Start", start);
					if (oldEnd.compareTo(end) < 0) line.setValue("End", end);
					// damit wäre am Ende gleich die früheste und späteste Zeit gesetzt.
				} else {
					line.setValue("Job", jobLink);
					line.setValue("Employee", employeeId);
					line.setValue("Project", projectId);
					line.setValue("Date", date);
					line.setValue("Time", time);
					line.setValue("Duration", formatDuration(time));
					line.setValue("Start", start);
					line.setValue("End", end);
				}

				// Runs for new and merged rows alike, so a merged row links to the last booking
				// folded into it.
				line.setValue("TimeBit", new Value(ttDoc));

				map.put(sck, line);
			}
		}

		// Rows come out in HashMap order, not sorted by date or employee.
		for (SimpleCompoundKey sck : map.keySet()) {
			result.addDocument(map.get(sck));
		}

		return result;
	}

	/**
	 * Formatiert die Stunden ohne Trennzeichen vierstellig, z.B. "0400" für 4 Stunden.
	 */
	private String formatDuration(double time) {
		// The first argument 8.0 is passed to Duration as given; hoursString supplies the hours
		// text that is then stripped of colons.
		Duration duration = new Duration(8.0, time);

		String text = duration.hoursString();
		text = text.replace(":", "");

		// Pads one digit only: a text such as "4:00" becomes "400" and then "0400", while a
		// four-character result stays as is.
		if (text.length() == 3) text = "0" + text;

		return text;
	}

	@Override
	public void registerChart() {
		// Makes the export available under EmployeeChart with action
		// PerformReportTimeTrackingExport.
		ChartRegistry.registerChart("EmployeeChart", "PerformReportTimeTrackingExport", getClass());
	}

	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		// The single sample is the template registered by createSessionTemplates under
		// chartDocumentType.
		DocumentTemplate[] samples = new DocumentTemplate[1];
		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	/**
	 * CSV report over the rows; its output file prefix comes from the outer instance's fileName.
	 */
	private class NamedReport
		extends FormatingReport {

		public NamedReport(Application application, CollectionDocument documents,
			ReportDefinition reportDefinition, String urlBase) throws ParseException {
			super(
				application,
				new DocumentList(documents),
				reportDefinition,
				null,
				Format.CSV,
				urlBase,
				false,
				false,
				OutputFormat.CSV);
		}

		protected String getFilePrefix() {
			// The outer fileName is cleaned by FileUtils before it becomes the file prefix.
			return FileUtils.purifyFileNameNoUmlauts(ReportTimeTrackingExport.this.fileName);
		}

	}

	@Override
	public void createSessionTemplates(Application application) {

		try {
			// The fields defined here are the row layout fillReportDocuments fills: job link,
			// project and employee codes, date, hours, four-digit duration, start and end text,
			// and the booking link.
			DocumentHelper dh = new DocumentHelper();

			dh.put("DocumentType=" + chartDocumentType);

			dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0 Visible=1");

			dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");

			dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");

			dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");

			dh.put("FieldName=Time IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

			dh.put("FieldName=Duration IsKey=0 Type=STRING Descriptive=0");

			dh.put("FieldName=Start IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=End IsKey=0 Type=STRING Descriptive=0");

			// Holds the last booking merged into a row.
			dh.put("FieldName=TimeBit IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=TimeBit");

			Document template = dh.getDocument(application);
			// Registered as session template Default; a DuplicateValueException is only logged.
			Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
		}
		catch (DuplicateValueException ex) {
			application.log(ex);
		}
	}

	@Override
	public void createGlobalTemplates() {
	}

}
