/*
 * Process-wide publish/subscribe keyed by the event's Class. All three methods lock the same
 * object, so subscribe, unsubscribe and dispatch never overlap.
 */
package com.zentalix.eartester.manager

/**
 * 轻量级事件总线 — 零第三方依赖
 * 按事件类型订阅，取消订阅需调用 unsubscribe
 */
object EventBus {

    private val map = mutableMapOf<Class<*>, MutableList<(Any) -> Unit>>()

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T : Any> subscribe(type: Class<T>, handler: (T) -> Unit) {
        map.getOrPut(type) { mutableListOf() }.add(handler as (Any) -> Unit)
    }

    @Synchronized
    fun <T : Any> unsubscribe(type: Class<T>, handler: (T) -> Unit) {
        map[type]?.removeAll { it === handler }
    }

    @Synchronized
    fun <T : Any> post(event: T) {
        // Matches the exact runtime class only, so handlers registered for a supertype are not
        // called.
        val handlers = map[event.javaClass] ?: return
        // Iterating over a copy lets a handler unsubscribe during dispatch.
        for (h in handlers.toList()) h(event)
    }
}
