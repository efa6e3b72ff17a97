/*
 * Runs a built application directory in this process, and optionally an embedded Tomcat that
 * serves the Restlet REST application plus hello, start and mobile servlets under /projectile.
 * Options are set through the setters before startServer, which reads them. stopServer stops
 * Tomcat and the server and, by default, deletes the run dir, the Tomcat base dir and the link.
 * Because Server is driven through static calls and System properties, the effects are
 * process-wide. checkRun is a start/stop pass that keeps the files.
 */
package de.norvovex.builder;

import com.google.common.io.Files;
import com.cyteto.bsmcommons.net.Network;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.H2Utils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.restlet.ext.servlet.ServerServlet;

public class ProjectileRunner {

	private boolean sqlConsole = false;

	private boolean webServerStarted = false;

	private boolean deleteFilesOnStop = true;

	private boolean runDaemons = false;

	private boolean startRestServer = false;

	private boolean restNeedsCredential = false;

	private File dir;

	/**
	 * -1 means startServer picks a free port; the chosen port is stored, so a later start on this
	 * runner reuses it.
	 */
	private int tomcatPort = -1;

	/**
	 * Created with the runner even when REST is off; stopServer calls stop on it in either case.
	 */
	private Tomcat tomcat = new Tomcat();
	private Context tomcatProjectileContext;
	private File tomcatBaseDir;

	private boolean initializeCharts = true;

	private File symbolicLink;

	public ProjectileRunner( File dir, File symbolicLink ) {
		this.dir = dir;
		this.symbolicLink = symbolicLink;
	}

	/* Just for testing the simple servlet configuration */
	class HelloWorldServlet extends HttpServlet {

		public void doGet( HttpServletRequest req, HttpServletResponse res )
			throws ServletException, IOException {

			res.getOutputStream().println( "Hello World!" );
			res.getOutputStream().close();
		}
	}

	/**
	 * Start the projectile server and, if enabled, an embedded tomcat serving
	 * the REST api.
	 * 
	 * @return true if the server has started
	 */
	public boolean startServer() throws IOException, SQLException,
		javax.servlet.ServletException, org.apache.catalina.LifecycleException {
		ApplicationPath.setApplicationPath( dir.getAbsolutePath() );

		// The property is only set when charts are disabled, so the value written there is always
		// "false".
		if (!initializeCharts) {
			System.setProperty( "de.norvovex.test.initializeCharts",
					   initializeCharts ? "true" : "false" );
		}

		UsageLog.THREAD_DISABLED = true;

		// Built from dir directly, not through the link, and used only for the console message
		// below.
		String jdbcURL =
			"jdbc:h2:" + dir.getCanonicalPath() + "/data/h2/projectile";

		if ( sqlConsole ) {
			// Guards the H2 web server so it starts at most once per runner, even across repeated
			// startServer calls.
			if ( !webServerStarted ) {
				webServerStarted = true;
				H2Utils.startServer( new File( dir, "data/h2" ) );
			}
			System.out.println( "Start WebInterface: "
					+ "http://203.0.113.10:8082" );
			System.out.println( "JDBC-URL is:\n" + jdbcURL );
		}

		System.setProperty( "bsm.sql.stopIfDefaultConnectionFails", "false" );
		System.setProperty( "bsm.sql.trueIfDefaultConnectionFails", "true" );

		Server.setRunDaemons( runDaemons );

		// Both calls must return true; the && skips hasStarted when startServer returns false. The
		// REST part below runs whatever ok is.
		boolean ok =
			Server.startServer() && Server.hasStarted();

		if ( startRestServer ) {
			System.setProperty( "bsm.rest", "true" );
			System.setProperty( "bsm.rest.needCredential",
			   restNeedsCredential ? "true" : "false" );

			tomcatBaseDir = Files.createTempDir();
			if ( tomcatPort == -1 ) {
				tomcatPort = Network.findFreePort();
			}
			tomcat.setPort( tomcatPort );
			// ids that are document links (team calendar entries) come with encoded slashes
			tomcat.getConnector().setEncodedSolidusHandling( "passthrough" );
			// Points catalina.home at the temp base dir, which stopServer later deletes when
			// deleteFilesOnStop is set.
			System.setProperty( "catalina.home",
				tomcatBaseDir.getAbsolutePath() );

			File projectileSubDir =
				new File( tomcatBaseDir, "projectile" );
			projectileSubDir.mkdirs();

			tomcatProjectileContext =
				tomcat.addContext( "/projectile",
					projectileSubDir.getAbsolutePath() );

			// Tells the Restlet ServerServlet which application class to load.
			tomcatProjectileContext.addParameter(
				"org.restlet.application", 
				"de.norvovex.api.rest.ProjectileRestletApplication");

			ServerServlet restServlet = new ServerServlet();
			// The REST servlet is initialised with the config of a SimpleServletContext before it
			// is registered with Tomcat.
			SimpleServletContext context = new SimpleServletContext();
			restServlet.init( context.getServletConfig() );

			Tomcat.addServlet( tomcatProjectileContext, "rest", restServlet );
			Tomcat.addServlet( tomcatProjectileContext,
				"hello", new HelloWorldServlet() );
			Tomcat.addServlet( tomcatProjectileContext,
				"start", new HelloWorldServlet() );
			tomcatProjectileContext.addServletMapping( "/rest/*", "rest" );
			tomcatProjectileContext.addServletMapping( "/hello", "hello" );
			tomcatProjectileContext.addServletMapping( "/start", "start" );
			Tomcat.addServlet( tomcatProjectileContext, "mobile", new de.norvovex.gui.mobile.MServlet() );
			tomcatProjectileContext.addServletMapping( "/mobile", "mobile" );
	
			tomcat.start();
		}
		return ok;
	}

	public boolean isSqlConsole() {
		return sqlConsole;
	}

	public void setSqlConsole( boolean sqlConsole ) {
		this.sqlConsole = sqlConsole;
	}

	/**
	 * A Tomcat LifecycleException is swallowed so that Server shutdown and file cleanup still run.
	 * Cleanup is governed by deleteFilesOnStop, which is true by default.
	 */
	public void stopServer() {
		if ( tomcat != null ) {
			try {
				tomcat.stop();
			} catch ( org.apache.catalina.LifecycleException ex ) {
				// ignore
			}
		}
		Server.shutdown( false );
		Server.setNull();
		if ( deleteFilesOnStop ) {
			FileUtils.rmdir( dir );
			if ( tomcatBaseDir != null ) {
				FileUtils.rmdir( tomcatBaseDir );
			}
			if ( symbolicLink != null ) {
				symbolicLink.delete();
			}
		}
	}

	public boolean isDeleteFilesOnStop() {
		return deleteFilesOnStop;
	}

	public void setDeleteFilesOnStop( boolean deleteFilesOnStop ) {
		this.deleteFilesOnStop = deleteFilesOnStop;
	}

	public boolean isRunDaemons() {
		return runDaemons;
	}

	public void setRunDaemons( boolean runDaemons ) {
		this.runDaemons = runDaemons;
	}

	/**
	 * Used by ProjectileBuilder after a fresh build: deleteFilesOnStop is false so the build
	 * stays, and REST is off because startRestServer keeps its false default.
	 */
	public static void checkRun( File dir, File symbolicLink ) throws IOException, SQLException,
		javax.servlet.ServletException, LifecycleException {
		ProjectileRunner run =
			new ProjectileRunner( dir, symbolicLink );
		run.setDeleteFilesOnStop( false );
		run.startServer();
		run.stopServer();
	}

	public boolean isStartRestServer() {
		return startRestServer;
	}

	public void setStartRestServer( boolean startRestServer ) {
		this.startRestServer = startRestServer;
	}

	public int getTomcatPort() {
		return tomcatPort;
	}

	public void setTomcatPort( int tomcatPort ) {
		this.tomcatPort = tomcatPort;
	}

	public boolean getRestNeedsCredential() {
		return restNeedsCredential;
	}

	public void setRestNeedsCredential( boolean restNeedsCredential ) {
		this.restNeedsCredential = restNeedsCredential;
	}

	public void setInitializeCharts( boolean initializeCharts ) {
		this.initializeCharts = initializeCharts;
	}



	public static String hello() {
		return "hello";
	}
}
