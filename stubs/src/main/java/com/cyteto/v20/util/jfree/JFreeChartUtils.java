// Stand-in for the platform's JFreeChart helpers com.cyteto.v20.util.jfree.JFreeChartUtils (the
// platform is not available here).
package com.cyteto.v20.util.jfree;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.annotations.CategoryAnnotation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.ui.RectangleEdge;

public class JFreeChartUtils {

   private JFreeChartUtils() {
   }

   /**
    * Marks the category of a category chart by a line across the data area through the middle of
    * the category, in the colour and line width given; a category the plot's data lacks gets none.
    */
   public static void addVerticalLineToCategoryChart( CategoryPlot plot, final Comparable category,
                                                      final Color color, final float width ) {
      plot.addAnnotation( new CategoryAnnotation() {

         public void draw( Graphics2D g2, CategoryPlot plot, Rectangle2D dataArea, CategoryAxis domainAxis,
                           ValueAxis rangeAxis ) {
            int index = plot.getDataset() == null ? -1 : plot.getDataset().getColumnIndex( category );
            if( index < 0 ) {
               return;
            }
            int count = plot.getDataset().getColumnCount();
            RectangleEdge edge = plot.getDomainAxisEdge();
            double x = domainAxis.getCategoryMiddle( index, count, dataArea, edge );
            g2.setPaint( color );
            g2.setStroke( new BasicStroke( width ) );
            if( plot.getOrientation() == PlotOrientation.HORIZONTAL ) {
               g2.draw( new Line2D.Double( dataArea.getMinX(), x, dataArea.getMaxX(), x ) );
            }
            else {
               g2.draw( new Line2D.Double( x, dataArea.getMinY(), x, dataArea.getMaxY() ) );
            }
         }

      } );
   }

}
