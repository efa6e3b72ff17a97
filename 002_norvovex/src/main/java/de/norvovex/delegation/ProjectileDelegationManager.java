/*
 * Answers the access layer's delegation questions: who a user is acting for on a day, and who acts
 * for a given user on a day. The constructor registers the instance both as the delegation
 * manager's backend and as a datastore listener. Every "Delegation" document across all clients is
 * loaded lazily into an in-memory list. Per-user, per-day answers are cached in maps keyed by
 * UserId and date. Datastore events keep this state current: a changed "Delegation" document drops
 * the list and all cached answers, while a "WorkingTime" change drops only the cached answers for
 * its date. Creating or deleting a delegation also mails its delegates. The static
 * protectDelegation check is used separately to block edits while the delegator is absent in the
 * period.
 */
package de.norvovex.delegation;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.access.delegation.DelegationBackend;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.event.DatastoreListener;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.config.ProjectileSettings;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.util.EmployeeUtils;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ProjectileDelegationManager implements ServerComponent,
        DelegationBackend, DatastoreListener {

    /**
     * Null means not loaded yet. load fills it on the next query, and reload sets it back to null.
     */
    private List<Delegation> data;

    private ApplicationFactory applicationFactory;
    private DirectoryService directoryService;

    /**
     * Caches map (user, day) keys to result collections. An entry is put in before it is filled,
     * so readers of a key get the same collection that was filled when the answer was built.
     */
    private Map<CacheKey, Collection<User>> delegatorsCache = new HashMap<CacheKey, Collection<User>>();
    private Map<CacheKey, Collection<UserId>> delegationCache = new HashMap<CacheKey, Collection<UserId>>();
    private Map<CacheKey, Collection<User>> absenceCache = new HashMap<CacheKey, Collection<User>>();
    private ProjectileSettings projectileSettings;

    private Application application;


    /**
     * Registering with the delegation manager makes it call this object for delegation lookups.
     * The datastore listener registration is what triggers wasCreated, wasChanged and wasDeleted.
     */
    public ProjectileDelegationManager(
            ApplicationFactory separateApplicationAdapter,
            DirectoryService directoryService,
            DelegationManager delegationManager,
            DatastoreEventManager datastoreEventManager,
            ProjectileSettings projectileSettings ) {
        this.applicationFactory = separateApplicationAdapter;
        this.directoryService = directoryService;
        this.projectileSettings = projectileSettings;

        delegationManager.setDelegationBackend( this );
        datastoreEventManager.addListener( this );
    }


    /**
     * Returns the users the delegate may act for on the day. These are the delegators of every
     * delegation valid that day that lists the delegate, plus, for each delegator absent that day,
     * that delegator's own delegators. For example, if B delegates to C and A delegates to B, and
     * B is absent, asking for C gives {B, A}.
     */
    public Collection<User> getDelegators(User delegate, PureDate day) {

        CacheKey key = new CacheKey( delegate, day );

        Collection<User> delegators = delegatorsCache.get( key );

        // The empty set goes into the cache before the loop. A recursive call that comes back to
        // the same delegate and day finds it and returns it as it stands.
        if (delegators == null) {

            load();
            delegators = new HashSet<User>();
            delegatorsCache.put( key, delegators );

            for (Delegation delegation : data) {
                if(delegation.appliesTo( day )) {

                    if (delegation.isDelegate( delegate )) {

                        User toBeRepresented = delegation.getDelegator();
                        // A delegation without a resolvable delegator, or whose delegator is the
                        // same User object as the delegate, adds nothing.
                        if(toBeRepresented == null || toBeRepresented == delegate) {
                            continue;
                        }

                        Application application = getApplication();

                        Projectile projectile = application.getComponentOfType( Projectile.class );

                        // The delegator's employee document is needed to look up the delegator's
                        // absences on this one day.
                        Document employeeDoc =
                                ((EmployeeDocument) projectile.getEmployeeForUser( toBeRepresented )).getDocument();
                        // The same day is passed as both start and end of the range, so only
                        // absences touching that day count.
                        CollectionDocument absencesDoc =
                                EmployeeUtils.getAbsenceRelevantForDelegations(application, employeeDoc, day.getDateTime(), day.getDateTime());
                        
                        // An unconditional delegation always adds the delegator. One marked "only
                        // when absent" adds them only if an absence was found.
                        if(!delegation.getAppliesOnlyWhenAbsent()) {
                            delegators.add( toBeRepresented );
                        } else {
                            if(absencesDoc.getDocumentCount()>0) {
                                // delegator has an absence for the specified delegation
                                delegators.add( toBeRepresented);
                            }
                        }

                        // The chaining to the delegator's own delegators depends only on the
                        // absence, not on the AppliesOnlyWhenAbsent flag.
                        if (absencesDoc.getDocumentCount() > 0) {

                            // delegator is absent. Get delegators for the delegator as well!
                            Collection<User> c = getDelegators( toBeRepresented, day );

                            // now add these delegators for 'delegate',
                            // so that toBeRepresented must not be doing it itself
                            for( User user : c ) {
                                // The delegate is never added as one of their own delegators, and
                                // users already present are not added twice.
                                if( user != delegate && !delegators.contains(user) ) {
                                    delegators.add( user );
                                }
                            }

                        }
                    }
                }
            }
        }

        return delegators;
    }


    /**
     * Returns the union of delegates from every delegation valid on the day whose delegator has
     * the same UserId as the given user. For example, two such delegations naming {B, C} and {C,
     * D} give {B, C, D}.
     */
    public Collection<UserId> getDelegations(User delegator, PureDate day) {

        UserId delegatorId = new UserId( delegator );

        CacheKey key = new CacheKey( delegator, day );

        Collection<UserId> delegates = delegationCache.get( key );

        if (delegates == null) {

            load();
            delegates = new HashSet<UserId>();
            delegationCache.put( key, delegates );

            for (Delegation delegation : data) {

                if (delegation.getDelegator()!= null) {
                    // Delegators are compared by UserId rather than by User object, unlike the
                    // reference check in getDelegators.
                    if (delegation.appliesTo( day ) &&
                        new UserId( delegation.getDelegator() ).equals( delegatorId )) {

                    delegates.addAll( delegation.getDelegates() );
                    }
                }
            }
        }
        return delegates;
    }


    /**
     * Reads every "Delegation" document of all clients through the shared application. Because the
     * null check runs inside the synchronized method, a thread that arrives while another is
     * loading finds data already set and does not load again.
     */
    private synchronized void load() {

        if (data == null) {

            List<Delegation> loaded = new ArrayList<Delegation>();

            Query query = Query.create( false, "Delegation" );

            query.setClientAccess( AllClients.ALL_CLIENTS );

            // Each document is converted on its own. One that fails to convert is logged and
            // skipped, so the rest still load.
            for (Document document : getApplication().perform( query, "Default" )) {
                try {
                    loaded.add( new Delegation( directoryService, document ) );
                } catch (Exception ex) {
                    BsmLogger.logger.fatal( "Cannot load delegation " + document, ex );
                }
            }

            // The list is assigned only once it is complete, so readers never see a partly filled
            // list.
            data = loaded;

        }

    }


    /**
     * Creates the application from the factory on first use and reuses it for all later queries
     * and component lookups.
     */
    private Application getApplication() {
        if (application == null) {
            application = applicationFactory.create("0");
        }
        return application;
    }


    /**
     * Resets the loaded delegations and both lookup caches. The next getDelegators or
     * getDelegations call reloads from the datastore.
     */
    public void reload() {

        data = null;
        delegatorsCache.clear();
        delegationCache.clear();

    }


    /**
     * Key of UserId and day. The UserId is the first component and the date the second, so
     * getKey(1) returns the date.
     */
    private class CacheKey extends SimpleCompoundKey {

        public CacheKey(User user, PureDate date) {
            this(new UserId(user), date);
        }

        public CacheKey(UserId userId, PureDate date) {
            super(userId, date);
        }

    }

    /**
     * Changed delegations can move dates or people anywhere, so everything is reset. A changed
     * working time only affects answers for its own date.
     */
    public void wasChanged( Document document ) {

        String type = document.getType();

        if( type.equals( "Delegation" ) ) {
            reload();
        } else if( type.equals( "WorkingTime" )) {
            removeCachedDelegations( document );
        }

    }

    /**
     * The cache is reset before mailing. The mail uses a Delegation built from the new document
     * itself, not from the reloaded list.
     */
    public void wasCreated( Document document ) {

        String type = document.getType();

        if( type.equals( "Delegation" ) ) {
            reload();
            // Mails go out with the document's own application, so the sender and log view are
            // those of the user who created the delegation.
            sendMailsOnCreate( document.getApplication(), new Delegation( directoryService, document ));
        } else if( type.equals( "WorkingTime" )) {
            removeCachedDelegations( document );
        }

    }

    /**
     * The deleted document is still readable here, which is what lets its delegates be told that
     * the delegation was removed.
     */
    public void wasDeleted( Document document ) {

        String type = document.getType();

        if( type.equals( "Delegation" ) ) {
            reload();
            sendMailsOnDelete( document.getApplication(), new Delegation( directoryService, document ) );
        } else if( type.equals( "WorkingTime" )) {
            removeCachedDelegations( document );
        }

    }

    /**
     * Nothing is sent when the delegator link could not be resolved. The texts use $0, $1 and $2
     * for the delegator's name, start and end, which sendMails fills.
     */
    private void sendMailsOnDelete( Application application, Delegation delegation ) {

        if( delegation.getDelegator() != null ) {
            String subject = "Delegation was deleted";
            String text = "You are no longer a delegate for '$0' in the period of $1 - $2";

            DelegationManagerUtils.sendMails(
                    application,
                    delegation,
                    projectileSettings,
                    directoryService,
                    subject,
                    text );
        }

    }

    /**
     * Same as the delete notice, with the creation subject and text.
     */
    private void sendMailsOnCreate( Application application, Delegation delegation ) {

        if (delegation.getDelegator() != null) {
            String subject = "Delegation was created";
            String text = "You were appointed as delegate for '$0' in the period of $1 - $2";

            DelegationManagerUtils.sendMails(
                    application,
                    delegation,
                    projectileSettings,
                    directoryService,
                    subject,
                    text);
        }

    }


    /**
     * Evicts every cached answer in either cache for the working time's date, so the next query
     * recomputes absences for that day.
     */
    private void removeCachedDelegations( Document document ) {

        String presence = document.stringValue( "Presence" );
        if( !presence.startsWith(
                    WorkingTimeType.PRESENT.toString() ) ||
            !presence.startsWith(
                    "AppliedFor" ) ||
            !presence.startsWith(
                    "Denied" ) ) {

            // Keys are collected first and removed afterwards, because removing from a HashMap
            // while iterating its keySet in a for-each loop would throw
            // ConcurrentModificationException.
            List<CacheKey> removeKeys = new ArrayList<CacheKey>();

            PureDate absentDay = new PureDate( document.dateValue( "Date" ) );

            for( CacheKey cacheKey : delegatorsCache.keySet() ) {

                // Index 1 is the date part of the CacheKey.
                PureDate cacheDay = (PureDate)cacheKey.getKey( 1 );

                if( cacheDay.equals(absentDay) ) {
                    removeKeys.add( cacheKey );
                }
            }

            for( CacheKey cacheKey : delegationCache.keySet() ) {

                PureDate cacheDay = (PureDate)cacheKey.getKey( 1 );

                if( cacheDay.equals(absentDay) ) {
                    removeKeys.add( cacheKey );
                }
            }

            // The two cache key sets might overlap
            for( CacheKey cacheKey : removeKeys ) {
                // Removing a key that is absent from one map does nothing, so each collected key
                // is removed from both maps.
                delegatorsCache.remove( cacheKey );
                delegationCache.remove( cacheKey );
            }
        }
    }

    /**
     * Checks if deleting/changing is restricted for users because the delegator is absent within the delegation period
     *
     * @param application The current application
     * @param delegation document to be changed or deleted
     * @return boolean protect
     */
    public static boolean protectDelegation(Application application, Document delegation) {
        // Stays false unless the project setting is on and a matching absence is found. Missing
        // dates, a missing delegator or any exception all leave the delegation unprotected.
        boolean protect = false;

        Projectile projectile =
                application.getComponentOfType(Projectile.class);

        if (projectile.getSettings().getProtectDelegation()) {
            try {
                // check if delegation parameters are set
                if (delegation.getValue("Start").isNull() || delegation.getValue("End").isNull()) {
                    // Without both dates there is no period to check absences in.
                    return protect;
                }
                DateTime start = delegation.dateValue("Start");
                DateTime end = delegation.dateValue("End");

                Document delegator = delegation.followLink("Delegator", false);
                // without a delegator there is nothing to protect
                if (delegator == null) {
                    return protect;
                }
                // query absences of the delegator within the delegation period
                Query query = Query.create(false, "WorkingTime");
                // The filters select the delegator's working-time entries dated from start to end
                // inclusive whose presence is neither PRESENT nor PRESENT_PLANNED. A further
                // expression on Presence against "Denied" also applies.
                query.add("Employee", "=", new Value(delegator.createDocumentLink()));
                query.add("Date", ">=", new Value(start));
                query.add("Date", "<=", new Value(end));
                query.add("Presence", "!=", new Value(WorkingTimeType.PRESENT.toString()));
                query.add("Presence", "!=", new Value(WorkingTimeType.PRESENT_PLANNED.toString()));
                query.add(Query.exp("Presence", "~*", new Value("Denied"), true));
                query.setSpecialProperty("SQL_FieldRequired_1", new Value("Date"));

                CollectionDocument absences = application.performQuery(query);

                // A single matching entry is enough to protect the delegation.
                if (absences.getDocumentCount() > 0) {
                    protect = true;
                }
            } catch (Exception ex) {
                // A failure is logged and the method returns false, so an error never blocks
                // editing.
                application.log(ex);
            }
        }
        return protect;
    }
}
