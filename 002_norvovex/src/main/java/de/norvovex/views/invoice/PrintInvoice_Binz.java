/*
 * Fills a print template with the header data of an invoice or a delivery note: dates, project
 * data, order number and date, request number, document keys, a derived delivery-note number and
 * the project's remaining budget. writeData picks its field names from the document type, then
 * collects values into local strings. Later sources overwrite earlier ones in a fixed order: the
 * project's latest order (or a delivery note's own order), then the document's own Order, then its
 * ConfirmationHeader. Only after that are the placeholders filled. getOrderNumber separately
 * resolves an order number for a job document from its project's latest order, falling back to the
 * display name.
 */
package de.norvovex.views.invoice;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;

/**
 * Holds only static helpers and keeps no state between calls.
 */
public class PrintInvoice_Binz {

  public static void writeData(TemplateReplacer template, Document document, byte outputType) {

    Application application = document.getApplication();

    CollectionDocument allLines = new CollectionDocumentImpl(application, false);

    boolean isInvoice = true;
    ValueList lines = new ValueListImpl(application);
    // The type decides both the line collection and the isInvoice flag that later selects the
    // date, amount and key fields.
    if (document.getType().equals("InvoiceHeader")) {
      lines = document.collectionValue("InvoiceLines");
    }
    else {
      lines = document.collectionValue("DeliveryNoteLines");
      isInvoice = false;
    }

    // Each line link is resolved into allLines; access or not-found failures are only logged, so
    // one bad line does not stop the rendering.
    for (int i = 0; i < lines.size(); i++) {
      DocumentLink link = lines.get(i).documentLinkValue();

      Document temp = null;
      try {
        temp = application.getDocument(link);
      }
      catch (AccessException ex) {
        application.log(ex);
      }
      catch (DataNotFoundException ex) {
        application.log(ex);
      }

      allLines.addDocument(temp);
    }

    // date stays null when the selected date field is null; it is used only as the fallback for
    // MonatAbrechnung when DateBegin is missing.
    DateTime date = null;
    if (isInvoice) {
      if (!document.getValue("InvoiceDate").isNull()) {
        date = document.dateValue("InvoiceDate");
      }
    }
    else if (!document.getValue("DeliveryNoteDate").isNull()) {
      date = document.dateValue("DeliveryNoteDate");
    }

    // sum is the document's own amount; it affects only the budget remainder, and only for billed
    // invoices.
    double sum = 0;
    if (isInvoice) {
      sum = document.doubleValue("InvoiceAmount");
    }
    else {
      sum = document.doubleValue("DeliveryNoteAmount");
    }

    // Each date placeholder is first given an empty value, covering documents for which the checks
    // below find no date.
    template.replace("RechnungsBeginn", "");
    template.replace("RechnungsEnde", "");
    template.replace("MonatAbrechnung", "");

    template.replace("LieferscheinDatum", "");

    DateTime invoiceStart = null;
    DateTime invoiceEnd = null;
    if (!document.getValue("DateBegin").isNull()) {
      invoiceStart = document.dateValue("DateBegin");
      if (invoiceStart != null) {
        template.replace("RechnungsBeginn", invoiceStart.getDateString());
        // MonatAbrechnung is the begin date formatted by InvoiceHeader.formatDate with false;
        // without DateBegin the fallback below formats the invoice or delivery-note date instead.
        template.replace("MonatAbrechnung", InvoiceHeader.formatDate(invoiceStart, false));

      }
    }

    if (!document.getValue("DateEnd").isNull()) {
      invoiceEnd = document.dateValue("DateEnd");
      if (invoiceEnd != null) {
        template.replace("RechnungsEnde", invoiceEnd.getDateString());
      }
    }

    // Fallback for documents without begin date.
    if (document.getValue("DateBegin").isNull()) {
      if (date != null) {
        template.replace("MonatAbrechnung", InvoiceHeader.formatDate(date, false));
      }
    }

    // hasValue is checked before getValue, so documents without a DeliveryNoteDate field are
    // skipped rather than read.
    if (document.hasValue("DeliveryNoteDate")) {
      if (!document.getValue("DeliveryNoteDate").isNull()) {
        DateTime dnDate = document.dateValue("DeliveryNoteDate");
        if (dnDate != null) {
          template.replace("LieferscheinDatum", dnDate.getDateString());
        }
      }
    }

    // All values default to empty strings, so the template receives "" for anything no source
    // provides.
    String projektNummer = "";
    String projektBezeichnung = "";
    String projektArt = "";
    String auftragsDatum = "";
    String bestellNummer = "";
    String remainingAmounts = "";
    String anforderungsNummer = "";

    // Project
    if (!document.getValue("Project").isNull()) {
      // Access or not-found failures anywhere in this project block are swallowed, leaving each
      // string at whatever was set before the failure.
      try {
        DocumentLink projectLink = document.documentLinkValue("Project");
        // No authorization needed.
        projectLink.setAccessControl(false);
        Document project = application.getDocument(projectLink);

        // The project number starts from the "Project" field and is replaced by "Number" when that
        // is set.
        projektNummer = project.stringValue("Project");

        if (!project.getValue("Number").isNull()) {
          projektNummer = project.stringValue("Number");
        }

        projektBezeichnung = project.stringValue("Description");
        if (!project.getValue("Category").isNull()) {
          projektArt = project.stringValue("Category");
        }

        // Delivery notes take the order data from their own "Order" reference.
        if (document.getType().equals("DeliveryNote") &&
            document.hasValue("Order") &&
            !document.getValue("Order").isNull()) {

          try {
            // For a delivery note, OrderDate and RequestNumber are read only inside the Number
            // check, so an order without a Number contributes nothing here.
            Document orderDoc = document.followLink("Order", false);

            if (orderDoc != null) {
              if (!orderDoc.getValue("Number").isNull()) {
                bestellNummer = orderDoc.stringValue("Number");
                // The order date is read only when it is set.
                if (!orderDoc.getValue("OrderDate").isNull()) {
                  auftragsDatum = orderDoc.dateValue("OrderDate").getDateString();
                }


                if (!orderDoc.getValue("RequestNumber").isNull()) {
                  anforderungsNummer = orderDoc.stringValue("RequestNumber");
                }
              }
            }
          }
          catch (DatastoreException ex) {
            application.log(ex);
          }
          catch (AccessException ex) {

          }

        }
        else if (project.hasValue("Orders")) {
          // Without a delivery-note order, the project's Orders list is sorted and its last entry
          // is taken as the latest order.
          ValueList orders = new ValueListImpl(application);

          if (!project.getValue("Orders").isNull()) {
            orders = project.collectionValue("Orders");

            orders.sort();
          }

          int orderSize = orders.size();

          // latestOrder is null, if there are no orders yet.
          Document latestOrder = null;
          // An empty list leaves latestOrder null and the order strings empty; with three sorted
          // entries, index 2 is fetched.
          if (orderSize > 0) {
            try {
              // The last entry contains the last data set.
              DocumentLink link = orders.get(orderSize - 1).documentLinkValue();
              // No authorization needed.
              link.setAccessControl(false);
              latestOrder = application.getDocument(link);
            }
            catch (AccessException ex) {
              application.handleException(ex);
            }
            catch (DataNotFoundException ex) {
              application.handleException(ex);
            }

            // OrderID is read first and replaced by Number when Number is not null.
            if (latestOrder != null) {
              // Read order number.
              bestellNummer = latestOrder.stringValue("OrderID");

              // Use the new order number format "Number", if not null.
              if (!latestOrder.getValue("Number").isNull()) {
                bestellNummer = latestOrder.stringValue("Number");
              }

              if (!latestOrder.getValue("OrderDate").isNull()) {
                auftragsDatum = latestOrder.dateValue("OrderDate").getDateString();
              }


              if (!latestOrder.getValue("RequestNumber").isNull()) {
                anforderungsNummer = latestOrder.stringValue("RequestNumber");
              }
            }
          }
        }

        // An order referenced by the document itself overrides the project's latest order.
        if (document.hasValue("Order")) {
          if (!document.getValue("Order").isNull()) {
            Document order = null;

            // This pass also runs for delivery notes whose order was already read above; it reads
            // the same order again and, unlike that pass, falls back to OrderID when Number is
            // null.
            DocumentLink orderLink = document.documentLinkValue("Order");
            // No authorization needed.
            orderLink.setAccessControl(false);
            try {
              order = application.getDocument(orderLink);
            }
            catch (AccessException ex) {
              application.handleException(ex);
            }
            catch (DataNotFoundException ex) {
              application.handleException(ex);
            }

            if (order != null) {
              // Read order number.
              bestellNummer = order.stringValue("OrderID");

              // Use the new order number format "Number", if not null.
              if (!order.getValue("Number").isNull()) {
                bestellNummer = order.stringValue("Number");
              }

              if (!order.getValue("OrderDate").isNull()) {
                auftragsDatum = order.dateValue("OrderDate").getDateString();
              }


              if (!order.getValue("RequestNumber").isNull()) {
                anforderungsNummer = order.stringValue("RequestNumber");
              }
            }
          }
        }


        /*
         * Calculations of remaining budget of the project.
         */
        double totalBudget = 0;
        double billedAmounts = 0;
        double remainder = 0;

        // Without a Budget value totalBudget stays 0, so the remainder can come out negative.
        if (project.hasValue("Budget")) {
          if (!project.getValue("Budget").isNull()) {
            totalBudget = project.doubleValue("Budget");
          }
        }

        // Re-get project document.
        if (project.hasValue("CurrentInvoiceAmountNetto")) {
          // A fresh copy of the project is fetched, and if its billed amount was never computed,
          // updateAssessmentData fills it before the copy is reloaded. On failure the exception is
          // handled and the field is read anyway.
          Document freshProject = application.getDocument(new DocumentLink(project));

          // Calculate the billed amount if it has not been calculated yet.
          if (project.getValue("CurrentInvoiceAmountNetto").isNull()) {
            try {
              Project.updateAssessmentData(new DocumentLink(freshProject), application);

              // Re-get the project.
              freshProject.reload();
            }
            catch (DatastoreException ex) {
              application.handleException(ex);
            }
            catch (ApplicationException ex) {
              application.handleException(ex);
            }
          }

          billedAmounts = freshProject.doubleValue("CurrentInvoiceAmountNetto");
        }
        
        // Only a billed invoice subtracts its own amount. With budget 10000, billed amount 6000
        // and sum 1500, a billed invoice gives 2500.00, while an unbilled invoice or delivery note
        // gives 4000.00.
        boolean isBilled = false;
        if (isInvoice) {
          isBilled = document.stringValue("InvoiceStatus").equals(InvoiceStatus.BILLED.toString());
        }

        if (isBilled) {
          remainder = totalBudget - billedAmounts - sum;
        }
        else {
          remainder = totalBudget - billedAmounts;
        }

        // The remainder is formatted with printPrecision and precision 2 before it goes into the
        // template.
        remainingAmounts = StringUtils.printPrecision(remainder, 2);



      }
      catch (AccessException ex) {

      }
      catch (DataNotFoundException ex) {

      }
    }

    // If given, the original confirmation header contains information on everything
    // else.
    if (document.hasValue("ConfirmationHeader")) {
      // The confirmation header is read last, so its OrderNumber and OrderDate override anything
      // taken from orders; the request number is left as it is.
      if (!document.getValue("ConfirmationHeader").isNull()) {
        try {
          Document confHeader = document.followLink("ConfirmationHeader", false);

          if (confHeader != null) {
            
            // The confirmation header's order number takes precedence.
            if (confHeader.hasValue("OrderNumber")) {
              if (!confHeader.getValue("OrderNumber").isNull()) {
                bestellNummer = confHeader.stringValue("OrderNumber");
              }
            }
            
            if (confHeader.hasValue("OrderDate")) {
              // The confirmation header may not have an order date yet.
              if (!confHeader.getValue("OrderDate").isNull()) {
                auftragsDatum = confHeader.dateValue("OrderDate").getDateString();
              }
            }
          }
        }
        catch (DatastoreException ex) {
          application.log(ex);
        }
        catch (AccessException ex) {
          application.log(ex);
        }
      }
    }



    String rechnungsNummer = "";
    // RechnungsNummer comes from Description, while the key comes from the Invoice or DeliveryNote
    // field chosen by isInvoice.
    rechnungsNummer = document.stringValue("Description");
    
    String rechnungsSchluessel = "";
    if (isInvoice) {
      rechnungsSchluessel = document.stringValue("Invoice");
    }
    else {
      rechnungsSchluessel = document.stringValue("DeliveryNote");
    }

    // Placeholders are filled only now, after every source above has had its chance to overwrite
    // the collected values.
    template.replace("ProjektNummer2", projektNummer);

    template.replace("ProjektBezeichnung", projektBezeichnung);
    template.replace("ProjektArt", projektArt);

    template.replace("RechnungsNummer", rechnungsNummer);
    template.replace("RechnungsSchluessel", rechnungsSchluessel);


    template.replace("AuftragsDatumBinz", auftragsDatum);
    template.replace("BestellNummerBinz", bestellNummer);


    template.replace("AnforderungsNummerBinz", anforderungsNummer);


    String lieferscheinNr = rechnungsSchluessel;
    // The delivery-note number swaps the key's first character for "L"; for example, "R12345"
    // becomes "L12345".
    lieferscheinNr = "L" + rechnungsSchluessel.substring(1);

    template.replace("LieferscheinNummer", lieferscheinNr);

    template.replace("RestKontingent", remainingAmounts);


  }



  /**
   * Returns the job's display name unless the project's latest order supplies OrderID, or Number
   * when that is set. Access failures are swallowed and datastore failures are logged, returning
   * whatever value was reached by then.
   */
  public static String getOrderNumber(Document jobDoc) {
    String orderNumber = jobDoc.getDisplayName();

    Application application = jobDoc.getApplication();

    // Project
    if (!jobDoc.getValue("Project").isNull()) {
      try {
        Document projectDoc = jobDoc.followLink("Project", false);

        if ((projectDoc != null) && (projectDoc.hasValue("Orders"))) {

          ValueList orders = new ValueListImpl(application);

          // A null Orders value leaves the empty list, so orderSize is 0 and the display name is
          // returned.
          if (!projectDoc.getValue("Orders").isNull()) {
            orders = projectDoc.collectionValue("Orders");

            orders.sort();
          }

          int orderSize = orders.size();

          // latestOrder is null, if there are no orders yet.
          Document latestOrder = null;
          if (orderSize > 0) {
            try {
              // The last entry contains the last data set.
              DocumentLink link = orders.get(orderSize - 1).documentLinkValue();
              // No authorization needed.
              link.setAccessControl(false);
              latestOrder = application.getDocument(link);
            }
            catch (AccessException ex) {
              application.handleException(ex);
            }
            catch (DataNotFoundException ex) {
              application.handleException(ex);
            }

            if (latestOrder != null) {
              // Read order number.
              orderNumber = latestOrder.stringValue("OrderID");

              // Use the new order number format "Number", if not null.
              if (!latestOrder.getValue("Number").isNull()) {
                orderNumber = latestOrder.stringValue("Number");
              }

            }
          }
        }
      }
      catch (AccessException ex) {

      }
      catch (DatastoreException ex) {
        application.log(ex);
      }
    }

    return orderNumber;
  }

}
