package com.evlaria.engine.mobile

/** The account and password remembered for one relay. */
class RememberedCredentials(val username: String, val password: String)
