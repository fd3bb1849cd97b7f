/*
 * Wraps the board HTTP API as blocking calls. Each public method builds a path, with URL-encoded
 * query values or a JSON body, and hands it to get, post, put or delete. Those helpers add the
 * bearer token and device header through applyAuth and then call execute. execute turns every
 * response into a JSONObject or throws CallApiException, and it passes the response Date header to
 * ServerClock. Response fields are read with opt getters, so missing keys become empty strings,
 * zero or the stated defaults rather than errors. activeCalls also passes the release code and
 * call window on to BoardReleaseSignal and DayHoursCache on every poll.
 */
package com.bravetra.board.data

import android.net.Uri
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class CallApiClient(baseUrl: String) {
    /**
     * Trailing slashes are stripped because every path starts with '/'. A base ending in '/' plus
     * '/health' therefore yields a single slash, not two.
     */
    private val root = baseUrl.trimEnd('/')
    /**
     * One client is shared by every call. execute() blocks the calling thread for up to 20 s to
     * connect and 30 s per read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Any failure maps to false, whether a network error or a non-2xx status raised by execute.
     * The response body is ignored.
     */
    fun health(): Boolean = try {
        get("/health")
        true
    } catch (e: Exception) {
        false
    }

    fun resolveSchool(code: String): BoardSchool {
        // The code is trimmed and URL-encoded, so spaces or '&' cannot break the query.
        // getJSONObject throws if 'school' is absent, unlike the opt reads used elsewhere.
        val obj = get("/api/minikadimlar/board/resolve?code=${URLEncoder.encode(code.trim(), "UTF-8")}")
        val school = obj.getJSONObject("school")
        return BoardSchool(
            id = school.optString("id"),
            name = school.optString("name"),
            code = school.optString("code"),
        )
    }

    fun listEmptyClasses(schoolCode: String, pin: String): List<BoardClass> {
        val obj = get(
            "/api/minikadimlar/board/classes?school_code=${URLEncoder.encode(schoolCode.trim(), "UTF-8")}&pin=${URLEncoder.encode(pin.trim(), "UTF-8")}"
        )
        return parseClasses(obj.optJSONArray("classes"))
    }

    fun dayHours(schoolCode: String): DayHours {
        val obj = get("/api/minikadimlar/board/day-hours?school_code=${URLEncoder.encode(schoolCode.trim(), "UTF-8")}")
        // A missing 'hours' object is replaced with an empty one, so every field falls back to the
        // defaults below: 08:00 to 17:00, active and in window.
        val h = obj.optJSONObject("hours") ?: JSONObject()
        return DayHours(
            openTime = h.optString("open_time", "08:00"),
            closeTime = h.optString("close_time", "17:00"),
            isActive = h.optBoolean("is_active", true),
            inWindow = h.optBoolean("in_window", true),
        )
    }

    fun unlock(
        schoolCode: String,
        classId: String,
        pin: String,
        fcmToken: String,
    ): Pair<BoardDevice, String> {
        // These values are sent exactly as given, without the trimming the query-string methods
        // apply.
        val body = JSONObject()
            .put("school_code", schoolCode)
            .put("class_id", classId)
            .put("pin", pin)
            .put("fcm_token", fcmToken)
        val obj = post("/api/minikadimlar/board/unlock", body)
        // A missing 'device' or 'access_token' produces blank ids and a blank token instead of an
        // exception.
        val d = obj.optJSONObject("device") ?: JSONObject()
        return BoardDevice(
            id = d.optString("id"),
            schoolId = d.optString("school_id"),
            classId = d.optString("class_id"),
        ) to obj.optString("access_token")
    }

    fun activeCalls(token: String, deviceId: String): List<ParentCall> {
        val headers = mapOf("X-Board-Device-ID" to deviceId)
        val obj = get(
            "/api/minikadimlar/board/calls/active",
            token = token,
            headers = headers,
        )
        // optInt gives 0 when the code is absent, so report receives 0 in that case. Both side
        // effects run before parseCalls, so they still happen if parsing a malformed call entry
        // throws.
        BoardReleaseSignal.report(obj.optInt("board_release_code"))
        DayHoursCache.setHours(obj.optString("call_start"), obj.optString("call_end"))
        return parseCalls(obj.optJSONArray("calls"))
    }

    fun dispatch(token: String, deviceId: String, callId: String) {
        // An empty JSON object is sent because OkHttp requires a request body for PUT.
        put(
            "/api/minikadimlar/board/calls/$callId/dispatch",
            JSONObject(),
            token = token,
            headers = mapOf("X-Board-Device-ID" to deviceId),
        )
    }

    fun boardWatch(token: String, deviceId: String): BoardWatch {
        val obj = get(
            "/api/minikadimlar/board/watch",
            token = token,
            headers = mapOf("X-Board-Device-ID" to deviceId),
        )
        // A missing watch or groups array yields blank fields and an empty group list. watch_kind
        // falls back to "class" when blank.
        val w = obj.optJSONObject("watch") ?: JSONObject()
        val groupsArr = w.optJSONArray("groups")
        val groups = buildList {
            if (groupsArr != null) {
                for (i in 0 until groupsArr.length()) {
                    // getJSONObject throws if an element of groups is not an object, which aborts
                    // the whole call.
                    val g = groupsArr.getJSONObject(i)
                    add(
                        BoardDutyGroup(
                            id = g.optString("id"),
                            name = g.optString("name"),
                        )
                    )
                }
            }
        }
        return BoardWatch(
            classId = w.optString("class_id"),
            className = w.optString("class_name"),
            watchKind = w.optString("watch_kind").ifBlank { "class" },
            watchId = w.optString("watch_id"),
            watchName = w.optString("watch_name"),
            groups = groups,
        )
    }

    fun setBoardWatch(token: String, deviceId: String, scopeKind: String, scopeId: String) {
        put(
            "/api/minikadimlar/board/watch",
            JSONObject()
                .put("scope_kind", scopeKind)
                .put("scope_id", scopeId),
            token = token,
            headers = mapOf("X-Board-Device-ID" to deviceId),
        )
    }

    fun updateFcmToken(token: String, deviceId: String, fcmToken: String) {
        put(
            "/api/minikadimlar/board/fcm-token",
            JSONObject().put("fcm_token", fcmToken),
            token = token,
            headers = mapOf("X-Board-Device-ID" to deviceId),
        )
    }

    fun logout(token: String, deviceId: String) {
        delete("/api/minikadimlar/board/me", token = token, headers = mapOf("X-Board-Device-ID" to deviceId))
    }

    private fun parseClasses(arr: JSONArray?): List<BoardClass> {
        if (arr == null) return emptyList()
        val out = mutableListOf<BoardClass>()
        for (i in 0 until arr.length()) {
            // Each element may use id/name or class_id/class_name. The second key is read only
            // when the first is blank. occupied defaults to false.
            val o = arr.getJSONObject(i)
            out.add(
                BoardClass(
                    id = o.optString("id").ifBlank { o.optString("class_id") },
                    name = o.optString("name").ifBlank { o.optString("class_name") },
                    occupied = o.optBoolean("occupied"),
                )
            )
        }
        // The sort ignores case, so names "b" and "A" come out as "A", "b".
        return out.sortedBy { it.name.lowercase() }
    }

    // Relative paths and loopback hosts are rewritten onto the API host.
    private fun mediaUrl(raw: String): String {
        val value = raw.trim()
        if (value.isEmpty()) return ""
        val base = Uri.parse(root)
        if (value.startsWith("/")) {
            val portPart = if (base.port > 0) ":${base.port}" else ""
            return "${base.scheme}://${base.host}$portPart$value"
        }
        val parsed = Uri.parse(value)
        val host = parsed.host
        if (host == "localhost" || host == "127.0.0.1") {
            val hostPart = if (parsed.port > 0) "${base.host}:${parsed.port}" else (base.host ?: host)
            return parsed.buildUpon()
                .scheme(base.scheme ?: parsed.scheme)
                .encodedAuthority(hostPart)
                .build()
                .toString()
        }
        return value
    }

    private fun parseCalls(arr: JSONArray?): List<ParentCall> {
        if (arr == null) return emptyList()
        val out = mutableListOf<ParentCall>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                ParentCall(
                    id = o.optString("id"),
                    studentId = o.optString("student_id"),
                    classId = o.optString("class_id"),
                    status = o.optString("status"),
                    studentName = o.optString("student_name"),
                    className = o.optString("class_name"),
                    photoUrl = mediaUrl(o.optString("photo_url")),
                    genderCode = o.optString("gender_code"),
                )
            )
        }
        return out
    }

    private fun applyAuth(builder: Request.Builder, token: String?, headers: Map<String, String>): Request.Builder {
        // The Authorization header is added only for a non-blank token. header() replaces any
        // earlier value, and Accept is set last, so a caller-supplied Accept is overwritten.
        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        headers.forEach { (k, v) -> builder.header(k, v) }
        builder.header("Accept", "application/json")
        return builder
    }

    private fun get(path: String, token: String? = null, headers: Map<String, String> = emptyMap()): JSONObject {
        val req = applyAuth(
            Request.Builder().url("$root$path").get(),
            token,
            headers,
        ).build()
        return execute(req)
    }

    private fun post(
        path: String,
        body: JSONObject,
        token: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject {
        val req = applyAuth(
            Request.Builder().url("$root$path").post(body.toString().toRequestBody(jsonMedia)),
            token,
            headers,
        ).build()
        return execute(req)
    }

    private fun put(
        path: String,
        body: JSONObject,
        token: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject {
        val req = applyAuth(
            Request.Builder().url("$root$path").put(body.toString().toRequestBody(jsonMedia)),
            token,
            headers,
        ).build()
        return execute(req)
    }

    private fun delete(path: String, token: String? = null, headers: Map<String, String> = emptyMap()): JSONObject {
        val req = applyAuth(Request.Builder().url("$root$path").delete(), token, headers).build()
        return execute(req)
    }

    private fun execute(request: Request): JSONObject {
        client.newCall(request).execute().use { response ->
            ServerClock.sync(response.headers.getDate("Date"))
            val text = response.body?.string().orEmpty()
            // A blank body parses as {}, so a bodiless success returns an empty object.
            // Unparseable text is replaced by an invalid_json object holding its first 200
            // characters. That object is returned as-is on a success status.
            val obj = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrElse {
                JSONObject().put("error", "invalid_json").put("detail", text.take(200))
            }
            if (!response.isSuccessful) {
                // The server's error and detail fields take precedence. For example, a 404 with an
                // empty body throws code "http_404" with detail "http_404".
                val code = obj.optString("error").ifBlank { "http_${response.code}" }
                val detail = obj.optString("detail").ifBlank { code }
                throw CallApiException(code, detail)
            }
            return obj
        }
    }

    fun boardRelease(localCode: Int): BoardRelease? {
        val obj = get("/api/minikadimlar/board/release?version_code=$localCode")
        // The method returns null unless the server flags an update, the offered version code is
        // strictly higher than the local one, and apk_url is non-blank. For example, local 12 and
        // server 12 give null.
        if (!obj.optBoolean("update")) return null
        val code = obj.optInt("version_code")
        val url = obj.optString("apk_url")
        if (code <= localCode || url.isBlank()) return null
        return BoardRelease(
            versionCode = code,
            versionName = obj.optString("version_name"),
            apkUrl = url,
            notes = obj.optString("notes"),
        )
    }
}
