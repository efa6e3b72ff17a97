package com.cyteto.v20.infomarket;

// Stand-in for the platform's information market object a user can visit, written from the application's
// callers.
public interface Visitable
{
   String getId();
}
