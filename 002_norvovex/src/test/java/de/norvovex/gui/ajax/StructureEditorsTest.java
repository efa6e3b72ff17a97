package de.norvovex.gui.ajax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.builder.ProjectileRunner;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The structure editors on the shipped installation fetch the tree of the document shown and its
 * columns: an offer's blocks, grouping positions and lines, an invoice's lines, a product's sub
 * products.
 */
class StructureEditorsTest {

   private static Document stored( UserApplication application, String type, Object... values ) throws Exception {
      Document document = application.create( type );
      for( int i = 0; i < values.length; i += 2 ) {
         document.setValue( (String) values[i], values[i + 1] instanceof Document
            ? new Value( ( (Document) values[i + 1] ).createDocumentLink() ) : Value.create( values[i + 1] ) );
      }
      document.save();
      return document;
   }

   private static Value links( Document... documents ) {
      Value links = new Value( Value.TYPE_COLLECTION );
      for( Document document : documents ) {
         links.collectionValue().add( new Value( document.createDocumentLink() ) );
      }
      return links;
   }

   /** The types (and descriptions, where the editor shows them) of the tree as text: Type Description [children]. */
   private static String tree( JSONObject document ) throws Exception {
      StringBuilder text = new StringBuilder( document.getString( "type" )
         + ( document.has( "Description" ) ? " " + document.getString( "Description" ) : "" ) );
      for( int i = 0; i < document.getJSONArray( "children" ).length(); i++ ) {
         text.append( i == 0 ? " [" : ", " ).append( tree( document.getJSONArray( "children" ).getJSONObject( i ) ) );
      }
      return document.getJSONArray( "children" ).length() > 0 ? text.append( "]" ).toString() : text.toString();
   }

   @Test
   void theEditorsFetchTheTreeOfTheDocumentShown() throws Exception {
      ProjectileRunner runner = new ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      runner.startServer();
      try {
         User user = new User( 7503, Server.getServer().getClientId(), "editor" );
         Server.getServer().getAccessManager().addUser( user );
         UserApplication application = new UserApplication( user );

         Document offer = stored( application, "OfferHeader", "Description", "Bridge" );
         Document block = stored( application, "OfferBlock", "Offer", offer, "Description", "Piers" );
         Document inBlock = stored( application, "OfferLine", "Offer", offer, "OfferBlock", block, "Description", "Pier 1" );
         Document direct = stored( application, "OfferLine", "Offer", offer, "Description", "Deck" );
         block.setValue( "OfferLines", links( inBlock ) );
         block.save();
         offer.setValue( "OfferBlocks", links( block ) );
         offer.setValue( "OfferLines", links( inBlock, direct ) );
         offer.save();
         application.show( offer );
         OfferStructureEditor offerEditor = new OfferStructureEditor( application, 1L, offer.createDocumentLink() );
         assertEquals( "OfferHeader Bridge [OfferBlock Piers [OfferLine Pier 1], OfferLine Deck]",
            tree( offerEditor.createDocument( offerEditor.createTypeConfig() ).getJSONArray( "docs" ).getJSONObject( 0 ) ) );

         assertEquals( 5, offerEditor.getColumns().length() );

         Document invoice = stored( application, "InvoiceHeader", "Description", "Toll" );
         stored( application, "InvoiceLine", "Invoice", invoice, "Description", "Cars", "Hours", 3.0 );
         application.show( invoice );
         InvoiceStructureEditor invoiceEditor = new InvoiceStructureEditor( application, 3L, invoice.createDocumentLink() );
         assertEquals( "InvoiceHeader Toll [InvoiceLine Cars]",
            tree( invoiceEditor.createDocument( invoiceEditor.createTypeConfig() ).getJSONArray( "docs" ).getJSONObject( 0 ) ) );
         assertEquals( 4, invoiceEditor.getColumns().length() );

         // a sub product in its amount (the relation names the product it is in), with its costs
         Document wheel = stored( application, "Product", "Description", "Wheel" );
         stored( application, "ServiceCost", "Product", wheel, "Status", "Valid", "ValidFrom", new java.util.Date( 0 ), "YearlyExpSum", 12.5 );
         Document bike = stored( application, "Product", "Description", "Bike" );
         stored( application, "NumberProduct", "ParentComponent", bike, "Component", wheel, "Amount", 2.0 );
         application.show( bike );
         ProductStructureViewer productViewer = new ProductStructureViewer( application, 2L, bike.createDocumentLink() );
         JSONObject product = productViewer.createDocument( productViewer.createTypeConfig() ).getJSONArray( "docs" ).getJSONObject( 0 );
         assertEquals( "Product [Product]", tree( product ) );
         assertEquals( "2 12.5", product.getJSONArray( "children" ).getJSONObject( 0 ).getString( "Amount" ) + " "
            + product.getJSONArray( "children" ).getJSONObject( 0 ).getString( "YearlyExpSum" ) );
         assertEquals( 13, productViewer.getColumns().length() );
      } finally {
         runner.stopServer();
      }
   }

}
