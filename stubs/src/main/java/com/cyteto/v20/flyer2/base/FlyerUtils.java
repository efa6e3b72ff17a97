package com.cyteto.v20.flyer2.base;

// Stand-in for the platform's FlyerUtils (com.cyteto.v20.flyer2.base), written from the application's callers.
public class FlyerUtils
{
}
