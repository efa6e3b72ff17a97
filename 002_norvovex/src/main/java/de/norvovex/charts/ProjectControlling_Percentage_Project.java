/*
 * Builds a spreadsheet chart of booked time per project, broken down by occupation. evaluate
 * collects projects, jobs and employees from the chart's source data. Where a type is missing, it
 * queries all documents of that type instead. It then queries the done time trackings for the
 * remaining jobs in groups of at most maxPackageSize job expressions, bounded by Start and End
 * when they are set. classifyTimeTracking resolves each entry's job, occupation, employee and
 * project through per-job-key caches and adds its time into projectsMap and totalTime, and
 * calculate turns those sums into rows.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.projectile.Projectile;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class ProjectControlling_Percentage_Project extends AbstractProjectileChart {
    /**
     * Most Job expressions joined into one query package; set from the component's
     * getMaxQueryExpressions in the Application constructor.
     */
    protected int maxPackageSize;

    /**
     * Sum of the time of every kept time tracking, printed on the last row; classifyTimeTracking
     * only adds to it and nothing here resets it.
     */
    protected double totalTime = 0;
    protected DateTime start = null;
    protected DateTime end = null;

    /**
     * Job documents cached under the first key of a time tracking's Job link, filled by getJob.
     */
    protected Hashtable jobForTimeTracking;

    /**
     * Occupation documents cached by job key; getOccupation only stores non-null results.
     */
    protected Hashtable occupationForTimeTracking;

    /**
     * Employee documents cached by job key; getEmployee only stores non-null results.
     */
    protected Hashtable employeeForTimeTracking;

    /**
     * Maps a job's "Job" string to its project Document, or to the exception thrown while loading
     * it; replaced in evaluate by getProjectsForJobs.
     */
    protected Hashtable projectLookUp;

    // project map -> occupation map -> time
    TreeMap projectsMap;

    /**
     * Leaves the caches, projectsMap and maxPackageSize unset; only the Application constructor
     * prepares them.
     */
    public ProjectControlling_Percentage_Project() {
    }

    public ProjectControlling_Percentage_Project(Application application) {
        super(application, "ProjectControlling_Percentage_Project");
        jobForTimeTracking = new Hashtable();
        occupationForTimeTracking = new Hashtable();
        employeeForTimeTracking = new Hashtable();
        projectLookUp = new Hashtable();
        projectsMap = new TreeMap();
        Projectile projectile = application.getComponentOfType(Projectile.class);
        maxPackageSize = projectile.getMaxQueryExpressions();
    }

    /**
     * Writes the bold title, a space, the "default" worksheet and then the default parameter info,
     * in that order.
     */
    public void format(DocumentWriter output) {

        // 1. title
        Text iTitle = new Text(getTitle());
        iTitle.setBold(true);
        output.add(iTitle);
        output.add(new DocumentWriter.Space());
        ChartUtils.addWorksheet(this, output, null, "default");
        ChartUtils.addDefaultParameterInfo(this, output);
    }


    /**
     * Always returns true; failures in single lookups are logged or handled and the affected
     * entries are skipped.
     */
    public boolean evaluate(Document chart, ChartResult result) {
        ChartInputDataFilter inputData = new ChartInputDataFilter(application,
                new ProjectControlling_Percentage_Project_Filter(application),
                application.fullname("./config/charts/ProjectControlling_Percentage_Project.xml"));

        spreadSheet.setWorksheetProperty("BORDER", "1");
        Map<String, CollectionDocument> data = inputData.getSourceData(chart);

        ValueList collection = chart.collectionValue("Inputdata");
        start = chart.dateTimeValue("Start");
        end = chart.dateTimeValue("End");
        Hashtable documents = new Hashtable();

        // Groups the chart's Inputdata links into one CollectionDocument per link type.
        for (int i = 0; i < collection.size(); i++) {
            DocumentLink link = collection.get(i).documentLinkValue();
            CollectionDocument typeCollection = ((CollectionDocument)documents.get(link.getType()));

            if (typeCollection == null) {
                typeCollection = new CollectionDocument(application, "");
                documents.put(link.getType(), typeCollection);
            }

            typeCollection.addDocumentLink(link);
        }
        CollectionDocument projects = data.get("Project");

        // No Project source data means every project counts.
        if (projects == null) {
            Query q = new Query();
            q.setDocumentType("Project");
            projects = application.performQuery(q);
        }
        CollectionDocument jobs = data.get("Job");

        if (jobs == null) {
            Query q = new Query();
            q.setDocumentType("Job");
            jobs = application.performQuery(q);
            // Jobs are narrowed to the given projects only when projects came from source data;
            // otherwise projects already holds all of them.
            if (data.get("Project") != null)
                jobs = ProjectControlling_Percentage_Employee.filterJobs(application, jobs, "Project", projects);
        }

        // Built before the employee filter below, so it also holds jobs that filter later drops.
        projectLookUp = getProjectsForJobs(jobs);


        CollectionDocument employees = data.get("Employee");

        if (employees == null) {
            Query q = new Query();
            q.setDocumentType("Employee");
            employees = application.performQuery(q);
        } else {
            // With Employee source data, only jobs of those employees stay; the queried employee
            // list otherwise goes unused.
            jobs = ProjectControlling_Percentage_Employee.filterJobs(application, jobs, "Employee", employees);
        }

        int jobID;

        // preparing query expressions
        Vector queryPackages = new Vector();
        Vector actualQueryPackage = new Vector();

        // Example with maxPackageSize 3 and 7 jobs: jobs 1–3 and 4–5–6 each become one combined
        // expression here, and job 7 is left for the remainder step below.
        for (jobID = 0; jobID < jobs.getDocumentCount(); jobID++) {
            Document job = jobs.getDocument(jobID);
            actualQueryPackage.addElement(Query.exp("Job", "=", new Value(job.createDocumentLink())));

            if (actualQueryPackage.size() == maxPackageSize) {
                QueryExpression[] expressions = new QueryExpression[maxPackageSize];
                for (int i = 0; i < maxPackageSize; i++) {
                    expressions[i] = (QueryExpression)actualQueryPackage.elementAt(i);
                }

                queryPackages.addElement(new QueryExpression(false, expressions));
                actualQueryPackage = new Vector();
            }
        }

        if (actualQueryPackage.size() != 0) {
            // A single leftover expression is added as is, not wrapped in a combined expression.
            if (actualQueryPackage.size() == 1) {
                queryPackages.addElement(actualQueryPackage.elementAt(0));
            } else {
                QueryExpression[] expressions = new QueryExpression[actualQueryPackage.size()];

                for (int i = 0; i < actualQueryPackage.size(); i++) {
                    expressions[i] = (QueryExpression)actualQueryPackage.elementAt(i);
                }

                queryPackages.addElement(new QueryExpression(false, expressions));
            }
        }

        // One query per package; the Date bounds are inclusive. Results from every package
        // accumulate in the same maps through classifyTimeTracking.
        for (int i = 0; i < queryPackages.size(); i++) {
            Query q = new Query();
            q.setDocumentType(DocumentType.TIME_TRACKING_DONE);
            q.setSpecialProperty("SQL_LoadAll", new Value(true));

            if (start != null)
                q.add(Query.exp("Date", ">=", new Value(start)));

            if (end != null)
                q.add(Query.exp("Date", "<=", new Value(end)));

            q.add((QueryExpression)queryPackages.elementAt(i));
            classifyTimeTracking(application.performQuery(q));
        }

        // Column order 0, 1, 2 is Project, Occupation, Duration; calculate addresses cells by
        // these names.
        int column = 0;
        String worksheetName = "default";
        addColumn(worksheetName, column++, "Project", new TemplateBasedValueFormat());
        addColumn(worksheetName, column++, "Occupation", new TemplateBasedValueFormat());
        addColumn(worksheetName, column++, "Duration", new TemplateBasedValueFormat());

        // Headers go in first because calculate starts writing below the sheet's current last row.
        generateColumnHeaders();
        calculate();

        return true;
    }

    /**
     * Example: project "P1 X" with occupations A = 2.5 and B = 1.0 starting at row r gives the
     * project cell at r, A at r+1, A's bold result at r+2, B at r+3 and r+4, a blank r+5, the bold
     * project sum 3.50 at r+6, and a blank r+7. The next project starts at r+8, and the grand
     * total row follows the last project.
     */
    protected void calculate() {

        spreadSheet.selectWorksheet("default");
        int row = spreadSheet.getMaxY() + 1;
        
        String result = application.getCaption("Chart", "Result");
        String totalResult = application.getCaption("Chart", "TotalResult");

        Cell c = null;

        Iterator iteratorTop = projectsMap.keySet().iterator();
        while (iteratorTop.hasNext()) {
            String projectName = (String)iteratorTop.next();
            TreeMap occupationsMap = (TreeMap)projectsMap.get(projectName);
            c = new Cell(projectName);
            // Marks each project's first cell as a page break point.
            c.setProperty("PAGEBREAK", "1");
            setFieldValue("Project", row, c);
            // Recomputed from the occupation sums, so it matches the per-occupation rows below it.
            double projectSum = 0;
            row++;

            Iterator iterator = occupationsMap.keySet().iterator();
            while (iterator.hasNext()) {
                String occupationName = (String)iterator.next();
                double time = ((Value)occupationsMap.get(occupationName)).doubleValue();
                projectSum += time;

                setFieldValue("Occupation", row, occupationName);
                setFieldValue("Duration", row, StringUtils.printPrecision(time, 2));
                row++;

                c = new Cell(occupationName + " " + result);
                c.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("Occupation", row, c);

                c = new Cell(StringUtils.printPrecision(time, 2));
                c.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("Duration", row, c);
                row++;
            }

            // Leaves an empty row between the occupations and the project total.
            row++;
            c = new Cell(projectName + " " + result);
            c.setProperty("FONT.STYLE", "BOLD");
            setFieldValue("Project", row, c);
            c = new Cell(StringUtils.printPrecision(projectSum, 2));
            c.setProperty("FONT.STYLE", "BOLD");
            setFieldValue("Duration", row, c);
            row++;
            row++;
        }

        c = new Cell(totalResult);
        c.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("Project", row, c);

        // Printed with two decimals, like every other duration.
        c = new Cell(StringUtils.printPrecision(totalTime, 2));
        c.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("Duration", row, c);
    }

    /**
     * Reads the "Time" value as a double; classifyTimeTracking drops entries whose time is zero or
     * negative.
     */
    protected double getTime(Document timeTracking) {
        return timeTracking.getValue("Time").doubleValue();
    }

    protected Document getOccupation(Document timeTracking) {
        Document occupation = null;

        String jobKey = null;

        try {
            // If the lookup fails, jobKey stays null, and Hashtable rejects null keys, so the
            // cache is skipped for that time tracking.
            jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
        } catch (DataNotFoundException ex) {
            application.log(ex);
        }

        // A cached occupation is reused for every time tracking of the same job.
        if (jobKey != null && occupationForTimeTracking.containsKey(jobKey)) {
            occupation = (Document)occupationForTimeTracking.get(jobKey);
        } else {
            Value temp = null;
            Document job = null;
            // On a cache miss the job comes through getJob, so that cache is filled as a side
            // effect.
            job = getJob(timeTracking);

            if (job != null)
                temp = job.getValue("Occupation");

            if (temp != null && !temp.isNull()) {
                try {
                    occupation = application.getDocument(temp.documentLinkValue());
                } catch (AccessException ex) {
                    application.handleException(ex);
                } catch (DataNotFoundException ex) {
                    application.handleException(ex);
                }

                // Only found occupations are cached, so a job without an Occupation link is looked
                // up again for each of its time trackings.
                if (occupation != null && jobKey != null)
                    occupationForTimeTracking.put(jobKey, occupation);
            }
        }

        return occupation;
    }

    protected Document getJob(Document timeTracking) {
        Document job = null;
        String jobKey = null;

        try {
            jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
        } catch (DataNotFoundException ex) {
            application.log(ex);
        }

        // A cache hit skips following the Job link.
        if (jobKey != null && jobForTimeTracking.containsKey(jobKey)) {
            job = (Document)jobForTimeTracking.get(jobKey);
        } else {
            try {
                // The link is followed with false as the second argument; any exception is logged
                // and job stays null.
                job = timeTracking.followLink("Job", false);
            } catch (Exception ex) {
                application.log(ex);
            }

            // The result is stored under the job key for later time trackings.
            if (jobKey != null)
                jobForTimeTracking.put(jobKey, job);
        }

        return job;
    }

    protected Document getEmployee(Document timeTracking) {

        Document employee = null;
        String jobKey = null;

        try {
            jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
        } catch (DataNotFoundException ex) {
            application.log(ex);
        }

        if (jobKey != null && employeeForTimeTracking.containsKey(jobKey)) {
            employee = (Document)employeeForTimeTracking.get(jobKey);
        } else {
            Value temp = null;
            Document job = null;

            // Follows the Job link directly instead of through getJob, so jobForTimeTracking is
            // neither read nor filled here.
            try {
                job = timeTracking.followLink("Job", false);
            } catch (Exception ex) {
                application.log(ex);
            }

            if (job != null)
                temp = job.getValue("Employee");

            if (temp != null && !temp.isNull()) {
                try {
                    employee = application.getDocument(temp.documentLinkValue());
                } catch (AccessException ex) {
                    application.handleException(ex);
                } catch (DataNotFoundException ex) {
                    application.handleException(ex);
                }

                // As with occupations, only found employees are cached.
                if (employee != null && jobKey != null)
                    employeeForTimeTracking.put(jobKey, employee);
            }
        }

        return employee;
    }

    /**
     * Gives the first row and the first column the same background colour. It creates empty cells
     * where none exist, so the colour covers the full width and height.
     */
    public void colorize(SpreadSheet data) {
        data.selectWorksheet("default");
        String property = "#8bc5c5";

        for (int i = 0; i <= data.getMaxX(); i++) {
            Cell cell = data.get(i, 0);
            if (cell == null) {
                cell = new Cell("");
                data.set(i, 0, cell);
            }
            cell.setProperty("BGCOLOR", property);
        }

        for (int i = 0; i <= data.getMaxY(); i++) {
            Cell cell = data.get(0, i);
            if (cell == null) {
                cell = new Cell("");
                data.set(0, i, cell);
            }
            cell.setProperty("BGCOLOR", property);
        }
    }

    public void createImage(SpreadSheet sheet, String filename, int width, int rowHeight, int textHeight) {
    }

    /**
     * Selects the worksheet and sets the border again before writing, so the HTML keeps the border
     * even if the sheet was changed after evaluate.
     */
    public void createHTML(SpreadSheet sheet, PrintWriter writer) {
        sheet.selectWorksheet("default");
        sheet.setWorksheetProperty("BORDER", "1");
        sheet.createHTML(writer);
    }

    /**
     * A job without a Project link gets no entry. A failed project lookup stores the exception
     * and the loop goes on with the next job.
     */
    private Hashtable getProjectsForJobs(CollectionDocument jobs) {
        Hashtable projects = new Hashtable();

        for (int i = 0; i < jobs.getDocumentCount(); i++) {
            Document job = jobs.getDocument(i);
            DocumentLink projectLink = job.documentLinkValue("Project");
            if (projectLink != null) {
                projectLink.setAccessControl(false);

                try {
                    Document project = application.getDocument(projectLink);
                    // Keyed by the job's "Job" string, which is what classifyTimeTracking looks
                    // up; two jobs with the same string share one entry, and the later one wins.
                    projects.put(job.stringValue("Job"), project);
                } catch (Exception ex) {
                    projects.put(job.stringValue("Job"), ex);
                    application.log(ex);
                }
            }
        }

        return projects;
    }

    /**
     * Each entry needs a readable time tracking, a positive time, and a found occupation,
     * employee, job and project. Entries missing any of these add nothing to totalTime or
     * projectsMap.
     */
    protected void classifyTimeTracking(CollectionDocument timeTrackings) {
        // classify
        for (int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++) {
            Value ttValue = timeTrackings.getCollection().get(ttIndex);
            Document timeTracking = null;
            try {
                timeTracking = application.getDocument(ttValue.documentLinkValue());
            } catch (AccessException ex) {
                // On a failed load, timeTracking stays null and the entry is skipped.
                application.handleException(ex);
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            }
            if (timeTracking != null) {
                Document occupation = null;
                Document employee = null;
                Document job = null;
                Document project = null;

                occupation = getOccupation(timeTracking);
                employee = getEmployee(timeTracking);
                job = getJob(timeTracking);
                // A failed lookup stored under this key is an exception, not a Document, and
                // leaves project null.
                if (job != null) {
                    Object found = projectLookUp.get(job.stringValue("Job"));
                    if (found instanceof Document)
                        project = (Document)found;
                }

                String projectName = "";

                // The row label is the project's Project value and its Description joined by a
                // space, e.g. "P-01 Rollout".
                if (project != null)
                    projectName = project.stringValue("Project") + " " + project.stringValue("Description");

                String occupationName = "";

                if (occupation != null)
                    occupationName = occupation.stringValue("Occupation");

                double time = getTime(timeTracking);

                // This check runs after all lookups, so skipped entries still fill the caches.
                if (time <= 0 || occupation == null ||
                        employee == null || job == null || project == null) {
                    continue;
                }

                totalTime += time;

                // Example: two entries for the same project and occupation with 1.5 and 2.0 end up
                // as one Value of 3.5.
                if (!projectsMap.containsKey(projectName)) {
                    TreeMap occupationsMap = new TreeMap();
                    occupationsMap.put(occupationName, new Value(time));
                    projectsMap.put(projectName, occupationsMap);
                } else {
                    TreeMap occupationsMap = (TreeMap)projectsMap.get(projectName);

                    if (!occupationsMap.containsKey(occupationName)) {
                        occupationsMap.put(occupationName, new Value(time));
                        projectsMap.put(projectName, occupationsMap);
                    } else {
                        double sum = ((Value)occupationsMap.get(occupationName)).doubleValue();
                        sum += time;
                        occupationsMap.put(occupationName, new Value(sum));
                        projectsMap.put(projectName, occupationsMap);
                    }
                }
            }
        }
    }

    @Override
    public void registerChart() {
        // Registers this class under the "ProjectChart" group with its chart name, so the registry
        // can create it by that name.
        ChartRegistry.registerChart("ProjectChart", "PerformPersonnelPercentageChart_Project", this.getClass());
    }
}
