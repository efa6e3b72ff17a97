/*
 * Lets the user pick a project in an input dialog and then opens the project report dialog for it.
 * perform builds a one-field Document whose Project value carries a Query property, shows that
 * Document in a SimpleInputDialog, and the listener reads the choice back from the view's
 * document.
 */
package de.norvovex.util.projectReport;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;

import java.awt.event.ActionEvent;

/**
 * This action asks for a project and opens the project report dialog for it.
 */
public class StatusReportViewStarter extends GeneralAction{

    public void perform (Object source){
        
        Document data = new Document (application);
        try {
            // The Query property names the query behind the project choice.
            data.addValue ("Project", Value.create ((byte) 8), false);
            data.setProperty ("Project", "Query", new Value
                    ("TopProjects_StatusReport"));

        } catch (DuplicateValueException ex) {
        }

        SimpleInputDialog dialog = new SimpleInputDialog (
                   "<STRONG>" +
                   application.getCaption ("AareonStatusReport", "Statusreport") +
                   "</STRONG>", data, new ExtendedActionListener () {

                       @Override
            public void actionPerformed (ActionEvent e) throws Exception {
                           // Reads from the document held by the view that fired the event, not
                           // from the data variable of perform.
                           View view = (View) e.getSource ();
                           Document data = view.getDocument ();
                           DocumentLink projectLink = null;
                           Document projectDoc = null;

                           // With no project chosen, a warning is shown and the input view stays
                           // open; otherwise the link is followed, the report opens if the link
                           // resolves, and the input view is closed.
                           if (!data.getValue ("Project").isNull()) {
                               projectLink = data.documentLinkValue ("Project");

                               projectDoc = data.followLink("Project");

                               if(projectDoc != null)ProjectReportDialog.showDialog(projectDoc);
                               application.close(view);

                           } else {
                               view.showDialog (new ViewDialog ((byte) 1,
                                       application.getCaption ("Warning",
                                       "Please select a project"),
                                       null));
                               return;
                           }

                       }
                   });
        application.show (dialog);

    }

}
