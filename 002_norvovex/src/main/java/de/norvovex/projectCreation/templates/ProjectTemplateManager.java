/*
 * Builds a file manager view over the project template folder. The static helper reads the
 * template directory from the application's project creation config and, for any client id other
 * than "0", adds a client-specific subfolder. The listing is limited to names ending in
 * .projectTemplate, with a menu caption and the project icon.
 */
package de.norvovex.projectCreation.templates;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.gui.filemanager.FileManagerConfig;
import com.cyteto.v20.gui.filemanager.FileManagerView;

import de.norvovex.projectCreation.ProjectCreationConfig;

import java.io.File;

/**
 * Manages project templates.
 */
public class ProjectTemplateManager extends FileManagerView
        implements ApplicationComponent, InstantiatingComponent
{


    public ProjectTemplateManager( Application application ) {
        super( application, createConfig( application ) );
    }


    /**
     * Called inside the super constructor call, before the object exists, so it can use only the
     * passed application and no instance state.
     */
    private static FileManagerConfig createConfig( Application application ) {
        
        FileManagerConfig config = new FileManagerConfig();
        
        String clientId = application.getClientId();
        
        ProjectCreationConfig projectCreationConfig =
                application.getComponentOfType(
                        ProjectCreationConfig.class );
        
        String templateDir = projectCreationConfig.getTemplateDirectory();
        
        // Example on a system whose separator is "/": base "/data/tpl" with client "7" becomes
        // "/data/tpl/projectTemplates_cl_7". Client "0" keeps the configured directory as it is.
        if( !clientId.equals( "0" ) ) {
            // Adds the separator only when it is missing, so a configured path with or without a
            // trailing separator gives exactly one separator.
            if( !templateDir.endsWith( File.separator ) ) {
                templateDir += File.separator;
            }
            templateDir += "projectTemplates" + "_" + "cl_" + clientId;
        }
        
        config.setBaseDir( templateDir );
        // Regular expression in which the escaped dot matches a literal ".", so only names with
        // the ".projectTemplate" suffix qualify.
        config.setFilenamePattern( ".*\\.projectTemplate" );
        config.setIcon( "project" );
        config.setCaption( application.getCaption( "Menu", "Project templates" ) );
        
        return config;
    }


}
