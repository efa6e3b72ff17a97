/*
 * Shows a confirmation dialog that lists every file in the ILV export directory, and deletes those
 * files when the user confirms. The constructor does all the setup, and the dialog's buttons lead
 * to oK or cancel, which both close the dialog view.
 */
package de.norvovex.modules.ilv;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.CollectionUtils;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Iterator;

import org.apache.commons.collections.iterators.ArrayIterator;

/** Delete all exports
 *
 */
public class ClearExportFiles implements ApplicationComponent, InstantiatingComponent{


    /**
     * Bound to this instance and passed to the dialog as its action listener.
     */
    private ActionListenerHelper actionListenerHelper = new ActionListenerHelper(this);
    
    public ClearExportFiles(Application application, Projectile projectile) {

        File[] files = ILVUtils.getExportFiles(application, projectile);
        // File names are joined with newlines so the question lists one file per line.
        String fileNames = CollectionUtils.toString(new ArrayIterator(files), "\n");

        SimpleInputDialog dialog = new SimpleInputDialog(application.getCaption("Question", "Delete files") + ":\n" + fileNames, new DocumentImpl(application), actionListenerHelper);
        // The listed files are also attached to the dialog under the key "files".
        dialog.putData("files", files);
        application.show(dialog);
        
    } // constructor

    /**
     * @param actionEvent
     * @param view
     */
    public void oK(ActionEvent actionEvent, View view) {
        Application application = view.getApplication();
        Projectile projectile = application.getComponentOfType(Projectile.class);
        // Deletes whatever the export directory holds at the moment OK is pressed, then closes the
        // view.
        Iterator i = new ArrayIterator(ILVUtils.getExportFiles(application, projectile));
        while(i.hasNext()) {
            File file = (File)i.next();
            file.delete();
        } // while
        view.getApplication().close(view);
    } // oK

    
    /**
     * Closes the dialog without deleting anything.
     */
    public void cancel(ActionEvent actionEvent, View view){
        view.getApplication().close(view);
    }

    
} // ClearExportFiles
