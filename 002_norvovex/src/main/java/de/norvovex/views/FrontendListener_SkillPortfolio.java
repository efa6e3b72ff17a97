package de.norvovex.views;

import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

/**
 * 
 * <FieldListener component="OnConfirm" field="SkillArea"
 * name="Occupation_1_SkillArea_OnConfirm"/>&lt;br&gt; after OnConfirm of
 * SkillArea, this method is called and makes a postback (for refreshing
 * purpose) after setting the value on the server.
 * 
 * <FieldListener component="OnConfirm" field="Occupation"
 * name="Occupation_1_Occupation_OnConfirm"/>&lt;br&gt; after OnConfirm of
 * Occupation, this method is called and makes a postback (for refreshing
 * purpose) after setting the value on the server.
 * 
 */
public class FrontendListener_SkillPortfolio extends AbstractFrontendListener {
    /**
     * The redisplay sends the confirmed value's dependent fields back to the client.
     */
    public void onConfirm_SkillArea(ActionEvent actionEvent, View aView) {

		aView.redisplay();
	}

    
    /**
     * Same refresh as for the skill area.
     */
    public void onConfirm_Occupation(ActionEvent actionEvent, View aView) {

    	aView.redisplay();
    }

}
