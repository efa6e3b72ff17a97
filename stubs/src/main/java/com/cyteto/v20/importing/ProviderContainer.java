package com.cyteto.v20.importing;

// Stand-in for the platform's ProviderContainer (com.cyteto.v20.importing), written from the application's callers.
public interface ProviderContainer
{
}
