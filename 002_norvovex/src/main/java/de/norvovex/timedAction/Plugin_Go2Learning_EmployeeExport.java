/*
 * Scheduled export that writes one XML file per Employee document, listing the employee's jobs
 * grouped as Training (top project), Modul (project) and Kurs (job). getSources returns all
 * employees without access control, and performAction treats its source as the employee to export.
 * performAction reads an optional output folder from the planned action's additional information.
 * It then builds the XML through createJobsInXML and writes it as ISO-8859-1. The per-user
 * overload does nothing.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

public class Plugin_Go2Learning_EmployeeExport extends AbstractPlugin {

   /**
    * New Plugin Instance
    * 
    * @param timedActions
    */
   public Plugin_Go2Learning_EmployeeExport( TimedActionPlugins timedActions) {
      super( timedActions, "Go2LearningEmployeeJobs", RECIPIENTS_AS_DEFINED );
   }

   
   /**
    * Start Timed Action Plugin
    * For all given (in getSources) Entrys do this Plugin
    */
   @Override
   public void performAction(Application application, PlannedAction pa, Document source,
         MailRecipient[] mailRecipients, CollectedMails collectedMails) {
      // Stays null unless the additional info document has a non-null Text01. In that case the
      // Text01 folder replaces the default ./data/go2learning.
      String sOutDir = null;
      
      // Additional info document may hold an optional output folder (Text01)
      DocumentLink documentLinkAddInfo = pa.getAdditionalInformation();      
      Document documentAddInfo = null;
      if (documentLinkAddInfo != null) {
         documentLinkAddInfo.setAccessControl(false); //read AddInfo without access control
         // Any failure while loading the linked document leaves documentAddInfo null, so the
         // default folder is used.
         try {
            documentAddInfo = application.getDocument(documentLinkAddInfo);
         } catch( Exception e ) {
            // if invalid, ignore
         }         
      }
      if (documentAddInfo != null && documentAddInfo.hasValue("Text01") && !documentAddInfo.getValue("Text01").isNull()) {
         sOutDir = documentAddInfo.stringValue("Text01");
      }
      
      Document employee = source;
      // The Employee field names both the file and the Teilnehmer element. purifyFileName affects
      // only the file name, because createJobsInXML re-reads the raw value and XML-encodes it
      // itself.
      String sEmployeeName = employee.stringValue("Employee");
      sEmployeeName = StringUtils.purifyFileName(sEmployeeName);
    
      String jobsAndProjectsXML = "";
      
      jobsAndProjectsXML = createJobsInXML( application, employee );      
      
      
      try{
         // Write File
         String pathname = "./data/go2learning";
         if (sOutDir!=null){
            pathname = sOutDir;
         }
         (new File(pathname)).mkdirs();
         // For example, an employee name purified to "Smith" in the default folder gives
         // ./data/go2learning/Smith_Jobs.xml. Append is false, so each run overwrites the previous
         // export.
         String fileName = pathname + File.separator + sEmployeeName + "_Jobs.xml";
         // The writer encodes as ISO-8859-1 to match the declaration in the XML header.
         PrintWriter oPrintWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName, false), "ISO-8859-1"));
         oPrintWriter.print(jobsAndProjectsXML);
         oPrintWriter.close();
      }catch (IOException e) {
         // Write errors go to the application's exception handler instead of ending the scheduled
         // run.
         application.handleException(e);
      }      
   }

   
   
   
   /**
    * For Timed Action Plugin, do nothing
    */
    public void performAction(Application application, PlannedAction plannedAction, Document source,
            User user, CollectedMails collectedMails) {
    }
    
    
    
    /**
     * Returns all Entrys for this Plugin (as documentTyp)
     */
    @Override
    public Collection getSources( Application application, PlannedAction plannedAction ) {
       // All Employee documents are returned, whatever their Active flag or the current user's
       // permissions, because access control is switched off.
       Query q = new Query();
       q.setDocumentType( "Employee" );
       q.setAccessControl(false);
       return application.performQuery( q ).toList();
    }
    
    
    
    
    /**
     * Create all Jobs in XML, without any PermissionCheck
     */
    protected String createJobsInXML(Application application, Document employee){
       // Builds the whole document as one string: the header and participant, then a three-level
       // tree of sorted, deduplicated names, then the closing tags.
       String result = "";
       
       // Maps each encoded top-project description to a TreeMap of encoded project descriptions.
       // Each of those maps to a TreeMap of encoded job descriptions, keyed and valued by the same
       // string.
       TreeMap topProjects = new TreeMap();
       
       String employeeName = employee.stringValue("Employee");
       employeeName = StringUtils.encodeXML(employeeName, "ISO-8859-1", true, false);      
      
       // The header declares ISO-8859-1, and names are passed to encodeXML with ISO-8859-1.
       result += "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n\n";
       result += "<TeilnehmerTraining>\n";
       result += "  <Teilnehmer>" + employeeName + "</Teilnehmer>\n";
       result += "  <Trainings>\n";
       
        // Jobs holen
        Query q = new Query();
        q.setDocumentType( "Job" );
        // Selects Job documents by their Employee field against a link to this employee, again
        // with access control switched off.
        q.addQueryExpression( new QueryExpression( "Employee", (byte) 0, new Value( new DocumentLink( employee ) ) ) );
        q.setAccessControl(false);
        CollectionDocument employeeJobs = application.performQuery( q );

                
        // create TreeMap Object
        // To prevent doubling
        for( int i=0; i<employeeJobs.getDocumentCount(); i++ ) {
           Document jobDoc = employeeJobs.getDocument( i );
           
           // A job without a project, or a project without a top project, is grouped under an
           // empty name, which produces name="" attributes.
           String topProject = "";
           String project = "";
           String job = "";
           
           Job jobUtil = new Job(jobDoc);
           Document projectDoc = null;
           projectDoc = jobUtil.getProject(false);
           if (projectDoc != null){
              project = projectDoc.stringValue("Description");
              
              Project projectUtil = new Project(projectDoc);
              Document topProjectDoc = null;
              topProjectDoc = projectUtil.getTopProject(false);
              if (topProjectDoc != null){
                 topProject = topProjectDoc.stringValue("Description");
              }
           }
           
           job = jobDoc.stringValue("Description");
           
           // Names are encoded before they become map keys, so sorting and deduplication work on
           // the encoded text.
           topProject = StringUtils.encodeXML(topProject, "ISO-8859-1", true, false);
           project    = StringUtils.encodeXML(project, "ISO-8859-1", true, false);
           job        = StringUtils.encodeXML(job, "ISO-8859-1", true, false);
           
           // For example, jobs "A" and "B" under project "P" of top project "T", plus a second "A"
           // there, give one Training T with one Modul P holding Kurs A and Kurs B. A repeated
           // name overwrites its equal key.
           if(!topProjects.containsKey(topProject)){//Create new branch
              TreeMap jobs = new TreeMap();
              jobs.put(job, job);
              TreeMap modules = new TreeMap();
              modules.put(project, jobs);
              topProjects.put(topProject, modules);
           }
           else{ //topProject exists, search next level
              TreeMap modules = (TreeMap)topProjects.get(topProject);
              if(!modules.containsKey(project)){ //create new module
                 TreeMap jobs = new TreeMap();
                 jobs.put(job, job);
                 modules.put(project, jobs);
              }
              else{
                 TreeMap jobs = (TreeMap)modules.get(project);
                 jobs.put(job, job);
              }
           }
        }
        
        // TreeMap iteration returns keys in ascending string order at each level, so the output is
        // alphabetical rather than in query order.
        Iterator iteratorTop = topProjects.keySet().iterator();
        while (iteratorTop.hasNext()){
           String topProject = (String)iteratorTop.next();
           TreeMap modules = (TreeMap)topProjects.get(topProject);
           result += "    <Training name=\"" + topProject + "\">\n";
           
           Iterator iterator = modules.keySet().iterator();
           while (iterator.hasNext()) {
              String project = (String)iterator.next();
              TreeMap jobs = (TreeMap)modules.get(project);
              result += "      <Modul name=\"" + project + "\">\n";
           
              Iterator iteratorJob = jobs.keySet().iterator();
              while( iteratorJob.hasNext() ){
                 String job = (String)iteratorJob.next();
                 result += "        <Kurs name=\"" + job + "\"/>\n";            
              }
              
              result += "      </Modul>\n";
           
           }
           result += "    </Training>\n";
           
        }
        result += "  </Trainings>\n";
        result += "</TeilnehmerTraining>\n";
        
       
       
        return result;
    }
    
}
