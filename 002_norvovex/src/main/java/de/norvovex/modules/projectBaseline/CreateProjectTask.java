/*
 * Builds a new project tree from a top-level plan project, after giving the existing project
 * reached through the plan's BaselineSource link a new number. perform runs the steps in a fixed
 * order and records each step in Context.status before starting it, so a returned result shows
 * where the run stopped. The create methods copy matching fields from each plan document into a
 * fresh document made from the Default template. Each of them records the pair of plan link and
 * created link in the shared plan2created map. createProjectTimings reads that map last to point
 * new timings at the created jobs and projects. Checked failures come back as a result rather than
 * an exception.
 */
package de.norvovex.modules.projectBaseline;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.StopEvents;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.project.Project;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CreateProjectTask {

    /**
     * Supplies the plan project link to load, the number given to the existing project, and the
     * flag that asks for archiving that project afterwards.
     */
    private CreateProjectOptions options;

    /**
     * Holds per-run state. perform builds a new one on each call, so the task object itself keeps
     * only the options between runs.
     */
    class Context {
        Application    application;
        MemoryLog      log;
        /**
         * Names the step that was entered last. After a caught failure it therefore names the step
         * that failed.
         */
        CreateProjectState status;
        /**
         * Maps each plan document's link to the link of the document created from it. Every create
         * method adds an entry. createProjectTimings uses it to translate plan job and plan
         * project links into created ones, so it stays valid only for the run that filled it.
         */
        Map<DocumentLink, DocumentLink> plan2created;
    }


    public CreateProjectTask(
            CreateProjectOptions options ) {
        this.options = options;
    }


    /**
     * Runs load, permission check, renumbering, tree creation, timings and optional archiving in
     * that order. It returns a result carrying the current status, the log and both project
     * documents. The status is Finished only when every step completed.
     */
    public CreateProjectResult perform(
            Application application )  {

        Context context = new Context();
        context.log = new MemoryLog();
        context.application = application;
        context.plan2created = new HashMap<>();

        // Declared outside the try so error results can still carry them. createdProject stays
        // null until the whole tree has returned, so a failure inside creation reports no created
        // project even though parts of it were already saved.
        Document renamedProject = null;
        Document createdProject = null;
        try {
            context.status = CreateProjectState.LoadingBaseline;
            Document planProject = application.load(options.planProject);
            context.status = CreateProjectState.LoadingRelatedProject;
            // The document behind BaselineSource is the existing project. It is the one checked,
            // renumbered and optionally archived.
            renamedProject = planProject.followLink("BaselineSource",false);
            context.status = CreateProjectState.CheckIfCreationIsAllowed;
            // Nothing has been written at this point, so a refusal leaves all data as it was. The
            // status stays CheckIfCreationIsAllowed and the log holds the reasons.
            if ( !checkIfAllowed( renamedProject, planProject, context ) ) {
                return new CreateProjectResult(
                    context.status, context.log, createdProject, renamedProject);
            }

            // Renumbering is saved before the new tree exists. No step here undoes it, so a later
            // failure leaves the existing project renumbered.
            context.status = CreateProjectState.RenameExistingProject;
            renameProjectRecursively( renamedProject,
                options.changedProjectNumber);
            context.status = CreateProjectState.CreateProject;
            // Passing null for both the parent and the top project marks this as the top call. The
            // recursion fills in the top project from the first document it creates.
            createdProject = createProjectRecursively(
                planProject, null, null, context );
            context.status = CreateProjectState.CreateProjectTimings;
            // Runs only after the whole tree exists, because each timing looks up its created jobs
            // in plan2created and would find no entry for a job not yet created.
            createProjectTimings( context );
            if ( options.setExistingProjectToArchived ) {
                context.status = CreateProjectState.SetRenamedProjectToArchived;
                setProjectToArchived( renamedProject, context );
            }
            context.status = CreateProjectState.Finished;
            return new CreateProjectResult( context.status, context.log,
                    createdProject, renamedProject );
        } catch ( DataNotFoundException ex ) {
            // All six handlers return the same way. What tells the failures apart is
            // context.status, which still names the step that threw.
            return error( context, ex, createdProject, renamedProject );
        } catch ( AccessException ex ) {
            return error( context, ex, createdProject, renamedProject );
        } catch ( DatastoreException ex ) {
            return error( context, ex, createdProject, renamedProject );
        } catch ( ApplicationException ex ) {
            return error( context, ex, createdProject, renamedProject );
        } catch ( NumberExceededException ex ) {
            return error( context, ex, createdProject, renamedProject );
        } catch ( AutoNumberException ex ) {
            return error( context, ex, createdProject, renamedProject );
        }

    }


    /**
     * Logs a generic error phrase together with the exception, then wraps the unchanged status and
     * the documents known so far into a result.
     */
    private CreateProjectResult error(
            Context context,
            Exception ex,
            Document createdProject,
            Document renamedProject ) {
        context.log.error( Phrase.errorWhile(
            Phrase.create( Loc.name( "Project" ) ) ), ex );
        return new CreateProjectResult(
            context.status, context.log, createdProject, renamedProject);
    }


    /**
     * Returns false and logs one error per failed condition. Only a plan project without a
     * ParentProject gets past the first check; a sub-plan is refused without running the other
     * checks.
     */
    private boolean checkIfAllowed(
            Document renamedProject,
            Document planProject,
            Context context ) {
        boolean allowed = true;

        // ensure that we work on a top level plan project
        if ( !planProject.get( "ParentProject" ).isNull() ) {
            allowed = false;
            context.log.log( LogLevel.ERROR,
                Phrase.mustBe( Loc.name("TopProject") )
                .append( ": ", planProject.getDisplayName(true) )
                );

        } else {
            // check project state - allow only passive or design states
            if ( !Project.isPassive( renamedProject )
                && !Project.isBeingDesigned( renamedProject ) ) {
                allowed = false;
                context.log.log( LogLevel.ERROR,
                    Phrase.onlyAllowed(2, Phrase.or(
                        Loc.name( "PassiveStates" ),
                        Loc.name( "DesignStates" ) )
                    ) );
            }

            // check if there are times
            Value actualTime = renamedProject.getValueForView(
                renamedProject.getIndex( "ActualTime" ), true);
            if ( !J.isNull( actualTime ) ) {
                if ( actualTime.doubleValue() > 0 ) {
                    allowed = false;
                    context.log.log( LogLevel.ERROR,
                        Loc.local( "Application", "Project has times" ) );
                }
            }

            // check if there are invoices
            Project project = new Project( renamedProject );
            // Counts the existing project's InvoiceHeader documents through
            // Project.getActualOfType. One or more of them blocks creation.
            if ( project.getActualOfType(
                    true, false, "InvoiceHeader" ).getDocumentCount() > 0 ) {
                allowed = false;
                context.log.log( LogLevel.ERROR,
                    Loc.name( "Project has invoices" ) );
            }
        }

        // Within the else branch every check runs even after one has failed. This lets the log
        // list all the reasons at once, for example both a wrong state and recorded times.
        return allowed;
    }


    /**
     * Creates one project from its plan, then its subprojects (recursively), processes,
     * milestones, occupations, external prices and budgets. It returns the created project. Broken
     * plan links are logged and skipped; other exceptions propagate to perform.
     */
    private Document createProjectRecursively(
            Document planProject,
            Document parentProject,
            Document createdTopProject,
            Context context )
            throws DatastoreException, ApplicationException,
                NumberExceededException, AutoNumberException {

        Application application = context.application;

        // datastore events are suspended while the project tree is created
        StopEvents events = application.getDefaultDatastore().stopEvents();
        Document createdProject = null;
        try {
            createdProject = createProject(
                planProject, parentProject, context );
            // Only the outermost call gets here with null. For plan T with child C, T's created
            // project becomes the top and is passed unchanged into C's call and everything below
            // it.
            if ( createdTopProject == null ) {
                createdTopProject = createdProject;
            }

            // create subprojects
            for ( Value subprojectLink : planProject.collectionValue(
                    "Subprojects" ) ) {
                try {
                    Document subprojectPlan = application.load(
                        subprojectLink.documentLinkValue() );
                    Document subproject = createProjectRecursively(
                        subprojectPlan, createdProject, createdTopProject,
                        context );
                    // Added after the recursive call returns, so the entry points to a subproject
                    // whose own children are already created and saved.
                    createdProject.collectionValue( "Subprojects" )
                        .add( new Value( subproject ) );
                } catch ( DataNotFoundException ex ) {
                    context.log.warn( Loc.system(
                        "Ignoring broken link to " + subprojectLink ) );
                }
            }

            // create processes
            for ( Value processLink : planProject.collectionValue(
                    "Processes" ) ) {
                try {
                    Document processPlan = application.load(
                        processLink.documentLinkValue() );
                    Document process = createProcess(
                        processPlan, createdProject, createdTopProject,
                        context );
                    createdProject.collectionValue( "Processes" )
                        .add( new Value( process ) );
                } catch ( DataNotFoundException ex ) {
                    context.log.warn( Loc.system(
                        "Ignoring broken link to " + processLink ) );
                }
            }

            // create milestones
            for ( Value milestoneLink : planProject.collectionValue(
                "PlanMilestones" ) ) {
                try {
                    Document milestonePlan = application.load(
                        milestoneLink.documentLinkValue() );
                    Document milestone = createMilestone(
                        milestonePlan, createdProject, createdTopProject, context );
                    createdProject.collectionValue( "Milestones" )
                        .add( new Value( milestone ) );
                } catch ( DataNotFoundException ex ) {
                    context.log.warn( Loc.system(
                        "Ignoring broken link to " + milestoneLink ) );
                }
            }

            // create other related documents
            for ( Value projectwiseOccupationLink
                : planProject.collectionValue( "PlanProjectwiseOccupations" ) ) {
                try {
                    Document planProjectwiseOccupations = application.load(
                        projectwiseOccupationLink.documentLinkValue() );
                    createProjectwiseOccupation(
                            planProjectwiseOccupations, createdProject, context );
                } catch ( DataNotFoundException ex ) {
                    context.log.warn( Loc.system(
                        "Ignoring broken link to " + projectwiseOccupationLink ) );
                }
            }

            // create other related documents
            for ( Value projectwiseExternalPriceLink
                : planProject.collectionValue( "PlanProjectwiseExternalPrices" ) ) {
                try {
                    Document planProjectwiseExternalPrice = application.load(
                        projectwiseExternalPriceLink.documentLinkValue() );
                    createProjectwiseExternalPrice(
                            planProjectwiseExternalPrice, createdProject, context );
                } catch ( DataNotFoundException ex ) {
                    context.log.warn( Loc.system(
                        "Ignoring broken link to " + projectwiseExternalPriceLink ) );
                }
            }

            // create budgets
            for ( Value budgetLink
                : planProject.collectionValue( "PlanBudgets" ) ) {
                try {
                    Document budgetPlan = application.load(
                        budgetLink.documentLinkValue() );
                    Document budget = createBudget(
                        budgetPlan, createdProject, createdTopProject, context );
                    createdProject.collectionValue( "Budgets" )
                        .add( new Value( budget ) );
                } catch ( DataNotFoundException ex ) {
                    context.log.warn( Loc.system(
                        "Ignoring broken link to " + budgetLink ) );
                }
            }

            // save the project again after all these document have been
            // added to its collections
            createdProject.save( true, false );
        } finally {
            // Restarts events even when creation throws, so a failure does not leave the default
            // datastore with events stopped.
            events.restart();
        }

        return createdProject;
    }


    /**
     * Copies an external price plan onto a new ProjectwiseExternalPrice tied to the created
     * project. The same copy, link, save, map and file-copy sequence is used by the occupation,
     * milestone, budget and planning methods below.
     */
    private void createProjectwiseExternalPrice(
            Document planProjectwiseExternalPrice, Document createdProject, Context context)
            throws DatastoreException, ApplicationException,
                NumberExceededException, AutoNumberException {

        Application application = planProjectwiseExternalPrice.getApplication();
        Document createdProjectwiseExternalPrice = createDocument(application, "ProjectwiseExternalPrice");
        createdProjectwiseExternalPrice.setNotifyOn( false );
        // Copies only the fields named in the new document's template that the plan also has.
        // Fields the plan lacks keep the template's values.
        for ( int i = 0; i < createdProjectwiseExternalPrice.size(); i++ ) {
            String fieldName = createdProjectwiseExternalPrice.getName( i );
            if ( planProjectwiseExternalPrice.has(fieldName) ) {
                Value value = planProjectwiseExternalPrice.get( fieldName );
                createdProjectwiseExternalPrice.set( fieldName, value );
            }
        }
        // Set after the copy, so any Project value taken from the plan is replaced by the created
        // project.
        createdProjectwiseExternalPrice.set( "Project", new Value( createdProject ) );
        createdProjectwiseExternalPrice.save( true, false );
        context.plan2created.put( planProjectwiseExternalPrice.createDocumentLink(),
            createdProjectwiseExternalPrice.createDocumentLink() );
        copyFlyerFiles(planProjectwiseExternalPrice, createdProjectwiseExternalPrice, context);
    }


    /**
     * Works like createProjectwiseExternalPrice but makes a ProjectwiseOccupation document.
     */
    private void createProjectwiseOccupation(
            Document planProjectwiseOccupations, Document createdProject,
            Context context )
            throws DatastoreException, ApplicationException,
                NumberExceededException, AutoNumberException {

        Application application = planProjectwiseOccupations.getApplication();
        Document createdProjectwiseOccupation = createDocument(application, "ProjectwiseOccupation");
        createdProjectwiseOccupation.setNotifyOn( false );
        for ( int i = 0; i < createdProjectwiseOccupation.size(); i++ ) {
            String fieldName = createdProjectwiseOccupation.getName( i );
            if ( planProjectwiseOccupations.has(fieldName) ) {
                Value value = planProjectwiseOccupations.get( fieldName );
                createdProjectwiseOccupation.set( fieldName, value );
            }
        }
        createdProjectwiseOccupation.set( "Project", new Value( createdProject ) );
        createdProjectwiseOccupation.save( true, false );
        context.plan2created.put( planProjectwiseOccupations.createDocumentLink(),
            createdProjectwiseOccupation.createDocumentLink() );
        copyFlyerFiles(planProjectwiseOccupations, createdProjectwiseOccupation, context);
    }


    /**
     * Creates and saves one project document from a plan project, links it to its parent and top
     * project, and records the pair in plan2created.
     */
    private Document createProject(
            Document planProject,
            Document parentProject,
            Context context )
            throws DatastoreException, ApplicationException,
                NumberExceededException, AutoNumberException {

        Application application = context.application;
        Document createdProject = createDocument(application, "Project");
        // Autonumbering runs before the field copy; processes, jobs, milestones and budgets number
        // after theirs.
        createdProject.autoNumber( "Project" );
        for ( int i = 0; i < createdProject.size(); i++ ) {
            String fieldName = createdProject.getName( i );
            // The excluded collections are refilled by createProjectRecursively with created
            // documents, and ParentProject comes from the parentProject argument. Copying these
            // fields would carry plan links into the new project.
            if ( planProject.has(fieldName)
                    && !fieldName.equals( "PlanProject" )
                    && !fieldName.equals( "Subprojects" )
                    && !fieldName.equals( "Processes" )
                    && !fieldName.equals( "ParentProject" ) ) {
                Value value = planProject.get( fieldName );
                createdProject.set( fieldName, value );
            }
        }
        // A top project points TopProject at itself. A child takes its parent's TopProject
        // instead. For T, child C and grandchild G, all three end up pointing at T.
        createdProject.setValue( "TopProject",
            createdProject.createDocumentLink() );
        if ( parentProject != null ) {
            createdProject.set( "ParentProject", new Value( parentProject ) );
            createdProject.setValue( "TopProject",
                parentProject.getValue( "TopProject" ) );
        }
        createdProject.save( true, false );
        context.plan2created.put( planProject.createDocumentLink(),
            createdProject.createDocumentLink() );
        copyFlyerFiles(planProject, createdProject, context);
        return createdProject;
    }



    /**
     * Creates a process from its plan, saves it, then builds its jobs. The first plan job fills
     * the job already present in the new process, and later jobs are created and appended.
     */
    private Document createProcess(
            Document planProcess,
            Document createdProject,
            Document createdTopProject,
            Context context )
            throws DatastoreException, ApplicationException,
                NumberExceededException, AutoNumberException {

        Application application = context.application;
        Document createdProcess = createDocument(application, "Process");
        for ( int i = 0; i < createdProcess.size(); i++ ) {
            String fieldName = createdProcess.getName( i );
            // Jobs is skipped because the new process's own Jobs collection is kept and extended
            // below rather than replaced with plan links.
            if ( planProcess.has(fieldName)
                    && !fieldName.equals( "Jobs" ) ) {
                Value value = planProcess.get( fieldName );
                createdProcess.set( fieldName, value );
            }
        }
        // Runs after the copy, so the number it sets is not overwritten by the plan's ProcessId.
        createdProcess.autoNumber( "ProcessId" );
        createdProcess.set( "Project", new Value( createdProject ) );
        createdProcess.save( true, false );
        context.plan2created.put( planProcess.createDocumentLink(),
            createdProcess.createDocumentLink() );

        copyFlyerFiles(planProcess, createdProcess, context);

        // create jobs
        Document firstJob = null;
        // Read after the first save. Only the first entry is reused, and only for the first plan
        // job that loads successfully.
        ValueList jobs = createdProcess.collectionValue("Jobs");
        if ( jobs.size() > 0 ) {
            // we have created a single default job in the process creation -
            // we can use this for the first real job and add the other jobs
            // to the process
            firstJob = application.load( jobs.get(0).documentLinkValue() );
        }
        // With three plan jobs and one default job, the first plan job fills the default job and
        // the next two are created and appended, giving three jobs. With no plan jobs the default
        // job stays as the template made it.
        for ( Value jobLink : planProcess.collectionValue( "Jobs" ) ) {
            try {
                Document jobPlan = application.load(
                    jobLink.documentLinkValue() );
                Document job = createJob( jobPlan, createdProcess,
                    createdProject, createdTopProject, context, firstJob );
                // A reused default job is already in the collection, so adding it again would list
                // it twice.
                if ( firstJob == null ) {
                    createdProcess.collectionValue("Jobs")
                        .add(new Value( job ) );
                }
                firstJob = null;
            } catch ( DataNotFoundException ex ) {
                context.log.warn( Loc.system(
                    "Ignoring broken link to " + jobLink ) );
            }
        }
        // Stores the jobs appended in the loop, which were added after the earlier save.
        createdProcess.save( true, false );
        return createdProcess;
    }


    /**
     * Fills either the reused default job or a new Job from the plan job, ties it to the created
     * process, project and top project, then creates its plannings.
     */
    private Document createJob(
            Document planJob, Document createdProcess,
            Document createdProject, Document createdTopProject,
            Context context, Document firstJob )
            throws DatastoreException, ApplicationException,
                NumberExceededException, AutoNumberException {
        Application application = planJob.getApplication();
        Document createdJob = firstJob;
        if ( createdJob == null ) {
            createdJob = createDocument(application, "Job");
        }
        createdJob.setNotifyOn( false );
        // Every field the plan job shares with the template is copied. The links set just after
        // replace the plan's own Process, Project and TopProject values.
        for ( int i = 0; i < createdJob.size(); i++ ) {
            String fieldName = createdJob.getName( i );
            if ( planJob.has(fieldName) ) {
                Value value = planJob.get( fieldName );
                createdJob.set( fieldName, value );
            }
        }
        createdJob.set( "Process", new Value( createdProcess ) );
        // Taken from the created process, so the job carries the process's new autonumbered id
        // rather than the plan's.
        createdJob.set( "ProcessNumber", createdProcess.get( "ProcessNumber" ) );
        createdJob.set( "ProcessId", createdProcess.get( "ProcessId" ) );
        createdJob.set( "Project", new Value( createdProject ) );
        createdJob.set( "TopProject", new Value( createdTopProject ) );
        // Runs after the copy so the new job number is not replaced by the plan's value.
        createdJob.autoNumber( "Job" );
        createdJob.save( true, false );
        context.plan2created.put( planJob.createDocumentLink(),
            createdJob.createDocumentLink() );

        copyFlyerFiles(planJob, createdJob, context);

        // add planning to job
        for ( Value planProjectPlanningLink : planJob.collectionValue(
            "PlanProjectPlannings" ) ) {
            try {
                Document planProjectPlanning = application.load(
                    planProjectPlanningLink.documentLinkValue() );
                createProjectPlanning( planProjectPlanning, createdJob, context );
            } catch ( DataNotFoundException ex ) {
                context.log.warn( Loc.system(
                    "Ignoring broken link to " + planProjectPlanningLink ) );
            }
        }

        for ( Value planJobPlanningLink : planJob.collectionValue(
            "PlanJobPlannings" ) ) {
            try {
                Document planJobPlanning = application.load(
                    planJobPlanningLink.documentLinkValue() );
                createJobPlanning( planJobPlanning, createdJob, context );
            } catch ( DataNotFoundException ex ) {
                context.log.warn( Loc.system(
                    "Ignoring broken link to " + planJobPlanningLink ) );
            }
        }

        return createdJob;
    }


    /**
     * Creates a milestone from its plan, numbered after the copy and linked to the created project
     * and top project.
     */
    private Document createMilestone(
            Document planMilestone,
            Document createdProject,
            Document createdTopProject,
            Context context )
            throws DatastoreException, ApplicationException,
                NumberExceededException, AutoNumberException {
        Application application = planMilestone.getApplication();
        Document createdMilestone = createDocument(application, "Milestone");
        createdMilestone.setNotifyOn( false );
        for ( int i = 0; i < createdMilestone.size(); i++ ) {
            String fieldName = createdMilestone.getName( i );
            if ( planMilestone.has(fieldName) ) {
                Value value = planMilestone.get( fieldName );
                createdMilestone.set( fieldName, value );
            }
        }
        createdMilestone.autoNumber( "Milestone" );
        createdMilestone.set( "Project", new Value( createdProject ) );
        createdMilestone.set( "TopProject", new Value( createdTopProject ) );
        createdMilestone.save( true, false );
        context.plan2created.put( planMilestone.createDocumentLink(),
            createdMilestone.createDocumentLink() );

        copyFlyerFiles(planMilestone, createdMilestone, context);
        return createdMilestone;
    }


    /**
     * Creates a budget from its plan, numbered after the copy and linked only to the created
     * project, not to the top project.
     */
    private Document createBudget(
            Document planBudget,
            Document createdProject,
            Document createdTopProject,
            Context context )
            throws DatastoreException, ApplicationException,
                NumberExceededException, AutoNumberException {

        Application application = planBudget.getApplication();
        Document createdBudget = createDocument(application, "Budget");
        createdBudget.setNotifyOn( false );
        for ( int i = 0; i < createdBudget.size(); i++ ) {
            String fieldName = createdBudget.getName( i );
            if ( planBudget.has(fieldName) ) {
                Value value = planBudget.get( fieldName );
                createdBudget.set( fieldName, value );
            }
        }
        createdBudget.autoNumber( "Budget" );
        createdBudget.set( "Project", new Value( createdProject ) );
        createdBudget.save( true, false );
        context.plan2created.put( planBudget.createDocumentLink(),
            createdBudget.createDocumentLink() );

        copyFlyerFiles(planBudget, createdBudget, context);
        return createdBudget;
    }


    /**
     * Creates a ProjectPlanning from its plan. Its only tie to the job is the Job field; it is not
     * added to any collection of the job.
     */
    private void createProjectPlanning(
            Document planProjectPlanning,
            Document job, Context context )
            throws DatastoreException, ApplicationException {

        Application application = context.application;
        Document createdProjectPlanning = createDocument(application, "ProjectPlanning");
        for ( int i = 0; i < createdProjectPlanning.size(); i++ ) {
            String fieldName = createdProjectPlanning.getName( i );
            if ( planProjectPlanning.has(fieldName) ) {
                Value value = planProjectPlanning.get( fieldName );
                createdProjectPlanning.set( fieldName, value );
            }
        }
        createdProjectPlanning.set( "Job", new Value( job ) );
        createdProjectPlanning.save( true, false );
        context.plan2created.put( planProjectPlanning.createDocumentLink(),
            createdProjectPlanning.createDocumentLink() );

        copyFlyerFiles(planProjectPlanning, createdProjectPlanning, context);
    }


    /**
     * Creates a JobPlanning from its plan in the same way as createProjectPlanning, linked to the
     * job only through its Job field.
     */
    private void createJobPlanning(
            Document planJobPlanning,
            Document job,
            Context context )
            throws DatastoreException,
                ApplicationException {

        Application application = context.application;
        Document createdJobPlanning = createDocument(application, "JobPlanning");
        for ( int i = 0; i < createdJobPlanning.size(); i++ ) {
            String fieldName = createdJobPlanning.getName( i );
            if ( planJobPlanning.has(fieldName) ) {
                Value value = planJobPlanning.get( fieldName );
                createdJobPlanning.set( fieldName, value );
            }
        }
        createdJobPlanning.set( "Job", new Value( job ) );
        createdJobPlanning.save( true, false );
        context.plan2created.put( planJobPlanning.createDocumentLink(),
            createdJobPlanning.createDocumentLink() );

        copyFlyerFiles(planJobPlanning, createdJobPlanning, context);
    }


    /**
     * Creates one ProjectTiming for each PlanProjectTiming found for every plan project handled in
     * this run. Its job and project links are translated through plan2created.
     */
    private void createProjectTimings(
            Context context )
            throws DatastoreException,
                ApplicationException {

        Application application = context.application;
        for ( DocumentLink planLink : context.plan2created.keySet() ) {
            // Filters the keys to plan project links, because plan2created also holds jobs,
            // processes, milestones and other plan documents.
            if ( planLink.getType().equals( "PlanProject" ) ) {
                Query query = Query.create(
                    false, "PlanProjectTiming" );
                query.add( Query.exp( "PlanProject", "=",
                    new Value( planLink ) ) );
                for ( Document planTiming
                        : application.perform( query, "Default" ) ) {
                    Document createdTiming = createDocument(application, "ProjectTiming");
                    for ( int i = 0; i < createdTiming.size(); i++ ) {
                        String fieldName = createdTiming.getName( i );
                        if ( planTiming.has(fieldName) ) {
                            Value value = planTiming.get( fieldName );
                            createdTiming.set( fieldName, value );
                        }
                    }
                    // A link resolves only if that plan job was created in this run. A timing
                    // whose job was skipped as a broken link finds no entry in the map.
                    createdTiming.set( "JobA", context.plan2created.get(
                        planTiming.documentLinkValue( "PlanJobA" ) ) );
                    createdTiming.set( "JobB", context.plan2created.get(
                        planTiming.documentLinkValue( "PlanJobB" ) ) );
                    createdTiming.set( "Project", context.plan2created.get(
                        planTiming.documentLinkValue( "PlanProject" ) ) );
                    createdTiming.save( true, false );
                }
            }
        }
    }


    /**
     * Creates an unsaved document of the given type from the Default template, in the Default
     * datastore, with notifications turned off. Every create method and createProjectTimings start
     * from it.
     */
    private Document createDocument(Application application, String documentType) {
        Document document = application.getTemplate("Default", documentType).createNew(
            application, application.getDatastore("Default"));
        document.setNotifyOn(false);
        return document;
    }

    /**
     * Sets Number on the given project document alone and saves it. Its subprojects are not
     * touched here.
     */
    private void renameProjectRecursively(
            Document renamedProject,
            String changedProjectNumber )
            throws DatastoreException, ApplicationException {
        renamedProject.set( "Number", changedProjectNumber );
        renamedProject.save( true, false );
    }


    /**
     * Moves the existing project to the archived state through ProjectUtils.changeState, sending
     * any message the change would show into the run's log.
     */
    private void setProjectToArchived(
            Document renamedProject, Context context )
            throws DatastoreException, ApplicationException {
        // Exists only to catch showMessage. Whatever message type it receives is logged as an
        // error together with its exception.
        View dummyView = new View(
                renamedProject.getApplication() ) {
            @Override
            public void showMessage(
                    byte type, LocalizeableObject message, Throwable ex ) {
                context.log.error( message, ex );
            }
        };
        ProjectUtils.changeState( renamedProject, ProjectActivity.ARCHIVED, dummyView );
    }

    /**
     * Copies flyer files onto the created document from the document that the plan's
     * BaselineSource link points to, not from the plan itself. Nothing is copied when that link is
     * null.
     */
    private void copyFlyerFiles( Document planDocument, Document createdDocument, Context context ) {
        Application application = context.application;
        DocumentLink sourceLink = planDocument.documentLinkValue( "BaselineSource" );
        if (sourceLink != null) {
            try {
                Document sourceDocument = application.load(sourceLink);
                FlyerUtils.copyFiles(sourceDocument, createdDocument);
            } catch ( DataNotFoundException ex ) {
                context.log.warn( Loc.system(
                        "Ignoring broken link to " + sourceLink ) );
            } catch ( LockException e ) {
                context.log.log(e);
            } catch ( ApplicationException e ) {
                context.log.log(e);
            } catch ( DatastoreException e ) {
                context.log.log(e);
            } catch ( QuotaException e ) {
                context.log.log(e);
            } catch ( BackendProblem e ) {
                context.log.log(e);
            } catch ( AccessException e ) {
                context.log.log(e);
            } catch ( IOException e ) {
                context.log.log(e);
            }
        }
    }
}
