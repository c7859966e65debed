package usb;

/**
 * Serial line settings for a USB serial driver: baud rate, data bits, parity and stop bits. The
 * defaults are those of NMEA 0183 (4800 baud, 8 data bits, no parity, 1 stop bit). Rules posted
 * later are added on top: each value a rule sets (greater than 0, or parity 0 to 2) replaces the
 * one before.
 */
public class LineConfig {
    public int baudRate = 4800;
    public int dataBits = 8;
    /** 0 none, 1 odd, 2 even; -1 leaves it as it is */
    public int parity = 0;
    /** 1 or 2 */
    public int stopBits = 1;

    public void add(LineConfig rule) {
        if (rule.baudRate > 0) baudRate = rule.baudRate;
        if (rule.dataBits > 0) dataBits = rule.dataBits;
        if (rule.parity >= 0) parity = rule.parity;
        if (rule.stopBits > 0) stopBits = rule.stopBits;
    }

    /** The 7-byte CDC line coding: baud rate (little endian), stop bits, parity, data bits. */
    public byte[] toLineCoding() {
        return new byte[] {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
    }
}
