/*
 * Runs ffmpeg through a native library that is loaded once, when the class is initialized. Callers
 * pass an ffmpeg-style argument vector to run. convertToMp3 builds a vector that turns the input
 * into mono audio at 16 kHz and 16 kbit/s.
 */
package com.alnolor.caller.service;

import com.elvishew.xlog.XLog;

public class FFmpegEncodeJniNative {

    static {
        XLog.i("Begin Load FFmpeg");
        try {
            System.loadLibrary("ffmpeg");
        } catch (Exception e) {
            XLog.e("FFmpegEncodeJniNative load ffmpeg Exception:" , e);
        }
        XLog.i("Leave Load FFmpeg");
    }

    public native int run(String[] cmd);

    private int cmdRun(String command) {
        // Splits on runs of spaces or tabs, so an argument that itself contains a space, such as a
        // path, becomes several tokens.
        return this.run(command.split("[ \\t]+"));
    }

    public void convertToMp3(String in, String out) {
        XLog.i("Start convertToMp3:" + in);
        // The array is laid out as a command line with the program name first. The native return
        // code is only logged and never returned to the caller.
        int ret = this.run(
                new String[]{
                        "ffmpeg",
                        "-i", in,
                        "-ac", "1", "-ar", "16000", "-b:a", "16k",
                        out});
        XLog.i("End convertToMp3:" + in + " ret:" + ret);
    }

}
