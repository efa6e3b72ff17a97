/*
 * Starts the time-tracking confirmation workflow for an employee and a period, or approves the
 * period at once when the tolerance check says no workflow is needed, and then closes the open
 * time tracker views. The three perform overloads share this flow. The dialog-data variant works
 * out the month itself and may replace ProjectSupplement documents. The explicit-period variant
 * may start one project-level workflow per affected project. Workflows are started through the
 * components of an application created for the workflow user, while queries, messages and view
 * closing use the calling application. Subclasses add their own workflow arguments through
 * setArgs.
 */
package de.norvovex.tracking_2.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowConfigVerifier;
import com.cyteto.v20.workflow.WorkflowStarting;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.TimeBitCheckState;
import de.norvovex.pmkernel.util.SupplementUtils;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.TimeTrackerView;
import de.norvovex.tracking_2.gui5.Gui5TimeTrackerView;
import de.norvovex.util.TimeTrackerUtils;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.workflows.TimetrackingConfirmation;
import de.norvovex.workflow.workflows.WorkflowConfigVerifierImpl;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * starts the workflow
 *
 */
public abstract class WorkflowStarter {

    /**
     * Passes null as dialog data to the three-argument overload, so only callers of the other
     * overloads supply dialog values.
     */
    public void perform( User workflowUser, Application application ) {

        perform( workflowUser, application, null );

    }

    public void perform( User workflowUser, Application application, Document dialogData ) {

        // A second application is created only when a workflow user is given and differs from the
        // application's current user; otherwise the calling application is reused for the workflow
        // components.
        Application workflowApplication = application; // if no user specified, use actual application to perform workflow start
        if ( workflowUser != null ) {
            if ( !workflowUser.equals( application.getUser() ) ) {

                // -- create application in specified workflow user context
                ApplicationFactory applicationFactory =
                        application.getComponentOfType( ApplicationFactory.class );
                workflowApplication = applicationFactory.create( workflowUser );

            }
        }

        Projectile projectile = application.getComponentOfType( Projectile.class );
        DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
        // Both variables start as the Projectile user, so callingEmployee keeps the logged-in
        // employee even after employeeDocument is remapped to the workflow user below.
        Document employeeDocument = projectile.getUser();
        Document callingEmployee = projectile.getUser();

        if ( workflowUser != null ) {
            employeeDocument = directoryService.remapUser( workflowUser );
        }

        // last day of the previous month, or of the current month for ActualMonth
        DateTime end = new DateTime();
        if(this instanceof ActualMonth) {
            end.add(Calendar.MONTH, 1);
        }
        end.setMidnight( false );
        end.set(Calendar.DAY_OF_MONTH, 1);
        end.add(Calendar.DAY_OF_MONTH, -1);
        DateTime begin = new DateTime(end);
        begin.set(Calendar.DAY_OF_MONTH, 1);

        // A null result from shiftPeriod keeps the calendar month computed above; otherwise the
        // shifted start and end replace both bounds.
        TimePeriod shifted = TimeTrackerUtils.shiftPeriod(new TimePeriod(begin, end), application);
        if(shifted != null) {
            begin = shifted.getStart();
            end = shifted.getEnd();
        }

        // When the tolerance check returns false, the period is confirmed directly through
        // performWithoutWorkflow using only the end date, and no workflow or supplement is
        // created.
        boolean startWorkflow = TimetrackingConfirmation.checkWorkflowTolerance(projectile, employeeDocument, begin, end);

        if ( !startWorkflow ) {
            TimetrackingConfirmation.performWithoutWorkflow(employeeDocument, end, directoryService, application);

            application.showMessage(new LocalizedString("TimeTracker", "Confirmation of times is approved. Tracking for this time period is now disabled. Time tracker will be closed."));
        }

        else {
            Map<String, Object> args = new HashMap<>();
            // setArgs runs before the standard keys are put, so a subclass entry with the same key
            // as employeeLink, end or the dialog values is overwritten.
            setArgs(args);
            args.put("employeeLink", employeeDocument.createDocumentLink());
            args.put("end", end);
            // The calling employee's link is added only when the target employee document has an
            // EmployeeRestricting value.
            if(employeeDocument.hasValue("EmployeeRestricting")) {
                args.put("callingEmployeeLink", callingEmployee.createDocumentLink());
            }

            // Each flag is false when its dialog property is absent. If both are set, only the
            // 2460 branch runs.
            boolean special1865 = dialogData.getProperty("1865") != null && dialogData.getProperty("1865").booleanValue();
            boolean special2460 = dialogData.getProperty("2460") != null && dialogData.getProperty("2460").booleanValue();
            if(special2460) {
                DocumentTemplate jobTemplate = application.getTemplate("Default", "Job");
                // Each working-time value is passed only when the matching flag is set on the Job
                // template field; a missing property counts as false.
                boolean showTargetTime = jobTemplate.getField("TargetTime").getProperty("ShowInTimetrackingConfirmation", new Value(false)).booleanValue();
                boolean showActualTime = jobTemplate.getField("ActualTime").getProperty("ShowInTimetrackingConfirmation", new Value(false)).booleanValue();
                if(showTargetTime) {
                    args.put("ActualWorkingTime", new Value(dialogData.doubleValue("ActualWorkingTime")));
                }
                if(showActualTime) {
                    args.put("TargetWorkingTime", new Value(dialogData.doubleValue("TargetWorkingTime")));
                }
            } else if(special1865) {
                 // The raw dialog numbers are kept in locals because they are copied both into the
                 // workflow arguments and into the new ProjectSupplement below.
                 double plannedTimeMonth = dialogData.doubleValue("TargetWorkingTime");
                 double actualTimeMonth = dialogData.doubleValue("ActualWorkingTime");
                 double overTimeSum = dialogData.doubleValue("OverTimeSum");
                 double overTimeMonth = dialogData.doubleValue("OverTimeMonth");
                 double transferTime = dialogData.doubleValue("TransferHours");
                 double payOutTime = dialogData.doubleValue("PayOutHours");
                 double forfeitTime = dialogData.doubleValue("ForfeitHours");
                 Value supplementType = dialogData.getValue("SupplementType");
                 args.put( "overtime", new Value(overTimeMonth) );
                 args.put( "overtime sum", new Value(overTimeSum) );
                 args.put( "transfer time", new Value(transferTime) );
                 args.put( "payout time", new Value(payOutTime) );
                 args.put( "forfeit time", new Value(forfeitTime) );

                 args.put( "ActualWorkingTime", new Value(dialogData.doubleValue("ActualWorkingTime")) );
                 args.put( "TargetWorkingTime", new Value(dialogData.doubleValue("TargetWorkingTime")) );
                 args.put( "Worksplace", new Value(dialogData.stringValue("Worksplace")) );
                 args.put( "ActualWorkingTimeForCapacity", new Value(dialogData.doubleValue("ActualWorkingTimeForCapacity")) );
                 args.put( "Capacity", new Value(dialogData.doubleValue("Capacity")) );

                 // A missing or null SupplementType becomes an empty string, so the argument is
                 // always a string Value, while the supplement document itself receives the raw
                 // Value kept in supplementType.
                 String type = "";
                 if(dialogData.hasValue("SupplementType") && !dialogData.getValue("SupplementType").isNull()) {
                      type = dialogData.stringValue("SupplementType");
                 }
                 args.put( "SupplementType", new Value(type) );

                 DocumentTemplate projectSupplementTemplate = application.getTemplate("ProjectSupplement");
                 // Supplements are handled only when a ProjectSupplement template exists and it
                 // has an End field.
                 if(projectSupplementTemplate != null && projectSupplementTemplate.hasValue("End")) {
                      // cancel previous open or approved supplements for the same period
                      Query query = new Query();
                      query.setDocumentType("ProjectSupplement");
                      // Access control is switched off so that the query finds every supplement
                      // for this employee and end date, not only those the current user may see.
                      query.setAccessControl(false);
                      query.add( Query.exp("Employee", "=", new Value(employeeDocument.createDocumentLink()) ) );
                      query.add( Query.exp("End", "=", new Value(end)) );
                      CollectionDocument supplements = application.performQuery(query);
                      for(Document oldSupplement : supplements) {
                            try {
                                 // A null status counts as open, but a supplement without any
                                 // SupplementStatus field is left untouched.
                                 String status = "open";
                                 if(oldSupplement.hasValue("SupplementStatus")) {
                                      if(!oldSupplement.getValue("SupplementStatus").isNull()) {
                                           status = oldSupplement.stringValue("SupplementStatus");
                                      }
                                      if(status.equals("approved") || status.equals("open")) {

                                           // The status is set to cancelled before bookTimes runs
                                           // and before saving. The old paid-off and forfeited
                                           // hours go to SupplementUtils.bookTimes under the
                                           // workflow application.
                                           oldSupplement.setValue("SupplementStatus", "cancelled");
                                           double oldPayoff = oldSupplement.doubleValue("PaidOffTime");
                                           double oldForfeit = oldSupplement.doubleValue("ForfeitHours");
                                           SupplementUtils.bookTimes(workflowApplication, employeeDocument, oldSupplement, oldPayoff, oldForfeit,end, true);
                                           oldSupplement.save(true, false);
                                      }
                                 }
                            } catch (Exception ex) {
                                 application.log(ex);
                            }
                      }

                      Document supplement = application.create("ProjectSupplement");
                      IndividualAccessRights rightsEmployee = employeeDocument.getAccessRights();
                      IndividualAccessRights rightsSupplement = supplement.getAccessRights();
                      // The new supplement gets the same relatives as the employee document, so
                      // the employee's related parties share its access.
                      rightsSupplement.setRelatives( rightsEmployee.getRelatives() );
                      supplement.setValue("Employee", employeeDocument.createDocumentLink());
                      supplement.setValue("End", end);
                      if(supplement.hasValue("Worksplace")) supplement.setValue("Worksplace", dialogData.getValue("Worksplace") );
                      if(supplement.hasValue("Capacity")) supplement.setValue("Capacity", dialogData.getValue("Capacity") );

                      // Each value is written only when the template has that field. PaidOffTime
                      // takes the dialog's PayOutHours.
                      if(supplement.hasValue("PlannedTimeMonth"))       supplement.setValue("PlannedTimeMonth", plannedTimeMonth);
                      if(supplement.hasValue("ActualTimeMonth"))        supplement.setValue("ActualTimeMonth", actualTimeMonth);
                      if(supplement.hasValue("PaidOffTime"))            supplement.setValue("PaidOffTime", payOutTime);
                      if(supplement.hasValue("OverTimeSum"))            supplement.setValue("OverTimeSum", overTimeSum);
                      if(supplement.hasValue("OverTimeMonth"))          supplement.setValue("OverTimeMonth", overTimeMonth);
                      if(supplement.hasValue("TransferHours"))          supplement.setValue("TransferHours", transferTime);
                      if(supplement.hasValue("ForfeitHours"))           supplement.setValue("ForfeitHours", forfeitTime);
                      if(supplement.hasValue("SupplementType"))         supplement.setValue("SupplementType", supplementType);
                      // A new supplement starts as open, so a later confirmation of the same
                      // employee and end date will cancel it again.
                      if(supplement.hasValue("SupplementStatus"))       supplement.setValue("SupplementStatus", "open");
                      try {
                           // A save failure is only logged; the supplement link is still added to
                           // the workflow arguments.
                           supplement.save(true, false);
                      } catch (Exception ex) {
                            application.log(ex);
                      }
                      args.put("Supplement", new Value(supplement.createDocumentLink()));
                 }

            }

            if(!dialogData.hasValue("Employee")) {
                // The employee is added to the dialog data only if missing, so the verifier built
                // next always has an Employee value to check.
                dialogData.addValue("Employee", new Value(employeeDocument));
            }

            WorkflowConfigVerifier verifier = new WorkflowConfigVerifierImpl(dialogData, args);

            WorkflowStarting workflowStarting =
                    workflowApplication.getComponentOfType( WorkflowStarting.class );
            WorkflowConfigRealm workflowConfigRealm =
                    workflowApplication.getComponentOfType( WorkflowConfigRealm.class );

            // The verifier, built from the dialog data and the arguments, takes part in choosing
            // the TimetrackingConfirmation configuration for this client.
            WorkflowConfig workflowConfig = (WorkflowConfig) workflowConfigRealm.find(
                    application.getClientId(),
                    WorkflowConfigRealmType.WORKFLOW_CONFIG,
                    ProjectileWorkflow.Type.TimetrackingConfirmation.name(),verifier );
            // The component comes from the workflow application, but the calling application is
            // passed in as the context for the start.
            workflowStarting.startWorkflow(application, workflowConfig, args, AfterWorkflowStart.NO_ACTION );
            application.showMessage(new LocalizedString("TimeTracker", "Confirmation of times will be requested. Tracking for this time period is now disabled. Time tracker will be closed."));
        }

        // The dialog variant closes views through the GUI history manager.
        closeTimeTrackerView(employeeDocument, application, true);
    }

    /**
     * Uses the given t1 to t2 as the period without month arithmetic or shifting, and also passes
     * begin to the workflow. It can start project-level workflows instead of the general one.
     */
    public void perform(User workflowUser, Application application, DateTime t1, DateTime t2) {
        Application workflowApplication = application; // if no user specified, use actual application to perform workflow start
        if(workflowUser != null) {
            if (!workflowUser.equals(application.getUser())) {

                // -- create application in specified workflow user context
                ApplicationFactory applicationFactory =
                        application.getComponentOfType(ApplicationFactory.class);
                workflowApplication = applicationFactory.create(workflowUser);

            }
        }

        Projectile projectile = application.getComponentOfType(Projectile.class);
        DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
        Document employeeDocument = projectile.getUser();
        Document callingEmployee = projectile.getUser();

        if(workflowUser != null) {
            employeeDocument = directoryService.remapUser(workflowUser);
        }

        // Checks tolerance for the exact t1 to t2 range; on false, only t2 is used to confirm
        // without a workflow.
        boolean startWorkflow = TimetrackingConfirmation.checkWorkflowTolerance(projectile, employeeDocument, t1, t2);

        if(!startWorkflow) {
            TimetrackingConfirmation.performWithoutWorkflow(employeeDocument, t2, directoryService, application);

            application.showMessage(new LocalizedString("TimeTracker", "Confirmation of times is approved. Tracking for this time period is now disabled. Time tracker will be closed."));
        } else {
            Map<String, Object> args = new HashMap<>();
            setArgs(args);
            args.put("employeeLink", employeeDocument.createDocumentLink());
            args.put("begin", t1);
            args.put("end", t2);
            if(employeeDocument.hasValue("EmployeeRestricting")) {
                args.put("callingEmployeeLink", callingEmployee.createDocumentLink());
            }
            WorkflowStarting workflowStarting =
                    workflowApplication.getComponentOfType(WorkflowStarting.class);
            WorkflowConfigRealm workflowConfigRealm =
                    workflowApplication.getComponentOfType(WorkflowConfigRealm.class);

            WorkflowConfig workflowConfig = (WorkflowConfig) workflowConfigRealm.find(
                    application.getClientId(),
                    WorkflowConfigRealmType.WORKFLOW_CONFIG,
                    ProjectileWorkflow.Type.TimetrackingConfirmation.name());

            WorkflowConfig projectWorkflowConfig = null;

            // -- search project timetrackingconfirmation workflow
            DocumentTemplate timeTrackingTemplate = application.getTemplate(application.getDefaultDatastore(), DocumentType.TIME_BIT);
            // The project workflow configuration is looked up only when the TimeBit template has a
            // CheckState field; otherwise the general workflow is always started.
            if(timeTrackingTemplate.hasValue("CheckState")) {
                projectWorkflowConfig = (WorkflowConfig) workflowConfigRealm.find(
                        application.getClientId(),
                        WorkflowConfigRealmType.WORKFLOW_CONFIG,
                        ProjectileWorkflow.Type.ProjectTimetrackingConfirmation.name());
            }

            if(projectWorkflowConfig != null) {
                // Selects unchecked time bits whose job belongs to the employee, with dates from
                // t1 to t2 inclusive.
                Query query = Query.create(false, DocumentType.TIME_BIT);
                query.add(Query.exp(DocumentType.TIME_BIT + ".Job", "->", "Job"));
                query.add(Query.exp("Job.Employee", "=", new Value(employeeDocument)));
                query.add(Query.exp("Date", ">=", new Value(t1)));
                query.add(Query.exp("Date", "<=", new Value(t2)));
                query.add(Query.exp("CheckState", "=", new Value(TimeBitCheckState.UNCHECKED)));
                CollectionDocument queryResult = application.perform(query);
                CollectionDocument projects = new CollectionDocument(application);
                // Shared across the loop so that TimeTracking.getProject can reuse project lookups
                // for time bits of the same job.
                Map<DocumentLink, Document> projectTTCache = new HashMap<>();
                for(Document ttDoc : queryResult) {
                    Document project = TimeTracking.getProject(ttDoc, projectTTCache);
                    // A time bit is skipped when no project is found or when its project has
                    // IgnoreInTimetrackingConfirmation set to true.
                    if (project != null &&  !( project.hasValue("IgnoreInTimetrackingConfirmation") && project.booleanValue("IgnoreInTimetrackingConfirmation")) ) {
                        if(project.hasValue("TTConfirmationForTopProjectOnly") && project.booleanValue("TTConfirmationForTopProjectOnly")) {
                            try {
                                // When the project asks for confirmation on its top project only,
                                // the TopProject link is followed instead. If that lookup fails,
                                // the error is logged and the time bit adds no project.
                                projects.addDocument( project.followLink("TopProject"), (byte) 1 );
                            } catch (DataNotFoundException e) {
                                application.log(e);
                            } catch (AccessException e) {
                                application.log(e);
                            }
                        } else {
                            projects.addDocument(project, (byte) 1);
                        }
                    }
                }
                // One project workflow starts per collected project, reusing the same argument map
                // with the project key overwritten each time. If every time bit was filtered out,
                // the general workflow starts instead.
                if(projects.getDocumentCount() > 0) {

                    for(Document project : projects) {
                        args.put("project", project.createDocumentLink());
                        workflowStarting.startWorkflow(application, projectWorkflowConfig, args, AfterWorkflowStart.NO_ACTION);
                    }
                } else {
                    workflowStarting
                            .startWorkflow(application, workflowConfig, args, AfterWorkflowStart.NO_ACTION);
                }
            } else {
                workflowStarting
                        .startWorkflow(application, workflowConfig, args, AfterWorkflowStart.NO_ACTION);
            }
            application.showMessage(new LocalizedString("TimeTracker", "Confirmation of times will be requested. Tracking for this time period is now disabled. Time tracker will be closed."));
        }

        // Unlike the dialog variant, this closes views through application.close rather than the
        // GUI history manager.
        closeTimeTrackerView(employeeDocument, application, false);
    }

    /**
     * In a servlet application, the history manager is asked again after each close and the loop
     * ends only when it returns no TimeTrackerView. In any other application, a new
     * Gui5TimeTrackerView reference for the employee is closed instead.
     */
    public void closeTimeTrackerView(Document employee, Application application, boolean useGuiHistoryManager)  {
        if(application instanceof ServletApplication) {
            View ttView = ((ServletApplication) application).getGuiHistoryManager().getView(TimeTrackerView.class);
            while (ttView != null) { // close every open time tracker view
                if(useGuiHistoryManager) ((ServletApplication) application).getGuiHistoryManager().close(ttView, true, true);
                else application.close(ttView);
                ttView = ((ServletApplication) application).getGuiHistoryManager().getView(TimeTrackerView.class);
            }
        }
        else {
            application.close(Gui5TimeTrackerView.REF.newInstance(employee));
        }
    }

    /**
     * Subclass hook that fills the workflow arguments before the standard keys are added; the map
     * is raw, so values of any type can be put.
     */
    protected abstract void setArgs( Map args );

}
