/*
 * Rebuilds the document's project-dependent rights with DirectProjectDependant.createRights(true)
 * before every insert and every update, and again when the Project field changes.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.project.DirectProjectDependant;

import java.awt.event.ActionEvent;

/**
 * <p>
 * Listener for tooling calculations; keeps the project-dependent rights up to date.</p>
 */
public class BackendListener_ToolingCalculation extends DefaultTemplateActionListener {
    
    public void beforeUpdate( ActionEvent actionEvent, Document document ) throws Exception {
        
        // A fresh DirectProjectDependant wraps the document on each call, and nothing is kept
        // between events.
        DirectProjectDependant dep = 
                new DirectProjectDependant( document );
        
        dep.createRights( true );
    }
    
    public void beforeInsert( ActionEvent actionEvent, Document document ) throws Exception {
        
        DirectProjectDependant dep = 
                new DirectProjectDependant( document );
        
        dep.createRights( true );
    }
    
    public void onChange_Project( ActionEvent actionEvent, Document document ) throws Exception {
        
        // When getState() returns 0 a Project change does nothing here; the insert and update
        // hooks still rebuild the rights when the document is written.
        if ( document.getState() != 0 ) {
            DirectProjectDependant dep = 
                    new DirectProjectDependant( document );

            dep.createRights( true );
        }
    }
}
