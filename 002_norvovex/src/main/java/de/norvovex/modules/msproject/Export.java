/*
 * Turns a project document and everything below it into an ordered list of MS Project records and
 * hands them to the configured format for writing. export drives the run: exportImpl walks the
 * flattened project tree and builds one record per project, job and milestone, createIds fills in
 * missing ids, and the records' timings are then looked up before validation. Jobs that share a
 * trimmed MSProjectId form one process identity, whose combined state and dates come from every
 * job with that id in the project's job collection. Validation errors go into a log, and the
 * output is written only when that log stays empty.
 */
package de.norvovex.modules.msproject;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.document.DocumentBasedEntity;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.model.ProjectModel;
import de.norvovex.project.Job;
import de.norvovex.project.Project;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class Export {

    private Application application;
    private MSProject msProject;

    /**
     * Chooses where a job's resource name comes from: the linked Employee document when true, the
     * linked Occupation document otherwise. It stays false unless the config document holds a
     * MSProjectResourcesAreEmployees value.
     */
    private boolean ressourcesAreEmployees = false;

    public Export( Application application, MSProject msProject ) {
        this.application = application;
        this.msProject = msProject;

        if (msProject.getConfig().getDocument().hasValue( "MSProjectResourcesAreEmployees" )) {
            ressourcesAreEmployees = msProject.getConfig().getDocument().booleanValue(
                    "MSProjectResourcesAreEmployees" );
        }

    }

    /**
     * @param forReImport Generate Ids for re-import.
     */
    public MemoryLog export( Document project, boolean forReImport, PrintWriter out ) {
        // Returns null after writing the records to out, or returns a log of missing dates without
        // writing anything; out is left open for the caller to close.
        Records records = new Records();
        HashSet processedUniques = new HashSet();
        
        // Collects the project's jobs once up front; exportImpl scans this collection to gather
        // all jobs of a process identity.
        CollectionDocument allJobs = new Project( project ).getJobs( true, false );

        // Starts at level 1; each project record then replaces the level with its own project
        // level.
        exportImpl( project, records, 1, processedUniques, allJobs );
        // Ids are created only after all records exist, so an id created here does not group jobs
        // into a process identity during this run.
        createIds( application, records, forReImport );
        // Runs after ids are assigned and reads from the datastore of the exported project.
        records.findTimings( project.getDatastore() );

        if (records.get( records.size() - 1 ).isProject()) {
            records.remove( records.size() - 1 );      // Hauptjobkette entfernen
        }

        // Named as a fatal error; any entry logged by the checks below stops the export.
        MemoryLog log = 
                new MemoryLog( application.getLocalTime() );
        log.setName( new LocalizedString( "MSProject",
                "Fatal error" ) );

        for (int i = 0; i < records.size(); i++) {
            Record record = records.get( i );

            // A job or milestone with predecessors is constrained to start as early as possible,
            // replacing the "begin not earlier as" constraint that jobs receive when their records
            // are built.
            if ( (record.isJob() || record.isMilestone())
                    && record.getPredecessors() != null
                    && record.getPredecessors().size() > 0) {
                record.setConstraint( msProject.getConstants().get(
                        "as early as possible" ) );
            }

            // Milestones are not checked, as they carry no end date. Each missing start or end on
            // a job or project adds one error naming the document, and every record is checked
            // before returning, so the log lists all gaps at once.
            if (record.isJob() || record.isProject()) {
                if (record.getStart() == null) {
                    LocalizedString messageI = new LocalizedString(
                            "MSProject", "Start date not set in $0",
                            record.getOriginalDocument().getDisplayName() );
                    log.log( LogLevel.ERROR, messageI );
                }
                if (record.getEnd() == null) {
                    LocalizedString messageI = new LocalizedString(
                            "MSProject", "End date not set in $0",
                            record.getOriginalDocument().getDisplayName() );
                    log.log( LogLevel.ERROR, messageI );
                }
            }
        }

        if (log != null && log.size() > 0) {
            return log;
        }

        // Reached only when no error was logged.
        Format format = msProject.getFormat();
        format.format( records, out );
        return null;
    }

    
    /**
     * Builds the depth-sorted flat list of entities to export. The list handed back is the one
     * produced by flatten, configured to include the root project together with jobs, milestones
     * and projects.
     */
    private List flattenProjectDocuments( Document project ) {
        List entitiesList = new ArrayList();
        de.norvovex.pmkernel.Project p = new ProjectDocument( project );
        entitiesList.add( p );
        FlatListConfiguration config = new FlatListConfiguration();
        config.setIncludeRoot( true );
        config.addJobs();
        config.addMilestones();
        config.addProjects();
        config.setIncludeProjects( true );
        config.setSortDepth( true );
        // ProjectDocument must also be a ProjectModel, or this cast throws ClassCastException.
        entitiesList = ((ProjectModel) p).flatten( config );
        return entitiesList;
    }
    
    /**
     * Appends one record per entity of the flat list in list order and registers one total record
     * per process identity. The level parameter is reassigned by each project record, so a job or
     * milestone gets one level more than the nearest project before it in the list; this depends
     * on flatten placing a project ahead of its contents.
     */
    private void exportImpl( Document project,
            Records records,
            int level,
            HashSet processedUniques,
            CollectionDocument allJobs ) {

        // Caches state and time results by process-identity id, so the jobs of one identity are
        // gathered and evaluated once per call.
        Hashtable stateInfos = new Hashtable();
        Hashtable timeInfos = new Hashtable();
        
        List entList = flattenProjectDocuments( project );
        
        Config config = msProject.getConfig();
        
        for ( int i=0; i<entList.size(); i++ ) {

            DocumentBasedEntity entity = (DocumentBasedEntity) entList.get(i);

            Document document = entity.getDocument();
            
            // PROJECT ---------------------------------------------------------
            if (document.getType().equals( "Project" )) {
                Project projectUtil = new Project( document );
                level = projectUtil.getProjectLevel();

                // Type code 0 marks a project; its id is the raw MSProjectId, and the two values
                // after the planned time are zero.
                Record record = new Record(
                        document,
                        document.stringValue( "MSProjectId" ),
                        (byte) 0,
                        document.stringValue( "Description" ),
                        document.dateTimeValue( "ProjectBeginDatePlanning" ),
                        document.dateTimeValue( "ProjectEndDatePlanning" ),
                        document.doubleValue( "ProjectTimePlanning" ),
                        0.0,
                        0.0,
                        document.doubleValue( "MSProjectDuration" ),
                        0.0,
                        null,
                        null,
                        level,
                        null,
                        null,
                        null,
                        null,
                        null,
                        document.stringValue( "SortIndex" ),
                        null,
                        document.stringValue( "Number" )
                );

                records.add( record );

            } else
            
            
                // JOB -------------------------------------------------------------
                if (document.getType().equals( "Job" )) {

                // Stays null when the link is empty; otherwise the looked-up name is mapped
                // through internal2ressource.
                String ressource = null;
                if (ressourcesAreEmployees) {
                    try {
                        // ressource is employee
                        if (!document.getValue( "Employee" ).isNull()) {
                            DocumentLink empLink = document.documentLinkValue( "Employee" );
                            // Access control is switched off on the link before loading. An
                            // AccessException is swallowed and a DatastoreException logged; both
                            // leave empDoc null, and internal2ressource then receives null.
                            empLink.setAccessControl( false );
                            Document empDoc = null;
                            try {
                                empDoc = application.getDocument( empLink );
                            } catch ( AccessException ex ) {
                            } catch ( DatastoreException ex ) {
                                application.log( ex );
                            }
                            if (empDoc != null) {
                                ressource = empDoc.stringValue( "Employee" );
                            }
                            ressource = config.internal2ressource( ressource,
                                    ressourcesAreEmployees );
                        }
                    } catch ( Exception ex ) {
                        // Any other failure is logged and leaves the resource as last assigned, so
                        // the job is still exported.
                        application.log( ex );
                    }
                } else {
                    try {
                        // ressource is occupation
                        if (!document.getValue( "Occupation" ).isNull()) {
                            // Same lookup as the employee branch, reading the Occupation value of
                            // the linked document instead.
                            DocumentLink occLink = document.documentLinkValue(
                                    "Occupation" );
                            occLink.setAccessControl( false );
                            Document occDoc = null;
                            try {
                                occDoc = application.getDocument( occLink );
                            } catch ( AccessException ex ) {
                            } catch ( DatastoreException ex ) {
                                application.log( ex );
                            }
                            if (occDoc != null) {
                                ressource = occDoc.stringValue( "Occupation" );
                            }
                            ressource = config.internal2ressource( ressource,
                                    ressourcesAreEmployees );
                        }
                    } catch ( Exception ex ) {
                        application.log( ex );
                    }
                }

                // check process Identity
                String id = getId( records, document );
                
                Hashtable stateInfo = null;
                Hashtable timeInfo = null;
                
                // A job with an id shares state and dates with every job in allJobs carrying the
                // same trimmed MSProjectId; the first job of an identity computes them and later
                // ones reuse the cache.
                if (id != null ) {
                    stateInfo = (Hashtable) stateInfos.get( id );
                    timeInfo = (Hashtable) timeInfos.get( id );
                    if ( stateInfo == null ) {
                        Vector jobs = getJobs( allJobs, id );

                        stateInfo = Job.getOverallStateAndTimeLeft( jobs );
                        stateInfos.put( id, stateInfo );

                        timeInfo = Job.getOverallBeginAndEnd( jobs );
                        timeInfos.put( id, timeInfo );
                    }
                } else {
                    // Without an id the job is its own identity, evaluated alone and not cached.
                    Vector jobs = new Vector();
                    jobs.add( document );
                    stateInfo = Job.getOverallStateAndTimeLeft( jobs );
                    timeInfo = Job.getOverallBeginAndEnd( jobs );
                }
                
                DocumentLink jobLink = new DocumentLink( document );
                // Per-job results are keyed by the job's link string and the combined results by
                // "Total"; the job itself must be among the evaluated jobs, or these lookups
                // return null and the indexing below throws NullPointerException.
                DateTime ressourceTime[] = (DateTime[]) timeInfo.get( jobLink.toString() );
                Double ressourceState[] = (Double[]) stateInfo.get( jobLink.toString() );
                DateTime jobTime[] = (DateTime[]) timeInfo.get( "Total" );
                Double jobState[] = (Double[]) stateInfo.get( "Total" );

                // Type code 1 marks a job. A job with an id keeps the raw MSProjectId, and one
                // without gets null, so createIds assigns it one. The remaining hours are
                // estimated minus actual, for example 10 - 4 = 6, and the state and date slots
                // hold this job's share within its identity.
                Record record = new Record(
                        document,
                        id != null ? document.stringValue( "MSProjectId" ) : null,
                        (byte) 1,
                        document.stringValue( "Description" ),
                        document.dateTimeValue( "BeginDatePlanning" ),
                        document.dateTimeValue( "EndDatePlanning" ),
                        document.doubleValue( "EstimatedTime" ),
                        document.doubleValue( "ActualTime" ),
                        document.doubleValue( "EstimatedTime" )
                        - document.doubleValue( "ActualTime" ),
                        document.doubleValue( "MSProjectDuration" ),
                        document.doubleValue( "MSProjectShare" ),
                        ressource,
                        null,
                        level + 1,
                        // state of this job within its process identity
                        ressourceState[0],
                        ressourceState[1],
                        ressourceState[2],
                        ressourceTime[0],
                        ressourceTime[1],
                        document.stringValue( "SortIndex" ),
                        msProject.getConstants().get(
                        "begin not earlier as" ),
                        document.stringValue( "Number" )
                );

                record.setRessourceId( document.stringValue( "MSProjectRessourceId" ) );

                records.add( record );
                
                // Recordtotals -----------------------------------------------
                if ( id != null ) {
                    // Only the first job met for an identity creates its total record. It is built
                    // from that job's fields but uses the combined "Total" state and dates, and it
                    // is stored through putTotalRecord rather than add.
                    Record totalRecord = records.getTotalRecord( id );
                    if ( totalRecord == null ) {
                        totalRecord = new Record(
                            document,
                            document.stringValue( "MSProjectId" ),
                            (byte) 1,
                            document.stringValue( "Description" ),
                            document.dateTimeValue( "BeginDatePlanning" ),
                            document.dateTimeValue( "EndDatePlanning" ),
                            document.doubleValue( "EstimatedTime" ),
                            document.doubleValue( "ActualTime" ),
                            document.doubleValue( "EstimatedTime" )
                            - document.doubleValue( "ActualTime" ),
                            document.doubleValue( "MSProjectDuration" ),
                            document.doubleValue( "MSProjectShare" ),
                            ressource,
                            null,
                            level + 1,
                            // total job state, ressource-less
                            jobState[0],
                            jobState[1],
                            jobState[2],
                            jobTime[0],
                            jobTime[1],
                            document.stringValue( "SortIndex" ),
                            msProject.getConstants().get(
                                "begin not earlier as" ),
                            document.stringValue( "Number" )
                        );
                        records.putTotalRecord( id, totalRecord );
                    }
                }

            } else
            
            
                // MILESTONE -------------------------------------------------------
                if (document.getType().equals( "Milestone" )) {

                // Type code 2 marks a milestone: its Date is the start, it has no end, and all its
                // numeric values are zero. Unlike a job's, its id is the trimmed MSProjectId.
                Record record = new Record(
                        document,
                        getId( records, document ),
                        (byte) 2,
                        document.stringValue( "Description" ),
                        document.dateTimeValue( "Date" ),
                        null,
                        0.0,
                        0.0,
                        0.0,
                        0.0,
                        0.0,
                        null,
                        null,
                        level + 1,
                        null,
                        null,
                        null,
                        null,
                        null,
                        document.stringValue( "SortIndex" ),
                        null,
                        document.stringValue( "Number" )
                );

                records.add( record );
            }
        }
    }

    /**
     * Yields the trimmed MSProjectId, or null when the value is missing or only whitespace; for
     * example, "  A7 " gives "A7".
     */
    private static String getId( Records records, Document document ) {
        if ( document.stringValue( "MSProjectId" ) != null
                && document.stringValue( "MSProjectId" ).trim().length() > 0 ) {
            return document.stringValue( "MSProjectId" ).trim();
        } else {
            return null;
        }
    }

    /**
     * Assigns a new id to every record without one.
     * If forReImport, the new ids are stored in MSProjectId.
     */
    private static void createIds( Application application, Records records, 
            boolean forReImport ) {
        for (int i = 0; i < records.size(); i++) {
            Record record = records.get( i );
            // Records that already carry an id, such as one read from MSProjectId, keep it.
            if (record.getId() == null ) {
                String id = records.createId();
                record.setId( id );
                if (forReImport) {
                    Document document = record.getOriginalDocument();
                    // Notifications are switched off while the id is written back and are restored
                    // afterwards even when saving fails; a failed save is only logged, and the
                    // record keeps its new id for this export.
                    boolean oldNotify = document.isNotifyOn();
                    document.setNotifyOn( false );
                    document.setValue( "MSProjectId", id );
                    try {
                        document.save( true );
                    } catch ( Exception ex ) {
                        application.log( ex );
                    }
                    document.setNotifyOn( oldNotify );
                }
            }
        }
    }
    
    /**
     * Scans the whole collection linearly, once per identity per exportImpl call because of its
     * cache, and returns the matching jobs in collection order, or an empty vector.
     */
    private static Vector getJobs( CollectionDocument allJobs, String id ) {
        Vector result = new Vector();
        for ( int i=0; i<allJobs.getDocumentCount(); i++ ) {
            Document job = allJobs.getDocument( i );
            // Compares trimmed values against the trimmed id from getId, so surrounding spaces in
            // a stored id are ignored.
            if ( job.stringValue( "MSProjectId" ) != null
                    && job.stringValue( "MSProjectId" ).trim().equals( id ) ) {
                result.add( job );
            }
        }
        return result;
    }
}
