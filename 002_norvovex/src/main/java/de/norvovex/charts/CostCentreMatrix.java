/*
 * Builds a spreadsheet chart of booked time from employee cost centers to project cost centers.
 * evaluate reads the CalculateInternalPrices customization, sets up the columns, and gathers
 * projects, employees, jobs and time trackings for the chart parameters. It then hands the time
 * trackings to classifyTimeTrackings, which fills a two-level table of hour sums and, in
 * internal-price mode, costCenterCompleteMap with names and prices per cost center pair. evaluate
 * writes one row per pair, sorted by source and then target, plus a total row per source. Job,
 * employee, project and cost center lookups are cached in instance tables keyed by the job's first
 * key, so repeated time trackings of one job load each document once, and format renders the
 * filled worksheet.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Job;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.project.pricing.PricingPeriod;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;

public class CostCentreMatrix extends AbstractProjectileChart {
    /**
     * Leaves every Hashtable field null, because only the Application constructor creates them;
     * classifyTimeTrackings and the get methods use them, so evaluate needs an instance built with
     * the Application constructor.
     */
    public CostCentreMatrix() {}

    public CostCentreMatrix( Application application ) {
        super( application, "CostCentreMatrix" );
        jobForTimeTracking = new Hashtable();
        employeeForTimeTracking = new Hashtable();
        projectForJob = new Hashtable();
        employeeCostCenterHT = new Hashtable();
        projectCostCenterHT = new Hashtable();
        employeesWithoutCostCenterHT = new Hashtable();
        projectsWithoutCostCenterHT = new Hashtable();
    }
    /**
     * Job documents keyed by job key (the first key of a time tracking's Job link), filled by
     * getJob.
     */
    private Hashtable jobForTimeTracking;
    /**
     * Employee documents keyed by job key, not by time tracking, so every time tracking of one job
     * gets the same cached employee.
     */
    private Hashtable employeeForTimeTracking;
    /**
     * Project documents keyed by job key, filled by getProject.
     */
    private Hashtable projectForJob;
    /**
     * Employee cost center per job key. Together with employeesWithoutCostCenterHT it records the
     * outcome of the first lookup for each job, so later time trackings of that job skip
     * getEmployee.
     */
    private Hashtable employeeCostCenterHT;
    /**
     * Project cost center per job key, paired with projectsWithoutCostCenterHT in the same way.
     */
    private Hashtable projectCostCenterHT;
    /**
     * Maps a (employee cost center, project cost center) key to a four-entry array: employee
     * caption, project caption, hourly price text and internal cost; filled only in internal-price
     * mode.
     */
    private TreeMap costCenterCompleteMap = new TreeMap();
    /**
     * Chart period from the Start and End parameters; getInternalPrice checks both for null.
     */
    private DateTime begin;
    private DateTime end;
    /**
     * Set in evaluate from the Projectile customization; when the setting is absent the field
     * keeps its current value, which is false on a new instance.
     */
    private boolean calculateInternalPrices = false;
    /**
     * Job keys whose employee (here) or project (below) has no cost center or could not be found.
     * The value "v" is only a marker, since Hashtable needs a non-null value; the code only ever
     * checks the key.
     */
    private Hashtable employeesWithoutCostCenterHT;
    private Hashtable projectsWithoutCostCenterHT;

    /**
     * Defines the "default" worksheet columns with consecutive indices taken from x: seven columns
     * in internal-price mode, otherwise three. The column names must match the setFieldValue calls
     * in evaluate.
     */
    private void addColumns() {
        int x = 0;
        if( calculateInternalPrices ) {
            addColumn( "default", x++, "Employee", new TemplateBasedValueFormat() );
            addColumn( "default", x++, "CostCenterEmployee", new TemplateBasedValueFormat() );
            addColumn( "default", x++, "EmployeeSalary", new TemplateBasedValueFormat() );
            addColumn( "default", x++, "Project", new TemplateBasedValueFormat() );
            addColumn( "default", x++, "CostCenterProject", new TemplateBasedValueFormat() );
            addColumn( "default", x++, "Hours1", new DoubleFormat() );
            addColumn( "default", x++, "Amount", new DoubleFormat() );
        }
        else {
            addColumn( "default", x++, "CostCenterEmployee", new TemplateBasedValueFormat() );
            addColumn( "default", x++, "CostCenterProject", new TemplateBasedValueFormat() );
            addColumn( "default", x++, "Amount", new DoubleFormat() );
        }
    }

    public boolean evaluate( Document parameters, ChartResult result ) {
        Projectile projectile = application.getComponentOfType( Projectile.class );
        ComputationCache computationCache = ComputationCache.getInstance( application );
        Document config = projectile.getCustomization( "Projectile" );
        // Without a customization document or without the setting, the flag is left unchanged.
        if( config != null && config.hasValue( "CalculateInternalPrices" ) ) {
            calculateInternalPrices = config.booleanValue( "CalculateInternalPrices" );
        }
        // Runs only after the flag is read, since the column layout depends on it.
        addColumns();
        begin = parameters.dateValue( "Start" );
        end = parameters.dateValue( "End" );
        // The project list is passed through getTopProjects and then addSubProjects, each step
        // only when a list exists; a null list reaches getJobs unchanged.
        CollectionDocument projects = CostCenterChart.getProjects( application, parameters, false );
        if( projects != null ) {
            projects = projectile.getTopProjects( projects );
        }
        if( projects != null ) {
            projects = projectile.addSubProjects( projects );
        }
        CollectionDocument units = CostCenterChart.getUnits( application, parameters );
        CollectionDocument employees = CostCenterChart.getEmployees( application, parameters, units, true );
        CollectionDocument jobs = CostCenterChart.getJobs( application, parameters, projects, employees );
        CollectionDocument timeTrackings = CostCenterChart.getTimeTrackings( application, parameters, jobs );
        generateColumnHeaders();
        // Employee cost center -> Hashtable of project cost center -> Value holding the summed
        // time; filled by classifyTimeTrackings.
        Hashtable sourceCostCenters = new Hashtable();
        classifyTimeTrackings( timeTrackings, sourceCostCenters, computationCache );
        ValueList sourceCostCentersSorted = new ValueListImpl( application );
        // Hashtable keys come back in no defined order, so the source cost centers are copied into
        // a ValueList and sorted with the application's Sorting comparator; the targets are sorted
        // the same way below.
        Enumeration costCenters = sourceCostCenters.keys();
        while( costCenters.hasMoreElements() ) {
            String costCenter = (String) costCenters.nextElement();
            sourceCostCentersSorted.add( new Value( costCenter ) );
        }
        sourceCostCentersSorted.sort( new Sorting( application ).getComparator( application ) );
        // Data rows start at 1; format styles row 0 separately.
        int row = 1;
        for( int i = 0; i < sourceCostCentersSorted.size(); i++ ) {
            String sourceCostCenter = sourceCostCentersSorted.get( i ).stringValue();
            Hashtable targetCostCenters = (Hashtable) sourceCostCenters.get( sourceCostCenter );
            ValueList targetCostCentersSorted = new ValueListImpl( application );
            costCenters = targetCostCenters.keys();
            while( costCenters.hasMoreElements() ) {
                String costCenter = (String) costCenters.nextElement();
                targetCostCentersSorted.add( new Value( costCenter ) );
            }
            targetCostCentersSorted.sort( new Sorting( application ).getComparator( application ) );
            double sum = 0;
            double sumAmounts = 0;
            for( int j = 0; j < targetCostCentersSorted.size(); j++ ) {
                String targetCostCenter = targetCostCentersSorted.get( j ).stringValue();
                Value amount = (Value) targetCostCenters.get( targetCostCenter );
                if( calculateInternalPrices ) {
                    // Looks up names and prices for this pair. Only the first time tracking seen
                    // for a pair is stored, so Employee, Project, EmployeeSalary and Amount come
                    // from that one time tracking, while Hours1 is the sum over all of them.
                    SimpleCompoundComparable costCenterKey = new SimpleCompoundComparable( sourceCostCenter, targetCostCenter );
                    Value array[] = (Value[]) costCenterCompleteMap.get( costCenterKey );
                    sum += amount.doubleValue();
                    // sum adds hours and sumAmounts adds the stored internal cost per pair; they
                    // feed the Hours1 and Amount totals.
                    sumAmounts += array[3].doubleValue();
                    setFieldValue( "Employee", row, array[0].stringValue() );
                    setFieldValue( "CostCenterEmployee", row, sourceCostCenter );
                    setFieldValue( "EmployeeSalary", row, array[2].stringValue() );
                    setFieldValue( "Project", row, array[1].stringValue() );
                    setFieldValue( "CostCenterProject", row, targetCostCenter );
                    setFieldValue( "Hours1", row, amount.doubleValue() );
                    setFieldValue( "Amount", row, array[3].doubleValue() );
                    row++;
                }
                else {
                    // Three-column layout: here the Amount column holds the summed hours.
                    sum += amount.doubleValue();
                    setFieldValue( "CostCenterEmployee", row, sourceCostCenter );
                    setFieldValue( "CostCenterProject", row, targetCostCenter );
                    setFieldValue( "Amount", row, amount.doubleValue() );
                    row++;
                }
            }
            //Format total
            setFieldValue( "CostCenterEmployee", row, application.getCaption( "Chart", "Total" ) );
            // The total row sums the rows just written for this source. Example: source A with P1
            // at 5.5 hours and P2 at 1.0 writes rows 1 and 2, then a total of 6.5 in row 3.
            if( calculateInternalPrices ) {
                setFieldValue( "Hours1", row, sum );
                setFieldValue( "Amount", row, sumAmounts );
            }
            else {
                setFieldValue( "Amount", row, sum );
            }
            // Two increments leave one empty row between source blocks, so in the example above
            // the next source starts at row 5.
            row++;
            row++;
        }
        return true;
    }

    /**
     * For each time tracking, resolves its job, the project and employee cost centers and the
     * booked time, and adds the time into sourceCostCenters under (employee cost center, project
     * cost center). A time tracking adds nothing if it fails to load, has no job, lacks a cost
     * center on either side, or has a time not above zero. In internal-price mode it also records
     * names and prices per pair in costCenterCompleteMap.
     */
    private void classifyTimeTrackings( CollectionDocument timeTrackings, Hashtable sourceCostCenters, ComputationCache computationCache ) {
        for( int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++ ) {
            Value ttValue = timeTrackings.getCollection().get( ttIndex );
            Document timeTracking = null;
            try {
                // Access and not-found errors are reported and leave timeTracking null, so that
                // entry is skipped.
                timeTracking = application.getDocument( ttValue.documentLinkValue() );
            }
            catch( AccessException ex ) {
                application.handleException( ex );
            }
            catch( DataNotFoundException ex ) {
                application.handleException( ex );
            }
            if( timeTracking != null ) {
                Document employee = null;
                Document job = null;
                Document project = null;
                String employeeCostCenter = null;
                String projectCostCenter = null;
                job = getJob( timeTracking );
                if( job != null ) {
                    String jobKey = job.stringValue( "Job" );
                    // The first time a job is seen, its project cost center is looked up and the
                    // result stored in one of the two tables. A job already in
                    // projectsWithoutCostCenterHT leaves projectCostCenter null.
                    if( !projectCostCenterHT.containsKey( jobKey ) ) {
                        if( !projectsWithoutCostCenterHT.containsKey( jobKey ) ) {
                            project = this.getProject( timeTracking );
                            if( project != null ) {
                                if( !project.getValue( "CostCenter" ).isNull() ) {
                                    projectCostCenter = project.stringValue( "CostCenter" );
                                    projectCostCenterHT.put( jobKey, projectCostCenter );
                                }
                                else {
                                    projectsWithoutCostCenterHT.put( jobKey, "v" );
                                }
                            }
                            else {
                                projectsWithoutCostCenterHT.put( jobKey, "v" );
                            }
                        }
                    }
                    else {
                        projectCostCenter = (String) projectCostCenterHT.get( jobKey );
                    }
                    // Same two-table caching for the employee cost center; a missing employee and
                    // an employee without a cost center are both recorded as without.
                    if( !employeeCostCenterHT.containsKey( jobKey ) ) {
                        if( !employeesWithoutCostCenterHT.containsKey( jobKey ) ) {
                            employee = getEmployee( timeTracking );
                            if( employee != null && !employee.getValue( "CostCenter" ).isNull() ) {
                                employeeCostCenter = employee.stringValue( "CostCenter" );
                                employeeCostCenterHT.put( jobKey, employeeCostCenter );
                            }
                            else {
                                employeesWithoutCostCenterHT.put( jobKey, "v" );
                            }
                        }
                    }
                    else {
                        employeeCostCenter = (String) employeeCostCenterHT.get( jobKey );
                    }
                    // Only positive time with both cost centers known is added. Example: time
                    // trackings of 2.0 and 3.5 hours from employee cost center A on projects in
                    // cost center P1 leave the Value under A, then P1, at 5.5.
                    double time = getTime( timeTracking );
                    if( employeeCostCenter != null && projectCostCenter != null && time > 0 ) {
                        Hashtable targetCostCenter = (Hashtable) sourceCostCenters.get( employeeCostCenter );
                        if( targetCostCenter == null ) {
                            targetCostCenter = new Hashtable();
                            sourceCostCenters.put( employeeCostCenter, targetCostCenter );
                        }
                        Value sum = (Value) targetCostCenter.get( projectCostCenter );
                        if( sum == null ) {
                            sum = new Value( 0.0 );
                            targetCostCenter.put( projectCostCenter, sum );
                        }
                        // The Value object stored in the table is changed in place, so no put is
                        // needed after the first.
                        sum.setValue( sum.doubleValue() + time );
                    }
                }
                // Runs for every loaded time tracking, including one whose job or cost centers
                // were missing above, and fetches employee and project again through the caches.
                if( calculateInternalPrices ) {
                    //Store names and internal prices per cost center pair
                    String currentCostCenter = "";
                    String currentProjectCostCenter = "";
                    Document employeeDoc = null;
                    Document projectDoc = null;
                    employeeDoc = getEmployee( timeTracking );
                    projectDoc = getProject( timeTracking );
                    if( employeeDoc != null && projectDoc != null ) {
                        DocumentLink employeeLink = new DocumentLink( employeeDoc );
                        String employeeName = application.getCaption( employeeLink, false );
                        DocumentLink projectLink = new DocumentLink( projectDoc );
                        String projectName = application.getCaption( projectLink, false );
                        if( !employeeDoc.getValue( "CostCenter" ).isNull() ) {
                            currentCostCenter = employeeDoc.stringValue( "CostCenter" );
                        }
                        else {
                            // A missing cost center is written as "v" in this key.
                            currentCostCenter = "v";
                        }
                        if( !projectDoc.getValue( "CostCenter" ).isNull() ) {
                            currentProjectCostCenter = projectDoc.stringValue( "CostCenter" );
                        }
                        else {
                            currentProjectCostCenter = "v";
                        }
                        // This key matches the one evaluate builds from the source and target cost
                        // center names.
                        SimpleCompoundComparable costCenterKey = new SimpleCompoundComparable( currentCostCenter, currentProjectCostCenter );
                        Value array[] = new Value[ 4 ];
                        array[ 0 ] = new Value( employeeName );
                        array[ 1 ] = new Value( projectName );
                        // Index 0 is the hourly price text and index 1 the internal cost over
                        // begin to end.
                        Value[] internalPrices = getInternalPrice( job, begin, end, computationCache );
                        array[ 2 ] = new Value( internalPrices[ 0 ] );
                        array[ 3 ] = new Value( internalPrices[ 1 ] );
                        // The first time tracking for a pair wins; later ones with other employees
                        // or projects in the same pair are not recorded.
                        if( !costCenterCompleteMap.containsKey( costCenterKey ) ) {
                            costCenterCompleteMap.put( costCenterKey, array );
                        }
                    }
                }
            }
        }
    }

    /**
     * Renders the title, then the "default" worksheet with a border and its own format styles for
     * column 0 and row 0, then the chart's parameter info; evaluate must have filled the worksheet
     * first.
     */
    public void format( DocumentWriter output ) {
        spreadSheet.selectWorksheet( "default" );
        Text title = new Text( getTitle() );
        format( title, (byte) 3 );
        output.add( title );
        output.add( new DocumentWriter.Space() );
        //Defined proper worksheet property
        spreadSheet.setWorksheetProperty( "BORDER", "1" );
        format( spreadSheet.selectColumn( 0 ), (byte) 2 );
        format( spreadSheet.selectRow( 0 ), (byte) 1 );
        output.add( spreadSheet );
        output.add( new DocumentWriter.Space() );
        ChartUtils.addDefaultParameterInfo( this, output );
    }

    /**
     * Resolves the employee linked from the time tracking's job and caches it by job key. Without
     * a job key the cache is bypassed and nothing is stored; a failed job link, an empty Employee
     * field or a failed load gives null.
     */
    private Document getEmployee( Document timeTracking ) {
        Document employee = null;
        String jobKey = null;
        if( !timeTracking.getValue( "Job" ).isNull() ) {
            try {
                jobKey = Links.getFirstKey( application, timeTracking.documentLinkValue( "Job" ) );
            }
            catch( DataNotFoundException ex ) {
                application.log( ex );
            }
        }
        // The cache is checked only with a known jobKey, because Hashtable throws
        // NullPointerException on a null key.
        if( jobKey != null && employeeForTimeTracking.containsKey( jobKey ) ) {
            employee = (Document) employeeForTimeTracking.get( jobKey );
        }
        else {
            Value temp = null;
            Document job = null;
            try {
                // Link errors of any type are logged, and job stays null.
                job = timeTracking.followLink( "Job", false );
            }
            catch( Exception ex ) {
                application.log( ex );
            }
            if( job != null ) {
                temp = job.getValue( "Employee" );
            }
            if( temp != null && !temp.isNull() ) {
                try {
                    employee = application.getDocument( temp.documentLinkValue() );
                }
                catch( AccessException ex ) {
                    application.handleException( ex );
                }
                catch( DataNotFoundException ex ) {
                    application.handleException( ex );
                }
                if( employee != null && jobKey != null ) {
                    employeeForTimeTracking.put( jobKey, employee );
                }
            }
        }
        return employee;
    }

    /**
     * Returns the time tracking's job, from the cache when its key is known, otherwise by
     * following the Job link and caching the result; errors are logged and give null.
     */
    private Document getJob( Document timeTracking ) {
        Document job = null;
        String jobKey = null;
        // An empty Job link leaves jobKey null. The cache lookup below is then skipped.
        if( !timeTracking.getValue( "Job" ).isNull() ) {
            try {
                jobKey = Links.getFirstKey( application, timeTracking.documentLinkValue( "Job" ) );
            }
            catch( DataNotFoundException ex ) {
                application.log( ex );
            }
        }
        if( jobKey != null && jobForTimeTracking.containsKey( jobKey ) ) {
            job = (Document) jobForTimeTracking.get( jobKey );
        }
        else {
            try {
                job = timeTracking.followLink( "Job", false );
            }
            catch( Exception ex ) {
                application.log( ex );
            }
            if( job != null && jobKey != null ) {
                jobForTimeTracking.put( jobKey, job );
            }
        }
        return job;
    }

    /**
     * Returns the project of the time tracking's job, cached per job key. It goes through getJob,
     * so a call for an uncached job also fills jobForTimeTracking.
     */
    private Document getProject( Document timeTracking ) {
        String jobKey = null;
        if( !timeTracking.getValue( "Job" ).isNull() ) {
            try {
                jobKey = Links.getFirstKey( application, timeTracking.documentLinkValue( "Job" ) );
            }
            catch( DataNotFoundException ex ) {
                application.log( ex );
            }
        }
        Document project = null;
        if( jobKey != null && projectForJob.containsKey( jobKey ) ) {
            project = (Document) projectForJob.get( jobKey );
        }
        else {
            Document job = getJob( timeTracking );
            // A time tracking without a resolvable job is reported to the application as an
            // exception, not thrown, and null is returned.
            if( job == null ) {
                application.handleException( new NullPointerException( "TimeTracking " + timeTracking + " has no job" ) );
                return null;
            }
            DocumentLink projectLink = job.documentLinkValue( "Project" );
            // A job without a Project link returns null and nothing is cached, so the lookup
            // repeats for later time trackings of the same job.
            if( projectLink == null ) {
                return null;
            }
            try {
                project = application.getDocument( projectLink );
            }
            catch( Exception ex ) {
                application.handleException( ex );
            }
            // A project that failed to load is not stored, because Hashtable rejects null values.
            if( project != null && jobKey != null ) {
                projectForJob.put( jobKey, project );
            }
        }
        return project;
    }

    /**
     * Booked time, read from the time tracking's Time field as a double.
     */
    private double getTime( Document timeTracking ) {
        return timeTracking.getValue( "Time" ).doubleValue();
    }

    /**
     * Returns a two-entry array: index 0 is the hourly prices of the job's salary periods as one
     * text, index 1 the salary over begin to end from the job's internal pricing. If a
     * DatastoreException is thrown, it is reported and both entries stay null.
     */
    private Value[] getInternalPrice( Document job, DateTime begin, DateTime end, ComputationCache computationCache ) {
        Job jobUtil = new Job( job );
        Value[] array = new Value[ 2 ];
        try {
            StringList hourlyPricesInternalPartial = new StringList( "; " );
            JobPricing pricingInformationInternal = jobUtil.getJobPricing( computationCache, false );
            double costInternal = pricingInformationInternal.getSalary( begin, end, null, computationCache );
            for( int j = 0; j < pricingInformationInternal.getSalaryPeriodsSize(); j++ ) {
                PricingPeriod element = pricingInformationInternal.getSalaryPeriod( j );
                // With either chart bound missing, every salary period is listed; otherwise only
                // the periods that overlap begin to end. A null hourly price adds an empty entry,
                // so the list keeps one entry per chosen period.
                if( begin == null || end == null ) {
                    Value hourlyPrice = element.getHourlyPrice();
                    if( !hourlyPrice.isNull() ) {
                        hourlyPricesInternalPartial.add( StringUtils.printPrecision( hourlyPrice.doubleValue(), 2 ) );
                    }
                    else {
                        hourlyPricesInternalPartial.add( "" );
                    }
                }
                else
                {
                    // A period ending before begin is left out here, but it would be listed if end
                    // were null.
                    TimePeriod elementPeriod = new TimePeriod( element.getBeginDate(), element.getEndDate() );
                    TimePeriod chartPeriod = new TimePeriod( begin, end );
                    if( elementPeriod.overlaps( chartPeriod ) ) {
                        Value hourlyPrice = element.getHourlyPrice();
                        if( !hourlyPrice.isNull() ) {
                            hourlyPricesInternalPartial.add( StringUtils.printPrecision( hourlyPrice.doubleValue(), 2 ) );
                        }
                        else {
                            hourlyPricesInternalPartial.add( "" );
                        }
                    }
                }
            }
            // The prices are joined into one text by the StringList created with "; ".
            array[ 0 ] = new Value( hourlyPricesInternalPartial.toString() );
            array[ 1 ] = new Value( costInternal );
        }
        catch( DatastoreException ex ) {
            application.handleException( ex );
        }
        return array;
    }

    /**
     * Registers this class with ChartRegistry under the names "CostCenterChart" and
     * "CostCentre_Matrix".
     */
    @Override
    public void registerChart() {
        ChartRegistry.registerChart( "CostCenterChart", "CostCentre_Matrix", this.getClass() );
    }

}
//end public class CostCentreMatrix extends AbstractProjectileChart {
