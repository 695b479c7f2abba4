package unnamed;

/** The pixmap that RfbClient.readRichCursor is handed. */
public class cursorBitmap {
}
