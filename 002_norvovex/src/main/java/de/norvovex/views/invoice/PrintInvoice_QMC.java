/*
 * Fills an invoice print template from an invoice document. It first picks the currency symbol and
 * precision, then walks every invoice line and sorts it, by the type of the document in its Source
 * link, into name-keyed sorted maps. It then writes those maps as repeated rows into the Jobs,
 * Drives and Misc template blocks, followed by the team list, tax and total amounts, the invoice
 * period and project header fields. writeData is the one entry point and keeps all its state in
 * locals; isTravelCost decides for each cost-like line whether it goes to the Drives block or the
 * Misc block. Because the maps are TreeMaps, rows come out in name order, and a later line with
 * the same name replaces an earlier one.
 */
package de.norvovex.views.invoice;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.money.Currency;
import de.norvovex.project.Employee;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.projectile.Projectile;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds only static methods and no fields, so calls share nothing between invoices.
 */
public class PrintInvoice_QMC {

    
    
    /**
     * Reads the invoice document and its lines and writes every placeholder and row this print
     * layout uses into pTemplate. Errors while loading linked documents are passed to
     * application.handleException or ignored, and the affected values fall back to empty or zero,
     * so printing goes on with partial data.
     */
    public static void writeData(TemplateReplacer pTemplate, Document pDocument) {

        // Maps employee name to an inner TreeMap from job description to a Value[3] of {days,
        // price per day, total}; a second job with the same description for the same employee
        // replaces the first.
        TreeMap employeeJobs  = new TreeMap();
        // Maps the built drive name to a Value[3] of {distance, price per distance unit, total}.
        TreeMap drives        = new TreeMap();
        // Maps travel name to a single Value holding the line's external amount.
        TreeMap travels       = new TreeMap();  
        // Maps project line description to its external amount; these rows are printed in the Jobs
        // block after the employee rows.
        TreeMap projects      = new TreeMap(); 
        // Cost-like lines for which isTravelCost is true, keyed by line description; printed in
        // the Drives block after travels and drives.
        TreeMap travelCostPositions = new TreeMap();  
        // Cost-like lines for which isTravelCost is false, keyed by line description; printed in
        // the Misc block.
        TreeMap miscPositions       = new TreeMap();  
        
        Application application = pDocument.getApplication();
             
        // InvoiceHeader wraps the invoice document, and getLines supplies the collection that the
        // main loop below walks by index.
        InvoiceHeader invUtil = new InvoiceHeader(pDocument);
        CollectionDocument allLines = invUtil.getLines();
        
        
        // The Projectile component supplies the default currency, currency lookup by link and the
        // customization document used below.
        Projectile projectile = application.getComponentOfType(Projectile.class);
        
        Document   project      = null;
        Currency projectCurrency = null;
        // Becomes true only when the project has a currency and that currency differs from the
        // default one; otherwise the default currency's settings are used.
        boolean  setProjectCurrency = false;  
        // Factor applied to the tax, net and gross amounts printed near the end; at 1.0 they print
        // unchanged.
        double projectCurrencyRate = 1.0;
        
                                //Find the project currency
                                if (!pDocument.getValue("Project").isNull())
                                {
                                    // Access control is switched off on the link so the project
                                    // loads whatever the current user's rights are; an access or
                                    // datastore failure is reported and leaves projectCurrency
                                    // null, which means the default currency.
                                    try {
                                        DocumentLink link = pDocument.documentLinkValue("Project");
                                        link.setAccessControl(false);
                                        project = application.getDocument(link);
                                        if (project != null)
                                        {
                                            // Checks both that the project type has a Currency
                                            // field and that it is filled, so a missing field and
                                            // an empty one both keep the default currency.
                                            if (project.hasValue("Currency")&&
                                                !project.getValue("Currency").isNull()) 
                                                projectCurrency = projectile.getCurrencyByLink(project.
                                                        documentLinkValue("Currency"));
                                                                                              
                                            
                                        }//if != null
                                        
                                    } catch (AccessException ex) {
                                        application.handleException(ex);
                                     } catch (DatastoreException ex) {
                                        application.handleException(ex);
                                     }
                                }//if isNull Project

                                // Example: default EUR and a project currency of EUR gives false
                                // and the default branch; a project currency of USD gives true and
                                // the project branch.
                                if(projectCurrency != null && 
                                   !projectCurrency.equals(projectile.getDefaultCurrency()) )
                                    setProjectCurrency = true;

                                // Starting values only; both branches below overwrite them.
                                int printPrecision = 2;
                                String printConstant  = "";
                                String symbol         = "";
                                
                                if(!setProjectCurrency)
                                {
                                    printPrecision = projectile.
                                                getDefaultCurrency().getPrecision();
                                    printConstant  = projectile.
                                                getDefaultCurrency().getPrintConstant();
                                    // The symbol starts as the currency's print constant and may
                                    // be swapped below for an RTF euro sign.
                                    symbol = printConstant;
                                }
                                else
                                {
                                    printPrecision = projectCurrency.getPrecision();
                                    printConstant  = projectCurrency.getPrintConstant();
                                    symbol = printConstant;
                                }
                                
                                // Only when the "Projectile" customization has PrintEuroSymbol set
                                // and the print constant is exactly "EUR" is the symbol replaced
                                // by the RTF euro symbol; printConstant itself keeps "EUR".
                                Document customization = projectile.getCustomization("Projectile");
                                if (customization!=null && customization.hasValue("PrintEuroSymbol") && 
                                                           customization.booleanValue("PrintEuroSymbol") &&
                                                           printConstant.equals("EUR"))
                                symbol = PrintOutUtils.EURO_SYMBOL_RTF;

                                // sum is the net invoice amount and total the gross; their rounded
                                // difference later becomes the printed tax surcharge.
                                double sum   = pDocument.doubleValue("InvoiceAmount");
                                double total = pDocument.doubleValue("InvoiceTotal");
                                
                                // Waehrung receives the symbol once; the same symbol is appended
                                // to every amount column in the rows below.
                                pTemplate.replace("Waehrung",symbol);

        
        // Each line is resolved to its source document; lines whose source cannot be loaded or has
        // no link go to the non-standard branch at the end of the loop body.
        for (int i=0; i<allLines.getDocumentCount();i++) {
            Document line = allLines.getDocument(i);
            
            Document source = null;
            try {
                // A missing source document is ignored silently and an access failure is reported;
                // in both cases source stays null and the line is handled as non-standard.
                DocumentLink link = line.getValue("Source").documentLinkValue();
                if (link!=null) {
                    link.setAccessControl(false);
                    source = application.getDocument(link);
                }
            } catch (DataNotFoundException ex) {
            } catch (AccessException ex) {
                application.handleException(ex);
            }
                
            if (source!=null) {
                     
                // A Job line adds anything to employeeJobs only when its source has an Employee
                // link; jobs without one produce no row.
                if (source.getType().equals("Job")) {
                     
                    String employeeName = "";
                    
                    // If the employee document cannot be loaded, employeeName stays empty; such
                    // jobs are stored under the "" key, which the output loop skips, and the name
                    // is left out of the team list.
                    if (!source.getValue("Employee").isNull()) {
                        employeeName = "";
                        Document employee = null;
                        DocumentLink link  = source.documentLinkValue("Employee");
                        link.setAccessControl(false);
                        
                        try {
                            employee = application.getDocument(link);
                        } catch (DataNotFoundException ex) {
                        } catch (AccessException ex) {
                            application.handleException(ex);
                        }
                            // The name is built as first name, then a space and the last name;
                            // with only Name filled it starts with a space.
                            if (employee!=null) {
                                if (!employee.getValue("FirstName").isNull())
                                    employeeName += employee.stringValue("FirstName");
                                if (!employee.getValue("Name").isNull())
                                    employeeName += " "+employee.stringValue("Name");
                            }
                            
                        // Falls back to 8 hours per day when no employee was loaded or the working
                        // time for the current date is zero or negative, so the division below
                        // never divides by zero or a negative value.
                        double workingHoursDay = 8;
                        if (employee!=null) {
                            Employee empUtil = new Employee(employee);
                            workingHoursDay = empUtil.getWorkingTimeDay(new DateTime());
                        }
                        if (workingHoursDay <= 0.0)
                            workingHoursDay = 8;
                        
                        String jobDescription = source.stringValue("Description");
                        
                        // Converts booked hours into days; for example 20 hours at 8 hours per day
                        // gives 2.5, and with AmountExternal 1000 the price per day below becomes
                        // 1000 / 2.5 = 400.
                        double hours = line.doubleValue("Hours")/workingHoursDay;
                        
                        double totalPrice        = line.doubleValue("AmountExternal");
                        double singlePrice       = line.doubleValue("AmountExternal");
                        
                        // With zero or negative days the price per day stays equal to the total
                        // instead of dividing by zero.
                        if (hours>0)
                            singlePrice /= hours;
                        
                        // Array layout {count, single price, total} is read back by index in the
                        // output loop for Jobs, so both places must keep the same order.
                        Value [] price = new Value[3];
                        price[0] = new Value(hours);
                        price[1] = new Value(singlePrice);
                        price[2] = new Value(totalPrice);
                        
                        // The first job of an employee creates that employee's inner map; later
                        // jobs are added to the existing one.
                        if (!employeeJobs.containsKey(employeeName)) {
                            TreeMap jobs = new TreeMap();
                            jobs.put(jobDescription, price);
                            employeeJobs.put(employeeName, jobs);
                        }
                        else {
                            TreeMap jobs = (TreeMap)employeeJobs.get(employeeName);
                            jobs.put(jobDescription, price);
                            employeeJobs.put(employeeName, jobs);
                        }
                        
                        
                    }
                        
                    
                } else
                    
                    
                if (source.getType().equals("Drive")) {
                    
                    // The drive name is "Fahrt" followed by the Route and Purpose values that are
                    // filled, each after a space; two drives with the same resulting name keep
                    // only the last.
                    String name     = "";
                    double distance = 0.0;
                    double singlePrice = 0.0;
                    double totalPrice  = 0.0;
                    
                    name+="Fahrt";
                    if (!source.getValue("Route").isNull())
                        name+=" "+source.stringValue("Route");
                    if (!source.getValue("Purpose").isNull())
                        name+=" "+source.stringValue("Purpose");
                    
                    
                    // Distance stays 0.0 when empty, which later makes the price per unit equal
                    // the total.
                    if (!source.getValue("Distance").isNull())
                        distance  = source.doubleValue("Distance");
                    
                    
                    // When AmountExternal is empty, all three amounts stay 0.0; otherwise, for
                    // example, 36.00 over a distance of 120 gives a unit price of 0.30.
                    if (!line.getValue("AmountExternal").isNull()) {
                        totalPrice = line.doubleValue("AmountExternal");
                        singlePrice = totalPrice;                    
                        if (distance > 0.0)
                            singlePrice = totalPrice/distance;
                    }
                    
                    
                    // Same {count, single price, total} layout as for jobs, read back in the
                    // drives output loop.
                    Value [] price = new Value[3];
                    price[0] = new Value(distance);
                    price[1] = new Value(singlePrice);
                    price[2] = new Value(totalPrice);
                    drives.put(name, price);
                    
                    
                    
                    
                } else
                    
                    
                if (source.getType().equals("Travel")) {
                    
                    // When both Destination and Purpose are empty, the line's own Description is
                    // the row name; otherwise the name is "Reise" plus whichever of the two are
                    // filled.
                    String name    = "";
                    double price = 0.0;
                    
                    if (source.getValue("Destination").isNull() &&
                            source.getValue("Purpose").isNull())
                        name = line.stringValue("Description");
                    else {
                        name+="Reise";
                        
                        if (!source.getValue("Destination").isNull())
                            name+=" "+source.stringValue("Destination");
                        if (!source.getValue("Purpose").isNull())
                            name+=" "+source.stringValue("Purpose");
                        
                    }
                                
                    // A travel row carries only one amount, which the output prints as both price
                    // and total.
                    price = line.doubleValue("AmountExternal");

                    travels.put(name, new Value(price));
                    
                } else
                    if (source.getType().equals("Receipt")) {
                               // Receipt lines are named by line Description and go to
                               // travelCostPositions or miscPositions according to the Cost link
                               // of the line; an empty description gives a row that is not
                               // printed.
                               String name    = "";
                               double price = 0.0;

                               name = "";
                               if(!line.getValue("Description").isNull())
                                { 
                                   name = line.stringValue("Description");   
                               }

                               price = line.doubleValue("AmountExternal");

                               if(isTravelCost(line))
                               {
                                    travelCostPositions.put(name, new Value(price));
                               }
                               else
                               {
                                   miscPositions.put(name, new Value(price));
                               }
                         }  
                    
                     // This check runs after the Receipt branch as a separate if chain; since a
                     // source has one type, at most one branch of the two chains matches, and a
                     // type matching none of them adds no row.
                     if (source.getType().equals("DirectCost")) 
                    {
                               String name    = "";
                               double price = 0.0;

                               name = "";
                               if(!line.getValue("Description").isNull())
                                { 
                                   name = line.stringValue("Description");  
                               }


                               price = line.doubleValue("AmountExternal");


                               if(isTravelCost(line))
                               {
                                    travelCostPositions.put(name, new Value(price));
                               }
                               else
                               {
                                   miscPositions.put(name, new Value(price));
                               }
                    } 
                    else
                     
                    if (source.getType().equals("ItemSheet")) 
                    {
                               // ItemSheet lines follow the same naming and travel-cost split as
                               // Receipt and DirectCost lines.
                               String name    = "";
                               double price = 0.0;

                               name = "";
                               if(!line.getValue("Description").isNull())
                                { 
                                   name = line.stringValue("Description");    
                               }

                               price = line.doubleValue("AmountExternal");
                                
                               if(isTravelCost(line))
                               {
                                    travelCostPositions.put(name, new Value(price));  
                               }
                               else
                               {
                                   miscPositions.put(name, new Value(price)); 
                               }
                    
                   } 
                     else
                    if (source.getType().equals("ForeignInvoiceLine")) {
                               // ForeignInvoiceLine lines also use the line Description and the
                               // travel-cost split.
                               String name    = "";
                               double price = 0.0;

                               name = "";
                               if(!line.getValue("Description").isNull())
                               {
                                   name = line.stringValue("Description");  
                               }


                               price = line.doubleValue("AmountExternal");


                               if(isTravelCost(line))
                               {
                                    travelCostPositions.put(name, new Value(price));
                               }
                               else
                               {
                                   miscPositions.put(name, new Value(price));
                               }
                             
                    } 
                    else
                    if (source.getType().equals("Project")) 
                    {
                        // Project-sourced lines go to projects by line Description, not to the
                        // cost maps, and are printed in the Jobs block.
                        String name    = "";
                        double price = 0.0;

                        if(!line.getValue("Description").isNull())
                            name = line.stringValue("Description");   
                       

                        price = line.doubleValue("AmountExternal");
                       
                        projects.put(name, new Value(price));
                    }
                        
                    
                } else {
                       //nicht standard
                    
                    String name    = ""; 
                    // Lines without a loadable source are named by Description and split by
                    // isTravelCost like the cost types.
                    double price = 0.0;
                    
                    if(!line.getValue("Description").isNull())
                       name = line.stringValue("Description"); 
                   
                    
                    price = line.doubleValue("AmountExternal");
                    
                    
                    if(isTravelCost(line))
                    {
                        travelCostPositions.put(name, new Value(price));
                    }
                    else
                    {
                       miscPositions.put(name, new Value(price));
                    }
                    
                    
                
                    
                    
                            
            }
                     

        }//for
                
        // Collects the non-empty employee names in sorted order while the Jobs block is written;
        // joined into the Team placeholder later.
        Vector teamMembers = new Vector();
            
        //now write the positions
        Iterator iteratorEmployee = employeeJobs.keySet().iterator();
        
        while(iteratorEmployee.hasNext())
        {
            
           // Names that are null or empty are skipped, so jobs stored under the "" key produce no
           // rows.
           String employeeName = (String)iteratorEmployee.next();
           
           if(employeeName!= null &&
                     !employeeName.equals(""))
           {
                teamMembers.addElement(employeeName);
               
                // Each employee gets a header row before the jobs; the leading backslash-b is the
                // RTF bold control word, matching the RTF output the euro symbol constant is
                // written for.
                String name1 = "\\b Leistungen "+employeeName+":";
                String name2 = "\\b Anzahl:";
                String name3 = "\\b Preis:";
                String name4 = "\\b Gesamt:";

                // The five columns NamePosition, Anzahl, Ala, Preis and Gesamt are always written
                // together, once per row in the Jobs block.
                pTemplate.replacePosition("Jobs","NamePosition", name1 );
                pTemplate.replacePosition("Jobs","Anzahl", name2 );
                pTemplate.replacePosition("Jobs","Ala", " " );
                pTemplate.replacePosition("Jobs","Preis", name3);
                pTemplate.replacePosition("Jobs","Gesamt", name4);

                // Inner map is a TreeMap, so an employee's jobs print in description order.
                TreeMap jobs = (TreeMap)employeeJobs.get(employeeName);
                Iterator iteratorJob = jobs.keySet().iterator();
                while(iteratorJob.hasNext())
                {
                    String jobName = (String)iteratorJob.next();
                    Value [] price = (Value[])jobs.get(jobName);
                    double hours       = price[0].doubleValue();
                    double singlePrice = price[1].doubleValue();
                    double totalPrice  = price[2].doubleValue();

                    pTemplate.replacePosition("Jobs","NamePosition",jobName);
                    // Days, price and total are always formatted with 2 decimals here, regardless
                    // of printPrecision, which only applies to the summary amounts.
                    pTemplate.replacePosition("Jobs","Anzahl",StringUtils.printPrecision(hours,2)+" TW");
                    pTemplate.replacePosition("Jobs","Ala","à");
                    pTemplate.replacePosition("Jobs","Preis",StringUtils.printPrecision(singlePrice,2)+" "+symbol);
                    pTemplate.replacePosition("Jobs","Gesamt",
                            StringUtils.printPrecision(totalPrice,2)+" "+symbol);
                    
                }
           }
        }
            


     
        if (employeeJobs.size()<0&&
            projects.size()>0) {
            //write empty line
            pTemplate.replacePosition("Jobs","NamePosition", " " );
                pTemplate.replacePosition("Jobs","Anzahl", " " );
                pTemplate.replacePosition("Jobs","Ala", " " );
                pTemplate.replacePosition("Jobs","Preis", " ");
                pTemplate.replacePosition("Jobs","Gesamt", " ");
        }
        
        
        // Project rows use only the name and the Gesamt column; the other columns get a blank.
        Iterator iteratorPro = projects.keySet().iterator();
                
        while(iteratorPro.hasNext())
        {
            String name = (String) iteratorPro.next();
            // Empty descriptions are skipped, so project lines without a Description produce no
            // row.
            if(name!=null  && !name.equals(""))
            {
                Value priceValue = (Value)projects.get(name);
               
                double price = 0.0;
                
                if(priceValue!=null)
                    price = priceValue.doubleValue();
                
                pTemplate.replacePosition("Jobs","NamePosition", name );
                pTemplate.replacePosition("Jobs","Anzahl", " " );
                pTemplate.replacePosition("Jobs","Ala", " " );
                pTemplate.replacePosition("Jobs","Preis", " ");
                pTemplate.replacePosition("Jobs","Gesamt", 
                        StringUtils.printPrecision(price,2)+" "+symbol);
                    
                
            }//if 
                    
        }
            
        // When neither employee jobs nor project lines were collected, one blank row is written
        // into the Jobs block.
        if( employeeJobs.size()<1&&
            projects.size()<1 )  {
            
            //write empty line
            pTemplate.replacePosition("Jobs","NamePosition", " " );
            pTemplate.replacePosition("Jobs","Anzahl", " " );
            pTemplate.replacePosition("Jobs","Ala", " " );
            pTemplate.replacePosition("Jobs","Preis", " ");
            pTemplate.replacePosition("Jobs","Gesamt", " ");
           
        }

        // Set when any row is written into the Drives block, which is shared by travels, drives
        // and travel costs; decides whether a blank row is needed.
        boolean precedingLines = false;
        
        int travelRow = 0;
        
        Iterator iteratorTravel = travels.keySet().iterator();
        
        // Travel rows come first in the Drives block and print the same amount in both Preis and
        // Gesamt with an empty Anzahl column.
        while(iteratorTravel.hasNext())
        {
            String name = (String)iteratorTravel.next();
            if(name != null &&
               !name.equals(""))
               {
                    Value priceValue = (Value)travels.get(name);
                    double price = 0.0;
                    
                    if(priceValue!= null)
                        price = priceValue.doubleValue();
                    
                    
                    pTemplate.replacePosition("Drives","NamePosition",name);
                    pTemplate.replacePosition("Drives","Anzahl", " ");
                    pTemplate.replacePosition("Drives","Ala","à");
                    pTemplate.replacePosition("Drives","Preis", StringUtils.printPrecision(price,2)+" "+symbol);
                    pTemplate.replacePosition("Drives","Gesamt", StringUtils.printPrecision(price,2)+" "+symbol);
                     
                    travelRow++;
                    precedingLines = true;
               }
        }
            
        //write drives
        Iterator iteratorDrive    = drives.keySet().iterator();  
        
        // Drive rows follow the travel rows and show the distance with a " km" suffix, the unit
        // price and the total.
        while(iteratorDrive.hasNext())
        {
            String driveName = (String)iteratorDrive.next();
            
           if(driveName!= null&&
                     !driveName.equals(""))
           {
                    //Get ALL values of the drive
                    Value [] price = (Value[])drives.get(driveName);
                    double distance    = price[0].doubleValue();
                    double singlePrice = price[1].doubleValue();
                    double totalPrice  = price[2].doubleValue();


                    pTemplate.replacePosition("Drives","NamePosition",driveName);
                    pTemplate.replacePosition("Drives","Anzahl",
                                               StringUtils.printPrecision(distance,2)+" km");
                    pTemplate.replacePosition("Drives","Ala","à");
                    pTemplate.replacePosition("Drives","Preis",StringUtils.printPrecision(singlePrice,2)+" "+symbol);
                    pTemplate.replacePosition("Drives","Gesamt",
                              StringUtils.printPrecision(totalPrice,2)+" "+symbol);
                    
                    
                     precedingLines = true;
            
           }
        }
        
        //Write the travel costs to the drives positions
            
        int posRow = 0;
        
        // Travel-cost rows from receipts, direct costs, item sheets, foreign invoice lines and
        // non-standard lines come last in the Drives block, laid out like travel rows.
        Iterator iteratoTC = travelCostPositions.keySet().iterator();
        while(iteratoTC.hasNext())
        {
            String name = (String)iteratoTC.next();
            if(name != null &&
               !name.equals(""))
               {
                    Value priceValue = (Value)travelCostPositions.get(name);
                    double price = 0.0;
                    
                    if(priceValue!= null)
                        price = priceValue.doubleValue();
                    
                    pTemplate.replacePosition("Drives","NamePosition",name);
                    pTemplate.replacePosition("Drives","Anzahl", " ");
                    pTemplate.replacePosition("Drives","Ala","à");
                    pTemplate.replacePosition("Drives","Preis", StringUtils.printPrecision(price,2)+" "+symbol);
                    pTemplate.replacePosition("Drives","Gesamt", StringUtils.printPrecision(price,2)+" "+symbol);
                     
                    posRow++;
                    precedingLines = true;
               }
        }
       
        // When no travel, drive or travel-cost row was written, a single blank row is written into
        // Drives.
        if(!precedingLines)
        {
            pTemplate.replacePosition("Drives","NamePosition", " " );
            pTemplate.replacePosition("Drives","Anzahl", " " );
            pTemplate.replacePosition("Drives","Ala", " " );
            pTemplate.replacePosition("Drives","Preis", " ");
            pTemplate.replacePosition("Drives","Gesamt", " ");
        }
        
        
       //MISC POSITIONS
       Iterator iteratorMisc     = miscPositions.keySet().iterator();
             
        // Misc rows write only NamePosition, Ala, Preis and Gesamt; the Anzahl column is not used
        // in this block.
        while(iteratorMisc.hasNext())
        {
            String name = (String)iteratorMisc.next();
             if(name!= null&&
                     !name.equals(""))
                {
                    // Every value put into miscPositions is a non-null Value, so doubleValue can
                    // be called without a check.
                    Value price = (Value)miscPositions.get(name);
                   
                    pTemplate.replacePosition("Misc","NamePosition", name );
                    
                    pTemplate.replacePosition("Misc","Ala","à");
                    pTemplate.replacePosition("Misc","Preis",StringUtils.printPrecision(
                        price.doubleValue(),2)+" "+symbol);
                    pTemplate.replacePosition("Misc","Gesamt",
                                StringUtils.printPrecision(price.doubleValue(),2)+" "+symbol);
                   
                }//if != null
        }
    
        // The blank row is written only when the map is empty; a map holding only empty names
        // writes no row.
        if(miscPositions.size()<1)
        {
           //write empty line
            pTemplate.replacePosition("Misc","NamePosition", " " );
            pTemplate.replacePosition("Misc","Ala", " " );
            pTemplate.replacePosition("Misc","Preis", " ");
            pTemplate.replacePosition("Misc","Gesamt", " ");
        }
            
      
        
        
        // Joins the names with ", " and no trailing separator; for example {"Anna Berg", "Carl
        // Dorn"} gives "Anna Berg, Carl Dorn".
        String teamMemberString = "";
        
        for(int i=0;i<teamMembers.size();i++)
        {
            teamMemberString = teamMemberString + (String)teamMembers.elementAt(i);
            
            if(i < teamMembers.size()-1)
                teamMemberString = teamMemberString + ", ";
        }
        
      
        pTemplate.replace("Team",teamMemberString);
        
   
        
        //tax and total
        DocumentLink link = pDocument.documentLinkValue("ValueAddedTax");
        // The ValueAddedTax link is loaded with access control off; a failure is reported and
        // leaves taxBean null, so the printed rate becomes 0.
        link.setAccessControl(false);
        Document taxBean = null;

         
                try {
                         taxBean = application.getDocument(link);
                     } catch (AccessException ex) {
                     application.handleException(ex);
                     } catch (DataNotFoundException ex) {
                     application.handleException(ex);
                    }
                    double tax = 0.0;
                                                
                    if (taxBean!=null) 
                               tax = taxBean.doubleValue("TaxAmount");
            
                // MwSt prints the TaxAmount field of the linked tax document; the tax variable is
                // then reused for the surcharge amount.
                pTemplate.replace("MwSt", new Value(tax).stringValue());
                
                //calculate the tax
                tax = Value.round(total,printPrecision)-Value.round(sum,printPrecision);
                
                
                // The surcharge is rounded gross minus rounded net at the currency precision; for
                // example total 119.004 and sum 100.001 at precision 2 give 119.00 - 100.00 =
                // 19.00.
                pTemplate.replace("Mehrwertsteueraufschlag",
                       StringUtils.printPrecision(tax*projectCurrencyRate,printPrecision));
                
                // Nettobetrag and Gesamtbetrag print the raw invoice amounts at the currency
                // precision.
                pTemplate.replace("Nettobetrag",
                       StringUtils.printPrecision(sum*projectCurrencyRate,printPrecision));

                
                // MwSt07 and MwSt16 apply the fixed factors 0.107 and 0.116 to the net amount,
                // independent of the tax document; a net of 100.00 prints 10.70 and 11.60.
                pTemplate.replace("MwSt07",
                       StringUtils.printPrecision((sum*projectCurrencyRate)*0.107,printPrecision));
                
                pTemplate.replace("MwSt16",
                       StringUtils.printPrecision((sum*projectCurrencyRate)*0.116,printPrecision));
                
                pTemplate.replace("Gesamtbetrag",
                        StringUtils.printPrecision(total*projectCurrencyRate,printPrecision));


                //Rechnungsperiode
                     DateTime invoiceStart = null;
                     DateTime invoiceEnd   = null;
                
                    // The period placeholders are replaced only when the date fields are set;
                    // otherwise RechnungsBeginn and RechnungsEnde are not touched here.
                    if (!pDocument.getValue("DateBegin").isNull()) {
                         invoiceStart = pDocument.dateValue("DateBegin");
                         if(invoiceStart!=null) 
                                  pTemplate.replace("RechnungsBeginn", invoiceStart.getDateString());
                    }
                    
                    
                   if (!pDocument.getValue("DateEnd").isNull()) {
                       invoiceEnd = pDocument.dateValue("DateEnd");
                       if(invoiceEnd!=null)
                            pTemplate.replace("RechnungsEnde", invoiceEnd.getDateString());
                    }   
                   
                    
                    //ProjektNummer
                    String projektNummer      = "";
                    // Project header fields start empty, so their placeholders are replaced with
                    // an empty string when the project is missing or cannot be loaded.
                    String projektBezeichnung = "";
                    String projektArt         = ""; 
                    String projektQMCNummer   = "";
                    String bestellNummer      = "";
                    String managerName        = ""; 
                  
                    
                    
                    // The project is loaded again here with its own link; this block reads the
                    // header fields and does not depend on the earlier currency lookup.
                    if (!pDocument.getValue("Project").isNull()) 
                    {
                                    DocumentLink link2 = pDocument.documentLinkValue("Project");
                                    link2.setAccessControl(false);
                                    
                                      try {
                                               // Access and not-found failures in this block are
                                               // swallowed, leaving the fields collected so far and
                                               // the rest empty.
                                               project = application.getDocument(link2);
                                               
                                           
                                                   projektNummer = project.stringValue("Project");

                                                   projektBezeichnung = project.stringValue("Description");

                                                   if(!project.getValue("Category").isNull())   
                                                         projektArt = project.stringValue("Category");

                                                   // Number and OrderNumber are read only if the
                                                   // project type defines them and they are filled.
                                                   if(project.hasValue("Number") && 
                                                      !project.getValue("Number").isNull())  
                                                         projektQMCNummer = project.stringValue("Number");
                   
                                                   // Only the first entry of the project's manager list
                                                   // is used to fill ManagerName.
                                                   Project projectUtil = new Project(project);
                                                   
                                                   ValueList managers = projectUtil.getProjectManagers();
                                                   
                                                   if(project.hasValue("OrderNumber")&&
                                                        !project.getValue("OrderNumber").isNull())
                                                        bestellNummer = project.stringValue("OrderNumber");

                                                    if (managers.size()>0)
                                                    {
                                                            DocumentLink link3 = 
                                                                      managers.get(0).documentLinkValue();

                                                            Document manager = null;
                                                            link3.setAccessControl(false);

                                                            // A manager the user may not read is skipped
                                                            // silently, other datastore failures are reported;
                                                            // both leave managerName empty.
                                                            try {
                                                                 manager = application.getDocument(link3);
                                                            } catch (AccessException ex)
                                                            {
                                                            } catch (DatastoreException ex) {
                                                                 application.handleException(ex);
                                                            }

                                                            if (manager!=null) {
                                                                        if (manager.hasValue("FirstName")&&
                                                                            !manager.getValue("FirstName").isNull())
                                                                        managerName+=manager.stringValue("FirstName");
                                                                        if (manager.hasValue("Name")&&
                                                                            !manager.getValue("Name").isNull())
                                                                        managerName+=" "+manager.stringValue("Name");
                                                            }
                                                    }
                                       } catch (AccessException ex) {
                                        
                                        } catch (DataNotFoundException ex) {
                                       }
                    }
                    
                    // Written after the project block, so it is empty when no project or manager
                    // could be resolved.
                    pTemplate.replace("ManagerName",managerName);
                    
                     String rechnungsNummer     = "";
                     // The invoice's Description field fills RechnungsNummer and its Invoice field
                     // fills RechnungsSchluessel.
                     rechnungsNummer = pDocument.stringValue("Description");
                
                     String  rechnungsSchluessel    = "";
                     rechnungsSchluessel = pDocument.stringValue("Invoice");
                     
                     
                    pTemplate.replace("ProjektNummer",projektNummer);
                    pTemplate.replace("ProjektQMCNummer",projektQMCNummer);
                    pTemplate.replace("ProjektBezeichnung",projektBezeichnung);
                    pTemplate.replace("ProjektArt",projektArt);
                    pTemplate.replace("BestellNummer",bestellNummer);
                    pTemplate.replace("RechnungsNummer",rechnungsNummer);
                    pTemplate.replace("RechnungsSchluessel",rechnungsSchluessel);
    }        

     
 
    /**
     * Returns true only when the line's Cost link is set and the first key of the linked document
     * starts with "02."; an empty link or a missing document gives false, and the not-found case
     * is logged through the application.
     */
    private static boolean isTravelCost(Document pLine){
        
                        boolean isTravelCost = false;
                        
                         if (!pLine.getValue("Cost").isNull())
                            {
                                DocumentLink link = pLine.documentLinkValue("Cost");
                                // Access control is switched off so the key lookup does not fail
                                // because of the current user's rights.
                                link.setAccessControl(false);

                                Application application = pLine.getApplication();

                                try {
                                    String key = Links.getFirstKey(application, link);
                                    if(key.startsWith("02."))
                                        isTravelCost = true;

                                } catch (DataNotFoundException ex) {
                                    application.log(ex);
                                }

                            } //if not null 
                         
                         return isTravelCost;
    
    }

}
