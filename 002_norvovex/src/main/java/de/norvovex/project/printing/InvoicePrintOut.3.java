package de.norvovex.project.printing;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.openoffice.templating.SimpleContextData;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.calendar.Calendar;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.Employee;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.SystemDocument;
import de.norvovex.views.invoice.PrintInvoice_Binz;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Fills the invoice printing template with the invoice positions and the
 * header data of an invoice (project number, invoice number, net amount,
 * gross amount etc.).
 */
public class InvoicePrintOut {
    
    
        /**
         * Fills the template with the positions and all other data of the invoice.
         */
	public static void writeData (
		TemplateReplacer template, 
		Document document, 
		byte outputType, 
		boolean isClosingInvoice,
		String groupingMode,
		boolean displayManDays,
		boolean cancel,
		boolean useOpenOffice,
                DecimalFormat currencyFormat ) {
            
                Application application = document.getApplication();

                InvoiceHeader invUtil = new InvoiceHeader(document);
                CollectionDocument lines = invUtil.getLines();
                
                CollectionDocument printLines = new CollectionDocument(application);
                
                Document compensationLine = null;
                // A rounding position flagged SkipPrinting is left out of the printed lines. It is
                // remembered so that its amount can later be subtracted from the net sum and
                // printed under "Rundung". If several such lines exist, only the last one is kept.
                for (Document line : lines) {
                    boolean add = true;
                    if (line.hasValue("RoundingPosition") && line.booleanValue("RoundingPosition")) {
                        Value skip = line.getProperty("RoundingPosition", "SkipPrinting");
                        if (skip != null && !skip.isNull() && skip.booleanValue()) {
                            add = false;
                            compensationLine = line;
                        }
                    }
                    if (add) {
                        printLines.addDocument(line);
                    }
                }
            
                int precision = 2;
                
                Projectile projectile = 
                    (Projectile) application.getComponentOfType(Projectile.class);
                
                Document invoiceProject = null;
                Currency projectCurrency = null;
                boolean setProjectCurrency = false;
                
                // Find out whether this invoice is international
                // (customer language other than German).
                boolean international = false;
                
                Double printCurrencyRate = null;
                
                if (document.hasValue("Project") && !document.getValue("Project").isNull()) {
                    try {
                        DocumentLink projectLink = document.documentLinkValue ("Project");
                        projectLink.setAccessControl(false);
                        invoiceProject = application.getDocument (projectLink);
                    
                        if (invoiceProject != null) {
                            if (invoiceProject.hasValue("Currency")
                                    && !invoiceProject.getValue("Currency").isNull()) {
                                DocumentLink currencyLink = invoiceProject.documentLinkValue("Currency");
                                currencyLink.setAccessControl(false);
                                projectCurrency = projectile.getCurrencyByLink(currencyLink);
                            }

                            if (!invoiceProject.getValue("Rate").isNull()) {
                                printCurrencyRate = new Double(invoiceProject.doubleValue("Rate"));
                            }
                            
                            if (invoiceProject.hasValue("Customer") 
                                    && !invoiceProject.getValue("Customer").isNull()) {
                                DocumentLink customerLink = invoiceProject.documentLinkValue("Customer");
                                customerLink.setAccessControl(false);
                                Document customer = application.getDocument(customerLink);
                                if (customer.hasValue("Language") && !customer.getValue("Language").isNull()) {
                                    String language = customer.stringValue("Language");
                                    if (!language.equals("German")) {
                                        international = true;
                                    }
                                }                            
                            }
                        }
                    } catch (AccessException ex) {
                        application.log(ex);
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    }
                }

                // An exchange rate on the invoice itself overrides the one taken from the project.
                if (document.hasValue("Rate") && !document.getValue("Rate").isNull()) {
                    printCurrencyRate = new Double(document.doubleValue("Rate"));
                }
                
                Currency defaultCurrency = projectile.getDefaultCurrency();
                boolean multiCurrency2 = application.hasModule("MultiCurrency2");
                if (multiCurrency2 && invoiceProject != null && invoiceProject.hasValue("ProjectCurrency")) {
                	DocumentLink currencyLink = invoiceProject.documentLinkValue("ProjectCurrency");
                    currencyLink.setAccessControl(false);
                    defaultCurrency = projectile.getCurrencyByLink(currencyLink);
                }
                // setProjectCurrency is true only when the project has a currency different from
                // the default or project currency. In that case the project currency becomes the
                // primary print currency and the default currency becomes the secondary one.
                if (projectCurrency != null && !projectCurrency.equals(defaultCurrency)) setProjectCurrency = true;
                
                PrintingSettings settings = projectile.getPrintingSettings();
                int printPrecisionTime = settings.getPrintingPrecisionTime();
                
                int printPrecisionMoney = 2;
                String printConstant = "";
                String symbol1 = "";
                // Without a separate project currency, the precision and print constant come from
                // the default currency. Under MultiCurrency2 only the displayed symbol follows the
                // project currency.
                if (!setProjectCurrency) {
                    printPrecisionMoney = projectile.getDefaultCurrency().getPrecision();
                    printConstant = projectile.getDefaultCurrency().getPrintConstant();
                    symbol1 = printConstant;
                    if (multiCurrency2 && projectCurrency != null) symbol1 = projectCurrency.getPrintConstant();
                } else {
                    printPrecisionMoney = projectCurrency.getPrecision();
                    printConstant = projectCurrency.getPrintConstant();
                    symbol1 = printConstant;
                }
                
                boolean enableOpenOffice = settings.getEnableOpenOffice();
                Document config = projectile.getCustomization("Projectile");
                // The RTF euro symbol is used only when OpenOffice output is off, because the RTF
                // escape would otherwise appear literally in the document.
                if (config != null && config.hasValue("PrintEuroSymbol") 
                        && config.booleanValue("PrintEuroSymbol") && !enableOpenOffice
                        && printConstant.equals("EUR")) {
                    symbol1 = PrintOutUtils.EURO_SYMBOL_RTF;
                }
                
                int printPrecision2 = 2;
                String printConstant2 = "";
                String symbol2 = "";
                MoneyExchange moneyExchange = projectile.getMoneyExchange();
                if (!setProjectCurrency) {
                    printPrecision2 = projectile.getSecondaryCurrency().getPrecision();
                    printConstant2 = projectile.getSecondaryCurrency().getPrintConstant();
                    symbol2 = printConstant2;
                } else {
                    printPrecision2 = projectile.getDefaultCurrency().getPrecision();
                    printConstant2 = projectile.getDefaultCurrency().getPrintConstant();
                    symbol2 = printConstant2;
                    // When no rate is stored on the invoice or project, the current rate from the
                    // default currency to the project currency is used. If no exchange rate
                    // exists, it falls back to 1.0 below.
                    if (printCurrencyRate == null) {
                        try {
                            printCurrencyRate = 
                                new Double(moneyExchange.convert (1.0, printConstant2, printConstant, new DateTime()));
                        } catch (NoExchangeRateException ex) {
                        }
                    }
                }

                // From here on printCurrencyRate is never null, so the many multiplications below
                // can unbox it directly.
                if (printCurrencyRate == null) printCurrencyRate = new Double(1.0);
                
                // Store the print parameters in the application data.
                application.putData("printCurrencyRate", printCurrencyRate);
                application.putData("printPrecisionMoney", printPrecisionMoney);
                application.putData("currencyFormat", currencyFormat);
                
                // Unlike symbol1, this check does not test enableOpenOffice.
                if (config != null && config.hasValue("PrintEuroSymbol") 
                        && config.booleanValue("PrintEuroSymbol")
                        && printConstant2.equals("EUR")) {
                    symbol2 = PrintOutUtils.EURO_SYMBOL_RTF;
                }
                
                DateTime date = new DateTime();
                if (!document.getValue("InvoiceDate").isNull()) {
                    date = document.dateValue("InvoiceDate");
                }

                double rate = 0;
                double sum = document.doubleValue("InvoiceAmount");
                double total = document.doubleValue("InvoiceTotal");

                template.replace ("Waehrung", symbol1);
                if (groupingMode.equals("Undefined") || groupingMode.equals("No grouping")) {
                    template.replace ("WHR", symbol1);
                    template.replace ("WHRPreis", symbol1);
                }

                String newLine = "";
                SystemDocument system = projectile.getSystemDocument();
                // The line-break token must match the output format: RTF, HTML, or plain newline
                // for OpenOffice. Description and note texts replace "\n" with it.
                if (system.getDisplayOption().equals("RTF")) {
                    newLine = "\\line ";
                } else {
                    newLine = "<br>";
                }
                if (useOpenOffice) {
                    newLine = "\n";
                }

                double workingHoursDay = 8.0;
                ConfigDocument configDoc = projectile.getConfig();
                String branch = configDoc.getFiliale();
                Calendar calendar = projectile.getCalendar(branch);
                if (calendar != null) {
                    workingHoursDay = calendar.getWorkingHoursDay();
                }
                // A calendar value of zero or less would make every division by working hours per
                // day (man days, day rates) infinite, so 8 hours is used instead.
                if (workingHoursDay <= 0.0) {
                    workingHoursDay = 8.0;
                }

                Document taxDocument = null;
                if (!document.getValue("ValueAddedTax").isNull()) {
                    DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
                    taxLink.setAccessControl(false);
                    try {
                        taxDocument = application.getDocument(taxLink);
                    } catch (AccessException ex) {
                        application.log(ex);
                    } catch (DataNotFoundException ex) {
                        application.log(ex);
                    }
                }
                double taxAmount = 0.0;
                if (taxDocument != null) {
                    taxAmount = taxDocument.doubleValue("TaxAmount");
                }
                template.replace ("MwSt", new Value (taxAmount).stringValue());

                // Tax is the difference of the two rounded amounts, not the rounded difference, so
                // the printed net plus tax always equals the printed gross. Example at 2 digits:
                // total 119.004 and sum 100.006 give 119.00 - 100.01 = 18.99.
                double tax = Value.round(total, printPrecisionMoney) - Value.round(sum, printPrecisionMoney);

                // These output types print their positions one by one; all others
                // use a special layout.
                if (outputType != 0 && outputType != 41 && outputType != 40 && outputType != 7 && outputType != 2
                        && outputType != 24 && outputType != 32 && outputType != 34 && outputType != 42
                        && outputType != 43 && outputType != 3 && outputType != 35 && outputType != 36
                        && outputType != 37 && outputType != 38 && outputType != 39 && outputType != 47
                        && outputType != 12 && outputType != 13 && outputType != 14 && outputType != 15
                        && outputType != 16 && outputType != 48 && outputType != 49 && outputType != 50
                        && outputType != 51 && outputType != 52 && outputType != 53) {

                    if (outputType == 4) {
                    
                            // Grouped by projects: one position per project.
                        
                        TreeMap[] result = InvoiceHeader.groupPositionByProjects (document, application);
                        TreeMap projectNames = result[0];
                        TreeMap projectPrices = result[1];
                        
                        int line = 0;
                        Iterator iterator = projectNames.keySet().iterator();
                        while (iterator.hasNext()) {
                            String projectLink = (String) iterator.next();
                            String projectName = "";
                            String projectPrice = "";
                            projectName = (String) projectNames.get(projectLink);
                            double price = 0;
                            Value value = (Value) projectPrices.get(projectLink);
                            if (value != null) price = value.doubleValue();
                            // Project sums are printed with 2 digits, regardless of the currency
                            // precision.
                            projectPrice = StringUtils.printPrecision(price, 2, currencyFormat);
                            
                            template.replacePosition (
                                "Positionen", 
                                "Position", 
                                StringUtils.writeDigits (line + 1, precision));
                            
                            template.replacePosition ("Positionen", "Bezeichnung", projectName);
                            template.replacePosition ("Positionen", "Gesamt-Betrag", projectPrice);
                             
                            line++;
                        }
                    } else if (outputType == 9 || outputType == 10) {
                        
                            // Grouped into 2 different areas:
                            // First, sum of billed jobs is displayed.
                            // Next, miscellaneous costs are listed.
                        
                        TreeMap<String, Value> jobs = new TreeMap<String, Value>();
                        TreeMap<String, String> jobTexts = new TreeMap<String, String>();
                        
                        Vector<Document> misc = new Vector<Document>();
                        
                            // First pass: sum the job amounts per project description,
                            // collect all other lines as miscellaneous costs.
                            
                        double sumJobs = 0;
                        double sumMisc = 0;
                        
                        for (int i = 0; i < printLines.getDocumentCount(); i++) {
                            Document line = printLines.getDocument(i);
                            
                            String additionalTextProject = "";
                            
                            Document textDocument = line;
                            
                            Document sourceDoc = null;
                            try {
                                DocumentLink sourceLink = line.getValue("Source").documentLinkValue();
                                if (sourceLink != null) {
                                    sourceLink.setAccessControl(false);
                                    sourceDoc = application.getDocument(sourceLink);
                                }
                            } catch (DataNotFoundException ex) {
                            } catch (AccessException ex) {
                                application.log(ex);
                            }
                            
                            if (sourceDoc != null) {                        
                                if (sourceDoc.getType().equals("Job")) {
                                    String projectDescription = "";
                                    if (!sourceDoc.getValue("Project").isNull()) {
                                        Document projectDoc = null;
                                        try {
                                            DocumentLink projectLink = sourceDoc.documentLinkValue("Project");
                                            projectLink.setAccessControl(false);
                                            projectDoc = application.getDocument(projectLink);
                                        } catch (DataNotFoundException ex) {
                                            application.log(ex);
                                        } catch (AccessException ex) {
                                            application.log(ex);
                                        }
                                        
                                        if (projectDoc != null) {
                                        	projectDescription = projectDoc.stringValue("Description");
                                            textDocument = projectDoc;
                                        }
                                        else {
                                            projectDescription = sourceDoc.stringValue("Description");
                                            textDocument = sourceDoc;
                                        }
                                    }
                                    else {
                                        projectDescription = sourceDoc.stringValue("Description");
                                        textDocument = sourceDoc;
                                    }
                                    
                                    Document detail = textDocument.getAdditionalInformation(false);
                                    if (detail != null) {
                                        // Additional information fields are named Text01 to
                                        // Text09, then Text10. This is why the loop adds a leading
                                        // zero and stops at 9.
                                        for (int addIndex = 1; addIndex < 10; addIndex++) {
                                            if (detail.hasValue("Text0"+new Value(addIndex).stringValue())) {
                                                if (!detail.getValue("Text0"+new Value(addIndex).stringValue()).isNull()) {
                                                    additionalTextProject += detail.getValue("Text0"+new Value(addIndex).stringValue()).stringValue() + " \\par ";
                                                }
                                            }
                                        }
                                        if (detail.hasValue("Text10")) {
                                            if (!detail.getValue("Text10").isNull()) {
                                                additionalTextProject += detail.getValue("Text10").stringValue() + " \\par ";
                                            }
                                        }
                                    }
                                    
                                    // Job amounts are summed per project description, so jobs of
                                    // the same project become one line. The additional text is
                                    // taken from the first job only.
                                    if (!jobs.containsKey(projectDescription)) {
                                        jobs.put(projectDescription, new Value(line.getValue("AmountExternal")));
                                        jobTexts.put(projectDescription, additionalTextProject);
                                    }
                                    else {
                                        double projectSum = jobs.get(projectDescription).doubleValue();
                                        projectSum += line.doubleValue("AmountExternal");
                                        jobs.put(projectDescription, new Value(projectSum));
                                    }
                                }
                                else {
                                    misc.add(line);
                                }
                            }
                            else {
                                misc.add(line);
                            }
                        }
                        
                            // Second pass: write jobs.
                        
                        int loop = 0;

                        if (jobs.size() > 0) {
                        	template.replacePosition ("Positionen", "Nummer", " ");
                        	template.replacePosition ("Positionen", "Text", "\\b HONORAR");
                        	template.replacePosition ("Positionen", "Preis", " ");
                        }
                        
                        Iterator iterator = jobs.keySet().iterator();
                        while (iterator.hasNext()) {
                            String projectName = (String) iterator.next();
                            Value priceValue = jobs.get(projectName);
                            String addText = jobTexts.get(projectName);
                            
                            String text = projectName;
                            
                            if (addText != null)
                                text += " " + addText;
                            
                            text = StringUtils.change ("\n", newLine, text);
                            
                            double price = priceValue.doubleValue();
                            sumJobs += price;
                            
                            // Letters number the lines continuously across the job and
                            // miscellaneous blocks, because loop is not reset between them.
                            template.replacePosition (
                                "Positionen", 
                                "Nummer", 
                                letterForNumber (loop)+".");

                            template.replacePosition (
                                "Positionen", 
                                "Text", 
                                text);
                            template.replacePosition (
                                "Positionen", 
                                "Preis", 
                                StringUtils.printPrecision(price, 2, currencyFormat) + " " + symbol1);
                            
                            loop++;
                        }
                        
                        if (jobs.size() > 0) {
                            template.replacePosition ("Positionen", "Nummer", " ");
                            template.replacePosition ("Positionen", "Text", "Honorar gesamt " );
                            template.replacePosition (
                                	"Positionen", 
                                    "Preis", 
                                    StringUtils.printPrecision(sumJobs, 2, currencyFormat) + " " + symbol1);
                        }
                        
                        if (misc.size() > 0 && jobs.size() > 0) {
                        }
                        
                        if (misc.size() > 0) {
                        	template.replacePosition ("Positionen", "Nummer", " ");
                        	template.replacePosition ("Positionen", "Text", "\\b PRODUKTIONSKOSTEN");
                        	template.replacePosition ("Positionen", "Preis", " ");
                        }
                        
                            // Third pass: print miscellaneous costs.
                        
                        for (int m = 0; m < misc.size(); m++) {
                            Document line = misc.elementAt(m);
                            
                            String text = line.stringValue("Description");
                            // split and replace newlines from description filed for RTF
                            text = StringUtils.change ("\n", newLine, text);	
                            
                            double price = line.doubleValue("AmountExternal");
                            sumMisc += price;
                            
                            template.replacePosition (
                                "Positionen", 
                                "Nummer", 
                                letterForNumber (loop)+".");

                            template.replacePosition (
                                "Positionen", 
                                "Text", 
                                text);
                            template.replacePosition (
                                "Positionen", 
                                "Preis", 
                                StringUtils.printPrecision(price, 2, currencyFormat) + " " + symbol1);
                            
                            loop++;
                        }
                    
                        if (misc.size() > 0) {
                        	template.replacePosition ("Positionen", "Nummer", " ");
                        	template.replacePosition ("Positionen", "Text", "Produktionskosten gesamt " );
                        	
                        	template.replacePosition (
                                	"Positionen", 
                                    "Preis", 
                                    StringUtils.printPrecision(sumMisc, 2, currencyFormat) + " " + symbol1);
                        }
                    }
                } else {
                    
                    double miscCostSum = 0;
                    SortedSet<String> miscCostKeys = new TreeSet<String>();
                    
                    double jobSum = 0;
                    double jobHoursSum = 0;

                    // An invoice header that takes prices from the period occupation is grouped by
                    // occupation when no grouping was chosen.
                    if (document.getType().equals("InvoiceHeader") 
                            && document.hasValue("TakePriceFromPeriodOccupation")
                            && groupingMode.equals("Undefined")) {
                        groupingMode = "According to occupation in time tracked";
                    }

                    if (!groupingMode.equals("Undefined") && !groupingMode.equals("No grouping")) {
                    
                    	PrintOutUtils.groupPositions(document, groupingMode, template, international, printCurrencyRate.doubleValue());
                    
                    } else {
                    
                            // Regular invoice, each position is printed separately.
                        
                        template.replace("BelegArt", "DR");
                        
                        Double mostExpensiveJobPrice = null;
                        // When normalisation is on, the highest unit price of all job lines is
                        // collected. Every job's time is then expressed in hours at that price,
                        // for example 300.00 at a maximum rate of 100.00 gives 3.00.
                        if (projectile.getSettings().getNormaliseJobsInInvoicePrintout()) {
                            for (int i = 0; i < printLines.getDocumentCount(); i++) {
                                Document line = printLines.getDocument(i);
                                Document sourceDoc = null;
                                try {
                                    DocumentLink sourceLink = line.getValue("Source").documentLinkValue();
                                    if (sourceLink != null) {
                                        sourceLink.setAccessControl(false);
                                        sourceDoc = application.getDocument(sourceLink);
                                        if (sourceDoc != null && sourceDoc.getType().equals("Job")) {
                                            double price = line.doubleValue("UnitPrice");
                                            if (mostExpensiveJobPrice == null) {
                                                mostExpensiveJobPrice = new Double(price);
                                            } else if (mostExpensiveJobPrice < price) {
                                                mostExpensiveJobPrice = new Double(price);
                                            }
                                        }
                                    }
                                } catch (DataNotFoundException ex) {
                                } catch (AccessException ex) {
                                    application.log(ex);
                                }
                            }                    
                        }
                        
    		            String earningsAccountsString = "";
    		            ArrayList<String> earningsAccounts = new ArrayList<String>();                
                    
                        CollectionDocument linesSorted = new CollectionDocument(application);
                        
                        // In this variant the lines are reordered as payment plans, jobs, travels,
                        // then all others. Each group keeps its original order.
                        if (projectile.getSettings().getIsRealtechVersion()) {
    	                    // Sort the lines: payment plans, jobs, travels, then all others.
    	                    CollectionDocument linesPaymentPlan = new CollectionDocument(application);
    	                    CollectionDocument linesJob = new CollectionDocument(application);
    	                    CollectionDocument linesTravel = new CollectionDocument(application);
    	                    CollectionDocument linesOther = new CollectionDocument(application);
    	                    for (Document line : printLines) {
    	                    	Document source = null;                            
                                try {
                                   source = line.followLink("Source", false);
                                } catch (DataNotFoundException e) {
                                   application.log(e);
                                } catch (AccessException e) {
                                }
    	                    	if (source != null) {
    		                    	if (source.getType().equals("PaymentPlan")) {
    		                    		linesPaymentPlan.addDocument(line);
    		        				} else if (source.getType().equals("Job")) {
    		        					linesJob.addDocument(line);
    		        				} else if (source.getType().equals("Travel")) {
    		        					linesTravel.addDocument(line);
    		        				} else {
    		        					linesOther.addDocument(line);
    		        				}
    	                    	} else {
    	                    		linesOther.addDocument(line);
    	                    	}
    	                    }
    	                    linesSorted.add(linesPaymentPlan, false);
    	                    linesSorted.add(linesJob, false);
    	                    linesSorted.add(linesTravel, false);
    	                    linesSorted.add(linesOther, false);
    	                } else {
    	                	linesSorted = printLines;
    	                }
    	                
                        // An invoice with its own grouping positions fills the GroupingBlock1
                        // placeholders elsewhere. They are filled here only when it has none.
                        boolean useGroupingPlaceHolders = true;
                        if (document.hasValue("InvoiceGroupingPositions") 
                        	 && document.collectionValue("InvoiceGroupingPositions").size() > 0) {
                        	useGroupingPlaceHolders = false;
                        }
                        
                        int lineIndex = 0;
                        for (Document line : linesSorted) {
                            lineIndex++;
                            
                            Document sourceDoc = null;
                            try {
                                DocumentLink sourceLink = line.getValue("Source").documentLinkValue();
                                if (sourceLink != null) {
                                    sourceLink.setAccessControl(false);
                                    sourceDoc = application.getDocument(sourceLink);
                                }
                            } catch (DataNotFoundException ex) {
                            } catch (AccessException ex) {
                                application.log(ex);
                            }
                        
                            String tableName = "Positionen";
                            // For output type 52 with OpenOffice, job lines go into a separate
                            // table. Because of this, the position numbers run across both tables.
                            if (useOpenOffice) {
                                if (outputType == 52 
                                        && sourceDoc != null) {
                                    if (sourceDoc.getType().equals("Job")) {
                                        tableName = "GruppedJobs";
                                    }
                                }                        
                            }                                        
                            
                            template.replacePosition (
                                tableName,
                                "Position", 
                                StringUtils.writeDigits (lineIndex, precision));

                            String wagetype = "";
                            if (line.hasValue("Wagetype")) {
                                wagetype = line.getLocalizedValue("Wagetype");
                            }
                            template.replacePosition (
                                tableName,
                                "WagetypeLine", 
                                wagetype);                            
                            
                            if (line.hasValue("TypeIndication")) {
                                String typeIndication = line.getLocalizedValue("TypeIndication");
                                template.replacePosition (
                                    tableName,
                                    "TypeIndication", 
                                    typeIndication);
                            }  
                            if (line.hasValue("StatePercent")) {
                                template.replacePosition (
                                    tableName,
                                    "StatePercent", 
                                    line.stringValue("StatePercent"));
                            }
                            if (line.hasValue("FeePerformed")) {
                                template.replacePosition (
                                    tableName,
                                    "FeePerformed", 
                                    line.stringValue("FeePerformed"));
                            }
                            if (line.hasValue("AlreadyInvoicedPercent")) {
                                template.replacePosition (
                                    tableName,
                                    "AlreadyInvoicedPercent", 
                                    line.stringValue("AlreadyInvoicedPercent"));
                            }
                            if (line.hasValue("BilledPercent")) {
                                template.replacePosition (
                                    tableName,
                                    "BilledPercent", 
                                    line.stringValue("BilledPercent"));
                            }
                            if (line.hasValue("FullAmount")) {
                                template.replacePosition (
                                    tableName,
                                    "FullAmount", 
                                    line.stringValue("FullAmount"));
                            }
                            
                            Document itemDocument = null;
                            String itemNumber = "";
                            
                            if (line.hasValue("Item") && !line.getValue("Item").isNull()) {
                                try {
                                    itemDocument = application.getDocument(line.documentLinkValue("Item"));
                                    itemNumber = itemDocument.stringValue("Item");
                                } catch (AccessException ex) {
                                    application.log(ex);
                                } catch (DataNotFoundException ex) {
                                    application.log(ex);
                                }
                                
                                template.replacePosition (
                                    tableName, 
                                    "Item", 
                                    itemNumber);
                            }

                            String costCenterLine = "";
                            if (line.hasValue("CostCenter") && !line.getValue("CostCenter").isNull()){
                                costCenterLine = line.stringValue("CostCenter");
                            }
                            
                            template.replacePosition (
                                tableName, 
                                "CostCenterLine", 
                                costCenterLine);
                            
                            String itemUnit = "";
                            if (sourceDoc != null) {
                                if (sourceDoc.getType().equals("ItemSheet")) {
                                    if (sourceDoc.hasValue("Item") && !sourceDoc.getValue("Item").isNull()) {
                                        Document item = null;
                                        try {
                                            item = sourceDoc.followLink("Item", false);
                                        } catch (DataNotFoundException e) {
                                            application.log(e);
                                        } catch (AccessException e) {
                                            application.log(e);
                                        }
                                        if (item != null) {
                                            if (item.hasValue("Unit") && !item.getValue("Unit").isNull()) {
                                                itemUnit = application.getCaption("Value.Unit", item.stringValue("Unit"));
                                            }
                                        }
                                    }
                                }
                            }
                            template.replacePosition (
                                tableName, 
                                "ItemUnit", 
                                itemUnit);
                                 
                            String confirmationLineDescr = "";
                            if (line.hasValue("ConfirmationLine") && !line.getValue("ConfirmationLine").isNull()){
                            	try {
                            		Document confirmationLine = line.followLink("ConfirmationLine", false);
                            		confirmationLineDescr = confirmationLine.stringValue("Description");
    							} catch (DataNotFoundException e) {
    								application.log(e);
    							} catch (AccessException e) {
    								application.log(e);
    							}
                            }
                            template.replacePosition (
                                tableName, 
                                "ConfirmationLineDescr", 
                                confirmationLineDescr);
                                

                            // EAN and AnzahlInt are cleared here for every line that is not a job.
                            // Job lines fill them further below.
                            if (sourceDoc == null) {
                                template.replacePosition (
                                    tableName, 
                                    "EAN", 
                                    "");
                                template.replacePosition (
                                    tableName, 
                                    "AnzahlInt", 
                                    "");                          
                            } else {
                                if (!sourceDoc.getType().equals("Job")) {
                                    template.replacePosition (
                                        tableName, 
                                        "EAN", 
                                        "");
                                    template.replacePosition (
                                        tableName, 
                                        "AnzahlInt", 
                                        "");
                                }
                            }
                            
                            double positionExternalAmount = line.doubleValue("AmountExternal");
                            double hours = line.doubleValue("Hours");
                            
                            // displayManDays converts hours to days for all lines. A line whose
                            // unit is person days is divided a second time at 964.
                            if (displayManDays) {
                                hours /= workingHoursDay;
                            }
                            
                            double pricePerUnit = positionExternalAmount;
                            if (line.hasValue("UnitPrice") && !line.getValue("UnitPrice").isNull()) {
                                pricePerUnit =
                                    line.doubleValue("UnitPrice");
                            }

                            boolean travelDaysAsNumber = false;
                            
                            if (sourceDoc != null) {
                                if (sourceDoc.getType().equals("Travel")) {
                                	double hoursOld = hours;
                                    // For travels, the printing hours may be replaced by days. If
                                    // the hours changed or DaysSet is true, the quantity is
                                    // treated as a number of days, so it is not divided into
                                    // person days again.
                                    hours = 
                                        TravelUtils.
                                                getPrintingHours (sourceDoc, line, hours);
                                    if (line.hasValue("DaysSet") && line.booleanValue("DaysSet")) {
                                    	travelDaysAsNumber = true;
                                    } else {
                                    	travelDaysAsNumber = (hoursOld!=hours);
                                    }
                                }
                            }

                            // The stored unit price is kept only while it is within 0.5 of amount
                            // divided by quantity. Otherwise the derived price is printed, so that
                            // quantity times price matches the amount. Example: 1000.00 over 8 h
                            // gives 125.00.
                            if (hours > 0) {
                                double calculatedUnitPrice = 
                                    positionExternalAmount / hours;

                                if (!MathUtils.equal(pricePerUnit, calculatedUnitPrice, 0.5)) {
                                    pricePerUnit = calculatedUnitPrice;
                                }
                            }
                            
                            String bezeichnung = "";
                            if (!line.getValue("Description").isNull()) {
                                bezeichnung = line.stringValue("Description");
                            }
                            
                            if (sourceDoc != null) {
                                if (sourceDoc.getType().equals("Travel")) {
                                    if (config != null && config.hasValue("PrintTravelIDAsDescription") 
                                            && config.booleanValue("PrintTravelIDAsDescription")) {
                                    	// Captions.NAMES_CATEGORY is global state. It is switched
                                    	// to Printing only for this lookup and then set back to
                                    	// Document.
                                    	Captions.NAMES_CATEGORY = "Printing";
                                    	bezeichnung = Loc.name("TravelID").toString(application) + " " + sourceDoc.getLocalizedValue("Travel");
                                        Captions.NAMES_CATEGORY = "Document";
                                    }
                                    
                                	Value printTravelDateInDescription = sourceDoc.getProperty("PrintTravelDateInDescription");
                                	if(J.notNull(printTravelDateInDescription) && printTravelDateInDescription.booleanValue()) {
                                		DateTime begin = sourceDoc.dateTimeValue("TimeBegin");
                                		DateTime end = sourceDoc.dateTimeValue("TimeEnd");
                                		if(J.notNull(begin) && J.notNull(end)) {
                                			bezeichnung += "\n" + begin.getDateString() + " - "+ end.getDateString();
                                		}
                                	}
                                }
                            }
                            
                            if (outputType == 7 ||
                                outputType == 3) {
                                String projectBegin = "";
                                String projectEnd = "";
                                String erfOrt = "";
                                String posEmployee = "";
                                if (sourceDoc != null) {
                                    Document project = null;
                                    if (sourceDoc.hasValue("Project") && !sourceDoc.getValue("Project").isNull()) {
                                        if (sourceDoc.getType().equals("Project")) {
                                            project = sourceDoc;
                                        } else {                                        
                                            try {
                                                DocumentLink projectLink = sourceDoc.getValue("Project").documentLinkValue();
                                                projectLink.setAccessControl(false);
                                                project = application.getDocument (projectLink);         
                                            } catch (DatastoreException ex) {
                                                application.log(ex);
                                            } catch (AccessException ex) {
                                                application.log(ex);
                                            }
                                        }
                                        if (project != null) {
                                            if (outputType != 3 &&
                                                    project.hasValue("Description")
                                                    && !project.getValue("Description").isNull()) {
                                                bezeichnung = project.stringValue("Description");
                                            }
                                            if (project.hasValue("ProjectBeginDatePlanning") 
                                                    && !project.getValue("ProjectBeginDatePlanning").isNull()) {
                                                projectBegin = project.stringValue("ProjectBeginDatePlanning");
                                            }
                                            if (project.hasValue("ProjectEndDatePlanning") 
                                                    && !project.getValue("ProjectEndDatePlanning").isNull()) {
                                                projectEnd = project.stringValue("ProjectEndDatePlanning");
                                            }
                                        }

                                        // This is reached whenever the source has a Project value.
                                        // If fetching the project failed, project is still null
                                        // here.
                                        if (!project.getValue("TypeCommision").isNull() && project.stringValue("TypeCommision").equals("Aufwand")) {
                                            if (sourceDoc.getType().equals("Job")) {
                                                posEmployee = application.getCaption(sourceDoc.documentLinkValue("Employee"), false);
                                            }
                                        }
                                    }
                                    if (sourceDoc.hasValue("Erfuellungsort")
                                            && !sourceDoc.getValue("Erfuellungsort").isNull()) {
                                        erfOrt = sourceDoc.stringValue("Erfuellungsort");
                                    }
                                }
                                template.replacePosition (tableName, "ProjektBeginn", projectBegin);
                                template.replacePosition (tableName, "ProjektEnde", projectEnd);
                                template.replacePosition (tableName, "ErfuellungsOrt", erfOrt);
                                template.replacePosition (tableName, "PositionMA", posEmployee);
                            }
                                                                    
                            if (sourceDoc != null) {
                                if (sourceDoc.getType().equals("ItemSheet") && sourceDoc.hasValue("LicenceKey")) {
                                    if (!sourceDoc.getValue("LicenceKey").isNull()) {
                                        bezeichnung += newLine + "Lizenzschl\u00fcssel: " + newLine + sourceDoc.stringValue("LicenceKey");
                                    }
                                    if (!sourceDoc.getValue("Note").isNull()) {
                                        bezeichnung += newLine + sourceDoc.stringValue("Note");
                                    }                                
                                }
                                if (sourceDoc.getType().equals("ForeignInvoiceLine") 
                                        && sourceDoc.hasValue("Expenses")
                                        && sourceDoc.booleanValue("Expenses")) {
                                    String employeeName = "";
                                    if (!sourceDoc.getValue("Employee").isNull()) {
                                        employeeName = application.getCaption(sourceDoc.documentLinkValue("Employee"), false);
                                    }
                                    bezeichnung =
                                        application.getCaption("Document", "Expenses") + " " +
                                        employeeName;
                                }
                            }
                            
                            bezeichnung = StringUtils.change ("\n", newLine, bezeichnung);	// split and replace newlines from description filed for RTF

                            String discountInfoStr = "";
                            if (line.hasValue("TradeDiscount") && !line.getValue("TradeDiscount").isNull()) {
                                double tradeDiscount = line.doubleValue("TradeDiscount");                            
                                if (tradeDiscount != 0.0) {
                                    LocalizedString discountInfo = new LocalizedString("","");
                                    
                                    String tradeDiscountText = "minus $0 % trade discount";
                                    String surchargeText = "plus $0 % surcharge";
                                    
                                    if (line.hasValue("TradeDiscountAbs") && !line.getValue("TradeDiscountAbs").isNull()) {
                                        tradeDiscountText = "minus trade discount";
                                        surchargeText = "plus surcharge";
                                    }
                                    
                                    if (line.hasValue("TradeDiscountText") && !line.getValue("TradeDiscountText").isNull()) {
                                        tradeDiscountText = line.stringValue("TradeDiscountText");
                                    }

                                    // A positive TradeDiscount is printed as a discount. A
                                    // negative one is printed as a surcharge with the sign
                                    // removed, for example -5 becomes "plus 5.0 % surcharge". The
                                    // value is printed with 1 digit.
                                    if (tradeDiscount > 0.0) { // Discount
                                        String tradeDiscountStr = StringUtils.printPrecision(tradeDiscount, 1, currencyFormat);
                                        discountInfo = new LocalizedString ("Printing", tradeDiscountText, tradeDiscountStr);                                     
                                    }
                                    else { // Surcharge!
                                        String tradeDiscountStr = StringUtils.printPrecision(0.0-tradeDiscount, 1, currencyFormat);
                                        discountInfo = new LocalizedString ("Printing", surchargeText, tradeDiscountStr);                                    
                                    }
    				
                                    // With NoDiscountInPositionDescription set, the discount text
                                    // goes to its own placeholder instead of being appended to the
                                    // description.
                                    if (config != null && config.hasValue("NoDiscountInPositionDescription") && config.booleanValue("NoDiscountInPositionDescription")) {
                                        discountInfoStr = discountInfo.toString(application);                                    
                                    } else {
                                        bezeichnung = bezeichnung + " " + discountInfo.toString(application);
                                    }
                                }
                            }                                                                
                            template.replacePosition(tableName, "RabattText", discountInfoStr);

                            boolean displayManDaysJob = false;
                            String quantityUnitField = "QuantityUnit";
                            String number;
                            // Person-day quantities are printed with 3 digits after dividing by
                            // the working hours. Example: 12 h at 8 h per day prints 1.500.
                            if (!travelDaysAsNumber && line.hasValue(quantityUnitField) 
                                    && !line.getValue(quantityUnitField).isNull() 
                                    && (line.stringValue(quantityUnitField).equals("Pd") 
                                    || line.stringValue(quantityUnitField).equals("Person days"))) {
                                displayManDaysJob = true;
                                hours /= workingHoursDay;     
                                number = StringUtils.printPrecision(hours, 3, currencyFormat);
                            } else {                            
                                number = StringUtils.printPrecision(hours, printPrecisionTime, currencyFormat);
                            }
                            
                            template.replacePosition (
                                tableName, 
                                "Anzahl", 
                                number);
                            if (useGroupingPlaceHolders) {
                            	template.replacePosition ("GroupingBlock1", "GroupingBlock1.Hours", number);
                            }
                            
    		                String normalisedTime = number;
                            String normPrice = StringUtils.printPrecision(pricePerUnit * printCurrencyRate, printPrecisionMoney, currencyFormat);
                            String numberDaysString = number;
                            String fullNumberDaysString = number;
                            if (sourceDoc != null) {
                                if (sourceDoc.getType().equals("Job")) {
                                    // If hours were already converted to person days above, they
                                    // are not divided again.
                                    double numberDays = (displayManDaysJob)? hours : hours / workingHoursDay;
                                    numberDaysString = StringUtils.printPrecision(numberDays, 3, currencyFormat);                            
                                    fullNumberDaysString = StringUtils.printPrecision(numberDays, 5, currencyFormat);
                                    
                                    if (mostExpensiveJobPrice != null) {
                                        double extAmount = line.doubleValue("AmountExternal");
                                        // A maximum price of zero would divide by zero, so
                                        // normalisation is skipped for this line.
                                        if (mostExpensiveJobPrice != 0.00) {
                                            double temp = extAmount / mostExpensiveJobPrice;
                                            normalisedTime = StringUtils.printPrecision(temp, printPrecisionTime, currencyFormat);
                                            normPrice = StringUtils.printPrecision(mostExpensiveJobPrice * printCurrencyRate,
                                                            printPrecisionMoney, currencyFormat);
                                        }
                                    }
                                }
                            }

                            template.replacePosition(tableName, "NormZeit", normalisedTime);
                            template.replacePosition(tableName, "NormPreis", normPrice);                        

                            String employeeNameJob = "";
                            String employeeName = "";
                            String employeeNameAndFirstname = "";
                            String occupationName = "";
                            String zusatzBem = "";

                            if (sourceDoc != null) {
                                if (sourceDoc.hasValue("Employee") && !sourceDoc.getValue("Employee").isNull()) {
                                    DocumentLink employeeLink = sourceDoc.documentLinkValue("Employee");
                                    employeeLink.setAccessControl(false);
                                    employeeName = application.getCaption(employeeLink, false);
                                }
                                if (sourceDoc.getType().equals("Job")) {
                                    template.replacePosition (
                                        tableName, 
                                        "AnzahlInt", 
                                        StringUtils.printPrecision( hours, printPrecisionTime, currencyFormat));

                                    jobSum += line.doubleValue("AmountExternal");
                                    jobHoursSum += hours;

                                    if (!sourceDoc.getValue("Employee").isNull()) {
                                        DocumentLink employeeLink = sourceDoc.documentLinkValue("Employee");
                                         employeeLink.setAccessControl(false);
                                        employeeNameJob = application.getCaption(employeeLink, false);

                                        if(outputType == 51) {
                                            try {
                                                Document employeeDoc = application.getDocument(employeeLink);
                                                if (!employeeDoc.getValue("Name").isNull()) {
                                                    employeeNameAndFirstname += employeeDoc.stringValue("Name");
                                                }
                                                if (!employeeDoc.getValue("FirstName").isNull()) {
                                                    employeeNameAndFirstname += " " + employeeDoc.stringValue("FirstName");
                                                }
                                            }catch(DataNotFoundException e) {}
                                            catch(AccessException e) {}
                                        }
                                    }

                                    if (!sourceDoc.getValue("Occupation").isNull()) {
                                        occupationName = application.getCaption(sourceDoc.documentLinkValue("Occupation"), false);
                                    }
                                    if (!line.getValue("Note").isNull()) {
                                        zusatzBem = line.stringValue("Note");
                                    } else {
                                        if (!sourceDoc.getValue("Note").isNull()) {
                                            zusatzBem = sourceDoc.stringValue("Note");
                                        } else if (!sourceDoc.getValue("Occupation").isNull()) {
                                            try {
                                                Document occDoc = sourceDoc.followLink ("Occupation", false);
                                                if (!occDoc.getValue("Note").isNull()) {
                                                    zusatzBem = occDoc.stringValue("Note");
                                                }
                                            } catch (DatastoreException ex) {
                                                application.log(ex);
                                            } catch (AccessException ex) {
                                            }
                                        }                                    
                                    }                               
                                    
                                    if(outputType != 12 && outputType != 13 && outputType != 14 
                                            && outputType != 15 && outputType != 16) {
                                        template.replacePosition(tableName, "EAN", "");
                                    } else {
                                        String eanNumber = PrintInvoice_Binz.getOrderNumber (sourceDoc);
                                        template.replacePosition(tableName, "EAN", eanNumber);
                                    }
                                    
                                    if (outputType == 51) {                                    
                                        String jobCaption = application.getCaption("Document", "Job");
                                        String jobNumber = sourceDoc.stringValue("Number");
                                        String jobDescription = sourceDoc.stringValue("Description");

                                        bezeichnung = jobCaption + " " + jobNumber + " " + jobDescription;
                                    }

                                }
                                // On a closing invoice, a line sourced from the project prints the
                                // whole project budget as its amount and unit price.
                                if (isClosingInvoice) {
                                    if (sourceDoc.getType().equals("Project")) {
                                        positionExternalAmount = InvoiceHeader.getProjectBudget (document);
                                        pricePerUnit = positionExternalAmount;
                                    }
                                }
                            }

                            template.replacePosition (tableName, "MitarbeiterPos", employeeName);
                            template.replacePosition (tableName, "MitarbeiterJob", employeeNameJob);
                            template.replacePosition (tableName, "MitarbeiterJobName", employeeNameAndFirstname);
                            template.replacePosition (tableName, "TaetigkeitJob", occupationName);
                            template.replacePosition (tableName, "ZusatzBemerkung", zusatzBem);

                            String priceString = 
                                StringUtils.printPrecision(pricePerUnit * printCurrencyRate, printPrecisionMoney, currencyFormat);
                            
                            // Alternative unit price, if the line has one.
                            if (line.hasValue("UnitPrice2")) {
                                double pricePerUnit2 = pricePerUnit;
                                if (!line.getValue("UnitPrice2").isNull()) {
                                    pricePerUnit2 = line.doubleValue("UnitPrice2");                        
                                } else if (line.hasValue("AmountExternal2") && !line.getValue("AmountExternal2").isNull()) {
                                    pricePerUnit2 = line.doubleValue("AmountExternal2");
                                    if (hours != 0.0) {
                                      pricePerUnit2 = line.doubleValue("AmountExternal2") / hours;  
                                    }
                                }                            
                                priceString = StringUtils.printPrecision(pricePerUnit2, printPrecisionMoney, currencyFormat);
                            }
                            
                            template.replacePosition (tableName, "Preis/Einheit", priceString);
                            if (useGroupingPlaceHolders) {
                            	template.replacePosition ("GroupingBlock1", "GroupingBlock1.UnitPrice", priceString);
                            }
                            
                            String dayRateString = priceString;
                            if (sourceDoc != null) {
                            	if (sourceDoc.getType().equals("Job")) {
                            		// The day rate is the hourly unit price times the working
                            		// hours per day. Example: 100.00 per hour at 8 h gives 800.00.
                            		double dayRate = pricePerUnit * printCurrencyRate * workingHoursDay; 
                            		dayRateString = StringUtils.printPrecision(dayRate, printPrecisionMoney, currencyFormat);
                            	}
                            } 
                           
                            double totalAmountofPosition = 0;
                            String totalAmountofPositionStr = "";
                            // On a cancellation, the amount is printed as a positive value. A
                            // minus sign is put in front only when the settings ask for negative
                            // cancellations.
                            if (cancel) {
                                totalAmountofPositionStr = StringUtils.printPrecision(
                                                   positionExternalAmount * printCurrencyRate, printPrecisionMoney, currencyFormat);
                                
                                if (line.hasValue("AmountExternal2") && !line.getValue("AmountExternal2").isNull()) {
                                    totalAmountofPosition = line.doubleValue("AmountExternal2");
                                    totalAmountofPositionStr = StringUtils.printPrecision(totalAmountofPosition, printPrecisionMoney, currencyFormat);
                                }
                                
                                if (settings.getPrintNegativeCancel()) {
                                    totalAmountofPositionStr = "-" + totalAmountofPositionStr;
                                }
                            } else {
                                totalAmountofPosition = positionExternalAmount * printCurrencyRate;
                                totalAmountofPositionStr = StringUtils.printPrecision(totalAmountofPosition, printPrecisionMoney, currencyFormat);
                                
                                if (line.hasValue("AmountExternal2") && !line.getValue("AmountExternal2").isNull()) {
                                    totalAmountofPositionStr = StringUtils.printPrecision(line.doubleValue("AmountExternal2"),printPrecisionMoney, currencyFormat);
                                }
                            }
                            template.replacePosition (
                                tableName, 
                                "Gesamt-Betrag", 
                                totalAmountofPositionStr);
                            if (useGroupingPlaceHolders) {
                            	template.replacePosition ("GroupingBlock1", "GroupingBlock1.AmountExternal", totalAmountofPositionStr);
                            }
                            
                            	// Vor Rabatt.
                            double amountExternalBeforeDiscount = line.doubleValue ("AmountExternalOriginal");
                            if (line.hasValue ("SumWOTradeDiscount")) {
                                amountExternalBeforeDiscount = line.doubleValue ("SumWOTradeDiscount");
                            }                        
        
                            String amountExternalBeforeDiscountStr = 
                                StringUtils.printPrecision(
                                		amountExternalBeforeDiscount * printCurrencyRate, printPrecisionMoney, currencyFormat);
                            
                            // The discount is printed as a negative amount, and only when it is
                            // not zero, so lines without a discount leave "Rabatt" empty.
                            double discount = amountExternalBeforeDiscount - positionExternalAmount;
                            String discountStr = "";
                            if (discount != 0.0) {
                                discountStr = 
                                    StringUtils.printPrecision(discount * printCurrencyRate * (-1) , printPrecisionMoney, currencyFormat);
                            }
                            
                            // Without a positive quantity, the whole original amount is printed as
                            // the unit price.
                            double pricePerUnitBeforeDiscount = 
                                (hours > 0)? amountExternalBeforeDiscount / hours : amountExternalBeforeDiscount;
                            
                            String pricePerUnitBeforeDiscountStr = 
                                StringUtils.printPrecision(pricePerUnitBeforeDiscount * printCurrencyRate, printPrecisionMoney, currencyFormat);
                            
                            String dayRateBeforeDiscountStr = pricePerUnitBeforeDiscountStr;
                            if (sourceDoc != null) {
                                if (sourceDoc.getType().equals("Job")) {
                                    dayRateBeforeDiscountStr = 
                                        StringUtils.printPrecision(pricePerUnitBeforeDiscount * workingHoursDay * printCurrencyRate, printPrecisionMoney, currencyFormat);
                                }
                            }
                    
                            template.replacePosition(tableName, "OriginalEinzelpreis", pricePerUnitBeforeDiscountStr);
                            template.replacePosition(tableName, "OriginalTagessatz", dayRateBeforeDiscountStr);
                            template.replacePosition(tableName, "OriginalBetrag", amountExternalBeforeDiscountStr);
                            template.replacePosition(tableName, "Rabatt", discountStr);
                            
                            if (outputType == 52) {
                                if (sourceDoc != null) {
                                    if (sourceDoc.getType().equals("Job")) {
                                        bezeichnung = application.getCaption("Document", "Job") + " " + numberDaysString + " " + application.getCaption("Printing","DaysWork");
                                        dayRateString = application.getCaption("Printing", "per") + " " + application.getCaption("Printing", "EUR") + " " + dayRateString;
                                    }

                                    if (sourceDoc.getType().equals("Drive")) {
                                        String driveRoute = " ";
                                        if (!sourceDoc.getValue("Route").isNull()) {
                                            driveRoute = " (" + sourceDoc.stringValue("Route") + ") ";
                                        }

                                        bezeichnung = application.getCaption("Document", "Drive") 
                                                + driveRoute 
                                                + application.getCaption("Printing", "when") 
                                                + " " 
                                                + sourceDoc.dateValue("DriveBegin").getDateString();

                                        if (sourceDoc.hasValue("Distance") && !sourceDoc.getValue("Distance").isNull()) {
                                            double distance = sourceDoc.doubleValue("Distance");
                                            // A distance of zero yields an infinite or NaN rate
                                            // here.
                                            String driveRate = StringUtils.printPrecision(totalAmountofPosition / distance, printPrecisionMoney, currencyFormat);

                                            dayRateString = sourceDoc.doubleValue("Distance") + " km \u00e0" + " " + driveRate + " " + application.getCaption("Printing", "EUR");
                                        }
                                    } else {
                                        if (sourceDoc.getType().equals("ForeignInvoiceLine")) {
                                            dayRateString = application.getCaption("Printing", "by Receipt");
                                        }
                                    }
                                }
                            }

                            template.replacePosition (
                                tableName, 
                                "Tagessatz", 
                                dayRateString);

                            template.replacePosition (
                                tableName, 
                                "AnzahlTage", 
                                numberDaysString);
                            
                            template.replacePosition (
                                tableName, 
                                "AnzahlTageUngerundet", 
                                fullNumberDaysString);

                            template.replacePosition (
                                tableName, 
                                "Bezeichnung", 
                                bezeichnung);
                            if (useGroupingPlaceHolders) {
                            	template.replacePosition ("GroupingBlock1", "GroupingBlock1.Description", bezeichnung);
                            }
                            
                            double positionExternal = positionExternalAmount * printCurrencyRate;
                            if (line.hasValue("AmountExternal2") && !line.getValue("AmountExternal2").isNull()) {
                                positionExternal = line.doubleValue("AmountExternal2");
                            }
                            // Gross per position applies the tax percentage to the print-currency
                            // amount. Example: 100.00 at 19 gives 119.00.
                            totalAmountofPosition =  positionExternal * ((100.0 + taxAmount)/100.0);
                            
                            template.replacePosition (
                            	tableName, 
                            	"BruttoPosition",
                            	StringUtils.printPrecision(totalAmountofPosition, printPrecisionMoney, currencyFormat));
                            
                            if (line.hasValue("Note") && !line.getValue("Note").isNull()) {
                                String bemerk = line.stringValue("Note");
                                bemerk = StringUtils.change("\n", newLine, bemerk);
                                
                                template.replacePosition (
                                    tableName, 
                                    "Bemerkung", 
                                    bemerk);
                            } else {
                                if (config != null && config.hasValue("PrintICD") && config.booleanValue("PrintICD")) {
                                     template.replacePosition (
                                         tableName, 
                                         "Bemerkung", 
                                         StringUtils.writeDigits (lineIndex, precision));
                                }
                                else {
                                    template.replacePosition (
                                        tableName, 
                                        "Bemerkung", 
                                        "");
                                }
                            }
                            
                            Document detail = line.getAdditionalInformation(false);
                            String additionalText = "";
                            if (detail != null) {
                                for (int addIndex = 1; addIndex < 10; addIndex++) {
                                        if (detail.hasValue("Text0"+new Value(addIndex).stringValue())) {
                                            if (!detail.getValue("Text0"+new Value(addIndex).stringValue()).isNull()) {
                                                additionalText += detail.getValue("Text0"+new Value(addIndex).stringValue()).stringValue() + " \\par ";
                                            }
                                        }
                                    }
                                    if (detail.hasValue("Text10")) {
                                        if (!detail.getValue("Text10").isNull()) {
                                            additionalText += detail.getValue("Text10").stringValue() + " \\par ";
                                        }
                                    }
                            }
                            template.replacePosition (
                                tableName, 
                                "AdditionalText", 
                                additionalText);
                                
                            // Secondary-currency amounts are left out, or printed as 0, when no
                            // exchange rate exists for the invoice date.
                            try {
                                double totalConv = moneyExchange.convert (
                                    positionExternalAmount, printConstant, printConstant2, date);
                                
                                template.replacePosition (
                                    tableName, 
                                    "ZweitGesamtbetrag", 
                                    StringUtils.printPrecision(totalConv, printPrecisionMoney, currencyFormat));
                            } catch (NoExchangeRateException ex) {                            
                            }

                            double singlePriceConv = 0;
                            double totalPriceConv = 0;
                            try {
                                singlePriceConv = moneyExchange.convert (
                                    pricePerUnit, printConstant, printConstant2, date);
                                
                                totalPriceConv = moneyExchange.convert (
                                    positionExternalAmount, printConstant, printConstant2, date);                            
                            } catch (NoExchangeRateException ex) {
                            }

                            template.replacePosition (
                                tableName, 
                                "ZWPreis/Einheit", 
                                StringUtils.printPrecision(singlePriceConv, printPrecisionMoney, currencyFormat));
                            
                            template.replacePosition (
                                tableName, 
                                "ZWGesamt-Betrag", 
                                StringUtils.printPrecision(totalPriceConv, printPrecisionMoney, currencyFormat));

                            String hoursType = "pcs";
                            String stundenAngabe = "";
                            if (sourceDoc != null) {
                                if (sourceDoc.getType().equals("Job")) {
                                    stundenAngabe = line.stringValue("Hours") + 
                                                    " Stunden \u00e0 " + 
                                                    StringUtils.printPrecision(pricePerUnit, printPrecisionMoney, currencyFormat) + 
                                                    " " + printConstant;
                                    if(!displayManDays) {
                                    	hoursType = "h";
                                    }
                                    else {
                                    	hoursType = application.getCaption("Application", "Pd");
                                    }
                                } else if (sourceDoc.getType().equals("ForeignInvoiceLine")) {
                                    if (sourceDoc.hasValue("Jobs")) {
                                        Value visible = sourceDoc.getProperty("Jobs", "Visible");
                                        if (visible == null || visible.booleanValue()) {
                                            if (sourceDoc.collectionValue("Jobs").size() > 0) {
                                                hoursType = "h";
                                            }
                                        }
                                    }
                                    
                                    if (sourceDoc.hasValue("Job")) {
                                        Value visible = sourceDoc.getProperty("Job", "Visible");
                                        if (visible == null || visible.booleanValue()) {
                                            if (!sourceDoc.getValue("Job").isNull()) {
                                                hoursType = "h";
                                            }
                                        }                                    
                                    }
                                }
                            }
                            if (line.hasValue("PositionUnit") && !line.getValue("PositionUnit").isNull()) {
                                hoursType = line.stringValue("PositionUnit");
                            }                

                            // The quantity unit overrides the position unit, which in turn
                            // overrides the unit derived from the source.
                            if (line.hasValue(quantityUnitField) && !line.getValue(quantityUnitField).isNull()) {
                                hoursType = line.stringValue(quantityUnitField);
                            }   

                            String hoursTypeMD = hoursType;
                            if (sourceDoc != null) {
                            	if(sourceDoc.getType().equals("Job")) {
                            		// For jobs, the person-day unit is derived from the hour unit:
                            		// "h" maps to "Pd" and "Hours" maps to "Person days".
                            		hoursTypeMD = hoursType.equals("h") ? "Pd" : hoursType;
                            		hoursTypeMD = hoursType.equals("Hours") ? "Person days" : hoursTypeMD;
                            	}
                            }
                            // Units are translated through captions only for German-language
                            // customers. International invoices print the raw unit keys.
                            if (!international) {
                                hoursType = application.getCaption("Printing", hoursType);
                                hoursTypeMD = application.getCaption("Printing", hoursTypeMD);
                            }

                            template.replacePosition (tableName, "Einheit", hoursType);                                              
                            template.replacePosition (tableName, "EinheitPT", hoursTypeMD);                                              
                            template.replacePosition (tableName, "StundenAngabe", stundenAngabe);
                            
    		                if (line.hasValue("EarningsAccount") && !line.getValue("EarningsAccount").isNull()) {
    							try {
    								String currentEarningsAccount =	line.followLink("EarningsAccount", false).stringValue("Account"); 
    								// Each earnings account is listed once, in the order first
    								// seen, separated by the line-break token.
    								if (!earningsAccounts.contains(currentEarningsAccount)) {
    									earningsAccounts.add(currentEarningsAccount);
    									if (earningsAccountsString.length() > 0) {
    										earningsAccountsString +=  newLine + currentEarningsAccount;
    									} else {
    										earningsAccountsString +=  currentEarningsAccount;
    									}
    								}
    							} catch (DataNotFoundException e) {
    								application.log(e);
    							} catch (AccessException e) {
    								application.log(e);
    							}
    		                }
                        }
    	                template.replace("EarningsAccounts", earningsAccountsString);

                        String formattedHours = StringUtils.formatDuration(jobHoursSum, 2, DurationDisplayStyle.CLASSIC);
                        template.replace ("SummeStunden", formattedHours);
                        
                        double jobDaysSum = jobHoursSum / workingHoursDay;
                        template.replace ("SummeTage", StringUtils.printPrecision(jobDaysSum, 2, currencyFormat));
                        
                        // When no job hours were summed, jobDaysSum is 0 and this division gives
                        // NaN or infinity.
                        template.replace ("TagessatzMittel", 
                            StringUtils.printPrecision(jobSum / jobDaysSum, 2, currencyFormat));
                    } // End of regular positions-style.
                    
                    template.replace ("ZwischenSumme", StringUtils.printPrecision(jobSum, 2, currencyFormat));
                    
                    String reiseKosten = "Reisekosten";
                    int keyIndex = 0;
                    Iterator iterator = miscCostKeys.iterator();
                    while (iterator.hasNext()) {
                        if (keyIndex == 0) {
                            reiseKosten += " ( ";
                        }
                        
                        reiseKosten += (String) iterator.next();
                        
                        if (keyIndex < miscCostKeys.size() - 1)
                            reiseKosten += ", ";
                        else
                            reiseKosten += " )";
                        
                        keyIndex++;
                    }
                    template.replace ("Reisekosten", reiseKosten);
                    template.replace ("SonstigeSumme",
                        StringUtils.printPrecision(miscCostSum, 2, currencyFormat) + " " + symbol1);
                } // End of positions block.	
                
            double rounding = 0.0;
            if (compensationLine != null) {
                rounding = compensationLine.doubleValue("AmountExternal");                
            }
            // The rounding line was kept out of the printed positions, so its amount is taken off
            // the net sum here. That way the printed net matches the positions. The gross total is
            // left unchanged.
            sum = sum - rounding;
            
            // The net, tax and gross amounts are stored in the accounting currency. They are
            // multiplied by printCurrencyRate to print them in the invoice currency. When
            // InvoiceAmount2 is set, it already holds the print-currency net and is used as it
            // stands.
            String netAmountStr = StringUtils.printPrecision(sum * printCurrencyRate, printPrecisionMoney, currencyFormat);
            if (document.hasValue("InvoiceAmount2") && !document.getValue("InvoiceAmount2").isNull()) {
                double net2 = document.doubleValue("InvoiceAmount2");
                net2 -= rounding;
                netAmountStr = StringUtils.printPrecision(net2, printPrecisionMoney, currencyFormat);
            }
            
            String taxStr = StringUtils.printPrecision(tax * printCurrencyRate, printPrecisionMoney, currencyFormat);
            if (document.hasValue("InvoiceAmount2") && document.hasValue("InvoiceTotal2")) {
            	if (!document.getValue("InvoiceAmount2").isNull() && !document.getValue("InvoiceTotal2").isNull()) {
	                double sum2 = document.doubleValue("InvoiceAmount2");
	                double total2 = document.doubleValue("InvoiceTotal2");
	                // Both amounts are rounded before subtracting, as above, so net2 plus tax2
	                // equals the printed gross2.
	                double tax2 = Value.round(total2, printPrecisionMoney) - Value.round(sum2, printPrecisionMoney);
	                
	                taxStr = StringUtils.printPrecision(tax2, printPrecisionMoney, currencyFormat);
            	}
            }
            
            String totalStr = StringUtils.printPrecision(total * printCurrencyRate, printPrecisionMoney, currencyFormat);
            if (document.hasValue("InvoiceTotal2") && !document.getValue("InvoiceTotal2").isNull()) {
                totalStr = StringUtils.printPrecision(document.doubleValue("InvoiceTotal2"), printPrecisionMoney, currencyFormat);
            }
            
            if (cancel) {
                if (settings.getPrintNegativeCancel()) {
                    netAmountStr = "-" + netAmountStr;
                    taxStr = "-" + taxStr;
                    totalStr = "-" + totalStr;
                }
            }

            template.replace ("Nettobetrag", netAmountStr);
            template.replace ("Mehrwertsteueraufschlag", taxStr);
            template.replace ("Gesamtbetrag", totalStr);
                        
            // Print the currency rate.
            template.replace("PrintCurrencyRate", new Value(printCurrencyRate.doubleValue()).stringValue());
            
            String comRounding = StringUtils.printPrecision(rounding, printPrecisionMoney, currencyFormat);
            template.replace("Rundung", comRounding);
            
            // All secondary-currency amounts are converted at the invoice date. If any rate is
            // missing, the fields are first filled with "n/a". The replacements below run
            // afterwards with the partly converted values.
            try {
                sum = moneyExchange.convert (sum, printConstant, printConstant2, date);
                tax = moneyExchange.convert (tax, printConstant, printConstant2, date);
                total = moneyExchange.convert (total, printConstant, printConstant2, date);
                
                rate = moneyExchange.convert (1.0, printConstant2, printConstant, date);
                
            } catch (NoExchangeRateException ex) {
                template.replace("Zweitwaehrung", symbol2);
                template.replace ("Umrechnungskurs", "n/a");
                template.replace ("ZW-Nettobetrag", "n/a");
                template.replace ("ZW-Mehrwertsteueraufschlag", "n/a");
                template.replace ("ZW-Gesamtbetrag", "n/a");
                
                application.log (ex);
            }
            
            // The conversion rate is printed with 6 digits. It stays 0 when no rate exists.
            rate = Value.round(rate, 6);
            
            template.replace("Zweitwaehrung", symbol2);
            template.replace ("Umrechnungskurs", new Value(rate).stringValue());
            template.replace ("ZW-Nettobetrag", StringUtils.printPrecision(sum, printPrecision2, currencyFormat));
            template.replace ("ZW-Mehrwertsteueraufschlag", StringUtils.printPrecision(tax, printPrecision2, currencyFormat));
            template.replace ("ZW-Gesamtbetrag", StringUtils.printPrecision(total, printPrecision2, currencyFormat));
            
            // The following fields are retrieved from either project, invoice
            // header or customer.
            
            String projektNummer = "";
            String projektNummer2 = "";
            String projektBezeichnung = "";
            String referenceNumber = "";
            String projektBemerkung = "";
            String kundenNummer = "";
            String kostenstelle = "";
            String projektBeginn = "";
            String projektEnde = "";
            String costCenter = "";
            String kundenNummerEigen = "";
            String vertragsNummer = "";
            String startDatum = "";
            String endDatum = "";
            String startDatumEngl = "";
            String endDatumEngl = "";
            String serviceStart = "";
            String serviceEnd = "";
            String serviceTimeSpan = "";
            String bestellNummer = "";
            String bestellDatum = "";
            String managerName = "";
            String managerNameTitle = "";
            String managerFirstName = "";
            String managerSurName = "";
            String managerPhone = "";
            String managerEmail = "";
            String managerFunction = "";
            String auftragsDatum = "";
            String zahlungsModalitaeten = "";
            String zahlungsArt = "";
            String serviceStartMonthYYYY = "";
            String serviceEndMonthYYYY = "";
            String projectTimeSpanMonthYYYY = "";
            String openingPhrase = "";
            String closingPhrase = "";
            String land = "";
            String billingPeriod = "";
            String bankName = "";
            String iban = "";
            String bic = "";
            String bankDetails = "";

            int paymentPeriodDays = projectile.getConfig().getPaymentPeriod().intValue();
            int projektZahlungsPeriode = paymentPeriodDays;
            
            Value temp = document.getValue("Project");
            if (!temp.isNull()) {
                try {
                    DocumentLink projectLink = temp.documentLinkValue();
                    projectLink.setAccessControl(false);
                    Document project = application.getDocument (projectLink);  
    
                    temp = project.getValue("Customer");
                    // A customer set on the invoice overrides the project's customer for payment
                    // data and numbers.
                    if (document.hasValue("Customer") && !document.getValue("Customer").isNull()) {
                        temp = document.getValue("Customer");
                    }
                    if (!temp.isNull()) {
                        DocumentLink customerLink = temp.documentLinkValue();
                        customerLink.setAccessControl(false);
                        Document customer = application.getDocument (customerLink);    
                        if (customer != null) {
                            temp = customer.hasValue("PaymentPeriod") ? customer.getValue("PaymentPeriod") : null;
                            // Only a positive customer payment period replaces the configured
                            // default. A project period replaces both, without that check.
                            if (temp != null && !temp.isNull() && temp.intValue() > 0) {
                                paymentPeriodDays = temp.intValue();
                            }
                            temp = customer.hasValue("ContactNumber") ? customer.getValue("ContactNumber") : null;
                            if (temp != null && !temp.isNull()) {
                                kundenNummer = temp.stringValue();
                            }
                            temp = customer.hasValue("CustomerNumber") ? customer.getValue("CustomerNumber") : null;
                            if (temp != null && !temp.isNull()) {
                                kundenNummerEigen = temp.stringValue();
                            }
                            if (customer.hasValue("PaymentTerms")) {
                                zahlungsModalitaeten = customer.getLocalizedValue ("PaymentTerms");
                                // projektBeginn and projektEnde are still empty at this point, so
                                // this comparison has no effect on the output. They are set and
                                // compared again further below.
                                if (projektBeginn.equals(projektEnde)) {
                                    projektEnde = "";
                                }
                            }
                            if (customer.hasValue("VatID") && !customer.getValue("VatID").isNull()) {
                                template.replace("UStId", customer.stringValue("VatID"));
                            }
                            if (customer.hasValue("ValueAddedTaxId") && !customer.getValue("ValueAddedTaxId").isNull()) {
                                template.replace("KundenTaxNummer", customer.stringValue("ValueAddedTaxId"));
                            }
                            if (customer.hasValue("TaxId") && !customer.getValue("TaxId").isNull()) {
                                template.replace("TaxIDCustomer", customer.stringValue("TaxId"));
                            }
                        }
                    }
    
                    projektNummer = project.stringValue("Project");
                    projektNummer2 = project.stringValue("Project");
                    if (project.hasValue("Number") && !project.getValue("Number").isNull()) {
                        projektNummer2 = project.stringValue("Number");
                    }

                    if (project.hasValue("PaymentModus") && !project.getValue("PaymentModus").isNull()) {
                        zahlungsArt = project.stringValue("PaymentModus");
                    }
                    if (project.hasValue("PaymentPeriod") && !project.getValue("PaymentPeriod").isNull()) {
                        projektZahlungsPeriode = project.intValue("PaymentPeriod");
                        paymentPeriodDays = project.intValue("PaymentPeriod");
                    }
                    template.replace ("ProjektZahlungsPeriode", new Value(projektZahlungsPeriode).stringValue());

                    
                    if (project.hasValue("PaymentTerms") && !project.getValue("PaymentTerms").isNull()) {
                        zahlungsModalitaeten = project.getLocalizedValue ("PaymentTerms");                
                    }
                    DocumentTemplate invoiceTemplate = application.getTemplate("InvoiceHeader");
                    // The invoice's own payment terms override the project's and customer's only
                    // while that field is visible in the InvoiceHeader template.
                    Value visibleProperty = invoiceTemplate.getField("PaymentTerms").getProperty("Visible");
                    if (visibleProperty == null || visibleProperty.booleanValue()) {
                        if (document.hasValue("PaymentTerms") && !document.getValue("PaymentTerms").isNull()) {
                            zahlungsModalitaeten = document.getLocalizedValue ("PaymentTerms");                
                        }
                    }

                    projektBezeichnung = project.stringValue("Description");
                    kostenstelle = project.stringValue("CostUnit");
                    costCenter = project.stringValue("CostCenter");
                    if (project.hasValue("OpeningPhrase") && !project.getValue("OpeningPhrase").isNull()) {
                        openingPhrase = project.stringValue("OpeningPhrase");                    
                    }
                    if (project.hasValue("ClosingPhrase") && !project.getValue("ClosingPhrase").isNull()) {
                        closingPhrase = project.stringValue("ClosingPhrase");
                    }

                    projektBeginn = InvoiceHeader.formatDate(project.dateValue("ProjectBeginDatePlanning"), false);
                    projektEnde = InvoiceHeader.formatDate(project.dateValue("ProjectEndDatePlanning"), false);                    
                    if (project.hasValue("CommissionDate") && !project.getValue("CommissionDate").isNull()) {
                        auftragsDatum = project.dateValue("CommissionDate").getDateString();
                    }
                    // Equal begin and end dates print only the begin date. Otherwise the begin
                    // date gets a trailing dash so that the two template fields read as a range.
                    if (projektBeginn.equals(projektEnde)) {
                        projektEnde = "";
                    } else {
                        projektBeginn += " -";
                    }

                    // With PrintICD, the contract number is printed only for billing period
                    // "Service".
                    if (config != null && config.hasValue("PrintICD") && config.booleanValue("PrintICD")) {
                        if (document.hasValue("BillingPeriod")) {
                        if (!document.getValue("BillingPeriod").isNull() && document.stringValue("BillingPeriod").equals("Service")) {
                                vertragsNummer = getContractNumber(document);
                            }
                        }
                    }
                    else {
                        vertragsNummer = getContractNumber(document);
                    }
                    DateTime[] timeFrame = InvoiceHeader.getInvoiceDateFrame (document);
                    DateTime start = timeFrame[0];
                    DateTime end = timeFrame[1];
                    if (start != null) {
                        startDatum = start.getDateString();
                        startDatumEngl = StringUtils.replace(startDatum, ".", "/");
                    }
                    if (end != null) {
                        endDatum = " - " + end.getDateString();
                        endDatumEngl = StringUtils.replace(endDatum, ".", "/");
                    }
                    if (start != null && end != null) {
                        serviceStart = start.getDateString();
                        serviceEnd = end.getDateString();
                        serviceTimeSpan = serviceStart + " - " + serviceEnd; 
                    } else {
                        serviceStart = project.dateValue("ProjectBeginDatePlanning").getDateString();
                        serviceEnd = project.dateValue("ProjectEndDatePlanning").getDateString();
                        serviceTimeSpan = serviceStart + " - " + serviceEnd;                     
                    }
                    
                    serviceStartMonthYYYY = 
                        InvoiceHeader.formatDate(project.dateValue("ProjectBeginDatePlanning"), false);
                    serviceEndMonthYYYY =
                        InvoiceHeader.formatDate(project.dateValue("ProjectEndDatePlanning"), false);
                    projectTimeSpanMonthYYYY = 
                        serviceStartMonthYYYY + " / " + serviceEndMonthYYYY;

                    if (project.hasValue("OrderNumber") && project.hasValue("OrderNumber") 
                            && !project.getValue("OrderNumber").isNull()) {
                        bestellNummer = project.stringValue("OrderNumber"); 
                    }
                    
                    if (project.hasValue("OrderDate") && project.hasValue("OrderDate")
                            && !project.getValue("OrderDate").isNull()) {
                        bestellDatum = project.stringValue("OrderDate"); 
                    }
                    
                    if (project.hasValue("ReferenceNumber") && !project.getValue("ReferenceNumber").isNull()) {
                        referenceNumber = project.stringValue("ReferenceNumber");
                    }
                    
                    if (!project.getValue("Note").isNull()) {
                        projektBemerkung = project.stringValue("Note");
                    }
                    
                    Project projectUtil = new Project (project);
                    ValueList managers = projectUtil.getProjectManagers();
                    if (managers.size() > 0) {
                        DocumentLink managerLink = managers.get(0).documentLinkValue();
                        
                        Document manager = null;
                        managerLink.setAccessControl(false);
                            try {
                                manager = application.getDocument(managerLink);
                            } catch (AccessException ex) {
                            } catch (DatastoreException ex) {
                               application.log (ex);
                        }
                        
                        if (manager != null) {
                           if (manager.hasValue("Title") && !manager.get("Title").isNull()) {
                                 managerNameTitle = application.getCaption("Value.Title", manager.stringValue("Title")) + " ";
                            }

                            if (manager.hasValue("FirstName") && !manager.getValue("FirstName").isNull()) {
                                managerName += manager.stringValue("FirstName");
                                managerFirstName = manager.stringValue("FirstName");
                                managerNameTitle = managerNameTitle + manager.stringValue("FirstName") + " ";
                            }
                            if (manager.hasValue("Name") && !manager.getValue("Name").isNull()) {
                                managerName += " " + manager.stringValue("Name");
                                managerSurName = manager.stringValue("Name");                                
                                managerNameTitle = managerNameTitle + manager.stringValue("Name"); 
                            }
                            if (!manager.getValue("WorkPhone").isNull()) {
                                managerPhone = manager.stringValue("WorkPhone");
                            }
                            if (!manager.getValue("Email").isNull()) {
                                managerEmail = manager.stringValue("Email");
                            }
                            managerFunction = new Employee(manager).getFunction(date);
                        }
                    }
                } catch (AccessException ex) {
                    
                } catch (DataNotFoundException ex) {
                }
            }
            
            template.replace ("VertragsNummer", vertragsNummer);
            template.replace ("RechnungsStart", startDatum);
            template.replace ("RechnungsEnde", endDatum);
            template.replace ("RechnungsStartEngl", startDatumEngl);
            template.replace ("RechnungsEndeEngl", endDatumEngl);
            template.replace ("RechnungsStartOhne", serviceStart);
            template.replace ("RechnungsEndeOhne", serviceEnd);
            template.replace ("BestellNummer", bestellNummer);
            template.replace ("BestellDatum", bestellDatum);
            template.replace ("AuftragsNummer", bestellNummer);
            template.replace ("ManagerName", managerName);
            template.replace ("ManagerNameTitel", managerNameTitle);
            template.replace ("ManagerVorname", managerFirstName);
            template.replace ("ManagerNachname", managerSurName);
            template.replace ("ManagerTelefon", managerPhone);
            template.replace ("ManagerEmail", managerEmail);
            template.replace ("ManagerFunktion", managerFunction);
            template.replace ("AuftragsDatum", auftragsDatum);
            template.replace ("LeistungsZeitraum", serviceTimeSpan);
            template.replace ("ProjectTimeSpanMonthYYYY", projectTimeSpanMonthYYYY);
            template.replace ("ZahlungsArt", zahlungsArt);
            
            String rechnungsNummer = "";
            rechnungsNummer = document.stringValue ("Description");
            
            String khkRechnungsNummer = "";
            if (document.hasValue("KHKInvoiceId")) {
                khkRechnungsNummer = application.getCaption ("Printing", "KHK Invoice number not yet set, please bill the invoice");
                if (!document.getValue("KHKInvoiceId").isNull()) {
                    khkRechnungsNummer = document.stringValue ("KHKInvoiceId");
                }
            }
            
            String gutschriftsNummer = "";
            // An invoice number starting with "R" yields a credit note number with "G" in its
            // place, for example R1234 becomes G1234.
            if (rechnungsNummer != null
                        && !rechnungsNummer.isEmpty()
                        && rechnungsNummer.substring(0, 1).equals("R")) {
                gutschriftsNummer = "G" + rechnungsNummer.substring(1, rechnungsNummer.length());
            }
            
            String rechnungsSchluessel = "";
            rechnungsSchluessel = document.stringValue ("Invoice");
            
            String rechnungsBemerkung = "";
            if (!document.getValue("Note").isNull()){
                rechnungsBemerkung = document.stringValue ("Note");
            }
                        
            template.replace ("Zahlungsperiode", new Value(paymentPeriodDays).stringValue());
            // Field 5 is the day of the month: add the payment period in days.
            DateTime payUntilDate = new DateTime(date);
            // The payment deadline counts from the invoice date. ZahlungBisAbHeute counts the same
            // number of days from today.
            payUntilDate.add (5, paymentPeriodDays);
            template.replace (
                "ZahlungBis", 
                payUntilDate.getDateString());
            DateTime payUntilTodayDate = new DateTime();
            payUntilTodayDate.add (5, paymentPeriodDays);
            template.replace (
                "ZahlungBisAbHeute", 
                payUntilTodayDate.getDateString());
            template.replace ("ProjektNummer", projektNummer);
            template.replace ("ProjektNummer2", projektNummer2);
            template.replace ("ProjektBezeichnung", projektBezeichnung);
            template.replace ("RechnungsNummer", rechnungsNummer);
            template.replace ("RechnungsSchluessel", rechnungsSchluessel);
            template.replace ("Referenznummer", referenceNumber);
            template.replace ("RechnungsBemerkung", rechnungsBemerkung);
            template.replace ("ProjektBemerkung", projektBemerkung);
            template.replace ("KHKRechnungsNummer", khkRechnungsNummer);
            
            template.replace ("KundenNummer", kundenNummer);
            template.replace ("KundenNummerEigen", kundenNummerEigen);
            template.replace ("Kostenstelle", kostenstelle);
            template.replace ("CostCenter", costCenter);
            template.replace ("GutschriftsNummer", gutschriftsNummer);
            template.replace ("ProjektBeginn", projektBeginn);
            template.replace ("ProjektEnde", projektEnde);
            template.replace ("ZahlungsModalitaeten", zahlungsModalitaeten);
            template.replace ("Einleitung", openingPhrase);
            template.replace ("Schluss", closingPhrase);
            
            String angebotsNummer = "";
            String angebotsBezeichnung = "";
            String angebotsDatum = "";
            
            temp = document.hasValue("Offer") ? document.getValue("Offer") : null;
            if (temp != null && !temp.isNull()) {
                try {
                    Document offer = application.getDocument(temp.documentLinkValue());
                    
                    temp = offer.hasValue("Offer") ? offer.getValue("Offer") : null;
                    if (temp != null && !temp.isNull()) {
                        angebotsNummer = temp.stringValue();
                    }
                    
                    temp = offer.hasValue("Description") ? offer.getValue("Description") : null;
                    if (temp != null && !temp.isNull()) {
                        angebotsBezeichnung = temp.stringValue();
                    }
                    
                    if (!offer.getValue("OfferDate").isNull()) {
                        angebotsDatum = offer.stringValue("OfferDate");
                    }
                } catch (AccessException ex) {
                } catch (DataNotFoundException ex) {
                }
            }
            
            template.replace ("AngebotsNummer", angebotsNummer);
            template.replace ("AngebotsBezeichnung", angebotsBezeichnung);
            template.replace ("AngebotsDatum", angebotsDatum);
            
            if (!document.getValue("Note").isNull()) {
                template.replace ("Rechnungsbemerkung", document.stringValue ("Note"));
            }            
            if (document.hasValue("InvoiceInfo") && !document.getValue("InvoiceInfo").isNull()) {
                template.replace ("Rechnungsart", document.getLocalizedValue ("InvoiceInfo"));
            }
            if (document.hasValue("InvoiceInfo") && !document.getValue("InvoiceInfo").isNull()) {
                template.replace("RechnungsartEng", document.getLocalizedValue(document.getIndex("InvoiceInfo"), document.getValue("InvoiceInfo"), "English"));
            }
            if (document.hasValue("DateBilled") && !document.getValue("DateBilled").isNull()) {
                template.replace ("DatumFakturiert", document.dateTimeValue("DateBilled").getDateString());
            }
            if (isClosingInvoice) {
                writeClosingInvoiceData(template, document, printCurrencyRate, currencyFormat);
            }
            template.replace ("Steuernummer", settings.getTaxNumber());
            template.replace ("UstId", settings.getVatIDNumber());
            
            template.replace ("BankName", settings.getBankName());
            template.replace ("BLZ", settings.getBankCode());
            template.replace ("KontoNummer", settings.getBankAccount());
            
            CollectionDocument previousPartialInvoices = getPreviousPartialInvoices(document);
            if (previousPartialInvoices.getDocumentCount() > 0) {
                // The number printed is this invoice's ordinal among the partial invoices, for
                // example two earlier ones print "3 .".
                template.replace("AnzahlAbschlagsRechnungen", "" + (previousPartialInvoices.getDocumentCount() + 1) + " .");
            }

            String vertragsBemerkung = settings.getOpeningTextInvoice();            
            
            Document contractDoc = getContract (document);            
            if (contractDoc != null) {
                if (!contractDoc.getValue("Note").isNull()) {
                    vertragsBemerkung = contractDoc.stringValue("Note");
                }
                
                if (!contractDoc.getValue("Description").isNull()) {
                    template.replace("VertragsBezeichnung", contractDoc.stringValue("Description"));
                }
                
                if (!contractDoc.getValue("DateBegin").isNull() && !contractDoc.getValue("DateEnd").isNull()) {
                    template.replace("VertragsSpanne", contractDoc.dateValue("DateBegin").getDateString() + " - " + contractDoc.dateValue("DateEnd").getDateString());
                }
            }
            
            template.replace ("VertragsBemerkung", vertragsBemerkung);
            
            String invoiceOpenningText = settings.getOpeningTextInvoice();
            if (cancel) {
                invoiceOpenningText = settings.getOpeningTextCancelInvoice() + " " + rechnungsNummer;
            }
            template.replace ("BeginnText", invoiceOpenningText);
            
            String invoiceClosingText = settings.getClosingTextInvoice();
            if (cancel) {
                invoiceClosingText = settings.getClosingTextCancelInvoice();
            }
            template.replace ("EndeText", invoiceClosingText);
            
            if (cancel) {
                template.replace ("ZeichenStorno", settings.getSignCancelInvoice());
                template.replace ("Topic", settings.getTopicCancelInvoice());
            } else {
                template.replace ("Topic", settings.getTopicInvoice());
            }
            
            String dunNumber = "";
            String auftragNummer = "";
            String auftragDatum = "";
            if (document.hasValue("ConfirmationHeader") && !document.getValue("ConfirmationHeader").isNull()) {
                try {
                    Document confirmationDoc = document.followLink("ConfirmationHeader", false);
                    if (confirmationDoc != null) {
                        if (confirmationDoc.hasValue("DUNNumber") && !confirmationDoc.getValue("DUNNumber").isNull()) {
                            dunNumber = confirmationDoc.stringValue("DUNNumber");
                        }
                        if (!confirmationDoc.getValue("Description").isNull()) {
                            auftragNummer = confirmationDoc.stringValue("Description");
                        }
                        if (!confirmationDoc.getValue("ConfirmationDate").isNull()) {
                            auftragDatum = confirmationDoc.dateValue("ConfirmationDate").getDateString();
                        }
                    }
                } catch (DatastoreException ex) {
                } catch (AccessException ex) {
                }
            }
            template.replace ("DUN", dunNumber);
            template.replace ("AuftragNummer", auftragNummer);
            template.replace ("AuftragDatum", auftragDatum);
            
            String deliverDate = "";
            if (document.hasValue("DeliveryNote") && !document.getValue("DeliveryNote").isNull()) {
                try {
                    Document deliveryDoc = document.followLink("DeliveryNote", false);
                    if (deliveryDoc != null) {
                        if (deliveryDoc.hasValue("DeliveryNoteDate") && !deliveryDoc.getValue("DeliveryNoteDate").isNull()) {
                            deliverDate = deliveryDoc.dateValue("DeliveryNoteDate").getDateString();
                        }
                    }
                } catch (DatastoreException ex) {
                } catch (AccessException ex) {
                }
            }
            template.replace ("LieferDatum", deliverDate);
            
            // A balancing line for any rounding difference in the gross total is added only to
            // ungrouped position tables. The stored gross in the print currency is preferred when
            // present.
            if (groupingMode.equals("Undefined") ||
                groupingMode.equals("No grouping")) {
                
                double invoiceTotal = document.doubleValue("InvoiceTotal");
                if (document.hasValue("InvoiceTotal2")) {
                    invoiceTotal = document.doubleValue("InvoiceTotal2");
                }
                
                template.addLineForRoundingDifference (application, "Positionen", 
                    "BruttoPosition", "Bezeichnung", "Gesamtbetrag", invoiceTotal, 
                    currencyFormat, settings.getSmallestPossibleRoundingAmount());    
            }
            
            SimpleContextData simpleContextData = template.getContext();
            // English fields are filled when the invoice has the InvoiceEngPrint field or the
            // UseEngPrintOut property is true.
            if(document.hasValue("InvoiceEngPrint") || (document.getProperty("UseEngPrintOut")!=null && document.getProperty("UseEngPrintOut").booleanValue())) {
            	if(simpleContextData.getValue("Land")!=null) {
            		land = simpleContextData.getValue("Land").toString();
            	}
            	if(document.hasValue("BillingPeriod") && !document.getValue("BillingPeriod").isNull()) {
            		billingPeriod = document.stringValue("BillingPeriod");
            	}
            	String currentLanguage = application.getLanguage();
            	// The country and billing period captions are looked up in English by switching
            	// the application language for a moment. The current language is restored
            	// afterwards.
            	if(!currentLanguage.equals("English")) {
            		application.setLanguage("English");
            		land = application.getCaption("Value.Country", land);
            		billingPeriod = application.getCaption("Value.BillingPeriod", billingPeriod);
            		application.setLanguage(currentLanguage);
            	}
            	template.replace("LandEng", land);
            	template.replace("BillingPeriodEng", billingPeriod);
            }
            if (document.hasValue("BankDetail") && !document.getValue("BankDetail").isNull()) {
                Document bankDetailDoc = null;
                try {
					bankDetailDoc = document.followLink("BankDetail", false);
				} catch (DataNotFoundException e) {
					application.log(e);
					
				} catch (AccessException e) {
					application.log(e);
					
				}
                if(bankDetailDoc != null) {
		            // Bank details are printed only when all three fields exist on the linked
		            // document.
		            if (bankDetailDoc.hasValue("BankName") && bankDetailDoc.hasValue("IBAN") && bankDetailDoc.hasValue("BIC")) {
		            	bankName = bankDetailDoc.stringValue("BankName");
		            	iban = bankDetailDoc.stringValue("IBAN");
		            	bic = bankDetailDoc.stringValue("BIC");
		            	bankDetails = bankName+" "+iban+" "+bic;
		            	template.replace ("BankDetails", bankDetails);
		            }
                }
            }
	}
	
	
    
}
