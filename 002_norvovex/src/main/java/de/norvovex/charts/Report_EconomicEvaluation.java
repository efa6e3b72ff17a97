package de.norvovex.charts;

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
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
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
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Travel;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Report-based chart that turns project, job, receipt, travel, budget and invoice data into
 * summary rows, one block of rows per selected top-level project.
 */
public class Report_EconomicEvaluation extends AbstractReportBasedChart {

    /**
     * Set per project at the start of each project iteration in fillReportDocuments and read only
     * there. When true, the budget replaces the price-based planned and actual earnings on the
     * earnings rows.
     */
    protected boolean isFestPreisProject = false;

    /**
     * Document type of the generated rows, the name of the session template and the value
     * getTemplateName returns, so all three stay in step.
     */
    private static final String chartDocumentType = "EconomicEvaluation";

    /**
     * No-arg constructor; unlike the other constructor it does not create the session template, so
     * the "EconomicEvaluation" template must already exist or be created before rows are built.
     */
    public Report_EconomicEvaluation() {

        super();

    }

    /**
     * Passes the chart name to the base class, then registers the row template at once so that
     * application.create("EconomicEvaluation") in fillReportDocuments has a template to use.
     */
    public Report_EconomicEvaluation(Application application) {

        super(application, "Report_EconomicEvaluation");

        createSessionTemplates(application);

    }

    /**
     * Returns false and marks the result invalid when no date range can be found or no rows are
     * produced. Returns true once rows exist, even if report generation then fails; in that case
     * the result is marked invalid and carries the exception message.
     */
    public boolean evaluate(Document parameters, ChartResult result) {

        // initialize parameters
        Projectile projectile = application.getComponentOfType(Projectile.class);

        // The filter combines the project-structure filter with the ProjectChart.xml
        // configuration; getSourceData returns the selected documents keyed by document type,
        // which is why "Project" is looked up next.
        ChartInputDataFilter filter = new ChartInputDataFilter(application,
                new ProjectStructureChartFilter(application),
                application.fullname("./config/charts/ProjectChart.xml"));

        Map<String, CollectionDocument> data =
                filter.getSourceData(parameters);



        // Start and End may be absent from the parameters; in that case they are filled from the
        // first project's planning dates further down.
        DateTime begin = parameters.dateValue("Start");
        DateTime end = parameters.dateValue("End");

        String occupationCheck = "";
        String travelCostCheck = "";
        Vector miscCosts = new Vector();
        Vector periodIntervals = new Vector();
        // Without a Period parameter the whole range is treated as one interval, the same default
        // getPeriodStatement applies.
        String period = parameters.stringValue("Period");

        if (period == null)
            period = "TotalPeriods";

        // Projects laden
        CollectionDocument projects = data.get("Project");

        // With no project selection from the filter, all projects whose ParentProject equals an
        // empty value are queried. Otherwise the selection is reduced to its top projects, so
        // subprojects are reached only through getSubprojects in fillReportDocuments.
        if (projects == null) {
            com.cyteto.v20.datastore.Query q = new Query();
            q.setDocumentType("Project");
            q.add(Query.exp("ParentProject", "=", new Value("")));
            projects = application.performQuery(q);
        } else {
            projects = projectile.getTopProjects(projects);
        }

        // modify start and end dates
        if (projects.getDocumentCount() >= 1) {
            // Only the first project's planning dates fill a missing Start or End, even when
            // several projects are selected.
            Document projectDoc = projects.getDocument(0);
            if (begin == null) {
                DateTime startWithOutEntry = projectDoc.dateTimeValue("ProjectBeginDatePlanning");
                begin = startWithOutEntry;
            }
            if (end == null) {
                DateTime endWithOutEntry = projectDoc.dateTimeValue("ProjectEndDatePlanning");
                end = endWithOutEntry;
            }
        }

        // Both dates are needed to build the intervals and the header line; if neither the
        // parameters nor the first project's planning dates supply them, evaluation stops here.
        if (begin == null || end == null) {
            result.setValid(false);
            result.setErrorMessage(new LocalizedString("System", "No data found"));
            return false;
        }

        // initialize options
        Document EconomicEvaluationReportConfig =
                projectile.getCustomization("EconomicEvaluation");

        // Every option is read only when present and non-null. Otherwise occupationCheck and
        // travelCostCheck keep their initial strings and miscCosts stays empty, so no job, receipt
        // or budget is matched against a configured key.
        if (EconomicEvaluationReportConfig != null) {
            if (EconomicEvaluationReportConfig.hasValue("OccupationName") &&
                    !EconomicEvaluationReportConfig.getValue("OccupationName").isNull()) {
                occupationCheck = EconomicEvaluationReportConfig.stringValue("OccupationName");
            }
            if (EconomicEvaluationReportConfig.hasValue("MiscCost") &&
                    !EconomicEvaluationReportConfig.getValue("MiscCost").isNull()) {
                // Each MiscCost entry is stored as a string so that miscCosts.contains can later
                // compare it with the cost keys resolved from budget documents.
                ValueList miscTemp = EconomicEvaluationReportConfig.collectionValue("MiscCost");
                for (int miscIndex = 0; miscIndex < miscTemp.size(); miscIndex++) {
                    String temp = miscTemp.get(miscIndex).stringValue();
                    miscCosts.addElement(temp);
                }
            }
            if (EconomicEvaluationReportConfig.hasValue("TravelCost") &&
                    !EconomicEvaluationReportConfig.getValue("TravelCost").isNull()) {
                travelCostCheck = EconomicEvaluationReportConfig.stringValue("TravelCost");
            }
        }

        // calculate periods
        if (period.equals("TotalPeriods")) {
            // TotalPeriods yields a single interval from begin to end; any other period string is
            // mapped to a calendar constant and factor and split into consecutive intervals by
            // createPeriodIntervals.
            periodIntervals.add(new TimePeriod(new DateTime(begin),
                            new DateTime(end)));
        } else {
            int periodConstant = CapacityChart.periodString2Constant(period);
            int periodFactor = CapacityChart.periodString2Factor(period);
            periodIntervals = ProjectileImpl.createPeriodIntervals(
                    begin, end, periodConstant, periodFactor);
        }

        // Row labels are built in the same order as periodIntervals, so index i in both vectors
        // refers to the same interval; fillReportDocuments relies on this pairing.
        Vector periodIntervalNames = new Vector();
        for (int intervalIndex = 0;
                intervalIndex < periodIntervals.size();
                intervalIndex++) {
            String rowName = "";
            TimePeriod interval =
                    (TimePeriod) periodIntervals.elementAt(intervalIndex);
            DateTime periodBegin = interval.getStart();
            DateTime periodEnd = interval.getEnd();
            // Uses the static label builder, so the label is either a calendar name for a complete
            // period or an explicit day.month.year range.
            rowName = getPeriodStatement(period, periodBegin,
                    periodEnd, application);
            periodIntervalNames.addElement(rowName);
        }

        // fill all report documents for the selected projects and
        // period times
        CollectionDocument reportData =
                fillReportDocuments(projects, periodIntervals,
                periodIntervalNames, occupationCheck, travelCostCheck,
                miscCosts);

        // create report definition to display the data
        ReportDefinition reportDefinition =
                getReportDefinition(getTemplateName(), parameters);

        // Sums are switched off because fillReportDocuments already writes its own accumulated and
        // result rows, and automatic totals would add them to the period rows again.
        reportDefinition.setShowTotals(ShowSums.NONE);

        if (reportData.getDocumentCount() > 0) {

            // The first row supplies the template for the whole report; all rows are created from
            // the same document type, so one template fits them all.
            Document line = reportData.getDocument(0);

            DocumentTemplate template = line.getTemplate();
            if (template == null) {
                // Fallback when the row carries no template: a chart template is derived from the
                // row document itself.
                template = createChartTemplate(line);
            }
            reportDefinition.setTemplate(template);

            // Sorting happens after the template is set and before the Report is created, so the
            // report sees the rows in their final order.
            sort(parameters, reportData);

            // The Display parameter selects the output format byte passed to Report.createReport.
            byte format = Report.outputFormat(
                    parameters.stringValue("Display"));

            String[] fileNames = application.getDownloadableDirectories(
                    "./charts", "$charts", true);

            // Only the first downloadable directory returned for "./charts" is used as the target
            // of the generated files.
            String outputDirectory = fileNames[0];

            // Servlet applications provide their own URL. Other applications use the
            // ApplicationURL system property, turned into a string by concatenation, so a missing
            // property gives the text "null".
            String urlBase = null;
            if (application instanceof ServletApplication) {
                urlBase = ((ServletApplication) application).getServletURL();
            } else {
                urlBase = "" + application.getSystemProperty(
                        "ApplicationURL");
            }

            try {

                Report report = Report.createReport(reportDefinition,
                        reportData, format, urlBase, parameters);

                //get project name and status and customer name for report header

                TokenStream headlineInfo = createHeader(projects, begin, end);

                TokenStream parameterInfo = new TokenStream();
                // The default parameter info of this chart is written first, so any footer defined
                // in the report definition follows it.
                ChartUtils.createDefaultParameterInfo(this).format(
                        application, parameterInfo);

                // An existing report footer is evaluated without a context document and appended
                // to the parameter stream, which then replaces the footer; this keeps both parts
                // in one footer.
                Block reportFooter = report.getReportFooter();
                if (reportFooter != null) {
                    reportFooter.evaluate(null).flush(parameterInfo);
                }

                report.setReportHeader(headlineInfo);
                report.setReportFooter(parameterInfo);
                // generate writes the files into the download directory and returns them, and the
                // result collects them as its output files.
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

            // Reached after a failed generation too, so callers must check result validity rather
            // than only this return value.
            return true;

        } else {

            result.setValid(false);
            result.setErrorMessage(new LocalizedString("System", "No data found"));
            return false;

        }

    }

    /**
     * For every project, emits rows in this order: earnings header, one earnings row per interval,
     * other earnings, accumulated earnings, costs header, one cost row per interval, travel hours,
     * travel costs, other costs, accumulated costs and result. With n intervals a project
     * therefore produces 2n + 9 rows, and two projects with 3 intervals give 30 rows in one
     * collection.
     */
    protected CollectionDocument fillReportDocuments(CollectionDocument projects,
            Vector periodIntervals,
            Vector periodIntervalNames,
            String occupationCheck,
            String travelCostCheck,
            Vector miscCosts) {

        // One slot per interval; every per-period array below has this length and is indexed like
        // periodIntervals.
        int maxRow = periodIntervals.size();
        // Declared once for the whole call, so it holds the last occupation key resolved for any
        // job and carries that value into later jobs and projects.
        String periodOccupationName = "";
        // Captions for the section headers and the prefix of each period row label, looked up once
        // per call.
        String earningText = application.getCaption("Chart", "Earnings");
        String costText = application.getCaption("Chart", "Costs");

        CollectionDocument result =
                new CollectionDocumentImpl(application, false);
        // Shared pricing cache passed to both price lookups of every job.
        ComputationCache recalculateCache = ComputationCache.getInstance(application);

        for (int projectIndex = 0;
                projectIndex < projects.getDocumentCount();
                projectIndex++) {

            Document project =
                    projects.getDocument(projectIndex);
            // Project wrapper used for subprojects, jobs, receipts, budgets and invoices of this
            // project.
            Project projectUtil = new Project(project);

            // Payment amounts are reset for each project; paymentAmountTotal becomes the
            // PaymentAmount of the accumulated earnings row.
            double paymentAmount = 0;
            double paymentAmountTotal = 0;

            // prepare calculations
            double jobTravelPeriodDurationEstimatedTime = 0;
            double jobTravelPeriodDurationActualTime = 0;
            double jobTravelPeriodDurationAssessableTime = 0;
            double jobTravelPeriodDurationBilledTime = 0;
            double jobTravelPeriodDurationEstimatedPrice = 0;
            double jobTravelPeriodDurationActualPrice = 0;
            double jobTravelPeriodDurationAssessablePrice = 0;
            double jobTravelPeriodDurationBilledPrice = 0;

            double jobTravelPeriodDurationEstimatedTimeSum = 0;
            double jobTravelPeriodDurationActualTimeSum = 0;
            double jobTravelPeriodDurationAssessableTimeSum = 0;
            double jobTravelPeriodDurationBilledTimeSum = 0;
            double jobTravelPeriodDurationAssessablePriceSum = 0;
            double jobTravelPeriodDurationBilledPriceSum = 0;
            double jobTravelPeriodDurationActualPriceSum = 0;
            double jobTravelPeriodDurationPlannedPriceSum = 0;

            // Project-wide totals for non-job costs and earnings, including all subprojects,
            // filled in the cost section after the job loop.
            double allReceiptsProjectDuration = 0;
            double allOtherCostsProjectDuration = 0;
            double allTravelCostsProjectDuration = 0;
            double allBilledOtherCostsProjectDuration = 0;
            double allBilledTravelCostsProjectDuration = 0;
            double allBilledReceiptsSubProjectDuration = 0;
            double allOtherEarningsProjectDuration = 0;
            double allBilledOtherEarningsProjectDuration = 0;

            // Per-interval sums over all jobs of the project; the earnings arrays use each job's
            // external price and the cost arrays its internal price.
            double[] periodEarningsEstimatedEarningsSum =
                    new double[maxRow];
            double[] periodEarningsEstimatedTimeSum =
                    new double[maxRow];
            double[] periodEarningsActualEarningsSum =
                    new double[maxRow];
            double[] periodEarningsActualTimeSum =
                    new double[maxRow];
            double[] periodEarningsAssessableEarningsSum =
                    new double[maxRow];
            double[] periodEarningsAssessableTimeSum =
                    new double[maxRow];
            double[] periodEarningsBilledEarningsSum =
                    new double[maxRow];
            double[] periodEarningsBilledTimeSum =
                    new double[maxRow];
            double[] periodEarningsPlannedActualDiffEarningsSum =
                    new double[maxRow];
            double[] periodEarningsPlannedActualDiffTimeSum =
                    new double[maxRow];
            double[] periodEarningsActualBilledDiffEarningsSum =
                    new double[maxRow];
            double[] periodEarningsActualBilledDiffTimeSum =
                    new double[maxRow];
            double[] periodCostsEstimatedEarningsSum =
                    new double[maxRow];
            double[] periodCostsEstimatedTimeSum =
                    new double[maxRow];
            double[] periodCostsActualEarningsSum =
                    new double[maxRow];
            double[] periodCostsActualTimeSum =
                    new double[maxRow];
            double[] periodCostsAssessableEarningsSum =
                    new double[maxRow];
            double[] periodCostsAssessableTimeSum =
                    new double[maxRow];
            double[] periodCostsBilledEarningsSum =
                    new double[maxRow];
            double[] periodCostsBilledTimeSum =
                    new double[maxRow];
            double[] periodCostsPlannedActualDiffTimeSum =
                    new double[maxRow];
            double[] periodCostsPlannedActualDiffEarningsSum =
                    new double[maxRow];
            double[] periodCostsActualBilledDiffTimeSum =
                    new double[maxRow];
            double[] periodCostsActualBilledDiffEarningsSum =
                    new double[maxRow];

            // Totals over all intervals and jobs; they feed the accumulated earnings and
            // accumulated costs rows.
            double periodEarningsAllEstimatedTimeSum = 0;
            double periodEarningsAllActualTimeSum = 0;
            double periodEarningsAllAssessableTimeSum = 0;
            double periodEarningsAllBilledTimeSum = 0;
            double periodEarningsAllEstimatedEarningsSum = 0;
            double periodEarningsAllActualEarningsSum = 0;
            double periodEarningsAllAssessableEarningsSum = 0;
            double periodEarningsAllBilledEarningsSum = 0;
            double periodEarningsAllPlannedActualDiffTimeSum = 0;
            double periodEarningsAllPlannedActualDiffEarningsSum = 0;
            double periodEarningsAllActualBilledDiffTimeSum = 0;
            double periodEarningsAllActualBilledDiffEarningsSum = 0;

            double periodCostsAllEstimatedTimeSum = 0;
            double periodCostsAllActualTimeSum = 0;
            double periodCostsAllAssessableTimeSum = 0;
            double periodCostsAllBilledTimeSum = 0;
            double periodCostsAllEstimatedEarningsSum = 0;
            double periodCostsAllActualEarningsSum = 0;
            double periodCostsAllAssessableEarningsSum = 0;
            double periodCostsAllBilledEarningsSum = 0;

            // Planned other and travel amounts taken from budget documents whose cost key matches
            // the configured misc or travel keys.
            double budgetCostPlannedOtherCosts = 0;
            double budgetCostPlannedTravelCosts = 0;
            double budgetEarningPlannedOtherEarnings = 0;
            double budgetEarningPlannedTravelEarnings = 0;

            // Budget of a Festpreis project and its Festpreis subprojects, and its even share per
            // interval.
            double allProjectBudgets = 0;
            double allProjectBudgetsPerInterval = 0;

            // check project commission type and get budget
            isFestPreisProject = false;
            // Only a TypeCommision of exactly "Festpreis" switches to budget-based earnings; the
            // project's own Budget counts only when it is not null.
            if (!project.getValue("TypeCommision").isNull()) {
                if (project.stringValue("TypeCommision").equals("Festpreis")) {
                    isFestPreisProject = true;
                    if (!project.getValue("Budget").isNull()) {
                        allProjectBudgets = project.doubleValue("Budget");
                    }
                }
            }

            // get all subprojects
            CollectionDocument subProjects = projectUtil.getSubprojects(true);

            // add the budgets of all sub-projects of Festpreis projects
            if (isFestPreisProject) {
                // Only subprojects that are themselves Festpreis add their budgets; other
                // subprojects contribute nothing here.
                for (int subIndex = 0;
                        subIndex < subProjects.getDocumentCount();
                        subIndex++) {
                    Document subProject = subProjects.getDocument(subIndex);
                    if (!subProject.getValue("TypeCommision").isNull()) {
                        if (subProject.stringValue("TypeCommision").equals("Festpreis")) {
                            // Festpreis project found. Check Budget
                            if (!subProject.getValue("Budget").isNull()) {
                                allProjectBudgets += subProject.doubleValue("Budget");
                            }
                        }
                    }

                }
                // Splits the budget evenly across intervals, so a total budget of 12000 over 4
                // monthly intervals gives 3000 per earnings row.
                allProjectBudgetsPerInterval =
                        allProjectBudgets / periodIntervals.size();
            }

            // ---------- jobs and their earnings -----------

            // get all jobs of this project
            CollectionDocument jobs = projectUtil.getJobs(true, false);

            // loop all jobs
            for (int jobIndex = 0;
                    jobIndex < jobs.getDocumentCount();
                    jobIndex++) {

                Document job = jobs.getDocument(jobIndex);
                Job jobUtil = new Job(job);

                // prepare calculations
                double[] jobPeriodDurationEstimatedTime =
                        new double[periodIntervals.size()];
                double[] jobPeriodDurationEstimatedTimeCosts =
                        new double[periodIntervals.size()];
                double[] jobPeriodDurationEstimatedEarnings =
                        new double[periodIntervals.size()];
                double[] jobPeriodDurationActualTime =
                        new double[periodIntervals.size()];
                double[] jobPeriodDurationActualTimeCosts =
                        new double[periodIntervals.size()];
                double[] jobPeriodDurationActualEarnings =
                        new double[periodIntervals.size()];
                double[] jobPeriodDurationAssessableTime =
                        new double[periodIntervals.size()];
                double[] jobPeriodDurationAssessableTimeCosts =
                        new double[periodIntervals.size()];
                double[] jobPeriodDurationAssessableEarnings =
                        new double[periodIntervals.size()];
                double[] jobPeriodDurationBilledTime =
                        new double[periodIntervals.size()];
                double[] jobPeriodDurationBilledTimeCosts =
                        new double[periodIntervals.size()];
                double[] jobPeriodDurationBilledEarnings =
                        new double[periodIntervals.size()];
                double[] jobPeriodDurationBilledEarningsCosts =
                        new double[periodIntervals.size()];
                // Both prices stay 0 if the lookup below fails, which makes every money figure of
                // this job 0 while its hours are still counted.
                double externalPrice = 0;
                double internalPrice = 0;

                // get today's date and prices
                DateTime today = application.getLocalTime().now();
                try {
                    externalPrice = ExternalJobPricing.getExternalPrice(job,
                            projectile.getSettings(), today,
                            recalculateCache, false);
                    internalPrice = JobPricing.getHourlySalary(application,
                            job, today,
                            recalculateCache, false).doubleValue();
                } catch (DatastoreException ex) {
                    application.log(ex);
                }

                // loop all periods
                for (int periodIndex = 0;
                        periodIndex < periodIntervals.size();
                        periodIndex++) {

                    TimePeriod period =
                            (TimePeriod) periodIntervals.elementAt(periodIndex);

                    // One try block for all four measures; if a lookup fails, the measures after
                    // it keep 0 for this period only and the loop goes on with the next period.
                    try {
                        // calculate all new values for
                        // estimated time and earnings
                        jobPeriodDurationEstimatedTime[periodIndex] =
                                jobUtil.getEstimatedWorkingTime(
                                period.getStart(),
                                period.getEnd());
                        // Estimated earnings are estimated hours times the external price, for
                        // example 10 hours at 95 gives 950 for this period.
                        jobPeriodDurationEstimatedEarnings[periodIndex] =
                                jobPeriodDurationEstimatedTime[periodIndex] *
                                externalPrice;
                        // The ...TimeCosts arrays start equal to the hours and are reduced to zero
                        // for travel-occupation jobs below, so these jobs' hours leave the
                        // per-period cost rows.
                        jobPeriodDurationEstimatedTimeCosts[periodIndex] =
                                jobPeriodDurationEstimatedTime[periodIndex];
                        // calculate all new values for
                        // actual time and earnings
                        jobPeriodDurationActualTime[periodIndex] =
                                jobUtil.getWorkingTime(
                                period.getStart(), true,
                                period.getEnd(), true, new Hashtable(), false);
                        jobPeriodDurationActualEarnings[periodIndex] =
                                jobPeriodDurationActualTime[periodIndex] *
                                externalPrice;
                        jobPeriodDurationActualTimeCosts[periodIndex] =
                                jobPeriodDurationActualTime[periodIndex];
                        // calculate all new values for
                        // assessable time and earnings
                        jobPeriodDurationAssessableTime[periodIndex] =
                                jobUtil.getAssessableTime(period.getStart(),
                                period.getEnd());
                        jobPeriodDurationAssessableEarnings[periodIndex] =
                                jobPeriodDurationAssessableTime[periodIndex] *
                                externalPrice;
                        jobPeriodDurationAssessableTimeCosts[periodIndex] =
                                jobPeriodDurationAssessableTime[periodIndex];
                        // calculate all new values for
                        // billed time and earnings
                        jobPeriodDurationBilledTime[periodIndex] =
                                jobUtil.getBilledTime(period.getStart(),
                                period.getEnd());
                        // Billed earnings come from Turnover for this job and period, not from
                        // billed hours times price.
                        jobPeriodDurationBilledEarnings[periodIndex] =
                                Turnover.getBilledAmountsDocument(application, false, job,
                                period.getStart(),
                                period.getEnd());
                        jobPeriodDurationBilledTimeCosts[periodIndex] =
                                jobPeriodDurationBilledTime[periodIndex];

                        // Same call with the flag set to true, the value the helpers below pass
                        // for internal amounts; this is the billed cost side of the job for the
                        // period.
                        jobPeriodDurationBilledEarningsCosts[periodIndex] =
                                Turnover.getBilledAmountsDocument(application, true, job,
                                period.getStart(),
                                period.getEnd());

                    } catch (DatastoreException ex) {
                        application.log(ex);
                    }



                    // check for occupation name and subtract estimated times
                    // and prices from costs for calculation
                    if (!job.getValue("Occupation").isNull()) {
                        try {
                            // If the link cannot be resolved, the exception is logged and
                            // periodOccupationName keeps its previous value for the comparison.
                            periodOccupationName = Links.getFirstKey(application,
                                    job.documentLinkValue("Occupation"));
                        } catch (DataNotFoundException ex) {
                            application.log(ex);
                        }
                        if (periodOccupationName.equals(occupationCheck)) {
                            // Subtracting the same value sets each ...TimeCosts slot to zero, so
                            // the job's hours no longer reach the per-period cost sums.
                            jobPeriodDurationEstimatedTimeCosts[periodIndex] -=
                                    jobPeriodDurationEstimatedTime[periodIndex];
                            jobPeriodDurationActualTimeCosts[periodIndex] -=
                                    jobPeriodDurationActualTime[periodIndex];
                            jobPeriodDurationAssessableTimeCosts[periodIndex] -=
                                    jobPeriodDurationAssessableTime[periodIndex];
                            jobPeriodDurationBilledTimeCosts[periodIndex] -=
                                    jobPeriodDurationBilledTime[periodIndex];
                            jobTravelPeriodDurationActualTime =
                                    jobPeriodDurationActualTime[periodIndex];
                            jobTravelPeriodDurationAssessableTime =
                                    jobPeriodDurationAssessableTime[periodIndex];
                            jobTravelPeriodDurationBilledTime =
                                    jobPeriodDurationBilledTime[periodIndex];
                            jobTravelPeriodDurationEstimatedTime =
                                    jobPeriodDurationEstimatedTime[periodIndex];
                            // Travel prices use the internal price, for example 8 actual hours at
                            // 40 give an actual travel price of 320.
                            jobTravelPeriodDurationActualPrice =
                                    jobTravelPeriodDurationActualTime *
                                    internalPrice;
                            jobTravelPeriodDurationAssessablePrice =
                                    jobTravelPeriodDurationAssessableTime *
                                    internalPrice;
                            // The billed travel price is the billed cost amount from Turnover, not
                            // hours times price.
                            jobTravelPeriodDurationBilledPrice =
                                    jobPeriodDurationBilledEarningsCosts[periodIndex];
                            jobTravelPeriodDurationEstimatedPrice =
                                    jobTravelPeriodDurationEstimatedTime *
                                    internalPrice;
                            jobTravelPeriodDurationActualTimeSum +=
                                    jobTravelPeriodDurationActualTime;
                            // Assessable travel time counts only what is not yet billed, for
                            // example 8 assessable and 3 billed hours add 5.
                            jobTravelPeriodDurationAssessableTimeSum +=
                                    jobTravelPeriodDurationAssessableTime -
                                    jobTravelPeriodDurationBilledTime;
                            jobTravelPeriodDurationBilledTimeSum +=
                                    jobTravelPeriodDurationBilledTime;
                            jobTravelPeriodDurationEstimatedTimeSum +=
                                    jobTravelPeriodDurationEstimatedTime;
                            jobTravelPeriodDurationActualPriceSum +=
                                    jobTravelPeriodDurationActualPrice;
                            // Same rule for money: assessable price minus billed price, for
                            // example 320 assessable and 120 billed add 200.
                            jobTravelPeriodDurationAssessablePriceSum +=
                                    jobTravelPeriodDurationAssessablePrice -
                                    jobTravelPeriodDurationBilledPrice;
                            jobTravelPeriodDurationBilledPriceSum +=
                                    jobTravelPeriodDurationBilledPrice;
                            jobTravelPeriodDurationPlannedPriceSum +=
                                    jobTravelPeriodDurationEstimatedPrice;
                            // Zeroes the billed cost of this period, because its value was already
                            // taken over as travel billed price and would otherwise also appear in
                            // the per-period billed cost sums below.
                            jobPeriodDurationBilledEarningsCosts[periodIndex] -=
                                    jobPeriodDurationBilledEarningsCosts[periodIndex];
                        }

                    }

                } // end for all periods



                // now adding the calculated values for every period
                // to calculate the summarized project earnings
                for (int intervalIndex = 0;
                        intervalIndex < periodIntervals.size();
                        intervalIndex++) {


                    // add values for periods
                    periodEarningsEstimatedTimeSum[intervalIndex] +=
                            jobPeriodDurationEstimatedTime[intervalIndex];
                    periodEarningsEstimatedEarningsSum[intervalIndex] +=
                            jobPeriodDurationEstimatedEarnings[intervalIndex];
                    periodEarningsActualTimeSum[intervalIndex] +=
                            jobPeriodDurationActualTime[intervalIndex];
                    periodEarningsActualEarningsSum[intervalIndex] +=
                            jobPeriodDurationActualEarnings[intervalIndex];
                    // Assessable hours and earnings are stored net of what is already billed, so
                    // the Assessable columns show the unbilled remainder.
                    periodEarningsAssessableTimeSum[intervalIndex] +=
                            jobPeriodDurationAssessableTime[intervalIndex] -
                            jobPeriodDurationBilledTime[intervalIndex];
                    periodEarningsAssessableEarningsSum[intervalIndex] +=
                            jobPeriodDurationAssessableEarnings[intervalIndex] -
                            jobPeriodDurationBilledEarnings[intervalIndex];
                    periodEarningsBilledTimeSum[intervalIndex] +=
                            jobPeriodDurationBilledTime[intervalIndex];
                    periodEarningsBilledEarningsSum[intervalIndex] +=
                            jobPeriodDurationBilledEarnings[intervalIndex];
                    // Differences are assigned, not added, and are recomputed from the running
                    // sums after each job, so after the last job they equal total estimated minus
                    // total actual. For example 20 estimated and 25 actual hours give -5, which
                    // the row shows inverted as 5.
                    periodEarningsPlannedActualDiffTimeSum[intervalIndex] =
                            periodEarningsEstimatedTimeSum[intervalIndex] -
                            periodEarningsActualTimeSum[intervalIndex];
                    periodEarningsPlannedActualDiffEarningsSum[intervalIndex] =
                            periodEarningsEstimatedEarningsSum[intervalIndex] -
                            periodEarningsActualEarningsSum[intervalIndex];
                    periodEarningsActualBilledDiffTimeSum[intervalIndex] =
                            periodEarningsActualTimeSum[intervalIndex] -
                            periodEarningsBilledTimeSum[intervalIndex];
                    periodEarningsActualBilledDiffEarningsSum[intervalIndex] =
                            periodEarningsActualEarningsSum[intervalIndex] -
                            periodEarningsBilledEarningsSum[intervalIndex];
                    // All-interval totals add the same per-job values as the per-interval arrays,
                    // so they equal the sum of the arrays over all intervals.
                    periodEarningsAllEstimatedTimeSum +=
                            jobPeriodDurationEstimatedTime[intervalIndex];
                    periodEarningsAllActualTimeSum +=
                            jobPeriodDurationActualTime[intervalIndex];
                    periodEarningsAllAssessableTimeSum +=
                            jobPeriodDurationAssessableTime[intervalIndex] -
                            jobPeriodDurationBilledTime[intervalIndex];
                    periodEarningsAllBilledTimeSum +=
                            jobPeriodDurationBilledTime[intervalIndex];
                    periodEarningsAllEstimatedEarningsSum +=
                            jobPeriodDurationEstimatedEarnings[intervalIndex];
                    periodEarningsAllActualEarningsSum +=
                            jobPeriodDurationActualEarnings[intervalIndex];
                    periodEarningsAllAssessableEarningsSum +=
                            jobPeriodDurationAssessableEarnings[intervalIndex] -
                            jobPeriodDurationBilledEarnings[intervalIndex];
                    periodEarningsAllBilledEarningsSum +=
                            jobPeriodDurationBilledEarnings[intervalIndex];
                    periodCostsEstimatedTimeSum[intervalIndex] +=
                            jobPeriodDurationEstimatedTimeCosts[intervalIndex];
                    // Cost money is cost hours times this job's internal price; travel-occupation
                    // jobs contribute 0 because their cost hours were zeroed above.
                    periodCostsEstimatedEarningsSum[intervalIndex] +=
                            jobPeriodDurationEstimatedTimeCosts[intervalIndex] *
                            internalPrice;
                    periodCostsActualTimeSum[intervalIndex] +=
                            jobPeriodDurationActualTimeCosts[intervalIndex];
                    periodCostsActualEarningsSum[intervalIndex] +=
                            jobPeriodDurationActualTimeCosts[intervalIndex] *
                            internalPrice;
                    periodCostsAssessableTimeSum[intervalIndex] +=
                            jobPeriodDurationAssessableTimeCosts[intervalIndex] -
                            jobPeriodDurationBilledTimeCosts[intervalIndex];
                    // Assessable cost money is assessable cost hours times internal price minus
                    // billed cost amount, for example 6 hours at 40 with 100 billed gives 140.
                    periodCostsAssessableEarningsSum[intervalIndex] +=
                            jobPeriodDurationAssessableTimeCosts[intervalIndex] *
                                    internalPrice -
                            jobPeriodDurationBilledEarningsCosts[intervalIndex];
                    periodCostsBilledTimeSum[intervalIndex] +=
                            jobPeriodDurationBilledTimeCosts[intervalIndex];
                    periodCostsBilledEarningsSum[intervalIndex] +=
                            jobPeriodDurationBilledEarningsCosts[intervalIndex];
                    periodCostsPlannedActualDiffTimeSum[intervalIndex] =
                            periodCostsEstimatedTimeSum[intervalIndex] -
                            periodCostsActualTimeSum[intervalIndex];
                    periodCostsPlannedActualDiffEarningsSum[intervalIndex] =
                            periodCostsEstimatedEarningsSum[intervalIndex] -
                            periodCostsActualEarningsSum[intervalIndex];
                    periodCostsActualBilledDiffTimeSum[intervalIndex] =
                            periodCostsActualTimeSum[intervalIndex] -
                            periodCostsBilledTimeSum[intervalIndex];
                    periodCostsActualBilledDiffEarningsSum[intervalIndex] =
                            periodCostsActualEarningsSum[intervalIndex] -
                            periodCostsBilledEarningsSum[intervalIndex];
                    periodCostsAllEstimatedTimeSum +=
                            jobPeriodDurationEstimatedTimeCosts[intervalIndex];
                    periodCostsAllActualTimeSum +=
                            jobPeriodDurationActualTimeCosts[intervalIndex];
                    periodCostsAllAssessableTimeSum +=
                            jobPeriodDurationAssessableTimeCosts[intervalIndex] -
                            jobPeriodDurationBilledTimeCosts[intervalIndex];
                    periodCostsAllBilledTimeSum +=
                            jobPeriodDurationBilledTimeCosts[intervalIndex];
                    periodCostsAllEstimatedEarningsSum +=
                            jobPeriodDurationEstimatedTimeCosts[intervalIndex] *
                            internalPrice;
                    periodCostsAllActualEarningsSum +=
                            jobPeriodDurationActualTimeCosts[intervalIndex] *
                            internalPrice;
                    periodCostsAllAssessableEarningsSum +=
                            jobPeriodDurationAssessableTimeCosts[intervalIndex] *
                                    internalPrice -
                            jobPeriodDurationBilledEarningsCosts[intervalIndex];
                    periodCostsAllBilledEarningsSum +=
                            jobPeriodDurationBilledEarningsCosts[intervalIndex];

                } // end for all periods

                // Overwritten after each job from the running totals; only the value after the
                // last job reaches the accumulated earnings row.
                periodEarningsAllPlannedActualDiffTimeSum =
                        periodEarningsAllEstimatedTimeSum -
                        periodEarningsAllActualTimeSum;
                periodEarningsAllPlannedActualDiffEarningsSum =
                        periodEarningsAllEstimatedEarningsSum -
                        periodEarningsAllActualEarningsSum;
                periodEarningsAllActualBilledDiffTimeSum =
                        periodEarningsAllActualTimeSum -
                        periodEarningsAllBilledTimeSum;
                periodEarningsAllActualBilledDiffEarningsSum =
                        periodEarningsAllActualEarningsSum -
                        periodEarningsAllBilledEarningsSum;

            } // end for all jobs

            // lets calculate now all costs and earnings for the current project
            // first: costs/earnings = products + services + travel-costs (other calculations!!!)

            //get all Receipt costs
            double allTravelReceiptsCost = getTravelReceipts(projectUtil,
                    travelCostCheck,
                    0);
            // Actual cost figures of the project itself are fetched with true, while drive, item
            // and direct earnings reuse the same getters with false.
            double receiptCost = projectUtil.getActualReceiptCost(true);
            double driveCost = projectUtil.getActualDriveCost(true);
            double travelCost = projectUtil.getActualTravelCost(true);
            double itemCost = projectUtil.getActualItemCost(true);
            double foreignInvoiceCost = projectUtil.getActualForeignInvoiceCost(true);
            double directCost = projectUtil.getActualDirectCost(true);

            //get all earnings
            double receiptEarnings =
                    getReceiptAmounts(false, true, projectUtil);
            double driveEarnings = projectUtil.getActualDriveCost(false);
            double travelEarnings =
                    getTravelAmounts(false, true, projectUtil);
            double itemEarnings = projectUtil.getActualItemCost(false);
            double directEarnings =
                    projectUtil.getActualDirectCost(false);

            // sum the costs and earnings for the project
            allReceiptsProjectDuration =
                    receiptCost - allTravelReceiptsCost;
            allOtherCostsProjectDuration = allReceiptsProjectDuration +
                    itemCost +
                    foreignInvoiceCost +
                    directCost;
            // Travel costs group the travel receipts with the drive and travel costs.
            allTravelCostsProjectDuration = allTravelReceiptsCost +
                    driveCost +
                    travelCost;

            allOtherEarningsProjectDuration = receiptEarnings +
                    driveEarnings +
                    travelEarnings +
                    itemEarnings +
                    directEarnings;


            // Repeats the same figures for every subproject and adds them to the project totals;
            // the local variables are reused for each subproject.
            CollectionDocument allSubs = projectUtil.getSubprojects(true);
            // second: add all costs of all subprojects of the main project
            for (int subIndex = 0;
                    subIndex < allSubs.getDocumentCount();
                    subIndex++) {
                Document subProject = allSubs.getDocument(subIndex);
                Project subUtil = new Project(subProject);

                allTravelReceiptsCost = getTravelReceipts(subUtil,
                        travelCostCheck,
                        0);
                receiptCost = subUtil.getActualReceiptCost(true);
                driveCost = subUtil.getActualDriveCost(true);
                travelCost = subUtil.getActualTravelCost(true);
                itemCost = subUtil.getActualItemCost(true);
                foreignInvoiceCost = subUtil.getActualForeignInvoiceCost(true);
                directCost = subUtil.getActualDirectCost(true);
                receiptEarnings = getReceiptAmounts(false, true, subUtil);
                driveEarnings = subUtil.getActualDriveCost(false);
                travelEarnings = getTravelAmounts(false, true, subUtil);
                itemEarnings = subUtil.getActualItemCost(false);
                directEarnings = subUtil.getActualDirectCost(false);

                allOtherCostsProjectDuration += (receiptCost -
                        allTravelReceiptsCost) +
                        itemCost +
                        foreignInvoiceCost +
                        directCost;
                allTravelCostsProjectDuration += (allTravelReceiptsCost +
                        driveCost +
                        travelCost);
                allOtherEarningsProjectDuration += (receiptEarnings +
                        driveEarnings +
                        travelEarnings +
                        itemEarnings +
                        directEarnings);
            }


            // third: billed costs calculation for the project
            double allBilledTravelReceiptsCost = getTravelReceipts(projectUtil,
                    travelCostCheck, 1);
            // Each getBilled* helper is called with internal true for costs and false for
            // earnings; foreign invoices appear only on the cost side.
            double receiptBilledCost = getBilledReceiptAmounts(true, true, projectUtil);
            double driveBilledCost = getBilledDriveAmounts(true, true, projectUtil);
            double travelBilledCost = getBilledTravelAmounts(true, true, projectUtil);
            double itemBilledCost = getBilledItemAmounts(true, true, projectUtil);
            double foreignInvoiceBilledCost = getBilledForeignInvoiceAmounts(true, true, projectUtil);
            double directBilledCost = getBilledDirectAmounts(true, true, projectUtil);

            double receiptBilledEarnings = getBilledReceiptAmounts(false, true, projectUtil);
            double driveBilledEarnings = getBilledDriveAmounts(false, true, projectUtil);
            double travelBilledEarnings = getBilledTravelAmounts(false, true, projectUtil);
            double itemBilledEarnings = getBilledItemAmounts(false, true, projectUtil);
            double directBilledEarnings = getBilledDirectAmounts(false, true, projectUtil);

            allBilledReceiptsSubProjectDuration += (receiptBilledCost -
                    allBilledTravelReceiptsCost);
            // Billed other costs exclude billed travel receipts, matching the split used for
            // actual costs above.
            allBilledOtherCostsProjectDuration += (receiptBilledCost -
                    allBilledTravelReceiptsCost +
                    itemBilledCost +
                    foreignInvoiceBilledCost +
                    directBilledCost);
            allBilledTravelCostsProjectDuration += (allBilledTravelReceiptsCost +
                    driveBilledCost +
                    travelBilledCost);
            allBilledOtherEarningsProjectDuration += (receiptBilledEarnings +
                    driveBilledEarnings +
                    travelBilledEarnings +
                    itemBilledEarnings +
                    directBilledEarnings);

            // Same billed sums for every subproject, added into the project totals.
            CollectionDocument allBilledSubs = projectUtil.getSubprojects(true);
            // add all billed costs of all subprojects of the main project
            for (int subIndex = 0;
                    subIndex < allBilledSubs.getDocumentCount();
                    subIndex++) {
                Document subBilledProject = allBilledSubs.getDocument(subIndex);
                Project subBilledUtil = new Project(subBilledProject);
                allBilledTravelReceiptsCost =
                        getTravelReceipts(subBilledUtil, travelCostCheck, 1);
                receiptBilledCost = getBilledReceiptAmounts(true, true, subBilledUtil);
                driveBilledCost = getBilledDriveAmounts(true, true, subBilledUtil);
                travelBilledCost = getBilledTravelAmounts(true, true, subBilledUtil);
                itemBilledCost = getBilledItemAmounts(true, true, subBilledUtil);
                foreignInvoiceBilledCost = getBilledForeignInvoiceAmounts(true, true, subBilledUtil);
                directBilledCost = getBilledDirectAmounts(true, true, subBilledUtil);

                receiptBilledEarnings = getBilledReceiptAmounts(false, true, subBilledUtil);
                driveBilledEarnings = getBilledDriveAmounts(false, true, subBilledUtil);
                travelBilledEarnings = getBilledTravelAmounts(false, true, subBilledUtil);
                itemBilledEarnings = getBilledItemAmounts(false, true, subBilledUtil);
                directBilledEarnings = getBilledDirectAmounts(false, true, subBilledUtil);
                //all costs
                allBilledOtherCostsProjectDuration +=
                        (receiptBilledCost -
                        allBilledTravelReceiptsCost +
                        itemBilledCost +
                        foreignInvoiceBilledCost +
                        directBilledCost);
                allBilledTravelCostsProjectDuration +=
                        allBilledTravelReceiptsCost + driveBilledCost + travelBilledCost;
                allBilledOtherEarningsProjectDuration +=
                        (
                        receiptBilledEarnings +
                        driveBilledEarnings +
                        travelBilledEarnings +
                        itemBilledEarnings +
                        directBilledEarnings);

            }

            // fourth: planned costs calculations from budgets.
            // we can add up the category results and split the
            // values in Travel-costs and all other costs

            CollectionDocument budgets = projectUtil.getActualBudgets(true);

            for (int budgetIndex = 0; budgetIndex < budgets.getDocumentCount();
                    budgetIndex++) {
                Document budgetDoc = budgets.getDocument(budgetIndex);
                if (!budgetDoc.getValue("Cost").isNull()) {
                    DocumentLink costLink =
                            budgetDoc.documentLinkValue("Cost");
                    String costKey = null;
                    try {
                        // A cost link that cannot be resolved is logged and leaves costKey null,
                        // which matches neither category.
                        costKey = Links.getFirstKey(application,
                                costLink);
                    } catch (DataNotFoundException ex) {
                        application.log(ex);
                    }
                    // check if the costKey is one of the added values
                    if (miscCosts.contains(costKey)) {
                        if (!budgetDoc.getValue("BudgetIntern").isNull()) {
                            // BudgetIntern adds to planned costs and BudgetExtern to planned
                            // earnings.
                            budgetCostPlannedOtherCosts +=
                                    budgetDoc.doubleValue("BudgetIntern");
                        }
                        if (!budgetDoc.getValue("BudgetExtern").isNull()) {
                            budgetEarningPlannedOtherEarnings +=
                                    budgetDoc.doubleValue("BudgetExtern");
                        }
                    }
                    if (costKey != null && costKey.equals(travelCostCheck)) {
                        if (!budgetDoc.getValue("BudgetIntern").isNull()) {
                            budgetCostPlannedTravelCosts +=
                                    budgetDoc.doubleValue("BudgetIntern");
                        }
                        if (!budgetDoc.getValue("BudgetExtern").isNull()) {
                            budgetEarningPlannedTravelEarnings +=
                                    budgetDoc.doubleValue("BudgetExtern");
                        }
                    }

                }

            }


            //--------------------------------------------------------------------------------------------
            // calculate all payments
            Vector queryExpressions = new Vector();
            QueryExpression queryExpressionPA =
                    new QueryExpression("InvoiceStatus", (byte) 0, new Value(InvoiceStatus.BILLED.toString()));
            queryExpressions.addElement(queryExpressionPA);

            CollectionDocument invoices =
                    projectUtil.getActualOfType(true, false,
                    "InvoiceHeader", new Vector(), queryExpressions);

            for (int invoiceIndex = 0;
                    invoiceIndex < invoices.getDocumentCount();
                    invoiceIndex++) {

                Document invoiceDoc = invoices.getDocument(invoiceIndex);
                Document paymentDoc = null;

                // Each invoice's payments are read through their links, and each payment is
                // converted to a net amount with that invoice's tax rate.
                ValueList payments = invoiceDoc.collectionValue("Payments");

                try {
                    DocumentLink valueAddedTaxLink = invoiceDoc.documentLinkValue("ValueAddedTax");
                    Document taxDoc = application.getDocument(valueAddedTaxLink);
                    // Without a TaxAmount the rate stays 0 and payments are taken in full.
                    double currentTax = 0;
                    if (!taxDoc.getValue("TaxAmount").isNull()) {
                        currentTax = taxDoc.doubleValue("TaxAmount");
                    }

                    for (int paymentIndex = 0;
                            paymentIndex < payments.size();
                            paymentIndex++) {
                        DocumentLink paymentLink = payments.get(paymentIndex).documentLinkValue();
                        try {
                            paymentDoc = application.getDocument(paymentLink);
                            // If a payment cannot be loaded, paymentAmount keeps the value of the
                            // previous payment when it is added below.
                            paymentAmount = paymentDoc.doubleValue("Receipt");
                        } catch (AccessException ex) {
                            application.log(ex);
                        } catch (DataNotFoundException ex) {
                            application.log(ex);
                        }
                        // payment amount without value added tax
                        paymentAmountTotal += paymentAmount /
                                ((currentTax + 100) / 100);
                    }
                } catch (AccessException ex) {
                    application.log(ex);
                } catch (DatastoreException ex) {
                    application.log(ex);
                }


            }

            //-----------------------------calculate and fill all existing values for output start------------------

            // EARNINGS
            Document lineHead = application.create("EconomicEvaluation");
            lineHead.setValue("RowComment", new Value(earningText));
            result.addDocument(lineHead);
            // loop all periods
            for (int intervalIndex = 0;
                    intervalIndex < periodIntervals.size();
                    intervalIndex++) {

                // calculate current period text
                String lineNameEarnings = earningText + " " +
                        (String) periodIntervalNames.elementAt(
                        intervalIndex);
                Document linePeriod = application.create("EconomicEvaluation");
                linePeriod.setValue("RowComment", new Value(lineNameEarnings));
                linePeriod.setValue("PlannedHours", new Value(periodEarningsEstimatedTimeSum[intervalIndex]));
                // For Festpreis projects the per-interval budget share replaces both planned and
                // actual money, so these two columns show the same value on every period row.
                if (isFestPreisProject) {
                    linePeriod.setValue("PlannedMoney", new Value(allProjectBudgetsPerInterval));
                } else {
                    linePeriod.setValue("PlannedMoney", new Value(periodEarningsEstimatedEarningsSum[intervalIndex]));
                }
                linePeriod.setValue("ActualHours", new Value(periodEarningsActualTimeSum[intervalIndex]));
                if (isFestPreisProject) {
                    linePeriod.setValue("ActualMoney", new Value(allProjectBudgetsPerInterval));
                } else {
                    linePeriod.setValue("ActualMoney", new Value(periodEarningsActualEarningsSum[intervalIndex]));
                }
                linePeriod.setValue("AssessableHours", new Value(periodEarningsAssessableTimeSum[intervalIndex]));
                linePeriod.setValue("AssessableMoney", new Value(periodEarningsAssessableEarningsSum[intervalIndex]));
                linePeriod.setValue("BilledHours", new Value(periodEarningsBilledTimeSum[intervalIndex]));
                linePeriod.setValue("BilledMoney", new Value(periodEarningsBilledEarningsSum[intervalIndex]));
                // The ...Invert columns store the planned minus actual difference with its sign
                // reversed, so an overrun of actual over planned shows as a positive number.
                linePeriod.setValue("PlannedActualDiffHoursInvert", new Value(periodEarningsPlannedActualDiffTimeSum[intervalIndex] * -1));
                // With budget-based money planned and actual are equal, so the planned-actual
                // money difference is written as 0.
                if (isFestPreisProject) {
                    linePeriod.setValue("PlannedActualDiffMoneyInvert", new Value(0.0));
                } else {
                    linePeriod.setValue("PlannedActualDiffMoneyInvert", new Value(periodEarningsPlannedActualDiffEarningsSum[intervalIndex] * -1));
                }
                linePeriod.setValue("ActualBilledDiffHours", new Value(periodEarningsActualBilledDiffTimeSum[intervalIndex]));
                if (isFestPreisProject) {
                    // For Festpreis projects this is billed minus the budget share, for example
                    // 2500 billed against a 3000 share gives -500.
                    linePeriod.setValue("ActualBilledDiffMoney",
                            new Value((allProjectBudgetsPerInterval - periodEarningsBilledEarningsSum[intervalIndex]) * -1));
                } else {
                    linePeriod.setValue("ActualBilledDiffMoney", new Value(periodEarningsActualBilledDiffEarningsSum[intervalIndex]));
                }
                result.addDocument(linePeriod);

            }

            // other earnings
            double completeProjectAllPlannedOtherEarnings = budgetEarningPlannedOtherEarnings +
                    budgetEarningPlannedTravelEarnings;
            double completeProjectAllActualOtherEarnings = allOtherEarningsProjectDuration;
            double completeProjectAllBilledOtherEarnings = allBilledOtherEarningsProjectDuration;
            // Assessable other earnings are actual minus billed, the same unbilled-remainder rule
            // used for the job figures.
            double completeProjectAllAssessableOtherEarnings =
                    allOtherEarningsProjectDuration -
                    allBilledOtherEarningsProjectDuration;
            double completeProjectPlannedActualDiffOtherEarnings =
                    completeProjectAllPlannedOtherEarnings -
                    completeProjectAllActualOtherEarnings;
            double completeProjectActualBilledDiffOtherEarnings =
                    completeProjectAllActualOtherEarnings -
                    completeProjectAllBilledOtherEarnings;

            Document lineOtherEarnings = application.create("EconomicEvaluation");
            lineOtherEarnings.setValue("RowComment", new Value(application.getCaption("Chart", "OtherEarnings")));
            lineOtherEarnings.setValue("PlannedMoney", new Value(completeProjectAllPlannedOtherEarnings));
            lineOtherEarnings.setValue("ActualMoney", new Value(completeProjectAllActualOtherEarnings));
            lineOtherEarnings.setValue("AssessableMoney", new Value(completeProjectAllAssessableOtherEarnings));
            lineOtherEarnings.setValue("BilledMoney", new Value(completeProjectAllBilledOtherEarnings));
            lineOtherEarnings.setValue("PlannedActualDiffMoneyInvert", new Value(completeProjectPlannedActualDiffOtherEarnings * -1));
            lineOtherEarnings.setValue("ActualBilledDiffMoney", new Value(completeProjectActualBilledDiffOtherEarnings));
            result.addDocument(lineOtherEarnings);

            //prepare accumulated earnings
            double periodEarningsEstimatedAndOtherEarningsSum = 0;
            if (isFestPreisProject) {
                periodEarningsEstimatedAndOtherEarningsSum =
                        allProjectBudgets + completeProjectAllPlannedOtherEarnings;
            } else {
                periodEarningsEstimatedAndOtherEarningsSum =
                        periodEarningsAllEstimatedEarningsSum +
                        completeProjectAllPlannedOtherEarnings;
            }

            double periodEarningsActualAndOtherEarningsSum = 0;
            if (isFestPreisProject) {
                periodEarningsActualAndOtherEarningsSum =
                        allProjectBudgets + completeProjectAllActualOtherEarnings;
            } else {
                periodEarningsActualAndOtherEarningsSum =
                        periodEarningsAllActualEarningsSum +
                        completeProjectAllActualOtherEarnings;
            }

            // Assessable and billed accumulated earnings do not depend on the project type; they
            // always add job figures and other earnings.
            double periodEarningsAssessableAndOtherEarningsSum =
                    periodEarningsAllAssessableEarningsSum +
                    completeProjectAllAssessableOtherEarnings;

            double periodEarningsBilledAndOtherEarningsSum =
                    periodEarningsAllBilledEarningsSum +
                    completeProjectAllBilledOtherEarnings;

            // Accumulated Earnings

            Document linePeriodEarningsTotal =
                    application.create("EconomicEvaluation");
            linePeriodEarningsTotal.setValue("RowComment",
                    new Value(application.getCaption("Chart", "AccumulatedEarnings")));
            linePeriodEarningsTotal.setValue("PlannedHours", new Value(periodEarningsAllEstimatedTimeSum));
            linePeriodEarningsTotal.setValue("PlannedMoney", new Value(periodEarningsEstimatedAndOtherEarningsSum));
            linePeriodEarningsTotal.setValue("ActualHours", new Value(periodEarningsAllActualTimeSum));
            linePeriodEarningsTotal.setValue("ActualMoney", new Value(periodEarningsActualAndOtherEarningsSum));
            linePeriodEarningsTotal.setValue("AssessableHours", new Value(periodEarningsAllAssessableTimeSum));
            linePeriodEarningsTotal.setValue("AssessableMoney", new Value(periodEarningsAssessableAndOtherEarningsSum));
            linePeriodEarningsTotal.setValue("BilledHours", new Value(periodEarningsAllBilledTimeSum));
            linePeriodEarningsTotal.setValue("BilledMoney", new Value(periodEarningsBilledAndOtherEarningsSum));
            // Net payments appear only on this accumulated earnings row.
            linePeriodEarningsTotal.setValue("PaymentAmount", new Value(paymentAmountTotal));
            linePeriodEarningsTotal.setValue("PlannedActualDiffHoursInvert",
                    new Value(periodEarningsAllPlannedActualDiffTimeSum * -1));

            // For Festpreis projects the job part of the planned-actual difference is zero, since
            // budget replaces both, so only the other-earnings difference remains.
            if (isFestPreisProject) {
                linePeriodEarningsTotal.setValue("PlannedActualDiffMoneyInvert",
                        new Value(completeProjectPlannedActualDiffOtherEarnings * -1));
            } else {
                linePeriodEarningsTotal.setValue("PlannedActualDiffMoneyInvert",
                        new Value((periodEarningsAllPlannedActualDiffEarningsSum +
                        completeProjectPlannedActualDiffOtherEarnings) * -1));
            }

            linePeriodEarningsTotal.setValue("ActualBilledDiffHours",
                    new Value(periodEarningsAllActualBilledDiffTimeSum));
            if (isFestPreisProject) {
                // Festpreis: actual minus billed of the accumulated totals; otherwise the job
                // difference plus the other-earnings difference.
                linePeriodEarningsTotal.setValue("ActualBilledDiffMoney",
                        new Value(periodEarningsActualAndOtherEarningsSum -
                        periodEarningsBilledAndOtherEarningsSum));
            } else {
                linePeriodEarningsTotal.setValue("ActualBilledDiffMoney",
                        new Value(periodEarningsAllActualBilledDiffEarningsSum +
                        completeProjectActualBilledDiffOtherEarnings));
            }

            result.addDocument(linePeriodEarningsTotal);


            // COSTS
            Document lineHead2 = application.create("EconomicEvaluation");
            lineHead2.setValue("RowComment", new Value(costText));
            result.addDocument(lineHead2);
            // loop all periods
            for (int intervalIndex = 0;
                    intervalIndex < periodIntervals.size();
                    intervalIndex++) {

                // Periodentext
                String lineNameCosts = costText + " " + (String) periodIntervalNames.elementAt(
                        intervalIndex);
                Document linePeriodCosts = application.create("EconomicEvaluation");
                linePeriodCosts.setValue("RowComment", new Value(lineNameCosts));
                // Per-period cost rows hold only job hours priced at internal rates;
                // travel-occupation hours are not among them and appear on the travel rows below.
                linePeriodCosts.setValue("PlannedHours",
                        new Value(periodCostsEstimatedTimeSum[intervalIndex]));
                linePeriodCosts.setValue("PlannedMoney",
                        new Value(periodCostsEstimatedEarningsSum[intervalIndex]));
                linePeriodCosts.setValue("ActualHours",
                        new Value(periodCostsActualTimeSum[intervalIndex]));
                linePeriodCosts.setValue("ActualMoney",
                        new Value(periodCostsActualEarningsSum[intervalIndex]));
                linePeriodCosts.setValue("AssessableHours",
                        new Value(periodCostsAssessableTimeSum[intervalIndex]));
                linePeriodCosts.setValue("AssessableMoney",
                        new Value(periodCostsAssessableEarningsSum[intervalIndex]));
                linePeriodCosts.setValue("BilledHours",
                        new Value(periodCostsBilledTimeSum[intervalIndex]));
                linePeriodCosts.setValue("BilledMoney",
                        new Value(periodCostsBilledEarningsSum[intervalIndex]));
                linePeriodCosts.setValue("PlannedActualDiffHoursInvert",
                        new Value(periodCostsPlannedActualDiffTimeSum[intervalIndex] * -1));
                linePeriodCosts.setValue("PlannedActualDiffMoneyInvert",
                        new Value(periodCostsPlannedActualDiffEarningsSum[intervalIndex] * -1));
                linePeriodCosts.setValue("ActualBilledDiffHours",
                        new Value(periodCostsActualBilledDiffTimeSum[intervalIndex]));
                linePeriodCosts.setValue("ActualBilledDiffMoney",
                        new Value(periodCostsActualBilledDiffEarningsSum[intervalIndex]));
                result.addDocument(linePeriodCosts);

            }

            // Travel Costs and Earnings
            Document lineTravel = application.create("EconomicEvaluation");
            lineTravel.setValue("RowComment", new Value(application.getCaption("Chart", "TravelTimesTimespan")));
            lineTravel.setValue("PlannedHours", new Value(jobTravelPeriodDurationEstimatedTimeSum));
            lineTravel.setValue("ActualHours", new Value(jobTravelPeriodDurationActualTimeSum));
            lineTravel.setValue("AssessableHours", new Value(jobTravelPeriodDurationAssessableTimeSum));
            // The row still carries the assessable travel price, so this one money column is
            // filled even on the hours row.
            lineTravel.setValue("AssessableMoney", new Value(jobTravelPeriodDurationAssessablePriceSum));
            lineTravel.setValue("PlannedActualDiffHoursInvert",
                    new Value((jobTravelPeriodDurationEstimatedTimeSum -
                    jobTravelPeriodDurationActualTimeSum) * -1));
            lineTravel.setValue("ActualBilledDiffHours", new Value(
                    jobTravelPeriodDurationActualTimeSum -
                    jobTravelPeriodDurationBilledTimeSum));
            result.addDocument(lineTravel);

            Document lineTravelCosts = application.create("EconomicEvaluation");
            // Travel costs add the occupation jobs' internal travel prices to budgeted travel
            // costs, the actual travel costs of project and subprojects and the billed travel
            // costs.
            double completeProjectAllPlannedTravelCosts = jobTravelPeriodDurationPlannedPriceSum +
                    budgetCostPlannedTravelCosts;
            double completeProjectAllActualTravelCosts = jobTravelPeriodDurationActualPriceSum +
                    allTravelCostsProjectDuration;
            double completeProjectAllBilledTravelCosts = jobTravelPeriodDurationBilledPriceSum +
                    allBilledTravelCostsProjectDuration;
            // Assessable travel costs are the unbilled job travel price plus actual minus billed
            // travel costs.
            double completeProjectAllAssessableTravelCosts = jobTravelPeriodDurationAssessablePriceSum +
                    (allTravelCostsProjectDuration - allBilledTravelCostsProjectDuration);
            lineTravelCosts.setValue("RowComment", new Value(application.getCaption("Chart", "TravelCostsTimespan")));
            lineTravelCosts.setValue("PlannedMoney", new Value(completeProjectAllPlannedTravelCosts));
            lineTravelCosts.setValue("ActualMoney", new Value(completeProjectAllActualTravelCosts));
            lineTravelCosts.setValue("AssessableMoney", new Value(completeProjectAllAssessableTravelCosts));
            lineTravelCosts.setValue("PlannedActualDiffMoneyInvert",
                    new Value((completeProjectAllPlannedTravelCosts -
                    completeProjectAllActualTravelCosts) * -1));
            lineTravelCosts.setValue("ActualBilledDiffMoney", new Value(
                    completeProjectAllActualTravelCosts -
                    completeProjectAllBilledTravelCosts));
            result.addDocument(lineTravelCosts);


            // Other costs: products + services
            Document lineOtherCosts = application.create("EconomicEvaluation");
            // Planned other costs come only from budgets whose keys are in miscCosts.
            double completeProjectAllPlannedOtherCosts = budgetCostPlannedOtherCosts;
            double completeProjectAllActualOtherCosts = allOtherCostsProjectDuration;
            double completeProjectAllBilledOtherCosts = allBilledOtherCostsProjectDuration;
            double completeProjectAllAssessableOtherCosts =
                    allOtherCostsProjectDuration -
                    allBilledOtherCostsProjectDuration;
            lineOtherCosts.setValue("RowComment",
                    new Value(application.getCaption("Chart", "OtherCosts")));
            lineOtherCosts.setValue("PlannedMoney", new Value(completeProjectAllPlannedOtherCosts));
            lineOtherCosts.setValue("ActualMoney", new Value(completeProjectAllActualOtherCosts));
            lineOtherCosts.setValue("AssessableMoney", new Value(completeProjectAllAssessableOtherCosts));
            lineOtherCosts.setValue("PlannedActualDiffMoneyInvert",
                    new Value((completeProjectAllPlannedOtherCosts -
                    completeProjectAllActualOtherCosts) * -1));
            lineOtherCosts.setValue("ActualBilledDiffMoney",
                    new Value(completeProjectAllActualOtherCosts -
                    completeProjectAllBilledOtherCosts));
            result.addDocument(lineOtherCosts);

            // add all costs

            Document lineTotalCosts = application.create("EconomicEvaluation");

            // Total hours add the regular job cost hours and the travel-occupation hours, so each
            // job hour is counted exactly once.
            double completePeriodAllPlannedTotalTime = periodCostsAllEstimatedTimeSum +
                    jobTravelPeriodDurationEstimatedTimeSum;
            double completePeriodAllActualTotalTime = periodCostsAllActualTimeSum +
                    jobTravelPeriodDurationActualTimeSum;
            double completePeriodAllBilledTotalTime = periodCostsAllBilledTimeSum +
                    jobTravelPeriodDurationBilledTimeSum;
            double completePeriodAllAssessableTotalTime =
                    periodCostsAllAssessableTimeSum +
                    jobTravelPeriodDurationAssessableTimeSum;

            // Planned total costs add job costs, budgeted other costs and planned travel costs,
            // which already include budgeted travel costs.
            double completePeriodAllPlannedTotalCosts =
                    periodCostsAllEstimatedEarningsSum +
                    budgetCostPlannedOtherCosts +
                    completeProjectAllPlannedTravelCosts;
            double completePeriodAllActualTotalCosts =
                    periodCostsAllActualEarningsSum +
                    completeProjectAllActualOtherCosts +
                    completeProjectAllActualTravelCosts;
            double completePeriodAllBilledTotalCosts =
                    periodCostsAllBilledEarningsSum +
                    completeProjectAllBilledOtherCosts +
                    completeProjectAllBilledTravelCosts;
            double completePeriodAllAssessableTotalCosts =
                    periodCostsAllAssessableEarningsSum +
                    completeProjectAllAssessableOtherCosts +
                    completeProjectAllAssessableTravelCosts;

            lineTotalCosts.setValue("RowComment", new Value(application.getCaption("Chart", "AccumulatedCosts")));
            lineTotalCosts.setValue("PlannedHours", new Value(completePeriodAllPlannedTotalTime));
            lineTotalCosts.setValue("PlannedMoney", new Value(completePeriodAllPlannedTotalCosts));
            lineTotalCosts.setValue("ActualHours", new Value(completePeriodAllActualTotalTime));
            lineTotalCosts.setValue("ActualMoney", new Value(completePeriodAllActualTotalCosts));
            lineTotalCosts.setValue("AssessableHours", new Value(completePeriodAllAssessableTotalTime));
            lineTotalCosts.setValue("AssessableMoney", new Value(completePeriodAllAssessableTotalCosts));
            lineTotalCosts.setValue("BilledHours", new Value(completePeriodAllBilledTotalTime));
            lineTotalCosts.setValue("BilledMoney", new Value(completePeriodAllBilledTotalCosts));
            lineTotalCosts.setValue("PlannedActualDiffHoursInvert",
                    new Value((completePeriodAllPlannedTotalTime -
                    completePeriodAllActualTotalTime) * -1));
            lineTotalCosts.setValue("PlannedActualDiffMoneyInvert",
                    new Value((completePeriodAllPlannedTotalCosts -
                    completePeriodAllActualTotalCosts) * -1));
            lineTotalCosts.setValue("ActualBilledDiffHours",
                    new Value(completePeriodAllActualTotalTime -
                    completePeriodAllBilledTotalTime));
            lineTotalCosts.setValue("ActualBilledDiffMoney",
                    new Value(completePeriodAllActualTotalCosts -
                    completePeriodAllBilledTotalCosts));
            result.addDocument(lineTotalCosts);

            // Total result
            Document lineResultCostsPeriod =
                    application.create("EconomicEvaluation");
            lineResultCostsPeriod.setValue("RowComment",
                    new Value(application.getCaption("Chart", "Result AllPeriods")));
            lineResultCostsPeriod.setValue("PlannedMoney",
                    new Value(periodEarningsEstimatedAndOtherEarningsSum -
                    completePeriodAllPlannedTotalCosts));
            lineResultCostsPeriod.setValue("ActualMoney",
                    new Value(periodEarningsActualAndOtherEarningsSum -
                    completePeriodAllActualTotalCosts));
            lineResultCostsPeriod.setValue("AssessableMoney",
                    new Value(periodEarningsAssessableAndOtherEarningsSum -
                    completePeriodAllAssessableTotalCosts));
            lineResultCostsPeriod.setValue("BilledMoney",
                    new Value(periodEarningsBilledAndOtherEarningsSum -
                    completePeriodAllBilledTotalCosts));
            result.addDocument(lineResultCostsPeriod);



        } // end for all projects that are selected

        // Rows of all projects are in one collection, each project's block after the previous one.
        return result;

    }

    // get all "normal" and receipts for the travels: chargeReceipt values
    public double getReceiptAmounts(boolean internal,
            boolean isChargeReceipt, Project projectUtil) {
        Document receipt;
        double cost = 0;

        Vector queryExpressions = new Vector();
        // Each QueryExpression pairs a field name with operator code 0 and a value; the two
        // expressions here are passed together to getActualOfType.
        QueryExpression queryExpression1 = new QueryExpression("Travel", (byte) 0, new Value(Value.TYPE_DOCUMENT_LINK));
        queryExpressions.addElement(queryExpression1);
        QueryExpression queryExpression2 = new QueryExpression("ChargeReceipt", (byte) 0, new Value(isChargeReceipt));
        queryExpressions.addElement(queryExpression2);

        Vector queryProjectExpressions = new Vector();

        // The project expressions vector is passed empty, so only the document expressions
        // restrict the receipts.
        CollectionDocument allReceipt =
                projectUtil.getActualOfType(false, true,
                "Receipt", queryProjectExpressions, queryExpressions);


        for (int i = 0; i < allReceipt.getDocumentCount(); i++) {
            receipt = allReceipt.getDocument(i);
            if (internal) {
                cost += receipt.doubleValue("Amount");
            } else {
                cost += receipt.doubleValue("AmountTotal");
            }
        }

        return cost;

    }

    // get only all travels: sum up result from travel summarize-function
    // instead of travel documents
    public double getTravelAmounts(boolean internal,
            boolean isChargeTravel, Project projectUtil) {
        Travel documentUtil;
        CollectionDocument allDocuments =
                getActualTravels(false, false, isChargeTravel, projectUtil);

        double sum = 0;
        Document document;


        for (int i = 0; i < allDocuments.getDocumentCount(); i++) {
            document = allDocuments.getDocument(i);
            documentUtil = new Travel(document);
            if (internal) {
                // travelCost() is called once per document on each branch, so only one element is
                // used for each travel.
                sum += documentUtil.travelCost()[0];
            } else {
                sum += documentUtil.travelCost()[1];
            }
        }

        return sum;

    }

    /**
     * Queries Travel documents of the project whose ChargeTravel equals the flag; unlike the other
     * helpers it passes null instead of an empty vector for the project expressions.
     */
    public CollectionDocument getActualTravels(boolean deep,
            boolean useAccessControl,
            boolean isChargeTravel,
            Project projectUtil) {

        Vector queryExpressions = new Vector();
        queryExpressions.addElement(
                new QueryExpression("ChargeTravel",
                (byte) 0,
                new Value(isChargeTravel)));

        return projectUtil.getActualOfType(deep,
                useAccessControl, "Travel", null, queryExpressions);

    }

    // get all receipts for the travels: charge/uncharge receipts
    public double getTravelReceipts(Project projectUtil,
            String travelCostCheck, int billed) {
        Document receiptDoc;
        double sum = 0;
        String costKey;

        // The initial empty collection is replaced by the query result in either branch.
        CollectionDocument receipts = new CollectionDocumentImpl(application);
        // The link to the travel cost document is built from the configured key and used only in
        // the billed branch.
        DocumentLink costLink = new DocumentLink("Default", "Cost", new Value(travelCostCheck));

        Vector queryExpressions = new Vector();

        if (billed == 0) {
            receipts = projectUtil.getActualReceipts(false);

            for (int receiptIndex = 0;
                    receiptIndex < receipts.getDocumentCount();
                    receiptIndex++) {

                receiptDoc =
                        receipts.getDocument(receiptIndex);
                // Receipts already linked to a Travel are left out, so travel-bound receipts are
                // not counted here.
                if (!receiptDoc.getValue("Cost").isNull() &&
                        receiptDoc.getValue("Travel").isNull()) {
                    DocumentLink receiptLink =
                            receiptDoc.documentLinkValue("Cost");
                    costKey = null;
                    try {
                        costKey = Links.getFirstKey(application,
                                receiptLink);
                    } catch (DataNotFoundException ex) {
                        application.log(ex);
                    }
                    // A null key, from a missing or unresolvable Cost link, never matches; a
                    // receipt with null Amount adds nothing.
                    if (costKey != null && costKey.equals(travelCostCheck) &&
                            !receiptDoc.getValue("Amount").isNull()) {
                        sum += receiptDoc.doubleValue("Amount");
                    }
                }

            }
        }

        if (billed == 1) {

            // sum the billed amounts of the cashed-up receipts
            // booked on the travel cost

            QueryExpression queryExpression1 =
                    new QueryExpression("Travel", (byte) 0, new Value(Value.TYPE_DOCUMENT_LINK));
            // The query restricts receipts by Travel, CashUp true and a Cost equal to the travel
            // cost link, so only cashed-up receipts on that cost are summed.
            queryExpressions.addElement(queryExpression1);
            QueryExpression queryExpression2 =
                    new QueryExpression("CashUp", (byte) 0, new Value(true));
            queryExpressions.addElement(queryExpression2);
            QueryExpression queryExpression3 =
                    new QueryExpression("Cost", (byte) 0, new Value(costLink));
            queryExpressions.addElement(queryExpression3);
            QueryExpression queryExpression4 =
                    new QueryExpression("Travel", (byte) 0, new Value(Value.TYPE_DOCUMENT_LINK));
            queryExpressions.addElement(queryExpression4);
            Vector queryProjectExpressions = new Vector();

            receipts =
                    projectUtil.getActualOfType(false, true,
                    "Receipt", queryProjectExpressions, queryExpressions);




            for (int receiptIndex = 0;
                    receiptIndex < receipts.getDocumentCount();
                    receiptIndex++) {
                receiptDoc =
                        receipts.getDocument(receiptIndex);
                // Null dates are passed for the billed amount, unlike the per-period calls in
                // fillReportDocuments.
                sum += Turnover.getBilledAmountsDocument(application,
                        true, receiptDoc,
                        null, null);
            } // end for all receipts

        }


        return sum;

    }

    //get all drive costs: no travel-costs!
    public double getBilledDriveAmounts(boolean internal,
            boolean billedCheck, Project projectUtil) {
        Document documentDoc;
        double sum = 0;

        Vector queryExpressions = new Vector();
        QueryExpression queryExpression1 =
                new QueryExpression("Travel", (byte) 0, new Value(Value.TYPE_DOCUMENT_LINK));
        QueryExpression queryExpression2 =
                new QueryExpression("CashUp", (byte) 0, new Value(billedCheck));
        queryExpressions.addElement(queryExpression1);
        queryExpressions.addElement(queryExpression2);

        Vector queryProjectExpressions = new Vector();

        CollectionDocument allDocuments =
                projectUtil.getActualOfType(false, true,
                "Drive", queryProjectExpressions, queryExpressions);

        for (int documentIndex = 0;
                documentIndex < allDocuments.getDocumentCount();
                documentIndex++) {
            documentDoc = allDocuments.getDocument(documentIndex);

            // Both branches make the same call and differ only in the flag, which is true exactly
            // when internal is true.
            if (internal) {
                sum += Turnover.getBilledAmountsDocument(application,
                        true, documentDoc, null, null);
            } else {
                sum += Turnover.getBilledAmountsDocument(application,
                        false, documentDoc, null, null);
            }

        }

        return sum;

    }

    /**
     * Same pattern for Receipt documents: Travel expression, CashUp equal to billedCheck, then
     * each receipt's Turnover amount, internal when internal is true.
     */
    public double getBilledReceiptAmounts(boolean internal, boolean billedCheck, Project projectUtil) {
        Document receiptDoc;
        double cost = 0;

        Vector queryExpressions = new Vector();
        QueryExpression queryExpression1 =
                new QueryExpression("Travel", (byte) 0, new Value(Value.TYPE_DOCUMENT_LINK));
        QueryExpression queryExpression2 =
                new QueryExpression("CashUp", (byte) 0, new Value(billedCheck));
        queryExpressions.addElement(queryExpression1);
        queryExpressions.addElement(queryExpression2);

        Vector queryProjectExpressions = new Vector();

        CollectionDocument allReceipt =
                projectUtil.getActualOfType(false, true,
                "Receipt", queryProjectExpressions, queryExpressions);


        for (int receiptIndex = 0;
                receiptIndex < allReceipt.getDocumentCount();
                receiptIndex++) {
            receiptDoc = allReceipt.getDocument(receiptIndex);

            if (internal) {
                cost += Turnover.getBilledAmountsDocument(application,
                        true, receiptDoc, null, null);
            } else {
                cost += Turnover.getBilledAmountsDocument(application,
                        false, receiptDoc, null, null);
            }

        }
        return cost;
    }

    // All item sheets
    public double getBilledItemAmounts(boolean internal, boolean billedCheck, Project projectUtil) {
        Document itemDoc;
        double sum = 0;

        Vector queryExpressions = new Vector();
        QueryExpression queryExpression =
                new QueryExpression("CashUp", (byte) 0, new Value(billedCheck));
        queryExpressions.addElement(queryExpression);

        Vector queryProjectExpressions = new Vector();

        CollectionDocument allItems =
                projectUtil.getActualOfType(false, true,
                "ItemSheet", queryProjectExpressions, queryExpressions);

        for (int itemIndex = 0;
                itemIndex < allItems.getDocumentCount();
                itemIndex++) {
            itemDoc = allItems.getDocument(itemIndex);
            if (internal) {
                sum += Turnover.getBilledAmountsDocument(application,
                        true, itemDoc, null, null);
            } else {
                sum += Turnover.getBilledAmountsDocument(application,
                        false, itemDoc, null, null);
            }

        }
        return sum;
    }

    // All travels
    public double getBilledTravelAmounts(boolean internal, boolean billedCheck, Project projectUtil) {
        Document travelDoc;
        double sum = 0;
        Vector queryExpressions = new Vector();
        QueryExpression queryExpression =
                new QueryExpression("CashUp", (byte) 0, new Value(billedCheck));
        queryExpressions.addElement(queryExpression);

        Vector queryProjectExpressions = new Vector();

        CollectionDocument allTravels =
                projectUtil.getActualOfType(false, true, "Travel",
                queryProjectExpressions, queryExpressions);

        for (int travelIndex = 0;
                travelIndex < allTravels.getDocumentCount();
                travelIndex++) {

            travelDoc = allTravels.getDocument(travelIndex);

            if (internal) {
                sum += Turnover.getBilledAmountsDocument(application,
                        true, travelDoc, null, null);
            } else {
                sum += Turnover.getBilledAmountsDocument(application,
                        false, travelDoc, null, null);
            }

        }

        return sum;

    }

    // All foreign invoices
    public double getBilledForeignInvoiceAmounts(boolean internal, boolean billedCheck, Project projectUtil) {
        Document foreignDoc;
        double sum = 0;
        Vector queryExpressions = new Vector();
        QueryExpression queryExpression =
                new QueryExpression("CashUp", (byte) 0, new Value(billedCheck));
        queryExpressions.addElement(queryExpression);

        Vector queryProjectExpressions = new Vector();

        CollectionDocument allForeignIvoices =
                projectUtil.getActualOfType(false, true,
                "ForeignInvoiceLine", queryProjectExpressions, queryExpressions);

        for (int foreignIndex = 0;
                foreignIndex < allForeignIvoices.getDocumentCount();
                foreignIndex++) {
            foreignDoc = allForeignIvoices.getDocument(foreignIndex);

            if (internal) {
                sum += Turnover.getBilledAmountsDocument(application,
                        true, foreignDoc, null, null);
            } else {
                sum += Turnover.getBilledAmountsDocument(application,
                        false, foreignDoc, null, null);
            }
        }

        return sum;

    }

    // all direct costs
    public double getBilledDirectAmounts(boolean internal, boolean billedCheck, Project projectUtil) {

        Document directDoc;
        double cost = 0;
        Vector queryExpressions = new Vector();
        QueryExpression queryExpression =
                new QueryExpression("CashUp", (byte) 0, new Value(billedCheck));
        queryExpressions.addElement(queryExpression);

        Vector queryProjectExpressions = new Vector();

        CollectionDocument allDirectCosts =
                projectUtil.getActualOfType(false, true,
                "DirectCost", queryProjectExpressions, queryExpressions);

        for (int directIndex = 0;
                directIndex < allDirectCosts.getDocumentCount();
                directIndex++) {
            directDoc = allDirectCosts.getDocument(directIndex);

            if (internal) {
                cost += Turnover.getBilledAmountsDocument(application,
                        true, directDoc, null, null);
            } else {
                cost += Turnover.getBilledAmountsDocument(application,
                        false, directDoc, null, null);
            }
        }

        return cost;

    }

    /**
     * Builds the report header as a three-column table. Project names and managers are
     * concatenated over all projects, while status, customer, begin and end keep the value of the
     * last project that has them.
     */
    public TokenStream createHeader(CollectionDocument projects, DateTime begin, DateTime end) {
        String projectName = "";
        String projectStatus = "";
        String projectCustomer = "";
        String allProjectManagers = "";
        String projectBegin = "";
        String projectEnd = "";
        for (int projectIndex = 0;
                projectIndex < projects.getDocumentCount();
                projectIndex++) {
            Document projectDoc =
                    projects.getDocument(projectIndex);
            if (!projectDoc.getValue("Number").isNull() && !projectDoc.getValue("Description").isNull()) {
                // A project is named only when both Number and Description are set; each entry
                // ends with "; ".
                projectName += projectDoc.stringValue("Number") + " " +
                        projectDoc.stringValue("Description") + "; ";
            }
            if (!projectDoc.getValue("Active").isNull()) {
                projectStatus = application.getCaption("Value.Active", projectDoc.stringValue("Active"));
            }
            if (!projectDoc.getValue("Customer").isNull()) {
                DocumentLink customerLink = projectDoc.documentLinkValue("Customer");
                // The customer caption is resolved from the link and followed by " ;".
                projectCustomer = application.getCaption(customerLink, false) + " ;";
            }
            if (!projectDoc.getValue("ProjectManagers").isNull()) {
                ValueList projectManagers = projectDoc.collectionValue("ProjectManagers");
                Document managerDoc = null;
                // Initialised once per project and kept across managers, so a manager without Name
                // or FirstName shows the previous manager's value, or a single space for the first
                // one.
                String managerName = " ";
                String managerFirstName = " ";
                for (int managersIndex = 0; managersIndex < projectManagers.size(); managersIndex++) {
                    DocumentLink managersLink = projectManagers.get(managersIndex).documentLinkValue();
                    try {
                        managerDoc = application.getDocument(managersLink);
                        if (!managerDoc.getValue("Name").isNull()) {
                            managerName = managerDoc.stringValue("Name");
                        }
                        if (!managerDoc.getValue("FirstName").isNull()) {
                            managerFirstName = managerDoc.stringValue("FirstName");
                        }
                    } catch (AccessException ex) {
                        application.log(ex);
                    } catch (DataNotFoundException ex) {
                        application.log(ex);
                    }
                    // Each manager is added even when loading failed, then with the names kept
                    // from before.
                    allProjectManagers += managerFirstName + " " + managerName + "; ";
                }
            }
            if (!projectDoc.getValue("ProjectBeginDatePlanning").isNull()) {
                projectBegin = projectDoc.stringValue("ProjectBeginDatePlanning");
            }
            if (!projectDoc.getValue("ProjectEndDatePlanning").isNull()) {
                projectEnd = projectDoc.stringValue("ProjectEndDatePlanning");
            }
        }

        TokenStream headlineInfo = new TokenStream();
        // Every three cells written below fill one table row: a caption, a spacer and a value.
        // There are ten rows, so adding or removing a single cell shifts all later cells.
        Table projectInfo = new Table(3);

        try {
            headlineInfo.write(projectInfo);

            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "ChartPeriod")));
            headlineInfo.write(new SimpleCell(" "));
            // begin and end are non-null here because evaluate returns early when either is
            // missing.
            headlineInfo.write(new SimpleCell(begin.getDateString() + " - " +
                    end.getDateString()));

            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(" "));

            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "ProjectDisplay")));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "ProjectInfo")));


            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "Project")));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(projectName));

            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "Status")));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(projectStatus));

            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "Customer")));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(projectCustomer));

            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "ProjectLeaders")));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(allProjectManagers));

            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "ProjectBegin")));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(projectBegin));

            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "ProjectEnd")));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(projectEnd));

            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(" "));
            // The table is closed after the last row; if formatting fails the exception is logged
            // and the stream written so far is returned.
            headlineInfo.close(projectInfo);
        } catch (FormatterException ex) {
            application.log(ex);
        }

        return headlineInfo;
    }

    /**
     * Registers this class under the "ProjectChart" group with the name also passed to the base
     * constructor.
     */
    @Override
    public void registerChart() {

        ChartRegistry.registerChart("ProjectChart", "Report_EconomicEvaluation", this.getClass());

    }

    public byte getType() {
        return 2;
    }

    public String getTemplateName() {

        return chartDocumentType;

    }

    /**
     * Label for one interval. A complete Weekly, Yearly or Quartal period gets a short calendar
     * label and any other complete period a localized month name and year. TotalPeriods, or an
     * interval that periodIsComplete rejects, gets the explicit range.
     */
    public static String getPeriodStatement(String period,
            DateTime begin, DateTime end, Application application) {
        String periodStatement = "";
        boolean periodComplete = false;

        if (period == null)
            period = "TotalPeriods";

        if (period.equals("TotalPeriods")) {
            periodComplete = false;
        } else {
            periodComplete = CapacityChart.periodIsComplete(period, begin, end);
        }

        if (periodComplete) {
            if (period.equals("Weekly")) {
                // Week number of the interval start, prefixed with "KW".
                int weekNumber = begin.get(Calendar.WEEK_OF_YEAR);
                periodStatement = "KW" + weekNumber;
            } else if (period.equals("Yearly")) {

                int yearNumber = begin.get(Calendar.YEAR);
                periodStatement = "Jahr " + yearNumber;
            } else if (period.equals("Quartal")) {
                // determine quarter of year
                int yearNumber = begin.get(Calendar.YEAR);
                // Calendar.MONTH counts from zero, so 1 is added to get 1 to 12.
                int monthNumber = begin.get(Calendar.MONTH) + 1;
                int quartalNumber = 1;

                // Months 4 to 6 give quarter 2, 7 to 9 quarter 3, 10 to 12 quarter 4, and the rest
                // keep 1; a start in May yields "Q2/" followed by the year.
                if (monthNumber > 3 && monthNumber < 7) {
                    quartalNumber = 2;
                } else if (monthNumber > 6 && monthNumber < 10) {
                    quartalNumber = 3;
                } else if (monthNumber > 9) {
                    quartalNumber = 4;
                }

                periodStatement = "Q" + quartalNumber + "/" + yearNumber;

            } else { // monthly

                int yearNumber = begin.get(Calendar.YEAR);

                int monthNumber = begin.get(Calendar.MONTH) + 1;

                String monthName = "";

                // Month captions come from the Value.MonthName section; a month outside 1 to 12
                // would leave the name empty.
                switch (monthNumber) {
                    case 1:
                        monthName = application.getCaption("Value.MonthName", "January");
                        break;
                    case 2:
                        monthName = application.getCaption("Value.MonthName", "February");
                        break;
                    case 3:
                        monthName = application.getCaption("Value.MonthName", "March");
                        break;
                    case 4:
                        monthName = application.getCaption("Value.MonthName", "April");
                        break;
                    case 5:
                        monthName = application.getCaption("Value.MonthName", "May");
                        break;
                    case 6:
                        monthName = application.getCaption("Value.MonthName", "June");
                        break;
                    case 7:
                        monthName = application.getCaption("Value.MonthName", "July");
                        break;
                    case 8:
                        monthName = application.getCaption("Value.MonthName", "August");
                        break;
                    case 9:
                        monthName = application.getCaption("Value.MonthName", "September");
                        break;
                    case 10:
                        monthName = application.getCaption("Value.MonthName", "October");
                        break;
                    case 11:
                        monthName = application.getCaption("Value.MonthName", "November");
                        break;
                    case 12:
                        monthName = application.getCaption("Value.MonthName", "December");
                        break;
                }

                periodStatement = monthName + "-" + yearNumber;
            } // end monthly
        } else { // not periodComplete, give the dates
            // The range uses the start and end of the interval as day.month.year without zero
            // padding, for example 3.7 rather than 03.07.
            int yearBegin = begin.get(Calendar.YEAR);

            int monthBegin = begin.get(Calendar.MONTH) + 1;
            int dayBegin = begin.get(Calendar.DATE);
            int yearEnd = end.get(Calendar.YEAR);

            int monthEnd = end.get(Calendar.MONTH) + 1;
            int dayEnd = end.get(Calendar.DATE);

            periodStatement = "" + dayBegin + "." + monthBegin + "." + yearBegin;
            periodStatement += " - " +
                    dayEnd + "." + monthEnd + "." + yearEnd;
        }
        return periodStatement;


    }


    /**
     * Returns the single row template as the design sample; it is null when the session template
     * has not been created.
     */
    @Override
    public DocumentTemplate[] createReportSamples() {

        DocumentTemplate[] samples = new DocumentTemplate[1];

        samples[0] = application.getTemplate(chartDocumentType);

        return samples;

    }



    /**
     * Lets the report layout be designed by users from the sample template.
     */
    @Override
    public boolean isDesigneableReport() {

        return true;

    }

    /**
     * Creates the row template only if none exists, so repeated construction does not register it
     * twice. FakeRow is the hidden key field, and the other fields match the columns written in
     * fillReportDocuments.
     */
    @Override
    public void createSessionTemplates(Application application) {

        if (application.getTemplate(chartDocumentType) == null) {

            DocumentHelper dh;
            try {

                dh = new DocumentHelper();
                dh.put("DocumentType=" + chartDocumentType);
                dh.put("FieldName=FakeRow IsKey=1 Type=STRING Visible=FALSE");
                dh.put("FieldName=RowComment IsKey=0 Type=STRING");
                // Hours columns use the DURATION subtype and money columns the MONEY subtype,
                // which drives their formatting in the report.
                dh.put("FieldName=PlannedHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=PlannedMoney IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                dh.put("FieldName=ActualHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=ActualMoney IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                dh.put("FieldName=AssessableHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=AssessableMoney IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                dh.put("FieldName=BilledHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=BilledMoney IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                dh.put("FieldName=PaymentAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                dh.put("FieldName=PlannedActualDiffHoursInvert IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=PlannedActualDiffMoneyInvert IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                dh.put("FieldName=ActualBilledDiffHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=ActualBilledDiffMoney IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");


                Document template = dh.getDocument(application);

                // The template built from the helper document is turned into a chart template and
                // added as a session template named "Default".
                Templates.addSessionTemplate(application, "Default", createChartTemplate(template));

            } catch (DuplicateValueException ex) {
                application.log(ex);
            }

        }

    }

    /**
     * Empty: this chart defines only the session template.
     */
    @Override
    public void createGlobalTemplates() {
        // no global templates currently

    }


}
