/*
 * Gson fills these private fields by reflection from JSON keys of the same names; with no setters,
 * values come only from parsing. One class serves both replies, so keys absent from a reply leave
 * fields null or 0.
 */
package com.alnolor.caller.wxapi;

/**
 * 微信 OAuth 的 access_token 和 userinfo 应答（Gson 解析，字段名与应答一致）
 */
public class WeixinBean {
    private String access_token;
    private String openid;
    private String unionid;
    private String nickname;
    private int sex;
    private String province;
    private String city;
    private String country;
    private String headimgurl;

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }

    public String getUnionid() {
        return unionid;
    }

    public String getNickname() {
        return nickname;
    }

    public int getSex() {
        return sex;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }
}
