/*
 * Restriction on PlanJobPlanning documents that applies in every context that is not archiving and
 * not dependent, independent of the document's values.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class BaselinePlanJobPlanning extends AbstractAccessRestriction {

    protected BaselinePlanJobPlanning( String documentType ) {
        super( documentType, (byte) 2,
                new LocalizedString( "AccessRestriction", "Disable Fields" )
        );
    }

    public BaselinePlanJobPlanning() {
        this( "PlanJobPlanning" );
    }

    @Override
    public boolean applies( Document document, AccessContext accessContext ) {
        // disabled is always true here, so an archiving or a dependent context is the only way to
        // get false.
        boolean disabled = true;
        return
            !AccessUtils.isArchiving( accessContext )
            && !AccessUtils.isDependentContext( accessContext )
            &&
            disabled
        ;
    }

}
