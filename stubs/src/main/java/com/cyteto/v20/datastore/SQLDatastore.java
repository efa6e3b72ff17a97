// Stand-in for the platform's SQL document store com.cyteto.v20.datastore.SQLDatastore (the
// platform is not available here): stores documents in an H2 database through JDBC.
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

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
 * Keeps each document as one row (number, type, key, values, datastore) of the table DOCUMENTS. A document
 * stored without a key gets the next number of the sequence DOCUMENT_KEYS. Documents of a type without
 * a template may share a key (e.g. tax rates of one name at different dates); a link made from a
 * stored document finds that one, any other link the first stored.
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
         // each datastore of the database holds its own rows
         statement.execute( "ALTER TABLE DOCUMENTS ADD COLUMN IF NOT EXISTS DATASTORE VARCHAR(200) DEFAULT 'Default' NOT NULL" );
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

   /** The documents whose BeforeInsert or BeforeUpdate listeners run now. */
   private final java.util.Set<Document> beforeEvents =
      java.util.Collections.newSetFromMap( new java.util.IdentityHashMap<Document, Boolean>() );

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
         PreparedStatement statement = connection.prepareStatement( "DELETE FROM DOCUMENTS WHERE DOCTYPE = ? AND DATASTORE = ?" );
         statement.setString( 1, template.getType() );
         statement.setString( 2, name );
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
            connection.prepareStatement( "SELECT ID, DATA FROM DOCUMENTS WHERE DOCTYPE = ? AND DOCKEY = ? AND DATASTORE = ? "
                                         + "ORDER BY CASE WHEN ID = ? THEN 0 ELSE 1 END, ID" );
         statement.setString( 1, link.getType() );
         statement.setString( 2, link.getKey().stringValue() );
         statement.setString( 3, name );
         statement.setLong( 4, link.getStoreId() );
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

   /**
    * Raises the event that comes before the document is stored; false when the document is saved by
    * a listener of that event itself (the store that raised it stores it when the event is done).
    */
   private boolean raiseBefore( Document document, String command ) throws DatastoreException {
      if( !beforeEvents.add( document ) ) {
         return false;
      }
      try {
         raise( document, command );
      }
      finally {
         beforeEvents.remove( document );
      }
      return true;
   }

   public synchronized void insert( Document document ) throws DatastoreException {
      if( !raiseBefore( document, "BeforeInsert" ) ) {
         return;
      }
      try {
         if( document.getKeyValue().isNull() ) {
            giveKey( document );
         }
         else if( keyTaken( document ) ) {
            throw new DuplicateKeyException( document.getType() + " " + document.getKeyValue() + " is stored already" );
         }
         document.setDatastore( this );
         keepBackLinks( document, null );
         PreparedStatement statement =
            connection.prepareStatement( "INSERT INTO DOCUMENTS ( DOCTYPE, DOCKEY, DATA, DATASTORE ) VALUES ( ?, ?, ?, ? )",
                                         Statement.RETURN_GENERATED_KEYS );
         statement.setString( 1, document.getType() );
         statement.setString( 2, document.getKeyValue().stringValue() );
         statement.setBytes( 3, write( document ) );
         statement.setString( 4, name );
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
      updateBackLinks( null, document );
      raise( document, "AfterInsert" );
      if( actionsActivated() ) {
         com.cyteto.v20.datastore.event.DatastoreEventManager.getInstance().fireCreated( document );
      }
   }

   /** Gives the document the next number of the sequence DOCUMENT_KEYS as its key. */
   public synchronized void giveKey( Document document ) throws DatastoreException {
      try {
         Statement statement = connection.createStatement();
         ResultSet rs = statement.executeQuery( "SELECT NEXT VALUE FOR DOCUMENT_KEYS" );
         rs.next();
         document.setValue( document.getKeyName(), new Value( String.valueOf( rs.getLong( 1 ) ) ) );
         rs.close();
         statement.close();
      }
      catch( SQLException ex ) {
         throw new DatastoreException( "No key for " + document.getType(), ex );
      }
   }

   /**
    * Whether a document of the type with the document's key is stored: a type the store has a
    * template of holds each key once (the values of all its fields marked IsKey).
    */
   private boolean keyTaken( Document document ) throws SQLException, DatastoreException {
      com.cyteto.v20.document.template.DocumentTemplate template =
         com.cyteto.v20.document.template.Templates.getTemplate( application, name, document.getType() );
      if( template == null ) {
         return false;
      }
      PreparedStatement statement =
         connection.prepareStatement( "SELECT ID, DATA FROM DOCUMENTS WHERE DOCTYPE = ? AND DOCKEY = ? AND DATASTORE = ?" );
      statement.setString( 1, document.getType() );
      statement.setString( 2, document.getKeyValue().stringValue() );
      statement.setString( 3, name );
      ResultSet rs = statement.executeQuery();
      try {
         while( rs.next() ) {
            Document stored = read( rs.getLong( 1 ), rs.getBytes( 2 ) );
            boolean same = true;
            for( java.util.Iterator<String> names = template.getNames(); names.hasNext(); ) {
               String field = names.next();
               Value isKey = template.getField( field ).getProperty( "IsKey" );
               same &= isKey == null || !isKey.booleanValue() || stored.getValue( field ).equals( document.getValue( field ) );
            }
            if( same ) {
               return true;
            }
         }
         return false;
      }
      finally {
         rs.close();
         statement.close();
      }
   }

   public synchronized void update( Document document ) throws DatastoreException {
      if( !raiseBefore( document, "BeforeUpdate" ) ) {
         return;
      }
      Document before = read( document.getStoreId() );
      keepBackLinks( document, before );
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
      updateBackLinks( before, document );
      raise( document, "AfterUpdate" );
      if( actionsActivated() ) {
         com.cyteto.v20.datastore.event.DatastoreEventManager.getInstance().fireChanged( document );
      }
   }

   public synchronized void delete( Document document ) throws DatastoreException {
      raise( document, "BeforeDelete" );
      Document before = read( document.getStoreId() );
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
      updateBackLinks( before, null );
      raise( document, "AfterDelete" );
      if( actionsActivated() ) {
         com.cyteto.v20.datastore.event.DatastoreEventManager.getInstance().fireDeleted( document );
      }
   }

   /**
    * The collection fields of the stored type whose property BackLink names the link field of
    * documents of the child type (property AllowedDocumentType; any type where it is not set).
    */
   private List<com.cyteto.v20.document.template.DocumentField> backLinkFields( String type, String linkField, String childType ) {
      List<com.cyteto.v20.document.template.DocumentField> fields = new ArrayList<com.cyteto.v20.document.template.DocumentField>();
      com.cyteto.v20.document.template.DocumentTemplate template =
         com.cyteto.v20.document.template.Templates.getTemplate( application, name, type );
      for( com.cyteto.v20.document.template.DocumentField field : template == null
         ? new ArrayList<com.cyteto.v20.document.template.DocumentField>() : template ) {
         Value backLink = field.getProperty( "BackLink" );
         String allowed = field.getAllowedDocumentType();
         if( field.getType() == Value.TYPE_COLLECTION && backLink != null && !backLink.isNull()
            && ( linkField == null || linkField.equals( backLink.stringValue() ) )
            && ( childType == null || allowed == null || allowed.equals( childType ) ) ) {
            fields.add( field );
         }
      }
      return fields;
   }

   /**
    * Brings the back-link collections of the document in line with what is stored (see
    * updateBackLinks): the links it holds, in its order, less those to documents that are gone or
    * whose link field points elsewhere, then the others stored there. Before the first insert those
    * are the documents of the element type whose link field points to it.
    */
   private void keepBackLinks( Document document, Document stored ) throws DatastoreException {
      DocumentLink self = document.createDocumentLink().clean();
      for( com.cyteto.v20.document.template.DocumentField field : backLinkFields( document.getType(), null, null ) ) {
         String linkField = field.getProperty( "BackLink" ).stringValue();
         ValueList links = new ValueList();
         if( stored != null ) {
            links.addAll( stored.collectionValue( field.getName() ) );
         }
         else if( field.getAllowedDocumentType() != null ) {
            Query children = Query.create( false, field.getAllowedDocumentType() );
            children.add( linkField, "=", new Value( self ) );
            for( Document child : query( children ) ) {
               links.add( new Value( child.createDocumentLink().clean() ) );
            }
         }
         ValueList kept = new ValueList();
         for( Value link : document.collectionValue( field.getName() ) ) {
            if( !kept.contains( link ) && ( links.contains( link ) || linksBack( link.documentLinkValue(), linkField, self ) ) ) {
               kept.add( link );
            }
         }
         for( Value link : links ) {
            if( !kept.contains( link ) ) {
               kept.add( link );
            }
         }
         document.setValue( field.getName(), new Value( kept ) );
      }
   }

   /**
    * Keeps the back-link collections of the documents the document links to: a collection field
    * whose property BackLink names a link field holds the stored documents whose link field points
    * to its document. The document leaves the collections of those its links named before (null:
    * it was not stored) and enters those of the ones they name now (null: it is deleted).
    */
   private void updateBackLinks( Document before, Document now ) throws DatastoreException {
      Document document = now != null ? now : before;
      if( document == null ) {
         return;
      }
      java.util.Set<String> fields = new java.util.LinkedHashSet<String>( document.getFieldNames() );
      if( before != null ) {
         fields.addAll( before.getFieldNames() );
      }
      DocumentLink was = before == null ? null : before.createDocumentLink().clean();
      DocumentLink is = now == null ? null : now.createDocumentLink().clean();
      for( String field : fields ) {
         DocumentLink from = linkIn( before, field );
         DocumentLink to = linkIn( now, field );
         if( from != null && from.equals( to ) && was.equals( is ) ) {
            continue;
         }
         if( from != null ) {
            enter( from, field, document.getType(), was, false );
         }
         if( to != null ) {
            enter( to, field, document.getType(), is, true );
         }
      }
   }

   /**
    * Whether the linked document is stored with its link field pointing to the parent; one stored with
    * the field empty is linked to the parent (added to its collection).
    */
   private boolean linksBack( DocumentLink link, String linkField, DocumentLink parent ) throws DatastoreException {
      SQLDatastore store = storeOf( link );
      if( store == null || link.isNull() ) {
         return false;
      }
      try {
         Document child = store.getDocument( link );
         DocumentLink back = linkIn( child, linkField );
         if( back == null ) {
            child.setValue( linkField, new Value( parent ) );
            store.write( child.getStoreId(), child );
         }
         return back == null || back.equals( parent );
      }
      catch( DataNotFoundException ex ) {
         return false;
      }
   }

   /** The open datastore the link points into (this one where it names none), or null. */
   private SQLDatastore storeOf( DocumentLink link ) {
      Datastore open = link == null ? null : link.getDatastoreName() == null || link.getDatastoreName().equals( name ) ? this
         : getOpen( link.getDatastoreName() );
      return open instanceof SQLDatastore ? (SQLDatastore) open : null;
   }

   private static DocumentLink linkIn( Document document, String field ) {
      Object link = document == null || !document.has( field ) ? null : document.getValue( field ).getObject();
      return link instanceof DocumentLink && !( (DocumentLink) link ).isNull() ? (DocumentLink) link : null;
   }

   /**
    * Adds the child's link to (or removes it from) the back-link collections for the link field
    * of the stored document the link names, if it has such.
    */
   private void enter( DocumentLink parentLink, String field, String childType, DocumentLink child, boolean add )
      throws DatastoreException {
      SQLDatastore store = storeOf( parentLink );
      if( store == null ) {
         return;
      }
      List<com.cyteto.v20.document.template.DocumentField> collections = store.backLinkFields( parentLink.getType(), field, childType );
      if( collections.isEmpty() ) {
         return;
      }
      Document parent;
      try {
         parent = store.getDocument( parentLink );
      }
      catch( DataNotFoundException ex ) {
         return;
      }
      for( com.cyteto.v20.document.template.DocumentField collection : collections ) {
         ValueList links = parent.collectionValue( collection.getName() );
         Value link = new Value( child );
         while( links.remove( link ) ) {
            ;
         }
         if( add ) {
            links.add( link );
         }
      }
      store.write( parent.getStoreId(), parent );
   }

   /** Writes the document's values into its row, raising no events. */
   private synchronized void write( long id, Document document ) throws DatastoreException {
      try {
         PreparedStatement statement = connection.prepareStatement( "UPDATE DOCUMENTS SET DATA = ? WHERE ID = ?" );
         statement.setBytes( 1, write( document ) );
         statement.setLong( 2, id );
         statement.executeUpdate();
         statement.close();
      }
      catch( SQLException ex ) {
         throw new DatastoreException( "Cannot update " + document.getType(), ex );
      }
   }

   /** The document stored in the row of that number, or null. */
   private synchronized Document read( long id ) throws DatastoreException {
      try {
         PreparedStatement statement = connection.prepareStatement( "SELECT DATA FROM DOCUMENTS WHERE ID = ?" );
         statement.setLong( 1, id );
         ResultSet rs = statement.executeQuery();
         try {
            return rs.next() ? read( id, rs.getBytes( 1 ) ) : null;
         }
         finally {
            rs.close();
            statement.close();
         }
      }
      catch( SQLException ex ) {
         throw new DatastoreException( "Cannot read a stored document", ex );
      }
   }

   /** Deletes every document stored in this datastore: it holds the data of one client. */
   public synchronized void deleteClientData( com.cyteto.v20.multiclient.Client client ) throws DatastoreException {
      try {
         PreparedStatement statement = connection.prepareStatement( "DELETE FROM DOCUMENTS WHERE DATASTORE = ?" );
         statement.setString( 1, name );
         statement.executeUpdate();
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
            ? connection.prepareStatement( "SELECT ID, DATA FROM DOCUMENTS WHERE DATASTORE = ? ORDER BY ID" )
            : connection.prepareStatement( "SELECT ID, DATA FROM DOCUMENTS WHERE DATASTORE = ? AND DOCTYPE = ? ORDER BY ID" );
         statement.setString( 1, name );
         if( !allTypes ) {
            statement.setString( 2, query.getDocumentType() );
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
