package de.norvovex.projectWorkflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.project.stateChange.ProjectStateChangeReply;
import de.norvovex.projectWorkflow.impl.ProjectTransitionImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ProjectWorkflowManagerTest {

   private static Document project( Application application, String key ) throws Exception {
      Document project = application.create( "Project" );
      project.setValue( "Project", new Value( key ) );
      project.setValue( "Active", new Value( ProjectActivity.OPEN.getName() ) );
      project.save();
      return project;
   }

   private static ValueList states( String state ) {
      ValueList states = new ValueList();
      states.add( new Value( state ) );
      return states;
   }

   /**
    * A project changes its state where the project workflow has no transition against it; a
    * transition that forbids the change keeps the project in its state and gives its reason.
    */
   @Test
   void theProjectWorkflowsTransitionsDecideWhichStateChangesAreStored() throws Exception {
      String client = "pwf" + System.nanoTime();
      Application application = new UserApplication( new User( 1, client, "pm" ) );
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + client ) );

      ProjectTransitionImpl noDirectClose = new ProjectTransitionImpl( null );
      noDirectClose.getData().setValue( "Name", "NoDirectClose" );
      noDirectClose.getData().setValue( "SourceMetaStates", new ValueList() );
      noDirectClose.getData().setValue( "TargetMetaStates", new ValueList() );
      noDirectClose.getData().setValue( "SourceStates", states( ProjectActivity.OPEN.getName() ) );
      noDirectClose.getData().setValue( "TargetStates", states( ProjectActivity.CLOSED_LIVE.getName() ) );
      noDirectClose.getData().setValue( "TransitionAllowed", Boolean.FALSE );
      noDirectClose.getData().setValue( "DenyReason", "Open projects are not closed directly" );
      final Object transitions = Collections.singletonList( noDirectClose );
      ProjectWorkflowConfig config = (ProjectWorkflowConfig) Proxy.newProxyInstance( getClass().getClassLoader(),
         new Class[] { ProjectWorkflowConfig.class }, new InvocationHandler() {
            public Object invoke( Object proxy, Method method, Object[] args ) {
               return method.getName().equals( "getTransitions" ) ? transitions : null;
            }
         } );
      application.addComponent( new ProjectWorkflowManager( application, config, null, new ConditionManager( application ) ) );

      Document first = project( application, "P1" );
      Document second = project( application, "P2" );

      ProjectStateChangeReply allowed = ProjectUtils.changeState( first, ProjectActivity.ACTIVE,
         ProjectActivity.ACTIVE.getName(), false, false, null );
      assertTrue( allowed.ok );
      assertEquals( "Active", application.load( first.createDocumentLink() ).stringValue( "Active" ) );

      ProjectStateChangeReply denied = ProjectUtils.changeState( second, ProjectActivity.CLOSED_LIVE,
         ProjectActivity.CLOSED_LIVE.getName(), false, false, null );
      assertFalse( denied.ok );
      assertEquals( "Open projects are not closed directly", denied.message.getMessage() );
      assertEquals( "Open", application.load( second.createDocumentLink() ).stringValue( "Active" ) );

      // the active project may be closed: the transition only holds for open ones
      assertTrue( ProjectUtils.changeState( first, ProjectActivity.CLOSED_LIVE,
         ProjectActivity.CLOSED_LIVE.getName(), false, false, null ).ok );
   }
}
