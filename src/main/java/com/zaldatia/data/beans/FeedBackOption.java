package com.zaldatia.data.beans;

/**
 * One call-quality rating or option. The id is what is sent to the server; selected follows the
 * user's choice on screen.
 */
public class FeedBackOption {
	private int id;
	private String title;
	private String description;
	private boolean selected;

	public FeedBackOption(int id, String title, String description, boolean selected) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.selected = selected;
	}

	public int getId() {
		return id;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
