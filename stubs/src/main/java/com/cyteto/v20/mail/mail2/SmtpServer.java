// Stand-in for the platform's SmtpServer (com.cyteto.v20.mail.mail2), written from the application's callers.
package com.cyteto.v20.mail.mail2;

public interface SmtpServer
{
}
