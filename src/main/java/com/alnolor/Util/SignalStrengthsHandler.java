/*
 * A process-wide singleton that reports per-slot SIM presence and signal level to a single
 * listener. Registering reads the active subscriptions, creates a subscription-scoped
 * TelephonyManager for each one and attaches a PhoneStateListener to it. The manager and listener
 * pairs are kept in a map so destroyInstance can detach them all and drop the singleton. After
 * destroyInstance, the next getInstance builds a fresh handler that has no listeners until
 * register is called again.
 */
package com.alnolor.Util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.elvishew.xlog.XLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 监听两张SIM卡的信号强度和插卡状态
 */
public class SignalStrengthsHandler {
    private static final String TAG = "SignalStrengthsHandler";

    public enum SimCard {
        SIM_CARD_1, SIM_CARD_2
    }

    public interface OnSignalStrengthsChangedListener {
        void onSignalStrengthsChanged(SimCard simCard, int level);

        void onSimStateChanged(boolean bSim1, boolean bSim2);
    }

    private static SignalStrengthsHandler sInstance = null;
    private final Context mContext;
    /**
     * Keyed by the subscription-specific TelephonyManager so each listener can later be
     * unregistered on the same manager it was registered with.
     */
    private final Map<TelephonyManager, PhoneStateListener> mPhoneStateListeners = new HashMap<>();
    /**
     * Only one listener is held, and a later register call replaces it. The PhoneStateListener
     * callbacks read this field at delivery time, so they stop reporting as soon as it is nulled.
     */
    private OnSignalStrengthsChangedListener mListener = null;

    private SignalStrengthsHandler(Context context) {
        // Holding the application context means the singleton does not retain an Activity passed
        // in by a caller.
        mContext = context.getApplicationContext();
    }

    public static synchronized SignalStrengthsHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SignalStrengthsHandler(context);
        }
        return sInstance;
    }

    public void registerOnSignalStrengthsChangedListener(OnSignalStrengthsChangedListener listener) {
        mListener = listener;
        boolean bSim1 = false;
        boolean bSim2 = false;
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        List<SubscriptionInfo> infos = null;
        // Reading subscriptions needs READ_PHONE_STATE. Without it the SecurityException is logged
        // and infos stays null, so no signal listeners are attached and the listener is told that
        // both slots are empty.
        try {
            infos = SubscriptionManager.from(mContext).getActiveSubscriptionInfoList();
        } catch (SecurityException e) {
            XLog.e(TAG + " getActiveSubscriptionInfoList", e);
        }
        if (infos != null) {
            for (SubscriptionInfo info : infos) {
                // Slot index 0 maps to SIM 1, and any other index maps to SIM 2. For example, a
                // single card in slot 1 reports (false, true).
                SimCard simCard = info.getSimSlotIndex() == 0 ? SimCard.SIM_CARD_1 : SimCard.SIM_CARD_2;
                if (simCard == SimCard.SIM_CARD_1) {
                    bSim1 = true;
                } else {
                    bSim2 = true;
                }
                listen(simCard, telephonyManager.createForSubscriptionId(info.getSubscriptionId()));
            }
        }
        // Presence is reported once, synchronously, after the loop. This class does not track
        // later SIM insertions or removals.
        listener.onSimStateChanged(bSim1, bSim2);
    }

    private void listen(final SimCard simCard, TelephonyManager telephonyManager) {
        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                if (mListener != null) {
                    // getLevel returns the platform's bucketed level, from 0 (none or unknown) to
                    // 4 (great).
                    mListener.onSignalStrengthsChanged(simCard, signalStrength.getLevel());
                }
            }
        };
        // The PhoneStateListener is kept in the map so that it can be unregistered from this same
        // manager later.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        mPhoneStateListeners.put(telephonyManager, phoneStateListener);
    }

    public void destroyInstance() {
        for (Map.Entry<TelephonyManager, PhoneStateListener> entry : mPhoneStateListeners.entrySet()) {
            // LISTEN_NONE detaches each listener from the manager it was registered with. Only
            // after that are the map and the listener cleared.
            entry.getKey().listen(entry.getValue(), PhoneStateListener.LISTEN_NONE);
        }
        mPhoneStateListeners.clear();
        mListener = null;
        // Resets the singleton under the class lock, which is the same lock getInstance holds, so
        // a concurrent getInstance sees either the old instance or null.
        synchronized (SignalStrengthsHandler.class) {
            sInstance = null;
        }
    }
}
