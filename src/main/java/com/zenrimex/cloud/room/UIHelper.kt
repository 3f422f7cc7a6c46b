package com.zenrimex.cloud.room

object UIHelper {
    /**
     * Fewest characters accepted for a password.
     */
    const val PASSWORD_MIN_LENGTH = 6

    /**
     * Expected digit count of a phone number.
     */
    const val PHONE_LENGTH = 11
}
