/*
 * Access restriction on Contract documents that applies once the contract's status is ACCEPTED or
 * CLOSED.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.ContractStatus;

public class AcceptedContract extends AbstractAccessRestriction {

    protected AcceptedContract( String documentType ) {
        // The byte 2 goes unchanged to the base restriction, and the payment-plan and
        // contract-position subclasses inherit the same value through this constructor.
        super( documentType, (byte) 2,
               new LocalizedString( "AccessRestriction", "Accpeted contract" )
        );
    }

    public AcceptedContract() {
        this( "Contract" );
    }

    public boolean applies( Document document, AccessContext accessContext ) {
        // In an archiving context the restriction never applies.
        if ( AccessUtils.isArchiving( accessContext ) ) {
            return false;
        }
        // The NO_CONTRACT default is replaced before it is ever read. A document with no
        // ContractStatus value, or a null one, is not restricted.
        String status = ContractStatus.NO_CONTRACT.toString(); String name;
        name = "ContractStatus";
        if ( !document.hasValue( name ) ) {
            return false;
        }
        status = document.stringValue( name );
        if ( status == null ) {
            return false;
        }
        try {
            ContractStatus contractStatus = ContractStatus.forName( status );
            // A stored status naming ACCEPTED returns true, and so does CLOSED. NO_CONTRACT or any
            // other status returns false.
            return contractStatus == ContractStatus.ACCEPTED || contractStatus == ContractStatus.CLOSED;
        }
        catch ( ClassNotFoundException ex ) {
            //  that should not be possible
            return false;
        }

    }

}
