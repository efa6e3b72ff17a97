/*
 * Generates test data in bulk. generateData starts one project tree for each configured top
 * project, and createProject builds each tree recursively down to the configured depth. Each
 * project is saved, then createJobs adds jobs per process to it, and createTimeTracking saves a
 * series of daily time trackings for each job. Every setting is read by field name from the
 * parameters document. Save failures are logged and generation carries on.
 */
package de.norvovex.util.massData;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;

public class MassDataGenerator 
  {
  public static void generateData(Document parameters, Application application)
    {
    // Zero or a negative count skips the loop, so nothing is generated.
    int numberTopProjects = parameters.intValue("NumberTopProjects");
    
    for (int tp = 0; tp < numberTopProjects; tp++)
      {
      // Level 1 with no top and no parent starts a new tree, whose root then links to itself as
      // its top project.
      createProject(parameters, application, 1, null, null);
      }
    }
    
    
    
    
  private static void createProject(Document parameters, Application application, int level, 
                                    Document topProjectDoc, Document parentProjectDoc)
    {
    int maxLevel = parameters.intValue("ProjectDepth");
    int numberSubProjects = parameters.intValue("NumberSubProjects");
    
    // Stops the recursion: with ProjectDepth 2, levels 1 and 2 are created and level 3 returns at
    // once. A depth of 0 creates no project at all.
    if (level > maxLevel) return;
    
    // The component is used only to get the current user, who becomes each project's manager.
    Projectile projectile = application.getComponentOfType(Projectile.class);
    
    DateTime
      begin = parameters.dateValue("Begin"),
      end = parameters.dateValue("End");
     
    Document user = projectile.getUser();
     
    DocumentLink
      userLink = new DocumentLink(user);
      
    Document projectDoc = application.createDocument("Project");
    
    if (parentProjectDoc != null)
      {
      projectDoc.setValue("ParentProject", new DocumentLink(parentProjectDoc));
      }
    projectDoc.setValue("Description", "AUTO Project ");
    projectDoc.setValue("ProjectBeginDatePlanning", begin);
    projectDoc.setValue("ProjectEndDatePlanning", end);
    projectDoc.collectionValue("ProjectManagers").add(new Value(userLink));
    
    // A root project has no top project passed in, so it points to itself; deeper projects point
    // to the root handed down by the recursion.
    if (topProjectDoc == null)
      {
      projectDoc.setValue("TopProject", new DocumentLink(projectDoc));
      }
    else
      {
      projectDoc.setValue("TopProject", new DocumentLink(topProjectDoc));
      }
      
    // If saving fails, the error is only logged and job creation still runs on this project
    // document.
    try
      {
      projectDoc.save(true);
      } 
    catch(ApplicationException ex)
      {
      application.log(ex);
      } 
    catch(DatastoreException ex)
      {
      application.log(ex);
      }
      
    createJobs(projectDoc, application, parameters);
    
    // Reassigned so that the children created below link to this project as their parent.
    parentProjectDoc = projectDoc;
    // sub projects share the top project of this tree
    if (topProjectDoc == null)
      {
      topProjectDoc = projectDoc;
      }
    // Only root projects are opened in the application; sub-projects are created without being
    // shown.
    if (level == 1)
      {
      try
        {
        application.showDocument(projectDoc);
        }
      catch(ApplicationException ex)
        {
        application.log(ex);
        }
      }
    level++;
    
    // Each project gets NumberSubProjects children one level down, so with depth 2 and 2
    // sub-projects a tree holds 1 + 2 = 3 projects.
    for (int i = 0; i < numberSubProjects; i++)
      {
      createProject(parameters, application, level, topProjectDoc, parentProjectDoc);
      }
    }
  
  
  
  
  
  /**
   * Creates NumberProcessesInProject × NumberJobsInProcess jobs for the project, and gives each
   * job NumberTimeTrackings time trackings. A failure in one job is logged and the loop moves on
   * to the next job.
   */
  protected static void createJobs(Document projectDoc, Application application, Document parameters)
    {
    int numberProcesses = parameters.intValue("NumberProcessesInProject");
    int numberJobsForProcess = parameters.intValue("NumberJobsInProcess");
    int numberTTs = parameters.intValue("NumberTimeTrackings");
    Value standardOccupation = parameters.getValue("StandardOccupation");
    DateTime
      begin = parameters.dateValue("Begin");
    parameters.dateValue("End");
    Document jobDoc;
    
    for (int p = 0; p < numberProcesses; p++)
      {
      for (int i = 0; i < numberJobsForProcess; i++)
        {
        jobDoc = application.createDocument("Job");
        try
          {
          jobDoc.setValue("Description", "AUTO Job");
          jobDoc.setValue("Project", new DocumentLink(projectDoc));
          jobDoc.setValue("Occupation", standardOccupation);
          jobDoc.setValue("EstimatedTime", "50.0");
          // String concatenation: a project number "100" with p = 0 gives the process id "1001".
          jobDoc.setValue("ProcessId", projectDoc.stringValue("Number")+(p + 1));
          jobDoc.save(true);
          
          // Datastore actions are switched off while this job's time trackings are saved, and
          // switched back on after the loop.
          application.getCurrentDatastore().activateActions(false);
          
          // ttDate is advanced one day before each tracking, so with Begin on Jan 1 and 3
          // trackings the dates are Jan 2, 3 and 4.
          DateTime ttDate = new DateTime(begin);
          for (int t = 0; t < numberTTs; t++)
            {
            ttDate.add(Calendar.DAY_OF_MONTH, 1);
            createTimeTracking(application, jobDoc, ttDate);
            }
            
          application.getCurrentDatastore().activateActions(true);
          }
        catch(ApplicationException ex)
          {
          application.log(ex);
          }
        catch(DatastoreException ex)
          {
          application.log(ex);
          }
        }
      }
    }
    
    
    
  /**
   * Saves one time tracking of 8.0 hours for the given date, logging any error instead of throwing
   * it.
   */
  protected static void createTimeTracking(Application application, Document jobDoc, DateTime date)
    {
    Document ttDoc;
    
    try
      {
      ttDoc = application.createDocument(DocumentType.TIME_TRACKING);
      
      // The Job field is copied from the job document's own "Job" value.
      ttDoc.setValue("Job", jobDoc.getValue("Job"));
      ttDoc.setValue("Date", date);
      ttDoc.setValue("Time", 8.0);
      
      ttDoc.save(true);
      }
    catch(ApplicationException ex)
      {
      application.log(ex);
      }
    catch(DatastoreException ex)
      {
      application.log(ex);
      }
    }
  }
