/*
 * Shows a profile node as an icon glyph and a caption taken from a ProfileItem. It also replaces
 * the tree's default container style for this node with a custom style resource.
 */
package com.alnolor.caller.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;
import com.alnolor.caller.R;

public class ProfileHolder extends TreeNode.BaseNodeViewHolder<ProfileHolder.ProfileItem> {

    public ProfileHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, ProfileItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.layout_profile_node, null, false);
        TextView tvValue = (TextView) view.findViewById(R.id.node_value);
        tvValue.setText(value.text);

        final PrintView iconView = (PrintView) view.findViewById(R.id.icon);
        iconView.setIconText(context.getResources().getString(value.icon));

        return view;
    }

    /**
     * Returns TreeNodeStyleCustom as this node's container style in place of the base holder's
     * style.
     */
    @Override
    public int getContainerStyle() {
        return R.style.TreeNodeStyleCustom;
    }

    @Override
    public void toggle(boolean active) {
    }


    /**
     * icon is a string resource id, resolved with getString and drawn as PrintView icon text, not
     * as an image resource.
     */
    public static class ProfileItem {
        public int icon;
        public String text;

        public ProfileItem(int icon, String text) {
            this.icon = icon;
            this.text = text;
        }
    }
}
