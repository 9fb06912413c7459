package com.RaltaTro.Megadede.network;

/**
 * The browser User-Agent sent where a request names none.
 */
public class UserAgent {
    public static String generate() {
        return "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:58.0) Gecko/20100101 Firefox/58.0";
    }
}
