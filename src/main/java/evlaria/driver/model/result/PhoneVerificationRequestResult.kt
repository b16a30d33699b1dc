package evlaria.driver.model.result

import evlaria.account.PhoneVerificationCodeRequest

/** The driver SDK reports the login API's own phone verification result. */
typealias PhoneVerificationRequestResult = PhoneVerificationCodeRequest
