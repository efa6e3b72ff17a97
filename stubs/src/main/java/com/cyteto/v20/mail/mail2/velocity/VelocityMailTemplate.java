// Stand-in for the platform's VelocityMailTemplate (com.cyteto.v20.mail.mail2.velocity), written from the application's callers.
package com.cyteto.v20.mail.mail2.velocity;

public class VelocityMailTemplate
{
}
