/*
 * Assembles a runnable application directory from the local "beta" source tree. buildImpl copies
 * the standard version's files, then the files of each enabled module, then the chosen version's
 * files, with token filtering applied. It then runs each layer's apply.xml Ant script and XML
 * patches in the same order, and writes the JDBC config and System_Default settings. build wraps
 * buildImpl in an optional zip cache under ../dists/cache, and a fresh build is smoke-tested with
 * ProjectileRunner.checkRun before it is zipped. install skips building and unpacks a prebuilt
 * workdir.zip from the classpath instead. The flags read by build and install must be set through
 * the setters before those calls.
 */
package de.norvovex.builder;

import com.google.common.io.Files;
import com.cyteto.v20.ant.AddCollectionEntryTask;
import com.cyteto.v20.ant.AddDocumentPropertyTask;
import com.cyteto.v20.ant.AddFieldPropertyTask;
import com.cyteto.v20.ant.AddFieldTask;
import com.cyteto.v20.ant.AntUtils;
import com.cyteto.v20.ant.CompareDocumentsTask;
import com.cyteto.v20.ant.CopyDocumentFieldValueTask;
import com.cyteto.v20.ant.CopyDocumentFieldValuesTask;
import com.cyteto.v20.ant.CopyFieldValueTask;
import com.cyteto.v20.ant.DatevTask;
import com.cyteto.v20.ant.MoveFieldTask;
import com.cyteto.v20.ant.PatchXmlTask;
import com.cyteto.v20.ant.RemoveCollectionEntryTask;
import com.cyteto.v20.ant.RemoveDocumentPropertyTask;
import com.cyteto.v20.ant.RemoveFieldPropertyTask;
import com.cyteto.v20.ant.RemoveFieldTask;
import com.cyteto.v20.ant.SetFieldPropertyTask;
import com.cyteto.v20.ant.SetFieldValueTask;
import com.cyteto.v20.ant.UpdateCollectionsTask;
import com.cyteto.v20.application.installation.InstallationProperties;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.datastore.xml.XmlWriter;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.fulltext.lucene.LuceneTask;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.ZipUtils;
import com.cyteto.v20.util.apt.AptConvertTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ProjectileBuilder {

	/**
	 * Relative to the working directory; each cached build is one zip here, named by
	 * createCacheName plus ".zip".
	 */
	private static final File CACHE_DIR = new File( "../dists/cache" );


	/**
	 * Relative to the working directory. When non-null, createJdbc links this path to the build
	 * dir and routes the H2 URL through it, so the database URL does not depend on the temp dir's
	 * name; set it to null to use the dir path directly.
	 */
	private File symbolicLink = new File( "target/integration/app" );



	/**
	 * When set through setJdbc, createJdbc uses this connection instead of creating an H2 one, but
	 * still changes its name and table-name casing in place.
	 */
	private JDBC jdbc = null;



	public File getSymbolicLink() {
		return symbolicLink;
	}



	public void setSymbolicLink( File symbolicLink ) {
		this.symbolicLink = symbolicLink;
	}

	private boolean needOffice = false;
	private boolean startTimedActions = false;

	private boolean showBanner = true;
	private boolean useCaching = true;

	/**
	 * One hour, i.e. 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private long maxCacheTimeMs = 60 * 60 * 1000;




	/**
	 * Build projectile.
	 *
	 * @param version
	 *            - projectile version, e.g. standard
	 * @return the dir where projectile has been build.
	 * @throws Exception
	 *             if the build fails
	 */
	public File build( String version ) throws Exception {
		// Each call gets a new temp dir, which the caller then owns.
		File dir = Files.createTempDir();
		build( dir, version );
		return dir;
	}



	private void log( Object line ) {
		System.out.println( line );
	}



	/**
	 * For example, version "standard" with needOffice false gives "standard-noff", so builds with
	 * and without the office test are cached separately.
	 */
	private String createCacheName(String version) {
		return version + "-" + (needOffice ? "off" : "noff");
	}

	/**
	 * Build projectile into a specific directory.
	 *
	 * @param dir
	 *            - the output dir
	 * @param version
	 *            - projectile version, e.g. standard
	 * @throws Exception
	 *             if the build fails
	 */
	public void build( File dir, String version ) throws Exception {
		XmlWriter.useNewSerializer = true;

		// Runs before the cache check, so the link and banner are set up even when the build comes
		// from the cache.
		JDBC jdbc = createJdbc( dir );
		showBanner( dir, jdbc );

		if ( useCaching ) {
			// reuse a cached build if it is young enough, otherwise build and cache it
			File cachedVersion =
				new File( CACHE_DIR,
					createCacheName( version ) + ".zip" );
			boolean fromCache = false;
			if ( cachedVersion.exists() ) {
				long timestamp = cachedVersion.lastModified();
				long now = System.currentTimeMillis();
				// A cached zip modified 30 minutes ago with the default limit gives 1,800,000 <=
				// 3,600,000, so it is unzipped; at 90 minutes it is deleted and rebuilt. An age
				// exactly equal to the limit still counts as fresh.
				if ( (now - timestamp) <= maxCacheTimeMs ) {
					ZipUtils.unzip( cachedVersion, dir );
					fromCache = true;
				} else {
					cachedVersion.delete();
				}
			}
			if ( !fromCache ) {
				cachedVersion.getParentFile().mkdirs();
				buildImpl( dir, version, jdbc );
				// Starts and stops the server once, keeping the files; if this throws, the zip
				// below is never written, so a build that fails to start is not cached.
				ProjectileRunner.checkRun( dir, symbolicLink );
				ZipUtils.zip( dir, cachedVersion );
			}
		}
		else {
			buildImpl( dir, version, jdbc );
			ProjectileRunner.checkRun( dir, symbolicLink );
		}
	}



	private void showBanner( File dir, JDBC jdbc )
		throws IOException {
		if ( showBanner ) {
			log( "Current dir     : "
					+ new File( "." ).getCanonicalPath() );
			log( "Application dir : "
					+ dir.getAbsolutePath() );
			log( "Symbolic link   : "
					+ ( symbolicLink == null ? "-" : symbolicLink ) );
			log( "JDBC URL        : "
					+ jdbc.getURL() );
			System.out
				.println( "-----------------------------------------------------" );
		}
	}



	/**
	 * Returns the injected JDBC if there is one, otherwise an H2 connection with an empty user and
	 * password whose database lives under dir/data/h2/projectile.
	 */
	private JDBC createJdbc( File dir )
		throws IOException, InterruptedException {
		JDBC jdbc = null;
		if ( this.jdbc != null ) {
			jdbc = this.jdbc;
		}
		else {
			jdbc = new JDBC( null );
			jdbc.setDBMS( "H2" );
			jdbc.setDriver( "org.h2.Driver" );
			jdbc.setURL( "jdbc:h2:"
					+ dir.getCanonicalPath()
					+ "/data/h2/projectile" );
			jdbc.setUser( "" );
			jdbc.setPassword( "" );
			if ( symbolicLink != null ) {
				// Removes whatever an earlier build left at the link path before linking it to
				// this build's dir.
				symbolicLink.getParentFile().mkdirs();
				symbolicLink.delete();
				FileUtils.createLink( dir, symbolicLink, true );
				// Working dir "/work" with the default link gives
				// "jdbc:h2:/work/target/integration/app/data/h2/projectile", which replaces the
				// direct URL set just above.
				jdbc.setURL( "jdbc:h2:"
						+ new File(".").getCanonicalPath() + "/"
						+ symbolicLink
						+ "/data/h2/projectile" );
			}
		}

		// Applied to both the injected and the created connection.
		jdbc.setName( "Default" );
		jdbc.setTableNamesLowerCase( true );
		return jdbc;
	}



	/**
	 * Implements the build process of projectile.
	 *
	 * @param dir
	 *            - output dir
	 * @param version
	 *            - version, e.g. standard
	 * @param jdbc
	 *            - jdbc
	 * @throws Exception
	 *             - if the build fails
	 */
	public void buildImpl( File dir, String version, JDBC jdbc )
		throws Exception {

		// Element names that apply.xml scripts may use, mapped to their task classes; this same
		// map is handed to every AntUtils.ant call made by applyScript.
		Map<String, Class<?>> taskDefinitions = new HashMap<String, Class<?>>();
		taskDefinitions.put( "addCollectionEntry",
			AddCollectionEntryTask.class );
		taskDefinitions.put( "addDocumentProperty",
			AddDocumentPropertyTask.class );
		taskDefinitions.put( "addField", AddFieldTask.class );
		taskDefinitions.put( "addFieldProperty", AddFieldPropertyTask.class );
		taskDefinitions.put( "aptconvert", AptConvertTask.class );
		taskDefinitions
			.put( "compareDocuments", CompareDocumentsTask.class );
		taskDefinitions.put( "copyDocumentFieldValue",
			CopyDocumentFieldValueTask.class );
		taskDefinitions.put( "copyDocumentFieldValues",
			CopyDocumentFieldValuesTask.class );
		taskDefinitions.put( "copyFieldValue", CopyFieldValueTask.class );
		taskDefinitions.put( "lucene", LuceneTask.class );
		taskDefinitions.put( "datev", DatevTask.class );
		taskDefinitions.put( "moveField", MoveFieldTask.class );
		taskDefinitions.put( "patchXml", PatchXmlTask.class );
		taskDefinitions.put( "removeCollectionEntry",
			RemoveCollectionEntryTask.class );
		taskDefinitions.put( "removeDocumentProperty",
			RemoveDocumentPropertyTask.class );
		taskDefinitions.put( "removeField", RemoveFieldTask.class );
		taskDefinitions.put( "removeFieldProperty",
			RemoveFieldPropertyTask.class );
		taskDefinitions.put( "setFieldProperty", SetFieldPropertyTask.class );
		taskDefinitions.put( "setFieldValue", SetFieldValueTask.class );
		taskDefinitions.put( "updateCollections", UpdateCollectionsTask.class );

		// Properties are layered: each later load replaces keys already present, so the
		// "baseQuality" default stands only if none of the files define it.
		Properties properties = new Properties();
		properties.put( "baseQuality", "beta" );
		properties.load( new FileReader( "compiletime.deps" ) );
		properties.load( new FileReader( "project.properties" ) );
		properties.load( new FileReader( "project.repos" ) );
		properties.load( new FileReader( "compiletime.deps" ) );
		properties.load( new FileReader( "ant-like-maven.properties" ) );
		// Must precede every use of version below, because null becomes the "standard" paths.
		if ( version == null ) {
			version = "standard";
		}
		// "dist" is what applyScript copies into each script's "workDir".
		properties.put( "dir", dir.getAbsolutePath() );
		properties.put( "dist", dir.getAbsolutePath() );
		File warDir =
			new File( dir.getAbsolutePath()
					+ "/thirdparty/tomcat/webapps/projectile" );
		properties.put( "warDir", warDir.getAbsolutePath() );

		InstallationProperties.create( dir );

		// These values are substituted for the tokens of the same names in filtered copies: the
		// SQL block markers become empty and the XML block markers become comment delimiters, and
		// the reverse holds for the AUTOFILL pair. Text between USE_XML_BEGIN and USE_XML_END
		// therefore ends up inside an XML comment.
		Map<String, String> filters = new HashMap<String, String>();
		filters.put( "HTTP_PORT", "8080" );
		filters.put( "PRODUCT_NAME", "projectile" );
		filters.put( "DB_DIALECT", jdbc.getDBMS() );
		filters.put( "USE_SQL_BEGIN", "" );
		filters.put( "USE_SQL_END", "" );
		filters.put( "USE_XML_BEGIN", "<!--" );
		filters.put( "USE_XML_END", "-->" );
		filters.put( "USE_SQL_BEGIN_AUTOFILL", "<!--" );
		filters.put( "USE_SQL_END_AUTOFILL", "-->" );
		filters.put( "USE_XML_BEGIN_AUTOFILL", "" );
		filters.put( "USE_XML_END_AUTOFILL", "" );
		// The version's apply.properties loads after the standard one, so for a key both define
		// the version's value is the one kept.
		properties.load( new FileReader( "beta/versions/standard/apply.properties" ) );
		// Skipped for "standard" because its file was already loaded on the previous line.
		if ( !version.equals( "standard" ) ) {
			properties.load( new FileReader( "beta/versions/" + version
					+ "/apply.properties" ) );
		}
		// Files are applied in this order: standard, then enabled modules, then the version. Each
		// later layer's files are written after the earlier ones.
		applyFiles( dir, new File( "beta/versions/standard" ),
			filters );

		// Put after all file loads, so any file value for useMgui is replaced.
		properties.put( "useMgui", "false" );

		ModuleOrder moduleOrder =
			ModuleOrder.getModuleOrder( new File( "build.xml" ) );
		// A module counts as enabled when the property named by its condition converts to true
		// through Value.toBoolean; an undefined property falls back to "false".
		for ( Module module : moduleOrder.getFilesOrder() ) {
			String propertyName = module.getCondition();
			if ( Value.toBoolean(
					properties.getProperty( propertyName, "false" ) ) ) {
				log( "Apply files for module: "
						+ module.getName() );
				File moduleDir =
					new File( "beta/modules/" + module.getName() );
				applyFiles( dir, moduleDir, filters );
			}
		}

		applyFiles( dir, new File( "beta/versions/" + version ),
			filters );

		// Picks web.xml by the loaded tomcat.majorversion property. For example, "9" resolves to
		// beta/versions/standard/tomcat/tomcat9/webapps/projectile/WEB-INF/web.xml.
		File target = new File( warDir, "WEB-INF" );
		target.mkdirs();
		FileUtils.copy(
			new File( "beta/versions/standard/tomcat/tomcat"
					+ properties.getProperty( "tomcat.majorversion" )
					+ "/webapps/projectile/WEB-INF/web.xml" ),
			target );

		// Scripts run only after every file layer has been copied, so the Ant scripts and XML
		// patches see the complete tree; they follow the same standard, module, version order.
		applyScript( new File( "beta/versions/standard" ), dir,
			properties, taskDefinitions );
		for ( Module module : moduleOrder.getScriptsOrder() ) {
			String propertyName = module.getCondition();
			if ( Value.toBoolean(
					properties.getProperty( propertyName, "false" ) ) ) {
				log( "Apply scripts for module: "
						+ module.getName() );
				File moduleDir =
					new File( "beta/modules/" + module.getName() );
				applyScript( moduleDir, dir, properties, taskDefinitions );
			}
		}
		applyScript( new File( "beta/versions/" + version ), dir,
			properties, taskDefinitions );

		copyCustomScripts( dir, version );

		AntUtils.copy( new File( "src/scripts" ),
			new File( dir, "scripts" ),
			null, new String[ 0 ] );

		// Database
		jdbc.save( new File( dir, "config"  ) );
		// Creates an empty "checktables" marker file in the build dir.
		Files.touch( new File( dir, "checktables" ) );

		// Appends a line such as "bsm.openoffice.test=false" to the default properties.
		FileUtils.addText( new File( dir, "config/bsm.default.properties" ),
			"bsm.openoffice.test=" + needOffice );

		File file = new File(dir, "config/System_Default.xml");
		Document systemDefault =
			XmlReader.read( file, "0" );
		// Adds the field when it is missing, so the setValue call below has a field to write; its
		// final value is always startTimedActions.
		if ( !systemDefault.has( "StartTimeServer" ) ) {
			systemDefault.addValue( "StartTimeServer", (byte) 3 );
		}
		systemDefault.setValue( "StartTimeServer", isStartTimedActions() );

		// Writes the document back to the same file it was read from.
		new XmlWriter( systemDefault ).write( file, true );
	}



	private void applyFiles( File dir, File filesDir,
			Map<String, String> filters ) {
		AntUtils.copy( new File( filesDir, "copy" ), dir, null,
			new String[] { "exclude=thirdparty/**" } );
		AntUtils
			.copy( new File( filesDir, "filter" ), dir, filters,
				(String[]) null );
		File warDir =
			new File( dir.getAbsolutePath()
					+ "/thirdparty/tomcat/webapps/projectile" );
		AntUtils.copy( filesDir, warDir, filters,
			new String[] { "include=images/**" } );
	}



	/**
	 * apply.xml is optional and runs with its base dir set to the working directory. The script
	 * gets a copy of the properties, so the added workDir and apply.dir keys stay out of the
	 * caller's map. The XML patch step below runs for every layer, with diffs taken from
	 * moduleDir/patch and applied recursively to the whole build dir.
	 */
	private void applyScript( File moduleDir, File dir, Properties properties,
			Map<String, Class<?>> taskDefinitions ) {

		File applyXml = new File( moduleDir, "apply.xml" );
		if ( applyXml.exists() ) {
			Properties subProperties = new Properties();
			subProperties.putAll( properties );
			subProperties.put( "workDir", properties.get( "dist" ) );
			subProperties.put( "apply.dir", moduleDir.getAbsolutePath() );
			AntUtils.ant( applyXml, new File( "." ), null, subProperties,
				taskDefinitions );
		}

		PatchXmlTask patchXml = new PatchXmlTask();
		patchXml.setPatchDir( dir.getAbsolutePath() );
		patchXml.setDiffDir( new File( moduleDir, "patch" ).getAbsolutePath() );
		patchXml.setRecursive( true );
		patchXml.execute();
	}



	/**
	 * Copies only the files from src/scripts2 whose names start with a script type followed by the
	 * version. For version "standard", Action_standard_* is copied but Action_other_* is not.
	 */
	private void copyCustomScripts( File dir, String version ) {
		AntUtils.copy(new File("src/scripts2"),
			new File(dir, "scripts"), null, new String[] {
										"include=Action_" + version + "_*",
										"include=Collection_" + version + "_*",
										"include=Condition_" + version + "_*",
										"include=InitialValue_" + version + "_*",
										"include=Event_" + version + "_*",
										"include=Encoding_" + version + "_*",
										"include=Flow_" + version + "_*",
										"include=Filter_" + version + "_*",
										"include=Importer_" + version + "_*",
										"include=View_" + version + "_*",
										"include=AutoNumber_" + version + "_*",
										"include=Figure_" + version + "_*",
										"include=Query_" + version + "_*", } );
	}



	/**
	 * Tell whether projectile should be built with the openoffice test
	 * enabled.
	 *
	 * @return true, if the openoffice test is enabled in the build.
	 */
	public boolean isNeedOffice() {
		return needOffice;
	}



	/**
	 * Set whether projectile should be built with the openoffice test
	 * enabled.<br>
	 * Default is false.
	 *
	 * @param needOffice
	 *            true to enable the openoffice test
	 */
	public void setNeedOffice( boolean needOffice ) {
		this.needOffice = needOffice;
	}



	public boolean isStartTimedActions() {
		return startTimedActions;
	}



	public void setStartTimedActions( boolean startTimedActions ) {
		this.startTimedActions = startTimedActions;
	}



	public boolean isShowBanner() {
		return showBanner;
	}



	public void setShowBanner( boolean showBanner ) {
		this.showBanner = showBanner;
	}



	public long getMaxCacheTimeMs() {
		return maxCacheTimeMs;
	}


	/**
	 * Set the max. time difference for the caching. The next call to build() is
	 * searching for a cached build which is not older than the (milli seconds)
	 * value passed here.
	 *
	 * @param maxCacheTimeMs
	 *            caching live time in ms
	 */
	public void setMaxCacheTimeMs( long maxCacheTimeMs ) {
		this.maxCacheTimeMs = maxCacheTimeMs;
	}



	/**
	 * Install the prebuild version of projectile.
	 *
	 * @return the dir where the pre built version is installed.
	 */
	public File install()
		throws IOException, InterruptedException, SAXException,
		ParserConfigurationException {
		// The prebuilt tree must be on the classpath at /workdir.zip; without it this fails
		// immediately with a RuntimeException.
		InputStream in = getClass().getResourceAsStream( "/workdir.zip" );
		if ( in == null ) {
			throw new RuntimeException( "File not found 'workdir.zip' in "
					+ "current classpath (jar file). You probably do not run "
					+ "this from a projectile-standalone-*.jar" );
		}
		File dir = Files.createTempDir();
		File workdirZip = File.createTempFile( "workdir-", ".zip" );
		FileOutputStream out = new FileOutputStream( workdirZip );
		FileUtils.pipe( in, out );
		in.close();
		out.close();
		ZipUtils.unzip( workdirZip, dir );

		File configDir = new File( dir, "config" );
		// The database settings come from createJdbc for the new dir, which may also relink
		// symbolicLink. The driver, DBMS, URL, user and password fields are copied onto the
		// JDBC_Default.xml document and saved back, so its other settings are kept.
		JDBC jdbc = createJdbc( dir );
		Document jdbcDocument =
			XmlReader.read( new File( configDir, "JDBC_Default.xml" ), "0", null );
		JDBC jdbcConfig = new JDBC( null, jdbcDocument );
		jdbcConfig.setDriver( jdbc.getDriver() );
		jdbcConfig.setDBMS( jdbc.getDBMS() );
		jdbcConfig.setURL( jdbc.getURL() );
		jdbcConfig.setUser( jdbc.getUser() );
		jdbcConfig.setPassword( jdbc.getPassword() );
		jdbcConfig.save( configDir );

		showBanner( dir, jdbc );

		return dir;
	}



	public JDBC getJdbc() {
		return jdbc;
	}



	public void setJdbc( JDBC jdbc ) {
		this.jdbc = jdbc;
	}
}
