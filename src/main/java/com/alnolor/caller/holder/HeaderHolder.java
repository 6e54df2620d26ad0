/*
 * Builds and refreshes the header row of a tree node for the AndroidTreeView library. The row
 * holds a title with an icon, an expand arrow, a count label, a filter text box and a status
 * spinner. createNodeView inflates the row and keeps its widgets in fields. updateNodeView must
 * run after it, because it reads those fields and stores the node that later callbacks report.
 * Filter edits and spinner picks are sent to the FilterChangedListener given to the constructor,
 * together with that stored node.
 */
package com.alnolor.caller.holder;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;
import com.alnolor.caller.R;

import java.util.ArrayList;

public class HeaderHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {
    private TextView infoView;
    private TextView numberView;
    private PrintView arrowView;
    private EditText filterEdit;
    /**
     * May be null; both callbacks check it before calling.
     */
    private FilterChangedListener mListener = null;
    private Spinner spinnerView;
    /**
     * Index of the spinner entry picked last, reset to 0 each time initSpinner builds the spinner.
     */
    private int iStatus=0;
    /**
     * Assigned only in updateNodeView, so any callback fired before that passes a null node to the
     * listener.
     */
    private TreeNode mTreeNode=null;

    /**
     * Shared by every HeaderHolder. initSpinner builds the adapter from it and onItemSelected
     * reads it by position, so it must hold the entries before createNodeView runs.
     */
    public static ArrayList<String> mSelectListName =null;
    public HeaderHolder(Context context,FilterChangedListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    public View createNodeView(final TreeNode node, IconTreeItemHolder.IconTreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.layout_header_node, null, false);

        TextView tvValue = (TextView) view.findViewById(R.id.node_value);
        tvValue.setText(value.text);

        final PrintView iconView = (PrintView) view.findViewById(R.id.icon);
        iconView.setIconText(context.getResources().getString(value.icon));

        arrowView = (PrintView) view.findViewById(R.id.arrow_icon);
        // A leaf has no children to expand; INVISIBLE rather than GONE keeps the arrow's space, so
        // titles stay aligned with non-leaf rows.
        if (node.isLeaf()) {
            arrowView.setVisibility(View.INVISIBLE);
        }
        filterEdit = (EditText) view.findViewById(R.id.et_filter);
        filterEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // This runs after every change, including the programmatic clear in
                    // onItemSelected, so the listener also gets an empty filter string then.
                    String strFliter = filterEdit.getText().toString();
                    if (mListener != null){
                        mListener.TextChanged(mTreeNode, strFliter);
                }
            }
        });


        numberView = (TextView) view.findViewById(R.id.node_number);

        infoView = (TextView) view.findViewById(R.id.node_info);

// 类型选择
        initSpinner(view);
        spinnerView = (Spinner) view.findViewById(R.id.spinner);
        spinnerView.setVisibility(View.GONE);
        // 加载云通讯录
        View btnView = view.findViewById(R.id.btn_cloud_load);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return view;
    }



    /**
     * Needs createNodeView to have set arrowView, numberView, infoView and spinnerView. The arrow
     * is set both ways here because the node may have gained or lost children since the row was
     * created.
     */
    public void updateNodeView(TreeNode treeNode, IconTreeItemHolder.IconTreeItem nodeValue){
        mTreeNode = treeNode;

        if (treeNode.isLeaf()) {
            arrowView.setVisibility(View.INVISIBLE);
        } else{
            arrowView.setVisibility(View.VISIBLE);
        }

        // Current count over total count; for example, iCurrtCount 3 and iTotalCount 12 give
        // "3/12".
        String strText = String.valueOf(nodeValue.iCurrtCount)+"/"+ String.valueOf(nodeValue.iTotalCount);
        numberView.setText(strText);
        // The info label gets its text but is hidden in the same step, so it does not show.
        infoView.setText("长按刷新");
        infoView.setVisibility(View.GONE);
        spinnerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void toggle(boolean active) {
        // An expanded node shows a down arrow and a collapsed one a right arrow; both glyphs come
        // from string resources.
        arrowView.setIconText(context.getResources().getString(active ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
    }

    /**
     * Callbacks for the header's two inputs. Each receives the node stored by updateNodeView.
     */
    public interface FilterChangedListener{
        void TextChanged(TreeNode node, String strFliter);
        void StatusChanged(TreeNode node, int iStatus);

    }
    private void initSpinner(View view) {
// 建立Adapter并且绑定数据源
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_select, mSelectListName);

        adapter.setDropDownViewResource(R.layout.item_dropdown);
        spinnerView = (Spinner) view.findViewById(R.id.spinner);// 获取Spinner控件
        spinnerView.setPrompt("请选择");// 设置提示内容
        spinnerView.setAdapter(adapter); // 为Spinner绑定适配器
        // The status and the selected position both start at the first entry, so they agree before
        // any pick.
        iStatus = 0;
        spinnerView.setSelection(0);// 设置默认选中第一项
        spinnerView.setOnItemSelectedListener(new MySelectedListener());// 为Spinner绑定监听器
    }

    // 处理选中后要作什么
    class MySelectedListener implements AdapterView.OnItemSelectedListener {

        /**
         * pos indexes mSelectListName; picking the third entry stores and reports 2. Clearing the
         * filter first sends TextChanged with an empty string, and StatusChanged follows it.
         */
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            Toast.makeText(context, "您选择的是:" + mSelectListName.get(pos), Toast.LENGTH_SHORT).show();

            iStatus = pos;
            filterEdit.setText("");
            if (mListener != null){
               mListener.StatusChanged(mTreeNode, iStatus);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
