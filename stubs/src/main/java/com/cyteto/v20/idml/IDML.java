package com.cyteto.v20.idml;

// Stand-in for the platform's IDML (com.cyteto.v20.idml), written from the application's callers.
public interface IDML
{
}
