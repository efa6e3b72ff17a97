/*
 * Builds a report of tracked working time: one block of detail lines per employee and top-level
 * project pair, each followed by a table of per-job totals. evaluate loads or filters finished
 * time trackings for the requested period. sortTimeTrackings then turns each tracked period into a
 * TimeEntry and stores it in projectTable by project and customer. fillReportDocuments reads that
 * table into sorted detail blocks, groupReportDocuments folds each block into per-job totals, and
 * createHeader builds the caption table printed above each block. The shared projectTable and the
 * period fields introBegin and introEnd must be filled in evaluate before these steps run, because
 * the steps read those fields rather than take them as arguments.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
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
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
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
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringList;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.AssessmentChart_ProjectDetail_Filter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The sortAccordingProject flag decides two things: the key order of the blocks, and whether each
 * block becomes one report or one report per employee.
 */
public class ProjectDetail_GroupedEmployeeProject extends AbstractReportBasedChart {

	protected static final String system = "System";

	/**
	 * Nested map from project link to customer link to time entries. sortTimeTrackings adds to it
	 * and fillReportDocuments reads it, so the two must run in that order.
	 */
	protected Hashtable<DocumentLink, Hashtable<DocumentLink, Vector<TimeEntry>>> projectTable = new Hashtable<DocumentLink, Hashtable<DocumentLink, Vector<TimeEntry>>>();

	/**
	 * Start of the requested period, taken from the "Start" parameter. It bounds the time tracking
	 * query, the job estimates computed in sortTimeTrackings and the header's time frame.
	 */
	private DateTime introBegin = null;

	/**
	 * End of the requested period, taken from the "End" parameter and used in the same places as
	 * introBegin, as the upper bound.
	 */
	private DateTime introEnd = null;

	/**
	 * When true (the default), blocks are keyed employee first and each block becomes one report
	 * with its own header. When false, blocks are keyed project first and each block is split into
	 * one report per employee, with only the first carrying the header.
	 */
	private boolean sortAccordingProject = true;

	/**
	 * Document types of the per-job sum lines and of the detail lines. They name the line
	 * documents created here as well as the session templates and report definitions fetched for
	 * them.
	 */
	private static final String chartDocumentTypeSum = "Report_ProjectDetail_GroupedEmployeeProjectSum";
	private static final String chartDocumentType = "Report_ProjectDetail_GroupedEmployeeProject";

	/**
	 * Registers no session templates, unlike the other two constructors.
	 */
	public ProjectDetail_GroupedEmployeeProject() {

	}

	/**
	 * Uses the chart name "ProjectDetail_GroupedProject" and keeps the default employee-first
	 * ordering.
	 */
	public ProjectDetail_GroupedEmployeeProject(Application application) {

		super(application, "ProjectDetail_GroupedProject");
		createSessionTemplates(application);
	}

	/**
	 * Same as the one-argument form, but the caller picks the block ordering and layout, and the
	 * chart name differs.
	 */
	public ProjectDetail_GroupedEmployeeProject(Application application, boolean sortAccordingProject) {

		super(application, "ProjectDetail_GroupedEmployeeProject");
		this.sortAccordingProject = sortAccordingProject;
		createSessionTemplates(application);
	}

	/**
	 * Runs the whole chart: it collects input data, builds detail and sum blocks, gives each its
	 * report definitions, and writes one compound report into the charts download directory,
	 * adding the files to result. Parse, application and I/O errors are logged and mark result
	 * invalid with the exception message, yet the method returns true in every case.
	 */
	@SuppressWarnings("unchecked")
	public boolean evaluate(Document parameters, ChartResult result) {

		// Stays false when the parameter is absent; the value is only passed on to the input
		// filter.
		boolean takeEmployeeUnit = false;

		if (parameters.hasValue("TakeEmployeeUnit")) {
			takeEmployeeUnit = parameters.booleanValue("TakeEmployeeUnit");
		}

		ChartInputDataFilter filter = new ChartInputDataFilter(application,
				new AssessmentChart_ProjectDetail_Filter(application, takeEmployeeUnit),
				Fullname.fullname("./config/charts/AssessmentChart_ProjectDetail.xml"));
		// The filter returns source collections by type; only the finished time trackings and the
		// "Customer" collection are used below.
		Map<String, CollectionDocument> data = filter.getSourceData(parameters, false);

		introBegin = parameters.dateValue("Start");
		introEnd = parameters.dateValue("End");

		CollectionDocument timeTrackings = data.get(DocumentType.TIME_TRACKING_DONE);
		// customers may be null, in which case sortTimeTrackings applies no customer filter.
		CollectionDocument customers = data.get("Customer");

		// Both branches below leave the time trackings in ascending Date order, so the first and
		// last documents later give the earliest and latest dates.
		Sorting sorting = new Sorting(application);
		sorting.sort("Date", true);

		// When the filter supplied no time trackings, all finished ones inside the optional bounds
		// are loaded. A bound that is null or holds a null date is left out, so missing Start and
		// End load every record.
		if (timeTrackings == null) {
			Query q = new Query();
			q.setDocumentType(DocumentType.TIME_TRACKING_DONE);
			q.setSpecialProperty("SQL_LoadAll", new Value(true));

			if (introBegin != null && !introBegin.isNull()) {
				q.add(Query.exp("Date", ">=", new Value(introBegin)));
			}

			if (introEnd != null && !introEnd.isNull()) {
				q.add(Query.exp("Date", "<=", new Value(introEnd)));
			}

			q.setSorting(sorting);
			timeTrackings = application.performQuery(q);
		} else {
			// When the filter did supply time trackings, they are narrowed to the same bounds in
			// memory with a query built for the time bit type, then sorted.
			Query q = Query.create(DocumentType.TIME_BIT);

			if (introBegin != null && !introBegin.isNull()) {
				q.add(Query.exp("Date", ">=", new Value(introBegin)));
			}

			if (introEnd != null && !introEnd.isNull()) {
				q.add(Query.exp("Date", "<=", new Value(introEnd)));
			}

			timeTrackings = timeTrackings.filterDocuments(q);
			timeTrackings.sort(sorting.getComparator(application));
		}

		// Must run before fillReportDocuments, which reads only the projectTable this call fills.
		sortTimeTrackings(timeTrackings, customers);

		// begin and end stay null when no time tracking matched.
		DateTime begin = null;
		DateTime end = null;
		if (timeTrackings.getDocumentCount() != 0) {
			begin = timeTrackings.getDocument(0).dateTimeValue("Date");
			end = timeTrackings.getDocument(timeTrackings.getDocumentCount() - 1).dateTimeValue("Date");
		}

		CollectionDocument[] reportData = fillReportDocuments(begin, end);
		// sumData has the same length as reportData, so index i of both refers to the same block.
		CollectionDocument[] sumData = groupReportDocuments(reportData);

		int max = reportData.length;
		ReportDefinition[] reportDefinitionSum = new ReportDefinition[max];
		ReportDefinition[] reportDefinition = new ReportDefinition[max];

		// Each block gets its own detail definition and sum definition, both fetched with the
		// chart's parameters.
		for (int i = 0; i < max; i++) {
			reportDefinitionSum[i] = getReportDefinition(chartDocumentTypeSum, this.chartParameters);
			reportDefinition[i] = getReportDefinition(chartDocumentType, this.chartParameters);

			String title1 = application.getCaption("Chart", "Sum assessable time grouped");
			String title2 = application.getCaption("Chart", "Assessable time grouped");

			// The template comes from the block's first line, or is built from that line when it
			// has none. An empty block keeps the definition's own template.
			if (reportData[i].getDocumentCount() > 0) {

				Document line = reportData[i].getDocument(0);
				DocumentTemplate template = line.getTemplate();
				if (template == null) {
					template = createChartTemplate(line);
				}
				reportDefinition[i].setTemplate(template);
			}

			if (sumData[i].getDocumentCount() > 0) {

				Document line = sumData[i].getDocument(0);
				DocumentTemplate template = line.getTemplate();
				if (template == null) {
					template = createChartTemplate(line);
				}

				reportDefinitionSum[i].setTemplate(template);
			}

			reportDefinitionSum[i].setTitle(title1);

			reportDefinition[i].setTitle(title2);

		}

		OutputFormat format = OutputFormat.DEFAULT;
		try {
			// A Display name that OutputFormat cannot resolve throws ClassNotFoundException, which
			// is logged and falls back to DEFAULT. CHART is also replaced by DEFAULT.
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

		// Reports go into the first downloadable charts directory. Links use the servlet URL when
		// running as a servlet; otherwise they use the ApplicationURL system property, turned into
		// a string.
		String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
		String outputDirectory = fileNames[0];
		String urlBase = null;
		if (application instanceof ServletApplication) {
			urlBase = ((ServletApplication) application).getServletURL();
		} else {
			urlBase = "" + application.getSystemProperty("ApplicationURL");
		}

		try {
			CompoundReport compoundReport = new CompoundReport("");
			// SinglePagePerReport is false unless the parameter is present and true.
			compoundReport.setSinglePagePerReport((parameters.hasValue("SinglePagePerReport")
					&& parameters.booleanValue("SinglePagePerReport")) ? true : false);
			// With no blocks, nothing is generated and result receives no files.
			if (reportData.length > 0) {

				for (int i = 0; i < reportData.length; i++) {

					TokenStream header = createHeader(reportData[i], introBegin, introEnd);

					CollectionDocument timeData = reportData[i];
					FormatingReport report = null;

					if (sortAccordingProject) {
						report = (FormatingReport) Report.createReport(reportDefinition[i], timeData, format, urlBase,
								parameters);
						// The definition's own header tokens are evaluated and flushed into the
						// generated header. A FormatterException is ignored, which leaves the
						// generated header as built.
						Block b = report.getReportHeader();
						if (b != null) {
							try {
								TokenStream ts = b.evaluate(null);
								ts.flush(header);
							} catch (FormatterException ex) {
							}
						}

						report.setReportHeader(header);
						compoundReport.add(report, true);
					} else {
						// Each employee's lines become a separate report from the same definition.
						// Only the first gets the block header and is added with true; the later
						// ones are added with false.
						CollectionDocument[] employeeData = splitEmployeeData(timeData);

						for (int e = 0; e < employeeData.length; e++) {
							report = (FormatingReport) Report.createReport(reportDefinition[i], employeeData[e], format,
									urlBase, parameters);

							if (e < 1) {
								Block b = report.getReportHeader();
								if (b != null) {
									try {
										TokenStream ts = b.evaluate(null);
										ts.flush(header);
									} catch (FormatterException ex) {
									}
								}

								report.setReportHeader(header);
								compoundReport.add(report, true);
							} else {
								compoundReport.add(report, false);
							}

						}
					}

					// The block's sum table is added after its detail report or reports.
					FormatingReport reportSum = (FormatingReport) Report.createReport(reportDefinitionSum[i], sumData[i],
							format, urlBase, parameters);
					compoundReport.add(reportSum, false);
				}

				// The footer holds the chart's default parameter listing followed by the compound
				// report's existing footer tokens. A failure here is logged and the report is
				// still generated.
				try {
					TokenStream parameterInfo = new TokenStream();
					ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
					Block b = compoundReport.getReportFooter();
					if (b != null) {
						TokenStream ts = b.evaluate(null);
						ts.flush(parameterInfo);
					}
					compoundReport.setReportFooter(parameterInfo);
				} catch (BaseException ex) {
					application.log(ex);
				}

				result.addFiles(compoundReport.generate(outputDirectory));
			}

		} catch (ParseException ex) {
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
	 * Groups a block's lines by their Employee value. Lines keep their input order within a group,
	 * but the groups come out in HashMap iteration order, not sorted. Example: lines for A, B, A
	 * give two collections, A with two lines and B with one, in either order.
	 */
	private CollectionDocument[] splitEmployeeData(CollectionDocument timeData) {
		Map<Value, List<Document>> employeeDataMap = new HashMap<Value, List<Document>>();
		Document line;
		Value employee;
		for (int i = 0; i < timeData.getDocumentCount(); i++) {
			line = timeData.getDocument(i);
			employee = line.getValue("Employee");
			List<Document> employeeLines = new ArrayList<Document>();
			if (employeeDataMap.containsKey(employee)) {
				employeeLines = employeeDataMap.get(employee);
			}
			employeeLines.add(line);
			employeeDataMap.put(employee, employeeLines);
		}

		CollectionDocument[] employeeData;
		int max = employeeDataMap.size();
		int index = 0;
		employeeData = new CollectionDocument[max];
		List<Document> employeeLines;
		Iterator<Value> iterator = employeeDataMap.keySet().iterator();
		while (iterator.hasNext()) {
			employeeLines = employeeDataMap.get(iterator.next());
			employeeData[index] = new CollectionDocumentImpl(application, false);
			for (int empIdex = 0; empIdex < employeeLines.size(); empIdex++) {
				employeeData[index].addDocument(employeeLines.get(empIdex));
			}
			index++;
		}
		return employeeData;
	}

	/**
	 * Folds each detail block into one sum line per job, adding up DurationOfUse and
	 * AssessableTime, then sorts the sum lines by Job in ascending order.
	 */
	protected CollectionDocument[] groupReportDocuments(CollectionDocument[] reportData) {

		CollectionDocument[] sumData;
		int max = reportData.length;
		sumData = new CollectionDocument[max];

		for (int blockIndex = 0; blockIndex < max; blockIndex++) {
			CollectionDocument data = reportData[blockIndex];
			Map<String, Document> groupMap = new HashMap<String, Document>();
			Document lineDoc;

			for (int lineIndex = 0; lineIndex < data.getDocumentCount(); lineIndex++) {
				lineDoc = data.getDocument(lineIndex);
				// jobKey stays null when the job link cannot be resolved; all such lines share the
				// null key and are summed together.
				String jobKey = null;

				try {
					jobKey = Links.getFirstKey(application, lineDoc.documentLinkValue("Job"));
				} catch (DataNotFoundException ex) {
					application.log(ex);
				}

				// A fresh sum line is built for every detail line, but it is dropped when the job
				// already has one. So Project, Job, Employee, Customer and EstimatedTime come from
				// the first line seen for that job.
				Document groupLineDoc = application.create(chartDocumentTypeSum);
				groupLineDoc.setValue("Project", lineDoc.getValue("Project"));
				groupLineDoc.setValue("Job", lineDoc.getValue("Job"));
				groupLineDoc.setValue("Employee", lineDoc.getValue("Employee"));
				groupLineDoc.setValue("Customer", lineDoc.getValue("Customer"));
				groupLineDoc.setValue("EstimatedTime", lineDoc.getValue("EstimatedTime"));

				if (groupMap.containsKey(jobKey)) {
					groupLineDoc = groupMap.get(jobKey);
				}

				// Example: after the first line leaves a running 2.0 and 1.5, a second line of the
				// same job with 3.0 and 3.0 gives totals of 5.0 and 4.5.
				groupLineDoc.setValue("DurationOfUse",
						groupLineDoc.doubleValue("DurationOfUse") + lineDoc.doubleValue("DurationOfUse"));
				groupLineDoc.setValue("AssessableTime",
						groupLineDoc.doubleValue("AssessableTime") + lineDoc.doubleValue("AssessableTime"));

				groupMap.put(jobKey, groupLineDoc);
			}

			sumData[blockIndex] = new CollectionDocumentImpl(application, false);
			Iterator iterator = groupMap.keySet().iterator();
			while (iterator.hasNext()) {
				sumData[blockIndex].addDocument(groupMap.get(iterator.next()));
			}

			Sorting sorting = new Sorting(application);
			sorting.sort("Job", true);
			sumData[blockIndex].sort(sorting.getComparator(application));
		}

		return sumData;
	}

	/**
	 * Turns projectTable into detail blocks, one CollectionDocument per distinct key of employee
	 * display name and top project caption, returned in the TreeMap's key order. Projects, then
	 * customers within a project, then jobs within a customer are each visited in the
	 * application's descriptive sort order, and lines inside a block follow that nesting. Entries
	 * of one job keep the order in which sortTimeTrackings added them.
	 */
	protected CollectionDocument[] fillReportDocuments(DateTime begin, DateTime end) {

		Document line = null;
		Enumeration projectNames = projectTable.keys();

		ValueList p = new ValueListImpl(application);
		while (projectNames.hasMoreElements()) {
			DocumentLink projectName = (DocumentLink) projectNames.nextElement();
			p.add(new Value(projectName));
		}
		p.sort(application.getDescriptiveSorting());

		SortedMap<SimpleCompoundComparable, List<Document>> employeeProjectsMap = new TreeMap<SimpleCompoundComparable, List<Document>>();

		// sort by Employee=>project (default): sortedKey = employeeName_projectName);
		// sort by project => Employee: sortedKey = projectName_employeeName);
		for (int i = 0; i < p.size(); i++) {
			DocumentLink project = p.get(i).documentLinkValue();
			Hashtable customerTable = projectTable.get(project);
			Enumeration customerNames = customerTable.keys();

			ValueList c = new ValueListImpl(application);
			while (customerNames.hasMoreElements()) {
				DocumentLink customer = (DocumentLink) customerNames.nextElement();
				c.add(new Value(customer));
			}
			c.sort(application.getDescriptiveSorting());

			for (int j = 0; j < c.size(); j++) {
				DocumentLink customer = c.get(j).documentLinkValue();
				Vector elements = (Vector) customerTable.get(customer);

				// Entries under one project and customer are regrouped by job link before lines
				// are emitted.
				Hashtable<DocumentLink, Vector<TimeEntry>> jobs = new Hashtable<DocumentLink, Vector<TimeEntry>>();
				for (int k = 0; k < elements.size(); k++) {
					TimeEntry entry = (TimeEntry) elements.elementAt(k);
					DocumentLink jobLink = new DocumentLink(entry.job);
					Vector<TimeEntry> jobEntries = jobs.get(jobLink);

					if (jobEntries == null) {
						jobEntries = new Vector<TimeEntry>();
						jobs.put(jobLink, jobEntries);
					}

					jobEntries.addElement(entry);
				}

				Enumeration jobNames = jobs.keys();

				ValueList jobList = new ValueListImpl(application);
				while (jobNames.hasMoreElements()) {
					DocumentLink job = (DocumentLink) jobNames.nextElement();
					jobList.add(new Value(job));
				}
				jobList.sort(application.getDescriptiveSorting());

				for (int k = 0; k < jobList.size(); k++) {

					DocumentLink job = jobList.get(k).documentLinkValue();
					Vector timeEntries = jobs.get(job);

					for (int m = 0; m < timeEntries.size(); m++) {
						TimeEntry entry = (TimeEntry) timeEntries.elementAt(m);
						String employeeName = entry.employee.getDisplayName(false);
						// projectName is the caption of the entry project's TopProject link.
						// Sub-projects of one top project therefore fall into the same block,
						// while each line's Project field keeps the direct project.
						String projectName = application.getCaption(entry.project.documentLinkValue("TopProject"));

						line = application.create(chartDocumentType);
						line.setValue("Project", new Value(project));
						line.setValue("Customer", new Value(customer));

						line.setValue("Job", new Value(job));
						// The Employee field is taken from the time entry, the employee its
						// lines are grouped by.
						line.setValue("Employee", new Value(new DocumentLink(entry.employee)));
						line.setValue("DurationOfUse", new Value(entry.time));
						line.setValue("AssessableTime", new Value(entry.assessableTime));
						line.setValue("Note", new Value(entry.note));
						line.setValue("Date", new Value(entry.date));

						// EstimatedTime is set only on the first entry of each job under this
						// project and customer, so the estimate appears once there rather than on
						// every line.
						if (m == 0) {
							line.setValue("EstimatedTime", new Value(entry.estimatedTime));
						}

						line.setValue("InternalNote", new Value(entry.internalNote));

						List<Document> entriesList = new ArrayList<Document>();
						// Example: employee E1 on top project P2 and employee E2 on P1 give keys
						// (E1, P2) and (E2, P1), so E1's block comes first by default. With the
						// flag off the keys become (P2, E1) and (P1, E2), and P1's block comes
						// first.
						SimpleCompoundComparable scc = new SimpleCompoundComparable(employeeName, projectName);

						if (!sortAccordingProject) {
							scc = new SimpleCompoundComparable(projectName, employeeName);
						}

						// Lines with equal names join one block even when they come from different
						// projects or customers.
						if (employeeProjectsMap.containsKey(scc)) {
							entriesList = employeeProjectsMap.get(scc);
						}
						entriesList.add(line);
						employeeProjectsMap.put(scc, entriesList);
					}
				}
			}
		}

		int size = employeeProjectsMap.size();
		int i = 0;

		CollectionDocument[] result = new CollectionDocument[size];

		SimpleCompoundComparable scc;
		List entries;
		Iterator iterator = employeeProjectsMap.keySet().iterator();
		while (iterator.hasNext()) {
			scc = (SimpleCompoundComparable) iterator.next();
			entries = employeeProjectsMap.get(scc);

			result[i] = new CollectionDocumentImpl(application, false);
			Iterator iterator2 = entries.iterator();
			while (iterator2.hasNext()) {
				result[i].addDocument((Document) iterator2.next());
			}
			i++;
		}

		return result;
	}

	/**
	 * For each grouped time tracking, resolves the project, job, employee and the job's estimate
	 * once, then adds one TimeEntry per period to projectTable under its project and customer.
	 * Dropped along the way: periods with zero or negative hours, entries without a project, and,
	 * when customers is given, entries whose customer link is not in it. Reads introBegin and
	 * introEnd, so evaluate must set them first.
	 */
	protected void sortTimeTrackings(CollectionDocument timeTrackings, CollectionDocument customers) {
		Map projectCache = new HashMap();
		Map employeeCache = new HashMap();
		Map<String, Document> customerCache = new HashMap<String, Document>();
		Map<String, Double> estimatedTimeMap = new HashMap<String, Double>();
		Map<DocumentLink, Document> jobCache = new HashMap<DocumentLink, Document>();

		Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings(timeTrackings);

		for (TimeTracking ttUtil : timeTrackingUtils) {
			// The first time bit stands for the whole tracking when the job, project and employee
			// are resolved.
			Document timeTracking = ttUtil.getTimeBit(0);

			String jobKey = null;
			try {
				jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
			} catch (DataNotFoundException ex) {
			}

			Document project = TimeTracking.getProject(timeTracking, projectCache);
			Document job = getJob(timeTracking, jobCache);
			Document employee = TimeTracking.getEmployee(timeTracking, employeeCache);

			// The estimate is cached per job key for the requested period. On DatastoreException
			// it stays 0 for this tracking and is not cached, so the next tracking of that job
			// tries again.
			double estimatedTime = 0;
			try {
				if (estimatedTimeMap.containsKey(jobKey)) {
					estimatedTime = estimatedTimeMap.get(jobKey);
				} else {
					estimatedTime = new Job(job).getEstimatedWorkingTime(introBegin, introEnd);
					estimatedTimeMap.put(jobKey, estimatedTime);
				}
			} catch (DatastoreException ex) {
				application.handleException(ex);
			}

			for (int period = 0; period < ttUtil.getPeriodCount(); period++) {

				double time = ttUtil.getPeriod(period).getHours();
				if (time <= 0) {
					continue;
				}

				double assessableTime = ttUtil.getAssessableTime(period);
				String note = ttUtil.getNote(period);
				String internalNote = ttUtil.getInternalNote(period);

				DocumentLink customerLink = ttUtil.getCustomer(period);
				Document customer = null;

				// Without a customer on the period, the project's customer is used, cached by job
				// key. A null result (no project, access denied or datastore error) is cached too,
				// so it is not looked up again.
				if (customerLink == null) {
					if (customerCache.containsKey(jobKey)) {
						customer = customerCache.get(jobKey);
					} else {

						if (project != null) {
							try {
								customer = project.followLink("Customer", false);
							} catch (AccessException ex) {
							} catch (DatastoreException ex) {
								application.log(ex);
							}

						}

						customerCache.put(jobKey, customer);
					}
					customerLink = new DocumentLink(customer);
				} else {
					// A stated customer link is loaded directly. On failure the customer document
					// stays null, while the link is still used for filtering and grouping.
					try {
						customer = application.getDocument(customerLink);
					} catch (Exception ex) {
						application.handleException(ex);
					}
				}
				if (customers == null || customers.getCollection().contains(new Value(customerLink))) {
					double assessedTime = 0;

					TimeEntry entry = new TimeEntry(customer, project, job, employee, time, assessableTime,
							estimatedTime, assessedTime, note, timeTracking.dateTimeValue("Date"), internalNote);

					if (project != null) {
						DocumentLink projectLink = new DocumentLink(project);
						Hashtable<DocumentLink, Vector<TimeEntry>> customerTable = projectTable.get(projectLink);
						if (customerTable == null) {
							customerTable = new Hashtable<DocumentLink, Vector<TimeEntry>>();
							projectTable.put(projectLink, customerTable);
						}

						Vector vector = (Vector) customerTable.get(customerLink);
						Vector<TimeEntry> entries = vector;
						if (entries == null) {
							entries = new Vector<TimeEntry>();
							customerTable.put(customerLink, entries);
						}
						entries.add(entry);
					}
				}
			}
		}
	}

	/**
	 * Loads the job linked from the tracking, remembered in jobCache. A job that cannot be found
	 * returns null and is not cached, so later calls try to load it again.
	 */
	protected Document getJob(Document timeTracking, Map<DocumentLink, Document> jobCache) {

		DocumentLink jobLink = timeTracking.documentLinkValue("Job");

		Document job = jobCache.get(jobLink);

		if (job == null) {
			try {
				job = application.load(jobLink);
				jobCache.put(jobLink, job);
			} catch (DataNotFoundException ex) {

			}
		}

		return job;
	}

	/**
	 * Builds the caption table shown above a block: a bold title, three blank cells, then label
	 * and value cells for employee, time frame, customer, project and commission type. Values come
	 * from the block's first line, or from a new empty detail line when the block is empty, which
	 * leaves them blank. Lookup failures are swallowed and leave that value empty; a
	 * FormatterException is logged and the stream is returned as far as it was written.
	 */
	public TokenStream createHeader(CollectionDocument reportData, DateTime begin, DateTime end) {

		TokenStream stream = new TokenStream();
		Table footerInfo = new Table(2);
		footerInfo.setAlign((byte) 1);
		Document line = application.create(chartDocumentType);
		if (reportData.getDocumentCount() > 0) {

			line = reportData.getDocument(0);

		}
		try {
			stream.write(footerInfo);
			SimpleCell cell = new SimpleCell(
					application.getCaption("Document", "ProjectDetail_GroupedEmployeeProject"));
			cell.setFontSize(14);
			cell.setBold(true);
			stream.write(cell);
			cell = new SimpleCell(" ");
			stream.write(cell);
			cell = new SimpleCell(" ");
			stream.write(cell);
			cell = new SimpleCell(" ");
			stream.write(cell);

			cell = new SimpleCell(application.getCaption("Document", "Employee") + ":");
			cell.setFontSize(12);
			cell.setBold(true);
			stream.write(cell);
			String employeeName = "";

			// In the default mode the first line's employee is shown. Otherwise every distinct
			// display name in the block is listed once, in first-seen order, joined by ", ".
			if (sortAccordingProject) {
				if (!line.getValue("Employee").isNull()) {
					try {
						Document employeeDoc;

						employeeDoc = line.followLink("Employee", false);

						if (employeeDoc != null) {
							employeeName = employeeDoc.getDisplayName(false);
						}
					} catch (DatastoreException ex) {
					} catch (AccessException ex) {
					}

				}
			} else {
				Set<String> emps = new HashSet<String>();
				List<String> empsList = new ArrayList<String>();

				for (int i = 0; i < reportData.getDocumentCount(); i++) {
					Document lineDoc = reportData.getDocument(i);
					Document employeeDoc;
					try {
						employeeDoc = lineDoc.followLink("Employee", false);
						if (employeeDoc != null) {
							final String name = employeeDoc.getDisplayName(false);
							if (!emps.contains(name)) {
								emps.add(name);
								empsList.add(name);
							}
						}
					} catch (DatastoreException ex) {
					} catch (AccessException ex) {
					}
				}

				StringList namesList = new StringList(empsList, ", ");
				employeeName = namesList.toString();
			}

			cell = new SimpleCell(employeeName);
			cell.setFontSize(12);
			stream.write(cell);

			cell = new SimpleCell(application.getCaption("Document", "Time frame") + ":");
			cell.setFontSize(12);
			cell.setBold(true);
			stream.write(cell);

			// Example: with both bounds the value reads "begin - end", with only an end it reads "
			// - end", and with neither it is empty.
			String timeFrame = "";
			if (begin != null) {
				timeFrame += begin.getDateString();
			}

			if (end != null) {
				timeFrame += " - " + end.getDateString();
			}

			cell = new SimpleCell(timeFrame);
			cell.setFontSize(12);
			stream.write(cell);

			cell = new SimpleCell(application.getCaption("Chart", "Customer") + ":");
			cell.setFontSize(12);
			cell.setBold(true);
			stream.write(cell);

			String customerName = "";

			if (!line.getValue("Customer").isNull()) {
				try {
					Document customerDoc = line.followLink("Customer", false);
					if (customerDoc != null) {
						customerName = customerDoc.getDisplayName(false);
					}
				} catch (DatastoreException ex) {
				} catch (AccessException ex) {
				}

			}

			cell = new SimpleCell(customerName);
			cell.setFontSize(12);
			stream.write(cell);

			cell = new SimpleCell(application.getCaption("Document", "Project") + ":");
			cell.setFontSize(12);
			cell.setBold(true);
			stream.write(cell);

			String projectName = "";

			if (!line.getValue("Project").isNull()) {
				try {
					Document projectDoc = line.followLink("Project", false);
					if (projectDoc != null) {
						projectName = projectDoc.getDisplayName(false);
					}
				} catch (DatastoreException ex) {
				} catch (AccessException ex) {
				}
			}

			cell = new SimpleCell(projectName);
			cell.setFontSize(12);
			stream.write(cell);

			cell = new SimpleCell(application.getCaption("Document", "TypeCommision") + ":");
			cell.setFontSize(12);
			cell.setBold(true);
			stream.write(cell);

			// The commission type is shown as the caption of its stored value in the
			// Value.TypeCommision context, and stays empty when the project has none.
			String projectTypeCom = "";

			if (!line.getValue("Project").isNull()) {
				try {
					Document projectDoc = line.followLink("Project", false);
					if (projectDoc != null) {
						if (!projectDoc.getValue("TypeCommision").isNull()) {
							projectTypeCom = application.getCaption("Value.TypeCommision",
									projectDoc.stringValue("TypeCommision"));
						}

					}
				} catch (DatastoreException ex) {
				} catch (AccessException ex) {
				}
			}

			cell = new SimpleCell(projectTypeCom);
			cell.setFontSize(12);

			stream.write(cell);

			stream.close(footerInfo);

		} catch (FormatterException ex) {
			application.log(ex);
		}

		return stream;
	}

	/**
	 * One tracked period with its resolved documents, hours, assessable hours, the job's estimate
	 * for the period, notes and tracking date. It is the element type of projectTable's innermost
	 * vectors.
	 */
	protected class TimeEntry {

		public Document customer;
		public Document project;
		public Document job;
		public Document employee;
		public double time;
		public double assessableTime;
		public double estimatedTime;
		public String note;
		public DateTime date;
		public String internalNote;

		public TimeEntry(Document customer, Document project, Document job, Document employee, double time,
				double assessableTime, double estimatedTime, double assessedTime, String note, DateTime date,
				String internalNote) {
			super();
			this.customer = customer;
			this.project = project;
			this.job = job;
			this.employee = employee;
			this.time = time;
			this.assessableTime = assessableTime;
			this.estimatedTime = estimatedTime;

			this.note = note;
			this.date = date;
			this.internalNote = internalNote;
		}
	}

	/**
	 * Registers this class under the AssessmentChart group with the key
	 * PerformProjectDetail_GroupedEmployeeProject.
	 */
	@Override
	public void registerChart() {
		ChartRegistry.registerChart("AssessmentChart", "PerformProjectDetail_GroupedEmployeeProject",
				getClass());
	}

	public byte getType() {
		return 2;
	}

	/**
	 * The sum template comes first and the detail template second.
	 */
	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[2];
		samples[0] = application.getTemplate(chartDocumentTypeSum);
		samples[1] = application.getTemplate(chartDocumentType);
		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	/**
	 * Defines the field layout of both line types as session templates under "Default". The sum
	 * type holds the four links and three durations; the detail type adds Note, Date and
	 * InternalNote. Both are built in one try block, so a DuplicateValueException from the first
	 * stops the second from being registered.
	 */
	@Override
	public void createSessionTemplates(Application application) {

		Document template;

		try {
			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType=" + chartDocumentTypeSum);
			dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
			dh.put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer");
			dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job");
			dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee");
			dh.put("FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=DurationOfUse IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			template = dh.getDocument(application);
			Templates.addSessionTemplate(application, "Default", createChartTemplate(template));

			dh = new DocumentHelper();
			dh.put("DocumentType=" + chartDocumentType);
			dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
			dh.put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer");
			dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job");
			dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee");
			dh.put("FieldName=Note IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
			dh.put("FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=DurationOfUse IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=InternalNote IsKey=0 Type=STRING Descriptive=0");
			template = dh.getDocument(application);
			Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
		} catch (DuplicateValueException ex) {
			application.log(ex);
		}
	}

	@Override
	public void createGlobalTemplates() {

	}
}
