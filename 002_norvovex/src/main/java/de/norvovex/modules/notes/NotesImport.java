/*
 * Synchronises local data with records read from the NotesImport datastore. importWorkingTimes
 * turns import rows of type V into Holyday WorkingTime documents per employee and day, then
 * deletes Holyday bookings that no import row covers any more, using workingTimeExists as the
 * coverage test. importContacts finds or creates a Contact for each import Key and a Customer by
 * company name, copies the fields across, then deletes Notes-keyed contacts whose Key is gone from
 * the import. exportEmployees writes the NotesUser of every employee that has one into a CSV file
 * in that datastore's directory. Each import method loads its import collection once and reuses it
 * for its delete phase, which runs after the create and update loop of the same call.
 */
package de.norvovex.modules.notes;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.CSVDatastore;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.Employee;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

/**
 * Imports working times and contacts from the Notes import datastore.
 */
public class NotesImport {

    /**
     * Customer name used when an import contact has no Customer1 value or only whitespace, so
     * every imported contact still gets a linked customer.
     */
    private static final String NO_CUSTOMER = "Privat";

    /**
     * Imports holiday working times from the Notes import datastore and
     * deletes holidays which are no longer in the imported data.
     */
    public static void importWorkingTimes( Application application ) {

        // The import datastore is only read; all created, changed and deleted documents go through
        // the application's own queries.
        Datastore ds = application.getDatastore( "NotesImport" );

        Query q = new Query();
        q.setDocumentType( "WorkingTimeImport" );
        // Loaded once, filtered only by document type; the same collection feeds the row loop and
        // later the delete phase, so rows skipped by the loop still count as coverage when
        // deciding what to delete.
        CollectionDocument allWorkingTimes = ds.query( q );

        for ( int i = 0; i < allWorkingTimes.getDocumentCount(); i++ ) {
            Document notesWorkingTime = allWorkingTimes.getDocument( i );
            String presence = notesWorkingTime.stringValue( "Type" );
            // Rows without a Type are skipped entirely; only type V is mapped (to Holyday), and
            // every other type moves on to the next row before any query runs.
            if ( presence != null ) {
                if ( presence.equals( "V" ) ) { // Urlaub
                    presence = "Holyday";
                } else {
                    // Other presence types are not imported
                    continue;
                }

                Document employee = null;

                { // Find employee
                    Query employeeQ = new Query();
                    // Like the other application queries in this class, it runs with access
                    // control switched off and the SQL_LoadAll property set.
                    employeeQ.setAccessControl( false );
                    employeeQ.setSpecialProperty(
                        "SQL_LoadAll",
                        new Value( true ) );
                    employeeQ.setDocumentType( "Employee" );
                    employeeQ.add(
                        Query.exp(
                            "NotesUser",
                            "=",
                            notesWorkingTime.getValue( "NotesUser" ) ) );

                    CollectionDocument employees =
                        application.performQuery( employeeQ );
                    // Employees are matched by NotesUser; with several matches the first is used,
                    // and with none the row is skipped without a message.
                    if ( employees.getDocumentCount() != 0 ) {
                        employee = employees.getDocument( 0 );
                    } else {

                        continue;
                    }
                }

                DateTime lastBookingDate = null;
                {
                    // DateEntryHoliday marks the last day already booked for this employee; when
                    // it is missing or null, every day of the range is a candidate.
                    if (
                        employee.hasValue( "DateEntryHoliday" )
                        && (employee.dateTimeValue( "DateEntryHoliday" ) != null ) ) {
                        lastBookingDate =
                            employee.dateTimeValue( "DateEntryHoliday" );
                    }
                }

                DateTime begin;
                {
                    String beginString =
                        notesWorkingTime.stringValue( "DateBegin" );
                    // DateBegin may carry a time after a space; only the text before the first
                    // space is parsed, so '<day> <time>' becomes '<day>'. DateEnd and
                    // workingTimeExists use the same trimming.
                    if ( beginString.indexOf( " " ) != -1 ) {
                        beginString =
                            beginString.substring( 0, beginString.indexOf( " " ) );
                    }
                    begin = new Value( beginString ).dateValue();
                }
                DateTime end;
                {
                    String endString =
                        notesWorkingTime.stringValue( "DateEnd" );
                    if ( endString.indexOf( " " ) != -1 ) {
                        endString =
                            endString.substring( 0, endString.indexOf( " " ) );
                    }
                    end = new Value( endString ).dateValue();
                }

                { // Load all timebookings for this employee and presence in the given range

                    // Loads every existing booking of this employee and presence between begin and
                    // end once, so the day loop checks for duplicates in memory instead of
                    // querying per day.
                    Query workingTimeQ = new Query();
                    workingTimeQ.setAccessControl( false );
                    workingTimeQ.setSpecialProperty(
                        "SQL_LoadAll",
                        new Value( true ) );
                    workingTimeQ.setDocumentType( "WorkingTime" );
                    workingTimeQ.add( Query.exp(
                        "Employee",
                        "=",
                        new Value( new DocumentLink( employee ) ) ) );
                    workingTimeQ.add( Query.exp(
                        "Presence",
                        "=",
                        new Value( presence ) ) );
                    // Both date bounds are inclusive, matching the range walked by the day loop
                    // below.
                    workingTimeQ.add( new QueryExpression(
                        false,
                        Query.exp(
                            "Date",
                            ">=",
                            new Value( begin ) ),
                        Query.exp(
                            "Date",
                            "<=",
                            new Value( end ) ) ) );

                    CollectionDocument workingTimes =
                        application.performQuery( workingTimeQ );

                    // Walks day by day from begin to end, both inclusive: a range from Monday to
                    // Wednesday gives three iterations.
                    DateTime actualDay = new DateTime( begin );
                    while ( actualDay.compare( end ) <= 0 ) {

                        // Only days after lastBookingDate are booked: with lastBookingDate on that
                        // Monday, only Tuesday and Wednesday are considered; with it on or after
                        // Wednesday, none are.
                        if (
                            (lastBookingDate == null )
                            || (lastBookingDate.compare( actualDay ) < 0 ) ) {
                            Query dayQuery = new Query();
                            dayQuery.add(
                                Query.exp(
                                    "Date",
                                    "=",
                                    new Value( actualDay ) ) );
                            CollectionDocument workingTimeForDay =
                                workingTimes.filterDocuments( dayQuery );
                            // A day that already has a booking is left untouched, whatever its
                            // duration, so repeated imports do not create duplicates.
                            if ( workingTimeForDay.getDocumentCount() == 0 ) {
                                // The booking length comes from Employee.getWorkingTimeDay for
                                // that day; a day with zero or negative duration gets no booking.
                                double duration =
                                    new Employee( employee ).getWorkingTimeDay(
                                        actualDay );
                                if ( duration > 0 ) {
                                    Document workingTime =
                                        application.createDocument( "WorkingTime" );
                                    workingTime.setValue(
                                        "Employee",
                                        new DocumentLink( employee ) );
                                    workingTime.setValue(
                                        "Date",
                                        actualDay );
                                    workingTime.setValue(
                                        "Presence",
                                        presence );
                                    workingTime.setValue(
                                        "Duration",
                                        duration );
                                    // A failed save is reported, and the loop goes on with the
                                    // next day, so one bad day does not stop the rest of the
                                    // range.
                                    try {
                                        workingTime.save( true );
                                    } catch ( Exception ex ) {
                                        application.handleException( ex );
                                    }
                                }
                            }
                        }

                        // Advancing actualDay in place drives the loop towards end; without it the
                        // while loop would never finish.
                        actualDay.add( Calendar.DATE, 1 );
                    }
                }
            }
        }

        { // Delete unused working times

            // Second phase: after all rows are imported, Holyday bookings that no import row
            // covers any more are deleted.
            Query workingTimeQ = new Query();
            workingTimeQ.setAccessControl( false );
            workingTimeQ.setSpecialProperty(
                "SQL_LoadAll",
                new Value( true ) );
            workingTimeQ.setDocumentType( "WorkingTime" );
            // Joins each booking to its linked Employee, which lets the next conditions refer to
            // Employee.NotesUser and Employee.DateEntryHoliday.
            workingTimeQ.add( Query.exp( "Employee", "->", "Employee" ) );
            workingTimeQ.add( Query.exp( "Presence", "=", new Value( "Holyday" ) ) );
            // Limits deletion to bookings of employees with a NotesUser, using the same not-equal
            // test against a string-typed Value as the NotesKey filter in importContacts.
            workingTimeQ.add( Query.exp(
                "Employee.NotesUser",
                "!=",
                new Value( Value.TYPE_STRING ) ) );
            // Bookings on or before the employee's DateEntryHoliday are never deleted, just as the
            // import loop never creates bookings for those days.
            workingTimeQ.add( Query.exp(
                "Date",
                ">",
                "Employee.DateEntryHoliday" ) );

            CollectionDocument workingTimes =
                application.performQuery( workingTimeQ );
            for ( int i = 0; i < workingTimes.getDocumentCount(); i++ ) {
                Document workingTime = workingTimes.getDocument( i );
                // A booking is kept when an import row for the same NotesUser and type covers its
                // date; otherwise it is deleted, and a failed delete is reported without stopping
                // the loop.
                if ( !workingTimeExists( workingTime, allWorkingTimes ) ) {
                    try {
                        workingTime.delete( true, true, null );
                    } catch ( Exception ex ) {
                        application.handleException( ex );
                    }
                }
            }
        }
    }

    /**
     * Returns true, if for the given working time, there is one in a
     * collection of notes working times (according to notes user, type and date).
     */
    private static boolean workingTimeExists(
        Document workingTime,
        CollectionDocument notesWorkingTimes ) {

        // Find out, which notes working times we are looking for.
        Query q = new Query();
        // Filters the already loaded import rows in memory by the booking's NotesUser value.
        q.add( Query.exp(
            "NotesUser",
            "=",
            workingTime.getValue( "NotesUser" ) ) );
        // Maps the presence back to the import type: Holyday becomes V, and any other presence
        // becomes T.
        if ( workingTime.stringValue( "Presence" ).equals( "Holyday" ) ) {
            q.add( Query.exp( "Type", "=", new Value( "V" ) ) );
        } else {
            q.add( Query.exp( "Type", "=", new Value( "T" ) ) );
        }
        CollectionDocument relevant = notesWorkingTimes.filterDocuments( q );

        // Check all found working times for date match
        for ( int i = 0; i < relevant.getDocumentCount(); i++ ) {

            Document notesWorkingTime = relevant.getDocument( i );

            DateTime begin;
            {
                String beginString =
                    notesWorkingTime.stringValue( "DateBegin" );
                if ( beginString.indexOf( " " ) != -1 ) {
                    beginString =
                        beginString.substring( 0, beginString.indexOf( " " ) );
                }
                begin = new Value( beginString ).dateValue();
            }
            DateTime end;
            {
                String endString =
                    notesWorkingTime.stringValue( "DateEnd" );
                if ( endString.indexOf( " " ) != -1 ) {
                    endString =
                        endString.substring( 0, endString.indexOf( " " ) );
                }
                end = new Value( endString ).dateValue();
            }

            // Coverage is inclusive at both ends: a row from Monday to Wednesday covers a booking
            // dated Monday, Tuesday or Wednesday, but not Thursday.
            if ( begin.compare( workingTime.dateValue( "Date" ) ) <= 0 ) {
                if ( end.compare( workingTime.dateValue( "Date" ) ) >= 0 ) {
                    return true;
                }
            }
        }

        // Also reached when no row passes the filter at all, so the caller deletes a booking whose
        // user has no matching import rows.
        return false;
    }

    /**
     * Imports contacts from the Notes import datastore.
     */
    public static void importContacts(
        Application application ) {
        Datastore ds = application.getDatastore( "NotesImport" );

        Query q = new Query();
        q.setDocumentType( "ContactImport" );
        // All import contacts are loaded once and reused by the delete phase below.
        CollectionDocument allContacts = ds.query( q );

        for ( int i = 0; i < allContacts.getDocumentCount(); i++ ) {
            Document notesContact = allContacts.getDocument( i );

            Document contact = null;

            {
                // Find or create corresponding document.
                Query contactQ = new Query();
                // Contacts are matched by a NotesKey equal to the import row's Key; with several
                // matches the first is updated.
                contactQ.setAccessControl( false );
                contactQ.setSpecialProperty(
                    "SQL_LoadAll",
                    new Value( true ) );
                contactQ.setDocumentType( "Contact" );
                contactQ.add( Query.exp(
                    "NotesKey",
                    "=",
                    notesContact.getValue( "Key" ) ) );

                CollectionDocument contacts =
                    application.performQuery( contactQ );
                if ( contacts.getDocumentCount() == 0 ) {
                    contact = application.createDocument( "Contact" );
                    // A new Contact gets the import Key as its NotesKey, so later runs find it
                    // again and the delete phase keeps it.
                    contact.setValue( "NotesKey", notesContact.getValue( "Key" ) );
                } else {
                    contact = contacts.getDocument( 0 );
                }
            }

            // Set customer
            {
                // A null or whitespace-only company name falls back to NO_CUSTOMER, so all such
                // contacts share one customer document.
                String customerName = notesContact.stringValue( "Customer1" );
                if ( customerName == null ) {
                    customerName = NO_CUSTOMER; // Privat
                } else {
                    if ( customerName.trim().length() == 0 ) {
                        customerName = NO_CUSTOMER; // Privat
                    }
                }

                Query customerQ = new Query();
                customerQ.setAccessControl( false );
                customerQ.setSpecialProperty(
                    "SQL_LoadAll",
                    new Value( true ) );
                customerQ.setDocumentType( "Customer" );
                // Customers are matched by exact Customer1 name, so contacts of one company share
                // a Customer, and since its fields are overwritten per contact, the last processed
                // contact's company data wins.
                customerQ.add(
                    Query.exp(
                        "Customer1",
                        "=",
                        new Value( customerName ) ) );

                CollectionDocument customers =
                    application.performQuery( customerQ );
                Document customer = null;
                if ( customers.getDocumentCount() == 0 ) {
                    customer =
                        application.createDocument( "Customer" );
                    customer.setValue( "Customer1", customerName );
                } else {
                    customer = customers.getDocument( 0 );
                }
                // Copies the company address and communication fields; import field names such as
                // Adress and EMail differ from the local ones.
                customer.setValue( "Address", notesContact.getValue( "Adress" ) );
                customer.setValue( "PostalCode", notesContact.getValue( "PostalCode" ) );
                customer.setValue( "City", notesContact.getValue( "City" ) );
                customer.setValue( "Country", notesContact.getValue( "Country" ) );
                customer.setValue( "PhoneNumber", notesContact.getValue( "Phone" ) );
                customer.setValue( "FaxNumber", notesContact.getValue( "Fax" ) );
                customer.setValue( "Email", notesContact.getValue( "EMail" ) );
                customer.setValue( "WWW", notesContact.getValue( "WWW" ) );
                customer.setValue( "Category", notesContact.getValue( "Category" ) );
                // The customer is saved before the contact links to it.
                try {
                    customer.save( true );
                } catch ( Exception ex ) {
                    application.handleException( ex );
                    // If the customer save fails, the contact is skipped for this run and is
                    // neither updated nor created.
                    continue;
                }

                contact.setValue( "Customer", new DocumentLink( customer ) );
            }

            // Personal fields come from the Priv columns of the import row, while the company
            // columns went to the customer above.
            contact.setValue( "Title", notesContact.getValue( "Title" ) );
            contact.setValue( "ContactFirstName", notesContact.getValue( "FirstName" ) );
            contact.setValue( "ContactName", notesContact.getValue( "Name" ) );
            contact.setValue( "Function", notesContact.getValue( "Function" ) );
            contact.setValue( "PhoneNumber", notesContact.getValue( "PhonePriv" ) );
            contact.setValue( "Handy", notesContact.getValue( "Handy" ) );
            contact.setValue( "FaxNumber", notesContact.getValue( "FaxPriv" ) );
            contact.setValue( "Email", notesContact.getValue( "EMailPriv" ) );
            contact.setValue( "Address", notesContact.getValue( "AdressPriv" ) );
            contact.setValue( "PostalCode", notesContact.getValue( "PostalCodePriv" ) );
            contact.setValue( "City", notesContact.getValue( "CityPriv" ) );
            contact.setValue( "Country", notesContact.getValue( "CountryPriv" ) );
            contact.setValue( "Note", notesContact.getValue( "Note" ) );

            // A failed contact save is reported, and the loop continues with the next import row.
            try {
                contact.save( true );
            } catch ( Exception ex ) {
                application.handleException( ex );
            }
        }

        { // Delete contacts, which are no longer in the imported data.

            // Delete phase: each contact with a NotesKey that matches no Key in allContacts has
            // left the import and is deleted.
            Query contactQ = new Query();
            contactQ.setDocumentType( "Contact" );
            contactQ.setAccessControl( false );
            contactQ.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            // Only contacts that came from Notes carry a NotesKey.
            contactQ.add( Query.exp( "NotesKey", "!=", new Value( Value.TYPE_STRING ) ) );
            CollectionDocument allProjectileContacts =
                application.performQuery( contactQ );
            for ( int i = 0; i < allProjectileContacts.getDocumentCount(); i++ ) {

                Document contact =
                    allProjectileContacts.getDocument( i );

                Query notesQuery = new Query();
                notesQuery.add(
                    Query.exp(
                        "Key",
                        "=",
                        contact.getValue( "NotesKey" )
                    )
                );

                // Matching runs in memory against the loaded import rows; a failed delete is
                // reported, and the loop continues.
                if ( allContacts.filterDocuments( notesQuery ).getDocumentCount() == 0 ) {
                    try {
                        contact.delete( true, true, null );
                    } catch ( Exception ex ) {
                        application.handleException( ex );
                    }
                }
            }
        }
    }

    /**
     * Exports the NotesUser ids of all employees to a CSV file.
     */
    public static void exportEmployees( Application application ) throws IOException {

        // The export file goes into the NotesImport datastore's directory, so that datastore must
        // be a CSVDatastore, or the cast throws ClassCastException.
        String directory =
            ((CSVDatastore) application.getDatastore( "NotesImport" )).getDatabaseDirectory();

        // Creates missing directories before the file is opened.
        new File( directory ).mkdirs();

        // Opened with append false, so each export replaces the previous NotesEmployees.csv.
        PrintWriter out =
            new PrintWriter( new FileWriter(
            directory + File.separator + "NotesEmployees.csv",
            false ) );

        Query employeeQuery = new Query();
        employeeQuery.setDocumentType( "Employee" );
        employeeQuery.setAccessControl( false );
        employeeQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        CollectionDocument allEmployees = application.performQuery( employeeQuery );
        // Writes one NotesUser per line with no header; employees without a NotesUser are left
        // out.
        for ( int i = 0; i < allEmployees.getDocumentCount(); i++ ) {
            Document employee = allEmployees.getDocument( i );

            if ( employee.stringValue( "NotesUser" ) != null ) {
                out.println( employee.stringValue( "NotesUser" ) );
            }
        }

        // Closing flushes the PrintWriter; without it, buffered lines may never reach the file.
        out.close();
    }

} // class NotesImport
