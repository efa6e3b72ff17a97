// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry (the renderer is not
// rebuilt here): the application's component that knows the list entry the user opened last. Holds only
// the members the project calls.
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Value;

public class CurrentlyOpenedEntry implements ApplicationComponent {

   private Value value = new Value( Value.TYPE_DOCUMENT_LINK );

   /** The entry the user opened in the application (a null value if none). */
   public static Value getValue( Application application ) {
      CurrentlyOpenedEntry entry = application.getComponentOfType( CurrentlyOpenedEntry.class );
      return entry == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : entry.getCurrentlyOpenedValue();
   }

   public Value getCurrentlyOpenedValue() {
      return value;
   }

}
