/*
 * Stand-in for the extension repository (AnimeTvRepoBootstrap.REPOSITORY_URL's host), not part of the app.
 * The answers are computed from stubs/repo/repository.json and the request, for any folder on the host:
 * `<folder>/repo.json` gives the repository (its name and the URL of its plugin list), `<folder>/plugins.json`
 * the plugin list (each plugin's file under `<folder>/builds/` and that file's SHA-256),
 * `<folder>/builds/<internalName>.zip` the plugin file: a zip holding manifest.json, which names the plugin's
 * version and provider class (there is no dex in it). Other paths: 404. With [silent] (set by tests) it answers
 * nothing, as a repository that cannot be reached.
 * Akwam's manifest names [AkwamPlugin] and Anime4up's [AnimePlugin], the stand-ins for those plugins' provider
 * code: with no dex in the file, the plugin's class loader finds them through its parent (the test class path),
 * so the load into APIHolder runs as it would on Android. The other manifests name classes that exist nowhere,
 * so theirs stop at the manifest.
 */
package stubs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object RepoStub {
    private val json = ObjectMapper()
    private val repository = json.readTree(File(StubServer.dir, "repo/repository.json"))
    private val plugins = repository.path("plugins").toList()

    @Volatile
    var silent = false

    fun handle(exchange: HttpExchange) {
        if (silent) return
        val path = exchange.requestURI.path
        val folder = "https://" + exchange.requestHeaders.getFirst("Host").substringBefore(':') + path.substringBeforeLast('/')
        val file = path.substringAfterLast('/')
        val body = when {
            file == "repo.json" -> json.writeValueAsBytes(
                mapOf("name" to repository.path("name").asText(), "pluginLists" to listOf("$folder/plugins.json"))
            )
            file == "plugins.json" -> json.writeValueAsBytes(plugins.map { p ->
                val name = p.path("internalName").asText()
                mapOf(
                    "internalName" to name,
                    "version" to p.path("version").asInt(),
                    "status" to p.path("status").asInt(),
                    "url" to "$folder/builds/${name.replace(" ", "%20")}.zip",
                    "fileHash" to sha256(pluginFile(p)),
                )
            })
            folder.endsWith("/builds") -> plugins.firstOrNull { it.path("internalName").asText() + ".zip" == file }?.let(::pluginFile)
            else -> null
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.responseHeaders.add("Content-Type", if (file.endsWith(".zip")) "application/zip" else "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** The plugin's zip: manifest.json only, with fixed entry times so the same plugin always gives the same bytes. */
    private fun pluginFile(p: JsonNode): ByteArray {
        val manifest = json.writeValueAsBytes(mapOf(
            "name" to p.path("internalName").asText(),
            "version" to p.path("version").asInt(),
            "providerClassName" to p.path("providerClassName").asText(),
        ))
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json").apply { time = 0 })
            zip.write(manifest)
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
