/*
 * Builds a two-part time report for an assessment chart: a summary of hours per customer, project
 * and job or process, and a detail list of the single time entries. evaluate reads the parameters
 * and gets time trackings, either from the chart filter or from a date-bounded query. It passes
 * them to sortTimeTrackings, which splits each tracking into periods and files one TimeEntry per
 * non-zero period into nested customer, project and job maps. fillReportDocuments then walks those
 * maps in sorted order to produce the summary lines, with optional sum lines, and the detail
 * lines. evaluate turns both collections into parts of one compound report, adds a header and a
 * footer and writes the files; the maps and lookup caches are instance fields shared by these
 * steps.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.block.ViewBasedBlock;
import com.cyteto.v20.format.block.ViewBasedBlockDefinition;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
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
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.AssessmentChart_ProjectDetail_Filter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Report of the time spent on the jobs of each customer and project, made of
 * a summary part and a detail part listing the single time entries.
 */
public class ProjectDetail_Customerwise extends AbstractReportBasedChart {

	/**
	 * Key used in timeTable in place of a customer or project that is missing, so such entries are
	 * still filed by date.
	 */
	protected static final String system = "System";

	/**
	 * Summary source: customer link, then project link, then job link, mapped to the time entries
	 * in the order sortTimeTrackings met them; only entries with a loaded customer document are
	 * put here.
	 */
	protected Hashtable<DocumentLink, Hashtable<DocumentLink, Hashtable<DocumentLink, Vector<TimeEntry>>>> customerTable = new Hashtable<DocumentLink, Hashtable<DocumentLink, Hashtable<DocumentLink, Vector<TimeEntry>>>>();

	protected Hashtable projectTable = new Hashtable();

	/**
	 * Entries by date string, then customer link or the system key, then project link or the
	 * system key, then job link or, without project, the system key; unlike customerTable it also
	 * takes entries without customer.
	 */
	protected Hashtable<String, Hashtable<DocumentLink, Hashtable<Object, Hashtable<Object, Vector<TimeEntry>>>>> timeTable = new Hashtable<String, Hashtable<DocumentLink, Hashtable<Object, Hashtable<Object, Vector<TimeEntry>>>>>();

	/**
	 * Loaded job documents by job link, filled by getJob so each job is loaded once per instance;
	 * a job that was not found is not stored and is tried again on the next call.
	 */
	protected Hashtable<DocumentLink, Document> jobCache = new Hashtable<DocumentLink, Document>();

	/**
	 * Employee link of each job, filled by getEmployeeName; only jobs that have an employee are
	 * stored.
	 */
	protected Hashtable<DocumentLink, DocumentLink> employeeCache = new Hashtable<DocumentLink, DocumentLink>();

	protected Hashtable assessedTimes;

	/**
	 * Text for the customer sum lines by customer link, filled by getCustomerDescription, which
	 * stores fallback captions too.
	 */
	protected Hashtable<DocumentLink, String> customerDescriptions = new Hashtable<DocumentLink, String>();

	/**
	 * Report interval start from the Start parameter, kept as a field because sortTimeTrackings
	 * passes it and introEnd to the estimated working time of each job.
	 */
	private DateTime introBegin = null;

	private DateTime introEnd = null;

	private static final String chartDocumentType = "Report_ProjectDetail_Customerwise";

	public ProjectDetail_Customerwise() {
		super();
	}

	/**
	 * Registers the session templates for the two line document types that fillReportDocuments
	 * creates with application.create.
	 */
	public ProjectDetail_Customerwise(Application app) {
		super(app, "ProjectDetail_Customerwise");

		createSessionTemplates(app);
	}

	/**
	 * Fills result with the generated report files and returns true even when generation failed;
	 * in that case result is marked invalid and carries the exception message. The steps must run
	 * in this order: sortTimeTrackings fills the maps that fillReportDocuments reads, and each
	 * report part takes its template from its first generated line.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		boolean jobDetail = parameters.booleanValue("JobDetail");
		boolean disableSumLines = false;

		DocumentTemplate parametersTemplate = parameters.getTemplate();
		// Sum lines are turned off by a DisableReportSum property of the parameter template, not
		// by a parameter value; a missing or null property keeps them on.
		Value fieldProperty = parametersTemplate
				.getProperty("DisableReportSum");

		if (fieldProperty != null && !fieldProperty.isNull()) {
			if (fieldProperty.booleanValue()) {
				disableSumLines = true;
			}
		}

		boolean takeEmployeeUnit = false;
		if (parameters.hasValue("TakeEmployeeUnit")) {
			takeEmployeeUnit = parameters.booleanValue("TakeEmployeeUnit");
		}

		// The filter returns the source collections by key, using the chart's XML configuration;
		// keys absent from the returned map give null below, which later code reads as no data or
		// no restriction.
		ChartInputDataFilter filter = new ChartInputDataFilter(application,
				new AssessmentChart_ProjectDetail_Filter(application,
						takeEmployeeUnit), application
						.fullname("./config/charts/AssessmentChart_ProjectDetail.xml"));
		Map<String, CollectionDocument> data = filter.getSourceData(parameters,
				false);

		// Start and End bound both the time query and each job's estimated working time; either
		// may be null or a null date, which leaves that side of the interval open.
		introBegin = parameters.dateValue("Start");
		introEnd = parameters.dateValue("End");
		boolean topProjectsOnly = false;
		if (parameters.hasValue("TopProjectsOnly")) {
			topProjectsOnly = parameters.booleanValue("TopProjectsOnly");
		}

		CollectionDocument timeTrackings = data
				.get(DocumentType.TIME_TRACKING);
		CollectionDocument customers = data.get("Customer");
		CollectionDocument selectedProjects = data
				.get("Project");
		Sorting sorting = new Sorting(application);
		sorting.sort("Date", true);

		// Without filtered time trackings all of them are loaded directly, sorted by date, with
		// positive dates only and the optional interval; otherwise the filtered set is narrowed to
		// time bits in the interval and sorted the same way.
		if (timeTrackings == null) {
			Query q = new Query();
			q.setDocumentType(DocumentType.TIME_TRACKING);
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			q.setSorting(sorting);
			// Date > 0 drops entries without a real date before the interval bounds are added.
			q.add(Query.exp("Date", ">", new Value(0)));
			if (introBegin != null && !introBegin.isNull()) {
				q.add(Query.exp("Date", ">=", new Value(introBegin)));
			}
			if (introEnd != null && !introEnd.isNull()) {
				q.add(Query.exp("Date", "<=", new Value(introEnd)));
			}
			timeTrackings = application.performQuery(q);
		} else {
			Query q = Query.create(DocumentType.TIME_BIT);
			if (introBegin != null && !introBegin.isNull()) {
				q.add(Query.exp("Date", ">=", new Value(introBegin)));
			}
			if (introEnd != null && !introEnd.isNull()) {
				q.add(Query.exp("Date", "<=", new Value(introEnd)));
			}
			timeTrackings = timeTrackings.filterDocuments(q);
			// Sorting by date is needed so that the first and last documents give the earliest and
			// latest date below.
			timeTrackings.sort(sorting.getComparator(application));
		}

		// Collects the project of each taken period for the header; sortTimeTrackings adds to it.
		CollectionDocument projects = new CollectionDocumentImpl(application);

		sortTimeTrackings(timeTrackings, customers, projects, topProjectsOnly);
		DateTime begin = null;
		DateTime end = null;
		// With no time trackings, begin and end stay null.
		if (timeTrackings.getDocumentCount() != 0) {
			begin = timeTrackings.getDocument(0).dateTimeValue("Date");
			end = timeTrackings.getDocument(timeTrackings.getDocumentCount() - 1)
					.dateTimeValue("Date");
		}

		CollectionDocument[] reportData = fillReportDocuments(begin, end,
				jobDetail, disableSumLines);

		ReportDefinition[] reportDefinition = new ReportDefinition[2];
		reportDefinition[0] = getReportDefinition("Report_ProjectDetail_CustomerwiseCustomer",
				parameters);
		reportDefinition[1] = getReportDefinition("Report_ProjectDetail_CustomerwiseDetail",
				parameters);

		// When sum lines are on, fillReportDocuments writes its own subtotal and total lines, so
		// the built-in totals of the summary part are switched off.
		if (!disableSumLines) {
			reportDefinition[0].setShowTotals(ShowSums.NONE);
		}

		// Each part takes its template from its first line, so an empty part keeps the template of
		// its report definition; a line without a template gets one built by createChartTemplate.
		if (reportData[0].getDocumentCount() > 0) {
			Document line = reportData[0].getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template == null) {
				template = createChartTemplate(line);
			}
			reportDefinition[0].setTemplate(template);
		}
		if (reportData[1].getDocumentCount() > 0) {
			Document line = reportData[1].getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template == null) {
				template = createChartTemplate(line);
			}
			reportDefinition[1].setTemplate(template);
		}

		// A Display value naming the chart format is mapped to the default format, as is a name
		// that can't be resolved.
		OutputFormat format = OutputFormat.DEFAULT;
		try {
			if (!parameters.getValue("Display").isNull()) {
				format = OutputFormat.forName(parameters.stringValue("Display"));
				if (format == OutputFormat.CHART) {
					format = OutputFormat.DEFAULT;
				}
			}
		} catch (ClassNotFoundException ex) {
			application.log(ex);
			format = OutputFormat.DEFAULT;
		}

		// Files go to the first downloadable charts directory; links use the servlet URL under a
		// servlet application and the ApplicationURL property otherwise, which gives the text null
		// when the property is unset.
		String[] fileNames = application.getDownloadableDirectories("./charts",
				"$charts", true);
		String outputDirectory = fileNames[0];
		String urlBase = null;
		if (application instanceof ServletApplication) {
			urlBase = ((ServletApplication) application).getServletURL();
		} else {
			urlBase = "" + application.getSystemProperty("ApplicationURL");
		}

		try {
			String title = null;
			// The title is set only when ShowTitle is present and true; otherwise the compound
			// report gets null.
			if (parameters.hasValue("ShowTitle")
					&& parameters.booleanValue("ShowTitle")) {
				title = application.getCaption("Document", getName());
			}
			CompoundReport compoundReport = new CompoundReport(title);
			compoundReport
					.setSinglePagePerReport(parameters.hasValue("SinglePagePerReport")
							&& parameters.booleanValue("SinglePagePerReport"));

			FormatingReport report = (FormatingReport) Report
					.createReport(reportDefinition[0], reportData[0], format,
							urlBase, parameters);

			// create header
			DocumentTemplate chartTemplate = application.getTemplate("AssessmentChart");
			// The header is built only when the AssessmentChart template has a ShowHeader value;
			// it is the optional view-based block from the summary definition followed by the
			// project table from createHeader.
			if (chartTemplate.hasValue("ShowHeader")) {
				ViewBasedBlock block = null;
				try {
					Document blockDefinitionDocument = application.getDocument(reportDefinition[0].getReportHeader());
					if (blockDefinitionDocument != null) {
						ViewBasedBlockDefinition blockDefinition = new ViewBasedBlockDefinition(
								blockDefinitionDocument);
						block = ViewBasedBlock.createNew(application,
								blockDefinition);
					}
				} catch (Exception ex) {
					// A failure while building the header block is logged, and the header is then
					// made from the project table alone.
					application.log(ex);
				}

				TokenStream header = null;
				// The selected project is shown only when exactly one was selected and the
				// template property is true; otherwise the header lists the projects met in the
				// time entries, which may be none.
				if (selectedProjects != null
						&& selectedProjects.getDocumentCount() == 1
						&& chartTemplate
								.getProperty("ShowSelectedProjectInHeader") != null
						&& chartTemplate
								.getProperty("ShowSelectedProjectInHeader")
								.booleanValue()) {
					header = createHeader(selectedProjects);
				} else {
					header = createHeader(projects);
				}

				TokenStream combinedHeader = new TokenStream();
				if (block != null) {
					((Block) block).evaluate(null).flush(combinedHeader);
				}
				// The block output is flushed first so that it stands above the project table.
				header.flush(combinedHeader);

				report.setReportHeader(combinedHeader);
			}
			compoundReport.add(report, false);
			report = (FormatingReport) Report
					.createReport(reportDefinition[1], reportData[1], format,
							urlBase, parameters);
			compoundReport.add(report, false);

			// The footer starts with the default parameter info and then appends any existing
			// footer block; a failure here is logged and the report is still generated.
			try {
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo(this).format(application,
						parameterInfo);

				Block reportFooter = compoundReport.getReportFooter();
				if (reportFooter != null) {
					reportFooter.evaluate(null).flush(parameterInfo);
				}
				compoundReport.setReportFooter(parameterInfo);
			} catch (BaseException ex) {
				application.log(ex);
			}

			// generate writes the parts into the output directory, and the files it returns are
			// added to the result.
			result.addFiles(compoundReport.generate(outputDirectory));
		} catch (ParseException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
		} catch (FormatterException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
		} catch (ApplicationException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
		} catch (IOException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
		}

		return true;
	}

	/**
	 * Builds the summary part at index 0 and the detail part at index 1 from customerTable,
	 * walking customers by ContactNumber, projects by Project and jobs by Job. Totals run at three
	 * levels, project, customer and grand total, and each summary line adds its values to all
	 * three. Sum lines and blank spacer lines are added only when disableSumLines is false.
	 */
	protected CollectionDocument[] fillReportDocuments(DateTime begin,
			DateTime end, boolean jobDetail, boolean disableSumLines) {
		CollectionDocument[] result = new CollectionDocument[2];
		result[0] = new CollectionDocumentImpl(application, false);
		result[1] = new CollectionDocumentImpl(application, false);

		Document line = null;
		double totalTime = 0.0;
		double totalAssessableTime = 0.0;
		double totalEstimatedTime = 0.0;

		Enumeration customerNames = customerTable.keys();
		ValueList customers = new ValueListImpl(application);
		Sorting sorting = new Sorting(application);
		sorting.sort("ContactNumber", true);
		// Keys are copied into value lists so they can be sorted with the framework comparator,
		// since Hashtable key order is unspecified.
		while (customerNames.hasMoreElements()) {
			DocumentLink customerName = (DocumentLink) customerNames
					.nextElement();
			customers.add(new Value(customerName));
		}
        customers.sort(sorting.getComparator(application));
		for (int i = 0; i < customers.size(); i++) {
			DocumentLink customer = customers.get(i)
					.documentLinkValue();
			double totalTimeCustomer = 0.0;
			double totalAssessableTimeCustomer = 0.0;
			double totalEstimatedTimeCustomer = 0.0;

			Hashtable projectTable = (Hashtable) customerTable.get(customer);

			Enumeration projectNames = projectTable.keys();
			ValueList projects = new ValueListImpl(application);
			Sorting projectSorting = new Sorting(application);
			projectSorting.sort("Project", true);
			while (projectNames.hasMoreElements()) {
				DocumentLink project = (DocumentLink) projectNames
						.nextElement();
				projects.add(new Value(project));
			}
            projects.sort(projectSorting.getComparator(application));
			for (int j = 0; j < projects.size(); j++) {
				DocumentLink project = projects.get(j)
						.documentLinkValue();
				double totalTimeProject = 0.0;
				double totalAssessableTimeProject = 0.0;
				double totalEstimatedTimeProject = 0.0;

				Hashtable jobTable = (Hashtable) projectTable.get(project);

				Enumeration jobNames = jobTable.keys();
				ValueList jobs = new ValueListImpl(application);
				Sorting jobSorting = new Sorting(application);
				jobSorting.sort("Job", true);
				while (jobNames.hasMoreElements()) {
					DocumentLink job = (DocumentLink) jobNames.nextElement();
					jobs.add(new Value(job));
				}
                jobs.sort(jobSorting.getComparator(application));
				// group the jobs by job or, without job detail, by process
				TreeMap<String, ValueList> sorted = new TreeMap<String, ValueList>();
				for (int k = 0; k < jobs.size(); k++) {
					ValueList process = new ValueListImpl();
					DocumentLink jobLink = jobs.get(k).documentLinkValue();
					String id = jobLink.toString();
					// Without job detail the id is the job's ProcessId, so jobs of one process
					// share a line; a job that can't be loaded is reported and left out of the
					// summary, though its entries still appear in the detail part.
					if (!jobDetail) {
						try {
							Document jobDoc = application.getDocument(jobLink);
							id = jobDoc.stringValue("ProcessId");
						} catch (Exception ex) {
							application.handleException(ex);
							continue;
						}
					}
					if (sorted.containsKey(id)) {
						process = sorted.get(id);
					}
					process.add(new Value(jobLink));
					sorted.put(id, process);
				}

				for (Iterator iSorted = sorted.keySet().iterator(); iSorted.hasNext();) {
					String id = (String) iSorted.next();
					double timeProcess = 0.0;
					double assessableTimeProcess = 0.0;
					double estimatedTimeProcess = 0.0;
					// After the loop, job holds the last job of the group, which names the line's
					// Job and Process.
					DocumentLink job = null;
					jobs = sorted.get(id);
					for (int l = 0; l < jobs.size(); l++) {
						double time = 0.0;
						double assessableTime = 0.0;
						double estimatedTime = 0.0;
						job = jobs.get(l).documentLinkValue();
						Vector elements = (Vector) jobTable.get(job);
						for (int m = 0; m < elements.size(); m++) {
							TimeEntry entry = (TimeEntry) elements.elementAt(m);
							time += entry.time;
							assessableTime += entry.assessableTime;
							// The estimate is assigned, not added: every entry of a job got that
							// job's estimate for the same interval, so adding would count it once
							// per entry. With three entries carrying an estimate of 8 hours, the
							// job adds 8, not 24, to the group.
							estimatedTime = entry.estimatedTime;
						}
						// Time and assessable time add up over all entries of all jobs in the
						// group, while the estimate adds once per job.
						timeProcess += time;
						assessableTimeProcess += assessableTime;
						estimatedTimeProcess += estimatedTime;
					}

					line = application.create("Report_ProjectDetail_CustomerwiseCustomer");
					line.setValue("Customer", new Value(customer));
					line.setValue("Project", new Value(project));

					// A failed job load leaves Process empty, and the line is still added.
					try {
						Document jobDoc = application.getDocument(job);
						line.setValue("Process", new Value(jobDoc
								.documentLinkValue("Process")));
					} catch (Exception ex) {
						application.handleException(ex);
					}

					line.setValue("Job", new Value(job));
					line.setValue("DurationOfUse", new Value(timeProcess));
					line.setValue("EstimatedTime", new Value(
							estimatedTimeProcess));
					line.setValue("AssessableTime", new Value(
							assessableTimeProcess));
					result[0].addDocument(line);

					totalAssessableTime += assessableTimeProcess;
					totalAssessableTimeCustomer += assessableTimeProcess;
					totalAssessableTimeProject += assessableTimeProcess;

					totalEstimatedTime += estimatedTimeProcess;
					totalEstimatedTimeProject += estimatedTimeProcess;
					totalEstimatedTimeCustomer += estimatedTimeProcess;

					totalTime += timeProcess;
					totalTimeCustomer += timeProcess;
					totalTimeProject += timeProcess;
				}

				// Project sum line, labelled with the caption and the project name, followed by an
				// empty line as spacer.
				if (!disableSumLines) {
					line = application.create("Report_ProjectDetail_CustomerwiseCustomer");
					line.setValue("Customer", new Value(customer));
					line.setValue("Project", new Value(project));
					line.setValue("Type", new Value(application.getCaption(
							"Chart", "Sum for jobs of")
							+ " "
							+ application.getCaption(project, false)));
					line.setValue("DurationOfUse", new Value(totalTimeProject));
					line.setValue("AssessableTime", new Value(
							totalAssessableTimeProject));
					line.setValue("EstimatedTime", new Value(
							totalEstimatedTimeProject));
					result[0].addDocument(line);

					result[0].addDocument(application
							.create("Report_ProjectDetail_CustomerwiseCustomer"));
					line = application.create("Report_ProjectDetail_CustomerwiseCustomer");
				}
			}

			// Customer sum line labelled with getCustomerDescription, followed by two empty spacer
			// lines.
			if (!disableSumLines) {
				line = application.create("Report_ProjectDetail_CustomerwiseCustomer");
				line.setValue("Customer", new Value(customer));
				line.setValue("Type", new Value(application.getCaption("Chart",
						"Sum for projects of")
						+ " " + getCustomerDescription(customer)));
				line.setValue("DurationOfUse", new Value(totalTimeCustomer));
				line.setValue("AssessableTime", new Value(
						totalAssessableTimeCustomer));
				line.setValue("EstimatedTime", new Value(
						totalEstimatedTimeCustomer));
				result[0].addDocument(line);

				result[0].addDocument(application
						.create("Report_ProjectDetail_CustomerwiseCustomer"));
				result[0].addDocument(application
						.create("Report_ProjectDetail_CustomerwiseCustomer"));
				line = application.create("Report_ProjectDetail_CustomerwiseCustomer");
			}

		}

		// Grand total over all customers, the last line of the summary part.
		if (!disableSumLines) {
			line = application.create("Report_ProjectDetail_CustomerwiseCustomer");
			line.setValue("Type", new Value(application.getCaption("Chart",
					"Total")));
			line.setValue("DurationOfUse", new Value(totalTime));
			line.setValue("AssessableTime", new Value(totalAssessableTime));
			line.setValue("EstimatedTime", new Value(totalEstimatedTime));

			result[0].addDocument(line);

			line = application.create("Report_ProjectDetail_CustomerwiseCustomer");
		}

		// SkipZeroTimes acts on the presence of the parameter, not on its boolean value; when it
		// is present, detail lines are written only for entries with positive assessable time.
		boolean skipZeroTimes = parameters().hasValue("SkipZeroTimes");
		// Second pass for the detail part, using the same customer order and sorting projects and
		// jobs again by the same keys.
		for (int i = 0; i < customers.size(); i++) {
			DocumentLink customer = customers.get(i)
					.documentLinkValue();

			Hashtable projectTable = (Hashtable) customerTable.get(customer);

			Enumeration projectNames = projectTable.keys();
			ValueList projects = new ValueListImpl(application);

			Sorting projectSorting = new Sorting(application);
			projectSorting.sort("Project", true);

			while (projectNames.hasMoreElements()) {
				DocumentLink project = (DocumentLink) projectNames
						.nextElement();
				projects.add(new Value(project));
			}

            projects.sort(projectSorting.getComparator(application));
			for (int j = 0; j < projects.size(); j++) {
				DocumentLink project = projects.get(j)
						.documentLinkValue();

				Hashtable jobTable = (Hashtable) projectTable.get(project);

				Enumeration jobNames = jobTable.keys();
				ValueList jobs = new ValueListImpl(application);

				Sorting jobSorting = new Sorting(application);
				jobSorting.sort("Job", true);

				while (jobNames.hasMoreElements()) {
					DocumentLink job = (DocumentLink) jobNames.nextElement();
					jobs.add(new Value(job));
				}

                jobs.sort(jobSorting.getComparator(application));
				for (int k = 0; k < jobs.size(); k++) {
					DocumentLink job = jobs.get(k)
							.documentLinkValue();

					Vector elements = (Vector) jobTable.get(job);
					// The employee link comes from the job, cached per job, and is the same for
					// all entries of that job.
					DocumentLink employeeName = getEmployeeName(job);

					for (int l = 0; l < elements.size(); l++) {
						TimeEntry entry = (TimeEntry) elements.elementAt(l);

						if (entry.assessableTime > 0 || !skipZeroTimes) {
							line = application.create("Report_ProjectDetail_CustomerwiseDetail");
							line.setValue("Job", new Value(job));
							line.setValue("Employee",
									new Value(employeeName));

							try {
								Document jobDoc = application.getDocument(job);
								line.setValue("Process", new Value(jobDoc
										.documentLinkValue("Process")));
							} catch (Exception ex) {
								application.handleException(ex);
							}

							line.setValue("Project", new Value(project));
							line.setValue("Customer", new Value(customer));
							line.setValue("DurationOfUse", new Value(
									entry.time));
							line.setValue("AssessableTime", new Value(
									entry.assessableTime));
							line.setValue("Date", new Value(entry.date));
							line.setValue("Note", new Value(entry.note));
							// Occupation is set only when the period had one that could be loaded.
							if (entry.occupation != null) {
								line.setValue("Occupation", entry.occupation
										.createDocumentLink());
							}
							// The estimate goes on the first entry of each job only, so a sum over
							// the detail part counts it once per job, as in the summary.
							if (l == 0) {
								line.setValue("EstimatedTime", new Value(
										entry.estimatedTime));
							}
							result[1].addDocument(line);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Splits the time trackings into periods and files each period that has time or assessable
	 * time into customerTable and timeTable. A non-null customers collection restricts which
	 * customers are taken, and projects receives the project of each taken period. Project, job,
	 * employee and date come from the first time bit of each tracking, while time, assessable
	 * time, note, customer and occupation are read per period.
	 */
	protected void sortTimeTrackings(CollectionDocument timeTrackings,
			CollectionDocument customers, CollectionDocument projects,
			boolean topProjectsOnly) {
		Collection<TimeTracking> timeTrackingUtils = TimeTracking
				.getTimeTrackings(timeTrackings);

		for (TimeTracking ttUtil : timeTrackingUtils) {
			Document timeTracking = ttUtil.getTimeBit(0);

			for (int period = 0; period < ttUtil.getPeriodCount(); period++) {
				double time = ttUtil.getPeriod(period).getHours();
				double assessableTime = ttUtil.getAssessableTime(period);

				// Periods where both time and assessable time are zero add nothing and are
				// skipped.
				if (time != 0.0 || assessableTime != 0.0) {
					String note = ttUtil.getNote(period);

					DocumentLink customerLink = ttUtil.getCustomer(period);
					Document customer = null;

					// Without a customer on the period, the customer is taken from the project of
					// the job; a customer that can't be loaded stays null, and such entries only
					// reach timeTable.
					if (customerLink == null) {
						customer = getCustomer(timeTracking);
						customerLink = new DocumentLink(customer);
					} else {
						try {
							customer = application.getDocument(customerLink);
						} catch (Exception ex) {
							application.handleException(ex);
						}
					}

					// A null customers collection means no restriction; otherwise the customer
					// link must be in it.
					if (customers == null
							|| customers.getCollection().contains(
									new Value(customerLink))) {
						Document occupation = null;
						DocumentLink occupationLink = ttUtil
								.getOccupation(period);
						if (occupationLink != null) {
							// Access control is turned off on the occupation link before loading;
							// a missing occupation is logged and a denied one is ignored, and both
							// leave it null.
							occupationLink.setAccessControl(false);
							try {
								occupation = application
										.getDocument(occupationLink);
							} catch (DataNotFoundException ex) {
								application.log(ex);
							} catch (AccessException ex) {
								// access denied: the entry stays without occupation
							}
						}
						// With topProjectsOnly the project is the topmost parent, so entries of
						// subprojects are grouped under it.
						Document project = getProject(timeTracking,
								topProjectsOnly);
						if (project != null) {
							projects.addDocument(project, (byte) 1);
						}
						Document job = getJob(timeTracking);
						// Periods whose job can't be loaded are logged and dropped from both maps.
						if (job == null) {
							application
									.log("No job document found for "
											+ timeTracking.stringValue("Job")
											+ " in time tracking "
											+ timeTracking
													.getDisplayName(false));
						} else {
							Document employee = getEmployee(timeTracking);
							// assessedTime stays 0, and TimeEntry does not store it.
							double assessedTime = 0.0;
							double estimatedTime = 0.0;

							// The estimate is the job's estimated working time within the report
							// interval; a datastore error leaves it at 0.
							try {
								Job jobUtil = new Job(job);
								estimatedTime = jobUtil
										.getEstimatedWorkingTime(introBegin,
												introEnd);
							} catch (DatastoreException ex) {
								application.handleException(ex);
							}

							TimeEntry entry = new TimeEntry(customer, project,
									job, employee, time, assessableTime,
									estimatedTime, assessedTime, note,
									timeTracking.dateTimeValue("Date"),
									occupation);

							if (customer != null) {
								DocumentLink jobLink = new DocumentLink(job);
								DocumentLink projectLink = new DocumentLink(
										project);

								Hashtable projectTable = (Hashtable) customerTable
										.get(customerLink);

								if (projectTable == null) {
									projectTable = new Hashtable();
									customerTable.put(customerLink,
											projectTable);
								}

								Hashtable<DocumentLink, Vector<TimeEntry>> jobTable = (Hashtable) projectTable
										.get(projectLink);
								if (jobTable == null) {
									jobTable = new Hashtable();
									projectTable.put(projectLink, jobTable);
								}

								Vector<TimeEntry> customerEntries = jobTable
										.get(jobLink);
								if (customerEntries == null) {
									customerEntries = new Vector<TimeEntry>();
									jobTable.put(jobLink, customerEntries);
								}

								customerEntries.add(entry);
							}

							// timeTable keys on the date as text, so entries are grouped by the
							// string form of the date.
							String date = timeTracking.stringValue("Date");

							Hashtable dates = (Hashtable) timeTable.get(date);
							if (dates == null) {
								dates = new Hashtable();
								timeTable.put(date, dates);
							}

							Hashtable customersDate = null;
							if (customer != null) {
								customersDate = (Hashtable) dates
										.get(customerLink);
								if (customersDate == null) {
									customersDate = new Hashtable();
									dates.put(customerLink, customersDate);
								}
							} else {
								customersDate = (Hashtable) dates.get(system);
								if (customersDate == null) {
									customersDate = new Hashtable();
									dates.put(system, customersDate);
								}
							}

							Hashtable projectsCustomerDate = null;
							if (project != null) {
								DocumentLink projectLink = new DocumentLink(
										project);
								projectsCustomerDate = (Hashtable) customersDate
										.get(projectLink);
								if (projectsCustomerDate == null) {
									projectsCustomerDate = new Hashtable();
									customersDate.put(projectLink,
											projectsCustomerDate);
								}
							} else {
								projectsCustomerDate = (Hashtable) customersDate
										.get(system);
								if (projectsCustomerDate == null) {
									projectsCustomerDate = new Hashtable();
									customersDate.put(system,
											projectsCustomerDate);
								}
							}

							Vector jobsProjectCustomerDate = null;
							if (project != null) {
								DocumentLink jobLink = new DocumentLink(job);
								jobsProjectCustomerDate = (Vector) projectsCustomerDate
										.get(jobLink);
								if (jobsProjectCustomerDate == null) {
									jobsProjectCustomerDate = new Vector();
									projectsCustomerDate.put(jobLink,
											jobsProjectCustomerDate);
								}
							} else {
								jobsProjectCustomerDate = (Vector) projectsCustomerDate
										.get(system);
								if (jobsProjectCustomerDate == null) {
									jobsProjectCustomerDate = new Vector();
									projectsCustomerDate.put(system,
											jobsProjectCustomerDate);
								}
							}
							jobsProjectCustomerDate.add(entry);
						}
					}
				}
			}
		}
	}

	/**
	 * Follows the job, then its project, then the project's Customer link; returns null when the
	 * job or project is missing, or when loading the customer fails, which is passed to
	 * handleException.
	 */
	protected Document getCustomer(Document timeTracking) {
		Document project = getProject(timeTracking, false);
		if (project == null) {
			return null;
		} else {
			DocumentLink customerLink = project.documentLinkValue("Customer");

			Document customer = null;
			try {
				customer = application.getDocument(customerLink);
			} catch (Exception ex) {
				application.handleException(ex);
			}

			return customer;
		}
	}

	/**
	 * Returns the project linked from the tracking's job, or null when there is no job or no
	 * project link, and also when loading the direct project fails. With topProjectsOnly it climbs
	 * ParentProject links until a project has none; if loading a parent fails, it returns the last
	 * project that loaded.
	 */
	protected Document getProject(Document timeTracking, boolean topProjectsOnly) {
		Document job = getJob(timeTracking);
		if (job == null) {
			application.handleException(new NullPointerException(
					"TimeTracking " + timeTracking + " has no job"));
			return null;
		} else {
			DocumentLink projectLink = job.documentLinkValue("Project");

			if (projectLink == null) {
				return null;
			}

			Document project = null;
			try {
				project = application.getDocument(projectLink);
			} catch (Exception ex) {
				application.handleException(ex);
			}

			if (topProjectsOnly && project != null) {
				while (project.documentLinkValue("ParentProject") != null) {
					try {
						project = application.getDocument(project
								.documentLinkValue("ParentProject"));
					} catch (Exception ex) {
						application.handleException(ex);
						return project;
					}
				}
			}

			return project;
		}
	}

	/**
	 * Loads the document linked in the job's Employee field; returns null when there is no job, no
	 * link, or when loading fails.
	 */
	protected Document getEmployee(Document timeTracking) {
		Document job = getJob(timeTracking);
		if (job == null) {
			application.handleException(new NullPointerException(
					"TimeTracking " + timeTracking + " has no job"));
			return null;
		} else {
			DocumentLink projectLink = job.documentLinkValue("Employee");

			if (projectLink == null) {
				return null;
			}

			Document project = null;
			try {
				project = application.getDocument(projectLink);
			} catch (Exception ex) {
				application.handleException(ex);
			}

			return project;
		}
	}

	/**
	 * Returns the job linked from the time tracking, loading it once and serving later calls from
	 * jobCache; a job that is not found gives null.
	 */
	protected Document getJob(Document timeTracking) {
		DocumentLink jobLink = timeTracking.documentLinkValue("Job");

		Document job = jobCache.get(jobLink);
		if (job == null) {
			try {
				job = application.load(jobLink);
				jobCache.put(jobLink, job);
			} catch (DataNotFoundException ex) {
				// missing job: null is returned
			}
		}

		return job;
	}

	/**
	 * Returns the job's Employee link, from employeeCache when it is known. Gives null for a null
	 * job link, for a job that can't be loaded and for a job without employee, and these cases are
	 * looked up again on each call.
	 */
	protected DocumentLink getEmployeeName(DocumentLink jobLink) {
		DocumentLink employeeName = employeeCache.get(jobLink);

		if (employeeName == null) {
			if (jobLink == null) {
				return null;
			}

			Document job = null;
			try {
				job = application.getDocument(jobLink);
			} catch (Exception ex) {
				application.handleException(ex);
			}
			if (job != null && !job.getValue("Employee").isNull()) {
				employeeName = job.documentLinkValue("Employee");
				employeeCache.put(jobLink, employeeName);
			}
		}

		return employeeName;
	}

	/**
	 * Returns the customer's Customer1 field, loaded with access control turned off; when loading
	 * fails, the caption of the link is used instead. Either result is cached, so each link is
	 * looked up only once.
	 */
	protected String getCustomerDescription(DocumentLink link) {
		String customerDescription = application.getCaption(link, false);

		if (customerDescriptions.containsKey(link)) {
			customerDescription = customerDescriptions.get(link);
		} else {
			Document customerDoc = null;
			try {
				link.setAccessControl(false);
				customerDoc = application.getDocument(link);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
			if (customerDoc != null) {
				customerDescription = customerDoc.stringValue("Customer1");
			}

			// Storing the fallback as well stops repeated failed loads for the same customer.
			customerDescriptions.put(link, customerDescription);
		}

		return customerDescription;
	}

	/**
	 * Values of one period of a time tracking, built in sortTimeTrackings and read by
	 * fillReportDocuments; the assessedTime argument is not kept.
	 */
	protected class TimeEntry {

		public Document customer;

		public Document project;

		public Document job;

		public Document employee;

		public double time;

		public double assessableTime;

		/**
		 * Estimated working time computed for the whole job within the report interval, not a
		 * share for this period.
		 */
		public double estimatedTime;

		public String note;

		public DateTime date;

		public Document occupation;

		public TimeEntry(Document customer, Document project, Document job,
				Document employee, double time, double assessableTime,
				double estimatedTime, double assessedTime, String note,
				DateTime date, Document occupation) {

			this.customer = customer;
			this.project = project;
			this.job = job;
			this.employee = employee;
			this.time = time;
			this.assessableTime = assessableTime;
			this.estimatedTime = estimatedTime;
			this.note = note;
			this.date = date;
			this.occupation = occupation;
		}
	}

	/**
	 * Writes a two-column table with label and value rows for customer names, project descriptions
	 * and planned project intervals, then a row of two blank cells. Each value joins its items
	 * with commas across all projects in collection order; for two projects A and B the
	 * description cell reads "A, B". If a customer can't be followed, its name is left out but the
	 * separator is still written.
	 */
	public TokenStream createHeader(CollectionDocument projects) {
		TokenStream stream = new TokenStream();

		Table headerInfo = new Table(2);

		String customerCaptions = "";
		String projectDescriptions = "";
		String projectIntervals = "";

		for (int p = 0; p < projects.getDocumentCount(); p++) {
			Document project = projects.getDocument(p);

			projectDescriptions += project.stringValue("Description");
			projectIntervals += project.dateValue("ProjectBeginDatePlanning")
					.getDateString()
					+ " - "
					+ project.dateValue("ProjectEndDatePlanning")
							.getDateString();

			Document customer = null;
			try {
				// A datastore error is logged and denied access is ignored; in both cases no
				// customer name is added.
				customer = project.followLink("Customer", false);
				customerCaptions += customer.stringValue("Customer1");
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (AccessException ex) {
				// do nothing
			}
			// Separators go only between projects, not after the last one.
			if (p < projects.getDocumentCount() - 1) {
				customerCaptions += ", ";
				projectDescriptions += ", ";
				projectIntervals += ", ";
			}
		}

		try {
			stream.write(headerInfo);

			SimpleCell cell = new SimpleCell(application.getCaption(
					"Document", "Customer description")
					+ ":");
			cell.setBold(true);
			stream.write(cell);

			cell = new SimpleCell(customerCaptions);
			stream.write(cell);

			cell = new SimpleCell(application.getCaption("Document",
					"Project description")
					+ ":");
			cell.setBold(true);
			stream.write(cell);

			cell = new SimpleCell(projectDescriptions);
			stream.write(cell);

			cell = new SimpleCell(application.getCaption("Document",
					"Project interval")
					+ ":");
			cell.setBold(true);
			stream.write(cell);

			cell = new SimpleCell(projectIntervals);
			stream.write(cell);

			cell = new SimpleCell("  ");
			stream.write(cell);

			cell = new SimpleCell("  ");
			stream.write(cell);

			// Closing the table ends it after eight cells, four rows of two.
			stream.close(headerInfo);
		} catch (FormatterException ex) {
			application.log(ex);
		}

		return stream;
	}

	@Override
	public void registerChart() {
		ChartRegistry.registerChart("AssessmentChart",
				"PerformProjectDetail_Customerwise", getClass());
	}

	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[2];
		samples[0] = application.getTemplate("Report_ProjectDetail_CustomerwiseCustomer");
		samples[1] = application.getTemplate("Report_ProjectDetail_CustomerwiseDetail");
		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return true;
	}

   @Override
   public void createSessionTemplates(Application application) {

      try {
         DocumentHelper dh = new DocumentHelper();

         dh.put("DocumentType=Report_ProjectDetail_CustomerwiseCustomer");
         dh.put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer");
         dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
         dh.put("FieldName=Process IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Process");
         dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job");
         // Type holds the label of sum lines and stays empty on group lines.
         dh.put("FieldName=Type IsKey=0 Type=STRING Descriptive=0");
         dh.put("FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
         dh.put("FieldName=DurationOfUse IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
         dh.put("FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");

         Document template = dh.getDocument(application);
         Templates.addSessionTemplate(application, "Default",
               createChartTemplate(template));
      } catch (DuplicateValueException ex) {
         application.log(ex);
      }

      try {
         DocumentHelper dh = new DocumentHelper();

         dh.put("DocumentType=Report_ProjectDetail_CustomerwiseDetail");
         dh.put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer");
         dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
         dh.put("FieldName=Process IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Process");
         dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job");
         dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee");
         dh.put("FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation");
         dh.put("FieldName=Note IsKey=0 Type=STRING Descriptive=0");
         dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
         dh.put("FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
         dh.put("FieldName=DurationOfUse IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
         dh.put("FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");

         Document template = dh.getDocument(application);
         Templates.addSessionTemplate(application, "Default",
               createChartTemplate(template));
      } catch (DuplicateValueException ex) {
         application.log(ex);
      }
   }

   @Override
   public void createGlobalTemplates() {
      // templates are created per session
   }
}
