/*
 * Shows a dialog view in which a project's jobs and sub-projects are edited as rows of fields,
 * spreads planned hours and cost over the editable jobs day by day until a total time or budget is
 * reached, and writes the result back on Apply. The constructor reads the project's planning
 * values, load() wraps each job in a JobValue and each sub-project in a ProjectValue, and
 * install() rebuilds every field from those two lists. Each button press copies the fields back
 * into the wrappers and turns filled blank rows into new wrappers; Recalculate then runs
 * recalculate() and install() redraws. Apply instead saves the project, each job and each
 * sub-project, closes the view and pushes a later end date up the chain of parent projects. The
 * wrapper lists, totalTime, totalCost, projectBegin and projectEnd are the state shared by all
 * steps, and recalculate() rewrites all of them.
 */
package de.norvovex.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;
import com.cyteto.v20.util.collections.StrictArrayList;
import com.cyteto.v20.util.collections.StrictList;

import de.norvovex.calendar.Calendar;
import de.norvovex.entity.entities.Employees;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.project.Employee;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.pricing.PricingInformation;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 *  GUI Controller, that presents a Pop-Up that plans the Jobs of a Project based on TimeEstimation
 */
public class ProjectTopDownPlanning extends BasicView {

    /**
     *  Maximum Number of New Job Editing fields to be generated
     */
    private final static int MAX_NEW_JOBS = 6;

    /**
     *  Maximum Number of new Project Editing fields to be generated
     */
    private final static int MAX_NEW_PROJECTS = 3;

    /**
     * The project the dialog plans; it supplies the limits and dates, becomes the Project link of
     * new jobs and the ParentProject link of new sub-projects, and is saved on Apply.
     */
    private Document parentProject;
    /**
     * Supplies settings, the computation cache, calendars, the customization document, the default
     * occupation and the current user; the inner wrapper classes reach it through the enclosing
     * instance.
     */
    private Projectile projectile;

    /**
     *  Total calculation Time
     */
    private Value totalTime;

    /**
     *  Total cost to spend on calculation
     */
    private Value totalCost;

    /**
     *  Project End. Might be altered
     */
    private DateTime projectEnd;

    /**
     *  Project Begin. Might be altered.
     */
    private DateTime projectBegin;

    /**
     *  ProjectValues of all Sub Projects
     */
    private List allSubProjects = new ArrayList();

    /**
     *  JobValues of all Jobs
     */
    private StrictList<JobValue> allJobs = new StrictArrayList();

    /**
     * Determines, if the projects should be shown in this View
     */
    private boolean showProjects;

    /**
     *  Creates a new Planning Dialog for a Project
     *
     *  @param project a Project or SubProject
     */
    public ProjectTopDownPlanning(Document project) {
        super(project.getApplication());
        parentProject = project;
        // Kept as Value objects rather than numbers so an empty field can mean no limit:
        // recalculate() checks a limit only when its Value is not null.
        totalTime = project.getValue("ProjectTimePlanning");
        totalCost = project.getValue("ProjectBudget");
        // Start values for the project's dates; recalculate() replaces them with the bounds of its
        // jobs and sub-projects, and Apply writes them back to the project.
        projectEnd = project.dateTimeValue("ProjectEndDatePlanning");
        projectBegin = project.dateTimeValue("ProjectBeginDatePlanning");

        // Must be set before load(), because the JobValue constructor calls
        // projectile.getSettings() for its pricing.
        projectile = application.getComponentOfType(Projectile.class);

        // Prepares the view's document, which the Documentation property below and every field
        // added in install() are written to.
        getDocument(true);
        document.setProperty("Documentation", new Value("kap3/3-3-1-c.html"));
        setCaption(application.getCaption("TopDownPlanning", "TopDownPlanning ") + " - " + project.getDisplayName());
        // Fills allSubProjects and allJobs; it runs before install() because install() creates one
        // row of fields per list entry.
        load();

        // Sub-projects are shown unless the Projectile customization document has a
        // TopDownPlanningWithSubProjects value; that value then decides, and install() reads the
        // flag.
        showProjects = true;
        Document config = projectile.getCustomization("Projectile");
        if (config != null && config.hasValue("TopDownPlanningWithSubProjects")) {
            showProjects = config.booleanValue("TopDownPlanningWithSubProjects");
        }

        install();
        setActionListener();
    }

    /**
     * Rebuilds the whole form from the current wrapper lists; it runs after loading and after
     * every non-Apply action. Clearing the components and document values first lets each rebuild
     * reuse names such as JobFixed_0 for the same list position.
     */
    protected void install() {
        clear();
        document.clear();

        try {
            ViewComponent component;

            // Each button sends an action command, Recalculate or Apply, on which the listener
            // branches.
            component = createViewComponent((byte) 2, "Button_Recalculate", 2, 1, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption("TopDownPlanning", "Recalculate"));
            ((ButtonComponent) component).setOnAction("actionEvent:Recalculate");

            component = createViewComponent((byte) 2, "Button_Apply", 4, 1, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption("TopDownPlanning", "Apply"));
            ((ButtonComponent) component).setOnAction("actionEvent:Apply");

            component = createViewComponent((byte) 1, "Label_Total", 5, 1, 1, 1);
            ((LabelComponent) component).setImage("sum.gif");

            // The field starts as a copy of totalTime; the listener reads it back into totalTime
            // on every action, so an edited total takes effect on the next Recalculate.
            document.addValue("TotalTime", new Value(totalTime), false);
            document.setProperty("TotalTime", "SubType", new Value("DURATION"));
            component = createViewComponent((byte) 3, "TotalTime", 6, 1, 1, 1);
            ((FieldComponent) component).setTextColumns(8);

            // The cost field starts as an empty double and receives the budget only when it is
            // above 0, so a budget of 0 is shown as an empty field.
            document.addValue("TotalCost", new Value(Value.TYPE_DOUBLE), false);
            if (totalCost.doubleValue() > 0) document.setValue("TotalCost", new Value(totalCost));
            document.setProperty("TotalCost", "SubType", new Value("MONEY"));
            component = createViewComponent((byte) 3, "TotalCost", 8, 1, 1, 1);
            ((FieldComponent) component).setTextColumns(8);

            // The Jobs heading is needed only when a sub-project section follows it.
            if(showProjects) {
                component = createViewComponent((byte) 1, "JobHeader_Label", 0, 2, 3, 1);
                ((LabelComponent) component).setCaption(application.getCaption("TopDownPlanning", "Jobs"));
            }

            // Column headers sit in row 3 at the even columns 0 to 12, the same columns every job
            // row uses; the separator in row 4 spans all 13 columns.
            component = createViewComponent((byte) 1, "JobHeader_Fixed", 0, 3, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption("TopDownPlanning", "Fixed"));
            component = createViewComponent((byte) 1, "JobHeader_Name", 2, 3, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption("TopDownPlanning", "Name"));
            component = createViewComponent((byte) 1, "JobHeader_Begin", 4, 3, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption("TopDownPlanning", "Begin"));
            component = createViewComponent((byte) 1, "JobHeader_Time", 6, 3, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption("TopDownPlanning", "Time"));
            component = createViewComponent((byte) 1, "JobHeader_Cost", 8, 3, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption("TopDownPlanning", "Cost"));
            component = createViewComponent((byte) 1, "JobHeader_Occupation", 10, 3, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption("TopDownPlanning", "Occupation"));
            component = createViewComponent((byte) 1, "JobHeader_Employee", 12, 3, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption("TopDownPlanning", "Employee"));

            component = createViewComponent((byte) 14, "JobHeader_Separator", 0, 4, 13, 1);
            ((HtmlComponent) component).setRawHTML("<hr>");

            // Rows start at 5 and each job takes two rows, its fields and a separator. Example:
            // job 0 uses rows 5 and 6, job 1 rows 7 and 8.
            int row = 5;
            JobValue jobValue;
            for (int actualJob = 0; actualJob < allJobs.size(); actualJob++, row += 2) {
                jobValue = allJobs.get(actualJob);

                // Field names end in the list index, so the listener maps JobFixed_i and the
                // others back to allJobs.get(i); install() and the listener rely on the list
                // keeping its order between the two.
                document.addValue("JobFixed_" + actualJob, new Value(jobValue.fix), false);
                // Closed jobs and jobs whose process holds more than one job are shown read-only;
                // the same test locks each field of the row except the employee.
                if (jobValue.closed || !jobValue.enabled) {
                    document.setProperty("JobFixed_" + actualJob, "Enabled", new Value(false));
                }
                component = createViewComponent((byte) 3, "JobFixed_" + actualJob, 0, row, 1, 1);

                document.addValue("JobName_" + actualJob, new Value(jobValue.jobName), false);
                if (jobValue.closed || !jobValue.enabled) {
                    document.setProperty("JobName_" + actualJob, "Enabled", new Value(false));
                }
                component = createViewComponent((byte) 3, "JobName_" + actualJob, 2, row, 1, 1);

                document.addValue("JobBegin_" + actualJob, new Value(jobValue.jobBegin, Value.TYPE_DATE), false);
                if (jobValue.closed || !jobValue.enabled) {
                    document.setProperty("JobBegin_" + actualJob, "Enabled", new Value(false));
                }
                component = createViewComponent((byte) 3, "JobBegin_" + actualJob, 4, row, 1, 1);

                // For a closed job this is its actual time, as set by the JobValue constructor.
                document.addValue("JobTime_" + actualJob, new Value(jobValue.estimatedTime), false);
                document.setProperty("JobTime_" + actualJob, "SubType", new Value("DURATION"));
                if (jobValue.closed || !jobValue.enabled) {
                    document.setProperty("JobTime_" + actualJob, "Enabled", new Value(false));
                }
                component = createViewComponent((byte) 3, "JobTime_" + actualJob, 6, row, 1, 1);
                ((FieldComponent) component).setTextColumns(8);

                document.addValue("JobCost_" + actualJob, new Value(jobValue.cost), false);
                document.setProperty("JobCost_" + actualJob, "SubType", new Value("MONEY"));
                if (jobValue.closed || !jobValue.enabled) {
                    document.setProperty("JobCost_" + actualJob, "Enabled", new Value(false));
                }
                component = createViewComponent((byte) 3, "JobCost_" + actualJob, 8, row, 1, 1);
                ((FieldComponent) component).setTextColumns(8);

                document.addValue("JobOccupation_" + actualJob, new Value(jobValue.occupation), false);
                document.setProperty("JobOccupation_" + actualJob, "IsSelectBox", new Value(true));
                document.setProperty("JobOccupation_" + actualJob, "Query", new Value("Occupations"));
                document.setProperty("JobOccupation_" + actualJob, "ShowRemove", new Value(false));
                document.setProperty("JobOccupation_" + actualJob, "ShowGoto", new Value(false));
                document.setProperty("JobOccupation_" + actualJob, "ShowPaste", new Value(false));
                if (jobValue.closed || !jobValue.enabled) {
                    document.setProperty("JobOccupation_" + actualJob, "Enabled", new Value(false));
                }
                component = createViewComponent((byte) 3, "JobOccupation_" + actualJob, 10, row, 1, 1);

                document.addValue("JobEmployee_" + actualJob, new Value(jobValue.employee), false);
                document.setProperty("JobEmployee_" + actualJob, "IsSelectBox", new Value(true));
                document.setProperty("JobEmployee_" + actualJob, "Query", new Value("Employees"));
                document.setProperty("JobEmployee_" + actualJob, "ShowRemove", new Value(false));
                document.setProperty("JobEmployee_" + actualJob, "ShowGoto", new Value(false));
                document.setProperty("JobEmployee_" + actualJob, "ShowPaste", new Value(false));
                // The employee is locked by a different rule: for closed jobs and for jobs with
                // any booked time, but not for jobs disabled through their process.
                if (jobValue.closed || jobValue.actualTime != 0.0) {
                    document.setProperty("JobEmployee_" + actualJob, "Enabled", new Value(false));
                }
                component = createViewComponent((byte) 3, "JobEmployee_" + actualJob, 12, row, 1, 1);

                component = createViewComponent((byte) 14, "JobSeparator_" + actualJob, 0, row + 1, 13, 1);
                ((HtmlComponent) component).setRawHTML("<hr>");
            }
            // Blank rows fill the job list up to MAX_NEW_JOBS rows in total, and at least one is
            // always added. Example: 2 jobs give 4 blank rows, 8 jobs give 1.
            if (allJobs.size() < MAX_NEW_JOBS) {
                for (int i = 0; i + allJobs.size() < MAX_NEW_JOBS; i++) {
                    // Blank rows are named by grid row rather than list index; addNewJobField
                    // returns the next free row.
                    row = addNewJobField(row);
                }
            } else {
                row = addNewJobField(row);
            }

            //SubProject
            if (showProjects) {
                // Leaves empty rows between the job section and the sub-project section.
                row += 3;
                component = createViewComponent((byte) 1, "ProjectHeader_Label", 0, row, 3, 1);
                ((LabelComponent) component).setCaption(application.getCaption("TopDownPlanning", "Projects"));
                row++;
                component = createViewComponent((byte) 1, "ProjectHeader_Fixed", 0, row, 1, 1);
                ((LabelComponent) component).setCaption(application.getCaption("TopDownPlanning", "Fixed"));
                component = createViewComponent((byte) 1, "ProjectHeader_Name", 2, row, 1, 1);
                ((LabelComponent) component).setCaption(application.getCaption("TopDownPlanning", "Name"));
                component = createViewComponent((byte) 1, "ProjectHeader_Begin", 4, row, 1, 1);
                ((LabelComponent) component).setCaption(application.getCaption("TopDownPlanning", "Begin"));
                component = createViewComponent((byte) 1, "ProjectHeader_Time", 6, row, 1, 1);
                ((LabelComponent) component).setCaption(application.getCaption("TopDownPlanning", "Time"));
                component = createViewComponent((byte) 1, "ProjectHeader_Cost", 8, row, 1, 1);
                ((LabelComponent) component).setCaption(application.getCaption("TopDownPlanning", "Cost"));
                component = createViewComponent((byte) 1, "ProjectHeader_ProjectManagers", 10, row, 1, 1);
                ((LabelComponent) component).setCaption(application.getCaption("TopDownPlanning", "ProjectManagers"));

                row++;
                component = createViewComponent((byte) 14, "ProjectHeader_Separator", 0, row, 13, 1);
                ((HtmlComponent) component).setRawHTML("<hr>");

                row++;
                ProjectValue projectValue;
                for (int actualSubproject = 0; actualSubproject < allSubProjects.size(); actualSubproject++, row += 2) {
                    // The list is untyped, so each entry is cast to ProjectValue.
                    projectValue = (ProjectValue) allSubProjects.get(actualSubproject);

                    // Sub-project fields get no Enabled property, so every sub-project row stays
                    // editable.
                    document.addValue("ProjectFixed_" + actualSubproject, new Value(projectValue.fix), false);
                    component = createViewComponent((byte) 3, "ProjectFixed_" + actualSubproject, 0, row, 1, 1);

                    document.addValue("ProjectName_" + actualSubproject, new Value(projectValue.projectName), false);
                    component = createViewComponent((byte) 3, "ProjectName_" + actualSubproject, 2, row, 1, 1);

                    document.addValue("ProjectBegin_" + actualSubproject, new Value(projectValue.begin, Value.TYPE_DATE), false);
                    component = createViewComponent((byte) 3, "ProjectBegin_" + actualSubproject, 4, row, 1, 1);

                    document.addValue("ProjectTime_" + actualSubproject, new Value(projectValue.estimatedTime), false);
                    component = createViewComponent((byte) 3, "ProjectTime_" + actualSubproject, 6, row, 1, 1);
                    ((FieldComponent) component).setTextColumns(8);

                    document.addValue("ProjectCost_" + actualSubproject, new Value(projectValue.cost), false);
                    component = createViewComponent((byte) 3, "ProjectCost_" + actualSubproject, 8, row, 1, 1);
                    ((FieldComponent) component).setTextColumns(8);

                    // Project managers are a list of Employee links chosen from the Employees
                    // query, with no duplicates allowed; the field spans three columns.
                    document.addValue("ProjectManagers_" + actualSubproject, new Value(projectValue.projectManagers), false);
                    document.setProperty("ProjectManagers_" + actualSubproject, "IsSelectBox", new Value(true));
                    document.setProperty("ProjectManagers_" + actualSubproject, "Query", new Value("Employees"));
                    document.setProperty("ProjectManagers_" + actualSubproject, "ShowNew", new Value(false));
                    document.setProperty("ProjectManagers_" + actualSubproject, "DefaultType", new Value("DOCUMENT_LINK"));
                    document.setProperty("ProjectManagers_" + actualSubproject, "AllowedDocumentType", new Value("Employee"));
                    document.setProperty("ProjectManagers_" + actualSubproject, "AllowDuplicates", new Value(false));
                    component = createViewComponent((byte) 3, "ProjectManagers_" + actualSubproject, 10, row, 3, 1);

                    component = createViewComponent((byte) 14, "ProjectSeparator_" + actualSubproject, 0, row + 1, 13, 1);
                    ((HtmlComponent) component).setRawHTML("<hr>");
                }
                // Same fill rule as for jobs, up to MAX_NEW_PROJECTS rows: 1 sub-project gives 2
                // blank rows, 3 or more give 1.
                if (allSubProjects.size() < MAX_NEW_PROJECTS) {
                    for (int i = 0; i + allSubProjects.size() < MAX_NEW_PROJECTS; i++) {
                        row = addNewProjectField(row);
                    }
                } else {
                    row = addNewProjectField(row);
                }
            }
        } catch (DuplicateValueException error) {
        }
        // Runs after every component is created so the view shows the complete rebuilt form.
        redisplay();
    }

    protected void setActionListener() {
        // A single listener serves both buttons: Apply saves and returns early, while any other
        // command first copies the fields into the wrappers and finally rebuilds the form.
        setActionListener(new ExtendedActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) throws Exception {
                //Wehn Apply is pressed, store the new Values
                if (e.getActionCommand().equals("Apply")) {
                    // The dates written here are those from the constructor or from the last
                    // recalculate(), which may have moved them.
                    parentProject.setValue("ProjectEndDatePlanning", projectEnd);
                    parentProject.setValue("ProjectBeginDatePlanning", projectBegin);

                    // When the check reports an overrun, an error dialog is shown and the view
                    // stays open with nothing saved.
                    if (isTimeExceeded()) {
                        showDialog(new ViewDialog((byte) 2, application.getCaption("Error", "Job Times + Subproject Times exceed Project time"), null));
                        return;
                    }

                    // Apply returns before the read-back below, so the wrappers are saved as they
                    // stood after the last action and edits made since are not picked up. The
                    // project is saved first, then each job, then each sub-project; if a save
                    // throws, for example when a job's estimate fails its validity check, the
                    // later entries are not saved and the view stays open.
                    parentProject.save(true);
                    for (int i = 0; i < allJobs.size(); i++) {
                        allJobs.get(i).save();
                    }
                    for (int i = 0; i < allSubProjects.size(); i++) {
                        ((ProjectValue) allSubProjects.get(i)).save();
                    }

                    // The view is closed before the end date is propagated, so any warning from
                    // updateParentProjectEnd() appears on whichever view is current then.
                    application.close((View) e.getSource());

                    updateParentProjectEnd(parentProject);

                    return;
                }

                // Read back on every action; an emptied field yields a null Value and so removes
                // that limit for recalculate().
                totalTime = document.getValue("TotalTime");
                totalCost = document.getValue("TotalCost");

                //Update all Jobs, that were displayed in the ProjectValues, if they have valid values.
                for (int i = 0; i < allJobs.size(); i++) {
                    // A row is copied back only when name, begin, time, occupation and employee
                    // are all present; otherwise the wrapper keeps its previous values. Cost is
                    // copied but not required.
                    if (document.stringValue("JobName_" + i) == null || document.dateTimeValue("JobBegin_" + i) == null
                            || document.getValue("JobTime_" + i).isNull() || document.documentLinkValue("JobOccupation_" + i) == null
                            || document.documentLinkValue("JobEmployee_" + i) == null) {
                        //do nothing
                    } else {
                        JobValue job = allJobs.get(i);
                        job.fix = document.booleanValue("JobFixed_" + i);
                        job.jobName = document.stringValue("JobName_" + i);
                        job.jobBegin = document.dateTimeValue("JobBegin_" + i);
                        job.estimatedTime = document.doubleValue("JobTime_" + i);
                        job.cost = document.doubleValue("JobCost_" + i);
                        job.occupation = document.documentLinkValue("JobOccupation_" + i);
                        job.employee = document.documentLinkValue("JobEmployee_" + i);
                    }
                }
                //Update all SubProjects, that were displayed in the ProjectValues, if they have valid values
                for (int i = 0; i < allSubProjects.size(); i++) {
                    // The hasValue test is needed because install() adds no ProjectName_i fields
                    // when the sub-project section is hidden.
                    if (!document.hasValue("ProjectName_" + i)
                            || document.stringValue("ProjectName_" + i) == null || document.dateTimeValue("ProjectBegin_" + i) == null || document.getValue("ProjectTime_" + i).isNull()) {
                        //do nothing
                    } else {
                        ProjectValue project = (ProjectValue) allSubProjects.get(i);
                        project.fix = document.booleanValue("ProjectFixed_" + i);
                        project.projectName = document.stringValue("ProjectName_" + i);
                        project.begin = document.dateTimeValue("ProjectBegin_" + i);
                        project.estimatedTime = document.doubleValue("ProjectTime_" + i);
                        project.cost = document.doubleValue("ProjectCost_" + i);
                        project.projectManagers = document.collectionValue("ProjectManagers_" + i);
                    }
                }

                //Storing new values from additional fields.
                int[] jobIndexes = new int[MAX_NEW_JOBS];
                // Counters for the blank rows found; install() never creates more than
                // MAX_NEW_JOBS blank job rows or MAX_NEW_PROJECTS blank project rows, so the
                // arrays hold every suffix.
                int newJobFields = 0;

                int[] projectIndexes = new int[MAX_NEW_PROJECTS];
                int newProjectFields = 0;

                //Reads the additional rows. For the case, that several ones from the middle disapeared, do not simply fill in a persistnt list, but store where we got the Job values from.
                for (int i = 0; i < document.size(); i++) {
                    // The suffix after the last underscore is the grid row the blank row was
                    // created at. Example: JobFixed_NewJob_17 gives 17, from which the names
                    // JobName_NewJob_17 and the rest are built.
                    if (document.getName(i).startsWith("JobFixed_NewJob_")) {
                        jobIndexes[newJobFields] = new Value(document.getName(i).substring(document.getName(i).lastIndexOf("_") + 1)).intValue();
                        newJobFields++;
                    } else if (document.getName(i).startsWith("ProjectFixed_NewProject_")) {
                        projectIndexes[newProjectFields] = new Value(document.getName(i).substring(document.getName(i).lastIndexOf("_") + 1)).intValue();
                        newProjectFields++;
                    }
                }

                //Add all Jobs and SubProjects, that were filled out properly.
                for (int i = 0; i < newJobFields; i++) {
                    int jobRow = jobIndexes[i];
                    // A blank job row becomes a job only when name, employee, occupation and begin
                    // are set; time and cost may stay 0. Rows that fail the test are dropped and
                    // reappear empty after install().
                    if (document.getValue("JobName_NewJob_" + jobRow).isNull() || document.getValue("JobEmployee_NewJob_" + jobRow).isNull()
                            || document.getValue("JobOccupation_NewJob_" + jobRow).isNull() || document.getValue("JobBegin_NewJob_" + jobRow).isNull()) {
                        //not cool ,but do nothing
                    } else {
                        // Starts from the defaults of the empty constructor and overwrites them;
                        // its document stays null, so one is created later by recalculate() or
                        // save().
                        JobValue job = new JobValue();
                        job.fix = document.booleanValue("JobFixed_NewJob_" + jobRow);
                        job.jobName = document.stringValue("JobName_NewJob_" + jobRow);
                        job.jobBegin = document.dateTimeValue("JobBegin_NewJob_" + jobRow);
                        job.estimatedTime = document.doubleValue("JobTime_NewJob_" + jobRow);
                        job.cost = document.doubleValue("JobCost_NewJob_" + jobRow);
                        job.occupation = document.documentLinkValue("JobOccupation_NewJob_" + jobRow);
                        job.employee = document.documentLinkValue("JobEmployee_NewJob_" + jobRow);
                        // Appended after the loaded jobs, so the next install() shows it as an
                        // ordinary row with the next index.
                        allJobs.add(job);
                    }
                }
                for (int i = 0; i < newProjectFields; i++) {
                    int projectRow = projectIndexes[i];
                    // A blank sub-project row needs name, begin and time; managers and cost are
                    // optional.
                    if (document.getValue("ProjectName_NewProject_" + projectRow).isNull() || document.getValue("ProjectBegin_NewProject_" + projectRow).isNull()
                            || document.getValue("ProjectTime_NewProject_" + projectRow).isNull()) {
                        //not cool, but do nothing
                    } else {
                        ProjectValue project = new ProjectValue();
                        project.fix = document.booleanValue("ProjectFixed_NewProject_" + projectRow);
                        project.projectName = document.stringValue("ProjectName_NewProject_" + projectRow);
                        project.begin = document.dateTimeValue("ProjectBegin_NewProject_" + projectRow);
                        project.estimatedTime = document.doubleValue("ProjectTime_NewProject_" + projectRow);
                        project.cost = document.doubleValue("ProjectCost_NewProject_" + projectRow);
                        project.projectManagers = document.collectionValue("ProjectManagers_NewProject_" + projectRow);
                        allSubProjects.add(project);
                    }
                }

                // Only Recalculate redistributes time; any other command merely keeps the
                // read-back values and redraws.
                if (e.getActionCommand().equals("Recalculate")) {
                    recalculate();
                    // With both limits empty, recalculate() still resets and re-dates the jobs but
                    // adds no planned time, which this message reports.
                    boolean checkTime = !totalTime.isNull(), checkCost = !totalCost.isNull();
                    if (!checkTime && !checkCost) {
                        showDialog(new ViewDialog((byte) 1, application.getCaption("TopDownPlanning", "Cannot calculate job times for unlimited projects"), null));
                    }
                }

                // The rebuild turns the new wrappers into regular rows and offers fresh blank
                // rows.
                install();
            }
        });
    }

    /**
     *  Methode that evtl. checkts if estimated Time is exceeding, if SubProjects were planned.
     *
     *  TODO: Implementation
     */
    protected boolean isTimeExceeded() {
        return false;
    }

    /**
     *  Recalculates the Top Down Planning
     *
     *  Recalculation loop
     */
    private void recalculate() throws DatastoreException {
        // Shared with every pricing call below so repeated price lookups can reuse cached results.
        ComputationCache recalculateCache = projectile.getComputationCache();

        //Total max time and cost for planning the Project
        double totalTime = this.totalTime.doubleValue(), totalCost = this.totalCost.doubleValue();
        //true, if a time or cost value was given
        boolean checkTime = !this.totalTime.isNull(), checkCost = !this.totalCost.isNull();

        //Plan all Jobs with estimated Time although they can't be changed concerning Time
        for (int i = 0; i < allJobs.size(); i++) {
            // First pass: each editable job, neither fixed nor closed and enabled, is reset to its
            // booked time and priced at that time; planning then adds hours on top. Example: 3 h
            // booked at an external price of 50 gives 3 h and a cost of 150.
            JobValue job = allJobs.get(i);
            //Fix-Jobs can't be changed. Projects, that were closed and those with order sequence can't be changed either
            if (!job.fix && !job.closed && job.enabled) {
                job.estimatedTime = job.actualTime; //Einsatz bereits vorgenommer Zeiten fließen in Rechnung ein

                try {
                    // Rows added in this dialog have no document yet; one is created with project,
                    // occupation and employee so pricing has a job to work with. save() later
                    // reuses it, and it already carries the Project link.
                    if (job.job == null) {
                        job.job = application.create("Job");
                        job.job.setValue("Project", parentProject.createDocumentLink());
                        job.job.setValue("Occupation", job.occupation);
                        job.job.setValue("Employee", job.employee);
                    }
                    job.cost = ExternalJobPricing.getExternalPrice(job.job, projectile.getSettings(), job.jobBegin, recalculateCache, false) * job.estimatedTime;
                } catch (DatastoreException ex) {
                    application.log(ex);
                }
            }
        }

        //Methode liest für jeden Job die Employees ein.
        Hashtable employees = new Hashtable();
        // Second pass: one Employee helper per employee link of an editable job, keyed by that
        // link; a load failure is logged and the employee left out, which makes the day loop skip
        // that job.
        JobValue job;
        for (int i = 0; i < allJobs.size(); i++) {
            job = allJobs.get(i);

            if (!job.fix && !job.closed && job.enabled) {
                try {
                    DocumentLink employeeLink = job.employee;
                    employeeLink.setAccessControl(false);
                    Document employee = application.getDocument(employeeLink);
                    Employee employeeUtil = new Employee(employee);
                    employees.put(employeeLink, employeeUtil);
                } catch (Exception ex) {
                    application.log(ex);
                }
            }
        }

        //Gets the earliest Start. In this method, any Dates before today, become today.
        DateTime startDay = null;
        // Third pass: the earliest begin among editable jobs is where day-by-day planning starts.
        for (int i = 0; i < allJobs.size(); i++) {
            job = allJobs.get(i);

            if (!job.fix && !job.closed && job.enabled) {
                if (startDay == null) startDay = job.jobBegin;
                else if (job.jobBegin.compare(startDay) < 0) startDay = job.jobBegin;
            }
        }

        boolean startsToday = false;
        boolean fulfilled = false;
        DateTime today = new DateTime();
        today.setMidnight(false);
        // No editable job means nothing to plan; a start in the past is moved to today, and
        // startsToday makes the first day subtract time already tracked.
        if (startDay == null) {
            //alle erledigt oder sonstige Probleme!
            fulfilled = true;
        } else if (startDay.compareTo(today) < 0) {
            startDay = today;
            startsToday = true;
        }

        DateTime actualDay = (startDay == null) ? null : new DateTime(startDay);
        // Without a time or cost limit there is no stopping point, so no time is distributed.
        if (!checkTime && !checkCost) {
            //alle erledigt!
            fulfilled = true;
        }

        // Counts consecutive days on which no job had capacity, which bounds the loop.
        int idleDays = 0;
        while (!fulfilled) {
            DateTime tomorrow = new DateTime(actualDay);
            tomorrow.add(java.util.Calendar.DAY_OF_YEAR, 1);

            // Each employee is planned once per day: the first editable job in list order that has
            // begun by this day takes the employee's whole daily capacity. Example: with two
            // started jobs of the same employee, only the earlier one in the list gets hours that
            // day.
            Hashtable plannedEmployees = new Hashtable();
            // Maps the job's list index to a pair of hours available and hourly price for this
            // day.
            Hashtable jobPlannings = new Hashtable(); //Key Integer(int i) alt schreibweise allJobs Integer Liste

            double maxTime = 0.0, maxCost = 0.0;

            for (int i = 0; i < allJobs.size(); i++) {
                job = allJobs.get(i);

                if (!job.fix && !job.closed && job.enabled && job.jobBegin.compare(actualDay) <= 0 && plannedEmployees.get(job.employee) == null) {
                    plannedEmployees.put(job.employee, job.employee);
                    Employee employee = (Employee) employees.get(job.employee);
                    // The employee is marked as planned before this check, so a missing helper
                    // also blocks later jobs of that employee for the day.
                    if (employee == null) continue;

                    // Capacity is the employee's working time for the day; on the first day, when
                    // planning starts today, time already tracked that day is subtracted.
                    double dayValue = employee.getWorkingTimeDay(actualDay);
                    if (startsToday) {
                        Query timeTrackings = new Query();
                        timeTrackings.setAccessControl(false);
                        timeTrackings.setDocumentType(DocumentType.TIME_BIT);
                        // The query finds time records of that date, restricted to the employee's
                        // jobs when the employee has any; with several jobs one expression per job
                        // is combined into a single expression.
                        timeTrackings.addQueryExpression(new QueryExpression("Date", (byte) 0, new Value(actualDay)));
                        // This local allJobs holds the employee's job documents and hides the
                        // field of the same name inside this block.
                        CollectionDocument allJobs = employee.getJobs(false);
                        if (allJobs.getDocumentCount() > 0) {
                            if (allJobs.getDocumentCount() == 1)
                                timeTrackings.addQueryExpression(new QueryExpression("Job", (byte) 0, new Value(allJobs.getDocument(0).createDocumentLink())));
                            else {
                                QueryExpression[] subExpressions = new QueryExpression[allJobs.getDocumentCount()];
                                for (int jobID = 0; jobID < allJobs.getDocumentCount(); jobID++) {
                                    subExpressions[jobID] = new QueryExpression("Job", (byte) 0, new Value(allJobs.getDocument(jobID).createDocumentLink()));
                                }
                                timeTrackings.addQueryExpression(new QueryExpression(false, subExpressions));
                            }
                        }
                        CollectionDocument allTimeTrackings = application.performQuery(timeTrackings);
                        for (int tt = 0; tt < allTimeTrackings.getDocumentCount(); tt++) {
                            dayValue -= allTimeTrackings.getDocument(tt).doubleValue("Time");
                        }
                    }

                    // Only positive capacity is planned. The price is the first hourly pricing
                    // returned for the job's document, project, occupation and employee, looked up
                    // at the current date rather than the planned day.
                    if (dayValue > 0.0) {
                        double[] jobValues = new double[2];

                        List<PricingInformation> pricings = ExternalJobPricing.getHourlyPricesExternal(application, projectile.getSettings(), job.job, new DocumentLink(parentProject), job.occupation, job.employee, null, null, new DateTime(), new DateTime(), null, recalculateCache);

                        double extPrice = pricings.get(0).getTotalPrice();
                        jobValues[0] = dayValue;
                        jobValues[1] = extPrice;

                        // maxTime and maxCost total what this day could add if every planned job
                        // got its full capacity.
                        maxTime += jobValues[0];
                        maxCost += dayValue * jobValues[1];

                        jobPlannings.put(new Integer(i), jobValues);
                    }
                }
            }

            // Cleared after the first day so tracked time is subtracted only once.
            startsToday = false;

            // Rounded to two decimals before comparison, as are the sums in the minute steps
            // below.
            maxTime = Value.round(maxTime, 2);
            maxCost = Value.round(maxCost, 2);

            // If a full day would overrun a limit, time is added minute by minute in turns across
            // the day's jobs until the next minute would overrun; otherwise the full day is added.
            // Example: total 40 h, 36 h already planned, 8 h capacity: 40 >= 44 fails, so minutes
            // are added until 40 h are reached. Both sums include sub-project time and cost.
            if ((checkTime && !(totalTime >= maxTime + timeSum())) || ((checkCost && !(totalCost >= maxCost + costSum())))) {
                while (!fulfilled) {
                    //TODO: HIER Junktim der Klammerungen prüfen!
                    //loop until one limit is reached
                    boolean added = false;
                    for (Enumeration jobs = jobPlannings.keys(); jobs.hasMoreElements(); ) {
                        Integer jobID = (Integer) jobs.nextElement();
                        JobValue actJob = allJobs.get(jobID.intValue());
                        double[] values = (double[]) jobPlannings.get(jobID);
                        // A job whose day capacity is used up gets no more minutes; the outer
                        // loop ends once some limit is hit or no job can take another minute.
                        if (values[0] > 0.0) {
                            values[0] -= 1.0 / 60.0;
                            // The check looks one minute ahead: newTime is the rounded sum plus
                            // one minute and newCost adds one minute's price, so planning stops
                            // before a limit is passed.
                            double newTime = Value.round(timeSum() + 1.0 / 60.0, 2), newCost = Value.round((values[1] / 60.0) + costSum(), 2);
                            if ((checkTime && !(totalTime >= newTime)) || (checkCost && !(totalCost >= newCost))) {
                                fulfilled = true;
                                break;
                            }
                            // Cost is recomputed from the job's whole estimate at this day's
                            // price, not added up per minute. Example: 10 h at 50 per hour gives
                            // 500.
                            actJob.estimatedTime += 1.0 / 60.0;
                            actJob.cost = actJob.estimatedTime * values[1];
                            added = true;
                        }
                    }
                    // Also ends the whole planning when no job had a minute of capacity left in
                    // this round.
                    if (!added) fulfilled = true;
                }
            } else {
                // A full day fits both limits, so each job gets its whole capacity and its cost is
                // recomputed from the new estimate.
                for (Enumeration jobs = jobPlannings.keys(); jobs.hasMoreElements(); ) {
                    Integer jobID = (Integer) jobs.nextElement();
                    JobValue actJob = allJobs.get(jobID.intValue());
                    double[] values = (double[]) jobPlannings.get(jobID);
                    actJob.estimatedTime += values[0];
                    actJob.cost = actJob.estimatedTime * values[1];
                }
            }

            // Moves on one day only while planning continues; the outer loop ends through a limit,
            // or after 3660 days in a row on which no job had capacity.
            idleDays = jobPlannings.isEmpty() ? idleDays + 1 : 0;
            if (idleDays >= 3660) fulfilled = true;
            if (!fulfilled) actualDay.add(java.util.Calendar.DAY_OF_YEAR, 1);
        }

        //Berechnet die Endtermine
        for (int i = 0; i < allJobs.size(); i++) {
            // End dates are recomputed for fixed jobs and for editable jobs; closed or disabled
            // jobs that are not fixed keep their stored end.
            job = allJobs.get(i);
            if (job.fix) {
                job.calculateEnd();
            } else {
                if (!job.closed && job.enabled) job.calculateEnd();
            }
            // Every job is checked against the working time in its interval; the first failure
            // shows a dialog and returns before the project dates are updated, while the wrappers
            // keep their new times.
            if (!job.checkEstimatedTime(projectile)) {
                String jobName = job.jobName;
                if (job.job != null) jobName = job.job.getDisplayName();

                String message = application.getCaption("Validity", "Estimated time for job exceeds the working time within the job interval") + " <br>" + jobName;
                showDialog(new ViewDialog((byte) 2, message, null));
                return;
            }
        }

        //recalculate start and end of the project. Start and End are the min and max of the children's starts and ends
        if (allJobs.size() > 0) {
            // With jobs present the dates are rebuilt from scratch; without jobs the previous
            // dates serve as starting bounds for the sub-projects.
            projectBegin = projectEnd = null;
        }
        for (int i = 0; i < allJobs.size(); i++) {
            job = allJobs.get(i);
            // Both bounds are compared with the job's begin and with its end, so they cover the
            // job even when its end lies before its begin.
            if (projectEnd == null || projectEnd.compare(job.jobEnd) < 0){
                projectEnd=new DateTime(job.jobEnd);
            }
            if (projectEnd == null || projectEnd.compare(job.jobBegin) < 0){
                projectEnd=new DateTime(job.jobBegin);
            }
            if (projectBegin == null || projectBegin.compare(job.jobEnd) > 0){
                projectBegin=new DateTime(job.jobEnd);
            }
            if (projectBegin == null || projectBegin.compare(job.jobBegin) > 0){
                projectBegin=new DateTime(job.jobBegin);
            }
        }
        for (int i = 0; i < allSubProjects.size(); i++) {
            ProjectValue sub = (ProjectValue) allSubProjects.get(i);
            // Sub-projects widen the end by their end and the begin by their begin.
            if (projectEnd == null || projectEnd.compare(sub.end) < 0){
                projectEnd=new DateTime(sub.end);
            }
            if (projectBegin == null || projectBegin.compare(sub.begin) > 0){
                projectBegin=new DateTime(sub.begin);
            }
        }
    }

    /**
     *  Returns the Time used for all Jobs and SubProjects
     *
     *  @return the Time used for all Jobs and SubProjects
     */
    protected double timeSum() {
        // Sums all planned hours, sub-projects included, so sub-project time uses up part of the
        // total before jobs receive any; recalculate() compares this sum with the limit after each
        // step.
        double totalTime = 0.0;
        for (int i = 0; i < allJobs.size(); i++) {
            totalTime += allJobs.get(i).estimatedTime;
        }
        for (int i = 0; i < allSubProjects.size(); i++) {
            totalTime += ((ProjectValue) allSubProjects.get(i)).estimatedTime;
        }
        return totalTime;
    }

    /**
     *  Returns the cost for all Jobs and Subprojects
     *
     *  @return the cost for all Jobs and Subprojects
     */
    protected double costSum() {
        // Same as timeSum() for cost, adding each job's cost and each sub-project's budget.
        double totalCost = 0.0;
        for (int i = 0; i < allJobs.size(); i++) {
            totalCost += allJobs.get(i).cost;
        }
        for (int i = 0; i < allSubProjects.size(); i++) {
            totalCost += ((ProjectValue) allSubProjects.get(i)).cost;
        }

        return totalCost;
    }

    /**
     *  Loads and Parses the parentProject document
     */
    protected void load() {
        // The order in which documents are added here fixes the field indices that install() and
        // the listener use.
        Project projectUtil = new Project(parentProject);
        ComputationCache recalculateCache = projectile.getComputationCache();

        CollectionDocument allSubProjectDocuments = projectUtil.getSubprojects(false, false);
        for (int i = 0; i < allSubProjectDocuments.getDocumentCount(); i++) {
            allSubProjects.add(new ProjectValue(allSubProjectDocuments.getDocument(i)));
        }

        CollectionDocument allJobDocuments = projectUtil.getJobs(false, false);
        for (int i = 0; i < allJobDocuments.getDocumentCount(); i++) {
            // Each JobValue looks up its process and pricing while being built, so loading makes
            // one pricing call per job.
            allJobs.add(new JobValue(allJobDocuments.getDocument(i), recalculateCache));
        }
    }

    /**
     *  Adds a new row with Fields for a new Job
     *
     *  @param row The row, at which the new Job is supposed to start
     *
     *  @return The new row
     */
    private int addNewJobField(int row) {
        ViewComponent component = null;

        try {
            // Every name ends in the grid row, which stays unique because each call moves the row
            // on by two; the listener parses that suffix back.
            document.addValue("JobFixed_NewJob_" + row, new Value(false), false);
            component = createViewComponent((byte) 3, "JobFixed_NewJob_" + row, 0, row, 1, 1);
            document.addValue("JobName_NewJob_" + row, new Value(""), false);
            component = createViewComponent((byte) 3, "JobName_NewJob_" + row, 2, row, 1, 1);
            // Date, occupation and employee start as empty typed values, so the listener's null
            // test rejects the row until they are chosen.
            document.addValue("JobBegin_NewJob_" + row, new Value(Value.TYPE_DATE), false);
            component = createViewComponent((byte) 3, "JobBegin_NewJob_" + row, 4, row, 1, 1);
            document.addValue("JobTime_NewJob_" + row, new Value(0.0), false);
            component = createViewComponent((byte) 3, "JobTime_NewJob_" + row, 6, row, 1, 1);
            document.setProperty("JobTime_NewJob_" + row, "SubType", new Value("DURATION"));
            ((FieldComponent) component).setTextColumns(8);
            document.addValue("JobCost_NewJob_" + row, new Value(0.0), false);
            component = createViewComponent((byte) 3, "JobCost_NewJob_" + row, 8, row, 1, 1);
            document.setProperty("JobCost_NewJob_" + row, "SubType", new Value("MONEY"));
            ((FieldComponent) component).setTextColumns(8);
            document.addValue("JobOccupation_NewJob_" + row, new Value(Value.TYPE_DOCUMENT_LINK), false);
            document.setProperty("JobOccupation_NewJob_" + row, "ShowRemove", new Value(false));
            document.setProperty("JobOccupation_NewJob_" + row, "ShowGoto", new Value(false));
            document.setProperty("JobOccupation_NewJob_" + row, "ShowPaste", new Value(false));
            document.setProperty("JobOccupation_NewJob_" + row, "IsSelectBox", new Value(true));
            document.setProperty("JobOccupation_NewJob_" + row, "Query", new Value("Occupations"));
            component = createViewComponent((byte) 3, "JobOccupation_NewJob_" + row, 10, row, 1, 1);

            document.addValue("JobEmployee_NewJob_" + row, new Value(Value.TYPE_DOCUMENT_LINK), false);
            document.setProperty("JobEmployee_NewJob_" + row, "IsSelectBox", new Value(true));
            document.setProperty("JobEmployee_NewJob_" + row, "Query", new Value("Employees"));
            document.setProperty("JobEmployee_NewJob_" + row, "ShowRemove", new Value(false));
            document.setProperty("JobEmployee_NewJob_" + row, "ShowGoto", new Value(false));
            document.setProperty("JobEmployee_NewJob_" + row, "ShowPaste", new Value(false));
            component = createViewComponent((byte) 3, "JobEmployee_NewJob_" + row, 12, row, 1, 1);
        } catch (DuplicateValueException ex) {
        }
        // The separator sits in the row below the fields; row plus two is then the first free row.
        component = createViewComponent((byte) 14, "JobSeparator_NewJob_" + row, 0, row + 1, 13, 1);
        ((HtmlComponent) component).setRawHTML("<hr>");

        row += 2;
        return row;
    }

    /**
     *  Adds a new row with Fields for a new Project
     *
     *  @param row The row, at which the editing row should start.
     *  @return The new row after addition
     */
    private int addNewProjectField(int row) {
        ViewComponent component = null;

        try {
            document.addValue("ProjectFixed_NewProject_" + row, new Value(false), false);
            component = createViewComponent((byte) 3, "ProjectFixed_NewProject_" + row, 0, row, 1, 1);

            document.addValue("ProjectName_NewProject_" + row, new Value(""), false);
            component = createViewComponent((byte) 3, "ProjectName_NewProject_" + row, 2, row, 1, 1);

            document.addValue("ProjectBegin_NewProject_" + row, new Value(Value.TYPE_DATE), false);
            component = createViewComponent((byte) 3, "ProjectBegin_NewProject_" + row, 4, row, 1, 1);

            document.addValue("ProjectTime_NewProject_" + row, new Value(0.0), false);
            component = createViewComponent((byte) 3, "ProjectTime_NewProject_" + row, 6, row, 1, 1);
            ((FieldComponent) component).setTextColumns(8);

            document.addValue("ProjectCost_NewProject_" + row, new Value(0.0), false);
            component = createViewComponent((byte) 3, "ProjectCost_NewProject_" + row, 8, row, 1, 1);
            ((FieldComponent) component).setTextColumns(8);

            // Configured like the managers field of existing sub-projects, starting from an empty
            // list.
            document.addValue("ProjectManagers_NewProject_" + row, new Value(new ValueListImpl(application)), false);
            document.setProperty("ProjectManagers_NewProject_" + row, "IsSelectBox", new Value(true));
            document.setProperty("ProjectManagers_NewProject_" + row, "Query", new Value("Employees"));
            document.setProperty("ProjectManagers_NewProject_" + row, "ShowNew", new Value(false));
            document.setProperty("ProjectManagers_NewProject_" + row, "DefaultType", new Value("DOCUMENT_LINK"));
            document.setProperty("ProjectManagers_NewProject_" + row, "AllowedDocumentType", new Value("Employee"));
            document.setProperty("ProjectManagers_NewProject_" + row, "AllowDuplicates", new Value(false));
            component = createViewComponent((byte) 3, "ProjectManagers_NewProject_" + row, 10, row, 3, 1);
        } catch (DuplicateValueException ex) {
        }

        component = createViewComponent((byte) 14, "ProjectSeparator_NewProject_" + row, 0, row + 1, 13, 1);
        ((HtmlComponent) component).setRawHTML("<hr>");
        row += 2;

        return row;
    }

    /**
     *  Class for Jobs speacially for the TopDownPlanning View
     *
     *  Has rudimentary Methods for: loading, editing and saving.
     */
    protected class JobValue {
        /**
         * Fixed jobs keep their time and cost during recalculation.
         */
        public boolean fix;

        /**
         * False when the job's process holds more than one job; such jobs are neither recalculated
         * nor editable in the form.
         */
        public boolean enabled;

        /**
         * True when the job has a Closed date.
         */
        public boolean closed;

        public String jobName;

        public DateTime jobBegin;

        public DateTime jobEnd;

        /**
         * Hours planned for the job; for a closed job its actual time.
         */
        public double estimatedTime;

        /**
         * Booked hours; recalculation starts an editable job from this value, and any nonzero
         * value locks the employee field.
         */
        public double actualTime;

        /**
         * External cost of estimatedTime; stays 0.0 when pricing fails in the constructor.
         */
        public double cost;

        public DocumentLink occupation;

        public DocumentLink employee;

        public DocumentLink resource;

        public ValueList resources;

        /**
         * Backing job document; null for rows added in the dialog until recalculate() or save()
         * creates one.
         */
        public Document job;

        /**
         *  Creates a new JobValue from a real Job Document.
         *
         *  A Job is fix, if its Fixed flag is set.
         *  A Job is closed, if it has a closed Date.
         *  @param job the basis for JobValue
         */
        public JobValue(Document job, ComputationCache recalculateCache) {
            this.job = job;
            fix = job.booleanValue("Fixed");
            closed = (job.dateTimeValue("Closed") != null);
            jobName = job.stringValue("Description");
            jobBegin = job.dateTimeValue("BeginDatePlanning");
            jobEnd = job.dateTimeValue("EndDatePlanning");
            /*
             * Jobs of a process with more than one job can't be edited.
             */
            Job jobEntity = new JobDocument(job);
            de.norvovex.pmkernel.Process processEntity = jobEntity.getProcess();
            // Example: a process with two jobs disables both of them here.
            int jobCount = processEntity.getJobs().size();

            if (jobCount > 1) {
                enabled = false;
            } else {
                enabled = true;
            }

            // A closed job's estimate is its actual time, so its finished share still counts in
            // timeSum().
            if (closed) {
                estimatedTime = job.doubleValue("ActualTime");
            } else {
                estimatedTime = job.doubleValue("EstimatedTime");
            }

            actualTime = job.doubleValue("ActualTime");
            occupation = job.documentLinkValue("Occupation");
            employee = job.documentLinkValue("Employee");
            resource = null;
            // The hasValue test lets this work for job documents without the field.
            if (job.hasValue("ResourceItem") && !job.getValue("ResourceItem").isNull()) {
                resource = job.documentLinkValue("ResourceItem");
            }
            resources = null;
            if (job.hasValue("ResourceItems") && !job.getValue("ResourceItems").isNull()) {
                resources = job.collectionValue("ResourceItems");
            }
            // Closed jobs are priced on actual time, open jobs by the first element of the
            // estimated cost over the planned interval; a DatastoreException is logged and the
            // cost stays 0.0.
            try {
                if (closed) {
                    cost = ExternalJobPricing.getExternalCost(job, projectile.getSettings(), null, null, recalculateCache, false, ExternalJobPricing.PricingMode.ACTUAL_TIME);
                } else {
                    cost = ExternalJobPricing.getEstimatedExternalCost(job, projectile.getSettings(), jobBegin, jobEnd, recalculateCache, false)[0];
                }
            } catch (DatastoreException ex) {
                application.log(ex);
            }
        }

        /**
         *  Creates an empty JobValue for filling out fields.
         */
        public JobValue() {
            fix = false;
            jobName = "";
            // New rows begin and end at the parent's planned begin, with the default occupation
            // and the current user; the listener then overwrites these with field values.
            jobBegin = parentProject.dateTimeValue("ProjectBeginDatePlanning");
            jobEnd = parentProject.dateTimeValue("ProjectBeginDatePlanning");
            estimatedTime = 0.0;
            cost = 0.0;
            occupation = projectile.getDefaultOccupation();
            employee = new DocumentLink(projectile.getUser());
            enabled = true;
            job = null;
        }

        /**
         *  Saves the editing values in the presented Job. If no Job was present, one is created
         */
        public void save() throws DatastoreException, ApplicationException {
            // A job without document gets a new one linked to the parent project; a document
            // created earlier by recalculate() is reused.
            if (job == null) {
                job = application.createDocument("Job");
                job.setValue("Project", new DocumentLink(parentProject));
            }
            //Update
            job.setValue("Fixed", fix);
            job.setValue("Description", jobName);
            job.setValue("BeginDatePlanning", jobBegin);
            job.setValue("EndDatePlanning", jobEnd);
            job.setValue("EstimatedTime", estimatedTime);
            job.setValue("Occupation", occupation);
            job.setValue("Employee", employee);

            // The end is compared by date and raised to the begin when earlier. Example: begin on
            // the 10th and end on the 8th make the end the 10th.
            if (job.dateValue("EndDatePlanning").compare(job.dateValue("BeginDatePlanning")) < 0) {
                job.setValue("EndDatePlanning", job.getValue("BeginDatePlanning"));
            }

            // new proposed time, abort if violated.
            LocalizeableChain description = LocalizedString.empty();
            // The estimate is validated after the fields are set; on failure an
            // ApplicationException carrying the collected description is thrown and this job is
            // not saved.
            if (!de.norvovex.project.Job.checkEstimatedTime(job, projectile, description)) {
                throw new ApplicationException(description);
            }

            try {
                // Numbering failures are only logged; the job is saved either way.
                job.autoNumber("Job");
            } catch (AutoNumberException ex) {
                application.log(ex);
            } catch (NumberExceededException ex) {
                application.log(ex);
            }

            job.save(true);
        }

        /**
         *  Determines the worktime from the Employee available on this particular day.
         *  For today the time already tracked is subtracted.
         *
         *  @return the work time from the employee of this Job
         */
        public double getWorkTime(DateTime day) {
            // Days before today have no capacity. Example: yesterday returns 0.0, while today and
            // later days return the employee's working time.
            if (new Value(new DateTime()).dateValue().compare(day) > 0) {
                return 0.0;
            }

            DateTime tomorrow = new DateTime(day);
            tomorrow.add(java.util.Calendar.DAY_OF_YEAR, 1);

            DocumentLink employeeLink = new DocumentLink(employee);
            employeeLink.setAccessControl(false);
            Document employeeDoc = null;
            try {
                employeeLink.setAccessControl(false);
                // An employee that cannot be loaded gives 0.0, which calculateEnd() counts as an
                // idle day.
                employeeDoc = application.getDocument(employeeLink);
            } catch (Exception ex) {
                application.log(ex);
                return 0.0;
            }
            Employee employee = new Employee(employeeDoc);
            double dayValue = employee.getWorkingTimeDay(day);

            // For today, time already tracked on the employee's jobs is subtracted, using the same
            // query as recalculate().
            if (new Value(new DateTime()).dateValue().compare(day) == 0) {
                Query timeTrackings = new Query();
                timeTrackings.setAccessControl(false);
                timeTrackings.setDocumentType(DocumentType.TIME_BIT);
                timeTrackings.addQueryExpression(new QueryExpression("Date", (byte) 0, new Value(day)));
                // This local allJobs holds the employee's job documents and hides the outer field
                // of the same name.
                CollectionDocument allJobs = employee.getJobs(false);
                if (allJobs.getDocumentCount() > 0) {
                    if (allJobs.getDocumentCount() == 1)
                        timeTrackings.addQueryExpression(new QueryExpression("Job", (byte) 0, new Value(allJobs.getDocument(0).createDocumentLink())));
                    else {
                        QueryExpression[] subExpressions = new QueryExpression[allJobs.getDocumentCount()];
                        for (int jobID = 0; jobID < allJobs.getDocumentCount(); jobID++) {
                            subExpressions[jobID] = new QueryExpression("Job", (byte) 0, new Value(allJobs.getDocument(jobID).createDocumentLink()));
                        }
                        timeTrackings.addQueryExpression(new QueryExpression(false, subExpressions));
                    }
                }
                CollectionDocument allTimeTrackings = application.performQuery(timeTrackings);
                for (int tt = 0; tt < allTimeTrackings.getDocumentCount(); tt++) {
                    dayValue -= allTimeTrackings.getDocument(tt).doubleValue("Time");
                }
            }
            return dayValue;
        }

        /**
         *  Determines the end of a job based on the begin and the estimated time
         */
        public void calculateEnd() {
            DateTime actualDay = new DateTime(jobBegin);
            jobEnd = new DateTime(actualDay);
            double time = estimatedTime;
            // Days are counted until the estimate is used up; zero estimate keeps the end at the
            // begin. Example: 10 h with 8 h per day ends two days after the begin. Counting gives up
            // after 3660 days in a row without working time (an employee that cannot be loaded or
            // has no contract); the end then follows the last day with working time, if any.
            int idleDays = 0;
            while (time > 0.0 && idleDays < 3660) {
                double workTime = getWorkTime(actualDay);
                time -= workTime;
                actualDay.add(java.util.Calendar.DAY_OF_YEAR, 1);
                if (workTime > 0.0) {
                    jobEnd = new DateTime(actualDay);
                    idleDays = 0;
                } else idleDays++;
            }
        }

        /**
         *  Checks, if the necessary number of Days is possible to work with concerning the available storage of the occupation
         *
         *  In this case a check will be carried out, if the available FTEs are high enough to fulfill the estimated Time within the time span defined by jobBegin and jobEnd
         *
         *  @return true, if estimated Time is not exceeding the time Span.
         */
        public boolean checkEstimatedTime(Projectile projectile) {
            double daysSpan = 0.0;
            double workingHoursDay = 0.0;
            // Hours per day always come from the standard calendar, while the working days are
            // counted with the employee's branch calendar or the standard branch's calendar.
            String branch = projectile.getStandardFiliale();
            Calendar calendar = projectile.getStandardCalendar();
            if (calendar != null) workingHoursDay = calendar.getWorkingHoursDay();
            Document employeeDoc = null;
            try {
                employeeDoc = application.getDocument(employee);
            } catch (DatastoreException ex) {
                application.log(ex);
            } catch (AccessException ex) {
                application.log(ex);
            }
            // Without a loaded employee document the standard branch calendar is used.
            if (employeeDoc != null) {
                String employeeStatus = employeeDoc.stringValue("Status");
                // Abstract employees pass without a check.
                if (Employees.isAbstract(employeeStatus)) {
                    //abstract employee, no check
                    return true;
                }
                calendar = projectile.getCalendar(employeeDoc.stringValue("Filiale"));
            } else {
                if (branch != null) calendar = projectile.getCalendar(branch);
                else {
                    //standard case we have no checkstandard branch or calendar in the enrollment, no way to get an upper bound for the time span of the job
                    return true;
                }
            }

            DateTime endInclusive = new DateTime(jobEnd);
            // One day is added to the end so the last day counts.
            endInclusive.add(java.util.Calendar.DATE, 1);
            // Counts working days from the begin up to the day after the end, passing the employee
            // document, which is null when loading failed.
            daysSpan = calendar.getWorkingDays(projectile, employeeDoc, jobBegin, endInclusive);

            // Fails when days times hours per day is below the estimate. Example: 5 days at 8 h
            // give 40 h; an estimate of 42 h fails, 40 h passes.
            if ((daysSpan * workingHoursDay) < estimatedTime) return false;
            return true;

        }
    }

    /**
     *  Class for Projects specially for the TopDownPlanning View
     *
     *  Has rudimentary Methods for: loading, editing and saving.
     */
    protected class ProjectValue {
        public boolean fix;

        public String projectName;

        public DateTime begin;

        public DateTime end;

        public double estimatedTime;

        public double cost;

        public ValueList projectManagers;

        public Document project;

        /**
         *  Creates a new ProjectValue from a real Document
         *  @param project the basis for ProjectValue
         */
        public ProjectValue(Document project) {
            // Reads the sub-project's planning values; estimatedTime and cost come from
            // ProjectTimePlanning and ProjectBudget, which timeSum() and costSum() add to the
            // jobs.
            this.project = project;
            fix = project.booleanValue("Fixed");
            projectName = project.stringValue("Description");
            begin = project.dateTimeValue("ProjectBeginDatePlanning");
            end = project.dateTimeValue("ProjectEndDatePlanning");
            estimatedTime = project.doubleValue("ProjectTimePlanning");
            cost = project.doubleValue("ProjectBudget");
            projectManagers = project.collectionValue("ProjectManagers");
        }

        /**
         *  Creates an empty ProjectValue for filling out fields.
         */
        public ProjectValue() {
            // Defaults for a blank row; begin and end start at the parent's planned begin until
            // the listener overwrites them from the fields.
            fix = false;
            projectName = "";
            begin = parentProject.dateTimeValue("ProjectBeginDatePlanning");
            end = parentProject.dateTimeValue("ProjectBeginDatePlanning");
            estimatedTime = 0.0;
            cost = 0.0;
            projectManagers = new ValueListImpl();

            project = null;
        }

        /**
         *  Saves the editing values in the presented Project Document.
         *  Creates a new sub project, if none was present.
         */
        public void save() throws DatastoreException, ApplicationException {
            // Without a document a new project is created under the parent; Apply calls this after
            // the parent has been saved.
            if (project == null) {
                project = application.createDocument("Project");
                project.setValue("ParentProject", new DocumentLink(parentProject));
            }
            //Update
            project.setValue("Fixed", fix);
            project.setValue("Description", projectName);
            project.setValue("ProjectBeginDatePlanning", begin);
            project.setValue("ProjectEndDatePlanning", end);
            project.setValue("ProjectTimePlanning", estimatedTime);
            project.setValue("ProjectBudget", cost);
            project.setValue("ProjectManagers", projectManagers);
            // Same clamp as for jobs: an end before the begin is raised to the begin.
            if (project.dateValue("ProjectEndDatePlanning").compare(project.dateValue("ProjectBeginDatePlanning")) < 0) {
                project.setValue("ProjectEndDatePlanning", project.getValue("ProjectBeginDatePlanning"));
            }

            project.save(true);
        }
    }

    /**
     * Walks up the ParentProject chain and only ever extends end dates: when a parent ends before
     * this project, its end is moved, saved and the check repeats one level higher. Example: the
     * project ends on the 20th and its parent on the 15th; the parent becomes the 20th, then its
     * own parent is checked. The walk stops at a project without parent or whose parent already
     * ends at or after it.
     */
    private void updateParentProjectEnd(Document project) {
        if (project.documentLinkValue("ParentProject") != null) {
            DocumentLink parentProject = project.documentLinkValue("ParentProject");
            DateTime end = project.dateTimeValue("ProjectEndDatePlanning");

            parentProject.setAccessControl(false);
            try {
                Document parentProjectDoc = application.getDocument(parentProject, true);
                DateTime parentEnddate = parentProjectDoc.dateTimeValue("ProjectEndDatePlanning");
                if (parentEnddate.compare(end) < 0) {
                    parentProjectDoc.setValue("ProjectEndDatePlanning", end);
                    parentProjectDoc.save(true);
                    // The recursive call comes before this level's warning, so higher levels are
                    // updated and warned first.
                    updateParentProjectEnd(parentProjectDoc);
                    application.getCurrentView().showDialog(new ViewDialog((byte) 1, application.getCaption("Warning", "ParentProject End was increased due to End of Project"), null));
                }
            } catch (Exception ex) {
                // Any failure is logged and ends the walk at that level.
                application.log(ex);
            }
        }
    }

}
