// Stand-in for the platform's usage log (host program not in this repository).
package com.cyteto.v20.application.management;

/**
 * Usage logging of the host; THREAD_DISABLED keeps the host from starting its writer thread.
 */
public class UsageLog {

   public static boolean THREAD_DISABLED = false;

}
