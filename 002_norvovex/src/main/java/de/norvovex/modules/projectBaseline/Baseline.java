/*
 * Copies a project's execution documents into a matching set of Plan documents and records that
 * snapshot on a Baseline document linked from the project. storeBaseline decides from the document
 * type and boolean properties whether to take a snapshot automatically, while the constructor does
 * the work. projectStructure walks the project, its occupations, external prices, processes, jobs,
 * plannings, milestones, budgets and subprojects recursively, and calls createSnapshot for each
 * one; createSnapshot picks the Plan type through createSnapshotDocument and saves the copy. The
 * link fields act as a cursor during that walk, holding the Plan documents that later children
 * point back to, so parents must be copied before their children. ProjectTimings are held back
 * until the whole tree is copied because they are resolved through planDocumentMap.
 * addDocumentBaseline then appends the top PlanProject to the Baseline's PlanProjects list, whose
 * size also gives the next version number.
 */
package de.norvovex.modules.projectBaseline;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.HashMap;
import java.util.Map;

public class Baseline {

    /**
     * Link to the PlanProject of the top project; only the first Project snapshot of a run sets
     * it, so it marks the copy that takes the dialog values and is the entry appended to the
     * Baseline.
     */
    private DocumentLink planProjectLinkMain;
    /**
     * Link to the PlanProject of the project currently being walked; the processes, jobs,
     * milestones, budgets, occupations and external prices copied next use it as their back link.
     */
    private DocumentLink planProjectLink;
    /**
     * Parent for the next PlanProject; it stays null for the top project and is set again before
     * each subproject is walked.
     */
    private DocumentLink planParentProjectLink;
    /**
     * Latest PlanProcess; each job is copied right after its process, so it links to the right
     * one.
     */
    private DocumentLink planProcessLink;
    /**
     * Latest PlanJob, used as the back link by the ProjectPlanning and JobPlanning copies made
     * right after that job.
     */
    private DocumentLink planJobLink;

    /**
     * Used for every create, load, query and log call; set once in the constructor.
     */
    Application application;

    /**
     * ProjectTiming documents gathered during the walk; they are copied only once the rest of the
     * tree has been copied.
     */
    private CollectionDocument projectTimings;
    /**
     * Maps each copied Project, Job and Milestone link to the link of its Plan copy, so that
     * ProjectTiming copies can point at the Plan versions of JobA, JobB and Project.
     */
    private Map<DocumentLink, DocumentLink> planDocumentMap = new HashMap<>();

    /**
     * This method creates a new project baseline based on a simple
     * configuration. If property "CreateBaselineOnBilling" (offer header)
     * or "CreateBaselineOn" + project state (project) is true.
     *
     * @param document project or offer header
     */
    public static void storeBaseline( Document document ) {
        if ( document == null ) {
            return;
        }

        Application application = document.getApplication();
        // Without a Baseline template no baseline can be created, so nothing is done.
        if ( application.getTemplate( "Baseline" ) == null ) {
            return;
        }
        // Offer headers and projects take separate branches; for any other type nothing happens.
        if ( document.getType( ).equals( "OfferHeader" ) ) {
            Value createBaselineOnBilling = document.getProperty( "CreateBaselineOnBilling" );
            // Only an explicit true triggers a snapshot; a missing or null property counts as
            // false.
            if ( ( createBaselineOnBilling != null ) && !createBaselineOnBilling.isNull( ) && createBaselineOnBilling.booleanValue( ) ) {
                try {
                    // The offer's project is followed up to its top project, so the snapshot
                    // starts from the top of the project tree.
                    Document project = document.followLinks( "Project.TopProject", false, false, true, false );
                    // The project must have a CreatedBaseline field; whether that field holds a
                    // link is tested next.
                    if ( ( project != null ) && ( project.hasValue( "CreatedBaseline" ) ) ) {
                        Document baseline = null;
                        int version = 1;

                        if ( !project.getValue( "CreatedBaseline" ).isNull( ) ) {
                            baseline = project.followLink( "CreatedBaseline" );
                            var planProjects = baseline.collectionValue( "PlanProjects" );
                            // The next version is one more than the snapshots already on the
                            // Baseline, so a Baseline with two PlanProjects gives version 3.
                            version = planProjects.size( ) + 1;
                        } else {
                            // This Baseline is saved here and linked back into the project, so
                            // addDocumentBaseline appends the snapshot to it.
                            baseline = application.create( "Baseline" );
                            baseline.setValue( "Project", project.createDocumentLink( ) );
                            baseline.setValue( "Description", project.toString( ) );
                            baseline.save( true, false );
                            project.setValue( "CreatedBaseline", baseline.createDocumentLink( ) );
                            project.save( true, false );
                        }
                        // Carries the baseline values that createSnapshot copies onto the top
                        // PlanProject; BaselineVersion is stored as a String.
                        Document dialogData = new Document( application );
                        String state = "Proposal version";
                        dialogData.addValue( "BaselineState", new Value( state ), false );
                        dialogData.addValue( "BaselineVersion", new Value( String.valueOf( version ) ), false );
                        dialogData.addValue( "ValidFrom", new Value( application.getLocalTime( ).now( ) ), false );
                        dialogData.addValue( "BaselineDescription", new Value( application.getCaption( "Value.BaselineState", state ) ), false );
                        // Links the snapshot to this offer header; createSnapshot copies it only
                        // when the PlanProject has a BaselineOffer field.
                        dialogData.addValue( "BaselineOffer", new Value( document.createDocumentLink( ) ), false );

                        // The constructor does all of the work; the instance itself is not kept.
                        new Baseline( application, project, dialogData );
                    }
                } catch ( Exception ex ) {
                    // Failures inside the snapshot are logged and not rethrown to the caller.
                    application.log( ex );
                }
            }
        } else if ( document.getType( ).equals( "Project" ) ) {
            // The property name is built from the project's Active value, so each project state
            // has its own CreateBaselineOn switch.
            String projectState = document.stringValue( "Active" );
            Value createBaselineOnState = document.getProperty( "CreateBaselineOn" + projectState );
            if ( ( createBaselineOnState != null ) && !createBaselineOnState.isNull( ) && createBaselineOnState.booleanValue( ) ) {
                try {
                    Document project = document;
                    // Only top-level projects, whose ParentProject is empty, get an automatic
                    // baseline in this branch.
                    if ( ( project != null ) && project.getValue( "ParentProject" ).isNull( ) && ( project.hasValue( "CreatedBaseline" ) ) ) {
                        Document baseline = null;
                        int version = 1;

                        if ( !project.getValue( "CreatedBaseline" ).isNull( ) ) {
                            baseline = project.followLink( "CreatedBaseline" );
                            var planProjects = baseline.collectionValue( "PlanProjects" );
                            // Same version rule as for offer headers: the existing snapshots plus
                            // one.
                            version = planProjects.size( ) + 1;
                        } else {
                            // As in the offer branch, the Baseline is created and linked before
                            // the snapshot, so addDocumentBaseline appends to it.
                            baseline = application.create( "Baseline" );
                            baseline.setValue( "Project", project.createDocumentLink( ) );
                            baseline.setValue( "Description", project.toString( ) );
                            baseline.save( true, false );
                            project.setValue( "CreatedBaseline", baseline.createDocumentLink( ) );
                            project.save( true, false );
                        }
                        Document dialogData = new Document( application );
                        String state = "Project status changes";
                        dialogData.addValue( "BaselineState", new Value( state ), false );
                        dialogData.addValue( "BaselineVersion", new Value( String.valueOf( version ) ), false );
                        dialogData.addValue( "ValidFrom", new Value( application.getLocalTime( ).now( ) ), false );
                        // The description joins the state caption and the localized project state;
                        // this branch sets no BaselineOffer.
                        dialogData.addValue( "BaselineDescription", new Value( application.getCaption( "Value.BaselineState", state ) + " : " + project.getLocalizedValue( "Active" ) ), false );

                        new Baseline( application, project, dialogData );
                    }
                } catch ( Exception ex ) {
                    application.log( ex );
                }
            }
        }
    }


    /**
     * This constructor creates a new project baseline. Information is
     * retrieved from the dialog data Document.
     *
     * @param application Current application
     * @param project     The source project of the baseline
     * @param dialogData  The Document with the input values for the new
     *                    PlanProject
     * @throws DataNotFoundException Throws an Exception if a linked Document is missing
     */
    public Baseline( Application application, Document project, Document dialogData ) throws DataNotFoundException {
        this.application = application;
        // Starts empty for each baseline; projectStructure adds timings to it, and the closing
        // loop copies them.
        this.projectTimings = new CollectionDocument( application );

        try {
            // The reload makes the copies reflect the stored state; if the reload fails, the
            // exception is dropped and the values in memory are copied.
            project.reload( );
        } catch ( DatastoreException ex ) {
        }

        // Make snapshots of entire project structure with timings
        projectStructure( project, dialogData );

        /*
        Documentbased baseline is automatically stored in the project.
        Each baseline is a collection of his snapshots.
         */
        addDocumentBaseline( project );

        /*
        Snapshots are created now so we don't need these links anymore.
         */

        planProjectLinkMain = null;
        // The other cursor links are reset as well; ProjectTiming copies get their links through
        // planDocumentMap and do not need them.
        planProjectLink = null;
        planParentProjectLink = null;
        planProcessLink = null;
        planJobLink = null;

        /* At last, ProjectTimings are snapshotted.
         */
        for ( int t = 0; t < projectTimings.getDocumentCount( ); t++ ) {
            // Timings are copied with null dialog data, so createSnapshot skips its PlanProject
            // check and never reads the cleared planProjectLinkMain.
            Document projectTiming = projectTimings.getDocument( t );
            createSnapshot( projectTiming, null );
        }
    }


    /*
    This method is called recursively. Timings are collected in a
    CollectionDocument and snapshotted afterwards.
     */
    private void projectStructure( Document project, Document dialogData ) {
        // A DataNotFoundException from any load ends the rest of this project's walk, later
        // subprojects included, but the caller's loop over sibling subprojects goes on; copies
        // saved before the failure remain.
        try {
            if ( project != null ) {
                /*
                Make snapshot of project.
                 */
                createSnapshot( project, dialogData );

                /*
                Make snapshots of projectwise occupations.
                 */
                Query projectwiseOccupationQuery = Query.create( false, "ProjectwiseOccupation" );
                // Occupations and external prices are found by a query on their Project link, not
                // through a collection on the project.
                projectwiseOccupationQuery.add( Query.exp( "Project", "=", new Value( project.createDocumentLink( ) ) ) );
                CollectionDocument projectwiseOccupations = application.perform( projectwiseOccupationQuery );
                for ( Document projectwiseOccupation : projectwiseOccupations ) {
                    createSnapshot( projectwiseOccupation, null );
                }

                /*
                Make snapshots of projectwise external prices.
                 */
                Query projectwiseExternalPriceQuery = Query.create( false, "ProjectwiseExternalPrice" );
                projectwiseExternalPriceQuery.add( Query.exp( "Project", "=", new Value( project.createDocumentLink( ) ) ) );
                CollectionDocument projectwiseExternalPrices = application.perform( projectwiseExternalPriceQuery );
                for ( Document projectwiseExternalPrice : projectwiseExternalPrices ) {
                    createSnapshot( projectwiseExternalPrice, null );
                }

                /*
                Make snapshots of processes.
                 */
                if ( J.notNull( project.getValue( "Processes" ) ) ) {
                    // Processes are taken from the project's Processes links in list order; each
                    // job is copied right after its process, so planProcessLink still matches it.
                    for ( Value processValue : project.collectionValue( "Processes" ) ) {
                        Document process = application.load( processValue.documentLinkValue( ) );
                        createSnapshot( process, null );
                        /*
                        Make snapshots of jobs.
                         */
                        if ( J.notNull( process.getValue( "Jobs" ) ) ) {
                            for ( Value jobValue : process.collectionValue( "Jobs" ) ) {
                                DocumentLink jobLink = jobValue.documentLinkValue( );

                                // The job is copied before its plannings, so planJobLink already
                                // points at its PlanJob.
                                Document job = application.load( jobLink );
                                createSnapshot( job, null );
                                /*
                                Make snapshots of ProjectPlannings related to the Job.
                                 */
                                Query projectPlanningQuery = Query.create( false, "ProjectPlanning" );
                                // ProjectPlannings are found by a query on their Job link and take
                                // the PlanJob just copied as their back link.
                                projectPlanningQuery.add( Query.exp( "Job", "=", new Value( jobLink ) ) );
                                CollectionDocument projectPlannings = application.perform( projectPlanningQuery );
                                for ( Document projectPlanning : projectPlannings ) {
                                    createSnapshot( projectPlanning, null );
                                }

                                /*
                                Make snapshots of JobPlannings related to the Job.
                                 */
                                Query jobPlanningQuery = Query.create( false, "JobPlanning" );
                                // JobPlanning copies also add themselves to the PlanJob's
                                // PlanJobPlannings list, which needs the PlanJob that the
                                // createSnapshot call above has already saved.
                                jobPlanningQuery.add( Query.exp( "Job", "=", new Value( jobLink ) ) );
                                CollectionDocument jobPlannings = application.perform( jobPlanningQuery );
                                for ( Document jobPlanning : jobPlannings ) {
                                    createSnapshot( jobPlanning, null );
                                }

                                /*
                                Make snapshots of ProjectTimings related to the Job.
                                 */
                                Query projectTimingQuery = Query.create( false, "ProjectTiming" );
                                // Only timings whose JobA is this job are gathered, so each timing
                                // is reached from the job or milestone on its A side.
                                QueryExpression qes1[] = new QueryExpression[]{
                                    Query.exp( "JobA", "=", new Value( jobLink ) ), null };
                                projectTimingQuery.addQueryExpression( new QueryExpression( false, qes1 ) );

                                /* ProjectTimings are collected in a CollectionDocument
                                and snapshotted at the end of baseline creation.
                                 */
                                CollectionDocument projectTimings = application.perform( projectTimingQuery );
                                for ( Document projectTiming : projectTimings ) {
                                    // Timings are gathered and not copied yet, because their JobB
                                    // may be a job or milestone that is not yet in
                                    // planDocumentMap.
                                    this.projectTimings.addDocument( projectTiming );
                                }
                            }
                        }
                    }
                }
                /*
                Make snapshots of milestones.
                 */
                if ( J.notNull( project.getValue( "Milestones" ) ) ) {
                    ValueList milestones = project.collectionValue( "Milestones" );
                    if ( milestones != null ) {
                        for ( int i = 0; i < milestones.size( ); i++ ) {
                            DocumentLink milestoneLink = milestones.get( i ).documentLinkValue( );
                            // Milestones are copied like jobs but have no plannings; their timings
                            // are gathered with the same JobA query.
                            Document milestone = application.load( milestoneLink );

                            createSnapshot( milestone, null );
                            Query projectTimingQuery = Query.create( false, "ProjectTiming" );
                            QueryExpression qes1[] = new QueryExpression[]{
                                Query.exp( "JobA", "=", new Value( milestoneLink ) ), null };
                            projectTimingQuery.addQueryExpression( new QueryExpression( false, qes1 ) );
                            ValueList projectTimings = application.perform( projectTimingQuery ).getCollection( );
                            for ( int j = 0; j < projectTimings.size( ); j++ ) {
                                // The query result's collection holds links, so each timing is
                                // loaded before it is gathered.
                                Document projectTiming = application.load( projectTimings.get( j ).documentLinkValue( ) );
                                this.projectTimings.addDocument( projectTiming );
                            }
                        }
                    }
                }
                /*
                Make snapshots of budgets.
                 */
                if ( J.notNull( project.getValue( "Budgets" ) ) ) {
                    for ( Value budgetValue : project.collectionValue( "Budgets" ) ) {
                        // Budgets are copied with the current PlanProject as their back link and
                        // have no children.
                        Document budget = application.load( budgetValue.documentLinkValue( ) );
                        createSnapshot( budget, null );
                    }
                }
                // This project's PlanProject is captured before recursing, because each subproject
                // walk replaces planProjectLink and planParentProjectLink.
                DocumentLink planParentProjectLinkFixed = planProjectLink;

                /*
                Make snapshots of subprojects.
                 */
                if ( J.notNull( project.getValue( "Subprojects" ) ) ) {
                    for ( Value subprojectValue : project.collectionValue( "Subprojects" ) ) {
                        // Reset on each pass: for a project A with subprojects B and C, where B
                        // has a subproject D, walking B sets planParentProjectLink to B's
                        // PlanProject for D, and without this reset C would get B as its parent.
                        planParentProjectLink = planParentProjectLinkFixed;
                        Document subproject = application.load( subprojectValue.documentLinkValue( ) );

                        // Subprojects get null dialog data, so their PlanProjects carry no
                        // baseline values.
                        projectStructure( subproject, null );
                    }
                }
            }
        } catch ( DataNotFoundException e ) {
            application.log( e );
        }
    }


    /**
     * This method creates snapshot Documents of execution Documents.
     *
     * @param document   Source execution Document
     * @param dialogData Dialog Document with values for the Baseline version
     */
    private void createSnapshot( Document document, Document dialogData ) {
        if ( document != null ) {
            // createSnapshotDocument also moves the cursor link fields, so it must run before the
            // PlanProject check below.
            Document snapshot = createSnapshotDocument( document );
            try {
                if ( dialogData != null && snapshot != null ) {
                    // Only the top PlanProject takes the dialog values; planProjectLinkMain equals
                    // planProjectLink right after the first Project has been copied.
                    if ( planProjectLinkMain.equals( planProjectLink ) && snapshot.getType( ).equals( "PlanProject" ) ) {
                        snapshot.setValue( "BaselineState", dialogData.getValue( "BaselineState" ) );
                        // This reads "BaselineVersion" from dialogData, falling back to "Version".
                        snapshot.setValue( "BaselineVersion", dialogData.hasValue( "BaselineVersion" ) ? dialogData.getValue( "BaselineVersion" ) : dialogData.getValue( "Version" ) );
                        snapshot.setValue( "ValidFrom", dialogData.getValue( "ValidFrom" ) );
                        snapshot.setValue( "BaselineDescription", dialogData.getValue( "BaselineDescription" ) );
                        // BaselineOffer is copied only when both documents have the field;
                        // project-state baselines and the dialog do not set it.
                        if ( dialogData.hasValue( "BaselineOffer" ) && snapshot.hasValue( "BaselineOffer" ) ) {
                            snapshot.setValue( "BaselineOffer", dialogData.getValue( "BaselineOffer" ) );
                        }
                    }
                }
                if ( snapshot != null ) {
                    // Unknown types give a null snapshot and nothing is saved; errors from save
                    // are logged and the walk goes on.
                    snapshot.save( true, false );
                }
            } catch ( ApplicationException ex ) {
                application.log( ex );
            } catch ( DatastoreException ex ) {
                application.log( ex );
            }
        }
    }


    /**
     * This method creates new Documents as snapshot copies of execution
     * Documents.
     *
     * @param document The execution Document
     * @return A Plan Document
     */
    private Document createSnapshotDocument( Document document ) {
        // Each branch maps one execution type to its Plan type and fills back links from the
        // cursor fields, so the order in which projectStructure calls this decides which parent
        // those fields hold.
        if ( document.getType( ).equals( "Project" ) ) {
            Document planProject = application.create( "PlanProject" );
            planProject.setValue( "BaselineSource", document.createDocumentLink( ) );

            // Only the first Project of a run sets the main link, and that is the top project
            // because projectStructure starts there.
            if ( planProjectLinkMain == null ) {
                planProjectLinkMain = planProject.createDocumentLink( );
            }

            // Set before any child is copied, so later processes, jobs and milestones link to this
            // PlanProject.
            planProjectLink = planProject.createDocumentLink( );
            planProject = insertData( document, planProject );
            // Processes and Subprojects are overwritten after insertData, so the PlanProject does
            // not keep the execution project's collections.
            planProject.setValue( "Processes", new Value( (byte) 7 ) );
            planProject.setValue( "Subprojects", new Value( (byte) 7 ) );
            // ParentProject is first reset to a link-typed value, so a parent copied by insertData
            // is not kept; it is set only when this project is reached as a subproject.
            planProject.setValue( "ParentProject", new Value( Value.TYPE_DOCUMENT_LINK ) );
            if ( planParentProjectLink != null ) {
                planProject.setValue( "ParentProject", planParentProjectLink );
            }
            // Recorded so that ProjectTimings whose Project is this project can point at its
            // PlanProject.
            planDocumentMap.put( document.createDocumentLink( ), planProject.createDocumentLink( ) );
            return planProject;
        } else if ( document.getType( ).equals( "Process" ) ) {
            Document planProcess = application.create( "PlanProcess" );
            // Kept in planProcessLink so that the jobs copied next link to this process.
            planProcessLink = planProcess.createDocumentLink( );
            insertBaseData( planProcess, document, "Project", planProjectLink );
            planProcess.setValue( "Jobs", new Value( (byte) 7 ) );
            return planProcess;
        } else if ( document.getType( ).equals( "Job" ) ) {
            Document planJob = application.create( "PlanJob" );
            planJobLink = planJob.createDocumentLink( );
            insertBaseData( planJob, document, "Project", planProjectLink );
            // Process and TopProject are set after insertBaseData, so they replace anything copied
            // from the execution job.
            planJob.set( "Process", planProcessLink );
            planJob.setValue( "TopProject", planProjectLinkMain );
            // Recorded so that timings naming this job as JobA or JobB can point at its PlanJob.
            planDocumentMap.put( document.createDocumentLink( ), planJob.createDocumentLink( ) );
            return planJob;
        } else if ( document.getType( ).equals( "ProjectPlanning" ) ) {
            Document planProjectPlanning = application.create( "PlanProjectPlanning" );
            // The back link field is PlanJob, and it points at the job copied just before.
            return insertBaseData( planProjectPlanning, document, "PlanJob", planJobLink );
        } else if ( document.getType( ).equals( "JobPlanning" ) ) {
            Document planJobPlanning = application.create( "PlanJobPlanning" );

            try {
                // The PlanJob is loaded, its PlanJobPlannings list is extended with the new copy's
                // link, and the PlanJob is saved at once; a failure here is logged, and the copy
                // is still returned and saved.
                Document planJobDoc = application.load( planJobLink );
                ValueList planJobPlanningsList = planJobDoc.collectionValue( "PlanJobPlannings" );
                planJobPlanningsList.add( new Value( planJobPlanning.createDocumentLink( ) ), (byte) 1 );
                planJobDoc.setValue( "PlanJobPlannings", planJobPlanningsList );
                planJobDoc.saveQuietly( );
            } catch ( DataNotFoundException e ) {
                application.log( e );
            } catch ( DatastoreException e ) {
                application.log( e );
            } catch ( ApplicationException e ) {
                application.log( e );
            }
            return insertBaseData( planJobPlanning, document, "PlanJob", planJobLink );
        } else if ( document.getType( ).equals( "ProjectwiseOccupation" ) ) {
            Document planProjectwiseOccupation = application.create( "PlanProjectwiseOccupation" );
            return insertBaseData( planProjectwiseOccupation, document, "PlanProject", planProjectLink );
        } else if ( document.getType( ).equals( "ProjectwiseExternalPrice" ) ) {
            Document planProjectwiseExternalPrice = application.create( "PlanProjectwiseExternalPrice" );
            return insertBaseData( planProjectwiseExternalPrice, document, "PlanProject", planProjectLink );
        } else if ( document.getType( ).equals( "ProjectTiming" ) ) {
            // The variable is named planJobPlanning, but the document created here is a
            // PlanProjectTiming.
            Document planJobPlanning = application.create( "PlanProjectTiming" );
            insertData( document, planJobPlanning );
            planJobPlanning.setValue( "BaselineSource", document.createDocumentLink( ) );
            // Both ends are mapped through planDocumentMap: if JobA is a job J, get returns J's
            // PlanJob, and a link that was not copied in this run gives null.
            planJobPlanning.set( "PlanJobA", planDocumentMap.get( document.documentLinkValue( "JobA" ) ) );
            planJobPlanning.set( "PlanJobB", planDocumentMap.get( document.documentLinkValue( "JobB" ) ) );
            // The Project link is mapped the same way, so a timing whose project lies in the tree
            // points at that project's PlanProject.
            planJobPlanning.set( "PlanProject", planDocumentMap.get( document.documentLinkValue( "Project" ) ) );
            return planJobPlanning;
        } else if ( document.getType( ).equals( "Milestone" ) ) {
            Document planMilestone = application.create( "PlanMilestone" );
            insertBaseData( planMilestone, document, "PlanProject", planProjectLink );
            // Like PlanJob, a PlanMilestone also links to the top PlanProject.
            planMilestone.setValue( "TopProject", planProjectLinkMain );
            planDocumentMap.put( document.createDocumentLink( ), planMilestone.createDocumentLink( ) );
            return planMilestone;
        } else if ( document.getType( ).equals( "Budget" ) ) {
            Document planBudget = application.create( "PlanBudget" );
            return insertBaseData( planBudget, document, "PlanProject", planProjectLink );
        }
        // Any other type gives null, and createSnapshot skips it.
        return null;
    }


    /**
     * This method adds document value(s), baseline source and backlink.
     *
     * @param newDocument The new PlanDocument
     * @param original    Source execution Document
     * @param field       Field name of backlink
     * @param backLink    Backlink
     * @return PlanDocument with disconnected execution links
     */
    private Document insertBaseData( Document newDocument, Document original, String field, DocumentLink backLink ) {
        // insertData runs first, so the BaselineSource and back link set next replace copied
        // values; for example, a process's Project field copied from the execution project is
        // replaced by the PlanProject link.
        newDocument = insertData( original, newDocument );
        newDocument.setValue( "BaselineSource", original.createDocumentLink( ) );
        newDocument.setValue( field, backLink );
        return newDocument;
    }


    /**
     * This method adds document values of execution Documents to Plan
     * Documents. Keys will be disconnected.
     *
     * @param document     Source execution Document
     * @param planDocument PlanDocument
     * @return Plan Document with copied values, without document keys and
     * the PlanProject field
     */
    private Document insertData( Document document, Document planDocument ) {
        // The loop walks the Plan document's own fields, so only fields that the Plan type defines
        // are filled and other source fields are dropped.
        for ( int i = 0; i < planDocument.size( ); i++ ) {
            String fieldName = planDocument.getName( i );
            // A field is copied only when the source has it, the J.notNull test passes, it is not
            // PlanProject and it is not a key of the plan document, so the copy keeps its own key.
            if ( document.hasValue( fieldName ) && J.notNull( document.getValue( fieldName ) ) && !fieldName.equals( "PlanProject" ) && !planDocument.isKey( fieldName ) ) {
                planDocument.set( fieldName, document.get( fieldName ) );
            }
        }
        return planDocument;
    }


    /**
     * This method creates a new documentbased baseline, adds it to the
     * source project and stores the current PlanProject baseline
     * snapshot to it.
     *
     * @param project Project for which the baseline should be saved.
     */
    private void addDocumentBaseline( Document project ) {
        Document baseline = null;
        ValueList baselines = new ValueList( );
        try {
            // Appends to the Baseline that the project already links, so a Baseline listing two
            // PlanProjects lists three after this run.
            if ( project.hasValue( "CreatedBaseline" ) && !project.getValue( "CreatedBaseline" ).isNull( ) ) {
                DocumentLink baselineLink = project.documentLinkValue( "CreatedBaseline" );
                baseline = application.load( baselineLink );
                baselines = baseline.collectionValue( "PlanProjects" );
                baselines.add( planProjectLinkMain );
                baseline.setValue( "PlanProjects", baselines );
                baseline.save( true, false );
            } else if ( project.hasValue( "CreatedBaseline" ) && project.getValue( "CreatedBaseline" ).isNull( ) ) {
                baseline = application.createDocument( "Baseline" );
                baseline.setValue( "Description", project.toString( ) );
                // The new list starts with the top PlanProject as its only entry.
                baselines.add( planProjectLinkMain );
                baseline.setValue( "PlanProjects", baselines );
                baseline.setValue( "Project", project.createDocumentLink( ) );
                baseline.save( true, false );
                // The baseline's link (its key is given when it is stored) is stored on the
                // project so later runs append to the same Baseline.
                project.setValue( "CreatedBaseline", baseline.createDocumentLink( ) );
                project.save( true, false );
            }
        } catch ( DatastoreException e ) {
            application.log( e );
        } catch ( ApplicationException e ) {
            application.log( e );
        }
    }


}
