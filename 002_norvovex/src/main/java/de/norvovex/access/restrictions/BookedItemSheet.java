package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Locks an item sheet once its WarehouseStatus has left "open".
 */
public class BookedItemSheet extends AbstractAccessRestriction {

    public BookedItemSheet() {

        this ( "ItemSheet" );

    }


    protected BookedItemSheet( String DocumentType ) {

        super(
                DocumentType,
                (byte) 2,
                new LocalizedString (
                        "AccessRestriction",
                        "Booked item sheet"
                )
        );

    }


    /**
     * Archiving and dependent contexts both bypass the check. A missing or null status leaves the
     * sheet editable. Any other value restricts it, including case variants of "open".
     */
    public boolean applies( Document document, AccessContext accessContext ) {

        // Bypass the restriction when the document is used internally
        if (
           AccessUtils.isArchiving( accessContext )
           || AccessUtils.isDependentContext( accessContext )
        ) {
            return false;
        }

        /* If the ItemsSheet has already gone out of stock, no more transfer
         * items can be added to it.
         */
        if (
            document.hasValue( "WarehouseStatus" )
            && ! document.getValue( "WarehouseStatus" ).isNull()
            && ! document.stringValue( "WarehouseStatus" ).equals( "open" )
        ) {
            return true;
        }

        return false;

    }

}
