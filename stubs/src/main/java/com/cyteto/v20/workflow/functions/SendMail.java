package com.cyteto.v20.workflow.functions;

// Stand-in for the platform's SendMail (com.cyteto.v20.workflow.functions), written from the application's callers.
public class SendMail
{
}
