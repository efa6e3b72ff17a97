/*
 * Writes contact and working-time changes as tilde-separated lines into two append-only files
 * under data/export/notes, and later moves each accumulated file into a caller-named target.
 * appendContactEvents and appendWorkingTimeEvents write one line per call, starting with an event
 * word; appendFile copies a whole file into the target with CRLF line ends and deletes it. The
 * three file methods are static synchronized, so they share the class lock, and no append can land
 * between appendFile's read and its delete. exportContacts and exportWorkingTimes load records
 * with access control off and feed each one through the append methods as an UPDATE.
 */
package de.norvovex.modules.notes;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.pmkernel.WorkingTimeType;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

public class NotesExport
{

  /**
   * Event codes accepted by both append methods; any other value is reported to the server's
   * exception handler and no line is written.
   */
  public final static int UPDATE = 0;
  public final static int INSERT = 1;
  public final static int DELETE = 2;

  /**
   * A tilde or line break inside a contact's or customer's value is written as a blank (see
   * field), so it neither shifts the later fields nor splits the line.
   */
  private static final String delimeter = "~";


  /**
   * The value with each tilde and line break as a blank, so it stays one field of its line.
   */
  private static String field( String value )
  {
    // The CRLF alternative comes first so a Windows line break becomes one blank, not two, e.g.
    // "a\r\nb~c" becomes "a b c"; null passes through as null.
    return value == null ? null : value.replaceAll( "\r\n|[~\r\n]", " " );
  }


  /**
   * Appends one line for a contact and its customer to ex_pro_dom_contact.csv. For DELETE the line
   * is delete~Number; otherwise it holds the contact's fields followed by the customer's name and
   * address fields, each null value written as a single blank so the column count stays fixed.
   * customer is only read for non-delete events.
   */
  public synchronized static void appendContactEvents( int event, Document contact, Document customer )
      throws Exception
  {

    // The directory lies under Fullname.fullname("."), and mkdirs creates it on first use; the
    // writer opens in append mode, so earlier lines are kept until appendFile moves them.
    String directory = Fullname.fullname( "." ) + File.separator + "data" +
        File.separator + "export" + File.separator + "notes";

    new File( directory ).mkdirs();

    PrintWriter out = new PrintWriter
        ( new FileWriter
              ( directory + File.separator + "ex_pro_dom_contact.csv", true ) );

    // INSERT writes the same update word as UPDATE in this file, whereas the working-time file
    // writes insert.
    if( event == UPDATE ) {
      out.print( "update" );
      out.print( delimeter );
    }
    else if( event == INSERT ) {
      out.print( "update" );
      out.print( delimeter );
    }
    else if( event == DELETE ) {
      out.print( "delete" );
      out.print( delimeter );
    }
    else {
      // The writer is closed before the unknown event is reported, and nothing has been printed
      // yet, so no partial line is added.
      out.close();
      Server.getServer().handleException( new ApplicationException( new LocalizedString( "Error",
                                                                                        "Undefined export event: '$0'",
                                                                                        new Value( event ).stringValue() ) ) );
      return;
    }

    try {

      if( event == DELETE ) {

        // only the contact number is written for deletions
        out.print( field( contact.stringValue( "Number" ) ) );
        out.println( "" );

      }
      else {

        // Number and Category have no blank fallback; if either is null, PrintWriter writes the
        // text null.
        out.print( field( contact.stringValue( "Number" ) ) );
        out.print( delimeter );

        // the category is taken from the customer
        out.print( field( customer.stringValue( "Category" ) ) );
        out.print( delimeter );

        if( contact.stringValue( "ContactFirstName" ) != null )
          out.print( field( contact.stringValue( "ContactFirstName" ) ) );
        else
          out.print( " " );

        out.print( delimeter );


        if( contact.stringValue( "ContactName" ) != null )
          out.print( field( contact.stringValue( "ContactName" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( contact.stringValue( "Gender" ) != null )
          out.print( field( contact.stringValue( "Gender" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( contact.stringValue( "Function" ) != null )
          out.print( field( contact.stringValue( "Function" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( contact.stringValue( "PhoneNumber" ) != null )
          out.print( field( contact.stringValue( "PhoneNumber" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( contact.stringValue( "Handy" ) != null )
          out.print( field( contact.stringValue( "Handy" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( contact.stringValue( "FaxNumber" ) != null )
          out.print( field( contact.stringValue( "FaxNumber" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( contact.stringValue( "Email" ) != null )
          out.print( field( contact.stringValue( "Email" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( contact.stringValue( "Address" ) != null )
          out.print( field( contact.stringValue( "Address" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( contact.stringValue( "PostalCode" ) != null )
          out.print( field( contact.stringValue( "PostalCode" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( contact.stringValue( "City" ) != null )
          out.print( field( contact.stringValue( "City" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( contact.stringValue( "Country" ) != null )
          out.print( field( contact.stringValue( "Country" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( contact.stringValue( "Note" ) != null )
          out.print( field( contact.stringValue( "Note" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        // The three customer name parts are joined with single blanks and have no placeholder,
        // e.g. Customer1 A and Customer3 C give A C, and all three null leave the field empty
        // between two tildes.
        if( customer.stringValue( "Customer1" ) != null ) {
          out.print( field( customer.stringValue( "Customer1" ) ) );
          if( customer.stringValue( "Customer2" ) != null || customer.stringValue( "Customer3" ) != null )
            out.print( " " );
        }

        if( customer.stringValue( "Customer2" ) != null ) {
          out.print( field( customer.stringValue( "Customer2" ) ) );
          if( customer.stringValue( "Customer3" ) != null )
            out.print( " " );
        }

        if( customer.stringValue( "Customer3" ) != null )
          out.print( field( customer.stringValue( "Customer3" ) ) );

        out.print( delimeter );


        if( customer.stringValue( "Address" ) != null )
          out.print( field( customer.stringValue( "Address" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( customer.stringValue( "PostalCode" ) != null )
          out.print( field( customer.stringValue( "PostalCode" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( customer.stringValue( "City" ) != null )
          out.print( field( customer.stringValue( "City" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( customer.stringValue( "Country" ) != null )
          out.print( field( customer.stringValue( "Country" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( customer.stringValue( "PhoneNumber" ) != null )
          out.print( field( customer.stringValue( "PhoneNumber" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( customer.stringValue( "FaxNumber" ) != null )
          out.print( field( customer.stringValue( "FaxNumber" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( customer.stringValue( "Email" ) != null )
          out.print( field( customer.stringValue( "Email" ) ) );
        else
          out.print( " " );

        out.print( delimeter );

        if( customer.stringValue( "WWW" ) != null )
          out.print( field( customer.stringValue( "WWW" ) ) );
        else
          out.print( " " );

        out.println( "" );
      }
    } catch( Exception ex ) {
      // The writer is closed before the exception is rethrown, so the file handle is released;
      // fields printed before the failure are flushed into the file by the close.
      out.close();
      throw ex;
    }

    out.close();

  }


  /**
   * Appends one line for a working time to ex_pro_dom_time.csv; entries whose Presence is PRESENT
   * or PRESENT_PLANNED return before the file is opened, so they never create the directory or
   * file.
   */
  public synchronized static void appendWorkingTimeEvents( int event, String notesUser,
                                                           Document workingTime, Application application )
      throws Exception
  {

    if( workingTime.stringValue( "Presence" ).equals
        ( WorkingTimeType.PRESENT.toString() ) ) return;

    if( workingTime.stringValue( "Presence" ).equals
        ( WorkingTimeType.PRESENT_PLANNED.toString() ) ) return;

    // write the file

    String directory = Fullname.fullname( "." ) + File.separator + "data" + File.separator + "export" + File.separator +
        "notes";

    new File( directory ).mkdirs();

    PrintWriter out = new PrintWriter( new FileWriter( directory + File.separator + "ex_pro_dom_time.csv", true ) );

    if( event == UPDATE ) {
      out.print( "update" );
      out.print( delimeter );
    }
    else if( event == INSERT ) {
      out.print( "insert" );
      out.print( delimeter );
    }
    else if( event == DELETE ) {
      out.print( "delete" );
      out.print( delimeter );
    }
    else {
      out.close();
      Server.getServer().handleException( new ApplicationException( new LocalizedString( "Error",
                                                                                        "Undefined export event: '$0'",
                                                                                        new Value( event ).stringValue() ) ) );
      return;
    }

    try {

      // The key joins Presence, the date string and notesUser with hyphens, e.g. Presence P on
      // date D for user U gives P-D-U; delete lines carry the same key, so an update and a delete
      // of one entry share it.
      String key = workingTime.stringValue( "Presence" ) + "-" + workingTime.dateTimeValue( "Date" ).getDateString()
          + "-" + notesUser;

      if( event == DELETE ) {

        out.print( key );
        out.print( delimeter );
        out.print( notesUser );
        out.println( "" );

      }
      else {

        out.print( key );
        out.print( delimeter );
        out.print( notesUser );
        out.print( delimeter );
        out.print( workingTime.dateTimeValue( "Date" ).getDateString() );
        out.print( delimeter );
        // The last field is the display caption of the Presence value, while the key uses the raw
        // stored value.
        out.print( application.getCaption( "Value.Presence",
                                           workingTime.stringValue( "Presence" ) ) );

        out.println( "" );

      }

    } catch( Exception ex ) {
      out.close();
      throw ex;
    }

    out.close();

  }


  /**
   * Moves the contact file when contacts is true, else the working-time file, onto the end of
   * targetFileName; if the source file does not exist, nothing happens and the target is not
   * created.
   */
  public synchronized static void appendFile( boolean contacts, String targetFileName )
      throws Exception
  {

    String directory = Fullname.fullname( "." ) + File.separator + "data" +
        File.separator + "export" + File.separator + "notes";

    File f = null;

    if( contacts ) {
      f = new File( directory + File.separator + "ex_pro_dom_contact.csv" );
    }
    else {
      f = new File( directory + File.separator + "ex_pro_dom_time.csv" );
    }

    if( f.exists() ) {

      // read the whole file
      StringBuffer data = FileUtils.readFile( f.getPath() );

      // open the target file
      PrintWriter out = new PrintWriter
          ( new FileWriter( targetFileName, true ) );

      // .. and write the whole file in one step
      // PrintWriter does not throw IOExceptions,
      // so we don't check for an error condition here

      // line breaks are converted to CRLF
      out.print( StringUtils.change( "\n", "\r\n", data.toString() ) );
      // The target is closed before the source is deleted, so the copied text is flushed first.
      out.close();

      // delete the exported file
      f.delete();

    }

  }


  /**
   * Writes every contact as an update event, looked up with access control off. A contact whose
   * customer is not found is skipped.
   */
  public static void exportContacts( Application application )
      throws Exception
  {

    // get all contacts
    Query contactQuery = new Query();
    contactQuery.setDocumentType( "Contact" );
    contactQuery.setAccessControl( false );
    contactQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    CollectionDocument allContacts = application.performQuery( contactQuery );

    // get all customers
    Query customerQuery = new Query();
    customerQuery.setDocumentType( "Customer" );
    customerQuery.setAccessControl( false );
    customerQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    CollectionDocument allCustomer = application.performQuery( customerQuery );

    // create a table for giving access between contact and customer
    Hashtable customerTable = new Hashtable();
    // Customers are indexed by their DocumentLink, so each contact's Customer link finds its
    // customer without another query; the Hashtable lookup depends on DocumentLink equality and
    // hashing.
    for( int i = 0; i < allCustomer.getDocumentCount(); i++ ) {
      Document customer = allCustomer.getDocument( i );
      DocumentLink customerLink = allCustomer.getDocumentLink( i );
      customerTable.put( customerLink, customer );
    }

    // append all events to the file
    for( int i = 0; i < allContacts.getDocumentCount(); i++ ) {

      Document contact = allContacts.getDocument( i );
      DocumentLink customerLink = contact.documentLinkValue( "Customer" );
      // A contact without a Customer link is skipped the same way as one whose customer is not in
      // the table.
      Document customer = customerLink != null ? ( Document ) customerTable.get( customerLink ) : null;
      if( customer == null )
        continue;

      // Each call opens, appends to and closes the contact file under the class lock; the file
      // only grows, so running the export twice writes every contact twice unless appendFile has
      // moved the file in between.
      NotesExport.appendContactEvents( NotesExport.UPDATE, contact, customer );

    }

  }


  /**
   * Writes every working time of each employee that has a NotesUser as an UPDATE line, running one
   * WorkingTime query per such employee filtered on its Employee link. Employees without a
   * NotesUser are skipped, and PRESENT and PRESENT_PLANNED entries are dropped inside
   * appendWorkingTimeEvents.
   */
  public static void exportWorkingTimes( Application application )
      throws Exception
  {

    // get all employees
    Query employeeQuery = new Query();
    employeeQuery.setDocumentType( "Employee" );
    employeeQuery.setAccessControl( false );
    employeeQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    CollectionDocument allEmployees = application.performQuery( employeeQuery );

    // for all employees with a notesUser
    for( int i = 0; i < allEmployees.getDocumentCount(); i++ ) {

      Document employee = allEmployees.getDocument( i );

      if( employee.stringValue( "NotesUser" ) != null ) {

        String notesUser = employee.stringValue( "NotesUser" );

        // get all its working times
        Query workingTimeQuery = new Query();
        workingTimeQuery.setDocumentType( "WorkingTime" );
        workingTimeQuery.setAccessControl( false );
        workingTimeQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        workingTimeQuery.add( new QueryExpression
                                  ( "Employee", ( byte ) 0,
                                    new Value( new DocumentLink( employee ) ) ) );
        CollectionDocument allWorkingTimes = application.performQuery( workingTimeQuery );

        // append all events to the file
        for( int j = 0; j < allWorkingTimes.getDocumentCount(); j++ ) {

          Document workingTime = allWorkingTimes.getDocument( j );

          NotesExport.appendWorkingTimeEvents
              ( NotesExport.UPDATE, notesUser, workingTime, application );

        }

      }

    }

  }

}
