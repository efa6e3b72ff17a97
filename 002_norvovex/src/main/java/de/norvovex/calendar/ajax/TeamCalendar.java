/*
 * Serves the JSON data behind a team calendar: entries per employee, holidays, employees, units,
 * entry types, templates, user preferences and per-day job plannings, returned as JSONArray or
 * JSONObject with most strings HTML-encoded. Edits from the client are not written to documents at
 * once; cacheData and its helpers record them as strings in the changes map, with new documents
 * held in newDocuments. While they are pending, load and fetchEntry show these values instead of
 * the stored ones. setData or copy later calls saveCache, which writes them into documents, saves
 * them through saveDocuments and clears the map. Problems found on the way collect in a list that
 * the caller reads with getProblemsJSON and empties with clearProblems.
 */
package de.norvovex.calendar.ajax;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Language;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.PersonDayTime;
import com.cyteto.v20.util.time.Time;

import de.norvovex.calendar.Holiday;
import de.norvovex.calendar.TeamCalendar2Config;
import de.norvovex.calendar.TeamCalendarData;
import de.norvovex.calendar.TeamCalendarData.Entry;
import de.norvovex.calendar.TeamCalendarModel;
import de.norvovex.gantt.Gantt;
import de.norvovex.gui.mobile.MobileGuiUtils;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.JobPlanning;
import de.norvovex.pmkernel.JobPlannings;
import de.norvovex.pmkernel.ProjectPlanning;
import de.norvovex.pmkernel.ProjectPlannings;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Implements the JSON methods for a Teamcalendar on Mobile- or Desktop-Views.
 */
public class TeamCalendar {
    /**
     * Severity codes for addProblem. FATAL and ERROR both get the error icon, WARN gets the
     * warning icon, and INFO or any other int gets the info icon.
     */
    public static final int INFO = 2;
    public static final int WARN = 1;
    public static final int ERROR = 0;
    public static final int FATAL = -1;

    private Application application;
    private Projectile projectile;
    private TeamCalendar2Config config;
    /**
     * Sorted cache passed to every findPlannedWorkingTime call in getWorkingTimes. It is created
     * once in the constructor and shared by all employees queried through this object.
     */
    private SortedMap<DateTime, Document> projectsCache;
    /**
     * Created on the first load call. setUserPref, reload and saveDocuments call it directly, so
     * they depend on an earlier load.
     */
    private TeamCalendarData data;
    /**
     * Day format for request dates, holiday dates, planning keys and working-time keys. The second
     * format is used for entry start and end values, so cached times carry seconds but no
     * milliseconds.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Pending edits as strings, keyed as prefix + link + '.' + suffix. The suffix is start, end,
     * emp (a JSON array text of employee links), checked, or a field name. The prefix is empty,
     * 'Split_', or an index followed by '_'. saveCache applies the map and then empties it.
     */
    private Map<String, String> changes = new HashMap<>();
    /**
     * Documents that are created but not yet saved. They are keyed like the id part of the change
     * keys, so saveCache finds them before it tries to load by link.
     */
    private Map<String, Document> newDocuments = new HashMap<>();
    /**
     * Views that addFieldData creates, one per document link. getOptions reads a field's
     * collection from them, and saveDocuments clears them after each save.
     */
    private Map<DocumentLink, View> newDocumentViews = new HashMap<>();
    /**
     * Each problem is a map with 'icon' and 'text'; addProblem skips exact duplicates.
     */
    private List<Map<String, String>> problems = new Vector<>();
    /**
     * Maps an entry link, or a document type resolved by getConfig, to its type configuration
     * document. The configuration may be null.
     */
    private Map<String, Document> typeMap = new HashMap<>();
    /**
     * For each employee link, a map from day string to working time. It is filled one day at a
     * time and kept for the life of this object.
     */
    private Map<String, Map<String, Double>> workingTimeCache = new HashMap<>();
    /**
     * Filled from the configuration on the first getColor(String) call and reused after that.
     */
    private Map<String, String> colors;

    /**
     * Constructor constructing a TeamCalendar.
     * 
     * @param application
     *            The Application
     */
    public TeamCalendar(Application application) {
        // The configuration and Projectile components are looked up once here, and every later
        // call uses these references.
        this.application = application;
        config = application.getComponentOfType( TeamCalendar2Config.class );
        projectile = application.getComponentOfType( Projectile.class );
        projectsCache = new TreeMap<>();
    }

    /**
     * Adds an error
     *
     * @param type
     *            INFO, WARN, ERROR, FATAL
     * @param category
     *            The Category
     * @param text
     *            The error-message
     */
    public void addProblem(int type, String category, String text) {
        // The category and text become a LocalizedString, which the next overload renders in the
        // application's language before storing it.
        addProblem( type, new LocalizedString( category, text ) );
    }

    /**
     * Adds an error
     *
     * @param type
     *            INFO, WARN, ERROR, FATAL
     * @param text
     *            The error-message
     */
    public void addProblem(int type, LocalizedString text) {
        addProblem( type, text.toString( application ) );
    }

    /**
     * Adds an error
     *
     * @param type
     *            INFO, WARN, ERROR, FATAL
     * @param text
     *            The error-message
     */
    public void addProblem(int type, String text) {
        // The icon path is a severity word plus a fixed suffix. For example, WARN gives
        // 'images/warning_i1_22.gif'.
        String icon = "images/";
        switch( type ) {
            case FATAL:
                icon += "error";
                break;
            case ERROR:
                icon += "error";
                break;
            case WARN:
                icon += "warning";
                break;
            default:
                icon += "info";
                break;
        }
        Map<String, String> problem = new HashMap<>();
        problem.put( "icon", icon + "_i1_22.gif" );
        problem.put( "text", text );
        // Two problems are equal when both icon and text match. A message repeated in a loop over
        // many documents is therefore listed once.
        if( !problems.contains( problem ) ) {
            problems.add( problem );
        }
    }

    /**
     * Check for Problems
     *
     * @return True if it has Problems
     */
    public boolean hasProblems() {
        return problems.size() > 0;
    }

    /**
     * Removes all Problems
     */
    public void clearProblems() {
        problems.clear();
    }

    /**
     * Returns all Problems as {@link JSONArray}.
     * @return The {@link JSONArray}
     */
    public JSONArray getProblemsJSON() {
        JSONArray ps = new JSONArray();
        for( Map<String, String> problem : problems ) {
            ps.put( new JSONObject( problem ) );
        }
        return ps;
    }

    /**
     * Returns a Caption for a base-key.
     *
     * @param text The base-key
     * @return The Caption
     */
    public String getCaption(String text) {
        // Every caption requested without a category uses the TeamCalendar2 category.
        return getCaption( "TeamCalendar2", text );
    }

    /**
     * Returns a Caption.
     *
     * @param category
     *            The Category.
     * @param text
     *            The base-key.
     * @return The Caption
     */
    public String getCaption(String category, String text) {
        LocalizedString caption = new LocalizedString( category, text );
        return caption.toString( application );
    }

    /**
     * Loads the TeamCalendar-Data between the given Dates for the given Document.
     *
     * @param start
     *            The Start-Date
     * @param end
     *            The End-Date
     * @param link
     *            The DocumentLink of the Document.
     * @return The Data as {@link JSONArray}.
     * @throws JSONException
     *             Cannot parse one of the Data into a {@link JSONObject}.
     */
    public JSONArray getData(String start, String end, String link) throws JSONException {
        try {
            // The link should name an employee document, whose entries load then collects.
            DocumentLink employeeLink = new DocumentLink( link );
            Document employee = application.load( employeeLink );
            if( employee != null ) {
                // A null employee falls through to the empty array below without adding a problem.
                return load( start, end, employee );
            }
        } catch( ParseException e ) {
            // The ParseException comes from parsing start or end in load. The message therefore
            // names both values and the expected day pattern.
            addProblem( ERROR, "Cannot parse Start-/End '" + start + "', '" + end + "', it has to match '"
                + formatter.toPattern() + "'." );
        } catch( Exception e ) {
            // Any other failure, such as a malformed link or a missing document, gives this one
            // message and is logged with its stack.
            addProblem( ERROR, "Cannot load Document for '" + link + "'." );
            application.log( e );
        }
        return new JSONArray();
    }

    private JSONArray load(String start, String end, Document employee) throws JSONException, ParseException {
        // Both bounds are parsed with the day format, so they carry no time of day.
        return load( formatter.parse( start ), formatter.parse( end ), employee );
    }

    private JSONArray load(Date from, Date to, Document employee) throws JSONException {
        JSONArray jEmployee = new JSONArray();
        // This link's string form is searched for inside cached emp values, which hold the
        // employees as JSON array text.
        String employeeLink = employee.createDocumentLink().toString();
        if( data == null ) {
            data = new TeamCalendarData( application, config );
        }
        // The data is loaded for all configured employees and entry types on every call, then
        // narrowed to the requested employee. The full-list data.get below reaches entries of
        // other employees.
        data.load( config.getEmployees(), config.getStringEntryTypes(), new DateTime( from ), new DateTime( to ) );
        List<TeamCalendarData.Entry> all = data.get( employee.createDocumentLink(), new DateTime( from ),
            new DateTime( to ) );
        // Entries of the loaded employees whose cached ".emp" change now includes this employee are
        // added to "all", once and only if they are not in it yet.
        for( Map.Entry<String, String> change : changes.entrySet() ) {
            if( change.getKey().endsWith( ".emp" ) && change.getValue().contains( employeeLink ) ) {
                String link = StringUtils.beforeLast( change.getKey(), '.' );
                for( Entry entry : data.get( config.getEmployees(), config.getStringEntryTypes(), new DateTime( from ),
                    new DateTime( to ) ) ) {
                    if( link.equals( entry.getLink().toString() ) && !all.contains( entry ) ) {
                        all.add( entry );
                    }
                }
            }
        }
        // An entry is hidden when its cached employee list no longer contains this employee. A
        // pending reassignment thus shows before it is saved.
        for( Entry entry : all ) {
            String link = entry.getLink().toString();
            String emp = changes.get( link + ".emp" );
            if( emp != null && !emp.contains( employeeLink ) ) {
                continue;
            }
            // The entry's configuration is recorded under its link, so getConfig can resolve links
            // that the type lookup alone would not match.
            typeMap.put( link, entry.getConfig() );
            jEmployee.put( fetchEntry( entry ) );
        }
        return jEmployee;
    }

    private JSONObject fetchEntry(Entry entry) throws JSONException {
        // An entry without a type configuration produces no JSON object, only null.
        if( entry.getConfig() == null ) {
            return null;
        }
        EncodingManager encoding = EncodingManager.getInstance();
        String link = entry.getLink().toString();
        // Pending start and end strings in the changes map replace the stored times, so the client
        // sees moves that are not yet saved.
        String start = changes.get( link + ".start" );
        String end = changes.get( link + ".end" );
        JSONObject jEntry = new JSONObject();
        jEntry.put( "start", start != null ? start : dateTimeFormatter.format( entry.getStart().getTime() ) );
        jEntry.put( "end", end != null ? end : dateTimeFormatter.format( entry.getEnd().getTime() ) );
        // Caption and link are HTML-encoded; the start and end strings are not.
        jEntry.put( "title", encoding.uni2html( entry.getCaption() ) );
        jEntry.put( "link", encoding.uni2html( link ) );
        // 'checked' is sent only for entries that carry a checked state. A pending value is sent
        // as the raw string the client gave, such as 'on', not as a boolean.
        if( entry.getChecked() != null ) {
            String checked = changes.get( link + ".checked" );
            jEntry.put( "checked", checked != null ? checked : entry.getChecked() );
        }
        if( entry.getCategory() != null ) {
            // Concatenating with an empty string sends the category as a string.
            jEntry.put( "category", "" + entry.getCategory() );
        }
        jEntry.put( "editable", entry.getEditable() );
        return jEntry;
    }

    /**
     * Returns all Holidays for the given time-span.
     *
     * @param start The Start-Date
     * @param end The End-Date
     * @return The Data as {@link JSONArray}.
     * @throws JSONException Cannot parse one of the Data into a {@link JSONObject}.
     */
    public JSONArray getHolidays(String start, String end) throws JSONException {
        EncodingManager encoding = EncodingManager.getInstance();
        JSONArray jArray = new JSONArray();
        // Only holidays of the standard Filiale are read. A holiday is included when its DateBegin
        // lies between start and end, both ends included.
        Projectile projectile = application.getComponentOfType( Projectile.class );
        try {
            Query queryHolidays = Query.create( false, "Holyday" );
            queryHolidays.add( Query.exp( "Filiale", "=", new Value( projectile.getStandardFiliale() ) ) );
            queryHolidays.add( Query.exp( "DateBegin", ">=", new Value( formatter.parse( start ) ) ) );
            queryHolidays.add( Query.exp( "DateBegin", "<=", new Value( formatter.parse( end ) ) ) );
            CollectionDocument holidays = application.perform( queryHolidays );
            for( Document holidayDoc : holidays ) {
                Holiday holiday = new Holiday( holidayDoc );
                // Each holiday becomes a one-day record whose start and end are the same day
                // string.
                Date date = holiday.getDate().getDate();
                JSONObject jObject = new JSONObject();
                jObject.put( "type", "holiday" );
                jObject.put( "desc", encoding.uni2html( holiday.getDescription() ) );
                jObject.put( "start", formatter.format( date ) );
                jObject.put( "end", formatter.format( date ) );
                // Mode 2 gives value '1.0' with the full holiday colour, and mode 1 gives '0.5'
                // with the half holiday colour. Any other mode sends neither value nor colour.
                if( holiday.getMode() == 2 ) {
                    jObject.put( "value", "1.0" );
                    jObject.put( "color", "#" + Value.toHex( Gantt.HOLIDAY_COLOR ) );
                } else if( holiday.getMode() == 1 ) {
                    jObject.put( "value", "0.5" );
                    jObject.put( "color", "#" + Value.toHex( Gantt.HALF_HOLIDAY_COLOR ) );
                }
                jArray.put( jObject );
            }
        } catch( ParseException e ) {
            addProblem( ERROR, "Cannot parse Start-/End '" + start + "', '" + end + "', it has to match '"
                + formatter.toPattern() + "'." );
        }
        return jArray;
    }

    /**
     * Returns all Employees for the given Document.
     * 
     * @param link
     *            The Document
     * @return One User or a {@link JSONArray} with several Users.
     * @throws JSONException
     *             Cannot parse one of the Data into a {@link JSONObject}.
     */
    public Object getEmployees(String link) throws JSONException {
        // A pending employee change takes precedence over the stored field, so the client sees the
        // list it last sent.
        String emp = changes.get( link + ".emp" );
        if( emp != null ) {
            return new JSONArray( emp );
        }
        try {
            Document document = application.load( new DocumentLink( link ) );
            // The user field name comes from the type configuration for this link.
            String field = getConfig( link, "User" );
            Value value = document.getValue( field );
            // A value whose type is not 7 is returned as one string. A type 7 value is converted
            // element by element through collectionValue. Callers therefore get either a String or
            // a JSONArray.
            if( value.getType() != 7 ) {
                return value.stringValue();
            }
            try {
                return toJSONArray( value.collectionValue() );
            } catch( JSONException e ) {
            }
        } catch( Exception e ) {
            addProblem( ERROR, "Cannot load Document for '" + link + "'." );
            // Only a DataNotFoundException is logged. Other failures, such as a malformed link,
            // only add the problem.
            if( e instanceof DataNotFoundException ) {
                application.log( e );
            }
        }
        return new JSONArray();
    }

    /**
     * Generates the required fields for a Document.
     *
     * @param link The Link of the Document or the type-key for creating a new Document.
     * @param json The Data of the Document.
     * @return The field-data as {@link JSONObject}
     */
    public JSONObject getRequiredFields(String link, String json) {
        EncodingManager encoding = EncodingManager.getInstance();
        JSONObject fields = new JSONObject();
        Document document = null;
        // A link that cannot be loaded is taken as a type key, and a new, unsaved document of that
        // type is created. The same call thus serves both editing and creating.
        try {
            document = application.load( new DocumentLink( link ) );
        } catch( Exception e ) {
            document = application.create( link );
        }
        if( document != null ) {
            if( json != null ) {
                // The client's unsaved values are applied first. Enabled, required and option
                // state then reflect them, and the view that getOptions reads is created.
                addFieldData( document, json );
            }
            // The configured start, end and user fields are never listed here.
            List<String> skip = new Vector<>();
            skip.add( getConfig( link, "Start" ) );
            skip.add( getConfig( link, "End" ) );
            skip.add( getConfig( link, "User" ) );
            for( DocumentField field : document.getFields() ) {
                String name = field.getName();
                Value show = field.getProperty( "ShowInTeamCalendar" );
                String value = document.getLocalizedValue( name );
                boolean enabled = document.isEnabled( name );
                boolean required = document.isRequired( name );
                boolean valueIsEmpty = J.isEmpty( value );
                // A field is listed when it is required and either empty or not hidden by a false
                // ShowInTeamCalendar, or when it is optional and ShowInTeamCalendar is true. In
                // both cases it must be enabled or empty. For example, a required, filled field
                // with ShowInTeamCalendar false is left out, but the same field while empty is
                // listed.
                if( !skip.contains( name )
                    && (required && (valueIsEmpty || show == null || show.booleanValue()) || !required && show != null
                        && show.booleanValue()) && (enabled || valueIsEmpty) ) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put( "type", Value.typeName( field.getType() ) );
                        data.put( "enabled", enabled );
                        data.put( "required", required );
                        data.put( "caption", encoding.uni2html( document.getCaption( name ) ) );
                        Map<String, String> options = getOptions( application, document, name );
                        // valueOk is true unless the field has a value selection with
                        // MustBeInCollection set. In that case the stored raw value must be one of
                        // the option keys.
                        boolean valueOk = !field.hasValueSelection() || !field.getProperty( "MustBeInCollection",
                            new Value( false ) ).booleanValue();
                        if( options != null ) {
                            Value onConfirm = field.getProperty( "OnConfirm" );
                            String rawValue = document.stringValue( name );
                            data.put( "options", options );
                            // A non-null OnConfirm property sets reloadOnChange for this field.
                            data.put( "reloadOnChange", onConfirm != null && !onConfirm.isNull() );
                            if( !valueOk ) {
                                for( String key : options.keySet() ) {
                                    if( valueOk = key.equals( rawValue ) ) {
                                        break;
                                    }
                                }
                            }
                            // A raw value that is not among the required options is sent as an
                            // empty string, both here and in 'value' below.
                            data.put( "rawValue", valueOk ? encoding.uni2html( rawValue ) : "" );
                        } else if( field.getType() == 8 ) {
                            // A type 8 field for which no options were found is sent with enabled
                            // set to false.
                            data.put( "enabled", false );
                        }
                        data.put( "value", valueOk ? encoding.uni2html( value ) : "" );
                        fields.put( name, data );
                    } catch( JSONException e ) {
                    }
                }
            }
        }
        return fields;
    }
    
    private Map<String, String> getOptions(Application application, Document document, String name) {
        // A view exists only if addFieldData ran for this document since the last save. Its field
        // component can name a collection that overrides the default options.
        View view = newDocumentViews.get( new DocumentLink( document ) );
        if(view != null) {
            FieldComponent viewComponent = view.getFieldComponentImpl( name );
            if(viewComponent != null) {
                String collectionName = viewComponent.getCollection();
                if(collectionName != null) {
                    ValueList collection = application.getCollectionManager().get( collectionName );
                    if(collection != null && collection.size() > 0) {
                        // A LinkedHashMap keeps the collection's order. Keys are the stored string
                        // values, and values are the formatted, encoded captions.
                        Map<String, String> options = new LinkedHashMap<>();
                        DocumentField field = document.getField( name );
                        for( Value entry : collection ) {
                            String caption = field.formatAndLocalize( application, entry );        
                            options.put( entry.stringValue(),  MobileGuiUtils.encode( caption ) );
                        }
                        return options;
                    }
                }
            }
        }
        // The options from MobileGuiUtils are used when there is no view, no field component, no
        // collection name, or an empty or missing collection. They may be null.
        return MobileGuiUtils.getOptions( application, document, name, false );
    }

    /**
     * Fetches all Employees.
     * 
     * @return The Data as {@link JSONArray}.
     * @throws JSONException
     *             Cannot parse one of the Data into a {@link JSONObject}.
     */
    public JSONArray getEmployees() throws JSONException {
        EncodingManager encoding = EncodingManager.getInstance();
        // The query keeps employees with Active = true that also match the Status expression
        // against 'Abstract'.
        Query query = Query.create( true, "Employee" );
        query.add( Query.exp( "Active", "=", new Value( true ) ) );
        query.add( Query.exp( "Status", "~*", new Value( "Abstract" ), true ) );
        // With the unit restriction, an employee must match at least one of the current user's
        // units, because the unit expressions are ORed together.
        if( config.getRestrictEmployeesToUnit() ) {
            Document user = config.getUserDocument();
            List<QueryExpression> exps = new ArrayList<>();
            for( Value unit : user.collectionValue( "Unit" ) ) {
                exps.add( Query.exp( "Unit", "~", unit ) );
            }
            query.add( Query.or( exps ) );
        }
        CollectionDocument employees = application.perform( query );
        JSONArray all = new JSONArray();
        for( Document employee : employees ) {
            // Employees with an access level below 1 for the current user are skipped.
            if( employee.getAccess() >= 1 ) {
                JSONObject data = new JSONObject();
                // The name and prefix are built from the configured caption fields. An empty name
                // falls back to the document caption and an empty prefix to ''.
                String name = J.onEmpty( getConfiguredCaption( config.getEmployeeCaptionConfig(), employee ),
                    employee.getCaption( false ) );
                String prefix = J.onEmpty( getConfiguredCaption( config.getEmployeePrefixConfig(), employee ), "" );
                data.put( "name", MobileGuiUtils.encode( name ) );
                data.put( "prefix", MobileGuiUtils.encode( prefix ) );
                data.put( "link", encoding.uni2html( employee.createDocumentLink().toString() ) );
                all.put( data );
            }
        }
        return all;
    }

    private String getConfiguredCaption(String fields, Document document) {
        // The field list is split at spaces, commas and semicolons, and a null list counts as
        // empty. Each field the document has with a non-empty localized value is appended after a
        // space, and the leading space is cut at the end. For example, 'A,B' with values 'x' and
        // '' gives 'x'.
        String caption = "";
        String[] list = J.onNull( fields, "" ).split( "[ ,;]" );
        for( String field : list ) {
            String value = document.has( field ) ? document.getLocalizedValue( field ) : null;
            if( !J.isEmpty( value ) ) {
                caption += " " + value;
            }
        }
        return caption.length() > 0 ? caption.substring( 1 ) : caption;
    }

    /**
     * Fetches all Units.
     * 
     * @return The Data as {@link JSONArray}.
     * @throws JSONException
     *             Cannot parse one of the Data into a {@link JSONObject}.
     */
    public JSONArray getUnits() throws JSONException {
        EncodingManager encoding = EncodingManager.getInstance();
        CollectionDocument units = new CollectionDocument( application );
        // With the restriction, only the user's own units are listed. Units that cannot be found
        // are skipped without a problem.
        if( config.getRestrictEmployeesToUnit() ) {
            Document user = config.getUserDocument();
            for( Value unit : user.collectionValue( "Unit" ) ) {
                try {
                    units.addDocument( application.load( unit.documentLinkValue() ) );
                } catch( DataNotFoundException e ) {
                }
            }
        } else {
            units = application.perform( Query.create( true, "Unit" ) );
        }
        JSONArray all = new JSONArray();
        for( Document unit : units ) {
            // Units with an access level below 1 are skipped, as employees are.
            if( unit.getAccess() >= 1 ) {
                JSONObject data = new JSONObject();
                data.put( "name", encoding.uni2html( unit.getCaption( false ) ) );
                data.put( "link", encoding.uni2html( unit.createDocumentLink().toString() ) );
                all.put( data );
            }
        }
        return all;
    }

    /**
     * Fetches all Members of a Unit.
     * 
     * @param link
     *            The DocumentLink of the Unit.
     * @return The Data as {@link JSONArray}.
     */
    public JSONArray getUnitMembers(String link) {
        EncodingManager encoding = EncodingManager.getInstance();
        JSONArray data = new JSONArray();
        try {
            Document unitDocument = application.getDocument( new DocumentLink( link ) );
            // Members are filtered again here: inactive members and those whose Status starts with
            // 'Abstract' are dropped. Only their encoded links are returned.
            CollectionDocument members = new Unit( unitDocument ).getMembers( true, true );
            for( Document member : members ) {
                if( member.booleanValue( "Active" ) && !member.stringValue( "Status" ).startsWith( "Abstract" ) ) {
                    data.put( encoding.uni2html( member.createDocumentLink().toString() ) );
                }
            }
        } catch( Exception e ) {
            addProblem( ERROR, "Cannot load Document for '" + link + "'." );
            if( e instanceof DataNotFoundException ) {
                application.log( e );
            }
        }
        return data;
    }

    /**
     * Fetches all types for selection.
     * 
     * @return The Data as {@link JSONArray}.
     */
    public JSONArray getTypes() {
        EncodingManager encoding = EncodingManager.getInstance();
        // Types are collected by name. A later type whose Type name is already present is keyed
        // 'Type.Id', so two configurations of one document type both appear. The HashMap leaves
        // the output order unspecified.
        Map<String, Map<String, String>> types = new HashMap<>();
        for( Document type : config.getAvailableTypes().values() ) {
            Map<String, String> data = new HashMap<>();
            String typeName = type.stringValue( "Type" );
            String name = typeName;
            if( types.containsKey( typeName ) ) {
                name += "." + type.stringValue( "Id" );
            }
            data.put( "name", name );
            data.put( "caption", encoding.uni2html( application.name( typeName ) ) );
            // 'new' and 'move' pass the stored Createable and Moveable strings through. 'check'
            // and 'navigate' are reduced to '0' or '1'.
            data.put( "new", type.stringValue( "Createable" ) );
            data.put( "move", type.stringValue( "Moveable" ) );
            data.put( "check", J.isEmpty( type.stringValue( "Check" ) ) ? "0" : "1" );
            data.put( "color", getColor( type ) );
            data.put( "icon", TeamCalendar2Config.getIcon( type ) );
            data.put( "navigate", type.booleanValue( "Navigateable" ) ? "1" : "0" );
            // 'hideTime' is present only when the type has a value for HideTime.
            if( type.hasValue( "HideTime" ) ) {
                data.put( "hideTime", type.booleanValue( "HideTime" ) ? "1" : "0" );
            }
            types.put( name, data );
        }
        JSONArray all = new JSONArray();
        for( Map<String, String> type : types.values() ) {
            all.put( new JSONObject( type ) );
        }
        return all;
    }

    private String getColor(Document type) {
        // An explicit, non-empty Color value on the type is used first. Otherwise a default is
        // chosen by Type name; for example, 'Action' gives '#' plus the hex of ACTION_COLOR. Other
        // names give null.
        Value value = type.getValue( "Color" );
        if( value != null && !value.isNull() && !J.isEmpty( value.stringValue() ) ) {
            return value.stringValue();
        }
        Color color = null;
        String name = type.stringValue( "Type" );
        if( "TimeEntry".equals( name ) ) {
            color = TeamCalendarModel.TIME_ENTRY_COLOR;
        } else if( "WorkingTime".equals( name ) ) {
            color = TeamCalendarModel.WORKING_TIME_COLOR;
        } else if( "Action".equals( name ) ) {
            color = TeamCalendarModel.ACTION_COLOR;
        } else if( "Holiday".equals( name ) ) {
            color = TeamCalendarModel.HOLIDAY_COLOR;
        } else if( "Milestone".equals( name ) ) {
            color = TeamCalendarModel.MILESTONE_COLOR;
        } else if( "Todo".equals( name ) ) {
            color = TeamCalendarModel.TODO_COLOR;
        } else if( "Job".equals( name ) ) {
            color = TeamCalendarModel.JOB_COLOR;
        } else if( "Delegation".equals( name ) ) {
            color = TeamCalendarModel.DELEGATION_COLOR;
        }
        return color != null ? "#" + Value.toHex( color ) : null;
    }

    /**
     * Fetches all available Interval-Types.
     * 
     * @return The Data as {@link JSONArray}
     * @throws JSONException
     *             Cannot parse one of the Data into a {@link JSONObject}.
     */
    public JSONArray getIntervals() throws JSONException {
        EncodingManager encoding = EncodingManager.getInstance();
        JSONArray all = new JSONArray();
        // The intervals are a fixed list of three, captioned from the Timeline category.
        String[] names = new String[] { "Week", "Month", "Quarter" };
        for( String name : names ) {
            JSONObject data = new JSONObject();
            data.put( "name", name );
            data.put( "caption", encoding.uni2html( new LocalizedString( "Timeline", name ).toString( application ) ) );
            all.put( data );
        }
        return all;
    }

    /**
     * Fetches all available Views.
     * 
     * @return The Data as {@link JSONArray}
     * @throws JSONException
     *             Cannot parse one of the Data into a {@link JSONObject}.
     */
    public JSONArray getViews() throws JSONException {
        EncodingManager encoding = EncodingManager.getInstance();
        JSONArray all = new JSONArray();
        // The view modes come from the configuration and are captioned from the
        // Value.CalendarViewMode category.
        for( Value mode : config.getViewModes() ) {
            String name = mode.stringValue();
            JSONObject data = new JSONObject();
            data.put( "name", name );
            data.put( "caption", encoding.uni2html(
                new LocalizedString( "Value.CalendarViewMode", name ).toString( application ) ) );
            all.put( data );
        }
        return all;
    }

    /**
     * Fetches all available predefined durations.
     * 
     * @return The Data as {@link JSONArray}
     * @throws JSONException
     *             Cannot parse one of the Data into a {@link JSONObject}.
     */
    public JSONArray getDurations() throws JSONException {
        EncodingManager encoding = EncodingManager.getInstance();
        JSONArray all = new JSONArray();
        Map<String, String> durations = config.getDurations();
        // Each duration is split at '-' into start and end. For example, '08:00-12:00' gives start
        // '08:00' and end '12:00'. Every value must contain a '-', since times[1] is read.
        for( String name : durations.keySet() ) {
            String duration = durations.get( name );
            String[] times = duration.split( "-" );
            JSONObject entry = new JSONObject();
            entry.put( "name", name );
            entry.put( "caption", encoding.uni2html( getCaption( name ) ) );
            entry.put( "start", times[0] );
            entry.put( "end", times[1] );
            all.put( entry );
        }
        return all;
    }

    /**
     * Fetches all available Templates.
     * 
     * @return The Data as {@link JSONArray}.
     * @throws JSONException
     *             Cannot parse one of the Data into a {@link JSONObject}.
     */
    public JSONArray getTemplates() throws JSONException {
        // With templates disabled, an empty array is returned without reading the configuration.
        if( !getTemplateEnabled() )
            return new JSONArray();
        EncodingManager encoding = EncodingManager.getInstance();
        JSONArray all = new JSONArray();
        CollectionDocument templates = config.getTemplates();
        for( Document template : templates ) {
            JSONObject tpl = new JSONObject();
            tpl.put( "name", encoding.uni2html( template.stringValue( "Name" ) ) );
            tpl.put( "link", encoding.uni2html( template.createDocumentLink().toString() ) );
            tpl.put( "interval", template.stringValue( "Interval" ) );
            // Employee links and type names are sent as arrays of encoded strings.
            tpl.put( "employees", toJSONArray( template.collectionValue( "Employees" ) ) );
            tpl.put( "types", toJSONArray( template.collectionValue( "Types" ) ) );
            all.put( tpl );
        }
        return all;
    }

    /**
     * Creates a new Template.
     * 
     * @param json
     *            The Data about the Template.
     * @throws JSONException
     *             Cannot parse one of the Data into a {@link JSONObject}.
     */
    public void createTemplate(String json) throws JSONException {
        // Creating needs both the enabled flag and the create flag; otherwise the call returns
        // without doing anything.
        if( !getTemplateCreate() )
            return;
        JSONObject data = new JSONObject( json );
        if( data != null ) {
            Document template = application.create( "TeamCalendar2Template" );
            setTemplateData( template, data );
            try {
                // A BsmException from saving is caught without adding a problem.
                template.save( false );
            } catch( BsmException e ) {
            }
        }
    }

    /**
     * Updates an already existing Template.
     * 
     * @param json
     *            The Data about the Template.
     * @throws JSONException
     *             Cannot parse one of the Data into a {@link JSONObject}.
     */
    public void updateTemplate(String json) throws JSONException {
        if( !getTemplateUpdate() )
            return;
        JSONObject data = new JSONObject( json );
        if( data != null ) {
            // The template to update is found by the 'link' key. A missing key throws
            // JSONException to the caller.
            String link = data.getString( "link" );
            try {
                Document template = application.load( new DocumentLink( link ) );
                setTemplateData( template, data );
                template.save( false );
            } catch( BsmException e ) {
            }
        }
    }

    private void setTemplateData(Document document, JSONObject data) throws JSONException {
        ValueList users = new ValueList();
        // Users is set to a one-element list holding the current user's link, which replaces the
        // earlier value.
        users.add( config.getUserLink() );
        document.set( "Users", users );
        document.set( "Name", data.getString( "name" ) );
        document.set( "Interval", data.getString( "interval" ) );
        // Employees are parsed as document links, and malformed ones are dropped. Types are kept
        // as plain strings.
        document.set( "Employees", toDocumentLinkList( data.getString( "employees" ) ) );
        document.set( "Types", toValueList( data.getString( "types" ), null ) );
    }

    /**
     * Returns true when Templates are enabled.
     * 
     * @return True is Templates are enabled.
     */
    public boolean getTemplateEnabled() {
        return config.getTemplateEnabled();
    }

    /**
     * Returns true when Templates can be created.
     * 
     * @return True is Templates can be created.
     */
    public boolean getTemplateCreate() {
        return getTemplateEnabled() && config.getTemplateCreate();
    }

    /**
     * Returns true when Templates can be updated.
     * 
     * @return True is Templates can be updated.
     */
    public boolean getTemplateUpdate() {
        return getTemplateEnabled() && config.getTemplateUpdate();
    }

    /**
     * Returns true when you can go to the Template's.
     * 
     * @return True is you can go to the Template's.
     */
    public boolean getTemplateGoto() {
        return getTemplateEnabled() && config.getTemplateGoto();
    }

    /**
     * Returns true when all entries in the same View has the same height.
     * 
     * @return True if entries in the same View has the same height.
     */
    public boolean getFixedEntryHeight() {
        return config.getFixedEntryHeight();
    }

    /**
     * Gets the defined duration of an half-day, based on the {@link TeamCalendar2Config}
     * 
     * @return The duration of an half-day
     */
    public double getHalfDayDuration() {
        return config.getHalfDayDuration();
    }

    /**
     * Creates new Entries as copy of the given entries.
     * 
     * @param json
     *            The Data as {@link JSONObject}.
     * @return The newly created Entries as {@link JSONObject}.
     * @throws JSONException
     *             Cannot parse one of the Data into a {@link JSONObject}.
     * @throws ParseException
     *             Cannot parse the given Date.
     */
    public JSONObject copy(String json) throws JSONException, ParseException {
        JSONObject data = new JSONObject( json );
        JSONArray links = data.getJSONArray( "links" );
        // 'offset' gives the shift in days directly. When 'toDate' is present, it replaces the
        // offset with the day distance from the earliest copied start.
        Integer offset = data.has( "offset" ) ? data.getInt( "offset" ) : null;
        DateTime toDate = !data.has( "toDate" ) ? null : new DateTime( formatter.parse( data.getString( "toDate" ) ) );
        DateTime earliestStart = null;
        for( int i = 0; i < links.length(); i++ ) {
            String link = links.getString( i );
            try {
                Document org = application.load( new DocumentLink( link ) );
                DateTime start = org.dateTimeValue( getConfig( link, "Start" ) );
                // The earliest start is replaced whenever daysTill from a start to the current
                // earliest is positive. Unloadable or malformed links are skipped in both passes.
                if( earliestStart == null || start.daysTill( earliestStart ) > 0 ) {
                    earliestStart = start;
                }
            } catch( DataNotFoundException e ) {
            } catch( MalformedDocumentLinkException e ) {
            }
        }
        // The earliest start is set to the start of its day, so the shift counts whole days. For
        // example, an earliest start of Monday 10:00 and a toDate of Thursday give off = 3, and
        // every copy moves three days.
        earliestStart.setMidnight( false );
        int off = (int) (toDate != null ? earliestStart.daysTill( toDate ) : offset);
        for( int i = 0; i < links.length(); i++ ) {
            String link = links.getString( i );
            try {
                Document org = application.load( new DocumentLink( link ) );
                // Each copy is a new document of the original's type, with all values copied by
                // index.
                Document copy = application.create( org.getType() );
                for( int j = 0; j < org.size(); j++ ) {
                    copy.setValue( j, org.getValue( j ) );
                }
                String sField = getConfig( link, "Start" );
                String eField = getConfig( link, "End" );
                // The key is the loop index, '_' and the copy's link, so the copies stay distinct
                // in the maps. saveCache strips everything up to the first '_' when it resolves
                // the link.
                String id = i + "_" + copy.createDocumentLink();
                DateTime start = copy.dateTimeValue( sField );
                start.add( Calendar.DATE, off );
                // The shifted times are stored as pending changes, not set on the copy. saveCache
                // writes them before saving.
                changes.put( id + ".start", dateTimeFormatter.format( start.getTime() ) );
                // The end is shifted only when the original has the configured end field.
                if( org.has( eField ) ) {
                    DateTime end = copy.dateTimeValue( eField );
                    end.add( Calendar.DATE, off );
                    changes.put( id + ".end", dateTimeFormatter.format( end.getTime() ) );
                }
                newDocuments.put( id, copy );
            } catch( DataNotFoundException e ) {
            } catch( MalformedDocumentLinkException e ) {
            }
        }
        // An empty data string skips cacheData. This call therefore only saves the pending copies
        // and returns the saved entries grouped by employee.
        return setData( "", true );
    }

    /**
     * Fetches the User-Preferences.
     * 
     * @return The User-Preferences as {@link JSONObject}.
     * @throws JSONException
     *             Cannot parse one of the Data into a {@link JSONObject}.
     */
    public JSONObject getUserPrefs() throws JSONException {
        JSONObject prefs = new JSONObject();
        // The preferences are read from the configuration. The employee and type lists become
        // arrays of encoded strings.
        prefs.put( "interval", config.getInterval() );
        prefs.put( "period", J.onEmpty( config.getPeriod(), "" ) );
        prefs.put( "fromnow", config.getFromNow() );
        prefs.put( "view", config.getViewMode() );
        prefs.put( "employee", config.getEmployee() );
        prefs.put( "employees", toJSONArray( config.getEmployees() ) );
        prefs.put( "types", toJSONArray( config.getStringEntryTypes() ) );
        return prefs;
    }

    /**
     * Sets the User-Preferences.
     * 
     * @param data
     *            The Data as {@link JSONObject}
     * @throws JSONException
     *             Cannot parse one of the Data into a {@link JSONObject}.
     */
    public void setUserPref(String data) throws JSONException {
        JSONObject prefs = new JSONObject( data );
        // Each preference is applied only when its key is present, so any subset of keys may be
        // sent.
        if( prefs.has( "employee" ) ) {
            String link = prefs.getString( "employee" );
            try {
                config.setEmployee( new DocumentLink( link ) );
            } catch( MalformedDocumentLinkException e ) {
                addProblem( ERROR, "Cannot set Employee '" + link + "' to User-Preference." );
            }
        }
        if( prefs.has( "employees" ) ) {
            ValueList employees = toDocumentLinkList( prefs.getString( "employees" ) );
            // When the new employee list is larger than the current one, the loaded calendar data
            // is reloaded before the list is replaced.
            if( employees.size() > config.getEmployees().size() ) {
                this.data.reload();
            }
            config.setEmployees( employees );
        }
        if( prefs.has( "units" ) ) {
            config.setUnits( toDocumentLinkList( prefs.getString( "units" ) ) );
        }
        if( prefs.has( "interval" ) ) {
            config.setInterval( prefs.getString( "interval" ) );
        }
        if( prefs.has( "period" ) ) {
            config.setPeriod( prefs.getString( "period" ) );
        }
        if( prefs.has( "fromnow" ) ) {
            config.setFromNow( prefs.getBoolean( "fromnow" ) );
        }
        if( prefs.has( "view" ) ) {
            config.setViewMode( prefs.getString( "view" ) );
        }
        if( prefs.has( "types" ) ) {
            config.setStringEntryTypes( toValueList( prefs.getString( "types" ), null ) );
        }
    }

    /**
     * Removes a Document and sets it to the ArchiveManagerContainer.
     * 
     * @param link
     *            The DocumentLink
     * @return True, when the Document was removed successfully.
     */
    public boolean remove(String link) {
        try {
            Document document = application.load( new DocumentLink( link ) );
            // The document is deleted through the default archive manager, and delete's boolean
            // result is returned.
            return document.delete( ArchiveManagerContainer.DEFAULT );
        } catch( BsmException e ) {
            // Only a BsmException is caught here. It is reported and logged, and false is
            // returned.
            addProblem( ERROR, "Error while removing Document '" + link + "'." );
            application.log( e );
            return false;
        }
    }

    /**
     * Sets data for Entries.
     * 
     * @param data
     *            The Data as {@link JSONObject}
     * @param returnChangedOnly
     *            When true it will return the changed Entries as {@link JSONObject}, otherwise it will return an empty
     *            {@link JSONObject}.
     * @return When returnChangedOnly is true: The Data as {@link JSONObject}, otherwise an empty {@link JSONObject}.
     * @throws JSONException
     *             Cannot parse one of the Data into a {@link JSONObject}.
     * @throws ParseException
     *             Cannot parse the given Date.
     */
    public JSONObject setData(String data, boolean returnChangedOnly) throws JSONException, ParseException {
        // A non-empty data string is cached first, so the save below includes it.
        if( !J.isEmpty( data ) ) {
            cacheData( data );
        }
        if( returnChangedOnly ) {
            // saveCache writes, saves and clears every pending change. It returns the documents
            // that saveDocuments did not remove.
            Map<String, Document> changedDocs = saveCache();
            // Entries are returned only for employees currently shown, meaning the selected
            // employee plus the configured employee list.
            ValueList employees = new ValueList();
            employees.add( new Value( config.getEmployee() ) );
            employees.add( config.getEmployees(), false );
            JSONObject jData = new JSONObject();
            for( Document document : changedDocs.values() ) {
                String link = document.createDocumentLink().toString();
                String userField = getConfig( link, "User" );
                if( document.has( userField ) ) {
                    Value users = document.get( userField );
                    byte type = document.getType( userField );
                    // fetchEntry runs after saveCache has cleared the changes, so it reads the
                    // document's saved values.
                    JSONObject entry = fetchEntry( new Entry( document, config ) );
                    if( entry != null ) {
                        // For a collection of users, the entry is added under every listed user
                        // who is shown. For a single user, the entry is added under that user if
                        // shown.
                        if( type == 7 ) {
                            for( Value user : users.collectionValue() ) {
                                if( employees.contains( user ) ) {
                                    String u = user.stringValue();
                                    JSONArray jEmployee = jData.has( u ) ? jData.getJSONArray( u ) : new JSONArray();
                                    jEmployee.put( entry );
                                    jData.put( u, jEmployee );
                                }
                            }
                        } else if( employees.contains( users ) ) {
                            String u = users.stringValue();
                            JSONArray jEmployee = jData.has( u ) ? jData.getJSONArray( u ) : new JSONArray();
                            jEmployee.put( entry );
                            jData.put( u, jEmployee );
                        }
                    }
                }
            }
            // The result maps each employee link string to an array of that employee's changed
            // entries.
            return jData;
        } else {
            // Without returnChangedOnly, the changes are still saved; only the return value
            // differs.
            saveCache();
        }
        return new JSONObject();
    }

    private Map<String, Document> saveCache() {
        Map<String, Document> changedDocuments = new HashMap<>();
        for( Map.Entry<String, String> entry : changes.entrySet() ) {
            // Each change key is split at its last '.' into an id and a type. For example,
            // '0_<link>.start' gives id '0_<link>' and type 'start'.
            String id = StringUtils.beforeLast( entry.getKey(), '.' );
            String type = StringUtils.afterLast( entry.getKey(), '.' );
            try {
                // The document is taken from newDocuments by id first, then from documents already
                // changed in this pass, and only then loaded. Several keys for one document thus
                // update the same instance.
                Document document = newDocuments.get( id );
                // The link is the part of the id after its first '_', or the whole id when that
                // part is empty. This strips the index and 'Split_' prefixes.
                String link = J.onEmpty( StringUtils.afterFirst( id, "_" ), id );
                if( document == null ) {
                    document = changedDocuments.get( link );
                }
                if( document == null ) {
                    document = application.load( new DocumentLink( link ) );
                }
                if( "start".equals( type ) ) {
                    String fieldName = getConfig( link, "Start" );
                    if( fieldName != null ) {
                        // Start and end strings are parsed with the date-time format. A parse
                        // failure adds a problem for that key, and the other keys still proceed.
                        document.setValue( fieldName, new Value( dateTimeFormatter.parse( entry.getValue() ) ) );
                    }
                } else if( "end".equals( type ) ) {
                    String fieldName = getConfig( link, "End" );
                    if( fieldName != null ) {
                        document.setValue( fieldName, new Value( dateTimeFormatter.parse( entry.getValue() ) ) );
                    }
                } else if( "emp".equals( type ) ) {
                    String fieldName = getConfig( link, "User" );
                    if( fieldName != null ) {
                        DocumentField field = document.getField( fieldName );
                        byte fieldType = field.getType();
                        // A type 7 user field takes the whole JSON array as document links. A type
                        // 8 field takes only the array's first element.
                        if( fieldType == 7 ) {
                            document.setValue( fieldName, toDocumentLinkList( entry.getValue() ) );
                        } else if( fieldType == 8 ) {
                            DocumentLink docLink = new DocumentLink( new JSONArray( entry.getValue() ).getString( 0 ) );
                            document.setValue( fieldName, new Value( docLink ) );
                        }
                    }
                } else if( "checked".equals( type ) ) {
                    String fieldName = getConfig( link, "Check" );
                    if( fieldName != null ) {
                        String value = entry.getValue();
                        // '1', 'true' and 'on' mean checked; any other string stores false.
                        boolean checked = "1".equals( value ) || "true".equals( value ) || "on".equals( value );
                        document.setValue( fieldName, new Value( checked ) );
                    }
                } else {
                    // Any other suffix is taken as a field name and set from the raw string.
                    document.setValue( type, new Value( entry.getValue() ) );
                }
                // Documents are collected by id, not by link. A split-off copy and its original
                // are therefore saved separately.
                changedDocuments.put( id, document );
            } catch( ParseException e ) {
                addProblem( ERROR, "Cannot parse Date, it has to match '" + dateTimeFormatter.toPattern() + "'." );
            } catch( JSONException e ) {
            } catch( Exception e ) {
                addProblem( ERROR, "Cannot load Document for '" + id + "'." );
                if( e instanceof DataNotFoundException ) {
                    application.log( e );
                }
            }
        }
        // The changes are cleared after saving whether or not each document was saved. Failed ones
        // remain only as problems.
        saveDocuments( changedDocuments );
        clearChanges();
        return changedDocuments;
    }

    private void saveDocuments(Map<String, Document> documents) {
        List<String> remove = new Vector<>();
        for( Map.Entry<String, Document> entry : documents.entrySet() ) {
            Document changed = entry.getValue();
            // Only documents with a type configuration are saved; the rest go to the else branch
            // below.
            if( config.getConfig( changed ) != null ) {
                boolean ok = false;
                // The loop repeats only after a DuplicateKeyException.
                // autoNumbersAfterCreate(false) is then called on the document, and the save is
                // tried again.
                while( !ok ) {
                    ok = true;
                    try {
                        ChangeState state = changed.getChangeState();
                        // A save that returns false is reported with one problem per invalid
                        // field, each using the field's validity level as its severity. A new
                        // document that fails is dropped from the returned map and from
                        // newDocuments.
                        if( !changed.save( false ) ) {
                            addProblem( ERROR, Phrase.reason( Phrase.cannotSave(
                                application.getCaption( changed.createDocumentLink() ) ), "" ) );
                            DocumentValidity validity = changed.getValidity();
                            if( validity != null ) {
                                for( Iterator<String> iter = validity.invalidFields(); iter.hasNext(); ) {
                                    String fieldname = iter.next();
                                    addProblem( validity.getValidity( fieldname ), application.name( fieldname ) + ": "
                                        + validity.getComment( fieldname, new Language( application.getLanguage() ) ) );
                                }
                            }
                            if( state == ChangeState.New || state == ChangeState.NeedInsert ) {
                                remove.add( entry.getKey() );
                            }
                            // ok is already true at this point, so continue leaves the retry loop
                            // and skips data.update.
                            continue;
                        }
                        // Each saved document is pushed into the loaded calendar data, so later
                        // load calls include it.
                        data.update( changed );
                    } catch( DuplicateKeyException e ) {
                        changed.autoNumbersAfterCreate( false );
                        ok = false;
                    } catch( Exception e ) {
                        // Any other exception is reported and logged and ends the attempts for
                        // this document, which stays in the returned map.
                        addProblem( ERROR, Phrase.cannotSave(
                            application.getCaption( changed.createDocumentLink() ) ).toString( application ) + "." );
                        application.log( e );
                    }
                }
            } else {
                // A document without a matching configuration is not saved. It is dropped from
                // both maps, and a problem asks the user to contact the administrator.
                remove.add( entry.getKey() );
                DocumentLink link = changed.createDocumentLink();
                addProblem( ERROR,
                    application.getCaption( "TeamCalendar2", "No matching Configuration found for $0",
                        application.getCaption( link ) ) + ". "
                        + application.getCaption( "System", "Please contact your administrator." ) );
            }
        }
        // Keys are removed only after the loop, because the map is being iterated through its
        // entry set.
        for( String key : remove ){
            documents.remove( key );
            newDocuments.remove( key );
        }
        // All views are dropped after each save, so getOptions uses the default options until
        // addFieldData builds new views.
        newDocumentViews.clear();
    }
    
    /**
     * Adds Data to the Document when the Data has a correct format.
     * 
     * @param document
     *            The Document
     * @param data
     *            The Data as {@link JSONObject}
     */
    public void addFieldData(Document document, String data) {
        try {
            // Data that is not a JSON object is ignored.
            addFieldData( document, new JSONObject( data ) );
        } catch( JSONException e ) {
        }
    }

    /**
     * Adds Data to the Document.
     * 
     * @param document
     *            The Document
     * @param values
     *            The Data
     */
    public void addFieldData(Document document, JSONObject values) {
        // Only values that differ from the document's current ones are set and confirmed, so
        // unchanged fields are left untouched.
        Map<String, Value> changes = getChanges( document, values );
        for(String name : changes.keySet()) {
            Value value = changes.get( name );
                    
            // A type 7 value going into a field that is not type 7 is reduced to its first
            // element, such as a one-link array for a single-link field.
            if( value.getType() == 7 ) {
                if( document.getType( name ) == 7 ) {
                    document.set( name, value );
                } else {
                    document.set( name, value.collectionValue().get( 0 ) );
                }
            } else {
                document.set( name, value );
            }
            try {
                // One view is kept per document link. An existing view gets the updated document,
                // and then the changed field name is passed to Migration.confirmValue with that
                // view.
                DocumentLink key = new DocumentLink( document ); 
                View view = newDocumentViews.get( key );
                if( view == null ) {
                    view = application.createDocumentView( document );
                    newDocumentViews.put( key, view );
                } else {
                    view.setDocument( document );
                }
                Migration.confirmValue( view, view.getDocument(), name );
            } catch( ApplicationException e1 ) {
            }

        }
    }
    
    private Map<String, Value> getChanges(Document document, JSONObject values){
        JSONArray names = values.names();
        String name;
        Map<String, Value> changes = new HashMap<String, Value>();
        Value old, value;
        for( int i = 0; i < names.length(); i++ ) {
            try {
                name = names.getString( i );
                if( document.has( name ) ) {
                    old = document.getValue( name );
                    String rawValue = values.getString( name );
                    // A value starting with '[' is read as a JSON array: first as document links,
                    // then as plain strings if none of them parse. Any other value becomes a
                    // single string value.
                    if( rawValue.startsWith( "[" ) ) {
                        ValueList list = toDocumentLinkList( rawValue );
                        if( list.size() <= 0 ) {
                            list = toValueList( rawValue, null );
                        }
                        value = new Value( list );
                    } else {
                        value = new Value( rawValue );
                    }

                    // Only values unequal to the current one are returned, keyed by field name.
                    if( !old.equals( value ) ) {
                        changes.put( name, value );
                    }
                }
            } catch( JSONException ex ) {

            }
        }
        return changes;
    }

    private void cacheFieldData(Document document, JSONObject values) {
        cacheFieldData( document, values, "" );
    }

    /**
     * Only fields the document has are cached, and values starting with '[' are skipped here.
     */
    private void cacheFieldData(Document document, JSONObject values, String keyPrefix) {
        JSONArray names = values.names();
        for( int i = 0; i < names.length(); i++ ) {
            try {
                String field = names.getString( i );
                if( document.has( field ) ) {
                    String value = values.getString( field );
                    Value old = document.getValue( field );
                    // The key is the prefix, the document's link, '.' and the field name, which is
                    // the same shape that saveCache splits.
                    String cacheKey = keyPrefix + document.createDocumentLink().toString() + "." + field;
                    if( !value.startsWith( "[" ) ) {
                        // A value equal to the stored one removes any pending change for that
                        // field. Sending the original value back therefore undoes an earlier edit.
                        if( !J.isNull( old ) && old.equals( new Value( value ) ) ) {
                            changes.remove( cacheKey );
                        } else {
                            changes.put( cacheKey, value );
                        }
                    }
                }
            } catch( JSONException ex ) {
            }
        }
    }

    public void cacheData(String data) throws JSONException {
        // The input is an object keyed by entry link, and each member holds that entry's new
        // values.
        JSONObject jData = new JSONObject( data );
        JSONArray links = jData.names();
        for( int i = 0; i < links.length(); i++ ) {
            String link = links.getString( i );
            try {
                // An existing entry's changes are cached under its own link. The order matters
                // because the time and checked helpers remove their keys from json before
                // cacheFieldData looks at the rest.
                Document event = application.load( new DocumentLink( link ) );
                if( event != null ) {
                    JSONObject json = jData.getJSONObject( link );
                    cacheTimes( event, json, "start" );
                    cacheTimes( event, json, "end" );
                    cacheEmployees( event, json );
                    cacheChecked( event, json );
                    cacheFieldData( event, json );
                    // A half-day entry is split after caching. The morning part keeps the original
                    // link, and the afternoon part becomes a new document.
                    if( json.has( "halfday" ) && json.getBoolean( "halfday" ) ) {
                        splitToHalfDay( event, jData.getJSONObject( link ) );
                    }
                }
            } catch( MalformedDocumentLinkException e ) {
                // A key that is not a valid document link stands for a new entry. The text before
                // its first '.' is the document type to create.
                JSONObject json = jData.getJSONObject( link );
                String type = StringUtils.beforeFirst( link, "." );
                // 'daily' is checked before 'split'. Only when neither is set is a single new
                // document created.
                if( json.has( "daily" ) && json.getBoolean( "daily" ) ) {
                    try {
                        splitDaily( type, json );
                    } catch( Exception ex ) {
                        // A failure while splitting is only logged; no problem is added.
                        application.log( ex );
                    }
                } else if( json.has( "split" ) && json.getBoolean( "split" ) ) {
                    try {
                        splitDays( type, json );
                    } catch( Exception ex ) {
                        application.log( ex );
                    }
                } else {
                    Document event = application.create( type );
                    cacheTimes( event, json, "start" );
                    cacheTimes( event, json, "end" );
                    cacheEmployees( event, json );
                    cacheChecked( event, json );
                    cacheFieldData( event, json );
                    // The new document is held under its own link string, without a prefix, until
                    // saveCache runs.
                    newDocuments.put( event.createDocumentLink().toString(), event );
                    if( json.has( "halfday" ) && json.getBoolean( "halfday" ) ) {
                        splitToHalfDay( event, jData.getJSONObject( link ) );
                    }
                }
            } catch( DataNotFoundException e ) {
                // A link that parses but names no document is reported and logged. The other links
                // in the input are still processed.
                addProblem( ERROR, "Cannot load Document for '" + link + "'." );
                application.log( e );
            } catch( JSONException e ) {
            }
        }
    }

    private void splitToHalfDay(Document event, JSONObject json) throws JSONException {
        String link = event.createDocumentLink().toString();
        // The second half is a copy of the event with all values copied by index, and
        // autoNumbersAfterCreate(false) is called on it. Its keys carry the 'Split_' prefix.
        Document newEvent = application.create( event.getType() );
        for( int j = 0; j < event.size(); j++ ) {
            newEvent.setValue( j, event.getValue( j ) );
        }
        newEvent.autoNumbersAfterCreate( false );
        String keyPrefix = "Split_";
        String nLink = keyPrefix + newEvent.createDocumentLink().toString();

        Map<String, String> durations = config.getDurations();
        // Both halves take their times from the configured 'Morning' and 'Afternoon' durations.
        TimePeriod morning = TimePeriod.parse( durations.get( "Morning" ) );
        TimePeriod afternoon = TimePeriod.parse( durations.get( "Afternoon" ) );

        // The day is the date part of a pending start, or of the stored start when none is
        // pending. The original is then set to the morning times and the copy to the afternoon
        // times on that day.
        String day = StringUtils.beforeFirst( changes.get( link + ".start" ), " " );
        if( day == null || day.isEmpty() ) {
            day = formatter.format( event.get( getConfig( link, "Start" ) ).dateTimeValue().getTime() );
        }
        changes.put( link + ".start", day + " " + morning.getStart().getTimeString() );
        changes.put( link + ".end", day + " " + morning.getEnd().getTimeString() );
        changes.put( nLink + ".start", day + " " + afternoon.getStart().getTimeString() );
        changes.put( nLink + ".end", day + " " + afternoon.getEnd().getTimeString() );

        // Start and end are removed so that the copy's cache calls below do not replace the
        // afternoon times. json is the same object that the earlier cache calls already stripped
        // of the keys they handled.
        json.remove( "start" );
        json.remove( "end" );
        cacheEmployees( newEvent, json, keyPrefix );
        cacheChecked( newEvent, json, keyPrefix );
        cacheFieldData( newEvent, json, keyPrefix );
        newDocuments.put( nLink, newEvent );
    }

    private void splitDays(String type, JSONObject json) throws JSONException, ParseException {
        Date start = dateTimeFormatter.parse( json.getString( "start" ) );
        Date end = dateTimeFormatter.parse( json.getString( "end" ) );
        if( start != null && end != null ) {
            int j = 0;
            // DateUtils.iterator walks from start to end. Each day gets its own new document and
            // the key prefix j + '_', with j counting from 0.
            for( Iterator<Date> iter = DateUtils.iterator( start, end ); iter.hasNext(); ) {
                Date current = iter.next();
                Document event = application.create( type );
                String keyPrefix = j + "_";
                String key = keyPrefix + event.createDocumentLink().toString();
                DateTime d = new DateTime( current );
                d.setMidnight( false );
                // Each day runs from midnight to 23:59:59.999. The first day keeps the client's
                // start and the last day its end, e.g. Mon 14:00 to Wed 10:00 gives Mon
                // 14:00–23:59:59, Tue as a full day, and Wed 00:00–10:00. A range within one day
                // keeps the client's start and end.
                changes.put( key + ".start", dateTimeFormatter.format( d.getTime() ) );
                // Setting midnight with true and subtracting one millisecond gives the day's last
                // moment. The time format drops the milliseconds, so the stored end reads
                // 23:59:59.
                DateTime d1 = new DateTime( current );
                d1.setMidnight( true );
                d1.add( Calendar.MILLISECOND, -1 );
                changes.put( key + ".end", dateTimeFormatter.format( d1.getTime() ) );
                if( j == 0 ) {
                    changes.put( key + ".start", json.getString( "start" ) );
                }
                // In a single-day range both overrides apply, since the first day is also the
                // last.
                if( !iter.hasNext() ) {
                    changes.put( key + ".end", json.getString( "end" ) );
                }
                // Employee, checked and field values from the request are cached for each day's
                // document under that day's prefix.
                cacheEmployees( event, json, keyPrefix );
                cacheChecked( event, json, keyPrefix );
                cacheFieldData( event, json, keyPrefix );
                newDocuments.put( key, event );
                j++;
            }
        }

    }

    private void splitDaily(String type, JSONObject json) throws JSONException, ParseException {
        Date start = dateTimeFormatter.parse( json.getString( "start" ) );
        Date end = dateTimeFormatter.parse( json.getString( "end" ) );
        if( start != null && end != null ) {
            // Only the times of day are compared. A range that starts later in the day than it
            // ends is refused with a problem, and nothing is cached.
            Time startTime = new Time( start );
            Time endTime = new Time( end );

            if( startTime.compareTo( endTime ) > 0 ) {
                addProblem( ERROR, "Start time must be before end time." );
            } else {
                int j = 0;
                // Each day gets one entry from the start time to the end time. For example, a
                // start of 08:00 on day one and an end of 17:00 on day three give three entries
                // from 08:00 to 17:00.
                for( Iterator<Date> iter = DateUtils.iterator( start, end ); iter.hasNext(); ) {
                    Date current = iter.next();
                    Document event = application.create( type );
                    String keyPrefix = j + "_";
                    String key = keyPrefix + event.createDocumentLink().toString();
                    DateTime d = new DateTime( current );
                    d.setTime( startTime );
                    changes.put( key + ".start", dateTimeFormatter.format( d.getTime() ) );
                    DateTime d1 = new DateTime( current );
                    d1.setTime( endTime );
                    changes.put( key + ".end", dateTimeFormatter.format( d1.getTime() ) );
                    // The first day keeps the client's full start string. When there is more than
                    // one day, the last day keeps the client's full end string.
                    if( j == 0 ) {
                        changes.put( key + ".start", json.getString( "start" ) );
                    } else if( !iter.hasNext() ) {
                        changes.put( key + ".end", json.getString( "end" ) );
                    }
                    cacheEmployees( event, json, keyPrefix );
                    cacheChecked( event, json, keyPrefix );
                    cacheFieldData( event, json, keyPrefix );
                    newDocuments.put( key, event );
                    j++;
                }
            }
        }
    }

    private void cacheChecked(Document event, JSONObject data) {
        cacheChecked( event, data, "" );
    }

    private void cacheChecked(Document event, JSONObject data, String keyPrefix) {
        if( data.has( "checked" ) ) {
            String link = event.createDocumentLink().toString();
            // The Check field comes from the type configuration. Without one, any pending checked
            // change is dropped and the key stays in data.
            String field = getConfig( link, "Check" );
            String cacheKey = keyPrefix + link + ".checked";
            if( !J.isEmpty( field ) ) {
                try {
                    String value = data.getString( "checked" );
                    Value old = event.getValue( field );
                    // '1', 'true' and 'on' count as checked. If the stored boolean already
                    // matches, the pending change is removed instead of stored.
                    boolean checked = "1".equals( value ) || "true".equals( value ) || "on".equals( value );
                    if( !J.isNull( old ) && old.booleanValue() == checked ) {
                        changes.remove( cacheKey );
                    } else {
                        changes.put( cacheKey, value );
                    }
                    // Removing the key keeps cacheFieldData from handling it a second time.
                    data.remove( "checked" );
                } catch( JSONException e ) {
                }
            } else {
                changes.remove( cacheKey );
            }
        }
    }

    private void cacheTimes(Document event, JSONObject data, String fieldName) {
        cacheTimes( event, data, fieldName, "" );
    }

    private void cacheTimes(Document event, JSONObject data, String fieldName, String keyPrefix) {
        if( data.has( fieldName ) ) {
            String link = event.createDocumentLink().toString();
            // The JSON key 'start' or 'end' is capitalized to find the configured 'Start' or 'End'
            // field.
            String field = getConfig( link, capitalFirstLetter( fieldName ) );
            String cacheKey = keyPrefix + link + "." + fieldName;
            try {
                String value = data.getString( fieldName );
                if( field != null ) {
                    Value old = event.getValue( field );
                    try {
                        Date start = dateTimeFormatter.parse( value );
                        // A time equal to the stored one removes any pending change. Moving an
                        // entry back to where it was therefore leaves nothing to save.
                        if( !J.isNull( old ) && start.compareTo( old.dateTimeValue().getTime() ) == 0 ) {
                            changes.remove( cacheKey );
                        } else {
                            changes.put( cacheKey, value );
                        }
                    } catch( ParseException e ) {
                        // An unparseable time is reported and not cached, but its key is still
                        // removed from data below.
                        addProblem( ERROR, "Cannot parse Date '" + value + "' for '" + cacheKey + "'." );
                    }
                } else {
                    // Without a configured field, the raw value is cached as is. saveCache then
                    // sets nothing for it, because it finds no field either.
                    changes.put( cacheKey, value );
                }
                data.remove( fieldName );
            } catch( JSONException e ) {
            }
        }
    }

    private void cacheEmployees(Document event, JSONObject data) {
        cacheEmployees( event, data, "" );
    }

    private void cacheEmployees(Document event, JSONObject data, String keyPrefix) {
        if( data.has( "emp" ) ) {
            String link = event.createDocumentLink().toString();
            String field = getConfig( link, "User" );
            if( field != null ) {
                Value old = event.getValue( field );
                try {
                    JSONArray employees = data.getJSONArray( "emp" );
                    String cacheKey = keyPrefix + link + ".emp";
                    String cached = changes.get( cacheKey );
                    // The emp array is compared as text with any pending value, so sending the
                    // same list twice changes nothing. An empty array is ignored.
                    if( cached == null || !cached.equals( employees.toString() ) ) {
                        if( employees.length() > 0 ) {
                            boolean cache = false;
                            if( old != null ) {
                                // For a type 7 field, a change is cached when the count differs or
                                // any sent link is missing from the stored list. For example,
                                // stored [a, b] with sent [b, c] is cached, while [b, a] is not.
                                if( event.getField( field ).getType() == 7 ) {
                                    ValueList oldValues = old.collectionValue();
                                    if( employees.length() != oldValues.size() ) {
                                        cache = true;
                                    } else {
                                        for( int i = 0; i < employees.length(); i++ ) {
                                            if( !oldValues.contains( new Value( employees.getString( i ) ) ) ) {
                                                cache = true;
                                            }
                                        }
                                    }
                                } else if( employees.length() == 1
                                    && !employees.getString( 0 ).equals( old.stringValue() ) ) {
                                    cache = true;
                                }
                            } else {
                                // With no stored value, any non-empty list is cached.
                                cache = true;
                            }
                            if( !cache ) {
                                changes.remove( cacheKey );
                            } else {
                                changes.put( cacheKey, employees.toString() );
                            }
                        }
                    }
                } catch( JSONException e ) {
                }
                // The user field's name is removed from data, not the 'emp' key. cacheFieldData
                // therefore does not also handle a value sent under that field name.
                data.remove( field );
            }
        }
    }

    public void clearChanges() {
        changes.clear();
    }

    /**
     * Drops all pending changes and reloads the calendar data. newDocuments and the working-time
     * cache are kept.
     */
    public void reload() {
        clearChanges();
        data.reload();
    }

    private JSONArray toJSONArray(ValueList values) throws JSONException {
        EncodingManager encoding = EncodingManager.getInstance();
        JSONArray jArray = new JSONArray();
        for( Value value : values ) {
            // Each value's string form is HTML-encoded before it is added.
            jArray.put( encoding.uni2html( value.stringValue() ) );
        }
        return jArray;
    }

    private ValueList toDocumentLinkList(String data) throws JSONException {
        ValueList values = new ValueList();
        JSONArray jArray = new JSONArray( data );
        for( int i = 0; i < jArray.length(); i++ ) {
            String string = jArray.getString( i );
            try {
                // Strings that are not valid document links are logged and left out, so the list
                // can be shorter than the array.
                values.add( new DocumentLink( string ) );
            } catch( MalformedDocumentLinkException e ) {
                application.log( e, "Cannot add item '" + string + "' to DocumentLink list." );
            }
        }
        return values;
    }

    private ValueList toValueList(String data, String type) throws JSONException {
        ValueList values = new ValueList();
        JSONArray jArray = new JSONArray( data );
        for( int i = 0; i < jArray.length(); i++ ) {
            String string = jArray.getString( i );
            // With a type, each string becomes a link in the 'Default' store through createLink.
            // With null, which every call here passes, the strings are kept as they are.
            if( type != null ) {
                values.add( createLink( type, string ) );
            } else {
                values.add( string );
            }
        }
        return values;
    }

    private DocumentLink createLink(String type, String id) {
        return new DocumentLink( "Default", type, new Value( id ) );
    }

    private String capitalFirstLetter(String text) {
        if( !J.isEmpty( text ) ) {
            // Only the first character is upper-cased; for example, 'start' gives 'Start'. Null or
            // empty text is returned unchanged.
            char capital = Character.toUpperCase( text.charAt( 0 ) );
            text = capital + text.substring( 1 );
        }
        return text;
    }

    private Document getConfig(String link) {
        Document config = null;
        // Links starting with '^.|' are looked up first in typeMap, where load recorded their
        // configuration.
        if( link.startsWith( "^.|" ) ) {
            config = typeMap.get( link );
        }
        if( config == null ) {
            try {
                // For a valid link the document type is used. A string that is not a link, such as
                // a type key during creation, is compared as it is.
                link = new DocumentLink( link ).getDocumentType();
            } catch( MalformedDocumentLinkException e ) {
                // For create
            }
            // Only configurations marked Createable can match, and the first one whose Type equals
            // the type is taken. The result, which may be null, is stored in typeMap under that
            // type.
            for( Document current : this.config.getAvailableTypes().values() ) {
                if( current.booleanValue( "Createable" ) && link.equals( current.stringValue( "Type" ) ) ) {
                    config = current;
                    break;
                }
            }
            typeMap.put( link, config );
        }
        return config;
    }

    private String getConfig(String link, String field) {
        String result = null;
        Document config = getConfig( link );
        if( config != null ) {
            // Returns the configured field name, or null when there is no configuration or the
            // value is null or empty.
            Value value = config.getValue( field );
            if( value != null && !value.isNull() ) {
                result = J.onEmpty( value.stringValue(), null );
            }
        }
        return result;
    }
    
    public String getColor(String type) {
        if(colors == null) {
            colors = config.getColors();
        }
        // Returns null for a type that has no configured colour.
        return colors.get( type );
    }

    /**
     * Sets plannings for link passed as a key in the json object.
     * 
     * @param json
     *            The plannings represented as a json string. The json string has the following format: <code>
     *  {
     *      "?JobLink?":{ <br />
     *          "2014-05-01":2, <br />
     *          "2014-05-02":0, <br />
     *          ... <br />
     *      }
     *  }<br />
     * </code> Planning date is the format <code>yyyy-MM-dd</code> and the value is an integer representing the planning
     *            value.
     * @return a JSONObject containing the new plannings for the current link ({@see getPlannings(String link)}).
     * @throws JSONException
     */
    public JSONObject setPlannings(String json) throws JSONException {
        JSONObject result = new JSONObject();
        ComputationCache computationCache = ComputationCache.getInstance( application );
        JSONObject data = new JSONObject( json );
        JSONArray links = data.names();
        for( int i = 0; i < links.length(); i++ ) {
            String link = links.getString( i );
            // Each key is a job link, and its object maps day strings to integer planning values.
            JSONObject workingTime = data.getJSONObject( link );
            JSONArray dates = workingTime.names();
            try {
                Document document = application.load( new DocumentLink( link ) );
                Job job = new Job( document );
                Employee emp = job.getEmployee();

                // Working times are loaded for the job's planning range. A sent date without a
                // working time fails the lookup in the planning setters, and the job is then
                // reported with a WARN problem.
                Map<String, Double> wts = getWorkingTimes( (EmployeeDocument) emp, new DateTime( job
                    .getBeginDatePlanning() ), new DateTime( job.getEndDatePlanning() ) );

                setJobPlannings( job, dates, workingTime, wts, computationCache );
                // Project plannings are written too unless the job uses job plannings. In that
                // case the job plannings are also saved after the job.
                if( !job.getUseJobPlannings() ) {
                    setProjectPlannings( job, dates, workingTime, wts, computationCache );
                }

                try {
                    job.save();
                    if( !job.getUseJobPlannings() ) {
                        job.getJobPlannings().save();
                    }
                } catch( BsmException e ) {
                    addProblem( WARN, "setPlannings: cannot save '" + link + "'" );
                }

                // Each link's answer is the job's plannings read back in the format getPlannings
                // produces.
                result.put( link, getPlannings( job ) );
            } catch( Exception e ) {
                addProblem( WARN, "setPlannings: cannot load document '" + link + "'\n" + e );
                application.log( e );
            }
        }
        return result;
    }

    private void setJobPlannings(Job job, JSONArray dates, JSONObject workingTime, Map<String, Double> wts,
        ComputationCache computationCache) throws ApplicationException, DatastoreException, JSONException {
        JobPlannings jps = job.getJobPlannings();
        // All existing job plannings are removed first, so any date not sent ends up unplanned.
        // The dates null check lets an empty object simply clear them.
        jps.remove();
        for( int j = 0; dates != null && j < dates.length(); j++ ) {
            String date = dates.getString( j );
            // The sent value is halved and multiplied by the day's working time. For example, with
            // a working time of 8.0, a value of 1 plans 4.0 and a value of 2 plans 8.0. A missing
            // value reads as 0.
            double workload = workingTime.optInt( date ) / 2.0; // 1 = half day, 2 = full day
            try {
                DateTime current = new DateTime( formatter.parse( date ) );
                double wt = wts.get( formatter.format( current.getTime() ) );
                jps.set( current, workload * wt, computationCache );
            } catch( ParseException e ) {
                addProblem( WARN, "setPlannings: cannot parse date '" + date + "'" );
            }
        }
    }

    private void setProjectPlannings(Job job, JSONArray dates, JSONObject workingTime, Map<String, Double> wts,
        ComputationCache computationCache) throws ApplicationException, DatastoreException, JSONException {
        ProjectPlannings pps = job.getProjectPlannings();
        // The estimated time is read before the plannings are set to zero and removed, and it is
        // set back at the end.
        double estimated = job.getEstimatedTime();
        // Reset time
        pps.setPlannedTime( 0.0, application );
        pps.removeAll( application );
        // The plannings are fetched again after removeAll. Each date is then planned from that day
        // at 0.0 to the same day at 1.0.
        pps = job.getProjectPlannings();
        for( int j = 0; dates != null && j < dates.length(); j++ ) {
            String date = dates.getString( j );
            double workload = workingTime.optInt( date ) / 2.0; // 1 = half day, 2 = full day
            try {
                DateTime current = new DateTime( formatter.parse( date ) );
                double wt = wts.get( formatter.format( current.getTime() ) );
                pps.setPlannedTime( projectile, new PersonDayTime( current.getTime(), 0.0 ), new PersonDayTime(
                    current.getTime(), 1.0 ), workload * wt, computationCache, true );
            } catch( ParseException e ) {
                addProblem( WARN, "setPlannings: cannot parse date '" + date + "'" );
            }
        }
        // Set estimatedTime
        pps.setPlannedTime( estimated, false, application );
    }

    /**
     * @see getPlannings(Job job)
     * @param link
     * @return
     * @throws JSONException
     */
    public JSONObject getPlannings(String link) throws JSONException {
        JSONObject data = new JSONObject();
        try {
            Document document = application.load( new DocumentLink( link ) );
            Job job = new Job( document );
            data.put( link, getPlannings( job ) );
        } catch( Exception e ) {
            addProblem( WARN, "getPlannings: cannot load document '" + link + "'\n" + e );
            application.log( e );
        }
        return data;
    }

    /**
     * Returns jobPlanning or projectPlannings. Depending if useJobPlannings is set to true or false.
     * 
     * @param job
     * @return a JSONObject containing the plannings of the current job represented in a date as string and as key with
     *         the planning value as integer. Integer value depends on the Planning resolution used by the Job Returned
     *         object has the following format: <code>
     *  {
     *      "2014-05-01":2, <br />
     *      "2014-05-02":0, <br />
     *      "plt":50, <br />
     *      ... <br />
     *  }
     * </code>
     * @throws JSONException
     */
    public JSONObject getPlannings(Job job) throws JSONException {
        if( job.getUseJobPlannings() ) {
            return getJobPlannings( job );
        } else {
            return getProjectPlannings( job );
        }
    }

    /**
     * Returns the project plannings based on the given job object.
     * 
     * @param job
     * @return a JSONObject containing the plannings of the current job represented in a date as string and as key with
     *         the planning value as integer. Integer value depends on the Planning resolution computed by the Job.<br />
     *         Returned object has the following format: <code>
     *  {
     *      "2014-05-01":2, <br />
     *      "2014-05-02":0, <br />
     *      "plt":50, <br />
     *      ... <br />
     *  }
     * </code>
     * @throws JSONException
     */
    public JSONObject getProjectPlannings(Job job) throws JSONException {
        JSONObject plannings = new JSONObject();
        ComputationCache computationCache = ComputationCache.getInstance( application );
        ProjectPlannings pps = job.getProjectPlannings();
        PersonDayTime jobStart = job.getStartTimepoint();
        Employee emp = job.getEmployee();
        SortedSet<ProjectPlanning> planningSet = pps.getPlannings( computationCache, application );
        for( ProjectPlanning planning : planningSet ) {
            // The planning's offset from the job start is truncated to whole days, and its time is
            // spread evenly over its length. For example, 9.0 over 3 days gives 3.0 per day.
            int startOffset = new Double( jobStart.diff( planning.getStart() ) ).intValue();
            double duration = planning.getStart().diff( planning.getEnd() );
            double time = planning.getTime() / duration;
            // A planning with no time adds no days.
            if( time > 0 ) {
                DateTime start = new DateTime( job.getBeginDatePlanning() );
                start.add( Calendar.DATE, startOffset );
                Map<String, Double> wts = getWorkingTimes( (EmployeeDocument) emp, start, (int) duration );
                DateTime current = new DateTime( start );
                for( int i = 0; i < duration; i++ ) {
                    double wt = wts.get( formatter.format( current.getTime() ) );
                    // Every day of this planning is classified from the per-day amount as 1.0 or
                    // 2.0.
                    double value;
                    // A day counts as 1.0 when the per-day amount is at most half that day's
                    // working time, and as 2.0 otherwise. With a working time of 8.0, an amount of
                    // 3.0 gives 1.0 and 5.0 gives 2.0.
                    if( time <= wt / 2.0 ) {
                        value = 1.0;
                    } else {
                        value = 2.0;
                    }
                    String date = formatter.format( current.getTime() );
                    plannings.put( date, value );
                    current.add( Calendar.DATE, 1 );
                }
            }
        }
        // 'plt' carries the job's estimated time next to the day keys.
        plannings.put( "plt", job.getEstimatedTime() );
        return plannings;
    }

    /**
     * Returns the job plannings based on the given job object.
     * 
     * @param job
     * @return a JSONObject containing the plannings of the current job represented in a date as string and as key with
     *         the planning value as integer. Integer value depends on the Planning resolution computed by the Job.<br />
     *         Returned object has the following format: <code>
     *  {
     *      "2014-05-01":2, <br />
     *      "2014-05-02":0, <br />
     *      "plt":50, <br />
     *      ... <br />
     *  }
     * </code>
     * @throws JSONException
     */
    public JSONObject getJobPlannings(Job job) throws JSONException {
        JSONObject plannings = new JSONObject();
        JobPlannings jps = job.getJobPlannings();
        Employee emp = job.getEmployee();
        // Each current job planning covers one day. Days with no time are left out of the result.
        SortedSet<JobPlanning> planningSet = jps.getCurrentPlannings( null );
        for( JobPlanning planning : planningSet ) {
            DateTime date = planning.getDate();
            double time = planning.getTime();
            if( time > 0 ) {
                Map<String, Double> wts = getWorkingTimes( (EmployeeDocument) emp, date, 1 );
                String dateString = formatter.format( date.getTime() );
                double wt = wts.get( dateString );
                // The same half-day rule applies as for project plannings; for example, 4.0
                // against 8.0 gives 1.0.
                if( time <= wt / 2.0 ) {
                    time = 1.0;
                } else {
                    time = 2.0;
                }
                plannings.put( dateString, time );
            }
        }
        plannings.put( "plt", job.getEstimatedTime() );
        return plannings;
    }

    /**
     * Gets the working times for an employee for a start and duration.
     *
     * @param employee an employee
     * @param start the start date time
     * @param duration of the working times in days
     * @return a map containing the working times d lines. Where d is computed by the duration. Example:
     * <code>
     * {
     *  "2014-01-01":7.6,
     *  "2014-01-02":7.6
     * }
     * </code>
     */
    public Map<String, Double> getWorkingTimes(EmployeeDocument employee, DateTime start, int duration) {
        // The end is start plus duration days and is exclusive, so a duration of 2 covers the
        // start day and the day after it.
        DateTime end = new DateTime( start );
        end.add( Calendar.DATE, duration );
        return getWorkingTimes( employee, start, end );
    }

    /**
     * Gets the working times for an employee for a start and end time.
     *
     * @param emp an employee
     * @param start the start date time
     * @param end the end date time
     * @return a map containing the working times. The amount of lines depends on the start and end date time. Example:
     * <code>
     * {
     *  "2014-01-01":7.6,
     *  "2014-01-02":7.6
     * }
     * </code>
     */
    public Map<String, Double> getWorkingTimes(EmployeeDocument emp, DateTime start, DateTime end) {
        // The employee document's own link is used as the cache key.
        String link = emp.getDocument().createDocumentLink().toString();
        return getWorkingTimes( link, emp, start, end );
    }

    /**
     * Gets the working times for an employee which is defined by the given DocumentLink.<br />
     * @see getWorkingTimes(String link, Employee employee, DateTime start, DateTime end)
     * @param link The link of the employee document.
     * @param start the start date time
     * @param end the end date time
     * @return a map containing the working times for the given employee link. The amount of lines depends on the
     *         start and end date time. Example: <code>
     * {
     *  "2014-01-01":7.6,
     *  "2014-01-02":7.6
     * }
     * </code>
     */
    public Map<String, Double> getWorkingTimes(String link, String start, String end) {
        try {
            Document document = application.load( new DocumentLink( link ) );
            Employee employee = new EmployeeDocument( document );
            // Both dates are parsed with the day format. Any failure, including a load failure,
            // gives a WARN problem and a new empty map that is not cached.
            return getWorkingTimes( link, employee, new DateTime( formatter.parse( start ) ), new DateTime( formatter
                .parse( end ) ) );
        } catch( Exception e ) {
            addProblem( WARN, "getWorkingTimes: cannot load document '" + link + "'\n" + e );
            return new HashMap<>();
        }
    }

    /**
     * Gets the working times for an employee for a start and end time. Uses the link for caching.
     * @param link the link used for caching of the working time
     * @param employee the employee to compute the working time
     * @param start the start datetime of the working time
     * @param end the end datetime of the working time
     * @return A map containing the working times computed. It's a map with date as key e.g. "2014-01-01" and the
     *         working time as double.
     */
    private Map<String, Double> getWorkingTimes(String link, Employee employee, DateTime start, DateTime end) {
        ComputationCache computationCache = ComputationCache.getInstance( application );
        // The returned map is the shared cache for this employee. It may therefore hold days
        // outside the requested range, and later calls add to it.
        Map<String, Double> result = workingTimeCache.get( link );
        if( result == null ) {
            result = new HashMap<>();
            workingTimeCache.put( link, result );
        }
        DateTime current = new DateTime( start );
        // Only days not yet cached are computed through findPlannedWorkingTime. The loop stops
        // before end, and the keys are day strings in the day format.
        while( current.compareTo( end ) < 0 ) {
            String date = formatter.format( current.getTime() );
            Double wt = result.get( date );
            if( wt == null ){
                wt = employee.findPlannedWorkingTime( projectile, current.getTime(), computationCache, null, projectsCache );
                result.put( date, wt );
            }
            current.add( Calendar.DATE, 1 );
        }
        return result;
    }
}
