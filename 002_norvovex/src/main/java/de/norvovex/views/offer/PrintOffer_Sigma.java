/*
 * Fills an offer printout template from an offer document. It first settles the currency symbol
 * and precision. It then writes either a condensed or a full table of positions, followed by the
 * tax rate, the surcharge and the totals. Last come the project, contact and customer header and
 * address fields. The one static method reads the offer, its linked project, that project's
 * contact and customer, and the tax document through the application, and turns off access control
 * on each link it follows. Load failures are logged or passed to the application's exception
 * handler, and the affected placeholders keep their defaults: empty strings for most, null for the
 * firm, street, postal code and city values.
 */
package de.norvovex.views.offer;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.money.Currency;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.projectile.Projectile;

/**
 * Holds only the static writeData entry point and keeps no instance state, so every call works
 * purely on its own local variables.
 */
public class PrintOffer_Sigma {
    
    /**
     * Writes every placeholder of the template for one offer. printAllLines chooses between one
     * row per offer line and a short summary of at most two rows. useOpenOffice switches the
     * address separators from RTF paragraph marks to newline characters. Placeholders are replaced
     * in a fixed order: currency symbol, position rows, tax and totals, then header and address
     * fields.
     */
    public static void writeData(TemplateReplacer template,
                                 Document document,
                                 boolean printAllLines,
                                 boolean useOpenOffice) {
        
        Application application = document.getApplication();
        
        // OfferHeader wraps the offer document and supplies its collection of lines, which both
        // table branches walk by index from zero to getDocumentCount.
        OfferHeader offerUtil = new OfferHeader(document);
        
        CollectionDocument allLines = offerUtil.getLines();
        
        // Used as the digit width passed to writeDigits for the running position numbers in the
        // full table.
        int precision = 2;
        
        // Separator placed between the joined firm lines, after the name when a department is set,
        // and before the country; "\\par " is the RTF paragraph control word followed by its
        // delimiting space.
        String newAdressLine = "\\par ";
        
        if (useOpenOffice) {
            newAdressLine = "\n";
        }
        
        // The Projectile component supplies currency lookup, the default currency and the
        // customization document used below.
        Projectile projectile = application.getComponentOfType(Projectile.class);
        
        Document offerProject = null;
        Currency projectCurrency = null;
        
        // Becomes true only when the project has a currency and it differs from the default
        // currency; it then decides which currency's precision and print constant are used.
        boolean setProjectCurrency = false;
        
        // Multiplier applied to every printed unit price, line total, surcharge and sum; it starts
        // at 1.0 and is not changed in this method.
        double projectCurrencyRate = 1.0D;
        
        // Only an offer with a project can carry a project currency; without one, projectCurrency
        // stays null and the default currency is used.
        if (!document.getValue("Project").isNull()) {
            DocumentLink projectLink;
            
            try {
                projectLink = document.documentLinkValue("Project");
                
                // Access control is turned off on the link before the project is loaded.
                projectLink.setAccessControl(false);
                offerProject = application.getDocument(projectLink);
                
                // The currency is looked up only when the project loaded and has a non-null
                // Currency value; otherwise projectCurrency stays null.
                if ((offerProject != null)
                    && (!offerProject.getValue("Currency").isNull())) {
                    
                    projectCurrency = projectile.getCurrencyByLink(offerProject.documentLinkValue("Currency"));
                    
                }
                
                
            } catch (AccessException ex) {
                // A failure is handed to the application and leaves projectCurrency null, so the
                // default currency's settings apply.
                application.handleException(ex);
            } catch (DatastoreException ex) {
                application.handleException(ex);
            }
            
        }
        
        // Example: if a project is in the same currency that is also the default,
        // setProjectCurrency stays false, but the outcome matches the project currency anyway.
        if ((projectCurrency != null)
            && (!projectCurrency.equals(projectile.getDefaultCurrency()))) {
            setProjectCurrency = true;
        }
        
        Document config;
        
        int printPrecision = 2;
        String printConstant = "";
        String Symbol = "";
        
        // Precision and print constant come from whichever currency is in effect; Symbol starts as
        // the print constant and may be replaced by the euro glyph below.
        if (!setProjectCurrency) {
            printPrecision = projectile.getDefaultCurrency().getPrecision();
            printConstant = projectile.getDefaultCurrency().getPrintConstant();
            Symbol = printConstant;
        } else {
            printPrecision = projectCurrency.getPrecision();
            printConstant = projectCurrency.getPrintConstant();
            Symbol = printConstant;
        }
        
        // This customization document is reused later for the academic title, contact address and
        // Customer3 switches, and may be null, which every later check allows for.
        config = projectile.getCustomization("Projectile");
        
        if (config != null) {
            // Symbol becomes the RTF euro glyph only when PrintEuroSymbol exists, is true, and the
            // effective print constant is exactly "EUR"; any other constant keeps its plain text.
            if (config.hasValue("PrintEuroSymbol")){
                if (config.booleanValue("PrintEuroSymbol")){
                    if (printConstant.equals("EUR")){
                        
                        Symbol = PrintOutUtils.EURO_SYMBOL_RTF;
                        
                    }
                }
            }
        }
        
        
        // Amount is the net sum and OfferTotal the gross total; their rounded difference becomes
        // the printed surcharge further down.
        double Amount1 = document.doubleValue("Amount");
        double Amount2 = document.doubleValue("OfferTotal");
        
        
        
        template.replace("Waehrung", Symbol);
        
        
        // Used only for the customer Phrase, where each newline is replaced by this RTF line break
        // control word regardless of useOpenOffice.
        String newLine = "\\line";
        
        // Condensed mode prints no individual lines: one sum row, plus one extra row when a line
        // whose source is a Customer document exists.
        if (!printAllLines) {
            
            Document discountPosition = null;
            
            // Scans all lines and keeps the last one whose Source document has type Customer; with
            // two such lines only the later one becomes the discount row.
            for (int i = 0; i < allLines.getDocumentCount(); i++) {
                Document line = allLines.getDocument(i);
                
                Document sourceDoc = null;
                
                try {
                    // A line whose source cannot be loaded is logged or handled and simply not
                    // treated as a customer line.
                    sourceDoc = application.getDocument(line.getValue(
                            "Source")
                            .documentLinkValue());
                } catch (DatastoreException ex) {
                    application.log(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }
                
                if ((sourceDoc != null)
                    && (sourceDoc.getType().equals("Customer"))) {
                    discountPosition = line;
                }
                
                
                
            } // end for
            
            
            // The sum row shows the net amount minus the customer line's external amount, so both
            // rows together add up to Amount. Example: Amount 1000 and a customer line of -50 give
            // a sum row of 1050 and a discount row of -50.
            double lineSum = Amount1;
            
            if (discountPosition != null) {
                lineSum -= discountPosition.doubleValue("AmountExternal");
            }
            
            
            
            // Each row is filled by Position, Bezeichnung and Gesamt-Betrag calls in that order;
            // condensed amounts always use two decimals, not the currency precision.
            template.replacePosition("Positionen", "Position", "01");
            template.replacePosition("Positionen",
                    "Bezeichnung",
                    "Summe der Leistungen");
            template.replacePosition("Positionen",
                    "Gesamt-Betrag",
                    StringUtils.printPrecision(lineSum, 2));
            
            // The second row is written only when a customer-sourced line was found; otherwise the
            // table holds the single sum row.
            if (discountPosition != null) {
                template.replacePosition("Positionen", "Position", "02");
                
                template.replacePosition("Positionen",
                        "Bezeichnung",
                        discountPosition.stringValue("Description"));
                template.replacePosition("Positionen",
                        "Gesamt-Betrag",
                        StringUtils.printPrecision(discountPosition.doubleValue("AmountExternal"),
                                2));
            }
            
            
        } else {
            
            // Writing all lines
            
            for (int i = 0; i < allLines.getDocumentCount(); i++) {
                // Full mode numbers rows from 1 using i + 1, written with the fixed digit width.
                template.replacePosition("Positionen",
                        "Position",
                        StringUtils.writeDigits(i + 1, precision));
                
                Document line = allLines.getDocument(i);
                
                Document sourceDoc = null;
                
                try {
                    // The source document decides where the description text comes from; a failed
                    // load leaves sourceDoc null, and the line's own Description is used.
                    sourceDoc = application.getDocument(line.getValue(
                            "Source")
                            .documentLinkValue());
                } catch (DatastoreException ex) {
                    application.log(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }
                
                // Unit price is the external amount divided by hours. Example: 300 over 2.5 hours
                // gives 120. Zero hours would give infinity or NaN, so the check below resets the
                // price to 0.
                double singlePrice = line.doubleValue("AmountExternal")
                        / line.doubleValue("Hours");
                
                if (line.doubleValue("Hours") == 0) {
                    singlePrice = 0;
                }
                
                Value.round(singlePrice, printPrecision);
                
                // Quantity is printed with two decimals regardless of the currency precision.
                template.replacePosition("Positionen",
                        "Anzahl",
                        StringUtils.printPrecision(line.doubleValue("Hours"),
                                2));
                
                // Stays empty whenever the line itself has no Description, whatever the source
                // type is.
                String bezeichnung = "";
                
                if (sourceDoc != null) {
                    
                    // For a Job source the job's own Description is printed, but only if the line
                    // also has a Description; other source types and missing sources print the
                    // line's text.
                    if (sourceDoc.getType().equals("Job")) {
                        
                        if (!line.getValue("Description").isNull()) {
                            
                            bezeichnung = sourceDoc.stringValue("Description");
                            
                        }
                        
                    } else {
                        
                        if (!line.getValue("Description").isNull()) {
                            
                            bezeichnung = line.stringValue("Description");
                            
                        }
                    }
                    
                } else {
                    
                    if (!line.getValue("Description").isNull()) {
                        
                        bezeichnung = line.stringValue("Description");
                    }
                    
                }
                
                template.replacePosition("Positionen",
                        "Bezeichnung",
                        bezeichnung);
                // Unit price and line total use the effective currency precision, unlike the
                // quantity column.
                template.replacePosition("Positionen",
                        "Preis/Einheit",
                        StringUtils.printPrecision(singlePrice
                                * projectCurrencyRate,
                                printPrecision));
                template.replacePosition("Positionen",
                        "Gesamt-Betrag",
                        StringUtils.printPrecision(line.doubleValue("AmountExternal")
                                * projectCurrencyRate,
                                printPrecision));
            }
            
        }
        
        // The tax rate comes from the ValueAddedTax document; if it cannot be loaded, tax stays
        // 0.0 and MwSt prints that.
        DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
        
        // Access control is turned off before loading, as with the project link.
        taxLink.setAccessControl(false);
        
        Document taxDocument = null;
        
        try {
            taxDocument = application.getDocument(taxLink);
        } catch (AccessException ex) {
            application.handleException(ex);
        } catch (DataNotFoundException ex) {
            application.handleException(ex);
        }
        
        double tax = 0.0D;
        
        if (taxDocument != null) {
            tax = taxDocument.doubleValue("TaxAmount");
        }
        
        // MwSt receives the rate from the tax document, formatted by Value.stringValue, not a
        // computed amount.
        template.replace("MwSt", new Value(tax).stringValue());
        
        // tax is reused for the surcharge. Both totals are rounded to the print precision first,
        // so the printed difference matches the printed totals. Example: 1190.004 and 1000.001 at
        // precision 2 give 1190.00 minus 1000.00, which is 190.00.
        tax = (Value.round(Amount2, printPrecision)
                - Value.round(Amount1, printPrecision));
        
        template.replace("Mehrwertsteueraufschlag",
                StringUtils.printPrecision(tax * projectCurrencyRate,
                        printPrecision));
        template.replace("Nettobetrag",
                StringUtils.printPrecision(Amount1 * projectCurrencyRate,
                        printPrecision));
        template.replace("Gesamtbetrag",
                StringUtils.printPrecision(Amount2 * projectCurrencyRate,
                        printPrecision));
        
        // Most header fields default to empty strings, so their placeholders are cleared when no
        // project, contact or customer is found; the fields starting at null are handed to replace
        // as null in that case.
        String projektNummer = "";
        String projektBezeichnung = "";
        String kundenNummer = "";
        String phrase = "";
        String bestellNummer = "";
        
        String firmLine = null;
        String firmDescription = null;
        String customer1 = null;
        String nameLine = "";
        String title = "";
        String academicGrade = "";
        String surName = "";
        
        String streetLine = null;
        String cityLine = null;
        String postalLine = null;
        
        String postBox = "";
        String zusatzHerr = "";
        String abteilung = "";
        
        String kundenZusatzNummer = "";
        String unsereLieferantenNummer = "";
        // Default payment terms text, kept unless the customer has a PaymentTerms value.
        String zahlungsModalitaeten = "innerhalb 30 Tagen netto";
        
        String land = "";
        String landGross = "";
        
        
        
        
        // The project is loaded again here through a fresh link; every header field below, down to
        // the order number, depends on it.
        if (!document.getValue("Project").isNull()) {
            
            Document project = null;
            
            try {
                
                DocumentLink projectLink = document.documentLinkValue("Project");
                projectLink.setAccessControl(false);
                
                project = application.getDocument(projectLink);
                
                if (project != null) {
                    // Project number and description are read without null checks, unlike most
                    // fields further down.
                    projektNummer = project.stringValue("Project");
                    projektBezeichnung = project.stringValue("Description");
                    
                    // The contact supplies the name line, salutation suffix, department and,
                    // depending on configuration, the address.
                    if (!project.getValue("Contact").isNull()) {
                        
                        DocumentLink contactLink = project.documentLinkValue("Contact");
                        contactLink.setAccessControl(false);
                        
                        Document contact = null;
                        
                        try {
                            
                            // Contact load failures are only logged, and all contact-derived
                            // fields keep their defaults.
                            contact = application.getDocument(contactLink);
                        } catch (AccessException ex) {
                            application.log(ex);
                        } catch (DatastoreException ex) {
                            application.log(ex);
                        }
                        
                        if (contact != null) {
                            
                            
                            // With a Gender other than "None", both the name line and title start
                            // from the gender caption; the academic title is appended only when
                            // PrintAcademicTitle exists and is true.
                            if ((!contact.getValue("Gender").isNull())
                                    && (!J.equal(contact.stringValue("Gender"),
                                            "None"))) {
                                nameLine = application.getCaption("Value.Gender",
                                        contact.stringValue("Gender"));
                                title = application.getCaption("Value.Gender",
                                        contact.stringValue("Gender"));
                                
                                if (config != null){
                                    
                                    if (config.hasValue("PrintAcademicTitle")){
                                        
                                        if (config.booleanValue("PrintAcademicTitle")){
                                            
                                            
                                            if (!contact.getValue("Title").isNull()) {
                                                
                                                nameLine += " "+ application.getCaption("Value.Title",contact.stringValue("Title"));
                                                // academicGrade keeps its leading space so the
                                                // template can place it straight after the title.
                                                academicGrade = " "+application.getCaption("Value.Title",contact.stringValue("Title"));
                                            }
                                            
                                        }
                                    }
                                }
                                
                                
                            } else if (!contact.getValue("Title").isNull()) {
                                
                                
                                
                                // Without a usable gender, the title caption opens the name line;
                                // nameLine is still empty here, so nothing is prefixed.
                                if (nameLine.length() > 1) {
                                    nameLine += " ";
                                    
                                } else {
                                    nameLine = "";
                                    
                                }
                                
                                nameLine = nameLine
                                        + application.getCaption("Value.Title",
                                                contact.stringValue("Title"));
                                
                                
                                
                            }
                            
                            // zusatzHerr gets "r" for a Male gender, or, when gender is missing or
                            // "None", for a Title starting with "Mister"; in all other cases it
                            // stays empty.
                            if (contact.hasValue("Gender") && (!contact.getValue("Gender").isNull())
                                    && (!J.equal(contact.stringValue("Gender"),
                                            "None"))) {
                                if (contact.stringValue("Gender").equals("Male")
                                        ) {
                                    zusatzHerr = "r";
                                }
                            } else if (contact.hasValue("Title")
                                    && (!contact.getValue("Title").isNull())
                                    && (contact.stringValue("Title").startsWith("Mister"))
                                    ) {
                                zusatzHerr = "r";
                            }
                            
                            if (contact.hasValue("Department") && (! contact.getValue("Department").isNull())){
                                abteilung = contact.stringValue("Department");
                            }
                            
                            // The first name is appended, and also written straight to the Vorname
                            // placeholder, only when it is non-blank; otherwise this method leaves
                            // Vorname unreplaced.
                            Value temp = (contact.hasValue("ContactFirstName")) ? contact.getValue("ContactFirstName") : null;
                            
                            if ((temp != null) && (!temp.isNull())
                                    && (!temp.stringValue().trim().equals(""))) {
                                nameLine = nameLine + " " + temp.stringValue();
                            	
                            	String vorname = temp.stringValue();
                            	template.replace("Vorname",vorname);
                            	
                            	
                            }
                            
                            // ContactName is always appended. Example: gender caption G, title
                            // caption T, first name A and name B give "G T A B".
                            nameLine = nameLine + " "
                                    + contact.stringValue("ContactName");
                            surName = contact.stringValue( "ContactName");
                            
                            // The contact address is read only when OnlyCustomerAddress exists and
                            // is false; a missing setting or a null config skips it, leaving the
                            // customer address to be used.
                            if((config != null) 
                            		&& (config.hasValue("OnlyCustomerAddress"))
                            		&& (!config.booleanValue("OnlyCustomerAddress")) ){
                            	temp = (contact.hasValue("Address")) ? contact.getValue("Address")
                            			: null;
                            	
                            	// Street, postal code and city form a chain: the postal code is
                            	// read only after a non-blank street, and the city only after a
                            	// postal code.
                            	if ((temp != null) && (!temp.isNull())
                            			&& (!temp.stringValue().trim().equals(""))) {
                            		streetLine = temp.stringValue();
                            		
                            		temp = (contact.hasValue("PostalCode"))
                            				? contact.getValue("PostalCode") : null;
                            				
                            				if ((temp != null) && (!temp.isNull())) {
                            					postalLine = temp.stringValue();
                            					
                            					temp = (contact.hasValue("City"))
                            							? contact.getValue("City") : null;
                            							
                            							if ((temp != null) && (!temp.isNull())) {
                            								cityLine = temp.stringValue();
                            								
                            							} else {
                            								
                            								cityLine = null;
                            							}
                            				}
                            	}
                            	
                            	// A contact country is printed only if it is neither "Germany" nor
                            	// "Deutschland"; its caption fills land, and an uppercase copy
                            	// fills landGross.
                            	if (!contact.getValue("Country").isNull()) {
                                	String country = contact.stringValue("Country");
                                	
                                	if (!country.equals("Germany")
                                			&& (!country.equals("Deutschland"))) {
                                		land = country;
                                		land= application.getCaption("Value.Country",country);
                                		landGross = land.toUpperCase();
                                		
                                	}
                                }
                            }
                            
                            // A post box sets the street line to an empty string, which also stops
                            // the customer address from being used, since that happens only while
                            // streetLine is null.
                            if (contact.hasValue("PostBox") && (! contact.getValue("PostBox").isNull())){
                            	postBox = contact.stringValue("PostBox");
                            	streetLine = "";
                            }
                            	
                        }
                            
                    }
                        
                        
                        
                        // Customer data is read from the project even when there is no contact.
                        if (!project.getValue("Customer").isNull()) {
                            
                            DocumentLink customerLink = project
                                    .documentLinkValue("Customer");
                            
                            try {
                                // The first key of the customer link becomes the customer number;
                                // a missing customer is logged and leaves it empty.
                                kundenNummer = Links.getFirstKey(application,
                                        customerLink);
                            } catch (DataNotFoundException ex) {
                                application.log(ex);
                            }
                            
                            // The key is read before access control is turned off on the same
                            // link.
                            customerLink.setAccessControl(false);
                            
                            Document customer = null;
                            
                            try {
                                customer = application.getDocument(customerLink);
                            } catch (AccessException ex) {
                                application.log(ex);
                            } catch (DatastoreException ex) {
                                application.log(ex);
                            }
                            
                            if (customer != null) {
                                
                                // ---------- Company Details ----------
                                
                                Value temp = (customer.hasValue("Customer1")) ? customer.getValue("Customer1")
                                        : null;
                                
                                // firmLine joins filled lines with newAdressLine, while
                                // firmDescription joins them with spaces; customer1 holds
                                // Customer1 alone and stays null if it is blank.
                                if ((temp != null) && (!temp.isNull())) {
                                    
                                    // Customer2 and Customer3 are appended even when Customer1 is
                                    // blank. In that case firmLine starts with the first filled line.
                                    if (!temp.stringValue().trim().equals(""))
                                    {
                                        firmLine = temp.stringValue();
                                        firmDescription = temp.stringValue();
                                        customer1 = temp.stringValue();
                                    }
                                    
                                    temp = (customer.hasValue("Customer2")) ? customer.getValue("Customer2")
                                            : null;
                                    
                                    if ((temp != null) && (!temp.isNull())
                                            && (!temp.stringValue().trim().equals(""))) {
                                        firmLine = (firmLine == null) ? temp.stringValue()
                                                : firmLine + newAdressLine + temp.stringValue();
                                        firmDescription = (firmDescription == null) ? temp.stringValue()
                                                : firmDescription + " " + temp.stringValue();
                                    }
                                    
                                    // Customer3 is added unless IgnoreCustomer2Offer exists and is
                                    // true; a null config includes it. Example: lines "A", "B",
                                    // "C" give firmLine "A\\par B\\par C" and firmDescription "A B
                                    // C".
                                    if ((config == null) || (!((config.hasValue("IgnoreCustomer2Offer")) && (config.booleanValue("IgnoreCustomer2Offer"))))) 
                                    {
                                    temp = (customer.hasValue("Customer3")) ? customer.getValue("Customer3")
                                            : null;
                                    
                                    if ((temp != null) && (!temp.isNull())
                                            && (!temp.stringValue().trim().equals(""))) {
                                        firmLine = (firmLine == null) ? temp.stringValue()
                                                : firmLine + newAdressLine + temp.stringValue();
                                        firmDescription = (firmDescription == null) ? temp.stringValue()
                                                : firmDescription + " " + temp.stringValue();
                                    }
                                    }
                                    
                                    // A ShortDescription replaces the joined description
                                    // completely, but leaves firmLine as built.
                                    if ((customer.hasValue("ShortDescription"))
                                            && (!customer.getValue("ShortDescription").isNull())) {
                                        firmDescription = customer.stringValue("ShortDescription");
                                        
                                    }
                                    
                                } // end if temp
                                
                                // ---------- Company Details ----------
                                
                                
                                // ---------- Address Details ----------
                                
                                // the customer address is only used if no contact address was taken
                                if (streetLine == null) {
                                    
                                    
                                    // Same chain as for the contact, but any non-null Address is
                                    // accepted here, including a blank one.
                                    temp = (customer.hasValue("Address")) ? customer.getValue("Address")
                                            : null;
                                    
                                    
                                    if ((temp != null) && (!temp.isNull())) {
                                        streetLine = temp.stringValue();
                                        temp = (customer.hasValue("PostalCode")) ? customer.getValue("PostalCode")
                                                : null;
                                        
                                        if ((temp != null) && (!temp.isNull())) {
                                            postalLine = temp.stringValue();
                                            temp = (customer.hasValue("City")) ? customer.getValue("City")
                                                    : null;
                                            
                                            if ((temp != null) && (!temp.isNull())) {
                                                cityLine = temp.stringValue();
                                                
                                            } else {
                                                
                                                cityLine = null;
                                                
                                            }
                                            
                                        } // end if temp
                                        
                                    }
                                    
                                    
                                }
                                
                                // A customer country overrides one taken from the contact, using
                                // the same rule that skips Germany.
                                if (!customer.getValue("Country").isNull()) {
                                	String country = customer.stringValue("Country");
                                	
                                	if (!country.equals("Germany")
                                			&& (!country.equals("Deutschland"))) 
                                    {
                                		land = country;
                                		land= application.getCaption("Value.Country",country);
                                		landGross = land.toUpperCase();
                                	}
                                	
                                	
                                	
                                }
                                
                                // Supplier and customer numbers stay empty strings when the fields
                                // are missing or null.
                                if (customer.hasValue("OwnSupplierNumber")
                                		&& (!customer.getValue("OwnSupplierNumber").isNull())) {
                                	unsereLieferantenNummer = customer.stringValue("OwnSupplierNumber");
                                }
                                
                                if (customer.hasValue("CustomerNumber")
                                		&& (!customer.getValue("CustomerNumber").isNull())) {
                                	kundenZusatzNummer = customer.stringValue("CustomerNumber");
                                }
                                
                                
                                
                                if (customer.hasValue("PaymentTerms")
                                		&& (!customer.getValue("PaymentTerms").isNull())) {
                                	zahlungsModalitaeten = customer.stringValue("PaymentTerms");
                                }
                                
                                // Only a non-null Phrase is converted; otherwise the Phrase
                                // placeholder is cleared.
                                if (customer.hasValue("Phrase")
                                		&& (!customer.getValue("Phrase").isNull())) {
                                	phrase = customer.stringValue("Phrase");
                                	//replace any line feed with a \\line
                                	phrase = StringUtils.change("\n",newLine,phrase);
                                	
                                	
                                }	                       
                                
                                // ---------- Address Details ---------
                                
                                
                            } // end if customer
                            
                        }
                            
                    
                    // The order number needs only the project, so it is filled even when contact
                    // and customer are missing.
                    if (project.hasValue("OrderNumber") && ( ! project.getValue("OrderNumber").isNull())){
                        bestellNummer = project.stringValue("OrderNumber");
                        
                    }
                    
                }
                
            } catch (AccessException ex) {
                
                
            } catch (DataNotFoundException ex) {
                
                
            }
            
        }

        // The offer's Description fills RechnungsNummer, and its Offer key fills
        // RechnungsSchluessel.
        String rechnungsNummer = "";
        rechnungsNummer = document.stringValue("Description");
        
        String rechnungsSchluessel = "";
        rechnungsSchluessel = document.stringValue("Offer");
        
        
        template.replace("ProjektNummer", projektNummer);
        template.replace("ProjektBezeichnung", projektBezeichnung);
        template.replace("RechnungsNummer", rechnungsNummer);
        template.replace("RechnungsSchluessel", rechnungsSchluessel);
        template.replace("KundenNummer", kundenNummer);
        template.replace("Phrase",phrase);
        
        template.replace("BestellNummer", bestellNummer);
        
        // Kunde receives firmLine whenever it is non-null and non-empty, whatever nameLine and
        // streetLine hold; otherwise it receives an empty string.
        if (firmLine != null) {
            if (!firmLine.equals("")) {
                if ((nameLine.equals("")) && ("".equals(streetLine))) {
                    template.replace("Kunde", firmLine);
                } else {
                    template.replace("Kunde", firmLine);
                }
            } else {
                template.replace("Kunde", "");
            }
        } else {
            template.replace("Kunde", "");
        }
        
        
        
        // Both values may be handed over as null when no customer was loaded or Customer1 was
        // blank.
        template.replace("KundenBezeichnung", firmDescription);
        template.replace("Kunde1", customer1);
        
        // With a department set, a space and newAdressLine are appended after the name line; an
        // empty name line clears Name regardless of the department.
        if (!nameLine.equals("")) {
        	if (!abteilung.equals("")){
        		template.replace("Name", nameLine + " " + newAdressLine );
        		
        	} else {
        		template.replace("Name", nameLine );
        		
        	}
        } else {
            template.replace("Name", "");
        }
        
        template.replace("Titel", title);
        template.replace("AkademischGrad", academicGrade);
        template.replace("Nachname", surName);
        // streetLine may be null, an empty string after a post box, or the address text.
        template.replace("Strasse", streetLine);
        
        template.replace("Hauspostcode",postBox);
        template.replace("PLZ", postalLine);
        
        // Land and LandGross always start with the separator, so a German or missing country still
        // writes the separator alone.
        template.replace("Land", newAdressLine + land);
        template.replace("LandGross", newAdressLine + landGross);
        
        
        // cityLine may be null when the postal code or the city was missing in the chain that read
        // the address.
        template.replace("Ort", cityLine);
        
        template.replace("ZusatzHerr",zusatzHerr);
        template.replace("Abteilung", abteilung);
        
        
        
        template.replace("KundenZusatzNummer", kundenZusatzNummer);
        template.replace("UnsereLieferantenNummer", unsereLieferantenNummer);
        // Payment terms fall back to the default text set at the start when the customer has none.
        template.replace("ZahlungsModalitaeten", zahlungsModalitaeten);
        
        
        
    }
}
