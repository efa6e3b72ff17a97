/*
 * Builds a spreadsheet chart of offers whose status is "Offer Included" and whose linked project
 * has activity PASSIVE or ADVANCE, grouped by offer date, then customer, then project number.
 * evaluate(Document, ChartResult) loads the offers, filters them, and passes them to
 * classifyOffers, which fills the shared nested map dateOffersMap. evaluate(SpreadSheet) then
 * walks that map in key order and writes one row per group level. Columns must be added before any
 * field value is set, because cells are placed by column name.
 */
package de.norvovex.charts.orderCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.util.DoubleFormat;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * UserChart listing all open Offers. Used in Order Chart
 * 
 */
public class OrderChart_OpenOffers extends AbstractProjectileChart
{

	/**
	 * Nested sorted maps: offer date to a map of customer caption, which maps project number to a
	 * two-element array of description and formatted amount. Only the constructor that takes an
	 * Application creates it.
	 */
	protected TreeMap dateOffersMap;
	protected final String NO_DATE = "no date";


	public OrderChart_OpenOffers()
	{
	}


	public OrderChart_OpenOffers( Application application )
	{
		super( application, "OrderChart_OpenOffers" );

		dateOffersMap = new TreeMap();

	}


	/**
	 * The counter gives the five columns positions 0 to 4 in the "default" worksheet, in the order
	 * the rows later fill them.
	 */
	protected void addColumns()
	{
		int x = 0;

		addColumn( "default", x++, "OfferDate", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "Customer", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "ProjectNumber", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "Description", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "OfferAmount", new DoubleFormat() );
	}


	public boolean evaluate( Document parameters, ChartResult result )
	{
		addColumns();

		ChartInputDataFilter filter = new ChartInputDataFilter(
				application,
				new OrderChartFilter( application ),
				application.fullname( "./config/charts/OrderChart.xml" ) );
		// Uses the OfferHeader collection from the order-chart filter when there is one, and
		// otherwise queries every OfferHeader document.
		Map data = filter.getSourceData( parameters );

		SpreadSheet s = spreadSheet;

		s.setWorksheetProperty( "BORDER", "1" );
		CollectionDocument offers = (CollectionDocument)data.get( "OfferHeader" );
		if ( offers == null )
		{
			Query q = new Query();
			q.setDocumentType( "OfferHeader" );
			offers = application.performQuery( q );
		}

		Query filterQuery = new Query();
		filterQuery.setDocumentType( "OfferHeader" );
		// Access control is off here and on each link in classifyOffers, so offers and projects
		// load without the per-user checks.
		filterQuery.setAccessControl( false );

		filterQuery.add( Query.exp( "OfferStatus", "=",
				new Value( "Offer Included" ) ) );
		// Joins each offer to its project so the following conditions can test Project.Active.
		filterQuery.add( Query.exp( "OfferHeader.Project", "->", "Project" ) );

		QueryExpression[] exp = new QueryExpression[ 2 ];
		exp[ 0 ] = Query.exp(
				"Project.Active",
				"=",
				new Value( ProjectActivity.PASSIVE.toString() ) );
		exp[ 1 ] = Query.exp(
				"Project.Active",
				"=",
				new Value( ProjectActivity.ADVANCE.toString() ) );

		// Both Active conditions are wrapped in one expression built with the flag false, rather
		// than added to the query one by one.
		filterQuery.add( new QueryExpression( false, exp ) );

		CollectionDocument offersFiltered = offers.filterDocuments( filterQuery );

		classifyOffers( offersFiltered );

		evaluate( s );

		generateColumnHeaders();

		return true;
	}


	public void format( DocumentWriter output )
	{
		Text title = new Text( getTitle() );
		title.setBold( true );
		output.add( title );
		output.add( new DocumentWriter.Space() );

		ChartUtils.addWorksheet( this, output, null, "default" );

		ChartUtils.addDefaultParameterInfo( this, output );
	}


	/**
	 * Appends after the sheet's current last row (getMaxY() + 1). Each date, customer and project
	 * number gets its own bold row, and description and amount share the row after it. For
	 * example, one date with one customer and two projects gives six rows: date, customer, project
	 * 1, its description and amount, project 2, its description and amount. Keys come out in
	 * TreeMap order, so dates ascend by DateTime's ordering and customers and project numbers
	 * ascend alphabetically.
	 */
	protected void evaluate( SpreadSheet s )
	{
		Cell cell;
		TreeMap offersMap = null;
		int row = s.getMaxY() + 1;

		Iterator iteratorTop = dateOffersMap.keySet().iterator();
		while ( iteratorTop.hasNext() )
		{
			DateTime date = (DateTime)iteratorTop.next();

			if ( date == null )
			{
				offersMap = (TreeMap)dateOffersMap.get( null );
				cell = new Cell( NO_DATE );
				cell.setProperty( "FONT.STYLE", "BOLD" );
				setFieldValue( "OfferDate", row, cell );
			}
			else
			{
				offersMap = (TreeMap)dateOffersMap.get( date );
				cell = new Cell( date.getDateString() );
				cell.setProperty( "FONT.STYLE", "BOLD" );
				setFieldValue( "OfferDate", row, cell );
			}
			row++;


			Iterator iteratorCust = offersMap.keySet().iterator();
			while ( iteratorCust.hasNext() )
			{
				String customer = (String)iteratorCust.next();

				cell = new Cell( customer );
				cell.setProperty( "FONT.STYLE", "BOLD" );
				setFieldValue( "Customer", row, cell );
				row++;

				TreeMap projectsMap = (TreeMap)offersMap.get( customer );


				Iterator iteratorPro = projectsMap.keySet().iterator();
				while ( iteratorPro.hasNext() )
				{
					String projectNumber = (String)iteratorPro.next();

					cell = new Cell( projectNumber );
					cell.setProperty( "FONT.STYLE", "BOLD" );
					setFieldValue( "ProjectNumber", row, cell );
					row++;

					// Index 0 holds the project description and index 1 the amount string made in
					// classifyOffers.
					String[] array = (String[])projectsMap.get( projectNumber );

					cell = new Cell( array[ 0 ] );
					cell.setProperty( "FONT.STYLE", "BOLD" );
					setFieldValue( "Description", row, cell );

					cell = new Cell( array[ 1 ] );
					cell.setProperty( "ALIGN", "RIGHT" );
					cell.setProperty( "FONT.STYLE", "BOLD" );
					setFieldValue( "OfferAmount", row, cell );
					row++;

				}

			}

		}
	}


	/**
	 * Offers that fail to load, have no project, no customer caption, no project number or no
	 * offer date are skipped. Missing intermediate maps are created as needed.
	 */
	protected void classifyOffers( CollectionDocument offers )
	{
		for ( int i = 0; i < offers.getDocumentCount(); i++ )
		{
			Document offerDoc = null;
			TreeMap projectsMap;
			TreeMap customersMap;

			DocumentLink link = offers.getDocumentLink( i );
			link.setAccessControl( false );

			try
			{
				offerDoc = application.getDocument( link );
			}
			catch ( AccessException ex )
			{
				// After an access or not-found error offerDoc stays null, so this offer is dropped
				// and the loop goes on.
				application.handleException( ex );
			}
			catch ( DataNotFoundException ex )
			{
				application.handleException( ex );
			}

			if ( offerDoc != null )
			{
				DateTime offerDate = null;
				if ( !offerDoc.getValue( "OfferDate" ).isNull() )
				{
					offerDate = offerDoc.dateValue( "OfferDate" );
				}

				Document projectDoc = null;

				try
				{
					// The Project and Customer links are followed only when set. A failed project
					// load leaves projectDoc null, which later excludes the offer.
					if ( !offerDoc.getValue( "Project" ).isNull() )
					{
						projectDoc = application.getDocument(
								offerDoc.documentLinkValue( "Project" ) );
					}
				}
				catch ( AccessException ex )
				{
					application.handleException( ex );
				}
				catch ( DataNotFoundException ex )
				{
					application.handleException( ex );
				}

				String customerName = null;
				String projectNumber = null;
				String projectDescription = "";
				String state = "";
				double offerAmount = 0.0;

				if ( projectDoc != null )
				{
					projectNumber = projectDoc.stringValue( "Project" );

					if ( !projectDoc.getValue( "Description" ).isNull() )
					{
						projectDescription = projectDoc.stringValue( "Description" );
					}

					if ( !projectDoc.getValue( "Customer" ).isNull() )
					{
						customerName = application.getCaption(
								projectDoc.documentLinkValue( "Customer" ) );
					}
				}

				// The amount is read before the grouping checks, but it is stored only as text
				// formatted with printPrecision at precision 2.
				offerAmount = offerDoc.doubleValue( "Amount" );


				if ( customerName != null && projectNumber != null )
				{
					if ( offerDate != null )
					{
						if ( !dateOffersMap.containsKey( offerDate ) )
						{
							String[] array = new String[ 2 ];
							array[ 0 ] = projectDescription;
							array[ 1 ] = StringUtils.printPrecision( offerAmount, 2 );

							projectsMap = new TreeMap();
							projectsMap.put( projectNumber, array );

							customersMap = new TreeMap();
							customersMap.put( customerName, projectsMap );

							if ( offerDate == null )
							{
								dateOffersMap.put( null, customersMap );
							}
							else
							{
								dateOffersMap.put( offerDate, customersMap );
							}
						}
						else
						{
							customersMap = new TreeMap();
							if ( offerDate == null )
							{
								customersMap = (TreeMap)dateOffersMap.get( null );
							}
							else
							{
								customersMap = (TreeMap)dateOffersMap.get( offerDate );
							}

							if ( !customersMap.containsKey( customerName ) )
							{
								String[] array = new String[ 2 ];
								array[ 0 ] = projectDescription;
								array[ 1 ] = StringUtils.printPrecision( offerAmount, 2 );

								projectsMap = new TreeMap();
								projectsMap.put( projectNumber, array );
								customersMap.put( customerName, projectsMap );
							}
							else
							{
								projectsMap = (TreeMap)customersMap.get( customerName );

								// If the same project number comes again under the same date and
								// customer, the first offer's description and amount are kept and
								// the later one is ignored.
								if ( !projectsMap.containsKey( projectNumber ) )
								{
									String[] array = new String[ 2 ];
									array[ 0 ] = projectDescription;
									array[ 1 ] = StringUtils.printPrecision( offerAmount, 2 );
									projectsMap.put( projectNumber, array );
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Registers this class under the "OrderChart" group as "OpenOffersChart".
	 */
	@Override
	public void registerChart()
	{
		ChartRegistry.registerChart( "OrderChart", "OpenOffersChart", this.getClass() );
	}

}
