/*
 * Holds one shared keyed pool of ProjectileBackend objects, keyed by AuthenticationInfo, with
 * BackendFactory creating and destroying them. getBackend borrows a backend and wraps it, or the
 * failure, in a Login. returnBackend must later be called with that Login so the backend goes back
 * into the pool. Registered as a reload hook, the pool is cleared on each reload.
 */
package de.norvovex.api.backend;

import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.access.authentication.AuthenticationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.rest.restlet.AuthenticationInfo;

import de.norvovex.api.ProjectileBackend;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class BackendPool
    implements
    ReloadHook {

    private static final BackendPool instance = new BackendPool();
    
    /**
     * Keys are matched by AuthenticationInfo equality, so requests with equal credentials share
     * pooled backends.
     */
    private GenericKeyedObjectPool<AuthenticationInfo, ProjectileBackend> pool;

    public static BackendPool getInstance() {
        return instance;
    }

    public BackendPool() {
        KeyedPoolableObjectFactory<AuthenticationInfo, ProjectileBackend> factory
            = new BackendFactory();
        GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
        // Default Config settings apply to pool sizes and eviction.
        pool = new GenericKeyedObjectPool<AuthenticationInfo, ProjectileBackend>(
            factory, config);
        // Registration happens in the constructor, so every BackendPool instance, not only the
        // shared one, is cleared on reload.
        ReloadManager.register(this);
    }

    public Login getBackend(
        AuthenticationInfo context ) {
        try {
            ProjectileBackend backend = pool.borrowObject( context );
            return new Login(backend, context);
        }
        catch (AuthenticationException ex) {
            LocalizeableObject message = ex.getMessageObject();
            // Authentication failures from the factory become LOGIN_FAILED with the exception's
            // message, or null if it has none.
            return new Login(StatusCode.LOGIN_FAILED, message == null ? null : message.toString());
        }
        catch (Exception ex) {
            BsmLogger.log( ex );
            // Any other failure is logged and reported as SYSTEM_ERROR with the exception text.
            return new Login(StatusCode.SYSTEM_ERROR, ex.getMessage());
        }
    }
    
    public void returnBackend(
        Login login ) {
        // Failed logins carry no backend, so there is nothing to give back.
        if (login == null || login.getBackend() == null
            || login.getAthenticationInfo() == null)
            return;
        returnBackend(login.getAthenticationInfo(), login.getBackend());
    }

    public void returnBackend(
        AuthenticationInfo context,
        ProjectileBackend backend ) {
        try {
            pool.returnObject( context, backend );
        }
        catch (Exception ex) {
            BsmLogger.log( ex );
        }
    }

    @Override
    public void reload() {
        // Drops the idle backends, and the factory's destroyObject releases each one.
        pool.clear();
    }

    @Override
    public String getUniqueId() {
        return this.getClass().getSimpleName();
    }

    @Override
    public int compareTo(
        ReloadHook o ) {
        // Always reports itself as greater than the hook it is compared with.
        return Integer.MAX_VALUE;
    }

}
