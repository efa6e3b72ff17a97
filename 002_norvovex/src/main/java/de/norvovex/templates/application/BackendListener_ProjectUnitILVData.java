package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.project.DirectProjectDependant;
import de.norvovex.util.QueryUtils;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Backend listener for ProjectUnitILVData-Documents
 */
public class BackendListener_ProjectUnitILVData
		extends
			DefaultTemplateActionListener{

	/**
	 * This action is performed after a document is finished deleting.
	 */
	public void afterDelete(ActionEvent actionEvent,Document document) throws Exception{
		// Runs after any delete of this type and drops from the current transaction the count that
		// the ProjectILVData restriction cached there for each ProjectUnitILVData entry sharing the
		// deleted document's Project value; the entries themselves stay stored.
		Application application = document.getApplication();
		Transaction transaction = application.currentTransaction();
		
		Query query = Query.create( false, "ProjectUnitILVData" );
		query.add( "Project", "=", document.getValue( "Project" ) );
		CollectionDocument ilvs = application.performQuery( query );
		
		// The count is read once before the loop; only cached counts are dropped, so the result
		// list does not shrink while iterating.
		int max = ilvs.getDocumentCount();
		for( int f = 0; f < max; f++ ){
			Document fDoc = ilvs.getDocument( f );
			String fId = fDoc.stringValue( "Id" );
			transaction.remove( fId );
		}
	}

	/**
	 * This action is performed after a document is finished updating.
	 */
	public void afterUpdate(ActionEvent actionEvent,Document document) throws Exception{
		Application application = document.getApplication();
		
		// --- check wether the ILVData entry is relevant now
		boolean isRelevantNow = false;

		// Relevance is judged against today's local date: a closed period must contain today, an
		// open-ended one must have begun on or before today. A missing BeginDate never counts as
		// relevant.
		DateTime today = application.getLocalTime().today();
		if ( ( !document.getValue("BeginDate").isNull() ) && ( !document.getValue("EndDate").isNull() ) ) {
			TimePeriod tp = new TimePeriod( document.dateValue("BeginDate"), document.dateValue("EndDate"));

			// test if dates are relevant
			if ( tp.isInside( today ) ){
				isRelevantNow = true;
			}
		} else if( ( !document.getValue("BeginDate").isNull() ) && ( document.getValue("EndDate").isNull() ) ) {
			// check wether beginDate is not in future
			if ( document.dateValue("BeginDate").compareTo( today ) <= 0 ){
				isRelevantNow = true;
			}
		}

		// Only a currently relevant entry pushes its Unit and IncludeInILV onto the linked
		// project; past or future entries leave the project untouched.
		if ( isRelevantNow ) {
			try {
				Document project = document.followLink("Project", false );
				if(project != null){
					boolean changed = false;
					// The project is written only when a compared value differs, so an unchanged
					// update causes no project save.
					if( project.getValue("Unit").compareTo(  (byte)1, document.getValue("Unit") ) ){
						project.setValue("Unit", document.getValue("Unit") );
						changed = true;
					}

					if( project.getValue("IncludeInILV").compareTo( (byte)1, document.getValue("IncludeInILV") ) ){
						project.setValue("IncludeInILV", document.getValue("IncludeInILV") );
						changed = true;
					}

					if ( changed ){
						// Set only when the project will be saved, these properties go with the
						// IncludeInILV change into that save.
						project.setProperty( "IncludeInILV", "HandDownDialog", 0 );
						project.setProperty( "IncludeInILV", "ProjectHierarchyField", 1 );
						project.save(true, false);
					}
				}
			} catch(Exception ex){
				application.log( ex );
			}
		}
	}

	/**
	 * When a project is chosen, copies its IncludeInILV and proposes a BeginDate that follows on
	 * from the project's other entries. A null Project or a link that cannot be followed leaves
	 * the document unchanged.
	 */
	public void onChange_Project(ActionEvent actionEvent,Document document) throws Exception{
		if ( !document.getValue( "Project" ).isNull() ) {
			Application application = document.getApplication();
			Document project = document.followLink("Project", false );
			
			if( project != null ){
				document.setValue("IncludeInILV", project.getValue("IncludeInILV") );
			
				// determine begin date of new ilv entry
				// if this is the first entry for this project -> planned begin date of the project
				Query query = Query.create( false, "ProjectUnitILVData" );
				// The document's own Id is excluded so it never counts as an earlier entry of
				// itself.
				query.add( "Id", "!=", document.getValue( "Id" ) );
				query.add( "Project", "=", document.getValue( "Project" ) );
	
				CollectionDocument others = application.performQuery( query );
				if ( others.getDocumentCount() > 0 ){
					// determine the latest, non null, enddate of all other ilv entries
					DateTime latestEnd = null;
					// Picks the latest non-null EndDate; open-ended entries are ignored here. If
					// every other entry is open-ended, BeginDate is left as it is.
					for ( int o = 0; o < others.getDocumentCount(); o++ ){
						Document doc = others.getDocument( o );
						if ( !doc.getValue( "EndDate" ).isNull() ) {
							DateTime end = doc.dateValue( "EndDate" );
							if ( latestEnd == null ){
								// Copies are taken because latestEnd is shifted in place below,
								// which must not alter the other document's date.
								latestEnd = new DateTime( end );
							} else {
								if ( ( latestEnd.compareTo( end ) < 0 ) ){
									latestEnd = new DateTime( end );
								}
							}
						}
					}
					
					if ( latestEnd != null ) {
						// new beginDate is latestEnd + 1 Day
						latestEnd.add( Calendar.DATE, 1 );
						document.setValue("BeginDate", latestEnd );
					}
				} else {
					// The first entry for a project starts at the project's planned begin date.
					document.setValue( "BeginDate", project.getValue( "ProjectBeginDatePlanning" ));
				}
				
				new DirectProjectDependant( document ).createRights( false );
			}
		} 
	}
	
	/**
	 * This action is performed to see if this document is valid or not.
	 * @param actionEvent The action event.
	 * @param document The document that was checked for validity.
	 * @return True -> valid; False -> Not valid.
	 */
	@Override
	public boolean validityChecking(ActionEvent actionEvent,Document document){
		
		// Framework validation runs first; the custom checks below add their findings to its
		// result.
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate( document );
		
		document.setValidity(null);
		if(validity == null){
			validity = document.getValidity();
		} else {
			validity.add( document.getValidity() );
		}
		
		// check if EndDate > BeginDate
		DateTime begin = null;
		if ( !document.getValue( "BeginDate" ).isNull() ){
			begin = new DateTime( document.getValue( "BeginDate" ).dateTimeValue() );
		}
		DateTime end = null;
		if ( !document.getValue( "EndDate" ).isNull() ){
			end = new DateTime( document.getValue( "EndDate" ).dateTimeValue() );
		}
		
		if ( begin != null && end != null ){
			// Equal begin and end dates are accepted; only begin after end is rejected.
			if ( begin.compare( end ) > 0 ){
				if(validity == null){
					validity = new DocumentValidity( document, (byte)2, null );
				} else {
					validity.add( document.getValidity() );
				}
				validity.invalidateField("EndDate", (byte)2, "Dates of begin and end of document in wrong order" );
			}
		}
		
		// check if no overlapping documents exist
		Application application = document.getApplication();
		Query query = Query.create( false, "ProjectUnitILVData" );
		query.add( "Id", "!=", document.getValue( "Id" ) );
		query.add( "Project", "=", document.getValue( "Project" ) );
		// Overlap is tested against the other entries of the same project; when no interval
		// expression is returned the query matches every other entry of the project.
		QueryExpression exp = QueryUtils.getIntervalQuery( begin, end, "BeginDate", "EndDate" );
		if ( exp != null )
			query.add( exp );
			
		CollectionDocument overlaps = application.performQuery( query );
	
		if ( overlaps.getDocumentCount() > 0 ){
			if( validity == null ){
				validity = new DocumentValidity( document, (byte)2, null );
			}else{
				validity.add( document.getValidity() );
			}
			// Only the first overlapping entry is named in the message even if several overlap.
			Document doc = overlaps.getDocument( 0 );
			LocalizedString message = new LocalizedString( "Validity", "This document overlaps with document $0 ($1 - $2)", 
					doc.getDisplayName(), doc.stringValue( "BeginDate" ), doc.dateTimeValue( "EndDate" ) ); 
			
			validity.invalidateField( "EndDate", (byte)2, message );
		}
		
		// no more openEnded entries
		query = Query.create( false, "ProjectUnitILVData" );
		query.add( "Id", "!=", document.getValue( "Id" ) );
		query.add( "Project", "=", document.getValue( "Project" ) );
		// Rejects this entry if another entry of the project that began no later is still
		// open-ended.
		query.add( "BeginDate", "<=", new Value( begin ) );
			
		query.add( "EndDate", "=", new Value(Value.TYPE_DATE));
			
			
		CollectionDocument openEnded = application.performQuery( query );
	
		if ( openEnded.getDocumentCount() > 0 ){
			if( validity == null ){
				validity = new DocumentValidity( document, (byte)2, null );
			}else{
				validity.add( document.getValidity() );
			}
			Document doc = openEnded.getDocument( 0 );
			LocalizedString message = new LocalizedString( "Validity", "The document cannot be created unless $0 has been terminated", 
					doc.getDisplayName() ); 
			
			validity.invalidateField( "BeginDate", (byte)2, message );
		}

		
		// no more following entries
		if ( document.getState() == 0) {
			query = Query.create( false, "ProjectUnitILVData" );
			query.add( "Id", "!=", document.getValue( "Id" ) );
			query.add( "Project", "=", document.getValue( "Project" ) );
			query.add( "BeginDate", ">", new Value( begin ) );
					
			CollectionDocument followers = application.performQuery( query );
		
			if ( followers.getDocumentCount() > 0 ){
				Document doc = followers.getDocument( 0 );
				LocalizedString message = new LocalizedString( "Validity", "The document cannot be created because it would predate $0. There already following documents", 
						doc.getDisplayName() ); 
					
				if( validity == null ){
					validity = new DocumentValidity( document, (byte)2, null );
				}else{
					validity.add( document.getValidity() );
				}
		
				validity.invalidateField( "BeginDate", (byte)2, message );
			}
		}
		// Any recorded finding makes the document invalid; returning false goes with the stored
		// validity.
		if( validity != null ){
			document.setValidity( validity );
		} else{
			return true;
		}
		return false;
	}
}
