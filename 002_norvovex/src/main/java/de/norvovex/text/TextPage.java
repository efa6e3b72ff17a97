/*
 * Persistent text page with keyword, title and text strings. The getters carry the PersistentField
 * marks, while the setters only assign the fields and do no checking.
 */
package de.norvovex.text;

import com.cyteto.v20.document.pojo.PersistentField;
import com.cyteto.v20.document.pojo.PersistentObject;

@PersistentObject
public class TextPage {
	
	private String keyword;
	private String title;
	private String text;
	
	@PersistentField
	public String getKeyword() {
		return keyword;
	}
	
	public void setKeyword( String keyWord ) {
		this.keyword = keyWord;
	}
	
	@PersistentField
	public String getTitle() {
		return title;
	}
	
	public void setTitle( String title ) {
		this.title = title;
	}
	
	@PersistentField
	public String getText() {
		return text;
	}
	
	public void setText( String text ) {
		this.text = text;
	}
	
}
