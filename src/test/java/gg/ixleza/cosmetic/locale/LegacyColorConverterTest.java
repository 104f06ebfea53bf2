/*
 * Checks toMiniMessage, which turns & and § colour, format and hex codes into MiniMessage tags and
 * leaves other text as it is.
 */
package gg.ixleza.cosmetic.locale;

import org.junit.jupiter.api.Test;

import static gg.ixleza.cosmetic.locale.LegacyColorConverter.toMiniMessage;
import static org.junit.jupiter.api.Assertions.*;

class LegacyColorConverterTest {
    @Test
    void legacyCodesBecomeTags() {
        assertEquals("<green>Hi <bold>there<reset>!", toMiniMessage("&aHi §lthere&r!"));
        // Upper-case codes work too.
        assertEquals("<dark_red><italic>x", toMiniMessage("&4§Ox"));
    }

    @Test
    void hexCodesBecomeLowerCaseColourTags() {
        // A lone §x with nothing after it is not a code and stays as text.
        assertEquals("<#a1b2c3>sky §x", toMiniMessage("&#A1B2C3sky §x"));
    }

    @Test
    void aColourCodeEndsTheFormatsBeforeIt() {
        // A colour code closes the formats before it with <reset>: &o then &#A1B2C3 gives
        // <italic>x<reset><#a1b2c3>y.
        assertEquals("<bold>Bold <reset><green>Green <italic>x<reset><#a1b2c3>y", toMiniMessage("&lBold &aGreen &ox&#A1B2C3y"));
    }

    @Test
    void otherTextIsLeftAlone() {
        // An & before a non-code letter, a hex code with a non-hex digit, and an existing tag all
        // pass through unchanged.
        assertEquals("Tom & Jerry &z &#12345g 50% <b>", toMiniMessage("Tom & Jerry &z &#12345g 50% <b>"));
        assertEquals("trailing &", toMiniMessage("trailing &"));
    }
}
