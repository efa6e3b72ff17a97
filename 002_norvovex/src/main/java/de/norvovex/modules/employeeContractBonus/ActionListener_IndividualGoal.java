/*
 * Re-saves the EmployeeContract document linked from this listener's document after that document
 * is updated or deleted. After an update, the save happens only when the updated document is the
 * one shown in the current view. After a delete, it happens whenever the link is set.
 */
package de.norvovex.modules.employeeContractBonus;

import com.cyteto.v20.J;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import java.awt.event.ActionEvent;

public class ActionListener_IndividualGoal extends DefaultTemplateActionListener {
	
	@Override
	public void afterUpdate(ActionEvent actionEvent, Document document) throws Exception {
		Document currendViewDocument = null;
		currendViewDocument = document.getApplication().getCurrentView().getDocument();
		// An empty EmployeeContract link skips the save. After an update, a document that is not
		// open in the current view also skips it.
		if (J.notNull(document.getValue("EmployeeContract")) && currendViewDocument != null && 
				currendViewDocument.equals(document)) {
			Document employeeContract = document.followLink("EmployeeContract", false);
			employeeContract.save(true, false);
		}
	}
	
	@Override
	public void afterDelete(ActionEvent actionEvent, Document document) throws Exception {
		// There is no current-view check here, so every delete of a document with a contract link
		// re-saves that contract.
		if (J.notNull(document.getValue("EmployeeContract"))) {
			Document employeeContract = document.followLink("EmployeeContract", false);
			employeeContract.save(true, false);
		}
	}
	
}
