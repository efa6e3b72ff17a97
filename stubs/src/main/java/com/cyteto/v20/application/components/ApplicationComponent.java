// Stand-in for the platform's application component marker (host program not in this repository).
package com.cyteto.v20.application.components;

/**
 * A component created once per application (per client session or component application).
 */
public interface ApplicationComponent extends Component {
}
