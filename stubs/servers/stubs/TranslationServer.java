package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the translation API; no package translates text. GET get?q=TEXT&langpair=en|xx
 * answers, on one line, the JSON whose responseData.translatedText holds TEXT translated word by
 * word from glossary.txt in the data folder ({@code xx|english word|translation}); words it lacks
 * stay as they are.
 */
public class TranslationServer implements StubServers.Handler {
    private final File data;

    public TranslationServer(File data) {
        this.data = data;
    }

    @Override
    public StubServers.Response handle(StubServers.Request request) throws IOException {
        String text = request.query.getOrDefault("q", "");
        String language = request.query.getOrDefault("langpair", "").replaceFirst("^en\\|", "");

        Map<String, String> glossary = new HashMap<>();
        for (String[] row : StubServers.rows(data, "glossary.txt"))
            if (row[0].equals(language))
                glossary.put(row[1].toLowerCase(), row[2]);

        StringBuffer translated = new StringBuffer();
        Matcher word = Pattern.compile("[\\p{L}']+").matcher(text);
        while (word.find())
            word.appendReplacement(translated,
                    Matcher.quoteReplacement(glossary.getOrDefault(word.group().toLowerCase(), word.group())));
        word.appendTail(translated);

        String json = translated.toString().replace("\\", "\\\\").replace("\"", "\\\"");
        return new StubServers.Response(200, "{\"responseData\":{\"translatedText\":\"" + json
                + "\",\"match\":1},\"responseStatus\":200}\n");
    }
}
