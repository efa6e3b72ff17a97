/*
 * Holds one budget document that belongs to a parent project managed by a ProjectCreator. prepare
 * fills defaults from the parent, and validate turns field validity into messages and raises the
 * creator's overall validity. Saving takes two steps that must run in order: prepareSave first,
 * and save only after it. prepareSave links the budget to its project, numbers it, stores it and
 * adds it to the project's "Budgets" collection. save stores the parent chain and then the budget
 * again with its final rights. Both steps are skipped for a budget whose parent project counts as
 * empty.
 */
package de.norvovex.projectCreation;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringList;

import de.norvovex.project.Budget;

import java.util.Iterator;

public class BudgetLet extends BobLet {

    /**
     * saved and savePrepared make each save step run at most once per object.
     */
    protected boolean saved = false;
    protected boolean savePrepared = false;
    /**
     * Copied from the parent project during prepareSave; when true, nothing is stored for this
     * budget.
     */
    protected boolean isEmpty = false;

    public BudgetLet(ProjectCreator projectCreator, String name, String parent) {
        super(projectCreator, name, parent);
    }

    /**
     * Moves Date of fields about number, use negative number
     * for pulling back
     * @param type type of field to be moved, e.g. Calendar.MONTH
     * @param amount the amount of days, months, etc to move the field
     */
    public void move(int type, int amount) {
        DateTime start = document.dateTimeValue("DateBegin");
        if (start != null) {
            // Both dates shift by the same amount, so moving with Calendar.MONTH and -1 pulls the
            // whole period one month earlier while keeping its length; a date that is null stays
            // unset.
            start.add(type, amount);
            document.setValue("DateBegin", start);
        }
        DateTime end = document.dateTimeValue("DateEnd");
        if (end != null) {
            end.add(type, amount);
            document.setValue("DateEnd", end);
        }
    }

    public void prepare() {
         // fill with default values
        ProjectLet parentP = projectCreator.getProject(parent);
        // The parent is prepared first so its Description has its own defaults before being copied
        // here.
        parentP.prepareDown();
        Document parentProject = parentP.getDocument();
        projectCreator.setValue(
            document, "Description", false, parentProject, "Description"
        );
    }

    /**
     * Variant of Document.validate that collects and counts
     * warnings and errors during application.
     */
    public void validate(StringList message) {
        document.validate();
        DocumentValidity documentValidity = document.getValidity();
        // Without validity information there is nothing to report.
        if (documentValidity == null)
            return;
        String name = document.stringValue("Description");
        Iterator e = documentValidity.invalidFields();
        while (e != null && e.hasNext()) {
            String fieldname = (String)e.next();
            // The Project link is only set in prepareSave, so its missing value here is expected.
            if (fieldname.equals("Project")) {
                // this is set automatically, but is required,
                // so disregard this
                continue;
            }
            byte validityLevel = documentValidity.getValidity(fieldname);
            // 2 = error
            if (validityLevel == 2) {
                message.add(
                    "Budget" + ": " + 
                    projectCreator.getApplication().getCaption("Error", "Error") + ": " + 
                    projectCreator.getApplication().getCaption("Document", fieldname) + " " +
                    projectCreator.getApplication().getCaption("ProjectCreator", "at budget") +
                    name
                );
                // An error always raises the creator's validity to 2.
                projectCreator.setValidity((byte) 2);
            }
            // 1 = warning
            if (validityLevel == 1) {
                message.add(
                    "Budget" + ": " + 
                    projectCreator.getApplication().getCaption("Error", "Warning") + " " +
                    projectCreator.getApplication().getCaption("Document", fieldname) + " " +
                    projectCreator.getApplication().getCaption("ProjectCreator", "at budget") +
                    name
                );
                // A warning raises the validity only from 0 to 1, so an earlier error is never
                // lowered: error then warning stays at 2, and warning then error ends at 2.
                if (projectCreator._getValidity() == 0) {
                    projectCreator.setValidity((byte) 1);
                }
            }
        }
    }

    protected void prepareSave() throws Exception {
        if (savePrepared)
            return;
        // Prepare the parent project first and link it in the document
        ProjectLet projectUtil = getParentObject();
        // The parent chain must be prepared first because its document is linked below and its
        // empty state decides whether this budget is stored.
        projectUtil.prepareSave();
        projectUtil.checkEmpty();
        isEmpty = projectUtil.isEmpty;
        if (! isEmpty) {
            projectCreator.disableActions();
            Document project = projectUtil.getDocument();
            // The project link has to be set before autonumbers and the first save, since both
            // work on this filled-in document.
            document.setValue("Project", new DocumentLink(project));
            // Create the numbers
            projectCreator.autonumbers(document);

            // The first store uses createRights(false); save later calls createRights(true) and
            // stores again.
            new Budget(document).createRights(false);
            document.save(true);
            // Add this to the project's "Budgets" collection
            try { project.collectionValue("Budgets").add(new Value(new DocumentLink(document))); } catch (Exception ex) {
            }
            // A failure to add the link to the project's "Budgets" collection is ignored, and the
            // budget stays stored.
            projectCreator.enableActions();
        }
        // Set even for an empty budget, so save can still run and mark it saved without storing
        // anything.
        savePrepared = true;
    }

    @Override
    public void save() throws Exception {
        if (saved)
            return;
        // A save call made before prepareSave does nothing and does not set saved, so it can be
        // repeated once preparation has run.
        if (!savePrepared)
            return;
        if (!isEmpty) {
            // save parent first (and those above if necessary)
            getParentObject().save();
            projectCreator.disableActions();
            new Budget(document).createRights(true);
            document.save(true);
            projectCreator.enableActions();
        }
        saved = true;
    }

    @Override
    public void delete() {
        projectCreator.disableActions();
        try {
            // Only a document whose state is not 0 is deleted.
            if (document.getState() != 0) {
                document.delete(false, true, null);
            }
        } catch (Exception ex) {
            // A delete failure is logged rather than thrown, so actions are re-enabled below
            // either way.
            projectCreator.getApplication().log(ex);
        }
        projectCreator.enableActions();
    }

    @Override
    public String getDocumentType() {
        return "Budget";
    }
}
