// Stand-in for the platform's InfoMarketUtils (com.cyteto.v20.infomarket), written from the application's callers.
package com.cyteto.v20.infomarket;

public class InfoMarketUtils
{
}
