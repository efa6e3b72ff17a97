package com.cyteto.v20.mail;

// Stand-in for the platform's MailViewCreator (com.cyteto.v20.mail), written from the application's callers.
public interface MailViewCreator
{
}
