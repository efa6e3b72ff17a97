/*
 * A page where the user picks a period and exports tracked time to Diamant. install builds the
 * form on the view's document. actionPerformed fills Start and End from a chosen named period, or
 * validates the dates and calls export. export selects time bits that are not yet exported or are
 * in ERROR state and keeps those allowed by their job's flags. It groups them per employee and top
 * project and checks mandatory fields through validityCheck. Only when no errors are found does it
 * hand each group's summed time to BillexUtils, marking that group's time bits EXPORTED when the
 * export succeeds.
 */
package de.norvovex.modules.diamant;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.DocumentCaptionPathProcessor;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizationException;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.SimpleTranslator;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.modules.billex.BillexUtils;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.util.JobUtils;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Benutzermaske f&uuml;r den Export von Arbeitszeiten nach Diamant.
 */
public class DiamantExportTimes extends View implements ExtendedActionListener {

	/**
	 * The view's own document holds the form values and is read by the action handling. It is
	 * assigned before the constructor body calls install.
	 */
	private Document document = getDocument();

	public static final String TEMPLATE_NAME = "DiamantExportTimes";

	/**
	 * Creates new form DiamantExportTimes
	 */
	public DiamantExportTimes(Application application) {
		super(application);
		install();
		setActionListener(this);
	}

	protected void install() {

		// Clearing first ensures the addValue calls below do not hit existing fields.
		document.clear();
		clear();

		clear();

		setCaption(application.getCaption("Menu", TEMPLATE_NAME));

		// set defaults
		try {
			// ChartPeriod is a string field backed by a named collection of four periods, and
			// confirming a choice fires ConfirmChartPeriod.
			document.addValue("ChartPeriod", new Value(Value.TYPE_STRING));
			ValueList periods = new ValueList();
			periods.add(NamedPeriod.LAST_CALENDAR_MONTH.getName());
			periods.add(NamedPeriod.LAST_CALENDAR_WEEK.getName());
			periods.add(NamedPeriod.THIS_CALENDAR_MONTH.getName());
			periods.add(NamedPeriod.THIS_CALENDAR_WEEK.getName());
			application.getCollectionManager().setCollection("ChartPeriodsDiamantExportTimes", periods);
			document.setProperty("ChartPeriod", "Collection", new Value("ChartPeriodsDiamantExportTimes"));
			document.setProperty("ChartPeriod", "OnConfirm", new Value("actionEvent:ConfirmChartPeriod"));
			document.addValue("Start", new Value(Value.TYPE_DATE));
			document.addValue("End", new Value(Value.TYPE_DATE));
		} catch (DuplicateValueException ex) {
			// the document was cleared before, so values cannot exist yet
		}

		// Labels go in column 0 and inputs in column 1, one row per field.
		int row = 0;
		ViewComponent c = createViewComponent((byte) 1, "Period_Label", 0, row, 1, 1);
		((LabelComponent) c).setCaption(application.getCaption("Document", "ChartPeriod"));
		c = createViewComponent((byte) 3, "ChartPeriod", 1, row, 1, 1);
		row++;
		c = createViewComponent((byte) 1, "Start_Label", 0, row, 1, 1);
		((LabelComponent) c).setCaption(application.getCaption("Document", "Start"));
		c = createViewComponent((byte) 3, "Start", 1, row, 1, 1);
		row++;
		c = createViewComponent((byte) 1, "End_Label", 0, row, 1, 1);
		((LabelComponent) c).setCaption(application.getCaption("Document", "End"));
		c = createViewComponent((byte) 3, "End", 1, row, 1, 1);
		row++;
		// The export button sits below the fields, and its command is "Perform".
		addButton(new Geometry(1, 1, 1, row), Loc.name("Export").toString(application), null, null,
		    "actionEvent:Perform");
	}

	public void actionPerformed(ActionEvent e) throws Exception {

		View view = (View) e.getSource();
		String command = e.getActionCommand();
		// Start and End are filled from the chosen named period, then redisplay shows the new
		// dates. With no period chosen, the form is only redisplayed.
		if (command.equals("ConfirmChartPeriod")) {
			String periodName = document.stringValue("ChartPeriod");
			if (periodName != null) {
				TimePeriod period = DateUtils.createPeriod(periodName);
				document.setValue("Start", period.getStart());
				document.setValue("End", period.getEnd());
			}
			redisplay();
		} else if (command.equals("Perform")) {
			DateTime start = null;
			if (!document.getValue("Start").isNull()) {
				start = document.dateValue("Start");
			}
			DateTime end = null;
			if (!document.getValue("End").isNull()) {
				end = document.dateValue("End");
			}

			boolean ok = true;
			if (start != null && end != null) {
				// An error is raised only when start lies after end, so equal dates pass.
				if (start.compare(end) == 1) {
					view.showError(Phrase.wrongDateSpanOrder(Loc.name("ChartPeriod")));
					ok = false;
				}
			} else {
				// If either date is missing, one error naming both fields is shown.
				view.showError(Phrase.mustNotBeEmpty(2,
				    Phrase.and(new LocalizeableObject[] { Loc.name("Start"), Loc.name("End") })));
				ok = false;
			}
			if (ok) {
				export(start, end);
				MemoryLog log = null;
				if (getLogView() != null) {
					log = getLogView().getLog();
				}
				// The finished message is skipped when the log view already holds errors.
				if (log == null || !log.hasErrors()) {
					showInfo(application.getCaption("Document", "Export") + " "
					    + application.getCaption("Value.ProgramStatus", "Finished"));
				}
			}
		}
	}

	/**
	 * Registers a session template named "Default" for the DiamantExportTimes type with Employee,
	 * TopProject, Time, Start and End fields, so export can create that document. It runs on every
	 * export, and a duplicate is only logged.
	 */
	public void createTemplate() {

		try {
			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType=DiamantExportTimes");

			dh.put("FieldName=Employee Type=DOCUMENT_LINK AllowedDocumentType=Employee");
			dh.put("FieldName=TopProject Type=DOCUMENT_LINK AllowedDocumentType=Project");
			dh.put("FieldName=Time Type=FLOAT SubType=DURATION");
			dh.put("FieldName=Start Type=DATE");
			dh.put("FieldName=End Type=DATE");
			Document template = dh.getDocument(application);
			Templates.addSessionTemplate(application, "Default", new DocumentBasedTemplate(template,
			    "Default", false));
		} catch (DuplicateValueException ex) {
			application.log(ex);
		}

	}

	private void export(DateTime start, DateTime end) throws DatastoreException, ApplicationException {

		createTemplate();
		String stateField = "DiamantExportState";

		// load all TimeBits that were not yet exported to Diamant
		Query query = Query.create(false, DocumentType.TIME_BIT);
		// Time bits in ERROR state are selected again, so a failed export is retried on the next
		// run.
		QueryExpression stateExp = Query.or(
		    Query.exp(stateField, "=", new Value(DiamantUtils.DiamantExportState.ERROR.name())), Query.exp(stateField,
		        "=", new Value(Value.TYPE_STRING)));
		query.add(stateExp);
		// only export time, if time > 0.0
		query.add(Query.exp("Time", ">", new Value(0)));
		// time bits to export between start and end
		if (start != null) {
			query.add(Query.exp("Date", ">=", new Value(start)));
		}
		if (end != null) {
			query.add(Query.exp("Date", "<=", new Value(end)));
		}
		CollectionDocument allTimeBits = application.perform(query);
		// only use documents, where flag "billable project hours" or flag
		// "not billable project hours" is set to TRUE
		CollectionDocument exportTimeBits = new CollectionDocument(application);
		// If the job cannot be loaded, the error is logged and the time bit is still kept. A time
		// bit is dropped only when its job has both flag fields and neither check passes.
		for (Document timeBit : allTimeBits) {
			Document job = null;
			try {
				job = application.load(timeBit.documentLinkValue("Job"));
			} catch (DataNotFoundException e) {
				application.log(e);
			}
			boolean addTimeBit = true;
			if (job != null) {
				if (job.hasValue("BillableProjectHours") && job.hasValue("NotBillableProjectHours")) {
					addTimeBit = JobUtils.checkTrackedTimeFlags(job, "BillableProjectHours")
					    || JobUtils.checkTrackedTimeFlags(job, "NotBillableProjectHours");
				}
			}
			if (addTimeBit) {
				exportTimeBits.addDocument(timeBit);
			}
		}
		// When nothing qualifies, an info message is shown and nothing is grouped or exported.
		if (exportTimeBits.getDocumentCount() == 0) {
			showInfo(Phrase.notFound(Loc.name(2, DocumentType.TIME_BIT)));
			return;
		}

		// each employee and each top project may have own export document
		SortedMap<SimpleCompoundComparable, CollectionDocument> timeBitMap = new TreeMap<SimpleCompoundComparable, CollectionDocument>();
		for (Document timeBit : exportTimeBits) {
			Value employeeValue = timeBit.getLinked("Job.Employee", false);
			Value topProjectValue = timeBit.getLinked("Job.TopProject", false);

			if (J.notNull(employeeValue) && J.notNull(topProjectValue)) {
				String employeeKey = employeeValue.documentLinkValue().toString();
				String topProjectKey = topProjectValue.documentLinkValue().toString();
				SimpleCompoundComparable scc = new SimpleCompoundComparable(employeeKey, topProjectKey);

				CollectionDocument timeBits = timeBitMap.get(scc);
				if (timeBits == null) {
					timeBits = new CollectionDocument(application);
				}
				timeBits.addDocument(timeBit);

				timeBitMap.put(scc, timeBits);
			}
		}

		// check if documents are ready for export
		MemoryLog log = new MemoryLog(application);
		// The first pass checks every group before anything is exported, so one missing mandatory
		// field stops the whole export. A group whose documents fail to load is logged and skipped
		// in this check.
		for (SimpleCompoundComparable scc : timeBitMap.keySet()) {

			Document employee = null;
			Document topProject = null;
			try {
				employee = application.load(new DocumentLink((String) scc.get(0)));
				topProject = application.load(new DocumentLink((String) scc.get(1)));
			} catch (Exception e) {
				application.log(e);
			}
			if (employee != null && topProject != null) {

				validityCheck(employee, log);
				validityCheck(topProject, log);
			}
		}
		// The errors are shown in the log view and nothing is exported.
		if (log.hasErrors()) {
			showLog(log);
			return;
		}

		// export of time bits
		for (SimpleCompoundComparable scc : timeBitMap.keySet()) {

			Document employee = null;
			Document topProject = null;
			try {
				employee = application.load(new DocumentLink((String) scc.get(0)));
				topProject = application.load(new DocumentLink((String) scc.get(1)));
			} catch (Exception e) {
				application.log(e);
			}
			if (employee != null && topProject != null) {

				Document exportDocument = application.create(TEMPLATE_NAME);
				exportDocument.setValue("Employee", new Value(employee));
				exportDocument.setValue("TopProject", new Value(topProject));
				exportDocument.setValue("Start", new Value(start));
				exportDocument.setValue("End", new Value(end));

				// Sums the group's hours. For example, time bits of 2.5 and 1.5 give 4.0.
				double time = 0.0;
				CollectionDocument timeBits = timeBitMap.get(scc);
				for (Document timeBit : timeBits) {
					time += timeBit.doubleValue("Time");
				}
				exportDocument.setValue("Time", new Value(time));

				// If the export returns false, the time bits keep their state, so the query
				// selects them again on the next run.
				boolean exported = BillexUtils.exportToBillex(exportDocument, false, "Diamant:Default", this);
				if (exported) {
					// Each exported time bit is set to EXPORTED and saved, so it no longer matches
					// the ERROR condition.
					for (Document timeBit : timeBits) {
						timeBit.setValue(stateField, DiamantUtils.DiamantExportState.EXPORTED.name());
						timeBit.save(true, false);
					}
				}
			}
		}
	}

	/** Check if mandatory fields of document are set. */
	private void validityCheck(Document document, MemoryLog log) {

		// Mandatory fields depend on the type: Employee needs CostCenter and PersonalNumber,
		// Project needs Unit.CostCenter, and other types need none. Each missing field adds one
		// ERROR to the log, prefixed by the document's caption.
		String documentType = document.getType();
		Set<String> mandatoryFields = new HashSet<String>();
		TemplateFactory templateContainer = application.getDefaultDatastore().getTemplateContainer();
		DocumentCaptionPathProcessor pathProcessor = new DocumentCaptionPathProcessor(document.getType(),
		    new SimpleTranslator(application), templateContainer);
		if (documentType.equals("Employee")) {
			mandatoryFields.add("CostCenter");
			mandatoryFields.add("PersonalNumber");
		} else if (documentType.equals("Project")) {
			mandatoryFields.add("Unit.CostCenter");
		}
		for (String field : mandatoryFields) {

			String missingFieldCaption = null;
			// A plain field counts as missing only when it exists with a null value. A dotted path
			// is resolved through linked documents, and if the linked value is null, its
			// translated caption path is reported.
			if (document.hasValue(field) && document.getValue(field).isNull()) {
				missingFieldCaption = document.getCaption(field);
			} else
			// field path pointing into linked documents
			if (field.indexOf(".") > -1) {
				// check linked values
				Value linkedValue = document.getLinked(field, false);
				if (J.isNull(linkedValue)) {
					try {
						missingFieldCaption = pathProcessor.translate(application, field);
					} catch (LocalizationException e) {
						application.log(e);
					}
				}
			}

			if (J.notNull(missingFieldCaption)) {
				LocalizedString message = Loc.untranslated(document.getCaption());
				message.append(
				    ": ",
				    Phrase
				        .mustNotBeEmpty(Loc.name("Field").append(" '", missingFieldCaption)
				            .append("'")));
				log.log(new LogMessage(LogLevel.ERROR, message));
			}
		}
	}
}
