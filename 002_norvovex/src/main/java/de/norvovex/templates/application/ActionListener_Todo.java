package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import de.norvovex.modules.appointments.TodoUtilities;
import de.norvovex.project.ToDo;

import java.awt.event.ActionEvent;

public class ActionListener_Todo 
		extends DefaultActionListener {

	
	public void afterCreate( ActionEvent e, Document document )
			throws Exception {

	}

	public void afterInsert( ActionEvent e, Document document )
			throws Exception {
		
		// Stati bei den Job-Positionen korrigieren: 
		TodoUtilities.updateTodoStateOfJob( document );
		
	}
	
	

	public void beforeInsert( ActionEvent e, Document document ) 
			throws Exception {
		
		Application app = document.getApplication();
		
		if( document.getValue( "Job" ).documentLinkValue() != null ) {
			
			try {
			
				ToDo todo = new ToDo( document );
				todo.createRights( false );
			
			} catch( DataNotFoundException ex ) {
			} catch( DatastoreException ex ) {
				app.log( ex );
			} // try catch
			
		}
		
	}

	public void beforeUpdate( ActionEvent e, Document document ) 
			throws Exception {
		
		Application app = document.getApplication();
		
		if( document.getValue( "Job" ).documentLinkValue() != null ) {
			
			try {

				ToDo todo = new ToDo( document );
				todo.createRights( false );

			} catch( DataNotFoundException ex ) {
			} catch( DatastoreException ex ) {
				app.log( ex );
			} // try catch
			
		}
		
	}
	
	
	public void afterUpdate( ActionEvent e, Document document )
			throws Exception {
		
		// Stati bei den Job-Positionen korrigieren: 
		TodoUtilities.updateTodoStateOfJob( document );
		
	}
	
	

	public void afterDelete( ActionEvent e, Document document ) 
			throws Exception {
		
		// Status bei Job aktualisieren: 
		TodoUtilities.updateTodoStateOfJob( document );
		
	}

	
	
	public void onChange_Job( ActionEvent e, Document doc ) 
			throws Exception {
		
		Application app = doc.getApplication();
		
		Document jobDoc = TodoUtilities.getJob( doc );
		
		if( jobDoc != null ) {
			
			// An existing date is kept, and only an empty one takes the job's EndDatePlanning.
			if( doc.getValue( "Date" ).isNull() ) {
				doc.setValue( "Date", jobDoc.getValue( "EndDatePlanning" ) ); // Termin setzen bei leerem Termin
			} // if
		
			DocumentLink link2Project = jobDoc.documentLinkValue( "Project" );
			if( link2Project != null ) {

				// A separate link with access control turned off is used to load the project, so
				// Customer and Contact are copied from it.
				link2Project = new DocumentLink( link2Project ); 
				link2Project.setAccessControl( false );

				Document project =  app.getDocument( link2Project );
				if( project != null ) {
					doc.setValue( "Customer", project.getValue( "Customer" ) );
					doc.setValue( "Contact", project.getValue( "Contact" ) );
				} // if

			} // if
			
		} // if
		
	}
	
	
	/**
	 * Der Projekt-Manager als Bearbeiten des Todo-Dokuments vorbelegen
	 */
	public void onChange_Project( ActionEvent e, Document doc ) 
			throws Exception {
				
		Document projectDoc = doc.followLink( "Project", false );
		
		if( projectDoc != null 
				&& projectDoc.hasValue( "ProjectManagers" ) 
				&& projectDoc.collectionValue( "ProjectManagers" ).size() > 0 ) {
			
			// The first entry in ProjectManagers becomes the Employee. Example: managers [M1, M2]
			// gives M1.
			doc.setValue( "Employee", projectDoc.collectionValue( "ProjectManagers" ).get( 0 ) );
			
		} // if
		
	}
	
	
	
}
