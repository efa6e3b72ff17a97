package de.norvovex.api.productmanagement;

/**
 * The ModuleVersion entity of the REST API, as its bean ModuleVersionBean holds it.
 */
public interface ModuleVersion {

   String getId();

   void setId( String value );

   /**
    * A string, so plain String comparison puts "1.10" before "1.9".
    */
   String getVersionNumber();

   void setVersionNumber( String value );

}
