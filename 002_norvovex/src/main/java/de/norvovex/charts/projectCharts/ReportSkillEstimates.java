/*
 * Builds a tabular skill-estimates report: evaluate gathers projects from the chart filter or a
 * fallback query, fillReportDocuments turns each job of those projects into one report line, and
 * Report writes the result files into the downloadable charts directory. For every job, getJobData
 * adds up booked time bits up to the optional End date and takes the remaining time from the
 * estimation that getLatestEstimate finds, which may belong to a matching abstract-employee job.
 * getProjectPlanningTime adds planned shares of the budget for top-level projects. The line layout
 * is registered as a session template by createSessionTemplates, which the application constructor
 * calls.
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
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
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
import de.norvovex.charts.ProjectChartFilter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.project.Project;

import java.io.IOException;
import java.util.Map;

public class ReportSkillEstimates extends AbstractReportBasedChart {

    private final static String chartDocumentType = "ReportSkillEstimates";

    /**
     * Empty constructor.
     */
    public ReportSkillEstimates() {
    }

    /**
     * Use this constructor to create a new chart.
     */
    public ReportSkillEstimates(Application application) {
        // The base setup runs first, then the ReportSkillEstimates field layout that
        // fillReportDocuments fills is built and stored as the "Default" session template.
        super(application, "SkillEstimates");
        createSessionTemplates(application);
    }

    /**
     * Produces the skill estimates report.
     */
    public boolean evaluate(Document parameters, ChartResult result) {
        // The filter reads its configuration from the ChartCost.xml file and returns source
        // collections keyed by document type name.
        ChartInputDataFilter filter = new ChartInputDataFilter(application, new ProjectChartFilter(application),
                application.fullname("./config/charts/ChartCost.xml"));

        Map<String, CollectionDocument> data = filter.getSourceData(parameters);
        CollectionDocument projects = data.get("Project");

        // When the filter supplies no Project collection, projects are loaded by a query on the
        // Active field against ProjectActivity.PASSIVE.
        if (projects == null) {
            Query q = new Query();
            q.setDocumentType("Project");
            q.addQueryExpression(new QueryExpression("Active", (byte) 1, new Value(
                    ProjectActivity.PASSIVE.toString())));
            projects = application.performQuery(q);
        }

        // A null end means no date limit in the time-bit, estimation and planning lookups below.
        DateTime end = null;
        if (!parameters.getValue("End").isNull()) {
            end = parameters.dateValue("End");
        }

        CollectionDocument reportData = fillReportDocuments(end, projects);
        ReportDefinition reportDefinition = getReportDefinition("ReportSkillEstimates", parameters);

        // Only a non-empty result produces a report; otherwise the result is marked invalid with
        // "No data found" and false is returned.
        if (reportData.getDocumentCount() > 0) {
            Document line = reportData.getDocument(0);
            DocumentTemplate template = line.getTemplate();
            // The first line's template drives the report layout; if that line carries none, a
            // chart template is derived from the line itself.
            if (template == null) {
                template = createChartTemplate(line);
            }
            reportDefinition.setTemplate(template);
            OutputFormat format = OutputFormat.DEFAULT;
            try {
                // A requested CHART format falls back to DEFAULT, as does a display name that
                // raises ClassNotFoundException.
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

            String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
            // The first directory returned for "./charts" receives the generated report files.
            String outputDirectory = fileNames[0];

            // The base URL comes from the servlet when running as a ServletApplication, otherwise
            // from the ApplicationURL system property.
            String urlBase = null;
            if (application instanceof ServletApplication) {
                urlBase = ((ServletApplication) application).getServletURL();
            } else {
                urlBase = "" + application.getSystemProperty("ApplicationURL");
            }

            try {
                Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);
                // The footer is rebuilt so the default parameter information comes first and any
                // existing footer content is appended after it, then the combined stream replaces
                // the footer.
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
     * Creates one report line per job of the given projects.
     */
    protected CollectionDocument fillReportDocuments(DateTime end, CollectionDocument projects) {
        // Every job yields exactly one line, even when its project link or time data cannot be
        // read, so the line count equals the total job count.
        CollectionDocument result = new CollectionDocument(application);

        for (int p = 0; p < projects.getDocumentCount(); p++) {
            Document project = projects.getDocument(p);
            Project projectUtil = new Project(project);
            CollectionDocument jobs = projectUtil.getJobs(true, true);
            for (int j = 0; j < jobs.getDocumentCount(); j++) {
                Document line = application.create("ReportSkillEstimates");
                Document job = jobs.getDocument(j);

                // The job's EstimatedTime is the Budget and the base of the Difference column.
                double estTime = job.doubleValue("EstimatedTime");

                Document jobProject = null;
                // A datastore or access error while following the Project link is logged and the
                // line simply keeps no Project and TopProject values.
                try {
                    jobProject = job.followLink("Project", false);
                    if (jobProject != null) {
                        line.setValue("Project", jobProject.createDocumentLink());
                        line.setValue("TopProject", jobProject.getValue("TopProject"));
                    }
                } catch (DatastoreException ex) {
                    application.log(ex);
                } catch (AccessException ex) {
                    application.log(ex);
                }

                line.setValue("Job", job.createDocumentLink());
                line.setValue("Skill", job.getValue("Occupation"));
                line.setValue("Budget", estTime);
                line.setValue("ActualTimeSum", job.doubleValue("ActualTime"));

                // Example: 12 hours booked and an estimate of 8 remaining give Forecast 20; with a
                // Budget of 25 the Difference is 5, a positive value meaning forecast below
                // budget.
                Data jobData = getJobData(end, job);

                if (jobData != null) {
                    double actTime = jobData.getActualTime();
                    double totalActualTime = jobData.getTotalActualTime();
                    double rest = jobData.getTimeToComplation();
                    double forecast = actTime + rest;
                    // The planning time is computed with the report end date; ResourcePlanning is
                    // booked time plus that planned share.
                    double resourceImports = getProjectPlanningTime(job, project, end);
                    double resourcePlanning = actTime + resourceImports;

                    line.setValue("ActualTimeInterval", actTime);
                    line.setValue("ActualTimeTotal", totalActualTime);
                    line.setValue("DateEstimate", jobData.estimationDate);
                    line.setValue("TimeToCompletion", rest);
                    line.setValue("Forecast", forecast);
                    line.setValue("Difference", estTime - forecast);

                    // ResourcePlanning is only written when the created line carries that field.
                    if (line.hasValue("ResourcePlanning")) {
                        line.setValue("ResourcePlanning", resourcePlanning);
                    }
                }
                result.addDocument(line);
            }

        }

        return result;
    }

    /**
     * Sums the booked times of the job up to the end date and reads the latest estimate.
     */
    private Data getJobData(DateTime end, Document job) {
        Data data = null;

        // Collects all time bits of this job regardless of the user's rights, limited to the end
        // date when one is given; the required-field properties list Job, Date and Time.
        Query query = new Query();
        query.setDocumentType(DocumentType.TIME_BIT);
        query.setAccessControl(false);
        query.setSpecialProperty("SQL_FieldRequired_1", new Value("Job"));
        query.setSpecialProperty("SQL_FieldRequired_2", new Value("Date"));
        query.setSpecialProperty("SQL_FieldRequired_4", new Value("Time"));
        query.add(Query.exp("Job", "=", new Value(job.createDocumentLink())));
        DateTime latestEstimateDate = null;
        // The estimate is looked up before the sums so its date can be reported even when no time
        // bits exist.
        Document latestEstDoc = getLatestEstimate(job, end);
        if (latestEstDoc != null) {
            latestEstimateDate = latestEstDoc.dateValue("Date");
        }
        if (end != null) {
            query.add(Query.exp("Date", "<=", new Value(end)));
        }
        query.sort("Date", true);
        double actualTime = 0.0;
        double totalActualTime = 0.0;
        double rest = 0.0;
        // The remaining time is taken only when the estimate's Job string equals the job's Job
        // value; otherwise rest stays 0.
        if (latestEstDoc != null) {
            if (latestEstDoc.stringValue("Job").equals(job.stringValue("Job"))) {
                rest = latestEstDoc.doubleValue("TimeToCompletion");
            }
        }
        CollectionDocument result = application.performQuery(query);
        // Every row's Time is added to both running sums, so with no rows both stay 0.0.
        for (int t = 0; t < result.getDocumentCount(); t++) {
            Document ttDoc = result.getDocument(t);
            totalActualTime += ttDoc.doubleValue("Time");

            actualTime += ttDoc.doubleValue("Time");
        }
        data = new Data(actualTime, totalActualTime, rest, latestEstimateDate);
        return data;

    }

    /**
     * Returns the latest estimation of the job up to the end date, or null.
     */
    private Document getLatestEstimate(Document job, DateTime end) {
        Document latestEstimate = null;

        // For a job whose employee has no Status or a Status other than "Abstract", the first job
        // of the same project and occupation assigned to an abstract employee replaces it for the
        // estimate lookup; if none exists, the original job is kept.
        try {
            Document employee = job.followLink("Employee", false);
            if (employee != null) {
                if (employee.getValue("Status").isNull()
                        || !employee.stringValue("Status").equals("Abstract")) {
                    // not an abstract employee: use the matching job of an abstract employee
                    Query query = new Query();
                    query.setAccessControl(false);
                    query.setDocumentType("Job");
                    query.add("Project", "=", job.getValue("Project"));
                    query.add("Occupation", "=", job.getValue("Occupation"));
                    query.add("Job.Employee", "->", "Employee");
                    query.add("Employee.Status", "=", new Value("Abstract"));
                    CollectionDocument jobs = application.performQuery(query);
                    if (jobs.getDocumentCount() > 0) {
                        job = jobs.getDocument(0);
                    }
                }
            }
        } catch (DatastoreException ex) {
            application.log(ex);
        } catch (AccessException ex) {
            // can be ignored
        }

        // Sorting by Date descending with one result at most makes the single row the latest
        // estimation on or before end.
        Query query = new Query();
        query.setDocumentType(DocumentType.ESTIMATION);
        query.setAccessControl(false);
        query.setSpecialProperty("SQL_FieldRequired_1", new Value("Job"));
        query.setSpecialProperty("SQL_FieldRequired_2", new Value("Date"));
        query.setSpecialProperty("SQL_FieldRequired_3", new Value("TimeToCompletion"));
        query.setSpecialProperty("MaxResultSize", new Value(1));
        query.add(Query.exp("Job", "=", new Value(job)));
        if (end != null) {
            query.add(Query.exp("Date", "<=", new Value(end)));
        }
        query.add(Query.exp("TimeToCompletion", "!=", new Value("")));
        query.sort("Date", false);

        CollectionDocument tts = application.performQuery(query);

        if (tts.getDocumentCount() > 0) {
            latestEstimate = tts.getDocument(0);
        }

        return latestEstimate;
    }

    /**
     * Carries the per-job results of getJobData: booked time, remaining time from the estimate (0
     * when none applies) and the estimate date, which is null when no estimate was found.
     */
    private class Data {

        private double actualTime;
        private double totalActualTime;
        private double timeToComplation;
        private DateTime estimationDate;

        /**
         * Values are stored through the setters rather than direct field writes.
         */
        public Data(double actualTime, double totalActualTime, double rest, DateTime estimationDate) {
            super();
            setActualTime(actualTime);
            setTotalActualTime(totalActualTime);
            setTimeToComplation(rest);
            setEstimationDate(estimationDate);
        }

        /**
         * @return the actualTime
         */
        public double getActualTime() {
            return actualTime;
        }

        /**
         * @param actualTime
         *            the actualTime to set
         */
        public void setActualTime(double actualTime) {
            this.actualTime = actualTime;
        }

        /**
         * @return the totalActualTime
         */
        public double getTotalActualTime() {
            return totalActualTime;
        }

        /**
         * @param totalActualTime
         *            the totalActualTime to set
         */
        public void setTotalActualTime(double totalActualTime) {
            this.totalActualTime = totalActualTime;
        }

        /**
         * @return the timeToComplation
         */
        public double getTimeToComplation() {
            return timeToComplation;
        }

        /**
         * @param timeToComplation
         *            the timeToComplation to set
         */
        public void setTimeToComplation(double timeToComplation) {
            this.timeToComplation = timeToComplation;
        }

        /**
         * @return the estimationDate
         */
        public DateTime getEstimationDate() {
            return estimationDate;
        }

        /**
         * @param estimationDate
         *            the estimationDate to set
         */
        public void setEstimationDate(DateTime estimationDate) {
            this.estimationDate = estimationDate;
        }

    }

    /**
     * Returns a share of the job's EstimatedTime from its ProjectPlanning entries; it yields 0 for
     * subprojects, for a null project, without an end date, or when the matching percentages sum
     * to 0 or less.
     */
    private double getProjectPlanningTime(Document job, Document project, DateTime lastEstimation) {
        double result = 0.0;

        if (project != null && project.getValue("ParentProject").isNull()) {
            if (lastEstimation != null) {
                // sum relative times
                double estimatedTime = job.doubleValue("EstimatedTime");
                DateTime planBegin = job.dateValue("BeginDatePlanning");

                // The day offset from the job's planned begin to the end date selects the plans
                // still ahead: with 30 days, only entries whose StartDay is 30 or more count.
                long span = planBegin.daysTill(lastEstimation);

                Query query = new Query();
                query.setDocumentType("ProjectPlanning");
                query.add("Job", "=", new Value(job.createDocumentLink()));
                query.add("StartDay", ">=", new Value(span));

                double relativeSum = 0d;

                CollectionDocument plans = application.performQuery(query);

                for (int p = 0; p < plans.getDocumentCount(); p++) {
                    relativeSum += plans.getDocument(p).doubleValue("RelativeTime");
                }

                // RelativeTime values are percentages: an EstimatedTime of 40 with entries summing
                // to 25 gives 40 * 0.25 = 10.
                if (relativeSum > 0) {
                    result = estimatedTime * (relativeSum / 100d);
                }
            }
        }
        return result;
    }

    /**
     * Register the chart.
     */
    public void registerChart() {
        // Registers this class under the ProjectChart group with the PerformReportSkillEstimates
        // name.
        ChartRegistry.registerChart("ProjectChart", "PerformReportSkillEstimates", getClass());
    }

    /**
     * Returns the chart type.
     */
    public byte getType() {
        return 2;
    }

    /**
     * Creates samples.
     */
    public DocumentTemplate[] createReportSamples() {
        // The single sample is the application's current ReportSkillEstimates template.
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate("ReportSkillEstimates");
        return samples;
    }

    /**
     * Returns true.
     */
    public boolean isDesigneableReport() {
        return true;
    }

    /**
     * Creates templates.
     */
    public void createSessionTemplates(Application application) {
        try {
            DocumentHelper dh = new DocumentHelper();
            // Each entry defines one line field; all durations default to 0.0, so lines without
            // time data show zero, and ActualTimeSum is kept hidden with Visible=0.
            dh.put("DocumentType=ReportSkillEstimates");
            dh.put("FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
            dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
            dh.put("FieldName=Skill IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0");
            dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0");
            dh.put("FieldName=Budget IsKey=0 Type=FLOAT SubType=DURATION FieldValue=0.0 Descriptive=0");
            dh.put("FieldName=ActualTimeInterval IsKey=0 Type=FLOAT SubType=DURATION FieldValue=0.0 Descriptive=0");
            dh.put("FieldName=ActualTimeTotal IsKey=0 Type=FLOAT SubType=DURATION FieldValue=0.0 Descriptive=0");
            dh.put("FieldName=ResourcePlanning IsKey=0 Type=FLOAT SubType=DURATION FieldValue=0.0 Descriptive=0");
            dh.put("FieldName=ActualTimeSum IsKey=0 Type=FLOAT SubType=DURATION FieldValue=0.0 Descriptive=0 Visible=0");
            dh.put("FieldName=TimeToCompletion IsKey=0 Type=FLOAT SubType=DURATION FieldValue=0.0 Descriptive=0");
            dh.put("FieldName=DateEstimate IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=Forecast IsKey=0 Type=FLOAT SubType=DURATION FieldValue=0.0 Descriptive=0");
            dh.put("FieldName=Difference IsKey=0 Type=FLOAT SubType=DURATION FieldValue=0.0 Descriptive=0");
            Document template = dh.getDocument(application);
            // The field layout is wrapped as a chart template and stored for the session under
            // "Default"; a DuplicateValueException is logged so the constructor still completes.
            Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
        } catch (DuplicateValueException ex) {
            application.log(ex);
        }
    }

    /**
     * Creates no global templates.
     */
    public void createGlobalTemplates() {
    }

}
