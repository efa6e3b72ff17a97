/*
 * Builds a milestone trend chart for projects. evaluate stores the request parameters and writes
 * the links of the selected top-level projects into column 0 of the spreadsheet. format then calls
 * createImage, which resolves each link and calls fetchData. fetchData walks the project's
 * milestones, their deadlines and, recursively, its subprojects; it fills two parallel vectors and
 * the "MeilenSteine" table rows, and it widens a shared startDate/endDate range. drawDiagram maps
 * every date onto both axes with timeToPixel over that range and draws a month grid, one symbol
 * and polyline per milestone, and a legend. evaluate must run before format, because createImage
 * reads the stored parameters.
 */
package de.norvovex.charts;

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
import com.cyteto.v20.chart.NiceColors;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

/**
 * Each milestone is plotted at (definition date, planned date) and each of its deadlines at
 * (report date, planned milestone date). Both axes cover the same startDate..endDate range, so a
 * point on the diagonal has equal dates on both axes.
 */
public class Chart_MTA extends AbstractProjectileChart implements ImageOnlyChart {

    /**
     * Pixel offset of both axes from the image's top and left edges; timeToPixel maps startDate to
     * this value.
     */
    protected static final int MIN_XY = 40;
    /**
     * Extra pixels added to the canvas beyond the plotted width and height. They give room for the
     * X caption drawn at x = width and the Y caption drawn at height + 60.
     */
    protected static final int MARGIN = 110;
    /**
     * Symbols are 10 × 10 px boxes anchored at their top-left corner, so subtracting 4 from both
     * coordinates puts the plotted point near the symbol's middle.
     */
    protected static final int ALIGN = 4;  // Versatz zum Zentrieren der Symbole

    /**
     * Stored by evaluate. createImage, fetchData and drawDiagram read Width, LineHeight, Height,
     * Start, End and ShowAxisCaptions from it, so it must be set before format is called.
     */
    protected  Document parameters;

    /**
     * Set by createImage before drawDiagram; the X axis runs from MIN_XY to this pixel.
     */
    protected int width; // Breite des Diagramms
    /**
     * The Y axis runs from MIN_XY at the top down to this pixel.
     */
    protected int height; // Hoehe des Diagramms
    /**
     * Holds one MilestoneEntry per milestone that passed the period filter, in traversal order.
     * Element i matches element i of milestoneDeadlinesVector and is drawn with symbol and colour
     * index i.
     */
    protected Vector milestoneEntryVector;
    /**
     * Holds one Vector of DeadlineEntry per entry in milestoneEntryVector, empty when a milestone
     * has no deadlines. fetchData appends to both vectors in step so drawDiagram can index them
     * together.
     */
    protected Vector milestoneDeadlinesVector;
    /**
     * Shapes from makeSymbols, stored as consecutive triples (x offsets, y offsets, corner count)
     * that putMilestone reads by index.
     */
    protected Vector symbolsVector;
    /**
     * Earliest date seen across milestone, definition and deadline dates; with endDate it defines
     * the time range of both axes. It stays null until fetchData sees a milestone, and timeToPixel
     * needs both bounds set.
     */
    protected DateTime startDate;
    /**
     * Latest date seen; the month grid lines stop before it.
     */
    protected DateTime endDate;

    /**
     * Canvas that drawDiagram draws on; the no-data image in createImage uses its own ImageMaker
     * instead.
     */
    protected ImageMaker imageMaker;
    protected NiceColors niceColors;

    /**
     * Output path set by createImage; drawDiagram saves to it only when it is non-null.
     */
    protected String filename;

    /**
     * Leaves every field null; only the Application constructor prepares the vectors, symbols and
     * ImageMaker.
     */
    public Chart_MTA() {

    }

    /**
     * Registers the name "Chart_MTA" with the superclass and prepares empty collections. startDate
     * and endDate start null so that the first fetched date opens the range.
     */
    public Chart_MTA(Application application) {
        super(application, "Chart_MTA");
        milestoneEntryVector = new Vector();
        milestoneDeadlinesVector = new Vector();
        symbolsVector = makeSymbols();
        startDate = null;
        endDate = null;
        imageMaker = new ImageMaker();
        niceColors = new NiceColors();
    }

    /**
     * Defines the four columns of the "MeilenSteine" worksheet at positions 0 to 3; fetchData
     * fills them by column name through setFieldValue.
     */
    protected void addColumns() {
        Projectile projectile = application
                .getComponentOfType(Projectile.class);
        // x++ numbers the columns in call order, so reordering the calls changes the column
        // positions.
        int x = 0;
        addColumn("MeilenSteine", x++, "Milestone",
                new TemplateBasedValueFormat());
        addColumn("MeilenSteine", x++, "Deadline",
                new TemplateBasedValueFormat());
        addColumn("MeilenSteine", x++, "ReportDate",
                new TemplateBasedValueFormat());
        addColumn("MeilenSteine", x++, "MilestoneDate",
                new TemplateBasedValueFormat());
    }

    /** 
     * @param parameters
     * 
     * Flow control for that chart:
     * 1. Add appropriate columns to the Spreadsheet<br/>
     * 2. Add reference to the relevant top level projects to the created spreadsheet
     */
    
    public boolean evaluate(Document parameters,
                            ChartResult result) {
        // Columns are added again on each evaluate call.
        addColumns();
        this.parameters = parameters;
        // The filter combines MTA_Filter with the project-structure chart configuration to extract
        // the source documents named by the parameters.
        ChartInputDataFilter filter = new ChartInputDataFilter(application,
                            new MTA_Filter(application),
                            application.fullname(
                                        "./config/charts/ProjectStructureChart.xml")
                            );

        Map inputData = filter.getSourceData(parameters);
        CollectionDocument projects = (CollectionDocument) inputData
                .get("Project");
        // When the filtered data has no "Project" entry, every Project document from a plain
        // datastore query is used.
        if (projects == null) {
            Query q = new Query();
            q.setDocumentType("Project");
            projects = application.performQuery(q); // at least something
        }

        Projectile projectile = application
                .getComponentOfType(Projectile.class);
        // Keeps only top-level projects; their subprojects are visited later through fetchData's
        // recursion.
        projects = projectile.getTopProjects(projects);

        // Row i of column 0 receives the link text of project i. createImage reads these rows back
        // and rebuilds DocumentLinks from the strings.
        for (int i = 0; i < projects.getDocumentCount(); i++) {
            spreadSheet.set(0, i,
                    new Cell(projects.getDocumentLink(i).toString()));
        }

        // Reports success even when no project was found.
        return true;
    }

    /**
     * A thorough, verbose summary which happens to have
     * a graphical representation in it as well,
     * the  spreadsheet in tabular form also
     */

    public void format(DocumentWriter output) {
        // generate spreadsheet table:

        spreadSheet.selectWorksheet("default");
        // Bold chart title comes first, followed by a spacer, the image and the table.
        Text title = new Text(getTitle());
        title.setBold(true);
        output.add(title);
        output.add(new DocumentWriter.Space());

        // The same name is used for the file createImage writes and for the Image element that
        // refers to it.
        String filename = ChartUtils.getDefaultImageFileName(parameters);
        // createImage draws and saves the file before the Image element is added.
        setImage(createImage(filename));
        output.add(new Image(filename));

        // add spreadsheet worksheet:
        ChartUtils.addWorksheet(this, output,
                null,
                "MeilenSteine");
        // Parameter info is appended after the milestone table.
        ChartUtils.addDefaultParameterInfo(this, output);
    }

    /**
     * Returns a File for filename whether or not saving succeeded; save errors are only logged.
     */
    public File createImage(String filename) {
        // The plot width is three quarters of the configured Width; for example, Width 800 gives
        // 600 px, and drawDiagram adds MARGIN on top of that.
        int width = parameters.intValue("Width") * 3 / 4;
        int rowHeight = 2 * parameters.intValue("LineHeight");
        // LineHeight serves as the text height for legend spacing and for the no-data image.
        int textHeight = parameters.intValue("LineHeight");

        SpreadSheet sheet = spreadSheet;

        // The vectors are rebuilt so that repeated calls do not stack entries from an earlier
        // rendering.
        milestoneEntryVector = new Vector();
        milestoneDeadlinesVector = new Vector();
        symbolsVector = makeSymbols();
        this.filename = filename;
        boolean haveData = false;
        // The bound is inclusive because getMaxY is the last used row index.
        for (int i = 0; i <= sheet.getMaxY(); i++) {
            try {
                Cell cell = sheet.get(0, i);

                if (cell != null) {
                    String link = cell.getString();
                    // Cell text that is not a valid link throws MalformedDocumentLinkException,
                    // and the outer catch skips the row.
                    DocumentLink projectLink = new DocumentLink(link);

                    Document project = null;
                    try {
                        // Access or datastore failures are reported to the application, and only
                        // this project is skipped.
                        project = application.getDocument(projectLink);
                    } catch (AccessException ex) {
                        application.handleException(ex);
                        continue;
                    } catch (DatastoreException ex) {
                        application.handleException(ex);
                        continue;
                    }

                    // haveData becomes true once any project or subproject yields at least one
                    // milestone in the period.
                    if (fetchData(project)) {
                        haveData = true;
                    }
                    // fetchData leaves the "MeilenSteine" worksheet selected. Switching back is
                    // needed so that the next sheet.get(0, i) reads a project link rather than a
                    // milestone row.
                    sheet.selectWorksheet("default");
                }
            } catch (MalformedDocumentLinkException ex) {
                // skip...
            }
        }

        // Stored in the field because drawDiagram and putLegend read width from the object rather
        // than from a parameter.
        this.width = width;
        // use the configured height only if flagged for MTA, otherwise a square diagram
        boolean setHeight = parameters.getProperty(
                "Height",
                "UseInMTA",
                new Value("0")).booleanValue();
                
            // With the flag unset, a 600 px width also gives a 600 px height. Both axes then have
            // the same pixel length over the same time range, and the diagonal runs at 45 degrees.
            height=(setHeight)? parameters.intValue("Height"): width;
          
        // Without data, a separate ImageMaker writes a small image holding only the caption, and
        // the member canvas stays untouched.
        if (haveData) {
            drawDiagram(textHeight);
        } else {
            ImageMaker maker = new ImageMaker();
            // The fallback image is width pixels wide and three text lines tall, with the
            // caption's baseline at 2 * textHeight.
            maker.createImage(width, 3 * textHeight, filename);
            maker.setColor(Color.black);
            maker.drawString(
                    application.getCaption("Chart",
                            "NoImageData"),
                    0, 2 * textHeight);
            try {
                maker.save();
            } catch (IOException ex) {
                application.log(ex);
            }
        }

        return new File(filename);
    }

    /** Liest die Meilenstein-Daten ein und schreibt sie in einen internen
     *  Vektor.
     */

    public boolean fetchData(Document project) {
        // Returns true if this project or any subproject contributed a milestone. Along the way it
        // appends table rows and plot entries and widens startDate/endDate, then recurses
        // depth-first into subprojects.
        boolean thereIsData = false;
        ValueList milestones = project.collectionValue("Milestones");
        spreadSheet.selectWorksheet("MeilenSteine");
        generateColumnHeaders();
        // Rows are appended after the last used row, so a recursive call for a subproject
        // continues below its parent's rows.
        int spreadRow = spreadSheet.getMaxY() + 1;
        String milestoneNumber = "-";
        String milestoneName;
        String deadlineName = "-";
        String reportDate = "-";
        String milestoneDate = "-";
        Date startPeriod = null;
        Date endPeriod = null;
        // Start and End are optional bounds; either may be absent or null, which leaves the period
        // open on that side.
        if (parameters.hasValue("Start") && 
                    !parameters.getValue("Start").isNull()) {
            startPeriod = parameters.dateTimeValue("Start").getTime();
        }
        if (parameters.hasValue("End") && 
                    !parameters.getValue("End").isNull()) {
            endPeriod = parameters.dateTimeValue("End").getTime();
        }
        for (int i = 0; i < milestones.size(); i++) {
            DocumentLink milestoneLink = milestones.get(i).documentLinkValue();
            Document milestone = null;
            try {
                milestone = application.getDocument(
                        milestoneLink);
            } catch (AccessException ex) {
                application.handleException(ex);
                continue;
            } catch (DatastoreException ex) {
                application.handleException(ex);
                continue;
            }
            // The shown name is the milestone's Number when one is set, otherwise its Milestone
            // text. milestoneNumber separately feeds the table's first column.
            milestoneName = milestone.stringValue("Milestone");
            milestoneNumber = milestone.stringValue("Number");
            if (milestone.hasValue("Number") && 
                    !milestone.getValue("Number").isNull()) {
                milestoneName = milestone.stringValue("Number");
            }
            // Beschreibung an den Namen anhaengen:
            if (!milestone.getValue("Description").isNull()) {
                milestoneName += " / " + milestone.stringValue("Description");
            }                 
            DateTime msDateTime = milestone.dateTimeValue("Date");
            DateTime createdDateTime = milestone.dateTimeValue("DefinitionDate");

            // The range widens with every milestone, even those later dropped by the period
            // filter. A compare result of 1 is treated as "this date is later" and -1 as
            // "earlier".
            if (startDate == null || startDate.
                    compare(msDateTime) == 1) {
                startDate = msDateTime;
            }
            if (startDate == null || startDate.
                    compare(createdDateTime) == 1) {
                startDate = createdDateTime;
            }
            if (endDate == null || endDate.
                    compare(msDateTime) == -1) {
                endDate = msDateTime;
            }
            if (endDate == null || endDate.
                    compare(createdDateTime) == -1) {
                endDate = createdDateTime;
            }

            // The milestone's own date is tested first, with inclusive bounds. With Start on the
            // 1st and End on the 31st of a month, a date on the 31st counts, because compare gives
            // 0 and 0 < 1.
            boolean considerMilestone = false;
            if (startPeriod != null && endPeriod != null) {
                if (msDateTime.compare(
                        new DateTime(startPeriod)) > -1 && 
                    msDateTime.compare(
                        new DateTime(endPeriod)) < 1) {
                    considerMilestone = true;
                }
            } else if (startPeriod != null && 
                       endPeriod == null && 
                       msDateTime.compare(
                            new DateTime(startPeriod)) > -1) {
                considerMilestone = true;
            } else if (startPeriod == null && 
                       endPeriod != null && 
                       msDateTime.compare(
                            new DateTime(endPeriod)) < 1) {
                considerMilestone = true;
            } else if (startPeriod == null && endPeriod == null) {
                // With no bounds, every milestone counts.
                considerMilestone = true;
            }

            // Collects the DeadlineEntries of this milestone in deadline order; drawDiagram
            // connects them into one polyline.
            Vector deadlineVector = new Vector();
            ValueList deadlines = milestone.collectionValue("Deadlines");
            DocumentLink deadlineLink;
            Document deadline;
            spreadSheet.selectWorksheet("MeilenSteine");
            // A milestone whose own date lies outside the period is still shown when any
            // deadline's ReportDate or MilestoneDate falls inside it. The loop stops at the first
            // such deadline.
            for (int k = 0; k < deadlines.size(); k++) {
                deadlineLink = deadlines.get(k).documentLinkValue();

                deadline = null;
                try {
                    deadline = application.getDocument(deadlineLink);
                } catch (AccessException ex) {
                    application.handleException(ex);
                    continue;
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                    continue;
                }
                if (deadline != null) { 
                    // With both bounds set, a deadline date counts only inside the closed
                    // interval.
                    if (startPeriod != null && endPeriod != null) {
                        if (deadline.hasValue("ReportDate") && 
                                !deadline.getValue("ReportDate").isNull() && 
                                deadline.dateTimeValue("ReportDate").getTime().
                                    compareTo(startPeriod) >= 0 && 
                                deadline.dateTimeValue("ReportDate").getTime().
                                    compareTo(endPeriod) <= 0) {
                            considerMilestone = true;
                            break;
                        }
                        if (deadline.hasValue("MilestoneDate") && 
                                !deadline.getValue("MilestoneDate").isNull() && 
                                deadline.dateTimeValue("MilestoneDate").getTime().
                                    compareTo(startPeriod) >= 0 && 
                                deadline.dateTimeValue("MilestoneDate").getTime().
                                    compareTo(endPeriod) <= 0) {
                            considerMilestone = true;
                            break;
                        }
                    } else {
                        // With a single bound, a date only has to lie on the allowed side of it.
                        // With no bounds, considerMilestone is already true and neither test
                        // fires.
                        if (deadline.hasValue("ReportDate") && 
                                !deadline.getValue("ReportDate").isNull()) {
                            if (startPeriod != null && 
                                    deadline.dateTimeValue("ReportDate").getTime().
                                        compareTo(startPeriod) >= 0) {
                                considerMilestone = true;
                                break;
                            }
                            if (endPeriod != null && 
                                    deadline.dateTimeValue("ReportDate").getTime().
                                        compareTo(endPeriod) <= 0) {
                                considerMilestone = true;
                                break;
                            }
                        }
                        if (deadline.hasValue("MilestoneDate") && 
                                !deadline.getValue("MilestoneDate").isNull()) {
                            if (startPeriod != null && 
                                    deadline.dateTimeValue("MilestoneDate").getTime().
                                        compareTo(startPeriod) >= 0) {
                                considerMilestone = true;
                                break;
                            }
                            if (endPeriod != null && 
                                        deadline.dateTimeValue("MilestoneDate").getTime().
                                            compareTo(endPeriod) <= 0) {
                                considerMilestone = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (considerMilestone) {
                // DefinitionDate is stored as the creation date and becomes the X position of the
                // milestone's symbol.
                MilestoneEntry milestoneEntry = new MilestoneEntry(
                        milestoneName, msDateTime, createdDateTime);
                milestoneEntryVector.addElement(milestoneEntry);
                thereIsData = true;
            }
            // Deadlines are fetched a second time; this pass writes the table rows and builds the
            // plot data.
            if (deadlines.size() > 0 && considerMilestone) {
                for (int j = 0; j < deadlines.size(); j++) {
                    deadlineLink = deadlines.get(j).documentLinkValue();

                    deadline = null;
                    try {
                        deadline = application.getDocument(deadlineLink);
                    } catch (AccessException ex) {
                        application.handleException(ex);
                        continue;
                    } catch (DatastoreException ex) {
                        application.handleException(ex);
                        continue;
                    }
                    deadlineName = deadline.stringValue("Deadline");
                    reportDate = deadline.dateValue("ReportDate").getDateString();
                    milestoneDate = deadline.dateValue("MilestoneDate").getDateString();
                    // Only the first deadline row of a milestone carries its number; later rows
                    // get a blank, which groups them under that number.
                    if (j == 0) {
                        setFieldValue("Milestone", spreadRow, milestoneNumber);
                    } else {
                        setFieldValue("Milestone", spreadRow, " ");
                    }
                    setFieldValue("Deadline", spreadRow, deadlineName);
                    setFieldValue("ReportDate", spreadRow, reportDate);
                    setFieldValue("MilestoneDate", spreadRow, milestoneDate);
                    spreadRow++;                    
                    // Each deadline becomes one plot point at (ReportDate, MilestoneDate).
                    deadlineVector.addElement(
                            new DeadlineEntry(deadline.dateTimeValue("ReportDate"),
                             deadline.dateTimeValue("MilestoneDate")));                    
                    // Unlike milestone dates, deadline dates widen the range only for milestones
                    // that passed the filter.
                    if (startDate == null || startDate.
                            compare(deadline.dateTimeValue("ReportDate")) == 1) {
                        startDate = deadline.dateTimeValue("ReportDate");
                    }
                    if (startDate == null || startDate.
                            compare(deadline.dateTimeValue("MilestoneDate")) == 1) {
                        startDate = deadline.dateTimeValue("MilestoneDate");
                    }
                    if (endDate == null || endDate.
                            compare(deadline.dateTimeValue("ReportDate")) == -1) {
                        endDate = deadline.dateTimeValue("ReportDate");
                    }
                    if (endDate == null || endDate.
                            compare(deadline.dateTimeValue("MilestoneDate")) == -1) {
                        endDate = deadline.dateTimeValue("MilestoneDate");
                    }
                }
                // Exactly one vector is appended per considered milestone in either branch, which
                // keeps milestoneDeadlinesVector aligned with milestoneEntryVector.
                milestoneDeadlinesVector.addElement(deadlineVector);
            } else if (deadlines.size() <= 0 && considerMilestone) {
                // Without deadlines, the row shows DefinitionDate under ReportDate and the
                // milestone's Date under MilestoneDate, and the Deadline column is left unset.
                reportDate = milestone.dateValue("DefinitionDate").getDateString();
                milestoneDate = milestone.dateValue("Date").getDateString();
                setFieldValue("Milestone", spreadRow, milestoneNumber);
                setFieldValue("ReportDate", spreadRow, reportDate);
                setFieldValue("MilestoneDate", spreadRow, milestoneDate);
                spreadRow++;
                milestoneDeadlinesVector.addElement(deadlineVector);
            }
        }

        // ... and do the same for each sub project:
        Projectile projectile = application.getComponentOfType(Projectile.class);
        // get sub projects:

        Project projectUtil = new Project(project);
        // Subprojects are handled after the project's own milestones, each by a recursive call
        // that appends its own rows and entries.
        CollectionDocument subProjects = projectUtil.getSubprojects(false);

        // add subprojects:
        for (int i = 0; i < subProjects.getDocumentCount(); i++) {
            Document subProject = subProjects.getDocument(i);

            // thereIsData also becomes true when any subproject yields data.
            if (fetchData(subProject)) {
                thereIsData = true;
            }
        }

        return thereIsData;
    }

    /**
     * Creates the image for the diagram
     * */
    
    public void drawDiagram(int fontHeight) {      
        // The canvas is the plot size plus MARGIN on each axis; a 600 × 600 plot gives 710 × 710
        // px.
        imageMaker.createImage(width + MARGIN, height + MARGIN, filename);

        // Hintergrund zeichnen:
        imageMaker.setColor(Color.white);
        imageMaker.fillRect(0, 0, width + MARGIN, height + MARGIN);
        //
        // Fuellung
        Color backGround = new Color(230, 230, 230);
        int[] xGon = new int[3];
        int[] yGon = new int[3];
        int intGon = 3;
        // The X axis runs along the top at y = MIN_XY and the Y axis down the left at x = MIN_XY.
        // The shaded triangle has corners at the origin, the X axis end and the Y axis end. It
        // covers the area above the diagonal, where a planned date lies after the report date.
        xGon[0] = MIN_XY;xGon[1] = width;xGon[2] = MIN_XY;
        yGon[0] = MIN_XY;yGon[1] = MIN_XY;yGon[2] = height;
        imageMaker.setColor(backGround);
        imageMaker.fillPolygon(xGon, yGon, intGon);
        //
        // ACHSEN:
        imageMaker.setColor(Color.black);
        // X-Achse
        imageMaker.drawLine(
                MIN_XY, MIN_XY, 
                width, MIN_XY);
        // Y-Achse
        imageMaker.drawLine(
                MIN_XY, MIN_XY, 
                MIN_XY, height);
        // Diagonale
        imageMaker.drawLine(
                MIN_XY, height, 
                width, MIN_XY);

        // Doppelte Linien
        imageMaker.drawLine(
                MIN_XY, MIN_XY - 1,
                width, MIN_XY - 1);

        // Each line is drawn a second time, shifted by one pixel, to double its thickness.
        imageMaker.drawLine(
                MIN_XY - 1, MIN_XY,
                MIN_XY - 1, height);

        // The diagonal joins (startDate, startDate) at the bottom-left with (endDate, endDate) at
        // the top-right.
        imageMaker.drawLine(
                MIN_XY - 1, height,
                width, MIN_XY - 1);

        // Achsenbeschriftung
        // start date
        boolean showAxisCaptions = !parameters.hasValue("ShowAxisCaptions") || 
                            parameters.booleanValue("ShowAxisCaptions");
        //========
        if (showAxisCaptions) {
            imageMaker.setColor(Color.black);
            // The start date label sits above the top-left corner of the axes.
            imageMaker.drawString(
                    formatDDMM(startDate),
                    MIN_XY - 22,
                    MIN_XY - 15);
            // X beschriftung
            imageMaker.drawString(
                    application.getCaption("Chart", "X_AXIS") + " - >",
                    width,
                    MIN_XY - 30); 
        }

        //======
        // Monatslinien ab dem Ersten des folgenden Monats
        DateTime firstOfMonth = new DateTime(startDate.getTime());

        // The first grid line falls on the 1st of the month after startDate; a start on the 17th
        // and a start on the 1st both give the 1st of the following month.
        firstOfMonth.add(Calendar.MONTH, 1);
        firstOfMonth.set(Calendar.DAY_OF_MONTH, 1);

        // Anzeige der Jahreszahl bei einem Jahreswechsel
        int yearStart = firstOfMonth.get(Calendar.YEAR);

        // The loop stops before endDate, so no grid line is drawn at the end of the range.
        while (firstOfMonth.compare(endDate) < 0) {
            // Colorierte LinienSymbolisieren Monate
            imageMaker.setColor(Color.gray);

            // The same date is mapped onto both axes. The vertical line runs down from the X axis
            // and the horizontal line runs across from the Y axis, and both end at the same point
            // on the diagonal.
            int crossPointX = timeToPixel(firstOfMonth, width);
            int crossPointY = timeToPixel(firstOfMonth, height);
            imageMaker.drawLine(
                    crossPointX,
                    MIN_XY,
                    crossPointX,
                    (height - crossPointY + MIN_XY));

            // LinienSymbolisierenZeitwachstum
            imageMaker.drawLine(
                    MIN_XY,
                    height - crossPointY + MIN_XY,
                    crossPointX,
                    height - crossPointY + MIN_XY);

            // Doppelte X-Linien
            imageMaker.drawLine(
                    crossPointX - 1,
                    MIN_XY,
                    crossPointX - 1,
                    height - crossPointY + MIN_XY);

            // Doppelte Y-Linien
            imageMaker.drawLine(
                    MIN_XY,
                    height - crossPointY + MIN_XY - 1,
                    crossPointX,
                    height - crossPointY + MIN_XY - 1);

            // Beschriftung der Achsen
            imageMaker.setColor(Color.black);
            // Jahreswechsel?
            int yearNow = firstOfMonth.get(Calendar.YEAR);

            // yearStart starts as the first grid month's year and is updated on each pass. As a
            // result, the full year appears only on the first month of each later year.
            if (yearNow > yearStart) {
                imageMaker.drawString(
                        formatDDMMYYYY(firstOfMonth),
                        crossPointX - 15,
                        MIN_XY - 15);
            } else {
                imageMaker.drawString(
                        formatDDMM(firstOfMonth),
                        crossPointX - 15,
                        MIN_XY - 15);
            }

            yearStart = yearNow;

            // Beschriftung auf der Y Achse
            imageMaker.drawString(
                    formatDDMM(firstOfMonth),
                    0,
                    height - crossPointY + MIN_XY + 5);
            // Adding one month and then pinning day 1 keeps every step on a month start.
            firstOfMonth.add(Calendar.MONTH, 1);
            firstOfMonth.set(Calendar.DAY_OF_MONTH, 1);
        }

        // start date on the Y axis
        imageMaker.setColor(Color.black);
        // The startDate label marks the bottom of the Y axis, where startDate maps to y = height.
        imageMaker.drawString(
                formatDDMM(startDate),
                0,
                height
            );
        //========
        if (showAxisCaptions) {
            // The arrow and the Y caption sit below the axis, inside the MARGIN area.
            imageMaker.drawString("^", 0, height + 30);
            imageMaker.drawString("|", 0, height + 40);
            imageMaker.drawString(
                    application.getCaption("Chart", "Y_AXIS"),
                    0,
                    height + 60);
        }
        
        int xCoordinateMS;
        int yCoordinateMS;
        int xDLCoordinateStart;
        int yDLCoordinateStart;
        int xDLCoordinateEnd;
        int yDLCoordinateEnd;
        Vector currentDeadlineVector;
        DeadlineEntry currentDeadline;
        // The symbol for milestone i sits at (definition date, milestone date), converted to X and
        // flipped Y.
        for (int milestoneIndex = 0; milestoneIndex < milestoneEntryVector.size(); milestoneIndex++) {
            MilestoneEntry currentMilestone = ((MilestoneEntry) milestoneEntryVector.
                    elementAt(milestoneIndex));
            currentDeadlineVector = ((Vector) milestoneDeadlinesVector.
                    elementAt(milestoneIndex));
            xCoordinateMS = timeToPixel(currentMilestone.creationDate, width);
            // Y is flipped so that startDate maps to y = height and endDate to y = MIN_XY. With
            // height 600, a date midway gives 600 - 320 + 40 = 320.
            yCoordinateMS = height - timeToPixel(currentMilestone.milestoneDate, height) + MIN_XY;
            
            // hier wird das Symbol gezeichnet
            putMilestone(milestoneIndex, xCoordinateMS - ALIGN, yCoordinateMS - ALIGN);

            // The polyline starts at the milestone symbol and steps through the deadlines in
            // stored order, each point getting the same symbol.
            xDLCoordinateStart = xCoordinateMS;
            yDLCoordinateStart = yCoordinateMS;
            for (int deadlineIndex = 0; deadlineIndex < currentDeadlineVector.size()
                    ; deadlineIndex++) {
                currentDeadline = ((DeadlineEntry) currentDeadlineVector.
                        elementAt(deadlineIndex));
                xDLCoordinateEnd = timeToPixel(currentDeadline.reportDate, width);
                yDLCoordinateEnd = height - timeToPixel(currentDeadline.
                        milestoneDate, height) + MIN_XY;
                putMilestone(milestoneIndex, xDLCoordinateEnd - ALIGN, yDLCoordinateEnd - ALIGN);
                imageMaker.drawLine(xDLCoordinateStart, yDLCoordinateStart,
                        xDLCoordinateEnd, yDLCoordinateEnd);
                // The segment is drawn twice, one pixel apart vertically, for thickness.
                imageMaker.drawLine(xDLCoordinateStart, yDLCoordinateStart + 1,
                        xDLCoordinateEnd, yDLCoordinateEnd + 1);
                xDLCoordinateStart = xDLCoordinateEnd;
                yDLCoordinateStart = yDLCoordinateEnd;
            }
        }
        
        // The legend is drawn after the plot, so it overlays the plot.
        putLegend(fontHeight);

        if (filename != null) {
            try {
                imageMaker.save();
            } catch (IOException ex) {
                application.log(ex);
            }
        }
    }

    /** Draws the legend: one symbol with name and date per milestone.
     */

    void putLegend(int fontHeight) {
        // putLegend writes one line per milestone, "name: dd.mm.yyyy", with that milestone's
        // symbol in front.
        int fontSize = fontHeight;
        int fontMargin = 10;
        // The legend starts at width / 1.6, for example 375 px in a 600 px plot.
        int xStart = (int) (width / 1.6);
        // This is the row count of the worksheet selected at call time. When reached from
        // createImage, that is the "default" worksheet of project links, so each extra project
        // raises the legend by 12 px.
        int size = spreadSheet.getMaxY();
        // For example, height 600 and getMaxY 2 give yStart = 600 - 74 = 526.
        int yStart = (height - (50 + size * 12));
        imageMaker.setColor(Color.black);
        imageMaker.drawString(application.
                            getCaption("Chart", "MILESTONE_DATES"),
                            xStart,
                            yStart - 35);
        MilestoneEntry currentMilestone;
        for (int milestoneIndex = 0; milestoneIndex < milestoneEntryVector.size(); milestoneIndex++) {
            currentMilestone = ((MilestoneEntry) milestoneEntryVector.
                    elementAt(milestoneIndex));
            String name = currentMilestone.milestoneName;
            DateTime date = currentMilestone.milestoneDate;
            String formDate = formatDDMMYYYY(date);
            // Rows are fontSize + 10 apart, for example 22 px for a 12 px line height.
            int yNow = yStart + (fontSize + fontMargin) * milestoneIndex;
            // Symbol vor dem Legendeneintrag
            putMilestone(milestoneIndex, xStart, yNow - fontMargin);
            // Symbol + legend
            imageMaker.drawString(name + ": " + formDate, xStart + 20, yNow);
        }
    }

    /** Zeichnet ein Symbol mit der Nummer i an angegebener Stelle.
     *  Das Symbol wird reihum aus der Symbol-Liste gewaehlt.
     */

    void putMilestone(int index, int xCoordiante,
            int yCoordiante) {
        // Each symbol uses three vector slots, so symbol k starts at slot k * 3, with its corner
        // count at +2. index % 6 cycles through the six shapes; index 7, for example, uses slots
        // 3, 4 and 5, the rhombus.
        int nPoints = ((Integer) symbolsVector.elementAt(index % 6 * 3 + 2)).
                intValue();
        int[] xArr = new int[nPoints];
        int[] yArr = new int[nPoints];
        Integer xIntegerArr[] = ((Integer[]) symbolsVector.
                elementAt(index % 6 * 3));
        Integer yIntegerArr[] = ((Integer[]) symbolsVector.
                elementAt((index % 6 * 3) + 1));
        for (int j = 0; j < nPoints; j++) {
            // Offsets inside the 0..10 box are shifted to the given top-left corner.
            xArr[j] = xIntegerArr[j].intValue() + xCoordiante;
            yArr[j] = yIntegerArr[j].intValue() + yCoordiante;
        }

        // The colour is requested with the full index, not index % 6.
        imageMaker.setColor(NiceColors.getColor(index));
        imageMaker.fillPolygon(xArr, yArr, nPoints);
    }
 /** Berechnet die Pixel-Koordinate, die dem Parameter Datum auf der Achse mit
     *   der gegebenen Länge entspricht.
     */

    protected int timeToPixel(DateTime date, int position) {
        // Maps a date linearly from startDate..endDate onto MIN_XY..position, where position is
        // the axis end pixel. A 30-day range with position 340 and a date 15 days in gives 40 +
        // 300 * 15 / 30 = 190.
        long totalTimeSpan = endDate.getTime().getTime()
                - startDate.getTime().getTime();
        long dateTimeSpan = date.getTime().getTime()
                - startDate.getTime().getTime();
        double pixelPerMSec = 0.0;
        // When all dates are equal, the scale stays 0 and every date maps to MIN_XY, avoiding a
        // division by zero.
        if (totalTimeSpan != 0) {
            pixelPerMSec = (double) (position - MIN_XY) / totalTimeSpan;
        }
        // The product is passed through Value.round with 0 places before the int cast.
        return MIN_XY + (int) Value.round(pixelPerMSec * dateTimeSpan, 0);
    }

    /** Bestimmt eine Schrift, deren Hoehe hoechstens der angegebenen Hoehe entspricht.
     */

    protected FontMetrics createFontForHeight(int fontHeight) {
        // The font family comes from the system property DefaultGraphicsFont, falling back to
        // "Dialog".
        String fontName = System.
                getProperty("DefaultGraphicsFont");
        if (fontName == null) {
            fontName = "Dialog";
        }
        Font font = new Font(fontName, Font.PLAIN, fontHeight);
        int size = fontHeight;
        boolean found = false;

        // The point size shrinks by one until the toolkit's metrics height fits within fontHeight.
        // Sizes fontHeight down to 1 are tried, and null is returned if none fits.
        while (size > 0) {
            FontMetrics fontMetrics = Toolkit.getDefaultToolkit().
                    getFontMetrics(font);
            if (fontMetrics.getHeight() <= fontHeight) {          
                return fontMetrics;
            }
            size--;
            font = new Font(font.getName(), Font.PLAIN, size);
        }
        return null;
    }

    /** Liefert eine Liste von Symbol-Definitionen
     * Jedes Symbol belegt drei aufeinanderfolgende Eintraege:
     * x werte
     * Y Werte
     * Anzahl der Ecken
     */

    protected Vector makeSymbols() {
        // Defines six shapes, each inside a 10 × 10 px box with its top-left corner at (0,0): a
        // square, a rhombus and four triangles.
        Vector symbols = new Vector();
        Integer[] xWerte = new Integer[4];
        Integer[] yWerte = new Integer[4];
        // The same count object of 4 serves the square and the rhombus; the triangles get a new
        // count of 3.
        Integer nPoints = new Integer(4);
        xWerte[0] = new Integer(0);
        xWerte[1] = new Integer(10);
        xWerte[2] = new Integer(10);
        xWerte[3] = new Integer(0);
        yWerte[0] = new Integer(0);
        yWerte[1] = new Integer(0);
        yWerte[2] = new Integer(10);
        yWerte[3] = new Integer(10);
        symbols.addElement(xWerte);
        symbols.addElement(yWerte);
        symbols.addElement(nPoints);
        // 1. Rhombus
        xWerte = new Integer[4];
        yWerte = new Integer[4];
        xWerte[0] = new Integer(5);
        xWerte[1] = new Integer(10);
        xWerte[2] = new Integer(5);
        xWerte[3] = new Integer(0);
        yWerte[0] = new Integer(0);
        yWerte[1] = new Integer(5);
        yWerte[2] = new Integer(10);
        yWerte[3] = new Integer(5);
        symbols.addElement(xWerte);
        symbols.addElement(yWerte);
        symbols.addElement(nPoints);
        // 2. Dreieck unten
        xWerte = new Integer[3];
        yWerte = new Integer[3];
        nPoints = new Integer(3);
        xWerte[0] = new Integer(5);
        xWerte[1] = new Integer(10);
        xWerte[2] = new Integer(0);
        yWerte[0] = new Integer(0);
        yWerte[1] = new Integer(10);
        yWerte[2] = new Integer(10);
        symbols.addElement(xWerte);
        symbols.addElement(yWerte);
        symbols.addElement(nPoints);
        // 3. Dreieck oben
        xWerte = new Integer[3];
        yWerte = new Integer[3];
        xWerte[0] = new Integer(0);
        xWerte[1] = new Integer(10);
        xWerte[2] = new Integer(5);
        yWerte[0] = new Integer(0);
        yWerte[1] = new Integer(0);
        yWerte[2] = new Integer(10);
        symbols.addElement(xWerte);
        symbols.addElement(yWerte);
        symbols.addElement(nPoints);
        // 4. Dreieck links
        xWerte = new Integer[3];
        yWerte = new Integer[3];
        xWerte[0] = new Integer(0);
        xWerte[1] = new Integer(10);
        xWerte[2] = new Integer(10);
        yWerte[0] = new Integer(5);
        yWerte[1] = new Integer(0);
        yWerte[2] = new Integer(10);
        symbols.addElement(xWerte);
        symbols.addElement(yWerte);
        symbols.addElement(nPoints);
        // 5. Dreieck rechts
        xWerte = new Integer[3];
        yWerte = new Integer[3];
        xWerte[0] = new Integer(0);
        xWerte[1] = new Integer(10);
        xWerte[2] = new Integer(0);
        yWerte[0] = new Integer(0);
        yWerte[1] = new Integer(5);
        yWerte[2] = new Integer(10);
        symbols.addElement(xWerte);
        symbols.addElement(yWerte);
        symbols.addElement(nPoints);
        // Ende
        return symbols;
    }

    /** Formatiert ein Datum in Form xx.xx.
     * (z.B. 25.04.).
     */

    protected String formatDDMM(DateTime date) {
        String result = "";
        // Calendar.MONTH is zero-based, hence month + 1. Day 5 with month index 3 gives "05.04.".
        int day = date.get(Calendar.DAY_OF_MONTH);
        int month = date.get(Calendar.MONTH);
        result = StringUtils.writeDigits(day, 2) + '.'
                + StringUtils.writeDigits(month + 1, 2) + '.';
        return result;
    }

    /** Formatiert ein Datum in Form xx.xx.xxxx.
     */

    protected String formatDDMMYYYY(DateTime date) {
        String result = "";
        // Works like formatDDMM with a four-digit year appended; it is used for legend entries and
        // year-change labels.
        int day = date.get(Calendar.DAY_OF_MONTH);
        int month = date.get(Calendar.MONTH);
        int year = date.get(Calendar.YEAR);
        result = StringUtils.writeDigits(day, 2) + '.'
                + StringUtils.writeDigits(month + 1, 2) + '.'
                + StringUtils.writeDigits(year, 4);
        return result;
    }

    /**
     * Holds one plotted milestone: the name for the legend, milestoneDate for the Y position and
     * creationDate (the DefinitionDate) for the X position.
     */
    class MilestoneEntry {

        public String milestoneName;
        public DateTime milestoneDate;
        public DateTime creationDate;

        MilestoneEntry(String msName, DateTime msDate, 
                            DateTime crDate) {
            milestoneName = msName;
            milestoneDate = msDate;
            creationDate = crDate;
        }
    }

      /** Diese Klasse dient der internen Speicherung von Daten, die für die
       * Generierung des Charts entnommen werden.
     * One milestone can have several deadlines
     */

    class DeadlineEntry {

        /**
         * The report date gives a deadline point's X position, and the milestone date gives its Y
         * position.
         */
        public DateTime reportDate;
        public DateTime milestoneDate;

        DeadlineEntry(DateTime rpDate, DateTime msDate) {
            reportDate = rpDate;
            milestoneDate = msDate;
        }
    }
    /**
     * Makes this class available in the ChartRegistry under "ProjectChart" and "PerformMTAChart".
     */
    @Override
    public void registerChart() {
        ChartRegistry.registerChart(
            "ProjectChart", 
            "PerformMTAChart",
            this.getClass());
    }      
}
