package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.DirectProjectDependant;
import de.norvovex.util.QueryUtils;

import java.awt.event.ActionEvent;

/**
 * Event listeners of template <code>ProjectClassification</code>.
 */
@SuppressWarnings( "unused" )
public class BackendListener_ProjectClassification extends DefaultTemplateActionListener
{
	public void afterUpdate( ActionEvent event, Document document ) throws Exception
	{
	}


	/**
	 * Updates the document access rights when the project changes, since
	 * the project determines the access rights of the document.
	 */
	public void onChange_Project( ActionEvent event, Document document ) throws Exception
	{
		// An empty or unresolvable Project link leaves the existing rights unchanged.
		if ( !document.getValue( "Project" ).isNull() ) {
			Document project = document.followLink( "Project", false );
			if ( project != null ) new DirectProjectDependant( document ).createRights( false );
		}
	}


	/**
	 * adds an additional check to the validity checking procedure to ensure that only one TOP_BUDGET or TOP_FEE document
	 * exists for a given project and time interval.
	 *
	 * @return true if the document is valid, false otherwise.
	 */
	public boolean validityChecking( ActionEvent event, Document document )
	{
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate( document );

		// Any earlier validity is cleared before the new result is merged in. A pass then leaves
		// the document with no validity set.
		document.setValidity( null );

		if ( validity == null ) {
			validity = document.getValidity();
		} else {
			validity.add( document.getValidity() );
		}

		DateTime begin = null;
		// Both dates must be present for the order and overlap checks. If either is missing, both
		// checks are skipped.
		if ( !document.getValue( "BeginDate" ).isNull() ) begin = new DateTime( document.getValue( "BeginDate" ).dateTimeValue() );

		DateTime end = null;
		if ( !document.getValue( "EndDate" ).isNull() ) end = new DateTime( document.getValue( "EndDate" ).dateTimeValue() );

		Application application = document.getApplication();

		if ( begin != null && end != null ) {
			// A begin after its end marks EndDate invalid. The overlap query is skipped because it
			// needs an ordered interval.
			if ( begin.compare( end ) > 0 ) {
				// begin dates after the end dates are not allowed. Meaningful date ranges are needed
				// for the time based query afterwards.
				if ( validity == null ) {
					validity = new DocumentValidity( document, ( byte ) 2, null );
				} else {
					validity.add( document.getValidity() );
				}
				validity.invalidateField( "EndDate", ( byte ) 2, "Dates of begin and end of document in wrong order" );
			} else {
				// Only one top-level project budget element and one top-level project fee element
				// may exist for a project in overlapping periods.

				// Only check query if document is truly a top budget or top fees one.
				if ( !document.getValue( "Type" ).isNull() && ( document.stringValue( "Type" ).equals( "TOP_BUDGET" ) || document.stringValue( "Type" ).equals( "TOP_FEE" ) ) ) {

					Document project = null;
					try {
						project = document.followLink( "Project", false );
					} catch( Exception ex ) {
						application.log( ex );
					}

					if ( project != null ) {

						// A document with a ParentProject is a sub project. The TOP types are
						// rejected on its Type field.
						if ( !project.getValue( "ParentProject" ).isNull() ) {
							// top budget or top fees in a sub project is an error in the 'Type' field
							if ( validity == null ) {
								validity = new DocumentValidity( document, ( byte ) 2, null );
							} else {
								validity.add( document.getValidity() );
							}

							LocalizedString message = new LocalizedString( "Validity", "Type used in document is only allowed in top projects" );
							validity.invalidateField( "Type", ( byte ) 2, message );

						} else {

							// document is a top budget OR top fees document for top project
							Query query = Query.create( false, "ProjectClassification" );
							// The current document is excluded by Id, so re-validating a saved
							// document does not count it as overlapping itself.
							query.add( "Id", "!=", document.getValue( "Id" ) );
							query.add( "Project", "=", document.getValue( "Project" ) );
							// TOP_BUDGET and TOP_FEE are matched together, so a budget overlapping
							// a fee in the same project also fails.
							query.add( new QueryExpression( false, new QueryExpression[] { Query.exp( "Type", "=", new Value( "TOP_BUDGET" ) ), Query.exp( "Type", "=", new Value( "TOP_FEE" ) ) } ) );

							QueryExpression exp = QueryUtils.getIntervalQuery( begin, end, "BeginDate", "EndDate" );
							// The period filter is added only when getIntervalQuery returns one.
							// Without it, any other TOP document of the project conflicts.
							if ( exp != null ) query.add( exp );

							// Look for other top budget or top fees documents of the project in the same period.
							CollectionDocument overlaps = application.performQuery( query );

							if ( overlaps.getDocumentCount() > 0 ) {
								// Other documents with the given bounds exists. Invalidate the document.
								if ( validity == null ) {
									validity = new DocumentValidity( document, ( byte ) 2, null );
								} else {
									validity.add( document.getValidity() );
								}

								// Only the first overlapping document is named in the message,
								// even when several overlap.
								Document doc = overlaps.getDocument( 0 );
								LocalizedString message = new LocalizedString( "Validity", "This document overlaps with document $0 ($1 - $2)", doc.getDisplayName(), doc.stringValue( "BeginDate" ), doc.dateTimeValue( "EndDate" ) );
								validity.invalidateField( "EndDate", ( byte ) 2, message );
							}
						}
					}
				}
			}
		}

		// Any collected validity means the document is invalid. It is stored on the document and
		// false is returned.
		if ( validity != null ) {
			document.setValidity( validity );
			return false;
		} else {
			return true;
		}
	}
}
