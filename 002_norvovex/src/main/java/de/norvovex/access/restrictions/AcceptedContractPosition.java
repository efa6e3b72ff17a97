/*
 * Applies the contract status rule to a ContractPosition by checking the Contract document it
 * links to.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

public class AcceptedContractPosition extends AcceptedContract {
    protected AcceptedContractPosition( String documentType ) {
        super( documentType );
    }

    public AcceptedContractPosition() {
        this( "ContractPosition" );
    }

    @Override
    public boolean applies( Document document, AccessContext accessContext ) {
        try {
            // Following the link or running the inherited check may throw. Any such exception
            // means the restriction does not apply.
            final Document contractDoc = document.followLink( "Contract", false );
            return super.applies( contractDoc, accessContext );
        }
        catch ( final Exception e ) {
            return false;
        }
    }
}
