package app.crashlytics

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import app.crashlytics.report.CrashReport.Session.Event.Application.ProcessInfo

/**
 * Provides methods to retrieve information about running processes on the device. This class
 * interacts with the [ActivityManager] service to gather details about the current and other
 * running processes.
 */
public object ProcessInfoProvider {

    /**
     * isDefaultProcess is always false here, whatever the process name is.
     */
    public fun buildProcessInfo(
        processName: String,
        pid: Int,
        importance: Int,
    ): ProcessInfo = createProcessInfo(
        processName = processName,
        pid = pid,
        importance = importance,
    )

    /**
     * Creates a [ProcessInfo] object with the provided details.
     *
     * @param processName The name of the process.
     * @param pid The PID of the process.
     * @param importance The importance level of the process.
     * @param isDefaultProcess Whether this is the default process for the app.
     * @return A [ProcessInfo] object containing the provided details.
     */
    public fun createProcessInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isDefaultProcess: Boolean = false,
    ): ProcessInfo = ProcessInfo.builder()
        .setProcessName(processName)
        .setPid(pid)
        .setImportance(importance)
        .setIsDefaultProcess(isDefaultProcess)
        .build()

    /**
     * Retrieves a list of currently running processes for a given application context.
     *
     * @param context The context of the application, used to get system services and application
     * info.
     * @return A list of [ProcessInfo] objects representing the running processes.
     */
    public fun getRunningProcesses(context: Context): List<ProcessInfo> {
        val appInfo = context.applicationInfo
        // This is the app's default process name. A process counts as default only when its name
        // equals this value.
        val defaultProcessName = appInfo.processName
        val uid = appInfo.uid
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // A missing ActivityManager or a null process list gives an empty result instead of
        // failing.
        return (activityManager?.runningAppProcesses ?: listOf())
            .filterNotNull()
            .filter { it.uid == uid }
            .map { process ->
                ProcessInfo.builder()
                    .setProcessName(process.processName)
                    .setPid(process.pid)
                    .setImportance(process.importance)
                    .setIsDefaultProcess(process.processName == defaultProcessName)
                    .build()
            }
    }

    /**
     * Gets information about the current process based on its process ID.
     *
     * @param context The context of the application.
     * @return A ProcessInfo object representing the current process. Defaults to a basic default
     * process info if the current process cannot be found.
     */
    public fun getCurrentProcess(context: Context): ProcessInfo {
        val currentPid = Process.myPid()
        // Falls back when the current pid is not listed. The fallback has importance 0 and
        // isDefaultProcess false, even for the default process.
        return getRunningProcesses(context).firstOrNull { it.pid == currentPid }
            ?: createProcessInfo(
                processName = getCurrentProcessName(),
                pid = currentPid,
            )
    }

    /**
     * Gets the name of the current process.
     *
     * @return A String containing the name of the current process, or an empty string if it cannot
     * be determined.
     */
    public fun getCurrentProcessName(): String = when {
        // Process.myProcessName exists only from API 33.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
            Process.myProcessName()
        }

        // Application.getProcessName exists only from API 28. Below that the name is empty, and so
        // is the fallback ProcessInfo name.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
            Application.getProcessName()
                ?: ""
        }

        else -> {
            ""
        }
    }
}
