/*
 * Marker type for staff transfer settings that adds nothing beyond ModuleConfig.
 */
package de.norvovex.modules.staffTransfer;

import com.cyteto.v20.application.components.ModuleConfig;

public interface StaffTransferConfig
    extends ModuleConfig
{ }
