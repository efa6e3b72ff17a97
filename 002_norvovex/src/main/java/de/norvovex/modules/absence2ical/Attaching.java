package de.norvovex.modules.absence2ical;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.ValueListImpl;

/**
 * How the iCalendar file goes into the mail: as the text of the mail or as an attached file.
 */
public enum Attaching {

    INLINE,

    ATTACHMENT;


    /**
     * Registers the names as the application's choice list "Attaching"; an existing list is
     * replaced only when replace is true.
     */
    public static void registerCollection( Application application, boolean replace ) {
        CollectionManager collections = application.getCollectionManager();
        // Without replace, a list registered earlier stays as it is, even if it holds other names
        // than the constants.
        if ( replace || !collections.has( "Attaching" ) ) {
            ValueListImpl list = new ValueListImpl();
            for ( Attaching attaching : values() ) {
                // The constant names are the stored choices, so renaming a constant changes the
                // list's values.
                list.add( new Value( attaching.name() ) );
            }
            collections.setCollection( "Attaching", list );
        }
    }
}
