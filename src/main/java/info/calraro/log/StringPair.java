/*
 * Mutable holder for two strings, first and second; it has only the default constructor, so both
 * start null.
 */
package info.calraro.log;

/**
 * 两个字符串的组合
 */
public class StringPair {

    private String first;
    private String second;

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }
}
