/*
 * Lists, for each employee, the days of a period on which work was expected but nothing was
 * recorded. evaluate reads Start and End, takes the employees from the chart filter or else every
 * active employee, and calls fillReportDocuments. That method walks each employee's days from the
 * later of Start and hire date up to End. A day is listed when the employee's calendar exists, the
 * estimated working time is positive, no working time is found, and no completed time tracking
 * matches one of the employee's jobs. Each listed day becomes a row of the
 * "ReportTimeEntryWithoutTimes" session template from createSessionTemplates, and the rows are
 * rendered to report files, with errors reported through the ChartResult.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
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
import de.norvovex.charts.OrderChartFilter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Chart which lists, for each employee, the days of a given period with an
 * estimated working time but without working times and without time
 * tracking entries.
 */

public class ReportTimeEntrysWithoutTimes
extends AbstractReportBasedChart
{

    /**
     * Name of document type.
     */
    private static final String chartDocumentType = "ReportTimeEntryWithoutTimes";

    /**
     * Constructor for the chart.
     *
     */
    public ReportTimeEntrysWithoutTimes()
    {
        super();
    }

    /**
     * Constructor for the chart.
     *
     */
    public ReportTimeEntrysWithoutTimes(Application application)
    {
        // Unlike the no-argument constructor, this one registers the session template while the
        // chart is being constructed.
        super(application, chartDocumentType);
        createSessionTemplates(application);
    }

    /**
     * Evaluates the given parameters and generates the report files.
     *
     */
    public boolean evaluate(Document parameters, ChartResult result)
    {
        // Start and End stay null when unset; fillReportDocuments then returns no rows, and
        // evaluate reports "No data found".
        DateTime start = null;
        if (!parameters.getValue("Start").isNull())
        {
            start = parameters.dateValue("Start");
        }
        DateTime end = null;
        if (!parameters.getValue("End").isNull())
        {
            end = parameters.dateValue("End");
        }

        ChartInputDataFilter filter =
            new ChartInputDataFilter(
                application,
                new OrderChartFilter(application),
                Fullname.fullname("./config/charts/EmployeeChart.xml"));
        Map<String, CollectionDocument> data = filter.getSourceData(parameters);
        CollectionDocument employees = data.get("Employee");

        // Without filtered employees, every Employee whose Active equals "1" is used, in
        // descriptive sorting.
        if (employees != null)
        {
            employees.getCollection().sort(application);
        }
        else
        {
            Query query = Query.create(false, "Employee");
            query.add("Active", "=", new Value("1"));
            query.setSorting(new DescriptiveSorting(application));
            employees = application.performQuery(query);
        }

        CollectionDocument reportData =
            fillReportDocuments(start, end, employees);

        // The definition comes from getReportDefinition of the base class; the template of the
        // first row is set on it when rows exist.
        ReportDefinition reportDefinition =
            getReportDefinition(
                "ReportTimeEntryWithoutTimes",
                parameters);

        if (reportData.getDocumentCount() > 0)
        {
            Document line = reportData.getDocument(0);

            DocumentTemplate template = line.getTemplate();
            if (template == null)
            {
                template = createChartTemplate(line);
            }
            reportDefinition.setTemplate(template);

            // A "Display" of CHART is replaced by DEFAULT, and an unknown name falls back to
            // DEFAULT after being logged.
            OutputFormat format = OutputFormat.DEFAULT;
            try
            {
                if (!parameters.getValue("Display").isNull())
                {
                    format =
                        OutputFormat.forName(parameters.stringValue("Display"));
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

            // Files go to the first downloadable directory. Links use the servlet URL inside a
            // servlet, and otherwise the "ApplicationURL" system property.
            String[] fileNames =
                application.getDownloadableDirectories(
                    "./charts",
                    "$charts",
                    true);
            String outputDirectory = fileNames[0];
            String urlBase = null;
            if (application instanceof ServletApplication)
            {
                urlBase = ((ServletApplication)application).getServletURL();
            }
            else
            {
                urlBase = "" + application.getSystemProperty("ApplicationURL");
            }

            try
            {
                Report report =
                    Report.createReport(
                        reportDefinition,
                        reportData,
                        format,
                        urlBase,
                        parameters);

                // The default parameter info is written first, and any existing report footer is
                // appended after it to form the new footer.
                TokenStream parameterInfo = new TokenStream();
                ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
                Block reportFooter = report.getReportFooter();
                if (reportFooter != null)
                {
                    reportFooter.evaluate(null).flush(parameterInfo);
                }
                report.setReportFooter(parameterInfo);
                result.addFiles(report.generate(outputDirectory));
            }
            catch (ParseException ex)
            {
                // Every failure is logged and marks result invalid, but evaluate still returns
                // true; only an empty row set returns false.
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex
                    .getMessage()));
            }
            catch (ApplicationException ex)
            {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex
                    .getMessage()));
            }
            catch (IOException ex)
            {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex
                    .getMessage()));
            }
            catch (BaseException ex)
            {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex
                    .getMessage()));
            }

            return true;
        }
        else
        {
            result.setValid(false);
            result.setErrorMessage(
                new LocalizedString("System", "No data found"));
            return false;
        }
    }

    /**
     * Fills the report documents based on the information in the several query
     * results.
     *
     */
    protected CollectionDocument fillReportDocuments(
        DateTime start,
        DateTime end,
        CollectionDocument employees)
    {
        // Returns an empty collection when either bound is missing, so no employee is examined.
        CollectionDocument result = new CollectionDocument(application);

        if (start == null || end == null)
        {
            return result;
        }
        for (int p = 0; p < employees.getDocumentCount(); p++)
        {
            Document employee = employees.getDocument(p);
            // startDate and endDate are built for each employee, so the hire-date clamp below
            // affects only this employee.
            DateTime startDate = new DateTime(start);
            DateTime endDate = new DateTime(end);
            Projectile projectile =
                application.getComponentOfType(Projectile.class);

            // When DateHired lies after start, counting begins at DateHired. With start on the 1st
            // and DateHired on the 10th, days 1 to 9 are never checked.
            if (employee.dateTimeValue("DateHired") != null
                && startDate.compare(employee.dateTimeValue("DateHired")) < 0)
            {
                startDate = employee.dateTimeValue("DateHired");
            }

            // Collects every Job of this employee, with access control off, so the time tracking
            // lookups can be restricted to them.
            Query jobQuery = new Query();
            jobQuery.setAccessControl(false);
            jobQuery.setDocumentType("Job");
            jobQuery.addQueryExpression(
                new QueryExpression(
                    "Employee",
                    (byte) 0,
                    new Value(new DocumentLink(employee))));

            CollectionDocument allJobs = application.performQuery(jobQuery);

            // One job gives a single Job expression, and several jobs are combined into one
            // compound QueryExpression. With no job, the expression stays null, the time tracking
            // check below is skipped, and days are judged on working times alone.
            QueryExpression timeTrackingsExpression = null;
            if (allJobs.getDocumentCount() == 1)
            {
                timeTrackingsExpression =
                    new QueryExpression(
                        "Job",
                        (byte) 0,
                        new Value(allJobs.getDocument(0)));
            }
            else if (allJobs.getDocumentCount() > 1)
            {
                QueryExpression[] subArray =
                    new QueryExpression[allJobs.getDocumentCount()];
                for (int i = 0; i < allJobs.getDocumentCount(); i++)
                {
                    subArray[i] =
                        new QueryExpression(
                            "Job",
                            (byte) 0,
                            new Value(allJobs.getDocument(i)));
                }
                timeTrackingsExpression =
                    new QueryExpression(false, subArray);
            }

            // A null calendar for the employee's "Filiale" value means none of this employee's
            // days is listed.
            Calendar calendar =
                projectile.getCalendar(employee.stringValue("Filiale"));
            Vector emptyDays = new Vector();

            // The contracts cache comes from the current transaction. projectsCache is new for
            // each employee and is shared across that employee's days.
            EmployeeContractCache contractsCache =
                EmployeeContractCache.getEmployeeContractsCache(
                    application.currentTransaction());
            SortedMap<DateTime, Document> projectsCache =
                new TreeMap<DateTime, Document>();

            Employee empUtil = new Employee(employee);
            DateTime actualDay = new DateTime(startDate);

            while (actualDay.compare(endDate) <= 0)
            {
                // If the estimate cannot be read, the DatastoreException is logged and the default
                // of 8.0 keeps the day as a working day.
                double estimatedWorkingTime = 8.0;
                try
                {
                    estimatedWorkingTime =
                        empUtil
                            .getEstimatedWorkingTime(
                                actualDay,
                                contractsCache,
                                projectsCache);
                }
                catch (DatastoreException ex)
                {
                    application.log(ex);
                }
                // The negated test passes for any estimate that is not zero or below, so a day
                // with 0.0 expected hours is never listed.
                if (calendar != null && !(estimatedWorkingTime <= 0.0))
                {
                    // findWorkingTimes is asked about this single day; any positive count means
                    // the day is covered.
                    if (!(empUtil
                        .findWorkingTimes(
                            actualDay,
                            actualDay,
                            false,
                            false,
                            application)
                        > 0))
                    {
                        // The day also counts as covered when at least one completed time tracking
                        // exists on it for one of the jobs and matches the Time condition against
                        // 0.0.
                        if (timeTrackingsExpression != null)
                        {
                            Query timeTrackings = new Query();
                            timeTrackings.setAccessControl(false);
                            timeTrackings.setDocumentType(
                                DocumentType.TIME_TRACKING_DONE);
                            timeTrackings.addQueryExpression(
                                timeTrackingsExpression);
                            timeTrackings.addQueryExpression(
                                new QueryExpression(
                                    "Date",
                                    (byte) 0,
                                    new Value(actualDay)));
                            timeTrackings.addQueryExpression(
                                new QueryExpression(
                                    "Time",
                                    (byte) 4,
                                    new Value(0.0)));
                            if (application
                                .performQuery(timeTrackings)
                                .getDocumentCount()
                                != 0)
                            {
                                // next day
                                actualDay.add(java.util.Calendar.DAY_OF_YEAR, 1);
                                // actualDay must be advanced right before this continue, because
                                // continue skips the increment at the loop end; without it the
                                // same day would be checked endlessly.
                                continue;
                            }
                        }
                        // actualDay is advanced in place by add, so the list stores its own
                        // DateTime built from it.
                        emptyDays.addElement(new DateTime(actualDay));
                    }
                }
                // next day
                actualDay.add(java.util.Calendar.DAY_OF_YEAR, 1);
            }
            // Only an employee's first row carries the employee link; later rows set Employee to
            // an empty string. With three empty days, the employee appears on the first of three
            // rows.
            if (emptyDays.size() != 0)
            {
                for (int t = 0; t < emptyDays.size(); t++)
                {
                    Document line =
                        application.create("ReportTimeEntryWithoutTimes");
                    if (t == 0)
                    {
                        line.setValue("Employee", employee.createDocumentLink());
                    }
                    else
                    {
                        line.setValue("Employee", "");
                    }
                    // The day is stored as the text from getDateString in the DATE field declared
                    // by createSessionTemplates.
                    line.setValue(
                        "DateWithoutTimes",
                        ((DateTime)emptyDays.elementAt(t)).getDateString());
                    result.addDocument(line);
                }
            }
        }
        return result;
    }

    @Override
    public void registerChart()
    {
        // Registers this class in the "EmployeeChart" group under
        // "PerformReportTimeEntrysWithoutTimes".
        ChartRegistry.registerChart(
            "EmployeeChart",
            "PerformReportTimeEntrysWithoutTimes",
            this.getClass());
    }

    /**
     * This chart will create report that is of type "Report".
     */
    public byte getType()
    {
        return 2;
    }

    /**
     * Creates all templates that are used by this chart.
     */
    @Override
    public void createGlobalTemplates()
    {
        // Nothing to do here.
    }

    /**
     * Creates an array of all templates that are used by this chart.
     */
    @Override
    public DocumentTemplate[] createReportSamples()
    {
        // The sample is whatever application.getTemplate returns for
        // "ReportTimeEntryWithoutTimes"; createGlobalTemplates creates none.
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate("ReportTimeEntryWithoutTimes");
        return samples;
    }

    @Override
    public boolean isDesigneableReport()
    {
        return true;
    }

    @Override
    public void createSessionTemplates(Application application)
    {
        try
        {
            // Declares Employee as a link to Employee documents and DateWithoutTimes as a date,
            // and registers the result as the "Default" session template. A
            // DuplicateValueException is only logged.
            DocumentHelper dh = new DocumentHelper();
            dh.put("DocumentType=ReportTimeEntryWithoutTimes");
            dh.put(
                "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee");
            dh.put(
                "FieldName=DateWithoutTimes IsKey=0 Type=DATE Descriptive=0");
            Document template = dh.getDocument(application);
            Templates.addSessionTemplate(
                application,
                "Default",
                createChartTemplate(template));
        }
        catch (DuplicateValueException ex)
        {
            application.log(ex);
        }
    }
}
