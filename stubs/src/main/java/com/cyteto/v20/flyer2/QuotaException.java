package com.cyteto.v20.flyer2;

// Stand-in for the platform's QuotaException (com.cyteto.v20.flyer2), written from the application's callers.
public class QuotaException extends Exception
{
}
