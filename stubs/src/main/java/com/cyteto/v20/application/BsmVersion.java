// Stand-in for the platform's version (host program not in this repository).
package com.cyteto.v20.application;

/**
 * The version of the host platform this stand-in stands for, settable by the setting
 * bsm.version; unset, it is "stand-in".
 */
public class BsmVersion {

   public static String getName() {
      return System.getProperty( "bsm.version", "stand-in" );
   }

}
