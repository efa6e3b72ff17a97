/*
 * Builds an editable month-by-month revenue grid for one user's projects, with an upper table of
 * four summary rows and a lower table holding one row per project. Each table has one money column
 * per month from the start month up to the end date. The constructor gathers the projects,
 * registers the row templates and fills the rows, then installs the view. Months before the
 * current month show computed actuals, and the current and later months show stored forecasts that
 * the user can edit. Shared maps tie each month to its column and each project and month pair to
 * its loaded amount and forecast document; saving and the unsaved-data check both use them.
 */
package de.norvovex.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.DurationFormat;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.gui.Align;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.layouts.ListConfig;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.SortOrder;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Dialog view that also serves as its own action listener, so layout buttons, dialog answers and
 * row clicks all arrive in actionPerformed.
 */
public class RevenueDistributionDialog extends View implements ExtendedActionListener {

	/**
	 * Names of the two grid collections in the view document; SUM_LINE and PROJECT_LINE below are
	 * the document types of their rows.
	 */
	private static String UPPER_AREA = "UpperArea";
	private static String SUM_LINE = "SumLine";
	private static String LOWER_AREA = "LowerArea";
	private static String PROJECT_LINE = "ProjectLine";

	private static final String CONTRACT_AMOUNT_FIELD = "ContractAmount";
	private static final String REVENUE_SUM_FIELD = "RevenueSum";
	/**
	 * Prefix of the month columns: "Amount_n" is the n-th month after the start month, so with a
	 * March start, Amount_0 is March and Amount_2 is May.
	 */
	private static final String AMOUNT_FIELD = "Amount_";
	/**
	 * Row height unit for the upper grid; four sum rows give 4 * 40 = 160.
	 */
	private static int LINE_HEIGHT = 40;

	/**
	 * Holds four rows in a fixed order (planned, commissioned, opportunity, sum); fillSumLines and
	 * resetSumLines read positions 1 to 3 by index.
	 */
	private CollectionDocument sumLines;

	private CollectionDocument selectedProjects;
	private CollectionDocument inputLines;

	private DateTime start;
	private DateTime end;

	private Document user;

	/**
	 * Whether the upper sum grid is shown; the HideSum command toggles it.
	 */
	private boolean fillUpperPart;

	/**
	 * First day of the current month. It splits read-only actuals, which are earlier, from
	 * editable forecasts, which are on or after it.
	 */
	private DateTime startOfCurrentMonth;

	/**
	 * Maps a project link and first-of-month date to the forecast amount last loaded or saved;
	 * saveData subtracts this amount from the row's revenue sum before adding the cell's new
	 * value.
	 */
	private Map revenueValueMatrix;
	/**
	 * Same key, mapped to the stored RevenueForecast document. saveData uses it to decide whether
	 * to update, create or delete.
	 */
	private Map<SimpleCompoundKey, DocumentLink> revenueDocumentMatrix;
	/**
	 * Filled only in createTemplates. Lookups need a DateTime equal to the first-of-month keys
	 * built there.
	 */
	private Map<DateTime, Integer> monthlyColumIndexMap;
	private Map<Integer, DateTime> indexColumDateMap;
	private Map<DocumentLink, Document> projectInputdataMap;
	/**
	 * Maps a fixed-price project and the month of a past estimation to the state document. It is
	 * handed to RevenueUtils.calculateRevenue.
	 */
	private Map<SimpleCompoundKey, Document> stateProjectDateMap;
	private int lineCount;

	/**
	 * Reads Start, End, User, Projects, Customers and LineCount from data, then builds templates,
	 * rows and view in that order, because each step uses the maps and collections filled by the
	 * one before.
	 */
	public RevenueDistributionDialog(Application application, Document data) {
		super(application);
		if (data.hasValue("Start") && !data.getValue("Start").isNull()) {
			start = data.dateValue("Start");
		}
		if (data.hasValue("End") && !data.getValue("End").isNull()) {
			end = data.dateValue("End");
		}
		// Start is moved to day 1 so the month keys line up; end is not moved. A 15 Jan start with
		// a 10 Apr end gives columns Jan to Apr, since 1 Apr is before 10 Apr; with a 1 Apr end,
		// the columns stop at Mar.
		start.set(Calendar.DAY_OF_MONTH, 1);
		startOfCurrentMonth = application.getLocalTime().now();
		startOfCurrentMonth.setMidnight(false);
		startOfCurrentMonth.set(Calendar.DAY_OF_MONTH, 1);
		// A failure here is only logged, and user then stays null.
		try {
			user = data.followLink("User");
		} catch (Exception ex) {
			application.log(ex);
		}
		fillUpperPart = true;
		sumLines = new CollectionDocument(application);
		inputLines = new CollectionDocument(application);
		selectedProjects = new CollectionDocument(application);
		revenueValueMatrix = new HashMap();
		revenueDocumentMatrix = new HashMap<>();
		monthlyColumIndexMap = new HashMap<>();
		indexColumDateMap = new HashMap<>();
		projectInputdataMap = new HashMap<>();
		stateProjectDateMap = new HashMap<>();

		// case = selected projects
		ValueList temp = data.collectionValue("Projects");
		// Explicitly chosen projects are loaded one by one; projects that are missing or fail to
		// load are logged and skipped.
		if (temp.size() > 0) {
			for (int i = 0; i < temp.size(); i++) {
				DocumentLink pl = temp.get(i).documentLinkValue();
				pl.setAccessControl(false);
				Document project;
				try {
					project = application.getDocument(pl);
					if (project != null) {
						selectedProjects.addDocument(project);
					}
				} catch (Exception ex) {
					application.log(ex);
				}
			}
			// customers selected as well: add their projects
			ValueList customers = data.collectionValue("Customers");
			if (customers.size() > 0) {
				// With customers chosen as well, the projects found for them are appended to the
				// explicit selection.
				selectedProjects.add(RevenueUtils.getProjects(application, data, user, start, end), false, (byte) 1);
			}
		} else {
			// Without explicit projects, the selection is whatever RevenueUtils.getProjects
			// returns for the given filters.
			selectedProjects = RevenueUtils.getProjects(application, data, user, start, end);
		}

		if (!J.isNull(data.intValue("LineCount"))) {
			lineCount = data.intValue("LineCount");
		}
		// A missing or non-positive LineCount becomes 20, which sets the lower grid height to 70 +
		// 21 * 20 = 490.
		if (lineCount < 1) {
			lineCount = 20;
		}

		createTemplates();
		fillDocuments(start, end);
		install();
		setActionListener(this);
	}

	/**
	 * Registers two session templates: SUM_LINE with a description and the month fields, and
	 * PROJECT_LINE with project columns, contract amount, revenue sum and the same month fields.
	 * Its month loops walk start to end exactly like generateColumnConfig, so field names and
	 * columns match.
	 */
	void createTemplates() {
		// create templates for documents that will be used in the grid
		try {
			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType=" + SUM_LINE);
			dh.put("FieldName=Description IsKey=0 Type=STRING Descriptive=0");
			DateTime current = new DateTime(start);
			int month, year, columnIndex = 0;
			// Calendar.MONTH is zero-based, so January reaches the caption lookup as "0" together
			// with the year.
			while (current.compare(end) < 0) {
				month = current.get(Calendar.MONTH);
				year = current.get(Calendar.YEAR);
				dh.put("FieldName=" + AMOUNT_FIELD + columnIndex + " IsKey=0 Type=FLOAT SubType=MONEY Caption="
						+ application.getCaption("Value.Month", String.valueOf(month) + " " + year));
				// Copies are stored because current is moved on by add right after.
				monthlyColumIndexMap.put(new DateTime(current), new Integer(columnIndex));
				indexColumDateMap.put(new Integer(columnIndex), new DateTime(current));
				current.add(Calendar.MONTH, 1);
				columnIndex++;
			}

			Document template = dh.getDocument(application);
			DocumentBasedTemplate dbt = new DocumentBasedTemplate(template, "Default", false);
			Templates.addSessionTemplate(application, "Default", dbt);
		} catch (DuplicateValueException ex) {
		}

		try {
			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType=" + PROJECT_LINE);
			// The hidden Project link lets saving, the unsaved check and OpenProject find the
			// project behind a row.
			dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK Visible=0 AllowedDocumentType=Project Descriptive=1");
			dh.put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Descriptive=0");
			dh.put("FieldName=Number IsKey=0 Type=STRING Descriptive=1");
			dh.put("FieldName=Description IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Probability IsKey=0 Type=INTEGER Caption=% Descriptive=0");
			dh.put("FieldName=" + CONTRACT_AMOUNT_FIELD
					+ " IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			
			dh.put("FieldName=" + REVENUE_SUM_FIELD
					+ " IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			DateTime current = new DateTime(start);
			int month, year, columnIndex=0;
			while (current.compare(end) < 0) {
				month = current.get(Calendar.MONTH);
				year = current.get(Calendar.YEAR);
				// The index maps are not filled again here; the first loop already produced the
				// same months and indexes.
				dh.put("FieldName=Amount_" + columnIndex + " IsKey=0 Type=FLOAT SubType=MONEY Caption="
						+ application.getCaption("Value.Month", String.valueOf(month) + " " + year));
				current.add(Calendar.MONTH, 1);
				columnIndex++;
			}
			Document template = dh.getDocument(application);
			DocumentBasedTemplate dbt = new DocumentBasedTemplate(template, "Default", false);
			Templates.addSessionTemplate(application, "Default", dbt);
		} catch (DuplicateValueException ex) {
		}
	}

	/**
	 * Fills the sum rows and one row per project. Past months come from
	 * RevenueUtils.calculateRevenue, and the current and later months come from the user's stored
	 * RevenueForecast documents.
	 */
	private void fillDocuments(DateTime start, DateTime end) {

		Projectile projectile = application.getComponentOfType(Projectile.class);
		FiguresManager figuresManager = application.getComponentOfType(FiguresManager.class);
		FigureId figureId = new SimpleFigureId(ProjectileFigureType.TURNOVER, ProjectileFigureSource.TRACKED, "Project");
		FigureAgeDefinition figureAgeDefinition = new FigureAgeDefinition(24.0);
		Document plannedRevLine = null, commissionedRevLine = null, opportunityRevLine = null, sumRevLine = null;

		{
			// The order of addDocument sets positions 0 to 3, which fillSumLines and resetSumLines
			// depend on.
			plannedRevLine = application.create(SUM_LINE);
			plannedRevLine.setValue("Description", application.getCaption("Revenue", "Planned revenue"));
			sumLines.addDocument(plannedRevLine);
			int maxCol = plannedRevLine.size();
			for (int c = 0; c < maxCol; c++) {
				DocumentField df = plannedRevLine.getField(c);
				String name = df.getName();
				if (name.startsWith("Amount_")) {
					// The column index comes from the field name suffix, for example "Amount_3"
					// gives 3; the planned row is filled for every month column, past ones
					// included.
					int index = new Value(name.substring("Amount_".length())).intValue();
					if (index > -1 && indexColumDateMap.containsKey(index)) {
						DateTime date = indexColumDateMap.get(index);
						double plannedRevenue = RevenueUtils.calculatePlannedRevenue(user, date);
						plannedRevLine.setValue(name, plannedRevenue);
					}
				}
			}

			commissionedRevLine = application.create(SUM_LINE);
			commissionedRevLine.setValue("Description", application.getCaption("Revenue", "Commissioned revenue"));
			sumLines.addDocument(commissionedRevLine);

			opportunityRevLine = application.create(SUM_LINE);
			opportunityRevLine.setValue("Description", application.getCaption("Revenue", "Opportunity revenue"));
			sumLines.addDocument(opportunityRevLine);

			sumRevLine = application.create(SUM_LINE);
			sumRevLine.setValue("Description", application.getCaption("Revenue", "Sum revenue"));
			sumLines.addDocument(sumRevLine);
		}

		// read revenue data from db
		Query query = Query.create(false, "RevenueForecast");
		query.add("Employee", "=", new Value(user.createDocumentLink()));
		query.add("Date", ">=", new Value(startOfCurrentMonth));

		int max;
		Vector<DocumentLink> projectsVecor = new Vector<DocumentLink>();
		Vector<DocumentLink> fixedProjectsVecor = new Vector<DocumentLink>();
		for (Iterator temp = selectedProjects.iterator(); temp.hasNext();) {
			Document document = (Document) temp.next();
			projectsVecor.add(document.createDocumentLink());
			// Only projects whose TypeCommision is "Festpreis" are collected for the state query.
			if (!document.getValue("TypeCommision").isNull() && document.stringValue("TypeCommision").equals("Festpreis")) {
				fixedProjectsVecor.add(document.createDocumentLink());
			}
		}

		// load past states of the fixed price projects
		Query stateQuery = Query.create(false, "State");
		stateQuery.add("EstimationDate", "!=", new Value(Value.TYPE_DATE));
		stateQuery.add("EstimationDate", "<", new Value(startOfCurrentMonth));
		stateQuery.sort("EstimationDate", true);
		stateQuery.setSpecialProperty("SQL_FieldRequired_1", new Value("EstimationDate"));
		stateQuery.setSpecialProperty("SQL_FieldRequired_2", new Value("Project"));
		stateQuery.setSpecialProperty("SQL_FieldRequired_3", new Value("RevenueSinceLastEstimation"));

		CollectionDocument statesInThePast = projectile.bulkLoad(stateQuery,
				projectile.getQueryPackages("Project", "=", fixedProjectsVecor));
		for (int s = 0; s < statesInThePast.getDocumentCount(); s++) {
			Document state = statesInThePast.getDocument(s);
			DateTime date = state.dateValue("EstimationDate");
			date.set(Calendar.DAY_OF_MONTH, 1);
			DocumentLink pl = state.documentLinkValue("Project");

			SimpleCompoundKey sck = new SimpleCompoundKey(pl, date);
			stateProjectDateMap.put(sck, state);
		}

		// read history data and fill projects and data into grid
		for (Document project : selectedProjects) {
			Document projectLine = application.create(PROJECT_LINE);

			DateTime projectBegin = project.dateValue("ProjectBeginDatePlanning");
			DateTime projectEnd = project.dateValue("ProjectEndDatePlanning");

			// A project with no TypeCommision is treated as "Aufwand".
			String typeCommission = "Aufwand";
			if (!project.getValue("TypeCommision").isNull()) {
				typeCommission = project.stringValue("TypeCommision");
			}
			double actualRevenueSum = 0;
			// Walks every month from the planned project begin up to the month before the current
			// one. Each month's revenue goes into actualRevenueSum, but only months that have a
			// column reach a cell and the sum rows. A project begun in October with a January grid
			// start counts Oct to Dec in the revenue sum without showing them.
			DateTime rangeDate = new DateTime(projectBegin);
			rangeDate.set(Calendar.DAY_OF_MONTH, 1);
			while (rangeDate.compareTo(startOfCurrentMonth) < 0) {
				double revenue = RevenueUtils.calculateRevenue(application, project, typeCommission, rangeDate, figuresManager, figureAgeDefinition,
						figureId, stateProjectDateMap);
				if (monthlyColumIndexMap.containsKey(rangeDate)) {
					int index = monthlyColumIndexMap.get(rangeDate).intValue();
					if (index > -1) {
						String column = AMOUNT_FIELD + index;
						if (projectLine.hasValue(column)) {
							projectLine.setValue(column, revenue);
							fillSumLines(project, column, revenue);
						}
					}
				}
				rangeDate.add(Calendar.MONTH, 1);
				actualRevenueSum += revenue;
			}
			// Forecast amounts are added to this sum later, when the forecasts are read.
			projectLine.setValue(REVENUE_SUM_FIELD, projectLine.doubleValue(REVENUE_SUM_FIELD) + actualRevenueSum);

			// Fields that the project also has are copied across by name, except Project, which
			// gets a link to the project itself.
			for (int i = 0; i < projectLine.size(); i++) {
				DocumentField df = projectLine.getField(i);
				String name = df.getName();
				if (project.hasValue(name)) {
					if (name.equals("Project")) {
						projectLine.setValue(i, project.createDocumentLink());
					} else {
						projectLine.setValue(i, project.getValue(name));
					}
				} else {
					// The contract amount is the first positive value of Budget,
					// CurrentOfferAmountNetto and PotentialAmount; if none is positive, it stays
					// unset.
					if (name.equals(CONTRACT_AMOUNT_FIELD)) {
						if (!project.getValue("Budget").isNull() && project.getValue("Budget").doubleValue() > 0) {
							projectLine.setValue(name, project.getValue("Budget"));
						} else if (!project.getValue("CurrentOfferAmountNetto").isNull()
								&& project.doubleValue("CurrentOfferAmountNetto") > 0) {
							projectLine.setValue(name, project.getValue("CurrentOfferAmountNetto"));
						} else if (!project.getValue("PotentialAmount").isNull() && project.doubleValue("PotentialAmount") > 0) {
							projectLine.setValue(name, project.getValue("PotentialAmount"));
						}
					} else if (name.startsWith(AMOUNT_FIELD)) {
						int index = new Value(name.substring(AMOUNT_FIELD.length())).intValue();
						if (index > -1 && indexColumDateMap.containsKey(index)) {
							DateTime date = indexColumDateMap.get(index);
							DateTime dateIncl = new DateTime(date);
							dateIncl.add(Calendar.MONTH, 1);
							if (dateIncl.compareTo(projectBegin) < 0) {
								projectLine.setProperty(name, "Enabled", new Value("0"));
							} else if (projectEnd.compareTo(date) < 0) {
								projectLine.setProperty(name, "Enabled", new Value("0"));
							}
						}
					}
				}
			}
			inputLines.addDocument(projectLine);
			// Forecasts are matched to rows through this map by comparing their Project link with
			// the project's own link.
			projectInputdataMap.put(project.createDocumentLink(), projectLine);
		}

		// read forecast data and fill them into the grid
		CollectionDocument revenueForecasts = projectile.bulkLoad(query, projectile.getQueryPackages("Project", "=", projectsVecor));
		max = revenueForecasts.getDocumentCount();

		for (int r = 0; r < max; r++) {
			Document revenueFC = revenueForecasts.getDocument(r);
			if (!revenueFC.getValue("Project").isNull()) {
				DocumentLink projectLink = revenueFC.documentLinkValue("Project");
				projectLink.setAccessControl(false);
				Document project = null;
				try {
					project = application.getDocument(projectLink);
				} catch (Exception ex) {
					application.log(ex);
				}
				// Forecasts of projects that cannot be loaded or have no row are ignored.
				if (projectInputdataMap.containsKey(projectLink) && project != null) {
					Document projectLine = projectInputdataMap.get(projectLink);
					if (projectLine != null) {
						DateTime date = revenueFC.dateValue("Date");
						if (startOfCurrentMonth.compareTo(date) <= 0) {
							double revenue = revenueFC.doubleValue("Amount");
							// A forecast whose date is not a column key still adds to the revenue
							// sum. It gets no cell, no sum-row share and no matrix entry, so
							// saveData never changes it.
							if (monthlyColumIndexMap.containsKey(date)) {
								int index = monthlyColumIndexMap.get(date).intValue();
								if (index > -1) {
									String column = AMOUNT_FIELD + index;
									if (projectLine.hasValue(column)) {
										projectLine.setValue(column, revenue);
										fillSumLines(project, column, revenue);
										projectLine.setValue(REVENUE_SUM_FIELD, projectLine.doubleValue(REVENUE_SUM_FIELD) + revenue);

										SimpleCompoundKey sck = new SimpleCompoundKey(projectLink, date);
										// Records the loaded amount and document so saveData and
										// checkUnsavedData can compare them with the cell.
										revenueValueMatrix.put(sck, revenue);
										revenueDocumentMatrix.put(sck, revenueFC.createDocumentLink());
									}
								}
							} else {
								projectLine.setValue(REVENUE_SUM_FIELD, projectLine.doubleValue(REVENUE_SUM_FIELD) + revenue);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * With no projects, only a warning dialog is shown. Otherwise the document and components are
	 * cleared and rebuilt from the RevenueDistribution.rav layout on every call, and the
	 * SHOW_UPPER_PART definition is passed only while the sum grid is shown.
	 */
	private void install() {
		if (selectedProjects.getDocumentCount() < 1) {
			LocalizedString message = new LocalizedString("Warning", "No relevant projects found");
			showDialog(new ViewDialog((byte) 1, message.toString(application), null));
		} else {
			Document document = getDocument();
			document.clear();
			clear();

			ListStyle listStyle = ListStyle.EditorGrid;

			Set<String> ravDefinitions = new HashSet<String>();
			if (fillUpperPart) {
				ravDefinitions.add("SHOW_UPPER_PART");
			}

			RapidView rapidView = null;
			try {
				rapidView = new RapidView(application, this, "RevenueDistribution.rav", ravDefinitions);
			} catch (IOException ex) {
				application.log(ex);
				// A layout that cannot be loaded ends the call with a RuntimeException.
				throw new RuntimeException("Cannot load rav file: RevenueDistribution.rav. Reason: " + ex.getMessage());
			}
			rapidView.install(this);
			setCaption(Loc.menu("RevenueDistribution"));

			// Sum lines
			document.addValue(UPPER_AREA, (byte) 7, false);
			if (fillUpperPart) {
				CollectionField collectionField = new CollectionField(document, UPPER_AREA);
				collectionField.setAllowedDocumentType(SUM_LINE);
				collectionField.hideAllTools();
				collectionField.setStyle(listStyle);
				collectionField.setShowSort(false);

				Value eg = document.getValue(UPPER_AREA);
				for (int g = 0; g < sumLines.getDocumentCount(); g++) {
					eg.collectionValue().add(sumLines.getDocument(g));
				}

				// The layout has to hold a FieldComponent for this value, or the cast fails.
				FieldComponent gridField = (FieldComponent) getFromTab(null, UPPER_AREA);
				gridField.setListStyle(listStyle);
				ListConfig listConfig = new ListConfig();
				listConfig = new ListConfig();

				listConfig.setRowsClickable(false);
				listConfig.setShowSum(true);
				listConfig.setShowCheckBox(false);
				listConfig.setShowIcon(false);
				listConfig.setEnableColumnHide(true);
				// Sized to the four sum rows.
				listConfig.setHeight(LINE_HEIGHT * 4);
				gridField.setListConfig(listConfig);
				gridField.setColumnConfig(generateColumnConfig(true, start, end));
			}

			// History table
			document.addValue(LOWER_AREA, (byte) 7, false);
			CollectionField collectionFieldHistory = new CollectionField(document, LOWER_AREA);
			collectionFieldHistory.setAllowedDocumentType(PROJECT_LINE);
			collectionFieldHistory.hideAllTools();
			collectionFieldHistory.setStyle(listStyle);
			Value hl = document.getValue(LOWER_AREA);
			int max = inputLines.getDocumentCount();

			for (int p = 0; p < max; p++) {
				hl.collectionValue().add(inputLines.getDocument(p));
			}

			FieldComponent gridFieldHistory = (FieldComponent) getFromTab(null, LOWER_AREA);
			gridFieldHistory.setListStyle(listStyle);

			ListConfig listConfig = new ListConfig();
			listConfig.setShowSum(true);
			listConfig.setShowCheckBox(false);
			listConfig.setShowIcon(false);
			listConfig.setEnableColumnHide(true);
			listConfig.setRowsClickable(true);

			// A row click fires the OpenProject command in actionPerformed.
			listConfig.setOpenAction("actionEvent:OpenProject");
			int lineHight = 70;
			lineHight += 21 * lineCount;
			listConfig.setHeight(lineHight);

			gridFieldHistory.setListConfig(listConfig);
			// Passing false selects the project columns, with editors on the current and later
			// months.
			gridFieldHistory.setColumnConfig(generateColumnConfig(false, start, end));
			redisplay();
		}
	}

	/**
	 * Handles commands from the layout and from the close confirmation dialog.
	 */
	public void actionPerformed(ActionEvent e) throws Exception {
		String command = e.getActionCommand();

		if (command.equals("Close")) {
			// Closing asks first when checkUnsavedData finds a difference; the Yes answer arrives
			// as ReallyCloseYes.
			if (checkUnsavedData()) {
				application.close(this);
			} else {
				showDialog(new ViewDialog((byte) 4, application.getCaption("Mail", "There is unsaved data. Really close?"),
						"actionEvent:ReallyClose", ViewDialog.yesNoOptions(), ViewDialog.yesNoCaptions(application)));
			}
		} else if (command.equals("ReallyCloseYes")) {
			application.close(this);
		} else if (command.equals("Reload")) {
			// Reload rebuilds the rows from freshly reloaded projects. The month and matrix maps
			// are kept, and refilling overwrites entries that have the same keys.
			for (Document project : selectedProjects) {
				project.reload();
			}
			sumLines = new CollectionDocument(application);
			inputLines = new CollectionDocument(application);
			fillDocuments(start, end);
			install();
		} else if (command.equals("HideSum")) {
			// The sum rows are still kept up to date while hidden; only their display is toggled.
			this.fillUpperPart = !this.fillUpperPart;
			install();
		} else if (command.equals("Save")) {
			// install runs after saving so the grid shows the recomputed sums.
			saveData();
			install();
		} else if (command.equals("OpenProject")) {
			// The clicked row is read, and its Project link is followed to show the project.
			Value value = CurrentlyOpenedEntry.getValue(application);
			Document document = value.documentLinkValue().checkDocument();
			if (document != null) {
				application.show(document.followLink("Project"));
			}
		}
	}

	/**
	 * With sum set, builds a description column plus read-only month columns for the upper grid.
	 * Otherwise it builds customer, number, description, probability, contract amount and revenue
	 * sum columns, followed by month columns.
	 */
	private ColumnConfig generateColumnConfig(boolean sum, DateTime start, DateTime end) {
		NumberFormat userNumberFormat = null;

		userNumberFormat = NumberFormat.getNumberInstance(application.getLocale());

		ValueFormat valueFormat = new DurationFormat(DurationDisplayStyle.INDUSTRIAL, userNumberFormat);

		SimpleColumnConfig scc;
		ListColumn col;

		if (sum) {
			scc = new SimpleColumnConfig(application);

			col = new ListColumn("Description", new LocalizedString("Document", "Description"), SortOrder.UNSORTED, null, null, ColumnType.VALUE,
					null, false, null, null);
			col.setWidth(175);
			scc.add(col);

			DateTime current = new DateTime(start);
			int month, year, columnIndex = 0;
			while (current.compare(end) < 0) {
				month = current.get(Calendar.MONTH);
				year = current.get(Calendar.YEAR);
				String fieldName = AMOUNT_FIELD + columnIndex;
				// The <br> puts the month name and the year on two lines in the header.
				String caption = application.getCaption("Value.Month", String.valueOf(month)) + "<br>" + year;
				current.add(Calendar.MONTH, 1);
				columnIndex++;
				col = new ListColumn(fieldName, new LocalizedString("", caption), SortOrder.UNSORTED, null, null, ColumnType.VALUE, null, false, null,
						null);
				col.setWidth(100);
				col.setAlign(Align.Right);
				col.setValueFormat(valueFormat);
				scc.add(col);
			}
			return scc;
		}

		// Month editors copy the editor of the Project template's Budget field.
		DocumentTemplate projectTemplate = application.getTemplate("Project");
		DocumentField df = projectTemplate.getField("Budget");

		scc = new SimpleColumnConfig(application);

		col = new ListColumn("Customer", new LocalizedString("Document", "Customer"), SortOrder.DESCENDING, null, null, ColumnType.VALUE, null, false,
				null, null);
		scc.add(col);

		col = new ListColumn("Number", new LocalizedString("Document", "Number"), SortOrder.UNSORTED, null, null, ColumnType.VALUE, null, false, null,
				null);
		col.setWidth(45);
		scc.add(col);

		col = new ListColumn("Description", new LocalizedString("Document", "Description"), SortOrder.UNSORTED, null, null, ColumnType.VALUE, null,
				false, null, null);
		scc.add(col);

		col = new ListColumn("Probability", new LocalizedString("", "%"), SortOrder.UNSORTED, null, null, ColumnType.VALUE, null, false, null, null);
		col.setWidth(40);
		col.setAlign(Align.Right);
		scc.add(col);

		col = new ListColumn(CONTRACT_AMOUNT_FIELD, new LocalizedString("Document", "Order value"), SortOrder.UNSORTED, null, null, ColumnType.VALUE,
				null, false, null, null);
		col.setAlign(Align.Right);
		scc.add(col);
		
		col = new ListColumn(REVENUE_SUM_FIELD, new LocalizedString("Document", "ProjectRevenue"), SortOrder.UNSORTED, null, null, ColumnType.VALUE,
				null, false, null, null);
		col.setAlign(Align.Right);
		scc.add(col);
		
		DateTime current = new DateTime(start);
		int month, year, columnIndex = 0;
		while (current.compare(end) < 0) {
			month = current.get(Calendar.MONTH);
			year = current.get(Calendar.YEAR);
			String fieldName = AMOUNT_FIELD + columnIndex;
			String caption = application.getCaption("Value.Month", String.valueOf(month)) + "<br>" + year;
			current.add(Calendar.MONTH, 1);
			columnIndex++;
			EditorType editor = null;
			// current has already moved one month ahead. With May as the current month, the April
			// column checks 1 May, which is not after 1 May, so it stays read-only; the May column
			// checks 1 Jun and gets an editor.
			if (startOfCurrentMonth.compare(current) < 0) {
				editor = EditorType.forField(df);
			}
			col = new ListColumn(fieldName, new LocalizedString("", caption), SortOrder.UNSORTED, null, null, ColumnType.VALUE, null, false, editor,
					null);
			col.setWidth(70);
			col.setAlign(Align.Right);
			col.setValueFormat(valueFormat);
			scc.add(col);
		}
		return scc;
	}

	/**
	 * Recomputes the sum rows and revenue sums from the cells of the current and later months,
	 * then writes each cell back. A changed amount updates its forecast, a new amount creates a
	 * forecast, and an emptied cell deletes the stored one. Failures are logged per cell and the
	 * loop goes on.
	 */
	private void saveData() {
		resetSumLines();
		int maxDocs = inputLines.getDocumentCount();
		for (int i = 0; i < maxDocs; i++) {
			Document line = inputLines.getDocument(i);
			// The loaded forecast of each editable month is taken out of REVENUE_SUM_FIELD and the
			// cell amount is added back, so past actuals stay in the sum.
			DocumentLink projectLink = line.documentLinkValue("Project");
			projectLink.setAccessControl(false);
			Document project = null;
			try {
				project = application.getDocument(projectLink);
			} catch (Exception ex) {
				application.log(ex);
			}
			if (project != null) {
				int maxCol = line.size();
				for (int c = 0; c < maxCol; c++) {
					DocumentField df = line.getField(c);
					String name = df.getName();
					if (name.startsWith(AMOUNT_FIELD)) {
						int index = new Value(name.substring(AMOUNT_FIELD.length())).intValue();
						if (index > -1 && indexColumDateMap.containsKey(index)) {
							DateTime date = indexColumDateMap.get(index);
							
							if (startOfCurrentMonth.compare(date) <= 0) {
								SimpleCompoundKey sumKey = new SimpleCompoundKey(projectLink, date);
								if (revenueValueMatrix.containsKey(sumKey)) {
									// For example, with a sum of 1000 that includes a loaded May
									// forecast of 200, editing May to 350 gives 1000 - 200 + 350 =
									// 1150, and 350 becomes the recorded amount.
									line.setValue(REVENUE_SUM_FIELD, line.doubleValue(REVENUE_SUM_FIELD) - ((Double) revenueValueMatrix.remove(sumKey)).doubleValue());
								}
								if(!line.getValue(name).isNull()) {
									Value revenue = line.getValue(name);
									line.setValue(REVENUE_SUM_FIELD, line.doubleValue(REVENUE_SUM_FIELD) + revenue.doubleValue());
									revenueValueMatrix.put(sumKey, revenue.doubleValue());
									fillSumLines(project, name, revenue.doubleValue());

									SimpleCompoundKey sck = new SimpleCompoundKey(projectLink, date);
									if (revenueDocumentMatrix.containsKey(sck)) {
										try {
											DocumentLink link = revenueDocumentMatrix.get(sck);
											link.setAccessControl(false);
											Document forecast = application.getDocument(link);
											// Only a forecast whose amount differs from the cell
											// is saved.
											if (forecast != null && !forecast.getValue("Amount").compareTo((byte) 0, revenue)) {
												forecast.setValue("Amount", revenue);
												forecast.save(true, false);
											}
										} catch (Exception ex) {
											application.log(ex);
										}
									} else {
										try {
											Document revDoc = application.create("RevenueForecast");
											revDoc.setValue("Project", projectLink);
											revDoc.setValue("Employee", user.createDocumentLink());
											revDoc.setValue("Date", date);
											revDoc.setValue("Amount", revenue);
											revDoc.save(true, false);
											// Recording the new document makes the next save
											// update it instead of creating a second one.
											revenueDocumentMatrix.put(sck, revDoc.createDocumentLink());
										} catch (Exception ex) {
											application.log(ex);
										}
									}
								}
								else {
									// delete the stored forecast of an emptied cell
									SimpleCompoundKey sck = new SimpleCompoundKey(projectLink, date);
									// The old amount was already removed from the sum and the
									// matrix above, so an emptied cell adds nothing back.
									if (revenueDocumentMatrix.containsKey(sck)) {
										try {
											DocumentLink link = revenueDocumentMatrix.get(sck);									
											link.setAccessControl(false);
											Document forecast = application.getDocument(link);
											if(forecast != null) {											
												forecast.delete(true, "Shredder");												
											}
											revenueDocumentMatrix.remove(sck);
										} catch (Exception ex) {
											application.log(ex);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Zeroes the current and later month columns of the sum lines before saveData adds them up
	 * again. Past columns are left alone because they come from actuals. Needs the four sum lines,
	 * which fillDocuments builds also while the upper part is hidden.
	 */
	private void resetSumLines() {
		Document commissionedRevLine = sumLines.get(1);
		Document opportunityRevLine = sumLines.get(2);
		Document sumRevLine = sumLines.get(3);

		// Walks from the current month up to the end; months without a column are skipped, and the
		// planned row is left unchanged because saveData never adds to it.
		DateTime rangeDate = new DateTime(startOfCurrentMonth);
		rangeDate.set(Calendar.DAY_OF_MONTH, 1);
		while (rangeDate.compareTo(end) < 0) {
			if (monthlyColumIndexMap.containsKey(rangeDate)) {
				int index = monthlyColumIndexMap.get(rangeDate).intValue();
				if (index > -1) {
					String column = AMOUNT_FIELD + index;
					commissionedRevLine.setValue(column, 0d);
					opportunityRevLine.setValue(column, 0d);
					sumRevLine.setValue(column, 0d);
				}
			}
			rangeDate.add(Calendar.MONTH, 1);
		}
	}

	/**
	 * Adds an amount to the commissioned row when the project's Active value equals
	 * ProjectActivity.ACTIVE, and to the opportunity row otherwise; the sum row always gets it.
	 * For example, 500 for an inactive project raises the opportunity and sum rows by 500 each.
	 */
	private void fillSumLines(Document project, String column, double revenue) {
		Document commissionedRevLine = sumLines.get(1);
		Document opportunityRevLine = sumLines.get(2);
		Document sumRevLine = sumLines.get(3);

		if (project.stringValue("Active").equals(ProjectActivity.ACTIVE.toString())) {
			commissionedRevLine.setValue(column, commissionedRevLine.doubleValue(column) + revenue);
		} else {
			opportunityRevLine.setValue(column, opportunityRevLine.doubleValue(column) + revenue);
		}
		sumRevLine.setValue(column, sumRevLine.doubleValue(column) + revenue);
	}

	/**
	 * Returns false when any cell from the current month on differs from its stored forecast, or
	 * holds a value with no stored forecast behind it. It only reads and changes nothing; rows
	 * whose project cannot be loaded are skipped.
	 */
	private boolean checkUnsavedData() {
		boolean allSaved = true;
		int maxDocs = inputLines.getDocumentCount();

		for (int i = 0; i < maxDocs; i++) {
			Document line = inputLines.getDocument(i);
			DocumentLink projectLink = line.documentLinkValue("Project");
			projectLink.setAccessControl(false);
			Document project = null;
			try {
				project = application.getDocument(projectLink);
			} catch (Exception ex) {
				application.log(ex);
			}
			if (project != null) {
				int maxCol = line.size();
				for (int c = 0; c < maxCol; c++) {
					DocumentField df = line.getField(c);
					String name = df.getName();
					if (name.startsWith(AMOUNT_FIELD)) {
						int index = new Value(name.substring(AMOUNT_FIELD.length())).intValue();
						if (index > -1 && indexColumDateMap.containsKey(index)) {
							DateTime date = indexColumDateMap.get(index);
							if (startOfCurrentMonth.compare(date) <= 0) {
								Value revenue = line.getValue(name);
								SimpleCompoundKey sck = new SimpleCompoundKey(projectLink, date);
								if (revenueDocumentMatrix.containsKey(sck)) {
									try {
										DocumentLink link = revenueDocumentMatrix.get(sck);
										link.setAccessControl(false);
										Document forecast = application.getDocument(link);
										if (forecast != null && !forecast.getValue("Amount").compareTo((byte) 0, revenue)) {
											allSaved = false;
										}
									} catch (Exception ex) {
										application.log(ex);
									}
								} else if(!line.getValue(name).isNull()) {
									allSaved = false;
								}
							}
						}
					}
				}
			}
		}
		return allSaved;
	}
}
