// Stand-in for NewPipeExtractor's localization.Localization: language and country of the requests.
package org.schabi.newpipe.extractor.localization;

import java.io.Serializable;

public class Localization implements Serializable {
    private final String languageCode;
    private final String countryCode;

    public Localization(String languageCode, String countryCode) {
        this.languageCode = languageCode;
        this.countryCode = countryCode;
    }

    public Localization(String languageCode) { this(languageCode, null); }

    public String getLanguageCode() { return languageCode; }

    public String getCountryCode() { return countryCode == null ? "" : countryCode; }

    /** "pt-BR", or only the language without a country. */
    public String getLocalizationCode() {
        return countryCode == null || countryCode.isEmpty() ? languageCode : languageCode + "-" + countryCode;
    }
}
