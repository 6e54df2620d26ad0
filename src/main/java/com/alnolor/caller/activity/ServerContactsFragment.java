/*
 * Shows contact groups fetched over the shared websocket client as an expandable tree, where each
 * group node loads its contacts in pages of 50. Requests go out as JSON text with messageType
 * "contactGroup" or "contactSelect". Replies come in through SetGroup, SetContacts and the two
 * failure methods, which build or extend the tree. Every request opens the progress dialog and
 * every reply or failure method closes it. Each group's paging counters and chosen filter live on
 * its IconTreeItem. Filter indexes above 6 only take effect after jsonToContactInfo has filled
 * mContactInfo.
 */
package com.alnolor.caller.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvishew.xlog.XLog;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;
import com.alnolor.android_websockets.RoundProgressDialog;
import com.alnolor.android_websockets.AlnolorWebSocketClient;
import com.alnolor.caller.R;
import com.alnolor.caller.holder.HeaderHolder;
import com.alnolor.caller.holder.IconTreeItemHolder;
import com.alnolor.caller.holder.ProfileHolder;
import com.alnolor.caller.holder.SocialViewHolder;
import com.alnolor.widget.EmptyContentView;

import java.util.ArrayList;
import java.util.List;

// -o- 联系人
public class ServerContactsFragment extends Fragment implements EmptyContentView.OnEmptyViewActionButtonClickedListener, HeaderHolder.FilterChangedListener {
    private static final String TAG = "ServerContactsFragment";
    /**
     * Set by the one-argument constructor or by SetViewIdContext. When it is still null,
     * onCreateView falls back to the hosting activity.
     */
    private Context context = null;
    private ViewGroup containerView = null;
    private EmptyContentView mEmptyListView = null;
    private AndroidTreeView tView = null;
    /**
     * Tree root. Its children are group nodes. Their children are contact nodes, plus at most one
     * trailing load-more node.
     */
    private TreeNode root = null;
    /**
     * Set once the group request has been sent. It is cleared by SetLoadGroupFailed, Clear and the
     * empty-view button, so SetDisplay sends no second group request until one of those runs.
     */
    private boolean bLoadGroup = false;
    /**
     * Stays null until jsonToContactInfo runs. While it is null, a filter index above 6 adds no
     * field to the request.
     */
    private ContactInfo mContactInfo = null;

    /**
     * Callbacks to the host for a tapped contact and a long-pressed contact.
     */
    public interface ContactClickListener {
        void onServerContactClick(String phone, String name, String company);

        void onServerContactEdit(String phone, String name, String company);
    }

    /**
     * Only SetViewIdContext assigns this. While it is null, taps and long presses on contacts do
     * nothing.
     */
    private ContactClickListener clickClickListener = null;
    private RoundProgressDialog roundProgressDialog = null;

    public ServerContactsFragment() {
    }

    public ServerContactsFragment(Context cotext) {
        this.context = cotext;
    }

    /**
     * Casts the context to ContactClickListener, so a context that does not implement it throws
     * ClassCastException here.
     */
    public void SetViewIdContext(Context cotext) {
        this.context = cotext;
        this.clickClickListener = (ContactClickListener) cotext;
    }

    /**
     * Builds the tree view and adds it to the container before restoring saved state, so
     * restoreState acts on a live view. The progress dialog is created from the resolved context.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.server_contacts_fragment, container, false);
        if (context == null) {
            context = getActivity();
        }
        initWidget(view);
        // A new root is made on every view creation, so group nodes added to an earlier view are
        // not in this tree.
        root = TreeNode.root();
        tView = new AndroidTreeView(getActivity(), root);
        tView.setDefaultAnimation(false);
        tView.setDefaultContainerStyle(R.style.TreeNodeStyleDivided, true);
        tView.setDefaultNodeLongClickListener(nodeLongClickListener);
        tView.setDefaultNodeClickListener(nodeClickListener);
        containerView.addView(tView.getView());
        if (savedInstanceState != null) {
            String state = savedInstanceState.getString("tState");
            if (!TextUtils.isEmpty(state)) {
                tView.restoreState(state);
            }
        }
        roundProgressDialog = new RoundProgressDialog(context);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Relies on onCreateView having run, because tView is created there.
        outState.putString("tState", tView.getSaveState());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks up the container and empty view and sets the empty view's image, text and button
     * label. It registers this fragment as the button's listener.
     */
    private void initWidget(View view) {
        containerView = (ViewGroup) view.findViewById(R.id.server_contacts_container);
        mEmptyListView = (EmptyContentView) view.findViewById(R.id.empty_list_view);
        mEmptyListView.setImage(R.drawable.empty_contacts);
        mEmptyListView.setDescription(R.string.all_contacts_group_empty);
        mEmptyListView.setActionLabel(R.string.all_contacts_group_update);
        mEmptyListView.setActionClickedListener(this);
    }

    @Override
    public void onEmptyViewActionButtonClicked() {
        // Clearing the flag first lets SetDisplay send the group request again, even if one went
        // out before.
        bLoadGroup = false;
        this.SetDisplay();
    }

    /**
     * Long press on a group header: if the group's last page is loaded, it clears the group and
     * reloads page 0; otherwise it asks for the next page. Long press on a contact asks the host
     * to edit it. It returns true in every case, so the long press is consumed.
     */
    private TreeNode.TreeNodeLongClickListener nodeLongClickListener = new TreeNode.TreeNodeLongClickListener() {
        @Override
        public boolean onLongClick(TreeNode node, Object value) {
            if (value instanceof IconTreeItemHolder.IconTreeItem) {
                IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) value;
                // Example: pageindex 2 with 3 total pages gives 2 >= 2, so the group reloads. The
                // untouched 0/0 state is excluded and falls through to the next-page request.
                if (item.iPageIndex >= item.iTotalPage - 1
                        && !(item.iPageIndex == 0 && item.iTotalPage == 0)) {
                    // all pages loaded: clear the group and reload from the first page
                    List<TreeNode> items = node.getChildren();
                    // Removes the first child and fetches the child list again each time, because
                    // removing a node changes the group's children.
                    while (items.size() > 0) {
                        tView.removeNode(items.get(0));
                        items = node.getChildren();
                    }
                    JSONObject root = new JSONObject();
                    root.put("messageType", "contactSelect");
                    JSONObject itemData = new JSONObject();
                    itemData.put("group_id", item.groupID);
                    itemData.put("pagesize", 50);
                    itemData.put("pageindex", 0);
                    // Maps the group's stored filter index to a request field: index 1 sends
                    // is_called 2, index 2 sends is_called 1, and 3 to 6 send call_status 2, 4, 5
                    // or 16. Index 0 adds no field.
                    int iSelectStatus = item.select_status;
                    if (iSelectStatus == 1)
                        itemData.put("is_called", 2);
                    else if (iSelectStatus == 2)
                        itemData.put("is_called", 1);
                    else if (iSelectStatus == 3)
                        itemData.put("call_status", 2);
                    else if (iSelectStatus == 4)
                        itemData.put("call_status", 4);
                    else if (iSelectStatus == 5)
                        itemData.put("call_status", 5);
                    else if (iSelectStatus == 6)
                        itemData.put("call_status", 16);
                    else if (iSelectStatus > 6 && mContactInfo != null) {
                        // indexes past 6 address the status list, then the classify list
                        int iIndex = iSelectStatus - 7;
                        // Example with 3 statuses: index 8 gives iIndex 1, the second status's id.
                        // Index 11 gives 4, minus 3 is 1, the second classify value. An index past
                        // both lists adds no filter.
                        if (iIndex < mContactInfo.mStatusList.size()) {
                            itemData.put("status_id", mContactInfo.mStatusList.get(iIndex).mID);
                        } else {
                            iIndex -= mContactInfo.mStatusList.size();
                            if (iIndex < mContactInfo.mClassifyList.size()) {
                                itemData.put("classify", mContactInfo.mClassifyList.get(iIndex));
                            }
                        }
                    }
                    // Resets the counters before the header refresh, so the header shows zero
                    // until SetContacts stores the new page data. iCurrtCount then grows again
                    // from 0.
                    item.iTotalPage = 0;
                    item.iPageIndex = 0;
                    item.iTotalCount = 0;
                    item.iCurrtCount = 0;
                    ((HeaderHolder) node.getViewHolder()).updateNodeView(node, item);
                    root.put("data", itemData);
                    String sContent = root.toString();
                    AlnolorWebSocketClient.getDefault().sendText(sContent);
                    showRoundProgressDialog();
                    return true;
                }
                // request the next page
                JSONObject root = new JSONObject();
                root.put("messageType", "contactSelect");
                JSONObject itemData = new JSONObject();
                itemData.put("group_id", item.groupID);
                itemData.put("pagesize", 50);
                // Example: pageindex 0 of 3 pages requests pageindex 1. In the 0/0 state, 0 < -1
                // is false, so it requests page 0.
                if (item.iPageIndex < item.iTotalPage - 1) {
                    itemData.put("pageindex", item.iPageIndex + 1);
                } else {
                    itemData.put("pageindex", 0);
                }
                int iSelectStatus = item.select_status;
                if (iSelectStatus == 1)
                    itemData.put("is_called", 2);
                else if (iSelectStatus == 2)
                    itemData.put("is_called", 1);
                else if (iSelectStatus == 3)
                    itemData.put("call_status", 2);
                else if (iSelectStatus == 4)
                    itemData.put("call_status", 4);
                else if (iSelectStatus == 5)
                    itemData.put("call_status", 5);
                else if (iSelectStatus == 6)
                    itemData.put("call_status", 16);
                else if (iSelectStatus > 6 && mContactInfo != null) {
                    int iIndex = iSelectStatus - 7;
                    if (iIndex < mContactInfo.mStatusList.size()) {
                        itemData.put("status_id", mContactInfo.mStatusList.get(iIndex).mID);
                    } else {
                        iIndex -= mContactInfo.mStatusList.size();
                        if (iIndex < mContactInfo.mClassifyList.size()) {
                            itemData.put("classify", mContactInfo.mClassifyList.get(iIndex));
                        }
                    }
                }
                root.put("data", itemData);
                String sContent = root.toString();
                AlnolorWebSocketClient.getDefault().sendText(sContent);
                showRoundProgressDialog();
            } else if (value instanceof SocialViewHolder.SocialItem) {
                SocialViewHolder.SocialItem item = (SocialViewHolder.SocialItem) value;
                if (clickClickListener != null) {
                    clickClickListener.onServerContactEdit(item.contactPhone, item.contactName, item.contactCompany);
                }
            }
            return true;
        }
    };

    /**
     * A tap on a contact passes it to the host and refreshes its row. A tap on the load-more node
     * requests the group's next page with the group's current filter.
     */
    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            if (value instanceof SocialViewHolder.SocialItem) {
                SocialViewHolder.SocialItem item = (SocialViewHolder.SocialItem) value;
                if (clickClickListener != null) {
                    clickClickListener.onServerContactClick(item.contactPhone, item.contactName, item.contactCompany);
                    // The row refresh runs only when a listener is set.
                    SocialViewHolder viewHolder = (SocialViewHolder) node.getViewHolder();
                    viewHolder.updateTodayCall();
                }
            } else if (value instanceof ProfileHolder.ProfileItem) {
                // The load-more node is always added directly under a group node, so its parent's
                // value is that group's IconTreeItem.
                IconTreeItemHolder.IconTreeItem groupItem = (IconTreeItemHolder.IconTreeItem) node.getParent().getValue();
                // "load more" node: nothing to do on the last page
                if (groupItem.iPageIndex >= groupItem.iTotalPage - 1) {
                    return;
                }
                JSONObject root = new JSONObject();
                root.put("messageType", "contactSelect");
                JSONObject itemData = new JSONObject();
                itemData.put("group_id", groupItem.groupID);
                itemData.put("pagesize", 50);
                int iSelectStatus = groupItem.select_status;
                if (iSelectStatus == 1)
                    itemData.put("is_called", 2);
                else if (iSelectStatus == 2)
                    itemData.put("is_called", 1);
                else if (iSelectStatus == 3)
                    itemData.put("call_status", 2);
                else if (iSelectStatus == 4)
                    itemData.put("call_status", 4);
                else if (iSelectStatus == 5)
                    itemData.put("call_status", 5);
                else if (iSelectStatus == 6)
                    itemData.put("call_status", 16);
                else if (iSelectStatus > 6 && mContactInfo != null) {
                    int iIndex = iSelectStatus - 7;
                    if (iIndex < mContactInfo.mStatusList.size()) {
                        itemData.put("status_id", mContactInfo.mStatusList.get(iIndex).mID);
                    } else {
                        iIndex -= mContactInfo.mStatusList.size();
                        if (iIndex < mContactInfo.mClassifyList.size()) {
                            itemData.put("classify", mContactInfo.mClassifyList.get(iIndex));
                        }
                    }
                }
                // Example: pageindex 1 of 4 pages requests pageindex 2.
                if (groupItem.iPageIndex < groupItem.iTotalPage - 1) {
                    itemData.put("pageindex", groupItem.iPageIndex+1);
                } else {
                    itemData.put("pageindex", 0);
                }
                root.put("data", itemData);
                String sContent = root.toString();
                AlnolorWebSocketClient.getDefault().sendText(sContent);
                showRoundProgressDialog();
            }
        }
    };

    @Override
    public void TextChanged(TreeNode value, String sText) {
        if (value == null) return;
        List<TreeNode> items = value.getChildren();
        for (int iIndex = 0; iIndex < items.size(); iIndex++) {
            TreeNode item = items.get(iIndex);
            if (item.getValue() instanceof SocialViewHolder.SocialItem) {
                SocialViewHolder.SocialItem sItem = (SocialViewHolder.SocialItem) item.getValue();
                SocialViewHolder viewHolder = (SocialViewHolder) item.getViewHolder();
                if (sItem.isNeedHidden(sText)) {
                    viewHolder.SetHidden(true);
                } else {
                    viewHolder.SetHidden(false);
                }
            }
        }
    }

    @Override
    public void StatusChanged(TreeNode node, int iIndex) {
        if (node == null) return;
        IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) node.getValue();
        // clear the group and reload with the new filter
        List<TreeNode> items = node.getChildren();
        while (items.size() > 0) {
            tView.removeNode(items.get(0));
            items = node.getChildren();
        }
        JSONObject root = new JSONObject();
        root.put("messageType", "contactSelect");
        JSONObject itemData = new JSONObject();
        itemData.put("group_id", item.groupID);
        itemData.put("pagesize", 50);
        itemData.put("pageindex", 0);
        // Stored before iIndex is reduced further down. That way the group keeps the original
        // index, which the paging listeners map again on later requests.
        item.select_status = iIndex;
        if (iIndex == 1)
            itemData.put("is_called", 2);
        else if (iIndex == 2)
            itemData.put("is_called", 1);
        else if (iIndex == 3)
            itemData.put("call_status", 2);
        else if (iIndex == 4)
            itemData.put("call_status", 4);
        else if (iIndex == 5)
            itemData.put("call_status", 5);
        else if (iIndex == 6)
            itemData.put("call_status", 16);
        else if (iIndex > 6 && mContactInfo != null) {
            // Example with 2 statuses: index 9 becomes 2, which is not below 2, so it becomes 0
            // and selects the first classify value.
            iIndex -= 7;
            if (iIndex < mContactInfo.mStatusList.size()) {
                itemData.put("status_id", mContactInfo.mStatusList.get(iIndex).mID);
            } else {
                iIndex -= mContactInfo.mStatusList.size();
                if (iIndex < mContactInfo.mClassifyList.size()) {
                    itemData.put("classify", mContactInfo.mClassifyList.get(iIndex));
                }
            }
        }
        item.iTotalPage = 0;
        item.iPageIndex = 0;
        item.iTotalCount = 0;
        item.iCurrtCount = 0;
        ((HeaderHolder) node.getViewHolder()).updateNodeView(node, item);
        root.put("data", itemData);
        String sContent = root.toString();
        AlnolorWebSocketClient.getDefault().sendText(sContent);
        showRoundProgressDialog();
    }

    /**
     * Posts to the UI thread so the dialog can be opened from any thread. getActivity() must be
     * non-null, so the fragment must be attached.
     */
    public void showRoundProgressDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The isShowing check makes repeated requests share one dialog instead of opening
                // another.
                if (!roundProgressDialog.isShowing())
                    roundProgressDialog.showProgressDialog();
            }
        });
    }

    public void closeRoundProgressDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (roundProgressDialog.isShowing())
                    roundProgressDialog.closeProgressDialog();
            }
        });
    }

    // -o- SetDisplay --(请求联系人分组)
    public void SetDisplay() {
        XLog.i(TAG+"SetDisplay");
        if (!bLoadGroup && AlnolorWebSocketClient.getDefault().isLogined()) {
            bLoadGroup = true;
            JSONObject root = new JSONObject();
            root.put("messageType", "contactGroup");
            JSONObject itemData = new JSONObject();
            root.put("data", itemData);
            String sContent = root.toString();
            AlnolorWebSocketClient.getDefault().sendText(sContent);
            showRoundProgressDialog();
        }
    }

    // -o- SetGroup --(显示联系人分组)
    public void SetGroup(JSONObject data) {
        closeRoundProgressDialog();
        JSONArray aGroup = data.getJSONArray("items");
        if (aGroup != null) {
            for (int iIndex = 0; iIndex < aGroup.size(); iIndex++) {
                JSONObject item = aGroup.getJSONObject(iIndex);
                if (item != null) {
                    String sTitle = item.getString("name");
                    String sGroupID = item.getString("groupid");
                    TreeNode parent = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_people, sTitle, sGroupID)).setViewHolder(new HeaderHolder(getActivity(), this));
                    tView.addNode(root, parent);
                }
            }
        }
        // The container shows when at least one group exists; otherwise the empty view shows,
        // including when "items" is absent.
        containerView.setVisibility(root.size() > 0 ? View.VISIBLE : View.GONE);
        mEmptyListView.setVisibility(root.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Clearing the flag lets the next SetDisplay call send the group request again.
     */
    public void SetLoadGroupFailed() {
        bLoadGroup = false;
        closeRoundProgressDialog();
    }

    // -o- SetContacts --(显示分组下一页联系人)
    public void SetContacts(JSONObject data) {
        // Finds the group node whose groupID equals group_id by a linear scan and stops at the
        // first match. It then stores the reply's page data on it and appends the contacts.
        closeRoundProgressDialog();
        String sGroupID = data.getString("group_id");
        int iTotal = data.getIntValue("totalcount");
        int iPageIndex = data.getIntValue("pageindex");
        int iTotalPage = data.getIntValue("totalpage");
        List<TreeNode> parents = root.getChildren();
        TreeNode parent = null;
        for (int iIndex = 0; iIndex < parents.size(); iIndex++) {
            TreeNode item = parents.get(iIndex);
            IconTreeItemHolder.IconTreeItem value = ((IconTreeItemHolder.IconTreeItem) item.getValue());
            if (value.groupID.equals(sGroupID)) {
                parent = item;
                break;
            }
        }
        // A reply for a group not in the tree is logged and dropped. The dialog has already been
        // closed by then.
        if (parent == null) {
            XLog.e(TAG + "SetContacts Find Group Node Failed!");
            return;
        }
        IconTreeItemHolder.IconTreeItem groupItem = (IconTreeItemHolder.IconTreeItem) parent.getValue();
        groupItem.iTotalPage = iTotalPage;
        groupItem.iPageIndex = iPageIndex;
        groupItem.iTotalCount = iTotal;
        parent.setExpanded(true);
        JSONArray aItems = data.getJSONArray("entity");
        if (aItems != null) {
            if (parent.size() > 0) {
                // drop the trailing "load more" node before appending
                TreeNode lastNode = parent.getChildren().get(parent.size() - 1);
                if (lastNode.getValue() instanceof ProfileHolder.ProfileItem) {
                    tView.removeNode(lastNode);
                }
            }
            // Adds the number of contacts on this page to a running total. Reloads reset the total
            // to 0.
            groupItem.iCurrtCount += aItems.size();
            for (int iIndex = 0; iIndex < aItems.size(); iIndex++) {
                JSONObject item = aItems.getJSONObject(iIndex);
                // Copies the reply's string and int fields into a new SocialItem. It becomes a
                // child node with its own SocialViewHolder.
                SocialViewHolder.SocialItem Social = new SocialViewHolder.SocialItem(R.string.ic_person);
                Social.contactID = item.getString("contact_id");
                Social.contactName = item.getString("name");
                Social.contactPhone = item.getString("phone");
                Social.contactCompany = item.getString("company");
                Social.contactStatus = item.getString("status");
                Social.contactCRTime = item.getString("crtime");
                Social.contactCRClassify = item.getString("crclassify");
                Social.contactCRRemark = item.getString("crremark");
                Social.contactCRType = item.getIntValue("crtype");
                Social.contactCRStatus = item.getIntValue("crstatus");
                TreeNode child = new TreeNode(Social).setViewHolder(new SocialViewHolder(getActivity()));
                tView.addNode(parent, child);
            }
            ((HeaderHolder) parent.getViewHolder()).updateNodeView(parent, groupItem);
            // Example: pageindex 1 of 3 pages gives 1 < 2, so a load-more node is added. On
            // pageindex 2, none is added, so the group ends with contacts only.
            if (groupItem.iPageIndex < groupItem.iTotalPage - 1) {
                TreeNode hintNode = new TreeNode(new ProfileHolder.ProfileItem(R.string.ic_loop, "\u52a0\u8f7d\u66f4\u591a")).setViewHolder(new ProfileHolder(getActivity()));
                tView.addNode(parent, hintNode);
            }
        }
        // Expands the group even when "entity" is missing and nothing was added.
        tView.expandNode(parent);
    }

    public void SetLoadContactsFailed() {
        closeRoundProgressDialog();
    }

    // -o- Clear --(清空所有分组)
    public void Clear() {
        XLog.i("ServerContactsFragmentClear Enter");
        try {
            bLoadGroup = false;
            List<TreeNode> items = root.getChildren();
            while (items.size() > 0) {
                TreeNode parent = items.get(0);
                List<TreeNode> kids = parent.getChildren();
                while (kids.size() > 0) {
                    tView.removeNode(kids.get(0));
                    kids = parent.getChildren();
                }
                tView.removeNode(parent);
                items = root.getChildren();
            }
        } catch (Exception e) {
            XLog.e("ServerContactsFragmentClear Failed!", e);
        } finally {
            containerView.setVisibility(View.GONE);
            mEmptyListView.setVisibility(View.VISIBLE);
            XLog.i("ServerContactsFragmentClear Leave");
        }
    }

    /**
     * Filter options parsed by jsonToContactInfo. The order of mStatusList and then mClassifyList
     * sets which filter index above 6 selects which entry.
     */
    public static class ContactInfo {
        public String mCompanyId;
        public String mDeptId;
        public List<ContactGroupStatus> mStatusList;
        public List<String> mClassifyList;
    }

    /**
     * One status entry from the reply. Only mID goes into requests; mName becomes a filter label.
     */
    public static class ContactGroupStatus {
        public String mID;
        public String mCreateTime;
        public String mName;
        public String mRemark;
        public int mCount;
    }

    // -o- jsonToContactInfo --(解析筛选条件: 状态与分类)
    public void jsonToContactInfo(JSONObject data) {
        if (HeaderHolder.mSelectListName == null) {
            HeaderHolder.mSelectListName = new ArrayList<String>();
        } else {
            HeaderHolder.mSelectListName.clear();
        }
        // These seven fixed labels fill indexes 0 through 6, which map to the fixed request
        // fields.
        HeaderHolder.mSelectListName.add("\u5168\u90e8");
        HeaderHolder.mSelectListName.add("\u672a\u62e8");
        HeaderHolder.mSelectListName.add("\u5df2\u62e8");
        HeaderHolder.mSelectListName.add("\u672a\u63a5\u901a");
        HeaderHolder.mSelectListName.add("\u65e0\u4eba\u63a5\u542c");
        HeaderHolder.mSelectListName.add("\u62d2\u63a5");
        HeaderHolder.mSelectListName.add("\u4e3b\u53eb\u6302\u65ad");
        this.mContactInfo = new ContactInfo();
        mContactInfo.mCompanyId = data.getString("company_id");
        mContactInfo.mDeptId = data.getString("dept_id");
        JSONArray aStatus = data.getJSONArray("statuss");
        mContactInfo.mStatusList = new ArrayList<>();
        // A missing "statuss" array leaves the status list empty.
        for (int iIndex = 0; aStatus != null && iIndex < aStatus.size(); iIndex++) {
            JSONObject item = (JSONObject) aStatus.get(iIndex);
            ContactGroupStatus status = new ContactGroupStatus();
            status.mID = item.getString("statusid");
            status.mCreateTime = item.getString("createtime");
            status.mName = item.getString("name");
            status.mRemark = item.getString("remark");
            status.mCount = item.getIntValue("count");
            mContactInfo.mStatusList.add(status);
            HeaderHolder.mSelectListName.add(status.mName);
        }
        JSONArray aClassify = data.getJSONArray("extfields");
        mContactInfo.mClassifyList = new ArrayList<>();
        for (int iIndex = 0; aClassify != null && iIndex < aClassify.size(); iIndex++) {
            JSONObject item = (JSONObject) aClassify.get(iIndex);
            // Only entries whose status field is 13 are used. The break after the first such entry
            // means the classify values come from one entry at most.
            if (item.getIntValue("status") != 13)
                continue;
            String sRemark = item.getString("remark");
            // the remark lists the classify values, separated by colons or whitespace
            String[] parts = sRemark.split("[:\uff1a\t ]");
            for (int jIndex = 0; jIndex < parts.length; jIndex++) {
                String classify = parts[jIndex];
                if (TextUtils.isEmpty(classify)) continue;
                mContactInfo.mClassifyList.add(classify);
                HeaderHolder.mSelectListName.add(classify);
            }
            break;
        }
    }
}
