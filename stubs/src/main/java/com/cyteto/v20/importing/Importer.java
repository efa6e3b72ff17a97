// Stand-in for the platform's importer handed to import views, written from the application's callers: a
// host service the import views are handed (they call none of its members).
package com.cyteto.v20.importing;

public class Importer implements com.cyteto.v20.application.components.Component
{
}
