/*
 * Configures a tree editor over a four-level structure: a header document holding blocks, grouping
 * positions and lines in collection fields named after each type plus "s". Columns come from the
 * document templates, then captions, visibility and editability are refined by an optional view
 * config document set through setViewConfig; without one, every column is visible and editable.
 * getChildrenList filters the header's collections so that each item appears only under its
 * nearest parent, and setBackLinks rewrites those parent links when an item is placed. The shared
 * number generator carries state across a save: beforeEntrySave numbers an entry from its parent,
 * afterEntryChildrenSave advances the counter for that entry's level, and afterSave resets it.
 */
package de.norvovex.modules.groupingPositions;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.views.DocumentStructureEditorConfig;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class AbstractDocumentStructureEditorConfig implements DocumentStructureEditorConfig {

    /**
     * These hold document type names; a parent's collection of a type is the type name plus "s",
     * and headerField is the field on each child that links back to the header.
     */
    protected String headerField, headerType, blockType, groupingPositionType,
            lineType;
    private StructureEditorNumberGenerator numberGenerator;
    private Comparator<Value> comparator;
    private List<String> createableDocumentTypes;
    private CollectionDocument viewConfigs;
    private ViewConfig viewConfig;
    private Application application;

    public AbstractDocumentStructureEditorConfig(String headerField,
            String headerType, String lineType, String blockType,
            String groupingPositionType, Application application) {

        this.headerField = headerField;
        this.headerType = headerType;
        this.lineType = lineType;
        this.blockType = blockType;
        this.groupingPositionType = groupingPositionType;
        this.application = application;
        numberGenerator = new StructureEditorNumberGenerator(headerType,
                blockType, groupingPositionType, lineType);
        comparator = new StructureEditorValueComparator(application,
                blockType, groupingPositionType, lineType);
    }

    @Override
    public String getUserPrefPrefix() {
        // For a headerType of "Quote", the result is "projectile.QuoteStructureEditor.".
        return "projectile."+headerType+"StructureEditor.";
    }

    @Override
    public String getStateId(String viewConfig) {
        // For a headerType of "Quote" and a viewConfig of "7", the result is
        // "gui_tree_structureeditor_Quote_7"; a null viewConfig leaves off the suffix.
        String stateId = "gui_tree_structureeditor_" + headerType;
        if (viewConfig != null) {
            stateId = stateId + "_" + viewConfig;
        }
        return stateId;
    }

    @Override
    public String getIcon() {
        return Templates.getTemplate(application,
                "Default", headerType).getIcon();
    }

    @Override
    public List<String> getCreateableDocumentTypes() {

        // The list is built once and cached, so later changes to the template's field visibility
        // are not picked up. Lines are never offered here; blocks and grouping positions are
        // offered only while the header template shows their collection field.
        if (createableDocumentTypes == null) {
            DocumentTemplate template = Templates.getTemplate(
                    application, "Default", headerType);
            createableDocumentTypes = new ArrayList<>();
            if (template.getField(blockType + "s").isVisible()) {
                createableDocumentTypes.add(blockType);
            }
            if (template.getField(groupingPositionType + "s").isVisible()) {
                createableDocumentTypes.add(groupingPositionType);
            }
        }
        return createableDocumentTypes;
    }

    @Override
    public List<String> getDocumentTypes() {
        // The order matters: getColumnConfig takes a column's field from the first template in
        // this order that defines it, so header fields win over line, block and grouping position
        // fields.
        List<String> documentTypes = new ArrayList<>();
        documentTypes.add(headerType);
        documentTypes.add(lineType);
        documentTypes.add(blockType);
        documentTypes.add(groupingPositionType);
        return documentTypes;
    }

    @Override
    public SimpleColumnConfig getColumnConfig(Application application,
            boolean editable) {
        SimpleColumnConfig columnConfig = new SimpleColumnConfig(application);

        List<String> documentTypes = getDocumentTypes();

        List<DocumentTemplate> templates = new ArrayList<>(documentTypes.size());
        ValueFormatContainer valueFormatContainer = application
                .getComponentOfType(ValueFormatContainer.class);
        for (String documentType : documentTypes) {
            templates.add(application.getTemplate(documentType));
        }

        for (String name: getColumnNames()) {

            // first template of the document types that knows the column
            DocumentTemplate template = null;
            DocumentField field = null;
            // The loop stops at the first template that knows the field; if no template knows it,
            // field stays null and the column is skipped.
            for (int i = 0; (field == null) && (i<templates.size()); i++) {
                template = templates.get(i);
                field = template.getField(name);
            }
            if (field != null) {
                ListColumn column = null;
                ValueBasedFormats formats = valueFormatContainer.getVisualFormat(
                        application, template, name);
                column = new ListColumn(name,
                        getCaption(name), null, field, formats,
                        ColumnType.VALUE, null, false,
                        EditorType.forField(field, true), null);

                column.setVisible(isVisible(name));
                // The column is enabled only when the caller asks for editing and the view config
                // does not mark it read-only; per-row type rules are applied separately by
                // isEditable(Document, String).
                column.setEnabled(editable && isEditable(name));
                columnConfig.add(column);
            }
        }
        return columnConfig;

    }

    @Override
    public CollectionDocument getViewConfigs(Application application) {
        // The result is cached for the life of this config. It loads DocumentStructureEditor
        // documents from the Clients datastore whose Type equals headerType, sorted by Id in
        // ascending order.
        if (viewConfigs == null) {
            Query query = Query.create (false, "DocumentStructureEditor");
            query.setDatastore("Clients");
            query.sort("Id", true);
            query.add (Query.exp("Type", "=", new Value(headerType)));
            viewConfigs = application.perform (query);
        }
        return viewConfigs;
    }

    public Document getViewConfig() {
        if (viewConfig != null) {
            return viewConfig.getConfigDocument();
        }
        return null;
    }

    public void setViewConfig(Document viewConfig) {
        this.viewConfig = new ViewConfig(viewConfig);
    }

    public Map<String, ViewConfig.Column> getColumns() {
        if (viewConfig != null) {
            return viewConfig.getColumns();
        }
        return null;
    }

    @Override
    public LocalizeableObject getCaption(String column) {
        // The view config's caption is used when the column has one; otherwise the column name
        // itself becomes the caption.
        String caption = null;
        if (viewConfig != null) {
            ViewConfig.Column c = viewConfig.getColumn(column);
            caption = c != null ? c.caption : null;
            if (caption != null) {
                return Loc.name(caption);
            }
        }
        return Loc.name(column);
    }

    public boolean isVisible(String column) {
        boolean visible = true;
        if (viewConfig != null) {
            ViewConfig.Column c = viewConfig.getColumn(column);
            // A column with no entry in the view config stays visible; only an explicit hidden
            // flag hides it.
            visible = c == null || !c.hidden;
        }
        return visible;
    }

    public boolean isEditable(String column) {
        boolean editable = true;
        if (viewConfig != null) {
            ViewConfig.Column c = viewConfig.getColumn(column);
            editable = c == null || c.editable;
        }
        return editable;
    }

    @Override
    public boolean isEditable(Document row, String column) {
        boolean editable = true;
        if (viewConfig != null) {
            // The row's document type selects which of the column's per-type editable flags
            // applies.
            editable = isEditable(row.getType(), viewConfig.getColumn(column));
        }
        return editable;
    }

    private boolean isEditable(String type, ViewConfig.Column column) {
        if (column != null) {
            if (type.equals(headerType)) {
                return column.editableHead;
            } else if (type.equals(blockType)) {
                return column.editableBlock;
            } else if (type.equals(groupingPositionType)) {
                return column.editableGroupingPosition;
            } else if (type.equals(lineType)) {
                return column.editableLine;
            }
        }
        // Types other than the four known ones, and columns that have no view config entry, count
        // as editable.
        return true;
    }

    /**
     * An entry without a parent, such as the header itself, gets no number.
     */
    public void beforeEntrySave(Gui5EnabledView entry, Gui5EnabledView parent) {
        if (parent != null) {
            numberGenerator.updateNumber(entry.getDocument(),
                    parent.getDocument());
        }
    }

    public void afterEntryChildrenSave(Gui5EnabledView entry,
            Gui5EnabledView parent) {
        // Block counters reset the position and sub-position counts, so numbering restarts for the
        // next block. A grouping position resets only the sub-position count. A line counts as a
        // sub-position under a grouping position and as a position anywhere else, so lines need a
        // non-null parent here.
        String type = entry.getDocument().getType();
        if (type.equals(blockType)) {
            numberGenerator.nextBlockNumber();
            numberGenerator.resetPositionNumber();
            numberGenerator.resetSubPositionNumber();
        } else if (type.equals(groupingPositionType)) {
            numberGenerator.nextPositionNumber();
            numberGenerator.resetSubPositionNumber();
        } else if (type.equals(lineType)) {
            String parentType = parent.getDocument().getType();
            if (parentType.equals(groupingPositionType)) {
                numberGenerator.nextSubPositionNumber();
            } else {
                numberGenerator.nextPositionNumber();
            }
        }
    }

    public void afterSave() {
        numberGenerator.reset();
    }

    @Override
    public Comparator<Value> getComparator() {
        return comparator;
    }

    @Override
    public boolean isRemovable(Gui5EnabledView view) {
        // Lines cannot be removed from the tree; every other type can.
        return !view.getDocument().getType().equals(lineType);
    }

    public List<String> getChildFields(String type) {
        List<String> fields = new ArrayList<>();
        // A header exposes all three collections. Blocks and grouping positions expose only their
        // lines collection, which under a block also holds grouping positions. Any other type gets
        // an empty list.
        if (type.equals(headerType)) {
            fields.add(blockType + "s");
            fields.add(groupingPositionType + "s");
            fields.add(lineType + "s");
        } else if (type.equals(blockType) || type.equals(groupingPositionType)) {
            fields.add(lineType + "s");
        }
        return fields;
    }

    /**
     * For a block parent and a grouping position child, the result is lineType + "s", so grouping
     * positions inside a block live in the block's lines collection. Under a header, the result is
     * the child type plus "s". Any other pairing returns null.
     */
    public String getCollectionField(String parentType, String type) {
        if (parentType == null) {
            return null;
        }
        if (parentType.equals(headerType)) {
            return type + "s";
        } else if (parentType.equals(blockType) && (type.equals(groupingPositionType) || type.equals(lineType))) {
            return lineType + "s";
        } else if (parentType.equals(groupingPositionType) && type.equals(lineType)) {
            return lineType + "s";
        } else {
            return null;
        }
    }

    public ValueList getChildrenList(Document document, String fieldName) {
        if (document.getType().equals(headerType)) {
            Application application = document.getApplication();
            // Blocks exist only on the header, so their collection is returned unfiltered.
            if (fieldName.equals(blockType + "s")) {
                return document.collectionValue(fieldName);
            } else if (fieldName.equals(groupingPositionType + "s")) {
                // only positions that are not inside a block
                ValueList children = new ValueList();
                for (Value positionValue : document.collectionValue(fieldName)) {
                    DocumentLink link = positionValue.documentLinkValue();
                    // An already loaded document is used directly; otherwise it is fetched, and
                    // entries that fail to load are dropped from the result.
                    Document position = link.checkDocument();
                    if (position == null) {
                        try {
                            position = application.getDocument(link);
                        } catch (BsmException ex) {
                            continue;
                        }
                    }
                    // The header's collection holds every grouping position; those with a block
                    // link are left out here because they are shown under their block.
                    if (position.getValue(blockType).isNull()) {
                        children.add(position);
                    }
                }
                return children;
            } else if (fieldName.equals(lineType + "s")) {
                // only lines that are neither inside a block nor a grouping position
                ValueList children = new ValueList();
                for (Value positionValue : document.collectionValue(fieldName)) {
                    DocumentLink link = positionValue.documentLinkValue();
                    Document position = link.checkDocument();
                    if (position == null) {
                        try {
                            position = application.getDocument(link);
                        } catch (BsmException ex) {
                            continue;
                        }
                    }
                    // Both links must be empty; a line with either link is shown under that block
                    // or grouping position instead.
                    if (position.getValue(blockType).isNull()
                            && position.getValue(groupingPositionType).isNull()) {
                        children.add(position);
                    }
                }
                return children;
            } else {
                return document.collectionValue(fieldName);
            }
        }
        return document.collectionValue(fieldName);
    }

    /**
     * The block and grouping position links are cleared or set from the new parent, so that
     * getChildrenList shows the item in the right place. A line placed under a grouping position
     * gets an empty block link, even when that position sits inside a block. The header field is
     * always set to topDocument; if the document or parent is null, nothing changes.
     */
    public void setBackLinks(Document document, Document parent,
            Value topDocument) {
        if (document == null || parent == null) {
            return;
        }
        String parentType = parent.getType();
        String docType = document.getType();
        if (docType.equals(lineType)) {
            if (parentType.equals(headerType)) {
                document.setValue(blockType, new Value(Value.TYPE_DOCUMENT_LINK));
                document.setValue(groupingPositionType, new Value(Value.TYPE_DOCUMENT_LINK));
            } else if (parentType.equals(blockType)) {
                document.setValue(blockType, new Value(parent));
                document.setValue(groupingPositionType, new Value(Value.TYPE_DOCUMENT_LINK));
            } else if (parentType.equals(groupingPositionType)) {
                document.setValue(blockType, new Value(Value.TYPE_DOCUMENT_LINK));
                document.setValue(groupingPositionType, new Value(parent));
            }
        } else if (docType.equals(groupingPositionType)) {
            if (parentType.equals(headerType)) {
                document.setValue(blockType, new Value(Value.TYPE_DOCUMENT_LINK));
            } else if (parentType.equals(blockType)) {
                document.setValue(blockType, new Value(parent));
            }
        }
        document.setValue(headerField, topDocument);
    }

    public boolean isDocumentTypeAllowed(Document parent, String field, String type) {
        // If the field names an allowed type, the type must match it exactly. With no allowed
        // type, only a block's lines collection accepts anything, and it takes both grouping
        // positions and lines.
        String allowed = parent.getField(field).getAllowedDocumentType();
        if (allowed == null) {
            return J.equal(parent.getType(), blockType) && field.equals(
                    lineType + "s") && (type.equals(groupingPositionType)
                    || type.equals(lineType));
        } else {
            return J.equal(allowed, type);
        }
        
    }

    @Override
    public Gui5StandardView createView(Document document) {
        // Each row keeps this config, so its field enabling can check the per-type column rules.
        return new DocumentStructureEditorRow(document, this);
    }

    @Override
    public boolean isEditable(Document currentDocument) {
        // Whole-document editing is never restricted here; restrictions apply per field through
        // isEditable(Document, String).
        return true;
    }

}
