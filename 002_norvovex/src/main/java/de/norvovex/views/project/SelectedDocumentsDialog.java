/*
 * Shows a dialog for copying the values of one layout tab from the current project to another
 * project, and the action command decides which tab and fields apply. For
 * MasterDataTransferToOtherProjects there is one link field that lists main projects. Any other
 * command adds a SubProject link field whose query refers to $Context.Project, the name of the
 * main field. Confirming the main field sends OnConfirm_Project, which redisplays the dialog. On
 * OK, the local Listener reads the chosen link and calls copyTabValuesToSelectedProjects. That
 * method collects the tab's field values through the layout and writes them into the chosen
 * project, or into a new project when no link was collected. The static typeOfSelectedDocuments is
 * set on each show call and read again by the listener when OK is pressed.
 */
package de.norvovex.views.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutManager;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;

import de.norvovex.pmkernel.ProjectActivity;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

/* Dialog for selecting the project the tab values of the current project are copied to */
public class SelectedDocumentsDialog {
	/**
	 * This is shared by all calls and read later inside the listener. In this class it is only
	 * ever set to "Project", so the field name and the document type are both Project.
	 */
	private static String typeOfSelectedDocuments;
	
	public static void show(View view, String actionCommand) throws Exception{
		Application application = view.getApplication();
		Document project = view.getDocument();

		typeOfSelectedDocuments = "Project"; // set default to avoid empty variable

		// Only the master-data command leaves out the SubProject field. Any other command,
		// including DetailDataTransferToOtherProjects, gets both fields.
		boolean masterData = actionCommand.equals("MasterDataTransferToOtherProjects");

		String neededProjectCategory = "Bracelet MainProject";
		String neededSubProjectCategory = "Bracelet Production";

		// query for projects on MainProjects Page
		String idqlQuery = "idql: "+typeOfSelectedDocuments+" : Project != "+"\""+project.stringValue("Project")+"\" ";
		// Together these lines select top-level main projects other than the current one. For key
		// P1 the query reads idql: Project : Project != "P1"  AND Category = "Bracelet
		// MainProject" AND ParentProject = "".
		idqlQuery += " AND Category = " + "\"" + neededProjectCategory + "\"";
		idqlQuery += " AND ParentProject = " + "\"" + "\"";

		// query for subprojects as masterProject is selected
		String idqlQuery2 = "idql: "+typeOfSelectedDocuments+" : ParentProject = $Context.Project";
		// Subprojects are children of the project chosen in the dialog, in the production
		// category, again excluding the current project by key.
		idqlQuery2 += " AND Category = " + "\"" + neededSubProjectCategory + "\"";
		idqlQuery2 += " AND Project != "+"\""+project.stringValue("Project")+"\" ";

		// selection list
		Document selectDialog = new Document(application);
		try {
			// Each field is a single document link whose choices come from its Query property. The
			// four Show properties are set to "0", and only Project documents are allowed.
			selectDialog.addValue(typeOfSelectedDocuments, new Value(Value.TYPE_DOCUMENT_LINK), false);
			selectDialog.setProperty(typeOfSelectedDocuments, "Query", new Value(idqlQuery));
			selectDialog.setProperty(typeOfSelectedDocuments, "ShowNew", new Value("0"));
			selectDialog.setProperty(typeOfSelectedDocuments, "ShowRemove", new Value("0"));
			selectDialog.setProperty(typeOfSelectedDocuments, "ShowPaste", new Value("0"));
			selectDialog.setProperty(typeOfSelectedDocuments, "ShowFind", new Value("0"));
			selectDialog.setProperty(
					typeOfSelectedDocuments,
					"AllowedDocumentType",
					typeOfSelectedDocuments
			);
			// OnConfirm turns a confirmed choice into the listener command OnConfirm_Project. Its
			// redisplay lets the SubProject query pick up the main project just chosen.
			if (!masterData) {  //if not masterData is selected onConfirm activated
				selectDialog.setProperty(
						typeOfSelectedDocuments,
						"OnConfirm",
						new Value("actionEvent:OnConfirm_Project")
				);
				/*
				repeat procedure for subprojects if masterProject is selected
				 */
				selectDialog.addValue("SubProject", new Value(Value.TYPE_DOCUMENT_LINK), false);
				selectDialog.setProperty("SubProject", "Query", new Value(idqlQuery2));
				selectDialog.setProperty("SubProject", "ShowNew", new Value("0"));
				selectDialog.setProperty("SubProject", "ShowRemove", new Value("0"));
				selectDialog.setProperty("SubProject", "ShowPaste", new Value("0"));
				selectDialog.setProperty("SubProject", "ShowFind", new Value("0"));
				selectDialog.setProperty(
						"SubProject",
						"AllowedDocumentType",
						typeOfSelectedDocuments
				);
			}
		} catch (DuplicateValueException ex) {
			// ignored
		}

		String dialogName = null;
		// The listener keeps the command and the source project from construction. It reads the
		// static type name only when an event arrives.
		class Listener implements ExtendedActionListener {
			private String actionCommand;
			private Document project;

			public Listener(
					String actionCommand,
					Document project
			) {
				this.actionCommand = actionCommand;
				this.project = project;
			}

			@Override
			public void actionPerformed(ActionEvent actionEvent) throws Exception {
				View selecDialogView = (View) actionEvent.getSource();
				Application application = selecDialogView.getApplication();
				if (actionEvent.getActionCommand().equals("OK")) {
					Document dialogData = selecDialogView.getDocument();
					// At most one link is added below, so the copy handles exactly one target
					// project or none.
					ValueList selectedDocuments = new ValueList(application); // ValueList to transfer data

					// Master data copies the BraceletDetails tab of the MainProject layout. An
					// empty choice shows an error dialog and returns with the dialog still open.
					// An OK with any command other than the two handled here does nothing and
					// leaves the dialog open.
					if (actionCommand.equals("MasterDataTransferToOtherProjects")) {
						if (!dialogData.getValue(typeOfSelectedDocuments).isNull()) {
							selectedDocuments.add(dialogData.getValue(typeOfSelectedDocuments));
							String tabName = "BraceletDetails";
							String layoutName = "MainProject";
							copyTabValuesToSelectedProjects(project, tabName, layoutName, selectedDocuments);
							application.close(selecDialogView); // close dialog after user input are entered
						} else {
							LocalizeableObject error = Phrase.mustNotBeEmpty(Loc.name("Project"));
							selecDialogView.showDialog(new ViewDialog((byte) 2, error.toString(application), null));
							return;
						}
					} else if (actionCommand.equals("DetailDataTransferToOtherProjects")) {
						// The copy runs when the dialog has no SubProject field or the field holds
						// a value. Only a SubProject field that is present but empty shows the
						// error.
						if (!dialogData.hasValue("SubProject") || !dialogData.getValue("SubProject").isNull()) {
							selectedDocuments.add(dialogData.getValue("SubProject"));
							String tabName = "BraceletDetailData";
							String layoutName = "Production";
							copyTabValuesToSelectedProjects(project, tabName, layoutName, selectedDocuments);
							application.close(selecDialogView); // close dialog after user input are entered
						} else {
							LocalizeableObject error = Phrase.mustNotBeEmpty(Loc.name("SubProject"));
							selecDialogView.showDialog(new ViewDialog((byte) 2, error.toString(application), null));
							return;
						}
					}
				} else if (actionEvent.getActionCommand().equals("OnConfirm_Project")) {
					// Confirming the main field only refreshes the dialog; it neither copies nor
					// closes.
					selecDialogView.redisplay();
				} else { // Cancel
					// Any other command, such as Cancel, closes the dialog without copying.
					application.close(selecDialogView);
				}
			}
		}
		application.show(
				new SimpleInputDialog(
						dialogName,
						selectDialog,
						new Listener(actionCommand, project)
				)
		);
	}

	/**
	 * The values are read from the source project first and then written to the targets; the
	 * source project itself is never saved here. Load and save failures are thrown on as
	 * DatastoreException or ApplicationException to the listener.
	 */
	private static void copyTabValuesToSelectedProjects(Document project, String tabName, String layoutName, ValueList selectedProjects) throws DatastoreException, ApplicationException {
		Application application = project.getApplication();
		Map<String,Value> tabValues = new HashMap<>();
		/* collect the values of the fields on the given tab of the layout, except back links */
		LayoutManager layoutManager = LayoutManager.getInstance(application);
		// The layout is resolved for the client and the project. A field counts as part of the tab
		// only if this layout places it on tabName.
		Layout projectLayout = layoutManager.get(application.getClientId(), project, layoutName);

		for (DocumentField field : project.getFields()) {
			if (projectLayout.isFieldOnTab(field.getName(), tabName)) {
				// Fields that have a BackLink property are never copied.
				if (field.getProperty("BackLink") == null) {
					tabValues.put(field.getName(), project.getValue(field.getName()));
				}
			}
		}

		// if there are selected subprojects edit these projects
		if (selectedProjects.size()>0) {
			for (int i = 0; i<selectedProjects.size(); i++) {
				// Each selected link is loaded, overwritten with every collected tab value, set to
				// passive and saved. Fields outside the tab keep their values, except Active.
				Document selectedProject = application.load(selectedProjects.get(i).documentLinkValue());
				for (String fieldName : tabValues.keySet()) {
					selectedProject.setValue(fieldName,tabValues.get(fieldName));
				}
				selectedProject.setValue("Active", ProjectActivity.PASSIVE.getName());
				selectedProject.save(true);
			}

		} else { // no subproject selected -> creation of a new one
			// create new project
		    Document newProject = application.createDocument("Project");

			// set value in newProject Document from project Document Values stored in tabValues Map
			for (String fieldName : tabValues.keySet()) {
				newProject.setValue(fieldName, tabValues.get(fieldName));
			}

		    // Besides the tab values, every field that is mandatory on the source is copied,
		    // unless it is a back link or a key. A field is mandatory when its Null property is
		    // false or it has any MinLength. A missing Null property defaults to "1". For example,
		    // a field with Null "0" and no BackLink is copied.
		    for (int fieldIndex = 0; fieldIndex < project.size(); fieldIndex++) {
				// copy mandatory fields (not nullable or with a minimum length), except back links and keys
		    	if (
		    			project.getProperty(fieldIndex, "BackLink") == null &&
						((!project.getProperty(fieldIndex, "Null", new Value("1")).booleanValue()) ||
						project.getProperty(fieldIndex, "MinLength") != null) &&
						!project.isKey(fieldIndex)) {
					newProject.setValue(fieldIndex, project.getValue(fieldIndex));
				}
			}

		    // These lines run after both copy loops, so Active and Customer override any copied
		    // values.
		    newProject.setValue("Active", ProjectActivity.PASSIVE.getName());
		    newProject.setValue("Customer", project.getValue("Customer"));

		    // category depends on the layout
			if (layoutName.equals("MainProject")) {
				newProject.setValue("Category", "Bracelet MainProject");
			} else if (layoutName.equals("Production")) {
				newProject.setValue("Category", "Bracelet Production");
			}
		    newProject.save(true);

			// Only a newly created project is opened for the user; updated existing projects are
			// not shown.
			application.show(newProject);
		}
	}
}
