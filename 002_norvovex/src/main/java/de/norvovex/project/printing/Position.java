/*
 * Turns one source document into one printable row of a commercial document and writes it into a
 * template. The constructor handles five line types (offer, invoice, credit note, delivery note
 * and confirmation lines), which fill quantities and prices. Project and Process sources become
 * topic rows, and any other type becomes an empty row. Working hours per day come from the branch
 * calendar and are used to convert hours to person days. The add methods fold further source
 * documents into the same row, and each records the merged document in groupedDocuments. printMe
 * then scales the stored amounts by rate, formats them and fills every "Positionen" placeholder,
 * plus the "GroupingBlock1" placeholders unless the header document has grouping positions.
 */
package de.norvovex.project.printing;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.calendar.Calendar;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.text.DecimalFormat;

/**
 * Money fields hold unscaled amounts; printMe multiplies them by rate. rate keeps Java's default
 * of 0 until setRate is called, so setRate must come before printMe for amounts to print non-zero.
 */
public class Position {


  /**
   * printMe compares unit with HOURS to decide whether the person-day column shows the MANDAYS
   * caption instead of the row's own unit.
   */
  public static String       HOURS = "h";
  public static String       MANDAYS = "Pd";
  public static String       PIECE = "pcs";
  public static String       FIX_PRICE = "Fixed price"; // global definitions for comparison - should be stored as global definition in the translation ...
  /**
   * Divisor for turning hours into person days and multiplier for turning an hourly price into a
   * day rate, e.g. 12 h / 8 = 1.5 Pd. The constructor replaces it from the calendar, but never
   * with a value of zero or below.
   */
  public double              workingHoursDay = 8;
  /**
   * Decimals of the row's currency, used both to round totals when they are read and to format
   * money when printing.
   */
  private int                printPrecisionMoney;
  private String             currencySymbol; 
  /**
   * Set only for invoice lines whose Invoice link can be followed; printMe reads its
   * InvoiceGroupingPositions to decide whether the GroupingBlock1 placeholders are filled.
   */
  private Document           headerDocument;
  /**
   * Every source document merged into this row: the constructor adds the optional initial one, and
   * each add method adds one more with flag 1.
   */
  private CollectionDocument groupedDocuments;
  private String             positionIndex;
  private String             name;
  private double             totalPrice;
  private double             totalPriceBeforeDiscount;
  private double             discount;
  private double             pricePerUnitBeforeDiscount;
  private double             pricePerUnit;
  private double             numberUnits;
  /**
   * Always kept in person days, separately from numberUnits, which stays in hours unless the
   * constructor converted the quantity.
   */
  private double             manDays;
  private String             unit;
  private boolean            isTopicPosition;
  private Currency           currency;
  private boolean            forceEmptyLine;
  private String             note;
  private DocumentLink       groupingLink;
  /**
   * Applied to unit prices, day rates, totals and the norm price at print time, never to the
   * stored fields.
   */
  private double             rate; // wechselkurs
  private double             vat;
  /**
   * Boxed so that null means no norm price; printMe then prints the ordinary unit price and
   * quantity in the Norm placeholders.
   */
  private Double             normPrice;

  public CollectionDocument getGroupedDocuments() {
    return groupedDocuments;
  }
  
  /**
   * currency may be null, in which case the default currency is used. For the five line types unit
   * is compared with equals and so must be non-null.
   */
  public Position(Document source, Currency currency, DocumentLink groupingLink, double vat, String unit, Document groupedDocument) {

  this.currency = currency;
    this.groupingLink = groupingLink;
    this.vat = vat;
    this.unit = unit;

    // The Projectile component supplies the configuration, the branch calendar and the default
    // currency.
    Application application = source.getApplication();
    Projectile projectile = application.getComponentOfType(Projectile.class);
    
    ConfigDocument configDoc = projectile.getConfig();
    String branch = configDoc.getFiliale(); 
    // When there is no calendar for the configured branch, or it reports zero or fewer hours, 8
    // stays in force, so the later divisions by workingHoursDay never divide by zero.
    Calendar calendar = projectile.getCalendar(branch); // need the calendar for calculating the MD
    if(calendar != null)
      workingHoursDay = calendar.getWorkingHoursDay();
    if(workingHoursDay <= 0)
      workingHoursDay = 8; 
      
    // The parameter is reassigned as well as the field because the next lines read symbol and
    // precision from the local variable.
    if(currency == null) {
      currency = projectile.getDefaultCurrency();
      this.currency = currency;
    }
    
    // Captured once here; a later setCurrency changes neither the symbol printed as WHR nor the
    // rounding precision.
    currencySymbol = currency.getPrintConstant();
    printPrecisionMoney = currency.getPrecision();
    
    this.groupedDocuments = new CollectionDocument(application);
    if(groupedDocument != null)
      groupedDocuments.addDocument(groupedDocument);
    
    // A failure to follow the Invoice link is only logged; headerDocument stays null and printMe
    // then fills the grouping placeholders.
    if (source.getType().equals("InvoiceLine") && source.hasValue("Invoice") && !source.getValue("Invoice").isNull()) {
      try {
      headerDocument = source.followLink("Invoice", false);
      }
      catch(Exception ex) {
        application.log(ex);
      }
    }
    
    if(source.getType().equals("OfferLine") || source.getType().equals("InvoiceLine") || source.getType().equals("CreditNotesLine") || source.getType().equals("DeliveryNoteLine") || source.getType().equals("ConfirmationLine")) {
      positionIndex = source.stringValue("Position");
      setName(source.stringValue("Description"));
      // Hours holds the quantity in hours and manDays is always derived from it, e.g. 12 h with an
      // 8 h day gives 1.5.
      numberUnits = source.doubleValue("Hours");
      manDays = numberUnits / workingHoursDay;
      // With a QuantityUnit value and a person-day unit, the quantity itself is converted, so
      // numberUnits equals manDays (12 h becomes 1.5); otherwise it stays in hours.
      if(source.hasValue("QuantityUnit") && (unit.equals("Pd") || unit.equals("Person days"))) { 
        numberUnits = numberUnits / workingHoursDay;
      }
      
      Document billedDocument = null;
      
      // The linked billed document only refines name, unit and quantity below; if it cannot be
      // found the error is logged and the line's own values are kept.
      if (source.hasValue("Source") && !source.getValue("Source").isNull()) {
        try {
        DocumentLink sourceLink = source.documentLinkValue("Source");
        if(sourceLink != null)
          billedDocument = application.load(sourceLink);
        }
        catch(DataNotFoundException ex) {
          application.log(ex);
        }
      }

      if (billedDocument != null) {
        // An expense line of a foreign invoice billed on an invoice is renamed to the Expenses
        // caption plus the employee's caption, and its unit becomes a single space.
        if (source.getType().equals("InvoiceLine") && billedDocument.getType().equals("ForeignInvoiceLine") && billedDocument.hasValue("Expenses") && billedDocument.booleanValue("Expenses")) {
          String employeeName = "";
          if (!billedDocument.getValue("Employee").isNull()) {
            employeeName = application.getCaption(billedDocument.documentLinkValue("Employee"), false);
          }
          setName(application.getCaption("Document", "Expenses") + " " + employeeName);
          setUnit(" ");
        }

        // For travel the printing hours from TravelUtils replace the quantity, and manDays is set
        // to the same number, so printMe takes the branch where the two are equal.
        if (billedDocument.getType().equals("Travel")) {
          numberUnits = TravelUtils.getPrintingHours(billedDocument, source, source.doubleValue("Hours"));
          manDays = numberUnits;
        }
      }
      
      // Without UnitPrice, the price is derived as amount per hour, preferring a non-null
      // AmountExternal2, e.g. 900 / 12 = 75; zero hours leaves it at 0 instead of dividing.
      if(source.hasValue("UnitPrice"))
        pricePerUnit = source.doubleValue("UnitPrice");
      else {
        double unitPrice = 0;
        double hours     = source.doubleValue("Hours");
        double amount    = source.doubleValue("AmountExternal");
        if(source.hasValue("AmountExternal2") && !source.getValue("AmountExternal2").isNull())
          amount = source.doubleValue("AmountExternal2");
        if(hours != 0)
          unitPrice = amount / hours;
        pricePerUnit = unitPrice;
      }
      
      // Both totals are rounded to the currency precision, so discount is their exact difference,
      // e.g. 1000 before and 900 after gives 100.
      totalPrice = getTotalPriceOfPosition(source);
      totalPriceBeforeDiscount = getTotalPriceBeforeDiscountOfPosition(source);
      discount = totalPriceBeforeDiscount - totalPrice;
      isTopicPosition = false;
    }

    else if (source.getType().equals("Project")) {
      // Topic rows carry only a name; quantity and price fields keep their default of 0.
      name = source.getDisplayName(false);
        isTopicPosition = true;
    }
    else if (source.getType().equals("Process")) {
      name = source.stringValue("Description");
        isTopicPosition = true;
    }
    else {
      // Unknown source types yield a blank, non-topic row with zero amounts.
      positionIndex = "";
      name = "";
      numberUnits = 0;
      manDays = 0;
      pricePerUnit = 0;
      totalPrice = 0;
      isTopicPosition = false;
      }
    // Starts empty, so the first addNote yields ", x" for a note "x".
    note = "";
    }
  
  public String getPositionIndex() {
    return positionIndex;
  }
  
  public void setPositionIndex(String positionIndex) {
    this.positionIndex = positionIndex;
  }

  public String getName() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  
  public double getTotalPrice() {
    return totalPrice;
  }
  
  /**
   * Uses AmountExternal unless AmountExternal2 is present and non-null, then rounds to
   * printPrecisionMoney, so it depends on the constructor having set the precision first.
   */
  public double getTotalPriceOfPosition(Document positionDoc) {
    double ret = positionDoc.doubleValue("AmountExternal");
    if(positionDoc.hasValue("AmountExternal2") && !positionDoc.getValue("AmountExternal2").isNull())
      ret = positionDoc.doubleValue("AmountExternal2");
    return Value.round(ret, printPrecisionMoney);
  }
  
  public void setTotalPrice(double totalPrice) {
    this.totalPrice = totalPrice;
  }
  
  /**
   * Accumulates into the stored total; the caller supplies an amount in the same unscaled currency
   * as the constructor's total.
   */
  public void addTotalPrice(double totalPrice, Document groupedDocument) {
    this.totalPrice += totalPrice;
    groupedDocuments.addDocument(groupedDocument, (byte) 1);
  }
  
  
  public double getTotalPriceBeforeDiscount() {
    return totalPriceBeforeDiscount;
  }
  
  /**
   * SumWOTradeDiscount wins over AmountExternalOriginal when both exist; with neither, the result
   * is 0, which makes the constructor's discount equal to minus the total.
   */
  public double getTotalPriceBeforeDiscountOfPosition(Document positionDoc) {
    double ret = 0;
    if(positionDoc.hasValue("AmountExternalOriginal") || positionDoc.hasValue("SumWOTradeDiscount")) {
      if(positionDoc.hasValue("SumWOTradeDiscount"))
        ret = positionDoc.doubleValue("SumWOTradeDiscount");
      else
        ret = positionDoc.doubleValue("AmountExternalOriginal");
    }
    return Value.round(ret, printPrecisionMoney);
  }
  
  public void setTotalPriceBeforeDiscount(double totalPriceBeforeDiscount) {
    this.totalPriceBeforeDiscount = totalPriceBeforeDiscount;
  }
  
  public void addTotalPriceBeforeDiscount(double totalPriceBeforeDiscount, Document groupedDocument) {
    this.totalPriceBeforeDiscount += totalPriceBeforeDiscount;
    groupedDocuments.addDocument(groupedDocument, (byte) 1);
  }

  public double getDiscount() {
    return discount;
  }
  
  public void setDiscount (double discount) {
    this.discount = discount;
  }
  
  public void addDiscount(double discount, Document groupedDocument) {
    this.discount += discount;
    groupedDocuments.addDocument(groupedDocument, (byte) 1);
  }
  
  public double getPricePerUnitBeforeDiscount() {
    return pricePerUnitBeforeDiscount;
  }
  
  public void setPricePerUnitBeforeDiscount(double pricePerUnitBeforeDiscount) {
    this.pricePerUnitBeforeDiscount = pricePerUnitBeforeDiscount;
  }
  
  /**
   * Adds to the stored value, but printMe recomputes the before-discount unit price from
   * totalPriceBeforeDiscount whenever numberUnits is non-zero.
   */
  public void addPricePerUnitBeforeDiscount(double pricePerUnitBeforeDiscount, Document groupedDocument) {
    this.pricePerUnitBeforeDiscount += pricePerUnitBeforeDiscount;
    groupedDocuments.addDocument(groupedDocument, (byte) 1);
  }

  public double getPricePerUnit() {
    return pricePerUnit;
  }
  
  public void setPricePerUnit(double pricePerUnit) {
    this.pricePerUnit = pricePerUnit;
  }
  
  public double getNumberUnits() {
    return numberUnits;
  }
  
  public void setNumberUnits(double numberUnits) {
    this.numberUnits = numberUnits;
  }
  
  /**
   * Quantity is added in the row's current unit; the caller must pass hours or person days to
   * match.
   */
  public void addNumberUnits(double numberUnits, Document groupedDocument) {
    this.numberUnits += numberUnits;
    groupedDocuments.addDocument(groupedDocument, (byte) 1);
  }

  public double getManDays() {
    return manDays;
  }
  
  /**
   * Takes hours rather than days and converts them, e.g. 4 h with an 8 h day adds 0.5.
   */
  public void addManDays(double hours, Document groupedDocument) {
    manDays += hours / workingHoursDay;
    groupedDocuments.addDocument(groupedDocument, (byte) 1);
  }
  
  public String getUnit() {
    return unit;
  }
  
  public void setUnit(String unit) {
    this.unit = unit;
  }

  
  public boolean getIsTopicPosition() {
    return isTopicPosition;
  }
  
  public void setIsTopicPosition(boolean isTopicPosition) {
    this.isTopicPosition = isTopicPosition;
  }
  
  public Currency getCurrency() {
    return currency;
  }
  
  public void setCurrency(Currency currency) {
    this.currency = currency;
  }

  
  public boolean getForceEmptyLine() {
    return forceEmptyLine;
  }
  
  public void setForceEmptyLine(boolean forceEmptyLine) {
    this.forceEmptyLine = forceEmptyLine;
  }
  
  public String getNote() {
    return note;
  }
  
  public void setNote(String note) {
    this.note = note;
  }
  
  /**
   * Each call prepends ", " to the new part, so two calls give ", a, b".
   */
  public void addNote(String note, Document groupedDocument) {
    this.note = this.note + ", " + note;
    groupedDocuments.addDocument(groupedDocument, (byte) 1);
  }
  
  public DocumentLink getGroupingLink() {
    return groupingLink;
  }
  
  public void setGroupingLink(DocumentLink groupingLink) {
    this.groupingLink = groupingLink;
  }
  
  public double getRate() {
    return rate;
  }
  
  public void setRate(double rate) {
    this.rate = rate;
  }
  
  public double getVat() {
    return vat;
  }
  
  public void setVat(double vat) {
    this.vat = vat;
  }
  
  /**
   * Returns null when no norm price has been set.
   */
  public Double getnormPrice() {
    return normPrice;
  }

  public void setnormPrice(Double normPrice) {
    this.normPrice = normPrice;
  }
  
  
// ----------< printing >----------  
  
  
  
  public void printMe(TemplateReplacer templateReplacer, Application application, boolean international) {
    
    // Number format and time precision come from the printing settings; money precision comes from
    // the currency captured in the constructor.
    Projectile projectile = application.getComponentOfType(Projectile.class);
    PrintingSettings settings = projectile.getPrintingSettings();
    
    DecimalFormat currencyFormat = settings.createDecimalFormat();
    int printPrecisionTime = settings.getPrintingPrecisionTime();
    
    boolean useGroupingPlaceHolders = true;

    // Only a header with at least one grouping position switches the GroupingBlock1 placeholders
    // off; without a header they are always filled.
    if (headerDocument != null && headerDocument.hasValue("InvoiceGroupingPositions")) {
      if (headerDocument.collectionValue("InvoiceGroupingPositions").size() > 0) {
        useGroupingPlaceHolders = false;
      }
    }

    if (getIsTopicPosition() || getForceEmptyLine()) {
      // the whole position line could be emptied, if
      // - the position should be hidden or 
      // - this row is a topic
      templateReplacer.replacePosition("Positionen", "Position", "");
      templateReplacer.replacePosition("Positionen", "Bezeichnung", "");
      templateReplacer.replacePosition("Positionen", "Anzahl", "");
      templateReplacer.replacePosition("Positionen", "AnzahlNormal", "");
      templateReplacer.replacePosition("Positionen", "AnzahlMinimum", "");
      templateReplacer.replacePosition("Positionen", "AnzahlTage", "");
      templateReplacer.replacePosition("Positionen", "AnzahlTageUngerundet", "");
      templateReplacer.replacePosition("Positionen", "Einheit", "");
      templateReplacer.replacePosition("Positionen", "EinheitPT", "");
      templateReplacer.replacePosition("Positionen", "Preis/Einheit", "");
      templateReplacer.replacePosition("Positionen", "Tagessatz", "");
      templateReplacer.replacePosition("Positionen", "Gesamt-Betrag", "");
      templateReplacer.replacePosition("Positionen", "OriginalEinzelpreis", "");
      templateReplacer.replacePosition("Positionen", "OriginalTagessatz", "");
      templateReplacer.replacePosition("Positionen", "OriginalBetrag", "");
      templateReplacer.replacePosition("Positionen", "Rabatt", "");
      templateReplacer.replacePosition("Positionen", "RabattText", "");
      templateReplacer.replacePosition("Positionen", "Gesamt-BetragNormal", "");
      templateReplacer.replacePosition("Positionen", "Gesamt-BetragMinimum", "");
      templateReplacer.replacePosition("Positionen", "BruttoPosition", "");
      templateReplacer.replacePosition("Positionen", "WHR", "");
      templateReplacer.replacePosition("Positionen", "WHRPreis", "");
      templateReplacer.replacePosition("Positionen", "ZusatzBemerkung", "");
      templateReplacer.replacePosition("Positionen", "NormZeit", " ");
      templateReplacer.replacePosition("Positionen", "NormPreis", " ");
      
      //Document Position
      templateReplacer.replacePosition("Positionen", "Position", "");
      templateReplacer.replacePosition("Positionen", "CostCenterLine", "");
      templateReplacer.replacePosition("Positionen", "ItemUnit", "");
      templateReplacer.replacePosition("Positionen", "WagetypeLine", "");
      templateReplacer.replacePosition("Positionen", "BudgetUnit", "");
      templateReplacer.replacePosition("Positionen", "BudgetNote", "");
      templateReplacer.replacePosition("Positionen", "ConfirmationLineDescr", "");

      // Grouping placeholders are blanked too, so a hidden or topic row leaves no grouping values
      // behind.
      if (useGroupingPlaceHolders == true) {
        templateReplacer.replacePosition("GroupingBlock1", "GroupingBlock1.Hours", "");
        templateReplacer.replacePosition("GroupingBlock1", "GroupingBlock1.AmountExternal", "");
        templateReplacer.replacePosition("GroupingBlock1", "GroupingBlock1.UnitPrice", "");
        templateReplacer.replacePosition("GroupingBlock1", "GroupingBlock1.Description", "");
      }
    }
    else {
      templateReplacer.replacePosition("Positionen", "Position", getPositionIndex());
    }

    if (isTopicPosition && !settings.getEnableOpenOffice()) {
      // topic rows are printed in bold
      templateReplacer.replacePosition("Positionen", "Bezeichnung", "\\b " + getName() + " {} ");
    }
    else {
      templateReplacer.replacePosition("Positionen", "Bezeichnung", getName());
      if (useGroupingPlaceHolders == true) {
        templateReplacer.replacePosition("GroupingBlock1", "GroupingBlock1.Description", getName());
      }
    }

    if (!isTopicPosition) {
      // Quantity is printed with the time precision, except person-day units, which always get
      // three decimals.
      String number = StringUtils.printPrecision(numberUnits, printPrecisionTime, currencyFormat);
      if (unit.equals("Pd") || unit.equals("Person days"))
          number = StringUtils.printPrecision(numberUnits, 3, currencyFormat);
          
      String manDay = "";
      double pricePerUnit = getPricePerUnit();
      double calculatedUnitPrice;
      double pricePerUnitBeforeDiscount = getPricePerUnitBeforeDiscount();
      double pricePerUnitBeforeDiscountMD = getPricePerUnitBeforeDiscount();
      String manDay5Decimals = "";
      // With a zero quantity no per-unit values are derived: stored unit prices are printed
      // unchanged and both person-day strings stay empty.
      if (numberUnits != 0) {
        // The stored unit price is replaced by total / quantity unless MathUtils.equal reports
        // them equal with tolerance .05, so the printed price stays consistent with the printed
        // total after amounts were added.
        calculatedUnitPrice = totalPrice/numberUnits;
        if(!MathUtils.equal(pricePerUnit, calculatedUnitPrice, .05))
          pricePerUnit = calculatedUnitPrice;
        
        // The before-discount unit price is always recomputed from the accumulated total,
        // overriding any value set through setPricePerUnitBeforeDiscount.
        pricePerUnitBeforeDiscount = totalPriceBeforeDiscount/numberUnits;  
        if(numberUnits != manDays) {
          // The quantity here differs from the person days, so person days are printed separately
          // and the original day rate is the before-discount total divided by person days, e.g.
          // 1200 / 1.5 = 800.
          manDay = StringUtils.printPrecision(manDays, PrintOutUtils.MANDAYS_PRECISION, currencyFormat);
          manDay5Decimals = StringUtils.printPrecision(manDays, 5, currencyFormat);
          pricePerUnitBeforeDiscountMD = getTotalPriceBeforeDiscount()/manDays;
        } 
        else {
          manDay = StringUtils.printPrecision(numberUnits/workingHoursDay, PrintOutUtils.MANDAYS_PRECISION, currencyFormat);
          manDay5Decimals = StringUtils.printPrecision(numberUnits/workingHoursDay, 5, currencyFormat);
          pricePerUnitBeforeDiscountMD = pricePerUnitBeforeDiscount;
        }
      } 
      templateReplacer.replacePosition("Positionen", "Anzahl", number);
      templateReplacer.replacePosition("Positionen", "AnzahlNormal", "" );
      templateReplacer.replacePosition("Positionen", "AnzahlMinimum", "");
      templateReplacer.replacePosition("Positionen", "AnzahlTage", manDay);
      templateReplacer.replacePosition("Positionen", "AnzahlTageUngerundet", manDay5Decimals);

      // Language is switched only around the two unit captions and restored right after, so the
      // other captions keep the user's language.
      String originalLanguage = application.getLanguage(); 
      if (international) {
        application.setLanguage("English");
      } 
      
      templateReplacer.replacePosition("Positionen", "Einheit", application.getCaption("Printing", unit));

      String unitPositionMD = ""; //unit designation changed to MD because total resources are printed by MD
      // For example, unit "h" shows the MANDAYS caption in the EinheitPT column, while "pcs" shows
      // its own caption.
      if (unit != null && unit.equals(HOURS)) // only hours can be exchanged by manday, all other units must not be changed
        unitPositionMD = application.getCaption("Printing", MANDAYS);
      else
        unitPositionMD = unit;
      
      templateReplacer.replacePosition("Positionen", "EinheitPT", application.getCaption("Printing", unitPositionMD));
      
      application.setLanguage(originalLanguage);

 
      // Every price is scaled by rate; the day rate is the hourly price times working hours, e.g.
      // 75 × 8 = 600 at rate 1.
      String priceStatement = StringUtils.printPrecision(pricePerUnit * rate, printPrecisionMoney, currencyFormat);
      String priceStatementMD = StringUtils.printPrecision(pricePerUnit * rate * workingHoursDay, printPrecisionMoney, currencyFormat);
      String priceStatementBeforeDiscount = StringUtils.printPrecision(pricePerUnitBeforeDiscount * rate, printPrecisionMoney, currencyFormat);
      String priceStatementBeforeDiscountMD = StringUtils.printPrecision(pricePerUnitBeforeDiscountMD * rate, printPrecisionMoney, currencyFormat);
      
      String currencyPrice = currency.getPrintConstant();

      // Prices are hidden when the grouping project has a JobPriceExternal field but both it and
      // HourlyPrice are null; only the unit price, day rate and price currency are blanked, while
      // the total is still printed.
      if (settings.getGroupingProjectHidePrice()) {

        DocumentLink groupingLink = getGroupingLink();
        if (groupingLink != null) {
          if (groupingLink.getType().equals("Project")) {
            try {
              Document projectDoc = application.getDocument(groupingLink);
              if (projectDoc != null && projectDoc.hasValue("JobPriceExternal") && projectDoc.getValue("JobPriceExternal").isNull() && projectDoc.getValue("HourlyPrice").isNull()) {
                priceStatement = "";
                priceStatementMD = "";
                currencyPrice = "";
              }
            } catch (DatastoreException ex) {
              // A datastore error is logged and an access error ignored; either way the prices
              // stay visible.
              application.log(ex);
            } catch (AccessException ex) {}
          }
        }
      }
      templateReplacer.replacePosition("Positionen", "Preis/Einheit", priceStatement);
      templateReplacer.replacePosition("Positionen", "Tagessatz", priceStatementMD);

      double net = getTotalPrice() * rate; // position totals are in foreign currency, so they are multiplied by the rate
      double netBeforeDiscount = getTotalPriceBeforeDiscount() * rate;

      // Default to the ordinary unit price and quantity; a non-zero norm price instead prints its
      // scaled value and net / normPrice as the norm quantity, e.g. 1200 / 100 = 12.
      String normPriceStatement = priceStatement;
      String normNumber = number;
      Double normPrice = getnormPrice();
      if (normPrice != null) {
        if (normPrice.doubleValue() != 0) {
          normPriceStatement = StringUtils.printPrecision(normPrice.doubleValue() * rate, printPrecisionMoney, currencyFormat);
          double temp = (net / normPrice);
          normNumber = StringUtils.printPrecision(temp, printPrecisionTime, currencyFormat);
        }
      }
      templateReplacer.replacePosition("Positionen", "NormZeit", normNumber);
      templateReplacer.replacePosition("Positionen", "NormPreis", normPriceStatement);

      templateReplacer.replacePosition("Positionen", "Gesamt-Betrag", StringUtils.printPrecision(net, printPrecisionMoney, currencyFormat));
      
      templateReplacer.replacePosition("Positionen", "OriginalEinzelpreis", priceStatementBeforeDiscount);
      templateReplacer.replacePosition("Positionen", "OriginalTagessatz", priceStatementBeforeDiscountMD);
      templateReplacer.replacePosition("Positionen", "OriginalBetrag", StringUtils.printPrecision(netBeforeDiscount, printPrecisionMoney, currencyFormat));
      
      // Recomputed from the rate-scaled totals rather than taken from the discount field, and
      // printed negated, e.g. 1000 − 900 prints as −100.
      double discount = netBeforeDiscount - net;
      String discountStr = "";
      String discountDescription = "";
      // With no discount both the amount and its caption stay empty, so the template shows
      // nothing.
      if (discount != 0) {
        // net and netBeforeDiscount already include the rate
        discountStr = StringUtils.printPrecision(discount * -1, printPrecisionMoney, currencyFormat);
        discountDescription = application.getCaption("Printing", "minus trade discount");
      }
      
      templateReplacer.replacePosition("Positionen", "Rabatt", discountStr);
      templateReplacer.replacePosition ("Positionen", "RabattText", discountDescription);
      templateReplacer.replacePosition("Positionen", "Gesamt-BetragNormal","");
      templateReplacer.replacePosition("Positionen", "Gesamt-BetragMinimum","");

      
      //Document Position
      templateReplacer.replacePosition("Positionen", "CostCenterLine", "");
      templateReplacer.replacePosition("Positionen", "ItemUnit", "");
      templateReplacer.replacePosition("Positionen", "WagetypeLine", "");
      templateReplacer.replacePosition("Positionen", "BudgetUnit", "");
      templateReplacer.replacePosition("Positionen", "BudgetNote", "");
      templateReplacer.replacePosition("Positionen", "ConfirmationLineDescr", "");

      // Gross adds VAT as a percentage of the scaled net, e.g. 900 at 19 gives 1071.
      double gros = net * ((100 + getVat()) / 100);
      templateReplacer.replacePosition("Positionen", "BruttoPosition",StringUtils.printPrecision(gros, printPrecisionMoney, currencyFormat)); 
      // WHR always shows the symbol captured in the constructor, while WHRPreis shows the current
      // currency's constant, which is blank when prices are hidden.
      templateReplacer.replacePosition("Positionen", "WHR", currencySymbol);
      templateReplacer.replacePosition("Positionen", "WHRPreis",currencyPrice);  
      templateReplacer.replacePosition("Positionen", "ZusatzBemerkung", getNote());
           
      if (useGroupingPlaceHolders == true) {
        // The grouping block reuses the same quantity, total and unit-price strings as the main
        // row, including any price hidden above.
        templateReplacer.replacePosition("GroupingBlock1", "GroupingBlock1.Hours", number);
        templateReplacer.replacePosition("GroupingBlock1", "GroupingBlock1.AmountExternal", StringUtils.printPrecision(net, printPrecisionMoney, currencyFormat));
        templateReplacer.replacePosition("GroupingBlock1", "GroupingBlock1.UnitPrice", priceStatement);
      }
    } else {
      // positions with descriptions but without all the other stuff
      templateReplacer.replacePosition("Positionen", "Anzahl", "");
      templateReplacer.replacePosition("Positionen", "AnzahlNormal", "");
      templateReplacer.replacePosition("Positionen", "AnzahlMinimum", "");
      templateReplacer.replacePosition("Positionen", "AnzahlTage", "");
      templateReplacer.replacePosition("Positionen", "AnzahlTageUngerundet", "");
      templateReplacer.replacePosition("Positionen", "Einheit", "");
      templateReplacer.replacePosition("Positionen", "EinheitPT", "");
      templateReplacer.replacePosition("Positionen", "Preis/Einheit", "");
      templateReplacer.replacePosition("Positionen", "Tagessatz", "");
      templateReplacer.replacePosition("Positionen", "Gesamt-Betrag", "");
      templateReplacer.replacePosition("Positionen", "OriginalEinzelpreis", "");
      templateReplacer.replacePosition("Positionen", "OriginalTagessatz", "");
      templateReplacer.replacePosition("Positionen", "OriginalBetrag", "");
      templateReplacer.replacePosition("Positionen", "Rabatt", "");
      templateReplacer.replacePosition ("Positionen", "RabattText", "");

      //Document position
      templateReplacer.replacePosition("Positionen", "CostCenterLine", "");
      templateReplacer.replacePosition("Positionen", "ItemUnit", "");
      templateReplacer.replacePosition("Positionen", "WagetypeLine", "");
      templateReplacer.replacePosition("Positionen", "BudgetUnit", "");
      templateReplacer.replacePosition("Positionen", "BudgetNote", "");
      templateReplacer.replacePosition("Positionen", "Gesamt-BetragNormal", "");
      templateReplacer.replacePosition("Positionen", "Gesamt-BetragMinimum", "");
      templateReplacer.replacePosition("Positionen", "ConfirmationLineDescr", "");

      templateReplacer.replacePosition("Positionen", "BruttoPosition","");
      templateReplacer.replacePosition("Positionen", "WHR", "");
      templateReplacer.replacePosition("Positionen", "WHRPreis", "");
      
      templateReplacer.replacePosition("Positionen", "ZusatzBemerkung", "");
      templateReplacer.replacePosition("Positionen", "NormZeit", " ");
      templateReplacer.replacePosition("Positionen", "NormPreis", " ");

      // GroupingBlock1.Description is left as filled above, so a grouping block for a topic row
      // still shows its name.
      if (useGroupingPlaceHolders == true) {
        templateReplacer.replacePosition("GroupingBlock1", "GroupingBlock1.Hours", "");
        templateReplacer.replacePosition("GroupingBlock1", "GroupingBlock1.AmountExternal", "");
        templateReplacer.replacePosition("GroupingBlock1", "GroupingBlock1.UnitPrice", "");
      }
    }
  }
}
