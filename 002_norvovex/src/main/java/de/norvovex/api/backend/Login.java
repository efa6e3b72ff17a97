/*
 * Reply returned by BackendPool.getBackend. It holds either a failure status with a message, or a
 * borrowed backend together with the AuthenticationInfo it was borrowed under; both are needed to
 * return the backend to the pool.
 */
package de.norvovex.api.backend;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.rest.restlet.AuthenticationInfo;

import de.norvovex.api.ProjectileBackend;

public class Login
    extends Reply<Object> {
    private ProjectileBackend backend;
    private AuthenticationInfo context;

    public Login(
        StatusCode statusCode,
        String message ) {
        super( statusCode, message );
    }

    public Login(
        ProjectileBackend backend,
        AuthenticationInfo context ) {
        // The cast selects the Reply constructor that takes a Class.
        super((Class<Object>)null,-1);
        this.backend = backend;
        this.context = context;
    }

    public ProjectileBackend getBackend() {
        return backend;
    }
    public void setBackend(ProjectileBackend backend) {
        this.backend = backend;
    }

    public AuthenticationInfo getAthenticationInfo() {
        return context;
    }

}
