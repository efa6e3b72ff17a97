/*
 * Writes a small distribution tree into a temporary directory and builds an installation from it
 * with ProjectileBuilder. The build runs in a child JVM that calls this class's main, with the
 * tree as working directory and its output in build.log. The tree switches on the timeTracker
 * module but not crm, and carries copy, patch and filter files, a server tree and two scripts.
 * buildAndCheck then asserts on what the build must copy, fill, patch, leave out, start and cache.
 * Each test deletes its temporary root in finally.
 */
package de.norvovex.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class ProjectileBuilderTest {

   /**
    * Builds the version given (else the standard one) into the directory given, from the
    * distribution tree that is the working directory (where the builder reads it from).
    */
   public static void main( String[] args ) throws Exception {
      // The first argument is the target directory and the second the version, "standard" if
      // absent. System.exit ends the child JVM even if threads started by the build are still
      // alive, so the parent's waitFor can return with exit code 0.
      new ProjectileBuilder().build( new File( args[0] ), args.length > 1 ? args[1] : "standard" );
      System.exit( 0 );
   }

   /**
    * Creates missing parent directories first, so nested paths like
    * beta/versions/standard/copy/config can be written in one call. The text is written as UTF-8.
    */
   private static void write( File root, String path, String text ) throws IOException {
      File file = new File( root, path );
      file.getParentFile().mkdirs();
      Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
   }

   private static String read( File file ) throws IOException {
      return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
   }

   private static void distribution( File dist ) throws IOException {
      write( dist, "compiletime.deps", "tomcat.majorversion=8\n" );
      write( dist, "project.properties", "useTimeTracker=true\n" );
      write( dist, "project.repos", "" );
      write( dist, "ant-like-maven.properties", "" );
      write( dist, "build.xml", "<project><applyFiles module=\"timeTracker\" if=\"useTimeTracker\"/>"
         + "<applyFiles module=\"crm\" if=\"useCrm\"/><applyScript module=\"timeTracker\" if=\"useTimeTracker\"/></project>" );
      write( dist, "beta/versions/standard/apply.properties", "" );
      write( dist, "beta/versions/standard/copy/config/System_Default.xml",
         "<Document type=\"System\"><Field name=\"System\" type=\"STRING\" value=\"Default\"/></Document>" );
      write( dist, "beta/versions/standard/copy/config/DocumentTemplate_Employee.xml",
         "<Document type=\"DocumentTemplate\"><Field name=\"DocumentType\" type=\"STRING\" value=\"Employee\"/>"
            + "<Field name=\"Name\" type=\"STRING\"><Property name=\"Type\" type=\"STRING\" value=\"STRING\"/></Field></Document>" );
      write( dist, "beta/versions/standard/patch/config/DocumentTemplate_Employee.xml", "<Document type=\"DocumentTemplate\">"
         + "<Field name=\"Name\" type=\"STRING\"><Property name=\"Caption\" type=\"STRING\" value=\"Surname\"/></Field></Document>" );
      write( dist, "beta/versions/standard/filter/config/bsm.default.properties", "http.port=@HTTP_PORT@\n" );
      write( dist, "beta/versions/standard/tomcat/tomcat8/webapps/projectile/WEB-INF/web.xml", "<web-app/>" );
      write( dist, "beta/modules/timeTracker/copy/config/timeTracker.properties", "tracker=on\n" );
      write( dist, "beta/modules/timeTracker/apply.xml", "<project default=\"apply\"><target name=\"apply\">"
         + "<addField document=\"DocumentTemplate_Employee\" name=\"TrackingRestriction\" type=\"DATETIME\"/>"
         + "</target></project>" );
      write( dist, "beta/modules/crm/copy/config/crm.properties", "crm=on\n" );
      write( dist, "src/scripts2/Action_standard_Hello.bsh", "" );
      write( dist, "src/scripts2/Action_other_Hello.bsh", "" );
   }

   private static void build( File root, File dist, File dir, String version ) throws Exception {
      File log = new File( root, "build.log" );
      // Runs main with the java binary of the running JVM and the same classpath, in a fresh
      // process whose working directory is the distribution tree.
      Process build = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(), "-cp",
         System.getProperty( "java.class.path" ), ProjectileBuilderTest.class.getName(), dir.getAbsolutePath(), version )
         .directory( dist ).redirectErrorStream( true ).redirectOutput( log ).start();
      // If the build runs longer than five minutes this assertion fails. A non-zero exit fails
      // with the build log as the message.
      assertTrue( build.waitFor( 5, TimeUnit.MINUTES ) );
      assertEquals( 0, build.exitValue(), read( log ) );
   }

   @Test
   public void buildsAnInstallationFromTheDistributionTreeAndRunsItOnce() throws Exception {
      // The temporary root holds the tree (dist), the installation (app), build.log and the cache
      // directory dists/cache checked at the end.
      File root = Files.createTempDirectory( "builder" ).toFile();
      File dist = new File( root, "dist" );
      distribution( dist );
      try {
         buildAndCheck( root, dist, new File( root, "app" ) );
      } finally {
         FileUtils.rmdir( root );
      }
   }

   /** A version's apply.properties wins over the standard one: the module it switches on is applied. */
   @Test
   public void theApplyPropertiesOfAVersionWinOverTheStandardOnes() throws Exception {
      File root = Files.createTempDirectory( "builder" ).toFile();
      File dist = new File( root, "dist" );
      File dir = new File( root, "app" );
      distribution( dist );
      // The standard apply.properties switches crm off and the custom one switches it on. Building
      // "custom" and finding crm.properties shows that the version's value won.
      write( dist, "beta/versions/standard/apply.properties", "useCrm=false\n" );
      write( dist, "beta/versions/custom/apply.properties", "useCrm=true\n" );
      try {
         build( root, dist, dir, "custom" );
         assertTrue( new File( dir, "config/crm.properties" ).isFile() );
      } finally {
         FileUtils.rmdir( root );
      }
   }

   private static void buildAndCheck( File root, File dist, File dir ) throws Exception {
      build( root, dist, dir, "standard" );

      // files of the standard tree (placeholders filled) and of the module switched on, not of the other
      assertEquals( "http.port=8080\nbsm.openoffice.test=false\n", read( new File( dir, "config/bsm.default.properties" ) ) );
      assertTrue( new File( dir, "config/timeTracker.properties" ).isFile() );
      assertFalse( new File( dir, "config/crm.properties" ).exists() );
      // The version's tomcat8 tree ends up under thirdparty/tomcat in the installation.
      assertTrue( new File( dir, "thirdparty/tomcat/webapps/projectile/WEB-INF/web.xml" ).isFile() );
      assertTrue( new File( dir, "scripts/Action_standard_Hello.bsh" ).isFile() );
      assertFalse( new File( dir, "scripts/Action_other_Hello.bsh" ).exists() );
      assertTrue( new File( dir, "config/installation.properties" ).isFile() );
      assertTrue( new File( dir, "checktables" ).isFile() );
      // the module's script added its field to the document type, the standard patch a field's caption
      Document employee = XmlReader.read( new File( dir, "config/DocumentTemplate_Employee.xml" ), "0" );
      assertEquals( "Surname", employee.getProperty( "Name", "Caption" ).stringValue() );
      assertEquals( "DATETIME", employee.getProperty( "TrackingRestriction", "Type" ).stringValue() );
      Document system = XmlReader.read( new File( dir, "config/System_Default.xml" ), "0" );
      // The installation's System document is expected to have StartTimeServer false, a field the
      // tree's System_Default.xml does not set.
      assertFalse( system.booleanValue( "StartTimeServer" ) );
      Document jdbc = XmlReader.read( new File( dir, "config/JDBC_Default.xml" ), "0" );
      // The URL is derived from the tree's canonical path plus
      // target/integration/app/data/h2/projectile. The database file checked next lies in the
      // installation's own data/h2.
      assertEquals( "jdbc:h2:" + dist.getCanonicalPath() + "/target/integration/app/data/h2/projectile", jdbc.stringValue( "URL" ) );
      // the check run started the server on the installation, and the build was cached
      assertTrue( new File( dir, "data/h2/projectile.mv.db" ).isFile() );
      assertTrue( new File( root, "dists/cache/standard-noff.zip" ).isFile() );
   }

}
