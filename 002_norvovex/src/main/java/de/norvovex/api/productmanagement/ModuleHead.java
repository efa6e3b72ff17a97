package de.norvovex.api.productmanagement;

/**
 * The ModuleHead entity of the REST API, as its bean ModuleHeadBean holds it.
 */
public interface ModuleHead {

   /**
    * The id and the name are both plain strings; no format is enforced here.
    */
   String getId();

   void setId( String value );

   String getName();

   void setName( String value );

}
