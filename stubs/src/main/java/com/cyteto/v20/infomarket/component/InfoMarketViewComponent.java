package com.cyteto.v20.infomarket.component;

// Stand-in for the platform's InfoMarketViewComponent (com.cyteto.v20.infomarket.component), written from the application's callers.
public interface InfoMarketViewComponent
{
}
