/*
 * Brings an existing project tree in the datastore into line with a flat list of imported records,
 * creating, updating and deleting projects, jobs, milestones and the timings between jobs. start
 * works in a fixed order. Each record is first matched to a document by its stored MSProject id
 * (jobs also by resource id) and created or updated. Predecessor tokens on job records then become
 * timings. Last, timings, jobs, milestones and projects that no record backs any more are removed.
 * The field-level update helper does both the comparing (through equal) and the writing, and logs
 * each changed field; in test mode nothing is saved or deleted, but the log still describes every
 * step.
 */
package de.norvovex.modules.msproject;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.base.SimpleLogMessage;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class Import implements MSProjectDefinitions {

    private Application application;
    private Records records;
    /**
     * When true, a job's resource name is resolved to an Employee link, otherwise to an
     * Occupation; it stays false unless the configuration document holds
     * MSProjectResourcesAreEmployees.
     */
    private boolean ressourcesAreEmployes = false;
    private Projectile projectile;
    private Document topProject; // project under which everything is imported
    private Config config;
    
    /**
     * The Projectile component supplies the default occupation and the current user used as
     * fallbacks; the configuration flag is read only if the value is present.
     */
    public Import( Application application, MSProject msProject, Records records, Document topProject ) {
	this.application = application;
	this.records = records;
	this.topProject = topProject;
	this.projectile = application.getComponentOfType( Projectile.class );
	this.config = msProject.getConfig();
	if ( config.getDocument().hasValue( "MSProjectResourcesAreEmployees" ) )
	    ressourcesAreEmployes = config.getDocument().booleanValue( "MSProjectResourcesAreEmployees" );
    }

    /**
     * With testOnly set, documents are compared and the changes logged, but nothing is saved or
     * deleted. With no records, or a first record that is not a project, only an error is logged
     * and no document is touched.
     */
    public ImportResult start( boolean testOnly ) throws DatastoreException, AccessException, ApplicationException {
	ImportResult importResult = new ImportResult( application );
	if ( records == null || records.size() == 0 ) {
	    importResult.log.log( Log.ERROR, new LocalizedString( "MSProject", "No records" ) );
	    return importResult;
	}
	
	// The first record stands for the imported root; its parent link is taken from topProject's
	// own ParentProject, so it sits at the same level as topProject.
	Record topRecord = records.get( 0 );
	if ( !topRecord.isProject() ) {
	    importResult.log.log( Log.ERROR, new LocalizedString( "MSProject", "Top record is not a project", topRecord.toString() ) );
	    return importResult;
	}
	
	Project projectUtil = new Project( topProject );
	CollectionDocument projects = projectUtil.getSubprojects( true, false );
	// topProject is added so that a record can match it by MSProjectId, and so that the final pass
	// also checks whether a record still backs it.
	projects.addDocument( topProject, (byte)1 );
	
	CollectionDocument jobs = projectUtil.getJobs( true, false );
	CollectionDocument milestones = projectUtil.getMilestones( true, false );
	// Timings are loaded once, for the jobs that existed before this run; the timing passes below
	// compare against this snapshot only.
	CollectionDocument timings = getTimings( jobs );

	// Keyed by "JobA\nJobB", the same key find builds for timings; it holds every existing timing
	// that a predecessor still refers to.
	Hashtable timingsById = new Hashtable();
	// Only the values are enumerated later, by findJob and findJobs, so that jobs created in the
	// first pass can be found as timing endpoints.
	Hashtable newJobs = new Hashtable();
	// Keyed by record id, so that a child record can link to a project created earlier in this
	// run; this lookup only succeeds if the parent's record came before the child's.
	Hashtable newProjects = new Hashtable();
	
	// check projects, jobs and milestones and create/update them if needed
	for ( int i = 0; i < records.size(); i++ ) {
	    Record record = records.get( i );
	    Record parentRecord = records.getParent( i );
	    DocumentLink parentLink = null;
	    if ( i == 0 )
		parentLink = topProject.documentLinkValue( "ParentProject" );
	    else 
		if ( parentRecord != null ) {
		    // An existing project is looked up first, then one created in this run.
		    Document parentProject = findOne( projects, parentRecord.getId() );
		    if ( parentProject == null )
			parentProject = (Document)newProjects.get( parentRecord.getId() );
		    parentLink = new DocumentLink( parentProject );
		}
	    if ( record.isProject() ) {
		Document project = findOne( projects, record.getId() );
		if ( project == null ) {
		    project = application.createDocument( "Project" );
		    // The new document is filled directly with log null, because a single creation message
		    // is logged for it instead of one message per field.
		    update( record, project, parentLink, false, null );
		    importResult.newProject( project );
		    if ( !testOnly )
			project.save( true );
		    // Registered even in test mode, so that children still get a parent link in the log
		    // and in comparisons.
		    newProjects.put( record.getId(), project );
		    String[] icons = new String[ 2 ];
		    icons[ 0 ] = "new_i1_16.gif";
		    icons[ 1 ] = "project_i1_16.gif";
		    importResult.log.log( new SimpleLogMessage( Log.INFO, new LocalizedString( "MSProject", "Create project '$0'", record.getName() ), icons ) );
		} else {
		    // In test mode the comparison itself logs the differences; in a real run it stays
		    // silent and the following update logs them, so each change is reported once either
		    // way.
		    if ( !equal( record, project, parentLink, testOnly ? importResult.log : null ) )
			if ( !testOnly ) {
			    update( record, project, parentLink, false, importResult.log );
			    project.save( true );
			}
		}
	    } else 
		if ( ( record.isJob() ) ) {
		    // newJobs is not searched here, so a record only ever matches a job that existed
		    // before the run.
		    Document job = findJob( jobs, null, record.getId(), record.getRessourceId() );
		    if ( job == null ) {
			job = application.createDocument( "Job" );
			// The default occupation is set first; update may replace it with the mapped
			// occupation, or set an Employee if resources are employees.
			job.setValue( "Occupation", projectile.getDefaultOccupation() );
			update( record, job, parentLink, false, null );
			importResult.newJob( job );
			if ( !testOnly )
			    job.save( true );
			String documentCaption = job.toString();
			DocumentLink employeeLink = job.documentLinkValue( "Employee" );
			if ( employeeLink != null )
			    documentCaption = documentCaption + " [" + application.getCaption( employeeLink, false ) + "]";
			// Kept even in test mode, so that the timing pass can refer to the unsaved job.
			newJobs.put( job.stringValue( "Job" ), job );
			String[] icons = new String[ 2 ];
			icons[ 0 ] = "new_i1_16.gif";
			icons[ 1 ] = "job_i1_16.gif";
			importResult.log.log( new SimpleLogMessage( Log.INFO, new LocalizedString( "MSProject", "Create job '$0'", documentCaption ), icons ) );
		    } else {
			if ( !equal( record, job, parentLink, testOnly ? importResult.log : null ) )
			    if ( !testOnly ) {
				update( record, job, parentLink, false, importResult.log );
				job.save( true );
			}
		    }
		} else 
		    if ( record.isMilestone() ) {
			// Unlike projects and jobs, a missing milestone is not built at all in test mode; only
			// the creation message is logged, and it is not added to the result.
			Document milestone = findOne( milestones, record.getId() );
			if ( milestone == null ) {
			    if ( !testOnly ) {
				milestone = application.createDocument( "Milestone" );
				milestone.setValue( "Project", parentLink );
				update( record, milestone, parentLink, false, null );
				milestone.save( true );
				importResult.newMilestone( milestone );
			    }
			    String[] icons = new String[ 2 ];
			    icons[ 0 ] = "new_i1_16.gif";
			    icons[ 1 ] = "milestone_i1_16.gif";
			    importResult.log.log( new SimpleLogMessage( Log.INFO, new LocalizedString( "MSProject", "Create milestone '$0'", record.getName() ), icons ) );
			} else 
			    if ( !equal( record, milestone, parentLink, testOnly ? importResult.log : null ) )
				if ( !testOnly ) {
				    update( record, milestone, parentLink, false, importResult.log );
				    milestone.save( true );
				}
		    }
	}
	
	// check timings: timings still in use are collected and kept,
	// missing timings are created
	for ( int i = 0; i < records.size(); i++ ) {
	    Record record = records.get( i );
	    if ( record.isJob() ) {
		// New jobs are searched as well, so that a job created in the first pass gets its timings.
		Document job = findJob( jobs, newJobs, record.getId(), record.getRessourceId() );
		Vector predecessors = record.getPredecessors();
		for ( int p = 0; predecessors != null && p < predecessors.size(); p++ ) {
		    String token = (String)predecessors.get( p );
		    // A predecessor token may carry an order code, checked in the order EE, AE, EA, AA,
		    // and everything from the code onward is cut off. For example, "12AA" becomes id "12"
		    // with StartStart, "5EA+2" becomes "5" with EndStart, and a bare "7" keeps EndStart.
		    String order = "EndStart";
		    if ( token.toUpperCase().indexOf( "EE" ) != -1 ) {
			order = "EndEnd";
			token = token.substring( 0, token.toUpperCase().indexOf( "EE" ) );
		    } else if ( token.toUpperCase().indexOf( "AE" ) != -1 ) {
			order = "StartEnd";
			token = token.substring( 0, token.toUpperCase().indexOf( "AE" ) );
		    } else if ( token.toUpperCase().indexOf( "EA" ) != -1 ) {
			order = "EndStart";
			token = token.substring( 0, token.toUpperCase().indexOf( "EA" ) );
		    } else if ( token.toUpperCase().indexOf( "AA" ) != -1 ) {
			order = "StartStart";
			token = token.substring( 0, token.toUpperCase().indexOf( "AA" ) );
		    }
		    // With resource id null every job with that MSProject id matches, so a task split
		    // across several resources yields one timing per resource job.
		    Vector predecessorJobs = findJobs( jobs, newJobs, token, null );
		    for ( int j = 0; j < predecessorJobs.size(); j++ ) {
			Document jobA = (Document)predecessorJobs.get( j );
			// The key joins the two links with a newline, in the same form find builds for timing
			// documents.
			Document timing = findOne( timings, new DocumentLink( jobA ) + "\n" + new DocumentLink( job ) );
			// Timings created here are not put into timingsById, and they are not in the timings
			// snapshot either, so the deletion pass never sees them.
			if ( timing == null ) {
			    if ( !testOnly ) {
				timing = application.createDocument( "ProjectTiming" );
				timing.setValue( "JobA", new DocumentLink( jobA ) );
				timing.setValue( "JobB", new DocumentLink( job ) );
				timing.setValue( "ProjectOrder", order );
				timing.save( true );
				importResult.newProjectTiming( timing );
			    }
			    importResult.log.log( Log.INFO, new LocalizedString( "MSProject", "Create project timing '$0'", ( jobA.stringValue( "Description" ) + " - " + record.getName() ) ) );
			} else {
			    // remember timings still in use so they are not deleted below
			    timingsById.put( timing.stringValue( "JobA" ) + "\n" + timing.stringValue( "JobB" ), timing );
			    // An existing timing whose order differs is rewritten through the field-level
			    // update, which also logs the old and new order.
			    String existingOrder = timing.stringValue( "ProjectOrder" );
			    if ( !existingOrder.equals( order ) ) {
				update( "ProjectOrder", timing, new Value( order ), testOnly, importResult.log );
				if ( !testOnly )
				    timing.save( true );
			    }
			}
		    }
		}
	    }
	}

	// remove timings which are no longer referenced by any record
	HashSet deletedTimings = new HashSet();
	// Every timing in the snapshot that no predecessor referred to is removed.
	for ( int i = 0; i < timings.getDocumentCount(); i++ ) {
	    Document timing = timings.getDocument( i );
	    String id = timing.stringValue( "JobA" ) + "\n" + timing.stringValue( "JobB" );
	    // getTimings queries once per job, so a timing between two listed jobs appears twice in
	    // the snapshot; deletedTimings keeps it from being deleted or logged a second time.
	    if ( timingsById.get( id ) == null ) {
		// remove timing only once, it may be listed twice
		if ( !deletedTimings.contains( id ) ) {
		    if ( !testOnly )
			timing.delete( true, true, null );
		    deletedTimings.add( id );
		    String[] icons = new String[ 2 ];
		    icons[ 0 ] = "delete_i1_16.gif";
		    icons[ 1 ] = "timing_i1_16.gif";
		    importResult.log.log( new SimpleLogMessage( Log.INFO, new LocalizedString( "MSProject", "Delete project timing '$0'", timing.toString() ), icons ) );
		}
	    }
	}

	// remove jobs which were not found as record in MSProject
	for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
	    Document job = jobs.getDocument( i );
	    // A job is kept only if some JOB record with its resource id also matches its MSProject
	    // id.
	    Vector jobsForId = records.getByRessourceId( JOB, job.stringValue( "MSProjectRessourceId" ) );
	    boolean found = false;
	    for ( int j = 0; j < jobsForId.size(); j++ ) {
		Record currentJob = (Record)jobsForId.get( j );
		if ( equals( job, currentJob.getId(), currentJob.getRessourceId() ) ) {
		    found = true;
		    break;
		}
	    }
	    String documentCaption = job.toString();
	    if ( !found ) {
		// jobs with tracked time are not removed
		if ( new Job( job ).getTimeTrackings().getDocumentCount() > 0 ) {
		    importResult.importOK = false;
		    importResult.log.log( Log.ERROR, new LocalizedString( "MSProject", "Cannot delete job '$0' because it has tracked time. Please delete the job manually first.", documentCaption ) );
		} else {
		    if ( !testOnly )
			job.delete( true, true, null );
		    DocumentLink employeeLink = job.documentLinkValue( "Employee" );
		    if ( employeeLink != null )
			documentCaption = documentCaption + " [" + application.getCaption( employeeLink, false ) + "]";
		    String[] icons = new String[ 2 ];
		    icons[ 0 ] = "delete_i1_16.gif";
		    icons[ 1 ] = "job_i1_16.gif";
		    importResult.log.log( new SimpleLogMessage( Log.INFO, new LocalizedString( "MSProject", "Delete job '$0'", documentCaption ), icons ) );
		}					    
	    }		
	}
	
	// remove milestones which were not found as record in MSProject
	for ( int i = 0; i < milestones.getDocumentCount(); i++ ) {
	    Document milestone = milestones.getDocument( i );
	    // Milestones and projects are matched by MSProject id alone, with no resource id.
	    Vector milestonesForId = records.getById( MILESTONE, milestone.stringValue( "MSProjectId" ) );
	    if ( milestonesForId.size() == 0 ) {
		// remove milestone if it is not listed in records for id
		if ( !testOnly )
		    milestone.delete( true, true, null );
		String[] icons = new String[ 2 ];
		icons[ 0 ] = "delete_i1_16.gif";
		icons[ 1 ] = "milestone_i1_16.gif";
		importResult.log.log( new SimpleLogMessage( Log.INFO, new LocalizedString( "MSProject", "Delete milestone '$0'", milestone.toString() ), icons ) );
	    }
	}
	
	// remove projects which were not found as record in MSProject
	for ( int i = 0; i < projects.getDocumentCount(); i++ ) {
	    Document project = projects.getDocument( i );
	    Vector projectsForId = records.getById( PROJECT, project.stringValue( "MSProjectId" ) );
	    if ( projectsForId.size() == 0 ) {
		// remove project if it is not listed in records for id
		if ( !testOnly )
		    project.delete( false, true, null );
		String[] icons = new String[ 2 ];
		icons[ 0 ] = "delete_i1_16.gif";
		icons[ 1 ] = "project_i1_16.gif";
		importResult.log.log( new SimpleLogMessage( Log.INFO, new LocalizedString( "MSProject", "Delete project '$0'", project.toString() ), icons ) );
	    }
	}
	
	return importResult;
    }

    /**
     * Returns the first match, or null when there is none.
     */
    private Document findOne( CollectionDocument documents, String id ) {
	Vector result = find( documents, id );
	if ( result != null && result.size() > 0 )
	    return (Document)result.get( 0 );
	return null;
    }

    /**
     * Timings are keyed by their "JobA\nJobB" pair and every other document by MSProjectId. The
     * result is null, not an empty vector, when nothing matches.
     */
    private Vector find( CollectionDocument documents, String id ) {
	Vector result = null;
	for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
	    Document document = documents.getDocument( i );
	    String currentId = null;
	    if ( document.getType().equals( "ProjectTiming" ) )
		currentId = document.stringValue( "JobA" ) + "\n" + document.stringValue( "JobB" );
	    else
		currentId = document.stringValue( "MSProjectId" );
	    if ( currentId != null && currentId.equals( id ) ) {
		if ( result == null )
		    result = new Vector();
		result.add( document );
	    }
	}
	return result;
    }

    /**
     * Searches the preloaded jobs first, then the new ones, and returns the first job matching id
     * and resource id.
     */
    private Document findJob( CollectionDocument documents, Hashtable newJobs, String id, String ressourceId ) {
	for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
	    Document job = documents.getDocument( i );
	    if ( equals( job, id, ressourceId ) )
		return job;
	}
	if ( newJobs != null ) {
	    Enumeration i = newJobs.elements();
	    while ( i.hasMoreElements() ) {
		Document job = (Document)i.nextElement();
		if ( equals( job, id, ressourceId ) )
		    return job;
	    }
	}
	return null;
    }

    /**
     * Unlike findJob, collects every match in both sources and returns an empty vector rather than
     * null.
     */
    private Vector findJobs( CollectionDocument documents, Hashtable newJobs, String id, String ressourceId ) {
	Vector result = new Vector();
	for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
	    Document job = documents.getDocument( i );
	    if ( equals( job, id, ressourceId ) )
		result.add( job );
	}
	if ( newJobs != null ) {
	    Enumeration i = newJobs.elements();
	    while ( i.hasMoreElements() ) {
		Document job = (Document)i.nextElement();
		if ( equals( job, id, ressourceId ) )
		    result.add( job );
	    }
	}
	return result;
    }

    /**
     * The MSProject id must match. A null ressourceId acts as a wildcard, while a given one must
     * equal the stored MSProjectRessourceId.
     */
    private boolean equals( Document job, String id, String ressourceId ) {
	if ( job.stringValue( "MSProjectId" ) != null && job.stringValue( "MSProjectId" ).equals( id ) ) {
	    if ( ressourceId == null )
		return true;
	    else
		return job.stringValue( "MSProjectRessourceId" ) != null && 
		    job.stringValue( "MSProjectRessourceId" ).equals( ressourceId );
	}
	return false;
    }

    /**
     * Returns true only if every imported field already holds the record's value; the document is
     * left unchanged, and differences are logged only when log is non-null.
     */
    private boolean equal( Record record, Document document, DocumentLink parent, Log log ) {
	return update( record, document, parent, true, log );
    }
    
    /**
     * The non-short-circuit &= makes every field get compared and, when testOnly is false,
     * written, even after the first difference, so every change is logged. Fields passed noLog are
     * bookkeeping values that are compared and written but never reported. A record of none of the
     * three types returns true.
     */
    private boolean update( Record record, Document document, DocumentLink parent, boolean testOnly, Log log ) {
	boolean equal = true;
	Log noLog = null;
	if ( record.isProject() ) {
	    equal &= update( "ParentProject", document, new Value( parent ), testOnly, log );
	    equal &= update( "Description", document, new Value( record.getName() ), testOnly, log );
	    equal &= update( "ProjectBeginDatePlanning", document, new Value( record.getStart() ), testOnly, log );
	    equal &= update( "ProjectEndDatePlanning", document, new Value( record.getEnd() ), testOnly, log );
	    equal &= update( "ProjectTimePlanning", document, new Value( record.getWork() ), testOnly, noLog );
	    equal &= update( "MSProjectId", document, new Value( record.getId() ), testOnly, noLog );
	    equal &= update( "MSProjectDuration", document, new Value( record.getDuration() ), testOnly, noLog );
	    equal &= update( "SortIndex", document, new Value( record.getSortIndex() ), testOnly, noLog );
	} else if ( record.isJob() ) {
	    equal &= update( "Project", document, new Value( parent ), testOnly, log );
	    equal &= update( "Description", document, new Value( record.getName() ), testOnly, log );
	    equal &= update( "BeginDatePlanning", document, new Value( record.getStart() ), testOnly, log );
	    equal &= update( "EndDatePlanning", document, new Value( record.getEnd() ), testOnly, log );
	    equal &= update( "EstimatedTime", document, new Value( record.getWork() ), testOnly, log );
	    // The configuration maps the imported resource name to an internal name, choosing the
	    // employee or the occupation mapping from the flag.
	    String ressourceName = config.ressource2internal( record.getRessourceName(), ressourcesAreEmployes );
	    if ( ressourcesAreEmployes )
		equal &= update( "Employee", document, new Value( getEmployee( ressourceName ) ), testOnly, log );
	    else
		equal &= update( "Occupation", document, new Value( getOccupation( ressourceName ) ), testOnly, log );
	    equal &= update( "MSProjectId", document, new Value( record.getId() ), testOnly, noLog );
	    equal &= update( "MSProjectRessourceId", document, new Value( record.getRessourceId() ), testOnly, noLog );
	    equal &= update( "MSProjectDuration", document, new Value( record.getDuration() ), testOnly, noLog );
	    equal &= update( "MSProjectShare", document, new Value( record.getShare() ), testOnly, noLog );
	    equal &= update( "SortIndex", document, new Value( record.getSortIndex() ), testOnly, noLog );
	} else if ( record.isMilestone() ) {
	    equal &= update( "Project", document, new Value( parent ), testOnly, log );
	    equal &= update( "Description", document, new Value( record.getName() ), testOnly, log );
	    equal &= update( "Date", document, new Value( record.getStart() ), testOnly, log );
	    equal &= update( "MSProjectId", document, new Value( record.getId() ), testOnly, noLog );
	    equal &= update( "SortIndex", document, new Value( record.getSortIndex() ), testOnly, noLog );
	}
	return equal;
    }

    /**
     * Returns true when the stored and new values match. Otherwise it logs the change if a log is
     * given, writes the new value unless testOnly, and returns false even in test mode.
     */
    private boolean update( String fieldName, Document document, Value newValue, boolean testOnly, Log log ) {
	boolean isNull1 = document.getValue( fieldName ).isNull();
	boolean isNull2 = newValue.isNull();
	boolean equal = true;
	// Round planned time to two decimal places for comparison.
	if ( ( document.getType().equals( "Project" ) && fieldName.equals( "ProjectTimePlanning" ) ) ||
	     ( document.getType().equals( "Job" ) && fieldName.equals( "EstimatedTime" ) ) ) {
	    // Each side is rounded only when the other is non-null, so both are rounded exactly when
	    // both are present. For example, a stored 1.234 and a new 1.2301 both compare as 1.23 and
	    // count as equal.
	    if ( !isNull1 )
		newValue.round( 2 );
	    if ( !isNull2 )
		document.getValue( fieldName ).round( 2 );
	}
	// A value missing on only one side counts as a change, just like two present but unequal
	// values.
	if ( isNull1 && !isNull2 || !isNull1 && isNull2 || 
	     ( !isNull1 && !isNull2 && !document.getValue( fieldName ).equals( newValue ) ) )
	    equal = false;
	if ( equal )
	    return true;
	if ( log != null ) {
	    // value type 8: document link, 5: date/time
	    String caption1 =  "" + document.getValue( fieldName );
	    if ( !document.getValue( fieldName ).isNull() ) {
		if ( document.getValue( fieldName ).getType() == 8 )
		    caption1 = "\"" + application.getCaption( document.documentLinkValue( fieldName ) ) + "\"";
		else if ( document.getValue( fieldName ).getType() == 5 )
		    caption1 = document.dateTimeValue( fieldName ).getDateString();
	    }
	    String caption2 =  "" + newValue;
	    if ( !newValue.isNull() ) {
		if ( newValue.getType() == 8 )
		    caption2 = "\"" + application.getCaption( newValue.documentLinkValue() ) + "\"";
		else if ( newValue.getType() == 5 )
		    caption2 = newValue.dateTimeValue().getDateString();
	    }
	    String documentCaption = document.toString();
	    // A job caption gets its employee appended, because jobs for different resources of one
	    // task share a description.
	    if ( document.getType().equals( "Job" ) ) {
		DocumentLink employeeLink = document.documentLinkValue( "Employee" );
		if ( employeeLink != null )
		    documentCaption = documentCaption + " [" + application.getCaption( employeeLink, false ) + "]";
	    }
	    String[] icons = new String[ 2 ];
	    icons[ 0 ] = "editmode_i1_16.gif";
	    if ( document.getType().equals( "Project" ) )
		icons[ 1 ] = "project_i1_16.gif";
	    else if ( document.getType().equals( "Job" ) )
		icons[ 1 ] = "job_i1_16.gif";
	    else if ( document.getType().equals( "Milestone" ) )
		icons[ 1 ] = "milestone_i1_16.gif";
	    else if ( document.getType().equals( "ProjectTiming" ) )
		icons[ 1 ] = "timing_i1_16.gif";
	    log.log( new SimpleLogMessage ( Log.INFO, new LocalizedString( "MSProject", "Change: '$0'", documentCaption + " / " + application.getCaption( "Document", fieldName ) + " : " + caption1 + " > " + caption2 ), icons ) );
	}
	if ( !testOnly )
	    document.setValue( fieldName, newValue );
	return false;
    }

    /**
     * If loading the occupation by name fails, the failure is logged and the link is then checked
     * for a document. Without one, the default occupation is returned instead, so a job never gets
     * a dangling occupation link.
     */
    public DocumentLink getOccupation( String name ) {
	DocumentLink occupationLink = new DocumentLink( "Default", "Occupation", new Value( name ) );
	try {
	    application.getDocument( occupationLink );
	} catch ( DataNotFoundException ex) {
	    application.log( "Cannot find occupation '" + name + "' on import from MSProject." );
	} catch ( Exception ex ) {
	    application.log( ex );
	}
	if ( occupationLink.getDocument() == null )
	    return projectile.getDefaultOccupation();
	return occupationLink;
    }    
    
    /**
     * As with occupations, an employee that cannot be resolved by name falls back to a link to the
     * current user.
     */
    public DocumentLink getEmployee( String name ) {
	DocumentLink employeeLink = new DocumentLink( "Default", "Employee", new Value( name ) );
	try {
	    application.getDocument( employeeLink );
	} catch ( DataNotFoundException ex) {
	    application.log( "Cannot find employee '" + name + "' on import from MSProject." );
	} catch ( Exception ex ) {
	    application.log( ex );
	}
	if ( employeeLink.getDocument() == null )
	    return new DocumentLink( projectile.getUser() );
	return employeeLink;
    }

    // collect all timings of the given jobs, load them from database
    private CollectionDocument getTimings( CollectionDocument jobs ) {
	// One query per job, with access control switched off, finds the timings that have the job on
	// either side, so a timing linking two listed jobs is added twice.
	CollectionDocument timings = new CollectionDocumentImpl( jobs.getApplication(), "Timings" );
	for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
	    Document job = jobs.getDocument( i );
	    Query query = new Query();
	    query.setAccessControl( false );
	    query.setType( "ProjectTiming" );
	    query.add( Query.or(
	      Query.exp( "JobA", "=", new Value( new DocumentLink( job ) ) ),
	      Query.exp( "JobB", "=", new Value( new DocumentLink( job ) ) ) ) );
	    CollectionDocument result = job.getDatastore().query( query );
	    for ( int t = 0; t < result.getDocumentCount(); t++ ) {
		Document timing = result.getDocument( t );
		timings.addDocument( timing );
	    }
	}
	return timings;
    }
    
}
