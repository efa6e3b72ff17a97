/*
 * Builds a printable time sheet for one invoice header document. timeSheet fills three worksheets
 * of one SpreadSheet: "data" with one summary row per job, "details" with one row per time
 * tracking, and "positions" with the non-job invoice lines and their prices. It then writes the
 * sheets to an RTF file under the invoice path and shows it for download. createRTF opens an A4
 * iText document with an RtfWriter, and createRTF_PDF adds the title lines and the worksheets in a
 * fixed order. The document and rtf_pdfDocument fields carry state between these calls, so
 * timeSheet must set document before createRTF runs.
 */
package de.norvovex.charts;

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
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.lowagie.text.PageSize;

import de.norvovex.config.ProjectileSettings;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class Invoice_TimeSheet{

	/**
	 * Used for captions, templates, queries and logging. Every caught exception in this class is
	 * passed to its log method and then processing continues.
	 */
	protected Application application;
	private Projectile projectile;
	/**
	 * Set by createRTF. addTextLineToRTF_PDF and addWorkSheetToRTF_PDF write into it, so they only
	 * work between its open and close there.
	 */
	protected com.lowagie.text.Document rtf_pdfDocument;
	/**
	 * The invoice header being printed. It is assigned at the start of timeSheet and read later by
	 * getCurrency and createRTF_PDF.
	 */
	protected com.cyteto.v20.document.Document document;
	/**
	 * Passed as DURATION_FORMAT to every hours cell, so the hour values are formatted with this
	 * pattern.
	 */
	private final static String durationDisplayStyle = "HH:MM";
	private boolean secondCurrency;//show amounts in the secondary currency too

	/**
	 * secondCurrency defaults to true. The system property ShowSecondCurrency overrides it only
	 * when the property exists and is not null.
	 */
	public Invoice_TimeSheet( Application application ) {
		this.application = application;
		this.projectile = application.getComponentOfType( Projectile.class );
		secondCurrency = true;
		if (application.hasSystemProperty("ShowSecondCurrency") && !application.getSystemProperty("ShowSecondCurrency").isNull()) {
			secondCurrency =	application.getSystemProperty("ShowSecondCurrency").booleanValue();
		}
	}


	/**
	 * Inside this method the projectile and application parameters shadow the fields of the same
	 * name. The worksheet rows are filled in order: data, details, positions. Each sheet keeps its
	 * own row counter starting at 1 because row 0 holds the headers.
	 */
	public void timeSheet( com.cyteto.v20.document.Document document,
						   Projectile projectile,
						   Application application,
						   boolean international )
		throws ApplicationException {

		this.document = document;
		InvoiceHeader invUtil = new InvoiceHeader( document );

		// Project name

		String project = application.getCaption( document.documentLinkValue( "Project" ), false );
		// Stays empty when the project has no customer document, so the customer column is then
		// blank.
		String customer = "";
		Project projectUtil = new Project( invUtil.getProjectDocument() );
		ProjectileSettings projectileSettings = application.getComponentOfType( ProjectileSettings.class );
		com.cyteto.v20.document.Document customerDoc = null;
		customerDoc = projectUtil.getCustomer();
		if (customerDoc!=null) {
			customer =  customerDoc.stringValue("ContactNumber")+" "+customerDoc.stringValue("Customer1") ;

			// The flag can only be cleared here, never set. Example: international=true and a
			// customer Language of "German" gives German captions. A customer with no Language
			// value keeps English.
			if (international && customerDoc.hasValue("Language")&& !customerDoc.getValue("Language").isNull() ){
				String language = customerDoc.stringValue("Language");
				if (language.equals("German")){
					international = false;
				}
			}
		}
		Captions captions = application.getComponentOfType( Captions.class );


		String language = "German";
		if ( international ) {
			language = "English";
		}


		// All three worksheets live in this one sheet object. sheet.set always writes to the
		// worksheet last passed to selectWorksheet, so the select calls must come before the
		// matching set calls.
		SpreadSheet sheet = new SpreadSheet( application );

		// Dataworksheet
		sheet.createWorksheet("data");
		sheet.selectWorksheet("data");
		sheet.setWorksheetProperty( "BORDER", "1" );

		// Worksheet data
		int yData = 1;
		// Worksheet details
		int yDetail = 1;
		// Worksheet positions
		int yPos = 1;


		// Background colour shared by every header cell of all three worksheets.
		String property = "#8bc5c5";

		// Header row of the data sheet, columns 0 to 5: project, job, hours, occupation, employee
		// and customer.
		Cell columnName = new Cell( captions.get( "Document", "Project", language ) );
		columnName.setProperty("BGCOLOR", property);
		sheet.set( 0, 0, columnName );

		columnName = new Cell( captions.get( "Document", "Job", language ) );
		columnName.setProperty("BGCOLOR", property);
		sheet.set( 1, 0, columnName );

		columnName = new Cell( captions.get( "Chart", "Hours", language ) );
		columnName.setProperty("BGCOLOR", property);
		sheet.set( 2, 0, columnName );

		columnName = new Cell( captions.get( "Document", "Occupation", language ) );
		columnName.setProperty("BGCOLOR", property);
		sheet.set( 3, 0, columnName );

		columnName = new Cell( captions.get( "Document", "Employee", language ) );
		columnName.setProperty("BGCOLOR", property);
		sheet.set( 4, 0, columnName );

		columnName = new Cell( captions.get( "Document", "Customer", language ) );
		columnName.setProperty("BGCOLOR", property);
		sheet.set( 5, 0, columnName );

		// Detailworksheet
		sheet.createWorksheet("details");
		sheet.selectWorksheet("details");
		sheet.setWorksheetProperty( "BORDER", "1" );


		// Header row of the details sheet, columns 0 to 6. Column 1 holds hours here, unlike
		// column 2 on the data sheet.
		columnName = new Cell( captions.get( "Document", "Date", language ) );
		columnName.setProperty("BGCOLOR", property);
		sheet.set( 0, 0, columnName );

		columnName = new Cell( captions.get( "Chart", "Hours", language ) );
		columnName.setProperty("BGCOLOR", property);
		sheet.set( 1, 0, columnName );

		columnName = new Cell( captions.get( "Document", "Project", language ) );
		columnName.setProperty("BGCOLOR", property);
		sheet.set( 2, 0, columnName );

		columnName = new Cell( captions.get( "Document", "Job", language ) );
		columnName.setProperty("BGCOLOR", property);
		sheet.set( 3, 0, columnName );

		columnName = new Cell( captions.get( "Document", "Occupation", language ) );
		columnName.setProperty("BGCOLOR", property);
		sheet.set( 4, 0, columnName );

		columnName = new Cell( captions.get( "Document", "Employee", language ) );
		columnName.setProperty("BGCOLOR", property);
		sheet.set( 5, 0, columnName );

		columnName = new Cell( captions.get( "Document", "Note", language ) );
		columnName.setProperty("BGCOLOR", property);
		sheet.set( 6, 0, columnName );

		// Worksheet positions
		sheet.createWorksheet("positions");
		sheet.selectWorksheet("positions");
		sheet.setWorksheetProperty( "BORDER", "1" );

		// Header row of the positions sheet. Column 3 is headed by the invoice currency from
		// getCurrency, which needs the document field assigned above.
		columnName = new Cell( captions.get( "Document", "Cost", language ) );
		columnName.setProperty("BGCOLOR", property);
		sheet.set( 0, 0, columnName );

		columnName = new Cell( captions.get( "Document", "Description", language ) );
		columnName.setProperty("BGCOLOR", property);
		sheet.set( 1, 0, columnName );

		columnName = new Cell( captions.get( "Chart", "Number", language ) );
		columnName.setProperty("BGCOLOR", property);
		sheet.set( 2, 0, columnName );

		String fromCurrency = getCurrency();
		columnName = new Cell( fromCurrency );
		columnName.setProperty("BGCOLOR", property);
		sheet.set( 3, 0, columnName );

		// Always computed because the conversion further down uses it. Column 4 is only added when
		// secondCurrency is set.
		String toCurrency = projectile.getSecondaryCurrency().getPrintConstant();
		if (secondCurrency) {
			columnName = new Cell( toCurrency );
			columnName.setProperty("BGCOLOR", property);
			sheet.set( 4, 0, columnName );
		}


		CollectionDocument lines = invUtil.getLines();

		// Data table with all items that contain time
		CollectionDocument allTrackings = new CollectionDocument( application, " ", false );

		Hashtable additionHT = new Hashtable();//Hashtable with addition to invoice hours
		// These three maps are keyed by job key and filled once per job in the first loop. The
		// details loop reads them to fill its description, occupation and employee columns.
		Hashtable<String, String> jobDescHT = new Hashtable<String, String>();//Hashtable for job descriptions
		Hashtable<String, String> jobOccupationHT = new Hashtable<String, String>();//Hashtable for job occupation
		Hashtable<String, String> jobEmployeeHT = new Hashtable<String, String>();//Hashtable for job employees
		// Sum of detail hours per job key, accumulated in the details loop.
		Hashtable<String, Double> jobTimesHT = new Hashtable<String, Double>();//Hashtable for job times sums



		double assessableHourDouble = 0.0;
		double hourDouble = 0.0;

		double totalJobHoursSum = 0.0;
		sheet.selectWorksheet("data");
		// With over-billing allowed, all assessable time of a job's bits counts. Otherwise only
		// time booked against this invoice counts.
		boolean useOverbilling = projectileSettings.getAllowOverBilling() ;
		// Ensures one data row per job key, even when the same job appears on several invoice
		// lines.
		Set<String> foundJobs = new HashSet<String>();//all jobs on invoice
		// Add attached documents
		for( int i = 0; i < lines.getDocumentCount(); i++ ) {
			com.cyteto.v20.document.Document line = lines.getDocument( i );
			hourDouble = line.doubleValue( "Hours" );

			Value v = new Value(hourDouble);
			hourDouble = v.doubleValue();
			assessableHourDouble = 0;

			com.cyteto.v20.document.Document sourceDoc = null;
			// A deleted source leaves sourceDoc null and skips the line for the job sheets. An
			// access error is logged and has the same effect.
			try {
				sourceDoc = application.getDocument(
					line.getValue( "Source" ).documentLinkValue() );
			} catch (DataNotFoundException ex) {
				//Source-Doc deleted
			} catch (AccessException ex) {
				application.log(ex);
			}

			if (sourceDoc != null) {
				// Only lines whose source is a Job feed the data and details sheets; all other
				// sources go to the positions sheet later.
				if( sourceDoc.getType().equals( "Job" ) ) {
					CollectionDocument jobHours = jobTimes( document, sourceDoc, projectileSettings );
					// Tracking documents not yet held are added, so a job on several invoice lines
					// lists its trackings once on the details sheet.
					allTrackings.add( jobHours, true, (byte) 1 );
					if (!foundJobs.contains(sourceDoc.stringValue("Job"))){//first job occurrence

						
						
						// write job header in first worksheet
						Cell projectName = new Cell( project );
						sheet.set( 0, yData, projectName );

						Cell jobName = new Cell( sourceDoc.stringValue( "Job" ) + " " + sourceDoc.stringValue( "Description" ) );
						sheet.set( 1, yData, jobName );
						jobDescHT.put(sourceDoc.stringValue( "Job" ), sourceDoc.stringValue( "Description" ));
						double jobSum = 0.0;
						// Example: two bits with 1.5 h and 2.0 h, where only the first links to
						// this invoice. Without over-billing jobSum is 1.5, with over-billing it
						// is 3.5.
						for( int k = 0; k < jobHours.getDocumentCount(); k++ ) {
							com.cyteto.v20.document.Document tt = jobHours.getDocument( k );
							double assTime = 0.0;
							if (!useOverbilling){
								// The null check comes before documentLinkValue, so bits without
								// any invoice link are skipped rather than compared.
								if (!tt.getValue("InvoiceHeader").isNull() && tt.documentLinkValue( "InvoiceHeader" ).equals( document.createDocumentLink() )  ) {
									assTime = tt.doubleValue( "AssessableTime" );
								}

							}else{
								assTime = tt.doubleValue( "AssessableTime" );
							}
							jobSum += assTime;
							totalJobHoursSum += assTime;
						}
						Cell time = new Cell( jobSum );
						time.setProperty( "ALIGN", "RIGHT" );
						time.setProperty( "PRECISION", "2" );
						time.setProperty( "DURATION_FORMAT", durationDisplayStyle );
						sheet.set( 2, yData, time );

						Cell occupationName = new Cell( application.getCaption( sourceDoc.documentLinkValue( "Occupation" ), false ) );
						sheet.set( 3, yData, occupationName );
						jobOccupationHT.put(sourceDoc.stringValue( "Job" ), application.getCaption( sourceDoc.documentLinkValue( "Occupation" ), false ) );

						Cell employeeName = new Cell( application.getCaption( sourceDoc.documentLinkValue( "Employee" ), false ) );
						sheet.set( 4, yData, employeeName );
						jobEmployeeHT.put(sourceDoc.stringValue( "Job" ), application.getCaption( sourceDoc.documentLinkValue( "Employee" ), false ) );

						Cell customerName = new Cell( customer );
						sheet.set( 5, yData, customerName );

						// The row index advances only when a new job row was written.
						yData++;
						foundJobs.add(sourceDoc.stringValue( "Job" ));
						
					}
					// sum up assessable time of the job's time trackings
					Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings(jobHours);
					for (TimeTracking ttUtil : timeTrackingUtils) {
						assessableHourDouble += ttUtil.getAssessableTime();
					}
				}

			}
		}
		// Sum line of first worksheet
		if (totalJobHoursSum > 0.0) {
			Cell cell = new Cell( captions.get( "Chart", "Total", language ) );
			sheet.set( 0, yData, cell );

			Cell sum = new Cell( totalJobHoursSum );
			sum.setProperty( "ALIGN", "RIGHT" );
			sum.setProperty( "PRECISION", "2" );
			sum.setProperty( "DURATION_FORMAT", durationDisplayStyle );
			sheet.set( 2, yData, sum );
		}

		// Trackings are ordered by Date so the details sheet reads chronologically, regardless of
		// the order of the invoice lines.
		Sorting sorting = new Sorting( application );
		sorting.sort( "Date", true );
		allTrackings.sort(sorting.getComparator( application ));

		double hoursSum = 0.0;
		sheet.selectWorksheet("details");


		// Build list of time bits
		Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( allTrackings );
		for (TimeTracking ttUtil : timeTrackingUtils) {
			String noteString = "";
			double assessableTime = 0.0;
			// The date and job shown for a tracking are taken from its first time bit.
			com.cyteto.v20.document.Document firstBit = ttUtil.getTimeBit( 0 );

			// In this branch noteString stays empty, so the note column is blank when over-billing
			// is allowed.
			if (useOverbilling){
				// count booked time
				int maxPeriods = ttUtil.getPeriodCount();
				for( int i = 0; i < maxPeriods; i++ ) {
					assessableTime += ttUtil.getAssessableTime( i );
				}
			}else{
				// get only time bits from invoice

				int maxPeriods = ttUtil.getPeriodCount();
				// Example: periods of 1.0 h (this invoice, note "a"), 0.5 h (another invoice) and
				// 0 h (this invoice) give assessableTime 1.0 and the note "a" plus a newline.
				for( int i = 0; i < maxPeriods; i++ ) {
					DependentTimePeriod dtp = ttUtil.getDependentPeriod( i );
					DocumentLink invoiceLink = dtp.getInvoice();
					if( ( invoiceLink != null ) && ( invoiceLink.equals( document.createDocumentLink() ) ) ) {
						double periodAssTime = ttUtil.getAssessableTime( i );
						assessableTime += periodAssTime;
						if( periodAssTime > 0 ){
							String periodNote = ttUtil.getNote( i );
							if( periodNote == null ) {
								periodNote = "";
							}
							noteString += periodNote + "\n";//display comment only if positive time
						}
					}
				}

			}

			// Get job key
			String job = null;
			// If the job link cannot be resolved, the error is logged and job stays null.
			try {
				job = Links.getFirstKey( application, firstBit.documentLinkValue( "Job") );
			} catch (DataNotFoundException ex) {
				application.log(ex);
			}


			// Write in second worksheet
			// Date
			Cell trackDate = new Cell(firstBit.dateValue("Date"));
			sheet.set( 0, yDetail, trackDate );

			// Hours stored for the job in additionHT are added on top of the tracking's assessable
			// time.
			Double add = (Double)additionHT.get(job);//get Hours from Hashtable if Hour-value exist
			if ( add != null ){
				assessableTime += add.doubleValue();//add hours to existing assessable time
			}

			//hours, Round duration on 2 digits
			Value v = new Value(assessableTime);
			assessableTime = v.doubleValue();

			// hoursSum is the details total, built from the values after rounding.
			hoursSum += assessableTime;

			Cell time = new Cell( assessableTime );
			time.setProperty( "ALIGN", "RIGHT" );
			time.setProperty( "PRECISION", "2" );
			time.setProperty( "DURATION_FORMAT", durationDisplayStyle );
			sheet.set( 1, yDetail, time );

			//project
			Cell projectName = new Cell( project );
			sheet.set( 2, yDetail, projectName );

			//job
			Cell jobName = new Cell( job + " " + jobDescHT.get(job) );
			sheet.set( 3, yDetail, jobName );

			//occupation
			Cell occupationName = new Cell( jobOccupationHT.get(job) );
			sheet.set( 4, yDetail, occupationName );

			//employee
			Cell employeeName = new Cell( jobEmployeeHT.get(job) );
			sheet.set( 5, yDetail, employeeName );

			//note
			Cell note = new Cell( noteString );
			sheet.set( 6, yDetail, note );
			yDetail++;

			// Accumulates the rounded detail hours per job. Example: two trackings of 1.25 h and
			// 0.75 h for job J give an entry of 2.0 for J.
			Double jobTimesSum = new Double(0);
			if ( jobTimesHT.containsKey(job) ){
				jobTimesSum = jobTimesHT.get(job);
			}
			jobTimesSum = new Double(jobTimesSum.doubleValue() + assessableTime );
			jobTimesHT.put(job, jobTimesSum);
		}


		// Write last line
		if (hoursSum > 0.0) {
			Cell cell = new Cell( captions.get( "Chart", "Total", language ) );
			sheet.set( 0, yDetail, cell );

			Cell sum = new Cell( hoursSum );
			sum.setProperty( "ALIGN", "RIGHT" );
			sum.setProperty( "PRECISION", "2" );
			sum.setProperty( "DURATION_FORMAT", durationDisplayStyle );
			sheet.set( 1, yDetail, sum );
		}



		// Write Third Worksheet
		sheet.selectWorksheet("positions");

		// Re-sorts the same lines collection by Description. The job loop above has already
		// finished, so only the order of the positions rows is affected.
		sorting = new Sorting( application );
		sorting.sort( "Description", true );
		lines.sort(sorting.getComparator( application ));
		double positionsSum = 0.0;
		double positionsSumAlt = 0.0;
		MoneyExchange moneyExchange = projectile.getMoneyExchange();
		// Second pass over the invoice lines. Job lines are skipped here because their hours
		// already appear on the first two sheets.
		for( int i = 0; i < lines.getDocumentCount(); i++ ) {
			com.cyteto.v20.document.Document line = lines.getDocument( i );
			com.cyteto.v20.document.Document sourceDoc = null;

			try {
				sourceDoc = application.getDocument(
					line.getValue( "Source" ).documentLinkValue() );
			} catch (DataNotFoundException ex) {
				//Source-Doc deleted
			} catch (AccessException ex) {
				application.log(ex);
			}


			String type = "";
			String desc = "";
			String number = "";
			double price1 = 0.0;
			double price2 = 0.0;

			if( sourceDoc != null ) {
				if( !( ( sourceDoc.getType().equals( "Job" ) ) ) ) {

					type = captions.get( "Document", sourceDoc.getType(), language );
					// The quantity column shows the line's Hours value as a string, whatever the
					// source type.
					number = line.stringValue( "Hours" );

					// The price source depends on the document type. A type not listed below
					// leaves price1 at 0.0, but its row is still written with that zero price.
					if( sourceDoc.getType().equals( "Receipt" ) ) {
						desc = sourceDoc.stringValue( "Description" );
						// Receipts use the line's external price when the line has an
						// AmountExternal2 field; otherwise they use the receipt's own Amount.
						if (line.hasValue("AmountExternal2")) {
							price1 = getExternalPrice(line);
						}else {
							price1 = sourceDoc.doubleValue( "Amount" );
						}
					} else if( sourceDoc.getType().equals( "DirectCost" ) ) {
						desc = sourceDoc.stringValue( "Description" );
						price1 = sourceDoc.doubleValue( "Amount" );
					} else if( sourceDoc.getType().equals( "Travel" ) ) {
						desc = sourceDoc.stringValue( "Purpose" ) + " "
						+ sourceDoc.stringValue( "Destination" );
						price1 = getExternalPrice(line);
					} else if( sourceDoc.getType().equals( "Drive" ) ) {
						desc = sourceDoc.stringValue( "Purpose" ) + " "
						+ sourceDoc.stringValue( "Route" );
						price1 = getExternalPrice(line);
					} else if( sourceDoc.getType().equals( "ForeignInvoiceLine" ) ) {
						desc = sourceDoc.stringValue( "Description" );
						price1 = sourceDoc.doubleValue( "AmountInternal" );
					} else if( sourceDoc.getType().equals( "ItemSheet" ) ) {
						desc = application.getCaption( sourceDoc.documentLinkValue( "Item" ), false );
						price1 = sourceDoc.doubleValue( "AmountTotal" );
					} else if( sourceDoc.getType().equals( "Item" ) ) {
						desc = sourceDoc.stringValue( "Description" );
						price1 = sourceDoc.doubleValue( "SellingPrice" );//Verkaufspreis
					} else if( sourceDoc.getType().equals( "Budget" ) ) {
						desc = sourceDoc.stringValue( "Description" );
						price1 = sourceDoc.doubleValue( "BudgetExtern" );
					} else if( sourceDoc.getType().equals( "ResourceUsage" ) ) {
						desc = sourceDoc.stringValue( "Description" );
						price1 = getExternalPrice(line);
					} else if( sourceDoc.getType().equals( "Contract" ) ) {
						desc = sourceDoc.stringValue( "Description" );
						price1 = getExternalPrice(line);
					}

					// positionsSum is in the invoice currency, the one shown in the column 3
					// header.
					positionsSum += price1;

					if (secondCurrency) {
						try {
							// Converts at the current date, not the invoice date. If no rate is
							// found, price2 stays 0.0 and that row shows 0.00 in column 4.
							price2 = moneyExchange.convert(price1, fromCurrency, toCurrency, new DateTime());
						} catch( NoExchangeRateException ex ) {
							application.log(ex);
						}
						positionsSumAlt += price2;

						Cell p2 = new Cell(StringUtils.printPrecision(price2, 2));
						p2.setProperty("ALIGN", "RIGHT");
						sheet.set(4, yPos, p2);
					}


					Cell cost = new Cell( type );
					sheet.set( 0, yPos, cost );

					Cell description = new Cell( desc );
					sheet.set( 1, yPos, description );

					Cell num = new Cell( number );
					sheet.set( 2, yPos, num );

					Cell p1 = new Cell(StringUtils.printPrecision(price1, 2));
					p1.setProperty("ALIGN", "RIGHT");
					sheet.set(3, yPos, p1);

					yPos++;
				}
			}else{
				//Source-Doc deleted; positions without Source
				type = " ";
				number = line.stringValue( "Hours" );
				desc = line.stringValue( "Description" );
				price1 = getExternalPrice(line);
				positionsSum += price1;

				Cell cost = new Cell( type );
				sheet.set( 0, yPos, cost );

				Cell description = new Cell( desc );
				sheet.set( 1, yPos, description );

				Cell num = new Cell( number );
				sheet.set( 2, yPos, num );

				Cell p1 = new Cell(StringUtils.printPrecision(price1, 2));
				p1.setProperty("ALIGN", "RIGHT");
				sheet.set(3, yPos, p1);

				yPos++;

			}

		}

		// The positions total is shown only when the summed invoice-currency prices are positive.
		// The second-currency total follows the same condition.
		if (positionsSum > 0.0) {
			Cell cell = new Cell( captions.get( "Chart", "Total", language ) );
			sheet.set( 0, yPos, cell );

			Cell p1 = new Cell(StringUtils.printPrecision(positionsSum, 2));
			p1.setProperty("ALIGN", "RIGHT");
			sheet.set(3, yPos, p1);
			if (secondCurrency) {
				Cell p2 = new Cell(StringUtils.printPrecision(positionsSumAlt, 2));
				p2.setProperty("ALIGN", "RIGHT");
				sheet.set(4, yPos, p2);
			}
		}


		// print all positions
		String printFileName = projectile.getInvoicePath();
		new File( printFileName ).mkdirs();
		printFileName += java.io.File.separator + "TimeSheet.rtf";

		FileOutputStream out = null;
		try {
			// If the file cannot be opened, the error is logged and the download view is still
			// shown below.
			out = new FileOutputStream( printFileName );
			createRTF(sheet, out, 8, language);
		} catch( java.io.IOException ex ) {
			application.log(ex);
		}

		String purpose = captions.get( "Application", "TimeSheet", language);

		// Offers TimeSheet.rtf for download in a view titled with the TimeSheet caption.
		DownloadableFileset fileset = new DownloadableFileset( "$invoices/", application, false );
		fileset.add( "TimeSheet.rtf" );
		FilesetView filesetView = new FilesetView( application, purpose, fileset, "_new" );
		application.show( filesetView );

	}

	/**
	 * Queries the time bits of one job, ignoring access control. The query is limited to the
	 * invoice date frame; the start and end bounds are added only when the frame supplies them.
	 */
	private CollectionDocument jobTimes( com.cyteto.v20.document.Document document,
										 com.cyteto.v20.document.Document sourceDoc,
										 ProjectileSettings projectileSettings ) {
		// If the time bit template has a BookedTime field, bits with zero Time are also returned;
		// otherwise only bits with Time > 0 are returned.
		boolean useBookedTime = false; // TimeBits with 0 hours count
		
		DocumentTemplate timeBitTemplate = application.getTemplate( DocumentType.TIME_BIT );
		if (timeBitTemplate.hasValue( "BookedTime" )) {
			useBookedTime = true;
		}

		Query query = new Query();
		query.setDocumentType( DocumentType.TIME_BIT );
		query.setAccessControl( false );
		query.addQueryExpression(new QueryExpression( "Job", (byte) 0, new Value(sourceDoc.createDocumentLink()) ) );
		
		DateTime[] timeFrame = InvoiceHeader.getInvoiceDateFrame(document);
		DateTime start = timeFrame[0];
		DateTime end = timeFrame[1];

		if( start != null ) {
			query.addQueryExpression(new QueryExpression( "Date", (byte) 5, new Value(start) ) );
		}
		if( end != null ) {
			query.addQueryExpression(new QueryExpression( "Date", (byte) 3, new Value(end) ) );
		}
		if ( ! useBookedTime ) { // only time bits with hours
			query.add( Query.exp( "Time", ">", new Value(0.0) ) );
		}
		// Invoice headers with an InvoicePostBox field limit the query to bits already linked to
		// this invoice header.
		if (document.hasValue("InvoicePostBox")) {
			query.add( Query.exp( "InvoiceHeader", "=", new Value(document.createDocumentLink()) ) );
		}
		return application.performQuery(query);
	}

	/**
	 * Opens an A4 document, attaches an RTF writer to the stream, fills it and closes it. Any
	 * exception during this is logged, so the file may end up incomplete.
	 */
	public void createRTF( SpreadSheet sheet, FileOutputStream out, int fontSize , String language) {
		try {
			rtf_pdfDocument = new com.lowagie.text.Document(PageSize.A4);
			com.lowagie.text.rtf.RtfWriter.getInstance( rtf_pdfDocument, out );
			rtf_pdfDocument.open();
			createRTF_PDF( sheet, fontSize, language );
			rtf_pdfDocument.close();
		} catch( Exception ex ) {
			application.log(ex);
		}
	}

	/**
	 * Writes the title and then, in order: the data sheet, the net amount, the details sheet and
	 * the positions sheet. The title depends on the case. A DeliveryNoteDate field gives
	 * "Stundenprotokoll" plus the invoice key with its first character replaced by "S", so "R1001"
	 * becomes "S1001". Otherwise the grouped print action uses the description, and the other
	 * cases use the invoice number or, when the KHK setting is on, KHKInvoiceId.
	 */
	public void createRTF_PDF( SpreadSheet sheet, int fontsize, String language ) {

		Captions captions = application.getComponentOfType( Captions.class );

		PrintingSettings settings = projectile.getPrintingSettings();
		String key;
		if ( document.hasValue("DeliveryNoteDate") ) {
			key = document.stringValue("Invoice");
			String deliveryKey = "S"+key.substring(1);
			addTextLineToRTF_PDF(
				"Stundenprotokoll "+deliveryKey,
				fontsize * 2,
				"BOLD" );

		} else {
			DocumentTemplate invoiceTemplate = application.getTemplate( "InvoiceHeader");
			Value temp = invoiceTemplate.getProperty( "Action_PrintGrouped" );
			if ( temp!=null && temp.stringValue().equals( "actionEvent:Print1359Grouped" ) ) {
				addTextLineToRTF_PDF(
					captions.get( "Application", "Invoice", language )+" "
					+ document.stringValue( "Description"),
					fontsize * 2,
					"BOLD" );
			} else {
				if ( ! settings.getTakeKHKField()) {
					addTextLineToRTF_PDF(
						captions.get( "Application", "Invoice", language )+" "
						+ document.stringValue( "Invoice"),
						fontsize * 2,
						"BOLD" );
				} else {
					String khkId = "";
					// A null KHKInvoiceId leaves the title as the caption followed by a space.
					if ( ! document.getValue("KHKInvoiceId").isNull() ) {
						khkId = document.stringValue("KHKInvoiceId");
					}
					addTextLineToRTF_PDF(
						captions.get( "Application", "Invoice", language )+" "
						+ khkId ,
						fontsize * 2,
						"BOLD" );
				}
			}
		}



		// An empty bold paragraph is used as vertical spacing.
		addTextLineToRTF_PDF("", fontsize * 2, "BOLD" );

		addTextLineToRTF_PDF(
			captions.get( "Chart", "Sum proofs", language ),
			(int) ( fontsize * 1.5 ),
			"BOLD" );
		sheet.selectWorksheet("data");
		addWorkSheetToRTF_PDF( sheet, fontsize , true);

		// add summary of positions
		String currency = getCurrency();
		String amountStatement = StringUtils.printPrecision(document.doubleValue("InvoiceAmount"),2) + " " +  currency;
		if (document.hasValue("InvoiceAmount2") && !document.getValue("InvoiceAmount2").isNull()) {
			amountStatement = StringUtils.printPrecision(document.doubleValue("InvoiceAmount2"),2) + " " +  currency;
		}
		addTextLineToRTF_PDF(
			captions.get( "Chart", "NetAmount", language ) + ": " + amountStatement,
			(int) ( fontsize * 1.5 ),
			"BOLD" );


		addTextLineToRTF_PDF("", fontsize * 2, "BOLD" );


		addTextLineToRTF_PDF(
			captions.get( "Chart", "Single proofs", language ),
			(int) ( fontsize * 1.5 ),
			"BOLD" );
		// The details and positions headings are not separated by blank lines, unlike the sum
		// section above.
		sheet.selectWorksheet("details");
		addWorkSheetToRTF_PDF( sheet, fontsize , true);


		addTextLineToRTF_PDF(
			captions.get( "Chart", "Positions", language ),
			(int) ( fontsize * 1.5 ),
			"BOLD" );
		sheet.selectWorksheet("positions");
		addWorkSheetToRTF_PDF( sheet, fontsize , true);
		addTextLineToRTF_PDF( "", fontsize, null );
	}

	/**
	 * adds a paragraph with the given text to the RTF document.
	 *
	 * @param text text of the paragraph
	 * @param fontSize font size
	 * @param fontStyle BOLD, ITALIC, UNDERLINE or null for normal
	 */
	protected void addTextLineToRTF_PDF( String text, int fontSize, String fontStyle ) {
		// The checks are case-insensitive and a later match overrides an earlier one. Any unknown
		// or null style gives normal text.
		String style = "normal";
		if ( fontStyle != null ) {
			if ( fontStyle.toUpperCase().equals( "BOLD" ) ) {
				style = "bold";
			}
			if ( fontStyle.toUpperCase().equals( "ITALIC" ) ) {
				style = "italic";
			}
			if ( fontStyle.toUpperCase().equals( "UNDERLINE" ) ) {
				style = "underline";
			}
		}
		// bold, underline, italic
		com.lowagie.text.Font font = new com.lowagie.text.Paragraph(
			"" ).getFont();
		font.setSize( fontSize );
		font.setStyle(style);
		try {
			rtf_pdfDocument.add( new com.lowagie.text.Paragraph( text, font ) );
		} catch( com.lowagie.text.DocumentException ex ) {
			application.log(ex);
		}
	}

	/**
	 * Renders whichever worksheet is currently selected, so callers must select it first.
	 */
	protected void addWorkSheetToRTF_PDF( SpreadSheet sheet, int fontSize, boolean setHeader ) {
		sheet.addToRTF_PDF(rtf_pdfDocument, fontSize, setHeader);
	}


	/**
	 * Returns the default currency unless InvoiceAmount2 is set. In that case it uses the
	 * project's currency PrintConstant when the project, the currency and the constant are all
	 * present. A failed link lookup is logged and the default is kept.
	 */
	private String getCurrency() {
		String currency = projectile.getDefaultCurrency().getPrintConstant(); // get DefaultCurrency
		if (document.hasValue("InvoiceAmount2") && !document.getValue("InvoiceAmount2").isNull()) { // if two currencies
			// get currency of invoice
			try {
				if (document.hasValue("Project") && !document.getValue("Project").isNull()) {
					com.cyteto.v20.document.Document project = document.followLink("Project", false);
					if (project.hasValue("Currency") && !project.getValue("Currency").isNull() ) {
						com.cyteto.v20.document.Document pc = project.followLink("Currency", false);
						if (pc.hasValue("PrintConstant") && !pc.getValue("PrintConstant").isNull()) {
							currency = pc.getValue("PrintConstant").stringValue();
						}
					}
				}
			} catch (DataNotFoundException e) {
				application.log(e);
			} catch (AccessException e) {
				application.log(e);
			}
		}
		return currency;
	}

	/**
	 * Prefers AmountExternal2 when that field exists and is not null; otherwise it returns
	 * AmountExternal.
	 */
	private double getExternalPrice(com.cyteto.v20.document.Document line) {
		if (line.hasValue("AmountExternal2") && !line.getValue("AmountExternal2").isNull()) {
			return line.doubleValue("AmountExternal2");
		}else {
			return line.doubleValue("AmountExternal");
		}
	}

}
