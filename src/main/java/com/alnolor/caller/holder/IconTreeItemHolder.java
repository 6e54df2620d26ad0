/*
 * Holds the data of one contact-group tree node: icon, name and group id, plus paging, count and
 * filter state kept on the node itself.
 */
package com.alnolor.caller.holder;

/**
 * 联系人分组节点的数据：图标、分组名、分组ID，以及分页和筛选状态
 */
public class IconTreeItemHolder {

    public static class IconTreeItem {
        public int icon;
        public String text;
        public String groupID;
        // 已加载到的页序号（从0开始）与总页数
        public int iPageIndex = 0;
        public int iTotalPage = 0;
        // 联系人总数与已加载数
        public int iTotalCount = 0;
        public int iCurrtCount = 0;
        // 筛选下拉框当前选中的序号
        public int select_status = 0;

        /**
         * Paging, count and filter fields start at 0.
         */
        public IconTreeItem(int icon, String text, String groupID) {
            this.icon = icon;
            this.text = text;
            this.groupID = groupID;
        }
    }
}
