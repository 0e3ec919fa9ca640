/*
 * Scans every .java file under src/main/java, a path relative to the working directory, for calls
 * to UiLocal's three lookups that pass a literal key. Each key found must resolve to real text, or
 * to a non-empty array for getValueArrayWithKey. It also pins a few lookups: the day-name array
 * and the fallback for an unknown key.
 */
package com.brivetor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class UiLocalTest {

    /** Every key the app's sources ask for has its text. */
    @Test
    public void everyKeyInTheSourcesHasText() throws Exception {
        UiLocal ui = new UiLocal(RuntimeEnvironment.getApplication());
        // Group 1 captures the method and group 2 the key. Only literal keys of word characters
        // are matched, so keys built at run time are not checked.
        Pattern call = Pattern.compile("(getValueWithKey|getMessageLang|getValueArrayWithKey)\\(\"(\\w+)\"\\)");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(Paths.get("src/main/java"))) {
            files = walk.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        int keys = 0;
        for (Path file : files) {
            Matcher m = call.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            while (m.find()) {
                String key = m.group(2);
                if (m.group(1).equals("getValueArrayWithKey")) {
                    assertTrue(key, ui.getValueArrayWithKey(key).length > 0);
                } else {
                    String text = m.group(1).equals("getValueWithKey") ? ui.getValueWithKey(key) : ui.getMessageLang(key);
                    // An unknown key comes back as the key itself, as the last assertion shows, so
                    // equality with the key means its text is missing.
                    assertFalse(key, text.equals(key) || text.isEmpty());
                }
                keys++;
            }
        }
        // Requiring more than 20 keys keeps the test from passing vacuously when the walk finds no
        // sources, for example when run from another directory.
        assertTrue(keys > 20);
        assertEquals(7, ui.getValueArrayWithKey("dayOfNames").length);
        assertEquals("Sunday", ui.getValueArrayWithKey("dayOfNames")[0]);
        assertEquals("noSuchKey", ui.getMessageLang("noSuchKey"));
    }
}
