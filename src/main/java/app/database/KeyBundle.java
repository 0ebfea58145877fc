/*
 * Holds a key bundle's length limits, text rules and list of entries, set through chained setters
 * that return this.
 */
package app.database;

import java.util.List;

/**
 * Holds information about a key bundle.
 */
public class KeyBundle {
    /**
     * Primitive ints, so unset limits read as 0, and nothing checks that minLength is at most
     * maxLength.
     */
    private int minLength;
    private int maxLength;
    /**
     * Text rules start as null and are stored without validation; the pattern is kept as a plain
     * string and not compiled here.
     */
    private String prefix = null;
    private String suffix = null;
    private String format = null;
    private String pattern = null;
    private String hint = null;
    /**
     * setEntries keeps the caller's list itself, so later changes to that list show up in this
     * bundle.
     */
    private List<KeyEntry> entries = null;

    public String getFormat() {
        return format;
    }

    public String getHint() {
        return hint;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getPattern() {
        return pattern;
    }

    public KeyBundle setEntries(List<KeyEntry> entries) {
        this.entries = entries;
        return this;
    }

    public KeyBundle setFormat(String format) {
        this.format = format;
        return this;
    }

    public KeyBundle setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public KeyBundle setMinLength(int minLength) {
        this.minLength = minLength;
        return this;
    }

    public KeyBundle setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public KeyBundle setPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public KeyBundle setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public KeyBundle setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }
}
