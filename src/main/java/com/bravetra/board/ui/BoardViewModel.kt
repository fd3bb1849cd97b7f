/*
 * Holds the state of a classroom board screen and moves it through school-code login, class
 * unlock, the watched scope, the waiting parent calls, dispatching a call, logout and update
 * checks. Each action runs in viewModelScope, does its network work on Dispatchers.IO and writes
 * results to private MutableStateFlows that are exposed read-only. The persisted session comes
 * from BoardSessionStore, and most board actions read store.current() first and return quietly
 * when the board is not unlocked. Login fills pendingSchool and classes, and unlockClass needs
 * that pending school before it saves the session and clears it. API errors that carry a code go
 * through humanError, and other exceptions go through friendly.
 */
package com.bravetra.board.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bravetra.board.BoardApp
import com.bravetra.board.BuildConfig
import com.bravetra.board.data.BoardClass
import com.bravetra.board.data.BoardRelease
import com.bravetra.board.data.BoardReleaseSignal
import com.bravetra.board.data.BoardSession
import com.bravetra.board.data.BoardSessionStore
import com.bravetra.board.data.BoardWatch
import com.bravetra.board.data.CallApiClient
import com.bravetra.board.data.CallApiException
import com.bravetra.board.data.DayHoursCache
import com.bravetra.board.data.ParentCall
import com.bravetra.board.fcm.GmsHelper
import com.bravetra.board.poll.CallAlertController
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * Built through the companion factory. api, _update and releaseFetchedFor are internal, so helpers
 * that are handed this instance can reach them.
 */
class BoardViewModel(
    private val store: BoardSessionStore,
    internal val api: CallApiClient
) : ViewModel() {

    /**
     * Eagerly started, so the flow holds a default BoardSession() until the store first emits.
     * ready is the flag that tells that placeholder apart from real data.
     */
    val session: StateFlow<BoardSession> =
        store.sessionFlow.stateIn(viewModelScope, SharingStarted.Eagerly, BoardSession())

    private val _busy  = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _pendingSchool = MutableStateFlow<PendingSchool?>(null)
    val pendingSchool: StateFlow<PendingSchool?> = _pendingSchool.asStateFlow()

    private val _classes = MutableStateFlow<List<BoardClass>>(emptyList())
    val classes: StateFlow<List<BoardClass>> = _classes.asStateFlow()

    private val _calls = MutableStateFlow<List<ParentCall>>(emptyList())
    val calls: StateFlow<List<ParentCall>> = _calls.asStateFlow()

    // Tahtanın izlediği kapsam; setWatch ile sunucuda değiştirilir.
    private val _watch = MutableStateFlow<BoardWatch?>(null)
    val watch: StateFlow<BoardWatch?> = _watch.asStateFlow()

    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    /**
     * Internal, unlike the other state flows, so it can be written from outside this class as well
     * as by checkUpdate and showUpdate.
     */
    internal val _update = MutableStateFlow<BoardRelease?>(null)
    val update: StateFlow<BoardRelease?> = _update.asStateFlow()

    // Otomatik güncelleme denetimi yalnız bir kez yapılır.
    private val updateChecked = AtomicBoolean(false)

    internal var releaseFetchedFor: Int = 0

    init {
        viewModelScope.launch {
            // Suspends until the store's first emission, so ready turns true only once a real
            // session has been read.
            store.sessionFlow.first()
            _ready.value = true
        }
        viewModelScope.launch {
            // This collection lasts as long as viewModelScope, so release signals keep arriving
            // until the view model is cleared.
            BoardReleaseSignal.latest.collect(ReleaseCollector(this@BoardViewModel))
        }
    }

    /**
     * Otomatik güncelleme denetimi — en fazla bir kez çalışır.
     * Yeni sürüm varsa [update] dolar.
     */
    fun checkUpdate(localCode: Int) {
        // The flag flips before the fetch starts. A second call returns at once, even while the
        // first is still running. A null result leaves update unchanged, and no later call retries
        // it.
        if (!updateChecked.compareAndSet(false, true)) return
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) {
                CheckUpdateFetch(this@BoardViewModel, localCode).run()
            } ?: return@launch
            _update.value = r
        }
    }

    /** Elle güncelleme denetimi; sonuç [onResult] ile döner. */
    fun checkUpdateNow(onResult: (Result<BoardRelease?>) -> Unit) {
        viewModelScope.launch {
            // Unlike checkUpdate there is no once-only guard, so every tap starts its own check.
            CheckUpdateNow(onResult, this@BoardViewModel).run()
        }
    }

    /** Verilen sürümü arayüzde gösterir. */
    fun showUpdate(release: BoardRelease) {
        _update.value = release
    }

    fun clearError() {
        _error.value = null
    }

    fun loginWithCodeAndPin(schoolCode: String, pin: String) {
        // Normalises the typed code, so "  ABC " becomes "abc". The same value is also the
        // fallback code below.
        val displayCode = schoolCode.trim().lowercase()
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            try {
                val (school, classes) = withContext(Dispatchers.IO) {
                    // Calls the top-level helper of the same name, not this method, and
                    // destructures its result into the school and its class list.
                    loginWithCodeAndPin(this@BoardViewModel, displayCode, pin)
                }
                // The trimmed PIN is kept here because unlockClass sends it again. When the server
                // returns a blank school code, the code the user typed is used instead.
                _pendingSchool.value = PendingSchool(
                    school.id,
                    school.code.ifBlank { displayCode },
                    school.name,
                    pin.trim()
                )
                _classes.value = classes
            } catch (e: CallApiException) {
                _error.value = humanError(e.code)
            } catch (e: Exception) {
                _error.value = friendly(e)
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Only drops the school selection. The saved session and the busy flag are left untouched.
     */
    fun leaveSchool() {
        _pendingSchool.value = null
        _classes.value = emptyList()
        _error.value   = null
    }

    fun refreshClasses() {
        // With no pending school there is nothing to reload, so no coroutine is started.
        val school = _pendingSchool.value ?: return
        viewModelScope.launch {
            _busy.value = true
            try {
                // On failure the previous class list stays in place and only error changes.
                _classes.value = withContext(Dispatchers.IO) {
                    pendingClasses(this@BoardViewModel, school)
                }
            } catch (e: CallApiException) {
                _error.value = humanError(e.code)
            } catch (e: Exception) {
                _error.value = friendly(e)
            } finally {
                _busy.value = false
            }
        }
    }

    fun unlockClass(clazz: BoardClass) {
        val school = _pendingSchool.value ?: return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            try {
                val deviceKey = store.deviceKey()
                // The push token is resolved before unlocking so the server receives it; whether it
                // is the board-poll fallback is stored beside it in the session.
                val (token, usePoll) = GmsHelper.resolvePushToken(deviceKey)
                val (device, accessToken) = withContext(Dispatchers.IO) {
                    api.unlock(
                        schoolCode = school.code,
                        pin        = school.pin,
                        classId    = clazz.id,
                        fcmToken   = token
                    )
                }
                // Persists the unlocked session. When the device carries a blank schoolId, the
                // pending school's id is used instead.
                store.saveUnlock(
                    accessToken    = accessToken,
                    deviceId       = device.id,
                    schoolId       = device.schoolId.ifBlank { school.id },
                    schoolCode     = school.code,
                    schoolName     = school.name,
                    classId        = clazz.id,
                    className      = clazz.name,
                    fcmToken       = token,
                    usePoll        = usePoll
                )
                // Cleared only after the save succeeds, so a failed unlock leaves the user on the
                // class list to try again.
                _pendingSchool.value = null
            } catch (e: CallApiException) {
                _error.value = humanError(e.code)
            } catch (e: Exception) {
                _error.value = friendly(e)
            } finally {
                _busy.value = false
            }
        }
    }

    fun refreshWatch() {
        viewModelScope.launch {
            val s = store.current()
            if (!s.isUnlocked) return@launch
            try {
                _watch.value = withContext(Dispatchers.IO) { boardWatchFor(this@BoardViewModel, s) }
            } catch (e: CallApiException) {
                // These two codes mean the board session is gone, so the device logs out locally.
                // Any other failure is swallowed and watch keeps its last value.
                if (e.code.equals("BOARD_NOT_FOUND", true) || e.code.equals("UNAUTHORIZED", true)) {
                    forceLocalLogout()
                }
            } catch (_: Exception) { }
        }
    }

    fun setWatch(scopeKind: String, scopeId: String) {
        viewModelScope.launch {
            val s = store.current()
            if (!s.isUnlocked) return@launch
            _busy.value = true
            _error.value = null
            try {
                withContext(Dispatchers.IO) {
                    setWatch(this@BoardViewModel, s, scopeKind, scopeId)
                }
                // Both refreshes launch their own coroutines, so busy goes false before they
                // finish.
                refreshWatch()
                refreshCalls()
            } catch (e: CallApiException) {
                _error.value = humanError(e.code)
            } catch (e: Exception) {
                _error.value = friendly(e)
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Takes the list as given, with no status filter, and closes any showing alert when it is
     * empty.
     */
    fun applyCalls(list: List<ParentCall>) {
        _calls.value = list
        if (list.isEmpty()) CallAlertController.dismiss(BoardApp.instance)
    }

    /**
     * Shrinks the rung set to the ids still on the board. For example, alertedIds {1,2,3} and list
     * ids [2,4] leave {2}; refreshCalls then adds 2 and 4.
     */
    private fun forgetAlerted(list: List<ParentCall>) {
        val ids = list.map { it.id }.toSet()
        CallAlertController.alertedIds.retainAll(ids)
    }

    fun refreshCalls() {
        viewModelScope.launch {
            val s = store.current()
            if (!s.isUnlocked) return@launch
            try {
                // Tahtada yalnız bekleyen durumlar kalır: CAGRILDI, waiting, desk, red.
                val all = withContext(Dispatchers.IO) { activeCalls(this@BoardViewModel, s) }
                // Statuses are compared case-insensitively, so "Waiting" and "WAITING" both stay.
                val list = all.filter { it.status.equals("CAGRILDI", true) ||
                    it.status.equals("waiting", true) || it.status.equals("desk", true) || it.status.equals("red", true) }
                _calls.value = list
                // Poll kapalıyken henüz çalınmamış ilk çağrı için zil burada çalınır;
                // listedeki tüm kimlikler çalınmış olarak işaretlenir.
                if (!s.usePoll) {
                    // fresh is picked before the ids are marked, so only the first unrung call
                    // rings. For example, with alertedIds {5} and list ids [5,7,8], 7 rings once
                    // and the set becomes {5,7,8}, so 8 never rings on its own.
                    val fresh = list.firstOrNull { it.id !in CallAlertController.alertedIds }
                    forgetAlerted(list)
                    CallAlertController.alertedIds.addAll(list.map { it.id })
                    fresh?.let { CallAlertController.alert(BoardApp.instance, it.studentName) }
                }
                if (list.isEmpty()) CallAlertController.dismiss(BoardApp.instance)
            } catch (e: CallApiException) {
                // Session loss triggers a local logout, while other API codes are shown to the
                // user.
                if (e.code.equals("BOARD_NOT_FOUND", true) || e.code.equals("UNAUTHORIZED", true)) {
                    forceLocalLogout()
                } else {
                    _error.value = humanError(e.code)
                }
            } catch (e: Exception) {
                _error.value = friendly(e)
            }
        }
    }

    /**
     * Clears everything without contacting the server and leaves the same message that humanError
     * gives for BOARD_NOT_FOUND.
     */
    fun forceLocalLogout() {
        viewModelScope.launch {
            store.clear()
            DayHoursCache.clear()
            _calls.value = emptyList()
            _classes.value = emptyList()
            _watch.value = null
            _pendingSchool.value = null
            _error.value = "Tahta Oturumu Düşürüldü"
        }
    }

    fun dispatch(call: ParentCall) {
        viewModelScope.launch {
            val s = store.current()
            if (!s.isUnlocked) return@launch
            _busy.value = true
            // The ringing alert is closed before the request, whether or not dispatch then
            // succeeds.
            CallAlertController.dismiss(BoardApp.instance)
            try {
                withContext(Dispatchers.IO) { DispatchCall(this@BoardViewModel, s, call).run() }
                // Removes the call from the board at once, then refreshCalls fetches the server's
                // view to replace it.
                _calls.value = _calls.value.filter { it.id != call.id }
                if (_calls.value.isEmpty()) CallAlertController.dismiss(BoardApp.instance)
                refreshCalls()
            } catch (e: CallApiException) {
                _error.value = humanError(e.code)
            } catch (e: Exception) {
                _error.value = friendly(e)
            } finally {
                _busy.value = false
            }
        }
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            _busy.value = true
            try {
                val s = store.current()
                // Tells the server only when both a token and a device id exist. runCatching
                // discards any failure there, so the local logout below always proceeds.
                if (s.accessToken.isNotBlank() && s.deviceId.isNotBlank()) {
                    withContext(Dispatchers.IO) {
                        runCatching { logoutResult(this@BoardViewModel, s) }
                    }
                }
                store.clear()
                // Waits until the session flow emits a locked session, so onDone runs only after
                // observers of session can no longer see the old unlocked state.
                store.sessionFlow.first { !it.isUnlocked }
                DayHoursCache.clear()
                _calls.value = emptyList()
                _classes.value = emptyList()
                _watch.value = null
                _pendingSchool.value = null
                onDone()
            } finally {
                _busy.value = false
            }
        }
    }

    fun markNotificationsGranted(granted: Boolean) {
        // Fire-and-forget: the caller gets no signal when the value has been stored.
        viewModelScope.launch { store.setNotificationsGranted(granted) }
    }

    fun diagnose(done: (List<String>) -> Unit) {
        viewModelScope.launch {
            val s = store.current()
            val play = GmsHelper.isPlayServicesAvailable()
            val fcmOk = withContext(Dispatchers.IO) {
                // Task.getResult throws while the token task is still pending or has failed.
                // runCatching turns that into false, so "Var" appears only when a token is already
                // available.
                runCatching { FirebaseMessaging.getInstance().token.result != null }.getOrDefault(false)
            }
            val apiOk = withContext(Dispatchers.IO) {
                DiagnoseApiCheck(this@BoardViewModel).run()
            }
            // Blank values show as "—". The school line uses the name, then the code, then "—".
            done(listOf(
                "Okul: ${s.schoolName.ifBlank { s.schoolCode }.ifBlank { "—" }}",
                "Sınıf: ${s.className.ifBlank { "—" }}",
                "Sürüm: v ${BuildConfig.VERSION_NAME}",
                "Gms: ${if (play) GmsHelper.gmsVersion() else "Yok"}",
                "Fcm: ${if (fcmOk) "Var" else "Yok"}",
                "Poll: ${if (s.usePoll) "Açık, 10 Sn" else "Kapalı"}",
                "Api: ${if (apiOk) "Bağlı" else "Yok"}"
            ))
        }
    }

    /**
     * A message such as "Read timed out" maps to "Sunucuya Ulaşılamadı". Any other non-blank
     * message is shown as it is, and a null or blank one becomes "Bağlantı Hatası".
     */
    private fun friendly(e: Exception): String {
        val m = (e.message ?: "").lowercase()
        return when {
            m.contains("timeout") || m.contains("timed out") || m.contains("failed to connect") ->
                "Sunucuya Ulaşılamadı"
            else -> e.message?.takeIf { it.isNotBlank() && !it.contains("timeout", true) }
                ?: "Bağlantı Hatası"
        }
    }

    /**
     * Matching is case-insensitive because the code is upper-cased first. An unknown code is
     * returned verbatim unless it contains TIMEOUT, so "read_timeout" becomes "Sunucuya
     * Ulaşılamadı".
     */
    private fun humanError(code: String): String = when (code.uppercase()) {
        "SCREEN_CLOSED"              -> "Minik Adımlar Kapalı"
        "UNAUTHORIZED", "INVALID_TOKEN" -> "Oturum Geçersiz — Yeniden Giriş"
        "CLASS_NOT_FOUND"            -> "Sınıf Bulunamadı"
        "NOT_LICENSED"               -> "Minik Adımlar Kapalı"
        "CLASS_BUSY"                 -> "Sınıf Dolu — Başka Seçin"
        "BOARD_LOCKED"               -> "Çok Fazla Hatalı Deneme — 15 Dk Kilit"
        "SCHOOL_NOT_FOUND"           -> "Okul Kodu Bulunamadı"
        "INVALID_PIN", "BOARD_PIN_INVALID" -> "Pin Hatalı"
        "BOARD_NOT_FOUND"            -> "Tahta Oturumu Düşürüldü"
        "BOARD_PIN_NOT_SET"          -> "Okul Tahta Pin Ayarlanmamış"
        "OPERATOR_DB_UNAVAILABLE"    -> "Okul Kodu Servisi Yok (Operator Db)"
        else                         -> if (code.contains("TIMEOUT", true)) "Sunucuya Ulaşılamadı" else code
    }

    companion object {
        /**
         * The factory returns a BoardViewModel whatever modelClass is requested, by way of the
         * unchecked cast.
         */
        fun factory(store: BoardSessionStore, api: CallApiClient): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    BoardViewModel(store, api) as T
            }
    }
}
