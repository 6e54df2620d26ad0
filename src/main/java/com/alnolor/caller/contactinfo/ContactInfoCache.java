package com.alnolor.caller.contactinfo;

/**
 * Cache of the contact info shown in the call log.
 */
public class ContactInfoCache {

    /**
     * Notified when the cached contact info of an entry has changed, so the list can be redrawn.
     */
    public interface OnContactInfoChangedListener {
        void onContactInfoChanged();
    }
}
