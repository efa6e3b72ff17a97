/*
 * Exercises PMEntityRealm over a fresh in-memory H2 datastore that setUp builds before each test.
 * One test saves an employee, a project and two jobs through the entity implementation classes. It
 * then reads a job back by type and key, follows its project and employee, and counts all jobs.
 * The other test stores two units that point at each other, loads the raw Team document and asks
 * the realm to turn it into an entity of its type.
 */
package de.norvovex.pmkernel2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.RealmWorld;

import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.pmkernel2.entities.Unit;
import de.norvovex.pmkernel2.entities.impl.EmployeeImpl;
import de.norvovex.pmkernel2.entities.impl.JobImpl;
import de.norvovex.pmkernel2.entities.impl.ProjectImpl;
import de.norvovex.pmkernel2.entities.impl.UnitImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PMEntityRealmTest {

   private Application application;
   /**
    * Rebuilt in setUp for each test, bound to that test's application and a new RealmWorld.
    */
   private PMEntityRealm realm;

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
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:pmkernel2" + System.nanoTime() ) );
      realm = new PMEntityRealm( application, new RealmWorld() );
   }

   @Test
   void projectWithJobsIsStoredAndFoundAgain() throws Exception {
      Employee employee = new EmployeeImpl( realm );
      employee.setEmployee( "E1" );
      employee.save();
      Project project = new ProjectImpl( realm );
      project.setProject( "P1" );
      project.save();
      // Two jobs, J1 and J2, share the same project and employee; findAll is later expected to
      // return exactly these two.
      for( int i = 1; i <= 2; i++ ) {
         Job job = new JobImpl( realm );
         job.setJob( "J" + i );
         job.setProject( project );
         job.setEmployee( employee );
         job.save();
      }

      // find takes the same first argument as the Application constructor, then a type constant
      // and a key; the cast shows that its declared return type is wider than Job.
      Job found = (Job) realm.find( "0", PMKernelEntityRealmType.JOB, "J2" );
      // The project is checked through getId and the employee through its own key getter, matching
      // P1 and E1 set above.
      assertEquals( "P1", found.getProject().getId() );
      assertEquals( "E1", found.getEmployee().getEmployee() );
      assertEquals( 2, realm.findAll( application, PMKernelEntityRealmType.JOB ).size() );
      // an id nothing was stored under
      assertNull( realm.find( "0", PMKernelEntityRealmType.JOB, "J3" ) );
   }

   @Test
   void documentBecomesEntityOfItsTypeAndFollowsCollections() throws Exception {
      // Lead is saved first so that Team can name it both as parent and as its only subunit.
      Unit lead = new UnitImpl( realm );
      lead.setUnit( "Lead" );
      lead.save();
      Unit team = new UnitImpl( realm );
      team.setUnit( "Team" );
      team.setParentUnit( lead );
      // setSubunits takes a raw collection, hence the Object array holding Lead.
      team.setSubunits( Arrays.asList( new Object[] { lead } ) );
      team.save();

      // Only type and key are set, which is enough to build the link that fetches the saved Team
      // from the default datastore below.
      Document document = new Document( application );
      document.setType( "Unit" );
      document.setValue( "Unit", new Value( "Team" ) );
      document.reload();
      Document stored = application.getDefaultDatastore().getDocument( document.createDocumentLink() );
      // create is expected to pick UnitImpl from the document's Unit type and to resolve the
      // parent link and the subunits into entities equal to Lead.
      Unit entity = (Unit) realm.create( stored );
      assertTrue( entity instanceof UnitImpl );
      assertEquals( "Lead", entity.getParentUnit().getId() );
      Collection subunits = entity.getSubunits();
      assertEquals( 1, subunits.size() );
      assertEquals( lead, subunits.iterator().next() );
      // Note was never set on either unit, so getNull_Note is expected to report it as null.
      assertTrue( entity.getNull_Note() );
   }

}
