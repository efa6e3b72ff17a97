package com.cyteto.v20.idml.impl;

// Stand-in for the platform's IDMLImpl (com.cyteto.v20.idml.impl), written from the application's callers.
public class IDMLImpl
{
}
