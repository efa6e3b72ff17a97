/*
 * Event handlers for a receipt-of-goods header document: they move its ReceiptOfGoodsStatus
 * between OPEN, INCLUDED and CANCELLED, derive a foreign invoice or a fresh receipt from it,
 * delete it, and print it or edit its print template. Most handlers first pass checkSaved, then
 * read the status, treating a null value as OPEN. With the warehouse module present, including and
 * cancelling do not change the status at once: they open a CreateChangeInStockView and pass it the
 * string naming includeAfterCISCreation or cancelAfterCISCreation. Those handlers set the status
 * only when no affected positions remain. Every status change goes through setState, which saves
 * the header and refreshes rights on it and on the lines shown in the view. Printing finds
 * templates and calls PrintAction, either directly or after the user picks one; printExecution
 * then renders through a queue task or synchronously, and printFinished offers the result file for
 * download.
 */
package de.norvovex.views;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.editlist.EditListView;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.gui.TemplateDesigning;
import com.cyteto.v20.openoffice.gui.TemplateSelectedCallback;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.templating.TemplateProcessor;
import com.cyteto.v20.queue.Execution;
import com.cyteto.v20.queue.QueueUtils;
import com.cyteto.v20.queue.SimplePresentResultAction;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.EasyFile;

import de.norvovex.modules.warehouseManagement.WarehouseManagementModule;
import de.norvovex.modules.warehouseManagement.WarehouseManagementUtils;
import de.norvovex.modules.warehouseManagement.createChangeInStock.CreateChangeInStockView;
import de.norvovex.pmkernel.ReceiptOfGoodsStatus;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.project.printing.PrintTask;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Frontend Action Listener class for the document type
 * <code>ReceiptOfGoodsHeader</code>
 *
 */
public class FrontendListener_ReceiptOfGoodsHeader
extends DefaultViewActionListener {


    /* Includes the "receipt of goods": with the warehouse module a "change in stock"
     * is created first, otherwise the state is set to included directly
     */
   public void includeReceiptOfGoods( final ActionEvent actionEvent, final View view )
         throws Exception {

      // Nothing below runs unless checkSaved returns true.
      if( ! checkSaved( view ) ) {
         return ;
      }

      Document receiptOfGoods = view.getDocument() ;
      Application application = view.getApplication() ;

      // A missing status counts as OPEN, so a header that was never given a status can be
      // included.
      String status = ReceiptOfGoodsStatus.OPEN.toString();
      if( ! receiptOfGoods.getValue( "ReceiptOfGoodsStatus" ).isNull() ) {
         status = receiptOfGoods.stringValue( "ReceiptOfGoodsStatus" ) ;
      }

      // INCLUDED and CANCELLED are rejected with an error dialog. Any other status string, OPEN
      // included, goes on to the inclusion step.
      if( status.equals( ReceiptOfGoodsStatus.INCLUDED.toString() ) ) {
         view.showDialog(
               new ViewDialog(
                     (byte)2,
                     application.getCaption(
                           "Error",
                           "Receipt of goods has already been included" ),
                           null ) ) ;
         return;
      }

      if( status.equals( ReceiptOfGoodsStatus.CANCELLED.toString() ) ) {
         view.showDialog(
               new ViewDialog(
                     (byte)2,
                     application.getCaption(
                           "Error",
                           "Receipt of goods has already been cancelled" ),
                           null ) ) ;
         return;
      }

         // Create change in stock(s) before marking the header as INCLUDED
      if( application.hasModule( WarehouseManagementModule.MODULE_NAME ) ) {
         // The boolean true given here is the same flag includeAfterCISCreation passes to
         // getAffectedPositions; the cancel pair uses false in both places.
         final CreateChangeInStockView creator = new CreateChangeInStockView(
               application,
               receiptOfGoods,
               "includeAfterCISCreation",
               true );
         // The status is not touched here. The header keeps its current status until
         // includeAfterCISCreation finds no affected positions left.
         creator.show() ;
      }
      else {
         // Without the warehouse module, the status goes straight to INCLUDED and no change in
         // stock is created.
         setState( view, ReceiptOfGoodsStatus.INCLUDED.toString() ) ;
      }

   }


   /* Sets the state of the "receipt of goods" (Warenzugang) to included
    * when no affected positions are left
    */
  public void includeAfterCISCreation( final ActionEvent actionEvent, final View view )
        throws Exception {

     // The status is not checked again here; only checkSaved and the position count decide whether
     // INCLUDED is set.
     if( ! checkSaved( view ) ) {
        return ;
     }

     Document receiptOfGoods = view.getDocument() ;

     // Only an empty result moves the status. If, say, two positions are still returned, nothing
     // changes and no message is shown.
     ValueList positions = WarehouseManagementUtils
        .getAffectedPositions( receiptOfGoods, true );
     if( positions.size() <= 0 ) {
        setState( view, ReceiptOfGoodsStatus.INCLUDED.toString() ) ;
     }

  }



   /* Cancels the "receipt of goods": with the warehouse module a "change in stock"
    * is created first, otherwise the links are removed and the state is set to cancelled
    */
   public void cancelReceiptOfGoods( final ActionEvent actionEvent, final View view )
         throws Exception {

      if( ! checkSaved( view ) ) {
         return ;
      }

      Document rogHeader = view.getDocument() ;
      Application application = view.getApplication() ;

      // A missing status counts as OPEN and is therefore rejected below, so only an explicitly set
      // status other than OPEN or CANCELLED can be cancelled.
      String status = ReceiptOfGoodsStatus.OPEN.toString();
      if( ! rogHeader.getValue( "ReceiptOfGoodsStatus" ).isNull() ) {
         status = rogHeader.stringValue( "ReceiptOfGoodsStatus" ) ;
      }

      // OPEN means there is nothing to reverse yet, so the cancel is refused before any change in
      // stock is created.
      if( status.equals( ReceiptOfGoodsStatus.OPEN.toString() ) ) {
         view.showDialog(
               new ViewDialog(
                     (byte)2,
                     application.getCaption(
                           "Error",
                           "Receipt of goods has not yet been included" ),
                           null ) ) ;
         return;
      }

      if( status.equals( ReceiptOfGoodsStatus.CANCELLED.toString() ) ) {
         view.showDialog(
               new ViewDialog(
                     (byte)2,
                     application.getCaption(
                           "Error",
                           "Receipt of goods has already been cancelled" ),
                           null ) ) ;
         return;
      }

         // Create change in stock(s) before marking the header as CANCELLED
      if( application.hasModule( WarehouseManagementModule.MODULE_NAME ) ) {
         // The false flag matches the one cancelAfterCISCreation passes to getAffectedPositions.
         final CreateChangeInStockView creator = new CreateChangeInStockView(
               application,
               rogHeader,
               "cancelAfterCISCreation",
               false ) ;
         creator.show() ;
      }
      else {
         // The lines are saved one by one before setState saves the header. If a line fails, that
         // failure is handled inside removeLinksToFILines and the header is still marked
         // CANCELLED.
         removeLinksToFILines( rogHeader );
         setState( view, ReceiptOfGoodsStatus.CANCELLED.toString() ) ;
      }

   }





   /* Clears the link to the foreign invoice line on each line of the rog header
    *
    */
   private void removeLinksToFILines( Document rogHeader )
   throws ApplicationException {

      // Loads each line document of the header's ReceiptOfGoodsLines collection and saves it with
      // an empty ForeignInvoiceLine link.
      Application application = rogHeader.getApplication();

      ValueList rogLines = rogHeader.collectionValue( "ReceiptOfGoodsLines" );
      for( int i = 0; i < rogLines.size(); i++ ) {

         final Value lineKey = rogLines.get( i );
         final DocumentLink link = lineKey.documentLinkValue() ;
         // Access control is switched off on the link before the line is loaded through it.
         link.setAccessControl( false );

         Document rogLinesDoc = null;
         try {
            rogLinesDoc = application.getDocument( link ) ;
            // A new Value of document-link type with no target is what clears the field.
            rogLinesDoc.setValue( "ForeignInvoiceLine", new Value( Value.TYPE_DOCUMENT_LINK ) );
            rogLinesDoc.save( true );
         }
         catch( DatastoreException ex ) {
            application.handleException( ex );
         } catch( AccessException ex ) {
            application.handleException( ex );
         }

      }

   }



   /* Sets the state of the "receipt of goods" to cancelled when no affected
    * positions are left after the "change in stock" has been created.
    */
  public void cancelAfterCISCreation( final ActionEvent actionEvent, final View view )
        throws Exception {

     if( ! checkSaved( view ) ) {
        return ;
     }

     Document receiptOfGoods = view.getDocument() ;

     // The false flag mirrors the CreateChangeInStockView created in cancelReceiptOfGoods.
     ValueList positions = WarehouseManagementUtils.getAffectedPositions(
           receiptOfGoods,
           false );
     if( positions.size() <= 0 ) {
        // The invoice links are cleared only at the moment the header becomes CANCELLED. While
        // positions remain, the lines keep their ForeignInvoiceLine links.
        removeLinksToFILines( receiptOfGoods );
        setState( view, ReceiptOfGoodsStatus.CANCELLED.toString() ) ;
     }

  }


   /* Sets the state of the "receipt of goods" (Warenzugang) to the specified
    * state
    */
   private void setState( View view, String state ) {

      Application application = view.getApplication() ;
      Document document = view.getDocument() ;


      // The status is stored as the plain enum string, which is exactly what the handlers compare
      // against when they read it back.
      document.setValue( "ReceiptOfGoodsStatus", state ) ;
      try {
         document.save( true, false ) ;
         // Rights are refreshed only after a successful save, because an exception in save jumps
         // straight to the catch blocks.
         document.rightsChanged();  // so we see the changes instantly
         boolean skipPositions = false;
         if( view != null ) {

            // NAMING CONVENTION
            ViewComponent c = view.get( "ReceiptOfGoodsLines" );
            if( c == null ) {
             skipPositions = true;
            } else if( c instanceof ParentComponent ) {
            ParentComponent pc = (ParentComponent)c;
            View subView = pc.getSubView() ;
            if( subView instanceof EditListView ) {
               EditListView listView = (EditListView)subView ;
               if( listView.size() < 1 ) {
               skipPositions = true;
               }
               if( ! skipPositions ) {
               // Each line document in the sub-view is refreshed on its own. A line that cannot be
               // read is logged and skipped, so the rest are still updated.
               for( int i = 0; i < listView.size(); i++ ) {
                  try {
                     final Document line = listView.getDocument(i);
                     line.rightsChanged() ; // sonst wird locked etc. nicht aktualisiert
                  } catch( DatastoreException ex ) {
                     application.log(ex);
                  } catch( AccessException ex ) {
                     application.log(ex);
                  }
               }
               }
            } else {
               skipPositions = true;
            }
            }
         }

      } catch( DatastoreException ex ) {
         application.log( ex ) ;
      } catch( ApplicationException ex ) {
         application.log( ex ) ;
      }
      // The view is redisplayed even after a failed save, so it shows whatever state the document
      // holds.
      view.redisplay();

   }



   /* Erzeugt eine Eingangsrechnung aus dem Warenzugang.
    */
   public void createForeignInvoice( final ActionEvent actionEvent, final View view )
         throws Exception {

      Application application = view.getApplication() ;
      Document rogHeader = view.getDocument() ;

      if( ! checkSaved( view ) ) {
         return ;
      }

      ValueList rogLines = rogHeader.collectionValue( "ReceiptOfGoodsLines" );
      // An empty line collection stops the handler before any ForeignInvoice document is created.
      if( rogLines.size() < 1 ) {
         view.showDialog(
               new ViewDialog(
                     (byte)1,
                     application.getCaption(
                           "Error",
                           "Receipts of goods without any positions cannot be turned into foreing invoices" ),
                           null ) ) ;
         return;
      }


      // FI-Header anlegen
      Document foreignInvoice = application.createDocument( "ForeignInvoice" ) ;
      // The header fields are copied under the same names, except Amount, Total and Date, which
      // become InvoiceAmount, InvoiceTotal and InvoiceDate. The invoice is saved before any lines
      // are built so that they can link to it.
      try {
         foreignInvoice.setValue( "Description", rogHeader.getValue( "Description" ) );
         foreignInvoice.setValue( "Supplier", rogHeader.getValue( "Supplier" ) );
         foreignInvoice.setValue( "DateBegin", rogHeader.getValue( "DateBegin" ) );
         foreignInvoice.setValue( "DateEnd", rogHeader.getValue( "DateEnd" ) );
         foreignInvoice.setValue( "InvoiceAmount", rogHeader.getValue( "Amount" ) );
         foreignInvoice.setValue( "InvoiceTotal", rogHeader.getValue( "Total" ) );
         foreignInvoice.setValue( "OriginalOrder", rogHeader.getValue( "OriginalOrder" ) );
         foreignInvoice.setValue( "Employee", rogHeader.getValue( "Employee" ) );
         foreignInvoice.setValue( "InvoiceDate", rogHeader.getValue( "Date" ) );
         foreignInvoice.setValue( "Note", rogHeader.getValue( "Note" ) );
         foreignInvoice.save( true );
      }
      catch( DataNotFoundException ex ) {
         // FIXME: remove the document if anything happens here
      } catch( DatastoreException ex ) {
         application.handleException( ex );
      }



      // One ForeignInvoiceLine is created for each receipt line. If the source line cannot be
      // loaded, the new document is left unfilled and is not saved here.
      for( int i = 0; i < rogLines.size(); i++ ) {

         Document foreignInvoiceLine  = application.createDocument( "ForeignInvoiceLine" ) ;

         final Value rogLineKey = new Value( rogLines.get( i ).documentLinkValue() );
         final DocumentLink link = rogLineKey.documentLinkValue() ;
         Document rogLineDoc = null;
         try {
            rogLineDoc = application.getDocument( link ) ;
         }
         catch( DatastoreException ex ) {
            application.handleException( ex );
         } catch( AccessException ex ) {
            application.handleException( ex );
         }

         if( rogLineDoc != null ) {
            // The invoice is reloaded before each line gets its Invoice link built from it.
            foreignInvoice.reload();
            foreignInvoiceLine.setValue( "Invoice", new Value( new DocumentLink( foreignInvoice ) ) );

            foreignInvoiceLine.setValue( "Description", new Value( rogLineDoc.getValue( "Description" ) ) ) ;
            foreignInvoiceLine.setValue( "Project", new Value( rogLineDoc.getValue( "Project" ) ) ) ;

            // NumberItemDbl and Item are copied only when the target type has the field and the
            // source value is non-null. Employee, Job, Hours, AssignedHours, DiffHours, OrderLine
            // and Price only need the field to exist. Cost, Note and the amount and tax fields are
            // always copied.
            if( foreignInvoiceLine.hasValue( "NumberItemDbl" ) && ! rogLineDoc.getValue( "NumberItemDbl" ).isNull() ) {
               foreignInvoiceLine.setValue( "NumberItemDbl", rogLineDoc.getValue( "NumberItemDbl" ) ) ;
            }
            if( foreignInvoiceLine.hasValue( "Item" ) && ! rogLineDoc.getValue( "Item" ).isNull() ) {
               foreignInvoiceLine.setValue( "Item", rogLineDoc.getValue( "Item" ) ) ;
            }
            foreignInvoiceLine.setValue( "Cost", new Value( rogLineDoc.getValue( "Cost" ) ) );
            foreignInvoiceLine.setValue( "Note", new Value( rogLineDoc.getValue( "Note" ) ) );
            if( foreignInvoiceLine.hasValue( "Employee" ) ) {
               foreignInvoiceLine.setValue( "Employee", new Value( rogLineDoc.getValue( "Employee" ) ) ) ;
            }
            if( foreignInvoiceLine.hasValue( "Job" ) ) {
               foreignInvoiceLine.setValue( "Job", new Value( rogLineDoc.getValue( "Job" ) ) ) ;
            }
            if( foreignInvoiceLine.hasValue( "Hours" ) ) {
               foreignInvoiceLine.setValue( "Hours", new Value( rogLineDoc.getValue( "Hours" ) ) ) ;
            }
            if( foreignInvoiceLine.hasValue( "AssignedHours" ) ) {
               foreignInvoiceLine.setValue( "AssignedHours", new Value( rogLineDoc.getValue( "AssignedHours" ) ) ) ;
            }
            if( foreignInvoiceLine.hasValue( "DiffHours" ) ) {
               foreignInvoiceLine.setValue( "DiffHours", new Value( rogLineDoc.getValue( "DiffHours" ) ) ) ;
            }
            if( foreignInvoiceLine.hasValue( "OrderLine" ) ) {
               foreignInvoiceLine.setValue( "OrderLine", new Value( rogLineDoc.getValue( "OrderLine" ) ) ) ;
            }
            if( foreignInvoiceLine.hasValue( "Price" ) ) {
               foreignInvoiceLine.setValue( "Price", new Value( rogLineDoc.getValue( "Price" ) ) ) ;
            }
            foreignInvoiceLine.setValue( "AmountExternal", new Value( rogLineDoc.getValue( "AmountExternal" ) ) );
            foreignInvoiceLine.setValue( "ValueAddedTax", new Value( rogLineDoc.getValue( "ValueAddedTax" ) ) );
            foreignInvoiceLine.setValue( "AmountInternal", new Value( rogLineDoc.getValue( "AmountInternal" ) ) );

            // The query runs before the new line is saved, so it can only match lines from earlier
            // runs. For example, invoicing the same receipt twice adds the receipt line to the
            // collection the first time. The second time it links to that first invoice line
            // through ParentLineForReceiptOfGoods. If several lines match, only the first one
            // returned is used.
            if( foreignInvoiceLine.hasValue( "ReceiptOfGoodsLines" ) ) {
               // If a foreign invoice line already contains this receipt of goods line,
               // link to it as parent line instead of adding the receipt of goods line again
               Query query = new Query();
               query.setAccessControl( false );
               query.setDocumentType( "ForeignInvoiceLine" );
               query.add(
                     Query.exp(
                           "ReceiptOfGoodsLines",
                           "contains",
                           new Value( rogLineDoc.createDocumentLink() ) ) );
               CollectionDocument fils = application.performQuery( query );
               if( fils.getDocumentCount() > 0 )
               {
                  Document ttDoc = fils.getDocument( 0 );
                  foreignInvoiceLine.setValue( "ParentLineForReceiptOfGoods", ttDoc.createDocumentLink() );
               }
               else {
                  foreignInvoiceLine.collectionValue( "ReceiptOfGoodsLines" ).add(
                        new Value( rogLineDoc.createDocumentLink() ),
                        (byte)1
                        );
               }

            }

            try {
               // The item-change action runs on the line before it is first saved, and only when
               // an Item was actually copied from the source line.
               if( foreignInvoiceLine.hasValue( "Item" )
                     && ! rogLineDoc.getValue( "Item" ).isNull() ) {
                  application.performDocumentAction( foreignInvoiceLine, "actionEvent:OnChange_Item" );
               }
               foreignInvoiceLine.save( true );
            }
            catch( DataNotFoundException ex ) {
               // FIXME: remove the line if anything happens here
            } catch( DatastoreException ex ) {
               application.handleException( ex );
            }
         }

      }


      try {
         // After all lines exist, the invoice is reloaded and saved again. The receipt is then set
         // to INCLUDED whatever its status was, because this handler never reads the status.
         foreignInvoice.reload();
         foreignInvoice.save( true );
         setState( view, ReceiptOfGoodsStatus.INCLUDED.toString() ) ;
      }
      catch( DataNotFoundException ex ) {
         // FIXME: remove the document if anything happens here
      } catch( DatastoreException ex ) {
         application.handleException( ex );
      }
      // The invoice is shown even if one of the saves above failed.
      application.showDocument( foreignInvoice );

   }



   /* Removes the link to the original "receipt of goods" (Warenzugang).
    */
   public void removeLinkToOriginalReceiptOfGoods( final ActionEvent actionEvent, final View view )
         throws Exception {
      // Clears the OriginalReceiptOfGoods link that newFromCancelledReceiptOfGoods sets on a
      // copied header. Unlike the other handlers, it saves without a checkSaved call.
      Document orderHeader = view.getDocument() ;

         orderHeader.setValue( "OriginalReceiptOfGoods", new Value( Value.TYPE_DOCUMENT_LINK ) );
         orderHeader.save( true, false ) ;
      }



   /* Asks for confirmation before deleting an open or cancelled
    * "receipt of goods" (Warenzugang).
    */
   public void deleteReceiptOfGoods( final ActionEvent actionEvent, final View view )
         throws Exception {

      Document orderHeader = view.getDocument() ;
      Application application = view.getApplication() ;

      if( ! checkSaved( view ) ) {
         return ;
      }

      // A missing status counts as OPEN, which is deletable.
      String rogStatus = ReceiptOfGoodsStatus.OPEN.toString();
      if( ! orderHeader.getValue( "ReceiptOfGoodsStatus" ).isNull() ) {
         rogStatus = orderHeader.stringValue( "ReceiptOfGoodsStatus" ) ;
      }

      // nur offene oder abgebrochene Warenzugänge sind löschbar
      if( ! rogStatus.equals( ReceiptOfGoodsStatus.CANCELLED.toString() ) &&
            ! rogStatus.equals( ReceiptOfGoodsStatus.OPEN.toString() ) ) {
         // Only INCLUDED and other statuses outside OPEN and CANCELLED reach this warning. OPEN
         // headers pass the check even though the message names cancelled ones only.
         String message = application.getCaption(
               "Warning",
               "Only cancelled receipts of goods may be deleted" ) ;
         view.showDialog( new ViewDialog( (byte)1, message, null ) ) ;
         return;

      }

      // Actions for the yes and no buttons
      String[] args = { "actionEvent:DeleteReceiptOfGoodsYes", "" };
      // This dialog only asks the question. The deletion itself happens in
      // deleteReceiptOfGoodsYes, which matches the yes action string.
      view.showDialog( new ViewDialog(
            (byte)4,
            application.getCaption( "Really delete the receipt of goods" ),
            null,
            args,
            ViewDialog.yesNoCaptions( application ) ) );
   }



   /* Resets the state to open, then deletes the "receipt of goods" (Warenzugang)
    * and closes the view.
    */
   public void deleteReceiptOfGoodsYes( final ActionEvent actionEvent, final View view )
         throws Exception {

      Document rogHeader = view.getDocument() ;
      Application application = view.getApplication() ;

      try {

         // No status check or checkSaved happens here. Any header reaching this handler is reset
         // to OPEN and then deleted.
         rogHeader.setValue(
               "ReceiptOfGoodsStatus",
               new Value( ReceiptOfGoodsStatus.OPEN.toString() ) );
         // The OPEN status is saved before delete is tried, so if the delete throws, the header
         // stays stored as OPEN and the view stays open.
         rogHeader.save( true );
         rogHeader.rightsChanged();
         rogHeader.delete( true, true, ArchiveManagerContainer.DEFAULT );
         // The view is closed only after delete returned without an exception.
         application.close( view );

      } catch( DatastoreException ex ) {
         application.handleException( ex );
      } catch( AccessException ex ) {
         application.handleException( ex );
      }

   }




   /* Erzeugt einen neuen Warenzugang auf Basis eines abgebrochenen.
    */
   public void newFromCancelledReceiptOfGoods(
         final ActionEvent actionEvent,
         final View view ) throws Exception {

      Application application = view.getApplication() ;
      Document rogHeader = view.getDocument() ;

      if( ! checkSaved( view ) ) {
         return ;
      }

      String status = ReceiptOfGoodsStatus.OPEN.toString();
      if( ! rogHeader.getValue( "ReceiptOfGoodsStatus" ).isNull() ) {
         status = rogHeader.stringValue( "ReceiptOfGoodsStatus" ) ;
      }

      // Any status other than CANCELLED, a missing one included, ends the handler without a
      // message.
      if( status.equals( ReceiptOfGoodsStatus.CANCELLED.toString() ) ) {

         ValueList rogLines = rogHeader.collectionValue( "ReceiptOfGoodsLines" );

         // neuen RoG-Header anlegen
         Document newReceiptOfGoods = application.createDocument( "ReceiptOfGoodsHeader" ) ;
         try {
            // The header fields are copied under the same names. OriginalReceiptOfGoods points
            // back to the cancelled header, which removeLinkToOriginalReceiptOfGoods can later
            // clear.
            newReceiptOfGoods.setValue( "Description", rogHeader.getValue( "Description" ) );
            newReceiptOfGoods.setValue( "Supplier", rogHeader.getValue( "Supplier" ) );
            newReceiptOfGoods.setValue( "DateBegin", rogHeader.getValue( "DateBegin" ) );
            newReceiptOfGoods.setValue( "DateEnd", rogHeader.getValue( "DateEnd" ) );
            newReceiptOfGoods.setValue( "Amount", rogHeader.getValue( "Amount" ) );
            newReceiptOfGoods.setValue( "Total", rogHeader.getValue( "Total" ) );
            newReceiptOfGoods.setValue(
                  "OriginalReceiptOfGoods",
                  new Value( new DocumentLink( rogHeader ) ) );
            newReceiptOfGoods.setValue( "Employee", rogHeader.getValue( "Employee" ) );
            newReceiptOfGoods.setValue( "Date", rogHeader.getValue( "Date" ) );
            newReceiptOfGoods.setValue( "Note", rogHeader.getValue( "Note" ) );
            newReceiptOfGoods.save( true );
         }
         catch( DataNotFoundException ex ) {
            // FIXME: remove the document if anything happens here
         } catch( DatastoreException ex ) {
            application.handleException( ex );
         }


         // neue RoG-Line anlegen
         for( int i = 0; i < rogLines.size(); i++ ) {

            Document newRoGLine = application.createDocument( "ReceiptOfGoodsLine" ) ;

            // The old line is loaded through its link. A line that cannot be loaded gets no copy
            // filled or saved.
            final Value oldLineKey = new Value( rogLines.get( i ).documentLinkValue() );
            final DocumentLink link = oldLineKey.documentLinkValue() ;
            Document oldLineDoc = null;
            try {
               oldLineDoc = application.getDocument( link ) ;
            }
            catch( DatastoreException ex ) {
               application.handleException( ex );
            } catch( AccessException ex ) {
               application.handleException( ex );
            }

            if( oldLineDoc != null ) {
               newReceiptOfGoods.reload();
               newRoGLine.setValue(
                     "ReceiptOfGoods",
                     new Value( new DocumentLink( newReceiptOfGoods ) ) );

               newRoGLine.setValue( "Description", new Value( oldLineDoc.getValue( "Description" ) ) ) ;
               newRoGLine.setValue( "Project", new Value( oldLineDoc.getValue( "Project" ) ) );
               // NumberItemDbl and Item need a non-null source value. Hours, Price, Employee and
               // Job are copied whenever the new line type has the field.
               if( newRoGLine.hasValue( "NumberItemDbl" ) && ! oldLineDoc.getValue( "NumberItemDbl" ).isNull() ) {
                  newRoGLine.setValue( "NumberItemDbl", oldLineDoc.getValue( "NumberItemDbl" ) ) ;
               }
               if( newRoGLine.hasValue( "Item" ) && ! oldLineDoc.getValue( "Item" ).isNull() ) {
                  newRoGLine.setValue( "Item", oldLineDoc.getValue( "Item" ) ) ;
               }
               if( newRoGLine.hasValue( "Hours" ) ) {
                  newRoGLine.setValue( "Hours", oldLineDoc.getValue( "Hours" ) ) ;
               }
               if( newRoGLine.hasValue( "Price" ) ) {
                  newRoGLine.setValue( "Price", oldLineDoc.getValue( "Price" ) ) ;
               }
               if( newRoGLine.hasValue( "Employee" ) ) {
                  newRoGLine.setValue( "Employee", oldLineDoc.getValue( "Employee" ) ) ;
               }
               if( newRoGLine.hasValue( "Job" ) ) {
                  newRoGLine.setValue( "Job", new Value( oldLineDoc.getValue( "Job" ) ) ) ;
               }
               newRoGLine.setValue(
                     "AmountExternal",
                     new Value( oldLineDoc.getValue( "AmountExternal" ) ) );
               newRoGLine.setValue(
                     "ValueAddedTax",
                     new Value( oldLineDoc.getValue( "ValueAddedTax" ) ) );
               newRoGLine.setValue(
                     "AmountInternal",
                     new Value( oldLineDoc.getValue( "AmountInternal" ) ) );
               newRoGLine.setValue( "Cost", new Value( oldLineDoc.getValue( "Cost" ) ) );
               newRoGLine.setValue( "Note", new Value( oldLineDoc.getValue( "Note" ) ) );

               try {
                  newRoGLine.save( true );
               }
               catch( DataNotFoundException ex ) {
                  // FIXME: remove the line if anything happens here
               } catch( DatastoreException ex ) {
                  application.handleException( ex );
               }
            }

         }

         try {
            newReceiptOfGoods.reload();
            newReceiptOfGoods.save( true );
            // The new document is shown first, so setState works on the view returned by
            // getCurrentView afterwards. OPEN is written to that view's document.
            application.showDocument( newReceiptOfGoods );
            setState( application.getCurrentView(), ReceiptOfGoodsStatus.OPEN.toString() );
         }
         catch( DataNotFoundException ex ) {
            // FIXME: remove the document if anything happens here
         } catch( DatastoreException ex ) {
            application.handleException( ex );
         }
      }
   }






   /**
    * Prints the receipt through office templates. If the office interface is disabled, it shows an
    * error. With no matching template it returns silently. With one template it prints directly,
    * and with several the user picks one and PrintAction receives the choice.
    */
   public void printReceiptOfGoods( final ActionEvent actionEvent, final View view )
         throws Exception {

      Application application = view.getApplication() ;

      Projectile projectile =
         application.getComponentOfType( Projectile.class ) ;

      PrintingSettings settings = projectile.getPrintingSettings();

      boolean enableOpenOffice = settings.getEnableOpenOffice();

      if( ! enableOpenOffice ) {
         String message = application.getCaption(
               "Error",
               "Office interface must be enabled to print this document" ) ;
         view.showDialog(
               new ViewDialog(
                     (byte)2,
                     message,
                     null ) ) ;
         return ;
      }
      Document receiptOfGoodsDoc = view.getDocument() ;

      PrintAction printAction = new PrintAction(
            application,
            receiptOfGoodsDoc,
            settings );

      String openOfficeTemplateFileName =
         settings.getOOReceiptOfGoodsTemplate();

      List<File> findTemplates = Collections.emptyList();

      // The templates are looked up in the configured template directory, resolved through
      // Fullname, by the configured receipt template name and the document itself.
      findTemplates = PrintOutUtils.findTemplates(
            new File( Fullname.fullname(
                  settings.getOOTemplateDir() ) ),
            openOfficeTemplateFileName,
            receiptOfGoodsDoc );

      if( findTemplates.size() == 0 ) {
         return ;
      }

      if( findTemplates.size() > 1 ) {
         PrintOutUtils.selectOfficeTemplate(
               application.getCurrentView(),
               findTemplates,
               printAction ) ;
      }
      else {
         File openOfficeTemplateFile = null ;
         openOfficeTemplateFile = findTemplates.iterator().next() ;

         printAction.call( openOfficeTemplateFile );
      }
   }


   /**
    * Keeps the application, document and settings so that a template chosen later, in the
    * selection dialog or after designing, can be printed with the same inputs.
    */
   class PrintAction implements TemplateSelectedCallback {

      private Application application;
      private Document document;
      private PrintingSettings settings;


      public PrintAction( Application application, Document document,
            PrintingSettings settings ) {

         this.application = application ;
         this.document = document ;
         this.settings = settings ;
      }


      @Override
      public void call( File selectedTemplate ) {

         printExecution( document, application, selectedTemplate, settings );
      }
   }


   private void printExecution( Document receiptOfGoodsDoc, Application application, File selectedTemplate,
         PrintingSettings settings ) {

      try {
         // The document is reloaded from its link, so the printout uses the stored values. If the
         // document no longer exists, the DataNotFoundException is rethrown unchecked.
         receiptOfGoodsDoc = application.load( new DocumentLink( receiptOfGoodsDoc ) );
      } catch( DataNotFoundException ex ) {
         throw new RuntimeException( ex );
      }

      // A null template ends printing quietly, but only after the reload above.
      if( selectedTemplate == null ) {
         return ;
      }

      Projectile projectile =
         application.getComponentOfType( Projectile.class ) ;

      TemplateReplacer template =
         new TemplateReplacer( receiptOfGoodsDoc ) ;

      OOFilters.Format outputFormat;
      // An order-specific output format wins when set; otherwise the general output format is
      // used.
      if( settings.getOutputFormatOrder() != null ) {
         outputFormat =
            settings.getOutputFormatOrder();
      } else {
         outputFormat = settings.getOutputFormat();
      }

      String outputName = application.getCaption(
            "Document",
            "ReceiptOfGoodsHeader" ) ;

      // The output name is the caption for ReceiptOfGoodsHeader, an underscore and the document's
      // ReceiptOfGoods value. The file goes in the invoice path with the format's extension.
      outputName = outputName + "_" + receiptOfGoodsDoc.stringValue( "ReceiptOfGoods" ) ;

      //Richtiges Ausgabeverzeichnis und Dateiformat auswählen
      String extension = OOFilters.getExtension( outputFormat );
      EasyFile printFile = new EasyFile(
            new File( projectile.getInvoicePath() ),
            outputName,
            extension ) ;

      // The bsm.openoffice.queue system property, read as a boolean with a default of false,
      // chooses between queued and immediate rendering.
      if(
            Value.toBoolean(
                  System.getProperty( "bsm.openoffice.queue", "false" ) ) ) {


         // The user's language is read before the application switches to DefaultLanguage, if one
         // is set. That earlier value is the one handed to the PrintTask.
         String language = application.getLanguage();
         String defaultLanguage =
            (String)application.getData( "DefaultLanguage" );
         if( defaultLanguage != null ) {
            application.setLanguage( defaultLanguage );
         }


         // Carries the output name and extension inside the queued task, so that printFinished can
         // offer the file once the result is presented.
         class PresentPrintResult extends SimplePresentResultAction {

            private static final long serialVersionUID = 1L;

            private String outputName;

            private String extension ;




            public PresentPrintResult( String outputName, String extension ) {

               super( Loc.untranslated( "Print ReceiptOfGoodsHeader" ) ) ;

               this.outputName = outputName;
               this.extension = extension;

            }




            @Override
            public void perform( Application application ) {

               printFinished( application, outputName, extension ) ;
            }
         }

         PresentResultAction presentResultAction =
            new PresentPrintResult( outputName, extension );


         PrintTask printTask = new PrintTask(
               application.getClientId(),
               application.getUserId(),
               null,
               presentResultAction,
               template,
               selectedTemplate,
               printFile,
               outputFormat,
               language,
               false );

         // The cast is inside the try, so an application that is not a WebBasedApplication ends in
         // application.show(ex) like any other queue failure.
         try {
            QueueUtils.performTask(
                  (WebBasedApplication)application,
                  printTask,
                  new Execution() ) ;
         } catch( Exception ex ) {
            application.show( ex ) ;
         }
      }
      else {
         // In synchronous mode the template is filled and converted through the pooled office
         // connection. The download is offered as soon as replace returns.
         OOConnectionPool connectionPool =
            application.getComponentOfType(
                  OOConnectionPool.class ) ;

         TemplateProcessor templateProcessor = new TemplateProcessor() ;

         templateProcessor.replace(
               application,
               connectionPool,
               template,
               selectedTemplate,
               printFile,
               outputFormat ) ;

         printFinished( application, outputName, extension ) ;
      }
   }




   /**
    * Offers the printed file for download. It is listed by the same name and extension that
    * printExecution gave to printFile.
    */
   private void printFinished(
         Application application,
         String fullOutputFileName,
         String extension ) {


      DownloadableFileset fileset =
         new DownloadableFileset(
               "$invoices/",
               application,
               false ) ;

      fileset.add( fullOutputFileName + "." + extension ) ;

      FilesetView filesetView = new FilesetView(
            application,
            application.getCaption(
                  "Document",
                  "ReceiptOfGoodsHeader" ),
                  fileset,
      "_new" ) ;

      application.show( filesetView );
   }




   /**
    *
    * Edit the attached template
    *
    */
   public void designTemplate( ActionEvent actionEvent, View view )
   throws Exception {

      Application application = view.getApplication();
      Projectile projectile =
         application.getComponentOfType( Projectile.class ) ;

      PrintingSettings settings = projectile.getPrintingSettings();

      boolean enableOpenOffice = settings.getEnableOpenOffice();

      // Unlike printing, a disabled office interface ends the design action without any message.
      if( ! enableOpenOffice ) {
         return ;
      }

      Document receiptOfGoodsDoc = view.getDocument() ;

      String openOfficeTemplateFileName =
         settings.getOOReceiptOfGoodsTemplate();

      List<File> findTemplates = Collections.emptyList();

      findTemplates = PrintOutUtils.findTemplates(
            new File(
                  Fullname.fullname( settings.getOOTemplateDir() ) ),
                  openOfficeTemplateFileName,
                  receiptOfGoodsDoc );

      // Print action; print depending on the selected template
      PrintAction printAction = new PrintAction(
            application,
            receiptOfGoodsDoc,
            settings ) ;

      // First get the template to be edited; then edit it
      DesignAction designTemplate = new DesignAction(
            application,
            view,
            printAction,
            openOfficeTemplateFileName ) ;

      // With no template found, nothing happens. With exactly one, the designer opens at once;
      // with more, the user chooses first.
      if( findTemplates.size() == 0 ) {
         return ;
      }
      else if( findTemplates.size() == 1 ) {
         designTemplate.call( findTemplates.get( 0 ) );
      }
      else if( findTemplates.size() > 1 ) {
         PrintOutUtils.selectOfficeTemplate(
               view,
               findTemplates,
               designTemplate ) ;
      }

   }


   /**
    *
    * An action that enables us to edit the specified template;
    * The edited template will be passed to a print action
    *
    */
   static class DesignAction implements TemplateSelectedCallback {

      /**
       * A static nested class, since it needs no outer instance: the print step arrives as a
       * TemplateSelectedCallback.
       */
      private Application application;
      private View view;
      private TemplateSelectedCallback printAction;
      private String baseTemplateName;


      public DesignAction( Application application, View view,
            TemplateSelectedCallback printAction, String baseTemplateName ) {


         this.application = application;
         this.view = view;
         this.printAction = printAction;
         this.baseTemplateName = baseTemplateName;
      }




      @Override
      public void call( File selectedTemplate ) throws Exception {

         // Opens the template designer on the chosen file, with the print callback, the print
         // action string and the configured base template name.
         application.show( new TemplateDesigning(
               application,
               view,
               "actionEvent:PrintReceiptOfGoods",
               selectedTemplate,
               printAction,
               baseTemplateName ) ) ;
      }



   }
}
