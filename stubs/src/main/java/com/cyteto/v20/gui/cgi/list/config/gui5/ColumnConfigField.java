// Stand-in for com.cyteto.v20.gui.cgi.list.config.gui5.ColumnConfigField of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.list.config.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;

public class ColumnConfigField {

   /**
    * The columns a list field of the template shows (none configured here).
    */
   public static ColumnConfig get( Application application, DocumentTemplate template, String field, String config ) {
      return new SimpleColumnConfig( application );
   }

}
