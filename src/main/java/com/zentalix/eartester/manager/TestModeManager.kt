package com.zentalix.eartester.manager

/**
 * 测试模式统一管理接口：声明"自报身份"+ 模式激活/退出钩子。
 */
interface TestModeManager {
    /** 本模式的枚举身份。*/
    val mode: TestMode

    /** 模式激活时的钩子。默认空实现，按需覆盖。*/
    fun onActivate() {}

    /** 模式退出时的钩子。默认空实现，按需覆盖。*/
    fun onDeactivate() {}
}
