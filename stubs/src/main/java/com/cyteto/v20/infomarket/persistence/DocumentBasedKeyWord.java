package com.cyteto.v20.infomarket.persistence;

// Stand-in for the platform's DocumentBasedKeyWord (com.cyteto.v20.infomarket.persistence), written from the application's callers.
public class DocumentBasedKeyWord
{
}
