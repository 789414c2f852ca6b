package com.privomex.jetcam2.Beans;

/**
 * One row of a setting list: name is the string id of the row's label, value a marker or shown
 * value ("subSetting_title", "subSetting", ...), titleId the menu the row belongs to.
 */
public class SettingMenu {
    public int name;
    public String value;
    public int titleId;

    public SettingMenu(int name, String value, int titleId) {
        this.name = name;
        this.value = value;
        this.titleId = titleId;
    }
}
