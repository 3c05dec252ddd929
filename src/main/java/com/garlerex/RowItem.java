package com.garlerex;

/**
 * Row model for CustomListViewAdapter: a title, a description and a count.
 */
public class RowItem {
    private String title;
    private String desc;
    private String count;

    public RowItem(String title, String desc, String count) {
        this.title = title;
        this.desc = desc;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getCount() {
        return count;
    }
}
