/*
 * Renders one contact row in the tree: company, name, phone, call time, call result, category and
 * remark, taken from a SocialItem. createNodeView fills the labels, keeps them in fields and
 * colours them by whether the stored call time falls on today. SetHidden and updateTodayCall act
 * later on those same fields, so both need createNodeView to have run first.
 * SocialItem.isNeedHidden tells a caller, from a filter string, whether the row should be hidden.
 */
package com.alnolor.caller.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;
import com.alnolor.Util.YTCommonFunc;
import com.alnolor.caller.R;
import com.alnolor.caller.YTConfig;

import java.text.ParseException;
import java.util.Date;

public class SocialViewHolder extends TreeNode.BaseNodeViewHolder<SocialViewHolder.SocialItem> {
    private TextView companyLabel;
    private TextView userNameLabel;
    private TextView phoneText;
    private TextView crTimeText;
    private TextView statusText;
    private TextView classifyText;
    private TextView crRemarkText;
    /**
     * Root of the inflated row, kept so SetHidden can show or hide the whole row.
     */
    private View mView = null;

    public SocialViewHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, SocialItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        mView = inflater.inflate(R.layout.layout_social_node, null, false);


        final PrintView iconView = (PrintView) mView.findViewById(R.id.icon);
        iconView.setIconText(context.getResources().getString(value.icon));

        companyLabel = (TextView) mView.findViewById(R.id.contact_company);
        companyLabel.setText(value.contactCompany);

        userNameLabel = (TextView) mView.findViewById(R.id.username);
        userNameLabel.setText(value.contactName);

        phoneText = (TextView) mView.findViewById(R.id.contact_phone);
        // When the config flag is set, the label shows what GetPasswordNumber returns in place of
        // the raw number; contactPhone itself is left unchanged.
        if (YTConfig.getDefault().isContactNumEncrypt()) {
            phoneText.setText(YTCommonFunc.GetPasswordNumber(value.contactPhone));
        } else {
            phoneText.setText(value.contactPhone);
        }

        crTimeText = (TextView) mView.findViewById(R.id.contact_crtime);
        crTimeText.setText(value.contactCRTime);

        statusText = (TextView) mView.findViewById(R.id.contact_status);
        // 19 is the length of the "yyyy-MM-dd HH:mm:ss" pattern parsed below. With a shorter or
        // empty time, or a code not listed (for example 6), the status label keeps its layout
        // text.
        if (!TextUtils.isEmpty(value.contactCRTime) && value.contactCRTime.length() == 19) {
            switch (value.contactCRStatus){
                case 1:
                    statusText.setText("已接通");
                    break;
                case 2:
                    statusText.setText("未接通");
                    break;
                case 3:
                    statusText.setText("空错号");
                    break;
                case 4:
                    statusText.setText("无人接听");
                    break;
                case 5:
                    statusText.setText("拒接");
                    break;
                case 7:
                    statusText.setText("来电");
                    break;
                case 8:
                    statusText.setText("来电未接");
                    break;
                case 16:
                    statusText.setText("主叫挂断");
                    break;
                case 20:
                    statusText.setText("忽略拨打");
                    break;
                default:
                 break;
            }
        }

        classifyText = (TextView) mView.findViewById(R.id.contact_classify);
        classifyText.setText(value.contactCRClassify);

        crRemarkText = (TextView) mView.findViewById(R.id.contact_crremark);
        crRemarkText.setText(value.contactCRRemark);

        //设置颜色
        if (!TextUtils.isEmpty(value.contactCRTime) && value.contactCRTime.length() == 19) {
            try {

                String dateStr = YTCommonFunc.dateToString(YTCommonFunc.stringToDate(value.contactCRTime, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd");
                String todayStr = YTCommonFunc.dateToString(new Date(), "yyyy-MM-dd");

                int color = 0;
                if (TextUtils.equals(dateStr, todayStr)) {
                    color = context.getResources().getColor(R.color.contact_call_today_color);
                } else {
                    color = context.getResources().getColor(R.color.contact_call_before_color);
                }

                companyLabel.setTextColor(color);
                userNameLabel.setTextColor(color);
                phoneText.setTextColor(color);
                crTimeText.setTextColor(color);
                statusText.setTextColor(color);
                classifyText.setTextColor(color);
                crRemarkText.setTextColor(color);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Throwable e) {

            }
        }

        return mView;
    }

    @Override
    public void toggle(boolean active) {

    }

    /**
     * GONE removes the row from the layout instead of leaving a blank gap; mView must already
     * exist.
     */
    public void SetHidden(boolean isHidden) {
        if (isHidden == true) {
            mView.setVisibility(View.GONE);
        } else {
            mView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives all seven labels the colour createNodeView uses for a call dated today, without
     * re-reading contactCRTime.
     */
    public void updateTodayCall() {
        int color = context.getResources().getColor(R.color.contact_call_today_color);
        companyLabel.setTextColor(color);
        userNameLabel.setTextColor(color);
        phoneText.setTextColor(color);
        crTimeText.setTextColor(color);
        statusText.setTextColor(color);
        classifyText.setTextColor(color);
        crRemarkText.setTextColor(color);
    }

    public static class SocialItem {
        public int icon;
        public String contactID;

        public String contactCompany;
        public String contactName;
        public String contactPhone;

        public String contactCRTime;
        public String contactStatus;
        /**
         * Call result code that createNodeView turns into status text; only 1 to 5, 7, 8, 16 and
         * 20 have labels.
         */
        public int contactCRStatus;
        public int contactCRType;

        public String contactCRClassify;
        public String contactCRRemark;
        /**
         * Returns false (keep showing) when the filter is a case-sensitive substring of the name
         * or the phone. An empty filter matches every item, so nothing is hidden. contactName and
         * contactPhone must be non-null, or contains throws NullPointerException.
         */
        public boolean isNeedHidden(String strFilter) {
            if (contactName.contains(strFilter) || contactPhone.contains(strFilter))
                return false;
            else
                return true;
        }

        /**
         * Only icon is set here. The strings stay null and the ints stay 0 until the caller
         * assigns them.
         */
        public SocialItem(int icon) {
            this.icon = icon;

        }
    }
}
