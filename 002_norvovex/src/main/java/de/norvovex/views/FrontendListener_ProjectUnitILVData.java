/*
 * Creates a follow-up ProjectUnitILVData document from the one shown. After the saved check it
 * requires an EndDate, starts the new document one day after that date, and copies Project, Unit
 * and IncludeInILV before opening it.
 */
package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class FrontendListener_ProjectUnitILVData extends AbstractFrontendListener {

    private static final long serialVersionUID = 1L;

    public void newCopy(ActionEvent actionEvent, View aView) throws Exception {

        if (!checkSaved(aView)) {
            return;
        }
        
        Application app = aView.getApplication();
        Document origDoc = aView.getDocument();

        // Without an EndDate no begin date can be derived, so an information dialog is shown and
        // nothing is created.
        if (origDoc.getValue("EndDate").isNull()) {
            aView.showDialog(new ViewDialog(
                    (byte) 1, app.getCaption("Application", "Please set an end date to document before an follow-up document can be created"), null));
            return;
        }
        
        // This method never saves the new document itself; it only fills it and hands it to
        // app.show.
        Document copy = app.create("ProjectUnitILVData");

        // the follow-up document begins one day after the end date
        DateTime beginDate = new DateTime(origDoc.dateValue("EndDate"));
        // An end of 31 Jan gives a begin of 1 Feb.
        beginDate.add(Calendar.DATE, 1);
        
        copy.setValue("BeginDate", beginDate);

        // The original's values are passed on as Value objects, so null fields carry over as null.
        copy.setValue("Project", origDoc.getValue("Project"));

        copy.setValue("Unit", origDoc.getValue("Unit"));
        
        copy.setValue("IncludeInILV", origDoc.getValue("IncludeInILV"));

        app.show(copy);
    }

}
