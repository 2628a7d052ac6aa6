package progress

/** Told the bytes downloaded so far and the declared total. */
fun interface DownloadProgressListener {
    fun update(downloaded: Long, total: Long)
}
