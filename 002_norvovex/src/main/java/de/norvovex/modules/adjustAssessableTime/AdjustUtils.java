/*
 * Sets AssessableTime on time entries with an empty InvoiceHeader that belong to a Job, a Process
 * or a Project, then refreshes the workflow information of the jobs whose entries were saved.
 * adjustDocumentTimes is the entry point, and it acts only when forced or when the document passes
 * the check against the value stored under ADJUST_ASSESSABLE_TIME_DOC. The Projectile
 * customization must also have AdjustAssessableTimePeriod. Unless forced, all entries must lie
 * inside a period taken from that setting or from the project's planning dates, or nothing
 * changes. getTimes collects the entries and those outside the period, and adjustTimes applies the
 * configured AssessableTimeMode.
 */
package de.norvovex.modules.adjustAssessableTime;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.config.AssessableTimeMode;

import java.util.Vector;

public class AdjustUtils {

    /**
     * Key in the application data for the Value that adjustDocumentTimes compares with the
     * document's link.
     */
    public static String ADJUST_ASSESSABLE_TIME_DOC = "AdjustAssessableTimeDocument";
    /**
     * Period setting meaning the project's planning begin and end dates are used as the interval.
     */
    private static String PROJECT_INTERVAL = "ProjectInterval";

    /**
     * Returns null when the times were adjusted or the call did nothing, else a message. With
     * force set, no period is computed, begin and end stay null, no entry counts as outside, and
     * every collected entry is adjusted.
     */
    public static String adjustDocumentTimes(Document document, boolean force){
        String message = null;

        if(document != null){
            Application application = document.getApplication();
            Projectile projectile = application.getComponentOfType(Projectile.class);

            Value adjustDoc = (Value) application.getData(ADJUST_ASSESSABLE_TIME_DOC);

            // Unless forced, the stored Value must exist and pass compareTo against a Value of
            // this document's link; otherwise nothing happens.
            if(force || (adjustDoc != null && adjustDoc.compareTo((byte)0, new Value(document.createDocumentLink())))){
                
                Document config = projectile.getCustomization("Projectile");

                if(config != null && config.hasValue("AdjustAssessableTimePeriod")){
                    DateTime begin = null;
                    DateTime end = null;

                    Document project = getProject(document);

                    if(!force) {
                        String period = PROJECT_INTERVAL;

                        // A null setting keeps the PROJECT_INTERVAL default.
                        if (!config.getValue("AdjustAssessableTimePeriod").isNull()) {
                            period = config.stringValue("AdjustAssessableTimePeriod");
                        }

                        if (!period.equals(PROJECT_INTERVAL)) {
                            // Any other text goes to DateUtils.createPeriod; a RuntimeException
                            // there is logged and its text returned, so no times change.
                            try {
                                TimePeriod temp = DateUtils.createPeriod(period);
                                begin = temp.getStart();
                                end = temp.getEnd();
                            } catch (RuntimeException ex) {
                                application.log(ex);
                                message = ex.toString();
                            }
                        } else if (project != null) {

                            // If either planning date is missing, begin or end stays null and
                            // getTimes skips the outside check.
                            begin = project.dateValue("ProjectBeginDatePlanning");
                            end = project.dateValue("ProjectEndDatePlanning");

                        } else {
                            message = "Project could not be found";
                        }
                    }

                    if(message == null) {
                        CollectionDocument[] result = getTimes(document, begin, end, projectile);

                        CollectionDocument times = result[0];
                        CollectionDocument timesOutside = result[1];

                        if(!force) {

                            // A single entry outside the interval blocks the whole adjustment.
                            if (timesOutside.getDocumentCount() > 0) {
                                message = "Times cound not be adjusted: there times outside defined interval. Please contact your administrator";
                            } else {
                                adjustTimes(document, project, times, application);
                            }

                        } else {
                            adjustTimes(document, project, times, application);
                        }
                    }
                }
            }
        }

        return message;
    }

    /**
     * Returns the document itself for a Project, otherwise follows its Project link. A failed link
     * is logged and gives null, and a document with no link also gives null, after which
     * adjustTimes reads External from the document alone.
     */
    private static Document getProject(Document document){
        if(document.getType().equals("Project")){
            return document;
        } else if(document.hasValue("Project") && !document.getValue("Project").isNull()){
            Application application = document.getApplication();

            try{
                return document.followLink("Project", false);
            } catch(Exception ex){
                application.log(ex);
                return null;
            }
        }

        return null;
    }

    /**
     * Returns two collections: index 0 holds the matching entries and index 1 the subset dated
     * outside begin to end. Types other than Job, Process and Project leave both empty.
     */
    private static CollectionDocument[] getTimes(Document document, DateTime begin, DateTime end, Projectile projectile){

        Application application = document.getApplication();

        CollectionDocument times = new CollectionDocument(application);
        CollectionDocument timesOutside = new CollectionDocument(application);
        Query query = Query.create(false, DocumentType.TIME_BIT);
        // Only entries with an empty InvoiceHeader and a non-empty Date are taken.
        query.add("InvoiceHeader", "=", new Value(""));
        query.add("Date", "!=", new Value(""));

        if(document.getType().equals("Job")){

            query.add("Job", "=", new Value(document.createDocumentLink()));

            times = application.performQuery(query);
        } else if(document.getType().equals("Process")){
            // Joins each entry to its Job and keeps those whose job has the ProcessId of the
            // process document.
            query.add(DocumentType.TIME_BIT + ".Job", "->", "Job");
            query.add("Job.ProcessId",  "=", document.getValue("ProcessId"));

            times = application.performQuery(query);
        } else if(document.getType().equals("Project")){

            Project projectUtil = new Project(document);

            // Collects links to the project's jobs and loads their entries in packages through
            // bulkLoad.
            CollectionDocument jobs = projectUtil.getJobs(true, false);
            Vector<DocumentLink> jobKeys = new Vector<>();

            for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
                Document jobDoc = jobs.getDocument(jobIndex);

                jobKeys.add( jobDoc.createDocumentLink() );
            }

            times = projectile.bulkLoad(query, projectile.getQueryPackages("Job", "=", jobKeys));
        }


        // Bounds are inclusive and checked only when both are known. An entry cannot be both
        // before begin and after end, so it is added at most once: with begin on the 1st and end
        // on the 31st, an entry on the 2nd of the next month is outside.
        if(begin != null && end != null) {
            for (Document timeBit : times) {

                DateTime date = timeBit.dateValue("Date");

                if (date.compareTo(begin) < 0) {
                    timesOutside.addDocument(timeBit);
                }

                if (end.compareTo(date) < 0) {
                    timesOutside.addDocument(timeBit);
                }

            }
        }

        return new CollectionDocument[]{times, timesOutside};

    }

    private static void adjustTimes(Document document, Document project, CollectionDocument times, Application application){

        ClientsDatastore clientsDatastore = application.getComponentOfType(ClientsDatastore.class);
        Document timeTrackerDefault = clientsDatastore.getConfigDocument("TimeTracker", "Default");

        // The default is EXTERNAL_JOB, and an unknown mode name is logged and keeps that default.
        // Only EXTERNAL_JOB and EXTERNAL_PROJECT change any entries.
        AssessableTimeMode mode = AssessableTimeMode.EXTERNAL_JOB;

        if(timeTrackerDefault != null && !timeTrackerDefault.getValue("AssessableTimeMode").isNull()){
            try {
                mode = AssessableTimeMode.forName(timeTrackerDefault.stringValue("AssessableTimeMode"));
            } catch(ClassNotFoundException ex){
                application.log(ex);
            }
        }

        if(mode == AssessableTimeMode.EXTERNAL_JOB || mode == AssessableTimeMode.EXTERNAL_PROJECT) {

            boolean external = document.booleanValue("External");

            // In EXTERNAL_PROJECT mode, the project's External flag replaces the document's own
            // flag when a project was found.
            if(mode == AssessableTimeMode.EXTERNAL_PROJECT && project != null){
                external = project.booleanValue("External");
            }

            ValueList changedJobs = new ValueList(application);

            for (Document timeBit : times) {

                try {

                    if (external) {

                        // For external work, an entry with Time 2.5 and AssessableTime 0 gets 2.5,
                        // while an entry with AssessableTime 1.0 keeps it. For non-external work,
                        // the value is set to 0.0.
                        if (timeBit.getValue("AssessableTime").isNull() || timeBit.doubleValue("AssessableTime") <= 0.01) {
                            timeBit.setValue("AssessableTime", timeBit.getValue("Time"));
                        }


                    } else {

                       timeBit.setValue("AssessableTime", 0.0);

                    }

                    // Each entry is saved on its own. A failure is logged and skips the add below,
                    // so that entry's job is not queued for a workflow update.
                    timeBit.save(true, false);

                    changedJobs.add(timeBit.getValue("Job"), (byte)1);


                } catch (Exception ex) {

                    application.log(ex);

                }
            }

            for(int j = 0; j < changedJobs.size(); j++){
                try {
                    DocumentLink jobLink = changedJobs.get(j).documentLinkValue();
                    // The job is loaded through this link with access control switched off on the
                    // link.
                    jobLink.setAccessControl(false);

                    Document jobDoc = application.getDocument(jobLink);

                    if(jobDoc != null) {
                        try {
                            // Workflow information is recomputed for each collected job, and
                            // errors are logged per job so the rest are still processed.
                            Job.updateWorkflowInformation(jobDoc);
                        } catch (ApplicationException ex) {
                            application.log(ex);
                        } catch (DatastoreException ex) {
                            application.log(ex);
                        }
                    }
                } catch(Exception ex){
                    application.log(ex);
                }
            }
        }
    }
}
