/*
 * Caches, per client ID, links to five root "Cost" documents in the "Default" datastore, found by
 * fixed key names, together with the lists of their subcosts, and publishes those lists as named
 * collections. Each getter fills its map entry lazily on the first call for a client, and a failed
 * lookup is cached as an entry holding null, so it is not retried until reload().
 * getAllProjectCosts is the one pass that fills the project list and its five flag-filtered
 * subsets, and the subset getters call it first and then read the side maps. As a datastore
 * listener, any create, change or delete of a Cost document in Default clears every map and
 * rebuilds the collections for that document's application.
 */
package de.norvovex.projectile;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.cache.CacheEntry;
import com.cyteto.v20.cache.standard.StandardCacheEntry;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.event.DatastoreListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance is shared across the server, as getInstance shows, so every cache is keyed by
 * client ID to keep each client's root documents and lists apart.
 */
public class CostManager
    implements
        ServerComponent,
        DatastoreListener {

    /**
     * Key values for the root cost documents, used to build links of the form ("Default", "Cost",
     * name); DIRECT_COST_NAME and PERIOD_COST_NAME are equal to the matching collection names
     * below.
     */
    public static final String PROJECT_COST_NAME = "Projektkosten";
    public static final String DIRECT_COST_NAME = "DirectCosts";
    public static final String PERIOD_COST_NAME = "PeriodCosts";
    public static final String TRAVEL_COST_NAME = "Reisekosten";
    public static final String VARIOUS_COST_NAME = "Gemeinkosten";

    /**
     * Collection names under which reloadCollections registers the cached lists with the
     * application's CollectionManager.
     */
    public static final String DIRECT_COST_COLLECTION = "DirectCosts";
    public static final String PERIOD_COST_COLLECTION = "PeriodCosts";
    public static final String VARIOUS_COST_COLLECTION = "VariousCosts";
    public static final String PROJECT_COST_COLLECTION = "ProjectCosts";
    public static final String PROJECT_COST_FOREIGNINVOICELINE_COLLECTION = "ForeignInvoiceLineCosts";
    public static final String PROJECT_COST_DRIVE_COLLECTION = "ProjectCostsDrive";
    public static final String PROJECT_COST_RECEIPT_COLLECTION = "ProjectCostsReceipt";
    public static final String PROJECT_COST_TRAVEL_COLLECTION = "ProjectCostsTravel";
    public static final String PROJECT_COST_ORDERING_COLLECTION = "ProjectCostsOrdering";

    // ################################################## DATA ##################################

    private Map<String, CacheEntry<DocumentLink>> projectCosts = new HashMap<String, CacheEntry<DocumentLink>>();
    /**
     * In every map below, a missing key means not computed yet for that client, while a present
     * entry that holds null means the lookup already failed and will not be retried until
     * reload().
     */
    private Map<String, CacheEntry<DocumentLink>> travelCosts = new HashMap<String, CacheEntry<DocumentLink>>();
    private Map<String, CacheEntry<DocumentLink>> variousCosts = new HashMap<String, CacheEntry<DocumentLink>>();
    private Map<String, CacheEntry<ValueList>> allVariousCosts = new HashMap<String, CacheEntry<ValueList>>();
    private Map<String, CacheEntry<DocumentLink>> periodCosts = new HashMap<String, CacheEntry<DocumentLink>>();
    /**
     * allProjectCosts and the five maps after it are written together by getAllProjectCosts, so
     * whenever one of them has an entry for a client, all six do.
     */
    private Map<String, CacheEntry<ValueList>> allProjectCosts = new HashMap<String, CacheEntry<ValueList>>();
    private Map<String, CacheEntry<ValueList>> allProjectCostsDrive = new HashMap<String, CacheEntry<ValueList>>();
    private Map<String, CacheEntry<ValueList>> allProjectCostsForeignInvoiceLine = new HashMap<String, CacheEntry<ValueList>>();
    private Map<String, CacheEntry<ValueList>> allProjectCostsReceipt = new HashMap<String, CacheEntry<ValueList>>();
    private Map<String, CacheEntry<ValueList>> allProjectCostsTravel = new HashMap<String, CacheEntry<ValueList>>();
    private Map<String, CacheEntry<ValueList>> allProjectCostsOrdering = new HashMap<String, CacheEntry<ValueList>>();

    private Map<String, CacheEntry<ValueList>> allPeriodCosts = new HashMap<String, CacheEntry<ValueList>>();

    private Map<String, CacheEntry<DocumentLink>> directCosts = new HashMap<String, CacheEntry<DocumentLink>>();
    private Map<String, CacheEntry<ValueList>> allDirectCosts = new HashMap<String, CacheEntry<ValueList>>();

    /**
     * Public and mutable: while true, getAllProjectCosts and its five subset getters return a
     * fresh empty ValueList without reading or filling the caches. The various, period and direct
     * getters ignore it.
     */
    public static boolean DISABLED = false;

    // ################################################## INIT ##################################

    /**
     * Constructor.
     */
    public CostManager( DatastoreEventManager eventManager ) {
        // Registration is what routes datastore events to wasCreated, wasChanged and wasDeleted;
        // without it the caches would only be emptied by an explicit reload() call.
        eventManager.addListener( this );
    }

    // ---------------------------------------- reload ----------------------------------------

    public void reload() {
        // Clears the entries of every client, not only the client whose document changed; each
        // client's values are rebuilt on its next getter call.
        travelCosts.clear();
        periodCosts.clear();
        directCosts.clear();
        projectCosts.clear();
        variousCosts.clear();
        allPeriodCosts.clear();
        allDirectCosts.clear();
        allProjectCosts.clear();
        allProjectCostsDrive.clear();
        allProjectCostsForeignInvoiceLine.clear();
        allProjectCostsReceipt.clear();
        allProjectCostsTravel.clear();
        allProjectCostsOrdering.clear();
        allVariousCosts.clear();
    }

    /**
     * Must run after reload(), otherwise the getters would hand back the old cached entries. The
     * six project-cost collections are always set, to null if the root is missing. Direct, period
     * and various collections are set only when their root link exists, so a missing root leaves
     * the earlier collection in place.
     */
    private void reloadCollections( Application application ) {
        CollectionManager c = application.getCollectionManager();
        // This call fills all six project maps for the client, so the five getters that follow
        // only read entries that already exist.
        c.setCollection( PROJECT_COST_COLLECTION, getAllProjectCosts( application ) );
        c.setCollection( PROJECT_COST_DRIVE_COLLECTION, getAllProjectCostsDrive( application ) );
        c.setCollection( PROJECT_COST_FOREIGNINVOICELINE_COLLECTION, getAllProjectCostsForeignInvoiceLine( application ) );
        c.setCollection( PROJECT_COST_RECEIPT_COLLECTION, getAllProjectCostsReceipt( application ) );
        c.setCollection( PROJECT_COST_TRAVEL_COLLECTION, getAllProjectCostsTravel( application ) );
        c.setCollection( PROJECT_COST_ORDERING_COLLECTION, getAllProjectCostsOrdering( application ) );

        // The link is used only as an existence check that decides whether the direct-cost
        // collection is replaced.
        DocumentLink dc = getDirectCost( application );
        if ( dc != null ) {
            c.setCollection( DIRECT_COST_COLLECTION, getAllDirectCosts( application ) );
        }
        DocumentLink pc = getPeriodCost( application );
        if ( pc != null ) {
            c.setCollection( PERIOD_COST_COLLECTION, getAllPeriodCosts( application ) );
        }

        DocumentLink vc = getVariousCost( application );
        if ( vc != null ) {
            c.setCollection( VARIOUS_COST_COLLECTION, getAllVariousCosts( application ) );
        }
    }

    // ################################################## USE ##################################

    /**
     * 
     * @return The cost manager of the server. The cost manager 
     *         is a server scope component. It is always returned,
     *         no matter which user is logged on.
     */
    public static CostManager getInstance() {
        return ( CostManager ) Server.getServer().getComponentOfType( CostManager.class );
    }

    // ---------------------------------------- Safing ----------------------------------------

    private DocumentLink safe( DocumentLink link ) {
        // Callers get a new DocumentLink object built from the cached one, so setting access
        // control on the result leaves the cached instance as it was.
        return link == null ? null : new DocumentLink( link );
    }

    // ---------------------------------------- Project costs ----------------------------------------

    /**
     * @return The project cost document link. The link is accessCoontrol=false
     *         (unrestricted). Returns null, if no such document link can be found.
     *         Unlink it right after use!
     */
    public DocumentLink getProjectCost( Application application ) {
        // The client ID keys the cache, so each client resolves its own "Projektkosten" document.
        String cliendID = application.getClientId();
        CacheEntry<DocumentLink> cost = projectCosts.get( cliendID );
        if ( cost == null ) {
            DocumentLink projectCost = new DocumentLink( "Default", "Cost", new Value( PROJECT_COST_NAME ) );
            projectCost.setAccessControl( false );
            // always reload it, to make sure that its accessible from here
            try {
                // The document is loaded only to prove that it exists and can be read. Clearing it
                // afterwards leaves just the link in the cache.
                application.getDocument( projectCost );
                projectCost.setDocument( null );
            } catch (DataNotFoundException e) {
                projectCost = null;
            } catch (AccessException e) {
                projectCost = null;
            }
            cost = new StandardCacheEntry<DocumentLink>( projectCost );
            projectCosts.put( cliendID, cost );
        }
        return safe( cost.get() );
    }

    /**
     * Builds the project list once per client: the root's subcosts plus the root itself, and five
     * subsets holding the entries whose BelongsToDrive, BelongsToFInvLine, BelongsToReceipt,
     * BelongsToTravel or BelongsToOrdering flag is true. All six are cached even when null.
     */
    public ValueList getAllProjectCosts( Application application ) {
        // The empty list is neither cached nor copied into the side maps, so after DISABLED goes
        // back to false the first call computes normally.
        if ( DISABLED ) {
            return new ValueList();
        }
        String cliendID = application.getClientId();
        CacheEntry<ValueList> costs = allProjectCosts.get( cliendID );
        if ( costs == null ) {
            ValueList list = null;
            ValueList subcostDrive = null;
            ValueList subcostForeignInvoiceLine = null;
            ValueList subcostReceip = null;
            ValueList subcostTravel = null;
            ValueList subcostOrdering = null;
            // The link returned here is already a copy made by safe, so setting its access control
            // to false does not change the cached link.
            DocumentLink projectCost = getProjectCost( application );
            if ( projectCost != null ) {
                projectCost.setAccessControl( false );
                try {
                    Document costDoc = application.getDocument( projectCost );
                    de.norvovex.project.Cost cost = new de.norvovex.project.Cost( costDoc );
                    list = cost.getSubcosts( false, true );

                    // The subsets are only created once the root document has loaded; if
                    // getDocument above fails, they stay null.
                    subcostDrive = new ValueListImpl();
                    subcostForeignInvoiceLine = new ValueListImpl();
                    subcostReceip = new ValueListImpl();
                    subcostTravel = new ValueListImpl();
                    subcostOrdering = new ValueListImpl();

                    // The root is tested against the same flags as its subcosts. For example, a
                    // root with BelongsToDrive true and two subcosts, one of them flagged for
                    // drive, gives a drive subset of two entries.
                    if ( costDoc.booleanValue( "BelongsToDrive" ) ) {
                        subcostDrive.add( new Value( projectCost ) );
                    }
                    if ( costDoc.booleanValue( "BelongsToFInvLine" ) ) {
                        subcostForeignInvoiceLine.add( new Value( projectCost ) );
                    }
                    if ( costDoc.booleanValue( "BelongsToReceipt" ) ) {
                        subcostReceip.add( new Value( projectCost ) );
                    }
                    if ( costDoc.booleanValue( "BelongsToTravel" ) ) {
                        subcostTravel.add( new Value( projectCost ) );
                    }
                    // Only the ordering flag is guarded by hasValue, so a Cost document with no
                    // BelongsToOrdering value is left out of the ordering subset.
                    if ( costDoc.hasValue( "BelongsToOrdering" ) && costDoc.booleanValue( "BelongsToOrdering" ) ) {
                        subcostOrdering.add( new Value( projectCost ) );
                    }
                    // One subcost can land in several subsets when several of its flags are true;
                    // the loop reads the subcosts only, since the root has not been added yet.
                    for ( Value ce : list ) {
                        DocumentLink singleSubcost = ce.documentLinkValue();
                        singleSubcost.setAccessControl( false );
                        // Exceptions here abort the whole pass. Then the list and all subsets are
                        // cached as null.
                        Document singleSubcostDoc = application.getDocument( singleSubcost );
                        if ( singleSubcostDoc.booleanValue( "BelongsToDrive" ) ) {
                            subcostDrive.add( new Value( singleSubcost ) );
                        }
                        if ( singleSubcostDoc.booleanValue( "BelongsToFInvLine" ) ) {
                            subcostForeignInvoiceLine.add( new Value( singleSubcost ) );
                        }
                        if ( singleSubcostDoc.booleanValue( "BelongsToReceipt" ) ) {
                            subcostReceip.add( new Value( singleSubcost ) );
                        }
                        if ( singleSubcostDoc.booleanValue( "BelongsToTravel" ) ) {
                            subcostTravel.add( new Value( singleSubcost ) );
                        }
                        if ( singleSubcostDoc.hasValue( "BelongsToOrdering" ) && singleSubcostDoc.booleanValue( "BelongsToOrdering" ) ){
                            subcostOrdering.add( new Value( singleSubcost ) );
                        }
                    }
                    // The root is appended after the loop, so it comes last and is not tested
                    // twice. For example, a root with three subcosts gives a four-entry list.
                    list.add( new Value( projectCost ) );
                    list.unlink();
                    subcostDrive.unlink();
                    subcostForeignInvoiceLine.unlink();
                    subcostReceip.unlink();
                    subcostTravel.unlink();
                    subcostOrdering.unlink();
                } catch (DataNotFoundException e) {
                    list = subcostDrive = subcostForeignInvoiceLine = subcostReceip = subcostTravel = subcostOrdering = null;
                } catch (AccessException e) {
                    list = subcostDrive = subcostForeignInvoiceLine = subcostReceip = subcostTravel = subcostOrdering = null;
                }
            }
            // All six maps receive an entry for the client in this one step, even when the root
            // link was null and every value is null; the subset getters rely on this.
            costs = new StandardCacheEntry<ValueList>( list );
            allProjectCosts.put( cliendID, costs );
            allProjectCostsDrive.put( cliendID, new StandardCacheEntry<ValueList>( subcostDrive ) );
            allProjectCostsForeignInvoiceLine.put( cliendID, new StandardCacheEntry<ValueList>( subcostForeignInvoiceLine ) );
            allProjectCostsReceipt.put( cliendID, new StandardCacheEntry<ValueList>( subcostReceip ) );
            allProjectCostsTravel.put( cliendID, new StandardCacheEntry<ValueList>( subcostTravel ) );
            allProjectCostsOrdering.put( cliendID, new StandardCacheEntry<ValueList>( subcostOrdering ) );
        }
        // The result can be null, either when the root cost document is missing or when loading it
        // or a subcost failed.
        return costs.get();
    }

    /**
     * Calling getAllProjectCosts first guarantees this client has an entry in the drive map, so
     * the get(...) below never returns null for the key, though the value inside it may be null.
     */
    public ValueList getAllProjectCostsDrive( Application application ) {
        if ( DISABLED ) {
            return new ValueList();
        }
        getAllProjectCosts( application );
        return allProjectCostsDrive.get( application.getClientId() ).get();
    }

    /**
     * Same order as the drive getter: fill all project maps, then read this client's
     * foreign-invoice-line subset.
     */
    public ValueList getAllProjectCostsForeignInvoiceLine( Application application ) {
        if ( DISABLED ) {
            return new ValueList();
        }
        getAllProjectCosts( application );
        return allProjectCostsForeignInvoiceLine.get( application.getClientId() ).get();
    }

    /**
     * Same order as the drive getter: fill all project maps, then read this client's receipt
     * subset.
     */
    public ValueList getAllProjectCostsReceipt( Application application ) {
        if ( DISABLED ) {
            return new ValueList();
        }
        getAllProjectCosts( application );
        return allProjectCostsReceipt.get( application.getClientId() ).get();
    }

    /**
     * Same order as the drive getter: fill all project maps, then read this client's travel
     * subset.
     */
    public ValueList getAllProjectCostsTravel( Application application ) {
        if ( DISABLED ) {
            return new ValueList();
        }
        getAllProjectCosts( application );
        return allProjectCostsTravel.get( application.getClientId() ).get();
    }
    
    /**
     * Same order as the drive getter: fill all project maps, then read this client's ordering
     * subset.
     */
    public ValueList getAllProjectCostsOrdering( Application application ) {
        if ( DISABLED ) {
            return new ValueList();
        }
        getAllProjectCosts( application );
        return allProjectCostsOrdering.get( application.getClientId() ).get();
    }

    // ---------------------------------------- Travel cost ----------------------------------------

    /**
     * @return The travel cost document link. The link is accessCoontrol=false
     *         (unrestricted). Returns null, if no such document link can be found.
     *         Unlink it right after use!
     */
    public DocumentLink getTravelCost( Application application ) {
        // Follows the same lookup-and-cache steps as getProjectCost but for the "Reisekosten"
        // document; no list or collection is built from it here, though reload() still clears it.
        String clientID = application.getClientId();
        CacheEntry<DocumentLink> cost = travelCosts.get( clientID );
        if ( cost == null ) {
            DocumentLink link = new DocumentLink( "Default", "Cost", new Value( TRAVEL_COST_NAME ) );
            link.setAccessControl( false );
            // always reload it, to make sure that its accessible from here
            try {
                application.getDocument( link );
                link.setDocument( null );
            } catch (DataNotFoundException e) {
                link = null;
            } catch (AccessException e) {
                link = null;
            }
            cost = new StandardCacheEntry<DocumentLink>( link );
            travelCosts.put( clientID, cost );
        }
        return safe( cost.get() );
    }

    // ---------------------------------------- Various cost ----------------------------------------

    /**
     * @return The various cost document link. The link is accessCoontrol=false
     *         (unrestricted). Returns null, if no such document link can be found.
     *         Unlink it right after use!
     */
    public DocumentLink getVariousCost( Application application ) {
        String cliendID = application.getClientId();
        CacheEntry<DocumentLink> cost = variousCosts.get( cliendID );
        if ( cost == null ) {
            DocumentLink variousCost = new DocumentLink( "Default", "Cost", new Value( VARIOUS_COST_NAME ) );
            variousCost.setAccessControl( false );
            // always reload it, to make sure that its accessible from here
            try {
                application.getDocument( variousCost );
                variousCost.setDocument( null );
            } catch (DataNotFoundException e) {
                variousCost = null;
            } catch (AccessException e) {
                variousCost = null;
            }
            cost = new StandardCacheEntry<DocumentLink>( variousCost );
            variousCosts.put( cliendID, cost );
        }
        return safe( cost.get() );
    }
    
    /**
     * Unlike the project list, this asks for getSubcosts(true, true), does not check DISABLED,
     * builds no subsets and does not append the root. When the root lookup or load fails, the null
     * list is cached.
     */
    public ValueList getAllVariousCosts( Application application ) {
        String cliendID = application.getClientId();
        CacheEntry<ValueList> costs = allVariousCosts.get( cliendID );
        if ( costs == null ) {
            ValueList list = null;
            DocumentLink variousCost = getVariousCost( application );
            if ( variousCost != null ) {
                variousCost.setAccessControl( false );
                try {
                    Document costDoc = application.getDocument( variousCost );
                    de.norvovex.project.Cost cost = new de.norvovex.project.Cost( costDoc );
                    list = cost.getSubcosts( true, true );
                    list.unlink();
                } catch (DataNotFoundException e) {
                } catch (AccessException e) {
                }
            }
            costs = new StandardCacheEntry<ValueList>( list );
            allVariousCosts.put( cliendID, costs );
        }
        return costs.get();
    }

    // ---------------------------------------- Period cost ----------------------------------------

    /**
     * @return The period cost document link. The link is accessCoontrol=false
     *         (unrestricted). Returns null, if no such document link can be found.
     *         Unlink it right after use!
     */
    public DocumentLink getPeriodCost( Application application ) {
        String cliendID = application.getClientId();
        CacheEntry<DocumentLink> cost = periodCosts.get( cliendID );
        if ( cost == null ) {
            DocumentLink periodCost = new DocumentLink( "Default", "Cost", new Value( PERIOD_COST_NAME ) );
            periodCost.setAccessControl( false );
            // always reload it, to make sure that its accessible from here
            try {
                application.getDocument( periodCost );
                periodCost.setDocument( null );
            } catch (DataNotFoundException e) {
                periodCost = null;
            } catch (AccessException e) {
                periodCost = null;
            }
            cost = new StandardCacheEntry<DocumentLink>( periodCost );
            periodCosts.put( cliendID, cost );
        }
        return safe( cost.get() );
    }
    
    /**
     * Same steps as getAllVariousCosts, rooted at the "PeriodCosts" document.
     */
    public ValueList getAllPeriodCosts( Application application ) {
        String cliendID = application.getClientId();
        CacheEntry<ValueList> costs = allPeriodCosts.get( cliendID );
        if ( costs == null ) {
            ValueList list = null;
            DocumentLink periodCost = getPeriodCost( application );
            if ( periodCost != null ) {
                periodCost.setAccessControl( false );
                try {
                    Document costDoc = application.getDocument( periodCost );
                    de.norvovex.project.Cost cost = new de.norvovex.project.Cost( costDoc );
                    list = cost.getSubcosts( true, true );
                    list.unlink();
                } catch (DataNotFoundException e) {
                } catch (AccessException e) {
                }
            }
            costs = new StandardCacheEntry<ValueList>( list );
            allPeriodCosts.put( cliendID, costs );
        }
        return costs.get();
    }

    // ---------------------------------------- Direct cost ----------------------------------------

    /**
     * @return The direct cost document link. The link is accessCoontrol=false
     *         (unrestricted). Returns null, if no such document link can be found.
     *         Unlink it right after use!
     */
    public DocumentLink getDirectCost( Application application ) {
        String clientID = application.getClientId();
        CacheEntry<DocumentLink> cost = directCosts.get( clientID );
        if ( cost == null ) {
            DocumentLink directCost = new DocumentLink( "Default", "Cost", new Value( DIRECT_COST_NAME ) );
            directCost.setAccessControl( false );
            // always reload it, to make sure that its accessible from here
            try {
                application.getDocument( directCost );
                directCost.setDocument( null );
            } catch (DataNotFoundException e) {
                directCost = null;
            } catch (AccessException e) {
                directCost = null;
            }
            cost = new StandardCacheEntry<DocumentLink>( directCost );
            directCosts.put( clientID, cost );
        }
        return safe( cost.get() );
    }
    
    /**
     * Same steps as getAllVariousCosts, rooted at the "DirectCosts" document.
     */
    public ValueList getAllDirectCosts( Application application ) {
        String cliendID = application.getClientId();
        CacheEntry<ValueList> costs = allDirectCosts.get( cliendID );
        if ( costs == null ) {
            ValueList list = null;
            DocumentLink direcCost = getDirectCost( application );
            if ( direcCost != null ) {
                direcCost.setAccessControl( false );
                try {
                    Document costDoc = application.getDocument( direcCost );
                    de.norvovex.project.Cost cost = new de.norvovex.project.Cost( costDoc );
                    list = cost.getSubcosts( true, true );
                    list.unlink();
                } catch (DataNotFoundException e) {
                } catch (AccessException e) {
                }
            }
            costs = new StandardCacheEntry<ValueList>( list );
            allDirectCosts.put( cliendID, costs );
        }
        return costs.get();
    }

    // ---------------------------------------- reaction to changes ----------------------------------------

    @Override
    public void wasChanged( Document document ) {
        // All three listener callbacks route to checkReload, so creation, change and deletion are
        // handled the same way.
        checkReload( document );
    }

    @Override
    public void wasCreated( Document document ) {
        checkReload( document );
    }

    @Override
    public void wasDeleted( Document document ) {
        checkReload( document );
    }

    /**
     * Ignores documents with no datastore, from any datastore other than "Default", or of any type
     * other than "Cost". Any other Cost document triggers a full clear, whether or not it is one
     * of the cached roots or subcosts.
     */
    private void checkReload( Document document ) {

        Datastore datastore = document.getDatastore();
        if ( datastore == null ) {
            return;
        }
        if ( !datastore.getName().equals( "Default" ) ) {
            return;
        }
        if ( !document.getType().equals( "Cost" ) ) {
            return;
        }

        // reload() must come first so that reloadCollections computes fresh lists. Only the event
        // document's application gets its collections rebuilt; other clients refill lazily on
        // their next getter call.
        reload();
        reloadCollections( document.getApplication() );
    }

}
