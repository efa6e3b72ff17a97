/*
 * Restores datastores from the ZIP backups listed in the current view. For each file it reads the
 * entry names as document links to learn which datastores it holds, and keeps those whose
 * "Include_" checkbox in the view's document is set. With DropData set, the client's existing data
 * in each chosen datastore is deleted and the document pool cleared before the ZIP is unpacked.
 * Only the chosen datastores are passed to DocumentUtils.unzip.
 */
package de.norvovex.util;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.cache.SimpleDocumentPool;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Restores datastores from the ZIP backup files listed in the current view.
 */

public class DatastoreRestore {

  public DatastoreRestore( ContextParameters params ) throws IOException {
    Application application = params.getApplication();
    View view = application.getCurrentView();
    Document document = view.getDocument();
    boolean overwriteData = document.booleanValue( "DropData" );
    // Nothing is restored unless the view carries a list of files.
    if ( ( view.getData() != null ) && ( view.getData() instanceof List ) ) {
      List files = (List)view.getData();
      for ( int index = 0; index < files.size(); index++ ) {
        File file = (File)files.get( index );
        Set<String> datastores = getDatastores( file );
        Set datastoresToImport = new HashSet();
        Iterator<String> it = datastores.iterator();
        while ( it.hasNext() ) {
          String datastoreName = it.next();
          String fieldName = "Include_" + datastoreName;
          if ( document.has( fieldName ) && document.booleanValue( fieldName ) ) {
            datastoresToImport.add( datastoreName );
            // Deletion runs per datastore before that file's ZIP is unpacked; a failed delete is
            // reported and the restore continues.
            if ( overwriteData ) {
              Datastore datastore = application.getDatastore( datastoreName );
              try {
                Client client = application.getClient().getClient();
                if ( client == null ) {
                  client = new Client() {

                    @Override
                    public boolean getAllowLogin() {
                      return false;
                    }

                    public DocumentLink getDefaultSmtpServer() {
                      return null;
                    }

                    @Override
                    public String getDescription() {
                      return null;
                    }

                    @Override
                    public String getId() {
                      return "0";
                    }

                    public boolean isInitialized() {
                      return true;
                    }

                    public List<String> figureDatastoresInitialized() {
                      return null;
                    }

                    @Override
                    public boolean isStandardClient() {
                      return true;
                    }
                    
                    
                  };
                }
                datastore.deleteClientData( client );
                DocumentPoolConfig cacheConfig = DocumentPoolConfig.getInstance();
                SimpleDocumentPool cache
                        = SimpleDocumentPool.getInstance( application, cacheConfig );
                // The document pool is cleared, so documents cached before the delete are not
                // served afterwards.
                cache.clear();
              } catch ( DatastoreException ex ) {
                BSM.fatal( ex, "Error deleting data in datastore " + datastoreName );
              }
            }
          }
        }
        InputStream input = new FileInputStream( file );
        DocumentUtils.unzip( application, input, true, datastoresToImport );
      }
    }
  }

  /**
   * Each entry name is parsed as a document link; names that fail to parse are reported and
   * skipped, so the result can be empty.
   */
  private Set getDatastores( File file ) throws IOException {
    Set result = new HashSet();
    ZipInputStream zin = new ZipInputStream( new FileInputStream( file ) );
    ZipEntry entry;
    while ( ( entry = zin.getNextEntry() ) != null ) {
      try {
        DocumentLink documentLink = new DocumentLink( entry.getName() );
        result.add( documentLink.getDatastore() );
      } catch ( Exception ex ) {
        BSM.fatal( ex, "Error loading backup file" );
      }
    }
    zin.close();
    return result;
  }

}
