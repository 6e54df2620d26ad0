/*
 * A lazily created singleton that holds one OkHttpClient and posts string maps as form bodies
 * asynchronously. Each request's outcome is forwarded from okhttp's callback thread to a
 * MyNetCall, so callers must switch threads themselves before touching views.
 */
package com.alnolor.Util;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * okhttp 异步请求：参数以表单 POST，结果在 okhttp 的线程里回调 MyNetCall
 */
public class NetUtils {
    private static NetUtils netUtils;
    private final OkHttpClient client;

    public interface MyNetCall {
        void success(Call call, Response response) throws IOException;

        void failed(Call call, IOException e);
    }

    private NetUtils() {
        client = new OkHttpClient();
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance and one client.
     */
    public static synchronized NetUtils getInstance() {
        if (netUtils == null) {
            netUtils = new NetUtils();
        }
        return netUtils;
    }

    public void postDataAsynToNet(String url, Map<String, String> bodyParams, final MyNetCall myNetCall) {
        FormBody.Builder formBody = new FormBody.Builder();
        // Entries are added in the map's iteration order, and FormBody.Builder URL-encodes each
        // key and value.
        for (Map.Entry<String, String> entry : bodyParams.entrySet()) {
            formBody.add(entry.getKey(), entry.getValue());
        }
        Request request = new Request.Builder().url(url).post(formBody.build()).build();
        // enqueue returns at once. failed receives connection and I/O errors, while any HTTP
        // status, including 4xx and 5xx, reaches success, where the callee is responsible for
        // closing the response.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                myNetCall.failed(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                myNetCall.success(call, response);
            }
        });
    }
}
