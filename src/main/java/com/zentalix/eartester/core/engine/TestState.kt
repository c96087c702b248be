package com.zentalix.eartester.core.engine

/** 测试项状态 */
enum class TestState { PENDING, RUNNING, PASS, FAIL, SKIP }
