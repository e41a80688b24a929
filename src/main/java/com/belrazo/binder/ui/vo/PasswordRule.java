package com.belrazo.binder.ui.vo;

/**
 * One rule of the org's password policy: its type ("character", "lowercase", "uppercase",
 * "digit", "special"), the required count and, for "special", the allowed characters.
 */
public class PasswordRule {
    private final String type;
    private final int count;
    private final String characters;

    public PasswordRule(String type, int count) {
        this(type, count, null);
    }

    public PasswordRule(String type, int count, String characters) {
        this.type = type;
        this.count = count;
        this.characters = characters;
    }

    public String getType() {
        return type;
    }

    public int getCount() {
        return count;
    }
}
