package de.norvovex.tracking_2;

/**
 * The codes the time tracker's service answers with: 0 for success, else what went wrong. The
 * codes of the tracker's rules (see TimeTrackerBase.isAddAble) are answered as they are.
 */
public class ReturnCode {

   /**
    * The service's own codes take 0 to 6; the rule codes of TimeRestrictions are 20 and 21, so the
    * two never meet.
    */
   public static final byte OK = 0;

   public static final byte UNKNOWN_ERROR = 1;

   public static final byte DATABASE_ERROR = 2;

   public static final byte EMPLOYEE_NOT_FOUND = 3;

   public static final byte INVALID_DATE_FORMAT = 4;

   public static final byte MISCONFIG = 5;

   public static final byte NO_RUNNING_TIMER = 6;

}
