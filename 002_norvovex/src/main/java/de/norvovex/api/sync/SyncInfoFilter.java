/*
 * Builds a set of optional search criteria for sync records from one request's query string. The
 * constructor reads each known parameter from the ServerResource, parses the six time bounds with
 * a fixed date pattern, and collects every excludeMessageClass value into a list. Afterwards the
 * criteria are only read, through getters whose ApiNote and ApiSample annotations describe each
 * parameter. There are no setters, so all state is settled once the constructor has run, and a
 * malformed date stops construction with a RuntimeException.
 */
package de.norvovex.api.sync;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;

import de.norvovex.api.DefaultFilter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.restlet.resource.ServerResource;

@ApiNote( "Filter criteria for absences" )
public class SyncInfoFilter extends DefaultFilter {

    /**
     * The pattern has no zone or milliseconds, so 2013-01-01T10:10:10 is read in the JVM's default
     * time zone. SimpleDateFormat parses leniently by default, so 2013-02-30T00:00:00 rolls over
     * to 2 March instead of failing. parse(String) also stops at the end of the pattern, so
     * trailing text such as a Z suffix is ignored.
     */
    private DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );

    private String transactionId;
    /**
     * Each start and end bound is independent: either, both or neither may be set, and each stays
     * null unless its own parameter passes the guard and parses.
     */
    private Date transactionTimeStart;
    private Date transactionTimeEnd;

    private Date createdStart;
    private Date createdEnd;

    private Date lastModifiedStart;
    private Date lastModifiedEnd;

    private String interfaceClass;
    private String interfaceInstance;

    private String internalEntityClass;
    private String internalEntityId;
    private String internalEntityField;

    private String externalEntityClass;
    private String externalEntityId;
    private String externalEntityField;

    private String messageClass;
    private String messageCode;

    private String replyCode;

    /**
     * Initialized here, before the constructor body runs, so the constructor can clear and fill
     * it. getExcludeMessageClasses returns this list itself, so additions made by a caller change
     * the filter.
     */
    private List<String> excludeMessageClass = new ArrayList<>();

    @ApiNote( "Find all records with this transaction id" )
    @ApiSample( "9423718232300" )
    public String getTransactionId() {
        return transactionId;
    }

    @ApiNote( "Transaction started after this time" )
    @ApiSample( "2013-01-01T10:10:10" )
    public Date getTransactionTimeStart() {
        return transactionTimeStart;
    }

    @ApiNote( "Transaction started before this time" )
    @ApiSample( "2013-03-01T10:10:10" )
    public Date getTransactionTimeEnd() {
        return transactionTimeEnd;
    }

    @ApiNote( "Created after this time" )
    @ApiSample( "2013-01-01T10:10:10" )
    public Date getCreatedStart() {
        return createdStart;
    }

    @ApiNote( "Created before this time" )
    @ApiSample( "2013-03-01T10:10:10" )
    public Date getCreatedEnd() {
        return createdEnd;
    }

    @ApiNote( "Created after this time" )
    @ApiSample( "2013-01-01T10:10:10" )
    public Date getLastModifiedStart() {
        return lastModifiedStart;
    }

    @ApiNote( "Created before this time" )
    @ApiSample( "2013-03-01T10:10:10" )
    public Date getLastModifiedEnd() {
        return lastModifiedEnd;
    }

    @ApiNote( "Type of external system" )
    @ApiSample( "MS_EXCHANGE" )
    public String getInterfaceClass() {
        return interfaceClass;
    }

    @ApiNote( "Name of external system instance" )
    @ApiSample( "groupserver1.example.com" )
    public String getInterfaceInstance() {
        return interfaceInstance;
    }

    @ApiNote( "Internal document type" )
    @ApiSample( "Customer" )
    public String getInternalEntityClass() {
        return internalEntityClass;
    }

    @ApiNote( "Internal document id" )
    @ApiSample( "IBM" )
    public String getInternalEntityId() {
        return internalEntityId;
    }

    @ApiNote( "Internal document field" )
    @ApiSample( "Date" )
    public String getInternalEntityField() {
        return internalEntityField;
    }

    @ApiNote( "External document type" )
    @ApiSample( "Appointment" )
    public String getExternalEntityClass() {
        return externalEntityClass;
    }

    @ApiNote( "External document id" )
    @ApiSample( "UID-2392389-33243423-434387" )
    public String getExternalEntityId() {
        return externalEntityId;
    }

    @ApiNote( "External document field" )
    @ApiSample( "NoteLong" )
    public String getExternalEntityField() {
        return externalEntityField;
    }

    @ApiNote( "Class of message: LOG, CONFLICT, MAPPING" )
    @ApiSample( "LOG" )
    public String getMessageClass() {
        return messageClass;
    }

    @ApiNote( "Entities with this messageClass will not be found. Can be used multiply." )
    @ApiSample( "CONFLICT" )
    public List<String> getExcludeMessageClasses() {
        return excludeMessageClass;
    }

    @ApiNote( "Code or status of message" )
    @ApiSample( "WARNING" )
    public String getMessageCode() {
        return messageCode;
    }

    @ApiNote( "Code of reply" )
    @ApiSample( "OVERWRITE-EXTERNAL" )
    public String getReplyCode() {
        return replyCode;
    }

    public SyncInfoFilter( ServerResource resource ) {

        // The base constructor runs first and the field initializers next, so dateFormat and
        // excludeMessageClass exist before any parsing below.
        super( resource );

        // Each plain string criterion is the single value getQueryValue returns for its name,
        // stored without trimming or validation.
        this.transactionId = resource.getQueryValue( "transactionId" );

        String parameter = resource.getQueryValue( "transactionTimeStart" );
        // Parsing runs only when the guard accepts the parameter, so a missing bound leaves its
        // field null.
        if( J.notNull( parameter ) ) {
            try {
                // SimpleDateFormat is not thread-safe, so each filter uses its own instance and
                // concurrent requests do not share one.
                this.transactionTimeStart = dateFormat.parse( parameter );
            } catch( ParseException ex ) {
                // A ParseException becomes an unchecked RuntimeException, so the request fails
                // here and the bound is never silently dropped. For example, 2013-01-01 without
                // the time part fails because the pattern expects the T after the day.
                throw new RuntimeException( ex );
            }
        }

        // Uses the same pattern as the start bound. The six dates are parsed one after another, so
        // a single bad value fails the whole filter even when the others are valid.
        parameter = resource.getQueryValue( "transactionTimeEnd" );
        if( J.notNull( parameter ) ) {
            try {
                this.transactionTimeEnd = dateFormat.parse( parameter );
            } catch( ParseException ex ) {
                throw new RuntimeException( ex );
            }
        }

        parameter = resource.getQueryValue( "createdStart" );
        if( J.notNull( parameter ) ) {
            try {
                this.createdStart = dateFormat.parse( parameter );
            } catch( ParseException ex ) {
                throw new RuntimeException( ex );
            }
        }

        parameter = resource.getQueryValue( "createdEnd" );
        if( J.notNull( parameter ) ) {
            try {
                this.createdEnd = dateFormat.parse( parameter );
            } catch( ParseException ex ) {
                throw new RuntimeException( ex );
            }
        }

        parameter = resource.getQueryValue( "lastModifiedStart" );
        if( J.notNull( parameter ) ) {
            try {
                this.lastModifiedStart = dateFormat.parse( parameter );
            } catch( ParseException ex ) {
                throw new RuntimeException( ex );
            }
        }

        parameter = resource.getQueryValue( "lastModifiedEnd" );
        if( J.notNull( parameter ) ) {
            try {
                this.lastModifiedEnd = dateFormat.parse( parameter );
            } catch( ParseException ex ) {
                throw new RuntimeException( ex );
            }
        }

        this.interfaceClass = resource.getQueryValue( "interfaceClass" );
        this.interfaceInstance = resource.getQueryValue( "interfaceInstance" );

        this.internalEntityClass = resource.getQueryValue( "internalEntityClass" );
        this.internalEntityId = resource.getQueryValue( "internalEntityId" );
        this.internalEntityField = resource.getQueryValue( "internalEntityField" );

        this.externalEntityClass = resource.getQueryValue( "externalEntityClass" );
        this.externalEntityId = resource.getQueryValue( "externalEntityId" );
        this.externalEntityField = resource.getQueryValue( "externalEntityField" );

        // messageClass selects a single class, while excludeMessageClass below can remove several;
        // both are kept, and the backend decides how they combine.
        this.messageClass = resource.getQueryValue( "messageClass" );

        this.messageCode = resource.getQueryValue( "messageCode" );

        this.replyCode = resource.getQueryValue( "replyCode" );

        // support multiple parameters
        excludeMessageClass.clear();
        // getValuesArray returns every value given under the name, so
        // ?excludeMessageClass=CONFLICT&excludeMessageClass=MAPPING adds both to the list.
        for( String i : J.iterable( resource.getQuery().getValuesArray( "excludeMessageClass" ) ) ) {
            excludeMessageClass.add( i );
        }

    }

}
