/*
 * Shows the VPN's total received and sent byte counts on the UI thread as human-readable sizes.
 * The fragment's traffic callback creates one instance per update and passes it to runOnUiThread.
 */
package im.zpn.connection;

import java.math.BigInteger;

final class ByteCountRunnable implements Runnable {
    private final ConnectionFragment fragment;
    private final long inBytes;
    private final long outBytes;

    public ByteCountRunnable(final ConnectionFragment fragment, final long inBytes, final long outBytes) {
        this.fragment = fragment;
        this.inBytes = inBytes;
        this.outBytes = outBytes;
    }

    /**
     * Divides by 1024 at most four times, truncating each time, and stops at the first result
     * below 1024. For example, 1536 gives "1 KB", and 5000000 gives 4882 and then "4 MB". Values
     * of 1024 TB or more stay in TB.
     */
    private static String formatBytes(final String bytes) {
        String suffix = " B";
        BigInteger byteInt = new BigInteger(bytes);
        BigInteger compare = new BigInteger("1024");
        if (byteInt.compareTo(compare) >= 0) {
            suffix = " KB";
            byteInt = byteInt.divide(compare);
        }
        if (byteInt.compareTo(compare) >= 0) {
            suffix = " MB";
            byteInt = byteInt.divide(compare);
        }
        if (byteInt.compareTo(compare) >= 0) {
            suffix = " GB";
            byteInt = byteInt.divide(compare);
        }
        if (byteInt.compareTo(compare) >= 0) {
            suffix = " TB";
            byteInt = byteInt.divide(compare);
        }
        return byteInt.toString() + suffix;
    }

    @Override
    public final void run() {
        // Any failure here, such as a view that is no longer there, leaves the old text and is
        // ignored.
        try {
            fragment.inByteCountText.setText(formatBytes(Long.toString(inBytes)));
            fragment.outByteCountText.setText(formatBytes(Long.toString(outBytes)));
        } catch (Exception e) {
        }
    }
}
