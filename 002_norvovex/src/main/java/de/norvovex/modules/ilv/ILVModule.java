/*
 * Module class for ILV, with all behaviour inherited from SimpleModule and built from a
 * document-based ILV config.
 */
package de.norvovex.modules.ilv;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class ILVModule extends SimpleModule{

    /**
     * exportILVData checks this name with hasModule and does nothing when the module is not
     * enabled.
     */
    public static String MODULE_NAME  = "ILV";
    
    /**
     * @param application
     * @param config
     */
    public ILVModule(Application application, DocumentBasedILVConfig config) {
        super(application, config);
    }

    
} // ILVModule
