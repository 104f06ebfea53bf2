package gg.ixleza.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: messages in the receiver's language, the server default otherwise, legacy colours rendered. */
class LocaleTest {
    @TempDir
    Path folder;

    @Test
    void eachReceiverGetsItsOwnLanguage() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            for (String[] player : new String[][] {{"Steve", "en_us"}, {"Alex", "de_de"}, {"Ken", "ja_jp"}, {"Luca", "it_it"}}) {
                test.join(player[0], player[1]);
            }
            List<String> lines = test.run("as Steve fotiacosmetic info Steve", "as Alex fotiacosmetic info Alex",
                    "as Ken fotiacosmetic info Ken", "as Luca fotiacosmetic info Luca");
            String english = TestServer.to("Steve", lines).getFirst();
            assertEquals("[Cosmetic] You do not have permission to do that.", english);
            assertEquals("[Kosmetik] Dazu hast du keine Berechtigung.", TestServer.to("Alex", lines).getFirst());
            assertTrue(TestServer.to("Ken", lines).getFirst().startsWith("[コスメ]"));
            // No Italian file: the server's default language (zh_cn) answers before English.
            assertTrue(TestServer.to("Luca", lines).getFirst().startsWith("[时装]"));
            assertTrue(TestServer.to("CONSOLE", test.run("fotiacosmetic info Nobody")).getFirst().startsWith("[时装]"));
        }
    }
}
