/*
 * Builds, releases and checks the ProjectileBackend objects that a keyed pool keeps per
 * AuthenticationInfo. makeObject resolves the key's login to a User and wraps it in a
 * UserApplication. It then requires the REST credential unless a valid application key was sent,
 * and builds the backend, throwing AuthenticationException when a step fails. destroyObject
 * releases backends the pool discards, and the other pool hooks leave backends as they are.
 */
package de.norvovex.api.backend;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.authentication.AuthenticationException;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.rest.RESTUserCredential;
import com.cyteto.v20.rest.apps.ApplicationKeys;
import com.cyteto.v20.rest.restlet.AuthenticationInfo;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.calendar.gui5.TeamCalendarDatastore;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class BackendFactory
    implements
    KeyedPoolableObjectFactory<AuthenticationInfo, ProjectileBackend> {
    
    private static final LocalizedString NO_ACCESS = Loc.untranslated(
        "No access to credential '" + RESTUserCredential.CREDENTIAL.toString() + "'");

    private static final String HINT =
        "Hint: Use the script 'CreateRESTUserCredential.java' to create it if necessary.";

    @Override
    public void activateObject(
        AuthenticationInfo context,
        ProjectileBackend backend )
        throws Exception {
    }

    @Override
    public void destroyObject(
        AuthenticationInfo context,
        ProjectileBackend backend )
        throws Exception {
        // Called when the pool discards a backend, for example when it is cleared, so the
        // backend's resources are released.
        backend.destroy();
    }

    @Override
    public ProjectileBackend makeObject(
        AuthenticationInfo context )
        throws Exception {

        boolean loginCaseSensitive = PasswordManager.isLoginCaseSensitive();

        User user = AccessManager.getInstance().findUserByLogin(context.getLogin(),
            context.getClientId(), loginCaseSensitive);

        // An unknown login or client gives an exception without a message, which BackendPool
        // reports as LOGIN_FAILED with a null text.
        if (user == null )
            throw new AuthenticationException();

        Application application = new UserApplication( user );

        // The credential check runs only after the user is found, so a missing credential gives
        // NO_ACCESS while an unknown login does not.
        if (needCredential( context.getApplicationKey()) && !credentialOk(application))
            throw new AuthenticationException(NO_ACCESS);

        Projectile projectile = ProjectileImpl.getInstance(application);
        // Called for its effect on this application; the returned datastore is not kept.
        TeamCalendarDatastore.getInstance(application);
        return new ProjectileBackendImpl(projectile);
    }
       
    private boolean needCredential(String applicationKey) {
        // A non-empty, valid application key alone waives the credential. Otherwise the system
        // property bsm.rest.needCredential decides, and with no key and the property unset, its
        // default "true" requires the credential.
        if (J.notEmpty(applicationKey) && ApplicationKeys.isValid(applicationKey))
            return false;
        return Value.toBoolean(System.getProperty("bsm.rest.needCredential","true"));
    }
    
    private boolean credentialOk(Application application) {
        AccessControlList acl = application.getAcl();
        boolean ok = acl.enabled(RESTUserCredential.CREDENTIAL, false);
        if (!ok) {
            // Both lines go to the user's application log before makeObject throws.
            application.log(NO_ACCESS.toString());
            application.log(HINT);
        }
        return ok;
    }

    @Override
    public void passivateObject(
        AuthenticationInfo context,
        ProjectileBackend backend )
        throws Exception {
    }

    @Override
    public boolean validateObject(
        AuthenticationInfo context,
        ProjectileBackend backend ) {
        // Every pooled backend passes validation.
        return true;
    }

}
