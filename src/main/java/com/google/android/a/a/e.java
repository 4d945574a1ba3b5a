/*
 * Declares a method taking an int tag and an f entry, plus a boolean query.
 */
package com.google.android.a.a;

public interface e {

	public void a(int tag, f entry);
	
	public boolean a();
}
