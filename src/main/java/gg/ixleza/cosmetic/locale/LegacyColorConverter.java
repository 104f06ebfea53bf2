package gg.ixleza.cosmetic.locale;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns legacy colour and format codes (&a, §l, &r, &#rrggbb) into MiniMessage tags. */
public final class LegacyColorConverter {
    private static final Pattern CODE = Pattern.compile("[&§](#[0-9a-fA-F]{6}|[0-9a-fk-orA-FK-OR])");
    private static final Map<Character, String> TAGS = Map.ofEntries(
            Map.entry('0', "black"), Map.entry('1', "dark_blue"), Map.entry('2', "dark_green"),
            Map.entry('3', "dark_aqua"), Map.entry('4', "dark_red"), Map.entry('5', "dark_purple"),
            Map.entry('6', "gold"), Map.entry('7', "gray"), Map.entry('8', "dark_gray"),
            Map.entry('9', "blue"), Map.entry('a', "green"), Map.entry('b', "aqua"),
            Map.entry('c', "red"), Map.entry('d', "light_purple"), Map.entry('e', "yellow"),
            Map.entry('f', "white"), Map.entry('k', "obfuscated"), Map.entry('l', "bold"),
            Map.entry('m', "strikethrough"), Map.entry('n', "underlined"), Map.entry('o', "italic"),
            Map.entry('r', "reset"));

    private LegacyColorConverter() {
    }

    public static String toMiniMessage(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        Matcher matcher = CODE.matcher(value);
        StringBuilder result = new StringBuilder();
        boolean formatted = false;
        while (matcher.find()) {
            String code = matcher.group(1);
            char first = Character.toLowerCase(code.charAt(0));
            String tag = code.startsWith("#") ? code.toLowerCase(Locale.ROOT) : TAGS.get(first);
            // A colour code ends the formats before it, as in legacy text.
            boolean format = first >= 'k' && first <= 'o';
            String reset = formatted && !format && first != 'r' ? "<reset>" : "";
            formatted = format;
            matcher.appendReplacement(result, Matcher.quoteReplacement(reset + "<" + tag + ">"));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
