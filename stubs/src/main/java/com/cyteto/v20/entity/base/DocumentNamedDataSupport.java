// Stand-in for the platform's document-backed entity fields
// com.cyteto.v20.entity.base.DocumentNamedDataSupport (the platform is not available here).
package com.cyteto.v20.entity.base;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.util.EntityUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Entity fields read from and written to a document. Entities are held as document links and
 * followed through the realm; collections as lists of values.
 */
public class DocumentNamedDataSupport implements NamedDataSupport {

   private final AbstractEntityRealm realm;
   private final Document document;

   public DocumentNamedDataSupport( AbstractEntityRealm realm, Document document ) {
      this.realm = realm;
      this.document = document;
   }

   public Document getDocument() {
      return document;
   }

   public String stringValue( String name ) {
      return document.stringValue( name );
   }

   public double doubleValue( String name ) {
      return document.doubleValue( name );
   }

   public int intValue( String name ) {
      return document.intValue( name );
   }

   public boolean booleanValue( String name ) {
      return document.booleanValue( name );
   }

   public Date dateValue( String name ) {
      return day( dateTimeValue( name ) );
   }

   public Date dateTimeValue( String name ) {
      return document.dateValue( name ) == null ? null : document.dateValue( name ).getTime();
   }

   /**
    * The entity the link in the field points at, or null when the field holds no link.
    *
    * @throws DataNotFoundException when the linked document is not stored
    */
   public Entity entityValue( String name ) throws DataNotFoundException {
      DocumentLink link = document.documentLinkValue( name );
      if( link == null || link.isNull() ) {
         return null;
      }
      return realm.follow( link );
   }

   /**
    * The field's list: linked entities for links (those no longer stored are left out), the
    * values themselves for other values; empty when the field is unset (callers loop over it unchecked).
   /**
    * The field's list: linked entities for links (those no longer stored are left out), the values
    * themselves for other values (as the callers compare and cast them); null when the field is unset.
    */
   public Collection collectionValue( String name ) {
      if( getNull( name ) ) {
         return new ArrayList();
      }
      List result = new ArrayList();
      for( Iterator i = document.collectionValue( name ).iterator(); i.hasNext(); ) {
         Value value = (Value) i.next();
         if( value.documentLinkValue() != null ) {
            try {
               result.add( realm.follow( value.documentLinkValue() ) );
            }
            catch( DataNotFoundException ex ) {
               ;
            }
         }
         else {
            result.add( value );
         }
      }
      return result;
   }

   public boolean has( String name ) {
      return document.has( name );
   }

   public boolean getNull( String name ) {
      return !document.hasValue( name );
   }

   public void setNull( String name ) {
      document.setValue( name, new Value( document.getValue( name ).getType() ) );
   }

   public void setValue( String name, Object value ) {
      document.setValue( name, toValue( value, realm.getDatastoreName() ) );
   }

   /**
    * The document value for a field value: entities become links into the given datastore.
    */
   static Value toValue( Object value, String datastoreName ) {
      if( value instanceof Entity ) {
         try {
            return new Value( EntityUtils.createLink( (Entity) value, datastoreName ) );
         } catch( java.text.ParseException ex ) {
            throw new IllegalArgumentException( "Unreadable id of " + value, ex );
         }
      }
      if( value instanceof Date ) {
         return new Value( (Date) value, Value.TYPE_DATETIME );
      }
      if( value instanceof Collection ) {
         Value list = new Value( Value.TYPE_COLLECTION );
         ValueList values = list.collectionValue();
         for( Iterator i = ((Collection) value).iterator(); i.hasNext(); ) {
            values.add( toValue( i.next(), datastoreName ) );
         }
         return list;
      }
      return Value.create( value );
   }

   static Date day( Date date ) {
      if( date == null ) {
         return null;
      }
      Calendar calendar = Calendar.getInstance();
      calendar.setTime( date );
      calendar.set( Calendar.HOUR_OF_DAY, 0 );
      calendar.set( Calendar.MINUTE, 0 );
      calendar.set( Calendar.SECOND, 0 );
      calendar.set( Calendar.MILLISECOND, 0 );
      return calendar.getTime();
   }

}
