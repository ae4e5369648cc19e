// Stand-in for the host application that loads this plug-in: the OCR languages and their engine ids.
package com.imagetrust.tc.model.object;

public class NuanceOcrConfig {

    public enum NuanceOcrLanguage {
        LANG_ENG("en", 0), LANG_GER("de", 1), LANG_FRE("fr", 2), LANG_DUT("nl", 3), LANG_ITA("it", 5),
        LANG_SPA("es", 6), LANG_POR("pt", 8);

        private final String iso639_1;
        private final int csdkId;

        NuanceOcrLanguage(String iso639_1, int csdkId) {
            this.iso639_1 = iso639_1;
            this.csdkId = csdkId;
        }

        public int getCsdkId() {
            return csdkId;
        }

        /** The language for a two-letter code; English for a code it does not know. */
        public static NuanceOcrLanguage fromISO639_1(String code) {
            for (NuanceOcrLanguage language : values()) {
                if (language.iso639_1.equalsIgnoreCase(code)) {
                    return language;
                }
            }
            return LANG_ENG;
        }
    }
}
