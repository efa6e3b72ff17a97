package de.norvovex.restclient.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Base of the entity classes that the REST client and its Groovy scripts share (e.g.
 * de.norvovex.api.team.Like). The REST client's beans keep their properties here by name, as read
 * from or written to the API's JSON; dates travel as text in the API's date-time format.
 */
public class GBean {

   /**
    * Has no zone and no milliseconds; parsing and formatting use the default time zone.
    */
   public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

   /**
    * Properties stay in the order they were first set, which is the order that getValues and
    * toString show.
    */
   private Map<String, Object> values = new LinkedHashMap<String, Object>();

   /**
    * This is the live map, so changes made through it reach the bean.
    */
   public Map<String, Object> getValues() {
      return values;
   }

   protected Object get( String name ) {
      return values.get( name );
   }

   protected void set( String name, Object value ) {
      values.put( name, value );
   }

   protected String getString( String name ) {
      Object value = values.get( name );
      return value == null ? null : value.toString();
   }

   /**
    * A number is cut to a long, so 2.9 gives 2. Text that is not an integer throws
    * NumberFormatException.
    */
   protected long getLong( String name ) {
      Object value = values.get( name );
      if( value == null || "".equals( value ) ) {
         return 0;
      }
      return value instanceof Number ? ( (Number)value ).longValue() : Long.parseLong( value.toString() );
   }

   /**
    * True only for text equal to "true", ignoring case. False when the property is missing.
    */
   protected boolean getBoolean( String name ) {
      Object value = values.get( name );
      return value != null && Boolean.parseBoolean( value.toString() );
   }

   protected Date getDate( String name ) {
      Object value = values.get( name );
      if( value == null || value instanceof Date ) {
         return (Date)value;
      }
      if( value instanceof Number ) {
         return new Date( ( (Number)value ).longValue() );
      }
      return parseDate( value.toString() );
   }

   @SuppressWarnings( "unchecked" )
   protected List<String> getStrings( String name ) {
      Object value = values.get( name );
      if( value == null ) {
         return null;
      }
      List<String> list = new ArrayList<String>();
      if( value instanceof List ) {
         for( Object o : (List<Object>)value ) {
            list.add( o == null ? null : o.toString() );
         }
      } else {
         list.add( value.toString() );
      }
      return list;
   }

   /**
    * Empty text gives null. Text that doesn't begin in DATE_FORMAT throws
    * IllegalArgumentException.
    */
   public static Date parseDate( String text ) {
      if( text.length() == 0 ) {
         return null;
      }
      try {
         // a longer text carries milliseconds or a zone, which the format ignores
         return new SimpleDateFormat( DATE_FORMAT ).parse( text );
      } catch( ParseException ex ) {
         throw new IllegalArgumentException( "Not a date: " + text, ex );
      }
   }

   public static String formatDate( Date date ) {
      return new SimpleDateFormat( DATE_FORMAT ).format( date );
   }

   /**
    * A Groovy script's property assignment: through the bean's setter where it has one (e.g.
    * de.norvovex.api.team.Like), else kept by name.
    */
   public void setProperty( String property, Object newValue ) {
      // This applies only to properties with a setter. A setter that fails is not stored by name
      // instead.
      if( PropertyUtils.isWriteable( this, property ) ) {
         try {
            PropertyUtils.setSimpleProperty( this, property, newValue );
            return;
         } catch( Exception ex ) {
            throw new IllegalArgumentException( "Cannot set " + property + " of "
               + getClass().getSimpleName(), ex );
         }
      }
      set( property, newValue );
   }

   @Override
   public String toString() {
      // Shows the map, for example GCalendarEntry{id=7, name=x}.
      return getClass().getSimpleName() + values;
   }

}
