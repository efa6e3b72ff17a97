/*
 * Builds a project overview report with one row per project: estimated and tracked time, estimated
 * and actual internal and external costs, budget, billed invoice and included offer sums,
 * billed-time percentage and the newest status values. evaluate picks the projects, either through
 * getProjects from the input links and filters or through a query on all projects. It then lets
 * fillReportDocuments build the rows and renders them as a CompoundReport, with an optional chart
 * image and a parameter footer. The constructor decides useTopProject before
 * createSessionTemplates calls addTemplateFields, and that flag controls both the TopProject
 * template field and whether rows fill it. evaluate sets showTotalFields, which
 * fillReportDocuments reads to choose between separate all-time totals and copies of the period
 * values.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.chart.ChartReport;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Project overview chart with estimated and actual times and costs per project.
 */
public class ProjectOverview2 extends AbstractReportBasedChart {

	/**
	 * Should the top project also be written into the document
	 * in order to calculate the total of top-level projects?
	 */
	private boolean useTopProject;

	/**
	 * Read by fillReportDocuments: when true, the Total* columns get their own values computed
	 * without the Start/End bounds; when false, they repeat the period values. evaluate sets it to
	 * false when neither Start nor End is given.
	 */
	private boolean showTotalFields = true;

	/**
	 * Used as the type of each row document, as the key for the report definition, as the image
	 * definition's document type and as the session template's DocumentType, so all of these refer
	 * to the same field set.
	 */
	private static final String chartDocumentType = "ProjectOverview2";

	/**
	 * Leaves useTopProject false and registers no session template; only the Application
	 * constructor does both.
	 */
	public ProjectOverview2() {
		super();
	}

	/**
	 * @param application
	 *            the application
	 */
	public ProjectOverview2( Application application ) {

		// The customization lookup below goes through the inherited projectile reference, so it
		// can only run after this super call.
		super( application, chartDocumentType );

		// useTopProject becomes true only when the "Projectile" customization exists, has
		// ShowTopProjectInChart, and that value is true; a missing document or value keeps it
		// false.
		useTopProject = false; // by default
		Document config = projectile.getCustomization( "Projectile" );
		if (config != null && config.hasValue( "ShowTopProjectInChart" )
				&& config.booleanValue( "ShowTopProjectInChart" )) {
			useTopProject = true;
		}
		// Must come after useTopProject is settled, because addTemplateFields adds the TopProject
		// field only when the flag is true, and fillReportDocuments writes TopProject under the
		// same flag.
		createSessionTemplates( application );
	}

	/**
	 * Selects the projects, builds the row data, configures the optional image report, then
	 * generates everything into the downloadable charts directory. Parse, application and I/O
	 * failures mark the result invalid and carry the exception message. The method still returns
	 * true at its end.
	 */
	public boolean evaluate( Document chartParameters, ChartResult result ) {
		Projectile projectile = application
				.getComponentOfType( Projectile.class );
		ComputationCache recalculateCache = projectile.getComputationCache();

		// With no period at all, the period values already cover everything, so
		// fillReportDocuments copies them into the Total* columns instead of computing them a
		// second time.
		if (chartParameters.dateTimeValue( "Start" ) == null
				&& chartParameters.dateTimeValue( "End" ) == null) {
			showTotalFields = false;
		}

		// Passed to fillReportDocuments as its deep argument. When true, each row sums its
		// subprojects; when false, subprojects get rows of their own and each row shows only its
		// own project.
		boolean topOnly = false; // only consider top-level projects?
		boolean skipGetTopProjects = false;
		if (chartParameters.hasValue( "TopProjectsOnly" )) {
			topOnly = chartParameters.booleanValue( "TopProjectsOnly" );
		}

		// Now determine the selected projects:
		CollectionDocument projects = getProjects( chartParameters );
		// getProjects returns null when no Project, Program or Portfolio input was given and no
		// filter criterion applied. In that case every Project document is queried. With topOnly
		// the query gets an extra ParentProject condition, so the later getTopProjects step is
		// skipped.
		if (projects == null) {
			Query q = new Query();
			q.setDocumentType( "Project" );
			if (topOnly) {
				q.add( Query.exp( "ParentProject", "=", new Value( "" ) ) );
				skipGetTopProjects = true;
			}
			projects = application.performQuery( q );
		}

		// DoNotFilter is ignored when TopProjectsOnly is set; only then does the collection go
		// through top-project reduction and sorting.
		boolean doNotFilter = false; // Should links be calculated, determine
										// top-level projects or not?
		if (chartParameters.hasValue( "DoNotFilter" )) {
			doNotFilter = chartParameters.booleanValue( "DoNotFilter" );
			if (topOnly) {
				doNotFilter = false;
			}
		}
		// Example: TopProjectsOnly false with two selected subprojects of one parent.
		// getTopProjects reduces them to the parent, addSubProjects expands it again to parent
		// plus children, and each becomes a non-deep row. With TopProjectsOnly true only the top
		// projects remain, and each is summed deeply.
		if (!doNotFilter) {
			if (!skipGetTopProjects) {
				projects = projectile.getTopProjects( projects );
				if (!topOnly) {
					projects = projectile.addSubProjects( projects );
				}
			}
			projects.sort( application.getDescriptiveSorting() );
		}
		else {
			// An unfiltered list is neither reduced nor expanded, so each given project is summed
			// deeply with its subprojects.
			topOnly = true;
		}

		DateTime begin = null;
		DateTime end = null;
		// begin and end stay null when unset. The offer filter adds only the bounds that are set,
		// and ActualTimeUntilEnd uses getTrackedTime only for a non-null end.
		if (!chartParameters.getValue( "Start" ).isNull()) {
			begin = chartParameters.dateValue( "Start" );
		}
		if (!chartParameters.getValue( "End" ).isNull()) {
			end = chartParameters.dateValue( "End" );
		}

		// Create definition for the actual report:
		ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, this.chartParameters );

		// The report definition is passed along so the row builder can skip the total-cost
		// computations for columns the definition does not contain.
		CollectionDocument[] reportData = fillReportDocuments( projects, topOnly, begin, end, reportDefinition,
				recalculateCache );

		// Only the first row's template is checked; an empty result leaves the definition's
		// template unchanged. A row without a template gets one built from that row by
		// createChartTemplate.
		if (reportData[0].getDocumentCount() > 0) {
			Document line = reportData[0].getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			if (template == null) {
				// Documents without a template get a new chart template:
				template = createChartTemplate( line );
			}
			reportDefinition.setTemplate( template );
		}
		// Create report for creating a chart at the end of the document:

		ReportDefinition imageDefinition = new ReportDefinition( "ProjectOverview2Image", application );

		if (chartParameters.hasValue( "WithImage" ) && chartParameters.booleanValue( "WithImage" )) {

			// figure out parameters for chart
			int width = chartParameters.intValue( "Width" );

			int height = 600;
			if (chartParameters.hasValue( "Height" )
					&& !chartParameters.getValue( "Height" ).isNull()) {

				height = chartParameters.intValue( "Height" );

			}

			// ChartType arrives as a string and is converted through Value, for example "3"
			// becomes 3; without it the type stays 2. Both are narrowed to byte below.
			int chartType = 2;

			if (chartParameters.hasValue( "ChartType" )
					&& !chartParameters.getValue( "ChartType" ).isNull()) {

				String ct = chartParameters.stringValue( "ChartType" );
				Value v = new Value( ct );
				chartType = v.intValue();

			}

			imageDefinition.setDocumentType( chartDocumentType );
			imageDefinition.setChartType( (byte)chartType );
			imageDefinition.setChartFileFormat( (byte)0 );
			imageDefinition.setChartHeight( height );
			imageDefinition.setChartWidth( width );

			// Add the corresponding fields:
			String caption = application.getCaption( "Document", "Project" );
			caption = StringUtils.replace( caption, " ", "_" );
			imageDefinition.add( caption, true, (byte)0, false,
					null, caption, 1, -1, -1, -1,
					false, PeriodicColumnMode.DEFAULT, false );

			caption = application.getCaption( "Document", "EstimatedInternalCost" );
			caption = StringUtils.change( " ", "_", caption );
			imageDefinition.add( caption, true, (byte)0, false,
					null, caption, -1, 1, -1, -1,
					false, PeriodicColumnMode.DEFAULT, false );

			caption = application.getCaption( "Document", "EstimatedExternalCost" );
			caption = StringUtils.change( " ", "_", caption );
			imageDefinition.add( caption, true, (byte)0, false,
					null, caption, -1, 1, -1, -1,
					false, PeriodicColumnMode.DEFAULT, false );

			caption = application.getCaption( "Document", "ActualInternalCost" );
			caption = StringUtils.change( " ", "_", caption );
			imageDefinition.add( caption, true, (byte)0, false,
					null, caption, -1, 1, -1, -1,
					false, PeriodicColumnMode.DEFAULT, false );

			caption = application.getCaption( "Document", "ActualExternalCost" );
			caption = StringUtils.change( " ", "_", caption );
			imageDefinition.add( caption, true, (byte)0, false,
					null, caption, -1, 1, -1, -1,
					false, PeriodicColumnMode.DEFAULT, false );


			// Uses the same first-row template as the table report, so both render the same
			// fields.
			if (reportData[0].getDocumentCount() > 0) {
				Document line = reportData[0].getDocument( 0 );
				DocumentTemplate template = line.getTemplate();
				if (template == null) {
					// Documents without a template get a new chart template:
					template = createChartTemplate( line );
				}

				imageDefinition.setTemplate( template );
			}

		}

		/* Determine output format: */
		OutputFormat format = OutputFormat.DEFAULT;
		// A null Display keeps DEFAULT. A CHART request is also turned into DEFAULT because the
		// image comes from the separate ChartReport. An unknown name raises
		// ClassNotFoundException, which is logged and also leads to DEFAULT.
		try {
			if (!chartParameters.getValue( "Display" ).isNull()) {
				format = OutputFormat.forName( chartParameters.stringValue( "Display" ) );

				if (format == OutputFormat.CHART) {
					format = OutputFormat.DEFAULT;
				}
			}
		}
		catch (ClassNotFoundException ex) {
			application.log( ex );
			format = OutputFormat.DEFAULT;
		}

		// The first returned directory is the output target for both the compound report and the
		// image file.
		String[] fileNames = application.getDownloadableDirectories( "./charts",
				"$charts", true );
		String outputDirectory = fileNames[0];

		String urlBase = null;

		// Servlet deployments use their servlet URL; elsewhere the ApplicationURL system property
		// is used, and the concatenation turns its value into a String.
		if (application instanceof ServletApplication) {
			urlBase = ((ServletApplication)application).getServletURL();
		}
		else {
			urlBase = "" + application.getSystemProperty( "ApplicationURL" );
		}

		try {

			String title = null;
			if (chartParameters.hasValue( "ShowTitle" )
					&& chartParameters.booleanValue( "ShowTitle" )) {

				title = application.getCaption( "Document", getName() );
			}
			// title stays null unless ShowTitle is true. SinglePagePerReport is true only when
			// that parameter is present and true.
			CompoundReport compoundReport = new CompoundReport( title );
			compoundReport.setSinglePagePerReport( (chartParameters.hasValue( "SinglePagePerReport" )
					&& chartParameters.booleanValue( "SinglePagePerReport" )) );

			// The main table report over the rows; it is added first, so it comes before the
			// footer built below.
			FormatingReport reportSum = (FormatingReport)Report.createReport(
					reportDefinition, reportData[0], format, urlBase, chartParameters );

			compoundReport.add( reportSum, false );

			// Create header and footer of the document and add it to the report:
			File imageFile = null;

			// Failures while building the image or the footer are only logged, so the compound
			// report is still generated. An imageFile obtained before a later failure is still
			// attached after generation.
			try {
				TokenStream parameterInfo = new TokenStream();

				if (chartParameters.hasValue( "WithImage" ) && chartParameters.booleanValue( "WithImage" )) {

					// Renders the same rows through the image definition; the first file of the
					// generated set is taken as the picture.
					Report report2 = new ChartReport( application, reportData[0], imageDefinition );
					Fileset fs = report2.generate( outputDirectory );
					imageFile = fs.get( 0 );
					final Image image = new Image( imageFile.getAbsolutePath() );

					// One single-cell table holding a blank cell is written before and after the
					// image as a spacer line; the same Table object serves both times.
					Table emptyLine = new Table( 1 );
					parameterInfo.write( emptyLine );
					parameterInfo.write( new SimpleCell( " " ) );
					parameterInfo.close( emptyLine );

					parameterInfo.write( image );
					parameterInfo.write( emptyLine );
					parameterInfo.write( new SimpleCell( " " ) );
					parameterInfo.close( emptyLine );
				}

				// Footer order: optional image with spacers, then the default parameter info, then
				// any footer the compound report already had, flushed after it. The combined
				// stream replaces the footer.
				ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
				Block reportFooter = compoundReport.getReportFooter();
				if (reportFooter != null) {
					reportFooter.evaluate( null ).flush( parameterInfo );
				}
				compoundReport.setReportFooter( parameterInfo );
			}
			catch (Exception ex) {
				application.log( ex );
			}

			// The second argument of addFile is true only for HTML and VIEW output.
			result.addFiles( compoundReport.generate( outputDirectory ) );

			if (imageFile != null) {
				result.addFile( imageFile,
						(format == OutputFormat.HTML || format == OutputFormat.VIEW) );
			}
		}
		catch (ParseException ex) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		catch (ApplicationException ex) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		catch (IOException ex) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}

		// Reached both after success and after a caught failure; the validity of the outcome is
		// carried in result.
		return true;
	}

	/**
	 * Fills a single collection document for the report.
	 *
	 * @param projects
	 *            the projects under consideration
	 * @param deep
	 *            should sub projects also be summarized
	 * @param begin
	 *            the start of the time period
	 * @param end
	 *            the end of the time period
	 * @return the documents to put in the report
	 */

	protected CollectionDocument[] fillReportDocuments( CollectionDocument projects, boolean deep,
			DateTime begin, DateTime end, ReportDefinition reportDefinition,
			ComputationCache recalculateCache ) {

		// Returns a one-element array whose collection gets one row per project that could be
		// loaded, in the order of the given collection. Each row combines values from Project
		// helper calls, invoice and offer queries, job sums and the newest status document.
		CollectionDocument[] result = new CollectionDocument[1];
		result[0] = new CollectionDocument( application, false );

		Projectile projectile = application.getComponentOfType( Projectile.class );

		// DatastoreException is caught per project, so a failure drops only that project's row and
		// the loop goes on.
		for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {
			try {
				Document project = null;
				DocumentLink projectLink = projects.getDocumentLink( projectIndex );
				// Access control is switched off for the link. An AccessException is handed to
				// handleException and leaves project null, so no row is added.
				projectLink.setAccessControl( false );
				try {
					project = application.getDocument( projectLink );
				}
				catch (AccessException ex) {
					application.handleException( ex );
				}

				if (project != null) {
					Document line;

					Project projectUtil = new Project( project );
					Document topProject = null;
					DocumentLink topProjectLink = null;

					// Follows ParentProject upward until the link is null. Example: A under B
					// under C. B is loaded and the link becomes C; C is loaded and the link
					// becomes null, leaving topProject = C. If loading C fails, topProject is null
					// and the link still points to C.
					if (useTopProject) {
						// find top project
						topProjectLink = project.documentLinkValue( "ParentProject" );
						while (topProjectLink != null) {

							topProjectLink.setAccessControl( false );
							try {
								topProject = application
										.getDocument( topProjectLink );
								topProjectLink = topProject
										.documentLinkValue( "ParentProject" );
							}
							catch (Exception ex) {
								/*
								 * Project does not exist or
								 * access is illegal => Stop here
								 */
								application.handleException( ex );
								topProject = null;
								break;
							}
						}
					}

					Cost estimatedCost;

					// Estimated cost limited to the Start/End period; totals are handled
					// separately below.
					estimatedCost = projectUtil.getEstimatedCost( deep, false, begin, end,
							recalculateCache );

					// Created before the status and optional blocks, because these write a field
					// only when line.hasValue reports it.
					line = application.create( chartDocumentType );

					Cost estimatedCostTotal = null;
					// Total costs are calculated only when both matching total cost fields are in
					// the report definition; otherwise zero costs are used, avoiding the expensive
					// full computation for columns that are not shown.
					if (showTotalFields) {
						if (de.norvovex.pmkernel.util.ChartUtils.hasField( reportDefinition,
								"TotalEstimatedInternalCost" )
								&&
								de.norvovex.pmkernel.util.ChartUtils.hasField( reportDefinition,
										"TotalEstimatedExternalCost" )) {
							estimatedCostTotal = projectUtil.getEstimatedCost( deep, recalculateCache );
						}
						else {
							// Six zero values, so the Total*Cost getters used at the end return
							// zero for columns the report does not show.
							estimatedCostTotal = new Cost( new Value( 0.0 ), new Value( 0.0 ),
									new Value( 0.0 ), new Value( 0.0 ), new Value( 0.0 ),
									new Value( 0.0 ), projectile );
						}
					}

					Cost actualCostTotal = null;
					if (showTotalFields) {
						if (de.norvovex.pmkernel.util.ChartUtils.hasField( reportDefinition,
								"TotalActualInternalCost" )
								&&
								de.norvovex.pmkernel.util.ChartUtils.hasField( reportDefinition,
										"TotalActualExternalCost" )) {
							// Tracked cost without period bounds, given a fresh empty Hashtable.
							actualCostTotal = projectUtil.getTrackedCost( deep, recalculateCache, new Hashtable() );
						}
						else {
							actualCostTotal = new Cost( new Value( 0.0 ), new Value( 0.0 ),
									new Value( 0.0 ), new Value( 0.0 ), new Value( 0.0 ),
									new Value( 0.0 ), projectile );
						}
					}

					// A non-deep row uses the project's own budget; a deep row uses
					// getBudget(deep, false).
					double projectBudget = 0.0;
					if (!deep) {
						projectBudget = projectUtil.getBudget();
					}
					else {
						projectBudget = projectUtil.getBudget( deep, false );
					}

					// Time status for the period. stateTotal, without bounds, is computed only
					// under showTotalFields, and the Total block at the end dereferences it only
					// under the same flag.
					Status state = projectUtil.getTime( deep, true,
							new Hashtable(), false, begin, end );
					Status stateTotal = null;
					if (showTotalFields) {
						stateTotal = projectUtil.getTime( deep, true, new Hashtable(), false );
					}

					double completion = projectUtil.getCompletion();

					String latestStateDate = "";
					String stateCosts = "";
					String stateTimeEntry = "";
					String stateQuality = "";

					// States are sorted on ReportDate with false as the second argument, and entry
					// 0 is taken as the latest state. Each status column is written only if the
					// row has that field. An AccessException leaves all four unset.
					ValueList states = project.collectionValue( "States" );
					if (states.size() > 0) {

						Sorting sort = new Sorting();
						sort.sort( "ReportDate", false );

						states.sort( sort.getComparator( application ) );

						try {
							Document latestState = null;
							DocumentLink link = states.get( 0 ).documentLinkValue();
							link.setAccessControl( false );
							latestState = application.getDocument( link );

							if (latestState != null) {

								if (line.hasValue( "LatestStateDate" )) {
									latestStateDate = latestState.stringValue( "ReportDate" );
									line.setValue( "LatestStateDate", latestStateDate );
								}
								if (line.hasValue( "StateCosts" )) {
									stateCosts = latestState.stringValue( "Costs" );
									line.setValue( "StateCosts", stateCosts );
								}
								if (line.hasValue( "StateTimeEntry" )) {
									stateTimeEntry = latestState.stringValue( "TimeEntry" );
									line.setValue( "StateTimeEntry", stateTimeEntry );
								}
								if (line.hasValue( "StateQuality" )) {
									stateQuality = latestState.stringValue( "Quality" );
									line.setValue( "StateQuality", stateQuality );
								}
							}

						}
						catch (AccessException ex) {
							// Do nothing => User did not get access to state
						}
					}

					// Resolves the walk above into three cases. A set link means the walk stopped
					// on an unreadable ancestor, so that link is recorded. A loaded topProject is
					// the root reached. Neither set means the project has no parent, so it records
					// itself.
					if (useTopProject) {
						if (topProjectLink != null) {
							line.setValue( "TopProject", new Value( topProjectLink ) );
						}
						else if (topProject != null) {
							line.setValue( "TopProject", new Value( topProject.createDocumentLink() ) );
						}
						else {
							line.setValue( "TopProject", new Value( projectLink ) );
						}
					}

					/* Sum of billed invoices: */
					double invoiceAmountSum = 0.0;
					// Billed invoices: status BILLED plus the date limit from InvoiceHeader when
					// it returns one. The empty queryProjectExpressions vector is shared with the
					// offer query below.
					Vector<QueryExpression> queryExpressions = new Vector<>();
					QueryExpression queryExpression1 = Query.exp( "InvoiceStatus", "=",
							new Value( InvoiceStatus.BILLED.toString() ) );
					queryExpressions.add( queryExpression1 );
					QueryExpression dateExpression = InvoiceHeader.dateLimitExpressionInvoice( begin, end );
					if (dateExpression != null) {
						queryExpressions.add( dateExpression );
					}
					Vector queryProjectExpressions = new Vector();
					CollectionDocument billedInvoices = projectUtil.getActualOfType( deep, false,
							"InvoiceHeader", queryProjectExpressions, queryExpressions );
					for (int invIndex = 0; invIndex < billedInvoices.getDocumentCount(); invIndex++) {
						invoiceAmountSum += billedInvoices.getDocument( invIndex ).doubleValue( "InvoiceAmount" );
					}

					/* Summe aller "Offer included" */
					double offerAmountSum = 0.0;
					queryExpressions = new Vector<>();
					queryExpression1 = Query.exp( "OfferStatus", "=",
							new Value( "Offer Included" ) );
					queryExpressions.add( queryExpression1 );
					if (begin != null) {
						QueryExpression queryExpression = Query.exp( "OfferDate",
								">=", new Value( begin ) );
						queryExpressions.add( queryExpression );
					}
					if (end != null) {
						QueryExpression queryExpression = Query.exp( "OfferDate",
								"<=", new Value( end ) );
						queryExpressions.add( queryExpression );
					}
					CollectionDocument includedOffers = projectUtil.getActualOfType( deep, false,
							"OfferHeader", queryProjectExpressions, queryExpressions );
					for (int offIndex = 0; offIndex < includedOffers.getDocumentCount(); offIndex++) {
						offerAmountSum += includedOffers.getDocument( offIndex ).doubleValue( "Amount" );
					}

					/* AB% */
					double assessableTime = 0.0;
					double billedTime = 0.0;
					CollectionDocument jobs = projectUtil.getJobs( deep, false );
					for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
						Document jobDoc = jobs.getDocument( jobIndex );
						if (jobDoc.doubleValue( "AssessableTime" ) > 0.0) {
							assessableTime += jobDoc.doubleValue( "AssessableTime" );
						}
						else {
							assessableTime += jobDoc.doubleValue( "ActualTime" );
						}
						if (!jobDoc.getValue( "BilledTime" ).isNull()) {
							billedTime += jobDoc.doubleValue( "BilledTime" );
						}
					}
					double billedPercent = 0.0;
					if (assessableTime > 0.0) {
						billedPercent = (billedTime * 100.) / assessableTime;
					}

					/*
					 * Assemble the data:
					 */
					line.setValue( "Project", new Value( projectLink ) );
					line.setValue( "Description", project.getValue( "Description" ) );
					line.setValue( "Active", project.getValue( "Active" ) );
					line.setValue( "ProjectBeginDatePlanning", project.getValue( "ProjectBeginDatePlanning" ) );
					line.setValue( "ProjectEndDatePlanning", project.getValue( "ProjectEndDatePlanning" ) );
					line.setValue( "Unit", project.getValue( "Unit" ) );
					line.setValue( "External", project.getValue( "External" ) );
					line.setValue( "Note", project.getValue( "Note" ) );

					line.setValue( "EstimatedTime[h]", state.getEstimatedTime() );
					line.setValue( "ActualTime[h]", state.getTime() );
					// Without an end the period's tracked time is used. With an end,
					// getTrackedTime sums every booking up to that date on the jobs of the project
					// and all its subprojects, with no lower bound.
					if (line.hasValue( "ActualTimeUntilEnd[h]" )) {
						double actTimeUntilEnd = 0.;
						if (end == null) {
							actTimeUntilEnd = state.getTime().doubleValue();
						}
						else {
							actTimeUntilEnd = getTrackedTime( projectUtil, end );
						}
						line.setValue( "ActualTimeUntilEnd[h]", actTimeUntilEnd );
					}
					// Estimated minus tracked period time, for example 40 - 32.5 = 7.5; it turns
					// negative when more time was tracked than estimated.
					line.setValue( "Difference[h]", new Value( state.getEstimatedTime().doubleValue()
							- state.getTime().doubleValue() ) );
					line.setValue( "EstimatedInternalCost", estimatedCost.getInternalEstimated() );
					line.setValue( "ProjectBudget", new Value( projectBudget ) );
					line.setValue( "EstimatedExternalCost", estimatedCost.getExternalEstimatedNetto() );

					// The job cost reuses the job collection loaded for BilledPercent. Each helper
					// returns an array whose entries are combined into the two actual sums exactly
					// as written below. The single cost columns show entry 0 of each array.
					double[] jobCost = projectUtil.getActualJobCost( true, "Salary", begin, end, recalculateCache,
							new Hashtable<>(), jobs, deep );
					double[] receiptCost = projectUtil.getActualReceiptCost( begin, end, deep );
					double[] driveCost = projectUtil.getActualDriveCost( begin, end, deep );
					double[] travelCost = projectUtil.getActualTravelCost( begin, end, deep );
					double[] itemCost = projectUtil.getActualItemCost( begin, end, deep );
					double[] foreignInvoiceCost = projectUtil.getActualForeignInvoiceCost( begin, end, deep );
					double[] directCost = projectUtil.getActualDirectCost( begin, end, deep );
					double internalActual = jobCost[0] + receiptCost[0]
							+ driveCost[0] + travelCost[0]
							+ itemCost[0] + foreignInvoiceCost[0]
							+ directCost[0];
					double externalActual = jobCost[1] + receiptCost[0]
							+ driveCost[1] + travelCost[1]
							+ itemCost[1] + foreignInvoiceCost[0]
							+ directCost[1];

					line.setValue( "ReceiptCost", receiptCost[0] );
					line.setValue( "DriveCost", driveCost[0] );
					line.setValue( "TravelCosts", travelCost[0] );
					line.setValue( "ItemSheetCost", itemCost[0] );
					line.setValue( "ForeignInvoiceCost", foreignInvoiceCost[0] );
					line.setValue( "ActualInternalCost", internalActual );
					line.setValue( "ActualExternalCost", externalActual );

					line.setValue( "Completion", new Value( completion ) );

					line.setValue( "InvoiceAmountSum", new Value( invoiceAmountSum ) );
					line.setValue( "OfferAmountSum", new Value( offerAmountSum ) );
					line.setValue( "BilledPercent", new Value( billedPercent ) );

					// Escalation is written as its localized caption, and only when the project
					// has a non-null value.
					if (project.hasValue( "Escalation" )
							&& !project.getValue( "Escalation" ).isNull()) {
						line.setValue( "Escalation",
								new Value( application.getCaption( "Value.Escalation",
										project.stringValue( "Escalation" ) ) ) );
					}

					// Computed only if the row template has NormalizedTime. It always goes through
					// all jobs and costs of the subprojects (deep true), whatever deep is. Each
					// job contributes entry 0 of JobUtils.getNormalizedCosts to the time and entry
					// 1 to the cost.
					if (line.hasValue( "NormalizedTime" )) {
						double normalizedTime = 0.;
						double normalizedCost = 0.;

						CollectionDocument allJobs = projectUtil.getJobs( true, false );
						for (int jobIndex = 0; jobIndex < allJobs.getDocumentCount(); jobIndex++) {
							Document jobDoc = allJobs.getDocument( jobIndex );
							double[] temp = JobUtils.getNormalizedCosts( jobDoc, begin, end );
							normalizedTime += temp[0];
							normalizedCost += temp[1];
						}
						// Kosten, die nicht aus Jobs resultieren, übernehmen
						// -> Die normalisierte Zeit ergibt sich
						// jedoch nur aus Jobs.
						double[] receiptCostLocal = projectUtil.getActualReceiptCost( begin, end, true );
						double[] driveCostLocal = projectUtil.getActualDriveCost( begin, end, true );
						double[] travelCostLocal = projectUtil.getActualTravelCost( begin, end, true );
						double[] itemCostLocal = projectUtil.getActualItemCost( begin, end, true );
						double[] foreignInvoiceCostLocal = projectUtil.getActualForeignInvoiceCost( begin, end, true );
						double[] directCostLocal = projectUtil.getActualDirectCost( begin, end, true );
						normalizedCost += receiptCostLocal[0]
								+ driveCostLocal[0] + travelCostLocal[0]
								+ itemCostLocal[0] + foreignInvoiceCostLocal[0]
								+ directCostLocal[0];

						line.setValue( "NormalizedTime", normalizedTime );
						line.setValue( "NormalizedCost", normalizedCost );

					}

					// With a period, the Total* columns hold the separately computed unbounded
					// values. Without one, they repeat the period values and the period actual
					// sums computed above.
					if (showTotalFields) {
						line.setValue( "TotalEstimatedTime[h]", stateTotal.getEstimatedTime() );
						line.setValue( "TotalActualTime[h]", stateTotal.getTime() );
						line.setValue( "TotalEstimatedInternalCost", estimatedCostTotal.getInternalEstimated() );
						line.setValue( "TotalActualInternalCost", actualCostTotal.getInternalActual() );
						line.setValue( "TotalEstimatedExternalCost", estimatedCostTotal.getExternalEstimatedNetto() );
						line.setValue( "TotalActualExternalCost", actualCostTotal.getExternalActualNetto() );
					}
					else {
						line.setValue( "TotalEstimatedTime[h]", state.getEstimatedTime() );
						line.setValue( "TotalActualTime[h]", state.getTime() );
						line.setValue( "TotalEstimatedInternalCost", estimatedCost.getInternalEstimated() );
						line.setValue( "TotalActualInternalCost", internalActual );
						line.setValue( "TotalEstimatedExternalCost", estimatedCost.getExternalEstimatedNetto() );
						line.setValue( "TotalActualExternalCost", externalActual );
					}

					result[0].addDocument( line );

				}
			}
			catch (DatastoreException ex) {
				application.handleException( ex );
			}

		}

		return result;
	}

	/**
	 * @param cd
	 *            the parameters for the chart
	 * @return a collection document with projects
	 */
	private CollectionDocument getProjects( Document cd ) {
		/*
		 * Find the projects or project ids in the incoming collection
		 * dereference them to projects:
		 */
		ValueList inputData = cd.collectionValue( "Inputdata" );
		// When true, Unit inputs are not used as a Unit filter; their member employees are instead
		// added to the Employee selection and matched as project managers further down.
		boolean takeEmployeeUnit = false;

		if (cd.hasValue( "TakeEmployeeUnit" )) {
			takeEmployeeUnit = cd.booleanValue( "TakeEmployeeUnit" );
		}

		// Groups the input links by document type. Example: two Customer links and one Unit link
		// give a "Customer" collection of two and a "Unit" collection of one, and each type
		// becomes its own criterion below.
		Hashtable<String, CollectionDocument> documents = new Hashtable<>();
		for (int i = 0; i < inputData.size(); i++) {
			DocumentLink link = inputData.get( i ).documentLinkValue();
			CollectionDocument d = documents.get( link.getType() );
			if (d == null) {
				d = new CollectionDocument( application, "", false );

				documents.put( link.getType(), d );
			}
			d.addDocumentLink( link, (byte)1 );
		}
		// Each criterion kind adds one expression to this query. A single value becomes an
		// equality; several values of one kind are wrapped into a single QueryExpression built
		// with false and the array of equalities.
		Query projectQuery = new Query();
		projectQuery.setDocumentType( "Project" );
		projectQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

		// 1st: Check for units and the uplinks
		if (!takeEmployeeUnit && documents.get( "Unit" ) != null) {
			CollectionDocument allUnits = documents.get( "Unit" );
			if (allUnits.getDocumentCount() == 1) {
				// Search unit:
				projectQuery.add( Query.exp( "Unit", "=",
						new Value( allUnits.getDocumentLink( 0 ) ) ) );
			}
			else {
				QueryExpression units[] = new QueryExpression[allUnits.getDocumentCount()];
				for (int i = 0; i < allUnits.getDocumentCount(); i++) {
					units[i] = Query.exp( "Unit", "=",
							new Value( allUnits.getDocumentLink( i ) ) );
				}
				projectQuery.add( new QueryExpression( false, units ) );
			}
		}
		// 2nd: Check for customers
		if (documents.get( "Customer" ) != null) {
			CollectionDocument allCustomers = documents.get( "Customer" );
			if (allCustomers.getDocumentCount() == 1) {
				// Search customer:
				projectQuery.add( Query.exp( "Customer", "=",
						new Value( allCustomers.getDocumentLink( 0 ) ) ) );
			}
			else {
				QueryExpression customers[] = new QueryExpression[allCustomers.getDocumentCount()];
				for (int i = 0; i < allCustomers.getDocumentCount(); i++) {
					customers[i] = Query.exp( "Customer", "=",
							new Value( allCustomers.getDocumentLink( i ) ) );
				}
				projectQuery.add( new QueryExpression( false, customers ) );
			}
		}
		// 3rd: Check for additional parameters: CostCenter:
		if (cd.collectionValue( "CostCenter" ).size() != 0) {
			if (cd.collectionValue( "CostCenter" ).size() == 1) {
				projectQuery.add( Query.exp( "CostCenter", "=",
						cd.collectionValue( "CostCenter" ).get( 0 ) ) );
			}
			else {
				QueryExpression expressions[] = new QueryExpression[cd
						.collectionValue( "CostCenter" ).size()];
				for (int i = 0; i < cd.collectionValue( "CostCenter" ).size(); i++) {
					expressions[i] = Query.exp( "CostCenter", "=", cd
							.collectionValue( "CostCenter" ).get( i ) );
				}
				projectQuery.add( new QueryExpression( false, expressions ) );
			}
		}
		// Categories:
		if (cd.collectionValue( "CategoryProject" ).size() != 0) {
			if (cd.collectionValue( "CategoryProject" ).size() == 1) {
				projectQuery.add( Query.exp( "Category", "=", cd
						.collectionValue( "CategoryProject" ).get( 0 ) ) );
			}
			else {
				QueryExpression expressions[] = new QueryExpression[cd
						.collectionValue( "CategoryProject" ).size()];
				for (int i = 0; i < cd.collectionValue( "CategoryProject" ).size(); i++) {
					expressions[i] = Query.exp( "Category", "=",
							cd.collectionValue( "CategoryProject" ).get( i ) );
				}
				projectQuery.add( new QueryExpression( false, expressions ) );
			}
		}
		// Activity flag:
		if (cd.collectionValue( "Activity" ).size() != 0) {
			if (cd.collectionValue( "Activity" ).size() == 1) {
				projectQuery.add( Query.exp( "Active", "=", cd
						.collectionValue( "Activity" ).get( 0 ) ) );
			}
			else {
				QueryExpression expressions[] = new QueryExpression[cd
						.collectionValue( "Activity" ).size()];
				for (int i = 0; i < cd.collectionValue( "Activity" ).size(); i++) {
					expressions[i] = Query.exp( "Active", "=",
							cd.collectionValue( "Activity" ).get( i ) );
				}
				projectQuery.add( new QueryExpression( false, expressions ) );
			}
		}
		// External flag (boolean):
		if (cd.collectionValue( "External" ).size() != 0) {
			if (cd.collectionValue( "External" ).size() == 1) {
				projectQuery.add( Query.exp( "External", "=", cd
						.collectionValue( "External" ).get( 0 ) ) );
			}
			else {
				QueryExpression expressions[] = new QueryExpression[cd
						.collectionValue( "External" ).size()];
				for (int i = 0; i < cd.collectionValue( "External" ).size(); i++) {
					expressions[i] = Query.exp( "External", "=",
							cd.collectionValue( "External" ).get( i ) );
				}
				projectQuery.add( new QueryExpression( false, expressions ) );
			}
		}
		// Now the additional categories:
		// Category 2:
		if (cd.collectionValue( "Category2" ).size() != 0) {
			if (cd.collectionValue( "Category2" ).size() == 1) {
				projectQuery.add( Query.exp( "Category2", "=", cd
						.collectionValue( "Category2" ).get( 0 ) ) );
			}
			else {
				QueryExpression expressions[] = new QueryExpression[cd
						.collectionValue( "Category2" ).size()];
				for (int i = 0; i < cd.collectionValue( "Category2" ).size(); i++) {
					expressions[i] = Query.exp( "Category2", "=",
							cd.collectionValue( "Category2" ).get( i ) );
				}
				projectQuery.add( new QueryExpression( false, expressions ) );
			}
		}
		// Category 3:
		if (cd.collectionValue( "Category3" ).size() != 0) {
			if (cd.collectionValue( "Category3" ).size() == 1) {
				projectQuery.add( Query.exp( "Category3", "=", cd
						.collectionValue( "Category3" ).get( 0 ) ) );
			}
			else {
				QueryExpression expressions[] = new QueryExpression[cd
						.collectionValue( "Category3" ).size()];
				{
					for (int i = 0; i < cd.collectionValue( "Category3" ).size(); i++) {
						expressions[i] = Query.exp( "Category3", "=",
								cd.collectionValue( "Category3" ).get( i ) );
					}
				}
				projectQuery.add( new QueryExpression( false, expressions ) );
			}
		}
		// Category 4:
		if (cd.collectionValue( "Category4" ).size() != 0) {
			if (cd.collectionValue( "Category4" ).size() == 1) {
				projectQuery.add( Query.exp( "Category4", "=", cd
						.collectionValue( "Category4" ).get( 0 ) ) );
			}
			else {
				QueryExpression expressions[] = new QueryExpression[cd
						.collectionValue( "Category4" ).size()];
				for (int i = 0; i < cd.collectionValue( "Category4" ).size(); i++) {
					expressions[i] = Query.exp( "Category4", "=",
							cd.collectionValue( "Category4" ).get( i ) );
				}
				projectQuery.add( new QueryExpression( false, expressions ) );
			}
		}
		// Category 5:
		if (cd.collectionValue( "Category5" ).size() != 0) {
			if (cd.collectionValue( "Category5" ).size() == 1) {
				projectQuery.add( Query.exp( "Category5", "=", cd
						.collectionValue( "Category5" ).get( 0 ) ) );
			}
			else {
				QueryExpression expressions[] = new QueryExpression[cd
						.collectionValue( "Category5" ).size()];
				for (int i = 0; i < cd.collectionValue( "Category5" ).size(); i++) {
					expressions[i] = Query.exp( "Category5", "=",
							cd.collectionValue( "Category5" ).get( i ) );
				}
				projectQuery.add( new QueryExpression( false, expressions ) );
			}
		}
		// Priorität:
		if (cd.collectionValue( "Priority" ).size() != 0) {
			if (cd.collectionValue( "Priority" ).size() == 1) {
				projectQuery.add( Query.exp( "Priority", "=", cd
						.collectionValue( "Priority" ).get( 0 ) ) );
			}
			else {
				QueryExpression expressions[] = new QueryExpression[cd
						.collectionValue( "Priority" ).size()];
				for (int i = 0; i < cd.collectionValue( "Priority" ).size(); i++) {
					expressions[i] = Query.exp( "Priority", "=", cd
							.collectionValue( "Priority" ).get( i ) );
				}
				projectQuery.add( new QueryExpression( false, expressions ) );
			}
		}

		// Create Unit Members and add them to the employees
		CollectionDocument unitEmployees = new CollectionDocument( application, false );
		if (takeEmployeeUnit && documents.get( "Unit" ) != null) {
			CollectionDocument allUnits = documents.get( "Unit" );
			for (int unitIndex = 0; unitIndex < allUnits.getDocumentCount(); unitIndex++) {
				Document unitDoc = allUnits.getDocument( unitIndex );
				Unit unitUtil = new Unit( unitDoc );
				CollectionDocument unitMembers = unitUtil.getMembers( true, true );
				unitEmployees.add( unitMembers, false, (byte)1 );
			}
			if (documents.get( "Employee" ) == null) {
				documents.put( "Employee", unitEmployees );
			}
			else {
				CollectionDocument allEmployees = documents.get( "Employee" );
				allEmployees.add( unitEmployees, false, (byte)1 );
				documents.put( "Employee", allEmployees );
			}
		}

		// Now the Employees as Project Managers:
		if (documents.get( "Employee" ) != null) {
			CollectionDocument allManagers = documents.get( "Employee" );
			if (allManagers.getDocumentCount() == 1) {
				// A single manager
				projectQuery.add( new QueryExpression( "ProjectManagers", (byte)8,
						new Value( allManagers.getDocumentLink( 0 ) ) ) );
			}
			else {
				QueryExpression units[] = new QueryExpression[allManagers.getDocumentCount()];
				for (int i = 0; i < allManagers.getDocumentCount(); i++) {
					units[i] = new QueryExpression( "ProjectManagers", (byte)8,
							new Value( allManagers.getDocumentLink( i ) ) );
				}
				projectQuery.add( new QueryExpression( false, units ) );
			}
		}


		// Now we have a query:
		// Also consider the selection of a project:
		CollectionDocument projects = documents.get( "Project" );

		// Program inputs are used if present; Portfolio inputs are consulted only when no Program
		// was selected.
		CollectionDocument programsOrPortfolios = documents.get( "Program" );
		if (programsOrPortfolios == null) {
			programsOrPortfolios = documents.get( "Portfolio" );
		}

		if (programsOrPortfolios != null) {
			// Projects listed in the programs are added to the explicitly selected projects, or to
			// a new collection when none were selected. Each is loaded without access control; a
			// failing entry is logged and skipped.
			if (programsOrPortfolios.getDocumentCount() > 0 && projects == null) {
				projects = new CollectionDocument( application );
			}

			for (int p = 0; p < programsOrPortfolios.getDocumentCount(); p++) {
				Document program = programsOrPortfolios.getDocument( p );
				ValueList projectsList = program.collectionValue( "Projects" );

				if (projectsList.size() > 0) {
					int i;
					for (i = 0; i < projectsList.size(); i++) {
						try {
							Value pv;
							pv = projectsList.get( i );
							if (pv != null && !pv.isNull()) {
								DocumentLink pl = pv.documentLinkValue();
								pl.setAccessControl( false );
								Document project = application.getDocument( pl );

								projects.addDocument( project, (byte)1 );
							}
						}
						catch (Exception ex) {
							application.log( ex );
						}
					}
				}
			}
		}

		// With criteria, an explicit project collection is filtered by the query; otherwise the
		// query is run against the datastore. Without criteria, the explicit collection is
		// returned, or null when none exists, which makes evaluate query all projects.
		if (projectQuery.size() > 0) {
			if (projects != null) {
				// Filter projects according the project selection for program/portfolio:
				projects = projects.filterDocuments( projectQuery );
			}
			else {
				projects = application.performQuery( projectQuery );
			}
		}

		return projects;
	}

	/**
	 * Adds the fields used by this chart to the template and registers the
	 * resulting chart template as session template.
	 */

	private void addTemplateFields( DocumentHelper dh, DocumentTemplate projectTemplate,
			Application application ) {

		// NormalizedTime and NormalizedCost are declared only when the AssessmentChart template
		// has ShowNormTime; fillReportDocuments fills them only when the row has that field.
		boolean showNormalisation = false;

		DocumentTemplate assTemplate = application.getTemplate( "AssessmentChart" );
		if (assTemplate.hasValue( "ShowNormTime" )) {
			showNormalisation = true;
		}

		// Kept in step with the TopProject write in fillReportDocuments, which is guarded by the
		// same flag.
		if (useTopProject) {
			dh.put( "FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project" );
		}

		dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project" );
		String caption = "";
		// The Description column takes over the caption of the Project template's Description
		// field when it has one; otherwise no Caption attribute is added.
		if (projectTemplate.getField( "Description" ).getProperty( "Caption" ) != null) {
			caption = "Caption="
					+ projectTemplate.getField( "Description" ).getProperty(
							"Caption" ).stringValue();
		}
		dh.put( "FieldName=Description IsKey=0 Type=STRING " + caption );

		dh.put( "FieldName=EstimatedTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
		dh.put( "FieldName=ActualTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );

		// Flags on the ProjectChart template switch optional columns: ShowTimeUntilNow adds
		// ActualTimeUntilEnd and LatestStateDate, and the ShowState* flags add the matching status
		// columns.
		DocumentTemplate projectChartTemplate = application.getTemplate( "ProjectChart" );

		if (projectChartTemplate.hasValue( "ShowTimeUntilNow" )) {
			dh.put( "FieldName=ActualTimeUntilEnd[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
		}

		dh.put( "FieldName=Difference[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
		if (showNormalisation) {
			dh.put( "FieldName=NormalizedTime IsKey=0 Type=FLOAT SubType=DURATION" );

			dh.put( "FieldName=NormalizedCost IsKey=0 Type=FLOAT SubType=MONEY" );
		}

		dh.put( "FieldName=TotalEstimatedTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
		dh.put( "FieldName=TotalActualTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );

		dh.put( "FieldName=EstimatedInternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh.put( "FieldName=ActualInternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh.put( "FieldName=TotalEstimatedInternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh.put( "FieldName=TotalActualInternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh.put( "FieldName=ProjectBudget IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh.put( "FieldName=EstimatedExternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh.put( "FieldName=ReceiptCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh.put( "FieldName=DriveCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh.put( "FieldName=TravelCosts IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh.put( "FieldName=ItemSheetCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh.put( "FieldName=ForeignInvoiceCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh.put( "FieldName=ActualExternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh.put( "FieldName=TotalEstimatedExternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh.put( "FieldName=TotalActualExternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );

		dh.put( "FieldName=BilledPercent IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh.put( "FieldName=InvoiceAmountSum IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh.put( "FieldName=OfferAmountSum IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh.put( "FieldName=Unit IsKey=0 Type=DOCUMENT_LINK" );
		dh.put( "FieldName=Active IsKey=0 Type=STRING" );
		dh.put( "FieldName=Note IsKey=0 Type=STRING" );
		dh.put( "FieldName=External IsKey=0 Type=BOOLEAN" );
		dh.put( "FieldName=ProjectBeginDatePlanning IsKey=0 Type=DATE" );
		dh.put( "FieldName=ProjectEndDatePlanning IsKey=0 Type=DATE" );
		dh.put( "FieldName=Completion IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		if (projectChartTemplate.hasValue( "ShowTimeUntilNow" )) {
			dh.put( "FieldName=LatestStateDate IsKey=0 Type=STRING Descriptive=0" );
		}
		// Escalation is declared only when the Project template itself has that field, matching
		// the guarded write in the row builder.
		if (projectTemplate.hasValue( "Escalation" )) {
			dh.put( "FieldName=Escalation IsKey=0 Type=STRING Descriptive=0" );
		}
		if (projectChartTemplate.hasValue( "ShowStateCosts" )) {
			dh.put( "FieldName=StateCosts IsKey=0 Type=STRING Descriptive=0" );
		}

		if (projectChartTemplate.hasValue( "ShowStateTimeEntry" )) {
			dh.put( "FieldName=StateTimeEntry IsKey=0 Type=STRING Descriptive=0" );
		}

		if (projectChartTemplate.hasValue( "ShowStateQuality" )) {
			dh.put( "FieldName=StateQuality IsKey=0 Type=STRING Descriptive=0" );
		}

		// The collected field definitions become a document, from which createChartTemplate builds
		// the template registered as session template "Default".
		Document template = dh.getDocument( application );
		Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
	}

	/**
	 * @param projectUtil
	 *            the utility to traverse the project
	 * @param end
	 *            the time, until which the time is determined
	 * @return the time tracked on all jobs of the project up to the given date
	 */
	private double getTrackedTime( Project projectUtil, DateTime end ) {

		// Returns the total Time of all time bookings dated on or before end, across the jobs of
		// the project and all its subprojects; there is no lower date bound. Bookings are
		// bulk-loaded in packages of job links, and only the Time and Job fields are requested.
		double time = 0.0;

		/* In this query, read out time until a fixed date: */
		Query query;

		query = new Query();
		query.setAccessControl( false );
		query.setDocumentType( DocumentType.TIME_BIT );
		query.add( Query.exp( "Date", "<=", new Value( end ) ) );
		query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Time" ) );
		query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Job" ) );
		query.setAccessControl( false );

		CollectionDocument jobs = projectUtil.getJobs( true, false );
		Vector<DocumentLink> jobStrings = new Vector<>();
		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			jobStrings.add( jobs.getDocument( i ).createDocumentLink() );
		}

		CollectionDocument allTT = projectile.bulkLoad(
				query, projectile.getQueryPackages( "Job", "=", jobStrings ) );

		for (int i = 0; i < allTT.getDocumentCount(); i++) {

			time += allTT.getDocument( i ).doubleValue( "Time" );
		}

		return time;
	}

	/**
	 * Registers the chart:
	 */
	@Override
	public void registerChart() {
		// Registers this class under "ProjectChart" with the key "PerformProjectOverview2".
		ChartRegistry.registerChart( "ProjectChart", "PerformProjectOverview2",
				getClass() );
	}

	public byte getType() {
		return 2;
	}

	/**
	 * Returns the template of the chart document as report sample.
	 */
	@Override
	public DocumentTemplate[] createReportSamples() {

		// The only sample is the application's template for the chart document type, the same type
		// the rows are created with.
		DocumentTemplate[] samples = new DocumentTemplate[1];

		samples[0] = application.getTemplate( chartDocumentType );

		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	@Override
	public void createGlobalTemplates() {

	}

	/**
	 * Starts the helper with the chart document type and lets addTemplateFields add the fields and
	 * register the result. The Application constructor calls this after useTopProject is decided.
	 */
	@Override
	public void createSessionTemplates( Application application ) {

		DocumentTemplate projectTemplate = application.getTemplate( "Project" );
		DocumentHelper dh = new DocumentHelper();

		dh.put( "DocumentType=" + chartDocumentType );

		addTemplateFields( dh, projectTemplate, application );
	}

}
