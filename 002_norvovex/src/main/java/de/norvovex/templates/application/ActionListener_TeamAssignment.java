/*
 * Maintains the percentage capacities of team assignments. Setting an abstract employee on an
 * assignment without a capacity presets it to what remains of 100 after that abstract employee's
 * other assignments. Setting an employee, or inserting, updating or deleting an assignment, hands
 * off to TeamAssignmentUtils, and each recalculation starts from an empty visited set.
 * validityChecking rejects an employee whose assignments sum above 100% and an employee that
 * closes a circle of team references, storing the result on the document.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.MathUtils;

import de.norvovex.modules.teamAssignment.TeamAssignmentUtils;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

public class ActionListener_TeamAssignment
	extends DefaultActionListener {

	public ActionListener_TeamAssignment() {
		super();
	}

	public void onChange_AbstractEmployee( ActionEvent event, Document document )
	throws Exception {

		Application         application = document.getApplication();

		if ( document.getValue( "Capacity" ).isNull()
			&& !document.getValue( "AbstractEmployee" ).isNull() ) {

			Query query = Query.create( false, "TeamAssignment" );
			query.add( "AbstractEmployee", "=", document.getValue( "AbstractEmployee" ) );
			// Excluding the document's own Id keeps its previously stored capacity out of the sum.
			query.add( "Id", "!=", document.getValue( "Id" ) );

			CollectionDocument assignments = application.performQuery( query );

			double sumCapa = 0.0;
			for(int i=0; i<assignments.getDocumentCount(); i++) {
				Document assignment = assignments.getDocument( i );
				sumCapa += assignment.doubleValue( "Capacity" );
			}

			// Example: other assignments of 30 and 50 preset 20, while others totalling 120 would
			// give -20, which is clamped to 0.
			double preset = 100.0-sumCapa;
			if ( preset < 0.0 ) {
				preset = 0.0;
			}

			document.setValue( "Capacity", preset );
		}

	}

	public void onChange_Employee( ActionEvent event, Document document )
	throws Exception {

		Application         application = document.getApplication();

		if ( !document.getValue( "Employee" ).isNull() ) {
			TeamAssignmentUtils.setCapacity( application, document );
		}

	}

	/**
	 * Insert, update and delete all rerun the capacity sums, but only when an employee is set.
	 */
	public void afterInsert( ActionEvent event, Document document )
	throws Exception {

		Application         application = document.getApplication();

		if ( !document.getValue( "Employee" ).isNull() ) {
			TeamAssignmentUtils.sumCapacity( application, document, new HashSet<>() );
		}

	}

	public void afterUpdate( ActionEvent event, Document document )
	throws Exception {

		Application         application = document.getApplication();

		if ( !document.getValue( "Employee" ).isNull() ) {
			TeamAssignmentUtils.sumCapacity( application, document, new HashSet<>() );
		}

	}

	public void afterDelete( ActionEvent event, Document document )
	throws Exception {

		Application         application = document.getApplication();

		if ( !document.getValue( "Employee" ).isNull() ) {
			TeamAssignmentUtils.sumCapacity( application, document, new HashSet<>() );
		}

	}

    private boolean acceptChange( Document document ) {

        DocumentValidity validity = null;

        if( validity != null ) {

            document.setValidity( validity );
            return false;
        }

        return true;
    }

    /**
     * Returns false and stores the combined validity when the framework validator, the capacity
     * total or the circle check finds a problem, and true otherwise.
     */
    @Override
    public boolean validityChecking( ActionEvent event, Document document ) {

		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate( document );

        acceptChange( document );

        if( validity == null ) {
            validity = document.getValidity();
        }
        else {
            validity.add( document.getValidity() );
        }

		Application         application = document.getApplication();

		Query query = Query.create( false, "TeamAssignment" );
		query.add( "Employee", "=", document.getValue( "Employee" ) );
		query.add( "Id", "!=", document.getValue( "Id" ) );

		CollectionDocument assignments = application.performQuery( query );

		// The total starts with this document's own capacity, because the query excludes its Id.
		// Example: this assignment at 40 plus others at 30 and 40 gives 110, which marks Capacity
		// invalid.
		double sumCapa = document.doubleValue( "Capacity" );
		for(int i=0; i<assignments.getDocumentCount(); i++) {
			Document assignment = assignments.getDocument( i );
			sumCapa += assignment.doubleValue( "Capacity" );
		}

		if ( MathUtils.greater( sumCapa, 100.0, 0.001 ) ) {
            if( validity == null ) {
                validity = new DocumentValidity( document, (byte) 2, null );
            }
            else {
                validity.add( document.getValidity() );
            }
            validity.invalidateField( "Capacity",
            						  (byte) 2,
            						  "Sum of assignment for employee capacities exceeds 100%" );
		}

		if ( !document.getValue( "Employee" ).isNull() ) {
			// The employee's first key seeds the collision set, so the circle check treats it as
			// already visited. If no key is found, the error is logged and the check starts with
			// an empty set.
			Set<String> collisions = new HashSet<>();
			try {
				String key = Links.getFirstKey( application, document.documentLinkValue( "Employee" ) );
				collisions.add( key );
			}
			catch ( DataNotFoundException ex ) {
				application.log( ex );
			}
			final Document employee = TeamAssignmentUtils.checkTeamAssignmentCircles( application,
																					  document,
																					  collisions );
			// A non-null result is the employee met a second time, and it is named in the message
			// on the Employee field.
			if ( employee != null ) {
	            if( validity == null ) {
	                validity = new DocumentValidity( document, (byte) 2, null );
	            }
	            else {
	                validity.add( document.getValidity() );
	            }
				validity.invalidateField( "Employee",
										  (byte) 2,
										  new LocalizedString( "Validity", "Circular reference, employee $0 has been used before", employee.getDisplayName() ) );
			}
		}

        if( validity != null ) {
            document.setValidity( validity );
            return false;
        }

        return true;
    }

}
