// Stand-in for the platform's REST layer (com.cyteto.v20.rest, not available here): the bean of a
// REST entity. It holds the properties of the entity interface T by name (a DynaBean, so request
// bodies can be copied in) and moves them from and to a document: a property stands for the
// document field of the same name capitalized, unless getRenames() maps the field's (uncapitalized)
// name to another property; getRetypes() converts a property's value between both forms.
package com.cyteto.v20.rest.entity;

import com.cyteto.v20.bean.BeanAccessControl;
import com.cyteto.v20.bean.BeanAccessException;
import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BasicDynaClass;
import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.PropertyUtils;

public abstract class EntityBean<T> implements DynaBean, Serializable {

   private static final long serialVersionUID = 1L;

   public static final String EXTRA_FIELDS = "bsmExtraFields";

   private static final Map<Class<?>, DynaClass> DYNA_CLASSES = new HashMap<Class<?>, DynaClass>();

   private final Class<T> entityClass;
   private final Map<String, Object> values = new LinkedHashMap<String, Object>();

   protected EntityBean( Class<T> entityClass ) {
      this.entityClass = entityClass;
   }

   public Class<T> getEntityClass() {
      return entityClass;
   }

   protected Map<String, String> getRenames() {
      return Collections.emptyMap();
   }

   protected Map<String, TwoWayConverter> getRetypes() {
      return Collections.emptyMap();
   }

   // ---- DynaBean ----

   @Override
   public DynaClass getDynaClass() {
      synchronized( DYNA_CLASSES ) {
         DynaClass dynaClass = DYNA_CLASSES.get( entityClass );
         if( dynaClass == null ) {
            List<DynaProperty> properties = new ArrayList<DynaProperty>();
            for( PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors( entityClass ) ) {
               if( descriptor.getPropertyType() != null ) {
                  properties.add( new DynaProperty( descriptor.getName(), descriptor.getPropertyType() ) );
               }
            }
            if( entityClass.isInterface() ) {
               for( Class<?> parent : entityClass.getInterfaces() ) {
                  for( PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors( parent ) ) {
                     if( descriptor.getPropertyType() != null ) {
                        properties.add( new DynaProperty( descriptor.getName(), descriptor.getPropertyType() ) );
                     }
                  }
               }
            }
            dynaClass = new BasicDynaClass( entityClass.getSimpleName(), null,
               properties.toArray( new DynaProperty[properties.size()] ) );
            DYNA_CLASSES.put( entityClass, dynaClass );
         }
         return dynaClass;
      }
   }

   @Override
   public Object get( String name ) {
      return values.get( name );
   }

   @Override
   public Object get( String name, int index ) {
      Object value = values.get( name );
      return value instanceof List ? ((List<?>) value).get( index ) : null;
   }

   @Override
   public Object get( String name, String key ) {
      Object value = values.get( name );
      return value instanceof Map ? ((Map<?, ?>) value).get( key ) : null;
   }

   @Override
   public boolean contains( String name, String key ) {
      Object value = values.get( name );
      return value instanceof Map && ((Map<?, ?>) value).containsKey( key );
   }

   @Override
   public void remove( String name, String key ) {
      Object value = values.get( name );
      if( value instanceof Map ) {
         ((Map<?, ?>) value).remove( key );
      }
   }

   @Override
   public void set( String name, Object value ) {
      values.put( name, value );
   }

   @Override
   @SuppressWarnings( "unchecked" )
   public void set( String name, int index, Object value ) {
      ((List<Object>) values.get( name )).set( index, value );
   }

   @Override
   @SuppressWarnings( "unchecked" )
   public void set( String name, String key, Object value ) {
      Object map = values.get( name );
      if( !(map instanceof Map) ) {
         map = new LinkedHashMap<String, Object>();
         values.put( name, map );
      }
      ((Map<String, Object>) map).put( key, value );
   }

   /** Whether the property holds a value. */
   public boolean has( String name ) {
      return values.get( name ) != null;
   }

   @SuppressWarnings( "unchecked" )
   public Map<String, Object> getBsmExtraFields() {
      return (Map<String, Object>) values.get( EXTRA_FIELDS );
   }

   public void setBsmExtraFields( Map<String, Object> bsmExtraFields ) {
      values.put( EXTRA_FIELDS, bsmExtraFields );
   }

   /** Whether the property was given (e.g. by the request body), even as null. */
   public boolean isSet( String name ) {
      return values.containsKey( name );
   }

   // ---- names ----

   /** The (uncapitalized) document field name of a property. */
   public String getInternalName( String property ) {
      if( property == null ) {
         return null;
      }
      for( Map.Entry<String, String> rename : getRenames().entrySet() ) {
         if( rename.getValue().equals( property ) ) {
            return rename.getKey();
         }
      }
      return property;
   }

   /** The property of a document field (given uncapitalized). */
   public String getExternalName( String internal ) {
      String renamed = getRenames().get( internal );
      return renamed != null ? renamed : internal;
   }

   private String fieldOf( String property ) {
      String internal = getInternalName( property );
      return Character.toUpperCase( internal.charAt( 0 ) ) + internal.substring( 1 );
   }

   // ---- document ----

   /**
    * Fills the properties from the document's fields the access allows to read; the extra fields
    * asked for (document fields the entity has no property for, or "field_caption" for the text of
    * a link) go into the map property bsmExtraFields.
    */
   public void fromDocument( Document document, List<String> bsmExtraFields, BeanAccessControl access ) {
      for( DynaProperty property : getDynaClass().getDynaProperties() ) {
         String name = property.getName();
         if( name.equals( EXTRA_FIELDS ) ) {
            continue;
         }
         String field = fieldOf( name );
         if( name.equals( "id" ) && document.getValue( field ).isNull() && !document.getKeyValue().isNull() ) {
            // the entity's id is the key of its document where no field holds it; a key that is
            // itself made of links (the team calendar's entries) stands as the document's link
            String key = document.getKeyValue().stringValue();
            values.put( name, key.indexOf( '/' ) < 0 ? key : document.createDocumentLink().toString() );
            continue;
         }
         if( !document.hasValue( field ) || (access != null && !access.canRead( field )) ) {
            continue;
         }
         values.put( name, toBean( name, property.getType(), document.getValue( field ) ) );
      }
      if( bsmExtraFields != null && !bsmExtraFields.isEmpty() ) {
         Map<String, Object> extra = new LinkedHashMap<String, Object>();
         for( String name : bsmExtraFields ) {
            boolean caption = name.endsWith( "_caption" );
            String field = fieldOf( caption ? name.substring( 0, name.length() - 8 ) : name );
            if( !document.hasValue( field ) || (access != null && !access.canRead( field )) ) {
               continue;
            }
            Value value = document.getValue( field );
            extra.put( name, caption ? caption( value ) : text( value ) );
         }
         values.put( EXTRA_FIELDS, extra );
      }
   }

   private static String text( Value value ) {
      if( value == null || value.isNull() ) {
         return null;
      }
      if( value.getType() == Value.TYPE_DOCUMENT_LINK ) {
         return value.documentLinkValue().getKey().stringValue();
      }
      return value.stringValue();
   }

   private static String caption( Value value ) {
      if( value == null || value.isNull() ) {
         return null;
      }
      if( value.getType() == Value.TYPE_DOCUMENT_LINK ) {
         Document linked = value.documentLinkValue().getDocument();
         return linked != null ? String.valueOf( linked ) : value.documentLinkValue().getKey().stringValue();
      }
      return value.stringValue();
   }

   private Object toBean( String name, Class<?> type, Value value ) {
      TwoWayConverter converter = getRetypes().get( name );
      if( converter != null ) {
         return converter.toBean( value == null || value.isNull() ? null : value.getObject() );
      }
      if( value == null || value.isNull() ) {
         return null;
      }
      if( type == String.class ) {
         return text( value );
      }
      if( type == Integer.class || type == int.class ) {
         return value.intValue();
      }
      if( type == Long.class || type == long.class ) {
         return value.longValue();
      }
      if( type == Double.class || type == double.class ) {
         return value.doubleValue();
      }
      if( type == Boolean.class || type == boolean.class ) {
         return value.booleanValue();
      }
      if( type == PureDate.class ) {
         return new PureDate( value.dateValue() );
      }
      if( type == Time.class ) {
         return new Time( value.dateValue() == null ? null : value.dateValue().getTime() );
      }
      if( type == Date.class ) {
         return value.dateValue() == null ? null : value.dateValue().getTime();
      }
      if( List.class.isAssignableFrom( type ) ) {
         List<String> list = new ArrayList<String>();
         if( value.getType() == Value.TYPE_COLLECTION ) {
            for( Object entry : value.collectionValue() ) {
               list.add( entry instanceof Value ? text( (Value) entry ) : String.valueOf( entry ) );
            }
         } else {
            list.add( text( value ) );
         }
         return list;
      }
      return value.getObject();
   }

   /**
    * Writes the given properties into the document's fields; a field the access does not allow to
    * write fails the whole write.
    */
   public void toDocument( Document document, BeanAccessControl access ) throws BeanAccessException {
      for( DynaProperty property : getDynaClass().getDynaProperties() ) {
         String name = property.getName();
         if( name.equals( EXTRA_FIELDS ) || !values.containsKey( name ) ) {
            continue;
         }
         String field = fieldOf( name );
         Value old = document.getValue( field );
         DocumentField definition = document.getField( field );
         Value value = toValue( name, old, values.get( name ), definition == null ? null : definition.getAllowedDocumentType() );
         if( old != null && old.equals( value ) ) {
            continue;
         }
         if( access != null && !access.canWrite( field ) ) {
            throw new BeanAccessException( field );
         }
         document.setValue( field, value );
      }
   }

   /**
    * The document value of the bean value: a text for a link field (or, in a list, for a list field
    * whose AllowedDocumentType names the type of its links) is the key of the linked document.
    */
   private Value toValue( String name, Value old, Object beanValue, String linkType ) {
      TwoWayConverter converter = getRetypes().get( name );
      Object object = converter != null ? converter.toDocument( beanValue ) : beanValue;
      if( object instanceof PureDate ) {
         return new Value( new Date( ((PureDate) object).getTime() ), Value.TYPE_DATE );
      }
      if( object instanceof Time ) {
         return new Value( ((Time) object).toDate( new Date( 0 ) ), Value.TYPE_DATETIME );
      }
      if( object instanceof String && old != null && old.getType() == Value.TYPE_DOCUMENT_LINK ) {
         DocumentLink link = old.documentLinkValue();
         if( ((String) object).isEmpty() ) {
            return new Value( Value.TYPE_DOCUMENT_LINK );
         }
         // an empty link of a new document names no target: the field names its type
         return new Value( new DocumentLink( link != null ? link.getDatastoreName() : "Default",
            link != null ? link.getType() : linkType != null ? linkType : fieldOf( name ), new Value( (String) object ) ) );
      }
      if( object instanceof Collection ) {
         List<Value> list = new ArrayList<Value>();
         for( Object entry : (Collection<?>) object ) {
            list.add( entry instanceof String && linkType != null
               ? new Value( new DocumentLink( "Default", linkType, new Value( (String) entry ) ) ) : Value.create( entry ) );
         }
         return new Value( list );
      }
      if( object == null ) {
         return new Value( old != null ? old.getType() : Value.TYPE_STRING );
      }
      return Value.create( object );
   }

   /** Takes the properties of another implementation of the entity. */
   public void fromBean( Object entity ) {
      if( entity == null ) {
         return;
      }
      for( DynaProperty property : getDynaClass().getDynaProperties() ) {
         try {
            Object value = PropertyUtils.getSimpleProperty( entity, property.getName() );
            if( value != null ) {
               values.put( property.getName(), value );
            }
         } catch( Exception ex ) {
            // the other implementation lacks the property
         }
      }
   }

   @Override
   public String toString() {
      return entityClass.getSimpleName() + values;
   }

}
