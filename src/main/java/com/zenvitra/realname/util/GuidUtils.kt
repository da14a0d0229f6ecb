package com.zenvitra.realname.util

import java.util.UUID

/** Holds the business serial of the current card read; newRandom makes a new one for each read. */
class GuidUtils private constructor() {
    private var currentId: String = newId()

    fun newRandom() {
        currentId = newId()
    }

    fun getCurrentId(): String = currentId

    /**
     * 32 hex characters: the 36-character UUID minus its 4 dashes.
     */
    private fun newId(): String = UUID.randomUUID().toString().replace("-", "")

    companion object {
        // One shared instance, so every caller sees the same current id.
        private val instance = GuidUtils()

        fun getInstance(): GuidUtils = instance
    }
}
