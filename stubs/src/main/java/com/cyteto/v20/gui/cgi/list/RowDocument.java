// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.list.RowDocument (the renderer is not rebuilt
// here): a row of an editable list, a document whose fields can be enabled or disabled one by one and
// carry properties for the editor. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.Value;

import java.util.HashMap;
import java.util.Map;

public class RowDocument extends DocumentImpl {

   private final Map<String, Boolean> enabled = new HashMap<String, Boolean>();
   private final Map<String, Value> properties = new HashMap<String, Value>();

   public RowDocument( Application application ) {
      super( application );
   }

   public void setEnabled( String field, boolean enabled ) {
      this.enabled.put( field, enabled );
   }

   public boolean isEnabled( String field ) {
      return !Boolean.FALSE.equals( enabled.get( field ) );
   }

   public void setProperty( String field, String property, Value value ) {
      properties.put( field + "." + property, value );
   }

   public Value getProperty( String field, String property ) {
      return properties.get( field + "." + property );
   }

}
