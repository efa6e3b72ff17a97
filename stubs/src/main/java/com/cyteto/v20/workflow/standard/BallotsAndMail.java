package com.cyteto.v20.workflow.standard;

// Stand-in for the platform's BallotsAndMail (com.cyteto.v20.workflow.standard), written from the application's callers.
public class BallotsAndMail
{
}
