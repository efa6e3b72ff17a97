/*
 * Closes a per-project time-tracking confirmation workflow for one employee and one period, both
 * read from the workflow context. On approval it loads all of the employee's time bits in that
 * period that are not yet CHECKED, across all projects. It marks as CHECKED those whose project,
 * or top project when the project asks for that, is the context project. Datastore actions are
 * switched off while saving and restored afterwards. If no open time bit of another project was
 * found, it starts the general TimetrackingConfirmation workflow without a dialog; on rejection it
 * resets this project's time bits in the period to UNCHECKED.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowStarting;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.TimeBitCheckState;
import de.norvovex.project.TimeTracking;
import de.norvovex.workflow.constants.ProjectileWorkflow;

import java.util.HashMap;
import java.util.Map;

public class ProjectTimetrackingConfirmation extends TimetrackingConfirmation {

  /**
   * The workflow type name ProjectTimetrackingConfirmation is handed to the superclass together
   * with the application.
   */
  public ProjectTimetrackingConfirmation( Application application ) {
    super( application, ProjectileWorkflow.Type.ProjectTimetrackingConfirmation.name() );
  }

  /**
   * When the workflow has finished successfully...
   */
  @Override
  public void approvalActions( ContextData contextData )
      throws WorkflowException {

    Application application = contextData.getApplication();
    // The follow-up workflow is started through this application: it becomes the initiator's own
    // application when the initiator differs from the context user. Querying and saving below
    // still use the context application.
    Application workflowApplication = application;
    User initiator = ( User ) contextData.getInitiator().getRealUser();
    if( initiator != null ) {
      if( ! initiator.equals( workflowApplication.getUser() ) ) {
        ApplicationFactory applicationFactory
            = workflowApplication
                .getComponentOfType( ApplicationFactory.class );
        workflowApplication = applicationFactory.create( initiator );
      }
    }

    // Reads back the project, employee and period stored in the context under the shared variable
    // names from ProjectileWorkflowStandards.
    DocumentLink contextProjectLink = contextData.unpersist( ProjectileWorkflowStandards.PROJECT_LINK_VAR ).documentLinkValue();
    DocumentLink employeeLink = contextData.unpersist( ProjectileWorkflowStandards.EMPLOYEE_LINK_VAR ).documentLinkValue();
    DateTime begin = contextData.unpersist( ProjectileWorkflowStandards.BEGIN_VAR ).dateValue();
    DateTime end = contextData.unpersist( ProjectileWorkflowStandards.END_VAR ).dateValue();

    // The query is deliberately not limited to the context project: open time bits of other
    // projects must be seen to decide whether the general confirmation may start. The date bounds
    // are inclusive on both ends.
    Query query = Query.create( false, DocumentType.TIME_BIT );
    query.add( Query.exp( DocumentType.TIME_BIT + ".Job", "->", "Job" ) );
    query.add( Query.exp( "Job.Employee", "=", new Value( employeeLink ) ) );
    query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
    query.add( Query.exp( "Date", "<=", new Value( end ) ) );
    query.add( Query.exp( "CheckState", "!=", new Value( TimeBitCheckState.CHECKED.name() ) ) );
    CollectionDocument timeTrackings = application.perform( query );

    // turn actions off while saving
    boolean actionsActivated = application.getDefaultDatastore().actionsActivated();
    application.getDefaultDatastore().activateActions( false );
    // Now set Check to every TimeBit in this period whose project (or top project) is the context project
    Map projectTTCache = new HashMap();
    boolean allTimeTrackingsChecked = true;
    for( Document ttDoc : timeTrackings ) {
      Document project = TimeTracking.getProject( ttDoc, projectTTCache );
      DocumentLink projectLink = null;
      if( project != null ) {
        // With the flag set, a time bit booked on a subproject counts for its TopProject. For
        // example, a bit on project S whose TopProject is T is checked when the context project is
        // T.
        if( project.hasValue( "TTConfirmationForTopProjectOnly" ) && project.booleanValue( "TTConfirmationForTopProjectOnly" ) ) {
          projectLink = project.documentLinkValue( "TopProject" );
        } else {
          projectLink = project.createDocumentLink();
        }
      }
      // Time bits without a resolvable project, or with a flagged project that has no TopProject,
      // are skipped and do not block the follow-up workflow.
      if( projectLink != null ) {
        if( projectLink.equals( contextProjectLink ) ) {
          ttDoc.setValue( "CheckState", TimeBitCheckState.CHECKED.name() );
          try {
            // A failed save is only logged. The loop continues, and that bit does not clear
            // allTimeTrackingsChecked.
            ttDoc.save( true );
          } catch ( DatastoreException ex ) {
            application.log( ex );
          } catch ( ApplicationException ex ) {
            application.log( ex );
          }
        } else {
          // A single open time bit of any other project in the period is enough to suppress the
          // general confirmation.
          allTimeTrackingsChecked = false;
        }
      }
    }
    application.getDefaultDatastore().activateActions( actionsActivated );
    // once no time tracking of other projects is left unchecked, start the general timetracking confirmation
    if( allTimeTrackingsChecked ) {
      // The employee is wrapped in a Value, while begin and end are passed as plain DateTime
      // objects.
      Map<String, Object> args = new HashMap();
      args.put( ProjectileWorkflowStandards.EMPLOYEE_LINK_VAR, new Value( employeeLink ) );
      args.put( ProjectileWorkflowStandards.BEGIN_VAR, begin );
      args.put( ProjectileWorkflowStandards.END_VAR, end );
      args.put( "RestrictPeriod", "RestrictionInterval" );

      WorkflowStarting workflowStarting = workflowApplication.getComponentOfType( WorkflowStarting.class );
      WorkflowConfigRealm workflowConfigRealm = workflowApplication.getComponentOfType( WorkflowConfigRealm.class );
      // Looks up the TimetrackingConfirmation configuration for the client of the application
      // chosen above. The workflow is then started with no dialog and no action afterwards.
      WorkflowConfig workflowConfig = ( WorkflowConfig )workflowConfigRealm.find( workflowApplication.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG, ProjectileWorkflow.Type.TimetrackingConfirmation.name() );
      workflowStarting.startWorkflowNoDialog( workflowConfig, args, AfterWorkflowStart.NO_ACTION );
    }
  }

  /**
   * When the workflow has finished as rejected...
   */
  @Override
  public void rejectionActions( ContextData contextData )
      throws WorkflowException {
    // The superclass's rejection handling runs first, before the time bits are reset.
    super.rejectionActions( contextData );

    Application application = contextData.getApplication();

    DocumentLink contextProjectLink = contextData.unpersist( ProjectileWorkflowStandards.PROJECT_LINK_VAR ).documentLinkValue();
    DocumentLink employeeLink = contextData.unpersist( ProjectileWorkflowStandards.EMPLOYEE_LINK_VAR ).documentLinkValue();
    DateTime begin = contextData.unpersist( ProjectileWorkflowStandards.BEGIN_VAR ).dateValue();
    DateTime end = contextData.unpersist( ProjectileWorkflowStandards.END_VAR ).dateValue();

    Query query = Query.create( false, DocumentType.TIME_BIT );
    query.add( Query.exp( DocumentType.TIME_BIT + ".Job", "->", "Job" ) );
    query.add( Query.exp( "Job.Employee", "=", new Value( employeeLink ) ) );
    // Unlike approval, rejection matches Job.Project directly against the context project, so time
    // bits that only reach it through a TopProject are not reset.
    query.add( Query.exp( "Job.Project", "=", new Value( contextProjectLink ) ) );
    query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
    query.add( Query.exp( "Date", "<=", new Value( end ) ) );
    // Only bits that are not already UNCHECKED are loaded, so nothing is saved needlessly.
    query.add( Query.exp( "CheckState", "!=", new Value( TimeBitCheckState.UNCHECKED.name() ) ) );
    CollectionDocument timeTrackings = application.perform( query );

    // turn actions off while saving
    boolean actionsActivated = application.getDefaultDatastore().actionsActivated();
    application.getDefaultDatastore().activateActions( false );

    // Set Check to UNCHECKED for every TimeBit in this period of this project
    for( Document ttDoc : timeTrackings ) {
      // Each bit is saved on its own with actions off. Errors are logged and the remaining bits
      // are still processed.
      ttDoc.setValue( "CheckState", TimeBitCheckState.UNCHECKED.name() );
      try {
        ttDoc.save( true );
      } catch ( DatastoreException ex ) {
        application.log( ex );
      } catch ( ApplicationException ex ) {
        application.log( ex );
      }
    }
    application.getDefaultDatastore().activateActions( actionsActivated );
  }

  /**
   * Returns false for any arguments, so this workflow is never reported as already started.
   */
  @Override
  public boolean hasStarted( Application application, Map<String, Object> argsMap ) {
    return false;
  }
}
