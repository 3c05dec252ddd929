package com.garlerex;

/**
 * Row model for MyHubListViewAdapter: a title and a description.
 */
public class RowItem_myHub {
    private String title;
    private String desc;

    public RowItem_myHub(String title, String desc) {
        this.title = title;
        this.desc = desc;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }
}
