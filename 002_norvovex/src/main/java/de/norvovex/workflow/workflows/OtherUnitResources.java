/*
 * Starts and backs a workflow that is raised for each team member of a top-level project who is
 * not a member of the project's own unit. The static startWorkflowOtherResources finds those
 * members. For each one it starts an OtherUnitResources workflow under that employee's user,
 * passing employee, project and the planned begin and end dates as arguments. The constructor
 * exposes the same four values as workflow fields, and initActions persists them at level 1.
 * isStillValid later reads the project and employee back to decide whether the workflow still
 * applies, while approval, rejection and cancellation perform no further actions.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowConfigVerifier;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowStarting;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.NoActionsAfterWorkflowStart;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.project.Unit;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtherUnitResources extends com.cyteto.v20.workflow.base.AbstractWorkflowClass implements ProjectileWorkflowStandards {
    public OtherUnitResources(Application application) {
        super(application.getComponentOfType(Voters.class), application, ProjectileWorkflow.Type.OtherUnitResources.name());

        // define related document, used e.g. for creation of workflow from document
        SimpleDocumentField documentField = new SimpleDocumentField(application.getTemplate("Default", "Job").getField("Employee"));
        documentField.getPropertiesMap().put("Enabled", new Value(false));
        SimpleWorkflowField workflowField = new SimpleWorkflowField("employeeLink", documentField);
        workflowField.setShowInBallotView(true);
        workflowField.setShowInShortMessage(true);
        workflowField.setShowInLongMessage(true);
        workflowProperties.addField(workflowField);

        // define related document, used e.g. for creation of workflow from document
        documentField = new SimpleDocumentField(application.getTemplate("Default", "Job").getField("Project"));
        documentField.getPropertiesMap().put("Enabled", new Value(false));
        workflowField = new SimpleWorkflowField("project", documentField);
        workflowField.setShowInBallotView(true);
        workflowField.setShowInShortMessage(true);
        workflowField.setShowInLongMessage(true);
        workflowProperties.addField(workflowField);

        // define related document, used e.g. for creation of workflow from document
        documentField = new SimpleDocumentField(application.getTemplate("Default", "Project").getField("ProjectBeginDatePlanning"));
        documentField.getPropertiesMap().put("Enabled", new Value(false));
        workflowField = new SimpleWorkflowField("startDate", documentField);
        workflowField.setShowInBallotView(true);
        workflowField.setShowInShortMessage(true);
        workflowField.setShowInLongMessage(true);
        workflowProperties.addField(workflowField);

        // define related document, used e.g. for creation of workflow from document
        documentField = new SimpleDocumentField(application.getTemplate("Default", "Project").getField("ProjectEndDatePlanning"));
        documentField.getPropertiesMap().put("Enabled", new Value(false));
        workflowField = new SimpleWorkflowField("endDate", documentField);
        workflowField.setShowInBallotView(true);
        workflowField.setShowInShortMessage(true);
        workflowField.setShowInLongMessage(true);
        workflowProperties.addField(workflowField);
    }

    public List<Action> getActions() {
        return extraActions;
    }

    public WorkflowProperties getWorkflowProperties() {
        return workflowProperties;
    }

    public void initActions(ContextData contextData, int level) throws WorkflowException {
        // These four names must equal the argument keys put into the map in
        // startWorkflowOtherResources and the field names from the constructor. At any other level
        // nothing is persisted.
        if (level == 1) {
            contextData.persistVar("employeeLink");
            contextData.persistVar("project");
            contextData.persistVar("startDate");
            contextData.persistVar("endDate");

        }
    }

    public void approvalActions(ContextData contextData) throws WorkflowException {
        Application application = contextData.getApplication();

    }

    public void rejectionActions(ContextData contextData) throws WorkflowException {
        Application application = contextData.getApplication();


    }

    public void cancelActions(ContextData contextData) throws WorkflowException {

    }

    @Override
    public boolean hasStarted(Application application, Map<String, Object> argsMap) {
        return false;
    }

    protected String getRelatedDocumentFieldName() {
        // The project, not the employee, is reported as the related document.
        return "project";
    }

    public boolean isStillValid(ContextData data) {

        Application application = data.getApplication();
        Document project = null;
        Document employee = null;
        // ret starts true and each failing check only sets it to false. All checks therefore run,
        // and any single one of them makes the workflow invalid.
        boolean ret = true;

        try {
            Value projectLink = data.unpersist("project");

            if (projectLink != null && projectLink.documentLinkValue() != null) {
                project = application.load(projectLink.documentLinkValue());
            }

            if (project == null) {
                ret = false;
            } else {

                ProjectWorkflowConfig projectWorkflowConfig =
                        application.getComponentOfType(ProjectWorkflowConfig.class);
                Collection closedStates = projectWorkflowConfig.getClosedStates();

                // A project without an Active value is treated as PASSIVE before the closed-state
                // check. The workflow becomes invalid when that value is among the configured
                // closed states.
                Value active = new Value(ProjectActivity.PASSIVE.toString());
                if (!project.getValue("Active").isNull()) {
                    active = project.getValue("Active");
                }

                if (closedStates.contains(active)) {
                    ret = false;
                }
            }
            Value employeeLink = data.unpersist("employeeLink");

            // A missing employee link or an employee document that does not load invalidates the
            // workflow, as does an employee whose Active flag is false.
            if (employeeLink != null && employeeLink.documentLinkValue() != null) {
                employee = application.load(employeeLink.documentLinkValue());
            }
            if (employee == null) {
                ret = false;
            } else {

                if (!employee.booleanValue("Active")) {
                    ret = false;
                }
            }

        } catch (WorkflowException e) {
            // A WorkflowException is only logged, so the result keeps whatever ret held when it
            // was thrown. A DataNotFoundException, by contrast, always yields false.
            application.log(e.getMessage());
        } catch (DataNotFoundException e) {
            ret = false;
        }
        return ret;
    }

    public void reloadActionsAndFields(Application application, WorkflowUser delegator) {
    }

    public static void startWorkflowOtherResources(Document project, Document oldProject) {
        // Only top-level projects with a Unit are handled. A null project, one with a
        // ParentProject, or one without a Unit returns at once.
        if (project == null || !project.getValue("ParentProject").isNull() || project.getValue("Unit").isNull()) {
            return;
        }
        Application application = project.getApplication();
        Document projectUnit = null;
        try {
            // A failing Unit lookup is logged and then ends the method the same way a missing unit
            // does.
            projectUnit = project.followLink("Unit", false);
        } catch (Exception ex) {
            application.log(ex);
        }
        if (projectUnit == null) {
            return;
        }

        // Nothing starts unless the project property UseOtherUnitResources is present, not null
        // and true.
        Value v = project.getProperty("UseOtherUnitResources");
        if (v == null || v.isNull() || !v.booleanValue()) {
            return;
        }

        ValueList otherUnitresources = new ValueList(application);

        Unit unitUtil = new Unit(projectUnit);
        // The members of the project's unit form the set of team members who need no workflow.
        CollectionDocument unitMems = unitUtil.getMembers(true, false);
        ValueList projectUnitMembers = unitMems.getCollection();

        // For a new project (no old version), every team member outside the unit qualifies. For an
        // update, only members added since oldProject who are also outside the unit qualify.
        // Example: with team A, B, C, unit members A and old team B, an update selects only C,
        // while a new project selects B and C.
        if (oldProject == null) {
            ValueList teamList = project.collectionValue("ProjectTeam");
            for (int i = 0; i < teamList.size(); i++) {
                Value teamV = teamList.get(i);
                if (!projectUnitMembers.contains(teamV)) {
                    otherUnitresources.add(teamV, (byte) 1);
                }
            }
        } else {
            ValueList teamList = project.collectionValue("ProjectTeam");
            ValueList teamListOld = oldProject.collectionValue("ProjectTeam");
            for (int i = 0; i < teamList.size(); i++) {
                Value teamV = teamList.get(i);
                if (!teamListOld.contains(teamV) && !projectUnitMembers.contains(teamV)) {
                    otherUnitresources.add(teamV, (byte) 1);
                }
            }
        }

        if (otherUnitresources.size() > 0) {
            DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
            ApplicationFactory applicationFactory = application.getComponentOfType(ApplicationFactory.class);

            // Each candidate is handled in its own try block, so a failure for one employee is
            // logged and the loop goes on with the next one.
            for (int e = 0; e < otherUnitresources.size(); e++) {
                try {
                    DocumentLink el = otherUnitresources.get(e).documentLinkValue();
                    // Access control is turned off on the link before the employee document is
                    // loaded. A link that yields no document is skipped without starting a
                    // workflow.
                    el.setAccessControl(false);
                    Document empDoc = application.getDocument(el);
                    if (empDoc != null) {
                        Map<String, Object> args = new HashMap<>();
                        // These argument keys match the variables persisted by initActions and the
                        // field names registered in the constructor.
                        args.put("employeeLink", el);
                        args.put("project", project.createDocumentLink());
                        args.put("startDate", project.dateValue("ProjectBeginDatePlanning"));
                        args.put("endDate", project.dateValue("ProjectEndDatePlanning"));


                        // The workflow is started in an application created for the employee's
                        // directory user, not the caller's. The config is looked up there by the
                        // OtherUnitResources type, using a verifier built from the project and the
                        // arguments.
                        User workflowUser = directoryService.getUser(application.getClientId(), empDoc);
                        Application workflowApplication = applicationFactory.create(workflowUser);
                        WorkflowStarting workflowStarting = workflowApplication.getComponentOfType(WorkflowStarting.class);
                        WorkflowConfigVerifier verifier = new WorkflowConfigVerifierImpl(project, args);
                        WorkflowConfigRealm workflowConfigRealm = workflowApplication.getComponentOfType(WorkflowConfigRealm.class);
                        WorkflowConfig workflowConfig = (WorkflowConfig) workflowConfigRealm.find(workflowApplication.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG, ProjectileWorkflow.Type.OtherUnitResources.name(), verifier);
                        // The start runs without a dialog, with NoActionsAfterWorkflowStart as the
                        // follow-up and the original application passed as the last argument.
                        workflowStarting.startWorkflowNoDialog(workflowConfig, args, new NoActionsAfterWorkflowStart(), application);
                    }
                } catch (Exception ex) {
                    application.log(ex);
                }
            }


        }

    }

}
