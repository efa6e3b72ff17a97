/*
 * Builds a per-employee spreadsheet that splits booked hours into productive occupations,
 * unproductive occupations, absences and other working times, each broken down by project or
 * caption and shown as a percentage of the employee's total. evaluate resolves the selected
 * projects, jobs and employees and queries done time trackings in batches of job expressions. Each
 * batch goes to classifyTimeTracking, which resolves job, occupation, employee and project through
 * per-job caches and accumulates hours into employeesMap, employeeHours and totalTime. Unless the
 * selection turns it off, fetchWorkingTimes then adds WorkingTime documents to the same maps.
 * calculate runs last and writes the rows from those maps, so both collecting steps must finish
 * before it is called.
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
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The chart keeps its configuration, its lookup caches and its accumulators in instance fields,
 * which evaluate fills and calculate reads.
 */
public class ProjectControlling_Percentage_Employee extends AbstractProjectileChart{

    /**
     * This is the largest number of job expressions combined into one time-tracking query, and the
     * constructor takes it from Projectile. With a limit of 250 and 600 jobs, evaluate issues
     * three queries covering 250, 250 and 100 jobs.
     */
    protected int maxPackageSize;

    /**
     * These are the occupation links that count as unproductive. It stays null when the
     * "ProjectControlling" customization or its "UnproductiveOccupations" value is missing, and
     * classifyTimeTracking then treats every occupation as productive.
     */
    protected ValueList unproductiveOccupationsCollection;
    /**
     * This cache maps a job link key from Links.getFirstKey to the followed Job document, and
     * getJob fills it so each job is loaded once however many trackings point to it.
     */
    protected Hashtable jobForTimeTracking;
    /**
     * This cache maps a job key to the job's Occupation document. getOccupation stores only
     * successful lookups, so a job without an occupation is looked up again for each of its
     * trackings.
     */
    protected Hashtable occupationForTimeTracking;
    /**
     * This cache maps a job key to the job's Employee document, and getEmployee fills it with the
     * same rule as the occupation cache: only found employees are stored.
     */
    protected Hashtable employeeForTimeTracking;
    /**
     * This map goes from a job's "Job" string value to its Project document, or to the exception
     * raised while loading it. getProjectsForJobs builds it in evaluate, and classifyTimeTracking
     * reads it.
     */
    protected Hashtable projectLookUp;
    /**
     * The key is an employee display name and the value is an array of four TreeMaps. Slot 0 holds
     * productive and slot 1 unproductive occupations, each mapping occupation name to a map of
     * project label to hours; slot 2 maps absence caption to hours and slot 3 maps other
     * working-time caption to hours. Being TreeMaps, everything comes out sorted by name in
     * calculate.
     */
    protected TreeMap employeesMap;
    /**
     * This maps an employee display name to a Value with the hours that form that employee's
     * total. It holds every classified tracking plus absence working times; other working times
     * are never added. calculate divides every percentage by this value.
     */
    protected Hashtable employeeHours;
    /**
     * This is the sum of the same hours over all employees, shown on the Total row.
     */
    protected double totalTime = 0.0;
    /**
     * The date range comes from the parameters, and a null bound leaves that side open in both the
     * tracking and the working-time queries.
     */
    protected DateTime start = null;
    protected DateTime end = null;
    /**
     * When true, evaluate skips fetchWorkingTimes; evaluate sets it from what the input filter
     * returned.
     */
    protected boolean ignoreWorkingTimes;

    /**
     * This constructor leaves the caches, the maps and the unproductive list null; only the
     * Application constructor creates them.
     */
    public ProjectControlling_Percentage_Employee(){
        super();
    }

    /**
     * It reads the optional unproductive-occupation list from the "ProjectControlling"
     * customization, creates empty caches and accumulators, starts with working times included and
     * fixes the query package size.
     */
    public ProjectControlling_Percentage_Employee(Application application) {
        super(application,"ProjectControlling_Percentage_Employee");

        Projectile projectile=application.getComponentOfType(Projectile.class);

        Document config = projectile.getCustomization("ProjectControlling");
        if (config!=null){
            if(config.hasValue("UnproductiveOccupations")){
                unproductiveOccupationsCollection = config.collectionValue("UnproductiveOccupations");
            }
        }
        jobForTimeTracking = new Hashtable();
        occupationForTimeTracking = new Hashtable();
        employeeForTimeTracking = new Hashtable();
        projectLookUp = new Hashtable();
        employeeHours = new Hashtable();
        employeesMap = new TreeMap();
        maxPackageSize=projectile.getMaxQueryExpressions();
        ignoreWorkingTimes = false;
    }


    /**
     * It renders the chart: a bold title, a spacer, the "default" worksheet that evaluate filled,
     * and then the parameter summary.
     */
    public void format(DocumentWriter output) {
        Text title = new Text( getTitle() );
        title.setBold( true );
        output.add( title );
        output.add(new DocumentWriter.Space());

        ChartUtils.addWorksheet (this, output, null, "default");
        ChartUtils.addDefaultParameterInfo(this, output);
    }

    /**
     * It collects the data and writes the sheet, returning true once done. The steps run in a
     * fixed order: resolve projects, jobs and employees; query and classify trackings; optionally
     * add working times; define the columns and headers; and only then calculate, which reads
     * everything the earlier steps stored.
     */
    @Override
    public boolean evaluate(Document parameters, ChartResult result) {
        // User Input check:
        ChartInputDataFilter filter = new ChartInputDataFilter(application, new ProjectControlling_Percentage_Project_Filter(application), application.fullname("./config/charts/ProjectControlling_Percentage_Project.xml"));
        spreadSheet.setWorksheetProperty("BORDER","1");
        // The map is keyed by document type ("Project", "Job", "Employee") and holds what the user
        // selected. A missing key means nothing of that type was selected, and each block below
        // then falls back to querying every document of that type.
        Map<String, CollectionDocument> data = filter.getSourceData(parameters);

        // Get the specified data:
        ValueList inputData = parameters.collectionValue("Inputdata");
        // Either date may be null. Both are kept in fields because the tracking queries here and
        // the working-time queries in fetchWorkingTimes reuse them.
        start = parameters.dateTimeValue("Start");
        end = parameters.dateTimeValue("End");


        // ...and sort them to a collection (with type):
        Hashtable documents = new Hashtable();
        for (int i = 0; i < inputData.size(); i++) {
            DocumentLink link = inputData.get(i).documentLinkValue();
            CollectionDocument typeCollection = (CollectionDocument)documents.get(link.getType());
            if (typeCollection == null) {
                typeCollection = new CollectionDocument(application,"");
                documents.put(link.getType(), typeCollection);
            }
            typeCollection.addDocumentLink(link);
        }

        // Distinguish between the received data
        // First the projects:
        CollectionDocument projects = data.get("Project");
        if(projects == null){ // The received data does not contain projects...
            Query q = new Query();
            q.setDocumentType("Project");
            projects =  application.performQuery( q );
        }else{
            // The flag is set here and in the job branch but cleared again in the employee branch,
            // so an employee selection decides the outcome whatever else was selected.
            ignoreWorkingTimes = true;
        }

        CollectionDocument jobs = data.get("Job");
        if(jobs == null){ // The received data does not contain JOBs...
            Query q = new Query();
            q.setDocumentType("Job");
            jobs =  application.performQuery( q );
            // Jobs are narrowed by project only when the query fetched them all; selected jobs are
            // taken as they stand. A job matches if its Project or its TopProject is selected, so
            // jobs of sub-projects are included.
            if(data.get("Project") != null){
                jobs = filterJobs(application, jobs, "Project", projects);
            }
        }else{
            ignoreWorkingTimes = true;
        }
        // The lookup is built from the job set before the employee filter narrows it. The narrowed
        // set is a subset, so the lookup still covers every job queried later.
        projectLookUp = getProjectsForJobs(jobs);

        CollectionDocument employees = data.get("Employee");
        if(employees == null){
            Query q = new Query();
            q.setDocumentType("Employee");
            employees =  application.performQuery( q );
        }else{
            ignoreWorkingTimes = false;
            // Only jobs assigned to a selected employee remain, so the tracking queries below
            // fetch just those employees' bookings.
            jobs = filterJobs(application, jobs, "Employee", employees);
        }

        // Build query expression packages (OR of job expressions, at most maxPackageSize each):
        Vector queryPackages = new Vector();
        // Jobs are gathered into groups of maxPackageSize expressions. With a limit of 3 and 7
        // jobs, two full groups of 3 are closed inside the loop and one job is left for the block
        // after it.
        Vector actualQueryPackage = new Vector();
        for(int jobID=0;jobID<jobs.getDocumentCount();jobID++){
            Document job = jobs.getDocument(jobID);
            actualQueryPackage.addElement(Query.exp("Job","=",new Value(job.createDocumentLink())));
            // A group is closed exactly when it reaches the limit, and a fresh Vector is started
            // so later jobs do not go into the finished group.
            if(actualQueryPackage.size()==maxPackageSize){
                QueryExpression[] expressions = new QueryExpression[maxPackageSize];
                for(int i=0;i<maxPackageSize;i++){
                    expressions[i]=(QueryExpression)actualQueryPackage.elementAt(i);
                }
                queryPackages.addElement(new QueryExpression(false,expressions));
                actualQueryPackage = new Vector();
            }
        }
        // For leftover jobs, a single one is added as its plain expression without a wrapper, and
        // two or more are combined like the full groups. With 8 jobs and a limit of 3 the last
        // group has 2 jobs; with no jobs, no package and no tracking query exist.
        if(actualQueryPackage.size()!=0){
            if(actualQueryPackage.size()==1){
                queryPackages.addElement(actualQueryPackage.elementAt(0));
            }else{
                QueryExpression[] expressions = new QueryExpression[actualQueryPackage.size()];
                for(int i=0;i<actualQueryPackage.size();i++){
                    expressions[i]=(QueryExpression)actualQueryPackage.elementAt(i);
                }
                queryPackages.addElement(new QueryExpression(false,expressions));
            }
        }
        // Query the time trackings of each package:
        for(int i=0;i<queryPackages.size();i++){
            // There is one query per package. The date bounds are repeated in each so every
            // package covers the same range, and the package expression restricts it to that
            // group's jobs.
            Query q = new Query();
            q.setDocumentType(DocumentType.TIME_TRACKING_DONE);
            q.setSpecialProperty("SQL_LoadAll", new Value(true));
            if(start!=null){
                q.add(Query.exp("Date",">=",new Value(start)));
            }
            if(end!=null){
                q.add(Query.exp("Date","<=",new Value(end)));
            }
            q.add((QueryExpression)queryPackages.elementAt(i));
            // Results of all packages add up in the shared maps. Each job sits in exactly one
            // package, so each tracking is counted once.
            classifyTimeTracking(application.performQuery( q ));
        }

        if(!ignoreWorkingTimes){
            fetchWorkingTimes(employees); // Skipped if projects or jobs are selected, unless employees are selected too
        }   

        // The columns take their display formats from fields of the Job template, and the column
        // names are the keys that calculate passes to setFieldValue.
        DocumentTemplate jobTemplate = application.getTemplate("Job");
        int column = 0;
        final String worksheetName = "default";

        addColumn(worksheetName, column++,  "Employee", new TemplateBasedValueFormat(jobTemplate, "Employee"));
        addColumn(worksheetName, column++,  "TypeTime", new TemplateBasedValueFormat( ));
        addColumn(worksheetName, column++,  "Occupation", new TemplateBasedValueFormat(jobTemplate, "Occupation")) ;
        addColumn(worksheetName, column++,  "Project", new TemplateBasedValueFormat(jobTemplate, "Project"));
        addColumn(worksheetName, column++,  "Duration", new TemplateBasedValueFormat(jobTemplate, "EstimatedTime"));
        addColumn(worksheetName, column++,  "%", new TemplateBasedValueFormat(jobTemplate, "State"));

        // Headers:
        generateColumnHeaders();
        // It runs after the headers are written so that its first row lands below them.
        calculate();


        return true;
    }

    /**
     * It writes one block per employee below the headers, reading employeesMap and employeeHours.
     * A block has an employee row, then for each non-empty group a group row with TypeTime 1
     * (productive), 2 (unproductive), 3 (absence) or 4 (other working times), the detail rows and
     * one blank row. Group, occupation and employee rows get their Duration and % only after their
     * detail rows, because the sums are known only then.
     */
    protected void calculate(){
        spreadSheet.selectWorksheet("default");
        // Writing starts after whatever is already on the worksheet, which here is the header row.
        int row = spreadSheet.getMaxY() + 1;
        Cell c = null;
        // The Total row appears only with two or more employees. Its Duration is totalTime and it
        // gets no percentage.
        if(employeesMap.size()>1){
            setFieldValue("Employee", row,application.getCaption("Document", "Total"));
            c = new Cell(Value.create(totalTime));
            c.setProperty("FONT.STYLE", "BOLD");
            setFieldValue("Duration", row, c);
            row++;
        }
        Iterator iteratorTop = employeesMap.keySet().iterator();
        while(iteratorTop.hasNext()){
            String employeeName =  (String) iteratorTop.next();

            TreeMap[] map = (TreeMap[])employeesMap.get(employeeName);
            TreeMap productiveOccupations = map[0];
            TreeMap unproductiveOccupations = map[1];
            TreeMap workingTimesAbsMap = map[2];
            TreeMap workingTimesMiscMap = map[3];

            c = new Cell(employeeName);
            c.setProperty("PAGEBREAK", "1");
            setFieldValue("Employee", row, c);
            int employeeRow = row;
            double employeeSum = 0.0;
            row++;
            // employeeSum stays 0 for an employee who has only other working times, because those
            // never reach employeeHours; the employee row then shows 100.
            if(employeeHours.containsKey(employeeName)){
                employeeSum = ((Value)employeeHours.get(employeeName)).doubleValue();
            }
            // Productive Occupations
            if(productiveOccupations!=null&&productiveOccupations.size()>0){
                // This is the group row; its Duration and % are filled in at productiveRow after
                // the loop.
                setFieldValue("TypeTime", row, "1");
                int productiveRow = row;
                double productiveSum = 0.0;
                row++;

                Iterator iterator = productiveOccupations.keySet().iterator();
                while(iterator.hasNext()){
                    String occupationName =  (String) iterator.next();
                    setFieldValue("Occupation", row, occupationName);
                    int occupationRow = row;
                    double occupationSum = 0.0;
                    row++;
                    TreeMap projectsMap = (TreeMap)productiveOccupations.get(occupationName);

                    Iterator iteratorProject = projectsMap.keySet().iterator();
                    while(iteratorProject.hasNext()){
                        String projectName = (String)iteratorProject.next();
                        setFieldValue("Project", row, projectName);

                        // Each project share is taken of the employee's whole total, not of the
                        // group. With 30 h on a project and an employeeSum of 48 h the row shows
                        // 62.5; with an employeeSum of 0 it shows 100.
                        double time = ((Value)projectsMap.get(projectName)).doubleValue();
                        productiveSum += time;
                        occupationSum += time;

                        setFieldValue("Project", row, projectName);
                        setFieldValue("Duration", row, Value.create(time));
                        double percent = 100d;
                        if(employeeSum>0.0){
                            percent = (time*100d)/employeeSum;
                        }
                        setFieldValue("%", row, Value.create(percent));
                        row++;
                    }
                    // Sum + %
                    c = new Cell(Value.create(occupationSum));
                    c.setProperty("FONT.STYLE", "BOLD");
                    setFieldValue("Duration", occupationRow, c);

                    double percentOccupation = 100d;
                    if(employeeSum>0.0){
                        percentOccupation = (occupationSum*100d)/employeeSum;
                    }
                    c = new Cell(Value.create(percentOccupation));
                    c.setProperty("FONT.STYLE", "BOLD");
                    setFieldValue("%", occupationRow, c);
                }
                // Sum + %
                c = new Cell(Value.create(productiveSum));
                c.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("Duration", productiveRow, c);

                // Group percentages add up across groups. With 30 h productive, 10 h unproductive
                // and 8 h absence for an employeeSum of 48 h, the groups show 62.5, 20.83 and
                // 16.67, which total 100.
                double percentProductive = 100d;
                if(employeeSum>0.0){
                    percentProductive = (productiveSum*100d)/employeeSum;
                }
                c = new Cell(Value.create(percentProductive));
                c.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("%", productiveRow, c);
                // The row is skipped so that a blank row separates this group from the next.
                row++;
            }
            // Unproductive Occupations
            if(unproductiveOccupations!=null&&unproductiveOccupations.size()>0){
                // This uses the same layout as the productive group, filled from the unproductive
                // map.
                setFieldValue("TypeTime", row, "2");
                int unproductiveRow = row;
                double unproductiveSum = 0.0;
                row++;
                Iterator iterator = unproductiveOccupations.keySet().iterator();
                while(iterator.hasNext()){
                    String occupationName =  (String) iterator.next();
                    setFieldValue("Occupation", row, occupationName);
                    int occupationRow = row;
                    double occupationSum = 0.0;
                    row++;
                    TreeMap projectsMap = (TreeMap)unproductiveOccupations.get(occupationName);
                    Iterator iteratorProject = projectsMap.keySet().iterator();
                    while(iteratorProject.hasNext()){
                        String projectName = (String)iteratorProject.next();
                        setFieldValue("Project", row, projectName);
                        double time = ((Value)projectsMap.get(projectName)).doubleValue();
                        unproductiveSum += time;
                        occupationSum += time;
                        setFieldValue("Project", row, projectName);
                        setFieldValue("Duration", row, Value.create(time));
                        double percent = 100d;
                        if(employeeSum>0.0){
                            percent = (time*100d)/employeeSum;
                        }
                        setFieldValue("%", row, Value.create(percent));
                        row++;
                    }
                    // Sum + %
                    c = new Cell(Value.create(occupationSum));
                    c.setProperty("FONT.STYLE", "BOLD");
                    setFieldValue("Duration", occupationRow, c);

                    double percentOccupation = 100d;
                    if(employeeSum>0.0){
                        percentOccupation = (occupationSum*100d)/employeeSum;
                    }
                    c = new Cell(Value.create(percentOccupation));
                    c.setProperty("FONT.STYLE", "BOLD");
                    setFieldValue("%", occupationRow, c);
                }
                // Sum + %
                c = new Cell(Value.create(unproductiveSum));
                c.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("Duration", unproductiveRow, c);

                double percentUnproductive = 100d;
                if(employeeSum>0.0){
                    percentUnproductive = (unproductiveSum*100d)/employeeSum;
                }
                c = new Cell(Value.create(percentUnproductive));
                c.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("%", unproductiveRow, c);
                row++;
            }
            // Working Times:
            if(workingTimesAbsMap!=null&&workingTimesAbsMap.size()>0){
                // Working Times (Absences):
                setFieldValue("TypeTime", row, "3");
                int absenceRow = row;
                double absenceSum = 0.0;
                row++;
                // Absences have no projects, so each caption writes two rows: a bold row in the
                // Occupation column, and a plain row that repeats the caption in the Project
                // column with the same duration and percentage.
                Iterator iterator = workingTimesAbsMap.keySet().iterator();
                while(iterator.hasNext()){
                    String absenceName =  (String) iterator.next();
                    double time = ((Value)workingTimesAbsMap.get(absenceName)).doubleValue();
                    absenceSum += time;
                    setFieldValue("Occupation", row, absenceName);
                    // Sum + %
                    c = new Cell(Value.create(time));
                    c.setProperty("FONT.STYLE", "BOLD");
                    setFieldValue("Duration", row, c);
                    double percent = 100d;
                    if(employeeSum>0.0){
                        percent = (time*100d)/employeeSum;
                    }
                    c = new Cell(Value.create(percent));
                    c.setProperty("FONT.STYLE", "BOLD");
                    setFieldValue("%", row, c);
                    row++;
                    setFieldValue("Project", row, absenceName);
                    setFieldValue("Duration", row, Value.create(time));
                    setFieldValue("%", row, Value.create(percent));
                    row++;
                }
                // Sum + %
                c = new Cell(Value.create(absenceSum));
                c.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("Duration", absenceRow, c);

                // These shares count toward the employee's total because fetchWorkingTimes added
                // absences to employeeHours. For example, 8 h of holiday against 48 h gives 16.67.
                double percentAbsence = 100d;
                if(employeeSum>0.0){
                    percentAbsence = (absenceSum*100d)/employeeSum;
                }
                c = new Cell(Value.create(percentAbsence));
                c.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("%", absenceRow, c);
                row++;
            }
            // Working Times (Miscellaneous):
            if(workingTimesMiscMap!=null&&workingTimesMiscMap.size()>0){
                // Other working times are listed with their durations, but every % cell in this
                // group, including the group row, is written as 0 because these hours are not part
                // of employeeSum.
                setFieldValue("TypeTime", row, "4");
                int absenceRow = row;
                double absenceSum = 0.0;
                row++;
                Iterator iterator = workingTimesMiscMap.keySet().iterator();
                while(iterator.hasNext()){
                    String absenceName =  (String) iterator.next();
                    double time = ((Value)workingTimesMiscMap.get(absenceName)).doubleValue();
                    absenceSum += time;
                    setFieldValue("Occupation", row, absenceName);
                    // Sum + %
                    c = new Cell(Value.create(time));
                    c.setProperty("FONT.STYLE", "BOLD");
                    setFieldValue("Duration", row, c);
                    double percent = 100d;
                    if(employeeSum>0.0){
                        percent = (time*100d)/employeeSum;
                    }
                    c = new Cell(Value.create(0d));
                    c.setProperty("FONT.STYLE", "BOLD");
                    setFieldValue("%", row, c);
                    row++;
                    setFieldValue("Project", row, absenceName);
                    setFieldValue("Duration", row, Value.create(time));
                    setFieldValue("%", row, Value.create(0d));
                    row++;
                }
                // Sum + %
                c = new Cell(Value.create(absenceSum));
                c.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("Duration", absenceRow, c);

                double percentAbsence = 100d;
                if(employeeSum>0.0){
                    percentAbsence = (absenceSum*100d)/employeeSum;
                }
                c = new Cell(Value.create(0d));
                c.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("%", absenceRow, c);
                row++;
            }
            // Working Time - Sum of actual employee + %
            c = new Cell(Value.create(employeeSum));
            c.setProperty("FONT.STYLE", "BOLD");
            setFieldValue("Duration", employeeRow, c);

            double percentEmployee = 100d;
            if(employeeSum>0.0){
                percentEmployee = (employeeSum*100d)/employeeSum;
            }
            c = new Cell(Value.create(percentEmployee));
            c.setProperty("FONT.STYLE", "BOLD");
            setFieldValue("%", employeeRow, c);
        }

    }

    /**
     * getTime returns the time value of a Time Tracking document
     * @param timeTracking the time tracking document
     * @return the booked time
     */
    protected double getTime(Document timeTracking){
        // classifyTimeTracking ignores trackings whose value here is 0 or less.
        return timeTracking.getValue("Time").doubleValue();
    }

    /**
     * getOccupation returns the occupation of a Time Tracking document
     * @param timeTracking the time tracking document
     * @return the occupation of the linked job, or null
     */
    protected Document getOccupation(Document timeTracking){
        Document occupation = null;
        String jobKey = null;
        try{
            // If resolving the link fails, jobKey stays null. Hashtable rejects null keys, so no
            // occupation is returned then.
            jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
        }catch (DataNotFoundException ex) {
            application.log(ex);
        }
        if(jobKey==null){
            return null;
        }
        // The cache is keyed by the job rather than by the tracking, so all trackings booked on
        // one job share one lookup.
        if(occupationForTimeTracking.containsKey(jobKey)){
            occupation = (Document) occupationForTimeTracking.get(jobKey);
        }else{
            Value temp = null;
            Document job = null;
            // It goes through getJob, so the job document comes from jobForTimeTracking when it
            // was loaded before.
            job = getJob(timeTracking);
            if(job!=null){
                temp = job.getValue( "Occupation" );
            }
            if(temp!=null&&!temp.isNull()){
                try {
                    // A failure goes to handleException and leaves occupation null, so
                    // classifyTimeTracking later drops the tracking.
                    occupation = application.getDocument(temp.documentLinkValue());
                } catch (AccessException ex) {
                    application.handleException(ex);
                } catch (DataNotFoundException ex) {
                    application.handleException(ex);
                }
                // Only found occupations are cached; an empty or failed lookup is repeated for the
                // next tracking of the same job.
                if(occupation!=null){
                    occupationForTimeTracking.put(jobKey, occupation);
                }
            }
        }
        return occupation;
    }

    /**
     * getJob returns the Job document linked to a Time Tracking document
     * @param timeTracking the time tracking document
     * @return the linked job, or null
     */
    protected Document getJob(Document timeTracking){
        Document job = null;
        String jobKey = null;
        try{
            // It uses the same job key as getOccupation and getEmployee, so the three caches line
            // up per job.
            jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
        }catch (DataNotFoundException ex) {
            application.log(ex);
        }
        if(jobKey==null){
            return null;
        }
        if(jobForTimeTracking.containsKey(jobKey)){
            job = (Document) jobForTimeTracking.get(jobKey);
        }else{
            try{
                // Any exception while following the link is logged and leaves job null.
                job = timeTracking.followLink( "Job", false );
            }catch (Exception ex){
                application.log(ex);
            }
            // The followed job is stored so later trackings of this job skip followLink.
            jobForTimeTracking.put(jobKey, job);
        }
        return job;
    }

    /**
     * getEmployee returns the Employee document of a Time Tracking document
     * @param timeTracking the time tracking document
     * @return the employee of the linked job, or null
     */
    protected Document getEmployee(Document timeTracking){
        Document employee = null;
        String jobKey = null;
        try{
            jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
        }catch (DataNotFoundException ex) {
            application.log(ex);
        }
        if(jobKey==null){
            return null;
        }
        if(employeeForTimeTracking.containsKey(jobKey)){
            employee = (Document) employeeForTimeTracking.get(jobKey);
        }else{
            Value temp = null;
            Document job = null;
            try{
                // The job link is followed directly here rather than through getJob, so this
                // lookup does not read jobForTimeTracking.
                job = timeTracking.followLink("Job", false);
            }catch (Exception ex){
                application.log(ex);
            }
            if(job!=null){
                temp = job.getValue("Employee");
            }
            if(temp!=null&&!temp.isNull()){
                try {
                    employee = application.getDocument(temp.documentLinkValue());
                } catch (AccessException ex) {
                    application.handleException(ex);
                } catch (DataNotFoundException ex) {
                    application.handleException(ex);
                }
                // Only found employees are cached, which means a job without an employee is
                // resolved again for each of its trackings.
                if(employee!=null){
                    employeeForTimeTracking.put(jobKey, employee);
                }
            }
        }
        return employee;
    }

    /**
     * getProjectsForJobs maps the "Job" value of each job to its Project document.
     * On a failure the exception is stored for that job and the remaining jobs are still processed.
     * @param jobs the jobs
     * @return map of job to project
     */
    private Hashtable getProjectsForJobs(CollectionDocument jobs){
        // Jobs whose Project link is null get no entry, and their trackings end up with no
        // project.
        Hashtable projects = new Hashtable();
        for(int i = 0; i< jobs.getDocumentCount(); i++){
            Document job = jobs.getDocument(i);
            DocumentLink projectLink = job.documentLinkValue("Project");
            if(projectLink!=null){
                // Access control is switched off on this link before the project is loaded.
                projectLink.setAccessControl(false);
                try{
                    Document project = application.getDocument(projectLink);
                    // The key is the job's "Job" string, which is the same key
                    // classifyTimeTracking uses for its lookup.
                    projects.put(job.stringValue("Job"), project);
                }catch (Exception ex){
                    projects.put(job.stringValue("Job"), ex);
                    // The failed job gets no project, so its trackings are skipped in
                    // classifyTimeTracking.
                    application.log(ex);
                }
            }
        }
        return projects;
    }

    /**
     * The jobs whose link in the field is one of the selection; a selected project also takes in
     * the jobs whose top project it is.
     */
    static CollectionDocument filterJobs(Application application, CollectionDocument jobs, String field, CollectionDocument selection){
        CollectionDocument filtered = new CollectionDocument(application,"");
        // With a selection of {P1}, a job whose Project is P2 but whose TopProject is P1 is kept.
        // For any other field, such as "Employee", only that one link is compared.
        for(int i=0;i<jobs.getDocumentCount();i++){
            Document job = jobs.getDocument(i);
            DocumentLink link = job.documentLinkValue(field);
            DocumentLink top = field.equals("Project") ? job.documentLinkValue("TopProject") : null;
            if((link!=null&&selection.getCollection().find(new Value(link))!=-1)
                ||(top!=null&&selection.getCollection().find(new Value(top))!=-1)){
                // A job is added at most once, even when both its Project and its TopProject
                // match.
                filtered.addDocumentLink(job.createDocumentLink());
            }
        }
        return filtered;
    }

    /**
     * It loads each tracking, resolves its occupation, employee, job and project, and adds its
     * hours to employeeHours, totalTime and the employee's productive or unproductive map. A
     * tracking contributes only if its time is above 0 and all four related documents were found;
     * any other tracking is dropped.
     */
    protected void classifyTimeTracking (CollectionDocument timeTrackings){
        for(int ttIndex=0;ttIndex<timeTrackings.getDocumentCount();ttIndex++){
            Value ttValue = timeTrackings.getCollection().get(ttIndex);
            Document timeTracking = null;
            try {
                // Loading errors go to handleException and leave timeTracking null, which skips
                // the tracking.
                timeTracking = application.getDocument(ttValue.documentLinkValue());
            } catch (AccessException ex) {
                application.handleException(ex);
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            }
            if(timeTracking!=null){
                Document occupation = null;
                Document employee = null;
                Document job = null;
                Document project = null;
                occupation = getOccupation(timeTracking);
                employee = getEmployee(timeTracking);
                job = getJob(timeTracking);
                // getJob may return null, and a value that is an Exception from
                // getProjectsForJobs is no project; in both cases the tracking has no project.
                if(job!=null){
                    Object projectEntry = projectLookUp.get(job.stringValue("Job"));
                    if(projectEntry instanceof Document){
                        project = (Document)projectEntry;
                    }
                }
                String projectName = "";
                if(project!=null){
                    // The project label joins the number and the description with a space, and it
                    // is the key inside the occupation map.
                    projectName = project.stringValue("Project") +" "+project.stringValue("Description");
                }
                String employeeName = "";
                if(employee!=null){
                    // The employee key is the display name, the same key fetchWorkingTimes uses,
                    // so one employee's trackings and working times meet in one entry.
                    employeeName = employee.getDisplayName(false);
                }
                String occupationName = "";
                if(occupation!=null){
                    occupationName = occupation.stringValue("Occupation");
                }
                double time = getTime(timeTracking);
                if(time>0.0){
                    if(occupation!=null&&employee!=null&&job!=null&&project!=null){
                        // Sum of the time an employee has booked:
                        if(!employeeHours.containsKey(employeeName)){
                            employeeHours.put(employeeName, new Value(time));
                        }else{
                            double employeeTimeSum = ((Value)employeeHours.get(employeeName)).doubleValue();
                            employeeTimeSum += time;
                            employeeHours.put(employeeName, new Value(employeeTimeSum));
                        }

                        totalTime += time;
                        // Put everything on the map:
                        TreeMap productiveOccupations;
                        TreeMap unproductiveOccupations;
                        // The first counted tracking of an employee creates all four maps, so
                        // calculate can read every slot.
                        if(!employeesMap.containsKey(employeeName)){
                            productiveOccupations = new TreeMap();
                            unproductiveOccupations = new TreeMap();
                            TreeMap[] map = new TreeMap[4];
                            map[0] = productiveOccupations;
                            map[1] = unproductiveOccupations;
                            map[2] = new TreeMap(); // Absence working times
                            map[3] = new TreeMap(); // Miscellaneous working times
                            employeesMap.put(employeeName, map);
                        }else{
                            TreeMap[] map = (TreeMap[])employeesMap.get(employeeName);
                            productiveOccupations = map[0];
                            unproductiveOccupations = map[1];
                        }
                        // An occupation counts as unproductive when a link to it is found in the
                        // configured collection.
                        int index = unproductiveOccupationsCollection == null ? -1 : unproductiveOccupationsCollection.find(new Value(new DocumentLink(occupation)));
                        // Unproductive occupations:
                        if(index!=-1){
                            // Hours accumulate by occupation name and then by project label. Two
                            // trackings of 2 h and 3 h on the same occupation and project end up
                            // as one 5 h entry.
                            if(!unproductiveOccupations.containsKey(occupationName)){
                                TreeMap projects = new TreeMap();
                                projects.put(projectName,new Value(time));
                                unproductiveOccupations.put(occupationName, projects);
                            }else{
                                TreeMap projects = (TreeMap)unproductiveOccupations.get(occupationName);
                                if(!projects.containsKey(projectName)){
                                    projects.put(projectName, new Value(time));
                                    unproductiveOccupations.put(occupationName, projects);

                                }else{
                                    double sum = ((Value)projects.get(projectName)).doubleValue();
                                    sum += time;
                                    projects.remove(projectName);
                                    projects.put(projectName, new Value(sum));
                                }
                            }
                        }else{
                            if(!productiveOccupations.containsKey(occupationName)){
                                TreeMap projects = new TreeMap();
                                projects.put(projectName,new Value(time));
                                productiveOccupations.put(occupationName, projects);
                            }else{
                                TreeMap projects = (TreeMap)productiveOccupations.get(occupationName);
                                if(!projects.containsKey(projectName)){
                                    projects.put(projectName, new Value(time));
                                    productiveOccupations.put(occupationName, projects);
                                }else{
                                    double sum = ((Value)projects.get(projectName)).doubleValue();
                                    sum += time;
                                    projects.remove(projectName);
                                    projects.put(projectName, new Value(sum));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * fetchWorkingTimes sums up the non-preliminary working times of each employee and
     * adds them to the map with all the employees. The working times are classified into 2 groups:
     * (I) absence working times: Value.Presence "Holyday" and "Sickness"
     *     -> these times are also added to the employee's and the total time sum
     * (II) miscellaneous working times: all other presence values
     * @param employees the employees
     */
    protected void fetchWorkingTimes(CollectionDocument employees){
        for(int employeeIndex=0;employeeIndex<employees.getDocumentCount();employeeIndex++){
            Document employee = employees.getDocument(employeeIndex);
            String employeeName = employee.getDisplayName(false);
            TreeMap absences = new TreeMap();
            TreeMap miscWorkingTimes = new TreeMap();
            // Get the working times:
            Query query = new Query();
            query.setAccessControl(false);
            query.setDocumentType("WorkingTime");
            // The query is restricted to this employee and, when set, to the dates from start and
            // end.
            query.addQueryExpression(new QueryExpression("Employee",(byte)0,
                    new Value(new DocumentLink(employee))));
            if(start!=null){
                query.addQueryExpression(new QueryExpression("Date",(byte)5,
                    new Value(start)));
            }
            if(end!=null){
                query.addQueryExpression(new QueryExpression("Date",(byte)3,
                    new Value(end)));
            }
            // exclude workingtimes that are "preliminary"
            List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
            Iterator iterator = preliminaryAbsences.iterator();
            while( iterator.hasNext() ) {
                WorkingTimeType type = (WorkingTimeType)iterator.next();
                query.add(Query.exp("Presence", "!=", new Value(type.toString())));
            }
            CollectionDocument workingTimes = application.performQuery(query);
            if(workingTimes.getDocumentCount()>0){
                // Classify the working times:
                for(int wtIndex=0;wtIndex<workingTimes.getDocumentCount();wtIndex++){
                    Document workingTime = workingTimes.getDocument(wtIndex);
                    String presence = null;
                    double time = 0.0;
                    // Entries with no Presence or with no positive Duration are skipped.
                    if(workingTime.getValue("Presence")!=null&&!workingTime.getValue("Presence").isNull()){
                        presence = workingTime.stringValue("Presence");
                    }
                    if(workingTime.getValue("Duration")!=null&&!workingTime.getValue("Duration").isNull()){
                        time = workingTime.doubleValue("Duration");
                    }
                    if(presence!=null&&time>0.0){
                        // Time Tracking is already on the employeesMap:
                        if(!(presence.trim().equals(WorkingTimeType.PRESENT.toString())||
                                presence.trim().equals(WorkingTimeType.PRESENT_PLANNED.toString()))){
                            // Groups are keyed by the translated caption, so presence values that
                            // share a caption add up in one row.
                            String presenceTrans = application.getCaption("Value.Presence", presence);
                            boolean isAbsent = true;
                            if(presence!=null){
                                // Only these two values count as absences; every other remaining
                                // presence value counts as other working time.
                                if(presence.equals("Holyday")||presence.equals("Sickness")){
                                    isAbsent = true;
                                }else{
                                    isAbsent = false;
                                }
                            }
                            // Absences join employeeHours and totalTime, which raises the base of
                            // every percentage in calculate.
                            if(isAbsent){
                                totalTime += time;
                                if(!employeeHours.containsKey(employeeName)){
                                    employeeHours.put(employeeName, new Value(time));
                                }else{
                                    double employeeTimeSum = ((Value)employeeHours.get(employeeName)).doubleValue();
                                    employeeTimeSum += time;
                                    employeeHours.put(employeeName, new Value(employeeTimeSum));
                                }
                                if(!absences.containsKey(presenceTrans)){
                                    absences.put(presenceTrans, new Value(time));
                                }else{
                                    Value oldTime = (Value)absences.get(presenceTrans);
                                    double sum = oldTime.doubleValue();
                                    sum += time;
                                    absences.remove(presenceTrans);
                                    absences.put(presenceTrans, new Value(sum));
                                }

                            }else{
                                if(!miscWorkingTimes.containsKey(presenceTrans)){
                                    miscWorkingTimes.put(presenceTrans,new Value(time));
                                }else{
                                    Value oldTime = (Value)miscWorkingTimes.get(presenceTrans);
                                    double sum = oldTime.doubleValue();
                                    sum += time;
                                    miscWorkingTimes.remove(presenceTrans);
                                    miscWorkingTimes.put(presenceTrans,new Value(sum));
                                }

                            }
                        }
                    }
                }
            }
            // An employee with nothing left after filtering keeps whatever classifyTimeTracking
            // stored, or gets no entry at all.
            if(absences.size()>0||miscWorkingTimes.size()>0){
                if(!employeesMap.containsKey(employeeName)){
                    TreeMap[] map = new TreeMap[4];
                    map[0] = new TreeMap(); // productive
                    map[1] = new TreeMap(); // unproductive
                    map[2] = absences;
                    map[3] = miscWorkingTimes;
                    employeesMap.put(employeeName, map);
                }else{
                    TreeMap[] map = (TreeMap[])employeesMap.get(employeeName);
                    // Slots 2 and 3 are replaced wholesale with this call's maps, while slots 0
                    // and 1 from the trackings are kept.
                    map[2] = absences;
                    map[3] = miscWorkingTimes;
                    employeesMap.put(employeeName, map);
                }
            }
        }
    }

    /**
     * Registers this chart
     */
    @Override
    public void registerChart() {
        // ChartRegistry receives the class rather than this instance.
        ChartRegistry.registerChart("ProjectChart", "PerformPersonnelPercentageChart_Employee", this.getClass());
    }
}
