package sia.codec.quotedprintable;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Utility class that performs Quoted-Printable decoding.
 */
public final class QuotedPrintableDecoder {

    /** Converts a single hex digit byte into its numeric value.
     * @param  code The hex digit.
     *
     * @return The value of the digit.
     * @throws IOException if the byte is not a valid hex digit.
     */
    private static int decodeHexDigit(byte code) throws IOException {
        int result = Character.digit((char) code, 16);
        if (result == -1) {
            // not a valid hex digit
            throw new IOException("Invalid quoted printable encoding: not a valid hex digit: " + code);
        }
        return result;
    }

    public static int decode(byte[] input, OutputStream output) throws IOException {
        int index = 0;
        int outputCount = 0;
        int numInputBytes = input.length;

        while (index < numInputBytes) {
            // read next normal character
            byte b = input[index++];
            if (b == '_') {
                // _ represents a genuine space
                output.write(' ');
                outputCount++;
            } else if (b != '=') {
                // normal character
                output.write(b);
                outputCount++;
            } else {
                // escape sequence: two hex digits or a soft line break
                if (index + 1 >= numInputBytes) {
                    // truncated
                    throw new IOException("Invalid quoted printable encoding; truncated escape sequence");
                }
                byte b1 = input[index++];
                byte b2 = input[index++];
                if (b1 == '\r') {
                    // expected to be followed by \n
                    if (b2 != '\n') {
                        throw new IOException("Invalid quoted printable encoding; CR must be followed by LF");
                    }
                    // backward compatible soft line break
                    continue;
                }
                int l = decodeHexDigit(b2);
                int u = decodeHexDigit(b1);
                output.write((u << 4) + l);
                outputCount++;
            }
        }

        return outputCount;
    }
}
