// Stand-in for the platform's SimplePresentResultAction (com.cyteto.v20.queue), written from the application's callers.
package com.cyteto.v20.queue;

public class SimplePresentResultAction
{
}
