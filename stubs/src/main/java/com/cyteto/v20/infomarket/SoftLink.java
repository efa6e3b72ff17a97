// Stand-in for the platform's soft link between two keywords: it grows each time users go from one to the
// other, and fades with time (see MemoryModel). Written from the application's callers.
package com.cyteto.v20.infomarket;

public class SoftLink
{
   private final KeyWord source;
   private final KeyWord target;
   private double strength;
   private long lastUse;

   public SoftLink( KeyWord source, KeyWord target )
   {
      this.source = source;
      this.target = target;
   }

   public KeyWord getSource()
   {
      return source;
   }

   public KeyWord getTarget()
   {
      return target;
   }

   /** The strength at the last use. */
   public synchronized double getStrength()
   {
      return strength;
   }

   public synchronized long getLastUse()
   {
      return lastUse;
   }

   /** Adds a use at the time, on top of what is left of the strength then. */
   synchronized void use( double remainingStrength, long time )
   {
      strength = remainingStrength + 1;
      lastUse = time;
   }
}
