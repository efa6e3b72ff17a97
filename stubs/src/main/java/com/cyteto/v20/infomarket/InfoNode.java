package com.cyteto.v20.infomarket;

// Stand-in for the platform's InfoNode (com.cyteto.v20.infomarket), written from the application's callers.
public class InfoNode
{
}
