/*
 * Builds a weekly project-overview report in which each line is one job of the selected projects
 * and each narrow period column is shaded where the job's planned span falls. evaluate is the
 * entry point: it resolves the projects, has createTemplate define the fields and fill columnDates
 * with one TimePeriod per column, then has fillReportDocuments build the sorted lines. It then
 * captions the period columns and records their month names in monthColumns, which addExtraRows
 * reads to span a month header row. The lines hold 0/1/2 codes, which getValueBasedFormats turns
 * into colours, and addLegend explains the codes in the footer.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.ExtraRow;
import com.cyteto.v20.report.ExtraRowPosition;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.CostCenterChart;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A chart listing the jobs of the selected projects together with
 * the periods in which they are planned.
 *
 */
public class ProjectOverviewChart extends AbstractReportBasedChart {


    /**
     * Cell codes paired with the colours that getValueBasedFormats and addLegend use: 0 is blank,
     * 1 is the estimated end and 2 is the proposed end.
     */
    private static final Value EMPTY = new Value(0);
    private static final Color EMPTY_COLOR = Color.white;
    private static final Value ESTIMATION = new  Value(1);
    private static final Color ESTIMATION_COLOR = Color.lightGray;
    private static final Value PROPOSAL = new Value(2);
    private static final Color PROPOSAL_COLOR = Color.gray;

    /**
     * Prefix of the period column names, followed by the zero-based period index, e.g.
     * "PeriodColumn_3" for the fourth column; evaluate parses the index back out of the name.
     */
    private static String PERIOD_COLUMN = "PeriodColumn_";

    /**
     * Number of header cells that addExtraRows leaves blank before the month cells begin, and
     * before the trailing fixed columns.
     */
    private static final int columnsBefore = 8;
    private static final int columnsAfter = 4;


    /**
     * Maps each period index to its month name; evaluate fills it, and addExtraRows needs keys
     * 0..n-1 without gaps to group neighbouring columns.
     */
    private Map<Integer,String> monthColumns = new HashMap<Integer,String>();

    private static final String chartDocumentType = "ProjectOverviewChart";


    public ProjectOverviewChart()
    {
        // do nothing - registry instantiating object
    }

    /**
     * Hands the chart's document type to the superclass.
     */
    public ProjectOverviewChart(Application application)
    {
        super(application,chartDocumentType);
    }

    /**
     * creates a template for the whole chart. Parameter columnDates: the method will
     * fill in the dates of the columns. 
     *
     * @param begin
     * @param end
     * @param period
     */
    public DocumentTemplate createTemplate(DateTime begin, DateTime end, String period,
            List<TimePeriod> columnDates,String type, Application application)
    {
        // Declares the fixed leading fields of a report line; Job is kept hidden and only carries
        // the link that the sort key and the line refer to.
        DocumentHelper dh = new DocumentHelper();
        dh.put("DocumentType=ProjectOverviewChart");
        dh.put("FieldName=Job Type=DOCUMENT_LINK Visible=0");
        dh.put("FieldName=Filiale Type=STRING");
        dh.put("FieldName=Project Type=DOCUMENT_LINK Visible=1");
        dh.put("FieldName=PracticeGroup Type=STRING");
        dh.put("FieldName=ProjectStart Type=DATE");
        dh.put("FieldName=EndProposal Type=DATE");
        dh.put("FieldName=EndEstimated Type=DATE");
        dh.put("FieldName=ProjectPartner Type=DOCUMENT_LINK");
        dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK");
        Document template =  dh.getDocument( application );

        // Without both bounds, no period columns are created and columnDates stays empty.
        if (begin!=null && end!=null)
        {
            // prepare the period specific colums
            DateTime rangeDate = new DateTime(begin);

            // align the start to the beginning of the week
            rangeDate.set( Calendar.DAY_OF_WEEK, Calendar.SUNDAY );

            // Each pass adds one column and advances rangeDate by one period, so the last column
            // is the one whose start is still before end.
            int periodIndex =0;
            while (rangeDate.compare(end)<0)
            {
                // The column index must match the index into columnDates, because evaluate and
                // fillReportDocuments look up a column's TimePeriod by the number in its name.
                String periodColumn = PERIOD_COLUMN + periodIndex;
                template.addValue(periodColumn,new Value(Value.TYPE_STRING), false);

                // make it narrow!
                template.setProperty(periodColumn, "Size", new Value(1));

                // Each column's period runs from midnight of its start to the start of the next
                // column, so consecutive periods share their boundary.
                DateTime beginPeriod = new DateTime(rangeDate);
                beginPeriod.setMidnight(true);

                // The period name is turned into a calendar unit and a multiple of it; for
                // "Weekly" each step moves rangeDate on by one week.
                rangeDate.add( CapacityChart.periodString2Constant(period)
                        ,CapacityChart.periodString2Factor(period) );
                DateTime endPeriod = new DateTime(rangeDate);

                columnDates.add(new TimePeriod(beginPeriod,endPeriod));
                periodIndex++;

            }

        }

        // These four trailing columns come after the period columns, and their count matches
        // columnsAfter.
        template.addValue("Entry", new Value(Value.TYPE_DATE), false);
        template.addValue("Remarks", new Value(Value.TYPE_STRING), false);
        template.addValue("ProjectManagers", new Value(Value.TYPE_STRING), false);
        template.addValue("Sponsor", new Value(Value.TYPE_DOCUMENT_LINK), false);


        // Wraps the line document into the chart template that the StandardReport and the returned
        // value use.
        DocumentTemplate docTemplate = createChartTemplate(template);

        // add session template
        Templates.addSessionTemplate(application, "Default", docTemplate);

        return docTemplate;
    }

    /** Evaluates the chart and generates the report files into the result.
     *
     *  @param  parameters the chart parameters, usually specifed by the user
     *  @param  result receives the generated files or the error message
     *  @return true if the report was generated, false if no data was found
     */
    public boolean evaluate( Document parameters, ChartResult result )
    {

        // Start and End stay null when not given, so no period columns are created further down.
        DateTime begin = null;
        DateTime end = null;


        if (!parameters.getValue("Start").isNull())
        {
            begin = parameters.dateValue("Start");
        }
        if (!parameters.getValue("End").isNull())
        {
            end = parameters.dateValue("End");
        }

        // A null result means no project selection applied, and then all projects whose Active
        // field equals "Active" are shown.
        CollectionDocument projects = CostCenterChart.getProjects(application, parameters, true);

        // do a simple query to get all
        if (projects==null)
        {
            Query query = Query.create( false, "Project" );
            query.add(Query.exp("Active", "=",new Value("Active") ));
            projects = application.performQuery(query);
        }

        // Stops before building templates when there are no projects, marking the result invalid
        // with a localized message.
        if (projects.getDocumentCount()==0)
        {
            result.setValid(false);
            result.setErrorMessage( new LocalizedString("System", "No data found" ) );
            return false;
        }

        // Filled by createTemplate; fillReportDocuments and the caption loop below both read it by
        // column index.
        List<TimePeriod> columnDates = new ArrayList<TimePeriod>();
        String period = "Weekly";

        DocumentTemplate reportTemplate = createTemplate(begin,end,period, columnDates,
                chartDocumentType,application  );

        ReportDefinition reportDefinition = 
            new StandardReport(application, chartDocumentType, reportTemplate );



        // The lines come back already sorted by project, job and employee captions.
        CollectionDocument reportData = fillReportDocuments(projects,begin,end,columnDates,reportTemplate);

        if (reportData.getDocumentCount()>0)
        {
            // set custom document template
            Document line = reportData.getDocument(0);
            // Uses the template of the first line for the whole report, and builds one from that
            // line when it has none.
            DocumentTemplate template = line.getTemplate();
            if (template==null)
                template = createChartTemplate( line );
            reportDefinition.setTemplate(template);

            // fill the report fields with captions and formats
            for (int fieldIndex = 0; fieldIndex < reportTemplate.size(); fieldIndex ++ )
            {

                // Only walks fields that exist in both the template and the report definition, so
                // a shorter definition cuts the loop off.
                if (fieldIndex<reportDefinition.size())
                {
                    ReportColumn rc = reportDefinition.get(fieldIndex);

                    String fieldName = rc.getFieldName();

                    if (fieldName.startsWith(PERIOD_COLUMN)) {
                        // Recovers the column index from the field name, e.g. "PeriodColumn_12"
                        // gives 12, which selects the twelfth-plus-one entry of columnDates.
                        int periodIndex = new Value(fieldName.substring(PERIOD_COLUMN.length())).intValue();
                        TimePeriod columnPeriod = columnDates.get( periodIndex);
                        String columnCaption = CapacityChart.getPeriodStatementString(period, columnPeriod.getStart(),columnPeriod.getEnd(),
                                application, false);
                        // Spaces become line breaks so that the caption stacks vertically over the
                        // one-unit-wide column.
                        columnCaption  = columnCaption.replace( " ", "\n" );
                        rc.setCaption(columnCaption);
                        // Every period column gets the same code-to-colour formats.
                        rc.setValueBasedFormats(getValueBasedFormats());

                        // fill the month columns
                        monthColumns.put(periodIndex, CapacityChart.getMonthName(columnPeriod.getStart(), application,true));
                    } else
                    {
                        // make other columns a little wider
                        rc.setColumnWidth(new Double(5));
                    }
                }
            }

            // add the extra rows for displaying months
            addExtraRows(reportDefinition);


            OutputFormat format = OutputFormat.DEFAULT;
            try
            {
                // A Display value of CHART is replaced by the default format; an unknown format
                // name is logged and also falls back to the default.
                if (!parameters.getValue("Display").isNull())
                {
                    format =
                        OutputFormat.forName( parameters.stringValue("Display") );

                    // we don't want to display as a chart if we have chart parameters
                    // --> choose default output format
                    if (format == OutputFormat.CHART)
                        format = OutputFormat.DEFAULT;
                }
            } catch (ClassNotFoundException ex)
            {
                application.log( ex );
                format = OutputFormat.DEFAULT;
            }

            // every fileName is relative to the current directory '.'
            String fileNames[] = application.getDownloadableDirectories
            ("./charts", "$charts", true);

            // Only the first of the returned directories receives the generated files.
            String outputDirectory = fileNames[0];

            String urlBase = null;
            // Servlet applications build links from their servlet URL; other applications use the
            // ApplicationURL system property.
            if (application instanceof ServletApplication)
            {
                urlBase = ((ServletApplication)application).getServletURL();
            } else
            {
                urlBase = ""+application.getSystemProperty("ApplicationURL");
            }

            try
            {
                Report report =
                    Report.createReport(reportDefinition, reportData, format,
                            urlBase, parameters);

                // show user parameters and the legend in the report footer
                TokenStream parameterInfo = new TokenStream();
                // The footer starts with the user parameter sheet, with the legend rows below it;
                // any footer the report already had is appended after them.
                SpreadSheet sheet = ChartUtils.createDefaultParameterInfo(this);
                addLegend(sheet,format);

                sheet.format(application, parameterInfo);
                Block reportFooter = report.getReportFooter();

                // append the existing footer to the user parameter info
                if (reportFooter != null)
                    reportFooter.evaluate(null).flush(parameterInfo);

                report.setReportFooter(parameterInfo);

                // The generated files are added to the result only when every step up to here
                // succeeds; each failure type below is logged and turned into an invalid result
                // with the exception message.
                result.addFiles(report.generate(outputDirectory));

            } catch (ParseException ex)
            {
                application.log( ex );
                result.setValid(false);
                result.setErrorMessage( new LocalizedString(null, ex.getMessage() ) );
            } catch (ApplicationException ex)
            {
                application.log( ex );
                result.setValid(false);
                result.setErrorMessage( new LocalizedString(null, ex.getMessage() ) );
            } catch (IOException ex)
            {
                application.log( ex );
                result.setValid(false);
                result.setErrorMessage( new LocalizedString(null, ex.getMessage() ) );
            } catch (BaseException ex)
            {
                application.log( ex );
                result.setValid(false);
                result.setErrorMessage( new LocalizedString(null, ex.getMessage() ) );
            }
            return true;
        } 

        // Reached when the projects had no jobs in the selected period.
        result.setValid(false);
        result.setErrorMessage( new LocalizedString("System", "No data found" ) );

        return false;

    }



    /**
     * fills the chart with data: one line per job of the given projects
     * which overlaps the period from begin to end.
     *
     * @param projects the projects whose jobs are shown
     * @param columnDates the periods of the period columns
     * @return CollectionDocument which will fill the columns of the report
     */
    protected CollectionDocument fillReportDocuments(CollectionDocument projects,
            DateTime begin,
            DateTime end,
            List columnDates,
            DocumentTemplate reportTemplate)
    {
        // The lines are added here in sorted order once all jobs have been processed.
        CollectionDocument result = new CollectionDocument(application);

        CollectionDocument jobs = null;

        // fill jobs
        if (projects != null)
        {
            Query jobQuery = Query.create(false, "Job");

            // check for overlap with the selected period
            jobQuery.add(Query.exp("EndDatePlanning",">=",new Value(begin)));
            jobQuery.add(Query.exp("BeginDatePlanning","<=",new Value(end)));

            // Collects links to all selected projects so that the bulk load fetches their jobs
            // together.
            Vector<DocumentLink> projectVector = new Vector<DocumentLink>();
            for (int i=0; i<projects.getDocumentCount(); i++) {
                projectVector.addElement(projects.getDocumentLink(i));
            }

            jobs  = projectile.bulkLoad(jobQuery,
                    projectile.getQueryPackages("Project","=", projectVector));
        }


        // sort the jobs with a nice key
        Map<SimpleCompoundComparable,Document> sortedLines = new TreeMap<SimpleCompoundComparable,Document>();


        for (Document job : jobs) 
        {
            DateTime jobBegin = job.dateValue("BeginDatePlanning");

            DateTime jobEndEstimation = job.dateValue("EndDatePlanning");

            DateTime jobEndProposal =    job.dateValue("EndProposal");

            // The job's end is the later of its planned end and its proposed end, falling back to
            // the planned end when there is no proposal; e.g. planned day 20 and proposed day 8
            // give day 20.
            DateTime jobEnd =
                jobEndProposal!=null && jobEndEstimation.compare(jobEndProposal)<0 ?
                        jobEndProposal : jobEndEstimation;

                // fill non-period values
                Document line = application.create(chartDocumentType);
                line.setValue( "Job", new Value(job) );

                line.setValue( "Project", job.getValue( "Project" ) );
                line.setValue(  "Employee", job.getValue( "Employee" ));

                // If the project cannot be loaded, the failure is logged and the line keeps only
                // Job, Project, Employee and its period codes.
                try
                {
                    Document project = application.load(job.documentLinkValue("Project"));

                    Collection<String> collection = new ArrayList<String>();
                    // The project managers' captions are joined with commas into a single text
                    // column.
                    for (Value value:  project.collectionValue("ProjectManagers")) 
                    {
                        collection.add(
                                application.getCaption(value.documentLinkValue(),false));
                    }

                    // Follows the employee link to read the employee's Filiale value.
                    line.setValue( "Filiale",job.getLinked("Employee.Filiale"));
                    line.setValue( "PracticeGroup",project.getValue("PracticeGroup"));
                    line.setValue(  "ProjectStart", project.getValue("ProjectBeginDatePlanning"));
                    // The project's EndEstimation feeds the EndProposal column and
                    // ProjectEndDatePlanning feeds EndEstimated.
                    line.setValue(  "EndProposal", project.getValue("EndEstimation"));
                    line.setValue(  "EndEstimated",project.getValue("ProjectEndDatePlanning"));
                    line.setValue(  "ProjectPartner", project.getValue("ProjectPartner"));
                    line.setValue( "Entry",jobBegin);
                    line.setValue( "Remarks",project.getValue("Note"));
                    line.setValue( "ProjectManagers",CollectionUtils.toString(collection,","));
                    line.setValue( "Sponsor",project.getValue("SponsorCustomer"));
                }
                catch (DataNotFoundException ex)
                {
                    application.log(ex);
                }

                // fill period values
                // the list columnDates must have been filled in the templates
                for (int periodIndex=0; periodIndex < columnDates.size(); periodIndex++)
                {
                    // Columns that the job does not overlap are never set, so their cells stay
                    // without a code.
                    TimePeriod timePeriod = (TimePeriod)columnDates.get(periodIndex);

                    // does the job overlap with this period?
                    if ( jobBegin.compare(timePeriod.getEnd()) <0 &&
                            jobEnd.compare(timePeriod.getStart()) >0)
                    {
                        // the sequence is relevant
                        if (jobEndProposal != null &&
                                jobEndProposal.compare(timePeriod.getStart())>0)
                        {
                            line.setValue(PERIOD_COLUMN+periodIndex, PROPOSAL);
                        } else if (jobEndEstimation.compare(timePeriod.getStart())>0)
                        {
                            line.setValue(PERIOD_COLUMN+periodIndex, ESTIMATION);
                        } 
                    }
                }



                // add document to sort key
                SimpleCompoundComparable scc = new SimpleCompoundComparable();

                // add all components for sorting
                scc.add(application.getCaption(line.documentLinkValue("Project"),false));
                scc.add(application.getCaption(line.documentLinkValue("Job"),false));
                scc.add(application.getCaption(line.documentLinkValue("Employee"),false));


                sortedLines.put(scc, line);



        } // for jobs
        // fill the result from the sorted map
        for (Document document: sortedLines.values())
        {
            // The TreeMap yields the lines in ascending key order.
            result.addDocument(document);
        }

        return result;

    }


    /**
     * Places the legend below the existing sheet rows, leaving one empty row before each entry: a
     * colour swatch in column 0 and its localized label in column 2.
     */
    private void addLegend( SpreadSheet sheet,OutputFormat format ) {
        int row = sheet.getMaxY();
        String nbsp = "   ";

        Cell cell = new Cell(nbsp);
        cell.setProperty( "BGCOLOR", "#" + Value.toHex(PROPOSAL_COLOR) );
        sheet.set( 0, row+2, cell );
        sheet.set(2, row+2, new Cell( Loc.name("Proposal").toString(application) ) );

        cell = new Cell(nbsp);
        cell.setProperty( "BGCOLOR", "#" + Value.toHex(ESTIMATION_COLOR) );
        sheet.set( 0, row+4, cell );
        sheet.set(2, row+4, new Cell( Loc.name("Estimation").toString(application)) );

        cell = new Cell(nbsp);
    }

    /**
     * Each format matches one cell code exactly and sets the text colour equal to the background,
     * so the digit is hidden and the cell shows only as a solid colour block.
     */
    private ValueBasedFormatsImpl getValueBasedFormats() {

        ValueBasedFormatsImpl formats = new ValueBasedFormatsImpl();
        ValueBasedFormat emptyFormat = new ValueBasedFormatImpl();
        emptyFormat.setValue("0");
        emptyFormat.setComparator(Comparator.Type.Equal);
        emptyFormat.setForegroundColor( EMPTY_COLOR );
        emptyFormat.setBackgroundColor( EMPTY_COLOR );
        formats.add(emptyFormat);

        ValueBasedFormat estimationFormat = new ValueBasedFormatImpl();
        estimationFormat.setValue("1");
        estimationFormat.setComparator(Comparator.Type.Equal);
        estimationFormat.setForegroundColor( ESTIMATION_COLOR );
        estimationFormat.setBackgroundColor( ESTIMATION_COLOR );
        formats.add(estimationFormat);

        ValueBasedFormat proposalFormat = new ValueBasedFormatImpl();
        proposalFormat.setValue("2");
        proposalFormat.setComparator(Comparator.Type.Equal);
        proposalFormat.setForegroundColor( PROPOSAL_COLOR );
        proposalFormat.setBackgroundColor( PROPOSAL_COLOR );
        formats.add(proposalFormat);

        return formats;
    }

    /**
     * Builds a row above the header: a blank span over the leading columns, one cell per run of
     * consecutive period columns in the same month, and a blank span over the trailing columns.
     */
    private void addExtraRows(ReportDefinition reportDefinition) 
    {
        ExtraRow rowMonth = reportDefinition.insertExtraRow(ExtraRowPosition.ABOVE_HEADER);

        rowMonth.addCell(0, columnsBefore,"");
        int count=1;

        // The name following the last column is null, so the last run is always closed. E.g.
        // months Jan, Jan, Feb give a cell starting at 8 and spanning 2 for Jan, then a cell
        // starting at 10 and spanning 1 for Feb.
        for (int i=0; i< monthColumns.size(); i++) 
        {

            String name = monthColumns.get(i);
            String nextName = monthColumns.get(i+1);

            if (name.equals(nextName))
            {
                count++;
            } else
            {
                // A run of count columns that ends at index i starts at column
                // columnsBefore+i-count+1.
                rowMonth.addCell(columnsBefore+i-count+1,count,name);
                name = nextName;
                count=1;
            }

        }

        // The blank cell is placed at the report size minus columnsAfter, so it covers the
        // trailing fixed columns.
        rowMonth.addCell(reportDefinition.size()-columnsAfter,columnsAfter,"");



    }


    @Override
    public void registerChart() 
    {
        // Registers the chart in the "ProjectChart" group under the name "PerformReport_" followed
        // by the document type.
        ChartRegistry.registerChart( "ProjectChart",
                "PerformReport_" + chartDocumentType, this.getClass() );
    }

    public byte getType() 
    {
        // report type
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples()
    {
        // The report offers a single sample, which is the application's template registered for
        // this chart's document type.
        DocumentTemplate [] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate(chartDocumentType );
        return samples;
    }

    @Override
    public boolean isDesigneableReport()
    {
        return false;
    }

    /**
     * no global templates for this chart.
     */
    @Override
    public void createGlobalTemplates() 
    {
    }

    /**
     * 
     * add session templates for this chart to the application
     * 
     * @param application
     */
    @Override
    public void createSessionTemplates(Application application) 
    {

        // create a default session template
        DateTime today = new DateTime();
        // Begin and end are both the current moment, so the loop in createTemplate adds at most
        // one weekly column; the session template mostly carries the fixed fields.
        String period = "Weekly";

        // create template for current date
        createTemplate(today,today,period,  new ArrayList<TimePeriod>() , chartDocumentType,application );


    }


}
