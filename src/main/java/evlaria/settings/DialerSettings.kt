/*
 * Exposes one read-only dialer setting flag about punctuation replacement.
 */
package evlaria.settings

interface DialerSettings {
    val replacePunctuationsToCharacters: Boolean
}
