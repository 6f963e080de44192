package com.evrania.util

object ConstantUtil {
    /**
     * Name of the shared preferences the utilities read and write.
     */
    const val SP_NAME = "evrania_config"

    const val LOCALADDR = "localAddr"

    /**
     * Prefix of the plug-in version key; the package name follows it.
     */
    const val PLG_VERSION = "plgVersion_"
}
