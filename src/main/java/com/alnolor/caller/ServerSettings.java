package com.alnolor.caller;

/**
 * 服务器地址设置：每个地址的默认值就是代码原有的地址，
 * 同名的 Java 系统属性（测试和启动命令设置）可以把它指向别处。
 */
public class ServerSettings {
    /** 业务服务器的 websocket 地址 */
    public static String getWebSocketUrl() {
        return System.getProperty("alnolor.ws.url", "ws://203.0.113.14:17115/phone");
    }

    /** 日志上传用的 OSS 临时凭证服务 */
    public static String getLogStsUrl() {
        return System.getProperty("alnolor.oss.sts.url", "http://203.0.113.14:7090");
    }

    /** 录音上传用的 OSS 临时凭证服务 */
    public static String getRecorderStsUrl() {
        return System.getProperty("alnolor.oss.recorder.sts.url", "http://203.0.113.14:7080");
    }

    /** OSS 的 endpoint */
    public static String getOssEndpoint() {
        return System.getProperty("alnolor.oss.endpoint", "oss-cn-shenzhen.aliyuncs.com");
    }

    /** 微信开放平台 API（OAuth 的 access_token 和 userinfo） */
    public static String getWeixinApiUrl() {
        return System.getProperty("alnolor.wx.api.url", "https://api.weixin.qq.com");
    }
}
