// Replacement for the maker's general library (com.e1c.core.text), which no registry serves:
// Base64 text decoding, written from its uses in this project.
package com.e1c.core.text;

import com.e1c.base.text.Base64Type;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Base64Text
{
    private Base64Text()
    {
    }

    public static String decode(String text, Base64Type type)
    {
        Base64.Decoder decoder = type == Base64Type.Base64Url ? Base64.getUrlDecoder() : Base64.getMimeDecoder();
        return new String(decoder.decode(text.trim()), StandardCharsets.UTF_8);
    }
}
