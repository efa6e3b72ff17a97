/*
 * Locks an EmployeeContract that has an Occupation value once its change state is neither New nor
 * NeedInsert. Archiving and dependent contexts skip the restriction, so internal processing can
 * still modify the contract.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class EmployeeContractAfterSave extends AbstractAccessRestriction {


    public EmployeeContractAfterSave() {

        this ( "EmployeeContract" );

    }


    protected EmployeeContractAfterSave( String DocumentType ) {

        super(
                DocumentType,
                (byte) 2,
                new LocalizedString (
                        "AccessRestriction",
                        "Disable Fields if EmployeeContract is not new"
                )
        );

    }


    public boolean applies( Document document, AccessContext accessContext ) {

        // Bypass the restriction when the document is used internally
        if ( AccessUtils.isArchiving( accessContext ) ) {

            return false;

        }
        // Returning false here, as in the archiving case, keeps access made through another
        // document's processing from being blocked.
        if ( AccessUtils.isDependentContext( accessContext )) {
            return false;

        }

        boolean restrict = false;

        // New and NeedInsert both count as not yet stored. For example, a freshly created contract
        // with an Occupation stays editable, while the same contract in any other change state is
        // locked. Without an Occupation value it is never locked.
        if(
                document.hasValue( "Occupation" )
                && !document.getChangeState().equals(ChangeState.New)
                && !document.getChangeState().equals(ChangeState.NeedInsert)
        )
        {
            restrict = true;
        }
        return restrict;

    }

}
