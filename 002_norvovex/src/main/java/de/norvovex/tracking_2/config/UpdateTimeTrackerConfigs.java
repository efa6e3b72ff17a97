/*
 * Brings the stored TimeTracker configs in line with the TimeTracker template, once per JVM, when
 * the server builds this component. First, every template field missing from the master "Default"
 * config is added with its default, size, type and tab. Next, the master's properties are passed
 * into the template and then into every other TimeTracker config, and each one that changes is
 * saved. The static flags inSync and syncing stop repeat or nested runs.
 */
package de.norvovex.tracking_2.config;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.DocumentUtils;

/**
 * Makes sure that TimeTracker configs are up to date, i.e. that they contain new fields in their configs.
 * 
 */
public class UpdateTimeTrackerConfigs
    implements
      ServerComponent {
  
  /**
   * inSync is set only after a full pass. syncing is cleared in the finally block, so a pass that
   * ends in DataNotFoundException is retried on the next construction.
   */
  private static boolean inSync = false;
  private static boolean syncing = false;
  
  /**Constructor
   * @param server
   * @param clientsDatastore
   */
  public UpdateTimeTrackerConfigs( Server server, ClientsDatastore clientsDatastore ) {
    
    if ( syncing || inSync ) return; // Already synced or currently syncing
    
    syncing = true;
    
    try {
      
      Document master = clientsDatastore.getConfigDocument( "TimeTracker", "Default" );
      DocumentBasedTemplate docTemp = (DocumentBasedTemplate) server.getTemplate( "Clients", "TimeTracker" );
      // The "Clients" template is preferred, with "Config" as the fallback.
      if ( docTemp == null ) docTemp = (DocumentBasedTemplate) server.getTemplate( "Config", "TimeTracker" );
      Document template = server.load( docTemp.getDocumentLink() );
      
      boolean changes = false;
  
      for ( int i = 0; i < template.size(); i++) {
        
        DocumentField field = template.getField( i );
        if ( !master.hasValue( field.getName() ) ) {
          try {
            // The key flag is taken from the template at the same index, so key fields stay keys
            // in the master.
            master.addValue( field.getName(), new Value( field.getDefaultValue() ), template.isKey( i ) );
            
            Integer size = field.getSize();
            // Size is copied only when the template field defines one. Tab is likewise copied only
            // when present.
            if ( size != null ) master.setProperty( field.getName(), "Size", new Value( size.intValue() ) );
            master.setProperty( field.getName(), "Type", new Value( field.getProperty( "Type" ) ) );
            if ( field.getProperty( "Tab" ) != null ) master.setProperty( field.getName(), "Tab", new Value( field.getProperty( "Tab" ) ) );
            
            // The new field is moved using the preceding template field's name, so its place
            // follows the template's order. The field at index 0 stays where addValue put it.
            if ( i > 0 ) master.moveField( field.getName(), template.getField( i - 1 ).getName() );
            
            changes = true;
          } catch ( DuplicateValueException ex ) {
            ; // Should never happen
          }
        }
          
      }
      
      if ( changes ) {
        try {
          // Save errors are only logged. The properties are still pushed to the template and the
          // clients' configs from the in-memory master.
          master.save( true, false );
        } catch ( DatastoreException ex ) {
          master.getApplication().log( ex );
        } catch ( ApplicationException ex ) {
          master.getApplication().log( ex );
        }
      }
      
      // Now update this changes also to the template and all clients' configurations
      if ( DocumentUtils.inheritProperties( master, template ) ) {
        
        // These two fields must point to groups, so the rule is set again after inheriting, before
        // the save.
        template.setProperty( "Role", "AllowedDocumentType", "Rights.Group" );
        template.setProperty( "AddMinutesToStopWatchGroup", "AllowedDocumentType", "Rights.Group" );
        
        // Datastore actions are off only for this save. Because BsmException is caught, a failed
        // save still reaches the re-enable line.
        template.getDatastore().activateActions( false );
        try {
          template.save( true );
        } catch ( BsmException ex ) {
          BsmLogger.logger.fatal( "Error updating time tracker template", ex );
        }
        template.getDatastore().activateActions( true );
        
      }
      
      Query query = Query.create( false, "TimeTracker" );
      query.add( Query.exp( "Name", "!=", new Value( "Default" ) ) );
      
      // This is the same filter ShowRoleBasedConfigs uses, so every role-based config is updated
      // and the master is left alone.
      CollectionDocument documents = clientsDatastore.query( query );
      for ( int i = 0; i < documents.getDocumentCount(); i++) {
        
        Document document = documents.getDocument( i );
        // Each client config is saved only if inheriting changed it, and gets the same group rule
        // and action handling as the template.
        if ( DocumentUtils.inheritProperties( master, document ) ) {
          
          document.setProperty( "Role", "AllowedDocumentType", "Rights.Group" );
          document.setProperty( "AddMinutesToStopWatchGroup", "AllowedDocumentType", "Rights.Group" );
          
          document.getDatastore().activateActions( false );
          try {
            document.save( true );
          } catch ( BsmException ex ) {
            BsmLogger.logger.fatal( "Error updating time tracker template", ex );
          }
          document.getDatastore().activateActions( true );
          
        }
        
      }
  
      inSync = true;
      
    } catch ( DataNotFoundException ex ) {
      server.log( ex );
    } finally {
      syncing = false;
    }
    
  } // Constructor() ..
  
  /**
   * There is nothing to reload, because all work runs in the constructor.
   */
  public void reload() {
    
  } // reload() ..
  
} // UpdateTimeTrackerConfigs ..
