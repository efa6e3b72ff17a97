package com.cyteto.v20.infomarket.base;

// Stand-in for the platform's MemoryModel (com.cyteto.v20.infomarket.base), written from the application's callers.
public interface MemoryModel
{
}
