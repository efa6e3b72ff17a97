/*
 * Builds a per-employee report of holiday, compensation-day and flex-time balances between the
 * Start and End parameters, and writes it out as downloadable files. evaluate validates the
 * parameters, chooses the employees, and calls fillReportDocuments, which returns one line
 * document per employee who has a readable contract. evaluate then feeds those lines to the
 * framework's Report with the first line's template and a footer holding the parameter info. The
 * constructor that takes an application calls createSessionTemplates, which registers the field
 * layout the lines are written with. Every derived figure is computed fresh on each evaluate call;
 * the only state shared across calls is the inherited application.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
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

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.util.CompensationUtils;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.util.InvalidDateException;

import java.io.IOException;
import java.util.Vector;

/**
 * Erstellt eine Urlaubs-, Überstunden- und Kompensationstagsbilanz.
 *
 */
public class ReportEmployeeAccruals extends AbstractReportBasedChart {

    /**
     * Document type of the report lines, and the key the report definition and chart template are
     * looked up under.
     */
    private final static String chartDocumentType = "ReportEmployeeAccruals";

    public ReportEmployeeAccruals() {
        super();
    }

    /**
     * Session templates are built here, so the "ReportEmployeeAccruals" layout exists before any
     * evaluate call creates lines of that type.
     */
    public ReportEmployeeAccruals(Application application) {

        super(application, chartDocumentType);

        createSessionTemplates(application);
    }

    /**
     * Returns true once report generation was attempted for at least one line, even when a caught
     * exception has marked the result invalid. It returns false only for missing dates or an empty
     * line set.
     */
    public boolean evaluate(Document parameters, ChartResult result) {

        // The unit selection narrows the employee selection. A null employee collection means no
        // selection was made, and the query below replaces it.
        CollectionDocument units = CostCenterChart.getUnits(application, parameters);

        CollectionDocument employees = CostCenterChart.getEmployees(application,
                parameters, units, false);

        // Fallback: every active employee, sorted by Name and then FirstName.
        if (employees == null) {
            Query query = Query.create(false, "Employee");
            query.add("Active", "=", new Value(true));
            query.sort("Name", true);
            query.sort("FirstName", true);
            employees = application.performQuery(query);
        }

        DateTime start = null;
        if (!parameters.getValue("Start").isNull()) {
            start = parameters.dateTimeValue("Start");
        }

        DateTime end = null;
        if (!parameters.getValue("End").isNull()) {
            end = parameters.dateTimeValue("End");
        }

        // Both dates must be set before any per-employee work begins, because fillReportDocuments
        // derives every year boundary and balance from them.
        if (start == null || end == null) {
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, "Start and End are required"));
            return false;
        }

        // Employees without a single readable contract get no line, so the collection can be empty
        // even when employees exist.
        CollectionDocument reportData = fillReportDocuments(start, end, employees);

        ReportDefinition reportDefinition = getReportDefinition(chartDocumentType,
                parameters);

        // Only the first line is inspected, because every line is created from the same document
        // type.
        if (reportData.getDocumentCount() > 0) {
            Document line = reportData.getDocument(0);
            // If the line carries no template, one is derived from the line itself through
            // createChartTemplate.
            DocumentTemplate template = line.getTemplate();
            if (template == null) {
                template = createChartTemplate(line);
            }
            reportDefinition.setTemplate(template);

            // A Display value naming CHART is mapped back to DEFAULT. An unknown name raises
            // ClassNotFoundException, which is logged, and the code falls back to DEFAULT.
            OutputFormat format = OutputFormat.DEFAULT;
            try {
                if (!parameters.getValue("Display").isNull()) {
                    format = OutputFormat.forName(parameters.stringValue("Display"));
                    if (format == OutputFormat.CHART) {
                        format = OutputFormat.DEFAULT;
                    }
                }
            } catch (ClassNotFoundException ex) {
                application.log(ex);
                format = OutputFormat.DEFAULT;
            }
            // Only the first directory returned is used as the place the generated files are
            // written.
            String[] fileNames = application.getDownloadableDirectories(
                    "./charts",
                    "$charts",
                    true);
            String outputDirectory = fileNames[0];
            // Servlet applications supply their own URL. Otherwise the ApplicationURL system
            // property is turned into a string by concatenation.
            String urlBase = null;
            if (application instanceof ServletApplication) {
                urlBase = ((ServletApplication) application).getServletURL();
            } else {
                urlBase = "" + application.getSystemProperty("ApplicationURL");
            }
            try {
                Report report = Report.createReport(reportDefinition, reportData, format,
                        urlBase, parameters);
                // The default parameter description goes first. Any footer already defined in the
                // report is evaluated and appended after it, and the combined stream replaces the
                // footer.
                TokenStream parameterInfo = new TokenStream();

                ChartUtils.createDefaultParameterInfo(this).format(application,
                        parameterInfo);
                Block reportFooter = report.getReportFooter();
                if (reportFooter != null) {
                    reportFooter.evaluate(null).flush(parameterInfo);
                }
                report.setReportFooter(parameterInfo);
                result.addFiles(report.generate(outputDirectory));

            } catch (com.cyteto.v20.parser.report.ParseException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            } catch (com.cyteto.v20.application.ApplicationException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            } catch (IOException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            } catch (com.cyteto.v20.util.BaseException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
            return true;
        }

        // Reached only when no employee produced a line.
        result.setValid(false);
        result.setErrorMessage(new LocalizedString("System", "No data found"));

        return false;
    }

    /**
     * Builds one line per employee whose contracts yield a hire date. A balance step whose
     * calculation throws is logged or ignored, and its value stays at zero instead of skipping the
     * employee.
     */
    protected CollectionDocument fillReportDocuments(
            DateTime start,
            DateTime end,
            CollectionDocument employees) {

        CollectionDocument result = new CollectionDocument(application);

        // Copies start and sets day 1 of month 0, which gives 1 January of start's year; the other
        // fields keep start's values.
        DateTime startOfYear = new DateTime(start);
        startOfYear.set(java.util.Calendar.DAY_OF_MONTH, 1);
        startOfYear.set(java.util.Calendar.MONTH, 0);

        // A midnight-adjusted copy of 1 January. Holiday balances are asked for at this point to
        // get the entitlement at the start of the year.
        DateTime startOfYearInclusive = new DateTime(startOfYear);
        startOfYearInclusive.setMidnight(true);

        DateTime endOfYear = new DateTime(startOfYearInclusive);
        endOfYear.add(java.util.Calendar.YEAR, 1);
        endOfYear.setMidnight(false);

        // The end date is also required. A null End parameter is rejected in evaluate.
        DateTime endInclusive = new DateTime(end);
        endInclusive.setMidnight(true);

        // Each employee is processed on its own, and nothing carries over from one employee to the
        // next.
        for (int e = 0; e < employees.getDocumentCount(); e++) {
            Document employee = employees.getDocument(e);
            Employee employeeUtil = new Employee(employee);

            DateTime dateHired = null;

            // Determine dates of entry
            ValueList contracts = employee.collectionValue("Contracts");
            // The hire date is the earliest ContractBegin across all contracts. For example,
            // contracts beginning 1 March and 1 June of different years give the earlier 1 March.
            for (int i = 0; i < contracts.size(); i++) {
                DocumentLink contractLink = contracts.get(i).documentLinkValue();
                // Access control is switched off on the link before the contract is loaded, so it
                // can be read here. A contract that still fails to load is logged and left out of
                // the minimum.
                contractLink.setAccessControl(false);
                try {

                    Document contract = application.getDocument(contractLink);
                    DateTime contractBegin = contract.dateTimeValue("ContractBegin");
                    if (dateHired == null) {
                        dateHired = contractBegin;
                    } else {
                        if (contractBegin.compareTo(dateHired) < 0) {
                            dateHired = contractBegin;
                        }
                    }
                } catch (Exception ex) {
                    application.log(ex);
                }
            }

            // Without a hire date none of the proration below can be computed, so the employee is
            // left out of the report.
            if (dateHired != null) {
                Document line = application.create("ReportEmployeeAccruals");
                DocumentLink el = employee.createDocumentLink();
                el.setCaption(employee.stringValue("Name") + ", " + employee.stringValue(
                        "FirstName"));
                line.setValue("Employee", el);
                line.setValue("PersonalNumber", employee.getValue("PersonalNumber"));
                line.setValue("DateHired", dateHired);
                // All balances start at zero. Each one that no branch below sets is written to the
                // line as zero.
                double holidayEntitlementBeginYear = 0.0;
                double holidayEntitlementBegin = 0.0;
                double holidayEntitlementEnd = 0.0;
                double holidayTakenBegin = 0.0;
                double holidayTakenEnd = 0.0;
                double holidayNormalBegin = 0.0;
                double holidayNormalEnd = 0.0;
                double holidayAccrualBegin = 0.0;
                double holidayAccrualEnd = 0.0;
                double holidayAccrualDays = 0.0;

                double compensationEntitlementBeginYear = 0.0;
                double compensationEntitlementBegin = 0.0;
                double compensationEntitlementEnd = 0.0;
                double compensationTakenBegin = 0.0;
                double compensationTakenEnd = 0.0;
                double compensationNormalBegin = 0.0;
                double compensationNormalEnd = 0.0;
                double compensationAccrualBegin = 0.0;
                double compensationAccrualEnd = 0.0;
                double compensationAccrualDays = 0.0;

                double flexTimeBalanceBegin = 0.0;
                double flexTimeBalanceEnd = 0.0;
                double flexTimeAccrual = 0.0;

                // Daily hours used to turn day balances into hours; 8.0 remains only when the
                // employee has no calendar.
                double workingTimePlanned = 8.0;

                double accrualSum = 0.0;

                try {

                    // Each of the three holiday lookups sums the Amount of every returned document
                    // as the balance on that date: the start of the year here, then start, then
                    // end.
                    Vector taChanges = employeeUtil.calculateHoliday(startOfYearInclusive,
                            true);

                    for (int i = 0; i < taChanges.size(); i++) {
                        holidayEntitlementBeginYear += ((Document) taChanges.elementAt(i)).
                                doubleValue(
                                "Amount");
                    }
                } catch (InvalidDateException ex) {
                    // ignored
                } catch (DatastoreException ex) {
                    application.log(ex);
                }

                // The midnight adjustment is applied only when start is 1 January. That makes this
                // lookup match the start-of-year one, so holidayTakenBegin comes out as zero.
                DateTime startInclusive = new DateTime(start);
                if (start.get(java.util.Calendar.DAY_OF_YEAR) == 1) {
                    startInclusive.setMidnight(true);
                }
                try {
                    Vector taChanges = employeeUtil.calculateHoliday(startInclusive, true);

                    for (int i = 0; i < taChanges.size(); i++) {
                        holidayEntitlementBegin += ((Document) taChanges.elementAt(i)).
                                doubleValue(
                                "Amount");
                    }
                } catch (InvalidDateException ex) {
                    // ignored
                } catch (DatastoreException ex) {
                    application.log(ex);
                }

                try {
                    Vector taChanges = employeeUtil.calculateHoliday(end, true);

                    for (int i = 0; i < taChanges.size(); i++) {
                        holidayEntitlementEnd += ((Document) taChanges.elementAt(i)).doubleValue(
                                "Amount");
                    }
                } catch (InvalidDateException ex) {
                    // ignored
                } catch (DatastoreException ex) {
                    application.log(ex);
                }

                // Taken days are the drop in remaining entitlement since 1 January. For example,
                // 30 at the start of the year and 22 at start give 8 taken by start.
                holidayTakenBegin = holidayEntitlementBeginYear - holidayEntitlementBegin;
                holidayTakenEnd = holidayEntitlementBeginYear - holidayEntitlementEnd;

                // Determine contracts

                Document contractStart = employeeUtil.getContract(start);
                // With no contract in force on start, the prorated entitlement stays zero, and the
                // accrual at begin becomes the negative of the days taken.
                if (contractStart != null) {
                    double factor = 0;

                    // A YearlyVacation value takes precedence; TotalVacation is used only when
                    // YearlyVacation is null.
                    if (!contractStart.getValue("YearlyVacation").isNull()) {
                        // Hired before this year: prorate by the full days elapsed before start.
                        // For example, start on 1 March of a non-leap year is day 60, so the
                        // factor is 59/365, and 30 days give about 4.85 before Value.round. Hired
                        // during the year: prorate by the days from hire to start over 365.
                        if (dateHired.compareTo(startOfYear) < 0) {
                            factor = (start.get(java.util.Calendar.DAY_OF_YEAR) - 1) / 365.0;
                        } else {
                            double diff = dateHired.daysUntil(start);
                            factor = diff / 365.0;
                        }
                        holidayNormalBegin = Value.round(
                                contractStart.doubleValue("YearlyVacation") * factor,
                                1);
                    } else if (!contractStart.getValue("TotalVacation").isNull()) {
                        // Fixed-total contracts are prorated over the contract's own length, using
                        // the days from hire to start divided by the days from ContractBegin to
                        // the midnight-adjusted ContractEnd. For example, 20 days on a 365-day
                        // contract, with 100 days since hire, give about 5.48.
                        DateTime cstart = contractStart.dateValue("ContractBegin");
                        DateTime cend = contractStart.dateValue("ContractEnd");
                        cend.setMidnight(true);

                        // A negative contract length leaves the factor at 0, so the prorated
                        // holiday is 0.
                        double days = cstart.daysTill(cend);
                        if (days >= 0.0) {
                            if (dateHired.compareTo(startOfYear) < 0) {
                                double diff = dateHired.daysUntil(start);
                                factor = diff / days;
                            } else {
                                double diff = dateHired.daysUntil(start);
                                factor = diff / days;
                            }
                        }
                        holidayNormalBegin = Value.round(
                                contractStart.doubleValue("TotalVacation") * factor,
                                1);
                    }

                }

                // Same proration at end, but the day count includes the end day itself. For
                // example, end on 1 March counts as 60/365 instead of 59/365.
                Document contractEnd = employeeUtil.getContract(end);
                if (contractEnd != null) {
                    double factor = 0;

                    if (!contractEnd.getValue("YearlyVacation").isNull()) {
                        if (dateHired.compareTo(startOfYear) < 0) {
                            factor = end.get(java.util.Calendar.DAY_OF_YEAR) / 365.0;
                        } else {
                            double diff = dateHired.daysUntil(end);
                            factor = diff / 365.0;
                        }
                        holidayNormalEnd = Value.round(
                                contractEnd.doubleValue("YearlyVacation") * factor,
                                1);
                    } else if (!contractEnd.getValue("TotalVacation").isNull()) {
                        // Here ContractEnd is used without the midnight adjustment applied at
                        // begin. A negative length again leaves the factor at 0.
                        DateTime cstart = contractEnd.dateValue("ContractBegin");
                        DateTime cend = contractEnd.dateValue("ContractEnd");

                        double days = cstart.daysTill(cend);
                        if (days >= 0.0) {
                            double diff = dateHired.daysUntil(end);
                            factor = diff / days;
                        }
                        holidayNormalEnd = Value.round(
                                contractEnd.doubleValue("TotalVacation") * factor,
                                1);
                    }

                }

                // Accrual is earned minus taken, and the period's accrual is the change between
                // the two. For example, begin 4.8 − 8 = −3.2 and end 10 − 12 = −2, so
                // holidayAccrualDays is 1.2.
                holidayAccrualBegin = holidayNormalBegin - holidayTakenBegin;
                holidayAccrualEnd = holidayNormalEnd - holidayTakenEnd;
                holidayAccrualDays = holidayAccrualEnd - holidayAccrualBegin;

                // Calculate compensation days
                boolean useFlexTime = true;
                // The contract in force on 1 January decides the mode for the whole period. A
                // non-null YearlyCompensation selects compensation days and turns flex time off,
                // so the flex values stay zero. Otherwise the compensation values stay zero and
                // flex time is used.
                Document contractJanuary = employeeUtil.getContract(startOfYear);
                if (contractJanuary != null && contractJanuary.hasValue("YearlyCompensation")) {
                    if (!contractJanuary.getValue("YearlyCompensation").isNull()) {
                        useFlexTime = false;
                        // Compensation balances come from CompensationUtils on three dates, and
                        // the days taken are derived the same way as for holidays.
                        compensationEntitlementBeginYear = CompensationUtils.calculateCompensationAccount(
                                employee,
                                startOfYear);
                        compensationEntitlementBegin = CompensationUtils.calculateCompensationAccount(
                                employee,
                                start);
                        compensationEntitlementEnd = CompensationUtils.calculateCompensationAccount(
                                employee,
                                end);
                        compensationTakenBegin = compensationEntitlementBeginYear
                                - compensationEntitlementBegin;
                        compensationTakenEnd = compensationEntitlementBeginYear
                                - compensationEntitlementEnd;

                        // Unlike holiday proration, the begin factor here does not subtract one
                        // day. Start on day 60 gives 60/365, the same count used for end.
                        double factor = 0;
                        if (dateHired.compareTo(startOfYear) < 0) {
                            factor = start.get(java.util.Calendar.DAY_OF_YEAR) / 365.0;
                        } else {
                            double diff = dateHired.daysUntil(start);
                            factor = diff / 365.0;
                        }

                        double factor2 = 0;
                        if (dateHired.compareTo(startOfYear) < 0) {
                            factor2 = end.get(java.util.Calendar.DAY_OF_YEAR) / 365.0;
                        } else {
                            double diff = dateHired.daysUntil(end);
                            factor2 = diff / 365.0;
                        }
                        compensationNormalBegin = Value.round(
                                contractJanuary.doubleValue(
                                "YearlyCompensation")
                                * factor,
                                1);
                        compensationNormalEnd = Value.round(
                                contractJanuary.
                                doubleValue("YearlyCompensation") * factor2,
                                1);

                        // Same earned-minus-taken scheme as for holidays.
                        compensationAccrualBegin = compensationNormalBegin
                                - compensationTakenBegin;
                        compensationAccrualEnd = compensationNormalEnd - compensationTakenEnd;
                        compensationAccrualDays = compensationAccrualEnd
                                - compensationAccrualBegin;
                    }
                }

                // A DateEntryFlexibleTime on or after a date leaves that balance at its initial
                // zero.
                if (useFlexTime) {
                    if (employee.dateTimeValue("DateEntryFlexibleTime") != null) {
                        // Balances are zero if the flex time entry date is not before
                        // the respective date
                        DateTime lastBooking = employee.dateTimeValue("DateEntryFlexibleTime");
                        if (lastBooking.compare(start) >= 0) {
                            flexTimeBalanceBegin = 0;
                        }
                        if (lastBooking.compare(endInclusive) >= 0) {
                            flexTimeBalanceEnd = 0;
                        }
                    }

                    // Flextime
                    try {
                        // Only calculated for union contracts
                        if (employeeUtil.isUnionContract(start)) {
                            // Flex balances are summed only for dates covered by a union contract.
                            // Begin uses start, and end uses the midnight-adjusted endInclusive.
                            try {
                                Vector taChanges = employeeUtil.calculateFlexibleTime(start,
                                        true, false);

                                for (int i = 0; i < taChanges.size(); i++) {
                                    flexTimeBalanceBegin += ((Document) taChanges.
                                            elementAt(i)).
                                            doubleValue(
                                            "Amount");
                                }
                            } catch (InvalidDateException ex) {
                                // ignored
                            }
                        }

                        // Checked separately from start, so a union contract at only one end of
                        // the range gives a non-zero balance at that end and zero at the other.
                        if (employeeUtil.isUnionContract(end)) {
                            try {
                                Vector taChanges = employeeUtil.calculateFlexibleTime(
                                        endInclusive,
                                        true,
                                        false);

                                for (int i = 0; i < taChanges.size(); i++) {
                                    flexTimeBalanceEnd += ((Document) taChanges.elementAt(
                                            i)).
                                            doubleValue("Amount");
                                }
                            } catch (InvalidDateException ex) {
                                // ignored
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception other than InvalidDateException ends the flex block. If it
                        // is thrown while computing the begin balance, the end balance is not
                        // computed either.
                        application.log(ex);
                    }
                }
                // Hours of flex time gained over the period; negative when the balance fell.
                flexTimeAccrual = flexTimeBalanceEnd - flexTimeBalanceBegin;

                // The calendar's daily working hours replace the 8.0 default and feed the hour
                // conversion below. For example, 1.5 holiday days, 0.5 compensation days, 8 hours
                // a day and 2.0 flex hours give 12 + 4 + 2 = 18.
                Calendar calendar = employeeUtil.getCalendar();
                if (calendar != null) {
                    workingTimePlanned = calendar.getWorkingHoursDay();
                }
                // Sum in hours: accrued holiday and compensation days times the daily
                // working hours plus the flex time accrual
                accrualSum = (holidayAccrualDays * workingTimePlanned) + (compensationAccrualDays
                        * workingTimePlanned) + flexTimeAccrual;

                // Write result (line)

                line.setValue("HolidayEntitlementBeginYear", holidayEntitlementBeginYear);
                // The field names set here are the ones declared in createSessionTemplates.
                line.setValue("HolidayEntitlementBegin", holidayEntitlementBegin);
                line.setValue("HolidayEntitlementEnd", holidayEntitlementEnd);
                line.setValue("HolidayTakenBegin", holidayTakenBegin);
                line.setValue("HolidayTakenEnd", holidayTakenEnd);
                line.setValue("HolidayNormalBegin", holidayNormalBegin);
                line.setValue("HolidayNormalEnd", holidayNormalEnd);
                line.setValue("HolidayAccrualBegin", holidayAccrualBegin);
                line.setValue("HolidayAccrualEnd", holidayAccrualEnd);
                line.setValue("HolidayAccrualDays", holidayAccrualDays);

                line.setValue("CompensationEntitlementBegin", compensationEntitlementBegin);
                line.setValue("CompensationEntitlementEnd", compensationEntitlementEnd);
                line.setValue("CompensationTakenBegin", compensationTakenBegin);
                line.setValue("CompensationTakenEnd", compensationTakenEnd);
                line.setValue("CompensationNormalBegin", compensationNormalBegin);
                line.setValue("CompensationNormalEnd", compensationNormalEnd);
                line.setValue("CompensationAccrualBegin", compensationAccrualBegin);
                line.setValue("CompensationAccrualEnd", compensationAccrualEnd);
                line.setValue("CompensationAccrualDays", compensationAccrualDays);

                line.setValue("FlexTimeBalanceBegin", flexTimeBalanceBegin);
                line.setValue("FlexTimeBalanceEnd", flexTimeBalanceEnd);
                line.setValue("FlexTimeAccrual", flexTimeAccrual);

                line.setValue("WorkingTimePlanned", workingTimePlanned);
                line.setValue("AccrualSum", accrualSum);

                // Lines are added in the order of the employee collection, so the query's sort
                // order carries into the report.
                result.addDocument(line);
            }
        }

        return result;
    }

    @Override
    public void registerChart() {
        // Registers this class with ChartRegistry under the keys "EmployeeChart" and
        // "PerformReportEmployeeAccruals".
        ChartRegistry.registerChart("EmployeeChart", "PerformReportEmployeeAccruals",
                this.getClass());
    }

    public byte getType() {
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        // Exactly one sample: the application's template for the line document type.
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate("ReportEmployeeAccruals");
        return samples;
    }

    @Override
    public boolean isDesigneableReport() {
        return true;
    }

    @Override
    public void createSessionTemplates(Application application) {

        try {
            // Declares the line document type, with the employee link, the personal number, the
            // hire date and one FLOAT field for each figure fillReportDocuments writes.
            DocumentHelper dh = new DocumentHelper();
            dh.put("DocumentType=ReportEmployeeAccruals");

            dh.put(
                    "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0");
            dh.put("FieldName=PersonalNumber IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=DateHired IsKey=0 Type=DATE Descriptive=0");

            dh.put("FieldName=HolidayEntitlementBeginYear IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=HolidayEntitlementBegin IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=HolidayEntitlementEnd IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=HolidayTakenBegin IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=HolidayTakenEnd IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=HolidayNormalBegin IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=HolidayNormalEnd IsKey=0 Type=FLOAT Descriptive=0");

            dh.put("FieldName=HolidayAccrualBegin IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=HolidayAccrualEnd IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=HolidayAccrualDays IsKey=0 Type=FLOAT Descriptive=0");

            dh.put("FieldName=CompensationEntitlementBegin IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=CompensationEntitlementEnd IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=CompensationTakenBegin IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=CompensationTakenEnd IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=CompensationNormalBegin IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=CompensationNormalEnd IsKey=0 Type=FLOAT Descriptive=0");

            dh.put("FieldName=CompensationAccrualBegin IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=CompensationAccrualEnd IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=CompensationAccrualDays IsKey=0 Type=FLOAT Descriptive=0");

            dh.put("FieldName=FlexTimeBalanceBegin IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=FlexTimeBalanceEnd IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=FlexTimeAccrual IsKey=0 Type=FLOAT Descriptive=0");

            dh.put("FieldName=WorkingTimePlanned IsKey=0 Type=FLOAT Descriptive=0");
            dh.put("FieldName=AccrualSum IsKey=0 Type=FLOAT Descriptive=0");

            // A DuplicateValueException from building or adding the template is logged. The
            // template is then not registered, and evaluate falls back to deriving a template from
            // the first line.
            Document template = dh.getDocument(application);

            // Stored as the session template "Default", derived through createChartTemplate from
            // the field layout above.
            Templates.addSessionTemplate(application, "Default",
                    createChartTemplate(template));

        } catch (DuplicateValueException ex) {
            application.log(ex);
        }
    }

    @Override
    public void createGlobalTemplates() {
    }
}
