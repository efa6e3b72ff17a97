/*
 * Builds a per-employee revenue forecast as a compound table report, with one block of monthly sum
 * lines and one block of project lines for each employee. evaluate first creates both session
 * templates; createSumTemplate fills the two shared month/column maps that fillReportDocuments,
 * spreadBudget and the column captioning later read. fillReportDocuments therefore has to run
 * after those templates exist. For each project, the detail lines get past revenue from
 * RevenueUtils, future amounts from RevenueForecast documents and, in simulation mode, the budget
 * spread over the remaining months. fillSumLines adds every amount it is given to the employee's
 * sum lines.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.project.CostCenterChart;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.util.RevenueUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Chart implementation that produces two stacked reports per employee: a SumLine block with
 * planned, active, non-active and total revenue, and a ProjectLine block listing the projects that
 * employee manages.
 */
public class ReportDetailedRevenueForecast extends AbstractReportBasedChart {

    /**
     * Positions of the four sum lines inside each employee's sumBlock. fillReportDocuments adds
     * the lines in loop order 0..MAX-1, so these indexes double as list positions for
     * fillSumLines.
     */
    private static final int PLANNED_REVENUE_INDEX = 0;
    private static final int ACTIVE_REVENUE_INDEX = 1;
    private static final int OPPORT_REVENUE_INDEX = 2;
    private static final int SUM_REVENUE_INDEX = 3;

    /**
     * Number of sum lines created per employee; it has to match the four index constants above.
     */
    private static final int MAX = 4;
    /**
     * The project template declares six fields (Customer, Number, Project, Probability,
     * ContractAmount, RevenueSum) before the first Amount_ field, so a field or column at position
     * c holds month index c - 6, e.g. position 6 is Amount_0.
     */
    private static final int OFFSET = 6;

    /**
     * Used both as the document type of the sum template and as the type name passed to
     * application.create, so both must stay in step.
     */
    private static String SUM_LINE = "SumLine";

    private static String PROJECT_LINE = "ProjectLine";

    private static final String CONTRACT_AMOUNT_FIELD = "ContractAmount";

    private static final String REVENUE_SUM_FIELD = "RevenueSum";

    /**
     * Prefix of the monthly money fields; the digits after it are the month column index, parsed
     * back in fillReportDocuments.
     */
    private static final String AMOUNT_FIELD = "Amount_";

    /**
     * Maps the first-of-month DateTime of each report column to its column index; lookups succeed
     * only for a DateTime equal to one of these keys.
     */
    private Map<DateTime, Integer> monthlyColumIndexMap;

    /**
     * Inverse of monthlyColumIndexMap: column index to the month it shows; used to caption columns
     * and to pick the month for planned revenue and budget spreading.
     */
    private Map<Integer, DateTime> indexColumDateMap;

    /**
     * Set by evaluate only when the Simulation parameter is present, so a value set by an earlier
     * call stays in force when the parameter is absent.
     */
    private boolean simulation = false;

    public ReportDetailedRevenueForecast() {
    }

    /**
     * Both month maps are created empty here and are filled by createSumTemplate during evaluate.
     */
    public ReportDetailedRevenueForecast(final Application application) {
        super(application, "ReportDetailedRevenueForecast");

        monthlyColumIndexMap = new HashMap<>();
        indexColumDateMap = new HashMap<>();
    }

    /**
     * Builds the SumLine template with a Description field plus one money field per month from
     * start up to end, and records each month in the two maps passed in. The template is
     * registered as a session template under "Default" and returned.
     */
    public DocumentTemplate createSumTemplate(final DateTime start, final DateTime end,
                                              final Map<DateTime, Integer> monthlyColumIndexMap,
                                              final Map<Integer, DateTime> indexColumDateMap,
                                              final Application application) {

        DocumentHelper dh = new DocumentHelper();
        dh.put("DocumentType=" + SUM_LINE);
        dh.put("FieldName=Description IsKey=0 Type=STRING Descriptive=0");

        // Walks month by month while current is before end, so end acts as an exclusive bound:
        // with start on the 1st of January and end on the 15th of March, Amount_0..Amount_2 are
        // created; with end on the 1st of March, only two are.
        DateTime current = new DateTime(start);
        int columnIndex = 0;
        while (current.compare(end) < 0) {
            final int month = current.get(Calendar.MONTH);
            final int year = current.get(Calendar.YEAR);

            dh.put("FieldName=Amount_" + columnIndex + " IsKey=0 Type=FLOAT SubType=MONEY Caption=" +
                    application.getCaption("Value.Month", String.valueOf(month) + " " + year));

            // Copies are stored because current is advanced in place by current.add below; storing
            // current itself would leave every key pointing at the same mutated object.
            monthlyColumIndexMap.put(new DateTime(current), new Integer(columnIndex));
            indexColumDateMap.put(new Integer(columnIndex), new DateTime(current));

            current.add(Calendar.MONTH, 1);
            columnIndex++;
        }

        // Turns the collected field definitions into a template document; createChartTemplate then
        // derives the DocumentTemplate from it.
        final Document templateDocument = dh.getDocument(application);

        DocumentTemplate template = createChartTemplate(templateDocument);

        Templates.addSessionTemplate(application, "Default", template);
        return template;
    }

    /**
     * Builds the ProjectLine template with six descriptive and money fields followed by the same
     * monthly Amount_ fields as the sum template. It does not touch the month maps, but its column
     * count matches because it runs the same loop over the same range.
     */
    public DocumentTemplate createProjectTemplate(final DateTime start, final DateTime end,
                                                  final Application application) {

        DocumentHelper dh = new DocumentHelper();
        dh.put("DocumentType=" + PROJECT_LINE);
        dh.put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Descriptive=0");
        dh.put("FieldName=Number IsKey=0 Type=STRING Descriptive=1");
        dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK Caption=Description AllowedDocumentType=Project Descriptive=1");
        dh.put("FieldName=Probability IsKey=0 Type=INTEGER Caption=% Descriptive=0");
        dh.put("FieldName=ContractAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
        dh.put("FieldName=RevenueSum IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

        // Same month loop as createSumTemplate, so both templates get identical Amount_ indexes
        // for a given start and end.
        DateTime current = new DateTime(start);
        int columnIndex = 0;
        while (current.compare(end) < 0) {
            final int month = current.get(Calendar.MONTH);
            final int year = current.get(Calendar.YEAR);

            dh.put("FieldName=Amount_" + columnIndex + " IsKey=0 Type=FLOAT SubType=MONEY Caption=" +
                    application.getCaption("Value.Month", String.valueOf(month) + " " + year));

            current.add(Calendar.MONTH, 1);
            columnIndex++;
        }

        final Document templateDocument = dh.getDocument(application);

        DocumentTemplate template = createChartTemplate(templateDocument);

        Templates.addSessionTemplate(application, "Default", template);
        return template;
    }

    /**
     * @param parameters    Contains values for "Start" and "End"
     */
    @SuppressWarnings("unchecked")
    public boolean evaluate(final Document parameters, final ChartResult result) {

        // The start is moved to the 1st of its month so that it lines up with the first-of-month
        // keys in the column maps and with the first-of-month dates computed in
        // fillReportDocuments.
        DateTime start = parameters.dateTimeValue("Start");
        start.set(Calendar.DAY_OF_MONTH, 1);
        DateTime end = parameters.dateTimeValue("End");

        // Leaves the previous simulation value unchanged when the parameter is missing.
        if (parameters.hasValue("Simulation")) {
            simulation = parameters.booleanValue("Simulation");
        }

        // Employees come from the selected cost centre units; when that yields null, all active
        // employees are queried and sorted by their descriptive fields instead.
        CollectionDocument units = CostCenterChart.getUnits(application, parameters);
        CollectionDocument employees = CostCenterChart.getEmployees(application, parameters, units, true);
        if (employees == null) {
            Query query = new Query();
            query.setDocumentType("Employee");
            query.add(Query.exp("Active", "=", new Value(true)));
            query.setSorting(new DescriptiveSorting(application));

            employees = application.performQuery(query);
        }

        // Creating the sum template here fills monthlyColumIndexMap and indexColumDateMap, which
        // fillReportDocuments relies on in the next step, so this call must come first.
        DocumentTemplate chartSumDoc = createSumTemplate(start, end, monthlyColumIndexMap,
                indexColumDateMap, application);
        DocumentTemplate chartProjectDoc = createProjectTemplate(start, end, application);

        int employeeCount = employees.getDocumentCount();
        // Row e of both arrays belongs to employee e: slot 0 holds the sum report and slot 1 the
        // project report.
        ReportDefinition[][] reportDefinition = new ReportDefinition[employeeCount][2];
        CollectionDocument[][] reportData = fillReportDocuments(start, end, employees);

        for (int i = 0; i < employeeCount; i++) {
            Document employeeDoc = employees.getDocument(i);

            // Each employee gets fresh report definitions on the shared templates, so the captions
            // set below apply to that employee's reports only.
            reportDefinition[i][0] = new StandardReport(application, SUM_LINE, chartSumDoc);
            reportDefinition[i][1] = new StandardReport(application, PROJECT_LINE, chartProjectDoc);

            ReportDefinition definitionSum = reportDefinition[i][0];
            definitionSum.setTitle("");

            ReportDefinition definitionProject = reportDefinition[i][1];
            definitionProject.setTitle("");

            // Columns are configured only when the block has lines; the template of the first line
            // is used, or one is derived from that line when it carries none.
            if (reportData[i][0].getDocumentCount() > 0) {
                final Document line = reportData[i][0].getDocument(0);
                DocumentTemplate template = line.getTemplate();
                if (template == null) {
                    template = createChartTemplate(line);
                }

                String descColumnCaption = application.getCaption("Chart", "Total");

                // The first column caption becomes "Name, FirstName" of the employee; it falls
                // back to the "Total" caption when Name is null.
                if (employeeDoc != null) {
                    if (!employeeDoc.getValue("Name").isNull()) {
                        descColumnCaption = employeeDoc.stringValue("Name");
                    }
                    if (!employeeDoc.getValue("FirstName").isNull()) {
                        descColumnCaption = descColumnCaption + ", " +
                                employeeDoc.stringValue("FirstName");
                    }
                }

                definitionSum.setTemplate(template);

                // The field count of the sum template is 1 + number of months, e.g. 13 for twelve
                // months.
                int maxColumns = chartSumDoc.size();
                // The 90 percent left after the 10 percent description column is split evenly over
                // the month columns, e.g. 90 / 12 = 7.5 each. With no month columns the quotient
                // is infinite, but it is never used because only column 0 exists.
                final Double width = new Double(90.0 / (maxColumns - 1));

                for (int c = 0; c < maxColumns; c++) {

                    // Column 0 is the Description field; every later column c shows month index c
                    // - 1.
                    if (c < 1) {

                        definitionSum.get(c).setCaption(descColumnCaption);
                        definitionSum.get(c).setColumnWidth(new Double(10));

                    } else {
                        int index = c - 1;

                        if (indexColumDateMap.containsKey(index)) {
                            DateTime date = indexColumDateMap.get(index);
                            final int month = date.get(Calendar.MONTH);
                            final int year = date.get(Calendar.YEAR);

                            // Captions put the month name and the year on two lines using an HTML
                            // line break.
                            final String caption = application.getCaption("Value.Month", String.valueOf(month)) +
                                    "<br>" + year;

                            definitionSum.get(c).setCaption(caption);
                            definitionSum.get(c).setColumnWidth(width);
                        }
                    }
                }

                // Totals are switched off for the sum block, because its last line already holds
                // the total.
                definitionSum.setShowTotals(ShowSums.NONE);
            }

            if (reportData[i][1].getDocumentCount() > 0) {
                final Document line = reportData[i][1].getDocument(0);
                DocumentTemplate template = line.getTemplate();
                if (template == null) {
                    template = createChartTemplate(line);
                }

                String descColumnCaption = application.getCaption("Chart", "Total");

                if (employeeDoc != null) {
                    if (!employeeDoc.getValue("Name").isNull()) {
                        descColumnCaption = employeeDoc.stringValue("Name");
                    }
                    if (!employeeDoc.getValue("FirstName").isNull()) {
                        descColumnCaption = descColumnCaption + ", " +
                                employeeDoc.stringValue("FirstName");
                    }
                }

                definitionProject.setTemplate(template);

                // Column count of the project definition after its template was set; month
                // captions are found by field name prefix and the index c - OFFSET.
                int maxColumns = definitionProject.size();

                for (int c = 0; c < maxColumns; c++) {

                    ReportColumn rc = definitionProject.get(c);

                    // Sorting on the customer column groups the project lines by customer.
                    if (rc.getFieldName().equals("Customer")) {
                        definitionProject.get(c).setSortKey("A");
                    } else if (rc.getFieldName().equals(CONTRACT_AMOUNT_FIELD)) {
                        definitionProject.get(c).setCaption(
                                application.getCaption("Document", "Order value"));
                    } else if (rc.getFieldName().equals(REVENUE_SUM_FIELD)) {
                        definitionProject.get(c).setCaption(
                                application.getCaption("Document", "ProjectRevenue"));
                    } else if (rc.getFieldName().startsWith(AMOUNT_FIELD)) {

                        // Month columns start after the six fixed project fields, so position 6
                        // maps to month index 0.
                        int index = c - OFFSET;

                        if (indexColumDateMap.containsKey(index)) {
                            DateTime date = indexColumDateMap.get(index);
                            final int month = date.get(Calendar.MONTH);
                            final int year = date.get(Calendar.YEAR);

                            String caption = application.getCaption("Value.Month", String.valueOf(month)) +
                                    "<br>" + year;

                            definitionProject.get(c).setCaption(caption);
                        }
                    }
                }
            }
        }

        // Unknown display names (ClassNotFoundException) and a CHART request both fall back to
        // DEFAULT, so the result is always rendered as a table report.
        OutputFormat format = OutputFormat.DEFAULT;
        try {
            if (! parameters.getValue("Display").isNull()) {
                format = OutputFormat.forName(parameters.stringValue("Display"));

                if (format == OutputFormat.CHART) {
                    format = OutputFormat.DEFAULT;
                }
            }
        } catch (ClassNotFoundException ex) {

            application.log(ex);
            format = OutputFormat.DEFAULT;
        }

        // Output files go into the first downloadable directory returned for the charts path.
        String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);

        String outputDirectory = fileNames[0];

        // Base URL for links in the report: the servlet URL when running as a servlet application,
        // otherwise the ApplicationURL system property.
        String urlBase = null;
        if (application instanceof ServletApplication) {
            urlBase = ((ServletApplication) application).getServletURL();
        } else {
            urlBase = "" + application.getSystemProperty("ApplicationURL");
        }

        try {
            boolean dataAdded = false;

            String title = null;
            // A title is shown only when ShowTitle is present and true; otherwise the compound
            // report gets a null title.
            if (parameters.hasValue("ShowTitle") && parameters.booleanValue("ShowTitle")) {
                title = application.getCaption("Document", getName());
            }

            final CompoundReport compoundReport = new CompoundReport(title);
            compoundReport.setSinglePagePerReport(
                    parameters.hasValue("SinglePagePerReport") &&
                            parameters.booleanValue("SinglePagePerReport"));

            // For each employee, the sum report is added before the project report, which fixes
            // their order in the output.
            for (int e = 0; e < employeeCount; e++) {

                final FormatingReport report = (FormatingReport) Report.createReport(
                        reportDefinition[e][0], reportData[e][0], format, urlBase, parameters);

                compoundReport.add(report, false);

                final FormatingReport report2 = (FormatingReport) Report.createReport(
                        reportDefinition[e][1], reportData[e][1], format, urlBase, parameters);

                compoundReport.add(report2, false);

                // dataAdded becomes true as soon as one employee exists, even if that employee's
                // blocks are empty; "No data found" is reported only when there are no employees
                // at all.
                dataAdded = true;
            }

            // The footer lists the chart parameters followed by any footer the compound report
            // already had. A BaseException here is only logged, so the report is still generated
            // without that footer.
            try {
                TokenStream parameterInfo = new TokenStream();
                final SpreadSheet sheet = ChartUtils.createDefaultParameterInfo(this);
                sheet.format(application, parameterInfo);
                Block reportFooter = compoundReport.getReportFooter();
                if (reportFooter != null) {
                    reportFooter.evaluate(null).flush(parameterInfo);
                }
                compoundReport.setReportFooter(parameterInfo);
            } catch (BaseException ex) {
                application.log(ex);
            }

            if (dataAdded) {
                result.addFiles(compoundReport.generate(outputDirectory));
            } else {
                result.setErrorMessage(new LocalizedString("System", "No data found"));
            }
        } catch (ParseException ex) {
            // Each failure is logged, marks the result invalid and passes the exception message on
            // as an unlocalized error.
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        } catch (ApplicationException ex) {
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        } catch (final IOException ex) {
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        } catch(BaseException bx) {
            application.log(bx);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, bx.getMessage()));
        }

        // Errors are reported through result, so the method returns true on every path.
        return true;
    }

    /**
     * Returns one [sumBlock, detailBlock] pair per employee, in the order of employees. Per
     * employee it computes planned revenue per month, then past revenue per project and month,
     * then future forecast amounts, and optionally spreads project budgets. Each amount written to
     * a project column is also added to the sum lines. It reads the month maps filled by
     * createSumTemplate, so those must already be populated.
     */
    protected CollectionDocument[][] fillReportDocuments(final DateTime start, final DateTime end,
            final CollectionDocument employees) {

        Projectile projectile = application.getComponentOfType(Projectile.class);

        // Initialisation des infos relatives à la classe RevenueUtils
        FiguresManager figuresManager = application.getComponentOfType(
                FiguresManager.class);
        // Figure parameters passed to RevenueUtils.calculateRevenue: tracked turnover figures of
        // type Project, with an age definition of 24.0.
        FigureId figureId = new SimpleFigureId(ProjectileFigureType.TURNOVER,
                ProjectileFigureSource.TRACKED, "Project");

        FigureAgeDefinition figureAgeDefinition = new FigureAgeDefinition(24.0);

        // The 1st of the current month divides the timeline: months before it are computed from
        // tracked data, months from it on come from forecasts or budget spreading.
        DateTime startOfCurrentMonth = application.getLocalTime().now();
        startOfCurrentMonth.setMidnight(false);
        startOfCurrentMonth.set(Calendar.DAY_OF_MONTH, 1);

        final int empMax = employees.getDocumentCount();
        CollectionDocument[][] result = new CollectionDocument[empMax][2];

        for (int e = 0; e < empMax; e++) {
            final Document employee = employees.getDocument(e);

            CollectionDocument sumBlock = new CollectionDocument(application);
            // Lines are added in index order 0..3, so list position equals the *_REVENUE_INDEX
            // constant that fillSumLines uses with sumBlock.get.
            for (int b = 0; b < MAX; b++) {

                final Document sumLine = application.create(SUM_LINE);
                fillDescription(sumLine, b);

                // Only the planned line is filled directly; the other three start empty and grow
                // through fillSumLines.
                if (b == PLANNED_REVENUE_INDEX) {
                    for (int c = 0; c < sumLine.size(); c++) {
                        DocumentField df = sumLine.getField(c);
                        String name = df.getName();

                        if (name.startsWith(AMOUNT_FIELD)) {
                            // The column index is parsed from the field name suffix, e.g.
                            // "Amount_3" gives 3, which is then looked up in indexColumDateMap to
                            // find that month.
                            int index = new Value(name.substring(AMOUNT_FIELD.length())).intValue();

                            if (index > -1 && indexColumDateMap.containsKey(index)) {
                                DateTime date = indexColumDateMap.get(index);

                                final double plannedRevenue = RevenueUtils.calculatePlannedRevenue(
                                        employee, date);

                                sumLine.setValue(name, plannedRevenue);
                            }
                        }
                    }
                }

                sumBlock.addDocument(sumLine);
            }

            // The sum block is stored before its values are complete; fillSumLines keeps adding to
            // the same line documents while the project lines are built below.
            result[e][0] = sumBlock;

            CollectionDocument detailBlock = new CollectionDocument(application);

            // The forecast query is only prepared here; it runs later, split by project, after
            // every project line exists in projectInputdataMap.
            CollectionDocument projects = getProjects(application, employee, start, end);
            Query query = Query.create(false, "RevenueForecast");
            query.add("Employee","=", new Value(employee.createDocumentLink()));
            query.add("Date", ">=", new Value(startOfCurrentMonth));

            Vector<DocumentLink> projectsVecor = new Vector<>();
            Vector<DocumentLink> fixedProjectsVecor = new Vector<>();
            Map<SimpleCompoundKey, Document> stateProjectDateMap = new HashMap<>();
            Map<DocumentLink, Document> projectInputdataMap = new HashMap<>();
            // Every project is collected for the forecast load; only those whose TypeCommision is
            // "Festpreis" also go into the fixed-price list used for the state load.
            for(Document temp : projects){
                projectsVecor.add(temp.createDocumentLink());
                if(!temp.getValue("TypeCommision").isNull() && temp.stringValue("TypeCommision").equals("Festpreis")){
                    fixedProjectsVecor.add(temp.createDocumentLink());
                }
            }
            // prefetch the past states of the fixed price projects
            Query stateQuery = Query.create(false, "State");
            // Only states estimated before the current month are loaded, sorted by EstimationDate,
            // for the fixed-price projects gathered above.
            stateQuery.add("EstimationDate", "!=", new Value(Value.TYPE_DATE));
            stateQuery.add("EstimationDate", "<", new Value(startOfCurrentMonth));
            stateQuery.sort("EstimationDate",true);
            stateQuery.setSpecialProperty("SQL_FieldRequired_1", new Value("EstimationDate"));
            stateQuery.setSpecialProperty("SQL_FieldRequired_2", new Value("Project"));
            stateQuery.setSpecialProperty("SQL_FieldRequired_3", new Value("RevenueSinceLastEstimation"));

            CollectionDocument statesInThePast = projectile.bulkLoad(stateQuery,projectile.getQueryPackages("Project","=",fixedProjectsVecor));
            for(int s=0;s<statesInThePast.getDocumentCount();s++){
                Document state = statesInThePast.getDocument(s);
                DateTime date = state.dateValue("EstimationDate");
                // The key is (project link, first of the estimation month). Because put replaces
                // earlier entries, the state loaded last within a month is the one kept, so the
                // sort order decides which state per month RevenueUtils sees.
                date.set(Calendar.DAY_OF_MONTH,1);
                DocumentLink pl = state.documentLinkValue("Project");
                SimpleCompoundKey sck = new SimpleCompoundKey(pl,date);
                stateProjectDateMap.put(sck,state);
            }

            // einmal durchgehen und auf der Projektklasse Planungsdaten
            // vermerken
            for (int p = 0; p < projects.getDocumentCount(); p++) {
                // Builds one ProjectLine per project: past monthly revenue first, then the fields
                // copied from the project, and then the contract amount.
                final Document project = projects.getDocument(p);
                final Document projectLine = application.create(PROJECT_LINE);
                final DateTime projectBegin = project.dateValue("ProjectBeginDatePlanning");
                // Projects without TypeCommision are handled as "Aufwand" when RevenueUtils
                // computes their revenue.
                String typeCommission = "Aufwand";
                if (!project.getValue("TypeCommision").isNull()) {
                    typeCommission = project.stringValue("TypeCommision");
                }

                double actualRevenueSum = 0;

                // Starts at the 1st of the planned begin month and steps one month at a time until
                // just before the current month.
                DateTime rangeDate = new DateTime(projectBegin);
                rangeDate.set(Calendar.DAY_OF_MONTH, 1);
                while (rangeDate.compareTo(startOfCurrentMonth) < 0) {
                    double revenue = RevenueUtils.calculateRevenue(application, project, typeCommission, rangeDate, figuresManager, figureAgeDefinition, figureId,stateProjectDateMap);

                    // Months outside the report range still count toward actualRevenueSum, but
                    // only months that have a column are written to the line and added to the sum
                    // lines.
                    if (monthlyColumIndexMap.containsKey(rangeDate)) {
                        int index = monthlyColumIndexMap.get(rangeDate);
                        if (index > -1) {
                            String column = AMOUNT_FIELD + index;

                            if (projectLine.hasValue(column)) {
                                projectLine.setValue(column, revenue);
                                fillSumLines(sumBlock, project, column, revenue);
                            }
                        }
                    }

                    rangeDate.add(Calendar.MONTH, 1);
                    // die Summe aller bereits vergangenen Umsätze in der
                    // Spalte vor der Budgetverteilung aufsummieren
                    actualRevenueSum += revenue;
                }

                // RevenueSum holds all past revenue since project begin, including months before
                // the report start; forecast amounts are added to it later.
                projectLine.setValue(REVENUE_SUM_FIELD, projectLine.doubleValue(REVENUE_SUM_FIELD) +
                        actualRevenueSum);

                // Copies every project field whose name matches a line field, e.g. Customer,
                // Number and Probability. Project is stored as a link to the project itself.
                for (int i = 0; i < projectLine.size(); i++) {
                    final DocumentField df = projectLine.getField(i);
                    final String name = df.getName();

                    if (project.hasValue(name)) {
                        if (name.equals("Project")) {
                            projectLine.setValue(i, project.createDocumentLink());
                        } else {
                            projectLine.setValue(i, project.getValue(name));
                        }
                    } else if (name.equals(CONTRACT_AMOUNT_FIELD)) {

                        // Contract amount is the first positive value of Budget, then
                        // CurrentOfferAmountNetto, then PotentialAmount; when none is positive the
                        // field stays unset, and spreadBudget later spreads whatever doubleValue
                        // returns for it.
                        if (!project.getValue("Budget").isNull() &&
                                project.getValue("Budget").doubleValue() > 0) {
                            projectLine.setValue(name, project.getValue("Budget"));
                        } else {
                            if (!project.getValue("CurrentOfferAmountNetto").isNull() &&
                                    project.doubleValue("CurrentOfferAmountNetto") > 0) {
                                projectLine.setValue(name,
                                        project.getValue("CurrentOfferAmountNetto"));
                            } else {
                                if (!project.getValue("PotentialAmount").isNull() &&
                                        project.doubleValue("PotentialAmount") > 0) {
                                    projectLine.setValue(name, project.getValue("PotentialAmount"));
                                }
                            }
                        }
                    }
                }
                // The line is kept both in the block and by project link, so the forecast loop
                // below can find it.
                detailBlock.addDocument(projectLine);
                projectInputdataMap.put(project.createDocumentLink(),projectLine);
            }

            // Runs the forecast query (this employee, Date from the current month on) for the
            // project links, split into query packages.
            CollectionDocument revenueForecasts = projectile.bulkLoad(query,projectile.getQueryPackages("Project","=",projectsVecor));
            int max = revenueForecasts.getDocumentCount();
            for (int r = 0; r < max; r++) {
                final Document revenueFC = revenueForecasts.getDocument(r);
                // Forecasts without a project, projects that fail to load, projects not managed by
                // this employee and forecasts dated before the current month are all skipped.
                if(revenueFC.getValue("Project").isNull()){
                    continue;
                }
                final DocumentLink projectLink = revenueFC.documentLinkValue("Project");
                // Access control is turned off on the link before the project is loaded.
                projectLink.setAccessControl(false);
                Document project = null;
                try{
                    project = application.getDocument(projectLink);
                }catch(Exception ex){
                    application.log(ex);
                }
                if(!projectInputdataMap.containsKey(projectLink) || project == null)
                    continue;
                final Document projectLine = projectInputdataMap.get(projectLink);
                if(projectLine == null)
                    continue;

                final DateTime date = revenueFC.dateValue("Date");

                if(startOfCurrentMonth.compareTo(date) > 0)
                    continue;

                final double revenue = revenueFC.doubleValue("Amount");
                // A forecast in a shown month replaces that month's cell and is added to the sum
                // lines and RevenueSum. A forecast outside the range only raises RevenueSum; for
                // example, an amount of 500 dated after the last column adds 500 to RevenueSum and
                // nothing to any column.
                if (monthlyColumIndexMap.containsKey(date)) {
                    int index = monthlyColumIndexMap.get(date);
                    if (index > -1) {
                        String column = AMOUNT_FIELD + index;

                        if (projectLine.hasValue(column)) {
                            projectLine.setValue(column, revenue);

                            fillSumLines(sumBlock, project, column, revenue);

                            projectLine.setValue(REVENUE_SUM_FIELD, projectLine.doubleValue(REVENUE_SUM_FIELD) +
                                    revenue);
                        }
                    }
                } else {
                    projectLine.setValue(REVENUE_SUM_FIELD, projectLine.doubleValue(REVENUE_SUM_FIELD) +
                            revenue);
                }
            }

            // jetzt der Budgetverteilungsteil des Implements
            if (simulation) {
                // Simulation mode spreads each line's ContractAmount over the project's planned
                // months; it runs after the forecasts so that months they already filled are kept.
                for (int p = 0; p < detailBlock.getDocumentCount(); p++) {
                    final Document projectLine = detailBlock.get(p);
                    final double budget = projectLine.doubleValue(CONTRACT_AMOUNT_FIELD);
                    Document project = null;
                    try{
                        project = projectLine.followLink("Project");
                    }catch(Exception ex){
                        application.log(ex);
                    }
                    if(project == null)
                        continue;

                    // Failures to follow the Project link are logged, and such lines receive no
                    // budget spread.
                    spreadBudget(project, budget, projectLine, startOfCurrentMonth, sumBlock);
                }
            }
            // Each detail block holds one line per project returned by getProjects for this
            // employee.
            result[e][1] = detailBlock;
        }

        return result;
    }

    @Override
    public void registerChart() {
        // Registers this class under the AssessmentChart category with the name the chart is
        // performed by.
        ChartRegistry.registerChart("AssessmentChart", "PerformReportDetailedRevenueForecast",
                getClass());
    }

    public byte getType() {
        return 2;
    }

    @Override
    public void createSessionTemplates(final Application application) {
        // With start equal to end the month loop never runs, so both session templates contain
        // only their fixed fields. Fresh maps are passed, so the instance's month maps are not
        // changed.
        DateTime today = new DateTime();

        createSumTemplate(today, today, new HashMap<>(), new HashMap<>(), application);
        createProjectTemplate(today, today, application);
    }

    @Override
    public void createGlobalTemplates() {
        // no templates required
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        // Samples are the SumLine and ProjectLine templates looked up by type name in the
        // application.
        DocumentTemplate[] samples = new DocumentTemplate[2];
        samples[0] = application.getTemplate(SUM_LINE);
        samples[1] = application.getTemplate(PROJECT_LINE);

        return samples;
    }

    @Override
    public boolean isDesigneableReport() {
        return false;
    }

    /**
     * Sets the caption of sum line index as its Description; an index outside 0..3 leaves the
     * description empty.
     */
    private void fillDescription(final Document line, final int index) {
        String description = "";
        switch (index) {
        case PLANNED_REVENUE_INDEX:
            description = application.getCaption("Revenue", "Planned revenue");
            break;
        case ACTIVE_REVENUE_INDEX:
            description = application.getCaption("Revenue", "Revenue active projects");
            break;
        case OPPORT_REVENUE_INDEX:
            description = application.getCaption("Revenue", "Revenue non-active projects");
            break;
        case SUM_REVENUE_INDEX:
            description = application.getCaption("Revenue", "Revenue total");
        }

        line.setValue("Description", description);
    }

    /**
     * Returns the external projects whose business development manager is the employee, excluding
     * NO_COMMISSION and LOST; a null employee yields an empty collection.
     */
    private CollectionDocument getProjects(final Application application, final Document employee,
            DateTime start, DateTime end) {
        if (employee == null) {
            return new CollectionDocument(application);
        }

        Query q = new Query();
        q.setDocumentType("Project");
        q.add("ParentProject", "=", new Value(""));
        q.add("External", "=", new Value(true));
        q.add("BusinessDevelopmentManager", "=", new Value(employee.createDocumentLink()));
        q.add("Active", "!=", new Value(ProjectActivity.NO_COMMISSION.toString()));
        q.add("Active", "!=", new Value(ProjectActivity.LOST.toString()));

        CollectionDocument temp = application.performQuery(q);

        CollectionDocument projects = new CollectionDocument(application);

        // Projects with no Active value are dropped. CLOSED_LIVE projects are kept only when no
        // closing date is recorded or the closing date lies after start; all other states are
        // kept.
        for (int p = 0; p < temp.getDocumentCount(); p++) {
            Document project = temp.getDocument(p);
            if (!project.getValue("Active").isNull()) {
                if (project.stringValue("Active").equals(ProjectActivity.CLOSED_LIVE.toString())) {

                    if (!project.getValue("LastActivityChangeClosed").isNull()) {
                        DateTime closed = project.dateValue("LastActivityChangeClosed");
                        if (start.compareTo(closed) < 0) {
                            projects.addDocument(project);
                        }
                    } else {
                        projects.addDocument(project);
                    }
                } else {
                    projects.addDocument(project);
                }
            }
        }
        return projects;
    }

    /**
     * Adds revenue to the given column of the total line and of either the active line (Active
     * equals ACTIVE) or the non-active line. The planned line is never touched here.
     */
    private void fillSumLines(final CollectionDocument sumBlock, final Document project,
            final String column, final double revenue) {
        Document commissionedRevLine = sumBlock.get(ACTIVE_REVENUE_INDEX);
        Document opportunityRevLine = sumBlock.get(OPPORT_REVENUE_INDEX);
        Document sumRevLine = sumBlock.get(SUM_REVENUE_INDEX);

        if (project.stringValue("Active").equals(ProjectActivity.ACTIVE.toString())) {
            commissionedRevLine.setValue(column,
                    commissionedRevLine.doubleValue(column) + revenue);
        } else {
            opportunityRevLine.setValue(column,
                    opportunityRevLine.doubleValue(column) + revenue);
        }

        sumRevLine.setValue(column,
                sumRevLine.doubleValue(column) + revenue);
    }

    /**
     * Divides budget evenly over the months from the planned begin month up to and including the
     * planned end month, and writes that share into empty month cells. Only cells from the current
     * month up to the end bound are filled, and each written share is added to the sum lines.
     */
    private void spreadBudget(final Document project, final double budget, final Document line,
            final DateTime startOfCurrentMonth, CollectionDocument sumBlock) {
        final DateTime projectBegin = project.dateValue("ProjectBeginDatePlanning");
        final DateTime projectEndInclusive = project.dateValue("ProjectEndDatePlanning");
        // The end is moved to the 1st of the following month, turning it into an exclusive bound
        // that includes the whole end month.
        projectEndInclusive.add(Calendar.MONTH, 1);
        projectEndInclusive.set(Calendar.DAY_OF_MONTH, 1);
        final int yearBegin = projectBegin.get(Calendar.YEAR);
        final int monthBegin = projectBegin.get(Calendar.MONTH);
        final int yearEnd = projectEndInclusive.get(Calendar.YEAR);
        final int monthEnd = projectEndInclusive.get(Calendar.MONTH);
        // Month distance from begin to the exclusive end, e.g. begin in March and end in May of
        // the same year: the end becomes June 1, diff = 5 - 2 = 3, so a budget of 9000 gives 3000
        // per month.
        int diff = monthEnd - monthBegin + (yearEnd * 12 - yearBegin * 12);

        // A zero distance is raised to 1, so the whole budget then goes into a single month
        // instead of being divided by zero.
        if (diff == 0) {
            diff = 1;
        }
        double partMonth = 0;
        if (diff != 0) {
            partMonth = budget / diff;
        }

        for (int c = 0; c < line.size(); c++) {
            final DocumentField df = line.getField(c);
            final String column = df.getName();

            if (column.startsWith(AMOUNT_FIELD)) {
                // Field position minus the six fixed project fields gives the month index; fields
                // without a mapped month are skipped.
                int index = c - OFFSET;
                if (!indexColumDateMap.containsKey(index)) {
                    continue;
                }
                final DateTime date = indexColumDateMap.get(index);

                // A cell is filled only when its month is at or after the current month, before
                // the exclusive end, and still empty, so past revenue and forecast values are
                // never overwritten.
                if (startOfCurrentMonth.compare(date) <= 0 && date.compareTo(projectEndInclusive) < 0 &&
                        line.getValue(c).isNull()) {
                    line.setValue(c, partMonth);
                    fillSumLines(sumBlock, project, column, partMonth);
                }
            }
        }
    }

}
