/*
 * Restricts Travel documents marked paid, outside archiving; PaidDrive and PaidReceipt reuse this
 * check on a linked Travel document.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class PaidTravel extends AbstractAccessRestriction {

    public PaidTravel() {

        this( "Travel" );
    }


    protected PaidTravel( String documentType ) {

        super( documentType, (byte) 2, new LocalizedString( "AccessRestriction", "Paid travel" ) );
    }


    public boolean applies( Document document, AccessContext context ) {

        if( AccessUtils.isArchiving( context ) )
            return false;


        // A missing TravelPaid field and a null string value both leave the restriction off.
        if( !document.hasValue( "TravelPaid" ) )
            return false;

        String string = document.stringValue( "TravelPaid" );

        if( string == null )
            return false;


        // The comparison is exact and case-sensitive, so a value such as "Paid" does not restrict.
        if( string.equals( "paid" ) )
            return true;

        return false;
    }

} // PaidTravel
