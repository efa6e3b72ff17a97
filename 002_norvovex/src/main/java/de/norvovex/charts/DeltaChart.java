package de.norvovex.charts;

import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.BaseException;

/**
 * Empty chart: registers nothing and evaluates to no result.
 */
public class DeltaChart extends AbstractProjectileChart {

    /**
     * Always returns false, so no result is ever produced; registerChart is empty as well.
     */
    public boolean evaluate( Document parameters, ChartResult result ) throws BaseException {
        return false;
    }

    @Override
    public void registerChart() {

    }
}
