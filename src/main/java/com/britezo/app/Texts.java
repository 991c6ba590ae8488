/*
 * Maps a language code and a message key to a user-facing string in Hindi, Gujarati or English,
 * and maps the same code to a matching India locale. Both methods compare only against the exact
 * values "hi" and "gu". Any other value, including null, falls through to English. Callers look up
 * text by key and replace any {v} token themselves.
 */
package com.britezo.app;

import java.util.Locale;

/** Localized strings (Hindi, Gujarati, English as fallback) keyed by name. */
final class Texts {
    private Texts() {}

    /**
     * The comparison is exact and case-sensitive, so "HI" or "hi-IN" yields the English locale.
     * Null is accepted because equals is called on the literal.
     */
    static Locale locale(String l) {
        if ("hi".equals(l)) return new Locale("hi", "IN");
        if ("gu".equals(l)) return new Locale("gu", "IN");
        return new Locale("en", "IN");
    }

    /**
     * Each case picks Hindi when lang is "hi", else Gujarati when it is "gu", else English. An
     * unknown key is returned unchanged, so a misspelled key shows its raw name instead of
     * throwing. The key itself must not be null, because switching on a null String throws
     * NullPointerException.
     */
    static String get(String lang, String key) {
        boolean hi = "hi".equals(lang);
        boolean gu = "gu".equals(lang);
        switch (key) {
            case "tapOpen": return hi ? "खोलने के लिए दबाएं" : gu ? "ખોલવા માટે દબાવો" : "Tap to open";
            case "on": return hi ? "सुरक्षा चालू" : gu ? "સુરક્ષા ચાલુ" : "Safety ON";
            case "onText": return hi ? "नींद और ध्यान भटकने पर नज़र · GPS चालू"
                    : gu ? "ઊંઘ અને ધ્યાન પર નજર · GPS ચાલુ"
                    : "Watching for sleep and distraction · GPS on";
            case "wake": return hi ? "जागिए! कृपया रुककर आराम करें"
                    : gu ? "જાગો! કૃપા કરીને રોકાઈને આરામ કરો"
                    : "Wake up! Please stop and rest";
            case "rest": return hi ? "आप 4 घंटे से गाड़ी चला रहे हैं। कृपया थोड़ा आराम करें।"
                    : gu ? "તમે 4 કલાકથી ગાડી ચલાવો છો. કૃપા કરીને થોડો આરામ કરો."
                    : "You have been driving for 4 hours. Please take a short break.";
            case "lookRoad": return hi ? "कृपया सड़क पर ध्यान दें"
                    : gu ? "કૃપા કરીને રસ્તા પર ધ્યાન આપો"
                    : "Please look at the road";
            case "yawn": return hi ? "आप बार-बार उबासी ले रहे हैं। कृपया रुककर चाय पिएँ और थोड़ा आराम करें।"
                    : gu ? "તમે વારંવાર બગાસાં ખાઓ છો. કૃપા કરીને રોકાઈને ચા પીઓ અને થોડો આરામ કરો."
                    : "You are yawning a lot. Please stop for tea and a short rest.";
            case "test": return hi ? "यह टेस्ट अलार्म है" : gu ? "આ ટેસ્ટ એલાર્મ છે" : "This is a test alarm";
            case "noFace": return hi ? "चेहरा दिखाई नहीं दे रहा। फ़ोन को अपनी तरफ़ रखें"
                    : gu ? "ચહેરો દેખાતો નથી. ફોન તમારી તરફ રાખો"
                    : "Face not visible. Point the phone at your face";
            case "covered": return hi ? "कैमरा ढका हुआ है" : gu ? "કેમેરો ઢંકાયેલો છે" : "Camera is covered";
            case "noReply": return hi ? "अगर आप नहीं दबाएँगे, तो मालिक को कॉल जाएगा।"
                    : gu ? "જો તમે નહીં દબાવો, તો માલિકને કૉલ જશે."
                    : "If you don't tap, your owner will be called.";
            case "noDuty": return hi ? "आपकी ड्यूटी खत्म कर दी गई है (मालिक ने ट्रक या कंपनी से हटाया)। सुरक्षा बंद है।"
                    : gu ? "તમારી ડ્યુટી બંધ કરાઈ છે (માલિકે ટ્રક કે કંપનીમાંથી હટાવ્યા). સુરક્ષા બંધ છે."
                    : "Your duty was ended (your owner removed you from the truck or company). Safety is off.";
            // The {v} token is returned as is; notifyUpdated replaces it with the version name, or
            // with an empty string when the version is null.
            case "updated": return hi ? "BriteZo नए वर्ज़न {v} पर अपडेट हो गया"
                    : gu ? "BriteZo નવા વર્ઝન {v} પર અપડેટ થયું"
                    : "BriteZo is updated to version {v}";
            case "loggedOut": return hi ? "आप लॉग आउट हैं। सुरक्षा बंद है। BriteZo खोलकर लॉग इन करें।"
                    : gu ? "તમે લૉગ આઉટ છો. સુરક્ષા બંધ છે. BriteZo ખોલી લૉગ ઇન કરો."
                    : "You are logged out, so safety stopped. Open BriteZo and log in.";
            case "restart": return hi ? "सुरक्षा फिर शुरू करने के लिए BriteZo खोलें"
                    : gu ? "સુરક્ષા ફરી શરૂ કરવા BriteZo ખોલો"
                    : "Open BriteZo to restart safety";
            case "ok": return hi ? "मैं ठीक हूँ" : gu ? "હું ઠીક છું" : "I'm OK";
            default: return key;
        }
    }
}
