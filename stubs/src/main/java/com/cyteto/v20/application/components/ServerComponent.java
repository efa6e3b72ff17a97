// Stand-in for the platform's server component type (host program not in this repository).
package com.cyteto.v20.application.components;

/**
 * A component created once by the server; reload is called when the server reloads.
 */
public interface ServerComponent extends Component {

   public void reload();

}
