package com.htc.fragment.widget;

/**
 * One task row of the carousel: a tab of a group, either in the carousel (host) or in the pool.
 * The resource names are those of ShortcutIconResource, resolved in resPackage.
 */
public class TaskInfo {
    public String gId;
    public String taskTag;
    public String taskName;
    public String resPackage;
    public String icon;
    public String selectedIcon;
    public String overlay;
    public String intentUri;
    /** 1 when the tab is in the carousel, 0 when it waits in the pool. */
    public int isHost;
    /** Position among the tabs of the same kind, starting at 1. */
    public int taskOrder;
    /** 1 when the editor may move the tab to the pool. */
    public int isRemovable;
}
