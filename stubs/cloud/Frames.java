// Stand-in for the cloud server and its devices (which can't be had here): the TCP frame format.
package cloud;

import java.io.IOException;
import java.io.InputStream;

/**
 * Frames of the cloud link: "gicisky", a command byte, a 2-byte big-endian length (the whole
 * frame), 00 00, the body, and a check byte (sum of all preceding bytes mod 256; for the login
 * frame the sender adds eight FF bytes to the sum, which are not sent).
 */
final class Frames {
    static final byte[] MAGIC = {0x67, 0x69, 0x63, 0x69, 0x73, 0x6b, 0x79};
    static final int HEADER = 12;

    private Frames() {
    }

    static byte[] build(int command, byte[] body) {
        int length = HEADER + body.length + 1;
        byte[] frame = new byte[length];
        System.arraycopy(MAGIC, 0, frame, 0, MAGIC.length);
        frame[7] = (byte) command;
        frame[8] = (byte) (length >> 8);
        frame[9] = (byte) length;
        System.arraycopy(body, 0, frame, HEADER, body.length);
        frame[length - 1] = (byte) sum(frame, length - 1);
        return frame;
    }

    /** Reads the next frame (skipping bytes before the magic); null at the end of the stream. */
    static byte[] read(InputStream in) throws IOException {
        int matched = 0;
        while (matched < MAGIC.length) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            matched = b == MAGIC[matched] ? matched + 1 : b == MAGIC[0] ? 1 : 0;
        }
        byte[] head = in.readNBytes(3);
        if (head.length < 3) {
            return null;
        }
        int length = (head[1] & 0xFF) << 8 | head[2] & 0xFF;
        if (length < HEADER + 1) {
            return new byte[0];
        }
        byte[] frame = new byte[length];
        System.arraycopy(MAGIC, 0, frame, 0, MAGIC.length);
        System.arraycopy(head, 0, frame, MAGIC.length, 3);
        int rest = length - 10;
        if (in.readNBytes(frame, 10, rest) < rest) {
            return null;
        }
        return frame;
    }

    static boolean checkOk(byte[] frame) {
        if (frame.length < HEADER + 1) {
            return false;
        }
        int sum = sum(frame, frame.length - 1) + (frame[7] == 1 ? 8 * 0xFF : 0);
        return (sum & 0xFF) == (frame[frame.length - 1] & 0xFF);
    }

    private static int sum(byte[] bytes, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum;
    }

    static String hex(byte[] bytes, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            sb.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
