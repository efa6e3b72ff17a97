package de.norvovex.importer.interflex;

import com.cyteto.v20.application.Application;

import de.norvovex.importer.ImportSource;
import de.norvovex.importer.Importer;
import de.norvovex.importer.zeus.ZeusTimesImportView;

/**
 * Shows the working times of an Interflex import as the Zeus time import does.
 */
public class InterflexImportView extends ZeusTimesImportView
{

   public InterflexImportView( Application application,
                               Importer importer,
                               ImportSource source,
                               boolean provideDataChanges )
   {
      // Everything this view shows comes from ZeusTimesImportView. This class only passes its
      // arguments on.
      super( application, importer, source, provideDataChanges );
   }

} // InterflexImportView
