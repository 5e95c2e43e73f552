/*
 * Describes action bar settings, a title, a second-level flag, a menu type, share text and an
 * arActionbar flag, behind plain getters and setters. It is Serializable with a fixed
 * serialVersionUID so stored or passed instances stay readable across builds.
 */
package it.calbenia.audia.model;

import java.io.Serializable;

public class MyActionBar implements Serializable {

	private static final long serialVersionUID = 4009837170744298719L;

    private String title = "";
    private boolean secondLevel = false;
    /**
     * Stays -1 until setMenuType is called.
     */
    private int menuType = -1;
    private String shareText  = "";
	private boolean arActionbar = false;

    public MyActionBar() { }

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isSecondLevel() {
		return secondLevel;
	}

	public void setSecondLevel(boolean secondLevel) {
		this.secondLevel = secondLevel;
	}

	public int getMenuType() {
		return menuType;
	}

	public void setMenuType(int menuType) {
		this.menuType = menuType;
	}

	public String getShareText() {
		return shareText;
	}

	public void setShareText(String shareText) {
		this.shareText = shareText;
	}

	public boolean isArActionbar() {
		return arActionbar;
	}

	public void setArActionbar(boolean arActionbar) {
		this.arActionbar = arActionbar;
	}
}
