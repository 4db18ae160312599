/*
 * Carries one request for the network layer: a URL with parameters, a file path, or a bitmap with
 * a category, plus headers, a body and the callback to notify. Each constructor fills only the
 * fields its case needs and sets requestType, leaving the rest at their defaults. The fields are
 * public, and the uploader in this package writes filePath and reads callback directly.
 */
package com.tortavia.clingsdk.network;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * Network request.
 */
public class NetworkRequest
{
    private static String tag = "c";

    // Specifies the URL to request
    public String url;

    // Specifies the file path
    public String filePath;

    // Specifies the request type
    // 0 - set by the URL constructors
    // 1 - set by the bitmap constructor
    public int requestType = 0;

    // Specifies the picture category
    public int mode = 0;

    // Specifies the network callback handler
    public NetworkCallback callback = null;

    // Specifies the headers for the HTTP request
    public Map<String, String> headers = null;

    // Specifies the parameters for the HTTP request
    public Map<String, Object> params = null;

    // Request body
    public Object body = null;

    public Bitmap bitmap;

    public NetworkRequest()
    {
    }

    public NetworkRequest(String fileName, NetworkCallback callback)
    {
        filePath = fileName;
        requestType = 0;
        // A null callback is skipped and leaves callback null. Code that notifies through it, such
        // as the uploader, checks for null first.
        if (callback != null)
        {
            setCallback(callback);
        }
    }

    /**
     * A null bitmap leaves the field null instead of failing, so the request is still built with
     * its category and type set.
     */
    public NetworkRequest(Bitmap bitmap, int category, NetworkCallback callback)
    {
        if (bitmap != null)
        {
            this.bitmap = bitmap;
        }
        mode = category;
        requestType = 1;
        if (callback != null)
        {
            setCallback(callback);
        }
    }

    public NetworkRequest(String url, Map<String, Object> params, NetworkCallback callback)
    {
        this.url = url;
        this.params = params;
        requestType = 0;
        if (callback != null)
        {
            setCallback(callback);
        }
    }

    public void setCallback(NetworkCallback callback)
    {
        this.callback = callback;
    }
}
