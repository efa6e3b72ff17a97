/*
 * Records each Project document with the id of its parent project and answers tree queries over
 * those links. iterate wraps each document as a ProjectDocument, maps it to its parent id, indexes
 * it by its Project field and writes its caption to the pool. The getSubProjects overloads walk
 * down from one or more top projects, filtering by access where asked. getProject and
 * getTopProject look projects up by id. Queries only see documents already passed to iterate.
 */
package de.norvovex.pmkernel.consolidation.projectHierarchy;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.DocumentPool;
import com.cyteto.v20.consolidator.base.AbstractResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.link.Links;

import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ResultPROHIR extends AbstractResult {


    /**
     * Child-to-parent map in which every project passed to iterate is a key, with a null value for
     * roots and unresolved parent links. The keys are ProjectDocument instances, which the casts
     * in the tree walk rely on.
     */
    private Map<Project,String> projects = new HashMap();

    /**
     * Index from each document's Project field value to its wrapper; a later document with the
     * same value replaces the earlier one.
     */
    private Map<String,Project> projectsById = new HashMap();

    protected DocumentPool documentPool;
	protected String language;


	public ResultPROHIR( DocumentPool documentPool, String language ) {
		this.documentPool = documentPool;
		this.language = language;
	}


    public boolean iterate( Document doc,
                            boolean useAccessControl ) {

        DocumentLink parentProjectLink =
            doc.documentLinkValue( "ParentProject" );

        // Stays null when there is no parent link or it cannot be resolved, so such a project is
        // never found as anyone's child.
        String parentProjectId = null;
        if ( parentProjectLink != null ) {
            Application app =
                doc.getApplication();
            try {
                parentProjectId = Links.getFirstKey( app,
                                                     parentProjectLink );
            }
            catch ( DataNotFoundException ex ) {
                app.log( ex );
            }
        }

        Project project =
            new ProjectDocument( doc );
        projects.put( project,
                      parentProjectId );

        projectsById.put( doc.stringValue( "Project" ),
                          project );

		documentPool.putCaption( doc.getClientId(),
				language,
				doc.createDocumentLink(),
				doc.getDisplayName( false ) );


        return true;

    }


    public void finish() {
    }


    public String toString() {
        return projects.toString();
    }


    /**
     * Returns the subtree below one project, with the top project itself only when
     * includeTopProject is true. For example, with A a root, B under A and C under B, a call for A
     * with includeTopProject true and no access control yields A, B and C; with it false, only B
     * and C.
     */
    public Collection<Project> getSubProjects( ProjectDocument topProject,
                                            boolean includeTopProject,
                                            boolean useAccessControl ) {
        Set<Project> result = new HashSet();
        Application app =
            topProject.getDocument().getApplication();
        AccessManager am =
            app.getAccessManager();
        if ( includeTopProject ) {
            add( am,
                 app,
                 result,
                 topProject,
                 useAccessControl );
        }
        getSubProjects( am,
                        app,
                        topProject,
                        result,
                        useAccessControl );
        return result;
    }


    /**
     * Adds the project unless access control is requested, is switched on for the application, and
     * hasAtLeast with level 1 fails for the project's document.
     */
    private void add( AccessManager am,
                      Application app,
                      Collection<Project> projects,
                      ProjectDocument project,
                      boolean useAccessControl ) {
        if ( useAccessControl ) {
            // With access control requested but switched off for the application, the project is
            // always added.
            if ( !app.accessControl() || am.hasAtLeast( project.getDocument(),
                                                        (byte) 1 ) )
                projects.add( project );
        }
        else
            projects.add( project );
    }


    /**
     * Depth-first walk: each call scans every recorded project for those whose parent id equals
     * topProject.getId(), adds them, and recurses into each. A child is descended into even when
     * add filtered it out, so its permitted descendants are still returned.
     */
    private void getSubProjects( AccessManager am,
                                 Application app,
                                 Project topProject,
                                 Collection<Project> result,
                                 boolean useAccessControl ) {

        Iterator i = projects.keySet().iterator();
        while ( i.hasNext() ) {
            ProjectDocument project = (ProjectDocument) i.next();
            String parentProjectId = projects.get( project );
            if ( parentProjectId != null &&
                 parentProjectId.equals( topProject.getId() ) ) {
                add( am,
                     app,
                     result,
                     project,
                     useAccessControl );
                getSubProjects( am,
                                app,
                                project,
                                result,
                                useAccessControl );
            }
        }

    }


    /**
     * Unions the subtrees of several top projects into one HashSet, so a project under more than
     * one given top appears only once. The application and access manager come from each top
     * project's own document.
     */
    public Set<Project> getSubProjects( Set<Project> topProjects,
                                     boolean includeTopProjects,
                                     boolean useAccessControl ) {
        Set<Project> result = new HashSet();
        Iterator i = topProjects.iterator();
        while ( i.hasNext() ) {
            ProjectDocument topProject = (ProjectDocument) i.next();
            Application app = topProject.getDocument().getApplication();
            AccessManager am = app.getAccessManager();
            if ( includeTopProjects ) {
                add( am,
                     app,
                     result,
                     topProject,
                     useAccessControl );
            }
            getSubProjects( am,
                            app,
                            topProject,
                            result,
                            useAccessControl );
        }
        return result;
    }


    /**
     * Wraps each document of topProjects, runs the set-based walk, and returns a new collection in
     * the input's application holding the found projects' documents in no fixed order.
     */
    public CollectionDocument getSubProjects( CollectionDocument topProjects,
                                              boolean includeTopProjects,
                                              boolean accessControl ) {
        Set<Project> subProjects = new HashSet();
        for ( int i=0; i<topProjects.getDocumentCount(); i++ ) {
            subProjects.add( new ProjectDocument( topProjects.getDocument( i ) ) );
        }
        subProjects = getSubProjects( subProjects, includeTopProjects, accessControl );
        CollectionDocument result = new CollectionDocument( topProjects.getApplication() );
        Iterator<Project> i = subProjects.iterator();
        while ( i.hasNext() ) {
             result.addDocument( ( ( ProjectDocument ) i.next() ).getDocument()  );
        }
        return result;
    }


    public ProjectDocument getProject( String projectId ) {
        return (ProjectDocument) projectsById.get( projectId );
    }


    /**
     * Resolves the first key of the project's TopProject link and returns the project recorded
     * under that key. Returns null when the project is unknown, when nothing is recorded under the
     * resolved key, or when resolution fails, in which case the failure is logged.
     */
    public ProjectDocument getTopProject( String projectId ) {
        ProjectDocument project = getProject( projectId );
        if ( project != null ) {
            Application app =
                project.getDocument().getApplication();
            try {
                String topProjectId =
                	Links.getFirstKey( app,
                		project.getDocument().documentLinkValue( "TopProject" ) );
                return getProject( topProjectId );
            }
            catch ( DataNotFoundException ex ) {
                app.log( ex );
                return null;
            }
        }
        else return null;
    }

}
