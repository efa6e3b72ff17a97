// Stand-in for the platform's day filter com.cyteto.v20.util.DateIncluded (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.util.Date;

/**
 * Decides which days belong to a period (included) and which days may lie inside a period
 * without belonging to it (fillers, such as days off).
 */
public interface DateIncluded {

   public boolean isIncluded( Date date );

   public boolean isFiller( Date date );

}
