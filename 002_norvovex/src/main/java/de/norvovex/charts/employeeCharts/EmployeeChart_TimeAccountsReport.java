/*
 * Builds a table of each employee's time accounts and vacation figures as of an end date, and
 * renders it into downloadable report files. evaluate collects the employees from the input links
 * (direct employee links, active members of linked units, or every active employee) and passes
 * them to fillReportDocuments. That method creates one line per employee and fills a figure only
 * when the line has the matching field. The field set comes from createSessionTemplates, which
 * builds a session template from the configured presences, the employee template's fields and two
 * customization flags. getAbsences and getVacationFromCurrentPeriod turn working-time entries into
 * day counts for the vacation columns.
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
import com.cyteto.v20.document.Sorting;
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
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.WorkingTimeDocument;
import de.norvovex.pmkernel.util.CompensationUtils;
import de.norvovex.pmkernel.util.EmployeeUtils;
import de.norvovex.pmkernel.util.OnCallDutyUtils;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.InvalidDateException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Report-based chart for time accounts. The application constructor enables the per-employee
 * read-access check and registers the line template. The no-argument constructor does neither.
 */
public class EmployeeChart_TimeAccountsReport extends AbstractReportBasedChart {

    /**
     * When true, fillReportDocuments skips employees whose access level is below 2. It is false
     * after the no-argument constructor, true after the application constructor, and can be
     * switched by the two setters below.
     */
    protected boolean requireReadAccess = false ;

    // constant for later registering of the chart
    public static final String chartDocumentType = "EmployeeTimeAccounts";
    private boolean showVacationLastThisYear = true;

    /**
     * Leaves requireReadAccess false and builds no session template, so the field list used by
     * fillReportDocuments is not set up here.
     */
    public EmployeeChart_TimeAccountsReport() {

    }

    /**
     * Calls the superclass first so the application is available. It then turns the access check
     * on and registers the line template that evaluate and fillReportDocuments depend on.
     */
    public EmployeeChart_TimeAccountsReport( Application application) {
        super( application, chartDocumentType );
        requireReadAccess = true;
        createSessionTemplates( application );
    }

    /**
     * Can only turn the access check off: only the source "TimeTracker" changes the flag, and null
     * or any other source leaves it as it was.
     */
    @Override
    public void setPerformingSource( String source ) {
        if ( source != null && source.equals("TimeTracker")) {
            requireReadAccess = false;
        }
    }

    /**
     * Overrides the flag set by the constructors or by setPerformingSource. The value in force
     * when fillReportDocuments runs is the one that counts.
     */
    public void setRequireReadAccess( boolean requireReadAccess ) {
        this.requireReadAccess = requireReadAccess;
    }

    /**
     * Creates the TimeAccounts Report.
     *
     * @param parameters parameters of the filter
     * @param result receives the generated files or the error message
     * @return true if report data was found
     */
    public boolean evaluate( Document parameters, ChartResult result ) {

        Projectile projectile = application.getComponentOfType( Projectile.class );

        // Each entry is a document link. Links of type Employee and Unit are used, and links of
        // any other type are ignored.
        ValueList inputData = parameters.collectionValue( "Inputdata" );

        CollectionDocument employees = null;

        DateTime endDate = parameters.dateTimeValue( "End" );
        // Replaces Start in the parameter document with an empty date value. The same document is
        // later handed to Report.createReport, so only End decides the chart date.
        parameters.setValue("Start", new Value( Value.TYPE_DATE ) );
        // Fallback order for the chart date: the End parameter, then the end of the period named
        // by ChartPeriod, then the current time.
        if ( endDate == null ) {
            String periodName = parameters.stringValue( "ChartPeriod" );
            if ( periodName != null ) {
                // Factor ChartPeriodInput
                TimePeriod period = DateUtils.createPeriod( periodName );
                endDate = period.getEnd();
            } else {
                endDate = new Value( application.now() ).dateValue();
            }
        }
        // Moves the date one day forward so it marks the first day after the reported range.
        // fillReportDocuments subtracts the day again: if End is the last day of a month, date is
        // the first of the next month and the last included day is End itself.
        endDate.add( Calendar.DAY_OF_MONTH, 1 );

        // Collects Unit links so their members can be fetched with one query after the loop.
        ValueList units = new ValueListImpl( application );

        for ( int i = 0; i < inputData.size(); i++ ) {
            DocumentLink employeeLink = inputData.get( i ).documentLinkValue();
            if ( employeeLink.getType().equals( "Employee" ) ) {
                // The collection is created lazily on the first Employee link. If any Employee
                // link is present, employees is non-null afterwards even when no document could be
                // loaded, so the all-employees fallback below is not used.
                if ( employees == null ) {
                    employees = new CollectionDocument( application );
                }
                Document employeeDoc = null;
                // A datastore failure is logged and an access failure is ignored; in both cases
                // that employee is simply left out.
                try {
                    employeeDoc = application.getDocument( employeeLink );
                } catch ( DatastoreException ex ) {
                    application.log( ex );
                } catch (AccessException ex) {

                }
                if ( employeeDoc != null ) {
                    employees.addDocument( employeeDoc );
                }
            } else if ( employeeLink.getType().equals( "Unit" ) ) {
                units.add( inputData.get( i ) );
            }

        }

        // units are included: add their active employees
        if ( units.size() > 0 ) {
            Query employeeQuery = new com.cyteto.v20.datastore.Query();
            employeeQuery.setDocumentType( "Employee" );
            // Only active employees are returned, in descriptive order, matching the query used
            // when nothing is entered.
            employeeQuery.add( Query.exp( "Active", "=", new Value( true ) ) );
            employeeQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            employeeQuery.setSorting(new DescriptiveSorting( application ));

            // A single unit adds one Unit expression directly. Several units are wrapped into one
            // composite expression built from a per-unit array.
            if ( units.size() == 1 ) {
                // one unit:
                employeeQuery.add( new QueryExpression("Unit", (byte) 8, units.get(0) ));
            } else {
                // several units:
                QueryExpression[] expressions = new QueryExpression[units.size()];
                for ( int i = 0; i < units.size(); i++ ) {
                    expressions[i] = new QueryExpression("Unit", (byte) 8, units.get(i) );
                }
                employeeQuery.add( new QueryExpression( false, expressions ) );
            }

            CollectionDocument unitEmployees = application.performQuery( employeeQuery );

            // Employees from units either become the whole set or are appended to the directly
            // linked employees.
            if ( employees == null ) {
                employees = unitEmployees;
            } else {
                employees.add( unitEmployees, false );
            }

        }

        // if nothing entered, collect for all employees
        if ( employees == null ) {
            Query q = new com.cyteto.v20.datastore.Query();
            q.setDocumentType( "Employee" );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            q.add( Query.exp( "Active", "=", new Value( true ) ) );
            q.setSorting(new DescriptiveSorting( application ));
            employees = application.performQuery( q );
        }

        CollectionDocument reportData = fillReportDocuments( employees, endDate );
        ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, chartParameters );

        // The same ShowTimeAccountStates flag also decides in createSessionTemplates whether the
        // state columns exist. Here it adds the as-of date to the title.
        boolean addDateCaption = false;
        Document config = projectile.getCustomization( "Projectile" );
        if ( config != null && config.hasValue( "ShowTimeAccountStates" )
                && config.booleanValue( "ShowTimeAccountStates" ) ) {
            addDateCaption = true;
        }

        // An empty result means no employee passed the filters: lines are added even for employees
        // without a contract.
        if ( reportData.getDocumentCount() > 0 ) {
            Document line = reportData.getDocument( 0 );
            // The first line's template is used for the whole report. A template is built from
            // that line only when it has none.
            DocumentTemplate template = line.getTemplate();
            if ( template == null ) {
                template = createChartTemplate( line );
            }
            reportDefinition.setTemplate( template );
            // Display chooses the output format. CHART is mapped back to the default because this
            // output is a table. An unknown name raises ClassNotFoundException, which is logged
            // and falls back to the default.
            OutputFormat format = OutputFormat.DEFAULT;

            try {
                if ( !parameters.getValue( "Display" ).isNull() ) {
                    format = OutputFormat.forName( parameters.stringValue( "Display" ) );
                    if ( format == OutputFormat.CHART ) format = OutputFormat.DEFAULT;
                }
            } catch ( ClassNotFoundException ex ) {
                application.log( ex );
                format = OutputFormat.DEFAULT;
            }

            // Files are written to the first directory returned for the charts location.
            String fileNames[] = application.getDownloadableDirectories( "./charts", "$charts", true );
            String outputDirectory = fileNames[0];

            String urlBase = null;

            // Base URL for links in the generated report: the servlet URL when running as a
            // servlet application, otherwise the ApplicationURL system property turned into a
            // string.
            if ( application instanceof ServletApplication ) {
                urlBase = ((ServletApplication) application).getServletURL();
            } else {
                urlBase = "" + application.getSystemProperty( "ApplicationURL" );
            }

            try {
                Report report = Report.createReport( reportDefinition, reportData,
                        format, urlBase, parameters );

                if ( addDateCaption ) {
                    // Reads End again instead of using the shifted endDate, so the caption shows
                    // the date the user entered; without End it shows the current time.
                    DateTime end = parameters.dateTimeValue( "End" );
                    if ( end == null ) {
                        end = application.now();
                    }
                    report.setTitle( report.getTitle() + "\n" + application.getCaption( "Chart", "State of chart as of:" )
                            + " " + end.getDateString() );
                }

                // The new footer starts with the default parameter description. Any footer already
                // in the report definition is evaluated and appended after it, and the combined
                // stream then replaces the footer.
                TokenStream parameterInfo = new TokenStream();

                ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

                Block reportFooter = report.getReportFooter();
                if( reportFooter != null ) {
                    reportFooter.evaluate( null ).flush( parameterInfo );
                }
                report.setReportFooter( parameterInfo );

                result.addFiles( report.generate( outputDirectory ) );

            } catch ( ParseException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            } catch ( ApplicationException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            } catch ( IOException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            } catch ( BaseException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }

            return true;

        } else {
            // Marks the result invalid and returns false, so callers can tell 'no data' from a
            // rendering failure, which returns true.
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( "System", "No data found" ) );

            return false;
        }
    }

    /**
     * Builds one report line per readable employee, with date the day after the last reported day.
     * Each figure is computed only if the line has its field. Lines are sorted by employee before
     * being returned.
     */
    protected CollectionDocument fillReportDocuments( CollectionDocument employees, DateTime date ) {
        CollectionDocument result = new CollectionDocument( application );

        for ( int e = 0; e < employees.getDocumentCount(); e++ ) {
            Document employee = employees.getDocument( e );

            // Employees failing the access check produce no line at all, not even a Note.
            if ( requireReadAccess && employee.getAccess() < 2 ) {
                // no read access to document:
                continue;
            }

            // Creates a line of the chart's document type. The hasValue checks below decide which
            // figures are computed for it.
            Document line = application.create( chartDocumentType );
            Employee employeeUtil = new Employee( employee );
            de.norvovex.pmkernel.Employee employeeEntity = new EmployeeDocument(employee);

            line.setValue( "Employee", employee.createDocumentLink() );

            // Holds date minus one day, the last day inside the report. It is used for contract
            // and union-contract lookups and as the upper bound of the vacation entitlement.
            DateTime endExclusive = new DateTime( date );
            endExclusive.add( Calendar.DAY_OF_MONTH, -1 );

            // First day of the year containing the last reported day. If End is the last day of a
            // year, date falls in the next year, but this still gives the start of End's year.
            DateTime yearBegin = new DateTime( endExclusive );
            yearBegin.set( Calendar.DAY_OF_YEAR, 1 );
            yearBegin.setMidnight( false );

            // Start of the following year, used as the exclusive upper bound for the whole-year
            // vacation queries.
            DateTime yearEnd = new DateTime( yearBegin );
            yearEnd.add( Calendar.YEAR, 1 );

            // The contract valid on the last reported day decides whether any account figure is
            // computed. Without one, only a Note is written.
            Document contract = employeeUtil.getContract( endExclusive );
            if ( contract != null ) {
                // The overtime figure starts from the stored balance in OvertimeTopical.
                if ( employee.hasValue( "OvertimeTopical" ) ) {
                    double time = employee.doubleValue( "OvertimeTopical" );
                    // The state and entry-date fields exist only when ShowTimeAccountStates is
                    // set. They show the stored balance and the date it was recorded.
                    if ( line.hasValue( "OverTimeState" ) ) {
                        line.setValue( "OverTimeState", time );
                        try {
                            // The union-contract check uses the balance entry date when it is
                            // shown, otherwise the last reported day. A failed check writes the
                            // Note.
                            if ( line.hasValue( "DateEntryOvertime" ) &&
                                    employee.hasValue( "DateEntryOvertime" ) && employee.dateTimeValue( "DateEntryOvertime" ) != null ) {
                                line.setValue( "DateEntryOvertime", employee.dateTimeValue( "DateEntryOvertime" ).getDateString() );
                                if ( !employeeUtil.isUnionContract( employee.dateTimeValue( "DateEntryOvertime" ) ) ) {
                                    line.setValue( "Note", application.getCaption( "Chart", "No union contract" ) );
                                }
                            } else if ( !employeeUtil.isUnionContract( endExclusive ) ) {
                                line.setValue( "Note", application.getCaption( "Chart", "No union contract" ) );
                            }

                        } catch ( DatastoreException ex ) {
                            application.log( ex );
                        }
                    }

                    // If the balance was recorded on or after date, which is after the reported
                    // range, the stored balance is dropped and the sum starts at zero.
                    if ( employee.dateTimeValue( "DateEntryOvertime" ) != null ) {
                        DateTime lastBooking = employee.dateTimeValue( "DateEntryOvertime" );
                        if ( lastBooking.compare( date ) >= 0 ) {
                            time = 0;
                        }
                    }

                    // Without a union contract on the last reported day, OverTime stays unset and
                    // only the Note is written. Otherwise the amounts of the calculated changes up
                    // to date are added to the starting balance.
                    if ( line.hasValue( "OverTime" ) ) {
                        try {
                            if ( !employeeUtil.isUnionContract( endExclusive ) ) {
                                line.setValue( "Note", application.getCaption( "Chart", "No union contract" ) );
                            } else {

                                try {
                                    Vector taChanges = employeeUtil.calculateOvertime( date, true );
                                    for ( int i = 0; i < taChanges.size(); i++ ) {
                                        time += ((Document) taChanges.elementAt( i )).doubleValue( "Amount" );
                                    }
                                    line.setValue( "OverTime", time );
                                } catch ( InvalidDateException ex ) {

                                }
                            }

                        } catch ( DatastoreException ex ) {
                            application.log( ex );
                        }

                    }
                }

                // Time storage starts from the stored balance and adds the calculated changes up
                // to date.
                if ( line.hasValue( "TimeStorage" ) ) {
                    double time = employee.doubleValue( "TimeStorage" );
                    // Uses the overtime entry date, not a separate time-storage date, to decide
                    // whether the stored balance is dropped.
                    if ( employee.dateTimeValue( "DateEntryOvertime" ) != null ) {
                        DateTime lastBooking = employee.dateTimeValue( "DateEntryOvertime" );
                        if ( lastBooking.compare( date ) >= 0 ) {
                            time = 0;
                        }
                    }

                    try {
                        Vector taChanges = employeeUtil.calculateTimeStorage( date, true );
                        for ( int i = 0; i < taChanges.size(); i++ ) {
                            time += ((Document) taChanges.elementAt( i )).doubleValue( "Amount" );
                        }
                    } catch ( InvalidDateException ex ) {

                    }
                    // Written even when the change calculation throws; in that case it holds only
                    // the starting balance.
                    line.setValue( "TimeStorage", time );

                }

                // vacation is reused further down in the prior-year split. If HolidayTopical is
                // present it is replaced by the sum of holiday changes; otherwise it keeps the
                // value read here.
                double vacation = employee.doubleValue( "HolidayTopical" );
                double vacationExpired = 0;
                double vacationTakenThisYearUntilNow = 0;
                double futureVacationInYearFromNow = 0;

                if ( employee.hasValue( "HolidayTopical" ) ) {
                    if ( line.hasValue( "VacationState" ) ) {
                        // The stored balance goes only into the state field.
                        line.setValue( "VacationState", vacation );
                    }
                    if ( line.hasValue( "DateEntryHoliday" )
                            && employee.hasValue( "DateEntryHoliday" ) && employee.dateTimeValue( "DateEntryHoliday" ) != null ) {
                        line.setValue( "DateEntryHoliday", employee.dateTimeValue( "DateEntryHoliday" ).getDateString() );
                    }
                    try {
                        // Unlike the other accounts, the vacation total starts from zero and comes
                        // only from the calculated change entries up to date.
                        vacation = 0;
                        Vector taChanges = employeeUtil.calculateHoliday( date, true );
                        for ( int i = 0; i < taChanges.size(); i++ ) {
                            Document etac = (Document) taChanges.elementAt( i );
                            double amount = etac.doubleValue("Amount");
                            vacation += amount;
                            // Expired entries booked strictly after yearBegin add their absolute
                            // amount to vacationExpired. An entry booked exactly at yearBegin is
                            // not counted.
                            if ( etac.hasValue("Expired") && etac.booleanValue("Expired") ) {
                                DateTime bookingDate = etac.dateValue("BookingDate");
                                if ( (bookingDate != null) && ( yearBegin.compareTo( bookingDate ) < 0 ) ) {
                                    vacationExpired += Math.abs(amount);
                                }
                            }
                        }
                        line.setValue( "Vacation", vacation );

                    } catch ( InvalidDateException ex ) {

                    } catch ( DatastoreException ex ) {
                        application.log( ex );
                    }
                }

                // Special Time Accounts
                if ( employee.hasValue( "FlexibleTime" ) ) {
                    // Same pattern as overtime: a stored balance, a state field, a union-contract
                    // Note, and a reset to zero when the balance date is on or after date.
                    double time = employee.doubleValue( "FlexibleTime" );
                    if ( line.hasValue( "FlexibleTimeState" ) &&
                            !employee.getValue( "FlexibleTime" ).isNull() ) {
                        line.setValue( "FlexibleTimeState", time );
                    }

                    try {
                        if ( employee.hasValue( "DateEntryFlexibleTime" ) &&
                                employee.dateTimeValue( "DateEntryFlexibleTime" ) != null ) {
                            if ( line.hasValue( "DateEntryFlexibleTime" ) ) {
                                // The union check uses the balance entry date when present, else
                                // the last reported day. The later check at the last reported day
                                // can write the Note again.
                                line.setValue( "DateEntryFlexibleTime", employee.dateTimeValue( "DateEntryFlexibleTime" ).getDateString() );
                            }
                            if ( !employeeUtil.isUnionContract( employee.dateTimeValue( "DateEntryFlexibleTime" ) ) ) {
                                line.setValue( "Note", application.getCaption( "Chart", "No union contract" ) );
                            }

                        } else if ( !employeeUtil.isUnionContract( endExclusive ) ) {
                            line.setValue( "Note", application.getCaption( "Chart", "No union contract" ) );
                        }

                    } catch ( DatastoreException ex ) {
                        application.log( ex );
                    }

                    if ( employee.dateTimeValue( "DateEntryFlexibleTime" ) != null ) {
                        DateTime lastBooking = employee.dateTimeValue( "DateEntryFlexibleTime" );
                        if ( lastBooking.compare( date ) >= 0 ) {
                            time = 0;
                        }

                    }

                    try {
                        // FlexibleTime is set only under a union contract on the last reported
                        // day. Otherwise only the Note is written.
                        if ( !employeeUtil.isUnionContract( endExclusive ) ) {
                            line.setValue( "Note", application.getCaption( "Chart", "No union contract" ) );
                        } else {

                            try {
                                Vector taChanges = employeeUtil.calculateFlexibleTime( date, true );
                                for ( int i = 0; i < taChanges.size(); i++ ) {
                                    time += ((Document) taChanges.elementAt( i )).doubleValue( "Amount" );
                                }
                                line.setValue( "FlexibleTime", time );
                            } catch ( InvalidDateException ex ) {

                            }
                        }

                    } catch ( DatastoreException ex ) {
                        application.log( ex );
                    }

                }

                // Special time needs the field on both the line and the employee. Unlike overtime
                // and flexible time, it has no union-contract check.
                if ( line.hasValue( "SpecialTime" ) && employee.hasValue( "SpecialTime" ) ) {
                    double time = employee.doubleValue( "SpecialTime" );
                    if ( line.hasValue( "SpecialTimeState" ) ) {
                        line.setValue( "SpecialTimeState", time );
                    }
                    if ( line.hasValue( "DateEntrySpecialTime" ) &&
                            employee.hasValue( "DateEntrySpecialTime" ) && employee.dateTimeValue( "DateEntrySpecialTime" ) != null ) {
                        line.setValue( "DateEntrySpecialTime", employee.dateTimeValue( "DateEntrySpecialTime" ).getDateString() );

                    }

                    if ( employee.dateTimeValue( "DateEntrySpecialTime" ) != null ) {
                        DateTime lastBooking = employee.dateTimeValue( "DateEntrySpecialTime" );
                        // A balance recorded on or after date is dropped, as for the other
                        // accounts.
                        if ( lastBooking.compare( date ) >= 0 ) {
                            time = 0;
                        }
                    }

                    try {
                        Vector taChanges = employeeUtil.calculateSpecialTime( date, true );
                        for ( int i = 0; i < taChanges.size(); i++ ) {
                            time += ((Document) taChanges.elementAt( i )).doubleValue( "Amount" );
                        }
                        line.setValue( "SpecialTime", time );
                    } catch ( InvalidDateException ex ) {
                    } catch ( DatastoreException ex ) {
                        application.log( ex );
                    }

                }

                // The whole compensation balance as of date is delegated to CompensationUtils.
                if ( line.hasValue( "Compensation" ) &&
                        employee.hasValue( "Compensation" ) ) {
                    double time = CompensationUtils.calculateCompensationAccount( employee, date );
                    line.setValue( "Compensation", time );
                }

                // Computed whenever the line has the field, without checking whether the employee
                // has it.
                if ( line.hasValue( "OnCallDuty" ) ) {
                    double time = OnCallDutyUtils.calculateOnCallDutyAccount( employee, date );
                    line.setValue( "OnCallDuty", time );
                }

                // Looks up the contract one year before date. Vacation carried over from earlier
                // years is counted only if a contract existed then; otherwise it stays zero.
                DateTime lastYear = new DateTime( date );
                lastYear.add( Calendar.YEAR, -1 );
                Document contractFromLastYear = employeeUtil.getContract( lastYear );

                double vacationEntitlementPriorYear = 0;
                if ( contractFromLastYear != null ) {
                    vacationEntitlementPriorYear = EmployeeUtils.getVacationFromPreviousYears( employee, date );
                }

                double vacationFromPriorYear = 0;
                double vacationEntitlementThisYear = 0;
                double vacationFromThisYear = 0;

                try {
                    // Entitlement from yearBegin up to date. A datastore failure is logged and
                    // leaves it at zero.
                    vacationEntitlementThisYear = employeeUtil.getYearlyVacation( yearBegin, date, application );
                } catch ( DatastoreException ex ) {
                    application.log(ex);
                }
                // vty is this year's entitlement minus the part of the current balance above the
                // carried-over amount. Example: entitlement 30, carried-over 5, balance 20 gives
                // vty = 30 - 15 = 15.
                double vty = vacationEntitlementThisYear - (vacation - vacationEntitlementPriorYear);

                // Carried-over vacation is used first. With entitlement 30, carried-over 5 and
                // balance 33, vty = 2, so 3 days remain from the prior year and all 30 from this
                // year. With balance 20, vty = 15 exceeds the 5, so nothing remains from the prior
                // year and 30 - 15 = 15 remain from this year.
                if ( vacationEntitlementPriorYear - vty > 0 ) {
                    vacationFromPriorYear = vacationEntitlementPriorYear - vty;
                    vacationFromThisYear = vacationEntitlementThisYear;
                } else {
                    // we have to deduct from this year
                    // this is only the case if past year's vacation is not enough
                    vacationFromPriorYear = 0;
                    vacationFromThisYear = vacationEntitlementThisYear - vty;
                }

                // Only VacationFromPriorYear is checked here. createSessionTemplates always adds
                // it together with VacationEntitlementPriorYear.
                if ( line.hasValue( "VacationFromPriorYear" ) ) {
                    line.setValue( "VacationFromPriorYear", vacationFromPriorYear );
                    line.setValue( "VacationEntitlementPriorYear", vacationEntitlementPriorYear );
                }
                // Likewise, VacationEntitlementThisYear is added to the template together with
                // VacationFromThisYear.
                if ( line.hasValue( "VacationFromThisYear" ) ) {
                    line.setValue( "VacationEntitlementThisYear", vacationEntitlementThisYear );
                    line.setValue( "VacationFromThisYear", vacationFromThisYear );
                }

                if ( line.hasValue( "VacationTakenThisPeriod" ) ) {
                    double amount = getVacationFromCurrentPeriod( employee, date );
                    line.setValue( "VacationTakenThisPeriod", amount );
                }
                if ( line.hasValue( "VacationRestYear" ) ) {
                    double vacationRest = 0;
                    try {
                        // Sums all holiday changes up to the start of next year, so entries after
                        // date but inside this year are included.
                        Vector taChanges = employeeUtil.calculateHoliday( yearEnd, true );
                        for ( int i = 0; i < taChanges.size(); i++ ) {
                            vacationRest += ((Document) taChanges.elementAt( i )).doubleValue( "Amount" );
                        }
                    } catch ( InvalidDateException ex ) {
                    } catch ( DatastoreException ex ) {
                        application.log( ex );
                    }
                    line.setValue( "VacationRestYear", vacationRest );
                }
                if ( line.hasValue( "VacationEntitlement" ) ) {
                    double vacationEntitlement = 0;
                    try {
                        // Unlike vacationEntitlementThisYear, this entitlement runs only to the
                        // last reported day. The carried-over amount is added to it below.
                        vacationEntitlement = employeeUtil.getYearlyVacation( yearBegin, endExclusive, application );
                    } catch ( DatastoreException ex ) {
                        application.log(ex);
                    }
                    line.setValue( "VacationEntitlement", vacationEntitlementPriorYear + vacationEntitlement );
                }
                if ( line.hasValue( "AppliedForVacationYear" ) ) {
                    // Applied-for holidays anywhere in the year, from yearBegin inclusive to
                    // yearEnd exclusive.
                    double sumSceduledVaction = getAbsences( employee, employeeEntity, yearBegin, yearEnd, WorkingTimeType.APPLIED_FOR_HOLIDAY );
                    line.setValue( "AppliedForVacationYear", sumSceduledVaction);
                }
                if ( line.hasValue( "ScheduledVacationYear" ) ) {
                    double sumSceduledVaction = getAbsences( employee, employeeEntity, yearBegin, yearEnd, WorkingTimeType.SCHEDULED_VACATION );
                    // Full and half scheduled vacation are queried separately and added. Each
                    // half-day entry adds whatever getAbsences derives from its mode or duration.
                    double halfSumSceduledVaction = getAbsences( employee, employeeEntity, yearBegin, yearEnd, WorkingTimeType.HALF_SCHEDULED_VACATION );
                    line.setValue( "ScheduledVacationYear", sumSceduledVaction + halfSumSceduledVaction);
                }

                ValueList units = employee.collectionValue( "Unit" );
                // Only the first unit is shown when an employee belongs to several, and none when
                // the list is empty.
                if ( units.size() > 0 ) {
                    Value unit = units.get( 0 );
                    line.setValue( "Unit", unit );
                }
                if ( line.hasValue( "VacationExpiredFromPreviousYear") ) {
                    // Filled from the expired amounts found while summing holiday changes. It
                    // stays zero if HolidayTopical was absent or the calculation failed.
                    line.setValue( "VacationExpiredFromPreviousYear", vacationExpired);
                }
                if ( line.hasValue("VacationAlreadyTakenThisYear") ) {
                    // Holidays and half vacations from yearBegin up to the day before date, since
                    // getAbsences excludes its end.
                    vacationTakenThisYearUntilNow = getAbsences( employee, employeeEntity, yearBegin, date, WorkingTimeType.HOLIDAY );
                    vacationTakenThisYearUntilNow += getAbsences( employee, employeeEntity, yearBegin, date, WorkingTimeType.HALF_VACATION );
                    line.setValue( "VacationAlreadyTakenThisYear", vacationTakenThisYearUntilNow);
                }
                if ( line.hasValue("VacationTakenFromNowTillYearEnd") ) {
                    // Holidays and half vacations from date up to yearEnd, so the two ranges meet
                    // at date without overlap.
                    futureVacationInYearFromNow = getAbsences( employee, employeeEntity, date, yearEnd, WorkingTimeType.HOLIDAY );
                    futureVacationInYearFromNow += getAbsences( employee, employeeEntity, date, yearEnd, WorkingTimeType.HALF_VACATION );
                    line.setValue( "VacationTakenFromNowTillYearEnd", futureVacationInYearFromNow);
                }
                if ( line.hasValue("VacationAppliedForThisYearUntilNow") ) {
                    double sumAppliedVaction = getAbsences( employee, employeeEntity, yearBegin, yearEnd, WorkingTimeType.APPLIED_FOR_HOLIDAY );
                    line.setValue( "VacationAppliedForThisYearUntilNow", sumAppliedVaction);
                }
                if ( line.hasValue("VacationRemainingAtEndOfYear") ) {
                    double sumAppliedVactionYear = getAbsences( employee, employeeEntity, yearBegin, yearEnd, WorkingTimeType.APPLIED_FOR_HOLIDAY );
                    // Uses the taken and future figures only if their own fields exist on the
                    // line, because those values are computed only inside their guards and
                    // otherwise stay zero. Example: entitlements 30 + 5, taken 10, future 4,
                    // applied 3 gives 18.
                    double rest = vacationEntitlementThisYear + vacationEntitlementPriorYear
                            - vacationTakenThisYearUntilNow
                            - futureVacationInYearFromNow
                            - sumAppliedVactionYear;
                    line.setValue( "VacationRemainingAtEndOfYear", rest);
                }
            } else {
                // employee does not use contracts
                line.setValue( "Note", application.getCaption( "Does not use Contracts" ) );
            }

            result.addDocument( line );
        }

        // Sorts on the Employee link with descriptive sorting, replacing the order in which
        // employees were collected.
        Sorting s = new DescriptiveSorting( application );
        s.sort( "Employee", true );

        result.sort(s.getComparator( application ) );

        return result;
    }

    /**
     * Count number of Abscence days for certain WorkingTimeType
     * @param employee
     * @param employeeEntity
     * @param start
     * @param end
     * @param type
     * @return Anzahl an Tagen
     */
    private double getAbsences( Document employee, de.norvovex.pmkernel.Employee employeeEntity, DateTime start, DateTime end, WorkingTimeType type ) {
        // projectsCache is new for each call and shared by all entries found in that call. The
        // computation cache is the application-wide instance.
        ComputationCache computationCache = ComputationCache.getInstance(application);
        SortedMap<DateTime, Document> projectsCache = new TreeMap<>();

        // Matches the employee's entries of the given presence type from start inclusive to end
        // exclusive, so two calls with adjacent ranges do not count a day twice.
        Query query = Query.create( false, "WorkingTime" );
        query.add( "Employee", "=", new Value( employee.createDocumentLink() ) );
        query.add( "Date", ">=", new Value( start ) );
        query.add( "Date", "<", new Value( end ) );
        query.add( "Presence", "=", new Value( type.toString() ) );

        CollectionDocument scheds = application.performQuery( query );

        double sumAbsence = 0;

        for( int s=0; s<scheds.getDocumentCount(); s++ ) {

            Document wt = scheds.getDocument( s );
            int mode = wt.intValue( "Mode" );
            Date wtDate = wt.dateValue( "Date" ).getTime();
            // The default is overwritten at once by the planned working time and is applied again
            // below only if that comes back as zero.
            double hoursPerDay = 8.0; // default

            // Compute hoursPerDay for specific Date:
            hoursPerDay = employeeEntity.findPlannedWorkingTime(projectile, wtDate, computationCache, de.norvovex.pmkernel.Employee.FindContract.ONLY_SUITABLE, projectsCache );

            // Mode 2 counts as one day and mode 1 as half a day. Any other mode converts Duration
            // into days using the planned hours for that date.
            if ( mode == 2 ) {
                sumAbsence  += 1;                       // vollen Tag
            } else if ( mode == 1 ) {
                sumAbsence  += 0.5;                     // halben Tag
            } else {
                double hours = wt.doubleValue( "Duration" );
                // Avoids dividing by zero when no planned time is found. Example: 4 hours with 8
                // planned hours, or with none found, gives 0.5 days.
                if ( hoursPerDay == 0 ) {
                    hoursPerDay = 8.0;
                }
                double day = hours / hoursPerDay;       // stundenmaessig
                sumAbsence += day;
            }
        }
        return sumAbsence;
    }

    /**
     * Determines the vacation that the employee took from the day after the last holiday
     * account entry up to the chart date.
     * @param employee Mitarbeiter
     * @param chartDate date of the chart
     * @return amount of vacation
     */
    private double getVacationFromCurrentPeriod( Document employee, DateTime chartDate ) {
        double amount = 0;

        DateTime beginDate = null;
        // The period starts the day after the last holiday-account entry. Without an entry date,
        // the result is zero.
        if ( !employee.getValue("DateEntryHoliday").isNull() ) {
            beginDate = employee.dateValue("DateEntryHoliday");
            beginDate.add( Calendar.DATE, 1 );
        }
        DateTime endDate = chartDate;

        if ( beginDate == null ) {
            return 0;
        }
        // A chart date before the period start also yields zero, with no queries run.
        if (endDate.compare( beginDate ) < 0 ) {
            return 0;
        }

        Employee empUtil = new Employee( employee );
        double holidaysInBookings = 0;
        double holidaysTakenThisPeriod = 0;
        Document wtDoc = null;

        // Query for the vacation of the current period - Request 1
        Query query = new Query();
        query.setDocumentType( "WorkingTime" );
        // Runs without access control so that the figure does not depend on the current user's
        // rights.
        query.setAccessControl( false );

        query.add( Query.exp( "Presence","=", new Value ( "Holyday" ) ) );
        query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
        query.add( Query.exp( "Date", ">=", new Value( beginDate ) ) );
        // Both bounds are inclusive here, so entries dated on chartDate itself count, unlike in
        // getAbsences.
        query.add( Query.exp( "Date", "<=",  new Value( endDate ) ) );

        CollectionDocument result = application.performQuery( query );

        for (int i = 0; i < result.getDocumentCount(); i++) {
            wtDoc = result.getDocument(i);
            DateTime day = wtDoc.dateValue( "Date" );
            double workingTimeDay = 0;
            double vacationTaken = wtDoc.doubleValue( "Duration" );

            // Determines the contract working time for a certain day
            try {
                // A failed lookup is logged and leaves zero, which the default below turns into 8
                // hours.
                workingTimeDay = empUtil.getEstimatedWorkingTime( day );
            } catch ( DatastoreException ex ) {
                application.log( ex );
            }

            // default if no values are entered
            if ( workingTimeDay == 0 ) {
                workingTimeDay = 8.0;
            }
            WorkingTime wtEntity = new WorkingTimeDocument( wtDoc );
            WorkingTimeMode wtMode = wtEntity.getMode();

            // deduct what has been taken
            if ( wtMode.equals( WorkingTimeMode.HALF_DAY ) ) {
                vacationTaken = 0.5;
            } else if ( wtMode.equals( WorkingTimeMode.FULL_DAY ) ) {
                vacationTaken = 1.0;
            } else {
                vacationTaken = vacationTaken / workingTimeDay;
            }

            // Vacation that the user has taken in this period
            holidaysTakenThisPeriod += vacationTaken;
        }

        // Query for the vacation bookings of the current period - Request 2
        query = new Query();
        query.setDocumentType( "EmployeeTimeAccountChange" );
        query.setAccessControl( false );

        query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
        query.add( Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "Vacation" ) ) );
        query.add( Query.exp( "SystemGenerated", "=", new Value( false ) ) );
        query.add( Query.exp( "BookingDate", ">=", new Value( beginDate ) ) );
        query.add( Query.exp( "BookingDate", "<=",  new Value( endDate ) ) );

        result = application.performQuery( query );

        for ( int i = 0; i < result.getDocumentCount(); i++ ) {
            Document etacDoc = result.getDocument(i);
            holidaysInBookings += etacDoc.doubleValue( "Amount" );
        }

        amount = holidaysTakenThisPeriod + holidaysInBookings;

        return amount;
    }

    @Override
    public void registerChart() {
        // Registers this class under the EmployeeChart group with its perform key.
        ChartRegistry.registerChart( "EmployeeChart", "PerformEmployeeChartTimeAccounts", getClass() );
    }

    public byte getType() {
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        // Offers the line template of the chart document type as the only sample for designing the
        // report.
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate( chartDocumentType );

        return samples;
    }

    @Override
    public boolean isDesigneableReport() {
        return true;
    }

    @Override
    public void createSessionTemplates( Application application ) {

        // The Projectile customization document supplies the ShowTimeAccountStates and
        // ShowVacationLastThisYear flags. It may be null, in which case both flags keep their
        // defaults.
        Projectile projectile = application.getComponentOfType(Projectile.class);
        Document config = projectile.getCustomization( "Projectile" );

            ValueList presences = new ValueListImpl( application );
            presences = application.getCollectionManager().getCollection( "Presence" );

            // Defaults:
            boolean hasOverTime = false;
            boolean hasSpecialTime = false;
            boolean hasTimeStorage = false;
            boolean showTimeAccountStates = false;
            boolean hasCompensation = false;
            boolean hasOnCallDuty = false;
            boolean showVacationLastThisYear = true;

            // Overtime and special-time columns appear only if the Presence collection offers the
            // matching working-time types.
            if ( presences != null ) {
                if ( presences.contains( new Value( WorkingTimeType.OVERTIME.toString() ) ) ) {
                    hasOverTime = true;
                }
                if ( presences.contains( new Value( WorkingTimeType.SPECIAL_TIME.toString() ) ) ) {
                    hasSpecialTime = true;
                }
            }

            // Contract Data
            DocumentTemplate employeeTemplate = application.getTemplate( "Employee" );
            // Time storage needs the field to exist and be visible on the employee template.
            // Compensation and on-call duty need only that the field exists.
            hasTimeStorage = employeeTemplate.hasValue( "TimeStorage" ) && employeeTemplate.getField("TimeStorage").isVisible();
            hasCompensation = employeeTemplate.hasValue( "Compensation");
            hasOnCallDuty = employeeTemplate.hasValue("OnCallDuty");

            // Config Data
            if ( config != null && config.hasValue( "ShowTimeAccountStates" )
                    && config.booleanValue( "ShowTimeAccountStates" ) ) {
                showTimeAccountStates = true;
            }

            if ( config != null && config.hasValue( "ShowVacationLastThisYear" )
                    && config.booleanValue("ShowVacationLastThisYear") ) {
                showVacationLastThisYear = true;
            }

            try {
                // Each put adds one field spec to the line template. fillReportDocuments checks
                // each field with hasValue, so a field left out here means its figure is not
                // computed for lines built from this template.
                DocumentHelper dh = new DocumentHelper();
                dh.put( "DocumentType=" + chartDocumentType );
                dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
                // Stundenkonten - Ausgabe je nach Praesenz
                if ( showTimeAccountStates ) {
                    if ( hasOverTime ) {
                        dh.put( "FieldName=OverTimeState IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                        dh.put( "FieldName=DateEntryOvertime IsKey=0 Type=DATE Descriptive=0" );
                    }
                    if ( hasSpecialTime ) {
                        dh.put( "FieldName=SpecialTimeState IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                        dh.put( "FieldName=DateEntrySpecialTime IsKey=0 Type=DATE Descriptive=0" );
                    }
                    dh.put( "FieldName=FlexibleTimeState IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                    dh.put( "FieldName=DateEntryFlexibleTime IsKey=0 Type=DATE Descriptive=0" );
                    dh.put( "FieldName=VacationState IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );
                    dh.put( "FieldName=DateEntryHoliday IsKey=0 Type=DATE Descriptive=0" );
                }
                if ( hasOverTime ) {
                    dh.put( "FieldName=OverTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                }

                if ( hasSpecialTime ) {
                    dh.put( "FieldName=SpecialTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                }
                dh.put( "FieldName=FlexibleTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=Vacation Caption=VacationAccountNow IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );
                if ( hasTimeStorage ) {
                    dh.put( "FieldName=TimeStorage IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                }

                // The prior-year pair is added when either flag is set. The period column then
                // needs ShowTimeAccountStates, and the this-year pair needs
                // showVacationLastThisYear.
                if ( showTimeAccountStates || showVacationLastThisYear ) {
                    dh.put( "FieldName=VacationEntitlementPriorYear IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );
                    dh.put( "FieldName=VacationFromPriorYear IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );

                    if ( showTimeAccountStates ) {
                        dh.put( "FieldName=VacationTakenThisPeriod IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );
                    }

                    if ( showVacationLastThisYear ) {
                        dh.put( "FieldName=VacationEntitlementThisYear IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );
                        dh.put( "FieldName=VacationFromThisYear IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );
                    }
                }

                // These columns are added regardless of configuration, so their figures are always
                // computed for employees with a contract.
                dh.put( "FieldName=VacationEntitlement Caption=VacationEntitlementThisYearInclRestPreviousYear IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );
                dh.put( "FieldName=VacationRestYear IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );
                dh.put( "FieldName=AppliedForVacationYear IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );
                dh.put( "FieldName=ScheduledVacationYear IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );
                if ( hasCompensation ) {
                    dh.put( "FieldName=Compensation IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                }
                if ( hasOnCallDuty ) {
                    dh.put( "FieldName=OnCallDuty IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                }
                dh.put( "FieldName=Note IsKey=0 Type=STRING Descriptive=0" );
                dh.put( "FieldName=Unit IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Unit Descriptive=0" );
                dh.put( "FieldName=VacationExpiredFromPreviousYear IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );
                dh.put( "FieldName=VacationAlreadyTakenThisYear IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );
                dh.put( "FieldName=VacationTakenFromNowTillYearEnd IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );
                dh.put( "FieldName=VacationAppliedForThisYearUntilNow IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );
                dh.put( "FieldName=VacationRemainingAtEndOfYear IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );

                // The built document is turned into a chart template and registered as the Default
                // session template.
                Document template = dh.getDocument( application );
                Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );

            } catch ( DuplicateValueException ex ) {
                application.log( ex );
            }

    }

    /**
     * No global templates are created; the line template is registered per session only.
     */
    @Override
    public void createGlobalTemplates() {

    }
}
