package sia.codec.quotedprintable;

public final class DecodingException extends Exception {

    /**
     * Creates a decoding exception with a particular detail message.
     *
     * @param detailMessage information about the problem
     */
    public DecodingException(String detailMessage) {
        super(detailMessage);
    }

}
