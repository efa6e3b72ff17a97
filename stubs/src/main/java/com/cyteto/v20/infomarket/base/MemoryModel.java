// Stand-in for the platform's model of how soft links fade, written from the application's callers.
package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.infomarket.SoftLink;

public interface MemoryModel
{
   /** The strength of the link at the time (milliseconds). */
   double getRealStrength( SoftLink link, long now );
}
