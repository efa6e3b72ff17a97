package com.cyteto.v20.mail.pop3;

// Stand-in for the platform's MessagesRead (com.cyteto.v20.mail.pop3), written from the application's callers.
public class MessagesRead
{
}
