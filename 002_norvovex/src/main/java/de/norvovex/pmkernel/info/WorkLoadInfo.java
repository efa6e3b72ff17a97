/*
 * Holds three workload ratios, actual, estimated and maximum, as Quotients. Keeping them as
 * Quotients lets add sum them across instances, while the double getters divide only when read and
 * return 0 for a zero divisor.
 */
package de.norvovex.pmkernel.info;

import com.cyteto.v20.util.math.Quotient;

public class WorkLoadInfo {

    /**
     * Each ratio starts as a new Quotient, so none is null before a setter runs.
     */
    private Quotient load = new Quotient();
    private Quotient estimatedLoad = new Quotient();
    private Quotient maxLoad = new Quotient();

    public WorkLoadInfo() {
    }

    /**
     * Returns the load, or 0 if its quotient is a division by zero.
     */
    public double getLoad() {
        return load.divisionByZero() ? 0D : load.doubleValue();
    }

    public void setLoad( Quotient load ) {
        this.load = load;
    }

    public double getEstimatedLoad() {
        return this.estimatedLoad.divisionByZero() ? 0D :
                this.estimatedLoad.doubleValue();
    }

    public void setEstimatedLoad( Quotient estimatedLoad ) {
        this.estimatedLoad = estimatedLoad;
    }

    public double getMaxLoad() {
        return this.maxLoad.divisionByZero() ? 0D : this.maxLoad.doubleValue();
    }

    public void setMaxLoad( Quotient maxLoad ) {
        this.maxLoad = maxLoad;
    }


    /**
     * Accumulates another instance into this instance.
     *
     * @param currentLoad
     */
    public void add( WorkLoadInfo currentLoad ) {
        load = load.add( currentLoad.load );
        estimatedLoad = estimatedLoad.add( currentLoad.estimatedLoad );
        maxLoad = maxLoad.add( currentLoad.maxLoad );
    }


    /**
     * The Quotient getters return the stored instances, giving callers the raw ratio rather than
     * the zero-guarded double.
     */
    public Quotient getLoadQuotient() {
        return load;
    }

    public Quotient getMaxLoadQuotient() {
        return maxLoad;
    }

    public Quotient getEstimatedLoadQuotient() {
        return estimatedLoad;
    }

}
