/*
 * Rebuilds the invoice's project-dependent rights with DirectProjectDependant.createRights(true)
 * before each update. Only the update hook is overridden here, so inserts and Project changes
 * trigger nothing from this class.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.project.DirectProjectDependant;

import java.awt.event.ActionEvent;

/**
 * <p>
 * Listener for tooling invoices; keeps the project-dependent rights up to date.</p>
 */
public class BackendListener_ToolingInvoice extends DefaultTemplateActionListener {
    
    public void beforeUpdate( ActionEvent actionEvent, Document document ) throws Exception {
        
        DirectProjectDependant dep = 
                new DirectProjectDependant( document );
        
        dep.createRights( true );
    }
}
