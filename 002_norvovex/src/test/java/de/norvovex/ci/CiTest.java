/*
 * Runs the CI tool end to end over HTTP. Once for the class, the tool starts through `Main.main(
 * "ci" )` with user.home moved to a temp dir, which holds its properties and a single
 * installation, 3.trunk. Its svn root is a local repository built with svnadmin and svn import
 * from a tiny ant build file. Tests then queue jobs through /ci. `runJob` polls the page until the
 * job shows under a status heading and then fetches its log from /cifile.
 */
package de.norvovex.ci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the CI tool as "Main ci" with its home in a temp dir, on a free port, against a local svn
 * repository that holds a tiny ant build (needs svn, svnadmin and ant on the path).
 */
public class CiTest {

   /**
    * Set once in `startCi` and read by every request helper.
    */
   private static int port;
   private static File home;

   @BeforeAll
   public static void startCi() throws Exception {
      File tmp = Files.createTempDirectory( "ci-test" ).toFile();
      File repo = new File( tmp, "svn" );
      // `svn import` puts the contents of src at the repository root, so the repository holds
      // projectile/trunk.
      File source = new File( tmp, "src/projectile/trunk" );
      source.mkdirs();
      // The build file defines only the target test.build, which echoes the version property. The
      // ship test expects BUILD FAILED from it.
      write( new File( source, "build.xml" ),
            "<project name=\"tiny\" default=\"test.build\">\n"
            + "  <target name=\"test.build\"><echo message=\"tiny build of version ${version}\"/></target>\n"
            + "</project>\n" );
      String svnroot = "file://" + repo.getAbsolutePath();
      run( tmp, "svnadmin", "create", repo.getPath() );
      run( tmp, "svn", "import", "-q", "-m", "tiny", new File( tmp, "src" ).getPath(), svnroot );

      home = new File( tmp, "home" );
      File baseDir = new File( home, ".projectileci" );
      baseDir.mkdirs();
      port = freePort();
      // HTTP port, sleep value and svn root for the tool, read from .projectileci under the
      // redirected home.
      write( new File( baseDir, "projectileci.properties" ),
            "ci.httpport=" + port + "\nci.sleep=500\nci.svnroot=" + svnroot + "\n" );
      // Declares the one installation, 3.trunk, with a port of its own.
      write( new File( baseDir, "installations.properties" ), "installation.3.trunk.port=" + freePort() + "\n" );

      String userHome = System.getProperty( "user.home" );
      // The home is swapped only while `main` runs and is restored in `finally` even if start-up
      // throws. The tests then reach the tool on `port`, so it keeps serving after `main` returns.
      System.setProperty( "user.home", home.getPath() );
      try {
         Main.main( "ci" );
      } finally {
         System.setProperty( "user.home", userHome );
      }
   }

   @Test
   public void buildJobChecksOutAndRunsAnt() throws Exception {
      String page = get( "/ci" );
      // The overview lists the installation together with its build link.
      assertTrue( page.contains( "3.trunk" ) && page.contains( "ci?build=3.trunk" ), page );

      String log = runJob( "build", "Finished:" );
      assertTrue( log.contains( "Checked out revision 1." ), log );
      assertTrue( log.contains( "tiny build of version 3" ), log );
      assertTrue( log.contains( "BUILD SUCCESSFUL" ), log );
      assertTrue( log.contains( "Status set to FINISHED" ), log );
      // The checkout lands in work/3.trunk/co under the base dir.
      assertTrue( new File( home, ".projectileci/work/3.trunk/co/build.xml" ).isFile() );
   }

   @Test
   public void failingAntTargetPutsTheJobInError() throws Exception {
      String log = runJob( "ship", "Error:" );
      assertTrue( log.contains( "BUILD FAILED" ), log );
      assertTrue( log.contains( "Status set to ERROR" ), log );
   }

   @Test
   public void unknownInstallationIsReported() throws Exception {
      assertTrue( get( "/ci?build=9.trunk" ).contains( "Unknown installation: 9.trunk" ) );
      // The installation is known here, so only the command is refused.
      assertTrue( get( "/ci?deploy=3.trunk" ).contains( "Unknown command: deploy" ) );
   }

   /**
    * Queues the job through /ci and returns its log, read through /cifile once the page lists
    * the job under the given status heading.
    */
   private static String runJob( String command, String heading ) throws Exception {
      // The job as the page names it, e.g. "3.trunk.installation.build".
      String name = "3.trunk.installation." + command;
      String page = get( "/ci?" + command + "=3.trunk" );
      // the workers reload the installations while they run; ask again if one had none just now
      for( int i = 0; i < 5 && page.contains( "Unknown installation" ); i++ ) {
         page = get( "/ci?" + command + "=3.trunk" );
      }
      // Matches the heading, then the first list item under it, whose link carries a numeric id
      // (group 1) and the job name. The job must therefore be the first entry under that heading.
      Pattern link = Pattern.compile( Pattern.quote( heading ) + "\\s*</h3>\\s*<ul>\\s*<li>\\s*<a href=\"cifile\\?id=(\\d+)\"[^>]*>\\s*"
            + Pattern.quote( name ) );
      // Waits up to 120000 ms, i.e. two minutes, polling every 300 ms; on timeout the assertion
      // fails with the last page.
      long end = System.currentTimeMillis() + 120000;
      Matcher matcher = link.matcher( page );
      while( !matcher.find() ) {
         assertTrue( System.currentTimeMillis() < end, "job " + name + " not under " + heading + ":\n" + page );
         Thread.sleep( 300 );
         page = get( "/ci" );
         matcher = link.matcher( page );
      }
      return get( "/cifile?id=" + matcher.group( 1 ) );
   }

   private static String get( String path ) throws Exception {
      // The stream is closed in `finally` even when reading fails.
      InputStream in = new URL( "http://localhost:" + port + path ).openStream();
      try {
         return read( in );
      } finally {
         in.close();
      }
   }

   private static String read( InputStream in ) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int count;
      while( ( count = in.read( buffer ) ) != -1 ) {
         bytes.write( buffer, 0, count );
      }
      // Decoded with the platform default charset.
      return bytes.toString();
   }

   private static int freePort() throws Exception {
      // Port 0 lets the system pick a free port; the socket is closed so the tool or an
      // installation can bind that number.
      ServerSocket socket = new ServerSocket( 0 );
      int free = socket.getLocalPort();
      socket.close();
      return free;
   }

   private static void write( File file, String text ) throws Exception {
      PrintWriter out = new PrintWriter( file, "UTF-8" );
      out.print( text );
      out.close();
   }

   private static void run( File dir, String... command ) throws Exception {
      // Stderr is merged into stdout, and the output is drained before `waitFor`, so a full pipe
      // cannot hold the process up.
      Process process = new ProcessBuilder( command ).directory( dir ).redirectErrorStream( true ).start();
      String output = read( process.getInputStream() );
      // A nonzero exit fails the set-up, with the command and its output in the message.
      assertEquals( 0, process.waitFor(), String.join( " ", command ) + ":\n" + output );
   }

}
