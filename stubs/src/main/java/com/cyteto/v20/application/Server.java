// Stand-in for the platform's server (host program not in this repository): opens the H2
// datastore under the application path, loads the product's component repositories, creates
// every registered component and hands them out; runs the daemons when asked.
package com.cyteto.v20.application;

import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.components.ApplicationComponents;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.application.components.Component;

import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.SQLDatastore;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.timedaction.TimedActionManager;
import com.cyteto.v20.util.TimedActionPlugins;

import org.apache.log4j.Logger;
import org.picocontainer.Startable;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class Server extends Application {

   private static final Logger logger = Logger.getLogger( "bsm.server" );

   /** The product's repositories, named by this system property. */
   public static final String COMPONENTS_PROPERTY = "bsm.components";
   public static final String DEFAULT_COMPONENTS = "de.norvovex.projectile.ProjectileComponents";

   /**
    * The product's classes the host itself creates before the registered components (which may
    * ask for them): the directory service.
    */
   public static final String[] HOST_CREATED = {
      "de.norvovex.projectile.ProjectileDirectoryService" };

   /**
    * The plugins of the timed action manager, which the host creates after the registered
    * components (the plugins ask for them, e.g. the Projectile component, and its modules).
    */
   public static final String TIMED_ACTION_PLUGINS = "de.norvovex.timedAction.ProjectileTimedActionPlugins";

   /**
    * The platform services the host creates at start and the product's code looks up by type.
    */
   public static final Class<?>[] HOST_SERVICES = {
      com.cyteto.v20.workflow.ballot.BallotManager.class, com.cyteto.v20.workflow.eventlog.EventLog.class,
      com.cyteto.v20.importing.ProviderContainer.class, com.cyteto.v20.importing.ImportConfigContainer.class,
      com.cyteto.v20.importing.Importer.class, com.cyteto.v20.flyer.Flyer.class,
      com.cyteto.v20.figures.FiguresManager.class, com.cyteto.v20.report.ReportManager.class,
      com.cyteto.v20.report.selection.ReportSelectionPersister.class, com.cyteto.v20.consolidator.Manager.class,
      com.cyteto.v20.workflow.base.SimpleWorkflowStarting.class, com.cyteto.v20.workflow.base.SimpleWorkflowConfigRealm.class,
      SystemConfig.class, com.cyteto.v20.application.components.impl.ApplicationFactory.class,
      com.cyteto.v20.condition.ConditionManager.class, com.cyteto.v20.util.autonumber.AutoNumbers.class,
      com.cyteto.v20.datastore.idql.IdqlQueryManager.class, com.cyteto.v20.datastore.DatastoreFactory.class,
      com.cyteto.v20.cms.CMSManager.class, com.cyteto.v20.openoffice.pool.OOConnectionPool.class };

   /**
    * The product's daemons run when asked (setRunDaemons), with their schedules (cron
    * expressions), each changeable by the setting bsm.daemon.NAME (the simple class name).
    */
   public static final String[][] DAEMONS = {
      { "de.norvovex.projectile.CleanupDaemon", "0 0 2 * * ?" },
      { "de.norvovex.projectile.EscalationDaemon", "0 0/15 * * * ?" } };

   /** Read without the class lock: a daemon still running when the server stops (which waits for it) reads it. */
   private static volatile Server server;
   private static boolean runDaemons = false;

   private final List<Class<? extends Component>> serverClasses = new ArrayList<Class<? extends Component>>();
   private final List<Class<? extends Component>> applicationClasses = new ArrayList<Class<? extends Component>>();
   private final List<Class<? extends Component>> allClasses = new ArrayList<Class<? extends Component>>();

   private Connection connection;
   private boolean started = false;
   private final TimedActionManager timedActionManager = new TimedActionManager();
   private Scheduler scheduler;
   private final java.util.Map<String, SimpleModule> modules = new java.util.LinkedHashMap<String, SimpleModule>();
   /** The passwords of the settings' users, set when the password manager is created. */
   private final java.util.Map<com.cyteto.v20.access.User, String> passwords = new java.util.LinkedHashMap<com.cyteto.v20.access.User, String>();

   protected Server() {
      super( "0" );
   }

   public static Server getServer() {
      return server;
   }

   public static ServerCollectionManager getServerCollectionManager() {
      return ServerCollectionManager.getInstance();
   }

   public static synchronized void setRunDaemons( boolean run ) {
      runDaemons = run;
   }

   public static synchronized boolean isRunDaemons() {
      return runDaemons;
   }

   /**
    * Starts the server once; a second call while it runs does nothing. False if it fails.
    */
   public static synchronized boolean startServer() {
      if( server != null ) {
         return server.started;
      }
      server = new Server();
      try {
         server.start();
      } catch( Exception ex ) {
         logger.fatal( "Server start failed", ex );
         server.closeDatastore();
         return false;
      }
      return true;
   }

   public static synchronized boolean hasStarted() {
      return server != null && server.started;
   }

   /**
    * Stops the components and closes the datastore; the server object stays until setNull.
    */
   public static synchronized void shutdown( boolean exit ) {
      if( server != null ) {
         server.stop();
      }
      if( exit ) {
         System.exit( 0 );
      }
   }

   public static synchronized void setNull() {
      server = null;
      ServerCollectionManager.reset();
      // the document types of the server's installation go with it
      com.cyteto.v20.document.template.Templates.reset();
      com.cyteto.v20.datastore.event.DatastoreEventManager.getInstance().reset();
      // the delegation backend a component of this server handed in goes with the server
      com.cyteto.v20.access.delegation.DelegationManager.getInstance().setDelegationBackend( null );
   }

   private void start() throws Exception {
      openDatastore();
      loadComponents();
      PasswordManager passwordManager = (PasswordManager) createComponent( PasswordManager.class );
      for( java.util.Map.Entry<com.cyteto.v20.access.User, String> password : passwords.entrySet() ) {
         if( !passwordManager.setPassword( password.getKey(), password.getValue(), null ) ) {
            logger.warn( "Password of " + password.getKey().getName() + " breaks the password rules" );
         }
      }
      createComponent( com.cyteto.v20.multiclient.ClientManager.class );
      createComponent( com.cyteto.v20.archive.ArchiveManagerContainer.class );
      for( String name : HOST_CREATED ) {
         try {
            createComponent( Class.forName( name ) );
         } catch( ClassNotFoundException ex ) {
            logger.warn( "Not in the build: " + name );
         }
      }
      // the installed modules before the components, which look at them when they are created
      installModules();
      // The server components first, so that on the server a server component (e.g. the server's
      // Projectile) stands for an application component of the same type. Each registered server
      // class is a component of its own, also beside a registered subclass of it.
      for( Class<? extends Component> type : serverClasses ) {
         if( !hasComponentOfClass( type ) && !getComponentFailures().containsKey( type ) ) {
            createComponent( type );
         }
      }
      createAllComponents();
      createComponent( BsmMailer.class );
      addComponent( getAccessManager() );
      for( Class<?> type : HOST_SERVICES ) {
         if( getComponentOfType( type ) == null ) {
            createComponent( type );
         }
      }
      try {
         Object component = createComponent( Class.forName( TIMED_ACTION_PLUGINS ) );
         if( component instanceof TimedActionPlugins ) {
            timedActionManager.setTimedActions( (TimedActionPlugins) component );
         }
      } catch( ClassNotFoundException ex ) {
         logger.warn( "Not in the build: " + TIMED_ACTION_PLUGINS );
      }
      com.cyteto.v20.chart.ChartRegistry.registerCharts( "de.norvovex" );
      com.cyteto.v20.action.listener.TemplateListeners.addListenerPackage( "de.norvovex.templates.application" );
      com.cyteto.v20.action.listener.TemplateListeners.addListenerPackage( "de.norvovex.templates.settings" );
      com.cyteto.v20.action.listener.TemplateListeners.addListenerPackage( "de.norvovex.templates.conditions" );
      com.cyteto.v20.action.listener.TemplateListeners.addListenerPackage( "de.norvovex.templates.teamcalendar" );
      com.cyteto.v20.action.listener.TemplateListeners.addListenerPackage( "de.norvovex.views" );
      // the listeners of each installed module: those beside its class and in the product's
      // packages of its name (modules.<name>, templates.<name in lower case>)
      for( java.util.Map.Entry<String, SimpleModule> module : modules.entrySet() ) {
         String name = module.getKey();
         if( module.getValue().getClass().getName().startsWith( "de.norvovex." ) ) {
            com.cyteto.v20.action.listener.TemplateListeners.addListenerPackage( module.getValue().getClass().getPackage().getName() );
         }
         com.cyteto.v20.action.listener.TemplateListeners.addListenerPackage( "de.norvovex.modules."
            + Character.toLowerCase( name.charAt( 0 ) ) + name.substring( 1 ) );
         com.cyteto.v20.action.listener.TemplateListeners.addListenerPackage( "de.norvovex.templates." + name.toLowerCase() );
      }
      if( runDaemons ) {
         startDaemons();
      }
      timedActionManager.start( this );
      started = true;
      logger.info( "Server started: " + getComponents().size() + " components, "
         + getComponentFailures().size() + " not created" );
   }

   private void stop() {
      List<Object> components = new ArrayList<Object>( getComponents() );
      Collections.reverse( components );
      for( Object component : components ) {
         if( component instanceof Startable ) {
            try {
               ( (Startable) component ).stop();
            } catch( Throwable ex ) {
               logger.error( "Stopping " + component.getClass().getName(), ex );
            }
         }
      }
      if( scheduler != null ) {
         try {
            scheduler.shutdown( true );
         } catch( SchedulerException ex ) {
            logger.error( "Stopping the daemons", ex );
         }
         scheduler = null;
      }
      timedActionManager.shutdown();
      com.cyteto.v20.action.listener.TemplateListeners.reset();
      started = false;
      closeDatastore();
   }

   /**
    * Schedules the daemons that are in the build.
    */
   private void startDaemons() throws SchedulerException {
      java.util.Properties properties = new java.util.Properties();
      properties.setProperty( "org.quartz.scheduler.instanceName", "daemons" );
      properties.setProperty( "org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool" );
      properties.setProperty( "org.quartz.threadPool.threadCount", "2" );
      properties.setProperty( "org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore" );
      scheduler = new StdSchedulerFactory( properties ).getScheduler();
      for( String[] daemon : DAEMONS ) {
         Class<?> type;
         try {
            type = Class.forName( daemon[0] );
         } catch( ClassNotFoundException ex ) {
            logger.warn( "Not in the build: " + daemon[0] );
            continue;
         }
         String name = type.getSimpleName();
         try {
            scheduler.scheduleJob( new JobDetail( name, "daemons", type ),
               new CronTrigger( name, "daemons", System.getProperty( "bsm.daemon." + name, daemon[1] ) ) );
         } catch( java.text.ParseException ex ) {
            logger.error( "Schedule of " + name, ex );
         }
      }
      scheduler.start();
   }

   /**
    * Installs a module for each Module configuration document: its field ConfigClass names the
    * configuration class (created from the document), its field Class the module class (created
    * with the server, that configuration and the components its further parameters ask for). The
    * module and its configuration are components then.
    */
   private void installModules() {
      ConfigDatastore config = getComponentOfType( ConfigDatastore.class );
      CollectionDocument documents = config.query( Query.create( false, "Module" ) );
      for( int i = 0; i < documents.getDocumentCount(); i++ ) {
         Document document = documents.getDocument( i );
         String name = document.getKeyValue().stringValue();
         try {
            Object moduleConfig = Class.forName( document.stringValue( "ConfigClass" ) )
               .getConstructor( Document.class ).newInstance( document );
            for( java.lang.reflect.Constructor<?> constructor : Class.forName( document.stringValue( "Class" ) ).getConstructors() ) {
               Class<?>[] parameters = constructor.getParameterTypes();
               if( parameters.length >= 2 && parameters[0].isInstance( this ) && parameters[1].isInstance( moduleConfig ) ) {
                  Object[] arguments = new Object[parameters.length];
                  arguments[0] = this;
                  arguments[1] = moduleConfig;
                  for( int p = 2; p < parameters.length; p++ ) {
                     arguments[p] = resolve( parameters[p] );
                  }
                  SimpleModule module = (SimpleModule) constructor.newInstance( arguments );
                  modules.put( name, module );
                  addComponent( module );
                  addComponent( moduleConfig );
                  module.start();
               }
            }
            if( !modules.containsKey( name ) ) {
               logger.warn( "Module " + name + " not installed: no constructor for its configuration" );
            }
         } catch( Exception ex ) {
            logger.warn( "Module " + name + " not installed", ex );
         }
      }
   }

   /**
    * A host service a component asks for in its constructor is created then (e.g. the key figure
    * registry, which the product's figure repository fills).
    */
   @Override
   protected Object resolve( Class<?> type ) {
      Object resolved = super.resolve( type );
      if( resolved == null && java.util.Arrays.asList( HOST_SERVICES ).contains( type ) ) {
         resolved = createComponent( type );
      }
      return resolved;
   }

   @Override
   public SimpleModule getModule( String name ) {
      return modules.get( name );
   }

   private com.cyteto.v20.document.FileManager fileManager;

   /**
    * The store of uploaded files, under the application path (data/filemanager).
    */
   public synchronized com.cyteto.v20.document.FileManager getFileManager() {
      if( fileManager == null ) {
         fileManager = new com.cyteto.v20.document.FileManager( new File( ApplicationPath.getApplicationPath(), "data/filemanager" ) );
      }
      return fileManager;
   }

   /**
    * The address under which a user reaches the document from outside (e.g. from a mail): the
    * start page of the installation (setting bsm.externalURL, by default on this machine) showing
    * the link.
    */
   public String createExternalDocumentURL( String clientId, com.cyteto.v20.document.DocumentLink link ) {
      String base = System.getProperty( "bsm.externalURL", "http://localhost:8080/projectile/start" );
      try {
         return base + "?client=" + java.net.URLEncoder.encode( clientId, "UTF-8" ) + "&show="
            + java.net.URLEncoder.encode( link.toString(), "UTF-8" );
      } catch( java.io.UnsupportedEncodingException ex ) {
         throw new IllegalStateException( ex );
      }
   }

   /** The applications in a request of their user now (between startTransaction and endTransaction). */
   private final java.util.Set<Application> inTransaction = java.util.Collections.synchronizedSet( new java.util.HashSet<Application>() );

   /** Notes that the application works on a request of its user. */
   public void startTransaction( Application application ) {
      inTransaction.add( application );
   }

   public void endTransaction( Application application ) {
      inTransaction.remove( application );
   }

   /** The pool of the server's loaded documents. */
   public com.cyteto.v20.cache.DocumentPool getDocumentPool() {
      return com.cyteto.v20.cache.DocumentPool.getInstance();
   }

   public TimedActionManager getTimedActionManager() {
      return timedActionManager;
   }

   /**
    * The embedded H2 database under the application path (data/h2/projectile).
    */
   private void openDatastore() throws Exception {
      // the individual rights held are those of the documents of the datastore opened here
      com.cyteto.v20.access.AccessManager.getInstance().clearRights();
      File dir = new File( ApplicationPath.getApplicationPath(), "data/h2" );
      dir.mkdirs();
      boolean firstStart = !new File( dir, "projectile.mv.db" ).exists();
      // the run directory's place for temporary files (chart images and the like)
      new File( ApplicationPath.getApplicationPath(), "tmp" ).mkdirs();
      // and for the chart files of each user (charts/<user>)
      new File( ApplicationPath.getApplicationPath(), "charts" ).mkdirs();
      try {
         Class.forName( "org.h2.Driver" );
      } catch( ClassNotFoundException ex ) {
         throw new SQLException( "H2 driver missing", ex );
      }
      connection = DriverManager.getConnection( getJdbcUrl(), "", "" );
      try {
         addDatastore( new SQLDatastore( this, "Default", connection ) );
         ConfigDatastore config = new ConfigDatastore( this, connection );
         addDatastore( config );
         addComponent( config );
         ClientsDatastore clients = new ClientsDatastore( this, connection );
         addDatastore( clients );
         addComponent( clients );
         addDatastore( new com.cyteto.v20.access.persistence.RightsDatastore( this ) );
      } catch( DatastoreException ex ) {
         throw new SQLException( "Cannot open the Default datastore", ex );
      }
      installSettings( firstStart );
   }

   /**
    * The settings of the installation, the resource installation.settings that ships with the
    * application: each block [DATASTORE TYPE KEY] is a document, stored into the new database at the
    * first start; each [User LOGIN] a user of the host's directory (its line Password = P the user's
    * password) and each [Datastore NAME] a datastore of the installation, both at every start (with the lines
    * Class = C and Mapping = TYPE DEFAULTTYPE KEYMAPPER FIELD=DEFAULTFIELD ... a mapping datastore of the class C
    * over it, its records mapped onto the types of the default datastore); each [File PATH] the file of the application
    * path copied from the resource PATH where it is missing, at every start; each [Collection NAME] with its line
    * Values = [A, B] a value list (choice list) of the server, at every start; each [Property NAME] with its
    * line Value = V the system property NAME of the applications, at every start; a line Groups = [A, B]
    * of a [User LOGIN] block puts the user into those role groups (made where missing). A line FIELD = VALUE sets a value (true/false a yes/no value, @DATASTORE/TYPE/KEY a link, [@A, @B] a
    * list), .NAME = VALUE a property of the document, FIELD.NAME = VALUE a property of its field (e.g.
    * a collection's AllowedDocumentType and BackLink); FIELD : TYPE gives a document type's field its
    * type (in the definition of that type).
    */
   private void installSettings( boolean firstStart ) throws Exception {
      java.io.InputStream in = Server.class.getClassLoader().getResourceAsStream( "installation.settings" );
      if( in == null ) {
         return;
      }
      java.io.BufferedReader reader = new java.io.BufferedReader( new java.io.InputStreamReader( in, "UTF-8" ) );
      Document document = null;
      String collection = null;
      String property = null;
      com.cyteto.v20.access.User user = null;
      String[] datastore = null;
      List<com.cyteto.v20.document.mapping.processor.MappingEntity> mappings = null;
      int users = 0;
      for( String line = reader.readLine(); line != null; line = reader.readLine() ) {
         line = line.trim();
         if( line.startsWith( "#" ) ) {
            continue;
         }
         if( line.startsWith( "[" ) ) {
            if( document != null ) {
               document.save();
            }
            if( datastore != null ) {
               addSettingsDatastore( datastore, mappings );
            }
            datastore = null;
            document = null;
            collection = null;
            property = null;
            user = null;
            String[] head = line.substring( 1, line.length() - 1 ).trim().split( "\\s+" );
            if( head[0].equals( "Collection" ) ) {
               collection = head[1];
            } else if( head[0].equals( "Property" ) ) {
               property = head[1];
            } else if( head[0].equals( "Datastore" ) ) {
               datastore = new String[] { head[1], null };
               mappings = new ArrayList<com.cyteto.v20.document.mapping.processor.MappingEntity>();
            } else if( head[0].equals( "File" ) ) {
               File file = new File( ApplicationPath.getApplicationPath(), head[1] );
               java.io.InputStream resource = Server.class.getClassLoader().getResourceAsStream( head[1] );
               if( !file.exists() && resource != null ) {
                  file.getParentFile().mkdirs();
                  java.nio.file.Files.copy( resource, file.toPath() );
               }
            } else if( head[0].equals( "User" ) ) {
               user = new com.cyteto.v20.access.User( ++users, getClientId(), head[1] );
               com.cyteto.v20.access.AccessManager.getInstance().addUser( user );
            } else if( firstStart ) {
               document = create( head[0], head[1] );
               document.setValue( document.getKeyName(), new Value( head[2] ) );
            }
         } else if( user != null && line.startsWith( "Password" ) && line.indexOf( '=' ) > 0 ) {
            passwords.put( user, line.substring( line.indexOf( '=' ) + 1 ).trim() );
         } else if( property != null && line.startsWith( "Value" ) && line.indexOf( '=' ) > 0 ) {
            System.setProperty( "bsm." + property, line.substring( line.indexOf( '=' ) + 1 ).trim() );
         } else if( user != null && line.startsWith( "Groups" ) && line.indexOf( '=' ) > 0 ) {
            addToRoles( user, settingValue( line.substring( line.indexOf( '=' ) + 1 ).trim() ).collectionValue() );
         } else if( datastore != null && line.startsWith( "Class" ) && line.indexOf( '=' ) > 0 ) {
            datastore[1] = line.substring( line.indexOf( '=' ) + 1 ).trim();
         } else if( datastore != null && line.startsWith( "Mapping" ) && line.indexOf( '=' ) > 0 ) {
            String[] mapping = line.substring( line.indexOf( '=' ) + 1 ).trim().split( "\\s+" );
            java.util.Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
            for( int i = 3; i < mapping.length; i++ ) {
               fields.put( mapping[i].substring( 0, mapping[i].indexOf( '=' ) ), mapping[i].substring( mapping[i].indexOf( '=' ) + 1 ) );
            }
            mappings.add( new com.cyteto.v20.document.mapping.processor.MappingEntity( mapping[0], mapping[1], mapping[2], fields ) );
         } else if( collection != null && line.startsWith( "Values" ) && line.indexOf( '=' ) > 0 ) {
            ServerCollectionManager.getInstance().setCollection( collection, settingValue( line.substring( line.indexOf( '=' ) + 1 ).trim() ).collectionValue() );
         } else if( document != null && line.startsWith( "." ) ) {
            document.setProperty( line.substring( 1, line.indexOf( '=' ) ).trim(), settingValue( line.substring( line.indexOf( '=' ) + 1 ).trim() ) );
         } else if( document != null && line.indexOf( '.' ) > 0 && line.indexOf( '.' ) < line.indexOf( '=' ) ) {
            document.setProperty( line.substring( 0, line.indexOf( '.' ) ).trim(), line.substring( line.indexOf( '.' ) + 1, line.indexOf( '=' ) ).trim(),
                  settingValue( line.substring( line.indexOf( '=' ) + 1 ).trim() ) );
         } else if( document != null && line.indexOf( '=' ) > 0 ) {
            document.setValue( line.substring( 0, line.indexOf( '=' ) ).trim(), settingValue( line.substring( line.indexOf( '=' ) + 1 ).trim() ) );
         } else if( document != null && line.indexOf( ':' ) > 0 ) {
            String field = line.substring( 0, line.indexOf( ':' ) ).trim();
            if( !document.hasValue( field ) ) {
               document.setValue( field, new Value( Value.TYPE_STRING ) );
            }
            document.setProperty( field, "Type", line.substring( line.indexOf( ':' ) + 1 ).trim() );
         }
      }
      if( document != null ) {
         document.save();
      }
      if( datastore != null ) {
         addSettingsDatastore( datastore, mappings );
      }
      reader.close();
   }

   private boolean hasComponentOfClass( Class<?> type ) {
      for( Object component : getComponents() ) {
         if( component.getClass() == type ) {
            return true;
         }
      }
      return false;
   }

   /** Puts the user into the role groups of those names of its client, each made where missing. */
   private static void addToRoles( com.cyteto.v20.access.User user, com.cyteto.v20.document.ValueList names ) {
      com.cyteto.v20.access.AccessManager accessManager = com.cyteto.v20.access.AccessManager.getInstance();
      for( int i = 0; i < names.size(); i++ ) {
         com.cyteto.v20.access.Group group = accessManager.getGroupByName( user.getClientId(), names.get( i ).stringValue() );
         if( group == null ) {
            int id = 0;
            for( java.util.Iterator<com.cyteto.v20.access.Group> g = accessManager.getGroups( user.getClientId() ); g.hasNext(); ) {
               id = Math.max( id, g.next().getId().intValue() );
            }
            group = new com.cyteto.v20.access.Group( id + 1, user.getClientId(), names.get( i ).stringValue(), true );
            accessManager.addGroup( group );
         }
         group.addUser( user );
      }
   }

   /**
    * A datastore of the settings (name, class): its store in the database, or a mapping datastore of
    * the class over that store with the mappings.
    */
   private void addSettingsDatastore( String[] datastore, List<com.cyteto.v20.document.mapping.processor.MappingEntity> mappings )
      throws Exception {
      com.cyteto.v20.datastore.Datastore store = new SQLDatastore( this, datastore[0], connection );
      if( datastore[1] != null ) {
         store = (com.cyteto.v20.datastore.Datastore) Class.forName( datastore[1] )
            .getConstructor( com.cyteto.v20.datastore.Datastore.class, com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor.class )
            .newInstance( store, new com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor( mappings ) );
      }
      addDatastore( store );
   }

   private static Value settingValue( String text ) throws Exception {
      if( text.startsWith( "[" ) ) {
         com.cyteto.v20.document.ValueList list = new com.cyteto.v20.document.ValueList();
         String items = text.substring( 1, text.length() - 1 ).trim();
         for( String item : items.isEmpty() ? new String[0] : items.split( "," ) ) {
            list.add( settingValue( item.trim() ) );
         }
         return new Value( list );
      }
      if( text.startsWith( "@" ) ) {
         return new Value( new com.cyteto.v20.document.DocumentLink( text.substring( 1 ) ) );
      }
      if( text.equals( "true" ) || text.equals( "false" ) ) {
         return new Value( Boolean.parseBoolean( text ) );
      }
      return new Value( text );
   }

   private void closeDatastore() {
      if( connection != null ) {
         try {
            connection.close();
         } catch( SQLException ex ) {
            logger.warn( "Closing datastore", ex );
         }
         connection = null;
      }
   }

   public String getJdbcUrl() {
      return "jdbc:h2:" + new File( ApplicationPath.getApplicationPath(), "data/h2/projectile" ).getAbsolutePath();
   }

   /**
    * The open connection to the server's datastore (null when stopped).
    */
   public Connection getConnection() {
      return connection;
   }

   private void loadComponents() throws Exception {
      String name = System.getProperty( COMPONENTS_PROPERTY, DEFAULT_COMPONENTS );
      ApplicationComponents repositories =
         (ApplicationComponents) Class.forName( name ).newInstance();
      serverClasses.addAll( repositories.getServerRepository().getComponentClasses() );
      applicationClasses.addAll( repositories.getApplicationRepository().getComponentClasses() );
      allClasses.addAll( serverClasses );
      allClasses.addAll( applicationClasses );
   }

   @Override
   protected Collection<Class<? extends Component>> getRegisteredClasses() {
      return allClasses;
   }

   @Override
   protected Application getParent() {
      return null;
   }

   /**
    * The application repository's classes, created per ComponentApplication.
    */
   Collection<Class<? extends Component>> getApplicationComponentClasses() {
      return Collections.unmodifiableList( applicationClasses );
   }

   public void reload() {
   }

}
