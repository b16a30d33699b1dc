/*
 * Event passed with a successful login; its single value marks a failure to load dynamic
 * translations.
 */
package evlaria.account

enum class LoginEvent {
    DYNAMIC_TRANSLATIONS_FAILURE
}
