/*
 * Builds a CSV appendix of man-days and amounts for one invoice and appends it to a file under the
 * working directory. exportILV_Data_Appendix reads the invoice, its project and customer, and
 * fixes the reference month from DateEnd or the end of the invoice month. Each invoice line that
 * yields man-days becomes a record keyed by effort key, and lines sharing a key are merged through
 * addData. The sorted map then goes to writeILV_Data_Appendix, which writes a header only when the
 * file is new and then one line per key, produced by toString. A nonzero mode negates every
 * quantity and amount.
 */
package de.norvovex.modules.ilv;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.project.InvoiceHeader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * <p>Description: Generate appendix for performance transfer to CBK</p>
 */
public class ILV_Appendix
{


    //-- Public Constants -------------------------------------------------------------------------------------------

    public static final String SEP = "\";\"";




    //-- Private Members --------------------------------------------------------------------------------------------

    private String projectCostCenter;
    private String projectNumber;
    private String projectName;

    private String refMonth;

    private String orderNumber;
    private String ilvCostCenter;
    private String contact;
    private String effortKey;

    /**
     * Quantity is the summed man-days of every merged line and amount the summed AmountExternal;
     * both only grow through addData after construction.
     */
    private double quantity;
    private double amount;




    //-- Constructors -----------------------------------------------------------------------------------------------

    public ILV_Appendix( String projectCostCenter, String projectNumber, String projectName,
                         String refMonth,
                         String orderNumber, String ilvCostCenter, String contact, String effortKey,
                         double quantity, double amount )
    {
      this.projectCostCenter = projectCostCenter;
      this.projectNumber = projectNumber;
      this.projectName = projectName;
      this.refMonth = refMonth;
      this.orderNumber = orderNumber;
      this.ilvCostCenter = ilvCostCenter;
      this.contact = contact;
      this.effortKey = effortKey;
      this.quantity = quantity;
      this.amount = amount;
    }




    //-- Public Methods ---------------------------------------------------------------------------------------------

    public static void exportILV_Data_Appendix( Document invoice,
                                                byte mode )
    {
      // A null invoice ends the export before any file or directory is touched.
      if( invoice == null )
        return;

      Application application = invoice.getApplication();

      DateTime thisEnd = null;

      InvoiceHeader invUtil = new InvoiceHeader( invoice );
      Document project      = invUtil.getProjectDocument();
      Document customer     = invUtil.getCustomer();

      DateTime invoiceDate = invoice.dateValue( "InvoiceDate" );

      // Missing invoice date, project or customer also ends the export silently; the customer is
      // only checked here and not read later.
      if( ( invoiceDate == null ) || ( project == null ) || ( customer == null ) )
        return;

      // A TreeMap keeps one record per effort key and hands the keys to the writer in ascending
      // string order.
      SortedMap<String, ILV_Appendix> records = new TreeMap<String, ILV_Appendix>();

      if ( !invoice.getValue( "DateEnd" ).isNull() )
      {
        thisEnd = invoice.dateValue( "DateEnd" );
      }
      else
      {
        // last day of the invoice month
        thisEnd = new DateTime( ( invoiceDate ) );
        // Moving to day 1 before adding a month keeps the roll from skipping a month. For example,
        // the 15th of a 30-day month becomes the 1st, then the 1st of the next month, then the
        // 30th.
        thisEnd.set( Calendar.DAY_OF_MONTH, 1 );
        thisEnd.add( Calendar.MONTH, 1 );
        thisEnd.add( Calendar.DAY_OF_MONTH, -1 );
      }

      String year  = "" + thisEnd.get( Calendar.YEAR );
      // Calendar.MONTH counts from zero, so one is added to get the calendar month.
      int monthNumber     = thisEnd.get( Calendar.MONTH ) + 1;

      String month = "";

      // Months below ten get a leading zero, so month 3 yields "03" and the reference month reads
      // like year-03.
      if ( monthNumber < 10 )
      {
        month += ( "0" + monthNumber );
      }
      else
      {
        month = "" + monthNumber;
      }

      DateTime today = application.getLocalTime().now();
      today.setMidnight( false );

      CollectionDocument invoiceLines = invUtil.getLines();

      for( int lineIndex = 0; lineIndex < invoiceLines.getDocumentCount(); lineIndex++ )
      {
        Document invoiceLine = invoiceLines.getDocument( lineIndex );

        // Lines for which getManDays returns null are skipped entirely and add neither quantity
        // nor amount.
        Double manDays = ILVUtils.getManDays( invoiceLine, today, project );

        if ( manDays != null )
        {
          // In any nonzero mode the sign flips, so 2.5 man-days become -2.5; the amount is flipped
          // the same way further down.
          if ( mode != 0 )
          {
            manDays = new Double( manDays.doubleValue() * -1.0 );
          }

          // The project fields are read again for every line but are the same for every record;
          // only effort key, quantity and amount differ between lines.
          String projectCostCenter = "";

          if ( !project.getValue( "CostCenter" ).isNull() )
          {
            projectCostCenter = project.stringValue( "CostCenter" );
          }

          String projectNumber = project.stringValue( "Number" );

          String projectName = project.stringValue( "Description" );
          // Slashes become hyphens and semicolons become spaces, so the name cannot add a
          // separator to the CSV line.
          projectName = StringUtils.replace( projectName, "/", "-" );
          projectName = StringUtils.replace( projectName, ";", " " );

          String refMonth = year + "-" + month;

          // A missing order number is written as a single space, while missing cost centres stay
          // empty.
          String orderNumber = " ";

          if ( !project.getValue( "OrderNumber" ).isNull() )
          {
            orderNumber = project.stringValue( "OrderNumber" );
          }

          String ilvCostCenter = "";

          // Only this field is checked with hasValue before its null test.
          if ( project.hasValue( "CostCenterCustomer" ) && !project.getValue ( "CostCenterCustomer" ).isNull() )
          {
            ilvCostCenter = project.stringValue( "CostCenterCustomer" );
          }

          String contact = "";

          if ( !project.getValue( "Contact" ).isNull() )
          {
            try
            {
              // The contact reads as name, first name / department, with a single space standing
              // in for each missing part.
              Document contactDoc = project.followLink( "Contact", false );

              if ( contactDoc != null )
              {
                String name      	 = " ";
                String firstName 	 = " ";
                String dept      	 = " ";

                if ( !contactDoc.getValue( "ContactName" ).isNull() )
                {
                  name = contactDoc.stringValue( "ContactName" );
                }
                if ( !contactDoc.getValue( "ContactFirstName" ).isNull() )
                {
                  firstName = contactDoc.stringValue( "ContactFirstName" );
                }

                if ( !contactDoc.getValue( "Department" ).isNull() )
                {
                  dept = contactDoc.stringValue( "Department" );
                }

                contact = name + ", " + firstName + " / " + dept;
              }
            }
            catch ( DatastoreException ex )
            {
              // A datastore error is logged and an access error is ignored; either way the contact
              // column stays empty.
              application.log( ex );
            }
            catch ( AccessException ex1 )
            {
            }
          }

          String effortKey = ILVUtils.getEffortKey( invoiceLine );

          double quantity = manDays.doubleValue();

          double amount = invoiceLine.doubleValue( "AmountExternal" );

          if ( mode != 0 )
          {
            amount *= -1.0;
          }


          ILV_Appendix record = new ILV_Appendix(
                  projectCostCenter, projectNumber, projectName, refMonth, orderNumber,
                  ilvCostCenter, contact, effortKey, quantity, amount );

          // The first record for a key keeps its descriptive fields; later lines with that key
          // only add their quantity and amount.
          if ( !records.containsKey( effortKey ) )
          {
            records.put( effortKey, record );
          }
          else
          {
            ILV_Appendix temp = records.get( effortKey );
            temp.addData( quantity, amount );
          }
        }
      }

      writeILV_Data_Appendix( application, records );
    }


    public static void writeILV_Data_Appendix( Application application, SortedMap<String, ILV_Appendix> records )
    {
      // The target directory is resolved against Fullname.fullname(".") and created with any
      // missing parents; the mkdirs result is not checked.
      String pathName = Fullname.fullname( "." ) + File.separator + ILVUtils.PATH_NAME;

      try
      {
        new File( pathName ).mkdirs();

        String fileName = pathName + File.separator + ILVUtils.FILE_NAME_APPENDIX;

        boolean transactionExists = false;

        File transaction = new File( fileName );

        // Existence is checked before the writer opens the file, because opening in append mode
        // creates it and the header decision would otherwise always see a file.
        if ( transaction.exists() )
        {
          transactionExists = true;
        }

        // Append mode makes every export add its lines to the same file rather than replace
        // earlier ones.
        PrintWriter csvFile =
                new PrintWriter( new FileWriter( fileName, true ) );

        //Header schreiben

        if ( false == transactionExists )
        {
          // The ten header columns follow the same order as toString, and SEP closes one quoted
          // field and opens the next.
          String header = "\"" + "Kostenstelle" + SEP + "Projektnummer" + SEP + "Projekt" + SEP + "Bezugsmonat"
                  + SEP + "CBK-PNR" + SEP + "Kostenstelle ILV" + SEP + "Ansprechpartner" + SEP
                  + "Leistungsschl\u00fcssel" + SEP + "PT" + SEP + "EUR" + "\"";

          csvFile.println( header );
        }

        for( Iterator<String> iterator = records.keySet(). iterator(); iterator.hasNext(); )
        {
          ILV_Appendix record = records.get( iterator.next() );
          String line = record.toString();
          csvFile.println( line );
        }

        csvFile.close();
      }
      catch( IOException ex )
      {
        application.log( ex );
      }
    }


    /**
     * Adds one more line's values to this record; the inputs carry the sign already set by mode.
     */
    public void addData( double quantity, double amount )
    {
      this.quantity += quantity;
      this.amount += amount;
    }

    @Override
    public String toString()
    {
		// Quantity is formatted by printPrecision with precision 3 and amount with precision 2,
		// and the whole line is wrapped in one pair of outer quotes.
		String result  = "\"" + projectCostCenter + SEP + projectNumber + SEP + projectName + SEP + refMonth + SEP
                                      + orderNumber + SEP + ilvCostCenter + SEP + contact + SEP + effortKey + SEP
                                      + StringUtils.printPrecision( quantity, 3 ) + SEP
                                      + StringUtils.printPrecision( amount, 2 ) + "\"";
		return result;
    }


}
