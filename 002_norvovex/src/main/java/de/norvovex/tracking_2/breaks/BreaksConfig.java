/*
 * Supplies a day's break setting, a strict-checking flag and the minimum break length in minutes.
 */
package de.norvovex.tracking_2.breaks;

import com.cyteto.v20.util.DateTime;

public interface BreaksConfig {


    public String getBreaks ( DateTime day );

    public boolean getStrictChecking ();

    public int getMinimumBreakMinutes ();


}
