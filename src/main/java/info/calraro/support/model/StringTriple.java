package info.calraro.support.model;

/**
 * Holds up to three strings. The two-argument constructor fills first and last and leaves middle
 * null; the three-argument constructor fills all three in order.
 */
public class StringTriple {
    public StringTriple(String s1, String s2) {
        first = s1;
        last = s2;
    }

    public StringTriple(String s1, String s2, String s3) {
        first = s1;
        middle = s2;
        last = s3;
    }

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getLast() {
        return last;
    }

    public void setLast(String last) {
        this.last = last;
    }

    public String getMiddle() {
        return middle;
    }

    public void setMiddle(String middle) {
        this.middle = middle;
    }

    private String first;
    private String last;
    /**
     * Null unless set by the three-argument constructor or by setMiddle.
     */
    private String middle;
}
