/*
 * Builds a customer overview report of top-level projects, with one row per project or one per
 * included offer, carrying budget and time figures summed from each project's jobs and billed
 * invoice lines. evaluate gathers filtered source data and fills row documents through
 * fillReportDocuments, then formats them into a compound report. When the effort flag is set it
 * also appends an effort-jobs report and a three-row sum report built by createSumReport. The
 * begin and end fields, set in evaluate from the Start and End parameters, bound the offer,
 * tracked-time and invoice queries, and sumTable1 collects budgets while rows are filled, so
 * fillReportDocuments depends on evaluate having set them first. Row and sum templates are
 * registered as session templates on demand when the application does not already hold them.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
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

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Report_CustomerOverview_Projects extends AbstractReportBasedChart {
	/**
	 * Document type names for the row template without and with the effort table, and for the sum
	 * table; getTemplateName picks between the first two.
	 */
	private static final String chartDocumentType = "CustomerOverview_Projects";
	private static final String chartDocumentTypeWithEfforts = "CustomerOverview_ProjectsWithEfforts";
	private static final String chartSumDocumentType = "CustomerOverview_Projects_Sum";

	private Application application;
	/**
	 * Date bounds taken from the Start and End parameters in evaluate; either may be null, and
	 * then the matching lower or upper filter is left out of the offer and invoice queries.
	 */
	private DateTime begin;
	private DateTime end;
	/**
	 * Running budget total across all evaluated projects; it is reset at the start of each call
	 * to evaluate.
	 */
	private double sumTable1;
	/**
	 * Sum of the effort-jobs table, read from the effort report in evaluate and passed with
	 * sumTable1 to createSumReport, whose Total row is sumTable1 minus this value.
	 */
	private double sumTable2;
	/**
	 * Decides the row template name, whether the effort and sum reports are appended, and how many
	 * samples createReportSamples returns.
	 */
	protected boolean showEffortTable;
	
	public Report_CustomerOverview_Projects() {
	}
	
	public Report_CustomerOverview_Projects( Application application ) {
		this(application, false);
	}
	
	/**
	 * The flag is assigned before createSessionTemplates runs, because that method registers the
	 * template under getTemplateName, which depends on the flag.
	 */
	public Report_CustomerOverview_Projects( Application application, boolean showEffortTable) {
		super( application, "ProjectBilledTimeChart" );
		this.application = application;
		this.showEffortTable = showEffortTable;
		createSessionTemplates(application);
	}
		
	/**
	 * Returns false only when no rows were produced; failures while generating the report are
	 * logged and mark the result invalid, but the method still returns true.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {
		Projectile projectile = application.getComponentOfType( Projectile.class );
		ChartInputDataFilter filter = new ChartInputDataFilter( application, new OrderChartFilter(application), Fullname.fullname("./config/charts/ProjectChart.xml") );
		Map<String,CollectionDocument> data = filter.getSourceData( parameters );
		begin = parameters.dateValue("Start");
		end = parameters.dateValue("End");
		// When the filter supplies no projects, every project whose ParentProject is empty is
		// queried instead.
		CollectionDocument projects = data.get("Project");
		if(projects == null) {
			Query q = new Query();
			q.setDocumentType("Project");
			q.add(Query.exp("ParentProject","=",new Value("")));
			projects = application.performQuery(q);
		}
		CollectionDocument units = data.get("Unit");
		ValueList unitsList = new ValueListImpl( application );
		if ( units != null ) {
			unitsList = units.getCollection();
		}

		// Narrows the set to top-level projects and sorts them, which fixes the row order before
		// the later sort call.
		projects = projectile.getTopProjects( projects );
		projects.getCollection().sort(application);
		// Reset here because fillReportDocuments adds each project's budget to sumTable1; without
		// it a repeated evaluation would carry the previous total into the sum report.
		sumTable1 = 0.0;
		CollectionDocument reportData = fillReportDocuments( projects, unitsList );

		ReportDefinition reportDefinition = getReportDefinition( getTemplateName(), parameters );
		// The template comes from the first row; every row is created from getTemplateName, so it
		// serves the whole table.
		if ( reportData.getDocumentCount() > 0 ) {
			Document line = reportData.getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			if ( template == null ) {
				template = createChartTemplate( line );
			}
			reportDefinition.setTemplate( template );
			sort( parameters, reportData );

			reportDefinition.setShowAutoringInformation( false );
			// Display chooses the output format; a CHART value is replaced by DEFAULT, and an
			// unknown name is logged and falls back to DEFAULT.
			OutputFormat format = OutputFormat.DEFAULT;
			try {
				if ( !parameters.getValue("Display").isNull()) {
					format = OutputFormat.forName( parameters.stringValue("Display") );
					if ( format == OutputFormat.CHART )
						format = OutputFormat.DEFAULT;
				}
			}
			catch ( ClassNotFoundException ex ) {
				application.log( ex );
				format = OutputFormat.DEFAULT;
			}

			// Generated files go to the first downloadable directory; the URL base comes from the
			// servlet when running as one, otherwise from the ApplicationURL property, and is
			// handed to the report.
			String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts",true );
			String outputDirectory = fileNames[0];
			String urlBase = null;
			if ( application instanceof ServletApplication )
				urlBase = ((ServletApplication)application).getServletURL();
			else
				urlBase = "" + application.getSystemProperty( "ApplicationURL" );

			try {
				String title = null;
				// The title is set only when ShowTitle is present and true; otherwise the compound
				// report gets a null title.
				if ( parameters.hasValue( "ShowTitle" ) && parameters.booleanValue( "ShowTitle" ) )
					title = application.getCaption( "Document", getName() );
				CompoundReport compoundReport = new CompoundReport( title );
				compoundReport.setSinglePagePerReport( parameters.hasValue( "SinglePagePerReport" ) && parameters.booleanValue( "SinglePagePerReport" ) );

				FormatingReport report1 = (FormatingReport)Report.createReport( reportDefinition, reportData, format, urlBase, parameters );

				compoundReport.add( report1, false );
				
				// The effort report reuses this chart's samples and selection, and its table sum
				// is kept in sumTable2. The sum report then shows the budget total, the effort
				// total and their difference; for example, budgets of 10000 and effort of 4000
				// give a Total of 6000.
				if(showEffortTable) {
					Report_EffortJobs chart = new Report_EffortJobs( application );
					chart.setSamples(getSamples());
					chart.setReportSelection(getReportSelection(new DocumentBasedChartParameters(parameters)));
					chart.createReport(parameters);
					FormatingReport report2 = (FormatingReport)chart.getReport();
					compoundReport.add( report2, false );
					sumTable2 = chart.getEffortTableSum();
					
					FormatingReport report3 = createSumReport(sumTable1, sumTable2, format);
					compoundReport.add( report3, false );
				}
					
				// The parameter description is formatted first, any existing footer is appended
				// after it, and the combined stream replaces the footer; a failure here is only
				// logged and the report is still generated.
				try {
					TokenStream parameterInfo = new TokenStream();
					ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

					Block reportFooter = compoundReport.getReportFooter();
					if ( reportFooter != null )
						reportFooter.evaluate( null ).flush( parameterInfo );
					compoundReport.setReportFooter( parameterInfo );
				}
				catch ( BaseException ex ) {
					application.log( ex );
				}

				result.addFiles( compoundReport.generate( outputDirectory ) );
			}
			catch ( ParseException ex ) {
				application.log( ex );
				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			}
			catch ( IOException ex ) {
				application.log( ex );
				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			} catch (ApplicationException ex) {
				application.log( ex );
				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			}
			return true;
		}
		else {
			// Without rows there is nothing to report, so the result is marked invalid with a
			// localized message.
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
			return false;
		}
	}

	
	/**
	 * Registers the sum-row template only when none exists under that name, with a key field, a
	 * name and a money-typed sum; a duplicate during registration is silently ignored.
	 */
	public void createSumTemplate() {
		if(application.getTemplate(chartSumDocumentType)==null) {
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType="+chartSumDocumentType);
				
				dh.put("FieldName=Key Type=STRING IsKey=1 Size=50 ");
				dh.put("FieldName=Name Type=STRING IsKey=0 Size=50 ");

				dh.put("FieldName=Sum SubType=MONEY Size=0 Type=FLOAT Descriptive=0 IsKey=0 ");
				
				Document template = dh.getDocument(application);
				Templates.addSessionTemplate(application,"Default",createChartTemplate( template ));
			}
			catch ( DuplicateValueException ex ) {
			}
		}
	}


	
	/**
	 * For each project it queries offers with status Offer Included whose date lies in the
	 * begin-end range. Without such offers it writes one row for the project itself; otherwise it
	 * writes one row per offer, and only the first offer row carries budget and time totals, so
	 * the budget enters sumTable1 once per project either way. Example: a project with budget 5000
	 * and three included offers yields three rows, the first showing 5000, and adds 5000 to
	 * sumTable1.
	 */
	protected CollectionDocument fillReportDocuments( CollectionDocument projects, ValueList units ) {
		CollectionDocument result = new CollectionDocumentImpl( application );
		// Declared once but reset before each project's totals are computed, so totals never carry
		// over between projects.
		double totalResourceTime = 0.0;
		double currentTime = 0.0;
		double currentResourceTime = 0.0;
		double billedTime = 0.0;
		double billedResourceTime = 0.0;

		Map<String,Double> billedResourcesAndDates = new HashMap<>();
		for ( int projectIndex=0; projectIndex<projects.getDocumentCount(); projectIndex++ ) {
			Document project = projects.getDocument( projectIndex );
			Project p = new Project( project );
			// Fetched once per project and used for either the offer-less row or the first offer
			// row.
			CollectionDocument jobs = p.getJobs( true, true );

			CollectionDocument offers = null;
			Query offQuery = new Query();
			offQuery.setDocumentType("OfferHeader");
			offQuery.add(Query.exp("OfferStatus", "=", new Value("Offer Included")));
			if(begin != null)
				offQuery.add(Query.exp("OfferDate", ">=", new Value(begin)));
			if(end != null)
				offQuery.add(Query.exp("OfferDate", "<=", new Value(end)));
			offQuery.add(Query.exp("Project", "=", new Value(new DocumentLink(project))));
			offers = application.performQuery(offQuery);
			
			if(offers.getDocumentCount()<1) {
				Document line = application.create( getTemplateName() );
				DocumentLink projectLink = new DocumentLink( project );
				projectLink.setAccessControl( false );
				projectLink.setCaption( project.getDisplayName(false) );
				line.setValue( "Project", projectLink );
				line.setValue("Description", project.getValue("Description"));
				line.setValue("OrderNumber", project.getValue("OrderNumber"));
				line.setValue("ProjectBudget", project.getValue("Budget"));
				// A null budget leaves the row's ProjectBudget empty and adds nothing to the sum.
				if(!project.getValue("Budget").isNull())
					sumTable1+=project.doubleValue("Budget");
				line.setValue("TotalTimePlanned", project.getValue("ProjectTimePlanning"));
				totalResourceTime   = 0.0;
				currentTime         = 0.0;
				currentResourceTime = 0.0;
				billedTime          = 0.0;
				billedResourceTime  = 0.0;
				// Created fresh per project, so a resource item's invoiced hours count once per
				// project even when several jobs share it.
				Set<String> resourcesProcessed = new HashSet<>( );
				
				for ( int jobIndex=0; jobIndex<jobs.getDocumentCount(); jobIndex++ ) {
					Document job = jobs.getDocument( jobIndex );

					// Actual and billed time are summed over all jobs, while estimated, tracked
					// and invoiced resource time come only from jobs with a non-null ResourceItem.
					// Example: jobs with 3 and 2 actual hours, where only the second has a
					// resource estimated at 4, give CurrentTime 5 and TotalResTimePlanned 4.
					currentTime += job.doubleValue( "ActualTime" );
					billedTime  += job.doubleValue( "BilledTime" );

					if ( job.hasValue( "ResourceItem" ) && !job.getValue( "ResourceItem" ).isNull() ) {
						totalResourceTime   += job.doubleValue( "EstimatedTime" );
						currentResourceTime += Job.getTrackedResourceTime( job, begin, end );
						billedResourceTime  += getBilledResourceTime( job, begin, end, resourcesProcessed);
					}
				}
				line.setValue( "TotalResTimePlanned", totalResourceTime );
				line.setValue( "CurrentResTime", currentResourceTime );
				line.setValue( "CurrentTime", currentTime );
				line.setValue( "BilledResTime", billedResourceTime );
				line.setValue( "BilledTime", billedTime );

				result.addDocument( line );
			}
			else {
				for(int offerIndex=0;offerIndex<offers.getDocumentCount();offerIndex++) {
					Document offer = offers.getDocument(offerIndex);
					Document line = application.create( getTemplateName() );
					DocumentLink offerLink = new DocumentLink( offer );
					offerLink.setCaption( offer.getDisplayName(false) );
					line.setValue("Offer",offerLink);
					line.setValue("OfferDate",offer.getValue("OfferDate"));
					// If the offer has no project, its row holds only the offer link and offer
					// date.
					if(!offer.getValue("Project").isNull()) {
						DocumentLink projectLink = offer.documentLinkValue( "Project" );
						projectLink.setAccessControl( false );
						projectLink.setCaption( project.getDisplayName(false) );
						line.setValue( "Project", projectLink );
						line.setValue("Description", project.getValue("Description"));
						line.setValue("OfferAmountNetto", offer.getValue("Amount"));
						line.setValue("OfferAmountBrutto", offer.getValue("OfferTotal"));
						line.setValue("OrderNumber", project.getValue("OrderNumber"));
						line.setValue("Note", offer.getValue("Note"));
						// Only the first offer row gets budget and times, so the budget is added
						// to sumTable1 once and the totals are not repeated on every offer row.
						if(offerIndex < 1) {
							line.setValue("ProjectBudget", project.getValue("Budget"));
							if(!project.getValue("Budget").isNull())
								sumTable1+=project.doubleValue("Budget");
							line.setValue("TotalTimePlanned", project.getValue("ProjectTimePlanning"));
							totalResourceTime   = 0.0;
							currentTime         = 0.0;
							currentResourceTime = 0.0;
							billedTime          = 0.0;
							billedResourceTime  = 0.0;
							Set<String> resourcesProcessed = new HashSet<>( );
							for ( int jobIndex=0; jobIndex<jobs.getDocumentCount(); jobIndex++ ) {
								Document job = jobs.getDocument( jobIndex );
			
								currentTime += job.doubleValue( "ActualTime" );
								billedTime  += job.doubleValue( "BilledTime" );
			
								if ( job.hasValue( "ResourceItem" ) && !job.getValue( "ResourceItem" ).isNull() ) {
									totalResourceTime   += job.doubleValue( "EstimatedTime" );
									currentResourceTime += Job.getTrackedResourceTime( job, begin, end );
									billedResourceTime  += getBilledResourceTime( job, begin, end, resourcesProcessed);
								}
							}
							line.setValue( "TotalResTimePlanned", totalResourceTime );
							line.setValue( "CurrentResTime", currentResourceTime );
							line.setValue( "CurrentTime", currentTime );
							line.setValue( "BilledResTime", billedResourceTime );
							line.setValue( "BilledTime", billedTime );
						}
					}
	
					result.addDocument( line );
				}
			}
		}

		return result;
	}
	
	
	@Override
	public void createGlobalTemplates() {
		
	}


	@Override
	public void registerChart() {
		// Registers this class in the OrderChart group under its own perform name; the effort
		// subclass registers under a different name.
		ChartRegistry.registerChart( "OrderChart", "PerformReport_CustomerOverview_Projects", getClass() );
	}

	
	public byte getType() {
		return 2;
	}


	public String getTemplateName() {
		return showEffortTable? chartDocumentTypeWithEfforts : chartDocumentType;
	}

	/**
	 * The sum template is ensured first so its document type exists before the rows are created.
	 * The three rows hold offerSum under Sum Orders, effortSum under Effort Jobs, and their
	 * difference as Total. Automatic totals are turned off, so the table shows just these rows.
	 */
	protected FormatingReport createSumReport(double offerSum, double effortSum, OutputFormat format ) throws ParseException {
		createSumTemplate();
		Document line = application.create(chartSumDocumentType);
		line.setValue("Name", new Value(application.getCaption("Chart", "Sum Orders")));
		line.setValue("Sum", new Value(offerSum));
		
		ReportDefinition reportDefinition = getReportDefinition(chartSumDocumentType, chartParameters);
		
		Document line2 = application.create(chartSumDocumentType);
		line2.setValue("Name", new Value(application.getCaption("Chart", "Effort Jobs")));
		line2.setValue("Sum", new Value(effortSum));

		Document line3 = application.create(chartSumDocumentType);
		line3.setValue("Name", new Value(application.getCaption("Chart", "Total")));
		line3.setValue("Sum", new Value(offerSum - effortSum));

		CollectionDocument temp = new CollectionDocumentImpl(application);
		temp.addDocument(line);
		temp.addDocument(line2);
		temp.addDocument(line3);

		reportDefinition.setShowAutoringInformation( false );
		reportDefinition.setShowTotals(ShowSums.NONE);
		
		String[] urls = application.getDownloadableDirectories( "./charts", "$charts",true );
		return (FormatingReport)Report.createReport( reportDefinition, temp, format, urls[1], parameters() );
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		// One sample without the effort table; with it, three in the order the compound report
		// shows them: the row template, the first effort-jobs sample and the sum template.
		DocumentTemplate[] samples = new DocumentTemplate[showEffortTable? 3 : 1];
		samples[0] = application.getTemplate( getTemplateName());
		if(showEffortTable) {
			createSumTemplate();
			samples[1] = new Report_EffortJobs( application ).createReportSamples()[0];
			samples[2] = application.getTemplate( chartSumDocumentType );
		}
		return samples;
	}
	
	
	/**
	 * Sums the Hours of invoice lines whose Source is the job's resource item and whose invoice
	 * header is billed, belongs to the job's project and is dated within the begin-end range. A
	 * resource key already in resourcesProcessed returns 0, so each resource is counted once per
	 * set, and a null job also yields 0.
	 */
	private double getBilledResourceTime( Document job, DateTime begin, DateTime end, Set<String> resourcesProcessed) {
		double billedResourceTime = 0.0;
		
		if(job == null) return billedResourceTime;

		DocumentLink resourceLink = job.documentLinkValue("ResourceItem");
		String resKey = null;
		try {
			// If the key lookup fails, the error is logged and resKey stays null, so every such
			// job shares the null entry in the set.
			resKey = Links.getFirstKey(application, resourceLink);
			
		} catch (DataNotFoundException e1) {
			application.log(e1);
		}
		if(!resourcesProcessed.contains(resKey)) {
			resourcesProcessed.add(resKey);
			//get billedTime from InvoiceLine
			Query query = new Query();
			query.setAccessControl(false);
			query.setDocumentType("InvoiceLine");
			query.add(Query.exp("Source", "=", new Value(job.getValue("ResourceItem"))));
			// Joins each invoice line to its InvoiceHeader through the Invoice field, so the
			// following conditions can filter on header status, project and date.
			query.add(Query.exp("InvoiceLine.Invoice", "->", "InvoiceHeader"));
			query.add(Query.exp("InvoiceHeader.InvoiceStatus", "=", new Value(InvoiceStatus.BILLED.toString())));
			query.add(Query.exp("InvoiceHeader.Project", "=", job.getValue("Project")));
			if(begin != null) {
				query.add(Query.exp("InvoiceHeader.InvoiceDate", ">=", new Value(begin)));
			}
			if(end != null)
				query.add(Query.exp("InvoiceHeader.InvoiceDate", "<=", new Value(end)));
			CollectionDocument result = application.performQuery(query);
			for(int i = 0;i < result.getDocumentCount(); i++) {
				Document invLine = result.getDocument(i);
				billedResourceTime = billedResourceTime + invLine.doubleValue("Hours");
			}
			return billedResourceTime;
		}
		return 0.0;
	}


	@Override
	public boolean isDesigneableReport() {
		return true;
	}


	/**
	 * Builds the row template under getTemplateName only when it is missing; it holds the offer,
	 * project, money and duration fields that fillReportDocuments fills. A duplicate during
	 * registration is logged and otherwise ignored.
	 */
	@Override
	public void createSessionTemplates(Application application) {
		//Add Session Template for new Report
		if(application.getTemplate(getTemplateName())==null) {
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType="+getTemplateName());
				
				dh.put("FieldName=Name Type=STRING IsKey=1 FieldValue=Default");

				dh.put("FieldName=Offer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=OfferHeader Size=50 Descriptive=0");
				dh.put("FieldName=OfferDate IsKey=0 Null=0 Type=DATE Size=0 Descriptive=0");
				dh.put("FieldName=Project Size=50 Type=DOCUMENT_LINK Null=0 AllowedDocumentType=Project Query=ExternalProjects Descriptive=0 IsKey=0");
				dh.put("FieldName=Description Size=50 Type=STRING Null=0 Descriptive=1 IsKey=0 Enabled=1 AutoNumber=OfferHeader_Description");

				dh.put("FieldName=OfferAmountNetto IsKey=0 SubType=MONEY Type=FLOAT Size=0 Descriptive=0");
				dh.put("FieldName=OfferAmountBrutto IsKey=0 SubType=MONEY Type=FLOAT Size=0 Descriptive=0");
				dh.put("FieldName=OrderNumber IsKey=0 Type=STRING Size=50 Descriptive=0");

				dh.put("FieldName=ProjectBudget SubType=MONEY Size=0 Type=FLOAT CopyToDuplicate=0 Descriptive=0 IsKey=0");
				dh.put("FieldName=TotalTimePlanned SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");
				dh.put("FieldName=TotalResTimePlanned SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");
				dh.put("FieldName=CurrentTime SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");
				dh.put("FieldName=CurrentResTime SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");
				dh.put("FieldName=BilledTime SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");
				dh.put("FieldName=BilledResTime SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");
				dh.put("FieldName=Note IsKey=0 Type=STRING Size=255 Descriptive=0");
				Document template = dh.getDocument(application);
				Templates.addSessionTemplate(application,"Default",createChartTemplate( template ));
			}
			catch ( DuplicateValueException ex ) {
				application.log(ex);
			}
		}
	}
}
