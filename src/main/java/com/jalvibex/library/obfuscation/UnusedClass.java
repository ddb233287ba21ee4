package com.jalvibex.library.obfuscation;

/**
 * Probe for IntegrityCheck. Nothing refers to this class except by name, so a shrinker removes
 * it, while an unshrunk build still finds it.
 */
public class UnusedClass {
}
