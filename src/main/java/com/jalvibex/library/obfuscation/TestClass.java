/*
 * Two-field probe class; any code that reads or writes mUnusedMember would keep that field in
 * shrunk builds and spoil the comparison.
 */
package com.jalvibex.library.obfuscation;

/**
 * Probe for IntegrityCheck. mUsedMember is reached through the accessors, mUnusedMember never is,
 * so a shrinker removes mUnusedMember while an unshrunk build keeps both fields.
 */
public class TestClass {

    private int mUsedMember;

    private int mUnusedMember;

    public int getUsedMember() {
        return mUsedMember;
    }

    public void setUsedMember(int usedMember) {
        mUsedMember = usedMember;
    }
}
