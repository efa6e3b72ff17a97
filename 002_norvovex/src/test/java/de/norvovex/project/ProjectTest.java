/*
 * Stores a two-level project tree with jobs, budgets and direct costs in an in-memory H2
 * datastore. It checks what the Project helper returns with and without subprojects. P1 holds jobs
 * J1 and J2, budget B1 and subproject P2. P2 points back through ParentProject and holds J3, a
 * link to a deleted job, and B2. document builds an unsaved keyed document, store also saves it,
 * and links wraps links into one list value.
 */
package de.norvovex.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProjectTest {

   private Application application;

   private Document document( String type, String key ) {
      Document document = new Document( application );
      document.setType( type );
      document.setValue( type, new Value( key ) );
      return document;
   }

   private Document store( String type, String key ) throws Exception {
      Document document = document( type, key );
      document.save();
      return document;
   }

   private static Value links( Object... links ) {
      return new Value( Arrays.asList( links ) );
   }

   /**
    * Keys are sorted so the comparisons below do not depend on the order in which the helper
    * returns documents.
    */
   private static List<String> keys( CollectionDocument documents ) {
      List<String> keys = new ArrayList<String>();
      for( int i = 0; i < documents.getDocumentCount(); i++ ) {
         keys.add( documents.getDocument( i ).getKeyValue().stringValue() );
      }
      Collections.sort( keys );
      return keys;
   }

   @Test
   void projectWithJobsAndBudgetsIsStoredAndReadBack() throws Exception {
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:project" + System.nanoTime() ) );

      Document j1 = store( "Job", "J1" );
      Document j2 = store( "Job", "J2" );
      Document j3 = store( "Job", "J3" );
      Document b1 = store( "Budget", "B1" );
      Document b2 = store( "Budget", "B2" );
      Document gone = store( "Job", "J4" );
      DocumentLink goneLink = gone.createDocumentLink();
      gone.delete();

      // P1 is saved before P2 so that P2's ParentProject names a stored project; P1 is saved again
      // once P2 exists, to add its jobs, budget and Subprojects link.
      Document top = document( "Project", "P1" );
      top.save();
      Document sub = document( "Project", "P2" );
      sub.setValue( "ParentProject", new Value( top.createDocumentLink() ) );
      // the harmless mistake: a job link that no longer resolves is skipped
      sub.setValue( "Jobs", links( j3.createDocumentLink(), goneLink ) );
      sub.setValue( "Budgets", links( b2.createDocumentLink() ) );
      sub.save();
      top.setValue( "Jobs", links( j1.createDocumentLink(), j2.createDocumentLink() ) );
      top.setValue( "Budgets", links( b1.createDocumentLink() ) );
      top.setValue( "Subprojects", links( sub.createDocumentLink() ) );
      top.save();

      Project project = new Project( application.load( top.createDocumentLink() ) );
      // The first flag adds subprojects: false gives P1's own J1 and J2, true adds J3 from P2, and
      // the deleted J4 link drops out.
      assertEquals( Arrays.asList( "J1", "J2" ), keys( project.getJobs( false, false ) ) );
      assertEquals( Arrays.asList( "J1", "J2", "J3" ), keys( project.getJobs( true, false ) ) );
      assertEquals( Arrays.asList( "B1", "B2" ), keys( project.getBudgets( true, false ) ) );
      assertEquals( Arrays.asList( "P2" ), keys( project.getSubprojects( true, false ) ) );
      // P1 has no ParentProject, so getParent returns null.
      assertNull( project.getParent( false ) );

      Project subProject = new Project( application.load( sub.createDocumentLink() ) );
      // From P2 the top project is P1, one level up.
      assertEquals( "P1", subProject.getTopProject( false ).getKeyValue().stringValue() );

      // Direct costs link to their project and are stored after the Project wrapper was built; the
      // queries below still see them.
      directCost( "D1", top, 100.0 );
      directCost( "D2", sub, 20.5 );
      // the harmless mistake: a direct cost without an amount adds nothing
      directCost( "D3", sub, null );
      // With subprojects, D2 and D3 of P2 join D1, even though D3 has no amount; without
      // subprojects only P1's D1 is returned.
      assertEquals( Arrays.asList( "D1", "D2", "D3" ), keys( project.getActualOfType( true, false, "DirectCost" ) ) );
      assertEquals( Arrays.asList( "D1" ), keys( project.getActualOfType( false, false, "DirectCost" ) ) );
      // a subproject that does not meet the project expressions is left out
      List<QueryExpression> onlyTop = Arrays.asList( Query.exp( "Project", "=", new Value( "P1" ) ) );
      // Only P1 matches Project = "P1", so even with subprojects on the result is D1 alone; the
      // last argument is passed as null.
      assertEquals( Arrays.asList( "D1" ), keys( project.getActualOfType( true, false, "DirectCost", onlyTop, null ) ) );
      // Given P1's document, the sum spans the subproject: 100.0 from D1 plus 20.5 from D2 is
      // 120.5, and D3 adds nothing.
      assertEquals( 120.5, DirectCost.getDirectCosts( project.getBobData() ), 1e-9 );
   }

   /**
    * A null amount leaves Amount unset rather than storing zero.
    */
   private void directCost( String key, Document project, Double amount ) throws Exception {
      Document cost = document( "DirectCost", key );
      cost.setValue( "Project", new Value( project.createDocumentLink() ) );
      if( amount != null ) {
         cost.setValue( "Amount", new Value( amount.doubleValue() ) );
      }
      cost.save();
   }

}
