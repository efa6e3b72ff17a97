/*
 * Builds a project-controlling chart that compares planned with booked hours, revenue and expense
 * for each selected top project. It does this twice: once for the month of the end date and once
 * for the whole period. evaluate resolves the projects and the date range, calls
 * fillReportDocuments for each project and turns the rows into either one report per project
 * inside a CompoundReport or, in terse mode, one table with a row per project and a total.
 * fillReportDocuments feeds job hours, invoices, costs and budgets through putLine and putCostLine
 * into categoriesMap, which arrangeReportLayout or arrangeTerseReportLayout turns into rows.
 * categoriesMap, billedCategoriesMap, begin and end are instance fields reused for each project.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChart_SkillMatrix_Filter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Drive;
import de.norvovex.project.ItemSheet;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Travel;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.CostManager;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Chart whose state lives in instance fields. The constructor reads the unproductive occupation
 * and cost lists from the "ProjectControlling" customization, and setPerformingSource switches on
 * the timed-run behaviour.
 */
public class Report_ProjectControllingChart extends AbstractReportBasedChart
{
    /**
     * Document type of every row the chart creates through application.create. It is the same name
     * that getTemplateName returns, so the rows match the session template registered in
     * createSessionTemplates.
     */
    private static final String chartDocumentType = "ProjectControlling";

    /**
     * Category codes used as the second key part in categoriesMap. Codes 0 to 5 hold figures for
     * the month of the end date and codes 6 to 11 hold whole-period figures; each period code is
     * its month code plus 6. The layout methods rely on this split through the tests category < 6
     * and category > 5. getCosts passes new Integer(0) and new Integer(6) for the two billed
     * codes, and arrangeReportLayout uses the code's text as its caption key, so any renumbering
     * has to change all of these places.
     */
    private static final Integer BILLED_OCCUPATIONS_FOR_MONTH = new Integer(0);
    private static final Integer COMPLETED_OCCUPATIONS_FOR_MONTH = new Integer(1);
    private static final Integer INCOMPLETED_OCCUPATIONS_FOR_MONTH = new Integer(2);
    private static final Integer INTERNAL_OCCUPATIONS_FOR_MONTH = new Integer(3);
    private static final Integer OTHER_OCCUPATIONS_FOR_MONTH  = new Integer(4);
    /**
     * arrangeReportLayout skips every key with this code, so monthly unproductive hours and costs
     * are collected but give no row in the full layout.
     */
    private static final Integer UNPRODUCTIVE_OCCUPATIONS_FOR_MONTH  = new Integer(5);

    /**
     * Whole-period codes. Only these enter the subtotals and grand totals of both layouts.
     */
    private static final Integer BILLED_OCCUPATIONS = new Integer(6);
    private static final Integer COMPLETED_OCCUPATIONS = new Integer(7);
    private static final Integer INCOMPLETED_OCCUPATIONS = new Integer(8);
    private static final Integer INTERNAL_OCCUPATIONS = new Integer(9);
    private static final Integer OTHER_OCCUPATIONS = new Integer(10);
    private static final Integer UNPRODUCTIVE_OCCUPATIONS = new Integer(11);

    /**
     * One accumulator per row key: project key, category, a label with a one-letter prefix ("O"
     * for hours, "I" for invoice amounts, "X" for costs), internal price, estimated external price
     * and actual external price. Equal keys are merged by adding, while the same occupation with a
     * different price gives a separate row.
     */
    private TreeMap < SimpleCompoundComparable, JobTimes > categoriesMap;
    /**
     * Invoiced amount and hours, as a pair [amount, hours], per five-part key that leaves out the
     * actual price. It only receives billed invoice lines whose rounded rate matched no existing
     * row. fillReportDocuments turns each entry into one row priced at the average amount/hours.
     */
    private TreeMap < SimpleCompoundComparable, double[] > billedCategoriesMap;
    /**
     * Occupation links that count as unproductive. The field stays null when the customization or
     * its value is missing, and isProductive then treats every occupation as productive.
     */
    private ValueList unproductiveOccupations;
    /**
     * Cost type links whose effort documents and budgets getCosts and getBudgets place in the
     * unproductive categories. The constructor guarantees a non-null list.
     */
    private ValueList unproductiveCosts;

    /**
     * Lower bound taken from the "Start" parameter, which may be null. It is used as the pricing
     * date in ExternalJobPricing and as the lower bound for cost queries.
     */
    private DateTime begin;
    /**
     * Upper bound for every time, invoice and cost query. evaluate and fillReportDocuments both
     * recompute it from the "End" parameter, or from now when "End" is absent.
     */
    private DateTime end;

    /**
     * When true, each project collapses into one summary row and all projects share one report
     * instead of getting a report each.
     */
    private boolean useTerseDisplay;
    /**
     * Set from the "ShowCostLines" parameter. When true, cost rows are labelled with the first key
     * of their cost type link instead of the generic "Cost" caption, which gives one cost row per
     * cost type.
     */
    private boolean showDetailedCostTypes;

    /**
     * Set only by setPerformingSource. In full mode it lets evaluate replace a project with a
     * blank row when the project has no time entries between begin and end.
     */
    private boolean timedActionRun;

    /**
     * Leaves every field at its Java default: no application, no unproductive lists and no display
     * flags.
     */
    public Report_ProjectControllingChart()
    {
    }

    /**
     * Delegates with useTerseDisplay false, so each project gets its own full report.
     */
    public Report_ProjectControllingChart( Application application )
    {
        this( application, false );
    }

    /**
     * Registers the row template before reading the customization, so rows can be created before
     * evaluate runs.
     */
    public Report_ProjectControllingChart( Application application, boolean useTerseDisplay )
    {
        super( application, "Report_ProjectControlling" );
        createSessionTemplates(application);
        
        // A null customization skips both lists: unproductiveOccupations stays null and
        // unproductiveCosts becomes an empty list in the outer else branch.
        Projectile projectile = application.getComponentOfType( Projectile.class );
        Document config = projectile.getCustomization( "ProjectControlling" );
        if ( config != null )
        {
            if ( config.hasValue( "UnproductiveOccupations" ) )
            {
                unproductiveOccupations = config.collectionValue( "UnproductiveOccupations" );
            }

            // The else branch gives an empty list, so getCosts and getBudgets can call contains
            // without a null check. A missing customization also gives an empty list.
            if ( config.hasValue( "UnproductiveCosts" ) )
            {
                unproductiveCosts = config.collectionValue( "UnproductiveCosts" );
            }
            else
            {
                unproductiveCosts = new ValueListImpl( application );
            }
        }
        else
        {
            unproductiveCosts = new ValueListImpl( application );
        }

        this.useTerseDisplay = useTerseDisplay;
    }

    /**
     * Returns false only on the branches where a row collection turns out empty. Parse, IO and
     * application errors mark the result invalid but still reach the final return true. An empty
     * project selection returns true and produces no file.
     */
    public boolean evaluate( Document parameters, ChartResult result )
    {
        Projectile projectile = application.getComponentOfType( Projectile.class );
        ComputationCache recalculateCache = projectile.getComputationCache();

        // The filter uses the ProjectChart configuration file to turn the request parameters into
        // source collections keyed by document type. Only the "Project" entry is read here.
        ChartInputDataFilter filter = new ChartInputDataFilter
            (
                application,
                new ProjectChart_SkillMatrix_Filter ( application ),
                application.fullname( "./config/charts/ProjectChart.xml" )
            );
        Map < String, CollectionDocument > data = filter.getSourceData( parameters );

        // begin is null when "Start" is missing, and the cost and pricing code then works without
        // a lower bound. end defaults to now and is replaced by "End" when that parameter is
        // given.
        begin = parameters.dateValue( "Start" );
        end = application.now();
        if ( parameters.dateTimeValue( "End" ) != null )
        {
            end = parameters.dateTimeValue( "End" );
        }
        if ( end != null )
        {
            end.setMidnight( false );
        }

        // A missing "ShowCostLines" parameter means one generic cost row per category.
        showDetailedCostTypes = false;
        if ( parameters.hasValue( "ShowCostLines" ) )
        {
           showDetailedCostTypes = parameters.booleanValue( "ShowCostLines" );
        }

        // Both maps start empty here, and fillReportDocuments empties them again for each project,
        // so no project starts with another project's rows.
        categoriesMap = new TreeMap < SimpleCompoundComparable, JobTimes >();
        billedCategoriesMap = new TreeMap < SimpleCompoundComparable, double[] >();

        // With no filter selection, every Project document is queried by its ParentProject field.
        // Either way the set passes through projectile.getTopProjects, and each resulting project
        // is handled as one root.
        CollectionDocument projects = data.get( "Project" );
        if ( projects == null )
        {
            Query q = new Query();
            q.setDocumentType( "Project" );
            q.add( Query.exp("ParentProject", "=", new Value( "" ) ) );
            projects = application.performQuery( q );
        }
        projects = projectile.getTopProjects( projects );

        // An empty selection ends the run as a success without output files.
        if ( projects.getDocumentCount() == 0 )
        {
            return true;
        }

        // A title is shown only when "ShowTitle" is present and true. Otherwise the compound
        // report gets a null title.
        String title = null;
        if ( parameters.hasValue( "ShowTitle" ) && parameters.booleanValue( "ShowTitle" ) )
        {
            title = application.getCaption( "Document", getName() );
        }

        // "SinglePagePerReport" decides whether each project's report goes on its own page. Only
        // the full mode adds reports to this compound.
        CompoundReport compoundReport = new CompoundReport(title);
        compoundReport.setSinglePagePerReport
        (
            parameters.hasValue("SinglePagePerReport") &&
            parameters.booleanValue("SinglePagePerReport")
        );

        // The output format comes from "Display". urlBase is the servlet URL under a
        // ServletApplication; otherwise it is the "ApplicationURL" property concatenated to text,
        // so an unset property yields the text "null".
        byte format = Report.outputFormat(parameters.stringValue("Display"));
        String urlBase = null;
        if (application instanceof ServletApplication)
        {
            urlBase = ((ServletApplication)application).getServletURL();
        }
        else
        {
            urlBase = ""+application.getSystemProperty("ApplicationURL");
        }

        // Generated files go into the first downloadable directory returned for "./charts".
        String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
        String outputDirectory = fileNames[0];

        // In terse mode this collection gathers one summary row per project across all iterations.
        // In full mode it is replaced for each project.
        CollectionDocument r_data = new CollectionDocumentImpl( application, false );
        for ( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ )
        {
            try
            {
                Document project = application.getDocument( projects.getDocumentLink( projectIndex ) );

                // Terse mode only collects rows here; the single report is built after the loop.
                if (useTerseDisplay)
                {
                    r_data.add( fillReportDocuments( project, recalculateCache ), true, ( byte ) 3 );
                }
                else
                {
                    // for timed runs, generate only if there are time tracking entries in the period
                    if ( !timedActionRun )
                    {
                        // Runs not started by a timed action always fill in the figures, whatever
                        // time entries exist.
                        r_data = fillReportDocuments( project, recalculateCache );
                    }
                    else if
                    (
                        !hasTTsInPeriod( project, begin, end )
                    )
                    {
                        // With no time entries in the period, a single blank row is added instead.
                        // The report for this project is then built from that row alone.
                        r_data = new CollectionDocumentImpl( application, false );
                        r_data.addDocument( application.create( chartDocumentType ) );
                    }
                    else
                    {
                        r_data = fillReportDocuments( project, recalculateCache );
                    }

                    // Built-in totals are switched off because arrangeReportLayout already writes
                    // its own subtotal and total rows.
                    ReportDefinition reportDefinition =
                        getReportDefinition( chartDocumentType, parameters );
                    reportDefinition.setShowTotals( ShowSums.NONE );

                    // Column layout comes from the template of the first row; when that row has
                    // none, createChartTemplate builds one from it.
                    if ( r_data.getDocumentCount() > 0 )
                    {
                        Document line = r_data.getDocument(0);
                        DocumentTemplate template = line.getTemplate();

                        if ( template == null )
                        {
                            template = createChartTemplate( line );
                        }
                        reportDefinition.setTemplate(template);

                        // The cast to FormatingReport is needed so the header and footer can be
                        // replaced below.
                        FormatingReport report = (FormatingReport) Report.createReport(reportDefinition, r_data, format, urlBase, parameters);
                        compoundReport.add(report, true);
                        // The last row is the grand-total row appended by arrangeReportLayout, or
                        // the single blank row, so the footer percentages use whole-period totals.
                        Document sumDataDocument = r_data.getDocument( r_data.getDocumentCount() - 1 );

                        // The header shows the month window from the first of end's month up to
                        // end.
                        TokenStream header = createHeader( project, end );
                        TokenStream footer = createFooter( sumDataDocument );

                        // The parameter summary is appended only to the footer of the last
                        // project's report, so it appears once in the compound output.
                        if ( projectIndex == projects.getDocumentCount() - 1 )
                        {
                            ChartUtils.createDefaultParameterInfo(this).format(application, footer);
                        }

                        // The definition's own header and footer blocks are evaluated and flushed
                        // into the generated streams, and those streams then replace the report's
                        // header and footer, so both the generated and the designed parts are
                        // kept.
                        Block reportHeader = report.getReportHeader();
                        if ( reportHeader != null )
                        {
                            reportHeader.evaluate( null ).flush( header );
                        }

                        Block reportFooter = report.getReportFooter();
                        if ( reportFooter != null )
                        {
                             reportFooter.evaluate( null ).flush( footer );
                        }

                        report.setReportHeader(header);
                        report.setReportFooter(footer);
                    }
                    else
                    {
                        // Leaving here drops every report already added for earlier projects; the
                        // compound report is never generated.
                        result.setValid(false);
                        result.setErrorMessage(new LocalizedString("System", "No data found"));
                        return false;
                    }
                }
            }
            catch ( AccessException ex )
            {
                application.log( ex);
            }
            catch ( DataNotFoundException ex )
            {
                application.log( ex );
            }
            catch ( BaseException ex )
            {
                application.log( ex );
            }
            catch ( ParseException ex )
            {
                // A template parse failure marks the whole result invalid, but later projects are
                // still processed and the compound report is still generated.
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
        }

        // Terse mode: one report built from every project's summary row plus a total row.
        if (useTerseDisplay)
        {
            // getTemplateName returns the same name as chartDocumentType.
            ReportDefinition reportDefinition = getReportDefinition( getTemplateName(), parameters );

            if ( r_data.getDocumentCount() > 0 )
            {
                Document line = r_data.getDocument( 0 );
                DocumentTemplate template = line.getTemplate();
                if ( template == null ) 
                {
                    template = createChartTemplate( line );
                }
                reportDefinition.setTemplate( template );

                // Sorting happens before the total row is appended, so the total stays last.
                sort( parameters, r_data );

                // Authoring information and built-in totals are off because the total row is
                // computed here.
                reportDefinition.setShowAutoringInformation( false );
                reportDefinition.setShowTotals( ShowSums.NONE );

                // Total row: every numeric field except the price fields, Category and Project is
                // added up over all rows. Prices are then rebuilt from the sums rather than
                // summed. For example, rows with 100 h and 12 000 revenue and with 50 h and 9 000
                // revenue give 150 h and 21 000, so ActualHourlyPriceExternal becomes 140.
                Document sumLineDoc = application.create( chartDocumentType );
                sumLineDoc.setValue( "Category", application.getCaption( "Chart", "Total" ) );
                for ( int docIndex = 0; docIndex < r_data.getDocumentCount(); docIndex++ )
                {
                    Document lineDoc = r_data.getDocument( docIndex );
                    // The loop walks the sum row's own field names, so only fields of the row
                    // template are added up.
                    for ( int fieldIndex = 0; fieldIndex < sumLineDoc.size(); fieldIndex++ )
                    {
                        String fieldName = sumLineDoc.getName( fieldIndex );
                        if
                        (
                            !fieldName.equals( "ActualHourlyPriceExternal" )
                            && !fieldName.equals( "Category" )
                            && !fieldName.equals( "Project" )
                            && !fieldName.equals( "ActualHourlyPriceInternal" )
                            && !fieldName.equals( "EstimatedHourlyPriceExternal" )
                            && !fieldName.equals( "EstimatedHourlyPriceInternal" )
                        )
                        sumLineDoc.setValue
                        (
                            fieldName,
                            ( sumLineDoc.doubleValue( fieldName ) + lineDoc.doubleValue( fieldName ) )
                        );
                    }
                }

                double actualHoursTotalSum = sumLineDoc.doubleValue( "ActualTime" );
                double actualEarningsTotalSum = sumLineDoc.doubleValue( "ActualRevenue" );
                double actualExpenseTotalSum = sumLineDoc.doubleValue( "ActualExpense" );
                // The average prices stay unset when the summed hours are not positive, which
                // avoids a division by zero.
                if ( actualHoursTotalSum > 0 )
                {
                    sumLineDoc.setValue( "ActualHourlyPriceExternal", ( actualEarningsTotalSum / actualHoursTotalSum ) );
                    sumLineDoc.setValue( "ActualHourlyPriceInternal", ( actualExpenseTotalSum / actualHoursTotalSum ) );
                }
                double estimatedHoursTotalSum = sumLineDoc.doubleValue( "EstimatedTime" );
                double estimatedEarningsTotalSum = sumLineDoc.doubleValue( "EstimatedRevenue" );
                double estimatedExpenseTotalSum = sumLineDoc.doubleValue( "EstimatedExpense" );
                if ( estimatedHoursTotalSum > 0 )
                {
                    sumLineDoc.setValue( "EstimatedHourlyPriceExternal", ( estimatedEarningsTotalSum / estimatedHoursTotalSum ) );
                    sumLineDoc.setValue( "EstimatedHourlyPriceInternal", ( estimatedExpenseTotalSum / estimatedHoursTotalSum ) );
                }

                r_data.addDocument( sumLineDoc );
                try
                {
                    // The footer is replaced by the parameter summary followed by whatever the
                    // definition's own footer block produces.
                    Report report = Report.createReport(reportDefinition, r_data, format, urlBase, parameters);

                    // overwrite the report footer
                    TokenStream parameterInfo = new TokenStream();
                    ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
                    Block reportFooter = report.getReportFooter();
                    if (reportFooter != null)
                    {
                        reportFooter.evaluate(null).flush( parameterInfo );
                    }

                    report.setReportFooter( parameterInfo );

                    // The generated file list from the single terse report becomes the chart
                    // result.
                    result.addFiles(report.generate(outputDirectory));
                }
                catch ( ParseException ex )
                {
                    application.log( ex );
                    result.setValid( false );
                    result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
                }
                catch ( IOException ex )
                {
                    application.log(ex);
                    result.setValid( false );
                    result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
                }
                catch ( ApplicationException ex )
                {
                    application.log( ex );
                    result.setValid( false );
                    result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
                }
                catch ( BaseException ex )
                {
                    application.log( ex );
                    result.setValid( false );
                    result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
                }
            }
            else
            {
                result.setValid(false);
                result.setErrorMessage(new LocalizedString("System", "No data found"));
                return false;
            }
        }
        else
        {
            try
            {
                // Full mode writes all per-project reports as one compound output into the chart
                // directory.
                result.addFiles(compoundReport.generate(outputDirectory));
            }
            catch ( ApplicationException ex )
            {
                application.log( ex );
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
            catch ( IOException ex )
            {
                application.log( ex );
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
        }
        return true;
    }

    @Override
    public void setPerformingSource( String source )
    {
        // Only "TimedAction" changes state. No shown method resets the flag, so it stays set for
        // this instance. source must not be null, since equals is called on it.
        if ( source.equals( "TimedAction" ) )
        {
            timedActionRun = true;
        }
    }

    /**
     * Builds the rows for one project. For every job it gets the internal and external hourly
     * prices, the booked hours (total and for the month) and the invoiced hours. putLine files
     * them under a category chosen by productivity, whether the job's project is external, that
     * project's commission type and whether the occupation appears on a billed invoice. Afterwards
     * come fixed-price invoice rows, averaged billed rows, costs and budgets, and then one of the
     * two layout methods. The full layout always returns at least one row.
     */
    protected CollectionDocument fillReportDocuments( Document projectDoc, ComputationCache recalculateCache )
    {
        // The maps are reset for each project. putLine, putCostLine and getBilledTime all write
        // into these fields during this call.
        categoriesMap = new TreeMap < SimpleCompoundComparable, JobTimes >();
        billedCategoriesMap = new TreeMap < SimpleCompoundComparable, double[] >();

        // end is recomputed here from parameters() instead of being taken over from evaluate, and
        // it is then used for every time query of this project.
        end = application.now();
        if ( parameters().dateTimeValue( "End" ) != null )
        {
            end = parameters().dateTimeValue( "End" );
        }
        if ( end != null )
        {
            end.setMidnight( false );
        }

        // First day of end's month. All "month" figures cover the range from this day up to end,
        // for example from the 1st to the 20th when end falls on the 20th.
        DateTime monthBegin = new DateTime(end);
        monthBegin.set(Calendar.DAY_OF_MONTH, 1);

        // Used as a set of occupation links already known to be billed; the stored value is just
        // this instance. isOccupationBilled fills it when it finds an invoice, and the "Festpreis"
        // branch below adds occupations whose booked hours lie before the last invoice.
        Hashtable<DocumentLink,Report_ProjectControllingChart> occupationAlreadyInInvoice =
            new Hashtable< DocumentLink,Report_ProjectControllingChart >();

        CollectionDocument result = new CollectionDocumentImpl( application, false );
        String projectKey = projectDoc.stringValue( "Project" );

        // Both flags look only at the top project: it must be "External" with TypeCommision
        // "Festpreis", and it counts as closed when "Active" starts with "Closed". A closed one
        // sends nearly every putLine call below to the billed codes.
        boolean topProjectIsFixedPrice = false;
        boolean topProjectIsFixedPriceAndClosed = false;
        if
        (
            projectDoc.booleanValue("External")
            && projectDoc.stringValue("TypeCommision") != null
            && projectDoc.stringValue("TypeCommision").equals("Festpreis")
        )
        {
            topProjectIsFixedPrice = true;
            if
            (
                projectDoc.stringValue("Active").startsWith( "Closed" )
            )
            {
                topProjectIsFixedPriceAndClosed = true;
            }
        }

        // Slots: [0] fixed invoice amount of invoices counted for the period, [1] the same for
        // invoices touching the month, [2] booked productive hours of "Festpreis" projects up to
        // end, [3] those hours within the month.
        double fixedPriceData[] = new double[4];
        fixedPriceData[0] = 0.0;
        fixedPriceData[1] = 0.0;
        fixedPriceData[2] = 0.0;
        fixedPriceData[3] = 0.0;
        // Fills fixedPriceData and returns the latest invoice end among billed invoices of the
        // project and its sub-projects. It returns null when no invoice has an end or invoice
        // date.
        DateTime dateOfLastInvoice = getFixedPriceData(projectDoc, fixedPriceData, monthBegin, end);
        // Realised rates are amount divided by hours, and stay 0 when no hours are booked. For
        // example, 12 000 invoiced over 96 h gives 125 per hour.
        double fixedPriceHourlyPriceTotal = 0.0;
        double fixedPriceHourlyPriceMonth = 0.0;
        if ( fixedPriceData[2] != 0.0 )
        {
            fixedPriceHourlyPriceTotal = fixedPriceData[0] / fixedPriceData[2];
        }
        if ( fixedPriceData[3] != 0.0 )
        {
            fixedPriceHourlyPriceMonth = fixedPriceData[1] / fixedPriceData[3];
        }

        // Slots: [0] amounts of included offers, [1] project budget, [2] planned productive hours.
        // The estimated rate prefers offers and falls back to the budget. For example, with no
        // offers, a budget of 9 000 and 60 planned hours the rate is 150.
        double[] fixedPriceOfferData = new double[3];
        getFixedPriceOfferData( projectDoc, fixedPriceOfferData, false );
        double fixedPriceHourlyPriceEstimated = 0.0;
        if ( fixedPriceOfferData[2] != 0.0 )
        {
            if ( fixedPriceOfferData[0] > 0.0 )
            {
                fixedPriceHourlyPriceEstimated = fixedPriceOfferData[0] / fixedPriceOfferData[2];
            }
            else
            {
                fixedPriceHourlyPriceEstimated = fixedPriceOfferData[1] / fixedPriceOfferData[2];
            }
        }
        // The Project wrapper supplies the jobs and the sub-project lists used below.
        Project projectUtil = new Project( projectDoc );

        // get booked and billed occupations with hours
        Hashtable<DocumentLink, double[]> hoursForBilledOccupations = new Hashtable<DocumentLink, double[]>();
        // hoursForBilledOccupations holds, per occupation link, [hours before the last invoice,
        // internal rate, estimated fixed rate, summed estimate]. It is filled only in the
        // "Festpreis" branch below the open, non-fixed-price top project, and is written out after
        // the loop at the rate fixedPriceHourlyPriceTotal.
        CollectionDocument allJobs = projectUtil.getJobs( true, false );
        for ( int jobIndex = 0; jobIndex < allJobs.getDocumentCount(); jobIndex++ )
        {
            Document jobDoc = allJobs.getDocument( jobIndex );
            // get occupation specific data
            double extPrice = 0.0;
            double intPrice = 0.0;
            try
            {
                // The external price is computed for the begin date through ExternalJobPricing;
                // the internal price is the job's production rate. A datastore failure is logged
                // and leaves the price not yet read at 0.
                extPrice=ExternalJobPricing.getExternalPrice
                        ( jobDoc, projectile.getSettings(), begin, recalculateCache, false );

                intPrice=new Job( jobDoc).getHourlyPriceProduction();
            }
            catch ( DatastoreException ex )
            {
                application.log( ex );
            }

            // The row label is the first key of the occupation link with "O" in front, which makes
            // the layout treat the row as hours. It stays null when the key lookup fails.
            DocumentLink occupationLink = jobDoc.documentLinkValue( "Occupation" );
            String occupationName = null;
            try {
                occupationName="O"+Links.getFirstKey(application,occupationLink);
            } catch (DataNotFoundException ex) {
                application.log( ex );
            }
            // True when a billed invoice of the top project has a line whose Source is a job with
            // this occupation, or when the occupation is already in the shared set.
            boolean isBilled = isOccupationBilled(occupationLink,projectDoc,occupationAlreadyInInvoice);
            Double hourlyPriceInternal = new Double( intPrice );
            Double hourlyPriceExternal = new Double( extPrice );
            // A null estimate counts as 0 hours.
            double estimatedTime = 0.0;
            if ( !jobDoc.getValue("EstimatedTime").isNull() )
            {
                estimatedTime = jobDoc.doubleValue("EstimatedTime");
            }

            // Productive occupations are split by the job's own project, which may be a
            // sub-project. Unproductive ones go to the UNPRODUCTIVE codes at the end of the loop.
            if ( isProductive( occupationLink ) )
            {
                // Any exception while loading the job's project or filing its rows goes to
                // handleException. The job then contributes only the rows written before the
                // failure.
                DocumentLink projectLink = jobDoc.documentLinkValue("Project");

                Document jobProject = null;
                try
                {
                    jobProject = application.getDocument(projectLink);

                    if (jobProject.booleanValue("External"))
                    {
                        // With TypeCommision unset, getBilledTime returns the invoiced hours as
                        // [period, month] and also writes billed rows itself. The booked remainder
                        // goes to OTHER: for example, 30 h booked and 20 h invoiced leave 10 h.
                        if (jobProject.stringValue("TypeCommision") == null)
                        {
                            double currentTime[] = getCurrentTime(jobDoc, monthBegin, end);

                            double billedTime[] = getBilledTime
                            (
                                projectKey, jobDoc, hourlyPriceInternal, hourlyPriceExternal,
                                occupationName, monthBegin, end
                            );

                            // other occupations
                            if ( isBilled )
                            {
                                // A billed occupation also gets a zero-hour BILLED row at the
                                // job's external rate, so the occupation is listed under billed
                                // even when this job adds no invoiced hours.
                                putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                                    hourlyPriceInternal,hourlyPriceExternal,
                                    hourlyPriceExternal,0.0,0.0,true);

                                // For a closed fixed-price top project the uninvoiced remainder is
                                // moved into BILLED as well.
                                if ( !topProjectIsFixedPriceAndClosed )
                                {
                                    putLine(projectKey,OTHER_OCCUPATIONS,occupationName,
                                        hourlyPriceInternal,hourlyPriceExternal,
                                        hourlyPriceExternal,0.0,currentTime[0]-billedTime[0],true);

                                    putLine(projectKey,OTHER_OCCUPATIONS_FOR_MONTH,occupationName,
                                        hourlyPriceInternal,hourlyPriceExternal,
                                        hourlyPriceExternal,0.0,currentTime[1]-billedTime[1],false);
                                }
                                else
                                {
                                    putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                                        hourlyPriceInternal,hourlyPriceExternal,
                                        hourlyPriceExternal,0.0,currentTime[0]-billedTime[0],true);

                                    putLine(projectKey,BILLED_OCCUPATIONS_FOR_MONTH,occupationName,
                                        hourlyPriceInternal, hourlyPriceExternal,
                                        hourlyPriceExternal, 0.0, currentTime[1] - billedTime[1], false);
                                }
                            }
                            else
                            {
                                // Only a not-billed occupation carries the job estimate on its
                                // OTHER row.
                                if ( !topProjectIsFixedPriceAndClosed )
                                {
                                    putLine(projectKey,OTHER_OCCUPATIONS,occupationName,
                                        hourlyPriceInternal,hourlyPriceExternal,
                                        hourlyPriceExternal,estimatedTime,currentTime[0]-billedTime[0],true);

                                    putLine(projectKey,OTHER_OCCUPATIONS_FOR_MONTH,occupationName,
                                        hourlyPriceInternal,hourlyPriceExternal,
                                        hourlyPriceExternal,0.0,currentTime[1]-billedTime[1],false);
                                }
                                else
                                {
                                    putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                                        hourlyPriceInternal,hourlyPriceExternal,
                                        hourlyPriceExternal,estimatedTime,currentTime[0]-billedTime[0],true);

                                    putLine(projectKey,BILLED_OCCUPATIONS_FOR_MONTH,occupationName,
                                        hourlyPriceInternal,hourlyPriceExternal,
                                        hourlyPriceExternal,0.0,currentTime[1]-billedTime[1],false);
                                }
                            }
                        }
                        else if(jobProject.stringValue("TypeCommision").equals("Aufwand"))
                        {
                            // "Aufwand" jobs: the invoiced hours come from getBilledTime and the
                            // uninvoiced remainder goes to COMPLETED, or to BILLED when the top
                            // project is closed.
                            double[] billedTime =
                                getBilledTime
                                (
                                    projectKey, jobDoc, hourlyPriceInternal, hourlyPriceExternal,
                                    occupationName, monthBegin, end
                                );
                            double[] currentTime = getCurrentTime(jobDoc, monthBegin, end);

                            // getBilledTime already writes the job estimate on a BILLED row
                            // whenever invoiced hours exist. Estimates here are therefore added
                            // only when billedTime is not positive, so a job's plan is put down
                            // once.
                            if ( isBilled )
                            {
                                if ( !topProjectIsFixedPriceAndClosed )
                                {
                                    putLine(projectKey,COMPLETED_OCCUPATIONS,occupationName,
                                        hourlyPriceInternal,hourlyPriceExternal,
                                        hourlyPriceExternal,0.0,currentTime[0]-billedTime[0],true);
                                }
                                else
                                {
                                    putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                                        hourlyPriceInternal,hourlyPriceExternal,
                                        hourlyPriceExternal,0.0,currentTime[0]-billedTime[0],true);
                                }

                                // The occupation is billed, but this job has no invoiced hours of
                                // its own, so its estimate has not been written yet and is put on
                                // BILLED.
                                if ( billedTime[0] <= 0.0 )
                                {
                                    putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                                        hourlyPriceInternal,hourlyPriceExternal,
                                        hourlyPriceExternal,estimatedTime,0.0,true);
                                }
                            }
                            else
                            {
                                // A not-billed occupation carries the estimate on COMPLETED, or on
                                // BILLED when closed, only when nothing of this job is invoiced,
                                // for the same reason as above.
                                if ( !topProjectIsFixedPriceAndClosed )
                                {
                                    if ( billedTime[0] > 0.0 )
                                    {
                                        putLine(projectKey,COMPLETED_OCCUPATIONS,occupationName,
                                            hourlyPriceInternal,hourlyPriceExternal,
                                            hourlyPriceExternal,0.0,currentTime[0]-billedTime[0],true);
                                    }
                                    else
                                    {
                                        putLine(projectKey,COMPLETED_OCCUPATIONS,occupationName,
                                            hourlyPriceInternal,hourlyPriceExternal,
                                            hourlyPriceExternal,estimatedTime,currentTime[0]-billedTime[0],true);
                                    }
                                }
                                else
                                {
                                    if ( billedTime[0] > 0.0 )
                                    {
                                        putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                                            hourlyPriceInternal,hourlyPriceExternal,
                                            hourlyPriceExternal,0.0,currentTime[0]-billedTime[0],true);
                                    }
                                    else
                                    {
                                        putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                                            hourlyPriceInternal,hourlyPriceExternal,
                                            hourlyPriceExternal,estimatedTime,currentTime[0]-billedTime[0],true);
                                    }
                                }
                            }

                            // The monthly remainder is booked month hours minus month invoiced
                            // hours. putLine drops it when it comes out exactly 0.
                            if ( !topProjectIsFixedPriceAndClosed )
                            {
                                putLine(projectKey,COMPLETED_OCCUPATIONS_FOR_MONTH,occupationName,
                                    hourlyPriceInternal,hourlyPriceExternal,
                                    hourlyPriceExternal,0.0,currentTime[1]-billedTime[1],false);
                            }
                            else
                            {
                                putLine(projectKey,BILLED_OCCUPATIONS_FOR_MONTH,occupationName,
                                    hourlyPriceInternal,hourlyPriceExternal,
                                    hourlyPriceExternal,0.0,currentTime[1]-billedTime[1],false);
                            }
                        }
                        else if(jobProject.stringValue("TypeCommision").equals("Festpreis"))
                        {
                            // "Festpreis" jobs are priced at the estimated fixed rate as their
                            // planned external rate, without invoice lookups per job.
                            double currentTime[] = getCurrentTime(jobDoc, monthBegin, end);

                            // Under a fixed-price top project the job rows carry external price 0,
                            // so they bring no revenue. The invoiced amount enters only through
                            // the "I" rows added after the loop.
                            if(topProjectIsFixedPrice)
                            {
                                if(!topProjectIsFixedPriceAndClosed)
                                {
                                    putLine(projectKey,INCOMPLETED_OCCUPATIONS,occupationName,
                                        hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                        new Double(0.0),estimatedTime,currentTime[0],true);

                                    putLine(projectKey,INCOMPLETED_OCCUPATIONS_FOR_MONTH,occupationName,
                                        hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                        new Double(0.0),0.0,currentTime[1],false);
                                }
                                else
                                {
                                    putLine(projectKey,BILLED_OCCUPATIONS,occupationName,hourlyPriceInternal,
                                        new Double(fixedPriceHourlyPriceEstimated),
                                        new Double(0.0),estimatedTime,currentTime[0],true);

                                    putLine(projectKey,BILLED_OCCUPATIONS_FOR_MONTH,occupationName,
                                        hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                        new Double(0.0),0.0,currentTime[1],false);
                                }
                            }
                            else
                            {
                                // A "Festpreis" sub-project below a non-fixed top project with
                                // invoiced fixed amount. Hours up to the last invoice count as
                                // billed and hours after it as incomplete. For example: 40 h in
                                // total, 12 h this month, a last invoice inside this month and 8 h
                                // since then give timeBilledThisMonth 8, 32 billed hours, a 4 h
                                // monthly billed row and 8 h of incomplete rows.
                                if( fixedPriceData[0] > 0.0)
                                {
                                    // getTimeAfter counts TIME_BIT entries after the last invoice
                                    // up to end, while currentTime comes from TIME_TRACKING_DONE
                                    // entries.
                                    double timeAfterLastInvoice = getTimeAfter(jobDoc,dateOfLastInvoice,end);
                                    double timeBilledThisMonth = 0.0;
                                    // When the last invoice is earlier than this month, all month
                                    // hours count as uninvoiced. currentTime[1] becomes 0 and then
                                    // negative below, so no monthly billed row is written.
                                    if(dateOfLastInvoice.compare(monthBegin)>=0)
                                    {
                                        timeBilledThisMonth = timeAfterLastInvoice;
                                    }
                                    else
                                    {
                                        timeBilledThisMonth = currentTime[1];
                                        currentTime[1] = 0.0;
                                    }
                                    // What remains are the booked hours up to the last invoice,
                                    // which are treated as covered by invoices.
                                    currentTime[0] = currentTime[0] - timeAfterLastInvoice;
                                    // Positive covered hours make the occupation billed for the
                                    // rest of this job and for later jobs through the shared set.
                                    // They are then recorded, or added to the existing entry,
                                    // which keeps the rates of the first job recorded.
                                    if(currentTime[0]>0.0) // booked time
                                    {
                                        isBilled=true;
                                        occupationAlreadyInInvoice.put( occupationLink, this );
                                        if(!hoursForBilledOccupations.containsKey(occupationLink))
                                        {
                                            double[] newTime = new double[4];
                                            newTime[0]=currentTime[0];
                                            newTime[1]=intPrice;
                                            newTime[2]=fixedPriceHourlyPriceEstimated;
                                            newTime[3]=estimatedTime;
                                            hoursForBilledOccupations.put(occupationLink,newTime);
                                        }
                                        else // occupation already stored, add to its entry
                                        {
                                            double[] time = hoursForBilledOccupations.get(occupationLink);

                                            time[0]=time[0]+currentTime[0];
                                            time[3]=time[3]+estimatedTime;
                                            hoursForBilledOccupations.put(occupationLink,time);
                                        }
                                    }
                                    // Month hours minus the uninvoiced part. Only a positive rest
                                    // gives a monthly billed row, priced at the realised monthly
                                    // fixed rate.
                                    currentTime[1] = currentTime[1] - timeBilledThisMonth;
                                    if(currentTime[1]>0.0)
                                    {
                                        putLine(projectKey,BILLED_OCCUPATIONS_FOR_MONTH,occupationName,
                                            hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                            new Double(fixedPriceHourlyPriceMonth),0.0,currentTime[1],false);
                                    }
                                    // isBilled may have been switched on just above, so a job with
                                    // covered hours always takes this branch.
                                    if( isBilled )
                                    {
                                        // With hours after the invoice, an entry holding the
                                        // estimate is created when none exists and no hours were
                                        // covered. The uninvoiced hours then go to INCOMPLETED, or
                                        // to BILLED when closed, at the monthly fixed rate.
                                        if( timeAfterLastInvoice > 0.0 )
                                        {
                                            if( currentTime[0] <= 0.0 )
                                            {
                                                if(!hoursForBilledOccupations.containsKey(occupationLink))
                                                {
                                                    double[] newTime = new double[4];
                                                    newTime[0]=0.0;
                                                    newTime[1]=intPrice;
                                                    newTime[2]=fixedPriceHourlyPriceEstimated;
                                                    newTime[3]=estimatedTime;
                                                    hoursForBilledOccupations.put(occupationLink,newTime);
                                                }
                                                else // occupation already stored, add to its entry
                                                {
                                                    double[] time = hoursForBilledOccupations.get(occupationLink);

                                                    time[3]=time[3]+estimatedTime;
                                                    hoursForBilledOccupations.put(occupationLink,time);
                                                }
                                            }
                                            if ( !topProjectIsFixedPriceAndClosed )
                                            {
                                                putLine(projectKey,INCOMPLETED_OCCUPATIONS_FOR_MONTH,occupationName,
                                                    hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                                    new Double(fixedPriceHourlyPriceMonth),0.0,timeBilledThisMonth,false);

                                                putLine(projectKey,INCOMPLETED_OCCUPATIONS,occupationName,
                                                    hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                                    new Double(fixedPriceHourlyPriceMonth),0.0, timeAfterLastInvoice, true );
                                            }
                                            else
                                            {
                                                putLine(projectKey,BILLED_OCCUPATIONS_FOR_MONTH,occupationName,
                                                    hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                                    new Double(fixedPriceHourlyPriceMonth),0.0,timeBilledThisMonth,false);

                                                putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                                                    hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                                    new Double(fixedPriceHourlyPriceMonth),0.0, timeAfterLastInvoice, true );
                                            }
                                        }
                                        // With no hours before or after the invoice, only the
                                        // estimate is recorded, so the occupation still shows its
                                        // plan on the billed row.
                                        if ( timeAfterLastInvoice <= 0.0 && currentTime[0] <= 0.0 )
                                        {
                                            if(!hoursForBilledOccupations.containsKey(occupationLink))
                                            {
                                                double[] newTime = new double[4];
                                                newTime[0]=0.0;
                                                newTime[1]=intPrice;
                                                newTime[2]=fixedPriceHourlyPriceEstimated;
                                                newTime[3]=estimatedTime;
                                                hoursForBilledOccupations.put(occupationLink,newTime);
                                            }
                                            else // occupation already stored, add to its entry
                                            {
                                                double[] time = hoursForBilledOccupations.get(occupationLink);

                                                time[3]=time[3]+estimatedTime;
                                                hoursForBilledOccupations.put(occupationLink,time);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // A not-billed occupation: uninvoiced hours and the
                                        // estimate go to INCOMPLETED at the estimated fixed rate,
                                        // with actual price 0 on the period row.
                                        if(timeAfterLastInvoice > 0.0)
                                        {
                                            putLine(projectKey,INCOMPLETED_OCCUPATIONS,occupationName,
                                                hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                                new Double(0.0),estimatedTime,timeAfterLastInvoice,true );

                                            putLine(projectKey,INCOMPLETED_OCCUPATIONS_FOR_MONTH,occupationName,
                                                hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                                new Double(fixedPriceHourlyPriceMonth),0.0,timeBilledThisMonth,false);
                                        }
                                        if ( timeAfterLastInvoice <= 0.0 && currentTime[0] <= 0.0 )
                                        {
                                            putLine(projectKey,INCOMPLETED_OCCUPATIONS,occupationName,
                                                hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                                new Double(0.0),estimatedTime,0.0,true);
                                        }
                                        else if ( timeAfterLastInvoice > 0.0 && currentTime[0] > 0.0 )
                                        {
                                            putLine(projectKey,INCOMPLETED_OCCUPATIONS,occupationName,
                                                hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                                new Double(0.0),-estimatedTime,0.0,true);
                                        }
                                    }
                                }
                                else
                                {
                                    // With nothing invoiced yet on the fixed price, a billed
                                    // occupation gets a BILLED row with the estimate at the
                                    // realised period rate. Its booked hours go to INCOMPLETED, or
                                    // to BILLED when closed.
                                    if ( isBilled )
                                    {
                                        putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                                            hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                            new Double(fixedPriceHourlyPriceTotal),estimatedTime,0.0,true);

                                        if ( !topProjectIsFixedPriceAndClosed )
                                        {
                                            putLine(projectKey,INCOMPLETED_OCCUPATIONS,occupationName,
                                                hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                                new Double(fixedPriceHourlyPriceTotal),0.0,currentTime[0],true);

                                            putLine(projectKey,INCOMPLETED_OCCUPATIONS_FOR_MONTH,occupationName,
                                                hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                                new Double(fixedPriceHourlyPriceMonth),0.0,currentTime[1],false);
                                        }
                                        else
                                        {
                                            putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                                                hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                                new Double(fixedPriceHourlyPriceTotal),0.0,currentTime[0],true);

                                            putLine(projectKey,BILLED_OCCUPATIONS_FOR_MONTH,occupationName,
                                                hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                                new Double(fixedPriceHourlyPriceMonth),0.0,currentTime[1],false);
                                        }
                                    }
                                    else
                                    {
                                        if ( !topProjectIsFixedPriceAndClosed )
                                        {
                                            putLine(projectKey,INCOMPLETED_OCCUPATIONS,occupationName,
                                                hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                                new Double(fixedPriceHourlyPriceTotal),estimatedTime,currentTime[0],true);

                                            putLine(projectKey,INCOMPLETED_OCCUPATIONS_FOR_MONTH,occupationName,
                                                hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                                new Double(fixedPriceHourlyPriceMonth),0.0,currentTime[1],false);
                                        }
                                        else
                                        {
                                            putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                                                hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                                new Double(fixedPriceHourlyPriceTotal),estimatedTime,currentTime[0],true);

                                            putLine(projectKey,BILLED_OCCUPATIONS_FOR_MONTH,occupationName,
                                                hourlyPriceInternal,new Double(fixedPriceHourlyPriceEstimated),
                                                new Double(fixedPriceHourlyPriceMonth),0.0,currentTime[1],false);
                                        }
                                    }
                                }
                            }
                        }
                        else // other commission types
                        {
                            // Other commission types: getBilledTime receives the internal price in
                            // both price slots, so the billed rows it creates carry the internal
                            // price as estimated external price.
                            double[] billedTime = getBilledTime
                            (
                                projectKey, jobDoc, hourlyPriceInternal, hourlyPriceInternal,
                                occupationName, monthBegin, end
                            );
                            double[] currentTime = getCurrentTime(jobDoc, monthBegin, end);

                            // other occupations
                            if ( isBilled )
                            {
                                putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                                    hourlyPriceInternal,hourlyPriceExternal,
                                    hourlyPriceExternal,estimatedTime,0.0,true);

                                if ( !topProjectIsFixedPriceAndClosed )
                                {
                                    putLine(projectKey,OTHER_OCCUPATIONS,occupationName,
                                        hourlyPriceInternal,hourlyPriceExternal,
                                        hourlyPriceExternal,0.0,currentTime[0]-billedTime[0],true);

                                    putLine(projectKey,OTHER_OCCUPATIONS_FOR_MONTH,occupationName,
                                        hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                                        0.0, currentTime[1] - billedTime[1], false);
                                }
                                else
                                {
                                    putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                                        hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                                        0.0, currentTime[0] - billedTime[0], true);

                                    putLine(projectKey,BILLED_OCCUPATIONS_FOR_MONTH,occupationName,
                                        hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                                        0.0, currentTime[1] - billedTime[1], false);
                                }
                            }
                            else
                            {
                                if ( !topProjectIsFixedPriceAndClosed )
                                {
                                    putLine(projectKey,OTHER_OCCUPATIONS,occupationName,
                                        hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                                        estimatedTime, currentTime[0] - billedTime[0], true);

                                    putLine(projectKey,OTHER_OCCUPATIONS_FOR_MONTH,occupationName,
                                        hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                                        0.0, currentTime[1] - billedTime[1], false);
                                }
                                else
                                {
                                    putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                                        hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                                        estimatedTime, currentTime[0] - billedTime[0], true);

                                    putLine(projectKey,BILLED_OCCUPATIONS_FOR_MONTH,occupationName,
                                        hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                                        0.0, currentTime[1] - billedTime[1], false);
                                }
                            }
                        }
                    }
                    else // sub project is not external
                    {
                        // Internal sub-projects have no invoice lookup, and all booked hours go to
                        // INTERNAL. A closed top project with a not-billed occupation gets only
                        // the period row, with no monthly row.
                        double[] currentTime = getCurrentTime(jobDoc, monthBegin, end);

                        // other occupations
                        if ( isBilled )
                        {
                            putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                                hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                                estimatedTime,0.0,true);

                            if ( !topProjectIsFixedPriceAndClosed )
                            {
                                putLine(projectKey,INTERNAL_OCCUPATIONS,occupationName,
                                    hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                                    0.0, currentTime[0], true );

                                putLine(projectKey,INTERNAL_OCCUPATIONS_FOR_MONTH,occupationName,
                                    hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                                    0.0, currentTime[1], false );
                            }
                            else
                            {
                                putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                                    hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                                    0.0, currentTime[0], true );

                                putLine(projectKey,BILLED_OCCUPATIONS_FOR_MONTH,occupationName,
                                    hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                                    0.0, currentTime[1], false );
                            }
                        }
                        else
                        {
                            if ( !topProjectIsFixedPriceAndClosed )
                            {
                                putLine(projectKey,INTERNAL_OCCUPATIONS,occupationName,
                                    hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                                    estimatedTime,currentTime[0],true );

                                putLine(projectKey,INTERNAL_OCCUPATIONS_FOR_MONTH,occupationName,
                                    hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                                    0.0,currentTime[1],false );
                            }
                            else
                            {
                                putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                                    hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                                    estimatedTime,currentTime[0],true );
                            }
                        }
                    }
                }
                catch ( Exception ex )
                {
                    application.handleException(ex);
                }
            }
            else // non productive occupations
            {
                // Unproductive occupations: booked hours go to UNPRODUCTIVE, or to BILLED when the
                // top project is closed. Like the internal case, closed and not billed adds no
                // monthly row.
                double[] currentTime = getCurrentTime(jobDoc, monthBegin, end);

                if ( isBilled )
                {
                    putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                        hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                        estimatedTime, 0.0, true);

                    if ( !topProjectIsFixedPriceAndClosed )
                    {
                        putLine(projectKey,UNPRODUCTIVE_OCCUPATIONS,occupationName,
                            hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                            0.0, currentTime[0], true);

                        putLine(projectKey,UNPRODUCTIVE_OCCUPATIONS_FOR_MONTH,occupationName,
                            hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                            0.0, currentTime[1], false);
                    }
                    else
                    {
                        putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                            hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                            0.0, currentTime[0], true);
                    }
                }
                else
                {
                    if ( !topProjectIsFixedPriceAndClosed )
                    {
                        putLine(projectKey,UNPRODUCTIVE_OCCUPATIONS,occupationName,
                            hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                            estimatedTime, currentTime[0], true);

                        putLine(projectKey,UNPRODUCTIVE_OCCUPATIONS_FOR_MONTH,occupationName,
                            hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                            0.0, currentTime[1], false);
                    }
                    else
                    {
                        putLine(projectKey,BILLED_OCCUPATIONS,occupationName,
                            hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal,
                            estimatedTime, currentTime[0], true);
                    }
                }
            }

        }

        // billed occupation were put in hashtable already
        // put jobs to correct category line
        Enumeration billedOcc = hoursForBilledOccupations.keys();
        // Total covered hours over all occupations recorded in the fixed-price branch.
        double totalFixedPriceHours = 0;
        while (billedOcc.hasMoreElements())
        {
            DocumentLink occupation = (DocumentLink)billedOcc.nextElement();
            double[] array = hoursForBilledOccupations.get(occupation);
            totalFixedPriceHours+=array[0];
        }

        // For an open top project the period fixed rate is rebuilt over the covered hours only.
        // For example, 12 000 over 80 h gives 150; with no covered hours the rate is 0. A closed
        // project keeps the rate computed from fixedPriceData[2].
        if(!topProjectIsFixedPriceAndClosed)
        {
            fixedPriceHourlyPriceTotal = 0.0;
            if(totalFixedPriceHours!=0.0)
            {
                fixedPriceHourlyPriceTotal = fixedPriceData[0]/totalFixedPriceHours;
            }
        }
        else
        {
            totalFixedPriceHours=fixedPriceData[2];
        }
        // Second pass over the same keys to write one BILLED row per occupation.
        billedOcc = hoursForBilledOccupations.keys();

        while (billedOcc.hasMoreElements())
        {
            DocumentLink occupationLink = (DocumentLink)billedOcc.nextElement();

            String occupationName = null;
            try {
                // The stored keys are links, so the label is rebuilt from the first key and the
                // "O" prefix is added back when the row is written.
                occupationName=Links.getFirstKey(application,occupationLink);
            } catch (DataNotFoundException ex) {
                application.log( ex );
            }

            double[] array = hoursForBilledOccupations.get(occupationLink);
            double sumCurrentTime = array[0];
            double hourlyInternal = array[1];
            double fixed = array[2];
            double jobEstimatedTime = array[3];
            double billedPrice = fixedPriceHourlyPriceTotal;

            // The row carries the summed covered hours and estimate at the period fixed rate. For
            // example, 32 h at 150 yields 4 800 revenue in the layout.
            putLine(projectKey,BILLED_OCCUPATIONS,"O"+occupationName,new Double(hourlyInternal),new Double(fixed),
                new Double(billedPrice),jobEstimatedTime,sumCurrentTime,true);

        }

        // Closed fixed-price top project: a final invoice row is added. For "I" rows the layout
        // reads the actual-time slot as revenue, so the invoiced amount fixedPriceData[0] is
        // passed there.
        if(topProjectIsFixedPriceAndClosed && topProjectIsFixedPrice) // final invoice line
        {
            String caption = application.getCaption( "Chart", "Invoice" );
            putLine(projectKey,BILLED_OCCUPATIONS,"I"+caption,new Double(0.0),new Double(0.0),new Double(0.0),
                        0.0,fixedPriceData[0],true);
        }
        // The key holds only the project key and BILLED_OCCUPATIONS, not the six parts the other
        // rows use.
        SimpleCompoundComparable simpComp = new SimpleCompoundComparable( projectKey, BILLED_OCCUPATIONS );
        boolean hasBilledOccupations = categoriesMap.containsKey( simpComp );

        // An open fixed-price top project gets a partial-invoice row with the invoiced amount when
        // billed rows exist or an amount was invoiced.
        if (
                ( hasBilledOccupations || ( topProjectIsFixedPrice && fixedPriceData[0] > 0.0 ) )
                && !topProjectIsFixedPriceAndClosed
                && topProjectIsFixedPrice
            )
        {
            String caption = application.getCaption( "Chart", "Partial" );
            putLine(projectKey,BILLED_OCCUPATIONS,"I"+caption,new Double(0.0),new Double(0.0),
                            new Double(0.0),0.0,fixedPriceData[0],true);
        }

        // Each leftover billed entry becomes one row priced at its average. For example, lines of
        // 1 000 for 10 h and 600 for 5 h give 1 600 / 15 ≈ 106.67 per hour over 15 h.
        for ( Iterator iterator = billedCategoriesMap.keySet().iterator(); iterator.hasNext(); )
        {
            SimpleCompoundComparable key = (SimpleCompoundComparable) iterator.next();
            String projectNumber = (String) key.getComparable(0);
            Integer category = (Integer) key.getComparable(1);
            String occupation = (String) key.getComparable(2);
            Double internalPrice = (Double) key.getComparable(3);
            Double externalEstimatedPrice = (Double) key.getComparable(4);

            double[] array = billedCategoriesMap.get(key);
            double price = array[0];
            double hours = array[1];
            // Entries without hours are dropped, because no average rate can be formed.
            if ( hours > 0 )
            {
                double sumPrice = price / hours;
                putLine(projectNumber,category,occupation,internalPrice,externalEstimatedPrice,new Double(sumPrice),0.0,hours,false);
            }
        }

        // Month costs are only needed by the full layout; the terse layout reads only period
        // categories.
        if (!useTerseDisplay)
        {
            // get all costs of the month
            getCosts(projectDoc, monthBegin, end, true);
        }

        // get all costs for the documents of the selected period
        getCosts(projectDoc, begin, end, false);
        // Budgets run after costs because getBudgets checks categoriesMap for an existing billed
        // cost row and moves the budget onto it.
        getBudgets( projectDoc );

        // Terse mode returns no rows when categoriesMap is empty, while the full layout returns a
        // blank row.
        if (useTerseDisplay) 
        {
            result = arrangeTerseReportLayout();
        }
        else
        {
            result = arrangeReportLayout();
        }

        return result;
    }

    /**
     * Stores budget figures as planned expense and planned earnings under a key with zero prices.
     * getCosts writes actual costs for the same category and label through putLine, also with zero
     * prices, so both meet in one row. For example, a budget of 2 000 internal and 2 500 external
     * plus 1 800 of actual cost give one "X" row with EstimatedExpense 2 000, EstimatedRevenue 2
     * 500 and ActualExpense 1 800.
     */
    private void putCostLine
        (
            String projectTitle, Integer category, String occupation,
            double estimatedExpense, double estimatedEarnings
        )
    {
        JobTimes jobTimes = new JobTimes( 0.0, 0.0, estimatedExpense, estimatedEarnings );

        Double zeroDouble = new Double(0.0);
        SimpleCompoundComparable simpComp =
            new SimpleCompoundComparable
            (
                projectTitle, category, occupation, zeroDouble, zeroDouble, zeroDouble
            );

        // An existing entry is merged by summing all four fields into the new object, which then
        // replaces the stored one.
        if ( categoriesMap.containsKey( simpComp ) )
        {
            JobTimes temp = categoriesMap.get( simpComp );
            jobTimes.add( temp );
            categoriesMap.put( simpComp, jobTimes );
        }
        else
        {
            categoriesMap.put( simpComp, jobTimes );
        }
    }

    /**
     * Adds hours to the row for this key, creating the row when missing. For example, two calls
     * with the same key, estimate 10 h and actual 4 h, then estimate 0 and actual 3 h, leave one
     * entry with 10 h planned and 7 h booked. Callers also use the two time slots for money in "I"
     * and "X" rows.
     */
    private void putLine
        (
            String projectTitle,Integer category,String occupation,
            Double internalPrice,Double externalEstimatedPrice,Double externalPrice,
            double estimatedTime,double actualTime,boolean alsoAddZeroAmount
        )
    {
        // Monthly callers pass false, so a zero-hour call adds no row. Period callers pass true,
        // so a row with only an estimate is still created.
        if ( !alsoAddZeroAmount && actualTime == 0.0 )
        {
            return;
        }
        JobTimes jobTimes = new JobTimes( estimatedTime, actualTime );

        SimpleCompoundComparable simpComp =
            new SimpleCompoundComparable
            (
                projectTitle, category, occupation, internalPrice, externalEstimatedPrice, externalPrice
            );

        // The stored accumulator is not changed in place; a fresh one with the summed values
        // replaces it.
        if ( categoriesMap.containsKey( simpComp ) )
        {
            JobTimes temp = categoriesMap.get( simpComp );
            jobTimes.add( temp );
            categoriesMap.put( simpComp, jobTimes );
        }
        else
        {
            categoriesMap.put( simpComp, jobTimes );
        }
    }

    /**
     * Turns categoriesMap into display rows. A "Monthly" caption goes before the first monthly
     * category. The first period category gets a blank row and a "Yearly" caption, and each later
     * period category first closes the previous one with a "Total" row. Every category gets a
     * caption row, then one row per key, and the end adds the last subtotal, a blank row and the
     * grand total. The caption logic relies on map iteration bringing keys of one category
     * together.
     */
    private CollectionDocument arrangeReportLayout()
    {
        CollectionDocument result = new CollectionDocumentImpl( application, false );
        Document line = null;
        // An empty map still yields one blank row, so evaluate and createFooter have a last row to
        // read.
        if (categoriesMap.size()<1)
        {
            line = application.create(chartDocumentType);
            result.addDocument(line);

            return result;
        }

        // add occupation entries per category
        int previousCategory = -1;
        // The per-category sums reset after each subtotal row; the TotalSum variables run over the
        // whole call.
        boolean monthCaptionAlreadySet = false;
        boolean yearCaptionAlreadySet = false;
        double actualHoursSum = 0.0;
        double actualEarningsSum = 0.0;
        double actualExpenseSum = 0.0;
        double estimatedHoursSum = 0.0;
        double estimatedEarningsSum = 0.0;
        double estimatedExpenseSum = 0.0;
        double diffHoursSum = 0.0;
        double diffEarningsSum = 0.0;
        double diffExpenseSum = 0.0;
        double actualHoursTotalSum = 0.0;
        double actualEarningsTotalSum = 0.0;
        double actualExpenseTotalSum = 0.0;
        double estimatedHoursTotalSum = 0.0;
        double estimatedEarningsTotalSum = 0.0;
        double estimatedExpenseTotalSum = 0.0;
        double diffHoursTotalSum = 0.0;
        double diffEarningsTotalSum = 0.0;
        double diffExpenseTotalSum = 0.0;
        String projectKey = "";
        // Each key's project is loaded with access control off. A failure is logged and leaves the
        // Project column empty.
        for ( Iterator iterator = categoriesMap.keySet().iterator(); iterator.hasNext(); )
        {
            SimpleCompoundComparable key = (SimpleCompoundComparable) iterator.next();
            JobTimes jobTimes = categoriesMap.get( key );
            projectKey = (String) key.getComparable(0);
            DocumentLink projectLink = new DocumentLink("Default", "Project", new Value( projectKey ) );
            projectLink.setAccessControl(false);
            Document projectDoc = null;
            try 
            {
                projectDoc = application.getDocument( projectLink );
            }
            catch ( Exception e ) 
            {
               application.log( e );
            }
            int category = (Integer) key.getComparable(1);
            String occupation = (String) key.getComparable(2);
            double internalPrice = (Double) key.getComparable(3);
            double externalEstimatedPrice = (Double) key.getComparable(4);
            double externalPrice = (Double) key.getComparable(5);

            // The caption key is the category code as text, looked up among the chartDocumentType
            // captions.
            String categoryCaption = application.getCaption( chartDocumentType, new Value( category ).stringValue());

            // Header rows are written only when the category changes from the previous key.
            if ( category != previousCategory )
            {
                // insert captions for occupation categories
                line = application.create( chartDocumentType );
                if ( category < 6 )
                {
                    // previousCategory is not updated before continue, so every key with code 5
                    // takes this branch and produces no row at all.
                    if(category == 5)
                        continue;
                    // Only the first monthly category gets the "Monthly" caption; later ones get a
                    // blank spacer.
                    if ( !monthCaptionAlreadySet )
                    {
                        line.setValue( "Category", application.getCaption( "Chart", "Monthly" ));
                        monthCaptionAlreadySet = true;
                    }
                    else
                    {
                        line.setValue( "Category", " " );
                    }
                }
                else
                {
                    // The first period category opens the "Yearly" block with a blank row. Each
                    // later one first writes the subtotal of the previous period category.
                    if ( !yearCaptionAlreadySet )
                    {
                        // add empty line
                        line = application.create( chartDocumentType );
                        line.setValue( "Category", " " );
                        result.addDocument( line );

                        line = application.create( chartDocumentType );
                        line.setValue( "Category", application.getCaption( "Chart", "Yearly" ));
                        yearCaptionAlreadySet = true;
                    }
                    else
                    {

                        // add sum line
                        line = application.create( chartDocumentType );
                        // The subtotal closes the previous period category. The figures are reset
                        // right after, so each category is summed on its own.
                        line.setValue( "Category", application.getCaption( "Chart", "Total" ) );
                        line.setValue( "Project", (projectDoc!=null)? new Value(projectDoc):null );
                        line.setValue( "ActualTime", actualHoursSum );
                        line.setValue( "ActualRevenue", actualEarningsSum );
                        line.setValue( "ActualExpense", actualExpenseSum );
                        line.setValue( "EstimatedTime", estimatedHoursSum );
                        line.setValue( "EstimatedRevenue", estimatedEarningsSum );
                        line.setValue( "EstimatedExpense", estimatedExpenseSum );
                        line.setValue( "DivergenceTime", diffHoursSum );
                        line.setValue( "DivergenceRevenue", diffEarningsSum );
                        line.setValue( "DivergenceExpense", diffExpenseSum );
                        result.addDocument( line );

                        actualHoursSum = 0.0;
                        actualEarningsSum = 0.0;
                        actualExpenseSum = 0.0;
                        estimatedHoursSum = 0.0;
                        estimatedEarningsSum = 0.0;
                        estimatedExpenseSum = 0.0;
                        diffHoursSum = 0.0;
                        diffEarningsSum = 0.0;
                        diffExpenseSum = 0.0;

                        // add blank line
                        line = application.create( chartDocumentType );
                        line.setValue( "Category", " " );
                    }
                }
                // Adds the spacer, the "Monthly" or "Yearly" caption, or the blank row after a
                // subtotal.
                result.addDocument( line );

                // add a new caption
                line = application.create( chartDocumentType );
                // Caption row naming the new category.
                line.setValue( "Category", new Value( categoryCaption ) );
                result.addDocument( line );
            }

            line = application.create( chartDocumentType );
            // substring(1) removes the one-letter prefix, which only chooses the branch below and
            // is not shown.
            line.setValue( "Category", new Value( occupation.substring(1) ) );
            line.setValue( "Project", (projectDoc!=null)? new Value(projectDoc):null );

            double actualTime =  0.0;
            double estimatedTime =  0.0;
            double divergenceTime =  0.0;
            double actualRevenue =  0.0;
            double actualExpense =  0.0;
            double estimatedRevenue =  0.0;
            double estimatedExpense =  0.0;
            double divergenceRevenue =  0.0;
            double divergenceExpense =  0.0;

            // Hours rows: revenue is hours times actual external price, expense is hours times
            // internal price, planned figures use the estimate with the estimated external price,
            // and divergence is planned minus actual. For example, 10 h planned at 150 and 7.5 h
            // booked at 140 with internal 60 give 1 050 against 1 500 revenue and 450 against 600
            // expense.
            if ( occupation.startsWith("O") )
            {
                actualTime = jobTimes.getActualTime();
                Value r = new Value(actualTime);
                // Hours are rounded to two decimals before pricing. For example, 7.456 h becomes
                // 7.46 and gives 895.20 at 120 per hour.
                r.round(2);
                actualTime = r.doubleValue();
                actualRevenue = actualTime * externalPrice;
                actualExpense = actualTime * internalPrice;

                estimatedTime = jobTimes.getEstimatedTime();
                estimatedRevenue = estimatedTime * externalEstimatedPrice;
                estimatedExpense = estimatedTime * internalPrice;

                divergenceTime = estimatedTime - actualTime ;
                divergenceRevenue = estimatedRevenue - actualRevenue;
                divergenceExpense = estimatedExpense - actualExpense;

                line.setValue( "ActualTime", actualTime  );
                line.setValue( "ActualHourlyPriceExternal", externalPrice );
                line.setValue( "ActualRevenue", actualRevenue );
                line.setValue( "ActualHourlyPriceInternal", internalPrice );
                line.setValue( "ActualExpense", actualExpense );
                line. setValue( "EstimatedTime", estimatedTime );
                line.setValue( "EstimatedHourlyPriceExternal", externalEstimatedPrice );
                line.setValue( "EstimatedRevenue", estimatedRevenue );
                line.setValue( "EstimatedHourlyPriceInternal", internalPrice );
                line.setValue( "EstimatedExpense", estimatedExpense );
                line.setValue( "DivergenceTime", divergenceTime  );
                line.setValue( "DivergenceRevenue", divergenceRevenue );
                line.setValue( "DivergenceExpense", divergenceExpense );
            }
            else if ( occupation.startsWith("I") )
            {
                // Invoice rows: the actual-time slot holds the invoiced amount and is shown as
                // ActualRevenue. Its divergence is the negative amount, and hours and planned
                // figures stay 0.
                actualRevenue = jobTimes.getActualTime();
                line.setValue( "ActualTime", actualTime  );
                line.setValue( "ActualHourlyPriceExternal", externalPrice );
                line.setValue( "ActualRevenue", actualRevenue );
                line.setValue( "ActualExpense", actualExpense );
                line.setValue( "ActualHourlyPriceInternal", internalPrice );
                line.setValue( "EstimatedTime", estimatedTime );
                line.setValue( "EstimatedHourlyPriceExternal", externalEstimatedPrice );
                line.setValue( "EstimatedRevenue", estimatedRevenue );
                line.setValue( "EstimatedHourlyPriceInternal", internalPrice );
                line.setValue( "EstimatedExpense", estimatedExpense );
                divergenceRevenue = 0.0 - actualRevenue;
                line.setValue( "DivergenceTime", divergenceTime  );
                line.setValue( "DivergenceRevenue", divergenceRevenue );
                line.setValue( "DivergenceExpense", divergenceExpense );
            }
            else if ( occupation.startsWith("X") ) // invoice line with costs
            {
                // Cost rows: the estimatedTime slot carries actual expense and actualTime carries
                // invoiced revenue. Planned expense and earnings come from budgets through
                // putCostLine, and the divergences are planned minus actual.
                actualExpense = jobTimes.getEstimatedTime();
                actualRevenue = jobTimes.getActualTime();

                estimatedExpense = jobTimes.getEstimatedExpense();
                estimatedRevenue = jobTimes.getEstimatedEarnings();

                line.setValue( "ActualRevenue", actualRevenue );
                line.setValue( "ActualExpense", actualExpense );
                line.setValue( "EstimatedRevenue", estimatedRevenue );
                line.setValue( "EstimatedExpense", estimatedExpense );

                divergenceRevenue = estimatedRevenue - actualRevenue;
                line.setValue( "DivergenceRevenue", divergenceRevenue );

                divergenceExpense = estimatedExpense - actualExpense;
                line.setValue( "DivergenceExpense", divergenceExpense );
            }

            // Only period codes above 5 feed the subtotals and the grand total; monthly rows are
            // listed but not added up.
            if ( category > 5 )
            {
                actualHoursSum = actualHoursSum + actualTime;
                actualEarningsSum = actualEarningsSum + actualRevenue;
                actualExpenseSum = actualExpenseSum + actualExpense;
                estimatedHoursSum = estimatedHoursSum + estimatedTime;
                estimatedEarningsSum = estimatedEarningsSum + estimatedRevenue;
                estimatedExpenseSum = estimatedExpenseSum + estimatedExpense;
                diffHoursSum = diffHoursSum+ divergenceTime;
                diffEarningsSum = diffEarningsSum + divergenceRevenue;
                diffExpenseSum = diffExpenseSum + divergenceExpense;

                actualHoursTotalSum = actualHoursTotalSum + actualTime;
                actualEarningsTotalSum = actualEarningsTotalSum + actualRevenue;
                actualExpenseTotalSum = actualExpenseTotalSum + actualExpense;
                estimatedHoursTotalSum = estimatedHoursTotalSum + estimatedTime;
                estimatedEarningsTotalSum = estimatedEarningsTotalSum + estimatedRevenue;
                estimatedExpenseTotalSum = estimatedExpenseTotalSum + estimatedExpense;
                diffHoursTotalSum = diffHoursTotalSum + divergenceTime;
                diffEarningsTotalSum = diffEarningsTotalSum + divergenceRevenue;
                diffExpenseTotalSum = diffExpenseTotalSum + divergenceExpense;
            }

            result.addDocument( line );
            previousCategory = category;
        }
        // All keys of one call share the project key, so the last key names the project for the
        // closing rows. A denied access is ignored and a datastore error is logged.
        DocumentLink projectLink = new DocumentLink("Default", "Project", new Value( projectKey ) );
        projectLink.setAccessControl(false);
        Document projectDoc = null;
        try 
        {
           projectDoc = application.getDocument( projectLink );
        }
        catch ( AccessException ex )
        {
            
        }
        catch ( DatastoreException ex )
        {
           application.log( ex );
        }

        // Subtotal of the last period category, followed by a blank row.
        line = application.create( chartDocumentType );
        line.setValue( "Category", application.getCaption( "Chart", "Total" ) );
        line.setValue( "Project", (projectDoc!=null)? new Value(projectDoc):null );
        line.setValue( "ActualTime", actualHoursSum );
        line.setValue( "ActualRevenue", actualEarningsSum );
        line.setValue( "ActualExpense", actualExpenseSum );
        line.setValue( "EstimatedTime", estimatedHoursSum );
        line.setValue( "EstimatedRevenue", estimatedEarningsSum );
        line.setValue( "EstimatedExpense", estimatedExpenseSum );
        line.setValue( "DivergenceTime", diffHoursSum );
        line.setValue( "DivergenceRevenue", diffEarningsSum );
        line.setValue( "DivergenceExpense", diffExpenseSum );
        result.addDocument( line );

        // add blank line
        line = application.create( chartDocumentType );
        line.setValue( "Category", " " );
        result.addDocument( line );

        // Grand total over all period categories.
        line = application.create( chartDocumentType );
        line.setValue( "Category", application.getCaption( "Chart", "Total" ) );
        line.setValue( "Project", (projectDoc!=null)? new Value(projectDoc):null );
        line.setValue( "ActualTime", actualHoursTotalSum );
        line.setValue( "ActualRevenue", actualEarningsTotalSum );
        line.setValue( "ActualExpense", actualExpenseTotalSum );
        // Average rates appear on the grand total only for "Festpreis" projects. The actual rate
        // is added only when "Active" starts with "Closed" and hours were booked, and the
        // estimated rate only when planned hours are positive.
        if
        (
            ( projectDoc!=null )
            && !projectDoc.getValue("TypeCommision").isNull()
            && projectDoc.stringValue("TypeCommision").equals("Festpreis")
        )
        {
            if
            (
                !projectDoc.getValue("Active").isNull()
                && projectDoc.stringValue("Active").startsWith( "Closed" )
                && actualHoursTotalSum > 0.0
            )
            {
                line.setValue("ActualHourlyPriceExternal",actualEarningsTotalSum/actualHoursTotalSum);
            }

            if ( estimatedHoursTotalSum > 0.0 )
            {
                line.setValue("EstimatedHourlyPriceExternal", estimatedEarningsTotalSum/estimatedHoursTotalSum);
            }
        }

        line.setValue( "EstimatedTime", estimatedHoursTotalSum );
        line.setValue( "EstimatedRevenue", estimatedEarningsTotalSum );
        line.setValue( "EstimatedExpense", estimatedExpenseTotalSum );
        line.setValue( "DivergenceTime", diffHoursTotalSum );
        line.setValue( "DivergenceRevenue", diffEarningsTotalSum );
        line.setValue( "DivergenceExpense", diffExpenseTotalSum );
        result.addDocument( line );

        return result;
    }

    /**
     * Builds a single summary row for terse mode. It sums period categories with the same formulas
     * as arrangeReportLayout, but without rounding hours, and labels the row with the project's
     * Description.
     */
    private CollectionDocument arrangeTerseReportLayout()
    {
        CollectionDocument result = new CollectionDocumentImpl( application, false );
        // An empty map gives no row at all; evaluate's terse path then simply has nothing from
        // this project.
        if ( categoriesMap.size() < 1 )
        {
            return result;
        }

        // add occupation entries per category
        Document line = application.create(chartDocumentType);
        // Every field except Category starts at 0.0, so fields this method does not set hold zero
        // instead of staying unset.
        for ( int i = 0; i < line.size(); i++ )
        {
            String fieldName = line.getName( i );
            if ( !fieldName.equals( "Category" ) )
            {
                line.setValue( fieldName, 0.0 );
            }
        }
        double actualHoursTotalSum = 0.0;
        double actualEarningsTotalSum = 0.0;
        double actualExpenseTotalSum = 0.0;
        double estimatedHoursTotalSum = 0.0;
        double estimatedEarningsTotalSum = 0.0;
        double estimatedExpenseTotalSum = 0.0;
        double diffHoursTotalSum = 0.0;
        double diffEarningsTotalSum = 0.0;
        double diffExpenseTotalSum = 0.0;

        String projectKey = "";
        for ( Iterator iterator = categoriesMap.keySet().iterator(); iterator.hasNext(); )
        {
            SimpleCompoundComparable key = (SimpleCompoundComparable) iterator.next();
            JobTimes jobTimes = categoriesMap.get( key );
            projectKey = (String) key.getComparable(0);
            int category = (Integer) key.getComparable(1);
            String occupation = (String) key.getComparable(2);
            double internalPrice = (Double) key.getComparable(3);
            double externalEstimatedPrice = (Double) key.getComparable(4);
            double externalPrice = (Double) key.getComparable(5);

            double actualTime =  0.0;
            double actualRevenue =  0.0;
            double actualExpense =  0.0;
            double estimatedTime =  0.0;
            double estimatedRevenue =  0.0;
            double estimatedExpense =  0.0;
            double divergenceTime =  0.0;
            double divergenceRevenue =  0.0;
            double divergenceExpense =  0.0;

            // Monthly categories are skipped, so the summary shows whole-period figures only.
            if ( category > 5 )
            {
                if ( occupation.startsWith("O") )
                {
                    actualTime = jobTimes.getActualTime();
                    actualRevenue = actualTime * externalPrice;
                    actualExpense = actualTime * internalPrice;

                    estimatedTime = jobTimes.getEstimatedTime();
                    estimatedRevenue = estimatedTime * externalEstimatedPrice;
                    estimatedExpense = estimatedTime * internalPrice;

                    divergenceTime = estimatedTime - actualTime ;
                    divergenceRevenue = estimatedRevenue - actualRevenue;
                    divergenceExpense = estimatedExpense - actualExpense;
                }
                else if (occupation.startsWith("I"))
                {
                    // For invoice rows the actual-time slot holds an amount, which becomes
                    // revenue.
                    actualRevenue = jobTimes.getActualTime();
                    divergenceRevenue = 0.0 - actualRevenue;
                }
                else if (occupation.startsWith("X"))
                {
                    // For cost rows the time slots hold expense and revenue, as in the full
                    // layout.
                    actualExpense = jobTimes.getEstimatedTime();
                    actualRevenue = jobTimes.getActualTime();

                    estimatedExpense = jobTimes.getEstimatedExpense();
                    estimatedRevenue = jobTimes.getEstimatedEarnings();

                    divergenceRevenue = estimatedRevenue - actualRevenue;
                    divergenceExpense = estimatedExpense - actualExpense;
                }

                actualHoursTotalSum = actualHoursTotalSum + actualTime;
                actualEarningsTotalSum = actualEarningsTotalSum + actualRevenue;
                actualExpenseTotalSum = actualExpenseTotalSum + actualExpense;
                estimatedHoursTotalSum = estimatedHoursTotalSum + estimatedTime;
                estimatedEarningsTotalSum = estimatedEarningsTotalSum + estimatedRevenue;
                estimatedExpenseTotalSum = estimatedExpenseTotalSum + estimatedExpense;
                diffHoursTotalSum = diffHoursTotalSum + divergenceTime;
                diffEarningsTotalSum = diffEarningsTotalSum + divergenceRevenue;
                diffExpenseTotalSum = diffExpenseTotalSum + divergenceExpense;
            }
        }   

        // All keys share one project key, so the last one identifies this project. A denied access
        // leaves the Category and Project columns unset.
        DocumentLink projectLink = new DocumentLink("Default", "Project", new Value(projectKey));
        projectLink.setAccessControl(false);
        Document projectDoc = null;
        try
        {
            projectDoc = application.getDocument(projectLink);
        }
        catch (AccessException ex) {
        } 
        catch (DatastoreException ex)
        {
            application.log( ex );
        }

        if (projectDoc!=null) {
            line.setValue("Category", projectDoc.stringValue("Description") );
            line.setValue("Project", new Value(projectDoc));
        }

        line.setValue("ActualTime", actualHoursTotalSum);
        line.setValue("ActualRevenue", actualEarningsTotalSum);
        line.setValue("ActualExpense", actualExpenseTotalSum);
        // The average rates are set only when hours are positive, which avoids a division by zero.
        if (actualHoursTotalSum > 0.0)
        {
            line.setValue("ActualHourlyPriceExternal", actualEarningsTotalSum / actualHoursTotalSum);
        }

        line.setValue("EstimatedTime", estimatedHoursTotalSum);
        line.setValue("EstimatedRevenue", estimatedEarningsTotalSum);
        line.setValue("EstimatedExpense", estimatedExpenseTotalSum);
        if (estimatedHoursTotalSum > 0.0)
        {
            line.setValue("EstimatedHourlyPriceExternal", estimatedEarningsTotalSum / estimatedHoursTotalSum);
        }

        line.setValue("DivergenceTime", diffHoursTotalSum);
        line.setValue("DivergenceRevenue", diffEarningsTotalSum);
        line.setValue("DivergenceExpense", diffExpenseTotalSum);

        result.addDocument(line);

        return result;
    }

    /**
     * Builds the report header as label and value cells for the project: number, category, planned
     * begin and end, sub-projects, team logins, commission type, status, customer, managers, the
     * month window and the note. A failed customer or team lookup is skipped and leaves the cell
     * blank; datastore errors on team and managers go to handleException.
     */
    public TokenStream createHeader( Document project, DateTime end )
    {
        TokenStream stream = new TokenStream();

        Project projectUtil = new Project( project );

        // The month window shown under "Zeitraum:" runs from the first of end's month to end; it
        // does not use the "Start" parameter.
        DateTime monthBegin = new DateTime( end );
        monthBegin.set( Calendar.DAY_OF_MONTH, 1 );

        String category = "";
        // Missing values become empty text, so every cell gets at least a space.
        if ( !project.getValue( "Category" ).isNull() )
        {
            category = project.stringValue( "Category" );
        }

        String customer = "";
        // A customer document that cannot be loaded for any reason leaves the customer cell blank.
        if ( project.documentLinkValue( "Customer" ) != null )
        {
            try
            {
                Document customerDoc = application.getDocument( project.documentLinkValue( "Customer" ) );
                customer = customerDoc.stringValue( "Customer1" );
            }
            catch ( Exception ex )
            {
                // nothing to do
            }
        }

        String note = "";
        if ( project.stringValue( "Note" ) != null )
        {
            note = project.stringValue( "Note" );
        }

        // One line per sub-project display name, joined with line breaks.
        CollectionDocument subProjects = projectUtil.getSubprojects( false, true );
        StringList projectParts = new StringList( "\n" );
        for ( int i = 0; i < subProjects.getDocumentCount(); i++ )
        {
            projectParts.add( subProjects.getDocument( i ).getDisplayName( false ) );
        }

        // Team logins are joined by commas.
        ValueList team = project.collectionValue( "ProjectTeam" );
        StringList teamString = new StringList( "," );
        for ( int i = 0; i < team.size(); i++ )
        {
            DocumentLink teamLink = team.get( i ).documentLinkValue();
            try
            {
                Document employee = application.getDocument( teamLink );
                String textToAdd = employee.stringValue( "Login" );
                // A line break goes before every fifth login after the first. For example, seven
                // logins give five on the first line and two on the second.
                if ( ( i % 5 ) == 0 && i != 0 )
                {
                    textToAdd = "\n" + textToAdd;
                }
                teamString.add( textToAdd );
            }
            catch ( AccessException ex )
            {
                // nothing to do
            }
            catch ( DatastoreException ex )
            {
                application.handleException( ex );
            }
        }

        // Managers are listed one per line as first name and name.
        ValueList managers = project.collectionValue("ProjectManagers");
        StringList managersString = new StringList("\n");
        for ( int i = 0; i < managers.size(); i++ )
        {
            DocumentLink managersLink = managers.get(i).documentLinkValue();
            try
            {
                Document employee = application.getDocument( managersLink );
                String name = "";
                // Without a first name only the Name field is used.
                if ( employee.stringValue( "FirstName" ) != null )
                {
                    name = employee.stringValue( "FirstName" ) + " ";
                }
                name = name + employee.stringValue( "Name" );

                managersString.add( name );
            }
            catch ( AccessException ex )
            {
                // nothing to do
            }
            catch ( DatastoreException ex )
            {
                application.handleException( ex );
            }
        }

        // Cells are written one after another into an 8-column table, so adding or removing a cell
        // shifts every later cell.
        Table headerInfo = new Table( 8 );
        SimpleCell emptyCell = new SimpleCell( " " );

        SimpleCell titleCell = new SimpleCell( "Projektcontrolling" );
        titleCell.setBold( true );

        // The status text is the "Value.Active" caption for the project's Active value.
        SimpleCell stateCell = new SimpleCell( application.getCaption( "Value.Active", project.stringValue( "Active" ) ) + " " );
        stateCell.setBold( true );

        // The note spans four columns.
        SimpleCell noteCell = new SimpleCell( note + " " );
        noteCell.setColSpan( 4 );

        try
        {
            stream.write( headerInfo );

            stream.write( titleCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );

            stream.write( new SimpleCell( "Projektnummer:" ) );
            stream.write( new SimpleCell( project.getDisplayName( false ) + " " ) );
            stream.write( emptyCell );
            stream.write( new SimpleCell( "Thema:" ) );
            stream.write( new SimpleCell( category + " " ) );
            stream.write( emptyCell );
            stream.write( new SimpleCell( "Anfang:" ) );
            // An unset planned begin or end date is shown as blank.
            stream.write( new SimpleCell( ( project.dateTimeValue( "ProjectBeginDatePlanning" ) != null ? project.dateTimeValue( "ProjectBeginDatePlanning" ).getDateString() : "" ) + " " ) );
            stream.write( new SimpleCell( "Teilprojekte:"  ) );
            stream.write( new SimpleCell( projectParts.toString() + " " ) );

            stream.write( emptyCell );
            stream.write( new SimpleCell( "Mitarbeiter:" ) );
            stream.write( new SimpleCell( teamString.toString() + " " ) );
            stream.write( emptyCell );
            stream.write( new SimpleCell( "Ende:" ) );
            stream.write( new SimpleCell( ( project.dateTimeValue( "ProjectEndDatePlanning" ) != null ? project.dateTimeValue( "ProjectEndDatePlanning" ).getDateString() : "" ) + " " ) );
            stream.write( new SimpleCell( "Auftragsart:" ) );
            stream.write( new SimpleCell( project.stringValue( "TypeCommision" ) + " "  ) );

            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( new SimpleCell( "Status:" ) );
            stream.write( stateCell );

            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( new SimpleCell( "Kunde:" ) );
            stream.write( new SimpleCell( customer + " " ) );
            stream.write( emptyCell );
            stream.write( new SimpleCell( "Projektleiter:" ) );
            stream.write( new SimpleCell( managersString.toString() + " " ) );
            stream.write( emptyCell );
            stream.write( new SimpleCell( "Zeitraum:" ) );
            // Each part of the range is added only when its date is not null.
            String range = "";
            if ( monthBegin != null )
            {
                range = range + monthBegin.getDateString();
            }
            if ( end != null )
            {
                range = range + " - " + end.getDateString() + " ";
            }
            stream.write( new SimpleCell( range ) );
            stream.write( new SimpleCell( "Projektbeschreibung:") );
            stream.write( noteCell );

            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );

            // A formatter failure is logged and the stream is returned as written so far.
            stream.close( headerInfo );
        }
        catch ( FormatterException ex )
        {
            application.log( ex );
        }
        return stream;
    }

    /**
     * Builds the footer from the sum row. Completion is actual hours over planned hours, the
     * planned margin is planned expense over planned revenue and the actual margin is actual
     * expense over actual revenue, each times 100 and left 0 when the divisor is not positive. For
     * example, 150 of 200 h gives 75.00, and expense 8 000 on revenue 10 000 gives 80.00.
     */
    public TokenStream createFooter( Document sumDocument )
    {
        TokenStream stream = new TokenStream();

        // Slots: [0] actual hours, [1] planned hours, [2] actual revenue, [3] actual expense, [4]
        // planned revenue, [5] planned expense.
        double[] totalSum = new double[6];

        totalSum[0] = sumDocument.doubleValue( "ActualTime" );
        totalSum[1] = sumDocument.doubleValue( "EstimatedTime" );
        totalSum[2] = sumDocument.doubleValue( "ActualRevenue" );
        totalSum[3] = sumDocument.doubleValue( "ActualExpense" );
        totalSum[4] = sumDocument.doubleValue( "EstimatedRevenue" );
        totalSum[5] = sumDocument.doubleValue( "EstimatedExpense" );
        double completion = 0.0;
        if ( totalSum[1] > 0.0 )
        {
            completion = ( totalSum[0] * 100.0 ) / totalSum[1];
        }

        double marginEstimated = 0.0;
        if ( totalSum[4] > 0.0 )
        {
            marginEstimated = ( totalSum[5] * 100.0 ) / totalSum[4];
        }

        double marginActual = 0.0;
        if ( totalSum[2] > 0.0)
        {
            marginActual = ( totalSum[3] * 100.0 ) / totalSum[2];
        }

        // Planned minus actual margin; for example 80.00 − 72.50 gives 7.50.
        double marginDifference = marginEstimated - marginActual;

        // The cells fill an 8-column table in order. Besides the three percentages the table holds
        // blank assessment boxes and signature lines.
        Table footerInfo = new Table( 8 );
        SimpleCell emptyCell = new SimpleCell( " " );

        try
        {
            stream.write( footerInfo );

            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( new SimpleCell( application.getCaption( "Chart", "Completion" ) ) );
            stream.write( emptyCell );
            stream.write( new SimpleCell( StringUtils.printPrecision( completion, 2 ) ) );
            stream.write( emptyCell );
            stream.write( new SimpleCell( "Beurteilung, ggf. Begründung bei Planabweichung" ) );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );

            stream.write( new SimpleCell( application.getCaption( "Chart", "Marge Plan [%]" ) ) );
            stream.write( emptyCell );
            stream.write( new SimpleCell( StringUtils.printPrecision( marginEstimated, 2 ) ) );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( new SimpleCell( application.getCaption( "Chart", "Marge Ist [%]" ) ) );
            stream.write( emptyCell );
            stream.write( new SimpleCell( StringUtils.printPrecision( marginActual, 2 ) ) );
            stream.write( emptyCell );
            stream.write( new SimpleCell( "Liegt im Plan" ) );
            stream.write( new SimpleCell( "[_]" ) );
            stream.write( new SimpleCell( "Begründung:" ) );
            stream.write( new SimpleCell( "______________________" ) );

            stream.write( new SimpleCell( application.getCaption( "Chart", "Marge Differenz [%]" ) ) );
            stream.write( emptyCell );
            stream.write( new SimpleCell( StringUtils.printPrecision( marginDifference, 2 ) ) );
            stream.write( emptyCell );
            stream.write( new SimpleCell( "Liegt nicht im Plan" ) );
            stream.write( new SimpleCell( "[_]" ) );
            stream.write( new SimpleCell( "Begründung:" ) );
            stream.write( new SimpleCell( "__________________________________" ) );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );

            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );

            stream.write( new SimpleCell( "______________________" ) );
            stream.write( emptyCell );
            stream.write( new SimpleCell( "____________________________" ) );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            
            stream.write( new SimpleCell( "  Unterschrift (TV)" ) );
            stream.write( emptyCell );
            stream.write( new SimpleCell( "Unterschrift (Projektleiter)" ) );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );
            stream.write( emptyCell );

            stream.close( footerInfo );
        }
        catch ( FormatterException ex )
        {
            application.log( ex );
        }
        return stream;
    }

    /**
     * Adds cost rows for one project. For six effort document types it picks a category per
     * document, computes the document's expense and files it as an "X" row. It then loads billed
     * invoice lines whose Source is a cashed-up effort document and files their external amount as
     * revenue in a billed category. lastMonthOnly selects monthly codes and keeps the month
     * bounds; otherwise the begin bound is dropped.
     */
    private void getCosts( Document project, DateTime begin, DateTime end, boolean lastMonthOnly )
    {
        // Declared outside the loop; each branch below assigns it before use.
        Integer costCategory = null;
        // Effort documents marked CashUp; their invoice lines give the revenue side.
        Vector< DocumentLink > costLinksBilled = new Vector< DocumentLink >();
        String projectKey = project.stringValue( "Project" );

        // Supplies the fallback cost types used as labels when a document or invoice line has no
        // Cost link.
        CostManager costManager = CostManager.getInstance();

        // Index 1 to 6 selects DirectCost, Drive, ForeignInvoiceLine, ItemSheet, Receipt and
        // Travel, both in queryCostDocuments and in the expense calculation below.
        for ( int costDocumentTypeIndex = 1; costDocumentTypeIndex <= 6; costDocumentTypeIndex++ )
        {
            // Outside the month pass of the full layout, begin is set to null (only this parameter
            // changes) so the query has no lower bound, and setMidnight(true) is called on end.
            // The month pass keeps monthBegin and end as given.
            if ( !lastMonthOnly || useTerseDisplay )
            {
                begin = null;
                if ( end != null )
                {
                    end.setMidnight( true );
                }
            }

            // Each pass runs one query per document type and adds its results; nothing is
            // deduplicated across passes.
            CollectionDocument allEffortDocuments = queryCostDocuments( costDocumentTypeIndex, project, begin, end );
            for ( int costIndex = 0; costIndex < allEffortDocuments.getDocumentCount(); costIndex++ )
            {
                Document effortDoc = allEffortDocuments.getDocument( costIndex );

                Document effortProject = null;
                // A failed project lookup is handed to handleException, and the document is then
                // skipped by the check below.
                try 
                {
                    effortProject = 
                        application.getDocument( effortDoc.documentLinkValue( "Project" ) );
                } 
                catch ( AccessException ex ) 
                {
                    application.handleException(ex);
                } 
                catch ( DatastoreException ex )
                {
                    application.handleException(ex);
                }

                // Effort documents without a Cost link are skipped, even though a detailed label
                // fallback exists further down.
                DocumentLink costLink = null;
                if ( !effortDoc.getValue( "Cost" ).isNull() )
                {
                    costLink = effortDoc.documentLinkValue( "Cost" );
                }

                // Both the cost type and the effort's project are needed for the category choice.
                if ( costLink != null && effortProject != null )
                {
                    double actualExpenseCost = 0.0;

                    // Unproductive cost types go first, regardless of the project. CashUp moves a
                    // document to the billed code and remembers it, so its invoice lines are
                    // looked up after the loop.
                    if ( unproductiveCosts.contains( new Value( costLink ) ) )
                    {
                        if ( lastMonthOnly )
                        {
                            if ( effortDoc.booleanValue("CashUp") )
                            {
                                costCategory = BILLED_OCCUPATIONS_FOR_MONTH;
                                costLinksBilled.add( new DocumentLink( effortDoc ) );
                            }
                            else
                            {
                                costCategory = UNPRODUCTIVE_OCCUPATIONS_FOR_MONTH;
                            }
                        }
                        else
                        {
                            if ( effortDoc.booleanValue("CashUp") )
                            {
                                costCategory = BILLED_OCCUPATIONS;
                                costLinksBilled.add( new DocumentLink( effortDoc ) );
                            }
                            else
                            {
                                costCategory = UNPRODUCTIVE_OCCUPATIONS;
                            }
                        }
                    }
                    else if ( effortProject.booleanValue("External") )
                    {
                        // An external project with TypeCommision unset or other than "Aufwand" and
                        // "Festpreis" goes to the OTHER codes.
                        if
                        (
                            effortProject.stringValue("TypeCommision") == null
                            || ( !effortProject.stringValue("TypeCommision").equals("Aufwand")
                                && !effortProject.stringValue("TypeCommision").equals("Festpreis") )
                        )
                        {
                            if ( lastMonthOnly )
                            {
                                if ( effortDoc.booleanValue("CashUp") )
                                {
                                    costCategory = BILLED_OCCUPATIONS_FOR_MONTH;
                                    costLinksBilled.add( new DocumentLink( effortDoc ) );
                                }
                                else
                                {
                                    costCategory = OTHER_OCCUPATIONS_FOR_MONTH;
                                }
                            }
                            else
                            {
                                if ( effortDoc.booleanValue("CashUp") )
                                {
                                    costCategory = BILLED_OCCUPATIONS;
                                    costLinksBilled.add( new DocumentLink( effortDoc ) );
                                }
                                else
                                {
                                    costCategory = OTHER_OCCUPATIONS;
                                }
                            }
                        }
                        else if (effortProject.stringValue("TypeCommision").equals("Aufwand") )
                        {
                            // "Aufwand" projects go to the COMPLETED codes unless the document is
                            // cashed up.
                            if (lastMonthOnly)
                            {
                                if (effortDoc.booleanValue("CashUp"))
                                {
                                    costCategory = BILLED_OCCUPATIONS_FOR_MONTH;
                                    costLinksBilled.add( new DocumentLink( effortDoc ) );
                                }
                                else
                                {
                                    costCategory = COMPLETED_OCCUPATIONS_FOR_MONTH;
                                }
                            }
                            else
                            {
                                if (effortDoc.booleanValue("CashUp"))
                                {
                                    costCategory = BILLED_OCCUPATIONS;
                                    costLinksBilled.add( new DocumentLink( effortDoc ) );
                                }
                                else
                                {
                                    costCategory = COMPLETED_OCCUPATIONS;
                                }
                            }
                        }
                        else if (effortProject.stringValue("TypeCommision").equals("Festpreis") )
                        {
                            // "Festpreis" projects go to the INCOMPLETED codes unless the document
                            // is cashed up.
                            if ( lastMonthOnly )
                            {
                                if ( effortDoc.booleanValue("CashUp") )
                                {
                                    costCategory = BILLED_OCCUPATIONS_FOR_MONTH;
                                    costLinksBilled.add( new DocumentLink( effortDoc ) );
                                }
                                else
                                {
                                    costCategory = INCOMPLETED_OCCUPATIONS_FOR_MONTH;
                                }
                            }
                            else
                            {
                                if ( effortDoc.booleanValue("CashUp") )
                                {
                                    costCategory = BILLED_OCCUPATIONS;
                                    costLinksBilled.add( new DocumentLink( effortDoc ) );
                                }
                                else
                                {
                                    costCategory = INCOMPLETED_OCCUPATIONS;
                                }
                            }   
                        }
                    }
                    else
                    {
                        // Non-external projects go to the INTERNAL codes unless the document is
                        // cashed up.
                        if ( lastMonthOnly )
                        {
                            if (effortDoc.booleanValue("CashUp"))
                            {
                                costCategory = BILLED_OCCUPATIONS_FOR_MONTH;
                                costLinksBilled.add( new DocumentLink( effortDoc ) );
                            }
                            else
                            {
                                costCategory = INTERNAL_OCCUPATIONS_FOR_MONTH;
                            }
                        }
                        else
                        {
                            if (effortDoc.booleanValue("CashUp"))
                            {
                                costCategory = BILLED_OCCUPATIONS;
                                costLinksBilled.add( new DocumentLink( effortDoc ) );
                            }
                            else
                            {
                                costCategory = INTERNAL_OCCUPATIONS;
                            }
                        }
                    }

                    // Expense per type: the Amount field for DirectCost and Receipt, the first
                    // element of the computed cost for Drive and Travel, AmountInternal for
                    // ForeignInvoiceLine, and the internal price for ItemSheet. An ItemSheet
                    // failure is handed to handleException and adds nothing.
                    if ( costDocumentTypeIndex == 1 || costDocumentTypeIndex == 5 ) 
                    {
                        // DirectCost or Receipt
                        actualExpenseCost += effortDoc.doubleValue("Amount");
                    } 
                    else if ( costDocumentTypeIndex == 2 )
                    {
                        // Drive
                        Drive costUtil = new Drive( effortDoc );
                        actualExpenseCost += costUtil.driveCost( costUtil.getAlternative() )[0];
                        
                    } 
                    else if ( costDocumentTypeIndex == 3 ) 
                    {
                        // ForeignInvoiceLine
                        actualExpenseCost += effortDoc.doubleValue("AmountInternal");
                    } 
                    else if ( costDocumentTypeIndex == 4 )
                    {
                        // ItemSheet
                        ItemSheet costUtil = new ItemSheet( effortDoc );
                        try 
                        {
                            actualExpenseCost += costUtil.getPriceInternal();
                        } 
                        catch ( DatastoreException ex ) 
                        {
                            application.handleException(ex);
                        } 
                        catch ( AccessException ex)
                        {
                            application.handleException(ex);
                        } 
                    } 
                    else if ( costDocumentTypeIndex == 6 )
                    {   
                        // Travel
                        Travel costUtil = new Travel( effortDoc );
                        actualExpenseCost += costUtil.travelCost()[0];
                    }

                    // The generic "Cost" caption groups all costs of a category into one row
                    // unless detailed labels are requested.
                    String costType = application.getCaption( "Chart", "Cost" );
                    if ( showDetailedCostTypes )
                    {
                        if ( !effortDoc.getValue( "Cost" ).isNull() )
                        {
                            try 
                            {
                                costType = Links.getFirstKey( application, effortDoc.documentLinkValue("Cost") );
                            }
                            catch ( DataNotFoundException ex )
                            {
                                application.log( ex );
                            }
                        }
                        else
                        {
                            // Inside this branch a Cost link is always present, because documents
                            // without one were skipped above.
                            try 
                            {
                                costType = Links.getFirstKey( application, costManager.getPeriodCost( application ) );
                            }
                            catch ( DataNotFoundException ex )
                            {
                                application.log( ex );
                            }
                        }
                    }

                    // Zero-cost documents add no row. The expense is passed in the estimatedTime
                    // slot, where the layouts read it back as actual expense for "X" rows. The
                    // zero prices let it merge with putCostLine's budget row of the same category
                    // and label.
                    if ( actualExpenseCost != 0.0 )
                    {
                        putLine
                        (   
                            projectKey, costCategory, "X" + costType, 
                            new Double( 0.0 ), new Double( 0.0 ), new Double( 0.0 ), 
                            actualExpenseCost, 0.0, true
                        );
                    }
                }
            }
        }
        
        // Billed invoice lines joined to their InvoiceHeader; the Source condition is added by the
        // query packages below.
        Query invoiceQuery = new Query();
        invoiceQuery.setDocumentType( "InvoiceLine" );
        invoiceQuery.add( Query.exp( "Invoice", "->", "InvoiceHeader" ) );
        invoiceQuery.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
        
        // The list stays empty, and the loop does nothing, when no effort document was cashed up.
        CollectionDocument invoiceLines = new CollectionDocumentImpl( application, false );
        if ( costLinksBilled.size() > 0 )
        {
            // The Source links of the cashed-up documents go to bulkLoad as query packages built
            // by getQueryPackages.
            invoiceLines = projectile.bulkLoad( invoiceQuery, projectile.getQueryPackages("Source", "=", costLinksBilled) );
        }

        for ( int invoiceIndex = 0; invoiceIndex < invoiceLines.getDocumentCount(); invoiceIndex++ )
        {
            Document invoiceLine = invoiceLines.getDocument( invoiceIndex );

            // The label uses the same rule as the cost rows, except that the fallback is the
            // project cost type instead of the period cost type.
            String costType = application.getCaption( "Chart", "Cost" );
            if ( showDetailedCostTypes )
            {
                if ( !invoiceLine.getValue( "Cost" ).isNull() )
                {
                    try 
                    {
                        costType = Links.getFirstKey( application, invoiceLine.documentLinkValue("Cost") );
                    }
                    catch ( DataNotFoundException ex )
                    {
                        application.log( ex );
                    }
                }
                else
                {
                    try 
                    {
                        costType = Links.getFirstKey( application, costManager.getProjectCost( application ) );
                    }
                    catch ( DataNotFoundException ex )
                    {
                        application.log( ex );
                    }
                }
            }

            // Invoiced revenue goes into the actual-time slot, which the layouts read as
            // ActualRevenue for "X" rows. The codes 0 and 6 have the same values as
            // BILLED_OCCUPATIONS_FOR_MONTH and BILLED_OCCUPATIONS.
            double actualRevenueCost = invoiceLine.doubleValue( "AmountExternal" );
            if ( lastMonthOnly )
            {
                putLine(projectKey,new Integer(0),"X"+costType,new Double(0.0),new Double(0.0),new Double(0.0),0.0,actualRevenueCost,true);
            }
            else
            {
                putLine(projectKey,new Integer(6),"X"+costType,new Double(0.0),new Double(0.0),new Double(0.0),0.0,actualRevenueCost,true);
            }
        }
    }

    /**
     * Builds the conditions for one effort document type and lets Project.getActualOfType load
     * matching documents for the project. A null begin or end leaves out that bound, so the period
     * pass of getCosts, which nulls begin, loads everything up to end.
     */
    private CollectionDocument queryCostDocuments( int costDocumentTypeIndex, Document project, DateTime begin, DateTime end )
    {
        Vector < QueryExpression > qExps = new Vector< QueryExpression >();
        String documentType = "";

        // DirectCost, ItemSheet and Receipt use their Date field for both bounds.
        if ( costDocumentTypeIndex == 1 ) // DirectCost
        {
            documentType="DirectCost";

            if ( begin != null )
            {
                QueryExpression qExp = new QueryExpression( "Date", (byte) 5, new Value( begin ) );
                qExps.addElement( qExp );
            }

            if ( end != null )
            {
                QueryExpression qExp = new QueryExpression( "Date", (byte) 3, new Value( end ) );
                qExps.addElement( qExp );
            }
        }
        else if ( costDocumentTypeIndex == 2 ) // Drive
        {
            documentType="Drive";

            // Drive and Receipt get an extra condition on their Travel field, built from a Value
            // of type TYPE_DOCUMENT_LINK.
            QueryExpression qExp1 = new QueryExpression( "Travel", (byte) 0, new Value(Value.TYPE_DOCUMENT_LINK) );
            qExps.addElement( qExp1 );

            // With both bounds, the Drive condition is one compound of three pairs: DriveEnd and
            // DriveBegin against begin, the same pair against end, and DriveEnd against end with
            // DriveBegin against begin.
            if ( begin != null && end != null )
            {
                QueryExpression qes1[] = new QueryExpression[2];
                QueryExpression qes2[] = new QueryExpression[2];
                QueryExpression qes3[] = new QueryExpression[2];
                QueryExpression qesCompound[] = new QueryExpression[3];

                qes1[0] = new QueryExpression("DriveEnd", (byte) 5, new Value(begin) );
                qes1[1] = new QueryExpression("DriveBegin", (byte) 3, new Value(begin) );

                qesCompound[0] = new QueryExpression( true, qes1 );
                qes2[0]=new QueryExpression("DriveEnd",(byte) 5,new Value(end));
                qes2[1]=new QueryExpression("DriveBegin",(byte) 3,new Value(end));

                qesCompound[1] = new QueryExpression(true, qes2);
                qes3[0] = new QueryExpression("DriveEnd",(byte) 3,new Value(end));
                qes3[1] = new QueryExpression("DriveBegin", (byte) 5,new Value(begin));

                qesCompound[2] = new QueryExpression( true, qes3 );
                qExps.addElement( new QueryExpression( false, qesCompound ) );
            }
            else if ( begin != null )
            {
                // With only one bound, a single condition on DriveBegin is used.
                QueryExpression qExp = new QueryExpression( "DriveBegin", (byte) 5, new Value( begin ) );
                qExps.addElement( qExp );
            }
            else if ( end!= null )
            {
                QueryExpression qExp = new QueryExpression( "DriveBegin", (byte) 3, new Value( end ) );
                qExps.addElement( qExp );
            }
        }
        else if ( costDocumentTypeIndex == 3 ) // ForeignInvoiceLine
        {
            documentType="ForeignInvoiceLine";
            // Foreign invoice lines are joined to their ForeignInvoice header, limited to the
            // billed status and bounded by the header's InvoiceDate.
            QueryExpression qExp2 = Query.exp("Invoice", "->", "ForeignInvoice");
            qExps.addElement( qExp2 );

            QueryExpression qExp3 = new QueryExpression
                ( "ForeignInvoice.InvoiceStatus",(byte ) 0, new Value( InvoiceStatus.BILLED.toString() ) );

            qExps.addElement( qExp3 );

            if ( begin != null )
            {
                QueryExpression qExp4 = new QueryExpression
                    ( "ForeignInvoice.InvoiceDate", (byte) 5, new Value( begin ) );
                qExps.addElement( qExp4 );
            }

            if ( end != null )
            {
                QueryExpression qExp5 = new QueryExpression
                    ( "ForeignInvoice.InvoiceDate", (byte) 3, new Value( end ) );
                qExps.addElement( qExp5 );
            }
        }
        else if ( costDocumentTypeIndex == 4 ) // ItemSheet
        {
            documentType="ItemSheet";

            if ( begin != null )
            {
                QueryExpression qExp = new QueryExpression( "Date", (byte) 5, new Value( begin ) );
                qExps.addElement( qExp );
            }

            if ( end != null )
            {
                QueryExpression qExp = new QueryExpression( "Date", (byte) 3, new Value( end ) );
                qExps.addElement( qExp );
            }
        }
        else if ( costDocumentTypeIndex == 5 ) // Receipt
        {
            documentType="Receipt";

            QueryExpression qExp1 = new QueryExpression("Travel", (byte) 0, new Value(Value.TYPE_DOCUMENT_LINK) );
            qExps.addElement( qExp1 );

            if ( begin != null )
            {
                QueryExpression qExp = new QueryExpression( "Date", (byte) 5, new Value( begin ) );
                qExps.addElement( qExp );
            }

            if ( end != null )
            {
                QueryExpression qExp = new QueryExpression( "Date", (byte) 3, new Value( end ) );
                qExps.addElement( qExp );
            }
        }
        else if ( costDocumentTypeIndex == 6 ) // Travel costs from Travel
        {
            documentType="Travel";

            // Travel uses the same three-pair compound as Drive, on TimeEnd and TimeBegin.
            if ( begin != null && end != null )
            {
                QueryExpression qes1[] = new QueryExpression[2];
                QueryExpression qes2[] = new QueryExpression[2];
                QueryExpression qes3[] = new QueryExpression[2];
                QueryExpression qesCompound[] = new QueryExpression[3];

                qes1[0] = new QueryExpression("TimeEnd",(byte) 5,new Value(begin));
                qes1[1] = new QueryExpression("TimeBegin",(byte) 3,new Value(begin));
                qesCompound[0] = new QueryExpression(true,qes1);

                qes2[0] = new QueryExpression("TimeEnd",(byte) 5,new Value(end));
                qes2[1] = new QueryExpression("TimeBegin",(byte) 3,new Value(end));
                qesCompound[1] = new QueryExpression(true,qes2);

                qes3[0] = new QueryExpression("TimeEnd",(byte) 3,new Value(end));
                qes3[1] = new QueryExpression("TimeBegin",(byte) 5,new Value(begin));
                qesCompound[2] = new QueryExpression(true, qes3 );

                qExps.addElement( new QueryExpression( false, qesCompound ) );
            }
            else if ( begin != null )
            {
                // With only begin, TimeEnd is checked; with only end, TimeBegin is checked.
                QueryExpression qExp = new QueryExpression( "TimeEnd", (byte) 5, new Value( begin ) );
                qExps.addElement( qExp );
            }
            else if ( end !=null ) 
            {
                QueryExpression qExp = new QueryExpression( "TimeBegin", (byte) 3, new Value( end ) );
                qExps.addElement( qExp );
            }
        }

        Project projectUtil = new Project( project );
        // An empty Vector is passed as the fourth argument, next to the collected conditions.
        return projectUtil.getActualOfType( true, false, documentType, new Vector(), qExps );
    }

    /**
     * Adds budget rows for the project's budgets. The category follows the same rules as getCosts
     * but comes from this project rather than from each budget's project, and there is no monthly
     * variant. A null project returns at once.
     */
    private void getBudgets( Document project )
    {
        if ( project == null ) 
        {
            return;
        }

        Project projectUtil = new Project( project );

        CollectionDocument budgets = projectUtil.getBudgets( true, false );
        String projectKey = project.stringValue( "Project" );

        CostManager costManager = CostManager.getInstance();

        for ( int i = 0; i < budgets.getDocumentCount(); i++ )
        {
            Document budgetDoc = budgets.getDocument( i );
            // BudgetIntern becomes planned expense and BudgetExtern planned earnings through
            // putCostLine.
            double internalPrice = budgetDoc.doubleValue( "BudgetIntern" );
            double externalPrice = budgetDoc.doubleValue( "BudgetExtern" );

            Integer costCategory = null;
            DocumentLink costLink = null;
            if ( !budgetDoc.getValue( "Cost" ).isNull() )
            {
                costLink = budgetDoc.documentLinkValue( "Cost" );
            }

            // Budgets without a Cost link are ignored.
            if ( costLink != null )
            {
                if ( unproductiveCosts.contains( new Value( costLink ) ) )
                {
                    costCategory = UNPRODUCTIVE_OCCUPATIONS;
                }
                else if ( project.booleanValue("External") )
                {
                    if
                    (
                        project.stringValue("TypeCommision") == null
                        || ( !project.stringValue("TypeCommision").equals("Aufwand")
                            && !project.stringValue("TypeCommision").equals("Festpreis") )
                    )
                    {
                        costCategory = OTHER_OCCUPATIONS;
                    }
                    else if ( project.stringValue("TypeCommision").equals("Aufwand") )
                    {
                        costCategory = COMPLETED_OCCUPATIONS;
                    }
                    else if ( project.stringValue("TypeCommision").equals("Festpreis") )
                    {
                        costCategory = INCOMPLETED_OCCUPATIONS;
                    }
                }
                else
                {
                    costCategory = INTERNAL_OCCUPATIONS;
                }

                // The label rule matches getCosts, so a budget and its actual costs end up under
                // the same "X" label.
                String costType = application.getCaption( "Chart", "Cost" );
                if ( showDetailedCostTypes )
                {
                    if ( !budgetDoc.getValue( "Cost" ).isNull() )
                    {
                        try 
                        {
                            costType = Links.getFirstKey( application, budgetDoc.documentLinkValue("Cost") );
                        }
                        catch ( DataNotFoundException ex )
                        {
                            application.log( ex );
                        }
                    }
                    else
                    {
                        try 
                        {
                            costType = Links.getFirstKey( application, costManager.getProjectCost( application ) );
                        }
                        catch ( DataNotFoundException ex )
                        {
                            application.log( ex );
                        }
                    }
                }

                Double zeroDouble = new Double(0.0);
                SimpleCompoundComparable simpComp =
                    new SimpleCompoundComparable
                    (
                        projectKey, BILLED_OCCUPATIONS, "X" + costType, 
                        zeroDouble, zeroDouble, zeroDouble
                    );
                // When the label already has a BILLED_OCCUPATIONS row from cashed-up costs or
                // their invoices, the budget moves there so plan and actual share one row. This is
                // why getBudgets must run after getCosts.
                if ( categoriesMap.containsKey( simpComp ) )
                {
                    costCategory = BILLED_OCCUPATIONS;
                }

                // Budgets with both amounts zero add no row.
                if ( internalPrice != 0.0 || externalPrice != 0.0 )
                {
                    putCostLine( projectKey, costCategory, "X" + costType, internalPrice, externalPrice );
                }
            }
        }
    }

    /**
     * Returns [hours booked up to end, hours booked from monthBegin to end] from
     * TIME_TRACKING_DONE entries of the job. For example, with end on the 20th, 5 h on the 3rd and
     * 7 h last month give [12, 5].
     */
    private double[] getCurrentTime( Document job, DateTime monthBegin, DateTime end )
    {
        Query ttQuery = new Query();
        ttQuery.setDocumentType( DocumentType.TIME_TRACKING_DONE );
        // One query loads every entry up to end; the month part is filtered in memory below
        // instead of running a second query.
        ttQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        ttQuery.add( Query.exp( "Date", "<=", new Value( end ) ) );
        ttQuery.add( Query.exp(	"Job", "=", new Value( job.createDocumentLink() ) ) );
        CollectionDocument timeTrackings = application.performQuery( ttQuery );

        Query monthQuery = new Query();
        monthQuery.add( Query.exp( "Date", ">=", new Value( monthBegin ) ) );

        CollectionDocument ttForMonth = timeTrackings.filterDocuments( monthQuery );

        double totalTime = 0.0;
        double timeInMonth = 0.0;

        for ( int j = 0; j < ttForMonth.getDocumentCount(); j++ )
        {
            timeInMonth = timeInMonth + ttForMonth.getDocument( j ).doubleValue( "Time" );
        }
        for ( int j = 0; j < timeTrackings.getDocumentCount(); j++ )
        {   
            totalTime = totalTime + timeTrackings.getDocument( j ).doubleValue( "Time" );
        }

        double times[] = new double[2];
        times[0] = totalTime;
        times[1] = timeInMonth;

        return times;
    }

    /**
     * An occupation counts as productive unless it is in the configured list; a missing list makes
     * every occupation productive.
     */
    private boolean isProductive( DocumentLink occupation )
    {
        if ( unproductiveOccupations != null && unproductiveOccupations.contains( new Value( occupation ) ) )
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Static check used by evaluate for timed runs. It collects links to the project's jobs and
     * bulk-loads TIME_TRACKING_DONE entries dated between begin and end for them, with access
     * control off, and answers true when at least one is found.
     */
    public static boolean hasTTsInPeriod( Document project, DateTime begin, DateTime end )
    {
        CollectionDocument jobs = new Project( project ).getJobs( true, false );
        Vector< DocumentLink > jobsVector = new Vector< DocumentLink >();
        for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ )
        {
            jobsVector.add( jobs.getDocument( jobIndex ).createDocumentLink() );
        }

        Application application = project.getApplication();
        Projectile projectile = application.getComponentOfType( Projectile.class );

        Query ttQuery = new Query();
        ttQuery.setDocumentType( DocumentType.TIME_TRACKING_DONE );
        ttQuery.setAccessControl( false );
        ttQuery.add( Query.exp( "Date", ">=", new Value( begin ) ) );
        ttQuery.add( Query.exp( "Date", "<=", new Value( end ) ) );
        return projectile.bulkLoad( ttQuery, projectile.getQueryPackages( "Job", "=", jobsVector ) ).getDocumentCount() > 0;
    }

    /**
     * Decides whether an invoice touches the month window. Without DateBegin and DateEnd the
     * InvoiceDate must lie within monthBegin to end. With only DateEnd, DateEnd must not be before
     * monthBegin. With only DateBegin, it must not be after end. With both, the two spans must
     * overlap.
     */
    private boolean isInvoiceInMonth(Document invoiceHeader,DateTime monthBegin,DateTime end)
    {
        if(invoiceHeader.dateTimeValue("DateBegin")==null)
        {
            if(invoiceHeader.dateTimeValue("DateEnd")==null)
            {
                DateTime invoiceDate = invoiceHeader.dateTimeValue("InvoiceDate");
                if(end.compare(invoiceDate)>=0 && monthBegin.compare(invoiceDate)<=0)
                {
                    return true;
                }
            }
            else
            {
                DateTime invoiceEnd = invoiceHeader.dateTimeValue("DateEnd");
                if(monthBegin.compare(invoiceEnd)<=0)
                {
                    return true;
                }
            }
        }
        else
        {
            DateTime invoiceBegin = invoiceHeader.dateTimeValue("DateBegin");
            if(invoiceHeader.dateTimeValue("DateEnd")==null)
            {
                if(end.compare(invoiceBegin)>=0)
                {
                    return true;
                }
            }
            else
            {
                if(end.compare(invoiceBegin)>=0)
                {
                    DateTime invoiceEnd = invoiceHeader.dateTimeValue("DateEnd");
                    if(monthBegin.compare(invoiceEnd)<=0)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Decides whether an invoice counts for the period. monthBegin is not used: with only DateEnd
     * the invoice always counts, without either date the InvoiceDate must not be after end, and
     * otherwise DateBegin must not be after end.
     */
    private boolean isInvoiceInPeriod(Document invoiceHeader,DateTime monthBegin,DateTime end)
    {
        if(invoiceHeader.dateTimeValue("DateBegin")==null)
        {
            if(invoiceHeader.dateTimeValue("DateEnd")==null)
            {
                DateTime invoiceDate = invoiceHeader.dateTimeValue("InvoiceDate");
                if(end.compare(invoiceDate)>=0)
                {
                    return true;
                }
            }
            else
            {
                return true;
            }
        }
        else
        {
            DateTime invoiceBegin = invoiceHeader.dateTimeValue("DateBegin");
            if(invoiceHeader.dateTimeValue("DateEnd")==null)
            {
                if(end.compare(invoiceBegin)>=0)
                {
                    return true;
                }
            }
            else
            {
                if(end.compare(invoiceBegin)>=0)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Answers from the shared set first. Otherwise it loads the project's billed InvoiceHeaders,
     * follows each header's InvoiceLines to the line document and its Source, and reports true
     * when a Source of type Job has an Occupation matching the given link, recording the hit in
     * the set. The scan goes through all headers and lines even after a hit.
     */
    private boolean isOccupationBilled
        (
            DocumentLink occupation, Document project,
            Hashtable < DocumentLink, Report_ProjectControllingChart > occupationAlreadyInInvoice
        )
    {
        boolean isBilled = false;
        if ( occupationAlreadyInInvoice.containsKey( occupation ) )
        {
            isBilled=true;
        }
        else
        {
            Query q;
            q = new Query();
            q.setDocumentType("InvoiceHeader");
            q.setSpecialProperty("SQL_LoadAll",new Value(true));
            q.addQueryExpression(new QueryExpression("InvoiceStatus",(byte) 0,new Value(InvoiceStatus.BILLED.toString())));
            q.addQueryExpression(new QueryExpression("Project",(byte) 0,new Value(new DocumentLink(project))));

            CollectionDocument billed = application.performQuery(q);
            // test if occupation no. has already been billed
            for ( int j = 0; j < billed.getDocumentCount(); j++ )
            {
                Document invoiceHeader = billed.getDocument( j );
                ValueList invoiceLines = invoiceHeader.collectionValue( "InvoiceLines" );
                for ( int i = 0; i < invoiceLines.size(); i++ )
                {
                    Value lineKey = new Value(invoiceLines.get(i).documentLinkValue());
                    DocumentLink link = lineKey.documentLinkValue();

                    Document invoiceLineDoc = null;
                    try 
                    {
                        invoiceLineDoc = application.getDocument(link);
                    } 
                    catch (DatastoreException ex)
                    {
                        application.handleException(ex);
                    } 
                    catch (AccessException ex) 
                    {
                        application.handleException(ex);
                    }

                    // Lines without a Source are skipped. A missing Source document is ignored
                    // without logging, while other lookup failures go to handleException.
                    if(invoiceLineDoc!=null && !invoiceLineDoc.getValue("Source").isNull())
                    {
                        Document sourceDoc = null;
                        try 
                        {
                            sourceDoc = application.getDocument(invoiceLineDoc.getValue("Source").documentLinkValue());
                        } 
                        catch (DataNotFoundException ex)
                        {
                        } 
                        catch (AccessException ex) 
                        {
                            application.handleException(ex);
                        }

                        if(sourceDoc!=null)
                        {
                            if(sourceDoc.getType().equals("Job"))
                            {
                                if(!sourceDoc.getValue("Occupation").isNull())
                                {
                                    if(sourceDoc.getValue("Occupation").compareTo((byte)0,new Value(occupation)))
                                    {
                                        occupationAlreadyInInvoice.put( occupation, this );
                                        isBilled=true;
                                    }
                                }
                            }
                        }
                    }
                }

            }

        }
        return isBilled;
    }

    /**
     * Loads billed invoice lines whose Source is the job and returns their hours as [period,
     * month], using isInvoiceInPeriod and isInvoiceInMonth. As a side effect each line feeds a
     * billed row: it joins an existing row with the same rounded rate, or it is summed in
     * billedCategoriesMap for later averaging. When period hours are non-zero, a zero-hour BILLED
     * row carrying the job's estimate is added as well.
     */
    private double[] getBilledTime
        (
            String projectKey, Document job, Double hourlyPriceInternal, Double hourlyPriceExternal,
            String occupation, DateTime monthBegin, DateTime end
        )
    {
        Query q = new Query();
        q.setDocumentType( "InvoiceLine" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        q.add( Query.exp( "Source", "=", new Value( new DocumentLink( job ) ) ) );
        q.add( Query.exp( "Invoice", "->", "InvoiceHeader" ) );
        q.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
        CollectionDocument billed = application.performQuery( q );

        double billedTime = 0.0;
        double billedTimeInMonth = 0.0;
        for ( int j = 0; j < billed.getDocumentCount(); j++ )
        {
            Document position = billed.getDocument( j );

            DocumentLink invoiceHeaderLink = position.documentLinkValue( "Invoice" );
            // The header is read with access control off. A denied access leaves it null, and a
            // missing one is logged.
            invoiceHeaderLink.setAccessControl(false);
            Document invoiceHeader = null;
            try 
            {
                invoiceHeader = application.getDocument(invoiceHeaderLink);
            }
            catch (AccessException ex)
            {
            }
            catch (DataNotFoundException ex)
            {
                application.log( ex );
            }

            double time = position.doubleValue("Hours");
            double hourlyPrice = 0.0;
            double positionPrice = position.doubleValue("AmountExternal");
            // The line rate is AmountExternal divided by Hours, rounded to two decimals; for
            // example, 1 000 for 12 h gives 83.33. Lines without hours keep rate 0 but still add
            // their amount to billedCategoriesMap.
            if( time != 0.0 )
            {
                hourlyPrice = positionPrice / time;
                Value r = new Value(hourlyPrice);
                r.round(2);
                hourlyPrice = r.doubleValue();
            }

            // A line can match both the month and the period test, so its hours may count in both
            // figures.
            if ( isInvoiceInMonth( invoiceHeader, monthBegin, end ) )
            {
                SimpleCompoundComparable simpComp =
                    new SimpleCompoundComparable
                    (
                        projectKey, BILLED_OCCUPATIONS_FOR_MONTH, occupation,
                        hourlyPriceInternal, hourlyPriceExternal, new Double( hourlyPrice )
                    );
                // Hours join an existing row only when the rounded rate matches exactly. Otherwise
                // amount and hours are pooled per key without rate, and a single averaged row is
                // written later in fillReportDocuments.
                if ( categoriesMap.containsKey( simpComp ) )
                {
                    putLine
                        (
                            projectKey,BILLED_OCCUPATIONS_FOR_MONTH,occupation,
                            hourlyPriceInternal,hourlyPriceExternal,new Double(hourlyPrice),0.0,time,false
                        );
                }
                else
                {
                    // generate new entry in map
                    SimpleCompoundComparable simpComp2 =
                        new SimpleCompoundComparable
                        (
                            projectKey,BILLED_OCCUPATIONS_FOR_MONTH,occupation,hourlyPriceInternal,hourlyPriceExternal
                        );

                    if ( billedCategoriesMap.containsKey( simpComp2 ) )
                    {
                        double[] sum = billedCategoriesMap.get(simpComp2);
                        sum[0] += positionPrice;
                        sum[1] += time;
                        billedCategoriesMap.put(simpComp2,sum);
                    }
                    else
                    {
                        double[] sum = new double[2];
                        sum[0] = positionPrice;
                        sum[1] = time;
                        billedCategoriesMap.put(simpComp2,sum);
                    }
                }

                billedTimeInMonth = billedTimeInMonth + time;
            }

            if ( isInvoiceInPeriod(invoiceHeader,monthBegin,end) )
            {
                SimpleCompoundComparable simpComp =
                    new SimpleCompoundComparable
                    (
                        projectKey, BILLED_OCCUPATIONS, occupation,
                        hourlyPriceInternal, hourlyPriceExternal, new Double( hourlyPrice )
                    );
                if ( categoriesMap.containsKey( simpComp ) )
                {
                    putLine
                        (
                            projectKey,BILLED_OCCUPATIONS,occupation,
                            hourlyPriceInternal,hourlyPriceExternal,new Double(hourlyPrice),0.0,time,false
                        );
                }
                else
                {
                    // generate new entry in map
                    SimpleCompoundComparable simpComp2 =
                        new SimpleCompoundComparable
                        (
                            projectKey, BILLED_OCCUPATIONS, occupation,
                            hourlyPriceInternal, hourlyPriceExternal
                        );
                    if ( billedCategoriesMap.containsKey( simpComp2 ) )
                    {
                        double[] sum = billedCategoriesMap.get(simpComp2);
                        sum[0] = sum[0] + positionPrice;
                        sum[1] = sum[1] + time;
                        billedCategoriesMap.put(simpComp2,sum);
                    }
                    else
                    {
                        double[] sum = new double[2];
                        sum[0] = positionPrice;
                        sum[1] = time;
                        billedCategoriesMap.put(simpComp2,sum);
                    }
                }
                billedTime = billedTime + time;
            }
        }

        // The job's estimate is put on BILLED once per job with invoiced period hours. The callers
        // in the "Aufwand" branch rely on this to avoid adding it again.
        if ( billedTime != 0.0 )
        {
            putLine
                (
                    projectKey,BILLED_OCCUPATIONS,occupation,
                    hourlyPriceInternal,hourlyPriceExternal, hourlyPriceExternal,
                    job.doubleValue("EstimatedTime"),0.0,true
                );
        }

        double[] times = new double[2];
        times[0] = billedTime;
        times[1] = billedTimeInMonth;

        return times;
    }

    /**
     * Sums the fixed invoice amounts of billed invoices of the project and of the sub-projects
     * from getSubprojects into slots 0 and 1. It tracks the latest invoice end and adds the booked
     * productive hours of each external "Festpreis" project, sub-projects and the project itself,
     * into slots 2 and 3.
     */
    private DateTime getFixedPriceData(Document project,double[] fixedPriceData,DateTime monthBegin,DateTime end)
    {
        DateTime dateOfLastInvoice = null;
        Project projectUtil = new Project( project );
        CollectionDocument subProjects = projectUtil.getSubprojects( true, true );

        Query q = new Query();
        q.setDocumentType( "InvoiceHeader" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        q.add( Query.exp( "Project", "=", new Value( new DocumentLink( project ) ) ) );
        q.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
        CollectionDocument allInvoicesForProject = application.performQuery( q );

        for ( int i = 0; i < allInvoicesForProject.getDocumentCount(); i++ )
        {
            Document invoice = allInvoicesForProject.getDocument( i );
            addFixedPriceData( invoice, fixedPriceData, monthBegin, end );
            // An invoice's end is its DateEnd, or its InvoiceDate when DateEnd is missing.
            // Invoices with neither do not affect the returned date.
            DateTime invoiceEnd = invoice.dateTimeValue( "DateEnd" );
            if ( invoiceEnd == null )
            {
                invoiceEnd = invoice.dateTimeValue( "InvoiceDate" );
            }
            if ( invoiceEnd != null )
            {
                if (dateOfLastInvoice == null)
                {
                    dateOfLastInvoice = invoiceEnd;
                }
                else if (dateOfLastInvoice.compare( invoiceEnd ) < 0)
                {
                    dateOfLastInvoice = invoiceEnd;
                }
            }
        }

        for ( int i = 0; i < subProjects.getDocumentCount(); i++ )
        {
            Document subProject = subProjects.getDocument( i );

            q = new Query();
            q.setDocumentType( "InvoiceHeader" );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            q.add( Query.exp( "Project", "=", new Value( new DocumentLink( subProject ) ) ) );
            q.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
            allInvoicesForProject = application.performQuery( q );

            for ( int j = 0; j < allInvoicesForProject.getDocumentCount(); j++ )
            {
                Document invoice = allInvoicesForProject.getDocument( j );
                addFixedPriceData( invoice, fixedPriceData, monthBegin, end );
                DateTime invoiceEnd = invoice.dateTimeValue( "DateEnd" );
                if ( invoiceEnd == null )
                {
                    invoiceEnd = invoice.dateTimeValue( "InvoiceDate" );
                }
                if ( invoiceEnd != null )
                {
                    if ( dateOfLastInvoice == null )
                    {
                        dateOfLastInvoice = invoiceEnd;
                    }
                    else if ( dateOfLastInvoice.compare( invoiceEnd ) < 0 )
                    {
                        dateOfLastInvoice = invoiceEnd;
                    }
                }
            }

            // Only external "Festpreis" sub-projects add hours; the invoices of every sub-project
            // are counted above regardless of commission type.
            if
            (
                subProject.booleanValue( "External" )
                && subProject.stringValue( "TypeCommision" ) != null
                && subProject.stringValue( "TypeCommision" ).equals( "Festpreis" )
            )
            {
                addFixedPriceTime( subProject, fixedPriceData, monthBegin, end );
            }
        }

        if
        (
            project.booleanValue( "External" )
            && project.stringValue( "TypeCommision" ) != null
            && project.stringValue( "TypeCommision" ).equals( "Festpreis" )
        )
        {
            addFixedPriceTime( project, fixedPriceData, monthBegin, end );
        }

        return dateOfLastInvoice;
    }

    /**
     * Walks the project tree recursively and fills fixedPriceOfferData. For each external
     * "Festpreis" project it adds the amounts of offers with OfferStatus "Offer Included" to slot
     * 0 and the estimates of productive jobs to slot 2. The project's Budget goes into slot 1 only
     * when no fixed-price project was met above it on this path, so a nested fixed-price budget is
     * not added on top of its parent's.
     */
    private void getFixedPriceOfferData
        (
            Document project, double[] fixedPriceOfferData, boolean haveFixedPriceForStructure
        )
    {
        // The flag starts as the value passed down from the parent and turns true for the sub-tree
        // once this project is fixed-price.
        boolean fixedPrice = haveFixedPriceForStructure;
        if (   project.booleanValue("External")
            && project.stringValue("TypeCommision") != null
            && project.stringValue("TypeCommision").equals("Festpreis") )
        {

            Query q = new Query();
            q.setDocumentType("OfferHeader");
            q.setSpecialProperty("SQL_LoadAll",new Value(true));
            q.add(Query.exp("Project","=",new Value(new DocumentLink(project))));
            q.add(Query.exp("OfferStatus","=",new Value("Offer Included")));
            CollectionDocument offers = application.performQuery(q);

            for(int i=0;i<offers.getDocumentCount();i++)
            {
                fixedPriceOfferData[0] += offers.getDocument(i).doubleValue("Amount");
            }

            // Only the first fixed-price project on each path contributes its budget.
            if ( !haveFixedPriceForStructure )
            {
                fixedPriceOfferData[1] = fixedPriceOfferData[1]
                    + project.doubleValue("Budget");
            }

            CollectionDocument jobs = new Project( project ).getJobs( false, true );
            for ( int i = 0; i < jobs.getDocumentCount(); i++ )
            {
                Document job = jobs.getDocument( i );
                if ( isProductive( job.documentLinkValue( "Occupation" ) ) )
                {
                    fixedPriceOfferData[2] = fixedPriceOfferData[2]
                        + job.doubleValue("EstimatedTime");
                }
            }
            fixedPrice = true;
        }

        // Sub-projects are visited whether or not this project is fixed-price, so fixed-price
        // sub-projects below other projects are still found.
        CollectionDocument subProjects = new Project( project ).getSubprojects( false, true );
        for ( int i = 0; i < subProjects.getDocumentCount(); i++ )
        {
            getFixedPriceOfferData( subProjects.getDocument( i ), fixedPriceOfferData, fixedPrice  );
        }
    }

    /**
     * Sums the job's hours strictly after dateOfLastInvoice up to end. It reads
     * DocumentType.TIME_BIT, while getCurrentTime reads TIME_TRACKING_DONE.
     */
    private double getTimeAfter( Document job, DateTime dateOfLastInvoice, DateTime end )
    {
        Query ttQuery = new Query();
        ttQuery.setDocumentType( DocumentType.TIME_BIT );
        ttQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        ttQuery.add( Query.exp( "Date", "<=", new Value( end ) ) );
        ttQuery.add( Query.exp( "Date", ">", new Value( dateOfLastInvoice ) ) );
        ttQuery.add( Query.exp(	"Job", "=", new Value( job.createDocumentLink() ) ) );
        CollectionDocument timeTrackings = application.performQuery( ttQuery );

        double time = 0.0;
        for ( int i = 0; i < timeTrackings.getDocumentCount(); i++ )
        {
            time = time + timeTrackings.getDocument( i ).doubleValue( "Time" );
        }
        return time;
    }

    /**
     * Adds the total and month hours of the project's productive jobs to slots 2 and 3, using
     * getCurrentTime.
     */
    private void addFixedPriceTime( Document project, double[] fixedPriceData, DateTime monthBegin, DateTime end )
    {
        Project projectUtil = new Project( project );
        CollectionDocument jobs = projectUtil.getJobs( false, true );
        for ( int i = 0; i < jobs.getDocumentCount(); i++ )
        {
            Document job = jobs.getDocument( i );
            if ( isProductive( job.documentLinkValue( "Occupation" ) ) )
            {
                double[] currentTime = getCurrentTime( job, monthBegin, end );

                fixedPriceData[2] += currentTime[0];
                fixedPriceData[3] += currentTime[1];
            }
        }
    }

    /**
     * Counts only invoice lines that have no Source or whose Source is of type Project as the
     * fixed-price amount; job- or cost-based lines are left out. The sum goes to slot 1 when the
     * invoice touches the month and to slot 0 when it counts for the period, so one invoice can
     * feed both. A denied line is skipped and a datastore error is handled.
     */
    private void addFixedPriceData
        (
            Document invoiceHeader, double[] fixedPriceData, DateTime monthBegin, DateTime end
        )
    {
        double fixedPriceAmount = 0.0;
        ValueList positions = invoiceHeader.collectionValue( "InvoiceLines" );
        for ( int i = 0; i < positions.size(); i++ )
        {
            DocumentLink positionLink = positions.get(i).documentLinkValue();

            try
            {
                Document position = application.getDocument( positionLink );
                if
                (
                    position.documentLinkValue("Source") == null
                    || position.documentLinkValue("Source").getType().equals("Project")
                )
                {
                    fixedPriceAmount = fixedPriceAmount + position.doubleValue("AmountExternal");
                }
            }
            catch(AccessException ex )
            {
                // nothing to do
            }
            catch(DatastoreException ex)
            {
                application.handle(ex);
            }
        }

        if (isInvoiceInMonth(invoiceHeader,monthBegin,end))
        {
            fixedPriceData[1] += fixedPriceAmount;
        }
        if (isInvoiceInPeriod(invoiceHeader,monthBegin,end))
        {
            fixedPriceData[0] += fixedPriceAmount;
        }
    }


    /**
     * Registers this class with ChartRegistry under "ProjectChart" and "ProjectControlling".
     */
    @Override
    public void registerChart()
    {
        ChartRegistry.registerChart
            (
                "ProjectChart",
                "ProjectControlling",
                getClass()
            );
    }

    public byte getType()
    {
        return 2;
    }

    /**
     * Same name as chartDocumentType. The terse report definition and the session template are
     * looked up by it.
     */
    public String getTemplateName()
    {
        return "ProjectControlling";
    }

    /**
     * One sample: the application's "ProjectControlling" template.
     */
    @Override
    public DocumentTemplate[] createReportSamples()
    {
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate("ProjectControlling");

        return samples;
    }

    /**
     * Accumulator for one row of categoriesMap. In "O" rows estimatedTime and actualTime are
     * hours. In "I" rows actualTime carries the invoiced amount. In "X" rows estimatedTime carries
     * actual expense, actualTime carries invoiced revenue, and the expense and earnings fields
     * hold budget figures from putCostLine.
     */
    private class JobTimes
    {
        private double estimatedTime;
        private double actualTime;
        private double estimatedExpense;
        private double estimatedEarnings;

        public double getEstimatedTime()
        {
            return this.estimatedTime;
        }

        /**
         * Expense and earnings keep their Java default of 0.0.
         */
        private JobTimes( double estimatedTime, double actualTime )
        {
            this.setEstimatedTime( estimatedTime );
            this.setActualTime( actualTime );
        }

        private JobTimes
        (
            double estimatedTime, double actualTime, double estimatedExpense, double estimatedEarnings
        )
        {
            this.setEstimatedTime( estimatedTime );
            this.setActualTime( actualTime );
            this.setEstimatedExpense( estimatedExpense );
            this.setEstimatedEarnings( estimatedEarnings );
        }

        public void setEstimatedTime( double estimatedTime )
        {
            this.estimatedTime = estimatedTime;
        }

        public double getActualTime()
        {
            return this.actualTime; 
        }

        public void setActualTime( double actualTime )
        {
            this.actualTime = actualTime;
        }

        public double getEstimatedExpense()
        {
            return this.estimatedExpense;
        }

        public void setEstimatedExpense( double estimatedExpense )
        {
            this.estimatedExpense = estimatedExpense;
        }

        /**
         * Adds all four fields of temp into this object; temp itself is left unchanged.
         */
        public void add( JobTimes temp )
        {
            this.estimatedTime = this.estimatedTime + temp.getEstimatedTime();
            this.actualTime = this.actualTime + temp.getActualTime();
            this.estimatedExpense = this.estimatedExpense + temp.getEstimatedExpense();
            this.estimatedEarnings = this.estimatedEarnings + temp.getEstimatedEarnings();
        }

        public double getEstimatedEarnings()
        {
            return this.estimatedEarnings;
        }

        public void setEstimatedEarnings( double estimatedEarnings ) 
        {
            this.estimatedEarnings = estimatedEarnings;
        }
    }

    @Override
    public boolean isDesigneableReport()
    {
        return true;
    }
    
    /**
     * Registers the row template under getTemplateName only when the application has none yet.
     * Each put line describes one field, and its FieldName must match the names the layout methods
     * set on the rows. A DuplicateValueException is logged and no template is added.
     */
    @Override
    public void createSessionTemplates(Application application)
    {
        if (application.getTemplate(getTemplateName()) == null)
        {
            try
            {
                DocumentHelper dh = new DocumentHelper();
                dh.put( "DocumentType=" + getTemplateName() );
                dh.put( "FieldName=Category IsKey=0 Type=STRING Descriptive=0") ;

                dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0") ;
                dh.put( "FieldName=ActualTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=ActualHourlyPriceExternal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
                dh.put( "FieldName=ActualRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
                dh.put( "FieldName=ActualHourlyPriceInternal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
                dh.put( "FieldName=ActualExpense IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
                dh.put( "FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=EstimatedHourlyPriceExternal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
                dh.put( "FieldName=EstimatedRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
                dh.put( "FieldName=EstimatedHourlyPriceInternal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
                dh.put( "FieldName=EstimatedExpense IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
                dh.put( "FieldName=DivergenceTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=DivergenceRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
                dh.put( "FieldName=DivergenceExpense IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );

                Document template = dh.getDocument(application);
                // The template is passed through createChartTemplate and added as a session
                // template under "Default".
                Templates.addSessionTemplate(application, "Default", createChartTemplate(template) );
            }
            catch (DuplicateValueException ex)
            {
                application.log(ex);
            }
        }
    }
    
    /**
     * Does nothing; the row template comes only from createSessionTemplates.
     */
    @Override
    public void createGlobalTemplates()
    {
    }
}
