/*
 * Collects the files that DatevUtils.getExportFiles returns for the application and projectile
 * into one Fileset and shows it in a FilesetView captioned "DATEV". All of this happens in the
 * constructor, so creating the component is what opens the view.
 */
package de.norvovex.modules.datev;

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
 * Offers the DATEV export files for download, as one set.
 */
public class DownloadExportFiles implements ApplicationComponent, InstantiatingComponent {

    public DownloadExportFiles( Application application, Projectile projectile ) {

        Fileset fileset = new Fileset( false );

        // ArrayIterator walks the returned array in order, and each file is added to the set; an
        // empty array still shows a view with an empty set.
        Iterator<File> i = new ArrayIterator( DatevUtils.getExportFiles( application, projectile ) );
        while( i.hasNext() ) {
            fileset.add( i.next() );
        }

        application.show( new FilesetView( application, "DATEV", fileset, "DATEV", false, false ) );

    }

}
