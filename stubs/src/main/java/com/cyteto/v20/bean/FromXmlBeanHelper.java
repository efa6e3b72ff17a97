package com.cyteto.v20.bean;

// Stand-in for the platform's FromXmlBeanHelper (com.cyteto.v20.bean), written from the application's callers.
public class FromXmlBeanHelper
{
}
