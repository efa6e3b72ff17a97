/*
 * Asks the user to confirm deleting the export files and deletes them once the user confirms. The
 * constructor fetches the file list from DatevUtils.getExportFiles, joins it into the dialog's
 * question text and shows a SimpleInputDialog. The dialog's listener is an ActionListenerHelper
 * built around this component. oK and cancel both close the dialog view, but only oK deletes
 * anything, and it fetches the file list again before deleting.
 */
package de.norvovex.modules.datev;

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

    public class ClearExportFiles implements ApplicationComponent, InstantiatingComponent {
        
        
        /**
         * Built with this instance and passed to the dialog as its listener, which ties the
         * dialog's events to this component.
         */
        private ActionListenerHelper actionListenerHelper
            = new ActionListenerHelper( this );


        public ClearExportFiles( Application application,
                Projectile projectile ) {
            
            File[] files = DatevUtils.getExportFiles( application,
                    projectile );
            // ArrayIterator adapts the array so CollectionUtils.toString can join it with
            // newlines, one path per line under the localized question caption.
            String filesText = CollectionUtils.toString( new ArrayIterator(
                    files ), "\n" );
            
            SimpleInputDialog dialog = new SimpleInputDialog(
                    application.getCaption( "Question", "Delete files" ) + ":\n" + filesText, 
                    new DocumentImpl( application ),
                    this.actionListenerHelper );
            
            // The array is stored under "files", but oK does not read it back.
            dialog.putData( "files", files );
            
            application.show( dialog );
            
        }


        /**
         * Looks up the Projectile component from the view's application and asks DatevUtils for
         * the export files again, so it deletes the files that exist when the user confirms, not
         * the ones listed earlier.
         */
        public void oK( ActionEvent event, View view ) {
            
            Application application = view.getApplication();
            Projectile projectile = application.getComponentOfType(
                    Projectile.class );
            Iterator<File> i = new ArrayIterator( DatevUtils.getExportFiles( application, projectile ) );
            
            while( i.hasNext() ) {
                
                File file = i.next();
                // The boolean from delete is not checked, so a file that cannot be deleted is
                // skipped silently and the loop goes on.
                file.delete();
                
            }
            
            // The dialog closes only after every file in the list has been tried.
            view.getApplication().close( view );
            
        }
        
        
        /**
         * Closes the dialog without touching any file.
         */
        public void cancel( ActionEvent event, View view ) {
            
            view.getApplication().close( view );
            
        }

        
    }
