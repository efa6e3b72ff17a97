/*
 * Registers the project workflow configuration entities as an application component, backed by the
 * datastore named "WorkflowConfig". Each construction runs WF.autoUpdate on the application before
 * that datastore is fetched. The start, stop and reload hooks do nothing.
 */
package de.norvovex.projectWorkflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.workflow.WF;

public class ProjectWorkflowConfigRealm
  extends AbstractEntityRealm
  implements ApplicationComponent {

  
  public ProjectWorkflowConfigRealm(
    Application app,
    RealmWorld realmWorld ) {

    super(
      getDatastore( app ),
      realmWorld,
      ProjectWorkflowConfigRealmType.PROJECT_WORKFLOW_CONFIG );

  }


  /**
   * This method is static because it runs inside the super(...) argument list, before the instance
   * exists; the auto-update therefore always precedes the datastore lookup.
   */
  private static Datastore getDatastore( Application app ) {

    // Workflow Bean automatisch datamigrieren
    WF.autoUpdate( app );

    return app.getDatastore( "WorkflowConfig" );
    
  }


  public void start() {
    
  }


  public void stop() {
    
  }


  public void reload() {
    
  }


}
