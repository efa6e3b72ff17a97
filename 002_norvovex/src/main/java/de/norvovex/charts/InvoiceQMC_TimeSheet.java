/*
 * Builds the proof-of-hours document for one invoice and offers it as a download. timeSheet fills
 * a SpreadSheet with three worksheets: "data" has one row per invoice line whose source is a Job,
 * "details" has one row per time booking of those jobs sorted by Date, and "drives" has one row
 * per line whose source is a Drive. It then writes the sheet as TimeSheet.rtf through createRTF
 * and shows a FilesetView. Per-job Hashtables filled in the first pass carry the description,
 * occupation, employee and extra hours into the details pass. createRTF_PDF reads the invoice
 * stored by timeSheet and writes into the iText document opened by createRTF, so it only works
 * inside that sequence.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FilesetView;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;

public class InvoiceQMC_TimeSheet {

	protected Application application;
	/**
	 * Null until createRTF creates it; addTextLineToRTF_PDF and addWorkSheetToRTF_PDF write into
	 * it and need it opened first.
	 */
	protected Document iTextDocument;
	/**
	 * Set by timeSheet and read later by createRTF_PDF for the title and by the query for the date
	 * bounds.
	 */
	protected com.cyteto.v20.document.Document document; // Invoice
	private Projectile projectile;

	/**
	 * Constructor.
	 */
	public InvoiceQMC_TimeSheet (Application application, Projectile projectile) {
		super();
		this.application = application;
		this.projectile = projectile;
	}

	/**
	 * Erzeugt das TimeSheet
	 * 
	 * @param document Das abzurechnende Invoice
	 */
	public void timeSheet (com.cyteto.v20.document.Document document) throws ApplicationException {

		// Stored in the field because createRTF_PDF, reached through createRTF below, takes no
		// invoice argument.
		this.document = document;

		// Worksheets öffnen
		SpreadSheet sheet = new SpreadSheet (application);
		// Each sheet.set(x, y, cell) writes column x, row y of the currently selected worksheet,
		// so every block below selects its worksheet before writing; row 0 of each worksheet holds
		// the coloured headers.
		sheet.createWorksheet("data");
		sheet.selectWorksheet("data");

		// The same BGCOLOR value is used for all header cells of the three worksheets.
		sheet.setWorksheetProperty("BORDER", "1");

		// Start Y-Position in "data" (Invoice Header)
		int y = 1;
		// Start Y-Position in "details" (genaue Aufstellung von Job-Date/-Stunden)
		int yDetail = 1;
		// Start Y-Position in "drives" (für Drive Informationen)
		int yPos = 1;
		// Entete/Spaltenname ausfüllen in "data":
		String property = "#8bc5c5";
		Cell columnName = new Cell(application.getCaption("Document","Project"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(0,0,columnName);

		columnName = new Cell(application.getCaption("Document","Job"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(1,0,columnName);

		columnName = new Cell(application.getCaption("Chart", "Hours"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(2,0,columnName);

		columnName = new Cell(application.getCaption("Document","Occupation"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(3,0,columnName);

		columnName = new Cell(application.getCaption("Document","Employee"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(4,0,columnName);

		columnName = new Cell(application.getCaption("Document","Customer"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(5,0,columnName);

		// Entete/Spaltenname ausfüllen in "details":
		sheet.createWorksheet("details");
		sheet.selectWorksheet("details");
		sheet.setWorksheetProperty("BORDER", "1");
		columnName = new Cell(application.getCaption("Date"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(0,0,columnName);

		columnName = new Cell(application.getCaption("Chart", "Hours"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(1,0,columnName);

		columnName = new Cell(application.getCaption("Document","Project"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(2,0,columnName);

		columnName = new Cell(application.getCaption("Document","Job"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(3,0,columnName);

		columnName = new Cell(application.getCaption("Document","Occupation"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(4,0,columnName);

		columnName = new Cell(application.getCaption("Document","Employee"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(5,0,columnName);

		columnName = new Cell(application.getCaption("Document","Note"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(6,0,columnName);

		// Entete/Spaltenname ausfüllen in "drives":
		sheet.createWorksheet("drives");
		sheet.selectWorksheet("drives");
		sheet.setWorksheetProperty("BORDER", "1");
		columnName = new Cell(application.getCaption("Document","Date"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(0,0,columnName);

		columnName = new Cell(application.getCaption("Document","Employee"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(1,0,columnName);

		columnName = new Cell(application.getCaption("Chart", "Destination"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(2,0,columnName);

		columnName = new Cell(application.getCaption("Chart", "Kilometer"));
    columnName.setProperty("ALIGN", "RIGHT");
		columnName.setProperty("BGCOLOR", property);
		sheet.set(3,0,columnName);

		// Sammeln der Daten:
		// Invoice Header Daten:
		InvoiceHeader invUtil = new InvoiceHeader (document);
		// The project caption is computed once and repeated on every data and details row.
		String project = application.getCaption(document.documentLinkValue("Project"),false);
		String customer ="";
		com.cyteto.v20.document.Document customerDoc;
		Project projectUtil = new Project(invUtil.getProjectDocument());
		customerDoc = null;
    // If the project has no customer, the customer column stays the empty string.
    customerDoc = projectUtil.getCustomer();
		if (customerDoc != null)
			customer =  customerDoc.stringValue("ContactNumber") + " "
									+ customerDoc.stringValue("Customer1");

		// Alle Rechnungspositionen
		CollectionDocument lines = invUtil.getLines();
		int lineIndex;
		com.cyteto.v20.document.Document line, sourceDoc;
		CollectionDocument jobHours, allTrackings;

		// Gathers the bookings of every job line so they can be sorted by date together instead of
		// job by job.
		allTrackings = new CollectionDocument (application, " ", false);
		// Hashtables die während dem Sammeln befüllt werden um sie nacher
		// in den Details wieder anwenden zu können.
		Hashtable additionHT = new Hashtable<>();
		Hashtable jobDescHT = new Hashtable<>();
		Hashtable jobOccupationHT = new Hashtable<>();
		Hashtable jobEmployeeHT = new Hashtable<>();

    // Hilfsvariabeln und Rundung aller Stundeneinträge auf 2 Stellen
    double trackedHourDouble = 0; // Summe aller Stunden eines Jobs
    double hourDouble = 0; // Summe aller abverrechneten Stunden eines Jobs
    double addition = 0; // Die noch nicht verteilte Zeit auf alle Buchungen
    int trackedTimes = 0; // Anzahl Buchungen eines Jobs
    double jobHoursSum = 0; // Gesamte Anzahl verrechnete Stunden

    // Sheet mit Daten (Summen)
    sheet.selectWorksheet("data");
    // Only lines whose Source resolves to a document of type "Job" produce a row; other lines
    // leave y unchanged.
    for (lineIndex = 0; lineIndex < lines.getDocumentCount(); lineIndex++) {
      // Leeren der Hilfsvariabeln:
      line = lines.getDocument(lineIndex);
			hourDouble = line.doubleValue("Hours");
			Value value = new Value(hourDouble);
			value.round(2);
			// Billed hours are rounded to two places before they are shown, summed into
			// jobHoursSum and compared with the tracked hours.
			hourDouble = value.doubleValue();

      trackedHourDouble = 0;
      addition = 0;
      trackedTimes = 0;
      // Line Information holen
      sourceDoc = null;
      // A missing source is ignored silently and an access failure is logged; in both cases
      // sourceDoc stays null and the line is skipped.
      try {
        sourceDoc = application.getDocument(line.getValue("Source").documentLinkValue());
      }
			catch(DataNotFoundException e){
			}
			catch(AccessException e){
				application.log(e);
			}
      // Job: also Zeit gebucht
      if (sourceDoc != null && sourceDoc.getType().equals("Job")) {
        // Daten aus DB lesen
        Query query = new Query();
        // Selects the TIME_BIT bookings linked to this job; the Date bounds below are added only
        // when the invoice has DateBegin or DateEnd, so a missing bound leaves that side of the
        // range open.
        query.setDocumentType(DocumentType.TIME_BIT);
        query.addQueryExpression (new QueryExpression("Job",
                                                      (byte) 0,
                                                      new Value(sourceDoc.createDocumentLink())));

        DateTime start = null;
        DateTime end = null;

        if (document.hasValue("DateBegin") && !document.getValue("DateBegin").isNull())
          start = document.dateValue("DateBegin");
        if (document.hasValue("DateEnd") && !document.getValue("DateEnd").isNull())
          end = document.dateValue("DateEnd");


        if (start != null)
          query.addQueryExpression (new QueryExpression("Date",
                                                        (byte) 5,
                                                        new Value(start)));

        if (end != null)
          query.addQueryExpression (new QueryExpression("Date",
                                                        (byte) 3,
                                                        new Value(end)));

        jobHours = application.performQuery(query);

  			// alle Zeiten.... um sie nacher noch nach datum sortieren zu können
  			allTrackings.add(jobHours,false);
				// trackedTimes is the divisor for spreading untracked hours evenly over this job's
				// bookings.
				trackedTimes = jobHours.getDocumentCount();
				// Daten nach und nach füllen
        // Projekt-Bezeichnung
				Cell projectName = new Cell (project);
      	sheet.set (0,y,projectName);
        // Job und JobBezeichung
        Cell jobName = new Cell ((sourceDoc.stringValue("Job") +
                                 " " +
                                 sourceDoc.stringValue("Description")));
				sheet.set (1, y, jobName);
        // Abgabe fuer Details
        jobDescHT.put (sourceDoc.stringValue("Job"),
                       sourceDoc.stringValue("Description"));
        // Zeit
				Cell time = new Cell (hourDouble);
				time.setProperty("PRECISION","2");
				time.setProperty("ALIGN","RIGHT");
				sheet.set (2,y,time);
        // Occupation
        Cell occupationName = new Cell (application.getCaption(sourceDoc.documentLinkValue("Occupation"),
                                                               false));
				sheet.set(3,y,occupationName);
        // Abgabe fuer Details
        jobOccupationHT.put (sourceDoc.stringValue("Job"),
                             application
                             .getCaption(sourceDoc.documentLinkValue("Occupation"),
                                         false));
        // Employee
        Cell employeeName = new Cell (application.getCaption(sourceDoc.documentLinkValue("Employee"),
                                                             false));
				sheet.set(4,y,employeeName);
        // Abgabe fuer Details
        jobEmployeeHT.put (sourceDoc.stringValue("Job"),
                             application
                             .getCaption(sourceDoc.documentLinkValue("Employee"),
                                         false));
        // Customer
        Cell customerName = new Cell (customer);
        sheet.set(5,y,customerName);
        // jobHoursSum uses the rounded billed hours, so the data total matches the sum of the
        // displayed job rows.
        jobHoursSum += hourDouble;
        y++;

        // Hilfsvariabeln werden befuellt. Summe aller Stunden holen
        for (int i = 0; i < jobHours.getDocumentCount(); i++) {
          trackedHourDouble += jobHours.getDocument (i).doubleValue("Time");
        }
        // Extra hours are recorded only when less was tracked than billed; for example, 10.00
        // billed against 8.00 tracked in 4 bookings gives 0.5 added to each booking. When tracked
        // hours reach or exceed the billed hours, no entry is made and the details show the raw
        // tracked times.
        if (trackedHourDouble < hourDouble) {
          addition = (hourDouble - trackedHourDouble) / trackedTimes;
          Double additionValue = new Double (addition);
          additionHT.put (sourceDoc.stringValue("Job"), additionValue);
        }
      }
    }

    // The total row goes directly below the last job row and is written only when some positive
    // hours were billed.
    if (jobHoursSum > 0.0) {
      Cell cell = new Cell(application.getCaption("Chart", "Total"));
      sheet.set (0,y, cell);
      Cell sum = new Cell(jobHoursSum);
			sum.setProperty("ALIGN","RIGHT");
      sum.setProperty("PRECISION","2");
      sheet.set (2,y, sum);
    }

    // Sortieren nach Date
    Sorting sorting = new Sorting (application);
    sorting.sort("Date", true);
    // Sorting allTrackings by Date makes the details rows chronological across all jobs.
    allTrackings.sort(sorting.getComparator(application));

    // Jetzt die Daten aus "allTrackings" in die "details"
		double hoursSum = 0.0;
		String job;
    sheet.selectWorksheet("details");

    com.cyteto.v20.document.Document timeTracking;
    Cell trackDate;
    double hours;
    Double add;
    String noteString;

    // Each TimeTracking yields one details row, built from its first time bit plus its note.
    Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings(allTrackings);
    for (TimeTracking ttUtil : timeTrackingUtils) {
			timeTracking = ttUtil.getTimeBit(0);
      // JobNummer ermitteln um nacher in den HashTable
      // eintraege zu finden
      job = null;
			try {
        // The job number is the key into the tables filled in the first pass; if the link cannot
        // be resolved, the error is logged and job stays null.
        job = Links.getFirstKey(application,
                                timeTracking.documentLinkValue("Job"));
			}
			catch(DataNotFoundException e){
				application.log(e);
			}
			// Gemacht die Datum in Detail
      trackDate = new Cell (timeTracking.dateValue("Date"));
      sheet.set (0, yDetail, trackDate);
			// Stunden die gemacht wurden und eventuelle Standzeit
      hours = timeTracking.doubleValue("Time");

			// Adds this job's share of untracked hours; jobs without an entry keep their tracked
			// time.
			add = (Double)additionHT.get(job);
			if (add != null)
				hours += add ;

			// Notiz holen
      noteString = "";
			if (ttUtil.getNote() != null)
        noteString = ttUtil.getNote();
			// Rounding happens after the addition, so the details total can differ from the data
			// total. For example, 2.00 billed against bookings of 0.50, 0.25 and 0.25 adds 0.3333
			// to each, giving 0.83, 0.58 and 0.58, which sum to 1.99.
			Value value = new Value(hours);
			value.round(2);
			hours = value.doubleValue();
			hoursSum += hours;
      // Stunden abfuellen
      Cell time = new Cell (hours);
      time.setProperty("ALIGN", "RIGHT");
      time.setProperty("PRECISION", "2");
      sheet.set (1,yDetail, time);
      // Project
      Cell projectName = new Cell (project);
      sheet.set (2,yDetail, projectName);
      // Job mit Description
      Cell jobName = new Cell (job + " " + jobDescHT.get(job));
      sheet.set (3, yDetail, jobName);
      // Occupation
      Cell occupationName = new Cell ((String)jobOccupationHT.get(job));
      sheet.set (4, yDetail, occupationName);
      // Employee
      Cell employeeName = new Cell ((String)jobEmployeeHT.get(job));
      sheet.set (5, yDetail, employeeName);
      // Note
      Cell note = new Cell (noteString);
      sheet.set (6, yDetail, note);

      yDetail++;
		}

		// The details total row follows the last booking row and is written only when the rounded
		// hours sum is positive.
		if (hoursSum > 0.0) {
			Cell cell = new Cell(application.getCaption("Chart", "Total"));
      sheet.set (0,yDetail, cell);
			Cell sum = new Cell(hoursSum);
			sum.setProperty("ALIGN","RIGHT");
			sum.setProperty("PRECISION","2");
      sheet.set (1,yDetail, sum);
		}

    // Drives in Detail. Es können Positionen mit Fahrten und
    // Positionen mit sonstigen Materialien sein...
    sheet.selectWorksheet("drives");

    sorting = new Sorting (application);
    sorting.sort("Description", true);
    // Re-sorting the invoice lines by Description sets the order of the drive rows; the data rows
    // above were already written in the original line order.
    lines.sort(sorting.getComparator(application));

    double positionsSum = 0;
    double distanceSum = 0;
 		for (lineIndex = 0; lineIndex < lines.getDocumentCount(); lineIndex++) {

      // Holen des sources
      line = lines.getDocument(lineIndex);
      sourceDoc = null;
      try {
        sourceDoc = application.getDocument(line.getValue("Source").documentLinkValue());
      }
			catch(DataNotFoundException e){}
			catch(AccessException e){
				application.log(e);
			}

			// Leeren der Hilfsvariabeln:
      String driveDate = "";
			String desc = "";
			String employee = "";
			double distance = 0.0;
      double price1 = 0.0;

      // Daten sammeln und in Param werte ablegen
      if (sourceDoc != null && sourceDoc.getType().equals("Drive")) {

        if (!sourceDoc.getValue("DriveBegin").isNull())
          driveDate = sourceDoc.dateValue("DriveBegin").getDateString();

				//Employee
				if(!sourceDoc.getValue("Employee").isNull())
					employee = application.getCaption(sourceDoc.documentLinkValue("Employee"), false);

        if (!sourceDoc.getValue("Purpose").isNull())
          desc = sourceDoc.stringValue("Purpose");

				// Wenn noch mann Route hat nimmer zu Purpose
        if (!sourceDoc.getValue("Route").isNull())
          desc += " " + sourceDoc.stringValue("Route");

        if (!sourceDoc.getValue("Distance").isNull())
          distance = sourceDoc.doubleValue("Distance");

        // AmountExternal is never printed; its running sum only decides below whether the drives
        // total row is written.
        price1 = line.doubleValue("AmountExternal");

        // Date
        Cell date = new Cell (driveDate);
        sheet.set (0,yPos,date);

        // Employee
        Cell emp = new Cell (employee);
				sheet.set (1,yPos, emp);

				// Destination
        Cell cell = new Cell(desc);
        sheet.set (2, yPos, cell);

				// Kilometers
        Cell dist = new Cell(distance);
        dist.setProperty("ALIGN","RIGHT");
				dist.setProperty("PRECISION","2");
        sheet.set (3,yPos, dist);

        positionsSum += price1;
        distanceSum += distance;
        yPos++;
      }
    }

    // Total Zeile
		if (positionsSum > 0) {
      Cell totalCell = new Cell(application.getCaption("Chart", "Total"));
      sheet.set (0,yPos, totalCell);

      Cell distanceTotalCell = new Cell(distanceSum);
			distanceTotalCell.setProperty("ALIGN","RIGHT");
			distanceTotalCell.setProperty("PRECISION","2");
      sheet.set (3,yPos, distanceTotalCell);
    }




		// Print Spreadsheet:
    String printFileName = projectile.getInvoicePath();
    // Creates the invoice directory if needed, so the FileOutputStream below does not fail because
    // of a missing directory.
    new File (printFileName).mkdirs();
    printFileName += File.separator + "TimeSheet.rtf";
		try {

			FileOutputStream out = new FileOutputStream (printFileName);

			// Font size 8 is the base size; createRTF_PDF derives the title size as 16 and the
			// section heading size as 12 from it.
			createRTF (sheet, out, 8);

		}
    catch (IOException ex) {
      application.log (ex);
    }
		String purpose = application.getCaption ("Chart", "Proof of Hours Spent");
    // The download view lists the file by the same name written above and opens it in the "_new"
    // target window.
    DownloadableFileset fileset=new DownloadableFileset ("$invoices/",
                                                         (ServletApplication)application,
                                                         false);
    fileset.add ("TimeSheet.rtf");
    FilesetView filesetView = new FilesetView ((ServletApplication)application,
                                               purpose,
                                               fileset,
                                               "_new"); // target window
    application.show (filesetView);
	}


	/**
	 * Schreibt das TimeSheet als RTF in den Stream.
	 */
	public void createRTF (SpreadSheet sheet, FileOutputStream out, int fontSize) {

		// Creates an A4 iText document, binds an RtfWriter to the stream, opens it, fills it
		// through createRTF_PDF and closes it; any exception is logged and not passed on to
		// timeSheet.
		try {

			// Create a new Document, using a predefine page size
			iTextDocument = new Document (PageSize.A4);

			// Create a RtfWriter that listens to the Document.
			RtfWriter.getInstance (iTextDocument, out);

			iTextDocument.open();

			// den Inhalt einfuellen
			createRTF_PDF (sheet, fontSize);

			// Rechnungsende
			iTextDocument.close();
		}
		catch (Exception ex) {
			application.log (ex);
		}

	}

	// Inhalt des PDF/RTF abfüllen
	public void createRTF_PDF (SpreadSheet sheet, int fontsize) {
		int rows;

		// When a delivery note date is set, the title uses the invoice key with its first
		// character replaced by "S", for example "R1234" becomes "S1234".
		if (document.hasValue("DeliveryNoteDate") && !document.getValue("DeliveryNoteDate").isNull()) {
			String key = document.stringValue("Invoice");
			String deliveryKey = "S" + key.substring(1);
			addTextLineToRTF_PDF ("Stundenprotokoll "+deliveryKey, fontsize * 2, "BOLD");
		}
		else
			addTextLineToRTF_PDF (application.getCaption ("Document", "InvoiceHeader") + " "
												+ document.stringValue("Invoice"), fontsize * 2, "BOLD");

		addTextLineToRTF_PDF ("", fontsize * 2, "BOLD");
		// The int cast truncates 1.5 times the size; with the default 8 this gives 12.
		addTextLineToRTF_PDF (application.getCaption("Chart","Sum proofs"), (int)(fontsize * 1.5), "BOLD");
		sheet.selectWorksheet ("data");
		addWorkSheetToRTF_PDF (sheet, fontsize, true);
		addTextLineToRTF_PDF (application.getCaption("Chart","Single proofs"), (int)(fontsize * 1.5), "BOLD");
		sheet.selectWorksheet ("details");
		addWorkSheetToRTF_PDF (sheet, fontsize, true);
		sheet.selectWorksheet ("drives");
		// The drives section, including its heading, is added only when getMaxY reports more than
		// 1.
		rows = sheet.getMaxY();
		if (rows > 1) {
			addTextLineToRTF_PDF (application.getCaption("Chart","Drives"), (int)(fontsize * 1.5), "BOLD");
			addWorkSheetToRTF_PDF (sheet, fontsize, true);
		}

		addTextLineToRTF_PDF ("", fontsize, null);
	}

	/**
	 * fügt einen Text ins RTF_PDF-File ein
	 */
	protected void addTextLineToRTF_PDF (String text, int fontSize, String fontStyle) {
		String style;

		style = "normal";

		// Style matching ignores case and unknown or null styles stay "normal"; the checks run
		// independently and each resets style only on its own match.
		if (fontStyle != null) {
			if (fontStyle.toUpperCase().equals("BOLD"))
				style = "bold";
			if (fontStyle.toUpperCase().equals("ITALIC"))
				style = "italic";
			if (fontStyle.toUpperCase().equals("UNDERLINE"))
				style = "underline";
		}

		// The font is taken from a fresh Paragraph and then resized and restyled, so the change
		// applies only to the paragraph added here.
		Font font = new Paragraph("").getFont();
		font.setSize(fontSize);
		font.setStyle (style);
		try {
			// A failure to add the paragraph is logged and the rest of the document is still
			// written.
			iTextDocument.add(new Paragraph (text, font));
		}
		catch (DocumentException ex) {
			application.log (ex);
		}
	}


	/**
	 * fügt ein gesamtes Worksheet ins RTF-File ein
	 */
	protected void addWorkSheetToRTF_PDF (SpreadSheet sheet, int fontSize, boolean setHeader) {

		// The sheet writes its currently selected worksheet, so callers must select the worksheet
		// first, as createRTF_PDF does.
		sheet.addToRTF_PDF (iTextDocument, fontSize, setHeader);

	}
}
