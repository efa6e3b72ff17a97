/*
 * Builds a table report of person-day capacity per cost center over a six-month window. evaluate
 * reads the request parameters, stores the window bounds in instance fields, collects employees
 * and calls createTemplate for the column layout. fillReportDocuments then groups employees by
 * cost center into CostCenterUtilization objects. Their addEmployee reads those same instance
 * fields, so evaluate must set them before filling. Each cost center yields rows for available,
 * planned, free and percent, followed by an empty separator row, and the report is written to a
 * download directory with a footer describing the interval.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.CapacityDisplayMode;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.PeriodicEmployeeCapacity;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.ProjectileImpl;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Chart displaying cost centers and their utilization for a given period.
 *
 */

public class CostCenterUtilizationChart
    extends AbstractReportBasedChart
{

    /**
     * Prefix for dynamic period columns: period index i becomes field PeriodColumn_i, so
     * createTemplate and fillReportDocuments must use the same indexes.
     */
    private static String PERIOD_COLUMN = "PeriodColumn_";

    /** Cache for capacity computations */
    private ComputationCache computationCache;
    /** Start date for utilization calculation */
    private DateTime start;
    /** End of utilization calculation interval */
    private DateTime end;
    /** End date of next month */
    private DateTime nextMonth;
    /** End date of next quarter */
    private DateTime nextQuarter;
    /** End date of next half year */
    private DateTime nextHalfYear;

    /**
     * Used both as this chart's document type for the superclass and as the type of every row
     * document created for the result.
     */
    private final static String chartDocumentType = "CostCenterUtilizationChart";


    /**
     * Sets nothing here; computationCache stays null unless the Application constructor is used.
     */
    public CostCenterUtilizationChart() {
    }


    /**
     * Standard constructor.
     * @param application The application object.
     */
    public CostCenterUtilizationChart( Application application )
    {
        super( application, chartDocumentType );

        // The cache is handed to every PeriodicEmployeeCapacity built in addEmployee.
        computationCache = ComputationCache.getInstance( application );
    }


    /**
     * Returns the report template.
     * @param period the period type of the evaluation
     * @param periods the relevant time intervals
     * @param sumPeriods
     *      Specifies the display mode: If true only summarized periods
     *      (next month, next quarter, next semiyear) are displayed,
     *      otherwise all single date intervals are displayed.
     * @param application The application object.
     */
    public DocumentTemplate createTemplate(
        String period, Vector<TimePeriod> periods, boolean sumPeriods, Application application )
    {
        // CostCenter and Info are always present; the three summary columns are added only in
        // summary mode.
        DocumentHelper dh = new DocumentHelper();

        dh.put( "DocumentType=CostCenterUtilizationChart" );
        dh.put( "FieldName=CostCenter IsKey=0 Type=STRING" );
        dh.put( "FieldName=Info IsKey=0 Type=STRING" );
        if( sumPeriods ) {
            // static columns
            dh.put( "FieldName=NextMonth Caption=${Value.ChartPeriod:NextMonth} IsKey=0 Type=STRING" );
            dh.put( "FieldName=NextQuarter Caption=${Value.ChartPeriod:NextThreeMonths} IsKey=0 Type=STRING" );
            dh.put( "FieldName=NextHalfYear Caption=${Value.ChartPeriod:NextSixMonths} IsKey=0 Type=STRING" );
        }

        Document template = dh.getDocument( application );

        // Per-period columns are added to the built document after getDocument, one per interval;
        // with sumPeriods true the loop is skipped, so periods may then be null.
        if(! sumPeriods ) {
            // dynamic columns (periods)

            for( int i = 0; i < periods.size(); i++ )
            {
                TimePeriod timePeriod = periods.get( i );

                String name = CapacityChart.getPeriodStatement( period, timePeriod.getStart(), timePeriod.getEnd() );
                // Three periods give fields PeriodColumn_0, PeriodColumn_1 and PeriodColumn_2,
                // each captioned with that interval's period statement.
                template.addValue( PERIOD_COLUMN + i, new Value(Value.TYPE_STRING), false );
                template.setProperty( PERIOD_COLUMN + i, "Caption", name );
            }
        }

        DocumentTemplate docTemplate = createChartTemplate( template );

        // The finished chart template is registered as a session template under the name "Default"
        // before it is returned.
        Templates.addSessionTemplate(application, "Default", docTemplate);

        return docTemplate;
    }


    /**
     * Evaluates this cost center utilization chart.
     * @return
     *      true if a report was created, false if no data was found.
     */
    public boolean evaluate( Document parameters, ChartResult result )
    {

        // check parameters

        if( !parameters.getValue("Start").isNull()) {
            start = parameters.dateValue("Start");
        }
        else {
            start = new DateTime(application.getLocalTime().today());
        }

        // The window ends the day before the same date six months later, so a start on the 15th
        // gives an end on the 14th, six months on.
        end = new DateTime(start);
        end.add(Calendar.MONTH, 6);
        end.add(Calendar.DAY_OF_MONTH, -1);

        String period = parameters.stringValue( "Period" );
        // Summary mode is used when no period is given or the period is daily; every other period
        // gets one column per interval.
        boolean sumPeriods = ((period == null) || period.equals(TimeInterval.DAILY.toString()));

        // Without a period, start is reset to the first of the current month even if a Start
        // parameter was given, and end is computed again from the new start.
        if( period == null )
        {
            // set default values
            period = TimeInterval.MONTHLY.toString();
            start = new DateTime( application.getLocalTime().today() );
            // With no period, the window always starts on the first day of the current month.
            start.set( Calendar.DAY_OF_MONTH, 1 );

            end = new DateTime(start);
            end.add(Calendar.MONTH, 6);
            end.add(Calendar.DAY_OF_MONTH, -1);
        }

        // The three summary bounds are inclusive last days: a start on the 1st gives nextMonth as
        // that month's last day and nextQuarter as the last day of the third month.
        nextMonth = new DateTime(start);
        nextMonth.add(Calendar.MONTH, 1);
        nextMonth.add(Calendar.DAY_OF_MONTH, -1);

        nextQuarter = new DateTime(start);
        nextQuarter.add(Calendar.MONTH, 3);
        nextQuarter.add(Calendar.DAY_OF_MONTH, -1);

        nextHalfYear = new DateTime(start);
        nextHalfYear.add(Calendar.MONTH, 6);
        nextHalfYear.add(Calendar.DAY_OF_MONTH, -1);

        // try to get employees directly from parameters

        ValueList employees = new ValueList();

        // Only Inputdata values with type code 8 whose link points at an Employee are taken; every
        // other entry is ignored.
        for( Value value: parameters.collectionValue( "Inputdata" ))
        {
            if(( value.getType() == 8 )
                && ( value.documentLinkValue().getType().equals("Employee") ))
            {
                employees.add( value, (byte) 1 );
            }
        }

        if( employees.isEmpty())
        {
            // nothing could be determined so use all employees

            Query q = Query.create("Employee");
            // The SQL_LoadAll property is set on the query before it is performed.
            q.setSpecialProperty("SQL_LoadAll", new Value(true));

            employees = application.perform(q).getCollection();
        }

        // Rows are later grouped through a HashMap, so the cost center order in the output follows
        // hash iteration, not this sort.
        employees.sort( application.getDescriptiveSorting());

        // This is reached only when even the load-all query returned no employees.
        if( employees.size() == 0 )
        {
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( "System", "No data found" ));
            return false;
        }

        // check project filter

        ValueList relevantProjectActivities = new ValueList();

        if( parameters.hasValue( "RelevantProjectActivities" ))
        {
            relevantProjectActivities = parameters.collectionValue( "RelevantProjectActivities" );
        }

        // With no activities given, the passive, design and active workflow states are all added,
        // in that order.
        if(( relevantProjectActivities == null ) || ( relevantProjectActivities.size() == 0 ))
        {
            // All activities are relevant
            ProjectWorkflowConfig projectWorkflowConfig;

            projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );
            Collection passiveStates = projectWorkflowConfig.getPassiveStates();

            Collection designedStates = projectWorkflowConfig.getDesignStates();

            Collection activeStates = projectWorkflowConfig.getActiveStates();

            for(Iterator iterator = passiveStates.iterator(); iterator.hasNext(); )
            {
                Value value = (Value)iterator.next();
                relevantProjectActivities.add(value);
            }

            for(Iterator iterator = designedStates.iterator(); iterator.hasNext(); )
            {
                Value value = (Value)iterator.next();
                relevantProjectActivities.add(value);
            }

            for(Iterator iterator = activeStates.iterator(); iterator.hasNext(); )
            {
                Value value = (Value)iterator.next();
                relevantProjectActivities.add(value);
            }
        }

        // find out if positive utilization (probability) is accounted for

        boolean useProjectProbability = false;

        // Probability is used only if the parameter is present and true.
        if( parameters.hasValue( "UseProjectProbability" ))
        {
            useProjectProbability = parameters.booleanValue( "UseProjectProbability" );
        }

        // determine if internal or external jobs are relevant

        Boolean external = null; // use both options as default

        if( parameters.hasValue( "External" ))
        {
            ValueList values = parameters.collectionValue( "External" );

            boolean externalValue = values.contains( new Value( "1" ));
            boolean internalValue = values.contains( new Value( "0" ));

            // The filter is set only when exactly one of "1" and "0" is selected: {"1"} gives
            // TRUE, {"0"} gives FALSE, and both or neither leaves null.
            if( externalValue ^ internalValue )
            {
                external = Boolean.valueOf( externalValue );
            }
        }

        // prepare report (table)

        int periodConstant = CapacityChart.periodString2Constant( period );
        // The period constant and factor decide how start..end is split into intervals.
        int periodFactor = CapacityChart.periodString2Factor( period );

        // The number of intervals sets the count of dynamic columns and is the loop bound used in
        // fillReportDocuments.
        Vector<TimePeriod> periods = ProjectileImpl.createPeriodIntervals( start, end, periodConstant, periodFactor );
        DocumentTemplate reportTemplate = createTemplate( period, periods, sumPeriods, application );

        // The template given here is replaced below by the template of the first data row.
        ReportDefinition reportDefinition = new StandardReport(
            application, "CostCenterUtilizationChart", reportTemplate );

        CollectionDocument reportData = fillReportDocuments(
            employees, periodConstant, periodFactor, periods.size(),
            relevantProjectActivities, useProjectProbability, external, sumPeriods );

        // An empty result, for example when every employee is inactive or unloadable, leads to "No
        // data found" and false.
        if(reportData.getDocumentCount() > 0) // check if data was found
        {
            Document line = reportData.getDocument( 0 );
            DocumentTemplate template = line.getTemplate();

            // A row without a template gets a chart template built from that row.
            if(template == null)
            {
                template = createChartTemplate(line);
            }

            reportDefinition.setTemplate(template);

            OutputFormat format = OutputFormat.DEFAULT;

            try {

                // A CHART display is turned into the default format; an unknown name throws
                // ClassNotFoundException, which is logged and also falls back to the default.
                if( !parameters.getValue("Display").isNull()) {
                    format = OutputFormat.forName(
                        parameters.stringValue("Display"));

                    if( format == OutputFormat.CHART ) {
                        format = OutputFormat.DEFAULT;
                    }
                }
            }
            catch( ClassNotFoundException ex ) {
                application.log( ex );
                format = OutputFormat.DEFAULT;
            }

            // determine output directory

            String fileNames[] = application.getDownloadableDirectories(
                "./charts", "$charts", true );

            // Only the first directory returned is used for output.
            String outputDirectory = fileNames[ 0 ];

            // determine URL for further links

            String urlBase = null;

            // Links in the report use the servlet URL when running as a servlet, otherwise the
            // ApplicationURL system property as a string.
            if( application instanceof ServletApplication ) {
                // build URL for servlet
                urlBase = ((ServletApplication)application).getServletURL();
            }
            else {
                // take absolute application URL
                urlBase = "" + application.getSystemProperty("ApplicationURL");
            }

            try {
                Report report = Report.createReport(
                    reportDefinition, reportData, format, urlBase, parameters );

                // add report footer

                TokenStream parameterInfo = new TokenStream();

                parameterInfo.write(new Text(
                    new LocalizedString("Chart", "Chart interval:").toString(application)
                    + " " + start.getDateString(), true));

                ChartUtils.createDefaultParameterInfo(this).format( application, parameterInfo );

                Block reportFooter = report.getReportFooter();
                // Any existing footer is evaluated and flushed into the new stream, so its content
                // follows the parameter info before the footer is replaced.
                if( reportFooter != null ) {
                    reportFooter.evaluate(null).flush(parameterInfo);
                }

                report.setReportFooter(parameterInfo);

                // generate report

                result.addFiles(report.generate(outputDirectory));
            }
            catch( ParseException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage()));
            }
            catch( ApplicationException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage()));
            }
            catch( IOException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage()));
            }
            catch( BaseException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage()));
            }
            return true;
        }
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( "System", "No data found" ));
        return false;
    }


    /**
     * Fills a collection document with output data for a creation of a report.
     */
    protected CollectionDocument fillReportDocuments(
        ValueList employees, int periodConstant, int periodFactor, int periods,
        ValueList relevantProjectActivities,
        boolean useProjectProbability, Boolean external, boolean sumPeriods )
    {

        // The map keys are cost center strings, so every distinct cost center gets exactly one
        // CostCenterUtilization.
        CollectionDocument result = new CollectionDocument( application );
        Map<String,CostCenterUtilization> map = new HashMap<String,CostCenterUtilization>();

        for( Value emp: employees ) {
            try {
                // An employee that cannot be loaded is logged and skipped; the remaining employees
                // are still processed.
                Document empDoc = application.load(emp.documentLinkValue());

                Employee employee = new EmployeeDocument(empDoc);

                // accumulate values

                String costCenter = employee.getCostCenter();

                if( !map.containsKey( costCenter ))
                {
                    CostCenterUtilization ccu = new CostCenterUtilization(costCenter);
                    map.put( costCenter, ccu );
                }

                Document employeeDoc = ((EmployeeDocument)employee).getDocument();
                map.get( costCenter ).addEmployee(
                    employeeDoc, periodConstant, periodFactor, relevantProjectActivities,
                    useProjectProbability, external, sumPeriods );
            }
            catch( DataNotFoundException ex ) {
                application.log(ex);
            }
        }

        // create result table

        for( CostCenterUtilization ccu: map.values() )
        {
            // determine available / planned / free values

            if( sumPeriods ) {
                // Summary totals are rounded to two decimals only at this point; accumulation
                // keeps full precision.
                ccu.available.setValue( "NextMonth", Value.round( ccu.nextMonthAvailable, 2 ));
                ccu.available.setValue( "NextQuarter", Value.round( ccu.nextQuarterAvailable, 2 ));
                ccu.available.setValue( "NextHalfYear", Value.round( ccu.nextHalfYearAvailable, 2 ));
            }
            else {
                for(int i = 0; i < periods; i++ ) {
                    // Period indexes come from the template's period count; a cost center whose
                    // employees added no values for an index is given zero there.
                    if( !ccu.availableTime.containsKey( i )) {
                        ccu.availableTime.put( i, 0.0 );
                    }
                    if( !ccu.plannedTime.containsKey( i )) {
                        ccu.plannedTime.put( i, 0.0 );
                    }
                    ccu.available.setValue( PERIOD_COLUMN + i, Value.round( ccu.availableTime.get( i), 2 ));
                }
            }
            result.addDocument( ccu.available );

            if( sumPeriods ) {
                ccu.planned.setValue( "NextMonth", Value.round( ccu.nextMonthPlanned, 2 ));
                ccu.planned.setValue( "NextQuarter", Value.round( ccu.nextQuarterPlanned, 2 ));
                ccu.planned.setValue( "NextHalfYear", Value.round( ccu.nextHalfYearPlanned, 2 ));
            }
            else {
                for(int i = 0; i < periods; i++ ) {
                    ccu.planned.setValue( PERIOD_COLUMN + i, Value.round( ccu.plannedTime.get( i ), 2 ));
                }
            }
            result.addDocument( ccu.planned );

            if( sumPeriods ) {
                // Free time is available minus planned, so overbooking shows as a negative value.
                ccu.free.setValue( "NextMonth", Value.round( ccu.nextMonthAvailable - ccu.nextMonthPlanned, 2 ));
                ccu.free.setValue( "NextQuarter", Value.round( ccu.nextQuarterAvailable - ccu.nextQuarterPlanned, 2 ));
                ccu.free.setValue( "NextHalfYear", Value.round( ccu.nextHalfYearAvailable - ccu.nextHalfYearPlanned, 2 ));
            }
            else {
                for(int i = 0; i < periods; i++ ) {
                    ccu.free.setValue( PERIOD_COLUMN + i, Value.round( ccu.availableTime.get( i ) - ccu.plannedTime.get( i ), 2 ));
                }
            }
            result.addDocument( ccu.free );

            if( sumPeriods ) {
                // Utilisation is planned divided by available, times 100: 15 planned of 20
                // available gives 75.0. Zero available produces Infinity, or NaN when planned is
                // also zero, in double arithmetic.
                ccu.percent.setValue( "NextMonth", Value.round( ccu.nextMonthPlanned / ccu.nextMonthAvailable * 100, 2 ));
                ccu.percent.setValue( "NextQuarter", Value.round( ccu.nextQuarterPlanned / ccu.nextQuarterAvailable * 100, 2 ));
                ccu.percent.setValue( "NextHalfYear", Value.round( ccu.nextHalfYearPlanned / ccu.nextHalfYearAvailable * 100, 2 ));
            }
            else {
                for(int i = 0; i < periods; i++ ) {
                    // Both maps were padded for every index above, so get never returns null here.
                    ccu.percent.setValue( PERIOD_COLUMN + i, Value.round( ccu.plannedTime.get( i )/ccu.availableTime.get( i ) * 100, 2 ));
                }
            }
            result.addDocument( ccu.percent );

            // A fresh, empty chart document is added after the four rows of each cost center.
            result.addDocument(application.create(chartDocumentType)); // for separating the rows
        }

        return result;
    }


    /**
     * Registers this chart in the chart registry.
     */
    @Override
    public void registerChart()
    {
        // Registers this class under the "CapacityChart" group with the action name
        // PerformCostCenterUtilizationChart.
        ChartRegistry.registerChart( "CapacityChart", "PerformCostCenterUtilizationChart", this.getClass() );
    }


    public byte getType() {
        return 2;
    }


    /**
     * Create sample templates for reports.
     */
    @Override
    public DocumentTemplate[] createReportSamples() {
        DocumentTemplate[] samples = new DocumentTemplate[1];

        // The single sample is the application template named after this chart's document type.
        samples[0] = application.getTemplate("CostCenterUtilizationChart");

        return samples;
    }


    /**
     * @return
     * 	The boolean value is always false because for this chart design is not applicable.
     */
    @Override
    public boolean isDesigneableReport() {
        return false;
    }




    //
    // Inner classes
    //

    /**
     * Utilization values for a cost center.
     */
    private class CostCenterUtilization
    {
        /**
         * Each cost center owns four row documents; only the available row carries the CostCenter
         * value, and the others carry just their Info label.
         */
        Document available;
        Document planned;
        Document free;
        Document percent;

        /**
         * Per-period sums keyed by period index; they are filled only when sumPeriods is false.
         */
        Map<Integer, Double> availableTime = new HashMap<Integer, Double>();
        Map<Integer, Double> plannedTime = new HashMap<Integer, Double>();

        /**
         * Running summary totals; they are filled only when sumPeriods is true.
         */
        double nextMonthAvailable;
        double nextQuarterAvailable;
        double nextHalfYearAvailable;
        double nextMonthPlanned;
        double nextQuarterPlanned;
        double nextHalfYearPlanned;

        public CostCenterUtilization( String costCenter )
        {
            available = application.create(chartDocumentType);
            available.setValue("CostCenter", costCenter);
            available.setValue("Info","Soll [AT]");

            planned = application.create(chartDocumentType);
            planned.setValue("Info","Ist [AT]");

            free = application.create(chartDocumentType);
            free.setValue("Info","Frei [AT]");

            percent = application.create(chartDocumentType);
            percent.setValue("Info","Auslastung [%]");
        }

        public void addEmployee(
            Document employee,
            int periodConstant, int periodFactor,
            ValueList relevantProjectActivities,
            boolean useProjectProbability, Boolean external, boolean sumPeriods )
        {
            try
            {
                // Inactive employees add nothing, not even zero entries; MaxCapability is read
                // first but used only for active ones.
                boolean active = employee.booleanValue("Active");
                int max = employee.intValue("MaxCapability");
                if( !active ) {
                    return;
                }

                // The capacity uses the outer fields start and end, so evaluate must set them
                // before this runs.
                PeriodicEmployeeCapacity result = new PeriodicEmployeeCapacity(
                    employee, start, end,
                    periodConstant, periodFactor,
                    relevantProjectActivities, computationCache,
                    useProjectProbability, external );

                // Available capacity is scaled by MaxCapability as a percentage while planned
                // capacity is not: 20 available days at 80 add 16.0.
                double[] availableCapacity = result.getAvailableCapacity( CapacityDisplayMode.PERSON_DAYS );
                double[] totalCapacity = result.getTotalCapacity( CapacityDisplayMode.PERSON_DAYS );

                for(int i = 0; i < result.periodCount(); i++)
                {
                    if( sumPeriods ) {
                        TimePeriod interval = result.getPeriodInterval( i );
                        DateTime date = interval.getStart();

                        // The checks are nested on the interval start: a period starting by
                        // nextMonth counts in all three totals, by nextQuarter in two, by
                        // nextHalfYear in one, and later periods in none. A period that crosses a
                        // bound therefore counts entirely toward the earlier total.
                        if( date. compare( nextHalfYear ) <= 0 ) {
                            nextHalfYearAvailable += availableCapacity[i] * max / 100.0;
                            nextHalfYearPlanned += totalCapacity[i];

                            if( date.compare( nextQuarter ) <= 0 ) {
                                nextQuarterAvailable += availableCapacity[i] * max / 100.0;
                                nextQuarterPlanned += totalCapacity[i];

                                if( date.compare( nextMonth ) <= 0 ) {
                                    nextMonthAvailable += availableCapacity[i] * max / 100.0;
                                    nextMonthPlanned += totalCapacity[i];
                                }
                            }
                        }
                    }
                    else {
                        // Each index is set to zero first, so the sums can be added without null
                        // checks.
                        if(!availableTime.containsKey(i)) {
                            availableTime.put(i, 0.0);
                        }
                        if( !plannedTime.containsKey( i )) {
                            plannedTime.put( i, 0.0 );
                        }

                        availableTime.put( i, availableTime.get( i ) + availableCapacity[i] * max / 100.0 );
                        plannedTime.put( i, plannedTime.get( i ) + totalCapacity[i] );
                    }
                }
            }
            catch( DataNotFoundException ex )
            {
                // A DataNotFoundException is logged and ends processing of this employee only.
                application.log( ex );
            }
        }

    }


    /**
     * Builds the summary-mode template with no period and no intervals; this works only because
     * summary mode skips the period loop.
     */
    @Override
    public void createSessionTemplates( Application application )
    {
        createTemplate( null, null, true, application );
    }


    /**
     * No global templates are created for this chart.
     */
    @Override
    public void createGlobalTemplates() {
    }
}
