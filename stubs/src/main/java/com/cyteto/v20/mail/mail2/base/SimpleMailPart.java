package com.cyteto.v20.mail.mail2.base;

// Stand-in for the platform's SimpleMailPart (com.cyteto.v20.mail.mail2.base), written from the application's callers.
public class SimpleMailPart
{
}
