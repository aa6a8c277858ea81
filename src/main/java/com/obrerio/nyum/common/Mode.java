/*
 * Holds base URLs; FUNCTION_API prefixes every server request LoginUtils makes.
 */
package com.obrerio.nyum.common;

public class Mode {
    public static final String API_BASE = "https://web.example";
    public static final String FUNCTION_API = "https://functions.example";
}
