package de.norvovex.pmkernel.util;

import com.cyteto.v20.access.AccessManager;

/**
 * The access a chart demands before it shows a job of another employee: whether rights are
 * ignored in charts at all, and the access levels on the job or on its employee that let the job
 * in. Read by ChartUtils.getChartAccessLevels from the chart settings.
 */
public class ChartAccessLevel {

   private final boolean ignoreRights;

   private final byte jobAccess;

   private final byte employeeAccess;

   /**
    * A job or employee passes when its getAccess is at least the level given here.
    */
   public ChartAccessLevel( boolean ignoreRights, byte jobAccess, byte employeeAccess ) {
      this.ignoreRights = ignoreRights;
      this.jobAccess = jobAccess;
      this.employeeAccess = employeeAccess;
   }

   /**
    * Both levels default to READ.
    */
   public ChartAccessLevel( boolean ignoreRights ) {
      this( ignoreRights, AccessManager.READ, AccessManager.READ );
   }

   /**
    * Whether every job is shown, whatever the user's rights.
    */
   public boolean isIgnoreRights() {
      return ignoreRights;
   }

   /**
    * The access on a job from which on the job is shown.
    */
   public byte getJobAccess() {
      return jobAccess;
   }

   /**
    * The access on a job's employee from which on the job is shown.
    */
   public byte getEmployeeAccess() {
      return employeeAccess;
   }

}
