/*
 * On construction, puts every file in the ILV export directory into a fileset and opens a view of
 * that fileset titled "ILV".
 */
package de.norvovex.modules.ilv;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.FilesetView;

import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.collections.iterators.ArrayIterator;

/** Download all exports
 *
 *
 */
public class DownloadExportFiles implements ApplicationComponent, InstantiatingComponent{

    
    public DownloadExportFiles(Application application, Projectile projectile) {

        Fileset fileset = new Fileset(false);

        // Uses the same file listing as ClearExportFiles, so both act on the same directory
        // contents.
        Iterator i = new ArrayIterator(ILVUtils.getExportFiles(application, projectile));
        while(i.hasNext()) {
            fileset.add((File)i.next());
        } // while
        
        application.show(new FilesetView(application, "ILV", fileset, "ILV", false, false));
        
    } // constructor
    
} // DownloadExportFiles
