package com.cyteto.v20.infomarket;

// Stand-in for the platform's DetailedStatistics (com.cyteto.v20.infomarket), written from the application's callers.
public interface DetailedStatistics
{
}
