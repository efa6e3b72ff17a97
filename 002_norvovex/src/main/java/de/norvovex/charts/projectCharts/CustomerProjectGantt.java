package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.ImageMaker;
import com.cyteto.v20.chart.ImageOnlyChart;
import com.cyteto.v20.chart.TimeLegend;
import com.cyteto.v20.chart.TimeLines;
import com.cyteto.v20.chart.TimeScale;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.Time;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.charts.ProjectChartFilter;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Draws a Gantt image of top-level projects grouped by customer; evaluate fills one worksheet per
 * project (and per separator line), createImage turns those worksheets into the picture.
 */
public class CustomerProjectGantt extends AbstractProjectileChart implements
		ImageOnlyChart {

	private static final String PROJECT = "P";

	private static final Color COLOR_PROJECT = Color.BLUE;

	protected Projectile projectile;

	protected Document parameters;

	protected int maxPackageSize;

	/**
	 * Maps worksheet name (project caption) to project link; createImage needs it to reload each
	 * project for its customer.
	 */
	protected SortedMap sheetProjectMap;

	/**
	 * Maps worksheet name to its one-based display line; separator sheets are entered here too, so
	 * the legends and time lines share one vertical layout.
	 */
	protected Map projectLineMap;

	public CustomerProjectGantt() {
	}

	public CustomerProjectGantt(Application application) {
		super(application, "CustomerProjectGantt");

		this.projectile = application
				.getComponentOfType(Projectile.class);
		this.maxPackageSize = this.projectile.getMaxQueryExpressions();

		sheetProjectMap = new TreeMap();
		projectLineMap = new HashMap();

	}

	public boolean evaluate(Document parameters, ChartResult result) {
		this.parameters = parameters;

		ChartInputDataFilter filter = new ChartInputDataFilter(application,
				new ProjectChartFilter(application), application
						.fullname("./config/charts/ProjectChart.xml"));
		Map<String, CollectionDocument> data = filter.getSourceData(parameters);

		// keep the time range in the default worksheet
		spreadSheet.set(0, 0, new Cell(parameters.stringValue("Start")));
		spreadSheet.set(1, 0, new Cell(parameters.stringValue("End")));

		CollectionDocument projects = data.get("Project");

		// sort the projects to ensure that the correct grouping takes place
		Query query = Query.create("Project");
		query.add("ParentProject", "=", new Value(""));
		query.sort("Customer", true);
		if (projects == null) {
			projects = application.performQuery(query);
		} else {
			// The key is "customer caption | project name", or " | name" without a customer, which
			// sorts customerless projects first; two projects with the same key collapse into one
			// entry because the map keeps only the last.
			projects.filterDocuments(query);
			// sort the projects temporarily (only internally) by
			// Customer | Projectname
			SortedMap<String, Document> sort = new TreeMap<String, Document>();
			String t;
			Document project;
			DocumentLink cl;
			for (int p = 0; p < projects.getDocumentCount(); p++) {
				t = " ";
				project = projects.getDocument(p);
				if (project != null) {
					if (!project.getValue("Customer").isNull()) {
						cl = project.documentLinkValue("Customer");
						t = application.getCaption(cl, false);
					}
					t += " | " + project.getDisplayName();
					sort.put(t, project);
				}
			}
			CollectionDocument sorted = new CollectionDocument(application);
			for (Document sortedProject : sort.values())
				sorted.addDocument(sortedProject);
			projects = sorted;
		}

		// lineIndex counts display lines, including the extra separator lines, so it can run ahead
		// of i.
		int i, max = projects.getDocumentCount(),lineIndex=0;
		DocumentLink projectLink;
		Document project;
		Value lastCustomer=null,nextCustomer;
		for (i = 0; i < max; i++) {
			projectLink = projects.getDocumentLink(i);
			addToSheet(projectLink, parameters.dateTimeValue("Start"),
					parameters.dateTimeValue("End"),lineIndex);
			
			if (i < max - 1) {
				project = projects.getDocument(i + 1);
				// Placeholder value used when the next project has no customer, so the comparison
				// below always has a non-null operand.
				nextCustomer = new Value(Value.TYPE_DOCUMENT_LINK);
				if (!project.getValue("Customer").isNull())
					nextCustomer = project.getValue("Customer");

				// On the first pass lastCustomer is only seeded; separators are considered from
				// the second project on.
				if (lastCustomer != null) {
					// insert an empty line between two customers
					if (nextCustomer.compareTo((byte) 1, lastCustomer)) {
						lineIndex++;
						String name = "emptyline_"+lineIndex;
						spreadSheet.selectWorksheet(name);
						projectLineMap.put(name,new Integer(lineIndex+1));
					}
					// Remembers the customer of project i+1, which is the project drawn on the
					// next pass.
					lastCustomer=project.getValue("Customer");
				} else
					lastCustomer = nextCustomer;
			}

			lineIndex++;
		}

		return true;
	}

	class Helper {
		public boolean lastDay;

		public DateTime date;

		public Helper(boolean lastDay, DateTime date) {
			this.date = date;
			this.lastDay = lastDay;
		}

	}

	/**
	 * Fills the worksheet named after the project caption: for every day
	 * between begin and end that lies inside the planned project period, cell
	 * (2*day, 0) gets the project marker and cell (2*day+1, 0) the hours.
	 * 
	 * @param projectLink
	 * @param begin
	 * @param end
	 * @param line
	 * @return the link if the project could not be loaded, otherwise null
	 */
	protected DocumentLink addToSheet(DocumentLink projectLink, DateTime begin,
			DateTime end, int line) {
		Document projectDoc = null;
		projectLink.setAccessControl(false);
		try {
			projectDoc = application.getDocument(projectLink);
		} catch (AccessException ex) {
			application.handleException(ex);
			return projectLink;
		} catch (DataNotFoundException ex) {
			application.handleException(ex);
			return projectLink;
		}
		projectLink.setAccessControl(true);
		if (projectDoc == null) {
			return null;
		}

		// The caption is both the worksheet name and the map key, so two projects with the same
		// caption share one sheet and one map entry.
		String projectCaption = application.getCaption(projectLink, false);
		spreadSheet.selectWorksheet(projectCaption);
		sheetProjectMap.put(projectCaption, projectLink);
		projectLineMap.put(projectCaption, new Integer(line+1));
		
		DateTime actual = new DateTime(begin);
		int day = 0;
		// Runs at least once, even when end lies before begin; each pass stands for one day, with
		// day counting from zero at begin.
		do {
			int row = 0;

			// checks whether the current day lies inside the planned project
			// period
			TimePeriod projectPeriod = new TimePeriod(projectDoc
					.dateValue("ProjectBeginDatePlanning"), projectDoc
					.dateValue("ProjectEndDatePlanning"));
			if (projectPeriod.isInside(actual)) {
				// add to the workingtimeplan in the timeslot the fact that this
				// project is active
				spreadSheet.selectWorksheet(projectCaption);
				// Even columns hold the marker, odd columns the hours (8.0 per day); for day 3
				// these are columns 6 and 7.
				spreadSheet.set(2 * day, row, new Cell(PROJECT));
				DateTime closed = null;
				if (!projectDoc.getValue("LastActivityChangeClosed").isNull()) {
					closed = projectDoc.dateValue("LastActivityChangeClosed");
					if (closed.compareTo(actual) < 0) {
						spreadSheet.set(2 * day, row, new Cell(PROJECT));
					}
				}
				spreadSheet.set(2 * day + 1, row, new Cell(8.0));
			}

			if (actual != null) {
				// inc the date by one day
				actual.add(Calendar.DATE, 1);
				day++;
			} else
				// fall back to the begin date
				actual = new DateTime(begin);

		} while (actual.compare(end) <= 0);

		return null;
	}

	public void format(DocumentWriter output) {
		Text title = new Text(getTitle());
		title.setBold(true);
		output.add(title);
		output.add(new DocumentWriter.Space());

		String filename = ChartUtils.getDefaultImageFileName(application,
				chartParameters);
		setImage(createImage(filename));

		output.add(new Image(filename));

		// and the parameters:
		ChartUtils.addDefaultParameterInfo(this, output);
	}

	/**
	 * Must be called after chart has been evaluated.
	 */
	public File createImage(String filename) {
		// size of the diagram
		int width = parameters.intValue("Width");
		int textHeight = parameters.intValue("LineHeight");

		// create the imagemaker, that will finally create the image
		ImageMaker imageMaker = new ImageMaker();

		int line;
		Cell cell;
		int maxY = 0;

		// calculate the image height
		for (int i = 0; i < spreadSheet.getWorksheetCount(); i++) {
			String name = spreadSheet.getWorksheetName(i);
			if (name.equals("default") || name.equals("message"))
				continue;

			spreadSheet.selectWorksheet(name);
			spreadSheet.setWorksheetProperty("BORDER", "1");
			line = spreadSheet.getMaxY();

			maxY += line + 1;
		}
		/**
		 * At first we have to take some values from the default worksheet
		 * cell(0,0) represents the value of our lower time border -> start and
		 * cell(1,0) represents the value of our upper time border -> end
		 */
		cell = spreadSheet.get("default", 0, 0);
		DateTime start = new Value(cell.getString()).dateTimeValue();

		cell = spreadSheet.get("default", 1, 0);
		DateTime end = new Value(cell.getString()).dateTimeValue();

		if (start == null)
			start = application.now();
		if (end == null)
			end = application.now();
		else
			end.add(Calendar.DAY_OF_YEAR, 1);

		// height of the time scale area
		int timescaleHeigth = 4 * textHeight;

		// create the image with room for the time scale and all lines
		imageMaker.createImage(width,
				timescaleHeigth + (maxY + 4 + 1) * textHeight, filename);

		// maps each project caption to the link of its customer
		Map<String, DocumentLink> projectCustomerMap = new HashMap<String, DocumentLink>();
		for (int i = 0; i < spreadSheet.getWorksheetCount(); i++) {
			String name = spreadSheet.getWorksheetName(i);

			if (name.equals("default") || name.equals("message")
					|| name.startsWith("emptyline_"))
				continue;

			String projectCaption = name;
			DocumentLink projectLink = (DocumentLink) sheetProjectMap
					.get(projectCaption);
			// Access control is switched off to read the customer and is not switched back on
			// here.
			projectLink.setAccessControl(false);

			// prepares the Customer
			Document projectDoc = null;
			try {
				projectDoc = application.getDocument(projectLink);
			} catch (AccessException ex) {

			} catch (DatastoreException ex) {
				application.log(ex);
			}
			DocumentLink customerLink = null;
			if (projectDoc != null) {
				if (!projectDoc.getValue("Customer").isNull())
					customerLink = projectDoc.documentLinkValue("Customer");

				// Projects that fail to load get no entry and therefore no customer caption in the
				// legend.
				projectCustomerMap.put(projectCaption, customerLink);
			}
		}

		// create the customer list
		TimeLegend customerList = new TimeLegend(imageMaker, 0, timescaleHeigth,
				maxY * textHeight);
		int customerListWidth = 0;

		// fill in the customers
		for (int i = 0; i < spreadSheet.getWorksheetCount(); i++) {
			String name = spreadSheet.getWorksheetName(i);

			if (name.equals("default") || name.equals("message"))
				continue;

			if (name.startsWith("emptyline_")) {
				Integer lineIndex = (Integer) projectLineMap.get(name);
				customerList.add(lineIndex.intValue(), "    ", -1, 1);
				continue;
			}

			spreadSheet.selectWorksheet(name);

			if (projectCustomerMap.containsKey(name)) {
				DocumentLink customer = projectCustomerMap
						.get(name);

				if (customer != null) {
					Integer lineIndex = (Integer) projectLineMap.get(name);
					customerList.add(lineIndex.intValue(), application
							.getCaption(customer, false), -1, 1);
				}
			}
		}

		customerListWidth = customerList.calculateWidth();

		TimeLegend projectList = new TimeLegend(imageMaker, customerListWidth,
				timescaleHeigth, maxY * textHeight);
		int line2 = 0;

		// fill in the Projects
		for (int i = 0; i < spreadSheet.getWorksheetCount(); i++) {
			String name = spreadSheet.getWorksheetName(i);

			if (name.equals("default") || name.equals("message"))
				continue;
			// line2 is only a fallback position for sheets that have no entry in projectLineMap.
			line2++;

			spreadSheet.selectWorksheet(name);
			String printName = name;

			if (name.startsWith("emptyline_")) {
				printName = "   ";
			}

			Integer lineIndex = (Integer) projectLineMap.get(name);
			if (lineIndex != null) {
				projectList.add(lineIndex.intValue(), printName, -1, 1);
			} else {
				projectList.add(line2, printName, -1, 1);
			}
		}

		int projectListWidth = projectList.calculateWidth();

		/*
		 * the TimeLines will draw themself as soon as they receive a call to
		 * their method 'draw'
		 */
		Time morning = new Time(9, 0), evening = new Time(17, 0);

		/*
		 * the timescale starts right of the customer and project lists and
		 * takes the remaining width
		 */
		new TimeScale(application, imageMaker, start, end, projectListWidth
				+ customerListWidth, -1, width
				- (projectListWidth + customerListWidth), timescaleHeigth,
				morning, evening);

		// user constructorcall in order to configure border-off
		TimeLines dataLines = new TimeLines(imageMaker, start, end,
				projectListWidth + customerListWidth, timescaleHeigth, width
						- (projectListWidth + customerListWidth), maxY
						* textHeight, false, morning, evening);

		// add the current time mark
		dataLines.addMarkerLine(application.getLocalTime().now(), Color.RED);

		// fill in the line data
		int y = 0;
		for (int i = 0; i < spreadSheet.getWorksheetCount(); i++) {
			String name = spreadSheet.getWorksheetName(i);
			if (name.equals("default") || name.equals("message"))
				continue;

			y++;
			spreadSheet.selectWorksheet(name);

			Integer lineIndex = (Integer) projectLineMap.get(name);
			// The stored line overrides the running count, so rows match the legend positions set
			// in evaluate.
			if (lineIndex != null)
				y = lineIndex.intValue();

			DateTime date, date2;
			int x;

			for (int j = 0; j <= spreadSheet.getMaxY(); j++) {

				date = new DateTime(start);
				dataLines.add(new TimeLines.Symbol(null, y, date, 0, 0));

				/**
				 * only every second cell (even x) holds the project marker,
				 * the cells in between hold the working hours.
				 */
				for (x = 0; x <= spreadSheet.getMaxX(); x += 2) {
					// The first marker column is the start day; each later even column moves one
					// day on, so column x stands for start + x/2 days.
					if (x != 0)
						date.add(Calendar.DATE, 1);

					date2 = new DateTime(date);
					date2.add(Calendar.DATE, 1);
					cell = spreadSheet.get(x, j);
					// Any non-empty marker cell draws a one-day bar from date to date2.
					if (cell != null) {
						dataLines.add(new TimeLines.Line(null, y, new DateTime(date),
								date2, COLOR_PROJECT, 0, COLOR_PROJECT));
					}
				}
			}

		}

		dataLines.draw();

		customerList.draw();
		projectList.draw();

		// don't forget to save the image
		try {
			imageMaker.save();
		} catch (IOException ex) {
			application.handle(ex);
		}

		// return the file
		return new File(filename);
	}

	/*
	 * register the chart in the ProjectChart group with the id
	 * PerformCustomerProjectGantt
	 */
	@Override
	public void registerChart() {
		ChartRegistry.registerChart("ProjectChart",
				"PerformCustomerProjectGantt", getClass());
	}

}
