package de.norvovex.pmkernel.consolidation.budget;

/**
 * Tracked time and cost summed up in one cell of the consolidated budgets.
 */
public class ConsolidatedBudget {

  private double time;

  private double cost;


  public ConsolidatedBudget( double time, double cost ) {
    this.time = time;
    this.cost = cost;
  }


  /**
   * Adds to both sums in place, so a single instance totals every booking of its cell.
   */
  public void add( double time, double cost ) {
    this.time += time;
    this.cost += cost;
  }


  public double getTime() {
    return time;
  }

}
