/*
 * Summarizes unconfirmed time tracking entries for a date range per cost unit and employee name,
 * then lets the user confirm them, or, for any other action, clears the confirmation on the
 * entries in the range. The constructor registers a summary entry template if none exists, stores
 * the range and the project and employee selections, and then runs perform with the requested
 * action. perform gathers the jobs of the selected projects and employees and loads their time
 * trackings. For an export it resolves each job's cost unit through getCostUnit, which shares the
 * jobCostUnitMap cache that perform pre-fills from the selected projects. The summed entries go to
 * a report, and a confirmation dialog stamps a confirm date on every counted time tracking.
 */
package de.norvovex.modules.timesExport;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Log;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Exports Times in SAP format. The tasks are
 * <ul>
 * <li>Read all "TimeTrackingDones" (TT's) that are inside the given start/end
 * <li>For every job, read employee and thus get costcenter
 * <li>Find out the cost unit (i.e. the SAP project) by looking at the projects
 * that the job was assigned to
 * <li>Summate the times per cost unit and employee
 * </ul>
 */
public class TimesExporter {

    /**
     * Summary entries keyed by cost unit and employee name; the first entry seen for a key is
     * stored itself, and later time trackings only add their Time to it.
     */
    protected Hashtable<SimpleCompoundKey, Document> entries;
    /**
     * Time trackings that went into a sum; its Entries value feeds the confirmation dialog, and an
     * empty collection after the loop means nothing was found.
     */
    protected CollectionDocument processedTimeTrackings;
    protected Application application;
    /**
     * Inclusive date bounds of the time tracking query; a null bound leaves that side open.
     */
    protected DateTime begin, end;
    /**
     * When non-empty, limits the export to jobs of these projects; if both projects and employees
     * are empty, no job filter is applied at all.
     */
    protected CollectionDocument projects;
    protected CollectionDocument employees;
    protected String chartDocumentType = "TimesExportEntry";
    /**
     * Cache from job key to cost unit, pre-filled in perform from the selected projects and
     * extended by getCostUnit.
     */
    protected Map<String, String> jobCostUnitMap;

    /**
     * Registers the summary entry template only when the Default set lacks one, so the fields
     * added here define what every created entry holds. Construction ends by calling perform, so
     * all fields must be assigned before that call, and the object's work is finished once the
     * constructor returns.
     */
    @SuppressWarnings("OverridableMethodCallInConstructor")
    public TimesExporter( Application application, DateTime begin, DateTime end, CollectionDocument projects,
            CollectionDocument employees, String action ) {
        if( application.getTemplate( "Default", chartDocumentType ) == null ) {
            Document e = new Document( application );
            e.setType( chartDocumentType );
            e.addValue( "CostUnit", new Value( "", Value.TYPE_STRING ), false );
            e.addValue( "Employee", new Value( "", Value.TYPE_STRING ), false );
            e.addValue( "Login", new Value( "", Value.TYPE_STRING ), false );
            e.addValue( "CostCenter", new Value( "", Value.TYPE_STRING ), false );
            e.addValue( "Time", new Value( "0", Value.TYPE_DOUBLE ), false );
            Templates.addSessionTemplate( application, "Default", AbstractReportBasedChart.createChartTemplate( e ) );
        }
        entries = new Hashtable();
        processedTimeTrackings = new CollectionDocument( application, false );
        processedTimeTrackings.setTemplate( application.getTemplate( "Default", "Collection" ) );
        // The name uses the string forms of the bounds; a null bound is printed as null by string
        // concatenation.
        processedTimeTrackings.setValue( "Name", "Bearbeitete Zeiteinträge " + begin + " - " + end );
        this.application = application;
        this.begin = begin;
        this.end = end;
        this.projects = projects;
        this.employees = employees;
        jobCostUnitMap = new HashMap();
        perform( action );
    }

    /**
     * Selects jobs, loads their time trackings and then either sums them and offers to confirm
     * them (EXPORT) or clears their confirmation (any other action). Warnings about projects
     * without a cost unit or employees without a cost center collect in a local log that is shown
     * only after an export.
     */
    public void perform( String action ) {
        Projectile projectile = application.getComponentOfType( Projectile.class );
        CollectionDocument jobs = null;
        Log currentLog = new Log();
        // Project mode: Find all project jobs belonging to the project
        // and do the time export only for those ones
        if( projects.getDocumentCount() > 0 ) {
            jobs = new CollectionDocument( application, false );
            for( int k = 0; k < projects.getDocumentCount(); k++ ) {
                Document project = projects.getDocument( k );
                if( project.getValue( "CostUnit" ).isNull() ) {
                    currentLog.log( Log.WARNING, new LocalizedString( "TimesExporter",
                            "Project does not have cost unit: $0 ", project.getDisplayName() ) );
                } else {
                    Project p = new Project( project );
                    // Pre-fills the cache with every job of the project, keyed by its Job string,
                    // so getCostUnit finds these jobs without loading the project again.
                    CollectionDocument templates = p.getJobs( false, false );
                    for( int tp = 0; tp < templates.getDocumentCount(); tp++ ) {
                        Document template = templates.getDocument( tp );
                        jobCostUnitMap.put( template.stringValue( "Job" ), project.stringValue( "CostUnit" ) );
                    }

                    // The collection from this second getJobs call, not the one above, supplies
                    // the job documents that form the time tracking filter.
                    CollectionDocument ctemplate = p.getJobs( true, false );
                    jobs.add( ctemplate, false, (byte) 1 );
                }
            }
        }

        // Employees mode: Find out all project jobs belonging to employees,
        // and do the time export only for them
        if( employees.getDocumentCount() > 0 ) {
            // Jobs from both modes go into one collection, so selecting projects and employees
            // exports the union of their jobs.
            if( jobs == null ) {
                jobs = new CollectionDocument( application, false );
            }
            for( int k = 0; k < employees.getDocumentCount(); k++ ) {
                Document employee = employees.getDocument( k );
                if( employee.getValue( "CostCenter" ).isNull() ) {
                    currentLog.log( Log.WARNING, new LocalizedString( "TimesExporter",
                            "Employee does not have cost center: $0 ", employee.getDisplayName() ) );
                } else {
                    // Finds every Job whose Employee links to this employee, ignoring access
                    // control so jobs hidden from the current user are included.
                    Query jobQuery = new Query();
                    jobQuery.setDocumentType( "Job" );
                    jobQuery.setAccessControl( false );
                    jobQuery.add( Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
                    CollectionDocument ctemplate = application.performQuery( jobQuery );
                    jobs.add( ctemplate, false, (byte) 1 );
                }
            }
        }

        // For any mode: Find the timetrackings for the jobs of interest
        Query query = new Query();
        query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
        query.setAccessControl( false );
        // Bounds are inclusive, and entries with zero or negative Time are never loaded.
        if( begin != null ) {
            query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
        }
        if( end != null ) {
            query.add( Query.exp( "Date", "<=", new Value( end ) ) );
        }
        query.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );
        query.setSpecialProperty( "SQL_LoadAll", new Value( "true" ) );

        CollectionDocument timetrackings = new CollectionDocument( application, false );
        // With no project or employee selected, every time tracking in the range is queried
        // straight from the Default datastore; otherwise the query runs through bulkLoad, combined
        // with job conditions that getQueryPackages builds from the job links.
        if( jobs == null ) {
            timetrackings = application.getDatastore( "Default" ).query( query );
        } else {
            Vector jobKeysVector = new Vector();
            for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
                Document job = jobs.getDocument( i );
                jobKeysVector.add( job.createDocumentLink() );
            }
            timetrackings = projectile.bulkLoad( query, projectile.getQueryPackages( "Job", "=", jobKeysVector ) );
        }

        // Analyse timetrackings
        if( action.equals( TimesExportStarter.EXPORT ) ) {
            String errmsg = "";
            for( int i = 0; i < timetrackings.getDocumentCount(); i++ ) {
                Document timetracking = timetrackings.getDocument( i );
                application.log( 0, i + "/" + timetrackings.getDocumentCount() + " " + timetracking );
                // Only entries whose ConfirmDate is still null are counted; already confirmed ones
                // are skipped without a message.
                if( timetracking.getValue( "ConfirmDate" ).isNull() ) {
                    Document entry = application.createDocument( chartDocumentType );
                    // Inspect documents
                    DocumentLink jobLink = timetracking.documentLinkValue( "Job" );
                    jobLink.setAccessControl( false );
                    Document job = null;
                    // An AccessException leaves job null, which silently drops this time tracking;
                    // a datastore error is logged.
                    try {
                        job = application.getDocument( jobLink );
                    } catch( AccessException ex ) {
                    } catch( DatastoreException ex ) {
                        application.log( ex );
                    }
                    boolean ok = job != null;
                    String costUnit = null, employeeName = null;
                    if( job != null ) {
                        Document project = null;
                        try {
                            // The project is used only for the warning text; the cost unit itself
                            // comes from getCostUnit.
                            project = job.followLink( "Project", false, false, false );
                        } catch( AccessException ex ) {
                        } catch( DatastoreException ex ) {
                            application.log( ex );
                            ok = false;
                        }

                        // Read the cost unit from the project.
                        costUnit = getCostUnit( job, jobCostUnitMap );
                        if( costUnit != null ) {
                            entry.setValue( "CostUnit", costUnit );
                        } else {
                            currentLog.log( Log.WARNING, new LocalizedString( "TimesExporter",
                                    "Project does not have cost unit: $0 ",
                                    project != null ? project.getDisplayName() : job.getDisplayName() ) );
                            ok = false;
                        }

                        // Get cost center of employee
                        if( ok ) {
                            try {
                                Document employee = null;
                                try {
                                    DocumentLink link = job.documentLinkValue( "Employee" );
                                    link.setAccessControl( false );
                                    employee = application.getDocument( link );
                                } catch( AccessException ex ) {
                                } catch( DatastoreException ex ) {
                                    errmsg += ex.toString();
                                    ok = false;
                                }
                                // The name is built as "Name, FirstName", or just Name when
                                // FirstName is empty; if the employee could not be read,
                                // employeeName stays null and the entry is grouped under a null
                                // name.
                                if( employee != null ) {
                                    employeeName = employee.stringValue( "Name" );
                                    if( !employee.getValue( "FirstName" ).isNull() ) {
                                        employeeName += ", " + employee.stringValue( "FirstName" );
                                    }
                                }
                                // The cost center is read through the job's Employee link path
                                // rather than from the employee document loaded above.
                                Value employeeCostCenter = job.getLinkedValue( null, "Employee.CostCenter", 
                                        false );
                                entry.setValue( "Employee", employeeName );
                                if( employee != null ) {
                                    entry.setValue( "Login", employee.getValue( "Login" ) );
                                }
                                entry.setValue( "CostCenter", employeeCostCenter );
                            } catch( AccessException ex ) {
                            } catch( DatastoreException ex ) {
                                errmsg += "Error loading employee of job " + job + "<BR>";
                                ok = false;
                            }
                            // Time is copied as a float from the time tracking; entries that
                            // failed earlier never get a Time.
                            entry.setValue( "Time", timetracking.floatValue( "Time" ) );
                        }
                    }
                    // Add to sum
                    if( ok ) {
                        SimpleCompoundKey compoundKey = new SimpleCompoundKey( costUnit, employeeName );
                        Document sumEntry = entries.get( compoundKey );
                        if( sumEntry == null ) {
                            entries.put( compoundKey, entry );
                        } else {
                            sumEntry.setValue( "Time", sumEntry.doubleValue( "Time" ) + entry.floatValue( "Time" ) );
                        }

                        // Only time trackings that reached a sum are recorded, so the dialog
                        // confirms exactly the counted ones.
                        processedTimeTrackings.addDocument( timetracking );
                    }
                }
            }
            // When nothing was counted, the current view is closed and a message names the range;
            // no dialog or report is shown.
            if( processedTimeTrackings.getDocumentCount() == 0 ) {
                application.close( application.getCurrentView() );
                application
                        .showMessage( "Für den Zeitbereich " + begin + " - " + end + " wurden keine ungebuchten Zeiteinträge gefunden." );
            } else {
                Document d = new Document( application );
                // The dialog edits a throwaway document whose Zeiten value is the list of
                // processed time trackings.
                d.addValue( "Zeiten", processedTimeTrackings.getValue( "Entries" ), false );
                SimpleInputDialog dialog = new SimpleInputDialog(
                        "<STRONG>Jetzt buchen?</STRONG><BR>Beim Buchen werden diese Einträge so markiert,<BR> daß sie beim nächsten Export nicht mehr herangezogen werden.<BR>Sie können die Buchung durch eine Stornierung jederzeit rückgängig machen.<BR><BR>Die folgenden sind betroffen.",
                        d, new ExtendedActionListener() {

                    // On OK each listed time tracking is reloaded from its link, stamped with the
                    // same confirm date and saved, which keeps it out of later exports because
                    // only entries with a null ConfirmDate are summed. Any other command just
                    // closes the view. Exceptions from loading or saving propagate out of
                    // actionPerformed.
                    public void actionPerformed( ActionEvent e )
                            throws Exception {
                        View view = (View) e.getSource();
                        if( e.getActionCommand().equals( "OK" ) ) {
                            Document d = view.getDocument();
                            ValueList timetrackings = d.collectionValue( "Zeiten" );
                            // The timestamp string is taken once before the loop, so all entries
                            // of one booking share the same confirm date.
                            Value confirmDate = new Value( application.now().getDateTimeString() );
                            for( int i = 0; i < timetrackings.size(); i++ ) {
                                DocumentLink ttlink = timetrackings.get( i ).documentLinkValue();
                                Document timetracking = application.getDocument( ttlink );
                                application.log( 0, "Confirm times export of: " + i + "/" + timetrackings.size() + " "
                                        + timetracking );
                                timetracking.setValue( "ConfirmDate", confirmDate );
                                timetracking.save( true );
                            }
                            application.close( application.getCurrentView() );
                            application.showMessage( timetrackings.size() + " Zeiteinträge wurden gebucht." );
                        } else {
                            application.close( application.getCurrentView() );
                        }
                    }
                } );
                // The report is built after the dialog is shown, from the summed entries in the
                // hashtable's enumeration order, which is unspecified.
                application.show( dialog );

                CollectionDocument allEntries = new CollectionDocument( application, false );
                allEntries.setValue( "Name", "Bearbeitete Zeiteinträge " + begin + " - " + end );
                Enumeration i = entries.keys();
                while( i.hasMoreElements() ) {
                    Document entry = entries.get( i.nextElement() );
                    allEntries.addDocument( entry );
                }
                application.show( new ReportMaker( allEntries ) );
            }
        }
        else // Cancel
        {
            // Cancel path: every loaded time tracking in the range, confirmed or not, gets an
            // empty string ConfirmDate and is saved. Save failures are logged and the loop
            // continues, but the final count still includes them.
            for( int i = 0; i < timetrackings.getDocumentCount(); i++ ) {
                Document timetracking = timetrackings.getDocument( i );
                application.log( 0, "Cancel SAP export of: " + i + "/" + timetrackings.getDocumentCount() + " "
                        + timetracking );
                timetracking.setValue( "ConfirmDate", new Value( Value.TYPE_STRING ) );
                try {
                    timetracking.save( true );
                } catch( DatastoreException ex ) {
                    application.log( ex );
                } catch( ApplicationException ex ) {
                    application.log( ex );
                }
            }
            application.close( application.getCurrentView() );
            application.showMessage( timetrackings.getDocumentCount() + " Zeiteinträge wurden storniert." );
        }
        // Warnings gathered while selecting jobs and resolving cost units are shown only after an
        // export, and only if there are any.
        if( action.equals( TimesExportStarter.EXPORT ) ) {
            if( currentLog != null && currentLog.size() > 0 ) {
                application.getCurrentView().showLog( currentLog );
            }
        }
    }

    /**
     * Gets the cost unit for a given job. The algorithm makes use of a cache
     * (jobCostUnitMap) in order to not always have to scan all related jobs to
     * the project. As soon as we inspect a job, we go back to the project and
     * look for all other jobs and add them to the cache
     * 
     * @return Cost unit or null
     */
    protected String getCostUnit( Document job, Map<String, String> jobCostUnitMap ) {

        String costUnit = null;

        // A null job yields null without touching the cache.
        if( job == null ) {
            return null;
        }

        // Check cache
        String jobKey = job.stringValue( "Job" );
        // A cached key returns at once, including keys pre-filled in perform.
        if( jobCostUnitMap.containsKey( jobKey ) ) {
            return jobCostUnitMap.get( jobKey );
        }

        Job jobUtil = new Job( job );
        // Without a project, or with a project lacking a cost unit, null is returned and nothing
        // is cached, so each later time tracking of that job repeats the lookup.
        Document project = jobUtil.getProject( false );
        if( project != null ) {
            Project projectUtil = new Project( project );
            if( !project.getValue( "CostUnit" ).isNull() ) {

                costUnit = project.stringValue( "CostUnit" );
                projectUtil = new Project( project );
                // Caches every job of the project under the key that Links.getFirstKey gives for
                // its link, so the other jobs of this project hit the cache check above; the job
                // passed in hits it later only if its Job string equals that key.
                CollectionDocument allJobs = projectUtil.getJobs( false, false );
                for( int i = 0; i < allJobs.getCollection().size(); i++ ) {
                    DocumentLink jobLink = allJobs.getCollection().get( i ).documentLinkValue();
                    String key = null;
                    try {
                        key = Links.getFirstKey( application, jobLink );
                    } catch( DataNotFoundException ex ) {
                        // A link that cannot be resolved is logged and its key stays null, so the
                        // cost unit is stored under a null key, which HashMap allows.
                        application.log( ex );
                    }
                    jobCostUnitMap.put( key, costUnit );
                }
            }
        }

        return costUnit;
    }
}
