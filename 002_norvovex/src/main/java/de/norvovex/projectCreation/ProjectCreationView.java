/*
 * Runs a multi-step wizard that builds a project structure from a stored template or from an
 * uploaded .csv or .mpp file, then saves it. An integer state from STATE_SELECT to STATE_FINAL
 * decides which screen install builds. Each button handler moves state by one (or two) and calls
 * install again, and skipSteps jumps over the variable and occupation screens when they do not
 * apply. The loaded structure lives in projectCreator, which every step reads and edits, while the
 * view's document holds only the current screen's input fields and is emptied on each rebuild.
 * Employee capacities and suitable-employee lists are cached in maps across rebuilds, and the jobs
 * screen names its fields '<jobId>_suffix', a pattern the listeners, getDropDownOptions and
 * setFieldValue depend on.
 */
package de.norvovex.projectCreation;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.SimpleUploadDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.tabs.AllTab;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.entity.adapter.snapshot.EmployeeSnapshotImpl;
import de.norvovex.entity.entities.EmployeeSnapshot;
import de.norvovex.modules.hoai.HOAIModule;
import de.norvovex.modules.msproject.MSProject;
import de.norvovex.modules.msproject.MppImport;
import de.norvovex.modules.msproject.Records;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.DocumentBasedEntity;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.info.WorkLoadInfo;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.projectCreation.access.CalculationOptionAccess;
import de.norvovex.projectCreation.access.ImportOptionAccess;
import de.norvovex.projectPlanning.CalculationProtocol;
import de.norvovex.projectPlanning.GanttDialog;
import de.norvovex.projectPlanning.config.DocumentBasedConfiguration;
import de.norvovex.projectPlanning.gui5.WorkloadDropDownOptions;
import de.norvovex.projectPlanning.gui5.WorkloadProvider;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.ProjectTemplate;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Projektanlegen View
 * 
 */
public class ProjectCreationView extends BorderView {

	// ~ Instance fields
	// --------------------------------------------------------

	private ProjectCreator projectCreator;

	/**
	 * Holds the top-project document while the creator's top ProjectLet points at a chosen
	 * parent's document. The parameter listener and the Back handlers of the variable and
	 * occupation screens put it back with setDocument. It stays null until another parent project
	 * is picked on the parameter screen.
	 */
	private Document originalDocument = null;

	/**
	 * Current step, one of the STATE_ constants. Handlers change it by one (selectTemplate by
	 * two), load() steps it back one on failure, and skipSteps may move it further before install
	 * builds the screen.
	 */
	private int state; // 0 select, 1 load or upload (upload only with

	// MSProjects), 2 paraminput, 3 varinput, 4
	// Occupations, 5 Jobs, 6 final
	public static final int STATE_SELECT = 0;

	public static final int STATE_FILE = 1;

	public static final int STATE_PARAMETER = 2;

	public static final int STATE_VARIABLES = 3;

	public static final int STATE_OCCUPATIONS = 4;

	public static final int STATE_JOBS = 5;

	public static final int STATE_FINAL = 6;

	/**
	 * Passing this creator starts the wizard at the selection screen instead of the file step.
	 * TEMPLATE and MS_PROJECT pick the matching branch in load().
	 */
	public static final byte UNDEFINED = -1;

	public static final byte TEMPLATE = 0;

	public static final byte MS_PROJECT = 1;

	/**
	 * Jobs per paged tab on the jobs screen. With 12 jobs the tab captions read 1 - 5, 6 - 10 and
	 * 11 - 12, and an All tab always follows.
	 */
	public static final int MAX_ELEMENTS_ON_TAB = 5;

	public final static LocalizedString CAPTION_TEMPLATE = new LocalizedString(
			"ProjectCreator", "Template");

	public final static LocalizedString CAPTION_MSPROJECT = new LocalizedString(
			"ProjectCreator", "MSProject");

	/**
	 * Template, Microsoftproject..
	 */
	private byte creator = TEMPLATE;

	/**
	 * Filename
	 */
	private String templateFilename;

	/**
	 * projectile
	 */
	private Projectile projectile;

	/**
	 * show all employees for jobs
	 */
	private boolean allEmployees = false;

	/**
	 * preselect employees (jobs are assigned automatically according to their
	 * capacity)
	 */
	private boolean preselect = false;

	/**
	 * Get an information about the capacity of the employees
	 */
	private boolean showCapacity = false;

	/**
	 * Set by installFinal once the result is shown; install then closes this view instead of
	 * redisplaying it.
	 */
	private boolean complete = false;

	/**
	 * While true, install builds only the separate move dialog. Its Move and Abort handlers clear
	 * the flag before rebuilding.
	 */
	private boolean move = false;

	/**
	 * Decides whether the parameter screen offers the Move button. It is false when a template is
	 * chosen and true when MS_PROJECT is; continueProjectCreation sets it from its caller.
	 */
	private boolean showMoveButton = false;

	/**
	 * Employee capacities.
	 */
	private Map<DocumentLink, Employee.EmployeeCapacity> employeeCapacities = new HashMap<DocumentLink, Employee.EmployeeCapacity>();

	/**
	 * Employees by occupation.
	 */
	private Map<DocumentLink, CollectionDocument> occupationEmployeeMap = new HashMap<DocumentLink, CollectionDocument>();

	/**
	 * Employees preselected before.
	 */
	private Map<String, ValueList> presetEmployees = new HashMap<String, ValueList>();

	/**
	 * Uploaded file
	 */
	private File uploadedFile = null;

	/**
	 * Was there an failed?
	 */
	private Exception failed = null;

	/**
	 * Preselected Jobs Tab
	 */
	private int installJobsTab = -1;

	/**
	 * Icon base names; installSelect appends the size and color suffix to form each button image
	 * name.
	 */
	public final static String ICON_TEMPLATE = "projecttemplate";

	public final static String ICON_MSPROJECT = "importproject";

	/**
	 * Configuration
	 */
	private ProjectCreationConfig projectCreationConfig;

	/**
	 * Templatenames
	 */
	private String[] templateNames;

	/**
	 * Context - show this ProjectCreationView from a Customer (and the create
	 * the project there)
	 */
	private Document context = null;

	/** The project the created structure goes below (null: a new top project). */
	protected DocumentLink parentProject = null;

	/**
	 * Listener used by the file step. The selection step installs a fresh helper of its own.
	 */
	private ActionListenerHelper actionListenerHelper = new ActionListenerHelper(
			this);

	/**
	 * Maps each occupation-screen action to the caption key of its button. getActionFromName reads
	 * it backwards, so a configured preset employee filter naming one of these caption keys picks
	 * the matching action.
	 */
	private Map<String, String> actionNames = new HashMap<String, String>();

	// ~ Constructors
	// -----------------------------------------------------------

	public ProjectCreationView(Application application,
			ProjectCreationConfig projectCreationConfig, byte creator)
			throws NullPointerException {
		// Passes null as import choices, so installSelect offers every option the ACL enables.
		this(application, projectCreationConfig, creator, null);
	}

	public ProjectCreationView(Application application,
			ProjectCreationConfig projectCreationConfig, byte creator,
			List<String> importChoices) throws NullPointerException {

		super(application, new Gui5Ref("ProjectCreationView"));
		// These caption keys are also the values a preset employee filter is matched against in
		// skipOccupations, so renaming one changes which configuration values work.
		actionNames.put("Next", "Next Step with capacity and Preselection");
		actionNames.put("Next2", "Next Step with Capacity");
		actionNames.put("Next3", "Next Step without Capacity");
		actionNames.put("Next4", "All Employees");
		this.projectCreationConfig = projectCreationConfig;
		// Looked up once; the parameter and jobs steps read customizations, currencies and the
		// standard calendar through it.
		projectile = application
				.getComponentOfType(Projectile.class);
		// Setup Application caption & icon
		setCaption(application.getCaption("Application", "ProjectCreator"));
		setIcon("magicwand");
		setType("custom");

		// Without a fixed creator the wizard starts at the selection screen. With one it goes
		// straight to the file step, and only a non-template creator gets the Move button.
		if (creator == UNDEFINED) {
			state = STATE_SELECT;
		} else {
			state = STATE_FILE;
			this.creator = creator;
			showMoveButton = creator != TEMPLATE;
		}
		setComponentSpacing(2);

		// The first screen is built during construction, so for MS_PROJECT the upload dialog is
		// already opened here. reopen is false because the view has not been shown yet.
		install(true, importChoices, false);
	}

	private void install(boolean forward, boolean reopen) {
		install(forward, null, reopen);
	}

	public static void showView(Application application, int creator)
			throws NullPointerException {
		View view = new ProjectCreationView(
				application,
				application
						.getComponentOfType(ProjectCreationConfig.class),
				(byte) creator);
		// For MS_PROJECT the file step already opened its upload dialog while the view was being
		// built, so only other creators show the wizard here.
		if (creator != MS_PROJECT)
			application.show(view);
	}

	/**
	 * Rebuild the view for the current step.
	 */
	private void install(boolean forward, List<String> importChoices,
			boolean reopen) {
		// Rebuilds the whole screen for the current state: drop the template and components, empty
		// the document, let skipSteps adjust state, then build the step and its help label.
		Document document = getDocument();
		setSupportGui4(true);
		// The move dialog is a separate view on the same document, so nothing is cleared while it
		// is open.
		if (move) {
			installMove();
		} else {
			// clear old stuff
			document.setTemplate(null);
			clear();
			// Removing index 0 until the document is empty drops every field the previous step
			// added. Names such as Template or <jobId>_time can then be added again without
			// raising DuplicateValueException.
			while (document.size() > 0) {
				document.removeValue(0);
			}

			// Runs after clearing and before the switch, so the screen built is the state after
			// skipping. For example, moving forward from the parameter step of a template without
			// variables lands on STATE_OCCUPATIONS, or on STATE_JOBS if a preset employee filter
			// applies and validity passes.
			skipSteps(forward);

			// install stuff
			switch (state) {
			case STATE_SELECT:
				installSelect(importChoices, reopen);
				break;
			case STATE_FILE:
				installFileSelect();
				break;
			case STATE_PARAMETER:
				installParameter();
				break;
			case STATE_VARIABLES:
				// Only template creators have variables; for other creators skipVariables has
				// already moved past this state.
				if (projectCreator instanceof ProjectTemplatesCreator)
					installVariableInput();
				break;
			case STATE_OCCUPATIONS:
				installOccupations();
				break;
			case STATE_JOBS:
				installJobs();
				break;
			case STATE_FINAL:
				installFinal();
				break;
			default:
				break;
			}
			// The help caption key is per step: state 2 asks for 'ProjectCreator HelpPage step
			// 3/6'. The jobs screen adds its own label to every tab instead.
			if (state != STATE_JOBS) {
				ViewComponent component = createViewComponent(
						(byte) 1, "help", 0, 0, 4, 1);

				((LabelComponent) component)
						.setCaption(application.getCaption("ProjectCreator",
								"ProjectCreator HelpPage step " + (state + 1)
										+ "/6"));
				((LocalizeableComponent) component).setAutoTranslate(false);
				install(component);
			}
		}

		// complete is set by installFinal, which ran in the switch above, so the final step closes
		// the wizard right after showing its result.
		if (complete) {
			application.close(this);
		} else {

			// In gui5 the screen is pushed only when reopen is set. The current reply closes the
			// old reference, the cached JSON is dropped, and the view is shown afresh. The old GUI
			// just redisplays.
			if (application.gui5()) {
				if (reopen) {
					Reply reply = ((Gui5Application) application)
							.getCurrentTransaction();
					reply.close(getRef());
					setGui5Json(null);
					application.show(this);
					redisplay();
				}
			} else {
				redisplay();
			}
		}

	}

	/**
	 * Import Options available?
	 */
	private void installSelect(List<String> importChoices, boolean reopen) {
		// Makes two passes over the configured options. The first counts those that are
		// ACL-enabled and contained in importChoices (null means all), so the second pass can skip
		// the screen when exactly one remains.
		ValueList importOptions = projectCreationConfig.getImportOptions();

		int enabledOptions = 0;
		for (int i = 0; i < importOptions.size(); i++) {
			String option = importOptions.get(i).stringValue();
			if (isEnabled(option)) {
				boolean optionRelevant = true;
				if (importChoices != null) {
					if (!importChoices.contains(option)) {
						optionRelevant = false;
					}
				}
				if (optionRelevant) {
					enabledOptions++;
				}
			}
		}

		Geometry g = new Geometry(1, 1, 0, 2);
		addSpace(g);
		g = g.newLine();

		TableComponent buttonsTable = addTable("ButtonsTable", g);
		buttonsTable.setComponentPadding(3);

		Geometry gb = new Geometry();

		for (int i = 0; i < importOptions.size(); i++) {

			String option = importOptions.get(i).stringValue();

			boolean optionRelevant = true;
			if (importChoices != null) {
				if (!importChoices.contains(option)) {
					optionRelevant = false;
				}
			}

			if (isEnabled(option) && optionRelevant) {

				// With a single option, state is advanced and install re-entered right here, and
				// return stops the rest of the button building. reopen is passed through because
				// this can run from the constructor.
				if (option.equals("Template")) {

					if (enabledOptions == 1) {
						// Single option - no need to bother the user
						state++;
						creator = TEMPLATE;
						showMoveButton = false;
						install(true, reopen);
						return;
					}

					addButton(gb, CAPTION_TEMPLATE.toString(application),
							ICON_TEMPLATE + "_b1_lightgray_32.gif",
							CAPTION_TEMPLATE.toString(application),
							"actionEvent:SelectTemplate", buttonsTable);
					gb = gb.newLine();

					// create a folder selector- get some files on a directory,
					// find a template-file
					templateNames = findTemplates();

					// Template names are kept in a field because the per-template buttons carry
					// only an index, which selectTemplate resolves against this same array.
					if (templateNames != null && templateNames.length > 0) {

						TableComponent templatesTable = addTable(
								"TemplatesTable", gb, buttonsTable);
						templatesTable.setComponentPadding(2);

						gb = gb.newLine();

						Geometry gt = new Geometry();

						ViewComponent c = addSpace(gt, templatesTable);
						c.setWidth("30");
						gt = gt.next();

						c = addLabel(
								gt,
								application.getCaption("ProjectCreator",
										"Available templates") + ":",
								templatesTable);

						gt = gt.lf();

						// Sorting in place happens before the buttons are numbered, so index f in
						// 'SelectTemplate_' plus f matches templateNames[f] when the button is
						// pressed.
						Arrays.sort(templateNames, String.CASE_INSENSITIVE_ORDER);

						for (int f = 0; f < templateNames.length; f++) {

							String fileName = templateNames[f];
							// The button shows ProjectTemplate's display name, while the array
							// keeps the file name that load() needs.
							fileName = ProjectTemplate.getTemplateName(
									application, fileName);
							ButtonComponent button = addButton(gt, fileName,
									null, null,
									"actionEvent:SelectTemplate_"
											+ NumberUtils.formatInt(f),
									templatesTable);
							button.setShowButtonAsText(true);

							gt = gt.lf();
						}

						addSpace(gb, buttonsTable);
						gb = gb.newLine();
					}

				} else if (option.equals("MSProject")) {

					// A single MS_PROJECT option goes straight to the file step with the Move
					// button enabled.
					if (enabledOptions == 1) {

						// Single option - no need to bother the user
						state++;
						creator = MS_PROJECT;
						showMoveButton = true;
						install(true, reopen);
						return;
					}

					addButton(gb, CAPTION_MSPROJECT.toString(application),
							ICON_MSPROJECT + "_b1_lightgray_32.gif",
							CAPTION_MSPROJECT.toString(application),
							"actionEvent:SelectMSProject", buttonsTable);
					gb = gb.newLine();

				} else if (option.equals("Manual")) {

					// A single Manual option bypasses the wizard. It opens a new Project document
					// and closes this view; no context values are copied on this path.
					if (enabledOptions == 1) {

						// Single option - no need to bother the user
						state++;
						try {
							application.showDocument(application
									.createDocument("Project"));
							application.close(this);
						} catch (ApplicationException ex) {
							showDialog(new ViewDialog((byte) 2,
									application.getCaption("Error",
											"Could not create Project-Document"),
									null));
							application.log(ex);
						}
						return;
					}

					String caption = application.getCaption("ProjectCreator",
							"Manual Project Creation");
					addButton(gb, caption, "new_b1_lightgray_32.gif", caption,
							"actionEvent:SelectManual", buttonsTable);
					gb = gb.newLine();
				} else {

					// Options not known by name still get a button, with the action SelectNone.
					String caption = application.getCaption("Undefined");
					addButton(gb, caption, "project_b1_lightgray_32.gif",
							caption, "actionEvent:SelectNone", buttonsTable);

					gb = gb.newLine();
				}
			}
		}

		// The selection actions match the public handlers by name, such as SelectTemplate for
		// selectTemplate and SelectMSProject for selectMSProject.
		setActionListener(new ActionListenerHelper(this));
	}

	/**
	 * Load a specific template.
	 */
	public void selectTemplate(ActionEvent actionEvent, View view) {
		// Generic template button: it moves to the file step, where the template is picked from a
		// combo box.
		state++;
		creator = TEMPLATE;
		showMoveButton = false;
		install(true, true);
	}

	public void selectTemplate(ActionEvent actionEvent, View view,
			String templateIndexName) {
		// The string argument is the index from the button's action, so 2 picks the third name of
		// the sorted templateNames.
		int templateIndex = Value.toInt(templateIndexName);
		templateFilename = templateNames[templateIndex];

		// A name without the extension gets it appended, so 'Office' becomes
		// 'Office.projectTemplate' before load() resolves it.
		if (!templateFilename.endsWith(".projectTemplate"))
			templateFilename = templateFilename + ".projectTemplate";

		creator = TEMPLATE;
		showMoveButton = false;
		// Jumps two states, from selection past the file step straight to the parameter step,
		// because the template is already chosen. If load() fails it steps back one, so the file
		// step is shown instead.
		state = state + 2;
		load();

		install(true, true);
	}

	/**
	 * MSProject
	 */
	public void selectMSProject(ActionEvent actionEvent, View view) {
		state++;
		creator = MS_PROJECT;
		showMoveButton = true;
		install(true, true);
	}

	/**
	 * Manual
	 */
	public void selectManual(ActionEvent actionEvent, View view)
			throws ApplicationException {
		// Closes the wizard first, then opens a fresh Project document, prefilled only when a
		// context is set.
		application.close(view);

		Document d = application.createDocument("Project");

		// A Customer context sets Customer, and CustomerAltern when present, marks the project
		// External and empties Contact. A Contact context takes over its Customer and sets itself
		// as Contact.
		if (context != null) {
			if (context.getType().equals("Customer")) {
				d.setValue("Customer", new Value(context.createDocumentLink()));
				d.setValue("Contact", new Value(Value.TYPE_DOCUMENT_LINK));
				d.setValue("External", new Value(true));
				if (d.hasValue("CustomerAltern"))
					d.setValue("CustomerAltern", new Value(context
							.createDocumentLink()));
			}

			if (context.getType().equals("Contact")) {
				d.setValue("Customer", context.getValue("Customer"));
				if (d.hasValue("CustomerAltern"))
					d.setValue("CustomerAltern", context.getValue("Customer"));
				d.setValue("Contact", new Value(context.createDocumentLink()));
			}
			// Only with a context: when the Number field's NewAutoNumberAfterProjectCreator
			// property is true, a number is drawn here. Numbering failures are only logged and the
			// document still opens.
			if (d.getProperty("Number",
					"NewAutoNumberAfterProjectCreator", new Value(false)).booleanValue()) {
				try {
					d.autoNumber("Number");
				} catch (DatastoreException e) {
					application.log(e);
				} catch (NumberExceededException e) {
					application.log(e);
				} catch (AutoNumberException e) {
					application.log(e);
				}
			}

		}

		application.showDocument(d);
	}

	/**
	 * Select Template-name
	 */
	private void installFileSelect() {

		Document document = getDocument();

		// The file step uses the shared helper, so the OnConfirm action of the Template combo
		// reaches onConfirmTemplateSelection and the upload buttons reach the upload handlers.
		setActionListener(actionListenerHelper);

		// The import format comes from the MSProject configuration: csv unless
		// MSProjectImportOption is set to MPP.
		if (creator == MS_PROJECT) {
			boolean csvImport = true;
			boolean mppImport = false;
			MSProject msProject = new MSProject(application);
	
			if (msProject != null && msProject.getConfig() != null && msProject.getConfig().getDocument() != null && msProject.getConfig().getDocument().hasValue("MSProjectImportOption")) {
				if (!msProject.getConfig().getDocument().getValue("MSProjectImportOption").isNull() && msProject.getConfig().getDocument().stringValue("MSProjectImportOption").equals("MPP")) {
					csvImport = false;
					mppImport = true;
				}
			}
			
			if(csvImport) {
				// Upload MS Project export
				String caption = application.getCaption("Application",
						"Import MS Project data file");

				Geometry geometry = new Geometry(1, 1, 0, 3);
				ViewComponent csvComponent = addButton(geometry, caption, null, null,
						"actionEvent:UploadMsProject");
				((ButtonComponent) csvComponent).setShowButtonAsText(true);
				
				// Besides adding a button that can reopen it, the upload dialog is opened right
				// away.
				uploadMsProject();
			} else if(mppImport) {
				String caption = new LocalizedString("Application",
						"Import MS Project MPP data file")
						.toString(application);

				Geometry geometry = new Geometry(1, 1, 0, 4);
				ViewComponent mppComponent = addButton(geometry, caption, null, null,
						"actionEvent:UploadMsProjectMPP");
				((ButtonComponent) mppComponent).setShowButtonAsText(true);

				uploadMsProjectMPP();
			}
		} else {
			// A null result means no template directory is configured or listing failed. The user
			// is told, and state steps back to the selection step.
			String[] file = findTemplates();

			if (file == null) {
				showDialog(new ViewDialog((byte) 2,
						application.getCaption("ProjectCreator",
								"unable to find import directory"), null));

				state--;
				return;
			}

			// The combo collection is refilled on each visit so it lists the current directory
			// contents.
			CollectionManager cm = application.getCollectionManager();
			// hier eine combo sammlung die die dateien aus dem directory zeigt
			ValueList filenames = cm
					.getCollection("ProjectCreator_Files");
			filenames.clear();

			for (int i = 0; i < file.length; i++) {
				try {
					filenames.add(new Value(file[i]));
				} catch (Exception ex) {
				}
			}

			// remove all values, because it is possible to begin the
			// ProjectCreator in different steps!
			while (document.size() > 0)
				document.removeValue(0);

			// Template starts with the previously chosen templateFilename, or null on a first
			// visit.
			try {
				document.addValue("Template",
						new Value(templateFilename), false);
			} catch (Exception ex) {
			}

			// wenn fertig propagate & go to next
			document.setProperty("Template", "OnConfirm",
					"actionEvent:OnConfirmTemplateSelection");
			// Confirming the combo fires OnConfirmTemplateSelection. The Collection property binds
			// the combo to the names filled in above.
			document.setProperty("Template", "Collection",
					"ProjectCreator_Files");
			install((byte) 0, false, 1, false);
			setType("custom");
			setWarnUnsavedData(false);
		}

	}

	/**
	 * Return all template-filenames in the configured directory.
	 */
	private String[] findTemplates() {
		// A blank configured directory yields null, which callers treat as having no templates.
		String directory = projectCreationConfig.getTemplateDirectory();
		if (directory == null || directory.trim().length() == 0) {
			return null;
		}
		directory = Fullname.fullname(directory);
		if (!directory.endsWith(File.separator)) {
			directory = directory + File.separator;
		}

		String[] file = null;
		
		try {
			// Listing goes through ProjectTemplate.templateHandling with the pattern '*'. IO and
			// application errors are logged and the result stays null.
			file = ProjectTemplate.templateHandling(application, "*");
		} catch (IOException ex) {
			application.log(ex);
		} catch (ApplicationException ex) {
			application.log(ex);
		}

		return file;

	}

	public void onConfirmTemplateSelection(ActionEvent actionEvent, View view)
			throws Exception {
		// Advances from the file step to the parameter step only when a name was chosen. load()
		// steps back again if the template cannot be read.
		Document document = getDocument();
		if (document.hasValue("Template")) {
			templateFilename = document.stringValue("Template");

			if (templateFilename == null) {
				return;
			}
			state++;
			load();
			install(true, true);
		}
	}

	public void uploadMsProject(ActionEvent actionEvent, View view)
			throws Exception {
		uploadMsProject();
	}

	private void uploadMsProject() {
		// Runs when the upload dialog is answered. OK checks the file name, stores the file in
		// uploadedFile and advances; CANCEL closes the current view.
		ExtendedActionListener actionListener = new ExtendedActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) throws Exception {

				if (e.getActionCommand().equals("OK")) {

					SimpleUploadDialog uploadDialog = (SimpleUploadDialog) e
							.getSource();

					// Only the first uploaded file counts, and its name must end in .csv in any
					// letter case. For example 'plan.CSV' passes, while 'plan.xlsx' shows an error
					// and keeps the dialog open.
					if (uploadDialog.getFiles()[0].getName() == null
							|| !uploadDialog.getFiles()[0].getName()
									.toUpperCase().endsWith(".CSV")) {
						application.getCurrentView().showDialog(
								new ViewDialog((byte) 2, application
										.getCaption("Error",
												"File must be of type .csv"),
										null));
						return;
					}

					uploadedFile = new File(uploadDialog.getTargetDir() + "/"
							+ uploadDialog.getFiles()[0].getName());
					if (uploadedFile != null) {
						// state is raised before load() because load steps it back on failure. The
						// wizard is rebuilt and the dialog closed only after a successful load, so
						// a file that cannot be read leaves the dialog open.
						state++;

						if (load()) {
							install(true, true);

							if (application.gui5()) {
								application.close(uploadDialog.getView());
							} else {
								application
										.close(application.getCurrentView());
							}
						}
					}
				} else if (e.getActionCommand().equals("CANCEL")) {
					application.close(application.getCurrentView());
				}
			}
		};

		try {
			// Cleared before the dialog is created so no file from an earlier upload survives.
			uploadedFile = null;
			String topic = application.getCaption("Application",
					"Import MS Project data file");
			String message = application
					.getCaption("Application",
							"Please select a csv-file and acknowledge by clicking on the green check mark");
			// Each dialog gets a fresh temporary directory, and the listener rebuilds the uploaded
			// path from it and the file name.
			File targetDir = FileUtils.createTempDir("ms-project", "upload");
			new SimpleUploadDialog(application,
					topic, message, "csv", 1, 1, targetDir, actionListener,
					null);

			application.getCurrentView().setCaption(
					application.getCaption("Application", "Data import"));
			application.getCurrentView().setName(
					application.getCaption("Application", "Data import"));

			application.getCurrentView().redisplay();
		} catch (java.io.IOException ex) {
			// If the temporary directory cannot be created, the error is shown and state steps
			// back to the selection step.
			showDialog(new ViewDialog((byte) 2, "Fehler bei Import: "
					+ ex.toString(), null));
			state--;
		}
	}

	public void uploadMsProjectMPP(ActionEvent actionEvent, View view)
			throws Exception {
		uploadMsProjectMPP();
	}

	private void uploadMsProjectMPP() {

		ExtendedActionListener actionListener = new ExtendedActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) throws Exception {

				if (e.getActionCommand().equals("OK")) {

					SimpleUploadDialog uploadDialog = (SimpleUploadDialog) e
							.getSource();

					// Same checks as the csv upload, but the name must end in .mpp in any letter
					// case.
					if (uploadDialog.getFiles()[0].getName() == null
							|| !uploadDialog.getFiles()[0].getName()
									.toUpperCase().endsWith(".MPP")) {
						application
								.getCurrentView()
								.showDialog(
										new ViewDialog((byte) 2,
												application.getCaption(
														"Error",
														"File must be of type .mpp"),
												null));
						return;
					}

					// MppImport.Query receives the uploaded path and returns the file that load()
					// parses. A null result leaves state unchanged and the dialog open.
					MppImport mppImporter = new MppImport();
					uploadedFile = mppImporter.Query(uploadDialog.getTargetDir()
							+ "/" + uploadDialog.getFiles()[0].getName());

					if (uploadedFile != null) {
						state++;

						if (load()) {
							install(true, true);

							if (application.gui5()) {
								application.close(uploadDialog.getView());
							} else {
								application
										.close(application.getCurrentView());
							}
						}
					}
				} else if (e.getActionCommand().equals("CANCEL")) {
					application.close(application.getCurrentView());
				}
			}
		};

		try {
			uploadedFile = null;
			String topic = application.getCaption("Application",
					"Import MS Project MPP data file");
			String message = application
					.getCaption("Application",
							"Please select a mpp-file and acknowledge by clicking on the green check mark");
			File targetDir = FileUtils.createTempDir("ms-project", "upload");
			new SimpleUploadDialog(application,
					topic, message, "mpp", 1, 1, targetDir, actionListener,
					null);

			application.getCurrentView().setCaption(
					application.getCaption("Application", "Data import"));
			application.getCurrentView().setName(
					application.getCaption("Application", "Data import"));

			application.getCurrentView().redisplay();
		} catch (java.io.IOException ex) {
			showDialog(new ViewDialog((byte) 2, "Fehler bei Import: "
					+ ex.toString(), null));
			state--;
		}

	}

	/**
	 * Generate the parameter view.
	 */
	private void installParameter() {

		// A creator without a top project cannot go on; the error is shown and no parameter screen
		// is built.
		ProjectLet topProject = projectCreator.getTopProject();
		if (topProject == null) {
			showError(
					"ProjectCreator",
					"No TopProject Found");
			return;
		}

		// Changes go into the top project's own document, while the screen shows a clone of it
		// built further down.
		Document document = topProject.getDocument();

		// the structure is created below the given parent project (see ProjectCreationTemplateViewStarter)
		if (parentProject != null) {
			document.setValue("ParentProject", new Value(parentProject));
		}

		// Applies the same context prefill as selectManual, here to the template's top project.
		if (context != null) {
			if (context.getType().equals("Customer")) {
				document
						.setValue("Customer", new Value(context
								.createDocumentLink()));
				document.setValue("Contact", new Value(Value.TYPE_DOCUMENT_LINK));
				if (document.hasValue("CustomerAltern"))
					document.setValue("CustomerAltern", new Value(context
							.createDocumentLink()));
			}

			if (context.getType().equals("Contact")) {
				document.setValue("Customer", context.getValue("Customer"));
				if (document.hasValue("CustomerAltern"))
					document.setValue("CustomerAltern", context
							.getValue("Customer"));
				document.setValue("Contact", new Value(context
						.createDocumentLink()));
			}

		}

		// Read extra config regarding the top project query
		boolean showProjectTemplateTopProjects = false;
		// Opt-in flag: with ShowProjectTemplateTopProjects set to true in the Projectile
		// customization, the ParentProject picker uses the TopProjects query.
		Document extraConfig = projectile.getCustomization("Projectile");
		if (extraConfig != null
				&& extraConfig
						.hasValue("ShowProjectTemplateTopProjects")
				&& extraConfig
						.booleanValue("ShowProjectTemplateTopProjects"))
			showProjectTemplateTopProjects = true;

		// Read view-layout configuration
		String layoutType = "MultiColumn";
		// LayoutType is MultiColumn unless the ProjectCreation customization carries a LayoutType
		// property.
		Document config = projectile.getCustomization("ProjectCreation");
		if (config != null && config.getProperty("LayoutType") != null) {
			layoutType = config.getProperty("LayoutType").stringValue();
		}

		ProjectCreator.Validity validity = projectCreator
				.getParameterValidity();

		// The first call builds the button row on the emptied view document and returns the first
		// free row for the field layout.
		int row = addInstallParameterData(validity);

		// Clone the parameter-document
		Document copy = new Document(document, true, false);
		// The clone is what the user edits. setUnchanged makes only later edits count as changes,
		// and the listener relies on that when it copies hasChanged fields back to the top
		// project.
		copy.setUnchanged();
		copy.removeProperty("Tabs");
		copy.setProperty("LayoutType", layoutType);

		// Structural, cost and status fields are hidden on the copy. The optional fields further
		// down are touched only when the template has them.
		copy.setProperty("Link", "Visible", "0");
		copy.setProperty("ProjectTeam", "Visible", "0");
		copy.setProperty("Subprojects", "Visible", "0");
		copy.setProperty("Jobs", "Visible", "0");
		copy.setProperty("Project", "Visible", "0");
		copy.setProperty("Budgets", "Visible", "0");
		copy.setProperty("ProjectTimePlanning", "Visible", "0");
		copy.setProperty("Resources", "Visible", "0");
		copy.setProperty("Milestones", "Visible", "0");
		copy.setProperty("States", "Visible", "0");
		copy.setProperty("Active", "Visible", "0");
		copy.setProperty("ProjectBudget", "Visible", "0");
		copy.setProperty("ProjectWorkCost", "Visible", "0");
		copy.setProperty("ProjectMiscCost", "Visible", "0");
		copy.setProperty("Fixed", "Visible", "0");
		copy.setProperty("MSProjectId", "Visible", "0");
		copy.setProperty("MSProjectDuration", "Visible", "0");
		copy.setProperty("ProjectCostPlanning", "Visible", "0");

		if (copy.hasValue("CurrentInvoiceAmountNetto"))
			copy.setProperty("CurrentInvoiceAmountNetto", "Visible", "0");

		if (copy.hasValue("CurrentForeignInvoiceAmountNetto"))
			copy.setProperty("CurrentForeignInvoiceAmountNetto", "Visible", "0");

		if (copy.hasValue("CurrentOfferAmountNetto"))
			copy.setProperty("CurrentOfferAmountNetto", "Visible", "0");

		if (copy.hasValue("ProjectInvoicePlan"))
			copy.setProperty("ProjectInvoicePlan", "Visible", "0");

		if (copy.hasValue("AccountingBegin"))
			copy.setProperty("AccountingBegin", "Visible", "0");
		if (copy.hasValue("AccountingEnd"))
			copy.setProperty("AccountingEnd", "Visible", "0");
		if (copy.hasValue("AccountingMode"))
			copy.setProperty("AccountingMode", "Visible", "0");
		if (copy.hasValue("CashDiscount"))
			copy.setProperty("CashDiscount", "Visible", "0");
		if (copy.hasValue("PaymentModus"))
			copy.setProperty("PaymentModus", "Visible", "0");
		if (copy.hasValue("AccountingBasis"))
			copy.setProperty("AccountingBasis", "Visible", "0");

		if (copy.hasValue("TravelCostAssumption"))
			copy.setProperty("TravelCostAssumption", "Visible", "0");
		if (copy.hasValue("MiscCostAssumption"))
			copy.setProperty("MiscCostAssumption", "Visible", "0");

		if (copy.hasValue("TravelTimeAssumption"))
			copy.setProperty("TravelTimeAssumption", "Visible", "0");
		if (copy.hasValue("ActualTime"))
			copy.setProperty("ActualTime", "Visible", "0");
		if (copy.hasValue("BilledTime"))
			copy.setProperty("BilledTime", "Visible", "0");
		if (copy.hasValue("TimeToCompletion"))
			copy.setProperty("TimeToCompletion", "Visible", "0");

		if (copy.hasValue("TopProject"))
			copy.setProperty("TopProject", "Visible", "0");

		if (copy.hasValue("ProjectInvoicePositions"))
			copy.setProperty("ProjectInvoicePositions", "Visible", "0");

		// These link fields stay on screen but lose their toolbar actions.
		if (copy.hasValue("ParentProject"))
			removeButtons("ParentProject", copy);
		if (copy.hasValue("Customer"))
			removeButtons("Customer", copy);
		if (copy.hasValue("Unit"))
			removeButtons("Unit", copy);
		if (copy.hasValue("ModuleHeads"))
			copy.setProperty("ModuleHeads", "Visible", "0");
		if (copy.hasValue("Tickets"))
			copy.setProperty("Tickets", "Visible", "0");
		if (copy.hasValue("ReleaseHeads"))
			copy.setProperty("ReleaseHeads", "Visible", "0");
		if (copy.hasValue("ReleaseVersions"))
			copy.setProperty("ReleaseVersions", "Visible", "0");
		if (copy.hasValue("Goal"))
			copy.setProperty("Goal", "Visible", "0");
		if (copy.hasValue("Processes"))
			copy.setProperty("Processes", "Visible", "0");
		if (copy.hasValue("Escalation"))
			copy.setProperty("Escalation", "Visible", "0");

		if (copy.hasValue("InvoiceContact"))
			copy.setProperty("InvoiceContact", "Visible", "0");

		List<String> fieldList = new ArrayList<String>();
		for (int i = 0; i < copy.size(); i++) {
			fieldList.add(copy.getName(i));
		}

		// Names are collected first so the loop reads a fixed list. Any field marked
		// HideInProjectCreator or carrying a Figure property is hidden.
		for (int i = 0; i < fieldList.size(); i++) {
			String name = fieldList.get(i);
			Value hideProperty = copy.getProperty(name,
					"HideInProjectCreator");

			if (hideProperty != null && hideProperty.booleanValue()) {
				copy.setProperty(name, "Visible", new Value("0"));
			}

			Value figureProperty = copy.getProperty(name, "Figure");
			if (figureProperty != null)
				copy.setProperty(name, "Visible", new Value("0"));

		}

		copy.removeProperty(copy.getIndex("Active"), "Group");
		copy.removeProperty(copy.getIndex("Active"), "GroupItem");

		// CostCenter Default remove
		copy.removeProperty(copy.getIndex("CostCenter"),
				"InitialValue");

		// PRüfen ob ParentProject und Checkbox von Anfang an setzen (wie
		// addCompleteStructure)
		boolean hasParentProject = !document.getValue("ParentProject").isNull();

		// Without a parent, CreateProject is forced true and hidden. With a parent it starts from
		// getAddCompleteStructure and is enabled, so a set parent with addCompleteStructure false
		// gives an unchecked, editable box.
		boolean createProject = !hasParentProject
				|| projectCreator.getAddCompleteStructure();

		copy.addValue("CreateProject", new Value(createProject), false);
		copy.setProperty("CreateProject", "Enabled", new Value(
				hasParentProject));

		if (!hasParentProject) {
			copy.setProperty("CreateProject", "Visible", new Value(
					"0"));
		}

		boolean hoaiProject = false;

		// With the HOAIModule and a template whose projects have a fee configuration,
		// CreateProject follows whether FeeConfiguration is set and is hidden. ParentProject is
		// then hidden unless the structure is appended.
		if (application.hasModule(HOAIModule.MODULE_NAME)
				&& projectCreator instanceof ProjectTemplatesCreator) {
			ProjectTemplatesCreator projectCreatorTemp = (ProjectTemplatesCreator) projectCreator;
			hoaiProject = projectCreatorTemp.projectsHasFeeConfiguration();

			if (hoaiProject) {

				copy.set("CreateProject", new Value(J
						.notNull(copy.getValue("FeeConfiguration"))));
				copy.setProperty("CreateProject", "Visible", new Value(
						"0"));

				if (!projectCreator.getAppendStructure()) {
					copy.setProperty("ParentProject", "Visible", new Value(
							"0"));
				}
			}
		}

		// Choosing a parent fires OnConfirm_TopProject. The listener treats it like any OnConfirm
		// action: it reloads contacts and rebuilds.
		copy.setProperty("ParentProject", "OnConfirm", new Value(
				"actionEvent:OnConfirm_TopProject"));

		// copy selected properties from the original document
		for (int i = 0; i < copy.size(); i++) {
			// Properties are read from the original by field name, but the Currency check below
			// uses the same index i. That relies on the clone keeping the original's field order;
			// CreateProject, appended last, is skipped.
			if (copy.getName(i).equals("CreateProject")) {
				continue;
			}
			Value value = document.getProperty(document.getIndex(copy
					.getName(i)), "Tab");

			value = document.getProperty(document.getIndex(copy
					.getName(i)), "SubType");
			if (value != null)
				copy.setProperty(i, "SubType", value);

			value = document.getProperty(document.getIndex(copy
					.getName(i)), "Unit");
			if (value != null)
				copy.setProperty(i, "Unit", value);

			value = document.getProperty(document.getIndex(copy
					.getName(i)), "Collection");
			if (value != null)
				copy.setProperty(i, "Collection", value);

			value = document.getProperty(document.getIndex(copy
					.getName(i)), "Query");
			if (value != null)
				copy.setProperty(i, "Query", value);

			value = document.getProperty(document.getIndex(copy
					.getName(i)), "Size");
			if (value != null)
				copy.setProperty(i, "Size", value);

			value = document.getProperty(document.getIndex(copy
					.getName(i)), "Visible");
			Value hide = document.getProperty(document.getIndex(copy
					.getName(i)), "HideInProjectCreator");

			// Visible is taken from the original only when the field is not marked
			// HideInProjectCreator, so those fields stay hidden.
			if (value != null && (hide == null || hide.isNull() || !hide.booleanValue()))
				copy.setProperty(i, "Visible", value);

			value = document.getProperty(document.getIndex(copy
					.getName(i)), "OnConfirm");
			if (value != null)
				copy.setProperty(i, "OnConfirm", value);

			// A change of Currency fires OnConfirm_Currency, so the listener can recompute Rate.
			if (document.getName(i).equals("Currency")) {
				copy.setProperty(i, "OnConfirm", new Value(
						"actionEvent:OnConfirm_Currency"));
			}

			value = document.getProperty(document.getIndex(copy
					.getName(i)), "ShowNew");
			if (value != null)
				copy.setProperty(i, "ShowNew", value);

			// Caption
			value = new Value(document.getCaption(document.getIndex(copy
					.getName(i))));
			// Each field on the clone gets the caption it has in the original document.
			copy.setProperty(i, "Caption", value);
		}

		// Contact pickers read ProjectCreator_Contacts, which loadContacts refills for the
		// selected customer. PartnerContact reads the list that loadPartners builds.
		copy.setProperty("Contact", "Collection", new Value(
				"ProjectCreator_Contacts"));

		if (copy.hasValue("Contact2"))
			copy.setProperty("Contact2", "Collection", new Value(
					"ProjectCreator_Contacts"));
		if (copy.hasValue("Contact3"))
			copy.setProperty("Contact3", "Collection", new Value(
					"ProjectCreator_Contacts"));
		if (copy.hasValue("PartnerCustomer") && copy.hasValue("PartnerContact"))
			copy.setProperty("PartnerContact", "Collection", new Value(
					"ProjectCreator_PartnerContacts"));
		if (copy.hasValue("OrderContact"))
			copy.setProperty("OrderContact", "Collection", new Value(
					"ProjectCreator_Contacts"));

		// ParentProject query: TopProjects when configured; otherwise only projects with an empty
		// ParentProject for fee-configured structures, and Projects for all others.
		if (showProjectTemplateTopProjects) {
			copy.setProperty("ParentProject", "Query", new Value(
					"TopProjects"));
		} else {
			if (hoaiProject) {
				copy.setProperty("ParentProject", "Query", new Value(
						"idql:Project:( ParentProject = \"\" )"));
			} else {
				copy.setProperty("ParentProject", "Query", new Value(
						"Projects"));
			}
		}

		copy.setProperty("ParentProject", "Enabled", new Value(true));

		// Outside gui4 the parent field is not rendered as a select box.
		if(!application.gui4())
			copy.setProperty("ParentProject", "IsSelectBox", new Value(
					false));

		// wenn keine anderen daten angegeben werden dürfen
		if (projectCreator.getOnlyParentProject()) {

			// With getOnlyParentProject, every field is hidden first. ParentProject is then shown
			// again with Null set to false, and fee-configured templates also get Null set to true
			// on FeeRatePercent.
			for (int f = 0; f < copy.size(); f++) {
				copy.setProperty(copy.getName(f), "Visible", new Value(
						false));
			}

			if (hoaiProject) {
				copy.setProperty("FeeRatePercent", "Null", new Value(
						true));
			}

			copy.setProperty("ParentProject", "Visible", new Value(
					true));
			copy.setProperty("ParentProject", "Null", new Value(false));
		}

		copy.setTemplate(null);
		// From here on the view's document is the copy. The listener below reads user input from
		// it and writes changes to the creator's top-project document.
		setDocument(copy);
		install((byte) 0, false, row++, false);
		setType("custom");
		setWarnUnsavedData(false);

		// The second call adds the beautify-date option field to the copy, where the listener
		// reads it. The first call added it to the document that setDocument has just replaced.
		addInstallParameterData(validity);

		setActionListener(new ExtendedActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) throws Exception {

				// topProject is the creator's current top-project document. After a parent was
				// chosen, this can be the parent's document.
				ProjectCreationView view = (ProjectCreationView) e.getSource();
				Document document = view.getDocument();
				Document topProject = view.getTopProject();


				// Only a root project uses the chosen beautify mode; below a parent, mode 0 is
				// set.
				if (document.getValue("ParentProject").isNull()) {
					// Root project
					projectCreator
							.setBeautifyBeginEndDatesMode(document
									.getValue("ProjectCreationView_BeautifyDateOptions"));
				} else {
					// Non Root project
					projectCreator
							.setBeautifyBeginEndDatesMode(new Value(0, (byte) 1));
				}
				
				// Fields the user changed on the copy are written to the top project, skipping the
				// three control fields. The creator's actions are disabled around each write.
				for (int i = 0; i < document.size(); i++) {
					if (document.getValue(i).hasChanged()
							&& !document.getName(i).equals("ParentProject")
							&& !document.getName(i).equals(
									"ProjectCreationView_BeautifyDateOptions")
							&& !document.getName(i).equals("CreateProject")) {
						projectCreator.disableActions();
						topProject.setValue(document.getName(i), document
										.getValue(i));
						projectCreator.enableActions();
					}
				}

				// If another top project is selected:
				if (!document.getValue("ParentProject").equals(
						topProject.getValue("ParentProject"))) {
					// A newly chosen parent: the creator's top ProjectLet is pointed at the
					// parent's document and originalDocument keeps the top-project document. That
					// document then takes over External, Customer, Contact, planning dates, Unit,
					// Priority, Currency, Rate, CostCenter and Category from the parent.
					projectCreator.disableActions();
					DocumentLink parentLink = document
							.documentLinkValue("ParentProject");
					topProject.setValue("ParentProject", parentLink);
					if (parentLink != null) {
						try {
							parentLink.setAccessControl(false);
							Document parent = application
									.getDocument(parentLink);
							projectCreator.getTopProject().setDocument(parent);
							originalDocument = topProject;

							// Übernehmen vom übergeordneten Projekt
							// folgende Felder:
							topProject
									.setValue("External", parent
											.getValue("External"));
							topProject.setValue("Customer", parent
									.getValue("Customer"));
							topProject.setValue("Contact", parent
									.getValue("Contact"));
							topProject.setValue("ProjectBeginDatePlanning",
									parent
											.getValue("ProjectBeginDatePlanning"));
							topProject.setValue("ProjectEndDatePlanning",
									parent
											.getValue("ProjectEndDatePlanning"));
							topProject.setValue("Unit", parent
									.getValue("Unit"));
							topProject.setValue("Priority", parent
									.getValue("Priority"));
							topProject.setValue("Currency", parent
									.getValue("Currency"));
							topProject.setValue("Rate", parent
									.getValue("Rate"));
							topProject.setValue("CostCenter", parent
									.getValue("CostCenter"));
							topProject.setValue("Category", parent
									.getValue("Category"));
						} catch (Exception ex) {
							application.log(ex);
						}
					}
					projectCreator.enableActions();

				}
				// Else, if the selected project of top project is not changed
				// (= still the original top project) and the checkbox
				// "create new project" is unchecked:
				else if (originalDocument != null
						&& (!document
								.booleanValue("CreateProject"))){
					// Same parent kept and CreateProject unchecked: the creator keeps the parent's
					// document as its top project.
					DocumentLink parentLink = document
							.documentLinkValue("ParentProject");
					topProject.setValue("ParentProject", parentLink);
					if (parentLink != null) {
						try {
							parentLink.setAccessControl(false);
							Document parent = application
									.getDocument(parentLink);
							projectCreator.getTopProject().setDocument(parent);
						} catch (Exception ex) {
							application.log(ex);
						}
					}

				}

				// Set (the Check button) and any OnConfirm action restore the saved top-project
				// document, refresh the contact lists and rebuild the screen at the same step.
				if (e.getActionCommand().equals("Set")
						// "Set" Button (to check availabilities in capacity
						// view).
						|| e.getActionCommand().startsWith("OnConfirm")) {

					if (originalDocument != null) {
						topProject = originalDocument;
						projectCreator.getTopProject().setDocument(topProject);
					}

					loadContacts(topProject);
					if (document.hasValue("PartnerCustomer")
							&& document.hasValue("PartnerContact"))
						loadPartners(topProject);
					
					// Rate is 1.0 of the source currency converted to the chosen Currency at the
					// current time. The source is the default currency, or ProjectCurrency with
					// the MultiCurrency2 module. If one source unit buys 1.1 target units, Rate is
					// 1.1; without an exchange rate the failure is logged and Rate becomes 0.0.
					if (e.getActionCommand().equals("OnConfirm_Currency")
							|| e.getActionCommand()
									.equals("OnConfirm_Customer")) {
						// Currency
						Currency currency = projectile
								.getCurrencyByLink(topProject.getValue(
										"Currency").documentLinkValue());

						if (currency != null) {
							double rate = 0.0;
							// FromCurrency
							String fromCurrency = projectile
									.getDefaultCurrency().getPrintConstant();
							
							boolean multiCurrency2 = application.hasModule("MultiCurrency2");
							
							if (multiCurrency2 && topProject.hasValue("ProjectCurrency") && !topProject.getValue("ProjectCurrency").isNull()) {
								Currency projectCurrency = projectile
										.getCurrencyByLink(topProject.getValue(
												"ProjectCurrency").documentLinkValue());
								if (projectCurrency != null) {
									// FromCurrency
									fromCurrency = projectCurrency.getPrintConstant();
								}
							}

							// ToCurrency
							String toCurrency = currency.getPrintConstant();
							MoneyExchange moneyExchange = projectile
									.getMoneyExchange();
							try {
								rate = moneyExchange.convert(1.0, fromCurrency,
										toCurrency, new DateTime());
							} catch (NoExchangeRateException ex) {
								application.log(ex);
							}
							if (currency != null) {
								topProject.setValue("Rate", rate);
							}
						}
					}
					install(true, true);
				} else if (e.getActionCommand().equals("ChangeProjectManager")) {
					view.showDialog(new ViewDialog((byte) 1,
							view.getApplication().getCaption("System",
									"Please save the Document before performing Actions with it"),
							null));
				}
				// The "build-project"-button (which switches to capacity view).
				else if (e.getActionCommand().equals("Next")) {

					// Next validates the top project. A validity of null, 0 or 1 lets it advance;
					// any other value rebuilds the parameter screen with state unchanged.
					topProject.validate();
					DocumentValidity validity = topProject.getValidity();
					if (validity == null
							|| validity.getValidity() == 0
							|| validity.getValidity() == 1) {
						if (state == STATE_PARAMETER) {
							setCaption(topProject.getDisplayName());
						}
						state++;
						ValueList changed = new ValueListImpl(application);
						// MS_PROJECT completes the form data with false and ignores the returned
						// list. Templates without variables complete it here with true, because
						// skipVariables will jump over the variable step.
						if (creator == MS_PROJECT) {
							projectCreator.formDataCompleted(false);
						} else {
							List variables = ((ProjectTemplatesCreator) projectCreator)
									.getVariables();

							if (variables.size() < 1) { // ohne Variablen
								changed = projectCreator.formDataCompleted(true);
								changed.sort();

								// With a context and a CustomerAltern field, every subproject gets
								// CustomerAltern: the customer link for a Customer context, or its
								// Customer value for a Contact context.
								if (context != null
										&& document
												.hasValue("CustomerAltern")) {
									List subs = projectCreator
											.getAllSubProjects();
									for (int i1 = 0; i1 < subs.size(); i1++) {
										String id = (String) subs.get(i1);
										ProjectLet projectUtil = projectCreator
												.getProject(id);
										Document subDoc = projectUtil
												.getDocument();
										if (context.getType()
												.equals("Customer"))
											subDoc.setValue("CustomerAltern",
													new Value(context
															.createDocumentLink()));
										if (context.getType()
												.equals("Contact"))
											subDoc.setValue("CustomerAltern",
													context
															.getValue("Customer"));
									}
								}

							}
						}

						// formDataCompleted reports what it changed; the sorted entries are shown
						// joined with <br> under a heading.
						if (changed.size() != 0) {
							StringList message = new StringList("<br>");
							message
									.add(application
											.getCaption("ProjectCreator",
													"The following changes have been applied:"));
							for (int i = 0; i < changed.size(); i++) {
								message.add(changed.get(i).stringValue());
							}
							showDialog(new ViewDialog((byte) 1,
									message.toString(), null));
						}
					}

					// Employees already assigned to jobs are remembered, whether or not validation
					// passed. installJobs gives them back to jobs that come up empty.
					presetEmployees.clear();
					for (String jobId : projectCreator.getAllJobs()) {
						// alte Daten kopieren
						ValueList employees = projectCreator.getJob(jobId).getEmployees();
						if (!employees.isEmpty()) {
							presetEmployees.put(jobId, employees);
						}
					}

					install(true, true);
				} else if (e.getActionCommand().equals("Move")) {
					// Opens the move dialog: install sees move set and calls installMove instead
					// of building a step.
					move = true;
					install(true, true);

				} else if (e.getActionCommand().equals("Back")) {
					
					// Back from the parameter step of a fee-configured template closes the wizard.
					// Otherwise state steps back and skipSteps runs backwards.
					boolean goBack = true;
					if (state == STATE_PARAMETER) {
						if (application.hasModule(HOAIModule.MODULE_NAME)
								&& projectCreator instanceof ProjectTemplatesCreator) {
							ProjectTemplatesCreator projectCreatorTemp = (ProjectTemplatesCreator) projectCreator;
							boolean hoaiProject = projectCreatorTemp.projectsHasFeeConfiguration();
							if(hoaiProject) {
								application.close(view);
								goBack = false;
							}
						}
					}

					if (goBack) {
						state--;
						install(false, true);
					}
				}
			}
		});
	}

	private void removeButtons(String field, Document copy) {
		// Used for ParentProject, Customer and Unit, which stay visible while their New, Paste,
		// Cut, Copy, Remove, Find and Sort actions are set to 0.
		copy.setProperty(field, "ShowNew", "0");
		copy.setProperty(field, "ShowPaste", "0");
		copy.setProperty(field, "ShowCut", "0");
		copy.setProperty(field, "ShowCopy", "0");
		copy.setProperty(field, "ShowRemove", "0");
		copy.setProperty(field, "ShowFind", "0");
		copy.setProperty(field, "ShowSort", "0");
	}

	/**
	 * Choose how employees are offered for the jobs.
	 */
	private void installOccupations() {
		// Rows alternate a spacer row and an arrow button with its caption, so row is raised twice
		// per pair.
		int row = 1;

		addTable("ButtonTable", new Geometry(3, 1, 0, row++));

		ViewComponent component = addButton(new Geometry(1, 1, 0, 0), application
				.getCaption("ProjectCreator", "Back"), null, null,
				"actionEvent:Back", "ButtonTable");

		row++;

		// Each arrow button fires a Next variant. Its caption comes from actionNames, so Next
		// carries the preselection wording and Next4 the all-employees wording.
		component = createViewComponent((byte) 2, ""
				+ row, 0, row, 1, 1);
		((LabelComponent) component)
				.setImage("performArrow_i1_16.gif");
		((ButtonComponent) component).setOnAction("actionEvent:Next");
		install(component);

		component = createViewComponent((byte) 1, ""
				+ row + ",2", 2, row++, 1, 1);

		((LabelComponent) component)
				.setCaption(application.getCaption("ProjectCreator", actionNames.get("Next")));
		install(component);

		row++;

		component = createViewComponent((byte) 2, ""
				+ row + ",0", 0, row, 1, 1);
		((LabelComponent) component)
				.setImage("performArrow_i1_16.gif");
		((ButtonComponent) component).setOnAction("actionEvent:Next2");
		install(component);

		component = createViewComponent((byte) 1, ""
				+ row + ",2", 2, row++, 1, 1);

		((LabelComponent) component)
				.setCaption(application.getCaption("ProjectCreator", actionNames.get("Next2")));
		install(component);

		row++;

		component = createViewComponent((byte) 2, ""
				+ row + ",0", 0, row, 1, 1);
		((LabelComponent) component)
				.setImage("performArrow_i1_16.gif");
		((ButtonComponent) component).setOnAction("actionEvent:Next3");
		install(component);

		component = createViewComponent((byte) 1, ""
				+ row + ",2", 2, row++, 1, 1);

		((LabelComponent) component)
				.setCaption(application.getCaption("ProjectCreator", actionNames.get("Next3")));
		install(component);

		row++;

		component = createViewComponent((byte) 2, ""
				+ row + ",0", 0, row, 1, 1);
		((LabelComponent) component)
				.setImage("performArrow_i1_16.gif");
		((ButtonComponent) component).setOnAction("actionEvent:Next4");
		install(component);

		component = createViewComponent((byte) 1, ""
				+ row + ",2", 2, row++, 1, 1);

		((LabelComponent) component)
				.setCaption(application.getCaption("ProjectCreator", actionNames.get("Next4")));
		install(component);

		row++;

		// Only the MS_PROJECT creator gets the Finish without check button.
		if (creator == MS_PROJECT) {
			// Finish (without check)
			component = createViewComponent((byte) 2,
					"" + row + ",0", 0, row, 1, 1);
			((LabelComponent) component).setImage("performArrow_i1_16.gif");
			((ButtonComponent) component).setOnAction("actionEvent:Finish");
			install(component);

			component = createViewComponent((byte) 1, ""
					+ row + ",2", 2, row++, 1, 1);

			((LabelComponent) component).setCaption(application.getCaption(
					"ProjectCreator", "Finish without check"));
			install(component);
		}

		row++;

		// validityCheck returns text with newlines, which are turned into <br> for the label.
		String message = projectCreator.validityCheck();
		message = StringUtils.change("\n", "<br>", message);

		component = createViewComponent((byte) 1,
				"message", 0, row, 1, 1);

		((LabelComponent) component).setCaption(message);
		((LocalizeableComponent) component).setAutoTranslate(false);

		install(component);

		row++;

		setActionListener(new ExtendedActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) throws Exception {

				// Back restores the saved top-project document before stepping back.
				if (e.getActionCommand().equals("Back")) {
					if (state == STATE_OCCUPATIONS
							&& originalDocument != null)
						projectCreator.getTopProject().setDocument(
								originalDocument);
					state--;
					install(false, true);
				}
				// One of the "Next" buttons
				else if (e.getActionCommand().startsWith("Next")) {

					// projectCreator._getValidity(); does not set message !!
					projectCreator.validityCheck();
					// validityCheck must run before _getValidity, as the note above says. Only
					// validity 0 or 1 advances to the jobs step, but the chosen mode flags are set
					// either way.
					byte validity = projectCreator._getValidity();

					if (validity == 0
							|| validity == 1) {
						// Go to jobs
						state++;
					}

					modifiyOccupationState(e.getActionCommand());
					install(true, true);

					// Finish without check
				} else if (e.getActionCommand().equals("Finish")) {
					// Finish raises state to the jobs step without building it.
					// checkJobsEmployeesOccupationsAndTimes then confirms, and createProject's own
					// increment reaches the final step.
					state++;

					checkJobsEmployeesOccupationsAndTimes();

				} else if (e.getActionCommand().equals("JobsOKConfirmed")) {

					// JobsOKConfirmed actions come from the check dialog or from performViewAction
					// and reach whichever listener is installed, so every screen that can trigger
					// the check handles them.
					createProject(false);

				} else if (e.getActionCommand().equals(
						"JobsOKConfirmed_GenerateEmptyProjectsAlso")) {

					createProject(true);
				}
			}
		});
	}

	/**
	 * Let the user tweak the variables.
	 */
	private void installVariableInput() {
		Document document = getDocument();

		int row = 1;

		// BUTTONS
		TableComponent buttonTable = addTable("ButtonTable", new Geometry(3, 1, 0,
				row++));
		buttonTable.setComponentSpacing(3);

		Geometry g = new Geometry();
		addButton(g, application.getCaption("ProjectCreator", "Back"), null,null,
				"actionEvent:Back", buttonTable);
		g = g.next();
		addButton(g, application.getCaption("ProjectCreator", "Next Step"), null, null,
				"actionEvent:Next", buttonTable);
		g = g.next();

		List variables = ((ProjectTemplatesCreator) projectCreator).getVariables();

		Set<String> definitions = new HashSet<String>();
		
		if (variables.size() > 0) { // Variables found
			definitions.add("hasParameters");

			Map<String, Integer> nameCounters = new HashMap<String, Integer>();

			g = g.newLine();

			g = g.newLine();

			g = new Geometry(1, 1, 0, 5);

			TableComponent templatesTable = addTable("TemplatesTable", g, buttonTable);

			templatesTable.setComponentPadding(2);
			
			for (int i = 0; i < variables.size(); i++) {
				String placeHolder = (String) variables.get(i);
				// The field name is the placeholder after its '$'. A repeat gets a counter suffix,
				// so '$Budget' used twice yields the fields Budget and Budget-2.
				placeHolder = StringUtils.after(placeHolder, "$");

				Integer nameCount = nameCounters.get(placeHolder);
				// bei mehrfachbenutzung name und 2x reinpacken

				if (nameCount == null) {
					nameCount = new Integer(1);

				} else {
					nameCount = new Integer(nameCount.intValue() + 1);
				}

				nameCounters.put(placeHolder, nameCount);

				try {
					String fieldName = placeHolder;

					if (nameCount.intValue() > 1) {
						fieldName = placeHolder + "-" + nameCount.intValue();
					}

					ViewComponent label = addLabel(g, fieldName, templatesTable);
					g = g.next();

					// Each field starts as an empty string. If the name already exists,
					// DuplicateValueException skips adding the input, although its label was
					// already added.
					document.addValue(fieldName, new Value(
							Value.TYPE_STRING), false);

					ViewComponent field = addField(g, fieldName, templatesTable);
					g = g.newLine();

				} catch (DuplicateValueException ex) {
				}
			}
		}

		setActionListener(new ExtendedActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) throws Exception {

				if (e.getActionCommand().equals("Back")) {
					if (state == STATE_VARIABLES
							&& originalDocument != null)
						projectCreator.getTopProject().setDocument(
								originalDocument);
					state--;
					install(false, true);

				} else if (e.getActionCommand().equals("Next")) {

					Document document = getDocument();
					Map<String, Value> userInputs = new HashMap<String, Value>();

					// Only the variable names matter here. A document field is handed to
					// setVariable when '$' plus its name equals one, so field Budget sets $Budget.
					if (projectCreator instanceof ProjectTemplatesCreator) {
						List<String> variables = ((ProjectTemplatesCreator) projectCreator)
								.getVariables();

						// register all variables
						for (String variable : variables) {

							userInputs.put(variable, new Value(
									Value.TYPE_DOUBLE));
						}
					}
					// iterieren über document/(projectCreator) und damit
					// setzen
					for (int i = 0; i < document.size(); i++) {
						Value value = document.getValue(i);
						String name = document.getField(i).getName();

						if (projectCreator instanceof ProjectTemplatesCreator) {
							for (String key : userInputs.keySet()) {
								// key variable name

								if (key.equals("$" + name)) {
									((ProjectTemplatesCreator) projectCreator)
											.setVariable(key, value);
								}
							}
						}
					}

					// Alle eingaben sind getätigt
					// übrige Parameter setzen
					ValueList changed = new ValueListImpl(application);
					// Templates complete their form data after the variables are set; MS_PROJECT
					// has nothing left to apply.
					if (creator == MS_PROJECT) {
						// Nichts weiter auszuführen
					} else {
						// Parameter setzen
						changed = projectCreator.formDataCompleted(true);
						changed.sort();
					}

					if (changed.size() != 0) {
						StringList message = new StringList("<br>");
						message
								.add(application
										.getCaption("ProjectCreator",
												"The following changes have been applied:"));
						for (int i = 0; i < changed.size(); i++) {
							message.add(changed.get(i).stringValue());
						}
						showDialog(new ViewDialog((byte) 1,
								message.toString(), null));
					}

					// Advances without a validity check; skipOccupations may still move further.
					state++;
					install(true, true);
				}
			}
		});
	}

	/**
	 * Install the jobs view, where employees, times and occupations are
	 * assigned to the jobs.
	 */
	private void installJobs() {
		// The jobs screen switches gui4 support off; install switches it on again for every other
		// step.
		setSupportGui4(false);

		Document document = getDocument();

		Vector allJobs = projectCreator.getAllJobs();
		VisualConfig visualConfig = application
				.getComponentOfType(VisualConfig.class);
		tabs = new Tabs(new Document(application), AllTab.NONE, this, visualConfig);
		// Adds one page tab per five jobs, captioned with 1-based positions. 7 jobs give '1 - 5'
		// and '6 - 7' as counter goes from 7 to 2 to 0, and the All tab comes last.
		int counter = allJobs.size();
		int startIndex = 1;
		while (counter > 0) {
			int endIndex = startIndex + MAX_ELEMENTS_ON_TAB - 1;
			if (counter >= MAX_ELEMENTS_ON_TAB) {
				counter -= MAX_ELEMENTS_ON_TAB;
			} else {
				endIndex = startIndex + counter - 1;
				counter = 0;
			}
			tabs.addTab("" + tabs.size(), startIndex + " - " + endIndex);
			startIndex += MAX_ELEMENTS_ON_TAB;
		}
		tabs.addTab("All", application.getCaption("All"));

		// Set pre-selected employees
		for (String jobId : projectCreator.getAllJobs()) {
			JobLet jobUtil = projectCreator.getJob(jobId);
			if (jobUtil.getEmployees().isEmpty()) {
				ValueList employees = presetEmployees.get(jobId);
				if (employees != null) {
					jobUtil.setEmployees(employees);
				}
			}
		}
		// Capacities are re-planned from the current assignments before any selection or caption
		// uses them.
		generateCapacities();

		ValueList coll = new ValueListImpl(application);
		// Rows follow getJobsInOriginalOrder, using each job's name as its id.
		Vector jobsInOriginalOrder = projectCreator.getJobsInOriginalOrder();
		for (int i = 0; i < jobsInOriginalOrder.size(); i++) {
			JobLet job = (JobLet) jobsInOriginalOrder.get(i);
			String id = job.getName();
			try {
				coll.add(new Value(id));
			} catch (Exception ex) {
			}
		}
		// Preselection runs once per Next choice. The flag is cleared at once, so a later Set
		// rebuild keeps the user's choices.
		if (preselect) {

			// only preselect empty jobs

			preselect = false;
			double probability = projectCreator.getTopProject()
					.getDocument().doubleValue("Probability");

			for (int i = 0; i < coll.size(); i++) {
				String id = coll.get(i).stringValue();
				JobLet jobUtil = projectCreator.getJob(id);
				// Only jobs with no employee but with an Occupation are filled. The candidate with
				// the lowest capacity over the job's dates wins, and the first one on ties, so
				// 0.8, 0.5, 0.5 picks the second.
				if (jobUtil.getEmployees().size() == 0) {
					Document job = jobUtil.getDocument();
					if (job.documentLinkValue("Occupation") != null) {
						try {
							CollectionDocument suitableEmployees = getSuitableEmployees(
									job.documentLinkValue("Occupation"),
									job.dateValue("BeginDatePlanning")
											.getTime());

							// Find employee with lowest capacity value
							int lowestEmployee = -1;
							double lowestCapacity = -1;
							for (int employeeCount = 0; employeeCount < suitableEmployees
									.getDocumentCount(); employeeCount++) {
								// Capacity for the period of the job.
								Document employee = suitableEmployees
										.getDocument(employeeCount);
								double capacity = getEmployeeCapacity(employee,
										jobUtil);

								if (lowestEmployee == -1) {
									lowestEmployee = employeeCount;
									lowestCapacity = capacity;
								}
								if (capacity < lowestCapacity) {
									lowestEmployee = employeeCount;
									lowestCapacity = capacity;
								}
							}

							// Schedule job
							if (lowestEmployee != -1) {
								jobUtil.addEmployee(suitableEmployees
										.getDocumentLink(lowestEmployee));
								Employee.EmployeeCapacity capacity = getEmployeeCapacity(suitableEmployees
										.getDocumentLink(lowestEmployee));
								// The chosen employee is planned right away, so the comparison for
								// the next job sees this job's load.
								capacity.plan(id,
										job.doubleValue("EstimatedTime"),
										probability,
										job.dateTimeValue("BeginDatePlanning"),
										job.dateTimeValue("EndDatePlanning"));
							}
						} catch (DatastoreException ex) {
							application.log(ex);
						}
					}
				}
			}

			// Re-planned from scratch so the capacities match the final assignments.
			generateCapacities();
		}

		// tables for each tab
		Geometry g = new Geometry();

		// add help labels
		g = g.newLine();
		// Shared rows are repeated once per tab, with each tab selected before its components are
		// added.
		for (int i = 0; i < tabs.size(); i++) {
			tabs.select(i);
			addLabel(
					g,
					application.getCaption("ProjectCreator",
							"ProjectCreator HelpPage step " + (state + 1)
									+ "/6"));
		}

		TableComponent buttonsTable = null;

		g = g.newLine();
		for (int i = 0; i < tabs.size(); i++) {
			tabs.select(i);
			buttonsTable = addTable("ButtonsTable", g);
			buttonsTable.setComponentPadding(2);
			Geometry gb = new Geometry();

			addButton(gb, application.getCaption("ProjectCreator", "Back"),
					null, null, "actionEvent:Back", buttonsTable);
			gb = gb.next();
			addButton(gb, application.getCaption("ProjectCreator",
					"Create project"), null, null, "actionEvent:Next",
					buttonsTable);
			gb = gb.next();
			addButton(gb,
					application.getCaption("ProjectCreator", "Set Values"),
					null, null, "actionEvent:Set", buttonsTable);
		}

		// Forward Calculation - Checkbox ForwardCalculation
		document.addValue("ForwardCalculation", new Value(
				projectCreationConfig.getDefaultForwardCalculation()));

		// The ForwardCalculation value exists whether or not the checkbox is shown, so
		// createProject can read it. Only users granted CalculationOptionAccess see the checkbox.
		if (application.getAcl().enabledOrNull(new CalculationOptionAccess(),
				true)) {
			g = g.newLine();
			for (int i = 0; i < tabs.size(); i++) {
				tabs.select(i);
				TableComponent forwardTable = addTable("ForwardTable", g);
				forwardTable.setComponentPadding(3);
				Geometry gf = new Geometry();
				addField(gf, "ForwardCalculation", forwardTable);
				gf = gf.next();
				addLabel(gf, application.getCaption("ProjectPlanning",
						"Automatic forward calculation after creation"),
						forwardTable);
				gf = gf.next();
			}
		}

		// Plausibilitätskontrolle
		g = g.newLine();
		StringList estimatedTimeMessages = new StringList("<br>");
		// Jobs failing isEstimatedTimePossible are listed with their description and
		// getMaximumTime in hours, and the list is shown on every tab.
		for (int i = 0; i < allJobs.size(); i++) {
			String id = (String) allJobs.elementAt(i);
			JobLet job = projectCreator.getJob(id);
			if (!job.isEstimatedTimePossible()) {
				estimatedTimeMessages.add(application.getCaption("Error",
						"Error")
						+ " "
						+ job.getDocument().stringValue("Description")
						+ ": "
						+ application.getCaption("ProjectCreator",
								"Estimated Time exceeds Job Time of") + " "
						+ job.getMaximumTime() + " h");
			}
		}

		if (!estimatedTimeMessages.toString().equals("")) {
			for (int i = 0; i < tabs.size(); i++) {
				TableComponent messagesTable = addTable("MessagesTable", g);
				g = g.newLine();

				tabs.select(i);

				addLabel(new Geometry(), estimatedTimeMessages.toString(),
						messagesTable);

				g = g.newLine();
				g = g.newLine();
			}
		}

		// label row for jobs
		g = g.newLine();

		for (int i = 0; i < tabs.size(); i++) {
			tabs.select(i);
			add((byte) 6, g.scale(15, 1),
					(String) null);
		}

		g = g.newLine();

		List<TableComponent> jobsTables = new ArrayList<TableComponent>();

		for (int i = 0; i < tabs.size(); i++) {
			tabs.select(i);
			TableComponent jobsTable = addTable("JobsTable", g);
			jobsTable.setBackgroundColor(Color.LIGHT_GRAY);
			jobsTable.setComponentSpacing(1);
			jobsTable.setComponentPadding(1);
			jobsTables.add(jobsTable);
		}

		Geometry gj = new Geometry();

		Color listHeaderColor = visualConfig.getListHeaderColor();

		for (int i = 0; i < tabs.size(); i++) {
			tabs.select(i);

			TableComponent jobsTable = jobsTables.get(i);
			gj = new Geometry();

			ViewComponent c = addLabel(
					gj,
					application.getCaption("ProjectCreator", "Job"),
					jobsTable);
			c.setBackgroundColor(listHeaderColor);

			gj = gj.next();

			c = addLabel(gj, application.getCaption("ProjectCreator",
					"Employee"), jobsTable);
			c.setBackgroundColor(listHeaderColor);
			gj = gj.next();

			c = addLabel(gj, application.getCaption("ProjectCreator", "Time"),
					jobsTable);
			c.setBackgroundColor(listHeaderColor);
			gj = gj.next();

			c = addLabel(gj, application.getCaption("ProjectCreator",
					"SplitTimes"), jobsTable);
			c.setBackgroundColor(listHeaderColor);
			gj = gj.next();

			c = addLabel(gj, application.getCaption("ProjectCreator",
					"Occupation"), jobsTable);
			c.setBackgroundColor(listHeaderColor);
			gj = gj.next();

			c = addLabel(
					gj,
					application.getCaption("ProjectCreator", "SubProject"),
					jobsTable);
			c.setBackgroundColor(listHeaderColor);
			gj = gj.next();

			c = addLabel(gj, application.getCaption("ProjectCreator",
					"BeginDatePlanning"), jobsTable);
			c.setBackgroundColor(listHeaderColor);
			gj = gj.next();

			c = addLabel(gj, application.getCaption("ProjectCreator",
					"EndDatePlanning"), jobsTable);
			c.setBackgroundColor(listHeaderColor);
			gj = gj.next();

			// The InternalNote column exists only when the Job template has that field; the
			// per-job rows and the listener check the same condition.
			if (application.getTemplate("Job").hasValue(
					"InternalNote")) {
				c = addLabel(gj, application.getCaption("ProjectCreator",
						"InternalNote"), jobsTable);
				c.setBackgroundColor(listHeaderColor);
				gj = gj.next();
			}
		}

		gj = gj.newLine();

		// Get an information about the capacity of the employees
		boolean employeeCapacityCaptionWithEstimated = getEmployeeCapacityCaptionWithEstimated();

		// gStart marks the first job row so each new page tab starts there again, while gAll keeps
		// growing down the All tab.
		Geometry gStart = new Geometry(gj);
		Geometry gAll = new Geometry(gj);
		int tab = 0;
		int elementOnTab = 0;
		int allTab = tabs.size() - 1;

		for (int i = 0; i < coll.size(); i++) {
			String id = coll.get(i).stringValue();

			JobLet jobUtil = projectCreator.getJob(id);

			// The sixth job of a tab starts the next tab at gStart, with the counter reset to 0.
			if (++elementOnTab > MAX_ELEMENTS_ON_TAB) {
				elementOnTab = 0;
				tab++;

				gj = new Geometry(gStart);
			}

			TableComponent jobsTable = jobsTables.get(tab);

			Document job = jobUtil.getDocument();

			// Jobname
			// all and current tab
			makeLabel(gj, gAll, tab, allTab, job.stringValue("Description"), jobsTable);
			gj = gj.next();
			gAll = gAll.next();

			// Employee(s)
			try {
				// Per-job fields are named '<id>_employees', '_time', '_split', '_occupation',
				// '_BeginDatePlanning', '_EndDatePlanning' and '_note'. The listener,
				// getDropDownOptions and setFieldValue find them by these names.
				String employeeField = id + "_employees";
				
				createEmployeeCollection(id, job, jobUtil, employeeCapacityCaptionWithEstimated, employeeField);

				document.addValue(employeeField, new Value(jobUtil.getEmployees()));
				// Normally the dropdown lists the suitable employees prepared by
				// createEmployeeCollection. In all-employees mode it queries active employees plus
				// those whose Status is one of the configured plannable states.
				if (!allEmployees) {

					document.setProperty(employeeField,
							"Collection", "ProjectCreator_" + employeeField);
					
					if(application.gui5()) {
						// A single select box in Gui5
						document.setProperty(employeeField,
								"IsSelectBox", true);
					}

				} else {

					String idqlQuery = "idql:Employee: ( Active = 1 )";

					ValueList plannableEmployees = new ValueListImpl(application);

					Document projectileConfig = projectile
							.getCustomization("Projectile");
					if (projectileConfig != null) {
						if (projectileConfig
								.hasValue("PlannableEmployeesTable")) {
							plannableEmployees = projectileConfig
									.collectionValue("PlannableEmployeesTable");
						}
					}

					// With states A and B the query becomes idql:Employee: ( Active = 1 )OR
					// (Status = "A")OR (Status = "B").
					for (int p = 0; p < plannableEmployees.size(); p++) {
						String state = plannableEmployees.get(p).stringValue();

						// the state(EmployeeState) in the database is as Text
						// saved
						idqlQuery += "OR (Status = \"" + state + "\")";

					}

					document.setProperty(employeeField,
							"Query", idqlQuery);

					document.setProperty(employeeField,
							"IsSelectBox", true);

				}
				document.setProperty(employeeField, "DefaultType",
						"DOCUMENT_LINK");
				document.setProperty(employeeField,
						"AllowedDocumentType", "Employee");
				// No duplicates and no New button, so employees can only be chosen from existing
				// Employee documents.
				document.setProperty(employeeField,
						"AllowDuplicates", false);

				// no new Employee in ProjectCreator
				document.setProperty(employeeField,
						"ShowNew", false);

				// Employees
				makeField(gj, gAll, employeeField, tab, allTab, jobsTable);
				gj = gj.next();
				gAll = gAll.next();

				// Time (estimated)
				String timeField = id + "_time";
				// Time, split and occupation start from the job's current values and are written
				// back by Set or Next.
				document.addValue(timeField, new Value(
						job.getValue("EstimatedTime")));
				document.setProperty(timeField, "SubType",
						"DURATION");
				document.setProperty(timeField, "Unit", "h");
				makeField(gj, gAll, timeField, tab, allTab, jobsTable);
				gj = gj.next();
				gAll = gAll.next();

				// Split
				String splitField = id + "_split";
				document.addValue(splitField, new Value(
						jobUtil.isTimeSplit()));
				makeField(gj, gAll, splitField, tab, allTab, jobsTable);
				gj = gj.next();
				gAll = gAll.next();

				// Occupation
				String occupationField = id + "_occupation";
				document.addValue(occupationField, new Value(job
						.getValue("Occupation")));
				document.setProperty(occupationField, "ShowGoto",
						false);
				document.setProperty(occupationField, "ShowPaste",
						false);
				document.setProperty(occupationField,
						"ShowRemove", false);
				document.setProperty(occupationField,
						"AllowedDocumentType", "Occupation");
				document.setProperty(occupationField, "Query", "Occupations"); // keine
																				// Category-Occupationen
				makeField(gj, gAll, occupationField, tab, allTab, jobsTable);
				gj = gj.next();
				gAll = gAll.next();

				// SubProject(Ticket)
				makeLabel(gj, gAll, tab, allTab, jobUtil.getParentObject()
						.getDocument().stringValue("Description"), jobsTable);
				gj = gj.next();
				gAll = gAll.next();

				// Begin and end dates are stored as fields but not laid out, so the workload
				// dropdown can read the job period. The screen shows them as plain labels.
				document.addValue(id + "_BeginDatePlanning", jobUtil
						.getDocument().getValue("BeginDatePlanning"));
				makeLabel(gj, gAll, tab, allTab, jobUtil.getDocument()
						.dateTimeValue("BeginDatePlanning").getDateString(), jobsTable);
				gj = gj.next();
				gAll = gAll.next();

				document.addValue(id + "_EndDatePlanning", jobUtil.getDocument()
						.getValue("EndDatePlanning"));
				makeLabel(gj, gAll, tab, allTab, jobUtil.getDocument()
						.dateTimeValue("EndDatePlanning").getDateString(), jobsTable);
				gj = gj.next();
				gAll = gAll.next();

				if (application.getTemplate("Job").hasValue(
						"InternalNote")) {
					String noteField = id + "_note";
					document.addValue(noteField, new Value(job
							.getValue("InternalNote")));
					document.setProperty(noteField, "Type", "STRING");
					document.setProperty(noteField, "Size", "255");
					makeField(gj, gAll, noteField, tab, allTab, jobsTable);
					gj = gj.next();
					gAll = gAll.next();
				}
			} catch (Exception ex) {
				application.log(ex);

			}

			gj = gj.newLine();
			gAll = gAll.newLine();
		}

		// Restore the tab selected in the last install-call
		if (installJobsTab == -1) {
			tabs.select(tabs.size() - 1);// letzter tab = all
		} else {
			tabs.select(installJobsTab);// letzter gemerkter Tab
		}

		setActionListener(new ExtendedActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) throws Exception {

				ProjectCreationView view = (ProjectCreationView) e.getSource();
				Document document = view.getDocument();

				// Remembered on every action, so the rebuild after Set reopens the same tab.
				installJobsTab = tabs.getSelectedTabIndex();

				// Back empties every job's employees before stepping back. The remembered
				// presetEmployees fill them in again on the next visit.
				if (e.getActionCommand().equals("Back")) {
					// reset the employees of all jobs
					Vector allJobs = projectCreator.getAllJobs();
					for (int i = 0; i < allJobs.size(); i++) {
						String id = (String) allJobs.elementAt(i);
						JobLet jobUtil = projectCreator.getJob(id);
						// leere Liste setzen
						jobUtil.setEmployees(new ValueListImpl(application));
					}
					state--;
					install(false, true);
				}

				// Set and Next both write each job's screen values back: employee list, split
				// flag, EstimatedTime, Occupation and, when present, InternalNote.
				if (e.getActionCommand().equals("Set")
						|| e.getActionCommand().equals("Next")) {
					Vector allJobs = projectCreator.getAllJobs();
					for (int i = 0; i < allJobs.size(); i++) {
						String id = (String) allJobs.elementAt(i);

						JobLet jobUtil = projectCreator.getJob(id);
						Document job = jobUtil.getDocument();

						String employeeField = id + "_employees";

						String timeField = id + "_time";

						String splitField = id + "_split";

						String occupationField = id + "_occupation";

						String noteField = id + "_note";

						jobUtil.setEmployees(document
								.collectionValue(employeeField)); // liste
						// neu
						jobUtil.setTimeSplit(document
								.booleanValue(splitField));
						job.setValue("EstimatedTime", document
								.getValue(timeField));
						job.setValue("Occupation", document
								.getValue(occupationField));

						if (application.getTemplate("Job").hasValue(
								"InternalNote")) {
							job.setValue("InternalNote", document
									.getValue(noteField));
						}
					}
				}

				// Set rebuilds the screen, recomputing capacities and captions; Next checks the
				// jobs before creating anything.
				if (e.getActionCommand().equals("Set")) {

					install(true, true);

				} else if (e.getActionCommand().equals("Next")) {
					// Check all
					// Create Jobs, if ok..

					checkJobsEmployeesOccupationsAndTimes();

				} else if (e.getActionCommand().equals("JobsOKConfirmed")) {
					createProject(false);
				} else if (e.getActionCommand().equals("JobsOKConfirmed_GenerateEmptyProjectsAlso")) {
					createProject(true);
				}
			}
		});
	}

	/**
	 * Generate the employee collection for the given job.
	 *
	 * @param id
	 * @param job
	 * @param jobUtil
	 * @param employeeCapacityCaptionWithEstimated
	 * @param employeeField
	 */
	private void createEmployeeCollection(String id, Document job, JobLet jobUtil, boolean employeeCapacityCaptionWithEstimated, String employeeField) {
		// Nothing is built in all-employees mode, where the field uses a query instead of a
		// collection.
		if (!allEmployees) {
			try {
				CollectionDocument suitableEmployees = getSuitableEmployees(
						job.documentLinkValue("Occupation"), job.dateValue(
								"BeginDatePlanning").getTime());
				DateTime begin = new DateTime(job
						.dateTimeValue("BeginDatePlanning"));
				DateTime end = new DateTime(job
						.dateTimeValue("EndDatePlanning"));

				CollectionDocument suitableEmployeesWithCaptions = new CollectionDocument(
						application, "", false);

				for (int employeeCount = 0; employeeCount < suitableEmployees
						.getDocumentCount(); employeeCount++) {
					Document employee = suitableEmployees
							.getDocument(employeeCount);
					DocumentLink employeeLink = new DocumentLink(employee);

					// With showCapacity, each entry's temporary caption shows the employee's name,
					// load and estimated load over the job period, and the maximum load in
					// brackets. For example, a load of 0.456 prints as 45.6%.
					if (showCapacity) {
						ComputationCache computationCache = ComputationCache
								.getInstance(application);

						EmployeeSnapshot employeeSnapshot = new EmployeeSnapshotImpl(
								employee);

						WorkLoadInfo workLoad = employeeSnapshot
								.calculateWorkLoad(projectile, begin.getTime(),
										end.getTime(),
										computationCache);
						
						String workLoadCaption = application.getCaption(employeeLink, false)
								+ " "
								+ Value.round(workLoad.getLoad() * 100, 1)
								+ "%"
								+ " | "
								+ Value.round(workLoad.getEstimatedLoad()
										* 100, 1) + "%" + " ("
								+ Value.round(workLoad.getMaxLoad() * 100, 1)
								+ "%)";
						
						employeeLink.setTempCaption(workLoadCaption);
					}

					suitableEmployeesWithCaptions.addDocumentLink(employeeLink);
				}

				// The collection named after the field is cleared and refilled only after every
				// entry is built, so a failure above leaves its previous content. Exceptions here
				// are swallowed.
				ValueList data = application.getCollectionManager()
						.getCollection("ProjectCreator_" + employeeField);
				data.clear();

				data.add(suitableEmployeesWithCaptions.getCollection(), false);
			} catch (Exception ex) {
			}
		}
	}

	private void makeLabel(Geometry gj, Geometry gAll, int tab, int allTab, String caption,
			TableComponent jobsTable) {
		// Adds the same caption twice, to the job's page tab at gj and to the All tab at gAll, so
		// the caller advances both grids together.
		tabs.select(tab);
		LabelComponent label = addLabel(gj, caption , jobsTable);
		label.setBackgroundColor(Color.WHITE);

		tabs.select(allTab);
		label = addLabel(gAll, caption , jobsTable);
		label.setBackgroundColor(Color.WHITE);
	}

	private void makeField(Geometry gj, Geometry gAll, String fieldName, int tab, int allTab,
			TableComponent jobsTable) {
		// Same pairing for an input field. Both components bind to one document field name, so the
		// two tabs show and edit the same value.
		tabs.select(tab);
		FieldComponent field = addField(gj, fieldName, jobsTable);
		field.setBackgroundColor(Color.WHITE);

		tabs.select(allTab);
		field = addField(gAll, fieldName, jobsTable);
		field.setBackgroundColor(Color.WHITE);
	}

	/**
	 * Move structure dialog.
	 */
	private void installMove() {
		Document document = getDocument();

		int row = 1;

		// A separate view on the wizard's own document, so the Time, Type and Direction fields are
		// added to that document.
		View moveView = application.getViewManager().createView();

		moveView.setDocument(document);

		// Move
		// X Date Units into the past/Future
		ViewComponent component = moveView.createViewComponent((byte) 1, ""
				+ row + ",0", 0, row, 1, 1);
		((LabelComponent) component).setCaption(application.getCaption(
				"ProjectCreator_Move", "Move Structure"));
		((LocalizeableComponent) component).setAutoTranslate(false);
		moveView.install(component);

		component = moveView.createViewComponent((byte) 1, ""
				+ row + ",3", 3, row, 1, 1);
		((LabelComponent) component).setCaption(" "
				+ application.getCaption("ProjectCreator_Move",
						"into the") + " ");
		((LocalizeableComponent) component).setAutoTranslate(false);
		moveView.install(component);

		component = moveView.createViewComponent((byte) 1, ""
				+ row + ",5", 5, row, 1, 1);
		((LabelComponent) component).setCaption(" "
				+ application.getCaption("ProjectCreator_Move", "."));
		((LocalizeableComponent) component).setAutoTranslate(false);
		moveView.install(component);
		// Wie viele
		String timeField = "Time";
		try {
			// Defaults are 0, DAYS and FUTURE. On a repeat visit the existing value is kept and
			// the exception is ignored.
			document.addValue(timeField, new Value(0), false);
		} catch (Exception ex) {
		}

		component = moveView.createViewComponent((byte) 3,
				timeField, 1, row, 5, 1);

		moveView.install(component);

		// Type
		String typeField = "Type";
		try {
			document.addValue(typeField, new Value("DAYS"),
					false);
		} catch (Exception ex) {
		}
		component = moveView.createViewComponent((byte) 3,
				typeField, 2, row, 1, 1);
		((FieldComponent) component)
				.setCollection("ProjectCreator_Move_Type");
		moveView.install(component);

		// Richtung?
		String directionField = "Direction";
		try {
			document.addValue(directionField, new Value(
					"FUTURE"), false);
		} catch (Exception ex) {
		}
		component = moveView.createViewComponent((byte) 3,
				directionField, 4, row, 1, 1);
		((FieldComponent) component)
				.setCollection("ProjectCreator_Move_Direction");
		moveView.install(component);

		// The dropdown choices are rebuilt each time the dialog opens.
		ValueList types = application.getCollectionManager().getCollection(
				"ProjectCreator_Move_Type");
		types.clear();

		try {
			types.add(new Value("DAYS"));
			types.add(new Value("WEEKS"));
			types.add(new Value("MONTHS"));
			types.add(new Value("YEARS"));
		} catch (Exception ex) {
		}

		ValueList directions = application.getCollectionManager().getCollection(
				"ProjectCreator_Move_Direction");
		directions.clear();

		try {
			directions.add(new Value("FUTURE"));
			directions.add(new Value("PAST"));
		} catch (Exception ex) {
		}

		row++;

		// Move and Abort buttons
		component = moveView.createViewComponent((byte) 2, "0"
				+ row, 0, row, 1, 1);
		((LabelComponent) component).setCaption(application.getCaption(
				"ProjectCreator", "Move"));
		((LocalizeableComponent) component).setAutoTranslate(false);

		((ButtonComponent) component).setOnAction("actionEvent:Move");
		moveView.install(component);

		component = moveView.createViewComponent((byte) 2, "1"
				+ row, 1, row, 1, 1);
		((LabelComponent) component).setCaption(application.getCaption(
				"ProjectCreator", "Abort"));
		((LocalizeableComponent) component).setAutoTranslate(false);

		((ButtonComponent) component).setOnAction("actionEvent:Abort");
		moveView.install(component);

		component = moveView.createViewComponent((byte) 1, "help",
				0, 0, 4, 1);

		((LabelComponent) component)
				.setCaption(application.getCaption("ProjectCreator",
						"ProjectCreator HelpPage: Move Structure"));
		((LocalizeableComponent) component).setAutoTranslate(false);
		
		moveView.setCaption(application.getCaption(
				"Application", "ProjectCreator"));
		moveView.install(component);
		application.showView(moveView);

		moveView.setActionListener(new ExtendedActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) throws Exception {

				View view = (View) e.getSource();
				Document document = view.getDocument();

				// Move clears the flag before rebuilding; otherwise install would open this dialog
				// again. Amount and unit map to a Calendar field, so 2, WEEKS, PAST gives
				// moveStructure(WEEK_OF_YEAR, -2), and DAYS uses DAY_OF_YEAR.
				if (e.getActionCommand().equals("Move")) {
					move = false;
					int amount = document.intValue("Time");
					String direction = document.stringValue("Direction");
					if (direction.equals("PAST")) {
						amount = -amount;
					}
					String typeString = document.stringValue("Type");
					int type = Calendar.DAY_OF_YEAR;
					if (typeString.equals("WEEKS")) {
						type = Calendar.WEEK_OF_YEAR;
					} else if (typeString.equals("MONTHS")) {
						type = Calendar.MONTH;
					} else if (typeString.equals("YEARS")) {
						type = Calendar.YEAR;
					}

					projectCreator.moveStructure(type, amount);

					application.close(view);
					install(true, true);

				} else if (e.getActionCommand().equals("Abort")) {
					// Abort only clears the flag and rebuilds the same step.
					move = false;
					application.close(view);
					install(true, true);
				}
			}
		});
	}

	/**
	 * Install the last view: show the error or the created project.
	 */
	private void installFinal() {

		// A save failure recorded by createProject is shown with its message and logged.
		if (failed != null) {
			ViewComponent component = createViewComponent(
					(byte) 1, "1,0", 0, 1, 1, 1);

			((LabelComponent) component)
					.setCaption(application.getCaption("ProjectCreator",
							"An Error occured while saving the Documents")
							+ ":" + failed.getMessage());
			application.log(failed);
			((LocalizeableComponent) component).setAutoTranslate(false);
			install(component);
		} else {
			boolean show = true;
			// A template creator's callback, when set, runs instead of opening the top project.
			if (projectCreator instanceof ProjectTemplatesCreator) {
				SimpleCallback callback = ((ProjectTemplatesCreator) projectCreator)
						.getCallback();
				if (callback != null) {
					show = false;
					callback.callback(null);
				}
			}

			if (show) {
				try {
					application.showDocument(projectCreator.getTopProject()
							.getDocument());
				} catch (ApplicationException ex) {
					application.log(ex);
				}
			}
			// Marks the wizard as done, so install closes it after this build.
			complete = true;
		}
	}

	/**
	 * load project structure.
	 */
	private boolean load() {
		// Builds projectCreator for the chosen creator. On failure it steps state back one,
		// undoing the caller's increment, reports the error and returns false. On success it calls
		// setupComplete and returns true.
		switch (creator) {
		case TEMPLATE:
			try {
				Datastore targetDs = application.getDefaultDatastore();

				String loadFileName = templateFilename;

				// templateHandling resolves the chosen name, and its first result is the file that
				// is loaded.
				loadFileName = ProjectTemplate.templateHandling(application,
						loadFileName)[0];

				projectCreator = new ProjectTemplatesCreator(application,
						targetDs, null, // No translations
						null, // No translations
						loadFileName);

				// Only the template branch turns number import off.
				projectCreator.setImportNumbers(false);

				break;
			} catch (Exception ex) {
				application.log(ex);
				state--;

				showDialog(new ViewDialog((byte) 2, application
						.getCaption("ProjectCreator",
								"error import importing file:")
						+ ex.getMessage(), null));
				return false;
			}
		case MS_PROJECT:
			try {
				MSProject msProject = new MSProject(application);
				Datastore targetDatastore = application.getDefaultDatastore();
				// occupations and employee translation table

				ValueList employeeTranslation = projectCreationConfig
						.getEmployeeTranslationTable();

				// The MS_PROJECT creator takes the configured occupation and employee translation
				// tables. The uploaded file is parsed by MSProject's configured format, and its
				// records fill the creator.
				projectCreator = new ProjectCreator(application,
						targetDatastore, projectCreationConfig
								.getOccupationTranslationTable(),
						employeeTranslation);
				Records records = msProject.getFormat().parse(uploadedFile,
						application);
				de.norvovex.modules.msproject.ProjectCreator msProjectCreator = new de.norvovex.modules.msproject.ProjectCreator(
						msProject);
				msProjectCreator.fill(projectCreator, records);
				break;
			} catch (ParseException ex) {
				// A parse error only shows its message; other exceptions are also logged.
				state--;
				application.getCurrentView()
						.showError(
								application.getCaption("ProjectCreator",
										"error import importing file")
										+ ": " + ex.getMessage());
				return false;
			} catch (Exception ex) {
				state--;
				application.log(ex);
				application.getCurrentView().showError(
						application.getCaption("ProjectCreator",
								"error import importing file")
								+ ": " + ex.getMessage(), null);
				return false;
			}
		default:
			state--;
			showDialog(new ViewDialog((byte) 2, application
					.getCaption("ProjectCreator",
							"importer not implemented yet"), null));
			break;
		}
		projectCreator.setupComplete();
		return true;
	}

	private Document getTopProject() {
		// Returns null when the creator has no top project.
		ProjectLet topProject = projectCreator.getTopProject();
		if (topProject == null)
			return null;
		return topProject.getDocument();
	}

	/**
	 * @param validity
	 */
	private int addInstallParameterData(ProjectCreator.Validity validity) {
		// Returns the next free row. It starts at 1, the button table takes row 1, and the Move
		// button and a validity message take one more row each, so with both shown it returns 4.
		int row = 1;

		Document document = getDocument();

		ViewComponent component = null;

		TableComponent buttonTable = addTable("ButtonTable", new Geometry(3, 1,
				0, row++));
		buttonTable.setComponentSpacing(3);

		Geometry g = new Geometry();

		addButton(g, application.getCaption("ProjectCreator", "Back"), null,
				null, "actionEvent:Back", buttonTable);
		g = g.next();

		addButton(g, application.getCaption("ProjectCreator", "Next Step"),
				null, null, "actionEvent:Next", buttonTable);
		g = g.next();

		// Check fires Set, which the parameter listener handles by reloading contacts and
		// rebuilding.
		addButton(g, application.getCaption("ProjectCreator", "Check"), null,
				null, "actionEvent:Set", buttonTable);
		g = g.next();
		
		ViewComponent space = addSpace(g);
		space.setWidth("90%");
		
		g = g.newLine();
		
		// Choices 0 to 4 for the beautify mode, refilled on each call; their labels come from the
		// ProjectCreation_BeautifyDateOptions caption category.
		ValueList beautifyDateOptions = application.getCollectionManager().getCollection("ProjectCreation_BeautifyDateOptions");
		beautifyDateOptions.clear();
		
		beautifyDateOptions.add(new Value (0, (byte) 1));
		beautifyDateOptions.add(new Value (1, (byte) 1));
		beautifyDateOptions.add(new Value (2, (byte) 1));
		beautifyDateOptions.add(new Value (3, (byte) 1));
		beautifyDateOptions.add(new Value (4, (byte) 1));
		
		try {
			// Starts from the creator's current mode. If the field already exists,
			// DuplicateValueException keeps the existing one.
			document.addValue("ProjectCreationView_BeautifyDateOptions", new Value(projectCreator.getBeautifyBeginEndDatesMode(), (byte) 1), false);
			document.setProperty("ProjectCreationView_BeautifyDateOptions", "Collection", new Value("ProjectCreation_BeautifyDateOptions"));
			document.setProperty("ProjectCreationView_BeautifyDateOptions", "CaptionsCategory", new Value("ProjectCreation_BeautifyDateOptions"));	
		} catch (DuplicateValueException ex) {
		}

		addField(g.scale(4, 1), "ProjectCreationView_BeautifyDateOptions", buttonTable);

		if (showMoveButton) {
			component = createViewComponent((byte) 2, ""
					+ row + ",2", 2, row, 1, 1);
			((LabelComponent) component).setCaption(application.getCaption(
					"ProjectCreator", "Move"));
			((LocalizeableComponent) component).setAutoTranslate(false);

			((ButtonComponent) component).setOnAction("actionEvent:Move");
			install(component);
			row++;
		}
		// A nonzero validity shows the creator's message across three columns.
		if (validity.validity != 0) {
			component = createViewComponent((byte) 1, "" + row, 0,
					row, 3, 1);
			((LabelComponent) component).setCaption(validity.message);
			install(component);
			row++;
		}
		return row;
	}

	/**
	 * Refills ProjectCreator_Contacts with the non-blocked contacts of the document's Customer,
	 * sorted by caption, and clears contact fields that no longer fit.
	 */
	public void loadContacts(Document document) {
		Document customer = null;
		String collectionName = "ProjectCreator_Contacts";

		Application application = document.getApplication();

		// Access errors on the customer are ignored and leave customer null, which clears the
		// contact choices.
		try {
			DocumentLink customerLink = document.getValue("Customer").documentLinkValue();
			if (customerLink != null) {
				customer = application.getDocument(customerLink);
			}
		} catch (DatastoreException ex) {
			application.log(ex);

		} catch (AccessException ex) {

		}

		// Without a customer, the contacts collection becomes the emptied 'Empty' collection, and
		// Contact, Contact2 and Contact3 are cleared.
		if (customer == null) {
			CollectionManager collectionManager = application
					.getCollectionManager();
			ValueList coll = collectionManager.getCollection("Empty");
			coll.clear();
			application.getCollectionManager().setCollection(collectionName, coll);

			// Contact
			document.setValue("Contact",
					new Value(Value.TYPE_DOCUMENT_LINK));
			if (document.hasValue("Contact2"))
				document.setValue("Contact2", new Value(
						Value.TYPE_DOCUMENT_LINK));

			if (document.hasValue("Contact3"))
				document.setValue("Contact3", new Value(
						Value.TYPE_DOCUMENT_LINK));

		} else {
			// Works on a copy of the customer's Contacts and drops each contact whose Blocked is
			// true. The index steps back after a removal so the next entry is not skipped.
			ValueList contacts = new ValueListImpl(customer.getValue("Contacts")
					.collectionValue());
			for (int contactIndex = 0; contactIndex < contacts.size(); contactIndex++) {
				Value contactValue = contacts.get(contactIndex);
				DocumentLink link = contactValue.documentLinkValue();
				link.setAccessControl(false);
				Document contactDoc = null;
				try {
					contactDoc = application.getDocument(link);
					// hier den eintrag mit captionlink ersetzen
					contactValue.setValue(link);

				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (AccessException ex) {
					application.log(ex);
				}

				if (contactDoc != null && contactDoc.hasValue("Blocked") && contactDoc.booleanValue("Blocked")) {
					contacts.remove(contactIndex);
					contactIndex--;
				}
			}

			ValueList contactsSorted = new ValueListImpl();

			// alle Caption holen & sort
			SortedMap<String, Value> map = new TreeMap<String, Value>();
			// Sorted by caption through a TreeMap, so two contacts with the same caption keep only
			// the later one.
			for (int k = 0; k < contacts.size(); k++) {
				Value v = contacts.get(k);
				DocumentLink link = v.documentLinkValue();

				map.put(application.getCaption(link), v);
			}

			Iterator<String> i = map.keySet().iterator();

			while (i.hasNext()) {
				String caption = i.next();
				Value v = map.get(caption);
				contactsSorted.add(v);
			}

			application.getCollectionManager().setCollection(collectionName,
					contactsSorted);

			// A Contact no longer in the filtered list is cleared.
			if (!contacts.contains(document.getValue("Contact"))) {
				document.setValue("Contact", new Value(Value.TYPE_DOCUMENT_LINK));
			}
		}

	}

	/**
	 * Same filtering and sorting as loadContacts, applied to the PartnerCustomer's contacts and to
	 * ProjectCreator_PartnerContacts. Without a partner, only PartnerContact is cleared.
	 */
	public void loadPartners(Document document) {
		Document partner = null;
		String collectionName = "ProjectCreator_PartnerContacts";

		Application application = document.getApplication();

		try {
			DocumentLink partnerLink = document.getValue("PartnerCustomer")
					.documentLinkValue();
			if (partnerLink != null) {
				partner = application.getDocument(partnerLink);
			}
		} catch (DatastoreException ex) {
			application.log(ex);
		} catch (AccessException ex) {

		}

		if (partner == null) {
			CollectionManager collectionManager = application
					.getCollectionManager();
			ValueList coll = collectionManager.getCollection("EmptyPartner");
			coll.clear();
			application.getCollectionManager().setCollection(collectionName, coll);

			// PartnerContact
			document.setValue("PartnerContact",
					new Value(Value.TYPE_DOCUMENT_LINK));

		} else {
			ValueList contacts = new ValueListImpl(partner.getValue("Contacts")
					.collectionValue());
			for (int contactIndex = 0; contactIndex < contacts.size(); contactIndex++) {
				Value partnerValue = contacts.get(contactIndex);
				DocumentLink link = partnerValue.documentLinkValue();
				link.setAccessControl(false);
				Document partnerDoc = null;
				try {
					partnerDoc = application.getDocument(link);
					// hier den eintrag mit captionlink ersetzen
					partnerValue.setValue(link);

				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (AccessException ex) {
					application.log(ex);
				}

				if (partnerDoc != null && partnerDoc.hasValue("Blocked") && partnerDoc.booleanValue("Blocked")) {
					contacts.remove(contactIndex);
					contactIndex--;
				}
			}

			ValueList contactsSorted = new ValueListImpl();

			// alle Caption holen & sort
			SortedMap<String, Value> map = new TreeMap<String, Value>();
			for (int k = 0; k < contacts.size(); k++) {
				Value v = contacts.get(k);
				DocumentLink link = v.documentLinkValue();

				map.put(application.getCaption(link), v);
			}

			Iterator<String> i = map.keySet().iterator();

			while (i.hasNext()) {
				String caption = i.next();
				Value v = map.get(caption);
				contactsSorted.add(v);
			}

			application.getCollectionManager().setCollection(collectionName,
					contactsSorted);

			if (!contacts.contains(document.getValue("PartnerContact"))) {
				document.setValue("PartnerContact", new Value(Value.TYPE_DOCUMENT_LINK));
			}
		}

	}

	/**
	 * Calculates the capacity of the employees.
	 * 
	 */
	public void generateCapacities() {
		// Starts from empty plans each time, so repeated calls do not plan a job twice.
		clearCapacities();
		// Plan employees in capacity view
		Vector allJobs = projectCreator.getAllJobs();
		double probability = projectCreator.getTopProject().getDocument()
				.doubleValue("Probability");
		for (int i = 0; i < allJobs.size(); i++) {
			String id = (String) allJobs.elementAt(i);
			JobLet jobUtil = projectCreator.getJob(id);
			ValueList employees = jobUtil.getEmployees();
			Document job = jobUtil.getDocument();
			double time = job.doubleValue("EstimatedTime");
			// A split job's estimated time is shared equally, so 30 h split over 3 employees plans
			// 10 h each; an unsplit job plans the full time per employee. Every plan carries the
			// top project's Probability.
			if (jobUtil.isTimeSplit()) {
				time /= employees.size();
			}
			for (int e = 0; e < employees.size(); e++) {
				DocumentLink employee = employees.get(e).documentLinkValue();
				Employee.EmployeeCapacity capacity = getEmployeeCapacity(employee);
				capacity.plan(id, time, probability, job
						.dateTimeValue("BeginDatePlanning"), job
						.dateTimeValue("EndDatePlanning"));
			}
		}
	}

	/**
	 * Removes all planned jobs from the employee capacities.
	 */
	private void clearCapacities() {
		// Cached capacity objects stay in the map; only their planned jobs are removed.
		Iterator<Employee.EmployeeCapacity> employees = employeeCapacities.values()
				.iterator();
		while (employees.hasNext()) {
			Employee.EmployeeCapacity employeeCapacity = employees
					.next();
			employeeCapacity.clearPlanned();
		}
	}

	/**
	 * Returns the employee capacity for the dates of the given job.
	 */
	private double getEmployeeCapacity(Document employee, JobLet job) {
		// Reads the cached capacity over the job's begin and end, passing the job's name;
		// preselection uses it to rank candidates.
		return getEmployeeCapacity(new DocumentLink(employee)).getCapacity(
						job.getDocument().dateTimeValue("BeginDatePlanning"),
						job.getDocument().dateTimeValue("EndDatePlanning"),false,null,job.getName());
	}

	private double getEstimatedEmployeeCapacity(Document employee, JobLet job) {
		return getEmployeeCapacity(new DocumentLink(employee)).getEstimatedCapacity(
						job.getDocument().dateTimeValue("BeginDatePlanning"),
						job.getDocument().dateTimeValue("EndDatePlanning"),false,null,job.getName());
	}


	/**
	 * Retrieve capacity object for employee documentLink.
	 * 
	 * @param employee
	 * @return
	 */
	private Employee.EmployeeCapacity getEmployeeCapacity(DocumentLink employee) {
		// Keeps one capacity object per employee link, created on first request from the loaded
		// Employee and reused by every later planning and lookup in this wizard.
		Employee.EmployeeCapacity employeeCapacity = employeeCapacities.get(employee);
		if (employeeCapacity == null) {
			// A copy of the link with access control switched off is loaded and becomes the map
			// key.
			employee = new DocumentLink(employee);
			employee.setAccessControl(false);
			Document document = null;
			try {
				document = application.getDocument(employee);
			} catch (Exception ex) {
				application.log(ex);
			}
			employeeCapacity = new Employee(document).getCapacity();
			employeeCapacities.put(employee, employeeCapacity);
		}
		return employeeCapacity;
	}

	/**
	 * Retrieve suitable employees for occupation.
	 * 
	 * @param occupation
	 * @return
	 */
	private CollectionDocument getSuitableEmployees(DocumentLink occupation, Date date)
			throws DatastoreException {
		// No occupation yields an empty collection, so such jobs have no candidates.
		if (occupation == null) {
			return new CollectionDocument(application, "", false);
		}
		// Cached by occupation only, so the date of the first request for an occupation decides
		// the list reused for later jobs with that occupation.
		CollectionDocument suitable = occupationEmployeeMap
				.get(occupation);
		if (suitable == null) {
			suitable = Job.getSuitableEmployees(application, occupation, date);
			occupationEmployeeMap.put(occupation, suitable);
		}
		return suitable;
	}

	/**
	 * Continue a project creation at the given step.
	 * 
	 * @param creator
	 * @param step
	 * @param type
	 * @param showMoveButton
	 */
	public static void continueProjectCreation(Application application,
			ProjectCreator creator, int step, byte type, boolean showMoveButton,
			DocumentLink parent) {
		// Builds the view at the selection step first, then overwrites creator, projectCreator,
		// state and showMoveButton and rebuilds. A step outside STATE_PARAMETER to STATE_FINAL
		// falls back to STATE_PARAMETER, so 1 becomes 2 and 5 stays 5.
		ProjectCreationConfig projectCreationConfig = application
				.getComponentOfType(ProjectCreationConfig.class);
		ProjectCreationView view = new ProjectCreationView(application,
				projectCreationConfig, UNDEFINED);
		view.creator = type;
		view.projectCreator = creator;
		if (step >= STATE_PARAMETER && step <= STATE_FINAL) {
			view.state = step;
		} else {
			view.state = STATE_PARAMETER;
		}
		view.showMoveButton = showMoveButton;
		view.install(true, true);
		// The parent link is set after the rebuild, so it lands in the ParentProject field of the
		// freshly built screen.
		if (parent != null)
			view.setFieldValue("ParentProject", new Value(parent));
		application.showView(view);
	}

	private boolean isEnabled(String option) {
		// An import option counts as enabled when the ACL check for its ImportOptionAccess passes.
		return application.getAcl().enabledOrNull(
				new ImportOptionAccess(option), true);
	}

	// Check all jobs: create the project directly or ask the user first
	private void checkJobsEmployeesOccupationsAndTimes() {
		// Collects jobs lacking an employee or an Occupation, and jobs failing
		// isEstimatedTimePossible, each listed as 'id: Description'.
		List<String> jobsWithoutEmployees = new ArrayList<String>();
		List<String> jobsWithoutOccupation = new ArrayList<String>();
		List<String> jobsEstimatedTimeError = new ArrayList<String>();

		List allJobs = projectCreator.getAllJobs();
		for (int i = 0; i < allJobs.size(); i++) {
			String id = (String) allJobs.get(i);
			JobLet jobUtil = projectCreator.getJob(id);

			if (jobUtil.getEmployees().size() == 0) {
				jobsWithoutEmployees.add(id + ": "
						+ jobUtil.getDocument().stringValue("Description"));
			}

			if (jobUtil.getDocument().getValue("Occupation").isNull()) {
				jobsWithoutOccupation.add(id + ": "
						+ jobUtil.getDocument().stringValue("Description"));
			}

			if (!jobUtil.isEstimatedTimePossible()) {
				jobsEstimatedTimeError.add(id
						+ ": "
						+ jobUtil.getDocument().stringValue("Description")
						+ " - "
						+ application.getCaption("ProjectCreator",
								"Estimated Time exceeds Job Time of") + " "
						+ jobUtil.getMaximumTime() + " h");
			}
		}

		// Any such job, or no job at all, makes the user decide. Otherwise creation starts
		// directly through performViewAction with JobsOKConfirmed.
		if (jobsWithoutEmployees.size() + jobsWithoutOccupation.size()
				+ jobsEstimatedTimeError.size() > 0 || allJobs.size() < 1) {

			String[] options = null;
			String[] captions = null;
			// When some projects have no jobs, the dialog adds a choice to create the complete
			// hierarchy. The last option in each array has no action and pairs with the 'Proceed
			// with allocation' caption.
			if (projectCreator.hasProjectsWithoutJobs()) { // leere Projekte
				options = new String[3];
				options[0] = "actionEvent:JobsOKConfirmed";
				options[1] = "actionEvent:JobsOKConfirmed_GenerateEmptyProjectsAlso";
				options[2] = null;

				captions = new String[3];
				captions[0] = application.getCaption("ProjectCreator",
						"Create project");
				captions[1] = application.getCaption("ProjectCreator",
						"Create project (complete hierarchy)");
				captions[2] = application.getCaption("ProjectCreator",
						"Proceed with allocation");
			} else { // Weiter allokieren
				options = new String[2];
				options[0] = "actionEvent:JobsOKConfirmed";
				options[1] = null;

				captions = new String[2];
				captions[0] = application.getCaption("ProjectCreator",
						"Create project");
				captions[1] = application.getCaption("ProjectCreator",
						"Proceed with allocation");
			}

			String message = "";
			if (jobsWithoutEmployees.size() > 0) {
				message += application.getCaption("ProjectCreator",
						"Not every job has been allocated to an employee.")
						+ "\n"
						+ application
								.getCaption("ProjectCreator",
										"Following jobs will therefore not be created:")
						+ "\n"
						+ CollectionUtils.toString(jobsWithoutEmployees, "\n")
						+ "\n\n";
			}
			if (jobsWithoutOccupation.size() > 0) {
				message += application.getCaption("ProjectCreator",
						"Not every job has been allocated to an occupation.")
						+ "\n"
						+ application.getCaption("ProjectCreator",
								"Following jobs will therefore not be created:")
						+ "\n"
						+ CollectionUtils.toString(jobsWithoutOccupation, "\n")
						+ "\n\n";
			}
			if (jobsEstimatedTimeError.size() > 0) {
				message += application.getCaption("ProjectCreator",
						"Jobs with implausible estimated time.")
						+ "\n"
						+ application.getCaption("ProjectCreator",
								"Following jobs will therefore not be created:")
						+ "\n"
						+ CollectionUtils.toString(jobsEstimatedTimeError, "\n")
						+ "\n\n";
			}

			showDialog(new ViewDialog((byte) 4, message, null, options,
					captions, false));

		} else {
			// all selected
			try {
				application.performViewAction(this,
						"actionEvent:JobsOKConfirmed");
			} catch (Exception ex) {
				application.show(ex);
			}
		}

	}

	/**
	 * Save the project structure and optionally run the forward calculation.
	 */
	private void createProject(boolean createEmptyProjects) {
		// Reads ForwardCalculation from the jobs screen's document.
		Document document = getDocument();
		Exception exceptionInForwardCalculation = null;
		try {
			// Saves the structure; createEmptyProjects is handed to the creator before saving.
			projectCreator.setCreateEmptyProjects(createEmptyProjects);
			projectCreator.save();

			// a structure created below a project joins its hierarchy: it is one of the parent's
			// Subprojects and each of its projects takes the parent's top project
			if (parentProject != null) {
				// The created top project is added to the parent's Subprojects and the parent is
				// saved. The created project and every subproject returned by getSubprojects then
				// run changeHierarchy.
				Document created = projectCreator.getTopProject().getDocument();
				Document parent = application.getDocument(parentProject);
				parent.collectionValue("Subprojects").add(new Value(created.createDocumentLink()));
				parent.save(true, false);
				CollectionDocument structure = new de.norvovex.project.Project(created).getSubprojects(true, false);
				structure.addDocument(created);
				for (Document project : structure) {
					new de.norvovex.project.Project(project).changeHierarchy(project, false);
				}
			}

			// Forward Calculation
			if (document.hasValue("ForwardCalculation")
					&& document.booleanValue("ForwardCalculation")) {
				// Forward calculation runs on the saved structure. It starts at the top project's
				// planned begin date, uses the standard calendar's working hours per day, and has
				// the passive-employee, active-only and closed-job options off.
				try {
					Document creatorTopProject = projectCreator.getTopProject()
							.getDocument();
	
					Project project = new ProjectDocument(creatorTopProject);
					
					CalculationProtocol protocol = new CalculationProtocol(
							new MemoryLog(application));
	
					boolean usePassiveEmployees = false;
					boolean addOnlyActiveJobs = false;
					boolean removeClosedJobs = false;
	
					double workingHoursDay = projectile.getStandardCalendar()
							.getWorkingHoursDay();
	
					Date startPoint = project.getProjectBeginDatePlanning();
	
					DocumentBasedConfiguration configuration = new DocumentBasedConfiguration();
	
					// Uses the first ProjectPlanningConfiguration by Name, queried with
					// 'Settings', after autoUpdate; without one a new configuration document is
					// created.
					Query q = Query.create(true, "ProjectPlanningConfiguration");
					q.ascend("Name");
	
					CollectionDocument configurations = application.perform(q,
							"Settings");
	
					if (configurations.getDocumentCount() > 0) {
						Document configDocument = configurations.getDocument(0);
						DocumentBasedConfiguration.autoUpdate(configDocument);
						configuration.setDocument(configDocument);
					} else {
						configuration
								.setDocument(DocumentBasedConfiguration
										.createConfigurationDocument(application));
					}
	
					project.calculate(projectile, startPoint, configuration, true,
							protocol, usePassiveEmployees, addOnlyActiveJobs,
							removeClosedJobs, workingHoursDay);
					
					FlatListConfiguration includes = new FlatListConfiguration();
					includes.addProjects();
					includes.addJobs();
					includes.addMilestones();
	
					// Calculated dates are written back as date-only values plus separate times.
					// An entity is saved only if one of these fields changed, and a failed save is
					// logged without stopping the loop.
					for (Entity entity : project.flatten(includes)) {
	
						Document entityDocument = ((DocumentBasedEntity) entity)
								.getDocument();
						
						boolean needSave = false;
	
						if (entity.getEntityType() == EntityType.PROJECT) {
							Project projectEntity = (Project) entity;
	
							entityDocument.setValue("ProjectBeginDatePlanning",
									new DateTime(new PureDate(projectEntity.getProjectBeginDatePlanning())));
							entityDocument.setValue("BeginTime",
									projectEntity.getBeginTime());
							entityDocument.setValue("ProjectEndDatePlanning",
									new DateTime(new PureDate(projectEntity.getProjectEndDatePlanning())));
							entityDocument.setValue("EndTime",
									projectEntity.getEndTime());
	
							needSave = entityDocument.get("ProjectBeginDatePlanning").hasChanged() || 
									entityDocument.get("BeginTime")
									.hasChanged() || entityDocument.get("ProjectEndDatePlanning")
									.hasChanged() || entityDocument.get("EndTime").hasChanged();
							
						} else if (entity.getEntityType() == EntityType.JOB) {
							de.norvovex.pmkernel.Job jobEntity = (de.norvovex.pmkernel.Job) entity;
	
							entityDocument.setValue("BeginDatePlanning",
									new DateTime(new PureDate(jobEntity.getBeginDatePlanning())));
							entityDocument.setValue("BeginTime",
									jobEntity.getBeginTime());
							entityDocument.setValue("EndDatePlanning",
									new DateTime(new PureDate(jobEntity.getEndDatePlanning())));
							entityDocument
									.setValue("EndTime", jobEntity.getEndTime());
	
							needSave = entityDocument.get("BeginDatePlanning").hasChanged() || 
									entityDocument.get("BeginTime")
									.hasChanged() || entityDocument.get("EndDatePlanning")
									.hasChanged() || entityDocument.get("EndTime").hasChanged();
						}  else if (entity.getEntityType() == EntityType.MILESTONE) {
							Milestone milestoneEntity = (Milestone) entity;
	
							entityDocument
									.setValue("Date", new DateTime(new PureDate(milestoneEntity.getDate())));
							entityDocument.setValue("Time",
									milestoneEntity.getTime());
							
							needSave = entityDocument.get("Date").hasChanged() || 
									entityDocument.get("Time").hasChanged();
						}
	
						if (needSave) {
							try {
								entityDocument.save(true);
							} catch (Exception ex) {
								application.log(ex);
							}
						}
					}
	
					
					boolean demo = false;
					
					if(demo) {
						Set<Entity> changedEntities = new HashSet<Entity>();
						View dialog = new GanttDialog(projectile, null, project,
								configuration, changedEntities, protocol, true);
	
						application.showView(dialog, true);
					}

				} catch (Exception ex) {
					// A calculation failure does not undo the save; it is kept and shown after the
					// final screen.
					exceptionInForwardCalculation = ex;
				}
			}
			
			Document creatorTopProject = projectCreator.getTopProject().getDocument();
			// Deferred numbering as in selectManual: with NewAutoNumberAfterProjectCreator set on
			// Number, the top project gets its number after saving and is saved again.
			if(creatorTopProject.getProperty("Number", "NewAutoNumberAfterProjectCreator", new Value(false)).booleanValue()) {
				creatorTopProject.autoNumber("Number");
				creatorTopProject.save(true, false);
			}

		} catch (Exception ex) {
			// Any failure up to here, including in the parent update or numbering, is stored in
			// failed, and the final screen shows it instead of the project.
			application.log(ex);
			failed = ex;
		}

		// Advances to the final step even after a failure.
		state++;
		install(true, true);
		
		if (exceptionInForwardCalculation != null) {
			application.show(exceptionInForwardCalculation,
					application.getCaption("ProjectCreator",
							"Project was created but forward calculation failed"));
		}
	}

	public void setContext(Document context) {
		this.context = context;
	}

	public static void callWithContext(View view) {

		// The context is the calling view's document, such as a Customer or Contact, and only
		// Template and Manual are offered.
		Document context = view.getDocument();
		Application application = context.getApplication();

		ProjectCreationConfig projectCreationConfig = application
				.getComponentOfType(ProjectCreationConfig.class);

		try {

			List<String> options = new ArrayList<String>();
			options.add("Template");
			options.add("Manual");

			ProjectCreationView pcv = new ProjectCreationView(application,
					projectCreationConfig, UNDEFINED, options);

			// The context is set after construction; the parameter step and selectManual read it
			// later.
			pcv.setContext(context);

			application.show(pcv);
		} catch (Exception ex) {
			application.show(ex);
		}

	}

	/**
	 * Configuration REGARDING "Capacity of Employees"
	 */
	private Boolean employeeCapacityCaptionWithEstimated;

	/**
	 * Get an information about the capacity of the employees
	 */
	private boolean getEmployeeCapacityCaptionWithEstimated() {

		// Null means the setting has not been read yet. The Projectile customization is consulted
		// once, and the answer is kept, false when unset.
		if (employeeCapacityCaptionWithEstimated == null) {

			Document config = projectile.getCustomization("Projectile");
			employeeCapacityCaptionWithEstimated = false;

			if (config != null) {
				if (config
						.hasValue("EmployeeCapacityCaptionWithEstimated")) {
					employeeCapacityCaptionWithEstimated = config
							.booleanValue("EmployeeCapacityCaptionWithEstimated");
				}
			}
		}
		return employeeCapacityCaptionWithEstimated;
	}
	
	private String getActionFromName(String name) {
		// Reverse lookup in actionNames, so 'All Employees' gives Next4 and an unknown caption key
		// gives null.
		for (Map.Entry<String, String> actionName : actionNames.entrySet()) { 
			if (actionName.getValue().equals(name)) {
				return actionName.getKey();
			}
		}
		return null;
	}
	
	private void modifiyOccupationState(String action) {
		// All three flags are reset before one mode is chosen. Next sets preselect and
		// showCapacity, Next3 sets none, Next4 sets showCapacity and allEmployees, and any other
		// action, such as Next2, sets only showCapacity.
		showCapacity = false;
		preselect = false;
		allEmployees = false;
		if (action.equals("Next")) {
			// ... with employee preselection
			preselect = true;
			showCapacity = true;
		} else if (action.equals("Next3")) {
			// ... without employee preselection
		} else {
			showCapacity = true;
			if (action.equals("Next4")) {
				// ... and with all employees
				allEmployees = true;
			}
		}
	}
	
	private void skipSteps(boolean forward) {
		// The order follows the direction so consecutive skips chain. Back from the jobs step with
		// a preset filter and no variables goes from 5 to 4, then skips to 3 and 2.
		if (forward) {
			skipVariables(forward);
			skipOccupations(forward);
		}
		else {
			skipOccupations(forward);
			skipVariables(forward);
		}
	}
	
	private void skipVariables(boolean forward) {
		// Skips the variable step for template creators without variables, and for every other
		// creator.
		if (state == STATE_VARIABLES) {
			if (projectCreator instanceof ProjectTemplatesCreator) { // ohne Templates nicht
				List variables = ((ProjectTemplatesCreator) projectCreator).getVariables();
				
				if (variables.size() < 1) { // ohne Variablen
					if (forward) {
						state++;
					}
					else {
						state--;
					}
				}
			}
			else {
				// immer ueberspringen
				if (forward) {
					state++;
				}
				else {
					state--;
				}
			}
		}
	}
	
	private void skipOccupations(boolean forward) {
		// Skipped only for template creators whose config names a preset employee filter matching
		// an actionNames caption key; the mode flags are applied as if that button were pressed.
		// Going forward it advances only on validity 0 or 1, so a failing check stays on the
		// occupation screen, while going back always steps back.
		if (state == STATE_OCCUPATIONS) {
			if (projectCreator instanceof ProjectTemplatesCreator) { // ohne Templates nicht
				String presetEmployeeFilter = projectCreationConfig.getPresetEmployeeFilter();
				if (presetEmployeeFilter != null && !presetEmployeeFilter.isEmpty()) {
					String action = getActionFromName(presetEmployeeFilter);
					if (action != null) {
						modifiyOccupationState(action);
						if (forward) {
							projectCreator.validityCheck();
							byte validity = projectCreator._getValidity();
				
							if (validity == 0 || validity == 1) {
								// Go to jobs
								state++;
							}
						}
						else {
							state--;
						}
					}
				}
			}
		}
	}
	
	@Override
	public DropDownOptions getDropDownOptions(String name) {
		
		// Employee fields get a workload dropdown that reads the same job's '_BeginDatePlanning'
		// and '_EndDatePlanning' fields; J.before strips the suffix, so 'X_employees' gives the id
		// 'X'.
		if(name.endsWith("_employees")) {
			String id = J.before(name, "_employees");
			return new WorkloadDropDownOptions(new WorkloadProvider(this,
					id + "_employees", id + "_BeginDatePlanning", id + "_EndDatePlanning"));
		}
		
		return super.getDropDownOptions(name);
	}
	
	
	@Override
	public void setFieldValue(String name, Value value) {
		// The value is stored first. In gui5, a changed '<id>_occupation' is also written to the
		// job, the employee collection is rebuilt for the new occupation, and the client's
		// employee dropdown is updated without calling install.
		super.setFieldValue(name, value);
		
		if(application.gui5()) {
			if(name.endsWith("_occupation")) {
				String id = J.before(name, "_occupation");
				
				JobLet jobUtil = projectCreator.getJob(id);
				Document job = jobUtil.getDocument();
				job.setValue("Occupation", value);
				
				createEmployeeCollection(id, job, jobUtil, getEmployeeCapacityCaptionWithEstimated(), id + "_employees");
				
				((Gui5Application)application).updateDropdown(this, id + "_employees");

			}
		}
	}

}
