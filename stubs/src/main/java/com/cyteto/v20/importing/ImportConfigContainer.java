// Stand-in for the platform's container of import configurations, written from the application's callers.
package com.cyteto.v20.importing;

public interface ImportConfigContainer
{
}
