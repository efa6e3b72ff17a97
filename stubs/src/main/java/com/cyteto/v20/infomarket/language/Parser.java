package com.cyteto.v20.infomarket.language;

// Stand-in for the platform's Parser (com.cyteto.v20.infomarket.language), written from the application's callers.
public class Parser
{
}
