/*
 * Tests the listener's CreateModifiedContractFromExisting command on a contract saved in an
 * in-memory H2 datastore. setUp registers a global template for the Contract type with Description
 * and ContractType fields, then saves contract C1. askForId shows the contract's view, fires the
 * command and returns the dialog that became current; answering that dialog with an ID is what
 * creates the copy. A new ID must yield one copy with the original description and ContractType
 * offered, while C1 stays active. A taken or empty ID must add no contract.
 */
package de.norvovex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * "Create modified contract" asks for a new ID and stores a copy of the saved contract under it
 * as an offered contract.
 */
class ActionListener_ContractTest {

   private Application application;

   private Document contract;

   @BeforeEach
   void setUp() throws Exception {
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:contracts" + System.nanoTime() ) );
      // Contract documents created below take their fields from this type document, registered as
      // a global template under Default, the same name the datastore uses.
      Document type = new DocumentImpl( application );
      type.setValue( DocumentHelper.DOCUMENT_TYPE, new Value( "Contract" ) );
      type.setValue( "Description", new Value( "" ) );
      type.setValue( "ContractType", new Value( "" ) );
      Templates.addGlobalTemplate( "Default", new DocumentBasedTemplate( type, "Default", false ) );
      contract = application.create( "Contract" );
      contract.setValue( "Contract", "C1" );
      contract.setValue( "Description", "Hosting" );
      contract.setValue( "ContractType", "active" );
      contract.save( true );
   }

   private ViewDialog askForId() throws Exception {
      View view = new View( contract );
      application.show( view );
      new ActionListener_Contract().actionPerformed(
         new ActionEvent( view, ActionEvent.ACTION_PERFORMED, "CreateModifiedContractFromExisting" ) );
      // The command must leave its ID prompt as the current view; otherwise this cast fails.
      return (ViewDialog) application.getCurrentView();
   }

   private CollectionDocument contracts( String id ) {
      Query query = Query.create( false, "Contract" );
      query.add( Query.exp( "Contract", "=", new Value( id ) ) );
      return application.perform( query );
   }

   @Test
   void theCopyIsStoredUnderTheNewIdAsOffered() throws Exception {
      askForId().answer( "C2" );
      CollectionDocument copies = contracts( "C2" );
      assertEquals( 1, copies.getDocumentCount() );
      assertEquals( "Hosting", copies.getDocument( 0 ).stringValue( "Description" ) );
      assertEquals( "offered", copies.getDocument( 0 ).stringValue( "ContractType" ) );
      assertEquals( "active", contracts( "C1" ).getDocument( 0 ).stringValue( "ContractType" ) );
   }

   @Test
   void anIdAlreadyTakenOrEmptyStoresNothing() throws Exception {
      askForId().answer( "C1" );
      askForId().answer( "" );
      // After both answers only the original contract is stored.
      assertEquals( 1, application.perform( Query.create( false, "Contract" ) ).getDocumentCount() );
   }

}
