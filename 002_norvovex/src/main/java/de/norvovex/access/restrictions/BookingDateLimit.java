/*
 * Restricts a document of the configured type once its ValidDate is no later than one day past the
 * application's local current day. Documents without a non-null ValidDate are never restricted.
 * accessContext is not consulted, so the rule also holds while archiving.
 */
package de.norvovex.access.restrictions;

import java.util.Calendar;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

public class BookingDateLimit extends AbstractAccessRestriction {

    public BookingDateLimit() {

        this ( "BookingDateLimit" );

    }


    protected BookingDateLimit( String DocumentType ) {

        super(
                DocumentType,
                (byte) 2,
                new LocalizedString (
                        "AccessRestriction",
                        "Booking Date Limit"
                )
        );

    }


    public boolean applies( Document document, AccessContext accessContext ) {

        Application application = document.getApplication();

        boolean applies = false;

        if (
            document.hasValue( "ValidDate" )
            && ! document.getValue( "ValidDate" ).isNull()
        ) {
            // Example: if today() yields day N, adding one DAY_OF_MONTH gives day N+1, so a
            // ValidDate on day N+1 or earlier compares as <= 0 and applies, while day N+2 does
            // not.
            DateTime nextDay = application.getLocalTime().today();

            nextDay.add( Calendar.DAY_OF_MONTH, 1 );

            DateTime documentDate =
                document.dateValue( "ValidDate" );

            if ( documentDate.compareTo( nextDay ) <= 0 ) {
                applies = true;
            }

        }

        return applies;

    }

}
