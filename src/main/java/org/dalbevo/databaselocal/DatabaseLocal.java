package org.dalbevo.databaselocal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The application's local data: its directories under the user's home and the tags of the local tag file
public class DatabaseLocal {

    private static final String tagFile = "tags.txt";

    public String getConfigDirectory() {
        return getDirectory("config");
    }

    public String getSerializeDirectory() {
        return getDirectory("serialize");
    }

    // database tags, keyed by their DatabaseName text
    public Map<String, DatabaseTag> getDatabaseTagNames() {
        Map<String, DatabaseTag> tags = new HashMap<>();
        for (String[] fields : readTagFile(10)) {
            tags.put(fields[0], new DatabaseTag(fields));
        }
        return tags;
    }

    // fx tags, keyed by their pair, e.g. "USDCHF"
    public Map<String, FxTag> getDatabaseFxTagNames() {
        Map<String, FxTag> tags = new HashMap<>();
        for (String[] fields : readTagFile(4)) {
            tags.put(fields[0], new FxTag(fields));
        }
        return tags;
    }

    private static String getDirectory(String name) {
        File directory = new File(System.getProperty("user.home"), ".dalbevo" + File.separator + name);
        directory.mkdirs();
        return directory.getPath();
    }

    // the lines of the tag file with this number of fields
    private static List<String[]> readTagFile(int fieldCount) {
        List<String[]> lines = new ArrayList<>();
        try (InputStream in = DatabaseLocal.class.getResourceAsStream(tagFile)) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] fields = line.trim().split(";", -1);
                if (fields.length == fieldCount && !line.startsWith("#")) {
                    lines.add(fields);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return lines;
    }
}
