/*
 * Reports, once per process, whether a probe class named UnusedClass is absent at run time, or, if
 * it is present, whether TestClass has lost its expected name or one of its two declared fields.
 * isIntact computes the answer under a class lock, caches it in cachedResult and returns the
 * cached value on later calls; hasUnusedClass and hasUnusedMember do the reflective lookups.
 */
package com.jalvibex.library.obfuscation;

public class IntegrityCheck {

    private static Boolean cachedResult;

    public static boolean isIntact() {
        if (cachedResult == null) {
            synchronized (IntegrityCheck.class) {
                if (cachedResult == null) {
                    // Creates a TestClass and reads and writes its used field through the
                    // accessors before any reflective lookup runs.
                    TestClass testClass = new TestClass();
                    testClass.setUsedMember(testClass.getUsedMember() + 1);

                    boolean hasUnusedClass = hasUnusedClass();

                    // members are only inspected when the unused class is still present
                    cachedResult = !hasUnusedClass || hasUnusedMember();
                }
            }
        }

        return cachedResult;
    }

    private static boolean hasUnusedClass() {
        String unusedClassPrefix = "Unused";
        String unusedClassSuffix = "Class";
        // The name is joined from pieces at run time, giving UnusedClass in this class's own
        // package.
        String targetName = "com.jalvibex.library.obfuscation" + '.' + unusedClassPrefix + unusedClassSuffix;

        try {
            Class.forName(targetName);
            return true; // something is going wrong
        } catch (ClassNotFoundException e) {
            // this is what we expected
            return false;
        }
    }

    private static boolean hasUnusedMember() {
        // Returns true at the first failed check, in this order: a changed class name, a missing
        // mUnusedMember, a missing mUsedMember. It returns false only when all three checks pass.
        if (!TestClass.class.getName().equals("com.jalvibex.library.obfuscation.TestClass")) {
            return true;
        }

        try {
            String unusedMember = "mUnused";
            String unusedMemberSuffix = "Member";
            TestClass.class.getDeclaredField(unusedMember + unusedMemberSuffix);
            String usedMember = "mUsed";
            String usedMemberSuffix = "Member";
            TestClass.class.getDeclaredField(usedMember + usedMemberSuffix);
            return false;
        }
        catch (NoSuchFieldException ex) {
            return true;
        }
    }

    private IntegrityCheck() {}
}
