package com.alnolor.caller.database;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;

/**
 * Asynchronous queries of the blocked (filtered) numbers.
 */
public class FilteredNumberAsyncQueryHandler extends AsyncQueryHandler {

    public FilteredNumberAsyncQueryHandler(ContentResolver cr) {
        super(cr);
    }
}
