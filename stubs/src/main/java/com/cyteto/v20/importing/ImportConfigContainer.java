package com.cyteto.v20.importing;

// Stand-in for the platform's container of import configurations, written from the application's callers.
public interface ImportConfigContainer
{
}
