/*
 * Holds the signed-in user's session and calling settings in one shared object that getDefault
 * creates on first use. Each value sits in a private field with a setter that stores the argument
 * as given and a getter that returns it, with no checks or persistence. Readers see whatever the
 * last setter wrote, or the field default until then. The only worked-out values are the gender
 * label, derived from a numeric code on each read, and the recorder capacity, which the
 * constructor sets to a default.
 */
package com.alnolor.caller;

import org.greenrobot.eventbus.EventBus;

public class YTConfig {

    /**
     * Volatile so that a thread reading it outside the lock in getDefault sees a fully built
     * instance, which the double-checked creation there relies on.
     */
    static volatile YTConfig defaultInstance;

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from each creating one. The lock is the EventBus class
     * object, so this waits on any other code synchronizing on that class.
     */
    public static YTConfig getDefault() {
        if (defaultInstance == null) {
            synchronized (EventBus.class) {
                if (defaultInstance == null) {
                    defaultInstance = new YTConfig();
                }
            }
        }
        return defaultInstance;
    }

    /**
     * Public, so instances other than the shared one can be made; each starts with a capacity of
     * 1024 * 1024 * 1024 = 1,073,741,824. This is computed in int and widened to long, and it fits
     * because it is 2^30.
     */
    public YTConfig() {
        llRecoderCapacity = 1024 * 1024 * 1024;
    }

    private final String TAG = "YTConfig";


    public void	setCompanyID(String companyID)
    {
        strCompanyID = companyID;
    }
    public String getCompanyID()
    {
        return strCompanyID;
    }

    public void setDeptID(String deptID)
    {
        strDeptID = deptID;
    }
    public String getDeptID()
    {
        return strDeptID;
    }

    public void setUserID(String userID)
    {
        strUserID = userID;
    }
    public String getUserID()
    {
        return strUserID;
    }

    public void setUserName(String userName)
    {
        strUserName = userName;
    }

    public String getUserName()
    {
        return strUserName;
    }


    public void setOpenID(String openID)
    {
        strOpenID = openID;
    }
    public String getOpenID()
    {
        return strOpenID;
    }


    public void	setTrueName(String trueName)
    {
        strTrueName = trueName;
    }
    public String getTrueName()
    {
        return strTrueName;
    }

    public void	setPhone(String phoneNum)
    {
        strPhone = phoneNum;
    }
    public String getPhone()
    {
        return strPhone;
    }

    public void	setExpiredTime(String expiredTime)
    {
        strExpiredTime = expiredTime;
    }
    public String getExpiredTime()
    {
        return strExpiredTime;
    }


    public void	setUserCode(int userCode)
    {
        iUserCode = userCode;
    }
    public int getUserCode()
    {
        return iUserCode;
    }

    public void	setToken(String token)
    {
        strToken = token;
    }
    public String getToken()
    {
        return strToken;
    }


    public void	setGrade(int grade)
    {
        iGrade = grade;
    }
    public int getGrade()
    {
        return iGrade;
    }


    /**
     * Any int is stored as given; only 0, 1 and 2 get their own label in getGender.
     */
    public void	setGender(int gender)
    {
        iGender = gender;
    }
    /**
     * Returns a text label rather than the stored code, so the number itself cannot be read back;
     * codes other than 0, 1 or 2, for example -1 or 3, fall through to the last label.
     */
    public String getGender()
    {
        if(0 == iGender)
            return "保密";
        else if(1 == iGender)
            return "男";
        else if(2 == iGender)
            return "女";

        return "未知";
    }


    public void	setCallRecordStatus(String status)
    {
        strCallRecordStatus = status;
    }
    public String getCallRecordStatus()
    {
        return strCallRecordStatus;
    }


    /**
     * Replaces the constructor's default of 1,073,741,824; there is no range check, so zero or
     * negative values are kept as given.
     */
    public void	setRecoderCapacity(long capacity)
    {
        llRecoderCapacity = capacity;
    }
    public long getRecoderCapacity()
    {
        return llRecoderCapacity;
    }


    public void	setSimCallType(int callType)
    {
        iSimCallType = callType;
    }
    public int getSimCallType()
    {
        return iSimCallType;
    }


    public void	setRongYingCall(boolean rong_ying)
    {
        isRongYingCall= rong_ying;
    }
    public boolean isRongYingCall()
    {
        return  isRongYingCall;
    }



    /**
     * Kept as a plain long; no bit tests or masks on it are done in this class.
     */
    public void	setPermission2(long value)
    {
        permission2 = value;
    }
    public long getPermission2()
    {
        return permission2;
    }



    public void	setStrRongYingAccountSid(String value)
    {
        strRongYingAccountSid = value;
    }
    public String getRongYingAccountSid()
    {
        return strRongYingAccountSid;
    }


    public void	setStrRongYingAppId(String value)
    {
        strRongYingAppId = value;
    }
    public String getStrRongYingAppId()
    {
        return strRongYingAppId;
    }



    public void	setStrRongYingAppToken(String value)
    {
        strRongYingAppToken = value;
    }
    public String getStrRongYingAppToken()
    {
        return strRongYingAppToken;
    }


    public void	setContactNumEncrypt(boolean value)
    {
        isContactNumEncrypt = value;
    }
    public boolean isContactNumEncrypt()
    {
        return isContactNumEncrypt;
    }


    public void	setIsNewUser(boolean value)
    {
        isNewUser = value;
    }
    public boolean IsNewUser()
    {
        return isNewUser;
    }


    public void	setStrInvaiteId(String value)
    {
        strInvaiteId = value;
    }
    public String getStrInvaiteId()
    {
        return strInvaiteId;
    }


    /**
     * Until a setter runs, getters return these defaults: strings null, numbers 0, flags false.
     */
    private String strCompanyID = null;
    private String	strDeptID = null;
    private String	strUserID = null;
    private String	strUserName = null;
    private String strOpenID = null;
    private String	strTrueName = null;
    private String	strPhone = null;
    private String	strExpiredTime = null;
    private String	strToken = null;
    private int iUserCode = 0;
    private int	iGrade = 0;
    private int	iGender = 0;
    private String strCallRecordStatus = null;
    /**
     * This 0 never shows, since field initializers run before the constructor body, which
     * overwrites it.
     */
    private long llRecoderCapacity = 0;
    private int iSimCallType = 0;

    private boolean isRongYingCall = false;
    private String strRongYingAccountSid = null;
    private String strRongYingAppId = null;
    private String strRongYingAppToken = null;
    private boolean isContactNumEncrypt = false;
    private long permission2 = 0;
    private boolean isNewUser = false;
    private String strInvaiteId = null;

    /**
     * The three flags below start false and change only through their setters.
     */
    private boolean isHuaWeiCaasKit = false;
    private boolean isHuaWeiCaasKitInitOK = false;
    private boolean isSharePlay = false;



    public void setHuaWeiCaasKit(boolean huaWeiCaasKit)
    {
        isHuaWeiCaasKit= huaWeiCaasKit;
    }
    public boolean isHuaWeiCaasKit()
    {
        return  isHuaWeiCaasKit;
    }

    public void setHuaWeiCaasKitInitOK(boolean huaWeiCaasKitInitOK)
    {
        isHuaWeiCaasKitInitOK = huaWeiCaasKitInitOK;
    }
    public boolean isHuaWeiCaasKitInitOK()
    {
        return  isHuaWeiCaasKitInitOK;
    }

    public void setSharePlay(boolean sharePlay)
    {
        isSharePlay = sharePlay;
    }
    public boolean isSharePlay()
    {
        return  isSharePlay;
    }







    public int getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(int phoneType) {
        this.phoneType = phoneType;
    }

    private int phoneType = 0;

	/*
	sip账号
	*/
	public String getSipAccount()
    {
        return this.sipAccount;
	}
	public void setSipAccount(String sipAccount){
            this.sipAccount = sipAccount;
	}
	private String sipAccount;
	
	/*
	sip密码
	*/
	public String getSipSecret()
    {
        return this.sipSecret;
	}

	public void setSipSecret(String sipSecret)
    {
        this.sipSecret = sipSecret;
	}
	private String sipSecret;
	

	
	/*sip注册的服务器地址Host
	*/
	public String getSipHost()
    {
        return this.sipHost;
	}

	public void setSipHost(String sipHost)
    {
        this.sipHost = sipHost;
	}
	private String sipHost;

		/*sip注册的服务器端口
	*/
	public int getSipPort()
    {
        return this.sipPort;
	}

	public void setSipPort(int sipPort)
    {
        this.sipPort = sipPort;
	}
	/**
	 * Starts at 0 until setSipPort runs; no check limits it to a valid port range.
	 */
	private int sipPort;

    public boolean getSipDialing() {
        return sipDialing;
    }

    public void setSipDialing(boolean sipDialing) {
        this.sipDialing = sipDialing;
    }

    private boolean sipDialing = false;


}
