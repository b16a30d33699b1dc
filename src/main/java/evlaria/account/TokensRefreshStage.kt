package evlaria.account

/**
 * Stages of tokens refresh flow
 */
enum class TokensRefreshStage {
    INVALID_REGION,
    LOGIN_FAILED,
    SAME_USER,
    LOGIN_SUCCESS,
    /**
     * This stage comes before the new user's login, and a later stage follows on the same
     * callback.
     */
    CURRENT_USER_LOGOUT,
    LOGIN_ERROR

}
