/*
 * Stand-in for the HLS streams that the ReCloud and VixSrc hosts serve, not part of the app. For a
 * playable key (stubs/sites/titles.json), every answer is computed per request under the folder
 * [base] the host gives it:
 *   the master playlist (at the host's own address)  one variant: <base>/index.m3u8
 *   <base>/index.m3u8                                the media playlist: SEGMENTS segments of 1 s
 *   <base>/init.mp4                                  fragmented MP4 init: ftyp, moov with one sound
 *                                                    track, 16-bit mono PCM in a version-0 'sowt' entry
 *   <base>/<n>.m4s                                   media segment n: moof (mfhd, traf: tfhd, tfdt,
 *                                                    trun) and mdat, a tone whose pitch comes from the key
 * Written from the ISO base media file format (ISO/IEC 14496-12) and the HLS playlist format.
 */
package stubs

import kotlin.math.PI
import kotlin.math.sin

object HlsStub {
    private const val RATE = 8000
    private const val SEGMENTS = 2
    /** PCM frames in one sample of a fragment (0.1 s). */
    private const val FRAMES = 800

    /** Answers [file] (null: the master playlist) of [key]'s stream under [base]. */
    fun serve(request: StubRequest, base: String, key: String, file: String?) = with(request) {
        val segment = file?.removeSuffix(".m4s")?.toIntOrNull()
        when {
            file == null -> reply(200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=${RATE * 16}\n$base/index.m3u8\n", MPEGURL)
            file == "index.m3u8" -> reply(200, "#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:1\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
                "#EXT-X-MAP:URI=\"$base/init.mp4\"\n" + (0 until SEGMENTS).joinToString("") { "#EXTINF:1.0,\n$base/$it.m4s\n" } +
                "#EXT-X-ENDLIST\n", MPEGURL)
            file == "init.mp4" -> send(200, init(), "video/mp4")
            segment != null && segment in 0 until SEGMENTS -> send(200, segment(key, segment), "video/iso.segment")
            else -> notFound()
        }
    }

    private const val MPEGURL = "application/vnd.apple.mpegurl"

    private fun int(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    private fun short(v: Int) = byteArrayOf((v ushr 8).toByte(), v.toByte())
    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { all, part -> all + part }
        return int(8 + body.size) + type.toByteArray() + body
    }
    private fun full(type: String, version: Int, flags: Int, vararg parts: ByteArray) = box(type, int(version shl 24 or flags), *parts)

    private val matrix = intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).fold(ByteArray(0)) { all, v -> all + int(v) }

    private fun init(): ByteArray {
        val mvhd = full("mvhd", 0, 0, int(0), int(0), int(RATE), int(0), int(0x10000), short(0x100), ByteArray(10), matrix, ByteArray(24), int(2))
        val tkhd = full("tkhd", 0, 3, int(0), int(0), int(1), int(0), int(0), ByteArray(8), int(0), short(0x100), short(0), matrix, int(0), int(0))
        val mdhd = full("mdhd", 0, 0, int(0), int(0), int(RATE), int(0), short(0x55c4), short(0))
        val hdlr = full("hdlr", 0, 0, int(0), "soun".toByteArray(), ByteArray(12), "tone\u0000".toByteArray())
        // SampleEntry (reserved, data_reference_index), then the version-0 sound description:
        // version, revision, vendor; channels, bits per sample, compression id, packet size, rate as 16.16.
        val sowt = box("sowt", ByteArray(6), short(1), ByteArray(8), short(1), short(16), short(0), short(0), int(RATE shl 16))
        val stbl = box("stbl", full("stsd", 0, 0, int(1), sowt), full("stts", 0, 0, int(0)), full("stsc", 0, 0, int(0)),
            full("stsz", 0, 0, int(0), int(0)), full("stco", 0, 0, int(0)))
        val minf = box("minf", full("smhd", 0, 0, int(0)), box("dinf", full("dref", 0, 0, int(1), full("url ", 0, 1))), stbl)
        val trex = full("trex", 0, 0, int(1), int(1), int(FRAMES), int(FRAMES * 2), int(0))
        return box("ftyp", "iso6".toByteArray(), int(0), "iso6mp41".toByteArray()) +
            box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)), box("mvex", trex))
    }

    private fun segment(key: String, n: Int): ByteArray {
        val hz = 220 + Math.floorMod(key.hashCode(), 441)
        val pcm = ByteArray(RATE * 2)
        for (i in 0 until RATE) {
            val v = (8000 * sin(2 * PI * hz * (n * RATE + i) / RATE)).toInt()
            pcm[2 * i] = v.toByte()
            pcm[2 * i + 1] = (v shr 8).toByte()
        }
        // tfhd: default-base-is-moof; trun: data offset only, the samples take trex's defaults.
        fun moof(offset: Int) = box("moof", full("mfhd", 0, 0, int(n + 1)), box("traf", full("tfhd", 0, 0x20000, int(1)),
            full("tfdt", 1, 0, int(0), int(n * RATE)), full("trun", 0, 1, int(RATE / FRAMES), int(offset))))
        return moof(moof(0).size + 8) + box("mdat", pcm)
    }
}
