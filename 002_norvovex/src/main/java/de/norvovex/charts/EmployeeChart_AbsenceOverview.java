/*
 * Builds an absence report per employee. evaluate(Document, ChartResult) works out which employees
 * to cover from the input links, units and cost centers. The private evaluate then writes into the
 * shared spreadSheet one row per absence working time, a subtotal block per month and absence
 * caption, and a final total block per employee. Columns must exist through addColumns before rows
 * are written, and the optional "Days" column exists only when the "EmployeeChart" template has an
 * "Active" value. The requireEmployeeAccess flag sets the access control of the unit and
 * working-time queries and the per-employee access check; format renders the filled sheet.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public
class EmployeeChart_AbsenceOverview extends AbstractProjectileChart {
        
    /**
     * Set to true by the application constructor and cleared only by setPerformingSource. Several
     * queries pass its negation to setAccessControl, and when true the cost-center check also
     * skips employees whose access level is below 2.
     */
    private boolean requireEmployeeAccess;

    
    /**
     * The no-argument constructor leaves requireEmployeeAccess at Java's default false and passes
     * no application to the superclass.
     */
    public EmployeeChart_AbsenceOverview() {
    }

    public
    EmployeeChart_AbsenceOverview( Application application ) {
        
        super( application, "EmployeeChart_AbsenceOverview" );
        requireEmployeeAccess = true;
    }
    

    /**
     * Only the exact name "TimeTracker" changes state; any other name, including null, leaves the
     * flag as it is, and nothing here sets it back to true.
     */
    @Override
    public void setPerformingSource( String name ) {

        if(name!=null && name.equals( "TimeTracker" ))
            requireEmployeeAccess = false;
    }


    /**
     * Column indexes count from 0 in declaration order, so "Employee" is 0, "Time" is 3 and
     * "Days", when present, is 4. Time values go through the application's DurationFormat
     * component, while Days uses a DoubleFormat.
     */
    protected void addColumns() {
        
        DurationFormat df =
            application.getComponentOfType(
                    DurationFormat.class );

        int i = 0;
        addColumn( "default", i++, "Employee", new TemplateBasedValueFormat() );
        addColumn( "default", i++, "Date", new TemplateBasedValueFormat() );
        addColumn( "default", i++, "Absence", new TemplateBasedValueFormat() );
        addColumn( "default", i++, "Time", df );
        
        DocumentTemplate employeeChartTMP =
            application.getTemplate( "EmployeeChart" );
        // The private evaluate repeats this template check to decide whether "Days" values are
        // written; both checks must stay in agreement, or rows would set a column that was never
        // added.
        if(employeeChartTMP!=null && employeeChartTMP.hasValue( "Active" ))
            addColumn( "default", i++, "Days", new DoubleFormat() );
        
    }
    

    /**
     * Always returns true; the result argument is not read, as all output goes into spreadSheet.
     */
    public boolean
    evaluate( Document parameters, ChartResult result ) {

        addColumns();

        SpreadSheet s = spreadSheet;

        s.setWorksheetProperty( "BORDER", "1" );
        
        generateColumnHeaders();

        // Start and End may each be null; a missing bound leaves that side of the working-time
        // date filter open.
        DateTime begin = parameters.dateTimeValue( "Start" );
        DateTime end = parameters.dateTimeValue( "End" );
        
        ValueList inputData = parameters.collectionValue( "Inputdata" );
        
        // Groups the input links by document type so employee links and unit links can be told
        // apart; links of any other type are collected but then ignored.
        Hashtable< String, CollectionDocument > documents =
            new Hashtable< String, CollectionDocument >();
        
        for(int i=0;i<inputData.size();i++) {

            DocumentLink link = inputData.get( i ).documentLinkValue();

            CollectionDocument typeCollection =
                documents.get( link.getType() );
            
            // The first link of a type creates its collection, and later links of the same type
            // are appended to it.
            if(typeCollection==null) {
                
                typeCollection = new CollectionDocument( application, false );
                documents.put( link.getType(), typeCollection );
            }
            
            typeCollection.addDocumentLink( link );
        }
        
        CollectionDocument
        employees = documents.get( "Employee" );
        CollectionDocument units = documents.get( "Unit" );

        // An empty cost-center list turns the cost-center filter in the private evaluate off.
        ValueList costCenters = parameters.collectionValue( "CostCenter" );
        
        // Without employee links, the employee set comes from a query: all employees when no unit
        // was given, otherwise only those whose Unit matches one of the unit links.
        if(employees==null) {
            
            // no direct input:
            if(units==null) {
                
                // employees in DB:
                Query q = new Query();
                q.setDocumentType( "Employee" );
                CollectionDocument results =
                    application.performQuery( q );
                evaluate( results, s, begin, end, costCenters );
                
            } else if(units.getDocumentCount()==1){ // only 1 unit
                
                Query q = new Query();
                q.setDocumentType( "Employee" );
                q.setAccessControl( !requireEmployeeAccess );
                q.add(new QueryExpression( "Unit", (byte) 8,
                        new Value( units.getDocumentLink( 0 ) ) ) );
                CollectionDocument results =
                    application.performQuery( q );
                evaluate( results, s, begin, end, costCenters );
                
            } else { // more than 1 unit
                
                // One Unit expression per unit link, combined into a single expression so one
                // query covers every given unit.
                QueryExpression[] expressions =
                    new QueryExpression[units.getDocumentCount()];
                
                for(int i=0;i<units.getDocumentCount();i++ )
                    expressions[i] =
                        new QueryExpression( "Unit", (byte) 8,
                                new Value( units.getDocumentLink( i ) ) );
                
                Query q = new Query();
                q.setDocumentType( "Employee" );
                q.setAccessControl( !requireEmployeeAccess );
                q.add(new QueryExpression( false, expressions ) );
                CollectionDocument results =
                    application.performQuery( q );
                evaluate( results, s, begin, end, costCenters );
            }
            
        } else { // employees directly provided as input
            
            // Given employee links with no unit are used as they are, without any query.
            if(units==null) { // no unit
                
                evaluate( employees, s, begin, end, costCenters );
                
            } else if(units.getDocumentCount()==1){ // 1 unit as input
                
                Query q = new Query();
                q.setDocumentType( "Employee" );
                q.setAccessControl( !requireEmployeeAccess );
                q.add(new QueryExpression( "Unit", (byte) 8,
                        new Value( units.getDocumentLink( 0 ) ) ) );
                CollectionDocument results =
                    application.performQuery( q );
                // With employees and exactly one unit, the input list is narrowed to that unit,
                // as with several units below.
                employees.shrinkTo( results );
                evaluate( employees, s, begin, end, costCenters );
                
            } else { // more than 1 unit as input
                
                QueryExpression[] expressions =
                    new QueryExpression[units.getDocumentCount()];
                
                for(int i=0;i<units.getDocumentCount();i++ )
                    expressions[i] =
                        new QueryExpression( "Unit", (byte) 8,
                                new Value( units.getDocumentLink( i ) ) );
                
                Query q = new Query();
                q.setAccessControl( !requireEmployeeAccess );
                q.setDocumentType( "Employee" );
                q.add(new QueryExpression( false, expressions ) );
                
                // The narrowing query is the same multi-unit query as in the no-employee case, but
                // its result only filters the given links.
                employees.shrinkTo( application.performQuery( q ) );
                evaluate( employees, s, begin, end, costCenters );
            }
        }
        
        return true;
    }
    
    
    /**
     * Works through the employees in the application's descriptive sort order, running one
     * working-time query per employee. It writes the detail rows, emitting a subtotal block
     * whenever the month changes, then the last month's block, a blank row and one bold "Total"
     * row per absence caption. The row counter is shared across employees, so each employee's rows
     * follow the previous ones directly.
     */
    private void
    evaluate( CollectionDocument employees, SpreadSheet sheet,
            DateTime begin, DateTime end, ValueList costCenters )
    {
        employees.sort( application.getDescriptiveSorting() );
        
        boolean showDays = false;
        DocumentTemplate employeeChartTMP =
            application.getTemplate( "EmployeeChart" );
        if(employeeChartTMP!=null && employeeChartTMP.hasValue( "Active" ))
            showDays = true;
        
        // Rows begin at 1, below row 0, which format styles separately.
        int row = 1;

        for(int i=0;i<employees.getDocumentCount();i++) {

            DocumentLink employeeLink = employees.getDocumentLink( i );
            
            // !!! needed for findPlanned...: !!!
            SortedMap< DateTime, Document > projectsCache =
                new TreeMap< DateTime, Document >();
            // Fetched for each employee and used only by the findPlannedWorkingTime call further
            // down.
            ComputationCache computationCache =
                ComputationCache.getInstance( application );
            
            // check cost center:
            if(costCenters.size() > 0) {

                employeeLink.setAccessControl( false );
                
                try {
                    
                    Document employee = application.getDocument( employeeLink );
                    if(!costCenters.contains(
                            employee.getValue( "CostCenter" ) ) )
                        continue;
                    if(requireEmployeeAccess) {
                        if(employee.getAccess()<2)
                            continue;
                    }
                    
                } catch( Exception ex ) {
                    
                    application.handleException( ex );
                    continue;
                }
            }
            
            // get WorkingTimes of employee:
            Query wtQuery = new Query();
            wtQuery.setAccessControl( !requireEmployeeAccess );
            wtQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            wtQuery.setDocumentType( "WorkingTime" );
            // Sorting by Date keeps each month's entries adjacent, which the month-change
            // detection below depends on.
            wtQuery.sort( "Date", true );
            wtQuery.add( Query.exp( "Presence", "!=",
                    new Value( WorkingTimeType.PRESENT.toString() ) ) );
            wtQuery.add( Query.exp( "Presence", "!=",
                    new Value( WorkingTimeType.PRESENT_PLANNED.toString() ) ) );
            List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
            Iterator i2 = preliminaryAbsences.iterator();
            while( i2.hasNext() ) {
                
                WorkingTimeType t = ( WorkingTimeType ) i2.next();
                wtQuery.add( Query.exp( "Presence", "!=",
                        new Value( t.toString() ) ) );
            }
            if(begin!=null)
                wtQuery.add( Query.exp( "Date", ">=", new Value( begin ) ) );
            if(end!=null)
                wtQuery.add( Query.exp( "Date", "<=", new Value( end ) ) );
            wtQuery.add( Query.exp( "Employee", "=",
                    new Value( employeeLink ) ) );
            CollectionDocument wts =
                application.performQuery( wtQuery );
            
            // ... and put them into sums for a total line at the end:
            SortedMap< String, Double > yearlyAbsencesMap =
                new TreeMap< String, Double >();
            SortedMap< String, Double > yearlyDailyAbsencesMap =
                new TreeMap< String, Double >();

            SortedMap< String, Double > monthlyAbsencesMap =
                new TreeMap< String, Double >();
            SortedMap< String, Double > monthlyDailyAbsencesMap =
                new TreeMap< String, Double >();
            
            // Holds a date from the month being summed; stays null until the first working time
            // arrives.
            DateTime currentMonth = null;

            for(int j=0;j<wts.getDocumentCount();j++) {

                Document wt = wts.getDocument( j );
                
                DateTime date = wt.dateTimeValue( "Date" );
                if(currentMonth==null) {
                    
                    currentMonth = date;
                    
                } else { // not first month
                    
                    // For the same month and year only currentMonth moves forward. Comparing the
                    // year as well keeps, say, month 1 of one year apart from month 1 of the next.
                    if(currentMonth.get( Calendar.MONTH )==date.get( Calendar.MONTH ) &&
                            currentMonth.get( Calendar.YEAR )==date.get( Calendar.YEAR )) {
                        
                        currentMonth = date;
                    
                    } else { // monthly total of currentMonth:
                        
                        // A row from a new month first flushes the previous month's totals, one
                        // row per absence caption, followed by a blank row. Calendar.MONTH counts
                        // from 0, so March (2) prints as "3/" plus the year.
                        Iterator absences = monthlyAbsencesMap.keySet().iterator();
                        while(absences.hasNext()) { // output monthly totals for each absence type
                            
                            String absence = ( String ) absences.next();
                            Double monthlyAbsence = monthlyAbsencesMap.get( absence );
                            
                            setFieldValue( "Employee", row, application.getCaption( employeeLink, false ) );
                            setFieldValue( "Date", row, application.getCaption( "Chart", "Total" ) + " " + (currentMonth.get(Calendar.MONTH)+1) + "/" + currentMonth.get(Calendar.YEAR) );
                            setFieldValue( "Absence", row, absence );
                            setFieldValue( "Time", row, monthlyAbsence.doubleValue() );
                            // Daily sums exist only when showDays is set, so otherwise the Days
                            // cell of a total row stays empty.
                            if(monthlyDailyAbsencesMap.containsKey( absence )){
                                Double monthlyDailyAbsence = monthlyDailyAbsencesMap.get( absence );
                                setFieldValue( "Days", row, monthlyDailyAbsence.doubleValue() );
                            }
                            row++;
                        }
                        
                        monthlyAbsencesMap.clear();
                        monthlyDailyAbsencesMap.clear();
                        
                        currentMonth = date;
                        row++; // blank line between months
                    }
                }

                // mapPresence is the caption of the presence value; the half types, recognised by
                // their raw type names, are merged into holiday/sickness.
                String rawPresence = wt.stringValue( "Presence" );
                // Because sums are keyed by this caption, HALF_VACATION hours add into the HOLIDAY
                // caption's totals, while the detail row below still shows its own kind.
                String mapPresence = application.getCaption( "Value.Presence", rawPresence );
                if(rawPresence.equals( WorkingTimeType.HALF_VACATION.toString() ))
                    mapPresence = application.getCaption( "Value.Presence", WorkingTimeType.HOLIDAY.toString() );
                else if(rawPresence.equals( WorkingTimeType.HALF_SICKNESS.toString() ))
                    mapPresence = application.getCaption( "Value.Presence", WorkingTimeType.SICKNESS.toString() );
                double duration = wt.doubleValue( "Duration" );

                // A missing key starts from 0.0; for example 3.5 and then 4.0 hours of the same
                // caption in one month give a monthly value of 7.5.
                Double absenceSumMonth = new Double( 0.0 );
                if(monthlyAbsencesMap.containsKey( mapPresence ))
                    absenceSumMonth = monthlyAbsencesMap.get( mapPresence );
                absenceSumMonth = new Double( absenceSumMonth.doubleValue()
                        + duration );
                monthlyAbsencesMap.put( mapPresence, absenceSumMonth );
                
                Double absenceSumYear = new Double( 0.0 );
                if(yearlyAbsencesMap.containsKey( mapPresence))
                    absenceSumYear = yearlyAbsencesMap.get( mapPresence );
                absenceSumYear = new Double( absenceSumYear.doubleValue() + duration );
                yearlyAbsencesMap.put( mapPresence, absenceSumYear );

                setFieldValue( "Employee", row, application.getCaption( employeeLink, false) );
                setFieldValue( "Date", row, wt.dateTimeValue( "Date" ).getDateString() );
                // The displayed kind differs from the summing key: a null Mode counts as 0, and
                // Mode 1 turns HOLIDAY into HALF_VACATION and SICKNESS into HALF_SICKNESS for the
                // Absence column only.
                String displayPresence = wt.stringValue( "Presence" );
                int mode = 0;
                if(!wt.getValue( "Mode" ).isNull()) {
                    mode = wt.intValue("Mode");
                    if(mode == 1) {
                        if(displayPresence.equals( WorkingTimeType.HOLIDAY.toString() )) {
                            displayPresence = WorkingTimeType.HALF_VACATION.toString();
                        } else {
                            if(displayPresence.equals( WorkingTimeType.SICKNESS.toString() )) {
                                displayPresence = WorkingTimeType.HALF_SICKNESS.toString();
                            }
                        }
                    }
                }
                setFieldValue( "Absence", row, application.getCaption( "Value.Presence", displayPresence  ) );
                setFieldValue( "Time", row, duration );
                // Days per entry: Mode 2 counts as 1.0 and Mode 1 as 0.5, Mode 0 is derived from
                // the hours, and any other Mode value leaves 0.0.
                if(showDays) {
                    double durationDays = 0.0;
                    if(mode == 2) {
                        durationDays = 1.0;
                    } else if(mode == 1) {
                        durationDays = 0.5;
                    } else if(mode == 0) {
                        // Hours per day fall back to 8.0 when the employee cannot be loaded or
                        // findPlannedWorkingTime returns 0.0, which also keeps the division below
                        // from dividing by zero.
                        double hoursPerDay = 8.0; // default
                        Employee employee = null;
                        try {
                            Document employeeDoc = wt.followLink( "Employee", false );
                            if(employeeDoc != null) {
                                employee = new EmployeeDocument( employeeDoc );
                            }
                        } catch( AccessException ex ) {
                            // no details available...
                        } catch( DatastoreException ex ) {
                            application.log(ex);
                        }
                        if(employee != null)
                            hoursPerDay = employee.findPlannedWorkingTime(projectile,
                                    wt.dateTimeValue( "Date" ).getTime(),
                                    computationCache,
                                    Employee.FindContract.ONLY_SUITABLE,
                                    projectsCache);
                        if(hoursPerDay == 0.0)
                            hoursPerDay = 8.0;
                        // Rounds up to half days: 6 hours on an 8-hour day give 0.75, reported as
                        // 1.0; 3 hours give 0.375, reported as 0.5; exactly 4 hours give 0.5,
                        // which is not above 0.5 and stays 0.5. A zero quotient stays 0.0 and a
                        // negative one is kept as computed.
                        durationDays = duration / hoursPerDay;
                        if(durationDays > 0.5) {
                            durationDays = 1.0;
                        } else if(durationDays > 0.0) {
                            durationDays = 0.5;
                        }
                    }
                    setFieldValue( "Days", row, durationDays );
                    
                    // Day sums use the same caption keys as the hour sums, so the monthly and
                    // total rows can look both up for the same absence.
                    Double absenceDailySumMonth = new Double( 0.0 );
                    if(monthlyDailyAbsencesMap.containsKey( mapPresence ))
                        absenceDailySumMonth = monthlyDailyAbsencesMap.get( mapPresence );
                    absenceDailySumMonth = new Double( absenceDailySumMonth.doubleValue()
                            + durationDays );
                    monthlyDailyAbsencesMap.put( mapPresence, absenceDailySumMonth );
                    
                    Double absenceDailySumYear = new Double( 0.0 );
                    if(yearlyDailyAbsencesMap.containsKey( mapPresence ))
                        absenceDailySumYear = yearlyDailyAbsencesMap.get( mapPresence );
                    absenceDailySumYear = new Double( absenceDailySumYear.doubleValue() + durationDays );
                    yearlyDailyAbsencesMap.put( mapPresence, absenceDailySumYear );
                }
                row++;
            }
            
            // last month's total:
            Iterator absences = monthlyAbsencesMap.keySet().iterator();
            while(absences.hasNext()) { // output monthly totals for each absence type
                
                String absence = ( String ) absences.next();
                Double monthlyAbsence = monthlyAbsencesMap.get( absence );
                
                setFieldValue( "Employee", row, application.getCaption( employeeLink, false ) );
                setFieldValue( "Date", row, application.getCaption( "Chart", "Total" ) + " " + (currentMonth.get(Calendar.MONTH)+1) + "/" + currentMonth.get(Calendar.YEAR) );
                setFieldValue( "Absence", row, absence );
                setFieldValue( "Time", row, monthlyAbsence.doubleValue() );
                if(monthlyDailyAbsencesMap.containsKey( absence )){
                    Double monthlyDailyAbsence = monthlyDailyAbsencesMap.get( absence );
                    setFieldValue( "Days", row, monthlyDailyAbsence.doubleValue() );
                }
                row++;
            }
            
            // blank line and one with totals per employee and absence
            row++;
            
            // Totals over the employee's whole queried range, one row per caption, with a bold
            // "Total" cell in the Date column instead of a month label.
            absences = yearlyAbsencesMap.keySet().iterator();
            while(absences.hasNext()) {
                String absence = ( String ) absences.next();
                Double yearlyAbsence = yearlyAbsencesMap.get( absence );
                setFieldValue( "Employee", row, application.getCaption( employeeLink, false ) );
                Cell c = new Cell( application.getCaption( "Chart", "Total" ) );
                c.setProperty( "FONT.STYLE", "BOLD" );
                setFieldValue( "Date", row, c );
                setFieldValue( "Absence", row, absence );
                setFieldValue( "Time", row, yearlyAbsence.doubleValue() );
                if(yearlyDailyAbsencesMap.containsKey( absence )){
                    Double yearlyDailyAbsence = yearlyDailyAbsencesMap.get( absence );
                    setFieldValue( "Days", row, yearlyDailyAbsence.doubleValue() );
                }
                row++;
            }
        }
    }

    
    /**
     * Renders the "default" worksheet as a title, a space, the sheet with column 0 and row 0 given
     * their own format styles, and a closing space. BORDER is set here as well as during
     * evaluation.
     */
    public void
    format( DocumentWriter output ) {

        spreadSheet.selectWorksheet( "default" );
        
        Text title = new Text( getTitle() );
        format( title, (byte)3 );
        output.add( title );
        output.add( new DocumentWriter.Space() );

        spreadSheet.setWorksheetProperty( "BORDER", "1" );
        
        format( spreadSheet.selectColumn( 0 ), (byte) 2 );
        format( spreadSheet.selectRow( 0 ), (byte) 1 );
        output.add( spreadSheet );
        
        output.add( new DocumentWriter.Space() );
    }


    @Override
    public void 
    registerChart() {
    
        // Registers this class under the "EmployeeChart" group with the key
        // "PerformAbsenceOverview".
        ChartRegistry.registerChart( "EmployeeChart",
                "PerformAbsenceOverview", this.getClass() );
    }
}
