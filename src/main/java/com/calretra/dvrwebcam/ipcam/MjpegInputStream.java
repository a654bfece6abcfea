package com.calretra.dvrwebcam.ipcam;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the JPEG frames of a multipart/x-mixed-replace (MJPEG) stream one after another. A part's
 * Content-Length gives the frame size when present; otherwise the frame ends at the JPEG end marker.
 */
public class MjpegInputStream extends DataInputStream
{
    private static final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };
    private static final byte[] EOI_MARKER = { (byte) 0xFF, (byte) 0xD9 };
    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)content-length\\s*:\\s*(\\d+)");

    public MjpegInputStream(InputStream in)
    {
        super(new BufferedInputStream(in, 64 * 1024));
    }

    // Copies bytes to out up to and including the marker; throws EOFException at the end of the stream.
    private void readUntil(byte[] marker, ByteArrayOutputStream out) throws IOException
    {
        int matched = 0;
        while (matched < marker.length)
        {
            int b = readUnsignedByte();
            out.write(b);
            matched = b == (marker[matched] & 0xFF) ? matched + 1 : (b == (marker[0] & 0xFF) ? 1 : 0);
        }
    }

    public byte[] readMjpegFrameBytes() throws IOException
    {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        readUntil(SOI_MARKER, header);
        Matcher m = CONTENT_LENGTH.matcher(header.toString("ISO-8859-1"));
        if (m.find())
        {
            byte[] frame = new byte[Integer.parseInt(m.group(1))];
            frame[0] = SOI_MARKER[0];
            frame[1] = SOI_MARKER[1];
            readFully(frame, 2, frame.length - 2);
            return frame;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(SOI_MARKER);
        readUntil(EOI_MARKER, frame);
        return frame.toByteArray();
    }
}
