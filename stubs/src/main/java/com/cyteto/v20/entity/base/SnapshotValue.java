// Stand-in for the platform's field of an entity copy com.cyteto.v20.entity.base.SnapshotValue
// (the platform is not available here).
package com.cyteto.v20.entity.base;

import com.cyteto.v20.entity.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * One field value of an entity copy; dates and collections are copied on the way in.
 */
public class SnapshotValue {

   private final Object value;

   public SnapshotValue( Object value ) {
      if( value instanceof Date ) {
         this.value = new Date( ((Date) value).getTime() );
      }
      else if( value instanceof Collection ) {
         this.value = new ArrayList( (Collection) value );
      }
      else {
         this.value = value;
      }
   }

   public boolean isNull() {
      return value == null;
   }

   public String stringValue() {
      return value == null ? null : value.toString();
   }

   public double doubleValue() {
      return value instanceof Number ? ((Number) value).doubleValue() : 0;
   }

   public int intValue() {
      return value instanceof Number ? ((Number) value).intValue() : 0;
   }

   public boolean booleanValue() {
      return value instanceof Boolean && ((Boolean) value).booleanValue();
   }

   public Date dateValue() {
      return DocumentNamedDataSupport.day( dateTimeValue() );
   }

   public Date dateTimeValue() {
      return value instanceof Date ? new Date( ((Date) value).getTime() ) : null;
   }

   public Entity entityValue() {
      return (Entity) value;
   }

   public Collection collectionValue() {
      return value == null ? null : new ArrayList( (Collection) value );
   }

}
