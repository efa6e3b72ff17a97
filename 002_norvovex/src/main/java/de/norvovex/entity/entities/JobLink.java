/*
 * Reference to a job that an Application resolves into a snapshot.
 */
package de.norvovex.entity.entities;

import com.cyteto.v20.application.Application;

import de.norvovex.entity.EntityLink;

public interface JobLink extends EntityLink {

	JobSnapshot snapshot( Application application );

	String getJobId();
}
