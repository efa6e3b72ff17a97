/*
 * Builds a report of offers whose status is "Offer Included", with one row per customer, project
 * text and offer description. The constructors read the current user's working hours per day and
 * create the session templates for both row document types, which evaluate needs before it creates
 * any rows. evaluate gathers offers from the filter input and from an offer query, keeps those
 * whose project's Active value matches showIncludedOffers, and passes them to classifyOffers.
 * classifyOffers sums them into a TreeMap keyed by customer, project and offer, and
 * fillReportDocuments turns each entry into one row document. The rows are then rendered with a
 * parameter footer. The same flag chooses the document type, the report definition and the sample
 * template.
 */
package de.norvovex.charts.orderCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.Filter;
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
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
* Table of included offers, grouped by customer, project and offer.
*/
public class AssumedOffers_Overview extends AbstractReportBasedChart
{
	/*
	 *	true: offers of active projects, false: offers of inactive projects. 
	 */
	protected boolean showIncludedOffers = true;
	
	/**
	 * Hours per working day, used to turn summed project hours into days in fillReportDocuments.
	 * It stays 8.0 when there is no user or calendar, and is reset to 8.0 when the calendar gives
	 * zero or less.
	 */
	private double workTimeDay = 8.0;
	
	/**
	 * Document type that the public constructor passes to the superclass.
	 */
	private static final String chartDocumentType = "AssumedOffers_Overview";
	
	/**
	 * Sets no working hours and creates no session templates, unlike the other constructors.
	 */
	public AssumedOffers_Overview(){}
	
	public AssumedOffers_Overview( Application app )
	{
		super( app, chartDocumentType );

		Document employee = projectile.getUser();
		if ( employee != null ) 
		{
			Calendar calendar = new Employee( employee ).getCalendar();
			if ( calendar != null ) workTimeDay = calendar.getWorkingHoursDay();
			// This guard keeps the divisor in fillReportDocuments positive. For example, a
			// calendar value of 0 becomes 8.0, so 40 planned hours show as 5.0 days.
			if ( workTimeDay <= 0 ) workTimeDay = 8.0;
		}

		// Both row templates must exist before evaluate calls application.create for either row
		// document type.
		this.createSessionTemplates( app );		
	}
	
	/**
	 * Lets subclasses pass their own document type while keeping the same working-hours and
	 * template setup.
	 */
	protected AssumedOffers_Overview(  Application app, String docType )
	{
		super( app, docType );
		
		Document employee = projectile.getUser();
		if ( employee != null ) 
		{
			Calendar calendar = new Employee( employee ).getCalendar();
			if ( calendar != null ) workTimeDay = calendar.getWorkingHoursDay();
			if ( workTimeDay <= 0 ) workTimeDay = 8.0;
		}

		this.createSessionTemplates( app );		
	}
	
	
	
	/**
	 * Returns false with "No data found" when no row remains. When report generation throws, the
	 * result is marked invalid but the method still reaches the final return true.
	 */
	public boolean evaluate( Document parameters, ChartResult result )
	{
		Projectile projectile = application.getComponentOfType( Projectile.class );
		
		DateTime begin = parameters.dateValue( "Start" );
		DateTime end = parameters.dateValue( "End" );
		
		// The filter is built from the Empty.xml config. getSourceData maps document type names to
		// the collections that the filter selected from the parameters.
		ChartInputDataFilter dataFilter = new ChartInputDataFilter( application, new Filter( application ), application.fullname( "./config/charts/Empty.xml" ) );
		
		Map < String, CollectionDocument > inputData = dataFilter.getSourceData( parameters );
		
		// Ermitteln der Projekte, die in d.Zeitraum fallen
		Vector relevantProjectLinks = new Vector();
		// This is null when the filter input holds no projects. In that case the offer query
		// further down runs without any project restriction.
		CollectionDocument projectList = inputData.get( "Project" );
		
		// Ermitteln der Offers, die in d.Zeitraum fallen
		CollectionDocument offerList = new CollectionDocumentImpl( application );
		// Offers supplied directly by the filter input are kept in addition to the offers from the
		// query, so the same offer can appear twice here; finalOfferList below holds it once.
		if ( inputData.containsKey( "OfferHeader" ) ) offerList.add( inputData.get( "OfferHeader" ), false );
		
		// Collects the project links that restrict the bulk load to offers of these projects.
		if ( projectList != null )
		{
			for ( int i = 0; i < projectList.getDocumentCount(); i++ )
			{				
				relevantProjectLinks.addElement( projectList.getDocumentLink( i ) );
			}
		}		
		
		Query query = new Query();
		query.setDocumentType( "OfferHeader" );

			query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

		// Only offers with this exact status are loaded, whatever the date bounds.
		query.add( Query.exp( "OfferStatus", "=", new Value( "Offer Included" ) ));

		// A missing Start or End leaves that side of the date range open, and with both missing
		// the only condition is the status.
		if ( begin != null ) query.add( Query.exp( "OfferDate", ">=", new Value( begin ) ) );
		if ( end != null ) query.add( Query.exp( "OfferDate", "<=", new Value( end ) ) );

		if ( projectList != null )
		{
			// Loads the matching offers through query packages built from the project links,
			// comparing each offer's Project with "=".
			offerList.add( projectile.bulkLoad( query, projectile.getQueryPackages( "Project", "=", relevantProjectLinks ) ), false );
		}
		else
		{
			offerList.add( application.performQuery( query ), false );
		}
		
		// Offers filtern: nur die behalten, deren Projekt-Status zur Einstellung passt
		CollectionDocument finalOfferList = new CollectionDocumentImpl( application );
		
		// An offer is kept only if its project loads. Offers without a project, or whose project
		// fails to load, are dropped in both variants. A missing Active value leaves active empty,
		// so such a project counts as not active and its offers appear only when
		// showIncludedOffers is false.
		for (int i = 0; i < offerList.getDocumentCount(); i++)
		{
			Document offer = offerList.getDocument( i );
			if ( offer == null ) continue;
			
			Document project = null;
			
			try 
			{
				if ( !offer.getValue( "Project" ).isNull() ) project = application.getDocument( offer.documentLinkValue( "Project" ) );
			}
			catch ( AccessException ex )
			{
				application.log( ex );
			}
			catch ( DataNotFoundException ex )
			{
				application.log( ex );
			}
			
			String active = "";
			if ( project != null )
			{
				if ( !project.getValue( "Active").isNull() ) active = project.stringValue( "Active" );
				
				if ( this.showIncludedOffers )
				{
					if ( active.equals( "Active") )				
					{
						finalOfferList.addDocument( offer, ( byte ) 1 );
					}
				}
				else
				{
					if ( !active.equals( "Active") )				
					{
						finalOfferList.addDocument( offer, ( byte ) 1 );
					}
					
				}
			}
		}
			
		// Data processing
		TreeMap customersMap = new TreeMap();
		// The TreeMap created just above is replaced by the map that classifyOffers returns.
		customersMap = this.classifyOffers( finalOfferList );
		
		// Filling report documents
		
		CollectionDocument reportData = this.fillReportDocuments( customersMap );	
		
		ReportDefinition reportDefinition = null;
		if ( showIncludedOffers )
		{
			// The report definition name matches the row document type that fillReportDocuments
			// creates for the same flag.
			reportDefinition = getReportDefinition( "AssumedOffers_Overview", parameters );
		}
		else
		{
			reportDefinition = getReportDefinition( "AssumedOffers_OverviewReduced", parameters );
		}		
		
		// An empty reportData means that no offer survived the filtering or the key check in
		// classifyOffers.
		if ( reportData.getDocumentCount() > 0 )
		{
			Document firstEntry = reportData.getDocument( 0 );
			// Every row has the same document type, so the first row's template serves the whole
			// report. A chart template is built from that row when it has none.
			DocumentTemplate template = firstEntry.getTemplate();
			if ( template == null ) 
			{
				template = createChartTemplate( firstEntry );
			}
			reportDefinition.setTemplate( template );
			
			byte format = Report.outputFormat( parameters.stringValue( "Display" ) );
			String[] chartDir = application.getDownloadableDirectories( "./charts", "$charts", true );
			// The report files are written to the first downloadable chart directory.
			String saveDir = chartDir[ 0 ];
			String prefix = null;


			// The URL prefix passed to the report comes from the servlet when one is running,
			// otherwise from the ApplicationURL system property. A missing property is
			// concatenated into the string "null".
			if ( application instanceof ServletApplication )
			{
				prefix = ( ( ServletApplication )application ).getServletURL();
			}
			else
			{
				prefix = "" + application.getSystemProperty( "ApplicationURL" );
			}
			
			try 
			{
				Report report = Report.createReport( reportDefinition, reportData, format, prefix, parameters );
				
				// Neuen FOOTER hinzufügen...
				TokenStream footerTokenStream = new TokenStream();
				// The footer is rebuilt in order: first the default parameter info, then the
				// definition's own footer block, evaluated and appended after it.
				ChartUtils.createDefaultParameterInfo( this ).format( application, footerTokenStream );

				Block footerBlock = report.getReportFooter();
				if ( footerBlock != null )
				{
					footerBlock.evaluate( null ).flush( footerTokenStream );
				}
				report.setReportFooter( footerTokenStream );
				
				// Adds the generated file names to the chart result.
				result.addFiles( report.generate( saveDir ) );
			}
			catch ( ParseException pe )
			{
				application.log(pe);
				// Every exception branch does the same thing: log the exception, mark the result
				// invalid and show the exception text as the message.
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, pe.getMessage()));
			}
			catch ( ApplicationException ae )
			{
				application.log(ae);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ae.getMessage()));
			}
			catch ( IOException ie )
			{
				application.log(ie);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ie.getMessage()));
			}
			catch ( BaseException be )
			{			
				application.log(be);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, be.getMessage()));
			}
		}
		else
		{
			result.setValid(false);
			result.setErrorMessage(new LocalizedString("System", "No data found"));
			return false;
		}
		
		return true;
	}
	
	/**
	 *	This method converts the customersMap into a new CollectionDocument with one report line per entry 
	 */
	
	protected CollectionDocument fillReportDocuments( TreeMap customersMap )
	{

		Document offerDoc;
		CollectionDocument returnCollection = new CollectionDocumentImpl( application );		
		
		// Rows come out in the key order of the TreeMap, which is the order given by
		// SimpleCompoundComparable.compareTo on customer, project and offer.
		Iterator customersIter = customersMap.keySet().iterator();
		
		while ( customersIter.hasNext() )
		{
			SimpleCompoundComparable customerKey = ( SimpleCompoundComparable ) customersIter.next();
			Value[] customerValues = ( Value[] ) customersMap.get( customerKey );
			
			// Customer Name, Project Description
			String customerName = ( String ) customerKey.getComparable( 0 );
			// Key component 1 is the project text from classifyOffers, which is the Description or
			// else the Project value. It goes into the row's Description field, while key
			// component 2, the offer description, is not read here.
			String offerName = ( String ) customerKey.getComparable( 1 );
			
			offerDoc = null;
			if ( showIncludedOffers )
			{
				offerDoc = application.create( "AssumedOffers_Overview" );
			}
			else
			{
				offerDoc = application.create( "AssumedOffers_OverviewReduced" );
			}			
										
			offerDoc.setValue( "CustomerName", customerName);
			// Index 6 holds the first name and name of the project's first manager, or an empty
			// string when there is none.
			offerDoc.setValue( "ProjectLeaders", customerValues[6].stringValue());
			
			offerDoc.setValue( "Description", offerName);
			// A missing project end leaves PlannedEnd empty; the dateValue call at AcceptDate
			// assumes the offer date is set.
			if ( customerValues[0].dateValue() != null ) offerDoc.setValue( "PlannedEnd", customerValues[0].dateValue().getDateString());
		
			// Stunden werden durch die Tagesarbeitszeit geteilt, um Projekt-Manntage zu kriegen
			offerDoc.setValue( "ProjectHours", customerValues[1].doubleValue() / workTimeDay );
			// For a key shared by several offers, this is the sum of their amounts.
			offerDoc.setValue( "OfferAmount", customerValues[2].doubleValue());
			// Index 3 is null for a single offer without a Probability value, and then Quantifier
			// stays empty.
			if ( customerValues[3] != null )
			{
				// The "AdditionalOffer" marker means that several offers were summed. Quantifier
				// then becomes the summed probable amount divided by the summed amount, as a
				// percentage. Offers of 1000 at 50 and 3000 at 10 give (500 + 300) / 4000 × 100 =
				// 20.0. A summed amount of zero or less leaves Quantifier empty.
				if ( customerValues[ 3 ].compareTo( ( byte )0,  new Value( "AdditionalOffer" ) ) )
				{
					if ( customerValues[ 2 ].doubleValue() > 0 )
					{
						// Quantifier wird in Prozent angezeigt!
						offerDoc.setValue( "Quantifier", new Value( Value.round( customerValues[5].doubleValue() / customerValues[2].doubleValue() * 100, 2) ) );
					}
				}
				else
				{
					// For a single offer, Quantifier takes its Probability value unchanged.
					offerDoc.setValue( "Quantifier", customerValues[3].doubleValue());
				}
			}
			offerDoc.setValue( "QuantifiedOfferAmount", customerValues[5].doubleValue());
			// For summed keys, this is the OfferDate of the first offer that classifyOffers met
			// for the key.
			offerDoc.setValue( "AcceptDate", customerValues[4].dateValue().getDateString());
			
			returnCollection.addDocument(offerDoc);
		}
		
		return returnCollection;
	}
	
	
	/**
	 *	This Method groups the offer documents by customer name, project description and offer name.
	 *	Offers with the same key are summed up.  
	 */
	
	protected TreeMap classifyOffers( CollectionDocument offers )
	{
		// 0 = Projektende, 1 = Projektstundensumme, 2 = Angebotssumme,
		// 3 = Quantifizierer, 4 = Angebotsdatum, 5 = Quantifizierter Angebotsertrag, 6 = Projectleads
		TreeMap customersMap = new TreeMap();

		// Reloads each offer through its link rather than using the document held in the
		// collection.
		for (int i = 0; i < offers.getDocumentCount(); i++)
		{
			Document offer = null;
			DocumentLink offerLink = offers.getDocumentLink( i );
			// The offer link is loaded with access control switched off.
			offerLink.setAccessControl( false );
			
			try 
			{
				offer = application.getDocument( offerLink );
			}
			catch ( AccessException exc )
			{
				application.log( exc );
			}
			catch ( DataNotFoundException dnfe )
			{
				application.log( dnfe );
			}		
			
			// An offer that fails to load has already been logged and is skipped.
			if ( offer != null ) 
			{
				// Here we get the project of the offer.
				Document project = null;
				try
				{
					if ( !offer.getValue( "Project" ).isNull() ) project = application.getDocument( offer.documentLinkValue( "Project" ) );
				}
				catch ( AccessException ex )
				{
					application.log( ex );
				}
				catch ( DataNotFoundException ex )
				{
					application.log( ex );
				}
				
				double offerAmount = 0;
				double probableOfferAmount = 0;
				String offerName = null;
				String customerName = null;
				String projectNumber = null;
				String allManagers = "";
				DateTime projectEnd = null;
				double projectTime = 0;
				 
				if ( project != null )
				{
					// The project's Description, when set, replaces its Project value as the
					// second part of the key.
					projectNumber = project.stringValue( "Project" );
					if ( !project.getValue( "Description" ).isNull() ) projectNumber = project.stringValue( "Description" );
					// get the customer name
					if ( !project.getValue( "Customer" ).isNull() )
					{
						DocumentLink customerLink = project.documentLinkValue( "Customer" );
						// The customer part of the key is the caption of the customer link. A
						// project without a customer leaves customerName null, so its offers are
						// dropped at the key check.
						customerName = application.getCaption( customerLink );
					}
					
					if ( !project.getValue( "ProjectEndDatePlanning" ).isNull() ) projectEnd = project.dateValue( "ProjectEndDatePlanning" );
					if ( !project.getValue( "ProjectTimePlanning" ).isNull() ) projectTime = project.doubleValue( "ProjectTimePlanning" );
					
					// Erster Manager, der dem Projekt zugeordnet ist...
					ValueList projectManagers = project.collectionValue( "ProjectManagers" );
					// Only the first entry of ProjectManagers is used, formatted as first name, a
					// space, then name.
					if ( projectManagers.size() > 0 )
					{
						DocumentLink manLink = ( projectManagers.get( 0 ) ).documentLinkValue();
						manLink.setAccessControl( false );
						Document manager = null;
						try
						{
							manager = application.getDocument( manLink );
						}
						catch ( AccessException ex )
						{
							application.log( ex );
						}
						catch ( DataNotFoundException ex )
						{
							application.log( ex );
						}
						if ( manager != null )
						{
							if ( !manager.getValue( "FirstName").isNull() )
							{
								allManagers += manager.stringValue( "FirstName" ) + " ";
							}
							if ( !manager.getValue( "Name").isNull() )
							{
								allManagers += manager.stringValue( "Name" );
							}
						}
					}
				}
				if ( !offer.getValue( "Description" ).isNull() ) offerName = offer.stringValue("Description");
				// Amount is read without a null check, unlike the other offer fields.
				offerAmount = offer.doubleValue("Amount");
				if ( offer.hasValue("Probability") )
				{
					// Probability is a percentage. An amount of 2000 at Probability 25 gives a
					// probable amount of 2000 × 25 / 100 = 500. Without Probability the probable
					// amount stays 0.
					if ( ( !offer.getValue( "Probability" ).isNull() ) ) probableOfferAmount = offerAmount * offer.doubleValue("Probability") / 100;				
				}
				
				// An offer missing a customer, project text or offer description is left out of
				// the report entirely.
				if ( customerName != null && projectNumber != null && offerName != null ) 
				{					
					SimpleCompoundComparable currentKey = new SimpleCompoundComparable( customerName, projectNumber, offerName );
					Value[] valueArray = new Value[7];
					// ProjektendePLANNEN
					valueArray[0] = new Value( projectEnd );
					// Projektstunden
					valueArray[1] = new Value( projectTime );
					// Angebotssumme
					valueArray[2] = new Value( offerAmount );

					// Quantifizierer
					if ( offer.hasValue("Probability") )
					{
						if ( ( !offer.getValue( "Probability" ).isNull() ) ) valueArray[3] = new Value( offer.getValue("Probability") );
					}
					// Datum der Angebotabgabe
					valueArray[4] = new Value( offer.getValue("OfferDate") );
					// Wahrscheinlicher Ertrag
					valueArray[5] = new Value( probableOfferAmount );
					//Projektleiter
					valueArray[6] = new Value( allManagers );
					// The first offer for a key stores its array. Later offers add to indexes 2
					// and 5 and set the marker at index 3, while project end, hours, offer date
					// and managers keep the first offer's values.
					if (! customersMap.containsKey( currentKey ) )
					{						
						customersMap.put( currentKey, valueArray );
					} 
					else 
					{
						Value[] tempArray = (Value[]) customersMap.get( currentKey );
						tempArray[ 2 ] = new Value( tempArray[ 2 ].doubleValue() + offerAmount );
						// Bei mehreren Angeboten zum selben Schlüssel wird der Quantifizierer auf AdditionalOffer gesetzt
						tempArray[ 3 ] = new Value( "AdditionalOffer" );
						tempArray[ 5 ] = new Value( tempArray[ 5 ].doubleValue() + probableOfferAmount );
						customersMap.put( currentKey, tempArray );
					}
				}
			}
		}
		
		return customersMap;
	}
	
	public void registerChart()
	{
		// Registers this class in the "OrderChart" group under the "PerformAssumedOffers_Overview"
		// name.
		ChartRegistry.registerChart( "OrderChart", "PerformAssumedOffers_Overview", getClass() );
	}
	
	
	public byte getType()
	{
		return 2;
	}
	
	public DocumentTemplate[] createReportSamples()
	{
		// Returns one sample, the template of whichever row document type this instance produces.
		DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
		
		if ( showIncludedOffers )
		{
			samples[ 0 ] = application.getTemplate( "AssumedOffers_Overview" );
		}
		else
		{
		samples[ 0 ] = application.getTemplate( "AssumedOffers_OverviewReduced" );
		}
		
		return samples;
	}
	
	
	public boolean isDesigneableReport()
	{
		return true;
	}	
	
	
	
	/**
	 * Empty, because the templates are created per session by the constructors through
	 * createSessionTemplates.
	 */
	public void createGlobalTemplates()
	{}
	
	
	
	/**
	 * Each template is built only when the application has no template of that name. A
	 * DuplicateValueException on the first template is logged, and the second is still attempted.
	 * Both share the same field list and are added under "Default".
	 */
	public void createSessionTemplates( Application app )
	{
		// Template für Angebote erzeugen, wenn nicht schon vorhanden
		try 
		{
			if ( app.getTemplate("AssumedOffers_Overview") == null )
			{
				DocumentHelper doch = new DocumentHelper();
				
				doch.put( "DocumentType" + "=" + "AssumedOffers_Overview" );

				doch.put( "FieldName=CustomerName IsKey=0 Type=STRING Descriptive=0" );
				doch.put( "FieldName=ProjectLeaders IsKey=0 Type=STRING Descriptive=0" );
				doch.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
				doch.put( "FieldName=PlannedEnd IsKey=0 Type=DATE Descriptive=0" );
				doch.put( "FieldName=ProjectHours IsKey=0 Type=FLOAT Precision=3 Descriptive=0" );
				doch.put( "FieldName=OfferAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
				doch.put( "FieldName=Quantifier IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
				doch.put( "FieldName=QuantifiedOfferAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
				doch.put( "FieldName=AcceptDate IsKey=0 Type=DATE Descriptive=0" );
				
				Document template = doch.getDocument( app );
				Templates.addSessionTemplate( app, "Default", createChartTemplate( template ) );
			}		
		}
		catch ( DuplicateValueException dve )
		{
			app.log( dve );
		}
		try 
		{
			if ( app.getTemplate("AssumedOffers_OverviewReduced") == null )
			{
				DocumentHelper doch = new DocumentHelper();
				
				doch.put( "DocumentType" + "=" + "AssumedOffers_OverviewReduced" );

				doch.put( "FieldName=CustomerName IsKey=0 Type=STRING Descriptive=0" );
				doch.put( "FieldName=ProjectLeaders IsKey=0 Type=STRING Descriptive=0" );
				doch.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
				doch.put( "FieldName=PlannedEnd IsKey=0 Type=DATE Descriptive=0" );
				doch.put( "FieldName=ProjectHours IsKey=0 Type=FLOAT Precision=3 Descriptive=0" );
				doch.put( "FieldName=OfferAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
				doch.put( "FieldName=Quantifier IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
				doch.put( "FieldName=QuantifiedOfferAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
				doch.put( "FieldName=AcceptDate IsKey=0 Type=DATE Descriptive=0" );
				
				Document template = doch.getDocument( app );
				Templates.addSessionTemplate( app, "Default", createChartTemplate( template ) );
			}		
		}
		catch ( DuplicateValueException dve )
		{
			app.log( dve );
		}
	}
	
}
