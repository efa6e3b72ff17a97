// Stand-in for the platform's com.cyteto.v20.openoffice.templating.TemplateProcessor (renders a
// filled office template through the office suite; no office suite here). It writes the template
// filled by the TemplateReplacer stand-in as the print file, whatever the output format.
package com.cyteto.v20.openoffice.templating;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.EasyFile;

import java.io.File;
import java.io.IOException;

public class TemplateProcessor {

   /** Writes the filled template as the print file; true when it is written. */
   /** Writes the print file; true when it is written. */
   public boolean replace( Application application, OOConnectionPool pool, TemplateReplacer replacer, File template,
      EasyFile printFile, OOFilters.Format format ) {
      try {
         replacer.render( template, printFile.getFile() );
         return true;
      }
      catch( IOException ex ) {
         throw new java.io.UncheckedIOException( ex );
      }
   }

}
