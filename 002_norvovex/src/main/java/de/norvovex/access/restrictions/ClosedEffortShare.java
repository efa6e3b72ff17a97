/*
 * Restricts an EffortShare document whose EffortState string equals EffortShare.CLOSED, except
 * while archiving. A subclass in the same package runs this check on a linked header document.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.project.EffortShare;

public class ClosedEffortShare extends AbstractAccessRestriction {

    public ClosedEffortShare() {

        this ( "EffortShare" );

    }


    protected ClosedEffortShare( String DocumentType ) {

        super(
                DocumentType,
                (byte) 2,
                new LocalizedString (
                        "AccessRestriction",
                        "Closed effort share"
                )
        );

    }


    public boolean applies( Document document, AccessContext accessContext ) {

        // Bypass the restriction when the document is used internally
        if ( AccessUtils.isArchiving( accessContext ) ) {

            return false;

        }

        // The null check comes before equals, so an unset EffortState returns false instead of
        // throwing.
        String state = document.stringValue("EffortState");

        if ( state == null ) {

                return false;

        }

        return state.equals( EffortShare.CLOSED );

    }

}
