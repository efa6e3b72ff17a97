package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Base of the frontend listeners of the document views.
 */
public abstract class AbstractFrontendListener extends DefaultViewActionListener {

    /**
     * True if the view's document has been stored (it may have unsaved changes); a new document gets
     * an error on the view asking to save it first.
     */
    protected boolean checkNotNew( View view ) {
        Document document = view.getDocument();
        // A view without a document counts as new. A stored document with pending edits passes.
        if ( document != null && document.getChangeState().isPersistent() ) {
            return true;
        }
        // Callers must stop when this returns false, because the error is already shown.
        view.showError( new LocalizedString( "System", "Please save the new document first" ) );
        return false;
    }

}
