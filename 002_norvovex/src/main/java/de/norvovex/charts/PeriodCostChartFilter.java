/*
 * Builds a filter for period cost documents. Its constructor makes three conditions, each a pair
 * of elements tying a cost date field (DateBegin or DateEnd) to the Start and End parameters, and
 * registers them as one combined element under "PeriodCosts".
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

import java.util.Vector;

/**
 * Filter for period cost plans.
 */
public class PeriodCostChartFilter extends Filter {
  
  public PeriodCostChartFilter(Application application) {
    super(application);
    
    Vector periodFilter=new Vector();
    FilterElement fe1;
    FilterElement fe2;
    
    fe1 = new FilterElement("DateBegin", "End", (byte) 3);
    // The outer element takes fe1 as its linked second part, so each pair enters periodFilter as a
    // single entry.
    fe2 = new FilterElement("DateBegin", "Start", (byte) 5, (byte) 0, fe1);
    periodFilter.addElement(fe2);
    
    fe1 = new FilterElement("DateEnd", "End", (byte) 3);
    fe2 = new FilterElement("DateEnd", "Start", (byte) 5, (byte) 0, fe1);
    periodFilter.addElement(fe2);
    
    fe1 = new FilterElement("DateEnd", "End", (byte) 5);
    fe2 = new FilterElement("DateBegin", "Start", (byte) 3, (byte) 0, fe1);
    periodFilter.addElement(fe2);
    
    // Combine the period conditions in one element
    FilterElement fe = new FilterElement("", (Value)null, (byte) -1, (byte) 1, periodFilter);
    // The combining element has an empty name and no value; it only carries the three pairs from
    // periodFilter.
    addFilter("PeriodCosts", fe);
  }

}
