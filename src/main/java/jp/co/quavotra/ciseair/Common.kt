/*
 * Logging helpers: withLink appends the calling class, method, file and line to a message by
 * searching the current thread's stack trace, and log_d and log_e write to Logcat under a tag made
 * of a marker plus the current local time, such as "◆12:34:56.789".
 */
package jp.co.quavotra.ciseair

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 呼び出し元のクラス、メソッド、ファイル、行番号をメッセージに付加する。
 * @return ログメッセージと呼び出し元クラス名、メソッド名、ファイル名、行番号
 */
fun String?.withLink(): String {
    try {
        // The anonymous object's enclosing class and method name this function, which is how its
        // own frame is located in the trace.
        val c = object {}.javaClass
        val stackTrace = Thread.currentThread().stackTrace
        // 自メソッドの位置を検索
        val index = stackTrace.indexOfFirst {
            it.className == requireNotNull(c.enclosingClass?.name) &&
                    it.methodName == requireNotNull(c.enclosingMethod?.name)
        }
        // 一つ上の階層（呼び出し元）のクラス、メソッドを取得。withLink(message) を経由した場合はその上
        val caller = stackTrace.drop(index + 1).first { it.className != c.enclosingClass?.name }
        return "$this [${caller.className}.${caller.methodName}] (${caller.fileName}:${caller.lineNumber})"
    } catch (e: Exception) {
        // On any lookup failure the bare message is returned, and a null message throws here.
        return this!!
    }
}

/**
 * message.withLink() の関数形式。JVM 上では拡張関数と同じ withLink(String) になるため別名にする。
 */
@JvmName("withLinkOf")
fun withLink(message: String?): String = message.withLink()

/**
 * Log.dメッセージ出力
 */
fun log_d(message: String) {
    Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), message)
}

/**
 * Log.eエラーメッセージ出力
 */
fun log_e(message: String) {
    Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), message)
}
