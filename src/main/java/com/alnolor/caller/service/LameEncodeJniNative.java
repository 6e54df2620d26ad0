/*
 * Declares native methods from the lamemp3 library, loaded at class initialization, that encode a
 * PCM file to MP3.
 */
package com.alnolor.caller.service;

public class LameEncodeJniNative {

    static {
        System.loadLibrary("lamemp3");
    }

    public native void encode(String pcmFileName, String mp3FileName, int idChannelCount, int sampleRate, int bitNum);

    public native void destroy();

}
