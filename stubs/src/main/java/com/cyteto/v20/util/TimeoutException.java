// Stand-in for the platform's exception for a wait that ran out of time (e.g. for a consolidation result),
// written from the application's callers.
package com.cyteto.v20.util;

public class TimeoutException extends Exception
{
   private static final long serialVersionUID = 1L;
}
