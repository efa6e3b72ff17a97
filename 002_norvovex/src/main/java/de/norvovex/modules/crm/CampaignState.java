package de.norvovex.modules.crm;

/**
 * State of a campaign
 */
public enum CampaignState {
    /**
     * The three states in declared order from recorded to finished.
     */
    RECORDED,

    ACTIVE,

    FINISHED
}
