package de.norvovex.templates.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.action.listener.TemplateListeners;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The host raises a document's events on the template listeners bound to its type by name.
 */
class TemplateListenersTest {

   private static Application application;

   @BeforeAll
   static void setUp() throws Exception {
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:listeners" + System.nanoTime() ) );
      TemplateListeners.addListenerPackage( "de.norvovex.templates.application" );
   }

   private static Document document( String type, String key, String va ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      document.setValue( type, new Value( key ) );
      document.setValue( "VA", va == null ? new Value( Value.TYPE_STRING ) : new Value( va ) );
      return document;
   }

   private static Document block( String key, String va, Document... lines ) throws Exception {
      Document block = document( "OfferBlock", key, va );
      Object[] links = new Object[lines.length];
      for( int i = 0; i < lines.length; i++ ) {
         lines[i].save();
         links[i] = lines[i].createDocumentLink();
      }
      block.setValue( "OfferLines", new Value( Arrays.asList( links ) ) );
      return block;
   }

   private static String storedVa( Document line ) throws Exception {
      return application.load( line.createDocumentLink() ).getValue( "VA" ).stringValue();
   }

   @Test
   void changedVaOfABlockGoesToEachOfItsStoredLines() throws Exception {
      Document l1 = document( "OfferLine", "L1", "old" );
      Document l2 = document( "OfferLine", "L2", "old" );
      TemplateListeners.raise( block( "B1", "new", l1, l2 ), "OnChange_VA" );
      assertEquals( "new", storedVa( l1 ) );
      assertEquals( "new", storedVa( l2 ) );
   }

   @Test
   void anEmptyVaLeavesTheLinesAsTheyAre() throws Exception {
      Document l3 = document( "OfferLine", "L3", "kept" );
      TemplateListeners.raise( block( "B2", null, l3 ), "OnChange_VA" );
      assertEquals( "kept", storedVa( l3 ) );
   }

}
