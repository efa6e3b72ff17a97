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
 * Changes the managers of a project: the dialog offers the project's managers (ProjectManagers)
 * and whether the subprojects that had the same managers change with it. On OK the managers are
 * set and the projects saved with their access groups worked out again (each below its parent's
 * manager group); Cancel closes the dialog.
 */
public class ProjectManagerChangeUtil extends SimpleInputDialog implements ExtendedActionListener {

   private final Document project;

   public ProjectManagerChangeUtil( Document project ) {
      super( project.getApplication().getCaption( "Application", "Change project manager" ),
         new Document( project.getApplication() ), null, "ProjectManagerChange" );
      this.project = project;
      getDocument().addValue( "ProjectManagers", new Value( new ValueList( project.collectionValue( "ProjectManagers" ) ) ) );
      getDocument().addValue( "ChangeSubprojects", new Value( true ) );
      setActionListener( this );
   }

   public void actionPerformed( ActionEvent event ) throws Exception {
      Application application = project.getApplication();
      if ( "OK".equals( event.getActionCommand() ) ) {
         // Subprojects are matched against the managers from before the change, so the project
         // itself is changed only after the loop.
         ValueList oldManagers = project.collectionValue( "ProjectManagers" );
         ValueList managers = getDocument().collectionValue( "ProjectManagers" );
         if ( getDocument().booleanValue( "ChangeSubprojects" ) ) {
            // Only subprojects whose managers equal the old list follow; those with other managers
            // keep theirs.
            for ( Document subProject : new Project( project ).getSubprojects( true, false ) ) {
               if ( subProject.collectionValue( "ProjectManagers" ).equals( oldManagers ) ) {
                  change( subProject, managers );
               }
            }
         }
         change( project, managers );
      }
      // The dialog closes on OK and on any other command alike.
      application.close( this );
   }

   /**
    * An exception stops the remaining projects and skips closing the dialog; projects changed
    * before it stay changed.
    */
   private static void change( Document project, ValueList managers ) throws Exception {
      project.setValue( "ProjectManagers", new Value( new ValueList( managers ) ) );
      // saved before the groups change, while the user who hands the project on may still write it
      project.save( true, false );
      new Project( project ).generateAccessGroups( null, project.documentLinkValue( "ParentProject" ), false );
   }

}
