// Stand-in for the platform's simplest memory model: a link's strength halves every 30 days without use.
package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.infomarket.SoftLink;

public class VerySimpleMemoryModel implements MemoryModel
{
   private static final double HALF_LIFE = 30L * 24 * 3600 * 1000;

   public double getRealStrength( SoftLink link, long now )
   {
      long age = Math.max( 0, now - link.getLastUse() );
      return link.getStrength() * Math.pow( 0.5, age / HALF_LIFE );
   }
}
