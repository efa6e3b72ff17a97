package de.norvovex.api.backend;
import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.LocalReply;
import com.cyteto.bsm.api.rest.MetaReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.bean.BeanAccessException;
import com.cyteto.v20.bean.DocumentBeanAccess;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.infomarket.InfoMarket;
import com.cyteto.v20.infomarket.InfoMarketClient;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.LastVisitTracker;
import com.cyteto.v20.infomarket.Visitable;
import com.cyteto.v20.infomarket.base.Factory;
import com.cyteto.v20.infomarket.base.MemoryModel;
import com.cyteto.v20.infomarket.base.VerySimpleMemoryModel;
import com.cyteto.v20.infomarket.persistence.DocumentBasedKeyWord;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimeoutException;
import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.hr.Group;
import de.norvovex.api.hr.GroupBean;
import de.norvovex.api.hr.GroupFilter;
import de.norvovex.api.infomarket.InfoMarketApiUtils;
import de.norvovex.api.infomarket.InfoNode;
import de.norvovex.api.infomarket.Keyword;
import de.norvovex.api.infomarket.KeywordCategory;
import de.norvovex.api.infomarket.KeywordCategoryFilter;
import de.norvovex.api.infomarket.SoftLink;
import de.norvovex.api.infomarket.SoftLinkFilter;
import de.norvovex.api.infomarket.Star;
import de.norvovex.api.infomarket.Visit;
import de.norvovex.api.sync.SyncInfo;
import de.norvovex.api.sync.SyncInfoBean;
import de.norvovex.api.team.CalendarEntry;
import de.norvovex.api.team.CalendarEntryBean;
import de.norvovex.api.team.CalendarEntryFilter;
import de.norvovex.calendar.gui5.TeamCalendarDatastore;
import de.norvovex.projectile.Projectile;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class ProjectileBackendImpl implements ProjectileBackend {

    private Projectile projectile;

    /**
     * Creates a new info node and returns a reply.
     */
    @Override
    public EntityReply<InfoNode> createInfoNode( InfoNode infoNode ) {

        Application application = projectile.getApplication();

        InfoMarketClient client = InfoMarketClient.getInstance( application );

        KeyWord keyWord = null;
        String keyWordId = infoNode.getKeyword();
        if( J.notEmpty( keyWordId ) ) {

            // Keyword already exists in the information market

            Visitable visitable = client.loadById( keyWordId );
            // An id that resolves to something other than a keyword is reported as not found, the
            // same as a missing id.
            if( visitable == null  || !( visitable instanceof KeyWord ) ) {
                return new EntityReply<InfoNode>( Reply.notFound( "KeyWord: " + keyWordId ) );
            }

            keyWord = ( KeyWord ) visitable;

        }
        else {

            // Need to create a new keyword first

            String keywordText = infoNode.getKeywordText();
            // Without a keyword id a new keyword is built from the keyword text; it is attached to
            // the node only after the node data has been validated below.
            keyWord = new DocumentBasedKeyWord( application, keywordText, true );

        }

        Factory factory = ( Factory ) application.getComponentOfType( Factory.class );

        // The node is created with the keyword id from the request, which is empty when a new
        // keyword is being created.
        com.cyteto.v20.infomarket.InfoNode node = (com.cyteto.v20.infomarket.InfoNode) client.createNode(
            infoNode.getKeyword(), application, factory );

        String clientId = application.getClientId();
        DirectoryService directoryService = ( DirectoryService ) application.getComponentOfType( DirectoryService.class );
        AccessManager accessManager = application.getAccessManager();

        // A non-null reply means the node data could not be applied and is returned as is; nothing
        // has been inserted at that point.
        EntityReply<InfoNode> reply = InfoMarketApiUtils.updateInfoNode(
            node, infoNode, application, directoryService, true );

        if( reply != null ) {
            return reply;
        }

        // The keyword is set only after the update step so that a rejected request leaves no
        // keyword attached to a node.
        node.setKeyWord( keyWord );

        try {
            client.insert( node );
            // The reply is rebuilt from the inserted node so it carries the values as stored
            // rather than the request values.
            infoNode = InfoMarketApiUtils.createInfoNode( node, application,
                directoryService, accessManager, clientId, false );
            return new EntityReply<InfoNode>( InfoNode.class, infoNode );
        }
        catch( DuplicateKeyException ex ) {
            return new EntityReply<InfoNode>( ex, application );
        }
        catch (TimeoutException ex) {
            return new EntityReply<InfoNode>( ex, application );
        }
    }

    /**
     * Updates an information node.
     */
    @Override
    public EntityReply<InfoNode> updateInfoNode( String id, InfoNode infoNode ) {

        Application application = projectile.getApplication();

        InfoMarketClient client = InfoMarketClient.getInstance( application );

        DirectoryService directoryService = ( DirectoryService ) application.getComponentOfType( DirectoryService.class );

        try {
            com.cyteto.v20.infomarket.InfoNode node = client.loadInfoNode( id );

            int access = node.getAccess();
            // Access levels below 3 are refused for updates; the same threshold is used for
            // renaming keywords.
            if( access < 3 ) {
                return new EntityReply<InfoNode>( StatusCode.ACCESS_DENIED,
                    Loc.system( "AccessDenied" ).toString( application ) );
            }

            EntityReply<InfoNode> reply = InfoMarketApiUtils.updateInfoNode( node, infoNode,
                application, directoryService, false );

            if( reply != null ) {
                return reply;
            }
            else {
                // The node is written back only when applying the request produced no error reply.
                client.update( node, true );
            }

        }
        catch( DataNotFoundException ex ) {
            return new EntityReply<InfoNode>( Reply.notFound( "InfoNode: " + id ) );
        }
        catch( AccessException ex ) {
            return new EntityReply<InfoNode>( StatusCode.ACCESS_DENIED, ex.toString( application ) );
        }

        // The updated node is reloaded so the reply reflects the stored state.
        return getInfoNode( id, null );
    }

    /**
     * Deletes the given information node.
     */
    @Override
    public Reply<?> deleteInfoNode( String id ) {

        Application application = projectile.getApplication();

        InfoMarketClient client = InfoMarketClient.getInstance( application );

        try {

            com.cyteto.v20.infomarket.InfoNode infonode = client.loadInfoNode( id );
            client.delete( infonode );

            return new Reply<Object>( StatusCode.OK, "Document was deleted" );

        }
        catch (DataNotFoundException ex) {
            // A missing node is reported as not found; any other failure, including access errors,
            // becomes a generic error reply.
            return new EntityReply<InfoNode>( Reply.notFound( "InfoNode: " + id ) );
        }
        catch( Exception ex ) {
            return new EntityReply<>( ex, projectile.getApplication() );
        }
    }

    /**
     * Updates a keyword (only the name can be changed)
     */
    @Override
    public EntityReply<Keyword> updateKeyword( String id, Keyword keyword ) {

        Application application = projectile.getApplication();

        InfoMarketClient client = InfoMarketClient.getInstance( application );

        Visitable vis = client.loadById( id );
        if( vis == null || ! ( vis instanceof KeyWord ) ) {
            return new EntityReply<Keyword>( Reply.notFound( "KeyWord: " + id ) );
        }

        KeyWord keyWord = ( KeyWord ) vis;

        if( keyWord.getAccess() < 3 ) {
            return new EntityReply<Keyword>( StatusCode.ACCESS_DENIED,
                Loc.system( "AccessDenied" ).toString( application ) );
        }

        try {
            // Only the keyword name is changed; a name clash surfaces as DuplicateKeyException and
            // is turned into an error reply.
            client.rename( keyWord, keyword.getKeyword() );
        }
        catch( DuplicateKeyException ex ) {
            return new EntityReply<Keyword>( ex, projectile.getApplication() );
        }
        catch( TimeoutException ex ) {
            return new EntityReply<Keyword>( ex, projectile.getApplication() );
        }

        // The keyword is reloaded after renaming so the reply holds the stored name.
        return getKeyword( id, null );
    }

    /**
     * Lists the soft links of a keyword, merged by target keyword and sorted by strength.
     */
    @Override
    public Reply<SoftLink> listSoftLinks( SoftLinkFilter filter, List<String> loadFields ) {

        String keyWordId = filter.getKeyword();
        Reply<SoftLink> result = new Reply<SoftLink>( SoftLink.class, filter.getMaxEntryCount() );
        // Without a keyword in the filter there is nothing to list, and the reply is not found
        // rather than an empty list.
        if( J.notNull( keyWordId ) ) {

            Application application = projectile.getApplication();
            InfoMarketClient client = InfoMarketClient.getInstance( application );

            Visitable visitable = client.loadById( filter.getKeyword() );

            if( visitable != null && visitable instanceof KeyWord ) {

                KeyWord keyWord = ( KeyWord ) visitable;

                Integer max = filter.getMaxEntryCount();
                // A missing or non-positive maximum falls back to 10 soft links, for example a
                // filter value of 0 or -5 loads 10.
                if( max == null || max <= 0) max = 10;

                // One timestamp and one memory model are shared by all soft links of this call so
                // their strengths are computed against the same point in time.
                long now = application.getLocalTime().now().getTimeMillis();
                VerySimpleMemoryModel memoryModel = new VerySimpleMemoryModel();

                HashMap<String,SoftLink> map = new HashMap<String, SoftLink>();

                // Several soft links can point to the same target keyword; their strengths are
                // summed into the first entry seen for that target, so with strengths 0.4 and 0.3
                // towards one target the listed link has 0.7.
                for( com.cyteto.v20.infomarket.SoftLink spl : client.getSoftLinks( keyWord, max ) ) {
                    SoftLink softLink = InfoMarketApiUtils.createSoftLink(
                        keyWord, spl, ( MemoryModel ) memoryModel, now );
                    SoftLink existingSoftLink = map.get( softLink.getTargetKeyword() );
                    if( existingSoftLink != null ) {
                        existingSoftLink.setStrength( existingSoftLink.getStrength() + softLink.getStrength() );
                        continue;
                    }
                    map.put( softLink.getTargetKeyword(), softLink );
                }

                // Sorted by descending strength through reverseOrder; equal strengths fall back to
                // the hash code difference so that distinct links with the same strength are not
                // dropped as duplicates by the TreeSet, although two links whose hash codes match
                // are still treated as equal and only one of them is kept.
                SortedSet<SoftLink> sorted = new TreeSet<SoftLink>( Collections.reverseOrder( new java.util.Comparator<SoftLink>() {
                    @Override
                    public int compare( SoftLink arg0, SoftLink arg1 ) {
                        double dif = arg0.getStrength() - arg1.getStrength();
                        if( dif < 0 ) return -1;
                        else if( dif > 0 ) return 1;
                        else return arg0.hashCode() - arg1.hashCode();
                    }
                }));
                sorted.addAll( map.values() );

                for( SoftLink softLink : sorted ) {
                    result.add( softLink );
                }

                return result;
            }
            else {
                return new EntityReply<SoftLink>( Reply.notFound( "Keyword: " + keyWordId ) );
            }
        }
        else {
            return new EntityReply<SoftLink>( Reply.notFound( "Keyword: " + keyWordId ) );
        }
    }

    /**
     * Loading a single soft link is not supported; always returns null.
     */
    @Override
    public Reply<SoftLink> getSoftLink( String id, List<String> loadFields ) {
        // Callers receive null here, not an unsupported reply like the meta methods.
        return null;
    }

    /**
     * Meta data is not supported for soft links.
     */
    @Override
    public Reply<?> metaSoftLink( String id, String field ) {
        return new EntityReply<Object>( Reply.unsupported() );
    }

    /**
     * Local meta data is not supported for soft links.
     */
    @Override
    public Reply<?> localSoftLink( String id, String field ) {
        return new EntityReply<Object>( Reply.unsupported() );
    }

    /**
     * Lists calendar entries.
     */
    @Override
    public Reply<CalendarEntry> listCalendarEntries( CalendarEntryFilter filter, List<String> bsmExtraFields ) {

        Application app = projectile.getApplication();

        Query query = Query.create( true, "Entry" );

        // Date filters...

        if( J.notNull( filter.getStartDate() ) )
            query.add( "Start", ">=", new Value( filter.getStartDate() ) );

        if( J.notNull( filter.getEndDate() ) )
            query.add( "End", "<", new Value( filter.getEndDate().addDays( 1 ) ) );

        // Showing the current user's entries takes precedence over an explicit employee id, which
        // is then ignored.
        if( filter.getShowMine() )
            query.add( "Employee", "=", new Value( projectile.getUser() ) );
        else if( J.notNull( filter.getEmployeeId() ) )
            query.add( "Employee", "=", new Value( new DocumentLink(
                "Default",
                "Employee",
                new Value( filter.getEmployeeId() ) )
            ) );

        Reply<CalendarEntry> result = new Reply<CalendarEntry>( CalendarEntry.class, filter.getMaxEntryCount() );

        // Collects matching calendar documents into the reply while the datastore query runs,
        // applying the last-modified filter that the query itself does not express.
        class EntryIterator implements QueryIterator {

            private Reply<CalendarEntry> result;
            /**
             * -1 means no limit; it stays -1 when the given maximum is null, zero or negative.
             */
            private int maxEntryCount = -1;
            private List<String> bsmExtraFields;
            private CalendarEntryFilter filter;

            public EntryIterator( Reply<CalendarEntry> result, Integer maxEntryCount, List<String> bsmExtraFields, CalendarEntryFilter filter ) {
                this.result = result;
                this.bsmExtraFields = bsmExtraFields;
                if( maxEntryCount != null && maxEntryCount > 0 ) {
                    this.maxEntryCount = maxEntryCount;
                }
                this.filter = filter;
            }

            @Override
            public boolean iterate( Document doc, boolean useAccessControl ) {

                DateTime lastModified = J.isNull( doc.getValue( "LastModified" ) ) ?
                    null : doc.dateTimeValue( "LastModified" );

                // True means the entry lies outside the last-modified range and is skipped;
                // entries without a LastModified value are always kept.
                boolean test = false;

                // Only one bound can reject an entry per check: an entry before the start is
                // rejected without looking at the end.
                if( lastModified != null ) {
                    if( J.notNull( filter.getLastModifiedStart() )
                        && lastModified.getTime().before( filter.getLastModifiedStart() ) ) {
                        test = true;
                    }
                    else if( J.notNull( filter.getLastModifiedEnd() )
                        && lastModified.getTime().after( filter.getLastModifiedEnd() ) ) {
                        test = true;
                    }
                }

                if( !test ) {
                    CalendarEntryBean entity = new CalendarEntryBean();

                    DocumentBeanAccess access = new DocumentBeanAccess( doc, false );

                    entity.fromDocument( doc, bsmExtraFields, access );
                    // The id handed out is the string form of the document link, which
                    // getCalendarEntry and updateCalendarEntry parse back with new
                    // DocumentLink(id).
                    entity.setId( "" + doc.createDocumentLink() );

                    result.add( entity );
                }

                // Returning false stops the datastore query; with no positive maximum the iterator
                // never stops early, otherwise it stops once the result holds maxEntryCount
                // entries, so filtered-out documents do not count towards the limit.
                return maxEntryCount == -1 || result.size() < maxEntryCount;
            }
        };

        EntryIterator iterator = new EntryIterator(
            result, filter.getMaxEntryCount(), bsmExtraFields, filter );

        TeamCalendarDatastore dataStore = TeamCalendarDatastore.getInstance( app );

        dataStore.query( query, iterator );

        return result;

    }

    /**
     * Loads a single calendar entry.
     */
    @Override
    public EntityReply<CalendarEntry> getCalendarEntry( String id, List<String> bsmExtraFields ) {
        try {
            CalendarEntry entity = new CalendarEntryBean();
            return read( new DocumentLink( id ), entity, CalendarEntry.class, bsmExtraFields );
        }
        catch( Exception ex ) {
            return new EntityReply<CalendarEntry>( ex, projectile.getApplication() );
        }
    }

    /**
     * Creates a new calendar entry.
     */
    @Override
    public EntityReply<CalendarEntry> createCalendarEntry( CalendarEntry entry ) {

        String datastore = "TeamCalendar";
        String type = "Entry";
        Class<?> entityClass = CalendarEntry.class;
        EntityBean<CalendarEntry> bean = new CalendarEntryBean();
        EntityBean<CalendarEntry> updateBean = new CalendarEntryBean();
        boolean checkCreatable = true;

        Application app = projectile.getApplication();
        // called only for its side effect, the instance itself is not needed here
        TeamCalendarDatastore.getInstance( app );

        try {
            Document document = create( app, datastore, type, checkCreatable, null, null );
            // The entry type is set before the remaining fields are copied.
            document.setValue( "Type", entry.getType() );
            copy( document, entry, bean );
            return insert( app, document, entry, entityClass, bean, updateBean );
        }
        catch( Exception ex ) {
            return new EntityReply<CalendarEntry>( ex, app );
        }
    }

    /**
     * Updates a calendar entry.
     */
    @Override
    public EntityReply<CalendarEntry> updateCalendarEntry( String id, CalendarEntry entity ) {

        Application app = projectile.getApplication();

        try {

            DocumentLink link = new DocumentLink( id );
            Class<?> entityClass = CalendarEntry.class;
            EntityBean<CalendarEntry> bean = new CalendarEntryBean();
            EntityBean<CalendarEntry> updateBean = new CalendarEntryBean();

            Document document = update( app, link, entity, entityClass, bean );

            return save( app, document, entity, entityClass, bean, updateBean );

        }
        catch( DataNotFoundException ex ) {
            return new EntityReply<CalendarEntry>( Reply.notFound( id ) );
        }
        catch( BeanAccessException ex ) {
            return new EntityReply<CalendarEntry>( ex, app );
        }
        catch( Exception ex ) {
            return new EntityReply<CalendarEntry>( ex, app );
        }
    }

    /**
     * Deletes a calendar entry.
     */
    @Override
    public Reply<?> deleteCalendarEntry( String id ) {
        try {
            return delete( new DocumentLink( id ) );
        }
        catch( MalformedDocumentLinkException ex ) {
            // An id that is not a valid document link is reported as invalid parameters rather
            // than not found.
            return new EntityReply<CalendarEntry>(
                StatusCode.INVALID_PARAMETERS, "Invalid document link '" + id + "'" );
        }
    }

    /**
     * Fetches meta data about a calendar entry.
     */
    @Override
    public Reply<?> metaCalendarEntry( String id, String field ) {
        return ( Reply<?> ) meta( "TeamCalendar",
            "Entry", id, field, new CalendarEntryBean() );
    }

    /**
     * Fetches local meta data about a calendar entry.
     */
    @Override
    public Reply<?> localCalendarEntry( String id, String field ) {
        return ( Reply<?> ) local( "TeamCalendar",
            "Entry", id, field, new CalendarEntryBean() );
    }

    /**
     * Lists all keyword categories.
     */
    @Override
    public Reply<KeywordCategory> listKeywordCategories( KeywordCategoryFilter filter, List<String> bsmExtraFields ) {

        Application app = projectile.getApplication();

        ValueList categories = app.getCollectionManager().get( "InfoMarket_Categories" );

        Reply<KeywordCategory> result = new Reply<KeywordCategory>( KeywordCategory.class, filter.getMaxEntryCount() );

        for( Value value : categories ) {
            KeywordCategory entity = new KeywordCategory();
            // Categories have no separate id, so the category name serves as both id and name;
            // getKeywordCategory relies on this to find a category by its id.
            entity.setId( value.stringValue() );
            entity.setName( value.stringValue() );

            result.add( entity );
        }

        return result;
    }

    /**
     * Loads a keyword category by id.
     * Since keyword categories do not have their own id, their name is used instead.
     */
    @Override
    public Reply<KeywordCategory> getKeywordCategory( String id, List<String> bsmExtraFields ) {

        Application app = projectile.getApplication();

        ValueList categories = app.getCollectionManager().get( "InfoMarket_Categories" );

        for( Value value : categories ) {
            // The first category whose name equals the id is returned; an unknown id gives a not
            // found reply.
            if( J.equal( id, value.stringValue() ) ) {
                KeywordCategory entity = new KeywordCategory();
                entity.setId( value.stringValue() );
                entity.setName( value.stringValue() );
                return new EntityReply<KeywordCategory>( KeywordCategory.class, entity );
            }
        }

        return new EntityReply<KeywordCategory>( Reply.notFound( "KeywordCategory: " + id ) );
    }

    /**
     * Local meta data is not supported for keyword categories.
     */
    @Override
    public Reply<?> localKeywordCategory( String id, String field ) {
        return new EntityReply<Object>( Reply.unsupported() );
    }

    /**
     * Creates a new star.
     */
    @Override
    public Reply<Star> createStar( Star star ) {

        Application application = projectile.getApplication();
        InfoMarketClient client = InfoMarketClient.getInstance( application );
        String infoNodeId = star.getInfoNode();
        try {
            com.cyteto.v20.infomarket.InfoNode node = client.loadInfoNode( infoNodeId );
            // Starring an already starred node surfaces as DuplicateKeyException and is reported
            // as a duplicate key status.
            client.addStar( node );
        }
        catch( DataNotFoundException ex ) {
            return new EntityReply<Star>( Reply.notFound( "InfoNode: " + infoNodeId ) );
        }
        catch( DuplicateKeyException ex ) {
            return new EntityReply<Star>( StatusCode.DUPLICATE_KEY, ex.toString( application ) );
        }
        catch( AccessException ex ) {
            return new EntityReply<Star>( StatusCode.ACCESS_DENIED, ex.toString( application ) );
        }
        catch( TimeoutException ex ) {
            return new EntityReply<Star>( ex, application );
        }

        // The request star is returned unchanged; nothing from the stored star is read back.
        return new EntityReply<Star>( Star.class, star );
    }

    /**
     * Creates a new visit.
     */
    @Override
    public Reply<Visit> createVisit( Visit visit ) {

        Application application = projectile.getApplication();
        InfoMarketClient client = InfoMarketClient.getInstance( application );
        InfoMarket infomarketServer = client.getServer();
        Integer userId = application.getUserId();
        String keywordId = visit.getKeyword();
        Visitable vis = client.loadById( keywordId );
        // A visit is recorded for any visitable found under the id, not only for keywords, and is
        // stamped with the current application time for the current user.
        if( vis != null ) {
            LastVisitTracker lastVisitTracker = (LastVisitTracker)application.getComponentOfType( LastVisitTracker.class );
            infomarketServer.trackVisit( userId, vis, application.now().getTime(), lastVisitTracker );
            return new EntityReply<Visit>( Visit.class, visit );
        }
        else {
            return new EntityReply<Visit>( Reply.notFound( "KeyWord: " + keywordId ) );
        }
    }

    /**
     * Lists groups that match the filter criteria.
     */
    @Override
    public Reply<Group> listGroups( GroupFilter filter, List<String> bsmExtraFields ) {

        Query query = Query.create( true, "Group" );
        // Without the roles-only flag all groups are listed, roles included.
        if( filter.getRolesOnly() ) {
            query.add( Query.exp( "IsRole", Comparator.Type.Equal,
                new Value( true ) ) );
        }

        Reply<Group> result = new Reply<Group>( Group.class, filter.getMaxEntryCount() );

        Application application = projectile.getApplication();
        // Groups are read from the "Rights" datastore; the filter's maximum is passed to the reply
        // but the loop itself adds every matching group.
        for( Document document : application.perform( query, "Rights" ) ) {
            GroupBean groupBean = new GroupBean();
            DocumentBeanAccess access = new DocumentBeanAccess( document, false );
            groupBean.fromDocument( document, bsmExtraFields, access );
            result.add( groupBean );
        }

        return result;
    }

    /**
     * Loads a single group by id.
     */
    @Override
    public EntityReply<Group> getGroup( String id, List<String> bsmExtraFields ) {
        return read( "Rights", "Group",
            id, new GroupBean(), Group.class, bsmExtraFields );
    }

    /**
     * Fetches meta data about a group.
     */
    @Override
    public Reply<?> metaGroup( String id, String field ) {
        return ( Reply<?> ) meta( "Rights", "Group",
            id, field, new GroupBean() );
    }

    /**
     * Fetches local meta data about a group.
     */
    @Override
    public Reply<?> localGroup( String id, String field ) {
        return ( Reply<?> ) local( "Rights", "Group",
            id, field, new GroupBean() );
    }

    /**
     * Creates a new sync info.
     */
    @Override
    public EntityReply<SyncInfo> createSyncInfo( SyncInfo entity ) {
        return createAndSave( "Sync", "SyncInfo", entity, SyncInfo.class, new SyncInfoBean(), new SyncInfoBean(), false );
    }

    /**
     * Loads a single sync info.
     */
    @Override
    public EntityReply<SyncInfo> getSyncInfo( String id, List<String> bsmExtraFields ) {
        return read( "Sync", "SyncInfo", id, new SyncInfoBean(), SyncInfo.class, bsmExtraFields );
    }

    /**
     * Updates a sync info.
     */
    @Override
    public EntityReply<SyncInfo> updateSyncInfo( String id, SyncInfo entity ) {
        return updateAndSave( "Sync", "SyncInfo", id, entity, SyncInfo.class, new SyncInfoBean(), new SyncInfoBean() );
    }

    /**
     * Deletes a sync info.
     */
    @Override
    public Reply<?> deleteSyncInfo( String id ) {
        return delete( "Sync", "SyncInfo", id );
    }

    /**
     * Local meta data about a sync info.
     */
    @Override
    public LocalReply localSyncInfo( String id, String field ) {
        return (LocalReply) local( "Sync", "SyncInfo", id, field, new SyncInfoBean() );
    }

    /**
     * Meta data about a sync info.
     */
    @Override
    public MetaReply metaSyncInfo( String id, String field ) {
        return (MetaReply) meta( "Sync", "SyncInfo", id, field, new SyncInfoBean() );
    }

}
