/*
 * Opens a view of one log file: a Fileset rooted at ./logs/ gets the canonical path of im3.log
 * from that folder, and the application shows it as a FilesetView captioned "IM3 Log".
 */
package de.norvovex.modules.invoiceCreation;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.FilesetView;

import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;

public class DownloadLogFile implements
	ApplicationComponent, InstantiatingComponent {
	    
	public DownloadLogFile( Application application, Projectile projectile ) {
	   String pathName= "./logs/";
	   Fileset fileset= new Fileset( pathName, false );
	   // The joined path holds a doubled separator, e.g. "./logs//im3.log" on Unix, which
	   // getCanonicalFile collapses.
	   File file= new File( pathName + File.separator + "im3.log" );
	   // If canonicalisation throws, the file is not added and the view opens with an empty
	   // fileset.
	   try { fileset.add( file.getCanonicalFile() ); } catch( IOException ex ) {}
	   application.show( new FilesetView( application, "IM3 Log", fileset, "IM3 Log", false, true ) );	   
	   }
	
	}
