/*
 * Keeps project state history entries tied to their project's rights and records a CommentHistory
 * entry for them. Before an insert, the entry gets rights derived from its linked Project. After
 * an insert, and after an update that changed Comment or DueDate, createCommentHistory copies
 * those two fields into a new CommentHistory document that links back to the entry.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;

import de.norvovex.project.ProjectStateHistory;

import java.awt.event.ActionEvent;

/**
 * <p>Controls Insert- and Update action</p>
 * 
 * */

public class ActionListener_ProjectStateHistory extends DefaultActionListener {
    
    public ActionListener_ProjectStateHistory() {}
    
    public void beforeInsert(ActionEvent e, Document doc)
        throws Exception {
    
        Application app = doc.getApplication();
        
        // Rights are set up only when a Project is linked; with no link the insert goes ahead
        // without them.
        if (doc.getValue("Project").documentLinkValue() != null) {
        
        	try {
        		// A DataNotFoundException is ignored so the insert still proceeds, while other
        		// datastore failures go to the application's exception handler.
        		new ProjectStateHistory(doc).createRights(false);
        	}
        	catch (DataNotFoundException ex) {
        	}
            catch (DatastoreException ex) {
            	app.handleException(ex);
            }
        }
    }

    
    public void afterInsert(ActionEvent e, Document doc)
        throws Exception {
    
        createCommentHistory(doc);
    }
    
    
    public void afterUpdate(ActionEvent e, Document doc)
        throws Exception {
    
        Document docBeforeUpdate = doc.getDocumentBeforeUpdate();
        
        // Without the pre-update copy there is nothing to compare against, so no history entry is
        // written.
        if (docBeforeUpdate == null) {
            return;
        }
        
        if (docBeforeUpdate.getValue("Comment").compareTo((byte) 0, doc.getValue("Comment"))
            && docBeforeUpdate.getValue("DueDate").compareTo((byte) 0, doc.getValue("DueDate")))
    
            // nothing changed.
            return;
        
        createCommentHistory(doc);
    }
    
    
    private void createCommentHistory(Document phDoc) {
        
        Application app = phDoc.getApplication();

        DocumentTemplate chTemp = app.getTemplate("CommentHistory");
        
        // If the application has no CommentHistory template, nothing is recorded.
        if (chTemp != null) {
            
            Document commentHistDoc = app.create("CommentHistory");
            commentHistDoc.setValue("ProjectStateHistory", phDoc.createDocumentLink());
            commentHistDoc.setValue("Comment", phDoc.getValue("Comment"));
            commentHistDoc.setValue("DueDate", phDoc.getValue("DueDate"));
            
            try {
                // A failed save is only logged, so the insert or update of the state history that
                // triggered it is not interrupted.
                commentHistDoc.save(true, false);
            }
            catch (Exception ex) {
                app.log(ex);
            }
        }
    }
}
