/*
 * Holds the planning settings for one run, read from ProjectileDefault in the constructor. The
 * setters change only this object. The priority-mode collection is stored as returned by
 * getPriorityModes and not copied here, so clearPriorityModes and addPriorityMode act on that same
 * collection. noPlanningInThePast and fixJobStartsInThePast have getters only, so they keep the
 * values read at construction.
 */
package de.norvovex.pmkernel.computation;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.pmkernel.ConsumptionMode;
import de.norvovex.pmkernel.PriorityMode;
import de.norvovex.pmkernel.ProjectPlanningStrategy;

import java.util.Collection;

public class ProjectPlanningStrategyImpl implements ProjectPlanningStrategy
{
    
    
    private boolean fixJobStartsInThePast;
    private Collection<PriorityMode> priorityModes;
    private ConsumptionMode consumptionMode;
    /**
     * The setters do no range checks; maxJobsPerDay, minHoursPerJob and cooperativeDecreaseFactor
     * are used as given.
     */
    private int maxJobsPerDay;
    private double minHoursPerJob;
    private double cooperativeDecreaseFactor;
    private boolean applyEmployeeRestrictions;
    private boolean considerTrackedTime;
    private boolean closedJobsAsTracked;
    private boolean noPlanningInThePast;
    
    
    public ProjectPlanningStrategyImpl(ProjectileDefault projectileDefault)
    {
        // This keeps the reference itself, so later edits through this class are visible to any
        // other holder of that collection.
        this.priorityModes = projectileDefault.getPriorityModes();
        this.consumptionMode = projectileDefault.getConsumptionMode();
        this.maxJobsPerDay = projectileDefault.getMaxJobsPerDay();
        this.minHoursPerJob = projectileDefault.getMinHoursPerJob();
        this.cooperativeDecreaseFactor =
            projectileDefault.getCooperativeDecreaseFactor();
        this.applyEmployeeRestrictions =
            projectileDefault.getApplyEmployeeRestrictions();
        this.considerTrackedTime =
            projectileDefault.getConsiderTrackedTime();
        this.closedJobsAsTracked =
            projectileDefault.getClosedJobsAsTracked();
        this.noPlanningInThePast =
            projectileDefault.getNoPlanningInThePast();
        this.fixJobStartsInThePast =
            projectileDefault.getFixJobStartsInThePast();
    }
    

    public void clearPriorityModes()
    {
        // This empties the stored collection in place. A collection obtained earlier from
        // getPriorityModes is the same object and is emptied too.
        priorityModes.clear();
    }


    public Collection<PriorityMode> getPriorityModes()
    {
        // This returns the live collection, not a copy, so changes made by callers change this
        // strategy's modes.
        return priorityModes;
    }


    public void addPriorityMode(PriorityMode priorityMode)
    {
        // Duplicates are kept or dropped according to the collection type returned by
        // ProjectileDefault.
        this.priorityModes.add(priorityMode);
    }


    public ConsumptionMode getConsumptionMode()
    {
        return consumptionMode;
    }


    public void setConsumptionMode(ConsumptionMode consumptionMode)
    {
        this.consumptionMode = consumptionMode;
    }


    public int getMaxJobsPerDay()
    {
        return maxJobsPerDay;
    }


    public void setMaxJobsPerDay(int maxJobsPerDay)
    {
        this.maxJobsPerDay = maxJobsPerDay;
    }


    public double getMinHoursPerJob()
    {
        return minHoursPerJob;
    }


    public void setMinHoursPerJob(double minHoursPerJob)
    {
        this.minHoursPerJob = minHoursPerJob;
    }


    public double getCooperativeDecreaseFactor()
    {
        return cooperativeDecreaseFactor;
    }


    public void setCooperativeDecreaseFactor(
        double cooperativeDecreaseFactor)
    {
        this.cooperativeDecreaseFactor = cooperativeDecreaseFactor;
    }


    public boolean getApplyEmployeeRestrictions()
    {
        return applyEmployeeRestrictions;
    }


    public void setApplyEmployeeRestrictions(
        boolean applyEmployeeRestrictions)
    {
        this.applyEmployeeRestrictions = applyEmployeeRestrictions;
    }


    public boolean getConsiderTrackedTime()
    {
        return considerTrackedTime;
    }


    public void setConsiderTrackedTime(boolean considerTrackedTime)
    {
        this.considerTrackedTime = considerTrackedTime;
    }


    public boolean getClosedJobsAsTracked()
    {
        return closedJobsAsTracked;
    }


    public void setClosedJobsAsTracked(boolean closedJobsAsTracked)
    {
        this.closedJobsAsTracked = closedJobsAsTracked;
    }


    public boolean getNoPlanningInThePast()
    {
        return noPlanningInThePast;
    }
    
    
    public boolean getFixJobStartsInThePast()
    {
        return fixJobStartsInThePast;
    }
    
    
}
