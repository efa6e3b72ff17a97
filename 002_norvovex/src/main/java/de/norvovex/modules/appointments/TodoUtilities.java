package de.norvovex.modules.appointments;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

/**
 * Todos of jobs: a job lists its todos (field Todos) with their states.
 */
public class TodoUtilities {

   /**
    * The job of the todo (field Job), read without access control; null without one or when it
    * is gone.
    */
   public static Document getJob( Document todo ) throws DatastoreException {
      if ( !todo.hasValue( "Job" ) || todo.getValue( "Job" ).isNull() ) {
         return null;
      }
      return getJob( todo.getApplication(), todo.documentLinkValue( "Job" ) );
   }

   /** The linked document read without access control; null when it is gone. */
   private static Document getJob( Application application, DocumentLink link ) throws DatastoreException {
      // A copy, so that turning off access control does not change the caller's link.
      DocumentLink document = new DocumentLink( link );
      document.setAccessControl( false );
      try {
         return application.getDocument( document );
      }
      catch ( DataNotFoundException ex ) {
         return null;
      }
      catch ( AccessException ex ) {
         return null;
      }
   }

   /**
    * Keeps the todo positions of the jobs in step with the todo: the job it names lists it while
    * the todo is stored, a job it no longer names (changed or deleted) drops it. Jobs whose list
    * did not change are not saved.
    */
   public static void updateTodoStateOfJob( Document todo ) throws DatastoreException {
      Application application = todo.getApplication();
      Value position = new Value( todo.createDocumentLink() );
      // after a deletion the todo is no longer found
      boolean stored = getJob( application, todo.createDocumentLink() ) != null;
      Document job = getJob( todo );
      Document before = todo.getDocumentBeforeUpdate();
      if ( before != null && before.hasValue( "Job" ) && !before.getValue( "Job" ).isNull()
            && ( job == null || !before.documentLinkValue( "Job" ).equals( job.createDocumentLink() ) ) ) {
         update( getJob( application, before.documentLinkValue( "Job" ) ), position, false );
      }
      update( job, position, stored );
   }

   private static void update( Document job, Value position, boolean listed ) throws DatastoreException {
      if ( job == null || !job.hasValue( "Todos" ) ) {
         return;
      }
      ValueList todos = job.collectionValue( "Todos" );
      // Already in the wanted state: the job is not saved.
      if ( listed == todos.contains( position ) ) {
         return;
      }
      if ( listed ) {
         todos.add( position );
      }
      else {
         todos.remove( position );
      }
      // The changed list is set back before saving the job.
      job.setValue( "Todos", todos );
      job.save();
   }
}
