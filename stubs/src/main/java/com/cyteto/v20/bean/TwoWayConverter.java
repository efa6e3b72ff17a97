package com.cyteto.v20.bean;

// Stand-in for the platform's TwoWayConverter (com.cyteto.v20.bean), written from the application's callers.
public interface TwoWayConverter
{
}
