// Stand-in for the platform's chart framework (not in this repository): a chart that computes a
// result (tables, images, files) from its parameters.
package com.cyteto.v20.chart;

public interface Chart {

   /** Registers the chart's class under its chart types with the ChartRegistry. */
   void registerChart();

   /** Runs the chart on the given parameters. */
   ChartResult execute( ChartParameters parameters, boolean returnView );

   /** Names who runs the chart (e.g. "TimedAction"). */
   void setPerformingSource( String source );
}
