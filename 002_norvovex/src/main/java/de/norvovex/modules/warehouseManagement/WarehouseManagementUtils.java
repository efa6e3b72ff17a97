/*
 * Static helpers that keep ChangeInStock records in step with orders, receipts of goods, invoices
 * and item sheets. createChangeInStock saves one stock movement and returns a link to it.
 * getAffectedPositions picks the lines of a header that still need a movement or its cancellation,
 * and uses getItem and getItemNumber to skip lines without an item or quantity. checkInvoice tests
 * whether a batch with enough stock exists for each of an invoice's item sheets, and
 * removeReferenceOnDelete clears links from ChangeInStock records to a document being deleted. The
 * methods share no state and reach all data through the document's Application.
 */
package de.norvovex.modules.warehouseManagement;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.Log;

import de.norvovex.project.InvoiceHeader;

/**
 * Utility functions for the warehouse management.
 * 
 */
public class WarehouseManagementUtils
{
	/**
	 * Creates a change in a stock.
	 */
	public static Value createChangeInStock(
				Application application,
				View view,
				DocumentLink itemSheet,
				DocumentLink batch,
				double amount,
				boolean include )
	{
		// Stays null unless the save succeeds without validity level 2, so a null result tells the
		// caller that no movement was recorded.
		Value result = null;

		// With include set the amount is negated, so booking 5 units stores a Quantity of -5 and
		// lowers QuantityNew by 5; without include the sign is kept.
		if ( include )
		{
			amount = (0.0 - amount);
		}

		Document changeInStock = application.create( "ChangeInStock" );
		changeInStock.setValue( "Quantity", amount );
		changeInStock.setValue( "ItemSheet", itemSheet );
		changeInStock.setValue( "Batch", batch );
		changeInStock.setValue( "Date", application.getLocalTime().now() );
		// QuantityNew is derived from the QuantityOld of the newly created document, read before
		// saving; e.g. QuantityOld 20 and amount -5 give 15.
		changeInStock.setValue( "QuantityNew", changeInStock.doubleValue( "QuantityOld" ) + amount );

		try
		{
			changeInStock.save( false, true );

			DocumentValidity validity;
			validity = changeInStock.getValidity();

			// At validity level 2 the record is not linked: its validity messages are logged into
			// a new Log, shown in the view, and null is returned.
			if ( validity != null && validity.getValidity() == 2 )
			{
				changeInStock.setValidity( validity );

				Log currentLog;
				currentLog = new Log();
				currentLog.logAll( validity.createLog( changeInStock ) );

				if ( currentLog != null && currentLog.size() > 0 )
				{
					view.showLog( currentLog, false);
				}
			}
			else
			{
				result = new Value( changeInStock.createDocumentLink() );
			}
		}
		catch ( DatastoreException ex )
		{
			// Datastore and application errors are only logged, and the method then returns null
			// just as for a failed validation.
			application.log( ex );
		}
		catch ( ApplicationException ex )
		{
			application.log( ex );
		}

		return result;
	}

	/**
	 * This removes all references of a document in ChangeInStock records
	 * on deletion.
	 */
	public static void removeReferenceOnDelete( Document document )
	{
		if ( document == null ) return;
		Application application = document.getApplication();

		// Nothing is done unless the application has the module named by
		// WarehouseManagementModule.MODULE_NAME.
		if ( application.hasModule( WarehouseManagementModule.MODULE_NAME ) )
		{
			// Only ItemSheet, OrderLine and ReceiptOfGoodsLine add a condition; any other type
			// leaves the records untouched.
			final Query query = Query.create( false, "ChangeInStock" );

			if ( document.getType().equals( "ItemSheet" ) )
			{
				query.add( "ItemSheet", "=", new Value( document.createDocumentLink() ) );
			}
			else if ( document.getType().equals( "OrderLine" ) )
			{
				query.add( "OrderLine", "=", new Value( document.createDocumentLink() ) );
			}
			else if ( document.getType().equals( "ReceiptOfGoodsLine" ) )
			{
				query.add( "ReceiptOfGoodsLine", "=", new Value( document.createDocumentLink() ) );
			}
			else
			{
				return;
			}

			// Each matching record gets the link field for the deleted document's type set to an
			// empty value.
			final CollectionDocument changesInStock = application.performQuery( query );

			for ( int i = 0; i < changesInStock.getDocumentCount(); i++ )
			{
				Document changeInStock = changesInStock.getDocument( i );

				if ( document.getType().equals( "ItemSheet" ) )
				{
					changeInStock.setValue( "ItemSheet", new Value( "" ) );
				}
				else if ( document.getType().equals( "OrderLine" ) )
				{
					changeInStock.setValue( "OrderLine", new Value( "" ) );
				}
				else if ( document.getType().equals( "ReceiptOfGoodsLine" ) )
				{
					changeInStock.setValue( "ReceiptOfGoodsLine", new Value( "" ) );
				}

				if ( changeInStock.hasValue( "DeletedReference" ) )
				{
					// Where the record type has a DeletedReference field, the deleted document's
					// display name is stored there so the record still shows what it pointed to.
					changeInStock.setValue( "DeletedReference", document.getDisplayName() );
				}

				try
				{
					// Each record is saved on its own; a failing save is dropped and the loop goes
					// on, so some records may keep their link.
					changeInStock.save( true, false );
				}
				catch ( Exception ex )
				{
				}
			}
		}
	}

	/**
	 * Checks whether a batch with enough stock exists for every item sheet
	 * referenced by the lines of the given invoice.
	 */
	public static boolean checkInvoice( Document invoice )
	{
		// ok starts true and can only become false, so an invoice with no item-sheet lines, or
		// whose item sheets cannot be read, passes.
		boolean ok = true;
		Application application = invoice.getApplication();
		InvoiceHeader invUtil = new InvoiceHeader( invoice );

		CollectionDocument lines = invUtil.getLines();
		for ( int i = 0; i < lines.getDocumentCount(); i++ )
		{
			Document line = lines.getDocument( i );

			if ( !line.getValue( "Source" ).isNull() )
			{
				DocumentLink sourceLink = line.documentLinkValue( "Source" );
				if ( sourceLink != null )
				{
					sourceLink.setAccessControl( false );

					if ( sourceLink.getType().equals( "ItemSheet" ) )
					{
						try
						{
							Document itemSheet = application.getDocument( sourceLink );

							if ( itemSheet != null )
							{
								// The required amount is the product of the three number fields,
								// e.g. 2 × 3 × 1 = 6; a batch qualifies when its stock location's
								// Item matches the sheet's Item and its Stock is at least 6.
								double amount = itemSheet.doubleValue( "Number" )
										* itemSheet.doubleValue( "Number2" )
										* itemSheet.doubleValue( "Number3" );

								Query query = Query.create( true, "Batch" );
								query.add( Query.exp( "Batch.StockLocation", "->", "StockLocation" ) );
								query.add( Query.exp( "StockLocation.Item", "=", itemSheet.getValue( "Item" ) ) );
								query.add( Query.exp( "Batch.Stock", ">=", new Value( amount ) ) );

								CollectionDocument batches = application.performQuery( query );
								// One line without a batch makes the whole result false, but the
								// loop still runs through the remaining lines.
								if ( batches.getDocumentCount() < 1 )
								{
									ok = false;
								}
							}
						}
						catch ( DatastoreException ex )
						{
							// A datastore error is logged and an access error ignored; in both
							// cases the line leaves ok unchanged.
							application.log( ex );
						}
						catch ( AccessException ex )
						{
						}
					}
				}
			}
		}

		return ok;
	}

	/**
	 * Give the all positions where the StockChange has to be changed.
	 */
	public static ValueList getAffectedPositions(
			Document documentToInclude,
			boolean include
	) throws DataNotFoundException, AccessException
	{
		ValueList positions = null;
		ValueList ret = new ValueListImpl();

		Application application = documentToInclude.getApplication();

		// OrderHeader, ReceiptOfGoodsHeader and InvoiceHeader contribute their line collections
		// and an ItemSheet stands for itself; any other type leaves positions null, and an empty
		// list is returned.
		if ( documentToInclude.getType().equals( "OrderHeader" ) )
		{
			positions = documentToInclude.collectionValue( "OrderLines" );
		}
		else if ( documentToInclude.getType().equals( "ReceiptOfGoodsHeader" ) )
		{
			positions = documentToInclude.collectionValue( "ReceiptOfGoodsLines" );
		}
		else if ( documentToInclude.getType().equals( "InvoiceHeader" ) )
		{
			positions = documentToInclude.collectionValue( "InvoiceLines" );
		}
		else if ( documentToInclude.getType().equals( "ItemSheet" ) )
		{
			positions = new ValueListImpl();
			positions.add( documentToInclude.createDocumentLink() );
		}

		if ( positions != null )
		{
			for ( int i = 0; i < positions.size(); i++ )
			{
				DocumentLink positionLink = positions.get( i ).documentLinkValue();
				positionLink.setAccessControl( false );
				// Exceptions from loading are not caught here, so one position that cannot be
				// loaded ends the whole scan.
				Document position = application.load( positionLink );

				// Order and receipt lines count when both the ChangeInStock and
				// ChangeInStockCancel fields exist and the field for the requested direction is
				// still empty; e.g. with include true, a line whose ChangeInStock is already set
				// is skipped.
				if ( position.getType().equals( "ReceiptOfGoodsLine" ) || position.getType().equals( "OrderLine" ) )
				{
					if ( position.hasValue( "ChangeInStock" )
							&& position.hasValue( "ChangeInStockCancel" )
							&& ( include && position.getValue( "ChangeInStock" ).isNull()
									|| !include && position.getValue( "ChangeInStockCancel" ).isNull() ) )
					{
						// The line must also resolve to an item and have a positive quantity, so a
						// line with quantity 0 is left out.
						if ( getItem( position ) != null && getItemNumber( position ) > 0 )
						{
							ret.add( positionLink );
						}
					}
				}
				else if ( position.getType().equals( "InvoiceLine" ) || position.getType().equals( "ItemSheet" ) )
				{
					// An invoice line counts only through an ItemSheet it names as Source; the
					// item sheet's link, not the line's, goes into the result, with the same
					// empty-field test but no item or quantity check.
					Document itemSheet = null;

					if ( position.getType().equals( "InvoiceLine" ) )
					{
						if ( !position.getValue( "Source" ).isNull() )
						{
							final DocumentLink sourceLink = position.documentLinkValue( "Source" );
							if ( sourceLink != null )
							{
								sourceLink.setAccessControl( false );
								if ( sourceLink.getType().equals( "ItemSheet" ) )
								{
									itemSheet = application.getDocument( sourceLink );
								}
							}
						}
					}
					else if ( position.getType().equals( "ItemSheet" ) )
					{
						itemSheet = position;
					}

					if ( itemSheet != null )
					{
						if ( itemSheet.hasValue( "ChangeInStock" )
								&& itemSheet.hasValue( "ChangeInStockCancel" )
								&& ( include && itemSheet.getValue( "ChangeInStock" ).isNull()
										|| !include && itemSheet.getValue( "ChangeInStockCancel" ).isNull() ) )
						{
							ret.add( itemSheet.createDocumentLink() );
						}
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Determines the item document of an given position.
	 */
	public static Document getItem( Document position ) throws DataNotFoundException, AccessException
	{
		if ( position == null ) return null;

		Document item = null;

		// An order or receipt line with a Budget takes that budget's Item, or null if the budget
		// has none, and a line without a Budget follows its own Item link; an ItemSheet follows
		// its Item, and any other type gives null.
		if ( position.getType().equals( "OrderLine" ) || position.getType().equals( "ReceiptOfGoodsLine" ) )
		{
			if ( position.hasValue( "Budget" ) && !position.getValue( "Budget" ).isNull() )
			{
				Document budget = position.followLink( "Budget", false );
				if ( budget != null )
				{
					if ( budget.hasValue( "Item" ) && !budget.getValue( "Item" ).isNull() )
					{
						item = budget.followLink( "Item", false );
					}
				}
			}
			else
			{
				item = position.followLink( "Item", false );
			}
		}
		else if ( position.getType().equals( "ItemSheet" ) )
		{
			item = position.followLink( "Item", false );
		}

		return item;
	}

	/**
	 * Determines the number of the given item sheet or position.
	 */
	public static double getItemNumber( Document position ) throws DataNotFoundException, AccessException
	{
		// A null document or an unsupported type gives 0, which getAffectedPositions treats as no
		// quantity.
		if ( position == null ) return 0;

		double ret = 0.0;

		if ( position.getType().equals( "OrderLine" ) || position.getType().equals( "ReceiptOfGoodsLine" ) )
		{
			// With a Budget the quantity is the product of Amount, Amount2 and Amount3, a missing
			// or null factor counting as 1: Amount 4, no Amount2 and Amount3 2.5 give 10; without
			// a Budget NumberItemDbl is used, or 0 when it is null.
			if ( position.hasValue( "Budget" ) && !position.getValue( "Budget" ).isNull() )
			{
				Document budget = position.followLink( "Budget", false );

				if ( budget != null )
				{
					ret = getAmountInBudget( budget, "Amount" )
							* getAmountInBudget( budget, "Amount2" )
							* getAmountInBudget( budget, "Amount3" );
				}
			}
			else if ( !position.getValue( "NumberItemDbl" ).isNull() )
			{
				ret = position.doubleValue( "NumberItemDbl" );
			}
		}
		else if ( position.getType().equals( "ItemSheet" ) )
		{
			// Item sheets use the same three-field product as checkInvoice.
			ret = position.doubleValue( "Number" )
					* position.doubleValue( "Number2" )
					* position.doubleValue( "Number3" );
		}

		return ret;
	}

	private static double getAmountInBudget( Document budget, String fieldName )
	{
		// The default of 1.0 leaves the product unchanged when a factor is missing, instead of
		// making it zero.
		double ret = 1.0;

		if ( budget != null && fieldName != null )
		{
			if ( budget.hasValue( fieldName ) && !budget.getValue( fieldName ).isNull() )
			{
				ret = budget.doubleValue( fieldName );
			}
		}
		return ret;
	}
}
