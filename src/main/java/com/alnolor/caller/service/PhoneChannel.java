/*
 * Keeps a process-wide static list of call channels. Each channel holds a number, a call ID, an
 * outgoing flag, a dial state, and its creation time. Static helpers scan the list linearly and
 * act on the first match: lookup by number or by call ID, replacement by call ID, and deletion by
 * call ID. AddChannel does not check for duplicates, so repeated call IDs can exist, but only the
 * earliest one is ever found, replaced or deleted.
 */
package com.alnolor.caller.service;

import com.elvishew.xlog.XLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhoneChannel
{

	//通道状态
	public enum DialState
	{
		DialStateNone,  //空
		DialStateInit,  //正在呼出
		DialStateConnected, //在通话中
		DialStateDisconnected,   //电话已挂断，但是对方还未挂断
		DialStateDestroy  //空闲状态等待销毁
    }

	/**
	 * Insertion order is kept, and the index is what IndexOf and the scans below use.
	 */
	private static List<PhoneChannel> pPhoneChanList = new ArrayList<>();

    private String m_strNumber = null;
    private String m_strCallID = null;
    private String m_strRongYingNumber = null;
    private DialState m_eDialState = DialState.DialStateNone;
    private boolean m_bIsOutgoing = false;

    private Date m_startDate = null;    //开始时间

    public PhoneChannel(String _strNumber, boolean bIsOutgoing, String strCallID)
    {
        m_strNumber = _strNumber;
        m_bIsOutgoing = bIsOutgoing;
        m_strCallID = strCallID;
        m_eDialState = DialState.DialStateNone;
		// Start time is the moment the channel object is created, not when it is added to the
		// list.
		m_startDate = new Date();
    }

    public void SetRongYingNumber(String strNumber)
    {
        m_strRongYingNumber = strNumber;
    }

    public void SetDialState(DialState eState)
    {
        m_eDialState = eState;
    }

    public DialState GetDialState()
    {
        return m_eDialState;
    }

	public Date GetStartDate()
	{
		return m_startDate;
	}

    public boolean IsOutGoing()
    {
        return m_bIsOutgoing;
    }

    public String GetNumber()
    {
        return m_strNumber;
    }

    public String GetCallID()
    {
        return m_strCallID;
    }

    public String GetRongYingNumber()
    {
        return m_strRongYingNumber;
    }

    //遍历输出所有通道
    static public void PrintAllPhoneChannel()
    {
		String StrInfo = "Array:";

		int iCnt = PhoneChannel.Size();
        for(int i= 0; i<iCnt; i++)
        {
            PhoneChannel pPhoneChan = PhoneChannel.IndexOf(i);
            StrInfo += "[Number:" + pPhoneChan.GetNumber() + " strCallID:" + pPhoneChan.GetCallID() +" IsOutGoing:" + String.valueOf(pPhoneChan.IsOutGoing()) + " DialState:" + pPhoneChan.GetDialState();
            StrInfo += "]";
        }

		XLog.e("PhoneChan Info",StrInfo);
    }

    static public PhoneChannel FindChannel(String strNumber)
    {
        int iSize = PhoneChannel.Size();
        for(int i = 0; i<iSize; i++)
        {
            PhoneChannel pPhoneChan = PhoneChannel.IndexOf(i);
            // Throws NullPointerException if an earlier channel in the list has a null number.
            if(pPhoneChan.GetNumber().equals(strNumber))
                return pPhoneChan;
        }

        return null;
    }
    static public PhoneChannel FindChannelByCallID(String strCallID)
    {
        int iSize = PhoneChannel.Size();
        for(int i = 0; i<iSize; i++)
        {
            PhoneChannel pPhoneChan = PhoneChannel.IndexOf(i);
            // Throws NullPointerException if an earlier channel has a null call ID.
            if(pPhoneChan.GetCallID().equals(strCallID))
                return pPhoneChan;
        }

        return null;
    }


    static public int Size()
    {
        return PhoneChannel.pPhoneChanList.size();
    }

    static public PhoneChannel IndexOf(int iIndex)
    {
        return PhoneChannel.pPhoneChanList.get(iIndex);
    }

	static public void Clear()
	{
		PhoneChannel.pPhoneChanList.clear();
	}

    static public void AddChannel(PhoneChannel pPhoneChan)
    {
		PhoneChannel.pPhoneChanList.add(pPhoneChan);
    }

    /**
     * Replaces in place, keeping the old position. Returns false and adds nothing when no channel
     * has that call ID.
     */
    static public boolean SetChannel(PhoneChannel pNewPhoneChan)
    {
        int iSize = PhoneChannel.Size();
        for(int i = 0; i<iSize; i++)
        {
            PhoneChannel pPhoneChan = PhoneChannel.IndexOf(i);
            if(pPhoneChan.GetCallID().equals(pNewPhoneChan.GetCallID()))
            {
                PhoneChannel.pPhoneChanList.set(i, pNewPhoneChan);
                return true;
            }
        }

        return false;
    }

    static public boolean DelChannel(String strCallID)
    {
        int iSize = PhoneChannel.Size();
        for(int i = 0; i<iSize; i++)
        {
            PhoneChannel pPhoneChan = PhoneChannel.IndexOf(i);
            if(pPhoneChan.GetCallID().equals(strCallID))
            {
				// Returning right after remove stops the loop before it reaches the old size,
				// which is now past the end of the list.
				PhoneChannel.pPhoneChanList.remove(i);
                return true;
            }
        }

        return false;
    }
}
