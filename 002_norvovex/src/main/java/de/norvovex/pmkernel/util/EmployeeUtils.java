package de.norvovex.pmkernel.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.DocumentType;

/**
 * Helpers on "Employee" documents.
 */
public class EmployeeUtils {


    /**
     * Initials: the first letter of the first name and of the name, upper case.
     */
    public static String getInitials( Document employee ) {
        return getInitials( employee, 0 );
    }


    /**
     * Variant number index of the initials, to tell apart employees with the same ones: the
     * first letter of the first name and the first index + 1 letters of the name (as far as the
     * name reaches, then the index is appended).
     */
    public static String getInitials( Document employee, int index ) {
        String firstName = employee.stringValue( "FirstName" );
        String name = employee.stringValue( "Name" );
        firstName = firstName == null ? "" : firstName.trim();
        name = name == null ? "" : name.trim();

        StringBuilder initials = new StringBuilder();
        if ( firstName.length() > 0 ) {
            initials.append( firstName.charAt( 0 ) );
        }
        initials.append( name.substring( 0, Math.min( name.length(), index + 1 ) ) );
        if ( index + 1 > name.length() && index > 0 ) {
            initials.append( index );
        }
        return initials.toString().toUpperCase();
    }


    /**
     * Date of the employee's first time tracking, null if there is none.
     */
    public static DateTime getTrackingDocumentsStart( Document employee ) {
        return findTracking( employee, true );
    }


    /**
     * Date of the employee's last time tracking, null if there is none.
     */
    public static DateTime getTrackingDocumentsEnd( Document employee ) {
        return findTracking( employee, false );
    }


    private static DateTime findTracking( Document employee, boolean first ) {
        Application application = employee.getApplication();
        Query query = Query.create( false, DocumentType.TIME_TRACKING );
        query.setSpecialProperty( "MaxResultSize", Value.create( 1 ) );
        query.add( Query.exp( "Employee", "=", Value.create( employee.createDocumentLink() ) ) );
        if ( first ) {
            query.ascend( "Date" );
        }
        else {
            query.descend( "Date" );
        }
        CollectionDocument trackings = application.perform( query, employee.getDatastore() );
        return trackings.getDocumentCount() == 0 ? null : trackings.getDocument( 0 ).dateValue( "Date" );
    }

}
