/*
 * Transliterates text character by character. Each character is lowercased and looked up in
 * CYRILLIC, and its position picks the Latin spelling from LATIN, so the two must keep the same
 * length and order.
 */
package Classes;

/**
 * Russian and Ukrainian Cyrillic to Latin letters; every other character stays as it is.
 */
public class Translit {

	private static final String CYRILLIC = "абвгґдеёєжзиіїйклмнопрстуфхцчшщъыьэюя";
	private static final String[] LATIN = { "a", "b", "v", "g", "g", "d", "e", "yo", "ye", "zh", "z", "i", "i", "yi",
			"y", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "",
			"e", "yu", "ya" };

	public static String toTranslit(String text) {
		StringBuilder result = new StringBuilder();
		for (char c : text.toCharArray()) {
			int i = CYRILLIC.indexOf(Character.toLowerCase(c));
			if (i < 0) {
				result.append(c);
			} else if (Character.isUpperCase(c) && LATIN[i].length() > 0) {
				// Only the first Latin letter is raised, so "Щ" gives "Shch" and "Ж" gives "Zh";
				// "Ъ" and "Ь" map to "" and fall to the plain append, which adds nothing.
				result.append(Character.toUpperCase(LATIN[i].charAt(0))).append(LATIN[i].substring(1));
			} else {
				result.append(LATIN[i]);
			}
		}
		return result.toString();
	}
}
