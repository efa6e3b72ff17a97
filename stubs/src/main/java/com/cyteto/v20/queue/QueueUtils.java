// Stand-in for the platform's QueueUtils (com.cyteto.v20.queue), written from the application's callers.
package com.cyteto.v20.queue;

public class QueueUtils
{
}
