/*
 * Plain mutable bean for the result of one call, with no behaviour beyond its getters and setters.
 * The text fields start null and both int fields start at 0. Nothing here checks values, so ranges
 * and meanings are kept only by the code that sets them.
 */
package com.alnolor.caller;

/**
 * 拨号面板为一次通话保存的结果：号码、通话ID、姓名、公司、意向、备注和通话结果
 * （0 未选，1 接通，2 未接通，3 错号，4 无人接听，5 拒接，6 占线）。
 * mIsOver 为 1 表示表单已保存完毕，可以写入通话记录。
 */
public class CallParcelable {
    private String callID;
    private String strPhone;
    private String strName;
    private String strCompany;
    private String strIntention;
    private String strRemark;
    /**
     * Defaults to 0, so a new instance reads as unselected until setIStatus is called. The setter
     * accepts any int.
     */
    private int iStatus = 0;
    /**
     * Only the value 1 counts as finished. Any other value, including the default 0, means the
     * form is still open.
     */
    private int mIsOver = 0;

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public String getStrPhone() {
        return strPhone;
    }

    public void setStrPhone(String strPhone) {
        this.strPhone = strPhone;
    }

    public String getStrName() {
        return strName;
    }

    public void setStrName(String strName) {
        this.strName = strName;
    }

    public String getStrCompany() {
        return strCompany;
    }

    public void setStrCompany(String strCompany) {
        this.strCompany = strCompany;
    }

    public String getStrIntention() {
        return strIntention;
    }

    public void setStrIntention(String strIntention) {
        this.strIntention = strIntention;
    }

    public String getStrRemark() {
        return strRemark;
    }

    public void setStrRemark(String strRemark) {
        this.strRemark = strRemark;
    }

    public int getIStatus() {
        return iStatus;
    }

    public void setIStatus(int iStatus) {
        this.iStatus = iStatus;
    }

    public int getmIsOver() {
        return mIsOver;
    }

    public void setmIsOver(int isOver) {
        this.mIsOver = isOver;
    }
}
