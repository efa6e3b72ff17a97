package de.norvovex.pmkernel.util;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Value;

import de.norvovex.pmkernel.ConfirmationStatus;

/**
 * Helpers on confirmations ("ConfirmationHeader" documents).
 */
public class ConfirmationUtils {


    /**
     * The states of a confirmation that count as billed: billed and signed.
     */
    private static final ConfirmationStatus[] BILLED_STATES = {
        ConfirmationStatus.BILLED, ConfirmationStatus.SIGNED };


    /**
     * True if the confirmation status (by name) counts as billed.
     */
    public static boolean isBilledState( String confirmationStatus ) {
        for ( ConfirmationStatus status : BILLED_STATES ) {
            // Compared by name and case-sensitively; a null status is never billed.
            if ( status.toString().equals( confirmationStatus ) ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Query expression for the confirmations in a billed state (field "ConfirmationStatus").
     */
    public static QueryExpression billedExpression() {
        // One "=" expression per billed state, joined by or.
        QueryExpression[] expressions = new QueryExpression[ BILLED_STATES.length ];
        for ( int i = 0; i < BILLED_STATES.length; i++ ) {
            expressions[ i ] = Query.exp( "ConfirmationStatus", "=", new Value( BILLED_STATES[ i ].toString() ) );
        }
        return Query.or( expressions );
    }

    /**
     * Tells the contract's employee (Employee) by internal mail that the contract was extended
     * until its DateEnd; without an employee no mail goes out. Send errors are logged.
     */
    public static void sendEmail( com.cyteto.v20.document.Document contract, com.cyteto.v20.application.Application application ) {
        // hasValue is checked before getValue is read.
        if ( !contract.hasValue( "Employee" ) || contract.getValue( "Employee" ).isNull() ) {
            return;
        }
        com.cyteto.v20.access.DirectoryService directoryService = application
                .getComponentOfType( com.cyteto.v20.access.DirectoryService.class );
        com.cyteto.v20.mail.mail2.persistency.PersistentMail mail =
            com.cyteto.v20.mail.mail2.persistency.PersistentMail.createNew( application, (byte) 1, "DRAFTS" );
        mail.addRecipient( new com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient( application.getClientId(),
                directoryService, application.getAccessManager(), contract.documentLinkValue( "Employee" ) ) );
        mail.addReference( contract.createDocumentLink() );
        mail.setSubject( application.getCaption( "TimedActions", "Contract extended" ) + ": " + contract.getDisplayName() );
        mail.setText( application.getCaption( "TimedActions", "The contract runs until" ) + " "
                + contract.stringValue( "DateEnd" ) );
        com.cyteto.v20.log.MemoryLog log = new com.cyteto.v20.log.MemoryLog( application );
        com.cyteto.v20.mail.BsmMailer.getInstance().send( mail, log );
        // Send errors do not throw; they are gathered in the memory log and only logged.
        if ( log.hasErrors() ) {
            application.log( log.toString( application ) );
        }
    }


    /**
     * Creates and stores the confirmation of a renewed contract: a "ConfirmationHeader" of the
     * contract's project and customer with its description, for the months renewed from the
     * date on (DateBegin, DateEnd the day before the date plus the months), made out by the
     * employee. Failures are logged; null then.
     */
    public static com.cyteto.v20.document.Document createConfirmation( com.cyteto.v20.document.Document contract,
            com.cyteto.v20.util.DateTime date, int months, com.cyteto.v20.document.Document employee ) {
        com.cyteto.v20.application.Application application = contract.getApplication();
        try {
            com.cyteto.v20.document.Document confirmation = application.create( "ConfirmationHeader" );
            confirmation.setValue( "Contract", new Value( contract.createDocumentLink() ) );
            // Only fields the contract has are copied; the rest keep the new document's values.
            for ( String field : new String[] { "Project", "Customer", "Description" } ) {
                if ( contract.hasValue( field ) ) {
                    confirmation.setValue( field, contract.getValue( field ) );
                }
            }
            if ( employee != null ) {
                confirmation.setValue( "Employee", new Value( employee.createDocumentLink() ) );
            }
            // Without a date neither DateBegin nor DateEnd is set.
            if ( date != null ) {
                // The end is a copy, so the date passed in is unchanged. Example: 3 months from
                // the 1st of a month end on the last day of the second month after it; 0 months
                // give an end one day before the begin.
                com.cyteto.v20.util.DateTime end = new com.cyteto.v20.util.DateTime( date );
                end.add( java.util.Calendar.MONTH, months );
                end.add( java.util.Calendar.DATE, -1 );
                confirmation.setValue( "DateBegin", new Value( date ) );
                confirmation.setValue( "DateEnd", new Value( end ) );
            }
            confirmation.save( true );
            return confirmation;
        } catch ( Exception ex ) {
            application.log( ex );
            return null;
        }
    }

}
