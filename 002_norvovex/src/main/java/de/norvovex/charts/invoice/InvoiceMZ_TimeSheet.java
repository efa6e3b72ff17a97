/*
 * Builds a time sheet for an invoice-like document as three worksheets and writes it as an A4 RTF
 * file that the user can download. The "data" sheet gets one summary row per line whose source is
 * a Job. The "details" sheet gets one row per booked period, and the "positions" sheet gets one
 * row per cost line. While filling "data", timeSheet records per-job description, occupation,
 * employee and hour addition in hashtables keyed by the job key, and the "details" pass reads them
 * back. createRTF then opens the RTF document in a field, and createRTF_PDF writes headings and
 * the three sheets into it; it reads the document field that timeSheet set.
 */
package de.norvovex.charts.invoice;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.rtf.RtfWriter;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Keeps per-export state in fields (the exported document and the open RTF document), so one
 * instance handles one export at a time, and timeSheet must run before createRTF.
 */
public class InvoiceMZ_TimeSheet {

    protected Application application;
    /**
     * Set by createRTF and written by both add methods; it is null until createRTF has run.
     */
    protected Document rtf_pdfDocument;
    /**
     * Set at the start of timeSheet; createRTF_PDF reads its Invoice key, DeliveryNoteDate and
     * InvoiceAmount for the RTF headings.
     */
    protected com.cyteto.v20.document.Document document;
    /**
     * Passed as DURATION_FORMAT to every hours cell and hours total cell.
     */
    private static final String durationDisplayStyle = "HH:MM";
    /**
     * Controls whether the positions sheet gets a fifth column with prices converted to the
     * secondary currency.
     */
    private boolean secondCurrency;
    private Projectile projectile;

    /**
     * Reads ShowSecondCurrency once; if the property is missing or null, secondCurrency stays
     * true.
     */
    public InvoiceMZ_TimeSheet(Application application, Projectile projectile) {
        this.application = application;
        this.projectile = projectile;
        secondCurrency = true;
        if (application.hasSystemProperty("ShowSecondCurrency")
                && !application.getSystemProperty("ShowSecondCurrency").isNull()) {
            secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
        }
    }

    /**
     * Creates the time sheet RTF export for the given document and shows it for download
     *
     * @param document to be exported
     */
    public void timeSheet(com.cyteto.v20.document.Document document) throws ApplicationException {
        // Stored first because createRTF, called at the end of this method, reads the document
        // through createRTF_PDF.
        this.document = document;

        // One SpreadSheet holds all three worksheets; set() always writes into the worksheet
        // selected last, so each selectWorksheet call decides where the following cells go.
        SpreadSheet sheet = new SpreadSheet(application);
        Cell columnName;		// Beschriftung der Spalten
        // All three row counters start at 1 because row 0 of each worksheet holds the column
        // captions.
        int yData = 1;			// Positions in der Data-Tabelle
        int yDetail = 1;		// Positions in der Detail-Tabelle
        int yPos = 1;			// Positions in der Positions-Tabelle

        // Farbe fuer Tabellenbeschriftung
        String property = "#8bc5c5";

        // ***************************************** Worksheet data ***************************************************************************

        sheet.createWorksheet("data");
        // Must be selected before the captions below, since createWorksheet alone does not
        // redirect set().
        sheet.selectWorksheet("data");
        sheet.setWorksheetProperty("BORDER", "1");

        // Zusammenfassung nach Projekten und Jobs

        // Beschriftung der Data-Tabelle
        columnName = new Cell(application.getCaption("Document", "Project"));
        // Every caption cell in all three worksheets gets this same background colour.
        columnName.setProperty("BGCOLOR", property);
        sheet.set(0, 0, columnName);

        columnName = new Cell(application.getCaption("Document", "Job"));
        columnName.setProperty("BGCOLOR", property);
        sheet.set(1, 0, columnName);

        columnName = new Cell(application.getCaption("Chart", "Hours"));
        columnName.setProperty("BGCOLOR", property);
        sheet.set(2, 0, columnName);

        columnName = new Cell(application.getCaption("Document", "Occupation"));
        columnName.setProperty("BGCOLOR", property);
        sheet.set(3, 0, columnName);

        columnName = new Cell(application.getCaption("Document", "Employee"));
        columnName.setProperty("BGCOLOR", property);
        sheet.set(4, 0, columnName);

        columnName = new Cell(application.getCaption("Document", "Customer"));
        columnName.setProperty("BGCOLOR", property);
        sheet.set(5, 0, columnName);

        // ************************************* Worksheet details *******************************************************************************

        sheet.createWorksheet("details");
        sheet.selectWorksheet("details");
        sheet.setWorksheetProperty("BORDER", "1");

        // Beschriftung der Detail-Tabelle
        columnName = new Cell(application.getCaption("Date"));
        columnName.setProperty("BGCOLOR", property);
        sheet.set(0, 0, columnName);

        columnName = new Cell(application.getCaption("Chart", "Hours"));
        columnName.setProperty("BGCOLOR", property);
        sheet.set(1, 0, columnName);

        columnName = new Cell(application.getCaption("Document", "Project"));
        columnName.setProperty("BGCOLOR", property);
        sheet.set(2, 0, columnName);

        columnName = new Cell(application.getCaption("Document", "Job"));
        columnName.setProperty("BGCOLOR", property);
        sheet.set(3, 0, columnName);

        columnName = new Cell(application.getCaption("Document", "Occupation"));
        columnName.setProperty("BGCOLOR", property);
        sheet.set(4, 0, columnName);

        columnName = new Cell(application.getCaption("Document", "Employee"));
        columnName.setProperty("BGCOLOR", property);
        sheet.set(5, 0, columnName);

        columnName = new Cell(application.getCaption("Document", "Note"));
        columnName.setProperty("BGCOLOR", property);
        sheet.set(6, 0, columnName);

        // ******************************************** Worksheet positions *************************************************************************

        sheet.createWorksheet("positions");
        sheet.selectWorksheet("positions");
        sheet.setWorksheetProperty("BORDER", "1");

        // Beschriftung der Positions-Tabelle

        columnName = new Cell(application.getCaption("Document", "Cost"));
        columnName.setProperty("BGCOLOR", property);
        sheet.set(0, 0, columnName);

        columnName = new Cell(application.getCaption("Description"));
        columnName.setProperty("BGCOLOR", property);
        sheet.set(1, 0, columnName);

        columnName = new Cell(application.getCaption("Chart", "Number"));
        columnName.setProperty("BGCOLOR", property);
        sheet.set(2, 0, columnName);

        // The default currency's print constant serves both as the fourth caption and as the
        // source currency for the conversion in the positions pass.
        String fromCurrency = projectile.getDefaultCurrency().getPrintConstant();
        columnName = new Cell(fromCurrency);
        columnName.setProperty("BGCOLOR", property);
        sheet.set(3, 0, columnName);

        // Fetched even when secondCurrency is false, but only used as a caption and a conversion
        // target when it is true.
        String toCurrency = projectile.getSecondaryCurrency().getPrintConstant();
        if (secondCurrency) {
            columnName = new Cell(toCurrency);
            columnName.setProperty("BGCOLOR", property);
            sheet.set(4, 0, columnName);
        }

        // The InvoiceHeader wrapper supplies both the invoice lines and the project document used
        // for the customer.
        InvoiceHeader invUtil = new InvoiceHeader(document);
        String project = application.getCaption(document.documentLinkValue("Project"), false);
        String customer = "";
        Project projectUtil = new Project(invUtil.getProjectDocument());
        com.cyteto.v20.document.Document customerDoc = null;
        customerDoc = projectUtil.getCustomer();
        if (customerDoc != null) {
            // The customer shows as contact number, a space, then Customer1; it stays empty when
            // the project has no customer, and the same text goes into every data row.
            customer = customerDoc.stringValue("ContactNumber") + " " + customerDoc.stringValue("Customer1");
        }

        // Alle Zeilen des Rechnungskopfs
        CollectionDocument lines = invUtil.getLines();
        // Alle Buchungen zu einem Projekt
        CollectionDocument allTrackings = new CollectionDocumentImpl(application, " ", false);
        // Hilfshashtables fuer Zusammenfassung: Zuschlag pro Job und Stunden
        Hashtable additionHT = new Hashtable();
        // These four tables are keyed by the job key string; a later line for the same job
        // replaces the earlier entries.
        Hashtable jobDescHT = new Hashtable();
        Hashtable jobOccupationHT = new Hashtable();
        Hashtable jobEmployeeHT = new Hashtable();

        // All values except jobHoursSum are reset for each line; jobHoursSum keeps the hours of
        // all job lines for the total row.
        double trackedHourDouble = 0.0;
        double hourDouble = 0.0;
        double addition = 0.0;
        int trackedTimes = 0;
        double jobHoursSum = 0.0;

        // The job loop writes only data rows, so this selection stays valid for the whole loop.
        sheet.selectWorksheet("data");

        // Fuer alle Zeilen in der Invoice/DeliveryNote/Quotation
        for (int lineIndex = 0; lineIndex < lines.getDocumentCount(); lineIndex++) {
            com.cyteto.v20.document.Document line = lines.getDocument(lineIndex);
            // Enthaltene Stunden aus Spalte Hours
            hourDouble = line.doubleValue("Hours");
            // Reset so that tracked hours, additions and period counts of one job never carry over
            // into the next line.
            trackedHourDouble = 0.0;
            addition = 0.0;
            trackedTimes = 0;
            com.cyteto.v20.document.Document sourceDoc = null;   // Job bzw. andere
            try {
                // A missing source is ignored and an access error is logged; either way sourceDoc
                // stays null and the line gets no data row.
                sourceDoc = application.getDocument(line.getValue("Source").documentLinkValue());
            } catch (DataNotFoundException ex) {
            } catch (AccessException ex) {
                application.log(ex);
            }
            // Only Job sources produce summary rows and booking queries; all other sources are
            // handled in the positions pass.
            if ((sourceDoc != null) && (sourceDoc.getType().equals("Job"))) {
                // Sind zum Job Stunden gebucht, dann soll das auch ins Stundenprotokoll
                Query query = new Query();
                // Only done bookings of this one job are fetched; their periods later fill the
                // details sheet.
                query.setDocumentType(DocumentType.TIME_TRACKING_DONE);		// erledigte Buchungen
                query.addQueryExpression(new QueryExpression("Job",
                        (byte) 0,
                        new Value(sourceDoc.createDocumentLink())));		// zum aktuellen Job passend
                // Zeitraum von DateBegin bis DateEnd
                DateTime start = null;
                DateTime end = null;
                // The date window comes from the exported document, not from the line; a missing
                // or null bound adds no condition, so with neither set, every done booking of the
                // job is returned.
                if (document.hasValue("DateBegin")
                        && !document.getValue("DateBegin").isNull()) {
                    start = document.dateValue("DateBegin");
                }
                if (document.hasValue("DateEnd")
                        && !document.getValue("DateEnd").isNull()) {
                    end = document.dateValue("DateEnd");
                }
                if (start != null) {
                    query.addQueryExpression(new QueryExpression("Date", (byte) 5,
                            new Value(start)));
                }
                if (end != null) {
                    query.addQueryExpression(new QueryExpression("Date", (byte) 3,
                            new Value(end)));
                }
                // Passende Buchungen
                CollectionDocument jobHours = application.performQuery(query);
                // Fuege aktuelle Buchungen zu den anderen hinzu fuer spaetere Detailsliste
                allTrackings.add(jobHours, false);

                // ****************** Tabelle data
                // Projektname
                Cell projectName = new Cell(project);
                // Row yData gets project, job, line hours, occupation, employee and customer in
                // columns 0 to 5.
                sheet.set(0, yData, projectName);
                // Job
                Cell jobName = new Cell(sourceDoc.stringValue("Job") + " " + sourceDoc.stringValue("Description"));
                sheet.set(1, yData, jobName);
                // Hilfshashtable fuer Description
                jobDescHT.put(sourceDoc.stringValue("Job"), sourceDoc.stringValue("Description"));
                // Stunden aus Spalte Hours
                Cell time = new Cell(hourDouble);
                time.setProperty("ALIGN", "RIGHT");
                time.setProperty("PRECISION", "2");
                time.setProperty("DURATION_FORMAT", durationDisplayStyle);
                sheet.set(2, yData, time);
                // Taetigkeit
                Cell occupationName = new Cell(application.getCaption(sourceDoc.documentLinkValue("Occupation"), false));
                sheet.set(3, yData, occupationName);
                // Hilfshashtable fuer Occupation
                jobOccupationHT.put(sourceDoc.stringValue("Job"),
                        application.getCaption(sourceDoc.documentLinkValue("Occupation"), false));
                // Mitarbeiter
                Cell employeeName = new Cell(application.getCaption(sourceDoc.documentLinkValue("Employee"), false));
                sheet.set(4, yData, employeeName);
                // Hilfshashtable fuer Employee
                jobEmployeeHT.put(sourceDoc.stringValue("Job"),
                        application.getCaption(sourceDoc.documentLinkValue("Employee"), false));
                // Kunde
                Cell customerName = new Cell(customer);
                sheet.set(5, yData, customerName);
                // Summenbildung
                jobHoursSum += hourDouble;
                // Zeilenzaehler aktualisieren
                yData++;

                // *************** Delta an Verrechnungszeit pro Job
                // Summe der hochgerechneten Verrechnungszeit
                Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings(jobHours);
                // For each booking of the job, every period adds its assessable time to
                // trackedHourDouble, and the period count adds to trackedTimes.
                for (TimeTracking ttUtil : timeTrackingUtils) {
                    // Only the periods are counted, so the divisor used below matches the
                    // detail rows that receive the addition.
                    trackedTimes += ttUtil.getPeriodCount();
                    for (int periodIndex = 0; periodIndex < ttUtil.getPeriodCount(); periodIndex++) {
                        // Stunden fuer den aktuellen Periodblock
                        double assessableTime = ttUtil.getAssessableTime(periodIndex);
                        // Stundensumme bilden
                        trackedHourDouble += assessableTime;
                    }
                } // for timeTrackingUtils

                // A job line's hours are compared with the sum of the assessable time of its
                // bookings. Any difference is spread evenly over the count. Example: a line of
                // 10.0 hours, 2 bookings holding 4 periods in total, and 8.0 tracked hours give 4
                // counted items, so 2.0 / 4 = 0.5 hours are added to each detail row of that
                // job.
                if (trackedHourDouble != hourDouble) {
                    // The divisor counts the periods of the bookings, because trackedTimes is
                    // the sum of the period counts. If the line has hours but the job has no bookings, the divisor
                    // is 0 and the addition becomes infinite. If the line hours are below the
                    // tracked hours, the addition is negative.
                    addition = (hourDouble - trackedHourDouble) / (double) trackedTimes;
                    // Only jobs whose line hours differ from the tracked hours get an entry; for
                    // all other jobs the details rows show the plain period hours.
                    Double d = new Double(addition);
                    // Zur Zusammenfassung aller Zuschlaege pro Job
                    additionHT.put(sourceDoc.stringValue("Job"), d);
                }

            } // if (sourceDoc...
        } // for lineIndex

        // The total row comes after the last job row only when the sum is positive; without job
        // lines, the data sheet keeps only its caption row.
        if (jobHoursSum > 0.0) {
            Cell cell = new Cell(application.getCaption("Chart", "Total"));
            sheet.set(0, yData, cell);
            Cell sum = new Cell(jobHoursSum);
            sum.setProperty("ALIGN", "RIGHT");
            sum.setProperty("PRECISION", "2");
            sum.setProperty("DURATION_FORMAT", durationDisplayStyle);
            sheet.set(2, yData, sum);
        }

        // **********************************************************************************************
        // Jede einzelne Buchung fuer das aktuelle Projekt am Tag (unabhaengig vom Jobs)
        // Stundenliste mit Datum und Nettostunden am Tag ********************************

        // Sortierung nach Datum
        Sorting sorting = new Sorting(application);
        // Sorts the collected bookings by Date; the row order in the details sheet, however, comes
        // from the keys of sortingMap below.
        sorting.sort("Date", true);
        allTrackings.sort(sorting.getComparator(application));

        // Summenbildung aller gebuchten Stunden
        double hoursSum = 0.0;

        sheet.selectWorksheet("details");

        // All three maps use the same key of period start plus period name. A key that compares
        // equal to an earlier one replaces that entry in each map, so only one row is shown for
        // it.
        Hashtable timeTrackingForPeriod = new Hashtable();
        Hashtable indexForPeriod = new Hashtable();
        TreeMap sortingMap = new TreeMap();

        Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings(allTrackings);
        for (TimeTracking util : timeTrackingUtils) {
            // The first time bit supplies the Date and the Job link shown for every period of this
            // booking.
            com.cyteto.v20.document.Document timeTracking = util.getTimeBit(0);
            for (int j = 0; j < util.getPeriodCount(); j++) {
                DependentTimePeriod dtPeriod = util.getDependentPeriod(j);
                // Only period with a start and a name to be able to sort them
                if (dtPeriod.getStart() != null
                        && dtPeriod.getName() != null) {
                    SimpleCompoundComparable key = new SimpleCompoundComparable(dtPeriod.getStart(), dtPeriod.getName());
                    timeTrackingForPeriod.put(key, timeTracking);
                    indexForPeriod.put(key, new Integer(j));
                    sortingMap.put(key, dtPeriod);
                }
            }
        }

        Iterator iterator = sortingMap.keySet().iterator();
        while (iterator.hasNext()) {
            // The TreeMap returns keys in their natural order, so rows follow the period start and
            // then the name.
            SimpleCompoundComparable key = (SimpleCompoundComparable)iterator.next();
            DependentTimePeriod period = (DependentTimePeriod)sortingMap.get(key);
            com.cyteto.v20.document.Document tracking = (com.cyteto.v20.document.Document)timeTrackingForPeriod.get(key);

            String job = null;
            try {
                // The job key is the lookup key for additionHT and the three job tables filled in
                // the data pass; if the linked job is not found, job stays null.
                job = Links.getFirstKey(application, tracking.documentLinkValue("Job"));
            } catch (DataNotFoundException ex) {
            }

            // Datum
            Cell trackDate = new Cell(tracking.dateValue("Date"));
            sheet.set(0, yDetail, trackDate);
            // Stunden
            double hours = period.getHours();
            // Innerhalb eines Jobs wird die Verrechnungszeit auf alle Buchungen verteilt
            // Zuschlag aus Hilfshashtable lesen
            Double add = (Double)additionHT.get(job);
            if (add != null) {
                hours += add.doubleValue();
            }
            // Notiz
            String noteString = "";
            noteString = period.getNote();

            // The total uses the hours after the addition, so it matches the sum of the shown
            // rows.
            hoursSum += hours;
            Cell time = new Cell(hours);
            time.setProperty("ALIGN", "RIGHT");
            time.setProperty("PRECISION", "2");
            time.setProperty("DURATION_FORMAT", durationDisplayStyle);
            sheet.set(1, yDetail, time);
            // Projekt
            Cell projectName = new Cell(project);
            sheet.set(2, yDetail, projectName);
            // Job
            Cell jobName = new Cell(job + " " + jobDescHT.get(job));
            sheet.set(3, yDetail, jobName);
            // Occupation
            Cell occupationName = new Cell((String)jobOccupationHT.get(job));
            sheet.set(4, yDetail, occupationName);
            // Employee
            Cell employeeName = new Cell((String)jobEmployeeHT.get(job));
            sheet.set(5, yDetail, employeeName);
            // Notiz
            Cell note = new Cell(noteString);
            sheet.set(6, yDetail, note);

            yDetail++;

        } // while sortingMap

        // Like the data total, this row is written only when the summed hours are positive, in the
        // date and hours columns.
        if (hoursSum > 0.0) {
            Cell cell = new Cell(application.getCaption("Chart", "Total"));
            sheet.set(0, yDetail, cell);
            Cell sum = new Cell(hoursSum);
            sum.setProperty("ALIGN", "RIGHT");
            sum.setProperty("PRECISION", "2");
            sum.setProperty("DURATION_FORMAT", durationDisplayStyle);
            sheet.set(1, yDetail, sum);
        }

        // ********** Kosten *************************************************************
        sheet.selectWorksheet("positions");

        // Sortierung nach Beschreibung
        sorting = new Sorting(application);
        // Sorts the same lines collection that the job pass walked, so positions appear in
        // Description order, not in invoice order.
        sorting.sort("Description", true);
        lines.sort(sorting.getComparator(application));

        double positionsSum = 0.0;
        double positionsSumAlt = 0.0;
        // The exchange service is fetched once and reused for every position's conversion.
        MoneyExchange moneyExchange = projectile.getMoneyExchange();
        for (int lineIndex = 0; lineIndex < lines.getDocumentCount(); lineIndex++) {
            com.cyteto.v20.document.Document line = lines.getDocument(lineIndex);
            com.cyteto.v20.document.Document sourceDoc = null;
            try {
                // Resolved again as in the job pass, with the same handling of missing and
                // inaccessible sources.
                sourceDoc = application.getDocument(line.getValue("Source").documentLinkValue());
            } catch (DataNotFoundException ex) {
            } catch (AccessException ex) {
                application.log(ex);
            }
            String type = "";
            String desc = "";
            String number = "";
            double price1 = 0.0;
            double price2 = 0.0;
            if (sourceDoc != null) {
                // Job lines are already in the data sheet and get no position row; every other
                // source gets one, headed by the caption of its document type.
                if (!sourceDoc.getType().equals("Job")) {
                    // Kurzbez.
                    type = application.getCaption("Document", sourceDoc.getType());
                    // Menge; Standard: Stunden
                    number = line.stringValue("Hours");
                    // Beschreibung
                    if (sourceDoc.getType().equals("Receipt")) {
                        desc = sourceDoc.stringValue("Description");
                        price1 = sourceDoc.doubleValue("Amount");
                    } else if (sourceDoc.getType().equals("DirectCost")) {
                        desc = sourceDoc.stringValue("Description");
                        price1 = sourceDoc.doubleValue("Amount");
                    } else if (sourceDoc.getType().equals("Travel")) {
                        desc = sourceDoc.stringValue("Purpose") + " " + sourceDoc.stringValue("Destination");
                        price1 = sourceDoc.doubleValue("Sum");
                    } else if (sourceDoc.getType().equals("Drive")) {
                        desc = sourceDoc.stringValue("Purpose") + " " + sourceDoc.stringValue("Route");
                        price1 = sourceDoc.doubleValue("Amount");
                    } else if (sourceDoc.getType().equals("ForeignInvoiceLine")) {
                        desc = sourceDoc.stringValue("Description");
                        price1 = sourceDoc.doubleValue("AmountInternal");
                    } else if (sourceDoc.getType().equals("ItemSheet")) {
                        desc = application.getCaption(sourceDoc.documentLinkValue("Item"), false);
                        price1 = sourceDoc.doubleValue("AmountTotal");
                    } else if (sourceDoc.getType().equals("Item")) {
                        desc = sourceDoc.stringValue("Description");
                        price1 = sourceDoc.doubleValue("SellingPrice");
                    } else if (sourceDoc.getType().equals("Budget")) {
                        desc = sourceDoc.stringValue("Description");
                        price1 = sourceDoc.doubleValue("BudgetExtern");
                    } else if (sourceDoc.getType().equals("ResourceUsage")) {
                        desc = sourceDoc.stringValue("Description");
                        price1 = line.doubleValue("AmountExternal");
                    } else if (sourceDoc.getType().equals("Contract")) {
                        desc = sourceDoc.stringValue("Description");
                        price1 = line.doubleValue("AmountExternal");
                    }
                    // Summenbildung
                    positionsSum += price1;
                    // Alternativwaehrung
                    if (secondCurrency) {
                        try {
                            // Converts at the current time, not the invoice date; if no rate
                            // exists, price2 stays 0.0 and is still shown and added to
                            // positionsSumAlt.
                            price2 = moneyExchange.convert(price1, fromCurrency, toCurrency, new DateTime());
                        } catch (NoExchangeRateException ex) {
                        }
                        positionsSumAlt += price2;
                        Cell p2 = new Cell(StringUtils.printPrecision(price2, 2));
                        p2.setProperty("ALIGN", "RIGHT");
                        sheet.set(4, yPos, p2);
                    }
                    // Eintragung der Zeile
                    Cell cost = new Cell(type);
                    sheet.set(0, yPos, cost);
                    Cell description = new Cell(desc);
                    sheet.set(1, yPos, description);
                    Cell num = new Cell(number);
                    sheet.set(2, yPos, num);
                    Cell p1 = new Cell(StringUtils.printPrecision(price1, 2));
                    p1.setProperty("ALIGN", "RIGHT");
                    sheet.set(3, yPos, p1);
                    // Zeile fuer Positionsliste auf den naechsten Wert setzen
                    yPos++;
                }
            } else {
                // A line without a resolvable source is listed from its own fields, with a blank
                // type and no converted price, so column 4 stays empty for it.
                type = " ";
                number = line.stringValue("Hours");
                desc = line.stringValue("Description");
                price1 = line.doubleValue("AmountExternal");
                // Summenbildung
                positionsSum += price1;
                // Eintragung der Zeile
                Cell cost = new Cell(type);
                sheet.set(0, yPos, cost);
                Cell description = new Cell(desc);
                sheet.set(1, yPos, description);
                Cell num = new Cell(number);
                sheet.set(2, yPos, num);
                Cell p1 = new Cell(StringUtils.printPrecision(price1, 2));
                p1.setProperty("ALIGN", "RIGHT");
                sheet.set(3, yPos, p1);
                // Zeile fuer Positionsliste auf den naechsten Wert setzen
                yPos++;
            }
        }

        // endlich kann die Gesamtsumme gedruckt werden
        if (positionsSum > 0.0) {
            Cell cell = new Cell(application.getCaption("Chart", "Total"));
            sheet.set(0, yPos, cell);
            Cell p1 = new Cell(StringUtils.printPrecision(positionsSum, 2));
            p1.setProperty("ALIGN", "RIGHT");
            sheet.set(3, yPos, p1);
            if (secondCurrency) {
                Cell p2 = new Cell(StringUtils.printPrecision(positionsSumAlt, 2));
                p2.setProperty("ALIGN", "RIGHT");
                sheet.set(4, yPos, p2);
            }
        }

        // *****************************************************************************************************************************************

        String printFileName = projectile.getInvoicePath();
        // Creates the invoice directory if needed so the FileOutputStream below can create the
        // file.
        new File(printFileName).mkdirs();

        // The file name is fixed, so each export overwrites the previous TimeSheet.rtf in the same
        // directory.
        printFileName = printFileName + File.separator + "TimeSheet.rtf";
        try {
            FileOutputStream out = new FileOutputStream(printFileName);
            // Base font size 8; createRTF_PDF writes the main headings at 16 and the section
            // headings at 12.
            createRTF(sheet, out, 8);
        } catch (IOException ex) {
            // A failure to open the file is logged, and the download view below is still shown.
            application.log(ex);
        }
        // Anzeige
        String purpose = application.getCaption("Application", "TimeSheet");
        // The view offers TimeSheet.rtf from "$invoices/" in target "_new"; the casts need the
        // application to be a ServletApplication.
        DownloadableFileset fileset = new DownloadableFileset("$invoices/", (ServletApplication) application, false);
        fileset.add("TimeSheet.rtf");
        FilesetView filesetView = new FilesetView((ServletApplication) application, purpose, fileset, "_new");
        application.show(filesetView);
    }

    /**
     * The RTF document must be opened before writing and closed afterwards, which finishes the
     * output to the stream; any exception is logged and not passed on, so the caller cannot tell
     * that the export failed.
     */
    public void createRTF(SpreadSheet sheet, FileOutputStream out, int fontSize) {
        try {
            rtf_pdfDocument = new Document(PageSize.A4);
            RtfWriter.getInstance(rtf_pdfDocument, out);
            rtf_pdfDocument.open();
            createRTF_PDF(sheet, fontSize);
            rtf_pdfDocument.close();
        } catch (Exception ex) {
            application.log(ex);
        }
    }

    /**
     * Writes the title, the data sheet with the net amount, the details sheet and the positions
     * sheet in that order. Each sheet is selected just before it is added, because
     * addWorkSheetToRTF_PDF writes the selected one.
     */
    public void createRTF_PDF(SpreadSheet sheet, int fontsize) {
        // addTextLine: Text, Schriftgroesse, Schriftart
        if (document.hasValue("DeliveryNoteDate")) {
            // With a DeliveryNoteDate, the title uses the Invoice key with its first character
            // replaced by "S", for example "R1001" becomes "S1001".
            String key = document.stringValue("Invoice");
            String deliveryKey = "S" + key.substring(1);
            this.addTextLineToRTF_PDF("Stundenprotokoll " + deliveryKey, fontsize * 2, "BOLD");
        } else {
            this.addTextLineToRTF_PDF(application.getCaption("Document", "InvoiceHeader") + " " + document.stringValue("Invoice"), fontsize * 2, "BOLD");
        }
        // An empty paragraph at twice the base size serves as vertical spacing.
        addTextLineToRTF_PDF("", fontsize * 2, "BOLD");
        addTextLineToRTF_PDF(application.getCaption("Chart", "Sum proofs"), (int) (fontsize * 1.5), "BOLD");
        sheet.selectWorksheet("data");
        this.addWorkSheetToRTF_PDF(sheet, fontsize, true);
        String currency = projectile.getDefaultCurrency().getPrintConstant();
        // The net amount is the document's InvoiceAmount, formatted with two decimals and the
        // default currency; it is not derived from the position sums.
        String amountStatement = StringUtils.printPrecision(document.doubleValue("InvoiceAmount"), 2) + " " + currency;
        addTextLineToRTF_PDF(application.getCaption("Chart", "NetAmount") + ": " + amountStatement, (int) (fontsize * 1.5), "BOLD");
        addTextLineToRTF_PDF("", fontsize * 2, "BOLD");
        addTextLineToRTF_PDF(application.getCaption("Chart", "Single proofs"), (int) (fontsize * 1.5), "BOLD");
        sheet.selectWorksheet("details");
        this.addWorkSheetToRTF_PDF(sheet, fontsize, true);
        addTextLineToRTF_PDF(application.getCaption("Chart", "Positions"), (int) (fontsize * 1.5), "BOLD");
        sheet.selectWorksheet("positions");
        this.addWorkSheetToRTF_PDF(sheet, fontsize, true);
        addTextLineToRTF_PDF("", fontsize, null);
    }

    /**
     * Fuegt eine Textzeile zum RTF-Dokument hinzu
     */
    protected void addTextLineToRTF_PDF(String text, int fontSize, String fontStyle) {
        // The style name is compared in upper case, so "bold" and "Bold" both match; null or any
        // unknown name keeps the normal style.
        String style = "normal";
        if (fontStyle != null) {
            if (fontStyle.toUpperCase().equals("BOLD")) {
                style = "bold";
            }
            if (fontStyle.toUpperCase().equals("ITALIC")) {
                style = "italic";
            }
            if (fontStyle.toUpperCase().equals("UNDERLINE")) {
                style = "underline";
            }
        }
        // Starts from the default font of an empty Paragraph and then sets the size and style for
        // this line.
        Font font = new Paragraph("").getFont();
        font.setSize(fontSize);
        font.setStyle(style);
        try {
            // A DocumentException is logged, and that line is left out of the RTF.
            rtf_pdfDocument.add(new Paragraph(text, font));
        } catch (DocumentException ex) {
            application.log(ex);
        }
    }

    /**
     * Fuegt eine Worksheet zum RTF-Dokument hinzu
     */
    protected void addWorkSheetToRTF_PDF(SpreadSheet sheet, int fontSize, boolean setHeader) {
        // Writes whichever worksheet the caller selected last, in the given font size, with the
        // header row if setHeader is true.
        sheet.addToRTF_PDF(rtf_pdfDocument, fontSize, setHeader);
    }

}
