package com.cyteto.v20.bean;

// Stand-in for the platform's BeanAccessControl (com.cyteto.v20.bean), written from the application's callers.
public interface BeanAccessControl
{
}
