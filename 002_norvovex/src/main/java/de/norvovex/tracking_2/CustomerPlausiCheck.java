package de.norvovex.tracking_2;

/**
 * A customer specific plausibility check of tracked times, named in the time tracker
 * configuration (CustomerPlausiCheck: a class name or "bshclass:" and a script). What it finds is
 * logged to the data's log; an error stops the saving.
 */
public interface CustomerPlausiCheck {

   /**
    * Findings go to the data's log, not to a return value.
    */
   void check( PlausiData plausiData );

}
