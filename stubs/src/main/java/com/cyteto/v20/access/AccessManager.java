// Stand-in for the platform's access manager com.cyteto.v20.access.AccessManager (the platform is
// not available here): keeps the users and groups of every client, the owners and individual
// rights of documents, the access rules of each application and the restrictions, and decides the
// access a user has to a document.
package com.cyteto.v20.access;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Access levels: 0 none, 1 see, 2 read, 3 write, 4 delete.
 */
public class AccessManager {

   public static final byte NONE = 0;
   public static final byte SEE = 1;
   public static final byte READ = 2;
   public static final byte WRITE = 3;
   public static final byte DELETE = 4;

   private static final String[] CODES = { "None", "See", "Read", "Write", "Delete" };

   /** The role group of the installation's administrators (the product's AdminRole). */
   private static final String ADMINISTRATORS = "Admin";

   private static AccessManager instance;

   private final Map<String, Map<Integer, User>> users = new HashMap<String, Map<Integer, User>>();
   private final Map<String, Map<Integer, Group>> groups = new HashMap<String, Map<Integer, Group>>();

   /** Rights of stored documents by link, of new ones by the document itself. */
   private final Map<String, IndividualAccessRights> storedRights = new HashMap<String, IndividualAccessRights>();
   private final Map<Document, IndividualAccessRights> newRights = new WeakHashMap<Document, IndividualAccessRights>();

   /** The rules built for each user's application (its login), by application. */
   private final Map<Application, List<AccessRule>> rules = new WeakHashMap<Application, List<AccessRule>>();

   /** Groups allowed to create documents, by "datastore/type"; a type not here is open to all. */
   private final Map<String, Set<Integer>> creators = new HashMap<String, Set<Integer>>();

   /** ACL grants by client, key path and group. */
   private final Map<String, Map<String, Map<Integer, Byte>>> aclGrants = new HashMap<String, Map<String, Map<Integer, Byte>>>();

   /** Grants of old style actions by client, action name and group. */
   private final Map<String, Map<String, Map<Integer, Byte>>> actionGrants = new HashMap<String, Map<String, Map<Integer, Byte>>>();

   private final RestrictionManager restrictionManager = new RestrictionManager();

   /**
    * The access manager of the host.
    */
   public static synchronized AccessManager getInstance() {
      if( instance == null ) {
         instance = new AccessManager();
      }
      return instance;
   }

   public RestrictionManager getRestrictionManager() {
      return restrictionManager;
   }

   // ---- directory of users and groups (the host loads it) ----

   /**
    * Adds or replaces a user of its client.
    */
   public synchronized void addUser( User user ) {
      usersOf( user.getClientId() ).put( user.getId(), user );
   }

   /**
    * Removes the user from the directory of its client.
    */
   public synchronized void removeUser( User user ) {
      usersOf( user.getClientId() ).remove( user.getId() );
   }

   /**
    * Adds or replaces a group of its client.
    */
   public synchronized void addGroup( Group group ) {
      groupsOf( group.getClientId() ).put( group.getId(), group );
   }

   public synchronized void update( User user ) throws DatastoreException {
      addUser( user );
   }

   public synchronized void update( Group group ) throws DatastoreException {
      addGroup( group );
   }

   private Map<Integer, User> usersOf( String clientId ) {
      Map<Integer, User> map = users.get( clientId );
      if( map == null ) {
         map = new LinkedHashMap<Integer, User>();
         users.put( clientId, map );
      }
      return map;
   }

   private Map<Integer, Group> groupsOf( String clientId ) {
      Map<Integer, Group> map = groups.get( clientId );
      if( map == null ) {
         map = new LinkedHashMap<Integer, Group>();
         groups.put( clientId, map );
      }
      return map;
   }

   public synchronized User getUserById( String clientId, Integer id ) {
      return usersOf( clientId ).get( id );
   }

   public synchronized User getUserByName( String clientId, String name ) {
      for( User user : usersOf( clientId ).values() ) {
         if( user.getName().equals( name ) ) {
            return user;
         }
      }
      return null;
   }

   /**
    * The active user whose login (name) is the given one; null if there is none.
    */
   public synchronized User findUserByLogin( String login, String clientId, boolean caseSensitive ) {
      for( User user : usersOf( clientId ).values() ) {
         boolean match = caseSensitive ? user.getName().equals( login ) : user.getName().equalsIgnoreCase( login );
         if( match && user.isActive() ) {
            return user;
         }
      }
      return null;
   }

   public synchronized Iterator<User> getUsers( String clientId ) {
      return new ArrayList<User>( usersOf( clientId ).values() ).iterator();
   }

   /**
    * The users in the group, with those of its member groups (and theirs) when deep.
    */
   public synchronized Collection<User> getUsers( Group group, boolean deep ) {
      Set<User> result = new LinkedHashSet<User>();
      Collection<Group> all = new ArrayList<Group>();
      all.add( group );
      if( deep ) {
         all.addAll( getGroups( group, true ) );
      }
      for( Group g : all ) {
         for( Integer id : g.getUsers() ) {
            User user = getUserById( group.getClientId(), id );
            if( user != null ) {
               result.add( user );
            }
         }
      }
      return result;
   }

   public synchronized boolean hasUser( Group group, User user, boolean deep ) {
      return user != null && getUsers( group, deep ).contains( user );
   }

   public synchronized Group getGroupById( String clientId, Integer id ) {
      return groupsOf( clientId ).get( id );
   }

   public synchronized Group getGroupByName( String clientId, String name ) {
      for( Group group : groupsOf( clientId ).values() ) {
         if( group.getName().equals( name ) ) {
            return group;
         }
      }
      return null;
   }

   public synchronized Iterator<Group> getGroups( String clientId ) {
      return new ArrayList<Group>( groupsOf( clientId ).values() ).iterator();
   }

   /**
    * The member groups of the group, with theirs when deep.
    */
   public synchronized Collection<Group> getGroups( Group group, boolean deep ) {
      Set<Group> result = new LinkedHashSet<Group>();
      collectGroups( group, deep, result );
      return result;
   }

   private void collectGroups( Group group, boolean deep, Set<Group> result ) {
      for( Integer id : group.getGroups() ) {
         Group member = getGroupById( group.getClientId(), id );
         if( member != null && result.add( member ) && deep ) {
            collectGroups( member, true, result );
         }
      }
   }

   /**
    * The groups the user is in, directly or through member groups.
    */
   public synchronized Set<Group> getGroupsOfUser( User user ) {
      Set<Group> result = new LinkedHashSet<Group>();
      for( Group group : groupsOf( user.getClientId() ).values() ) {
         if( getUsers( group, true ).contains( user ) ) {
            result.add( group );
         }
      }
      return result;
   }

   /**
    * Marks the user of that name (in)active; an inactive user cannot sign in.
    */
   public synchronized void setUserActive( String clientId, String userName, boolean active ) throws DatastoreException {
      User user = getUserByName( clientId, userName );
      if( user == null ) {
         throw new DatastoreException( "No user '" + userName + "'" );
      }
      user.setActive( active );
   }

   public void reload() {
      // the directory is held in memory: nothing to reload
   }

   // ---- feature permissions ----

   public Map<Integer, Byte> getAclGrants( String clientId, String keyPath ) {
      return getAclGrants( clientId, keyPath, false );
   }

   /**
    * The groups' levels on the key of the client (a live map, made when create is true).
    */
   public synchronized Map<Integer, Byte> getAclGrants( String clientId, String keyPath, boolean create ) {
      Map<String, Map<Integer, Byte>> keys = aclGrants.get( clientId );
      if( keys == null ) {
         keys = new HashMap<String, Map<Integer, Byte>>();
         aclGrants.put( clientId, keys );
      }
      Map<Integer, Byte> grants = keys.get( keyPath );
      if( grants == null && create ) {
         grants = java.util.Collections.synchronizedMap( new LinkedHashMap<Integer, Byte>() );
         keys.put( keyPath, grants );
      }
      return grants;
   }

   /**
    * The old style actions of the client with their grants (a live map).
    */
   public synchronized Map<String, Map<Integer, Byte>> getActionGrants( String clientId ) {
      Map<String, Map<Integer, Byte>> actions = actionGrants.get( clientId );
      if( actions == null ) {
         actions = new LinkedHashMap<String, Map<Integer, Byte>>();
         actionGrants.put( clientId, actions );
      }
      return actions;
   }

   // ---- rules and document rights ----

   /**
    * The individual rights of the document; created (owned by the user of its application, full
    * access for the owner, writing for its relatives and friends, none for anybody else) when it
    * has none and create is true, else null.
    */
   public static IndividualAccessRights getRights( Document document, boolean create ) {
      return getInstance().rights( document, create );
   }

   /**
    * Gives the document these individual rights.
    */
   public static void setRights( Document document, IndividualAccessRights rights ) {
      AccessManager manager = getInstance();
      synchronized( manager ) {
         String key = linkKey( document );
         if( key == null ) {
            manager.newRights.put( document, rights );
         }
         else {
            manager.storedRights.put( key, rights );
         }
      }
   }

   /**
    * Forgets the individual rights of all documents (the host does so when it opens a datastore).
    */
   public synchronized void clearRights() {
      storedRights.clear();
      newRights.clear();
   }

   private synchronized IndividualAccessRights rights( Document document, boolean create ) {
      String key = linkKey( document );
      IndividualAccessRights rights = key == null ? newRights.get( document ) : storedRights.get( key );
      if( rights == null && key != null ) {
         rights = newRights.remove( document );
         if( rights != null ) {
            storedRights.put( key, rights );
         }
      }
      if( rights == null && create ) {
         rights = new IndividualAccessRights();
         rights.setRelativesAccess( WRITE );
         rights.setFriendsAccess( WRITE );
         // owned by the user of the application that makes them
         User creator = document.getApplication() == null ? null : document.getApplication().getUser();
         if( creator != null ) {
            rights.setOwner( creator.getId() );
         }
         if( key == null ) {
            newRights.put( document, rights );
         }
         else {
            storedRights.put( key, rights );
         }
      }
      return rights;
   }

   private static String linkKey( Document document ) {
      if( document.getKeyValue() == null || document.getKeyValue().isNull() ) {
         return null;
      }
      return document.createDocumentLink().toString();
   }

   public void setOwner( Document document, User owner ) {
      getRights( document, true ).setOwner( owner.getId() );
   }

   /**
    * The owner of the document; null if it has none.
    */
   public User getOwner( Document document ) {
      IndividualAccessRights rights = getRights( document, false );
      if( rights == null || rights.getOwner() == null ) {
         return null;
      }
      return getUserById( document.getClientId(), rights.getOwner() );
   }

   /**
    * The level named by the code ("None", "See", "Read", "Write", "Delete" or the digit), 0 if
    * unknown.
    */
   public static byte getAccessCode( String code ) {
      for( byte i = 0; i < CODES.length; i++ ) {
         if( CODES[i].equalsIgnoreCase( code ) || String.valueOf( i ).equals( code ) ) {
            return i;
         }
      }
      return NONE;
   }

   public byte getAccess( Document document ) {
      return getAccess( document, AccessContext.STANDARD, null );
   }

   /**
    * The access the given user (else the user of the document's application) has to the document:
    * the highest level its individual rights and the user's rules grant (full without individual
    * rights, and always for an administrator), cut down by the restrictions that apply in the
    * context. Without a user there is no access control.
    */
   public byte getAccess( Document document, AccessContext context, User user ) {
      return restrictionManager.restrict( document, context == null ? AccessContext.STANDARD : context, getGrantedAccess( document, user ) );
   }

   /**
    * The access the rights and rules grant the user (else the user of the document's application),
    * before restrictions cut it down: what a save of the document checks.
    */
   public byte getGrantedAccess( Document document, User user ) {
      Application application = document.getApplication();
      if( user == null && application != null ) {
         user = application.getUser();
      }
      byte access;
      if( user == null || isAdministrator( user ) ) {
         access = DELETE;
      }
      else {
         // A document without individual rights is open to every user; one with rights gives
         // each user what the rights and the user's rules grant.
         IndividualAccessRights rights = getRights( document, false );
         access = rights == null ? DELETE : rightsAccess( rights, user );
         List<AccessRule> list = application != null && user.equals( application.getUser() ) ? rulesOf( application ) : Collections.<AccessRule>emptyList();
         for( AccessRule rule : list ) {
            access = (byte) Math.max( access, rule.evaluate( document ) );
         }
      }
      return access;
   }

   /**
    * The rules of the user's application, built at its first access check from the installation's
    * access configuration: each AccessRule document of the Config datastore names the rule's Class,
    * its Access level and the user Groups it applies to; a rule applies to the user when he is in one
    * of them. A rule is created with its constructor (Application, byte), (byte) or (Application);
    * one that cannot be created for the user (e.g. he has no employee document) is left out.
    */
   private List<AccessRule> rulesOf( Application application ) {
      synchronized( this ) {
         List<AccessRule> built = rules.get( application );
         if( built != null ) {
            return new ArrayList<AccessRule>( built );
         }
         // checks made while the rules are built (the rules load documents) go without them
         rules.put( application, Collections.<AccessRule>emptyList() );
      }
      User user = application.getUser();
      Set<String> groupNames = new java.util.HashSet<String>();
      for( Group group : getGroupsOfUser( user ) ) {
         groupNames.add( group.getName() );
      }
      List<AccessRule> built = new ArrayList<AccessRule>();
      com.cyteto.v20.application.components.ConfigDatastore config =
         application.getComponentOfType( com.cyteto.v20.application.components.ConfigDatastore.class );
      com.cyteto.v20.document.CollectionDocument documents =
         config == null ? null : config.query( com.cyteto.v20.datastore.Query.create( false, "AccessRule" ) );
      for( int i = 0; documents != null && i < documents.getDocumentCount(); i++ ) {
         Document document = documents.getDocument( i );
         boolean applies = false;
         com.cyteto.v20.document.ValueList ruleGroups = document.collectionValue( "Groups" );
         for( int g = 0; ruleGroups != null && g < ruleGroups.size(); g++ ) {
            applies |= groupNames.contains( ruleGroups.get( g ).stringValue() );
         }
         if( applies ) {
            try {
               built.add( createRule( Class.forName( document.stringValue( "Class" ) ), application, getAccessCode( document.stringValue( "Access" ) ) ) );
            } catch( Exception ex ) {
               application.log( ex, "Access rule " + document.getKeyValue().stringValue() + " not created for " + user.getName() );
            }
         }
      }
      synchronized( this ) {
         rules.put( application, built );
      }
      return built;
   }

   private static AccessRule createRule( Class<?> type, Application application, byte access ) throws Exception {
      try {
         return (AccessRule) type.getConstructor( Application.class, byte.class ).newInstance( application, access );
      } catch( NoSuchMethodException ex ) {
         try {
            return (AccessRule) type.getConstructor( byte.class ).newInstance( access );
         } catch( NoSuchMethodException ex2 ) {
            return (AccessRule) type.getConstructor( Application.class ).newInstance( application );
         }
      }
   }

   /** Whether the user holds the administrators' role. */
   private boolean isAdministrator( User user ) {
      for( Group group : getGroupsOfUser( user ) ) {
         if( group.isRole() && ADMINISTRATORS.equals( group.getName() ) ) {
            return true;
         }
      }
      return false;
   }

   private byte rightsAccess( IndividualAccessRights rights, User user ) {
      byte access = rights.getOthersAccess();
      if( user.getId().equals( rights.getOwner() ) ) {
         access = (byte) Math.max( access, rights.getOwnerAccess() );
      }
      if( inGroup( user, rights.getRelatives() ) ) {
         access = (byte) Math.max( access, rights.getRelativesAccess() );
      }
      if( inGroup( user, rights.getFriends() ) ) {
         access = (byte) Math.max( access, rights.getFriendsAccess() );
      }
      return access;
   }

   private boolean inGroup( User user, Integer groupId ) {
      Group group = groupId == null ? null : getGroupById( user.getClientId(), groupId );
      return group != null && hasUser( group, user, true );
   }

   public synchronized boolean mayCreate( User user, String datastoreName, String documentType ) {
      Set<Integer> allowed = creators.get( datastoreName + "/" + documentType );
      if( allowed == null ) {
         return true;
      }
      for( Group group : getGroupsOfUser( user ) ) {
         if( allowed.contains( group.getId() ) ) {
            return true;
         }
      }
      return false;
   }

   public boolean hasAtLeast( Document document, byte access ) {
      return getAccess( document ) >= access;
   }

}
