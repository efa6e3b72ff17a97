/*
 * Copies a project into a follow-up project through a dialog, then copies its jobs, chosen budgets
 * and subproject tree. createProjectFromOriginal refuses a project whose FollowUpProject link is
 * already set. Otherwise it fills a transient document with the planned dates, a link back to the
 * original and one row of fields per budget, and opens a view on it. Nothing is stored until OK is
 * pressed: the listener checks the dates, builds and saves the new project, copies the ticked
 * budgets, and then calls copyReferencingDocuments, which recurses through subprojects using a
 * shared job map and a set of created projects. Finally it links the original to the copy and
 * closes it.
 */
package de.norvovex.projectCreation;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.project.Job;
import de.norvovex.project.Project;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * The four prefixes name the per-budget dialog fields, each followed by the budget's index in the
 * original "Budgets" collection. Index 2 gives "AddBudget_2", "RefBudget_2", "Desc_Budget_2" and
 * "Amount_Budget_2". The OK handler strips ADD_BUDGET from a field name to get the index back and
 * then reads the other three fields, so no other dialog field may start with ADD_BUDGET.
 */
public class FollowUpProject {
    static final String ADD_BUDGET = "AddBudget_";
    static final String REF_BUDGET = "RefBudget_";
    static final String DESC_BUDGET = "Desc_Budget_";
    static final String AMOUNT_BUDGET = "Amount_Budget_";

    /**
     * Opens the dialog and returns; all copying happens later in the action listener when OK is
     * pressed. Returns silently if the view has no document.
     */
    public static void createProjectFromOriginal(final View view) {
        final Application application = view.getApplication();

        final Document originalProject = view.getDocument();
        if (originalProject == null) {
            return;
        }
        // A follow-up link is read only when the field exists and is not null. An existing link
        // ends the method with an error naming both projects, so this dialog copies a project at
        // most once while that field is present.
        DocumentLink followUp = null;
        if (originalProject.hasValue("FollowUpProject") && !originalProject.getValue("FollowUpProject").isNull()) {
            followUp = originalProject.documentLinkValue("FollowUpProject");
        }
        if (followUp != null) {
            final LocalizedString message = new LocalizedString("Application", "Project $0 has already been copied. The follow-up project is $1",
                    originalProject.getDisplayName(false), application.getCaption(followUp, false));
            view.showError(message);
            return;
        }
        // dialogData only backs the dialog's fields. It holds the two dates, a "Project" link back
        // to the original and the budget rows, and it is never saved itself.
        final Document dialogData = new Document(application);

        // dates
        final DateTime lastEnd = originalProject.dateValue("ProjectEndDatePlanning");
        lastEnd.add(Calendar.DAY_OF_MONTH, 1);

        // budgets to copy
        final ValueList budgets = originalProject.collectionValue("Budgets");

        // The end date field is added empty, so the user must enter it; the OK handler rejects an
        // empty end. dialogData is brand new, so the ignored DuplicateValueException is not
        // expected here. The "Project" link is how the listener finds the original project.
        try {
            dialogData.addValue("ProjectBeginDatePlanning", new Value(Value.TYPE_DATE), false);
            dialogData.setValue("ProjectBeginDatePlanning", lastEnd);
            dialogData.addValue("ProjectEndDatePlanning", new Value(Value.TYPE_DATE), false);
            dialogData.addValue("Project", new Value(new DocumentLink(originalProject)), false);
        }
        catch (final DuplicateValueException ex) {
        }

        final View newProjectView = application.getViewManager().createView();
        newProjectView.setDocument(dialogData);
        newProjectView.setCaption(application.getCaption("Application", "Create follow-up project"));
        // Components are placed on a grid by column and row. The post-increments put each label in
        // column 0 and its field in column 1 on the same row, and then move on to the next row.
        int row = 2;
        int column = 0;
        ViewComponent component = newProjectView.createViewComponent((byte) 1, "Label_Begin", column++, row, 1, 1);
        ((LabelComponent) component).setCaption(application.getCaption("Document", "ProjectBeginDatePlanning") + ": ");
        newProjectView.install(component);
        // dynamic field (date)
        component = newProjectView.createViewComponent((byte) 3, "ProjectBeginDatePlanning", column, row++, 1, 1);
        newProjectView.install(component);
        column = 0;
        component = newProjectView.createViewComponent((byte) 1, "Label_End", column++, row, 1, 1);
        ((LabelComponent) component).setCaption(application.getCaption("Document", "ProjectEndDatePlanning") + ": ");
        newProjectView.install(component);
        // dynamic field (date)
        component = newProjectView.createViewComponent((byte) 3, "ProjectEndDatePlanning", column, row++, 1, 1);
        newProjectView.install(component);
        // space between dates and budgets

        column = 0;
        // The two blank-caption labels fill one row each and make a visible gap between the dates
        // and the budget table.
        component = newProjectView.createViewComponent((byte) 1, "Label_Space0", column, row++, 1, 1);
        ((LabelComponent) component).setCaption("  ");
        newProjectView.install(component);

        component = newProjectView.createViewComponent((byte) 1, "Label_Space1", column, row++, 1, 1);
        ((LabelComponent) component).setCaption("  ");
        newProjectView.install(component);

        // budgets
        if (budgets.size() > 0) {
            component = newProjectView.createViewComponent((byte) 1, "Label_Add", column++, row, 1, 1);
            ((LabelComponent) component).setCaption("  ");
            newProjectView.install(component);
            component = newProjectView.createViewComponent((byte) 1, "Label_Budget", column++, row, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption("Document", "Copy budget") + "  ");
            newProjectView.install(component);
            component = newProjectView.createViewComponent((byte) 1, "Label_Desc", column++, row, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption("Document", "Description"));
            newProjectView.install(component);
            component = newProjectView.createViewComponent((byte) 1, "Label_Amount", column++, row, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption("Document", "NumberItem"));
            newProjectView.install(component);
            row++;
        }
        // b is the budget's position in the original collection, not a row counter. A budget that
        // cannot be loaded leaves a gap in the field names (for example 0 and 2 but no 1) and
        // takes no grid row, because row only moves on for loaded budgets. An exception for one
        // budget is logged and the loop goes on to the next.
        for (int b = 0; b < budgets.size(); b++) {
            try {
                final DocumentLink bl = budgets.get(b).documentLinkValue();
                bl.setAccessControl(false);
                final Document budget = application.getDocument(bl);
                if (budget != null) {
                    column = 0;
                    // The tick box starts as true, so every listed budget is copied unless the
                    // user unticks it.
                    dialogData.addValue(ADD_BUDGET + b, new Value(true), false);
                    newProjectView.install(component);
                    component = newProjectView.createViewComponent((byte) 3, ADD_BUDGET + b, column++, row, 1, 1);
                    newProjectView.install(component);
                    dialogData.addValue(REF_BUDGET + b, new Value(budget.createDocumentLink()), false);
                    // The reference field gets the "Enabled" property "0", while Description and
                    // Amount stay editable; the values the user leaves in them become the new
                    // budget's description and amount.
                    dialogData.setProperty(REF_BUDGET + b, "Enabled", new Value("0"));
                    newProjectView.install(component);
                    component = newProjectView.createViewComponent((byte) 3, REF_BUDGET + b, column++, row, 1, 1);
                    newProjectView.install(component);

                    dialogData.addValue(DESC_BUDGET + b, budget.getValue("Description"), false);
                    newProjectView.install(component);
                    component = newProjectView.createViewComponent((byte) 3, DESC_BUDGET + b, column++, row, 1, 1);
                    newProjectView.install(component);
                    dialogData.addValue(AMOUNT_BUDGET + b, budget.getValue("Amount"), false);
                    newProjectView.install(component);
                    component = newProjectView.createViewComponent((byte) 3, AMOUNT_BUDGET + b, column++, row, 1,
                            1);
                    newProjectView.install(component);
                    row++;
                }
            }
            catch (final Exception ex) {
                application.log(ex);
            }
        }

        // space between budgets

        column = 0;
        // After the budget rows comes one spacer row, then two more rows are skipped, and the OK
        // button sits in column 0. Its action command "OK" is the one the listener checks for.
        component = newProjectView.createViewComponent((byte) 1, "Label_Space2", column, row++, 1, 1);
        ((LabelComponent) component).setCaption("  ");
        newProjectView.install(component);
        row += 2;
        component = newProjectView.createViewComponent((byte) 2, "OK", 0, row, 1, 1);
        ((LabelComponent) component).setCaption("OK");
        ((ButtonComponent) component).setOnAction("actionEvent:OK");
        newProjectView.install(component);
        // The listener gets the dialog's action events and acts only on the "OK" command; it reads
        // everything from the view's document, not from variables of the enclosing method.
        newProjectView.setActionListener(new ExtendedActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) throws Exception {
                final View view = (View) e.getSource();
                final Document data = view.getDocument();
                DateTime begin, end;
                if (e.getActionCommand().equals("OK")) {
                    // The checks run in order: begin must be set, then end must be set, then end
                    // must be strictly later than begin. The first check that fails shows an error
                    // and leaves the dialog open so the user can correct it.
                    if (data.getValue("ProjectBeginDatePlanning").isNull()) {
                        final LocalizedString message = new LocalizedString("Application", "Begin has to be set");
                        view.showError(message);
                        return;
                    }
                    if (data.getValue("ProjectEndDatePlanning").isNull()) {
                        final LocalizedString message = new LocalizedString("Application", "End has to be set");
                        view.showError(message);
                        return;
                    }

                    if (!data.getValue("ProjectBeginDatePlanning").isNull() && !data.getValue("ProjectEndDatePlanning").isNull()) {
                        final DateTime db = data.dateValue("ProjectBeginDatePlanning");
                        final DateTime de = data.dateValue("ProjectEndDatePlanning");
                        // compare returning zero or less is rejected, so a begin and end on the
                        // same day also gives the wrong-order error.
                        if (de.compare(db) <= 0) {
                            final LocalizedString message = new LocalizedString("Validity", "Begin and End in wrong order");
                            view.showError(message);
                            return;
                        }
                    }

                    // Resolves the original project from the link stored when the dialog was
                    // built. If it cannot be resolved nothing is created and the dialog stays
                    // open.
                    final Document project = data.followLink("Project");
                    if (project != null) {
                        begin = data.dateValue("ProjectBeginDatePlanning");
                        end = data.dateValue("ProjectEndDatePlanning");

                        final Application application = view.getApplication();
                        // create the follow-up project
                        final Document newProject = new Document(project);
                        // reset
                        newProject.collectionValue("Subprojects").clear();
                        newProject.collectionValue("Jobs").clear();
                        newProject.collectionValue("Budgets").clear();
                        newProject.collectionValue("States").clear();
                        newProject.collectionValue("Milestones").clear();
                        // These optional collections are cleared only when the original has the
                        // field, since not every project carries them.
                        if (project.hasValue("InvoiceRecipients")) {
                            newProject.collectionValue("InvoiceRecipients").clear();
                        }
                        if (project.hasValue("ModuleHeads")) {
                            newProject.collectionValue("ModuleHeads").clear();
                        }
                        if (project.hasValue("Tickets")) {
                            newProject.collectionValue("Tickets").clear();
                        }
                        if (project.hasValue("ReleaseHeads")) {
                            newProject.collectionValue("ReleaseHeads").clear();
                        }
                        if (project.hasValue("ReleaseVersions")) {
                            newProject.collectionValue("ReleaseVersions").clear();
                        }
                        if (project.hasValue("ProjectInvoicePlan")) {
                            newProject.collectionValue("ProjectInvoicePlan").clear();
                        }
                        // Offer, invoice and time totals are reset to zero, so the follow-up
                        // starts with no offered, invoiced or booked amounts.
                        newProject.setValue("CurrentOfferAmountNetto", new Value(0.0));
                        newProject.setValue("CurrentOfferAmountBrutto", new Value(0.0));
                        newProject.setValue("CurrentInvoiceAmountNetto", new Value(0.0));
                        newProject.setValue("CurrentInvoiceAmountBrutto", new Value(0.0));
                        newProject.setValue("ActualTime", new Value(0.0));
                        newProject.setValue("BilledTime", new Value(0.0));
                        newProject.setValue("TimeToCompletion", new Value(0.0));

                        // The original's dates are set here, but they are overwritten with the
                        // dialog dates after the CopyToDuplicate loop below, so the user's dates
                        // win even if that loop blanks these fields.
                        newProject.setValue("ProjectBeginDatePlanning", project.getValue("ProjectBeginDatePlanning"));
                        newProject.setValue("ProjectEndDatePlanning", project.getValue("ProjectEndDatePlanning"));
                        // reset flag
                        if (newProject.hasValue("OrderNumber")) {
                            // OrderNumber, AssessableTime, Budget and DiffPlanActualTime get empty
                            // typed values rather than zero, and each only when the copy has that
                            // field.
                            newProject.setValue("OrderNumber", new Value(Value.TYPE_STRING));
                        }
                        if (newProject.hasValue("LastActivityChangeActive")) {
                            newProject.setValue("LastActivityChangeActive", new Value((byte) 5));
                        }
                        if (newProject.hasValue("AssessableTime")) {
                            newProject.setValue("AssessableTime", new Value(Value.TYPE_DOUBLE));
                        }
                        if (newProject.hasValue("Budget")) {
                            newProject.setValue("Budget", new Value(Value.TYPE_DOUBLE));
                        }
                        if (newProject.hasValue("DiffPlanActualTime")) {
                            newProject.setValue("DiffPlanActualTime", new Value(Value.TYPE_DOUBLE));
                        }
                        // A field is blanked with an empty string only when its template sets
                        // CopyToDuplicate and that property is false; fields without the property
                        // keep their values. This runs after the resets above, so it can also
                        // blank fields set there.
                        for (int s = 0; s < newProject.size(); s++) {
                            final DocumentField field = newProject.getField(s);
                            if (field.getProperty("CopyToDuplicate") != null && !field.getProperty("CopyToDuplicate").booleanValue()) {
                                newProject.getValue(s).setValue(new Value(""));
                            }
                        }
                        // OriginalProject, when present, links the follow-up back to its source
                        // project.
                        if (newProject.hasValue("OriginalProject")) {
                            newProject.setValue("OriginalProject", project.createDocumentLink());
                        }

                        newProject.setValue("ProjectBeginDatePlanning", begin);
                        newProject.setValue("ProjectEndDatePlanning", end);
                        if (project.hasValue("ContractorProject")) {
                            newProject.setValue("ContractorProject", project.getValue("ContractorProject"));
                        }

                        // Datastore actions are switched off for generateAccessGroups and the
                        // save, then switched back on. A DatastoreException also switches them
                        // back on and returns, so a failed save stops before any budgets, jobs or
                        // subprojects are made and the dialog stays open. An ApplicationException
                        // is only logged, and the steps below still run.
                        application.getDatastore("Default").activateActions(false);
                        try {
                            // Access groups are generated against the ParentProject link taken
                            // over from the original.
                            new Project(newProject).generateAccessGroups(null, newProject.documentLinkValue("ParentProject"), false);
                            newProject.save(true);
                        }
                        catch (final DatastoreException ex) {
                            application.log(ex);
                            application.getDatastore("Default").activateActions(true);
                            return;
                        }
                        catch (final ApplicationException ex) {
                            application.log(ex);
                        }
                        application.getDatastore("Default").activateActions(true);

                        // now create the selected budgets
                        for (int d = 0; d < data.size(); d++) {
                            final String name = data.getField(d).getName();
                            if (name.startsWith(ADD_BUDGET) && data.booleanValue(name)) {
                                final String temp = name.substring(ADD_BUDGET.length());
                                final int index = new Value(temp).intValue();
                                if (index > -1) {
                                    try {
                                        final DocumentLink bl = data.documentLinkValue(REF_BUDGET + index);
                                        bl.setAccessControl(false);
                                        final Document budget = application.getDocument(bl);
                                        if (budget != null) {
                                            // Each new budget points at the new project and takes
                                            // the description and amount as they stand in the
                                            // dialog. SellingPrice (when present) and
                                            // InvoiceHeader are emptied and CashUp is set to
                                            // false, so no invoice link is carried over.
                                            final Document newBudget = new Document(budget);
                                            if (newBudget.hasValue("SellingPrice")) {
                                                newBudget.setValue("SellingPrice", new Value(Value.TYPE_DOUBLE));
                                            }
                                            newBudget.setValue("Project", newProject.createDocumentLink());
                                            newBudget.setValue("Description", data.getValue(DESC_BUDGET + index));
                                            newBudget.setValue("Amount", data.getValue(AMOUNT_BUDGET + index));
                                            newBudget.setValue("InvoiceHeader", new Value(Value.TYPE_DOCUMENT_LINK));
                                            newBudget.setValue("CashUp", new Value(false));
                                            newBudget.save(true, false);
                                        }
                                    }
                                    catch (final Exception ex) {
                                        application.log(ex);
                                    }
                                }
                            }
                        }
                        // oldJobNewJob maps each original job's link to its copy, and
                        // newlyCreatedProjects holds the "Project" values of the copies. Both are
                        // passed through every recursive call, so all levels share them. The top
                        // copy's value goes in first, so a subproject with that same value is not
                        // copied again.
                        final Hashtable<DocumentLink, Document> oldJobNewJob = new Hashtable<DocumentLink, Document>();
                        final Set<String> newlyCreatedProjects = new HashSet<String>();
                        newlyCreatedProjects.add(newProject.stringValue("Project"));
                        // A single computation cache is shared by every recursive call for
                        // recomputing the parent copies.
                        final ComputationCache computationCache = ComputationCache.getInstance(application);

                        copyReferencingDocuments(project, newProject, newProject, oldJobNewJob, newlyCreatedProjects, computationCache);

                        // The dialog closes only after all copies are made. The new project is
                        // then reloaded before it is shown.
                        application.close(view);

                        newProject.reload();
                        application.show(newProject);

                        // set the link to the follow-up project
                        if (project.hasValue("FollowUpProject")) {
                            // Setting this link on the original is what makes a later attempt on
                            // the same project stop at the check at the top.
                            project.setValue("FollowUpProject", newProject.createDocumentLink());
                        }

                        project.save(true, false);

                        // Only a state value that does not begin with "Closed" is changed, so a
                        // project already in such a state keeps it.
                        if (!project.stringValue("Active").startsWith("Closed")) {
                            // close the original project
                            ProjectUtils.changeState(project, ProjectActivity.CLOSED_LIVE, null);
                        }
                    }
                }
            }
        });
        application.showView(newProjectView);
    }

    /**
     * Copies project's jobs into copy, gives copied jobs of one process a shared process id, and
     * then recurses into each subproject. project is the original at this level, copy is its new
     * counterpart, and topProject is the top follow-up whose planned dates every copied job and
     * subproject receives. The depth follows the subproject tree, and newlyCreatedProjects stops a
     * subproject from being copied twice.
     */
    private static void copyReferencingDocuments(final Document project, Document topProject, final Document copy, final Hashtable<DocumentLink, Document> oldJobNewJob,
            final Set newlyCreatedProjects, final ComputationCache computationCache) {
        final Application application = project.getApplication();
        final Project projectUtil = new Project(project);
        // get all jobs of the (sub)project
        final CollectionDocument jobs = projectUtil.getJobs(false, false);

        // original jobs grouped by their process id
        final Hashtable jobsOfProcess = new Hashtable();

        // copy jobs and add them to the follow-up project
        for (int j = 0; j < jobs.getDocumentCount(); j++) {
            // Each job copy is moved to copy, its times are reset to zero, Closed is emptied,
            // Successors (which name original jobs) are cleared, and OriginalJob points back to
            // the source job.
            final Document job = jobs.getDocument(j);
            final Document newJob = new Document(job);
            // copy to the new project
            newJob.setValue("Project", new Value(new DocumentLink(copy)));

            // reset the times and plan the job to the new project's dates
            newJob.setValue("ActualTime", new Value(0.0));
            newJob.setValue("AssessableTime", new Value(0.0));
            newJob.setValue("BilledTime", new Value(0.0));
            newJob.setValue("TimeToCompletion", new Value(0.0));
            newJob.setValue("Closed", new Value(""));
            if (newJob.hasValue("Successors")) {
                newJob.collectionValue("Successors").clear();
            }
            if (newJob.hasValue("OriginalJob")) {
                newJob.setValue("OriginalJob", job.createDocumentLink());
            }
            // Every copied job is planned over the whole follow-up range taken from topProject,
            // not over its own original span.
            newJob.setValue("BeginDatePlanning", topProject.getValue("ProjectBeginDatePlanning"));
            newJob.setValue("EndDatePlanning", topProject.getValue("ProjectEndDatePlanning"));

            // Saves with datastore actions off. Failures are only logged, so a job whose save
            // failed is still put in oldJobNewJob and in copy's Jobs collection.
            application.getDatastore("Default").activateActions(false);
            try {
                new Job(newJob).createRights(true);
                newJob.save(true);
            }
            catch (final DatastoreException ex) {
                application.log(ex);
            }
            catch (final ApplicationException ex) {
                application.log(ex);
            }
            application.getDatastore("Default").activateActions(true);
            oldJobNewJob.put(new DocumentLink(job), newJob);

            // remember the job under its process id - jobs are linked later
            String processId = "";
            if (!job.getValue("ProcessId").isNull()) {
                processId = job.stringValue("ProcessId");
                if (!jobsOfProcess.containsKey(processId)) {
                    final Vector vector = new Vector();
                    vector.addElement(job);
                    jobsOfProcess.put(processId, vector);
                }
                else {
                    // extend the vector of the process
                    final Vector vector = (Vector) jobsOfProcess.get(processId);
                    vector.addElement(job);
                    jobsOfProcess.put(processId, vector);
                }
            }
            // add to the follow-up project collection
            copy.collectionValue("Jobs").add(new Value(new DocumentLink(newJob)));
        }

        // link the copied jobs
        final Enumeration processKeys = jobsOfProcess.keys();
        while (processKeys.hasMoreElements()) {
            final String processKey = (String) processKeys.nextElement();
            final Vector jobVector = (Vector) jobsOfProcess.get(processKey);
            // more than one job in the process?
            if (jobVector.size() > 1) {
                final Document oldJob = (Document) jobVector.elementAt(0);
                final DocumentLink oldJobLink = new DocumentLink(oldJob);
                Document newerJob = null;
                if (oldJobNewJob.containsKey(oldJobLink)) {
                    newerJob = oldJobNewJob.get(oldJobLink);
                }
                String newProcessId = "";
                if (newerJob != null && !newerJob.getValue("ProcessId").isNull()) {
                    newProcessId = newerJob.stringValue("ProcessId");
                }
                for (int i = 1; i < jobVector.size(); i++) {
                    final Document oldJob2 = (Document) jobVector.elementAt(i);
                    final DocumentLink oldJobLink2 = new DocumentLink(oldJob2);
                    Document newerJob2 = null;
                    if (oldJobNewJob.containsKey(oldJobLink2)) {
                        newerJob2 = oldJobNewJob.get(oldJobLink2);
                    }
                    if (newerJob2 != null) {
                        // give the copied job the process id of the first copied job
                        application.getDatastore("Default").activateActions(false);
                        try {
                            new Job(newerJob).createRights(true);
                            newerJob2.setValue("ProcessId", new Value(newProcessId));
                            newerJob2.save(true);
                        }
                        catch (final DatastoreException ex) {
                            application.log(ex);
                        }
                        catch (final ApplicationException ex) {
                            application.log(ex);
                        }
                        application.getDatastore("Default").activateActions(true);
                    }
                }
            }

        }

        // copy the sub projects
        final CollectionDocument subProjects = projectUtil.getSubprojects(false, false);
        // Each subproject is copied only when its "Project" value is not yet in
        // newlyCreatedProjects. Its copy is cleared like the top copy, gets copy as ParentProject
        // and topProject as TopProject, and takes the top project's planned dates.
        for (int i = 0; i < subProjects.getDocumentCount(); i++) {
            final Document subProject = subProjects.getDocument(i);
            // only copy the sub project if a project was not yet created
            if (!newlyCreatedProjects.contains(subProject.stringValue("Project"))) {
                final Document newSubProject = new Document(subProject);

                // empty collections
                newSubProject.collectionValue("Subprojects").clear();
                newSubProject.collectionValue("Jobs").clear();
                newSubProject.collectionValue("Budgets").clear();
                newSubProject.collectionValue("States").clear();
                newSubProject.collectionValue("Milestones").clear();
                // These checks look at the current original project, not at the subproject being
                // copied.
                if (project.hasValue("InvoiceRecipients")) {
                    newSubProject.collectionValue("InvoiceRecipients").clear();
                }
                if (project.hasValue("ModuleHeads")) {
                    newSubProject.collectionValue("ModuleHeads").clear();
                }
                if (project.hasValue("Tickets")) {
                    newSubProject.collectionValue("Tickets").clear();
                }
                if (project.hasValue("ReleaseHeads")) {
                    newSubProject.collectionValue("ReleaseHeads").clear();
                }
                if (project.hasValue("ReleaseVersions")) {
                    newSubProject.collectionValue("ReleaseVersions").clear();
                }
                if (project.hasValue("ProjectInvoicePlan")) {
                    newSubProject.collectionValue("ProjectInvoicePlan").clear();
                }
                newSubProject.setValue("ParentProject", new Value(new Value(new DocumentLink(copy))));
                newSubProject.setValue("TopProject", new Value(new DocumentLink(topProject)));
                newSubProject.setValue("CurrentOfferAmountNetto", new Value(0.0));
                newSubProject.setValue("CurrentOfferAmountBrutto", new Value(0.0));
                newSubProject.setValue("CurrentInvoiceAmountNetto", new Value(0.0));
                newSubProject.setValue("CurrentInvoiceAmountBrutto", new Value(0.0));
                newSubProject.setValue("ActualTime", new Value(0.0));
                newSubProject.setValue("BilledTime", new Value(0.0));
                newSubProject.setValue("TimeToCompletion", new Value(0.0));
                newSubProject.setValue("ProjectBeginDatePlanning", topProject.getValue("ProjectBeginDatePlanning"));
                newSubProject.setValue("ProjectEndDatePlanning", topProject.getValue("ProjectEndDatePlanning"));
                try {
                    application.getDatastore("Default").activateActions(false);
                    new Project(newSubProject).generateAccessGroups(null, newSubProject.documentLinkValue("ParentProject"), false);
                    newSubProject.save(true);
                    // The value is added to newlyCreatedProjects only after the save succeeds; on
                    // failure it is logged and the recursion still runs.
                    newlyCreatedProjects.add(newSubProject.stringValue("Project"));
                }
                catch (final DatastoreException ex) {
                    application.log(ex);
                }
                catch (final ApplicationException ex) {
                    application.log(ex);
                }
                application.getDatastore("Default").activateActions(true);

                // The recursion runs after the subproject copy has been saved, with that copy as
                // the new parent for its jobs and subprojects.
                copyReferencingDocuments(subProject, topProject, newSubProject, oldJobNewJob, newlyCreatedProjects, computationCache);

                // add to the follow-up project
                copy.collectionValue("Subprojects").add(new Value(new DocumentLink(newSubProject)));

                // copy is saved and recomputed through hasChanged with the shared cache once for
                // each subproject copied, so a parent with three copied subprojects is saved and
                // recomputed three times.
                try {
                    application.getDatastore("Default").activateActions(false);
                    // save the copy and recompute it
                    copy.save(true);
                    final Project projectUtilCopy = new Project(copy);
                    projectUtilCopy.hasChanged(true, computationCache, true, true);
                }
                catch (final DatastoreException ex) {
                    application.log(ex);
                }
                catch (final ApplicationException ex) {
                    application.log(ex);
                }
                application.getDatastore("Default").activateActions(true);
            }
        }

    }
}
