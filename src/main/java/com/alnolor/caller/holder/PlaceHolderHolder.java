/*
 * Shows a place node as its name plus a thumbs-up or thumbs-down icon. PlaceItem supplies the
 * name. Which icon appears is chosen at random when the view is built, not taken from the item.
 */
package com.alnolor.caller.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;
import com.alnolor.caller.R;

import java.util.Random;

public class PlaceHolderHolder extends TreeNode.BaseNodeViewHolder<PlaceHolderHolder.PlaceItem> {

    public PlaceHolderHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, PlaceItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.layout_place_node, null, false);
        TextView tvValue = (TextView) view.findViewById(R.id.place_name);
        tvValue.setText(value.name);

        // A fresh Random on each call means the icon can flip whenever the tree recreates this
        // node's view, since the choice is stored nowhere.
        final Random random = new Random();
        final boolean like = random.nextBoolean();
        final PrintView like_img = (PrintView) view.findViewById(R.id.like);
        like_img.setIconText(context.getString(like ? R.string.ic_thumbs_up : R.string.ic_thumbs_down));

        return view;
    }

    /**
     * The row has no expand indicator, so expanding or collapsing changes nothing here.
     */
    @Override
    public void toggle(boolean active) {

    }


    /**
     * Holds only the display name that createNodeView copies into the place_name label.
     */
    public static class PlaceItem {
        public String name;

        public PlaceItem(String name) {
            this.name = name;
        }
    }
}
