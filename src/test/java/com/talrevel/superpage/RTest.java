/*
 * Checks that every resource id pinned in public.xml agrees with the aapt symbol list in
 * target/R.txt and with the committed R classes, which are read by reflection. R.txt is loaded
 * into a type/name map first, then each pinned entry found by the regex is compared against both.
 */
package com.talrevel.superpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The committed R is what the code compiles against: every resource that public.xml pins must get
 * that same number from aapt (target/R.txt) and in R.java.
 */
public class RTest {
    @Test
    public void committedRMatchesCompiledResources() throws Exception {
        Map<String, Integer> compiled = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("target/R.txt"))) {
            String[] parts = line.split(" ");
            // Only lines starting with int are kept; a line of the form "int id foo value" becomes
            // key id/foo, with Integer.decode reading the 0x-prefixed hex.
            if (parts[0].equals("int")) {
                compiled.put(parts[1] + "/" + parts[2], Integer.decode(parts[3]));
            }
        }
        String pub = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8");
        Matcher m = Pattern.compile("type=\"(\\w+)\" name=\"(\\w+)\" id=\"(0x[0-9a-f]+)\"").matcher(pub);
        int pinned = 0;
        while (m.find()) {
            String key = m.group(1) + "/" + m.group(2);
            int id = Integer.decode(m.group(3));
            // A pinned name absent from R.txt gives null here and fails, with the key as the
            // message.
            assertEquals(key, Integer.valueOf(id), compiled.get(key));
            assertEquals(key, id, Class.forName("com.talrevel.superpage.R$" + m.group(1))
                    .getField(m.group(2)).getInt(null));
            pinned++;
        }
        // If the regex matched nothing, the loop would pass without checking anything, so a
        // minimum count is required.
        assertTrue(pinned > 100);
    }
}
