package com.cyteto.v20.idml;

// Stand-in for the platform's IDMLTokenStream (com.cyteto.v20.idml), written from the application's callers.
public interface IDMLTokenStream
{
}
