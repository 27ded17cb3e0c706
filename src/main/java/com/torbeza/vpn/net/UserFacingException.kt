/*
 * An exception type that carries only a message and adds nothing else.
 */
package com.torbeza.vpn.net

class UserFacingException(message: String) : Exception(message)
