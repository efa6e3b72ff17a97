/*
 * Builds a report chart of project effort per month, split into external, internal and misc lines
 * for each project, plus four sum lines over all projects. evaluate reads the Start, End,
 * EffortType, HoursType and display parameters. It calls createTemplate to lay out a hidden time
 * column and a shown second column per month, then fillReportDocuments to fill the lines, then
 * sets month captions and writes the report files into the chart result. createTemplate must run
 * first, because it fills the columnDates list that both later steps read by index. Column index i
 * links a period in columnDates to the fields MonthColumnTime and MonthColumnPerc ending in i.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Aggregator;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.employeeCharts.ProjectEffortFilter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.ProjectEffortUtils;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.pricing.ExternalJobPricing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Report based chart showing the monthly project effort
 * 
 */
public class ProjectEffortProject extends AbstractReportBasedChart
{
    /**
     * Document type of the template built here, of every report line created in
     * fillReportDocuments, and the name under which the report definition and the report sample
     * are looked up.
     */
    private static final String chartDocumentType = "ProjectEffortUnit";


    /**
     * Number of lines per group: a caption line followed by the external, internal and misc lines.
     * fillReportDocuments creates project groups of this size and later walks the sorted result in
     * steps of this size, so it must stay equal to the four names used there.
     */
    private static int BLOCK_SIZE = 4;

    /**
     * Constructor
     */
    public ProjectEffortProject()
    {}


    /**
     * Constructor
     * 
     * @param application Application context
     */
    public ProjectEffortProject( Application application )
    {
        // Passes the application context and the fixed chart name to the base class constructor.
        super( application, "ProjectEffortProject" );
    }


    /**
     * Builds the report template: five fixed fields, then a pair of double columns per month from
     * the first of begin's month up to end, then Total. As side effects it fills columnsMap,
     * mapping period start to the column index as text, and columnDates, one period per column in
     * index order; the caller reads both afterwards. It also stores the template as the session
     * template named Default. Example: begin in mid-March and end on the last day of May yield
     * indices 0, 1 and 2, with periods starting on the first of March, April and May.
     */
    public DocumentTemplate createTemplate( DateTime begin, DateTime end, Map<DateTime, String> columnsMap, List<TimePeriod> columnDates, Application application )
    {
        // Fixed period name; the calendar field and factor that CapacityChart derives from it set
        // how far rangeDate moves per column.
        String period = "Monthly";
        DocumentHelper dh = new DocumentHelper();
        dh.put( "DocumentType=" + chartDocumentType );
        dh.put( "FieldName=SortIndex IsKey=0 Type=STRING Descriptive=0 Visible=0" );
        dh.put( "FieldName=Caption IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.EffortType" );
        dh.put( "FieldName=Name IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.EffortType Visible=0" );
        dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Project" );
        dh.put( "FieldName=ProjectCaption IsKey=0 Type=STRING Descriptive=0 Visible=0" );

        // All month columns and Total are added to this document before it is turned into the
        // chart template.
        Document templateDocument = dh.getDocument( application );

        DateTime rangeDate = new DateTime( begin );

        // Moving to the first day makes every column start at a month boundary, whatever day begin
        // falls on; begin itself is copied and left unchanged.
        rangeDate.set( Calendar.DATE, 1 );

        int monthIndex = 0;

        // A column is added while its start lies before end, so a last period that starts before
        // end but runs past it is still included. If the first of begin's month is not before end,
        // no month column is created and only Total follows.
        while (rangeDate.compare( end ) < 0)
        {
            // numeric column
            String monthColumn1 = "MonthColumnTime" + monthIndex;
            // Raw hours or prices accumulate in this column; it is hidden, while the Perc column
            // of the same index stays shown with two decimals.
            templateDocument.addValue( monthColumn1, new Value( Value.TYPE_DOUBLE ), false );
            templateDocument.setProperty( monthColumn1, "Visible", new Value( "0" ) );

            String monthColumn2 = "MonthColumnPerc" + monthIndex;
            templateDocument.addValue( monthColumn2, new Value( Value.TYPE_DOUBLE ), false );
            templateDocument.setProperty( monthColumn2, "Precision", new Value( "2" ) );

            // A fresh copy is needed because rangeDate is moved in place below; the key is the
            // period start and the value is the column index as text.
            columnsMap.put( new DateTime( rangeDate ), "" + monthIndex );

            DateTime beginPeriod = new DateTime( rangeDate );

            // Advances rangeDate in place to the next period start, which also serves as the end
            // of the current period.
            rangeDate.add( CapacityChart.periodString2Constant( period ), CapacityChart.periodString2Factor( period ) );

            DateTime endPeriod = new DateTime( rangeDate );
            columnDates.add( new TimePeriod( beginPeriod, endPeriod ) );

            monthIndex++;
        }

        // Filled by fillReportDocuments with the sum of a line's time columns, and only when the
        // effort type is not Percent.
        templateDocument.addValue( "Total", new Value( Value.TYPE_DOUBLE ), false );
        templateDocument.setProperty( "Total", "Precision", new Value( "2" ) );

        // Wraps the finished document into the template that evaluate hands to StandardReport.
        DocumentTemplate template = createChartTemplate( templateDocument );

        // Save in session templates
        Templates.addSessionTemplate( application, "Default", template );

        return template;
    }


    /**
     * Produces the report for one chart run. It derives a whole-month range, loads projects and
     * employees, builds the template and the lines, captions the month columns and generates the
     * output files into result. Returns false with a No data found message when the line
     * collection is empty. Otherwise it returns true; a parse, application or I/O failure during
     * generation only marks result invalid and carries the exception message.
     */
    public boolean evaluate( Document parameters, ChartResult result )
    {
        // load source data through the chart input filter
        ChartInputDataFilter filter = new ChartInputDataFilter( application, new ProjectEffortFilter( application ), Fullname.fullname( "./config/charts/Empty.xml" ) );

        // Source collections keyed by document type; only the Project entry is read, and it is
        // passed on even when absent.
        Map<String, CollectionDocument> data = filter.getSourceData( parameters );

        // Without a Start parameter the range begins in the current month.
        DateTime begin = new DateTime();

        if (!parameters.getValue( "Start" ).isNull())
        {
            begin = parameters.dateValue( "Start" );
        }

        // set the day to the first day, takes whole month
        begin.set( Calendar.DATE, 1 );
        begin.setMidnight( false );

        // Without an End parameter the range ends in the current month.
        DateTime end = new DateTime();

        if (!parameters.getValue( "End" ).isNull())
        {
            end = parameters.dateValue( "End" );
        }

        // These three steps move end to the last day of its month: one month ahead, back to day 1,
        // then one day back. Example: an End in mid-April becomes the last day of April. Because
        // the day is reset to 1 after the month step, an End on a day the next month lacks still
        // lands on the last day of its own month.
        end.add( Calendar.MONTH, 1 );
        end.set( Calendar.DAY_OF_MONTH, 1 );
        end.add( Calendar.DAY_OF_MONTH, -1 );

        // Get employees and sort them descriptively
        CollectionDocument employees = ProjectEffortUtils.getEmployees( parameters );
        // May be null when the filter returned no Project collection; it goes unchecked into
        // ProjectEffortUtils.
        CollectionDocument projects = data.get( "Project" );

        if (employees != null)
        {
            // Employees are put in the application's descriptive order; a null collection is
            // passed on as is.
            employees.sort( application.getDescriptiveSorting() );
        }

        // Get values from interface
        String effortType = "Percent";

        // Percent, the default, and Price are the values tested later. Any other value adds plain
        // hours, copies them to the shown columns and fills Total, like Price but without pricing.
        if (parameters.hasValue( "EffortType" ) && !parameters.getValue( "EffortType" ).isNull())
        {
            effortType = parameters.stringValue( "EffortType" );
        }

        String hoursType = "ActualHours";

        // ActualHours, the default, reads time tracking entries; BilledHours and AssessableHours
        // read invoice lines and assessable time. Any other value leaves every prepared project
        // line without values.
        if (parameters.hasValue( "HoursType" ) && !parameters.getValue( "HoursType" ).isNull())
        {
            hoursType = parameters.stringValue( "HoursType" );
        }

        // Create template document with columns and load
        Map<DateTime, String> columnsMap = new HashMap<DateTime, String>();
        List<TimePeriod> columnDates = new ArrayList<TimePeriod>();

        // Must run before fillReportDocuments and the caption loop, which both read the
        // columnDates it fills.
        DocumentTemplate chartDocumentDoc = createTemplate( begin, end, columnsMap, columnDates, application );

        CollectionDocument reportData = fillReportDocuments(
            projects,
            employees,
            begin,
            end,
            columnDates,
            effortType,
            hoursType );

        ReportDefinition reportDefinition = new ReportDefinition( chartDocumentType, application );

        // The StandardReport built from the template here is the definition used from now on.
        reportDefinition = new StandardReport(
            application,
            chartDocumentType,
            chartDocumentDoc );

        // set month as column captions
        int offset = 2;
        // Report columns from offset to offset plus max minus one are taken as the month columns,
        // in the order of columnDates; aggregation is switched off for each of them.
        int max = columnDates.size();

        for (int t = offset; t < offset + max; t++)
        {
            ReportColumn rc = reportDefinition.get( t );
            rc.setAggreagate( Aggregator.Type.AGG_NO );

            TimePeriod timePeriod = columnDates.get( t - offset );

            DateTime columnDate = timePeriod.getStart();

            // The caption comes from the period start: its month selects a System caption key from
            // JAN to DEC, and its year follows after two spaces, for example the MAR caption, two
            // spaces, then the year.
            int month = columnDate.get( Calendar.MONTH );
            int year = columnDate.get( Calendar.YEAR );
            String columnCaption = "";

            switch (month)
            {
                case Calendar.JANUARY:
                    columnCaption = application.getCaption( "System", "JAN" );
                    break;

                case Calendar.FEBRUARY:
                    columnCaption = application.getCaption( "System", "FEB" );
                    break;

                case Calendar.MARCH:
                    columnCaption = application.getCaption( "System", "MAR" );
                    break;

                case Calendar.APRIL:
                    columnCaption = application.getCaption( "System", "APR" );
                    break;

                case Calendar.MAY:
                    columnCaption = application.getCaption( "System", "MAY" );
                    break;

                case Calendar.JUNE:
                    columnCaption = application.getCaption( "System", "JUN" );
                    break;

                case Calendar.JULY:
                    columnCaption = application.getCaption( "System", "JUL" );
                    break;

                case Calendar.AUGUST:
                    columnCaption = application.getCaption( "System", "AUG" );
                    break;

                case Calendar.SEPTEMBER:
                    columnCaption = application.getCaption( "System", "SEP" );
                    break;

                case Calendar.OCTOBER:
                    columnCaption = application.getCaption( "System", "OCT" );
                    break;

                case Calendar.NOVEMBER:
                    columnCaption = application.getCaption( "System", "NOV" );
                    break;

                case Calendar.DECEMBER:
                    columnCaption = application.getCaption( "System", "DEC" );
                    break;
            }

            rc.setCaption( columnCaption + "  " + year );
        }

        // The column right after the last month column also gets no aggregation; with no month
        // columns this is the column at offset itself.
        ReportColumn rc = reportDefinition.get( offset + max );
        rc.setAggreagate( Aggregator.Type.AGG_NO );

        // check report
        if (reportData.getDocumentCount() > 0)
        {
            // The first line's template, or one built from that line, becomes the report template;
            // every line is created from chartDocumentType, so they share its fields.
            Document line = reportData.getDocument( 0 );

            DocumentTemplate template = line.getTemplate();

            if (template == null)
            {
                template = createChartTemplate( line );
            }

            reportDefinition.setTemplate( template );

            reportDefinition.setTitle( "" );
            reportDefinition.setShowTotalsInCharts( false );

            // Display chooses the output format. CHART is replaced by DEFAULT, and a name that
            // raises ClassNotFoundException is logged and also falls back to DEFAULT.
            OutputFormat format = OutputFormat.DEFAULT;
            try
            {
                if (!parameters.getValue( "Display" ).isNull())
                {
                    format = OutputFormat.forName( parameters.stringValue( "Display" ) );

                    if (format == OutputFormat.CHART)
                    {
                        format = OutputFormat.DEFAULT;
                    }
                }
            }
            catch (ClassNotFoundException ex)
            {
                application.log( ex );
                format = OutputFormat.DEFAULT;
            }

            // Only the first returned directory receives the generated files.
            String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );

            String outputDirectory = fileNames[0];
            String urlBase = null;

            // Report links are based on the servlet URL when running as a servlet; otherwise they
            // use the ApplicationURL system property turned into text.
            if (application instanceof ServletApplication)
            {
                urlBase = ((ServletApplication) application).getServletURL();
            }
            else
            {
                urlBase = "" + application.getSystemProperty( "ApplicationURL" );
            }

            try
            {
                String title = null;

                // the name will be as title only if the "ShowTitle" box was checked
                if (parameters.hasValue( "ShowTitle" ) && parameters.booleanValue( "ShowTitle" ))
                {
                    // The title is the Document caption of the chart name; without ShowTitle the
                    // compound report gets a null title.
                    title = application.getCaption( "Document", getName() );
                }

                CompoundReport compoundReport = new CompoundReport( title );
                // One page per report only when SinglePagePerReport is present and true.
                compoundReport.setSinglePagePerReport(
                    parameters.hasValue( "SinglePagePerReport" ) && parameters.booleanValue( "SinglePagePerReport" ) );

                // The cast assumes Report.createReport returns a FormatingReport for every format
                // chosen above.
                FormatingReport report =
                    (FormatingReport) Report.createReport(
                        reportDefinition,
                        reportData,
                        format,
                        urlBase,
                        parameters );

                compoundReport.add( report, false );

                try
                {
                    // The footer is rebuilt: this chart's default parameter info comes first, then
                    // any existing footer is evaluated and appended, and the combined stream
                    // becomes the new footer.
                    TokenStream parameterInfo = new TokenStream();

                    ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

                    // also show filter params on chart
                    Block reportFooter = compoundReport.getReportFooter();

                    if (reportFooter != null)
                    {
                        reportFooter.evaluate( null ).flush( parameterInfo );
                    }

                    compoundReport.setReportFooter( parameterInfo );
                }
                catch (BaseException ex)
                {
                    // A footer failure is only logged; the report is still generated below,
                    // possibly without parameter info.
                    application.log( ex );
                }

                // Generates every report of the compound report into outputDirectory and adds the
                // resulting files to the chart result.
                result.addFiles( compoundReport.generate( outputDirectory ) );
            }
            catch (ParseException ex)
            {
                application.log( ex );
                // Each of the three failures marks the result invalid with the exception message
                // and no caption category, and evaluate still returns true afterwards.
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }
            catch (ApplicationException ex)
            {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }
            catch (IOException ex)
            {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }

            return true;
        }

        // Reached only when fillReportDocuments returned no lines at all.
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( "System", "No data found" ) );

        return false;
    }


    /**
     * Fill report document
     * 
     * @param projects Collection of project documents
     * @param employees Collection of employees to sum time tracking documents of
     * @param begin Begin of the time interval
     * @param end End of the time interval
     * 
     * @return Report documents
     */
    protected CollectionDocument fillReportDocuments(
        CollectionDocument projects,
        CollectionDocument employees,
        DateTime begin,
        DateTime end,
        List<TimePeriod> columnDates,
        String effortType,
        String hoursType )
    {
        CollectionDocument result = new CollectionDocument( application, false );
        // Read from the base class's chart parameters rather than from evaluate's parameters;
        // passed to ProjectEffortUtils together with the range, projects, employees and hoursType.
        boolean topProjectsOnly = chartParameters.getDocument().booleanValue( "TopProjectsOnly" );

        ProjectEffortUtils effort = new ProjectEffortUtils( begin, end, projects, employees, application, false, false, topProjectsOnly, hoursType );

        // Keys of the effort groups. Key 0 is matched against the project link value and key 3
        // against the type name (external, internal or misc) when lines are looked up below.
        Set<SimpleCompoundKey> keyset = effort.getKeySet();

        // Lines per project and type, keyed by project link value and type name. They are prepared
        // below and then filled while walking keyset.
        Map<SimpleCompoundKey, Document> projectLinesMap = new HashMap<SimpleCompoundKey, Document>();

        for (Document projectDoc : effort.getRelevantProjects())
        {
            // Creates four lines per relevant project, told apart by Name: caption, external,
            // internal and misc. Only the caption line gets a readable caption, Accumulated plus
            // the project name; the others show their Name as caption. The key starts as external
            // and is replaced for every other index.
            for (int bi = 0; bi < BLOCK_SIZE; bi++)
            {
                SimpleCompoundKey scc = new SimpleCompoundKey( new Value( projectDoc.createDocumentLink() ), "external" );

                Document line = application.create( chartDocumentType );
                line.setValue( "Project", projectDoc.createDocumentLink() );
                line.setValue( "ProjectCaption", projectDoc.getDisplayName( false ) );

                if (bi == 0)
                {
                    scc = new SimpleCompoundKey( new Value( projectDoc.createDocumentLink() ), "caption" );
                    line.setValue( "Name", "caption" );
                    line.setValue( "Caption", application.getCaption( "Document", "Accumulated" ) + " " + projectDoc.getDisplayName( false ) );
                }
                else if (bi == 1)
                {
                    line.setValue( "Name", "external" );
                    line.setValue( "Caption", "external" );
                }
                else if (bi == 2)
                {
                    scc = new SimpleCompoundKey( new Value( projectDoc.createDocumentLink() ), "internal" );
                    line.setValue( "Name", "internal" );
                    line.setValue( "Caption", "internal" );
                }
                else
                {
                    scc = new SimpleCompoundKey( new Value( projectDoc.createDocumentLink() ), "misc" );
                    line.setValue( "Name", "misc" );
                    line.setValue( "Caption", "misc" );
                }

                // set sort index
                line.setValue( "SortIndex", "2" );
                // SortIndex 2 places project lines after the sum lines, which use 1. If the same
                // project link appears twice among the relevant projects, its later lines replace
                // the earlier ones in the map.
                projectLinesMap.put( scc, line );
            }
        }

        // The four sum lines carry no Project or ProjectCaption and SortIndex 1, so after sorting
        // they form the first block. sumLine0 receives every value; sumLine1 to sumLine3 receive
        // only values of their own type.
        Document sumLine0 = application.create( chartDocumentType );
        sumLine0.setValue( "Name", "caption" );
        sumLine0.setValue( "Caption", "caption" );
        sumLine0.setValue( "SortIndex", "1" );

        Document sumLine1 = application.create( chartDocumentType );
        sumLine1.setValue( "Name", "external" );
        sumLine1.setValue( "Caption", "external" );
        sumLine1.setValue( "SortIndex", "1" );

        Document sumLine2 = application.create( chartDocumentType );
        sumLine2.setValue( "Name", "internal" );
        sumLine2.setValue( "Caption", "internal" );
        sumLine2.setValue( "SortIndex", "1" );

        Document sumLine3 = application.create( chartDocumentType );
        sumLine3.setValue( "Name", "misc" );
        sumLine3.setValue( "Caption", "misc" );
        sumLine3.setValue( "SortIndex", "1" );

        // Shared by every external price lookup below.
        ComputationCache computationCache = projectile.getComputationCache();

        // Ids of time tracking entries already added to the sum lines. An entry reached under
        // several keys counts once in the sums, but in every matching project line.
        Set<String> processTimes = new HashSet<String>();

        // Price per Job value. It is computed once by ExternalJobPricing with the date of the
        // first entry seen for that job, and then reused for every later entry of the same job,
        // whatever its date.
        Map<Value, Value> jobPricesMap = new HashMap<Value, Value>();

        for ( SimpleCompoundKey scc : keyset )
        {
            // Any type other than external or internal is summed into the misc sum line.
            String type = (String) scc.getKey( 3 );

            // Reduces the key to project and type, so keys that differ only in keys 1 and 2 share
            // one line and accumulate into it.
            SimpleCompoundKey scc2 = new SimpleCompoundKey( scc.getKey( 0 ), scc.getKey( 3 ) );

            // Fallback for a key with no prepared line: a fresh line with no Project, Name or
            // SortIndex. It is stored in the map and ends up in the result too, outside the
            // four-line blocks.
            Document line = application.create( chartDocumentType );

            if (projectLinesMap.containsKey( scc2 ))
            {
                line = projectLinesMap.get( scc2 );
            }

            CollectionDocument times = effort.getTimes( scc, application );

            if (hoursType.equals( "ActualHours" ))
            {
                for (int ttIndex = 0; ttIndex < times.getDocumentCount(); ttIndex++)
                {
                    Document ttDoc = times.getDocument( ttIndex );

                    String ttId = ttDoc.stringValue( "Id" );

                    DateTime date = ttDoc.dateValue( "Date" );
                    // One second is added to the date before the period test, so an entry stamped
                    // exactly at a period start is tested just after that start.
                    date.add( Calendar.SECOND, 1 );

                    double time = ttDoc.doubleValue( "Time" );

                    // The entry is added to each column whose period contains its date; entries
                    // outside all periods are skipped.
                    for (int columnIndex = 0; columnIndex < columnDates.size(); columnIndex++)
                    {
                        TimePeriod timePeriod = columnDates.get( columnIndex );

                        if (timePeriod.isInside( date ))
                        {
                            String columnName = "MonthColumnTime" + columnIndex;

                            double currentValue = 0.0;

                            if (effortType.equals( "Price" ))
                            {
                                // Price mode adds the hours times the job's external price.
                                // Example: 2.5 hours at a price of 80 add 200 to the column.
                                Value jobKey = ttDoc.getValue( "Job" );

                                DocumentLink jobLink = ttDoc.documentLinkValue( "Job" );
                                jobLink.setAccessControl( false );

                                Document jobDoc = null;

                                try
                                {
                                    jobDoc = application.getDocument( jobLink );

                                    if (jobDoc != null)
                                    {
                                        if (jobPricesMap.containsKey( jobKey ))
                                        {
                                            Value price = jobPricesMap.get( jobKey );

                                            if (price != null)
                                            {
                                                currentValue = time * price.doubleValue();
                                                line.setValue( columnName, line.doubleValue( columnName ) + currentValue );
                                            }
                                        }
                                        else
                                        {
                                            double externalPrice = ExternalJobPricing.getExternalPrice(
                                                jobDoc,
                                                projectile.getSettings(),
                                                date,
                                                computationCache,
                                                true );

                                            currentValue = time * externalPrice;

                                            line.setValue( columnName, line.doubleValue( columnName ) + currentValue );

                                            // Caches the price, so later entries of this job skip
                                            // ExternalJobPricing.
                                            jobPricesMap.put( jobKey, new Value( externalPrice ) );
                                        }
                                    }
                                }
                                catch (AccessException ex)
                                {
                                    // Exception here is OK
                                }
                                catch (DatastoreException ex)
                                {
                                    // A datastore failure is logged. Like an ignored access
                                    // failure, it leaves currentValue at 0, so the sum lines get
                                    // nothing for this entry, while its Id is still marked as
                                    // processed.
                                    application.log( ex );
                                }
                            }
                            else
                            {
                                // Any effort type other than Price adds plain hours.
                                currentValue = time;
                                line.setValue( columnName, line.doubleValue( columnName ) + currentValue );
                            }

                            // Project lines receive the value every time; the sum lines receive it
                            // only for the first occurrence of this Id.
                            if (!processTimes.contains( ttId ))
                            {
                                sumLine0.setValue( columnName, sumLine0.doubleValue( columnName ) + currentValue );

                                if (type.equals( "external" ))
                                {
                                    sumLine1.setValue( columnName, sumLine1.doubleValue( columnName ) + currentValue );
                                }
                                else if (type.equals( "internal" ))
                                {
                                    sumLine2.setValue( columnName, sumLine2.doubleValue( columnName ) + currentValue );
                                }
                                else
                                {
                                    sumLine3.setValue( columnName, sumLine3.doubleValue( columnName ) + currentValue );
                                }
                            }

                            processTimes.add( ttId );
                        }
                    }
                }

                // Stores the line under the reduced key; this also registers a fallback line
                // created above.
                projectLinesMap.put( scc2, line );
            }
            else if (hoursType.equals( "BilledHours" ) || hoursType.equals( "AssessableHours" ))
            {
                // Each document is either an InvoiceLine, a done time tracking entry, or ignored.
                for (int lineIndex = 0; lineIndex < times.getDocumentCount(); lineIndex++)
                {
                    Document tempDoc = times.getDocument( lineIndex );

                    // InvoiceLine
                    if (tempDoc.getType().equals( "InvoiceLine" ))
                    {
                        try
                        {
                            Document invoiceLineDoc = tempDoc;

                            // The invoice is read through its link. An access failure skips this
                            // invoice line silently, and a datastore failure is logged.
                            Document invoiceDoc = invoiceLineDoc.followLink( "Invoice", false );

                            // Invoice lines are placed by the invoice date, again shifted by one
                            // second.
                            DateTime date = invoiceDoc.dateValue( "InvoiceDate" );
                            date.add( Calendar.SECOND, 1 );

                            double time = invoiceLineDoc.doubleValue( "Hours" );
                            // AmountExternal is taken as the line's full price and is not
                            // multiplied by the hours; invoice lines are added without the
                            // processTimes check.
                            double price = invoiceLineDoc.doubleValue( "AmountExternal" );

                            for (int columnIndex = 0; columnIndex < columnDates.size(); columnIndex++)
                            {
                                TimePeriod timePeriod = columnDates.get( columnIndex );

                                if (timePeriod.isInside( date ))
                                {
                                    String columnName = "MonthColumnTime" + columnIndex;

                                    if (effortType.equals( "Price" ))
                                    {
                                        // Price mode adds the amount; any other effort type adds
                                        // the hours. Either way the value goes to the line, to
                                        // sumLine0 and to the sum line of the type.
                                        line.setValue( columnName, line.doubleValue( columnName ) + price );
                                        sumLine0.setValue( columnName, sumLine0.doubleValue( columnName ) + price );

                                        if (type.equals( "external" ))
                                        {
                                            sumLine1.setValue( columnName, sumLine1.doubleValue( columnName ) + price );
                                        }
                                        else if (type.equals( "internal" ))
                                        {
                                            sumLine2.setValue( columnName, sumLine2.doubleValue( columnName ) + price );
                                        }
                                        else
                                        {
                                            sumLine3.setValue( columnName, sumLine3.doubleValue( columnName ) + price );
                                        }

                                    }
                                    else
                                    {
                                        line.setValue( columnName, line.doubleValue( columnName ) + time );
                                        sumLine0.setValue( columnName, sumLine0.doubleValue( columnName ) + time );

                                        if (type.equals( "external" ))
                                        {
                                            sumLine1.setValue( columnName, sumLine1.doubleValue( columnName ) + time );
                                        }
                                        else if (type.equals( "internal" ))
                                        {
                                            sumLine2.setValue( columnName, sumLine2.doubleValue( columnName ) + time );
                                        }
                                        else
                                        {
                                            sumLine3.setValue( columnName, sumLine3.doubleValue( columnName ) + time );
                                        }
                                    }
                                }
                            }
                        }
                        catch (AccessException ex)
                        {
                            // Exception here is OK
                        }
                        catch (DatastoreException ex)
                        {
                            application.log( ex );
                        }
                    }
                    // Time tracking done
                    else if (tempDoc.getType().equals( DocumentType.TIME_TRACKING_DONE ))
                    {
                        // Done time tracking entries are handled as in the ActualHours branch, but
                        // with AssessableTime as the hours.
                        Document ttDoc = tempDoc;

                        String ttId = ttDoc.stringValue( "Id" );

                        DateTime date = ttDoc.dateValue( "Date" );
                        date.add( Calendar.SECOND, 1 );

                        double time = ttDoc.doubleValue( "AssessableTime" );

                        for (int columnIndex = 0; columnIndex < columnDates.size(); columnIndex++)
                        {
                            TimePeriod timePeriod = columnDates.get( columnIndex );

                            if (timePeriod.isInside( date ))
                            {
                                String columnName = "MonthColumnTime" + columnIndex;

                                double currentValue = 0.0;

                                if (effortType.equals( "Price" ))
                                {
                                    Value jobKey = ttDoc.getValue( "Job" );

                                    DocumentLink jobLink = ttDoc.documentLinkValue( "Job" );
                                    jobLink.setAccessControl( false );

                                    Document jobDoc = null;

                                    try
                                    {
                                        jobDoc = application.getDocument( jobLink );

                                        if (jobDoc != null)
                                        {
                                            if (jobPricesMap.containsKey( jobKey ))
                                            {
                                                Value price = jobPricesMap.get( jobKey );

                                                if (price != null)
                                                {
                                                    currentValue = time * price.doubleValue();
                                                    line.setValue( columnName, line.doubleValue( columnName ) + currentValue );
                                                }
                                            }
                                            else
                                            {
                                                double externalPrice = ExternalJobPricing.getExternalPrice(
                                                    jobDoc,
                                                    projectile.getSettings(),
                                                    date,
                                                    computationCache,
                                                    true );

                                                currentValue = time * externalPrice;

                                                line.setValue( columnName, line.doubleValue( columnName ) + currentValue );

                                                jobPricesMap.put( jobKey, new Value( externalPrice ) );
                                            }
                                        }
                                    }
                                    catch (AccessException ex)
                                    {
                                        // Exception here is OK
                                    }
                                    catch (DatastoreException ex)
                                    {
                                        application.log( ex );
                                    }
                                }
                                else
                                {
                                    currentValue = time;
                                    line.setValue( columnName, line.doubleValue( columnName ) + currentValue );
                                }

                                if (!processTimes.contains( ttId ))
                                {
                                    sumLine0.setValue( columnName, sumLine0.doubleValue( columnName ) + currentValue );

                                    if (type.equals( "external" ))
                                    {
                                        sumLine1.setValue( columnName, sumLine1.doubleValue( columnName ) + currentValue );
                                    }
                                    else if (type.equals( "internal" ))
                                    {
                                        sumLine2.setValue( columnName, sumLine2.doubleValue( columnName ) + currentValue );
                                    }
                                    else
                                    {
                                        sumLine3.setValue( columnName, sumLine3.doubleValue( columnName ) + currentValue );
                                    }
                                }

                                processTimes.add( ttId );
                            }
                        }
                    }
                }

                // Keeps the line, prepared or fallback, under the reduced key.
                projectLinesMap.put( scc2, line );
            }
        }

        // Project lines go in first and the sum lines after; the sort below decides the final
        // order.
        for (Document line : projectLinesMap.values())
        {
            result.addDocument( line );
        }

        result.addDocument( sumLine0 );
        result.addDocument( sumLine1 );
        result.addDocument( sumLine2 );
        result.addDocument( sumLine3 );

        Sorting sort = new Sorting();
        // Sorting by SortIndex, then ProjectCaption and Project, keeps each group of four lines
        // together even when two projects share a caption. Name then fixes their order, and the
        // block loop below reads each block as caption, external, internal and misc, the
        // alphabetical order of those names.
        sort.sort( "SortIndex", true );
        sort.sort( "ProjectCaption", true );
        sort.sort( "Project", true );
        sort.sort( "Name", true );
        result.sort( sort.getComparator( application ) );

        // calculate effort percentage. We need to use the result size divided by block size to get the number of projects
        int max = result.getDocumentCount() / BLOCK_SIZE;

        // Integer division: lines beyond the last full block get no shown values. Example: 3
        // projects give 12 project lines plus 4 sum lines, so 16 lines and 4 blocks, with the sum
        // lines first.
        for (int blockIndex = 0; blockIndex < max; blockIndex++)
        {
            Document line0 = result.getDocument( blockIndex * BLOCK_SIZE );
            Document line1 = result.getDocument( (blockIndex * BLOCK_SIZE) + 1 );
            Document line2 = result.getDocument( (blockIndex * BLOCK_SIZE) + 2 );
            Document line3 = result.getDocument( (blockIndex * BLOCK_SIZE) + 3 );

            for (int columnIndex = 0; columnIndex < columnDates.size(); columnIndex++)
            {
                // Percent mode passes the external, internal and misc lines with the time and
                // shown column names to ProjectEffortUtils.setPercentage; the caption line's shown
                // column is not set here.
                if (effortType.equals( "Percent" ))
                {
                    ProjectEffortUtils.setPercentage(
                        line1,
                        line2,
                        line3,
                        "MonthColumnTime" + columnIndex,
                        "MonthColumnPerc" + columnIndex );
                }
                else
                {
                    // Otherwise the shown column repeats the hidden time column for all four lines
                    // of the block.
                    line0.setValue( "MonthColumnPerc" + columnIndex, line0.doubleValue( "MonthColumnTime" + columnIndex ) );
                    line1.setValue( "MonthColumnPerc" + columnIndex, line1.doubleValue( "MonthColumnTime" + columnIndex ) );
                    line2.setValue( "MonthColumnPerc" + columnIndex, line2.doubleValue( "MonthColumnTime" + columnIndex ) );
                    line3.setValue( "MonthColumnPerc" + columnIndex, line3.doubleValue( "MonthColumnTime" + columnIndex ) );
                }
            }
        }

        // fill total column
        if (!effortType.equals( "Percent" ))
        {
            // Total is the sum of all hidden time columns of a line, hours or prices, for every
            // line including fallback lines; in Percent mode Total stays unset. Example: 10, 0 and
            // 5.5 give 15.5.
            for (int i = 0; i < result.getDocumentCount(); i++)
            {
                Document line = result.getDocument( i );
                double sum = 0;

                for (int columnIndex = 0; columnIndex < columnDates.size(); columnIndex++)
                {
                    sum += line.doubleValue( "MonthColumnTime" + columnIndex );
                }

                line.setValue( "Total", sum );
            }
        }

        return result;
    }


    /** {@inheritDoc} */
    @Override
    public void registerChart()
    {
        // Registers this class with the chart registry under ProjectChart and
        // PerformProjectEffortProject.
        ChartRegistry.registerChart( "ProjectChart", "PerformProjectEffortProject", getClass() );
    }


    public byte getType()
    {
        return 2;
    }


    /**
     * Creates the report samples, which should be shown in /reports
     * 
     * @return Array with document Templates
     */
    @Override
    public DocumentTemplate[] createReportSamples()
    {
        DocumentTemplate[] samples = new DocumentTemplate[1];
        // The only sample is the template the application holds for chartDocumentType.
        samples[0] = application.getTemplate( chartDocumentType );

        return samples;
    }


    /** {@inheritDoc} */
    @Override
    public boolean isDesigneableReport()
    {
        return false;
    }


    /**
     * This is used to create session templates according to the given application.
     * 
     * @param application
     */
    @Override
    public void createSessionTemplates( Application application )
    {
        // Today is used as both begin and end, so the loop in createTemplate starts at the first
        // of the current month and adds a column only while that start lies before today; the
        // session template gets at most one month column. The maps are discarded, and only the
        // stored Default template is kept.
        DateTime today = new DateTime();

        Map<DateTime, String> dummyColumnsMap = new HashMap<DateTime, String>();
        List<TimePeriod> dummyColumnDates = new ArrayList<TimePeriod>();
        createTemplate( today, today, dummyColumnsMap, dummyColumnDates, application );
    }


    /**
     * This is used to create global templates.
     */
    @Override
    public void createGlobalTemplates()
    {}

}
