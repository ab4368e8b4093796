/*
 * Flags an item as a potion when its id or subcategory contains any of a fixed list of keywords,
 * ignoring case.
 */
package evsato.dev.hstats.policy;

import java.util.Locale;

/**
 * Item-id / subcategory classifiers that do not need ECS access.
 */
public final class ItemClassifier {

    private static final String[] POTION_KEYWORDS = {
            "potion",
            "elixir",
            "brew",
            "tonic",
            "flask",
            "philter"
    };

    private ItemClassifier() {
    }

    public static boolean isPotion(String itemId, String subCategory) {
        return matchesPotion(itemId) || matchesPotion(subCategory);
    }

    /**
     * This is a substring match, so both "PotionOfHealing" and "iron_flask_rack" match. Null or
     * blank text never does.
     */
    private static boolean matchesPotion(String text) {
        if (text == null || text.isBlank()) {
            return false;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        for (String keyword : POTION_KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
