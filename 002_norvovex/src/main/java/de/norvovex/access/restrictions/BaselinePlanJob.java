/*
 * Restriction on PlanJob documents that applies whenever the access context is neither archiving
 * nor dependent, regardless of the document's contents.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class BaselinePlanJob extends AbstractAccessRestriction {

    protected BaselinePlanJob( String documentType ) {
        super( documentType, (byte) 2,
                new LocalizedString( "AccessRestriction", "Disable Fields if is not TopProject" )
        );
    }

    public BaselinePlanJob() {
        this( "PlanJob" );
    }

    @Override
    public boolean applies( Document document, AccessContext accessContext ) {
        // With disabled fixed at true, only the two context checks decide the result; either one
        // being true gives false.
        boolean disabled = true;
        return
                !AccessUtils.isArchiving( accessContext ) &&
                !AccessUtils.isDependentContext( accessContext )
                && disabled;
    }

}
