/*
 * Turns WorkingTime, TimeEntry and Meeting documents into iCalendar files with one event each and
 * mails them. insert, update and delete pass the method and subject from the config to export.
 * export filters by type and config flags, builds the event with createEvent, writes the file into
 * the data directory and hands it to send. send moves the file to "sent" only when the mail log
 * holds no errors, so unsent files remain where getUnsentFiles finds them by extension.
 * resendFiles parses each unsent file again to choose its subject from the stored METHOD. Exports
 * and resends both report into the shared log that showLog displays.
 */
package de.norvovex.modules.absence2ical;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.collab.icalendar.Method;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.base.SimpleMailPart;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

/**
 * Exports absences (WorkingTime documents of the exported presences), time entries and meetings as
 * iCalendar files into the data directory of the config and mails them to the recipient. A file
 * stays in the data directory until its mail went out, then it moves to the subdirectory "sent";
 * the files left are the unsent ones, which resendFiles mails again.
 */
public class Absence2iCalModule extends SimpleModule {

    /**
     * The name under which getInstance looks the module up; it also appears in the ProdId of every
     * calendar.
     */
    public static final String MODULE_NAME = "Absence2iCal";

    /**
     * Kept as the typed config so the absence-specific getters can be called without a cast.
     */
    private final DocumentBasedAbsence2iCalConfig absenceConfig;

    /**
     * What the exports of this module did, shown by showLog.
     */
    private final MemoryLog log = new MemoryLog();


    public Absence2iCalModule( Application application, DocumentBasedAbsence2iCalConfig config ) {
        super( application, config );
        this.absenceConfig = config;
    }


    /**
     * The installed module, or null when the module is not installed.
     */
    public static Absence2iCalModule getInstance( Application application ) {
        SimpleModule module = application.getModule( MODULE_NAME );
        // Also null when a module of another class is registered under the same name.
        return module instanceof Absence2iCalModule ? (Absence2iCalModule) module : null;
    }


    public void insert( Document document ) {
        export( document, absenceConfig.getCreateMethod(), absenceConfig.getSubject() );
    }


    public void update( Document document ) {
        export( document, absenceConfig.getUpdateMethod(), absenceConfig.getSubject() );
    }


    public void delete( Document document ) {
        // With Ignore a delete sends nothing. With Cancel the document is exported once more, with
        // the delete method and delete subject; createEvent gives it the same uid as before.
        if ( absenceConfig.getDeleteAction() == DeleteAction.Cancel ) {
            export( document, absenceConfig.getDeleteMethod(), absenceConfig.getDeleteSubject() );
        }
    }


    public void showLog( View view ) {
        view.showLog( log );
    }


    /**
     * Shows the names of the files whose mail has not gone out.
     */
    public void showUnsentFiles( View view ) {
        MemoryLog unsent = new MemoryLog();
        for ( File file : getUnsentFiles() ) {
            unsent.info( new LocalizedString( "Absence2iCal", "Not sent: $0", file.getName() ) );
        }
        view.showLog( unsent );
    }


    /**
     * Mails the unsent files again, with the delete subject for a cancel, and shows what happened.
     */
    public void resendFiles( View view ) throws ParserException {
        MemoryLog resent = new MemoryLog();
        for ( File file : getUnsentFiles() ) {
            net.fortuna.ical4j.model.Calendar calendar;
            // The file is parsed back so its METHOD can be read. A file that cannot be read or
            // parsed is logged and skipped, and stays in the data directory.
            try ( Reader reader = new FileReader( file ) ) {
                calendar = new CalendarBuilder().build( reader );
            }
            catch ( IOException | ParserException ex ) {
                resent.log( LogLevel.ERROR, ex );
                continue;
            }
            net.fortuna.ical4j.model.Property method = calendar.getProperty( net.fortuna.ical4j.model.Property.METHOD );
            // A stored CANCEL gets the delete subject; any other method, or none, gets the normal
            // subject.
            String subject = method != null && Method.CANCEL.name().equals( method.getValue() )
                    ? absenceConfig.getDeleteSubject() : absenceConfig.getSubject();
            List<String> recipients = new ArrayList<>();
            // Only the configured recipients get the resend. Employee addresses added during
            // export are not stored in the file.
            addAddresses( recipients, absenceConfig.getRecipient() );
            send( file, calendar.toString(), subject, recipients, resent );
        }
        // Copied into the module log so that showLog also lists what the resend did.
        log.logAll( resent );
        view.showLog( resent );
    }


    /**
     * The files of the data directory not sent yet, oldest first.
     */
    public List<File> getUnsentFiles() {
        List<File> files = new ArrayList<>();
        // listFiles returns null when the directory cannot be listed, which leaves the list empty.
        File[] found = getDataDir().listFiles();
        if ( found != null ) {
            for ( File file : found ) {
                // Only regular files ending in the configured extension count, so the "sent"
                // subdirectory is skipped; with extension "ics", "a.ics" is kept and "a.txt" is
                // not.
                if ( file.isFile() && file.getName().endsWith( "." + absenceConfig.getFilenameExtension() ) ) {
                    files.add( file );
                }
            }
        }
        // Long.compare orders by modification time without the overflow that subtracting the two
        // longs could cause.
        files.sort( ( a, b ) -> Long.compare( a.lastModified(), b.lastModified() ) );
        return files;
    }


    private File getDataDir() {
        String dataDir = absenceConfig.getDataDir();
        // An empty config value falls back to the relative path data/absence2ical.
        File dir = new File( StringUtils.isEmpty( dataDir ) ? "data/absence2ical" : dataDir );
        if ( !dir.isAbsolute() ) {
            // A relative path is resolved against the application path, not the working directory.
            dir = new File( ApplicationPath.getApplicationPath(), dir.getPath() );
        }
        // Created on every call, so callers can write to or list the directory without checking it
        // exists.
        dir.mkdirs();
        return dir;
    }


    /**
     * Writes the calendar of the document and mails it, when the config exports documents of its
     * type (and, for a WorkingTime, its presence).
     */
    private void export( Document document, Method method, String subject ) {
        String type = document.getType();
        boolean exported;
        // A WorkingTime needs both the export flag and a Presence found in the exported presences.
        // If the presences contain only "Holiday", a WorkingTime with Presence "Sick" is dropped.
        if ( "WorkingTime".equals( type ) ) {
            exported = absenceConfig.getExportWorkingTimes()
                    && absenceConfig.getExportedPresences().contains( document.stringValue( "Presence" ) );
        }
        else if ( "TimeEntry".equals( type ) ) {
            exported = absenceConfig.getExportTimeEntries();
        }
        else if ( "Meeting".equals( type ) ) {
            exported = absenceConfig.getExportMeetings();
        }
        else {
            // Any other document type is never exported.
            exported = false;
        }
        if ( !exported ) {
            return;
        }

        VEvent event = createEvent( document );
        // Only the module log records this; no file is written.
        if ( event == null ) {
            log.warn( new LocalizedString( "Absence2iCal", "$0 has no date and is not exported", document.getDisplayName() ) );
            return;
        }
        net.fortuna.ical4j.model.Calendar calendar = new net.fortuna.ical4j.model.Calendar();
        calendar.getProperties().add( new ProdId( "-//norvovex//" + MODULE_NAME + "//EN" ) );
        calendar.getProperties().add( Version.VERSION_2_0 );
        calendar.getProperties().add( CalScale.GREGORIAN );
        // The method, stored by name, is what resendFiles later reads back to tell a cancel from
        // the rest.
        calendar.getProperties().add( new net.fortuna.ical4j.model.property.Method( method.name() ) );
        calendar.getComponents().add( event );

        List<String> recipients = new ArrayList<>();
        addAddresses( recipients, absenceConfig.getRecipient() );
        // addAddresses skips addresses already present, so an employee who is also the configured
        // recipient is mailed once.
        if ( absenceConfig.useRecipientsFromExportedDocument() ) {
            addEmployeeAddresses( recipients, document );
        }

        try {
            StringWriter text = new StringWriter();
            new CalendarOutputter( false ).output( calendar, text );
            // The sanitised document link plus the current milliseconds makes each export a new
            // file. A link text "a:b" with millis 123 and extension "ics" gives "a_b-123.ics".
            File file = new File( getDataDir(), fileName( document ) + "-" + System.currentTimeMillis() + "."
                    + absenceConfig.getFilenameExtension() );
            // The file is written before the mail goes out, so a failed mail leaves it behind for
            // resendFiles.
            Files.write( file.toPath(), text.toString().getBytes( StandardCharsets.UTF_8 ) );
            send( file, text.toString(), subject, recipients, log );
        }
        catch ( Exception ex ) {
            // Failures of writing or sending go both to the module log and to the application log.
            log.log( LogLevel.ERROR, ex );
            getApplication().log( ex );
        }
    }


    /**
     * The event of the document: a WorkingTime is an all-day event on its Date, a time entry runs
     * from Date to DateEnd, a meeting from Start to End. Null without a date.
     */
    private VEvent createEvent( Document document ) {
        Application application = getApplication();
        String type = document.getType();
        VEvent event;
        if ( "WorkingTime".equals( type ) ) {
            // Unlike the other types, Date is read without a hasValue check.
            if ( document.getValue( "Date" ).isNull() ) {
                return null;
            }
            Calendar day = Calendar.getInstance();
            day.setTime( document.dateTimeValue( "Date" ).getTime() );
            // The time of day is cut to local midnight, so the event starts at the beginning of
            // the day.
            day.set( Calendar.HOUR_OF_DAY, 0 );
            day.set( Calendar.MINUTE, 0 );
            day.set( Calendar.SECOND, 0 );
            day.set( Calendar.MILLISECOND, 0 );
            net.fortuna.ical4j.model.Date start = new net.fortuna.ical4j.model.Date( day.getTime() );
            // The end is the following midnight, making a one-day all-day event. Calendar.add
            // rolls the year, so 31 December ends on 1 January.
            day.add( Calendar.DAY_OF_YEAR, 1 );
            net.fortuna.ical4j.model.Date end = new net.fortuna.ical4j.model.Date( day.getTime() );
            String presence = document.stringValue( "Presence" );
            // The summary is the caption of the presence value, followed by the employee's caption
            // when one is linked.
            String summary = application.getCaption( "Value.Presence", presence );
            if ( !document.getValue( "Employee" ).isNull() ) {
                summary = summary + " " + application.getCaption( document.documentLinkValue( "Employee" ) );
            }
            event = new VEvent( start, end, summary );
        }
        else {
            // Meetings use Start and End; every other type reaching here uses Date and DateEnd.
            String beginField = "Meeting".equals( type ) ? "Start" : "Date";
            String endField = "Meeting".equals( type ) ? "End" : "DateEnd";
            if ( !document.hasValue( beginField ) || document.getValue( beginField ).isNull() ) {
                return null;
            }
            DateTime begin = document.dateTimeValue( beginField );
            // Without an end value the event starts and ends at the same moment.
            DateTime end = document.hasValue( endField ) && !document.getValue( endField ).isNull()
                    ? document.dateTimeValue( endField ) : begin;
            event = new VEvent( new net.fortuna.ical4j.model.DateTime( begin.getTime() ),
                    new net.fortuna.ical4j.model.DateTime( end.getTime() ), document.getDisplayName() );
        }
        // the same uid for insert, update and delete of the document, so that clients replace it
        event.getProperties().add( new Uid( fileName( document ) + "@" + application.getClientId() ) );
        return event;
    }


    private static String fileName( Document document ) {
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore; for example "x:1/2" becomes "x_1_2". The same text forms the file name stem
        // and the uid.
        return document.createDocumentLink().toString().replaceAll( "[^A-Za-z0-9._-]", "_" );
    }


    private static void addAddresses( List<String> recipients, String addresses ) {
        if ( !StringUtils.isEmpty( addresses ) ) {
            // Splits on commas and semicolons, trims each part, and skips blanks and duplicates;
            // "a; b,a" adds a and b once each.
            for ( String address : addresses.split( "[,;]" ) ) {
                if ( address.trim().length() > 0 && !recipients.contains( address.trim() ) ) {
                    recipients.add( address.trim() );
                }
            }
        }
    }


    /**
     * The mail addresses of the employees of the document: the Employee of a WorkingTime, the
     * Users of a time entry, the AttendeesClient of a meeting.
     */
    private void addEmployeeAddresses( List<String> recipients, Document document ) {
        List<DocumentLink> employees = new ArrayList<>();
        // All three fields are checked for every document; a collection adds each of its links,
        // any other value adds one link.
        for ( String field : new String[] { "Employee", "Users", "AttendeesClient" } ) {
            if ( document.hasValue( field ) && !document.getValue( field ).isNull() ) {
                Value value = document.getValue( field );
                if ( value.getType() == Value.TYPE_COLLECTION ) {
                    ValueList list = value.collectionValue();
                    for ( Value link : list ) {
                        employees.add( link.documentLinkValue() );
                    }
                }
                else {
                    employees.add( value.documentLinkValue() );
                }
            }
        }
        for ( DocumentLink link : employees ) {
            try {
                link.setAccessControl( false );
                Document employee = getApplication().getDocument( link );
                if ( employee != null && employee.hasValue( "Email" ) ) {
                    addAddresses( recipients, employee.stringValue( "Email" ) );
                }
            }
            catch ( Exception ex ) {
                // A failure for one employee is logged as a warning, and the other employees are
                // still read.
                log.log( LogLevel.WARNING, ex );
            }
        }
    }


    /**
     * Mails the calendar, in the text or as attached file as the config says; once the mail went
     * out the file moves to the subdirectory "sent".
     */
    private void send( File file, String text, String subject, List<String> recipients, MemoryLog sendLog ) {
        SimpleMailEnvelope envelope = new SimpleMailEnvelope( null );
        for ( String address : recipients ) {
            envelope.addRecipient( new EMailRecipient( address ) );
        }
        SimpleMail mail = new SimpleMail( getApplication(), envelope, subject, (byte) 1 );
        // The ATTACHMENT setting attaches the file; any other setting puts the calendar text into
        // the mail.
        mail.addPart( absenceConfig.getAttaching() == Attaching.ATTACHMENT ? new SimpleMailPart( file ) : new SimpleMailPart( text ) );
        MemoryLog mailLog = new MemoryLog();
        BsmMailer.getInstance().send( mail, mailLog );
        // The mailer's messages reach the caller's log whether or not the mail succeeded.
        sendLog.logAll( mailLog );
        if ( mailLog.hasErrors() ) {
            // On a mail error the file stays in the data directory, where getUnsentFiles lists it
            // again.
            return;
        }
        try {
            File sent = new File( file.getParentFile(), "sent" );
            sent.mkdirs();
            // REPLACE_EXISTING overwrites a file of the same name already in "sent".
            Files.move( file.toPath(), new File( sent, file.getName() ).toPath(), StandardCopyOption.REPLACE_EXISTING );
            sendLog.info( new LocalizedString( "Absence2iCal", "$0 sent to $1", file.getName(), String.join( ", ", recipients ) ) );
        }
        catch ( IOException ex ) {
            // If the move fails the file stays in the data directory and counts as unsent,
            // although its mail went out.
            sendLog.log( LogLevel.ERROR, ex );
        }
    }
}
