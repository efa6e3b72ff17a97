// Stand-in for the platform's chart framework (not in this repository): the registry of chart
// classes by chart document type and chart action; creates a chart for an application.
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
