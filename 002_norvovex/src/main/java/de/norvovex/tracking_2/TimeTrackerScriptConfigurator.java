/*
 * Builds one in-memory time-tracking configuration document and fills it in two phases. First the
 * constructor seeds a table for each presence, plus a JOBS table and a BREAKS table. Then it runs
 * the configuration script with this object exported as "tt", and the script calls back into the
 * TTScriptConfig methods to add tables, time restrictions, conditions, attributes and priorities.
 * Element lists passed in by the script mix presence-name strings with the Integer markers JOBS,
 * BREAKS, PRESENCES and ALL. Restriction and attribute documents are collected in maps while the
 * script runs and are linked into the configuration only after it ends.
 */
package de.norvovex.tracking_2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.scripting.Interpreter;
import com.cyteto.v20.scripting.javascript.ObjectFactory;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimePeriods;

import de.norvovex.tracking_2.config.TTScriptConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TimeTrackerScriptConfigurator
        implements TimeTrackerConstants,
                   TTScriptConfig,
                   ApplicationComponent {
    
    
    /**
     * Resolved through application.fullname(), read whole and run under the name
     * "timeTrackerScript" during construction.
     */
    public static final String CONFIG_SCRIPT =
        "scripts/TimeTrackerConfiguration.js";
    
    
    /**
     * Marker values placed in element lists next to presence names. They are compared with
     * equals(), so any Integer equal to 1 is treated as JOBS; an Integer matching none of the four
     * is skipped by getTableFor and priority.
     */
    public static final Integer JOBS = new Integer(1);
    public static final Integer BREAKS = new Integer(2);
    public static final Integer PRESENCES = new Integer(3);
    public static final Integer ALL = new Integer(4);

    /**
     * Field names of the attribute documents built in getAttribute. The three LookUp fields hold
     * lists whose string values are turned into lookup documents by createLookUp.
     */
    public static final String DELETE = "DeleteLookUp";
    public static final String MODIFY = "ModifyLookUp";
    public static final String ADD = "AddLookUp";
    public static final String AUTO_OVERWRITE = "AutoOverwrite";
    public static final String START_ICON = "StartIcon";
    public static final String START_END_ICON = "StartEndIcon";
    public static final String END_ICON = "EndIcon";
    public static final String SPLIT_TIMES = "SplitTimes";

    public static final String WORKDAY = "WorkDay";
    public static final String ANYDAY = "AnyDay";
    public static final String HOLIDAY = "Holiday";

    public static final String MONDAY = "Monday";
    public static final String TUESDAY = "Tuesday";
    public static final String WEDNESDAY = "Wednesday";
    public static final String THURSDAY = "Thursday";
    public static final String FRIDAY = "Friday";
    public static final String SATURDAY = "Saturday";
    public static final String SUNDAY = "Sunday";
    
    
    /**
     * Passed to every DocumentImpl and ValueListImpl created here; it also supplies the Presence
     * collection and the interpreter.
     */
    private Application application;
    
    /**
     * The root document returned by getConfiguration. Its "Tables", "Restrictions" and
     * "Attributes" lists receive DocumentLinks to the sub-documents built below.
     */
    private Document config;
    
    /**
     * Snapshot of the string values of the "Presence" collection, taken once in the constructor.
     * everyPresenceBut and the PRESENCES case of priority work only from this list.
     */
    private List allPresences = new ArrayList();
    
    /**
     * Per-instance counter that gives each new table its initial Name, "0", "1", and so on.
     */
    private int tableCount;
    /**
     * Per-instance counter that gives each table item its Name.
     */
    private int tableEntryCount;
    
    /**
     * Maps a TTType to a Map from item string to its restriction Document, so each type/item pair
     * has exactly one document.
     */
    private Map restrictions = new HashMap();
    /**
     * Same two-level layout as restrictions, but it holds the attribute documents.
     */
    private Map attributes = new HashMap();
    
    
    /**
     * Any exception from reading or running the script propagates out of the constructor.
     */
    public TimeTrackerScriptConfigurator( Application application )
        throws Exception {
        this.application = application;
        
        // One big mother document that
        // holds the whole configuration.
        
        config = new DocumentImpl( application );
        config.setType( "TimeTrackerConfiguration" );
        try {
            config.addValue("Name", new Value("default"), true);
            // "Colors" and "Charts" are created empty; no method shown here adds to them.
            config.addValue("Tables", 
                            new Value( new ValueListImpl(application)),
                            false );
            config.addValue("Restrictions",
                            new Value( new ValueListImpl(application)),
                            false );
            config.addValue("Attributes",
                            new Value( new ValueListImpl(application)),
                            false );
            config.addValue("Colors",
                            new Value( new ValueListImpl(application)),
                            false );
            config.addValue("Charts",
                            new Value( new ValueListImpl(application)),
                            false );
        }
        catch ( DuplicateValueException ex ) {}
        
        
        // Get a list of all presences.
        
        ValueList p = application.getCollectionManager().
            getCollection( "Presence" );
        // Entries are stored as strings, so later lookups in this list compare presence names with
        // equals().
        for ( int i=0; i<p.size(); i++ ) {
            allPresences.add( p.get(i).stringValue() );
        }
        
        
        // Create one table per presence, so by default, the user
        // is allowed to select every type of presence from its menu.
        
        Iterator i = allPresences.iterator();
        // The Name set below replaces the counter value from createTable. That lets priority()
        // find the table by the presence name.
        while ( i.hasNext() ) {
            List elements = new ArrayList();
            String presence = (String)i.next();
            elements.add( presence );
            Document table = getTableFor( elements );
            table.setValue("Visible", new Value(true));
            table.setValue("Name", new Value(presence));
            config.collectionValue("Tables").add( 
                new Value( new DocumentLink(table)));
        }

        
        // Next, there's a table with all the JOBs. By default,
        // every job is visible here (the default array contains '*' for jobs).

        List jobs = new ArrayList();
        // The Integer marker makes getTableFor add a single JOBS/"*" item.
        jobs.add( JOBS );
        Document table = getTableFor( jobs );
        table.setValue("Visible", new Value(true));
        table.setValue("Name", new Value("JOBS"));
        // All named tables are added before the script runs, so priority() calls from the script
        // can find "JOBS", "BREAKS" and each presence name in "Tables".
        config.collectionValue("Tables").add( 
            new Value( new DocumentLink(table)));

        
        // Now for the break tables.
        
        List breaks = new ArrayList();
        breaks.add( BREAKS );
        table = getTableFor( breaks );
        table.setValue("Visible", new Value(true));
        table.setValue("Name", new Value("BREAKS"));
        config.collectionValue("Tables").add( 
            new Value( new DocumentLink(table)));

        
        // Set up the interpreter, run the configuration script,
        // and exit the interpreter again.
        
        Interpreter interpreter = application.getInterpreter();
        // The exported objects exist only between start() and stop(), so every callback from the
        // script happens inside run().
        interpreter.start();
        // Exposes this configurator to the script as "tt"; the script's calls mutate config,
        // restrictions and attributes directly.
        interpreter.exportObject( "tt", this );
        interpreter.exportObject( "factory", new ObjectFactory() );
        File scriptFile = new File( application.fullname(CONFIG_SCRIPT) );
        StringBuffer script = FileUtils.readFile( scriptFile );
        // Runs synchronously; the maps below are complete only after this returns.
        interpreter.run( "timeTrackerScript", script.toString() );
        interpreter.stop();

        

        
        // Each restriction document is linked once, whatever the number of allow/allowIf calls
        // that touched it. Documents created after the constructor ends are not linked by anything
        // shown here.
        Iterator types = restrictions.keySet().iterator();
        while ( types.hasNext() ) {
            Map itemMap = (Map)restrictions.get( types.next() );
            Iterator items = itemMap.keySet().iterator();
            while ( items.hasNext() ) {
                Document doc = (Document)itemMap.get(items.next());
                // A failing add is ignored, and the loop goes on with the next document.
                try {
                    config.collectionValue( "Restrictions" ).add(
                        new Value( new DocumentLink(doc)));
                }
                catch ( Exception ex ) {}
            }
        }
        
        // The attribute documents are linked into "Attributes" in the same way.
        types = attributes.keySet().iterator();
        while ( types.hasNext() ) {
            Map itemMap = (Map)attributes.get( types.next() );
            Iterator items = itemMap.keySet().iterator();
            while ( items.hasNext() ) {
                Document doc = (Document)itemMap.get(items.next());
                try {
                    config.collectionValue( "Attributes" ).add(
                        new Value( new DocumentLink(doc)));
                }
                catch ( Exception ex ) {}
            }
        }
        
    }

    
    
    /**
     * Returns all the presences -- but those given in the argument.
     */
    @Override
    public List everyPresenceBut( List presences ) {
        // Works on a copy, so allPresences stays intact. Example: all = [A, B, C] and presences =
        // [B, X] gives [A, C]; X is ignored because it is not present.
        List allowedPresences = new ArrayList();
        for ( int j=0; j<allPresences.size(); j++ ) {
            allowedPresences.add( allPresences.get(j) );
        }
        for ( int i=0; i<presences.size(); i++ ) {
            // remove(Object) drops only the first equal entry, so a name listed twice in
            // allPresences would keep one copy.
            if ( allowedPresences.contains(presences.get(i)) ) {
                allowedPresences.remove( presences.get(i) );
            }
        }
        return allowedPresences;
    }
    
    
    
    /**
     * Creates a new, empty table.
     */
    private Document createTable() {
        // Every field gets a default value. The only list is "Elements", which getTableFor fills
        // with links to table items.
        Document table = new DocumentImpl( application );
        // The counter value is stored with type TYPE_STRING, so the first table is named "0".
        // Tables from doNotOverlap and maxTimeIsPersonDay keep this numeric name.
        table.addValue("Name", 
                        new Value(tableCount++, Value.TYPE_STRING), true);
        table.addValue("SplitTimes", new Value(""), false);
        table.addValue("Visible", new Value(false), false);
        table.addValue("Priority", new Value(""), false);
        table.addValue("PriorityStart", new Value(""), false);
        table.addValue("PriorityEnd", new Value(""), false);
        table.addValue("MaxTime", new Value(Value.TYPE_STRING), false);
        table.addValue("Elements", 
                        new Value(new ValueListImpl(application)), false);
        return table;
    }
    
    /**
     * Creates a new table for a given list of items to configure,
     * such as presences, JOBS, and so forth. The default value for
     * the new table is 'true', that is, every given item is allowed,
     * and all others are not.
     */
    private Document getTableFor( List elements ) {
        // Each entry becomes one allowing table item after flattening. Example: ["Sick", [JOBS]]
        // gives Presence/"Sick" and JOBS/"*".
        Document table = createTable();

        // Allow the elements in the list...
        
        List localElements = getLinearVector(elements);
        for ( int i=0; i<localElements.size(); i++ ) {
            Object element = localElements.get(i);
            // Mapping: String to ("Presence", name), JOBS to ("JOBS", "*"), BREAKS to ("Custom",
            // "Break"), PRESENCES to ("Presence", "*") and ALL to ("*", "*"). Any other Integer
            // adds nothing.
            if ( element instanceof String ) {
                // Allow this presence.
                table.collectionValue("Elements").add( 
                        new Value( new DocumentLink( 
                                    createTableItem(true,"Presence",
                                                    (String)element))));
            }
            else if ( element.equals(JOBS) ) {
                // All the JOBs should be allowed to be entered.
                table.collectionValue("Elements").add( 
                    new Value( new DocumentLink( createTableItem( 
                                                    true, "JOBS", "*"))));
            }
            else if ( element.equals(BREAKS) ) {
                // All the BREAKS should be allowed to be entered.
                table.collectionValue("Elements").add( 
                    new Value( new DocumentLink( createTableItem( 
                                                    true, "Custom", "Break"))));
            }
            else if ( element.equals(PRESENCES) ) {
                // All presences should be allowed.
                table.collectionValue("Elements").add( 
                    new Value( new DocumentLink( createTableItem( 
                                                    true, "Presence", "*"))));
            }
            else if ( element.equals(ALL) ) {
                // Everything not explicitly excluded goes.
                table.collectionValue("Elements").add( 
                    new Value( new DocumentLink( createTableItem( 
                                                    true, "*", "*"))));
            }
        }
        
        return table;
    }
    
    
    
    /**
     * Creates a table with the given items, that are not allowed to
     * produce time intervals that overlap when added to the database.
     */
    @Override
    public void doNotOverlap( List elements ) {
        // The table keeps its counter-based Name, so priority(), which matches by name, does not
        // reach it through the JOBS, BREAKS or presence names.
        Document table = getTableFor( elements );
        config.collectionValue("Tables").add( 
            new Value( new DocumentLink( table )));
    }

    
    
    
    @Override
    public Document createTableItem( boolean allow, String type,
                                     String item ) {
        // Returned to the script as well as used by getTableFor, so the script can build items
        // itself.
        Document tableEntry = new DocumentImpl( application );
        try {
            // The counter is stored as a plain int value, unlike the string-typed table Name.
            tableEntry.addValue("Name", new Value(tableEntryCount++), true);
            tableEntry.addValue("Allow", new Value(allow), false);
            tableEntry.addValue("Type", new Value(type), false);
            tableEntry.addValue("Item", new Value(item), false);
        }
        catch ( Exception ex ) {}
        // Returned even if an addValue failed; in that case the document lacks the later fields.
        return tableEntry;
    }
    
    

    
    /**
     * Flattens nested lists depth-first while keeping order. Example: ["A", [JOBS, ["B"]]] becomes
     * ["A", JOBS, "B"].
     */
    private List getLinearVector( List original ) {
        List linear = new ArrayList();
        for ( int i=0; i<original.size(); i++ ) {
            Object element = original.get(i);
            if ( element instanceof String ) {
                linear.add( element );
            }
            else if ( element instanceof Integer ) {
                linear.add( element );
            }
            else {
                // Anything that is neither String nor Integer is cast to List, so an element of
                // another type throws ClassCastException.
                List temp = getLinearVector( (List)element );
                for ( int j=0; j<temp.size(); j++ ) {
                    linear.add( temp.get(j) );
                }
            }
        }
        return linear;
    }
    
    
    
    /**
     * Sets the "MaxTime" for a list of elements to a 24 Hour.
     */
    @Override
    public void maxTimeIsPersonDay( List elements ) {
        // Builds a fresh table for the elements and adds it to "Tables". Only MaxTime differs from
        // the defaults.
        Document table = getTableFor( elements );
        // Replaces the default MaxTime value with the integer -1.
        table.setValue("MaxTime", new Value(-1));
        config.collectionValue("Tables").add( 
            new Value( new DocumentLink( table )));
    }
    
    
    
    /**
     * Sets for the given presence the times when they can be entered.
     * This sets just one kind of information, 'allow times',
     * all the rest remains default.
     */
    @Override
    public void allow( List elements, DayPeriods periods ) {
        // Unlike getTableFor, entries are not flattened, so each one must be a presence name or
        // one of the four markers. Calls add up: a second allow() for the same element appends
        // more links to the same restriction document.
        for ( int i=0; i<elements.size(); i++ ) {
            Document restriction = getRestrictionDocument( elements.get(i) );
            // Every allow day goes to "Allow" and every deny day goes to "Deny", in the order add
            // and sub were called.
            for ( int j=0; j<periods.allowCount(); j++ ) {
                try {
                    // The same day Document is linked, not copied. Passing one DayPeriods for
                    // several elements makes their restrictions share those day documents.
                    restriction.collectionValue("Allow").add( new Value(new DocumentLink(periods.getAllow( j ))));
                }
                catch ( Exception ex ) {}
            }
            for ( int j=0; j<periods.denyCount(); j++ ) {
                try {
                    restriction.collectionValue("Deny").add( new Value(new DocumentLink(periods.getDeny( j ))));
                }
                catch ( Exception ex ) {}
            }
        }
    }
    
    
    
    /**
     * Adds a script that can handle special situations not catched
     * by all the other rules.
     */
    @Override
    public void allowIf( List elements, String condition ) {
        // The condition string is appended to "Special" for each element. Repeated calls keep
        // every condition in order.
        for ( int i=0; i<elements.size(); i++ ) {
            Document restriction = getRestrictionDocument( elements.get(i) );
            try {
                restriction.collectionValue("Special").add( new Value(condition));
            }
            catch ( Exception ex ) {}
        }
    }
    
    
    
    /**
     * Returns null for an entry that is not a String and equals none of the four markers, such as
     * a nested list. The later call on it then throws inside the callers' try blocks and is
     * ignored.
     */
    private Document getRestrictionDocument( Object element ) {
        Document restriction = null;
        if ( element instanceof String ) {
            restriction = getRestriction(TTType.PRESENCE, (String)element);
        }
        else if ( element.equals(JOBS) ) {
            restriction = getRestriction(TTType.JOB, "*");
        }
        else if ( element.equals(BREAKS) ) {
            restriction = getRestriction(TTType.CUSTOM, "Break");
        }
        else if ( element.equals(ALL) ) {
            restriction = getRestriction(TTType.ANY, "*");
        }
        else if ( element.equals(PRESENCES) ) {
            restriction = getRestriction(TTType.PRESENCE, "*");
        }
        return restriction;
    }
    
    

    /**
     * Lazily creates the inner map, then the document, so repeated requests for the same type and
     * item return the same instance and edits accumulate.
     */
    private Document getRestriction( TTType type, String item ) {
        Map items = (Map)restrictions.get( type );
        if ( items == null ) {
            items = new HashMap();
            restrictions.put( type, items );
        }
        // Item strings are the map keys, so "*" under PRESENCE and the name of one presence are
        // separate documents.
        Document restriction = (Document)items.get( item );
        if ( restriction == null ) {
            restriction = new DocumentImpl( application );
            try {
                restriction.addValue("Type", new Value(type.getName()), true);
                restriction.addValue("Item", new Value(item), true);
                restriction.addValue("Special", 
                                new Value(new ValueListImpl(application)), 
                                false);
                restriction.addValue("Allow", 
                                new Value(new ValueListImpl(application)), 
                                false);
                restriction.addValue("Deny", 
                                new Value(new ValueListImpl(application)), 
                                false);
            }
            catch ( Exception ex ) {}
            // The document is cached even if some addValue call failed.
            items.put( item, restriction );
        }
        return restriction;
    }
    
    
    
    /**
     * Sets the attributes for a presence. Some attributes can
     * only contain list values, and they will be appended.
     * For all others, the list of values will be replaced.
     * 
     * <p>If any illegal field is addressed, this method
     * truly fails.</p>
     */
    @Override
    public void attributes( List elements, String field, boolean value ) {
        // For each element, a Value type code of 7 sends the flag through collectionValue() and
        // appends it; any other code replaces the field. Entries are not flattened, and the lookup
        // happens outside any try, so an unmatched entry is not silently skipped here.
        for ( int i=0; i<elements.size(); i++ ) {
            Document restriction = getAttributeDocument( elements.get(i) );
            Value documentValue = restriction.getValue( field );
            // The type code is read from the field's current Value, so it is decided per field by
            // how getAttribute created it.
            if ( documentValue.getType() == 7 ) {
                // Add the list.
                try {
                    documentValue.collectionValue().add( new Value(value));
                }
                catch ( Exception ex ) {}
            }
            else {
                // Simply replace the value.
                restriction.setValue( field, new Value(value));
            }
        }
    }
    
    
    
    /**
     * Sets the attributes for a presence. Some attributes can
     * only contain list values, and they will be appended.
     * For all others, the list of values will be replaced.
     * 
     * <p>If any illegal field is addressed, this method
     * truly fails.</p>
     */
    @Override
    public void attributes( List elements, String field, String value ) {
        // Follows the same append-or-replace rule as the boolean overload. In addition, the three
        // LookUp list fields turn the string into a lookup document first.
        for ( int i=0; i<elements.size(); i++ ) {
            Document restriction = getAttributeDocument( elements.get(i) );
            Value documentValue = restriction.getValue( field );
            if ( documentValue.getType() == 7 ) {
                // Add the list.
                if ( field.equals(DELETE) ||
                     field.equals(MODIFY) ||
                     field.equals(ADD) ) {
                    // This is actually a document
                    Document document = createLookUp( value );
                    // The new lookup is linked into the list; earlier entries stay in place.
                    try {
                        documentValue.collectionValue().add( new Value(new DocumentLink(document)));
                    }
                    catch ( Exception ex ) {}
                }
                else {
                    // It's a normal string (this *cannot* be a list).
                    try {
                        // Any other list-typed field gets the raw string appended.
                        documentValue.collectionValue().add( new Value(value));
                    }
                    catch ( Exception ex ) {}
                }
            }
            else {
                // Simply replace the value.
                restriction.setValue( field, new Value(value));
            }
        }
    }
    

    
    /**
     * Parses "TYPE: spec" into a lookup document. Only TIME and PROJECT fill Specification; any
     * other type leaves Specification and the bonus fields as empty strings.
     */
    private Document createLookUp( String value ) {
        Document lookUp = new DocumentImpl( application );
        
        // The value must contain a colon. Without one, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException, which is not caught. Example: "time: +30d" gives
        // "TIME".
        String type = value.substring( 0, value.indexOf(":")).trim().toUpperCase();
        String specification = "";
        String bonus1 = "";
        String bonus2 = "";
        
        if ( type.equals("TIME") ) {
            // Both branches set "DAYS", so the last character does not change the result.
            char tmp = value.toUpperCase().charAt( value.length() - 1 );
            switch ( tmp ) {
            case 'D':
                specification = "DAYS";
                break;
            default:
                specification = "DAYS";
            }
            // Get the number of days.
            bonus1 = value.substring( value.indexOf(":") + 1 ).trim();
            // The first character after the colon is always consumed as the sign, whatever it is.
            bonus2 = bonus1.substring( 1 );
            // Only '+' gives ">="; every other leading character gives "<=".
            if ( bonus1.charAt( 0 ) == '+' ) {
                bonus1 = ">=";
            }
            else {
                bonus1 = "<=";
            }
            // Drops the last character, the unit, and trims. Example: "time: +30d" gives Bonus1
            // ">=" and Bonus2 "30"; "Time: -7 D" gives "<=" and "7".
            bonus2 = bonus2.substring( 0, bonus2.length() - 1).trim();
        }
        else if ( type.equals("PROJECT") ) {
            // In this case, I just accept any value after the
            // colon as valid project name.
            specification = value.substring( value.indexOf(":") + 1 ).trim().
                toUpperCase();
        }
        
        // Bonus3 to Bonus9 and Name are always empty strings.
        try {
            lookUp.addValue("Name", new Value(""), true);
            lookUp.addValue("Type", new Value(type), false);
            lookUp.addValue("Specification", new Value(specification), false);
            lookUp.addValue("Bonus1", new Value(bonus1), false);
            lookUp.addValue("Bonus2", new Value(bonus2), false);
            lookUp.addValue("Bonus3", new Value(""), false);
            lookUp.addValue("Bonus4", new Value(""), false);
            lookUp.addValue("Bonus5", new Value(""), false);
            lookUp.addValue("Bonus6", new Value(""), false);
            lookUp.addValue("Bonus7", new Value(""), false);
            lookUp.addValue("Bonus8", new Value(""), false);
            lookUp.addValue("Bonus9", new Value(""), false);
        }
        catch ( Exception ex ) {}
        
        return lookUp;
    }
    
    
    
    /**
     * Same entry-to-type/item mapping as getRestrictionDocument, with the same null result for
     * unmatched entries, but it reads the attributes map.
     */
    private Document getAttributeDocument( Object element ) {
        Document restriction = null;
        if ( element instanceof String ) {
            restriction = getAttribute(TTType.PRESENCE, (String)element);
        }
        else if ( element.equals(JOBS) ) {
            restriction = getAttribute(TTType.JOB, "*");
        }
        else if ( element.equals(BREAKS) ) {
            restriction = getAttribute(TTType.CUSTOM, "Break");
        }
        else if ( element.equals(ALL) ) {
            restriction = getAttribute(TTType.ANY, "*");
        }
        else if ( element.equals(PRESENCES) ) {
            restriction = getAttribute(TTType.PRESENCE, "*");
        }
        return restriction;
    }
    
    

    
    /**
     * Note the argument order: startEnd comes second here, but the private overloads take it last.
     * Each flattened element sets the fields on matching tables.
     */
    @Override
    public void priority( List elements, int startEnd, 
                          int start, int end ) {
        // Flattening here means nested lists are accepted, unlike in allow and attributes.
        List localElements = getLinearVector( elements ) ;
        for ( int i=0; i<localElements.size(); i++ ) {
            priority( localElements.get(i), start, end, startEnd );
        }
    }
    
    
    /**
     * Overload resolution matters: allPresences.get() returns Object and the markers are Integers,
     * so those calls land here and are dispatched by runtime type.
     */
    private void priority( Object element, int start, int end,
                           int startEnd ) {
        if ( element instanceof String ) {
            priority( (String)element, start, end, startEnd );
        }
        else if ( element.equals(JOBS) ) {
            priority( "JOBS", start, end, startEnd );
        }
        else if ( element.equals(BREAKS) ) {
            priority( "BREAKS", start, end, startEnd );
        }
        else if ( element.equals(PRESENCES) ) {
            // Expands to each presence name from the constructor's snapshot.
            for ( int i=0; i<allPresences.size(); i++ ) {
                priority( allPresences.get(i), start, end, startEnd );
            }
        }
        else if ( element.equals(ALL) ) {
            // Recurses through the three markers, so ALL touches the JOBS and BREAKS tables and
            // each presence table.
            priority( JOBS, start, end, startEnd );
            priority( BREAKS, start, end, startEnd );
            priority( PRESENCES, start, end, startEnd );
        }
    }
    
    
    
    /**
     * Scans every table and updates all whose Name equals the element. A name with no table
     * changes nothing.
     */
    private void priority( String element, int start, int end,
                           int startEnd ) {
        ValueList tables = config.collectionValue("Tables");
        for ( int i=0; i<tables.size(); i++ ) {
            Document table = tables.get(i).documentLinkValue().getDocument();
            // Matches the Names set in the constructor, the presence names, "JOBS" and "BREAKS";
            // counter-named tables match only their number string.
            if ( table.stringValue("Name").equals(element) ) {
                table.setValue("Priority", startEnd);
                table.setValue("PriorityStart", start);
                table.setValue("PriorityEnd", end);
            }
        }
    }

    
    
    /**
     * Cached per type and item like getRestriction. A new document gets default field values, so
     * later attributes() calls find each known field.
     */
    private Document getAttribute( TTType type, String item ) {
        Map items = (Map)attributes.get( type );
        if ( items == null ) {
            items = new HashMap();
            attributes.put( type, items );
        }
        Document attribute = (Document)items.get( item );
        if ( attribute == null ) {
            attribute = new DocumentImpl( application );
            try {
                attribute.addValue("Type", new Value(type.getName()), true);
                attribute.addValue("Item", new Value(item), true);
                // AutoOverwrite starts as the byte value 3; it is not a list, so the attributes()
                // methods replace it.
                attribute.addValue(AUTO_OVERWRITE, new Value((byte)3), false);
                attribute.addValue(DELETE, 
                                new Value(new ValueListImpl(application)), 
                                false);
                attribute.addValue(MODIFY, 
                                new Value(new ValueListImpl(application)), 
                                false);
                attribute.addValue(ADD, 
                                new Value(new ValueListImpl(application)), 
                                false);
                // The icon and SplitTimes fields are not lists, so attributes() overwrites them.
                attribute.addValue(START_ICON, new Value(Value.TYPE_STRING), false );
                attribute.addValue(END_ICON, new Value(Value.TYPE_STRING), false );
                attribute.addValue(START_END_ICON, new Value(Value.TYPE_STRING), false );
                attribute.addValue(SPLIT_TIMES, new Value(Value.TYPE_STRING), false );
            }
            catch ( Exception ex ) {}
            items.put( item, attribute );
        }
        return attribute;
    }
    
    
    
    /**
     * Gives the script a fresh DayPeriods to fill with add and sub, then pass to allow().
     */
    @Override
    public DayPeriods newTime() {
        return new DayPeriods();
    }
    
    
    /**
     * Non-static, so its documents use the enclosing configurator's application. Its allow and
     * deny lists keep call order.
     */
    public class DayPeriods {
        
        private List allow = new ArrayList();
        private List deny = new ArrayList();
        
        /**
         * Each call creates a new day document, even when the type repeats. All periods parsed
         * from the string go into its "Periods" list.
         */
        public void add( String type, String timePeriods ) {
            TimePeriods periods = TimePeriods.parse( timePeriods );
            Document day = getDay( type );
            ValueList times = day.collectionValue( "Periods" );
            for ( int i=0; i<periods.periodCount(); i++ ) {
                try {
                    // A failing add is ignored, so that period is missing from the day.
                    times.add( new Value( new DocumentLink(getTime(periods.getPeriod(i)))));
                }
                catch ( Exception ex ) {}
            }
            // The day is recorded as allowed even if some periods failed.
            allow.add( day );
        }
        
        /**
         * Identical to add, except that the day is recorded in the deny list.
         */
        public void sub( String type, String timePeriods ) {
            TimePeriods periods = TimePeriods.parse( timePeriods );
            Document day = getDay( type );
            ValueList times = day.collectionValue( "Periods" );
            for ( int i=0; i<periods.periodCount(); i++ ) {
                try {
                    times.add( new Value( new DocumentLink(getTime(periods.getPeriod(i)))));
                }
                catch ( Exception ex ) {}
            }
            deny.add( day );
        }
        
        
        /**
         * Name is empty; the type string is stored as given and is not checked.
         */
        private Document getDay( String type ) {
            Document day = new DocumentImpl( application );
            try {
                day.addValue("Name", new Value(""), true);
                day.addValue("Type", new Value(type), false);
                day.addValue("Periods", new Value(new ValueListImpl(application)), 
                            false);
            }
            catch ( Exception ex ) {}
            return day;
        }

        
        /**
         * Stores the period's start and end as the time strings from getTimeString().
         */
        private Document getTime( TimePeriod period ) {
            Document time = new DocumentImpl( application );
            String start = period.getStart().getTimeString();
            String end = period.getEnd().getTimeString();
            try {
                time.addValue("Name", new Value(""), true);
                time.addValue("Begin", new Value(start), false);
                time.addValue("End", new Value(end), false);
            }
            catch ( Exception ex ) {}
            return time;
        }
        
        /**
         * These private accessors are reachable from the enclosing class's allow(), which is their
         * only caller shown.
         */
        private int allowCount() {
            return allow.size();
        }
        
        private int denyCount() {
            return deny.size();
        }
        
        private Document getAllow( int i ) {
            return (Document)allow.get(i);
        }
        
        private Document getDeny( int i ) {
            return (Document)deny.get(i);
        }
        
    }
    
    
    
    /**
     * Returns the live document, not a copy, so later changes by the caller or by this object are
     * visible in it.
     */
    @Override
    public Document getConfiguration() throws Exception {
        return config;
    }

    
    
}
