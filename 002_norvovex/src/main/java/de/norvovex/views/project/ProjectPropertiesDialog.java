/*
 * Lets the user change two boolean flags of a project, FlatProjectAccess and
 * PreventProjectPlanning, in a simple input dialog. The constructor copies the project's current
 * values into a separate data document and builds the dialog with this object as its listener.
 * getView returns that dialog for the caller to show. On OK, only the flags that differ from the
 * project are written, and then the dialog closes. If nothing differs, a warning is shown and the
 * dialog stays open. Cancel closes the dialog without writing anything.
 */
package de.norvovex.views.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.BaseException;

import de.norvovex.project.Project;

import java.awt.event.ActionEvent;

public class ProjectPropertiesDialog implements ExtendedActionListener {

	private Document project;
	private View dialogView;
	
	public ProjectPropertiesDialog(Document project) {
		this.project = project;
		Application application = project.getApplication();
		Document data = new DocumentImpl(application);
		// Both fields start with the project's stored values, so the OK comparison starts out
		// equal. A DuplicateValueException is ignored and leaves only the values added before it.
		try {
			data.addValue("PreventProjectPlanning", new Value(project.booleanValue("PreventProjectPlanning")), false);
			data.addValue("FlatProjectAccess", new Value(project.booleanValue("FlatProjectAccess")), false);
		} catch (DuplicateValueException ex) {
			// ignored
		}
		// The title is HTML: the action caption in bold, then a line break and a system caption.
		String title = "<b>"+application.getCaption("Action", "SetProjectProperties")+"</b><br>"+application.getCaption("System", "Action may take some time");
		dialogView = new SimpleInputDialog(title, data, this);
	}
	
	public View getView() {
		return dialogView;
	}
	
	@Override
	public void actionPerformed(ActionEvent actionEvent) throws Exception {
		if ( actionEvent.getActionCommand().equals("OK") ) {
			Document data = dialogView.getDocument();
			// This is true when at least one flag was changed. For example, a FlatProjectAccess
			// change from false to true with PreventProjectPlanning unchanged enters this branch.
			if (			
				!(data.booleanValue("FlatProjectAccess") == project.booleanValue("FlatProjectAccess") &&
				data.booleanValue("PreventProjectPlanning") == project.booleanValue("PreventProjectPlanning"))
			) {
				if (data.booleanValue("FlatProjectAccess") != project.booleanValue("FlatProjectAccess")) {
					try {
						Application application = project.getApplication();
						// FlatProjectAccess is set through the Project helper rather than
						// setValue. A BaseException is shown in the dialog, and the second flag is
						// still tried afterwards.
						new Project(project).setFlatProjectAccess(data.booleanValue("FlatProjectAccess"));
					} catch (BaseException ex) {
						dialogView.show(ex);
					}
				}
				if (data.booleanValue("PreventProjectPlanning") != project.booleanValue("PreventProjectPlanning")) {
					try {
						project.setValue("PreventProjectPlanning", data.booleanValue("PreventProjectPlanning"));
						// The project is saved right after the change. If saving fails, the error
						// is shown but the dialog still closes below.
						project.save(true);
					} catch (BaseException ex) {
						dialogView.show(ex);
					}
				}
				Application application = project.getApplication();
				application.close(dialogView);
			} else {
				dialogView.showWarning("Warning", "No changes made");
			}
			
		} else if (actionEvent.getActionCommand().equals("Cancel")) {
			Application application = project.getApplication();
			application.close(dialogView);
		}
	}
}
