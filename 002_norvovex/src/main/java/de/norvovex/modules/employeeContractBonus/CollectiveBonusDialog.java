/*
 * Builds a dialog view where the user picks employees and enters rows of collective goals, each
 * with a target, a weighting and an achievement percent. On Apply, one weighted achievement is
 * computed from the rows. Each EmployeeContract of every selected employee then gets that
 * achievement, loses its old collective goal documents and gets freshly saved copies of the rows.
 * Each contract is saved and the dialog closes. The rows field is shared by install, addLine and
 * the listener, so install must assign it before any row is added. The session template for the
 * row type is registered first, because install already creates a row of that type.
 */
package de.norvovex.modules.employeeContractBonus;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Rows;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;

import java.awt.event.ActionEvent;

public class CollectiveBonusDialog extends View {
	
	/**
	 * Row table bound to the Bonus field. It is assigned in install and read by addLine and by the
	 * Apply handler.
	 */
	Rows rows;

	/** Constructor for CollectiveBonusDialog. */
	public CollectiveBonusDialog(Application application) {
		super(application);
		setName(application.getCaption("Menu", "CollectiveBonusDialog"));
		setCaption(application.getCaption("Menu", "CollectiveBonusDialog"));
		// Registers the row document type before install, because install creates the first row of
		// that type through addLine.
		createSessionTemplate();
		install();
		redisplay();
	}

	/** Creates a temporary session template */
	private void createSessionTemplate() {
		DocumentHelper dh = new DocumentHelper();

		// Defines the row type with the three fields listed in the Bonus column configuration.
		// GoalAchievement is a whole-number percent, so 80 means 80%.
		dh.put("DocumentType=CollectiveBonusDialogDoc");
		dh.put("FieldName=Target IsKey=0 Type=STRING Caption=Target2 Descriptive=0");
		dh.put("FieldName=Weighting2 IsKey=0 Type=FLOAT Caption=Weighting Descriptive=0");
		dh.put("FieldName=GoalAchievement IsKey=0 Type=INTEGER Unit=% Descriptive=0");

		Document document = new Document(application);
		document.setType("CollectiveBonusDialogDoc");
		document.setDatastore(application.getDatastore("Default"));

		Document template = dh.getDocument(application);

		Templates.addSessionTemplate(application, "Default",
				new DocumentBasedTemplate(template, "Default", false));
	}

	/** Builds the dialog document, its components and the action listener. */
	private void install() {
		// The dialog works on a fresh, unsaved document, and its Employees and Bonus fields are
		// added at runtime.
		Document data = new Document(application);
		setDocument(data);
		clear();

		setName(application.getCaption("Menu", "CollectiveBonusDialog"));
		setCaption(application.getCaption("Menu", "CollectiveBonusDialog"));
		setComponentSpacing(5);

		// If addValue throws DuplicateValueException, the rest of this block is skipped, including
		// the creation of rows and the first addLine.
		try {
			// Employees
			data.addValue("Employees", (byte) 7, false);
			// Employees holds links restricted to Employee documents. Only removal is enabled, so
			// entries cannot be created, copied or pasted here.
			data.setProperty("Employees", "Query", new Value("Employees"));
			data.setProperty("Employees", "ShowListTag", new Value(true));
			data.setProperty("Employees", "DefaultType", new Value("DOCUMENT_LINK"));
			data.setProperty("Employees", "AllowedDocumentType", new Value(
					"Employee"));
			data.setProperty("Employees", "ShowNew", new Value(false));
			data.setProperty("Employees", "ShowCopy", new Value(false));
			data.setProperty("Employees", "ShowCut", new Value(false));
			data.setProperty("Employees", "ShowPaste", new Value(false));
			data.setProperty("Employees", "ShowGoto", new Value(false));
			data.setProperty("Employees", "DefaultExpanded", new Value(true));
			data.setProperty("Employees", "ShowRemove", new Value(true));
			// Bonus
			data.addValue("Bonus", (byte) 7, false);
			data.setProperty("Bonus", "ShowListTag", new Value(true));
			data.setProperty("Bonus", "DefaultType", new Value("DOCUMENT_LINK"));
			data.setProperty("Bonus", "AllowedDocumentType", new Value(
					"CollectiveBonusDialogDoc"));
			data.setProperty("Bonus", "ShowNew", new Value(false));
			data.setProperty("Bonus", "ShowCopy", new Value(false));
			data.setProperty("Bonus", "ShowCut", new Value(false));
			data.setProperty("Bonus", "ShowPaste", new Value(false));
			data.setProperty("Bonus", "ShowGoto", new Value(false));
			data.setProperty("Bonus", "DefaultExpanded", new Value(true));
			data.setProperty("Bonus", "ShowRemove", new Value(false));
			// Columns appear in this order and must name fields of the row template.
			data.setProperty("Bonus", "ColumnConfig", new Value(
					"Target, Weighting2, GoalAchievement"));
			// rows is created after the Bonus field exists, and the addLine that follows gives the
			// dialog one empty row to start with.
			rows = new Rows(this.getRef(), "Bonus", application.gui5());
			addLine(data);
		} catch (DuplicateValueException ex) {
			// ignored
		}

		// Rows start at 1 and advance after each field, giving: 1 Employees label, 2 Employees
		// list, 3 CollectiveGoals label, 4 Bonus table, 5 both buttons.
		int row = 1;
		// Each component spans one grid column in the gui5 layout and two otherwise.
		int width = application.gui5() ? 1 : 2;

		// Employees
		ViewComponent c = createViewComponent((byte) 1, "Employees_Label", 0,
				row, width, 1);
		((LabelComponent) c).setCaption(application.getCaption("Document", "Employees"));
		row++;
		c = createViewComponent((byte) 3, "Employees", 0, row, width, 1);
		row++;

		// CollectiveGoals
		c = createViewComponent((byte) 1, "CollectiveGoals", 0, row, width, 1);
		((LabelComponent) c).setCaption(application.getCaption("Document", "CollectiveGoals"));
		row++;
		c = createViewComponent((byte) 3, "Bonus", 0, row, width, 1);
		row++;

		// Apply
		c = createViewComponent((byte) 2, "Button_Apply", 0, row, width, 1);
		((LabelComponent) c).setCaption(application.getCaption("Application", "Apply"));
		((ButtonComponent) c).setOnAction("actionEvent:Apply");
		
		// Placed in the column after Apply in the same row, so both buttons sit side by side.
		c = createViewComponent((byte) 2, "Button_New_Line", width, row, width, 1);
		
		((LabelComponent) c).setCaption(application.getCaption("Application", "New_Line"));
		((ButtonComponent) c).setOnAction("actionEvent:New_Line");

		// Dispatches on the command strings set on the two buttons through their actionEvent:
		// prefixes.
		setActionListener(new ExtendedActionListener() {

			public void actionPerformed(ActionEvent e) throws Exception {
				View view = (View) e.getSource();
				Application application = view.getApplication();
				Document data = view.getDocument();
				// Apply writes to the contracts and then closes the view.
				if (e.getActionCommand().equals("Apply")) {
					ValueList employees = data.collectionValue("Employees");

					setContractCollectiveAchievements(application, employees);

					application.close(view);
				} else if (e.getActionCommand().equals("New_Line")) {
					// Appends an empty row and redisplays so the new row shows up in the table.
					addLine(data);
					view.redisplay();
				}
			}

			private void setContractCollectiveAchievements(
					Application application, ValueList employees) {
				// The achievement is computed once from the dialog rows and comes back in percent.
				// For example, weightings 0.6 at 80 and 0.4 at 50 give (0.48 + 0.2) × 100 = 68.
				double achievement = EmployeeContractBonus.achievementCalculation(application, rows);
				for (Value employeesLinkValue : employees) {
					// Each selected employee link is matched against the Employee field of
					// EmployeeContract. An employee with several contracts updates all of them,
					// and one with none updates nothing.
					Query query = Query.create(false, "EmployeeContract");
					query.addQueryExpression(new QueryExpression("Employee",
							(byte) 0, new Value(
									employeesLinkValue)));
					CollectionDocument result = application
							.performQuery(query);

					for (Document employeeContract : result) {
						employeeContract.setValue("CollectiveAchievement2",
								achievement);
						// New goal documents are built for each contract, so no two contracts
						// share goal records. They are saved before the contract's old goals are
						// deleted.
						ValueList collectiveGoals = createCollectiveGoals(
								application, rows);
						deleteCollectiveGoals(application, employeeContract);
						employeeContract.setValue("CollectiveGoals",
								collectiveGoals);
						// A failed save is logged and the loop moves on to the next contract.
						try {
							employeeContract.save(true, false);
						} catch (DatastoreException e) {
							application.log(e);
						} catch (ApplicationException e) {
							application.log(e);
						}
					}
				}

			}

			// Loads and deletes each linked goal document. A failure on one goal is logged and the
			// loop continues with the rest.
			private void deleteCollectiveGoals(Application application,
					Document employeeContract) {
				ValueList collectiveGoals = employeeContract
						.collectionValue("CollectiveGoals");
				// A null or empty list leaves the field unchanged.
				if (collectiveGoals != null && collectiveGoals.size() != 0) {
					for (int i = 0; i < collectiveGoals.size(); i++) {

						try {
							Document document = application
									.load(collectiveGoals.get(i)
											.documentLinkValue());
							document.delete(true, true, "Shredder");
						} catch (DataNotFoundException e) {
							application.log(e);
						} catch (AccessException e) {
							application.log(e);
						} catch (DatastoreException e) {
							application.log(e);
						} catch (ApplicationException e) {
							application.log(e);
						}
					}
					// Resets the field to an empty collection, dropping every link, including
					// links to goals whose delete failed.
					employeeContract.setValue("CollectiveGoals", new Value(
							(byte) 7));

				}

			}

			// Copies each row's three fields into a new IndividualGoal document, saves it and
			// collects a link to it. Rows whose save fails are logged and left out, so the list
			// can be shorter than the rows.
			private ValueList createCollectiveGoals(Application application,
					Rows rows) {
				ValueList collectiveGoals = new ValueList();
				if (rows != null && rows.size() != 0) {
					for (int i = 0; i < rows.size(); i++) {
						Document rowsDoc = rows.getDocument(i);
						Document collectiveGoalDoc = application
								.create("IndividualGoal");

						collectiveGoalDoc.setValue("Target",
								rowsDoc.getValue("Target"));
						collectiveGoalDoc.setValue("Weighting2",
								rowsDoc.getValue("Weighting2"));
						collectiveGoalDoc.setValue("GoalAchievement",
								rowsDoc.getValue("GoalAchievement"));
						try {
							collectiveGoalDoc.save(true, false);
							collectiveGoals.add(collectiveGoalDoc
									.createDocumentLink());
						} catch (DatastoreException e) {
							application.log(e);
						} catch (ApplicationException e) {
							application.log(e);
						}

					}
				}
				return collectiveGoals;
			}

		});
	}

	/**
	 * Appends a new row document and writes the whole row list back into Bonus, keeping the
	 * document and the table in step. rows must already be assigned.
	 */
	private void addLine(Document dialogDoc) {
		Document collectiveBonusDialogDoc = application
				.create("CollectiveBonusDialogDoc");
		rows.addRow(collectiveBonusDialogDoc);
		dialogDoc.set("Bonus", rows.getList());
	}

}
