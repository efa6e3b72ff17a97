/*
 * A tree row view that disables a field when the config's per-type column rules forbid editing it
 * for this row's document, and otherwise uses the standard view's check.
 */
package de.norvovex.modules.groupingPositions;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;

public class DocumentStructureEditorRow extends Gui5StandardView {

    private AbstractDocumentStructureEditorConfig config;

    public DocumentStructureEditorRow(Document document, AbstractDocumentStructureEditorConfig config) {
        super(document);
        this.config = config;
    }

    @Override
    public boolean isFieldEnabled(String name) {
        if (config != null && !config.isEditable(getDocument(), name)) {
            return false;
        }
        return super.isFieldEnabled(name);
    }

}
