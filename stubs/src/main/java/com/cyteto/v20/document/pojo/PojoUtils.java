// Stand-in for the platform's com.cyteto.v20.document.pojo.PojoUtils (the platform is not available
// here): copies between a document's fields and the bean properties of the same name (field
// "Job" and getJob/setJob). Holds only the members the project calls.
package com.cyteto.v20.document.pojo;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

public class PojoUtils {

   /**
    * Sets each property of the bean that the document holds a field of that name for; a null
    * value leaves a primitive property as it is.
    */
   public static void fromDocument( Document document, Object pojo ) {
      for( Method setter : pojo.getClass().getMethods() ) {
         if( !setter.getName().startsWith( "set" ) || setter.getParameterCount() != 1 || Modifier.isStatic( setter.getModifiers() ) ) {
            continue;
         }
         String name = setter.getName().substring( 3 );
         if( document == null || !document.has( name ) ) {
            continue;
         }
         Value value = document.getValue( name );
         Class<?> type = setter.getParameterTypes()[0];
         Object object;
         if( value == null || value.isNull() ) {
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
         else if( type == java.util.Date.class ) {
            object = new java.util.Date( value.dateTimeValue().getTimeMillis() );
         }
         else {
            object = value.getObject();
         }
         try {
            setter.invoke( pojo, object );
         }
         catch( ReflectiveOperationException | IllegalArgumentException ex ) {
            throw new IllegalStateException( "Cannot set " + name + " of " + pojo.getClass().getName(), ex );
         }
      }
   }

   /**
    * Sets each field of the document that the bean has a property of that name for; a null
    * property empties the field only with setNulls.
    */
   public static void fromPojo( Object pojo, Document document, boolean setNulls ) {
      for( Method getter : pojo.getClass().getMethods() ) {
         String name = getter.getName();
         if( getter.getParameterCount() != 0 || Modifier.isStatic( getter.getModifiers() ) || name.equals( "getClass" ) ) {
            continue;
         }
         name = name.startsWith( "get" ) ? name.substring( 3 ) : name.startsWith( "is" ) ? name.substring( 2 ) : null;
         if( name == null || !document.has( name ) ) {
            continue;
         }
         try {
            Object object = getter.invoke( pojo );
            if( object != null || setNulls ) {
               document.setValue( name, Value.create( object ) );
            }
         }
         catch( ReflectiveOperationException ex ) {
            throw new IllegalStateException( "Cannot read " + name + " of " + pojo.getClass().getName(), ex );
         }
      }
   }

}
