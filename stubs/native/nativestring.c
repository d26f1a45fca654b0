/*
 * Stand-in for the host's native code behind org.zaltenor.NativeString: indexOf as
 * String.indexOf answers it (the first index of pattern in src, in UTF-16 units, or -1).
 */
#include <jni.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_org_zaltenor_NativeString_indexOf(JNIEnv *env, jclass cls, jstring src, jstring pattern) {
    jsize n = (*env)->GetStringLength(env, src), m = (*env)->GetStringLength(env, pattern);
    const jchar *s = (*env)->GetStringChars(env, src, NULL), *p = (*env)->GetStringChars(env, pattern, NULL);
    jint found = -1;
    for (jsize i = 0; i + m <= n && found < 0; i++) {
        if (memcmp(s + i, p, m * sizeof(jchar)) == 0) found = i;
    }
    (*env)->ReleaseStringChars(env, src, s);
    (*env)->ReleaseStringChars(env, pattern, p);
    return found;
}
