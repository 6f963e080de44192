package com.garvalin.manager

/**
 * app安装监听
 *
 *
 * 包含: 安装成功和安装失败
 */
interface InstallListener {
    /**
     * app安装成功
     */
    fun onSuccess()

    /**
     * app安装失败
     * @param error 失败原因
     */
    fun onFailure(error: String)
}
