/*
 * Assembles a whole multipart/form-data body in an in-memory byte buffer and exposes it as an
 * Apache HttpEntity. The boundary is chosen at construction, either random or supplied; callers
 * then add text parts, file parts or raw bytes in order, and call finish once to write the closing
 * delimiter. Every read method works from a copy of whatever the buffer holds at that moment. The
 * boundary must not change after the first part is written, because getContentType reports the
 * current boundary while earlier delimiters already use the old one.
 */
package com.tortavia.clingsdk.network;

import android.text.TextUtils;

import com.tortavia.clingsdk.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class MultipartEntity implements HttpEntity {
    private final String CRLF = "\r\n";
    private final String SPACE = " ";
    private final String contentTypeHeader = "Content-Type: ";
    private final String contentDispositionHeader = "Content-Disposition: ";
    private final String textPlainType = "text/plain; charset=UTF-8";
    private final String octetStreamType = "application/octet-stream";
    private final byte[] binaryTransferEncoding = "Content-Transfer-Encoding: binary\r\n\r\n"
            .getBytes();
    private final byte[] eightBitTransferEncoding = "Content-Transfer-Encoding: 8bit\r\n\r\n"
            .getBytes();

    private String boundary = null;

    /**
     * Holds every byte written so far; nothing here ever clears it.
     */
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Boundary characters are drawn from these 64 symbols.
     */
    private static final char[] BOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
            .toCharArray();

    /**
     * Enabled for logging only through setBoundary, so the no-argument constructor leaves it off.
     */
    private String tag = MultipartEntity.class.getSimpleName();

    /**
     * Picks a random 30-character boundary.
     */
    public MultipartEntity() {
        boundary = generateBoundary();
    }

    public MultipartEntity(final String boundary) {
        setBoundary(boundary);
    }

    /**
     * Writes one part in order: the boundary line, the Content-Disposition line, then either an
     * image content-type line or a bare CRLF, then the value and a trailing CRLF.
     */
    private void writePart(final String name, final byte[] value,
                           final String contentType, final byte[] contentTransferEncoding,
                           String fileName, String fileType) {
        try {
            writeBoundary();
            buffer.write(buildPartHeader(name, fileName));
            // A non-empty fileType produces "Content-Type: image/" followed by that type.
            if (fileType != null && fileType.length() > 0) {
                buffer.write(("Content-Type: image/" + fileType).getBytes("UTF-8"));
            } else {
                buffer.write(CRLF.getBytes("UTF-8"));
            }
            // A null value writes a part with no content.
            if (value != null) {
                buffer.write(value);
            }
            buffer.write(CRLF.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses java.util.Random, so boundaries are not meant to be unpredictable, only unlikely to
     * appear in the content.
     */
    private final String generateBoundary() {
        final StringBuffer buf = new StringBuffer();
        final Random r = new Random();
        for (int i = 0; i < 30; i++) {
            buf.append(BOUNDARY_CHARS[r.nextInt(BOUNDARY_CHARS.length)]);
        }
        return buf.toString();
    }

    private byte[] buildPartHeader(final String name, final String fileName) {
        StringBuilder sb = new StringBuilder();
        sb.append(contentDispositionHeader + "form-data; " + "name=" + "\""
                + name + "\"");
        // The filename attribute is added only for non-empty names; addTextPart passes "" to leave
        // it out.
        if (!TextUtils.isEmpty(fileName)) {
            sb.append("; " + "filename=" + "\"" + fileName + "\"");
        }

        byte[] result = null;
        try {
            // Returns null only if UTF-8 is unsupported, which standard Java runtimes do not
            // allow.
            result = sb.append(CRLF).toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    private void writeBoundary() throws IOException {
        // Each part begins with "--" plus the boundary, as multipart bodies require.
        buffer.write(("--" + boundary + CRLF).getBytes("UTF-8"));
    }

    /**
     * Call once, after the last part and before sending; anything written later would follow the
     * closing delimiter.
     */
    public void finish() {
        String end = "--" + boundary + "--" + CRLF;
        try {
            buffer.write(end.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Call before adding any part, since earlier delimiters keep the old boundary.
     */
    public void setBoundary(final String boundary) {
        Logger.enableTag(tag);
        this.boundary = boundary;
    }

    public void addTextPart(final String name, final String value) {
        try {
            // value must be non-null, or getBytes throws.
            writePart(name, value.getBytes("UTF-8"), textPlainType,
                    eightBitTransferEncoding, "", null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void addFilePart(final String name, final byte[] value,
                            String fileName, String fileType) {
        // File parts get one more CRLF than text parts, written after the part itself.
        writePart(name, value, octetStreamType, binaryTransferEncoding,
                fileName, fileType);

        try {
            buffer.write(CRLF.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Raw bytes get no boundary or headers, only a trailing CRLF; null is ignored.
     */
    public void addRawBytes(byte[] rawBytes) {
        if (rawBytes != null) {
            try {
                buffer.write(rawBytes);
                buffer.write(CRLF.getBytes("UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
            }

        }


    }

    @Override
    public void consumeContent() {
        // isStreaming always returns false, so this never throws and does nothing.
        if (isStreaming()) {
            throw new UnsupportedOperationException(
                    "Streaming entity does not implement #consumeContent()");
        }
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(buffer.toByteArray());
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public long getContentLength() {
        // Copies the whole buffer on every call just to measure its length.
        return buffer.toByteArray().length;
    }

    @Override
    public Header getContentType() {
        // The header carries the boundary, so it must match the one used in the written
        // delimiters.
        return new BasicHeader("Content-Type", "multipart/form-data; boundary="
                + boundary);
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public String toString() {
        // Decodes the buffer with the platform default charset.
        return buffer.toString();
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // Writes a copy of the current buffer; later additions are not included.
        outputStream.write(buffer.toByteArray());
    }
}
