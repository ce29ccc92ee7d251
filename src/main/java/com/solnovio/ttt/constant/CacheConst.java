/*
 * Key names for locally cached values: the default intro and greeting notes and the uploaded phone
 * list.
 */
package com.solnovio.ttt.constant;

public class CacheConst {
    public static final String StartupIntroDefaultNote = "startup_intro_default_note";
    public static final String UserSayHelloDefaultNote = "user_say_hello_default_note";
    public static final String UploadedPhones = "uploaded_phones";
}
