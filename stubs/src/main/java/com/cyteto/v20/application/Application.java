// Stand-in for the platform's application (host program not in this repository): holds the
// components of one client and creates them by constructor injection from the registered classes.
package com.cyteto.v20.application;

import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.DateTime;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.picocontainer.Startable;

public class Application implements com.cyteto.v20.locale.Translator {

   /** The language the host's own texts are written in (ISO code). */
   public static final String DEFAULT_LANGUAGE = "de";

   private static final Logger logger = Logger.getLogger( "bsm.application" );

   private final String clientId;

   /** Created components in creation order. */
   private final List<Object> components = new ArrayList<Object>();

   /** Registered classes whose creation failed, with the reason. */
   private final Map<Class<?>, Throwable> failures = new LinkedHashMap<Class<?>, Throwable>();

   private final Set<Class<?>> creating = new HashSet<Class<?>>();

   private final Map<String, Object> data = new LinkedHashMap<String, Object>();

   public Application() {
      this( "0" );
   }

   private final List<Datastore> datastores = new ArrayList<Datastore>();

   protected Application( String clientId ) {
      this.clientId = clientId;
   }

   /**
    * Adds a component created elsewhere (e.g. by the host) to those this application hands out.
    */
   public synchronized void addComponent( Object component ) {
      components.add( component );
   }

   public String getClientId() {
      return clientId;
   }

   /**
    * Adds a datastore of this application; the first added can be the default one (see getDefaultDatastore).
    */
   public synchronized void addDatastore( Datastore datastore ) {
      datastores.add( datastore );
   }

   /**
    * A JavaScript interpreter for the application's scripts.
    */
   public com.cyteto.v20.scripting.Interpreter getInterpreter() {
      return new com.cyteto.v20.scripting.javascript.JavaScriptInterpreter();
   }

   /**
    * The queries stored under a name for this application.
    */
   public com.cyteto.v20.datastore.QueryManager getQueryManager() {
      return new com.cyteto.v20.datastore.QueryManager( this );
   }

   /**
    * The datastore the current user works in: the default datastore.
    */
   public Datastore getCurrentDatastore() {
      return getDefaultDatastore();
   }

   /** The name of the current datastore ("Default" without one). */
   public String getCurrentDatastoreName() {
      Datastore datastore = getCurrentDatastore();
      return datastore == null ? "Default" : datastore.getName();
   }

   /**
    * Tells the user the message; the stand-in host has no screen and logs it.
    */
   public void showMessage( String message ) {
      log( "message to the user: " + message );
   }

   public void showMessage( com.cyteto.v20.locale.LocalizedString message ) {
      showMessage( message.toString() );
   }

   public SystemConfig getSystemConfig() {
      return SystemConfig.getInstance();
   }

   /** Shows the message as a passing note (the stand-in host logs it like a message). */
   public void bubble( String message ) {
      showMessage( message );
   }

   public void bubble( com.cyteto.v20.ajax.Severity severity, com.cyteto.v20.locale.LocalizedString message ) {
      showMessage( severity + ": " + message.toString( this ) );
   }

   public void bubble( com.cyteto.v20.locale.LocalizedString message ) {
      showMessage( message.toString( this ) );
   }

   /**
    * The reply the client gets to the action being handled (e.g. to submit and reload); the last
    * one set wins.
    */
   public void setActionReply( com.cyteto.v20.ajax.ActionReply actionReply ) {
      this.actionReply = actionReply;
   }

   private com.cyteto.v20.ajax.ActionReply actionReply;

   /**
    * Replies to the action being handled with the message, the page staying as it is.
    */
   public void ajaxReply( com.cyteto.v20.locale.LocalizedString message ) {
      ajaxReply( com.cyteto.v20.ajax.ReloadInfo.NoReload, message, com.cyteto.v20.ajax.Severity.Info );
   }

   /**
    * Replies to the action being handled with the message of that severity and the reload.
    */
   public void ajaxReply( com.cyteto.v20.ajax.ReloadInfo reloadInfo, com.cyteto.v20.locale.LocalizedString message,
         com.cyteto.v20.ajax.Severity severity ) {
      setActionReply( new com.cyteto.v20.ajax.ActionReply( reloadInfo, message.toString( this ), severity ) );
   }

   public DocumentTemplate getTemplate( Datastore datastore, String type ) {
      return getTemplate( datastore == null ? "Default" : datastore.getName(), type );
   }

   /**
    * The first datastore added here when the parent has none or one of the same name (this one
    * stands for it), else the parent's default datastore.
    */
   public synchronized Datastore getDefaultDatastore() {
      Datastore inherited = getParent() == null ? null : getParent().getDefaultDatastore();
      if( !datastores.isEmpty() && ( inherited == null || datastores.get( 0 ).getName().equals( inherited.getName() ) ) ) {
         return datastores.get( 0 );
      }
      return inherited;
   }

   /**
    * The datastore of that name here, else the parent's; null if there is none.
    */
   public synchronized Datastore getDatastore( String name ) {
      for( Datastore datastore : datastores ) {
         if( datastore.getName().equals( name ) ) {
            return datastore;
         }
      }
      return getParent() == null ? null : getParent().getDatastore( name );
   }

   /**
    * The stored document the link points at.
    *
    * @throws DataNotFoundException when nothing is stored under the link (or it is empty or null)
    */
   public Document getDocument( DocumentLink link ) throws AccessException, DataNotFoundException {
      Datastore datastore = link == null || link.getDatastoreName() == null ? null : getDatastore( link.getDatastoreName() );
      if( datastore == null ) {
         datastore = getDefaultDatastore();
      }
      if( datastore == null ) {
         throw new DataNotFoundException( "No datastore for " + link );
      }
      Document document;
      try {
         document = datastore.getDocument( link );
      }
      catch( DataNotFoundException ex ) {
         throw ex;
      }
      catch( DatastoreException ex ) {
         throw new DataNotFoundException( ex.getMessage() );
      }
      // the document read belongs to the application that reads it (its user's rules check it)
      document.setApplication( this );
      // With access control (the link's default) the user must be allowed to read the document.
      if( link.getAccessControl() && getUser() != null
         && getAccessManager().getAccess( document, AccessContext.STANDARD, getUser() ) < AccessManager.READ ) {
         throw new AccessException( document );
      }
      return document;
   }

   public Document getDocument( DocumentLink link, boolean accessControl ) throws AccessException, DataNotFoundException {
      DocumentLink checked = new DocumentLink( link );
      checked.setAccessControl( accessControl );
      return getDocument( checked );
   }

   /**
    * The stored document of the client the link points at (the clients share this store).
    */
   public Document getDocument( String clientId, DocumentLink link, boolean accessControl ) throws AccessException, DataNotFoundException {
      return getDocument( link, accessControl );
   }

   /**
    * The stored document of the client the link points at (the clients share this store).
    */
   public Document load( String clientId, DocumentLink link ) throws DataNotFoundException {
      return load( link );
   }

   /**
    * Drops what the application keeps for its current work: the data put by the code and the
    * transaction of the calling thread.
    */
   public void cleanup() {
      synchronized( data ) {
         data.clear();
      }
      transactions.remove();
   }

   public Document load( DocumentLink link ) throws DataNotFoundException {
      try {
         return getDocument( link );
      }
      catch( AccessException ex ) {
         throw new DataNotFoundException( ex.getMessage() );
      }
   }

   /**
    * All documents the query finds, as performQuery.
    */
   public CollectionDocument loadAll( Query query ) {
      return performQuery( query );
   }

   /**
    * The documents the query finds in its datastore (the default one unless it names another).
    */
   public CollectionDocument performQuery( Query query ) {
      if( query.getSource() != null ) {
         return query.getSource().filterDocuments( query );
      }

      if( query.getDocuments() != null ) {
         return query.getDocuments().filterDocuments( query );
      }
      Datastore datastore = query.getDatastoreName() == null ? null : getDatastore( query.getDatastoreName() );
      CollectionDocument found = ( datastore == null ? getDefaultDatastore() : datastore ).query( query );
      // the documents found belong to the application that queries them (as those getDocument reads)
      for( int i = 0; i < found.getDocumentCount(); i++ ) {
         found.getDocument( i ).setApplication( this );
      }
      return found;
   }

   /** The documents the finder finds (a query: as perform( Query )). */
   public CollectionDocument perform( com.cyteto.v20.datastore.DocumentFinder finder ) {
      return perform( (Query) finder );
   }

   public CollectionDocument perform( Query query ) {
      return performQuery( query );
   }

   /**
    * The documents the query finds in the named datastore.
    */
   public CollectionDocument perform( Query query, String datastoreName ) {
      query.setDatastore( datastoreName );
      return performQuery( query );
   }

   /**
    * A new, unsaved document of the type in the default datastore.
    */
   public Document create( String type ) {
      return createIn( null, type );
   }

   /** A new, unsaved document of the type in the datastore (null: the default one), made in it before AfterCreate. */
   private Document createIn( Datastore datastore, String type ) {
      // with its type's template (the datastore's, else the default one's) the document holds the template's fields and their presets
      DocumentTemplate template = datastore == null ? null : getTemplate( datastore, type );
      if( template == null ) {
         template = getTemplate( type );
      }
      Document document = template != null ? template.createNew( this, null ) : new DocumentImpl( this );
      document.setType( type );
      if( datastore != null ) {
         document.setDatastore( datastore );
      }
      try {
         com.cyteto.v20.action.listener.TemplateListeners.raise( document, "AfterCreate" );
      } catch( Exception ex ) {
         throw new IllegalStateException( "AfterCreate of " + type + " failed", ex );
      }
      return document;
   }

   /**
    * A new, unsaved document of the type in the named datastore.
    */
   public Document create( String datastoreName, String type ) {
      return createIn( getDatastore( datastoreName ), type );
   }

   public Document createDocument( String type ) {
      return create( type );
   }

   /**
    * A new, unsaved document of the type in the given datastore.
    */
   /** A new, unsaved document of the type in the named datastore. */
   public Document createDocument( String datastoreName, String type ) {
      return create( datastoreName, type );
   }

   public Document createDocument( Datastore datastore, String type ) {
      return createIn( datastore, type );
   }

   /** As createDocument( datastore, type ). */
   public Document create( Datastore datastore, String type ) {
      return createDocument( datastore, type );
   }

   public CollectionDocument perform( Query query, Datastore datastore ) {
      return ( datastore == null ? getDefaultDatastore() : datastore ).query( query );
   }

   private CollectionManager collectionManager;

   /**
    * The application's value lists.
    */
   public synchronized CollectionManager getCollectionManager() {
      if( collectionManager == null ) {
         collectionManager = new CollectionManager( getClientId() );
      }
      return collectionManager;
   }

   /**
    * The caption of the key in the category; without translations, the key itself.
    */
   public String getCaption( String key ) {
      return getCaption( null, key );
   }

   public String getCaption( String category, String key ) {
      return key;
   }

   /**
    * The caption with $0 replaced by the argument.
    */
   public String getCaption( String category, String key, String argument ) {
      return getCaption( category, key ).replace( "$0", argument == null ? "" : argument );
   }

   /**
    * The caption with $0 and $1 replaced by the arguments.
    */
   public String getCaption( String category, String key, String argument0, String argument1 ) {
      return getCaption( category, key, argument0 ).replace( "$1", argument1 == null ? "" : argument1 );
   }

   /**
    * A new, empty view of this application with the title, to show messages (showLog) in.
    */
   public com.cyteto.v20.gui.View createMessageView( String title ) {
      com.cyteto.v20.gui.View view = new com.cyteto.v20.gui.View( this );
      view.setCaption( title );
      return view;
   }

   /**
    * The shown name of the field.
    */
   public String name( String field ) {
      return getCaption( "Field", field );
   }

   /**
    * The values scripts and templates of the application may use by name (none here).
    */
   public java.util.Map<String, Value> getApplicationValues() {
      return new java.util.HashMap<String, Value>();
   }

   /**
    * The shown name of the linked document (with its type in front when asked for), or the link's
    * key when the document cannot be read.
    */
   public String getCaption( DocumentLink link ) {
      return getCaption( link, false );
   }

   public String getCaption( DocumentLink link, boolean withType ) {
      if( link == null || link.isNull() ) {
         return "";
      }
      try {
         return getDocument( link ).getDisplayName( withType );
      }
      catch( AccessException ex ) {
         return link.getKey().toString();
      }
      catch( DataNotFoundException ex ) {
         return link.getKey().toString();
      }
   }

   /**
    * The shown name of the linked document of the client.
    */
   public String getCaption( String clientId, DocumentLink link, boolean withType ) {
      return getCaption( link, withType );
   }

   /**
    * A setting of the installation: the Java system property bsm.NAME, or null.
    */
   public Value getSystemProperty( String name ) {
      String value = System.getProperty( "bsm." + name );
      if( value == null && ( "ListHeader".equals( name ) || "Shaded1".equals( name ) || "Shaded2".equals( name ) ) ) {
         // the list colors are settings of the GUI theme where the installation sets none
         com.cyteto.v20.gui.VisualConfig visual = com.cyteto.v20.gui.VisualConfig.getInstance( this );
         return new Value( ( "ListHeader".equals( name ) ? visual.getListHeaderColor()
            : "Shaded1".equals( name ) ? visual.getShaded1Color() : visual.getShaded2Color() ).getRGB() & 0xffffff );
      }
      return value == null ? null : new Value( value );
   }

   /** The path resolved against the application path. */
   public String fullname( String path ) {
      return Fullname.fullname( path );
   }

   private final Map<Long, java.io.File> registeredFiles = new java.util.concurrent.ConcurrentHashMap<>();
   private final java.util.concurrent.atomic.AtomicLong lastFileId = new java.util.concurrent.atomic.AtomicLong();

   /** Offers the file for download by the file servlet; the returned id names it in the URL. */
   public long registerFile( java.io.File file ) {
      long id = lastFileId.incrementAndGet();
      registeredFiles.put( id, file );
      return id;
   }

   /** The file registered under the id; null if there is none (any more). */
   public java.io.File getRegisteredFile( long id ) {
      return registeredFiles.get( id );
   }

   /** Offers the file registered under the id no longer. */
   public void unregisterFile( long id ) {
      registeredFiles.remove( id );
   }

   /**
    * The local directory (below the application path) and the download path (alias) for files
    * offered for download; with create the local directory is made.
    */
   public String[] getDownloadableDirectories( String localDirectory, String alias, boolean create ) {
      String local = fullname( localDirectory );
      if( create ) {
         new java.io.File( local ).mkdirs();
      }
      return new String[] { local, alias };
   }

   public boolean hasSystemProperty( String name ) {
      return getSystemProperty( name ) != null;
   }

   /**
    * The application's clock.
    */
   public LocalTime getLocalTime() {
      return new com.cyteto.v20.application.impl.SimpleLocalTime();
   }

   /**
    * The current time.
    */
   public DateTime now() {
      return getLocalTime().now();
   }

   /**
    * The order by the descriptive fields of the documents' types.
    */
   public com.cyteto.v20.document.DescriptiveSorting getDescriptiveSorting() {
      return new com.cyteto.v20.document.DescriptiveSorting( this );
   }

   public DocumentTemplate getTemplate( String type ) {
      Datastore datastore = getDefaultDatastore();
      return getTemplate( datastore == null ? "Default" : datastore.getName(), type );
   }

   public DocumentTemplate getTemplate( String datastoreName, String type ) {
      return Templates.getTemplate( this, datastoreName, type );
   }

   public boolean hasTemplate( String type ) {
      return getTemplate( type ) != null;
   }

   public boolean hasTemplate( String datastoreName, String type ) {
      return getTemplate( datastoreName, type ) != null;
   }

   /** Classes registered while the application runs. */
   private final List<Class<?>> addedClasses = new ArrayList<Class<?>>();

   /**
    * Adds a class this application creates a component of when one of its type is asked for.
    */
   public synchronized void registerComponentClass( Class<?> type ) {
      if( !addedClasses.contains( type ) ) {
         addedClasses.add( type );
      }
   }

   /**
    * The component classes this application creates itself (none unless a subclass registers).
    */
   protected Collection<Class<? extends Component>> getRegisteredClasses() {
      return Collections.emptyList();
   }

   /**
    * Where a type is looked up that this application neither holds nor registers (null: nowhere).
    */
   protected Application getParent() {
      return null;
   }

   /**
    * The component of the given type (class or interface): one already created here, else one
    * created now from a registered class of that type, else the parent's; null if there is none.
    */
   @SuppressWarnings( "unchecked" )
   public synchronized <T> T getComponentOfType( Class<T> type ) {
      Object component = findCreated( type );
      if( component == null ) {
         List<Class<?>> classes = new ArrayList<Class<?>>( getRegisteredClasses() );
         classes.addAll( addedClasses );
         for( Class<?> registered : classes ) {
            if( type.isAssignableFrom( registered ) && !failures.containsKey( registered ) ) {
               component = create( registered );
               if( component != null ) {
                  break;
               }
            }
         }
      }
      if( component == null && getUser() != null && type == com.cyteto.v20.workflow.ballot.BallotManager.class ) {
         // a signed-in user's application manages the ballots of its user, who acts in its action context
         component = com.cyteto.v20.workflow.ballot.BallotManager.getInstance( this );
      }
      if( component == null && getUser() != null && ( type == com.cyteto.v20.workflow.WorkflowStarting.class
            || type == com.cyteto.v20.workflow.base.SimpleWorkflowStarting.class ) ) {
         // a signed-in user's application starts workflows for its user
         component = new com.cyteto.v20.workflow.base.SimpleWorkflowStarting( this );
         components.add( component );
      }
      if( component == null && getUser() != null && type == RecurringMessages.class ) {
         // a signed-in session keeps the hints its user has seen
         component = new RecurringMessages();
         components.add( component );
      }
      if( component == null && getUser() != null && type == com.cyteto.v20.workflow.ActionContext.class ) {
         component = new com.cyteto.v20.workflow.osworkflow.BsmActionContext( this );
      }
      if( component == null && getParent() != null ) {
         component = getParent().getComponentOfType( type );
      }
      if( component == null && type == com.cyteto.v20.mail.BsmMailer.class ) {
         // the host's mail service serves every application
         component = com.cyteto.v20.mail.BsmMailer.getInstance();
      }
      if( component == null && type == com.cyteto.v20.locale.Captions.class ) {
         // the host's captions serve every application
         component = com.cyteto.v20.locale.Captions.getInstance();
      }
      if( component == null && type == com.cyteto.v20.document.format.ValueFormatContainer.class ) {
         // the host's registry of field looks serves every application
         component = com.cyteto.v20.document.format.ValueFormatContainer.getInstance();
      }
      if( component == null && type == com.cyteto.v20.userpref.UserPreferences.class ) {
         // the host keeps the settings of the application's user
         component = com.cyteto.v20.userpref.UserPreferences.getInstance( this );
      }
      if( component == null && type == DelegationManager.class ) {
         // the host's delegations, as injected into components, serve every application
         component = DelegationManager.getInstance();
      }
      if( component == null && type == com.cyteto.v20.gui.velocity.engine.TemplateManager.class ) {
         // the host's reader of the GUI templates serves the application from its first use
         component = new com.cyteto.v20.gui.velocity.engine.TemplateManager();
         addComponent( component );
      }
      if( component == null && type == com.cyteto.v20.workflow.WorkflowContainer.class ) {
         // the host's workflows and ballots serve every application
         component = com.cyteto.v20.workflow.WorkflowContainer.getInstance();
      }
      return (T) component;
   }

   /**
    * Creates every registered class that no created component stands for yet.
    */
   protected synchronized void createAllComponents() {
      for( Class<? extends Component> registered : getRegisteredClasses() ) {
         if( findCreated( registered ) == null && !failures.containsKey( registered ) ) {
            create( registered );
         }
      }
   }

   /**
    * The components created so far, in creation order.
    */
   public synchronized List<Object> getComponents() {
      return Collections.unmodifiableList( new ArrayList<Object>( components ) );
   }

   /**
    * The registered classes that could not be created, with the cause.
    */
   public synchronized Map<Class<?>, Throwable> getComponentFailures() {
      return Collections.unmodifiableMap( new LinkedHashMap<Class<?>, Throwable>( failures ) );
   }

   private Object findCreated( Class<?> type ) {
      for( Object component : components ) {
         if( type.isInstance( component ) ) {
            return component;
         }
      }
      return null;
   }

   /**
    * Creates a component of the class by constructor injection and adds it to those handed out;
    * null (the cause kept in the failures) if it cannot be created.
    */
   protected synchronized Object createComponent( Class<?> type ) {
      return create( type );
   }

   private Object create( Class<?> type ) {
      if( !creating.add( type ) ) {
         failures.put( type, new IllegalStateException( "Cyclic dependency creating " + type.getName() ) );
         return null;
      }
      try {
         Constructor<?>[] constructors = type.getConstructors();
         // The constructor with the most parameters that can all be supplied is used.
         Arrays.sort( constructors, new Comparator<Constructor<?>>() {
            public int compare( Constructor<?> a, Constructor<?> b ) {
               return b.getParameterTypes().length - a.getParameterTypes().length;
            }
         } );
         String missing = "no public constructor";
         for( Constructor<?> constructor : constructors ) {
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            Object[] arguments = new Object[parameterTypes.length];
            boolean complete = true;
            for( int i = 0; i < parameterTypes.length && complete; i++ ) {
               arguments[i] = resolve( parameterTypes[i] );
               if( arguments[i] == null ) {
                  complete = false;
                  missing = parameterTypes[i].getName();
               }
            }
            if( complete ) {
               Object component = constructor.newInstance( arguments );
               components.add( component );
               if( component instanceof Startable ) {
                  ( (Startable) component ).start();
               }
               return component;
            }
         }
         failures.put( type, new IllegalStateException( "Unsatisfied dependency " + missing ) );
      } catch( InvocationTargetException ex ) {
         failures.put( type, ex.getCause() );
      } catch( Throwable ex ) {
         failures.put( type, ex );
      } finally {
         creating.remove( type );
      }
      logger.warn( "Component " + type.getName() + " not created: " + failures.get( type ),
         failures.get( type ) instanceof IllegalStateException ? null : failures.get( type ) );
      return null;
   }

   /**
    * A constructor argument: the application itself, a host service, or a component.
    */
   protected Object resolve( Class<?> type ) {
      if( type.isInstance( this ) ) {
         return this;
      }
      if( Server.getServer() != null && type.isInstance( Server.getServer() ) ) {
         return Server.getServer();
      }
      if( type == ServerCollectionManager.class ) {
         return ServerCollectionManager.getInstance();
      }
      if( type == AccessManager.class ) {
         return getAccessManager();
      }
      if( type == com.cyteto.v20.access.User.class ) {
         // the signed-in user of a user's application (null elsewhere)
         return getUser();
      }
      if( type == DelegationManager.class ) {
         return DelegationManager.getInstance();
      }
      if( type == com.cyteto.v20.datastore.event.DatastoreEventManager.class ) {
         return com.cyteto.v20.datastore.event.DatastoreEventManager.getInstance();
      }
      if( type == AccessControlList.class ) {
         return getAcl();
      }
      if( type == ActionManager.class ) {
         return getActionManager();
      }
      if( type == LocalTime.class ) {
         return getLocalTime();
      }
      if( type == com.cyteto.v20.datastore.CollectionManager.class ) {
         return getCollectionManager();
      }
      if( type == com.cyteto.v20.entity.RealmWorld.class ) {
         // one world for the realms of the server: kept by the root application
         Application root = this;
         while( root.getParent() != null ) {
            root = root.getParent();
         }
         synchronized( root ) {
            if( root.getData( com.cyteto.v20.entity.RealmWorld.class.getName() ) == null ) {
               root.putData( com.cyteto.v20.entity.RealmWorld.class.getName(), new com.cyteto.v20.entity.RealmWorld() );
            }
            return root.getData( com.cyteto.v20.entity.RealmWorld.class.getName() );
         }
      }
      if( type == com.cyteto.v20.intro.my.PluginRegistry.class ) {
         return com.cyteto.v20.intro.my.PluginRegistry.getInstance( this );
      }
      if( type == com.cyteto.v20.intro.access.IntroAccessManager.class ) {
         return com.cyteto.v20.intro.access.IntroAccessManager.getInstance( this );
      }
      if( type == com.cyteto.v20.userpref.UserPreferences.class ) {
         return com.cyteto.v20.userpref.UserPreferences.getInstance( this );
      }
      if( type.isPrimitive() || type == String.class ) {
         return null;
      }
      Object component = getComponentOfType( type );
      // The host's own components (platform classes) are created where first asked for.
      if( component == null && type.getName().startsWith( "com.cyteto.v20." ) && Component.class.isAssignableFrom( type )
         && !type.isInterface() && !java.lang.reflect.Modifier.isAbstract( type.getModifiers() ) ) {
         component = create( type );
      }
      return component;
   }

   /**
    * The Employee document of the user (its key is the user's name) in the default datastore;
    * null without a user, a datastore or such a document.
    */
   public Document getUserDocument() {
      if( getUser() == null || getDefaultDatastore() == null ) {
         return null;
      }
      try {
         return getDocument( new DocumentLink( getDefaultDatastore().getName(), "Employee", new Value( getUser().getName() ) ), false );
      } catch( Exception ex ) {
         return null;
      }
   }

   /**
    * A link to the user's Employee document (its key is the user's name); null without a user.
    */
   public DocumentLink getApplicationUser() {
      if( getUser() == null ) {
         return null;
      }
      Datastore datastore = getDefaultDatastore();
      return new DocumentLink( datastore == null ? "Default" : datastore.getName(), "Employee", new Value( getUser().getName() ) );
   }

   /**
    * The document of the view shown now; null without one.
    */
   public Document getCurrentDocument() {
      com.cyteto.v20.gui.View view = getCurrentView();
      return view == null ? null : view.getDocument();
   }

   /**
    * The icon of the document type in the datastore; null without such a type.
    */
   public String getIcon( String datastoreName, String type ) {
      DocumentTemplate template = getTemplate( datastoreName, type );
      return template == null ? null : template.getIcon();
   }

   /**
    * The installed module of that name (the server's); null if it is not installed. A signed-in
    * user's application works with a module of its own, of the same class and configuration, made
    * for it (with the components it asks for) at first use.
    */
   public SimpleModule getModule( String name ) {
      SimpleModule module = getParent() == null ? null : getParent().getModule( name );
      if( module == null || getUser() == null || module.getApplication() == this ) {
         return module;
      }
      synchronized( this ) {
         for( Object component : components ) {
            if( component.getClass() == module.getClass() ) {
               return (SimpleModule) component;
            }
         }
         for( Constructor<?> constructor : module.getClass().getConstructors() ) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if( parameters.length >= 2 && parameters[0].isInstance( this ) && parameters[1].isInstance( module.getConfig() ) ) {
               Object[] arguments = new Object[parameters.length];
               arguments[0] = this;
               arguments[1] = module.getConfig();
               for( int p = 2; p < parameters.length; p++ ) {
                  arguments[p] = resolve( parameters[p] );
               }
               try {
                  SimpleModule own = (SimpleModule) constructor.newInstance( arguments );
                  components.add( own );
                  return own;
               } catch( Exception ex ) {
                  logger.warn( "Module " + name + " not made for the user " + getUser().getName() + ": " + ex );
               }
            }
         }
      }
      return module;
   }

   public boolean hasModule( String name ) {
      return getModule( name ) != null;
   }

   /**
    * The user this application runs for; null for an application without one (no access control).
    */
   public User getUser() {
      return null;
   }

   /**
    * The shown name of the user (with the login when asked for); empty without a user.
    */
   public String getUserDisplayName( boolean withLogin ) {
      User user = getUser();
      if( user == null ) {
         return "";
      }
      String name = user.getDescription() == null || user.getDescription().length() == 0 ? user.getName() : user.getDescription();
      return withLogin && !name.equals( user.getName() ) ? name + " (" + user.getName() + ")" : name;
   }

   /**
    * Ends the session of the user: marks the user logged out.
    */
   public void logout() {
      if( getUser() != null ) {
         getUser().setIsLoggedIn( false );
      }
   }

   private com.cyteto.v20.datastore.QueryCache queryCache;

   /**
    * The results of the named queries of this application.
    */
   public synchronized com.cyteto.v20.datastore.QueryCache getQueryCache() {
      if( queryCache == null ) {
         queryCache = new com.cyteto.v20.datastore.QueryCache( this );
      }
      return queryCache;
   }

   public Integer getUserId() {
      return getUser() == null ? null : getUser().getId();
   }

   /**
    * Whether the access of a user is checked in this application.
    */
   public boolean accessControl() {
      return getUser() != null;
   }

   public AccessManager getAccessManager() {
      return AccessManager.getInstance();
   }

   private final ThreadLocal<com.cyteto.v20.datastore.Transaction> transactions =
      new ThreadLocal<com.cyteto.v20.datastore.Transaction>() {
         protected com.cyteto.v20.datastore.Transaction initialValue() {
            return new com.cyteto.v20.datastore.Transaction();
         }
      };

   /**
    * Starts a new transaction of the calling thread (the values kept by the last one are dropped).
    */
   public void startTransaction( String name ) {
      transactions.remove();
   }

   public void startTransaction() {
      startTransaction( null );
   }

   /**
    * Ends the transaction of the calling thread and drops its values.
    */
   public void endTransaction() {
      transactions.remove();
   }

   /**
    * The transaction of the calling thread: this host keeps one per thread and application.
    */
   public com.cyteto.v20.datastore.Transaction currentTransaction() {
      return transactions.get();
   }

   private final java.util.Set<String> deleting = java.util.Collections.synchronizedSet( new java.util.HashSet<String>() );

   /**
    * Whether the document is being deleted right now (its listeners run while it is).
    */
   public boolean isDeleting( com.cyteto.v20.document.Document document ) {
      return document != null && deleting.contains( document.createDocumentLink().toString() );
   }

   public void setDeleting( com.cyteto.v20.document.Document document, boolean on ) {
      if( on ) {
         deleting.add( document.createDocumentLink().toString() );
      } else {
         deleting.remove( document.createDocumentLink().toString() );
      }
   }

   /** Whether callers profile their work with markers (off unless set). */
   public boolean transactionProfiling;

   public com.cyteto.v20.profiler.Marker createMarker( String name ) {
      return new com.cyteto.v20.profiler.Marker( name );
   }

   private AccessControlList acl;
   private ActionManager actionManager;

   /**
    * The feature permissions of this application's user.
    */
   public synchronized AccessControlList getAcl() {
      if( acl == null ) {
         acl = new AccessControlList( this );
      }
      return acl;
   }

   public synchronized ActionManager getActionManager() {
      if( actionManager == null ) {
         actionManager = new ActionManager( this );
      }
      return actionManager;
   }

   /**
    * True if the feature is switched on: the setting bsm.feature.&lt;name&gt; (a system property here).
    */
   public boolean hasFeature( String name ) {
      return Boolean.getBoolean( "bsm.feature." + name );
   }

   private int debug = 0;

   /**
    * The debug level of the application (0: off).
    */
   public int debug() {
      return debug;
   }

   public void setDebug( int debug ) {
      this.debug = debug;
   }

   public boolean hasGui() {
      return false;
   }

   /**
    * True in the fourth generation GUI; this host has no GUI.
    */
   public boolean gui4() {
      return false;
   }

   private com.cyteto.v20.gui.Menu menu;

   /**
    * The application's older menu.
    */
   public synchronized com.cyteto.v20.gui.Menu getMenu() {
      if( menu == null ) {
         menu = new com.cyteto.v20.gui.Menu();
      }
      return menu;
   }

   public Object getData( String key ) {
      synchronized( data ) {
         return data.get( key );
      }
   }

   public void putData( String key, Object value ) {
      synchronized( data ) {
         data.put( key, value );
      }
   }

   public void removeData( String key ) {
      synchronized( data ) {
         data.remove( key );
      }
   }

   public void log( String message ) {
      logger.info( message );
   }

   public void log( Throwable ex ) {
      logger.error( ex.getMessage(), ex );
   }

   /** Logs the message with its level (the platform's log levels, a number). */
   public void log( int level, String message ) {
      logger.info( "[" + level + "] " + message );
   }

   public void log( Throwable ex, String message ) {
      logger.error( message, ex );
   }

   // ----- views (the stand-in host keeps the shown views; the renderer is not rebuilt here)

   private final List<com.cyteto.v20.gui.View> shownViews = new ArrayList<com.cyteto.v20.gui.View>();

   private com.cyteto.v20.gui.ViewManager viewManager;

   public synchronized com.cyteto.v20.gui.ViewManager getViewManager() {
      if( viewManager == null ) {
         viewManager = new com.cyteto.v20.gui.ViewManager( this );
      }
      return viewManager;
   }

   /** True if the user's browser runs scripts; the stand-in GUI has no browser. */
   public boolean isJavascriptEnabled() {
      return false;
   }

   /** True if the user works in the web GUI (gui5) of the host. */
   public boolean gui5() {
      return this instanceof com.cyteto.v20.gui.gui5.Gui5Application;
   }

   /** Shows the view: it becomes the current view, registered on its stored document (none: nothing changes). */
   public synchronized void show( com.cyteto.v20.gui.View view ) {
      if( view == null ) {
         return;
      }
      shownViews.remove( view );
      shownViews.add( view );
      Document document = view.getDocument();
      if( document != null && document.getKeyValue() != null && !document.getKeyValue().isNull() ) {
         getViewManager().registerViewForDocument( view, document.createDocumentLink() );
      }
   }

   public void showView( com.cyteto.v20.gui.View view ) {
      show( view );
   }

   /** Shows the view; modal views are shown the same way here. */
   public void showView( com.cyteto.v20.gui.View view, boolean modal ) {
      show( view );
   }

   /**
    * Opens a view on the document, bound to the view listener of its type, which then gets the view
    * event AfterViewCreation.
    *
    * @throws ApplicationException when the document cannot be shown
    */
   public void show( Document document ) throws ApplicationException {
      com.cyteto.v20.gui.View view = new com.cyteto.v20.gui.View( document );
      view.findActionListener();
      show( view );
      performViewAction( view, "AfterViewCreation" );
   }

   /**
    * Opens a view on the document.
    *
    * @throws ApplicationException when the document cannot be shown
    */
   public void showDocument( Document document ) throws ApplicationException {
      show( document );
   }

   /** Opens a view on the linked document; shows the error if it cannot be read. */
   public void show( DocumentLink link ) {
      try {
         show( getDocument( link ) );
      } catch( Exception ex ) {
         show( ex );
      }
   }

   /** Handles an error: this host logs it. */
   public void handle( Exception exception ) {
      log( exception );
   }

   /** Shows the error on the current view, logged. */
   public void show( Exception exception ) {
      log( exception );
      com.cyteto.v20.gui.View view = getCurrentView();
      if( view != null ) {
         view.show( exception );
      }
   }

   /** Shows the message on the current view as an error, the error logged. */
   public void show( Exception exception, String message ) {
      log( exception );
      com.cyteto.v20.gui.View view = getCurrentView();
      if( view != null ) {
         view.showError( message + ": " + exception.getMessage() );
      }
   }

   /** Closes the view: the one shown before it becomes current again. */
   public synchronized void close( com.cyteto.v20.gui.View view ) {
      shownViews.remove( view );
      Document document = view.getDocument();
      if( viewManager != null && document != null && document.getKeyValue() != null && !document.getKeyValue().isNull() ) {
         viewManager.unregisterViewForDocument( view, document.createDocumentLink() );
      }
   }

   /** Closes the view; the stand-in GUI asks nothing before, so force changes nothing. */
   public void close( com.cyteto.v20.gui.View view, boolean force ) {
      close( view );
   }

   /** The amount formatted as money of the application's locale. */
   public String formatInDefaultCurrency( double amount ) {
      return java.text.NumberFormat.getCurrencyInstance( getLocale() ).format( amount );
   }

   private ApplicationClient client;

   /** The client (tenant) the application works for, with its mail servers. */
   public synchronized ApplicationClient getClient() {
      if( client == null ) {
         client = new ApplicationClient( getClientId() );
      }
      return client;
   }

   /** Closes the shown views of the reference. */
   public synchronized void close( com.cyteto.v20.gui.gui5.Gui5Ref ref ) {
      for( com.cyteto.v20.gui.View view : getViews() ) {
         if( ref.equals( view.getRef() ) ) {
            close( view );
         }
      }
   }

   /** The shown views, the current one last. */
   public synchronized List<com.cyteto.v20.gui.View> getViews() {
      return new ArrayList<com.cyteto.v20.gui.View>( shownViews );
   }

   /** The shown views of the class (or a subclass of it). */
   public synchronized Collection<com.cyteto.v20.gui.View> getViewsImplementing( Class<? extends com.cyteto.v20.gui.View> viewClass ) {
      List<com.cyteto.v20.gui.View> views = new ArrayList<com.cyteto.v20.gui.View>();
      for( com.cyteto.v20.gui.View view : shownViews ) {
         if( viewClass.isInstance( view ) ) {
            views.add( view );
         }
      }
      return views;
   }

   /**
    * A view on the document, bound to the view listener of its type (not shown yet), with its tabs:
    * the all tab first, then the tabs the fields' "Tab" properties name; each field is laid out in a
    * row of its tab's table (the all tab's for a field without one). With the module Flyer installed
    * the tab Files (the document's files) comes last.
    */
   public com.cyteto.v20.gui.View createDocumentView( Document document ) throws ApplicationException {
      com.cyteto.v20.gui.View view = new com.cyteto.v20.gui.View( document );
      view.findActionListener();
      com.cyteto.v20.gui.tabs.AllTab all = new com.cyteto.v20.gui.tabs.AllTab( getCaption( "Tab", "All" ) );
      com.cyteto.v20.gui.tabs.Tabs tabs = new com.cyteto.v20.gui.tabs.Tabs( document, all, view, null );
      Map<String, Integer> rows = new LinkedHashMap<String, Integer>();
      for( int i = 0; i < document.size(); i++ ) {
         String field = document.getName( i );
         Value tab = document.getProperty( field, "Tab" );
         String table = tab == null || tab.isNull() ? all.getName() : tab.stringValue();
         Integer row = rows.get( table );
         if( row == null && !table.equals( all.getName() ) ) {
            tabs.addTab( table, getCaption( "Tab", table ) );
         }
         rows.put( table, row == null ? 1 : row + 1 );
         view.createViewComponent( com.cyteto.v20.gui.View.FIELD, field, 0, row == null ? 0 : row, 1, 1, table, table );
      }
      if( hasModule( "Flyer" ) ) {
         tabs.addTab( "Files", getCaption( "Tab", "Files" ) );
      }
      return view;
   }

   /**
    * Hands the command to the view listener of the document's type, with the document as source; a
    * command "actionEvent:EVENT" raises the event on the listeners of the document's type. An error
    * is shown.
    */
   public void performDocumentAction( Document document, String command ) {
      if( command.startsWith( "actionEvent:" ) ) {
         try {
            com.cyteto.v20.action.listener.TemplateListeners.raise( document, command.substring( "actionEvent:".length() ) );
         }
         catch( Exception ex ) {
            show( ex );
         }
         return;
      }
      com.cyteto.v20.gui.View view = new com.cyteto.v20.gui.View( document );
      view.findActionListener();
      if( view.getActionListener() != null ) {
         try {
            view.getActionListener().actionPerformed( new java.awt.event.ActionEvent( document, 0, command ) );
         }
         catch( Exception ex ) {
            show( ex );
         }
      }
   }

   /**
    * Runs the named action with the object that started it: "java:Class" creates the
    * GeneralAction of that class and performs it; "java:Class.method" (or "Class.method") calls the
    * static method with the script parameters (this application, the object as source). A failing
    * action is logged.
    */
   public void performAction( String action, Object source ) {
      String name = action.startsWith( "java:" ) ? action.substring( 5 ) : action;
      try {
         Class<?> type = null;
         try {
            type = Class.forName( name );
         }
         catch( ClassNotFoundException ex ) {
            int dot = name.lastIndexOf( '.' );
            if( dot < 0 ) {
               throw ex;
            }
            com.cyteto.v20.scripting.bsh.ContextParameters parameters = new com.cyteto.v20.scripting.bsh.ContextParameters( this );
            parameters.setSource( source );
            Class.forName( name.substring( 0, dot ) )
               .getMethod( name.substring( dot + 1 ), com.cyteto.v20.scripting.bsh.ContextParameters.class )
               .invoke( null, parameters );
            return;
         }
         GeneralAction general = (GeneralAction) type.getConstructor().newInstance();
         general.init( this );
         general.perform( source );
      }
      catch( java.lang.reflect.InvocationTargetException ex ) {
         log( ex.getCause(), "action " + action + " failed" );
      }
      catch( Exception ex ) {
         log( ex, "action " + action + " failed" );
      }
   }

   public void performAction( String action ) {
      performAction( action, null );
   }

   /**
    * Runs the action ("actionEvent:Command") on the view's action listener.
    */
   public void performViewAction( com.cyteto.v20.gui.View view, String action ) {
      String command = action.startsWith( "actionEvent:" ) ? action.substring( "actionEvent:".length() ) : action;
      if( view.getActionListener() == null ) {
         return;
      }
      try {
         view.getActionListener().actionPerformed( new java.awt.event.ActionEvent( view, java.awt.event.ActionEvent.ACTION_PERFORMED, command ) );
      } catch( Exception ex ) {
         log( ex );
      }
   }

   public java.util.Locale getLocale() {
      return new java.util.Locale( getLanguage() );
   }

   /** The working hours of one day of the user (this host keeps no per-user value: 8). */
   public double getUserHoursPerDay() {
      return 8;
   }

   /**
    * The language of the user's texts (ISO code).
    */
   /** The captions of the server. */
   public com.cyteto.v20.locale.Captions getCaptions() {
      return com.cyteto.v20.locale.Captions.getInstance();
   }

   public String getLanguage() {
      return language != null ? language : java.util.Locale.getDefault().getLanguage();
   }

   private String language;

   /** Sets the language of the user's texts (e.g. while a document is printed in another language). */
   public void setLanguage( String language ) {
      this.language = language;
   }

   /** Whether the application's menu has an entry of that name. */
   public boolean hasTopMenuEntry( String name ) {
      return getMenu().getRoot().find( name ) != null;
   }

   /** The clipboard of the application's user (of "default" without a user). */
   public Clipboard getPersonalClipboard() {
      return new Clipboard( this, getUser() == null ? "default" : getUser().getName() );
   }

   /**
    * Runs a script given as "javascript:File.js#function": the script file of the application
    * path's "scripts" directory, then its function, with the object bound under the name.
    */
   public void performScript( String script, String name, Object object ) throws Exception {
      if( !script.startsWith( "javascript:" ) ) {
         throw new IllegalArgumentException( "Unknown script language: " + script );
      }
      String spec = script.substring( "javascript:".length() );
      int hash = spec.indexOf( '#' );
      String file = hash < 0 ? spec : spec.substring( 0, hash );
      String code = new String( java.nio.file.Files.readAllBytes( ApplicationPath.getFile( "scripts/" + file ).toPath() ),
         java.nio.charset.StandardCharsets.UTF_8 );
      com.cyteto.v20.scripting.javascript.JavaScriptInterpreter interpreter =
         new com.cyteto.v20.scripting.javascript.JavaScriptInterpreter();
      interpreter.start();
      try {
         interpreter.exportObject( name, object );
         interpreter.run( file, code );
         if( hash >= 0 ) {
            interpreter.run( file, spec.substring( hash + 1 ) + "()" );
         }
      } finally {
         interpreter.stop();
      }
   }

   /** Shows the view as a dialog. */
   public void showDialog( com.cyteto.v20.gui.View dialog ) {
      show( dialog );
   }

   public synchronized com.cyteto.v20.gui.View getCurrentView() {
      return shownViews.isEmpty() ? null : shownViews.get( shownViews.size() - 1 );
   }

   /** Reports an error of the user's session (the stand-in host logs it). */
   public void error( String message ) {
      logger.error( message );
   }

   public void logError( String message ) {
      logger.error( message );
   }

   public void logWarn( String message ) {
      logger.warn( message );
   }

   public void logFatal( String message ) {
      logger.fatal( message );
   }

   public void logInfo( String message ) {
      logger.info( message );
   }

   public void logDebug( String message ) {
      logger.debug( message );
   }

   public void handleException( Throwable ex ) {
      log( ex );
   }

   /**
    * The host's key figure registry (null where no host runs).
    */
   public com.cyteto.v20.figures.FiguresManager getFiguresManager() {
      return getComponentOfType( com.cyteto.v20.figures.FiguresManager.class );
   }

   public com.cyteto.v20.condition.ConditionManager getConditionManager() {
      return getComponentOfType( com.cyteto.v20.condition.ConditionManager.class );
   }

   /**
    * Releases what this application holds.
    */
   public void close() {
   }

   /** The generation of the GUI the application is shown in (a web application has its own). */
   public GuiLevel getGuiLevel() {
      return GuiLevel.THREE;
   }

}
