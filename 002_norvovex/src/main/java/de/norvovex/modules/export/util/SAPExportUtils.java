/*
 * Builds records for an SAP interface from projects, customers and invoices. Project export,
 * project closing and debtor changes each start from createInnerOrder, which fills the id, project
 * link, zero-padded order number and name of a new "InnerOrder" document. Each caller then adds
 * its own IV_ fields plus an ACTION/STATUS pair and saves it. generateInnerOrderId assigns the
 * project's InnerOrderId from a running counter on its unit, and copies the unit fields that
 * exportProject later reads. exportInvoice handles export interaction events and either flags
 * invoice headers or fills sales order and sales order line targets through the private setters.
 * The static id generator is the only state shared between calls.
 */
package de.norvovex.modules.export.util;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.SimpleIdGenerator;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.modules.export.ExportInteraction;
import de.norvovex.project.pricing.Turnover;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class SAPExportUtils {
  /**
   * Written as company code and controlling area, and used as the leading four characters of every
   * generated inner order id; generateInnerOrderId strips exactly these four characters from the
   * billing group bounds.
   */
  public static final String BOOKING_CONST = "2500";

  /**
   * Shared by all calls; each inner order record created by createInnerOrder draws its next id
   * from it.
   */
  private static SimpleIdGenerator ids = new SimpleIdGenerator();

  public static void exportProject(Document project) {
    try {
      Application application = project.getApplication();

      DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
      // "#.##" with a forced '.' separator keeps numbers in one format whatever the default
      // locale: 1234.5 becomes "1234.5", 10.0 becomes "10" and 3.456 becomes "3.46".
      DecimalFormat numberFormatter = new DecimalFormat("#.##");
      DecimalFormatSymbols symbols = numberFormatter.getDecimalFormatSymbols();
      symbols.setDecimalSeparator('.');
      numberFormatter.setDecimalFormatSymbols(symbols);

      Document innerOrder = createInnerOrder(project);
      Document unit = project.followLink("Unit", false);
      DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);

      // The applicant is the directory entry mapped from the current application user, written as
      // "FirstName Name".
      Document employee = directoryService.remapUser(application.getUser());
      innerOrder.setValue("IV_APPLICANT", new Value(employee.stringValue("FirstName") + " " + employee.stringValue("Name")));
      innerOrder.setValue("IV_APPLICANT_PHONE", new Value(employee.stringValue("WorkPhone")));
      innerOrder.setValue("IV_APPLICATION_DATE", dateFormat.format(new Date()));
      // Resolved by walking the unit's BusinessArea2 links, so a unit without its own BusArea
      // inherits one.
      innerOrder.setValue("IV_BUS_AREA", getBusinessArea(unit));
      innerOrder.setValue("IV_COMP_CODE", new Value(BOOKING_CONST));
      innerOrder.setValue("IV_CO_AREA", new Value(BOOKING_CONST));
      // These fields are written explicitly as empty strings rather than left unset.
      innerOrder.setValue("IV_DEPARTMENT", new Value(""));
      innerOrder.setValue("IV_ESTIMATED_COSTS", new Value(""));
      innerOrder.setValue("IV_ORDER_TYPE", new Value(project.stringValue("InnerOrderType")));
      innerOrder.setValue("IV_PERSON_RESP", new Value(""));
      innerOrder.setValue("IV_PERSON_RESP_PHONE", new Value(""));
      // set cost center fields if the unit has a cost center
      String costCenter = unit.stringValue("CostCenter");
      if (!J.isNull(costCenter)) {
        // Only the first whitespace-separated token is kept, so a cost center "4711 Marketing"
        // exports as "4711".
        String[] costParts = costCenter.split("\\s+");
        innerOrder.setValue("IV_REQUEST_CCTR", new Value(costParts[0]));
        innerOrder.setValue("IV_RESPCCTR", new Value(costParts[0]));
      }
      innerOrder.setValue("IV_SPERR", new Value(""));
      innerOrder.setValue("IV_WORK_PERMIT", new Value(""));
      innerOrder.setValue("IV_ZECS_KUNNR", new Value(project.stringValue("Debtor")));
      // Both extra arguments are passed as null; the amount is formatted with the two-decimal,
      // dot-separated formatter.
      innerOrder.setValue("IV_ZECS_BWERT", new Value(numberFormatter.format(Turnover.getOrderConfirmationsAmount(project, null, null))));
      // The closing date is exported only once the project has one; otherwise IV_ZECS_SDATE stays
      // unset.
      if (!J.isNull(project.getValue("LastActivityChangeClosed"))) {
        innerOrder.setValue("IV_ZECS_SDATE", new Value(dateFormat.format(project.dateValue("LastActivityChangeClosed").getTime())));
      }
      innerOrder.setValue("IV_ZECS_PRGRP", project.getLinked("Category2_2.ShortName", false));
      innerOrder.setValue("IV_ZECS_FCKOST", numberFormatter.format(project.getValue("JobAndBudgetEfforts").doubleValue()));
      innerOrder.setValue("IV_GL_ACCOUNT", project.getValue("AccountingRule"));
      // Full export inserts a new record; closeProject and updateDebtorNumber write the same
      // STATUS with ACTION "Update".
      innerOrder.setValue("ACTION", new Value("Insert"));
      innerOrder.setValue("STATUS", new Value("Import"));
      innerOrder.save(true);
      application.bubble(Severity.Info, new LocalizedString("Action", "Project was exported"));
    } catch (Exception ex) {
      // Any failure, including a null unit or employee, ends here; no inner order is saved, the
      // error is logged and reported to the user.
      BSM.fatal("Error exporting project " + project);
      project.getApplication().log(ex);
      project.getApplication().bubble(Severity.Error, new LocalizedString("Error", "Project could not be exported"));
    }
  }

  /**
   * Returns the first non-null BusArea found by starting at the unit and following BusinessArea2
   * links. A unit with neither field set ends the walk with an empty string. A null unit, or a
   * cycle such as A to B to A with no BusArea, ends the loop with null. Example: A has no BusArea
   * and links to B with BusArea "10", so the result is "10".
   */
  private static Value getBusinessArea(Document unit) throws DataNotFoundException, AccessException {
    Value ba = null;
    Set<Document> visitedUnits = new HashSet<Document>();
    // The visited set stops the loop when the links lead back to a unit already seen.
    while (ba == null && unit != null && !visitedUnits.contains(unit)) {
      visitedUnits.add(unit);
      if (unit.getValue("BusArea").isNull()) {
        if (unit.getValue("BusinessArea2").isNull()) {
          ba = new Value("");
        } else {
          unit = unit.followLink("BusinessArea2");
        }
      } else {
        ba = unit.getValue("BusArea");
      }
    }
    return ba;
  }

  public static void closeProject(Document project) {
    try {
      // Only projects with a closing date produce a record; otherwise the call does nothing.
      if (!J.isNull(project.getValue("LastActivityChangeClosed"))) {
        Document innerOrder = createInnerOrder(project);
        // "X" in IV_SPERR is the only field this update adds beyond the base fields; exportProject
        // writes "" here.
        innerOrder.setValue("IV_SPERR", new Value("X"));
        innerOrder.setValue("ACTION", new Value("Update"));
        innerOrder.setValue("STATUS", new Value("Import"));
        innerOrder.save(true);
      }
    } catch (Exception ex) {
      BSM.fatal("Error exporting project " + project);
      project.getApplication().log(ex);
      project.getApplication().bubble(Severity.Error, new LocalizedString("Error", "Project could not be exported"));
    }
  }

  /**
   * Creates inner order update records with the customer's debtor number for all projects of the customer
   * 
   * @param customer customer whose debtor number is exported
   */
  public static void updateDebtorNumber(Document customer) {

    String debtor = customer.stringValue("Debtor");
    Application application = customer.getApplication();
    // An empty debtor produces no records at all.
    if (!J.isNull(debtor)) {
      Query q = Query.create(false, "Project");
      q.add("Customer", "=", new Value(customer.createDocumentLink()));
      CollectionDocument projects = application.perform(q);

      // One update record per project of the customer. A save failure is logged and the loop
      // continues with the next project, while exceptions from createInnerOrder leave the method.
      for (Document project : projects) {
        Document innerOrder = createInnerOrder(project);
        innerOrder.setValue("IV_ZECS_KUNNR", new Value(debtor));
        innerOrder.setValue("ACTION", new Value("Update"));
        innerOrder.setValue("STATUS", new Value("Import"));
        try {
          innerOrder.save(true);
        } catch (DatastoreException e) {
          application.log(e);
        } catch (ApplicationException e) {
          application.log(e);
        }
      }
    }
  }

  /**
   * Base record shared by all three inner order writers. IV_ORDER is the project's InnerOrderId
   * padded to twelve digits, so a project without an id yields an unpadded IV_ORDER.
   */
  private static Document createInnerOrder(Document project) {
    Document innerOrder = project.getApplication().create("SAP", "InnerOrder");
    innerOrder.setValue("Id", NumberUtils.formatInt(ids.newId()));
    innerOrder.setValue("Project", project.createDocumentLink());
    innerOrder.setValue("IV_ORDER", getOrderId(new Value(project.stringValue("InnerOrderId"))));
    innerOrder.setValue("IV_ORDER_NAME", new Value(project.stringValue("Description")));
    return innerOrder;
  }

  /**
   * Synchronized so that the read, increment and save of the unit's Number counter is not
   * interleaved between two calls on this class. The new id is built as BOOKING_CONST, then the
   * billing group prefix, then the counter padded to fill six digits after that prefix.
   */
  public static synchronized void generateInnerOrderId(Document project) throws AccessException, DatastoreException, ApplicationException {
    Application application = project.getApplication();
    // An existing id is never overwritten; the user is told and nothing changes.
    if (!J.isNull(project.getValue("InnerOrderId"))) {
      application.bubble(Severity.Error, Phrase.alreadyExists(Loc.name("InnerOrderId")));
      return;
    }

    Document unit = project.followLink("Unit");
    String numberStr = unit.stringValue("Number");
    String fromStr = unit.stringValue("BillingGroup");
    // Both missing bounds are reported before returning, so the user sees every missing field at
    // once.
    if (J.isNull(fromStr)) {
      application.bubble(Severity.Error, Phrase.mustNotBeEmpty(Loc.name("BillingGroup").append(" in ").append(Loc.name("Department"))));
    }
    String toStr = unit.stringValue("BillingGroupTo");
    if (J.isNull(toStr)) {
      application.bubble(Severity.Error, Phrase.mustNotBeEmpty(Loc.name("BillingGroupTo").append(" in ").append(Loc.name("Department"))));
    }
    if (fromStr == null || toStr == null) {
      return;
    }
    if (fromStr.startsWith(BOOKING_CONST)) {
      fromStr = fromStr.substring(4);
    }
    if (toStr.startsWith(BOOKING_CONST)) {
      toStr = toStr.substring(4);
    }

    // Number holds the last counter value assigned for this unit; an empty value starts the
    // sequence at 1.
    int number = 0;
    if (!J.isNull(numberStr)) {
      number = new Integer(numberStr);
    }

    number++;
    String newNumberStr = Integer.toString(number);

    // get variable length
    int varCount = 6 - fromStr.length();
    if (newNumberStr.length() < varCount) {
      // add leading zeros
      newNumberStr = StringUtils.repeat("0", varCount - newNumberStr.length()) + newNumberStr;
    }

    // check if new inner order number exceeds maximum
    if (Integer.parseInt(fromStr + newNumberStr) > Integer.parseInt(toStr)) {
      application.bubble(
          Severity.Error,
          new LocalizedString("Error", "The number $0 exeeds maximum allowed number: $1", BOOKING_CONST + fromStr + newNumberStr,
              BOOKING_CONST + toStr));
      return;
    }

    // The padded string is stored, and the next call parses "0042" back to 42. The unit is saved
    // before the project, so the counter advances even if the project save fails.
    unit.setValue("Number", new Value(newNumberStr));
    unit.save(true);
    project.setValue("InnerOrderId", BOOKING_CONST + fromStr + newNumberStr);
    // These unit values are copied so that a later exportProject reads AccountingRule and
    // InnerOrderType from the project itself.
    project.setValue("AccountingRule", unit.getValue("AccountingRule"));
    project.setValue("MATERIAL", unit.getValue("MATERIAL"));
    project.setValue("InnerOrderType", unit.getValue("InnerOrderType"));
    project.save(false);
    application.bubble(Severity.Info, new LocalizedString("Action", "Id for inner oder was generated"));
  }

  public static void exportInvoice(ContextParameters parameter) {
    Application application = parameter.getApplication();
    ExportInteraction source = (ExportInteraction) parameter.getSource();
    try {
      byte event = source.getEvent();
      Document document = source.getSource();
      Document target = source.getTarget();

      // Only events 3 and 1 are handled. For event 3, invoice headers with SkipExport set get
      // result 3. For event 1, headers are validated and mapped, and other documents linked to an
      // invoice are mapped as lines.
      switch (event) {
        case 3:
          if (document != null && document.getType().equals("InvoiceHeader")) {
            if (document.hasValue("SkipExport") && document.booleanValue("SkipExport")) {
              source.setResult((byte) 3);
            }
          }
          break;

        case 1:
          if (document.getType().equals("InvoiceHeader")) {
            if (J.isNull(document.getValue("PURCH_DATE"))) {
              source.addResultReason(Phrase.mustNotBeEmpty(Loc.name("PURCH_DATE")));
            }

            if (J.isNull(document.getValue("PURCH_NO_C"))) {
              source.addResultReason(Phrase.mustNotBeEmpty(Loc.name("PURCH_NO_C")));
            }

            // Counts every reason on the interaction, so a header with either field missing gets
            // result 2 and no sales order values.
            if (source.getResultReasons().size() > 0) {
              source.setResult((byte) 2);
            } else {
              setSalesOrderValues(document, target);
            }
          } else {
            if (!document.getValue("Invoice").isNull()) {
              setSalesOrderLineValues(document, target);
            }
          }
          break;

        default:
          break;
      }
    } catch (Exception ex) {
      source.setResult((byte) 2);
      source.addResultReason(Loc.untranslated(ex.getMessage()));
      application.log(ex);
    } catch (Error er) {
      source.setResult((byte) 2);
      source.addResultReason(Loc.untranslated(er.getMessage()));
      application.log(er);
    }
  }

  private static void setSalesOrderLineValues(Document invoiceLine, Document salesOrderLine) {
    // get required links
    Document invoice = null;
    Document project = null;
    try {
      // Link failures are only logged here, leaving invoice or project null.
      invoice = invoiceLine.followLink("Invoice", false);
      if (invoice != null) {
        project = invoice.followLink("Project", false);
      }
    } catch (AccessException ex) {
      invoiceLine.getApplication().log(ex);
    } catch (DatastoreException ex) {
      invoiceLine.getApplication().log(ex);
    }

    DecimalFormat numberFormatter = new DecimalFormat("#.##");
    DecimalFormatSymbols symbols = numberFormatter.getDecimalFormatSymbols();
    symbols.setDecimalSeparator('.');
    numberFormatter.setDecimalFormatSymbols(symbols);

    salesOrderLine.setValue("SalesOrder", invoice.getValue("SalesOrder"));
    salesOrderLine.setValue("InvoiceLine", new Value(invoiceLine.createDocumentLink()));
    String position = invoiceLine.getValue("Position").stringValue();
    // Only the part after the last dash of Position is used as the item number.
    salesOrderLine.setValue("ITM_NUMBER", new Value(extractInvoiceLineNumber(position)));
    // Uses the same twelve-digit padding as IV_ORDER, so sales order lines and inner orders carry
    // the order number in the same form.
    salesOrderLine.setValue("ORDERID", getOrderId(invoice.getLinked("Project.InnerOrderId", false)));
    salesOrderLine.setValue("MATERIAL", invoiceLine.getValue("MATERIAL"));
    salesOrderLine.setValue("COMP_QUANT", new Value("1"));
    salesOrderLine.setValue("TARGET_QTY", new Value("1"));
    if (project != null) {
      salesOrderLine.setValue("CUST_MAT35", project.getValue("InnerOrderId2"));
    }
    // The foreign currency amount is preferred, with AmountExternal as the fallback. The absolute
    // value is exported, so a line of -150.5 becomes "150.5".
    Value amount = invoiceLine.getValue("ForeignCurrencyAmount");
    if (J.isNull(amount)) {
      amount = invoiceLine.getValue("AmountExternal");
    }
    salesOrderLine.setValue("COND_VALUE", new Value(numberFormatter.format(Math.abs(amount.doubleValue()))));

    // optional target fields
    if (salesOrderLine.hasValue("SALES_TEXT")) {
      salesOrderLine.setValue("SALES_TEXT", invoice.getValue("Note"));
    }
    if (salesOrderLine.hasValue("SHORT_TEXT")) {
      salesOrderLine.setValue("SHORT_TEXT", invoiceLine.getValue("Description"));
    }

    salesOrderLine.setValue("ACTION", new Value("Insert"));
    salesOrderLine.setValue("STATUS", new Value("Import"));
  }

  /**
   * Position "R-12-3" yields "3". A string without a dash is returned whole, because lastIndexOf
   * gives -1 and the substring starts at 0.
   */
  public static String extractInvoiceLineNumber(String positionNumber) {
    return positionNumber.substring(positionNumber.lastIndexOf("-") + 1);
  }

  /**
   * Left-pads to exactly twelve characters, so "2500300042" becomes "002500300042". A longer id
   * keeps only its rightmost twelve characters, and a null id is returned unchanged.
   */
  private static Value getOrderId(Value id) {
    Value ret = id;
    if (!J.isNull(id)) {
      String idStr = "000000000000" + id.stringValue();
      ret = new Value(idStr.substring(idStr.length() - 12));
    }
    return ret;
  }

  private static void setSalesOrderValues(Document invoice, Document salesOrder) throws DataNotFoundException, AccessException {
    salesOrder.setValue("Invoice", new Value(invoice.createDocumentLink()));

    DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    // Dates are written as yyyyMMdd and only when the invoice has them; otherwise the target
    // fields stay unset.
    if (!J.isNull(invoice.getValue("PURCH_DATE"))) {
      salesOrder.setValue("PURCH_DATE", new Value(dateFormat.format(invoice.dateValue("PURCH_DATE").getTime())));
    }

    if (!J.isNull(invoice.getValue("DateBilled"))) {
      salesOrder.setValue("BILL_DATE", new Value(dateFormat.format(invoice.dateValue("DateBilled").getTime())));
    }

    salesOrder.setValue("PURCH_NO_C", invoice.getValue("PURCH_NO_C"));
    salesOrder.setValue("DOC_TYPE", invoice.getValue("DOC_TYPE"));
    salesOrder.setValue("SALES_ORG", invoice.getValue("SALES_ORG"));
    salesOrder.setValue("DISTR_CHAN", invoice.getValue("DISTR_CHAN"));
    salesOrder.setValue("SALES_GRP", invoice.getValue("SALES_GRP"));
    salesOrder.setValue("SALES_OFF", invoice.getValue("SALES_OFF"));
    salesOrder.setValue("DIVISION", invoice.getValue("DIVISION"));
    salesOrder.setValue("BILL_BLOCK", invoice.getValue("BILL_BLOCK"));
    // The invoice's Debtor becomes the partner number and its BookingType becomes IV_EXT_FKART.
    salesOrder.setValue("PARTN_NUMB", invoice.getValue("Debtor"));
    salesOrder.setValue("IV_EXT_FKART", invoice.getValue("BookingType"));

    // optional target field
    if (salesOrder.hasValue("CURRENCY")) {
      // The currency is the PrintConstant of the invoice's linked ForeignCurrency document.
      salesOrder.setValue("CURRENCY", new Value(invoice.getLinked("ForeignCurrency.PrintConstant", false)));
    }

    salesOrder.setValue("ACTION", new Value("Insert"));
    salesOrder.setValue("STATUS", new Value("Import"));
  }
}
