/*
 * Registers a timeline action that opens a structure editor for a single invoice in the billing
 * area. The action's name is the invoice config's REF, so the action and the view it builds share
 * one identifier. getCaption and createView both read a document link from the reference's
 * instance string. createView loads that document and passes it as the only root of a
 * DocumentStructureEditor, configured with the invoice header, line, block and grouping-position
 * types.
 */
package de.norvovex.modules.groupingPositions;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.DocumentStructureEditor;
import com.cyteto.v20.gui.gui5.views.DocumentStructureEditorConfig;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.projectile.ProjectileAreas;

public class InvoiceStructureEditorAction implements TimelineViewAction {

    public Gui5Ref getName() {
        return InvoiceStructureEditorConfig.REF;
    }

    public String getIcon(ActionString action) {
        return Templates.getGlobalTemplate( "Default", "InvoiceHeader" )
            .getIcon();
    }

    public LocalizeableObject getCaption(Application application, ActionString action) {

        // Starts from the localized word for Structure and appends the document caption only when
        // a reference instance exists. With no action, no ref or no instance, the caption is just
        // that word.
        LocalizedString caption = Loc.name( "Structure" );

        if( action != null && action.getRef() != null && action.getRef().hasInstance() ) {

            try {
                DocumentLink ref = new DocumentLink( action.getRef().getInstance() );
                caption.append( application.getCaption( ref, false ) );
            } catch( MalformedDocumentLinkException e ) {
                caption.append( action.getRef().getInstance() );
            }

        }

        return caption;

    }

    public Area getArea(Areas areas, ActionString action) {
        return ProjectileAreas.getBillingArea();
    }

    public Gui5EnabledView createView(Gui5Application application, Gui5Ref reference) {

        if (reference != null && reference.hasInstance()) {
            try {

                DocumentLink invoiceRef = new DocumentLink(reference.getInstance());
                Document invoice = application.load(invoiceRef);
                // Hands the invoice type names to the shared config base class: the field
                // "Invoice", the header and line templates, and the invoice block and
                // grouping-position document types.
                DocumentStructureEditorConfig config = new InvoiceStructureEditorConfig("Invoice", "InvoiceHeader", "InvoiceLine", DocumentType.INVOICE_BLOCK, DocumentType.INVOICE_GROUPING_POSITION,application);
                return new DocumentStructureEditor(application, config, new Document[]{invoice});

            } catch (MalformedDocumentLinkException e) {
                // Unlike a missing document, a malformed link does not become a message view. It
                // leaves the method as an unchecked exception.
                throw new RuntimeException(e);
            } catch( DataNotFoundException e ) {
                // The document does not exist, so the view shows a not-found message naming
                // InvoiceHeader followed by the requested instance.
                return application.createMessageView(e, Phrase.notFound( Loc.name("InvoiceHeader").append(reference.getInstance())).toString( application ));
            }

        } else {
            // With no instance there is nothing to load, so the view asks the user to select an
            // invoice header.
            return application.createMessageView(Phrase.select( Loc.name("InvoiceHeader")));
        }


    }

}
