/*
 * Exposes the settings of an absence-to-iCalendar configuration document as typed values. DataDir
 * and Recipient are read once in the constructor, and the other getters read the document when
 * they are called. The presence set and the SMTP server are built on first request and then kept
 * in fields. DeleteAction, Method and Attaching values are resolved from stored constant names,
 * with a fixed default when the name is empty.
 */
package de.norvovex.modules.absence2ical;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.collab.icalendar.Method;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.mail.mail2.SmtpServer;
import com.cyteto.v20.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

public class DocumentBasedAbsence2iCalConfig extends DefaultDocumentBasedModuleConfig {


    /**
     * Null until getExportedPresences first fills it; the same set is returned afterwards.
     */
    private Set<String> exportedPresences;
    private String dataDir;
    private String recipient;
    private SmtpServer smtpServer;
    private DeleteAction deleteAction;
    private Method createMethod;
    private Method updateMethod;
    private Method deleteMethod;
    private Attaching attaching;


    public DocumentBasedAbsence2iCalConfig( Document document ) {

        super( document );

        // Only these two values are copied at construction, so later changes to these fields of
        // the document do not show in their getters, unlike getSubject, which reads on every call.
        this.dataDir = document.stringValue( "DataDir" );
        this.recipient = document.stringValue( "Recipient" );

    }


    public Set<String> getExportedPresences() {

        // Builds the set once from the ExportedPresences collection, and duplicate entries
        // collapse into one. Later calls return this same set, so changes made by a caller stay in
        // it.
        if ( exportedPresences == null ) {
            exportedPresences = new HashSet<>();
            for ( Value presence : document.collectionValue( "ExportedPresences" ) ) {
                exportedPresences.add( presence.stringValue() );
            }
        }

        return exportedPresences;
    }


    public String getRecipient() {
        return recipient;
    }


    public String getSubject() {
        return document.stringValue( "Subject" );
    }


    public SmtpServer getSmtpServer() {

        // Resolves the SmtpServer link to the first key of the linked document and asks the client
        // for the server of that name. The result is kept once it is non-null, and a null link
        // field yields null.
        if ( smtpServer == null ) {

            Application application = document.getApplication();

            Value link = document.get( "SmtpServer" );
            if ( !link.isNull() ) {

                String name = null;
                try {
                    name = Links.getFirstKey( application, link.documentLinkValue() );
                }
                catch( DataNotFoundException ex ) {
                    application.log( ex );
                }

                smtpServer = application.getClient().getSmtpServer( application, name );
            }
        }

        return smtpServer;
    }


    public String getDataDir() {
        return dataDir;
    }


    public DeleteAction getDeleteAction() {

        // An empty name gives Ignore. A name that is no DeleteAction constant makes valueOf throw,
        // the exception goes to BSM.fatal, and Ignore is returned if that call comes back.
        if ( deleteAction == null ) {
            String actionName = document.stringValue( "DeleteAction" );
            if ( !StringUtils.isEmpty( actionName ) ) {
                try {
                    return DeleteAction.valueOf( actionName );
                }
                catch( Exception ex ) {
                    BSM.fatal( ex, "Invalid delete action '" + actionName + "'" );
                }
            }

            return DeleteAction.Ignore;
        }
        else {
            return deleteAction;
        }
    }


    /**
     * Subject in cancel mails
     */
    public String getDeleteSubject() {
        return document.stringValue( "DeleteSubject" );
    }


    public Method getCreateMethod() {

        // Same scheme as the delete action: the CreateMethod text, for example "PUBLISH", is
        // turned into the Method constant by valueOf, and PUBLISH is the default when the text is
        // empty.
        if ( createMethod == null ) {
            String methodName = document.stringValue( "CreateMethod" );
            if ( !StringUtils.isEmpty( methodName ) ) {
                try {
                    return Method.valueOf( methodName );
                }
                catch( Exception ex ) {
                    BSM.fatal( ex, "Invalid icalendar method '" + methodName + "'" );
                }
            }

            return Method.PUBLISH;
        }
        else {
            return createMethod;
        }
    }


    public Method getUpdateMethod() {

        // Reads the UpdateMethod text, falling back to PUBLISH when it is empty.
        if ( updateMethod == null ) {
            String methodName = document.stringValue( "UpdateMethod" );
            if ( !StringUtils.isEmpty( methodName ) ) {
                try {
                    return Method.valueOf( methodName );
                }
                catch( Exception ex ) {
                    BSM.fatal( ex, "Invalid icalendar method '" + methodName + "'" );
                }
            }

            return Method.PUBLISH;
        }
        else {
            return updateMethod;
        }
    }


    public Method getDeleteMethod() {

        // Reads the DeleteMethod text, falling back to CANCEL when it is empty.
        if ( deleteMethod == null ) {
            String methodName = document.stringValue( "DeleteMethod" );
            if ( !StringUtils.isEmpty( methodName ) ) {
                try {
                    return Method.valueOf( methodName );
                }
                catch( Exception ex ) {
                    BSM.fatal( ex, "Invalid icalendar method '" + methodName + "'" );
                }
            }

            return Method.CANCEL;
        }
        else {
            return deleteMethod;
        }
    }


    public Attaching getAttaching() {

        // Reads the Attaching text, falling back to INLINE when it is empty.
        if ( attaching == null ) {
            String name = document.stringValue( "Attaching" );
            if ( !StringUtils.isEmpty( name ) ) {
                try {
                    return Attaching.valueOf( name );
                }
                catch( Exception ex ) {
                    BSM.fatal( ex, "Invalid icalendar method '" + name + "'" );
                }
            }

            return Attaching.INLINE;
        }
        else {
            return attaching;
        }
    }


    /**
     *
     * @return true, if time entry documents should be exported.
     */
    public boolean getExportTimeEntries() {
        return document.booleanValue( "ExportTimeEntries" );
    }


    public boolean getExportMeetings() {
        return document.booleanValue( "ExportMeetings" );
    }


    public boolean getExportWorkingTimes() {
        return document.booleanValue( "ExportWorkingTimes" );
    }


    public boolean useRecipientsFromExportedDocument() {
        return document.booleanValue( "UseRecipientsFromExportedDocument" );
    }


    public String getFilenameExtension() {
        // The stored extension is used only when the field exists and its value is not null;
        // otherwise "ics" is returned.
        if ( document.hasValue( "FilenameExtension" ) ) {
            if ( !document.getValue( "FilenameExtension" ).isNull() ) {
                return document.stringValue( "FilenameExtension" );
            }
        }

        return "ics";
    }
}
