package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

import de.norvovex.project.EffortShare;

/**
 * Locks detail documents through their linked EffortShare header.
 */
public class ClosedEffortShareDetail extends ClosedEffortShare {

    public ClosedEffortShareDetail() {

        this ( "EffortShareDetail" );

    }


    protected ClosedEffortShareDetail( String DocumentType ) {

        super ( DocumentType );

    }


    public boolean applies( Document document, AccessContext accessContext ) {

        try {

            // get EffortShare header document from the detail document ...
            Document header =
                document.followLink( "EffortShare", false );
            // and check the closed condition for this.
            boolean apply =
                super.applies( header, accessContext );

            String currentState = EffortShare.OPEN;

            if ( ! header.getValue( "EffortState" ).isNull())
                currentState = header.stringValue( "EffortState" );

            // Checked again here so that a closed header restricts the detail even in an archiving
            // context, where the inherited check returns false. A null header state counts as
            // open.
            if ( currentState.equals( EffortShare.CLOSED ) ) {
                    apply = true;
            }

            return apply;

        } catch ( Exception e ) {

            // Something went wrong. Just assumme it is ok to edit the
            // document then.
            return false;

        }

    }

}
