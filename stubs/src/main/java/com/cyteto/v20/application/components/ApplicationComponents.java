// Stand-in for the platform's entry point of a product's component repositories (host program not in this repository).
package com.cyteto.v20.application.components;

import com.cyteto.v20.application.components.impl.AbstractComponentRepository;

/**
 * Handed to the host by the product: the application and the server repository.
 */
public interface ApplicationComponents {

   public AbstractComponentRepository getApplicationRepository();

   public AbstractComponentRepository getServerRepository();

}
