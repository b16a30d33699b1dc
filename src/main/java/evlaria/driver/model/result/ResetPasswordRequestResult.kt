package evlaria.driver.model.result

import evlaria.account.ResetPasswordRequestCallback

/** The driver SDK reports the login API's own reset password result. */
typealias ResetPasswordRequestResult = ResetPasswordRequestCallback
