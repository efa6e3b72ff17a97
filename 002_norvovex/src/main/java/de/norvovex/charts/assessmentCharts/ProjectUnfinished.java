/*
 * Builds a report of projects that carry a fixed-price ("Festpreis") commission on themselves or
 * on a subproject, with one row per project comparing planned and booked hours, qualitative and
 * quantitative completion, and cost. evaluate gathers the projects from the chart filter, or from
 * a query when none are selected, and adds subprojects unless TopProjectsOnly is set.
 * fillReportDocuments then filters them and turns each into a row document, using
 * getProjectFigures for hours and cost and getCompletionQL for the reported state. Finally
 * evaluate renders the rows with the report definition into the downloadable charts directory. The
 * cost column's field name lives in overallCaption, which createSessionTemplates sets, so it must
 * run before rows are filled; the Application constructor runs it.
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
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChartFilter;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

/**
 * Display the deviation of planned effort and real effort in
 * projects with fixed price commission.
 *
 */
public class ProjectUnfinished extends AbstractReportBasedChart {

    /**
     * Field name of the cost column: the localized "Overall" caption plus the currency symbol in
     * brackets, with spaces and dots turned into underscores. It stays null until
     * createSessionTemplates runs.
     */
    protected String overallCaption;
    /**
     * Document type of every report row, used for the session template, for application.create in
     * fillReportDocuments and for looking up the report definition.
     */
    private static final String chartDocumentType = "Report_ProjectUnfinished";

    public ProjectUnfinished() {
        super();
    }

    /**
     * Builds the session templates straight away so overallCaption and the row template exist
     * before evaluate is called.
     */
    public ProjectUnfinished(Application application) {
        super(application, "ProjectUnfinished");

        createSessionTemplates(application);
    }

    /**
     * Returns true whenever at least one row was produced, even if report creation then failed; in
     * that case result is marked invalid and carries the exception message. Returns false with "No
     * data found" when no project passes the filters in fillReportDocuments.
     */
    public boolean evaluate(Document parameters, ChartResult result) {

        ChartInputDataFilter filter = new ChartInputDataFilter(
                application,
                new ProjectChartFilter(application),
                application.fullname("./config/charts/ChartCost.xml")
        );

        Map<String, CollectionDocument> data = filter.getSourceData(parameters);

        CollectionDocument projects = data.get("Project");
        // With no "Project" collection from the filter, every Project document matching an Active
        // expression is taken, using operator code 1 against the PASSIVE activity value.
        if (projects == null) {

            // get all active projects if none is selected
            Query q = new Query();
            q.setDocumentType("Project");
            q.addQueryExpression(new QueryExpression("Active",
                (byte) 1,
                new Value(ProjectActivity.PASSIVE.toString())));
            projects = application.performQuery(q);
        } else {
            // Without TopProjectsOnly, each selected project's subprojects are appended to the
            // same collection so they become rows of their own. The loop bound is re-read on every
            // pass, so appended subprojects are visited and expanded too.
            if (!parameters.booleanValue("TopProjectsOnly"))
                for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {
                    Document project = null;

                    try {
                        project = application.getDocument(
                                projects.getDocumentLink(projectIndex)
                        );
                    } catch (AccessException ex) {
                        application.handleException(ex);
                    } catch (DataNotFoundException ex) {
                        application.handleException(ex);
                    }
                    Project projectUtil = new Project(project);

                    CollectionDocument subprojects = projectUtil.getSubprojects(true, false);
                    for (int subprojectIndex = 0; subprojectIndex < subprojects.getDocumentCount(); subprojectIndex++) {
                        Document subproject = subprojects.getDocument(subprojectIndex);
                        projects.addDocument(subproject, (byte) 1);
                    }

                }
        }

        // fill documents with data

        CollectionDocument reportData = fillReportDocuments(
                projects,
                parameters.booleanValue("TopProjectsOnly"),
                parameters.dateTimeValue("Start"),
                parameters.dateTimeValue("End")
        );

        ReportDefinition reportDefinition =
                getReportDefinition(chartDocumentType, parameters);

        // The template of the first row stands for all rows; when that row has none, one is built
        // from it with createChartTemplate.
        if (reportData.getDocumentCount() > 0) {

            // get a document to determine their type
            Document line = reportData.getDocument(0);
            DocumentTemplate template = line.getTemplate();
            if (template == null) {
                template = createChartTemplate(line);
            }

            reportDefinition.setTemplate(template);
            byte format = Report.outputFormat(parameters.stringValue("Display"));

            // The first returned directory is where generate writes the report files.
            String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
            String outputDirectory = fileNames[0];

            // get application url

            String urlBase = null;

            // Links in the report are based on the servlet URL when running as a servlet,
            // otherwise on the ApplicationURL system property.
            if (application instanceof ServletApplication)
                urlBase = ((ServletApplication) application).getServletURL();
            else urlBase = "" + application.getSystemProperty("ApplicationURL");

            // create report

            try {
                Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);

                // get information about parameters and add them to the bottom of the report
                TokenStream parameterInfo = new TokenStream();
                ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
                Block reportFooter = report.getReportFooter();
                if (reportFooter != null)
                    reportFooter.evaluate(null).flush(parameterInfo);
                report.setReportFooter(parameterInfo);

                // write report to file

                result.addFiles(report.generate(outputDirectory));

            } catch (ParseException ex) {
                // Each failure is logged and the result is marked invalid with the message. The
                // method still returns true below.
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
     * Loads each linked project and skips it when loading failed, when External is set but false,
     * or when Active equals the PASSIVE value. It also skips projects without fixed-price parts,
     * and in top-projects mode any project that has a ParentProject. Every project left yields
     * exactly one row of type chartDocumentType.
     */
    protected CollectionDocument fillReportDocuments(
            CollectionDocument projects,
            boolean topProjects,
            DateTime start, DateTime end
    ) {
        CollectionDocument result = new CollectionDocument(application);

        for (int i = 0; i < projects.getDocumentCount(); i++) {
            Document project = null;

            try {
                project = application.getDocument(
                        projects.getDocumentLink(i)
                );
            } catch (AccessException ex) {
                application.handleException(ex);
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            }

            if (project != null &&
                    (
                            project.getValue("External") == null ||
                                    (project.booleanValue("External"))
                    ) &&
                    (
                            project.getValue("Active") == null ||
                                    !(project.stringValue("Active").
                                    equals(ProjectActivity.PASSIVE.toString()))
                    )) {

                // These starting values are replaced by getProjectFigures on every path that
                // reaches the row-building code.
                double[] projectFigures = new double[3];
                double completionQL = 0.0;
                double completionQN = 0.0;
                double plannedHours = 0.0;
                double actualHours = 0.0;
                double overallCost = 0.0;

                // In top-projects mode only projects whose ParentProject is missing or null are
                // reported.
                if (topProjects) {
                    if (project.getValue("ParentProject") == null || project.getValue("ParentProject").isNull()) {
                        if (hasUnfinishedParts(project)) {
                            completionQL = getCompletionQL(project);
                            projectFigures = getProjectFigures(project, start, end, topProjects);
                        } else continue; // nothing in there, skip this one
                    } else continue; // this is no top-level project, skip it
                } else {
                    if (hasUnfinishedParts(project)) {
                        completionQL = getCompletionQL(project);
                        projectFigures = getProjectFigures(project, start, end, topProjects);
                    } else continue; // nothing in there, skip this one
                }

                plannedHours = projectFigures[0];
                actualHours = projectFigures[1];
                overallCost = projectFigures[2];

                // QN is booked hours as a percentage of planned hours. For example, 30 of 40 hours
                // gives 75. With no planned hours it stays 0 instead of dividing by zero. Excess
                // below is QN minus QL, so a QL of 60 gives 15.
                if (plannedHours > 0) {
                    completionQN = (actualHours / plannedHours) * 100;
                }

                Project projectUtil = new Project(project);

                // build customer description
                Document customer = projectUtil.getCustomer();
                // Customer text is Customer1, followed by Customer2 and Customer3 when they are
                // present and not null, each separated by a single space.
                String customerDescription = "";
                if (customer != null) {
                    customerDescription = customer.stringValue("Customer1");

                    // check if other customer data has been given
                    if (((customer.getValue("Customer2") != null) &&
                            (!customer.getValue("Customer2").isNull())
                    )) {
                        customerDescription += " " + customer.stringValue("Customer2");
                    }

                    if (((customer.getValue("Customer3") != null) &&
                            (!customer.getValue("Customer3").isNull())
                    )) {
                        customerDescription += " " + customer.stringValue("Customer3");
                    }
                }

                // build project timespan description
                String span = "";

                // The span is the planned begin date and then " -  " plus the planned end date;
                // when only the end date exists, the text starts with the separator.
                if (((project.getValue("ProjectBeginDatePlanning") != null) &&
                        (!project.getValue("ProjectBeginDatePlanning").isNull()))) {

                    span = project.dateValue("ProjectBeginDatePlanning").getDateString();
                }

                if (((project.getValue("ProjectEndDatePlanning") != null) &&
                        (!project.getValue("ProjectEndDatePlanning").isNull()))) {

                    span += " -  " + project.dateValue("ProjectEndDatePlanning").getDateString();
                }

                // fill a new report document with data

                Document line = application.create(chartDocumentType);
                line.setValue("Project", new Value(
                                project.stringValue("Project") + " - " +
                                        project.stringValue("Description")
                        )
                );
                line.setValue("Customer", new Value(customerDescription));
                line.setValue("ProjectTimespan", new Value(span));
                line.setValue("PlannedHours", new Value(plannedHours));
                line.setValue("ActualHours", new Value(actualHours));
                line.setValue("State_of_Completion_QL_in_percent", new Value(completionQL));
                line.setValue("State_of_Completion_QN_in_percent", new Value(completionQN));
                // The field name is the dynamic overallCaption, so it must match the column
                // defined in createSessionTemplates.
                line.setValue(overallCaption, new Value(overallCost));
                line.setValue("Excess_in_percent", new Value(completionQN - completionQL));

                result.addDocument(line);
            }
        }

        return result;
    }

    /**
     * Returns {planned hours, booked hours, cost} summed over the project's jobs from
     * getJobs(topProjects, false). Each job adds its EstimatedTime (0 when missing), its
     * assessable time, restricted to start..end when either bound is given, and that time
     * multiplied by its hourly production price. For example, jobs with 10 planned, 8 booked at 50
     * and 5 planned, 4 booked at 60 give {15, 12, 640}.
     */
    public double[] getProjectFigures(
            Document project,
            DateTime start, DateTime end,
            boolean topProjects
    ) {

        double[] projectFigures = new double[3];
        Project projectUtil = new Project(project);
        CollectionDocument jobs = projectUtil.getJobs(topProjects, false);
        double plannedHours = 0;
        double actualHours = 0;
        double perHour = 0;

        for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {

            Document job = jobs.getDocument(jobIndex);
            Job jobUtil = new Job(job);

            // jobs without an estimate contribute no planned hours
            plannedHours = 0;
            if ((job.getValue("EstimatedTime") != null)
                    && (!job.getValue("EstimatedTime").isNull()))
                plannedHours = job.doubleValue("EstimatedTime");

            if ((start != null) || (end != null)) {
                actualHours = jobUtil.getAssessableTime(start, end);
            } else {
                actualHours = jobUtil.getAssessableTime();
            }
            // If the price lookup throws, the exception is handed to the application and the job
            // is still added with the current perHour value.
            try {
                perHour = jobUtil.getHourlyPriceProduction();
            } catch (DatastoreException ex) {
                application.handleException(ex);
            }

            projectFigures[0] += plannedHours;
            projectFigures[1] += actualHours;
            projectFigures[2] += perHour * actualHours;
        }
        return projectFigures;
    }

    /**
     * Collects the project's State documents with getActualOfType and empty expression lists,
     * sorts them by ReportDate and reads the first entry. The result is that document's State
     * field, or 0.0 when there are no states or the document cannot be loaded.
     */
    public double getCompletionQL(Document project) {
        double completion = 0.0;

        CollectionDocument stateCollection;
        Document state = null;

        Project projectUtil = new Project(project);
        Vector<QueryExpression> queryExpressions = new Vector<QueryExpression>();
        Vector<QueryExpression> queryProjectExpressions = new Vector<QueryExpression>();

        stateCollection = projectUtil.getActualOfType(
                true,
                true,
                "State",
                queryProjectExpressions,
                queryExpressions
        );

        // retrieve the state with max. reportdate
        ValueList states = stateCollection.getCollection();

        Sorting sorting = new Sorting();
        sorting.sort("ReportDate", false);
        states.sort(sorting.getComparator(application));

        if (states.size() > 0) {

            // The sorted entry's link is wrapped in a Value and read back as a DocumentLink before
            // loading.
            Value stateKey = new Value(states.get(0).documentLinkValue());
            DocumentLink stateLink = stateKey.documentLinkValue();
            try {
                state = application.getDocument(stateLink);
            } catch (DatastoreException ex) {
                application.handleException(ex);
            } catch (AccessException ex) {
                application.handleException(ex);
            }

            if (state != null) {
                completion = state.doubleValue("State");
            }
        }

        return completion;
    }

    /**
     * True when the project itself, or any subproject from getSubprojects(true, false), has a
     * non-null TypeCommision equal to "Festpreis". Subprojects are only fetched when the project
     * itself does not match, and a missing or null field counts as no match.
     */
    protected boolean hasUnfinishedParts(Document project) {
        // check type of commision at top project and all its subprojects
        boolean isUnfinished = false;
        if ((project.hasValue("TypeCommision")) && (!project.getValue("TypeCommision").isNull())) {
            if (project.stringValue("TypeCommision").equals("Festpreis")) {
                isUnfinished = true;
            }
        }
        if (!isUnfinished) {
            Project projectUtil = new Project(project);
            CollectionDocument projects = projectUtil.getSubprojects(true, false);
            for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {
                Document currentProject = projects.getDocument(projectIndex);
                if ((currentProject.hasValue("TypeCommision")) && (!currentProject.getValue("TypeCommision").isNull())) {
                    if (currentProject.stringValue("TypeCommision").equals("Festpreis")) {
                        isUnfinished = true;
                    }
                }
            }
        }
        return isUnfinished;
    }

    @Override
    public void registerChart() {
        // Registers this class in the "AssessmentChart" group under the action name
        // "PerformProjectUnfinished".
        ChartRegistry.registerChart("AssessmentChart", "PerformProjectUnfinished",
                this.getClass());
    }

    public byte getType() {
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate("Report_ProjectUnfinished");
        return samples;
    }

    @Override
    public boolean isDesigneableReport() {
        return true;
    }

    /**
     * Also sets overallCaption. For example, a caption "Overall" with symbol "EUR" becomes
     * "Overall [EUR]" and then "Overall_[EUR]". The field list must stay in step with the setValue
     * calls in fillReportDocuments. If DocumentHelper reports a duplicate value, the error is
     * logged and no session template is added.
     */
    @Override
    public void createSessionTemplates(Application application) {

        // create template for document used as report data
        // get caption for overall col and prepare it for db-use

        Projectile projectile = application.getComponentOfType(Projectile.class);
        String symbol = projectile.getDefaultCurrency().getPrintConstant();
        overallCaption = application.getCaption("Chart", "Overall") + " [" + symbol + "]";
        overallCaption = StringUtils.change(" ", "_", overallCaption);
        overallCaption = StringUtils.change(".", "_", overallCaption);

        try {
            DocumentHelper dh = new DocumentHelper();
            dh.put("DocumentType=" + chartDocumentType);
            dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Customer IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=ProjectTimespan IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=PlannedHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put("FieldName=ActualHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put("FieldName=State_of_Completion_QL_in_percent IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=State_of_Completion_QN_in_percent IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=" + overallCaption + " IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=Excess_in_percent IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

            Document template = dh.getDocument(application);
            // The helper document is turned into a chart template and stored as the session
            // template under "Default".
            Templates.addSessionTemplate(application, "Default", createChartTemplate(template));

        } catch (DuplicateValueException ex) {
            application.log(ex);
        }
    }

    @Override
    public void createGlobalTemplates() {
        // we dont have a global template
    }
}
