package de.norvovex.modules.absence2ical;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.ValueListImpl;

/**
 * What the export does when an exported document is deleted: nothing, or send a cancel (with the
 * delete method and delete subject of the config).
 */
public enum DeleteAction {

    Ignore,

    Cancel;


    /**
     * Registers the names as the application's choice list "DeleteAction"; an existing list is
     * replaced only when replace is true.
     */
    public static void registerCollection( Application application, boolean replace ) {
        CollectionManager collections = application.getCollectionManager();
        // Without replace, a list registered earlier stays as it is, even if it holds other names
        // than the constants.
        if ( replace || !collections.has( "DeleteAction" ) ) {
            ValueListImpl list = new ValueListImpl();
            for ( DeleteAction action : values() ) {
                // The constant names are the stored choices, so renaming a constant changes the
                // list's values.
                list.add( new Value( action.name() ) );
            }
            collections.setCollection( "DeleteAction", list );
        }
    }
}
