/*
 * Writes a semicolon-separated file listing jobs with their tracked time for a period, then mails
 * a list of the jobs that were left out and why. The constructor reads defaults from the
 * ExportNavision customization. performAction fixes the period, sums time records per job, and
 * builds lookups for occupations and employee cost centers. It then walks every job and resolves
 * its project, parent project, customer, cost centers and manager into one line of the file. Each
 * query runs with access control off and the SQL_LoadAll flag set. Jobs left out for a reason are
 * collected and listed in the mail body after the file is closed.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

public class Plugin_ExportNavision extends AbstractPlugin {
    
    
    /**
     * When true, records with zero time still create a sum entry, so a job whose only records are
     * zero counts as having time, which matters when showAllJobs is false.
     */
    protected boolean trackedZeroTimes;
    /**
     * When false, only jobs with a time sum in the period are exported or reported as failed;
     * others are silently skipped.
     */
    protected boolean showAllJobs;
    /**
     * Path of the output file; FileWriter overwrites an existing file, and a relative name is
     * resolved against the process's working directory.
     */
    protected String exportFileName;

    /**
     * Defaults are false, true and "ExportNavision.csv". Each key present in the customization
     * document overrides only its own field, and a missing customization keeps all three defaults.
     */
    public Plugin_ExportNavision( Application application, TimedActionPlugins timedActions ) {
        super(timedActions, "ExportNavision", RECIPIENTS_AS_DEFINED);
        Projectile projectile = application.getComponentOfType(Projectile.class);
        Document config = projectile.getCustomization("ExportNavision");
        trackedZeroTimes = false;
        showAllJobs = true;
        exportFileName = "ExportNavision.csv";
        if( config != null ) {
            if( config.hasValue("TrackedZeroTimes") ) {
                trackedZeroTimes = config.booleanValue("TrackedZeroTimes");
            }
            if( config.hasValue("ShowAllJobs") ) {
                showAllJobs = config.booleanValue("ShowAllJobs");
            }
            if( config.hasValue("ExportFileName") ) {
                exportFileName = config.stringValue("ExportFileName");
            }
        }        
    }


    @Override
    public void performAction( Application application, PlannedAction action, Document nullSource, MailRecipient[] recipients, CollectedMails mails ) {

        String subject = application.getCaption("TimedActions", "Navision Export");

        // The optional additional-information document supplies the period; if it cannot be
        // loaded, the exception is ignored and the default period applies.
        DocumentLink addInfoLink = action.getAdditionalInformation();
        Document addInfo = null;
        if( addInfoLink != null ) {
            addInfoLink.setAccessControl(false);
            try {
                addInfo = application.getDocument(addInfoLink);
            }
            catch( Exception ex ) {
            }
        }

        DateTime begin = null;
        DateTime end = null;
        if( addInfo != null ) {
            // A period name in Text01 takes precedence. Otherwise DateTime01 and DateTime02 are
            // used directly, and a null in either is filled separately by the defaults below.
            String period = addInfo.stringValue("Text01");
            if( period == null ) {
                begin = addInfo.dateTimeValue("DateTime01");
                end = addInfo.dateTimeValue("DateTime02");

            } else {
                TimePeriod timePeriod = DateUtils.createPeriod(period);
                begin = timePeriod.getStart();
                end = timePeriod.getEnd();
            }
        }
        // default period: the previous month
        if( begin == null ) {
            begin = new DateTime();
            begin.setMidnight(false);
            // For a run in March, begin becomes 1 February at midnight.
            begin.set(Calendar.DAY_OF_MONTH, 1);
            begin.add(Calendar.MONTH, -1);
        }
        // End is one month after begin minus one day. For example, begin 1 February gives 1 March
        // and then 28 February (29 in a leap year). With an explicit begin, the end is measured
        // from that begin.
        if( end == null ) {
            end = new DateTime(begin);
            end.add(Calendar.MONTH, 1);
            end.add(Calendar.DAY_OF_MONTH, -1);
        }


        Query q = new Query();
        q.setDocumentType(DocumentType.TIME_BIT);
        q.setAccessControl(false); // alle Zeitbuchungen im System abfragen
        q.setSpecialProperty( "SQL_LoadAll", new Value(true) ); // alle Zeitbuchungen im System abfragen
        // Both date bounds are inclusive.
        q.add(Query.exp("Date", ">=", new Value(begin)));
        q.add(Query.exp("Date", "<=", new Value(end)));

        CollectionDocument timeTrackings = application.performQuery(q);
        // Sums are keyed by the first key of each record's Job link; for example, records of 1.5
        // and 2.25 on one job give 3.75. A record whose job cannot be resolved is logged and
        // skipped.
        Hashtable jobSums = new Hashtable();
        for( int i=0; i<timeTrackings.getDocumentCount(); i++ ) {
            Document tt = timeTrackings.getDocument(i);
            try {
                String job = Links.getFirstKey(application, tt.documentLinkValue("Job"));
                double time = tt.doubleValue("Time");
                if( trackedZeroTimes || time != 0.0 ) {
                    Double jobTime = (Double)jobSums.get(job);
                    if( jobTime == null ) {
                        jobSums.put(job, new Double(time));
                    } else {
                        jobSums.put(job, new Double(jobTime.doubleValue()+time));
                    }
                }
            }
            catch( DataNotFoundException ex ) {
                // target job not found
                application.log(ex);
            }
        }

        // Each occupation link maps to its Occupation and Description strings, which fill the two
        // skill columns.
        Hashtable skillLookUp = new Hashtable();
        Query occupationsQuery = new Query();
        occupationsQuery.setAccessControl(false);
        occupationsQuery.setDocumentType("Occupation");
        occupationsQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
        CollectionDocument occupations = application.performQuery(occupationsQuery);
        for( int i=0; i<occupations.getDocumentCount(); i++ ) {
            Document occupation = occupations.getDocument(i);
            String[] occupationStrings = new String[2];
            occupationStrings[0] = occupation.stringValue("Occupation");
            occupationStrings[1] = occupation.stringValue("Description");
            skillLookUp.put(new DocumentLink(occupation), occupationStrings);
        }

        Hashtable employeeCostCenterLookUp = new Hashtable();
        Query employeeQuery = new Query();
        employeeQuery.setAccessControl(false);
        employeeQuery.setDocumentType("Employee");
        employeeQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
        CollectionDocument employees = application.performQuery(employeeQuery);
        for( int i=0; i<employees.getDocumentCount(); i++ ) {
            Document employee = employees.getDocument(i);
            // Employees without a cost center map to an empty string. A null from this lookup
            // later therefore means the job's employee link is not among the loaded employees.
            String employeeCostCenter = "";
            if( !employee.getValue("CostCenter").isNull() ) {
                employeeCostCenter = employee.stringValue("CostCenter");
            }
            employeeCostCenterLookUp.put(new DocumentLink(employee), employeeCostCenter);
        }

        PrintWriter writer = null;
        // If the file cannot be opened, the exception goes to the application and no mails are
        // added.
        try {
            writer = new PrintWriter(new FileWriter(exportFileName));
        }
        catch( IOException ex ) {
            application.handleException(ex);
            return;
        }

        // Holds one reason per job name; a later failure under the same name replaces the earlier
        // one.
        Hashtable failedJobs = new Hashtable();
        Query jobs = new Query();
        jobs.setAccessControl(false);
        jobs.setDocumentType("Job");
        jobs.setSpecialProperty( "SQL_LoadAll", new Value(true) ); // alle Jobs im System abfragen
        CollectionDocument allJobs = application.performQuery(jobs);
        boolean firstJob = true;
        for( int i=0; i<allJobs.getDocumentCount(); i++ ) {
            Document job = allJobs.getDocument(i);
            String jobName = job.stringValue("Job");
            String jobDescription = job.stringValue("Description");
            // The sum is looked up by the job's Job value, so it is found only when that value
            // equals the key produced by Links.getFirstKey above.
            Double time = (Double)jobSums.get(jobName);
            if( showAllJobs || time != null ) {
                DocumentLink projectLink = job.documentLinkValue("Project");
                // A DatastoreException while loading the project records the job as failed and
                // moves on to the next job without writing a line.
                if( projectLink != null ) {
                    projectLink.setAccessControl(false);
                    Document project = null;
                    try {
                        project = application.getDocument(projectLink);
                    }
                    catch( AccessException ex ) {
                    } catch( DatastoreException ex ) {
                        failedJobs.put(jobName, application.getCaption("TimedActions", "could not load project"));
                        continue;
                    }
                    // Only external projects are exported; jobs of internal ones are recorded as
                    // failed.
                    if( !project.booleanValue("External") ) {
                        failedJobs.put(jobName, application.getCaption("TimedActions", "internal project"));
                    } else {
                        String projectName = project.stringValue("Project");
                        String projectDescription = project.stringValue("Description");
                        DocumentLink parentProjectLink = project.documentLinkValue("ParentProject");
                        Document parentProject = null;
                        // A top-level project serves as its own parent, so both project column
                        // pairs then repeat the same name and description.
                        if( parentProjectLink == null ) {
                            parentProject = project;
                        } else {
                            parentProjectLink.setAccessControl(false);
                            try {
                                parentProject = application.getDocument(parentProjectLink);
                            }
                            catch( AccessException ex ) {
                            } catch( DatastoreException ex ) {
                                failedJobs.put(jobName, application.getCaption("TimedActions", "could not load parentproject"));
                                continue;
                            }
                        }
                        String parentProjectName = parentProject.stringValue("Project");
                        String parentProjectDescription = parentProject.stringValue("Description");
                        // A job whose occupation link is not in the lookup is recorded as failed
                        // before the customer and manager lookups run.
                        String[] skillStrings = (String[])skillLookUp.get(job.documentLinkValue("Occupation"));
                        if( skillStrings == null ) {
                            failedJobs.put(jobName, application.getCaption("TimedActions", "could not load skill"));
                            continue;
                        }
                        String customerKey = "";
                        String projectCostCenter = "";
                        String projectManagerName = "";
                        String projectActualEnd = "";
                        // The customer key and the project cost center (Category3) stay empty
                        // strings when unset; a customer key that cannot be resolved is logged and
                        // also stays empty.
                        if( !project.getValue("Customer").isNull() ) {
                            DocumentLink customerLink = project.documentLinkValue("Customer");
                            customerLink.setAccessControl(false);
                            try {
                                customerKey = Links.getFirstKey(application, customerLink);
                            }
                            catch( DataNotFoundException ex ) {
                                application.log(ex);
                            }
                        }
                        if( !project.getValue("Category3").isNull() ) {
                            projectCostCenter = project.stringValue("Category3");
                        }

                        // Manager ermitteln
                        Document manager = null;
                        // The manager comes from the top project's MainResponsible link when that
                        // is set, otherwise from the first entry in the project's manager list.
                        // Name and FirstName are joined with a space; FirstName alone yields a
                        // leading space.
                        Project projectUtil = new Project(project);
                        Document topProject = projectUtil.getTopProject();
                        if( topProject != null &&
                            topProject.hasValue("MainResponsible") && !topProject.getValue("MainResponsible").isNull() ) {
                            try {
                                manager = topProject.followLink("MainResponsible", false);
                            }
                            catch( Exception ex ) {
                                application.log(ex);
                            }
                        }
                        if( manager == null ) {
                            ValueList managers = projectUtil.getProjectManagers();
                            if( managers.size() > 0 ) {
                                DocumentLink managerLink = managers.get(0).documentLinkValue();
                                managerLink.setAccessControl(false);
                                try {
                                    manager = application.getDocument(managerLink);
                                }
                                catch( AccessException ex ) {
                                } catch( DatastoreException ex ) {
                                    application.handleException(ex);
                                }
                            }
                        }
                        if( manager != null ) {
                            if( manager.hasValue("Name") && !manager.getValue("Name").isNull() ) {
                                projectManagerName = projectManagerName + manager.stringValue("Name");
                            }
                            if( manager.hasValue("FirstName") && !manager.getValue("FirstName").isNull() ) {
                                projectManagerName = projectManagerName + " " + manager.stringValue("FirstName");
                            }
                        }
                        // Project Actual End ermitteln
                        projectActualEnd = projectUtil.getEndDateTracking(true).getDateString();

                        // Columns in order: parent project name and description, project name and
                        // description, job name and description, skill occupation and description,
                        // period end date, time, employee cost center, customer key, project cost
                        // center, manager name and actual end. Text fields go through
                        // StringUtils.change with ";" and "," so that a semicolon inside a value
                        // does not add a column.
                        StringList dataLine = new StringList(";");
                        dataLine.add( StringUtils.change(";", ",", parentProjectName));
                        dataLine.add( StringUtils.change(";", ",", parentProjectDescription));
                        dataLine.add( StringUtils.change(";", ",", projectName));
                        dataLine.add( StringUtils.change(";", ",", projectDescription));
                        dataLine.add( StringUtils.change(";", ",", jobName));
                        dataLine.add( StringUtils.change(";", ",", jobDescription));
                        dataLine.add( StringUtils.change(";", ",", skillStrings[0]));
                        dataLine.add( StringUtils.change(";", ",", skillStrings[1]));
                        dataLine.add( StringUtils.change(";", ",", end.getDateString()));
                        // A job without a sum writes "0". Otherwise the sum passes through
                        // Value.round with 2 and is written via Double.toString, so 3.75 is
                        // written as "3.75".
                        if( time == null ) {
                            dataLine.add("0");
                        } else {
                            time = new Double(Value.round(time.doubleValue(), 2));
                            dataLine.add(time.toString());
                        }

                        // This check runs after most columns are built, but a failure still writes
                        // nothing for the job and records the reason instead.
                        String employeeCostCenter = (String)employeeCostCenterLookUp.get(job.documentLinkValue("Employee"));
                        if( employeeCostCenter == null ) {
                            failedJobs.put(jobName, application.getCaption("TimedActions", "could not load cost center of employee"));
                            continue;
                        }
                        dataLine.add( StringUtils.change(";", ",", employeeCostCenter));
                        
                        dataLine.add( StringUtils.change(";", ",", customerKey));
                        dataLine.add( StringUtils.change(";", ",", projectCostCenter));
                        dataLine.add( StringUtils.change(";", ",", projectManagerName));
                        dataLine.add( StringUtils.change(";", ",", projectActualEnd));

                        // Lines end in CRLF, written before every line except the first, so the
                        // file has no trailing line break.
                        if( !firstJob ) writer.print("\r\n"); else firstJob = false;
                        writer.print(dataLine.toString());
                    }
                } else {
                    failedJobs.put(jobName,application.getCaption("TimedActions", "job has no project"));
                }
            }
        }
        writer.flush();
        writer.close();

        // Failures are joined with "<br>" as "job:reason" entries. Hashtable enumeration order is
        // unspecified, so the order of the list may differ between runs.
        StringList msg = new StringList("<br>");
        Enumeration failed = failedJobs.keys();
        while( failed.hasMoreElements() ) {
            String job = (String)failed.nextElement();
            String reason = (String)failedJobs.get(job);
            msg.add(job + ":" + reason);
        }

        // Every recipient gets the same entry: the "Navision Export performed" caption, then
        // "<br>", then the failure list.
        for( int i=0; i<recipients.length; i++ ) {
            mails.add(recipients[i], subject, application.getCaption("TimedActions", "Navision Export performed"), application.getCaption("TimedActions", "Navision Export performed") + "<br>" + msg);
        }

    }

    public void performAction( Application application, PlannedAction action, Document source, User recipient, CollectedMails mails ) {
    }


    @Override
    public Collection getSources( Application application, PlannedAction action ) {
        return null;
    }
}
