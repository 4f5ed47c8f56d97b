/*
 * Keeps the signed-in student's MonitorData in a singleton and fetches the daily study-time
 * settings from the study API. loadMonitorData reads the account's monitordata.nosync only once,
 * and the public checks call it first; clearMonitor resets that state so the next call reloads for
 * whichever account is then signed in. getStudyingDataInfo builds a Retrofit client on each call
 * and runs on an IO coroutine. It caches a successful answer and, when the goal is achieved, shows
 * the archived goal popup on the main thread. Its callbacks run on that IO coroutine, not on the
 * main thread.
 */
package brivotec

import android.content.Context
import app.network.result.Result
import app.network.result.ResultCallAdapterFactory
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import app.cloudsync.CloudSyncPrefs
import app.education2.EduClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.text.ClientFactory
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.drawing.model.StoragePaths
import java.io.File
import java.io.FileReader
import java.util.Calendar

//Study monitoring; manages permissions, authorization, open/close switch, etc.
object StudyMonitoringManager {
    /** System property naming the study-time service's base URL (read through EduClient.baseUrl). */
    const val STUDY_API_URL_PROPERTY = "edu.study.url"

    /**
     * Replaced on load and on logout, so callers should read it through this property or tracker
     * each time rather than keep a reference.
     */
    var monitorData = MonitorData()
    /**
     * Last successful answer, paired with the session token it was fetched for; null until the
     * first success and again after logout.
     */
    private var cachedEntry: Pair<String, StudyTimeSettingData?>? = null
    private val permissionChecker = StudyPermission()
    /**
     * Set only once a session token is found, so loadMonitorData keeps trying the file until
     * someone is signed in; cleared by clearMonitor.
     */
    private var initialized = false

    /** Uploads the exported study-time files; shared by every send. */
    val dataUploader = StudyDataUploader()

    /**
     * Without this, the property getter would compile to getCachedData() and clash with the
     * function of that name on the JVM.
     */
    @get:JvmName("cachedDataValue")
    val cachedData: StudyTimeSettingData? get() = getCachedData()

    /** Study-time records of the signed-in account, kept in its monitordata.nosync. */
    val tracker: MonitorData get() = monitorData

    /** Monitoring runs only for school students whose monitor data is bound to an account. */
    fun isEnabled(context: Context): Boolean = EduClient.isSchoolStudent() && loadMonitorData(context)

    /** On resume the records are sent when their window or the day's goal is reached. */
    fun checkDayChange(context: Context) {
        // isEnabled also loads the monitor data on first use, so checkAndSend sees the current
        // account's records.
        if (!isEnabled(context)) return
        monitorData.checkAndSend(context)
    }

    /** Logout: saves the account's records, then forgets them and the cached goal answer. */
    fun clearMonitor(context: Context) {
        monitorData.save(true)
        monitorData = MonitorData()
        cachedEntry = null
        // Resetting the flag makes the next loadMonitorData reread the file for the account signed
        // in at that time.
        initialized = false
    }

    fun onAccountChanged(context: Context) {
        if (!EduClient.isSchoolStudent()) return
        // Reloads only while initialized is false, for example after clearMonitor; otherwise the
        // records already in memory are kept.
        loadMonitorData(context)
        "onChangedAccount"
    }

    fun observeOpenCloseStatus(context: Context, observer: ActivityCallbacks) {
        // The file is loaded before the student check, so a call for a non-student still reads it
        // once.
        if (!loadMonitorData(context)) return
        if (!EduClient.isSchoolStudent()) return
        monitorData.onStatusChanged(context)
        "onOpenCloseStatusChanged"
    }

    /**
     * Returns the cached answer whatever session token it was fetched under.
     */
    fun getCachedData(): StudyTimeSettingData? = cachedEntry?.second

    /**
     * ======================================================================
     * API
     * ======================================================================
     */
    fun getStudyingDataInfo(
        context: Context,
        isSilentLoading: Boolean,
        onSuccess: (StudyTimeSettingData?) -> Unit,
        onError: () -> Unit,
        onFail: () -> Unit,
    ) {
        // check auth session info, return if null
        val currentUserId = EduClient.loadAuthInfo(context)?.sessionToken

        // The session token doubles as the user key stored with the cached answer.
        if (currentUserId == null) {
            onFail()
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val accessToken = EduClient.getAuthToken(context)
            // A missing token becomes an ApiError with code 0. In a non-silent call that code
            // skips the 401 refresh and ends in onError through the unknown-error branch.
            val result = if (accessToken == null) {
                Result.ApiError(code = 0, errorMessage = "SMAPI : not authorized")
            } else {
                val deviceId = CloudSyncPrefs.getMachineId(context, false)
                val gson: Gson = GsonBuilder().apply { setLenient() }.create()
                val gsonConverter = GsonConverterFactory.create(gson)

                val interceptors = mutableListOf<Interceptor>()
                val logging = HttpLoggingInterceptor()
                // Level NONE makes the logging interceptor log nothing.
                logging.level = HttpLoggingInterceptor.Level.NONE
                interceptors.add(logging)
                interceptors.add(AuthHeaderInterceptor(accessToken, deviceId))
                val client = ClientFactory.createOkHttpClient(ArrayList(interceptors))

                // Retrofit consults converter factories in the order they were added, so
                // EmptyBodyConverterFactory sees each body before Gson.
                val api = Retrofit.Builder()
                    .baseUrl(EduClient.baseUrl(STUDY_API_URL_PROPERTY, "https://api.service.example/v2/"))
                    .client(client)
                    .addCallAdapterFactory(ResultCallAdapterFactory())
                    .addConverterFactory(EmptyBodyConverterFactory())
                    .addConverterFactory(gsonConverter)
                    .build()
                    .create(StudyApi::class.java)

                // rawOffset is in milliseconds and leaves out daylight saving, so a zone at UTC+9
                // sends offset "32400.0" and one at UTC-5 sends "-18000.0".
                val timezoneOffset =
                    Calendar.getInstance().timeZone.rawOffset / 1000.0
                api.fetchStudyData(mapOf("offset" to timezoneOffset.toString()))
            }

            when (result) {
                is Result.Success<*> -> {
                    val studyingData = result.body as StudyTimeSettingData?
                    cachedEntry = Pair(currentUserId, studyingData)
                    onSuccess(studyingData)

                    // The popup is skipped while monitoring is closed, and it also needs a
                    // continuousDays value in the cached daily goal.
                    if (studyingData?.isGoalAchieved() == true) {
                        if (!monitorData.isClosed()) {
                            getCachedData()
                                ?.let { it.goalDaily?.continuousDays }
                                ?.let { showStudyArchivedGoal(it, context) }
                        }
                    }
                }
                is Result.ApiError -> {
                    if (isSilentLoading) {
                        onError()
                    } else {
                        // A 401 refreshes the session and retries once with isSilentLoading true,
                        // so a second failure goes straight to onError instead of refreshing
                        // again.
                        if (result.code == 401) {
                            EduClient.refreshAuthSession(
                                context,
                                {
                                    // The retry runs in a new IO coroutine, outside the one that
                                    // received the 401.
                                    CoroutineScope(Dispatchers.IO).launch {
                                        // retry once without further session refresh
                                        getStudyingDataInfo(context, true, onSuccess, onError, onFail)
                                    }
                                },
                                { _, _ ->
                                    onError()
                                })
                        } else {
                            val message = when (result.code) {
                                in 400..499 -> {
                                    context.getString(R.string.sconn_api_request_failed, result.code)
                                }
                                in 500..599 -> {
                                    context.getString(R.string.sconn_api_server_error, result.code)
                                }
                                else -> {
                                    context.getString(R.string.sconn_network_error_unknown)
                                }
                            }
                            onError()
                        }
                    }
                }
                is Result.NetworkError -> {
                    onError()
                }
                else -> {
                    // Any other Result subtype is reported through onFail, the same way a missing
                    // session is.
                    onFail()
                }
            }
        }
    }

    /**
     * ======================================================================
     * MONITORING GOALS
     * ======================================================================
     */

    /**
     * load monitoring data to memory from file
     * return whether monitoring is open
     */
    private fun loadMonitorData(context: Context): Boolean {
        // Without a session token nothing is read and initialized stays false. The default
        // MonitorData's isOpen is returned, and the next call tries again.
        if (!initialized) {
            val manager = EduClient.loadAuthInfo(context)
            val sessionId = manager?.sessionToken
            if (sessionId != null) {
                var monitor = MonitorData()
                monitor.setAccountId(sessionId)

                // Any exception while building the path or creating the account folder yields
                // null, which is treated the same as a missing file.
                val filePath = try {
                    val folder = StoragePaths.accountPath(sessionId)
                    val targetDir = File(folder)
                    if (!targetDir.exists()) {
                        targetDir.mkdirs()
                    }
                    "$folder/monitordata.nosync"
                } catch (e: Exception) {
                    null
                }
                // With no file, the fresh MonitorData that carries the account id is kept.
                if (filePath == null || !androidx.activity.ActivityUtils.fileExists(filePath)) {
                    // do nothing
                } else {
                    val gson = Gson()
                    try {
                        // Gson builds a new object, so the account id set above is lost and is set
                        // again below.
                        monitor = FileReader(filePath).use { gson.fromJson(it, MonitorData::class.java) };
                    } catch (e: Exception) {
                        // An unreadable file falls back to the fresh MonitorData and still marks
                        // loading as done, so the file is not read again until clearMonitor.
                        monitorData = monitor
                        initialized = true
                        return monitorData.isOpen()
                    }
                    try {
                        monitor.setAccountId(sessionId)
                    } catch (e: Exception) {
                    }
                }
                monitorData = monitor
                initialized = true
            }

        }
        return monitorData.isOpen()
    }

    private fun showStudyArchivedGoal(goalId: Int, context: Context) {
        // Only a MainActivity context can show the popup; any other context skips it.
        val activity: MainActivity = context as? MainActivity ?: return

        // Moves to the main thread because the caller may be the IO coroutine of
        // getStudyingDataInfo, and the popup is shown on the activity.
        CoroutineScope(Dispatchers.Main).launch {
            // The nickname is left empty, and goalId carries the daily goal's continuousDays
            // count.
            showArchivedGoal(context, "", goalId, activity)
        }
    }

    /**
     * Each failed check returns quietly without callbacks: role, then permission, then loading the
     * monitor file, then closed status, and only then the cached answer or a network fetch.
     */
    fun showGoalIfNeeded(context: Context) {
        if (!EduClient.isSchoolStudent()) return
        // check permission
        if (!permissionChecker.hasPermission(context)) {
            return
        }
        // goals open / close?
        if (!loadMonitorData(context)) return
        if (monitorData.isClosed()) return
        // is there any goal to show?
        val data = getCachedData()
        // An achieved cached goal is shown at once. A missing or unachieved cache always triggers
        // a fresh non-silent fetch with empty callbacks.
        if (data?.isGoalAchieved() == true) {
            data.goalDaily?.continuousDays?.let { showStudyArchivedGoal(it, context) }
        } else {
            // The success branch of getStudyingDataInfo shows the popup for an archived goal
            // when monitoring is not closed.
            getStudyingDataInfo(context, false, { }, { }, { })
        }
    }
}
