package com.cyteto.v20.queue;

// Stand-in for the platform's way a queued task is executed (the standard execution), written from the
// application's callers.
public class Execution
{
}
