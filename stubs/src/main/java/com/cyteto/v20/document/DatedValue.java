// Stand-in for the platform's value with a date com.cyteto.v20.document.DatedValue (the platform is
// not available here).
package com.cyteto.v20.document;

import java.util.Date;

/**
 * A value together with the time it was taken.
 */
public interface DatedValue {

   public Value getValue();

   public Date getDate();

   public boolean isNull();

   public double doubleValue();

}
