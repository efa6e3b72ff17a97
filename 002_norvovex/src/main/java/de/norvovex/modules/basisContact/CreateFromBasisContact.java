/*
 * Dialog that lets a user pick customers for a basis contact and creates one copy contact per
 * picked customer. The constructor runs setup, which installs the layout and builds the dialog
 * document. That document holds a link to the basis contact and a Customers list of the customers
 * still free for it, and setup also wires the Confirm action. confirm reads the selected list
 * entries and creates and saves a copy contact for each one through BasisContactUtils. It then
 * closes the dialog and reports the created contacts in one bubble message.
 */
package de.norvovex.modules.basisContact;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class CreateFromBasisContact extends View {

    public CreateFromBasisContact(Application application, Document document) {
        super(application);

        setCaption(new LocalizedString("BasisContact", "BasisContactDialog"));
        setIcon("handshake");
        setComponentSpacing(2);

        setup(document);
    }

    private void setup(Document document) {

        Document data = getDocument();
        // The view's document is reused as form data, so clearing it first leaves only the fields
        // added below.
        data.clear();

        DocumentLink basisContactLink = document.createDocumentLink();

        //install the dialog layout
        try {
            RapidView rapidView = new RapidView( application, this, "CreateFromBasisContact.rav" );
            rapidView.install( this );
        } catch ( IOException ex ) {
            application.log( ex );
            // Without the layout the dialog cannot be shown, so construction fails here rather
            // than going on with an empty view.
            throw new RuntimeException( "Cannot load rav file: CreateFromBasisContact.rav. Reason: " + ex.getMessage() );
        }

        try{
            //link to the basis contact
            data.addValue( "BasisContact", new Value( Value.TYPE_DOCUMENT_LINK ), false );
            data.setProperty( "BasisContact", "AllowedDocumentType", "Contact" );
            data.setValue( "BasisContact", basisContactLink );

            data.addValue( "Customers", new Value( (byte) 7 ), false );
            data.setProperty( "Customers", "AllowedDocumentType", "Customer" );
            data.setProperty( "Customers", "DefaultType", "DOCUMENT_LINK");

            // List actions other than paste, invert and list tag are hidden, so the list offers
            // only the candidate customers filled in below.
            data.setProperty( "Customers", "ShowNew", new Value( false ) );
            data.setProperty( "Customers", "ShowCut", new Value( false ) );
            data.setProperty( "Customers", "ShowFind", new Value( false ) );
            data.setProperty( "Customers", "ShowPrint", new Value( false ) );
            data.setProperty( "Customers", "ShowReport", new Value( false ) );
            data.setProperty( "Customers", "ShowNavigator", new Value( false ) );
            data.setProperty( "Customers", "ShowRemove", new Value( false ) );
            data.setProperty( "Customers", "ShowCopy", new Value( false ) );

            //leave some other flags visible
            data.setProperty( "Customers", "ShowPaste", new Value( true ) );
            data.setProperty( "Customers", "ShowInvert", new Value( true ) );
            data.setProperty( "Customers", "ShowListTag", new Value( true ) );
            //set the column configuration from the basisContact document
            Value columnsTemplate = document.getProperty( "ColumnConfig_BasisCustomersList" );
            // The column layout comes from the basis contact's ColumnConfig_BasisCustomersList
            // property, so it can differ per basis contact.
            data.setProperty( "Customers", "ColumnConfig", columnsTemplate );

            // Customers that already have a copy of this basis contact, and the basis contact's
            // own customer, are not offered.
            data.setValue( "Customers", BasisContactUtils.getCustomers(application, basisContactLink).getCollection() );

        } catch (DuplicateValueException ex) {
            // If a field already exists, the rest of this block is skipped and the error is only
            // logged.
            application.log(ex);
        }

        setActionListener(
                new ExtendedActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent actionEvent) throws Exception {

                        Document document = CreateFromBasisContact.this.getDocument();
                        View view = (View) actionEvent.getSource();
                        String action = actionEvent.getActionCommand();

                        // Only the Confirm command is handled; any other command passes without
                        // effect.
                        if (action.equals("Confirm")) {
                            // This checks only that the list has a value; confirm then checks
                            // whether any entry is actually selected.
                            if(J.notNull(document.getValue("Customers"))) {
                                confirm(view);
                            }else{
                                String message = application.getCaption("Error", "Please select at least one entry");
                                view.showDialog(new ViewDialog((byte) 2, message, null));
                            }
                        }
                    }
                });
    }

    /**
     * Creates one saved copy contact per selected customer, and nothing at all when no entry is
     * selected. A missing or unreadable basis contact or customer stops the loop and is only
     * logged. The copies made so far stay saved and the dialog stays open.
     */
    public void confirm(View view) {
        Document document = view.getDocument();
        ValueList selected = new ValueList();
        try {
            Document basisContact = document.followLink("BasisContact");



            ValueList entries = document.collectionValue("Customers");
            int size;
            String contactsMessage = "";
            for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
                // Only entries marked as selected are used, not every customer in the list.
                if (entries.isSelected(entryIndex)) {
                    selected.add(entries.get(entryIndex));
                }
            }

            if (selected.size() == 0) {
                String message = application.getCaption("Error", "Please select at least one entry");
                view.showDialog(new ViewDialog((byte) 2, message, null));
                return;
            }

            size = selected.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    DocumentLink selectedEntryLink = selected.get(i).documentLinkValue();
                    Document selectedEntryDocument = application.load(selectedEntryLink);

                    //Instanziere neues zielkontaktdokument
                    Document copyContact = BasisContactUtils.createCopyContact(
                            application, basisContact, selectedEntryDocument, true);
                    
                    contactsMessage = addToMessage(i, size, contactsMessage, copyContact);
                }
                // The dialog closes only after every copy has been created and saved.
                view.close();
                String message = application.getCaption("Application", "Created documents");
                application.bubble(message + ":\n" + contactsMessage);
            } else {
                String message = application.getCaption("Error", "Please select at least one entry");
                view.showDialog(new ViewDialog((byte) 2, message, null));
            }
        } catch (DataNotFoundException ex) {
            application.log(ex);
        } catch (AccessException e) {
            application.log(e);
        }
    }

    public void cancel(View view) {
        view.close();
    }

    /**
     * Builds the report text one contact at a time, putting a line break after each description
     * except the last. Example: with three copies A, B and C, the text grows from A to A and B and
     * then to all three on separate lines with no trailing break. With a single copy, it is just
     * that copy's description.
     */
    private String addToMessage(int i, int size, String projects, Document selectedEntryDocument) {
        if (size == 1)
            projects = selectedEntryDocument.getDescription();
        else {
            if (size == (i + 1)) //last entry, no line break
                projects += selectedEntryDocument.getDescription();
            else
                projects += selectedEntryDocument.getDescription() + "\n";
        }
        return projects;
    }
}
