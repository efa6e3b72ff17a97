/*
 * Builds and runs a ticket overview screen whose filter fields live in the view's own document and
 * are restored from, and written back to, user preferences. The constructor adds each enabled
 * filter with its stored value, collects layout switches for the RapidView file from the ticket
 * template and module settings, and installs the layout. Every action first copies the document's
 * filters into the builder, which owns the filters, ticket list, statistics and module navigator;
 * it then dispatches the command, reloads the ticket list and redraws. The hasAnyStoredFilters
 * flag, set whenever preferences are read or written, decides whether tickets load at startup and
 * is passed to each reload.
 */
package de.norvovex.modules.productManagement;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.userpref.util.UserPrefUtils;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.ModuleHeadDocument;
import de.norvovex.pmkernel.document.ModuleVersionDocument;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Die View für die Übersicht der Tickets
 *
 *
 */
public class ViewTicketsView
    extends View
    implements ExtendedActionListener {

    /**
     * The view's document, holding every filter value, the ticket list and the module link. It is
     * fetched once in the constructor and shared by all methods, so buildView must add each value
     * before any other method reads it.
     */
    private Document document;
    /**
     * Used by getHolidayEmployees for planned working time lookups and their computation cache.
     */
    Projectile projectile;
    /**
     * Built on this view in the constructor; actionPerformed hands it every command that does not
     * start with SelectModule_.
     */
    private ActionListenerHelper actionDelegator;
    /**
     * Layout definition installed by buildView and again by every updateView, each time with the
     * same ravDefinitions set.
     */
    private static final String RAV_FILENAME = "ViewTickets.rav";

    /**
     * Prepended to every filter name to form its preference key, so StatusValue is stored under
     * projectile.productManagement.ticketsFilter.StatusValue.
     */
    private static final String PREFIX = "projectile.productManagement.ticketsFilter.";
    /**
     * Created in the constructor before buildView runs, because showModuleList, called from
     * buildView, already needs its module navigator.
     */
    ViewTicketsViewBuilder viewBuilder;

    public ViewTicketsViewBuilder getViewBuilder() {
        return viewBuilder;
    }

    private ProductManagementModule productManagementModule;
    /**
     * Switch names passed to the layout file. Only buildView adds to it, so it stays fixed for the
     * life of the view.
     */
    private Set<String> ravDefinitions = new HashSet<String>();
    private UserPreferences userPreferences;

    /**
     * Becomes true once a preference read by getPref or written by setPref holds a non-empty value
     * of any type but 3. storeSettings resets it before writing, so it then reflects only the
     * values just saved.
     */
    private boolean hasAnyStoredFilters = false;
    private VisualConfig visualConfig;
    private DocumentTemplate ticketTemplate;
    /**
     * True only when the Ticket template carries the HasProjectFilterInOverview property and it
     * reads true. Controls the projects filter and its layout switch.
     */
    protected boolean hasProjects;
    /**
     * Fixed at construction from the module setting; enables the holiday filter, but buildView
     * only adds it in multiple developers mode.
     */
    protected boolean showHoliday;
    /**
     * Fixed at construction; true only when a Patch template exists, the Ticket template has a
     * Patches field and the module allows it.
     */
    protected boolean showInclPatches;
    /**
     * Chooses between a multiple choice developer list (EmployeesValue) and a single employee with
     * role flags (EmployeeValue).
     */
    protected boolean multiDevelopers;

    public static final Gui5Ref REF = new Gui5Ref( "TicketsView" );

    /**
     * Konstruktor
     *
     */
    public ViewTicketsView(
        Application application,
        UserPreferences userPreferences ) {
        // Order matters here: the settings below must be known and the document fetched before
        // buildView adds fields, and buildView must run before the stored filters are applied.
        super( application, REF );

        this.userPreferences = userPreferences;
        setShowInTimeline( true );

        projectile = application.getComponentOfType( 
            Projectile.class );
        productManagementModule =
            (ProductManagementModule) application.getModule(
                "ProductManagement" );

        visualConfig =
            application.getComponentOfType(
                VisualConfig.class );

        // The Ticket template is required; the next statement and every showField call dereference
        // it.
        this.ticketTemplate = application.getTemplate( "Ticket" );
        // An absent property counts as false, thanks to the null check before booleanValue.
        this.hasProjects =
            ticketTemplate.getProperty( "HasProjectFilterInOverview" ) != null
                && ticketTemplate.getProperty( "HasProjectFilterInOverview" )
                    .booleanValue();
        this.showHoliday = productManagementModule.showHoliday();
        this.multiDevelopers =
            productManagementModule.getMultipleChoiceForDevelopers();

        // The && chain stops at the first false part, so hasValue is not asked when no Patch
        // template exists.
        this.showInclPatches =        
            application.getTemplate( "Patch" ) != null 
            && ticketTemplate.hasValue( "Patches" )
            && productManagementModule.showInclPatches();

        actionDelegator = new ActionListenerHelper( this );

        // Fetched before buildView, which adds all filter values to this same document.
        document = getDocument();
        setActionListener( this );

        // Builder anlegen
        viewBuilder = new ViewTicketsViewBuilder( application );

        // buildView also fills hasAnyStoredFilters as a side effect of its getPref calls, which
        // the check below depends on.
        setIcon( "blocks" );
        buildView();

        // Tickets are loaded at once only when at least one stored filter was found; otherwise the
        // list stays empty until the user filters, so a first open does not load every ticket.
        if ( hasAnyStoredFilters ) {
            viewBuilder.filters.setFilters( document, this );
            // The statistics flag comes from ShowStats, which buildView always starts as true.
            viewBuilder.ticketStatistics.setShowStatistics(
                document.booleanValue( "ShowStats" ) );
            viewBuilder.loadCache( false );
            viewBuilder.ticketListManager.reload();
            updateView();
        }
    }

    @Override
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        // Builder setup is deferred to the first action and repeated calls are expected to be
        // harmless, since it runs before every command.
        viewBuilder.lazyInit();

        Document viewDoc = getDocument();

        // Filters are copied from the document before dispatch so every handler, and the reload
        // after it, sees the user's current entries rather than the last saved ones.
        this.viewBuilder.filters.setFilters( viewDoc, this );
        viewBuilder.ticketStatistics.setShowStatistics(
            viewDoc.booleanValue( "ShowStats" ) );

        String action = actionEvent.getActionCommand();
        // Module buttons carry the module id in their command, so they go to selectModule, which
        // parses the id, instead of through the delegator.
        if ( action.startsWith( "SelectModule_" ) ) {
            selectModule( actionEvent );
        } else {
            actionDelegator.handle( actionEvent );
        }
        // hasAnyStoredFilters is passed after dispatch, because doFilter and clearFilter may just
        // have recomputed it through storeSettings.
        viewBuilder.ticketListManager.reload( hasAnyStoredFilters );
        // The validator only shows a hint bubble and never stops the update that follows.
        updateViewValidator();
        updateView();
    }

    /**
     * Adds every filter value with its restored preference and display properties, and records a
     * layout switch for each enabled part; the layout can only be installed at the end, once all
     * values it binds to exist.
     */
    private void buildView() {

        document.addValue( "KeyStub", new Value( "1" ), true );

        // The free text query has no Value default, so getPref returns an empty value of the given
        // type when nothing is stored.
        document.addValue(
            "QueryValue", getPref( "QueryValue", (byte) 0 ) );
        document.setProperty( "QueryValue", "Size", new Value( 20 ) );

        document.addValue(
            "UseFulltextQuery", getPref( "UseFulltextQuery", new Value( true ) )
        );

        // HIDE switches are added when a feature is off, whereas the HAS switches below are added
        // when a field is on.
        if ( !productManagementModule.showStatistics() ) {
            ravDefinitions.add( "HIDE_STATISTICS" );
        }
        if ( !productManagementModule.showModule() ) {
            ravDefinitions.add( "HIDE_MODULE" );
        }

        // The version range picks only ModuleVersion documents from the ModuleVersions query, and
        // both ends hide their remove, add, paste and goto buttons so only selection remains.
        if ( showField( "FixedVersion" ) ) {
            ravDefinitions.add( "HAS_FIXED_VERSION" );

            document.addValue(
                "FixedVersionStartValue",
                getPref( "FixedVersionStartValue", (byte) 8 ) );
            document.setProperty(
                "FixedVersionStartValue", "AllowedDocumentType",
                "ModuleVersion" );
            document.setProperty( "FixedVersionStartValue", "Query",
                new Value( "ModuleVersions" ) );
            document.setProperty(
                "FixedVersionStartValue", "ShowRemove", false );
            document.setProperty(
                "FixedVersionStartValue", "ShowAdd", false );
            document.setProperty(
                "FixedVersionStartValue", "ShowPaste", false );
            document.setProperty(
                "FixedVersionStartValue", "ShowGoto", false );

            document.addValue(
                "FixedVersionEndValue",
                getPref( "FixedVersionEndValue", (byte) 8 ) );
            document.setProperty(
                "FixedVersionEndValue", "AllowedDocumentType",
                "ModuleVersion" );
            document.setProperty( "FixedVersionEndValue", "Query",
                new Value( "ModuleVersions" ) );
            document.setProperty( "FixedVersionEndValue", "ShowRemove", false );
            document.setProperty( "FixedVersionEndValue", "ShowAdd", false );
            document.setProperty( "FixedVersionEndValue", "ShowPaste", false );
            document.setProperty( "FixedVersionEndValue", "ShowGoto", false );

        }
        if ( showField( "Developers" ) ) {
            ravDefinitions.add( "HAS_DEVELOPERS" );

            // Multiple choice mode: a select box of employees without duplicates, shown expanded,
            // with paste but without new, report or quicksearch.
            if ( multiDevelopers ) {
                ravDefinitions.add( "MULTIPLE_DEVELOPERS" );

                document.addValue(
                    "EmployeesValue", getPref( "EmployeesValue", (byte) 7 ) );
                document.setProperty(
                    "EmployeesValue", "AllowedDocumentType",
                    "Employee" );
                document.setProperty(
                    "EmployeesValue", "AllowDuplicates",
                    false );
                document.setProperty(
                    "EmployeesValue", "Query",
                    new Value( "Employees" ) );
                document.setProperty(
                    "EmployeesValue", "IsSelectBox",
                    true );
                document.setProperty(
                    "EmployeesValue", "DefaultExpanded",
                    true );
                document.setProperty(
                    "EmployeesValue", "ShowReport",
                    false );
                document.setProperty(
                    "EmployeesValue", "ShowPaste",
                    true );
                document.setProperty(
                    "EmployeesValue", "ShowNew",
                    false );
                document.setProperty(
                    "EmployeesValue", "ShowQuicksearch",
                    false );
                // The holiday list is computed here from the restored values; ShowHolidayValue and
                // EmployeesValue are added just before and the version range earlier, because
                // getHolidayEmployees reads all of them from the document.
                if ( showHoliday ) {

                    ravDefinitions.add( "SHOW_HOLIDAY" );

                    document.addValue(
                        "ShowHolidayValue", getPref( "ShowHolidayValue",
                            new Value( true ) ) );

                    document.addValue(
                        "HolidayEmployees",
                        new Value(
                            getHolidayEmployees() ) );

                    // Disabled, so the user cannot edit the computed list; it is refreshed only by
                    // storeSettings.
                    document.setProperty(
                        "HolidayEmployees", "Enabled",
                        false );
                    document.setProperty(
                        "HolidayEmployees", "AllowedDocumentType",
                        "Employee" );
                    document.setProperty(
                        "HolidayEmployees", "DefaultExpanded",
                        true );
                    document.setProperty(
                        "HolidayEmployees", "ShowReport", true );
                }

            } else {
                // Single employee mode: one employee plus flags for the roles to match, with
                // designers only when that ticket field is shown.
                if ( showField( "Designers" ) ) {
                    ravDefinitions.add( "HAS_DESIGNERS" );
                }

                document.addValue(
                    "EmployeeValue",
                    getPref( "EmployeeValue", (byte) 8 ) );
                document.setProperty(
                    "EmployeeValue", "AllowedDocumentType",
                    "Employee" );

                document.setProperty(
                    "EmployeeValue", "Query",
                    new Value( "Employees" ) );

                document.setProperty(
                    "EmployeeValue", "ShowRemove", false );

                document.setProperty(
                    "EmployeeValue", "ShowPaste", false );

                // Both role flags default to true when no preference is stored.
                document.addValue(
                    "IncludeDeveloperValue",
                    getPref( "IncludeDeveloperValue", new Value( true ) ) );

                document.addValue(
                    "IncludeTesterValue",
                    getPref( "IncludeTesterValue", new Value( true ) ) );

                if ( showField( "Designers" ) ) {
                    document.addValue(
                        "IncludeDesignerValue",
                        getPref( "IncludeDesignerValue", new Value( true ) ) );
                }
            }
        }
        // Default is false, so patches are left out until the user ticks the option.
        if ( showInclPatches ) {
            ravDefinitions.add( "SHOW_INCL_PATCHES" );

            document.addValue(
                "InclPatchesValue",
                getPref( "InclPatchesValue", new Value( false ) ) );
        }

        // FoundBy is a multiple choice select box of employees, expanded, sortable, without
        // duplicates and with null not allowed.
        if ( showField( "FoundBy" ) ) {
            ravDefinitions.add( "HAS_FOUND_BY" );

            document.addValue(
                "FoundBy",
                getPref( "FoundBy", (byte) 7 ) );
            document.setProperty( "FoundBy", "Null", false );
            document.setProperty(
                "FoundBy", "AllowDuplicates", false );
            document.setProperty(
                "FoundBy", "AllowedDocumentType", "Employee" );
            document.setProperty(
                "FoundBy", "Query", "Employees" );
            document.setProperty( "FoundBy", "IsSelectBox", true );
            document.setProperty(
                "FoundBy", "DefaultExpanded", true );
            document.setProperty(
                "FoundBy", "ShowPaste", false );
            document.setProperty(
                "FoundBy", "ShowSort", true );
            document.setProperty(
                "FoundBy", "ShowReport", false );
            document.setProperty( "FoundBy", "ShowQuicksearch",
                false );

        }
        // Status and type filters are always present; their choices come from the named
        // collections and their entries are stored as strings.
        document.addValue(
            "StatusValue", getPref( "StatusValue", (byte) 7 ) );
        document.setProperty( "StatusValue", "CaptionsCategory",
            new Value( "Value.Status" ) );
        document.setProperty(
            "StatusValue", "DefaultType", "STRING" );
        document.setProperty(
            "StatusValue", "Collection",
            new Value( "ProductManagement_Ticket_State" ) );
        document.setProperty( "StatusValue", "ShowPaste", false );
        document.setProperty( "StatusValue", "ShowAdd", false );
        document.setProperty( "StatusValue", "ShowNew", false );

        document.addValue(
            "TypeValue", getPref( "TypeValue", (byte) 7 ) );
        document.setProperty(
            "TypeValue", "DefaultType", "STRING" );
        document.setProperty(
            "TypeValue", "Collection",
            new Value( "Ticket_Type" ) );
        document.setProperty( "TypeValue", "ShowPaste", false );
        document.setProperty( "TypeValue", "ShowAdd", false );
        document.setProperty( "TypeValue", "ShowNew", false );

        // Severity, bug category, effort and unit filters are each added only when showField
        // accepts the ticket field, and the same checks guard their reads in storeSettings and
        // clearFilter.
        if ( showField( "Severity" ) ) {
            ravDefinitions.add( "HAS_SEVERITY" );

            document.addValue(
                "SeverityValue",
                getPref( "SeverityValue", (byte) 7 ) );
            document.setProperty(
                "SeverityValue", "DefaultType", "STRING" );
            document.setProperty(
                "SeverityValue", "Collection",
                new Value( "ProductManagement_Ticket_Severity" ) );
            document.setProperty( "SeverityValue", "ShowPaste",
                false );
            document.setProperty( "SeverityValue", "ShowAdd",
                false );
            document.setProperty( "SeverityValue", "ShowNew",
                false );
            document.setProperty( "SeverityValue", "CaptionsCategory",
                new Value( "Value.Severity" ) );
        }

        if ( showField( "BugCategory" ) ) {
            ravDefinitions.add( "HAS_BUG_CATEGORY" );

            document.addValue(
                "BugCategoryValue",
                getPref( "BugCategoryValue", (byte) 7 ) );
            document.setProperty(
                "BugCategoryValue", "DefaultType", "STRING"
            );
            document.setProperty(
                "BugCategoryValue", "Collection",
                new Value( "BugCategory" ) );
            document.setProperty(
                "BugCategoryValue", "ShowPaste", false );
            document.setProperty( "BugCategoryValue", "ShowAdd",
                false );
            document.setProperty( "BugCategoryValue", "ShowNew",
                false );
        }

        // Unlike the other select boxes, EffortComeBy is restored with type 0 and reset to a
        // string value by clearFilter.
        if ( showField( "EffortComeBy" ) ) {
            ravDefinitions.add( "HAS_EFFORT_COME_BY" );

            document.addValue(
                "EffortComeBy",
                getPref( "EffortComeBy", (byte) 0 ) );
            document.setProperty( "EffortComeBy", "Null", false );
            document.setProperty(
                "EffortComeBy", "AllowDuplicates", false );
            document.setProperty(
                "EffortComeBy", "DefaultType", "STRING" );
            document.setProperty(
                "EffortComeBy", "Collection", "EffortComeBy" );
            document.setProperty( "EffortComeBy", "IsSelectBox",
                true );
            document.setProperty(
                "EffortComeBy", "DefaultExpanded", true );
            document.setProperty(
                "EffortComeBy", "ShowPaste", false );
            document.setProperty( "EffortComeBy", "ShowFind", false
            );
            document.setProperty( "EffortComeBy", "ShowNew", false
            );
            document.setProperty(
                "EffortComeBy", "ShowQuicksearch", false );
        }

        // Units come from the ActiveUnits query and are picked without duplicates.
        if ( showField( "Unit" ) ) {
            ravDefinitions.add( "HAS_UNITS" );

            document.addValue(
                "UnitsValue", getPref( "UnitsValue", (byte) 7 ) );
            document.setProperty(
                "UnitsValue", "AllowedDocumentType", "Unit" );
            document.setProperty( "UnitsValue", "Query",
                new Value( "ActiveUnits" ) );
            document.setProperty(
                "UnitsValue", "IsSelectBox", true );
            document.setProperty(
                "UnitsValue", "AllowDuplicates", false );
            document.setProperty(
                "UnitsValue", "DefaultExpanded", true );
            document.setProperty(
                "UnitsValue", "ShowReport", false );
            document.setProperty(
                "UnitsValue", "ShowPaste", false );
            document.setProperty(
                "UnitsValue", "ShowNew", false );
            document.setProperty(
                "UnitsValue", "ShowQuicksearch", false );
        }

        // The ticket list starts empty and is filled by updateView. Its columns are taken from the
        // Tickets field of the ModuleHead template, so that template and field must exist.
        document.addValue( "TicketList", new Value( (byte) 7 ) );
        document.setProperty( "TicketList", "AllowedDocumentType",
            new Value( "Ticket" ) );
        document.setProperty( "TicketList", "ColumnConfig",
            application.getTemplate( "ModuleHead" )
                .getField( "Tickets" ).getProperty( "ColumnConfig" ) );
        // Under gui5 the list is marked important and forced read only; in every mode its editing
        // buttons are hidden, leaving sort and list tags.
        if ( application.gui5() ) {
            document.setProperty( "TicketList", "ImportantList", true );
            document.setProperty( "TicketList", FieldProperty.ForceReadOnlyList, true );
        }
        document.setProperty( "TicketList", "ShowSort", true );
        document.setProperty( "TicketList", "ShowListTag", true );

        document.setProperty( "TicketList", "ShowCut", false );
        document.setProperty( "TicketList", "ShowRemove", false );
        document.setProperty( "TicketList", "ShowDelete", false );

        document.setProperty( "TicketList", "ShowPaste", false );
        document.setProperty( "TicketList", "ShowNew", false );
        document.setProperty( "TicketList", "ShowFind", false );
        document.setProperty( "TicketList", "ShowInvert", false );

        // Added when either standard flag field is shown, and defaults to false.
        if ( showField( "IsStandardFeature" )  || showField( "StandardNew" ) ) { 
            document.addValue(
                "StdVersionValue", 
                getPref( "StdVersionValue", new Value( false ) ) );
        }

        // The customers filter is always present, choosing from ProjectCustomers without
        // duplicates.
        document.addValue(
            "CustomersValue", getPref( "CustomersValue", (byte) 7 ) );
        document.setProperty( "CustomersValue", "Null", false );
        document.setProperty(
            "CustomersValue", "AllowDuplicates", false );
        document.setProperty( "CustomersValue", "AllowedDocumentType",
            "Customer" );
        document.setProperty(
            "CustomersValue", "Query", "ProjectCustomers" );
        document.setProperty( "CustomersValue", "IsSelectBox", true );
        document.setProperty(
            "CustomersValue", "DefaultExpanded", true );
        document.setProperty( "CustomersValue", "ShowPaste", false );
        document.setProperty( "CustomersValue", "ShowSort", true );
        document.setProperty( "CustomersValue", "ShowReport", false
        );
        document.setProperty( "CustomersValue", "ShowQuicksearch",
            false );

        // Projects filter, only when the Ticket template enables it through hasProjects.
        if ( hasProjects ) {
            ravDefinitions.add( "HAS_PROJECTS" );

            document.addValue(
                "ProjectsValue", getPref( "ProjectsValue", (byte) 7 ) );
            document.setProperty( "ProjectsValue", "AllowDuplicates",
                false );
            document.setProperty(
                "ProjectsValue", "AllowedDocumentType",
                "Project" );
            document.setProperty( "ProjectsValue", "Query",
                "Projects" );
            document.setProperty( "ProjectsValue", "IsSelectBox", true
            );
            document.setProperty(
                "ProjectsValue", "DefaultExpanded", true );
            document.setProperty( "ProjectsValue", "ShowReport", false
            );
            document.setProperty( "ProjectsValue", "ShowQuicksearch",
                false );
        }

        // Found date and fixed version date ranges are two values each and are stored with type 4.
        if ( showField( "FoundDate" ) ) {
            ravDefinitions.add( "HAS_FOUNDDATE" );

            document.addValue(
                "DateStartValue", getPref( "DateStartValue", (byte) 4 ) );
            document.addValue(
                "DateEndValue", getPref( "DateEndValue", (byte) 4 ) );
        }

        if ( showField( "FixedVersionDate" ) ) {
            ravDefinitions.add( "HAS_FIXED_DATE" );

            document.addValue(
                "FixedVersionDateFrom", getPref( "FixedVersionDateFrom",
                    (byte) 4 ) );
            document.addValue(
                "FixedVersionDateTo", getPref( "FixedVersionDateTo",
                    (byte) 4 ) );
        }

        // Not restored from preferences, so statistics start switched on in every new view.
        document.addValue( "ShowStats", new Value( true ) );

        document.addValue( "ModuleLink", new Value( Value.TYPE_DOCUMENT_LINK ) );
        document.setProperty( "ModuleLink", "ShowPaste", false );
        document.setProperty( "ModuleLink", "ShowRemove", false );
        // The module list is built before the layout is installed, and again on every update.
        showModuleList();

        if ( showField( "IsStandardFeature" ) || showField( "StandardNew" ) ) {
            ravDefinitions.add( "HAS_STANDARD_FLAG" );
        }

        if ( productManagementModule.showMoveTickets() ) {
            ravDefinitions.add( "HAS_MOVETICKETS" );
        }

        // Installed only now, once every value the layout may bind to has been added to the
        // document.
        RapidView rapidView = getRapidView( this, RAV_FILENAME, ravDefinitions );
        rapidView.install( this );

        // Outside gui5 the statistics area, module link and create button start hidden; updateView
        // shows them as needed.
        if ( !application.gui5() ) {
            get( "StatisticContentTable" ).setVisible( false ); // set to false on
                                                             // startup
            get( "ModuleLink" ).setVisible( false );
            get( "CreateTicket" ).setVisible( false );
        }

        // Colours are applied after installing, because color looks components up by name and
        // skips any that the layout did not create.
        setColors();
    }

    /**
     * Collects the selected employees who have a holiday entry on at least one of their planned
     * working days between the two fixed versions; returns an empty list when the option is off, a
     * version is missing or a version has no VersionDate.
     */
    private ValueList getHolidayEmployees() {

        ValueList holidayEmployees = new ValueList();

        if ( document.booleanValue( "ShowHolidayValue" ) ) {

            DateTime fixedVersionStart = null;
            DateTime fixedVersionEnd = null;

            // Both ends of the range must be present and non-null; otherwise both dates stay null
            // and no employee is checked.
            if ( document.hasValue( "FixedVersionStartValue" )
                && !document.getValue( "FixedVersionStartValue" ).isNull()
                && document.hasValue( "FixedVersionEndValue" )
                && !document.getValue( "FixedVersionEndValue" ).isNull() ) {

                // A version that cannot be loaded is logged and leaves the range incomplete, which
                // yields an empty result instead of an error.
                try {
                    Document fixedVersionStartDoc =
                        application.load(
                            document.documentLinkValue( "FixedVersionStartValue" ) );
                    Document fixedVersionEndDoc =
                        application.load(
                            document.documentLinkValue( "FixedVersionEndValue" ) );

                    // A version without a VersionDate leaves its bound null, which also ends the
                    // check.
                    if ( !fixedVersionStartDoc.getValue( "VersionDate" )
                        .isNull() ) {
                        fixedVersionStart =
                            fixedVersionStartDoc.dateTimeValue( "VersionDate" );
                    }

                    if ( !fixedVersionEndDoc.getValue( "VersionDate" ).isNull() ) {
                        fixedVersionEnd =
                            fixedVersionEndDoc.dateTimeValue( "VersionDate" );
                    }
                } catch ( DataNotFoundException ex ) {
                    application.log( ex );
                }
            }

            if ( fixedVersionStart != null && fixedVersionEnd != null ) {

                DateTime start = new DateTime( fixedVersionStart );
                // The scan starts the day after the start version's date, so a holiday on that
                // date does not count; with dates on the 10th and 14th the iteration begins on the
                // 11th.
                start.add( Calendar.DAY_OF_MONTH, 1 );
                DateTime end = new DateTime( fixedVersionEnd );

                // Reads EmployeesValue, which buildView only adds in multiple developers mode.
                for ( Value employeeValue : document.collectionValue(
                    "EmployeesValue" ) ) {

                    Document employee = null;
                    // An employee that cannot be loaded is logged and skipped, so one broken link
                    // does not drop the others.
                    try {
                        employee =
                            application.load( employeeValue.documentLinkValue() );
                    } catch ( DataNotFoundException ex ) {
                        // There is no such employee
                        application.log( ex );
                        continue;
                    }

                    boolean hasHoliday = false;
                    Iterator i = DateUtils.iterator( start.getTime(), end.getTime() );

                    while ( i.hasNext() ) {
                        Date date = (Date) i.next();

                        // Planned working time is asked for a single day (date to date) under
                        // suitable contracts only, using the shared computation cache.
                        Employee emp = new EmployeeDocument(employee);

                        DateList dates =
                            emp.findPlannedWorkingTimes(
                                projectile,
                                date, date,
                                projectile.getComputationCache(),
                                Employee.FindContract.ONLY_SUITABLE );

                        double plannedWorkingTime = CollectionUtils.sumDouble(
                            dates.values() );
                        
                        // Only days with planned time above zero are queried, so a holiday
                        // recorded on a day off does not mark the employee.
                        if ( plannedWorkingTime > 0 ) {

                            // Looks for WorkingTime entries of this employee with presence Holyday
                            // on this exact date; the three early loaded fields are the ones
                            // filtered on.
                            Query query = Query.create( false, "WorkingTime" );
                            query.add( Query.exp( "Employee", "=",
                                employeeValue ) );
                            query.add( Query.exp( "Presence", "=",
                                new Value( "Holyday" ) ) );
                            query.add( Query.exp( "Date", "=", new Value( date ) )
                            );

                            SQLDatastore.earlyLoad( query, "Employee" );
                            SQLDatastore.earlyLoad( query, "Presence" );
                            SQLDatastore.earlyLoad( query, "Date" );

                            CollectionDocument queryResult =
                                application.perform( query );

                            // The first matching day is enough, so the date loop stops there and
                            // the next employee is checked.
                            if ( queryResult.getDocumentCount() > 0 ) {
                                hasHoliday = true;
                                break;
                            }
                        }
                    }

                    if ( hasHoliday ) {
                        holidayEmployees.add( employeeValue );
                    }
                }
            }
        }
        
        return holidayEmployees;
    }

    /**
     * Accepts a ticket field only when the template has it, it is visible, and its
     * ProductManagementFilter property reads true; when that property is absent the value "1" is
     * used in its place.
     */
    private boolean showField( String fieldName ) {
        boolean show = true;
        if ( !ticketTemplate.hasValue( fieldName ) ) {
            show = false;
        } else {
            DocumentField field = ticketTemplate.getField( fieldName );

            if ( !field.isVisible() ||
                !field.getProperty(
                    "ProductManagementFilter",
                    new Value( "1" ) ).
                booleanValue() ) {
                show = false;
            }
        }

        return show;
    }

    /**
     * Filter tables get the dialog background and statistics and module list tables the second
     * shaded colour.
     */
    private void setColors() {
        Color dialog = visualConfig.getDialogBackgroundColor();

        color( "FilterTable", dialog );
        color( "FilterActionTable", dialog );
        color( "LeftFilterTable", dialog );
        color( "RightFilterTable", dialog );
        color( "EmployeeFilterTable", dialog );

        Color shaded = visualConfig.getShaded2Color();

        color( "StatisticTable", shaded );
        color( "StatisticContentTable", shaded );
        color( "ModuleListTable", shaded );
    }

    /**
     * Components the installed layout lacks are skipped, so layouts whose switches drop a table
     * still work.
     */
    private void color( String component, Color color ) {
        ViewComponent viewComponent = get( component );

        if ( viewComponent != null ) {
            viewComponent.setBackgroundColor( color );
        }
    }

    /**
     * For fields without a default value: a missing preference becomes an empty value of the given
     * type.
     */
    private Value getPref( String variableName, byte defaultType ) {
        return getPref( variableName, null, defaultType );
    }

    /**
     * The default value also fixes the type, so it must not be null.
     */
    private Value getPref( String variableName, Value defaultValue ) {
        return getPref( variableName, defaultValue, defaultValue.getType() );
    }

    /**
     * Reads a stored filter and raises hasAnyStoredFilters when it holds something. For type 7 the
     * list is read through UserPrefUtils and wrapped, so the result is never null and the default
     * is never used; two stored status entries give a value with two entries and set the flag.
     * Other types fall back to the default value, or an empty value of defaultType, when nothing
     * is stored.
     */
    private Value getPref( String variableName,
        Value defaultValue, byte defaultType ) {
        Value result = null;

        if ( defaultType == 7 ) {
            result = new Value(
                UserPrefUtils.getValues( userPreferences,
                    PREFIX + variableName ) );
            // Any non-empty list counts as a stored filter.
            hasAnyStoredFilters |= result.collectionValue().size() > 0;
        } else {
            result = userPreferences.get( PREFIX + variableName );

            // boolean preferences do not count as stored filters
            if ( defaultType != 3 ) {
                // The check uses the requested type, not the stored value's type, and a null
                // result does not count.
                hasAnyStoredFilters |= result != null && !result.isNull();
            }
        }

        if ( result == null ) {

            if ( defaultValue == null ) {
                return new Value( defaultType );
            } else {
                return defaultValue;
            }
        } else {
            return result;
        }
    }

    /**
     * Validierung der View
     *
     */

    public void updateViewValidator() {
        boolean filterCheckStatus = false; // default - alles in Ordnung

        if ( J.isNull( document.getValue( "QueryValue" ) )
            && J.isNull( document.getValue( "EmployeesValue" ) )
            && J.isNull( document.getValue( "FixedVersionStartValue" ) )
            && J.isNull( document.getValue( "FixedVersionEndValue" ) )
            && J.isNull( document.getValue( "UnitsValue" ) )
            && J.isNull( document.getValue( "StatusValue" ) )
            && J.isNull( document.getValue( "TypeValue" ) )
            && J.isNull( document.getValue( "BugCategoryValue" ) )
            && J.isNull( document.getValue( "CustomersValue" ) ) ) {
            filterCheckStatus = true;
        }

        if ( filterCheckStatus == true ) {

            application.bubble( new LocalizedString( "ViewTicket",
                "Please fill the Filter fields!" ).toString( application ) );

        }

    } // Ende Validator

    /**
     * updateView
     *
     */

    public void updateView() {

        // Anzeige entfernen
        clear();

        // The view was just cleared, so the error log, module buttons and statistics labels are
        // re-added from scratch on every update.
        if ( viewBuilder.getErrors().size() > 0 ) {

            showLog( viewBuilder.getErrors() );

        }

        showModuleList();

        // Alle Tickets und Statuschecks
        CollectionDocument tickets = viewBuilder.ticketListManager.getTickets();

        // A null collection leaves the previous TicketList value in place.
        if ( tickets.getCollection() != null ) {
            document.setValue( "TicketList",
                new Value( tickets.getCollection() ) );
        }

        // Statistics tables are built only outside gui5 and only when ShowStats was on at the last
        // filter copy.
        boolean show = viewBuilder.ticketStatistics.showStatistics() 
            && !application.gui5();

        if ( show ) {
            // A failed build is logged, and the tables below are still filled from whatever the
            // getters return.
            try {
                viewBuilder.ticketStatistics.buildStatistics();
            } catch ( Exception e ) {

            application.log( e );
            }
            addStatisticTable( "StatusTable",
                viewBuilder.ticketStatistics.getStatusStatistic() );
            addStatisticTable( "TypeTable",
                viewBuilder.ticketStatistics.getTypeStatistic() );
            addStatisticTable( "SeverityTable",
                viewBuilder.ticketStatistics.getSeverityStatistic() );
            addStatisticTable( "DevelopersTable",
                viewBuilder.ticketStatistics.getDeveloperStatistic() );
            addStatisticTable( "TestersTable",
                viewBuilder.ticketStatistics.getTesterStatistic() );
        }

        // Reinstalled after each update so the freshly added buttons and labels sit inside the
        // layout's tables.
        RapidView rapidView = getRapidView( this, RAV_FILENAME, ravDefinitions );
        rapidView.install( this );
        
        // The module count label is set only while a module tree is shown, not when unassigned
        // tickets are listed.
        if ( !application.gui5() ) {
        
            get( "StatisticContentTable" ).setVisible( show );

            viewBuilder.setModuleOnDisplayDescription( this );

            if ( !viewBuilder.moduleNavigator.viewNonassignedTickets ) {
                ( (LabelComponent) get( "ModuleCount" ) ).setCaption(
                    new LocalizedString(
                        "ViewTicket", "ModuleCount $0",
                        "" + viewBuilder.moduleNavigator.getModulesConsideredCount() )
                        .toString( application )
                );
            }

            // The create button is shown only with a selected module, which createTicket reads and
            // links into the new ticket.
            boolean showCreateTicket = viewBuilder.moduleNavigator.getSelectedModule()
                != null;
            get( "CreateTicket" ).setVisible( showCreateTicket );
        }

        // Colours are applied again because clear and reinstall rebuilt the components.
        setColors();
        this.redisplay();
    } // Ende updateView

    /**
     * Füllt die ModuleListe
     *
     */
    private void showModuleList() {

        // Builds the navigation buttons outside gui5 when modules are shown; otherwise the
        // navigator is set to wood level so the tickets are not limited by module.
        if ( productManagementModule.showModule() && !application.gui5() ) {
            viewBuilder.moduleNavigator.reloadModulesOnDisplay();

            CollectionDocument modules =
                viewBuilder.moduleNavigator.getModulesOnDisplay();

            // Rows are counted by hand: unassigned at row 2, wood level at 5, parent at 7, then
            // one row per module. With a selected module and three modules they land on rows 9, 10
            // and 11; without one they start at row 7.
            int line = 2;

            ViewComponent c = addButton( new Geometry( 1, 1, 1, line ),
                application.getCaption( "ViewTicket", "Unassigned tickets" ),
                "scroll_next_b1_lightgray_16.gif",
                application.getCaption( "ViewTicket", "Unassigned tickets" ),
                "actionEvent:SelectUnassignedTickets", "ModuleListTable" );
            c.setOpaque( false );
            line += 3;

            c = addButton( new Geometry( 1, 1, 1, line ),
                application.getCaption( "ViewTicket", "Wood level" ),
                "tree_b1_lightgray_16.gif",
                application.getCaption( "ViewTicket", "Wood level" ),
                "actionEvent:SelectWoodLevel", "ModuleListTable" );
            c.setOpaque( false );
            line += 2;

            if ( viewBuilder.moduleNavigator.getSelectedModule() != null ) {
                c = addButton( new Geometry( 1, 1, 1, line ), null,
                    "uptree_b1_lightgray_16.gif", "Go to upper level",
                    "actionEvent:SelectParentModule", "ModuleListTable" );
                c.setOpaque( false );
                line += 2;
            }

            // Modules are sorted by Name, ignoring case, ascending, and the same field supplies
            // each button's caption.
            String sortingField = "Name";
            boolean sortingCaseSensitive = false;
            boolean ascending = true;

            ValueList modulesSorted = null;

            if ( modules != null ) {
                modulesSorted = modules.getCollection();

                Sorting currentSorting =
                    new Sorting( sortingCaseSensitive, false );

                currentSorting.sort( sortingField, ascending );
                modulesSorted.sort(
                    currentSorting.getComparator( application ) );
            }

            for ( int i = 0; modulesSorted != null
                && i < modulesSorted.size(); i++ ) {

                Document mod = null;

                // A module that cannot be loaded is logged and skipped without using a row.
                try {
                    mod = application.load(
                        modulesSorted.get( i ).documentLinkValue() );

                } catch ( DataNotFoundException ex ) {

                    application.log( ex );
                }

                if ( mod != null ) {

                    // The command carries the module Id after SelectModule_, which actionPerformed
                    // routes to selectModule.
                    c = addButton( new Geometry( 1, 1, 1, line ),
                        mod.get( sortingField ).toString(),
                        "scroll_next_b1_lightgray_16.gif",
                        "Select this ModuleHead",
                        "actionEvent:SelectModule_" + mod.get( "Id" ),
                        "ModuleListTable" );
                    c.setOpaque( false );
                    line++;
                }
            } // for

        } else { // not showModule
            viewBuilder.moduleNavigator.setWoodLevel();
        }
    }



    /**
     * Füllt die verschiedenen Statistik Tabellen
     *
     * @param tablename Tabellen Name so steht's rav
     * @param map die Map mit Infos
     */

    private void addStatisticTable( String tablename, Map map ) {
        // Fills one statistics table with a row per map entry, key in column 1 at 90 percent width
        // and count in column 2 at 10 percent, in the map's key order; values are cast to Integer,
        // so the map must hold Integer counts.
        int line = 1;

        // An empty map gets a single no statistics label in column 2 of row 1.
        if ( map.size() == 0 ) {

            addLabel( new Geometry( 2, 1, 1, line ), application.getCaption(
                "ViewTicket", "no statistics" ), tablename ).setFontSize( 1 );

        }

        Iterator i = map.keySet().iterator();

        while ( i.hasNext() ) {

            String key = "" + i.next();
            ViewComponent vc =
                addLabel( new Geometry( 1, 1, 1, line ), key, tablename );

            ( (LabelComponent) vc ).setFontSize( 1 );
            vc.setWidth( "90%" );

            vc = addLabel( new Geometry( 1, 1, 2, line ),
                "" + (Integer) map.get( key ), tablename );
            ( (LabelComponent) vc ).setFontSize( 1 );
            vc.setWidth( "10%" );
            line++;

        } // while i hasnext

    }

    /**
     * Klick auf einen Knoten
     *
     * @param e
     */
    public void selectModule( ActionEvent e ) throws Exception {

        // The id is everything after the first underscore, so SelectModule_42 gives 42, and an id
        // holding further underscores stays whole.
        int startIndex = e.getActionCommand().indexOf( "_" );
        String id = e.getActionCommand().substring( startIndex + 1 );

        // The link is built for a ModuleHead in the Default store from that id.
        viewBuilder.moduleNavigator.setModule(
            new DocumentLink( "Default", "ModuleHead", Value.create( id ) ) );

    }

    /**
     * Methode setzt das aktuelle Modul auf null/WoodLevel
     *
     * @param e
     * @param view
     */
    public void selectWoodLevel( ActionEvent e, View view )
        throws Exception {
        // Clears the module selection, as the javadoc says.
        viewBuilder.moduleNavigator.setWoodLevel();
    }

    /**
     * Methode zeigt die nicht zugeordneten Tickets an
     *
     * @param e
     * @param view
     */
    public void selectUnassignedTickets( ActionEvent e, View view )
        throws Exception {
        // The builder switches the list to tickets without a module.
        viewBuilder.setUnassignedTickets();
    }

    /**
     * Methode geht ein Ebene höher
     *
     * @param e
     * @param view
     */
    public void selectParentModule( ActionEvent e, View view )
        throws Exception {
        // The navigator moves the selection one level up.
        viewBuilder.moduleNavigator.setUpperModule();
    }

    /**
     * doFilter, überträgt die Filterbedingungen aus Eingabemaske in Document
     *
     */
    public void doFilter( ActionEvent e, View view )
        throws Exception {

        // Preferences are written first so hasAnyStoredFilters is current; actionPerformed then
        // reloads the ticket list with it after this cache reload.
        storeSettings();
        viewBuilder.loadCache( false );
    }

    /**
     * Writes the current filter values back to preferences, guarded by the same conditions that
     * decided which fields buildView added, and recomputes hasAnyStoredFilters from what is
     * written.
     */
    private void storeSettings() {
        // Reset so that only the values written below decide the flag, not older reads from
        // buildView.
        hasAnyStoredFilters = false;

        setPref( "QueryValue", document.getValue( "QueryValue" ) );
        // Only the developer fields of the active mode are saved; the other mode's fields are not
        // in the document.
        if ( multiDevelopers ) {
            setPref( "EmployeesValue", document.getValue( "EmployeesValue" ) );
        } else {
            setPref( "EmployeeValue", document.getValue( "EmployeeValue" ) );
            setPref(
                "IncludeDeveloperValue",
                document.getValue( "IncludeDeveloperValue" ) );
            setPref(
                "IncludeTesterValue", document.getValue( "IncludeTesterValue" )
            );
        }
        if ( showField( "FoundBy" ) ) {
            setPref( "FoundBy", document.getValue( "FoundBy" ) );
        }
        setPref(
            "FixedVersionStartValue", document.getValue( "FixedVersionStartValue" ) );
        setPref(
            "FixedVersionEndValue", document.getValue( "FixedVersionEndValue" ) );
        setPref( "StatusValue", document.getValue( "StatusValue" ) );
        setPref( "TypeValue", document.getValue( "TypeValue" ) );
        if ( showField( "Severity" ) ) {
            setPref( "SeverityValue", document.getValue( "SeverityValue" ) );
        }
        if ( showField( "BugCategory" ) ) {
            setPref( "BugCategoryValue", document.getValue( "BugCategoryValue" )
            );
        }
        setPref( "CustomersValue", document.getValue( "CustomersValue" ) );
        if ( hasProjects ) {
            setPref( "ProjectsValue", document.getValue( "ProjectsValue" ) );
        }
        if ( showField( "FoundDate" ) ) {
            setPref( "DateStartValue", document.getValue( "DateStartValue" ) );
            setPref( "DateEndValue", document.getValue( "DateEndValue" ) );
        }
        setPref(
            "UseFulltextQuery", document.getValue( "UseFulltextQuery" ) );

        if ( showHoliday ) {
            setPref(
                "ShowHolidayValue", document.getValue( "ShowHolidayValue" ) );
        }

        if ( showInclPatches ) {
            setPref(
                "InclPatchesValue", document.getValue( "InclPatchesValue" ) );
        }

        if ( showField( "Designers" ) ) {
            setPref(
                "IncludeDesignerValue",
                document.getValue( "IncludeDesignerValue" ) );
        }

        setPref( "StdVersionValue", document.getValue( "StdVersionValue" ) );

        if ( showField( "EffortComeBy" ) ) {
            setPref( "EffortComeBy", document.getValue( "EffortComeBy" ) );
        }

        if ( showField( "FixedVersionDate" ) ) {
            setPref(
                "FixedVersionDateFrom",
                document.getValue( "FixedVersionDateFrom" ) );
            setPref(
                "FixedVersionDateTo", document.getValue( "FixedVersionDateTo" )
            );
        }

        if ( showField( "Unit" ) ) {
            setPref( "UnitsValue", document.getValue( "UnitsValue" ) );
        }
        
        // The holiday list is recomputed from the current document values so it follows the
        // employee selection and version range just entered.
        if ( showHoliday ) {
            ValueList holidayEmployees = getHolidayEmployees();
            document.setValue( "HolidayEmployees", holidayEmployees );
        }
    }

    /**
     * A null value is ignored entirely; it is neither stored nor counted. Type 7 values are stored
     * as a list through UserPrefUtils, all others as a single preference.
     */
    private void setPref( String name, Value value ) {
        if ( value != null ) {
            if ( value.getType() == 7 ) {
                UserPrefUtils.setValues( userPreferences, PREFIX + name,
                    value.collectionValue() );
            } else {
                userPreferences.set( PREFIX + name, value );
            }

            // Empty values and type 3 values leave the flag unchanged, matching the reading rules
            // in getPref.
            if ( !value.isNull() && value.getType() != 3 ) {
                hasAnyStoredFilters = true;
            }
        }
    }

    /**
     * Erzeugt ein neues, mit Vorbelegungen für Status, Version, Modul, etc.
     * Ticket.
     *
     * @param e
     * @param view
     */

    public void createTicket( ActionEvent e, View view )
        throws Exception {

        // Creates a ticket tied to the selected module, dated now, with status 00; a selected
        // module is required, which updateView ensures by showing the button only then.
        Document newTicket = application.create( "Ticket" );

        Document currentModule = viewBuilder.moduleNavigator.getSelectedModule();
        ModuleHead head = new ModuleHeadDocument( currentModule );
        newTicket.setValue( "ModuleHead", currentModule.createDocumentLink() );
        newTicket.setValue( "FoundDate", new DateTime() );
        newTicket.setValue( "Status", "00" );

        // Standard flags are set to true only for fields that the ticket template shows for
        // filtering.
        if ( showField( "IsStandardFeature" ) ) {
            newTicket.setValue( "IsStandardFeature", true );
        }

        if ( showField( "StandardNew" ) ) {
            newTicket.setValue( "StandardNew", true );
        }

        // Both versions come from the module head; a missing version just leaves the ticket's
        // field unset.
        ModuleVersionDocument currentRelease
            = (ModuleVersionDocument) head.findCurrentReleaseVersion();
        ModuleVersionDocument nextRelease
            = (ModuleVersionDocument) head.findCurrentDeveloperVersion();

        // Version defaults are applied only while module version control is enabled, and
        // FixedVersion only when that field is shown.
        if ( productManagementModule.getDisableModuleVersionControl() == false ) {
            if ( currentRelease != null )
                newTicket.setValue( "FoundVersion",
                    currentRelease.getDocument().createDocumentLink() );

            if ( nextRelease != null && showField( "FixedVersion" ) ) {
                newTicket.setValue( "FixedVersion",
                    nextRelease.getDocument().createDocumentLink() );
            }
        }

        // The new ticket is opened through application.show.
        application.show( newTicket );

    }

    /**
     * Methode löscht alle Eingabefelder im View
     *
     * @param e
     * @param view
     */

    public void clearFilter( ActionEvent e, View view )
        throws Exception {
        // QueryValue leeren
        document.setValue( "QueryValue", new Value( "" ) );

        // Resets each filter to an empty or default value; ShowHolidayValue becomes false here,
        // unlike its true default in buildView.
        document.setValue( "UseFulltextQuery", new Value( true ) );
        // Only the developer fields of the active mode are reset, because only those exist in the
        // document.
        if ( multiDevelopers ) {
            document.setValue( "EmployeesValue", new Value( (byte) 7 ) );
        } else {
            // Developer
            document.setValue( "EmployeeValue",
                new Value( Value.TYPE_DOCUMENT_LINK ) );
            document.setValue( "IncludeDeveloperValue", new Value( true ) );
            document.setValue( "IncludeTesterValue", new Value( true ) );
        }

        if ( showHoliday ) {
            document.setValue( "ShowHolidayValue", new Value( false ) );
        }

        if ( showInclPatches ) {
            document.setValue( "InclPatchesValue", new Value( false ) );
        }

        if ( showField( "Designers" ) ) {
            document.setValue( "IncludeDesignerValue", new Value( true ) );
        }

        // FixedVersion von ...
        document.setValue( "FixedVersionStartValue",
            new Value( Value.TYPE_DOCUMENT_LINK ) );
        // FixedVersion bis ...
        document.setValue( "FixedVersionEndValue",
            new Value( Value.TYPE_DOCUMENT_LINK ) );

        // Status
        document.setValue( "StatusValue", new Value( (byte) 7 ) );

        // Typ
        document.setValue( "TypeValue", new Value( (byte) 7 ) );

        // Schweregrad
        if ( showField( "Severity" ) ) {
            document.setValue( "SeverityValue",
                new Value( (byte) 7 ) );
        }

        // FehlerKategorie
        if ( showField( "BugCategory" ) ) {
            document.setValue( "BugCategoryValue",
                new Value( (byte) 7 ) );
        }

        // Tickets selektieren
        document.setValue( "TicketList", new Value( (byte) 7 ) );

        // Kunden
        document.setValue( "CustomersValue",
            new Value( (byte) 7 ) );

        // Projekt
        if ( hasProjects ) {
            document.setValue( "ProjectsValue",
                new Value( (byte) 7 ) );
        }

        // Found Date
        if ( showField( "FoundDate" ) ) {
            document.setValue( "DateStartValue",
                new Value( Value.TYPE_DATE ) );
            document.setValue( "DateEndValue",
                new Value( Value.TYPE_DATE ) );
        }

        // Effort come by
        if ( showField( "EffortComeBy" ) ) {
            document.setValue( "EffortComeBy",
                new Value( Value.TYPE_STRING ) );
        }

        // FixedDate von
        if ( showField( "FixedVersionDate" ) ) {
            document.setValue( "FixedVersionDateFrom",
                new Value( Value.TYPE_DATE ) );
            document.setValue( "FixedVersionDateTo",
                new Value( Value.TYPE_DATE ) );
        }

        // Units
        if ( showField( "Unit" ) ) {
            document.setValue( "UnitsValue",
                new Value( (byte) 7 ) );
        }

        // The cleared values are saved to preferences, which recomputes hasAnyStoredFilters. The
        // builder's filters are then cleared as well, because actionPerformed copied the old
        // entries into them before this handler ran and reloads the list right after it.
        storeSettings();
        viewBuilder.filters.clear();

    }

    /**
     * Methode zeigt das aktuelle Modul an
     *
     * @param e
     * @param view
     */

    public void showModule( ActionEvent e, View view )
        throws Exception {

        // Opens the module currently selected in the navigator.
        application.show(
            viewBuilder.moduleNavigator.getSelectedModule()
        );
    }

    /**
     * Works only on tickets marked in the list; with none marked an error asks for a selection,
     * otherwise the move dialog opens with the selection and this view.
     */
    public void moveTickets( ActionEvent e, View view )
        throws Exception {
        ValueList selectedTickets =
            document.collectionValue( "TicketList" ).getSelected();
        if ( selectedTickets.size() == 0 ) {
            showError( Phrase.pleaseSelect( Loc.name( "Tickets" ) ) );
        } else {
            application.show( new MoveTickets( application, selectedTickets,
                this ) );
        }

    }
}
