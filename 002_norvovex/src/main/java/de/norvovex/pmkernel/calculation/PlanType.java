package de.norvovex.pmkernel.calculation;

/**
 * Kind of hours booked on a day of a plan: hours of a fixed job that are only taken over, or hours
 * the planning calculation distributed.
 */
public enum PlanType
{
    /**
     * Declaration order sets ordinal() and the compareTo order of the two kinds.
     */
    FIXED,
    PLANNED
}
