package sia.filetransfer.sharefile.utils;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Size text for the file list, and the byte form of an IPv4 address held in an int.
 */
public class FormatUtils {

    /** The size as the system shows it, e.g. "1.50 kB". */
    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    /**
     * The four bytes of an address as WifiManager/DhcpInfo store it (lowest byte first), in
     * network order for InetAddress.getByAddress: 0x0100007F gives 127.0.0.1.
     */
    public static byte[] intToBytes(int address) {
        return new byte[]{(byte) address, (byte) (address >>> 8), (byte) (address >>> 16), (byte) (address >>> 24)};
    }
}
