/*
 * Builds an employee chart report that, for each employee contract overlapping a chosen period,
 * lists target hours, booked hours, vacation and sickness days, and hours worked on Sundays, on
 * bank holidays and in a configured night window. evaluate resolves the employees from the
 * Inputdata links: single employees, members of units, or all active employees when neither kind
 * of link is given. It hands them with Start and End to fillReportDocuments, then renders the
 * resulting line documents through the chart's report definition into downloadable files.
 * fillReportDocuments clips each relevant contract to the period and computes planned time and
 * contract flags. It then calls fillContractLine to sum working-time and time-tracking records
 * over that clipped range. The line layout is defined once in createSessionTemplates and shared
 * with the created lines and the report samples through the chartDocumentType name.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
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
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ReportBonusTimeChart
        extends AbstractReportBasedChart {
    
    
    /**
     * Document type name shared by the session template built in createSessionTemplates, the line
     * documents created in fillReportDocuments and the sample returned by createReportSamples;
     * changing it changes all three.
     */
    private static final String chartDocumentType = "ReportBonusTimeChart";
    
    
    /**
     * Exact strings compared with a contract's OvertimeBonus value; any other value leaves both
     * bonus flags unset on the line.
     */
    public static final String WITH_BONUS = "contract with overtime bonus";
    public static final String WITHOUT_BONUS = "contract without overtime bonus";  
    
    
    
    /**
     * Creates no session templates; only the Application constructor calls createSessionTemplates.
     */
    public ReportBonusTimeChart() {
        super();
    }
    
    
    
    /**
     * Passes the document type name to the superclass, then builds the session template so it
     * exists before evaluate runs on this instance.
     */
    public ReportBonusTimeChart( Application application ) {
        super( application, chartDocumentType );
        createSessionTemplates( application );
    }
    
    
    
    /**
     * Returns true whenever at least one report line was built, even if report generation then
     * failed and result was marked invalid; returns false only when there are no lines, with a "No
     * data found" message.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {
        
        // Each entry is read as a document link; only links of type Employee and Unit are used,
        // others are ignored.
        ValueList inputData = parameters.collectionValue( "Inputdata" );
        // Stays null until an Employee link or a unit query supplies documents; the null check
        // further down uses this to decide whether to fall back to all active employees.
        CollectionDocument employees = null;
        
        // Start and End bound both the contract clipping and every query in fillContractLine.
        DateTime start = parameters.dateTimeValue( "Start" );
        DateTime end = parameters.dateTimeValue( "End" );
        
        ValueList units = new ValueListImpl( application );
        for ( int i=0; i < inputData.size(); i++ ) {
            DocumentLink employeeLink = inputData.get( i ).documentLinkValue();
            if ( employeeLink.getType().equals( "Employee" ) ) {
                if ( employees == null ) {
                    employees = new CollectionDocument( application );
                }
                Document employeeDoc = null;
                // An employee that cannot be read is skipped: datastore errors are logged, access
                // denials are dropped silently, and the null check below keeps it out of the
                // collection.
                try {
                    employeeDoc = application.getDocument( employeeLink );
                }
                catch ( DatastoreException ex ) {
                    application.log( ex );
                }
                catch ( AccessException ex ) {
                    // not allowed to see it. Ignore it.
                }
                if ( employeeDoc != null ) {
                    employees.addDocument( employeeDoc );
                }
            }
            else if ( employeeLink.getType().equals( "Unit" ) ) {
                units.add( inputData.get( i ) );
            }
        }
        // Units are resolved to their active employees, sorted descriptively, and these are added
        // to any individually selected employees.
        if ( units.size() > 0 ) {
            Query employeeQuery = new Query();
            employeeQuery.setDocumentType( "Employee" );
            employeeQuery.add( Query.exp( "Active", "=", new Value( true ) ) );
            employeeQuery.setSorting( new DescriptiveSorting( application ) );

            // One unit needs a single expression; several units are wrapped in one combined
            // QueryExpression built from one expression per unit.
            if ( units.size() == 1 ) {
                employeeQuery.add(
                        new QueryExpression( "Unit", ( byte ) 8, units.get( 0 ) ) );
            }
            else {
                QueryExpression[] expressions = new QueryExpression[ units.size() ];
                for ( int i=0; i < units.size(); i++ ) {
                    expressions[ i ] = new QueryExpression(
                            "Unit", ( byte ) 8, units.get( i ) );
                }
                employeeQuery.add( new QueryExpression( false, expressions ) );
            }

            CollectionDocument unitEmployees = application.performQuery( employeeQuery );
            if ( employees == null ) {
                employees = unitEmployees;
            }
            else {
                employees.add( unitEmployees, false );
            }
        }
        // Reached only when the input held neither Employee nor Unit links; if Employee links were
        // given but none could be read, employees is an empty collection, this fallback is skipped
        // and the chart ends with "No data found".
        if (employees == null) {
            Query q = new Query();
            q.setDocumentType("Employee");
            q.add(Query.exp("Active", "=", new Value(true)));
            q.setSorting(new DescriptiveSorting(application));
            employees = application.performQuery(q);
        }
        
        
        // Yields one line per relevant contract, not per employee, so an employee with two
        // contracts in the period gets two lines.
        CollectionDocument reportData = fillReportDocuments( employees, start, end );
        
        ReportDefinition reportDefinition = getReportDefinition( "ReportBonusTimeChart", parameters );

        // The template of the first line drives the report for all lines; if it has none, one is
        // built from that line with createChartTemplate.
        if ( reportData.getDocumentCount() > 0 ) {
            Document line = reportData.getDocument( 0 );
            
            DocumentTemplate template = line.getTemplate();
            if ( template == null ) {
                template = createChartTemplate( line );
            }
            reportDefinition.setTemplate( template );
            
            // Falls back to DEFAULT when Display is empty, names the CHART format, or cannot be
            // resolved by forName, in which case the failure is logged.
            OutputFormat format = OutputFormat.DEFAULT;
            try {
                if ( !parameters.getValue( "Display" ).isNull() ) {
                    format = OutputFormat.forName( parameters.stringValue( "Display" ) );
                    // display in charts is meaningless
                    if ( format == OutputFormat.CHART ) {
                        format = OutputFormat.DEFAULT;
                    }
                }
            }
            catch ( ClassNotFoundException ex ) {
                application.log( ex );
                format = OutputFormat.DEFAULT;
            }

            // The first of the downloadable chart directories receives the generated files.
            String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
            String outputDirectory = fileNames[ 0 ];


            // Base URL for the report: the servlet URL when running as a ServletApplication,
            // otherwise the ApplicationURL system property converted to a string.
            String urlBase = null;
            if ( application instanceof ServletApplication ) {
                urlBase = ( ( ServletApplication ) application ).getServletURL();
            }
            else {
                urlBase = "" + application.getSystemProperty( "ApplicationURL" );
            }

            try {
                Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
                
                //create footline
                TokenStream parameterInfo = new TokenStream();
                ( ChartUtils.createDefaultParameterInfo( this ) ).format( application, parameterInfo );
                // The report's own footer, if any, is evaluated and flushed into the same stream
                // after the default parameter info, and the combined stream then replaces the
                // footer, so both parts appear.
                Block reportFooter = report.getReportFooter();
                if(reportFooter != null)
                {
                    reportFooter.evaluate(null).flush(parameterInfo);
                }
                report.setReportFooter(parameterInfo);
                
                // Generated file names are added to the result; a failure caught below marks
                // result invalid with the exception message but still leads to return true.
                result.addFiles( report.generate( outputDirectory ) );
            }
            catch ( ParseException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }
            catch ( ApplicationException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }
            catch ( IOException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }
            catch ( BaseException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }

            return true;
        }
        else {            
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
        }

        return false;
    }
    
    
    
    /**
     * A contract counts if its start lies inside the period, or its end lies inside it, or
     * chartPeriod.isBefore(contractStart) holds and the contract either has no end or
     * chartPeriod.isAfter(contractEnd) holds.
     */
    protected CollectionDocument fillReportDocuments( CollectionDocument employees, DateTime start, DateTime end ) {
                
        TimePeriod chartPeriod = new TimePeriod( start, end );
        
        CollectionDocument result = new CollectionDocument( application );
        
        for( int e = 0; e < employees.getDocumentCount(); e++ ) {
            
            Document employee = employees.getDocument( e );
            Employee empUtil = new Employee( employee );
            de.norvovex.pmkernel.Employee employeeEntity = new EmployeeDocument( employee );
            
            try {
                CollectionDocument contracts = empUtil.getContracts();

                for( int c = 0; c < contracts.getDocumentCount(); c++ ) {
                    Document contract = contracts.getDocument( c );
                    
                    DateTime contractStart = contract.dateTimeValue( "ContractBegin" );
                    DateTime contractEnd = null;
                    
                    // A null ContractEnd means an open-ended contract; contractEnd stays null and
                    // the clipped range then runs to the chart End.
                    if ( !contract.getValue( "ContractEnd" ).isNull() ) {                        
                        contractEnd = contract.dateTimeValue( "ContractEnd" );
                    }
                    
                    boolean contractRelevant = false;
                    if ( chartPeriod.isInside( contractStart ) ) {
                        contractRelevant = true;
                    }
                    if ( chartPeriod.isBefore( contractStart ) && contractEnd == null ) {
                        contractRelevant = true;
                    }
                    if ( contractEnd != null && chartPeriod.isInside( contractEnd ) ) {
                        contractRelevant = true;
                    }
                    if ( chartPeriod.isBefore( contractStart ) && contractEnd != null 
                            && chartPeriod.isAfter( contractEnd ) ) {
                        contractRelevant = true;
                    }
                                       
                    if ( contractRelevant ) {
                        
                        // Clips the contract to the chart period: the later of contract start and
                        // Start, and the earlier of contract end and End, or End for an open
                        // contract. Example: period Jan 1 to Mar 31 and a contract Feb 15 to Jun
                        // 30 give Feb 15 to Mar 31.
                        DateTime contractLimitStart = new DateTime();
                        DateTime contractLimitEnd = new DateTime();

                        if ( contractStart.compareTo( start ) < 0 ) {
                            contractLimitStart = new DateTime( start );
                        }
                        else {
                            contractLimitStart = new DateTime( contractStart );
                        }
                        
                        if ( contractEnd != null ) {
                            if ( end.compareTo( contractEnd ) < 0 ) {
                                contractLimitEnd = new DateTime( end );
                            }
                            else {
                                contractLimitEnd = new DateTime( contractEnd );
                            }
                        }
                        else {
                            contractLimitEnd = new DateTime( end );
                        }
                        
                        // Planned hours for the clipped range come from the employee entity, using
                        // ONLY_SUITABLE contract lookup and the shared computation cache; the
                        // per-date values are summed into EstimatedTime.
                        DateList<Double> dates = employeeEntity.findPlannedWorkingTimes( projectile, contractLimitStart.getTime(), 
                                contractLimitEnd.getTime(), projectile.getComputationCache(), 
                                de.norvovex.pmkernel.Employee.FindContract.ONLY_SUITABLE );
                        double plannedWorkingTime = CollectionUtils.sumDouble( dates.values() );
                                                
                
                        // Unit and TrackingRestriction are copied from the employee,
                        // NoUnionContract and the contract link from the contract.
                        Document line = application.create( chartDocumentType );
                        line.setValue( "Employee", employee.createDocumentLink() );
                        line.setValue( "Unit", employee.getValue( "Unit" ) );
                        line.setValue( "EstimatedTime", plannedWorkingTime );
                        String bonusMode = "";
                        // The bonus flags are set only when OvertimeBonus is present, non-null and
                        // equal to one of the two constants; otherwise neither flag is written.
                        if ( contract.hasValue( "OvertimeBonus" ) && !contract.getValue( "OvertimeBonus" ).isNull() ) {
                            bonusMode = contract.stringValue( "OvertimeBonus" ); 
                            
                            if ( bonusMode.equals( WITH_BONUS ) ) {
                                line.setValue( "ContractWithBonus", true );
                                line.setValue( "ContractWithoutBonus", false );
                            }
                            else if ( bonusMode.equals( WITHOUT_BONUS ) ) {
                                line.setValue( "ContractWithBonus", false );
                                line.setValue( "ContractWithoutBonus", true );
                            }
                        }
                        line.setValue( "NoUnionContract", contract.getValue( "NoUnionContract" ) );
                        line.setValue( "EmployeeContract", contract.createDocumentLink() );
                        line.setValue( "TrackingRestriction", employee.getValue( "TrackingRestriction" ) );

                        // Fills actual time, absences and bonus hours over the same clipped range
                        // used for planned time; the line is added to the result only after this
                        // returns.
                        fillContractLine( employee, contractLimitStart, contractLimitEnd, line );

                        result.addDocument( line );
                        
                    }
                }
            }
            catch ( Exception ex ) {
                // Any failure for an employee is logged and skips that employee's remaining
                // contracts; lines already added for earlier contracts stay, and the loop moves on
                // to the next employee.
                application.log( ex );
            }
            
        }
        
        return result;
        
    }
    
    
    
    /**
     * Sums booked working-time records and time-tracking entries for one employee over a clipped
     * date range into the line's actual time, vacation and sickness day counts, and Sunday,
     * bank-holiday and night bonus hours. Both queries run with access control off, and the
     * contract and project caches are shared by every holiday lookup in one call.
     */
    private void fillContractLine( Document employee, DateTime startLimit, DateTime endLimit,
            Document line ) {
                          
        // The holiday lookups and the overtime bonus window both come from this component, fetched
        // from the application.
        Projectile projectile = application.getComponentOfType( Projectile.class );        
        
        Employee empUtil = new Employee( employee );
        Calendar calendar = empUtil.getCalendar();
        
        EmployeeContractCache contractsCache = 
                EmployeeContractCache.getEmployeeContractsCache( application.currentTransaction() );
        // Starts empty on each call and is passed to every isHoliday call below, while
        // contractsCache is tied to the current transaction.
        SortedMap< DateTime, Document > projectsCache = new TreeMap< DateTime, Document >();
        
        
        // Either may be null, and night bonus hours are counted only when both are set; only their
        // hour and minute fields are used.
        DateTime overTimeBonusBegin = projectile.getSettings().getOverTimeBonusBegin();
        DateTime overTimeBonusEnd = projectile.getSettings().getOverTimeBonusEnd();
        
        double workTime = 0.0;
        double vacation = 0.0;
        double sickness = 0.0;
        double bonusSunday = 0.0;
        double bonusBH = 0.0;
        double bonusNight = 0.0;
        
        // Selects working-time records for the employee within the range, inclusive at both ends.
        // Presence types excluded for flex time and every preliminary type are left out.
        Query query = new Query();
        query.setDocumentType( "WorkingTime" );
        query.setAccessControl( false );
        query.add( "Date", ">=", new Value( startLimit ) );
        query.add( "Date", "<=", new Value( endLimit ) );
        query.add( "Employee", "=", new Value( employee.createDocumentLink() ) );
        
        List< Value > excludePresences = WorkingTimeType.excludedPresencesForFlexTime( application, employee );
        int max = excludePresences.size();
        if ( max > 0 ) {
            QueryExpression[] exp = new QueryExpression[ max ]; 
            for ( int e=0; e < max; e++ ) {  
                exp[ e ] = Query.exp( "Presence", "!=", excludePresences.get( e ) );
            }
            // The per-type inequality expressions are combined into one QueryExpression with the
            // flag true, whereas the preliminary types below are added as separate expressions.
            query.add( new QueryExpression( true, exp ) );
        }
        
        List preliminaryAbsences = WorkingTimeType.getAllPreliminary( true );
        for ( Iterator iterator = preliminaryAbsences.iterator(); iterator.hasNext(); ) {
            WorkingTimeType type = ( WorkingTimeType ) iterator.next();
            query.add( Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
        }       
        // Asks the datastore to load Duration and Presence for the result documents.
        query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Duration" ) );
        query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Presence" ) );
        CollectionDocument workingTimeColl = application.performQuery( query );
        for ( int i = 0; i < workingTimeColl.getDocumentCount(); i++ ) {
            Document wtDoc = workingTimeColl.getDocument( i );
            // Every matched record's Duration counts toward actual time, including vacation and
            // sickness records.
            workTime += wtDoc.doubleValue( "Duration" );
            String presence = wtDoc.stringValue( "Presence" );
            int mode = wtDoc.intValue( "Mode" );
            boolean isVacation = false;
            boolean isSickness = false;
            if ( presence.equals( WorkingTimeType.HOLIDAY.toString() ) || 
                presence.equals( WorkingTimeType.HALF_VACATION.toString() ) ) {
                isVacation = true;
            }
            if ( presence.equals( WorkingTimeType.SICKNESS.toString() ) || 
                presence.equals( WorkingTimeType.HALF_SICKNESS.toString() ) ) {
                isSickness = true;
            }
            if ( isVacation || isSickness ) {
                double day = 0.0;
                DateTime date = wtDoc.dateValue( "Date" );
                // Mode 0 derives the day fraction from the hours booked against the employee's
                // estimated hours for that date. Mode 1 counts half a day, mode 2 a full day, and
                // any other mode adds 0.0.
                if ( mode == 0 ) {
                    try {
                        double workingTimeDay = empUtil.getEstimatedWorkingTime( date );
                        double hoursTaken = wtDoc.doubleValue( "Duration" );
                        // With zero estimated hours the day stays 0.0. Otherwise the ratio decides
                        // whenever it is positive: at most 0.5 gives 0.5 and above 0.5 gives 1.0,
                        // so the half-day holiday value only remains when the ratio is zero or
                        // less. Example: 8 estimated hours with 4 booked give 0.5 day, and 6
                        // booked give 0.75 and so 1.0.
                        if ( workingTimeDay != 0.0 ) {
                            double div = hoursTaken / workingTimeDay;
                            if( div > 1.0 ) {
                                day = 1.0;
                            }

                            byte holidayType = projectile.isHoliday( calendar.getFiliale(), employee,
                                    new PureDate( date ), contractsCache, projectsCache );
                            // 1: half-day holiday
                            if ( holidayType == 1 ) {
                                day = 0.5;
                            }

                            if ( div > 0.0 && div <= 0.5 ) {
                                day = 0.5;
                            }
                            else if( div > 0.5 ) {
                                day = 1.0;
                            }
                        }
                    }
                    catch ( Exception ex ) {
                        // A failure while computing one record's fraction is logged and that
                        // record adds 0.0 days, although its Duration was already added to actual
                        // time.
                        application.log( ex );
                    }
                }
                else if ( mode == 1 ) {
                    day = 0.5;
                }
                else if( mode == 2 ) {
                    day = 1.0;
                }
                if ( isVacation ) {
                    vacation += day;
                }
                if ( isSickness ) {
                    sickness += day;
                }
            }
        }

        //timetracking
        Query timetrackingQuery = new Query();
        // Selects time-tracking entries whose job belongs to the employee, joined through the Job
        // link and dated within the range, inclusive at both ends.
        timetrackingQuery.setAccessControl( false );
        timetrackingQuery.setDocumentType( DocumentType.TIME_BIT );
        timetrackingQuery.add( Query.exp( "Job.Employee", "=", 
                new Value( new DocumentLink( employee ) ) ) );
        timetrackingQuery.add( Query.exp( DocumentType.TIME_BIT + ".Job", "->", "Job" ) );

        timetrackingQuery.add( Query.exp( DocumentType.TIME_BIT + ".Date", ">=", 
                new Value( startLimit ) ) );
        timetrackingQuery.add( Query.exp( DocumentType.TIME_BIT + ".Date", "<=", 
                new Value( endLimit ) ) );
        CollectionDocument tts = application.performQuery( timetrackingQuery );
        for ( int t = 0; t < tts.getDocumentCount(); t++ ) {
            Document ttDoc = tts.getDocument( t );
            DateTime date = ttDoc.dateValue( "Date" );
            double ttTime = ttDoc.doubleValue( "Time" );
            // Sunday is checked first, so hours on a bank holiday that falls on a Sunday count
            // only as Sunday bonus; each entry adds to at most one of the three bonus sums.
            if ( date.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SUNDAY ) {
                bonusSunday += ttTime;
            }
            else {
                byte holidayType = projectile.isHoliday( calendar.getFiliale(), employee,
                       new PureDate( date ), contractsCache, projectsCache );
                // 2: full bank holiday
                if ( holidayType == 2 ) {
                    bonusBH += ttTime;
                }
                else if ( overTimeBonusBegin != null && overTimeBonusEnd != null ) {
                    // The entry's start and end are taken from a TimeTracking wrapper around a
                    // one-document collection, read at index 0.
                    CollectionDocument ttsTemp = new CollectionDocument( application );
                    ttsTemp.addDocument( ttDoc );
                    TimeTracking ttUtil = new TimeTracking( ttsTemp );
                    DependentTimePeriod dtp = ttUtil.getDependentPeriod( 0 );
                    DateTime thisStart = dtp.getStart();
                    DateTime thisEnd = dtp.getEnd();
                    if ( thisStart != null && thisEnd != null ) {
                        TimePeriod trackPeriod = new TimePeriod( thisStart, thisEnd );
                        // Builds two windows on the calendar day of the entry's start: an early
                        // one from dayStart to the bonus-end time, and a late one from the
                        // bonus-begin time to dayEnd. Each window is cut with the tracked period.
                        // Example: a bonus window of 22:00 to 06:00 and an entry from 04:00 to
                        // 09:00 overlap the early window by 2 hours and the late window not at
                        // all, so 2.0 is added.
                        DateTime dayStart = new DateTime( thisStart );
                        dayStart.setMidnight( false );
                        DateTime nightEnd = new DateTime( thisStart );
                        nightEnd.set( java.util.Calendar.HOUR_OF_DAY, overTimeBonusEnd.get( java.util.Calendar.HOUR_OF_DAY ) );
                        nightEnd.set( java.util.Calendar.MINUTE, overTimeBonusEnd.get( java.util.Calendar.MINUTE ) );
                        TimePeriod earlyPeriod = new TimePeriod( dayStart, nightEnd );
                        DateTime dayEnd = new DateTime( thisStart );
                        dayEnd.setMidnight( true );
                        DateTime nightStart = new DateTime( thisStart );
                        nightStart.set( java.util.Calendar.HOUR_OF_DAY, overTimeBonusBegin.get( java.util.Calendar.HOUR_OF_DAY ) );
                        nightStart.set( java.util.Calendar.MINUTE, overTimeBonusBegin.get( java.util.Calendar.MINUTE ) );
                        TimePeriod latePeriod = new TimePeriod( nightStart, dayEnd );                        
                        earlyPeriod = earlyPeriod.cut( trackPeriod );
                        latePeriod = latePeriod.cut( trackPeriod );
                        // A null cut or one with no hours adds nothing.
                        if ( earlyPeriod != null && earlyPeriod.getHours() > 0.0 ) {
                            bonusNight += earlyPeriod.getHours();
                        }
                        if ( latePeriod != null && latePeriod.getHours() > 0.0 ) {
                            bonusNight += latePeriod.getHours();
                        }
                    }
                }
            }
            // Every entry's time counts toward actual time, whether or not it also earned a bonus.
            workTime += ttTime;
        }
        
        // All six values are written even when both queries return nothing, so an empty range
        // gives zeros.
        line.setValue( "ActualTime", workTime );
        line.setValue( "VacationDays", vacation );
        line.setValue( "SicknessDays", sickness );
        line.setValue( "BonusTimeSunday", bonusSunday );
        line.setValue( "BonusTimeBankholiday", bonusBH );
        line.setValue( "BonusTimeNight", bonusNight );
        
    }
    
    
    
    /**
     * Registers this class in the chart registry under EmployeeChart with the name
     * PerformReportBonusTimeChart.
     */
    @Override
    public void registerChart() {
        ChartRegistry.registerChart( "EmployeeChart", "PerformReportBonusTimeChart", 
                this.getClass() );
    }

    
    
    public byte getType() {
        return 2;
    }
    
    
    
    /**
     * Creates report samples.
     */
    @Override
    public DocumentTemplate[] createReportSamples() {
        
        // Returns a single sample: the template the application holds for the chart document type.
        DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
        
        samples[ 0 ] = application.getTemplate( chartDocumentType );            

        return samples;
    }
    
    
    
    @Override
    public boolean isDesigneableReport() {
        return true;
    }
    
    
    
    /**
     * Describes one field for each value the line documents carry, using the same names
     * fillReportDocuments and fillContractLine set. The result is wrapped by createChartTemplate
     * and added as the session template Default. A DuplicateValueException is logged.
     */
    @Override
    public void createSessionTemplates( Application application ) {
        
        try {
            DocumentHelper dh = new DocumentHelper();
            dh.put( "DocumentType=" + chartDocumentType );
            dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK Descriptive=0 " +
                    "AllowedDocumentType=Employee" );
            dh.put( "FieldName=Unit IsKey=0 Type=COLLECTION Descriptive=0 " +
                    "DefaultType=DOCUMENT_LINK" );
            // EstimatedTime carries the caption TargetTime; the bonus fields receive the hour sums
            // from fillContractLine, while the two day counts are floats with precision 1.
            dh.put( "FieldName=EstimatedTime Caption=TargetTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 " );
            dh.put( "FieldName=ActualTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 " );
            dh.put( "FieldName=BonusTimeSunday IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 " );
            dh.put( "FieldName=BonusTimeBankholiday IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 " );
            dh.put( "FieldName=BonusTimeNight IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 " );
            dh.put( "FieldName=VacationDays IsKey=0 Type=FLOAT Precision=1 Descriptive=0 " );
            dh.put( "FieldName=SicknessDays IsKey=0 Type=FLOAT Precision=1 Descriptive=0 " );
            dh.put( "FieldName=ContractWithBonus IsKey=0 Type=BOOLEAN Descriptive=0 " );
            dh.put( "FieldName=ContractWithoutBonus IsKey=0 Type=BOOLEAN Descriptive=0 " );
            dh.put( "FieldName=NoUnionContract IsKey=0 Type=BOOLEAN Descriptive=0 " );
            dh.put( "FieldName=EmployeeContract IsKey=0 Type=DOCUMENT_LINK Descriptive=0 " +
                    "AllowedDocumentType=EmployeeContract" );
            // Unlike the other fields, this one sets no IsKey or Descriptive option and is
            // captioned EndOfCheckedMonth.
            dh.put( "FieldName=TrackingRestriction Type=DATE Caption=EndOfCheckedMonth" );
            Document template = dh.getDocument( application );
            
            Templates.addSessionTemplate( application, "Default", 
                    createChartTemplate( template ) );
        }
        catch ( DuplicateValueException ex ) {
            application.log( ex );
        }

    }
    
    
    
    @Override
    public void createGlobalTemplates() {
        // nothing to do here
    }
    
    
}
