/*
 * Locks an OfficialTravelRequest when TravelChecked holds TravelStatus.CHECKED_AND_CONFIRMED. It
 * is also locked while the status is CHECKING, but only if that field's ProtectWhileChecking
 * property is present and true. Archiving access, a missing or null status and all other states
 * return false.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel2.constants.TravelStatus;

public class ConfirmedOfficialTravel extends AbstractAccessRestriction {

    public ConfirmedOfficialTravel() {

        this ( "OfficialTravelRequest" );

    }


    protected ConfirmedOfficialTravel( String DocumentType ) {

        super(
            DocumentType,
            (byte) 2,
            new LocalizedString (
                    "AccessRestriction",
                    "Paid confirmed"
            )
        );

    }


    public boolean applies( Document document, AccessContext accessContext ) {

        // Bypass the restriction when the document is used internally
        if ( AccessUtils.isArchiving( accessContext ) ) {

            return false;

        }
        if ( ! document.hasValue( "TravelChecked" ) ) {

            return false;

        }

        String status = document.stringValue(
            "TravelChecked" );

        if ( status == null ) {

            return false;

        }

        // Only the CHECKING test trims the value; the confirmed state must match exactly, with no
        // surrounding whitespace.
        if ( status.equals(
            TravelStatus.CHECKED_AND_CONFIRMED.toString() ) ) {

            return true;

        } else if ( status.trim().equals(
            TravelStatus.CHECKING.toString() ) ) {

            // This getProperty call is a null guard for the second fetch below. A missing
            // property, or one that reads false, means the request stays editable while under
            // review.
            if (
                document.getProperty(
                    "TravelChecked", "ProtectWhileChecking"
                ) != null
            ) {

                Value protectWhileInReview = document.getProperty(
                    "TravelChecked", "ProtectWhileChecking" );

                if ( protectWhileInReview.booleanValue() == true ) {

                    return true;

                }

            }

        }

        return false;

    }

}
