package de.norvovex.charts.effortCharts;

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
import com.cyteto.v20.document.DescriptiveSorting;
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
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChart_SkillMatrix_Filter;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.EffortChartUtils;
import de.norvovex.project.EffortShare;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.QueryUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Monthly accumulated effort, work cost and work time chart for the selected top projects.
 * This class uses a report where the parameters are submitted.
 *
 */
public class ReportAccumulatedEffort extends AbstractReportBasedChart {

    /** The chart document type. */
    private final static String chartDocumentType = "AccumulatedEffortReport";

    /**
     * Constructor.
     */
    public ReportAccumulatedEffort() {}


    /**
     * Constructor.
     *
     * @param application Application
     */
    public ReportAccumulatedEffort(Application application) {
        super(application, chartDocumentType);
        createSessionTemplates(application);
    }


    /**
     * Evaluates chart and stores the resulting report files in
     * result. ChartResult also allows the chart to return status information.
     *
     * @param parameters the input parameters
     * @param result Chart result
     * @return true if evaluation was successful
     */
    public boolean evaluate(Document parameters, ChartResult result) {

        // The projectile component is only used to reduce a chosen project list to its top
        // projects. The work cost step gets its computation cache from the inherited projectile
        // field, not from this local.
        Projectile projectile = application.getComponentOfType(Projectile.class);

        // read filter
        ChartInputDataFilter filter = new ChartInputDataFilter(application, new ProjectChart_SkillMatrix_Filter(application), application.fullname("./config/charts/ProjectChart.xml"));
        Map<String, CollectionDocument> parameterData = filter.getSourceData(parameters);

        CollectionDocument projects = parameterData.get("Project");

        // With no project selection, the query covers every Project whose ParentProject matches
        // the byte value 8. Access control is off for this query.
        if (projects == null) {
            Query q = new Query();
            q.setDocumentType("Project");
            q.setAccessControl(false);
            q.add(Query.exp("ParentProject", "=", new Value(Value.TYPE_DOCUMENT_LINK)));
            q.setSorting(new DescriptiveSorting());
            projects = application.performQuery(q);
        } else {

            // find top project list to prevent summing up sub project of project list. project list may only allow selecting detail to prevent
            // dependency problems. therefore this top project list selection is required.
            projects = projectile.getTopProjects(projects);
        }

        // find search start and end
        DateTime start = parameters.dateTimeValue("Start");

        DateTime end = parameters.dateTimeValue("End");

        // A missing Start or End falls back to the earliest and latest dates from the selected
        // projects. An explicit value is never overridden.
        if (start == null || end == null) {
            DateTime[] frame = EffortChartUtils.getEarliestLatestDocument(application, projects);

            if (start == null) {
                start = frame[0];
            }

            if (end == null) {
                end = frame[1];
            }
        }

        // include start and end months fully
        start.set(Calendar.DATE, 1);
        end.add(Calendar.MONTH, 1);
        end.set(Calendar.DATE, 1);
        end.add(Calendar.DATE, -1);

        CollectionDocument reportData = fillReportDocuments(start, end, projects);

        ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, parameters);

        // An empty result set skips report generation entirely and returns false with "No data
        // found".
        if (reportData.getDocumentCount() > 0) {
            Document line = reportData.getDocument(0);
            DocumentTemplate template = line.getTemplate();

            // A line without a template gets one from createChartTemplate, so the report
            // definition always has a template to work with.
            if (template == null) {
                template = createChartTemplate(line);
            }

            reportDefinition.setTemplate(template);
            reportDefinition.setShowTotals(ShowSums.NONE);

            OutputFormat format = OutputFormat.DEFAULT;

            try {
                // A CHART display value is turned back into DEFAULT because this chart produces a
                // report. An unknown display name is logged and also falls back to DEFAULT.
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
            

            // Only the first downloadable directory is used as the output location.
            String fileNames[] = application.getDownloadableDirectories("./charts", "$charts", true);
            String outputDirectory = fileNames[0];

            String urlBase = null;

            if (application instanceof ServletApplication) {
                urlBase = ((ServletApplication) application).getServletURL();
            } else {
                // Outside a servlet, a missing ApplicationURL property becomes the text "null"
                // through string concatenation rather than a null reference.
                urlBase = "" + application.getSystemProperty("ApplicationURL");
            }

            try {
                Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);

                TokenStream parameterInfo = new TokenStream();
                ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

                // The parameter info is written first and any existing footer content is appended
                // after it. The combined stream then replaces the report footer.
                Block reportFooter = report.getReportFooter();

                if (reportFooter != null) {
                    reportFooter.evaluate(null).flush(parameterInfo);
                }

                report.setReportFooter(parameterInfo);

                // Each generation failure is logged and marks the result invalid with the
                // exception message. The method still returns true, because data was found.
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

            // True here means data existed. Whether the report itself was built is shown by
            // result.isValid.
            return true;
        }

        result.setValid(false);
        result.setErrorMessage(new LocalizedString("System", "No data found"));

        return false;
    }


    /**
     * Fill the report containing the data to report on.
     *
     * @param start range start
     * @param end range end
     * @param projects to report on
     *
     * @return documents of type chart document type
     */
    protected CollectionDocument fillReportDocuments(DateTime start, DateTime end, CollectionDocument projects) {
        // Each line is one calendar month from start up to end. The accumulated columns also
        // include everything booked before start.
        CollectionDocument result = new CollectionDocumentImpl(application);

        DateTime rangeDate = new DateTime(start);

        // The opening sums run from no lower bound up to the day before start. This keeps the
        // first month from being counted twice.
        DateTime startExcl = new DateTime(start);
        startExcl.add(Calendar.DATE, -1);

        double timeSum = this.getTimes(null, startExcl, projects);
        double workCostSum = this.getWorkCosts(null, startExcl, projects);
        double effortSum = this.getEfforts(null, startExcl, projects)[0].doubleValue();

        // The loop expects start to be the first day of a month. With a start of 1 January and an
        // end of 31 March, it produces lines for January, February and March.
        while (rangeDate.compare(end) < 0) {
            Document line = application.create(chartDocumentType);

            // The month range ends on its last day. For example, 1 February plus one month minus
            // one day gives 28 or 29 February.
            DateTime rangeEnd = new DateTime(rangeDate);
            rangeEnd.add(Calendar.MONTH, 1);
            rangeEnd.add(Calendar.DATE, -1);

            double timeMonth = this.getTimes(rangeDate, rangeEnd, projects);
            double workMonth = this.getWorkCosts(rangeDate, rangeEnd, projects);
            Value[] eff = getEfforts(rangeDate, rangeEnd, projects);
            double effortMonth = eff[0].doubleValue();
            boolean open = eff[1].booleanValue();

            timeSum += timeMonth;
            workCostSum += workMonth;
            effortSum += effortMonth;

            // TimeFrame takes the form year/zero-padded month, such as "2020/03", so text sorting
            // matches date order.
            String year = "" + rangeDate.get(Calendar.YEAR);

            // The Calendar month value starts at zero, so one is added to get the month number.
            int temp = rangeDate.get(Calendar.MONTH) + 1;

            String month = "";

            if (temp < 10) {
                month = "0" + temp;
            } else {
                month = "" + temp;
            }

            line.setValue("TimeFrame", year + "/" + month);
            line.setValue("AccumulatedEffort", effortSum);
            line.setValue("AccumulatedWorkCost", workCostSum);
            line.setValue("AccumulatedWorkTime", timeSum);
            line.setValue("MonthlyEffort", effortMonth);
            line.setValue("MonthlyWorkCost", workMonth);
            line.setValue("MonthlyWorkTime", timeMonth);

            // The status is OPEN when any project has no effort share in the month or has a share
            // that is unset or open.
            if (open) {
                line.setValue("Status", EffortShare.OPEN);
            } else {
                line.setValue("Status", EffortShare.CLOSED);
            }

            result.addDocument(line);
            rangeDate.add(Calendar.MONTH, 1);
        }

        return result;
    }


    /**
     * Returns the sum of the project times for the given start and end date.
     *
     * @param start start date
     * @param end end date
     * @param projects to get the times from
     * @return the summed time of the projects
     */
    private double getTimes(DateTime start, DateTime end, CollectionDocument projects) {
        double time = 0.0d;

        // A null start means there is no lower bound on the time range.
        for (int p = 0; p < projects.getDocumentCount(); p++) {
            Document projectDoc = projects.getDocument(p);

            Project projectUtil = new Project(projectDoc);
            
            time += projectUtil.getTime(true, false, new Hashtable(), false, start, end).getTime().doubleValue();
        }

        return time;
    }


    /**
     * Returns the work cost.
     *
     * @param start start date
     * @param end end date
     * @param projects to get the jobs from
     * @return work cost
     */
    private double getWorkCosts(DateTime start, DateTime end, CollectionDocument projects) {
        double workCost = 0.0d;

        for (int p = 0; p < projects.getDocumentCount(); p++) {
            Document projectDoc = projects.getDocument(p);

            Project projectUtil = new Project(projectDoc);

            CollectionDocument jobs = projectUtil.getJobs(true, false);

            ComputationCache recalculateCache = projectile.getComputationCache();

            for (int j = 0; j < jobs.getDocumentCount(); j++) {
                Document job = jobs.getDocument(j);

                try {
                    // A job whose pricing throws DatastoreException is logged and left out of the
                    // sum, so the total can be understated without any error being reported.
                    JobPricing jobPricing = new JobPricing(job, recalculateCache, true, start, end, false);
                    workCost += jobPricing.getSalary(start, end, null, recalculateCache);
                } catch (DatastoreException ex) {
                    application.log(ex);
                }
            }
        }

        return workCost;
    }


    /**
     * Returns the effort for the given time range
     *
     * @param start start date
     * @param end end date
     * @param projects to get effort shares from
     * @return array with first entry = effort for the given time range, 2nd entry indicates if at least one of the effort shares is open.
     */
    private Value[] getEfforts(DateTime start, DateTime end, CollectionDocument projects) {
        Value[] result = new Value[2];

        double effort = 0.0d;
        boolean open = false;

        for (int p = 0; p < projects.getDocumentCount(); p++) {
            Document projectDoc = projects.getDocument(p);

            Project projectUtil = new Project(projectDoc);

            // A null interval expression leaves the query without a date restriction.
            List effortExps = new ArrayList<>();

            QueryExpression exp = QueryUtils.getIntervalQuery(start, end, "StartTime", "EndTime");

            if (exp != null) {
                effortExps.add(exp);
            }

            CollectionDocument effortShares = projectUtil.getActualOfType(true, false, "EffortShare", null, effortExps);

            // A project with no effort shares in the range counts as open, so a month with no
            // shares is never reported as closed.
            if (effortShares.getDocumentCount() < 1) {
                open = true;
            }

            for (int e = 0; e < effortShares.getDocumentCount(); e++) {
                Document effortShare = effortShares.getDocument(e);

                // A missing EffortState is treated the same as an explicit OPEN.
                if (effortShare.getValue("EffortState").isNull()) {
                    open = true;
                } else if (effortShare.stringValue("EffortState").equals(EffortShare.OPEN)) {
                    open = true;
                }

                EffortShare effUtil = new EffortShare(effortShare);

                CollectionDocument details = effUtil.getLines();

                for (int l = 0; l < details.getDocumentCount(); l++) {
                    Document detail = details.getDocument(l);

                    // The effort is the sum of EffortAmount over every line of every share that
                    // matches.
                    effort += detail.doubleValue("EffortAmount");
                }
            }
        }

        result[0] = new Value(effort);
        result[1] = new Value(open);

        return result;
    }


    /* (non-Javadoc)
     * @see com.cyteto.v20.chart.Chart#registerChart()
     */
    @Override
    public void registerChart() {
        ChartRegistry.registerChart("EffortChart", "PerformAccumulatedEffortReport", getClass());
    }


    /* (non-Javadoc)
     * @see com.cyteto.v20.chart.Chart#getType()
     */
    public byte getType() {
        // The value 2 is returned as this chart's type code.
        return 2;
    }


    /**
     * Returns an array containing the template suitable for this chart.
     *
     * @return DocumentTemplate[]
     */
    @Override
    public DocumentTemplate[] createReportSamples() {
        DocumentTemplate[] samples = new DocumentTemplate[1];

        samples[0] = application.getTemplate(chartDocumentType);

        return samples;
    }


    /**
     * Returns whether a report can be designed as a report element of this charts output.
     *
     * @return always true
     */
    @Override
    public boolean isDesigneableReport() {
        return true;
    }


    /**
     * Creates session templates used by this chart.
     *
     * @param application Application
     */
    @Override
    public void createSessionTemplates(Application application) {
        try {
            DocumentHelper dh = new DocumentHelper();
            dh.put("DocumentType=" + chartDocumentType);
            // The field names here must match those set in fillReportDocuments, or the report
            // columns stay empty.
            dh.put("FieldName=TimeFrame IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=MonthlyEffort Type=FLOAT SubType=MONEY  Descriptive=0");
            dh.put("FieldName=AccumulatedEffort Type=FLOAT SubType=MONEY  Descriptive=0");
            dh.put("FieldName=MonthlyWorkCost Type=FLOAT SubType=MONEY  Descriptive=0");
            dh.put("FieldName=AccumulatedWorkCost Type=FLOAT SubType=MONEY Descriptive=0");
            dh.put("FieldName=MonthlyWorkTime Type=FLOAT SubType=DURATION  Descriptive=0");
            dh.put("FieldName=AccumulatedWorkTime Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put("FieldName=Status CaptionsCategory=Value.EffortState IsKey=0 Type=STRING Descriptive=0");

            Document template = dh.getDocument(application);
            Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
        } catch (DuplicateValueException ex) {
            application.log(ex);
        }
    }

    /**
     * Creates global templates used by this chart. This chart creates none.
     *
     */
    @Override
    public void createGlobalTemplates() {}
}
