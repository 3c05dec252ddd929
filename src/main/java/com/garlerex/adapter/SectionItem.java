package com.garlerex.adapter;

/**
 * Section header row of a sectioned list, holding the header text (e.g. a date).
 */
public class SectionItem implements Item {

	private final String title;

	public SectionItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Always true: this type is drawn as a section header.
	 */
	@Override
	public boolean isSection() {
		return true;
	}

}
