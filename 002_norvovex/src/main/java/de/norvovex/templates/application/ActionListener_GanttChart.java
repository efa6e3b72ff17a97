/*
 * After the parent's chart setup, a new document with a Description field gets the localized Gantt
 * caption from the Value.Chart group.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

import java.awt.event.ActionEvent;

public class ActionListener_GanttChart extends DefaultChartActionListener {        

    public void afterCreate(ActionEvent e, Document doc) {
        super.afterCreate(e, doc);
        Application application = doc.getApplication();
        if (doc.hasValue("Description")) {
            doc.setValue("Description", application.getCaption(
                    "Value.Chart", "Gantt"));
        }
    }
        
}
