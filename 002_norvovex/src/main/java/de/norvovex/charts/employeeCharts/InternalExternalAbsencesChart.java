/*
 * Builds one report row per employee for a chart period, covering planned, booked, absent,
 * flexible and vacation time, utilization and billed hours, and optionally overtime, travel costs
 * and extra presence columns from configuration. evaluate stores the Start and End parameters and
 * the unpaid-leave setting in fields, picks the employees, and calls fillReportDocuments.
 * fillReportDocuments first runs bulk passes over time trackings, working times, invoice lines and
 * configured presences into maps keyed by employee link. It then reads those maps while it builds
 * each row, adding per-employee queries where no bulk pass exists. The rows are rendered through a
 * report definition whose template createTemplates builds from text field descriptions, with
 * optional columns switched by the show flags set in the constructors. begin, end and unpaidLeave
 * must be set by evaluate before any helper that reads them runs.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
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
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimePeriods;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Holiday;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.config.ProjectileDefault;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeTimeAccountChange;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.tracking_2.util.TimeBitUtils;
import de.norvovex.util.InvalidDateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Chart with jobs booked for/by employees. Time, billed, utilization.
 * 
 */
public class InternalExternalAbsencesChart
    extends AbstractReportBasedChart
{
    /**
     * Document type of every row document and of the session template registered by
     * createTemplates; evaluate looks up the report definition under the same literal name, so
     * both must stay in step if either is renamed.
     */
    private final static String chartDocumentType = "InternalExternalProjectTimes";

    /**
     * Chart period taken from the Start and End parameters in evaluate. The query helpers that
     * take no date arguments read these fields directly, so they must be set before
     * fillReportDocuments runs; both ends are inclusive in their date filters.
     */
    private DateTime begin, end;

    /**
     * When true the SpareTimeCompensation column receives hours, otherwise days; only the
     * constructor that takes a name can switch it on.
     */
    protected boolean showAbsencesInHours = false;

    /**
     * When true each row gets DailyTravelExpenses and TravelCosts from getDailyTravelCosts, and
     * the template built in the constructor gets the matching columns.
     */
    protected boolean showTravelExpenses = false;

    /**
     * When true each row gets OvertimeAllowance from getOverTime, and the template gets that
     * column.
     */
    protected boolean showOvertime = false;

    /**
     * Presence value counted as unpaid leave, copied from the settings at the start of evaluate
     * and compared against each working time's Presence in getAndSortWorkingTimes; a working time
     * is only counted as unpaid leave after evaluate has filled it.
     */
    private String unpaidLeave;
    
    /**
     * Source of the EmployeeChartAdditional configuration document read by both constructors.
     */
    private ConfigDatastore configDatastore;

    private Document configDocument; // EmployeeChartAdditional

    /**
     * Presence names configured under AdditionalFields. Each name is summed separately by
     * getAndSortAdditionalWorkingTimes and written into two extra row columns; the field stays
     * null when the configuration document or its field is missing, which switches the whole
     * feature off.
     */
    private ValueList fList;
    
    /**
     * Leaves every application-dependent field unset and fList null, so an instance made this way
     * reads and writes no extra presence columns.
     */
    public InternalExternalAbsencesChart()
    {
    }


    /**
     * Creates the chart under the name InternalExternalAbsences with all three show flags left at
     * false, so its template has no overtime or travel columns and spare-time compensation is
     * reported in days.
     */
    public InternalExternalAbsencesChart(Application application)
    {
        super(application, "InternalExternalAbsences");
        this.configDatastore = application.getComponentOfType(ConfigDatastore.class);
        this.configDocument = configDatastore.getConfigDocument("EmployeeChartAdditional", "Default");
        if (configDocument != null)
        {
            // Both checks are needed: hasValue covers a configuration document without the field,
            // isNull covers a field that is present but holds no value; either case leaves fList
            // null.
            if (configDocument.hasValue("AdditionalFields")
                && !configDocument.getValue("AdditionalFields").isNull())
            {
                fList = configDocument.collectionValue("AdditionalFields");
            }
        }
        // Builds and registers the session template now, with the flag values still at their false
        // defaults.
        createTemplates(application, showOvertime, showTravelExpenses);

    }


    /**
     * Creates a chart under the given name; any name other than InternalExternalProjectTimes turns
     * on hours for spare-time compensation, the overtime column and the travel columns.
     */
    public InternalExternalAbsencesChart(Application application, String name)
    {
        super(application, name);

        // all optional columns are shown for charts other than the basic one
        if (! name.equals("InternalExternalProjectTimes"))
        {
            showAbsencesInHours = true;
            showOvertime = true;
            showTravelExpenses = true;
        }
        // Same configuration lookup as the single-argument constructor, filling fList only when
        // AdditionalFields holds a value.
        this.configDatastore = application.getComponentOfType(ConfigDatastore.class);
        this.configDocument = configDatastore.getConfigDocument("EmployeeChartAdditional", "Default");
        if (configDocument != null)
        {
            if (configDocument.hasValue("AdditionalFields")
                && !configDocument.getValue("AdditionalFields").isNull())
            {
                fList = configDocument.collectionValue("AdditionalFields");
            }
        }
        // Runs after the flags are set so the template defines exactly the optional columns that
        // fillReportDocuments will fill for this instance.
        createTemplates(application, showOvertime, showTravelExpenses);
    }


    /**
     * Builds and renders the report for one parameter set. Returns true once at least one row
     * exists, even when rendering threw, in which case result is marked invalid and carries the
     * exception message; returns false with a No data found message when no row was produced.
     */
    public boolean evaluate(Document parameters, ChartResult result)
    {
        // Set first because fillReportDocuments and every query helper it calls read begin and end
        // from these fields.
        begin = parameters.dateValue("Start");
        end = parameters.dateValue("End");

        // Stored here because getAndSortWorkingTimes compares it against the Presence of each
        // working time record.
        this.unpaidLeave = projectile.getSettings().getUnpaidLeave();

        // The filter applies the employee chart configuration to the parameters and returns the
        // selected source documents grouped by document type.
        ChartInputDataFilter filter = new ChartInputDataFilter(application,
            new EmployeeChartFilter(application),
            Fullname.fullname("./config/charts/EmployeeChart.xml"));
        Map<String, CollectionDocument> data = filter.getSourceData(parameters, false);
        // When the filter returns no Employee collection, every active employee is queried
        // instead, sorted descriptively like the filtered list in the other branch.
        CollectionDocument employees = data.get("Employee");
        if (employees == null)
        {
            Query q = new Query();
            q.setDocumentType("Employee");
            q.add(Query.exp("Active", "=", new Value(true)));
            q.setSorting(new DescriptiveSorting(application));
            employees = application.performQuery(q);
        }
        else
        {
            // Sorts the collection in place so the report rows follow the descriptive order of the
            // employees.
            employees.getCollection().sort(application.getDescriptiveSorting());
        }

        // One row per employee that passes the reading-rights check; when no row results, control
        // falls through to the No data found branch at the end.
        CollectionDocument reportData = fillReportDocuments(employees);

        // The definition is always looked up under the basic chart's name, whatever name this
        // instance was created with.
        ReportDefinition reportDefinition = getReportDefinition("InternalExternalProjectTimes",
            chartParameters);

        if (reportData.getDocumentCount() > 0)
        {
            // set template from any of the documents to report definition
            Document line = reportData.getDocument(0);
            // All rows share one document type, so the first row's template stands for all of
            // them; createChartTemplate builds one from that row when it carries none.
            DocumentTemplate template = line.getTemplate();
            if (template == null)
            {
                template = createChartTemplate(line);
            }
            reportDefinition.setTemplate(template);

            // set characteristics for report
            OutputFormat format = OutputFormat.DEFAULT;
            try
            {
                // A Display value of CHART is mapped back to DEFAULT, so this chart always renders
                // as a report; a format name that cannot be resolved is logged and also falls back
                // to DEFAULT.
                if (!parameters.getValue("Display").isNull())
                {
                    format = OutputFormat.forName(parameters.stringValue("Display"));
                    if (format == OutputFormat.CHART)
                    {
                        format = OutputFormat.DEFAULT;
                    }
                }
            }
            catch (ClassNotFoundException ex)
            {
                application.log(ex);
                format = OutputFormat.DEFAULT;
            }

            // set output directory
            String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
            // Only the first of the downloadable directories receives the generated files.
            String outputDirectory = fileNames[0];

            String urlBase = null;
            // Links in the report are based on the servlet URL when running as a servlet
            // application, otherwise on the ApplicationURL system property.
            if (application instanceof ServletApplication)
            {
                urlBase = ((ServletApplication) application).getServletURL();
            }
            else
            {
                urlBase = "" + application.getSystemProperty("ApplicationURL");
            }

            try
            {
                Report report = Report.createReport(reportDefinition, reportData, format, urlBase,
                    parameters);

                // create parameter info, including html stylesheet
                TokenStream parameterInfo = new TokenStream();
                // The default parameter info is written into the stream first, so it comes before
                // any footer content taken from the report definition.
                ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

                // add parameter info to report footer
                Block reportFooter = report.getReportFooter();
                if (reportFooter != null)
                {
                    // The definition's own footer is evaluated and appended to the same token
                    // stream, which then replaces the footer, so the final footer holds both
                    // parts.
                    reportFooter.evaluate(null).flush(parameterInfo);
                }
                report.setReportFooter(parameterInfo);

                // generate and add chart files to result
                result.addFiles(report.generate(outputDirectory));

            }
            catch (ParseException ex)
            {
                // All four exception types are handled alike: logged, result marked invalid and
                // the message shown, while the method still returns true below.
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
            catch (ApplicationException ex)
            {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
            catch (IOException ex)
            {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
            catch (BaseException ex)
            {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }

            return true;
        }

        // Reached only when no employee produced a row.
        result.setValid(false);
        result.setErrorMessage(new LocalizedString("System", "No data found"));
        return false;
    }


    /**
     * Builds one row document per readable employee. The four bulk helpers run once before the
     * loop and return maps keyed by employee link; the loop only looks values up, keeping zero for
     * employees without entries, and adds per-employee queries for flex time, vacation, paid-off
     * time, travel, overtime and units.
     */
    protected CollectionDocument fillReportDocuments(CollectionDocument employees)
    {
        CollectionDocument result = new CollectionDocument(application, false);

        Date beginDate = begin.getTime();
        Date endDate = end.getTime();

        // Shared cache for planned working time lookups, passed both to the planned-time sum per
        // employee and to the working time helpers.
        ComputationCache computationCache = ComputationCache.getInstance(application);

        DailyTrackedTimeSettings settings = application
            .getComponentOfType(DailyTrackedTimeSettings.class);

        // Array positions are fixed by getAndSortTimeTrackings: external, internal, assessable,
        // then the per-day period total, all in hours.
        Map[] timeTrackingsMap = getAndSortTimeTrackings(employees);
        Map externalTimes = timeTrackingsMap[0];
        Map internalTimes = timeTrackingsMap[1];
        Map assessableTimes = timeTrackingsMap[2];
        Map jobSumTimes = timeTrackingsMap[3];

        // Positions follow the resultMap order in getAndSortWorkingTimes; each map value is a
        // two-element array of days then hours.
        Map[] workingTimesMap = getAndSortWorkingTimes(employees, computationCache);
        Map vacationMap = workingTimesMap[0];
        Map specialVacationMap = workingTimesMap[1];
        Map spareTimeCompensationMap = workingTimesMap[2];
        Map unpaidLeaveMap = workingTimesMap[3];
        Map sicknessMap = workingTimesMap[4];
        Map allPresentMap = workingTimesMap[5];

        // Billed hours are gathered for every employee found on billed invoice lines, not only
        // those in this chart; the loop reads just its own employees' entries.
        Map billedTimeMap = getBilledTime();

        // Empty when no AdditionalFields are configured; otherwise maps each employee link to a
        // map from presence name to a pair of hours and days.
        Map additionalWorkingTimesMap = getAndSortAdditionalWorkingTimes(employees, computationCache);
               
        for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++)
        {
            Document employeeDoc = employees.getDocument(employeeIndex);

            //
            // Check for reading rights on employee when param ReadingRightsRequired == TRUE
            //
            boolean requiresReadingRights = projectile.getDefault().getEmployeeChartRequiresReadingRights();
            boolean skipDocumentBecauseOfReadingRightsViolation = false;
            if (requiresReadingRights)
            {
                // With the reading-rights setting on, employees whose access level on their own
                // document is below 2 produce no row at all.
                if (employeeDoc.getAccess() < 2)
                {
                    skipDocumentBecauseOfReadingRightsViolation = true;
                }
            }
            
            if (skipDocumentBecauseOfReadingRightsViolation == false)
            {
                // This link is the key into every map built above, so it must equal the links
                // those helpers stored for the same employee.
                DocumentLink employeeLink = employeeDoc.createDocumentLink();
                
                // Row documents use the template registered by createTemplates under
                // chartDocumentType, so only fields defined there can be filled reliably.
                Document lineDoc = application.createDocument(chartDocumentType);
    
                lineDoc.setValue("Employee", employeeDoc.createDocumentLink());
                lineDoc.setValue("Filiale", employeeDoc.getValue("Filiale"));
                lineDoc.setValue("Department", employeeDoc.getValue("Department"));
    
                double flexTimeBefore = 0.0;
                double flexTimeOnBegin = 0.0;
                double vacationEntitlementBefore = 0.0;
                double estimatedTime = 0.0;
                double externalJobTime = 0.0;
                double internalJobTime = 0.0;
                double jobSumTime = 0.0;
                double miscVacations = 0.0;
                // Each absence array defaults to zero days and hours; when the employee has a map
                // entry, that stored array replaces the default instead of being copied into it.
                double spareTimeCompensation[] = new double[2];
                double averageVacationInterval = 0.0;
                double averageVacationIntervalOld = 0.0;
                // index 0: days, index 1: hours
                double actualVacationInterval[] = new double[2];
                double specialVacationInterval[] = new double[2];
                double unpaidLeaveInterval[] = new double[2];
                double sicknessInterval[] = new double[2];
                double allPresentInterval[] = new double[2];
                double assessableTimeInterval = 0.0;
                double vacationEntitlementAfter = 0.0;
    
                double diffVacation = 0.0;
                double diffVacationOld = 0.0;
    
                double diffWorkTime = 0.0;
                double flexTimeAfter = 0.0;
                double billedTimeInterval = 0.0;
                double utilization = 0.0;
                double utilization766 = 0.0;
    
                // The day after end, used as the cut-off for the closing flex time and vacation
                // balances so the last day of the period falls before it.
                DateTime endInclusive = new DateTime(end);
                endInclusive.add(Calendar.DAY_OF_MONTH, 1);
    
                // Two views of the same employee document: empUtil serves union-contract, flex
                // time, holiday account, contract and yearly vacation lookups, employeeEntity the
                // planned working times and contract list.
                Employee empUtil = new Employee(employeeDoc);
    
                de.norvovex.pmkernel.Employee employeeEntity = new EmployeeDocument(employeeDoc);
    
                //
                // Gleitzeit (nur bei Tarifverträgen)
                //
    
                boolean unionContract = true;
    
                try
                {
                    // Flex time figures are computed only when the employee has a union contract
                    // at begin; if that check throws, the error is logged, the flag stays true and
                    // the figures are computed anyway.
                    if (! empUtil.isUnionContract(new DateTime(beginDate)))
                    {
                        unionContract = false;
                    }
                }
                catch (DatastoreException ex)
                {
                    application.log(ex);
                }
    
                if (unionContract)
                {
                    if (employeeDoc.hasValue("FlexibleTime"))
                    {
                        // Both opening balances start from the same stored FlexibleTime value;
                        // they differ only in which calculateFlexibleTime variant adds account
                        // changes to them.
                        flexTimeBefore = employeeDoc.doubleValue("FlexibleTime");
                        flexTimeOnBegin = employeeDoc.doubleValue("FlexibleTime");
    
                    }
    
                    // When DateEntryFlexibleTime is on or after begin, the stored base is reset to
                    // zero, so only the calculated account changes make up the opening balances.
                    if (employeeDoc.dateTimeValue("DateEntryFlexibleTime") != null)
                    {
                        DateTime lastBooking = employeeDoc.dateTimeValue("DateEntryFlexibleTime");
                        if (lastBooking.compare(begin) >= 0)
                        {
                            flexTimeBefore = 0.0;
                            flexTimeOnBegin = 0.0;
                        }
                    }
                    Vector taChanges = new Vector();
                    try
                    {
                        // Each returned account-change document adds its Amount; on a
                        // DatastoreException or an invalid date the list stays empty and the
                        // balance is the base alone.
                        taChanges = empUtil.calculateFlexibleTime(begin, true);
                    }
                    catch (DatastoreException ex)
                    {
                        application.log(ex);
                    }
                    catch (InvalidDateException ex)
                    {
                        // ignored
                    }
                    for (int i = 0; i < taChanges.size(); i++)
                    {
                        flexTimeBefore += ((Document) taChanges.elementAt(i)).doubleValue("Amount");
                    }
                    taChanges = new Vector();
                    try
                    {
                        // The three-argument variant with false as last argument feeds
                        // flexTimeOnBegin; apart from that argument it matches the call above.
                        taChanges = empUtil.calculateFlexibleTime(begin, true, false);
                    }
                    catch (DatastoreException ex)
                    {
                        application.log(ex);
                    }
                    catch (InvalidDateException ex)
                    {
                        // ignored
                    }
                    for (int i = 0; i < taChanges.size(); i++)
                    {
                        flexTimeOnBegin += ((Document) taChanges.elementAt(i)).doubleValue("Amount");
                    }
    
                    // The closing balance follows the same base rule, but against endInclusive, so
                    // a DateEntryFlexibleTime inside the period still keeps the stored base.
                    if (employeeDoc.hasValue("FlexibleTime"))
                    {
                        flexTimeAfter = employeeDoc.doubleValue("FlexibleTime");
                    }
    
                    if (employeeDoc.dateTimeValue("DateEntryFlexibleTime") != null)
                    {
                        DateTime lastBooking = employeeDoc.dateTimeValue("DateEntryFlexibleTime");
                        if (lastBooking.compare(endInclusive) >= 0)
                        {
                            flexTimeAfter = 0.0;
                        }
                    }
                    taChanges = new Vector();
                    try
                    {
                        taChanges = empUtil.calculateFlexibleTime(endInclusive, true);
                    }
                    catch (DatastoreException ex)
                    {
                        application.log(ex);
                    }
                    catch (InvalidDateException ex)
                    {
                        // ignored
                    }
                    for (int i = 0; i < taChanges.size(); i++)
                    {
                        flexTimeAfter += ((Document) taChanges.elementAt(i)).doubleValue("Amount");
                    }
                }
    
                //
                // Soll-Stunden
                //
    
                DateList dateList = employeeEntity.findPlannedWorkingTimes(projectile, beginDate,
                    endDate, computationCache, true, false,
                    de.norvovex.pmkernel.Employee.FindContract.ONLY_SUITABLE);
                // Planned hours from begin to end for suitable contracts; this is the target that
                // diffWorkTime is measured against and the EstimatedTimeInterval column.
                estimatedTime = dateList.sum(beginDate, endDate);
    
                //
                // Ist-Stunden
                //
    
                if (externalTimes.containsKey(employeeLink))
                {
                    // Map values are boxed Double hours; employees without trackings keep 0.
                    externalJobTime = ((Double) externalTimes.get(employeeLink)).doubleValue();
                }
                if (internalTimes.containsKey(employeeLink))
                {
                    internalJobTime = ((Double) internalTimes.get(employeeLink)).doubleValue();
                }
                if (jobSumTimes.containsKey(employeeLink))
                {
                    jobSumTime = ((Double) jobSumTimes.get(employeeLink)).doubleValue();
                }
    
                //
                // Abwesenheiten
                //
                if (spareTimeCompensationMap.containsKey(employeeLink))
                {
                    spareTimeCompensation = (double[]) spareTimeCompensationMap.get(employeeLink);
                }
                if (vacationMap.containsKey(employeeLink))
                {
                    actualVacationInterval = (double[]) vacationMap.get(employeeLink);
                }
                if (specialVacationMap.containsKey(employeeLink))
                {
                    specialVacationInterval = (double[]) specialVacationMap.get(employeeLink);
                }
                if (sicknessMap.containsKey(employeeLink))
                {
                    sicknessInterval = (double[]) sicknessMap.get(employeeLink);
                }
                if (unpaidLeaveMap.containsKey(employeeLink))
                {
                    unpaidLeaveInterval = (double[]) unpaidLeaveMap.get(employeeLink);
                }
                if (allPresentMap.containsKey(employeeLink))
                {
                    allPresentInterval = (double[]) allPresentMap.get(employeeLink);
                }
                if (additionalWorkingTimesMap.containsKey(employeeLink))
                {
                    // Each configured presence writes its hours to the sanitized field name and
                    // its days to the same name with _Pt appended, matching the column pair that
                    // createTemplates defines.
                    Map empMap = (Map) additionalWorkingTimesMap.get(employeeLink);
                    String presence = "";
                    if ((fList != null)&& (!fList.isNull()) )
                    {
                        Iterator itFields = fList.iterator();
                        while (itFields.hasNext())
                        {
                            presence = ((Value)itFields.next()).stringValue();
                            // The raw presence is the map key while the sanitized name is the
                            // field name; for example, a presence named Home Office is read under
                            // Home Office and written to Home_Office and Home_Office_Pt. A missing
                            // pair or element leaves the field unset.
                            String fName = handleCharactersXML(presence);
                            Double [] val=(Double [])empMap.get(presence);
                            if ((val!=null) && (val[0] != null) )
                            {
                                lineDoc.setValue(fName, val[0].doubleValue());
                            }
                            if ((val!=null) &&(val[1] != null))
                            {
                                lineDoc.setValue(fName+"_Pt", val[1].doubleValue());
                            }
                         }
                    }
                }
                // Hours, not days, of vacation, special vacation and unpaid leave; written as
                // ActualVacationHoursInterval and used on both sides of the utilization ratio.
                miscVacations = actualVacationInterval[1]
                    + specialVacationInterval[1]
                    + unpaidLeaveInterval[1];
    
                // Present plus job hours minus planned hours; for example, 20 present hours and
                // 140 job hours against 152 planned hours give 8.
                diffWorkTime = allPresentInterval[1] + jobSumTime - estimatedTime;
    
                //
                // Urlaubsansprüche
                //
    
                DateTime beforeBegin = new DateTime(begin);
                // The day before begin decides whether a contract already ran before the period;
                // without one, the opening vacation entitlement stays 0 and calculateHoliday is
                // not called.
                beforeBegin.add(Calendar.DAY_OF_MONTH, -1);
    
                Document contractBefore = empUtil.getContract(beforeBegin);
                if (contractBefore != null)
                {
                    Vector htaChanges = new Vector();
                    try
                    {
                        htaChanges = empUtil.calculateHoliday(begin, true);
                    }
                    catch (DatastoreException ex)
                    {
                        application.log(ex);
                    }
                    catch (InvalidDateException ex)
                    {
                        // ignored
                    }
                    for (int i = 0; i < htaChanges.size(); i++)
                    {
                        vacationEntitlementBefore += ((Document) htaChanges.elementAt(i)).doubleValue("Amount");
                    }
                }
    
                Vector htaChanges = new Vector();
                try
                {
                    // The closing entitlement is computed up to endInclusive, the same cut-off as
                    // flexTimeAfter; errors leave it at 0.
                    htaChanges = empUtil.calculateHoliday(endInclusive, true);
                }
                catch (DatastoreException ex)
                {
                    application.log(ex);
                }
                catch (InvalidDateException ex)
                {
                    // ignored
                }
                for (int i = 0; i < htaChanges.size(); i++)
                {
                    vacationEntitlementAfter += ((Document) htaChanges.elementAt(i)).doubleValue("Amount");
                }
    
                // This method gives the summary of vacation entitled.
                averageVacationInterval = getAverageVacation(begin, end, employeeEntity);
    
                try
                {
                    // A DatastoreException is logged and leaves the Old figure at 0, so
                    // DiffVacationIntervalOld then equals minus the vacation days taken.
                    averageVacationIntervalOld = empUtil.getYearlyVacation(begin, end, application);
                }
                catch (DatastoreException ex)
                {
                    application.log(ex);
                }
    
                // Entitlement minus vacation days taken; for example, 12.5 prorated days and 10
                // days taken leave 2.5.
                diffVacation = averageVacationInterval - actualVacationInterval[0];
                diffVacationOld = averageVacationIntervalOld - actualVacationInterval[0];
    
                //
                // Auslastung
                //
    
                // Assessable in hours
                if (assessableTimes.containsKey(employeeLink))
                {
                    assessableTimeInterval = ((Double) assessableTimes.get(employeeLink)).doubleValue();
                }
    
                // Billed in hours
                if (billedTimeMap.containsKey(employeeLink))
                {
                    billedTimeInterval = ((Double) billedTimeMap.get(employeeLink)).doubleValue();
                }
                // Hours actually spent: external job time, internal job time and sick hours.
                double spentTime = externalJobTime + internalJobTime + sicknessInterval[1];
                // Guarded so a row with neither spent time nor vacation hours keeps utilization 0
                // instead of dividing by zero. For example, assessable 100, billed 20 and vacation
                // hours 16 over external 120, internal 30 and sick 8 plus 16 give 136 / 174, about
                // 0.78.
                if (spentTime + miscVacations > 0.0)
                {
                    utilization = (assessableTimeInterval + billedTimeInterval + miscVacations)
                        / (spentTime + miscVacations);
                }
    
                // alternative utilization based on the smaller of external and assessable time
                double compareTime = 0.0;
                // Uses the smaller of external and assessable hours in numerator and denominator;
                // for example, external 120 and assessable 100 take the else branch, giving 100 /
                // (100 + 30 + 8), about 0.72. Equal values also take the else branch, and a zero
                // denominator leaves 0.
                if (externalJobTime < assessableTimeInterval)
                {
                    compareTime = externalJobTime + internalJobTime + sicknessInterval[1];
                    if (compareTime != 0)
                    {
                        utilization766 = externalJobTime / compareTime;
                    }
                }
                else
                {
                    compareTime = assessableTimeInterval + internalJobTime + sicknessInterval[1];
                    if (compareTime != 0)
                    {
                        utilization766 = assessableTimeInterval / compareTime;
                    }
                }
    
                // Runs only when the employee has CurrentEmployeeUnit and the row template has
                // CurrentEmployeeUnits, which createTemplates adds only when EmployeeContract also
                // has a Unit field.
                if ((employeeDoc != null)
                    && (employeeDoc.hasValue("CurrentEmployeeUnit"))
                    && (lineDoc.hasValue("CurrentEmployeeUnits")))
                {
                    boolean hasManyUnits = application.getTemplate("EmployeeContract").hasValue(
                        "Unit");
                    if (hasManyUnits)
                    {
                        // Collects the Unit of each of the employee's contracts that overlap the
                        // period: ending on or after begin or having no end value, starting on or
                        // before end, with a Unit set; the list replaces the row's
                        // CurrentEmployeeUnits value.
                        Query query = Query.create(false, "EmployeeContract");
                        query.add(Query.exp("Employee", "=", new Value(employeeLink)));
                        query.add(Query.or(
                            Query.exp("ContractEnd", ">=", new Value(beginDate)),
                            Query.exp("ContractEnd", "=", new Value(Value.TYPE_DATE))));
                        query.add(Query.exp("ContractBegin", "<=", new Value(endDate)));
                        query.add(Query.exp("Unit", "!=", new Value(Value.TYPE_DOCUMENT_LINK)));
                        CollectionDocument employeeContracts = application.performQuery(query);
                        ValueList unitList = new ValueList();
                        for (Document employeeContract : employeeContracts)
                        {
                            unitList.add(employeeContract.getValue("Unit"));
                        }
                        lineDoc.setValue("CurrentEmployeeUnits", unitList);
                    }
                }
    
                //
                // Werte in Liste schreiben
                //
    
                lineDoc.setValue("FlexibleTimeBefore", flexTimeBefore);
                lineDoc.setValue("FlexibleTimeOnBegin", flexTimeOnBegin);
    
                // Manual flex bookings dated exactly on begin are added to the opening balance for
                // the FlexibleManualBookings column; createTemplates hides that column unless the
                // settings show manual booking amounts.
                double manualBookings = getManuallyBookedAmount(begin, employeeDoc);
                lineDoc.setValue("FlexibleManualBookings", flexTimeOnBegin + manualBookings);
    
                lineDoc.setValue("EstimatedTimeInterval", estimatedTime);
                lineDoc.setValue("ExternalJobTimeInterval", externalJobTime);
                lineDoc.setValue("InternalJobTimeInterval", internalJobTime);
                lineDoc.setValue("ActualVacationHoursInterval", miscVacations);
                lineDoc.setValue("DiffTimeInterval", diffWorkTime);
                // Spare-time compensation is written in hours or days depending on
                // showAbsencesInHours, while the other absence columns have a fixed unit each.
                if (showAbsencesInHours)
                {
                    lineDoc.setValue("SpareTimeCompensationInterval", spareTimeCompensation[1]);
                }
                else
                {
                    lineDoc.setValue("SpareTimeCompensationInterval", spareTimeCompensation[0]);
                }
                lineDoc.setValue("FlexibleTimeAfter", flexTimeAfter);
                lineDoc.setValue("VacationEntitlementBefore", vacationEntitlementBefore);
                lineDoc.setValue("AverageVacationInterval", averageVacationInterval);
                lineDoc.setValue("AverageVacationIntervalOld", averageVacationIntervalOld);
                lineDoc.setValue("ActualVacationInterval", actualVacationInterval[0]);
                lineDoc.setValue("ActualSpecialVacationInterval", specialVacationInterval[0]);
                lineDoc.setValue("UnpaidLeaveInterval", unpaidLeaveInterval[0]);
                lineDoc.setValue("DiffVacationInterval", diffVacation);
                lineDoc.setValue("DiffVacationIntervalOld", diffVacationOld);
                lineDoc.setValue("VacationEntitlementAfter", vacationEntitlementAfter);
                lineDoc.setValue("SicknessIntervalDays", sicknessInterval[0]);
                lineDoc.setValue("SicknessInterval", sicknessInterval[1]);
                lineDoc.setValue("AssessableTimeInterval", assessableTimeInterval);
                lineDoc.setValue("BilledTimeInterval", billedTimeInterval);
                lineDoc.setValue("UtilizationInterval", utilization);
                lineDoc.setValue("UtilizationInterval2", utilization766);
                if (showTravelExpenses)
                {
                    // Index 0 holds catering allowances, index 1 travel plus accommodation costs,
                    // both summed over the employee's travels in the period.
                    double[] travelCosts = getDailyTravelCosts(begin, end, employeeDoc);
                    lineDoc.setValue("DailyTravelExpenses", travelCosts[0]);
                    lineDoc.setValue("TravelCosts", travelCosts[1]);
                }
                if (showOvertime)
                {
                    double overtime = getOverTime(begin, end, employeeDoc);
                    lineDoc.setValue("OvertimeAllowance", overtime);
                }
                // Paid-off time and vacation account changes come from EmployeeTimeAccountChange
                // helpers over the same begin and end.
                double paidOffTime = EmployeeTimeAccountChange.getPaidOffTimeFromETAC(employeeDoc, begin,
                    end, settings);
                lineDoc.setValue("PaidOffTime", paidOffTime);
                // Unlike diffWorkTime this adds the separate internal and external job hours
                // rather than the per-day period total.
                lineDoc.setValue("AllPresentTime", allPresentInterval[1] + internalJobTime
                    + externalJobTime);
    
                double vacationTAC = EmployeeTimeAccountChange.getVacationTimeAccountChanges(employeeDoc,
                    begin, end);
                lineDoc.setValue("VacationTimeAccountChanges", vacationTAC);
    
                result.addDocument(lineDoc);
            }// check readingrights
        }
    
        return result;
    }

    /**
     * Scans every non-zero time tracking in the period once and sums its hours per chart employee
     * into external, internal and assessable totals, while collecting each record's start-end
     * period per employee and day. The fourth map is built afterwards from those day collections
     * through TimePeriods.getTimeInHours.
     */
    private Map[] getAndSortTimeTrackings(CollectionDocument employees)
    {
        // employee:time
        Map<DocumentLink, Double> externalTimes = new HashMap<DocumentLink, Double>();
        Map<DocumentLink, Double> internalTimes = new HashMap<DocumentLink, Double>();
        Map<DocumentLink, Double> assessableTimes = new HashMap<DocumentLink, Double>();
        Map<DocumentLink, Double> jobSumTimes = new HashMap<DocumentLink, Double>();

        // jobOid:jobDocument
        Map<String, Document> jobEmployeeCache = new HashMap<String, Document>();

        // The chart's employee collection, used by the iterator to drop trackings booked on jobs
        // of other employees.
        ValueList employeeCollection = employees.getCollection();

        // employee-day:TimePeriods
        final Hashtable<SimpleCompoundKey, TimePeriods> dayTimes = new Hashtable<SimpleCompoundKey, TimePeriods>();

        // Trackings are read without access control; the job cache keeps one lookup per job, and
        // dayTimes, keyed by employee link and Date string, gathers the periods of each employee's
        // trackings on that day.
        Query query = new Query();
        query.setAccessControl(false);
        query.setDocumentType(DocumentType.TIME_TRACKING);

        query.add(Query.exp("Date", ">=", new Value(begin)));
        query.add(Query.exp("Date", "<=", new Value(end)));
        // Zero-hour trackings are excluded in the query, so they add neither totals nor periods.
        query.add(Query.exp("Time", "!=", new Value(0.0)));
        // Marks the fields the iterator reads, including Start and End for the periods, for
        // loading together with the query.
        SQLDatastore.earlyLoad(query, "Job");
        SQLDatastore.earlyLoad(query, "Date");
        SQLDatastore.earlyLoad(query, "Time");
        SQLDatastore.earlyLoad(query, "AssessableTime");
        SQLDatastore.earlyLoad(query, "Start");
        SQLDatastore.earlyLoad(query, "End");
        SQLDatastore.earlyLoad(query, "NormalizedTime");

        // Local iterator called once per tracking record; it writes into the maps passed to its
        // constructor, which are the same objects the enclosing method later returns.
        class TimeTrackingIterator
            implements QueryIterator
        {
            private Map<String, Document> jobEmployeeCache;

            private ValueList employeeCollection;

            private Hashtable<SimpleCompoundKey, TimePeriods> dayTimes;

            private Map<DocumentLink, Double> externalTimes;

            private Map<DocumentLink, Double> internalTimes;

            private Map<DocumentLink, Double> assessableTimes;

            private boolean noAssessableTimeIsZero;


            public TimeTrackingIterator(Map<String, Document> jobEmployeeCache,
                ValueList employeeCollection,
                Hashtable<SimpleCompoundKey, TimePeriods> dayTimes,
                Map<DocumentLink, Double> externalTimes, Map<DocumentLink, Double> internalTimes,
                Map<DocumentLink, Double> assessableTimes)
            {
                super();
                // Read once per scan; it decides how TimeBitUtils treats a tracking that has no
                // assessable time.
                this.noAssessableTimeIsZero = ProjectileDefault.getInstance()
                    .getNoAssessableTimeIsZero();
                this.jobEmployeeCache = jobEmployeeCache;
                this.employeeCollection = employeeCollection;
                this.dayTimes = dayTimes;
                this.externalTimes = externalTimes;
                this.internalTimes = internalTimes;
                this.assessableTimes = assessableTimes;
            }


            @Override
            public boolean iterate(Document ttDoc, boolean useAccessControl)
            {
                String jobKey = null;
                try
                {
                    jobKey = Links.getFirstKey(application, ttDoc.documentLinkValue("Job"));
                }
                catch (DataNotFoundException ex)
                {
                    application.log(ex);
                }
                // Trackings whose job is missing or unreadable, has no Employee, or belongs to an
                // employee outside the chart are skipped; each such path returns true just as a
                // counted record does.
                Document jobDoc = getJob(jobKey, jobEmployeeCache);
                if (jobDoc == null)
                {
                    return true;
                }
                DocumentLink employeeLink = jobDoc.documentLinkValue("Employee");

                if (employeeLink == null)
                {
                    return true;
                }

                // Membership is tested by value against the chart's employee collection, so only
                // selected employees get totals.
                if (! employeeCollection.contains(new Value(employeeLink)))
                {
                    return true;
                }

                // The Date string forms the second part of the day key, pairing each employee with
                // one calendar day.
                String day = ttDoc.stringValue("Date");
                SimpleCompoundKey sck = new SimpleCompoundKey(employeeLink, day);
                TimePeriods times = dayTimes.get(sck);

                if (times == null)
                {
                    times = new TimePeriods();
                    dayTimes.put(sck, times);
                }

                double ttTime = ttDoc.doubleValue("Time");
                double assTime = TimeBitUtils.getAssessableTime(ttDoc, noAssessableTimeIsZero);
                // The job's External flag decides the bucket: each counted tracking adds its Time
                // to exactly one of external or internal, and its assessable time to the
                // assessable total.
                if (jobDoc.booleanValue("External"))
                {
                    Double sumTime = new Double(0.0);
                    if (externalTimes.containsKey(employeeLink))
                    {
                        sumTime = externalTimes.get(employeeLink);
                    }
                    sumTime = new Double(sumTime.doubleValue() + ttTime);
                    externalTimes.put(employeeLink, sumTime);
                }
                else
                {
                    Double sumTime = new Double(0.0);
                    if (internalTimes.containsKey(employeeLink))
                    {
                        sumTime = internalTimes.get(employeeLink);
                    }
                    sumTime = new Double(sumTime.doubleValue() + ttTime);
                    internalTimes.put(employeeLink, sumTime);
                }

                Double sumTime = new Double(0.0);
                if (assessableTimes.containsKey(employeeLink))
                {
                    sumTime = assessableTimes.get(employeeLink);
                }
                sumTime = new Double(sumTime.doubleValue() + assTime);

                assessableTimes.put(employeeLink, sumTime);
                // The tracking's start and end become a period in that day's collection, whose
                // hours later form the job sum.
                Range<Date> startEnd = TimeBitUtils.getStartAndEnd(ttDoc);
                TimePeriod period = new TimePeriod(startEnd.getLowValue(), startEnd.getHighValue());
                times.add(period);
                dayTimes.put(sck, times);

                return true;
            }
        }

        TimeTrackingIterator timeTrackingIterator = new TimeTrackingIterator(jobEmployeeCache,
            employeeCollection, dayTimes, externalTimes, internalTimes, assessableTimes);

        // Queries on a new datastore instance, passing each record to the iterator.
        Datastore datastore = application.getDefaultDatastore().newInstance();
        datastore.query(query, timeTrackingIterator);

        // Adds each employee's daily period hours; for example, days with 7.5 and 8 hours of
        // periods give a job sum of 15.5.
        Set<SimpleCompoundKey> keySet = dayTimes.keySet();
        for (SimpleCompoundKey sck : keySet)
        {
            DocumentLink empLink = (DocumentLink) sck.get(0);
            TimePeriods tp = dayTimes.get(sck);
            Double jobSumTime = new Double(0.0);
            if (jobSumTimes.containsKey(empLink))
            {
                jobSumTime = jobSumTimes.get(empLink);
            }
            jobSumTime = jobSumTime + tp.getTimeInHours();
            jobSumTimes.put(empLink, jobSumTime);
        }

        // Order matters: fillReportDocuments reads positions 0 to 3 by index.
        return new Map[] { externalTimes, internalTimes, assessableTimes, jobSumTimes };
    }


    /**
     * Loads positive-duration working times of the chart's employees in the period, excluding
     * preliminary presences, and sums days and hours per employee into six maps. Indexes 0 to 4
     * take vacation (holiday and half vacation), special vacation, spare-time compensation, unpaid
     * leave and sickness; index 5 collects the presences that count toward present time.
     */
    private Map[] getAndSortWorkingTimes(CollectionDocument employees,
        ComputationCache computationCache)
    {
        Map<DocumentLink, double[]> vacationMap = new HashMap<DocumentLink, double[]>();
        Map<DocumentLink, double[]> specialVacationMap = new HashMap<DocumentLink, double[]>();
        Map<DocumentLink, double[]> spareTimeCompensationMap = new HashMap<DocumentLink, double[]>();
        Map<DocumentLink, double[]> unpaidLeaveMap = new HashMap<DocumentLink, double[]>();
        Map<DocumentLink, double[]> sicknessMap = new HashMap<DocumentLink, double[]>();
        Map<DocumentLink, double[]> allPresentMap = new HashMap<DocumentLink, double[]>();
        // This array order is the index contract with fillReportDocuments and with the mapIndex
        // values chosen below.
        Map[] resultMap = { vacationMap, specialVacationMap, spareTimeCompensationMap,
                unpaidLeaveMap, sicknessMap, allPresentMap };

        Query wtQuery = new Query();

        wtQuery.setDocumentType("WorkingTime");
        wtQuery.setAccessControl(false);
        wtQuery.add(Query.exp("Date", ">=", new Value(begin)));
        wtQuery.add(Query.exp("Date", "<=", new Value(end)));
        wtQuery.add(Query.exp("Duration", ">", new Value(0.0)));

        // Preliminary absences are excluded in the query with one not-equal condition per type.
        List preliminaryAbsences = WorkingTimeType.getAllPreliminary(true);
        for (Iterator iterator = preliminaryAbsences.iterator(); iterator.hasNext();)
        {
            WorkingTimeType type = (WorkingTimeType) iterator.next();

            wtQuery.add(Query.exp("Presence", "!=", new Value(type.toString())));
        }

        // The check uses hasValue on the parameters and does not read the parameter's value; when
        // it holds, spare-time compensation records are removed from every map.
        if (parameters().hasValue("SkipSpareTimeCompensation"))
        {
            wtQuery.add(Query.exp("Presence", "!=",
                new Value(WorkingTimeType.SPARE_TIME_COMPENSATION.toString())));
        }

        // The links are split into query packages by getQueryPackages, so bulkLoad returns only
        // records of the chart's employees.
        Vector<DocumentLink> employeeLinks = new Vector<DocumentLink>();
        for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++)
        {
            Document empDoc = employees.getDocument(employeeIndex);
            DocumentLink employeeLink = empDoc.createDocumentLink();
            employeeLinks.add(employeeLink);
        }

        // Cache handed to findPlannedWorkingTime for all records in this call.
        SortedMap<DateTime, Document> projectsCache = new TreeMap();

        SQLDatastore.earlyLoad(wtQuery, "Duration");
        SQLDatastore.earlyLoad(wtQuery, "Mode");
        SQLDatastore.earlyLoad(wtQuery, "Employee");
        SQLDatastore.earlyLoad(wtQuery, "Date");
        CollectionDocument allWorkingTimes = projectile.bulkLoad(wtQuery,
            projectile.getQueryPackages("Employee", "=", employeeLinks));
        for (int wtIndex = 0; wtIndex < allWorkingTimes.getDocumentCount(); wtIndex++)
        {
            Document workTimesDoc = allWorkingTimes.getDocument(wtIndex);
            DocumentLink employeeLink = workTimesDoc.documentLinkValue("Employee");
            String presence = workTimesDoc.stringValue("Presence");
            // Hours are taken as stored; the day value starts as the same number and is converted
            // below.
            double durationAsHours = workTimesDoc.doubleValue("Duration");
            double durationAsDay = workTimesDoc.doubleValue("Duration");

            // Without a Mode the day value stays equal to the hours.
            if (! workTimesDoc.getValue("Mode").isNull())
            {
                int mode = workTimesDoc.intValue("Mode");
                // mode 2: full day, mode 1: half day
                if (mode == 2)
                {
                    durationAsDay = 1;
                }
                else if (mode == 1)
                {
                    durationAsDay = 0.5;
                }
                else
                {
                    // For a mode other than 1 or 2 the hours are divided by the planned hours on
                    // that date, using 8 when the employee cannot be read or plans 0 hours; for
                    // example, 6 of 8 planned hours give 0.75 day.
                    double hoursPerDay = 8d;
                    de.norvovex.pmkernel.Employee employee = null;
                    try
                    {
                        Document employeeDoc = workTimesDoc.followLink("Employee",
                            false);
                        if (employeeDoc != null)
                        {
                            employee = new EmployeeDocument(employeeDoc);
                        }
                    }
                    catch (AccessException ex)
                    {
                    }
                    catch (DatastoreException ex)
                    {
                        application.log(ex);
                    }

                    if (employee != null)
                    {
                        hoursPerDay = employee
                            .findPlannedWorkingTime(projectile, workTimesDoc.dateTimeValue(
                                "Date").getTime(), computationCache,
                                de.norvovex.pmkernel.Employee.FindContract.ONLY_SUITABLE, projectsCache);
                    }
                    if (hoursPerDay == 0d)
                    {
                        hoursPerDay = 8d;
                    }
                    durationAsDay = durationAsDay / hoursPerDay;

                    // Vacation-type entries are rounded up to half days: 0.75 becomes 1 and 0.375
                    // becomes 0.5.
                    if (presence.equals(WorkingTimeType.HOLIDAY.toString())
                        || presence.equals(WorkingTimeType.HALF_VACATION.toString())
                        || presence.equals(WorkingTimeType.SPECIAL_VACATION.toString()))
                    {
                        if (durationAsDay > 0.5d)
                        {
                            durationAsDay = 1d;
                        }
                        else if (durationAsDay > 0d)
                        {
                            durationAsDay = 0.5d;
                        }
                    }
                }
            }

            // At most one absence map receives each record; HOLIDAY and HALF_VACATION share index
            // 0, unpaid leave is matched against the configured string, and any other presence
            // stays at -1 and is only considered for index 5.
            int mapIndex = -1;
            if (presence.equals(WorkingTimeType.HOLIDAY.toString())
                || presence.equals(WorkingTimeType.HALF_VACATION.toString()))
            {
                mapIndex = 0;
            }
            else if (presence.equals(WorkingTimeType.SPECIAL_VACATION.toString()))
            {
                mapIndex = 1;
            }
            else if (presence.equals(WorkingTimeType.SPARE_TIME_COMPENSATION.toString()))
            {
                mapIndex = 2;
            }
            else if (presence.equals(unpaidLeave))
            {
                mapIndex = 3;
            }
            else if (presence.equals(WorkingTimeType.SICKNESS.toString()))
            {
                mapIndex = 4;
            }

            if (mapIndex > -1)
            {
                Map<DocumentLink, double[]> temp = resultMap[mapIndex];
                // The stored array is updated in place and put back; for example, two sickness
                // records of 8 hours in mode 2 give [2, 16].
                double[] sumTemp = new double[2];
                if (temp.containsKey(employeeLink))
                {
                    sumTemp = temp.get(employeeLink);
                }
                // index 0: days, index 1: hours
                sumTemp[0] = sumTemp[0] + durationAsDay;
                sumTemp[1] = sumTemp[1] + durationAsHours;
                temp.put(employeeLink, sumTemp);
            }

            // Index 5 takes each record except spare-time compensation, presences excluded from
            // flex time in the tracking configuration, and PRESENT when project time counts as
            // working time.
            TTConfigAdapter configAdapter = application.getComponentOfType(TTConfigAdapter.class);
            TimeTracker ttConfig = configAdapter.getConfig();
            Collection<Value> excludes = ttConfig.getExcludePresenceFromFlexTime();
            boolean projectTimeIsWorkingTime = projectile.getSettings().getProjectTimeIsWorkingTime();
            if (! presence.equals(WorkingTimeType.SPARE_TIME_COMPENSATION.toString())
                && ! excludes.contains(new Value(presence))
                && (projectTimeIsWorkingTime == false || ! presence
                    .equals(WorkingTimeType.PRESENT.toString())))
            {
                Map<DocumentLink, double[]> temp = resultMap[5];
                double[] sumTemp = new double[2];
                if (temp.containsKey(employeeLink))
                {
                    sumTemp = temp.get(employeeLink);
                }
                // index 0: days, index 1: hours
                sumTemp[0] = sumTemp[0] + durationAsDay;
                sumTemp[1] = sumTemp[1] + durationAsHours;
                temp.put(employeeLink, sumTemp);
            }
        }

        return resultMap;
    }


    /**
     * Sums Amount over manual account changes of the given type booked for the employee between
     * begin and end inclusive; it reads the begin and end fields, so evaluate must have set them,
     * and returns 0 when none match.
     */
    private double getBookings(DocumentLink employeeLink, String type)
    {
        double sumETCDays = 0.0;

        Query query = new Query();
        query.ascend("BookingDate");
        query.setAccessControl(false);
        query.setDocumentType("EmployeeTimeAccountChange");
        query.add(Query.exp("Employee", "=", new Value(employeeLink)));
        query.add(Query.exp("SystemGenerated", "=", new Value(false)));
        query.add(Query.exp("EmployeeTimeAccountChangeType", "=", new Value(type)));
        query.add(Query.exp("BookingDate", ">=", new Value(begin)));
        query.add(Query.exp("BookingDate", "<=", new Value(end)));
        CollectionDocument etcs = application.performQuery(query);

        for (int i = 0; i < etcs.getDocumentCount(); i++)
        {
            Document etc = etcs.getDocument(i);
            sumETCDays += etc.doubleValue("Amount");
        }
        return sumETCDays;
    }


    /**
     * Returns the Job with the given key from the cache or from the datastore without access
     * control. Only found documents are cached, so a missing job is looked up again for each
     * tracking that refers to it; an AccessException yields null without logging.
     */
    private Document getJob(String jobKey, Map<String, Document> cache)
    {
        Document jobDoc = null;

        if (cache.containsKey(jobKey))
        {
            return cache.get(jobKey);
        }

        DocumentLink jobLink = new DocumentLink("Default", "Job", new Value(jobKey));
        jobLink.setAccessControl(false);
        try
        {
            jobDoc = application.getDocument(jobLink);
        }
        catch (AccessException ex)
        {
        }
        catch (DatastoreException ex)
        {
            application.log(ex);
        }

        if (jobDoc != null)
        {
            cache.put(jobKey, jobDoc);
        }

        return jobDoc;
    }


    /**
     * Prorates each overlapping contract's vacation over the days it shares with the period, adds
     * the shares, then rounds the total to whole or half days.
     */
    private double getAverageVacation(DateTime begin, DateTime end,
        de.norvovex.pmkernel.Employee employee)
    {
        double averageVacation = 0.0;

        // The year length used for proration comes from begin's year alone, through a
        // divisible-by-four test.
        int daysOfYear = 365;

        int yearInt = begin.get(Calendar.YEAR);
        if (yearInt % 4 == 0)
        {
            daysOfYear = 366;
        }

        List<EmployeeContract> contracts = new ArrayList<EmployeeContract>();
        // A contract overlaps when it starts before end and either has no end or ends after begin.
        for (EmployeeContract contract : employee.getContracts())
        {
            if (contract.getBegin().before(end.getTime())
                && (contract.getEnd() == null || contract.getEnd().after(begin.getTime())))
            {
                contracts.add(contract);
            }
        }

        for (EmployeeContract contract : contracts)
        {
            Date intervalBegin = begin.getTime();
            Date intervalEnd = end.getTime();
            if (contract.getBegin().after(intervalBegin))
            {
                intervalBegin = contract.getBegin();
            }
            if (contract.getEnd() != null && contract.getEnd().before(intervalEnd))
            {
                intervalEnd = contract.getEnd();
            }
            // Whole days between the clipped bounds, truncated by integer division; for example,
            // bounds at the start of day 1 and of day 31 of a month give 30.
            long msecs = intervalEnd.getTime() - intervalBegin.getTime();
            int chartIntervalDaysInContract = (int) (msecs / (1000 * 60 * 60 * 24));

            double yearlyVacation = contract.getYearlyVacation();
            double totalVacation = contract.getTotalVacation();

            // Yearly vacation is prorated over the year, for example 30 days × 30 / 365 ≈ 2.47;
            // without it, open-ended contracts prorate their total vacation over the year, and
            // ended contracts over their own length in days.
            if (yearlyVacation > 0)
            {
                averageVacation += yearlyVacation * chartIntervalDaysInContract / daysOfYear;
            }
            else if (contract.getEnd() == null)
            {
                averageVacation += totalVacation * chartIntervalDaysInContract / daysOfYear;
            }
            else
            {
                Date contractBegin = contract.getBegin();
                Date contractEnd = contract.getEnd();
                msecs = contractEnd.getTime() - contractBegin.getTime();
                int contractIntervalDays = (int) (msecs / (1000 * 60 * 60 * 24));

                averageVacation += totalVacation * chartIntervalDaysInContract
                    / contractIntervalDays;
            }
        }

        // Rounds to half days using the part after the whole days, rounded to one decimal: below
        // 0.25 rounds down, up to 0.5 gives a half, above 0.5 the next whole day. For example,
        // 2.47 gives a rest of 0.5 and becomes 2.5, and 12.6 becomes 13; below one day the whole
        // value is the rest.
        int fullDays = new Value(averageVacation).intValue();
        double temp = 0.0;
        if (fullDays > 0)
        {
            temp = averageVacation % fullDays;
        }
        else
        {
            temp = averageVacation;
        }

        double rest = Value.round(temp, 1);

        if (rest < 0.25)
        {
            averageVacation = fullDays;
        }
        else if (rest > 0.25 && rest <= 0.5)
        {
            averageVacation = fullDays + 0.5;
        }
        else if (rest > 0.5)
        {
            averageVacation = fullDays + 1;
        }

        return averageVacation;
    }


    /**
     * Sums billed invoice-line hours per employee of the job each line points to. Two queries feed
     * it: lines whose header period relates to begin or end through four compound date conditions,
     * and lines whose header has no period dates but an invoice date inside the chart period.
     */
    private Map getBilledTime()
    {
        Map<DocumentLink, Double> employeeBilledTimeMap = new HashMap<DocumentLink, Double>();

        Query query = new Query();
        query.setAccessControl(false);
        query.setDocumentType("InvoiceLine");
        // The same Source pattern and billed-status header join are used in both queries.
        query.add(Query.exp("Source", "~*", new Value("^.|Default|Job|1|")));
        query.add(Query.exp("InvoiceLine.Invoice", "->", "InvoiceHeader"));
        query
            .add(Query.exp("InvoiceHeader.InvoiceStatus", "=", new Value(InvoiceStatus.BILLED
                .toString())));

        QueryExpression[] qes1 = new QueryExpression[2];
        QueryExpression[] qes2 = new QueryExpression[2];
        QueryExpression[] qes3 = new QueryExpression[2];
        QueryExpression[] qes4 = new QueryExpression[2];
        QueryExpression[] qesCompound = new QueryExpression[4];

        qes1[0] = new QueryExpression("InvoiceHeader.DateEnd", (byte) 5
            , new Value(begin));
        qes1[1] = new QueryExpression("InvoiceHeader.DateBegin", (byte) 3
            , new Value(begin));
        qesCompound[0] = new QueryExpression(true, qes1);

        qes2[0] = new QueryExpression("InvoiceHeader.DateEnd", (byte) 5
            , new Value(end));
        qes2[1] = new QueryExpression("InvoiceHeader.DateBegin", (byte) 3
            , new Value(end));
        qesCompound[1] = new QueryExpression(true, qes2);

        qes3[0] = new QueryExpression("InvoiceHeader.DateEnd", (byte) 3
            , new Value(end));
        qes3[1] = new QueryExpression("InvoiceHeader.DateBegin", (byte) 5
            , new Value(begin));
        qesCompound[2] = new QueryExpression(true, qes3);

        qes4[0] = new QueryExpression("InvoiceHeader.DateEnd", (byte) 5
            , new Value(begin));
        qes4[1] = new QueryExpression("InvoiceHeader.DateBegin", (byte) 0
            , new Value(Value.TYPE_DATE));
        qesCompound[3] = new QueryExpression(true, qes4);

        query.add(new QueryExpression(false, qesCompound));
        CollectionDocument billedJobLines = application.performQuery(query);

        query = new Query();
        query.setAccessControl(false);
        query.setDocumentType("InvoiceLine");
        query.add(Query.exp("Source", "~*", new Value("^.|Default|Job|1|")));
        query.add(Query.exp("InvoiceLine.Invoice", "->", "InvoiceHeader"));
        query
            .add(Query.exp("InvoiceHeader.InvoiceStatus", "=", new Value(InvoiceStatus.BILLED
                .toString())));
        query.add(Query.exp("InvoiceHeader.DateBegin", "=", new Value("")));
        query.add(Query.exp("InvoiceHeader.DateEnd", "=", new Value("")));
        query.add(Query.exp("InvoiceHeader.InvoiceDate", ">=", new Value(begin)));
        query.add(Query.exp("InvoiceHeader.InvoiceDate", "<=", new Value(end)));
        SQLDatastore.earlyLoad(query, "Hours");
        SQLDatastore.earlyLoad(query, "Source");

        // The second query's lines are merged into the first result before summing.
        billedJobLines.add(application.performQuery(query), false, (byte) 1);

        for (int i = 0; i < billedJobLines.getDocumentCount(); i++)
        {
            Document lineDoc = billedJobLines.getDocument(i);
            double hours = 0.0;
            // A line without Hours counts as 0.
            if (! lineDoc.getValue("Hours").isNull())
            {
                hours = lineDoc.doubleValue("Hours");
            }

            try
            {
                // Source is followed to its job without access control; jobs without an Employee
                // add nothing, and an AccessException skips the line without logging.
                DocumentLink jobLink = lineDoc.documentLinkValue("Source");
                jobLink.setAccessControl(false);
                Document jobDoc = null;
                jobDoc = application.getDocument(jobLink);
                if (jobDoc != null && ! jobDoc.getValue("Employee").isNull())
                {
                    DocumentLink employeeLink = jobDoc.documentLinkValue("Employee");
                    employeeLink.setAccessControl(false);
                    Double sumHours = new Double(0.0);

                    if (employeeBilledTimeMap.containsKey(employeeLink))
                    {
                        sumHours = employeeBilledTimeMap.get(employeeLink);
                    }
                    sumHours = new Double(sumHours.doubleValue() + hours);
                    employeeBilledTimeMap.put(employeeLink, sumHours);
                }
            }
            catch (AccessException ex)
            {
            }
            catch (DatastoreException ex)
            {
                application.log(ex);
            }
        }
        return employeeBilledTimeMap;
    }


    /**
     * Sums the employee's travels, read without access control, into allowances and costs. When
     * both dates are given, travels are restricted by three alternative conditions on TimeBegin
     * and TimeEnd relative to begin and end; with either date null every travel of the employee
     * counts.
     */
    public double[] getDailyTravelCosts(DateTime begin, DateTime end, Document employee)
    {
        double[] travelCosts = new double[2];
        double allowances = 0.0;
        double costs = 0.0;
        Query travelQuery = new Query();
        travelQuery.setAccessControl(false);
        travelQuery.setDocumentType("Travel");
        travelQuery.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));
        if (begin != null && end != null)
        {
            QueryExpression[] qes1 = new QueryExpression[2];
            QueryExpression[] qes2 = new QueryExpression[2];
            QueryExpression[] qes3 = new QueryExpression[2];
            QueryExpression[] qesCompound = new QueryExpression[3];

            // 1 - begin in time frame
            qes1[0] = new QueryExpression("TimeEnd", (byte) 5, new Value(begin));
            qes1[1] = new QueryExpression("TimeBegin", (byte) 3, new Value(begin));
            qesCompound[0] = new QueryExpression(true, qes1);

            qes2[0] = new QueryExpression("TimeEnd", (byte) 5, new Value(end));
            qes2[1] = new QueryExpression("TimeBegin", (byte) 3, new Value(end));
            qesCompound[1] = new QueryExpression(true, qes2);

            qes3[0] = new QueryExpression("TimeEnd", (byte) 3, new Value(end));
            qes3[1] = new QueryExpression("TimeBegin", (byte) 5, new Value(
                begin));
            qesCompound[2] = new QueryExpression(true, qes3);

            travelQuery.addQueryExpression(new QueryExpression(false, qesCompound));
        }
        CollectionDocument travels = application.performQuery(travelQuery);
        for (int i = 0; i < travels.getDocumentCount(); i++)
        {
            Document travelDoc = travels.getDocument(i);
            // Catering expenses go to index 0; travel and accommodation expenses together go to
            // index 1.
            allowances += travelDoc.doubleValue("CateringExpenses");
            costs += (travelDoc.doubleValue("TravelExpenses") + travelDoc
                .doubleValue("AccommadionExpenses"));
        }
        travelCosts[0] = allowances;
        travelCosts[1] = costs;
        return travelCosts;
    }


    /**
     * Static, so it needs only the employee document and reaches the application through it. Sums
     * per week the hours above the weekly overtime limit in the period, after widening begin to a
     * Monday and cutting end back to a Sunday near month edges; returns 0 when the template lacks
     * WeeklyOverTimeLimit or no limit is found on the employee or its calendar.
     */
    public static double getOverTime(DateTime begin, DateTime end, Document employee)
    {
        Application application = employee.getApplication();
        Projectile projectile = application.getComponentOfType(Projectile.class);

        DateTime beginCopy = new DateTime(begin);
        DateTime endCopy = new DateTime(end);

        int weekDayBegin = beginCopy.get(Calendar.DAY_OF_WEEK);
        int weekDayEnd = endCopy.get(Calendar.DAY_OF_WEEK);

        int monthDayBegin = beginCopy.get(Calendar.DAY_OF_MONTH);
        int monthDayEnd = endCopy.get(Calendar.DAY_OF_MONTH);

        // A begin after Monday (Calendar.MONDAY is 2) within the first six days of its month moves
        // back to the Monday of its week, so the first week is counted whole; for example, a
        // Wednesday on day 3 moves back two days. A Sunday begin is not moved.
        if (weekDayBegin > 2)
        {
            if (monthDayBegin < 7)
            {
                while (weekDayBegin != 2)
                {
                    beginCopy.add(Calendar.DAY_OF_MONTH, -1);
                    weekDayBegin = beginCopy.get(Calendar.DAY_OF_WEEK);
                }
            }
        }

        // An end on day 28 or later moves back to the nearest earlier Sunday (Calendar.SUNDAY is
        // 1), or stays if it is a Sunday, leaving out a partial last week; for example, a Thursday
        // on day 30 moves back to the Sunday on day 26.
        if (monthDayEnd > 27)
        {
            while (weekDayEnd != 1)
            {
                endCopy.add(Calendar.DAY_OF_MONTH, -1);
                weekDayEnd = endCopy.get(Calendar.DAY_OF_WEEK);
            }
        }

        double overtime = 0.0;

        Double weeklyOverTimeLimit = null;

        if ((beginCopy != null) && (endCopy != null))
        {
            Employee empUtil = new Employee(employee);

            // A template without WeeklyOverTimeLimit turns overtime off entirely, while a null
            // value falls back to the limit of the employee's calendar.
            if (! (employee.hasValue("WeeklyOverTimeLimit")))
            {
                return overtime;
            }
            else if (! employee.getValue("WeeklyOverTimeLimit").isNull())
            {
                weeklyOverTimeLimit = new Double(employee.doubleValue("WeeklyOverTimeLimit"));
            }
            else
            {
                de.norvovex.calendar.Calendar calendar = empUtil.getCalendar();
                if (calendar != null && calendar.hasWeeklyOverTimeLimit())
                {
                    weeklyOverTimeLimit = new Double(calendar.getWeeklyOverTimeLimit().doubleValue());
                }
            }

            if (weeklyOverTimeLimit == null)
            {
                return overtime;
            }

            // Decides the data source: with project time counted as working time, non-PRESENT
            // working times plus job time trackings count, otherwise working times alone.
            boolean projectTimeIsWorkingTime = false;
            if (projectile.getSettings().getProjectTimeIsWorkingTime())
            {
                projectTimeIsWorkingTime = true;
            }

            Map<String, Double> weeklyActualTimesMap = new HashMap<String, Double>();

            CollectionDocument jobTimes = new CollectionDocument(application, false);
            CollectionDocument workingTimes = new CollectionDocument(application, false);

            // The employee's flex-time exclusions become one compound not-equal condition; denied
            // and preliminary absences are excluded by separate conditions as well.
            List<Value> excludePresences = WorkingTimeType.excludedPresencesForFlexTime(application,
                employee);
            int max = excludePresences.size();
            
            // If projectTimeIsWorkingTime is false only the working times
            // are counted
            if (projectTimeIsWorkingTime == false)
            {
                Query query = new Query();
                query.setAccessControl(false);
                query.setDocumentType("WorkingTime");
                query.add(Query.exp("Date", ">=", new Value(beginCopy)));
                query.add(Query.exp("Date", "<=", new Value(endCopy)));
                query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));

                QueryExpression[] exp = new QueryExpression[max];
                for (int e = 0; e < max; e++)
                {
                    exp[e] = Query.exp("Presence", "!=", excludePresences.get(e));
                }
                query.add(new QueryExpression(true, exp));

                List deniedAbsences = WorkingTimeType.getAllDenied();
                for (Iterator iterator = deniedAbsences.iterator(); iterator.hasNext();)
                {
                    WorkingTimeType type = (WorkingTimeType) iterator.next();

                    query.add(Query.exp("Presence", "!=", new Value(type.toString())));
                }

                List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
                for (Iterator iterator = preliminaryAbsences.iterator(); iterator.hasNext();)
                {
                    WorkingTimeType type = (WorkingTimeType) iterator.next();

                    query.add(Query.exp("Presence", "!=", new Value(type.toString())));
                }

                workingTimes = application.performQuery(query);
            }
            else
            { // projectTimeIsWorkingTime is true: get the working times
                // without presence==present plus the time trackings
                Query query = new Query();
                query.setAccessControl(false);
                query.setDocumentType("WorkingTime");
                query.add(Query.exp("Date", ">=", new Value(beginCopy)));
                query.add(Query.exp("Date", "<=", new Value(endCopy)));
                query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));

                QueryExpression[] exp = new QueryExpression[max];
                for (int e = 0; e < max; e++)
                {
                    exp[e] = Query.exp("Presence", "!=", excludePresences.get(e));
                }
                query.add(new QueryExpression(true, exp));
                query.add(Query.exp("Presence", "!=", new Value(WorkingTimeType.PRESENT.toString())));

                List deniedAbsences = WorkingTimeType.getAllDenied();
                for (Iterator iterator = deniedAbsences.iterator(); iterator.hasNext();)
                {
                    WorkingTimeType type = (WorkingTimeType) iterator.next();

                    query.add(Query.exp("Presence", "!=", new Value(type.toString())));
                }

                List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
                for (Iterator iterator = preliminaryAbsences.iterator(); iterator.hasNext();)
                {
                    WorkingTimeType type = (WorkingTimeType) iterator.next();

                    query.add(Query.exp("Presence", "!=", new Value(type.toString())));
                }

                workingTimes = application.performQuery(query);

                Query timetrackingQuery = new Query();
                timetrackingQuery.setAccessControl(false);
                timetrackingQuery.setDocumentType(DocumentType.TIME_TRACKING);
                timetrackingQuery.add(Query.exp("Job.Employee", "=", new Value(new DocumentLink(
                    employee))));
                timetrackingQuery.add(Query.exp(DocumentType.TIME_TRACKING + ".Job", "->", "Job"));
                timetrackingQuery.add(Query.exp(DocumentType.TIME_TRACKING + ".Date", ">=",
                    new Value(beginCopy)));
                timetrackingQuery.add(Query.exp(DocumentType.TIME_TRACKING + ".Date", "<=",
                    new Value(endCopy)));

                // Names Job, Date and Time as required SQL fields; Date and Time are read when the
                // weekly sums are built.
                timetrackingQuery.setSpecialProperty("SQL_FieldRequired_1", new Value("Job"));
                timetrackingQuery.setSpecialProperty("SQL_FieldRequired_2", new Value("Date"));
                timetrackingQuery.setSpecialProperty("SQL_FieldRequired_3", new Value("Time"));

                jobTimes = application.performQuery(timetrackingQuery);
            }

            // get all public holidays
            String filiale = employee.stringValue("Filiale");
            // Each day of the widened range is checked against the employee's Filiale for a public
            // holiday, and every holiday found is added to the weekly sums later.
            List<Holiday> holidays = new ArrayList<Holiday>();
            Iterator<Date> i = DateUtils.iterator(beginCopy.getTime(), endCopy.getTime());
            while (i.hasNext())
            {
                Holiday holiday = projectile.getHoliday(filiale, new PureDate(i.next()));
                if (holiday != null)
                {
                    holidays.add(holiday);
                }
            }

            for (int wtIndex = 0; wtIndex < workingTimes.getDocumentCount(); wtIndex++)
            {
                Document wtDoc = workingTimes.getDocument(wtIndex);

                DateTime date = wtDoc.dateValue("Date");

                int week = date.get(Calendar.WEEK_OF_YEAR);
                int year = getWeekYear(date);

                // Weeks are keyed by the year the week belongs to and its week number, using the
                // default Calendar rules.
                String key = year + "-" + week; // YEAR-WEEK

                // Working time Duration, tracking Time and holiday planned time all add into the
                // same weekly sum under this key.
                double actualTime = wtDoc.doubleValue("Duration");
                Double sum = new Double(0.0);
                if (weeklyActualTimesMap.containsKey(key))
                {
                    sum = weeklyActualTimesMap.get(key);
                }

                weeklyActualTimesMap.put(key, new Double(sum.doubleValue() + actualTime));
            }

            for (int ttIndex = 0; ttIndex < jobTimes.getDocumentCount(); ttIndex++)
            {
                Document ttDoc = jobTimes.getDocument(ttIndex);

                DateTime date = ttDoc.dateValue("Date");

                int week = date.get(Calendar.WEEK_OF_YEAR);
                int year = getWeekYear(date);

                String key = year + "-" + week; // YEAR-WEEK

                double actualTime = ttDoc.doubleValue("Time");

                Double sum = new Double(0.0);
                if (weeklyActualTimesMap.containsKey(key))
                {
                    sum = weeklyActualTimesMap.get(key);
                }

                weeklyActualTimesMap.put(key, new Double(sum.doubleValue() + actualTime));
            }

            // add public holidays as actual presence and add full or half plannedtime based on
            // holiday mode
            for (Holiday holiday : holidays)
            {
                DateTime date = new DateTime(holiday.getDate());
                // Holidays count as worked time: the planned time of that weekday, halved for mode
                // 1; an exception is logged and adds 0.
                boolean halfDay = holiday.getMode() == 1;

                int week = date.get(Calendar.WEEK_OF_YEAR);
                int year = getWeekYear(date);

                String key = year + "-" + week; // YEAR-WEEK

                double time = 0.0;
                try
                {
                    time = empUtil.getWeekdayPlannedTime(date);
                    if (halfDay)
                    {
                        time /= 2;
                    }
                }
                catch (Exception ex)
                {
                    application.log(ex);
                }

                Double sum = new Double(0.0);
                if (weeklyActualTimesMap.containsKey(key))
                {
                    sum = weeklyActualTimesMap.get(key);
                }

                weeklyActualTimesMap.put(key, new Double(sum.doubleValue() + time));
            }

            // Calculate the overtime over the weeks
            Iterator iterator = weeklyActualTimesMap.keySet().iterator();
            // Only hours above the limit count per week, and weeks under the limit do not offset
            // others; for example, a limit of 40 with weeks of 43 and 38 hours gives 3.
            while (iterator.hasNext())
            {
                String key = (String) iterator.next();
                double overweeklyActualTime = weeklyActualTimesMap.get(key)
                    .doubleValue();
                double limit = weeklyOverTimeLimit.doubleValue();
                double diff = overweeklyActualTime - limit;
                if (diff > 0.0) // only positive
                {
                    overtime += diff;
                }
            }

            return overtime;
        }
        else
        {
            return overtime;
        }
    }


    /**
     * Returns the year that the calendar week of the given date belongs to.
     */
    private static int getWeekYear(DateTime date)
    {
        // Corrects the year at year boundaries: a December day in week 1 belongs to the next year,
        // a January day in week 52 or later to the previous one.
        int year = date.get(Calendar.YEAR);
        int week = date.get(Calendar.WEEK_OF_YEAR);
        int month = date.get(Calendar.MONTH);
        if (week == 1 && month == Calendar.DECEMBER)
        {
            return year + 1;
        }
        if (week >= 52 && month == Calendar.JANUARY)
        {
            return year - 1;
        }
        return year;
    }


    /**
     * Sums Amount of manual Flexible Time account changes for the employee booked exactly on
     * begin, not over the whole period; returns 0 when there are none.
     */
    protected double getManuallyBookedAmount(DateTime begin, Document employee)
    {
        Query query = new Query();
        query.ascend("BookingDate");
        query.setAccessControl(false);
        query.setDocumentType("EmployeeTimeAccountChange");
        query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));
        query.add(Query.exp("SystemGenerated", "=", new Value(false)));
        query.add(Query.exp("EmployeeTimeAccountChangeType", "=", new Value(
            "Flexible Time")));
        query.add(Query.exp("BookingDate", "=", new Value(begin)));
        CollectionDocument tacs = application.performQuery(query);

        double sum = 0;
        for (int i = 0; i < tacs.getDocumentCount(); i++)
        {
            sum += tacs.getDocument(i).doubleValue("Amount");
        }

        return sum;
    }


    @Override
    public void registerChart()
    {
        // Registers the class under the EmployeeChart group with the PerformInternalExternalChart
        // key.
        ChartRegistry.registerChart("EmployeeChart", "PerformInternalExternalChart",
            this.getClass());
    }

    public byte getType()
    {
        return 2;       
    }


    @Override
    public DocumentTemplate[] createReportSamples()
    {
        DocumentTemplate[] samples = new DocumentTemplate[1];
        // The single sample is the template registered by createTemplates, so the designer sees
        // the same fields the rows fill.
        samples[0] = application.getTemplate(chartDocumentType);
        return samples;
    }


    @Override
    public boolean isDesigneableReport()
    {
        return true;
    }

    /**
     * Sums hours and days per employee and per configured presence from working times in the
     * period. Unlike getAndSortWorkingTimes it has no preliminary or spare-time exclusions and no
     * half-day rounding; each value is a Double pair of hours then days, with days taken from Mode
     * or from hours over planned hours.
     */
    private Map<DocumentLink, Map<String, Double[]>> getAndSortAdditionalWorkingTimes(CollectionDocument employees,
        ComputationCache computationCache)
    {

            Map<DocumentLink, Map<String, Double[]>> additionalMap = new HashMap<DocumentLink, Map<String, Double[]>>();
                
            if ((fList != null)&&(!fList.isNull()))
            {
                // A configured but empty list returns the empty map without querying.
                int ca=fList.size();
                if (ca <= 0)
                {
                    return additionalMap;
                }
                
                Query wtQuery = new Query();

                wtQuery.setDocumentType("WorkingTime");
                wtQuery.setAccessControl(false);
                wtQuery.add(Query.exp("Date", ">=", new Value(begin)));
                wtQuery.add(Query.exp("Date", "<=", new Value(end)));
                wtQuery.add(Query.exp("Duration", ">", new Value(0.0)));
        
                             
                // Restricts Presence to the configured names through one expression built from the
                // list.
                wtQuery.add(new QueryExpression(false, QueryExpression.creatreQueryArray("Presence", (byte) 0, fList.toList()) )); 


                Vector<DocumentLink> employeeLinks = new Vector<DocumentLink>();
                for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++)
                {
                    Document empDoc = employees.getDocument(employeeIndex);
                    DocumentLink employeeLink = empDoc.createDocumentLink();
                    employeeLinks.add(employeeLink);
                }

                SortedMap<DateTime, Document> projectsCache = new TreeMap();

                CollectionDocument allWorkingTimes = projectile.bulkLoad(wtQuery,
                    projectile.getQueryPackages("Employee", "=", employeeLinks));
                for (int wtIndex = 0; wtIndex < allWorkingTimes.getDocumentCount(); wtIndex++)
                {
                    Document workTimesDoc = allWorkingTimes.getDocument(wtIndex);
                    DocumentLink employeeLink = workTimesDoc.documentLinkValue("Employee");
                    String presence = workTimesDoc.stringValue("Presence");
                    double durationAsHours = workTimesDoc.doubleValue("Duration");
                    double durationAsDay = workTimesDoc.doubleValue("Duration");

                    if (! workTimesDoc.getValue("Mode").isNull())
                    {
                        int mode = workTimesDoc.intValue("Mode");
                        // mode 2: full day, mode 1: half day
                        if (mode == 2)
                        {
                            durationAsDay = 1;
                        }
                        else if (mode == 1)
                        {
                            durationAsDay = 0.5;
                        }
                        else
                        {
                            double hoursPerDay = 8d;
                            de.norvovex.pmkernel.Employee employee = null;
                            try
                            {
                                Document employeeDoc = workTimesDoc.followLink("Employee", false);
                                if (employeeDoc != null)
                                {
                                    employee = new EmployeeDocument(employeeDoc);
                                }
                            }
                            catch (AccessException ex)
                            {
                            }
                            catch (DatastoreException ex)
                            {
                                application.log(ex);
                            }

                            if (employee != null)
                            {
                                hoursPerDay = employee
                                    .findPlannedWorkingTime(projectile, workTimesDoc.dateTimeValue("Date").getTime(),
                                        computationCache, de.norvovex.pmkernel.Employee.FindContract.ONLY_SUITABLE,
                                        projectsCache);
                            }
                            if (hoursPerDay == 0d)
                            {
                                hoursPerDay = 8d;
                            }
                            durationAsDay = durationAsDay / hoursPerDay;
                        }
                    }

                    // Inner maps are created on first use per employee, so only employees with
                    // matching records get an entry.
                    Map<String, Double[]> absenceMap = additionalMap.get(employeeLink);
                    if (absenceMap == null)
                    {
                        absenceMap = new HashMap<String, Double[]>();
                        additionalMap.put(employeeLink, absenceMap);
                    }

                    // A new pair replaces the old one, adding to each non-null old element; for
                    // example, 4 hours in mode 1 then 8 hours in mode 2 give [12, 1.5].
                    Double[] amount = new Double[2];
                    Double[] oldAmount = absenceMap.get(presence);
                    if (oldAmount == null)
                    {
                        amount[0] = new Double(durationAsHours);
                        amount[1] = new Double(durationAsDay);
                    }
                    else
                    {
                        if (oldAmount[0] == null)
                        {
                            amount[0] = new Double(durationAsHours);
                        }
                        else
                        {
                            amount[0] = new Double(oldAmount[0].doubleValue() + durationAsHours);
                        }
                        if (oldAmount[1] == null)
                        {
                            amount[1] = new Double(durationAsDay);
                        }
                        else
                        {
                            amount[1] = new Double(oldAmount[1].doubleValue() + durationAsDay);
                        }

                    }
                    absenceMap.put(presence, amount);

                }
            }
            
        return additionalMap;
    }

    /**
     * Turns a presence name into a field name: digits, ASCII letters and @ are kept, each other
     * character becomes an underscore, so Home Office becomes Home_Office. Null input returns
     * null.
     */
    private String handleCharactersXML(String text)
    {
        StringBuilder b = null;

        if (text != null)
        {
            int length = text.length();

            // create output string
            b = new StringBuilder(length);

            for (int i = 0; i < length; i++)
            {

                // get next char
                char c = text.charAt(i);

                if (! (c >= '0' && c <= '9' || c >= '@' && c <= 'Z' || c >= 'a' && c <= 'z'))
                {
                    // replace
                    b.append("_");
                }
                else
                {
                    // append untouched
                    b.append(c);
                }
            }
        }
        String result = null;
        if (b != null)
        {
            result = b.toString();
            result = result.trim();
        }

        return result;
    }



    /**
     * Always registers the template with overtime and travel columns, whatever this instance's
     * show flags are.
     */
    @Override
    public void createSessionTemplates(Application application)
    {
        createTemplates(application, true, true);
    }

    @Override
    public void createGlobalTemplates()
    {}

    /**
     * Describes every row field as a text line for DocumentHelper, including the optional
     * overtime, travel, configured presence and unit columns, then registers the result through
     * createChartTemplate as a session template under Default. The configuration is read again
     * into a local list, so the column set reflects the configuration at call time.
     */
    private void createTemplates(Application application, boolean showOvertime, boolean showTravelExpenses)
    {
        ConfigDatastore configDatastore = application
            .getComponentOfType(ConfigDatastore.class);
        Document configDocument = configDatastore.getConfigDocument("EmployeeChartAdditional",
            "Default");
        ValueList fList = null;
        if (configDocument != null)
        {
            if (configDocument.hasValue("AdditionalFields")
                && !configDocument.getValue("AdditionalFields").isNull())
            {
                fList = configDocument.collectionValue("AdditionalFields");
            }
        }
        try
        {
            DocumentHelper dh = new DocumentHelper();
            dh.put("DocumentType=" + chartDocumentType);
            dh
                .put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0");
            dh.put("FieldName=Filiale IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Department IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=FlexibleTimeBefore IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh
                .put("FieldName=FlexibleTimeOnBegin IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");

            // The manual bookings column is always defined so rows can always set it; the setting
            // only decides whether it is visible.
            DailyTrackedTimeSettings settings = application
                .getComponentOfType(DailyTrackedTimeSettings.class);

            if (settings.getShowManualBookingAmount())
            {
                dh
                    .put("FieldName=FlexibleManualBookings IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            }
            else
            {
                dh
                    .put("FieldName=FlexibleManualBookings IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Visible=0");
            }

            dh
                .put("FieldName=EstimatedTimeInterval IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh
                .put("FieldName=ExternalJobTimeInterval IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh
                .put("FieldName=InternalJobTimeInterval IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh
                .put("FieldName=ActualVacationHoursInterval IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh
                .put("FieldName=SpareTimeCompensationInterval IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put("FieldName=DiffTimeInterval IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put("FieldName=FlexibleTimeAfter IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh
                .put("FieldName=VacationEntitlementBefore IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh
                .put("FieldName=AverageVacationInterval IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh
                .put("FieldName=AverageVacationIntervalOld IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh
                .put("FieldName=ActualVacationInterval IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh
                .put("FieldName=ActualSpecialVacationInterval IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=UnpaidLeaveInterval IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=DiffVacationInterval IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=DiffVacationIntervalOld IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=VacationEntitlementAfter IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=SicknessInterval IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh
                .put("FieldName=SicknessIntervalDays IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh
                .put("FieldName=AssessableTimeInterval IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh
                .put("FieldName=BilledTimeInterval IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put("FieldName=UtilizationInterval IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=UtilizationInterval2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            // These are the parameters, not the fields, which lets createSessionTemplates force
            // both optional column groups on.
            if (showOvertime == true)
            {
                dh.put("FieldName=OvertimeAllowance IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            }
            if (showTravelExpenses == true)
            {
                dh
                    .put("FieldName=DailyTravelExpenses IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                dh.put("FieldName=TravelCosts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
            }
            dh.put("FieldName=PaidOffTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put("FieldName=AllPresentTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh
                .put("FieldName=VacationTimeAccountChanges IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                 
            
            // Two columns per configured presence: the sanitized name for hours and the name with
            // _Pt for days, matching what fillReportDocuments writes.
            if ((fList != null)&&(!fList.isNull()))
            {
                Iterator itFields= fList.iterator();
                while (itFields.hasNext())
                {    
                    String origName = ((Value)itFields.next()).stringValue();
                    String fName = handleCharactersXML(origName);
                    dh.put("FieldName="+fName+" IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Caption="+fName);
                    dh.put("FieldName="+fName+"_Pt IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Caption="+fName+"_[Pt]");
                                    
                }
            }
    
            // The unit column exists only when both the Employee and the EmployeeContract
            // templates carry unit fields; fillReportDocuments checks for the column before
            // querying contracts.
            if (application.getTemplate("Employee").hasValue("CurrentEmployeeUnit")
                && application.getTemplate("EmployeeContract").hasValue("Unit"))
            {
                dh
                    .put("FieldName=CurrentEmployeeUnits AllowedDocumentType=Unit DefaultType=DOCUMENT_LINK IsKey=0 Type=COLLECTION Descriptive=0");
            }

            Document template = dh.getDocument(application);
            Templates.addSessionTemplate(application, "Default",createChartTemplate(template));
        }
        catch (DuplicateValueException ex)
        {
            // A duplicate field description is logged and no template is registered.
            application.log(ex);
        }
    }
}
