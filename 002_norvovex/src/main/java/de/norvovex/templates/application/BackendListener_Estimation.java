package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

import de.norvovex.project.Job;

import java.awt.event.ActionEvent;

/**
 * de.norvovex.templates.application.BackendListener_Estimation
 * 
 * The class BackendListener_Estimation is an action listener of an entity
 * document. It enables you to implement small business methods applied on entity
 * documents with large business logic.
 */
@SuppressWarnings("unused") 
public class BackendListener_Estimation
	extends DefaultTemplateActionListener {


	public BackendListener_Estimation() {
	}
	
	@Override
	public void actionPerformed(ActionEvent ev) throws Exception {
		// This method is called before doing/calling any ui action, see ev moreover.
		super.actionPerformed(ev);

	}

	/* !-SYNCHRO-CUT */
	
	
	public void afterDelete(ActionEvent ev, Document doc) throws Exception {
		final Application app = doc.getApplication();
		try {
			// After deletion the linked job's workflow information is updated. Any error is logged
			// and not thrown, so the delete is never undone.
			final Document job = doc.followLink("Job", false);
			// An estimation without a job link skips the update.
			if(job != null) {
				Job.updateWorkflowInformation(job);
			}
		}
		catch (Exception e) {
			app.log(e);
		}
	}
}
