package de.norvovex.charts;

import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.BaseException;

/**
 * Detail cost chart.
 */

public class ChartCostDetail extends AbstractProjectileChart {
	
	/**
	 * Default constructor.
	 */
	public ChartCostDetail() { }
    
   /**
     * Register chart with charts registry.
     */
    public void registerChart()
    {
    }

	/**
	 * Not implemented; always returns false.
	 */
	public boolean evaluate(Document parameters, ChartResult result) throws BaseException {
			
		// This chart yields no result; registerChart is empty as well, so it is not offered
		// through the registry.
		return false; 

	}
	
}
