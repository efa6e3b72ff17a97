// Stand-in for the platform's CSV file datastore com.cyteto.v20.datastore.CSVDatastore (the
// platform is not available here): the documents of each type are the lines of the file
// "<Type>.csv" in the configured directory (a query without a type reads the file of the
// datastore's name); inserting appends a line, updating and deleting rewrite the file.
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CSVDatastore implements Datastore {

   private static final String[] DATE_PATTERNS = { "dd.MM.yyyy", "yyyy-MM-dd" };

   private final Application application;
   private final SnapshotDatastoreConfiguration config;
   private boolean actionsActive = true;

   public CSVDatastore( Application application, SnapshotDatastoreConfiguration config, DocumentPoolConfig poolConfig ) {
      this.application = application;
      this.config = config;
   }

   public String getName() {
      return config.getName();
   }

   public Application getApplication() {
      return application;
   }

   /** The directory of the files. */
   public String getDatabaseDirectory() {
      return config.getPath();
   }

   private File file( String type ) {
      String name = type == null ? config.getName() : type + ".csv";
      // a relative directory is one of the application path (the directory the application runs in)
      File directory = new File( config.getPath() );
      return new File( directory.isAbsolute() ? directory : com.cyteto.v20.application.ApplicationPath.getFile( config.getPath() ), name );
   }

   public Document getDocument( DocumentLink link ) throws DatastoreException {
      for( Document document : read( link.getType() ) ) {
         if( document.getKeyValue().equals( link.getKey() ) ) {
            return document;
         }
      }
      throw new DataNotFoundException( "No document " + link );
   }

   public synchronized void insert( Document document ) throws DatastoreException {
      List<Document> documents = read( document.getType() );
      if( document.getKeyValue().isNull() ) {
         document.setValue( document.getKeyName(), new Value( String.valueOf( documents.size() + 1 ) ) );
      }
      document.setDatastore( this );
      documents.add( document );
      write( document.getType(), documents );
      document.setPersistent( true );
      document.setUnchanged();
   }

   public synchronized void update( Document document ) throws DatastoreException {
      List<Document> documents = read( document.getType() );
      for( int i = 0; i < documents.size(); i++ ) {
         if( documents.get( i ).getKeyValue().equals( document.getKeyValue() ) ) {
            documents.set( i, document );
         }
      }
      write( document.getType(), documents );
      document.setUnchanged();
   }

   public synchronized void delete( Document document ) throws DatastoreException {
      List<Document> documents = read( document.getType() );
      List<Document> kept = new ArrayList<Document>();
      for( Document stored : documents ) {
         if( !stored.getKeyValue().equals( document.getKeyValue() ) ) {
            kept.add( stored );
         }
      }
      write( document.getType(), kept );
   }

   public CollectionDocument query( Query query ) {
      CollectionDocument result = new CollectionDocument( application );
      try {
         for( Document document : read( query.getDocumentType() ) ) {
            if( query.getDocumentType() == null || query.matches( document, this ) ) {
               result.addDocument( document );
            }
         }
      }
      catch( DatastoreException ex ) {
         application.log( ex );
      }
      return result;
   }

   public void activateActions( boolean active ) {
      actionsActive = active;
   }

   public boolean actionsActivated() {
      return actionsActive;
   }

   public StopEvents stopEvents() {
      return new StopEvents( this );
   }

   /** The documents of the type's file (none when it is missing), fields named by the header line or numbered. */
   private List<Document> read( String type ) throws DatastoreException {
      List<Document> documents = new ArrayList<Document>();
      File file = file( type );
      if( !file.exists() ) {
         return documents;
      }
      try( BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( file ), "UTF-8" ) ) ) {
         List<String> names = null;
         String line;
         while( ( line = in.readLine() ) != null ) {
            if( line.trim().length() == 0 ) {
               continue;
            }
            List<String> cells = split( line );
            if( names == null && config.isHeaderLine() ) {
               names = cells;
               continue;
            }
            Document document = new Document( application );
            document.setType( type == null ? config.getName() : type );
            for( int i = 0; i < cells.size(); i++ ) {
               String name = names != null && i < names.size() ? names.get( i ) : "Field" + i;
               document.setValue( name, value( cells.get( i ) ) );
            }
            document.setDatastore( this );
            document.setPersistent( true );
            document.setUnchanged();
            documents.add( document );
         }
      }
      catch( IOException ex ) {
         throw new DatastoreException( "Cannot read " + file, ex );
      }
      return documents;
   }

   private void write( String type, List<Document> documents ) throws DatastoreException {
      File file = file( type );
      file.getAbsoluteFile().getParentFile().mkdirs();
      List<String> names = new ArrayList<String>();
      for( Document document : documents ) {
         for( Object name : document.getFieldNames() ) {
            if( !names.contains( name ) ) {
               names.add( (String) name );
            }
         }
      }
      try( PrintWriter out = new PrintWriter( new OutputStreamWriter( new FileOutputStream( file ), "UTF-8" ) ) ) {
         if( config.isHeaderLine() ) {
            out.println( join( names ) );
         }
         for( Document document : documents ) {
            List<String> cells = new ArrayList<String>();
            for( String name : names ) {
               Value value = document.getValue( name );
               cells.add( value == null || value.isNull() ? "" : text( value ) );
            }
            out.println( join( cells ) );
         }
      }
      catch( IOException ex ) {
         throw new DatastoreException( "Cannot write " + file, ex );
      }
   }

   private String text( Value value ) {
      if( value.getType() == Value.TYPE_DATE || value.getType() == Value.TYPE_DATETIME ) {
         return new SimpleDateFormat( DATE_PATTERNS[0] ).format( value.dateValue().getTime() );
      }
      return value.stringValue();
   }

   private String join( List<String> cells ) {
      String separator = config.getItemSeparator();
      String delimiter = config.getStringDelimiter();
      StringBuilder line = new StringBuilder();
      for( int i = 0; i < cells.size(); i++ ) {
         String cell = cells.get( i );
         if( cell.contains( separator ) || ( delimiter.length() > 0 && cell.contains( delimiter ) ) ) {
            cell = delimiter + cell.replace( delimiter, delimiter + delimiter ) + delimiter;
         }
         line.append( i == 0 ? "" : separator ).append( cell );
      }
      return line.toString();
   }

   private List<String> split( String line ) {
      String separator = config.getItemSeparator();
      String delimiter = config.getStringDelimiter();
      List<String> cells = new ArrayList<String>();
      StringBuilder cell = new StringBuilder();
      boolean quoted = false;
      int i = 0;
      while( i < line.length() ) {
         if( delimiter.length() > 0 && line.startsWith( delimiter, i ) ) {
            if( quoted && line.startsWith( delimiter, i + delimiter.length() ) ) {
               cell.append( delimiter );
               i += 2 * delimiter.length();
               continue;
            }
            quoted = !quoted;
            i += delimiter.length();
         }
         else if( !quoted && line.startsWith( separator, i ) ) {
            cells.add( cell.toString() );
            cell.setLength( 0 );
            i += separator.length();
         }
         else {
            cell.append( line.charAt( i++ ) );
         }
      }
      cells.add( cell.toString() );
      return cells;
   }

   /** The cell as text, or with createMostLikely as a whole number, a number or a date where it reads as one. */
   private Value value( String cell ) {
      String text = cell.trim();
      if( !config.isCreateMostLikely() || text.length() == 0 ) {
         return text.length() == 0 ? new Value( Value.TYPE_STRING ) : new Value( cell );
      }
      if( text.matches( "-?\\d{1,9}" ) ) {
         return Value.create( Integer.valueOf( text ) );
      }
      if( text.matches( "-?\\d+([.,]\\d+)?" ) ) {
         return Value.create( Double.valueOf( text.replace( ',', '.' ) ) );
      }
      for( String pattern : DATE_PATTERNS ) {
         SimpleDateFormat format = new SimpleDateFormat( pattern );
         format.setLenient( false );
         try {
            return new Value( format.parse( text ) );
         }
         catch( ParseException ex ) {
            ;
         }
      }
      return new Value( cell );
   }
}
