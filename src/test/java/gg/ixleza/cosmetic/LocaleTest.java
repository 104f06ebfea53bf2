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
            // Alex lacks the info permission and gets the refusal in German.
            test.join("Alex", "de_de");
            test.join("Luca", "it_it");
            List<String> lines = test.run("as Alex fotiacosmetic info Alex", "as Luca fotiacosmetic info Luca");
            assertEquals("[Kosmetik] Dazu hast du keine Berechtigung.", TestServer.to("Alex", lines).getFirst());
            // No Italian file: the server's default language (zh_cn) answers before English.
            assertTrue(TestServer.to("Luca", lines).getFirst().startsWith("[时装]"));
            // The console has no client language, so it also gets the server default.
            assertTrue(TestServer.to("CONSOLE", test.run("fotiacosmetic info Nobody")).getFirst().startsWith("[时装]"));
        }
    }
}
