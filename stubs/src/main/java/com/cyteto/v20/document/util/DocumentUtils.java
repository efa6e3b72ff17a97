// Stand-in for the platform's document helper com.cyteto.v20.document.util.DocumentUtils (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document.util;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

public class DocumentUtils {

   /**
    * Gives the target every field of the master it lacks (with the master's value) and the
    * master's field properties where they differ, keeping the master's field order for added
    * fields; true where the target changed.
    */
   public static boolean inheritProperties( Document master, Document target ) {
      boolean changed = false;
      String previous = null;
      for( int i = 0; i < master.size(); i++ ) {
         String field = master.getName( i );
         if( !target.getFieldNames().contains( field ) ) {
            target.setValue( field, new Value( master.getValue( field ) ) );
            if( previous != null ) {
               target.moveField( field, previous );
            }
            changed = true;
         }
         for( Object name : master.getFieldPropertyNames( field ) ) {
            Value value = master.getProperty( field, (String) name );
            Value old = target.getProperty( field, (String) name );
            if( old == null ? value != null : !old.equals( value ) ) {
               target.setProperty( field, (String) name, value );
               changed = true;
            }
         }
         previous = field;
      }
      return changed;
   }

}
