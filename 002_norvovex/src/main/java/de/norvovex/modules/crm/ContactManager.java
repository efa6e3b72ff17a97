/*
 * Shows a three-level hierarchy of customers, their contacts and those contacts' actions, rooted
 * at one customer document. showFor builds the manager and displays its view; the private
 * constructor loads the layouts and assembles the level configuration.
 */
package de.norvovex.modules.crm;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.hierarchic.HierarchyConfig;
import com.cyteto.v20.gui.layouts.hierarchic.HierarchyLevel;
import com.cyteto.v20.gui.layouts.hierarchic.HierarchyView;
import com.cyteto.v20.locale.LocalizedString;

public class ContactManager {

    private View view;

    /**
     * Only showing the view is guarded; an exception there is displayed through the application
     * instead of being thrown, while errors during construction still propagate.
     */
    public static void showFor( Document customerDocument ) {
        Application application = customerDocument.getApplication();
        ContactManager manager = new ContactManager( customerDocument );
        try {
            application.show( manager.getView() );
        }
        catch( Exception ex ) {
            application.show( ex );
        }
    }

    private ContactManager( Document customerDocument ) {
        Application application = customerDocument.getApplication();

        HierarchyConfig config = new HierarchyConfig();

        // Layouts use the ContactManagerLayouts datastore with the contactManagerLayouts template
        // path.
        Datastore layouts = LayoutUtils.getLayouts( application,
                "ContactManagerLayouts", "config/templates/contactManagerLayouts"  );
        Document customer = LayoutUtils.getLayout( layouts, "Customer" );
        Document contact = LayoutUtils.getLayout( layouts, "Contact" );
        Document action = LayoutUtils.getLayout( layouts, "Action" );

        // The top level has a fixed localized caption and no list field, unlike the two child
        // levels.
        LocalizedString listCaption = new LocalizedString( "Document", "Customers" );
        HierarchyLevel level = new HierarchyLevel( customer, listCaption );
        config.add( level );

        // Child levels take their captions from the Customer and Contact template fields and list
        // documents through those fields: contacts sorted by ContactName ascending, actions by
        // Date descending.
        listCaption = application.getTemplate("Customer").getField( "Contacts" ).getCaption();
        String listField = "Contacts";
        String listColumns = "Gender, ContactName ASC, ContactFirstName";
        level = new HierarchyLevel( contact, listCaption, listField, listColumns );
        config.add( level );

        listCaption = application.getTemplate("Contact").getField( "Actions" ).getCaption();
        listField = "Actions";
        listColumns = "Date DESC, ToDo";
        level = new HierarchyLevel( action, listCaption, listField, listColumns );
        config.add( level );

        config.setDisplayName( new LocalizedString( "Document", "Contact manager" ) );

        view = new HierarchyView(
                customerDocument.getApplication(), customerDocument, config );
    }

    public View getView() {
        return view;
    }

}
