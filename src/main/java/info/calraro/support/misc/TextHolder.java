/*
 * Holds a string set by the constructor and read through getText.
 */
package info.calraro.support.misc;

public class TextHolder {

    public TextHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    private String text = "";
}
