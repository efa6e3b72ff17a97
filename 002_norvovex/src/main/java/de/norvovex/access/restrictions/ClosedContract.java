/*
 * Marks a Contract as restricted when its Status value reads "Closed" and the Status field carries
 * a true ProtectClosedContracts property. Every other case returns false, including archiving
 * access, a missing Status and any exception while reading the property.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

public class ClosedContract extends AbstractAccessRestriction {

    public ClosedContract() {

        this ( "Contract" );

    }


    protected ClosedContract( String DocumentType ) {

        super(
                DocumentType,
                (byte) 2,
                new LocalizedString (
                        "AccessRestriction",
                        "Closed contract"
                )
        );

    }


    public boolean applies( Document document, AccessContext accessContext ) {

        // Bypass the restriction when the document is used internally
        if ( AccessUtils.isArchiving( accessContext ) ) {

            return false;

        }

        /* If the Contract has already been closed, all data should be considered
         * final and open fields shouldn't be allowed
        */

        String status = "Closed";

        String contractField = "Status";

        if (! document.hasValue(contractField ))
            return false ;

        // Replaces the "Closed" default and serves only as the null guard; the closed test below
        // rereads the field rather than using this variable.
        status = document.stringValue( contractField );
        if (status  == null)
            return false ;

        // Exceptions from getProperty or from the value conversions are swallowed, so the method
        // falls through to the unrestricted result.
        try {

            Value contractCloserField =
                    document.getProperty(
                            contractField, "ProtectClosedContracts");

            // The null and isNull checks must run before booleanValue(). The string comparison is
            // exact, so a differently cased or padded status does not lock the contract.
            if (
                    contractCloserField != null
                            &&  ! contractCloserField.isNull()
                            && contractCloserField.booleanValue() == true
                            && document.stringValue( contractField ).equals( "Closed" )
            ) {

                return true;


            }

        } catch ( Exception e ) {

        }

        return false;

    }

}
