package com.cyteto.v20.mail;

// Stand-in for the platform's Pop3Account (com.cyteto.v20.mail), written from the application's callers.
public interface Pop3Account
{
}
