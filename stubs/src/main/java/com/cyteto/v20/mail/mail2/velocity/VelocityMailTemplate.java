package com.cyteto.v20.mail.mail2.velocity;

// Stand-in for the platform's VelocityMailTemplate (com.cyteto.v20.mail.mail2.velocity), written from the application's callers.
public class VelocityMailTemplate
{
}
