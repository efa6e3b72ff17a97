/*
 * Fills an RTF invoice template from an invoice document: header fields (project, customer and
 * order numbers, currency symbol, dates, tax and totals, reference initials) and then one position
 * row per container project plus one row per remaining invoice line. writeData loads the invoice's
 * project and customer, then calls structurePositions, which sorts every invoice line either into
 * a per-container list of Value arrays or into the miscellaneous list. getContainerProject decides
 * which container a line's project belongs to. The four static collections are shared between
 * writeData and structurePositions, which is why writeData is synchronized and must reset them
 * before structuring. getInitials builds the "mk/ek"-style reference text on its own and is also
 * public.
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
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.calendar.Calendar;
import de.norvovex.money.Currency;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The invoice printing
 */
public class PrintInvoice_JCatalog
{
  /**
   * Maps a container project link to a Vector of Value[5] arrays filled by structurePositions:
   * description, quantity (hours or man-days), external amount, unit and price per unit.
   */
  protected static Hashtable containerTable;
  /**
   * Order in which container rows are printed: the invoice project first, then its direct
   * subprojects in the order of its "Subprojects" collection.
   */
  protected static Vector containerOrderVector;
  /**
   * Invoice lines that belong to no container; each is printed as its own row after all container
   * rows.
   */
  protected static Vector miscPositions; // vector with Document objects
  /**
   * Printed row name per container link, built as the "Project" document caption plus the project
   * description.
   */
  protected static Hashtable namesHashtable;

  /**
   * Fills the RTF invoice template. The four static collections are rebuilt on every call, and
   * calls run one at a time. Container positions are written first, in containerOrderVector order,
   * and then the miscellaneous lines in invoice order.
   */
  public static synchronized void writeData (TemplateReplacer template, Document document, boolean displayManDays)
  {
    containerTable = new Hashtable (); //documentlink - vector of Value-Arrays
    containerOrderVector = new Vector();
    miscPositions = new Vector();
    namesHashtable = new Hashtable ();

    // The application is used for every document lookup, caption and log call below.
    Application application = document.getApplication();

    // InvoiceHeader supplies the invoice lines that structurePositions later distributes.
    InvoiceHeader invUtil = new InvoiceHeader (document);
    CollectionDocument allLines = invUtil.getLines();

    Projectile projectile = application.getComponentOfType (Projectile.class);
    PrintingSettings settings = projectile.getPrintingSettings();
    // Decimal places for the summed quantity column of container rows; amounts use currency
    // precision or 2 instead.
    int printPrecisionTime = settings.getPrintingPrecisionTime();

    String projektNummer = "";
    String projektBezeichnung = "";
    String bestellNummer = "";
    String kundenNummerEigen = "";
    boolean international = false;
    String startDatum = ""; String endDatum="";
    String startDatumEngl=""; String endDatumEngl="";
    // Default payment period in days from the configuration; a customer's own PaymentPeriod
    // replaces it further down.
    int time = projectile.getConfig().getPaymentPeriod().intValue();

    Document invoiceProject = null; // project belonging to invoice
    Currency projectCurrency = null;
    boolean setProjectCurrency = false;
    double projectCurrencyRate = 1.0;

    // Project and customer details are only read when the invoice names a project; otherwise the
    // header fields stay empty strings and international stays false.
    if (!document.getValue ("Project").isNull())
    {
      try
      {
        DocumentLink projectLink = document.documentLinkValue ("Project");
        // Access control is switched off on the link so the project loads regardless of the
        // current user's rights; the same is done for every link loaded in this class.
        projectLink.setAccessControl (false);
        invoiceProject = application.getDocument (projectLink);

        if (invoiceProject != null)
        {
          // projectCurrency stays null when the project has no currency set, which later selects
          // the default currency.
          if (invoiceProject.hasValue ("Currency") && !invoiceProject.getValue ("Currency").isNull())
            projectCurrency = projectile.getCurrencyByLink (invoiceProject.documentLinkValue ("Currency"));

          if ( (invoiceProject.hasValue ("OrderNumber")) && (invoiceProject.hasValue ("OrderNumber")) )
          if (!invoiceProject.getValue ("OrderNumber").isNull())
            bestellNummer = invoiceProject.stringValue ("OrderNumber");
        }

        projektNummer = invoiceProject.stringValue ("Number");
        projektBezeichnung = invoiceProject.stringValue ("Description");

        // The customer is taken from the project, but a customer set on the invoice itself takes
        // precedence.
        Value temp = (invoiceProject.hasValue ("Customer")) ? invoiceProject.getValue ("Customer") : null;

        if (document.hasValue ("Customer") && !document.getValue ("Customer").isNull())
        {
           temp = document.getValue ("Customer");
        }

        if ( (temp != null) && (!temp.isNull()) )
        {
          DocumentLink customerLink = temp.documentLinkValue();
          customerLink.setAccessControl (false);
          Document customer = application.getDocument (customerLink);

          if (customer.hasValue ("CustomerNumber"))
          if (!customer.getValue ("CustomerNumber").isNull())
            kundenNummerEigen = customer.stringValue ("CustomerNumber");

          if (customer.hasValue ("PaymentPeriod"))
          if (!customer.getValue ("PaymentPeriod").isNull())
            time = customer.intValue ("PaymentPeriod");

          // Any stored language other than exactly "German" marks the invoice as international,
          // which switches miscellaneous row units from "Stk." to "Piece".
          if (customer.hasValue ("Language"))
          if (!customer.getValue ("Language").isNull())
          {
            String language = customer.stringValue ("Language");
            if (!language.equals ("German"))
              international = true;
          }
        }
      }
      catch (AccessException ex)
      {
        application.log (ex);
      }
      catch (DatastoreException ex)
      {
        application.log (ex);
      }
    }

    // A project currency only replaces the default when it differs from it; equal or missing
    // currencies keep the default precision and print constant.
    if ( (projectCurrency != null) && (!projectCurrency.equals (projectile.getDefaultCurrency()))) //nicht dieselben währungen
    {
      setProjectCurrency = true;
    }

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

    Document config = projectile.getCustomization ("Projectile");

    // With the PrintEuroSymbol customization on and a print constant of "EUR", the RTF euro symbol
    // is printed instead of the text "EUR"; otherwise the print constant itself is used.
    if ( (config != null) && (config.hasValue ("PrintEuroSymbol")))
      {
        if ( (config.booleanValue ("PrintEuroSymbol")) && (printConstant.equals ("EUR")))
        {
          symbol1 = PrintOutUtils.EURO_SYMBOL_RTF;
        }
      }

    // Without an InvoiceDate the current date is used, both for the payment deadline below and as
    // the base date, but DatumFormatiert is then left unreplaced.
    DateTime date = new DateTime();
    if (!document.getValue ("InvoiceDate").isNull())
    {
      date = document.dateValue ("InvoiceDate");
    template.replace ("DatumFormatiert", InvoiceHeader.formatDate (date, true));
    }

    if ( (document.hasValue ("DateBegin")) && (!document.getValue ("DateBegin").isNull()))
    {
      startDatum = document.dateValue ("DateBegin").getDateString();
      // The "Engl" variants only swap dots for slashes, so a date string "01.02.2024" becomes
      // "01/02/2024".
      startDatumEngl = StringUtils.replace (startDatum, ".", "/");
    }
    if ( (document.hasValue ("DateEnd")) && (!document.getValue ("DateEnd").isNull()))
    {
      // The end date carries its own " - " separator, so the template prints "start - end" and an
      // invoice without an end date prints just the start.
      endDatum = " - " + document.dateValue ("DateEnd").getDateString();
      endDatumEngl = StringUtils.replace (endDatum, ".", "/");
    }

    double sum = document.doubleValue ("InvoiceAmount");
    double total = document.doubleValue ("InvoiceTotal");

    template.replace ("Waehrung", symbol1);

    // RTF line-break control word, used to join multi-line descriptions inside one table cell.
    String newLine = "\\line ";

    // Must run before the position loops below, which read containerTable, containerOrderVector,
    // namesHashtable and miscPositions. If invoiceProject is empty or could not be loaded, all
    // lines are printed as miscellaneous positions.
    structurePositions (document, invoiceProject, allLines, application, displayManDays);

    // The VAT document only supplies the rate printed as MwSt; the printed tax amount is derived
    // from the invoice totals instead.
    DocumentLink taxLink = document.documentLinkValue ("ValueAddedTax");
    if (taxLink != null)
      taxLink.setAccessControl (false);
    Document taxDocument = null;

    try
    {
      taxDocument = application.getDocument (taxLink);
    }
    catch (AccessException ex1)
    {
      application.log (ex1);
    }
    catch (DataNotFoundException ex1)
    {
      application.log (ex1);
    }

    double tax = 0.0d;
    if (taxDocument != null)
      tax = taxDocument.doubleValue ("TaxAmount");

    // The variable tax is reused: first the rate is printed, then it becomes the difference of the
    // rounded gross and net totals, e.g. total 119.004 and sum 100.001 at precision 2 give 119.00
    // - 100.00 = 19.00.
    template.replace ("MwSt", ( (new Value (tax)).stringValue()));
    tax = Value.round (total, printPrecision) - Value.round (sum, printPrecision);

    template.replace ("Mehrwertsteueraufschlag", StringUtils.printPrecision (tax * projectCurrencyRate, printPrecision));
    template.replace ("Nettobetrag", StringUtils.printPrecision (sum * projectCurrencyRate, printPrecision));
    template.replace ("Gesamtbetrag", StringUtils.printPrecision (total * projectCurrencyRate, printPrecision));

    String rechnungsNummer = "";
    rechnungsNummer = document.stringValue ("Description");
    String rechnungsSchluessel = "";
    rechnungsSchluessel = document.stringValue ("Invoice");

    template.replace ("ProjektNummer2", projektNummer);
    template.replace ("ProjektBezeichnung", projektBezeichnung);
    template.replace ("RechnungsNummer", rechnungsNummer);
    template.replace ("RechnungsSchluessel", rechnungsSchluessel);
    template.replace ("KundenNummerEigen", kundenNummerEigen);
    template.replace ("BestellNummer", bestellNummer);

    // Reference text built from the invoice employee and the customer's first contact, in lower
    // case.
    String initials = getInitials (document); //e.g. mk/ek
    template.replace ("UnserZeichen",initials);

    // Payment deadline is the invoice date plus the payment period in days, e.g. an invoice dated
    // 10.03. with 14 days gives 24.03.
    DateTime payUntilDate = new DateTime (date);
    payUntilDate.add (java.util.Calendar.DAY_OF_MONTH, time);
    template.replace ("ZahlungBis", payUntilDate.getDateString());
    template.replace ("RechnungsStart", startDatum);
    template.replace ("RechnungsEnde", endDatum);
    template.replace ("RechnungsStartEngl",startDatumEngl);
    template.replace ("RechnungsEndeEngl",endDatumEngl);

    // The remark placeholder is only replaced when the invoice has a note.
    if (!document.getValue ("Note").isNull())
    template.replace ("Rechnungsbemerkung", document.stringValue ("Note"));

    DocumentLink link = null;
    String name = "";
    Vector positions = null;
    int counter = 1;

    // Containers are printed in containerOrderVector order; a container without any collected
    // position prints no row at all.
    for (int containerIndex = 0; containerIndex < containerOrderVector.size(); containerIndex++)
    {
      link = (DocumentLink) containerOrderVector.elementAt (containerIndex);
      // A subproject that could not be loaded has no entry in namesHashtable, so its name here is
      // null.
      name = (String) namesHashtable.get (link);

      if (containerTable.containsKey (link)) // Contains container-project
      {
        positions = (Vector) containerTable.get (link);
        double hoursSum = 0;
        double amountSum = 0;
        String unit = "h"; //Default
        Value[] array;

        // Quantities and amounts of all positions of a container are summed into one row, and the
        // unit is taken from the last position in the list.
        for (int positionIndex = 0; positionIndex < positions.size(); positionIndex++)
        {
          array = (Value[]) positions.get (positionIndex);
          hoursSum += array[1].doubleValue();
          amountSum += array[2].doubleValue();
          unit = array[3].stringValue();
        }

        String key = null;

        try
        {
          key = Links.getFirstKey (application, link);
        }
        catch (DataNotFoundException ex)
        {
          application.log (ex);
        }

        if (! (J.equal (key, invoiceProject.stringValue ("Project"))))
        {
          counter++;
        }

        template.replacePosition ("Positionen", "Anzahl", StringUtils.printPrecision (hoursSum, printPrecisionTime));
        template.replacePosition ("Positionen", "Einheit", unit);
        template.replacePosition ("Positionen", "Bezeichnung", name);

        double price = 0.0;

        // Price per unit is the average, e.g. 800.00 over 10 hours gives 80.00; a zero hour sum
        // prints 0.00 instead of dividing by zero.
        if (hoursSum > 0)
        {
          price = amountSum / hoursSum;
        }

        template.replacePosition ("Positionen", "Preis/Einheit",StringUtils.printPrecision (price, 2));
        template.replacePosition ("Positionen", "Gesamt-Betrag",StringUtils.printPrecision (amountSum, 2));
      }
    }

    // Miscellaneous rows default to quantity 1 with an empty unit price; only item-sheet lines get
    // a real quantity and price.
    for (int miscIndex = 0; miscIndex < miscPositions.size(); miscIndex++)
    {
      Document line = (Document) miscPositions.elementAt (miscIndex);

      String unit = "Stk.";

      if (international)
        unit = "Piece";

      String price = "";
      double number = 1;

      name = line.stringValue ("Description");
      double priceExternal = line.doubleValue ("AmountExternal");

      Document sourceDoc = null;

      try
      {
        // A missing source document is expected and silently leaves sourceDoc null; an access
        // failure is logged and has the same result.
        DocumentLink link1 = (line.getValue ("Source")).documentLinkValue();

        if (link1 != null)
         {
           link1.setAccessControl (false);
           sourceDoc = application.getDocument (link1);
         }
      }
      catch (DataNotFoundException ex1) //source == null
      {
      }
      catch (AccessException ex1)
      {
        application.log (ex1);
      }

      boolean itemSheet = (sourceDoc !=null) && (sourceDoc.getType().equals ("ItemSheet"));

      if (itemSheet) //Itemsheet
      {
        // For item sheets the Hours field holds the item count, and the unit price is the external
        // amount divided by it, e.g. 300.00 for 3 items gives 100.00.
        number = line.doubleValue ("Hours");

        double hours = line.doubleValue ("Hours");
        double priceUnit = 0;
        if (hours > 0)
        {
         priceUnit = priceExternal/hours;
        }
        if (priceUnit > 0)
          price = StringUtils.printPrecision (priceUnit, 2);

        // License key and note are appended as extra lines of the description, but only when the
        // item sheet has a LicenceKey field at all.
        if (sourceDoc.hasValue ("LicenceKey"))
        {
          if (!sourceDoc.getValue ("LicenceKey").isNull())
          name = name + newLine + "Lizenzschlüssel: " + newLine + sourceDoc.stringValue ("LicenceKey");
          if (!sourceDoc.getValue ("Note").isNull())
          name = name + newLine + sourceDoc.stringValue ("Note");
        }
      }

      // Line breaks inside the description are turned into RTF line breaks so the text stays in
      // one table cell.
      name = StringUtils.change ("\n", newLine, name);
      // Quantity of miscellaneous rows is printed with one decimal place.
      template.replacePosition ("Positionen", "Anzahl", StringUtils.printPrecision (number, 1));
      template.replacePosition ("Positionen", "Einheit", unit);
      template.replacePosition ("Positionen", "Bezeichnung", name);
      template.replacePosition ("Positionen", "Preis/Einheit", price);
      template.replacePosition ("Positionen", "Gesamt-Betrag",StringUtils.printPrecision (priceExternal, 2));
    }
  }

  /**
   * Fills the four static collections from the invoice lines; writeData must have reset them
   * first, as entries are only ever added here.
   */
  private static void structurePositions (Document invoice, Document invoiceProject, CollectionDocument lines,
  Application application, boolean displayManDays) //categorising positions
  {
    // Without a project there are no containers, so every line becomes a miscellaneous position in
    // invoice order.
    if (invoiceProject == null)
    {
      for (int i = 0; i < lines.getDocumentCount(); i++)
        miscPositions.addElement (lines.getDocument (i));
      return;
    }
    DocumentLink topLink = new DocumentLink (invoiceProject);
    topLink.setAccessControl (false);

    // The invoice project itself is always the first container.
    containerOrderVector.addElement (topLink);
    namesHashtable.put (topLink, (application.getCaption ("Document", "Project")+" "+invoiceProject.stringValue ("Description")));

    ValueList directSubProjects = new ValueListImpl();
    directSubProjects = invoiceProject.collectionValue ("Subprojects");

    for (int i = 0; i < directSubProjects.size(); i++)
    {
      DocumentLink link = (directSubProjects.get (i)).documentLinkValue();
      link.setAccessControl (false);

      // Each direct subproject is added to the print order even if it cannot be loaded, but only
      // loaded ones get a name.
      containerOrderVector.addElement (link);

      Document subProject = null;

      try
      {
        subProject = application.getDocument (link);
      }
      catch (DatastoreException ex1)
      {
        application.log (ex1);
      }
      catch (AccessException ex1)
      {
        application.log (ex1);
      }

      if (subProject != null)
      {
        namesHashtable.put (link,( (application.getCaption ("Document", "Project"))+" "+subProject.stringValue ("Description")));
      }
    }

    Document line;
    // browse the invoice lines
   Projectile projectile = application.getComponentOfType (Projectile.class);
    // Hours per working day for man-day conversion come from the branch calendar, falling back to
    // 8.0 when there is no calendar or it reports zero or less.
    double workingHoursDay = 8.0;
    ConfigDocument configDoc = projectile.getConfig();
    if (configDoc!=null)
    {
      String branch = configDoc.getFiliale();
      Calendar calendar = projectile.getCalendar (branch);
      if (calendar!=null)
        workingHoursDay = calendar.getWorkingHoursDay();
      if (workingHoursDay<=0.0)
        workingHoursDay = 8.0;
    }

    for (int i = 0; i < lines.getDocumentCount(); i++)
    {
      line = lines.getDocument (i);
      Document sourceDoc = null;

      try
      {
        // Each line's Source decides its category: jobs and projects go to a container, everything
        // else and lines whose source cannot be loaded go to miscellaneous.
        DocumentLink link = (line.getValue ("Source")).documentLinkValue();

        if (link != null)
        {
          link.setAccessControl (false);
          sourceDoc = application.getDocument (link);
        }
      }
      catch (DataNotFoundException ex1) //source == null
      {
      }
      catch (AccessException ex1)
      {
        application.log (ex1);
      }

      if (sourceDoc != null)
      {
        Document project = null;

        //positions by jobs
        if (sourceDoc.getType().equals ("Job"))
        {
          if (!sourceDoc.getValue ("Project").isNull())
          {
            try
            {
              DocumentLink projectLink = (sourceDoc.getValue ("Project")).documentLinkValue();

              if (projectLink != null)
              {
                projectLink.setAccessControl (false);
                project = application.getDocument (projectLink);
              }

              if (project != null)
              {
                // The job's project is mapped to the invoice project, a direct subproject or its
                // topmost ancestor, and the line is filed under that container.
                Document containerProject = getContainerProject (project, directSubProjects, invoiceProject);
                DocumentLink link = new DocumentLink (containerProject);

                Value[] array = new Value[5];

                String unit ="h";
                if (displayManDays)
                  unit = application.getCaption ("Application", "Pd");

                if (sourceDoc.getType().equals ("Job"))
                {
                  double hours = line.doubleValue ("Hours");
                  // With man-days on, hours are divided by the working day, e.g. 16 hours at 8
                  // hours per day give 2 days, and the price per unit follows from the converted
                  // quantity.
                  if (displayManDays)
                    hours /= workingHoursDay;

                  array[0] = line.getValue ("Description");
                  array[1] = new Value (hours);
                  array[2] = line.getValue ("AmountExternal");
                  array[3] = new Value (unit);

                  //Summe / Stunden= Preis/Stunde

                  double hourlyPrice = line.doubleValue ("AmountExternal");

                  if (hours > 0)
                    hourlyPrice /= hours;
                  array[4] = new Value (hourlyPrice);
                }

                // The list for a container is created on its first line and reused afterwards;
                // putting it back is only needed for a newly created list.
                Vector positions = new Vector();

                if (containerTable.containsKey (link))
                  positions = (Vector) containerTable.get (link);

                positions.addElement (array);
                containerTable.put (link, positions);
              }
              else
                miscPositions.addElement (line);
            }
            catch (DataNotFoundException ex1)
            {
              miscPositions.addElement (line);
            }
            catch (AccessException ex1)
            {
              application.log (ex1);
              miscPositions.addElement (line);
            }
          }
          else
            miscPositions.addElement (line);
        }
        else
        if (sourceDoc.getType().equals ("Project")) //positions by Sub-Projects
        {
          DocumentLink projectLink = new DocumentLink (sourceDoc);
          projectLink.setAccessControl (false);

          // Lines sourced from a project are filed under that project's container with hours and
          // amount copied unchanged, so man-day conversion does not apply to them.
          Document containerProject = getContainerProject (sourceDoc, directSubProjects, invoiceProject);
          DocumentLink link = new DocumentLink (containerProject);

          String percentage = " ";
          Value[] array = new Value[5];

          array[0] = new Value (line.stringValue ("Description")+percentage);
          array[1] = line.getValue ("Hours");
          array[2] = line.getValue ("AmountExternal");
          // Blank unit and price fields; since writeData takes the unit of the last position, a
          // container ending with such a line prints a blank unit.
          array[3] = new Value (" ");
          array[4] = new Value (" ");

          Vector positions = new Vector();

          if (containerTable.containsKey (link))
            positions = (Vector) containerTable.get (link);

          positions.addElement (array);

          containerTable.put (link, positions);

        }
        else
          miscPositions.add (line);
      }
      else
        miscPositions.addElement (line);
    }
  }

  /**
   * Returns the container project for a project: itself when its Project value matches the invoice
   * project's or it is a direct subproject, otherwise the nearest ancestor that is a direct
   * subproject, otherwise the topmost ancestor.
   */
  private static Document getContainerProject (Document project, ValueList containers,Document invoiceProject)
  {
    Application application = project.getApplication();

    // Compares the two "Project" values through Value.compareTo with the byte argument 0; a true
    // result makes the project its own container.
    if ((project.getValue ("Project")).compareTo ( ( (byte) (0)), (invoiceProject.getValue ("Project"))))
    {
      return project;
    }

    if ( (containers.contains (new Value (new DocumentLink (project)))))
    {
      return project;
    }

    Document parent = project;

    Project parentUtil = new Project (parent);

    // Each iteration tests the document of the current wrapper and then moves one level up; e.g.
    // for a chain C under B under A, C and B are tested and A is returned if neither is a direct
    // subproject.
    while (parentUtil.getParent() != null)
    {
      parent = parentUtil.getParent (false);
      Document currentProject = parentUtil.getDocument();

      if ( (containers.contains (new Value (new DocumentLink (currentProject)))))
      {
        return currentProject;
      }

      parentUtil = new Project (parent);
    }

    return parent;
  }


  /**
   * Builds "first/second" initials: the invoice employee's first-name and surname letters, a
   * slash, then the same for the first employee listed on the project's customer, all lower case;
   * e.g. first names starting M and E and surnames starting K give "mk/ek".
   */
  public static String getInitials (Document invoice) // Unser Zeichen: Initial of invoice-employee/ initial of customer employee
  {
    String initials = "";
    String initials1 = "";
    String initials2 = "";

    Application application = invoice.getApplication();

    // Without an employee on the invoice the part before the slash stays empty.
    if (!invoice.getValue ("Employee").isNull()) // getting the Name of the invoice-writing employee
   {
    DocumentLink empLink = invoice.documentLinkValue ("Employee");

    empLink.setAccessControl (false);
    Document employeeDoc = null;

    try
    {
      employeeDoc = application.getDocument (empLink);
    }
    catch (DataNotFoundException ex)
    {
      application.log (ex);
    }
    catch (AccessException ex)
    {
    }

    // A first name is optional, so an employee without one contributes only the surname letter.
    if (employeeDoc != null)
    {
      if (!employeeDoc.getValue ("FirstName").isNull())
      {
        String firstName = employeeDoc.stringValue ("FirstName");
        initials1 += firstName.substring (0, 1);
      }

      String name = employeeDoc.stringValue ("Name");
      initials1 += name.substring (0, 1);
    }
  }

    InvoiceHeader invUtil = new InvoiceHeader (invoice);
    // The customer contact is read from the project's customer, not from any customer set on the
    // invoice.
    Document projectDoc = invUtil.getProjectDocument(); //from invoice

    if (projectDoc != null)
    {
      Project projectutil = new Project (projectDoc);
      Document customer = projectutil.getCustomer();

      if (customer != null)
      if (customer.hasValue ("Employees"))
      {
        ValueList employees = customer.collectionValue ("Employees");

        // Only the first entry of the customer's Employees collection is used; an empty collection
        // leaves the part after the slash empty.
        if (employees.size() > 0)
        {
          DocumentLink empLink = (employees.get (0)).documentLinkValue();
          empLink.setAccessControl (false);
          Document employeeDoc = null;

          try
          {
            employeeDoc = application.getDocument (empLink);
          }
          catch (DataNotFoundException ex)
          {
            application.log (ex);
          }
          catch (AccessException ex)
          {
          }

          if (employeeDoc != null)
          {
            if (!employeeDoc.getValue ("FirstName").isNull())
            {
              String firstName = employeeDoc.stringValue ("FirstName");
              initials2 += firstName.substring (0, 1);
            }

            String name = employeeDoc.stringValue ("Name");
            initials2 += name.substring (0, 1);
          }
        }
      }
    }
    // The slash is always present, so with neither employee found the result is just "/".
    initials = initials1+"/"+initials2;
    initials = initials.toLowerCase();
    return initials;
  }
}
