/*
 * Copies one source document into a new record in an export datastore, shaped by a template there,
 * and saves it with a status marker. Each field is filled either by name or from a SourceField
 * link path. ContAcc is replaced by an account looked up from the source's country code and debtor
 * number, and field IM3 receives the status name. Save errors become DUPLICATE or FAILURE results
 * instead of exceptions, while missing debtor or country data throws.
 */
package de.norvovex.util.sapexport;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import de.norvovex.modules.billex.BillexCustomUtilsIM3;
import de.norvovex.modules.sapExport.AccountsColumn;
import de.norvovex.modules.sapExport.SapExportModule;

public class SAPExport {
	private Application application;
	/**
	 * Used when the constructor gets a null datastore name.
	 */
	private String dsName = "SapExport";
	/**
	 * May be null; export then uses the source document's type as the template name.
	 */
	private String templateName;
	
	public SAPExport( Application application, String datastoreName, String templateName ){
		if( application == null )
			throw new IllegalArgumentException( "null arguments" );
		this.application = application;
		if( datastoreName != null )
			dsName = datastoreName;
		this.templateName = templateName;
	}

	/**
	 * Returns SUCCESS unless a linked lookup or the save fails. The save is attempted even after a
	 * lookup failure. A DUPLICATE from the save then replaces the earlier FAILURE, while a
	 * successful save keeps it.
	 */
	protected SAPExportResultType export( Document document, SAPExportStatus.Type status ){
		SAPExportResultType res = SAPExportResultType.SUCCESS;
		
		Datastore targetDatastore = application.getDatastore( dsName );
		// SQL datastores get their tables checked before the template and the new record are used.
		if( targetDatastore instanceof SQLDatastore ) {
			((SQLDatastore) targetDatastore).checkTables( true, false );
		}
		
		
		// The template is looked up by the same name that is used to create the record.
		String tempName = this.templateName==null?document.getType():this.templateName;
		DocumentTemplate targetTemplate = application.getTemplate( targetDatastore, tempName );
		Document targetCustomer = application.create(  targetDatastore, tempName );
		
		// Each template field is filled in one of two ways. A field with neither a SourceField nor
		// a same-named source value keeps whatever the created record holds.
		for( int i = 0; i < targetTemplate.size(); i++ ){
			DocumentField field = targetTemplate.getField( i );
			String fieldName = field.getName();
			Value sourceField = field.getProperty( "SourceField" );
			
			if( sourceField != null ){
				// Derived Field, kopiere Wert von anderem Feld
				if( !sourceField.isNull() ){
					Value value = null;
					try {
						// SourceField holds a path resolved against the source document. A null
						// result or a logged lookup failure leaves the field unset.
						DatedValue dv = document.getLinkedValue( null, sourceField.stringValue(), false, false, null, null, false );
						if( dv != null ){
							value = dv.getValue();
						}
					} catch( AccessException e ) {
						application.log( e.getMessage() );
						res = SAPExportResultType.FAILURE;
					} catch( DataNotFoundException e ) {
						application.log( e.getMessage() );
						res = SAPExportResultType.FAILURE;
					}
					if( value != null )
						targetCustomer.setValue( fieldName, value );
				}
			} else {
				// Übernahme des Wertes bei gleichem Feldnamen
				if( document.hasValue( fieldName ) )
					targetCustomer.setValue( fieldName, document.getValue( fieldName ) );
			}
			
		}
				
		
		// ContAcc is only derived when the target has that field and the source has a Debtor
		// field. Debtor and CountryCode must then both hold values; otherwise a warning is logged
		// and a RuntimeException reaches the caller.
		if(  targetCustomer.hasValue( "ContAcc" ) && document.hasValue( "Debtor" ) ){
			
			if( J.isNull( document.getValue( "Debtor" ) ) ){
				String message = "Debtor number missing for customer: " + document;
				BSM.getLogger( "im3" ).warn( message );
				throw new RuntimeException( message );
			}
			
			if( J.isNull( document.getValue( "CountryCode" ) ) ){
				String message = "Country code missing for customer: " + document;
				BSM.getLogger( "im3" ).warn( message );
				throw new RuntimeException( message );
			}
			
			SapExportModule exportModule = (SapExportModule) application.getModule( SapExportModule.MODULE_NAME );
			
			Value contACC = exportModule
							.getAccounts()
							.getAccount( 
									document.stringValue( "CountryCode" ), 
									BillexCustomUtilsIM3.getDebtorNumber( document.stringValue( "Debtor" ) ), 
									AccountsColumn.ACCOUNT_Abstimmkonto );
			
			// An empty lookup keeps the ContAcc copied in the loop above and only logs a warning.
			if( !J.isNull( contACC ) ){
				targetCustomer.setValue( "ContAcc", contACC );
			} else {
				BSM
					.getLogger( "im3" )
					.warn( 
							"can not determine ContAcc for customer: " + document );
			}
		}
		
		// A null status writes an empty string-typed value into IM3, replacing any status copied
		// from the source.
		if( status != null){
			targetCustomer.setValue( "IM3", new Value( status.name() ) );
		} else {
			targetCustomer.setValue( "IM3", new Value( Value.TYPE_STRING ) );
		}
		
		try {
			targetCustomer.save( true );
		} catch( DatastoreException e ) {
			application.log( e.getMessage() );
			// Only duplicate keys are told apart; every other datastore or application error on
			// save counts as FAILURE.
			if ( (Object) e instanceof DuplicateKeyException ) {
				res = SAPExportResultType.DUPLICATE;
			} else {
				res = SAPExportResultType.FAILURE;
			}
		} catch( ApplicationException e ) {
			application.log( e.getMessage() );
			res = SAPExportResultType.FAILURE;
		}
		return res;
	}
}
