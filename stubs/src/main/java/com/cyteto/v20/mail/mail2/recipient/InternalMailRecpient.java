package com.cyteto.v20.mail.mail2.recipient;

// Stand-in for the platform's InternalMailRecpient (com.cyteto.v20.mail.mail2.recipient), written from the application's callers.
public class InternalMailRecpient
{
}
