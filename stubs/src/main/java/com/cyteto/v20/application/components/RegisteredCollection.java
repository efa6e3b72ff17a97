// Stand-in for the platform's com.cyteto.v20.application.components.RegisteredCollection (the platform
// is not available here): a collection registered with the application (e.g. an area's charts). A plain
// stand-in that lets the project's code run.
package com.cyteto.v20.application.components;

public interface RegisteredCollection {

}
