package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.NiceColors;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.format.writer.itext.PdfWriter;
import com.cyteto.v20.format.writer.itext.RtfWriter;
import com.cyteto.v20.format.writer.poi.HSSFWriter;
import com.cyteto.v20.format.writer.view.CsvWriter;
import com.cyteto.v20.format.writer.view.HtmlWriter;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.util.TableOrder;

/**
 * Builds a capacity table with one row per occupation and one column per period interval, summed
 * over the jobs of the top projects, plus an optional image chart. The employee selection is read
 * only to show a notice in format().
 */
public class DetailedEmployeeCapacityChart_Project extends AbstractProjectileChart {
	private int startX;
	private Hashtable occupationCapacities;
	private Hashtable employeeWorkTimesHT;
	private Document parameters;
	private Projectile projectile;
	private double hoursPerDay;
	private boolean showDays;
	private boolean employeesSelected;
	boolean showPercentageValues;
	double[] capacitySum;
	private File imageFile;

	/**
	 * Diese Methode definiert die Spalten in dem Chart, hier ist das die
	 * Taetigkeit
	 */
	protected void addColumns() {
		startX = 0;
		addColumn("default", startX++, "Occupation", new TemplateBasedValueFormat());
	}

	/**
	 * Wertet die Parameter aus und erzeugt Tabelle und Diagramm
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		// The customization setting, when present, decides showPercentageValues. Without it the
		// value defaults to true.
		Document config = projectile.getCustomization("Projectile");
		if (config != null && config.hasValue("ChartsShowPercentageValues")) {
			showPercentageValues = config.booleanValue("ChartsShowPercentageValues");
		} else {
			showPercentageValues = true;
		}
		FileOutputStream out = null;
		try {
			this.parameters = parameters;

			// ----------------------------------------------------------
			// Define Format to output the chart
			// ----------------------------------------------------------
			OutputFormat format = OutputFormat.HTML;
			String display = parameters.stringValue("Display");
			// An unknown or null "Display" name leaves the format as HTML.
			try {
				format = OutputFormat.forName(display);
			} catch (Exception ex) {
				// Do nothing, HTML is a sane default
			}

			String[] paths = application.getDownloadableDirectories("./charts", "$charts", true);
			// The table output goes to the first downloadable charts directory. Only the image
			// file is written there separately, as a JPEG.
			File file = getOutputFile(paths[0], format);
			imageFile = getOutputFile(paths[0], "", OutputFormat.CHART);

			out = new FileOutputStream(file);
			IOWriter writer = null;

			// A format that matches none of these branches leaves writer null.
			if (format == OutputFormat.HTML) {
				writer = new HtmlWriter(out);
				((HtmlWriter) writer).setApplication((WebBasedApplication) application);
			} else if (format == OutputFormat.PDF) {
				writer = new PdfWriter(out);
			} else if (format == OutputFormat.RTF) {
				writer = new RtfWriter(out);
			} else if (format == OutputFormat.CSV) {
				writer = new CsvWriter(out);
			} else if (format == OutputFormat.XLS) {
				writer = new HSSFWriter(out);
			} else if (format == OutputFormat.XLSX) {
				writer = new HSSFWriter(out, true);
			}
			// ------------------------
			// Constants
			// ------------------------
			hoursPerDay = 8;

			Calendar calendar = projectile.getStandardCalendar();
			if (calendar != null) {
				hoursPerDay = calendar.getWorkingHoursDay();
			}

			// A calendar with zero or negative working hours would make the day conversion divide
			// by zero or flip signs, so 8 hours is used instead.
			if (hoursPerDay <= 0) {
				hoursPerDay = 8;
			}

			DateTime begin = parameters.dateTimeValue("Start");
			DateTime end = parameters.dateTimeValue("End");
			String period = parameters.stringValue("Period");
			if (period == null) {
				period = "Quartal";
			}

			occupationCapacities = new Hashtable();
			employeeWorkTimesHT = new Hashtable();

			addColumns();

			// Загрузка данных
			ChartInputDataFilter filter = new ChartInputDataFilter(application,
					new DetailedEmployeeCapacityChart_Project_Filter(application),
					application.fullname("./config/charts/EmployeeCapacityChart.xml"));
			Map<String, CollectionDocument> data = filter.getSourceData(parameters, false);
			CollectionDocument projects = data.get("Project");
			// When the filter yields no project collection, all projects are loaded. Only top
			// projects are evaluated after that.
			if (projects == null) {
				// Только если не выбраны проекты, берем все
				Query q = new Query();
				q.setDocumentType("Project");
				q.setSpecialProperty("SQL_LoadAll", new Value(true));
				projects = application.performQuery(q);
			}
			projects = projectile.getTopProjects(projects);
			CollectionDocument employees = data.get("Employee");
			// Only records that employees were chosen. Jobs are not filtered by employee.
			if (employees != null && employees.getDocumentCount() > 0) {
				employeesSelected = true;
			}

			// ------------------------
			// Evaluate data
			// ------------------------
			SpreadSheet sheet = spreadSheet;

			// BORDER
			sheet.setWorksheetProperty("BORDER", "1");

			boolean withImage = false;
			if (parameters.hasValue("WithImage") && parameters.booleanValue("WithImage")) {
				withImage = true;
			}

			// Each interval becomes one column, so the per-period arrays below are all sized to
			// this count.
			Vector periodIntervals = ProjectileImpl.createPeriodIntervals(begin, end,
					CapacityChart.periodString2Constant(period), CapacityChart.periodString2Factor(period));
			int maxColumn = periodIntervals.size();
			capacitySum = new double[maxColumn];
			for (int i = 0; i < maxColumn; i++)
				capacitySum[i] = 0;

			// Построить ведомость для проектов и их работ и мероприятий
			for (int i = 0; i < projects.getDocumentCount(); i++) {
				Document project = projects.getDocument(i);
				// Fills occupationCapacities and capacitySum for every project before any row is
				// written. This is why the rows can be sorted by occupation.
				evaluate(project, sheet, begin, end, period, periodIntervals);
			}

			DefaultCategoryDataset dataset = null;
			if (withImage) {
				dataset = new DefaultCategoryDataset();
			}

			Enumeration occupationKeys = occupationCapacities.keys();
			// Occupation rows start below whatever the sheet already holds.
			int row = sheet.getMaxY() + 1;
			TreeMap occupationSortMap = new TreeMap();
			while (occupationKeys.hasMoreElements()) {
				DocumentLink occupationLink = (DocumentLink) occupationKeys.nextElement();
				String sortKey = null;
				try {
					sortKey = Links.getFirstKey(application, occupationLink);
				} catch (DataNotFoundException ex) {
					application.log(ex);
				}
				// The TreeMap orders rows by the first key of each occupation. A running index
				// keeps occupations with the same key, or a null key after a lookup failure, as
				// separate entries.
				occupationSortMap.put((sortKey == null ? "" : sortKey) + "\u0000" + occupationSortMap.size(),
						occupationLink);
			}

			String sortKey;
			DocumentLink occupationLink;
			Iterator iterator = occupationSortMap.keySet().iterator();
			while (iterator.hasNext()) {
				sortKey = (String) iterator.next();
				occupationLink = (DocumentLink) occupationSortMap.get(sortKey);
				double[] occupationCapacity = (double[]) occupationCapacities.get(occupationLink);
				row = addOccupationData(occupationCapacity, occupationLink, periodIntervals, row, sheet, period,
						dataset);
			}

			// Summen
			setFieldValue("Employee", row, application.getCaption("Chart", "Total"));
			for (int capaIndex = 0; capaIndex < maxColumn; capaIndex++) {
				double time = capacitySum[capaIndex];
				// Hours become person-days here. For example, 20 hours at 8 hours per day gives
				// 2.5.
				if (showDays && hoursPerDay > 0) {
					time = time / hoursPerDay;
				}
				Cell temp = new Cell(time);
				temp.setProperty("PRECISION", "2");
				sheet.set(capaIndex + startX, row, temp);
			}

			if (withImage) {
				String label = application.getCaption("System", showDays ? "Pd" : "h");
				int width = parameters.intValue("Width");
				if (width <= 0)
					width = 800;
				int height = parameters.intValue("Height");
				if (height <= 0)
					height = 600;
				// With no ChartType given, 2 (horizontal bar) is used. Any value outside 1 to 12
				// also falls back to horizontal bar.
				int chartType = 2;
				if (parameters.hasValue("ChartType") && !parameters.getValue("ChartType").isNull()) {
					chartType = new Value(parameters.stringValue("ChartType")).intValue();
				}

				JFreeChart chart = null;

				if (chartType == 1) {
					chart = ChartFactory.createAreaChart(
							application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset,
							PlotOrientation.VERTICAL, true, false, false);
				} else if (chartType == 2) {
					chart = ChartFactory.createBarChart(
							application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset,
							PlotOrientation.HORIZONTAL, true, false, false);
				} else if (chartType == 3) {
					chart = ChartFactory.createBarChart3D(
							application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset,
							PlotOrientation.HORIZONTAL, true, false, false);
				} else if (chartType == 4) {
					chart = ChartFactory.createBarChart(
							application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset,
							PlotOrientation.VERTICAL, true, false, false);
				} else if (chartType == 5) {
					chart = ChartFactory.createBarChart3D(
							application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset,
							PlotOrientation.VERTICAL, true, false, false);
				} else if (chartType == 6) {
					chart = ChartFactory.createLineChart(
							application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset,
							PlotOrientation.VERTICAL, true, false, false);
				} else if (chartType == 7) {
					chart = ChartFactory.createMultiplePieChart(
							application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), dataset,
							TableOrder.BY_ROW, true, false, false);
				} else if (chartType == 8) {
					chart = ChartFactory.createMultiplePieChart(
							application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), dataset,
							TableOrder.BY_COLUMN, true, false, false);
				} else if (chartType == 9) {
					chart = ChartFactory.createStackedBarChart(
							application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset,
							PlotOrientation.HORIZONTAL, true, false, false);
				} else if (chartType == 10) {
					chart = ChartFactory.createStackedBarChart(
							application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset,
							PlotOrientation.VERTICAL, true, false, false);
				} else if (chartType == 11) {
					chart = ChartFactory.createStackedBarChart3D(
							application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset,
							PlotOrientation.VERTICAL, true, false, false);
				} else if (chartType == 12) {
					chart = ChartFactory.createStackedAreaChart(
							application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset,
							PlotOrientation.VERTICAL, true, false, false);
				} else {
					chart = ChartFactory.createBarChart(
							application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset,
							PlotOrientation.HORIZONTAL, true, false, false);
				}

				if (chart != null) {
					new NiceColors();
					// Pie types 7 and 8 use a PiePlot, and every other type uses a CategoryPlot.
					// Casting the wrong plot type would throw.
					if (chartType == 7 || chartType == 8) {
						PiePlot plot = (PiePlot) ((MultiplePiePlot) chart.getPlot()).getPieChart().getPlot();
						for (int i = 0; i < dataset.getRowCount(); i++) {
							plot.setSectionPaint(i, NiceColors.getColor(i));
						}
					} else {
						CategoryPlot plot = chart.getCategoryPlot();

						for (int i = 0; i < dataset.getRowCount(); i++) {
							plot.getRenderer().setSeriesPaint(i, NiceColors.getColor(i));
						}
					}
				}
				// JPEG quality 100 at the requested size, or 800 by 600 when the width or height
				// is not positive.
				ChartUtilities.saveChartAsJPEG(imageFile, 100, chart, width, height);
			}

			// Finish
			finish(sheet);
		} catch (BaseException ex) {
			application.show(ex);
		} catch (IOException ex) {
			application.log(ex);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					application.log(ex);
				}
			}
		}
		// Errors are shown or logged, and true is returned even after a failure.
		return true;
	}

	/**
	 * Liest die relevanten Jobs eines Projekts aus und summiert die Kapazitaeten
	 * je Taetigkeit
	 */
	protected void evaluate(Document project, SpreadSheet sheet, DateTime begin, DateTime end, String period,
			Vector periodIntervals) {
		// Построить ведомость для проектов и их работ и мероприятий
		Project projectUtil = new Project(project);
		CollectionDocument allJobs = projectUtil.getJobs(true, false);
		Query query = new Query();
		QueryExpression[] qes1 = new QueryExpression[2];
		QueryExpression[] qes2 = new QueryExpression[2];
		QueryExpression[] qes3 = new QueryExpression[2];
		QueryExpression qesCompound[] = new QueryExpression[3];
		// A job is selected when its planned span contains begin (condition 1), contains end
		// (condition 2), or lies inside begin to end (condition 3). Operators 5 and 3 are used as
		// the pairs below show.
		qes1[0] = new QueryExpression("EndDatePlanning", (byte) 5, new Value(begin));
		qes1[1] = new QueryExpression("BeginDatePlanning", (byte) 3, new Value(begin));
		qesCompound[0] = new QueryExpression(true, qes1);
		qes2[0] = new QueryExpression("EndDatePlanning", (byte) 5, new Value(end));
		qes2[1] = new QueryExpression("BeginDatePlanning", (byte) 3, new Value(end));
		qesCompound[1] = new QueryExpression(true, qes2);
		qes3[0] = new QueryExpression("EndDatePlanning", (byte) 3, new Value(end));
		qes3[1] = new QueryExpression("BeginDatePlanning", (byte) 5, new Value(begin));
		qesCompound[2] = new QueryExpression(true, qes3);
		// Any of the three date conditions selects the job
		query.addQueryExpression(new QueryExpression(false // or
				, qesCompound));
		CollectionDocument relevantJobs = allJobs.filterDocuments(query);
		for (int jobIndex = 0; jobIndex < relevantJobs.getDocumentCount(); jobIndex++) {
			Document job = relevantJobs.getDocument(jobIndex);
			Job jobUtil = new Job(job);
			// The return value is discarded.
			jobUtil.getEmployee();
			// Повесить работу на время
			double[] jobCapacity = new double[periodIntervals.size()];
			try {
				jobCapacity = jobUtil.getCapacity(periodIntervals);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
			for (int intervalIndex = 0; intervalIndex < periodIntervals.size(); intervalIndex++) {
				// capacitySum must already have one slot per interval, so the top-level evaluate
				// has to allocate it first.
				capacitySum[intervalIndex] += jobCapacity[intervalIndex];
			}
			// Получить должность, на которой работал сотрудник
			Document occupation = jobUtil.getOccupation(false);
			DocumentLink occupationLink = new DocumentLink(occupation);
			if (!occupationCapacities.containsKey(occupationLink)) {
				// The job's own array is stored and later summed into in place. A later job with
				// the same occupation therefore changes this array.
				occupationCapacities.put(occupationLink, jobCapacity);
			} else {
				double[] occupationCapacity = (double[]) occupationCapacities.get(occupationLink);
				for (int i = 0; i < occupationCapacity.length; i++) {
					occupationCapacity[i] += jobCapacity[i];
				}
			}

		}
	}

	private int addOccupationData(double[] occupationCapacity, DocumentLink occupationLink, Vector periodIntervals,
			int row, SpreadSheet sheet, String period, DefaultCategoryDataset dataset) {

		boolean capacityUsed = false;
		for (int capaIndex = 0; capaIndex < occupationCapacity.length; capaIndex++) {
			double factor = occupationCapacity[capaIndex];
			// An occupation whose capacity is zero in every interval gets no row, and the row
			// counter is not advanced.
			if (factor != 0.0) {
				capacityUsed = true;
			}
		}
		if (!capacityUsed) {
			return row;
		}

		String occupationName = application.getCaption(occupationLink, false);
		// Вывод названия должности в первой ячейке
		setFieldValue("Occupation", row, occupationName);

		// Вывод всех значений

		for (int capaIndex = 0; capaIndex < occupationCapacity.length; capaIndex++) {
			String columnName = "";
			TimePeriod interval = (TimePeriod) periodIntervals.elementAt(capaIndex);
			DateTime start = interval.getStart();
			DateTime endd = interval.getEnd();
			columnName = CapacityChart.getPeriodStatement(period, start, endd);

			double time = occupationCapacity[capaIndex];
			if (showDays) {
				// Unlike the total row, this division has no hoursPerDay check. evaluate() keeps
				// hoursPerDay positive.
				time = time / hoursPerDay;
			}
			Cell temp = new Cell(columnName);
			// Row 0 holds the period captions. Each occupation row rewrites the same captions.
			sheet.set(capaIndex + startX, 0, temp);

			temp = new Cell(time);
			temp.setProperty("PRECISION", "2");
			sheet.set(capaIndex + startX, row, temp);
			if (dataset != null) {
				// The series is the occupation name and the category is the period caption.
				// Occupations with the same caption share one series, and a later value overwrites
				// an earlier one.
				dataset.addValue(new Double(time), occupationName, columnName);
			}
		}
		row++;
		return row;
	}

	/**
	 * Erzeugt die Spaltenueberschriften
	 */
	public void finish(com.cyteto.v20.chart.SpreadSheet sheet) {
		generateColumnHeaders();
	}

	/**
	 * Diese Methode bearbeitet den Ausgabe-Stream und formatiert den generierten
	 * Report
	 */
	public void format(DocumentWriter output) {
		String titleString = getTitle();
		// Throws if Start or End is missing, since getDateString is called on the result.
		titleString += ":  " + parameters.dateValue("Start").getDateString() + " - "
				+ parameters.dateValue("End").getDateString();
		com.cyteto.v20.gui.cgi.html.Text title = new com.cyteto.v20.gui.cgi.html.Text(titleString);
		title.setBold(true);
		output.add(title);

		output.add(new DocumentWriter.Space());

		ChartUtils.addWorksheet(this, output, "", "default");

		ChartUtils.addDefaultParameterInfo(this, output);

		output.add(new DocumentWriter.Space());

		if (employeesSelected) {
			output.add(new com.cyteto.v20.gui.cgi.html.Text(
					application.getCaption("Error", "The selection of employees is without effect in this chart")));
		}
		if (parameters.hasValue("WithImage") && parameters.booleanValue("WithImage")) {
			setImage(imageFile);
			output.add(new com.cyteto.v20.gui.cgi.html.Image(imageFile.getPath()));
		}
	}

	/**
	 * Registriere das Chart
	 */
	@Override
	public void registerChart() {
		// Registers under the "CapacityChart" group with the key
		// "PerformDetailedCapacityChart_Project".
		ChartRegistry.registerChart("CapacityChart", "PerformDetailedCapacityChart_Project", getClass());
	}

	/**
	 * Erzeuge eine neue DetailedEmployeeCapacityChart_Project-Komponente
	 */
	public DetailedEmployeeCapacityChart_Project(Application application) {
		super(application, "DetailedEmployeeCapacityChart_Project");
		// Fails if no Projectile component is registered.
		this.projectile = application.getComponentOfType(Projectile.class);
		projectile.getCustomization("Projectile");
		showDays = true;
		employeesSelected = false;
	}

	/**
	 * Leaves projectile null, so evaluate() would fail unless another constructor ran.
	 */
	public DetailedEmployeeCapacityChart_Project() {
		super();
	}
}
