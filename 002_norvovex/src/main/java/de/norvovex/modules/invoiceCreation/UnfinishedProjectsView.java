/*
 * Shows the given projects as a grid with one row per project: a selection box, read-only project
 * data and net amounts, and an editable booking date and percentage. When the user picks Confirm,
 * each ticked row gets an invoice with up to two lines scaled by that row's percentage; the
 * invoice is saved, exported and then handed to BSM.shredder. The constructor first copies each
 * project into a display document (createDisplayDocuments). install then builds the header row and
 * one row of cells per display document, storing each cell in the view's document under the key
 * "<field>_<index>". actionPerformed reads those keys back by the same index, so the display list
 * must stay unchanged between install and Confirm.
 */
package de.norvovex.modules.invoiceCreation;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.export.ExportContext;
import de.norvovex.modules.export.ExportModule;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * List of unfinished projects; for each selected project an invoice is created
 * and exported.
 */
public class UnfinishedProjectsView extends View implements ExtendedActionListener {
	/**
	 * The view's backing document; install empties it and adds one value per grid cell, and
	 * actionPerformed reads the same keys back.
	 */
	private Document document;

	// Constants for all project fields
	public static final String SELECTION_FLAG = "SelectionFlag";
	/**
	 * Each constant serves three roles: a header caption key localized through Loc.name, a value
	 * name read from the project and display documents, and the prefix of the per-row cell keys.
	 */
	public static final String PROJECT_FIELD_1_NUMBER = "Number";
	public static final String PROJECT_FIELD_2_DESCRIPTION = "Description";
	public static final String PROJECT_FIELD_3_UNIT = "Unit";
	public static final String PROJECT_FIELD_4_FOCUSEFFORT = "FocusEffort";
	public static final String PROJECT_FIELD_5_INVOICEPERIOD = "InvoicePeriod";
	public static final String PROJECT_FIELD_6_NUMBERLA = "NumberLA";

	/**
	 * createDisplayDocuments sets these to 0 when a project lacks them, so every display document
	 * carries both amounts.
	 */
	public static final String CURRENT_INVOICE_AMOUNT_NETTO_JOB = "CurrentInvoiceAmountNettoJob";
	public static final String CURRENT_INVOICE_AMOUNT_NETTO_OTHERS = "CurrentInvoiceAmountNettoOthers";

	/**
	 * These two are not read from projects; they only name the editable per-row cells that install
	 * prefills and Confirm reads.
	 */
	public static final String BOOKINGDATE = "BookingDate";
	public static final String PERCENTRATE = "PERCENTRATE";

	/**
	 * Kept so that Refresh can rebuild the view from the same collection; when it holds no
	 * document, install shows a warning instead of the grid.
	 */
	private CollectionDocument projects;
	/**
	 * Supplies the Start and End dates copied into each invoice's DateBegin and DateEnd; Refresh
	 * passes it on unchanged.
	 */
	private Document data;

	/**
	 * Name of the currently sorted column; makeTitleButton compares header names against it, and
	 * the empty initial value matches no header.
	 */
	private String sorting = "";

	/**
	 * Decides which icon and which ASC/DESC action the currently sorted header offers.
	 */
	private boolean sortAscending = false;

	/**
	 * Links to the per-project copies; position j in this list is the j in every cell key and maps
	 * to grid row j+2.
	 */
	private ValueList displayDocuments;

	/**
	 * The order matters: document must be fetched before install clears and fills it, and
	 * displayDocuments must exist before install iterates it.
	 */
	public UnfinishedProjectsView(Application application, Document data, CollectionDocument projects) {
		super(application);
		this.projects = projects;
		this.data = data;
		document = getDocument();
		createDisplayDocuments(projects);
		install();

		// action listener
		setActionListener(this);
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// private methods
	//
	// /////////////////////////////////////////////////////////////////////////

	private void install() {
		// Reinitialize
		document.clear();
		// The line above empties the values and this line removes the components, so a repeated
		// install starts from an empty grid.
		clear();

		// check number of projects
		if (projects.getDocumentCount() < 1) {
			// no projects found
			String message = Phrase.notFound(Loc.name("Projects")).toString(application);
			// With no projects, only the warning is shown; no layout, header or rows are
			// installed, but redisplay still runs.
			showWarning(message);
		} else {
			// create RapidView
			RapidView rapidView = null;
			try {
				// A failure to load the layout is logged and then rethrown unchecked, so
				// construction of the view fails.
				rapidView = new RapidView(application, this, "UnfinishedProjectsView.rav");
			} catch (IOException ex) {
				application.log(ex);
				throw new RuntimeException("Cannot load rav file: UnfinishedProjectsView.rav. Reason: "
						+ ex.getMessage());
			}
			// install RapidView
			rapidView.install(this);

			// title
			setCaption("");

			// for every project
			boolean colored = true;

			// build line 0 with header buttons
			int i = 0;
			// The header row takes 21 cells in grid row 0, alternating field captions with
			// single-space spacers so each caption sits above its data column; every header is a
			// plain label because sortable is false.
			makeTitleButton(i++, 1, " ", false);
			makeTitleButton(i++, 1, " ", false);
			makeTitleButton(i++, 1, PROJECT_FIELD_1_NUMBER, false);
			makeTitleButton(i++, 1, " ", false);
			makeTitleButton(i++, 1, PROJECT_FIELD_2_DESCRIPTION, false);
			makeTitleButton(i++, 1, " ", false);
			makeTitleButton(i++, 1, PROJECT_FIELD_3_UNIT, false);
			makeTitleButton(i++, 1, " ", false);
			makeTitleButton(i++, 1, PROJECT_FIELD_4_FOCUSEFFORT, false);
			makeTitleButton(i++, 1, " ", false);
			makeTitleButton(i++, 1, PROJECT_FIELD_5_INVOICEPERIOD, false);
			makeTitleButton(i++, 1, " ", false);
			makeTitleButton(i++, 1, PROJECT_FIELD_6_NUMBERLA, false);
			makeTitleButton(i++, 1, " ", false);

			makeTitleButton(i++, 1, CURRENT_INVOICE_AMOUNT_NETTO_JOB, false);
			makeTitleButton(i++, 1, " ", false);
			makeTitleButton(i++, 1, CURRENT_INVOICE_AMOUNT_NETTO_OTHERS, false);
			makeTitleButton(i++, 1, " ", false);

			makeTitleButton(i++, 1, BOOKINGDATE, false);
			makeTitleButton(i++, 1, " ", false);
			makeTitleButton(i++, 1, PERCENTRATE, false);

			// Data rows start at grid row 2, leaving row 1 empty; for example, the third project
			// (j = 2) lands on row 4.
			int row = 2;

			// for each project
			for (int j = 0; j < displayDocuments.size(); j++) {
				int col = 0;
				// get project
				Document project = displayDocuments.get(j).documentLinkValue().checkDocument();

				// colored starts true and flips before its first use, so the rows alternate
				// Shaded1, Shaded2, Shaded1 and so on, starting with Shaded1.
				colored = !colored;
				int bgColor = application.getSystemProperty("Shaded1").intValue();
				if (colored) {
					bgColor = application.getSystemProperty("Shaded2").intValue();
				}

				Value number = project.getValue(PROJECT_FIELD_1_NUMBER);
				Value description = project.getValue(PROJECT_FIELD_2_DESCRIPTION);
				Value unit = project.getValue(PROJECT_FIELD_3_UNIT);
				Value focusEffort = project.getValue(PROJECT_FIELD_4_FOCUSEFFORT);
				Value invoicePeriod = project.getValue(PROJECT_FIELD_5_INVOICEPERIOD);
				// A missing period shows as an empty string; otherwise the stored value is wrapped
				// in the localized "Value.Period" phrase.
				final String invoicePeriodStr = invoicePeriod == null ? "" : Loc.local("Value.Period",
						invoicePeriod.stringValue()).toString(application);
				Value numberLA = project.getValue(PROJECT_FIELD_6_NUMBERLA);

				Value nettoJobs = project.getValue(CURRENT_INVOICE_AMOUNT_NETTO_JOB);
				Value nettoOthers = project.getValue(CURRENT_INVOICE_AMOUNT_NETTO_OTHERS);

				// create link
				DocumentLink link = project.documentLinkValue("Project");
				// With the temporary caption, the link cell displays the project number instead of
				// the link itself.
				link.setTempCaption(number.stringValue());

				// The selection cell is left editable; Confirm tests it with booleanValue under
				// this same key.
				String id = SELECTION_FLAG + "_" + j;
				document.addValue(id, (byte) 3, false);
				addField(new Geometry(1, 1, col, row), id, "ProjectList").setBackgroundColor(bgColor);
				col++;

				addSpace(new Geometry(1, 1, col, row), "ProjectList").setBackgroundColor(bgColor);
				col++;

				id = PROJECT_FIELD_1_NUMBER + "_" + j;
				document.addValue(id, (byte) 8, false);
				// The Number cell holds the link to the original project rather than the number;
				// Confirm takes the invoice's Project from this cell.
				document.setValue(id, link);
				// Enabled "0" makes the cell read-only; only the selection, booking date and
				// percentage cells lack it, so those stay editable.
				document.setProperty(id, "Enabled", "0");
				addField(new Geometry(1, 1, col, row), id, "ProjectList").setBackgroundColor(bgColor);
				col++;

				addSpace(new Geometry(1, 1, col, row), "ProjectList").setBackgroundColor(bgColor);
				col++;

				id = PROJECT_FIELD_2_DESCRIPTION + "_" + j;
				document.addValue(id, (byte) 0, false);
				document.setValue(id, description);
				document.setProperty(id, "Enabled", "0");
				addField(new Geometry(1, 1, col, row), id, "ProjectList").setBackgroundColor(bgColor);
				col++;

				addSpace(new Geometry(1, 1, col, row), "ProjectList").setBackgroundColor(bgColor);
				col++;

				id = PROJECT_FIELD_3_UNIT + "_" + j;
				document.addValue(id, (byte) 8, false);
				document.setValue(id, unit);
				document.setProperty(id, "Enabled", "0");
				addField(new Geometry(1, 1, col, row), id, "ProjectList").setBackgroundColor(bgColor);
				col++;

				addSpace(new Geometry(1, 1, col, row), "ProjectList").setBackgroundColor(bgColor);
				col++;

				id = PROJECT_FIELD_4_FOCUSEFFORT + "_" + j;
				document.addValue(id, (byte) 0, false);
				document.setValue(id, focusEffort);
				document.setProperty(id, "TextColumns", "50");
				document.setProperty(id, "Enabled", "0");
				addField(new Geometry(1, 1, col, row), id, "ProjectList").setBackgroundColor(bgColor);
				col++;

				addSpace(new Geometry(1, 1, col, row), "ProjectList").setBackgroundColor(bgColor);
				col++;

				id = PROJECT_FIELD_5_INVOICEPERIOD + "_" + j;
				document.addValue(id, (byte) 0, false);
				// The cell receives the localized period text, not the project's original period
				// value.
				document.setValue(id, invoicePeriodStr);
				document.setProperty(id, "Enabled", "0");
				addField(new Geometry(1, 1, col, row), id, "ProjectList").setBackgroundColor(bgColor);
				col++;

				addSpace(new Geometry(1, 1, col, row), "ProjectList").setBackgroundColor(bgColor);
				col++;

				id = PROJECT_FIELD_6_NUMBERLA + "_" + j;
				document.addValue(id, (byte) 0, false);
				document.setValue(id, numberLA);
				document.setProperty(id, "Enabled", "0");
				addField(new Geometry(1, 1, col, row), id, "ProjectList").setBackgroundColor(bgColor);
				col++;

				addSpace(new Geometry(1, 1, col, row), "ProjectList").setBackgroundColor(bgColor);
				col++;

				id = CURRENT_INVOICE_AMOUNT_NETTO_JOB + "_" + j;
				document.addValue(id, (byte) 2, false);
				document.setValue(id, nettoJobs);
				document.setProperty(id, "Enabled", "0");
				addField(new Geometry(1, 1, col, row), id, "ProjectList").setBackgroundColor(bgColor);
				col++;

				addSpace(new Geometry(1, 1, col, row), "ProjectList").setBackgroundColor(bgColor);
				col++;

				id = CURRENT_INVOICE_AMOUNT_NETTO_OTHERS + "_" + j;
				document.addValue(id, (byte) 2, false);
				document.setValue(id, nettoOthers);
				document.setProperty(id, "Enabled", "0");
				addField(new Geometry(1, 1, col, row), id, "ProjectList").setBackgroundColor(bgColor);
				col++;

				addSpace(new Geometry(1, 1, col, row), "ProjectList").setBackgroundColor(bgColor);
				col++;

				id = BOOKINGDATE + "_" + j;
				document.addValue(id, (byte) 4, false);
				DateTime dt = new DateTime();
				// last day of the previous month
				dt.set(Calendar.DAY_OF_MONTH, 1);
				// Worked example: any date in March is first moved to 1 March and then one day
				// back, to the last day of February; each row computes its own copy.
				dt.add(Calendar.DAY_OF_YEAR, -1);

				document.setValue(id, new Value(dt));
				addField(new Geometry(1, 1, col, row), id, "ProjectList").setBackgroundColor(bgColor);
				col++;

				addSpace(new Geometry(1, 1, col, row), "ProjectList").setBackgroundColor(bgColor);
				col++;

				id = PERCENTRATE + "_" + j;
				document.addValue(id, (byte) 2, false);
				// The default of 100 percent means an unchanged row is invoiced at its full net
				// amounts.
				document.setValue(id, 100);
				addField(new Geometry(1, 1, col, row), id, "ProjectList").setBackgroundColor(bgColor);
				col++;

				// After the 21 cells, col has reached 21, matching the header width; only the row
				// advances.
				row++;
			}

		}

		// redisplay
		redisplay();
	}

	@Override
	public void actionPerformed(ActionEvent e) throws Exception {

		// handle event
		String command = e.getActionCommand();

		// Each selected row is handled on its own, so two ticked rows produce two separate
		// invoices and two separate exports.
		if (command.equals("Confirm")) {
			for (int j = 0; j < displayDocuments.size(); j++) {

				// Index j matches the index install used, so each key addresses the same row it
				// was written for.
				if (document.booleanValue(SELECTION_FLAG + "_" + j)) {

					// for each selected project there should be an invoice
					// created

					Value number = document.getValue(PROJECT_FIELD_1_NUMBER + "_" + j);
					Value description = document.getValue(PROJECT_FIELD_2_DESCRIPTION + "_" + j);
					Value unit = document.getValue(PROJECT_FIELD_3_UNIT + "_" + j);
					Value focusEffort = document.getValue(PROJECT_FIELD_4_FOCUSEFFORT + "_" + j);
					Value invoicePeriod = document.getValue(PROJECT_FIELD_5_INVOICEPERIOD + "_" + j);
					Value numberLA = document.getValue(PROJECT_FIELD_6_NUMBERLA + "_" + j);
					Value nettoJobs = document.getValue(CURRENT_INVOICE_AMOUNT_NETTO_JOB + "_" + j);
					Value nettoOthers = document.getValue(CURRENT_INVOICE_AMOUNT_NETTO_OTHERS + "_" + j);

					// These literals equal the PERCENTRATE and BOOKINGDATE constant values and
					// must stay in step with the keys written in install.
					Value percentage = document.getValue("PERCENTRATE" + "_" + j);
					Value date = document.getValue("BookingDate" + "_" + j);

					// get config
					Projectile pApp = application.getComponentOfType(Projectile.class);

					// Rows whose percentage is missing, null or not above zero are skipped
					// entirely: no invoice is created, saved or exported for them.
					if (percentage != null && !percentage.isNull() && percentage.doubleValue() > 0) {// minimum
																										// value
																										// for
																										// the
																										// calculation
						// get configuration
						ConfigDocument config = pApp.getConfig();

						// combine the invoice position for jobs and others of
						// the project with the given percentage
						// create new invoice header for every project
						Document invoice = application.create("InvoiceHeader");
						invoice.setValue("Description", "AUTO");
						invoice.setValue("InvoiceDate", date);
						invoice.setValue("DateBegin", data.dateValue("Start"));
						invoice.setValue("DateEnd", data.dateValue("End"));
						invoice
								.setValue("Project", number.documentLinkValue());

						// The header is saved here, before the invoice lines are created; each
						// line then gets a link to it.
						invoice.save(true);

						// new invoice pos for Jobs (dependent from the given
						// percentage)

						if (nettoJobs.doubleValue() > 0) {// minimum value for
															// the calculation

							Document invoicePosJobs = application.create("InvoiceLine");
							// AmountExternal is the net amount times the percentage divided by
							// 100; for example, 2000 at 50 percent gives 1000, and at 100 percent
							// the amount is unchanged.
							invoicePosJobs.setValue("AmountExternal", new Value(nettoJobs
									.doubleValue()
									* percentage.doubleValue() / 100));
							invoicePosJobs
									.setValue("Invoice",
											invoice.createDocumentLink());
							// The jobs line takes the configured standard job cost, while the
							// others line below takes the standard travel cost.
							invoicePosJobs
									.setValue("Cost", config.getStandardJobCost());

							invoicePosJobs
									.setValue("Description", "JOBS");

							invoicePosJobs.save(true);
							// Each line is saved first and then added to the header's InvoiceLines
							// collection.
							invoice.collectionValue("InvoiceLines").add(invoicePosJobs);
						}

						// new invoice pos for Others (dependent from the given
						// percentage)

						if (nettoOthers.doubleValue() > 0) {// minimum value for
															// the calculation

							Document invoicePosOthers = application.create("InvoiceLine");

							invoicePosOthers.setValue("AmountExternal", new Value(nettoOthers
									.doubleValue()
									* percentage.doubleValue() / 100));

							invoicePosOthers.setValue("Invoice", invoice.createDocumentLink());

							invoicePosOthers.setValue("Cost", config.getStandardTravelCost());

							invoicePosOthers.setValue("Description", "OTHER");

							invoicePosOthers.save(true);
							invoice.collectionValue("InvoiceLines").add(invoicePosOthers);

						}

						// The second save stores the header together with its collected lines;
						// when both amounts are 0 or below, the header is still saved and
						// exported, with no lines.
						invoice.save(true);

						// export

						ExportModule em = new ExportModule("EGecko", "Export", application);

						// The singleton list limits each export to this one invoice.
						List<Document> docs = Collections.<Document> singletonList(invoice);
						ExportContext context = new ExportContext();
						// The exporttype property marks this export as UNFINISHED for the export
						// module.
						context.setProperty("exporttype", new Value("UNFINISHED"));

						// The same list and context are exported twice, first with true and then
						// with false; both calls run before the invoice reaches BSM.shredder.
						em.export(docs, context, true);

						em.export(docs, context, false);

						// shredder
						BSM.shredder(invoice);

					}

				}

			}

		} else if (command.equals("Close")) {
			// Closing discards any selections and edits that have not been confirmed.
			application.close(this);
		} else if (command.equals("Refresh")) {
			application.close(this);
			// Refresh builds a fresh view from the same data and projects, so the project values
			// are reread and every row returns to its default booking date and 100 percent.
			application.show(new UnfinishedProjectsView(application, data, projects));
		}
	}

	/**
	 * Places a header cell at column x of grid row 0, with its caption localized from name.
	 */
	private void makeTitleButton(int x, int y, String name, boolean sortable)

	{
		Value headerColor = application.getSystemProperty("ListHeader");

		ViewComponent viewComponent = null;

		Geometry geo = new Geometry(1, 1, x, 0);

		String caption = Loc.name(name).toString(application);

		if (sortable) {

			// In sortable mode the header is a button whose icon, action and tooltip reflect the
			// current sort state.
			viewComponent = addButton(geo, caption, null, null, "", "ProjectList");

			// On the currently sorted column, an ascending sort offers DESC_Sort_<name> and a
			// descending one offers ASC_Sort_<name>; every other column offers ASC_Sort_<name>.
			if (sorting.equals(name)) {
				if (sortAscending) {
					((ButtonComponent) viewComponent).setImage("sort_asc_b1_lightgray_16.gif");
					((ButtonComponent) viewComponent).setOnAction("actionEvent:DESC_Sort_" + name);
					((LabelComponent) viewComponent).setToolTip(application.getCaption("TimeTracker",
							"Sort descending by")
							+ " " + Loc.name(caption).toString(application));
				} else {
					((ButtonComponent) viewComponent).setImage("sort_desc_b1_lightgray_16.gif");
					((ButtonComponent) viewComponent).setOnAction("actionEvent:ASC_Sort_" + name);
					((LabelComponent) viewComponent).setToolTip(application
							.getCaption("TimeTracker", "Sort ascending by")
							+ " " + Loc.name(caption).toString(application));
				}
			} else {
				((ButtonComponent) viewComponent).setImage("sort_unsorted_b1_lightgray_16.gif");
				((ButtonComponent) viewComponent).setOnAction("actionEvent:ASC_Sort_" + name);
				((LabelComponent) viewComponent).setToolTip(application.getCaption("TimeTracker",
						"Sort ascending by")
						+ " " + Loc.name(caption).toString(application));
			}
		} else {
			viewComponent = addLabel(geo, caption, "ProjectList");
		}
		((LabelComponent) viewComponent).setCaption(caption);

		// The ListHeader color is applied to both labels and buttons.
		viewComponent.setBackgroundColor(headerColor);

		install(viewComponent);
	}

	/**
	 * Builds one display copy per project, so the grid works on snapshot values and a link to the
	 * original instead of on the project itself.
	 */
	private void createDisplayDocuments(CollectionDocument projects) {
		displayDocuments = new ValueListImpl(application);

		for (Document project : projects) {
			Document displayDocument = new Document(application);

			// This link to the original project is what install later puts in the Number cell and
			// what Confirm uses as the invoice's Project.
			displayDocument.addValue("Project", new Value(project.createDocumentLink()), false);
			displayDocument.addValue(PROJECT_FIELD_1_NUMBER, project.getValue(PROJECT_FIELD_1_NUMBER), false);
			displayDocument.addValue(PROJECT_FIELD_2_DESCRIPTION, project.getValue(PROJECT_FIELD_2_DESCRIPTION),
					false);
			displayDocument.addValue(PROJECT_FIELD_3_UNIT, project.getValue(PROJECT_FIELD_3_UNIT), false);
			displayDocument.addValue(PROJECT_FIELD_4_FOCUSEFFORT, project.getValue(PROJECT_FIELD_4_FOCUSEFFORT),
					false);
			displayDocument.addValue(PROJECT_FIELD_5_INVOICEPERIOD, project.getValue(PROJECT_FIELD_5_INVOICEPERIOD),
					false);
			displayDocument.addValue(PROJECT_FIELD_6_NUMBERLA, project.getValue(PROJECT_FIELD_6_NUMBERLA), false);

			double nettoJobs = 0d;

			// The hasValue guard leaves 0 for a project without this amount, so the grid and
			// Confirm always find a number.
			if (project.hasValue(CURRENT_INVOICE_AMOUNT_NETTO_JOB))
				nettoJobs = project.doubleValue(CURRENT_INVOICE_AMOUNT_NETTO_JOB);

			double nettoOthers = 0d;

			if (project.hasValue(CURRENT_INVOICE_AMOUNT_NETTO_OTHERS))
				nettoOthers = project.doubleValue(CURRENT_INVOICE_AMOUNT_NETTO_OTHERS);

			displayDocument.addValue(CURRENT_INVOICE_AMOUNT_NETTO_JOB, new Value(nettoJobs), false);
			displayDocument.addValue(CURRENT_INVOICE_AMOUNT_NETTO_OTHERS, new Value(nettoOthers), false);

			// The list order follows the collection's iteration order, and that order fixes each
			// project's row index and grid row.
			displayDocuments.add(new Value(displayDocument.createDocumentLink()));
		}

	}

	
}
