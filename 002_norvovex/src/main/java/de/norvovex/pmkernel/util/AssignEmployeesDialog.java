package de.norvovex.pmkernel.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.SimpleInputDialog;

import de.norvovex.project.Project;

import java.awt.event.ActionEvent;

/**
 * Assigns employees to the processes of a project: one list of employees per process (Processes),
 * preset with the employees that have a job of the project on it. On OK each employee added to a
 * process gets a job of the project on that process (in the project's Jobs) and is one of its
 * ProjectTeam; Cancel closes the dialog.
 */
public class AssignEmployeesDialog extends SimpleInputDialog implements ExtendedActionListener {

   private final Document project;

   public AssignEmployeesDialog( Document project ) throws Exception {
      // The dialog edits a new, unsaved Document, not the project; the project changes only on OK.
      super( project.getApplication().getCaption( "Application", "Assign employees to processes" ),
         new Document( project.getApplication() ), null, "AssignEmployeesDialog" );
      this.project = project;
      Application application = project.getApplication();
      ValueList processes = project.collectionValue( "Processes" );
      for ( int i = 0; i < processes.size(); i++ ) {
         Document process = application.load( processes.get( i ).documentLinkValue() );
         // Field "Employees_" plus the index of the process in Processes; actionPerformed reads
         // back by the same index, so Processes must keep its order until OK.
         getDocument().addValue( "Employees_" + i, new Value( employees( process ) ) );
         getDocument().setProperty( "Employees_" + i, "Caption", new Value( process.getDisplayName() ) );
      }
      setActionListener( this );
   }

   /** The employees with a job of the project on the process. */
   private ValueList employees( Document process ) {
      ValueList employees = new ValueList();
      // Each employee is listed once, however many jobs of the project they have on the process.
      for ( Document job : new Project( project ).getJobs( false, false ) ) {
         if ( process.createDocumentLink().equals( job.documentLinkValue( "Process" ) )
            && !employees.contains( job.getValue( "Employee" ) ) ) {
            employees.add( job.getValue( "Employee" ) );
         }
      }
      return employees;
   }

   public void actionPerformed( ActionEvent event ) throws Exception {
      Application application = project.getApplication();
      if ( "OK".equals( event.getActionCommand() ) ) {
         ValueList processes = project.collectionValue( "Processes" );
         boolean changed = false;
         for ( int i = 0; i < processes.size(); i++ ) {
            Document process = application.load( processes.get( i ).documentLinkValue() );
            // Employees who already have a job on the process are skipped, so pressing OK again
            // makes no duplicate jobs; taking an employee out of a list deletes no job.
            ValueList assigned = employees( process );
            for ( Value employee : getDocument().collectionValue( "Employees_" + i ) ) {
               if ( assigned.contains( employee ) ) {
                  continue;
               }
               Document job = application.create( "Job" );
               job.setValue( "Project", new Value( project.createDocumentLink() ) );
               job.setValue( "TopProject", new Value( new Project( project ).getTopProject( false ).createDocumentLink() ) );
               job.setValue( "Process", new Value( process.createDocumentLink() ) );
               job.setValue( "Employee", employee );
               job.setValue( "Description", process.getValue( "Description" ) );
               // The job is stored before its link goes into Jobs; the project itself is saved
               // once, at the end, and only if a job was added.
               job.save( true, false );
               project.collectionValue( "Jobs" ).add( new Value( job.createDocumentLink() ) );
               if ( !project.collectionValue( "ProjectTeam" ).contains( employee ) ) {
                  project.collectionValue( "ProjectTeam" ).add( employee );
               }
               changed = true;
            }
         }
         if ( changed ) {
            project.save( true, false );
         }
      }
      // Reached on OK and Cancel alike; if saving throws, the dialog stays open.
      application.close( this );
   }

}
