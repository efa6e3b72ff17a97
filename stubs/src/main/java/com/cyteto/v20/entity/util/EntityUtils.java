// Stand-in for the platform's entity helpers com.cyteto.v20.entity.util.EntityUtils (the platform
// is not available here). Holds only the members the project calls.
package com.cyteto.v20.entity.util;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.Entity;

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
    * A link to the entity's document in the named datastore.
    */
   public static DocumentLink createLink( Entity entity, String datastoreName ) {
      return new DocumentLink( datastoreName, entity.getEntityType().getName(), new Value( entity.getId() ) );
   }

}
