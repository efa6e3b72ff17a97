/*
 * Collects documents reachable from a plan project: its jobs through its processes, its plan
 * budgets and its subprojects, optionally going down into subprojects recursively. Each collector
 * reads link lists from the wrapped document. It resolves each link with the application's
 * getDocument or with load, depending on useAccessRights. A link that raises AccessException is
 * skipped silently, and a link to a missing document is logged and skipped, so one bad entry does
 * not stop the walk. Jobs and budgets recurse through a new PlanProject per subproject, while
 * subproject recursion goes through Project.
 */
package de.norvovex.modules.baseline;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.BusinessObjectImpl;
import de.norvovex.project.Project;

public class PlanProject extends BusinessObjectImpl {

    /**
     * The plan project being read; getJobs and getBudgets return null when it is null.
     */
    protected Document document;

    public PlanProject( Document document ) {
        this.document = document;
    }

    /**
     * Gathers jobs by walking Processes and then each process's Jobs list. With deep set, the jobs
     * of every subproject, and of its subprojects in turn, are appended after this project's own
     * jobs.
     */
    public CollectionDocument getJobs( boolean deep, boolean useAccessRights ) {
        if ( document == null ) {
            return null;
        }
        Application application = document.getApplication();

        CollectionDocument planJobs = new CollectionDocument( application, false );

        for ( Value planProcessValues : document.collectionValue( "Processes" ) ) {
            // This try covers a whole process, so if the process itself cannot be read, none of
            // its jobs are added.
            try {
                Document planProcessDoc = null;
                if ( useAccessRights ) {
                    planProcessDoc = application.getDocument( planProcessValues.documentLinkValue() );
                } else {
                    planProcessDoc = application.load( planProcessValues.documentLinkValue() );
                }
                for ( Value planJobValues : planProcessDoc.collectionValue( "Jobs" ) ) {
                    // A separate try for each job lets the loop carry on past a single unreadable
                    // or missing job.
                    try {
                        Document planJobDoc = null;
                        if ( useAccessRights ) {
                            planJobDoc = application.getDocument( planJobValues.documentLinkValue() );
                        } else {
                            planJobDoc = application.load( planJobValues.documentLinkValue() );
                        }
                        planJobs.addDocument( planJobDoc );
                    } catch ( AccessException ex ) {
                        //ignore
                    } catch ( DataNotFoundException ex ) {
                        application.log( ex );
                    }
                }

            } catch ( AccessException ex ) {
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }

        }

        //subprojects, deep search for jobs in subprojects
        if ( deep ) {
            for ( Value projectLinkValue : document.collectionValue( "Subprojects" ) ) {
                try {
                    Document subProject = null;
                    if ( useAccessRights ) {
                        subProject = application.getDocument( projectLinkValue.documentLinkValue() );
                    } else {
                        subProject = application.load( projectLinkValue.documentLinkValue() );
                    }
                    // The recursion passes the same flags on, so every level of the tree is read
                    // in the same access mode.
                    planJobs.add( new PlanProject( subProject ).getJobs( deep, useAccessRights ), false );
                } catch ( DataNotFoundException ex ) {
                    application.log( ex );
                } catch ( AccessException ex ) {
                }
            }
        }

        return planJobs;
    }

    /**
     * Same walk as getJobs but over the PlanBudgets list, with the budgets of subprojects appended
     * when deep is set.
     */
    public CollectionDocument getBudgets( boolean deep, boolean useAccessRights ) {
        if ( document == null ) {
            return null;
        }
        Application application = document.getApplication();

        CollectionDocument planBudgets = new CollectionDocument( application, false );

        for ( Value planBudgetValues : document.collectionValue( "PlanBudgets" ) ) {
            try {
                Document planBudgetDoc = null;
                if ( useAccessRights ) {
                    planBudgetDoc = application.getDocument( planBudgetValues.documentLinkValue() );
                } else {
                    planBudgetDoc = application.load( planBudgetValues.documentLinkValue() );
                }
                planBudgets.addDocument( planBudgetDoc );
            } catch ( AccessException ex ) {
                //ignore
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
        }

        //subprojects, deep search for planbudgets in subprojects
        if ( deep ) {
            for ( Value projectLinkValue : document.collectionValue( "Subprojects" ) ) {
                try {
                    Document subProject = null;
                    if ( useAccessRights ) {
                        subProject = application.getDocument( projectLinkValue.documentLinkValue() );
                    } else {
                        subProject = application.load( projectLinkValue.documentLinkValue() );
                    }
                    planBudgets.add( new PlanProject( subProject ).getBudgets( deep, useAccessRights ), false );
                } catch ( DataNotFoundException ex ) {
                    application.log( ex );
                } catch ( AccessException ex ) {
                }
            }
        }

        return planBudgets;
    }

    public Document getProjectWiseOccupation( String occupationId, ComputationCache recalculateCache ) {
        return null;
    }

    public Document getProjectWiseExternalPrice( String employeeId, ComputationCache recalculateCache ) {
        return null;
    }

    public Document getProjectWiseResourceItem( String resourceItemId, ComputationCache recalculateCache ) {
        return null;
    }

    /**
     * Returns the direct subprojects and, when deep is set, all of their descendants. A project
     * that is being deleted yields an empty collection, and so does one with no Subprojects
     * entries.
     */
    public CollectionDocument getSubprojects( boolean deep, boolean useAccessRights ) {
        Application application = document.getApplication();
        if(document == null || application.isDeleting(this.document)) return new CollectionDocument( application, false );
        
        ValueList localSubCollection = document.collectionValue( "Subprojects" );
        if ( localSubCollection.size() == 0 ) {
            return new CollectionDocument( application, false );
        }

        // Filled in two passes: first each direct subproject, then, only when deep is set, the
        // descendants of each one.
        CollectionDocument subProjects = new CollectionDocument( application, false );

        //add all subprojects to collection - if user is allowed to read them
        for ( Value projectLinkValue : localSubCollection ) {
            try {
                Document projectDocument = null;
                if ( useAccessRights ) {
                    projectDocument = application.getDocument( projectLinkValue.documentLinkValue() );
                } else {
                    projectDocument = application.load( projectLinkValue.documentLinkValue() );
                }
                subProjects.addDocument( projectDocument );
            } catch ( AccessException ex ) {
                //ignore
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
        }

        //add subprojects of subprojects
        if ( deep ) {
            // Each subproject link is resolved a second time here. A subproject skipped in the
            // first pass for rights or absence is skipped again, and its descendants are not
            // reached.
            for ( Value projectLinkValue : localSubCollection ) {
                try {
                    Document subProject = null;
                    if ( useAccessRights ) {
                        subProject = application.getDocument( projectLinkValue.documentLinkValue() );
                    } else {
                        subProject = application.load( projectLinkValue.documentLinkValue() );
                    }
                    // The descent goes on through Project rather than PlanProject, so deeper
                    // levels are collected by Project's getSubprojects.
                    subProjects.add( new Project( subProject ).getSubprojects( deep, useAccessRights ), false );
                } catch ( DataNotFoundException ex ) {
                    application.log( ex );
                } catch ( AccessException ex ) {
                }
            }
        }

        return subProjects;
    }

    /**
     * Gives callers the wrapped plan project document.
     */
    public Document getDocument() {
        return document;
    }
}
