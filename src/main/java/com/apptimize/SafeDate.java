/*
 * A Date whose toString catches exceptions and assertion errors instead of passing them on. It
 * tries the default Date format, falls back to a SimpleDateFormat built from the pattern in
 * STRINGS[0], and returns an empty string if that also fails. When SdkFlags.enabled is true the
 * default format is skipped and the pattern is used.
 */
package com.apptimize;

import java.text.SimpleDateFormat;
import java.util.Date;

class SafeDate extends Date {

    private static final String[] STRINGS = { decode(""), decode("") };

    // XORs each character with a repeating five-value key
    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Being private, this leaves the millis constructor as the only way for other classes to
     * create instances.
     */
    private SafeDate()
    {
        super();
    }

    /**
     * The boxed Long is unboxed for Date's constructor, so a null argument throws
     * NullPointerException.
     */
    SafeDate(Long millis)
    {
        super(millis);
    }

    @Override
    public String toString() {
        String toReturn = "";
        try
        {
            if (SdkFlags.enabled)
            {
                // Throwing sends control to the catch block, so with the flag on, the result comes
                // from the pattern format rather than from Date.toString.
                throw new AssertionError(STRINGS[1]);
            }
            toReturn = super.toString();
        }
        catch(AssertionError | Exception e)
        {
            try
            {
                // An invalid pattern throws IllegalArgumentException, which the inner catch
                // absorbs, leaving the empty result.
                toReturn = new SimpleDateFormat(STRINGS[0]).format(this);
            }
            catch(AssertionError | Exception e2)
            {
                // leave the empty string as the result
            }
        }

        return toReturn;
    }

 }
