/*
 * Loads calendar entry documents for a set of employees, entry types and a date window, and keeps
 * them in memory so that repeated requests only query what is not loaded yet. load works out the
 * part of the request not already covered and queries it through loadEntries; for each configured
 * type, loadEntries builds one datastore query and hands every hit to an EntryIterator. The
 * iterator files one shared Entry under every user named in the document, in both the nested cache
 * and the flat entries map. get reads only from these maps and filters by time; update and reload
 * refresh them after documents change.
 */
package de.norvovex.calendar;

import bsh.TokenMgrError;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FixDateTime;
import com.cyteto.v20.util.time.Time;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class TeamCalendarData
{

    private Application application;

    private TeamCalendar2Config config;

    private DateTime start;

    private DateTime end;

    /**
     * Counts the entries of all configured entry types for one employee, using default-constructed
     * DateTime values as both bounds of the day range.
     */
    public static int getCount(Application application, Document employee)
    {
        DateTime start = new DateTime();
        DateTime end = new DateTime();
        return getCount(application, employee, start, end);
    }

    public static int getCount(Application application,
                               Document employee,
                               DateTime start,
                               DateTime end)
    {
        // These calls change the caller's DateTime objects: the range becomes whole days, from the
        // start day's first moment to the end day's last.
        start.setTime(Time.MIN_TIME);
        end.setTime(Time.MAX_TIME);

        // A fresh instance is used, so nothing cached by other instances is reused and each call
        // runs its own queries.
        TeamCalendarData instance = new TeamCalendarData(application);
        return instance.get(employee.createDocumentLink(), start, end).size();
    }


    /**
     * Employees and entry types already loaded; load compares new requests against these so only
     * new items are queried.
     */
    private ValueList loadedEmployees = new ValueList();

    private ValueList loadedTypes = new ValueList();

    /**
     * Nested cache: employee string value, then type name, then document link string, mapping to
     * the Entry.
     */
    private Map<String, Map<String, Map<String, Entry>>> cache = new HashMap<>();

    /**
     * Flat index of the same Entry objects by document link string; update uses it to tell whether
     * a document is cached.
     */
    private Map<String, Entry> entries = new HashMap<>();



    public TeamCalendarData(Application application)
    {
        this(application, null);
    }

    public TeamCalendarData(Application application, TeamCalendar2Config config)
    {
        this.application = application;
        this.config = config;
    }



    public List<Entry> get(DocumentLink employee, DateTime start, DateTime end)
    {
        ValueList employees = new ValueList();
        employees.add(new Value(employee));

        // The single-employee form always asks for every entry type in the configuration.
        return get(employees, getConfig().getStringEntryTypes(), start, end);
    }

    public List<Entry> get(ValueList employees,
                           ValueList types,
                           DateTime start,
                           DateTime end)
    {
        // Loads whatever is missing first, so the loops below can read from the cache alone.
        load(employees, types, start, end);

        List<Entry> entries = new Vector<>();

        for (Value employee : employees)
        {
            Map<String, Map<String, Entry>> typeMap = cache.get(employee.stringValue());
            if (typeMap != null)
            {
                for (Value type : types)
                {
                    Map<String, Entry> entryMap = typeMap.get(type.stringValue());
                    if (entryMap != null)
                    {
                        for (Entry entry : entryMap.values())
                        {
                            // The cache can hold entries from a wider period than requested, so
                            // each one is checked against this window.
                            if (entry.inTimespan(start,  end))
                                entries.add(entry);
                        }
                    }
                }
            }
        }

        return entries;
    }


    /**
     * Re-files one changed document: any old Entry is taken out of every employee's map for the
     * document's type, then a fresh Entry is built from the document's current users.
     */
    public void update(Document document)
    {
        String link = document.createDocumentLink().toString();
        String type = document.getType();

        Entry entry = entries.get(link);
        if (entry != null)
        {
            for (Map<String, Map<String, Entry>> typeMap : cache.values())
            {
                // This local map hides the field of the same name; the removal after the loop acts
                // on the flat field map.
                Map<String, Entry> entries = typeMap.get(type);
                if (entries != null)
                    entries.remove(link);
            }

            entries.remove(link);
        }

        // Uses getConfig(), so the config is resolved if it is not set yet.
        String userField = getConfig().getConfig(document).stringValue("User");

        // The iterator adds the document even if it was not cached before, under its current
        // users.
        EntryIterator iter = new EntryIterator(cache, entries, getConfig(), type, userField);
        iter.iterate(document, true);
    }


    /**
     * Drops all cached entries and queries again with the recorded employees, types and window;
     * nothing happens until a load has set both bounds.
     */
    public void reload()
    {
        if (start != null && end != null)
        {
            cache.clear();
            entries.clear();
            loadEntries(loadedEmployees, loadedTypes, start, end);
        }
    }


    /**
     * Extends what is loaded so it covers the request, querying only what is new. Null arguments
     * fall back to the values already loaded.
     */
    public void load(ValueList employees,
                      ValueList types,
                      DateTime start,
                      DateTime end)
    {
        // Copies are made, so the caller's objects are not changed by the adjustments below.
        start = new DateTime((FixDateTime) J.onNull(start, this.start));
        end = new DateTime((FixDateTime) J.onNull(end, this.end));
        employees = new ValueList((ValueList) J.onNull(employees, loadedEmployees));
        types = new ValueList((ValueList) J.onNull(types, loadedTypes));

        // Remove all employees that are already added
        employees.selectAll(false);
        // Selects the items already loaded and removes them, leaving only new employees in the
        // list.
        employees.select(loadedEmployees, true);
        employees.removeSelected();
        boolean changeEmployees = employees.size() > 0;

        // Remove all types that are already added
        types.selectAll(false);
        types.select(loadedTypes, true);
        types.removeSelected();
        boolean changeTypes = types.size() > 0;

        // Decide what changes
        if (this.start != null && start.compare(this.start) >= 0)
        {
            // Example: loaded 10..20, request 15..25: the start moves to 21, so 21..25 is queried.
            // A request such as 5..25 that spans both sides is queried whole.
            start = new DateTime(this.end);
            start.add(Calendar.DATE, 1);
        }

        if (this.end != null && end.compare(this.end) <= 0)
        {
            end = new DateTime(this.start);
            end.add(Calendar.DATE, -1);
        }

        start.setTime(Time.MIN_TIME);
        end.setTime(Time.MAX_TIME);
        // A request inside the loaded window, e.g. 12..18 against 10..20, gives start 21 and end
        // 9, so no time change is needed.
        boolean changeTimes = start.compare(end) < 0;

        // Nothing left to do?
        if (!changeTypes && !changeEmployees && !changeTimes)
            return;

        // Add all already added employees to our change list so that reload reloads
        // all already loaded items, too
        if (changeTypes || changeTimes)
            employees.add(loadedEmployees, true, (byte) 1);

        // Add all already added types to our change list so that reload reloads
        // all already loaded items, too
        if (changeEmployees || changeTimes)
            types.add(loadedTypes, true, (byte) 1);

        // New employees or types need the whole already loaded period, too
        if (changeTypes || changeEmployees)
        {
            // Widens to at least the loaded window. Example: only a new type, adjusted range
            // 21..9, becomes 10..20.
            if (this.start != null && start.compare(this.start) > 0)
                start = this.start;

            if (this.end != null && end.compare(this.end) < 0)
                end = this.end;
        }

        loadEntries(employees, types, start, end);

        // Recorded only after the query, so reload and later load calls see the merged sets.
        loadedEmployees.add(employees, true, (byte) 1);
        loadedTypes.add(types, true, (byte) 1);

        // The stored window only grows; it holds the earliest start and latest end seen.
        if (this.start == null || start.compare(this.start) < 0)
            this.start = start;

        if (this.end == null || end.compare(this.end) > 0)
            this.end = end;
    }


    /**
     * Runs one query per entry type that has a configuration and a usable user field. Each query
     * matches the date window and any of the given employees, and its results go into the cache.
     */
    private void loadEntries(ValueList employees,
                             ValueList types,
                             DateTime start,
                             DateTime end)
    {
        if (employees == null || employees.size() < 1)
        {
            return;
        }

        for (Value entryType : types)
        {
            Document typeConfig = getConfig().getConfig(entryType.stringValue());

            if (typeConfig != null)
            {
                String typeName = typeConfig.stringValue("Type");
                String userField = typeConfig.stringValue("User");
                // A field type without a comparator (a missing field gives -1) makes this type be
                // skipped.
                Comparator.Type comparator = getComparator(typeName, userField);

                if (comparator != null)
                {
                    // The query is built without access control.
                    Query query = defaultQuery(typeConfig, start, end, false);
                    List<QueryExpression> empExps = new Vector<>();
                    for (Value employee : employees)
                    {
                        // One expression per employee on the type's user field, using the
                        // comparator chosen for the field type.
                        empExps.add(Query.exp(userField, comparator, employee));
                    }


                    if (empExps.size() > 0)
                    {
                        // The per-employee expressions are added to the query as one combined
                        // expression.
                        query.add(new QueryExpression(false, empExps));
                        addEarlyLoad(query, typeConfig);

                        EntryIterator iter
                            = new EntryIterator(cache,
                                                entries,
                                                getConfig(),
                                                typeName,
                                                userField);

                        application.getDefaultDatastore().query(query, iter);
                    }
                }
            }
        }
    }

    /**
     * Marks the Start, End, User and Check fields named by the type config, plus any
     * EarlyLoadFields list, for early loading on the query. Empty names are skipped.
     */
    private void addEarlyLoad(Query query, Document typeConfig)
    {
        String[] configs = new String[] {"Start", "End", "User", "Check"};

        for (String config : configs)
        {
            String field = typeConfig.stringValue(config);
            if (!J.isNull(field))
                SQLDatastore.earlyLoad(query, field);
        }

        Value early = typeConfig.getValue("EarlyLoadFields");
        if (!J.isNull(early))
        {
            for (Value field : early.collectionValue())
            {
                SQLDatastore.earlyLoad(query, field.stringValue());
            }
        }
    }




    /**
     * Query callback that turns each result document into an Entry and files it under every user
     * listed in the document's user field.
     */
    private static class EntryIterator
        implements QueryIterator
    {

        private Map<String, Map<String, Map<String, Entry>>> cache;
        private Map<String, Entry> entries;
        private TeamCalendar2Config config;

        private String typeName;
        private String userField;

        public EntryIterator(Map<String, Map<String, Map<String, Entry>>> cache,
                             Map<String, Entry> entries,
                             TeamCalendar2Config config,
                             String typeName,
                             String userField)
        {
            this.cache = cache;
            this.entries = entries;
            this.typeName = typeName;
            this.userField = userField;
            this.config = config;
        }


        @Override
        public boolean iterate(Document document, boolean useAccessControl)
        {
            Value users = document.getValue(userField);
            Document typeConfig = config.getConfig(document);

            // Documents with no user value or no matching type config are skipped, but iteration
            // continues.
            if (!J.isNull(users) && typeConfig != null)
            {
                // Wrap a single user value into a list
                if (users.getType() != 7)
                {
                    ValueList tmp = new ValueList();
                    tmp.add(users);
                    users = new Value(tmp);
                }

                // One Entry object is shared by all users and by the flat map, so a change to it
                // shows for every employee.
                Entry entry = new Entry(document, config);
                String link = document.createDocumentLink().toString();
                for (Value user : users.collectionValue())
                {
                    String employee = user.stringValue();

                    Map<String, Map<String, Entry>> empMap = cache.get(employee);
                    if (empMap == null)
                    {
                        empMap = new HashMap<>();
                        cache.put(employee, empMap);
                    }

                    Map<String, Entry> entries = empMap.get(typeName);
                    if (entries == null)
                    {
                        entries = new HashMap<>();
                        empMap.put(typeName, entries);
                    }

                    entries.put(link, entry);
                }

                this.entries.put(link, entry);
            }

            // Returns true for every document, including skipped ones.
            return true;
        }
    }



    /**
     * Uses the type config's Start field both as the start field and as the sort field; an empty
     * End or Expression becomes "".
     */
    private Query defaultQuery(Document config,
                               DateTime start,
                               DateTime end,
                               boolean accessControl)
    {
        return defaultQuery(config.stringValue("Type"),
                            config.stringValue("Start"),
                            J.onEmpty(config.stringValue("End"), ""),
                            config.stringValue("Start"),
                            new Value(start),
                            new Value(end),
                            accessControl,
                            J.onEmpty(config.stringValue("Expression"), ""));
    }

    /**
     * Builds a date-window query for documentType; returns null if no type is given.
     */
    private Query defaultQuery(String documentType,
                               String startField,
                               String endField,
                               String sortField,
                               Value start,
                               Value end,
                               boolean accessControl,
                               String additional)
    {
        if (J.isEmpty(documentType))
            return null;

        Query query = Query.create(accessControl, documentType);

        // Three overlap tests for window [start, end]. Example, window 10..20: an entry 12..25
        // matches beginInInterval, 5..15 matches endInInterval, and 5..25 matches only overlap.
        QueryExpression beginInInterval
            = Query.and(Query.exp(startField, ">=", start), Query.exp(startField, "<=", end));

        QueryExpression endInInterval
            = Query.and(Query.exp(endField, ">=", start), Query.exp(endField, "<=", end));

        QueryExpression overlap
            = Query.and(Query.exp(startField, "<", start), Query.exp(endField, ">", end));

        // With only one date field, only that field is tested against the window.
        if (J.isEmpty(startField))
            query.add(endInInterval);

        else if (J.isEmpty(endField))
            query.add(beginInInterval);

        else
            query.add(Query.or(beginInInterval, endInInterval, overlap));

        if (!J.isEmpty(additional))
        {
            // The extra expression is spliced in as text: everything after two characters past the
            // first colon is wrapped in parentheses and ANDed with the additional expression, then
            // the string is parsed again.
            String idql = query.toIdql();

            int index = idql.indexOf(":");
            idql = idql.substring(0, index + 2)
                + "("
                + idql.substring(index + 2)
                + ") AND ( "
                + additional
                + " )";

            try
            {
                // If parsing fails, the error is logged and the query without the additional
                // expression is kept.
                query = QueryManager.parse(idql, application, false);
            }
            catch (ParseException e)
            {
                application.logError("Invalid additional QueryExpression: '" + additional + "'. See TeamCalendar2 configuration for " + documentType);
                application.logError(idql);
                application.log(e);
            }
            catch (TokenMgrError e)
            {
                application.logError("Invalid additional QueryExpression: '" + additional + "'. See TeamCalendar2 configuration for " + documentType);
                application.logError(idql);
                application.log(e);
            }
        }

        if (!J.isEmpty(sortField))
            query.ascend(sortField);

        // Results are sorted ascending by the start field, and distinct selection is turned off.
        query.setDistinct(false);

        return query;
    }

    /**
     * Field type 7 gives ContainsElement and 8 gives Equal; any other value, including -1 from
     * getType, gives null.
     */
    private Comparator.Type getComparator(String type, String field)
    {
        Comparator.Type comparator = null;

        switch (getType(type, field))
        {
            case 7:    comparator = Comparator.Type.ContainsElement; break;
            case 8:    comparator = Comparator.Type.Equal; break;
        }

        return comparator;
    }

    /**
     * Looks up the declared type of a field in the document template. A missing template or field
     * is logged and returns -1.
     */
    private byte getType(String type, String name)
    {
        DocumentTemplate template = application.getTemplate(type);
        if (template != null)
        {
            DocumentField field = template.getField(name);
            if (field != null)
                return field.getType();
        }

        application.log("Error in TeamCalendar2 config: Field '"
            + name
            + "' in '"
            + type
            + "' does not exist.");
        return -1;
    }


    /**
     * Resolved lazily from the application's components on first use and then kept.
     */
    public TeamCalendar2Config getConfig()
    {
        if (config == null)
        {
            config = application
                .getComponentOfType(TeamCalendar2Config.class);
        }

        return config;
    }




    /**
     * One calendar document with its derived caption, start, end and config, each computed on
     * first request and cached until refresh.
     */
    public static class Entry
    {

        private Document document;

        private TeamCalendar2Config config;

        private Document configDoc;

        private String caption;

        private DateTime start;

        private DateTime end;

        private Boolean checked;



        public Entry(Document document, TeamCalendar2Config config)
        {
            this.document = document;
            this.config = config;
        }



        public void setChecked(boolean checked)
        {
            this.checked = checked;
        }

        /**
         * Clears all derived values so the next getter reads them from the document again.
         */
        public void refresh()
        {
            configDoc = null;
            caption = null;
            start = null;
            end = null;
            checked = null;
        }


        public String getCaption()
        {
            if (caption == null)
                caption = config.getCaption(document, getConfig());

            return caption;
        }


        public DateTime getStart()
        {
            if (start == null)
                start = config.getStart(document, getConfig());

            return start;
        }


        public DateTime getEnd()
        {
            if (end == null)
                end = config.getEnd(document, getConfig());

            return end;
        }


        /**
         * When the type config names a Check field, it is read from the document on every call,
         * overriding a value from setChecked. Otherwise the stored value is returned, or false if
         * none was set.
         */
        public Boolean getChecked()
        {
            if (checked == null)
                checked = false;

            String checkField = getConfig().stringValue("Check");

            if (!J.isEmpty(checkField))
                checked = document.booleanValue(checkField);

            return checked;
        }


        public DocumentLink getLink()
        {
            return document.createDocumentLink();
        }


        public String getCategory()
        {
            return getConfig().stringValue("Id");
        }


        public boolean getEditable()
        {
            // Editable only with an access level of 3 or more.
            return document.getAccess() >= 3;
        }


        /**
         * Inclusive overlap test. Example: entry 10..12 with window 12..15 overlaps, since 10 is
         * not after 15 and 12 is not before 12.
         */
        public boolean inTimespan(DateTime start, DateTime end)
        {
            if (getStart().compare(end) > 0)
                return false;

            if (getEnd().compare(start) < 0)
                return false;

            return true;
        }



        /**
         * The type config document for this entry, looked up once through the shared
         * configuration.
         */
        public Document getConfig()
        {
            if (configDoc == null)
                configDoc = config.getConfig(document);

            return configDoc;
        }



        @Override
        public String toString()
        {
            // Reads the cached start, end and caption fields directly, not through the lazy
            // getters.
            return getLink()
                + ": "
                + start.getDateString()
                + " "
                + end.getDateString()
                + " "
                + caption;
        }
    }

}
