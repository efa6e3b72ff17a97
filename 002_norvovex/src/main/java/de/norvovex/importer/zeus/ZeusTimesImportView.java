/*
 * Sets up the generic import view for working time imports. documentType is assigned before
 * setup() runs, so setup sees it. The view adds no custom fields (null) and has an empty custom
 * preparation step.
 */
package de.norvovex.importer.zeus;

import com.cyteto.v20.application.Application;

import de.norvovex.importer.ImportSource;
import de.norvovex.importer.ImportView;
import de.norvovex.importer.Importer;

import java.util.Map;

public class ZeusTimesImportView extends ImportView
{

   public ZeusTimesImportView( Application application,
                               Importer importer,
                               ImportSource source,
                               boolean provideDataChanges )
   {
      super( application, importer, source, provideDataChanges );
      documentType = "WorkingTime"; // Display-Name des Dokumenttyps
      setup( );
   }

   
   @Override
   protected Map<String, Byte> getCustomFields()
   {
      return null;
   }

   
   @Override
   protected void prepareCustom()
   {
      
   }

} // ZeusTimesImportView
