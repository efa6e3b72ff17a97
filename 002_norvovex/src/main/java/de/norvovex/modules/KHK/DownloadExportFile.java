/*
 * Collects every current KHK export file into a Fileset and opens it in a FilesetView captioned
 * KHK, so the files can be fetched while they stay on disk.
 */
package de.norvovex.modules.KHK;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.FilesetView;

import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.collections.iterators.ArrayIterator;

/**
 * Download the KHK export file(s). This does not delete the file.
 */

public class DownloadExportFile implements ApplicationComponent, InstantiatingComponent {
	
	public DownloadExportFile(Application application, Projectile projectile) {
		
		KHK khk = projectile.getKHK();
		Fileset fileset = new Fileset(false); 
		// Walks the export file array with an iterator and adds each file to the set in the order
		// getExportFiles returns them.
		Iterator<File> files = new ArrayIterator(khk.getExportFiles());
		while(files.hasNext()) {
			File file = files.next();
			fileset.add(file);
		}
		application.show(new FilesetView(application, "KHK", fileset, "KHK", false, false));
		
	}
	
}
