package de.norvovex.pmkernel.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.document.CalendarDocument;

/**
 * Finds the working-time calendar ("Calendar" document) of a filiale.
 */
public class CalendarUtils {


    /**
     * The calendar whose field "Filiale" is the given filiale. Where there is none and
     * useDefault is set, the calendar without a filiale (else the first calendar) stands in;
     * otherwise, and where no calendar exists at all, the result is null.
     */
    public static Calendar getCalendar( String filiale, Application application, boolean useDefault ) {

        Query query = Query.create( false, "Calendar" );
        CollectionDocument calendars = application.perform( query, application.getDefaultDatastore() );

        Document fallback = null;
        for ( int i = 0; i < calendars.getDocumentCount(); i++ ) {
            Document calendar = calendars.getDocument( i );
            String calendarFiliale = calendar.stringValue( "Filiale" );
            // An exact filiale match returns at once; a null filiale never matches.
            if ( filiale != null && filiale.equals( calendarFiliale ) ) {
                return new CalendarDocument( calendar );
            }
            // The first calendar is taken, then replaced only by one without a filiale while the
            // current fallback has one. Example: calendars with filiale "X", none, none give the
            // first of the two without one.
            if ( fallback == null || ( calendarFiliale == null || calendarFiliale.length() == 0 )
                    && fallback.stringValue( "Filiale" ) != null
                    && fallback.stringValue( "Filiale" ).length() > 0 ) {
                fallback = calendar;
            }
        }

        // Without useDefault the result is null even when a fallback was found.
        return useDefault && fallback != null ? new CalendarDocument( fallback ) : null;
    }

}
