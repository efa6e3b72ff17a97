/*
 * Builds the "Flyer" module from four entity descriptors covering folders, folder uploads, file
 * histories and file revisions. Each links ProjectileBackend with a model, filter and resource
 * class, five flags and a name.
 */
package de.norvovex.api.model.module;

import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.flyer.FileHistory;
import de.norvovex.api.flyer.FileHistoryFilter;
import de.norvovex.api.flyer.FileHistoryResource;
import de.norvovex.api.flyer.FileRevision;
import de.norvovex.api.flyer.FileRevisionFilter;
import de.norvovex.api.flyer.FileRevisionResource;
import de.norvovex.api.flyer.Folder;
import de.norvovex.api.flyer.FolderFilter;
import de.norvovex.api.flyer.FolderResource;
import de.norvovex.api.flyer.FolderUpload;
import de.norvovex.api.flyer.FolderUploadFilter;
import de.norvovex.api.flyer.FolderUploadResource;

/**
 * Module for Flyer.
 */
public class FlyerModule extends Module {

	public FlyerModule () throws SecurityException, NoSuchMethodException {
		super ();
		name = "Flyer";
		
		// Folder, FolderUpload and FileRevision pass null as the name. Only FileHistory gets a
		// name, along with the extra string "FileHistories".
		entities.add ( new Entity ( ProjectileBackend.class, Folder.class, FolderFilter.class, FolderResource.class, true, true, true, true, true, null) );
		// FolderUpload is the only entry here whose five flags are all false.
		entities.add ( new Entity ( ProjectileBackend.class, FolderUpload.class, FolderUploadFilter.class, FolderUploadResource.class, false, false, false, false, false, null ) );
		entities.add ( new Entity ( ProjectileBackend.class, FileHistory.class, FileHistoryFilter.class, FileHistoryResource.class, true, false, true, true, true, "FileHistory", "FileHistories") );
		// FileRevision differs from FileHistory in its fourth flag, which is false here. It also
		// passes null as the name with no extra string.
		entities.add ( new Entity ( ProjectileBackend.class, FileRevision.class, FileRevisionFilter.class, FileRevisionResource.class, true, false, true, false, true, null) );
	}
}
