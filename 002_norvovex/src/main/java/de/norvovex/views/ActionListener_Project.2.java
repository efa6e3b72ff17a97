package de.norvovex.views;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;
import de.norvovex.charts.projectCharts.ICDProjectPlan;
import de.norvovex.charts.projectCharts.ProjectDocumentationRTF;
import de.norvovex.modules.hoai.HOAIModule;
import de.norvovex.modules.hoai.HOAIUtils;
import de.norvovex.modules.hoai.StateCreationView;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.ProjectTemplate;
import de.norvovex.util.ProjectTopDownPlanning;
import de.norvovex.views.occupation.EditDocumentwiseOccupationsView;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

// Action handlers for project documents: creating related documents, queries,
// planning, cost units and templates.
public class ActionListener_Project extends AbstractFrontendListener {

    public void createProcess(ActionEvent actionEvent, View view) throws Exception {

        if (!checkSaved(view)) {
            return;
        }

        Document doc = view.getDocument();

        Application app = doc.getApplication();

        // The project must be saved first, so the new process is created from a stored document.
        Document process = doc.createNew("Processes");

        process.setChangeState(ChangeState.New);

        app.show(process);
    }
    
    /**
     * A project that was never saved is refused, because the change request must link to an
     * existing project.
     */
    public void createChangeRequest(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        Document doc = view.getDocument();
        Application app = doc.getApplication();
        Document doc2 = app.createDocument("ChangeRequest");
        doc2.setValue("Project", new Value(new DocumentLink(doc)));
        doc2.setChangeState(ChangeState.New);
        app.show(doc2);
    }

    /**
     * Jobs whose project has an active state listed among the workflow's closed states keep their
     * target time. Only jobs of still-open projects get the estimate copied.
     */
    public void copyEstimatedTimeToTargetTime(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }
        Document projectDocument = view.getDocument();
        Application application = projectDocument.getApplication();
        ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig) application.getComponentOfType(ProjectWorkflowConfig.class);
        Collection closedStates = projectWorkflowConfig.getClosedStates();
        Project project = new Project(projectDocument);
        CollectionDocument jobCollectionDocument = project.getJobs(true, false);
        for (Iterator iterator = jobCollectionDocument.iterator(); iterator.hasNext();) {
            Document jobDocument = (Document) iterator.next();
            Job job = new Job(jobDocument);
            de.norvovex.pmkernel.Project projectActivity = job.getProject();
            if (!closedStates.contains(new Value(projectActivity.getActive()))) {
                JobUtils.copyEstimatedTimeToTargetTime(jobDocument);
            }
        }
    }
    
    public void multiplyJobTimes(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        
        Document project = view.getDocument();
        Application app = project.getApplication();
        
        // The dialog starts at 1.0, the factor that leaves every estimate unchanged. Confirming it
        // calls multiplyJobTimes_OK.
        ViewDialog viewDialog = new ViewDialog(
                app.getCaption("Please enter the modification factor:"),
                "actionEvent:MultiplyJobTimes_OK",
                new Value(1d),
                false);
        view.showDialog(viewDialog);
    }
    
    /**
     * Scales EstimatedTime of every job of the project by the confirmed factor. For example, 1.5
     * turns 8 into 12. Factors of zero or below are rejected with an error dialog, so no estimate
     * can become zero or negative.
     */
    public void multiplyJobTimes_OK(ActionEvent actionEvent, View view) throws Exception {
        Document project = view.getDocument();
        Application app = project.getApplication();
        // The dialog may have stayed open a while, so the project is reloaded before its jobs are
        // read.
        project.reload();
        
        double factor = view.getDialogValue().doubleValue();
        
        if (factor > 0) {
            Project projectUtil = new Project(project);
            CollectionDocument colDoc = projectUtil.getJobs(true, false);
            
            // Datastore actions stay off while the jobs are saved one by one. They are turned back
            // on before hasChanged runs the recomputation once for the whole project.
            project.getDatastore().activateActions(false);
            
            for (int i = 0; i < colDoc.getDocumentCount(); i++) {
                Document job = colDoc.getDocument(i);
                job.setValue("EstimatedTime", factor * job.doubleValue("EstimatedTime"));
                
                // Each save is caught and logged on its own, so one failing job does not stop the
                // remaining jobs from being scaled.
                try {
                    job.save(true);
                }
                catch (Exception e) {
                    app.log(e);
                }
            }

            project.getDatastore().activateActions(true);
            
            Projectile projectileCmp = (Projectile) app.getComponentOfType(Projectile.class);
            
            // A fresh Project wrapper is built so hasChanged sees the state after all the job
            // saves.
            projectUtil = new Project(project);
            projectUtil.hasChanged(true, projectileCmp.getComputationCache(), true, false);
        }
        else {
            ViewDialog viewDialog = new ViewDialog((byte) 2, app.getCaption("Error", "Not allowed factor: <= 0"), null);
            view.showDialog(viewDialog);
        }
    }

    public void iCDProjectPlan(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        Document projectDocument = view.getDocument();
        ICDProjectPlan.drawPlan(projectDocument);
    }

    public void getProjectSalesPromotions(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        Document doc = view.getDocument();
        Application app = doc.getApplication();

        Query q = new Query();

        q.setDocumentType("SalesPromotionHeader");
        // Selects sales promotions whose Project link points at this project.
        q.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(doc))));

        CollectionDocument actions = app.performQuery(q);
        actions.setValue("Name", app.getCaption("SalesPromotions for") + " " + doc);

        app.show(actions);
    }

    public void createProjectSalesPromotion(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        Document doc = view.getDocument();
        Application app = doc.getApplication();

        Document action = app.createDocument("SalesPromotionHeader");

        action.setValue("Project", new Value(new DocumentLink(doc)));
        // Customer and Contact are copied only when set, so empty project values never overwrite
        // the new document's defaults.
        if (!doc.getValue("Customer").isNull()) {
            action.setValue("Customer", doc.getValue("Customer"));
        }
        if (!doc.getValue("Contact").isNull()) {
            action.setValue("Contact", doc.getValue("Contact"));
        }

        action.setChangeState(ChangeState.New);

        app.show(action);
    }

    /**
     * A project has at most one cost center shown here. The first found is opened, and only when
     * none exists is a new one created and linked to the project.
     */
    public void createProjectCostCenter(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }

        Document doc = view.getDocument();
        Application app = doc.getApplication();

        Query q = new Query();

        q.setDocumentType("ProjectCostCenter");
        q.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(doc))));

        CollectionDocument actions = app.performQuery(q);

        Document action = null;
        if (actions.getDocumentCount() != 0) {
            action = actions.getDocument(0);
        } else {
            action = app.createDocument("ProjectCostCenter");

            action.setValue("Project", new Value(new DocumentLink(doc)));

            action.setChangeState(ChangeState.New);
        }
        app.show(action);
    }

    public void getProjectwiseOccupations(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }

        Document doc = view.getDocument();
        Application app = doc.getApplication();

        Query query = new Query();

        query.setDocumentType("ProjectwiseOccupation");

        CollectionDocument subprojects = null;
        Project projectUtil = new Project(doc);
        subprojects = projectUtil.getSubprojects(true);

        if (subprojects != null) {
            int size = subprojects.getDocumentCount();

            // There is one expression per subproject, and the last slot holds the project itself.
            // For example, 3 subprojects give 4 expressions.
            QueryExpression[] expressions = new QueryExpression[size + 1];

            for (int i = 0; i < size; i++) {
                Document subDoc = (Document) subprojects.getDocument(i);
                expressions[i] = new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(subDoc)));
            }

            expressions[size] = new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(doc)));

            // The per-project expressions are combined into one query expression, so the result
            // covers the project and all of its subprojects.
            query.addQueryExpression(new QueryExpression(false, expressions));

        } else {
            // When no subproject collection is returned, only entries of this project are queried.
            query.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(doc))));
        }

        Sorting sorting = new Sorting();
        sorting.sort("Project", true);
        sorting.sort("Occupation", true);

        query.setSorting(sorting);

        CollectionDocument actions = app.performQuery(query);
        actions.setValue("Name", app.getCaption("ProjectwiseOccupations for") + " " + doc);

        app.show(actions);
    }

    public void getProjectwiseExternalPrices(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        Document doc = view.getDocument();
        Application app = doc.getApplication();

        Query query = new Query();

        query.setDocumentType("ProjectwiseExternalPrice");

        CollectionDocument subprojects = null;
        Project projectUtil = new Project(doc);
        subprojects = projectUtil.getSubprojects(true);

        if (subprojects != null) {
            int size = subprojects.getDocumentCount();

            // Same layout as for occupations: the subprojects first, then the project in the last
            // slot.
            QueryExpression[] expressions = new QueryExpression[size + 1];

            for (int i = 0; i < size; i++) {
                Document subDoc = (Document) subprojects.getDocument(i);
                expressions[i] = new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(subDoc)));
            }

            expressions[size] = new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(doc)));

            query.addQueryExpression(new QueryExpression(false, expressions));

        } else {
            query.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(doc))));
        }

        Sorting sorting = new Sorting();
        sorting.sort("Project", true);
        sorting.sort("Employee", true);

        query.setSorting(sorting);

        CollectionDocument actions = app.performQuery(query);
        actions.setValue("Name", app.getCaption("ProjectwiseExternalPrices for") + " " + doc);

        app.show(actions);
    }
    
    public void close(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }
        Document document = view.getDocument();

        ProjectUtils.changeState(document, ProjectActivity.CLOSED_LIVE, view);
    }

    public void showStateCreationView(
            ActionEvent actionEvent, View view) throws Exception {

        if (!checkSaved(view)) {
            return;
        }

        Application application = view.getApplication();

        Document projectDocument = view.getDocument();
        Project projectUtil = new Project(projectDocument);

        ValueList projects = new ValueList();

        // The state creation view gets all subprojects plus the project itself.
        CollectionDocument projectDocuments = projectUtil.getSubprojects(true, false);
        projectDocuments.addDocument(projectDocument);

        // With the HOAI module present, scope-of-service projects are left out of the list.
        if (application.hasModule(HOAIModule.MODULE_NAME)) {
            for (Iterator iterator = projectDocuments.iterator(); iterator.hasNext();) {
                Document currentProjectDocument = (Document) iterator.next();
                if (!HOAIUtils.isScopeOfServiceProject(
                        application,
                        currentProjectDocument)) {

                    projects.add(currentProjectDocument.createDocumentLink());
                }
            }
        } else {
            for (Iterator iterator = projectDocuments.iterator(); iterator.hasNext();) {
                Document currentProjectDocument = (Document) iterator.next();
                projects.add(currentProjectDocument.createDocumentLink());
            }
        }

        application.showView(new StateCreationView(application, projects));
    }

    public void recalculate(ActionEvent actionEvent, View view) throws Exception {
        Document doc = view.getDocument();
        Application app = doc.getApplication();

        DocumentTemplate template = app.getTemplate("Default", "Project");
        // The missing-property check must come first, because booleanValue is only called when
        // RecalculateSubProjects is set on the default Project template.
        if (template.getProperty("RecalculateSubProjects") != null && template.getProperty("RecalculateSubProjects").booleanValue()) {
            ProjectUtils.recalculate(doc, true);
        } else {
            ProjectUtils.recalculate(doc);
        }
        // Redisplay shows the recalculated values in the open view.
        view.redisplay();
    }

    public void createProjectTemplate(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }
        Document doc = view.getDocument();
        Application app = doc.getApplication();

        view.showDialog(new ViewDialog(
                app.getCaption("System", "Please specify filename:"),
                "actionEvent:CreateProjectTemplate_FileSpecified",
                new Value(doc.getDisplayName())));
    }

    /**
     * Second step of createProjectTemplate, run with the file name typed into the dialog.
     */
    public void createProjectTemplate_FileSpecified(ActionEvent actionEvent, View view) throws Exception {
        Document doc = view.getDocument();
        Application app = doc.getApplication();

        String fname = view.getDialogValue().stringValue();
        // The title travels inside a ':'-separated action command when an overwrite is confirmed.
        // Its colons become '_' so it stays a single token for overwriteTemplateYes.
        String title = fname.replaceAll(":", "_");

        if (fname == null || (fname.length() == 0)) {
            view.showDialog(new ViewDialog((byte) 2, app.getCaption("System", "Invalid Filename"), null));
        } else {
            ProjectTemplate tempalte = new ProjectTemplate(doc);
            // The extension is added before purifying, so the final name is cleaned as a whole.
            // templateHandling then resolves it to the path that is checked and written.
            fname = StringUtils.purifyFileName(fname + ".projectTemplate");
            fname = ProjectTemplate.templateHandling(app, fname)[0];
            File tempFile = new File(fname);

            // An existing template is never overwritten silently. The yes button carries the file
            // name and title in its action command.
            if (tempFile.exists()) {
                String text = app.getCaption("Application", "There is already a template using this name. Do you want to overwrite it?");
                String[] args = new String[2];
                args[0] = "actionEvent:OverwriteTemplateYes:" + fname + ":" + title;
                args[1] = "";

                view.showDialog(new ViewDialog(
                        (byte) 4,
                        text, null, args, ViewDialog.yesNoCaptions(app)));
            } else {
                tempalte.format(fname, title);
            }
        }
    }

    /**
     * Reads the file name and the display name back from the ':'-separated command built when an
     * overwrite was confirmed. The leading token is skipped. Missing tokens leave the matching
     * name null.
     */
    private void overwriteTemplateYes(String actionCommand, View view) throws IOException, ApplicationException {
        String fileName = null;
        String displayName = null;

        StringTokenizer tokens = new StringTokenizer(actionCommand, ":");
        if (tokens.hasMoreTokens()) {
            tokens.nextToken();
        }
        if (tokens.hasMoreTokens()) {
            fileName = tokens.nextToken();
        }
        if (tokens.hasMoreTokens()) {
            displayName = tokens.nextToken();
        }

        ProjectTemplate tempalte = new ProjectTemplate(view.getDocument());
        tempalte.format(fileName, displayName);
    }

    /**
     * Copies ToolingDatas into ToolingDatas2 only when the document has both fields. It saves only
     * if the copy changed the document. Save failures are logged, not thrown.
     */
    private void copyToolingDatas(View view) {
        Document doc = view.getDocument();
        Application app = view.getApplication();
        if (doc.hasValue("ToolingDatas2") && doc.hasValue("ToolingDatas")) {
            doc.setValue("ToolingDatas2", doc.getValue("ToolingDatas"));
            if (doc.getChangeState() == ChangeState.NeedUpdate) {
                try {
                    doc.save(false);
                } catch (DatastoreException e) {
                    app.log(e);
                } catch (ApplicationException e) {
                    app.log(e);
                }
            }
        }
    }

    /**
     * Needs a saved project and passes checkMsProject first. Otherwise no timing document is
     * created.
     */
    public void makeProjectTiming(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }
        if (!checkMsProject(view)) {
            return;
        }
        Document doc = view.getDocument();
        Application app = doc.getApplication();

        Document projectTiming = app.createDocument("ProjectTiming");

        // The new document's string form names a collection private to this timing document. It is
        // cleared before being filled, so no entries from an earlier use remain.
        String collection = projectTiming.toString();

        Project projectUtil = new Project(doc);
        CollectionDocument jobs = projectUtil.getJobs(true, true);

        ValueList temp = app.getCollectionManager().getCollection(collection);
        temp.clear();
        temp.add(jobs.collectionValue("Entries"), false);

        // Both job pickers choose from the same list: this project's jobs.
        projectTiming.setProperty("JobA", "Collection", new Value(collection));
        projectTiming.setProperty("JobB", "Collection", new Value(collection));
        // The project is fixed to the current one, so its field is hidden and cannot be edited.
        projectTiming.setProperty("Project", "Visible", new Value(false));
        projectTiming.setProperty("Project", "Enable", new Value(false));

        projectTiming.setValue("Project", new Value(new DocumentLink(doc)));
        projectTiming.setChangeState(ChangeState.New);

        app.show(projectTiming);
    }
    
    public void makeProjectwiseOccupation(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }

        Document document = view.getDocument();
        Application application = document.getApplication();

        Query q = new Query();
        q.setDocumentType("Occupation");

        q.add(Query.exp("ActiveOccupation", "=", new Value(true)));

        Sorting sorting = new Sorting();
        sorting.sort("Occupation", true);
        q.setSorting(sorting);

        CollectionDocument occupations = application.performQuery(q);

        // The list only drives the generate action, so saving is switched off.
        occupations.setProperty("ShowSave", new Value("0"));
        occupations.setType("ProjectwiseOccupationGenerator");
        occupations.setProperty("Entries", "Action_GenerateProjectwiseOccupation",
                new Value("actionEvent:GenerateProjectwiseOccupation"));
        occupations.setValue("Name", new Value(document.getDisplayName()));
        // The generate action reads the target project from the application data under
        // CurrentProject, not from the generated list.
        application.putData("CurrentProject", new DocumentLink(document));

        occupations.setProperty("Name", "Enabled", new Value(false));
        occupations.setProperty("Entries", "ShowListTag", new Value(false));

        BorderView temp = new BorderView(application, new Gui5Ref("ProjectwiseOccupationGenerator", document));
        temp.setDocument(occupations);
        temp.install((byte) 0, true, false);

        application.show(temp);
    }
    
    public void editProjectwiseOccupations(ActionEvent actionEvent, View view){
        
        if (!checkSaved(view)) {
            return;
        }
        
        Document projectDoc = view.getDocument();
        // The flag selects the external variant. editProjectwiseOccupationsInternal passes false.
        EditDocumentwiseOccupationsView editDocumentwiseOccupationsView = new EditDocumentwiseOccupationsView(projectDoc, true);
        editDocumentwiseOccupationsView.setup();
        projectDoc.getApplication().show(editDocumentwiseOccupationsView);
    }
    
    public void editProjectwiseOccupationsInternal(ActionEvent actionEvent, View view){
        
        if (!checkSaved(view)) {
            return;
        }
        Document projectDoc = view.getDocument();
        EditDocumentwiseOccupationsView editDocumentwiseOccupationsView = new EditDocumentwiseOccupationsView(projectDoc, false);
        editDocumentwiseOccupationsView.setup();
        projectDoc.getApplication().show(editDocumentwiseOccupationsView);
    }
    
    public void makeProjectwiseExternalPrice(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }

        Document document = view.getDocument();
        Application application = document.getApplication();

        Sorting sorting = new Sorting();
        sorting.sort("Name", true);
        sorting.sort("FirstName", true);
        // Lists the project team members, so external prices can be generated for them.
        ValueList team = document.collectionValue("ProjectTeam");
        CollectionDocument members = new CollectionDocument(application);

        members.setProperty("ShowSave", new Value("0"));
        for (int i = 0; i < team.size(); i++) {
            DocumentLink empLink = (DocumentLink) team.get(i).documentLinkValue();
            // Access control is off for this lookup, so every member can be listed. A member whose
            // document still cannot be read is skipped.
            empLink.setAccessControl(false);

            Document employeeDoc = null;
            try {
                employeeDoc = application.getDocument(empLink);
            } catch (AccessException ex) {
            } catch (DatastoreException ex) {
                application.log(ex);
            }

            // Members that could not be loaded are left out, so the list may be shorter than the
            // team.
            if (employeeDoc != null) {
                members.addDocument(employeeDoc);
            }
        }
        
        members.setType("ProjectwiseExternalPriceGenerator");
        members.setProperty("Entries", "Action_GenerateProjectwiseExternalPrice", new Value("actionEvent:GenerateProjectwiseExtermnalPrice"));
        members.setValue("Name", new Value(document.getDisplayName()));
        // Same hand-over as for occupations: the generate action takes the project from
        // CurrentProject.
        application.putData("CurrentProject", new DocumentLink(document));

        members.setProperty("Name", "Enabled", new Value(false));
        members.setProperty("Entries", "ShowListTag", new Value(false));

        BorderView temp = new BorderView(application);
        temp.setDocument(members);

        temp.install((byte) 0, true, false);

        application.show(temp);
    }
    
    public void documentation(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }

        Document projectDocument = view.getDocument();

        ProjectDocumentationRTF.drawDocumentation(view, projectDocument);
    }
    
    /**
     * Cost units are created only when the KHK customization exists and has both UseFeature and
     * CreateCostUnit set. Every other case shows the feature-not-included message. Only projects
     * without a parent project get one.
     */
    public void makeCostUnit(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }

        Document projectDocument = view.getDocument();
        Application application = projectDocument.getApplication();

        Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
        Document customizingDoc = projectile.getCustomization("KHK");

        if (customizingDoc != null) {
            if (customizingDoc.hasValue("UseFeature") && customizingDoc.booleanValue("UseFeature")) {
                if (customizingDoc.hasValue("CreateCostUnit") && customizingDoc.booleanValue("CreateCostUnit")) {
                    if (projectDocument.getValue("ParentProject").isNull()) {
                        Project projectUtil = new Project(projectDocument);
                        try {
                            projectUtil.setNewCostUnit();
                        } catch (DuplicateValueException ex) {
                            view.showDialog(new ViewDialog((byte) 1, application.getCaption("Project already has a CostUnit: ") + projectDocument.stringValue("CostUnit"), ""));
                        } catch (Exception ex) {
                            application.log(ex);
                            view.showDialog(new ViewDialog((byte) 1, application.getCaption("Unable to generate new CostUnit"), ""));
                        }
                    } else {
                        view.showDialog(new ViewDialog((byte) 1, application.getCaption("Only Topprojects can have CostUnits"), ""));
                    }
                } else {
                    view.showDialog(new ViewDialog((byte) 1, application.getCaption("Your Version doesn't include this feature"), ""));
                }
            } else {
                view.showDialog(new ViewDialog((byte) 1, application.getCaption("Your Version doesn't include this feature"), ""));
            }
        } else {
            view.showDialog(new ViewDialog((byte) 1, application.getCaption("Your Version doesn't include this feature"), ""));
        }
    }
    
    /**
     * Gives a top-level project a cost unit from its auto-number sequence. If the project already
     * has a non-empty cost unit, or has a parent project, it is left unchanged.
     */
    public void makeSimpleCostUnit(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }

        Document projectDocument = view.getDocument();
        Application application = projectDocument.getApplication();

        // Reloaded first, so the already-has-a-cost-unit check sees the stored value and not an
        // unsaved edit.
        projectDocument.reload();

        if (!projectDocument.getValue("CostUnit").isNull() && !projectDocument.stringValue("CostUnit").equals("")) {
            view.showDialog(new ViewDialog((byte) 1,
                    application.getCaption("System", "Project already has a cost unit"), null));
            return;
        }
        
        if (projectDocument.getValue("ParentProject").isNull()) {

            Project projectUtil = new Project(projectDocument);
            String costUnit = "";
            try {
                // autoNumber writes the new number into the field. It is read back here, because
                // the value compared below and saved later is taken from that field.
                projectDocument.autoNumber("CostUnit");
                costUnit = projectDocument.stringValue("CostUnit");
            } catch (NumberExceededException ex) {
                application.log(ex);
                view.showDialog(new ViewDialog((byte) 1, application.getCaption("Unable to generate new CostUnit"), ""));
                return;
            } catch (AutoNumberException ex) {
                application.log(ex);
                view.showDialog(new ViewDialog((byte) 1, application.getCaption("Unable to generate new CostUnit"), ""));
                return;
            } catch (DatastoreException ex) {
            }

            // A second copy of the project is reloaded with notifications off. It holds the stored
            // cost unit for the comparison and does not trigger listeners.
            Document oldProject = new Document(projectDocument, true, false);
            oldProject.setNotifyOn(false);
            try {
                oldProject.reload();
            } catch (DatastoreException ex) {
                application.log(ex);
                return;
            }

            // Priority is reset only for a project whose state is not 0, and only when the
            // generated cost unit differs from the stored one.
            if (projectDocument.getState() != 0) {
                Value oldCostUnit = oldProject.getValue("CostUnit");
                Value newCostUnit = projectDocument.getValue("CostUnit");

                if (!oldCostUnit.compareTo((byte) 0, newCostUnit)) {
                    projectUtil.setPriority();
                }
            }
            
            
            try {
                // The generated number is written again before saving, so the saved value is the
                // one read right after autoNumber.
                projectDocument.setValue("CostUnit", costUnit);
                projectDocument.save(true);
            } catch (DatastoreException ex) {
            }
            
            
        } else {
            view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Only Topprojects can have CostUnits"), ""));
            return;
        }
    }
    
    /**
     * Has the same preconditions as makeProjectTiming.
     */
    public void topDownPlanning(ActionEvent actionEvent, View view) throws Exception {

        if (!checkSaved(view)) {
            return;
        }
        if (!checkMsProject(view)) {
            return;
        }
        Document doc = view.getDocument();
        Application app = doc.getApplication();
        app.show(new ProjectTopDownPlanning(doc));
    }
    
    public void projectPlanningPrototype(ActionEvent actionEvent, View view) throws Exception {
        projectPlanning(actionEvent, view);
    }

}
