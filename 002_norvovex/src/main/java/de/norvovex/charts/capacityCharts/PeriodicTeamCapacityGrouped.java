/*
 * Reuses PeriodicTeamCapacity unchanged but passes its own name to the parent and registers under
 * the CapacityChart group with its own action name.
 */
package de.norvovex.charts.capacityCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

public class PeriodicTeamCapacityGrouped extends PeriodicTeamCapacity {

    public PeriodicTeamCapacityGrouped() {
        super();
    }

    /**
     * Creates a new PeriodicTeamCapacityGrouped.
     *
     * @param application
     */
    public PeriodicTeamCapacityGrouped(Application application) {
        super(application, "PeriodicTeamCapacityGrouped");

    }

    @Override
    public void registerChart() {

        ChartRegistry.registerChart("CapacityChart",
            "PerformPeriodicTeamCapacityGrouped", getClass());
    }

}
