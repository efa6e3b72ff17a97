/*
 * Runs a bare application in a temporary directory with one H2 datastore, where global templates
 * give Customer, Project and Order documents a Customer field. setUp stores two customers and a
 * project and an order that link to the first customer. The tests open a MergeDocumentView with
 * the first customer as Source and the second as Target, call test and perform, and read the
 * Customer links back from the datastore.
 */
package de.norvovex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The merge view, opened on stored customers, points every link to the source customer at the
 * target customer once a test run has listed the documents that refer to it.
 */
class MergeDocumentViewTest {

   /**
    * A fresh directory per test, used as the application path.
    */
   @TempDir
   File home;

   private Application application;

   /**
    * Links set in setUp: first and second are the customers; project and order link to first.
    */
   private DocumentLink first, second, project, order;

   /**
    * Each of the three types gets a global "Default" template whose definition holds an empty
    * Customer value. The four documents are stored only after all templates are added.
    */
   @BeforeEach
   void setUp() throws Exception {
      ApplicationPath.setApplicationPath( home.getAbsolutePath() );
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:merge" + System.nanoTime() ) );
      for( String type : new String[] { "Customer", "Project", "Order" } ) {
         Document definition = new DocumentImpl( application );
         definition.setValue( DocumentHelper.DOCUMENT_TYPE, new Value( type ) );
         definition.setValue( "Customer", new Value( "" ) );
         Templates.addGlobalTemplate( "Default", new DocumentBasedTemplate( definition, "Default", false ) );
      }
      first = store( "Customer", "C1", null );
      second = store( "Customer", "C2", null );
      project = store( "Project", "P1", first );
      order = store( "Order", "O1", first );
   }

   /**
    * Stores a document whose key field is named like its type, sets Customer only when a customer
    * link is given, and returns the link to the stored document.
    */
   private DocumentLink store( String type, String key, DocumentLink customer ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      document.setValue( type, new Value( key ) );
      if( customer != null ) {
         document.setValue( "Customer", new Value( customer ) );
      }
      document.save();
      return document.createDocumentLink();
   }

   /**
    * Loads the document again from the application, so the check sees the stored link rather than
    * an in-memory one.
    */
   private DocumentLink customerOf( DocumentLink link ) throws Exception {
      return application.load( link ).documentLinkValue( "Customer" );
   }

   private MergeDocumentView open( DocumentLink source, DocumentLink target ) {
      MergeDocumentView view = new MergeDocumentView( application );
      view.getDocument().setValue( "Source", new Value( source ) );
      view.getDocument().setValue( "Target", new Value( target ) );
      return view;
   }

   @Test
   void performAfterTestMovesTheLinksToTheTarget() throws Exception {
      MergeDocumentView view = open( first, second );
      view.test( null, view );
      // The test run lists the two documents that link to the source customer: the project and the
      // order.
      assertEquals( 2, view.getDocument().collectionValue( "Documents" ).size() );
      view.perform( null, view );
      assertEquals( second, customerOf( project ) );
      assertEquals( second, customerOf( order ) );
   }

   @Test
   void performWithoutTestOrOnAnExcludedTypeChangesNothing() throws Exception {
      MergeDocumentView view = open( first, second );
      // perform without a prior test run leaves the project on the first customer.
      view.perform( null, view );
      assertEquals( first, customerOf( project ) );

      // Exclude takes type names; with "Order" in it, the next test and perform move only the
      // project to the second customer.
      view.getDocument().collectionValue( "Exclude" ).add( new Value( "Order" ) );
      view.test( null, view );
      view.perform( null, view );
      assertEquals( second, customerOf( project ) );
      assertEquals( first, customerOf( order ) );
   }

}
