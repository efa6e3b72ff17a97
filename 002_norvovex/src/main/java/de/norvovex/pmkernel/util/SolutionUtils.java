/*
 * Gives a project document a first Solution when it has none. The new Solution takes its text from
 * the project's Category2 value with a share of 100 percent. After saving, the project is reloaded
 * and any open view of it is redrawn.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;

public class SolutionUtils {

    /**
     * Nothing happens unless the Solutions field exists and is empty, a Solution template is
     * available, and Category2 is set. A call on a project that already has a solution therefore
     * changes nothing.
     */
    public static void createInitialSolution(Document document) {
        if (document != null && document.hasValue("Solutions")) {
            if (document.collectionValue("Solutions").size() < 1) {
                Application application = document.getApplication();
                DocumentTemplate documentTemplate = application.getTemplate("Solution");
                if (documentTemplate != null) {
                    if (!document.getValue("Category2").isNull()) {
                        String solution = document.stringValue("Category2");
                        Document solutionDocument = application.create("Solution");
                        solutionDocument.setValue("Project", document.createDocumentLink());
                        solutionDocument.setValue("Solution", solution);
                        solutionDocument.setValue("Percent", 100.0);
                        try {
                            // A failed save is only logged, and the view is redrawn anyway.
                            solutionDocument.save(true);
                            document.reload();
                        } catch (DatastoreException ex) {
                            application.log(ex);
                        } catch (ApplicationException ex) {
                            application.log(ex);
                        }
                        View view = application.getViewManager().getViewForDocument(document.createDocumentLink());
                        if (view != null)
                            view.redisplay();
                    }
                }
            }
        }
    }
}
