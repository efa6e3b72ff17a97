/*
 * Connects document fields to file folders of the Flyer module. upload opens a folder view for one
 * field's subfolder, and a listener on that view calls setCountFiles whenever files change.
 * setCountFiles writes either the file names or a count text into each field named like a
 * subfolder, then saves the document.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.FlyerListener;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer.FolderViewCreator;
import com.cyteto.v20.gui.View;

import java.io.File;

public class UpLoadUtils {

    public static void upload(View view, String fieldName) throws Exception {
        Application application = view.getApplication();
        Document document = view.getDocument();
        Flyer flyer = (Flyer) application.getModule("Flyer");
        Folder folder = flyer.getFolder(document);

        // The field name doubles as the subfolder name, which is how setCountFiles maps folders
        // back to fields.
        Folder field = folder.getFolder(fieldName, true);

        application.show(FolderViewCreator.create(application, field, new FlyerListenerImpl(view)));
    }

    public static void setCountFiles(View view) throws Exception {
        Application application = view.getApplication();
        Document document = view.getDocument();
        Flyer flyer = (Flyer) application.getModule("Flyer");
        // Returns quietly when there is no Flyer module or the document has no folder.
        if (flyer == null)
            return;

        Folder topFolder = flyer.getFolder(document, false);
        if (topFolder == null)
            return;
        Folder[] folders = topFolder.getFolders(false);
        for (int i = 0; i < folders.length; ++i) {
            Folder field = folders[i];
            String fieldName = field.getName();
            // Subfolders without a matching document field are skipped.
            if (!document.hasValue(fieldName))
                continue;
            // An empty folder writes an empty string, clearing earlier info. In the gui4 branch
            // names are joined by newlines, so a.pdf and b.png give "a.pdf\nb.png"; otherwise the
            // text is the count followed by the "files uploaded" caption.
            String fieldFlyerInfo = "";
            if (field.countFiles() > 0) {
                if (application.gui4()) {
                    File[] files = field.getFiles();
                    for (int j = 0; j < files.length; ++j) {
                        File file = files[j];
                        fieldFlyerInfo += file.getName();
                        if (j < files.length - 1)
                            fieldFlyerInfo += "\n";
                    }
                } else {
                    fieldFlyerInfo = field.countFiles() + " " + application.getCaption("Document", "files uploaded");
                }

            }
            document.setValue(fieldName, fieldFlyerInfo);
            // The document is saved once per matching field rather than once at the end.
            document.save(false);
        }
    }

    static class FlyerListenerImpl implements FlyerListener {

        private View view;

        public FlyerListenerImpl(View view) {
            this.view = view;
        }

        /**
         * Exceptions are logged, not propagated, so a failing refresh does not escape the listener
         * callback.
         */
        public void filesChanged() {
            try {
                setCountFiles(view);
            } catch (Exception ex) {
                view.getApplication().log(ex);
            }
        }

    }

}
