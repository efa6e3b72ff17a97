/*
 * Defines the view for a gantt document: named GANTTOBJECT_VIEW, captioned with the localized
 * document type and backed by the gantt Ext plugin.
 */
package de.norvovex.projectPlanning.grid;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;

public class GanttObjectView extends View {

    /**
     * Constructor
     */
    public GanttObjectView(Document object) {
        super(object);

        setName("GANTTOBJECT_VIEW");
        setIcon("timing");
        setCaption(Loc.name(object.getType()));
        setExtPlugin("gantt");
    }

}
