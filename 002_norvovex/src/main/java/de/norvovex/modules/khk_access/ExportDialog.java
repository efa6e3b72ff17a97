/*
 * Offers an export dialog for KHK transfer records. perform builds a view with two optional date
 * fields and an Export button, and registers this object as the view's action listener. When
 * Export fires, actionPerformed first moves every existing transfer and its positions in the KHK
 * datastore into archive types. It then selects foreign invoices and invoices by date range and
 * status, and writes one Transfer for each billing or cancellation, with one TransferPos per line.
 * Finally it stamps each invoice header with the export time and the new transfer's BelID.
 */
package de.norvovex.modules.khk_access;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

public class ExportDialog 
  extends GeneralAction
  implements ExtendedActionListener {

	/**
	 * Builds a fresh view on each call. The two date fields are added to the view's document; a
	 * DuplicateValueException is swallowed, so a field that already exists is left as it is.
	 */
	public void perform( Object source ) {
	  
		View view = application.getViewManager().createView();
		view.setCaption( application.getCaption("Application", "Export KHK") );
		try {
			Document doc = view.getDocument( true );
			doc.addValue("DateBegin", new Value( Value.TYPE_DATE ), false );
			doc.addValue("DateEnd", new Value( Value.TYPE_DATE ), false );
		} catch( DuplicateValueException e ) {
			
		}
		view.addLabel( new Geometry( 1, 1, 0, 0 ), application.getCaption("DateBegin") );
		view.addField( new Geometry( 1, 1, 2, 0 ), "DateBegin" );
		view.addLabel( new Geometry( 1, 1, 0, 1 ), application.getCaption("DateEnd") );
		view.addField( new Geometry( 1, 1, 2, 1 ), "DateEnd" );
		
		view.addButton( new Geometry( 3, 1, 0, 3 ), "Export", null, null, "actionEvent:Export" );
		// The dialog handles its own view's events, which is why actionPerformed can cast the
		// event source to View.
		view.setActionListener( this );
		
		// perform declares no checked exceptions, so a failure to show the view is logged rather
		// than passed on.
		try {
			application.show( view );
		} catch( Exception e ) {
			application.log( e );
		}
		
	}


	@Override
	public void actionPerformed(ActionEvent e) throws Exception {
		
		// Only the command "Export" does anything; any other command returns without effect.
		if( e.getActionCommand().equals("Export") ) {
			
			// Archiving runs before any new transfer is written, so this run's transfers are not
			// archived again. If archiving throws, no invoice is read or stamped.
			archivateData();
			
			// create transfers for foreign invoices
			Query q = new Query();
			// Access control is switched off, so the query is not limited by the current user's
			// rights. The same is done for every lookup below.
			q.setAccessControl( false );
			q.setDocumentType( "ForeignInvoice" );
			
			// The date bounds are read from the document of the view that raised the event.
			View view = (View) e.getSource();
			Document doc = view.getDocument();
		    
		    // Each bound is optional. A null date adds no condition, so with both dates empty the
		    // first query returns every ForeignInvoice.
		    if( ! doc.getValue("DateBegin").isNull() ) {
		    	q.add( Query.exp("InvoiceDate", ">=", doc.getValue("DateBegin") ) );
		    }
		    if( ! doc.getValue("DateEnd").isNull() ) {
		    	q.add( Query.exp("InvoiceDate", "<=", doc.getValue("DateEnd") ) );
		    }
		    
		    // The date-limited result is fetched first. The status conditions are then appended to
		    // the same query object, so the in-memory filter below applies both the date and the
		    // status conditions.
		    CollectionDocument foreignInvoiceHeaders = application.perform( q );
		    
		    
		    // Keeps headers that are BILLED with DateBilledKhk equal to the byte value 5, or
		    // CANCELLED with DateCancelledKhk equal to it.
		    q.add( 
				   Query.or(
						   Query.and(
								   	Query.exp("InvoiceStatus", "=", new Value(de.norvovex.pmkernel.InvoiceStatus.BILLED.toString()) ),
						   			Query.exp("DateBilledKhk", "=", new Value((byte) 5 ) )
						   ), 
						   Query.and(
								   Query.exp("InvoiceStatus", "=", new Value(de.norvovex.pmkernel.InvoiceStatus.CANCELLED.toString()) ),
								   Query.exp("DateCancelledKhk", "=", new Value((byte) 5 ) )
						   )
				   )
		    );
		    
		    foreignInvoiceHeaders = foreignInvoiceHeaders.filterDocuments( q ); // filter the correct invoices
		    
		    for( int i = 0; i < foreignInvoiceHeaders.getDocumentCount(); i++ ) {
		    	final Document foreignInvoiceHeader = foreignInvoiceHeaders.getDocument( i );
		    	// either add billed or cancelled transfer
		    	if( foreignInvoiceHeader.stringValue("InvoiceStatus").equals(de.norvovex.pmkernel.InvoiceStatus.BILLED.toString())) {
		    		// A billed header gets exactly one transfer, of the billed kind.
		    		createForeignInvoiceTransfer( foreignInvoiceHeader, true );
		    	}
		    	else { // invoice is cancelled
		    		// A cancelled header with no DateBilledKhk first gets a billed transfer and
		    		// then the cancelling one, so the export holds the booking before its
		    		// reversal. A header that was already billed gets only the cancellation.
		    		if( foreignInvoiceHeader.dateTimeValue("DateBilledKhk") == null ) { // not yet added to khk
		    			createForeignInvoiceTransfer( foreignInvoiceHeader, true );
		    		}
		    		createForeignInvoiceTransfer( foreignInvoiceHeader, false );
		    	}
		    }   
		    
		    // create transfers for invoices
		    Query invQ = new Query();
		    // The same steps are repeated for InvoiceHeader documents. Foreign invoices are always
		    // handled first.
		    invQ.setAccessControl( false );
		    invQ.setDocumentType( "InvoiceHeader" );
		    if( ! doc.getValue("DateBegin").isNull() ) {
		    	invQ.add( Query.exp("InvoiceDate", ">=", doc.getValue("DateBegin") ) );
		    }
		    if( ! doc.getValue("DateEnd").isNull() ) {
		    	invQ.add( Query.exp("InvoiceDate", "<=", doc.getValue("DateEnd") ) );
		    }
			
		    // As above, the date-limited set is fetched first and then narrowed in memory once the
		    // status conditions have been added to invQ.
		    CollectionDocument invoiceHeaders = application.perform( invQ );
		    
		    invQ.add( 
				   Query.or(
						   Query.and(
								   	Query.exp("InvoiceStatus", "=", new Value(de.norvovex.pmkernel.InvoiceStatus.BILLED.toString()) ),
						   			Query.exp("DateBilledKhk", "=", new Value((byte) 5 ) )
						   ), 
						   Query.and(
								   Query.exp("InvoiceStatus", "=", new Value(de.norvovex.pmkernel.InvoiceStatus.CANCELLED.toString()) ),
								   Query.exp("DateCancelledKhk", "=", new Value((byte) 5 ) )
						   )
				   )
		    );
		    
		    invoiceHeaders = invoiceHeaders.filterDocuments( invQ ); // filter the correct invoices
		    
		    for( int i = 0; i < invoiceHeaders.getDocumentCount(); i++ ) {
		    	final Document invoiceHeader = invoiceHeaders.getDocument( i );
		    	// either add billed or cancelled transfer
		    	if( invoiceHeader.stringValue("InvoiceStatus").equals(de.norvovex.pmkernel.InvoiceStatus.BILLED.toString()) ) {
		    		createInvoiceTransfer( invoiceHeader, true );
		    	}
		    	else { // invoice is cancelled
		    		// The same rule applies as for foreign invoices: a billing transfer is added
		    		// first when none was exported before.
		    		if( invoiceHeader.dateTimeValue("DateBilledKhk") == null ) { // not yet added to khk
		    			createInvoiceTransfer( invoiceHeader, true );
		    		}
		    		createInvoiceTransfer( invoiceHeader, false );
		    	}
		    } 		    
						
		}
		
	}
	
	/**
	 * Writes one KHK Transfer for an invoice header, then one TransferPos per invoice line, and
	 * then stamps the header. The transfer is saved before the positions are built, because each
	 * position copies the BelID read from the saved transfer.
	 */
	private void createInvoiceTransfer( Document invoiceHeader, boolean transferBilled ) 
			throws DatastoreException, ApplicationException 
	{
		Document transfer = application.createDocument("KHK", "Transfer");
		transfer.setValue("Belegnummer" , invoiceHeader.stringValue("Invoice") );
		transfer.setValue("OPNummer" , invoiceHeader.stringValue("Invoice") );
		transfer.setValue("Belegdatum" , invoiceHeader.dateValue("InvoiceDate") );
		// Billing transfers carry "V0" and cancelling ones "V1"; foreign invoices use "E0" and
		// "E1" instead.
		if( transferBilled ) {
			transfer.setValue("Belegart" , "V0");
		}
		else {
			transfer.setValue("Belegart" , "V1");
		}
		// The gross amount is copied unrounded, unlike the position amounts, which are rounded to
		// the currency precision.
		transfer.setValue("Bruttobetrag" , invoiceHeader.doubleValue("InvoiceAmount") );
		
		// The currency code is always the application's default currency, not a value taken from
		// the invoice.
		MoneyExchange moneyExchange = application.getComponentOfType(
				MoneyExchange.class );
		transfer.setValue("Wkz" , moneyExchange.getDefaultCurrency() );
		
		transfer.save( true );
		
	    // get tax rule
	    DocumentLink vatLink = invoiceHeader.documentLinkValue("ValueAddedTax");
	    // The VAT document is loaded once per invoice and passed to every position. If access is
	    // denied, it stays null.
	    vatLink.setAccessControl( false );
	    Document vat = null;
	    try {
	    	vat = application.getDocument(vatLink);
	    } catch( AccessException ex ) {
			// no access, intentionally ignored
	    }
		
		// add positions
		ValueList positions = invoiceHeader.collectionValue("InvoiceLines");
		// The loop index becomes BelPosID, so the positions are numbered 0, 1, 2 and so on in
		// collection order.
		for( int i = 0; i < positions.size(); i++ ) {
			createInvoiceTransferPos( transfer, invoiceHeader, positions.get(i).documentLinkValue(), vat, i );
		}
		
		// The flag picks which pair of header fields receives the current local time and the
		// transfer's BelID.
		if( transferBilled ) {
			invoiceHeader.setValue("DateBilledKhk", Server.getServer().getLocalTime().now() );
			invoiceHeader.setValue("KhkIdBilled", transfer.getValue("BelID") );		
		}
		else {
			invoiceHeader.setValue("DateCancelledKhk", Server.getServer().getLocalTime().now() );
			invoiceHeader.setValue("KhkIdCancelled", transfer.getValue("BelID") );
		}
		// The header is saved only after all of its positions, so it records the export only once
		// the transfer has been fully written.
		invoiceHeader.save( true );
	  
	}
	
	
	/**
	 * Builds one TransferPos for an invoice line and resolves the cost center and cost unit
	 * according to the line's source type. The whole body sits inside the try, so an
	 * AccessException on any lookup skips this position and saves nothing for it.
	 */
	private void createInvoiceTransferPos( 
			Document transfer, Document invoiceHeader, DocumentLink invoiceLineLink,
			Document vat, int transferPosID ) 
				throws DatastoreException, ApplicationException 
	{
		invoiceLineLink.setAccessControl( false );
		try {
			Document invoiceLine = application.getDocument( invoiceLineLink );
			
			Document transferPos = application.createDocument("KHK", "TransferPos");
			transferPos.setValue("BelID", transfer.getValue("BelID") );
			transferPos.setValue("BelPosID", transferPosID );
			transferPos.setValue("VorPosID", "0");
			MoneyExchange me = application.getComponentOfType(MoneyExchange.class);
			// The amount is rounded to the default currency's number of decimals. For example,
			// with 2 decimals an AmountExternal of 10.004 becomes 10.0.
			final int precision = me.getPrecision(me.getDefaultCurrency());
			// Invoice lines use AmountExternal, while foreign invoice lines use AmountInternal.
			double amount = invoiceLine.doubleValue("AmountExternal");
			amount = Value.round(amount, precision);
			transferPos.setValue("GesamtpreisIntern", amount );
			// Both the tax code and the rate come from the invoice-level VAT document.
			transferPos.setValue("Steuercode", vat.intValue("TaxCode") );
			transferPos.setValue("MwStSatz", vat.getValue("TaxAmount") );
  	    
			String invoiceKey = null;
			try {
				// Sachkonto takes the first key of the line's Cost link. If the cost cannot be
				// found, the error is logged and the value stays null.
				invoiceKey = Links.getFirstKey(application, invoiceLine.documentLinkValue("Cost") );
			} catch( DataNotFoundException ex ) {
				// cost does not exist, only logged
				application.log( ex );
			}
			transferPos.setValue("Sachkonto", invoiceKey );
      
			// The empty strings remain when the source type matches none of the branches below, so
			// an unlisted type writes "" to both fields.
			String costCenter = "";
			String costUnit = "";
		
			// get invoice position source
			DocumentLink sourceLink = invoiceLine.documentLinkValue("Source");
			// A line with no source falls back to the project of the invoice header.
			if( sourceLink == null ) { // take values from project
				DocumentLink projectLink = invoiceHeader.documentLinkValue("Project");
				projectLink.setAccessControl( false );
				Document project = application.getDocument( projectLink );     
				costCenter = project.stringValue("CostCenter");
				costUnit = project.stringValue("CostUnit");
			}
			else if( sourceLink.getType().equals("Job")
					|| sourceLink.getType().equals("Drive")
					|| sourceLink.getType().equals("Receipt")
					|| sourceLink.getType().equals("Travel")
					|| sourceLink.getType().equals("DirectCost")
			) {
				// get source of document
				sourceLink.setAccessControl( false );
				// For these work-type sources the cost center comes from the source's employee and
				// the cost unit from the source's project. Every other branch takes both values
				// from a project.
				Document source = application.getDocument( sourceLink );
       
				// get cost center from employee
				DocumentLink employeeLink = source.documentLinkValue("Employee");
				employeeLink.setAccessControl( false );
				Document employee = application.getDocument( employeeLink );
				costCenter = employee.stringValue("CostCenter");
      
				// get cost unit from project
				DocumentLink projectLink = source.documentLinkValue("Project");
				projectLink.setAccessControl( false );
				Document project = application.getDocument( projectLink );
				costUnit = project.stringValue("CostUnit");
			}
			else if( sourceLink.getType().equals("ForeignInvoiceLine")
					|| sourceLink.getType().equals("Contract")
					|| sourceLink.getType().equals("Budget")
			) {
				// These sources carry their own Project link, and both values are read from that
				// project.
				sourceLink.setAccessControl( false );
				Document source = application.getDocument( sourceLink );
				DocumentLink projectLink = source.documentLinkValue("Project");
				projectLink.setAccessControl( false );
				Document project = application.getDocument( projectLink );
				costUnit = project.stringValue("CostUnit");
				costCenter = project.stringValue("CostCenter");
			}
			else if( sourceLink.getType().equals("ContractPosition") ) {
				// A contract position has no direct project, so the lookup goes through its
				// contract to reach the project.
				sourceLink.setAccessControl( false );
				Document contractPosition = application.getDocument( sourceLink );				
				DocumentLink contractLink = contractPosition.documentLinkValue("Contract");
				contractLink.setAccessControl( false );
				Document contract = application.getDocument( contractLink );				
				DocumentLink projectLink = contract.documentLinkValue("Project");
				projectLink.setAccessControl( false );
				Document project = application.getDocument( projectLink );
       
				// get cost center from project
				costUnit = project.stringValue("CostUnit");
				costCenter = project.stringValue("CostCenter");
			}
			else if( sourceLink.getType().equals("Project") ) {
				sourceLink.setAccessControl( false );
				// Here the source link points at the project itself, so no further hop is needed.
				Document project = application.getDocument( sourceLink );				
				
				// get cost center from project
				costUnit = project.stringValue("CostUnit");
				costCenter = project.stringValue("CostCenter");				
			}
			else if( sourceLink.getType().equals("Item") || sourceLink.getType().equals("ItemSheet"))  {
				// take values from invoice header
				DocumentLink projectLink = invoiceHeader.documentLinkValue("Project");
				// Item and ItemSheet sources are treated like a missing source and use the
				// header's project.
				projectLink.setAccessControl( false );
				Document project = application.getDocument( projectLink );     
				costCenter = project.stringValue("CostCenter");
				costUnit = project.stringValue("CostUnit");
			}
					
			transferPos.setValue("Kostenstelle", costCenter );
			transferPos.setValue("Kostentraeger", costUnit );				
      
			// The position is saved only when every lookup above has succeeded.
			transferPos.save( true );
		
		} catch( AccessException ex ) {
			// no access, quietly ignored
		}  
	}
	
	
	/**
	 * Follows the same sequence as createInvoiceTransfer, but reads lines from ForeignInvoiceLines
	 * and resolves VAT per line instead of per header.
	 */
	private void createForeignInvoiceTransfer( Document foreignInvoiceHeader, boolean transferBilled ) 
			throws DatastoreException, ApplicationException 
	{
		Document transfer = application.createDocument("KHK", "Transfer");
		transfer.setValue("Belegnummer" , foreignInvoiceHeader.stringValue("Invoice") );
		transfer.setValue("OPNummer" , foreignInvoiceHeader.stringValue("Invoice") );
		transfer.setValue("Belegdatum" , foreignInvoiceHeader.dateValue("InvoiceDate") );
		if( transferBilled ) {
			transfer.setValue("Belegart" , "E0");
		}
		else {
			transfer.setValue("Belegart" , "E1");
		}
		transfer.setValue("Bruttobetrag" , foreignInvoiceHeader.doubleValue("InvoiceAmount") );
		
		MoneyExchange moneyExchange = application.getComponentOfType(
				MoneyExchange.class );
		transfer.setValue("Wkz" , moneyExchange.getDefaultCurrency() );
		
		transfer.save( true );
		
		// add positions
		ValueList positions = foreignInvoiceHeader.collectionValue("ForeignInvoiceLines");
		for( int i = 0; i < positions.size(); i++ ) {
			// As with invoices, the loop index becomes BelPosID, starting at 0.
			createForeignInvoiceTransferPos( transfer, foreignInvoiceHeader, positions.get(i).documentLinkValue(), i );
		}
		
		if( transferBilled ) {
			foreignInvoiceHeader.setValue("DateBilledKhk", Server.getServer().getLocalTime().now() );
			foreignInvoiceHeader.setValue("KhkIdBilled", transfer.getValue("BelID") );
		}
		else {
			foreignInvoiceHeader.setValue("DateCancelledKhk", Server.getServer().now() );
			foreignInvoiceHeader.setValue("KhkIdCancelled", transfer.getValue("BelID") );
		}
		// The header is saved last, after the transfer and all of its positions.
		foreignInvoiceHeader.save( true );
	  
	}
	
	/**
	 * Builds one TransferPos for a foreign invoice line. The cost center and cost unit always come
	 * from the line's own project, with no branching on source type. An AccessException outside
	 * the VAT lookup skips the position.
	 */
	private void createForeignInvoiceTransferPos( 
			Document transfer, Document foreignInvoiceHeader, DocumentLink foreignInvoiceLineLink,
					int transferPosID ) 
				throws DatastoreException, ApplicationException 
	{
		foreignInvoiceLineLink.setAccessControl( false );
		try {
			Document foreignInvoiceLine = application.getDocument( foreignInvoiceLineLink );
			
			Document transferPos = application.createDocument("KHK", "TransferPos");
			transferPos.setValue("BelID", transfer.getValue("BelID") );
			transferPos.setValue("BelPosID", transferPosID );
			transferPos.setValue("VorPosID", "0");
			MoneyExchange me = application.getComponentOfType(MoneyExchange.class);
			final int precision = me.getPrecision(me.getDefaultCurrency());
			double amount = foreignInvoiceLine.doubleValue("AmountInternal");
			amount = Value.round(amount, precision);
			transferPos.setValue("GesamtpreisIntern", amount );
			
			// The tax code stays -1 and MwStSatz is set to null when the line's VAT document
			// cannot be read for lack of access.
			int steuerCode = -1;
			// get tax rule
		    DocumentLink vatLink = foreignInvoiceLine.documentLinkValue("ValueAddedTax");
		    vatLink.setAccessControl( false );
		      
		    Document vat = null;
		    try {
		    	vat = application.getDocument(vatLink);
		    	steuerCode = vat.intValue("TaxCode");
		    } catch( AccessException ex ) {
		    	// no access, intentionally ignored
		    }
		      
			transferPos.setValue("Steuercode", steuerCode );
			transferPos.setValue("MwStSatz", vat != null ? vat.getValue("TaxAmount") : null );
  	    
			String costKey = null;
			try {
				// This works as for invoices: a missing cost is logged and Sachkonto stays null.
				costKey = Links.getFirstKey(application, foreignInvoiceLine.documentLinkValue("Cost") );
			} catch( DataNotFoundException ex ) {
				// cost does not exist, only logged
				application.log( ex );
			}
			transferPos.setValue("Sachkonto", costKey );
      
			DocumentLink projectLink = foreignInvoiceLine.documentLinkValue("Project");
			projectLink.setAccessControl( false );
			Document project = application.getDocument( projectLink );
      
			transferPos.setValue("Kostenstelle", project.stringValue("CostCenter") );
			transferPos.setValue("Kostentraeger", project.stringValue("CostUnit") );				
      
			transferPos.save( true );
		
		} catch( AccessException ex ) {
			// no access, quietly ignored
		}
	
	}




	/**
	 * Copies each selected KHK Transfer into Transfer_Archiv and each of its TransferPos rows into
	 * TransferPos_Archiv, adds Archiv_Datum, and removes the originals.
	 */
	private void archivateData() 
		throws DatastoreException, ApplicationException, AccessException  
	{

		Query q = new Query();
		q.setAccessControl( false );
		q.setType("Transfer");
		// Both TAN conditions are added to the same query, in the same way the date bounds are
		// combined in actionPerformed.
		q.add( Query.exp("TAN", "!=", new Value( (byte) 1 )) );
		q.add( Query.exp("TAN", "!=", new Value( 0 )) );
		q.setSpecialProperty("SQL_LoadAll" , new Value( true ) );		
		
		CollectionDocument transfers = 
				application.getDatastore("KHK").query( q );
		
		for(int i = 0; i < transfers.getDocumentCount(); i++ ) {
			Document transfer = transfers.getDocument( i );
			Document transfer_archieved = application.createDocument("KHK", "Transfer_Archiv");
			// Fields are copied by index and name, so the archive type must accept every field
			// name of the source document.
			for(int fieldID = 0; fieldID < transfer.size(); fieldID++) {
				transfer_archieved.setValue(transfer.getName(fieldID), transfer.getValue(fieldID));
			}
			transfer_archieved.setValue("Archiv_Datum", Server.getServer().now());
			
			// get positions
			Query posQ = new Query();
			posQ.setAccessControl( false );
			posQ.setType("TransferPos");
			posQ.setSpecialProperty("SQL_LoadAll" , new Value( true ) );
			// A transfer's positions are found through its BelID, which is the same key the export
			// methods write into each TransferPos.
			posQ.add( Query.exp("BelID" , "=" , transfer.getValue("BelID") ) );
			
			CollectionDocument transferPositions =
					application.getDatastore("KHK").query( posQ );
			
			for( int posID = 0; posID < transferPositions.getDocumentCount(); posID++ ) {
				Document transferPos = transferPositions.getDocument( posID );
				Document transferPos_archieved = application.createDocument("KHK", "TransferPos_Archiv");
				for(int fieldID = 0; fieldID < transferPos.size(); fieldID++) {
					transferPos_archieved.setValue(transferPos.getName(fieldID), transferPos.getValue(fieldID));
				}
				transferPos_archieved.setValue("Archiv_Datum", Server.getServer().getLocalTime().now());
				// Each archived position is saved before its original is removed.
				transferPos_archieved.save( true );
				transferPos.remove(true, "Shredder");
			}
			
			// The archived header is saved only after all of its positions, and the original
			// transfer is removed last.
			transfer_archieved.save( true );
			transfer.remove(true, "Shredder");
		}
	}


}
