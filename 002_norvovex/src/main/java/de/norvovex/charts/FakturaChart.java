/*
 * Builds a billing assessment spreadsheet: each selected project gets a block of three rows
 * (internal, external netto, external brutto) with offers, budgets, optional advances, invoices,
 * payments, tracked cost, foreign invoices and payments, and the differences and cover figures
 * derived from them, then a three-row sum block. The public evaluate first narrows the source
 * document sets through fillDocumentsOfType and resolves the project list. It then calls the
 * per-project evaluate, which pulls figures through getCostOfType and addCosts and adds into the
 * shared sum arrays that printSums writes out last. With second currency on, every value is also
 * written to a "secondary" worksheet multiplied by one exchange factor.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.ForeignInvoiceLine;
import de.norvovex.project.ForeignPayment;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Payment;
import de.norvovex.project.Project;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.PreCaching;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;

import java.util.Hashtable;
import java.util.Map;

public class FakturaChart extends AbstractProjectileChart {
	/**
	 * Defines the order of the project rows; only the application constructor sets it up, sorting
	 * on the Project field.
	 */
	protected Sorting					sorting;
	/**
	 * When true, each value written to the "default" worksheet is also written to the "secondary"
	 * worksheet, multiplied by the exchange factor, and the secondary Currency header gets the
	 * secondary currency code.
	 */
	private boolean						secondCurrency;
	/**
	 * Read from the ShowAdvances parameter at the start of each evaluate run. It decides whether
	 * the Advances column exists and whether advance costs are computed, so it must be set before
	 * addColumns runs.
	 */
	private boolean						showAdvances;
	/**
	 * Running totals over all project rows, indexed 0 = internal, 1 = external netto, 2 = external
	 * brutto, matching the three rows each project gets. Every array here uses that layout, is
	 * zeroed at the start of each evaluate run and is read back by printSums. Entries that the
	 * per-project rows never add to, such as paymentsSum[0] or budgetsSum[2], stay zero.
	 */
	protected double[]					advancesSum			= new double[] { 0, 0,
			0																};
	protected double[]					offersSum			= new double[] { 0, 0,
			0																};				//intern - ext netto - ext brutto
	protected double[]					budgetsSum			= new double[] { 0, 0,
			0																};
	protected double[]					invoicesSum			= new double[] { 0, 0,
			0																};
	protected double[]					paymentsSum			= new double[] { 0, 0,
			0																};
	protected double[]					trackedSum			= new double[] { 0, 0,
			0																};
	protected double[]					difference1Sum		= new double[] { 0, 0,
			0																};
	protected double[]					foreignInvoicesSum	= new double[] { 0, 0,
			0																};
	protected double[]					foreignPaymentsSum	= new double[] { 0, 0,
			0																};
	protected double[]					difference2Sum		= new double[] { 0, 0,
			0																};
	protected double[]					theoCoverSum		= new double[] { 0, 0,
			0																};
	protected double[]					coverSum			= new double[] { 0, 0,
			0																};
	/**
	 * Set in evaluate to the source's Project entry as supplied, before reduction to top projects
	 * or subproject expansion; it is null when the source holds no Project set.
	 */
	protected CollectionDocument		filteredProjects;

	/**
	 * Leaves sorting unset and secondCurrency false; the constructor taking an Application is the
	 * one that prepares them.
	 */
	public FakturaChart() {
	}

	public FakturaChart(Application application) {
		super(application, "FakturaChart");
		sorting = new Sorting(application);
		sorting.sort("Project", true);
		this.secondCurrency = true;
		// Second-currency output defaults to on; the ShowSecondCurrency system property overrides
		// it only when the property exists and holds a non-null value.
		if (application.hasSystemProperty("ShowSecondCurrency"))
			if (!application.getSystemProperty("ShowSecondCurrency").isNull())
				secondCurrency = application.getSystemProperty(
						"ShowSecondCurrency").booleanValue();
	}

	/**
	 * Renders the title, then the default worksheet, then the secondary worksheet only if it holds
	 * rows beyond row 0, and finally the chart's parameter summary. In each worksheet, column 0
	 * and row 0 get their own styles.
	 */
	public void format(DocumentWriter output) {
		Text title = new Text(getTitle());
		format(title, (byte) 3);
		output.add(title);
		output.add(new DocumentWriter.Space());
		spreadSheet.selectWorksheet("default");
		spreadSheet.setWorksheetProperty("BORDER", "1");
		format(spreadSheet.selectColumn(0), (byte) 2);
		format(spreadSheet.selectRow(0), (byte) 1);
		output.add(spreadSheet);
		// The secondary worksheet is selected before getMaxY is read, so the check measures that
		// sheet rather than the default one.
		getSpreadSheet().selectWorksheet("secondary");
		if (getSpreadSheet().getMaxY() > 0) {
			spreadSheet.selectWorksheet("secondary");
			spreadSheet.setWorksheetProperty("BORDER", "1");
			format(spreadSheet.selectColumn(0), (byte) 2);
			format(spreadSheet.selectRow(0), (byte) 1);
			output.add(spreadSheet);
		}
		ChartUtils.addDefaultParameterInfo(this, output);
	}

	/**
	 * Column order here fixes the layout. The Advances column sits between Budgets and Invoices
	 * only when showAdvances is set, so every later column moves one place. The per-project code
	 * addresses columns by these names, so the strings must match exactly.
	 */
	protected void addColumns() {
		int c = 0;
		addColumn("default", c++, "Project", new TemplateBasedValueFormat());
		addColumn("default", c++, "Currency", new TemplateBasedValueFormat());
		addColumn("default", c++, "Offers", new DoubleFormat());
		addColumn("default", c++, "Budgets", new DoubleFormat());
		if (showAdvances)
			addColumn("default", c++, "Advances", new DoubleFormat());
		addColumn("default", c++, "Invoices", new DoubleFormat());
		addColumn("default", c++, "Payments", new DoubleFormat());
		addColumn("default", c++, "Difference1", new DoubleFormat());
		addColumn("default", c++, "TrackedCost", new DoubleFormat());
		addColumn("default", c++, "ForeignInvoices", new DoubleFormat());
		addColumn("default", c++, "ForeignPayments", new DoubleFormat());
		addColumn("default", c++, "Difference2", new DoubleFormat());
		addColumn("default", c++, "Theoretical Cover", new DoubleFormat());
		addColumn("default", c++, "Cover", new DoubleFormat());
	}

	/**
	 * Runs one full report pass. It prepares the columns, narrows the source sets, resets the
	 * totals and computes the exchange factor. It then writes one three-row block per project,
	 * followed by the sum block and the currency headers. It always returns true; an access or
	 * datastore failure for a project is handed to the application and the loop moves on to the
	 * next one.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		// Source documents come from the filter configuration in AssessmentChart.xml and are keyed
		// by document type, such as "Project" or "InvoiceHeader".
		ChartInputDataFilter dataFilter = new ChartInputDataFilter(application,
				new ProjectChartFilter(application), application
						.fullname("./config/charts/AssessmentChart.xml"));
		Map<String, CollectionDocument> source = dataFilter
				.getSourceData(parameters);
		// Reset on every run so a value from an earlier call cannot carry over; a missing
		// ShowAdvances parameter means no advances.
		showAdvances = false;
		if (parameters.hasValue("ShowAdvances"))
			showAdvances = parameters.booleanValue("ShowAdvances");
		// Columns must exist before any setFieldValue call below, and must be added only after
		// showAdvances is known.
		addColumns();
		generateColumnHeaders();
		// Replaces the source entries for six document types with date- and status-filtered sets;
		// getCostOfType later reads only these narrowed sets.
		fillDocumentsOfType(parameters, source);
		Projectile projectile = application
				.getComponentOfType(Projectile.class);
		String referingCurrency = projectile.getDefaultCurrency()
				.getPrintConstant();
		String referencedCurrency = projectile.getSecondaryCurrency()
				.getPrintConstant();
		MoneyExchange moneyExchange = projectile.getMoneyExchange();
		// The factor is the amount of secondary currency for one unit of default currency at the
		// current time, and it multiplies every default-worksheet figure. If no rate exists, the
		// exception is logged and the factor stays 0.0, so every converted figure comes out as
		// zero.
		double conversionFactor = 0.0;
		// The totals are instance fields, so they are zeroed here; otherwise a second evaluate on
		// the same object would add onto the previous run.
		advancesSum[0] = 0.0;
		advancesSum[1] = 0.0;
		advancesSum[2] = 0.0;
		offersSum[0] = 0.0;
		offersSum[1] = 0.0;
		offersSum[2] = 0.0;
		budgetsSum[0] = 0.0;
		budgetsSum[1] = 0.0;
		budgetsSum[2] = 0.0;
		invoicesSum[0] = 0.0;
		invoicesSum[1] = 0.0;
		invoicesSum[2] = 0.0;
		paymentsSum[0] = 0.0;
		paymentsSum[1] = 0.0;
		paymentsSum[2] = 0.0;
		trackedSum[0] = 0.0;
		trackedSum[1] = 0.0;
		trackedSum[2] = 0.0;
		difference1Sum[0] = 0.0;
		difference1Sum[1] = 0.0;
		difference1Sum[2] = 0.0;
		foreignInvoicesSum[0] = 0.0;
		foreignInvoicesSum[1] = 0.0;
		foreignInvoicesSum[2] = 0.0;
		foreignPaymentsSum[0] = 0.0;
		foreignPaymentsSum[1] = 0.0;
		foreignPaymentsSum[2] = 0.0;
		difference2Sum[0] = 0.0;
		difference2Sum[1] = 0.0;
		difference2Sum[2] = 0.0;
		theoCoverSum[0] = 0.0;
		theoCoverSum[1] = 0.0;
		theoCoverSum[2] = 0.0;
		coverSum[0] = 0.0;
		coverSum[1] = 0.0;
		coverSum[2] = 0.0;
		try {
			conversionFactor = moneyExchange.convert(1.0, referingCurrency,
					referencedCurrency, new DateTime());
		} catch (NoExchangeRateException ex) {
			application.log(ex);
		}
		filteredProjects = source.get("Project");
		CollectionDocument projects = source.get("Project");
		// Without a Project set in the source, every Project document is loaded instead.
		if (projects == null) {
			Query q = new Query();
			q.setDocumentType("Project");
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			projects = application.performQuery(q);
		}
		// Top-only mode keeps just the top-level projects and folds each one's subproject
		// documents into its own block. Otherwise subprojects are added back to the list and get
		// blocks of their own.
		boolean topOnly = parameters.booleanValue("TopProjectsOnly");
		projects = projectile.getTopProjects(projects);
		if (!parameters.booleanValue("TopProjectsOnly"))
			projects = projectile.addSubProjects(projects);
		projects.sort(sorting.getComparator(application));
		ComputationCache recalculateCache = ComputationCache
				.getInstance(application);
		// One computation cache is shared by all per-project calls, and job tracking periods are
		// cached into it before the loop whose tracked-cost lookups receive it.
		PreCaching.cacheJobTrackingPeriods(application, recalculateCache);
		for (int i = 0; i < projects.getDocumentCount(); i++)
			try {
				evaluate(application.getDocument(projects.getDocumentLink(i)),
						source, conversionFactor, topOnly, recalculateCache);
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			}
		// Totals are written only after every project block, because the sum block is placed below
		// the last row written.
		printSums(source, conversionFactor);
		// Fills the Currency header cells with the currency codes, overwriting the header text
		// there.
		writeToOne(conversionFactor);

		return true;
	}

	/**
	 * Puts the default currency code into the Currency header cell (row 0) of the default
	 * worksheet and, when secondCurrency is on, the secondary currency code into the secondary
	 * worksheet.
	 */
	protected void writeToOne(double exchange) {
		Projectile projectile = application
				.getComponentOfType(Projectile.class);
		String referingCurrency = projectile.getDefaultCurrency()
				.getPrintConstant();
		String referencedCurrency = projectile.getSecondaryCurrency()
				.getPrintConstant();
		spreadSheet.selectWorksheet("default");
		// -1 stands for a missing Currency column, in which case the default-sheet write is
		// skipped.
		int currencyCol = getColumn("Currency") == null ? -1 : getColumn(
				"Currency").index;
		if (currencyCol > -1)
			spreadSheet.set(currencyCol, 0, new Cell(referingCurrency));
		if (secondCurrency) {
			spreadSheet.selectWorksheet("secondary");
			spreadSheet.set(currencyCol, 0, new Cell(referencedCurrency));
		}
	}

	/**
	 * Writes one project's block of three rows starting just below the current last row: internal
	 * figures, external netto figures and external brutto figures, each mirrored into the
	 * secondary worksheet when enabled. Each computed figure is added to the matching index of its
	 * sum array. Cells with no meaningful figure on a row are written as a fixed 0.0 and add
	 * nothing to the totals.
	 */
	protected void evaluate(Document project,
			Map<String, CollectionDocument> source, double exchange,
			boolean topOnly, ComputationCache recalculateCache)
			throws DatastoreException {
		// Deriving the row from getMaxY places this block directly under whatever rows came
		// before.
		int r = spreadSheet.getMaxY() + 1;
		Projectile projectile = application
				.getComponentOfType(Projectile.class);
		projectile.getDefaultCurrency().getPrintConstant();
		Project projectUtil = new Project(project);
		Cost offersCost = null;
		Cost plansCost = null;
		Cost advancesCost = null;
		Cost invoiceCost = null;
		Cost paymentCost = null;
		Cost trackedCost = null;
		Cost foreignInvoiceCost = null;
		Cost foreignPaymentCost = null;
		Hashtable jobTimes = new Hashtable();
		// getCostOfType always returns a Cost, so these are non-null. advancesCost stays null when
		// showAdvances is off and is only read under that flag.
		offersCost = getCostOfType(source, "OfferHeader", project);
		if (showAdvances)
			advancesCost = getCostOfType(source, "Advances", project);
		invoiceCost = getCostOfType(source, "InvoiceHeader", project);
		paymentCost = getCostOfType(source, "Payment", project);
		foreignInvoiceCost = getCostOfType(source, "ForeignInvoiceLine",
				project);
		foreignPaymentCost = getCostOfType(source, "ForeignPayment", project);
		// Not top-only: subprojects have their own blocks, so only this project's own documents
		// count here. Top-only: the estimate and tracked-cost calls receive true, and each
		// subproject's document costs are added onto this project's figures.
		if (!topOnly) {
			plansCost = projectUtil.getEstimatedCost(false, recalculateCache);
			trackedCost = projectUtil.getTrackedCost(false, recalculateCache,
					jobTimes);
		} else {
			CollectionDocument subs = projectUtil.getSubprojects(true);
			plansCost = projectUtil.getEstimatedCost(true, recalculateCache);
			trackedCost = projectUtil.getTrackedCost(true, recalculateCache,
					jobTimes);
			for (int i = 0; i < subs.getCollection().size(); i++) {
				Document child = null;
				try {
					child = application.getDocument(subs.getDocumentLink(i));
				} catch (AccessException ex) {
					application.handleException(ex);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				}
				// A child that failed to load is skipped and leaves the figures unchanged. Each
				// loaded child adds its offers, invoices, payments, foreign invoice lines and
				// foreign payments (and advances when shown) through addCosts. Example: 1000 netto
				// invoiced on the project plus 250 on one subproject gives 1250 on the netto row.
				if (child != null) {
					Cost temp = null;
					temp = getCostOfType(source, "OfferHeader", child);
					offersCost = addCosts(offersCost, temp);
					if (showAdvances) {
						temp = getCostOfType(source, "Advances", child);
						advancesCost = addCosts(advancesCost, temp);
					}
					temp = getCostOfType(source, "InvoiceHeader", child);
					invoiceCost = addCosts(invoiceCost, temp);
					temp = getCostOfType(source, "Payment", child);
					paymentCost = addCosts(paymentCost, temp);
					temp = getCostOfType(source, "ForeignInvoiceLine", child);
					foreignInvoiceCost = addCosts(foreignInvoiceCost, temp);
					temp = getCostOfType(source, "ForeignPayment", child);
					foreignPaymentCost = addCosts(foreignPaymentCost, temp);
				}
			}
		}
		// The project name appears only on the first row of the block; the two following rows
		// carry just their row label in Currency.
		setFieldValue("default", "Project", r, new Value(project
				.getDisplayName(false)));
		setFieldValue("default", "Currency", r, new Value(application
				.getCaption("Chart", "Internal")));
		if (secondCurrency) {
			setFieldValue("secondary", "Project", r, new Value(project
					.getDisplayName(false)));
			setFieldValue("secondary", "Currency", r, new Value(application
					.getCaption("Chart", "Internal")));
		}
		// Internal row: offers and invoices use internal actual amounts, while budgets use the
		// internal estimate.
		double offerInt = offersCost.getInternalActual().doubleValue();
		offersSum[0] += offerInt;
		setFieldValue("default", "Offers", r, new Value(offerInt));
		if (secondCurrency)
			setFieldValue("secondary", "Offers", r, new Value(
					offerInt * exchange));
		double planInt = plansCost.getInternalEstimated().doubleValue();
		budgetsSum[0] += planInt;
		setFieldValue("default", "Budgets", r, new Value(planInt));
		if (secondCurrency)
			setFieldValue("secondary", "Budgets", r, new Value(
					planInt * exchange));
		if (showAdvances) {
			double advancesInt = advancesCost.getInternalActual().doubleValue();
			advancesSum[0] += advancesInt;
			setFieldValue("default", "Advances", r, new Value(advancesInt));
			if (secondCurrency)
				setFieldValue("secondary", "Advances", r, new Value(advancesInt
						* exchange));
		}
		double invoiceInt = invoiceCost.getInternalActual().doubleValue();
		invoicesSum[0] += invoiceInt;
		setFieldValue("default", "Invoices", r, new Value(invoiceInt));
		if (secondCurrency)
			setFieldValue("secondary", "Invoices", r, new Value(invoiceInt
					* exchange));
		// Payments and Difference1 have no internal figure here; the cells show 0.0 and the totals
		// stay unchanged.
		setFieldValue("default", "Payments", r, new Value(0.0));
		if (secondCurrency)
			setFieldValue("secondary", "Payments", r, new Value(0.0));
		difference1Sum[0] += 0;
		setFieldValue("default", "Difference1", r, new Value(0.0));
		if (secondCurrency)
			setFieldValue("secondary", "Difference1", r, new Value(0.0));
		// The foreign invoice lines' external netto amount serves as the internal row's foreign
		// invoice figure and is taken out of tracked cost. Example: tracked 800 and foreign netto
		// 300 give a TrackedCost cell of 500.
		double fInvoiceIntNetto = foreignInvoiceCost.getExternalActualNetto()
				.doubleValue();
		double trackedInt = trackedCost.getInternalActual().doubleValue()
				- fInvoiceIntNetto;
		trackedSum[0] += trackedInt;
		setFieldValue("default", "TrackedCost", r, new Value(trackedInt));
		if (secondCurrency)
			setFieldValue("secondary", "TrackedCost", r, new Value(trackedInt
					* exchange));
		foreignInvoicesSum[0] += fInvoiceIntNetto;
		setFieldValue("default", "ForeignInvoices", r, new Value(
				fInvoiceIntNetto));
		if (secondCurrency)
			setFieldValue("secondary", "ForeignInvoices", r, new Value(
					fInvoiceIntNetto * exchange));
		// Foreign payments, Difference2 and both cover columns stay at 0.0 on the internal row.
		setFieldValue("default", "ForeignPayments", r, new Value(0.0));
		if (secondCurrency)
			setFieldValue("secondary", "ForeignPayments", r, new Value(0.0));
		setFieldValue("default", "Difference2", r, new Value(0.0));
		if (secondCurrency)
			setFieldValue("secondary", "Difference2", r, new Value(0.0));
		setFieldValue("default", "Theoretical Cover", r, new Value(0.0));
		if (secondCurrency)
			setFieldValue("secondary", "Theoretical Cover", r, new Value(0.0));
		setFieldValue("default", "Cover", r, new Value(0.0));
		if (secondCurrency)
			setFieldValue("secondary", "Cover", r, new Value(0.0));
		// Second row of the block: external netto figures.
		r++;
		setFieldValue("default", "Currency", r, new Value(application
				.getCaption("Chart", "External Netto")));
		if (secondCurrency)
			setFieldValue("secondary", "Currency", r, new Value(application
					.getCaption("Chart", "External Netto")));
		double offerExt = offersCost.getExternalActualNetto().doubleValue();
		offersSum[1] += offerExt;
		setFieldValue("default", "Offers", r, new Value(offerExt));
		if (secondCurrency)
			setFieldValue("secondary", "Offers", r, new Value(
					offerExt * exchange));
		double planExt = plansCost.getExternalEstimatedNetto().doubleValue();
		budgetsSum[1] += planExt;
		setFieldValue("default", "Budgets", r, new Value(planExt));
		if (secondCurrency)
			setFieldValue("secondary", "Budgets", r, new Value(
					planExt * exchange));
		if (showAdvances) {
			double advancesExt = advancesCost.getExternalActualNetto()
					.doubleValue();
			advancesSum[1] += advancesExt;
			setFieldValue("default", "Advances", r, new Value(advancesExt));
			if (secondCurrency)
				setFieldValue("secondary", "Advances", r, new Value(advancesExt
						* exchange));
		}
		double invoiceExt = invoiceCost.getExternalActualNetto().doubleValue();
		invoicesSum[1] += invoiceExt;
		setFieldValue("default", "Invoices", r, new Value(invoiceExt));
		if (secondCurrency)
			setFieldValue("secondary", "Invoices", r, new Value(invoiceExt
					* exchange));
		// Difference1 is invoices minus payments, both as netto amounts.
		double paymentExt = paymentCost.getExternalActualNetto().doubleValue();
		paymentsSum[1] += paymentExt;
		setFieldValue("default", "Payments", r, new Value(paymentExt));
		if (secondCurrency)
			setFieldValue("secondary", "Payments", r, new Value(paymentExt
					* exchange));
		// The full difference goes into the total before the clamp below, so the total can differ
		// slightly from the shown cells. Example: invoices 100.00 and payments 100.005 give
		// -0.005, which is shown as 0 but still added to the total.
		double diff1 = invoiceExt - paymentExt;
		difference1Sum[1] += diff1;
		// tiny negative rounding differences are shown as zero
		if (diff1 < 0 && diff1 > -0.008)
			diff1 = 0;
		setFieldValue("default", "Difference1", r, new Value(diff1));
		if (secondCurrency)
			setFieldValue("secondary", "Difference1", r, new Value(diff1
					* exchange));
		// On this row tracked cost is reduced by the foreign invoices' brutto amount, whereas the
		// internal row subtracts netto.
		double fInvoiceExtBrutto = foreignInvoiceCost
				.getExternalActualBrutto().doubleValue();
		double trackedExt = trackedCost.getExternalActualNetto().doubleValue()
				- fInvoiceExtBrutto;
		trackedSum[1] += trackedExt;
		setFieldValue("default", "TrackedCost", r, new Value(trackedExt));
		if (secondCurrency)
			setFieldValue("secondary", "TrackedCost", r, new Value(trackedExt
					* exchange));
		// The variable is reassigned to the netto amount here. ForeignInvoices, Difference2 and
		// Theoretical Cover below therefore use foreign invoice netto, while the TrackedCost
		// subtraction above used brutto.
		fInvoiceExtBrutto = foreignInvoiceCost.getExternalActualNetto()
				.doubleValue();
		foreignInvoicesSum[1] += fInvoiceExtBrutto;
		setFieldValue("default", "ForeignInvoices", r, new Value(
				fInvoiceExtBrutto));
		if (secondCurrency)
			setFieldValue("secondary", "ForeignInvoices", r, new Value(
					fInvoiceExtBrutto * exchange));
		double fPaymentExtNetto = foreignPaymentCost.getExternalActualNetto()
				.doubleValue();
		foreignPaymentsSum[1] += fPaymentExtNetto;
		setFieldValue("default", "ForeignPayments", r, new Value(
				fPaymentExtNetto));
		if (secondCurrency)
			setFieldValue("secondary", "ForeignPayments", r, new Value(
					fPaymentExtNetto * exchange));
		// Difference2 is foreign invoices minus foreign payments, both netto at this point.
		difference2Sum[1] += fInvoiceExtBrutto - fPaymentExtNetto;
		setFieldValue("default", "Difference2", r, new Value(
				fInvoiceExtBrutto - fPaymentExtNetto));
		if (secondCurrency)
			setFieldValue("secondary", "Difference2", r, new Value((fInvoiceExtBrutto - fPaymentExtNetto)
					* exchange));
		// Theoretical cover is invoices minus tracked cost minus foreign invoices, and trackedExt
		// already has the foreign brutto taken out. Example: invoices 1000, tracked 800, foreign
		// brutto 119 and foreign netto 100 give trackedExt 681 and a theoretical cover of 1000 -
		// 681 - 100 = 219.
		double theoCover = invoiceExt - trackedExt - fInvoiceExtBrutto;
		theoCoverSum[1] += invoiceExt - trackedExt - fInvoiceExtBrutto;
		setFieldValue("default", "Theoretical Cover", r, new Value(theoCover));
		if (secondCurrency)
			setFieldValue("secondary", "Theoretical Cover", r, new Value(theoCover * exchange));
		// Cover uses what was actually received: payments minus tracked cost minus foreign
		// payments.
		double cover = paymentExt - trackedExt - fPaymentExtNetto;
		coverSum[1] += paymentExt - trackedExt - fPaymentExtNetto;
		setFieldValue("default", "Cover", r, new Value(cover));
		if (secondCurrency)
			setFieldValue("secondary", "Cover", r, new Value((cover * exchange)));
		// Third row: external brutto figures. Budgets, TrackedCost and both cover columns have no
		// brutto value and are written as 0.0.
		r++;
		setFieldValue("default", "Currency", r, new Value(application
				.getCaption("Chart", "External Brutto")));
		if (secondCurrency)
			setFieldValue("secondary", "Currency", r, new Value(application
					.getCaption("Chart", "External Brutto")));
		double offerBrutto = offersCost.getExternalActualBrutto()
				.doubleValue();
		offersSum[2] += offerBrutto;
		setFieldValue("default", "Offers", r, new Value(offerBrutto));
		if (secondCurrency)
			setFieldValue("secondary", "Offers", r, new Value(
					offerBrutto * exchange));
		setFieldValue("default", "Budgets", r, new Value(0.0));
		if (secondCurrency)
			setFieldValue("secondary", "Budgets", r, new Value(0.0));
		if (showAdvances) {
			double advancesBrutto = advancesCost.getExternalActualBrutto()
					.doubleValue();
			advancesSum[2] += advancesBrutto;
			setFieldValue("default", "Advances", r, new Value(advancesBrutto));
			if (secondCurrency)
				setFieldValue("secondary", "Advances", r, new Value(
						advancesBrutto * exchange));
		}
		double invoiceBrutto = invoiceCost.getExternalActualBrutto()
				.doubleValue();
		invoicesSum[2] += invoiceBrutto;
		setFieldValue("default", "Invoices", r, new Value(invoiceBrutto));
		if (secondCurrency)
			setFieldValue("secondary", "Invoices", r, new Value(invoiceBrutto
					* exchange));
		double paymentBrutto = paymentCost.getExternalActualBrutto()
				.doubleValue();
		paymentsSum[2] += paymentBrutto;
		setFieldValue("default", "Payments", r, new Value(paymentBrutto));
		if (secondCurrency)
			setFieldValue("secondary", "Payments", r, new Value(paymentBrutto
					* exchange));
		// Difference1 on the brutto row is not clamped, unlike the netto row.
		difference1Sum[2] += invoiceBrutto - paymentBrutto;
		setFieldValue("default", "Difference1", r, new Value(invoiceBrutto
				- paymentBrutto));
		if (secondCurrency)
			setFieldValue("secondary", "Difference1", r, new Value((invoiceBrutto - paymentBrutto)
					* exchange));
		setFieldValue("default", "TrackedCost", r, new Value(0.0));
		if (secondCurrency)
			setFieldValue("secondary", "TrackedCost", r, new Value(0.0));
		// Both foreign amounts on this row use brutto values.
		double fIvoiceInBrutto = foreignInvoiceCost
				.getExternalActualBrutto().doubleValue();
		foreignInvoicesSum[2] += fIvoiceInBrutto;
		setFieldValue("default", "ForeignInvoices", r, new Value(
				fIvoiceInBrutto));
		if (secondCurrency)
			setFieldValue("secondary", "ForeignInvoices", r, new Value(
					fIvoiceInBrutto * exchange));
		double fPaymentInBrutto = foreignPaymentCost
				.getExternalActualBrutto().doubleValue();
		foreignPaymentsSum[2] += fPaymentInBrutto;
		setFieldValue("default", "ForeignPayments", r, new Value(
				fPaymentInBrutto));
		if (secondCurrency)
			setFieldValue("secondary", "ForeignPayments", r, new Value(
					fPaymentInBrutto * exchange));
		difference2Sum[2] += fIvoiceInBrutto - fPaymentInBrutto;
		setFieldValue("default", "Difference2", r, new Value(
				fIvoiceInBrutto - fPaymentInBrutto));
		if (secondCurrency)
			setFieldValue("secondary", "Difference2", r, new Value((fIvoiceInBrutto - fPaymentInBrutto)
					* exchange));
		setFieldValue("default", "Theoretical Cover", r, new Value(0.0));
		if (secondCurrency)
			setFieldValue("secondary", "Theoretical Cover", r, new Value(0.0));
		setFieldValue("default", "Cover", r, new Value(0.0));
		if (secondCurrency)
			setFieldValue("secondary", "Cover", r, new Value(0.0));
		r++;
	}

	/**
	 * Writes the sum block below the last project row. The Sum label appears once, on its first
	 * row, followed by three rows that print index 0, 1 and 2 of each total array under the
	 * Internal, External Netto and External Brutto labels. Secondary values are the default totals
	 * multiplied by the same factor.
	 */
	public void printSums(Map<String, CollectionDocument> source, double exchange) {
		int r = spreadSheet.getMaxY() + 1;
		setFieldValue("default", "Project", r, new Value(application.getCaption(
				"Chart", "Sum")));
		if (secondCurrency)
			setFieldValue("secondary", "Project", r, new Value(application
					.getCaption("Chart", "Sum")));
		for (int i = 0; i < 3; i++) {
			if (i == 0) {
				setFieldValue("default", "Currency", r, new Value(application
						.getCaption("Chart", "Internal")));
				if (secondCurrency)
					setFieldValue("secondary", "Currency", r, new Value(
							application.getCaption("Chart", "Internal")));
			} else if (i == 1) {
				setFieldValue("default", "Currency", r, new Value(application
						.getCaption("Chart", "External Netto")));
				if (secondCurrency)
					setFieldValue("secondary", "Currency", r, new Value(
							application.getCaption("Chart", "External Netto")));
			} else {
				setFieldValue("default", "Currency", r, new Value(application
						.getCaption("Chart", "External Brutto")));
				if (secondCurrency)
					setFieldValue("secondary", "Currency", r, new Value(
							application.getCaption("Chart", "External Brutto")));
			}
			setFieldValue("default", "Offers", r, new Value(offersSum[i]));
			if (secondCurrency)
				setFieldValue("secondary", "Offers", r, new Value(offersSum[i]
						* exchange));
			setFieldValue("default", "Budgets", r, new Value(budgetsSum[i]));
			if (secondCurrency)
				setFieldValue("secondary", "Budgets", r, new Value(budgetsSum[i]
						* exchange));
			if (showAdvances) {
				setFieldValue("default", "Advances", r,
						new Value(advancesSum[i]));
				if (secondCurrency)
					setFieldValue("secondary", "Advances", r, new Value(advancesSum[i] * exchange));
			}
			setFieldValue("default", "Invoices", r, new Value(invoicesSum[i]));
			if (secondCurrency)
				setFieldValue("secondary", "Invoices", r, new Value(
						invoicesSum[i] * exchange));
			setFieldValue("default", "Payments", r, new Value(paymentsSum[i]));
			if (secondCurrency)
				setFieldValue("secondary", "Payments", r, new Value(
						paymentsSum[i] * exchange));
			setFieldValue("default", "Difference1", r, new Value(
					difference1Sum[i]));
			if (secondCurrency)
				setFieldValue("secondary", "Difference1", r, new Value(
						difference1Sum[i] * exchange));
			setFieldValue("default", "TrackedCost", r, new Value(trackedSum[i]));
			if (secondCurrency)
				setFieldValue("secondary", "TrackedCost", r, new Value(
						trackedSum[i] * exchange));
			setFieldValue("default", "ForeignInvoices", r, new Value(
					foreignInvoicesSum[i]));
			if (secondCurrency)
				setFieldValue("secondary", "ForeignInvoices", r, new Value(
						foreignInvoicesSum[i] * exchange));
			setFieldValue("default", "ForeignPayments", r, new Value(
					foreignPaymentsSum[i]));
			if (secondCurrency)
				setFieldValue("secondary", "ForeignPayments", r, new Value(
						foreignPaymentsSum[i] * exchange));
			setFieldValue("default", "Difference2", r, new Value(
					difference2Sum[i]));
			if (secondCurrency)
				setFieldValue("secondary", "Difference2", r, new Value(
						difference2Sum[i] * exchange));
			setFieldValue("default", "Theoretical Cover", r, new Value(
					theoCoverSum[i]));
			if (secondCurrency)
				setFieldValue("secondary", "Theoretical Cover", r, new Value(
						theoCoverSum[i]*exchange));
			setFieldValue("default", "Cover", r, new Value(coverSum[i]));
			if (secondCurrency)
				setFieldValue("secondary", "Cover", r, new Value(coverSum[i]
						* exchange));
			r++;
		}
	}

	/**
	 * Returns one Cost holding the summed internal actual, external netto and external brutto
	 * amounts of the given type's documents for the project; an empty or fully filtered set yields
	 * an all-zero Cost. It first narrows the type's source set to the project, then loads each
	 * remaining document and asks its wrapper for costs. "Advances" draws from the InvoiceHeader
	 * set. The map must hold an entry for each type used, as fillDocumentsOfType ensures.
	 */
	public Cost getCostOfType(Map<String, CollectionDocument> source,
			String type, Document project) {
		Projectile projectile = application
				.getComponentOfType(Projectile.class);
		Value v = new Value(0.0);
		Cost sum = new Cost(v, v, v, v, v, v, projectile);
		double internal = 0.0;
		double nettoExternal = 0.0;
		double bruttoExternal = 0.0;
		CollectionDocument group = source.get(type);
		if (type.equals("Advances"))
			group = source.get("InvoiceHeader");
		//filtering
		Query query = new Query();
		// Most branches filter on the Project field against a link to this project; ForeignPayment
		// instead reaches the project through its foreign invoice lines.
		if (type.equals("OfferHeader")) {
			query.setDocumentType("OfferHeader");
			query.addQueryExpression(new QueryExpression("Project", (byte) 0,
					new Value(new DocumentLink(project))));
			group = group.filterDocuments(query);
		} else if (type.equals("InvoiceHeader") || type.equals("Advances")) {
			query.setDocumentType("InvoiceHeader");
			query.addQueryExpression(new QueryExpression("Project", (byte) 0,
					new Value(new DocumentLink(project))));
			group = group.filterDocuments(query);
			DocumentTemplate t = application.getTemplate("InvoiceHeader");
			// Allocation filtering applies only when the InvoiceHeader template has an
			// InvoiceAllocation field. For InvoiceHeader, invoices whose allocation is MA or UA
			// are removed. For Advances (the else below binds to the inner if), only those
			// invoices are kept, and ones without an allocation are dropped. Without the field,
			// both types use the same invoice set.
			if (t.hasValue("InvoiceAllocation"))
				if (type.equals("InvoiceHeader"))
					for (int c = 0; c < group.getDocumentCount(); c++) {
						boolean removeDoc = false;
						Document document = group.getDocument(c);
						if (!document.getValue("InvoiceAllocation").isNull()) {
							String temp = document
									.stringValue("InvoiceAllocation");
							if (temp.equals("MA") || temp.equals("UA"))
								removeDoc = true;
						}
						if (removeDoc) {
							group.removeDocument(document);
							// Stepping back after a removal keeps the document that moved into
							// slot c from being skipped.
							c--;
						}
					}
				else
					for (int c = 0; c < group.getDocumentCount(); c++) {
						boolean removeDoc = false;
						Document document = group.getDocument(c);
						if (document.getValue("InvoiceAllocation").isNull()) {
							removeDoc = true;
						} else {
							String temp = document
									.stringValue("InvoiceAllocation");
							if (!(temp.equals("MA") || temp.equals("UA")))
								removeDoc = true;
						}
						if (removeDoc) {
							group.removeDocument(document);
							c--;
						}
					}
		} else if (type.equals("Payment")) {
			query.setDocumentType("Payment");
			query.addQueryExpression(new QueryExpression("Project", (byte) 0,
					new Value(new DocumentLink(project))));
			group = group.filterDocuments(query);
		} else if (type.equals("ForeignInvoiceLine")) {
			query.setDocumentType("ForeignInvoiceLine");
			query.addQueryExpression(new QueryExpression("Project", (byte) 0,
					new Value(new DocumentLink(project))));
			// This project's lines are kept only if their parent ForeignInvoice is among the
			// billed foreign invoices, which come from a fresh query built over the source
			// ForeignInvoice set.
			CollectionDocument temp = group.filterDocuments(query);
			// A copy of the source set, emptied at once, serves as the empty result collection.
			CollectionDocument newgroup = new CollectionDocumentImpl(group);
			newgroup.getCollection().clear();
			CollectionDocument fgroup = source.get("ForeignInvoice");
			query = new Query(fgroup);
			query.setDocumentType("ForeignInvoice");
			query.setSpecialProperty("SQL_LoadAll", new Value(true));
			query.addQueryExpression(new QueryExpression("InvoiceStatus",
					(byte) 0, new Value(InvoiceStatus.BILLED.toString())));
			fgroup = application.performQuery(query);
			for (int i = 0; i < temp.getCollection().size(); i++) {
				DocumentLink l = temp.getCollection().get(i)
						.documentLinkValue();
				Document tempDoc = null;
				try {
					tempDoc = application.getDocument(l);
				} catch (AccessException ex) {
					application.handleException(ex);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				}
				// Lines that fail to load or have no invoice are dropped.
				if (tempDoc != null) {
					ForeignInvoiceLine foreignInvoice = new ForeignInvoiceLine(
							tempDoc);
					Document doc = foreignInvoice.getInvoice();
					if (doc != null) {
						if (fgroup.getCollection().contains(
								new Value(new DocumentLink(doc))))
							newgroup.getCollection().add(
									new Value(new DocumentLink(tempDoc)));
					}
				}
			}
			group = newgroup;
		} else if (type.equals("ForeignPayment")) {
			// First the billed invoices referenced by this project's foreign invoice lines are
			// collected, then payments with a positive Receipt whose invoice is one of them are
			// kept. The payment set itself is not filtered by project; the link through the
			// invoice ties payments to it. Example: one line of this project on billed invoice A
			// makes every positive-receipt payment on A count.
			CollectionDocument paymentGroup = source.get("ForeignPayment");
			CollectionDocument invoiceGroup = source.get("ForeignInvoiceLine");
			CollectionDocument fGroup = source.get("ForeignInvoice");
			query.setDocumentType("ForeignInvoiceLine");
			query.addQueryExpression(new QueryExpression("Project", (byte) 0,
					new Value(new DocumentLink(project))));
			invoiceGroup = invoiceGroup.filterDocuments(query);
			CollectionDocument newgroup = new CollectionDocumentImpl(group);
			newgroup.getCollection().clear();
			CollectionDocument invoices = new CollectionDocumentImpl(group);
			invoices.getCollection().clear();
			for (int i = 0; i < invoiceGroup.getCollection().size(); i++) {
				DocumentLink l = invoiceGroup.getCollection().get(i)
						.documentLinkValue();
				Document tempDoc = null;
				try {
					tempDoc = application.getDocument(l);
				} catch (AccessException ex) {
					application.handleException(ex);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				}
				if (tempDoc != null) {
					ForeignInvoiceLine foreignPayment = new ForeignInvoiceLine(
							tempDoc);
					Document doc = foreignPayment.getInvoice();
					// An invoice reached by several lines is added once per line; the contains
					// check below works the same with repeats.
					if (doc != null)
						if (doc.stringValue("InvoiceStatus")
								.equals(InvoiceStatus.BILLED.toString()))
							invoices.getCollection().add(
									new Value(new DocumentLink(doc)));
				}
			}
			for (int i = 0; i < paymentGroup.getCollection().size(); i++) {
				DocumentLink l = paymentGroup.getCollection().get(i)
						.documentLinkValue();
				Document tempDoc = null;
				try {
					tempDoc = application.getDocument(l);
				} catch (AccessException ex) {
					application.handleException(ex);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				}
				if (tempDoc != null && tempDoc.doubleValue("Receipt") > 0) {
					ForeignPayment foreignPayment = new ForeignPayment(tempDoc);
					Document doc = foreignPayment.getInvoice();
					if (doc != null) {
						if (invoices.getCollection().contains(
								new Value(new DocumentLink(doc))))
							newgroup.getCollection().add(
									new Value(new DocumentLink(tempDoc)));
					}
				}
			}
			group = newgroup;
		}
		// The running sums are rebuilt into a new Cost after each document, so sum always reflects
		// the documents processed so far. Example: invoices with internal amounts 100 and 50 give
		// an internal total of 150.
		ValueList list = group.getCollection();
		for (int i = 0; i < list.size(); i++) {
			// A zero Cost as fallback, so a document that fails to load adds nothing.
			Cost temp = new Cost(v, v, v, v, v, v, projectile);
			DocumentLink documentLink = list.get(i).documentLinkValue();
			Document doc = null;
			try {
				doc = application.getDocument(documentLink);
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
			if (doc != null) {
				if (type.equals("OfferHeader")) {
					OfferHeader offerHeader = new OfferHeader(doc);
					temp = offerHeader.getCosts();
				} else if (type.equals("InvoiceHeader")
						|| type.equals("Advances")) {
					InvoiceHeader invoiceHeader = new InvoiceHeader(doc);
					temp = invoiceHeader.getCosts();
				} else if (type.equals("Payment")) {
					Payment payment = new Payment(doc);
					temp = payment.getCosts();
				} else if (type.equals("ForeignInvoiceLine")) {
					ForeignInvoiceLine invoiceLine = new ForeignInvoiceLine(doc);
					temp = invoiceLine.getCosts();
				} else if (type.equals("ForeignPayment")) {
					// Foreign payment costs are requested for this project's link rather than
					// taken as a whole.
					ForeignPayment foreignPayment = new ForeignPayment(doc);
					temp = foreignPayment
							.getCosts(new DocumentLink(project));
				}
			}
			internal += temp.getInternalActual().doubleValue();
			nettoExternal += temp.getExternalActualNetto().doubleValue();
			bruttoExternal += temp.getExternalActualBrutto().doubleValue();
			sum = new Cost(v, new Value(internal), v, new Value(bruttoExternal),
					v, new Value(nettoExternal), projectile);
		}
		return sum;
	}

	/**
	 * Adds the internal actual, external netto and external brutto amounts of two Costs into a new
	 * one; the other constructor slots get zero. Both arguments must be non-null. Example:
	 * internal 200 and 50 give 250.
	 */
	protected Cost addCosts(Cost a, Cost b) {
		Projectile projectile = application
				.getComponentOfType(Projectile.class);
		Value v = new Value(0.0);
		Cost sum = new Cost(v, v, v, v, v, v, projectile);
		double internal = 0.0;
		double nettoExternal = 0.0;
		double bruttoExternal = 0.0;
		internal += a.getInternalActual().doubleValue();
		nettoExternal += a.getExternalActualNetto().doubleValue();
		bruttoExternal += a.getExternalActualBrutto().doubleValue();
		internal += b.getInternalActual().doubleValue();
		nettoExternal += b.getExternalActualNetto().doubleValue();
		bruttoExternal += b.getExternalActualBrutto().doubleValue();
		sum = new Cost(v, new Value(internal), v, new Value(bruttoExternal), v,
				new Value(nettoExternal), projectile);
		return sum;
	}

	/**
	 * For each of six document types, narrows the source set by the report's date range and status
	 * rules and stores the result back in the map, replacing the original entry. Start and End are
	 * optional and inclusive, and a missing bound leaves that side open.
	 */
	protected void fillDocumentsOfType(Document parameters,
			Map<String, CollectionDocument> source) {
		Projectile projectile = application
				.getComponentOfType(Projectile.class);
		DateTime start = null;
		if (!parameters.getValue("Start").isNull())
			start = parameters.dateTimeValue("Start");
		DateTime end = null;
		if (!parameters.getValue("End").isNull())
			end = parameters.dateTimeValue("End");
		String type = "";
		String types[] = { "InvoiceHeader", "OfferHeader", "Payment",
				"ForeignInvoiceLine", "ForeignInvoice", "ForeignPayment" };
		for (int i = 0; i < types.length; i++) {
			type = types[i];
			CollectionDocument group = null;
			group = source.get(type);
			Query query = new Query();
			query.setDocumentType(type);
			query.setSpecialProperty("SQL_LoadAll", new Value(true));
			// Invoices and foreign invoices count only with status BILLED and an InvoiceDate in
			// range, and offers only with OfferStatus "Offer Included" and an OfferDate in range.
			// Payments and foreign payments are limited by Date, and ForeignInvoiceLine gets no
			// condition beyond its type.
			if (type.equals("InvoiceHeader") || type.equals("ForeignInvoice")) {
				query.addQueryExpression(new QueryExpression("InvoiceStatus",
						(byte) 0, new Value(InvoiceStatus.BILLED.toString())));
				if (start != null)
					query.add(Query.exp("InvoiceDate", ">=", new Value(start)));
				if (end != null)
					query.add(Query.exp("InvoiceDate", "<=", new Value(end)));
			} else if (type.equals("OfferHeader")) {
				query.addQueryExpression(new QueryExpression("OfferStatus",
						(byte) 0, new Value("Offer Included")));
				if (start != null)
					query.add(Query.exp("OfferDate", ">=", new Value(start)));
				if (end != null)
					query.add(Query.exp("OfferDate", "<=", new Value(end)));
			} else if (type.equals("Payment") || type.equals("ForeignPayment")) {
				if (start != null)
					query.add(Query.exp("Date", ">=", new Value(start)));
				if (end != null)
					query.add(Query.exp("Date", "<=", new Value(end)));
			}
			CollectionDocument newGroup = new CollectionDocumentImpl(
					application);
			// Without a source set the query loads matching documents from the datastore;
			// otherwise the existing set is filtered with the same query.
			if (group == null) {
				newGroup = application.performQuery(query);
			} else
				newGroup = group.filterDocuments(query);
			source.put(type, newGroup);
		}
	}

	/**
	 * Registers this class under the AssessmentChart and FakturaChart keys, matching the
	 * AssessmentChart.xml filter configuration that evaluate reads.
	 */
	@Override
	public void registerChart() {
		ChartRegistry.registerChart("AssessmentChart", "FakturaChart", getClass());
	}
}
