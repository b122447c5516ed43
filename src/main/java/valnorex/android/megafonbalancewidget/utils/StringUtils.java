/*
 * Text helpers that cut strings around markers and clean HTML-like content. getBetweenString and
 * getAfterString find the first start marker and the next end marker after it. getBeforeString
 * uses only the start marker. fixWidthProblem walks a text one image tag at a time using these
 * three and rewrites tags that carry only one of width and height. removeXmlToSpace and
 * removeSpace strip tags and collapse whitespace. Apart from fixWidthProblem, which returns "" for
 * null, the methods call methods on their text arguments and need them non-null.
 */
package valnorex.android.megafonbalancewidget.utils;

import java.util.regex.Pattern;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * Replaces every occurrence of text1 with text2, searching on after each inserted text2. An
     * empty text1 leaves the text as it is. Example: replace("a-b-c", "-", "+") gives "a+b+c".
     */
    public static String replace(String text, String text1, String text2) {
        int from = 0;
        while (text1.length() > 0 && (from = text.indexOf(text1, from)) > -1) {
            text = text.substring(0, from) + text2
                    + text.substring(from + text1.length(), text.length());
            from += text2.length();
        }
        return text;
    }

    /**
     * Returns the text after the first text1 up to the next text2 after it, or null if either is
     * missing. For example, ("a[b]c", "[", "]") gives "b".
     */
    public static String getBetweenString(String text, String text1, String text2) {
        if (text.indexOf(text1) > -1)
            if (text.indexOf(text2, text.indexOf(text1) + text1.length()) > -1)
                return text.substring(text.indexOf(text1) + text1.length(), text.indexOf(text2, text.indexOf(text1) + text1.length()));
        return null;
    }

    public static String fixWidthProblem(String text) {
        // <img align="right" hspace="1" vspace="1" src="/.s/t/0/93.gif" alt="" class="image-1" width="100" height="100" />
        // <img align="right" hspace="1" vspace="1" src="/.s/t/0/93.gif" alt="" class="image-1" width="100" height="100" />

        StringBuilder str = new StringBuilder("");
        if (text != null) {
            String str0 = text;
            String str1, str2;
            // A match needs a space before the name and a space or '=' after it, so width="100"
            // counts but data-width does not. Since '.' does not match line breaks, a tag spanning
            // lines never matches.
            Pattern pattern1 = Pattern.compile(".*[ ]width[ =].*");
            Pattern pattern2 = Pattern.compile(".*[ ]height[ =].*");
            // Each pass copies the text before the next "<img ", then the possibly rewritten tag,
            // and continues on the rest after its '>'. Once no complete tag remains, the remainder
            // is appended after the loop.
            while ((str1 = StringUtils.getBetweenString(str0, "<img ", ">")) != null) {
                str1 = "<img " + str1 + ">";
                str.append(getBeforeString(str0, "<img "));
                str0 = getAfterString(str0, "<img ", ">");
                // <img align="right" hspace="1" vspace="1" src="/.s/t/0/93.gif" alt="" class="image-1" width="100" height="100" />
                int countWandH = 0;
                boolean el1 = pattern1.matcher(str1).matches();
                if (el1) countWandH++;
                boolean el2 = pattern2.matcher(str1).matches();
                if (el2) countWandH++;
                // Only a tag with exactly one of the two attributes is changed. The first " width"
                // or " height" in it is replaced by a space, so <img src="a" width="100"> becomes
                // <img src="a" ="100">.
                if (countWandH == 1) {
                    if (el1) {
                        str2 = str1.replaceFirst(" width", " ");
                        str1 = str2;
                    }
                    if (el2) {
                        str2 = str1.replaceFirst(" height", " ");
                        str1 = str2;
                    }
                }

                str.append(str1);
            }

            str.append(str0);
        }
        return str.toString();
    }

    /**
     * Each loop repeats until no such pair remains, so runs of any length shrink. For example, "a
     * b" becomes "a b", and blank lines and spaces at line edges disappear.
     */
    public static String removeSpace(String str1) {
        while (str1.indexOf("\n ") > -1)
            str1 = str1.replaceAll("\n ", "\n");
        while (str1.indexOf(" \n") > -1)
            str1 = str1.replaceAll(" \n", "\n");
        while (str1.indexOf("\n\n") > -1)
            str1 = str1.replaceAll("\n\n", "\n");
        while (str1.indexOf("  ") > -1)
            str1 = str1.replaceAll("  ", " ");
        return str1;
    }

    /**
     * Remove XML.
     *
     * @param in the inputted xml
     * @return the string
     */
    public static String removeXmlToSpace(String in) {
        int i = 0;
        int len = in.length();
        char c;
        StringBuffer out = new StringBuffer(len);
        boolean inTag = false;

        for (i = 0; i < len; i++) {
            c = in.charAt(i);
            // Each '<' becomes one space and starts skipping, while '>' ends skipping and is
            // itself dropped. For example, "a<b>c" gives "a c". A stray '>' is also dropped, and
            // an unclosed '<' drops the rest of the text.
            if (c == '<') {
                out.append(" ");
                inTag = true;
                // skip tag
            } else if (c == '>') {
                inTag = false;
                continue;
            }
            if (inTag)
                continue;
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Returns what follows the first text2 after the first text1, or null when either marker is
     * missing. For example, ("a[b]c", "[", "]") gives "c".
     */
    public static String getAfterString(String text, String text1, String text2) {
        if (text.indexOf(text1) > -1)
            if (text.indexOf(text2, text.indexOf(text1) + text1.length()) > -1)
                return text.substring(text.indexOf(text2, text.indexOf(text1) + text1.length()) + text2.length(), text.length());
        return null;
    }

    /**
     * Unlike the other two cutters, this returns the whole text rather than null when text1 is
     * absent.
     */
    public static String getBeforeString(String text, String text1) {
        if (text.indexOf(text1) > -1)
            return text.substring(0, text.indexOf(text1));
        return text;
    }

}
