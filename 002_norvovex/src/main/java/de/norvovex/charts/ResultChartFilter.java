package de.norvovex.charts;

import com.cyteto.v20.application.Application;

/**
 * Filter for the result (assessment) charts: they select their projects as the project charts do,
 * by planned dates against Start and End and by the project criteria.
 */
public class ResultChartFilter extends ProjectChartFilter {

    /**
     * Adds no behaviour of its own; every rule comes from ProjectChartFilter.
     */
    public ResultChartFilter( Application application ) {
        super( application );
    }

}
