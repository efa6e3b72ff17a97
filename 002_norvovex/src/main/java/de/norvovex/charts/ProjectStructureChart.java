package de.norvovex.charts;

import com.cyteto.bsm.webgui.util.DocumentBasedEntity;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.velocity.engine.RenderingUtils;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * Implementation of a chart functionality to show economic values of a project
 * or a number of projects.
 *
 */
public class ProjectStructureChart extends AbstractProjectileChart {

    /**
     * Parameters.
     */
    protected Document parameters;

    /**
     * Structure tree.
     */
    private ProjectItem structureTree;

    /**
     * Total depth of the structure tree.
     */
    private int totalDepth;

    /**
     * Constructor.
     */
    public ProjectStructureChart() {
    }

    public ProjectStructureChart(Application application) {
        super(application, "ProjectStructureChart");
    }

    /**
     * Format command. Formates a spread sheet.
     *
     * @param output
     * document writer
     */
    public void format(DocumentWriter output) {
        // Any failure while rendering the template is only logged, so the parameter info below is
        // still added.
        try {
            TemplateManager templateManager = application.getComponentOfType(TemplateManager.class);
            Template template = templateManager.getTemplate(
                    "project-structure-plan", application.getGuiLevel());
            VelocityContext context = new VelocityContext();
            context.put("chart", this);
            // An empty list the template can fill while it renders.
            List<String> hasMoreList = new ArrayList<String>();
            context.put("hasMoreList", hasMoreList);
            context.put("util", new RenderingUtils(application));
            StringWriter html = new StringWriter();
            template.merge(context, html);
            output.addFinalHTML(html.toString());
        } catch (Exception ex) {
            application.log(ex);
        }
        ChartUtils.addDefaultParameterInfo(this, output);
    }

    /**
     * Only format 0 is supported; every other format code is refused.
     */
    public boolean supportsFormat(byte format) {
        if (format != 0) {
            return false;
        }
        return true;
    }

    /**
     * Evaluates the chart.
     *
     * @param parameters
     * parameters as Document
     * @param result
     * result object
     * @return Indicates successful evaluation
     */
    public boolean evaluate(Document parameters, ChartResult result) {
        this.parameters = parameters;
        ChartInputDataFilter filter = new ChartInputDataFilter(application,
                new ProjectStructureChartFilter(application),
                Fullname.fullname("./config/charts/ProjectStructureChart.xml"));
        Map<String, CollectionDocument> data = filter.getSourceData(parameters);
        // Filtering data and getting the top projects
        CollectionDocument projects = data.get("Project");
        // With no "Project" collection from the filter, all projects are queried unfiltered.
        if (projects == null) {
            Query q = new Query();
            q.setDocumentType("Project");
            projects = application.performQuery(q);
        }
        Projectile projectile = application.getComponentOfType(Projectile.class);
        // Only the first top project is evaluated; any others are ignored.
        CollectionDocument topProjects = projectile.getTopProjects(projects);
        // Checking if some top projects exist and evaluating the first one.
        if (topProjects.getDocumentCount() == 0) {
            result.setValid(false);
            result.setErrorMessage(new LocalizedString("System", "No data found"));
            return false;
        } else {
            try {
                evaluateProject(application.getDocument(topProjects.getDocumentLink(0)));
            } catch (AccessException ex) {
                application.handleException(ex);
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            }
        }
        return true;
    }

    /**
     * Returns the top project from structure tree.
     */
    public ProjectItem getTopProject() {
        return structureTree;
    }

    /**
     * Returns the total depth of the structure tree.
     */
    public int getTotalDepth() {
        return totalDepth;
    }

    /**
     * Generates structure tree by the given top project.
     */
    protected void evaluateProject(Document project) {
        structureTree = new ProjectItem(project);
        spreadSheet.selectWorksheet(project.getDisplayName());
        // Depth counts levels including the top project, so a project without subprojects has
        // depth 1.
        int i = countDepth(project);
        totalDepth = i;
        // The tree root is built from the same document passed here, so jobs and subprojects
        // attach to structureTree.
        evaluate(structureTree, project);
    }

    /**
     * Evaluates the given project element recursively.
     */
    protected int evaluate(ProjectItem projectItem, Document project) {
        // A missing or null "Subprojects" or "Jobs" value leaves that list null, and that branch
        // is skipped.
        Value subProjectValue = project.getValue("Subprojects");
        ValueList subProjects = null;
        if ((subProjectValue != null) && (!subProjectValue.isNull())) {
            subProjects = subProjectValue.collectionValue();
        }
        Value jobValue = project.getValue("Jobs");
        ValueList jobs = null;
        if ((jobValue != null) && (!jobValue.isNull())) {
            jobs = jobValue.collectionValue();
        }
        if (jobs != null) {
            for (int i = 0; i < jobs.size(); i++) {
                Document job = null;
                try {
                    // Jobs or subprojects that cannot be loaded are reported and left out of the
                    // tree; the rest still load.
                    job = application.getDocument(jobs.get(i).documentLinkValue());
                } catch (AccessException ex) {
                    application.handleException(ex);
                    continue;
                } catch (DataNotFoundException ex) {
                    application.handleException(ex);
                    continue;
                }
                projectItem.addJob(new JobItem(job));
            }
        }
        if (subProjects != null) {
            for (int counter = 0; counter < subProjects.size(); counter++) {
                Document subProject = null;
                try {
                    subProject = application.getDocument(subProjects.get(counter).documentLinkValue());
                } catch (AccessException ex) {
                    application.handleException(ex);
                    continue;
                } catch (DataNotFoundException ex) {
                    application.handleException(ex);
                    continue;
                }
                ProjectItem subProjectItem = new ProjectItem(subProject);
                projectItem.addProject(subProjectItem);
                // Recursion follows the "Subprojects" links with no cycle check, so a project
                // linking back to an ancestor would recurse without end.
                evaluate(subProjectItem, subProject);
            }
        }
        // The return value is always 0.
        return 0;
    }

    /**
     * Counts the depth of the structure tree recursively.
     */
    public int countDepth(Document project) {
        int depht = 0;
        Value subProjectValue = project.getValue("Subprojects");
        ValueList subProjects = null;
        if ((subProjectValue != null) && (!subProjectValue.isNull())) {
            subProjects = subProjectValue.collectionValue();
        }
        if (subProjects != null) {
            for (int counter = 0; counter < subProjects.size(); counter++) {
                Document subProject = null;
                try {
                    subProject = application.getDocument(subProjects.get(counter).documentLinkValue());
                } catch (AccessException ex) {
                    application.handleException(ex);
                    continue;
                } catch (DataNotFoundException ex) {
                    application.handleException(ex);
                    continue;
                }
                // The deepest branch decides the depth; unreadable subprojects add no depth.
                int subDepht = countDepth(subProject);
                if (subDepht > depht) {
                    depht = subDepht;
                }
            }
        }
        // The +1 counts this project's own level.
        return depht + 1;
    }

    /**
     * Registers this chart in the chart registry.
     */
    @Override
    public void registerChart() {
        ChartRegistry.registerChart("ProjectChart", "PerformProjectStructureChart", getClass());
    }

    /**
     * Class for the job information.
     */
    public class JobItem extends DocumentBasedEntity {

		private static final long serialVersionUID = 1L;
		private Job jobEntity;

        JobItem(Document document) {
            super(document);
        }

        /**
         * Gets the description of the job.
         */
        public String getDescription() {
            return document.stringValue("Description");
        }

        /**
         * Loads Job entity class.
         */
        private void loadJobEntity() {
            // The Job wrapper is created once on first use and then reused by the getters.
            if (jobEntity == null) {
                jobEntity = new Job(document);
            }
        }

        /**
         * Gets the actual time spent of the job
         * rounded to TWO digits after comma.
         */
        public String getActualTime() {
            loadJobEntity();
            Status state = jobEntity.getActualTime();
            String actualTime = "";
            if ((state.getTime() != null) && (!state.getTime().isNull())) {
                actualTime = StringUtils.printPrecision(state.getTime().doubleValue(), 2);
            }
            return actualTime;
        }

        /**
         * Gets the estimated time of the job
         * rounded to TWO digits after comma.
         */
        public String getEstimatedTime() {
            loadJobEntity();
            // The estimate comes from the actual-time status; an absent value shows "N/A", unlike
            // the project version, which shows an empty string.
            Status state = jobEntity.getActualTime();
            String estimatedTime = "";
            if ((state.getEstimatedTime() != null) && (!state.getEstimatedTime().isNull())) {
                estimatedTime = StringUtils.printPrecision(state.getEstimatedTime().doubleValue(), 2);
            } else {
                estimatedTime = "N/A";
            }
            return estimatedTime;
        }

        /**
         * Returns the localized closed caption if the job is closed,
         * otherwise an empty string.
         */
        public String getClosed() {
            String closed = "";
            if ((document.getValue("Closed") != null) && (!document.getValue("Closed").isNull())) {
                // Any non-null "Closed" value counts as closed, whatever the value is.
                closed = ProjectStructureChart.this.application.getCaption("Chart", "JobClosed");
            }
            return closed;
        }

        /**
         * Gets the actual state of the job, or null if it is zero.
         */
        public String getActualState() {
            loadJobEntity();
            Status state = jobEntity.getActualTime();
            double actualState = 0.0;
            if ((state.getState() != null) && (!state.getState().isNull())) {
                actualState = state.getState().doubleValue();
            }
            // A state of exactly 0 gives null, so callers must handle null.
            if (actualState != 0.0) {
                return actualState + "";
            } else {
                return null;
            }

        }

        /**
         * Gets the ID of the project, where the job belongs to.
         */
        public String getId() {
            // For a ProjectItem this returns the document's "Project" field, since the getter is
            // inherited.
            return document.stringValue("Project");
        }
    }

    /**
     * Class for the project information.
     */
    public class ProjectItem extends JobItem {

		private static final long serialVersionUID = 1L;
		/**
		 * Only direct jobs and direct subprojects are held; deeper levels sit inside the child
		 * items.
		 */
		List<JobItem> jobs = new ArrayList<JobItem>();
        List<ProjectItem> projects = new ArrayList<ProjectItem>();

        ProjectItem(Document document) {
            super(document);
        }

        /**
         * Adds jobs information.
         */
        void addJob(JobItem job) {
            jobs.add(job);
        }

        /**
         * Adds (sub)project information.
         */
        void addProject(ProjectItem projectItem) {
            projects.add(projectItem);
        }

        /**
         * Gets a list of all jobs belonging to this project (but not to its
         * subprojects).
         */
        public List getJobs() {
            return jobs;
        }

        /**
         * Gets a list of all subprojects.
         */
        public List getProjects() {
            return projects;
        }

        /**
         * Gets the actual time spent of the project
         * rounded to TWO digits after comma.
         */
        public String getActualProjectTime() {
            loadStatus();
            String actualTime = "";
            if ((state.getTime() != null) && (!state.getTime().isNull())) {
                actualTime = StringUtils.printPrecision(state.getTime().doubleValue(), 2);
            }
            return actualTime;
        }

        /**
         * Gets the estimated time of the project
         * rounded to TWO digits after comma.
         */
        @Override
		public String getEstimatedTime() {
            loadStatus();
            String estimatedTime = "";
            if ((state.getEstimatedTime() != null) && (!state.getEstimatedTime().isNull())) {
                estimatedTime = StringUtils.printPrecision(state.getEstimatedTime().doubleValue(), 2);
            }
            return estimatedTime;
        }

        /**
         * Gets the actual state of the project
         * rounded to TWO digits after comma.
         */
        public String getActualProjectState() {
            loadStatus();
            // Only this check reads getTime() without a null test, so it relies on a non-null
            // time; a zero time gives null.
            if (state.getTime().doubleValue() == 0.0) { // without time entered
                return null;
            }

            double actualState = 0.0;
            if ((state.getState() != null) && (!state.getState().isNull())) {
                // The state is rounded to two decimals before the zero test, so a state under
                // 0.005 also gives null.
                actualState = Value.round(state.getState().doubleValue(), 2);
            }
            if (actualState != 0.0) {
                return "" + actualState;
            } else {
                return null;
            }
        }
        private Status state = null;

        /**
         * Loads Status entity class.
         */
        private void loadStatus() {
            // The project time status is computed once and cached, because several getters share
            // it.
            if (state == null) {
                Project projectUtil = new Project(document);
                // The boolean flags and the empty Hashtable are passed as given; their meaning
                // lies in Project.getTime.
                state = projectUtil.getTime(true, true, new Hashtable(), false);
            }
        }
    }
}
