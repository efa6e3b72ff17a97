/*
 * Tests that two areas list only the stored documents of their own types. One application with an
 * in-memory H2 datastore is built once, and four documents of three types are saved into it. Each
 * test runs an area through a helper that performs it and reads the browse view it leaves as the
 * application's current view. Both tests read the same stored documents.
 */
package de.norvovex.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.area.impl.AreaBrowseView;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import de.norvovex.access.acl.ProjectileAcl;
import de.norvovex.area.contract.ContractArea;
import de.norvovex.area.offer.OfferArea;

import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An area, made the way the host makes its components, lists the stored documents of its types.
 */
class AreasTest {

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
      // The nanoTime suffix gives each run a fresh in-memory database name, so documents from
      // another setup in the same JVM cannot change the counts.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:areas" + System.nanoTime() ) );
      // Two contracts, one payment plan and one offer header: the contract area should see three,
      // the offer area one.
      store( "Contract", "K1" );
      store( "Contract", "K2" );
      store( "PaymentPlan", "P1" );
      store( "OfferHeader", "O1" );
   }

   private static Document store( String type, String key ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      // The key is stored under a field named after the document's own type.
      document.setValue( type, new Value( key ) );
      document.save();
      return document;
   }

   private static ValueList performed( com.cyteto.v20.area.base.AbstractArea area ) throws Exception {
      area.perform( application );
      AreaBrowseView view = (AreaBrowseView) application.getCurrentView();
      // The browse view must have the performing area as its action listener.
      assertSame( area, view.getActionListener() );
      return view.getCollection();
   }

   @Test
   void contractAreaListsContractsAndPaymentPlansOnly() throws Exception {
      ContractArea area = new ContractArea( application );
      assertEquals( ContractArea.NAME, area.getName() );
      assertSame( ProjectileAcl.CONTRACT_AREA, area.getAccessControlKey() );
      ValueList listed = performed( area );
      // Three is K1, K2 and P1; the loop below checks that O1 is not among them.
      assertEquals( 3, listed.size() );
      for( Value value : listed ) {
         assertFalse( value.documentLinkValue().getType().equals( "OfferHeader" ) );
      }
   }

   @Test
   void offerAreaListsItsOffers() throws Exception {
      ValueList listed = performed( new OfferArea( application ) );
      // Only O1 has the type OfferHeader.
      assertEquals( 1, listed.size() );
      assertTrue( listed.get( 0 ).documentLinkValue().getType().equals( "OfferHeader" ) );
   }

}
