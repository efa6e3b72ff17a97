// Stand-in for the platform's instantiating component marker (host program not in this repository).
package com.cyteto.v20.application.components;

/**
 * Marks a component that the host creates at once when the application starts, not on first use.
 */
public interface InstantiatingComponent extends Component {
}
