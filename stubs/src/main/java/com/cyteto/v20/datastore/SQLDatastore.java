// Stand-in for the platform's SQL document store com.cyteto.v20.datastore.SQLDatastore (the
// platform is not available here): stores documents in an H2 database through JDBC.
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each document as one row (number, type, key, values) of the table DOCUMENTS. A document
 * stored without a key gets the next number of the sequence DOCUMENT_KEYS. Several documents may
 * share a key (e.g. tax rates of one name at different dates); a link made from a stored document
 * finds that one, any other link the first stored.
 */
public class SQLDatastore implements Datastore {

   private final Application application;
   private final String name;
   private final Connection connection;

   private static final Map<String, Datastore> OPEN = new HashMap<String, Datastore>();

   /**
    * Opens (and if needed creates) the store at the given JDBC URL, e.g. jdbc:h2:./data/default.
    */
   public SQLDatastore( Application application, String name, String url ) throws DatastoreException {
      this( application, name, open( url ) );
   }

   /**
    * The store in the database of the given connection (its table is created if needed).
    */
   public SQLDatastore( Application application, String name, Connection connection ) throws DatastoreException {
      this.application = application;
      this.name = name;
      this.connection = connection;
      try {
         Statement statement = connection.createStatement();
         statement.execute( "CREATE TABLE IF NOT EXISTS DOCUMENTS ( ID BIGINT AUTO_INCREMENT PRIMARY KEY, "
                            + "DOCTYPE VARCHAR(200) NOT NULL, DOCKEY VARCHAR(400) NOT NULL, DATA BLOB )" );
         statement.execute( "CREATE INDEX IF NOT EXISTS DOCUMENTS_KEY ON DOCUMENTS ( DOCTYPE, DOCKEY )" );
         statement.execute( "CREATE SEQUENCE IF NOT EXISTS DOCUMENT_KEYS" );
         statement.close();
         synchronized( OPEN ) {
            OPEN.put( name, this );
         }
      }
      catch( SQLException ex ) {
         throw new DatastoreException( "Cannot open datastore " + name, ex );
      }
   }

   /** The settings of the store: no structure to check, the URL of its database. */
   public DatastoreConfig getConfig() {
      try {
         return new DatastoreConfig( false, connection.getMetaData().getURL() );
      }
      catch( SQLException ex ) {
         return new DatastoreConfig( false );
      }
   }

   private static Connection open( String url ) throws DatastoreException {
      try {
         return DriverManager.getConnection( url, "", "" );
      }
      catch( SQLException ex ) {
         throw new DatastoreException( "Cannot open database " + url, ex );
      }
   }

   public String getName() {
      return name;
   }

   private boolean actionsActive = true;

   public synchronized void activateActions( boolean active ) {
      this.actionsActive = active;
   }

   public synchronized boolean actionsActivated() {
      return actionsActive;
   }

   public StopEvents stopEvents() {
      return new StopEvents( this );
   }

   /**
    * Asks that the query loads the field at once; the stand-in always loads whole documents.
    */
   public static void earlyLoad( Query query, String field ) {
      query.setSpecialProperty( "EarlyLoad_" + field, new Value( true ) );
   }

   /**
    * Asks that the query loads all fields at once; the stand-in always loads whole documents.
    */
   public static void loadAll( Query query ) {
      query.setSpecialProperty( "LoadAll", new Value( true ) );
   }

   /**
    * Whether documents of the template's type can be stored: all types share one table here.
    */
   public boolean tableExists( com.cyteto.v20.document.template.DocumentTemplate template ) {
      return true;
   }

   /**
    * Drops every stored document of the template's type (all clients).
    */
   public synchronized void dropTable( com.cyteto.v20.document.template.DocumentTemplate template ) throws DatastoreException {
      try {
         PreparedStatement statement = connection.prepareStatement( "DELETE FROM DOCUMENTS WHERE DOCTYPE = ?" );
         statement.setString( 1, template.getType() );
         statement.executeUpdate();
         statement.close();
      }
      catch( SQLException ex ) {
         throw new DatastoreException( "Cannot drop " + template.getType(), ex );
      }
   }

   /**
    * Makes room for documents of the template's type: the shared table is already there.
    */
   public void createTable( com.cyteto.v20.document.template.DocumentTemplate template ) throws DatastoreException {
   }

   /**
    * Creates (and drops) the tables of the templates: the shared table holds every type already.
    */
   public void checkTables( boolean create, boolean drop ) {
   }

   /**
    * Makes the store write its tables directly instead of through the data view service. The
    * stand-in store has no data view and always writes its table directly, so nothing is left to do.
    */
   public void removeDataViewService() {
   }

   public Application getApplication() {
      return application;
   }

   public synchronized Document getDocument( DocumentLink link ) throws DatastoreException {
      if( link == null || link.isNull() ) {
         throw new DataNotFoundException( "Empty link" );
      }
      if( link.getKeyCount() > 1 ) {
         return getDocumentByKeys( link );
      }
      try {
         PreparedStatement statement =
            connection.prepareStatement( "SELECT ID, DATA FROM DOCUMENTS WHERE DOCTYPE = ? AND DOCKEY = ? "
                                         + "ORDER BY CASE WHEN ID = ? THEN 0 ELSE 1 END, ID" );
         statement.setString( 1, link.getType() );
         statement.setString( 2, link.getKey().stringValue() );
         statement.setLong( 3, link.getStoreId() );
         ResultSet rs = statement.executeQuery();
         try {
            if( !rs.next() ) {
               throw new DataNotFoundException( link );
            }
            return read( rs.getLong( 1 ), rs.getBytes( 2 ) );
         }
         finally {
            rs.close();
            statement.close();
         }
      }
      catch( SQLException ex ) {
         throw new DatastoreException( "Cannot read " + link, ex );
      }
   }

   /**
    * The document of the link's type whose key fields hold the link's compound key. The key fields
    * are the fields of the type marked "IsKey", in their order; for a type without them, the
    * fields of each document in the order they were set, its own id field left out.
    */
   private Document getDocumentByKeys( DocumentLink link ) throws DatastoreException {
      Value[] keys = link.getKeys();
      List<String> keyFields = new ArrayList<String>();
      com.cyteto.v20.document.template.DocumentTemplate template =
         com.cyteto.v20.document.template.Templates.getTemplate( application, name, link.getType() );
      if( template != null ) {
         for( java.util.Iterator<String> names = template.getNames(); names.hasNext(); ) {
            String field = names.next();
            Value isKey = template.getField( field ).getProperty( "IsKey" );
            if( isKey != null && isKey.booleanValue() ) {
               keyFields.add( field );
            }
         }
      }
      Query query = new Query();
      query.setDocumentType( link.getType() );
      for( Document document : query( query ) ) {
         List<String> fields = keyFields;
         if( fields.isEmpty() ) {
            fields = document.getFieldNames();
            fields.remove( link.getType() );
         }
         boolean matches = fields.size() >= keys.length;
         for( int i = 0; matches && i < keys.length; i++ ) {
            matches = document.getValue( fields.get( i ) ).equals( keys[i] );
         }
         if( matches ) {
            return document;
         }
      }
      throw new DataNotFoundException( link );
   }

   /**
    * Raises the document event (BeforeInsert, AfterInsert ...) on the template listeners of its type
    * unless the actions are stopped.
    */
   private void raise( Document document, String command ) throws DatastoreException {
      if( actionsActive ) {
         try {
            com.cyteto.v20.action.listener.TemplateListeners.raise( document, command );
         }
         catch( DatastoreException ex ) {
            throw ex;
         }
         catch( Exception ex ) {
            throw new DatastoreException( command + " of " + document.getType() + " failed", ex );
         }
      }
   }

   public synchronized void insert( Document document ) throws DatastoreException {
      raise( document, "BeforeInsert" );
      try {
         if( document.getKeyValue().isNull() ) {
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery( "SELECT NEXT VALUE FOR DOCUMENT_KEYS" );
            rs.next();
            document.setValue( document.getType(), new Value( String.valueOf( rs.getLong( 1 ) ) ) );
            rs.close();
            statement.close();
         }
         document.setDatastore( this );
         PreparedStatement statement =
            connection.prepareStatement( "INSERT INTO DOCUMENTS ( DOCTYPE, DOCKEY, DATA ) VALUES ( ?, ?, ? )",
                                         Statement.RETURN_GENERATED_KEYS );
         statement.setString( 1, document.getType() );
         statement.setString( 2, document.getKeyValue().stringValue() );
         statement.setBytes( 3, write( document ) );
         statement.executeUpdate();
         ResultSet keys = statement.getGeneratedKeys();
         keys.next();
         document.setStoreId( keys.getLong( 1 ) );
         keys.close();
         statement.close();
      }
      catch( SQLException ex ) {
         throw new DatastoreException( "Cannot insert " + document.getType() + " "
                                       + document.getKeyValue(), ex );
      }
      raise( document, "AfterInsert" );
      if( actionsActivated() ) {
         com.cyteto.v20.datastore.event.DatastoreEventManager.getInstance().fireCreated( document );
      }
   }

   public synchronized void update( Document document ) throws DatastoreException {
      raise( document, "BeforeUpdate" );
      try {
         PreparedStatement statement =
            connection.prepareStatement( "UPDATE DOCUMENTS SET DATA = ?, DOCKEY = ? WHERE ID = ?" );
         statement.setBytes( 1, write( document ) );
         statement.setString( 2, document.getKeyValue().stringValue() );
         statement.setLong( 3, document.getStoreId() );
         int count = statement.executeUpdate();
         statement.close();
         if( count == 0 ) {
            throw new DataNotFoundException( "No document " + document.createDocumentLink() );
         }
      }
      catch( SQLException ex ) {
         throw new DatastoreException( "Cannot update " + document.getType(), ex );
      }
      raise( document, "AfterUpdate" );
      if( actionsActivated() ) {
         com.cyteto.v20.datastore.event.DatastoreEventManager.getInstance().fireChanged( document );
      }
   }

   public synchronized void delete( Document document ) throws DatastoreException {
      raise( document, "BeforeDelete" );
      try {
         PreparedStatement statement =
            connection.prepareStatement( "DELETE FROM DOCUMENTS WHERE ID = ?" );
         statement.setLong( 1, document.getStoreId() );
         statement.executeUpdate();
         statement.close();
      }
      catch( SQLException ex ) {
         throw new DatastoreException( "Cannot delete " + document.getType(), ex );
      }
      raise( document, "AfterDelete" );
      if( actionsActivated() ) {
         com.cyteto.v20.datastore.event.DatastoreEventManager.getInstance().fireDeleted( document );
      }
   }

   /** Deletes every stored document: the datastore holds the data of one client. */
   public synchronized void deleteClientData( com.cyteto.v20.multiclient.Client client ) throws DatastoreException {
      try {
         Statement statement = connection.createStatement();
         statement.executeUpdate( "DELETE FROM DOCUMENTS" );
         statement.close();
      }
      catch( SQLException ex ) {
         throw new DatastoreException( "Cannot delete the data of client " + client.getId(), ex );
      }
   }

   /**
    * The stored documents of the query's type that meet its expressions, sorted as it asks.
    *
    * @throws IllegalStateException when the database cannot be read
    */
   public synchronized CollectionDocument query( final Query query ) {
      List<Document> found = new ArrayList<Document>();
      try {
         // A query without a type that asks to load all (special property SQL_LoadAll) finds the
         // documents of every type.
         Value loadAll = query.getSpecialProperty( "SQL_LoadAll" );
         boolean allTypes = query.getDocumentType() == null && loadAll != null && loadAll.booleanValue();
         PreparedStatement statement = allTypes
            ? connection.prepareStatement( "SELECT ID, DATA FROM DOCUMENTS ORDER BY ID" )
            : connection.prepareStatement( "SELECT ID, DATA FROM DOCUMENTS WHERE DOCTYPE = ? ORDER BY ID" );
         if( !allTypes ) {
            statement.setString( 1, query.getDocumentType() );
         }
         ResultSet rs = statement.executeQuery();
         while( rs.next() ) {
            found.add( read( rs.getLong( 1 ), rs.getBytes( 2 ) ) );
         }
         rs.close();
         statement.close();
      }
      catch( SQLException ex ) {
         throw new IllegalStateException( "Cannot query " + query.getDocumentType(), ex );
      }
      catch( DatastoreException ex ) {
         throw new IllegalStateException( "Cannot query " + query.getDocumentType(), ex );
      }
      CollectionDocument result = new CollectionDocumentImpl( application, query.getDocumentType() );
      List<Document> matching = new ArrayList<Document>();
      for( Document document : found ) {
         if( query.matches( document, this ) ) {
            matching.add( document );
         }
      }
      Collections.sort( matching, new Comparator<Document>() {
         public int compare( Document a, Document b ) {
            return query.compare( a, b );
         }
      } );
      for( Document document : matching ) {
         result.addDocument( document );
      }
      return result;
   }

   /**
    * Whether the database holds a table of that name (any case).
    */
   public synchronized boolean tableExists( String table ) {
      try {
         ResultSet rs = connection.getMetaData().getTables( null, null, null, new String[] { "TABLE" } );
         try {
            while( rs.next() ) {
               if( table.equalsIgnoreCase( rs.getString( "TABLE_NAME" ) ) ) {
                  return true;
               }
            }
            return false;
         }
         finally {
            rs.close();
         }
      }
      catch( SQLException ex ) {
         return false;
      }
   }

   /**
    * The last opened datastore of that name, or null.
    */
   public static Datastore getOpen( String name ) {
      synchronized( OPEN ) {
         return OPEN.get( name );
      }
   }

   private byte[] write( Document document ) throws DatastoreException {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream( bytes );
         out.writeObject( document );
         out.close();
         return bytes.toByteArray();
      }
      catch( IOException ex ) {
         throw new DatastoreException( "Cannot write " + document.getType(), ex );
      }
   }

   private Document read( long id, byte[] data ) throws DatastoreException {
      try {
         ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( data ) );
         Document document = (Document) in.readObject();
         in.close();
         document.setApplication( application );
         document.setDatastore( this );
         document.setPersistent( true );
         document.setStoreId( id );
         document.setUnchanged();
         return document;
      }
      catch( IOException ex ) {
         throw new DatastoreException( "Cannot read a stored document", ex );
      }
      catch( ClassNotFoundException ex ) {
         throw new DatastoreException( "Cannot read a stored document", ex );
      }
   }

}
