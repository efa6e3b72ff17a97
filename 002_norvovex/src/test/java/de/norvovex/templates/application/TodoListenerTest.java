package de.norvovex.templates.application;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.action.listener.TemplateListeners;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.projectile.ProjectileImpl;

import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Saving a todo runs its listener: a job lists the todos that name it.
 */
class TodoListenerTest {

   /**
    * Static because the static positions helper reads it; it is only assigned inside the test, so
    * positions must not run before that assignment.
    */
   private static Application application;

   private static int positions( Document job ) throws Exception {
      return application.load( job.createDocumentLink() ).collectionValue( "Todos" ).size();
   }

   /**
    * A stored todo is listed by the job it names, moved to another job it moves along, deleted it
    * is dropped; a todo without a job changes no job.
    */
   @Test
   void aJobListsTheTodosThatNameIt() throws Exception {
      // One timestamp names both in-memory databases, so each run gets empty stores and the main
      // and clients databases belong together.
      long run = System.nanoTime();
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class );
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:todos" + run ) );
      // The clients datastore has its own in-memory connection and is registered both as a
      // datastore and as a component.
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:todosclients" + run ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      TemplateListeners.addListenerPackage( "de.norvovex.templates.application" );

      Document project = stored( application, "Project", "P1" );
      Document design = stored( application, "Job", "Design", "Project", project, "Todos", new ValueList() );
      Document build = stored( application, "Job", "Build", "Project", project, "Todos", new ValueList() );
      Document sketch = stored( application, "Todo", "T1", "Job", design, "Project", project );
      stored( application, "Todo", "T2", "Job", design, "Project", project );
      assertEquals( 2, positions( design ) );

      // Moving T1 from Design to Build: Design drops from 2 to 1 and Build rises from 0 to 1.
      sketch.setValue( "Job", new Value( build.createDocumentLink() ) );
      sketch.save();
      assertEquals( 1, positions( design ) );
      assertEquals( 1, positions( build ) );

      // Deleting T1 takes Build back from 1 to 0.
      sketch.delete();
      assertEquals( 0, positions( build ) );
      // T3 names no job, so Design keeps 1, which is T2 alone.
      stored( application, "Todo", "T3", "Project", project );
      assertEquals( 1, positions( design ) );
   }

   /** the listeners bound here go with the test, as the host's go when it stops */
   @AfterAll
   static void unbindListeners() {
      TemplateListeners.reset();
   }

}
