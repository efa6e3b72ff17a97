package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.employeeCharts.ProjectEffortFilter;
import de.norvovex.pmkernel.Employee;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ProjectHistoryReport extends AbstractReportBasedChart {

    private static final String FIELD_MANAGER = "ProjectManagers";

    private static final String FIELD_PLAN_TIME = "ProjectTimePlanning";
    
    private static final String FIELD_PLAN_REVNENUE = "EstimatedEarnings";
    
    private static final String FIELD_FIXPRICE = "Budget";
    
    private static final String FIELD_JOB = "Job";
    
    private static final String FIELD_PLAN_TIME_JOB = "EstimatedTime";

    private static final String chartDocumentType = "Chart_ProjectHistory";

    public ProjectHistoryReport() {
	super();
    }

    public ProjectHistoryReport(final Application application) {
	super(application, "ProjectHistory");
   	createSessionTemplates(application);
    }

    public boolean evaluate(final Document parameters, final ChartResult result) {

	// prepare the inputfilter
	ChartInputDataFilter filter = new ChartInputDataFilter(application, new ProjectEffortFilter(application),
		Fullname.fullname("./config/charts/Empty.xml"));

	// filter the data
	Map<String, CollectionDocument> data = filter.getSourceData(parameters);

	// get the data values
	DateTime end = new DateTime();
	// Defaults to now, so with no "End" and no time range the default query only matches entries
	// later than the moment of evaluation.
	if (!parameters.getValue("End").isNull()) {
	    end = parameters.dateValue("End"); // has to start after this date
	}
	
	DateTime startTime = null;
	DateTime endTime = null;
	// The range is used only when both bounds are given. A single bound is ignored and the "End"
	// rule applies instead.
	if (parameters.hasValue("StartTime") && parameters.hasValue("EndTime")) {
	    startTime = parameters.dateTimeValue("StartTime");
	    endTime = parameters.dateTimeValue("EndTime");
	}

	// get the projects
	CollectionDocument projects = data.get("Project");

	// now find the entries for the projects (and subprojects)	
	CollectionDocument allProjects = new CollectionDocument(application);
	
	// Subprojects are added with all their descendants. A project that is also a subproject of
	// another selected project is added twice, and its history then appears twice.
	for (Document project : projects) {
	    
	    // the project itself
		Project projectUtils = new Project(project);
	    allProjects.addDocument(project, (byte) 1);	    
	    
	    // now all subprojects
	    for (Document subProject : projectUtils.getSubprojects(true)) {
		allProjects.addDocument(subProject, (byte) 1);
	    }
	}
	
	CollectionDocument reportData = fillReportDocuments(allProjects, end, startTime, endTime);
	
	// get the report definition
	ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, parameters);
	// The first line's template stands for every line, since all lines are created from the same
	// chart document type.
	if (reportData.getDocumentCount() > 0) {

	    Document line = reportData.getDocument(0);
	    DocumentTemplate template = line.getTemplate();

	    // create default template if none is set
	    if (template == null) {
		template = createChartTemplate(line);
	    }

	    // set template the report definition
	    reportDefinition.setTemplate(template);

	    // get the chart display mode
	    OutputFormat format = OutputFormat.DEFAULT;
	    try {
		if (!parameters.getValue("Display").isNull()) {
		    format = OutputFormat.forName(parameters.stringValue("Display"));
		    // The chart format is replaced by the default, so this report always renders as a
		    // table-style report.
		    if (format == OutputFormat.CHART) {
			format = OutputFormat.DEFAULT;
		    }
		}
	    } catch (ClassNotFoundException ex) {
		application.log(ex);
		format = OutputFormat.DEFAULT;
	    }

	    // ask for a output directory
	    String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);

	    // Assumes at least one downloadable directory is returned. An empty array throws here.
	    String outputDirectory = fileNames[0];

	    // ask for image source url (if chart is displayed)
	    String urlBase = null;
	    if (application instanceof ServletApplication) {
		// web
		urlBase = ((ServletApplication) application).getServletURL();
	    } else {
		// String concatenation turns a missing property into the text "null" instead of a null
		// reference.
		urlBase = "" + application.getSystemProperty("ApplicationURL");
	    }

	    try {

		// create the report
		Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);

		// add info about the parameters
		TokenStream parameterInfo = new TokenStream();
		ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

		// Any designed footer is rendered first and the parameter info is appended after it. The
		// combined stream then replaces the footer.
		Block reportFooter = report.getReportFooter();
		if (reportFooter != null) {
		    reportFooter.evaluate(null).flush(parameterInfo);
		}
		report.setReportFooter(parameterInfo);

		// generate it
		result.addFiles(report.generate(outputDirectory));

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
	    } catch (BaseException ex) {
		application.log(ex);
		result.setValid(false);
		result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
	    }

	    return true;
	} else {
	    result.setValid(false);
	    result.setErrorMessage(new LocalizedString("System", "No data found"));
	    return false;
	}
    }

    /**
     * Builds one report line per significant history change of each project's managers, planned
     * time, planned revenue and fixed price, and of its jobs' creation and estimated time. Lines
     * keep the newest-first order per project.
     */
    protected CollectionDocument fillReportDocuments(CollectionDocument projects, DateTime end, DateTime startTime, DateTime endTime) {

	CollectionDocument result = new CollectionDocument(application);
	
	Projectile projectile = application.getComponentOfType(Projectile.class);
	
	AccessManager accessManager = application.getAccessManager();
	String clientId = application.getClientId();

	// iterate all projects
	for (int p = 0; p < projects.getDocumentCount(); p++) {

	    Document projectDoc = projects.getDocument(p);

	    // query for entries
	    Query query = new Query();
	    
	    query.setClientId(application.getClientId());
	    query.setType("Entry");
	    query.setAccessControl(false); // no access control
	    query.add(Query.exp("Document", "=", new Value(projectDoc.createDocumentLink()))); // refer to project
	    // Without an explicit range, only entries strictly after "End" are taken. With a range,
	    // either bound may be missing and the query stays open on that side. The job query below
	    // repeats this rule and must be kept in step with it.
	    if (startTime == null && endTime == null) {
		query.add(Query.exp("Timestamp", ">", new Value(end)));
	    } else {
		if (startTime != null) {
		    query.add(Query.exp("Timestamp", ">=", new Value(startTime)));		
		}
		if (endTime != null) {
		    query.add(Query.exp("Timestamp", "<=", new Value(endTime)));		    
		}
	    }

	    QueryExpression exp[] = new QueryExpression[4];
	    exp[0] = Query.exp("Field", "=", new Value(FIELD_MANAGER));
	    exp[1] = Query.exp("Field", "=", new Value(FIELD_PLAN_TIME));
	    exp[2] = Query.exp("Field", "=", new Value(FIELD_PLAN_REVNENUE));
	    exp[3] = Query.exp("Field", "=", new Value(FIELD_FIXPRICE));	    
	    // The false flag combines these alternatives with OR, so an entry matches if it concerns
	    // any one of the four tracked fields.
	    query.add(new QueryExpression(false, exp));

	    // Sorting newest first by timestamp, then millis, lets the loop below rebuild old/new
	    // pairs by walking backwards from the document's values at the end of the range, if any.
	    query.descend("Timestamp");
	    query.descend("Millis");
	    
	    CollectionDocument entries = null;
	    // get the history database
	    Datastore histDatastore = application.getDatastore("History");
	    entries = histDatastore.query(query);
	    
	    // get the history to the job, too
	    Map<String, Value> jobEstimatedTimeMap = new HashMap<String, Value>();
	    
	    Project projectUtil = new Project(projectDoc);
	    CollectionDocument jobs = projectUtil.getJobs(false, false);
	    jobs.sort(application.getDescriptiveSorting());
	    
	    // now get the corresponding entries 
	    for (int j = 0; j < jobs.getDocumentCount(); j++) {
		
		Document jobDoc = jobs.getDocument(j);
		
		query = new Query();
		    
		query.setClientId(application.getClientId());
		query.setType("Entry");
		query.setAccessControl(false); // no access control
		query.add(Query.exp("Document", "=", new Value(jobDoc.createDocumentLink()))); // refer to job

		    if (startTime == null && endTime == null) {
			query.add(Query.exp("Timestamp", ">", new Value(end)));
		    } else {
			if (startTime != null) {
			    query.add(Query.exp("Timestamp", ">=", new Value(startTime)));		
			}
			if (endTime != null) {
			    query.add(Query.exp("Timestamp", "<=", new Value(endTime)));		    
			}
		    }
		    
		    QueryExpression exp2[] = new QueryExpression[2];
		    exp2[0] = Query.exp("Field", "=", new Value(FIELD_PLAN_TIME_JOB));
		    exp2[1] = Query.exp("Field", "=", new Value(FIELD_JOB));
		    // Matches either a change of the job's estimated time or the job's creation entry.
		    query.add(new QueryExpression(false, exp2));
		    
		    
		    query.descend("Timestamp");
		    query.descend("Millis");
		    
		    // Job entries are appended after the project entries without re-sorting, so the
		    // collection is no longer a single newest-first list. The backward walk stays correct
		    // because project fields and each job's key in jobEstimatedTimeMap are tracked
		    // separately.
		    entries.add(histDatastore.query(query), false);
		    // Seeds each job's running "new" value with its estimated time at the end of the range
		    // (its present one without a range), keyed by the Job field. Two jobs with the same Job
		    // value share one slot, and the later one in the sorted order wins.
		    jobEstimatedTimeMap.put(jobDoc.stringValue("Job"), valueAtEnd(histDatastore, jobDoc, FIELD_PLAN_TIME_JOB, "FLOAT", endTime, jobDoc.getValue("EstimatedTime")));
		}
	    
	    Value managersCurrent = valueAtEnd(histDatastore, projectDoc, FIELD_MANAGER, "COLLECTION", endTime, projectDoc.getValue(FIELD_MANAGER));
	    Value planTimeCurrent = valueAtEnd(histDatastore, projectDoc, FIELD_PLAN_TIME, "FLOAT", endTime, projectDoc.getValue(FIELD_PLAN_TIME));
	    Value planRevenueCurrent = valueAtEnd(histDatastore, projectDoc, FIELD_PLAN_REVNENUE, "FLOAT", endTime, projectDoc.getValue(FIELD_PLAN_REVNENUE));
	    Value fixPriceCurrent = valueAtEnd(histDatastore, projectDoc, FIELD_FIXPRICE, "FLOAT", endTime, projectDoc.getValue(FIELD_FIXPRICE));
	    
	    for (int e = 0; e < entries.getDocumentCount(); e++) {

		boolean addLine = true;
		
		Document histEntry = entries.getDocument(e);

		// create report final entry 
		Document line = application.create(chartDocumentType);
		line.setValue("Project", projectDoc.createDocumentLink());
		line.setValue("Description", projectDoc.getValue("Description"));

		// Entries are split by the type of the document they refer to. Any other type yields a
		// line with only the common fields set.
		if (histEntry.documentLinkValue("Document").getType().equals("Project")) {
		
		    String field = histEntry.stringValue("Field").trim(); 
		    if (field.equals(FIELD_MANAGER)) {
			// managers line
			line.setValue("ManagersNew", managersCurrent);
			Value managers = histEntry.getValue("COLLECTION");
			line.setValue("ManagersOld", managers);
			// set the former value as current for next update
			managersCurrent = new Value(managers);
		    } else if (field.equals(FIELD_PLAN_TIME)) {
			// old / new planned time
			line.setValue("PlanTimeNew", planTimeCurrent);
			line.setValue("PlanTimeOld", histEntry.getValue("FLOAT"));
			// set the former value as current for next update
			planTimeCurrent = histEntry.getValue("FLOAT");
			
			// test: is the difference too small to be reported?
			double diff = Math.abs(Value.round(line.doubleValue("PlanTimeNew") - line.doubleValue("PlanTimeOld"),
								2));
			if (diff == 0.0d) {
			    // only report significant differences
			    addLine = false;
			}
		    } else if (field.equals(FIELD_PLAN_REVNENUE)) {
				// old / new planned revenue
				line.setValue("PlanRevenueNew", planRevenueCurrent);
				line.setValue("PlanRevenueOld", histEntry.getValue("FLOAT"));
				// set the former value as current for next update
				planRevenueCurrent = histEntry.getValue("FLOAT");
				
				// test: is the difference too small to be reported?
				double diff = Math.abs(Value.round(line.doubleValue("PlanRevenueNew") - line.doubleValue("PlanRevenueOld"),
									2));
				if (diff == 0.0d) {
				    // only report significant differences
				    addLine = false;
				}
			    } else if (field.equals(FIELD_FIXPRICE)) {
					// old / new fixed price
					line.setValue("FixPriceNew", fixPriceCurrent);
					line.setValue("FixPriceOld", histEntry.getValue("FLOAT"));
					// set the former value as current for next update
					fixPriceCurrent = histEntry.getValue("FLOAT");
					
					// test: is the difference too small to be reported?
					double diff = Math.abs(Value.round(line.doubleValue("FixPriceNew") - line.doubleValue("FixPriceOld"),
										2));
					if (diff == 0.0d) {
					    // only report significant differences
					    addLine = false;
					}
				    }
		    
		} else if (histEntry.documentLinkValue("Document").getType().equals("Job")) {
		    // now change corresponding to jobs
		    
			try {
			DocumentLink jl = histEntry.documentLinkValue("Document");
			jl.setAccessControl(false);
		    // The link's access control is switched off before loading, matching the queries, so
		    // the history shows jobs the current user could not otherwise open.
		    Document jobDoc = application.getDocument(jl);
		    
		    if (jobDoc != null) {
			
			// set the job
			line.setValue("Job", jobDoc.createDocumentLink());
			// now get the planed time
			String jobKey = jobDoc.stringValue(FIELD_JOB);
			// This can be null if the job was not among the project's jobs gathered above. The
			// line is then written with no planned time.
			Value estimatedTime = jobEstimatedTimeMap.get(jobKey);
			
			// job creation or estimated time change
			String field = histEntry.stringValue("Field").trim(); 
			if (field.equals(FIELD_JOB)) {
			    // set creation info 
			    line.setValue("NewCreatedJob", jobDoc.createDocumentLink());
			    line.setValue("PlanTimeCreatedJob",estimatedTime);
			} else if (field.equals(FIELD_PLAN_TIME_JOB)){
			    // set the job estimated effort info 
			    line.setValue("ChangedJob", jobDoc.createDocumentLink());
			    Value estValue = histEntry.getValue("FLOAT");
			    line.setValue("PlanTimeNewJob", estimatedTime);
			    line.setValue("PlanTimeOldJob", estValue);
			    // set the former value as current for next update
			    jobEstimatedTimeMap.put(jobKey, estValue);
			    // test: is the difference too small to be reported?
			    double diff = Math.abs(Value.round(line.doubleValue("PlanTimeNewJob") - line.doubleValue("PlanTimeOldJob"),
								2));
			    if (diff == 0.0d) {
				// only report significant differences
				addLine = false;
			    }
			}
		    }
				 
			} catch (Exception ex) {
			    application.log(ex);
			}
		}
		
		// the rest of the data
		line.setValue("DateChange", histEntry.getValue("Timestamp"));
		int userId = histEntry.intValue("User");
		// A user with no employee record leaves EmployeeChange unset rather than dropping the
		// line.
		Employee empl = projectile.getEmployeeForUser(accessManager.getUserById(clientId, userId));
		if (empl != null) {
			DocumentLink link = new DocumentLink(application
				.getDefaultDatastore().getName(), "Employee",
				new Value(empl.getId()));
			line.setValue("EmployeeChange", link);
		}
		
		// add the final line
		if (addLine) {
		    result.addDocument(line);
		}
	    }	    
	}
	return result;
    }

    private Value valueAtEnd(Datastore histDatastore, Document doc, String field, String type, DateTime endTime, Value current) {
	if (endTime == null) {
	    return current;
	}
	Query query = new Query();
	query.setClientId(application.getClientId());
	query.setType("Entry");
	query.setAccessControl(false);
	query.add(Query.exp("Document", "=", new Value(doc.createDocumentLink())));
	query.add(Query.exp("Field", "=", new Value(field)));
	query.add(Query.exp("Timestamp", ">", new Value(endTime)));
	query.descend("Timestamp");
	query.descend("Millis");
	CollectionDocument later = histDatastore.query(query);
	if (later.getDocumentCount() == 0) {
	    return current;
	}
	// the oldest change after the range holds the value valid at its end
	return later.getDocument(later.getDocumentCount() - 1).getValue(type);
    }

    @Override
    public void registerChart() {
	ChartRegistry.registerChart("ProjectChart", "PerformProjectHistory", this.getClass());
    }

    /**
     * Chart type code passed through to the registry's callers.
     */
    public byte getType() {
	return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
	DocumentTemplate[] samples = new DocumentTemplate[1];
	samples[0] = application.getTemplate(chartDocumentType);
	return samples;
    }

    @Override
    public boolean isDesigneableReport() {
	return true;
    }

    @Override
    public void createSessionTemplates(Application application) {

	try {

	    // create the report info field
	    DocumentHelper dh = new DocumentHelper();

	    // The document type here must equal chartDocumentType, because lines are created and
	    // templates looked up under that name.
	    dh.put("DocumentType=Chart_ProjectHistory");	    

	    dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Project");
	    dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Job");
	    dh.put("FieldName=Description IsKey=0 Type=STRING Descriptive=0");

	    dh.put("FieldName=ManagersOld IsKey=0 Type=COLLECTION Descriptive=0");
	    dh.put("FieldName=ManagersNew IsKey=0 Type=COLLECTION Descriptive=0");
	    dh.put("FieldName=PlanTimeOld IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
	    dh.put("FieldName=PlanTimeNew IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");	    
	    dh.put("FieldName=NewCreatedJob IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0");
	    dh.put("FieldName=PlanTimeCreatedJob IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");	    	    
	    dh.put("FieldName=ChangedJob IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0");
	    dh.put("FieldName=PlanTimeOldJob IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
	    dh.put("FieldName=PlanTimeNewJob IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
	    
	    dh.put("FieldName=PlanRevenueOld IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");	    	    
	    dh.put("FieldName=PlanRevenueNew IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
	    dh.put("FieldName=FixPriceOld IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
	    dh.put("FieldName=FixPriceNew IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
	    
	    dh.put("FieldName=DateChange IsKey=0 Type=DATETIME Descriptive=0");
	    dh.put("FieldName=EmployeeChange IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Employee");	    

	    Document template = dh.getDocument(application);

	    // Registered as a session template, so it is rebuilt whenever the constructor with an
	    // application runs. A duplicate field definition is only logged.
	    Templates.addSessionTemplate(application, "Default", createChartTemplate(template));

	} catch (DuplicateValueException ex) {
	    application.log(ex);
	}
    }

    @Override
    public void createGlobalTemplates() {
	// nothing to do
    }
}
