package com.alnolor.caller.calllog;

/**
 * Looks up the contact info of the numbers in the call log.
 */
public class ContactInfoHelper {
}
