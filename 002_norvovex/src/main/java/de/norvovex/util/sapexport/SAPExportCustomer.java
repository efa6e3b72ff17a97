/*
 * Exports a customer document as up to two records through SAPExport.export: one tagged Customer
 * when its category is a configured debtor category, and one tagged Supplier when it is a creditor
 * category. Before exporting, configured locked states are checked against records already in the
 * SapExport datastore with the same ContactNumber; a match stops the export with LOCK. The
 * returned result is the most severe outcome of all steps.
 */
package de.norvovex.util.sapexport;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.modules.sapExport.SapExportModule;
import de.norvovex.modules.sapExport.SapExportModuleConfig;

public class SAPExportCustomer extends SAPExport {
	
	public SAPExportCustomer( Application application, String datastoreName, String templateName ){
		super( application , datastoreName, templateName );
	}

	/**
	 * Same as updateCustomer.
	 */
	public SAPExportResultType getDebtorNumberForCustomer( Document customer ) {
		return updateCustomer( customer );
	}
		
	/**
	 * A null customer returns SUCCESS without doing anything. The customer is reloaded from its
	 * link, so export works on the stored state rather than on the passed-in instance.
	 */
	public SAPExportResultType updateCustomer(Document customer){
		SAPExportResultType res = SAPExportResultType.SUCCESS;

		if( customer != null ){
			Application application = customer.getApplication();
			SAPExportStatus.Type status = SAPExportStatus.Type.U;
			
			try {
				Document document = application.load( customer.createDocumentLink() );
				
				SapExportModuleConfig cfg = (SapExportModuleConfig) ((SapExportModule) application.getModule( SapExportModule.MODULE_NAME )).getConfig();
				
				// With no locked states configured, the lock check is skipped entirely.
				if( cfg.getLockedStates().size() > 0 ) {
					Query q = new Query();
					q.setDatastore( "SapExport" );
					q.setAccessControl( false );
					q.setDocumentType( "Customer" );
					q.add( new QueryExpression( "ContactNumber", (byte) 0, customer.getValue( "ContactNumber" ) ) );
					QueryExpression[] exp = new QueryExpression[ cfg.getLockedStates().size() ];
					int i = 0;
					for( String lockedState : cfg.getLockedStates() ) {
						exp[ i ] = Query.exp( "IM3", "=", new Value( lockedState ) );
						i++;
					}
					// The per-state equalities are grouped into one expression, so a single clause
					// covers all configured states.
					q.add( new QueryExpression( false, exp ) );

					CollectionDocument customers = application.performQuery( q );
					if( customers.getDocumentCount() > 0 ) {
						res = SAPExportResultType.LOCK;
					}
				}
				
				if ( res.equals( SAPExportResultType.SUCCESS ) ) {
				
					String category = document.stringValue( "Category" );
					
					if( cfg.getDebtors().contains( category ) ){
						document.addValue( "SapCategory", new Value(  "Customer" ) );
						if ( customer.hasValue( "Debtor" ) && customer.getValue( "Debtor" ).isNull() ) {
							status = SAPExportStatus.Type.I;
						}
	
						if ( !cfg.useStateOnExport()  ) {
							status = null;
						}
						
						SAPExportResultType res1 = export( document, status );
						// compareTo follows declaration order SUCCESS, LOCK, DUPLICATE, FAILURE,
						// so res keeps the worse result. For example, SUCCESS against DUPLICATE
						// gives 0 - 2 < 0, and res becomes DUPLICATE.
						if ( res.compareTo( res1 ) < 0 ) {
							res = res1;
						}
					}
					
					// Resetting the status keeps the debtor branch's choice from carrying over
					// into the creditor export.
					status = SAPExportStatus.Type.U;
					if( cfg.getCreditors().contains( category ) ){
						// The debtor branch may already have added SapCategory, so here it is
						// overwritten rather than added twice.
						if ( document.hasValue( "SapCategory" ) ) {
							document.setValue( "SapCategory", new Value( "Supplier" ) );
						} else {
							document.addValue( "SapCategory", new Value( "Supplier" ) );
						}
						if ( customer.hasValue( "Creditor" ) && customer.getValue( "Creditor" ).isNull() ) {
							status = SAPExportStatus.Type.I;
						}
	
						if ( !cfg.useStateOnExport()  ) {
							status = null;
						}
						
						SAPExportResultType res1 = export( document, status );
						if ( res.compareTo( res1 ) < 0 ) {
							res = res1;
						}
					}
				}
			} catch( DatastoreException e ) {
				application.log( e.getMessage() );
				res = SAPExportResultType.FAILURE;
			}
		}
		return res;
	}

}
