/*
 * Presents a dialog for splitting one planned job into several jobs of the same process, one per
 * employee row, and for editing the process fields they share (process number, description,
 * planning dates, occupation and, where present, the responsible). The constructor loads every job
 * that has the opened job's ProcessId into allJobs in sorted order and builds one editable row per
 * job through addJobParts, followed by blank rows. install then rebuilds the view document and
 * either a GUI5 grid or a classic label and field table. Action handlers first copy the form back
 * into fields and rows with setValues, then change the rows and call install again. confirm
 * validates the input, writes row i onto the existing job at allJobs index i, creates a new job
 * for each extra row, saves everything, copies project timings and can redistribute target time.
 * During confirm this view is the transaction's work context, and getContextDocument answers from
 * the pending process and the job maps that confirm fills.
 */
package de.norvovex.views.job;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Clipboard;
import com.cyteto.v20.application.WorkContext;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.views.VirtualProcesses;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.FieldCredentials;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Align;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.Rows;
import com.cyteto.v20.gui.SimpleSelectorView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.SimpleLogMessage;
import com.cyteto.v20.log.base.SimpleMemoryLog;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.SortOrder;

import de.norvovex.access.unitbased.UnitBasedAccess;
import de.norvovex.config.ProjectileSettings;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Implements WorkContext so that, while confirm runs, getContextDocument can hand out the
 * in-memory process and the pending jobs for links that point at them.
 */
public class SplitJob extends View implements WorkContext
{


	/**
	 * The job the view was opened for. Its ProcessId, Project, Occupation, planning dates and
	 * prices are the reference for every other job in the process. deleteNow replaces it before it
	 * reopens the view.
	 */
	private Document job;
	/**
	 * Every job of the process, the opened one included, in the order built by the constructor.
	 * Index i lines up with row i of rows, which confirm, installOld and addExistingJobs all
	 * depend on.
	 */
	private CollectionDocument allJobs;
	
	/**
	 * Editor rows. The first allJobs.getDocumentCount() rows mirror existing jobs through their
	 * Source link, and any rows after them stand for new jobs or are still blank.
	 */
	private Rows rows;
	/**
	 * When true, employee pickers use the SplitJob_Employees collection filled with suitable
	 * employees and their capacity figures. capacity toggles it, and install switches it on when
	 * the occupation has changed.
	 */
	private boolean useCapacity;
	/**
	 * When true, employee pickers offer only the project's ProjectTeam collection, and this takes
	 * precedence over useCapacity in install.
	 */
	private boolean useProjectTeamOnly;
	/**
	 * Receives dataHasChanged after a save, after distributing and after a deletion. It may be
	 * null.
	 */
	private SplitJobCaller splitJobCaller;
	
	/**
	 * Written onto every job that confirm keeps. It is refreshed from the form field
	 * ProcessEstimatedTime by setValues.
	 */
	private Value processEstimatedTime;
	private Value jobResponsible;
	private boolean showJobNumberInsteadOfKey;
	/**
	 * True when the Job template has a BudgetTime field. It adds the DurationBudget column and
	 * makes confirm copy budget values onto jobs.
	 */
	private boolean hasBudgetTime;
	
	/**
	 * Current process number from the GroupName form field. It is compared with
	 * processNumberOriginal so the job's ProcessNumber is only written when it changed.
	 */
	private String processNumber;
	private String processNumberOriginal;
	/**
	 * ProcessId shared by all jobs in allJobs. getContextDocument compares link keys with it, and
	 * new or adopted jobs receive it.
	 */
	private String processID;
	private String description;
	/**
	 * Value at construction. confirm writes Description onto existing jobs only when the current
	 * description differs from it.
	 */
	private String descriptionOriginal;
	private DateTime beginDatePlanning;
	/**
	 * Dates computed in the constructor. confirm copies the planning dates onto existing jobs only
	 * when the current form value compares unequal to these.
	 */
	private DateTime beginDatePlanningOriginal;
	private DateTime endDatePlanning;
	private DateTime endDatePlanningOriginal;
	private DocumentLink occupation;
	/**
	 * Occupation at construction. Existing jobs get the form occupation in confirm only when it
	 * differs from this.
	 */
	private DocumentLink occupationOriginal;
	/**
	 * Collects warnings from checkAndApaptAddedJobs and validity logs from confirm. It is shown
	 * with showLog and is never cleared here, so entries add up over the life of the view.
	 */
	private MemoryLog messages;

	/**
	 * Passed to the selector views opened by find and selectJobs, whose action names such as
	 * OkFind and CancelFind match handler methods of this class.
	 */
	private ActionListenerHelper actionListenerHelper = new ActionListenerHelper(this);

	/**
	 * Occupation seen at the last install. A difference from occupation switches capacity mode on
	 * once and then catches up.
	 */
	private DocumentLink lastOccupation;



	/**
	 * Existing jobs with their pending values, keyed by link. They are rebuilt on each confirm and
	 * looked up by getContextDocument.
	 */
	private HashMap<DocumentLink,Document> oldJobs;
	/**
	 * New jobs created in the first pass of confirm, keyed by a link made unique through
	 * autoNumber. getContextDocument looks them up after oldJobs.
	 */
	private HashMap<DocumentLink,Document> newJobs;

	/**
	 * A freshly created Process document whose Jobs collection lists links to every pending job.
	 * getContextDocument returns it when asked for a link whose first key equals processID.
	 */
	private Document contextProcess;
	/**
	 * Built lazily once by getRowTemplate. The useCapacity and useProjectTeamOnly values at that
	 * first call fix the Employee field source for all later rows.
	 */
	private DocumentTemplate rowTemplate;

	/**
	 * Memoises employee capacity lookups for install. getCapacityCache also hands it out.
	 */
	private CapacityCache capacityCache = new CapacityCache();

	/**
	 * Grid row action that sends DeleteNow after a confirmation question. deleteNow parses the row
	 * index from the suffix.
	 */
	private RowAction deleteJobAction;
	/**
	 * Built once by getColumnConfig from the visible row template fields and reused by every
	 * installNew.
	 */
	private SimpleColumnConfig columnConfig;
	

	public SplitJob(Application application, Document job, boolean useCapacity, boolean useProjectTeamOnly, SplitJobCaller splitJobCaller) throws DatastoreException
	{
		super(application, new Gui5Ref("SplitJob", job));
		
		this.splitJobCaller = splitJobCaller;
		this.job = job;
		this.useCapacity = useCapacity;
		this.useProjectTeamOnly = useProjectTeamOnly;
		rows = new Rows(getRef(), "Jobs", application.gui5());
		
		
		setIcon("process");
		
		// Without access only a caption and an error are set. No fields are loaded and install is
		// not called, so the view stays empty.
		if (!hasAccess(job)) {
			setCaption("Edit Process");
			showError(application.getCaption("System", "AccessDenied") + " " + application.getCaption(new DocumentLink(job)));
		
		}
		else
		{

			messages = new SimpleMemoryLog(application.getLocalTime());
			
			getDocument(true);

			if (job.hasValue("ProcessEstimatedTime")) {
				processEstimatedTime = job.getValue("ProcessEstimatedTime");
			}
			if (job.hasValue("JobResponsible")) {
				jobResponsible = job.getValue("JobResponsible");
			}
			
			// Both copies start equal, so confirm leaves descriptions alone unless the user edits
			// the field.
			description = descriptionOriginal = job.stringValue("Description");

			occupation = job.documentLinkValue("Occupation");
			// All three links start equal, so the first install does not force capacity mode on.
			lastOccupation = occupationOriginal = occupation;
			// Every other job of the process is queried with access control off, so jobs the user
			// cannot see still take part in the split and in the date range.
			CollectionDocument otherJobs = new CollectionDocumentImpl(application, "", false);
			Query q;
			q = new Query();
			q.setDocumentType("Job");
			q.setAccessControl(false);
			q.add(Query.exp("ProcessId", "=", job.getValue("ProcessId")));
			q.add(Query.exp("Job", "!=", job.getValue("Job")));
			otherJobs = application.perform(q);

			allJobs = new CollectionDocumentImpl(application, "", false);
			DocumentTemplate jobTemplate = application.getTemplate("Job");
			// BudgetTime being present in the Job template decides whether budget columns exist
			// anywhere in this view.
			hasBudgetTime = jobTemplate.hasValue("BudgetTime");

			showJobNumberInsteadOfKey = false;
			DocumentField numberField = jobTemplate.getField("Number");
			boolean numberIsDescriptive = numberField.isDescriptive();
			boolean numberIsVisible = numberField.isVisible();
			DocumentField keyField = jobTemplate.getField("Job");
			boolean keyIsVisible = keyField.isDescriptive();
			boolean keyIsDescriptive = keyField.isVisible();
			// The number replaces the key only when Number is visible and either one of the two
			// flags read from the key field is false, or Number is descriptive and both key flags
			// are true.
			if (numberIsVisible) {
				if (!keyIsVisible || !keyIsDescriptive) {
					showJobNumberInsteadOfKey = true;
				}
				if (numberIsDescriptive && keyIsVisible && keyIsDescriptive) {
					showJobNumberInsteadOfKey = true;
				}
			}
			
			// Sort keys pair the display name plus number or key with the current map size, so no
			// two entries share a key and jobs with equal captions are all kept.
			TreeMap<Comparable, Document> sortMap = new TreeMap<>();

			String sortKey = "";
			if (showJobNumberInsteadOfKey && !job.getValue("Number").isNull()) {
				sortKey = job.getDisplayName(false) + job.stringValue("Number");
			}
			else {
				sortKey = job.getDisplayName(false) + job.stringValue("Job");
			}
			// The opened job is inserted first, with counter 0.0. Its dates seed the process
			// range.
			sortMap.put(new SimpleCompoundComparable(sortKey, new Double(sortMap.size())), job);
			DateTime earliestBegin = job.dateValue("BeginDatePlanning");
			DateTime latestEnd = job.dateValue("EndDatePlanning");
			// Widens the range to the earliest begin and the latest end over all jobs. For
			// example, the opened job runs 3rd to 10th and another job runs 1st to 8th, giving 1st
			// to 10th. A job with no begin resets earliestBegin to a new DateTime.
			for (int i = 0; i < otherJobs.getDocumentCount(); i++) {
				Document loopJob = otherJobs.getDocument(i);
				DateTime begin = loopJob.dateValue("BeginDatePlanning");
				DateTime end = loopJob.dateValue("EndDatePlanning");
				if (begin != null) {
					if (earliestBegin == null || begin.compare(earliestBegin) < 0) {
						earliestBegin = begin;
					}
				}
				else {
					earliestBegin = new DateTime();
				}
				if (end != null) {
					if (latestEnd == null || latestEnd.compare(end) < 0) {
						latestEnd = end;
					}
				}
				else {
					end = new DateTime();
				}
				if (showJobNumberInsteadOfKey && !loopJob.getValue("Number").isNull()) {
					sortKey = loopJob.getDisplayName(false) + loopJob.stringValue("Number");
				}
				else {
					sortKey = loopJob.getDisplayName(false) + loopJob.stringValue("Job");
				}
				sortMap.put(new SimpleCompoundComparable(sortKey, new Double(sortMap.size())), loopJob);
			}
			beginDatePlanning = earliestBegin;
			endDatePlanning = latestEnd;
			beginDatePlanningOriginal = earliestBegin;
			endDatePlanningOriginal = latestEnd;
			
			// Copies the jobs into allJobs in TreeMap key order, which fixes the row order used
			// everywhere else.
			Iterator i = sortMap.values().iterator();
			while (i.hasNext()) {
				allJobs.addDocument((Document) i.next(), (byte) 1);
			}

			processNumber = processNumberOriginal = job.stringValue("ProcessNumber");
			processID = job.stringValue("ProcessId");
			
			if (job.hasValue("JobResponsible")) {
				jobResponsible = job.getValue("JobResponsible");
			}

			// Shown in the GUI5 grid. setConfirm makes the client ask the REALLY_DELETE question
			// before DeleteNow is sent.
			deleteJobAction = new RowAction(
								"Delete", 
								"delete_document_i1_16.gif", 
								new LocalizedString("ProjectPlanning", "Delete ProcessGroup"), 
								"actionEvent:DeleteNow"
								);
			deleteJobAction.setConfirm(true);
			deleteJobAction.setConfirmText(application.getCaption("Question", "REALLY_DELETE"));			

			// Rows for existing jobs must come first so their indexes match allJobs. The four
			// blank rows after them are slots for new employees.
			addJobParts();

			addRow();
			addRow();
			addRow();
			addRow();
		
			// install needs every field above to be set, and the action listener is attached only
			// after the layout exists.
			install();		
			
			setActionListener(actionListenerHelper);
		}	
	}


	/**
	 * Returns false only when the job's process loads, its Jobs field is not enabled for the user,
	 * and either the user is not a restricted unit manager or no job of the process has the
	 * current user as Employee. An AccessException also denies. A missing process grants access.
	 */
	public static boolean hasAccess(Document job)
	{
		try {
			Document process = job.followLink("Process", false);
			if (process != null && !hasAccessToJobsFieldInProcess(process, job)) {
				Application application = job.getApplication();
				UnitBasedAccess unitBasedAccess = UnitBasedAccess.getInstance(application);
				if (unitBasedAccess.isRestrictedUnitManager()) {
					Projectile projectile = ProjectileImpl.getInstance(application);
					DocumentLink currentEmployeeLink = new DocumentLink(projectile.getUser());
					// A restricted unit manager still gets in when any job of the process names
					// them as Employee. Jobs that can no longer be loaded are skipped.
					for (Value linkValue : process.collectionValue("Jobs")) {
						try {
							Document currentJob = application.load(linkValue.documentLinkValue());
							if (J.equal(currentJob.documentLinkValue("Employee"), currentEmployeeLink)) {
								return true;
							}
						}
						catch (DataNotFoundException ex) {
						}
					}
					return false;
				}
				else {
					return false;
				}
			}
		}
		catch (DataNotFoundException ex) {
		}
		catch (AccessException ex) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Access hinges on whether the process's Jobs field is enabled.
	 */
	private static boolean hasAccessToJobsFieldInProcess(Document process, Document job)
	{
		return process.isEnabled(process.getIndex("Jobs"));
	}


	/**
	 * Rebuilds the shared employee choice list, the form document and the whole layout from the
	 * fields and rows. Callers must run setValues first, because clearing the document here
	 * discards any form input that has not been read back.
	 */
	private void install()
	{
		try {	
			// Rows in capacity or team mode point their Employee field at this named collection,
			// so it is emptied and refilled on every install.
			ValueList employees = application.getCollectionManager().getCollection("SplitJob_Employees");
			employees.clear();

			// A changed occupation forces capacity mode, so the pickers list employees suited to
			// the new occupation. lastOccupation then catches up, so this fires once per change.
			if (!useCapacity && !J.equal(lastOccupation, occupation)) {
				useCapacity = true;
				lastOccupation = occupation;
			}
			if (useProjectTeamOnly) {
				try {
					Document project = job.followLink("Project", false);
					if (project != null) {
						// In team mode the named collection is replaced by the project's
						// ProjectTeam list rather than filled.
						employees = project.collectionValue("ProjectTeam");
						application.getCollectionManager().put("SplitJob_Employees", employees);
					}
				}
				catch (AccessException ex) {
				}
				catch (DatastoreException ex) {
					application.log(ex);
				}
			}
			else
			{
				if (useCapacity) {
					Job jobUtil = new Job(job);
					// Suitable employees are looked up for the occupation at the current begin
					// date. Each one gets a caption of the form Name: capacity% | estimated%, for
					// example "Name: 80% | 45% ".
					CollectionDocument suitableEmployees = Job.getSuitableEmployees(application, occupation, beginDatePlanning.getTime());
					for (int i = 0; i < suitableEmployees.getDocumentCount(); i++) {
						try {
							Document actual = suitableEmployees.getDocument(i);
							CapacityCache.Capacity capacity = capacityCache.getCapacity(actual, jobUtil.begin(), jobUtil.end(), job);
							String caption = actual.getDisplayName(false) + ": " + capacity.capacity + "% ";
							caption += "| " + capacity.estimated + "% ";
							DocumentLink link = new DocumentLink(actual);
							link.setTempCaption(caption);
							employees.add(new Value(link));
						}
						catch (Exception ex) {
							application.handleException(ex);
						}
					}
				}
			}			
		}
		catch (DatastoreException ex) {
			application.log(ex);
		}
	
		// The components and the document are cleared, and every form field is then added again
		// from the instance fields.
		clear();
		Document document = getDocument();
		document.clear();
		document.addValue("Project", job.get("Project"));
		
		removeLog();
		try {
			// GroupName carries the process number. Any DuplicateValueException thrown in this
			// block is caught below and skips the remaining additions.
			document.addValue("GroupName", new Value(processNumber), false);
			try {
				if (J.notNull(job.getValue("Process"))) {
					Document process = job.followLink("Process", false);
					// When the process's ProcessNumber field has a Credentials property, the
					// access level decides. At 1 or below GroupName is hidden, at 2 it is
					// read-only, and above 2 it is left alone.
					if(!process.getProperty("ProcessNumber", "Credentials", new Value("null")).equals("null")){
						FieldCredentials fieldCredentials = new FieldCredentials(application);
						int i = process.getIndex("ProcessNumber", false, null);
						if(fieldCredentials.getAccess(process, i) <= 1){
							document.setProperty("GroupName", "Visible", false);
						} else if(fieldCredentials.getAccess(process, i) <= 2){
							document.setProperty("GroupName", "Enabled", false);
						}	
					}
				}
			} catch (DataNotFoundException e) {
				application.log(e);
			} catch (AccessException e) {
				application.log(e);
			}
			document.addValue("Description", new Value(description), false);			
			document.addValue("BeginDatePlanning", new Value(beginDatePlanning, Value.TYPE_DATE), false);
			document.addValue("EndDatePlanning", new Value(endDatePlanning, Value.TYPE_DATE), false);
			document.addValue("Occupation", new Value(occupation, Value.TYPE_DOCUMENT_LINK), false);
			document.setProperty("Occupation", "Query", "Occupations");
			document.setProperty("Occupation", "ShowPaste", "0");
			
			DocumentTemplate jobTemplate = application.getTemplate("Job");
			// The Job template's EnabledCondition on Occupation can lock the field. NoTimeBilled
			// locks it when any job has BilledTime above 0, and NoTimeTracked when any job has
			// ActualTime above 0.
			Value enabledCondition = jobTemplate.getField("Occupation").getProperty("EnabledCondition");
			if (enabledCondition != null && !enabledCondition.isNull()) {
				String condition = enabledCondition.stringValue();
				if (condition.equals("NoTimeBilled")) {
					boolean timeBilled = false;
					for (int i = 0; i < allJobs.getDocumentCount(); i++) {
						Document jobDoc = allJobs.getDocument(i);
						if (jobDoc != null && jobDoc.hasValue("BilledTime") && jobDoc.doubleValue("BilledTime") > 0.0) {
							timeBilled = true;
						}
					}
					if (timeBilled) {
						document.setProperty("Occupation", "Enabled", "0");
					}
				}
				if (condition.equals("NoTimeTracked")) {
					boolean timeTracked = false;
					for (int i = 0; i < allJobs.getDocumentCount(); i++) {
						Document jobDoc = allJobs.getDocument(i);
						if (jobDoc != null && jobDoc.hasValue("ActualTime") && jobDoc.doubleValue("ActualTime") > 0.0) {
							timeTracked = true;
						}
					}
					if (timeTracked) {
						document.setProperty("Occupation", "Enabled", "0");
					}
				}
			}
			


			
			// The JobResponsible picker exists only when the opened job has that field, and it is
			// limited to Employee documents.
			if (job.hasValue("JobResponsible")) {
				document.addValue("JobResponsible", new Value(Value.TYPE_DOCUMENT_LINK), false);
				document.setProperty("JobResponsible", "Query", "Employees");
				document.setProperty("JobResponsible", "ShowNew", false);
				document.setProperty("JobResponsible", "AllowedDocumentType", "Employee");
				document.setValue("JobResponsible", jobResponsible);
			}
		}
		catch (DuplicateValueException ex) {
			// ok
		}

		// SplitJob.rav is loaded first and then replaced by SplitJobResponsible.rav for jobs with
		// a responsible. A missing layout file aborts with a RuntimeException.
		RapidView rapidView = null;
		try {
			rapidView = new RapidView(application, this, "SplitJob.rav");
		}
		catch (IOException ex) {
			application.log(ex);
			throw new RuntimeException("Cannot load rav file: SplitJob.rav. Reason: " + ex.getMessage());
		}
		
		if (job.hasValue("JobResponsible")) {
			try {
				rapidView = new RapidView(application, this, "SplitJobResponsible.rav");
			}
			catch (IOException ex) {
				application.log(ex);
				throw new RuntimeException("Cannot load rav file: SplitJobResponsible.rav. Reason: " + ex.getMessage());
			}
		}
		rapidView.install(this);
		
		// The GUI5 client gets a grid bound to rows, and the classic client gets one field per row
		// and column.
		if (application.gui5()) {
			installNew();
		}
		else {
			installOld();
		}

		redisplay();
	}
	
	/**
	 * Binds the Jobs grid to the rows list. Row edits then go through createEditRowView, and
	 * opening a row sends actionEvent:Open, handled by open(ActionEvent, View).
	 */
	private void installNew()
	{
		GUI5.updateGrid((Gui5Application) application, this, "Jobs", new ValueList(), rows.getList(), true);
		Document document = getDocument();
		document.addValue("Jobs", (byte) 7);
		document.setValue("Jobs", rows.getList());
		FieldComponent grid = addField(new Geometry(), "Jobs", "EmployeeList");
		grid.setColumnConfig(getColumnConfig());
		ListConfig listConfig = new ListConfig();
		listConfig.addRowAction(deleteJobAction);
		listConfig.setOpenAction("actionEvent:Open");
		grid.setListConfig(listConfig);		
	}
	
	
	/**
	 * Creates one unsortable column per visible row template field, so Source, and DurationBudget
	 * without budget time, stay hidden. Number and time editors are right-aligned, Width sets the
	 * width, and ShowSum enables a sum.
	 */
	private ColumnConfig getColumnConfig()
	{
		if (columnConfig == null) {
			columnConfig = new SimpleColumnConfig(application);
			ValueFormatContainer valueFormatContainer = application.getComponentOfType(ValueFormatContainer.class);
			DocumentTemplate rowTemplate = getRowTemplate();
			for (DocumentField rowField : rowTemplate) {
				if (!rowField.isVisible()) continue;
				String name = rowField.getName();
				ListLoader listLoader = null;
				// List loaders are only created for the classic client. A column that has one is
				// also marked to load on expand.
				if (!application.gui5()) {
					listLoader = ListMaster.createLoader(application, rowField);
				}
				
				
				ValueBasedFormats valueBasedFormats = valueFormatContainer.getVisualFormat(application, rowTemplate, name);
				Value showSum = rowField.getProperty("ShowSum");
				EditorType editorType = EditorType.forField(rowField, application.gui5());
				ListColumn listColumn = new ListColumn(
												name, 
												rowField.getCaption(), 
												SortOrder.UNSORTED, 
												rowField, 
												valueBasedFormats, 
												ColumnType.VALUE, 
												null, 
												showSum != null ? showSum.booleanValue() : false,
												editorType,
												listLoader);
				listColumn.setSortable(false); 
				Value width = rowField.getProperty("Width");
				if (width != null) listColumn.setWidth(width.intValue());
				if (editorType == EditorType.Number || editorType == EditorType.Time) listColumn.setAlign(Align.Right);
				if (listLoader != null) listColumn.setForceLoadOnExpand(true);
				
				FieldDescription columnDescription = new FieldDescription();
				columnDescription.setName(name);
				columnDescription.setValueType(rowField.getValueType());
				columnDescription.setHoursPerDay(application.getUserHoursPerDay());
				
				listColumn.setFieldDescription(columnDescription);
				
				columnConfig.add(listColumn);
				
			}
		}
				
		return  columnConfig;
	}



	/**
	 * Draws a header in grid row 0 and row i of rows in grid row i + 1. The header label count has
	 * to match the cells per row: 9 without budget and 11 with budget.
	 */
	private void installOld()
	{
		int listHeaderColor = application.getSystemProperty("ListHeader").intValue();
		int column = 0;
		addLabel(new Geometry(1, 1, column++, 0), " ", "EmployeeList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, column++, 0), "Job", "EmployeeList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, column++, 0), " ", "EmployeeList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, column++, 0), "Employee", "EmployeeList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, column++, 0), " ", "EmployeeList").setBackgroundColor(listHeaderColor);
		if (hasBudgetTime) {
			addLabel(new Geometry(1, 1, column++, 0), "DurationBudget", "EmployeeList").setBackgroundColor(listHeaderColor);		
			addLabel(new Geometry(1, 1, column++, 0), " ", "EmployeeList").setBackgroundColor(listHeaderColor);
			addLabel(new Geometry(1, 1, column++, 0), "DurationPlan", "EmployeeList").setBackgroundColor(listHeaderColor);		
		}
		else {
			addLabel(new Geometry(1, 1, column++, 0), "Duration", "EmployeeList").setBackgroundColor(listHeaderColor);		
		}
		
		addLabel(new Geometry(1, 1, column++, 0), " ", "EmployeeList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, column++, 0), "Percentage", "EmployeeList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, column++, 0), " ", "EmployeeList").setBackgroundColor(listHeaderColor);
		
		
		// The Employee field of the Job template supplies the choice source for the per-row
		// pickers when neither capacity nor team mode is on.
		DocumentField employeeField = application.getTemplate("Job").getField("Employee");
		Value collectionProperty = employeeField.getProperty("Collection");
		Value queryProperty = employeeField.getProperty("Query");
		
		// colored flips before each row, so the first row uses Shaded1 and the rows then alternate
		// with Shaded2.
		boolean colored = true;
		for (int i = 0; i < rows.size(); i++) {
			try {
				Document document = getDocument();
				Document row = rows.getDocument(i);
				colored = !colored;
				int bgColor = application.getSystemProperty("Shaded1").intValue();
				if (colored) bgColor = application.getSystemProperty("Shaded2").intValue();
	
				// Form fields are named Employee_i, Duration_i, Percentage_i and DurationBudget_i.
				// setValues reads them back by the same index i.
				document.addValue("Employee_" + i, row.getValue("Employee"), false);
				if (!useCapacity && !useProjectTeamOnly) {
					if (J.notNull(collectionProperty)) {
						document.setProperty("Employee_" + i, "Collection", collectionProperty);
					}
					else {
						String query = "Employees";
						if (J.notNull(queryProperty)) {
							document.setProperty("Employee_" + i, "Query", queryProperty);
						}
						else {
							document.setProperty("Employee_" + i, "Query", query);
						}
					}
				}
				else {
					document.setProperty("Employee_" + i, "Collection", "SplitJob_Employees");
				}
				document.setProperty("Employee_" + i, "ShowFind", true);
				document.setProperty("Employee_" + i, "IsSelectBox", true);
				// The find button sends actionEvent:Find, which opens a multi-select picker
				// handled by find and okFind.
				document.setProperty("Employee_" + i, "FindAction", "actionEvent:Find");
				document.setProperty("Employee_" + i, "ShowGoto", false);
				document.setProperty("Employee_" + i, "ShowPaste", false);
				document.setProperty("Employee_" + i, "ShowRemove", false);
				
				// A row that mirrors a job with ActualTime above 0 shows its employee as plain
				// text, so the employee cannot be changed once time is booked.
				boolean employeeEnabled = true;
				if (i < allJobs.getDocumentCount() && allJobs.getDocument(i).doubleValue("ActualTime") > 0.0) {
					employeeEnabled = false;
				}
				column = 0;
				String jobLabel = row.stringValue("Job");
	
				// Only rows with a Job label, that is rows for existing jobs, get delete and go-to
				// buttons. The suffix i sent with them is the row index read by delete and open.
				if (jobLabel != null) {
					addButton(new Geometry(1, 1, column++, i + 1), "", "delete_document_i1_16.gif", application.getCaption("ProjectPlanning", "Delete ProcessGroup"), "actionEvent:Delete_" + i, "EmployeeList").setBackgroundColor(bgColor);
				}
				else {
					addSpace(new Geometry(1, 1, column++, i + 1), "EmployeeList").setBackgroundColor(bgColor);
				}
				addLabel(new Geometry(1, 1, column++, i + 1), jobLabel, "EmployeeList").setBackgroundColor(bgColor);
				if (jobLabel != null) {
					addButton(new Geometry(1, 1, column++, i + 1), "", "goto.gif", application.getCaption("Tooltip", "Go to this document"), "actionEvent:Open_" + i, "EmployeeList").setBackgroundColor(bgColor);
				}
				else {
					addSpace(new Geometry(1, 1, column++, i + 1), "EmployeeList").setBackgroundColor(bgColor);
				}				
				if (employeeEnabled) {
					addField(new Geometry(1, 1, column++, i + 1), "Employee_" + i, "EmployeeList").setBackgroundColor(bgColor);
				}
				else {				
					addLabel(new Geometry(1, 1, column++, i + 1), application.getCaption(row.documentLinkValue("Employee"), false), "EmployeeList").setBackgroundColor(bgColor);
				}
				addSpace(new Geometry(1, 1, column++, i + 1), "EmployeeList").setBackgroundColor(bgColor);
				if (hasBudgetTime) {
					document.addValue("DurationBudget_" + i, row.getValue("DurationBudget"), false);
					document.setProperty("DurationBudget_" + i, "SubType", "DURATION");
					document.setProperty("DurationBudget_" + i, "Columns", "5");
					addField(new Geometry(1, 1, column++, i + 1), "DurationBudget_" + i, "EmployeeList").setBackgroundColor(bgColor);
					addSpace(new Geometry(1, 1, column++, i + 1), "EmployeeList").setBackgroundColor(bgColor);
				}
				document.addValue("Duration_" + i, row.getValue("Duration"), false);
				document.setProperty("Duration_" + i, "SubType", "DURATION");
				document.setProperty("Duration_" + i, "Columns", "5");
				addField(new Geometry(1, 1, column++, i + 1), "Duration_" + i, "EmployeeList").setBackgroundColor(bgColor);
				addSpace(new Geometry(1, 1, column++, i + 1), "EmployeeList").setBackgroundColor(bgColor);
				document.addValue("Percentage_" + i, row.getValue("Percentage"), false);
				document.setProperty("Percentage_" + i, "Precision", "2");
				addField(new Geometry(1, 1, column++, i + 1), "Percentage_" + i, "EmployeeList").setBackgroundColor(bgColor);
				addLabel(new Geometry(1, 1, column++, i + 1), "%", "EmployeeList").setBackgroundColor(bgColor);
			}
			catch (DuplicateValueException ex) {
				// ok
			}
		}
		
	}


	private void addRow()
	{
		addRow(null);
	}

	/**
	 * Starts a row in the temp datastore with zero durations and 100 percent. It marks the row
	 * unchanged and untouched, the same state addJobParts leaves rows for existing jobs in.
	 */
	private void addRow(DocumentLink employeeLink) 
	{
		Document row = getRowTemplate().createNew(application, application.getDatastore("Temp"));
		if (hasBudgetTime) row.setValue("DurationBudget", new Value(0.0d));
		row.setValue("Duration", new Value(0.0d));
		row.setValue("Percentage", new Value(100.0d));
		if (employeeLink != null) row.setValue("Employee", employeeLink);
		row.setUnchanged();
		row.setUntouched();
		rows.addRow(row);
	}
	

	/**
	 * Builds the in-memory row structure: read-only Job label, Employee link limited to
	 * Default.Employee, DurationBudget shown only with budget time, Duration, Percentage, and a
	 * hidden Source link to the existing job.
	 */
	private DocumentTemplate getRowTemplate()
	{
		if (rowTemplate == null) {
			Document document = new Document(application);
			document.addValue("Job", (byte) 0);
			document.setProperty("Job", FieldProperty.Enabled, false);
			document.addValue("Employee", (byte) 8, true);
			document.setProperty("Employee", FieldProperty.AllowedDocumentType, "Default.Employee");
			// Outside capacity and team mode, the Employee choices come from the Collection
			// property of the Job template's Job field, else from its Query property, else from
			// the Employees query.
			if (!useCapacity && !useProjectTeamOnly) {
				DocumentField field = application.getTemplate("Job").getField("Job");
				Value property = field.getProperty(FieldProperty.Collection);
				if (J.notNull(property)) {
					document.setProperty("Employee", FieldProperty.Collection, property);
				}
				else {
					property = field.getProperty(FieldProperty.Query);
					if (J.notNull(property)) {
						document.setProperty("Employee", FieldProperty.Query, property);
					}
					else {
						document.setProperty("Employee", FieldProperty.Query, "Employees");						
					}
				}
			}
			else {
				document.setProperty("Employee", "Collection", "SplitJob_Employees");
			}
			document.addValue("DurationBudget", (byte) 2);
			document.setProperty("DurationBudget", FieldProperty.Visible, hasBudgetTime);
			document.addValue("Duration", (byte) 2);
			document.addValue("Percentage", (byte) 2);
			document.addValue("Source", (byte) 8, true);
			document.setProperty("Source", FieldProperty.AllowedDocumentType, "Default.Job");
			document.setProperty("Source", FieldProperty.Visible, false);

			rowTemplate = new DocumentBasedTemplate(document, "Temp", false);
		}
		return rowTemplate;
	}
	


	/**
	 * In GUI5, editing a row of the Jobs grid opens a SplitJobRow bound to this view. Other fields
	 * fall back to the default row editor.
	 */
	@Override
	protected Gui5EnabledView createEditRowView(String fieldName, Document editRowDocument)
	{
		if (application.gui5()) {
			if (fieldName.equals("Jobs")) {
				return new SplitJobRow(editRowDocument, this);
			}
		}
		return super.createEditRowView(fieldName, editRowDocument);
	}


	/**
	 * Appends one row per allJobs entry in the same order. For example, a job with number 7 and
	 * 12.5 estimated hours gives a row with Job "7" (when numbers are shown), Duration 12.5,
	 * Percentage 100 and Source linking back to that job.
	 */
	private void addJobParts()
	{
		DocumentTemplate template = getRowTemplate();
		for (int i = 0; i < allJobs.getDocumentCount(); i++) {
			Document otherJob = allJobs.getDocument(i);
			Document row = template.createNew(application, application.getDatastore("Temp"));
			if (showJobNumberInsteadOfKey && !otherJob.getValue("Number").isNull()) {
				row.setValue("Job", new Value(otherJob.stringValue("Number")));
			}
			else {
				row.setValue("Job", new Value(otherJob.stringValue("Job")));
			}
			row.setValue("Employee", new Value(otherJob.documentLinkValue("Employee")));
			// The employee stays editable only while the job has no actual time booked.
			row.setProperty("Employee", FieldProperty.Enabled, otherJob.doubleValue("ActualTime") == 0.0);
			if (hasBudgetTime) row.setValue("DurationBudget", new Value(otherJob.doubleValue("BudgetTime")));
			row.setValue("Duration", new Value(otherJob.doubleValue("EstimatedTime")));
			row.setValue("Percentage", new Value(100.0d));
			row.setValue("Source", new Value(new DocumentLink(otherJob)));
			row.setUnchanged();
			row.setUntouched();
			rows.addRow(row);
		}
	}
	

	public void cancelSplit(ActionEvent actionEvent, View view) throws Exception
	{
		application.close(this);
	}

	
	/**
	 * Saves and closes on success, whereas save keeps the view open and rebuilds it.
	 */
	public void confirm(ActionEvent actionEvent, View view) throws Exception
	{
		confirm(true);
	}
	


	public void save(ActionEvent actionEvent, View view) throws Exception
	{
		confirm(false);
	}
	


	/**
	 * Validates the form and rows, applies the changes in two passes over the rows, saves, and
	 * rebuilds or closes the view. Any failed check shows a message and returns, leaving the view
	 * open.
	 */
	public void confirm(boolean close) throws Exception
	{

		
		// Registers this view as the transaction's work context so getContextDocument is consulted
		// while jobs are checked and saved.
		application.currentTransaction().setWorkContext(this);
		
		job.reload();
		Projectile projectile = application.getComponentOfType(Projectile.class);
		
		int targetTimeExcessMode = projectile.getSettings().getTargetTimeExcessMode();
		boolean oneJobForProcessTeamMember = projectile.getSettings().getOneJobForProcessTeamMember();
		boolean splitTargetTimeByActiveProject = projectile.getSettings().getSplitTargetTimeByActiveProject();
		boolean projectIsActive = false;
		
		
		// Rows and fields must reflect the form before any check reads them.
		setValues();		
		if (processNumber == null) {
			showMessage(application.getCaption("SplitJob", "ProcessNumber is required"));
			return;
		}
		// Rows that mirror existing jobs must keep an employee. Clearing it would orphan a saved
		// job, so the user has to delete that job instead.
		for (int i = 0; i < rows.size() && i < allJobs.getDocumentCount(); i++) {
			Document part = rows.getDocument(i);
			if (part.documentLinkValue("Employee") == null) {
				showMessage(application.getCaption("Error", "cannot remove employee from already saved job; job has to be deleted manually!"));
				return;
			}
		}
		
		// A changed process number must not already be used by any job, a query run without access
		// control.
		if (!processNumber.equals(job.stringValue("ProcessNumber"))) {
			Query q;
			q = new Query();
			q.setAccessControl(false);
			q.setDocumentType("Job");
			q.add(Query.exp("ProcessNumber", "=", new Value(processNumber)));
			if (application.performQuery(q).getDocumentCount() > 0) {
				showMessage(application.getCaption("SplitJob", "ProcessNumber already in use"));
				return;
			}
		}
		if (description == null) {
			showMessage(application.getCaption("SplitJob", "Empty description not allowed"));
			return;
		}
		if (beginDatePlanning == null || endDatePlanning == null 
		|| beginDatePlanning.compare(endDatePlanning) > 0) {
			showMessage(application.getCaption("SplitJob", "Date values incorrect"));
			return;
		}
		
		DocumentLink projectLink = job.documentLinkValue("Project");
		Document project = null;
		if(projectLink != null){
			projectLink.setAccessControl(false);
			project = application.getDocument(projectLink);
			if(project != null){
				// The planning range must lie inside the project's planned begin and end. The
				// project's Active value against the workflow's active states sets
				// projectIsActive.
				if(beginDatePlanning.compare(project.dateValue("ProjectBeginDatePlanning")) < 0){
					showMessage(application.getCaption("SplitJob", "Job begin before project begin"));
					return;
				}
				if(endDatePlanning.compare(project.dateValue("ProjectEndDatePlanning")) > 0){
					showMessage(application.getCaption("SplitJob", "Job end after project end"));
					return;
				}
				// project Active ?
				ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType(ProjectWorkflowConfig.class);
				Collection activeStates = projectWorkflowConfig.getActiveStates();
				Value active = project.getValue("Active");
				if (activeStates.contains(active)){
					projectIsActive = true;
				}
			}
		}
		
		
		double estimatedTimeBefore;
		double estimatedTimeAfter;
		double targetTimeBefore;
		
		CollectionDocument resultJobs = new CollectionDocumentImpl(application, false);
		
		estimatedTimeBefore = 0;
		estimatedTimeAfter = 0;
		targetTimeBefore = 0;
		
		// Totals from before the split. targetTimeBefore caps the new estimates and is later
		// shared out again.
		for(int i = 0; i < allJobs.getDocumentCount(); i++){
			Document processJob = allJobs.getDocument(i);
			estimatedTimeBefore += processJob.doubleValue("EstimatedTime");
			targetTimeBefore += processJob.doubleValue("TargetTime");
			
		}
		// Jobs in der Liste 
		double estTimeSum = 0;
		for(Document part : rows){
			if (part.documentLinkValue("Employee") == null) {
				continue;
			}
			estTimeSum += part.doubleValue("Duration");
		}
		
		contextProcess = application.create("Process");
		oldJobs = new HashMap<>();
		newJobs = new HashMap<>();
		// With one job per team member, an employee appearing in two rows blocks the save.
		if(oneJobForProcessTeamMember) {
			Set<Value> employeeSet = new HashSet<Value>();
			for(Document part : rows) {
				if (part.documentLinkValue("Employee") != null) {
					Value value = part.getValue("Employee");
					if(!employeeSet.contains(value)) {
						employeeSet.add(value);
					} else {
						String message = application.getCaption("ProjectPlanning", "Employee may not be allocated to several jobs in process");
						showMessage((byte) 2, message);
						return;
					}
				}
			}
		}
		// First pass: writes the row values onto existing jobs in memory and builds candidate new
		// jobs, checking each one. It fills oldJobs, newJobs and contextProcess for
		// getContextDocument.
		for (int i = 0; i < rows.size(); i++) {
			Document part = rows.getDocument(i);
			if (part.documentLinkValue("Employee") != null) {
				// Estimated-time check failures block only when the setting's response is ERROR.
				boolean ignoreError = projectile.getSettings().getEstimatedTimeCheckResponse() != ProjectileSettings.ERROR;
				if (i < allJobs.getDocumentCount()) {
					Document oldJob = allJobs.getDocument(i);
					DocumentLink empLink = part.documentLinkValue("Employee");
					empLink.setTempCaption(null);
					oldJob.setValue("Employee", empLink);
					if (hasBudgetTime) {
						oldJob.setValue("BudgetTime", part.doubleValue("DurationBudget"));
					}
					oldJob.setValue("EstimatedTime", part.doubleValue("Duration"));
		
					
					// Planning dates go onto existing jobs only when the user changed the process
					// range.
					if(beginDatePlanning.compare(beginDatePlanningOriginal) != 0 ){
						oldJob.setValue("BeginDatePlanning", beginDatePlanning);
					}
					if(endDatePlanning.compare(endDatePlanningOriginal) != 0 ){
						oldJob.setValue("EndDatePlanning", endDatePlanning);
					}
					
					
					LocalizeableChain description = LocalizedString.empty();
					// On a failed estimated-time check the view is rebuilt, the message names the
					// 1-based row, and the job is reloaded to drop its in-memory changes.
					if (!Job.checkEstimatedTime(oldJob, projectile, description) && !ignoreError){
						install();
						
						String message = application.getCaption("Error", "Cannot save jobs: job");
						message += ": " + (i + 1)+": ";
						message += description.toString(application);
						showMessage(message);
						oldJob.reload();
						return;
					}
			
					
					
					boolean considerOpenAsPassive = false;
					Value prop = project != null ? project.getProperty("ConsiderOpenAsPassive") : null;
					if(prop != null && ! prop.isNull() && prop.booleanValue()){
						considerOpenAsPassive  = true;
					}
					// Mode 2 forbids exceeding the target time on active projects, unless the
					// project property ConsiderOpenAsPassive is true. For example, a target of 20
					// h against 24 h of rows blocks the save.
					if(targetTimeExcessMode == 2){
						if(projectIsActive && ! considerOpenAsPassive && estTimeSum > targetTimeBefore){
							install();
							
							String message = application.getCaption("Error", "Cannot save jobs: job");
							message += ": ";
							message +=	application.getCaption("Validity", "Estimated time exceeds target time");
							message += description.toString(application);
							showMessage(message);
							oldJob.reload();
							return;
						}
					}
					
					oldJobs.put(new DocumentLink(oldJob), oldJob);
					contextProcess.collectionValue("Jobs").add(new Value(new DocumentLink(oldJob)));
				}
				else {
					Document newJob = new Document(job);
					DocumentLink empLink = part.documentLinkValue("Employee");
					empLink.setTempCaption(null);
					newJob.setValue("Employee", empLink);
					if (hasBudgetTime) {
						newJob.setValue("BudgetTime", part.doubleValue("DurationBudget"));
					}
					newJob.setValue("EstimatedTime", part.doubleValue("Duration"));
					newJob.setValue("AssessableTime", 0.0d);
					if (newJob.hasValue("Todos")) {
						newJob.collectionValue("Todos").clear();
					}
					if (newJob.hasValue("InternalPrice")) {
						newJob.setValue("InternalPrice", new Value(Value.TYPE_DOUBLE));
					}
					if (!this.document.getValue("BeginDatePlanning").isNull()) {
						newJob.setValue("BeginDatePlanning", this.document.getValue("BeginDatePlanning"));
					} 
					if (!this.document.getValue("EndDatePlanning").isNull()) {
						newJob.setValue("EndDatePlanning", this.document.getValue("EndDatePlanning"));
					}
					
					
			
					LocalizeableChain description = LocalizedString.empty();
					if (!Job.checkEstimatedTime(newJob, projectile, description) && !ignoreError){
						// Earlier iterations may already have changed existing jobs in memory, so
						// all of them are reloaded before returning.
						for(int k=0; k < allJobs.getDocumentCount(); k++) {
							Document changedJob = allJobs.getDocument(k);
							changedJob.reload();
						}
						install();
	
						
						String message = application.getCaption("Error", "Cannot save jobs: job ");
						message +=	": " + (i + 1)+": ";						
						message +=	application.getCaption("Error", "time exceeds possible time in duration");
						showMessage(message);
						return;
					}
					if(targetTimeExcessMode == 2) {
						if(projectIsActive && estTimeSum > targetTimeBefore)
						{
							install();
							
							String message = application.getCaption("Error", "Cannot save jobs: job");
							message += ": ";
							message +=	application.getCaption("Validity", "Estimated time exceeds target time");
							message += description.toString(application);
							showMessage(message);
							return;
						}
					}
					// New jobs all start from the same job, so a link can collide with one already
					// stored. autoNumber on Job is repeated until the link is free.
					DocumentLink newjobLink = new DocumentLink(newJob);
					if(!newJobs.containsKey(newjobLink)){
						newJobs.put(newjobLink, newJob);
					}
					else {
						while(newJobs.containsKey(newjobLink)) {
							newJob.autoNumber("Job", true);
							newjobLink = new DocumentLink(newJob);
						}
						newJobs.put(newjobLink, newJob);
					}
					contextProcess.collectionValue("Jobs").add(new Value(new DocumentLink(newJob)));
				}
			}
		}
		if (!processNumber.equals(processNumberOriginal)) {
			job.setValue("ProcessNumber", processNumber);
		}
		if (job.hasValue("JobResponsible")) {
			job.setValue("JobResponsible", jobResponsible);
		}
		
		
		// Timings that reference the opened job as JobA or as JobB are collected here so they can
		// be duplicated for every new job below.
		Query q;
		q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("ProjectTiming");
		q.add(Query.exp("JobA", "=", new Value(new DocumentLink(job))));
		CollectionDocument timingsA = application.perform(q);
	
		q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("ProjectTiming");
		q.add(Query.exp("JobB", "=", new Value(new DocumentLink(job))));
		CollectionDocument timingsB = application.perform(q);

		List<Document> jobsToSave = new ArrayList<Document>();		
		
		boolean ok = true;
		// Second pass: writes the final values onto existing jobs and builds the new jobs that are
		// actually saved, adding both to resultJobs for the target time split.
		for (int i = 0; i < rows.size(); i++) {
			Document part = rows.getDocument(i);
			if (part.documentLinkValue("Employee") != null) {
				if (i < allJobs.getDocumentCount()) {
					Document oldJob = allJobs.getDocument(i);
					// An existing job from another process, added via selectJobs or pasteJobs, is
					// moved into this process and aligned by checkAndApaptAddedJobs, which also
					// saves it.
					if(!oldJob.getValue("ProcessId").compareTo((byte) 0, job.getValue("ProcessId"))){
						oldJob.setValue("ProcessId", job.getValue("ProcessId"));
						if(!VirtualProcesses.active()) {
							oldJob.setValue("Process", job.getValue("Process"));
						}
						checkAndApaptAddedJobs(oldJob, true);
					}
					DocumentLink empLink = part.documentLinkValue("Employee");
					empLink.setTempCaption(null);
					oldJob.setValue("Employee", empLink);				
					oldJob.setValue("EstimatedTime", part.doubleValue("Duration"));
					estimatedTimeAfter += part.doubleValue("Duration");
					

					
					oldJob.setValue("ProcessNumber", job.getValue("ProcessNumber"));
					oldJob.setValue("ProcessEstimatedTime", processEstimatedTime);
					if (oldJob.hasValue("JobResponsible")) {
						oldJob.setValue("JobResponsible", job.getValue("JobResponsible"));
					}
					oldJob.setValue("ProcessId", processID);
					
					// Occupation and description are only pushed onto existing jobs when they
					// changed.
					if(! J.equal(occupationOriginal, occupation))
						oldJob.setValue("Occupation", occupation);
					
					if(! descriptionOriginal.equals(description))
						oldJob.setValue("Description", description);
					resultJobs.addDocument(oldJob);
				}
				else {
					Document newJob = new Document(job);
					DocumentLink empLink = part.documentLinkValue("Employee");
					empLink.setTempCaption(null);
					newJob.setValue("Employee", empLink);
					if (hasBudgetTime) {
						newJob.setValue("BudgetTime", part.doubleValue("DurationBudget"));
					}
					newJob.setValue("EstimatedTime", part.doubleValue("Duration"));
					estimatedTimeAfter += part.doubleValue("Duration");
					newJob.setValue("ProcessNumber", job.getValue("ProcessNumber"));
					newJob.setValue("ProcessEstimatedTime", processEstimatedTime);
					if (newJob.hasValue("JobResponsible")) {
						newJob.setValue("JobResponsible", job.getValue("JobResponsible"));
					}
					// A new job starts without booked, billed or remaining time and without a
					// close date.
					newJob.setValue("ActualTime", 0.0);
					newJob.setValue("State", 0.0);
					newJob.setValue("TimeToCompletion", 0.0);
					newJob.setValue("BilledTime", 0.0);
					newJob.setValue("Closed", new Value(Value.TYPE_DATE));
					newJob.setValue("Description",description);
					newJob.setValue("BeginDatePlanning", beginDatePlanning);
					newJob.setValue("EndDatePlanning", endDatePlanning);
					newJob.setValue("ProcessId", processID);
					newJob.setValue("AssessableTime", 0.0d);
					if (newJob.hasValue("Todos")) {
						newJob.collectionValue("Todos").clear();
					}

					newJob.setValue("Occupation", occupation);
					if (newJob.hasValue("ExternalPrice")) {
						newJob.setValue("ExternalPrice", new Value(Value.TYPE_DOUBLE));
					}
					if (newJob.hasValue("InternalPrice")) {
						newJob.setValue("InternalPrice", new Value(Value.TYPE_DOUBLE));
					}
					

					

					if(projectile.getSettings().getPresetExternalPriceInJob()){
						newJob.setValue("ExternalPrice", job.getValue("ExternalPrice"));
					}
					if (!this.document.getValue("BeginDatePlanning").isNull()) {
						newJob.setValue("BeginDatePlanning", this.document.getValue("BeginDatePlanning"));
					} 
					if (!this.document.getValue("EndDatePlanning").isNull()) {
						newJob.setValue("EndDatePlanning", this.document.getValue("EndDatePlanning"));
					}
					
					// Validity levels 0 and 1 are accepted. Anything else marks the save as
					// failed, logs the messages, and skips saving this job and its timings.
					DocumentValidity validity = newJob.getValidity();
					if (validity != null && validity.getValidity() != 0 && validity.getValidity() != 1) {
						ok = false;
						messages.logAll(validity.createLog(application.getTemplate("Job"), application));
						if (messages.size() > 0) {
							showLog(messages, false);
						}
					} 
					else {
						
						jobsToSave.add(newJob);
						resultJobs.addDocument(newJob);
						// Each timing is duplicated with the new job in place of the opened one.
						// Datastore actions are off during the save and back on after it, and a
						// failed save is only logged.
						for (int timingAID = 0; timingAID < timingsA.getDocumentCount(); timingAID++) {
							Document timing = new Document(timingsA.getDocument(timingAID), true, true);
							timing.setValue("JobA", new DocumentLink(newJob));
							timing.getDatastore().activateActions(false);
							try {
								timing.save(true);
							}
							catch (Exception ex) {
								application.log(ex);
							}
							timing.getDatastore().activateActions(true);
						}
						for (int timingBID = 0; timingBID < timingsB.getDocumentCount(); timingBID++) {
							Document timing = new Document(timingsB.getDocument(timingBID), true, true);
							timing.setValue("JobB", new DocumentLink(newJob));
							timing.getDatastore().activateActions(false);
							try {
								timing.save(true);
							}
							catch (Exception ex) {
								application.log(ex);
							}
							timing.getDatastore().activateActions(true);
						}
					}
				}
			}
		}

		// A snapshot of the new jobs, taken before existing jobs join jobsToSave. It is used to
		// zero their target time and to re-add them to allJobs later.
		List<Document> createdJobs = new ArrayList<Document>(jobsToSave);
		// Re-sorting allJobs breaks the index pairing with rows. That is why the rows are rebuilt
		// afterwards through addExistingJobs.
		Sorting s = new Sorting();
		s.sort("EstimatedTime", false);
		allJobs.sort(s.getComparator(application));
		// A transaction entry under this class name plus .skipProcessUpdate is present while the
		// existing jobs are validated and saved, and it is removed right after.
		String key = SplitJob.class.getName() + ".skipProcessUpdate";
		application.currentTransaction().put(key, Boolean.valueOf(true));
		
		for (int i = 0; i < allJobs.getDocumentCount(); i++) {
			Document oldJob = allJobs.getDocument(i);
			oldJob.validate();
			DocumentValidity validity = oldJob.getValidity();
			
			// Only a validity problem that is not solely an EstimatedTime issue, at a level other
			// than 0 or 1, counts as a failure. For example, a validity holding just EstimatedTime
			// still lets the job through.
			if (validity != null && (validity.size() != 1 || !validity.hasValidity("EstimatedTime")) && validity.getValidity() != 0 && validity.getValidity() != 1) {
				ok = false;
				validity = oldJob.getValidity();
				messages.logAll(validity.createLog(application.getTemplate("Job"), application));
				if (messages.size() > 0) {
					showLog(messages, false);
				}
			}
			else {
				if(ok && !(estTimeSum > targetTimeBefore)) // only save if not too much time
					oldJob.save(true, false);
				jobsToSave.add(oldJob);
			}
		}
		
		application.currentTransaction().remove(key);
		
		
		// Jobs whose getState() is 0 get Job and Number auto-numbers first. All jobs in jobsToSave
		// are then saved with the second save flag set.
		if (ok){
			for(Document jobDocument : jobsToSave){
				if (jobDocument.getState() == 0) {
					jobDocument.autoNumber("Job");
					jobDocument.autoNumber("Number");
				}
				jobDocument.save(true, true);
			}
			if(projectLink != null){
				projectLink.setAccessControl(false);
				(new Project(application.getDocument(projectLink))).sortJobsByCaption();
				
				// wenn Project active ist, dann TargetTime mit Faktoren aufteilen
				if(project != null){
					// project Active ?
					ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType(ProjectWorkflowConfig.class);
					Collection activeStates = projectWorkflowConfig.getActiveStates();
					Value active = project.getValue("Active");
					if (activeStates.contains(active)){
					
							// On an active project the old target total is split by estimate
							// share. For example, with a target of 30 h and estimates of 10 h and
							// 20 h, the jobs get 10 h and 20 h. A zero estimate sum gives every
							// share 0.
							double sumEstTime = 0.0d;
							for (int j = 0; j < resultJobs.getDocumentCount(); j++) {
								Document jobDoc = resultJobs.getDocument(j);
								sumEstTime += jobDoc.doubleValue("EstimatedTime");
							}
							
							for (int j = 0; j < resultJobs.getDocumentCount(); j++) {
								double targetTimeShare = 0.0d;
								Document jobDoc = resultJobs.getDocument(j);
								double estimatedTimeJob = jobDoc.doubleValue("EstimatedTime");
								if(sumEstTime != 0.0d){
									targetTimeShare = estimatedTimeJob / sumEstTime;
								}
								if (splitTargetTimeByActiveProject){
									jobDoc.setValue("TargetTime", targetTimeBefore * targetTimeShare);
								}
								else {	
									// When the target time is not redistributed, only newly
									// created jobs are reset to 0 so they do not duplicate the
									// target of the opened job.
									if(createdJobs.contains(jobDoc))
										jobDoc.setValue("TargetTime", 0.0d);
								}
								jobDoc.save(true);
							}
					}
				}
			}
			
		}
		
		if(splitJobCaller != null){
			splitJobCaller.dataHasChanged();
		}
		// Every open view showing a Job of this process is redrawn, and those whose document has
		// state 1 are reloaded first.
		for (View openView : application.getViews()) {
			Document document = openView.getDocument();
			if (document != null && J.equal(document.getType(), "Job") && J.equal(document.stringValue("ProcessId"), processID)) {
				if (document.getState() == 1) {
					document.reload();
				}
				openView.redisplay();
			}
		}

		// When the top project asks for budget recalculation and is in an active state, it is
		// recalculated. Errors here are only logged, so they do not undo the saved jobs.
		if (project != null) {
			try {
				Document topProject = project.followLink("TopProject", false);
				if (topProject != null) {
					Value recalculateBudgetData = topProject.getProperty("RecalculateBudgetData");
					if (recalculateBudgetData != null && !recalculateBudgetData.isNull() && recalculateBudgetData.booleanValue()) {
						try {
							ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType(ProjectWorkflowConfig.class);
							Collection activeStates = projectWorkflowConfig.getActiveStates();
							if (activeStates.contains(topProject.getValue("Active"))) {
								ProjectUtils.recalculate(topProject);
							}
						}
						catch (Exception ex) {
							application.log(ex);
						}
					}
				}
			}
			catch (Exception ex) {
				application.log(ex);
			}
		}
		
		if (close) {
			if(ok)
				application.close(this);
		}
		else {
			// Rebuilds the rows from allJobs, which then holds the saved new jobs; unsaved rows are
			// kept only when the save failed.
			if (ok) {
				for (Document createdJob : createdJobs) {
					allJobs.addDocument(createdJob, (byte) 1);
				}
				rows = new Rows(getRef(), "Jobs", application.gui5());
			}
			addExistingJobs(new ValueListImpl());
			install();
		}
	}

	
	/**
	 * Five more blank rows. setValues runs first because install discards form input.
	 */
	public void more(ActionEvent actionEvent, View view) throws Exception
	{
		setValues();
		addRow();
		addRow();
		addRow();
		addRow();
		addRow();
		install();
	}

	
	/**
	 * Spreads the total hours over rows with an employee in proportion to their percentages and
	 * normalises the percentages to 100. Before that, it asks for confirmation when
	 * ProjectPlanning schedules exist for the job and job plannings are not in use.
	 */
	public void distribute(ActionEvent actionEvent, View view) throws Exception
	{
		
		if(! de.norvovex.pmkernel.Job.getUseJobPlannings(application)){
		
			Query planningQuery = new Query();
			planningQuery.setDocumentType("ProjectPlanning");
			planningQuery.addQueryExpression(new QueryExpression("Job", (byte) 0, new Value(job)));
			CollectionDocument plannings = application.performQuery(planningQuery);
	
			// Any command other than DistributeYes, once schedules exist, only opens the yes/no
			// dialog and returns. A yes answer comes back through distributeYes with that command.
			if(!plannings.isEmpty() && !actionEvent.getActionCommand().equals("DistributeYes")){
				String message = application.getCaption("SplitJob", "Are you sure to override existing schedules by adding new employee?");
				ViewDialog viewDialog 
					= new ViewDialog(
								(byte) 4,
								message,
								"actionEvent:Distribute",
								ViewDialog.yesNoOptions(),
								ViewDialog.yesNoCaptions(application)					
					);
				showDialog(viewDialog);
				return;
			}
		}
		
		setValues();
		// For example, durations 10 and 20 (30 h in total) with percentages 100 and 50 (150 in
		// total) become 20 h and 10 h with 66.67 % and 33.33 %. Rows at 0 %, or a zero percentage
		// total, get 0.
		double hoursSum = 0;
		double percentageSum = 0;
		for (Document part : rows) {
			if (part.documentLinkValue("Employee") == null) continue;
			hoursSum += part.doubleValue("Duration");
			percentageSum += part.doubleValue("Percentage");
		}
		for (Document part : rows) {
			if (part.documentLinkValue("Employee") == null) continue;
			if (percentageSum > 0.0d && part.doubleValue("Percentage") > 0.0d) {
				part.setValue("Duration", hoursSum * part.doubleValue("Percentage") / percentageSum);
				part.setValue("Percentage", part.doubleValue("Percentage") / percentageSum * 100.0d);
			}
			else {
				part.setValue("Duration", 0.0d);
				part.setValue("Percentage", 0.0d);
			}
		}
		
		if (splitJobCaller != null) splitJobCaller.dataHasChanged();
				
		install();
	}
	
	
	public void distributeYes(ActionEvent actionEvent, View view) throws Exception
	{
		distribute(actionEvent, view);
	}
	
	
	public void capacity(ActionEvent actionEvent, View view) throws Exception
	{
		// Flips capacity mode. install can switch it back on when the occupation changed since the
		// last install.
		useCapacity = !useCapacity;
		setValues();
		install();
	}

	
	/**
	 * Classic client delete button. Yes sends DeleteNow with the row index suffix, and No sends
	 * DontRemove.
	 */
	public void delete(ActionEvent actionEvent, View view, String suffix) throws Exception
	{
		String[] options = new String[2];
		options[0] = "actionEvent:DeleteNow_" + suffix;
		options[1] = "actionEvent:DontRemove";
		showDialog(new ViewDialog((byte) 4, application.getCaption("Question", "REALLY_DELETE"), null, options, ViewDialog.yesNoCaptions(application)));
	}
	

	/**
	 * Deletes the existing job behind a row and reopens the dialog on another job of the process.
	 * Rows without a Source link are ignored, and nothing is reopened when no other job remains.
	 */
	public void deleteNow(ActionEvent actionEvent, View view, String suffix) throws Exception
	{
		int index = -1;
		// GUI5 sends a NewDocumentLink string carrying the row index, while the classic client
		// sends the bare index.
		if (application.gui5()) {
			NewDocumentLink link = NewDocumentLink.parse(suffix);
			index = link.getIndex();
		}
		else {
			index = new Value(suffix).intValue();
		}
		Document listJob = rows.getDocument(index);
		Document nextExistingJob = null;
		boolean ok = false;
		if (listJob.hasValue("Source") && !listJob.getValue("Source").isNull()) {
			Document deleteJob = null;
			DocumentLink link = listJob.documentLinkValue("Source");
			link.setAccessControl(false);
			try {
				deleteJob = application.getDocument(link);
			}
			catch (AccessException ex) {
				application.handleException(ex);
			}
			catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
			if (deleteJob != null) {
				nextExistingJob = getNextExistingJob(deleteJob);
				// Any open view of the job is closed before deleting it.
				if(application.getViewManager().getViewForDocument(new DocumentLink(deleteJob)) != null){
					application.close(application.getViewManager().getViewForDocument(new DocumentLink(deleteJob)));	
				}
				
				try {
					deleteJob.delete(ArchiveManagerContainer.DEFAULT);
					ok = true;

				}
				catch (ApplicationException ex) {
					showError(ex.getLocalizedMessage(application));
				}
			}
		}
		// Only after a successful delete is this view closed, because its job and row indexes may
		// no longer match the stored data.
		if (ok) {
			application.close(this);
			if (nextExistingJob != null) {
				job = nextExistingJob;
				application.showView(new SplitJob(application, job, useCapacity, useProjectTeamOnly, splitJobCaller));
			}
			if (splitJobCaller != null) splitJobCaller.dataHasChanged();
		}
	}


	/**
	 * Every row picker shares one choice source, so the available values of Employee_0 stand for
	 * all rows.
	 */
	public void find(ActionEvent actionEvent, View view) throws Exception
	{
		ValueList collection = document.getField("Employee_0").getAvailableValues(application);
		SimpleSelectorView selectorView = new SimpleSelectorView(application, collection, application.getCaption("Please select"), actionListenerHelper, "OkFind", "CancelFind", null);
		application.show(selectorView);
	}


	/**
	 * Adds a blank row for each selected employee who has no row yet, so duplicates are skipped,
	 * then rebuilds the view.
	 */
	public void okFind(ActionEvent actionEvent, View view) throws Exception 
	{
		SimpleSelectorView selectorView = (SimpleSelectorView) view;
		ValueList selected = selectorView.getCollection().getSelected();
		for (Iterator i = selected.iterator(); i.hasNext();) {
			DocumentLink employeeLink = ((Value) i.next()).documentLinkValue();
			if(!hasJobForEmployee(employeeLink)){
				addRow(employeeLink);	
			}
		}
		application.close(view);
		install();
	}
	
	
	/**
	 * Compares the Employee link of every row, blank rows included, with the given link.
	 */
	private boolean hasJobForEmployee(DocumentLink employeeLink) 
	{
		for (Document row : rows) {
			DocumentLink rowEmployee = row.documentLinkValue("Employee");
			if(rowEmployee != null){
				if (rowEmployee.equals(employeeLink)) {
					return true;
				}
			}
		}
		return false;
	}


	public void cancelFind(ActionEvent actionEvent, View view) throws Exception
	{
		application.close(view);
	}
	

	/**
	 * Opens the existing job behind the row with the given index. Blank and new rows have no
	 * Source and are ignored.
	 */
	public void open(ActionEvent actionEvent, View view, String suffix) throws Exception
	{
		int index = new Value(suffix).intValue();
		Document listJob = rows.getDocument(index);
		if (listJob.hasValue("Source") && !listJob.getValue("Source").isNull()) {
			Document openJob = null;
			DocumentLink link = listJob.documentLinkValue("Source");
			link.setAccessControl(false);
			try {
				openJob = application.getDocument(link);
			}
			catch (AccessException ex) {
				application.handleException(ex);
			}
			catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
			if (openJob != null) {
				application.show(openJob);
			}
		}
	}


	/**
	 * The GUI5 grid reports the opened row as a NewDocumentLink whose index picks the row.
	 */
	public void open(ActionEvent actionEvent, View view) throws Exception
	{
		NewDocumentLink link = (NewDocumentLink) CurrentlyOpenedEntry.getValue(application).documentLinkValue();
		open(actionEvent, view, "" + link.getIndex());
	}


	/**
	 * Lists jobs that could join the process. Without a project it queries jobs outside this
	 * process, and with a project it lists all jobs of the top project. oK reads the selection.
	 */
	public void selectJobs(ActionEvent actionEvent, View view) throws Exception
	{
		String caption = application.getCaption("SplitJob", "Select jobs to add to process");
		ValueList foundJobs = new ValueListImpl(application);
		Document projectDoc = null;
		if(job.getValue("Project").isNull()){
			Query jobQuery = new Query();
			jobQuery.setDocumentType("Job");
			jobQuery.add(Query.exp("Job", "!=", job.getValue("Job")));
			jobQuery.add(Query.exp("ProcessId", "!=", job.getValue("ProcessId")));
			jobQuery.add(Query.exp("Project", "=", job.getValue("Project")));
			foundJobs = application.performQuery(jobQuery).getCollection();
		}
		else {
			DocumentLink projectLink = job.documentLinkValue("Project");
			projectLink.setAccessControl(false);
			try {
				projectDoc = application.getDocument(projectLink);
			}
			catch (AccessException ex) {
			}
			catch (DatastoreException ex) {
				application.log(ex);
			}
			if(projectDoc != null){				
				Project projectUtil = new Project(projectDoc);
				Document topProject = projectUtil.getTopProject(false);
				if(topProject != null){
					projectUtil = new Project(topProject);
					foundJobs =  projectUtil.getJobs(true, false).getCollection();
				}
			}
		}		
		application.show(new SimpleSelectorView(application, foundJobs, caption, actionListenerHelper));
	}


	/**
	 * The selector is closed first, then its selection is read and merged into the process rows.
	 */
	public void oK(ActionEvent actionEvent, View view) throws Exception
	{
		application.close(view);
		ValueList selectedJobs = ((SimpleSelectorView) view).getCollection().getSelected();
		addExistingJobs(selectedJobs);
	}


	public void cancel(ActionEvent actionEvent, View view) throws Exception
	{
		application.close(view);
	}

	
	/**
	 * Only Job links on the personal clipboard are taken, with access control off.
	 */
	public void pasteJobs(ActionEvent actionEvent, View view) throws Exception
	{
		Clipboard clipboard = application.getPersonalClipboard();		
		ValueList pastedJobs = new ValueListImpl(application);
		for(int i = 0; i < ((ValueList) (Object) clipboard).size(); i++){
			DocumentLink link = ((ValueList) (Object) clipboard).get(i).documentLinkValue();
			link.setAccessControl(false);
			if(link.getType().equals("Job")){
				pastedJobs.add(new Value(link), (byte) 1);
			}
		}
		
		addExistingJobs(pastedJobs);
	}


	/**
	 * Merges further jobs into allJobs and rebuilds the rows: existing jobs first, then the rows
	 * that were beyond the old job count, then three blank rows. For example, 2 jobs, 6 rows and 1
	 * added job give 3 + 4 + 3 = 10 rows.
	 */
	private void addExistingJobs(ValueList jobsToAdd) 
	{
		List<Document> unsavedParts = new ArrayList<Document>();
		for (int i = allJobs.getDocumentCount(); i < rows.size(); i++) {
			unsavedParts.add(rows.getDocument(i));
		}
		
		for(int i=0; i < jobsToAdd.size(); i++){
			DocumentLink link = jobsToAdd.get(i).documentLinkValue();
			link.setAccessControl(false);		
			Document addJobDoc = null;
			try {
				addJobDoc = application.getDocument(link);
			}
			catch (AccessException ex) {
			}
			catch (DatastoreException ex) {
				application.log(ex);
			}
			if(addJobDoc != null){
				allJobs.addDocument(addJobDoc, (byte) 1);			
				// Only warnings are logged now. The actual alignment and save happen in confirm,
				// once the job is taken into the process.
				checkAndApaptAddedJobs(addJobDoc, false);
			}
		}
		// Rows are rebuilt from scratch so the new jobs land at the indexes matching allJobs.
		rows = new Rows(getRef(), "Jobs", application.gui5());
		addJobParts();
		for (Document row : unsavedParts) {
			rows.addRow(row);
		}
		addRow();
		addRow();
		addRow();
		install();
		if(messages.size() > 0){
			showLog(messages, false);
		}
	}
	
	
	
	/**
	 * In warning mode, logs what would change to fit the job into this process. In adaption mode
	 * it applies the changes and saves: occupation, project (deleting timings when the top project
	 * differs) and planning dates.
	 */
	private void checkAndApaptAddedJobs(Document addJobDoc, boolean performAdaption)
	{
		LocalizedString message = new LocalizedString("", "");
		if(addJobDoc == null)
			return;
		if(!job.getValue("Occupation").compareTo((byte) 0, addJobDoc.getValue("Occupation"))){
			if(!performAdaption){
				message = new LocalizedString("SplitJob", "Occupation of added job does not match that of process $0", addJobDoc.getDisplayName(true));
				messages.log(new SimpleLogMessage(Log.WARNING, message));
			}
			else {
				addJobDoc.setValue("Occupation", job.getValue("Occupation"));
			}
		}
		
		Document projectDoc = null;
		DocumentLink projectLink = null;
		if(!job.getValue("Project").isNull()){
			projectLink = job.documentLinkValue("Project");
			projectLink.setAccessControl(false);
			try {
				projectDoc = application.getDocument(projectLink);
			}
			catch (AccessException ex) {
			}
			catch (DatastoreException ex) {
				application.log(ex);
			}
		}
			// first remove all timings for added jobs with other projects than the present job
		if(!addJobDoc.getValue("Project").isNull()){
			Value addedJobProject = addJobDoc.getValue("Project"); 
			if(!addedJobProject.compareTo((byte) 0, job.getValue("Project"))){
				Document addJobProjectDoc = null;
				DocumentLink addedJobProjectLink = addedJobProject.documentLinkValue();
				addedJobProjectLink.setAccessControl(false);
				try {
					addJobProjectDoc = application.getDocument(addedJobProjectLink);
				}
				catch (AccessException ex) {
				}
				catch (DatastoreException ex) {
					application.log(ex);
				}
				// Timings are removed only when the job comes from a project under a different top
				// project. Warning mode lists each timing instead.
				if(addJobProjectDoc != null && !addJobProjectDoc.getValue("TopProject").compareTo((byte) 0, projectDoc.getValue("TopProject"))){
					Query timingQuery = new Query();
					timingQuery.setDocumentType("ProjectTiming");
					timingQuery.setAccessControl(false);
					QueryExpression qes1[] = new QueryExpression[2];
					qes1[0] = Query.exp("JobA", "=", new Value(new DocumentLink(addJobDoc)));
					qes1[1] = Query.exp("JobB", "=", new Value(new DocumentLink(addJobDoc)));
					timingQuery.addQueryExpression(new QueryExpression(false, qes1));
					CollectionDocument timings = application.performQuery(timingQuery);  
					for(int timingIndex = 0; timingIndex < timings.getDocumentCount(); timingIndex++){
						Document timingDoc = timings.getDocument(timingIndex);
						if(!performAdaption){
							message = new LocalizedString("SplitJob", "Project timing will be removed because job came from a different project hierarchy $0", timingDoc.getDisplayName(true));
							messages.log(Log.WARNING, message);
						}
						else {
							try {
								timingDoc.delete(ArchiveManagerContainer.DEFAULT);
							} catch (DatastoreException ex) {
								application.handleException(ex);
							}
							catch (AccessException ex) {
								application.handleException(ex);
							}
							catch (ApplicationException ex) {
								application.handleException(ex);
							}
						}
					}	
				}
				
				
				if(!performAdaption){
					message = new LocalizedString("SplitJob", "Job will be moved to project of present job $0", addJobDoc.getDisplayName(true));
					messages.log(Log.WARNING, message);
				}
				else {
					addJobDoc.setValue("Project", job.getValue("Project"));
				}
			}
		}
		
		DateTime processBegin = job.dateValue("BeginDatePlanning");
		DateTime processEnd = job.dateValue("EndDatePlanning");
		DateTime addJobBegin = addJobDoc.dateValue("BeginDatePlanning"); 
		DateTime addJobEnd = addJobDoc.dateValue("EndDatePlanning");
		// In adaption mode the begin is set to the process begin. If that puts it after the job's
		// end, or the end is missing, the end also becomes the process end.
		if(addJobBegin == null || addJobBegin.compare(processBegin) != 0){
			if(!performAdaption){
				message = new LocalizedString("SplitJob", "Begin of job will altered according to begin of process $0", addJobDoc.getDisplayName(true));
				messages.log(Log.WARNING, message);
			}
			else {
				addJobDoc.setValue("BeginDatePlanning", processBegin);
				if(addJobEnd == null || addJobDoc.dateValue("BeginDatePlanning").compare(addJobDoc.dateValue("EndDatePlanning")) > 0){
					addJobDoc.setValue("EndDatePlanning", processEnd);
				}
			}
		}
		// In adaption mode the end is set to the process end. If the begin then lies after it, the
		// begin is reset to the process begin.
		if(addJobEnd == null || processEnd.compare(addJobEnd) != 0){
			if(!performAdaption){
				message = new LocalizedString("SplitJob", "End of job will altered according to end of process $0", addJobDoc.getDisplayName(true));
				messages.log(Log.WARNING, message);
			}
			else {
				addJobDoc.setValue("EndDatePlanning", processEnd);
				if(addJobDoc.dateValue("BeginDatePlanning").compare(addJobDoc.dateValue("EndDatePlanning")) > 0){
					addJobDoc.setValue("BeginDatePlanning", processBegin);
				}
			}
		}
		if(performAdaption){
			try {
				addJobDoc.save(true);
			} catch (ApplicationException ex) {
				application.handleException(ex);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			}
		}
	}


	/**
	 * Copies the form fields into the instance fields. In the classic client it also copies the
	 * per-row fields into rows by index, clearing temporary captions so capacity text is not kept
	 * on the links.
	 */
	private void setValues()
	{
		Document document = getDocument();
		processEstimatedTime = document.getValue("ProcessEstimatedTime");
		processNumber = document.stringValue("GroupName");
		occupation = document.documentLinkValue("Occupation");
		if (document.hasValue("JobResponsible")) {
			jobResponsible = document.getValue("JobResponsible");
		}
		description = document.stringValue("Description");
		beginDatePlanning = document.dateValue("BeginDatePlanning");
		endDatePlanning = document.dateValue("EndDatePlanning");
		if (!application.gui5()) {
			for (int i = 0; i < rows.size(); i++) {
				Document part = rows.getDocument(i);
				DocumentLink employeeLink = document.documentLinkValue("Employee_" + i);
				if (employeeLink != null) employeeLink.setTempCaption(null);
				part.setValue("Employee", employeeLink);
				if (hasBudgetTime) {
					part.setValue("DurationBudget", document.getValue("DurationBudget_" + i));
				}
				part.setValue("Duration", document.getValue("Duration_" + i));
				part.setValue("Percentage", document.getValue("Percentage_" + i));
			}
		}
	}


	/**
	 * Returns the first job in allJobs whose key differs from the deleted one, or null when the
	 * process has no other job.
	 */
	private Document getNextExistingJob(Document deleteJob)
	{
		Document nextExistingJob = null;
		String deleteKey = deleteJob.stringValue("Job");
		for (int i = 0; i < allJobs.getDocumentCount(); i++) {
			Document loopJob = allJobs.getDocument(i);
			String loopJobKey = loopJob.stringValue("Job");
			if (!loopJobKey.equals(deleteKey)) {
				nextExistingJob = loopJob;
				break;
			}
		}
		return nextExistingJob;
	}


	/**
	 * Hands out pending documents during confirm. The process link resolves to contextProcess by
	 * its first key, and other links are looked up in oldJobs, then newJobs, giving null when
	 * neither has them.
	 */
	@Override
	public Document getContextDocument(DocumentLink link)
	{
		try {
			String key = Links.getFirstKey(application, link);
			if (J.equal(key, processID)) return contextProcess;
		}
		catch (DataNotFoundException ex) {
			application.log(ex);
		}
		Document document = oldJobs.get(link);
		if (document == null) document = newJobs.get(link);
		return document;
	}


	public boolean getUseCapacity()
	{
		return useCapacity;
	}
	

	public Document getJob()
	{
		return job;
	}


	public CapacityCache getCapacityCache()
	{
		return capacityCache;
	}


}
