/*
 * Quartz cron job that starts an LDAP import. It builds a new ComponentApplication, fetches its
 * LdapImport module, reads the runner name from the job's configDocument and calls the matching
 * public no-argument method by reflection.
 */
package de.norvovex.modules.ldapImport;

import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.cron.base.AbstractCronJob;
import com.cyteto.v20.document.Document;

import java.lang.reflect.Method;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class LdapImportDaemon
        extends AbstractCronJob {

    protected void executeImpl(JobExecutionContext context)
            throws JobExecutionException {
        ComponentApplication application = new ComponentApplication( "0" );
        LdapImport ldapImport =
                application.getComponentOfType( LdapImport.class );

        Document config = (Document) context.getJobDetail().getJobDataMap().get( "configDocument" );
        String methodName = config.stringValue( "Runner" );

        // Runner "xyz" is invoked as LdapImport.runXyz()
        methodName = "run" + methodName.substring( 0, 1 ).toUpperCase() + methodName.substring( 1 );

        try {
            // For Runner "saperion" this looks up runSaperion(), and an unknown name throws
            // NoSuchMethodException, which is caught below.
            Method runnerMethod = LdapImport.class.getMethod( methodName, (Class[]) null );
            runnerMethod.invoke( ldapImport, (Object[]) null );
        }
        catch ( Exception e ) {
            // Reflection failures and LdapImportException, which arrives wrapped in
            // InvocationTargetException, reach the scheduler as unchecked exceptions.
            throw new RuntimeException( e );
        }

        return;
    }

}
