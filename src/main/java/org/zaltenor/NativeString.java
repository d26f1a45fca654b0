/*
 * Declares a substring search that is implemented in native code, not Java.
 */
package org.zaltenor;

public class NativeString {

    /**
     * Calling this throws UnsatisfiedLinkError unless its native library has been loaded.
     */
    public static native int indexOf(String src, String pattern);
}
