// Stand-in for the platform's bean layer (com.cyteto.v20.bean, not available here): the copying
// shared by FromJsonBeanHelper and FromXmlBeanHelper. Properties the target does not have are left
// out; a value that cannot be converted fails the copy with an IllegalArgumentException.
package com.cyteto.v20.bean;

import com.cyteto.v20.bean.converter.JsonDateTimeConverter;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.PropertyUtils;

class BeanCopier {

   private final boolean json;
   private final JsonDateTimeConverter dates = new JsonDateTimeConverter( false );

   BeanCopier( boolean json ) {
      this.json = json;
   }

   public boolean isJson() {
      return json;
   }

   public void copyProperties( Object dest, Object orig ) throws IllegalAccessException, InvocationTargetException {
      for( Map.Entry<String, Object> entry : properties( orig ).entrySet() ) {
         String name = entry.getKey();
         Class<?> type;
         Type generic = null;
         if( dest instanceof DynaBean ) {
            DynaProperty property = ((DynaBean) dest).getDynaClass().getDynaProperty( name );
            if( property == null ) {
               continue;
            }
            type = property.getType();
         } else {
            PropertyDescriptor property;
            try {
               property = PropertyUtils.getPropertyDescriptor( dest, name );
            } catch( NoSuchMethodException ex ) {
               continue;
            }
            if( property == null || property.getWriteMethod() == null ) {
               continue;
            }
            type = property.getPropertyType();
            generic = property.getWriteMethod().getGenericParameterTypes()[0];
         }
         Object value = convert( type, generic, entry.getValue(), name );
         try {
            PropertyUtils.setSimpleProperty( dest, name, value );
         } catch( NoSuchMethodException ex ) {
            // not writable: left out
         }
      }
   }

   @SuppressWarnings( "unchecked" )
   private static Map<String, Object> properties( Object orig ) {
      Map<String, Object> map = new LinkedHashMap<String, Object>();
      if( orig == null ) {
         return map;
      }
      if( orig instanceof Map ) {
         map.putAll( (Map<String, Object>) orig );
      } else if( orig instanceof DynaBean ) {
         for( DynaProperty property : ((DynaBean) orig).getDynaClass().getDynaProperties() ) {
            map.put( property.getName(), ((DynaBean) orig).get( property.getName() ) );
         }
      }
      return map;
   }

   private Object convert( Class<?> type, Type generic, Object value, String name ) {
      if( value == null ) {
         return null;
      }
      try {
         if( List.class.isAssignableFrom( type ) || Collection.class.isAssignableFrom( type ) ) {
            List<Object> list = new ArrayList<Object>();
            Class<?> element = elementType( generic );
            if( value instanceof Collection ) {
               for( Object o : (Collection<?>) value ) {
                  list.add( convert( element, null, o, name ) );
               }
            } else if( !value.toString().isEmpty() ) {
               for( String s : value.toString().split( "," ) ) {
                  list.add( convert( element, null, s.trim(), name ) );
               }
            }
            return list;
         }
         if( Map.class.isAssignableFrom( type ) ) {
            return properties( value );
         }
         if( type.isInstance( value ) && !(value instanceof Collection) ) {
            return value;
         }
         String text = value.toString().trim();
         if( type == String.class || type == Object.class ) {
            return value instanceof Double && ((Double) value) == Math.rint( (Double) value )
               ? String.valueOf( ((Double) value).longValue() ) : value.toString();
         }
         if( type == Integer.class || type == int.class ) {
            return text.isEmpty() ? null : Integer.valueOf( (int) Double.parseDouble( text ) );
         }
         if( type == Long.class || type == long.class ) {
            return text.isEmpty() ? null : Long.valueOf( (long) Double.parseDouble( text ) );
         }
         if( type == Double.class || type == double.class ) {
            return text.isEmpty() ? null : Double.valueOf( text );
         }
         if( type == Float.class || type == float.class ) {
            return text.isEmpty() ? null : Float.valueOf( text );
         }
         if( type == Boolean.class || type == boolean.class ) {
            if( text.equalsIgnoreCase( "true" ) || text.equals( "1" ) ) {
               return Boolean.TRUE;
            }
            if( text.equalsIgnoreCase( "false" ) || text.equals( "0" ) || text.isEmpty() ) {
               return Boolean.FALSE;
            }
            throw new IllegalArgumentException( "not a boolean" );
         }
         if( type.isEnum() ) {
            for( Object constant : type.getEnumConstants() ) {
               if( ((Enum<?>) constant).name().equalsIgnoreCase( text ) ) {
                  return constant;
               }
            }
            throw new IllegalArgumentException( "unknown value" );
         }
         if( text.isEmpty() ) {
            return null;
         }
         Object date = dates.convert( type, text );
         if( date != null ) {
            return date;
         }
         if( type == Date.class ) {
            return dates.convert( Date.class, text );
         }
      } catch( IllegalArgumentException ex ) {
         throw new IllegalArgumentException( "Invalid value '" + value + "' for " + name + " ("
            + type.getSimpleName() + ")", ex );
      }
      throw new IllegalArgumentException( "Invalid value '" + value + "' for " + name + " ("
         + type.getSimpleName() + ")" );
   }

   private static Class<?> elementType( Type generic ) {
      if( generic instanceof ParameterizedType ) {
         Type[] arguments = ((ParameterizedType) generic).getActualTypeArguments();
         if( arguments.length == 1 && arguments[0] instanceof Class ) {
            return (Class<?>) arguments[0];
         }
      }
      return String.class;
   }

}
