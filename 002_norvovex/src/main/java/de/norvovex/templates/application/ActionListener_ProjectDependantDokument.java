package de.norvovex.templates.application;

import com.cyteto.v20.J;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.project.DirectProjectDependant;

import java.awt.event.ActionEvent;

/**
 * Action event listener for the document template "ProjectDependantDokument".
 */
public class ActionListener_ProjectDependantDokument extends DefaultTemplateActionListener {
	 
	/**
	 * "Before update" action. Called before the document will be
	 * updated.
	 * 
	 * @param ev Event.
	 * @param doc Document.
	 */	
	public void beforeUpdate(ActionEvent ev, Document doc) throws Exception {
            // Rights are created only for documents linked to a project; unlinked documents keep
            // their existing rights.
            if(J.notNull(doc.getValue("Project"))){
				DirectProjectDependant pd = new DirectProjectDependant(doc);
				pd.createRights(true);
        }
		
	}
	
    /**
     * "Before insert" action. Called before the document will be
     * inserted.
     * 
     * @param ev Event.
     * @param doc Document.
     */ 
    public void beforeInsert(ActionEvent ev, Document doc) throws Exception {
        // Same rule as on update, so a new document linked to a project gets its rights before it
        // is first stored.
        if(J.notNull(doc.getValue("Project"))){
			DirectProjectDependant pd = new DirectProjectDependant(doc);
			pd.createRights(true);
        }
    }
}
