/*
 * Helpers for call center documents: they fold the states of all issues linked to a call into one
 * call state, write it back onto the call, and build a ticket prefilled from an issue.
 * updateCallStateOfIssue follows an issue's Call link and hands the call's Issues collection to
 * calculateCallState. That method loads each linked issue and merges the states pairwise through
 * IssueState.add. Exceptions in both of these methods are caught without logging.
 */
package de.norvovex.modules.callCenter;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;

public class CallCenterUtilities {

    /**
     * Returns null for an empty list or when no issue could be read. Otherwise the first readable
     * state seeds the result and each later one is merged, e.g. Processing then ToBeApproved gives
     * ToBeApproved.
     */
    public static IssueState calculateCallState(
            Application application,
            ValueList issues ) {

        IssueState result = null;

        for( int i = 0; i < issues.size(); i++ ) {

            // An issue that fails to load or has an unknown state name is skipped; the result
            // built so far is kept.
            try {

                DocumentLink link = issues.get( i ).documentLinkValue();

                // Access control is switched off on the link before loading, so the issue is
                // fetched through it without the usual access checks.
                link.setAccessControl( false );

                Document issueDocument = application.getDocument( link );

                if( result == null ) {
                    result = IssueState.forName( issueDocument.stringValue( "State" ) );
                }
                else {
                    result = IssueState.add(
                            result,
                            IssueState.forName( issueDocument.stringValue( "State" ) ) );
                }


            }
            catch( Exception ex ) {

            }

        }


        return result;
    }


    public static void updateCallStateOfIssue( Document issue ) {

        try {
            
            Application application = issue.getApplication();

            Document call = issue.followLink( "Call", false );
            
            IssueState callState = calculateCallState(
                    application,
                    call.collectionValue( "Issues" ) );

            // If calculateCallState returned null, getName throws here and the catch leaves the
            // call's State unchanged.
            call.setValue( "State", callState.getName() );



            // Only a call in document state 2 is saved at once; in any other state the new value
            // is set but not saved here.
            if( call.getState() == 2 ) {
                // automatically save
                call.save( true );
            }



        }
        catch( Exception ex ) {

        }

    }

    /**
     * Creates a Ticket document and copies name, note, customer, contact and dates from the issue.
     * The issue's Responsible value is always stored as FoundBy, and is also added to Developers
     * and/or Testers when the matching flag is true.
     */
    public static Document createTicketFromIssue(
            Document issue,
            boolean asDeveloper,
            boolean asTester ) {
        
        Application application = issue.getApplication();


        Document ticket = application.create( "Default", "Ticket" );
        
        
        if( asDeveloper ) {
            ticket.collectionValue( "Developers" ).add( issue.getValue( "Responsible" ) );
        }
        if( asTester ) {
            ticket.collectionValue( "Testers" ).add( issue.getValue( "Responsible" ) );
        }
        

        ticket.setValue( "NameLong", issue.getValue( "Name" ) );
        ticket.setValue( "Original", issue.getValue( "Note" ) );
        ticket.setValue( "ReferenceIssue", new DocumentLink( issue ) );
        ticket.setValue( "FoundBy", issue.getValue( "Responsible" ) );

        ticket.setValue( "Customer", issue.getValue( "Customer" ) );
        ticket.setValue( "Contact", issue.getValue( "Contact" ) );

        ticket.setValue( "FoundDate", issue.getValue( "Date" ) );
        ticket.setValue( "FixedVersionDate", issue.getValue( "Deadline" ) );


        // A blank or missing priority maps to NORMAL, giving severity 2; an unknown name is logged
        // and leaves Severity unset.
        try{
            IssuePriority priority = IssuePriority.forName( issue.stringValue( "Priority" ) );
            ticket.setValue( "Severity", priority.getTicketSeverity() );
        }
        catch( ClassNotFoundException ex ) {
            application.log( ex, "Invalid issue priority" );
        }
        
        return ticket;
        
        
    }


}
