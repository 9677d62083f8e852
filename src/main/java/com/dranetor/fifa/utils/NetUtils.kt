/*
 * Times a TCP connect for each line, each as its own Single on the io scheduler, and reports the
 * result by list position on the main thread. All the subscriptions share one CompositeDisposable,
 * so clearPing cancels them together.
 */
package com.dranetor.fifa.utils

import com.dranetor.fifa.DelayProfile
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.net.InetSocketAddress
import java.net.Socket

object NetUtils {
    /**
     * A slower connect throws SocketTimeoutException, which reaches fail.
     */
    private const val TIMEOUT_MS = 3000

    abstract class OnPingListener {
        abstract fun success(position: Int, ms: Long)

        abstract fun fail(position: Int, e: Throwable)
    }

    private val pings = CompositeDisposable()

    /**
     * Measures each line's delay as a TCP connect to its host and port, off the main thread, and reports
     * each result on the main thread.
     */
    fun ping(lines: List<DelayProfile>, listener: OnPingListener) {
        lines.forEachIndexed { position, line ->
            val profile = line.profile
            pings.add(Single.fromCallable {
                // Example: 2,300,000 ns elapsed gives (2,300,000 + 999,999) / 1,000,000 = 3 ms.
                val start = System.nanoTime()
                // A line with no profile throws here and is reported through fail, like an
                // unreachable host.
                Socket().use { it.connect(InetSocketAddress(profile!!.host, profile.remotePort), TIMEOUT_MS) }
                // Rounded up, so that a reachable line never reads as 0, "not measured".
                (System.nanoTime() - start + 999_999) / 1_000_000
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ listener.success(position, it) }, { listener.fail(position, it) }))
        }
    }

    /**
     * Drops the pings under way, so that no late result lands on a newer list.
     */
    fun clearPing() {
        // Uses clear rather than dispose, so the same container accepts the next round of pings.
        pings.clear()
    }
}
