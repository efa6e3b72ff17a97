// Stand-in for the platform's chart framework (not in this repository): marks a chart whose result
// is an image only.
package com.cyteto.v20.chart;

public interface ImageOnlyChart {

   java.io.File createImage( String filename );
}
