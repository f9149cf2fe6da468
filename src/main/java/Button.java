/*
 * Keeps a string id and an array of maxw strings holding the given text first; loading the class
 * requests a medium system font.
 */
import javax.microedition.lcdui.Font;

public final class Button {

    private int stringId;
    private String[] strings;

    private byte variant = 3;

    public Button(int stringId, int px, int py, String string, int maxw) {
        this.stringId = stringId;
        strings = new String[maxw];
        strings[0] = string;
    }

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }
}
