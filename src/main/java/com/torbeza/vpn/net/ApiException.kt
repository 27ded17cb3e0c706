package com.torbeza.vpn.net

/** A failed control-server call: [code] is the machine reason, the message is shown to the user. */
class ApiException(val code: String, message: String) : Exception(message)
