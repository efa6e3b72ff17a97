/*
 * Runs a file-driven continuous integration server. A job request becomes a small file in a
 * per-type queue directory under a base dir in the user's home. Worker threads poll those
 * directories, run svn checkouts, ant targets or a shell script for each job, and record results
 * in status directories. An embedded HTTP server renders a status page, accepts commands that
 * enqueue jobs, and serves logs, directory listings and a stylesheet through numeric file ids that
 * page rendering registers. Two properties files are copied from classpath resources on first use:
 * installation keys fill the installation map and all other keys become system properties that the
 * rest of the code reads each cycle. The constructor must run first to create directories and
 * start the HTTP server, and startWorkers then begins polling.
 */
package de.norvovex.ci;

import com.cyteto.v20.J;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.MimeTypes;
import com.cyteto.v20.util.NiceIdGenerator;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.SimpleIdGenerator;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.cyteto.v20.util.lang.MemoryUtils;
import com.cyteto.v20.util.os.OsUtils;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Serves as the handler for the /ci context and also owns all shared state: the installation map,
 * the file id registry and the directory layout. Worker threads and HTTP threads call into this
 * one instance. checkNightly, createStatusHtml, checkInstallations and loadConfig are synchronized
 * on it.
 */
public class Ci
  implements HttpHandler {
  
  /**
   * The config.
   */
  private static final File PROPERTIES = new File( "projectileci.properties" );
  /**
   * Only the file name is used, as with PROPERTIES: loadConfig looks the name up in baseDir and,
   * when that file is absent, seeds it from the classpath resource of the same name under
   * /de/norvovex/ci/.
   */
  private static final File INSTALLATIONS = new File( "installations.properties" );
  
  /**
   * The installations available on this host.
   */
  private SortedMap<String, CiInstallation> installations =
    new TreeMap<String, CiInstallation>( String.CASE_INSENSITIVE_ORDER );

  /**
   * Supplies the id that moveToArchive prepends, followed by a dot, to each archived status file
   * name.
   */
  private NiceIdGenerator archiveIds = new NiceIdGenerator();
  
  /**
   * The global base dir: "<user.home>/.projectileci".
   */
  private File baseDir = new File( System.getProperty( "user.home" ), ".projectileci" );
  /**
   * Layout under baseDir: work holds one checkout directory per installation. logs is where the
   * status page looks for ci.log. jobs holds one queue directory per job type plus all. status
   * holds one directory per job status plus archive.
   */
  private File workDir = new File( baseDir, "work" );
  private File logsDir = new File( baseDir, "logs" );
  private File jobsDir = new File( baseDir, "jobs" );
  private File allDir = new File( jobsDir, "all" );
  private File statusDir = new File( baseDir, "status" );
  private File archiveDir = new File( statusDir, "archive" );

  /**
   * The svn root.
   * Property is "ci.svnroot".
   */
  private String svnroot = "svn+ssh://svnhost.example/home/svn/svn";
  
  /**
   * Signals termination of the CI jvm's main loop.
   */
  private boolean run = true;

  /**
   * Main loop sleep in milliseconds.
   * Property is "ci.sleep".
   */
  private long sleep = 5000L;

  /**
   * Three y letters still print the full year, because SimpleDateFormat writes any year field
   * whose length is not two in full.
   */
  public final static String DATE_PATTERN = "dd.MM.yyy";
  public final static String TIME_PATTERN = "HH:mm:ss";
  public final static String DATETIME_PATTERN = DATE_PATTERN + " " + TIME_PATTERN;

  /**
   * Shared formatters for every timestamp shown on generated pages and written into job files;
   * DATETIME_PATTERN joins the date and time patterns with one space.
   */
  public static DateFormat dateFormat = new SimpleDateFormat( DATE_PATTERN );
  public static DateFormat timeFormat = new SimpleDateFormat( TIME_PATTERN );
  public static DateFormat dateTimeFormat = new SimpleDateFormat( DATETIME_PATTERN );

  /**
   * The jvms http port. Use Ci as http handler for this port.
   * Property is "ci.httpport".
   */
  private int httpport = 8111;

  /**
   * An IdGenerator to generate file ids.
   */
  private SimpleIdGenerator fileIds = new SimpleIdGenerator();

  /**
   * Maps ids to files. These files are all registered for cifile? requests.
   */
  private Map<Long,File> registeredFiles = new HashMap<Long,File>();

  /**
   * For recycling ids.
   */
  private Map<File,Long> allFiles = new HashMap<File,Long>();

  /**
   * Receives every message from handle and log at fatal level; its appenders come from the log4j
   * configuration that the constructor applies from system properties.
   */
  public Logger logger = Logger.getLogger( "ci" );

  /**
   * Day on which checkNightly last enqueued the nightly jobs. It is null until the first run, so
   * the first check always goes on to the time comparison.
   */
  private PureDate lastNightly;
  
  /**
   * The time when nightly builds, bsm jars deployments, ... are executed.
   * Propery is "ci.nightly".
   */
  private Time nightlyTime;
   
  /**
   * Returns the map's live values, so callers iterate installations in case-insensitive name order
   * and see the changes made by later loadConfig calls.
   */
  public Iterable<CiInstallation> getInstallations() {
    return installations.values();
  }

  
  public Ci() {
    // The base dir must exist before the pid file and the config copies are written into it.
    baseDir.mkdirs();

    String pid = OsUtils.getProcessId();
    try {
      // Records this JVM's process id in ci.pid, which deleteOnExit removes on a normal shutdown.
      // A failure here is only printed, so startup continues.
      File pidfile = new File( baseDir, "ci.pid" );
      pidfile.deleteOnExit();
      PrintWriter pidWriter = new PrintWriter( pidfile );
      pidWriter.println( pid );
      pidWriter.close();
    } catch( Exception ex ) {
      ex.printStackTrace( System.err );
    }
    
    StringBuffer messages = new StringBuffer();
    // PROPERTIES is loaded before INSTALLATIONS. Each call clears the installation map, so after
    // both calls only the installation keys from the later file remain.
    loadConfig( PROPERTIES, messages );
    loadConfig( INSTALLATIONS, messages );
    if( messages.length() > 0 ) {
      log( messages.toString() );
    }
    // A parse error in ci.nightly is appended after the messages were logged, so it appears only
    // in the red status box of the first index.html.
    try {
      loadNightly();
    } catch( ParseException ex ) {
      messages.append( ex.getMessage() );
    }

    createStatusHtml( messages.length() > 0 ? messages.toString() : null, false );
    // The stylesheet is copied from the classpath only when absent, so an edited ci.css in the
    // base dir survives restarts; the /cicss handler serves this copy.
    File cssFile = new File( baseDir, "ci.css" );
    if( !cssFile.exists() ) {
      InputStream in = getClass().getResourceAsStream( "ci.css" );
      try {
        OutputStream out = new FileOutputStream( cssFile );
        FileUtils.pipe( in, out );
        in.close();
        out.close();
      } catch( IOException ex ) {
        handle( ex );
      }
    }
    
    allDir.mkdirs();
    statusDir.mkdirs();
    archiveDir.mkdirs();
    // Creates one queue directory per job type and one status directory per job status; loadJobs,
    // cleanAll and the status page all list these directories.
    for( CiJobType jobType : CiJobType.values() ) {
      getCommandDir( jobType ).mkdirs();
    }
    for( CiJobStatus status : CiJobStatus.values() ) {
      getStatusDir( status ).mkdirs();
    }
    logsDir.mkdirs();
    // Publishes the log directory as a system property before log4j is configured from the system
    // properties. Those properties also include the keys loaded from the properties files.
    System.setProperty( "ci.logs.dir", logsDir.getAbsolutePath() );
    PropertyConfigurator.configure( System.getProperties() );
    
    try {
      try {
        // ci.httpport may come from the loaded properties; a non-numeric value is logged and the
        // field keeps 8111.
        httpport = Integer.parseInt( System.getProperty( "ci.httpport", "8111" ) );
      } catch( NumberFormatException ex ) {
        handle( ex, "Invalid system property ci.httpport" );
      }

      // Backlog 0 selects the system default. /ci enqueues commands and shows the interactive
      // page, /cifile and /cidir serve registered ids, and /cicss serves the stylesheet.
      HttpServer server = HttpServer.create( new InetSocketAddress( httpport ), 0 );
      server.createContext( "/ci", this );
      server.createContext( "/cifile", createFileLoader() );
      server.createContext( "/cidir", createDirLoader() );
      server.createContext( "/cicss", createCssLoader() );
      server.setExecutor( null ); // creates a default executor
      server.start();
      System.out.println( "" );
      System.out.println( "Process id: " + pid );
      System.out.println( "Htpp server started on port " + httpport );
      System.out.println( "Try http://localhost:" + httpport + "/ci in your browser." );
    } catch( Exception ex ) {
      // A failure to bind or start is only logged, so the constructor returns normally and workers
      // can still be started without a web interface.
      log( "Error starting the http server on port " + httpport );
      handle( ex );
    }
  }


  /**
   * Serves a registered file by numeric id. The query "bid=<id>" streams the raw bytes with a MIME
   * type guessed from the file name. The query "id=<id>" shows the text HTML-escaped inside a pre
   * block, framed by jump links to the top and bottom.
   */
  private HttpHandler createFileLoader() {
    return new HttpHandler() {

      public void handle( HttpExchange exchange ) 
        throws IOException {
        String uri = exchange.getRequestURI().toString();

        Headers responseHeaders = exchange.getResponseHeaders();
        boolean responseSent = false;
        String error = null;

        String method = exchange.getRequestMethod();
        if( method.equalsIgnoreCase( "GET" ) ||
            method.equalsIgnoreCase( "POST" ) ) {
          // Only the text after the first question mark is split, at its first equals sign; for
          // "cifile?bid=7", cmd becomes "bid" and value becomes "7".
          if( uri.indexOf( "?" ) != -1 ) {
            uri = J.afterFirst( uri, "?" );
            if( uri.indexOf( "=" ) != -1 ) {
              String cmd = J.beforeFirst( uri, "=" );
              String value = J.afterFirst( uri, "=" );

              boolean isBinary = false;
              // bid is folded into id so both share one lookup; only the isBinary flag keeps the
              // choice of output format.
              if( cmd.equals( "bid" ) ) {
                isBinary = true;
                cmd = "id";
              }
              if( cmd.equals( "id" ) ) {
                long fileId = Long.parseLong(  value );
                // Only ids handed out by registerFile while rendering a page resolve. Ids of files
                // that vanished were dropped by registerFile's sweep and give "Unregistered
                // file.".
                File file = registeredFiles.get( fileId );
                if( file == null ) {
                  error = "Unregistered file.";
                } else if( !file.exists() ) {
                  error = "File not found.";
                } else {
                  if( isBinary ) {
                    String mimeType = MimeTypes.getMimeType( file.getName() );
                    responseHeaders.set( "Content-Type", mimeType );
                    responseHeaders.set( "Content-Disposition", "filename=" + file.getName() );
                    // The exact file length is sent as Content-Length, so the body must be
                    // streamed in full before the stream is closed.
                    exchange.sendResponseHeaders( 200, file.length() );

                    FileInputStream in = new FileInputStream( file );
                    OutputStream out = exchange.getResponseBody();
                    FileUtils.pipe( in, out );
                    in.close();
                    out.close();
                    responseSent = true;
                  } else {
                    responseHeaders.set( "Content-Type", "text/html" );
                    // Length 0 selects chunked transfer, because the size of the escaped HTML is
                    // not known in advance.
                    exchange.sendResponseHeaders( 200, 0 );

                    PrintWriter out = new PrintWriter( exchange.getResponseBody() );
                    // interactive is false here, so no refresh meta line is written, and the 5
                    // seconds and the reload URL have no effect.
                    createHtmlHead( out, "file", false, 5, "cifile?" + uri );
                    String generated = "Server time: " + dateTimeFormat.format( new Date() );
                    out.println( "<a name=\"top\" /><a href=\"#bottom\">go to end of file [ vvv ]</a>" );
                    out.println( "<span>" );
                    out.println( generated ) ;
                    out.println( "</span>" );
                    out.println( "<hr/>" );
                    out.println( "<pre>" );
                    // The file is read in 8192-char chunks and each chunk is escaped separately.
                    // Escaping works per character, so chunk borders do not change the output.
                    FileReader reader = new FileReader( file );
                    char[] buf = new char[8192];
                    int n;
                    while( ( n = reader.read( buf ) ) != -1 ) {
                      out.print( escapeHtml( new String( buf, 0, n ) ) );
                    }
                    reader.close();
                    out.println( "</pre>" );
                    out.println( "<hr/>" );
                    out.println( "<a name=\"bottom\" /><a href=\"#top\">go to start of file [ ^^^ ]</a>" );
                    out.println( "<span>" );
                    out.println( generated ) ;
                    out.println( "</span>" );
                    out.println( "</body></html>" );
                    out.close();
                    responseSent = true;
                  }
                }
              }
            }
          }
        }

        // Every path that did not stream a file ends here. A bad method, a missing query or an
        // unknown command still gets an HTML page, which includes error text only when the id
        // lookup failed.
        if( !responseSent ) {
          responseHeaders.set( "Content-Type", "text/html" );
          exchange.sendResponseHeaders( 200, 0 );
          PrintWriter out = new PrintWriter( exchange.getResponseBody() );
          createHtmlHead( out, "file", false, 5, "cifile?" + uri );
          if( error != null ) {
            out.println( error );
          }
          out.println( "</body></html>" );
          out.close();
        }
      }
      
    };
  }  

  /**
   * Lists a registered directory requested as "cidir?id=<id>". Directories come first, then files,
   * each group sorted by name. Files also show their modification time, exact byte count and a
   * human-readable size.
   */
  private HttpHandler createDirLoader() {
    return new HttpHandler() {
      
      public void handle( HttpExchange exchange ) 
        throws IOException {
        
        Headers responseHeaders = exchange.getResponseHeaders();
        responseHeaders.set( "Content-Type", "text/html" );
        // Headers are sent before the request is inspected, so every outcome, including a bad
        // method or query, answers 200 with whatever HTML follows.
        exchange.sendResponseHeaders( 200, 0 );

        PrintWriter out = new PrintWriter( exchange.getResponseBody() );
        String method = exchange.getRequestMethod();
        if( method.equalsIgnoreCase( "GET" ) ||
            method.equalsIgnoreCase( "POST" ) ) {
          String uri = exchange.getRequestURI().toString();
          if( uri.indexOf( "?" ) != -1 ) {
            uri = J.afterFirst( uri, "?" );
            if( uri.indexOf( "=" ) != -1 ) {
              String cmd = J.beforeFirst( uri, "=" );
              String value = J.afterFirst( uri, "=" );

              // The head and the closing tags are written only when the query has a key=value
              // pair; without one, the response body stays empty.
              createHtmlHead( out, "file", false, 5, "cifile?" + uri );
              
              if( cmd.equals( "id" ) ) {
                long fileId = Long.parseLong(  value );
                File file = registeredFiles.get( fileId );
                if( file == null ) {
                  out.println( "Unregistered file." );
                } else if( !file.exists() ) {
                  out.println( "File not found." );
                } else if( file.isDirectory() ) {
                  // Each entry is registered while it is printed. Files get binary links and
                  // subdirectories get cidir links, so the listing can be browsed downward.
                  File[] listFiles = file.listFiles();
                  if( listFiles.length == 0 ) {
                    out.println( "No files." );
                  } else {
                    SortedMap<FileKey, File> sorted = sort( listFiles );
                    out.println( "<table border=\"0\" class=\"filelist\" >" );
                    out.println( "<tr>" );
                    out.println( "<th>Name</th>" );
                    out.println( "<th>Last modified</th>" );
                    out.println( "<th>Bytes</th>" );
                    out.println( "<th>Size</th>" );
                    out.println( "</tr>" );
                    
                    for( File subFile : sorted.values() ) {
                      String cssClass = subFile.isFile() ? "isfile" : "isdir";
                      out.println( "<tr class=\"" + cssClass + "\">" );
                      String name = subFile.getName();
                      String date = dateTimeFormat.format( new Date( subFile.lastModified() ) );
                      String length = "";
                      String humanLength = "";
                      // Directories leave the byte and size cells empty.
                      if( subFile.isFile() ) {
                        out.println( "<td>" );
                        printFile( out, true, subFile, name, true );
                        out.println( "</td>" );
                        length = NumberUtils.formatInt( subFile.length() );
                        humanLength = MemoryUtils.humanReadable( subFile.length() );
                      } else {
                        out.println( "<td>" );
                        printDir( out, true, subFile, name + "/" );
                        out.println( "</td>" );
                      }
                      out.println( "<td align=\"right\">" + date + "</td>" );
                      out.println( "<td align=\"right\">" + length + "</td>" );
                      out.println( "<td align=\"right\">" + humanLength + "</td>" );
                      out.println( "</tr>" );
                    }
                    out.println( "</table>" );
                  }
                }
              }
              out.println( "</body></html>" );
            }
          }
        }
        out.close();
      }
      
    };
  }  
  

  /**
   * Keys on FileKey, which orders directories before files and then by name. Keys compare equal
   * only for the same File, so no entry is lost.
   */
  private static SortedMap<FileKey,File> sort( File[] files ) {
    SortedMap<FileKey, File> sorted = new TreeMap<FileKey, File>();
    for( File file : files ) {
      sorted.put( new FileKey( file ), file );
    }
    return sorted;
  }

  
  /**
   * Streams the base dir's ci.css as text/css; if the file is missing, the response is an empty
   * stylesheet.
   */
  private HttpHandler createCssLoader() {
    return new HttpHandler() {
      
      public void handle( HttpExchange exchange ) 
        throws IOException {
        
        Headers responseHeaders = exchange.getResponseHeaders();
        responseHeaders.set( "Content-Type", "text/css" );
        exchange.sendResponseHeaders( 200, 0 );

        PrintWriter out = new PrintWriter( exchange.getResponseBody() );
        
        File cssFile = new File( baseDir, "ci.css" );
        if( cssFile.exists() ) {
          FileReader in = new FileReader( cssFile );
          FileUtils.pipe( in, out );
          in.close();
        }
        out.close();
      }
      
    };
  }
  
  /**
   * Starts four daemon threads. BUILD and SHIP share one worker, so builds and ships of all
   * installations run one after another, while START, STOP and BSMJARS each get their own worker.
   * Because the threads are daemons, the JVM exits unless the caller keeps a non-daemon thread
   * alive.
   */
  public void startWorkers() {
    new Worker( CiJobType.BUILD, CiJobType.SHIP ).start();
    new Worker( CiJobType.START ).start();
    new Worker( CiJobType.STOP ).start();
    new Worker( CiJobType.BSMJARS ).start();
  }

  
  /**
   * Polls the queue directories of its job types until run becomes false, working off every queued
   * job before it sleeps.
   */
  class Worker
    extends Thread {
    
    private CiJobType[] jobTypes;
    
    public Worker( CiJobType ... jobTypes ) {
      this.jobTypes = jobTypes;
      // Daemon status lets the JVM stop without waiting for a loop in progress.
      setDaemon( true );
    }
    
    public void run() {
      // Each cycle reloads both config files, so property edits take effect without a restart.
      // Installation markers, the nightly schedule and leftover RUNNING markers are handled before
      // any jobs are read.
      while( run ) {
        StringBuffer messages = new StringBuffer();
        loadConfig( PROPERTIES, messages );
        loadConfig( INSTALLATIONS, messages );
        checkInstallations();
        checkNightly();
        // Deletes status files of this worker's types that are still in the running dir. For
        // example, the BUILD/SHIP worker removes x.build and x.ship, while the START worker only
        // removes names ending in .start.
        cleanAll( getStatusDir( CiJobStatus.RUNNING ), jobTypes );
        
        SortedSet<CiJob> jobs = loadAllJobs( jobTypes );
        // Jobs queued while a batch runs are picked up by reloading until a scan finds none. The
        // status page is rewritten after each batch with this cycle's config messages.
        while( jobs.size() > 0 ) {
          for( CiJob job : jobs ) {
            performJob( job );
          }
          createStatusHtml( messages.length() > 0 ?
                              messages.toString() : null, false );
          jobs = loadAllJobs( jobTypes );
        }
        try {
          // ci.sleep is re-read every cycle, and an unparsable value keeps the previous interval.
          // The same value also sets the status page's probe timeouts.
          sleep = Long.parseLong( System.getProperty( "ci.sleep", "5000" ) );
        } catch( NumberFormatException ex ) {
          // ignore
        }
        try {
          Thread.sleep( sleep );
        } catch( InterruptedException ex ) {
          handle( ex );
        }
      }
    }
  }


  /**
   * Enqueues one job per installation when the current time falls within ten minutes after
   * ci.nightly, at most once per day. With ci.nightly "02:00", a check at 02:07 gives a diff of
   * 420000 ms, below 600000, so jobs are queued and lastNightly is set. A first check at 02:15
   * gives 900000, so nothing is queued that day.
   */
  private synchronized void checkNightly() {
    // Once lastNightly equals the current day it is no longer before it, so the check is skipped
    // until the day changes.
    if( lastNightly == null || lastNightly.before( new PureDate() ) ) {
      try {
        // ci.nightly is re-read so a changed time applies on the next check; an invalid value is
        // logged and leaves the day unmarked.
        loadNightly();
        Time currentTime = new Time( new Date() );
        if( nightlyTime != null && currentTime.compareTo( nightlyTime ) >= 0 ) {
          long diff = currentTime.getMilliSinceMidnight() - nightlyTime.getMilliSinceMidnight();
          if( diff < 10 * 60 * 1000 ) { // not more than 10 minutes
            for( CiInstallation installation : getInstallations() ) {
              CiJob job = new CiJob( this );
              job.timestamp = System.currentTimeMillis();
              job.installation = installation;
              // Installations for which isBsmJars is true get a BSMJARS job and all others get a
              // BUILD job, each written into the queue dir of that type.
              job.jobType = ( installation.isBsmJars() ? CiJobType.BSMJARS : CiJobType.BUILD );
              createJobFile( getCommandDir( job.jobType ), job );
            }
            lastNightly = new PureDate();
          }
        }
      } catch( ParseException ex ) {
        handle( ex, "Invalid time in property ci.nightly" );
      }
    }
  }


  /**
   * An empty or absent ci.nightly clears nightlyTime, which disables nightly jobs and makes the
   * page show "No nightly builds". Otherwise only hours and minutes are parsed, as in "02:00".
   */
  private void loadNightly() 
    throws ParseException {
    String nightly = System.getProperty( "ci.nightly" );
    if( J.isEmpty( nightly ) ) {
      nightlyTime = null;
    } else {
      DateFormat nightlyFormat = new SimpleDateFormat( "HH:mm" );
      nightlyTime = new Time( nightlyFormat.parse( nightly ) );
    }
  }


  /**
   * Merges the queues of several types into one sorted set, so the BUILD/SHIP worker handles both
   * types in a single ordering.
   */
  private SortedSet<CiJob> loadAllJobs( CiJobType ... jobTypes ) {
    SortedSet<CiJob> jobs = new TreeSet<CiJob>();
    for( CiJobType jobType : jobTypes ) {
      jobs.addAll( loadJobs( jobType ) );
    }
    return jobs;
  }

  
  /**
   * Regenerates the status page and returns the written file so the /ci handler can stream it.
   * index-interactive.html, for /ci requests, has reload and command links and a 60-second
   * refresh. index.html, for workers and startup, has no links. Synchronization keeps two callers
   * from writing at once.
   */
  private synchronized File createStatusHtml( String message, boolean interactive ) {
    File statusFile = new File( statusDir, interactive ? 
                            "index-interactive.html" : 
                            "index.html" );
    PrintWriter sout = null;
    try {
      sout = new PrintWriter( statusFile );

      // Html
      String title = "Projectile CI - Projectile Continuus Integration";
      createHtmlHead( sout, title, interactive, 60, "ci" );
      sout.println( "<h1>" );
      sout.println( title );
      sout.println( "</h1>" );
      if( interactive ) {
        sout.println( "<h2>" );
        sout.println( "<a href=\"" + makeCiUrl( httpport, null, null ) + "\">" + "[Reload]" + "</a>" );
        sout.println( "</h2>" );
      }
      sout.println( "<h3>" );
      sout.println( "Server time: " + dateTimeFormat.format( new Date() ) );
      if( nightlyTime == null ) {
        sout.println( " - No nightly builds" );
      } else {
        sout.println( " - Nightly builds at: " + timeFormat.format( nightlyTime.toDate( new Date() ) ) );
      }
      sout.println( "</h3>" );
      
      // Table
      sout.println( "<table><tr><td class=\"layout-cell\" >" );
      sout.println( "<h2>" );
      sout.println( "Installations:" );
      sout.println( "</h2>" );
      sout.println( "<table>" );
      sout.println( "<thead>" );
      sout.println( "<tr>" );
      sout.println( "<th>#</th>" );
      sout.println( "<th>Name</th>" );
      sout.println( "<th>Files</th>" );
      sout.println( "<th>Web/Port</th>" );
      sout.println( "<th>Last build</th>" );
      sout.println( "<th colspan=\"4\">Commands</th>" );
      sout.println( "</tr>" );
      sout.println( "</thead>" );
      sout.println( "<tbody>" );
      int counter = 1;
      for( CiInstallation installation : getInstallations() ) {
        sout.println( "<tr>" );
        String url = makeUrl( installation );
        sout.println( "<td>" );
        sout.println( counter++ );
        sout.println( "</td>" );
        sout.println( "<td>" );
        sout.println( installation.toString() );
        sout.println( "</td>" );
        sout.println( "<td>" );
        // The ships link appears only when the ships dir has entries. getShipsDir creates the
        // installation's work and ships dirs as a side effect of rendering.
        if( !installation.isBsmJars() ) {
          File shipsDir = getShipsDir( installation );
          if( shipsDir.exists() && shipsDir.isDirectory() && shipsDir.listFiles().length > 0 ) {
            printDir( sout, interactive, shipsDir, "ships" );
          }
        }
        sout.println( "</td>" );
        boolean running = false;
        if( !installation.isBsmJars() ) {
          // Liveness probe: an installation counts as running when its start URL answers and the
          // body can be drained into a no-op stream. Any URL or I/O failure leaves running false.
          // With ci.sleep 5000, each probe may wait up to 5 s to connect plus 5 s per read.
          try {
            URL appUrl = new URL( url );
            URLConnection connection = appUrl.openConnection();
            connection.setConnectTimeout( ( int )sleep );
            connection.setReadTimeout( ( int )sleep );
            InputStream in = connection.getInputStream();
            OutputStream out = new OutputStream() {
              public void write( int b )
                throws IOException {
              }  
            };
            FileUtils.pipe( in, out );
            in.close();
            out.close();
            running = true;
          } catch( MalformedURLException ex ) {
          } catch( IOException ex ) {
          }
        }
        sout.println( "<td>" );
        if( !installation.isBsmJars() ) {
          // The port links to the installation's start URL, opening in a window named after the
          // installation; " *" marks a successful probe.
          sout.println( "<a href=\"" + url + "\" target=\"" + installation.toString() + "\">" + installation.port + "</a>" + ( running ? " *" : "" ) );
        }
        sout.println( "</td>" );
        sout.println( "<td><nobr>" );
        if( !installation.isBsmJars() ) {
          Date lastBuild = getLastBuild( installation );
          sout.println( lastBuild == null ? "-" : dateTimeFormat.format( lastBuild ) );
        }
        sout.println( "</nobr></td>" );
        
        // Command links are emitted only on the interactive page. Each calls /ci with the
        // lowercase job type as key and the installation name as value.
        if( interactive ) {
          if( installation.isBsmJars() ) {
            String buildUrl = makeCiUrl( httpport, installation, CiJobType.BSMJARS );
            sout.println( "<td>" );
            sout.println( "<a href=\"" + buildUrl + "\">" + "[Build]" + "</a>" );
            sout.println( "</td>" );
          } else {
            String buildUrl = makeCiUrl( httpport, installation, CiJobType.BUILD );
            String startUrl = makeCiUrl( httpport, installation, CiJobType.START );
            String stopUrl = makeCiUrl( httpport, installation, CiJobType.STOP );
            String shipUrl = makeCiUrl( httpport, installation, CiJobType.SHIP );
            sout.println( "<td>" );
            sout.println( "<a href=\"" + buildUrl + "\">" + "[Build]" + "</a>" );
            sout.println( "</td>" );
            sout.println( "<td>" );
            sout.println( "<a href=\"" + startUrl + "\">" + "[Start]" + "</a>" );
            sout.println( "</td>" );
            sout.println( "<td>" );
            sout.println( "<a href=\"" + stopUrl + "\">" + "[Stop]" + "</a>" );
            sout.println( "</td>" );
            sout.println( "<td>" );
            sout.println( "<a href=\"" + shipUrl + "\">" + "[Ship]" + "</a>" );
            sout.println( "</td>" );
          }
        }
        sout.println( "</tr>" );
      }
      sout.println( "</tbody>" );
      sout.println( "</table>" );
      sout.println( "</td><td class=\"layout-cell\" >" );
      
      // Status
      sout.println( "<h2>" );
      sout.println( "Status:" );
      sout.println( "</h2>" );

      // message carries config and command errors. It is escaped because it can contain request
      // text, such as an unknown installation name.
      if( J.notEmpty( message ) ) {
        sout.println( "<div style=\"color: red;\">" );
        sout.println( escapeHtml( message ) );
        sout.println( "</div>" );
      }

      sout.println( "<div>" );
      sout.println( "Logfile: " );
      File logFile = new File( logsDir, "ci.log" );
      printFile( sout, interactive, logFile, logFile.getName() );
      sout.println( "</div>" );
      
      sout.println( "<h3>" );
      sout.println( "Queue:" );
      sout.println( "</h3>" );
      // The queue lists pending job files of all types, oldest first by modification time. Each
      // shows as the file name plus a dot and its type directory, so a file named n in jobs/build
      // shows as n.build.
      List<File> jobFiles = new ArrayList<File>();
      for( CiJobType jobType : CiJobType.values() ) {
        File commandDir = getCommandDir( jobType );
        if( commandDir.exists() ) {
          for( File file : commandDir.listFiles() ) {
            jobFiles.add( file );
          }
        }
      }
      Iterable<File> queue = sortFiles( jobFiles, true );
      sout.println( "<ul>" );
      for( File file : queue ) {
        sout.println( "<li>" );
        String displayName = file.getName() + "." + file.getParentFile().getName();
        printFile( sout, interactive, file, displayName );
        sout.println( "</li>" );
      }
      sout.println( "</ul>" );
  
      
      // The running, finished and error lists show newest first, as does the archive below.
      printJobs( sout, interactive, CiJobStatus.RUNNING, false );
      printJobs( sout, interactive, CiJobStatus.FINISHED, false );
      printJobs( sout, interactive, CiJobStatus.ERROR, false );
      sout.println( "<h3>" );
      sout.println( "Archive:" );
      sout.println( "</h3>" );
      sout.println( "<ul>" );
      for( File file : sortFiles( archiveDir, false ) ) {
        sout.println( "<li>" );
        printFile( sout, interactive, file, file.getName() );
        sout.println( "</li>" );
      }
      sout.println( "</ul>" );
      
      sout.println( "</td></tr></table>" );

      sout.println( "</body>" );
      sout.println( "</html>" );
      sout.println( "" );
  
      sout.close();
    } catch( FileNotFoundException ex ) {
      handle( ex );
    } finally {
      J.close( sout );
    }
    return statusFile;
  }
  
  
  /**
   * Scans the finished dir for a ".build" file whose name prefix parses to this installation, and
   * returns that file's modification time. The first match in listing order wins, and names that
   * fail to parse are skipped.
   */
  private Date getLastBuild( CiInstallation installation ) {
    for( File file : getStatusDir( CiJobStatus.FINISHED ).listFiles() ) {
      try {
        String filename = file.getName();
        if( !filename.endsWith( "." + CiJobType.BUILD.name().toLowerCase() ) ) {
          continue;
        }
        filename = J.before( filename, "." + CiJobType.BUILD.name().toLowerCase() );
        CiInstallation currentInstallation = CiInstallation.parse( filename, true );
        if( !currentInstallation.equals( installation ) ) {
          continue;
        }
        return new Date( file.lastModified() );
      } catch( ParseException ex ) {
        // ignore
      }
    }
    return null;
  }


  /**
   * Takes a snapshot of the directory's entries, ordered by FileWithAge.
   */
  private static Iterable<File> sortFiles( File dir, boolean ascending ) {
    List<File> files = new ArrayList<File>();
    for( File file : dir.listFiles() ) {
      files.add( file );
    }
    return sortFiles( files, ascending );
  }
  

  /**
   * ascending gives oldest first and reverseOrder gives newest first. FileWithAge breaks equal
   * times by path, so distinct files are never merged.
   */
  private static Iterable<File> sortFiles( Collection<File> files, boolean ascending ) {
    SortedSet<FileWithAge> sorted = ascending ?
      new TreeSet<FileWithAge>() : new TreeSet<FileWithAge>( Collections.reverseOrder() );
    for( File file : files ) {
      sorted.add( new FileWithAge( file ) );
    }
    List<File> result = new ArrayList<File>();
    for( FileWithAge fileWithAge : sorted ) {
      result.add( fileWithAge.file );
    }
    return result;
  }


  /**
   * The heading is the status name capitalized, e.g. FINISHED becomes "Finished:", followed by the
   * files of that status dir.
   */
  private void printJobs( PrintWriter sout,
                          boolean interactive,
                          CiJobStatus status,
                          boolean ascending ) {
    sout.println( "<h3>" );
    sout.println( ( status.name().charAt( 0 ) + "" ).toUpperCase() + status.name().substring( 1 ).toLowerCase() + ":" );
    sout.println( "</h3>" );
    sout.println( "<ul>" );
    for( File file : sortFiles( getStatusDir( status ), ascending ) ) {
      sout.println( "<li>" );
      printFile( sout, interactive, file, file.getName() );
      sout.println( "</li>" );
    }
    sout.println( "</ul>" );
  }


  /**
   * Replaces the five HTML-significant characters with entities and passes all other characters
   * through, e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
   */
  private static String escapeHtml( String text ) {
    StringBuilder sb = new StringBuilder( text.length() );
    for( int i = 0; i < text.length(); i++ ) {
      char c = text.charAt( i );
      switch( c ) {
        case '<': sb.append( "&lt;" ); break;
        case '>': sb.append( "&gt;" ); break;
        case '&': sb.append( "&amp;" ); break;
        case '"': sb.append( "&quot;" ); break;
        case '\'': sb.append( "&#39;" ); break;
        default: sb.append( c );
      }
    }
    return sb.toString();
  }


  /**
   * Writes the opening of a page up to <body>, linking the /cicss stylesheet. The refresh meta
   * line, e.g. content="60;ci", is written only for interactive pages, so only those reload
   * themselves.
   */
  private static void createHtmlHead( PrintWriter sout,
                                      String title,
                                      boolean interactive,
                                      int seconds,
                                      String reloadUrl ) {
    sout.println( "<!DOCTYPE html>" );
    sout.println( "<html lang=\"de\">" );
    sout.println( "<head>" );
    sout.println( "<meta charset=\"utf-8\">" );
    if( interactive ) {
      sout.println( "<meta http-equiv=\"refresh\" content=\"" + seconds + ";" + reloadUrl + "\">" );
    }
    // The title is inserted unescaped; every caller here passes a fixed string.
    sout.println( "<title>" + title + "</title>" );
    sout.println( "<link type=\"text/css\" rel=\"stylesheet\" href=\"/cicss\" />" );
    sout.println( "</head>" );
    sout.println( "<body>" );
  }
  
  /**
   * Text variant: links use id= so /cifile shows the content as escaped HTML.
   */
  private void printFile( PrintWriter sout,
                          boolean interactive,
                          File file,
                          String displayName ) {
    printFile( sout, interactive, file, displayName, false );
  }

  /**
   * Registers the file even on non-interactive pages, so it keeps the same id on later interactive
   * pages. The link is written only when interactive, with bid= for a raw download when isBinary
   * is set.
   */
  private void printFile( PrintWriter sout,
                          boolean interactive,
                          File file,
                          String displayName,
                          boolean isBinary ) {
    long id = registerFile( file );
    if( interactive ) {
      if( isBinary ) {
        sout.println( "<a href=\"cifile?bid=" + id + "\" target=\"cifile\" >" );
      } else {
        sout.println( "<a href=\"cifile?id=" + id + "\" target=\"cifile\" >" );
      }
    }
    sout.println( displayName );
    if( interactive ) {
      sout.println( "</a>" );
    }
  }

  /**
   * Works like printFile but links to /cidir, so the target opens as a listing.
   */
  private void printDir( PrintWriter sout,
                          boolean interactive,
                          File file,
                          String displayName ) {
    long id = registerFile( file );
    if( interactive ) {
      sout.println( "<a href=\"cidir?id=" + id + "\" target=\"cidir\" >" );
    }
    sout.println( displayName );
    if( interactive ) {
      sout.println( "</a>" );
    }
  }


  /**
   * Returns the file's existing id, or a new one, and records the mapping in both directions. Then
   * every entry whose file no longer exists is dropped from both maps, iterating over a copy of
   * the entry set so removal does not disturb the loop. A file that does not exist yet, such as a
   * log not written so far, is removed at once, and its link answers "Unregistered file.".
   */
  private long registerFile( File file ) {
    Long fileId = allFiles.get( file );
    if( fileId == null ) {
      fileId = fileIds.newId();
    }
    registeredFiles.put( fileId, file );
    allFiles.put( file, fileId );
    
    for( Map.Entry<File, Long> entry : new HashSet<Map.Entry<File,Long>>( allFiles.entrySet() ) ) { // recycling
      File currentFile = entry.getKey();
      Long currentId = entry.getValue();
      if( !currentFile.exists() ) {
        registeredFiles.remove( currentId );
        allFiles.remove( currentFile );
      }
    }
    
    return fileId;
  }

  /**
   * Returns the queue directory of a type, e.g. BUILD maps to jobs/build.
   */
  private File getCommandDir( CiJobType jobType ) {
    return new File( jobsDir, jobType.name().toLowerCase() );
  }


  /**
   * Deletes plain files whose name ends in a dot plus one of the given types in lowercase, e.g.
   * ".ship". Subdirectories and files of other types stay.
   */
  private static void cleanAll( File dir, CiJobType[] jobTypes ) {
    for( File file : dir.listFiles() ) {
      if( file.isFile() ) {
        boolean delete = false;
        for( CiJobType jobType : jobTypes ) {
          if( file.getName().endsWith( "." + jobType.name().toLowerCase() ) ) {
            delete = true;
            break;
          }
        }
        if( delete ) {
          file.delete();
        }
      }
    }
  }

  
  /**
   * Marks the job RUNNING, runs the steps for its type, and marks it FINISHED on result 0 or ERROR
   * otherwise. BUILD and SHIP check out and then run the ant target test.build or ship. BSMJARS
   * checks out and runs the jar script. START and STOP run ant directly in the co dir. The second
   * step runs only when the checkout returned 0, and any exception records ERROR with its
   * description.
   */
  private void performJob( CiJob job ) {
    job.performedTimestamp = System.currentTimeMillis();

    job.markStatus( CiJobStatus.RUNNING );

    int result = 0;
    try {
      if( job.jobType == CiJobType.BUILD ) {
        result = checkOut( job );
        if( result == 0 ) {
          result = build( job, "test.build" );
        }
      } else if( job.jobType == CiJobType.SHIP ) {
        result = checkOut( job );
        if( result == 0 ) {
          result = build( job, "ship" );
        }
      } else if( job.jobType == CiJobType.START ) {
        result = start( job );
      } else if( job.jobType == CiJobType.STOP ) {
        result = stop( job );
      } else if( job.jobType == CiJobType.BSMJARS ) {
          result = checkOut( job );
          if( result == 0 ) {
            result = bsmjars( job );
          }
        }
      if( result == 0 ) {
        job.markStatus( CiJobStatus.FINISHED );
      } else {
        job.markStatus( CiJobStatus.ERROR );
      }
    } catch( Exception ex ) {
      job.markStatus( CiJobStatus.ERROR, ExceptionUtils.describe( ex ).toString() );
    }
  }


  /**
   * The file name comes from the installation, so queuing the same installation and type twice
   * rewrites one file and leaves one pending job. loadJobs reads only the name and modification
   * time, not this line.
   */
  private void createJobFile( File dir,
                              CiJob job ) {
    try {
      File file = new File( dir, job.installation.makeFilename() );
      PrintWriter pout = new PrintWriter( file );
      pout.println( dateTimeFormat.format( new Date() ) + " created job " + job.format() );
      pout.close();
    } catch( Exception ex ) {
      handle( ex );
    }
  }


  /**
   * Turns each file in a queue dir into a job. The name is parsed as an installation, the type
   * comes from the directory, and the timestamp from the file's modification time. A name that
   * fails to parse is logged and skipped, and its file stays in the dir.
   */
  private SortedSet<CiJob> loadJobs( CiJobType jobType ) {
    SortedSet<CiJob> jobs = new TreeSet<CiJob>();
    File dir = getCommandDir( jobType );
    for( File file : dir.listFiles() ) {
      try {
        CiInstallation installation = CiInstallation.parse( file.getName(), true );
        CiJob job = new CiJob( this );
        job.installation = installation;
        job.jobType = jobType;
        job.timestamp = file.lastModified();
        jobs.add( job );
      } catch( ParseException ex ) {
        handle( ex );
      }
    }
    return jobs;
  }
  

  /**
   * Keeps jobs/all in step with the configured installations. Files without the .installation
   * suffix, or naming an unknown installation, are deleted; then an empty marker file is created
   * for each configured installation that lacks one.
   */
  private synchronized void checkInstallations() {
    for( File file : allDir.listFiles() ) {
      if( file.isFile() ) {
        boolean keep = false;
        String installationName = file.getName();
        if( installationName.endsWith( ".installation" ) ) {
          try {
            CiInstallation installation = CiInstallation.parse( installationName, true );
            // The lookup uses the case-insensitive map, so a marker that differs only in case is
            // kept.
            if( get( installation.toString() ) != null ) {
              keep = true;
            }
          } catch( ParseException ex ) {
            // ignore
          }
        }
        if( !keep ) {
          file.delete(); // delete invalid installation files
        }
      }
    }
    
    for( CiInstallation installation : getInstallations() ) {
      File poolFile = new File( allDir, installation.makeFilename() );
      if( !poolFile.exists() ) {
        try {
          poolFile.createNewFile();
        } catch( IOException ex ) {
          handle( ex );
        }
      }
    }
  }

  
  /**
   * Reads a properties file from the base dir, first seeding it from the same-named classpath
   * resource when absent. Keys starting with "installation." define installations; all other keys
   * become system properties, which is how ci.sleep, ci.nightly, ci.svnroot and similar settings
   * reach the code that reads them.
   */
  private synchronized void loadConfig( File file, StringBuffer messages ) {
    File configFile = new File( baseDir, file.getName() );

    // Create an initial properties file in the base dir
    if( !configFile.exists() ) {
      OutputStream out = null;
      try {
        out = new FileOutputStream( configFile );
        FileUtils.pipe( getClass().getResourceAsStream( "/de/norvovex/ci/" + file.getName() ), out );
        out.close();
      } catch( Exception ex ) {
        // A failed copy is logged and the stream closed; loading below still runs.
        handle( ex );
        if( out != null ) {
          try {
            out.close();
          } catch( IOException ex1 ) {}
        }
      }
    }

    // Load the properties file
    FileReader fileReader = null;
    try {
      Properties properties = new Properties();
      // Clearing before loading drops installations removed from the file; it happens on every
      // call, for both files.
      installations.clear();
      fileReader = new FileReader( configFile );
      properties.load( fileReader );
      fileReader.close();
      
      for( Object key : properties.keySet() ) {
        String keyName = ( String )key;
        String value = properties.getProperty( keyName );
        if( keyName.startsWith( "installation." ) ) {
          // installation.company.beta.port = 8080
          // installation.company.prod.port = 8090
          String installationName = J.after( keyName, "installation." );
          // For the key installation.company.beta.port, the name becomes company.beta and the
          // property becomes port; because the name is cut at the last dot, names may contain
          // dots.
          installationName = J.beforeLast( installationName, "." );
          // An installation may have several keys; only the first one creates the entry and later
          // keys reuse it.
          CiInstallation installation = get( installationName );
          if( installation == null ) {
            try {
              installation = CiInstallation.parse( installationName, false );
              installations.put( installationName, installation );
            } catch( Exception ex ) {
              String message = "Invalid installation name: '" + installationName + "'";
              messages.append( message );
              handle( ex, message );
            }
          }
          String property = J.afterLast( keyName, "." );
          // Only the port property is applied; other suffixes create the installation but set
          // nothing.
          if( property.equals( "port" ) ) {
            installation.port = Integer.parseInt( value );
          }
        } else {
          // Every other key, e.g. ci.sleep=10000, is copied into the system properties,
          // overwriting any value set on the command line.
          System.setProperty( keyName, value );
        }
      }
    } catch( Exception ex ) {
      if( fileReader != null) {
        try {
          fileReader.close();
        } catch( IOException ex1 ) {}
      }
      handle( ex );
    }
  }


  private CiInstallation get( String name ) {
    return installations.get( name );
  }


  /**
   * Deletes the checkout of the job's installation.
   */
  public int deleteCheckOut( CiJob job ) {
    // Runs "rm -rf co/beta" in the installation's work dir and returns the exit code, or -1 on an
    // exception. It writes to the job's output stream and closes it through J.close.
    int result = 0;
    OutputStream out = null;
    try {
      CiInstallation installation = job.installation;
      out = job.getOutputStream();
      PrintWriter pout = new PrintWriter( out, true );
      long t0 = System.currentTimeMillis();
      pout.println( "delete checkout started: " + installation.toString() );

      File dir = getDir( installation, true );
      List<String> cmd = new ArrayList<String>();
      cmd.add( "rm" );
      cmd.add( "-rf" );
      cmd.add( "co/beta" );
      result = exec( out, cmd, dir );

      long t1 = System.currentTimeMillis();
      pout.println( "delete checkout finished: " + installation.toString() );
      pout.println( ( ( float ) ( t1 - t0 ) / 1000.0 ) + " s" );
    } catch( Exception ex ) {
      handle( ex );
      result = -1;
    } finally {
      J.close( out );
    }
    return result;
  }

  /**
   * checkout
   */
  public int checkOut( CiJob job ) {
    // Runs "svn co <url> co" in the installation's work dir, so the checkout lands in the co
    // subdirectory that build, start and stop use as their working directory. Returns the exit
    // code, or -1 on an exception.
    int result = 0;
    OutputStream out = null;
    try {
      CiInstallation installation = job.installation;
      out = job.getOutputStream();
      PrintWriter pout = new PrintWriter( out, true );
      long t0 = System.currentTimeMillis();
      pout.println( "checkout started: " + installation.toString() );

      // ci.svnroot overrides the default and is stored back in the field, so if the property is
      // later removed, the last value stays.
      svnroot = System.getProperty( "ci.svnroot", svnroot );
      List<String> cmd = new ArrayList<String>();
      cmd.add( "svn" );
      cmd.add( "co" );
      // BSMJARS jobs check out the toolbox bin path below the svn root; all other jobs check out
      // the installation's relative svn path.
      if (job.jobType == CiJobType.BSMJARS) {
        cmd.add( svnroot + "/bsm/trunk/toolbox/bin/" );
      } else {
        cmd.add( svnroot + "/projectile/" + installation.getRelativeSvnUrl() );
      }
      cmd.add( "co" );
      File dir = getDir( installation, true );
      result = exec( out, cmd, dir );

      long t1 = System.currentTimeMillis();
      pout.println( "checkout finished: " + installation.toString() );
      // The elapsed time is printed in seconds, e.g. 2500 ms prints 2.5 s.
      pout.println( ( ( float ) ( t1 - t0 ) / 1000.0 ) + " s" );
    } catch( Exception ex ) {
      handle( ex );
      result = -1;
    } finally {
      // Closes the job stream directly and ignores close errors; the other steps close through
      // J.close.
      if( out != null ) {
        try {
          out.close();
        } catch( IOException ex ) { 
          // ignore
        }
      }
    }
    return result;
  }


  /**
   * build
   */
  public int build( CiJob job,
                    String antTarget ) {

    int result = 0;
    OutputStream out = null;
    try {
      CiInstallation installation = job.installation;
      out = job.getOutputStream();
      PrintWriter pout = new PrintWriter( out, true );
      long t0 = System.currentTimeMillis();
      pout.println( "build started: " + installation.toString() );

      // Runs "ant -Dversion=<version> <target>" in the co dir and returns ant's exit code, or -1
      // on an exception.
      List<String> cmd = new ArrayList<String>();
      cmd.add( "ant" );
      cmd.add( "-Dversion=" + installation.version );
      cmd.add( antTarget );
      File dir = new File( getDir( installation, true ), "co" );
      result = exec( out, cmd, dir );
      // ci.keepcheckout defaults to true. When false, the checkout is deleted after every build
      // whatever its result, and deleteCheckOut asks the job for its output stream again.
      boolean keepcheckout = Boolean.parseBoolean( System.getProperty( "ci.keepcheckout", "true" ) );
      if( !keepcheckout ) {
        deleteCheckOut( job );
      }

      long t1 = System.currentTimeMillis();
      pout.println( "build finished: " + installation.toString() );
      pout.println( ( ( float ) ( t1 - t0 ) / 1000.0 ) + " s" );
    } catch( Exception ex ) {
      handle( ex );
      result = -1;
    } finally {
      J.close( out );
    }
    return result;
  }

  /**
   * bsmjars
   */
  public int bsmjars( CiJob job ) {

    int result = 0;
    OutputStream out = null;
    try {
      CiInstallation installation = job.installation;
      out = job.getOutputStream();
      PrintWriter pout = new PrintWriter( out, true );
      long t0 = System.currentTimeMillis();
      pout.println( "build started: " + installation.toString() );

      // Runs deploy_current_jars.sh with bash inside the checked-out co dir; the keepcheckout rule
      // is the same as for build.
      List<String> cmd = new ArrayList<String>();
      cmd.add( "bash" );
      cmd.add( "deploy_current_jars.sh" );
      File dir = new File( getDir( installation, true ), "co" );
      result = exec( out, cmd, dir );
      boolean keepcheckout = Boolean.parseBoolean( System.getProperty( "ci.keepcheckout", "true" ) );
      if( !keepcheckout ) {
        deleteCheckOut( job );
      }

      long t1 = System.currentTimeMillis();
      pout.println( "build finished: " + installation.toString() );
      pout.println( ( ( float ) ( t1 - t0 ) / 1000.0 ) + " s" );
    } catch( Exception ex ) {
      handle( ex );
      result = -1;
    } finally {
      J.close( out );
    }
    return result;
  }

  
  /**
   * start
   */
  public int start( CiJob job ) {
    // Delegates to startStop, which selects the ant target test.start.
    return startStop( job, true );
  }


  /**
   * stop
   */
  public int stop( CiJob job ) {
    // Delegates to startStop, which selects the ant target test.stop.
    return startStop( job, false );
  }
  

  /**
   * Runs "ant -Dversion=<version>" with test.start or test.stop in the co dir and logs the
   * installation's start URL. performJob uses the returned exit code to choose FINISHED or ERROR.
   */
  private int startStop( CiJob job,
                         boolean start ) {
    int result = 0;
    OutputStream out = null;
    try {
      CiInstallation installation = job.installation;
      out = job.getOutputStream();
      PrintWriter pout = new PrintWriter( out, true );
      long t0 = System.currentTimeMillis();
      pout.println( "starting: " + installation.toString() );
      
      List<String> cmd = new ArrayList<String>();
      cmd.add( "ant" );
      cmd.add( "-Dversion=" + installation.version );
      if( start ) {
        cmd.add( "test.start" );
      } else {
        cmd.add( "test.stop" );
      }
      File dir = new File( getDir( installation, true ), "co" );
      result = exec( out, cmd, dir );

      long t1 = System.currentTimeMillis();
      pout.println( "started: " + installation.toString() );
      pout.println( makeUrl( installation ) );
      pout.println( ( ( float ) ( t1 - t0 ) / 1000.0 ) + " s" );
    } catch( Exception ex ) {
      handle( ex );
      result = -1;
    } finally {
      J.close( out );
    }
    return result;
  }


  /**
   * Builds an installation's start URL from ci.servername, default localhost, and the configured
   * port; the status page probes and links this URL.
   */
  private String makeUrl( CiInstallation installation ) {
    return "http://" + getServerName() + ":" + installation.port + "/projectile/start";
  }

  
  private static String makeCiUrl( int httpport,
                                   CiInstallation installation, 
                                   CiJobType jobType ) {
    if( installation == null || jobType == null ) {
      return "http://" +getServerName() + ":" + httpport + "/ci";
    }
    return "http://" +getServerName() + ":" + httpport + "/ci?" + jobType.name().toLowerCase() + "=" + installation.toString();
  }

  
  private static String getServerName() {
    return System.getProperty( "ci.servername", "localhost" );
  }

  
  /**
   * Starts the command in dir with the current environment plus ANT_OPTS, copying stdout and
   * stderr concurrently into out so neither pipe fills and blocks the process. Both copy threads
   * are joined before waitFor, so all output precedes the "Execution result" line. Returns the
   * exit code, or -1 on an I/O failure such as a missing command.
   */
  private int exec( OutputStream out, 
                    List<String> cmd,
                    File dir ) {
    int result = 0;
    
    String[] cmdarray = cmd.toArray( new String[cmd.size()] );
    // Any ANT_OPTS from the parent environment is replaced, not extended.
    Map<String,String> environment = new HashMap<String,String>( System.getenv() );
    environment.put( "ANT_OPTS", "-Xmx812m -Dfile.encoding=ISO-8859-1" );
    String[] envp = new String[environment.size()];
    int index = 0;
    for( String name : environment.keySet() ) {
      envp[index++] = name + "=" + environment.get( name );
    }
    
    Process process = null;
    InputStream in = null;
    InputStream err = null;
    try {
      process = Runtime.getRuntime().exec( cmdarray, envp, dir );
      in = process.getInputStream();
      err = process.getErrorStream();
      Thread t1 = FileUtils.pipeBackground( in, out );
      Thread t2 = FileUtils.pipeBackground( err, out );
      t1.join();
      t2.join();
      result = process.waitFor();
      out.write( ( "Execution result: " + result + "\n" ).getBytes() );
    } catch( IOException ex ) {
      handle( ex );
      result = -1;
    } catch( InterruptedException ex ) {
      handle( ex ); 
    } finally {
      J.close( in );
      J.close( err );
    }
    return result;
  }


  /**
   * Returns the work directory named after the installation under work; with mkdirs true, it is
   * created if needed.
   */
  private File getDir( CiInstallation installation,
                       boolean mkdirs ) {
    File dir = new File( workDir, installation.toString() );
    if( mkdirs ) {
      dir.mkdirs();
    }
    return dir;
  }

  
  /**
   * Creates both the work dir and the ships dir on every call.
   */
  private File getShipsDir( CiInstallation installation ) {
    File dir = getDir( installation, true );
    File shipDir = new File( dir, "ships" );
    shipDir.mkdirs();
    return shipDir;
  }


  /**
   * Handles /ci. A query like "build=x" enqueues a job of the type named by the key, matched
   * case-insensitively, for the installation named by the value, and answers with the freshly
   * rendered interactive status page. Unknown types or installations are reported in the page's
   * red status box; without a query, the page is only rendered.
   */
  public void handle( HttpExchange exchange ) throws IOException { 
    StringBuffer messages = new StringBuffer();
    String method = exchange.getRequestMethod();
    if( method.equalsIgnoreCase( "GET" ) ||
        method.equalsIgnoreCase( "POST" ) ) {
      String uri = exchange.getRequestURI().toString();
      if( uri.indexOf( "?" ) != -1 ) {
        uri = J.afterFirst( uri, "?" );
        if( uri.indexOf( "=" ) != -1 ) {
          String cmd = J.beforeFirst( uri, "=" );
          String value = J.afterFirst( uri, "=" );

          // Create and execute job
          CiJob job = new CiJob( this );
          job.timestamp = System.currentTimeMillis();
          // get uses the case-insensitive map, so "?build=X" finds installation x.
          job.installation = get( value );
          if( job.installation != null ) {
            boolean cmdOk = false;
            for( CiJobType jobType : CiJobType.values() ) {
              if( cmd.equalsIgnoreCase( jobType.name() ) ) {
                cmdOk = true;
                job.jobType = jobType;
                createJobFile( getCommandDir( jobType ), job );
                break;
              }
            }
            if( !cmdOk ) {
              messages.append( "Unknown command: " + cmd );
            }
          } else {
            messages.append( "Unknown installation: " + value );
          }
        }
      }
      Headers responseHeaders = exchange.getResponseHeaders();
      responseHeaders.set( "Content-Type", "text/html" );
      // The page is sent chunked, since length 0 means unknown, by streaming the file that
      // createStatusHtml just wrote.
      exchange.sendResponseHeaders( 200, 0 );
      PrintWriter out = new PrintWriter( exchange.getResponseBody() );

      InputStream in = new FileInputStream( 
          createStatusHtml( messages.length() > 0 ?
                              messages.toString() : null, true ) );
      FileUtils.pipe( in, out );
      in.close();
      
      out.close();
      exchange.close();
    }
  }

  
  public File getJobsDir() {
    return jobsDir;
  }

  /**
   * Returns the status dir of a status, e.g. FINISHED maps to status/finished.
   */
  public File getStatusDir( CiJobStatus status ) {
    return new File( statusDir, status.name().toLowerCase() );
  }


  /**
   * Routes the exception to the logger at fatal level with no message.
   */
  public void handle( Exception ex ) {
    handle( ex, null );
  }


  public void handle( Exception ex,
                      String message ) {
    logger.fatal( message, ex );
  }


  /**
   * Plain messages are also logged at fatal level, so they are written unless the logger is
   * switched off.
   */
  public void log( String message ) {
    logger.fatal( message );
  }


  /**
   * Moves a status file into the archive as "<id>.<old name>", then deletes the oldest archive
   * files until at most ci.archivesize remain, default 100. With 102 files and size 100, the two
   * with the oldest modification times are deleted.
   */
  public void moveToArchive( File statusFile ) {
    statusFile.renameTo( new File( archiveDir, archiveIds.newId() + "." + statusFile.getName() ) );
    int archivesize = 100;
    try {
      archivesize = Integer.parseInt( System.getProperty( "ci.archivesize", "100" ) );
    } catch( NumberFormatException ex ) {
      handle( ex, "Invalid system property ci.archivesize" );
    }
    
    // FileWithAge orders oldest first, so the iterator's first element is always the oldest
    // remaining file.
    SortedSet<FileWithAge> files = new TreeSet<FileWithAge>();
    for( File file : archiveDir.listFiles() ) {
      if( file.isFile() ) {
        files.add( new FileWithAge( file ) );
      }
    }
    while( files.size() > archivesize ) {
      FileWithAge file = files.iterator().next();
      files.remove( file );
      file.file.delete();
    }
  }


  /**
   * Helper class to sort files by modification date.
   */
  static class FileWithAge 
    implements Comparable<FileWithAge> {
    
    private File file;
    
    public FileWithAge( File file ) {
      this.file = file;
    }
    
    
    /**
     * Orders by lastModified, older first. Equal times fall back to File.compareTo on the path, so
     * two different files never compare equal and both survive in a TreeSet. The long difference
     * is reduced to its sign rather than cast to int.
     */
    public int compareTo( FileWithAge o ) {
      long diff = file.lastModified() - o.file.lastModified();
      if( diff < 0 ) {
        return -1;
      }
      if( diff > 0 ) {
        return 1;
      }
      return file.compareTo( o.file );
    }
    
  }
  
  
  /**
   * Sort key for directory listings. Equality and hash follow the wrapped File, so compareTo
   * returning 0 for the same file agrees with equals.
   */
  private static class FileKey
    implements Comparable<FileKey>{

    private File file;
    
    public FileKey( File file ) {
      this.file = file;
    }

    
    /**
     * Directories sort before files, then names compare case-sensitively, e.g. "B" before "a". Two
     * different files with the same name would compare 0, which cannot happen within one
     * directory.
     */
    public int compareTo( FileKey o ) {
      if( o.equals( this ) ) {
        return 0;
      }
      if( file.isDirectory() && !o.file.isDirectory() ) {
        return -1;
      }
      if( !file.isDirectory() && o.file.isDirectory() ) {
        return 1;
      }
      return file.getName().compareTo( o.file.getName() );
    }
    
    
    public int hashCode() {
      return file.hashCode();
    }

    
    public boolean equals( Object o ) {
      if( o instanceof FileKey ) {
        return file.equals( ( ( FileKey )o ).file );
      }
      return false;
    }
    
  }
  
}
