/*
 * Declares one HTTP exchange. Setters cover the request's URL, method, headers, cookies, body,
 * timeouts and redirect handling. establish carries out the exchange, and getters return the
 * response code, headers and body.
 */
package com.briroto.android.hal;

/**
 * One HTTP request and its response.
 */
public interface GHttpConnection
{
    void close();

    void establish();

    String getCookie(String name);

    int getResponseCode();

    byte[] getResponseData();

    int getResponseDataLength();

    String getResponseDataString();

    String getResponseHeader(String name);

    String getUrl();

    int methodType();

    void setConnectTimeout(int timeout);

    void setCookie(String name, String value);

    void setFollowRedirects(boolean follow);

    void setReadTimeout(int timeout);

    void setRequestData(String data);

    void setRequestData(byte[] data, int length);

    void setRequestHeader(String key, String value);

    void setRequestMethod(int method);

    void setUrl(String urlString);
}
