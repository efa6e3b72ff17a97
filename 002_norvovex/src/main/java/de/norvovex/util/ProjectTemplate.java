package de.norvovex.util;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.projectCreation.ProjectCreationConfig;
import de.norvovex.projectile.Projectile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Each instance is bound to one top project, which fixes id 00000 and the date scale for
 * everything written through it.
 */
public class ProjectTemplate {

    private Application application;
    private Document topProject;
    /**
     * Pads ids to five digits, so counter 7 becomes "00007"; the top project is always formatted
     * with 0, and every date line refers to "00000".
     */
    private NumberFormat idFormat;

    /**
     * Used to build per-client subdirectory names in templateHandling, e.g.
     * "projectTemplates_cl_12" for client 12.
     */
    public static final String TEMPLATE_DIR = "projectTemplates";
    /**
     * Used both to list template files and to strip the suffix in getTemplateName.
     */
    public static final String PROJECT_TEMPLATE_EXT = ".projectTemplate";

    public ProjectTemplate(Document project) {
        this.topProject = project;
        this.application = project.getApplication();
        idFormat = new DecimalFormat("00000");
    }

    /**
     * Creates or truncates the file, writes the template through the Writer overload and then
     * closes the file writer.
     */
    public void format(String fileName, String displayName) throws IOException, ApplicationException {

        FileWriter out = new FileWriter(fileName);
        format(out, displayName);
        out.close();

    }

    /**
     * Runs in two phases: the recursive walk must finish first, because a timing is only written
     * when both of its ends already have ids in jobIds.
     */
    public void format(Writer writer, String displayName) {

        PrintWriter out = new PrintWriter(writer);

        // The extra "\n" plus println leaves a blank line after the header; getTemplateName reads
        // the display name back from this first line.
        out.println("//" + displayName + "\n");

        Hashtable<DocumentLink, String> jobIds = new Hashtable();
        int id = 0;

        // The returned value is the next free id, so Timing sections are numbered after all tree
        // sections.
        id = formatProject(topProject, out, id, null, jobIds);

        // Keys are "idA\nidB", because the same timing is found once from each of its two ends.
        HashSet<String> timings = new HashSet();

        // Iteration follows the Hashtable's key order, not the tree order, and that order decides
        // the order and numbering of Timing sections.
        Iterator i = jobIds.keySet().iterator();
        while (i.hasNext()) {

            DocumentLink jobLink = (DocumentLink) i.next();
            jobLink.setAccessControl(false);
            String jobId = jobIds.get(jobLink);

            // Finds every ProjectTiming where this link is either JobA or JobB, with access
            // control turned off as on the link itself.
            Query q = new Query();
            q.setDocumentType("ProjectTiming");

            q.setAccessControl(false);
            q.add(Query.or(
                    Query.exp("JobA", "=", new Value(jobLink)),
                    Query.exp("JobB", "=", new Value(jobLink))));

            CollectionDocument allTimings = application.performQuery(q);

            for (int t = 0; t < allTimings.getDocumentCount(); t++) {

                Document timing = allTimings.getDocument(t);
                DocumentLink a = timing.documentLinkValue("JobA");
                DocumentLink b = timing.documentLinkValue("JobB");

                // Picks the other end of the timing and writes it only if that end was also
                // emitted. Example: visiting job 00003, a timing with JobA = that job and JobB
                // mapped to 00005 gives ObjectA:00003, ObjectB:00005; visiting 00005 later reaches
                // the same timing through the else branch, builds the same pair, and formatTiming
                // skips it.
                if (a.equals(jobLink)) {
                    if (jobIds.get(b) != null) {
                        id = formatTiming(timing, out, id, jobId, jobIds.get(b), timings);
                    }
                } else {
                    if (jobIds.get(a) != null) {
                        id = formatTiming(timing, out, id, jobIds.get(a), jobId, timings);
                    }
                }
            }

        }
    }

    /**
     * Writes one project section and everything below it, depth-first, and returns the next free
     * id. A null parentId marks the top project, which gets no ParentProject line and no Start/End
     * lines because its own start is the reference point.
     */
    protected int formatProject(Document project, PrintWriter out, int id, String parentId, Hashtable<DocumentLink, String> jobIds) {

        String projectId = idFormat.format(id);

        out.println("[Project]:" + projectId);

        print(out, project, "Name", "Description");

        if (parentId != null) {
            out.println("ParentProject:" + parentId);
        }

        // These three fields are written unless their WriteToTemplate property is false; a missing
        // property defaults to "1" and counts as true.
        if (project.getProperty("External", "WriteToTemplate", new Value("1")).booleanValue()) {
            print(out, project, "External");
        }

        if (project.getProperty("Customer", "WriteToTemplate", new Value("1")).booleanValue()) {
            print(out, project, "Customer");
        }

        if (project.getProperty("Contact", "WriteToTemplate", new Value("1")).booleanValue()) {
            print(out, project, "Contact");
        }

        // Subprojects get their planned begin and end as percentages of the top project span.
        if (parentId != null) {

            String topId = idFormat.format(0);
            out.println("Start:$" + topId + ".Start + " + getPercentage(project.dateValue("ProjectBeginDatePlanning")) + "%");
            out.println("End:$" + topId + ".Start + " + getPercentage(project.dateValue("ProjectEndDatePlanning")) + "%");

        }

        print(out, project, "Priority");
        print(out, project, "Rate");
        print(out, project, "Budget");
        print(out, project, "CostCenter");
        print(out, project, "OrderNumber");
        print(out, project, "Probability");
        print(out, project, "Category");
        print(out, project, "Currency");
        print(out, project, "Link");

        addToProjectTemplate(project, out);

        // Unlike the fields above, Note is written only when its CopyToTemplate property exists
        // and is true.
        Value prop = project.getProperty("Note", "CopyToTemplate");

        if (prop != null) {
            if (prop.booleanValue()) {
                print(out, project, "Note");
            }
        }

        // The project keeps the id it was formatted with, and its jobs start from the next one.
        id++;

        out.println("");

        boolean presetEmployee = false;
        String sortFieldJobs = null;

        // The ProjectCreation customization is read here and again in each formatJob call.
        Projectile projectile = application.getComponentOfType(Projectile.class);
        Document config = projectile.getCustomization("ProjectCreation");

        // SortJobsField is only considered when a PresetEmployeesInTemplates value exists,
        // whatever that value is.
        if(config.hasValue("PresetEmployeesInTemplates")){
            if(config.booleanValue("PresetEmployeesInTemplates")){
                presetEmployee = true;
            }
            if(config.hasValue("SortJobsField") && !config.getValue("SortJobsField").isNull()){
                sortFieldJobs = config.stringValue("SortJobsField");
                // A sort field that the Job template does not have is dropped, and jobs keep their
                // stored order.
                DocumentTemplate jobTemp = application.getTemplate("Job");
                if(!jobTemp.hasValue(sortFieldJobs)){
                    sortFieldJobs = null;
                }
            }
        }

        ValueList jobs = project.collectionValue("Jobs");

        // Sorting happens before ids are assigned, so job ids follow the sorted order.
        if(sortFieldJobs != null){
            Sorting sorting = new Sorting();
            sorting.sort(sortFieldJobs,true);
            jobs.sort(sorting.getComparator(application));
        }

        // In merge mode this records the Descriptions already written, so later jobs with the same
        // Description are skipped; in preset mode old ProcessIds map to the ProcessId written for
        // them. Both kinds of keys share this one map.
        HashMap<String,String> processes = new HashMap<String, String>();

        for (int i = 0; i < jobs.size(); i++) {

            // The id is only consumed by the id++ after a job is written, so a job that fails to
            // load or is skipped leaves it for the next job.
            String jobId = idFormat.format(id);

            try {

                DocumentLink jobLink = jobs.get(i).documentLinkValue();
                jobLink.setAccessControl(false);
                Document job = application.getDocument(jobLink);

                // With presetEmployee every job is written on its own; otherwise only the first
                // job of each Description is written, and later ones are folded into it.
                String name = job.stringValue("Description");

                // job von template auslassen, wenn er schon vom gleichen typ ist
                if(presetEmployee || !processes.containsKey(name)){
                    jobIds.put(jobLink, jobId);

                    if(presetEmployee){
                        Document copyJob = new DocumentImpl(job);

                        String oldProcessId = job.stringValue("ProcessId");
                        String newProcessId = copyJob.stringValue("ProcessId");

                        // If the old ProcessId was already mapped, the job written to the template
                        // carries the mapped value instead.
                        if(processes.containsKey(oldProcessId)){
                            newProcessId = processes.get(oldProcessId);
                            copyJob.setValue("ProcessId",newProcessId);
                        }

                        processes.put(oldProcessId,newProcessId);

                        id = formatJob(copyJob, out, id, jobId, projectId);
                    }
                    else{
                        // In merge mode sumJob starts as a DocumentImpl of job, and then every
                        // field whose WriteToTemplate property is set and true takes job's value.
                        Document sumJob = new DocumentImpl(job);

                        for (int s = 0; s < sumJob.size(); s++) {

                            DocumentField df = sumJob.getField(s);

                            if (!J.isNull(df.getProperty("WriteToTemplate")) && df.getProperty("WriteToTemplate").booleanValue()) {
                                sumJob.setValue(s, job.getValue(s));
                            }
                        }

                        // Later jobs with the same Description add their EstimatedTime and point
                        // to the same jobId, so their timings attach to the merged section.
                        // Example: three "Design" jobs of 4, 2 and 3 give one Job section with
                        // EstimatedTime 9. A later job that cannot be loaded is skipped and adds
                        // nothing.
                        for (int j = i + 1; j < jobs.size(); j++) {

                            try {
                                DocumentLink link = jobs.get(j).documentLinkValue();
                                link.setAccessControl(false);
                                Document currentJob = application.getDocument(link);
                                if(currentJob.stringValue("Description").equals(name)){
                                    sumJob.setValue("EstimatedTime",sumJob.doubleValue("EstimatedTime") + currentJob.doubleValue("EstimatedTime"));
                                    jobIds.put(link, jobId);
                                }
                            } catch (AccessException ex) {

                            } catch (DataNotFoundException ex) {

                            }
                        }

                        id = formatJob(sumJob, out, id, jobId, projectId);
                    }
                    processes.put(name,job.stringValue("ProcessId"));
                    id++;
                    }
            } catch (AccessException ex) {

            } catch (DataNotFoundException ex) {
            }

        }

        ValueList budgets = project.collectionValue("Budgets");

        for (int i = 0; i < budgets.size(); i++) {

            DocumentLink budgetLink = budgets.get(i).documentLinkValue();
            budgetLink.setAccessControl(false);
            Document budget = null;

            try {
                budget = application.getDocument(budgetLink);

                // formatBudget returns id + 1, so the budget's own id is the returned value minus
                // one; it is recorded so that timings can point at budgets.
                id = formatBudget(budget, out, id, projectId);
                String budgetId = idFormat.format(id - 1);
                jobIds.put(budgetLink, budgetId);

            } catch (AccessException ex) {

            } catch (DataNotFoundException ex) {
            }
        }


        ValueList milestones = project.collectionValue("Milestones");

        for (int i = 0; i < milestones.size(); i++) {

            DocumentLink milestoneLink = milestones.get(i).documentLinkValue();
            milestoneLink.setAccessControl(false);
            Document milestone = null;

            try {
                milestone = application.getDocument(milestoneLink);

                // As with budgets, the milestone's id is one less than the returned counter.
                id = formatMilestone(milestone, out, id, projectId);
                String msId = idFormat.format(id - 1);
                jobIds.put(milestoneLink, msId);

            } catch (AccessException ex) {

            } catch (DataNotFoundException ex) {
            }


        }

        if (project.hasValue("Todos")) {
            ValueList todos = project.collectionValue("Todos");
            out.println("");

            for (int i = 0; i < todos.size(); i++) {

                DocumentLink todoLink = todos.get(i).documentLinkValue();
                todoLink.setAccessControl(false);
                Document todo = null;

                try {
                    todo = application.getDocument(todoLink);

                    id--;
                    id = formatTodo(todo, out, id, projectId, "Project");
                    id++;
                    String tdId = idFormat.format(id - 1);
                    jobIds.put(todoLink, tdId);

                } catch (AccessException ex) {

                } catch (DataNotFoundException ex) {
                }


            }
        }


        // Subprojects are sorted by the application's descriptive sorting, and each one recurses
        // with this project's id as parent, sharing jobIds and the counter.
        ValueList subProjects = project.collectionValue("Subprojects");
        subProjects.sort(application.getDescriptiveSorting());

        for (int i = 0; i < subProjects.size(); i++) {

            DocumentLink subLink = subProjects.get(i).documentLinkValue();
            subLink.setAccessControl(false);
            Document subProject = null;

            try {
                subProject = application.getDocument(subLink);
                id = formatProject(subProject, out, id, projectId, jobIds);

            } catch (AccessException ex) {

            } catch (DataNotFoundException ex) {
            }
        }

        return id;

    }

    public int formatJob(Document job, PrintWriter out, int id, String jobId, String projectId) {

        out.println("[Job]:" + jobId);

        print(out, job, "Name", "Description");
        out.println("Project:" + projectId);
        print(out, job, "External");

        print(out, job, "Priority");
        print(out, job, "Occupation");

        print(out, job, "EstimatedTime");

        Projectile projectile = application.getComponentOfType(Projectile.class);
        Document config = projectile.getCustomization("ProjectCreation");

        // Employee and ProcessId are written only when employees are preset in templates.
        if (config.hasValue("PresetEmployeesInTemplates") && config.booleanValue("PresetEmployeesInTemplates")) {
            print(out, job, "Employee");
            print(out, job, "ProcessId");
        }
        if (job.hasValue("Phase")) {
            print(out, job, "Phase");
        }

        print(out, job, "Note");


        // Extra fields flagged WriteToTemplate are appended after the fixed fields.
        addToProjectTemplate(job, out);


        String topId = idFormat.format(0);
        out.println("Start:$" + topId + ".Start + " + getPercentage(job.dateValue("BeginDatePlanning")) + "%");
        out.println("End:$" + topId + ".Start + " + getPercentage(job.dateValue("EndDatePlanning")) + "%");


        if (job.hasValue("Todos")) {
            ValueList todos = job.collectionValue("Todos");
            out.println("");

            for (int i = 0; i < todos.size(); i++) {

                DocumentLink todoLink = todos.get(i).documentLinkValue();
                todoLink.setAccessControl(false);
                Document todo = null;

                try {
                    todo = application.getDocument(todoLink);

                    id = formatTodo(todo, out, id, jobId, "Job");

                } catch (AccessException ex) {

                } catch (DataNotFoundException ex) {
                }


            }
        }

        out.println("");

        return id;
    }

    /**
     * Returns id unchanged if the same ordered pair was already written; otherwise it writes the
     * section and returns id + 1.
     */
    private int formatTiming(Document timing, PrintWriter out, int id, String jobA, String jobB, HashSet<String> timings) {

        if (timings.contains(jobA + "\n" + jobB)) {
            return id;
        }

        String timingId = idFormat.format(id);
        out.println("[Timing]:" + timingId);

        out.println("ObjectA:" + jobA);
        out.println("ObjectB:" + jobB);
        // The value of the timing's ProjectOrder field is written under the key "Timing".
        print(out, timing, "Timing", "ProjectOrder");

        print(out, timing, "MinTime");
        print(out, timing, "MaxTime");

        print(out, timing, "DaysPerWeek");


        out.println("");


        // Recorded only after writing, so only the first timing document for a given pair ends up
        // in the template.
        timings.add(jobA + "\n" + jobB);

        return id + 1;
    }

    /**
     * Writes a budget section with the current id and returns the next free id.
     */
    public int formatBudget(Document budget, PrintWriter out, int id, String projectId) {

        String budgetId = idFormat.format(id);
        out.println("[Budget]:" + budgetId);

        print(out, budget, "Name", "Description");

        out.println("Project:" + projectId);

        print(out, budget, "Cost", "Cost");
        print(out, budget, "BudgetIntern", "BudgetIntern");
        print(out, budget, "BudgetExtern", "BudgetExtern");

        String topId = idFormat.format(0);
        out.println("DateBegin:$" + topId + ".Start + " + getPercentage(budget.dateValue("DateBegin")) + "%");
        out.println("DateEnd:$" + topId + ".Start + " + getPercentage(budget.dateValue("DateEnd")) + "%");
        out.println("");

        // Fields from addToProjectTemplate come after the blank line that ends the fixed part of
        // the budget section.
        addToProjectTemplate(budget, out);

        return id + 1;
    }

    /**
     * Increments before use and returns the id it used, not the next free one; fieldName is the
     * key of the owner line, "Project" or "Job", and jobId is the owner's id.
     */
    public int formatTodo(Document todo, PrintWriter out, int id, String jobId, String fieldName) {

        id++;

        String todoId = idFormat.format(id);
        out.println("[Todo]:" + todoId);

        print(out, todo, "Name", "Name");


        out.println(fieldName + ":" + jobId);
        print(out, todo, "Note", "Note");

        String topId = idFormat.format(0);
        out.println("Date:$" + topId + ".Start + " + getPercentage(todo.dateValue("Date")) + "%");


        out.println("");

        addToProjectTemplate(todo, out);

        return id;
    }

    /**
     * Writes a milestone section with the current id and returns id + 1.
     */
    public int formatMilestone(Document milestone, PrintWriter out, int id, String projectId) {


        String milestoneId = idFormat.format(id);
        out.println("[Milestone]:" + milestoneId);

        print(out, milestone, "Name", "Description");
        out.println("Project:" + projectId);

        print(out, milestone, "Employee", "Employee");

        String topId = idFormat.format(0);
        out.println("Date:$" + topId + ".Start + " + getPercentage(milestone.dateValue("Date")) + "%");

        if (milestone.hasValue("Phase")) {
            print(out, milestone, "Phase");
        }

        addToProjectTemplate(milestone, out);

        out.println("");

        return id + 1;
    }

    /**
     * Appends each field whose WriteToTemplate property is true. Fields without a BackLink
     * property are printed when CopyToDuplicate is missing or true.
     */
    private void addToProjectTemplate(Document document, PrintWriter out) {

        for (int i = 0; i < document.size(); i++) {

            Value writeOption = document.getProperty(i, "WriteToTemplate");
            Value copyOption = document.getProperty(i, "CopyToDuplicate");
            Value linkOption = document.getProperty(i, "BackLink");

            // For a field with a BackLink property, the linked document is loaded, and the field
            // is printed once for each collection field there whose BackLink names this field,
            // provided CopyToDuplicate is missing or true.
            if (writeOption != null && writeOption.booleanValue() && linkOption != null) {

                String fieldName = document.getName(i);
                Value value = document.getValue(fieldName);

                // type 8: document link
                if (value != null && value.getType() == 8 && !document.getValue(fieldName).isNull()) {

                    DocumentLink fieldLink = document.getValue(fieldName).documentLinkValue();

                    try {
                        Document documentFromLink = application.load(fieldLink);

                        for (int ii = 0; ii < documentFromLink.size(); ii++) {

                            Value linkOption2 = documentFromLink.getProperty(ii, "BackLink");
                            String fieldName2 = documentFromLink.getName(ii);
                            Value value2 = documentFromLink.getValue(fieldName2);

                            // type 7: collection of links
                            if (linkOption2 != null && linkOption2.stringValue().equals(fieldName) && value2.getType() == 7) {
                                if (copyOption == null || (copyOption != null && copyOption.booleanValue())) {
                                    print(out, document, fieldName);
                                }
                            }
                        }
                    } catch (DataNotFoundException e) {
                        // A link that cannot be loaded is reported on the error stream, and the
                        // field is left out.
                        e.printStackTrace();
                    }
                }
            }

            if (writeOption != null && writeOption.booleanValue() && linkOption == null) {
                if (copyOption == null || (copyOption != null && copyOption.booleanValue())) {
                    print(out, document, document.getName(i));
                }
            }
        }
    }

    /**
     * Maps a date onto the top project's planned span as a whole percentage clamped to 0..100.
     * Example: with a span of 40 days, a date 10 days after the begin gives 10 / 40 * 100 = 25; a
     * date before the begin gives 0, and one after the end gives 100.
     */
    private int getPercentage(DateTime date) {

        DateTime topProjectStart = topProject.dateTimeValue("ProjectBeginDatePlanning");

        int topProjectDays = (int) topProject.dateTimeValue("ProjectBeginDatePlanning").daysTill(topProject.dateTimeValue("ProjectEndDatePlanning"));
        int daysUntil = (int) topProjectStart.daysUntil(date);

        if (daysUntil < 0) {
            return 0;
        }
        if (daysUntil > topProjectDays) {
            return 100;
        }

        // Value.round with 0 decimals rounds to a whole number before the int cast.
        return (int) Value.round((double) daysUntil / (double) topProjectDays * 100.0, 0);
    }

    private void print(PrintWriter out, Document document, String field) {
        print(out, document, field, field);
    }

    /**
     * name is the key that is written and field is the field that is read; a null value writes
     * nothing at all.
     */
    private void print(PrintWriter out, Document document, String name, String field) {

        Value value = document.getValue(field);

        if (value.isNull()) {
            return;
        }

        // type 7: collection value
        if (value.getType() == 7) {

            // Each element gets its own numbered line starting at 1, keyed by field rather than
            // name, e.g. "1.Employee:..." and then "2.Employee:...".
            ValueList collection = document.collectionValue(field);

            for (int i = 0; collection != null && i < collection.size(); i++) {
                out.println((i + 1) + "." + field + ":" + collection.get(i).stringValue());
            }

        } else {
            String text = null;

            // type 0: string, type 8: document link
            if (value.getType() == 0) {
                // Line breaks are replaced so that a string value always stays on one template
                // line.
                text = value.stringValue();
                text = StringUtils.change("\n", " ", text);
                text = StringUtils.change("\r", "", text);
            }
            else if (value.getType() == 8) {
                try {
                    // Links are written as the linked document's first key, not as the raw link.
                    text = Links.getFirstKey(application, value.documentLinkValue());
                } catch (DataNotFoundException ex) {
                    application.log(ex);
                }
            }
            else {
                text = value.stringValue();
            }

            Value writeOption = document.getProperty(field, "WriteToTemplate");
            // A field whose WriteToTemplate property is explicitly false still gets its key, but
            // with an empty value.
            if (writeOption != null && !writeOption.booleanValue()) {
                out.println(name + ":");
            } else {
                out.println(name + ":" + text);
            }

        }
    }

    /**
     * Returns template paths for a client: with "*" the listing of all template files in the
     * client directory, with a non-blank name a one-element array holding the full path, and null
     * for a blank name. Throws ApplicationException when no template directory is configured.
     */
    public static String[] templateHandling(Application application, String fileName) throws IOException, ApplicationException {

        String clientId = application.getClientId();
        ProjectCreationConfig projectCreationConfig = application.getComponentOfType(ProjectCreationConfig.class);

        String baseTemplateDir = projectCreationConfig.getTemplateDirectory();

        if (baseTemplateDir == null || baseTemplateDir.trim().length() == 0) {
            LocalizedString ls = new LocalizedString("System", "Project template directory not found");
            throw new ApplicationException(ls);
        }

        baseTemplateDir = Fullname.fullname(baseTemplateDir);

        // The trailing separator lets later concatenations form paths inside the directory.
        if (!baseTemplateDir.endsWith(File.separator)) {
            baseTemplateDir = baseTemplateDir + File.separator;
        }

        String clientDirName = baseTemplateDir;

        // Client "0" uses the base directory directly, and any other client gets its own
        // subdirectory.
        if (!clientId.equals("0")) {
            clientDirName = baseTemplateDir + TEMPLATE_DIR + "_" + "cl_" + clientId;
            File clientTempDir = new File(clientDirName);

            // The subdirectory is seeded with copies of the base templates only when it is first
            // created; an existing client directory is never refreshed from the base.
            if (!clientTempDir.exists()) {
                clientTempDir.mkdir();

                String file[] = FileUtils.dir(baseTemplateDir + "*" + PROJECT_TEMPLATE_EXT, false);
                for (int f = 0; f < file.length; f++) {

                    File templateFile = new File(baseTemplateDir + File.separator + file[f]);

                    FileUtils.copy(templateFile, clientTempDir);

                }
            }

        }

        if (!clientDirName.endsWith(File.separator)) {
            clientDirName = clientDirName + File.separator;
        }

        if (fileName.equals("*")) {

            String file[] = FileUtils.dir(clientDirName + "*" + PROJECT_TEMPLATE_EXT, false);

            return file;

        } else if (!fileName.trim().equals("")) {

            String file[] = new String[1];

            file[0] = clientDirName + fileName;

            // Canonical paths resolve ".." segments and links, so a name like
            // "../x.projectTemplate" that leads outside the client directory is rejected with an
            // IOException.
            if (!isInsideDirectory(new File(clientDirName), new File(file[0]))) {
                throw new IOException("Project template is not located in the template directory: " + fileName);
            }

            return file;
        }
        return null;
    }

    /**
     * Appending the separator before the prefix test keeps a sibling such as
     * "projectTemplates_cl_123" from passing as inside "projectTemplates_cl_12".
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String dirPath = directory.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Returns the display name stored in the template's "//" header line, as written by format, or
     * else the given file name; in both cases a trailing template extension is removed.
     */
    public static String getTemplateName(Application application, String fileName) {
        try {
            String file[] = templateHandling(application, fileName);

            BufferedReader in = new BufferedReader(new FileReader(file[0]));

            String line = in.readLine();

            if (line != null && line.startsWith("//")) {
                fileName = line.substring(2);
            }

            in.close();

        } catch (Exception ex) {
            // Any failure, including a blank name for which templateHandling returns null, is
            // logged, and the file name is used instead.
            application.log("could not read display name of project template, will use file name");
        }

        if (fileName.endsWith(ProjectTemplate.PROJECT_TEMPLATE_EXT)) {
            fileName = StringUtils.before(fileName, ProjectTemplate.PROJECT_TEMPLATE_EXT);
        }

        return fileName;
    }
}
