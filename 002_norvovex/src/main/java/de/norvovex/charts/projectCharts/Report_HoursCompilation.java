/*
 * Builds an hours report for each top project from completed time trackings. evaluate reads the
 * filter parameters, resolves employees and projects, and calls fillReportDocuments. That method
 * queries the trackings and builds job sums, one detail line per tracking, and weekly employee
 * sums. These three collections keep a fixed array order (job sums, details, employee sums), which
 * the report definitions, createReportSamples and evaluate all rely on. evaluate then renders each
 * top project's three reports into one compound report, with a project and week header on the
 * first, and writes the files into the chart output directory.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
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
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.employeeCharts.TimeChartFilter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.TimeTracking;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Report_HoursCompilation extends AbstractReportBasedChart {

	/**
	 * Document type name handed to the superclass by the Application constructor.
	 */
	private static final String chartDocumentType = "HoursCompilation";

	/**
	 * Number of sub-reports and length of every per-project array; indices 0, 1 and 2 are job
	 * sums, details and employee sums throughout the class.
	 */
	private static final int max = 3;

	/**
	 * Performs no setup; session templates are only created through the Application constructor.
	 */
	public Report_HoursCompilation() {
	}

	/**
	 * Creates the three line templates right after the superclass is set up, so the
	 * application.create calls in fillReportDocuments can find them.
	 */
	public Report_HoursCompilation(Application application) {
		super(application, chartDocumentType);
		createSessionTemplates(application);
	}

	/**
	 * Always returns true; failures while building or writing the reports are reported through
	 * result.setValid(false) and an error message instead.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		boolean takeEmployeeUnit = 
				parameters.booleanValue("TakeEmployeeUnit");
		ChartInputDataFilter filter = new ChartInputDataFilter(
				application, new TimeChartFilter(application, takeEmployeeUnit), 
				application.fullname("./config/charts/Empty.xml"));

		Map<String, CollectionDocument> data = 
				filter.getSourceData(parameters);
		
		// Start and End stay null when the parameter is empty, which leaves that side of the date
		// range open in the query and the header.
		DateTime begin = null;
		
		if (!parameters.getValue("Start").isNull()) {
			begin = parameters.dateValue("Start");
		}
		
		DateTime end = null;
		
		if (!parameters.getValue("End").isNull()) {
			end = parameters.dateValue("End");
		}
		
		CollectionDocument employees = data.get("Employee");
		CollectionDocument projects = data.get("Project");
		if (projects != null) {
			// Sub-projects are added so that trackings booked on them also match the project
			// restriction.
			projects = projectile.addSubProjects(projects);
		}
		
		// With neither employees nor projects selected, every employee matching the Active
		// expression is queried, sorted by Employee, and projects becomes empty so no project
		// restriction is applied. With only projects selected, the empty employee collection means
		// no employee restriction.
		if (employees == null) {
			if (projects == null) {
				Query q = new Query();
				q.setDocumentType("Employee");
				q.addQueryExpression(new QueryExpression("Active", 
						(byte) 0, new Value(true)));
				
				Sorting sorting = new Sorting(application);
				sorting.sort("Employee", true);
				q.setSorting(sorting);

				employees = application.performQuery(q);
				projects = new CollectionDocumentImpl(application);
			}
			else {
				employees = new CollectionDocumentImpl(application);
			}
		}
		
		Map<DocumentLink, CollectionDocument[]> results = 
				fillReportDocuments(employees, projects, begin, end);
		
		// The report definitions are built once and shared by all top projects; only the first
		// key's data is inspected to pick their templates.
		ReportDefinition[] reportDefinition = new ReportDefinition[max];
		Iterator<DocumentLink> iterator = results.keySet().iterator();
		
		if (iterator.hasNext()) {
			CollectionDocument[] reportData = results.get(iterator.next());
			for (int i = 0; i < max; i++) {
				if (i == 0) {
					//JobSum
					reportDefinition[i] = getReportDefinition(
							"HoursCompilation_JobSum", parameters);
				}
				else if (i == 1) {
					//Detail
					reportDefinition[i] = getReportDefinition(
							"HoursCompilation_Detail", parameters);
				}
				else if (i == 2) {
					//Employee Sum
					reportDefinition[i] = getReportDefinition(
							"HoursCompilation_EmployeeSum", parameters);
				}	
				// A template is set only when that collection has a line to take it from;
				// otherwise the definition keeps whatever getReportDefinition gave it. If a line
				// has no template of its own, one is built from it.
				if (reportData[i].getDocumentCount() > 0) {
					Document line = reportData[i].getDocument(0);
					DocumentTemplate template = line.getTemplate();
					if (template == null) {
						template = createChartTemplate(line);
					}
					reportDefinition[i].setTemplate(template);
				}
			}
		}
		
		// The CHART format cannot be used for these tabular reports and is mapped to DEFAULT; an
		// unknown Display name is logged and also falls back to DEFAULT.
		OutputFormat format = OutputFormat.DEFAULT;
		try {
			if (!parameters.getValue("Display").isNull()) {
				format = OutputFormat.forName(parameters.stringValue("Display"));
				if (format == OutputFormat.CHART) {
					format = OutputFormat.DEFAULT;
				}
			}
		}
		catch (ClassNotFoundException ex) {
			application.log(ex);
			format = OutputFormat.DEFAULT;
		}
		
		
		// Only the first directory returned is used as the output target.
		String[] fileNames = application.getDownloadableDirectories(
						"./charts", "$charts", true);
		String outputDirectory = fileNames[0];
		String urlBase = null;
		
		// Links in the reports are based on the servlet URL when running as a servlet, otherwise
		// on the ApplicationURL system property.
		if (application instanceof ServletApplication) {
			urlBase = ((ServletApplication) application).getServletURL();
		}
		else {
			urlBase = "" + application.getSystemProperty("ApplicationURL");
		}
		try {
			// With no trackings there are no keys, so no compound report is generated and no files
			// are added.
			if (results.size() > 0) {
				String title = null;
				if (parameters.hasValue("ShowTitle") && parameters.booleanValue("ShowTitle")) {
					title = application.getCaption("Document", getName());
				}
				CompoundReport compoundReport = new CompoundReport(title);
				compoundReport.setSinglePagePerReport(
                        parameters.hasValue("SinglePagePerReport") &&
                        parameters.booleanValue("SinglePagePerReport"));
				Iterator<DocumentLink> iterator1 = results.keySet().iterator();
				while (iterator1.hasNext()) {
				    DocumentLink topProjectLink = iterator1.next();
					CollectionDocument[] reportData = results.get(topProjectLink);
					
					// Each top project contributes its three reports in array order, so
					// reportDefinition[i] always pairs with the collection of the same kind.
					for (int i = 0; i < max; i++) {
						FormatingReport report = (FormatingReport)
								Report.createReport(reportDefinition[i], 
								reportData[i],
								format, 
								urlBase, 
								parameters);



						// The footer starts with the default parameter info, then the content of
						// the definition's own footer is appended before it replaces that footer.
						TokenStream parameterInfo = new TokenStream();
						ChartUtils.createDefaultParameterInfo(
								this).format(application, parameterInfo);
						Block reportFooter = report.getReportFooter();
						if (reportFooter != null) {
							reportFooter.evaluate(null).flush(parameterInfo);
						}
						// Only the job-sum report gets the header with the project caption and
						// calendar weeks, placed before any page header content from the
						// definition.
						if (i == 0) {
							TokenStream header = createHeader(topProjectLink,
									begin, end);
							Block reportHeader = report.getPageHeader();
							if (reportHeader != null) {
								reportHeader.evaluate(null).flush(header);
							}
							report.setPageHeader(header);
						}

						report.setReportFooter(parameterInfo);

						// The first report of each top project is added with true and the other
						// two with false.
						if (i < 1)
							compoundReport.add(report, true);
						else
							compoundReport.add(report, false);
					}
				}
	    		result.addFiles(compoundReport.generate(
						outputDirectory));
			}
		}
		catch (ParseException ex) {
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
		catch (BaseException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
		}
		return true;
	}
	
	/**
	 * Returns a map from top project link to three collections, indexed as in max. Trackings are
	 * restricted to the date range (inclusive on both ends), to the given employees and to the
	 * given projects. An empty employee collection or a null or empty project collection adds no
	 * restriction on that side.
	 */
	protected Map<DocumentLink, CollectionDocument[]> fillReportDocuments(
			CollectionDocument employees, CollectionDocument projects, 
			DateTime begin, DateTime end) {
		Query query = new Query();
		// Access control is switched off for this query, so trackings are not filtered by the
		// caller's rights.
		query.setAccessControl(false);
		query.setDocumentType(DocumentType.TIME_TRACKING_DONE);
		if (begin != null) {
			query.add(Query.exp("Date", ">=", new Value(begin)));
		}
		if (end != null) {
			query.add(Query.exp("Date", "<=", new Value(end)));
		}
		// The Job link is followed so that Job.Employee and Job.Project can be used in the
		// conditions below.
		query.add(Query.exp("Job", "->", "Job"));
		int empCount = employees.getDocumentCount();
		QueryExpression[] exp = new QueryExpression[empCount];
		// One condition per employee, grouped into a single compound expression added to the
		// query.
		if (empCount > 0) {
			for (int e = 0; e < empCount; e++) {
				Document employee = employees.getDocument(e);
				exp[e] = Query.exp("Job.Employee", "=", 
						new Value(employee.createDocumentLink()));
			}
			query.add(new QueryExpression(false, exp));
		}
		int proCount = 0;
		if (projects != null) {
			proCount = projects.getDocumentCount();
		}
		if (proCount > 0) {
			QueryExpression[] exp2 = new QueryExpression[proCount];
			for (int e = 0; e < proCount; e++) {
				Document project = projects.getDocument(e);
				exp2[e] = Query.exp("Job.Project", "=", 
						new Value(project.createDocumentLink()));
			}
			query.add(new QueryExpression(false, exp2));
		}
		
		// The Date sorting decides the order in which trackings are folded in below;
		// EndDateTracking ends up holding the date of the last tracking in that order.
		Sorting sorting = new Sorting(application);
		sorting.sort("Date", true);
		query.setSorting(sorting);

		CollectionDocument tts = application.performQuery(query);
		
		
		// Wochensumme je Mitarbeiter, gruppiert nach Top-Projekt, 
		// Mitarbeiter und Kalenderwoche
		Map<SimpleCompoundKey, Document> employeeSumMap = 
				new HashMap<SimpleCompoundKey, Document>();
		
		// detail zeile
		Map<SimpleCompoundKey, Document> detailMap = 
                new HashMap<SimpleCompoundKey, Document>();
		
		// detail zeilen je Top-Projekt und Job aufgehäuft
		Map<SimpleCompoundKey, Document> jobSumMap = 
				new HashMap<SimpleCompoundKey, Document>();
		
		// The same caches are passed on every iteration so TimeTracking can reuse employee and
		// project documents it has already looked up.
		Map employeeCache = new HashMap();
		Map projectCache = new HashMap();
		
		Collection<TimeTracking> timeTrackings = 
				TimeTracking.getTimeTrackings(tts);
		
		for (TimeTracking ttUtil : timeTrackings) {
			double time = ttUtil.getTime();
			DateTime date = ttUtil.getDate();
			String note = ttUtil.getNote();
			String intNote = ttUtil.getInternalNote();
			Document employee = TimeTracking.getEmployee(
                    ttUtil, employeeCache);
			Document project = TimeTracking.getProject(ttUtil,
                            projectCache);
			// Trackings whose project cannot be resolved are skipped and appear in none of the
			// three collections.
			if (project == null) {
				continue;
			}
			
			DocumentLink topProjectLink = project.documentLinkValue("TopProject");
			DocumentLink empLink = employee.createDocumentLink();
			Document empLine = null;

			// Jahr und Kalenderwoche
			int week = date.get(Calendar.WEEK_OF_YEAR);
			int year = date.get(Calendar.YEAR);
			// The year is shifted so it matches the calendar week rather than the calendar date. A
			// day in December that falls in week 1 is counted in the next year, and a day in
			// January in week 51 or later is counted in the previous year.
			if (week == 1 && date.get(Calendar.MONTH) == Calendar.DECEMBER) {
				year++;
			}
			else if (week > 50 && date.get(Calendar.MONTH) == Calendar.JANUARY) {
				year--;
			}
			// The label is the year, " KW " and a two-digit week, so week 7 becomes "<year> KW
			// 07", which keeps the labels in order when sorted as text.
			String cw = year + " KW ";
			if (week < 10) {
				cw += "0" + week;
			}
			else {
				cw += "" + week;
			}
			// Employee sums are keyed by top project, employee and calendar week, so one line
			// collects all hours of one employee in one week on one top project.
			SimpleCompoundKey sckEmployee = new SimpleCompoundKey(topProjectLink, empLink, cw);
			if (employeeSumMap.containsKey(sckEmployee)) {
				empLine = employeeSumMap.get(sckEmployee);
			}
			else {
				empLine = application.create(
						"HoursCompilation_EmployeeSum");
				empLine.setValue("Employee", empLink);
				empLine.setValue("CalendarWeek", cw);
				employeeSumMap.put(sckEmployee, empLine);
			}
			
			DocumentLink jobLink = ttUtil.getJob().createDocumentLink();
			// Job sums are keyed by top project and job; the first tracking seen for a job creates
			// the line and sets its Employee and BeginDateTracking.
			SimpleCompoundKey sckJob = new SimpleCompoundKey(topProjectLink, jobLink);
			Document jobLine = null;
			if (jobSumMap.containsKey(sckJob)) {
				jobLine = jobSumMap.get(sckJob);
			}
			else {
				jobLine = application.create(
						"HoursCompilation_JobSum");
				jobLine.setValue("Job", jobLink);
				jobLine.setValue("Employee", empLink);

                try {
                    // The planning fields are copied from the job document. On AccessException
                    // they stay unset without logging, and on DatastoreException they stay unset
                    // and the error is logged.
                    Document jobDoc = application.getDocument(jobLink);
                    jobLine.setValue("BeginDatePlanning",
                            jobDoc.getValue("BeginDatePlanning"));
                    jobLine.setValue("EndDatePlanning",
                            jobDoc.getValue("EndDatePlanning"));
                    jobLine.setValue("EstimatedTime",
                            jobDoc.getValue("EstimatedTime"));
                    jobLine.setValue("Occupation",
                            jobDoc.getValue("Occupation"));
                    jobLine.setValue("ClosedDate",
                            jobDoc.getValue("Closed"));
                } catch (AccessException ex) {
                    //auf nichts setzen lassen
                } catch (DatastoreException ex) {
                    application.log(ex);
                }

                jobLine.setValue("BeginDateTracking", date);
				jobLine.setValue("EndDateTracking", date);
				jobSumMap.put(sckJob, jobLine);
			}
			
			// Each tracking's time is added to both running sums. Example: trackings of 2.5 and
			// 1.5 hours by one employee on one job in one week leave ActualTime at 4.0 on both the
			// employee line and the job line.
			empLine.setValue("ActualTime", empLine.doubleValue(
					"ActualTime") + time);
			jobLine.setValue("ActualTime", jobLine.doubleValue(
					"ActualTime") + time);
			jobLine.setValue("EndDateTracking", date);
			// The key includes the tracking itself, so every tracking produces its own detail
			// line.
			SimpleCompoundKey sckDetail = new SimpleCompoundKey(topProjectLink, ttUtil);
			Document detailLine = application.create(
					"HoursCompilation_Detail");
			detailLine.setValue("Job", jobLink);
			detailLine.setValue("Employee", empLink);
			detailLine.setValue("Note", note);
			detailLine.setValue("InternalNote", intNote);
			detailLine.setValue("ActualTime", time);
			detailLine.setValue("Date", date);
			detailLine.setValue("CalendarWeek", cw);
			
			detailMap.put(sckDetail, detailLine);
		}

		// Each of the three loops below places lines from one map into projectsMap, creating the
		// three-collection array the first time a top project is seen. The order of lines within a
		// collection follows HashMap iteration, not the query order.
		Map<DocumentLink, CollectionDocument[]> projectsMap =
				new HashMap<DocumentLink, CollectionDocument[]>();
		Iterator<SimpleCompoundKey> iterator = 
				jobSumMap.keySet().iterator();
		while (iterator.hasNext()) {
		    SimpleCompoundKey sck = iterator.next();
		    DocumentLink topProjectLink = (DocumentLink)sck.get(0);
		    CollectionDocument[] projectsCD = null;
		    if(projectsMap.containsKey(topProjectLink)) {
                projectsCD = projectsMap.get(topProjectLink);
            }
            else {
		        projectsCD = new CollectionDocument[max];
		        projectsCD[0] = new CollectionDocumentImpl(application);
                projectsCD[1] = new CollectionDocumentImpl(application);
                projectsCD[2] = new CollectionDocumentImpl(application);
            }

            CollectionDocument jobSumsCD = projectsCD[0];
		    Document jobLine = jobSumMap.get(sck);
		    jobSumsCD.addDocument(jobLine);
		    projectsMap.put(topProjectLink, projectsCD);
        }
        Iterator<SimpleCompoundKey> iterator1 =
                employeeSumMap.keySet().iterator();
        while (iterator1.hasNext()) {
            SimpleCompoundKey sck = iterator1.next();
            Document empLine = employeeSumMap.get(sck);
            DocumentLink topProjectLink = (DocumentLink)sck.get(0);
            CollectionDocument[] projectsCD = null;
            if(projectsMap.containsKey(topProjectLink)) {
                projectsCD = projectsMap.get(topProjectLink);
            }
            else {
                projectsCD = new CollectionDocument[max];
                projectsCD[0] = new CollectionDocumentImpl(application);
                projectsCD[1] = new CollectionDocumentImpl(application);
                projectsCD[2] = new CollectionDocumentImpl(application);
            }

            CollectionDocument employeeSumsCD = projectsCD[2];
            employeeSumsCD.addDocument(empLine);
            projectsMap.put(topProjectLink, projectsCD);
        }
        Iterator<SimpleCompoundKey> iterator2 =
                detailMap.keySet().iterator();
        while (iterator2.hasNext()) {
            SimpleCompoundKey sck = iterator2.next();
            Document detailLine = detailMap.get(sck);
            DocumentLink topProjectLink = (DocumentLink)sck.get(0);
            CollectionDocument[] projectsCD = null;
            if(projectsMap.containsKey(topProjectLink)) {
                projectsCD = projectsMap.get(topProjectLink);
            }
            else {
                projectsCD = new CollectionDocument[max];
                projectsCD[0] = new CollectionDocumentImpl(application);
                projectsCD[1] = new CollectionDocumentImpl(application);
                projectsCD[2] = new CollectionDocumentImpl(application);
            }

            CollectionDocument detailsCD = projectsCD[1];
            detailsCD.addDocument(detailLine);
            projectsMap.put(topProjectLink, projectsCD);
        }
		
		return projectsMap;
	}
	
	/**
	 * Builds a three-column table: the project caption in bold, then "KW n" for the start week and
	 * " - KW n" for the end week, each omitted when that date is null. On FormatterException the
	 * error is logged and the stream written so far is returned.
	 */
	public TokenStream createHeader(DocumentLink projectLink, 
			DateTime begin, DateTime end) {
		TokenStream stream = new TokenStream();
		Table headerInfo = new Table(3);
		try {
			stream.write(headerInfo);
			SimpleCell cell = new SimpleCell(application.getCaption(projectLink));
			cell.setBold(true);
			stream.write(cell);
			// Kalenderwoche von Beginn und Ende
			if (begin != null) {
				cell = new SimpleCell("KW " + begin.get(Calendar.WEEK_OF_YEAR));
				cell.setBold(true);
				stream.write(cell);
			}
			if (end != null) {
				cell = new SimpleCell(" - KW " + end.get(Calendar.WEEK_OF_YEAR));
				cell.setBold(true);
				stream.write(cell);
			}
			stream.close(headerInfo);
		}
		catch (FormatterException ex) {
			application.log(ex);
		}
		return stream;
	}
	
	@Override
	public void registerChart() {
		// Registers this class under the ProjectChart category with the PerformHoursCompChart
		// action.
		ChartRegistry.registerChart("ProjectChart", 
				"PerformHoursCompChart", this.getClass());
	}

	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		// Sample templates follow the same index order as the per-project collections and the
		// report definitions.
		DocumentTemplate[] samples = new DocumentTemplate[max];
		samples[0] = application.getTemplate("HoursCompilation_JobSum");
		samples[1] = application.getTemplate("HoursCompilation_Detail");
		samples[2] = application.getTemplate("HoursCompilation_EmployeeSum");
		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	@Override
	public void createSessionTemplates(Application application) {
		// Each line template is created only if the application does not have it yet, and a
		// DuplicateValueException is logged without rethrowing. The field names must match the
		// names set in fillReportDocuments.
		if (application.getTemplate("HoursCompilation_JobSum") == null) {
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType=HoursCompilation_JobSum");
				dh.put("FieldName=Job Type=DOCUMENT_LINK AllowedDocumentType=Job");
				dh.put("FieldName=Employee Type=DOCUMENT_LINK AllowedDocumentType=Employee");
                dh.put("FieldName=Occupation Type=DOCUMENT_LINK AllowedDocumentType=Occupation");
                dh.put("FieldName=BeginDatePlanning Type=DATE");
				dh.put("FieldName=EndDatePlanning Type=DATE");
				dh.put("FieldName=BeginDateTracking Type=DATE");
				dh.put("FieldName=EndDateTracking Type=DATE");
				dh.put("FieldName=ActualTime Type=FLOAT SubType=DURATION");
				dh.put("FieldName=EstimatedTime Type=FLOAT SubType=DURATION");
				dh.put("FieldName=ClosedDate Type=DATE");
				Document template = dh.getDocument(application);
				Templates.addSessionTemplate(application, 
						"Default", createChartTemplate(template));
			}
			catch (DuplicateValueException ex) {
				application.log(ex);
			}
		}
		if (application.getTemplate("HoursCompilation_Detail") == null) {
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType=HoursCompilation_Detail");
				dh.put("FieldName=Employee Type=DOCUMENT_LINK AllowedDocumentType=Employee ");
				dh.put("FieldName=Job Type=DOCUMENT_LINK AllowedDocumentType=Job");
				dh.put("FieldName=Date Type=DATE");
				dh.put("FieldName=CalendarWeek Type=STRING");
				dh.put("FieldName=ActualTime Type=FLOAT SubType=DURATION");
				dh.put("FieldName=Note Type=STRING");
				dh.put("FieldName=InternalNote Type=STRING");
				Document template = dh.getDocument(application);
				Templates.addSessionTemplate(application, 
						"Default", createChartTemplate(template));
			}
			catch (DuplicateValueException ex) {
				application.log(ex);
			}
		}
		if (application.getTemplate("HoursCompilation_EmployeeSum") == null) {
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType=HoursCompilation_EmployeeSum");
				dh.put("FieldName=Employee Type=DOCUMENT_LINK AllowedDocumentType=Employee");
				dh.put("FieldName=CalendarWeek Type=STRING");
				dh.put("FieldName=ActualTime Type=FLOAT SubType=DURATION");
				Document template = dh.getDocument(application);
				Templates.addSessionTemplate(application, 
						"Default", createChartTemplate(template));
			}
			catch (DuplicateValueException ex) {
				application.log(ex);
			}
		}
	}

	@Override
	public void createGlobalTemplates() {
		//keine
	}
}
