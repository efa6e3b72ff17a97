/*
 * Lets a user create next-period job prices by applying an inflation rate to the prices of a start
 * year. perform builds an input document and opens a dialog. The document holds a start date on 1
 * January of the current year, an end date one year later and the inflation rate. The dialog's
 * listener validates the dates on every non-cancel action. Confirming a date field only re-rounds
 * the rate, and any other action calls generatePrices. That method takes each price header's
 * latest detail from the start year, creates inflated copies dated at the end date, reuses details
 * already on the end date and shows both together.
 */
package de.norvovex.modules.priceInflation;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class AddPriceStarter extends GeneralAction {
	
	/**
	 * Default rate in percent. perform overwrites it from the PriceInflation customization when
	 * that is set, and the new value stays on this instance for later calls even if the setting is
	 * later cleared.
	 */
	private double inflationPerAnnum = 2.5;
	
	
	@Override
	public void perform (Object source) {
		
		Document data = new Document( application );
		DateTime startYear = application.getLocalTime().today();
		// The start is normalised to 1 January so the default range covers one calendar year: 1
		// January of year Y to 1 January of Y+1.
		startYear.set( Calendar.DAY_OF_MONTH, 1 );
		startYear.set( Calendar.MONTH, Calendar.JANUARY );
		startYear.setMidnight( false );
		DateTime endYear = new DateTime( startYear );
		endYear.add( Calendar.YEAR, 1 );
		
		// Einstellung Inflationsrate
		Projectile projectile = application.getComponentOfType( Projectile.class );
		Document config = projectile.getCustomization( "Projectile" );
		if ( config != null
			&& config.hasValue( "PriceInflation" )
			&& ! config.getValue( "PriceInflation" ).isNull() )
		{
			inflationPerAnnum = config.doubleValue( "PriceInflation" );
		}
		
		try
		{
			data.addValue( "StartYear", new Value( startYear, Value.TYPE_DATE ), false );
			// The OnConfirm values name the commands ConfirmStartYear and ConfirmEndYear. The
			// listener below handles these only by rounding the rate, without creating prices.
			data.setProperty( "StartYear", "OnConfirm",
				new Value( "actionEvent:ConfirmStartYear" ) );
			data.setProperty( "StartYear", "TextColumns", new Value( "30" ) );
			data.addValue( "EndYear", new Value( endYear, Value.TYPE_DATE ), false );
			data.setProperty( "EndYear", "OnConfirm",
				new Value( "actionEvent:ConfirmEndYear" ) );
			data.setProperty( "EndYear", "TextColumns", new Value( "30" ) );
			data.addValue( "Inflation", new Value( inflationPerAnnum ), false );
			data.setProperty( "Inflation", "Unit", new Value( "%" ) );
			data.setProperty( "Inflation", "Enabled", new Value( "0" ) );
		}
		catch ( DuplicateValueException ex )
		{
		}
		String header =
			application.getCaption( "PriceInflation", "New prices" );
		String caption =
			application.getCaption( "PriceInflation", "Generate new prices adding inflation" );
		SimpleInputDialog dialog = new SimpleInputDialog(
			"<STRONG>" + header + "</STRONG><BR>" + caption,
			data,
			new ExtendedActionListener() {
				
				@Override
				public void actionPerformed (ActionEvent e) throws Exception {
					
					View view = ( View ) e.getSource();
					Document data = view.getDocument();
					if ( e.getActionCommand().equals( "Cancel" ) )
					{
						application.close( view );
					}
					else
					{
						DateTime start = data.dateValue( "StartYear" );
						DateTime end = data.dateValue( "EndYear" );
						double inflation = data.doubleValue( "Inflation" );
						
						LocalizeableObject error = null;
						// Checks run in order, so a missing start date replaces a missing end-date
						// error. The order and same-year tests run only when both dates exist.
						if ( end == null )
						{
							error = Phrase.mustNotBeEmpty( Loc.name( "EndYear" ) );
						}
						if ( start == null )
						{
							error = Phrase.mustNotBeEmpty( Loc.name( "StartYear" ) );
						}
						else if ( start != null
							&& end != null
							&& end.compare( start ) < 0 )
						{
							error = Phrase.wrongDateSpanOrder( Loc.name( "Date" ) );
						}
						else if ( start != null
							&& end != null
							&& end.get( Calendar.YEAR ) == start.get( Calendar.YEAR ) )
						{
							error = new LocalizedString( "PriceInflation", "Start and end date must be in different years" );
						}
						
						if ( error != null )
						{
							view.showDialog( new ViewDialog(
								( byte ) 2,
								error.toString( application ),
								null ) );
						}
						else if ( e.getActionCommand().equals( "ConfirmStartYear" )
							|| e.getActionCommand().equals( "ConfirmEndYear" ) )
						{
							// Confirming a date only normalises the rate to four decimals and
							// writes it back to the dialog, for example 2.54321 becomes 2.5432.
							inflation = Value.round( inflation, 4 );
							data.setValue( "Inflation", inflation );
						}
						else
						{
							// Every other non-cancel command generates prices with the rate as
							// read, which is not rounded here.
							AddPriceStarter.generatePrices( application, start, end, inflation );
						}
						
					}
					
				}
				
			}
			);
		dialog.setIcon( "coins" );
		application.show( dialog );
	}
	
	
	/**
	 * Only the year of start selects source prices. end is the exact date given to new details and
	 * used to find existing ones. A failure on one header or detail is logged and only that item
	 * is skipped.
	 */
	private static void generatePrices (
		Application application,
		DateTime start,
		DateTime end,
		double inflation )
	{
		
		int startYear = start.get( Calendar.YEAR );
		
		// 1. Erstelle Liste der letzten Preise
		HashMap<Value, Document> latestPriceDetailMap = new HashMap<Value, Document>();
		// Maps a header's first key to its detail dated exactly at end, so headers already priced
		// for the end date are not priced again.
		HashMap<String, Document> existingPriceDetailMap = new HashMap<String, Document>();
		
		// Wenn es schon zu Enddatum gehörige Preise schon gibt, so hole diese her:
		Query query = Query.create( false, "JobPriceDetail" );
		query.add( "Date", "=", new Value( end ) );
		CollectionDocument existingDetails = application.performQuery( query );
		for ( int e = 0; e < existingDetails.getDocumentCount(); e++ )
		{
			Document exDetail = existingDetails.getDocument( e );
			try
			{
				String key = Links.getFirstKey( application, exDetail.getValue( "JobPriceHeader" ).documentLinkValue() );
				existingPriceDetailMap.put( key, exDetail );
			}
			catch ( Exception ex )
			{
				application.log( ex );
			}
		}
		
		// Liste neuer / schon existierender Preise
		CollectionDocument newPrices = new CollectionDocument( application );
		
		// hole preise des Startjahres
		Query query2 = Query.create( false, "JobPriceHeader" );
		CollectionDocument priceHeaders = application.performQuery( query2 );
		for ( int p = 0; p < priceHeaders.getDocumentCount(); p++ )
		{
			Document header = priceHeaders.getDocument( p );
			
			// If the key cannot be read it stays empty, and the header is looked up under the
			// empty string.
			String key = ""; // eindeutige ID des Preises
			try
			{
				key = Links.getFirstKey( application, header.createDocumentLink() );
			}
			catch ( Exception ex )
			{
				application.log( ex );
			}
			
			if ( ! existingPriceDetailMap.containsKey( key ) )
			{
				
				ValueList details = header.collectionValue( "JobPriceDetails" );
				for ( int d = 0; d < details.size(); d++ )
				{
					Value dv = details.get( d );
					DocumentLink dl = dv.documentLinkValue();
					// Each detail is loaded with access control switched off on its link; a detail
					// without a date is ignored.
					dl.setAccessControl( false );
					try
					{
						Document detailDoc = application.getDocument( dl );
						if ( detailDoc != null
							&& ! detailDoc.getValue( "Date" ).isNull() )
						{
							DateTime date = detailDoc.dateValue( "Date" );
							
							int priceYear = date.get( Calendar.YEAR );
							
							// Details from any day of the start year qualify. For a start of 15
							// March, January details of that year count too.
							if ( startYear == priceYear )
							{
								Value hv = new Value( header.createDocumentLink() );
								// Keeps one detail per header, the one with the latest date. A
								// detail with an equal date does not replace the one seen first.
								if ( latestPriceDetailMap.containsKey( hv ) )
								{
									Document otherDetail = latestPriceDetailMap.get( hv );
									if ( otherDetail != null )
									{
										if ( otherDetail.dateValue( "Date" ).compareTo( date ) < 0 )
										{
											latestPriceDetailMap.put( hv, detailDoc );
										}
									}
									else
									{
										latestPriceDetailMap.put( hv, detailDoc );
									}
								}
								else
								{
									latestPriceDetailMap.put( hv, detailDoc );
								}
							}
						}
					}
					catch ( Exception ex )
					{
						application.log( ex );
					}
				}
			}
			else
			{
				// bereits existierend
				newPrices.addDocument( existingPriceDetailMap.get( key ) );
			}
		}
		
		// 2. Iteriere liste letzte Preise des Startdatums 
		// -> Generiere neuen Preis mit neuem Datum und Wert
		Iterator<Value> iterator = latestPriceDetailMap.keySet().iterator();
		while ( iterator.hasNext() )
		{
			Value headerValue = iterator.next();
			try
			{
				Document oldDetail = latestPriceDetailMap.get( headerValue );
				
				Document newDetail = application.create( "JobPriceDetail" );
				newDetail.setValue( "JobPriceHeader", headerValue );
				newDetail.setValue( "Date", end );
				
				double price = oldDetail.doubleValue( "Price" );
				// For example, 19.99 at 2.5 percent gives 19.99 × 1.025 = 20.48975, which is
				// stored rounded to 20.49.
				double inflatedPrice = price * ( ( 100.0 + inflation ) / 100.0 );
				inflatedPrice = Value.round( inflatedPrice, 2 );
				newDetail.setValue( "Price", inflatedPrice );
				
				// PriceSource and Inflation are only written when the detail has those fields.
				// They link back to the source price and record the rate used.
				if ( newDetail.hasValue( "PriceSource" ) )
				{
					newDetail.setValue( "PriceSource",
						new Value( oldDetail.createDocumentLink() ) );
				}
				if ( newDetail.hasValue( "Inflation" ) )
				{
					newDetail.setValue( "Inflation", inflation );
				}
				newDetail.save( true, false );
				
				// Only details whose creation and save threw no exception reach the result list.
				newPrices.addDocument( newDetail );
			}
			catch ( Exception ex )
			{
				application.log( ex );
			}
		}
		
		// 3. Zeige liste neuer Preise an.
		try
		{
			// The shown collection is built in memory and mixes reused end-date details with newly
			// saved ones.
			application.show( newPrices );
		}
		catch ( Exception ex )
		{
			application.log( ex );
		}
		
	}
	
	
}
