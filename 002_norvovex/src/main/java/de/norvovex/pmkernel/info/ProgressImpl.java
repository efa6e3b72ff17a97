/*
 * Mutable progress value holding a completion state and a remaining time, either of which may be
 * null for unknown. accumulate folds other progress values into it, and toString prints them with
 * % and h suffixes.
 */
package de.norvovex.pmkernel.info;

import de.norvovex.pmkernel.Progress;

public class ProgressImpl implements Progress {

    private Double state;
    private Double timeToCompletion;

    public ProgressImpl( Double state, Double timeToCompletion ) {
        setState( state );
        setTimeToCompletion( timeToCompletion );
    }

    @Override
    public Double getState() {
        return state;
    }

    @Override
    public void setState( Double state ) {
        this.state = state;
    }

    @Override
    public Double getTimeToCompletion() {
        return timeToCompletion;
    }

    @Override
    public void setTimeToCompletion( Double timeToCompletion ) {
        this.timeToCompletion = timeToCompletion;
    }

    /**
     * Accumulates the information from another instance.
     * <p>
     * @param current progress to add
     * @param weight factor applied to the state of {@code current}
     */
    @Override
    public void accumulate( Progress current, double weight ) {
        // Each else binds to the inner if, so a null state in current leaves this one unchanged.
        // States add with weight: an own state of 40 plus a current state of 80 at weight 0.5
        // gives 80.
        if( current.getState() != null )
            if( state == null )
                state = new Double( current.getState().doubleValue() * weight );
            else
                state = new Double( state.doubleValue() + current.getState().doubleValue() * weight );

        // Remaining times add without weight, so 3 plus 2 gives 5; a null own value takes
        // current's value directly.
        if( current.getTimeToCompletion() != null )
            if( timeToCompletion == null )
                timeToCompletion = current.getTimeToCompletion();
            else
                timeToCompletion = new Double( timeToCompletion.doubleValue() +
                                current.getTimeToCompletion().
                                doubleValue() );
    }

    @Override
    public String toString() {
        return "State=" + getState() + "% TimeToCompletion=" + getTimeToCompletion() + "h";
    }
}
