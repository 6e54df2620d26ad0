package com.alnolor.service;

/**
 * Renders the block/unblock buttons of a call log entry.
 */
public class ExtendedBlockingButtonRenderer {

    /**
     * Told when a number has been blocked or unblocked.
     */
    public interface Listener {
        void onBlockedNumber(String number, String countryIso);

        void onUnblockedNumber(String number, String countryIso);
    }
}
