// Stand-in for the platform's information market object a user can visit, written from the application's
// callers.
package com.cyteto.v20.infomarket;

public interface Visitable
{
   String getId();
}
