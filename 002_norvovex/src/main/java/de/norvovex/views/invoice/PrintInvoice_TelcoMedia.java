/*
 * Fills an invoice print template from an invoice document. It reads the billing period into
 * static flags and picks phrases and column captions from the TemplatePhrases customization. It
 * then resolves the project, currency, renderer of service, tax and service period through the
 * application. Totals and header fields are written first, then one numbered position block per
 * invoice line. All of this runs in one synchronized static method that replaces named
 * placeholders in the given TemplateReplacer. Lookup failures are either passed to the
 * application's exception handler or ignored, and the affected text stays empty or zero.
 */
package de.norvovex.views.invoice;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.money.Currency;
import de.norvovex.project.Employee;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.projectile.Projectile;

/**
 * Print invoice for company template.
 */
public class PrintInvoice_TelcoMedia {

    /**
     * Set by writeData from BillingPeriod. After a call at most one of the three is true, and all
     * stay false when the period is null or any value other than Partial, Fixed or Expense.
     */
    protected static boolean isPartialInvoice;
    protected static boolean isFixedInvoice;
    protected static boolean isExpenseInvoice;

      /**
       * Fills the template with header, totals and one position block per invoice line. The
       * phrases and column captions depend on the billing period, and isExpenseInvoiceDays
       * switches Job lines from hours to days. Results also land in the static flags, so calls
       * run one at a time.
       */
      public static synchronized void writeData( TemplateReplacer template, Document document, boolean isExpenseInvoiceDays ) {
        
        // The flags are reset first so that values from the previous invoice never carry over into
        // this one.
        isPartialInvoice = false;
        isFixedInvoice = false;
        isExpenseInvoice = false;
        
        // A null period leaves all flags false, so the phrase selection below falls through to its
        // final else branch.
        if ( !document.getValue("BillingPeriod").isNull()) {
            final String billing = document.stringValue("BillingPeriod");
            if ( billing.equals("Partial")) {
                isPartialInvoice = true;
            } else if ( billing.equals("Fixed")) {
                isFixedInvoice = true;
            } else if ( billing.equals("Expense")) {
                isExpenseInvoice = true;
            }
        }
        
        final Application application = document.getApplication();
        final Projectile projectile = application.getComponentOfType(Projectile.class);
        
        Document config = projectile.getCustomization("Projectile");
        Document templateConfig = projectile.getCustomization("TemplatePhrases");
        String inPhrase = "";
        String outPhrase = "";
        // Without a TemplatePhrases customization both phrases stay empty and none of the Spalte
        // placeholders are replaced.
        if ( templateConfig != null ) {
            if ( isFixedInvoice ) {
                if ( templateConfig.hasValue("InPhraseFixed") && !templateConfig.getValue("InPhraseFixed").isNull()) {
                    inPhrase = templateConfig.stringValue("InPhraseFixed");
                }
                if ( templateConfig.hasValue("OutPhraseFixed") && !templateConfig.getValue("OutPhraseFixed").isNull()) {
                    outPhrase = templateConfig.stringValue("OutPhraseFixed");
                }
                // Fixed and partial invoices fill only two column captions, while the expense
                // variants fill four.
                template.replace("Spalte01", templateConfig.stringValue("ColumnFixed1"));
                template.replace("Spalte02", templateConfig.stringValue("ColumnFixed2"));
            } else if ( isPartialInvoice ) {
                if ( templateConfig.hasValue("InPhrasePartial") && !templateConfig.getValue("InPhrasePartial").isNull()) {
                    inPhrase = templateConfig.stringValue("InPhrasePartial");
                }
                if ( templateConfig.hasValue("OutPhrasePartial") && !templateConfig.getValue("OutPhrasePartial").isNull()) {
                    outPhrase = templateConfig.stringValue("OutPhrasePartial");
                }
                template.replace("Spalte01", templateConfig.stringValue("ColumnPartial1"));
                template.replace("Spalte02", templateConfig.stringValue("ColumnPartial2"));
            } else if ( isExpenseInvoice ) {
                // The caller's days switch picks the day-based phrases and captions. The same
                // switch later converts Job line quantities and unit prices from hours to days.
                if (isExpenseInvoiceDays)
                {
                    if ( templateConfig.hasValue("InPhraseExpenseDays") && !templateConfig.getValue("InPhraseExpenseDays").isNull()) {
                        inPhrase = templateConfig.stringValue("InPhraseExpenseDays");
                    }
                    if ( templateConfig.hasValue("OutPhraseExpenseDays") && !templateConfig.getValue("OutPhraseExpenseDays").isNull()) {
                        outPhrase = templateConfig.stringValue("OutPhraseExpenseDays");
                    }
                    template.replace("Spalte01", templateConfig.stringValue("ColumnExpenseDays1"));
                    template.replace("Spalte02", templateConfig.stringValue("ColumnExpenseDays2"));
                    template.replace("Spalte03", templateConfig.stringValue("ColumnExpenseDays3"));
                    template.replace("Spalte04", templateConfig.stringValue("ColumnExpenseDays4"));
                }
                else
                {
                    if ( templateConfig.hasValue("InPhraseExpense") && !templateConfig.getValue("InPhraseExpense").isNull()) {
                        inPhrase = templateConfig.stringValue("InPhraseExpense");
                    }
                    if ( templateConfig.hasValue("OutPhraseExpense") && !templateConfig.getValue("OutPhraseExpense").isNull()) {
                        outPhrase = templateConfig.stringValue("OutPhraseExpense");
                    }
                    template.replace("Spalte01", templateConfig.stringValue("ColumnExpense1"));
                    template.replace("Spalte02", templateConfig.stringValue("ColumnExpense2"));
                    template.replace("Spalte03", templateConfig.stringValue("ColumnExpense3"));
                    template.replace("Spalte04", templateConfig.stringValue("ColumnExpense4"));
                }
            } else {
                if ( templateConfig.hasValue("InPhraseExpenseDays") && !templateConfig.getValue("InPhraseExpenseDays").isNull()) {
                    inPhrase = templateConfig.stringValue("InPhraseExpenseDays");
                }
                if ( templateConfig.hasValue("OutPhraseExpenseDays") && !templateConfig.getValue("OutPhraseExpenseDays").isNull()) {
                    outPhrase = templateConfig.stringValue("OutPhraseExpenseDays");
                }
                template.replace("Spalte01", templateConfig.stringValue("ColumnExpenseDays1"));
                template.replace("Spalte02", templateConfig.stringValue("ColumnExpenseDays2"));
                template.replace("Spalte03", templateConfig.stringValue("ColumnExpenseDays3"));
                template.replace("Spalte04", templateConfig.stringValue("ColumnExpenseDays4"));
            }
        }
        
        InvoiceHeader invoiceUtil = new InvoiceHeader(document);
        CollectionDocument allLines = invoiceUtil.getLines();
        // Used only as the digit width of position numbers; amounts use printPrecision from the
        // currency.
        final int precision = 2;
        
        int size = allLines.getDocumentCount();
        String serviceStart = "";
        String serviceEnd = "";
        String serviceTimeSpan = "";
        Document invoiceProject = null;
        Currency projectCurrency = null;
        boolean setProjectCurrency = false;
        // Stays 1.0 throughout the shown code, so every amount multiplied by it prints unchanged.
        double projectCurrencyRate = 1.0;
        if (!document.getValue("Project").isNull())
        {
            try
            {
                // An access or datastore failure is passed to the application handler and leaves
                // invoiceProject null. The service-period fallback and the order number lookup
                // both depend on this value.
                invoiceProject = application.getDocument(document.documentLinkValue("Project"));
                if (invoiceProject != null && invoiceProject.hasValue("Currency") && !invoiceProject.getValue("Currency").isNull())
                {
                    projectCurrency = projectile.getCurrencyByLink(invoiceProject.documentLinkValue("Currency"));
                }
            }
            catch (AccessException ex)
            {
                application.handleException(ex);
            }
            catch (DatastoreException ex)
            {
                application.handleException(ex);
            }
        }
        
        // The project currency is used only when it exists and differs from the default currency.
        if (projectCurrency != null && !projectCurrency.equals(projectile.getDefaultCurrency()))
        {
            setProjectCurrency = true;
        }
        
        String employeeTitle = "";
        DocumentLink employeeInvoiceLink = null;
        if (!document.getValue("RendererOfService").isNull())
        {
            employeeInvoiceLink = document.documentLinkValue("RendererOfService");
        }
        
        // The title is built as the gender caption, then "n " for Male or " " otherwise, then
        // FirstName plus a space, then Name. For example, a Male gender with both names set gives
        // caption + "n " + FirstName + " " + Name.
        if (employeeInvoiceLink != null)
        {
            try
            {
                Document employeeInvoice = application.getDocument(employeeInvoiceLink);
                // A null gender or the value "None" adds no caption at all.
                if ( !employeeInvoice.getValue("Gender").isNull() && !J.equal(employeeInvoice.stringValue("Gender"), "None" )) {
                    employeeTitle = employeeTitle + application.getCaption("Value.Gender", employeeInvoice.stringValue("Gender"));
                    if ((employeeInvoice.stringValue("Gender")).equals("Male")) {
                        employeeTitle = employeeTitle + "n ";
                    }
                    else {
                        employeeTitle = employeeTitle + " ";
                    }
                }
                if ( !employeeInvoice.getValue("FirstName").isNull()) {
                    employeeTitle = employeeTitle + employeeInvoice.stringValue("FirstName") + " ";
                }
                employeeTitle = employeeTitle + employeeInvoice.stringValue("Name");
            }
            catch (DataNotFoundException ex)
            {
                application.handleException(ex);
            }
            catch (AccessException ex)
            {
                application.handleException(ex);
            }
        }
        
        // Both DateBegin and DateEnd must be set on the invoice; if only one is set, the project's
        // planned dates are used instead.
        if ((document.hasValue("DateBegin") && !document.getValue("DateBegin").isNull()) && (document.hasValue("DateEnd") && !document.getValue("DateEnd").isNull()))
        {
            serviceStart = document.dateValue("DateBegin").getDateString();
            serviceEnd = document.dateValue("DateEnd").getDateString();
            serviceTimeSpan = serviceStart + " - " + serviceEnd;
        }
        else if (invoiceProject != null) // in case service dates are not set
        {
            // Falls back to the project's planned dates; without a project or when its lookup
            // failed, the service period stays empty.
            serviceStart = invoiceProject.dateValue("ProjectBeginDatePlanning").getDateString();
            serviceEnd = invoiceProject.dateValue("ProjectEndDatePlanning").getDateString();
            serviceTimeSpan = serviceStart + " - " + serviceEnd;
        }
        
        double sum = document.doubleValue("InvoiceAmount");
        double total = document.doubleValue("InvoiceTotal");
        
        // The precision and print constant come from the currency chosen above, either the default
        // currency or the project's own.
        int printPrecision = 2;
        String printConstant = "";
        String symbol1 = "";
        if (!setProjectCurrency)
        {
            printPrecision = projectile.getDefaultCurrency().getPrecision();
            printConstant = projectile.getDefaultCurrency().getPrintConstant();
            symbol1 = printConstant;
        }
        else
        {
            printPrecision = projectCurrency.getPrecision();
            printConstant = projectCurrency.getPrintConstant();
            symbol1 = printConstant;
        }
        
        symbol1 = printConstant;
        // The RTF euro symbol replaces the constant only when the Projectile customization enables
        // PrintEuroSymbol and the constant is exactly "EUR".
        if ( config != null && config.hasValue("PrintEuroSymbol") && config.booleanValue("PrintEuroSymbol") && printConstant.equals("EUR")) {
            symbol1 = PrintOutUtils.EURO_SYMBOL_RTF;
        }
        template.replace("Waehrung", symbol1);
        
        template.replace("Nettobetrag", StringUtils.printPrecision(sum * projectCurrencyRate, printPrecision));
        
        // If the tax document cannot be read, the handler is called and the MwSt rate prints as 0.
        DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
        Document taxDocument = null;
        try
        {
            taxDocument = application.getDocument(taxLink);
        }
        catch (AccessException ex)
        {
            application.handleException(ex);;
        }
        catch (DataNotFoundException ex)
        {
            application.handleException(ex);;
        }
        double tax = 0;
        if (taxDocument != null)
        {
            tax = taxDocument.doubleValue("TaxAmount");
        }
        // The TaxAmount rate is printed through Value.stringValue, not with the currency precision
        // used for amounts.
        template.replace("MwSt", new Value(tax).stringValue());
        
        // The tax amount is derived as rounded total minus rounded net amount, not taken from the
        // tax rate. For example, a total of 119.004 and net of 100.004 at precision 2 give 119.00
        // − 100.00 = 19.00.
        tax = Value.round(total, printPrecision) - Value.round(sum, printPrecision);
        template.replace("Mehrwertsteueraufschlag", StringUtils.printPrecision(tax * projectCurrencyRate, printPrecision));
        template.replace("ZwischenSumme", StringUtils.printPrecision(sum * projectCurrencyRate, printPrecision));
        template.replace("Gesamtbetrag", StringUtils.printPrecision(total * projectCurrencyRate, printPrecision));
        
        String projektNummer = "";
        String projektBezeichnung = "";
	String projectBestellnummer = "";
        String rechnungsNummer = "";
        String rechnungsDescription = "";
        rechnungsNummer = document.stringValue("Invoice");
        if ( !document.getValue("Description").isNull() ) {
            rechnungsDescription = document.stringValue("Description");
        }
        // The project is fetched a second time here. Access and not-found errors are ignored,
        // which leaves the number and description empty.
        if ( !document.getValue("Project").isNull() ) {
            try {
                final Document project = application.getDocument(document.documentLinkValue("Project"));
                if ( project != null ) {
                    projektNummer = project.stringValue("Number");
                    projektBezeichnung = project.stringValue("Description");
                    // The order number is read from invoiceProject, the document fetched earlier,
                    // not from the project fetched just above.
                    if ( invoiceProject.hasValue("OrderNumber")  && !invoiceProject.getValue("OrderNumber").isNull())   {
                        projectBestellnummer = invoiceProject.stringValue("OrderNumber");
                    }
                }
            } catch (AccessException ex) {
            } catch (DataNotFoundException ex) {
            }                                    
        }
        // inPhrase serves as the pattern, with the project description, employee title and service
        // time span as its arguments, in that order. An empty phrase therefore yields empty
        // introductory text.
        String inPhraseString = new LocalizedString( null, inPhrase, projektBezeichnung, employeeTitle, serviceTimeSpan ).toString();
        template.replace("EinleitungsSatz", inPhraseString );
        template.replace("AbschlussSatz", outPhrase );
        
        template.replace("ProjektNummer", projektNummer );
        template.replace("ProjektBezeichnung", projektBezeichnung );
	template.replace("ProjektBestellnummer", projectBestellnummer );
        template.replace("RechnungsNummer", rechnungsNummer );
        template.replace("RechungsDescription", rechnungsDescription );
        
        // Invoice lines take positions 1 to size, so the subtotal takes size + 1. With 3 lines,
        // the subtotal is position 4.
        template.replace( "ZwischenPosition", StringUtils.writeDigits(size + 1, precision));
        
        // Fixed and partial invoices give the tax row the same number as the subtotal, so the
        // total follows directly. Other invoices number subtotal, tax and total consecutively;
        // with 3 lines these are 4, 5 and 6.
        if ( isFixedInvoice || isPartialInvoice) {
            template.replace( "MwStPosition", StringUtils.writeDigits( size + 1, precision ));
            template.replace( "GesamtPosition", StringUtils.writeDigits(size + 2, precision));
        } else {
            template.replace( "MwStPosition", StringUtils.writeDigits( size + 2, precision ));
            template.replace( "GesamtPosition", StringUtils.writeDigits(size + 3, precision));
        }
        
        
        // Each pass fills the Positionen block's fields for one line, in this order: Position,
        // Dauer/Einheit, Preis/Einheit, Bezeichnung, Gesamt-Betrag.
        for( int lineIndex = 0; lineIndex < allLines.getDocumentCount(); lineIndex++ )
        {
            template.replacePosition("Positionen", "Position", StringUtils.writeDigits(lineIndex + 1, precision));
            Document line = allLines.getDocument(lineIndex);
            Document sourceDoc = null;
            DocumentLink employeeLink = null;
            Document employee = null;
            double workingTimeDay = 0.0;
            try
            {
                // Only lines whose source is a Job look up the employee's daily working hours. A
                // non-positive calendar value falls back to 8 hours. A missing source document is
                // ignored and the line is treated as a non-Job line.
                sourceDoc = application.getDocument(line.getValue("Source").documentLinkValue());
                if (sourceDoc != null && sourceDoc.getType().equals("Job"))
                {
                    employeeLink = sourceDoc.documentLinkValue("Employee");
                    employee = application.getDocument(employeeLink);
                    Employee empUtil = new Employee(employee);
                    workingTimeDay = empUtil.getCalendar().getWorkingHoursDay();
                    if (workingTimeDay <= 0)
                    {
                        workingTimeDay = 8;
                    }
                }
            }
            catch (DataNotFoundException ex)
            {

            }
            catch (AccessException ex)
            {
                application.handleException(ex);;
            }
            
            double singleHours = line.doubleValue("Hours");
            if (line.doubleValue("Hours") == 0.0)
            {
                singleHours = 0.0;
            }
            // Day mode converts hours into days, for example 16 hours with an 8-hour day prints as
            // 2.00.
            if (sourceDoc != null && sourceDoc.getType().equals("Job") && isExpenseInvoiceDays)
            {
                singleHours = singleHours / workingTimeDay;
            }
            template.replacePosition( "Positionen", "Dauer/Einheit", StringUtils.printPrecision(singleHours, printPrecision));
            
            // Zero hours make this double division yield infinity or NaN, so the check below
            // resets the unit price to 0.
            double singlePrice = line.doubleValue("AmountExternal")/line.doubleValue("Hours");
            if (line.doubleValue("Hours") == 0.0)
            {
                singlePrice = 0.0;
            }
            // In day mode the hourly price is scaled to a day price. For example, 1200 over 16
            // hours is 75 per hour, which times 8 gives 600 per day. The quantity of 2 days times
            // 600 still matches the line's 1200.
            if (sourceDoc != null && sourceDoc.getType().equals("Job") && isExpenseInvoiceDays)
            {
                singlePrice = singlePrice * workingTimeDay;
            }
            template.replacePosition( "Positionen", "Preis/Einheit", StringUtils.printPrecision(singlePrice * projectCurrencyRate, printPrecision));
            
            String bezeichnung = "";
            if ( line.hasValue("Description") && !line.getValue("Description").isNull() ) {
                bezeichnung = line.stringValue("Description");
            }
            // Lines sourced from a Project get the service time span appended after the
            // description. If the line has no description, the span follows a leading space.
            if (sourceDoc != null && sourceDoc.getType().equals("Project"))
            {
                bezeichnung = bezeichnung + " " + serviceTimeSpan;
            }
            template.replacePosition("Positionen", "Bezeichnung", bezeichnung  );
            
            // The line total is printed from AmountExternal directly, so rounding of the unit
            // values above never changes it.
            template.replacePosition("Positionen", "Gesamt-Betrag", StringUtils.printPrecision(line.doubleValue("AmountExternal") * projectCurrencyRate, printPrecision) );
        }
    }
}
