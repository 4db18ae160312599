/*
 * Downloads a file over HTTP. openStream opens the connection and returns its input stream, and
 * one of the two read methods then drains that stream into a byte array and closes it. A listener
 * set beforehand is shared by both read methods: it receives running progress during the read and
 * the finished array at the end. The connection object is not kept, so closing the stream is the
 * only cleanup done.
 */
package com.tortavia.clingsdk.network;

import com.tortavia.clingsdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader
{
    private final String tag = FileDownloader.class.getSimpleName();
    private ProgressListener progressListener = null;

    public InputStream openStream(String url) throws IOException
    {
        URL u = new URL(url);
        HttpURLConnection connection = (HttpURLConnection)u.openConnection();

        InputStream is = connection.getInputStream();

        // getContentLength returns -1 when the server sends no length. The value is only logged,
        // not returned.
        int totalSize = connection.getContentLength();
        Logger.debug(tag, String.format("Got file size: %d", totalSize));

        return is;
    }

    public void setProgressListener(ProgressListener l)
    {
        progressListener = l;
    }

    /**
     * Reads one byte per call, so the listener fires once per byte. segment grows by bufferSize
     * each time, so after 10 bytes onProgress receives 40.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException
    {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        long segment = 0;
        // progress step added for each byte read
        int bufferSize = 4;

        int data = 0;
        while ((data = inputStream.read()) != -1)
        {
            byteBuffer.write(data);
            segment += bufferSize;
            if (progressListener != null)
            {
                progressListener.onProgress(segment);
            }
        }

        byte[] result = byteBuffer.toByteArray();

        byteBuffer.close();
        inputStream.close();

        if (progressListener != null)
        {
            progressListener.onComplete(result);
        }

        return result;
    }

    /**
     * Progress is the running byte count. A 5000-byte stream read as 2048, 2048 and 904 bytes
     * reports 2048, 4096 and 5000. Because read may return fewer bytes than the buffer holds, only
     * len bytes are copied each time.
     */
    public byte[] readBufferedBytes(InputStream inputStream) throws IOException
    {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        long segment = 0;
        // this is storage overwritten on each iteration with bytes
        int bufferSize = 2048;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1)
        {
            byteBuffer.write(buffer, 0, len);
            segment += len;
            if (progressListener != null)
            {
                progressListener.onProgress(segment);
            }
        }

        byte[] result = byteBuffer.toByteArray();
        byteBuffer.close();
        inputStream.close();

        if (progressListener != null)
        {
            progressListener.onComplete(result);
        }

        return result;
    }

    public interface ProgressListener
    {

        void onProgress(long progress);

        void onComplete(byte[] result);

    }
}
