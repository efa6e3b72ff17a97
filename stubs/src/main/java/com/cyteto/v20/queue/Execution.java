// Stand-in for the platform's way a queued task is executed (the standard execution), written from the
// application's callers.
package com.cyteto.v20.queue;

public class Execution
{
}
