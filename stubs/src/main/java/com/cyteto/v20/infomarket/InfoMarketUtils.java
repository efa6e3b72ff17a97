package com.cyteto.v20.infomarket;

// Stand-in for the platform's InfoMarketUtils (com.cyteto.v20.infomarket), written from the application's callers.
public class InfoMarketUtils
{
}
