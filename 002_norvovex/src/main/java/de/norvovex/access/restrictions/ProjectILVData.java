/*
 * Restricts every ProjectUnitILVData record of a project except the last one in the query's
 * BeginDate order. On the first check in a transaction it queries all records of the same project
 * and stores in the transaction, keyed by Id, how many records follow each one. Later checks for
 * records of that project read the stored count without querying again.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class ProjectILVData extends AbstractAccessRestriction {
	
	
	public ProjectILVData() {
		
		this( "ProjectUnitILVData" );
	}

	
	protected ProjectILVData( String documentType ) {
		
		super( documentType, (byte) 2, new LocalizedString( "AccessRestriction", "ILV data is blocked" ) );
	}
	
	
	
	
	
	public boolean applies( Document document, AccessContext context ) { 

		boolean ret = false;
		
		if( !document.getValue( "Project" ).isNull() ) {

			// Records without an EndDate are never restricted and skip both the stored counts and
			// the query.
			if( document.getValue( "EndDate" ).isNull() ) 
				return false;

			Application application = document.getApplication();
			String id = document.stringValue( "Id" );

			Transaction transaction = application.currentTransaction();

			Integer fl = (Integer) transaction.get( id );

			if( fl != null ) {

				if( fl.intValue() > 0 ) {
					return true;
				}

				return false;
			}

			Query query = Query.create( false, "ProjectUnitILVData" );
			query.add( "Project", "=", document.getValue( "Project" ) );
			query.sort( "BeginDate", true );

			CollectionDocument ilvs = application.performQuery( query );

			int max = ilvs.getDocumentCount();

			// cache per record the number of records following it
			for( int f=0; f<max; f++ ) {

				Document fDoc = ilvs.getDocument( f );

				String fId = fDoc.stringValue( "Id" );

				// Example: three records get counts 2, 1 and 0, so the first two are restricted
				// and the last is not.
				Integer follow = max-1-f;

				transaction.put( fId, follow );
			}

			// If this record's Id was not among the query results, no count exists for it and the
			// method returns false.
			fl = (Integer) transaction.get( id );

			if( fl != null ) {

				if( fl.intValue() > 0 ) {
					return true;
				}

				return false;
			}
			
		}
		
		return ret;
	}
	
	
	
}
