package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;

import java.util.List;

/**
 * For complex or flow-specific processing related to Project documents: the jobs, budgets and
 * subprojects of a project, optionally with those of its subprojects, and its parent projects.
 */
public class Project extends BusinessObjectImpl {

    public Project( Document bobData ) {
        super( bobData );
    }

    /**
     * The access group of the project's managers: "Project_" and the project's key and
     * "_Managers".
     */
    public String getProjectManagerGroupName() {
        // Group names are built as "Project_" plus the key plus a suffix. The parent groups looked
        // up in generateAccessGroups are named in the same way.
        return "Project_" + bobData.createDocumentLink().getKey().stringValue() + "_Managers";
    }

    /**
     * The access group of the project's team: "Project_" and the project's key and "_Team".
     */
    public String getProjectTeamGroupName() {
        return "Project_" + bobData.createDocumentLink().getKey().stringValue() + "_Team";
    }

    /**
     * Creates the project's manager and team groups where missing and gives the project their
     * access: relatives are the managers, friends the team. The manager group holds the users of
     * the project's managers (ProjectManagers) and the manager group of the new parent project
     * (made where missing with the users of the parent's managers), no longer that of the old
     * parent; the team group holds the users of its team (ProjectTeam). An employee without a user
     * is left out. A new project gets the key its first store gives it; one without key gets no
     * groups.
     * Saves the project with save.
     */
    public void generateAccessGroups( DocumentLink oldParent, DocumentLink newParent, boolean save )
        throws com.cyteto.v20.datastore.DatastoreException, com.cyteto.v20.application.ApplicationException {
        Value key = bobData.createDocumentLink().getKey();
        // A project without a key gets no groups, and it is not saved either.
        if ( key == null || key.isNull() ) {
            return;
        }
        Application application = bobData.getApplication();
        com.cyteto.v20.access.AccessManager accessManager = application.getAccessManager();
        String clientId = application.getClientId();
        com.cyteto.v20.access.AccessUtils.assureGroup( accessManager, clientId, getProjectManagerGroupName() );
        com.cyteto.v20.access.AccessUtils.assureGroup( accessManager, clientId, getProjectTeamGroupName() );
        com.cyteto.v20.access.Group managers = accessManager.getGroupByName( clientId, getProjectManagerGroupName() );
        com.cyteto.v20.access.Group team = accessManager.getGroupByName( clientId, getProjectTeamGroupName() );
        // The old parent's manager group stops being a member group of this project's managers.
        if ( oldParent != null && !oldParent.isNull() ) {
            com.cyteto.v20.access.Group oldManagers = accessManager.getGroupByName( clientId,
                "Project_" + oldParent.getKey().stringValue() + "_Managers" );
            if ( oldManagers != null ) {
                managers.getGroups().remove( oldManagers.getId() );
            }
        }
        if ( newParent != null && !newParent.isNull() ) {
            String parentManagers = "Project_" + newParent.getKey().stringValue() + "_Managers";
            // The parent's manager group is created and filled only when it is missing; an
            // existing one is not refilled.
            if ( accessManager.getGroupByName( clientId, parentManagers ) == null ) {
                com.cyteto.v20.access.AccessUtils.assureGroup( accessManager, clientId, parentManagers );
                try {
                    new Project( application.load( newParent ) ).setUsers(
                        accessManager.getGroupByName( clientId, parentManagers ), "ProjectManagers" );
                }
                catch ( DataNotFoundException ex ) {
                    application.log( ex );
                }
            }
            managers.getGroups().add( accessManager.getGroupByName( clientId, parentManagers ).getId() );
        }
        // setUsers clears the groups first, so employees removed from ProjectManagers or
        // ProjectTeam lose their membership.
        setUsers( managers, "ProjectManagers" );
        setUsers( team, "ProjectTeam" );
        com.cyteto.v20.access.model.IndividualAccessRights rights =
            com.cyteto.v20.access.AccessManager.getRights( bobData, true );
        rights.setRelatives( managers.getId() );
        rights.setFriends( team.getId() );
        // pasteProject passes false and saves the project itself afterwards.
        if ( save ) {
            bobData.save( true );
        }
    }

    /**
     * Sets the users of the group to the users of the employees linked in the field; an employee
     * without a user is left out, a broken link is logged.
     */
    private void setUsers( com.cyteto.v20.access.Group group, String field )
        throws com.cyteto.v20.datastore.DatastoreException, com.cyteto.v20.application.ApplicationException {
        Application application = bobData.getApplication();
        com.cyteto.v20.access.AccessManager accessManager = application.getAccessManager();
        // After this method, the group holds exactly the users of the employees currently linked.
        group.getUsers().clear();
        for ( Value employee : bobData.collectionValue( field ) ) {
            try {
                // The first key of the employee link is used as the user name.
                group.addUser( accessManager.getUserByName( application.getClientId(),
                    com.cyteto.v20.document.link.Links.getFirstKey( application, employee.documentLinkValue() ) ) );
            }
            catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
        }
        // The group is updated once, after all users are added.
        accessManager.update( group );
    }

    /**
     * Sums the project up again (see hasChangedImpl) and its parent after it.
     */
    public void hasChanged( boolean recalculateSubProjectsAlso, ComputationCache cache, boolean setCosts,
                            boolean setTimes )
        throws com.cyteto.v20.datastore.DatastoreException, com.cyteto.v20.application.ApplicationException {
        // DatastoreException and ApplicationException pass through unchanged; any other
        // BaseException is wrapped in an ApplicationException.
        try {
            hasChangedImpl( recalculateSubProjectsAlso, true, cache, setCosts, setTimes );
        }
        catch ( com.cyteto.v20.datastore.DatastoreException ex ) {
            throw ex;
        }
        catch ( com.cyteto.v20.application.ApplicationException ex ) {
            throw ex;
        }
        catch ( com.cyteto.v20.util.BaseException ex ) {
            throw new com.cyteto.v20.application.ApplicationException( ex );
        }
    }

    /**
     * Sums the project's planned and actual times and its work cost up again, with those of all
     * its subprojects, and its parents after it (see hasChanged).
     */
    public static void updateAssessmentData( Document project, com.cyteto.v20.application.Application application )
        throws com.cyteto.v20.datastore.DatastoreException, com.cyteto.v20.application.ApplicationException {
        new Project( project ).hasChanged( true, ComputationCache.getInstance( application ), true, true );
    }

    /**
     * Orders the links of the project's jobs (Jobs) by the captions of the jobs; the project is
     * saved when the order changed.
     */
    public void sortJobsByCaption()
        throws com.cyteto.v20.datastore.DatastoreException, com.cyteto.v20.application.ApplicationException {
        Application application = bobData.getApplication();
        ValueList jobs = bobData.collectionValue( "Jobs" );
        List<Value> sorted = new java.util.ArrayList<Value>( jobs );
        // A null caption sorts as the text "null". List.sort is stable, so jobs with equal
        // captions keep their order.
        sorted.sort( java.util.Comparator.comparing( ( Value job ) -> String.valueOf( application.getCaption( job.documentLinkValue() ) ) ) );
        if ( !sorted.equals( jobs ) ) {
            jobs.clear();
            jobs.addAll( sorted );
            bobData.save( true );
        }
    }

    /**
     * Returns null only for a null document. Entries the user may not read are skipped, missing
     * ones are logged and skipped; deep adds the jobs of all subprojects.
     */
    public CollectionDocument getJobs( boolean deep, boolean useAccessRights ) {
        return collect( "Jobs", deep, useAccessRights );
    }

    /**
     * The jobs as getJobs( deep, useAccessRights ); without withStandby those in standby mode
     * (StandbyMode) are left out.
     */
    public CollectionDocument getJobs( boolean deep, boolean useAccessRights, boolean withStandby ) {
        CollectionDocument jobs = getJobs( deep, useAccessRights );
        // A null result (null document) is returned as it is.
        if ( withStandby || jobs == null ) {
            return jobs;
        }
        CollectionDocument result = new CollectionDocument( bobData.getApplication(), false );
        for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
            if ( !jobs.getDocument( i ).booleanValue( "StandbyMode" ) ) {
                result.addDocument( jobs.getDocument( i ) );
            }
        }
        return result;
    }

    /**
     * Same traversal rules as getJobs, applied to the Budgets links.
     */
    public CollectionDocument getBudgets( boolean deep, boolean useAccessRights ) {
        return collect( "Budgets", deep, useAccessRights );
    }

    /**
     * Same traversal rules as getJobs, applied to the Milestones links.
     */
    public CollectionDocument getMilestones( boolean deep, boolean useAccessRights ) {
        return collect( "Milestones", deep, useAccessRights );
    }

    /** The links to the project managers (ProjectManagers). */
    public ValueList getProjectManagers() {
        return bobData.collectionValue( "ProjectManagers" );
    }

    /**
     * The depth of the project in its tree: 1 for a top project, one more for each parent above
     * it (parents are read without access rights).
     */
    public int getProjectLevel() {
        int level = 1;
        Document parent = getParent( false );
        while ( parent != null ) {
            level++;
            parent = new Project( parent ).getParent( false );
        }
        return level;
    }

    public CollectionDocument getSubprojects() {
        return getSubprojects( false, true );
    }

    public CollectionDocument getSubprojects( boolean deep ) {
        return getSubprojects( deep, true );
    }

    /**
     * Returns null only for a null document; deep adds the subprojects of the subprojects.
     */
    public CollectionDocument getSubprojects( boolean deep, boolean useAccessRights ) {
        if ( bobData == null ) {
            return null;
        }
        Application application = bobData.getApplication();
        CollectionDocument subProjects = new CollectionDocument( application, false );
        for ( Value projectLinkValue : bobData.collectionValue( "Subprojects" ) ) {
            Document subProject = load( projectLinkValue, useAccessRights );
            if ( subProject != null ) {
                subProjects.addDocument( subProject );
                if ( deep ) {
                    // Each subproject is followed directly by its own subprojects, depth first.
                    subProjects.add( new Project( subProject ).getSubprojects( deep, useAccessRights ), false );
                }
            }
        }
        return subProjects;
    }

    /**
     * Sums the project up again after its jobs or subprojects changed, first in each subproject
     * where asked for: with setTimes the planned time (ProjectTimePlanning, the jobs' estimated
     * times) and the actual time (ActualTime), with setCosts the planned work cost
     * (ProjectWorkCost, the full cost of the jobs' estimated times), each with those of the direct
     * subprojects. Saves the project and, where asked for, sums its parent up again.
     */
    public void hasChangedImpl( boolean recalculateSubProjectsAlso, boolean notifyParent,
                                de.norvovex.pmkernel.cache.ComputationCache cache, boolean setCosts,
                                boolean setTimes )
        throws com.cyteto.v20.util.BaseException, com.cyteto.v20.datastore.DatastoreException {
        // Subprojects are read without access rights, so the sums include the ones the user may
        // not see.
        CollectionDocument subProjects = getSubprojects( false, false );
        if ( recalculateSubProjectsAlso ) {
            for ( Document subProject : subProjects ) {
                // Subprojects are done first, and without notifying their parents, so their stored
                // sums are fresh before they are added below. Only this project walks up to its
                // parents.
                new Project( subProject ).hasChangedImpl( true, false, cache, setCosts, setTimes );
            }
        }
        double plannedTime = 0.0;
        double actualTime = 0.0;
        double workCost = 0.0;
        for ( Document job : getJobs( false, false ) ) {
            plannedTime += job.doubleValue( "EstimatedTime" );
            actualTime += job.doubleValue( "ActualTime" );
            if ( setCosts ) {
                workCost += new de.norvovex.project.pricing.JobPricing( job, cache, false, null, null, true )
                        .getEstimatedFullCost();
            }
        }
        // Only the direct subprojects are added, because their stored values already hold those of
        // deeper levels.
        for ( Document subProject : subProjects ) {
            plannedTime += subProject.doubleValue( "ProjectTimePlanning" );
            actualTime += subProject.doubleValue( "ActualTime" );
            // ProjectWorkCost of the subprojects is added even without setCosts, but it is stored
            // only with setCosts.
            workCost += subProject.doubleValue( "ProjectWorkCost" );
        }
        if ( setTimes ) {
            bobData.setValue( "ProjectTimePlanning", plannedTime );
            bobData.setValue( "ActualTime", actualTime );
        }
        if ( setCosts ) {
            bobData.setValue( "ProjectWorkCost", workCost );
        }
        // The project is saved even when neither setTimes nor setCosts is given.
        bobData.save();
        Document parent = notifyParent ? getParent( false ) : null;
        if ( parent != null ) {
            // The parent is summed without recalculating its subprojects, so it reads this
            // project's values just saved; this repeats up to the top project.
            new Project( parent ).hasChangedImpl( false, true, cache, setCosts, setTimes );
        }
    }

    /**
     * The project named by ParentProject, or null for a top project or a parent that can't be
     * read.
     */
    public Document getParent( boolean useAccessRights ) {
        if ( bobData == null || bobData.getValue( "ParentProject" ).isNull() ) {
            return null;
        }
        return load( bobData.getValue( "ParentProject" ), useAccessRights );
    }

    /**
     * The day of the last time booked on the jobs of the project (with deep also of its
     * subprojects); null without any.
     */
    public DateTime getEndDateTracking( boolean deep ) {
        DateTime end = null;
        for ( Document job : getJobs( deep, false ) ) {
            Query query = Query.create( false, "TimeBit" );
            query.add( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );
            // Sorted newest first, only the first time bit of each job is read. If its Date is
            // null, the job adds nothing.
            query.sort( "Date", false );
            for ( Document timeBit : bobData.getApplication().performQuery( query ) ) {
                DateTime date = timeBit.dateTimeValue( "Date" );
                if ( date != null && ( end == null || end.compareTo( date ) < 0 ) ) {
                    end = date;
                }
                break;
            }
        }
        return end;
    }

    /**
     * The day of the first time booked on the jobs of the project (with deep also of its
     * subprojects); null without any.
     */
    public DateTime getBeginDateTracking( boolean deep ) {
        DateTime begin = null;
        for ( Document job : getJobs( deep, false ) ) {
            Query query = Query.create( false, "TimeBit" );
            query.add( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );
            // Sorted oldest first, only the first time bit of each job is read.
            query.sort( "Date", true );
            for ( Document timeBit : bobData.getApplication().performQuery( query ) ) {
                DateTime date = timeBit.dateTimeValue( "Date" );
                if ( date != null && ( begin == null || begin.compareTo( date ) > 0 ) ) {
                    begin = date;
                }
                break;
            }
        }
        return begin;
    }

    /**
     * The parent project, read with access rights (see getParent( boolean )).
     */
    public Document getParent() {
        return getParent( true );
    }

    /**
     * The topmost project, read with access rights (see getTopProject( boolean )).
     */
    public Document getTopProject() {
        return getTopProject( true );
    }

    /**
     * The topmost project above this one (this project itself when it has no parent).
     */
    public Document getTopProject( boolean useAccessRights ) {
        Document project = bobData;
        // With access rights, the climb stops at the last parent the user can read.
        Document parent = getParent( useAccessRights );
        while ( parent != null ) {
            project = parent;
            parent = new Project( parent ).getParent( useAccessRights );
        }
        return project;
    }

    /**
     * The stored budgets of the project (with deep also of its subprojects), read with access rights.
     */
    public CollectionDocument getActualBudgets( boolean deep ) {
        return getActualBudgets( deep, true );
    }

    public CollectionDocument getActualBudgets( boolean deep, boolean useAccessRights ) {
        return getActualOfType( deep, useAccessRights, "Budget" );
    }

    public CollectionDocument getActualItemSheets( boolean deep, boolean useAccessRights ) {
        return getActualOfType( deep, useAccessRights, "ItemSheet" );
    }

    /**
     * Sets whether the project's access is flat (FlatProjectAccess), saves the project and has its
     * rights worked out again.
     */
    public void setFlatProjectAccess( boolean flat )
        throws com.cyteto.v20.datastore.DatastoreException, com.cyteto.v20.application.ApplicationException {
        bobData.setValue( "FlatProjectAccess", flat );
        bobData.save( true );
        bobData.rightsChanged();
    }

    public CollectionDocument getActualOfType( boolean deep, boolean useAccessRights, String type ) {
        return getActualOfType( deep, useAccessRights, type, null, null );
    }

    /**
     * The stored documents of the type whose Project is this project or, with deep, one of its
     * subprojects (at any depth) that meets the project expressions. Each document must meet the
     * expressions; a null or empty list adds no condition.
     */
    public CollectionDocument getActualOfType( boolean deep, boolean useAccessRights, String type,
                                               List projectExpressions, List expressions ) {
        Application application = bobData.getApplication();
        CollectionDocument projects = new CollectionDocument( application, false );
        // This project itself is always included, whatever the project expressions say.
        projects.addDocument( bobData );
        if ( deep ) {
            CollectionDocument subProjects = getSubprojects( true, useAccessRights );
            if ( projectExpressions != null && !projectExpressions.isEmpty() ) {
                // The filter applies to the flat list of all subprojects. A subproject that is
                // filtered out drops only itself; its own subprojects stay unless they are
                // filtered too.
                subProjects = subProjects.filterDocuments( query( "Project", useAccessRights, projectExpressions ) );
            }
            projects.add( subProjects, false );
        }
        CollectionDocument result = new CollectionDocument( application, false );
        for ( int i = 0; i < projects.getDocumentCount(); i++ ) {
            // One query is run per project, each carrying the same expressions.
            Query query = query( type, useAccessRights, expressions );
            query.add( Query.exp( "Project", "=", new Value( projects.getDocument( i ).createDocumentLink() ) ) );
            result.add( application.perform( query ), false );
        }
        return result;
    }

    /**
     * Whether the project's state ("Active") is one of the active states of the project workflow
     * configuration.
     */
    public static boolean isActive( Document project ) {
        ProjectWorkflowConfig config = project.getApplication()
            .getComponentOfType( ProjectWorkflowConfig.class );
        return config.getActiveStates().contains( new Value( project.stringValue( "Active" ) ) );
    }

    /**
     * Whether the project's state ("Active") is one of the passive states of the project workflow
     * configuration.
     */
    public static boolean isPassive( Document project ) {
        ProjectWorkflowConfig config = project.getApplication()
            .getComponentOfType( ProjectWorkflowConfig.class );
        return config.getPassiveStates().contains( new Value( project.stringValue( "Active" ) ) );
    }

    /**
     * Whether the project's state ("Active") is one of the design states of the project workflow
     * configuration.
     */
    public static boolean isBeingDesigned( Document project ) {
        ProjectWorkflowConfig config = project.getApplication()
            .getComponentOfType( ProjectWorkflowConfig.class );
        return config.getDesignStates().contains( new Value( project.stringValue( "Active" ) ) );
    }

    /**
     * The times of the project's jobs (with deep those of the subprojects too): the tracked time
     * (ActualTime), the estimated time (EstimatedTime) and the state in percent, the tracked time
     * out of the tracked time and the time still to completion (TimeToCompletion).
     */
    public Status getTime( boolean deep, boolean useAccessRights, java.util.Hashtable cache,
                           boolean unused ) {
        double time = 0.0;
        double estimatedTime = 0.0;
        double remainingTime = 0.0;
        CollectionDocument jobs = getJobs( deep, useAccessRights );
        for ( int i = 0; jobs != null && i < jobs.getDocumentCount(); i++ ) {
            Document job = jobs.getDocument( i );
            time += job.doubleValue( "ActualTime" );
            estimatedTime += job.doubleValue( "EstimatedTime" );
            remainingTime += job.doubleValue( "TimeToCompletion" );
        }
        // Example: 30 hours tracked and 10 hours to completion give 30 / 40 * 100 = 75. Both at 0
        // give 0.
        double state = time + remainingTime > 0 ? time / ( time + remainingTime ) * 100.0 : 0.0;
        return new Status( new Value( time ), new Value( state ), new java.util.Vector(),
                           new Value( estimatedTime ) );
    }

    private static Query query( String type, boolean useAccessRights, List expressions ) {
        Query query = Query.create( useAccessRights, type );
        for ( int i = 0; expressions != null && i < expressions.size(); i++ ) {
            // Each element must be a QueryExpression; anything else fails with a
            // ClassCastException.
            query.add( (QueryExpression) expressions.get( i ) );
        }
        return query;
    }

    private CollectionDocument collect( String field, boolean deep, boolean useAccessRights ) {
        if ( bobData == null ) {
            return null;
        }
        Application application = bobData.getApplication();
        CollectionDocument result = new CollectionDocument( application, false );
        ValueList links = bobData.collectionValue( field );
        for ( int i = 0; links != null && i < links.size(); i++ ) {
            Document document = load( links.get( i ), useAccessRights );
            if ( document != null ) {
                result.addDocument( document );
            }
        }
        // subprojects, deep search in subprojects
        if ( deep ) {
            // Only direct subprojects are taken here; the recursion collects the deeper levels.
            // The entries of a subproject the user can't read are left out with it.
            CollectionDocument subProjects = getSubprojects( false, useAccessRights );
            for ( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
                result.add( new Project( subProjects.getDocument( i ) ).collect( field, deep, useAccessRights ), false );
            }
        }
        return result;
    }

    /**
     * useAccessRights picks getDocument, which checks the user's rights, over load, which reads
     * without them. Unreadable entries give null, missing ones are logged and give null.
     */
    private Document load( Value linkValue, boolean useAccessRights ) {
        Application application = bobData.getApplication();
        try {
            // An AccessException gives null without logging; a DataNotFoundException is logged.
            if ( useAccessRights ) {
                return application.getDocument( linkValue.documentLinkValue() );
            }
            return application.load( linkValue.documentLinkValue() );
        } catch ( AccessException ex ) {
            // ignore
        } catch ( DataNotFoundException ex ) {
            application.log( ex );
        }
        return null;
    }

    /**
     * The first ProjectwiseOccupation of this project for the given occupation id, or null. Like
     * the customer-wise lookups the result, also a null one, is cached per project and id.
     */
    public Document getProjectWiseOccupation( String occupationId, ComputationCache recalculateCache ) {
        String projectId = bobData.createDocumentLink().getKey().stringValue();
        // The has-check tells a cached null from an entry not cached yet, so a lookup without a
        // result is not queried again.
        if ( recalculateCache.hasProjectwiseOccupationDocument( projectId, occupationId ) ) {
            return recalculateCache.getProjectwiseOccupationDocument( projectId, occupationId );
        }
        Document result = findProjectWise( "ProjectwiseOccupation", "Occupation", occupationId );
        recalculateCache.putProjectwiseOccupationDocument( projectId, occupationId, result );
        return result;
    }

    /**
     * The first ProjectwiseExternalPrice of this project for the given employee id, or null.
     */
    public Document getProjectWiseExternalPrice( String employeeId, ComputationCache recalculateCache ) {
        String projectId = bobData.createDocumentLink().getKey().stringValue();
        if ( recalculateCache.hasProjectwiseExternalPriceDocument( projectId, employeeId ) ) {
            return recalculateCache.getProjectwiseExternalPriceDocument( projectId, employeeId );
        }
        Document result = findProjectWise( "ProjectwiseExternalPrice", "Employee", employeeId );
        recalculateCache.putProjectwiseExternalPriceDocument( projectId, employeeId, result );
        return result;
    }

    /**
     * The first ProjectwiseResourceItem of this project for the given resource item id, or null.
     */
    public Document getProjectWiseResourceItem( String resourceItemId, ComputationCache recalculateCache ) {
        String projectId = bobData.createDocumentLink().getKey().stringValue();
        if ( recalculateCache.hasProjectwiseResourceItemDocument( projectId, resourceItemId ) ) {
            return recalculateCache.getProjectwiseResourceItemDocument( projectId, resourceItemId );
        }
        Document result = findProjectWise( "ProjectwiseResourceItem", "ResourceItem", resourceItemId );
        recalculateCache.putProjectwiseResourceItemDocument( projectId, resourceItemId, result );
        return result;
    }

    private Document findProjectWise( String type, String field, String id ) {
        Application application = bobData.getApplication();
        // A type without a template gives null, and the null is cached by the callers.
        if ( application.getTemplate( type ) == null ) {
            return null;
        }
        Query q = new Query();
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        q.setAccessControl( false );
        q.setDocumentType( type );
        q.add( Query.exp( "Project", "=", new Value( bobData.createDocumentLink() ) ) );
        // The link is built with the field name as its document type and the id as its key.
        q.add( Query.exp( field, "=", new Value( new DocumentLink( application.getCurrentDatastore().getName(), field, new Value( id ) ) ) ) );
        CollectionDocument documents = application.performQuery( q );
        // With several matches, the first one of the unsorted result is returned.
        return documents.getDocumentCount() > 0 ? documents.getDocument( 0 ) : null;
    }

    /** As updateAssessmentData of the project, which is then stored; a project the user may not read is left. */
    public static void updateAssessmentData( DocumentLink projectLink, Application application )
        throws com.cyteto.v20.datastore.DatastoreException, com.cyteto.v20.application.ApplicationException {
        Document project;
        try {
            // Only an AccessException is caught here. The project is then neither recalculated nor
            // saved.
            project = application.getDocument( projectLink );
        } catch ( AccessException ex ) {
            application.log( ex );
            return;
        }
        updateAssessmentData( project, application );
        project.save( true );
    }

    /** The fixed price of the project: its Budget, as getPlannedTurnOver. */
    public static double getProjectFixPrice( Document project ) {
        return getPlannedTurnOver( project );
    }

    /**
     * The planned turnover of a fixed-price project: its Budget.
     */
    public static double getPlannedTurnOver( Document project ) {
        return project.doubleValue( "Budget" );
    }

    /**
     * The cost of the travels of the project (with deep, also of its subprojects) that touch the
     * period start..end (null: open at that end): [0] internal, [1] external, as Travel.travelCost.
     */
    public double[] getActualTravelCost( DateTime start, DateTime end, boolean deep ) {
        double[] sum = new double[ 2 ];
        for ( Document project : getProjectAndSubprojects( deep ) ) {
            Query query = Query.create( false, "Travel" );
            query.add( Query.exp( "Project", "=", new Value( project.createDocumentLink() ) ) );
            QueryExpression interval = Travel.getTravelIntervalQuery( start, end );
            // A null interval adds no date condition.
            if ( interval != null ) {
                query.add( interval );
            }
            for ( Document travel : bobData.getApplication().performQuery( query ) ) {
                double[] cost = new Travel( travel ).travelCost();
                sum[ 0 ] += cost[ 0 ];
                sum[ 1 ] += cost[ 1 ];
            }
        }
        return sum;
    }

    /**
     * The cost of the foreign invoice lines of the project (with deep, also of its subprojects)
     * whose foreign invoice is billed and dated start..end: [0] internal (AmountInternal), [1]
     * assessable (CurrentAssessableCost).
     */
    public double[] getActualForeignInvoiceCost( DateTime start, DateTime end, boolean deep ) {
        double[] sum = new double[ 2 ];
        for ( Document project : getProjectAndSubprojects( deep ) ) {
            Query query = Query.create( false, "ForeignInvoiceLine" );
            query.add( Query.exp( "Project", "=", new Value( project.createDocumentLink() ) ) );
            // The conditions on ForeignInvoice fields below rely on this join from the line to its
            // invoice.
            query.add( Query.exp( "ForeignInvoiceLine.Invoice", "->", "ForeignInvoice" ) );
            query.add( Query.exp( "ForeignInvoice.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
            if ( start != null ) {
                query.add( Query.exp( "ForeignInvoice.InvoiceDate", ">=", new Value( start ) ) );
            }
            if ( end != null ) {
                query.add( Query.exp( "ForeignInvoice.InvoiceDate", "<=", new Value( end ) ) );
            }
            for ( Document line : bobData.getApplication().performQuery( query ) ) {
                sum[ 0 ] += line.doubleValue( "AmountInternal" );
                sum[ 1 ] += line.doubleValue( "CurrentAssessableCost" );
            }
        }
        return sum;
    }

    public CollectionDocument getActualDrives( boolean deep, boolean useAccessRights ) {
        return getActualOfType( deep, useAccessRights, "Drive" );
    }

    public CollectionDocument getActualReceipts( boolean deep, boolean useAccessRights ) {
        return getActualOfType( deep, useAccessRights, "Receipt" );
    }

    public CollectionDocument getActualTravels( boolean deep, boolean useAccessRights ) {
        return getActualOfType( deep, useAccessRights, "Travel" );
    }

    /**
     * The travels of the project (with deep, also of its subprojects) that touch the period
     * start..end (null: open at that end).
     */
    public CollectionDocument getActualTravels( boolean deep, boolean useAccessRights, DateTime start, DateTime end ) {
        QueryExpression interval = Travel.getTravelIntervalQuery( start, end );
        List<QueryExpression> expressions = new java.util.ArrayList<QueryExpression>();
        if ( interval != null ) {
            expressions.add( interval );
        }
        return getActualOfType( deep, useAccessRights, "Travel", null, expressions );
    }

    /**
     * The cost of the receipts of the project (with deep, also of its subprojects) dated
     * start..end: [0] internal, their net Amount; [1] external, that of the ones to be billed
     * (ToBeBilled).
     */
    public double[] getActualReceiptCost( DateTime start, DateTime end, boolean deep ) {
        double[] sum = new double[ 2 ];
        for ( Document receipt : getActualOfType( deep, false, "Receipt", null, dated( "Date", start, end ) ) ) {
            double amount = new Receipt( receipt ).getAmountNetto();
            sum[ 0 ] += amount;
            sum[ 1 ] += receipt.booleanValue( "ToBeBilled" ) ? amount : 0;
        }
        return sum;
    }

    /**
     * The cost of the drives of the project (with deep, also of its subprojects) begun start..end:
     * [0] internal and [1] external as Drive.driveCost, external only for the ones to be billed
     * (ToBeBilled).
     */
    public double[] getActualDriveCost( DateTime start, DateTime end, boolean deep ) {
        double[] sum = new double[ 2 ];
        for ( Document drive : getActualOfType( deep, false, "Drive", null, dated( "DriveBegin", start, end ) ) ) {
            Drive driveUtil = new Drive( drive );
            double[] cost = driveUtil.driveCost( driveUtil.getAlternative() );
            sum[ 0 ] += cost[ 0 ];
            sum[ 1 ] += drive.booleanValue( "ToBeBilled" ) ? cost[ 1 ] : 0;
        }
        return sum;
    }

    /**
     * The cost of the item sheets of the project (with deep, also of its subprojects) dated
     * start..end: [0] internal, Number times PurchasePrice; [1] external, their AmountTotal.
     */
    public double[] getActualItemCost( DateTime start, DateTime end, boolean deep ) {
        double[] sum = new double[ 2 ];
        for ( Document itemSheet : getActualOfType( deep, false, "ItemSheet", null, dated( "Date", start, end ) ) ) {
            sum[ 0 ] += itemSheet.doubleValue( "Number" ) * itemSheet.doubleValue( "PurchasePrice" );
            sum[ 1 ] += itemSheet.doubleValue( "AmountTotal" );
        }
        return sum;
    }

    private static List<QueryExpression> dated( String field, DateTime start, DateTime end ) {
        List<QueryExpression> expressions = new java.util.ArrayList<QueryExpression>();
        if ( start != null ) {
            expressions.add( Query.exp( field, ">=", new Value( start ) ) );
        }
        if ( end != null ) {
            expressions.add( Query.exp( field, "<=", new Value( end ) ) );
        }
        return expressions;
    }

    private CollectionDocument getProjectAndSubprojects( boolean deep ) {
        CollectionDocument projects = new CollectionDocument( bobData.getApplication(), false );
        projects.addDocument( bobData );
        if ( deep ) {
            projects.add( getSubprojects( true, false ), false );
        }
        return projects;
    }

    /** The completion of the project in percent today (see getCompletion( DateTime )). */
    public double getCompletion() {
        return getCompletion( new DateTime() );
    }

    /**
     * The completion of the project in percent on the date (null: the latest): the state (State) of
     * its latest state report reported (ReportDate) on or before the date, where one is given (-1:
     * not available); 0 without one.
     */
    public double getCompletion( DateTime date ) {
        Query query = Query.create( false, "State" );
        query.add( Query.exp( "Project", "=", new Value( bobData.createDocumentLink() ) ) );
        // Reports with a negative State (-1: not available) are skipped. Without any report the
        // result is 0.
        query.add( Query.exp( "State", ">=", new Value( 0.0 ) ) );
        if ( date != null ) {
            query.add( Query.exp( "ReportDate", "<=", new Value( date ) ) );
        }
        query.sort( "ReportDate", false );
        CollectionDocument states = bobData.getApplication().performQuery( query );
        return states.getDocumentCount() == 0 ? 0.0 : states.getDocument( 0 ).doubleValue( "State" );
    }

    /**
     * The project's cost: internal actual, the full cost of the time tracked on its jobs
     * (getTrackedCost) with the internal cost of its travels, drives, receipts, foreign invoice
     * lines and item sheets; internal estimated, the full cost of its jobs' estimated times
     * (JobPricing.getEstimatedFullCost). With deep those of its subprojects too.
     */
    public de.norvovex.projectile.Cost getCost( boolean deep, ComputationCache cache, java.util.Hashtable hashCache )
        throws com.cyteto.v20.datastore.DatastoreException {
        double estimated = 0.0;
        for ( Document job : getJobs( deep, false ) ) {
            estimated += new de.norvovex.project.pricing.JobPricing( job, cache, false, null, null, true )
                    .getEstimatedFullCost();
        }
        // "InternalPrice" does not end with "Salary", so the tracked time is priced at full cost.
        double actual = getTrackedCost( deep, false, "InternalPrice", null, null, cache, hashCache )
                .getInternalActual().doubleValue();
        // The other costs are taken over all time (null, null), whatever the tracked period.
        actual += getActualTravelCost( null, null, deep )[ 0 ] + getActualDriveCost( null, null, deep )[ 0 ]
                + getActualReceiptCost( null, null, deep )[ 0 ] + getActualForeignInvoiceCost( null, null, deep )[ 0 ]
                + getActualItemCost( null, null, deep )[ 0 ];
        return internalCost( estimated, actual );
    }

    private de.norvovex.projectile.Cost internalCost( double estimated, double actual ) {
        Value zero = new Value( 0.0 );
        // Only the internal values are filled; all external and netto values are 0.
        return new de.norvovex.projectile.Cost( new Value( estimated ), new Value( actual ), zero, zero, zero, zero,
                bobData.getApplication()
                        .getComponentOfType( de.norvovex.projectile.Projectile.class ) );
    }

    public double getJobCost( boolean internal, DateTime start, DateTime end, ComputationCache cache )
        throws com.cyteto.v20.datastore.DatastoreException {
        return getJobCost( internal, start, end, cache, false );
    }

    /**
     * The planned cost of the project's own jobs from start to end (null: open at that end): their
     * estimated time of the period (Job.getEstimatedWorkingTime) at the employees' hourly full cost
     * (internal) or at the jobs' external price (Job.getPlannedTimeCost, without the resource cost
     * where ignoreResourceCost).
     */
    public double getJobCost( boolean internal, DateTime start, DateTime end, ComputationCache cache,
            boolean ignoreResourceCost ) throws com.cyteto.v20.datastore.DatastoreException {
        double cost = 0.0;
        // Only the project's own jobs count, never those of subprojects.
        for ( Document job : getJobs( false, false ) ) {
            Job jobUtil = new Job( job );
            cost += internal ? jobUtil.getEstimatedWorkingTime( start, end ) * de.norvovex.project.pricing.JobPricing
                    .getHourlyPrice( bobData.getApplication(), job, start, false, cache, true, true ).doubleValue()
                    : jobUtil.getPlannedTimeCost( start, end, cache, ignoreResourceCost );
        }
        return cost;
    }

    /**
     * The internal (BudgetIntern) or external (BudgetExtern) amount of the project's own budgets
     * falling into the period start..end (ProjectUtils.getBudgetCost).
     */
    public double getBudgetCost( boolean internal, DateTime start, DateTime end ) {
        double cost = 0.0;
        for ( Document budget : getBudgets( false, false ) ) {
            cost += de.norvovex.pmkernel.util.ProjectUtils.getBudgetCost( budget, internal, start, end );
        }
        return cost;
    }

    /**
     * Stores the project's actual cost (ActualCost: getCost with its subprojects) and sums it up
     * again in each of its parents, which it puts into projectParentMap (key: link holding the
     * changed parent) for the caller to save.
     */
    public void setActualCosts( Document project, de.norvovex.projectile.Projectile projectile,
            java.util.Map projectParentMap ) {
        ComputationCache cache = projectile.getComputationCache();
        try {
            // This works on the given project, not on this object's document.
            project.setValue( "ActualCost", new Project( project ).getCost( true, cache, new java.util.Hashtable() )
                    .getInternalActual() );
            // Each parent is costed again from the documents of its whole tree; the ActualCost
            // stored in its children is not read.
            for ( Document parent = new Project( project ).getParent( false ); parent != null;
                  parent = new Project( parent ).getParent( false ) ) {
                parent.setValue( "ActualCost", new Project( parent ).getCost( true, cache, new java.util.Hashtable() )
                        .getInternalActual() );
                DocumentLink link = parent.createDocumentLink();
                // The link carries the changed parent, so the caller saves the same document.
                // Putting the same parent again replaces the entry.
                link.setDocument( parent );
                projectParentMap.put( link, parent );
            }
        } catch ( com.cyteto.v20.datastore.DatastoreException ex ) {
            project.getApplication().log( ex );
        }
    }

    /**
     * Moves the project's structure by amount units of the calendar field type (Calendar.YEAR,
     * MONTH, WEEK_OF_YEAR, DAY_OF_YEAR): the planning periods of the project and its subprojects
     * (ProjectBeginDatePlanning, ProjectEndDatePlanning), of their jobs (BeginDatePlanning,
     * EndDatePlanning) and budgets (DateBegin, DateEnd), only the begins with moveBeginOnly, only
     * the ends with moveEndOnly; the milestones' Date when both move. With save each moved
     * document is stored; a given view shows the project again.
     */
    public void moveStructure( int type, int amount, boolean moveBeginOnly, boolean moveEndOnly, boolean save,
            ComputationCache cache, com.cyteto.v20.gui.View view ) throws Exception {
        // With both moveBeginOnly and moveEndOnly set, nothing moves, though documents are still
        // saved when save is given.
        boolean begins = !moveEndOnly;
        boolean ends = !moveBeginOnly;
        for ( Document project : getProjectAndSubprojects( true ) ) {
            move( project, type, amount, begins ? "ProjectBeginDatePlanning" : null,
                  ends ? "ProjectEndDatePlanning" : null, save );
        }
        for ( Document job : getJobs( true, false ) ) {
            move( job, type, amount, begins ? "BeginDatePlanning" : null, ends ? "EndDatePlanning" : null, save );
        }
        for ( Document budget : getBudgets( true, false ) ) {
            move( budget, type, amount, begins ? "DateBegin" : null, ends ? "DateEnd" : null, save );
        }
        // Milestones have a single Date, so they move only when both ends move.
        if ( begins && ends ) {
            for ( Document milestone : getMilestones( true, false ) ) {
                move( milestone, type, amount, "Date", null, save );
            }
        }
        if ( view != null ) {
            view.redisplay();
        }
    }

    private static void move( Document document, int type, int amount, String beginField, String endField,
            boolean save ) throws Exception {
        for ( String field : new String[] { beginField, endField } ) {
            DateTime date = field == null ? null : document.dateTimeValue( field );
            if ( date != null ) {
                // The shift is applied to a new DateTime, then set into the field.
                date = new DateTime( date );
                date.add( type, amount );
                document.setValue( field, new Value( date ) );
            }
        }
        // With save, the document is saved even when no field was moved.
        if ( save ) {
            document.save( true );
        }
    }

    /** The project's customer (field Customer, read without access control); null without one. */
    public Document getCustomer() {
        return linked( "Customer" );
    }

    /** The project's contact at the customer (field Contact); null without one. */
    public Document getContact() {
        return linked( "Contact" );
    }

    private Document linked( String field ) {
        DocumentLink link = bobData.documentLinkValue( field );
        // Without a link, nothing is read. With a link, it is read without access control, and
        // both failures are logged.
        if ( link == null ) {
            return null;
        }
        link.setAccessControl( false );
        try {
            return bobData.getApplication().getDocument( link );
        } catch ( AccessException ex ) {
            bobData.getApplication().log( ex );
        } catch ( DataNotFoundException ex ) {
            bobData.getApplication().log( ex );
        }
        return null;
    }

    /**
     * As getTime( deep, useAccessRights, cache, unused ), with the time tracked from start to end
     * (days included; null: open at that end).
     */
    public Status getTime( boolean deep, boolean useAccessRights, java.util.Hashtable cache, boolean unused,
                           DateTime start, DateTime end ) {
        // Only the time is restricted to the period. The estimated time and the state still come
        // from all time, so the state is not the state of the period.
        Status status = getTime( deep, useAccessRights, cache, unused );
        double time = 0.0;
        CollectionDocument jobs = getJobs( deep, useAccessRights );
        for ( int i = 0; jobs != null && i < jobs.getDocumentCount(); i++ ) {
            time += new Job( jobs.getDocument( i ) ).getWorkingTime( start, true, end, true, cache, false );
        }
        status.setTime( new Value( time ) );
        return status;
    }

    /**
     * The cost of the project's jobs (with deep, also of the subprojects; read with the user's
     * rights where useAccessRights): actual internal, the time tracked from start to end (days
     * included; null: open) at the hourly salary ("Salary", "ActualSalary") or else the full cost
     * (Job.getWorkCostDouble); actual external, its assessable time at the jobs' ExternalPrice;
     * estimated internal, the jobs' planned salary or full cost in the period (JobPricing); estimated
     * external, their EstimatedTime at their ExternalPrice. Brutto and netto are the same here.
     */
    public de.norvovex.projectile.Cost getTrackedCost( boolean deep, boolean useAccessRights, String salaryField,
                                                     DateTime start, DateTime end, ComputationCache cache,
                                                     java.util.Hashtable jobTimes ) throws com.cyteto.v20.datastore.DatastoreException {
        // A null field, "Salary" or "ActualSalary" prices the time at salary; "InternalPrice"
        // prices it at full cost.
        boolean salary = salaryField == null || salaryField.endsWith( "Salary" );
        double internalEstimated = 0.0;
        double internalActual = 0.0;
        double externalEstimated = 0.0;
        double externalActual = 0.0;
        CollectionDocument jobs = getJobs( deep, useAccessRights );
        for ( int i = 0; jobs != null && i < jobs.getDocumentCount(); i++ ) {
            Document job = jobs.getDocument( i );
            Job jobUtil = new Job( job );
            internalActual += jobUtil.getWorkCostDouble( true, salary, start, end, cache, false );
            externalActual += jobUtil.getWorkCostDouble( false, salary, start, end, cache, false );
            de.norvovex.project.pricing.JobPricing pricing =
                new de.norvovex.project.pricing.JobPricing( job, cache, false, start, end, false );
            internalEstimated += salary ? pricing.getEstimatedSalary() : pricing.getEstimatedFullCost();
            // Example: 40 estimated hours at an ExternalPrice of 100 give 4000, whatever the
            // period.
            externalEstimated += job.doubleValue( "EstimatedTime" ) * job.doubleValue( "ExternalPrice" );
        }
        de.norvovex.projectile.Projectile projectile = bobData.getApplication()
            .getComponentOfType( de.norvovex.projectile.Projectile.class );
        return new de.norvovex.projectile.Cost( new Value( internalEstimated ), new Value( internalActual ),
            new Value( externalEstimated ), new Value( externalActual ), new Value( externalEstimated ),
            new Value( externalActual ), projectile );
    }

    /** The cost of all the project's own receipts (getActualReceiptCost( null, null, false )). */
    public double[] getActualReceiptCost() {
        return getActualReceiptCost( null, null, false );
    }

    /**
     * The cost of the project's jobs (with deep those of the subprojects too) from start to end:
     * getTrackedCost with the salary.
     */
    public de.norvovex.projectile.Cost getTotalJobCost( boolean deep, DateTime start, DateTime end, ComputationCache cache,
                                                        java.util.Hashtable jobTimes )
        throws com.cyteto.v20.datastore.DatastoreException {
        return getTrackedCost( deep, false, "Salary", start, end, cache, jobTimes );
    }

    /**
     * Of the project itself over all time: internal, the cost of its receipts; else their amount
     * to be billed (getActualReceiptCost).
     */
    public double getActualReceiptCost( boolean internal ) {
        return getActualReceiptCost( null, null, false )[ internal ? 0 : 1 ];
    }

    /** As getActualReceiptCost( internal ) for the drives (getActualDriveCost). */
    public double getActualDriveCost( boolean internal ) {
        return getActualDriveCost( null, null, false )[ internal ? 0 : 1 ];
    }

    /** As getActualReceiptCost( internal ) for the travels (getActualTravelCost). */
    public double getActualTravelCost( boolean internal ) {
        return getActualTravelCost( null, null, false )[ internal ? 0 : 1 ];
    }

    /** As getActualReceiptCost( internal ) for the item sheets (getActualItemCost). */
    public double getActualItemCost( boolean internal ) {
        return getActualItemCost( null, null, false )[ internal ? 0 : 1 ];
    }

    /** As getActualReceiptCost( internal ) for the foreign invoice lines (getActualForeignInvoiceCost). */
    public double getActualForeignInvoiceCost( boolean internal ) {
        return getActualForeignInvoiceCost( null, null, false )[ internal ? 0 : 1 ];
    }

    /**
     * Of the project itself over all time: internal, the net Amount of its direct costs; else that
     * of the ones cashed up (CashUp).
     */
    public double getActualDirectCost( boolean internal ) {
        double sum = 0.0;
        for ( Document directCost : getActualOfType( false, false, "DirectCost" ) ) {
            DirectCost directCostUtil = new DirectCost( directCost );
            if ( internal || directCostUtil.isCashUp() ) {
                sum += directCostUtil.getAmountNetto();
            }
        }
        return sum;
    }

    /** The receipts of the project (with deep, also of its subprojects), read without access rights. */
    public CollectionDocument getActualReceipts( boolean deep ) {
        return getActualReceipts( deep, false );
    }

    /**
     * The foreign invoice lines of the project (with deep, also of its subprojects), read without
     * access rights.
     */
    public CollectionDocument getActualForeignInvoiceLines( boolean deep ) {
        return getActualOfType( deep, false, "ForeignInvoiceLine" );
    }

    /**
     * The first and the last day time was booked on the jobs of the project and its subprojects:
     * { first, last }, both null without any.
     */
    public DateTime[] getActualStartAndEnd() {
        DateTime[] frame = new DateTime[ 2 ];
        for ( Document job : getJobs( true, false ) ) {
            Query query = Query.create( false, "TimeBit" );
            query.add( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );
            // Unlike getBeginDateTracking and getEndDateTracking, every time bit of each job is
            // read.
            for ( Document timeBit : bobData.getApplication().performQuery( query ) ) {
                DateTime date = timeBit.dateTimeValue( "Date" );
                if ( date != null && ( frame[ 0 ] == null || date.compareTo( frame[ 0 ] ) < 0 ) ) {
                    frame[ 0 ] = date;
                }
                if ( date != null && ( frame[ 1 ] == null || date.compareTo( frame[ 1 ] ) > 0 ) ) {
                    frame[ 1 ] = date;
                }
            }
        }
        return frame;
    }

    /**
     * The cost of the project's jobs (getTrackedCost with the jobs' own salary or full cost) for the
     * period start..end (null: open); its estimated values are the planned cost.
     */
    public de.norvovex.projectile.Cost getEstimatedCost( boolean deep, boolean useAccessRights, DateTime start, DateTime end,
                                                       ComputationCache cache ) throws com.cyteto.v20.datastore.DatastoreException {
        return getTrackedCost( deep, useAccessRights, null, start, end, cache, new java.util.Hashtable() );
    }

    /** As getEstimatedCost over all time, the jobs read without access rights. */
    public de.norvovex.projectile.Cost getEstimatedCost( boolean deep, ComputationCache cache )
        throws com.cyteto.v20.datastore.DatastoreException {
        return getEstimatedCost( deep, false, null, null, cache );
    }

    /** As getTrackedCost over all time, the jobs read without access rights. */
    public de.norvovex.projectile.Cost getTrackedCost( boolean deep, ComputationCache cache, java.util.Hashtable jobTimes )
        throws com.cyteto.v20.datastore.DatastoreException {
        return getTrackedCost( deep, false, null, null, null, cache, jobTimes );
    }

    /** The budget of the project itself (Budget). */
    public double getBudget() {
        return bobData.doubleValue( "Budget" );
    }

    /** The budget of the project, with deep added up with those of all its subprojects. */
    public double getBudget( boolean deep, boolean useAccessRights ) {
        double budget = getBudget();
        if ( deep ) {
            CollectionDocument subprojects = getSubprojects( false, useAccessRights );
            for ( int i = 0; i < subprojects.getDocumentCount(); i++ ) {
                // Each direct subproject adds its own whole tree.
                budget += new Project( subprojects.getDocument( i ) ).getBudget( true, useAccessRights );
            }
        }
        return budget;
    }

    /**
     * The actual cost of the time tracked start..end (null: open) on the given jobs, else on those
     * of the project (with deep also of its subprojects; read with the user's rights where
     * useAccessRights): [0] internal at the salary ("Salary", "ActualSalary") or else the full
     * cost, [1] external, as Job.getWorkCostDouble.
     */
    public double[] getActualJobCost( boolean useAccessRights, String salaryField, DateTime start, DateTime end,
                                      ComputationCache cache, java.util.Hashtable jobTimes, CollectionDocument jobs,
                                      boolean deep ) throws com.cyteto.v20.datastore.DatastoreException {
        boolean salary = salaryField == null || salaryField.endsWith( "Salary" );
        // Given jobs override deep and useAccessRights, which then have no effect.
        if ( jobs == null ) {
            jobs = getJobs( deep, useAccessRights );
        }
        double[] cost = new double[ 2 ];
        for ( int i = 0; jobs != null && i < jobs.getDocumentCount(); i++ ) {
            Job jobUtil = new Job( jobs.getDocument( i ) );
            cost[ 0 ] += jobUtil.getWorkCostDouble( true, salary, start, end, cache, false );
            cost[ 1 ] += jobUtil.getWorkCostDouble( false, salary, start, end, cache, false );
        }
        return cost;
    }

    /**
     * The direct costs of the project (with deep, also of its subprojects) dated start..end: [0]
     * internal, their net Amount; [1] external, that of the ones cashed up (CashUp).
     */
    public double[] getActualDirectCost( DateTime start, DateTime end, boolean deep ) {
        double[] sum = new double[ 2 ];
        for ( Document directCost : getActualOfType( deep, false, "DirectCost", null, dated( "Date", start, end ) ) ) {
            DirectCost directCostUtil = new DirectCost( directCost );
            sum[ 0 ] += directCostUtil.getAmountNetto();
            sum[ 1 ] += directCostUtil.isCashUp() ? directCostUtil.getAmountNetto() : 0;
        }
        return sum;
    }
    /**
     * The foreign invoice lines of the project (with deep, also of its subprojects) whose foreign
     * invoice (Invoice) is dated start..end (both included; null: open at that end).
     */
    public CollectionDocument getActualForeignInvoiceLines( boolean deep, boolean useAccessRights, DateTime start,
                                                            DateTime end ) {
        List<QueryExpression> expressions = dated( "ForeignInvoice.InvoiceDate", start, end );
        // The join is added only when there is a date condition, and it must come before that
        // condition.
        if ( !expressions.isEmpty() ) {
            expressions.add( 0, Query.exp( "ForeignInvoiceLine.Invoice", "->", "ForeignInvoice" ) );
        }
        return getActualOfType( deep, useAccessRights, "ForeignInvoiceLine", null, expressions );
    }

    // - Hierarchy, numbers, cost unit, copies -------------------------------------------------------

    /**
     * After the project's place in the hierarchy changed: the project, its jobs and milestones
     * take the top project of its new place (TopProject) and are saved; with changeTopNumber the
     * project also gets a new Number.
     */
    public void changeHierarchy( Document project, boolean changeTopNumber ) throws Exception {
        // The top project is taken from the project's current ParentProject, so ParentProject must
        // already point to the new place.
        DocumentLink top = new Project( project ).getTopProject( false ).createDocumentLink();
        if ( changeTopNumber ) {
            project.autoNumber( "Number", true );
        }
        project.setValue( "TopProject", new Value( top ) );
        project.save( true, false );
        Project projectUtil = new Project( project );
        CollectionDocument dependants = projectUtil.getJobs( false, false );
        dependants.add( projectUtil.getMilestones( false, false ), false );
        // Only the project's own jobs and milestones get the new TopProject; its subprojects keep
        // theirs here.
        for ( Document dependant : dependants ) {
            dependant.setValue( "TopProject", new Value( top ) );
            // Only dependants whose value actually changed are saved.
            if ( dependant.needSave() ) {
                dependant.save( true, false );
            }
        }
    }

    /**
     * Gives the project a new cost unit (CostUnit) and saves it.
     *
     * @throws com.cyteto.v20.document.DuplicateValueException when the project has one already
     */
    public void setNewCostUnit() throws Exception {
        // An empty or missing CostUnit lets a new one be drawn; any other value throws.
        if ( !bobData.getValue( "CostUnit" ).isNull() && !bobData.stringValue( "CostUnit" ).isEmpty() ) {
            throw new com.cyteto.v20.document.DuplicateValueException( bobData.stringValue( "CostUnit" ) );
        }
        bobData.autoNumber( "CostUnit" );
        bobData.save( true );
    }

    /**
     * Resets the project's Priority to the preset of the field (to none without one); the project
     * is not saved.
     */
    public void setPriority() {
        if ( bobData.hasValue( "Priority" ) ) {
            Value preset = bobData.getProperty( "Priority", "Preset" );
            bobData.setValue( "Priority", preset == null ? new Value( Value.TYPE_STRING ) : preset );
        }
    }

    /**
     * Stores a copy of the project under the same parent (in its Subprojects) with copies of its
     * jobs, milestones and subprojects, each with a new key and number, and shows it in the view's
     * application.
     */
    public void duplicateProject( com.cyteto.v20.gui.View view ) throws Exception {
        Document parent = getParent( false );
        Document copy = copy( bobData, parent, null );
        // Without a parent, the copy becomes a top project.
        if ( parent != null ) {
            parent.collectionValue( "Subprojects" ).add( new Value( copy.createDocumentLink() ) );
            parent.save( true, false );
        }
        view.getApplication().show( copy );
    }

    private static Document copy( Document project, Document parent, DocumentLink top ) throws Exception {
        Application application = project.getApplication();
        Document copy = new Document( project, false, true );
        copy.setValue( "ParentProject", parent == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( parent.createDocumentLink() ) );
        copy.setValue( "Number", new Value( Value.TYPE_STRING ) );
        copy.autoNumber( "Number" );
        // The copy starts without the original's child links; they are filled below with links to
        // copies.
        for ( String field : new String[] { "Subprojects", "Jobs", "Milestones" } ) {
            copy.setValue( field, new Value( new ValueList() ) );
        }
        // The copy is stored first, so it has a key for the links made from it and for the
        // TopProject lookup.
        copy.save( true, false );
        // Subproject copies get the top of the outermost copy passed down, so the whole copied
        // tree shares one TopProject.
        DocumentLink copyTop = top != null ? top : ( parent == null ? copy.createDocumentLink()
            : new Project( copy ).getTopProject( false ).createDocumentLink() );
        copy.setValue( "TopProject", new Value( copyTop ) );
        Project projectUtil = new Project( project );
        for ( String field : new String[] { "Jobs", "Milestones" } ) {
            CollectionDocument dependants = field.equals( "Jobs" ) ? projectUtil.getJobs( false, false )
                : projectUtil.getMilestones( false, false );
            for ( Document dependant : dependants ) {
                Document dependantCopy = new Document( dependant, false, true );
                dependantCopy.setValue( "Project", new Value( copy.createDocumentLink() ) );
                dependantCopy.setValue( "TopProject", new Value( copyTop ) );
                dependantCopy.save( true, false );
                copy.collectionValue( field ).add( new Value( dependantCopy.createDocumentLink() ) );
            }
        }
        for ( Document subProject : projectUtil.getSubprojects( false, false ) ) {
            copy.collectionValue( "Subprojects" ).add( new Value( copy( subProject, copy, copyTop ).createDocumentLink() ) );
        }
        // The copy is stored again once its child collections are filled.
        copy.save( true, false );
        return copy;
    }

    /**
     * Moves the project below the project last put on the user's clipboard: out of its old
     * parent's Subprojects into the new one's, with the new ParentProject. The view then asks
     * whether the moved projects (the project and its subprojects, kept in the view's data
     * "UpdateNumbers") get new numbers (ConfirmNumberChange_) or keep theirs
     * (ConfirmNumberReset_). The project can't go below itself or one of its subprojects.
     */
    public void pasteProject( com.cyteto.v20.gui.View view ) throws Exception {
        Application application = bobData.getApplication();
        Document target = null;
        ValueList clipboard = application.getPersonalClipboard();
        // The most recent Project entry on the clipboard is taken. It is read without access
        // rights.
        for ( int i = clipboard.size() - 1; i >= 0 && target == null; i-- ) {
            DocumentLink link = clipboard.get( i ).documentLinkValue();
            if ( link != null && "Project".equals( link.getType() ) ) {
                target = application.load( link );
            }
        }
        // The project and all its subprojects are moved together. The target must not be one of
        // them, or the project would end up below itself.
        CollectionDocument moved = getSubprojects( true, false );
        moved.addDocument( bobData );
        boolean below = false;
        for ( Document project : moved ) {
            below |= target != null && project.createDocumentLink().equals( target.createDocumentLink() );
        }
        // Without a valid target, nothing is changed.
        if ( target == null || below ) {
            view.showError( new com.cyteto.v20.locale.LocalizedString( "Validity",
                "Please put the project the project shall go below on the clipboard first" ) );
            return;
        }
        Document oldParent = getParent( false );
        if ( oldParent != null ) {
            oldParent.collectionValue( "Subprojects" ).remove( new Value( bobData.createDocumentLink() ) );
            oldParent.save( true, false );
        }
        target.collectionValue( "Subprojects" ).add( new Value( bobData.createDocumentLink() ) );
        target.save( true, false );
        bobData.setValue( "ParentProject", new Value( target.createDocumentLink() ) );
        // The manager groups are linked again before the single save below, which also stores the
        // new ParentProject.
        generateAccessGroups( oldParent == null ? null : oldParent.createDocumentLink(), target.createDocumentLink(), false );
        bobData.save( true, false );
        ValueList updateNumbers = new ValueList();
        for ( Document project : moved ) {
            updateNumbers.add( new Value( project.createDocumentLink() ) );
        }
        view.putData( "UpdateNumbers", new Value( updateNumbers ) );
        // The text of the Project field is used as the suffix of both action names.
        String key = bobData.stringValue( "Project" );
        view.showDialog( new com.cyteto.v20.gui.ViewDialog( (byte) 4,
            application.getCaption( "Application", "Shall the moved projects get new numbers?" ), null,
            new String[] { "actionEvent:ConfirmNumberChange_" + key, "actionEvent:ConfirmNumberReset_" + key },
            com.cyteto.v20.gui.ViewDialog.yesNoCaptions( application ) ) );
    }

}
