/*
 * Builds an in-memory application with one H2 datastore and registers a Customer template that
 * carries an icon property. It then stores two customers, one contact and one offer header, and
 * runs the CRM area. The area's browse view must hold three documents, and its build node must
 * have a "crmduplicates" child. Running the all-contacts component afterwards replaces the current
 * view with a collection, so the area's view has to be checked before that action runs.
 */
package de.norvovex.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.area.impl.AreaBrowseView;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.access.MenuAccessManager;

import de.norvovex.area.crm.AllContactsAction;
import de.norvovex.area.crm.CrmArea;
import de.norvovex.area.crm.MailingAction;

import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.Test;

/**
 * The CRM area, made the way the host makes it, lists the stored customers and contacts; its
 * "all contacts" action shows the customers.
 */
class CrmAreaTest {

   @Test
   void theCrmAreaListsCustomersAndContactsAndItsActionShowsTheCustomers() throws Exception {
      // The anonymous subclass fixes the registered component classes to the menu access manager
      // and the two CRM actions, which lets getComponentOfType find the all-contacts action later.
      // It also reports no parent application.
      Application application = new Application( "0" ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( MenuAccessManager.class, AllContactsAction.class,
               MailingAction.class );
         }
         protected Application getParent() {
            return null;
         }
      };
      // The nanoTime suffix gives each run its own in-memory database, so documents stored by
      // another run never enter the counts below.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:crm" + System.nanoTime() ) );
      Document definition = new DocumentImpl( application );
      definition.setValue( DocumentHelper.DOCUMENT_TYPE, new Value( "Customer" ) );
      definition.setProperty( "Icon", new Value( "customer" ) );
      Templates.addSessionTemplate( application, "Default", new DocumentBasedTemplate( definition, "Default", false ) );
      // the harmless mistake: an offer is no document of the area
      for( String[] stored : new String[][] { { "Customer", "C1" }, { "Customer", "C2" }, { "Contact", "K1" },
         { "OfferHeader", "O1" } } ) {
         Document document = new DocumentImpl( application );
         document.setType( stored[0] );
         document.setValue( stored[0], new Value( stored[1] ) );
         document.save();
      }

      CrmArea area = new CrmArea( application );
      area.perform( application );
      // Three is the two customers plus the one contact; the offer header is the fourth stored
      // document and is not listed.
      assertEquals( 3, ( (AreaBrowseView) application.getCurrentView() ).getCollection().size() );
      assertNotNull( area.getBuildNode().getChild( "crmduplicates" ) );

      application.getComponentOfType( AllContactsAction.class ).perform( application );
      CollectionDocument customers = (CollectionDocument) application.getCurrentView().getDocument();
      // Two matches the number of stored Customer documents, so the contact and the offer header
      // are not in this collection.
      assertEquals( 2, customers.getDocumentCount() );
   }

}
