/*
 * Spreads maintenance invoices over months. One method replaces each unsplit maintenance position
 * with one position per billing month. Another keeps a single lump-sum maintenance position in
 * line with the invoice's MaintenanceAmount. A third creates one MonthlyRevenue record per month
 * of the invoice's date range. The three static methods share no state, and each counts months as
 * year times twelve plus the Calendar month. They report problems through captioned dialogs on the
 * given View or by logging exceptions to the Application.
 */
package de.norvovex.pmkernel.util;

import java.util.Calendar;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;

public class MaintenanceInvoiceUtils {


  /**
   * Does nothing when the invoice is null, when InvoiceStatus or BillingPeriod is null, or when
   * the status is not NO_INVOICE or the period is not "Maintenance".
   */
  public static void splitMaintenancePositions(Application application, Document invoice, View view) {

    if (invoice != null) {
      if (!invoice.getValue("InvoiceStatus").isNull() && !invoice.getValue("BillingPeriod").isNull()) {
        if (invoice.stringValue("InvoiceStatus").equals(InvoiceStatus.NO_INVOICE.toString()) && invoice.stringValue("BillingPeriod").equals("Maintenance")) {

          // ok becomes true once at least one part position has been built; while false, a dialog
          // explains why nothing was split.
          boolean ok = false;
          String message = "";
          if (!invoice.getValue("DateBegin").isNull() && !invoice.getValue("DateEnd").isNull()) {

            // compute how many lines we have to create
            DateTime begin = invoice.dateValue("DateBegin");
            DateTime end = invoice.dateValue("DateEnd");

            // Calendar.MONTH counts from zero, so March 2023 gives 2023*12+2 and May 2023 gives
            // 2023*12+4; the difference 2 plus the increment below yields 3 months.
            int monthBegin = begin.get(Calendar.YEAR) * 12 + begin.get(Calendar.MONTH);
            int monthEnd = end.get(Calendar.YEAR) * 12 + end.get(Calendar.MONTH);

            int numberMonths = monthEnd - monthBegin;
            numberMonths++; // the last month is part of the invoice

            InvoiceHeader invUtil = new InvoiceHeader(invoice);
            CollectionDocument lines = invUtil.getLines();

            for (int l = 0; l < lines.getDocumentCount(); l++) {

              Document line = lines.getDocument(l);

              // Only lines that carry MaintenancePosSplit set to false are split; lines without
              // the field or already marked true are skipped.
              if (line.hasValue("MaintenancePosSplit") && !line.booleanValue("MaintenancePosSplit")) {

                // we have to do the split
                double overallAmount = line.doubleValue("AmountExternal");
                double partAmount = 0;

                // When the end month lies before the begin month, numberMonths is zero or less, no
                // division happens and the loop below creates no parts.
                if (numberMonths > 0) {
                  partAmount = Value.round(overallAmount / numberMonths, 2);
                }
                
                // Each part gets a letter suffix counting up from A, so position "3" becomes
                // "3-A", "3-B", "3-C".
                char ch = "A".charAt(0);
                
                DateTime rangeMonth = new DateTime(begin);
                // Each part is stamped with the first day of its month, starting with the month of
                // DateBegin and advancing one month per part.
                rangeMonth.set(Calendar.DATE, 1);
                
                for (int m = 0; m < numberMonths; m++) {
                  
                  // Each part is built with the original line as its source and then gets its own
                  // position, month and amounts.
                  Document newLinePart = new Document(line);
                  newLinePart.setValue("Position", line.stringValue("Position") + "-" + ch);
                  
                  try {
                    newLinePart.setValue("MaintenancePosSplit", true);
                    newLinePart.setValue("MaintenancePosMonth", rangeMonth);
                    // The full amount stays in MaintenancePosAmount while AmountExternal gets the
                    // rounded share; 100 over 3 months gives three parts of 33.33 each.
                    newLinePart.setValue("MaintenancePosAmount", overallAmount);
                    newLinePart.setValue("AmountExternal", partAmount);
                    newLinePart.save(true, false);
                  } catch (Exception ex) {
                    application.log(ex);
                  }
                  
                  ch++;
                  rangeMonth.add(Calendar.MONTH, 1);
                  ok = true;
                }
                

                try {
                  // The original line is deleted after its parts have been saved; a failed delete
                  // is only logged.
                  line.delete(true, "Shredder");
                } catch (Exception ex) {
                  application.log(ex);
                }
                
              }
            }

            // With lines present but none split, every line was already split or not marked for
            // splitting, which the first caption reports.
            if (!ok) {
              if (lines.getDocumentCount() > 0) {
                message = application.getCaption("Application", "Positions have already been split");
              } else {
                message = application.getCaption("Application", "No positions present");
              }
            }

          } else {
            message = application.getCaption("Application", "Begin and end of invoice have to be set");
          }

          if (!ok) {
            // Only the failure paths show a dialog; a successful split returns silently.
            view.showDialog(new ViewDialog((byte) 1, message, null));
            return;
          }
        }
      }
    }
  }
  
  
  
  /**
   * Acts only when BillingPeriod is "Maintenance" and MaintenanceAmount is present and above zero;
   * a missing amount counts as zero.
   */
  public static void createMaintenancePosition (Document document) {
    
    if (!document.getValue("BillingPeriod").isNull() && document.stringValue("BillingPeriod").equals("Maintenance")) {
      
      InvoiceHeader invUtil = new InvoiceHeader (document);
      Application application = document.getApplication();

      double maintenanceAmount = 0;
      if (document.hasValue("MaintenanceAmount")) {
        maintenanceAmount = document.doubleValue("MaintenanceAmount");
      }
      
      if (maintenanceAmount > 0) {
        
        Document maintenancePosition = null;
        
        CollectionDocument lines = invUtil.getLines();
        for (int l = 0; l < lines.getDocumentCount(); l++) {
          Document line = lines.getDocument(l);
          // Only lines carrying MaintenancePosSplit are candidates; those with a Source, flagged
          // as preliminary, charging-preliminary or rounding positions, or already split are
          // excluded.
          if (line.hasValue("MaintenancePosSplit")) {
            
            // this is present in each position we should consider
            boolean considerPosition = true;
            if (!line.getValue("Source").isNull()) considerPosition = false;
            if (line.hasValue("PreliminaryInvoice") && line.booleanValue("PreliminaryInvoice")) considerPosition = false;
            if (line.hasValue("ChargingPreliminaryInvoice") && line.booleanValue("ChargingPreliminaryInvoice")) considerPosition = false;
            if (line.hasValue("RoundingPosition") && line.booleanValue("RoundingPosition")) considerPosition = false;
            if (line.booleanValue("MaintenancePosSplit")) considerPosition = false;
            
            if (considerPosition) {
              // The loop keeps overwriting, so the last qualifying line in the collection is the
              // one updated.
              maintenancePosition = line;
            }
          }
        }
        
        if (maintenancePosition == null) {
          // Without a qualifying line, a new InvoiceLine is linked to this invoice and given the
          // lump-sum caption as its description.
          maintenancePosition = application.create("InvoiceLine");
          maintenancePosition.setValue("Invoice", document.createDocumentLink());
          maintenancePosition.setValue("Description", application.getCaption("Application", "Lump sum maintenance"));
        }
        
        try {
          // actions are switched off while the amount is set and the invoice is updated
          document.getDatastore().activateActions(false);
          
          try {
            maintenancePosition.setValue("AmountExternal", maintenanceAmount);
            // AmountExternal and AmountExternalOriginal both receive the maintenance amount, and a
            // failed save is logged without stopping the invoice update.
            maintenancePosition.setValue("AmountExternalOriginal", maintenanceAmount);
            maintenancePosition.save(true, false);
          } catch (Exception ex) {
            application.log(ex);
          }
          
          BillingUtils.updateInvoice(document);
          
          // Actions are turned back on only after BillingUtils.updateInvoice has run.
          document.getDatastore().activateActions(true);
          
        } catch (Exception ex) {
          application.log(ex);
        }
        
      }
      
    }
    
  }


  
  /**
   * Returns true when MonthlyRevenue records for this invoice already exist and force is false; in
   * that case no new records are made, but missing invoice dates are still filled in.
   */
  public static boolean createMonthlyRevenues(Application application, Document invoice, View view, boolean force) {

    boolean hasOldData = false;

    if (invoice != null) {

      DocumentTemplate monthlyRevenueTemplate = application.getTemplate("MonthlyRevenue");
      // Without a MonthlyRevenue template, no query runs, hasOldData stays false and generation
      // proceeds.
      if (monthlyRevenueTemplate != null) {

        Query query = Query.create(false, "MonthlyRevenue");
        query.add("InvoiceHeader", "=", new Value (invoice.createDocumentLink()));

        CollectionDocument monthlyRevenues = application.performQuery(query);

        // With force set, existing records for this invoice are deleted so that a fresh set can be
        // generated.
        if (force) {
          for (Document mr : monthlyRevenues) {
            try {
              mr.delete(true, true, "Shredder");
            } catch (Exception ex) {
              // failed deletions are ignored
            }
          }
        } else {
          if (monthlyRevenues.getDocumentCount() > 0) {
            hasOldData = true;
          }
        }
      }



      /* we need a date range!  */
      boolean changed = false;

      if (invoice.getValue("DateBegin").isNull()) {
        try {
          // A missing begin date is taken from the linked project's planned begin; the end date is
          // handled the same way, and the invoice is saved once only if either changed.
          invoice.setValue("DateBegin", invoice.getLinked("Project.ProjectBeginDatePlanning", false));
          changed = true;
        } catch (Exception ex) {
          application.log(ex);
        }
      }

      if (invoice.getValue("DateEnd").isNull()) {
        try {
          invoice.setValue("DateEnd", invoice.getLinked("Project.ProjectEndDatePlanning", false));
          changed = true;
        } catch (Exception ex) {
          application.log(ex);
        }
      }

      if (changed) {
        try {
          invoice.save(true, false);
        } catch (Exception ex) {
          application.log(ex);
        }
      }

      // If a date is still missing after the project fallback, the user is told and nothing is
      // generated.
      if (invoice.getValue("DateBegin").isNull() || invoice.getValue("DateEnd").isNull()) {
        String message = application.getCaption("Application", "Date range of invoice not set");
        view.showDialog(new ViewDialog((byte) 2, message, null));
        return hasOldData;
      }


      if (!hasOldData) {

        DateTime begin = invoice.dateValue("DateBegin");
        DateTime end = invoice.dateValue("DateEnd");

        // number of months in the date range
        // we compute this number by converting the date into an absolute number
        // of months and then form the delta

        int monthsBegin = begin.get(Calendar.YEAR) * 12 + begin.get(Calendar.MONTH);
        int monthsEnd = end.get(Calendar.YEAR) * 12 + end.get(Calendar.MONTH);

        // January to December 2024 gives 2024*12+0 and 2024*12+11, which after the increment
        // yields 12 months.
        monthsEnd++; // the last month is also part of the range
        int diffMonth = monthsEnd - monthsBegin;

        // we restrict the number of generated months to 120 (10 years as upper limit)
        if (diffMonth > 120) {
          String message = application.getCaption("Application", "Date range of invoice extends over more then 10 years. Please check date frame");
          view.showDialog(new ViewDialog((byte) 2, message, null));
          return hasOldData;
        }

        double netAmout = invoice.doubleValue("InvoiceAmount");
        // A zero or negative net amount stops generation with a dialog.
        if (netAmout <= 0) {
          String message = application.getCaption("Application", "Net amount is 0, nothing to distribute");
          view.showDialog(new ViewDialog((byte) 2, message, null));
          return hasOldData;
        }

        double monthlyShare = 0;
        // The share is rounded, so 100 over 3 months gives 33.33 per month.
        if (diffMonth > 0) {
          monthlyShare = netAmout / ((diffMonth * 1.0));
          monthlyShare = Value.round(monthlyShare, 2);
        }
        
        
        // the distributed sum is tracked so that rounding differences can be corrected afterwards

        double distributedSum = 0;
        DateTime rangeDate = new DateTime(begin);
        rangeDate.set(Calendar.DATE, 1);

        Document lastMonthlyRevenue = null;
        // Iteration starts on the first of the begin month and runs while that first day is not
        // after the end date, so the end month is included.
        while (rangeDate.compareTo(end) <= 0) {

          try {
            Document monthlyRevenue = application.create("MonthlyRevenue");
            monthlyRevenue.setValue("InvoiceHeader", invoice.createDocumentLink());
            monthlyRevenue.setValue("DateBegin", new DateTime(rangeDate));
            DateTime monthEnd = new DateTime(rangeDate);
            monthEnd.add(Calendar.MONTH, 1);
            // One month forward and one day back gives the month's last day, for example Feb 1
            // 2024 to Mar 1 to Feb 29.
            monthEnd.add(Calendar.DATE, -1);
            monthlyRevenue.setValue("DateEnd", new DateTime(monthEnd));
            monthlyRevenue.setValue("MonthlyRevenueAmount", monthlyShare);
            // The sum is accumulated before the save, so a record whose save fails is still
            // counted.
            distributedSum += monthlyShare;
            monthlyRevenue.save(true, false);
            lastMonthlyRevenue = monthlyRevenue;
          } catch (Exception ex) {
            application.log(ex);
          }

          rangeDate.add(Calendar.MONTH, 1);
        }

        // if the amount to be distributed deviates from the overall distributed sum,
        // then we add the difference to the last month's share

        distributedSum = Value.round(distributedSum, 2);
        // For 100 over 3 months the sum is 99.99 and the difference is 0.01, which exceeds the
        // tolerance and makes the last month 33.34.
        double diff = netAmout - distributedSum;
        diff = Value.round(diff, 2);

        // we allow a "deviation" of up to 0.005 for rounding issues 
        if (Math.abs(diff) > 0.005 && lastMonthlyRevenue != null) {
          try {
            lastMonthlyRevenue.setValue("MonthlyRevenueAmount", lastMonthlyRevenue.doubleValue("MonthlyRevenueAmount") + diff);
            lastMonthlyRevenue.save(true, false);
          } catch (Exception ex) {
            application.log(ex);
          }
        }
      }
    }
    
    // The false result also covers the cases where a dialog stopped generation before any records
    // were written.
    return hasOldData;
  }


}
