package de.norvovex.project.printing;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.templating.TemplateProcessor;
import com.cyteto.v20.queue.Execution;
import com.cyteto.v20.queue.QueueUtils;
import com.cyteto.v20.queue.SimplePresentResultAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.EasyFile;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class OfferPrintOut {


	public static String formatDate(DateTime date, boolean withDay) {
		String formatedDate = "";
		// fields: 5 = day of month, 1 = year, 2 = month (0-based)
		DateTime rawDate = new DateTime(date);
		// Calendar-style fields: 5 is the day of month, 1 is the year, 2 is the zero-based month.
		String tag = new Value(rawDate.get(5)).toString();
		String jahr = new Value(rawDate.get(1)).toString();
		String monat = "";

		int monatInt = rawDate.get(2);
		// Month names are German and indexed from zero; a value outside 0 to 11 leaves the month
		// empty, giving for example "3.  2024".
		if (monatInt == 0) {
			monat = "Januar";
		} else if (monatInt == 1) {
			monat = "Februar";
		} else if (monatInt == 2) {
			monat = "März";
		} else if (monatInt == 3) {
			monat = "April";
		} else if (monatInt == 4) {
			monat = "Mai";
		} else if (monatInt == 5) {
			monat = "Juni";
		} else if (monatInt == 6) {
			monat = "Juli";
		} else if (monatInt == 7) {
			monat = "August";
		} else if (monatInt == 8) {
			monat = "September";
		} else if (monatInt == 9) {
			monat = "Oktober";
		} else if (monatInt == 10) {
			monat = "November";
		} else if (monatInt == 11) {
			monat = "Dezember";
		}
		if (withDay) {
			// With day the result reads like "3. März 2024"; without it, "März 2024".
			formatedDate = tag + ". " + monat + " " + jahr;
		} else {
			formatedDate = monat + " " +jahr;
		}
					
		return formatedDate;
	}


	public static String letterForNumber(int i) {

		String letter = "";
		// Maps the number onto A to Z by taking it modulo 26 and adding the code of 'A'; 0 gives
		// "A", 25 gives "Z", 27 gives "B". A negative input gives a character below 'A'.
		int j = (i % 26) + 65;
		char[] c = { (char) j };
		letter = new String(c);
		return letter;
	}

	public static String fillTable(String field1, String field2,
			String field3, String field4) {
		String emptyTable = "";
		// A null fourth field selects the three-cell row layout used for budgets and items; any
		// other value gives the four-cell layout used for jobs.
		if (field4 == null) {
			
			// Each row opens with a closing brace and ends with an opening brace, so the fragment
			// only fits where the template leaves an open group; the cellx values are right cell
			// borders in twips.
			emptyTable = emptyTable
					+ "}\\trowd \\trgaph70\\trleft284 \\clvertalt\\cltxlrtb ";
			emptyTable = emptyTable
					+ "\\cellx5103\\clvertalt\\cltxlrtb \\cellx5812\\clvertalt\\cltxlrtb ";
			emptyTable = emptyTable
					+ "\\cellx7088\\clvertalt\\cltxlrtb \\cellx8080\\pard \\nowidctlpar\\widctlpar\\intbl";
			emptyTable = emptyTable + "\\adjustright {\\f16\\fs20 " + field1
					+ "\\cell " + field2 + "\\cell }\\pard ";
			emptyTable = emptyTable
					+ "\\qr\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 "
					+ field3 + "\\cell }\\pard ";
			emptyTable = emptyTable
					+ "\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 \\cell }\\pard \\nowidctlpar";
			emptyTable = emptyTable
					+ "\\widctlpar\\intbl\\adjustright {\\f16\\fs20 \\row }\\pard \\nowidctlpar\\widctlpar\\adjustright {";

		} else {
			emptyTable = emptyTable
					+ "}\\trowd \\trgaph70\\trleft284 \\clvertalt\\cltxlrtb ";
			emptyTable = emptyTable
					+ "\\cellx4111\\clvertalt\\cltxlrtb \\cellx5103\\clvertalt\\cltxlrtb ";
			emptyTable = emptyTable
					+ "\\cellx5812\\clvertalt\\cltxlrtb \\cellx7088\\pard ";
			emptyTable = emptyTable
					+ "\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 " + field1
					+ "\\cell }\\pard ";
			emptyTable = emptyTable
					+ "\\qr\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 " + field2
					+ "\\cell }\\pard ";
			emptyTable = emptyTable
					+ "\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 " + field3
					+ "\\cell }\\pard ";
			emptyTable = emptyTable
					+ "\\qr\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 " + field4
					+ "\\cell }\\pard ";
			emptyTable = emptyTable
					+ "\\nowidctlpar\\widctlpar\\intbl\\adjustright { ";
			emptyTable = emptyTable
					+ "\\f16\\fs20 \\row }\\pard \\nowidctlpar\\widctlpar\\adjustright {";
		}

		return emptyTable;
	}

	public static EasyFile printMZ(EasyFile file, Document document, String link) {

		Application application = document.getApplication();
		
		// The RTF template path is resolved against the working directory plus the OfferTemplate
		// system property.
		String invoiceTemplate = Fullname.fullname(".") + File.separatorChar
		+ application.getSystemProperty("OfferTemplate").stringValue();
		TemplateReplacer template = new TemplateReplacer(invoiceTemplate);

		Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
		PrintingSettings settings = projectile.getPrintingSettings();
		
		boolean useOpenOffice = settings.getEnableOpenOffice();
		
		OfferHeader invUtil = new OfferHeader(document);
		Document project = invUtil.getProjectDocument();
		Project projectUtil = new Project(project);
		// Address and info-line placeholders are filled before the data section, so writeDataMZ
		// sees a template with those fields already replaced.
		Map addressFieldMap = writeAddress(document, projectUtil, application, (byte)0, useOpenOffice);
		Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
		while (addressFieldIterator.hasNext()) {
			String addressFieldKey = (String)addressFieldIterator.next();
			String addressField = (String)addressFieldMap.get(addressFieldKey);
			template.replace(addressFieldKey, addressField);
		}
		// infoline
		Map infosMap = writeInfoLine(document);
		Iterator infoFieldIterator = infosMap.keySet().iterator();
		while (infoFieldIterator.hasNext()) {
			String infoFieldKey = (String)infoFieldIterator.next();
			String infoField = (String)infosMap.get(infoFieldKey);
			template.replace(infoFieldKey, infoField);
		}
		writeDataMZ(template, document);
		template.print(file, link);
		// Releases the template after printing; it must not be used after this call.
		template.finalize();
		return file;
	}
	
	protected static void writeDataMZ(TemplateReplacer template,
			Document document) {

		// collect document data
		// offer
		Application application = document.getApplication();

		Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
		
		Document config = projectile.getCustomization("Projectile");
		// Both tables are keyed by the job's "Job" value, so two offer lines with the same job
		// leave only the last one.
		Hashtable<String, Document> jobsInOffer = new Hashtable<String, Document>();
		Hashtable<String, Document> jobsAsOfferLine = new Hashtable<String, Document>();
		Value hoursPerDay = new Value(application.getUserHoursPerDay());

		// collect data
		ValueList offerLines = document.collectionValue("OfferLines");
		
		for (int i = 0; i < offerLines.size(); i++) {
			Value lineKey = new Value(offerLines.get(i)
					.documentLinkValue());
			DocumentLink link = lineKey.documentLinkValue();
			Document offerLineDoc = null;
			Document sourceDoc = null;
			// Lines that cannot be loaded are reported and skipped, so a single bad link does not
			// stop the printout.
			try {
				offerLineDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
			if (offerLineDoc != null) {
				try {
					sourceDoc = application.getDocument(offerLineDoc
							.get("Source").documentLinkValue());
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if (sourceDoc != null
						&& sourceDoc.getType().equals("Job")) {
					String jobKey = sourceDoc.stringValue("Job");
					jobsInOffer.put(jobKey, sourceDoc);
					jobsAsOfferLine.put(jobKey, offerLineDoc);
				}
			}
		}

		// RTF paragraph break; newPoint adds a list bullet numbered "1." in front of each job
		// entry.
		String newLine = "\\par ";
		String newPoint = "{\\listtext\\pard\\plain\\f16\\fs20\\cgrid \\hich\\af16\\dbch\\af0\\loch\\f16 1.\\tab}";

		int printPrecision = projectile.getDefaultCurrency().getPrecision();
		String printConstant = projectile.getDefaultCurrency().getPrintConstant();

		double sum = document.doubleValue("Amount");
		double total = document.doubleValue("OfferTotal");
		String symbol1 = printConstant; // currency symbol

		if ((config != null)
				&& config.hasValue("PrintEuroSymbol")
				&& config.booleanValue("PrintEuroSymbol")) {
			// The euro sign is swapped in only when the configuration flag is set and the currency
			// print constant is exactly "EUR"; other currencies keep their constant.
			if (printConstant.equals("EUR")) {
				symbol1 = PrintOutUtils.EURO_SYMBOL_RTF;
			}
		}
		template.replace("Waehrung", symbol1); 
		template
				.replace("Nettobetrag", StringUtils
						.printPrecision(sum, printPrecision));
		
		template.replace("Gesamtbetrag", StringUtils.printPrecision(total,
				printPrecision));

		// fill new result Information from projekt match
		Value temp = null;
		if (document.hasValue("OfferDate")) {
			temp = document.get("OfferDate");
		}

		String projektNummer = "";
		Document project = null;
		// Resets temp, which drops the offer date read just above before the project is looked up.
		temp = null;
		if (document.hasValue("Project")) {
			temp = document.get("Project");
		}

		// Access and not-found errors are silently ignored, leaving the project number empty and
		// project null.
		if (temp != null && !temp.isNull()) {
			try {
				project = application.getDocument(temp.documentLinkValue());
				projektNummer = project
						.stringValue("Description");

			} catch (AccessException ex) {
			} catch (DataNotFoundException ex) {
			}
		}
		template.replace("ProjektNummer", projektNummer);

		// jobs in subprojekt
		Project projectUtil = new Project(project);

		// Subprojects and jobs are read from the offer's project; the top project fills the first
		// "Projekte" block and each subproject fills the next one.
		CollectionDocument allProjects = projectUtil.getSubprojects(true);
		CollectionDocument allJobs = projectUtil.getJobs(false, true);

		template
				.replacePosition(
						"Projekte",
						"Projektbezeichnung",
						project
								.stringValue("Description")
								+ newLine);

		String descriptionOfJobs ="";
		String tableRowString = "\\par ";
		Value jobTime = null;
		

		for (int jobCount = 0; jobCount < allJobs
				.getDocumentCount(); jobCount++) {

			Document currentJob = allJobs.getDocument(jobCount);Document matchingOfferLine = null;
			matchingOfferLine = jobsAsOfferLine.get(currentJob
					.stringValue("Job"));

			if (matchingOfferLine != null) {
				descriptionOfJobs = descriptionOfJobs + newPoint
						+ currentJob.stringValue("Description");
				// Every job but the last in the list ends with a paragraph break and the last with
				// a line break; the check uses the list position, so if the last job has no offer
				// line the last printed entry still ends with a paragraph break.
				if (jobCount < allJobs.getDocumentCount() - 1) {
					descriptionOfJobs = descriptionOfJobs + newLine;
				} else {
					descriptionOfJobs = descriptionOfJobs + "\\line";
				}
				// check here for prices for this job
				jobTime = new Value(
						matchingOfferLine
								.doubleValue("Hours")
								/ hoursPerDay.doubleValue());
				jobTime.round(2);

				Value priceValue = new Value(Value.round(
						matchingOfferLine
								.doubleValue("AmountExternal"),
						2));
				String priceExternal = StringUtils.printPrecision(
						priceValue.doubleValue(), 2);

				tableRowString = tableRowString
						+ fillTable(currentJob
								.stringValue("Description"),
								jobTime.stringValue() + " MT ",
								symbol1,
								priceExternal);
			}

			
		}
		tableRowString = tableRowString + "\\line ";
		template.replacePosition("Projekte", "APbezeichnung",
				descriptionOfJobs);
		template.replacePosition("Projekte", "APTabelle",
				tableRowString);

		// Each replacePosition call fills the next repetition of the "Projekte" block, so the
		// order of the three calls per project has to match the template's field order.
		for (int projectCount = 0; projectCount < allProjects
				.getDocumentCount(); projectCount++) {
			// Projektbezeichnung 1
			// jeweilige APs

			Document currentProject = allProjects
					.getDocument(projectCount);

			template
					.replacePosition(
							"Projekte",
							"Projektbezeichnung",
							currentProject
									.stringValue("Description")
									+ newLine);

			Project currentUtil = new Project(currentProject);

			allJobs = currentUtil.getJobs(false, true);

			// reset the job description string and table string
			descriptionOfJobs ="";
			tableRowString = "\\par ";
			

			for (int jobCount = 0; jobCount < allJobs
					.getDocumentCount(); jobCount++) {

				Document currentJob = allJobs.getDocument(jobCount);Document matchingOfferLine = null;
				matchingOfferLine = jobsAsOfferLine.get(currentJob
						.stringValue("Job"));

				if (matchingOfferLine != null) {
					descriptionOfJobs = descriptionOfJobs + newPoint
							+ currentJob.stringValue("Description");

					if (jobCount < allJobs.getDocumentCount() - 1) {
						descriptionOfJobs = descriptionOfJobs + newLine;
					} else {
						descriptionOfJobs = descriptionOfJobs + "\\line";
					}
					// check here for prices for this job
					jobTime = new Value(
							matchingOfferLine
									.doubleValue("Hours")
									/ hoursPerDay.doubleValue());
					jobTime.round(2);
					Value priceValue = new Value(Value
							.round(
									matchingOfferLine
											.doubleValue("AmountExternal"),
									2));
					String priceExternal = StringUtils
							.printPrecision(priceValue.doubleValue(), 2);

					tableRowString = tableRowString
							+ fillTable(currentJob
									.stringValue("Description"),
									jobTime.stringValue()
											+ " MT ",
									symbol1,
									priceExternal);
				}
			}

			
			template.replacePosition("Projekte", "APbezeichnung",
					descriptionOfJobs);
			template.replacePosition("Projekte", "APTabelle",
					tableRowString);
		}

		String budgetString = "";
		String itemString = "";

		// Second pass over the offer lines: budget and item sources become three-cell rows, while
		// job sources were already placed in the project blocks above.
		for (int i = 0; i < offerLines.size(); i++) {
			Value lineKey = new Value(offerLines.get(i)
					.documentLinkValue());
			DocumentLink link = lineKey.documentLinkValue();
			Document offerLineDoc = null;
			Document sourceDoc = null;
			try {
				offerLineDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
			if (offerLineDoc != null) {
				try {
					sourceDoc = application.getDocument(offerLineDoc
							.get("Source").documentLinkValue());
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if (sourceDoc != null) {
					// external price
					Value extPrice = new Value(Value.round(
							offerLineDoc.doubleValue("AmountExternal"),
							2));
					String extPriceString = StringUtils.printPrecision(
							extPrice.doubleValue(), 2);
					if (sourceDoc.getType().equals(
							"Budget")) {
						budgetString = budgetString
								+ fillTable(sourceDoc
										.stringValue("Description"),
										symbol1,
										extPriceString,
										null);
					} else if (sourceDoc.getType().equals(
							"Item")) {
						itemString = itemString
								+ fillTable(sourceDoc
										.stringValue("Description"),
										symbol1,
										extPriceString,
										null);
					}
				}
			}
		}
		template.replace("Budgets", budgetString);
		template.replace("Items", itemString);
	}
	
    public static EasyFile printICD(EasyFile file,Document document,String link,Value queueMode) {
            Application application = document.getApplication();
            
        	Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
    		PrintingSettings settings = projectile.getPrintingSettings();
    		
            boolean useOpenOffice = settings.getEnableOpenOffice();
            
            File openOfficeTemplate = null;
            OfferHeader offerUtil = new OfferHeader(document);
            Document project = offerUtil.getProjectDocument();
            Project projectUtil = new Project(project);
            EasyFile printFile = new EasyFile(file);

            // Without a project nothing is printed, and the returned file is an unfilled copy of
            // the one passed in.
            if (project != null) {
                    
                    // A non-null parent project marks a subproject, which is printed with the
                    // short offer template rather than the long one.
                    if (project.hasValue("ParentProject") && (!project.get("ParentProject").isNull())) {
                            // then we know, that this is a subproject, that's why we have to print the
                            // short offer
                            String type = "_CONS";
                            String offerTemplate = Fullname.fullname(".") + File.separatorChar
                                                    + application.getSystemProperty("ShortOfferTemplate").stringValue();
                            if ((project.hasValue("TemplateType")) && (!project.getValue("TemplateType").isNull())) {
                                    String temp = project.stringValue("TemplateType");
                                    // Template types starting with "Vertrieb" select the "_VERT"
                                    // variant; all other subprojects use "_CONS".
                                    if (temp.startsWith("Vertrieb")) {
                                            type = "_VERT";
                                    }

                            }

                            // insert the type before the first occurence of .rtf
                            int index = offerTemplate.indexOf(".rtf");
                            // Only the first ".rtf" is changed, so "x/offer.rtf" becomes
                            // "x/offer_CONS.rtf"; a path without ".rtf" is used as it stands.
                            if (index > -1) {
                                    String before = offerTemplate.substring(0, index);
                                    String after = offerTemplate.substring(index);
                                    offerTemplate = before + type + after;
                            }

                        TemplateReplacer template = null;
                    	if (useOpenOffice) {
                    		String openOfficeTemplateFileName = getTemplate(document, settings);
                    		// With no configured OpenOffice template name the template file stays
                    		// null and is handed to the processor as null.
                    		if (!StringUtils.isEmpty(openOfficeTemplateFileName)) {
                    			openOfficeTemplate = new File(Fullname.fullname(settings.getOOTemplateDir() + "/" + openOfficeTemplateFileName));
                    		}
                    		template = new TemplateReplacer(document);
                    	} else {
                    		template = new TemplateReplacer(offerTemplate);
                    	}
                    	
                            Map addressFieldMap = writeAddress(document,projectUtil, application, (byte) 0, useOpenOffice);
                            Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
                            while (addressFieldIterator.hasNext()) {
                                String addressFieldKey = (String)addressFieldIterator.next();
                                String addressField = (String)addressFieldMap.get(addressFieldKey);
                                template.replace(addressFieldKey, addressField);
                            }
                            // infoline
                            Map infosMap = writeInfoLine(document);
                            Iterator infoFieldIterator = infosMap.keySet().iterator();
                            while (infoFieldIterator.hasNext()) {
                                String infoFieldKey = (String)infoFieldIterator.next();
                                String infoField = (String)infosMap.get(infoFieldKey);
                                template.replace(infoFieldKey, infoField);
                            }
                            writeData(template, document, (byte) 0, "Undefined", useOpenOffice);
                        	if (useOpenOffice) {
                                OOFilters.Format outputFormat;
                                if (settings.getOutputFormatOffer() != null) {
                                        outputFormat = settings.getOutputFormatOffer();
                                } else {
                                        outputFormat = settings.getOutputFormat();
                                }
                                printFile.setDir(new File(projectile.getInvoicePath()));
                        		// The system property "bsm.openoffice.queue" chooses between
                        		// background printing through the queue and direct conversion
                        		// through the connection pool.
                        		if (Value.toBoolean(System.getProperty("bsm.openoffice.queue", "false"))) {
                        			printInQueue (application, settings, printFile, document, template, openOfficeTemplate, outputFormat, queueMode);
                        		} else {
	                        		OOConnectionPool connectionPool = (OOConnectionPool)application.getComponentOfType(OOConnectionPool.class);
	                       			TemplateProcessor ooTemplate = new TemplateProcessor();
	                       			ooTemplate.replace(application, connectionPool, template, openOfficeTemplate, printFile, outputFormat);
                        		}
                        	} else {
                                // The RTF path writes to the passed-in file, not to printFile, so
                                // the returned printFile never receives the RTF output.
                                template.print(file, link);
                                template.finalize();
                            }

                                    
                    } else {
                    	// Long template
                        String offerTemplate = Fullname.fullname(".") + File.separatorChar
			+ application.getSystemProperty("OfferTemplate").stringValue();
                        
                        TemplateReplacer template = null;

                    	if (useOpenOffice) {
                    		String openOfficeTemplateFileName = settings.getOOOfferTemplate();
                    		if (!StringUtils.isEmpty(openOfficeTemplateFileName)) {
                    			openOfficeTemplate = new File(Fullname.fullname(settings.getOOTemplateDir() + "/" + openOfficeTemplateFileName));
                    		}
                    		template = new TemplateReplacer(document);
                    	} else {
                    		template = new TemplateReplacer(offerTemplate);
                    	}
                            writeDataICD(template, document);

                        	if (useOpenOffice) {
                                OOFilters.Format outputFormat;
                                if (settings.getOutputFormatOffer() != null) {
                                        outputFormat = settings.getOutputFormatOffer();
                                } else {
                                        outputFormat = settings.getOutputFormat();
                                }
                                // In the long template only the extension is changed; the
                                // directory of the returned file stays as passed in, unlike the
                                // short template, which sets the invoice path.
                                printFile.setExtension(OOFilters.getExtension(outputFormat));
                        		if (Value.toBoolean(System.getProperty("bsm.openoffice.queue", "false"))) {
                        			printInQueue (application, settings, printFile, document, template, openOfficeTemplate, outputFormat, queueMode);
                        		} else {
	                        		OOConnectionPool connectionPool = (OOConnectionPool)application.getComponentOfType(OOConnectionPool.class);
	                       			TemplateProcessor ooTemplate = new TemplateProcessor();
	                       			ooTemplate.replace(application, connectionPool, template, openOfficeTemplate, printFile, outputFormat);
                        		}
                        	} else {
                                printFile.setExtension("rtf");
                                template.print(printFile, link);
                                template.finalize();
                            }

                    }

            }
            return printFile;
    }


	private static void printInQueue(Application application, PrintingSettings settings, EasyFile printFile, Document document,
			TemplateReplacer template, File openOfficeTemplate, OOFilters.Format outputFormat, Value queueMode)
	{
    	try {
			// Reloads the header by link so the queued task works on a fresh copy; a missing
			// document becomes an unchecked exception because this method declares no checked
			// exceptions.
			document = application.load(new DocumentLink(document));
		} catch (DataNotFoundException e1) {
			RuntimeException ex = new RuntimeException(e1);
			throw ex;
		}
    	
		// The caller's language is captured before any switch, and that captured value is what the
		// print task receives, not the default language set just below.
		String language = application.getLanguage();
		String defaultLanguage = (String)application.getData("DefaultLanguage");
		if (defaultLanguage != null) {
			application.setLanguage(defaultLanguage);
		}
		// Tells the caller through the passed-in Value that the job went to the queue, so the
		// caller knows the file is not ready yet and will be presented later by the result action.
		queueMode.setValue(true);

		// A local class so the result action carries its own settings, file and offer header; the
		// action must be serializable, which is why it declares a serialVersionUID.
		class PresentPrintResult extends SimplePresentResultAction {

			private static final long serialVersionUID = 1L;

			private PrintingSettings settings;

			private EasyFile resultFile;

			private Document offerHeader;

			public PresentPrintResult(PrintingSettings settings,EasyFile resultFile, Document offerHeader) {
				super(Loc.untranslated("Print Offer"));
				this.settings = settings;
				this.resultFile = resultFile;
				this.offerHeader = offerHeader;
			}

			@Override
			public void perform(Application application) {
				PrintOutUtils.linkAndDisplayResult(application, this.settings, resultFile, offerHeader);
			}
		}

		PresentResultAction presentResultAction = new PresentPrintResult(settings, printFile, document);
		
		PrintTask printTask = new PrintTask(application.getClientId(), application.getUserId(), null, presentResultAction, template, openOfficeTemplate, printFile, outputFormat, language, false);
    	// Queue failures are shown to the user rather than thrown, so the caller returns normally
    	// even when the task was never queued.
    	try {
    		QueueUtils.performTask((WebBasedApplication)application, printTask, new Execution());
    	} catch (Exception ex) {
    		application.show(ex);
    	}
	}
}
