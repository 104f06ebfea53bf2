/*
 * Pins the order of codes returned by LocaleMatcher.candidates: the request or its regional alias,
 * then its language default or bare language, then the configured default, then en_us. Every code
 * is lowercase with underscores, and each appears once.
 */
package gg.ixleza.cosmetic.locale;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LocaleMatcherTest {
    @Test
    void regionalAliasThenLanguageDefaultThenConfiguredThenEnglish() {
        assertEquals(List.of("zh_tw", "zh_cn", "ja_jp", "en_us"), LocaleMatcher.candidates("zh-HK", "ja_JP"));
    }

    @Test
    void unmappedLanguageIsTriedAsBareName() {
        assertEquals(List.of("it_it", "it", "zh_cn", "en_us"), LocaleMatcher.candidates("it_IT", "zh_cn"));
    }

    @Test
    void duplicatesCollapseKeepingFirstPosition() {
        // pt_pt aliases to pt_br, which is also the language default.
        assertEquals(List.of("pt_br", "en_us"), LocaleMatcher.candidates("pt_PT", "en_us"));
    }

    @Test
    void nullRequestUsesConfiguredDefault() {
        // de_de follows de_at, so the configured default also gets its own language default.
        assertEquals(List.of("de_at", "de_de", "en_us"), LocaleMatcher.candidates(null, "de-AT"));
    }
}
