/*
 * Builds the configuration kept as an application component by loading the one stored under the
 * fixed address "Default" for the application's client and passing it to the
 * ProjectWorkflowConfigImpl constructor. When nothing is stored there, a new
 * ProjectWorkflowConfigImpl is used instead. reload turns datastore failures into a fatal log
 * entry rather than an exception.
 */
package de.norvovex.projectWorkflow.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.entity.EntityAddress;
import com.cyteto.v20.entity.base.AbstractEntityImpl;

import de.norvovex.projectWorkflow.ProjectWorkflowConfigRealm;
import de.norvovex.projectWorkflow.ProjectWorkflowConfigRealmType;

import org.apache.log4j.Logger;

/**
 * This config object represents the global config, which is always available
 * as an application component.
 */
public class StandardProjectWorkflowConfig extends ProjectWorkflowConfigImpl
implements ApplicationComponent {

   private static final Logger logger = Logger.getLogger ("bsm");

   /**
    * One address for all clients; the client id passed to find selects which client's config is
    * returned.
    */
   public static final EntityAddress ADDRESS = new EntityAddress (ProjectWorkflowConfigRealmType.PROJECT_WORKFLOW_CONFIG, "Default");
   
   public StandardProjectWorkflowConfig (ProjectWorkflowConfigRealm configRealm, Application application) {
      
      super (
         configRealm,
         getConfig (application.getClientId (), configRealm)
      );
      
   }


   /**
    * Static because it runs inside the super() argument list, where no instance method may be
    * called yet.
    */
   private static AbstractEntityImpl getConfig (String clientId, ProjectWorkflowConfigRealm configRealm) {
      
      // The result is cast, so a stored entity of another class at this address would throw
      // ClassCastException here.
      ProjectWorkflowConfigImpl entity =
         (ProjectWorkflowConfigImpl) configRealm.find (clientId, ADDRESS);
      // No stored config yields a new ProjectWorkflowConfigImpl for the realm, so the component
      // can still be constructed on a client without a saved config.
      if (entity == null) {
         entity = new ProjectWorkflowConfigImpl (configRealm);
      }
      return entity;
      
   }


   @Override
   public void reload () {
      
      // The DatastoreException is logged and swallowed, so callers cannot tell whether the reload
      // succeeded.
      try {
         super.reload ();
      } catch (DatastoreException ex) {
         logger.fatal ("Cannot reload config document", ex);
      }
      
   }

}
