/*
 * Builds a per-employee absence report for the Start–End range in the parameters, with one row per
 * employee. evaluate takes employees from the chart filter, or else all active employees.
 * fillReportDocuments then fills rows keyed by caption and key from three sources: day counts per
 * absence type from WorkingTime entries, manual vacation bookings, and the holiday account at the
 * range's start and end. evaluate renders the sorted rows into the download directory. The row
 * fields come from the session template that createSessionTemplates registers, so the Application
 * constructor must run before application.create(chartDocumentType) can build rows.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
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
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.util.InvalidDateException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Report der Abwesenheitszeiten (Urlaub, Krankheit, Überstundenausgleich, Sonderurlaub, Seminar)
 * und des Urlaubskontos je Mitarbeiter.
 */
public class Report_AbsentTimes extends AbstractReportBasedChart {

    /**
     * Serves as the template name and as the document type of every row document built in
     * fillReportDocuments.
     */
    private static final String chartDocumentType = "Report_AbsentTimesChart";
    private static final String SEMINAR = "Seminar";

    /**
     * Unlike the constructor below, this one registers no session template.
     */
    public Report_AbsentTimes() {
        super();
    }

    /**
     * Registers the row template at construction so that later
     * application.create(chartDocumentType) calls get all report fields.
     */
    public Report_AbsentTimes(Application application) {
        super(application, chartDocumentType);
        createSessionTemplates(application);
    }

    /**
     * The performing source is ignored, not stored.
     */
    @Override
    public void setPerformingSource(String performingSource) {}

    /**
     * Returns true whenever at least one row exists, even if report generation then fails and the
     * result is marked invalid; returns false only when no rows were built.
     */
    public boolean evaluate(Document parameters, ChartResult result) {

    	ChartInputDataFilter filter = new ChartInputDataFilter(application,
				new EmployeeChartFilter(application),
				Fullname.fullname("./config/charts/EmployeeChart.xml"));
        // The filter result is keyed by document type, and the "Employee" entry may be missing,
        // which triggers the fallback query below.
        Map<String, CollectionDocument> data = filter.getSourceData(parameters);
        CollectionDocument employees = data.get("Employee");

       if (employees == null) {
    	   Query query = new Query();
    	   query.setDocumentType("Employee");
    	   query.add(Query.exp("Active", "=", new Value(true))); //nur aktive Mitarbeiter
    	   employees = application.performQuery(query);
       }

        // Both bounds are applied inclusively to the WorkingTime and booking queries in
        // fillReportDocuments.
        DateTime begin = parameters.dateTimeValue("Start");
        DateTime end = parameters.dateTimeValue("End");

        ComputationCache computationCache = ComputationCache.getInstance(application);

        CollectionDocument reportData = fillReportDocuments(employees, begin, end, computationCache);
        ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, parameters);
        if (reportData.getDocumentCount() > 0) {
            // The first row's template stands for all rows, since every row is created from the
            // same document type.
            Document line = reportData.getDocument(0);
            DocumentTemplate template = line.getTemplate();
            if (template == null) {
                template = createChartTemplate(line);
            }
            reportDefinition.setTemplate(template);

            OutputFormat format = OutputFormat.DEFAULT;
            try {
                // Display is optional; a missing value or an unknown format name both fall back to
                // OutputFormat.DEFAULT.
                if (!parameters.getValue("Display").isNull()) {
                    format = OutputFormat.forName(parameters.stringValue("Display"));

                    // A chart format is not produced here:
                    // return the default report format.
                    if (format == OutputFormat.CHART) {
                        format = OutputFormat.DEFAULT;
                    }
                }
            }
            catch (ClassNotFoundException ex) {
                application.log(ex);
                // On error, use the default format.
                format = OutputFormat.DEFAULT;
            }

            // Only the first returned directory is used as the output target.
            String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
            String outputDirectory = fileNames[0];

            String urlBase = null;
            if (application instanceof ServletApplication)
                urlBase = ((ServletApplication)application).getServletURL();
            else {
                // String concatenation turns the system property into a String for the report's
                // link base.
                urlBase = "" + application.getSystemProperty("ApplicationURL");
            }

            try {
                Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);
                TokenStream parameterInfo = new TokenStream();
                // The default parameter info is written first, and any existing footer output is
                // appended after it; the combined stream then replaces the footer.
                ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

                Block reportFooter = report.getReportFooter();
                if (reportFooter != null) {
                    reportFooter.evaluate(null).flush(parameterInfo);
                }
                report.setReportFooter(parameterInfo);

                // Every file produced by the report is attached to the chart result.
                result.addFiles(report.generate(outputDirectory));
            }
            catch (ParseException ex) {
                // Each failure in this block is logged, marks the result invalid and passes on the
                // exception message, but evaluate still returns true.
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
            catch (ApplicationException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
            catch (IOException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
            catch (BaseException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }

            return true;

        }
        else {
            // Reached when fillReportDocuments yields no rows, for example when the employee
            // collection is empty.
            result.setValid(false);
            result.setErrorMessage(new LocalizedString("System", "No data found"));
            return false;
        }
    }

    /**
     * Runs three passes over the same map of rows: it sums WorkingTime entries into day counts per
     * absence type, adds manual vacation bookings, and sets the holiday account at the start and
     * end of the range. It returns the rows sorted by the application's descriptive sorting.
     */
    protected CollectionDocument fillReportDocuments(CollectionDocument employees, DateTime begin, DateTime end,
    										ComputationCache computationCache) {
        // Caption plus key keeps two employees with the same caption apart; when the key lookup
        // fails, the key part is the text "null".
        SortedMap <String, Document> employeeDataMap = new TreeMap <String, Document> (); //key is employee caption and key

        // Reads without access control over the inclusive date range; it is narrowed to the
        // selected employees by the query packages passed to bulkLoad.
        Query query = new Query();
        query.setAccessControl(false);
        query.setDocumentType("WorkingTime");
        query.add(Query.exp("Date", ">=", new Value(begin)));
        query.add(Query.exp("Date", "<=", new Value(end)));

        Vector <DocumentLink> employeeLinks = new Vector <DocumentLink> ();

        // Seeds one zeroed row per employee, so employees without entries still appear in the
        // report.
        for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++) {
            Document empDoc = employees.getDocument(employeeIndex);
            DocumentLink employeeLink = empDoc.createDocumentLink();
            employeeLinks.add(employeeLink);
	
            Document employeeData = application.create(chartDocumentType); //zählt Werte zusammen, halber Tag etc.
            employeeData.setValue("Employee", employeeLink);
    
            String employeeKey = null;;
            try {
                employeeKey = Links.getFirstKey(application, employeeLink);
            }
            catch (DataNotFoundException ex) {
            }
            
            employeeDataMap.put(application.getCaption(employeeLink) + "-" + employeeKey, employeeData);
        }
      
        // Loads the working times of all selected employees in one bulk call instead of one query
        // per employee.
        CollectionDocument allWorkingTimes = projectile.bulkLoad(query,
                                                                 projectile.getQueryPackages("Employee", "=", employeeLinks));
	
        //Cache für die Ermittlung der geplanten Arbeitszeit
        SortedMap<DateTime, Document> projectsCache = new TreeMap<DateTime, Document>();
        
        for (int wtIndex = 0; wtIndex < allWorkingTimes.getDocumentCount(); wtIndex++) {
            Document workTimesDoc = allWorkingTimes.getDocument(wtIndex);
            DocumentLink empLink = workTimesDoc.documentLinkValue("Employee");
            // This fresh row is only a fallback: values reach the result only when mapKey matches
            // a row seeded above.
            Document employeeData = application.create(chartDocumentType); //zählt Werte zusammen, halber Tag etc.
            employeeData.setValue("Employee", empLink);
	
            String employeeKey = null;
            try {
                employeeKey = Links.getFirstKey(application, empLink);
            }
            catch (DataNotFoundException ex) {
            }
            
            String mapKey = application.getCaption(empLink) + "-" + employeeKey;
            
            if (employeeDataMap.containsKey(mapKey)) {
                employeeData = employeeDataMap.get(mapKey);
            }
	
            double durationHours = workTimesDoc.doubleValue("Duration"); //Stunden in Arbeitszeit erfasst
            double durationDays = 1; //Tage
            // Mode 1 counts as half a day and mode 0 is converted from hours; any other mode
            // counts as one full day.
            int mode = workTimesDoc.intValue("Mode");
            if (mode == 1) { //halber Tag?
                durationDays = 0.5;
            } else if (mode == 0) { //Stunden?
             //Umrechnen der Stunden in Tage nach der geplanten Arbeitszeit des Mitarbeiters
            	
                double hoursPerDay = 8; //Default
                Employee employee = null;
            	
                try {
                    // If the employee cannot be read, hoursPerDay stays at the default of 8.
                    Document employeeDoc = workTimesDoc.followLink("Employee", false);
                    
                    if (employeeDoc != null) {
                        employee = new EmployeeDocument(employeeDoc);
                    }
                }
                catch (AccessException ex) {
                    // Ignore
                }
                catch (DatastoreException ex) {
                    application.log(ex);
                }

                //Geplante Arbeitszeit zum Datum der Erfassung
                if (employee != null) {
                    // Uses the planned daily hours on the entry's date, so a contract change
                    // within the range is taken into account.
                    hoursPerDay = employee.findPlannedWorkingTime(projectile,
                    		workTimesDoc.dateTimeValue("Date").getTime(), computationCache,
                    																Employee.FindContract.ONLY_SUITABLE,
                    																projectsCache);
                }

                //Wenn 0 gefunden wird (keine geplante Arbeitszeit pro Tag für den Mitarbeiter definiert), nehmen wir Default (8 Stunden)
                if (hoursPerDay == 0) {
                    // Guards the division below: with 0 planned hours the day count would not be
                    // finite.
                    hoursPerDay =  8;
                }

                //Mehr als ein halber Tag: 1 Tag, mehr als 0: halber Tag
                durationDays =  durationHours / hoursPerDay;
                // For example, 3 h at 8 h per day gives 0.375 and becomes 0.5, while 5 h gives
                // 0.625 and becomes 1; 0 h stays 0.
                if (durationDays > 0.5) {
                    durationDays = 1;
                } 
                else if(durationDays > 0)  {
                    durationDays = 0.5;
                }     

            }
            
            // Selects the counter below; presences matching none of the checks add nothing.
            String presence = workTimesDoc.stringValue("Presence"); 
            
            //Urlaub
            if (presence.equals(WorkingTimeType.HOLIDAY.toString()) ||
                presence.equals(WorkingTimeType.HALF_VACATION.toString())) {
                employeeData.setValue("ApprovedHolidays",
                					employeeData.doubleValue("ApprovedHolidays") + durationDays);
            }

            //Krank
            if (presence.equals(WorkingTimeType.SICKNESS.toString())) {
                employeeData.setValue("DaysSick",
                    					employeeData.doubleValue("DaysSick") + durationDays);
            }

            //Überstundenausgleich
            if (presence.equals(WorkingTimeType.SPARE_TIME_COMPENSATION.toString())) {
                employeeData.setValue("SpareTimeCompensation",
                        				employeeData.doubleValue("SpareTimeCompensation") + durationDays);
            }

            //Urlaubsanträge
            if (presence.equals(WorkingTimeType.APPLIED_FOR_HOLIDAY.toString())) {
                employeeData.setValue("AppliedHolidays",
                        				employeeData.doubleValue("AppliedHolidays") + durationDays);
            }

            //Sonderurlaub
            if (presence.startsWith(WorkingTimeType.SPECIAL_VACATION.toString())) {
                employeeData.setValue("SpecialHolidays",
                        				employeeData.doubleValue("SpecialHolidays") + durationDays);
            }

            //Seminar
            if (presence.equals(SEMINAR)) {
                employeeData.setValue("SeminarDays",
                        				employeeData.doubleValue("SeminarDays") + durationDays);
            }
        }

           //Manuelle Urlaubsbuchungen im Zeitraum
        query = new Query();
        query.ascend("BookingDate");
        query.setAccessControl(false);
        query.setDocumentType("EmployeeTimeAccountChange");
        query.add(Query.exp("SystemGenerated", "=", new Value(false))); //nur manuelle Buchungen
        query.add(Query.exp("EmployeeTimeAccountChangeType", "=",
                						new Value("Vacation")));
        query.add(Query.exp("BookingDate", ">=", new Value(begin)));
        query.add(Query.exp("BookingDate", "<=", new Value(end)));

        CollectionDocument timeAcountChanges = projectile.bulkLoad(query,
                projectile.getQueryPackages("Employee", "=", employeeLinks));
        for (int taIndex = 0; taIndex < timeAcountChanges.getDocumentCount(); taIndex++) {
            Document tacDoc = timeAcountChanges.getDocument(taIndex);
            DocumentLink empLink = tacDoc.documentLinkValue("Employee");
            Document employeeData = application.create(chartDocumentType); //zählt Werte zusammen, halber Tag etc.
            employeeData.setValue("Employee", empLink);
	
            String employeeKey = null;
            try {
                employeeKey = Links.getFirstKey(application, empLink);
            }
            catch (DataNotFoundException ex) {
            }
            
            String mapKey = application.getCaption(empLink) + "-" + employeeKey;
            if (employeeDataMap.containsKey(mapKey)) {
                employeeData = employeeDataMap.get(mapKey);
            }
            // Amount is added as stored, without the hours-to-days conversion used for working
            // times.
            employeeData.setValue("HolidayBookings",
                    				employeeData.doubleValue("HolidayBookings") + tacDoc.doubleValue("Amount"));
        }

       //fehlt noch der Urlaubsanspruch:
        CollectionDocument result = new CollectionDocumentImpl(application, false);
        Iterator<String> keySetIterator = employeeDataMap.keySet().iterator();
        while (keySetIterator.hasNext()) {
            Document data = employeeDataMap.get(keySetIterator.next());
	
            try {
                // If the employee cannot be read, the row is still added, but its two account
                // fields keep their template default of 0.0.
                Document employeeDoc = data.followLink("Employee", false);

                if (employeeDoc != null) {
                    de.norvovex.project.Employee empUtil = new de.norvovex.project.Employee(employeeDoc);
                    double vacationEntitlementStart = 0; //Urlaubskonto zu Beginn
                    double vacationEntitlementEnd = 0; //Urlaubskonto am Ende

                    Vector htaChanges = new Vector(); //Buchungen
                    try {
                        // The start account is computed as of the day after Start; the sum of the
                        // returned change amounts gives the balance.
                        DateTime beginInclusive = new DateTime(begin);
                        beginInclusive.add(Calendar.DAY_OF_MONTH, 1); //einen Tag nach Beginn
                        // On an invalid date, htaChanges stays empty and the balance stays 0.
                        htaChanges = empUtil.calculateHoliday(beginInclusive, true);
                    }
                    catch (DatastoreException ex) {
                        application.log(ex);
                    }
                   
                    catch(InvalidDateException ex) {
                       // Ignore
                    }
                    
                    for (int i = 0; i < htaChanges.size(); i++) {
                        vacationEntitlementStart += ((Document) htaChanges.elementAt(i)).doubleValue("Amount");
                    }

                    htaChanges = new Vector();
                    try {
                        // The end account uses the End date itself, without the one-day shift
                        // applied to the start.
                        DateTime endInclusive = new DateTime(end);
                        endInclusive.setMidnight(false);
                        htaChanges = empUtil.calculateHoliday(endInclusive, true);
                    }
                    catch (DatastoreException ex) {
                        application.log(ex);
                    }
   
                    catch(InvalidDateException ex) {
                    // Ignore
                    }
                    
                    for (int i = 0; i < htaChanges.size(); i++) {
                        vacationEntitlementEnd += ((Document) htaChanges.elementAt(i)).doubleValue("Amount");
                    }

                    data.setValue("HolidayAccountStart", vacationEntitlementStart);
                    data.setValue("HolidayAccountNow", vacationEntitlementEnd);
                }
            }
            catch (DatastoreException ex) {
                application.log(ex);
            }
            catch (AccessException ex) {
                // Ignore
            }
            result.addDocument(data);
        }
	
        // The final order comes from this sort, not from the TreeMap key order.
        result.getCollection().sort(application.getDescriptiveSorting());
	
        return result;
    } //fillReportDocuments()

    //=============================================================//

    @Override
    public void registerChart() {
        // Lists this report in the "EmployeeChart" group under its perform action name.
        ChartRegistry.registerChart("EmployeeChart", "PerformReport_AbsentTimes", getClass());
    }

    public byte getType() {
        return 2;
    }

    /**
     * Creates the sample document templates for designing this report.
    */
    @Override
    public DocumentTemplate[] createReportSamples() {
        // A single sample suffices because every row uses the one document type.
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate(chartDocumentType);
        return samples;
    }

    @Override
    public boolean isDesigneableReport() {
        return true;
    }

    @Override
    public void createSessionTemplates(Application application) {
        try {
            // Defines the row layout filled in fillReportDocuments: an Employee link plus nine
            // FLOAT fields with precision 1 and a default of 0.0, so the summing code can read a
            // field before its first write.
            DocumentHelper dh = new DocumentHelper();
            dh.put("DocumentType=" + chartDocumentType);
            dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0 FieldValue=0.0");
            dh.put("FieldName=HolidayAccountStart IsKey=0 Type=FLOAT Descriptive=0 Precision=1 FieldValue=0.0");
            dh.put("FieldName=HolidayBookings IsKey=0 Type=FLOAT Descriptive=0 Precision=1 FieldValue=0.0");
            dh.put("FieldName=ApprovedHolidays IsKey=0 Type=FLOAT Descriptive=0 Precision=1 FieldValue=0.0");
            dh.put("FieldName=AppliedHolidays IsKey=0 Type=FLOAT Descriptive=0 Precision=1 FieldValue=0.0");
            dh.put("FieldName=HolidayAccountNow IsKey=0 Type=FLOAT Descriptive=0 Precision=1 FieldValue=0.0");
            dh.put("FieldName=SpecialHolidays IsKey=0 Type=FLOAT Descriptive=0 Precision=1 FieldValue=0.0");
            dh.put("FieldName=SpareTimeCompensation IsKey=0 Type=FLOAT Descriptive=0 Precision=1 FieldValue=0.0");
            dh.put("FieldName=DaysSick IsKey=0 Type=FLOAT Descriptive=0 Precision=1 FieldValue=0.0");
            dh.put("FieldName=SeminarDays IsKey=0 Type=FLOAT Descriptive=0 Precision=1 FieldValue=0.0");

            Document template = dh.getDocument(application);
            // Registers the template as the session template "Default".
            Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
        }
        catch (DuplicateValueException ex) {
            // A duplicate definition is only logged, and construction continues.
            application.log(ex);
        }
    }

    @Override
    public void createGlobalTemplates() {
    }

}
