/*
 * Builds a single-worksheet spreadsheet of internal hours and cost for each job of a set of
 * projects. evaluate(Document, ChartResult) creates a new sheet, defines its columns through
 * addColumns and resets the running totals. It then gathers the projects from the filtered source
 * data, appending their subprojects, or queries them when the filter returns no project
 * collection. Each project is passed to the per-project evaluate, which writes one row per job and
 * adds that job's figures to the shared totals. A closing totals row follows, and format later
 * renders the sheet that evaluate filled, under a title.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.Map;

/**
 * Implementation of a chart functionality to show economic values of a project
 * or a number of projects.
 *
 */
public class ProjectInternalChart extends AbstractProjectileChart {

    /**
     * Caption for the overall theoretic project cost or price, with appended
     * currency string.
     */
    protected String overallCaption;

    /**
     * Total sum of planned hours.
     */
    protected double plannedHoursSum;

    /**
     * Total sum of actual hours.
     */
    protected double actualHoursSum;

    /**
     * Total sum of cost.
     */
    protected double overallSum;

    /**
     * Current row index;
     */
    protected int row;

    /**
     * Constructor.
     */
    public ProjectInternalChart() {
    }

    public ProjectInternalChart(Application application) {
        super(application, "ProjectInternalChart");
    }

    /**
     * Format command. Formates a spread sheet.
     *
     * @param output
     * document writer
     */
    public void format(DocumentWriter output) {
        Text title = new Text(getTitle());
        format(title, (byte) 3);
        output.add(title);
        output.add(new DocumentWriter.Space());
        // Selects the "default" worksheet, the one addColumns fills, before styling it; column 0
        // holds the job labels, and row 0 is formatted differently from the rows below it.
        spreadSheet.selectWorksheet("default");
        spreadSheet.setWorksheetProperty("BORDER", "1");
        format(spreadSheet.selectColumn(0), (byte) 2);
        format(spreadSheet.selectRow(0), (byte) 1);
        output.add(spreadSheet);
        // The default parameter info is appended after the sheet, so it appears below the table in
        // the output.
        ChartUtils.addDefaultParameterInfo(this, output);
    }

    /**
     * Adds some default columns and initializes the column attributes.
     */
    protected void addColumns() {
        DurationFormat durationFormat = application.
                getComponentOfType(DurationFormat.class);
        Projectile projectile = application.getComponentOfType(
                Projectile.class);
        String symbol = projectile.getDefaultCurrency().getPrintConstant();
        // Kept in a field because evaluate addresses the cost column by this exact caption; with
        // caption "Overall" and symbol "€" the column name becomes "Overall [€]".
        overallCaption = application.getCaption("Chart", "Overall") + " [" + symbol + "]";
        // The counter gives the columns indexes 0 to 7 in declaration order. Later cells are set
        // by column name, so renaming a column here means changing every setFieldValue call that
        // uses it.
        int columns = 0;
        addColumn("default", columns++, "Job of Project", new TemplateBasedValueFormat());
        addColumn("default", columns++, "Project Timespan", new TemplateBasedValueFormat());
        addColumn("default", columns++, "Planned Hours", durationFormat);
        addColumn("default", columns++, "Actual Hours Internal", durationFormat);
        addColumn("default", columns++, "State of Completion QL [%]", new DoubleFormat());
        addColumn("default", columns++, "State of Completion QN [%]", new DoubleFormat());
        addColumn("default", columns++, overallCaption, new DoubleFormat());
        addColumn("default", columns++, "Excess [%]", new DoubleFormat());
    }

    /**
     * Evaluates the chart.
     *
     * @param parameters
     * parameters as Document
     * @param result
     * result object
     * @return Indicates successful evaluation
     */
    public boolean evaluate(Document parameters, ChartResult result) {
        // Combines the project chart filter with the ChartCost.xml configuration to turn the
        // request parameters into source data grouped by document type.
        ChartInputDataFilter filter = new ChartInputDataFilter(application,
                new ProjectChartFilter(application),
                application.fullname("./config/charts/ChartCost.xml"));
        // A fresh sheet and zeroed totals on every call keep a repeated evaluate on the same
        // instance from adding to the figures of an earlier run.
        spreadSheet = new SpreadSheet(application);
        spreadSheet.setWorksheetProperty("BORDER", "1");
        addColumns();
        generateColumnHeaders();
        plannedHoursSum = 0;
        actualHoursSum = 0;
        overallSum = 0;
        row = 0;
        // filter data
        Map<String, CollectionDocument> data = filter.getSourceData(parameters);
        CollectionDocument projects = data.get("Project");
        // No "Project" entry in the filtered data means no project selection was made, so Project
        // documents are queried with an expression on Active against the PASSIVE value.
        if (projects == null) {
            Query q = new Query();
            q.setDocumentType("Project");
            q.addQueryExpression(new QueryExpression("Active", (byte) 1, new Value(ProjectActivity.PASSIVE.toString())));
            projects = application.performQuery(q);
        } else {
            // The loop bound is re-read on every pass, so subprojects appended below are visited
            // as well and can add their own subprojects.
            for (int projectIndex=0; projectIndex<projects.getDocumentCount(); projectIndex++) {
                Document project = null;
                try {
                    project = application.getDocument(projects.getDocumentLink(projectIndex));
                } catch (AccessException ex) {
                    application.handleException(ex);
                } catch (DataNotFoundException ex) {
                    application.handleException(ex);
                }
                // If getDocument failed above, project is still null here and is skipped.
                if (project == null) {
                    continue;
                }
                Project projectUtil = new Project(project);
                CollectionDocument subprojects = projectUtil.getSubprojects(true, false);
                    for (int subprojectIndex=0; subprojectIndex<subprojects.getDocumentCount(); subprojectIndex++) {
                        Document subproject = subprojects.getDocument(subprojectIndex);
                        projects.addDocument(subproject, (byte) 1);
                    }
            }
        }
        // Each project is reloaded from its link and evaluated over the Start and End parameters.
        // Access and not-found errors go to handleException and skip only that project.
        for (int i = 0; i < projects.getDocumentCount(); i++) {
            try {
                evaluate(application.getDocument(projects.getDocumentLink(i)),
                        data, parameters.dateTimeValue("Start"),
                        parameters.dateTimeValue("End"));
            } catch (AccessException ex) {
                application.handleException(ex);
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            }
        }
        // row now points one below the last row written by the final per-project call. Only the
        // hour and cost columns get totals; the percentage columns stay empty in this row, and the
        // method returns true in every case.
        setFieldValue("Job of Project", row, application.getCaption("Chart", "Total"));
        setFieldValue("Planned Hours", row, plannedHoursSum);
        setFieldValue("Actual Hours Internal", row, actualHoursSum);
        setFieldValue(overallCaption, row, overallSum);
        return true;
    }

    /**
     * Evaluates one project.
     *
     * @param project
     * Document representing the current project
     * @param data
     * input data
     * @param start
     * date boundary
     * @param end
     * date boundary
     */
    protected void evaluate(Document project, Map<String, CollectionDocument> data, DateTime start,
            DateTime end) {
        // Each project starts below everything already in the sheet; if the highest used row is 4,
        // its jobs fill rows 5, 6 and so on.
        row = spreadSheet.getMaxY() + 1;
        // External projects and passive projects are skipped entirely and add nothing to the
        // totals. A missing External or Active value counts as neither.
        if ((project.getValue("External") != null) && (project.booleanValue("External"))) {
            return;
        }
        if ((project.getValue("Active") != null) && (project.stringValue("Active").equals(ProjectActivity.PASSIVE.toString()))) {
            return;
        }
        Project projectUtil = new Project(project);
        CollectionDocument jobs = projectUtil.getJobs(false, true);
        double completionQL = 0;
        double completionQN = 0;
        double plannedHours = 0;
        double actualHours = 0;
        double perHour = 0;
        for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
            Document job = jobs.getDocument(jobIndex);
            Job jobUtil = new Job(job);
            // A job "J1" with description "Design" gives the label "J1 -  Design".
            setFieldValue("Job of Project", row, job.stringValue("Job") + " -  " + job.stringValue("Description"));
            // The span comes from the project's planning dates, so it repeats on every job row;
            // with only an end date it starts with " -  ".
            String span = "";
            if ((project.getValue("ProjectBeginDatePlanning") != null)
                    && (!project.getValue("ProjectBeginDatePlanning").isNull())) {
                span = project.dateValue("ProjectBeginDatePlanning").getDateString();
            }
            if ((project.getValue("ProjectEndDatePlanning") != null)
                    && (!project.getValue("ProjectEndDatePlanning").isNull())) {
                span += " -  " + project.dateValue("ProjectEndDatePlanning").getDateString();
            }
            setFieldValue("Project Timespan", row, span);
            // A missing or null estimate counts as 0 planned hours.
            if ((job.getValue("EstimatedTime") != null)
                    && (!job.getValue("EstimatedTime").isNull())) {
                plannedHours = job.doubleValue("EstimatedTime");
            } else {
                plannedHours = 0;
            }
            // Actual hours are the job's working time booked between the Start and End parameters.
            actualHours = jobUtil.getWorkingTime(start, true, end, true, null, false);
            completionQL = getCompletionQL(job);
            try {
                // A datastore error while reading the hourly price is passed to handleException,
                // and the row is still written.
                perHour = jobUtil.getHourlyPriceProduction();
            } catch (DatastoreException ex) {
                application.handleException(ex);
            }
            // Quantitative completion is actual over planned hours in percent; 30 of 40 planned
            // hours gives 75. Without planned hours it is 0, which also avoids dividing by zero.
            if (plannedHours > 0) {
                completionQN = (actualHours / plannedHours) * 100;
            } else {
                completionQN = 0;
            }
            setFieldValue("Planned Hours", row, plannedHours);
            setFieldValue("Actual Hours Internal", row, actualHours);
            setFieldValue("State of Completion QL [%]", row, completionQL);
            setFieldValue("State of Completion QN [%]", row, completionQN);
            // Cost is actual hours times the hourly price; 30 hours at 80 per hour gives 2400.
            setFieldValue(overallCaption, row, actualHours * perHour);
            // Excess is quantitative minus qualitative completion; 75 and 60 give 15.
            setFieldValue("Excess [%]", row, completionQN - completionQL);
            // The totals add exactly the values written to this row, so the totals row equals the
            // column sums of all job rows.
            plannedHoursSum += plannedHours;
            actualHoursSum += actualHours;
            overallSum += actualHours * perHour;
            row++;
        }

    }

    /**
     * Returns the completion of the given job, taken from the state of its
     * actual time status.
     *
     * @param job
     * data document of the job
     * @return completion degree
     */
    public double getCompletionQL(Document job) {
        // Returns the state value of the job's actual-time status unchanged, with no scaling.
        double completion = 0;
        Job jobUtil = new Job(job);
        Status status = jobUtil.getActualTime();
        Value state = status.getState();
        completion = state.doubleValue();
        return completion;
    }

    /**
     * Registers this chart in the chart registry.
     */
    @Override
    public void registerChart() {
        // Registers this class in the chart registry under "AssessmentChart" with the command
        // "PerformProjectInternalChart".
        ChartRegistry.registerChart("AssessmentChart",
                "PerformProjectInternalChart", getClass());
    }
}
