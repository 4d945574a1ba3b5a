/*
 * Changes device settings through reflection, and keeps every class, method and key name as an int
 * array that decodeString turns into text at runtime. enableTethering first runs isCheckPassed. On
 * API 17 or later it writes values through invokeStatic and invokeStaticInt; on older versions it
 * uses invokeLegacyStatic, which targets a different class. Each reflective helper looks up its
 * method on every call and prints and swallows reflection exceptions, so callers never see a
 * failure.
 */
package com.obvivik.reversetethering.tunnel;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TetherHelper {

    /**
     * Subtracts 20 - (index % 34) from enc. For example, enc 100 at index 3 gives 100 - 17 = 83.
     */
    public static int decodeChar(int enc, int index)
    {
        // The result is cast to char before widening back to int, so it always lies in 0..65535;
        // enc 5 at index 0 gives -15, which wraps to 65521. The shift repeats every 34 positions,
        // so index 34 uses 20 again, as index 0 does.
        return (char) (enc - (20-(index%34)));
    }

    /**
     * Looks up a public no-argument method by its decoded name on the context's runtime class and
     * calls it. On any reflection failure it prints the error and returns null, and callers pass
     * that null on as an argument.
     */
    private static Object invokeContextGetter(Context context) {
        Method method;
        Object result = null;
        try {
            method = context.getClass().getMethod(decodeString(new int[]{123, 120, 134, 84, 127, 125, 130, 114, 122, 127, 92, 110, 123, 118, 114, 123, 105, 117}));
            result = method.invoke(context);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Each entry is shifted by 20 - (index % 34); odd positions are decoded a second time
    public static String decodeString(int b[])
    {
        char[] enc = new char[b.length];
        for (int i=0;i<b.length; i++)
        {
            enc[i] = (char)decodeChar(b[i], i);
        }
        // This loop revisits indexes 1, 3, 5 and so on with the same entries and shifts, so it
        // stores exactly what the first loop stored; for b = {40, 40} both passes give the code
        // units 20 and 21.
        for (int i=2;i<b.length+1;i+=2)
        {
            enc[i-1] = (char)decodeChar(b[i-1], i-1);
        }
        return new String(enc);
    }

    private static void invokeStatic(Context context, String parameter, String value) {
        try {
            Class targetClass = Class.forName(decodeString(new int[] {117, 129, 118, 131, 127, 120, 114, 59, 124, 125, 121, 127, 113, 107, 107, 119, 50 , 86, 103, 117, 116, 104, 108, 100, 111, 31, 65, 101, 103, 89, 87, 97} ));
            Object obj = invokeContextGetter(context);

            Class parameterClass = Class.forName(decodeString(new int[]{117, 129, 118, 131, 127, 120, 114, 59, 111, 122, 120, 125, 109, 117, 122, 51, 71, 114, 112, 117, 101, 109, 114, 79, 97, 110, 105, 101, 110, 92, 104} ));
            Method method = targetClass.getMethod(decodeString(new int[]{132, 136, 134, 100, 132, 129, 119, 123, 115} ), parameterClass, String.class, String.class);
            // The first argument to invoke is the Class object, which Method.invoke ignores for a
            // static method, so the call receives obj, parameter and value.
            method.invoke(targetClass, obj, parameter, value);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static boolean startTethering(Context context, String ipAddress,
                                         int port) {
        // Only delegates to enableTethering.
        return enableTethering(context, ipAddress, port);
    }

    private static void invokeLegacyStatic(Context context, String parameter, String value) {
        try {
            // Same steps as invokeStatic; only the tail of the target class array differs.
            Class targetClass = Class.forName(decodeString(new int[] {117, 129, 118, 131, 127, 120, 114, 59, 124, 125, 121, 127, 113, 107, 107, 119, 50 , 86, 103, 117, 116, 104, 108, 100, 111, 31, 77, 94, 91, 108, 104, 90} ));
            Object obj = invokeContextGetter(context);

            Class parameterClass = Class.forName(decodeString(new int[]{117, 129, 118, 131, 127, 120, 114, 59, 111, 122, 120, 125, 109, 117, 122, 51, 71, 114, 112, 117, 101, 109, 114, 79, 97, 110, 105, 101, 110, 92, 104} ));
            Method method = targetClass.getMethod(decodeString(new int[]{132, 136, 134, 100, 132, 129, 119, 123, 115} ), parameterClass, String.class, String.class);
            method.invoke(targetClass, obj, parameter, value);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private static boolean isCheckPassed(Context context) {
        try {
            Method method = context.getClass().getMethod(decodeString(new int[]{119, 123, 119, 116, 123, 82, 111, 121, 120, 116, 120, 112, 87, 121, 89, 106, 112, 105, 82, 102, 114, 108, 103, 112, 111, 100, 105, 103} ), String.class);
            // The decoded method is called with one decoded string, and the check passes only when
            // it returns the Integer 0; any reflection failure falls through to false.
            return (((Integer) method.invoke( context, decodeString(new int[]{117, 129, 118, 131, 127, 120, 114, 59, 124, 112, 124, 118, 113, 122, 121, 110, 115, 113, 48, 88, 82, 72, 82, 66, 91, 78, 63, 60, 77, 73, 59, 84, 71, 56, 104, 103, 91, 95, 87, 98}))).intValue() == 0);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean enableTethering(Context context, String ipAddress,
                                          int port) {
        // A null context returns false before any reflection runs.
        if (context == null) return false;
        if (isCheckPassed(context)) {
            // In its non-empty form, str is ipAddress, then a one-character decoded separator,
            // then port; with port 59753 the tail is the digits 59753.
            String str = (ipAddress == decodeString(new int[]{78,75,66,73,64}) ? "" : new StringBuilder().append(ipAddress).append(decodeString(new int[]{78})).append(port).toString());

            if (Build.VERSION.SDK_INT >= 17) {
                if (ipAddress == null) {
                    // A null address, as Mode2Controller.stop passes, writes a fixed decoded value
                    // under the key instead of str.
                    invokeStatic(context,
                            decodeString(new int[]{124, 135, 134, 129, 111, 127,
                                    128, 124, 132, 132}), decodeString(new int[]{78,75,66,73,64}));
                } else {
                    invokeStatic(context,
                            decodeString(new int[]{124, 135, 134, 129, 111, 127,
                                    128, 124, 132, 132}), str);
                    // The order is: str is written, there is a 500 ms pause, and then the same key
                    // is written again with an empty string.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    invokeStatic(context,
                            decodeString(new int[]{124, 135, 134, 129, 111, 127,
                                    128, 124, 132, 132}), "");
                }
                // Both branches then write an empty string and an int 0 under two more decoded
                // keys, and return true without checking whether any reflective call succeeded.
                invokeStatic(context,
                        decodeString(new int[]{123, 127, 129, 115, 113, 123, 109, 117, 128, 127, 122, 104, 120, 121, 117, 125, 125, 98, 106, 112, 115, 115}),
                        "");
                invokeStaticInt(context,
                        decodeString(new int[]{123, 127, 129, 115, 113, 123, 109, 117, 128, 127, 122, 104, 120, 121, 117, 125, 125, 98, 114, 112, 114, 115}),
                        0);
                return true;
            }

            // Below API 17 this single write is all that happens, and the method then falls
            // through to return false.
            invokeLegacyStatic(context, decodeString(new int[]{124, 135, 134, 129, 111, 127,
                    128, 124, 132, 132}), str);
        }
        return false;
    }

    private static void invokeStaticInt(Context context, String parameter, int value) {
        try {
            Class targetClass = Class.forName(decodeString(new int[] {117, 129, 118, 131, 127, 120, 114, 59, 124, 125, 121, 127, 113, 107, 107, 119, 50 , 86, 103, 117, 116, 104, 108, 100, 111, 31, 65, 101, 103, 89, 87, 97} ));
            Object obj = invokeContextGetter(context);

            Class parameterClass = Class.forName(decodeString(new int[]{117, 129, 118, 131, 127, 120, 114, 59, 111, 122, 120, 125, 109, 117, 122, 51, 71, 114, 112, 117, 101, 109, 114, 79, 97, 110, 105, 101, 110, 92, 104} ));
            // Same target class as invokeStatic, but a different decoded method that takes an int
            // value.
            Method method = targetClass.getMethod(decodeString(new int[]{132, 136, 134, 90, 126, 131}), parameterClass, String.class, int.class);
            method.invoke(targetClass, obj, parameter, value);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

}
