package de.norvovex.pmkernel;

/**
 * Interface for entities that have progress and thus may be considered by the progress report.
 */
public interface Progress {
    /**
     * Boxed values, so the state may be null when not set.
     */
    Double getState();

    void setState(Double state);

    Double getTimeToCompletion();

    void setTimeToCompletion(Double timeToCompletion);

    /**
     * Accumulates the other object's amount to either state or timeToCompletion.
     * The factor is a weight factor.
     * @param other Progress to add
     * @param factor
     */
    void accumulate(Progress other, double factor);
}
