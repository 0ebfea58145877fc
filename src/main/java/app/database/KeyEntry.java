/*
 * Describes one key in a bundle by version, index, length and text fields, with setters that
 * return this for chaining.
 */
package app.database;

/**
 * Specifies an entry in a key bundle.
 */
public class KeyEntry {
    /**
     * Version, index and length are primitive ints, so unset values read as 0. No setter checks a
     * range or compares length against a bundle's limits.
     */
    private int version;            // Version of the entry
    private int index;              // Key index
    private int length;             // Key length
    /**
     * Unlike the fields below, alias has no explicit initializer, but as an object field it still
     * starts as null.
     */
    private String alias;           // Key alias
    private String label = null;    // Key label
    /**
     * Description and algorithm are kept as free text, and the algorithm string is not checked
     * against any list.
     */
    private String description = null;
    private String algorithm = null;

    public int getLength() {
        return length;
    }

    public String getAlias() {
        return alias;
    }

    public int getIndex() {
        return index;
    }

    public String getLabel() {
        return label;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public int getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public KeyEntry setLength(int length) {
        this.length = length;
        return this;
    }
    public KeyEntry setAlias(String alias) {
        this.alias = alias;
        return this;
    }
    public KeyEntry setIndex(int index) {
        this.index = index;
        return this;
    }
    public KeyEntry setLabel(String label) {
        this.label = label;
        return this;
    }
    public KeyEntry setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
        return this;
    }
    public KeyEntry setVersion(int version) {
        this.version = version;
        return this;
    }
    public KeyEntry setDescription(String description) {
        this.description = description;
        return this;
    }
}
