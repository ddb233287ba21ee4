/*
 * Derives, from one base name, the bare library name, the packaged .so file name and the name of a
 * locally extracted copy.
 */
package nativeloader;

class LibraryNames {
    final String libName;
    final String soName;
    final String localSoName;

    /**
     * Example: "jalvibex-native" gives libjalvibex-native.so and libjalvibex-nativelocal.so.
     */
    LibraryNames(String baseName) {
        libName = baseName;
        soName = "lib" + baseName + ".so";
        localSoName = "lib" + baseName + "local.so";
    }
}
