/*
 * Tests the ProjectJobs and ProjectBudgets relations that ProjectileRelations.install registers
 * with the RelationManager singleton. A stand-alone Application with no registered components and
 * no parent stores its documents in a new in-memory H2 database. Setup builds project P1 with job
 * J1 and subproject P2, P2 with job J2 and a link back to P1, budgets B1 and B2 pointing at P1 and
 * P2, and an unlinked B3; the tests compare the sorted keys each relation returns for P1.
 */
package de.norvovex.relation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.relation.Relation;
import com.cyteto.v20.document.relation.RelationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProjectileRelationsTest {

   private static Application application;
   private static Document top;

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
      // The nanoTime suffix gives each run its own in-memory database name.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:relations" + System.nanoTime() ) );

      Document j1 = store( "Job", "J1" );
      Document j2 = store( "Job", "J2" );
      top = document( "Project", "P1" );
      Document sub = document( "Project", "P2" );
      // Jobs and Subprojects hold lists of document links; each project points to the other
      // through Subprojects.
      top.setValue( "Jobs", new Value( Arrays.asList( new Object[] { j1.createDocumentLink() } ) ) );
      sub.setValue( "Jobs", new Value( Arrays.asList( new Object[] { j2.createDocumentLink() } ) ) );
      top.setValue( "Subprojects", new Value( Arrays.asList( new Object[] { sub.createDocumentLink() } ) ) );
      // a subproject that lists its parent again must not be followed twice
      sub.setValue( "Subprojects", new Value( Arrays.asList( new Object[] { top.createDocumentLink() } ) ) );
      top.save();
      sub.save();

      Document b1 = document( "Budget", "B1" );
      b1.setValue( "Project", new Value( top.createDocumentLink() ) );
      b1.save();
      Document b2 = document( "Budget", "B2" );
      b2.setValue( "Project", new Value( sub.createDocumentLink() ) );
      b2.save();
      // B3 has no Project link, so neither relation may return it.
      store( "Budget", "B3" );

      // Installed after the documents are stored, right before the tests query the relations.
      ProjectileRelations.install();
   }

   /**
    * Builds an unsaved document whose key field has the same name as its type, e.g. field "Job"
    * holding "J1".
    */
   private static Document document( String type, String key ) {
      Document document = new Document( application );
      document.setType( type );
      document.setValue( type, new Value( key ) );
      return document;
   }

   private static Document store( String type, String key ) throws Exception {
      Document document = document( type, key );
      document.save();
      return document;
   }

   /**
    * Reads each document's key as a string and sorts, so the tests do not depend on the order the
    * relation returns.
    */
   private static List keys( List documents ) {
      List keys = new ArrayList();
      for( Iterator i = documents.iterator(); i.hasNext(); ) {
         keys.add( ((Document) i.next()).getKeyValue().stringValue() );
      }
      Collections.sort( keys );
      return keys;
   }

   @Test
   void projectJobsFollowLinksIntoSubprojects() throws Exception {
      Relation jobs = RelationManager.getInstance().get( "ProjectJobs" );
      // J1 comes from P1 and J2 through P2; the link from P2 back to P1 must not yield J1 a second
      // time, so the list holds exactly two keys.
      assertEquals( Arrays.asList( new Object[] { "J1", "J2" } ), keys( jobs.getDocuments( top ) ) );
   }

   @Test
   void projectBudgetsAreFoundByQueryOverSubprojects() throws Exception {
      Relation budgets = RelationManager.getInstance().get( "ProjectBudgets" );
      // B1 points at P1 and B2 at the subproject P2; B3 is left out.
      assertEquals( Arrays.asList( new Object[] { "B1", "B2" } ), keys( budgets.getDocuments( top ) ) );
   }

}
