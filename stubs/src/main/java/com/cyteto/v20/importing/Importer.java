// Stand-in for the platform's importer handed to import views, written from the application's callers.
package com.cyteto.v20.importing;

public interface Importer
{
}
