package de.norvovex.modules.staffTransfer;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.util.QueryUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SortedMap;

/**
 * Helpers for staff transfer employees (contract type "AU"): extra hours on days off, vacation
 * entitlement and project team checks.
 */
public class StaffTransferUtils {


    public static final String AU = "AU"; // == Arbeitnehmerüberlassung
    public static final String VACATION = "vacation";
    public static final String SICKNESS = "sickness";
    public static final String BANK_HOLIDAY = "holiday";
    /**
     * Months are treated as a flat 30 days, so a "year" in the entitlement math is 360 days.
     */
    public static final int DAYS_IN_MONTH = 30;
    public static final int MONTHS_IN_YEAR = 12;


    /** Berechnet, wie viele Stunden AU-Mitarbeitenden zu ihrer Sollarbeitszeit hinzugerechnet werden müssen, falls
     * sie an einem Feiertag frei haben, krank sind oder einen Urlaubstag haben.
     * Die Schätzung beruht auf der Anwesenheit in den letzten x Wochen.
     * @return Geschätzte Arbeitszeit, welche pro Tag hinzugerechnet werden kann. */
    public static double calculateAdditionalTime( Document employee, DateTime date,
        double hoursDay, DateTime dateHired ) {
        double addTime = 0.0;
        // Without the module the result is always 0.0, so callers can add it unconditionally.
        if( Server.getServer().hasModule( "StaffTransfer" ) ) {
            // Hole Modul-Config
            StaffTransferModule module
               = (StaffTransferModule)Server.getServer().getModule( "StaffTransfer" );
            DocumentBasedStaffTransferConfig config = (DocumentBasedStaffTransferConfig)module.getConfig();
            Document config_doc = config.getDocument();
            if( config_doc != null ) {
                // Hole den aktuellen Vertrag des Mitarbeiters
                Employee employeeUtil = new Employee( employee );
                Document contract = employeeUtil.getContract( date );
                // Berechne nur für AU-Mitarbeitende
                if( contract != null && contract.hasValue( "StaffContractType" ) 
                    && !contract.getValue( "StaffContractType" ).isNull()
                    && contract.stringValue( "StaffContractType" ).equals( AU ) ) {
                    Application application = employee.getApplication();
                    // The same config value acts both as the minimum number of project weeks and
                    // as the look-back window in weeks.
                    int minWeeks = config_doc.intValue( "WeeksEmployed" );
                    Document project = getProject( application, employee, date );
                    // Berechne nur Mitarbeitende, die schon länger als x Wochen im Überlassungsprojekt sind
                    boolean employedForWeeks
                        = employedForNumberOfWeeks( minWeeks, date, employee, project );
                    if( employedForWeeks ) {
                        // Ermittle den Grund der Ausfallzeit an diesem Tag, also ob Urlaub, Krankheit oder
                        // ein Feiertag vorliegt
                        String type = determineDayType( application, date, employee, project );
                        if( type != null ) {
                            if( type.equals( BANK_HOLIDAY ) ) {
                                // Feiertag:
                                // Stunden an demselben Wochentag in den letzten x Wochen / Zahl dieser Arbeitstage
                                //   ./. Normalarbeitszeit
                                double normalHoursDay = 8.0;
                                double[] temp = getWeekDayPresencePastProductiveDays(
                                    application, date, employee.createDocumentLink(), minWeeks );
                                double presentTime = temp[0];
                                double productiveDays = temp[1];
                                // No present days in the window gives no addition instead of a
                                // division by zero.
                                if( productiveDays != 0 ) {
                                    // Example: 32 hours over 4 matching weekdays gives 8.0 - 8.0 =
                                    // 0; 36 hours gives 1.0. The result can be negative.
                                    addTime = (presentTime / productiveDays) - normalHoursDay;
                                }
                            } else if( type.equals( VACATION ) ) {
                                // Urlaubstag:
                                // Stunden in den letzten x Wochen bis einschließlich des Tages / Zahl der Arbeitstage
                                //   ./. Sollstunden des Tages
                                double[] temp = getPresencePast( application, date, employee.createDocumentLink(), minWeeks );
                                double presentTime = temp[0];
                                double productiveDays = temp[1];
                                if( productiveDays != 0 ) {
                                    // Example: 180 hours over 20 days with hoursDay 8 gives 9.0 -
                                    // 8.0 = 1.0.
                                    addTime = (presentTime / productiveDays) - hoursDay; 
                                }
                            } else if( type.equals( SICKNESS ) ) {
                                // Krankheitstag:
                                // Stunden an demselben Wochentag in den letzten x Wochen / x
                                //   ./. Sollstunden des Tages
                                double presentTimePast =
                                   getWeekDayPresencePastProductiveDays(
                                       application, date, employee.createDocumentLink(), minWeeks )[0];
                                // Sickness divides by the number of weeks, not by present days, so
                                // weeks without attendance lower the average.
                                if( minWeeks != 0 ) {
                                    // Example: 24 hours over minWeeks 4 with hoursDay 8 gives 6.0
                                    // - 8.0 = -2.0.
                                    addTime = (presentTimePast / minWeeks) - hoursDay;
                                }
                            }
                        }
                    }
                }
            }
        }
        return addTime;
    }


    /** Untersucht, ob ein Tag für einen Mitarbeitenden ein Urlaub-, Krankheits- oder Feiertag ist und
     * liefert den passenden String zurück
     * ("sickness", "vacation", "holiday", oder null, wenn es kein freier Tag war). */
    private static String determineDayType( Application application, DateTime date,
        Document employee, Document project ) {
        // Untersuche, ob ein Eintrag in 'WorkingTime' für Urlaub oder Krankheit an diesem Tag existiert
        // --> bereite zunächst die verschiedenen Keys und DocumentLink-Objekte vor
        Value[] keysVac = new Value[ 3 ];
        // WorkingTime is keyed by employee link, date string and type; vacation and sickness
        // differ only in the third key.
        keysVac[ 0 ] = new Value( employee.createDocumentLink() );
        keysVac[ 1 ] = new Value( date.getDateString() );
        keysVac[ 2 ] = new Value( WorkingTimeType.HOLIDAY.toString() );
        Value[] keysSick = new Value[ 3 ];
        keysSick[ 0 ] = new Value( employee.createDocumentLink() );
        keysSick[ 1 ] = new Value( date.getDateString() );
        keysSick[ 2 ] = new Value( WorkingTimeType.SICKNESS.toString() );
        // Zugriffskontrolle für diese Abrufe abschalten
        DocumentLink linkVacation = new DocumentLink( "Default", "WorkingTime", keysVac );
        // Access control is turned off so the lookup does not depend on the current user's rights.
        linkVacation.setAccessControl( false );
        DocumentLink linkSickness = new DocumentLink( "Default", "WorkingTime", keysSick );
        linkSickness.setAccessControl( false );
        // Hole die WorkingTime-Einträge für Urlaub und Krankheit
        Document vacDoc = null;
        Document sickDoc = null;
        Document holidayDoc = null;
        try {
            // A failed lookup is ignored and counts as "no entry" for that type.
            vacDoc = application.getDocument( linkVacation, false );
        } catch( DatastoreException ex ){}
        catch( AccessException ex ){}
        try {
            sickDoc = application.getDocument( linkSickness, false );
        } catch( DatastoreException ex ){}
        catch( AccessException ex ){}
        // Leite den Fall aus den gefundenen Einträgen ab
        if( sickDoc != null ) {
            return SICKNESS;
        } else {
            if( vacDoc != null ) {
                return VACATION;
            }
        }
        // Untersuche, ob ein Feiertag-Eintrag vorliegt
        try {
            // Hole Filiale des Mitarbeiters, die Filiale des Projekts hat Vorrang
            String filiale = employee.stringValue( "Filiale" );
            // The project's branch overrides the employee's branch when the project has one set.
            if( project.hasValue( "Filiale" ) && !project.getValue( "Filiale" ).isNull() ) {
                filiale = project.stringValue( "Filiale" );
            }
            // Mache zwei Values für die Keys
            Value[] keysHoliday = new Value[ 2 ];
            keysHoliday[ 0 ] = new Value( date.getDateString() );
            keysHoliday[ 1 ] = new Value( filiale );
            // Holiday documents are keyed by date string and branch, so a holiday only applies to
            // its own branch.
            DocumentLink linkBHoliday = new DocumentLink( "Default", "Holyday", keysHoliday );
            // Hole das Document über den DocumentLink
            linkBHoliday.setAccessControl( false );
            holidayDoc = application.getDocument( linkBHoliday );
        } catch( DatastoreException ex ) {} catch( AccessException ex ) {}
        // Ein Feiertag zählt nur, wenn er auf einen Wochentag fällt
        if( holidayDoc != null && date.get( Calendar.DAY_OF_WEEK ) != Calendar.SATURDAY
                               && date.get( Calendar.DAY_OF_WEEK ) != Calendar.SUNDAY ) {
            return BANK_HOLIDAY;
        }
        return null;
    }


    /**
     * Returns the branch of the employee's staff transfer project on the given date, or null if
     * the contract is not "AU" or no project or branch is found.
     */
    public static String getProjectFiliale( Document employee, DateTime date,
        EmployeeContractCache contractCache, SortedMap<DateTime, Document> projectsCache ) {
        String filiale = null;
        // get Employee
        Application application = employee.getApplication();
        Employee employeeUtil = new Employee( employee );
        // get Contract for date
        Document contract = null;
        try {
            // A failed contract lookup is logged and treated as no contract, which leads to a null
            // result.
            contract = Employee.getContractFromCache( contractCache, employeeUtil, date );
        } catch( DatastoreException ex ) {
            application.log( ex );
        }
        // get the StaffContractType from the contract
        String staffContractType = null;
        if( contract != null && contractCache.useAUFeature( application ) ) {
            staffContractType = contract.stringValue( "StaffContractType" );
        }
        // check if the StaffContractType equals to "AU"
        if( StringUtils.equal( staffContractType, AU, true, true, false ) ) {
            Document project = Employee.getProjectFromCache( projectsCache, date );
            // there is no project in the cache
            if( project == null ) {
                // get Project for date
                project = getProject( application, employee, date );
                // check if project needs to be put in the cache
                if( project != null ) {
                    // get StartDate of the project
                    DateTime dateBegin = null;
                    if( !project.getValue( "ProjectBeginDatePlanning" ).isNull() ) {
                        dateBegin = project.dateValue( "ProjectBeginDatePlanning" );
                    }
                    // add project to the cache at beginning date
                    if( dateBegin != null && projectsCache != null ) {
                        // The cache is keyed by project begin date, so a later lookup for any date
                        // in the project can find it; without a begin date nothing is cached.
                        projectsCache.put( new DateTime( dateBegin ), project );
                    }
                }
            }
            // get the Filiale of the project
            if( project != null
             && project.hasValue( "Filiale" ) && !project.getValue( "Filiale" ).isNull() ) {
                filiale = project.stringValue( "Filiale" );
            }
        }
        return filiale;
    }


    /**
     * Returns the earliest-starting staff transfer project running on date with the employee in
     * its team, or null if there is none or the Project template has no StaffTransfer field.
     */
    private static Document getProject( Application application, Document employee, DateTime date ) {
        Document project = null;
        // get ProjectTemplate
        DocumentTemplate proTemp = application.getTemplate( "Project" );
        // check if the StaffTransfer-Feature is activated on this company
        if( proTemp.hasValue( "StaffTransfer" ) ) {
            // Suche Überlassungsprojekte, die an diesem Tag laufen und den Mitarbeitenden im Team haben
            Query query = new Query();
            query.setDocumentType( "Project" );
            query.setAccessControl( false );
            query.add( Query.exp( "ProjectBeginDatePlanning",
                "<=", new Value( date ) ) );
            query.add( Query.exp( "ProjectEndDatePlanning",
                ">=", new Value( date ) ) );
            query.add( Query.exp( "ProjectTeam",
                "contains", new Value( employee.createDocumentLink() ) ) );
            query.add( Query.exp( "StaffTransfer",
                "=", new Value( true ) ) );
            // für Performance-Beschleunigung nur diese Felder (bei nur Zugriff auf diese im Code!)
            query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Filiale" ) );
            query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "ProjectBeginDatePlanning" ) );
            // Ordnet die Ergebnisse
            query.sort( "ProjectBeginDatePlanning", true );
            // Führt die Abfrage aus
            CollectionDocument projects = application.performQuery( query );
            // Prüfe, ob die Query Dokumente liefert und speichere das erste ab
            if( projects.getDocumentCount() > 0 ) {
                // Because of the ascending sort, the project with the earliest begin date wins
                // when several overlap.
                project = projects.getDocument( 0 );
            }
        }
        return project;
    }


    private static boolean employedForNumberOfWeeks( int minWeeks, DateTime date,
        Document employee, Document project ) {
        if( project != null ) {
            DateTime dateHired = project.dateValue( "ProjectBeginDatePlanning" );
            // A project starting on the date itself or later never counts.
            if( dateHired != null && dateHired.compare( date ) < 0 ) {
                // Berechne zwischen dem Projektbeginn und dem jetzigen Tag die Wochen
                long spanDays = dateHired.daysUntil( date );
                long spanWeeks = spanDays / 7;
                // Strictly greater: with minWeeks 4, 28 days (4 weeks) is not enough; 35 days is.
                if( spanWeeks > minWeeks ) {
                    return true;
                }
            }
        }
        return false;
    }


    /** Anwesenheitsstunden an demselben Wochentag in den letzten <param>weeks</param> Wochen
     * und die Zahl dieser Tage mit Anwesenheit.
     * @return ([0] = Arbeitszeit in Stunden, [1] = Zahl der Arbeitstage). */
    public static double[] getWeekDayPresencePastProductiveDays( Application application,
                                                                 DateTime date,
                                                                 DocumentLink employeeLink,
                                                                 int weeks ) {
        double presentTime        = 0.0;
        double productiveDays     = 0.0;
        // Baue für die Arbeitszeiten eine Query
        Query query = new Query();
        query.setDocumentType( "WorkingTime" );
        query.setAccessControl( false );
        query.add( Query.exp( "Presence", "=",
            new Value( WorkingTimeType.PRESENT.toString() ) ) );
        query.add( Query.exp( "Employee", "=",
            new Value( employeeLink ) ) );
        // für jede Woche, die im Wochen-Range ist, baue eine Expression
        QueryExpression[] exp = new QueryExpression[ weeks ];
        for( int week = 0; week < weeks; week++ ) {
            DateTime copy = new DateTime( date );
            // Week 0 is one week back: for weeks 3 the dates are date-7, date-14 and date-21.
            copy.add( Calendar.WEEK_OF_YEAR, -(week + 1) );
            exp[ week ] = Query.exp( "Date", "=", new Value( copy ) );
        }
        // The per-week conditions are OR-combined into one expression.
        query.add( new QueryExpression( false, exp ) );
        CollectionDocument times = application.performQuery( query );
        // Durchlaufe die Dokumente darin
        for( int i = 0; i < times.getDocumentCount(); i++ ) {
            Document wt_doc = times.getDocument( i );
            // Erhöhe die Zeit und die verfügbaren Tage
            double time = wt_doc.doubleValue( "Duration" );
            // Entries with zero or negative duration count neither as time nor as a day.
            if( time > 0.0 ) {
                productiveDays++;
                presentTime += time;
            }
        }
        double[] result = { presentTime, productiveDays };
        return result;
    }


    /** Anwesenheit in den letzten <param>weeks</param> Wochen bis einschließlich <param>date</param>.
     * @return ([0] = Arbeitszeit in Stunden, [1] = Zahl der Arbeitstage). */
    public static double[] getPresencePast( Application application, DateTime date, DocumentLink employeeLink, int weeks ) {
        double presentTime    = 0.0;
        double productiveDays = 0.0;
        Query query = new Query();
        query.setDocumentType( "WorkingTime" );
        query.setAccessControl( false );
        query.add( Query.exp( "Presence", "=",
            new Value( WorkingTimeType.PRESENT.toString() ) ) );
        query.add( Query.exp( "Employee", "=",
            new Value( employeeLink ) ) );
        // Both bounds are inclusive, so the window spans weeks*7+1 days including date.
        query.add( Query.exp( "Date", "<=", new Value( date ) ) );
        DateTime copy = new DateTime( date );
        copy.add( Calendar.WEEK_OF_YEAR, -weeks );
        query.add( Query.exp( "Date", ">=", new Value( copy ) ) );
        CollectionDocument wts = application.performQuery( query );
        // Summiere alle Zeiten und Tage im Zeitraum
        for( int i = 0; i < wts.getDocumentCount(); i++ ) {
            Document wt_doc = wts.getDocument( i );
            // Erhöhe die Zeit und die verfügbaren Tage
            double time = wt_doc.doubleValue( "Duration" );
            if( time > 0.0 ) {
                productiveDays++;
                presentTime += time;
            }
        }
        double[] result = { presentTime, productiveDays };
        return result;
    }


    /**
     * Scales days from a six-day week to the number of weekdays with planned time in the contract.
     */
    public static double holidayReduction( Document contract, int days, DateTime dateHired, DateTime calculationDate ) {
        int standardWeekDays = 6;
        int workingDaysInWeek = 0;
        if( contract != null ) {
            // Zero or negative days are returned unchanged.
            if( days > 0.0 ) {
                if( dateHired.compare( calculationDate ) < 0 ) {
                    for( int i = 0; i < contract.size(); i++ ) {
                        DocumentField field = contract.getField( i );
                        // Each field whose name starts with "PlannedTime" and has a positive value
                        // counts as one working weekday.
                        if( field.getName().startsWith( "PlannedTime" ) && contract.doubleValue( i ) > 0.0 ) {
                            workingDaysInWeek++;
                        }
                    }
                }
                // Integer division truncates first: 20 days with 5 working days gives (20/6)*5 =
                // 15, not 16. If dateHired is not before calculationDate the count stays 0 and the
                // result is 0.
                days = (days / standardWeekDays) * workingDaysInWeek;
            }
        }
        return days;
    }


    public static int getVacationEntitlement( Application application, Document employee, DateTime calculationDate ) {
        int entitlement = 0;
        Employee empUtil = new Employee( employee );
        Document contract = empUtil.getContract( calculationDate );
        // The calculation begin is used as the hiring date; entitlement is 0 if it is missing or
        // not before calculationDate.
        DateTime dateHired = empUtil.getCalculationBegin( null, true );
        if( contract != null ) {
            if( dateHired != null && dateHired.compare( calculationDate ) < 0 ) {
                double contractDays = 0;
                // YearlyVacation is preferred; TotalVacation is used only when YearlyVacation is
                // empty.
                if( !contract.getValue( "YearlyVacation" ).isNull() ) {
                    contractDays = contract.doubleValue( "YearlyVacation" );
                } else if( !contract.getValue( "TotalVacation" ).isNull() ) {
                    contractDays = contract.doubleValue( "TotalVacation" );
                }
                if( contractDays > 0.0 ) {
                    DateTime yearMiddle = application.getLocalTime().now();
                    // Default middle of the year is June 1 of the current year (Calendar months
                    // count from 0).
                    yearMiddle.set( Calendar.MONTH, 5 );
                    yearMiddle.set( Calendar.DATE, 1 );
                    yearMiddle.setMidnight( false );
                    int waitingPeriodMonths = 6;
                    int minEntitlementDays = 20;
                    StaffTransferModule module
                        = (StaffTransferModule)Server.getServer().getModule( "StaffTransfer" );
                    DocumentBasedStaffTransferConfig cfg = (DocumentBasedStaffTransferConfig)module.getConfig();
                    Document config = cfg.getDocument();
                    // With a config document, all three defaults are replaced by its values.
                    if( config != null ) {
                        yearMiddle = config.dateValue( "WaitingPeriodEnd" );
                        waitingPeriodMonths = config.intValue( "WaitingPeriod" );
                        minEntitlementDays = config.intValue( "MinimalHolidays" );
                    }
                    int daysSinceHiring = (int)dateHired.daysTill( calculationDate );
                    // Waiting period: pro rata of the minimum. Example: 100 days gives 3 months,
                    // 20/12*3 = 5.0 → 5 days.
                    if( daysSinceHiring < (DAYS_IN_MONTH * waitingPeriodMonths) ) {
                        int months = new Value( daysSinceHiring/DAYS_IN_MONTH ).intValue();
                        double part = (double)minEntitlementDays/MONTHS_IN_YEAR;
                        entitlement = (int)Value.round( part * months, 0 );
                    } else {
                        int fullYear = DAYS_IN_MONTH * MONTHS_IN_YEAR;
                        if( daysSinceHiring > fullYear ) {
                            // After a full 360-day year only the months into the current year
                            // count: 400 days gives 40 days, one month.
                            daysSinceHiring = daysSinceHiring % fullYear;
                        }
                        int monthsCompleted = new Value( daysSinceHiring/DAYS_IN_MONTH ).intValue();
                        if( monthsCompleted != 0 ) {
                            double part = contractDays/MONTHS_IN_YEAR;
                            // Example: 30 contract days and 7 months gives 2.5*7 = 17.5, rounded
                            // to 17 or 18 by Value.round.
                            entitlement = (int)Value.round( part * monthsCompleted, 0 );
                        }
                        // After the year-middle date the entitlement is raised to at least the
                        // minimum days.
                        if( yearMiddle.compare( calculationDate ) < 0 ) {
                            if( entitlement < minEntitlementDays ) {
                                entitlement = minEntitlementDays;
                            }
                        }
                    }
                }
            }
        }
        return entitlement;
    }


    /** Checks whether all team members of this project fulfill conditions.
     * @return One message per validation. */
    public static String[] checkProjectValidity( Document project ) {
        String[] result = null;
        // These messages will be returned as an array
        List<String> messages = new ArrayList<>();
        Application application = project.getApplication();
        // Only check projects with staff transfer enabled
        if( Server.getServer() != null && Server.getServer().hasModule( "StaffTransfer" ) ) {
            if( project.hasValue( "StaffTransfer" ) && project.booleanValue( "StaffTransfer" ) ) {
                // Load Project Team
                ValueList team = project.collectionValue( "ProjectTeam" );
                for( int empIndex = 0; empIndex < team.size(); empIndex++ ) {
                    // Check whether it really is an AU employee
                    DocumentLink link = team.get( empIndex ).documentLinkValue();
                    // Access control is off so every team member is checked regardless of the
                    // caller's rights.
                    link.setAccessControl( false );
                    try {
                        Document employee = application.getDocument( link );
                        if( employee != null ) {
                            boolean isAUEmployee = false;
                            Employee empUtil = new Employee( employee );
                            CollectionDocument contracts = empUtil.getContracts();
                            // An employee counts as AU if any contract, at any date, has type
                            // "AU".
                            for( int c = 0; c < contracts.getDocumentCount(); c++ ) {
                                Document contract = contracts.getDocument( c );
                                if( contract != null && contract.hasValue( "StaffContractType" )
                                    && !contract.getValue( "StaffContractType" ).isNull()
                                    && contract.stringValue( "StaffContractType" ).equals( AU ) ) {
                                    isAUEmployee = true;
                                }
                            }
                            if( !isAUEmployee ) {
                                // Add message to result
                                messages.add( new LocalizedString( "Validity",
                                    "Employee $0 is not an transferrable employee and should not be a team member",
                                    employee.getDisplayName( false ) ).toString( application ) );
                            } else {
                                // Build query on other staff transfer projects than this one
                                Query query = new Query();
                                query.setAccessControl( false );
                                query.setDocumentType( "Project" );
                                query.add( Query.exp( "ProjectTeam" , "contains",
                                    new Value( employee.createDocumentLink() ) ) );
                                // Projects sharing this project's TopProject are excluded, so
                                // subprojects of the same tree do not trigger a warning.
                                query.add( Query.exp( "TopProject", "!=", project.getValue( "TopProject" ) ) );
                                query.add( Query.exp( "StaffTransfer", "=", new Value( true ) ) );
                                DateTime start = project.dateValue( "ProjectBeginDatePlanning" );
                                DateTime end = project.dateValue( "ProjectEndDatePlanning" );
                                QueryExpression exp = QueryUtils.getIntervalQuery(
                                    start, end, "ProjectBeginDatePlanning", "ProjectEndDatePlanning" );
                                // Restrict to projects overlapping this project's period
                                if( exp != null ) {
                                    query.add( exp );
                                }
                                CollectionDocument otherProjects = application.performQuery( query );
                                // Any overlapping project yields a message
                                if( otherProjects.getDocumentCount() > 0 ) {
                                    // Add message to result
                                    messages.add( new LocalizedString( "Validity",
                                        "Employee $0 is team member in another project while being deployed in this one",
                                        employee.getDisplayName( false ) ).toString( application ) );
                                }
                            }
                        }
                    } catch( DatastoreException ex ){
                        application.log( ex );
                    } catch( AccessException ex ){}
                }
            }
        }
        // Deliver messages as String[] of warnings (null if there are no warnings)
        int max = messages.size();
        if( max > 0 ) {
            result = new String[ max ];
            for( int i = 0; i < max; i++ ) {
                result[ i ] = messages.get( i );
            }
        }
        return result;
    }


}
