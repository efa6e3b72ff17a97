/*
 * Builds a tabular assessment report for each top-level project, showing how completion, effort,
 * revenue and travel spending develop over time. evaluate selects the projects and calls
 * fillHeaderData and fillReportDocuments, which both start from the same top-project list, so
 * their arrays line up by index; each pair becomes a header report plus a data report inside one
 * CompoundReport. getLines builds the dated rows (project end, stored estimations, month ends) and
 * sorts them by date. It then passes each row together with its predecessor to calculateFigures,
 * so cumulative values carry from row to row. getLineForProject runs the same code to compute one
 * row against the project's latest stored state.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.J;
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
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ResultChartFilter;
import de.norvovex.consolidator.LastEstimation;
import de.norvovex.consolidator.TimeTrackingConsolidator;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.QueryUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Calculate figures for the completion percentage of a project, 
 * plus financial figures like budget and estimated earnings
 */
public class ProjectCompletionAndBudget_Periodic extends AbstractReportBasedChart
{
    /**
     * Document type of the seven name/revenue lines built by fillHeaderData; createTemplate
     * registers its template together with the chart template.
     */
    public static final String infoDocumentType  = "Report_ProjectCompletionAndBudget_Header";
    /**
     * Document type of the dated rows produced by getLines; its template carries every figure that
     * calculateFigures writes.
     */
    public static final String chartDocumentType = "Report_ProjectCompletionAndBudget_Periodic"; 

    
    /**
     * Hours per working day that fillReportDocuments passes to getLines; calculateFigures divides
     * remaining hours by it to fill RemainingEffortEstimatedPT.
     */
    private double workingHoursDay = 8.0;
    
    

    public ProjectCompletionAndBudget_Periodic()
    {
    }


    /**
     * Registers the session templates right away, so the document types exist before evaluate or
     * getLines call application.create with them.
     */
    public ProjectCompletionAndBudget_Periodic( Application application )
    {
        super( application, "ProjectCompletionAndBudget_Periodic" );

        createSessionTemplates( application );
    }

    
    /**
     * Registers two session templates under "Default", one for the header document type and one
     * for the periodic chart type, but only when no template exists yet for the chart type. The
     * header template holds a name, a money amount and a hidden project link. The chart template
     * lists every field that calculateFigures may fill, plus fields such as Employee and
     * ReportDate that it copies from the previous row. A DuplicateValueException from either
     * helper is logged, and registration stops at that point.
     */
    public static void createTemplate( Application application, String chartDocumentType, String infoDocumentType )
    {
        if ( application.getTemplate( chartDocumentType ) == null )
        {
            try
            {
                DocumentHelper dh = new DocumentHelper();
                dh.put( "DocumentType=" + infoDocumentType );
                dh.put( "FieldName=Name Type=STRING" );
                dh.put( "FieldName=Revenue Type=FLOAT SubType=MONEY" );
                dh.put( "FieldName=Project Type=DOCUMENT_LINK AllowedDocumentType=Project Visible=0" );
                Document template = dh.getDocument( application );
                Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );

                dh = new DocumentHelper();
                dh.put( "DocumentType=" + chartDocumentType );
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
                
                dh.put( "FieldName=Project Type=DOCUMENT_LINK AllowedDocumentType=Project" );
                dh.put( "FieldName=MACompletionPER Type=FLOAT Precision=2" );
                dh.put( "FieldName=PLCompletionPER Type=FLOAT Precision=2" );
                dh.put( "FieldName=RemainingEffortEstimatedH Type=FLOAT Precision=2" );
                dh.put( "FieldName=RemainingEffortEstimatedPT Type=FLOAT Precision=2" );
                dh.put( "FieldName=RemainingQuota Type=FLOAT Precision=2" );
                dh.put( "FieldName=Employee Type=DOCUMENT_LINK AllowedDocumentType=Employee" );
                dh.put( "FieldName=ReportDate Type=DATE" );
                dh.put( "FieldName=DateLastEstimation Type=DATE" );
                dh.put( "FieldName=CreationDate Type=DATETIME" );
                
                dh.put( "FieldName=PreviousCompletionPercent Type=FLOAT Precision=2" );
                dh.put( "FieldName=PreviousRevenueCumulated Type=FLOAT Visible=0" );
                template = dh.getDocument( application );
                Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
            }
            catch ( DuplicateValueException ex )
            {
                application.log( ex );
            }
        }
    }


    /**
     * Runs the whole report: it resolves the projects, derives dated rows and header lines for
     * each top project, builds paired report definitions, and renders them into one compound
     * report whose files are added to result. Failures while rendering are logged and reported
     * through result.setValid(false) and an error message, yet the method still returns true.
     */
    public boolean evaluate( Document parameters, ChartResult result )
    {
        final Projectile projectile = application.getComponentOfType( Projectile.class );
        
        ChartInputDataFilter filter = new ChartInputDataFilter( application, new ResultChartFilter( application ), Fullname.fullname( "./config/charts/AssessmentChart.xml" ) );
        Map<String,CollectionDocument> data = filter.getSourceData( parameters );
        // Projects come from the chart's input filter first; the query below is used only when the
        // filter supplies no "Project" collection.
        CollectionDocument projects = data.get( "Project" );
        if ( projects == null )
        {
            // default: active fixed price top level projects
            ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );
            Collection activeStates = projectWorkflowConfig.getActiveStates();

            Query query = new Query();
            query.setDocumentType( "Project" );
            query.add( Query.exp( "ParentProject", "=", new Value( "" ) ) );
            query.add( Query.exp( "TypeCommision", "=", new Value( "Festpreis" ) ) );

            // Builds one equality expression per workflow active state and combines them in a
            // single group expression; the array length matches the number of states exactly.
            QueryExpression[] activeExp = new QueryExpression[ activeStates.size() ];
            int expIndex = 0;
            for ( Iterator iterator = activeStates.iterator(); iterator.hasNext(); )
            {
                activeExp[ expIndex ] = new QueryExpression( Query.exp( "Active", "=", (Value) iterator.next() ) );
                expIndex++;
            }
            query.add( new QueryExpression( false, activeExp ) );
            projects = application.performQuery( query );
        }
        // Sorting here fixes the order of the top projects, and therefore the order of the report
        // pairs in the output.
        projects.sort( application.getDescriptiveSorting() );

    	DateTime begin = null;  // set null if not specified
        // Start and End are optional; a null value makes getLines derive the range from the
        // project's planned and tracked dates.
        if ( !parameters.getValue( "Start" ).isNull() )
        {
            begin = parameters.dateValue( "Start" );
        }
        
        DateTime end = null;
        if ( !parameters.getValue( "End" ).isNull() )
        {
            end = parameters.dateValue( "End" );
        }
        
        // Working hours day
        
		Calendar calendar = projectile.getStandardCalendar();
		// Uses the standard calendar's hours per day, falling back to 8.0 when there is no
		// calendar or it reports zero or a negative value.
		double workingHoursDay = 8.0;
		if ( calendar != null )
		{
			workingHoursDay = calendar.getWorkingHoursDay();
		}
		if ( workingHoursDay <= 0.0 )
		{
			workingHoursDay = 8.0;
		}
		
		// Fill document collections
		
		CollectionDocument[] headerData = fillHeaderData(projects);
		// Both arrays are built from projectile.getTopProjects on the same collection, so index i
		// in headerData and in reportData refers to the same top project.
		CollectionDocument[] reportData = fillReportDocuments( projects, begin, end );
		
		
		
		// Loop length comes from reportData alone; this relies on headerData having the same
		// length, which holds because both are built from the same top-project list.
		int max = reportData.length;
		ReportDefinition[] reportDefinitionHeader = new ReportDefinition[max];
		ReportDefinition[] reportDefinition = new ReportDefinition[max];
		for ( int i = 0; i < max; i++ )
		{
			reportDefinition[i] = getReportDefinition( chartDocumentType, chartParameters );
			String titleHeader = application.getCaption( "Chart", "Project Completion" );
			String title = application.getCaption( "Chart", "Project Completion and Budgets" );
			// The project name for both titles is taken from the Project link on the first row;
			// with no rows, the titles keep only the bare captions.
			if ( reportData[i].getDocumentCount() > 0 )
			{
				Document line = reportData[i].getDocument( 0 );
				String projectName = "";
				if ( !line.getValue( "Project" ).isNull() )
				{
					projectName = application.getCaption( line.documentLinkValue( "Project" ) );
				}
				titleHeader += ": " + projectName;
				
				title += ": " + projectName;

				// Prefers the row's own template and builds one from the row document only when it
				// has none, so the report columns match the actual fields.
				DocumentTemplate template = line.getTemplate();
				if ( template == null )
				{
					template = createChartTemplate( line );
				}
				reportDefinition[i].setTemplate( template );
			}
			reportDefinition[i].setTitle( title );

			// The header report is deliberately shown without totals, since summing primary,
			// secondary and total revenue together with the surcharges would count the same
			// amounts more than once.
			reportDefinitionHeader[i] = getReportDefinition( infoDocumentType, chartParameters );
			if ( headerData[i].getDocumentCount() > 0 )
			{
				Document line = headerData[i].getDocument( 0 );
				DocumentTemplate template = line.getTemplate();
				if ( template == null )
				{
					template = createChartTemplate( line );
				}
				reportDefinitionHeader[i].setTemplate( template );
			}
			reportDefinitionHeader[i].setTitle( titleHeader );
			reportDefinitionHeader[i].setShowTotals(ShowSums.NONE);
		}
		
		// Output

		OutputFormat format = OutputFormat.DEFAULT;
		try
		{
			if ( !parameters.getValue( "Display" ).isNull() )
			{
				format = OutputFormat.forName( parameters.stringValue( "Display" ) );
				// A request for CHART output falls back to DEFAULT, because this chart produces
				// only tabular reports; an unknown format name also ends in DEFAULT through the
				// catch below.
				if ( format == OutputFormat.CHART )
				{
					format = OutputFormat.DEFAULT;
				}
			}
		}
		catch ( ClassNotFoundException ex )
		{
			application.log( ex );
			format = OutputFormat.DEFAULT;
		}

		// Files are written to the first downloadable directory returned for the charts path.
		String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
		String outputDirectory = fileNames[ 0 ];
		String urlBase = null;
		// A servlet application supplies its own URL for links in the output; otherwise the
		// ApplicationURL system property is used, turned into a string even when it is null.
		if ( application instanceof ServletApplication )
		{
			urlBase = ( ( ServletApplication ) application ).getServletURL();
		}
		else
		{
			urlBase = "" + application.getSystemProperty( "ApplicationURL" );
		}

		try
		{
			String title = null;
			// The overall title appears only when ShowTitle is both present and true; otherwise
			// the compound report gets a null title.
			if ( parameters.hasValue( "ShowTitle" ) && parameters.booleanValue( "ShowTitle" ) )
			{
				title = application.getCaption( "Document", getName() );
			}
			CompoundReport compoundReport = new CompoundReport( title );
			compoundReport.setSinglePagePerReport( parameters.hasValue( "SinglePagePerReport" ) && parameters.booleanValue( "SinglePagePerReport" ) );
			if ( reportData.length > 0 )
			{
				// For each top project, the header report is added first and then its data report,
				// so every project appears as a header followed by its dated rows.
				for ( int reportIndex = 0; reportIndex < reportData.length; reportIndex++ )
				{
					FormatingReport reportHeader = ( FormatingReport ) Report.createReport( reportDefinitionHeader[reportIndex], headerData[reportIndex], format, urlBase, parameters );
					compoundReport.add( reportHeader, true );
					FormatingReport report = ( FormatingReport ) Report.createReport( reportDefinition[reportIndex], reportData[reportIndex], format, urlBase, parameters );
					compoundReport.add( report, false );
				}
				try
				{
					// The footer is rebuilt so that the default parameter info comes first,
					// followed by any footer already defined for the compound report.
					TokenStream parameterInfo = new TokenStream();
					ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
					Block reportFooter = compoundReport.getReportFooter();
					if ( reportFooter != null )
					{
						// The existing footer block is evaluated and flushed into the same token
						// stream, after the parameter info.
						reportFooter.evaluate( null ).flush( parameterInfo );
					}
					compoundReport.setReportFooter( parameterInfo );
				}
				catch ( BaseException ex )
				{
					application.log( ex );
				}
				// Reports are generated only when at least one top project produced rows; with no
				// projects, result gets no files and stays valid.
				result.addFiles( compoundReport.generate( outputDirectory ) );
			}
		}
		catch ( ParseException ex )
		{
			// The three catch blocks handle failures the same way: log the error, mark the result
			// invalid, and pass the exception message on as the error text.
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		catch ( ApplicationException ex )
		{
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		catch ( IOException ex )
		{
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}

        return true;
    }
    
    
    /*
	 * Fills in the primary, secondary and total revenue, the surcharges and the offer amount
	 */
	protected CollectionDocument[] fillHeaderData( CollectionDocument projects )
	{
		// Builds one collection per top project with seven fixed lines, in this order: primary,
		// secondary and total revenue, the three absolute surcharges, and the current net offer
		// amount.
		CollectionDocument topProjects = projectile.getTopProjects( projects );
		int max = topProjects.getDocumentCount();
		CollectionDocument[] result = new CollectionDocument[max];
		
		for ( int p = 0; p < topProjects.getDocumentCount(); p++ )
		{
			Document topProjectDoc = topProjects.getDocument( p );
			new Project(topProjectDoc);
			CollectionDocument lines = new CollectionDocument( application );
			
			Document lineDoc = application.create( infoDocumentType );
			Document lineDoc2 = application.create( infoDocumentType );
			Document lineDoc3 = application.create( infoDocumentType );
			Document lineDoc4 = application.create( infoDocumentType );
			Document lineDoc5 = application.create( infoDocumentType );
			Document lineDoc6 = application.create( infoDocumentType );
			Document lineDoc7 = application.create( infoDocumentType );
			
			lineDoc.setValue( "Name", application.getCaption( "Document", "Primary revenue" ) );
			lineDoc.setValue( "Revenue", topProjectDoc.getValue("RevenuePrim") );
			
			lineDoc2.setValue( "Name", application.getCaption( "Document", "Secondary revenue" ) );
			// Secondary revenue is derived, not stored: total minus primary, e.g. RevenueTotal
			// 120000 and RevenuePrim 100000 give 20000.
			lineDoc2.setValue( "Revenue", topProjectDoc.doubleValue("RevenueTotal") - topProjectDoc.doubleValue("RevenuePrim") );
			
			lineDoc3.setValue( "Name", application.getCaption( "Document", "Total revenue" ) );
			lineDoc3.setValue( "Revenue", topProjectDoc.getValue("RevenueTotal") );
			
			lineDoc4.setValue( "Name", application.getCaption( "Document", "SurchargeFixedPrice" ) );
			lineDoc4.setValue( "Revenue", topProjectDoc.getValue("SurchargeFixedPriceAbs") );
			
			lineDoc5.setValue( "Name", application.getCaption( "Document", "SurchargeRisk" ) );
			lineDoc5.setValue( "Revenue", topProjectDoc.getValue( "SurchargeRiskAbs") );
			
			lineDoc6.setValue( "Name", application.getCaption( "Document", "SurchargeManagement" ) );
			lineDoc6.setValue( "Revenue", topProjectDoc.getValue("SurchargeManagementAbs") );
			
			lineDoc7.setValue( "Name", application.getCaption( "Document", "OfferAmount" ) );
			lineDoc7.setValue( "Revenue", topProjectDoc.doubleValue("CurrentOfferAmountNetto") );
			
			lines.addDocument( lineDoc );
			lines.addDocument( lineDoc2 );
			lines.addDocument( lineDoc3 );
			lines.addDocument( lineDoc4 );
			lines.addDocument( lineDoc5 );
			lines.addDocument( lineDoc6 );
			lines.addDocument( lineDoc7 );
			
			// Each entry shares its index with the matching entry from fillReportDocuments, which
			// evaluate relies on when pairing reports.
			result[p] = lines;
		}
		return result;
	}

    
    
    /**
     * Produces the dated rows for each top project through getLines in non-dialog mode, passing
     * the caller's optional begin and end.
     */
    protected CollectionDocument[] fillReportDocuments( CollectionDocument projects, DateTime begin, DateTime end )
	{
		CollectionDocument topProjects = projectile.getTopProjects( projects );
		int max = topProjects.getDocumentCount();
		CollectionDocument[] result = new CollectionDocument[max];
		for ( int p = 0; p < topProjects.getDocumentCount(); p++ )
		{
			Document topProjectDoc = topProjects.getDocument( p );
			CollectionDocument lines = getLines( topProjectDoc, begin, end, application, chartDocumentType, workingHoursDay, false, null );
			result[p] = lines;
		}
		return result;
	}

    /**
     * @param project
     * @param date
     * @param workingHoursDay
     * @param bookingDate
     * @return collection document with a single line for the given project and date
     */
    public static CollectionDocument getLineForProject( Document project, DateTime date, double workingHoursDay, DateTime bookingDate )
	{
		// Dialog entry point: begin and end are both the given date, so getLines builds a single
		// row and compares it with the latest stored state. bookingDate, when not null, becomes
		// the start of the interval.
		return getLines( project, date, date, project.getApplication(), chartDocumentType, workingHoursDay, true, bookingDate );
	}
    
    
    /**
     * Creates the rows for one project and then computes their figures. In report mode, the rows
     * are the planned project end (preset to 100 percent), one row per stored state with a
     * distinct ReportDate, and one row per month end in the range, all sorted by date. In dialog
     * mode there is one row at end, and the newest state acts as its predecessor.
     */
    private static CollectionDocument getLines( Document projectDoc, DateTime begin, DateTime end, Application application, String chartDocumentType, double workingHoursDay, boolean forDialog, DateTime bookingDate )
    {
        // Holds date strings that already have a row, so that estimation and month-end rows never
        // duplicate the date of an earlier row.
        Set<String> usedDates = new HashSet<String>();

        CollectionDocument lines = new CollectionDocument( application );
        Document lineDoc = application.create( chartDocumentType );
        DateTime projectEnd = projectDoc.dateValue( "ProjectEndDatePlanning" );
        lineDoc.setValue( "Project", new Value( projectDoc.createDocumentLink() ) );
        // The project-end row gets preset 100 percent values, which calculateFigures treats as
        // given instead of computing them.
        if ( !forDialog )
        {
            lineDoc.setValue( "DateName", application.getCaption( "Chart", "Project Ends" ) );
            lineDoc.setValue( "EstimationDate", projectEnd );
            
            // to finish
            lineDoc.setValue( "CompletionPercent", 100.0 );
            lineDoc.setValue( "CompletionPercentLinear", 100.0 );
        }
        else
        {
            lineDoc.setValue( "EstimationDate", end );
        }
        lines.addDocument( lineDoc );

        Document latestState = null;
        if ( forDialog )
        {
        	// get the latest state by its estimation, creation or report date
        	
        	ValueList states = projectDoc.collectionValue( "States" );
            // The newest state is chosen by its EstimationDate, or by CreationDate or ReportDate
            // when the earlier dates are null; states without any of these dates are skipped.
            DateTime latestDate = null;
            for (int i = 0; i < states.size(); i++)
            {
    			try
    			{
        	        DocumentLink link = states.get( i ).documentLinkValue();
        			link.setAccessControl( false );
        	        Document stateDoc = application.getDocument( link );
    				
        			DateTime creationDate = null;
        			
	    			if(J.notNull(stateDoc.getValue( "EstimationDate" )) ){
	    				creationDate = stateDoc.dateValue("EstimationDate");
	    			}
	    			else if(J.notNull(stateDoc.getValue( "CreationDate" ))){
	    				creationDate = stateDoc.dateValue("CreationDate");
	    			}
	    			else if(J.notNull(stateDoc.getValue( "ReportDate" ))){
	    				creationDate = stateDoc.dateValue("ReportDate");
	    			}
    				
	    			if(creationDate!=null){
		    			// Uses >= so that, when two states share the latest date, the one later in
		    			// the States list wins.
		    			if ( latestDate == null || creationDate.compare( latestDate ) >= 0 )
		    			{
		    				latestDate  = creationDate;
		    				latestState = stateDoc;
		    			}
    				}
                    
    			}
    			catch ( AccessException e )
    			{
    				
    			}
    			catch ( DataNotFoundException e )
    			{
    				
    			}
            }
        }
        
        
        if ( !forDialog )
        {
            // Reserves the project end date first, so a state or month end falling on that same
            // day does not add a second row.
            usedDates.add( projectEnd.getDateString() );

            // add one row per estimation
            
            ValueList states = projectDoc.collectionValue( "States" );
            for (int i = 0; i < states.size(); i++)
            {
                // Access control is switched off on the link so that the state can be read
                // regardless of the current user's rights; states that still fail with
                // AccessException are skipped silently.
                DocumentLink link = states.get( i ).documentLinkValue();
                link.setAccessControl( false );
                try {
                    Document stateDoc = application.getDocument( link );
                    DateTime estimationDate = stateDoc.dateValue( "ReportDate" );
                    // Only the first state for a given ReportDate gets a row; later states on the
                    // same day are ignored, but they still use up their number.
                    if (estimationDate != null && !usedDates.contains(estimationDate.getDateString())) {
                        if (stateDoc != null )
                        {
                            lineDoc = application.create( chartDocumentType );
                            lineDoc.setValue( "Project", new Value( projectDoc.createDocumentLink() ) );
                            // Rows are labelled by their position in the States list (i+1), so a
                            // skipped state leaves a gap in the numbering, e.g. 1., 3.
                            lineDoc.setValue( "DateName", "" + (i+1) + ". " + application.getCaption( "Chart", "Estimation" ) );
                            lineDoc.setValue( "EstimationDate", estimationDate );
                            lineDoc.setValue( "CompletionPercent", stateDoc.getValue( "State" ) );

                            lines.addDocument( lineDoc );
                        }
                        usedDates.add( estimationDate.getDateString() );
                    }
                }
                catch ( AccessException ex )
                {
                } catch (DatastoreException ex) {
                    application.log(ex);
                }
            }

            // In report mode, end is always replaced by the planned project end, whatever the
            // caller passed.
            DateTime projectBegin = projectDoc.dateValue( "ProjectBeginDatePlanning" );
            end = projectDoc.dateValue( "ProjectEndDatePlanning" );

            // patch start date and end date
            
            projectDoc.recalculateFigure( "StartTracked", new FigureAgeDefinition( 0.0 ), false, true, true );
            // Both tracked-date figures are recalculated before reading them, so the range below
            // reflects the current time tracking.
            projectDoc.recalculateFigure( "EndTracked", new FigureAgeDefinition( 0.0 ), false, true, true );
            DateTime earliestTrackedTime = projectDoc.dateValue( "StartTracked" );
            DateTime latestTrackedTime = projectDoc.dateValue( "EndTracked" );
            // When no begin was given, the range starts at the earlier of the planned begin and
            // the first tracked time.
            if ( begin == null )
            {
                begin = projectBegin;
                if ( earliestTrackedTime != null && earliestTrackedTime.compare( begin ) < 0 )
                {
                    begin = earliestTrackedTime;
                }
            }
            // If the range would be empty or reversed, the planned project begin is restored as
            // the start.
            if ( end.compare( begin ) <= 0 )
            {
                begin = projectBegin;
            }
            // When time was tracked after the planned end, the range grows to the last day of that
            // month.
            if ( latestTrackedTime != null && end.compare( latestTrackedTime ) < 0 )
            {
                // extend to the end of the month of the latest tracked time
                end = latestTrackedTime;
                // Moves to the last day of the month: day 1, plus one month, minus one day, e.g.
                // 14 March becomes 1 March, then 1 April, then 31 March.
                end.set( java.util.Calendar.DAY_OF_MONTH, 1 );
                end.add( java.util.Calendar.MONTH, 1 );
                end.add( java.util.Calendar.DAY_OF_MONTH, -1 );
            }

            // add one line per month
            
            DateTime rangeDate = new DateTime( begin );
            while ( rangeDate.compare( end ) <= 0 )
            {
                DateTime next = new DateTime( rangeDate );
                next.add( java.util.Calendar.DAY_OF_MONTH, 1 );
                // A day is a month end when the following day is the 1st, e.g. 31 January because
                // 1 February follows; dates already taken by another row are skipped.
                if ( next.get( java.util.Calendar.DAY_OF_MONTH ) == 1 && !usedDates.contains( rangeDate.getDateString() ) )
                {
                    lineDoc = application.create( chartDocumentType );
                    lineDoc.setValue( "Project", new Value( projectDoc.createDocumentLink() ) );
                    lineDoc.setValue( "DateName", application.getCaption( "Chart", "Month End" ) );
                    lineDoc.setValue( "EstimationDate", new Value( rangeDate ) );

                    lines.addDocument( lineDoc );
                    usedDates.add( rangeDate.getDateString() );
                }
                rangeDate.add( java.util.Calendar.DAY_OF_MONTH, 1 );
            }

            Sorting sorting = new Sorting( application );
            sorting.sort( "EstimationDate", true );
            // Sorting ascending by EstimationDate is required because calculateFigures takes each
            // row's predecessor as the earlier point in time for deltas and running totals.
            lines.sort( sorting.getComparator( application ) );
        }
        
        // now calculate the figures
        
        TimeTrackingCache timeTrackingCache = new TimeTrackingCache();

        // Shared by every row of this project, so that a travel overlapping several intervals is
        // counted in the first row that sees it.
        Set countedTravels = new HashSet();
        double effort = 0.0;
        double totalTravelCost = 0.0;
        double offerAmount = 0.0;
        
        Application projectApp = projectDoc.getApplication();
		Projectile projectile = projectApp.getComponentOfType(Projectile.class);
        try
        {
            Project projectUtil = new Project(projectDoc);
			// Job cost of the project; calculateFigures uses it as the revenue base when there is
			// no positive offer amount. It stays 0 if the datastore fails.
			effort = projectUtil.getJobCost( true, null, null, projectile.getComputationCache() );
        }
        catch ( DatastoreException ex )
        {
            projectApp.log( ex );
        }
        
        offerAmount = getOfferAmount( projectDoc );
        
        // Computed over all dates with its own fresh set, so it does not mark any travel as
        // counted for the per-row totals.
        totalTravelCost  = getTravelExpenses( projectDoc, null, null, new HashSet());

        for ( int i = 0; i < lines.getDocumentCount(); i++ )
        {
        	
        	Document prevousLineDoc = null;
        	if(i > 0){
        		prevousLineDoc = lines.getDocument(i-1);
        	}
        	
        	Document currentLineDoc = lines.getDocument(i);
        	
        	// Report rows chain to the previous row (none for the first). The single dialog row
        	// uses the newest state document as predecessor, together with the booking date.
        	if(!forDialog)
        	   currentLineDoc = calculateFigures(prevousLineDoc, currentLineDoc, workingHoursDay, effort, offerAmount, totalTravelCost, timeTrackingCache, countedTravels, null);
        	else
        	   currentLineDoc = calculateFigures(latestState, currentLineDoc, workingHoursDay, effort, offerAmount, totalTravelCost, timeTrackingCache, countedTravels, bookingDate);

        }

        return lines;
    }
    
    /**
     * Fills one row with effort, completion, revenue and travel figures for the interval that ends
     * at the row's EstimationDate, taking deltas and running totals from previousLineDoc when it
     * is given. Preset CompletionPercent or CompletionPercentLinear values take precedence over
     * the computed ones. If the project link cannot be followed, the row is returned unchanged.
     */
    public static Document calculateFigures(Document previousLineDoc, Document lineDoc, double workingHoursDay, double effort, double offerAmount, double totalTravelCost, TimeTrackingCache timeTrackingCache, Set countedTravels, DateTime bookingDate){
    	
		Transaction transaction = lineDoc.getApplication().currentTransaction();
        // Unless the system property is true, the time-tracking consolidator is turned off for the
        // transaction while the figures are computed; the finally block turns it back on in either
        // case.
        if(!Value.toBoolean(System.getProperty("bsm.consolidator.active.completion.estimation", "0")) ){
        	TimeTrackingConsolidator.setActive( false, transaction );    
        }
        
    	try{
    		
            DateTime previousEstDateTime = null;
            if (previousLineDoc != null) {
                // The previous row's date, set to midnight, is the start of the interval for
                // travel expenses; it is a copy, so the previous row's value is left unchanged.
                previousEstDateTime = new DateTime(previousLineDoc.dateValue("EstimationDate"));
                previousEstDateTime.setMidnight(true);
            }
            
            DateTime estDateTime = new DateTime(lineDoc.dateValue("EstimationDate"));
            estDateTime.setMidnight(true);
            // One second before midnight of the estimation day, so intervalEnd covers tracking up
            // to the end of the previous day.
            estDateTime.add(java.util.Calendar.SECOND, -1);    

            Date intervalBegin;
            if ( previousEstDateTime != null )
            {
                 intervalBegin = previousEstDateTime.getTime();
            }else
            	intervalBegin = null;
            
            
            // A booking date, when given, overrides the start taken from the previous row.
            if(bookingDate != null){
            	intervalBegin = bookingDate.getTime();
            }

            // Tracked time up to intervalEnd counts as spent; progress and time tracked from
            // intervalEndInclusive onward count toward the remaining effort.
            final Date intervalEnd              = estDateTime.getTime();
            // endIncl is a separate object set to midnight of the estimation day, so estDateTime
            // keeps the last second of the previous day for getTravelExpenses.
            DateTime endIncl = new DateTime(lineDoc.dateValue("EstimationDate"));
            endIncl.setMidnight(true);
            
            final Date intervalEndInclusive     = endIncl.getTime();
            
            // get project
            Document projectDoc = null;
            try {
                projectDoc = lineDoc.followLink("Project",false);
            }catch (AccessException ex) {
            	
            } catch(DatastoreException ex){
            	
            }
            // Without a readable project no figures can be computed, so the row is returned as it
            // is.
            if ( projectDoc == null )
            {
                return lineDoc;
            }

            // target effort
            double targetEffort = projectDoc.doubleValue("TargetTime");

            // sum up spent effort and remaining effort
            double spentEffortSinceLastEst =  0;
            // These sums add up over all jobs of the project found below.
            double spentEffortCumulated    =  0;
            double remainingEffortEstimated = 0;
            double totalEffort = 0;
            
            if ( previousLineDoc != null )
            {
                // Starting from minus the previous cumulated value turns the sum below into a
                // difference, e.g. previous 120 hours and now 150 give 30 hours since the last
                // row.
                spentEffortSinceLastEst -= previousLineDoc.doubleValue("SpentEffortCumulated");
            }
            de.norvovex.pmkernel.Project projectEntity = new ProjectDocument(projectDoc);

            // Each job adds its tracked time to the spent totals and its reestimated rest to the
            // remaining effort.
            EntityList jobs = projectEntity.findAllJobs();
            for ( int j = 0; j < jobs.size(); j++ )
            {
                Job jobEntity = ( Job ) jobs.getEntity( j );

                // all effort tracked on that job till that time
                
                double allTrackedTime = 0.0d;
                allTrackedTime = jobEntity.findTrackedTime( null, intervalEnd, TimeTrackingCache.NO_CACHE);
                
                double trackedTimeAfter = 0.0d;
                // Time tracked on or after the estimation day; it is added to the remaining effort
                // only as described below.
                trackedTimeAfter = jobEntity.findTrackedTime( intervalEndInclusive, null, TimeTrackingCache.NO_CACHE);
                
                spentEffortSinceLastEst += allTrackedTime;
                spentEffortCumulated    += allTrackedTime;

                // reestimate
                final Progress progress = jobEntity.findProgress( intervalEndInclusive, TimeTrackingCache.NO_CACHE );
                // Remaining effort for a job is counted only when there is a progress entry with a
                // time to completion at the estimation day.
                if ( progress != null )
                {
                    double remainingTimeJob = 0;
                    Double temp = progress.getTimeToCompletion();
                    if ( temp != null )
                    {
                        remainingTimeJob = temp.doubleValue();
                        remainingEffortEstimated += remainingTimeJob;
                        // When a last estimation exists up to intervalEnd, time tracked afterwards
                        // is not added on top of the time to completion.
                        LastEstimation lastEstimate = jobEntity.findLastEstimation( intervalEnd, true, TimeTrackingCache.NO_CACHE );
                        if(lastEstimate != null){
                        	trackedTimeAfter = 0.0d;
                        }
                        
                        remainingEffortEstimated += trackedTimeAfter;
                    }
                }
            }
            // Total forecast effort, e.g. 150 hours spent plus 50 remaining gives 200.
            totalEffort = spentEffortCumulated + remainingEffortEstimated;
            
            // overrun factor
            double div = 0;
            div = spentEffortCumulated + remainingEffortEstimated;
            double overrun = 1.0;
            // Forecast total over contractual target, e.g. 200 over 160 gives 1.25; with a zero
            // target the factor stays 1.0.
            if ( targetEffort != 0 )
            {
                overrun = totalEffort / targetEffort;
            }
            
            
            // completion percentage (a preset value overrides the calculation)
            
            double completion = 0.0;
            // Rows with a preset value, such as the project end at 100 or a stored state's State,
            // keep it instead of the calculation below.
            if ( !lineDoc.getValue( "CompletionPercent" ).isNull() )
            {
                // use forecast value instead of calculations
                completion = lineDoc.doubleValue( "CompletionPercent" );
            }
            else if ( div != 0 )
            {
				// The larger of target and forecast total is the divisor, e.g. spent 40, target
				// 100 and forecast 120 give 33.33; with target 200 the result is 20.
				if ( targetEffort < div )
				{
					completion = spentEffortCumulated / div;
				}
				else
				{
					completion = spentEffortCumulated / targetEffort;
				}
				completion *= 100;
            }
            // linear completion: spent effort divided by spent plus remaining effort
            
            double completionLinear = 0.0;
            // Linear completion always divides by the forecast total, so it ignores the target,
            // e.g. 40 over 120 gives 33.33.
            if ( !lineDoc.getValue( "CompletionPercentLinear" ).isNull() )
            {
                // use forecast value instead of calculations
                completionLinear = lineDoc.doubleValue( "CompletionPercentLinear" );
            }
            else if ( div > 0.0d )
            {
                // use forecasts as divisor
                completionLinear = spentEffortCumulated / (div) * 100d;
            }
            
            // Rounded to two decimals before the difference with the previous row, so the stored
            // CompletionProgress values add up to the stored totals.
            completion = Value.round( completion, 2 );
            double completionSinceLastEstimation = completion;
            if ( previousLineDoc != null )
            {
                completionSinceLastEstimation -= previousLineDoc.doubleValue( "CompletionPercent" );
            }
            
            double surchargeRisk = 0;
            if (projectDoc.hasValue("SurchargeRiskAbs")) {
                surchargeRisk = projectDoc.doubleValue("SurchargeRiskAbs");
            }
			
            // Travel costs between the previous row and this one; travels already in
            // countedTravels add nothing.
            double travelExpenses = getTravelExpenses( projectDoc, previousEstDateTime, estDateTime, countedTravels );

            // The revenue calculation uses the project's current net offer amount, which replaces
            // the offerAmount argument.
            offerAmount = projectDoc.doubleValue("CurrentOfferAmountNetto");
            double revenueSinceLastEstimation = 0.0;
            // With an offer amount, revenue is that share of the offer, e.g. completion rising
            // from 20 to 30 percent on 50000 gives 5000. Without one, the same share of the job
            // cost effort is used.
            if ( offerAmount > 0.0 )
            {
                        revenueSinceLastEstimation = (completionSinceLastEstimation / 100.0) * (offerAmount );

                        // Only a row at exactly 100 percent (after rounding) also books the risk,
                        // fixed-price and management surcharges.
                        if (completion == 100.0) {
                            // We are at the end of the project. Bill the risk and all
                            // other surcharges as well
                            revenueSinceLastEstimation +=
                                    surchargeRisk +
                                    projectDoc.doubleValue("SurchargeFixedPriceAbs") +
                                    projectDoc.doubleValue("SurchargeManagementAbs");
                        }


            }
            else
            {
               // use the hourly rates
            	revenueSinceLastEstimation= (  (completionSinceLastEstimation / 100.0) * (effort ));
            }
            
                // The revenue since the last row is rounded to cents before the running total adds
                // the previous row's RevenueCumulated.
                revenueSinceLastEstimation = Value.round( revenueSinceLastEstimation, 2 );
                double revenueCumulated = revenueSinceLastEstimation;
                if (previousLineDoc != null) {
                    revenueCumulated += previousLineDoc.doubleValue("RevenueCumulated");
                }
                // The interval's travel costs are stored both as the delta and as the basis of the
                // running total.
                double travelExpensesSinceLastEstimation = travelExpenses;

                
                double travelExpensesCumulated = travelExpenses;
                if ( previousLineDoc != null && previousLineDoc.hasValue( "TravelExpensesCumulated" ) )
                {
                    travelExpensesCumulated += previousLineDoc.doubleValue( "TravelExpensesCumulated" );
                }

                // Budget
                double budget = getBudget(projectDoc);
                // The remaining travel budget carries over from the previous row; the first row
                // starts from the sum of the project's internal budgets.
                double remainingTravelBudget = 0.0;
                if ( previousLineDoc != null && previousLineDoc.hasValue( "RemainingTravelBudget" ) )
                {
                    remainingTravelBudget = previousLineDoc.doubleValue( "RemainingTravelBudget" );
                }
                else
                {
                     remainingTravelBudget = budget;
                }
                // Deducting this interval's expenses, e.g. budget 1000 minus 300 leaves 700.
                remainingTravelBudget -= travelExpenses;

                double travelExpensesSpentPercent = 0.0;
                // Share of the travel budget spent so far, e.g. cumulated 300 and remaining 700
                // give 0.3.
                if (travelExpensesCumulated + remainingTravelBudget != 0.0 ) {
                    travelExpensesSpentPercent = travelExpensesCumulated / (travelExpensesCumulated + remainingTravelBudget);
                }
                double overrunTravel = 0.0;
                // Travel spending relative to linear progress, e.g. 0.3 spent at 25 percent linear
                // completion gives 1.2; it stays 0 when linear completion is 0.
                if (completionLinear != 0.0) {
                    overrunTravel = travelExpensesSpentPercent / (completionLinear / 100.0);
                }


                // Employee and last estimation date come from the predecessor, which in dialog
                // mode is the newest stored state.
                if ( previousLineDoc != null )
                {
                    lineDoc.setValue( "Employee", previousLineDoc.getValue("Employee") );
                    lineDoc.setValue( "DateLastEstimation", previousLineDoc.getValue( "ReportDate" ) );
                }

                // From here on the computed figures are written into the row; later rows read
                // SpentEffortCumulated, CompletionPercent, RevenueCumulated,
                // TravelExpensesCumulated and RemainingTravelBudget back from it.
                lineDoc.setValue( "TargetEffortContractual", targetEffort );
                lineDoc.setValue( "SpentEffortSinceLastEstimation", spentEffortSinceLastEst );
                lineDoc.setValue( "SpentEffortCumulated", spentEffortCumulated );
                lineDoc.setValue( "RemainingEffortEstimated", remainingEffortEstimated );
                lineDoc.setValue( "TotalEffortSpentAndRest", totalEffort );
                lineDoc.setValue( "OverrunFactor", overrun );
                lineDoc.setValue( "CompletionPercent", completion );
                lineDoc.setValue( "CompletionProgress", completionSinceLastEstimation );
                lineDoc.setValue( "CompletionPercentLinear", completionLinear );

                lineDoc.setValue("RevenueSinceLastEstimation", revenueSinceLastEstimation);
                lineDoc.setValue( "RevenueCumulated", revenueCumulated );

                lineDoc.setValue( "TravelExpensesSinceLastEstimation", travelExpensesSinceLastEstimation  );
                lineDoc.setValue( "TravelExpensesCumulated", travelExpensesCumulated );
                lineDoc.setValue( "RemainingTravelBudget", remainingTravelBudget );
                lineDoc.setValue( "TravelExpensesSpent", travelExpensesSpentPercent * 100 );
                lineDoc.setValue( "TravelExpensesOverrunFactor", overrunTravel );

                // The optional fields below are written only when lineDoc.hasValue reports the
                // field.
                if (lineDoc.hasValue( "RemainingEffortEstimatedH" )) {
                    lineDoc.setValue("RemainingEffortEstimatedH", remainingEffortEstimated);
                }

                if (lineDoc.hasValue("RemainingEffortEstimatedPT")) {
                    // Converts hours to days with workingHoursDay, e.g. 40 hours at 8 hours per
                    // day give 5.
                    lineDoc.setValue("RemainingEffortEstimatedPT", remainingEffortEstimated/workingHoursDay);
                }

                // Spent share of the forecast total in percent, set to 0 when the total is 0 so
                // that no division by zero occurs.
                if (lineDoc.hasValue("MACompletionPER")) {
                    if ( totalEffort == 0 )
                    {
                        lineDoc.setValue("MACompletionPER", 0);
                    }
                    else
                    {
                        lineDoc.setValue("MACompletionPER", spentEffortCumulated / totalEffort * 100.0);
                    }
                }

                // Target effort not yet used, e.g. 160 minus 150 gives 10; it becomes negative
                // once spending exceeds the target.
                if (lineDoc.hasValue("RemainingQuota")) {
                    lineDoc.setValue("RemainingQuota", targetEffort - spentEffortCumulated);
                }
                
                // Keeps the predecessor's completion and cumulated revenue on the row, so each
                // value is shown next to its previous one.
                if (previousLineDoc != null)
                {
                    lineDoc.setValue( "PreviousCompletionPercent", previousLineDoc.getValue( "CompletionPercent" ) );
                    lineDoc.setValue( "PreviousRevenueCumulated", previousLineDoc.getValue("RevenueCumulated") );
                }
                
                return lineDoc;
    	
    	}finally{
        
        	// Runs on every exit, including the early return, and always leaves the consolidator
        	// active.
        	TimeTrackingConsolidator.setActive( true, transaction );
        
        }
    }
    
    
    

    /**
     * Calculates the amount of travel expenses for a project.
     * @param projectDoc
     * @param begin start date or null
     * @param end end date or null
     * @param countedTravels keys of travels already counted, extended by this call
     * @return the amount of travel expenses
     */
    public static double getTravelExpenses( Document projectDoc, DateTime begin, DateTime end, Set countedTravels )
    {
        // Sums two sources: Travel documents whose TimeBegin/TimeEnd fall into the interval, each
        // Travel key counted only once across calls that share countedTravels, plus
        // ForeignInvoiceLine amounts from invoices that are not cancelled, dated within the
        // interval. A null begin or end leaves that side of the interval open.
        double travelExpenses = 0.0;
        
        Query query = new Query();
        query.setDocumentType( "Travel" );
        // The query runs with access control off, so all travels of the project are included
        // regardless of the current user's rights.
        query.setAccessControl( false );
        query.add( Query.exp( "Project", "=", new Value( projectDoc.createDocumentLink() ) ) );

        // The interval expression may be null, in which case travels are not filtered by date.
        QueryExpression datesExp = QueryUtils.getIntervalQuery( begin, end, "TimeBegin", "TimeEnd" );
        if ( datesExp != null )
        {
            query.add( datesExp );
        }

        CollectionDocument travels = projectDoc.getApplication().performQuery( query );
        for ( int i = 0; i < travels.getDocumentCount(); i++ )
        {
            Document travelDoc = travels.getDocument( i );
            // The key is added even when it was already present, so the shared set keeps growing
            // across the rows of one getLines call.
            String key = travelDoc.stringValue( "Travel" );
            if ( !countedTravels.contains( key ) )
            {
                travelExpenses += travelDoc.doubleValue( "Sum" );
            }
            countedTravels.add( key );
        }

        // Invoice lines are not tracked in countedTravels; each matching line adds its external
        // amount in every call whose date range includes the invoice.
        query = Query.create( false, "ForeignInvoiceLine" );
        query.add( Query.exp( "Project", "=", new Value( projectDoc.createDocumentLink() ) ) );
        // Joins each line to its ForeignInvoice so that the status and the invoice date can be
        // filtered.
        query.add( "ForeignInvoiceLine.Invoice", "->", "ForeignInvoice" );
        query.add( "ForeignInvoice.InvoiceStatus", "!=", new Value( InvoiceStatus.CANCELLED.toString() ) );
        if(begin!=null){
        	query.add( "ForeignInvoice.InvoiceDate", ">=", new Value( begin ) );
        }
        if(end!=null){
        	query.add( "ForeignInvoice.InvoiceDate", "<=", new Value( end ) );
        }

        CollectionDocument forLines = projectDoc.getApplication().performQuery( query );
        for ( int i = 0; i < forLines.getDocumentCount(); i++ )
        {
            Document forLineDoc = forLines.getDocument( i );
            travelExpenses += forLineDoc.doubleValue( "AmountExternal" );
        }
        
        return travelExpenses;
    }


    /**
     * Returns the final total revenue of the project as offer amount.
     * @param projectDoc
     * @return
     */
    public static double getOfferAmount( Document projectDoc )
    {
        double offerAmount = 0.0;
		// Reads RevenueTotalFinal directly; a missing value gives whatever doubleValue returns for
		// an empty field.
		offerAmount = projectDoc.doubleValue("RevenueTotalFinal");
        return offerAmount;
    }


    /**
     * Sums up the internal amounts of all budgets of the project.
     *
     * @param projectDoc
     * @return
     */
    private static double getBudget( Document projectDoc )
    {
        // Adds BudgetIntern over every linked budget. Links are read with access control off; an
        // inaccessible budget is skipped silently, and a datastore failure is logged and skipped.
        double budgetAmount = 0.0;
        ValueList budgets = projectDoc.collectionValue("Budgets");
        
        for (int i = 0; i < budgets.size(); i++)
        {
        	DocumentLink budgetLink = budgets.get( i ).documentLinkValue();
            budgetLink.setAccessControl( false );
            try
            {
                Document budgetDoc = projectDoc.getApplication().getDocument(budgetLink);
                // A null budget document adds nothing, so a broken link only lowers the sum.
                if ( budgetDoc != null )
                	budgetAmount = budgetAmount + budgetDoc.doubleValue( "BudgetIntern" );
            }
            catch ( AccessException ex )
            {
            }
            catch ( DatastoreException ex )
            {
                projectDoc.getApplication().log( ex );
            }
        }

        return budgetAmount;
    }    
    
    
    @Override
    public void registerChart()
    {
        // Registers this class as the "ProjectCompletionAndBudget_Periodic" chart in the
        // "AssessmentChart" group.
        ChartRegistry.registerChart( "AssessmentChart", "ProjectCompletionAndBudget_Periodic", getClass() );
    }


    public byte getType()
    {
        return 2;
    }
    

	@Override
	public DocumentTemplate[] createReportSamples()
	{
		// Sample templates follow the order of evaluate's output: the header type first, then the
		// periodic row type.
		DocumentTemplate[] samples = new DocumentTemplate[2];
		samples[0] = application.getTemplate(infoDocumentType);
		samples[1] = application.getTemplate(chartDocumentType);
		return samples;
	}

	@Override
	public boolean isDesigneableReport()
	{
		return true;
	}

    @Override
    public void createSessionTemplates( Application application )
    {
        // Delegates to the static helper, so the constructor and any later session setup register
        // the same templates.
        createTemplate(application,
                chartDocumentType, infoDocumentType);
    }


    @Override
    public void createGlobalTemplates()
    {
    }
}
