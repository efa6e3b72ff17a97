package com.cyteto.v20.mail.pop3;

// Stand-in for the platform's SimplePop3Account (com.cyteto.v20.mail.pop3), written from the application's callers.
public class SimplePop3Account
{
}
