// Stand-in for the platform's entity helpers com.cyteto.v20.entity.util.EntityUtils (the platform
// is not available here). Holds only the members the project calls.
package com.cyteto.v20.entity.util;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.Entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EntityUtils {

   private EntityUtils() {
   }

   /**
    * The id of an entity whose key is made of several fields: the parts joined by "|" (entities
    * by their id, dates as yyyyMMddHHmmss).
    *
    * @throws IllegalArgumentException when a part is unset
    */
   public static String getId( Object... parts ) {
      StringBuffer id = new StringBuffer();
      for( int i = 0; i < parts.length; i++ ) {
         Object part = parts[i];
         if( part == null ) {
            throw new IllegalArgumentException( "Key part " + i + " is not set" );
         }
         if( i > 0 ) {
            id.append( '|' );
         }
         if( part instanceof Entity ) {
            id.append( ((Entity) part).getId() );
         }
         else if( part instanceof Date ) {
            id.append( new SimpleDateFormat( "yyyyMMddHHmmss" ).format( (Date) part ) );
         }
         else {
            id.append( part );
         }
      }
      return id.toString();
   }

   /**
    * A link to the entity's document in the named datastore. An id of several parts (see getId)
    * gives one key per part, the dates read back from yyyyMMddHHmmss.
    *
    * @throws ParseException when a date part cannot be read
    */
   public static DocumentLink createLink( Entity entity, String datastoreName ) throws ParseException {
      String id = entity.getId();
      if( id == null || id.indexOf( '|' ) < 0 ) {
         return new DocumentLink( datastoreName, entity.getEntityType().getName(), new Value( id ) );
      }
      String[] parts = id.split( "\\|" );
      Value[] keys = new Value[parts.length];
      for( int i = 0; i < parts.length; i++ ) {
         keys[i] = parts[i].matches( "\\d{14}" ) ? new Value( new SimpleDateFormat( "yyyyMMddHHmmss" ).parse( parts[i] ) )
            : new Value( parts[i] );
      }
      return new DocumentLink( datastoreName, entity.getEntityType().getName(), keys );
   }

}
