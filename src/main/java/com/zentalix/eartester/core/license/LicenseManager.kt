/*
 * Decides whether the app should be blocked. check() fetches a JSON config over HTTP on the IO
 * dispatcher and builds a CheckResult from its upgrade and deadline fields. A non-200 reply or any
 * exception, including timeouts and malformed JSON, goes to fallback(), which judges only the
 * built-in deadline and reports the server as unreachable. Both paths use parseDate() to turn
 * yyyy-MM-dd strings into epoch milliseconds.
 */
package com.zentalix.eartester.core.license

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 试用期授权检查：拉取云端配置判定是否拦截，取不到时按本地截止日期兜底。
 */
object LicenseManager {
    private const val TAG = "EarTesterLicense"
    private const val CONFIG_URL = "https://config.example/app/update.json"
    private const val LOCAL_DEADLINE = "2026-12-31"
    /**
     * Used for both the connect and the read timeout, so an unresponsive server delays the
     * fallback by a few seconds per phase.
     */
    private const val FETCH_TIMEOUT_MS = 3000

    data class CheckResult(
        val blocked: Boolean,
        val notice: String,
        val serverReachable: Boolean,
        val deadline: String,
    )

    suspend fun check(context: Context): CheckResult = withContext(Dispatchers.IO) {
        val nowMs = System.currentTimeMillis()
        try {
            val url = URL(CONFIG_URL)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = FETCH_TIMEOUT_MS
                readTimeout = FETCH_TIMEOUT_MS
                requestMethod = "GET"
            }
            Log.i(TAG, "云端检查: HTTP ${conn.responseCode}")
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val body = conn.inputStream.bufferedReader().readText()
                val root = JSONObject(body)
                val minVer = root.optInt("minVersionCode", 0)
                val force = root.optBoolean("forceUpgrade", false)
                // A missing or blank trialDeadline falls back to the built-in deadline.
                val deadline = root.optString("trialDeadline", "").ifBlank { LOCAL_DEADLINE }
                val notice = root.optString("notice", "")
                val myVer = 531
                val deadlineMs = parseDate(deadline)
                // An unparseable deadline gives null and never counts as expired. parseDate
                // returns the start of that day in the default time zone, so the deadline day
                // itself already counts as past.
                val expired = deadlineMs != null && nowMs > deadlineMs
                // Version blocking needs both forceUpgrade and a minVersionCode above the fixed
                // local code. With the defaults (false, 0), only expiry can block.
                val blocked = (force && myVer < minVer) || expired
                Log.i(TAG, "云端判定: deadline=$deadline deadlineMs=$deadlineMs now=$nowMs blocked=$blocked")
                return@withContext CheckResult(blocked, notice, true, deadline)
            }
            Log.w(TAG, "云端非200: ${conn.responseCode} → 本地兜底")
            fallback(nowMs)
        } catch (e: Exception) {
            Log.w(TAG, "云端检查异常: $e → 本地兜底")
            fallback(nowMs)
        }
    }

    /** 离线兜底：按本地截止日期判定是否拦截 */
    private fun fallback(nowMs: Long): CheckResult {
        val expired = parseDate(LOCAL_DEADLINE)?.let { nowMs > it } ?: false
        return CheckResult(expired, "", false, LOCAL_DEADLINE)
    }

    private fun parseDate(s: String): Long? = try {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s)?.time
    } catch (_: Exception) { null }
}
