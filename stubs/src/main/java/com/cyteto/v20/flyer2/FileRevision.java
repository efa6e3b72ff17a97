package com.cyteto.v20.flyer2;

// Stand-in for the platform's FileRevision (com.cyteto.v20.flyer2), written from the application's callers.
public interface FileRevision
{
   /** The number of the revision in its file's history. */
   int getVersion();
}
