/*
 * Runtime inconsistency raised when a document field holds a link that cannot be resolved. It
 * comes in three forms: a single link field, one entry of a collection field by index, or an
 * explicitly given link. Each constructor builds a plain message at once. getLocalizedMessage
 * instead re-reads the document when called and picks its template by which of index and link are
 * set.
 */
package de.norvovex.pmkernel.exceptions;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizedString;

public class BrokenLinkException extends InconsistencyException {

    private Document document;
    private String field;


    public BrokenLinkException( Document document, String field ) {
        // Appends the field's link value as read from the document at construction time.
        super( "Broken link: " + document + ( " " + field + " " + document.documentLinkValue( field ) ) );
        this.document = document;
        this.field = field;
    }

    /**
     * Index form: the index must be valid for the field's collection, because the element is read
     * both here and in getLocalizedMessage.
     */
    public BrokenLinkException( Document document, String field, int index ) {
        super( "Broken link: " + document + " " + field + " " + index + ": " +
                document.collectionValue( field ).get( index ) );
        this.document = document;
        this.field = field;
        this.index = index;
    }

    public BrokenLinkException( Document document, String field, DocumentLink link ) {
        super( "Broken link: " + document + " " + field + ": " + link );
        this.document = document;
        this.field = field;
        this.link = link;
    }

    public Document getDocument() {
        return document;
    }

    public String getField() {
        return field;
    }

    /**
     * Though declared after the constructors, these initializers run before every constructor
     * body, so -1 and null mark the forms that do not set them.
     */
    private int index = -1;
    private DocumentLink link;

    public int getIndex() {
        return index;
    }

    public DocumentLink getLink() {
        return link;
    }

    public String getLocalizedMessage( Application application ) {
        // Index -1 without a link marks the single-field form; it reads the field's link value for
        // the link text.
        if( index == -1 && link == null ) {
            return new LocalizedString( "Error", "Invalid document link: Document '$0' Field '$1' Link '$2'",
                    document.getDisplayName(), document.getCaption( field ),
                    "" + document.documentLinkValue( field ) ).toString( application );
        } else if( link != null ) {
            // Reached for the link form, which keeps index at -1.
            return new LocalizedString( "Error", "Invalid document link: Document '$0' Field '$1' Link '$2'",
                    document.getDisplayName(), document.getCaption( field ),
                    link.toString() ).toString( application );
        } else {
            return new LocalizedString( "Error", "Invalid document link: Document '$0' Field '$1' Index '$2' Link '$3'",
                    document.getDisplayName(), document.getCaption( field ), "" + index,
                    document.collectionValue( field ).get( index ).toString() ).toString( application );
        }
    }
}
