// Stand-in for the platform's marker of application components
// com.cyteto.v20.application.components.ApplicationComponent (the platform is not available here).
package com.cyteto.v20.application.components;

/**
 * Marks a class the component repository creates once per application.
 */
public interface ApplicationComponent {

}
