/*
 * Stores a project with two jobs and a receipt, plus an invoice with one line per source, and
 * checks the four TreeMaps that InvoiceHeader.groupPositionByProjects returns. Index 0 maps a
 * group key to its text, 1 to its summed amount as a Value, 2 to a TreeMap of the group's lines
 * keyed by description, and 3 to a string. The project group is found as the one whose line map
 * holds two entries, and the group that remains is checked after it.
 */
package de.norvovex.project.printing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.project.InvoiceHeader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The lines of an invoice printed per project: lines billing jobs are grouped under their
 * project and summed, a line billing anything else stands alone.
 */
class GroupPositionByProjectsTest {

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
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:printing" + System.nanoTime() ) );
   }

   /**
    * No key field is set from the type; alternating names and values all go through Value.create.
    */
   private static Document stored( String type, Object... fieldsAndValues ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      for( int i = 0; i < fieldsAndValues.length; i += 2 ) {
         document.setValue( (String) fieldsAndValues[i], Value.create( fieldsAndValues[i + 1] ) );
      }
      document.save();
      return document;
   }

   @Test
   void jobLinesAreSummedPerProjectOtherLinesStandAlone() throws Exception {
      Document project = stored( "Project", "Project", "P1", "Name", "Website" );
      // The jobs and the receipt link the same project, yet only the two job lines are expected to
      // merge into its group.
      Document design = stored( "Job", "Project", project.createDocumentLink(), "Description", "Design" );
      Document build = stored( "Job", "Project", project.createDocumentLink(), "Description", "Build" );
      Document receipt = stored( "Receipt", "Project", project.createDocumentLink(), "Description", "Hotel" );
      List<Object> lines = new ArrayList<Object>();
      lines.add( stored( "InvoiceLine", "Source", design.createDocumentLink(), "Description", "Design", "AmountExternal", 300.0 ).createDocumentLink() );
      lines.add( stored( "InvoiceLine", "Source", build.createDocumentLink(), "Description", "Build", "AmountExternal", 700.0 ).createDocumentLink() );
      lines.add( stored( "InvoiceLine", "Source", receipt.createDocumentLink(), "Description", "Hotel", "AmountExternal", 80.0 ).createDocumentLink() );
      // The invoice holds three lines whose Source links decide the grouping: two job lines and
      // one receipt line.
      Document invoice = stored( "InvoiceHeader", "InvoiceLines", lines );

      TreeMap[] groups = InvoiceHeader.groupPositionByProjects( invoice, application );

      assertEquals( 2, groups[0].size() );
      String projectKey = null;
      for( Object key : groups[0].keySet() ) {
         // Group keys are not known in advance, so the project group is picked as the one whose
         // line map has two entries.
         if( ( (TreeMap) groups[2].get( key ) ).size() == 2 ) {
            projectKey = (String) key;
         }
      }
      assertTrue( projectKey != null );
      // 300 + 700 = 1000 for the two job lines.
      assertEquals( 1000.0, ( (Value) groups[1].get( projectKey ) ).doubleValue(), 1e-9 );
      assertEquals( "h", groups[3].get( projectKey ) );
      // The project group's line map is keyed by line description, here Design and Build.
      assertTrue( ( (TreeMap) groups[2].get( projectKey ) ).containsKey( "Design" ) );
      // Removing the project group leaves the receipt's group, so firstKey returns it.
      groups[0].remove( projectKey );
      Object other = groups[0].firstKey();
      assertEquals( "Hotel", groups[0].get( other ) );
      assertEquals( 80.0, ( (Value) groups[1].get( other ) ).doubleValue(), 1e-9 );
      // The receipt group keeps its own amount of 80 and a different string at index 3 than the
      // project group.
      assertEquals( "St.", groups[3].get( other ) );
   }

}
