/*
 * Validates sign-up style input and screens text against two word lists. Usernames, passwords and
 * emails get format checks, free text is checked for listed words or has them stripped out, and a
 * separate check rejects reserved words. Matching throughout is by substring, so listed words also
 * match inside longer words.
 */
package com.peldatro.americanbbw.util;

import android.text.TextUtils;

public class TextFilter {

    /**
     * Entries are substrings, not whole words, and censorProfanity also uses each one as a regular
     * expression pattern.
     */
    public static String[] profanityWords = {
            "amateur",
            "amatuer",
            "anal",
            "ass",
            "balls",
            "bestiality",
            "bitch",
            "boob",
            "blowjob",
            "booty",
            "busty",
            " butt",
            "bondage",
            "cam4",
            "cock",
            "cuckold",
            "cumshot",
            "cunt",
            "creampie",
            "deepthroat",
            "dick",
            "doggie",
            "ejaculation",
            "erotic",
            "fingering",
            "fuck",
            "gangbang",
            "genital",
            "granny",
            "hardcore",
            "handjob",
            "hand job",
            "hentai",
            "fisting",
            "horny",
            "intercourse",
            "kinky",
            "licking",
            "masturbat",
            "milf",
            "naked",
            "nigga",
            "nipple",
            "orgasm",
            "oral",
            "pennis",
            "penis",
            "porn",
            "prostit",
            "pussy",
            "pusssy",
            "pussies",
            "sex",
            "shaved",
            "slut",
            "spank",
            "suck",
            "teen",
            "tits",
            "xhamster",
            "vagina",
            "vulva",
            "money",
            "cash",
            "dollar",
            "dolar",
            "escort"
    };

    public static String[] reservedWords = {
            "support",
            "webmaster"
    };

    public static boolean isValidUsername(String username) {
        // Length must be 6 to 18, and every character must be a lowercase letter, digit or
        // underscore, so "User_1" fails on the capital U.
        if (TextUtils.isEmpty(username)) {
            return false;
        } else if (username.length() < 6 || username.length() > 18) {
            return false;
        }

        char[] usernameChars = username.toCharArray();
        for (char usernameChar : usernameChars) {
            if ("abcdefghijklmnopqrstuvwxyz0123456789_".indexOf(usernameChar) < 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        } else if (password.length() < 6 || password.length() > 20) {
            return false;
        }
        // Only the space character is rejected; other whitespace such as tabs passes.
        return password.indexOf(" ") < 0;
    }

    public static boolean isValidEmail(String email) {
        boolean isValid = true;

        if (TextUtils.isEmpty(email)) {
            isValid = false;
        } else {
            int atPosition = email.indexOf("@");
            int dotPosition = email.indexOf(".");

            isValid = atPosition >= 1 && dotPosition >= 1;
        }
        return isValid;
    }

    public static boolean containsNoProfanity(String field) {
        boolean isClean = true;

        if (!TextUtils.isEmpty(field)) {

            for (int ctr = 0; ctr < profanityWords.length; ctr++) {
                // Matching here is case-sensitive, unlike censorProfanity: "Classic" fails through
                // "ass", but "ASS" passes.
                if (field.indexOf(profanityWords[ctr]) >= 0) {
                    isClean = false;
                    break;
                }
            }
        } else {
            // Null or empty text counts as not clean.
            isClean = false;
        }

        return isClean;
    }

    public static String censorProfanity(String field) {
        String newField = "";

        if (!TextUtils.isEmpty(field)) {
            newField = field;

            for (int ctr = 0; ctr < profanityWords.length; ctr++) {
                // Each word is replaced case-insensitively in list order, so "Assets" becomes
                // "***ets".
                newField = newField.replaceAll("(?i)" + profanityWords[ctr], "***");
            }
        }

        return newField;
    }

    public static boolean containsNoReservedWord(String field) {
        boolean isClean = true;
        // Lowercases the field first, so "Support_Team" is rejected; the field must be non-null.
        String lowerCaseField = field.toLowerCase();
        for (String word : reservedWords) {
            if (lowerCaseField.indexOf(word) >= 0) {
                isClean = false;
                break;
            }
        }
        return isClean;
    }
}
