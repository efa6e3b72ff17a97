/*
 * Checks the structure editors' JSON from the outside: each test stores linked documents, shows
 * the head document, builds an editor on its link and compares what the editor produces. The first
 * test reads the tree under "docs" and the number of columns for offers, invoices and products.
 * The second posts a save request through dynamic-proxy servlet objects and then reads the
 * position numbers the commit stored. The tree helper flattens a JSON tree into one line of text,
 * so a whole structure is compared in a single assertion.
 */
package de.norvovex.gui.ajax;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.TestServer;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The structure editors on the shipped installation fetch the tree of the document shown and its
 * columns: an offer's blocks, grouping positions and lines, an invoice's lines, a product's sub
 * products.
 */
class StructureEditorsTest {

   /**
    * Builds a collection value of document links in argument order; with no arguments it is an
    * empty collection.
    */
   private static Value links( Document... documents ) {
      Value links = new Value( Value.TYPE_COLLECTION );
      for( Document document : documents ) {
         links.collectionValue().add( new Value( document.createDocumentLink() ) );
      }
      return links;
   }

   /** The types (and descriptions, where the editor shows them) of the tree as text: Type Description [children]. */
   private static String tree( JSONObject document ) throws Exception {
      // Recurses depth first: a node with children is followed by them, comma-separated, in
      // brackets, and a leaf gets no brackets. For the offer below, the block becomes "OfferBlock
      // Piers [OfferLine Pier 1]", and the header wraps that and the direct line Deck in its own
      // brackets.
      StringBuilder text = new StringBuilder( document.getString( "type" )
         + ( document.has( "Description" ) ? " " + document.getString( "Description" ) : "" ) );
      for( int i = 0; i < document.getJSONArray( "children" ).length(); i++ ) {
         // The first child opens the bracket; each later one is preceded by a comma.
         text.append( i == 0 ? " [" : ", " ).append( tree( document.getJSONArray( "children" ).getJSONObject( i ) ) );
      }
      // The closing bracket is added only when the loop opened one.
      return document.getJSONArray( "children" ).length() > 0 ? text.append( "]" ).toString() : text.toString();
   }

   @Test
   void theEditorsFetchTheTreeOfTheDocumentShown() throws Exception {
      TestServer.runAs( 7503, "editor", application -> {
         Document offer = stored( application, "OfferHeader", null, "Description", "Bridge" );
         Document block = stored( application, "OfferBlock", null, "Offer", offer, "Description", "Piers" );
         Document inBlock = stored( application, "OfferLine", null, "Offer", offer, "OfferBlock", block, "Description", "Pier 1" );
         Document direct = stored( application, "OfferLine", null, "Offer", offer, "Description", "Deck" );
         // The offer's line list holds both lines, including the one in the block. The expected
         // tree shows Pier 1 only under its block, not a second time under the header.
         block.setValue( "OfferLines", links( inBlock ) );
         block.save();
         offer.setValue( "OfferBlocks", links( block ) );
         offer.setValue( "OfferLines", links( inBlock, direct ) );
         offer.save();
         application.show( offer );
         OfferStructureEditor offerEditor = new OfferStructureEditor( application, 1L, offer.createDocumentLink() );
         // The first entry of "docs" is the root of the tree.
         assertEquals( "OfferHeader Bridge [OfferBlock Piers [OfferLine Pier 1], OfferLine Deck]",
            tree( offerEditor.createDocument( offerEditor.createTypeConfig() ).getJSONArray( "docs" ).getJSONObject( 0 ) ) );

         // The offer editor is expected to send five columns, the invoice editor four and the
         // product viewer thirteen.
         assertEquals( 5, offerEditor.getColumns().length() );

         Document invoice = stored( application, "InvoiceHeader", null, "Description", "Toll" );
         stored( application, "InvoiceLine", null, "Invoice", invoice, "Description", "Cars", "Hours", 3.0 );
         application.show( invoice );
         InvoiceStructureEditor invoiceEditor = new InvoiceStructureEditor( application, 3L, invoice.createDocumentLink() );
         assertEquals( "InvoiceHeader Toll [InvoiceLine Cars]",
            tree( invoiceEditor.createDocument( invoiceEditor.createTypeConfig() ).getJSONArray( "docs" ).getJSONObject( 0 ) ) );
         assertEquals( 4, invoiceEditor.getColumns().length() );

         // a sub product in its amount (the relation names the product it is in), with its costs
         Document wheel = stored( application, "Product", null, "Description", "Wheel" );
         // The cost is valid from the epoch (a Date of zero milliseconds) and carries a yearly sum
         // of 12.5. The assertion below reads that sum on the sub product's row.
         stored( application, "ServiceCost", null, "Product", wheel, "Status", "Valid", "ValidFrom", new java.util.Date( 0 ), "YearlyExpSum", 12.5 );
         Document bike = stored( application, "Product", null, "Description", "Bike" );
         // Links the wheel into the bike with an amount of 2.0. The viewer shows it as the bike's
         // one child, with its Amount as "2".
         stored( application, "NumberProduct", null, "ParentComponent", bike, "Component", wheel, "Amount", 2.0 );
         application.show( bike );
         ProductStructureViewer productViewer = new ProductStructureViewer( application, 2L, bike.createDocumentLink() );
         JSONObject product = productViewer.createDocument( productViewer.createTypeConfig() ).getJSONArray( "docs" ).getJSONObject( 0 );
         // No description is printed, so the product viewer's nodes carry no Description key and
         // only the types appear.
         assertEquals( "Product [Product]", tree( product ) );
         assertEquals( "2 12.5", product.getJSONArray( "children" ).getJSONObject( 0 ).getString( "Amount" ) + " "
            + product.getJSONArray( "children" ).getJSONObject( 0 ).getString( "YearlyExpSum" ) );
         assertEquals( 13, productViewer.getColumns().length() );
      } );
   }

   /** A tree node of the editor's save request: the document as its link, with its children. */
   private static JSONObject node( Document document, JSONObject... children ) throws Exception {
      // Children keep argument order, and the commit numbers them in that order; the deleted array
      // is left empty.
      return new JSONObject().put( "id", document.createDocumentLink().toString() ).put( "type", document.getType() )
         .put( "children", new com.cyteto.v20.ajax.json.JSONArray( Arrays.asList( children ) ) ).put( "deleted", new com.cyteto.v20.ajax.json.JSONArray() );
   }

   /** The lines of a grouping position right below the invoice header are numbered below the position's number. */
   @Test
   void theInvoiceEditorNumbersTheLinesOfAPositionBelowTheHeader() throws Exception {
      TestServer.runAs( 7504, "numberer", application -> {
         Document invoice = stored( application, "InvoiceHeader", null, "Description", "Toll" );
         Document position = stored( application, "InvoiceGroupingPosition", null, "Invoice", invoice );
         Document cars = stored( application, "InvoiceLine", null, "Invoice", invoice, "InvoiceGroupingPosition", position );
         Document trucks = stored( application, "InvoiceLine", null, "Invoice", invoice, "InvoiceGroupingPosition", position );
         application.show( invoice );
         InvoiceStructureEditor editor = new InvoiceStructureEditor( application, 4L, invoice.createDocumentLink() );
         // The body is {"docs":[invoice]}, with the position under the invoice and the two lines
         // under the position, encoded as UTF-8.
         byte[] save = new JSONObject().put( "docs", new com.cyteto.v20.ajax.json.JSONArray( Arrays.asList(
            node( invoice, node( position, node( cars ), node( trucks ) ) ) ) ) ).toString().getBytes( "UTF-8" );
         java.io.ByteArrayInputStream body = new java.io.ByteArrayInputStream( save );
         // Serves the body byte by byte from the array; read gives -1 at its end, isFinished never
         // reports the end, and no read listener is kept.
         javax.servlet.ServletInputStream input = new javax.servlet.ServletInputStream() {
            public int read() { return body.read(); }
            public boolean isFinished() { return false; }
            public boolean isReady() { return true; }
            public void setReadListener( javax.servlet.ReadListener listener ) { }
         };
         // The request is implemented as a dynamic proxy. getInputStream returns the body,
         // getParameter returns "save" whatever name is asked, and every other method returns
         // null.
         javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { javax.servlet.http.HttpServletRequest.class },
            ( proxy, method, arguments ) -> method.getName().equals( "getInputStream" ) ? input
               : method.getName().equals( "getParameter" ) ? "save" : null );
         java.io.StringWriter reply = new java.io.StringWriter();
         // The response answers only getWriter, with an auto-flushing writer into reply. A call to
         // any method with a primitive return type would throw NullPointerException, because the
         // handler's null cannot be unboxed.
         javax.servlet.http.HttpServletResponse response = (javax.servlet.http.HttpServletResponse) java.lang.reflect.Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { javax.servlet.http.HttpServletResponse.class },
            ( proxy, method, arguments ) -> method.getName().equals( "getWriter" ) ? new java.io.PrintWriter( reply, true ) : null );
         editor.commit( null, request, response, null );
         assertEquals( "01 01.01 01.02", application.load( position.createDocumentLink() ).stringValue( "PositionNumber" ) + " "
            + application.load( cars.createDocumentLink() ).stringValue( "PositionNumber" ) + " "
            + application.load( trucks.createDocumentLink() ).stringValue( "PositionNumber" ) );
      } );
   }

}
