import static org.junit.Assert.*;

import org.junit.Test;

public class BitmapFontTest {

    @Test
    public void stringWidthAddsClassicAdditionalAndSpaceWidths() throws Exception {
        EmulatorTestHelper.start();
        // A and the additional é are plain letters, a space is 6 and the last additional, Œ, is wide.
        assertEquals(6 + 6 + 6 + 8, new BitmapFont(1).getStringWidth("A\u00e9 \u0152"));
        assertEquals(9 + 9 + 6 + 12, new BitmapFont(2).getStringWidth("A\u00e9 \u0152"));
    }
}
