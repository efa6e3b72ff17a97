package de.norvovex.api.hr;

/**
 * The Group entity of the REST API, as its bean GroupBean holds it.
 */
public interface Group {

   /**
    * Every property has a getter and a setter, so a bean can be filled one field at a time.
    */
   String getId();

   void setId( String id );

   String getName();

   void setName( String name );

   String getDescription();

   void setDescription( String description );

}
