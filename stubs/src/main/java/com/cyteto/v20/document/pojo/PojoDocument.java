// Stand-in for the platform's mapping com.cyteto.v20.document.pojo.PojoDocument (the platform is
// not available here): fills a plain object from a document, field by field.
package com.cyteto.v20.document.pojo;

import java.lang.reflect.Method;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

public class PojoDocument {

   /**
    * Sets each property of the object whose getter is marked PersistentField from the document's
    * field of the same name (getActive or isActive reads "Active"), by the setter of that name;
    * fields the document does not hold are left as they are.
    */
   public static void fromDocument( Document document, Object pojo ) {
      for( Method getter : pojo.getClass().getMethods() ) {
         PersistentField persistent = getter.getAnnotation( PersistentField.class );
         if( persistent == null ) {
            continue;
         }
         String name = getter.getName();
         name = name.startsWith( "is" ) ? name.substring( 2 ) : name.startsWith( "get" ) ? name.substring( 3 ) : name;
         if( !document.has( name ) ) {
            continue;
         }
         Value value = document.getValue( name );
         Class<?> type = getter.getReturnType();
         try {
            Object object;
            if( persistent.valueAdapter() != ValueAdapter.class ) {
               object = persistent.valueAdapter().getDeclaredConstructor().newInstance().fromValue( value );
            }
            else if( value.isNull() ) {
               if( type.isPrimitive() ) {
                  continue;
               }
               object = null;
            }
            else if( type == boolean.class || type == Boolean.class ) {
               object = Boolean.valueOf( value.booleanValue() );
            }
            else if( type == int.class || type == Integer.class ) {
               object = Integer.valueOf( value.intValue() );
            }
            else if( type == double.class || type == Double.class ) {
               object = Double.valueOf( value.doubleValue() );
            }
            else if( type == String.class ) {
               object = value.stringValue();
            }
            else {
               object = value.getObject();
            }
            pojo.getClass().getMethod( "set" + name, type ).invoke( pojo, object );
         }
         catch( ReflectiveOperationException ex ) {
            throw new IllegalStateException( "Cannot set " + name + " of " + pojo.getClass().getName(), ex );
         }
      }
   }
}
