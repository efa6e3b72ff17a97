/*
 * Locks a ForeignInvoiceLine once its DocumentChecked status is CHECKED_AND_CONFIRMED. It is also
 * locked while the status is CHECKING and the DocumentChecked field's ProtectWhileChecking
 * property is true. Archiving access, an absent or null status and any other status leave it
 * editable.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel2.constants.DocumentStatus;

public class ConfirmedForeignInvoiceLine extends AbstractAccessRestriction {

    public ConfirmedForeignInvoiceLine() {

        this ( "ForeignInvoiceLine" );

    }


    protected ConfirmedForeignInvoiceLine( String DocumentType ) {

        super(
            DocumentType,
            (byte) 2,
            new LocalizedString (
                "AccessRestriction",
                "Document confirmed"
            )
        );

    }


    public boolean applies( Document document, AccessContext accessContext ) {

        // Bypass the restriction when the document is used internally
        if ( AccessUtils.isArchiving( accessContext ) ) {

            return false;

        }

        if ( ! document.hasValue( "DocumentChecked" ) ) {

            return false;

        }

        String status = document.stringValue(
            "DocumentChecked" );

        if ( status == null ) {

            return false;

        }

        // The confirmed comparison uses the raw value, while the checking comparison trims it
        // first, so surrounding whitespace only prevents a match in the confirmed case.
        if ( status.equals(
            DocumentStatus.CHECKED_AND_CONFIRMED.toString() ) ) {

            return true;

        } else if ( status.trim().equals(
            DocumentStatus.CHECKING.toString() ) ) {

            // The property is fetched twice. The first call only guards against null before
            // booleanValue() is read from the second result; without a property the line stays
            // editable during review.
            if (
                document.getProperty(
                    "DocumentChecked", "ProtectWhileChecking"
                ) != null
            ) {

                Value protectWhileInReview = document.getProperty(
                    "DocumentChecked", "ProtectWhileChecking" );

                if ( protectWhileInReview.booleanValue() == true ) {

                    return true;

                }

            }

        }

        return false;

    }

}
