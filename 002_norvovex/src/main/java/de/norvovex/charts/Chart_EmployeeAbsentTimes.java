/*
 * Draws one image of employees' absences and of days off across a date range. evaluate takes its
 * data from a ChartInputDataFilter and fixes the range in begin and end. For each active employee,
 * addToSheet scans the range day by day. Absent working times become text markers ("U", "HU",
 * "SA", "HSA") in absentDays. Holidays, half holidays, weekends and days with no expected work
 * become caption cells in a worksheet named after the employee, and each caption is registered in
 * colors. format then calls createImage, which reads all of that shared state: sorted worksheet
 * names become legend lines, cells become coloured day bars, absences become texts, and colors
 * becomes the legend. createImage reads parameters, so evaluate must run first.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.ImageMaker;
import com.cyteto.v20.chart.ImageOnlyChart;
import com.cyteto.v20.chart.NiceColors;
import com.cyteto.v20.chart.TimeLegend;
import com.cyteto.v20.chart.TimeLines;
import com.cyteto.v20.chart.TimeScale;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * As an ImageOnlyChart, its output is a title, one generated image file and the default parameter
 * info.
 */
public class Chart_EmployeeAbsentTimes
    extends AbstractProjectileChart
    implements ImageOnlyChart {


    /**
     * Category captions in first-seen order. A caption's position here is the index passed to
     * NiceColors.getColor, so a bar in createImage and its swatch in drawLegend get the same
     * colour.
     */
    protected Vector                 colors;
    /**
     * One document per absent working time, holding xdate, dayFormat and the employee link under
     * employeeName. Filled by addToSheet and drawn as texts by createImage.
     */
    protected Vector                 absentDays;
    /**
     * Kept from evaluate because createImage reads Width, LineHeight and the image file name from
     * it.
     */
    protected Document               parameters;
    /**
     * Links of employees that received a worksheet, in the order addToSheet reached them.
     * createImage walks it to fill the representative column.
     */
    protected ValueList              sortedEmployees;
    /**
     * Maps an employee link to the caption used as that employee's worksheet name. This links
     * absentDays and sortedEmployees to the lines recorded in linesByName.
     */
    protected Map                    employeeCaptions;
    /**
     * Range of the chart. addToSheet walks it day by day, and createImage uses it for the time
     * axis.
     */
    protected DateTime               begin,
        end;


    /**
     * Leaves every field null; only the application constructor creates the collections that
     * evaluate fills.
     */
    public Chart_EmployeeAbsentTimes() {

    }

    public Chart_EmployeeAbsentTimes(Application application) {

        super(application,
            "Chart_EmployeeAbsentTimes");

        colors = new Vector();
        absentDays = new Vector();

        sortedEmployees = new ValueListImpl(application);

        employeeCaptions = new HashMap();
    } // constructor

    /**
     * Stores the parameters, fixes begin and end, and passes each active employee to addToSheet.
     * Returns true once the loop has finished.
     */
    public boolean evaluate(Document parameters,
                            ChartResult result) {

        this.parameters = parameters;

        // Source data is read from the returned map under the key "Employee".
        ChartInputDataFilter filter = new ChartInputDataFilter
            (application,
                new ProducingChartFilter(application),
                Fullname.fullname("./config/charts/ProducingChart.xml"));

        Map data = filter.getSourceData(parameters);

        // Clears the legend categories so that colour indices start at 0 for this evaluation.
        colors.removeAllElements();

        // begin and end are the DateTime objects from parameters, changed in place. After moving
        // back one day, the day before Start is day 0, stored in worksheet columns 0 and 1.
        // Example: Start on the 10th gives day 0 = the 9th and the 10th in columns 2 and 3.
        begin = parameters.dateTimeValue("Start");
        begin.setMidnight(false);
        begin.add(java.util.Calendar.DAY_OF_MONTH,
            -1); // einen Tag frueher beginnen

        end = parameters.dateTimeValue("End");
        end.setMidnight(true);
        // With no Employee collection the loop sees an empty one, so no worksheet is created and
        // only the headers and legend are drawn.
        CollectionDocument employees = (CollectionDocument)data.get("Employee");
        if (employees == null) {

            employees = new CollectionDocumentImpl(application);

        }
        for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++) {

            Document employeeDoc = employees.getDocument(employeeIndex);
            // Inactive employees are skipped even if they have absences in the range.
            if (employeeDoc.booleanValue("Active")) {

                DocumentLink employee = employees.getDocumentLink(employeeIndex);
                addToSheet(employee,
                    begin,
                    end);
            }
        } // for

        return true;
    } // evaluate

    protected int getColor(String name) {

        for (int i = 0; i < colors.size(); i++) {

            if (((String)colors.elementAt(i)).equals(name)) {

                return i;
            }
        } // for

        colors.addElement(name);
        return colors.size() - 1;
    } // getColor


    class Helper {

        public boolean  lastDay;
        public DateTime date;


        public Helper(boolean lastDay,
                      DateTime date) {

            this.date = date;
            this.lastDay = lastDay;
        }

    }

    /**
     * Reads the employee and queries that employee's non-preliminary working times in the range,
     * grouped by day. It creates a worksheet only if there are entries or a holiday in the span.
     * It then visits every day from begin to end inclusive (the do-while runs at least once). Each
     * day is handled by exactly one branch: absences with working times, otherwise a full holiday,
     * half holiday, weekend or zero-hour day. Returns null when nothing was found.
     */
    protected DocumentLink addToSheet(DocumentLink employeeLink,
                                      DateTime begin,
                                      DateTime end) {

        boolean hasEntries = false;
        Document employee = null;
        // Access control is off only for reading the employee document; it is switched back on
        // before the link is used in the query and for captions.
        employeeLink.setAccessControl(false);
        try {

            employee = application.getDocument(employeeLink);

        } catch (AccessException ex) {

            // If the employee cannot be read, the error is handled and the link is returned
            // without creating a worksheet.
            application.handleException(ex);
            return employeeLink;

        } catch (DataNotFoundException ex) {

            application.handleException(ex);
            return employeeLink;
        }
        employeeLink.setAccessControl(true);

        // The Filiale value selects the calendar, and its filiale is what isHoliday receives for
        // every day.
        String filiale = employee.stringValue("Filiale");
        Calendar calendar = projectile.getCalendar(filiale);

        // get all working times for this employee
        Query q = new Query();
        // The query runs without access control. It matches WorkingTime documents of this employee
        // whose Date is bounded by begin and end through the two Date expressions.
        q.setAccessControl(false);
        q.setDocumentType("WorkingTime");
        q.addQueryExpression(new QueryExpression("Employee",
            (byte) 0,
            new Value(employeeLink)));
        q.addQueryExpression(new QueryExpression("Date",
            (byte) 5,
            new Value(begin)));
        q.addQueryExpression(new QueryExpression("Date",
            (byte) 3,
            new Value(end)));

        // fuer diesen Test sind alle vorlaeufigen Anwesenheiten egal, auch die zukuenftigen
        List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
        // Adds one "Presence !=" expression per preliminary type. Preliminary entries therefore
        // neither set hasEntries nor show up as absences.
        for (Iterator iterator = preliminaryAbsences.iterator(); iterator.hasNext(); ) {

            WorkingTimeType type = (WorkingTimeType)iterator.next();
            q.add(Query.exp("Presence",
                "!=",
                new Value(type.toString())));

        } // for

        CollectionDocument allWorkingTimes = application.performQuery(q);

        // Either a found working time or a holiday in the span is enough to give the employee a
        // worksheet. Without both, null is returned.
        if (allWorkingTimes.getDocumentCount() > 0) {

            hasEntries = true;
        }

        // group working times by day
        Hashtable allWorkingTimesSorted = sortDocuments(allWorkingTimes);

        // does holiday exist in given range?
        if (holidayInTimeSpan(begin,
            end,
            filiale,
            employee)) {

            hasEntries = true;
        } // if

        if (hasEntries) {

            // The caption becomes the worksheet name, so all spreadSheet.set calls below write
            // into this sheet. Employees with equal captions would share one sheet.
            String employeeCaption = application.getCaption(employeeLink,
                false);
            spreadSheet.selectWorksheet(employeeCaption);
            employeeCaptions.put(employeeLink,
                employeeCaption);
            sortedEmployees.add(new Value(employeeLink));

            // actual stays null until the first pass, which copies begin. day counts the days
            // walked and selects the column pair 2*day and 2*day+1.
            DateTime actual = null;

            int day = 0;
            Document actualJob = null;
            double remainingTime = 0.0;
            DocumentLink stopped = null;
            boolean allPlanned = false;

            // for holiday
            EmployeeContractCache contractsCache = EmployeeContractCache.getEmployeeContractsCache(application.currentTransaction());
            // Both caches are created once per employee and reused by isHoliday on every day of
            // the loop.
            SortedMap projectsCache = new TreeMap();

            // per day
            do {

                if (actual != null) {

                    actual.add(java.util.Calendar.DAY_OF_MONTH,
                        1);
                    day++;
                } else {

                    // A copy is taken because actual is advanced in place, and createImage still
                    // needs begin unchanged.
                    actual = new DateTime(begin);
                }
                // Looks up the day's bucket by date string; a day with no entries gets an empty
                // collection.
                CollectionDocument selectedWorkingTimes = getAllEntries(actual,
                    allWorkingTimesSorted);

                // Reset each day. Only one branch runs per day and each writes at most one row, so
                // every cell lands in row 0.
                int row = 0;

                // The branches below treat 2 as a full holiday (8.0 hours) and 1 as a half holiday
                // (4.0 hours). Any other value falls through to the weekend check.
                byte holidayType = projectile.isHoliday(calendar.getFiliale(),
                    employee,
                    new PureDate(actual),
                    contractsCache,
                    projectsCache);

                // This branch wins over all others: a day with any non-preliminary working time is
                // never marked as holiday, weekend or no-working day, even if every entry is a
                // presence.
                if (selectedWorkingTimes.getDocumentCount() > 0) { // wenn anwesenheit vorhanden...

                    for (int i = 0; i < selectedWorkingTimes.getDocumentCount(); i++) {

                        Document work = selectedWorkingTimes.getDocument(i);
                        // Stays empty when Duration is negative, yet such an entry is still stored
                        // as an absence, with empty text.
                        String dayFormat = "";

                        double workingDuration = work.doubleValue("Duration");
                        Document absentDay = new DocumentImpl(application);

                        // Present and planned-present entries produce no marker.
                        if (work.stringValue("Presence").equals(WorkingTimeType.PRESENT.toString())
                            || work.stringValue("Presence").equals(WorkingTimeType.PRESENT_PLANNED.toString())) {

                            // anwesend, nichts zu tun
                        } else {

                            // abwesend! variieren zwischen ganztaegig und halbtaegig
                            if (workingDuration >= 0) {

                                // Up to 4 hours counts as a half day. Example: Duration 4 gives
                                // "HU" for Presence "Holyday", otherwise "HSA". Duration 4.5 gives
                                // "U" or "SA".
                                if (workingDuration <= 4) {

                                    if (work.stringValue("Presence").equals("Holyday")) {

                                        dayFormat = "HU";

                                    } else {

                                        dayFormat = "HSA";
                                    }

                                } else {

                                    if (work.stringValue("Presence").equals("Holyday")) {

                                        // ganztaegiger Urlaub
                                        dayFormat = "U";

                                    } else {

                                        // ganztaegige SA
                                        dayFormat = "SA";
                                    }
                                }
                            } // if

                            // If a DuplicateValueException occurs, it is handled and the partly
                            // filled document is still added below.
                            try {

                                absentDay.addValue("xdate",
                                    new Value(actual),
                                    true);
                                absentDay.addValue("dayFormat",
                                    new Value(dayFormat),
                                    false); // darstellung Abwesenheit
                                // The stored value is the employee link; createImage reads it with
                                // documentLinkValue and maps it to a line through
                                // employeeCaptions.
                                absentDay.addValue("employeeName",
                                    work.getValue("Employee"),
                                    false); // Mitarbeitername fuer Offset in Image

                            } catch (DuplicateValueException ex) {

                                application.handleException(ex);
                            } // catch

                            // One entry per absent working time, so two absences on the same day
                            // put two texts at the same position.
                            absentDays.add(absentDay);
                        } // else

                    } // for

                } else if (holidayType == 2) {

                    // Called only to register the caption, giving it a colour index and a legend
                    // entry; the return value is not needed here.
                    getColor(application.getCaption("Chart",
                        "Holiday and Weekend"));
                    // Column 2*day holds the caption and 2*day+1 the hours. Example: day 3 writes
                    // columns 6 and 7. createImage reads only the even caption columns.
                    spreadSheet.set(2 * day,
                        row,
                        new Cell(application.getCaption("Chart",
                            "Holiday and Weekend")));
                    spreadSheet.set(2 * day + 1,
                        row,
                        new Cell(8.0)); // komplett
                    row++;

                } else if (holidayType == 1) {

                    // Half holidays get their own caption, so they get their own colour.
                    getColor(application.getCaption("Chart",
                        "Half Holiday"));
                    spreadSheet.set(2 * day,
                        row,
                        new Cell(application.getCaption("Chart",
                            "Half Holiday")));
                    spreadSheet.set(2 * day + 1,
                        row,
                        new Cell(4.0)); // halb
                    row++;

                } else if (actual.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY ||
                    actual.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SATURDAY) {

                    // weekend!
                    getColor(application.getCaption("Chart",
                        "Holiday and Weekend"));
                    // Weekend days are only reached when there is no working time and no holiday,
                    // and they share the full-holiday caption and colour.
                    spreadSheet.set(2 * day,
                        row,
                        new Cell(application.getCaption("Chart",
                            "Holiday and Weekend")));
                    spreadSheet.set(2 * day + 1,
                        row,
                        new Cell(8.0)); // komplett
                    row++;


                } else {

                    // check wevher der Mitarbeiter ueberhaupt arbeiten soll

                    try {

                        // Reached only on a weekday with no entries and no holiday. Only an
                        // expected working time of exactly 0.0 marks the day; any other weekday
                        // writes nothing.
                        if (new Employee(employee).getEstimatedWorkingTime(actual)
                            == 0.0) {

                            // hier ist weder Urlaub noch Wochenende noch Feiertag
                            // dennoch hat er Kalenderbereich Null Arbeit

                            getColor(application.getCaption("Chart",
                                "NoWorkingDay"));
                            spreadSheet.set(2 * day,
                                row,
                                new Cell(application.getCaption("Chart",
                                    "NoWorkingDay")));
                            spreadSheet.set(2 * day + 1,
                                row,
                                new Cell(8.0)); // komplett
                            row++;

                        } // if
                    } catch (DatastoreException ex) {

                        // On a datastore error the day stays empty and the loop goes on with the
                        // next day.
                        application.handleException(ex);
                    } // catch

                } // else

            }
            while (actual.compare(end) <= 0);

            return stopped;

        } else {

            // Employees without entries or holidays get no worksheet and never appear in the
            // image.
            return null;
        }

    } // addToSheet

    /**
     * Buckets documents by the date string of their Date value. Entries yielding the same string
     * share one collection. Example: two entries on one date give a single bucket of two
     * documents.
     */
    protected Hashtable sortDocuments(CollectionDocument allDocuments) {

        Hashtable sorted = new Hashtable();

        for (int i = 0; i < allDocuments.getDocumentCount(); i++) {

            Document actual = allDocuments.getDocument(i);
            DateTime date = actual.dateTimeValue("Date");

            CollectionDocument entriesForDay = (CollectionDocument)sorted.get(date.getDateString());

            if (entriesForDay == null) {

                // A bucket is created only when its first document arrives.
                entriesForDay = new CollectionDocumentImpl(application,
                    "");
                sorted.put(date.getDateString(),
                    entriesForDay);
            } // if

            entriesForDay.addDocument(actual);

        } // for

        return sorted;

    } // sortDocuments

    /**
     * Never returns null, so addToSheet can call getDocumentCount directly on the result.
     */
    protected CollectionDocument getAllEntries(DateTime day,
                                               Hashtable all) {

        CollectionDocument retV = (CollectionDocument)all.get(day.getDateString());

        if (retV == null) {

            return new CollectionDocumentImpl(application,
                "");

        } else {

            return retV;
        }
    } // getAllEntries

    /**
     * Relies on evaluate having set parameters, begin and end.
     */
    public void format(DocumentWriter output) {

        // first the text
        Text title = new Text(getTitle());
        title.setBold(true);
        output.add(title);
        output.add(new DocumentWriter.Space());

        // then the image

        String filename = ChartUtils.getDefaultImageFileName(parameters);
        // The image file is written before the Image element referring to the same file name is
        // added.
        setImage(createImage(filename));
        output.add(new Image(filename));

        ChartUtils.addDefaultParameterInfo(this,
            output);
    } // format


    /**
     * Sizes the image from the worksheets and the legend, then draws the employee and
     * representative columns, the time scale, cell bars, absence texts and legend. Height = 4
     * lines of scale + (lineCount + 7 per colour + 1) lines. Example: 3 sheets with maxY 0 give
     * lineCount 4. With LineHeight 20 and 2 colours, the height is 80 + (4 + 14 + 1) * 20 = 460.
     */
    public File createImage(String filename) {

        int width = parameters.intValue("Width");
        int textHeight = parameters.intValue("LineHeight");

        ImageMaker imageMaker = new ImageMaker();

        int lineCount = 0;

        // make sure entries are sorted correctly
        ValueList sortedList = new ValueListImpl(application);
        // The "default" worksheet never holds employee data, so it is left out.
        for (int i = 0; i < spreadSheet.getWorksheetCount(); i++) {

            String name = spreadSheet.getWorksheetName(i);
            if (!name.equals("default")) {

                sortedList.add(new Value(name));
            } // if

        } // for

        // Lines follow the application's Sorting comparator, not the order of evaluation.
        // Representatives and absences find their lines through linesByName.
        Sorting sorting = new Sorting(application);
        sortedList.sort(sorting.getComparator(application));

        for (int i = 0; i < sortedList.size(); i++) {

            String name = sortedList.get(i).stringValue();

            spreadSheet.selectWorksheet(name);
            spreadSheet.setWorksheetProperty("BORDER",
                "1");
            // Each sheet takes maxY + 1 lines, matching the rows walked in the drawing loop below.
            lineCount += (spreadSheet
                .getMaxY() +
                1);
        } // for

        // One extra line for the "Employee" header.
        lineCount++; // title

        // Without a prior evaluate, begin and end default to the current time.
        if (begin == null) {

            begin = application.now();
        }
        if (end == null) {

            end = application.now();
        } else {

            // Extends the axis by one day, so the bar of the last day, which ends at date + 1,
            // fits on the scale.
            end.add(java.util.Calendar.DAY_OF_YEAR,
                1);
        }

        int timeScaleHeight = 4 * textHeight;

        imageMaker.createImage(width,
            timeScaleHeight + (lineCount +
                7 *
                colors
                    .size()
                +
                1) * textHeight,
            filename);

        Time morning,
            evening;

        // The employee column starts at x 0 directly below the time scale and spans lineCount
        // lines.
        TimeLegend employeeList = new TimeLegend(imageMaker,
            0,
            timeScaleHeight,
            lineCount * textHeight);
        int lineCount2 = 0;

        Map linesByName = new HashMap();
        for (int i = 0; i < sortedList.size(); i++) {

            String name = sortedList.get(i).stringValue();
            if (!name.equals("default")) {

                spreadSheet.selectWorksheet(name);

                // The header line is added only once, before the first sheet.
                if (i == 0) {
                    lineCount2++;

                    String valueString = application.getCaption("Document",
                        "Employee");
                    employeeList.add(lineCount2,
                        valueString,
                        -1,
                        1);
                } // if

                lineCount2++;

                employeeList.add(lineCount2,
                    name,
                    -1,
                    0);
                // Remembers the name line of each sheet, so representatives and absence texts can
                // be placed on it.
                linesByName.put(name,
                    new Integer(lineCount2));

                // Blank lines for rows after row 0 keep the numbering in step with the bar loop
                // below.
                for (int j = 1; j <= spreadSheet.getMaxY(); j++) {

                    lineCount2++;
                    employeeList.add(lineCount2,
                        "",
                        -1,
                        0);
                }
            } // if
        }

        // The employee column's width decides where the representative column starts.
        int employeeListWidth = employeeList.calculateWidth();

        TimeLegend representativeList = new TimeLegend(imageMaker,
            employeeListWidth,
            timeScaleHeight,
            lineCount * textHeight);

        for (int empIndex = 0; empIndex < sortedEmployees.size(); empIndex++) {

            if (empIndex == 0) {

                String valueString = application.getCaption("Document",
                    "Representative");
                representativeList.add(1,
                    valueString,
                    -1,
                    1);
            } // if

            DocumentLink empLink = sortedEmployees.get(empIndex).documentLinkValue();

            // The employee is read without access control. Read errors are only logged and leave
            // the caption as a single blank.
            empLink.setAccessControl(false);
            Document employeeDoc = null;
            try {

                employeeDoc = application.getDocument(empLink);

            } catch (AccessException ex) {

                application.log(ex);

            } catch (DatastoreException ex) {

                application.log(ex);

            } // catch

            String representativeCaption = " ";
            if (employeeDoc != null) {

                // A caption is taken only if the value exists and is not null; the representative
                // link is also read without access control.
                if (employeeDoc.hasValue("Representative") && !employeeDoc.getValue("Representative").isNull()) {

                    DocumentLink repLink = employeeDoc.documentLinkValue("Representative");
                    repLink.setAccessControl(false);

                    representativeCaption = application.getCaption(repLink,
                        false);
                } // if
            } // if

            // Stays empty for a link without a recorded caption, so the lookup below normally
            // finds no line and nothing is added.
            String employeeSheetName = "";
            if (employeeCaptions.containsKey(empLink)) {

                employeeSheetName = (String)employeeCaptions.get(empLink);

            } // if

            // jetzt in linesByName gucken ob mitarbeiter ueberhaupt figuriert

            if (linesByName.containsKey(employeeSheetName)) {

                int line = ((Integer)linesByName.get(employeeSheetName)).intValue();
                representativeList.add(line,
                    representativeCaption,
                    -1,
                    0);
            }
        } // for

        int representativeListWidth = representativeList.calculateWidth();

        // 9:00 and 17:00 are passed to both the scale and the data lines.
        morning = new Time(9,
            0);
        evening = new Time(17,
            0);

        // The scale covers begin to end and spans from the right edge of both legend columns to
        // the full image width.
        TimeScale timeScale = new TimeScale(application,
            // zu zeigender Zeitraum
            imageMaker,
            begin,
            end,

            // Bereich der Timescale
            employeeListWidth + representativeListWidth,
            -1,
            width -
                employeeListWidth
                - representativeListWidth,
            timeScaleHeight,
            morning,
            evening);

        // The data area lies below the scale, over the same horizontal range, and is lineCount
        // lines high.
        TimeLines dataLines = new TimeLines(imageMaker,
            begin,
            end,
            employeeListWidth + representativeListWidth,
            timeScaleHeight,
            width - employeeListWidth
                - representativeListWidth,
            lineCount * textHeight,
            false,
            morning,
            evening);
        // A red marker shows the current local time.
        dataLines.addMarkerLine(application.getLocalTime().now(),
            Color.RED);

        // Each absence text is placed on its employee's name line at xdate. It is skipped if the
        // employee has no line.
        for (int absentDaysIndex = 0; absentDaysIndex < absentDays.size(); absentDaysIndex++) {

            Document absentDay = (Document)absentDays.get(absentDaysIndex);
            DateTime xdate = absentDay.getValue("xdate").dateTimeValue();
            String dayFormat = absentDay.getValue("dayFormat").stringValue();
            DocumentLink empLink = absentDay.documentLinkValue("employeeName");

            String employeeSheetName = "";
            if (employeeCaptions.containsKey(empLink)) {

                employeeSheetName = (String)employeeCaptions.get(empLink);
            }

            // jetzt in linesByName gucken ob mitarbeiter ueberhaupt figuriert
            if (linesByName.containsKey(employeeSheetName)) {

                int line = ((Integer)linesByName.get(employeeSheetName)).intValue();
                dataLines.add(new TimeLines.Text(null,
                    line,
                    xdate,
                    Color.black,
                    dayFormat));
            }
        } // for

        int line = 1;
        for (int i = 0; i < sortedList.size(); i++) {

            String name = sortedList.get(i).stringValue();

            spreadSheet.selectWorksheet(name);

            for (int y = 0; y <= spreadSheet.getMaxY(); y++) {

                line++;

                // Each row restarts at begin, as column pair 0 is the day before Start.
                DateTime date = new DateTime(begin);

                // bei Namen beginnen
                dataLines.add(new TimeLines.Symbol(null,
                    line,
                    date,
                    0,
                    0));

                // x walks the even caption columns, and column x is day x/2. Example: x = 4
                // advances date twice to begin + 2 days.
                for (int x = 0; x <= spreadSheet.getMaxX(); x += 2) {

                    if (x != 0) {

                        date.add(java.util.Calendar.DAY_OF_MONTH,
                            1);
                    }
                    // Each bar spans one whole day, from date to date2.
                    DateTime date2 = new DateTime(date); // NICHT direkt date aendern!!!!!!!!!
                    date2.add(java.util.Calendar.DAY_OF_MONTH,
                        1);

                    Cell cell = spreadSheet
                        .get(x,
                            y);
                    if (cell != null) {

                        // The caption is mapped to its colour index, the same index its legend
                        // swatch uses.
                        Color color = NiceColors.getColor(getColor(cell
                            .getString()));
                        // A copy is stored because date is advanced on the next pass.
                        dataLines.add(new TimeLines.Line(null,
                            line,
                            new DateTime(date),
                            date2,
                            color,
                            0,
                            color));
                    }
                } // for
            } // for
        } // for

        // The data is drawn first, then both legend columns, then the colour legend below the data
        // area.
        dataLines.draw();
        employeeList.draw();
        representativeList.draw();

        drawLegend(imageMaker,
            employeeListWidth,
            timeScaleHeight + lineCount * textHeight,
            textHeight);

        try {

            // Save errors are only logged; the File is returned either way.
            imageMaker.save();

        } catch (IOException ex) {

            application.log(ex);

        } // catch

        return new File(filename);
    } // createImage

    /**
     * Lists each category 2 text lines apart, then the four absence abbreviations 1 line apart.
     * Example: y 500, textHeight 20 and 2 colours put the categories at 540 and 580, and "U",
     * "HU", "SA", "HSA" at 620, 640, 660 and 680.
     */
    protected void drawLegend(ImageMaker imageMaker,
                              int x,
                              int y,
                              int textHeight) {

        NiceColors nicecolors = new NiceColors();

        // display all categories and their colors
        for (int i = 0; i < colors.size(); i++) {

            y += 2 * textHeight;

            imageMaker.setColor(Color.black);
            imageMaker.drawString(
                (String)colors
                    .elementAt(i),
                x + 3 * textHeight,
                y);

            // Swatch i uses the colour getColor handed out for category i. Drawing it at y -
            // textHeight places it level with the text drawn at baseline y.
            imageMaker.setColor(NiceColors.getColor(i));
            imageMaker.fillRect(x,
                y - textHeight,
                textHeight,
                textHeight);
        } // for

        imageMaker.setColor(Color.black);
        imageMaker.drawString("U",
            x,
            y + 2 * textHeight);
        imageMaker.drawString("ganzer Urlaubstag",
            x + 3 * textHeight,
            y + 2 * textHeight);

        imageMaker.drawString("HU",
            x,
            y + 3 * textHeight);
        imageMaker.drawString("halber Urlaubstag",
            x + 3 * textHeight,
            y + 3 * textHeight);

        imageMaker.drawString("SA",
            x,
            y + 4 * textHeight);
        imageMaker
            .drawString("ganzer sonstiger Abwesenheitstag",
                x + 3 * textHeight,
                y + 4 * textHeight);

        imageMaker.drawString("HSA",
            x,
            y + 5 * textHeight);
        imageMaker
            .drawString("halber sonstiger Abwesenheitstag",
                x + 3 * textHeight,
                y + 5 * textHeight);
    } // drawLegend

    /**
     * Delegates to projectile.hasHoliday; being protected, subclasses can override how a holiday
     * in the span is detected.
     */
    protected boolean holidayInTimeSpan(DateTime start,
                                        DateTime end,
                                        String branch,
                                        Document employee) {

        return projectile.hasHoliday(start,
            end,
            branch,
            employee);

    } // holidayInTimeSpan

    @Override
    public void registerChart() {

        ChartRegistry.registerChart("EmployeeChart",
            "PerformEmployeeAbsentTimes",
            getClass());
    } // registerChart


}
