/*
 * Loads product-management tickets for a list view, filters them by settings read from a view
 * document, narrows them to a module subtree and counts them for statistics.
 * FilterManager.setFilters copies the view document's values into the registered filters and
 * records viewDoc and patchFilter on the builder. TicketListManager.reload then runs
 * filteredQuery: every filter adds its query clauses, the datastore is queried, the result is cut
 * down to tickets whose ModuleHead lies in the navigator's module set, each filter's collection
 * pass runs, and an optional patch-date pass follows. ModuleNavigator's allModules cache is filled
 * only by reloadCache, so lazyInit or loadCache must run before subtree navigation, and setFilters
 * should run before reload.
 */
package de.norvovex.modules.productManagement;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Log;
import com.cyteto.v20.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the filter, navigation, list and statistics managers as inner classes, so they can share
 * the builder's application, datastore, error log and flags.
 */
public class ViewTicketsViewBuilder {


    /**
     * Source of documents, templates, captions and the query cache for all inner classes.
     */
    private Application application;
    private Datastore datastore;
    /**
     * Set once the module cache has been loaded, so that loadCache(false) loads it only once.
     */
    private boolean cacheLoaded = false;
    /**
     * Replaced by a new Log on each setFilters call, so it holds only messages from the latest
     * filter application, such as the FixedVersion mismatch message.
     */
    private Log errorLog = new Log();
    public FilterManager filters;
    public ModuleNavigator moduleNavigator = null;
    public TicketStatisticsManager ticketStatistics;

    public TicketListManager ticketListManager;
    /**
     * Cleared by FixedVersionFilter when the chosen version range holds no later version; reload
     * then skips the module query and leaves the ticket list empty.
     */
    private boolean supportedVersionRange = true;
    /**
     * The view document given to the latest setFilters call; filteredQuery reads the FixedVersion
     * start and end from it when patchFilter is set.
     */
    private Document viewDoc;
    /**
     * True only when InclPatchesValue is present and true; it makes FixedVersionFilter ignore the
     * end version and turns on the date check over fixed versions and patches in filteredQuery.
     */
    private boolean patchFilter;

    /**
     * application must be assigned before FilterManager is built, because its constructor reads
     * the Ticket template; datastore must be assigned before ModuleNavigator, because its
     * constructor queries the top-level modules.
     */
    public ViewTicketsViewBuilder( Application application ) {
        this.application = application;
        application.getModule( "ProductManagement" );
        filters = new FilterManager();
        datastore = application.getDefaultDatastore();
        ticketListManager = new TicketListManager();
        moduleNavigator = new ModuleNavigator();
        ticketStatistics = new TicketStatisticsManager();
    }


    /**
     * Loads the module cache on first use only; later calls return at once.
     */
    public void lazyInit() {
        loadCache( false );
    }


    /**
     * With force false a loaded cache is kept; with force true allModules and nonAssignedModules
     * are queried again.
     */
    public void loadCache( boolean force ) {
        if( !force && cacheLoaded ) {
            return;
        }
        moduleNavigator.reloadCache();
        cacheLoaded = true;
    }


    /**
     * Clears any module selection and switches to unassigned mode, in which reload looks only for
     * tickets with an empty ModuleHead.
     */
    public void setUnassignedTickets() {
        moduleNavigator.selectedModule = null;
        moduleNavigator.viewNonassignedTickets = true;
    }


    /**
     * Chooses the caption for one of three states: unassigned mode, no module selected ("Wood
     * level"), or a selected module; only in the last state is the ModuleLink shown and filled.
     */
    public void setModuleOnDisplayDescription( ViewTicketsView view ) {

        // Unassigned mode is checked first, so it takes priority over any selectedModule value.
        if( moduleNavigator.viewNonassignedTickets ) {
            ( (LabelComponent)view.get( "SelectedModule" ) ).setCaption(
                new LocalizedString( "ViewTicket", "Unassigned tickets" )
                    .toString( application ) );
            view.get( "ModuleLink" ).setVisible( false );
        }

        else {

            if( moduleNavigator.selectedModule == null ) {
                ( (LabelComponent)view.get( "SelectedModule" ) ).setCaption(
                    new LocalizedString( "ViewTicket", "Wood level" )
                        .toString( application ) );
                view.get( "ModuleLink" ).setVisible( false );
            }

            else {
                ( (LabelComponent)view.get( "SelectedModule" ) ).setCaption(
                    new LocalizedString( "ViewTicket", "Selected module:" )
                        .toString( application ) );
                // The link goes into the view's document value, so the ModuleLink component shows
                // the current selection before it is made visible.
                view.getDocument().setValue( "ModuleLink",
                    moduleNavigator.selectedModule.createDocumentLink() );
                view.get( "ModuleLink" ).setVisible( true );
            }

        }

    }


    /**
     * Returns the log of the latest setFilters call; each call replaces the log object, so a
     * reference kept from earlier goes stale.
     */
    public Log getErrors() {
        return errorLog;
    }


    /**
     * A map from each filter's class name to the filter instance. get(Class) looks filters up
     * under the same key that getId produces. Optional filters are registered only when the Ticket
     * template allows them, so their lookups can return null.
     */
    public class FilterManager extends HashMap<String, TicketFilter> {

        private static final long serialVersionUID = 1L;


        public FilterManager() {

            // These thirteen filters are always registered, so setFilters can cast their lookups
            // without null checks.
            add( new EmployeeFilter() );
            add( new EmployeesFilter() );
            add( new UnitsFilter() );
            add( new FoundByFilter() );
            add( new FixedVersionFilter() );
            add( new FreetextFilter() );
            add( new SeverityFilter() );
            add( new BugCategoryFilter() );
            add( new StatusFilter() );
            add( new TypeFilter() );
            add( new DateSpanFilter() );
            add( new CustomersFilter() );
            add( new ProjectsFilter() );

            DocumentTemplate ticketTemplate = application.getTemplate( "Ticket" );

            // Registered if the template has either standard field; applyQueryFilter checks again
            // which field exists.
            if( ticketTemplate.hasValue( "IsStandardFeature" )
                || ticketTemplate.hasValue( "StandardNew" ) ) {
                add( new StandardVersionFilter() );
            }

            // EffortComeBy becomes a filter only if the field exists, is visible and has a
            // ProductManagementFilter property that is non-null and true; any false step leaves
            // the filter out.
            if( ticketTemplate.hasValue( "EffortComeBy" )
                && ticketTemplate.getField( "EffortComeBy" ).isVisible()
                && ticketTemplate.getField( "EffortComeBy" )
                    .getProperty( "ProductManagementFilter" ) != null
                && ticketTemplate
                    .getField( "EffortComeBy" )
                    .getProperty( "ProductManagementFilter" ).booleanValue() ) {
                add( new EffortComeByFilter() );
            }

            // Same four-part test as for EffortComeBy, applied to the FixedVersionDate field.
            if( ticketTemplate.hasValue( "FixedVersionDate" )
                && ticketTemplate.getField( "FixedVersionDate" ).isVisible()
                && ticketTemplate.getField( "FixedVersionDate" )
                    .getProperty( "ProductManagementFilter" ) != null
                && ticketTemplate
                    .getField( "FixedVersionDate" )
                    .getProperty( "ProductManagementFilter" ).booleanValue() ) {
                add( new FixedVersionDateFilter() );
            }

        }


        /**
         * Keys by getId, so registering a second instance of the same class replaces the first.
         */
        void add( TicketFilter f ) {
            put( f.getId(), f );
        }


        /**
         * c.getName() gives the same string that BaseFilter.getId returns for that class, so this
         * finds the registered instance.
         */
        Object get( Class c ) {
            return get( c.getName() );
        }


        /**
         * Unlike HashMap.clear, the entries stay in the map; each filter's reset runs instead, so
         * the filter set itself does not change.
         */
        @Override
        public void clear() {
            Iterator i = values().iterator();
            while( i.hasNext() ) {
                TicketFilter f = (TicketFilter)i.next();
                f.reset();
            }
        }



        /**
         * Updates only the filters whose values are present in viewDoc (ProjectsFilter depends on
         * view.hasProjects instead); any other filter keeps its earlier state unless clear() ran
         * first.
         */
        public void setFilters( Document viewDoc, ViewTicketsView view ) {

            // Kept for filteredQuery, which reads the FixedVersion start and end from it again for
            // the patch-date check.
            ViewTicketsViewBuilder.this.viewDoc = viewDoc;

            // Must be computed before FixedVersionFilter.set further down, which reads patchFilter
            // to decide whether to drop the end version.
            ViewTicketsViewBuilder.this.patchFilter =
                viewDoc.hasValue( "InclPatchesValue" )
                    && viewDoc.booleanValue( "InclPatchesValue" );


            // A fresh log, so messages from earlier filter runs do not carry over.
            errorLog = new Log();

            if( viewDoc.hasValue( "EmployeeValue" ) ) {
                // Designer defaults to false when IncludeDesignerValue is absent; the developer
                // and tester flags are read without such a presence check.
                boolean employeeIsDesigner = false;
                if( viewDoc.hasValue( "IncludeDesignerValue" ) ) {
                    employeeIsDesigner =
                        viewDoc.get( "IncludeDesignerValue" ).booleanValue();
                }
                // If the employee document cannot be loaded or read, both exceptions are swallowed
                // and the EmployeeFilter keeps its previous state.
                try {
                    ( (EmployeeFilter)get( EmployeeFilter.class ) ).set(
                        application.getDocument( viewDoc.get( "EmployeeValue" )
                            .documentLinkValue() ),
                        viewDoc.get( "IncludeDeveloperValue" ).booleanValue(),
                        viewDoc.get( "IncludeTesterValue" ).booleanValue(),
                        employeeIsDesigner );
                } catch( DataNotFoundException e ) {
                } catch( AccessException e ) {
                }
            }

            if( viewDoc.hasValue( "EmployeesValue" ) ) {
                ( (EmployeesFilter)get( EmployeesFilter.class ) ).set(
                    viewDoc.collectionValue( "EmployeesValue" ) );
            }

            if( viewDoc.hasValue( "UnitsValue" ) ) {
                ( (UnitsFilter)get( UnitsFilter.class ) ).set(
                    viewDoc.collectionValue( "UnitsValue" ) );
            }

            if( viewDoc.hasValue( "FoundBy" ) ) {
                ( (FoundByFilter)get( FoundByFilter.class ) ).set(
                    viewDoc.collectionValue( "FoundBy" ) );
            }

            // The null check is needed because EffortComeByFilter exists only when the template
            // test in the constructor passed.
            if( viewDoc.hasValue( "EffortComeBy" )
                && get( EffortComeByFilter.class ) != null ) {
                ( (EffortComeByFilter)get( EffortComeByFilter.class ) )
                    .set( viewDoc.stringValue( "EffortComeBy" ) );
            }

            // The FixedVersion range is resolved only when a start value is present; the end value
            // alone does not trigger set.
            if( viewDoc.hasValue( "FixedVersionStartValue" ) ) {
                ( (FixedVersionFilter)get( FixedVersionFilter.class ) ).set(
                    viewDoc, application );
            }

            if( viewDoc.hasValue( "StatusValue" ) ) {
                ( (StatusFilter)get( StatusFilter.class ) ).set( viewDoc.get(
                    "StatusValue" ).collectionValue() );
            }

            if( viewDoc.hasValue( "TypeValue" ) ) {
                ( (TypeFilter)get( TypeFilter.class ) ).set( viewDoc.get(
                    "TypeValue" ).collectionValue() );
            }

            if( viewDoc.hasValue( "SeverityValue" ) ) {
                ( (SeverityFilter)get( SeverityFilter.class ) ).set( viewDoc
                    .get( "SeverityValue" ).collectionValue() );
            }

            if( viewDoc.hasValue( "BugCategoryValue" ) ) {
                ( (BugCategoryFilter)get( BugCategoryFilter.class ) )
                    .set( viewDoc.get( "BugCategoryValue" ).collectionValue() );
            }

            // Both the text and the fulltext flag must be present; the text is taken through
            // toString.
            if( viewDoc.hasValue( "QueryValue" )
                && viewDoc.hasValue( "UseFulltextQuery" ) ) {
                ( (FreetextFilter)get( FreetextFilter.class ) ).set(
                    viewDoc.get( "QueryValue" ).toString(),
                    viewDoc.get( "UseFulltextQuery" ).booleanValue() );
            }

            // Both bounds must be present for the date span to be set, although the filter itself
            // accepts either bound alone.
            if( viewDoc.hasValue( "DateStartValue" )
                && viewDoc.hasValue( "DateEndValue" ) ) {
                ( (DateSpanFilter)get( DateSpanFilter.class ) ).set(
                    viewDoc.dateValue( "DateStartValue" ),
                    viewDoc.dateValue( "DateEndValue" ) );
            }

            // Needs both dates and the optional filter; without FixedVersionDateFilter registered
            // the view values are ignored.
            if( viewDoc.hasValue( "FixedVersionDateFrom" )
                && viewDoc.hasValue( "FixedVersionDateTo" )
                && get( FixedVersionDateFilter.class ) != null ) {
                ( (FixedVersionDateFilter)get( FixedVersionDateFilter.class ) )
                    .set( viewDoc.dateValue( "FixedVersionDateFrom" ),
                        viewDoc.dateValue( "FixedVersionDateTo" ) );
            }

            if( viewDoc.hasValue( "CustomersValue" ) ) {
                ( (CustomersFilter)get( CustomersFilter.class ) ).set( viewDoc
                    .collectionValue( "CustomersValue" ) );
            }

            // Driven by the view's hasProjects flag rather than by a value check, so an empty
            // ProjectsValue reaches the filter, which then passes every ticket through.
            if( view.hasProjects ) {
                ( (ProjectsFilter)get( ProjectsFilter.class ) ).set( viewDoc
                    .collectionValue( "ProjectsValue" ) );
            }

            // The same field is read twice, as a boolean and as a string; applyQueryFilter gives
            // the string "1" priority over the boolean.
            if( viewDoc.hasValue( "StdVersionValue" )
                && get( StandardVersionFilter.class ) != null ) {
                ( (StandardVersionFilter)get( StandardVersionFilter.class ) )
                    .set( viewDoc.booleanValue( "StdVersionValue" ) );
                ( (StandardVersionFilter)get( StandardVersionFilter.class ) )
                    .set( viewDoc.stringValue( "StdVersionValue" ) );
            }

        }


        /**
         * Supplies the id used as the map key, a collection pass that returns its input, and a
         * reset that does nothing; filters that need these behave differently override them.
         */
        private abstract class BaseFilter {

            public String getId() {
                return getClass().getName();
            }



            /**
             * Returning the input unchanged lets filteredQuery chain every filter without special
             * cases for query-only filters.
             */
            public CollectionDocument applyCollectionFilter( CollectionDocument coll ) {
                return coll;
            }


            public void reset() {
            }

        }


        /**
         * Restricts tickets to one employee by role. Single roles, and combinations without both
         * developer and tester, become query clauses; developer plus tester is handled after
         * loading as a match on either role.
         */
        private class EmployeeFilter extends BaseFilter implements
            TicketFilter {

            Document selectedEmployee;
            boolean employeeIsDeveloper;
            boolean employeeIsTester;
            boolean employeeIsDesigner;


            public void set( Document selectedEmployee,
                boolean employeeIsDeveloper, boolean employeeIsTester,
                boolean employeeIsDesigner ) {
                this.selectedEmployee = selectedEmployee;
                this.employeeIsDeveloper = employeeIsDeveloper;
                this.employeeIsTester = employeeIsTester;
                this.employeeIsDesigner = employeeIsDesigner;
            }


            /**
             * Each enabled role adds its own expression to the query; for example, developer plus
             * designer adds one Developers and one Designers expression. When both developer and
             * tester are set, nothing is added here, and the designer flag has no effect in either
             * pass.
             */
            public void applyQueryFilter( Query q ) {
                // developer and tester together are handled in applyCollectionFilter
                if( ( selectedEmployee == null )
                    || ( employeeIsDeveloper && employeeIsTester ) )
                    return;

                if( employeeIsDeveloper ) {
                    QueryExpression d = new QueryExpression( "Developers",
                        (byte)9, new Value( selectedEmployee
                            .createDocumentLink() ) );
                    q.add( d );
                }
                if( employeeIsTester ) {
                    QueryExpression t = new QueryExpression( "Testers",
                        (byte)9, new Value( selectedEmployee
                            .createDocumentLink() ) );
                    q.add( t );
                }

                if( employeeIsDesigner ) {
                    QueryExpression t = new QueryExpression( "Designers",
                        (byte)9, new Value( selectedEmployee
                            .createDocumentLink() ) );
                    q.add( t );
                }

            }


            @Override
            public CollectionDocument applyCollectionFilter( CollectionDocument coll ) {

                // The in-memory pass runs only when an employee is set and both developer and
                // tester flags are true; otherwise the collection is returned as it came in.
                if( ( selectedEmployee == null )
                    || !employeeIsDeveloper
                    || !employeeIsTester )
                    return coll;

                // Keeps a ticket when the employee's link is in its Developers list or in its
                // Testers list; a ticket naming the employee only as a tester is kept.
                CollectionDocument filtered =
                    new CollectionDocument( application );
                Iterator i = coll.toList().iterator();
                while( i.hasNext() ) {
                    Document loadedTicket = (Document)i.next();

                    boolean doAdd = false;
                    if( employeeIsDeveloper ) {
                        ValueList containedDevelopers =
                            loadedTicket.get( "Developers" ).collectionValue();
                        doAdd |=
                            containedDevelopers.contains( new Value(
                                selectedEmployee.createDocumentLink() ) );
                    }

                    // The tester lookup is skipped once the developer check has matched.
                    if( !doAdd && employeeIsTester ) {
                        ValueList containedTesters =
                            loadedTicket.get( "Testers" ).collectionValue();
                        doAdd |=
                            containedTesters.contains( new Value(
                                selectedEmployee.createDocumentLink() ) );
                    }
                    if( doAdd )
                        filtered.addDocument( loadedTicket );
                }
                return filtered;
            }


            @Override
            public void reset() {
                // Only the employee is cleared; the role flags stay as they are but are ignored
                // while selectedEmployee is null.
                selectedEmployee = null;
            }

        }

        /**
         * Adds one clause that ORs a FoundBy equality for each selected employee; two selected
         * employees A and B give FoundBy = A or FoundBy = B.
         */
        private class FoundByFilter extends BaseFilter implements
            TicketFilter {

            ValueList selectedEmployees;


            public void set( ValueList selectedEmployees ) {
                this.selectedEmployees = selectedEmployees;
            }


            public void applyQueryFilter( Query q ) {
                if( selectedEmployees != null ) {
                    List<QueryExpression> ors =
                        new ArrayList<QueryExpression>();
                    for( Value employee : selectedEmployees ) {
                        ors.add( Query.exp( "FoundBy",
                            "=", employee ) );
                    }
                    // An empty selection list produces no OR clause, so it acts like no filter.
                    if( ors.size() > 0 ) {
                        q.add( Query.or( ors.toArray( new QueryExpression[ors
                            .size()] ) ) );
                    }
                }
            }


            @Override
            public void reset() {
                selectedEmployees = null;
            }

        }

        /**
         * Like FoundByFilter, but each OR term tests whether the ticket's Developers collection
         * contains the employee.
         */
        private class EmployeesFilter extends BaseFilter implements
            TicketFilter {

            ValueList selectedEmployees;


            public void set( ValueList selectedEmployees ) {
                this.selectedEmployees = selectedEmployees;
            }


            public void applyQueryFilter( Query q ) {
                if( selectedEmployees != null ) {
                    List<QueryExpression> ors =
                        new ArrayList<QueryExpression>();
                    for( Value employee : selectedEmployees ) {
                        ors.add( Query.exp( "Developers",
                            "CONTAINS", employee ) );
                    }
                    if( ors.size() > 0 ) {
                        q.add( Query.or( ors.toArray( new QueryExpression[ors
                            .size()] ) ) );
                    }
                }
            }


            @Override
            public void reset() {
                selectedEmployees = null;
            }

        }

        /**
         * ORs one Unit CONTAINS term per selected unit into a single clause; a null or empty
         * selection adds nothing.
         */
        private class UnitsFilter extends BaseFilter implements
            TicketFilter {

            ValueList selectedUnits;


            public void set( ValueList selectedEmployees ) {
                this.selectedUnits = selectedEmployees;
            }


            public void applyQueryFilter( Query q ) {
                if( selectedUnits != null ) {
                    List<QueryExpression> ors =
                        new ArrayList<QueryExpression>();
                    for( Value unit : selectedUnits ) {
                        ors.add( Query.exp( "Unit", "CONTAINS",
                            unit ) );
                    }
                    if( ors.size() > 0 ) {
                        q.add( Query.or( ors.toArray( new QueryExpression[ors
                            .size()] ) ) );
                    }
                }
            }


            @Override
            public void reset() {
                selectedUnits = null;
            }

        }

        /**
         * Either matches the text against the Keywords field or hands it to the query's freetext
         * search, depending on the fulltext flag.
         */
        private class FreetextFilter extends BaseFilter implements
            TicketFilter {

            String searchString;
            boolean useFulltext;


            public void set( String searchString, boolean useFulltext ) {
                this.searchString = searchString;
                this.useFulltext = useFulltext;
            }


            public void applyQueryFilter( Query query ) {

                // A null text means unset; reset restores this.
                if( searchString == null ) {
                    return;
                }

                if( !useFulltext ) {
                    query.add( new QueryExpression( "Keywords",
                        (byte)9, new Value( searchString ) ) );
                } else {
                    query.setFreetext( searchString );
                }

            }


            @Override
            public void reset() {
                searchString = null;
            }
        }

        /**
         * Turns a start/end FixedVersion selection into an explicit list of version links taken
         * from the ModuleVersions query cache; the query then matches tickets whose FixedVersion
         * is one of them.
         */
        private class FixedVersionFilter extends BaseFilter implements
            TicketFilter {

            Collection fixedVersionLinks;


            private FixedVersionFilter() {
            }


            /**
             * Resolves the start and end version documents, requires both to belong to the same
             * ModuleHead, then collects the version links between them. Any failure leaves the
             * list empty, so no version clause is added.
             */
            public void set( Document viewDoc, Application application ) {

                // The list is rebuilt on each call, so links from an earlier selection are
                // dropped.
                fixedVersionLinks = new ArrayList();
                // Set back to true first, so an unsupported range from an earlier call does not
                // block the next reload.
                supportedVersionRange = true;

                Value start = viewDoc.getValue( "FixedVersionStartValue" );
                Value end = viewDoc.getValue( "FixedVersionEndValue" );

                // With patches included, the end bound is not applied to versions here;
                // filteredQuery applies it through version dates instead.
                if( patchFilter ) {
                    end = null;
                }

                // With neither bound the empty list stays, and applyQueryFilter adds nothing.
                if( J.isNull( start ) && J.isNull( end ) ) {
                    return;
                }

                try {

                    DocumentLink startID = null;
                    DocumentLink endID = null;
                    Document component = null;
                    Document selectedFixedVersionStart = null;

                    if( J.notNull( start ) ) {
                        startID = start.documentLinkValue();
                        selectedFixedVersionStart =
                            application.getDocument( startID );
                        component =
                            application
                                .getDocument( selectedFixedVersionStart
                                    .documentLinkValue( "ModuleHead" ) );

                    }

                    if( J.notNull( end ) ) {
                        endID = end.documentLinkValue();
                        Document selectedFixedVersionEnd =
                            application.getDocument( endID );

                        if( startID == null ) {
                            component = application
                                .getDocument( selectedFixedVersionEnd
                                    .documentLinkValue( "ModuleHead" ) );
                        }

                        else {

                            // A start and end from different ModuleHeads cannot form an index
                            // range in one version list, so the mismatch is logged and the filter
                            // is skipped.
                            if( !selectedFixedVersionStart
                                .documentLinkValue( "ModuleHead" ).equals(
                                    selectedFixedVersionEnd
                                        .documentLinkValue( "ModuleHead" ) ) ) {
                                errorLog
                                    .log( new LocalizedString(
                                        "ProductManagement",
                                        "FixedVersion-filter is ignored. Ending FixedVersion does not match starting FixedVersion." ) );
                                return;
                            }

                        }

                    }

                    // collectVersions depends on the order of this cached list, with viewDoc
                    // passed as the query parameter.
                    ValueList versions =
                        application.getQueryCache().get( "ModuleVersions",
                            false, viewDoc ).getCollection();

                    collectVersions( startID, endID, versions );

                } catch( DataNotFoundException e ) {
                } catch( AccessException e ) {
                }

            }


            /**
             * Start is exclusive and end inclusive. With versions [v0, v1, v2, v3], start v1 and
             * end v3 give v2 and v3; end v1 alone gives v0 and v1; start v3 alone, or start equal
             * to or after end, clears supportedVersionRange and collects nothing.
             */
            private void collectVersions( DocumentLink startID,
                DocumentLink endID, ValueList versions ) {
                supportedVersionRange = true;
                if( startID != null && endID != null ) {
                    int startIndex =
                        versions.getIndex( new Value( startID ) );
                    int endIndex = versions.getIndex( new Value( endID ) );

                    if( startIndex >= endIndex ) {
                        supportedVersionRange = false;
                    } else {
                        for( int i = startIndex + 1; i <= endIndex; i++ )
                            fixedVersionLinks.add( versions.get( i )
                                .documentLinkValue() );
                    }

                } else if( startID != null ) {
                    int startIndex =
                        versions.getIndex( new Value( startID ) );
                    if( startIndex + 1 >= versions.size() )
                        supportedVersionRange = false;
                    else {
                        for( int i = startIndex + 1; i < versions.size(); i++ )
                            fixedVersionLinks.add( versions.get( i )
                                .documentLinkValue() );
                    }
                } else if( endID != null ) {
                    int endIndex = versions.getIndex( new Value( endID ) );
                    for( int i = 0; i <= endIndex; i++ ) {
                        fixedVersionLinks.add( versions.get( i )
                            .documentLinkValue() );
                    }
                }
            }


            /**
             * Builds one FixedVersion expression per collected link and wraps them all in one
             * grouped expression; an empty or null list adds no clause.
             */
            public void applyQueryFilter( Query query ) {



                if( fixedVersionLinks == null
                    || fixedVersionLinks.size() == 0 ) {
                    return;
                }

                Iterator i = fixedVersionLinks.iterator();
                Collection qeList = new ArrayList();

                while( i.hasNext() ) {
                    qeList.add( new QueryExpression( "FixedVersion",
                        (byte)0, new Value(
                            (DocumentLink)i.next() ) ) );
                }

                query.add( new QueryExpression( false,
                    (QueryExpression[])qeList.toArray( new QueryExpression[0] ) ) );

            }


            @Override
            public void reset() {
                // Returns to an empty selection and allows reloads again.
                fixedVersionLinks = new ArrayList();
                supportedVersionRange = true;
            }

        }

        /**
         * Matches Status against each selected value, passing the Value objects as they are,
         * grouped into one expression.
         */
        private class StatusFilter extends BaseFilter implements
            TicketFilter {

            ValueList status;


            private StatusFilter() {
            }


            public void set( ValueList status ) {
                this.status = status;
            }


            /**
             * Each selected status becomes one expression, and all of them go into one grouped
             * expression built with the false flag.
             */
            public void applyQueryFilter( Query query ) {



                // With no status value set or no selection, no condition is added.
                if( status == null || status.size() == 0 ) {
                    return;
                }

                Iterator i = status.iterator();
                List<QueryExpression> expressions = new ArrayList<QueryExpression>();
                while( i.hasNext() ) {
                    Value queryValueAsValue =
                        (Value)i.next();
                    QueryExpression qe =
                        new QueryExpression( "Status", (byte)0,
                            queryValueAsValue );
                    expressions.add( qe );
                }
                query.add( new QueryExpression(
                    false,
                    expressions
                        .toArray( new QueryExpression[0] ) ) );
            }


            @Override
            public void reset() {
                status = null;
            }

        }

        /**
         * Same pattern as StatusFilter on the Type field, but each value is converted to its
         * string form first.
         */
        private class TypeFilter extends BaseFilter implements
            TicketFilter {

            ValueList types;


            private TypeFilter() {
            }


            public void set( ValueList types ) {
                this.types = types;
            }


            public void applyQueryFilter( Query query ) {



                if( types == null || types.size() == 0 ) {
                    return;
                }

                Iterator i = types.iterator();
                List<QueryExpression> expressions = new ArrayList<QueryExpression>();
                while( i.hasNext() ) {
                    Value s = (Value)i.next();
                    QueryExpression qe =
                        new QueryExpression( "Type", (byte)0, s
                            .toString() );
                    expressions.add( qe );
                }
                query.add( new QueryExpression(
                    false,
                    expressions
                        .toArray( new QueryExpression[0] ) ) );
            }


            @Override
            public void reset() {
                types = null;
            }

        }

        /**
         * Groups one Severity expression per selected value, using the string form of each value.
         */
        private class SeverityFilter extends BaseFilter implements
            TicketFilter {

            ValueList severities = null;


            private SeverityFilter() {
            }


            public void set( ValueList severities ) {
                this.severities = severities;
            }


            public void applyQueryFilter( Query query ) {



                if( severities == null || severities.size() == 0 ) {
                    return;
                }

                Iterator i = severities.iterator();
                List<QueryExpression> expressions = new ArrayList<QueryExpression>();
                while( i.hasNext() ) {
                    Value s = (Value)i.next();
                    QueryExpression qe =
                        new QueryExpression( "Severity", (byte)0, s
                            .toString() );
                    expressions.add( qe );
                }
                query.add( new QueryExpression(
                    false,
                    expressions
                        .toArray( new QueryExpression[0] ) ) );
            }


            @Override
            public void reset() {
                severities = null;
            }

        }

        /**
         * Groups one BugCategory expression per selected value; each string form is wrapped in a
         * new Value.
         */
        private class BugCategoryFilter extends BaseFilter implements
            TicketFilter {

            ValueList bugCategories = null;


            private BugCategoryFilter() {
            }


            public void set( ValueList bugCategories ) {
                this.bugCategories = bugCategories;
            }


            public void applyQueryFilter( Query query ) {



                if( bugCategories == null || bugCategories.size() == 0 ) {
                    return;
                }

                Iterator i = bugCategories.iterator();
                List<QueryExpression> expressions = new ArrayList<QueryExpression>();
                while( i.hasNext() ) {
                    Value s = (Value)i.next();
                    QueryExpression qe =
                        new QueryExpression( "BugCategory",
                            (byte)0, new Value( s.toString() ) );
                    expressions.add( qe );
                }
                query.add( new QueryExpression(
                    false,
                    expressions
                        .toArray( new QueryExpression[0] ) ) );
            }


            @Override
            public void reset() {
                bugCategories = null;
            }

        }

        /**
         * Adds a single equality test on EffortComeBy when a value has been set; it is registered
         * only when the template marks the field for this filter.
         */
        private class EffortComeByFilter extends BaseFilter implements
            TicketFilter {

            String effortComeBy = null;


            private EffortComeByFilter() {
            }


            public void set( String effortComeBy ) {
                this.effortComeBy = effortComeBy;
            }


            public void applyQueryFilter( Query query ) {
                if( effortComeBy == null ) {
                    return;
                }
                query.add( Query.exp( "EffortComeBy", "=",
                    Value.create( effortComeBy ) ) );
            }


            @Override
            public void reset() {
                effortComeBy = null;
            }

        }

        /**
         * Limits FoundDate by whichever bounds are set; each bound adds its own expression, so a
         * single bound also works when set directly.
         */
        private class DateSpanFilter extends BaseFilter implements
            TicketFilter {

            DateTime start = null;
            DateTime end = null;


            private DateSpanFilter() {
            }


            public void set( DateTime start, DateTime end ) {
                this.start = start;
                this.end = end;
            }


            public void applyQueryFilter( Query query ) {



                if( start != null )
                    query.add( new QueryExpression( "FoundDate",
                        (byte)5, new Value( start ) ) );

                if( end != null )
                    query.add( new QueryExpression( "FoundDate",
                        (byte)3, new Value( end ) ) );

            }


            @Override
            public void reset() {
                start = null;
                end = null;
            }

        }

        /**
         * Same two-bound scheme as DateSpanFilter, applied to FixedVersionDate.
         */
        private class FixedVersionDateFilter extends BaseFilter implements
            TicketFilter {

            DateTime start = null;
            DateTime end = null;


            private FixedVersionDateFilter() {
            }


            public void set( DateTime start, DateTime end ) {
                this.start = start;
                this.end = end;
            }


            public void applyQueryFilter( Query query ) {



                if( start != null )
                    query.add( new QueryExpression( "FixedVersionDate",
                        (byte)5, new Value( start ) ) );

                if( end != null )
                    query.add( new QueryExpression( "FixedVersionDate",
                        (byte)3, new Value( end ) ) );

            }


            @Override
            public void reset() {
                start = null;
                end = null;
            }

        }

        /**
         * Groups one Customer expression per selected customer, using each value's string form.
         */
        private class CustomersFilter extends BaseFilter implements
            TicketFilter {

            ValueList customers = null;


            private CustomersFilter() {
            }


            public void set( ValueList customers ) {
                this.customers = customers;
            }


            public void applyQueryFilter( Query query ) {



                if( customers == null || customers.size() == 0 ) {
                    return;
                }

                Iterator i = customers.iterator();
                List<QueryExpression> expressions = new ArrayList<QueryExpression>();
                while( i.hasNext() ) {
                    Value s = (Value)i.next();
                    QueryExpression qe =
                        new QueryExpression( "Customer", (byte)0, s
                            .toString() );
                    expressions.add( qe );
                }
                query.add( new QueryExpression(
                    false,
                    expressions
                        .toArray( new QueryExpression[0] ) ) );
            }


            @Override
            public void reset() {
                customers = null;
            }

        }

        /**
         * Filters only after loading: a ticket is kept if one of its projects, or a project
         * reached through one of its Jobs, is selected or has a selected ancestor.
         */
        private class ProjectsFilter extends BaseFilter implements
            TicketFilter {

            ValueList projects = null;


            private ProjectsFilter() {
            }


            public void set( ValueList projects ) {
                this.projects = projects;
            }


            /**
             * A null or empty selection returns the input collection itself; otherwise a new
             * collection holds the matches. For example, with P selected, a ticket in project C
             * whose ParentProject is P is kept.
             */
            public CollectionDocument applyCollectionFilter( CollectionDocument
                tickets ) {

                CollectionDocument result =
                    new CollectionDocument( application );

                if( projects == null || projects.size() == 0 ) {
                    return tickets;
                }

                for( Document ticketDocument : tickets ) {
                    boolean found = false;


                    for( Value ticketProject : ticketDocument
                        .collectionValue( "Projects" ) ) {
                        if( checkProject( ticketProject ) ) {
                            found = true;
                            break;
                        }
                    }

                    // A project match is enough, so the job lookups, which load documents, are
                    // skipped.
                    if( found ) {
                        result.addDocument( ticketDocument );
                        continue;
                    }

                    for( Value ticketJob : ticketDocument
                        .collectionValue( "Jobs" ) ) {
                        if( checkJob( ticketJob ) ) {
                            found = true;
                            break;
                        }
                    }

                    if( found ) {
                        result.addDocument( ticketDocument );
                        continue;
                    }

                }

                return result;

            }


            /**
             * Walks up the ParentProject chain, loading one project per step, until it finds a
             * selected project, reaches a project with an empty parent, or fails to load one.
             */
            private boolean checkProject( Value ticketProject ) {
                if( ObjectUtils.isNull( ticketProject ) ) {
                    return false;
                }

                if( projects.contains( ticketProject ) ) {
                    return true;
                }

                try {
                    Document project =
                        application.load( ticketProject.documentLinkValue() );
                    Value parentLink = project.get( "ParentProject" );
                    if( parentLink.isNull() ) {
                        return false;
                    }
                    return checkProject( parentLink );
                } catch( DataNotFoundException ex ) {
                    return false;
                }

            }


            /**
             * A job matches when its Project field matches under checkProject's ancestor rules; a
             * job that cannot be loaded does not match.
             */
            private boolean checkJob( Value ticketJob ) {
                if( ObjectUtils.isNull( ticketJob ) ) {
                    return false;
                }

                try {
                    Document job =
                        application.load( ticketJob.documentLinkValue() );
                    return checkProject( job.get( "Project" ) );
                } catch( DataNotFoundException ex ) {
                    return false;
                }

            }


            @Override
            public void reset() {
                projects = null;
            }


            /**
             * Adds no query clause, because project ancestry is resolved only in the collection
             * pass.
             */
            @Override
            public void applyQueryFilter( Query query ) {
            }

        }

        /**
         * Filters on standard-version flags. The string form "1" gives StandardNew = "1" or
         * StandardNew = 2; otherwise a true boolean gives IsStandardFeature = true. reset is the
         * inherited no-op, so clear() leaves both settings as they were.
         */
        private class StandardVersionFilter extends BaseFilter implements TicketFilter {
            boolean isStandardVersion = false;
            /**
             * "0" and false are the defaults, and with them applyQueryFilter adds nothing.
             */
            String isStandardVersionNew = "0";


            private StandardVersionFilter() {
            }


            public void set( boolean isStandardVersion ) {
                this.isStandardVersion = isStandardVersion;
            }


            public void set( String isStandardVersionNew ) {
                this.isStandardVersionNew = isStandardVersionNew;
            }


            public void applyQueryFilter( Query query ) {
                DocumentTemplate ticketTemplate = application.getTemplate( "Ticket" );
                // Each branch also checks that the Ticket template has its field, since the filter
                // is registered when either field exists.
                if( isStandardVersionNew.equals( "1" ) && ticketTemplate.hasValue( "StandardNew" ) ) {
                    QueryExpression exp = Query.exp( "StandardNew", "=",
                        new Value( isStandardVersionNew ) );
                    QueryExpression exp2 = Query.exp( "StandardNew", "=",
                        new Value( 2 ) );
                    query.add( Query.or( exp, exp2 ) );
                } else if( isStandardVersion && ticketTemplate.hasValue( "IsStandardFeature" ) ) {
                    QueryExpression exp = Query.exp( "IsStandardFeature", "=",
                        new Value( isStandardVersion ) );
                    query.add( exp );
                }
            }

        }
    }


    /**
     * Tracks the selected module among ModuleHead documents, or the unassigned mode, and serves
     * module sets from two caches: allModules (all modules, active only if the template has
     * Active) and nonAssignedModules (modules with no parent).
     */
    public class ModuleNavigator {

        Document selectedModule = null;
        boolean viewNonassignedTickets = false;
        CollectionDocument allModules =
            null;
        CollectionDocument nonAssignedModules =
            null;

        /**
         * The selected module plus all its descendants, built by getModulesSubtree and reused when
         * it is not told to reload.
         */
        private CollectionDocument modulesSubTree = null;
        private CollectionDocument modulesDisplayed;


        ModuleNavigator() {
            loadNonAssignedModules();
        }


        /**
         * Finds top-level modules, those whose Parent equals an empty document-link value, keeping
         * only active ones when the template has an Active field.
         */
        private void loadNonAssignedModules() {
            Query q = new Query();
            q.setDocumentType( "ModuleHead" );
            q.add( new QueryExpression( "Parent", (byte)0,
                new Value( Value.TYPE_DOCUMENT_LINK ) ) );
            if( application.getTemplate( "ModuleHead" ).hasValue( "Active" ) )
                q.add( new QueryExpression( "Active", (byte)0,
                    new Value( true ) ) );
            nonAssignedModules = datastore.query( q );

        }


        /**
         * If the module cannot be loaded or read, both the selection and the mode stay unchanged.
         */
        public void setModule( DocumentLink link ) {
            try {
                selectedModule = application.getDocument( link );
                viewNonassignedTickets = false;
            } catch( DataNotFoundException e ) {
            } catch( AccessException e ) {
            }
        }


        public void setWoodLevel() {
            selectedModule = null;
            viewNonassignedTickets = false;
        }


        /**
         * Needs a selected module, because getParentModule reads its Parent field; moving up from
         * a top-level module yields null, the "Wood level" state.
         */
        public void setUpperModule() {
            selectedModule = getParentModule( selectedModule );
        }


        public Document getSelectedModule() {
            return selectedModule;
        }


        /**
         * Returns null for an empty Parent; otherwise it searches the allModules cache for the
         * document whose link equals the parent link.
         */
        private Document getParentModule( Document module ) {
            if( module.get( "Parent" ).isNull() ) {
                return null;
            }

            DocumentLink link = module.get( "Parent" ).documentLinkValue();
            Iterator i = allModules.toList().iterator();
            Document m = null;
            while( i.hasNext() ) {
                m = (Document)i.next();
                if( m.createDocumentLink().equals( link ) ) {
                    break;
                }
            }
            return m;
        }


        /**
         * With no selection the top-level modules are shown; otherwise the selected module's
         * direct active children.
         */
        public void reloadModulesOnDisplay() {
            if( selectedModule == null ) {
                modulesDisplayed = nonAssignedModules;
            } else {
                modulesDisplayed = getChildModules( selectedModule );
            }
        }


        public CollectionDocument getModulesOnDisplay() {
            return modulesDisplayed;
        }


        /**
         * Loads every ModuleHead in one query, with SQL_LoadAll set and active modules only when
         * supported, then refreshes the top-level set as well.
         */
        public void reloadCache() {
            Query q = new Query();
            q.setDocumentType( "ModuleHead" );
            if( application.getTemplate( "ModuleHead" ).hasValue( "Active" ) )
                q.add( new QueryExpression( "Active", (byte)0,
                    new Value( true ) ) );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

            allModules = datastore.query( q );
            loadNonAssignedModules();
        }


        /**
         * Scans the whole allModules cache for modules whose Parent link equals this module's
         * link; a module with no Active value counts as active.
         */
        private CollectionDocument getChildModules( Document module ) {
            DocumentLink l = new DocumentLink( module );
            CollectionDocument c = new CollectionDocument( application );
            Iterator i = allModules.iterator();
            while( i.hasNext() ) {
                Document m = (Document)i.next();

                Value parent = m.get( "Parent" );
                if( parent != null && !parent.isNull()
                    && parent.documentLinkValue().equals( l ) ) {
                    if( !m.hasValue( "Active" ) || m.booleanValue( "Active" ) )
                        c.addDocument( m );
                }
            }
            return c;
        }


        /**
         * With no selection the whole allModules cache counts as the subtree. With a selection,
         * the module plus all descendants is rebuilt when reload is true or nothing has been
         * cached yet.
         */
        private CollectionDocument getModulesSubtree( boolean reload ) {
            if( selectedModule == null ) {
                return allModules;
            } else {
                if( modulesSubTree != null && !reload ) {
                    return modulesSubTree;
                }

                else {
                    modulesSubTree =
                        new CollectionDocument( application );
                    modulesSubTree.addDocument( selectedModule );
                    getTreeBeyond( selectedModule, modulesSubTree );
                    return modulesSubTree;
                }

            }
        }


        /**
         * Depth-first: adds all direct children of mod, then recurses into each child, so every
         * descendant is added once per path from the selected module.
         */
        private void getTreeBeyond( Document mod, CollectionDocument mods ) {
            CollectionDocument c = getChildModules( mod );

            if( c == null || c.getDocumentCount() == 0 ) {
                return;
            }

            mods.add( c, false );
            Iterator i = c.iterator();
            while( i.hasNext() ) {
                Document m = (Document)i.next();
                getTreeBeyond( m, mods );
            }

        }



		/**
		 * In unassigned mode counts the top-level modules; otherwise the cached subtree, or all
		 * modules when none is selected.
		 */
		public int getModulesConsideredCount() {
			return viewNonassignedTickets
				? nonAssignedModules.getDocumentCount()
				: getModulesSubtree(false).getDocumentCount();
		}

	}

    /**
     * Counts the currently displayed tickets by status, type, severity, developer and tester;
     * buildStatistics reads TicketListManager.ticketsDisplayed, so it must run after reload.
     */
    public class TicketStatisticsManager {

        private Map<String, Integer> statStatus =
            new HashMap<String, Integer>();
        private Map<String, Integer> statType =
            new HashMap<String, Integer>();
        private Map<String, Integer> statSeverity =
            new HashMap<String, Integer>();
        private Map<String, Integer> statDeveloper =
            new HashMap<String, Integer>();
        private Map<String, Integer> statTester =
            new HashMap<String, Integer>();

        boolean show = false;


        /**
         * Increments the count for a key, starting at 1; after three tickets with the caption
         * "Open", the map holds "Open" -> 3.
         */
        private void addToStatistic( Map<String, Integer> map, String fieldName ) {
            if( !map.containsKey( fieldName ) ) {
                map.put( fieldName, new Integer( 1 ) );
            } else {
                Integer x =
                    new Integer( ( map.get( fieldName ) ).intValue() + 1 );
                map.put( fieldName, x );
            }
        }


        /**
         * Writes through the builder's ticketStatistics field rather than this instance; the two
         * are the same object when called on the builder's own manager.
         */
        public void setShowStatistics( boolean showStatistics ) {
            ticketStatistics.show = showStatistics;
        }


        public boolean showStatistics() {
            return show;
        }


        public Map getStatusStatistic() {
            return statStatus;
        }


        public Map getTypeStatistic() {
            return statType;
        }


        public Map getSeverityStatistic() {
            return statSeverity;
        }


        public Map getDeveloperStatistic() {
            return statDeveloper;
        }


        public Map getTesterStatistic() {
            return statTester;
        }


        /**
         * New maps are created on each build, so maps returned by the getters earlier keep their
         * old counts.
         */
        public void buildStatistics() {
            statStatus = new HashMap<String, Integer>();
            statType = new HashMap<String, Integer>();
            statSeverity = new HashMap<String, Integer>();
            statDeveloper = new HashMap<String, Integer>();
            statTester = new HashMap<String, Integer>();

            Iterator i =
                ticketListManager.ticketsDisplayed.iterator();
            while( i.hasNext() ) {
                Document t = (Document)i.next();

                Value status = t.get( "Status" );
                Value type = t.get( "Type" );
                Value severity = t.get( "Severity" );

                if( status != null && !status.isNull() ) {
                    // Status and severity are keyed by their captions, type by its raw string
                    // form; null or empty values are not counted.
                    addToStatistic( statStatus, application.getCaption(
                        "Value."
                            + "Status", status.toString() ) );
                }

                if( type != null && !type.isNull() ) {
                    addToStatistic( statType, type.toString() );
                }

                if( severity != null && !severity.isNull() ) {
                    addToStatistic( statSeverity, application.getCaption(
                        "Value" + ".Severity", severity.toString() ) );
                }

                // Developers are keyed by display name; a link whose document cannot be loaded or
                // read is skipped.
                Iterator<Value> developers = t.collectionValue( "Developers" ).iterator();
                while( developers.hasNext() ) {
                    DocumentLink developer =
                        developers.next().documentLinkValue();
                    Document d = null;

                    try {
                        d = application.getDocument( developer );
                    } catch( DataNotFoundException e ) {
                    } catch( AccessException e ) {
                    }

                    if( d != null ) {
                        addToStatistic( statDeveloper, d.getDisplayName( false ) );
                    }
                }

                // Testers are counted under the display name obtained through checkDocument on the
                // link; the result of getDocument is not kept.
                Iterator<Value> testers = t.collectionValue( "Testers" ).iterator();
                while( testers.hasNext() ) {
                    DocumentLink tester = testers.next().documentLinkValue();
                    try {
                        application.getDocument( tester );
                    } catch( DataNotFoundException e ) {
                    } catch( AccessException e ) {
                    }

                    if( tester.checkDocument() != null ) {
                        addToStatistic( statTester, tester.checkDocument()
                            .getDisplayName( false ) );
                    }
                }

            }

        }
    }


    /**
     * Holds the tickets currently shown and rebuilds them from the filters and the module
     * navigator.
     */
    public class TicketListManager {

        CollectionDocument ticketsDisplayed;


        TicketListManager() {
            ticketsDisplayed = new CollectionDocument( application );
        }


        public CollectionDocument getTickets() {
            return ticketsDisplayed;
        }


        public void reload() {
            reload( true );
        }


        /**
         * Starts each reload from an empty list. Unassigned mode queries tickets with an empty
         * ModuleHead and skips module narrowing. Otherwise tickets are loaded only when
         * supportedVersionRange and hasFilter are both true, so reload(false) leaves the list
         * empty.
         */
        public void reload( boolean hasFilter ) {
            ticketsDisplayed = new CollectionDocument( application );

            if( moduleNavigator.viewNonassignedTickets ) {
                Query q = new Query();

                // SQL_LoadAll is set on both queries, the same special property reloadCache uses.
                q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                q.setDocumentType( "Ticket" );
                q.add( new QueryExpression( "ModuleHead",
                    (byte)0, new Value( Value.TYPE_DOCUMENT_LINK ) ) );
                ticketsDisplayed.add( filteredQuery( q, null ), false );
            }

            else {
                if( supportedVersionRange && hasFilter ) {
                    Query q = new Query();

                    q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

                    q.setDocumentType( "Ticket" );
                    // Passing true rebuilds the subtree from the current selection on each reload;
                    // with no selection, the whole module cache is used.
                    CollectionDocument filtered =
                        filteredQuery( q, moduleNavigator.getModulesSubtree( true ) );

                    ticketsDisplayed.add( filtered, false );

                }

            }
        }


        /**
         * Runs four stages in order: query clauses from every filter, the datastore query,
         * narrowing to tickets whose ModuleHead is in modules (skipped when modules is null), then
         * each filter's collection pass, followed by the patch-date pass when patchFilter is set.
         */
        private CollectionDocument filteredQuery( Query query,
            CollectionDocument modules ) {

            // All filters add to the same query object, each independently; HashMap iteration
            // fixes no order among them.
            Iterator i = filters.values().iterator();
            while( i.hasNext() ) {
                TicketFilter filter = (TicketFilter)i.next();
                filter.applyQueryFilter( query );
            }

            CollectionDocument tickets = datastore.query( query );
            if( modules != null ) {


                CollectionDocument moduleTickets =
                    new CollectionDocument( application );

                // The outer loop runs over modules, so the result is grouped in module order, and
                // the check costs modules times tickets comparisons; tickets with no ModuleHead
                // link are dropped.
                for( int m = 0; m < modules.getDocumentCount(); m++ ) {
                    DocumentLink moduleLink = modules.getDocumentLink( m );


                    for( int t = 0; t < tickets.getDocumentCount(); t++ ) {
                        Document ticket = tickets.getDocument( t );

                        DocumentLink currentModuleLink =
                            ticket.documentLinkValue( "ModuleHead" );
                        if( currentModuleLink != null
                            && currentModuleLink.equals( moduleLink ) ) {
                            moduleTickets.addDocument( ticket );
                        }

                    }

                }

                tickets = moduleTickets;

            }

            // Each filter receives the previous filter's output, so ProjectsFilter and
            // EmployeeFilter narrow an already narrowed list.
            Iterator filterIterator = filters.values().iterator();
            while( filterIterator.hasNext() ) {
                TicketFilter filter =
                    (TicketFilter)filterIterator.next();
                tickets = filter.applyCollectionFilter( tickets );
            }

            CollectionDocument ret = tickets;

            // Keeps a ticket when the VersionDate of its FixedVersion, or of the TargetVersion of
            // any of its patches, lies between the VersionDates of the view's start and end
            // versions; a missing bound is open.
            if( patchFilter ) {

                String compareField = "VersionDate";

                DateTime versionStartDate = null;
                Value versionStart = viewDoc.getValue( "FixedVersionStartValue" );
                if( J.notNull( versionStart ) ) {
                    try {
                        // A start version that cannot be loaded is logged and leaves that bound
                        // open.
                        Document versionStartDoc = application.load( versionStart.documentLinkValue() );
                        versionStartDate = versionStartDoc.dateTimeValue( compareField );
                    } catch( DataNotFoundException e ) {
                        application.log( e );
                    }
                }

                DateTime versionEndDate = null;
                Value versionEnd = viewDoc.getValue( "FixedVersionEndValue" );
                if( J.notNull( versionEnd ) ) {
                    try {
                        Document versionEndDoc = application.load( versionEnd.documentLinkValue() );
                        versionEndDate = versionEndDoc.dateTimeValue( compareField );
                    } catch( DataNotFoundException e ) {
                        application.log( e );
                    }
                }

                // If neither bound yields a date, ret still refers to the unfiltered tickets.
                if( J.notNull( versionStartDate ) || J.notNull( versionEndDate ) ) {
                    ret = new CollectionDocument( application );

                    for( Document ticket: tickets ) {

                        boolean ticketOK = false;

                        Value fixedVersionDate = ticket.getLinked( "FixedVersion." + compareField );

                        if( J.notNull( fixedVersionDate ) && checkRangeDate( fixedVersionDate.dateTimeValue(), versionStartDate, versionEndDate ) ) {
                            ticketOK = true;
                        }

                        // Patches are loaded only for tickets whose own fixed version failed the
                        // check, and the loop stops at the first patch in range.
                        if( !ticketOK ) {
                            for( Value v: ticket.collectionValue( "Patches" ) ) {

                                Value patchDate = null;

                                try {
                                    Document patch = application.load( v.documentLinkValue() );
                                    patchDate = patch.getLinked( "TargetVersion." + compareField );
                                } catch( Exception e ) {
                                    application.log( e );
                                }

                                if( J.notNull( patchDate ) && checkRangeDate( patchDate.dateTimeValue(), versionStartDate, versionEndDate ) ) {
                                    ticketOK = true;
                                    break;
                                }
                            }
                        }

                        if( ticketOK ) {
                            ret.addDocument( ticket );
                        }

                    }
                }
            }

            return ret;

        }

        /**
         * Both bounds are inclusive: a date whose compare result is 0 against a bound passes, and
         * a null bound accepts any date. With start 1 March and end 31 March, 31 March passes.
         */
        boolean checkRangeDate( DateTime date, DateTime startDate, DateTime endDate ) {
            boolean startOK = ( J.isNull( startDate ) || ( date.compare( startDate ) > -1 ) );
            boolean endOK = ( J.isNull( endDate ) || ( date.compare( endDate ) < 1 ) );
            return startOK && endOK;
        }

    }

}
