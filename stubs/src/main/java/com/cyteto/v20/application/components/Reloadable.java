// Stand-in for the platform's com.cyteto.v20.application.components.Reloadable (the platform is not
// available here): an object that reads its data again from the store when asked.
package com.cyteto.v20.application.components;

public interface Reloadable {

   void reload();

}
