/*
 * A host's site key: its registrable domain, the public suffix plus one label, so
 * "www.example.co.uk" and "a.example.co.uk" share "example.co.uk". Suffixes come from Guava's
 * copy of the Public Suffix List, private entries included, so two "*.github.io" pages are two
 * sites. IP literals, public suffixes themselves, one-label hosts and strings that are no valid
 * host name are their own key.
 */
package app.raldebex.browser;

import com.google.common.net.InternetDomainName;

import java.util.Locale;

final class SiteKey {
    private SiteKey() {
    }

    static String of(String host) {
        if (host == null) return null;
        String h = host.toLowerCase(Locale.ROOT);
        try {
            // IPv4 (last label all digits) and IPv6 (':' or brackets) are rejected here and kept whole.
            InternetDomainName d = InternetDomainName.from(h);
            // toString drops a trailing dot.
            return d.isUnderPublicSuffix() ? d.topPrivateDomain().toString() : d.toString();
        } catch (IllegalArgumentException e) {
            return h;
        }
    }
}
