// Stand-in for the platform's in-memory entity fields
// com.cyteto.v20.entity.base.SimpleNamedDataSupport (the platform is not available here).
package com.cyteto.v20.entity.base;

import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Field values of an entity that is not stored yet, kept as plain Java objects.
 */
public class SimpleNamedDataSupport implements NamedDataSupport {

   private final Map values = new LinkedHashMap();

   public SimpleNamedDataSupport() {
   }

   /**
    * The names and values held, in the order they were set.
    */
   public Map getValues() {
      return values;
   }

   public String stringValue( String name ) {
      Object value = values.get( name );
      return value == null ? null : value.toString();
   }

   public double doubleValue( String name ) {
      Object value = values.get( name );
      return value instanceof Number ? ((Number) value).doubleValue() : 0;
   }

   public int intValue( String name ) {
      Object value = values.get( name );
      return value instanceof Number ? ((Number) value).intValue() : 0;
   }

   public boolean booleanValue( String name ) {
      Object value = values.get( name );
      return value instanceof Boolean && ((Boolean) value).booleanValue();
   }

   public Date dateValue( String name ) {
      return DocumentNamedDataSupport.day( dateTimeValue( name ) );
   }

   public Date dateTimeValue( String name ) {
      Object value = values.get( name );
      return value instanceof Date ? new Date( ((Date) value).getTime() ) : null;
   }

   public Entity entityValue( String name ) {
      Object value = values.get( name );
      return value instanceof Entity ? (Entity) value : null;
   }

   public Collection collectionValue( String name ) {
      Object value = values.get( name );
      return value instanceof Collection ? (Collection) value : null;
   }

   public boolean has( String name ) {
      return values.containsKey( name );
   }

   public boolean getNull( String name ) {
      return values.get( name ) == null;
   }

   public void setNull( String name ) {
      values.remove( name );
   }

   public void setValue( String name, Object value ) {
      values.put( name, value );
   }

}
