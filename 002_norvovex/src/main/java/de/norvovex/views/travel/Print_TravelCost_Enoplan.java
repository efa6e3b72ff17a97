/*
 * Builds a travel expense statement for one travel document by filling an RTF template, saving it
 * under the current user's charts folder and showing it for download. writeData loads the linked
 * flat-rate, employee and project documents and computes the daily allowance from the first-day
 * hours, last-day hours and full days. It then adds one template row per receipt, drive, overnight
 * flat rate, daily allowance, food deduction and card payment. Two running totals are kept: a
 * gross one built from AmountTotal and a net one built from Amount. The header placeholders are
 * filled last. A failed lookup goes to handleException, and that section keeps its default values.
 */
package de.norvovex.views.travel;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.FileServlet;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.project.Receipt;
import de.norvovex.project.Travel;
import de.norvovex.projectile.Projectile;

import java.io.File;

/**
 * Holds no state; its only member is the static writeData, which does all the work in one pass per
 * call.
 */
public class Print_TravelCost_Enoplan {
    
    /**
     * Start the writing process in the file
     */

    public static void writeData( Document m_document, Application m_application ) {

        // The wrapper is used only later, to list the receipt and drive links of this travel.
        Travel travel = new Travel( m_document );
        
        // The template path is the working directory joined with the relative path stored in the
        // TravelCostTemplate system property.
        String source = Fullname.fullname(".") + File.separatorChar + m_application.getSystemProperty("TravelCostTemplate").stringValue();
        TemplateReplacer template = new TemplateReplacer( source );
        
        
        // Header defaults: the trip counts as domestic until a non-German flat-rate country is
        // found, and it is marked as not passed on unless ChargeTravel is true.
        String typeAbroad = "Inlandsreise";
        String employeeName = "";
        String projectName = "";
        String passedOn = "nein";
        String costUnit = "";
        String travelReason = "";
        String travelRoute = "";
        String travelBegin = "";
        String travelEnd = "";
        String travelHourDays = "";
        String travelFullDays = "";
        // Kept as a double because it is multiplied by the per-night rate when the overnight flat
        // rate is applied.
        double travelOvernight = 0;
        double travelOvernightReimbursement = 0; 
        // Without a flat-rate document, the allowance rates stay 0, the daily allowance totals 0
        // and its row is never written.
        double costs24 = 0;
        double costs14 = 0;
        double costs8 = 0;
        String travelAdvance = "";
        String travelSum = "";
        String travelSumVAT = "";
        String travelReimbursement = "";
        String accountHolder = "";
        String bankName = "";
        String bankCode = "";
        String accountNumber = "";
        
        Document flatRate = null;
        // If the link is set but getDocument fails, the exception is handed to the application,
        // flatRate stays null and all rates keep their defaults.
        if( !m_document.getValue( "FlatRate" ).isNull() ){ 
          DocumentLink myLink = m_document.documentLinkValue("FlatRate");
          if( myLink != null ) {
            try {
              flatRate = m_application.getDocument( myLink );
            } catch (DatastoreException ex) {
                m_application.handleException(ex);
            } catch (AccessException ex) {
                m_application.handleException(ex);
            }
            if( flatRate != null ) {
              if( !flatRate.getValue("Country").isNull() ) {
                String country = flatRate.stringValue("Country");
                // The comparison ignores case, so "Germany" or "GERMANY" keeps the domestic label;
                // any other non-empty country makes it a trip abroad.
                if( !country.toUpperCase().equals( "GERMANY") ) { 
                  typeAbroad = "Auslandsreise";
                }
              }
              // Only the Internal variants of the overnight and daily allowance rates are read
              // here.
              if( !flatRate.getValue("OvernightStayInternal").isNull() ) {
                 travelOvernightReimbursement = flatRate.doubleValue( "OvernightStayInternal" );
              }
              if( !flatRate.getValue("DailyAllowance24Internal").isNull() ) {
                costs24 = flatRate.doubleValue( "DailyAllowance24Internal" );
              }
              if( !flatRate.getValue("DailyAllowance14Internal").isNull() ) {
                costs14 = flatRate.doubleValue( "DailyAllowance14Internal" );
              }
              if( !flatRate.getValue("DailyAllowance08Internal").isNull() ) {
                costs8 = flatRate.doubleValue( "DailyAllowance08Internal" );
              }
            }                      
          }
        }
        
        if( !m_document.getValue("Employee").isNull() ) {                   
          DocumentLink employeeLink = m_document.documentLinkValue("Employee");
          Document employee = null;
          if (employeeLink != null) {
            try {
                employee = m_application.getDocument(employeeLink);
            } catch (DatastoreException ex) {
                m_application.handleException(ex);
            } catch (AccessException ex) {
                m_application.handleException(ex);
            }
            if (employee != null) {  
              // Produces "First Last". If only FirstName is set, a trailing space remains. The
              // account holder reuses this same string.
              if( !employee.getValue("FirstName").isNull() ) {
                employeeName = employee.stringValue( "FirstName" ) + " ";
              }
              if( !employee.getValue("Name").isNull() ) {
                 employeeName = employeeName + employee.stringValue("Name");
              }
              accountHolder = employeeName;
              // Each bank field must both exist on the employee document and be non-null;
              // otherwise it prints empty.
              if( employee.hasValue( "EmployeeBank" ) && !employee.getValue("EmployeeBank").isNull() ) {
                 bankName = employee.stringValue("EmployeeBank");
              }
              if( employee.hasValue( "EmployeeBankCode" ) && !employee.getValue("EmployeeBankCode").isNull() ) {
                 bankCode = employee.stringValue("EmployeeBankCode");
              }
              if( employee.hasValue( "EmployeeBankAccount" ) && !employee.getValue("EmployeeBankAccount").isNull() ) {
                 accountNumber = employee.stringValue("EmployeeBankAccount"); 
              }
            }
          }
	}
        
        if( !m_document.getValue( "Project" ).isNull() ) {
          DocumentLink projectLink = m_document.documentLinkValue("Project");
          Document project = null;
          if (projectLink != null) {
            try {
              project = m_application.getDocument(projectLink);
            }
            catch (DatastoreException ex) {
              m_application.handleException(ex);
            }
            catch (AccessException ex) {
              m_application.handleException(ex);
            }
            if (project != null) {  
              // The project's Project value fills the project number placeholder; the cost centre
              // is optional and defaults to empty.
              projectName = project.stringValue( "Project" );
              if( project.hasValue( "CostCenter" ) && !project.getValue("CostCenter").isNull() ) {
                costUnit = project.stringValue( "CostCenter" );
              }
            }
          }
        }
        if( !m_document.getValue("NumberOvernightStay").isNull() ) { 
          // The overnight count is read as an int and stored as a double for the reimbursement
          // product below.
          travelOvernight = m_document.intValue("NumberOvernightStay");
        }
        if( m_document.hasValue( "ChargeTravel" ) && m_document.booleanValue( "ChargeTravel" ) ) {
          passedOn = "ja";
        }
        if( !m_document.getValue("Purpose").isNull() ) {
          travelReason = m_document.stringValue( "Purpose" );
        }
        if( !m_document.getValue("Destination").isNull() ) {
          travelRoute = m_document.stringValue( "Destination" );
        }
        // A bound that is null on the travel keeps a freshly constructed DateTime, and that value
        // is printed instead.
        DateTime beginDate = new DateTime();
        DateTime endDate = new DateTime();
        if( !m_document.getValue("TimeBegin").isNull() ) {
          beginDate = m_document.dateTimeValue( "TimeBegin" );
        }
        if( !m_document.getValue("TimeEnd").isNull() ) {
          endDate = m_document.dateTimeValue( "TimeEnd" );
        }
        travelBegin = beginDate.toString();
        travelEnd = endDate.toString();
        
        double amountAdvance = 0;
        double reimbursement = 0;
        double VATamount = 0;
        double totalReimbursementAmount = 0;
        
        // The returned array holds, in this order, the hours of the first day, the hours of the
        // last day and the number of full days between them.
        double [] hoursFullDays = Travel.getHoursAndFullDays( m_document );
        double hoursFirstDay = hoursFullDays[0];
        double hoursLastDay = hoursFullDays[1];
        double fullDays = hoursFullDays[2];

        // Daily allowance from the hours of the first and last day plus the full days
        if (hoursFirstDay == 24.0) {
            totalReimbursementAmount += costs24;
        }
        if ((hoursFirstDay < 24) && (hoursFirstDay >= 14))
            totalReimbursementAmount += costs14;
        else if ((hoursFirstDay < 14) && (hoursFirstDay >= 8))
            totalReimbursementAmount += costs8;

        if (hoursLastDay == 24.0) {
            totalReimbursementAmount += costs24;
        }
        if ((hoursLastDay < 24) && (hoursLastDay >= 14))
            totalReimbursementAmount += costs14;
        else if ((hoursLastDay < 14) && (hoursLastDay >= 8))
            totalReimbursementAmount += costs8;

        // Full days are paid before the adjustments below, so those adjustments change only the
        // printed day and hour counts, not the money.
        totalReimbursementAmount += (fullDays * costs24);
        // For display, a 24-hour edge day becomes a full day. If the remaining edge hours add up
        // to 24 or more, they merge into one more day. For example, 10 h + 16 h with 2 full days
        // prints "2 h" and 3 days.
        if (hoursFirstDay == 24.0) {
            fullDays += 1.0;
            hoursFirstDay = 0;
        }
        if (hoursLastDay == 24.0) {
            fullDays += 1;
            hoursLastDay = 0;
        }
        if (hoursFirstDay + hoursLastDay >= 24.0) {
            fullDays += 1;
            hoursFirstDay = (hoursFirstDay + hoursLastDay) - 24.0;
            hoursLastDay = 0;
        }
        String tage = m_application.getCaption( "System", "DAYS" );
        // The singular caption is used only when the adjusted count is exactly 1.0.
        if( fullDays == 1.0 ) {
            tage = m_application.getCaption( "System", "DAY" );
        }
        // The first-day and last-day hours are printed as one combined figure.
        travelHourDays = (new Value (hoursFirstDay + hoursLastDay)).stringValue() + " h";
        travelFullDays = (new Value( fullDays )).stringValue()  + " " + tage;

         
        
        // The advance is only printed in the Vorschuss field with two decimals; it enters none of
        // the totals or the payout.
        if( m_document.hasValue( "Advance" ) && !m_document.getValue( "Advance" ).isNull() ) {
          amountAdvance = m_document.doubleValue("Advance");
        }
        travelAdvance = StringUtils.printPrecision( amountAdvance, 2 );

        // These row fields are reused by every row kind below. A single space marks an empty cell.
        String positionNumber = " ";
        String positionDate = " ";
        String positionCostUnit = " ";
        String positionAmount = " ";
        String positionVATamount = " ";
        String positionTotal = " ";

        // amountTotal collects gross values and feeds Summe and the payout; totalAmount collects
        // net values and feeds SummeOhneMwSt. Both start from the daily allowance.
        double amountTotal = 0;
        double totalAmount = 0;
        
        amountTotal += totalReimbursementAmount;
        totalAmount += totalReimbursementAmount;

        // Gross card payments go into eMoneyAmount and creditCardAmount, which later produce the
        // negative card rows; the ...AmountAmount pair collects the net amounts.
        double eMoneyAmount = 0;
        double creditCardAmount = 0;
        double eMoneyAmountAmount = 0;
        double creditCardAmountAmount = 0;

        ValueList receipts = travel.getReceipts();
        // A receipt that cannot be loaded is reported and gets no row; the loop continues with the
        // next one.
        for( int i=0; i< receipts.size(); i++ ) {
          Value key = new Value (receipts.get(i).documentLinkValue());
          DocumentLink documentReceipts = key.documentLinkValue();
          Document cDocument = null;          
          try {
              cDocument = m_application.getDocument ( documentReceipts );
          } catch (DatastoreException ex) {
              m_application.handleException(ex);
          } catch (AccessException ex) {
              m_application.handleException(ex);
          }
          if (cDocument != null) {                          
            // The row label is the Receipt caption followed by the receipt's own number.
            positionNumber = m_application.getCaption( "Document", "Receipt" ) + " " + cDocument.stringValue( "Receipt" );
            // The cells are reset for each receipt so that values from the previous receipt cannot
            // carry over.
            positionDate = " ";
            positionCostUnit = " ";
            positionAmount = " ";
            positionTotal = " ";
            if ( !cDocument.getValue("Date").isNull() ) {
              positionDate = cDocument.stringValue( "Date" );
            }
            if ( !cDocument.getValue("Cost").isNull() ) {
              try {
                // A missing cost link is only logged, and the cost column stays empty.
                positionCostUnit = Links.getFirstKey( m_application, cDocument.documentLinkValue( "Cost" ) );
              }
              catch (DataNotFoundException ex) {
                m_application.log( ex );
              }
            }
            if( !cDocument.getValue( "Amount" ).isNull() ) {
              positionAmount = StringUtils.printPrecision( cDocument.doubleValue( "Amount" ), 2 );
            }
            // The VAT rate comes from Receipt and is printed with one decimal and a percent sign.
            VATamount = Receipt.getVatAmount( cDocument );
            positionVATamount = StringUtils.printPrecision( VATamount, 1 ) + "%";
            // The gross amount is added to the gross total. The payment method must match "ECCard"
            // or "Creditcard" exactly (case matters) to count as a card payment; other methods are
            // not tracked.
            if( !cDocument.getValue( "AmountTotal" ).isNull() ) {
              double amount = cDocument.doubleValue( "AmountTotal" );
              positionTotal = StringUtils.printPrecision( amount, 2 );
              amountTotal += amount;
              if( cDocument.hasValue( "PaymentMethod" ) && !cDocument.getValue( "PaymentMethod" ).isNull() ) {
                String paymentMethod = cDocument.stringValue( "PaymentMethod" );
                if( paymentMethod.equals( "ECCard" ) ) {
                  eMoneyAmount += amount;     
                }
                else if( paymentMethod.equals( "Creditcard" ) ){
                  creditCardAmount += amount;  
                }
              }                                                                                       
            }
            // The net amount feeds the net total the same way; a receipt without Amount adds
            // nothing to it.
            if( !cDocument.getValue( "Amount" ).isNull() ) {
              double amount = cDocument.doubleValue( "Amount" );
              totalAmount += amount;
              if( cDocument.hasValue( "PaymentMethod" ) && !cDocument.getValue( "PaymentMethod" ).isNull() ) {
                String paymentMethod = cDocument.stringValue( "PaymentMethod" );
                if( paymentMethod.equals( "ECCard" ) ) {
                  eMoneyAmountAmount += amount;     
                }
                else if( paymentMethod.equals( "Creditcard" ) ){
                  creditCardAmountAmount += amount;  
                }
              }                                                                                       
            }
            // Every row kind calls these six placeholders of the Positionen block in the same
            // order: number, date, cost type, net, VAT, gross.
            template.replacePosition( "Positionen", "BelegNummer", positionNumber );
            template.replacePosition( "Positionen", "BelegDatum", positionDate );
            template.replacePosition( "Positionen", "BelegKostenart", positionCostUnit );
            template.replacePosition( "Positionen", "BelegNetto", positionAmount );
            template.replacePosition( "Positionen", "BelegUmSt", positionVATamount );
            template.replacePosition( "Positionen", "BelegBrutto", positionTotal );
          }

        }

    
        // The cells are reset before drives. The drive loop never sets the net or VAT cells, so
        // drive rows leave those columns blank.
        positionNumber = " ";
        positionDate = " ";
        positionCostUnit = " ";
        positionAmount = " ";
        positionVATamount = " ";
        positionTotal = " ";
        String positionDistance = " ";

        ValueList driveKeys = new ValueListImpl( m_application );
        driveKeys = travel.getDrives();
        for( int i=0; i< driveKeys.size(); i++ ) {
          Value key = new Value ( driveKeys.get(i).documentLinkValue() );
          DocumentLink cDocumentLink = key.documentLinkValue();
          
          Document cDocument = null;          
          try {
              cDocument = m_application.getDocument ( cDocumentLink );
          } catch (DatastoreException ex) {
              m_application.handleException(ex);
          } catch (AccessException ex) {
              m_application.handleException(ex);
          }
          if (cDocument != null) {         
            // The row label is the Drive caption followed by the drive's own number.
            positionNumber = m_application.getCaption( "Document", "Drive" ) + " " + cDocument.stringValue( "Drive" );
            positionDate = " ";
            positionCostUnit = " ";
            positionTotal = " ";
            if ( !cDocument.getValue("DriveBegin").isNull() ) {
              // The row shows only the date part of DriveBegin.
              positionDate = cDocument.dateValue( "DriveBegin" ).getDateString();
            }
            if ( !cDocument.getValue("Cost").isNull() ) {
              try {
                positionCostUnit = Links.getFirstKey( m_application, cDocument.documentLinkValue( "Cost" ) );
              }
              catch (DataNotFoundException ex) {
                m_application.log( ex );
              }
            }
            // Drives have a single Amount, so it is added to both totals and, for card payments,
            // to both the gross and the net card sums.
            if( !cDocument.getValue( "Amount" ).isNull() ) {
              double amount = cDocument.doubleValue( "Amount" ); 
              positionTotal = StringUtils.printPrecision( amount, 2 );
              amountTotal += amount;
              totalAmount += amount;
              if( cDocument.hasValue( "PaymentMethod" ) && !cDocument.getValue( "PaymentMethod" ).isNull() ) {
                String paymentMethod = cDocument.stringValue( "PaymentMethod" );
                if( paymentMethod.equals( "ECCard" ) ) {
                  eMoneyAmount += amount;     
                  eMoneyAmountAmount += amount;   
                }
                else if( paymentMethod.equals( "Creditcard" ) ){
                  creditCardAmount += amount;  
                  creditCardAmountAmount += amount;
                }
              }                                                                                       
            }
            // The distance is appended to the cost-type cell, for example "KEY (120 km)", or "
            // (120 km)" when no cost link is set.
            if( !cDocument.getValue( "Distance" ).isNull() ) {
              positionDistance = cDocument.getValue( "Distance" ).toString();
              positionCostUnit += " (" + positionDistance + " km)";
            }
            template.replacePosition( "Positionen", "BelegNummer", positionNumber );
            template.replacePosition( "Positionen", "BelegDatum", positionDate );
            template.replacePosition( "Positionen", "BelegKostenart", positionCostUnit );
            template.replacePosition( "Positionen", "BelegNetto", positionAmount );
            template.replacePosition( "Positionen", "BelegUmSt", positionVATamount );
            template.replacePosition( "Positionen", "BelegBrutto", positionTotal );
          }
        }

        // When the overnight flat rate applies, the reimbursement is nights times the rate, for
        // example 3 × 20 = 60, and it is added to both totals.
        if( m_document.booleanValue( "FlatRateOvernightStay" ) ) {
          reimbursement = travelOvernight * travelOvernightReimbursement;
          amountTotal += reimbursement;
          totalAmount += reimbursement;
        }

        // The row is written only for a positive amount, so a missing rate or zero nights adds no
        // row.
        if( reimbursement > 0 ) {
          positionNumber = m_application.getCaption( "Document", "FlatRateOvernightStay" );
          positionDate = " ";
          positionCostUnit = " ";
          positionAmount = " ";
          positionVATamount = " ";
          positionTotal = StringUtils.printPrecision( reimbursement, 2 );
          template.replacePosition( "Positionen", "BelegNummer", positionNumber );
          template.replacePosition( "Positionen", "BelegDatum", positionDate );
          template.replacePosition( "Positionen", "BelegKostenart", positionCostUnit );
          template.replacePosition( "Positionen", "BelegNetto", positionAmount );
          template.replacePosition( "Positionen", "BelegUmSt", positionVATamount );
          template.replacePosition( "Positionen", "BelegBrutto", positionTotal );
        }


        // The daily allowance row comes after receipts, drives and the overnight row. It is
        // written only when a positive allowance was computed.
        if( totalReimbursementAmount > 0 ) {
          positionNumber = m_application.getCaption( "Document", "DailyAllowance" );
          positionDate = " ";
          positionCostUnit = " ";
          positionAmount = " ";
          positionVATamount = " ";
          positionTotal = StringUtils.printPrecision( totalReimbursementAmount, 2 );
          template.replacePosition( "Positionen", "BelegNummer", positionNumber );
          template.replacePosition( "Positionen", "BelegDatum", positionDate );
          template.replacePosition( "Positionen", "BelegKostenart", positionCostUnit );
          template.replacePosition( "Positionen", "BelegNetto", positionAmount );
          template.replacePosition( "Positionen", "BelegUmSt", positionVATamount );
          template.replacePosition( "Positionen", "BelegBrutto", positionTotal );
        }

        
        // The cells are reset before foods. Cost type, net and VAT stay blank for every food row.
        positionNumber = " ";
        positionDate = " ";
        positionCostUnit = " ";
        positionAmount = " ";
        positionVATamount = " ";
        positionTotal = " ";

        ValueList foodKeys = new ValueListImpl( m_application );
        foodKeys = m_document.collectionValue( "Foods" );
        // Foods are read directly from the travel's Foods collection, not through the Travel
        // wrapper.
        for( int i=0; i< foodKeys.size(); i++ ) {
          Value key = new Value (foodKeys.get(i).documentLinkValue());
          DocumentLink cDocumentLink = key.documentLinkValue();
          Document cDocument = null;          
          try {
              cDocument = m_application.getDocument ( cDocumentLink );
          } catch (DatastoreException ex) {
              m_application.handleException(ex);
          } catch (AccessException ex) {
              m_application.handleException(ex);
          }
          if (cDocument != null) {         
            positionNumber = m_application.getCaption( "Document", "Food" ) + " " + cDocument.stringValue( "Food" );
            positionDate = " ";
            positionTotal = " ";
            if ( !cDocument.getValue("Date").isNull() ) {
              positionDate = cDocument.dateValue( "Date" ).getDateString();
            }
            if( !cDocument.getValue( "Amount" ).isNull() ) {
              double amount = cDocument.doubleValue( "Amount" ); 
              // Food amounts are deductions: an Amount of 5.60 is printed as -5.60 and lowers both
              // totals.
              amount = 0 - amount;
              positionTotal = StringUtils.printPrecision( amount, 2 );
              amountTotal += amount;
              totalAmount += amount;
            }
            template.replacePosition( "Positionen", "BelegNummer", positionNumber );
            template.replacePosition( "Positionen", "BelegDatum", positionDate );
            template.replacePosition( "Positionen", "BelegKostenart", positionCostUnit );
            template.replacePosition( "Positionen", "BelegNetto", positionAmount );
            template.replacePosition( "Positionen", "BelegUmSt", positionVATamount );
            template.replacePosition( "Positionen", "BelegBrutto", positionTotal );
          }
        }
        
	// Card payments are printed as negative rows but are not subtracted from either total; they
	// are removed only from the payout figure below.
	if( eMoneyAmount > 0 ) { 
          positionNumber = m_application.getCaption( "Document", "AdvanceEC" );
          positionDate = " ";
          positionCostUnit = " ";
          positionAmount = " ";
          positionVATamount = " ";
          positionTotal = StringUtils.printPrecision( ( 0 - eMoneyAmount ), 2 );
          template.replacePosition( "Positionen", "BelegNummer", positionNumber );
          template.replacePosition( "Positionen", "BelegDatum", positionDate );
          template.replacePosition( "Positionen", "BelegKostenart", positionCostUnit );
          template.replacePosition( "Positionen", "BelegNetto", positionAmount );
          template.replacePosition( "Positionen", "BelegUmSt", positionVATamount );
          template.replacePosition( "Positionen", "BelegBrutto", positionTotal );
        }
          
	if( creditCardAmount > 0 ) {
          positionNumber = m_application.getCaption( "Document", "AdvanceCreditCard" );
          positionDate = " ";
          positionCostUnit = " ";
          positionAmount = " ";
          positionVATamount = " ";
          positionTotal = StringUtils.printPrecision( ( 0 - creditCardAmount ), 2 );
          template.replacePosition( "Positionen", "BelegNummer", positionNumber );
          template.replacePosition( "Positionen", "BelegDatum", positionDate );
          template.replacePosition( "Positionen", "BelegKostenart", positionCostUnit );
          template.replacePosition( "Positionen", "BelegNetto", positionAmount );
          template.replacePosition( "Positionen", "BelegUmSt", positionVATamount );
          template.replacePosition( "Positionen", "BelegBrutto", positionTotal );
        }
        
        // If the gross total is negative, both the printed sum and the printed net sum show 0.
        double total = amountTotal;
        double totalVAT = totalAmount;
        if( total < 0 ) {
          total = 0;
          totalVAT = 0;
        }
        travelSumVAT = StringUtils.printPrecision( totalVAT, 2 );
        travelSum = StringUtils.printPrecision( total, 2 );
        // The payout uses the unclamped gross total minus both card sums. For example, 300 − 100 −
        // 50 prints 150.00.
        travelReimbursement = StringUtils.printPrecision( amountTotal - creditCardAmount - eMoneyAmount, 2 );

        // The header placeholders are filled from the values gathered above; any field that could
        // not be loaded prints as its default.
        template.replace( "Topic", typeAbroad );
        template.replace( "MitarbeiterName", employeeName );
        template.replace( "ProjektNummer", projectName );
        template.replace( "WeiterBerechnung", passedOn);
        template.replace( "KostenStelle", costUnit );

        template.replace( "Anlass", travelReason );
        template.replace( "Route", travelRoute );
        template.replace( "ReiseBeginn", travelBegin );
        template.replace( "ReiseEnde", travelEnd );
        template.replace( "StundenTage", travelHourDays );
        template.replace( "Tage", travelFullDays );

        template.replace( "Vorschuss", travelAdvance );
        template.replace( "Summe", travelSum );
        // SummeOhneMwSt receives the net total built from the receipts' Amount values plus the
        // drives, flat rates and food deductions.
        template.replace( "SummeOhneMwSt", travelSumVAT );
        template.replace( "SummeOhneVorschuss", travelReimbursement );                

        template.replace( "KontoInhaber", accountHolder );
        template.replace( "BankName", bankName );
        template.replace( "BLZ", bankCode );
        template.replace( "KontoNummer", accountNumber );

        // The user comes from the Projectile component. The user's name fills the User field, and
        // the user's Employee value names the output folder.
        Document user = m_application.getComponentOfType( Projectile.class ).getUser();
        String userName = "";
        if( !user.getValue("FirstName").isNull() ) {
          userName = user.stringValue( "FirstName" ) + " ";
        }
        if( !user.getValue("Name").isNull() ) {
          userName = userName + user.stringValue( "Name" );
        }
        template.replace( "User", userName );        
        template.replace( "DatumHeute", new DateTime().getDateString() );
        userName = user.stringValue("Employee");
        // Spaces become underscores before purifyFileName, so the folder name matches the charts
        // path used for download.
        if( userName.indexOf( " " ) > -1 ) {
          userName = userName.replace( ' ', '_' );
        }
        userName = StringUtils.purifyFileName( userName );
        String path = Fullname.fullname(".") + File.separatorChar + "charts" + File.separatorChar + userName;
        // Creates charts/<user> below the working directory, including missing parents; the result
        // is not checked.
        new File( path ).mkdirs();
        
        // The output file name comes from the travel's Travel value, purified for use as a file
        // name.
        String filename = m_document.stringValue( "Travel" );
        filename = StringUtils.purifyFileName( filename );
        String name = "";
        
        name = Fullname.fullname(".") + "/charts/" + userName + "/" + "Reisekostenabrechnung_" + filename +".rtf";
        
        // The download path is resolved by FileServlet. The cast throws a ClassCastException
        // unless the application is a WebBasedApplication.
        String outname = FileServlet.getChartDownloadPath( (WebBasedApplication)m_application , "Reisekostenabrechnung_" + filename +".rtf");

        // Writes the filled template to the local path and the download path.
        template.print( name, outname );        

        // Called explicitly once printing is done; the template is not used again afterwards.
        template.finalize();
        
        // The fileset points at the user's charts folder and lists only the file just written. The
        // view shows it under the TravelExpenses caption with target "_new".
        DownloadableFileset fileset = new DownloadableFileset( "$charts/" + userName, m_application, false );
        fileset.add( "Reisekostenabrechnung_" + filename + ".rtf" );
        FilesetView view = new FilesetView( m_application, m_application.getCaption( "Application", "TravelExpenses" ), fileset, "_new" );
        m_application.show( view );

    }
  
}
