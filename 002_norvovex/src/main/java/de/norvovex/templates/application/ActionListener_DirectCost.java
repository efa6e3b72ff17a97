/*
 * Handles platform action events for direct-cost documents, dispatching on the action command of
 * an event whose source is the document. After creation it fills defaults from the current user
 * and the Projectile configuration. On validity checking it runs the generic validator, keeps net
 * Amount and gross AmountTotal consistent through the linked tax rate, and rejects amount edits on
 * cashed-up entries. Results reach the framework only through the validity stored on the document,
 * since actionPerformed discards the booleans returned by valid and acceptChange.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_DirectCost implements ExtendedActionListener {


    public void actionPerformed( ActionEvent e )
            throws Exception {

        Document document = (Document) e.getSource();

        // Only the commands below are handled; any other command, and BeforeDelete, leave the
        // document unchanged.
        if (e.getActionCommand().equals("AfterCreate")) {

            Application app = document.getApplication();
            Projectile projectile = app.getComponentOfType(
                    Projectile.class
            );

            // With no current user, Employee stays unset instead of failing.
            Document user = projectile.getUser();
            if ( user != null )
                document.setValue( "Employee", new DocumentLink(user) );

            // Stores the current time typed as a date value.
            DateTime date = app.now();
            document.setValue( "Date",
                               new Value(date, Value.TYPE_DATE ) );

            // Tax and currency defaults need the configuration; without it, or without a country,
            // those fields keep whatever value they had.
            ConfigDocument config = projectile.getConfig();
            if ( config != null ) {
                String country = config.getCountry();
                if ( country != null ) {
                    DocumentLink tax =
                            projectile.getTax( country, app.now(), document );
                    if ( tax != null )
                        document.setValue( "ValueAddedTax", tax );
                }
                DocumentLink currency = config.getCurrency();
                if ( currency != null )
                    document.setValue( "Currency", currency );
            }
            // Only documents that have a CashUp field get it reset to false.
            if ( document.hasValue( "CashUp" ) )
                document.setValue( "CashUp",
                                   new Value( false ) );
        } else if (e.getActionCommand().equals("BeforeDelete")) {
        } else if (e.getActionCommand().equals("ValidityChecking")) {
            valid(document);
        } else if (e.getActionCommand().equals("AcceptChange")) {
            acceptChange(document);
        }

    }


    /**
     * Returns true only when neither the generic validator nor the rules here produce a validity
     * object; any non-null validity, whatever its level, makes the result false.
     */
    protected boolean valid( Document document ) {

        Application app = document.getApplication();

        DocumentValidator validator =
                new DocumentValidator();
        DocumentValidity dv = validator.validate( document );

        double amount = document.doubleValue( "Amount" );
        double amountTotal = document.doubleValue( "AmountTotal" );
        double tax = 0;
        Value taxValue = document.getValue( "ValueAddedTax" );
        Value oldTaxValue = document.getValue( "ValueAddedTax" );
        // A missing or unreadable tax link leaves the rate at 0, so net and gross come out equal;
        // the exception goes to the application instead of aborting validation.
        try {
            Document taxDoc =
                    app.getDocument( document.documentLinkValue(
                            "ValueAddedTax"
                    ) );
            if ( taxDoc != null )
                tax = taxDoc.doubleValue( "TaxAmount" );
        } catch ( Exception e ) {
            app.handleException( e );
        }

        double oldAmount = amount;
        double oldAmountTotal = amountTotal;

        // Old values start equal to the current ones, so if reloading fails nothing counts as
        // changed.
        try {
            // compare with the stored version unless the document is new
            if ( document.getState() != 0 ) {
                // Copies the document and reloads the copy to read the stored values without
                // touching the edited one.
                Document olddocument =
                        new DocumentImpl( document );
                olddocument.cloneFrom( document, true, false, false );
                olddocument.reload( );

                oldAmount = olddocument.doubleValue( "Amount" );
                oldAmountTotal =
                        olddocument.doubleValue(
                                "AmountTotal"
                        );
                oldTaxValue =
                        olddocument.getValue( "ValueAddedTax" );
            } else {
                oldAmount = 0;
                oldAmountTotal = 0;
            }
        } catch ( DatastoreException e ) {
            app.log( e );
        }

        boolean amountChanged = (amount != oldAmount);
        boolean amountTotalChanged = (amountTotal != oldAmountTotal);
        boolean taxChanged = !oldTaxValue.compareTo( (byte) 0, taxValue );

        // Net wins when both change: AmountTotal = Amount × (100 + rate) / 100, rounded to 6
        // places, so Amount 100 at rate 19 gives 119. Otherwise an edited gross is converted back,
        // so AmountTotal 119 at rate 19 gives Amount 100.
        if ( amountChanged || taxChanged )
            document.setValue( "AmountTotal",
                               Value.round(( amount * (100 + tax ) ) / 100,
                                                   6 ) );
        else if ( amountTotalChanged || taxChanged )
            document.setValue( "Amount",
                               Value.round(( amountTotal * 100 ) / ( 100 + tax ),
                                                   6 ) );

        // A missing or empty CashUp field counts as not cashed up.
        boolean cashUp = false;
        if ( ( document.getValue( "CashUp" ) != null ) &&
             !document.getValue( "CashUp" ).isNull() )
            cashUp = document.booleanValue( "CashUp" );

        // The change flags compare the user's edits with the stored values, not the recomputation
        // above, so editing either amount on a cashed-up entry is rejected at level 2.
        if ( cashUp &&
             ( amountChanged || amountTotalChanged ) ) {
            String messageAmount =
                    app.getCaption( "Error",
                                    "This direct cost has already been invoiced and may not be altered"
                    );
            if ( dv == null ) {
                dv = new DocumentValidity( document,
                                           (byte) 2,
                                           null );
            } else {
                dv.add( document.getValidity() );
            }
            dv.invalidateField( "Amount",
                                (byte) 2,
                                messageAmount );
        }


        // Whatever acceptChange records is merged in after the rules above.
        acceptChange(document);
        if ( dv == null )
            dv = document.getValidity();
        else
            dv.add( document.getValidity() );

        if ( dv != null ) {
            document.setValidity( dv );
            return false;
        } else
            return true;

    }


    /**
     * Applies no rules of its own: it sets no validity and returns true.
     */
    protected boolean acceptChange( Document document ) {
        DocumentValidity dv = null;

        if ( dv != null ) {
            document.setValidity( dv );
            return false;
        } else
            return true;

    }




}
