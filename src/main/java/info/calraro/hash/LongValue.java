/*
 * Holds a Long parsed from a string; non-numeric text throws NumberFormatException.
 */
package info.calraro.hash;

public class LongValue{
    public LongValue(String value) {
        this.value = Long.valueOf(value);
    }

    public Long getValue() {
        return value;
    }

    private Long value;
}
