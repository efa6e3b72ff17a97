/*
 * Writes a ZIP backup of the datastores picked in the backup dialog, optionally anonymizing
 * configured fields, and offers the ZIP and a change log for download. run reads the dialog and
 * settings, then zip drives query passes over each datastore through the inner QueryIterator
 * loops. When anonymizations exist, PrepareLoop calls prepare on every document first, so that
 * Protocol holds each replaced value and each rewritten document link. ApplyAndZipLoop then calls
 * apply, which writes those values and links into each document before it is zipped. Protocol, the
 * anonymization map, documentCount and zout are instance state shared by all passes.
 */
package de.norvovex.util;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.zip.ZipOutputStream;

/**
 * Backups datastores. Builds a ZIP file with the datastores, use the
 * document view DatastoreBackupDialog to customize the export.
 */

public class DatastoreBackup {

  /**
   * Records every change made during anonymization, so that the apply pass and the log can
   * reproduce them.
   */
  class Protocol {
    
    /**
     * Per (datastore, type, field) counter used to number replacement values.
     */
    private Map numbers = new HashMap();
    private Map anonLinks = new HashMap();
    private Map realLinks = new HashMap();
    /**
     * Sorted, so the log lists changed values in key order.
     */
    private SortedMap realValues = new TreeMap();
    private Map anonValues = new HashMap();
    
    /**
     * Returns 1 on the first call for a given datastore, type and field, then 2, 3 and so on;
     * fields are counted separately.
     */
    public int nextNumber( String datastore, String documentType, String field ) {
      SimpleCompoundComparable key = new SimpleCompoundComparable( datastore, documentType, field );
      Integer actual = (Integer)numbers.get( key );
      if ( actual == null ) {
        actual = 1;
      } else {
        actual = actual + 1;
      }
      numbers.put( key, actual );
      return actual;
    }
    
    /**
     * Swaps every recorded original link for its anonymized link, both in link fields and inside
     * value lists; any other entry is kept as it is.
     */
    public void applyLinks( Document document ) {
      document.setNotifyOn( false );
      for ( int index = 0; index < document.size(); index++ ) {
        byte type = document.getType( index );
        // 8: document link, 7: value list
        if ( type == 8 ) {
          DocumentLink actualLink = document.documentLinkValue( index );
          if ( anonLinks.containsKey( actualLink ) ) {
            DocumentLink anonLink = (DocumentLink)anonLinks.get( actualLink );
            document.setValue( index, anonLink );
          }
        } else if ( type == 7 ) {
          ValueList actual = document.collectionValue( index );
          // Each value list is rebuilt and written back even when none of its entries changed.
          ValueList anon = new ValueListImpl();
          for ( int i = 0; i < actual.size(); i++ ) {
            Value actualValue = actual.get( i );
            Value anonValue = actualValue;
            if ( actualValue.getType() == 8 ) {
              DocumentLink actualLink = actualValue.documentLinkValue();
              if ( anonLinks.containsKey( actualLink ) ) {
                DocumentLink anonLink = (DocumentLink)anonLinks.get( actualLink );
                anonValue = new Value( anonLink );
              }
            }
            anon.add( anonValue );
          }
          document.setValue( index, anon );
        } 
      }
    }
    
    public String getAnon( SimpleCompoundComparable key ) {
      return (String)anonValues.get( key );
    }
    
    /**
     * Both directions are stored, so getRealLink can map an anonymized link back to its original.
     */
    public void changeLink( DocumentLink actual, DocumentLink anon ) {
      anonLinks.put( actual, anon );
      realLinks.put( anon, actual );
    }
    
    public void changeValue( SimpleCompoundComparable key, String actual, String anon ) {
      realValues.put( key, actual );
      anonValues.put( key, anon );
    }
    
    public void log( PrintWriter out ) {
      out.println( "Changed values: " + realValues.size() );
      Iterator it = realValues.keySet().iterator();
      while ( it.hasNext() ) {
        SimpleCompoundComparable key = (SimpleCompoundComparable)it.next();
        String actual = (String)realValues.get( key );
        String anon = (String)anonValues.get( key );
        out.println( key + " " + actual + " > " + anon );
      }
      out.println( "Changed links: " + anonLinks.size() );
      Iterator it2 = anonLinks.keySet().iterator();
      while ( it2.hasNext() ) {
        DocumentLink actual = (DocumentLink)it2.next();
        DocumentLink anon = (DocumentLink)anonLinks.get( actual );
        out.println( actual + " > " + anon );
      }
    }
    
    /**
     * Links without a recorded change are returned unchanged.
     */
    public DocumentLink getRealLink( DocumentLink anonLink ) {
      DocumentLink real =  (DocumentLink)realLinks.get( anonLink );
      if ( real != null ) {
        return real;
      }
      return anonLink;
    }
    
  }
  
  /**
   * One configured field replacement, parsed from a line "datastore.documentType.field".
   */
  private class Anonymization {
        
    public String datastore;
    public String documentType;
    public String field;
    
    private SimpleCompoundComparable anonKey;
    
    public Anonymization( String string ) {
      StringTokenizer st = new StringTokenizer( string, "." );
      while ( st.hasMoreElements() ) {
        datastore = st.nextToken();
        documentType = st.nextToken();
        field = st.nextToken();
      }
      anonKey = createAnonKey( datastore, documentType, field );
    }
    
    /**
     * Writes the value recorded by changeValue during the prepare pass, looked up by the
     * document's original link.
     */
    public void apply( Document document, Protocol protocol ) {
      SimpleCompoundComparable key = createValueKey( anonKey, document );
      document.setNotifyOn( false );
      document.setValue( field, protocol.getAnon( key ) );
    }
    
    public SimpleCompoundComparable getKey() {
      return anonKey;
    }

    /**
     * Returns null when the document is from another datastore or type or lacks the field.
     * Otherwise it records and returns "a", the formatted counter and "_" plus the field name, so
     * the first Name value of a type gets counter 1.
     */
    public String changeValue( Document document, Protocol protocol ) {
      if ( J.equal( datastore, document.getDatastoreName() ) && J.equal( documentType, document.getType() ) && document.has( field ) ) {
        SimpleCompoundComparable key = createValueKey( anonKey, document );
        int number = protocol.nextNumber( datastore, documentType, field );
        String anon = "a" + NumberUtils.formatInt( number ) + "_" + field;
        protocol.changeValue( key, document.stringValue( field ), anon );
        return anon;
      }
      return null;
    }
    
    /**
     * Maps the document's current link back to the original. If an earlier field in apply already
     * replaced a key value, the key still matches the one built during prepare.
     */
    private SimpleCompoundComparable createValueKey( SimpleCompoundComparable anonKey, Document actual ) {
      DocumentLink link = new DocumentLink( actual );
      link = protocol.getRealLink( link );
      return new SimpleCompoundComparable( link.toString(), anonKey.getComparable( 0 ), anonKey.getComparable( 1 ), anonKey.getComparable( 2 ) );
    }
    
  }
  
  /**
   * Counts documents into the shared documentCount, used only in progress messages.
   */
  private class CountLoop implements QueryIterator {

    @Override
    public boolean iterate( Document document, boolean accessEnabled ) {
      ThreadUtils.checkForStopRequest();
      documentCount.setValue( documentCount.intValue() + 1 );
      return true;
    }
    
  }
  
  /**
   * First pass: records the replacements for each document without writing them. Any failure is
   * logged and rethrown unchecked, which ends the query.
   */
  private class PrepareLoop implements QueryIterator {
    
    int documentIndex = 0;
    
    @Override
    public boolean iterate( Document document, boolean accessEnabled ) {
      ThreadUtils.checkForStopRequest();
      try {
        document.setApplication( application );
        logger.fatal( "Anonymize document " + ( documentIndex + 1 ) + "/" + documentCount + ": " + document );
        documentIndex++;
        prepare( document );
      } catch ( Throwable ex ) {
        logger.fatal( ex.getMessage(), ex );
        throw new RuntimeException( ex );
      }
      return true;
     
    }
    
  }
  
  /**
   * Final pass: writes the recorded replacements into each document, then adds it to the shared
   * zout.
   */
  private class ApplyAndZipLoop implements QueryIterator {

    int documentIndex = 0;
    
    @Override
    public boolean iterate( Document document, boolean accessEnabled ) {
      ThreadUtils.checkForStopRequest();
      try {
        document.setApplication( application );
        logger.fatal( "Zip document " + ( documentIndex + 1 ) + "/" + documentCount + ": " + document );
        documentIndex++;
        apply( document );
        logger.fatal( "zip\n" + document.debug(  ) );
        DocumentUtils.zip( document, zout );
      } catch ( Throwable ex ) {
        BsmLogger.logger.fatal( ex.getMessage(), ex );
        throw new RuntimeException( ex );
      }
      return true;
    }
    
  }
  
  private Logger logger = BsmLogger.logger;
  
  /**
   * Keyed by createAnonKey(datastore, type, field), so prepare and apply can look up each document
   * field directly.
   */
  private Map anonymizations = new HashMap();
  
  private Protocol protocol = new Protocol();
  
  /**
   * Shared mutable counter, so the CountLoop instances can update it.
   */
  private Value documentCount = new Value( 0 );

  private ZipOutputStream zout;
  
  private Application application;
  
  public DatastoreBackup( ContextParameters params ) throws Exception {
    run( params );
  }

  public void run( ContextParameters context ) throws Exception { 
    application = context.getApplication();
    View view = application.getCurrentView();
    // Does nothing unless the current view is the backup dialog and holds a list of datastores.
    if ( ( "" + view.getName() ).equals( "DatastoreBackupDialog" ) &&
            ( view.getData() != null ) && ( view.getData() instanceof List ) ) {
      List datastores = (List)view.getData();
      Set datastoresToExport = new HashSet();
      Document dialog = view.getDocument();
      for ( int i = 0; i < datastores.size(); i++ ) {
        Datastore datastore = (Datastore)datastores.get( i );
        String datastoreName = datastore.getName();
        // Each datastore is chosen by a dialog checkbox named "Include_" plus its name.
        String fieldName = "Include_" + datastoreName;
        if ( dialog.has( fieldName ) && dialog.booleanValue( fieldName ) ) {
          datastoresToExport.add( datastore );
        }
      }
      boolean anonymize = dialog.has( "Anonymize" ) && dialog.booleanValue( "Anonymize" );
      if ( anonymize ) {
        // Anonymizations come from the system property bsm.anonymizations, one
        // "datastore.type.field" per line; blank lines are skipped and a line that fails to parse
        // is logged and ignored.
        StringTokenizer st = new StringTokenizer( System.getProperty( "bsm.anonymizations", "" ), "\n\r" );
        while ( st.hasMoreTokens() ) {
          String line = st.nextToken().trim();
          if ( J.notEmpty( line ) ) {
            try {
              Anonymization anon = new Anonymization( line );
              anonymizations.put( anon.getKey(), anon );
            } catch ( Throwable ex ) {
              logger.fatal( ex.getMessage(), ex );
            }
          }
        }
      }
      Query emptyQuery = new Query();
      // An optional linked Idql query filters the documents. If it names a datastore, that
      // datastore replaces the checked selection.
      DocumentLink queryLink = dialog.documentLinkValue( "Idql" );
      if ( queryLink != null ) {
        IdqlQueryManager qm = IdqlQueryManager.getInstance( application );
        String key = Links.getFirstKey( application, queryLink );
        try {
          DocumentFinder finder = qm.get( key );
          if ( finder == null ) {
            throw new RuntimeException( "Idql query '" + key + "' not found" );
          }
          if ( !( finder instanceof Query ) ) {
            throw new RuntimeException( "Script based queries not supported here." );
          }
          emptyQuery = (Query)finder;
          if ( emptyQuery.getDatastore() != null && emptyQuery.getDatastore().trim().length() > 0 ) {
            datastoresToExport.clear();
            Datastore datastore = application.getDatastore( emptyQuery.getDatastore() );
            if ( datastore == null ) {
              throw new RuntimeException( "Datastore '" + emptyQuery.getDatastore() + "' not found" );
            }
            datastoresToExport.add( datastore );
          }

        } catch ( ParseException ex ) {
          throw new RuntimeException( "Error parsing idql query " + key, ex );
        }
      }
      // Access control is switched off, so the backup query does not depend on the user's document
      // rights.
      emptyQuery.setAccessControl( false );
      
      DateFormat format = new SimpleDateFormat( "yyyy-MM-dd_HH-mm" );
      File tempDir = FileUtils.createTempDir( "backup-", "" );
      // The file name is built from the current time in yyyy-MM-dd_HH-mm form and the client id.
      File att = new File( tempDir, "backup-" + format.format( application.now().getTime() ) + "_cl_" + application.getClientId() + ".zip" );
      att.deleteOnExit();
      FileOutputStream fout = new FileOutputStream( att );      
      zip( application.getClientId(), emptyQuery, datastoresToExport, fout );
      
      // The change log is written even without anonymization, and then holds only zero counts.
      File f = File.createTempFile( "anon-", ".log" );
      PrintWriter pw = new PrintWriter( new FileWriter( f ) );
      protocol.log( pw );
      pw.close();

      BSM.download( application, new File[] { att, f } );
    }
  }
    
  /**
   * Does nothing for an empty selection, and the stream is then not wrapped or closed. Each
   * datastore is queried two or three times: count, optional prepare, then apply and zip. The
   * prepare pass must finish for all datastores first, because links to documents read later
   * must already be known.
   */
  public void zip( String clientId, Query emptyQuery, Set datastoresToExport, OutputStream out ) throws Exception {
    if ( datastoresToExport.size() == 0 ) {
      return;
    }
    // The instance is not kept; it is created only for what its constructor does.
    new ComponentApplication( clientId );
    zout = new ZipOutputStream( out ); 
    emptyQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    // Prepare runs over every datastore before any document is zipped, so links to documents in
    // other datastores are already rewritten.
    if ( anonymizations.size() > 0 ) {
      Iterator it1 = datastoresToExport.iterator();
      while ( it1.hasNext() ) {
        ( (Datastore)it1.next() ).query( emptyQuery, new PrepareLoop() );
        ThreadUtils.checkForStopRequest();
      }
    }
    int datastoreIndex = 0;
    Iterator it2 = datastoresToExport.iterator();
    while ( it2.hasNext() ) {
      Datastore datastore = (Datastore)it2.next();
      logger.fatal( "Zipping datastore " + ( datastoreIndex + 1 ) + "/" + datastoresToExport.size() + ": " + datastore.getName() );
      datastoreIndex++;
      // The count pass must precede the zip pass of the same datastore, so progress messages show
      // a total.
      datastore.query( emptyQuery, new CountLoop() );
      datastore.query( emptyQuery, new ApplyAndZipLoop() );
      ThreadUtils.checkForStopRequest();
    }
    // Closing zout also closes the given output stream.
    zout.close();
    logger.fatal( "Zipping OK." );
  }
  
  /**
   * For each configured field of the document, records a new value. A key field's new value also
   * goes into a copy of the document's link, at its position among key fields. With keys Id then
   * Name and Name anonymized, the new value goes to key index 1. The link change is recorded only
   * if a key value changed.
   */
  private void prepare( Document document ) {
    int keyIndex = 0;
    DocumentLink actual = new DocumentLink( document );
    DocumentLink anon = new DocumentLink( document );
    String datastore = document.getDatastoreName();
    String type = document.getType();
    for ( int i = 0; i < document.size(); i++ ) {
      String name = document.getName( i );
      SimpleCompoundComparable valueKey = createAnonKey( datastore, type, name );
      Anonymization anonymization = (Anonymization)anonymizations.get( valueKey );
      if ( anonymization != null ) {
        String anonValue = anonymization.changeValue( document, protocol );
        if ( document.isKey( name ) ) {
          anon.setKey( keyIndex, new Value( anonValue ) );
        }
      }
      if ( document.isKey( name ) ) {
        keyIndex++;
      }
    }
    if ( !actual.equals( anon ) ) {
      protocol.changeLink( actual, anon );
    }
  }
   
  /**
   * Needs prepare to have run on the same document, because it only writes back what the protocol
   * recorded.
   */
  public void apply( Document document ) {
    String datastore = document.getDatastoreName();
    String type = document.getType();
    for ( int i = 0; i < document.size(); i++ ) {
      String name = document.getName( i );
      SimpleCompoundComparable valueKey = createAnonKey( datastore, type, name );
      Anonymization anonymization = (Anonymization)anonymizations.get( valueKey );
      if ( anonymization != null ) {
        anonymization.apply( document, protocol );
      }
    }
    protocol.applyLinks( document );
  }

  public static SimpleCompoundComparable createAnonKey( String datastore, String type, String name ) {
    return new SimpleCompoundComparable( datastore, type, name );
  }
  
}
