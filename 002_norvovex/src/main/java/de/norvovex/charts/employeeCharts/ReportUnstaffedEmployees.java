/*
 * Builds a report of employees who are not fully planned over a period. evaluate picks the
 * employees (the cost-center selection, or every active employee) and the projects, then reads the
 * optional Start and End. It passes them to fillReportDocuments, which loads external jobs and
 * drops each employee whose working days are all covered, using allDaysCovered. One line document
 * is made per remaining employee, and the report is generated from the first line's template into
 * the downloadable charts directory. The line document type itself is defined by
 * createSessionTemplates, which the application constructor runs.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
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
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.util.QueryUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Creates an unstaffed employees report
 * 
 */
public class ReportUnstaffedEmployees extends AbstractReportBasedChart {
    
    /**
     * Defines the document type handled by this class
     */
    private static final String chartDocumentType = "UnstaffedEmployees";
    
   /**
    * Creates the chart
    */
    public ReportUnstaffedEmployees() {
        
    }
    
    /**
     * Creates the chart
     * 
     * @param application the application 
     */
    public ReportUnstaffedEmployees( Application application ) {
        super( application, chartDocumentType );
	// Registers the line document type with its nine fields as soon as the chart is bound to an
	// application, before any evaluation.
	createSessionTemplates(application);
    }

    /**
     * Evaluate query
     *
     * @param parameters The chart parameters.
     * @param result receives the generated report files or the error
     */
    public boolean evaluate(Document parameters, ChartResult result) {
	CollectionDocument units = CostCenterChart.getUnits(application, parameters);
	CollectionDocument employees = CostCenterChart.getEmployees(application, parameters, units, true);
	// A null selection means no cost-center restriction, so every employee with Active set to true
	// is used instead.
	if (employees == null) {
	    Query query = new Query();
	    query.setDocumentType("Employee");
	    query.add(Query.exp("Active", "=", new Value(true)));
	    employees = application.performQuery(query);
	}
	// The report lines keep this order, because the candidate list in fillReportDocuments is built
	// from this collection.
	employees.sort(application.getDescriptiveSorting());

	CollectionDocument projects = CostCenterChart.getProjects(application, parameters, true);
	if (projects != null) {
	    // Projects are first reduced to their top-level projects, then expanded again with their
	    // subprojects. A null result stays null and means "jobs of all projects".
	    projects = projectile.getTopProjects(projects);
	}
	if (projects != null) {
	    projects = projectile.addSubProjects(projects);
	}
	
	// Either bound may stay null. Coverage is only checked when both are set, so a missing bound
	// lists every selected employee.
	DateTime start = null;
	if (!parameters.getValue("Start").isNull()) {
	    start = parameters.dateValue("Start");
	}
	DateTime end = null;
	if (!parameters.getValue("End").isNull()) {
	    end = parameters.dateValue("End");
	}
	
	CollectionDocument reportData = fillReportDocuments(employees, projects, start, end);
	
	ReportDefinition reportDefinition = getReportDefinition( "UnstaffedEmployees", parameters );
	// With no lines at all the chart fails with "No data found" and returns false, the only path
	// that returns false.
	if (reportData.getDocumentCount() > 0) {
	    Document line = reportData.getDocument(0);
	    // All lines share one type, so the first line's template serves the whole report.
	    DocumentTemplate template = line.getTemplate();
	    if (template == null) {
		template = createChartTemplate(line);
	    }
	    reportDefinition.setTemplate(template);
	    OutputFormat format = OutputFormat.DEFAULT;
	    try {
		if (!parameters.getValue("Display").isNull()) {
		    format = OutputFormat.forName(parameters.stringValue("Display"));
		    // A CHART display is replaced by DEFAULT, as is an unknown format name, which raises
		    // ClassNotFoundException.
		    if (format == OutputFormat.CHART) {
			format = OutputFormat.DEFAULT;
		    }
		}
	    } catch (ClassNotFoundException ex) {
		application.log(ex);
		format = OutputFormat.DEFAULT;
	    }
	    String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);

	    // Only the first of the returned directories receives the generated files.
	    String outputDirectory = fileNames[0];

	    String urlBase = null;
	    if (application instanceof ServletApplication) {
		urlBase = ((ServletApplication) application).getServletURL();
	    } else {
		urlBase = "" + application.getSystemProperty("ApplicationURL");
	    }
	    try {
		Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
		
		// The new footer begins with the default parameter description. Any footer from the report
		// definition is evaluated and appended after it, then the combined stream replaces the
		// original footer.
		TokenStream parameterInfo = new TokenStream();
		ChartUtils.createDefaultParameterInfo(this).format( application, parameterInfo );
		
		Block reportFooter = report.getReportFooter();
		if (reportFooter != null) {
		    reportFooter.evaluate(null).flush(parameterInfo);
		}
		
		report.setReportFooter(parameterInfo);
		result.addFiles(report.generate(outputDirectory));
	    } catch (ParseException ex) {
		// Each generation failure is logged and marks the result invalid with the exception text,
		// yet the method still returns true below.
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
     * fill report documents 
     * 
     * @param employees the employees to check
     * @param projects the selected projects, or null for all
     * @param start start of the period, or null
     * @param end end of the period, or null
     * @return document list
     */
    protected CollectionDocument fillReportDocuments(CollectionDocument employees, CollectionDocument projects, DateTime start, DateTime end) {
	
	// Only jobs marked External are loaded, and their Project is compared against a bare
	// document-link value.
	Query query = Query.create(false, "Job");
	query.add("Project", "!=", new Value(Value.TYPE_DOCUMENT_LINK));
	query.add("External", "=", new Value(true));
	QueryExpression datesFrameExp = QueryUtils.getIntervalQuery(start, end, "BeginDatePlanning", "EndDatePlanning");
	// The planning-date interval filter is added only when QueryUtils returns an expression for
	// the given bounds.
	if (datesFrameExp != null) {
	    query.add(datesFrameExp);
	}	
	
	CollectionDocument jobs = new CollectionDocument(application);
	if (projects != null && projects.getDocumentCount() > 0) {
	    Vector<DocumentLink> projectVector = new Vector<DocumentLink>();
	    for (int i = 0; i < projects.getDocumentCount(); i++) {
		projectVector.addElement(projects.getDocumentLink(i));
	    }
	    // With selected projects the jobs are bulk-loaded in query packages over the project
	    // links, instead of one query for all jobs.
	    jobs = projectile.bulkLoad(query, projectile.getQueryPackages("Project", "=", projectVector));
	} else {
	    jobs = application.performQuery(query);
	}
	
	// Starts with every employee as unstaffed. Employees whose days are all covered are removed
	// below.
	ValueList unstaffed = new ValueList(employees.getCollection());
	
	Map<Value, Set<TimePeriod>> employeeJobPeriods = new HashMap<Value, Set<TimePeriod>>();
	for (Document job : jobs) {
	    Value employee = job.getValue("Employee");
	    // Jobs of employees outside the selection are ignored. For the others the planning begin
	    // and end become a TimePeriod, collected per employee value.
	    if (unstaffed.contains(employee)) {
		TimePeriod period = new TimePeriod(job.dateTimeValue("BeginDatePlanning"), job.dateTimeValue("EndDatePlanning"));
		Set<TimePeriod> jobPeriods = employeeJobPeriods.get(employee);
		if (jobPeriods == null) {
		    jobPeriods = new HashSet<TimePeriod>();
		    employeeJobPeriods.put(employee, jobPeriods);
		}
		jobPeriods.add(period);
	    }
	}
	
	for (Document empDoc : employees) {
	    Value employee = new Value(empDoc);
	    // An employee is removed only when both bounds exist and every day in between is covered
	    // by a job, an absence or having no estimated work time.
	    if (start != null && end != null && allDaysCovered(employee, start, end, employeeJobPeriods)) {
		unstaffed.remove(employee);
	    }
	}
	
	CollectionDocument result = new CollectionDocument(application);
	
	for (Value employee : unstaffed) {
	    Document line = application.create(chartDocumentType);
	    line.setValue("Employee", employee);

	    DocumentLink empLink = employee.documentLinkValue();
	    // Access control is switched off on this link so the employee document can be read for the
	    // copy below.
	    empLink.setAccessControl(false);
	    try {
		Document empDoc = application.getDocument(empLink);
		if (empDoc != null) {
		    for (int i = 0; i < line.size(); i ++) {
			DocumentField df = line.getField(i);
			String name = df.getName();
			// Every line field except Employee takes the employee's value of the same name, when
			// the employee has it. A failed lookup is only logged, and the line is still added
			// with just Employee set.
			if (!name.equals("Employee") && empDoc.hasValue(name)) {
			    line.setValue(name, empDoc.getValue(name));
			}
		    }
		}
	    } catch (Exception ex) {
		application.log(ex);
	    }
	    result.addDocument(line);
	}	
	
	return result;
    }
    
    private boolean allDaysCovered(Value employee, DateTime start, DateTime end, Map<Value, Set<TimePeriod>> employeeJobPeriods) {
	
	boolean allDaysCovered = true;
	
	// Absences are WorkingTime records of this employee between start and end. Their Presence must
	// be neither PRESENT nor any preliminary type, so tentative entries do not excuse a day.
	Query wq = Query.create(false, "WorkingTime");
	wq.add("Employee", "=", employee);
	wq.add("Date", ">=", new Value(start));
	wq.add("Date", "<=", new Value(end));
	wq.add("Presence", "!=", new Value(WorkingTimeType.PRESENT.toString()));
	
	List<WorkingTimeType> preliminaryAbsences = WorkingTimeType.getAllPreliminary();
	for (WorkingTimeType type : preliminaryAbsences) {
	    wq.add(Query.exp("Presence", "!=", new Value(type.toString())));
	}
	    
	CollectionDocument absences = application.performQuery(wq);
	// Holds the dates of those absences, so each day of the loop can be checked by a set lookup.
	HashSet<DateTime> dayAbsentSet = new HashSet<DateTime>();
	for (int i = 0; i < absences.getDocumentCount(); i++) {
	    Document doc = absences.getDocument(i);
	    dayAbsentSet.add(doc.dateValue("Date"));
	}
	
	DateTime rangeDate;
	try {
	    DocumentLink el = employee.documentLinkValue();
	    el.setAccessControl(false);
	    Document empDoc = application.getDocument(el);
	    Employee empUtil = new Employee(empDoc);

	    EmployeeContractCache contractsCache = EmployeeContractCache.getEmployeeContractsCache(application.currentTransaction());
	    // This cache is shared by every day of this call and is passed to each estimate, along
	    // with the transaction's contract cache.
	    SortedMap<DateTime, Document> projectsCache = new TreeMap<DateTime, Document>();
	    
	    // A copy is needed because add below changes rangeDate in place, and start must stay
	    // unchanged.
	    rangeDate = new DateTime(start);	
	    while (rangeDate.compare(end) <= 0) {

		boolean insideInJob = false;
		Set<TimePeriod> jobPeriods = employeeJobPeriods.get(employee);
		if (jobPeriods != null) {
		    for (TimePeriod period : jobPeriods) {
			// A day inside any of the employee's job periods counts as covered without further
			// checks.
			if (period.isInside(rangeDate)) {
			    insideInJob = true;
			    break;
			}
		    }
		}

		if (!insideInJob) {
		    // A free day with no estimated work time, such as a weekend under the contract, also
		    // counts as covered. Example: start Monday, end Friday, a job Monday to Wednesday and
		    // an absence on Thursday. If Friday has eight estimated hours and no absence, the
		    // result is false.
		    double estimatedWorkTime = empUtil.getEstimatedWorkingTime(rangeDate, contractsCache, projectsCache);
		    if (estimatedWorkTime > 0) {
			// there is some estimated work time

			if (dayAbsentSet.contains(rangeDate)) {
			    // absence registered
			    // -> ignore 
			} else {
			    // no planning -> no absence registered
			    // -> not all days are covered
			    allDaysCovered = false;
			    // The first uncovered day settles the result, so the remaining days are not
			    // checked.
			    break;
			}
		    }
		}
		// next day
		rangeDate.add(Calendar.DATE, 1);
	    }
	} catch (Exception ex) {
	    // On any exception the value reached so far is returned, which is still true unless an
	    // uncovered day was found. Such an employee is therefore removed from the report.
	    application.log(ex);
	}
	
	return allDaysCovered;
    }
    
    /**
     * Makes the chart available under the EmployeeChart group with the PerformUnstaffedEmployees
     * key, bound to this class.
     */
    @Override
    public void registerChart() {
        // register this chart
        ChartRegistry.registerChart("EmployeeChart", "PerformUnstaffedEmployees", this.getClass());
    }

    public byte getType() {
        return 2;
    }

    /**
     * Returns the sample templates of the report
     * 
     * @return the sample templates
     */
    @Override
    public DocumentTemplate[] createReportSamples() {
        // The only sample is the template of the line document type, so a designed report works on
        // the same fields that fillReportDocuments fills.
        DocumentTemplate[] samples = new DocumentTemplate[1];
	samples[0] = application.getTemplate(chartDocumentType);
        return samples;
    }

    /**
     * Tells whether the report can be designed
     * 
     * @return always true
     */
    @Override
    public boolean isDesigneableReport() {
        return true;
    }
	
    @Override
    public void createSessionTemplates( Application application ) {
		
	try {
	    // Describes the line document: Employee links to an Employee document, and the other eight
	    // fields are copied by name from that employee. No field is a key or descriptive.
	    DocumentHelper dh = new DocumentHelper();		

	    dh.put("DocumentType=" + chartDocumentType);

	    dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0");
	    dh.put("FieldName=JobLevel IsKey=0 Type=STRING Descriptive=0");
	    dh.put("FieldName=StandBy1 IsKey=0 Type=STRING Descriptive=0");
	    dh.put("FieldName=StandBy2 IsKey=0 Type=STRING Descriptive=0");
	    dh.put("FieldName=StandBy3 IsKey=0 Type=STRING Descriptive=0");
	    dh.put("FieldName=StandBy4 IsKey=0 Type=STRING Descriptive=0");
	    dh.put("FieldName=StandBy5 IsKey=0 Type=STRING Descriptive=0");
	    dh.put("FieldName=FullMobility2 IsKey=0 Type=BOOLEAN Descriptive=0");
	    dh.put("FieldName=NoteLocation IsKey=0 Type=STRING Descriptive=0");
	    
	    Document template = dh.getDocument(application);

	    // The template is registered as the session template Default. A DuplicateValueException
	    // while building it is only logged, and no template is added.
	    Templates.addSessionTemplate( application, "Default", createChartTemplate(template) );
	    
	} catch (DuplicateValueException ex) {
	    application.log(ex);
	}
	
    }

    @Override
    public void createGlobalTemplates() {
    }
    
}
