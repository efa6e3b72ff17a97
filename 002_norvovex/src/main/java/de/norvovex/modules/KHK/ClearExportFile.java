/*
 * Asks for confirmation before deleting the KHK export files. The constructor shows a dialog that
 * lists each export file path on its own line under the question caption. The dialog is built with
 * this object's ActionListenerHelper. oK deletes the files and closes the view, while cancel only
 * closes the view.
 */
package de.norvovex.modules.KHK;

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

/**
 * Clear the KHK export files. Asks for confirmation, then deletes all export files.
 */

public class ClearExportFile implements ApplicationComponent, InstantiatingComponent {
	
	
	private ActionListenerHelper actionListenerHelper = new ActionListenerHelper(this);
	private KHK khk; 
	
	public ClearExportFile(Application application, Projectile projectile) {

		khk = projectile.getKHK();
		
		File[] files = khk.getExportFiles();
		String s = CollectionUtils.toString(new ArrayIterator(files), "\n");

		SimpleInputDialog ask = new SimpleInputDialog(
				application.getCaption("Question", "Delete files") + ":\n" + s,
				new DocumentImpl(application),
				actionListenerHelper
		);
		ask.putData("files", files);
		application.show(ask);
		
	}
	
	
	public void oK(ActionEvent e, View v) {
		
		// Fetches the export file list again instead of reusing the array stored under files, so
		// the files deleted are the ones present when the user confirms.
		Iterator<File> files = new ArrayIterator(khk.getExportFiles());
		while(files.hasNext()) {
			File file = files.next();
			file.delete();
		}

		v.getApplication().close(v);
		
	}
	
	
	public void cancel(ActionEvent e, View v) {

		v.getApplication().close(v);
		
	}
	
}
