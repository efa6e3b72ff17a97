/*
 * Runs an approval workflow for each change to a project's APL and ZPL manager lists, and reverts
 * the change when the ballot is rejected. copyAPLZPL compares the project document with its
 * earlier state, writes the union of both lists into ProjectManagers and saves. When asked, it
 * then calls startWorkFlow once for each added or removed manager. startWorkFlow puts employee,
 * project, field and option into a start map and launches the workflow under the manager's own
 * user, and initActions persists those four variables. rejectionActions reads them back, undoes
 * the change on the project document and calls copyAPLZPL with callSOD false, so a revert starts
 * no further workflows.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowStarting;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.project.Project;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Start existing SOD Variables:
 * - employee: the employee, who has been added or removed
 * - project: the project, to which the employee has been added or removed
 * - field: APL or ZPL
 * - option: added or removed
 */
public class AdditionalManager extends com.cyteto.v20.workflow.base.AbstractWorkflowClass {

    /**
     * Variable names shared by three places: startWorkFlow uses them as start-map keys,
     * initActions persists them and rejectionActions unpersists them, so all three must keep using
     * the same strings.
     */
    public final static String EMPLOYEE_VAR = "employee";
    public final static String PROJECT_VAR = "project";
    public final static String FIELD_VAR = "field";
    public final static String OPTION_VAR = "option";

    /**
     * These are caption keys. startWorkFlow stores the localized caption for the key, so
     * rejectionActions has to compare against captions rather than against these raw strings.
     */
    public final static String ADD = "added";
    public final static String REMOVE = "removed";

    /**
     * Registers the workflow under the AdditionalManager type name and shows four read-only fields
     * in the ballot view. Each field borrows a field definition from the Default Receipt template.
     */
    public AdditionalManager( Application application ) {

        super( application.getComponentOfType( Voters.class ), application,
               ProjectileWorkflow.Type.AdditionalManager.name() );

        // Field: "Project" in Receipt
        SimpleDocumentField docField = new SimpleDocumentField( application.getTemplate( "Default", "Receipt" )
                                                                    .getField( "Project" ) );
        // Disabling the borrowed template field keeps voters from editing the value shown in the
        // ballot.
        docField.getPropertiesMap().put("Enabled", new Value( false ));
        SimpleWorkflowField field = new SimpleWorkflowField( "project", docField );
        field.setShowInBallotView( true );
        workflowProperties.addField( field );

        // Field: "Employee" in Receipt
        docField = new SimpleDocumentField( application.getTemplate( "Default", "Receipt" )
                                                                    .getField( "Employee" ) );
        docField.getPropertiesMap().put("Enabled", new Value( false ));
        field = new SimpleWorkflowField( "employee", docField );
        field.setShowInBallotView( true );
        workflowProperties.addField( field );

        // Field: "Option-Text" in Receipt
        docField = new SimpleDocumentField( application.getTemplate( "Default", "Receipt" )
                                                                    .getField( "Note" ) );
        docField.getPropertiesMap().put("Enabled", new Value( false ));
        // The option variable borrows the Note field, and the field variable below borrows
        // Description. Only the field definition is reused; the variable name decides which value
        // appears.
        field = new SimpleWorkflowField( "option", docField );
        field.setShowInBallotView( true );
        workflowProperties.addField( field );

        // Field: Description in Receipt
        docField = new SimpleDocumentField( application.getTemplate( "Default", "Receipt" )
                                                                    .getField( "Description" ) );
        docField.getPropertiesMap().put("Enabled", new Value( false ));
        field = new SimpleWorkflowField( "field", docField );
        field.setShowInBallotView( true );
        workflowProperties.addField( field );

        // Each $name placeholder matches one of the four variable names registered above.
        LocalizedString messagePattern = new LocalizedString ( "Workflow", "hereby $employee in $project has been $option $field");
        setMessagePattern( messagePattern );
    }


    @Override
    public List<Action> getActions() {
        return extraActions;
    }


    @Override
    public WorkflowProperties getWorkflowProperties() {
        return workflowProperties;
    }


    /**
     * Only a first action of 1 persists the four start variables, which rejectionActions later
     * unpersists; any other first action persists nothing.
     */
    @Override
    public void initActions( ContextData contextData, int firstAction ) throws WorkflowException {
        if ( firstAction == 1 ) {
            contextData.persistVar( EMPLOYEE_VAR );
            contextData.persistVar( PROJECT_VAR );
            contextData.persistVar( FIELD_VAR );
            contextData.persistVar( OPTION_VAR );

        }
    }


    /**
     * Nothing is needed on approval, because copyAPLZPL has already saved the changed lists before
     * it starts the workflow.
     */
    @Override
    public void approvalActions( ContextData contextData ) throws WorkflowException {
    }

    /**
     * Undoes one manager change on the project document, saves it through copyAPLZPL and rebuilds
     * the access groups. Any exception, including a null option or field variable, is rethrown as
     * a WorkflowException carrying the caption fetched first.
     */
    @Override
    public void rejectionActions( ContextData contextData ) throws WorkflowException {


        Application application = contextData.getApplication();

        String errorMsg = application.getCaption( "Workflow", "Cannot reject change of project manager document" );

        try {
            Value projectManagersValue = contextData.unpersist( PROJECT_VAR );
            Value projectManagerValue = contextData.unpersist( EMPLOYEE_VAR );
            // Both links are opened with access control off. If a variable, link or document is
            // missing, the method ends without changing anything.
            if ( projectManagersValue != null  && projectManagersValue.documentLinkValue() != null ) {
                DocumentLink projectManagerDocLink = projectManagersValue.documentLinkValue();
                projectManagerDocLink.setAccessControl( false );
                Document pManagerDoc = application.getDocument( projectManagerDocLink );
                if ((pManagerDoc != null ) && (projectManagerValue != null  && projectManagerValue.documentLinkValue() != null )) {
                    DocumentLink projectManagerLink = projectManagerValue.documentLinkValue();
                    projectManagerLink.setAccessControl( false );
                    Document projectManager_Doc = application.getDocument(projectManagerLink);
                    if (projectManager_Doc != null) {

                        String option = contextData.unpersist( OPTION_VAR ).stringValue();
                        String typeAPLZPL = contextData.unpersist( FIELD_VAR ).stringValue();   // APL / ZPL
                        Captions captions = application.getComponentOfType (Captions.class);

                        // The option holds a caption in the start user's language, so it is
                        // checked against both the current-language caption and the German
                        // caption; anything else counts as a removal. Example: option "removed"
                        // matches neither, so the manager is added back to APL or ZPL.
                        String nameDE = captions.get( "Application", ADD,
                                                      "German" );


                        // undo the rejected change: a removal is added back, an addition is removed again
                        if ( !option.equals(application.getCaption( "Application", ADD ))
                                && !option.equals( nameDE) ) {

                            // Any field value other than APL is treated as ZPL, here and in the
                            // removal branch.
                            if (typeAPLZPL.equals("APL"))
                                pManagerDoc.collectionValue("APL").add(new Value(projectManager_Doc.createDocumentLink()));
                            else
                                pManagerDoc.collectionValue("ZPL").add(new Value(projectManager_Doc.createDocumentLink()));
                        }
                        else {
                            if (typeAPLZPL.equals("APL"))
                                pManagerDoc.collectionValue("APL").remove(new Value(projectManager_Doc.createDocumentLink()));
                            else
                                pManagerDoc.collectionValue("ZPL").remove(new Value(projectManager_Doc.createDocumentLink()));
                        }
                        // A second document for the same project is reloaded from the datastore,
                        // so it still holds the stored lists without the in-memory revert.
                        // copyAPLZPL compares against it, and generateAccessGroups receives its
                        // ParentProject as the old value.
                        Document oldProjectDatas = new DocumentImpl( pManagerDoc, true, false );
                        oldProjectDatas.setNotifyOn( false );
                        try {
                            oldProjectDatas.reload();
                        }
                        catch ( DatastoreException ex ) {
                            application.log( ex );
                            // If the reload fails, the revert is left unsaved and the workflow
                            // engine sees no exception.
                            return;
                        }
                        // Passing callSOD false saves the revert with datastore actions off and
                        // opens no new ballot for the restored entry.
                        copyAPLZPL(pManagerDoc, oldProjectDatas, false);

                        // Access groups are rebuilt after the save, so rights follow the restored
                        // manager lists.
                        Project project = new Project( pManagerDoc );
                        project.generateAccessGroups(oldProjectDatas.documentLinkValue("ParentProject"),
                                                     pManagerDoc.documentLinkValue("ParentProject"), true);
                    }
                }
            }
        } catch ( Exception ex ){
            throw new WorkflowException( errorMsg, ex );
        }
    }


    @Override
    public void cancelActions( ContextData contextData ) throws WorkflowException {
        // do nothing
    }

    /**
     * Always false, so this workflow is reported as not started for any argument map.
     */
    @Override
    public boolean hasStarted( Application application, Map<String, Object> argsMap ) {
        return false;
    }

    /**
     * Starts one AdditionalManager workflow for a single manager change and does nothing when
     * projectDoc is null. aPManager must be non-null with a document link, type is APL or ZPL, and
     * add selects the added or removed caption.
     */
    public static void startWorkFlow( Value aPManager, Document projectDoc, String type, boolean add ) {

        if( projectDoc != null ) {
            Application application = projectDoc.getApplication();

            Map<String, Object> mapping = new HashMap<String, Object>();

            mapping.put( EMPLOYEE_VAR, aPManager.documentLinkValue() );
            mapping.put( PROJECT_VAR, projectDoc.createDocumentLink() );
            mapping.put( FIELD_VAR, type );
            if ( add ) {
                mapping.put( OPTION_VAR, application.getCaption( "Application", ADD ) );
            } else {
                mapping.put( OPTION_VAR, application.getCaption( "Application", REMOVE ) );
            }
            AccessManager accessManager = application.getAccessManager();
            String userName = null;
            try {
                // The first key of the manager's link is used as the user name. If the link can't
                // be resolved, the error is only logged and userName stays null for the lookup
                // below.
                userName = Links.getFirstKey( application,
                                          aPManager.documentLinkValue() );
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
            User rightsUser = accessManager.getUserByName( application.getClientId(), userName );
            ApplicationFactory applicationFactory = application.getComponentOfType(
                    ApplicationFactory.class );
            // The workflow is started through an application instance created for the manager's
            // user, so it runs with that user's rights instead of the caller's.
            Application appInstanceSOD = applicationFactory.create( rightsUser );
            WorkflowStarting workflowStarting = appInstanceSOD.getComponentOfType(
                    WorkflowStarting.class );
            WorkflowConfigRealm workflowConfigRealm = appInstanceSOD.getComponentOfType(
                    WorkflowConfigRealm.class );
            WorkflowConfig workflowConfig = (WorkflowConfig) workflowConfigRealm.find(
                    application.getClientId(),
                    WorkflowConfigRealmType.WORKFLOW_CONFIG,
                    ProjectileWorkflow.Type.AdditionalManager.name() );


            // With no config found for this client and type name, nothing is started and the
            // caller is not told.
            if( workflowConfig != null ) {
                workflowStarting.startWorkflow(
                        application, workflowConfig, mapping, AfterWorkflowStart.NO_ACTION );
            }
        }
    }

    // Writes APL and ZPL into ProjectManagers and optionally starts a workflow per added or removed manager
   public static void copyAPLZPL( Document projectDoc, Document oldprojectDoc, boolean callSOD ) {

       Application application = projectDoc.getApplication();
       // Nothing is saved or started unless both APL and ZPL hold values.
       if (projectDoc.hasValue( "APL" ) && projectDoc.hasValue( "ZPL" ) ) {
           ValueList tobeAddedAPL, tobeAddedZPL, tobeRemovedAPL, tobeRemovedZPL, projectManagers;

           tobeAddedAPL = new ValueListImpl();
           tobeAddedZPL = new ValueListImpl();
           tobeRemovedAPL = new ValueListImpl();
           tobeRemovedZPL = new ValueListImpl();
           projectManagers = new ValueListImpl();

           ValueList valuesNewAPL = projectDoc.collectionValue( "APL" );
           ValueList valuesNewZPL = projectDoc.collectionValue( "ZPL" );
           // Without an earlier state, every current entry counts as added and nothing counts as
           // removed.
           if (oldprojectDoc == null) {
               tobeAddedAPL.add(valuesNewAPL, false,(byte) 1);
               tobeAddedZPL.add(valuesNewZPL, false,(byte) 1);
               projectManagers.add(valuesNewAPL, false,(byte) 1);
               projectManagers.add(valuesNewZPL, false,(byte) 1);

           } else {
               ValueList valuesOldAPL = oldprojectDoc.collectionValue( "APL" );
               ValueList valuesOldZPL = oldprojectDoc.collectionValue( "ZPL" );
               Value valueNew;
               Value valueOld;

               // Each loop does two jobs: entries missing from the old list go to the add list,
               // and every current entry goes into projectManagers. Example: old APL [A, B] and
               // new APL [B, C], with ZPL [D] both before and after, give tobeAddedAPL [C],
               // tobeRemovedAPL [A] and ProjectManagers [B, C, D].
               for (int i = 0; i < valuesNewAPL.size(); i++) {
                   valueNew = valuesNewAPL.get(i);
                   if (!valuesOldAPL.contains(valueNew))
                       tobeAddedAPL.add(valueNew);
                   projectManagers.add(valueNew, (byte) 1);
               }

               for (int y = 0; y < valuesNewZPL.size(); y++) {
                   valueNew = valuesNewZPL.get(y);
                   if (!valuesOldZPL.contains(valueNew))
                       tobeAddedZPL.add(valueNew);
                   projectManagers.add(valueNew, (byte) 1);
               }
               // Entries removed from the old APL / ZPL
               for (int i = 0; i < valuesOldAPL.size(); i++) {
                   valueOld = valuesOldAPL.get(i);
                   if (!valuesNewAPL.contains(valueOld))
                       tobeRemovedAPL.add(valueOld);
               }

               for (int y = 0; y < valuesOldZPL.size(); y++) {
                   valueOld = valuesOldZPL.get(y);
                   if (!valuesNewZPL.contains(valueOld))
                       tobeRemovedZPL.add(valueOld);
               }
           }

           // Save changes APL/ ZPL
           try {
               // ProjectManagers is replaced with the collected union before the save, so after it
               // the field matches APL and ZPL.
               projectDoc.setValue( "ProjectManagers", projectManagers );

               // datastore actions stay off during the save unless workflows are started
               if (!callSOD) {
                   // Reactivation below runs whether or not the save succeeds.
                   projectDoc.getDatastore().activateActions(false);
               }
               try {
                   projectDoc.save( true );
               }
               finally {
                   projectDoc.getDatastore().activateActions(true);
               }
               // This is reached only after a successful save, so rights are recomputed from the
               // stored lists.
               projectDoc.rightsChanged();
           }
           catch ( DatastoreException ex ) {
               // A failed save returns before any workflow starts, so no ballot is opened for a
               // change that was never stored.
               application.log( ex );
               return;
           }
           catch ( ApplicationException ex ) {
               application.log( ex );
               return;
           }

           // Workflows start in a fixed order, one per entry: APL additions, ZPL additions, APL
           // removals, then ZPL removals.
           if (callSOD) {

               for (int i = 0; i < tobeAddedAPL.size(); i++) {
                   Value projectManager = tobeAddedAPL.get(i);
                   startWorkFlow( projectManager, projectDoc, "APL",  true);
               }

               for (int i = 0; i < tobeAddedZPL.size(); i++) {
                   Value projectManager = tobeAddedZPL.get(i);
                   startWorkFlow( projectManager, projectDoc, "ZPL",  true);
               }

               for (int i = 0; i < tobeRemovedAPL.size(); i++) {
                   Value projectManager = tobeRemovedAPL.get(i);
                   startWorkFlow( projectManager, projectDoc, "APL",  false);

               }

               for (int i = 0; i < tobeRemovedZPL.size(); i++) {
                   Value projectManager = tobeRemovedZPL.get(i);
                   startWorkFlow( projectManager, projectDoc, "ZPL",  false);

               }
           }
       }
    }


    /**
     * The project variable names the document that the workflow relates to.
     */
    @Override
    protected String getRelatedDocumentFieldName() {
        return PROJECT_VAR;
    }


    @Override
    public void reloadActionsAndFields( Application application, WorkflowUser delegator ) {
        // nothing to do
    }


}
