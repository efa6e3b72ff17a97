/*
 * Builds a grouped project completion and budget report with one line per top-level project.
 * evaluate takes projects from the chart input filter, or else queries root projects with
 * TypeCommision "Festpreis" in an active workflow state. It sorts them, reads the view bounds and
 * the standard calendar's hours per day, and has fillReportDocuments build the lines through
 * getLine. The lines are rendered through a report definition into files in the chart result.
 * evaluate sets workingHoursDay before fillReportDocuments runs, and getLine reads it, so that
 * call order matters.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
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
import de.norvovex.charts.ResultChartFilter;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProjectCompletionAndBudget_Grouped extends AbstractReportBasedChart {

    /**
     * Document type of every report line; getLine and createSessionTemplates repeat the same
     * literal, so all three must stay equal.
     */
    private static final String chartDocumentType = "Report_ProjectCompletionAndBudget_Grouped";

    /**
     * Set by every evaluate call before any line is built and always kept positive there.
     */
    private double workingHoursDay = 8;


    public ProjectCompletionAndBudget_Grouped() {
    }


    /**
     * Registers the session template right away, so report line documents can be created from the
     * first evaluate call.
     */
    public ProjectCompletionAndBudget_Grouped( Application application ) {
        
        super( application, "ProjectCompletionAndBudget_Grouped" );
        
        createSessionTemplates( application );
    }


    /**
     * Returns true whenever at least one report line exists, even if rendering then fails and
     * marks the result invalid; returns false only when no line was produced, with the message "No
     * data found".
     */
    public boolean evaluate( Document chartParameters, ChartResult cr ) {

        Projectile projectile = application.getComponentOfType( Projectile.class );
        
        ChartInputDataFilter inputDataFilter = new ChartInputDataFilter(
            application,
            new ResultChartFilter( application ),
            application.fullname( "./config/charts/AssessmentChart.xml" ) );
        
        Map<String, CollectionDocument> sourceData =
          inputDataFilter.getSourceData( chartParameters );
        
        CollectionDocument projects = sourceData.get( "Project" );

        // Fallback when the input filter supplies no Project collection: query the projects
        // directly instead.
        if ( projects == null ) {

            ProjectWorkflowConfig pwc =
                application.getComponentOfType( ProjectWorkflowConfig.class );
            Collection activeStates = pwc.getActiveStates();
            
            Query q = new Query();
            
            q.setDocumentType( "Project" );
            // An empty ParentProject restricts the query to projects without a parent.
            q.add( Query.exp( "ParentProject", "=", new Value("") ) );
            q.add( Query.exp( "TypeCommision", "=", new Value("Festpreis") ) );
            
            // One expression per active state, all put into a single grouped expression added to
            // the query; an empty state collection yields an empty group.
            QueryExpression[] actExps = new QueryExpression[ activeStates.size() ];
            
            int x = 0;
            for ( Iterator i = activeStates.iterator(); i.hasNext(); ) {
                
                QueryExpression exp = new QueryExpression(
                    Query.exp( "Active", "=", (Value) i.next() ) );
                
                actExps[ x++ ] = exp;
            }
            
            q.add( new QueryExpression( false, actExps ) );
            
            projects = application.performQuery( q );
        }
        
        // sort by descriptive sorting
        
        projects.sort( application.getDescriptiveSorting() );

        // A null bound stands for an open start or end of the view.
        DateTime pointOfReference = null; 
        if ( !chartParameters.getValue( "Start" ).isNull() ) {
            pointOfReference = chartParameters.dateValue( "Start" );
        }

        DateTime endOfView = null; 
        if ( !chartParameters.getValue( "End" ).isNull() ) {
            endOfView = chartParameters.dateValue( "End" );
        }
        

        // get default calendar for fixed estimation

        Calendar calendar = projectile.getStandardCalendar();
        
        // Falls back to 8 hours when there is no standard calendar; the check below also replaces
        // a zero or negative calendar value with 8, so calculateFigures never gets a non-positive
        // day length.
        double workingHoursDay_ = 8;
        if ( calendar != null ) {
            workingHoursDay_ = calendar.getWorkingHoursDay();
        }

        this.workingHoursDay = workingHoursDay_;
        if ( this.workingHoursDay <= 0 ) this.workingHoursDay = 8;


        CollectionDocument reportData = fillReportDocuments( 
           projects,  pointOfReference, endOfView );

        ReportDefinition reportDef = getReportDefinition( chartDocumentType,
                                                          this.chartParameters );
                                                          
        
        // Check if report data is given

        if ( reportData.getDocumentCount() > 0 ) {
            
            // The first line's template stands for all lines, since getLine creates every line
            // from the same document type.
            Document doc = reportData.getDocument( 0 );
            DocumentTemplate template = doc.getTemplate();
            if ( template == null ) {

                // Provide session template if application has no template

                template = createChartTemplate( doc );
            }            
            
            reportDef.setTemplate( template );


            // The Display parameter picks the format; CHART is mapped back to DEFAULT, and an
            // unknown name raises ClassNotFoundException, which is logged and also leaves DEFAULT.
            OutputFormat outputFormat = OutputFormat.DEFAULT;
            try {

                if ( !chartParameters.getValue( "Display" ).isNull() ) {

                    outputFormat = OutputFormat.forName( chartParameters.stringValue( "Display" ) );

                    // OutputFormat.CHART is not a valid output format in this context, so set
                    // default output format

                    if ( outputFormat == OutputFormat.CHART ) {
                        outputFormat = OutputFormat.DEFAULT;
                    }
                }
            } catch (ClassNotFoundException e) {

                application.log( e );
                outputFormat = OutputFormat.DEFAULT;
            }


            // Generated files go into the first downloadable chart directory returned.
            String[] files = application.getDownloadableDirectories( "./charts", "$charts", true );

            String chartOutputDirectoy = files[0];

            String urlBase = null;

            // Servlet applications supply their own URL; otherwise the ApplicationURL system
            // property is turned into a string.
            if ( application instanceof ServletApplication ) {

                urlBase = ((ServletApplication) application).getServletURL();

            } else {

                urlBase = "" + application.getSystemProperty( "ApplicationURL" );
            }

            try {

                Report report =
                   Report.createReport( reportDef, reportData, outputFormat,
                                             urlBase, chartParameters );

                // The footer is rebuilt with the default parameter info first, followed by the
                // evaluated content of any existing footer, and then replaces the old footer.
                TokenStream out = new TokenStream();

                ChartUtils.createDefaultParameterInfo( this ).format( application, out );

                Block footer = report.getReportFooter();

                if ( footer != null ) {

                    footer.evaluate( null ).flush( out );
                }

                report.setReportFooter( out );

                // Files produced by generate are added to the chart result only if no exception
                // occurs.
                cr.addFiles( report.generate( chartOutputDirectoy ) );

            } catch (ParseException e) {

                // Each exception type below is handled alike: logged, result marked invalid and
                // its message passed on, while evaluate still returns true.
                application.log( e );

                cr.setValid( false );

                cr.setErrorMessage(
                    new LocalizedString( null, e.getMessage() ) );

            } catch (ApplicationException e) {

                application.log( e );

                cr.setValid( false );

                cr.setErrorMessage(
                    new LocalizedString( null, e.getMessage() ) );

            } catch (IOException e) {

                application.log( e );

                cr.setValid( false );

                cr.setErrorMessage(
                    new LocalizedString( null, e.getMessage() ) );

            } catch (BaseException e) {

                application.log( e );

                cr.setValid( false );

                cr.setErrorMessage(
                    new LocalizedString( null, e.getMessage() ) );
            }            

            return true;
        }

        cr.setValid( false );

        cr.setErrorMessage(
            new LocalizedString( "System", "No data found" ) );

        return false;
    }
    
    
    
    
    
    /**
     * Creates one report line for each top project of the given projects,
     * sorted by estimation date.
     *
     * @param projects Project collection to evaluate
     * @param pointOfReference Start of the view or null
     * @param endOfView End of the view or null
     * @return Report documents
     */
    protected CollectionDocument fillReportDocuments( CollectionDocument projects, 
                                                      DateTime pointOfReference, 
                                                      DateTime endOfView ) {
    
        // Lines are built only for the top projects derived from the input, not for every project
        // passed in.
        CollectionDocument topProjects = projectile.getTopProjects( projects );
        
        
        CollectionDocument result = new CollectionDocumentImpl( application );
        
        for ( int p = 0; p < topProjects.getDocumentCount(); p++ ) {
        
           Document topProjectDoc = topProjects.getDocument( p );
 
           Document lineDoc = getLine( topProjectDoc, endOfView );
 
           result.addDocument( lineDoc );
        }
 
            
        // Sort by estimation date
 
        Sorting s = new Sorting( application );
        // The flag is the opposite of the one getLine uses on ReportDate, where index 0 is taken
        // as the latest state.
        s.sort( "EstimationDate", true );
        result.sort( s.getComparator( application ) );

        return result;
    }    
    
    
    
    /**
     * Builds the report line for one project from its state documents: a line for the latest
     * estimation, plus an earlier comparison line used as the previous point when figures are
     * computed. The endOfView argument is not read.
     */
    private Document getLine( Document projectDoc, DateTime endOfView ) {
        
        // States holds links to the project's state documents, which are loaded one by one below.
        ValueList states = projectDoc.collectionValue( "States" );
        
        
        CollectionDocument statesCD = new CollectionDocumentImpl( application );

    
        for ( int i = 0; i < states.size(); i++ ) {
            
            // get doc
            
            DocumentLink link = states.get( i ).documentLinkValue();
            // Access control is switched off on the link, so states load whatever the current
            // rights; an AccessException skips the state silently, a DatastoreException is logged
            // and skipped, and a null document is ignored.
            link.setAccessControl( false );
            try {
                Document stateDoc =
                    application.getDocument( link );
                
                if ( stateDoc != null ) {
                    statesCD.addDocument( stateDoc );
                }
            } catch ( AccessException e ) {
            } catch ( DatastoreException e ) {
                application.log(e);
            }
        }
        
        
        Sorting s = new Sorting( application );
        // Sorted so that index 0 is the state treated as the latest one.
        s.sort( "ReportDate", false );
        statesCD.sort( s.getComparator( application ) );
        
        // use last state
        
        Document lineDoc1 = null;  // Linie des i2m vor dem letzten i2m
        // lineDoc2 is always created and returned; lineDoc1 exists only when the project has
        // states and serves as its previous point.
        Document lineDoc2 = application.create( "Report_ProjectCompletionAndBudget_Grouped" ); // Linie des letzten i2m
        
     
        if ( statesCD.getDocumentCount() > 0 ) {
        
            Document lastStateDoc = statesCD.getDocument( 0 );
        
            DateTime estimationDate = lastStateDoc.dateValue( "ReportDate" );
            
            // get max date name
            
            int max = statesCD.getDocumentCount();
        
            lineDoc2.setValue( "Project", 
                              new Value( projectDoc.createDocumentLink() ) );
            
            // The number is the count of states, e.g. three states give "3. " followed by the
            // Estimation caption.
            lineDoc2.setValue( "DateName", "" + max + ". " +
                               application.getCaption( "Chart", "Estimation" ) );
            lineDoc2.setValue( "EstimationDate", estimationDate  );        

            lineDoc2.setValue( "CompletionPercent", 
                               lastStateDoc.getValue( "State" ) );
         
            // look if estimation was updated in last month
            
            DateTime endOfLastMonth = new DateTime();
            // Day 1 of the current month minus one day gives the last day of the previous month,
            // e.g. any day in March yields the last day of February.
            endOfLastMonth.setMidnight( false );
            endOfLastMonth.set( java.util.Calendar.DATE, 1 );
            endOfLastMonth.add( java.util.Calendar.DATE, -1 );
            
            // A report date earlier than the last day of the month before the current one counts
            // as late.
            if ( estimationDate.compare( endOfLastMonth ) < 0 ) {
                
                // Last estimation is not up to date
                
                lineDoc2.setValue( "LastEstimationOnTime", false );
            } else {
                
                lineDoc2.setValue( "LastEstimationOnTime", true );
            }
            
            DateTime today = new DateTime();
            
            // A copy, so moving this bound leaves endOfLastMonth unchanged.
            DateTime endOfMonthBeforeLastMonth = new DateTime( endOfLastMonth );
            
            // Only a report date not after today moves the comparison bound back one more month,
            // to the end of the month before last.
            if ( estimationDate.compare( today ) <= 0 ) {
               
                endOfMonthBeforeLastMonth.add( java.util.Calendar.MONTH, -1 );
            }
            
            // With a single state this default equals the bound, so the check below (strictly less
            // than) fails and the bound-date branch is taken.
            DateTime lastButOneEstimationDate =
                new DateTime( endOfMonthBeforeLastMonth );
            
            Document lastButOneStateDoc = null;
            
            if ( statesCD.getDocumentCount() > 1 ) {
            
                lastButOneStateDoc = statesCD.getDocument( 1 );

                lastButOneEstimationDate =
                    lastButOneStateDoc.dateValue( "ReportDate" );
            }
            
            // A later second-newest state becomes the comparison line with its own percent;
            // otherwise the line sits on the bound date and has no CompletionPercent.
            if ( endOfMonthBeforeLastMonth.compare( lastButOneEstimationDate ) < 0 ) {

                // Last but one estimation is after the end of the month before last one.
               
                lineDoc1 = application.create( "Report_ProjectCompletionAndBudget_Grouped" );
            
                lineDoc1.setValue( "Project", 
                                   new Value( projectDoc.createDocumentLink() ) );
            
                lineDoc1.setValue( "EstimationDate", lastButOneEstimationDate );
                if ( lastButOneStateDoc != null ) {
                    lineDoc1.setValue( "CompletionPercent", 
                                       lastButOneStateDoc.getValue( "State" ) );
                }
                    
            } else {

                // Otherwise use the end of the month before last one
               
                lineDoc1 = application.create( "Report_ProjectCompletionAndBudget_Grouped" );
            
                lineDoc1.setValue( "Project", 
                                  new Value( projectDoc.createDocumentLink() ) );
            
                lineDoc1.setValue( "EstimationDate", endOfMonthBeforeLastMonth );           
            }
        } else {

            // No states: the line sits at the planned project begin with 0 percent and counts as
            // not on time; lineDoc1 stays null, so the figures below have no previous point.
            DateTime projectBegin = projectDoc.dateValue( "ProjectBeginDatePlanning" );
            
            lineDoc2.setValue( "Project", 
                              new Value( projectDoc.createDocumentLink() ) );
            
            lineDoc2.setValue( "DateName", 
               application.getCaption( "Chart", "Project Begins" ) );
            
            lineDoc2.setValue( "EstimationDate", projectBegin );        

            lineDoc2.setValue( "CompletionPercent", 0.0 );
            
            lineDoc2.setValue( "LastEstimationOnTime", false );
        }
        
        // Cache and counted travel set are new for each project and shared by both
        // calculateFigures calls below, so what the first call records carries into the second.
        TimeTrackingCache reportContextTrackingCache = new TimeTrackingCache();
        
        Set countedTravels = new HashSet();
                
        double effort = 0;
        
        // These locals shadow the fields and take the application from the project document
        // itself.
        Application application = projectDoc.getApplication();
        Projectile projectile =
           application.getComponentOfType( Projectile.class );
        

        try {
            // Effort stays 0 if the job cost lookup fails; the error is only logged.
            Project projectUtil = new Project( projectDoc );
            effort =
                projectUtil.getJobCost( true, null, null, projectile.getComputationCache() );
        } catch (DatastoreException e) {
            application.log( e );
        }
        double offerAmount = 
            ProjectCompletionAndBudget_Periodic.getOfferAmount( projectDoc );
        // Travel expenses without period bounds, counted with their own new set, apart from
        // countedTravels.
        double totalTravelCost = 
            ProjectCompletionAndBudget_Periodic.getTravelExpenses( 
                projectDoc,  null,  null, new HashSet() );
        
        // calculate last but one document
        
        if ( lineDoc1 != null ) {
            // Must run before lineDoc2 is computed, because the result is passed in below as the
            // previous line.
            lineDoc1 = 
                ProjectCompletionAndBudget_Periodic.calculateFigures( 
                    null, // first  
                    lineDoc1, // this
                    workingHoursDay, 
                    effort,
                    offerAmount,
                    totalTravelCost,
                    reportContextTrackingCache,
                    countedTravels, null);
        }
        
        lineDoc2 = 
            ProjectCompletionAndBudget_Periodic.calculateFigures( 
                lineDoc1, // previous  
                lineDoc2, // this
                workingHoursDay, 
                effort,
                offerAmount,
                totalTravelCost,
                reportContextTrackingCache,
                countedTravels, null);

        // Only the latest line reaches the report; lineDoc1 only feeds the figures of this one.
        return lineDoc2;
    }    
    
    
    /**
     * Registers this class under the AssessmentChart component with its subcomponent name.
     */
    @Override
    public void registerChart() {

        ChartRegistry.registerChart(
             "AssessmentChart", //componentName,
             "ProjectCompletionAndBudget_Grouped", //subComponentName,
             getClass()
           );
    }

    
    public byte getType() {

        return 2;
    }

    
    @Override
    public DocumentTemplate[] createReportSamples() {
        
        DocumentTemplate[] samples = new DocumentTemplate[1];
        
        samples[ 0 ] = application.getTemplate( chartDocumentType );
        return samples;
    }
    
    @Override
    public boolean isDesigneableReport() {

        return true;
    }
    
    @Override
    public void createGlobalTemplates() {
    
        // nothing to do...
    }
    

    
    /**
     * Defines the report line type only when the application has no template for it yet, and adds
     * it as the session template named "Default"; a DuplicateValueException is logged and no
     * template is added.
     */
    @Override
    public void createSessionTemplates( Application application ) {
        
        if ( application.getTemplate( chartDocumentType ) == null ) {

            try {
                DocumentHelper dh = new DocumentHelper();
                
                dh.put( "DocumentType=Report_ProjectCompletionAndBudget_Grouped" );
                dh.put( "FieldName=Project Type=DOCUMENT_LINK AllowedDocumentType=Project" );
                dh.put( "FieldName=DateName Type=STRING" );
                dh.put( "FieldName=EstimationDate Type=DATE" );
                dh.put( "FieldName=TargetEffortContractual Type=FLOAT Precision=2" );
                dh.put( "FieldName=SpentEffortSinceLastEstimation Type=FLOAT Precision=2" );
                dh.put( "FieldName=SpentEffortCumulated Type=FLOAT Precision=2" );
                dh.put( "FieldName=RemainingEffortEstimated Type=FLOAT Precision=2" );
                dh.put( "FieldName=TotalEffortSpentAndRest Type=FLOAT Precision=2" );
                dh.put( "FieldName=OverrunFactor Type=FLOAT Precision=2" );
                dh.put( "FieldName=CompletionPercent Type=FLOAT Precision=2" );
                dh.put( "FieldName=CompletionProgress Type=FLOAT Precision=2" );
                dh.put( "FieldName=CompletionPercentLinear Type=FLOAT Precision=2" );
                dh.put( "FieldName=RevenueSinceLastEstimation Type=FLOAT SubType=MONEY" );
                dh.put( "FieldName=RevenueCumulated Type=FLOAT SubType=MONEY" );
                dh.put( "FieldName=TravelExpensesSinceLastEstimation Type=FLOAT SubType=MONEY" );
                dh.put( "FieldName=TravelExpensesCumulated Type=FLOAT SubType=MONEY" );
                dh.put( "FieldName=RemainingTravelBudget Type=FLOAT SubType=MONEY" );
                dh.put( "FieldName=TravelExpensesSpent Type=FLOAT Precision=2" );
                dh.put( "FieldName=TravelExpensesOverrunFactor Type=FLOAT Precision=2" );
                dh.put( "FieldName=LastEstimationOnTime Type=BOOLEAN" );
                
                Document templateDef = dh.getDocument( application );
                Templates.addSessionTemplate(
                   application,
                   "Default",
                   createChartTemplate( templateDef ) );
            } catch (DuplicateValueException e) {

                application.log( e );
            }            
        }
    }
}
