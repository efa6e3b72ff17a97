package de.norvovex.projectWorkflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.ProjectUtils;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StoredProjectWorkflowTest {

   /** On a new installation (no project workflow config stored) the registered project workflow lets projects change state. */
   @Test
   void projectsChangeStateUnderTheRegisteredProjectWorkflow() throws Exception {
      ApplicationPath.setApplicationPath( Files.createTempDirectory( "pwf" ).toFile().getAbsolutePath() );
      Server.startServer();
      try {
         Application application = new UserApplication( new User( 41, Server.getServer().getClientId(), "pm" ) );
         for ( int i = 0; i < 2; i++ ) {
            Document project = application.create( "Project" );
            project.setValue( "Project", new Value( "P" + i ) );
            project.setValue( "Active", new Value( ProjectActivity.OPEN.getName() ) );
            project.save();
            assertTrue( ProjectUtils.changeState( project, ProjectActivity.ACTIVE, ProjectActivity.ACTIVE.getName(), false, false, null ).ok );
            assertEquals( "Active", application.load( project.createDocumentLink() ).stringValue( "Active" ) );
         }
      } finally {
         Server.shutdown( false );
         Server.setNull();
      }
   }
}
