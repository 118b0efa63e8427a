package info.calraro.support.loop;

public class DocumentKey {
    /**
     * parse runs only here. setRaw does not re-parse hash or name.
     */
    public DocumentKey(String raw) {
        this.raw = raw;
        parse();
    }

    // raw: a 32-char hash, one separator char, then the name; the last five chars are cut off
    public void parse() {
        hash = raw.substring(0, 32);
        // A raw of 40 chars gives a name from index 33 to 35, which is 2 chars. A raw under 38
        // chars throws StringIndexOutOfBoundsException.
        name = raw.substring(33, raw.length()-5);
    }

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String raw;
    private String hash;
    private String name;
}
