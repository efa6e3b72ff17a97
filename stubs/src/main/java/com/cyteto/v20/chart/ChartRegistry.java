// Stand-in for the platform's chart framework (not in this repository): the registry of chart
// classes by chart document type and chart action; creates a chart for an application.
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ChartRegistry {

   private static final Map<String, Class<?>> CHARTS = new LinkedHashMap<>();

   private ChartRegistry() {
   }

   private static String key( String chartType, String chartAction ) {
      return chartType + "/" + chartAction;
   }

   /** Registers a chart class for a chart document type (e.g. "ProjectChart") and action. */
   public static synchronized void registerChart( String chartType, String chartAction, Class<?> chartClass ) {
      CHARTS.put( key( chartType, chartAction ), chartClass );
   }

   /** Lets each chart register itself: creates it with its no-argument constructor and calls registerChart(). */
   public static void registerCharts( Collection<Class<? extends Chart>> chartClasses ) {
      for( Class<? extends Chart> chartClass : chartClasses ) {
         try {
            chartClass.getConstructor().newInstance().registerChart();
         }
         catch( ReflectiveOperationException ex ) {
            throw new IllegalArgumentException( "Chart " + chartClass.getName() + " cannot register itself", ex );
         }
      }
   }

   /**
    * The host's start-up step: lets every chart class in the package (and below) on the class path
    * register itself (concrete classes implementing Chart with a no-argument constructor).
    * Returns the classes found.
    */
   public static List<Class<? extends Chart>> registerCharts( String packageName ) {
      List<Class<? extends Chart>> charts = new ArrayList<>();
      String path = packageName.replace( '.', '/' );
      ClassLoader loader = ChartRegistry.class.getClassLoader();
      try {
         for( URL url : Collections.list( loader.getResources( path ) ) ) {
            List<String> names = new ArrayList<>();
            if( "file".equals( url.getProtocol() ) ) {
               collect( new File( url.toURI() ), packageName, names );
            }
            else if( "jar".equals( url.getProtocol() ) ) {
               JarURLConnection connection = (JarURLConnection)url.openConnection();
               try( JarFile jar = connection.getJarFile() ) {
                  for( JarEntry entry : Collections.list( jar.entries() ) ) {
                     String name = entry.getName();
                     if( name.startsWith( path + "/" ) && name.endsWith( ".class" ) && !name.contains( "$" ) ) {
                        names.add( name.substring( 0, name.length() - 6 ).replace( '/', '.' ) );
                     }
                  }
               }
            }
            for( String name : names ) {
               Class<?> type = Class.forName( name, false, loader );
               if( Chart.class.isAssignableFrom( type ) && !Modifier.isAbstract( type.getModifiers() ) && !type.isInterface()
                     && Modifier.isPublic( type.getModifiers() ) && hasPublicNoArgConstructor( type ) ) {
                  charts.add( type.asSubclass( Chart.class ) );
               }
            }
         }
      }
      catch( IOException | URISyntaxException | ClassNotFoundException ex ) {
         throw new IllegalStateException( "Cannot find the charts of " + packageName, ex );
      }
      registerCharts( charts );
      return charts;
   }

   private static boolean hasPublicNoArgConstructor( Class<?> type ) {
      try {
         type.getConstructor();
         return true;
      }
      catch( NoSuchMethodException ex ) {
         return false;
      }
   }

   private static void collect( File directory, String packageName, List<String> names ) {
      File[] files = directory.listFiles();
      if( files == null ) {
         return;
      }
      for( File file : files ) {
         if( file.isDirectory() ) {
            collect( file, packageName + "." + file.getName(), names );
         }
         else if( file.getName().endsWith( ".class" ) && !file.getName().contains( "$" ) ) {
            names.add( packageName + "." + file.getName().substring( 0, file.getName().length() - 6 ) );
         }
      }
   }

   public static synchronized boolean isRegistered( String chartType, String chartAction ) {
      return CHARTS.containsKey( key( chartType, chartAction ) );
   }

   /** The chart actions registered for a chart document type, in registration order. */
   public static synchronized List<String> getChartActions( String chartType ) {
      List<String> actions = new ArrayList<>();
      String prefix = chartType + "/";
      for( String key : CHARTS.keySet() ) {
         if( key.startsWith( prefix ) ) {
            actions.add( key.substring( prefix.length() ) );
         }
      }
      return actions;
   }

   /**
    * Creates the chart registered for the type and action, by its constructor taking the
    * application (else its no-argument one).
    */
   public static Chart createChart( Application application, String chartType, String chartAction ) {
      Class<?> chartClass;
      synchronized( ChartRegistry.class ) {
         chartClass = CHARTS.get( key( chartType, chartAction ) );
      }
      if( chartClass == null ) {
         throw new IllegalArgumentException( "No chart registered for " + chartType + " / " + chartAction );
      }
      try {
         for( Constructor<?> constructor : chartClass.getConstructors() ) {
            Class<?>[] types = constructor.getParameterTypes();
            if( types.length == 1 && types[0].isInstance( application ) ) {
               return (Chart)constructor.newInstance( application );
            }
         }
         return (Chart)chartClass.getConstructor().newInstance();
      }
      catch( ReflectiveOperationException ex ) {
         throw new IllegalArgumentException( "Chart " + chartClass.getName() + " cannot be created", ex );
      }
   }
}
