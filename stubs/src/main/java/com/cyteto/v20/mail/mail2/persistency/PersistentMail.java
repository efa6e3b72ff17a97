package com.cyteto.v20.mail.mail2.persistency;

// Stand-in for the platform's PersistentMail (com.cyteto.v20.mail.mail2.persistency), written from the application's callers.
public class PersistentMail
{
}
