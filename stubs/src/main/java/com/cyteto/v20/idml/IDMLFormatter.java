package com.cyteto.v20.idml;

// Stand-in for the platform's IDMLFormatter (com.cyteto.v20.idml), written from the application's callers.
public interface IDMLFormatter
{
}
