/*
 * Lists the capitalised key names for campaign values; each string equals the literal CampaignImpl
 * passes to its data object for that field.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface CampaignFields {
    
    
    
    String FIELD_CAMPAIGN = "Campaign";
    
    String FIELD_NUMBER = "Number";
    
    String FIELD_DESCRIPTION = "Description";
    
    String FIELD_CAMPAIGN_CATEGORY = "CampaignCategory";
    
    String FIELD_CAMPAIGN_STATUS = "CampaignStatus";
    
    String FIELD_CAMPAIGN_START = "CampaignStart";
    
    String FIELD_CAMPAIGN_END = "CampaignEnd";
    
    String FIELD_NOTE = "Note";

}
