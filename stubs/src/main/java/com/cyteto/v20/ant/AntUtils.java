// Stand-in for the platform's Ant helper com.cyteto.v20.ant.AntUtils (the platform's installation
// build is not available here). Holds only the members the project calls.
package com.cyteto.v20.ant;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.FilterSet;

public class AntUtils {

   /**
    * Runs the target (the default target when null) of the Ant build file in the base directory,
    * with the properties set and the tasks defined under their names.
    */
   public static void ant( File buildFile, File baseDir, String target, Properties properties,
      Map<String, Class<?>> taskDefinitions ) {
      Project project = new Project();
      DefaultLogger logger = new DefaultLogger();
      logger.setOutputPrintStream( System.out );
      logger.setErrorPrintStream( System.err );
      logger.setMessageOutputLevel( Project.MSG_INFO );
      project.addBuildListener( logger );
      project.init();
      project.setBaseDir( baseDir.getAbsoluteFile() );
      for( String name : properties.stringPropertyNames() ) {
         project.setUserProperty( name, properties.getProperty( name ) );
      }
      for( Map.Entry<String, Class<?>> definition : taskDefinitions.entrySet() ) {
         project.addTaskDefinition( definition.getKey(), definition.getValue() );
      }
      project.setUserProperty( "ant.file", buildFile.getAbsolutePath() );
      ProjectHelper.configureProject( project, buildFile );
      project.executeTarget( target != null ? target : project.getDefaultTarget() );
   }

   /**
    * Copies the files under the directory from into the directory to, replacing what is there;
    * nothing when from does not exist. With filters, each token @NAME@ in the files is replaced
    * by the filter's value. Each pattern is "include=ANT_PATTERN" or "exclude=ANT_PATTERN".
    */
   public static void copy( File from, File to, Map<String, String> filters, String[] patterns ) {
      Project project = new Project();
      project.init();
      Copy copy = new Copy();
      copy.setProject( project );
      copy.setTodir( to );
      copy.setOverwrite( true );
      FileSet files = new FileSet();
      files.setDir( from );
      files.setErrorOnMissingDir( false );
      if( patterns != null ) {
         for( String pattern : patterns ) {
            String name = pattern.substring( pattern.indexOf( '=' ) + 1 );
            if( pattern.startsWith( "exclude=" ) ) {
               files.createExclude().setName( name );
            } else {
               files.createInclude().setName( name );
            }
         }
      }
      copy.addFileset( files );
      if( filters != null ) {
         FilterSet filterSet = copy.createFilterSet();
         for( Map.Entry<String, String> filter : filters.entrySet() ) {
            filterSet.addFilter( filter.getKey(), filter.getValue() );
         }
      }
      copy.execute();
   }

}
