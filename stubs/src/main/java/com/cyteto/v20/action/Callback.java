// Stand-in for the platform's com.cyteto.v20.action.Callback (the platform action layer is not available
// here): code a view runs when the action event it was formatted for comes. Holds only the members the
// project calls.
package com.cyteto.v20.action;

public interface Callback {

   void callback();

}
