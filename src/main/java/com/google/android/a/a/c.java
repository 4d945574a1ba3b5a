/*
 * Declares three methods that each take a single int value.
 */
package com.google.android.a.a;

public interface c {

    void a(int value);

    void b(int value);

    void c(int value);
}
