// Stand-in for the platform's com.cyteto.v20.action.SimpleCallback (the platform action layer is not
// available here): code run with the answer a user gave. Holds only the members the project calls.
package com.cyteto.v20.action;

public abstract class SimpleCallback {

   public abstract void callback( String value );

}
