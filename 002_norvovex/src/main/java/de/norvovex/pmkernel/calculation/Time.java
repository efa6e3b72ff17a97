/*
 * Pairs an amount of time with its plan type. There are no setters, so the pair never changes
 * after construction. toString gives the amount followed by the type in parentheses.
 */
package de.norvovex.pmkernel.calculation;

public class Time
{


    private double time;
    private PlanType type;


    public Time(double time, PlanType type)
    {
        this.time = time;
        this.type = type;
    }


    public double getTime()
    {
        return time;
    }


    public PlanType getType()
    {
        return type;
    }


    public String toString()
    {
        return time + " (" + type + ")";
    }


}
