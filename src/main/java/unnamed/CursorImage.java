/*
 * Built from the cursor's byte length and its pixel and mask arrays.
 */
package unnamed;

/** A cursor image read by RfbClient.readRichCursor: its length, pixels and mask. */
public class CursorImage {
    public CursorImage(int length, byte[] pixels, byte[] mask) {
    }
}
