// Stand-in for the platform's entity field storage com.cyteto.v20.entity.base.NamedDataSupport (the
// platform is not available here).
package com.cyteto.v20.entity.base;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

/**
 * The named field values behind an entity: either plain values in memory or a stored document.
 * Entity fields hold entities, collection fields hold collections of entities or plain values.
 */
public interface NamedDataSupport {

   public String stringValue( String name );

   public double doubleValue( String name );

   public int intValue( String name );

   public boolean booleanValue( String name );

   /**
    * The date of the field, without the time of day.
    */
   public Date dateValue( String name );

   /**
    * The date of the field with its time of day.
    */
   public Date dateTimeValue( String name );

   public Entity entityValue( String name ) throws DataNotFoundException;

   public Collection collectionValue( String name );

   /**
    * True when the field is held, set or not.
    */
   public boolean has( String name );

   /**
    * True when the field is unset or empty.
    */
   public boolean getNull( String name );

   public void setNull( String name );

   public void setValue( String name, Object value );

}
