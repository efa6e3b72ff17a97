/*
 * Marker type for ILV module configuration; it adds nothing to ModuleConfig.
 */
package de.norvovex.modules.ilv;

import com.cyteto.v20.application.components.ModuleConfig;

public interface ILVModuleConfig extends ModuleConfig{
    
}
