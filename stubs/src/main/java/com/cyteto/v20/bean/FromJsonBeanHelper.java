package com.cyteto.v20.bean;

// Stand-in for the platform's FromJsonBeanHelper (com.cyteto.v20.bean), written from the application's callers.
public class FromJsonBeanHelper
{
}
