// Stand-in for com.cyteto.v20.gui.gui5.migration.Migration of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.migration;

import com.cyteto.v20.action.listener.TemplateListeners;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

/**
 * Runs the reactions of the older GUI on values the web GUI set.
 */
public class Migration {

   /**
    * Raises onChange_&lt;field&gt; on the listeners of the document's type.
    */
   public static void confirmValue( View view, Document document, String field ) {
      confirmValue( view, document, field, true );
   }

   public static void confirmValue( View view, Document document, String field, boolean unused ) {
      try {
         TemplateListeners.raise( document, "onChange_" + field );
      } catch( Exception ex ) {
         document.getApplication().log( ex );
      }
   }

}
