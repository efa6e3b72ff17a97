// Stand-in for the platform's JDBC connection settings com.cyteto.v20.datastore.JDBC (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.xml.XmlWriter;
import com.cyteto.v20.document.Document;

import java.io.File;
import java.io.IOException;

/**
 * The settings of one JDBC connection, kept as a configuration document of type JDBC whose key
 * is the connection's name (config/JDBC_NAME.xml).
 */
public class JDBC {

   public static final String TYPE = "JDBC";

   private final Document document;

   /** New, empty settings. */
   public JDBC( Application application ) {
      this( application, new Document( application ) );
      document.setType( TYPE );
   }

   /** The settings held by the document (its other fields are kept). */
   public JDBC( Application application, Document document ) {
      this.document = document;
   }

   public String getName() {
      return document.stringValue( TYPE );
   }

   public void setName( String name ) {
      document.setValue( TYPE, name );
   }

   public String getDBMS() {
      return document.stringValue( "DBMS" );
   }

   public void setDBMS( String dbms ) {
      document.setValue( "DBMS", dbms );
   }

   public String getDriver() {
      return document.stringValue( "Driver" );
   }

   public void setDriver( String driver ) {
      document.setValue( "Driver", driver );
   }

   public String getURL() {
      return document.stringValue( "URL" );
   }

   public void setURL( String url ) {
      document.setValue( "URL", url );
   }

   public String getUser() {
      return document.stringValue( "User" );
   }

   public void setUser( String user ) {
      document.setValue( "User", user );
   }

   public String getPassword() {
      return document.stringValue( "Password" );
   }

   public void setPassword( String password ) {
      document.setValue( "Password", password );
   }

   public void setTableNamesLowerCase( boolean lowerCase ) {
      document.setValue( "TableNamesLowerCase", Boolean.valueOf( lowerCase ) );
   }

   /**
    * Writes the settings into the configuration directory, as JDBC_NAME.xml.
    */
   public void save( File configDir ) throws IOException {
      new XmlWriter( document ).write( new File( configDir, TYPE + "_" + getName() + ".xml" ), true );
   }

}
