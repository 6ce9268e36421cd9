// Stand-in for the Bigo Ads SDK (not served): the kinds of user consent.
package sg.bigo.ads;

public enum ConsentOptions {
    GDPR
}
