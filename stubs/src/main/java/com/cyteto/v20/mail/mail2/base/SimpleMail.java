package com.cyteto.v20.mail.mail2.base;

// Stand-in for the platform's SimpleMail (com.cyteto.v20.mail.mail2.base), written from the application's callers.
public class SimpleMail
{
}
