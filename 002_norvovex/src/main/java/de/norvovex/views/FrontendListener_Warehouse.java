/*
 * Provides a warehouse view action that opens the entry currently selected in a list. It either
 * shows the entry as it is or, in default-batch mode, opens its first batch instead. If there is
 * no batch yet, it creates and saves one numbered DEFAULT. The mode is taken from the view
 * document's UseDefaultBatch field together with the warehouse module's config.
 */
package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;

import de.norvovex.modules.warehouseManagement.WarehouseManagementModule;
import de.norvovex.modules.warehouseManagement.WarehouseManagementModuleConfig;

import java.awt.event.ActionEvent;

public class FrontendListener_Warehouse extends DefaultViewActionListener
{
  
  /**
   * Opens the currently opened stock location, or, if default batches are
   * used (by the document or by the config of the
   * {@link WarehouseManagementModule}), its first batch. If the stock location
   * has no batch yet, a default batch is created and opened.
   */  
  public void openStockLocationOrBatch( ActionEvent event, View view ) 
  throws Exception
  {
    Document document = view.getDocument();
    Application application = view.getApplication();
    CurrentlyOpenedEntry currentlyOpenedEntry =
     application.getComponentOfType( CurrentlyOpenedEntry.class );
    // The selected list entry; when nothing is selected this is null and the action does nothing.
    Value value = currentlyOpenedEntry.getCurrentlyOpenedValue();
    
    if ( value != null )
    {
      
      WarehouseManagementModule module = 
        (WarehouseManagementModule)application.getModule( 
          WarehouseManagementModule.MODULE_NAME  );
      WarehouseManagementModuleConfig cfg = 
        (WarehouseManagementModuleConfig)module.getConfig();
      // The && binds first, so this reads (document flag present and true) or config flag. For
      // example, a document value of false with a config value of true still takes the
      // default-batch path; a null document value defers entirely to the config.
      if ( ! document.getValue( "UseDefaultBatch" ).isNull() && document.booleanValue("UseDefaultBatch") || cfg.useDefaultBatch() )
      {
        
        Document stockLocation = 
          application.load( value.documentLinkValue() );
        // If the linked stock location cannot be loaded as a document, nothing is shown.
        if ( stockLocation != null )
        {
        
          ValueList batches = stockLocation.collectionValue( "Batches" );
          if ( batches.size() > 0 )
          {
            // Opens the first batch in the collection's order; any other batches are ignored.
            application.show( batches.get( 0 ).documentLinkValue() );
          }
          else
          {
            // The new batch is linked to the stock location and saved before it is shown, so
            // reopening later finds it in Batches.
            Document batch = application.create( "Batch" );
            batch.setValue( "BatchNumber", new Value( "DEFAULT" ) );
            batch.setValue( "StockLocation", stockLocation.createDocumentLink() );
            batch.save( false );
            application.show( batch );
          }
          
        }
        
      }
      else
      {
        // Without default-batch mode, the selected stock location itself is opened.
        application.show( value.documentLinkValue() );
      }

    }
    
  }



}
