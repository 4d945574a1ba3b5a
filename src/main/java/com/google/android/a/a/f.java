/*
 * Parses a line of six pipe-separated fields (two ints, three strings, a long) with optional text
 * after the first colon, and prints the six fields back joined by pipes.
 */
package com.google.android.a.a;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class f {
	public int a;
	public int b;
	public String c;
	public String d;
	public String e;
	public long f;
	
	public String g;

    public static f a(String message) {
        final String head;
        // Only the first colon splits: for 1|2|x|y|z|99:a:b the fields come from 1|2|x|y|z|99 and
        // g becomes a:b.
        int tail = message.indexOf(':');
        String suffix;

        /* See if there is an attached suffix */
        if (-1 == tail) {
            head = message;
            suffix = "";
        } else {
        	head = message.substring(0, tail);
        	if (tail < message.length()) {
        		suffix = message.substring(tail + 1);
        	} else {
        		suffix = "";
        	}
        }

        final String[] parts = TextUtils.split(head, Pattern.quote("|"));
        // Fields after the sixth are ignored, and a non-numeric first, second or sixth field
        // throws NumberFormatException from the parse calls below.
        if (parts.length < 6) {
            throw new IllegalArgumentException("Wrong number of fields.");
        }
        f result = new f();
        result.g = suffix;
        result.a = Integer.parseInt(parts[0]);
        result.b = Integer.parseInt(parts[1]);
        result.c = parts[2];
        result.d = parts[3];
        result.e = parts[4];
        result.f = Long.parseLong(parts[5]);
        return result;
    }
    
    @Override
    public String toString() {
    	// The suffix in g is left out, so parsing this string back gives an empty g.
    	return TextUtils.join("|", new Object[]{a, b, c, d, e, f});
    }
}
