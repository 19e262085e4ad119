/*
 * Checks BitmapFont string widths for both sizes, including a space and characters from the
 * additional set. It also checks that the private width readers, called through reflection, finish
 * on files whose last line has no line break.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class BitmapFontTest {

    @Test
    public void stringWidthAddsClassicAdditionalAndSpaceWidths() throws Exception {
        EmulatorTestHelper.start();
        // A and the additional é are plain letters, a space is 6 and the last additional, Œ, is wide.
        assertEquals(6 + 6 + 6 + 8, new BitmapFont(1).getStringWidth("A\u00e9 \u0152"));
        assertEquals(9 + 9 + 6 + 12, new BitmapFont(2).getStringWidth("A\u00e9 \u0152"));
    }

    /**
     * The timeout turns a reader that never returns into a failure rather than a hang.
     */
    @Test(timeout = 10000)
    public void widthFilesWhoseLastLineHasNoLineBreakLoad() throws Exception {
        EmulatorTestHelper.start();
        BitmapFont font = new BitmapFont(1);
        String[][] readers = {{"readWidths", "/noBreakClassicWidth.txt"}, {"readExtraWidths", "/noBreakAdditionalWidth.txt"}};
        for (String[] reader : readers) {
            Method read = BitmapFont.class.getDeclaredMethod(reader[0], String.class);
            // The readers are private, so access is forced before they are invoked.
            read.setAccessible(true);
            read.invoke(font, reader[1]);
        }
        // z is the last classic line and Œ the last additional one
        assertEquals(7 + 7, font.getStringWidth("z\u0152"));
    }
}
