/*
 * Supplies the invoice variant of the structure editor configuration: four fixed columns, only the
 * description column editable, and no background color.
 */
package de.norvovex.modules.groupingPositions;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class InvoiceStructureEditorConfig extends AbstractDocumentStructureEditorConfig {


    public static final Gui5Ref REF = new Gui5Ref("InvoiceStructureEditor");

    /**
     * Filled once by the static block below, in display order. Every instance returns this same
     * list from getColumnNames.
     */
    private static List<String> columns = new ArrayList<>();

    static {
        columns.add( "PositionNumber" );
        columns.add( "Description" );
        columns.add( "Hours" );
        columns.add( "UnitPrice" );
    }

    public InvoiceStructureEditorConfig(String headerField, String headerType, String lineType, String blockType, String groupingPositionType, Application application) {
        super(headerField, headerType, lineType, blockType, groupingPositionType, application);
    }

    public Gui5Ref getRef() {
        return REF;
    }

    @Override
    public Collection<String> getColumnNames() {
        return columns;
    }

    @Override
    public boolean isEditable(String columnName) {
        // The match is exact and case-sensitive, so "description" in lower case would not be
        // editable. Every other column, including PositionNumber, stays read-only.
        return columnName.equals("Description");
    }

    public String getColor(Gui5EnabledView view, Application application) {
        return null;
    }

}
