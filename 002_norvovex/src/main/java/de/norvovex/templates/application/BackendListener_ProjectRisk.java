/*
 * Handles raw action commands instead of named hooks. For BeforeInsert and BeforeUpdate it
 * rebuilds a project risk's access rights through ProjectRisk, but only when a ProjectReport link
 * is set. Every other command does nothing, since the parent's actionPerformed is never called.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;

import de.norvovex.project.ProjectRisk;

import java.awt.event.ActionEvent;

/**
 * Event listeners of template <code>ProjectRisk</code>.
 */
@SuppressWarnings("unused")
public class BackendListener_ProjectRisk extends DefaultTemplateActionListener {


  public void actionPerformed( ActionEvent event ) throws Exception {

	// The event source must be the document itself, or this cast throws.
	Document projectRisk = ( Document ) event.getSource();
	Application application = projectRisk.getApplication();

    if ( event.getActionCommand().equals( "BeforeInsert" ) ) {
    	if (projectRisk.getValue( "ProjectReport" ).documentLinkValue() != null){
	    	try {
				// A DataNotFoundException is swallowed, so the handler returns normally without
				// rights, while any other datastore error goes to handleException.
				new ProjectRisk( projectRisk ).createRights( false );
			} catch ( DataNotFoundException ex ) {
				// no parent exist
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			}
    	}
    }else if ( event.getActionCommand().equals( "BeforeUpdate" ) ) {
    	// Create rights
    	if (projectRisk.getValue( "ProjectReport" ).documentLinkValue() != null){
	    	try {

				new ProjectRisk( projectRisk ).createRights( false );
			} catch ( DataNotFoundException ex ) {
				// no parent exist
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			}
    	}
    }
  }

}
