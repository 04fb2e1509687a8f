/*
 * Checks a signed entitlement token and turns it into a record of who it covers, its status and
 * its time limits. verify splits the token at its single dot and checks the ECDSA signature over
 * the payload text before decoding it. Only then does it read the version 2 JSON fields. Any
 * failure returns null instead of throwing, including a bad key, a missing field or an unknown
 * status.
 */
package com.elvarex.cloudstream3.wolf.platform

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * A signed entitlement token: `base64url(payloadJson) + "." + base64url(signature)`,
 * where the signature is SHA256withECDSA over the ASCII bytes of the encoded
 * payload segment, checked against an SPKI public key.
 */
internal data class WolfEntitlement(
    val userId: String?,
    val deviceId: String?,
    val installId: String,
    val status: WolfStatus,
    val expiresAt: Long?,
    val issuedAt: Long,
    val refreshAfter: Long,
    val graceUntil: Long,
) {
    companion object {
        /** Returns the entitlement if the token is well-formed, correctly signed and version 2; otherwise null. */
        fun verify(token: String, publicKeySpki: String): WolfEntitlement? {
            return try {
                val dot = token.indexOf('.')
                // Exactly one dot is required, and not at the start: "a.b" passes, while ".b" (dot
                // at 0), "ab" (-1) and "a.b.c" (first and last differ) are rejected.
                if (dot <= 0 || dot != token.lastIndexOf('.')) return null
                val payloadPart = token.substring(0, dot)
                val sigPart = token.substring(dot + 1)
                val signature = WolfCodec.b64urlDecode(sigPart)
                // The key uses standard base64, unlike the URL-safe token segments.
                val keyBytes = Base64.decode(publicKeySpki, Base64.DEFAULT)
                val publicKey = KeyFactory.getInstance("EC")
                    .generatePublic(X509EncodedKeySpec(keyBytes))
                val verifier = Signature.getInstance("SHA256withECDSA")
                verifier.initVerify(publicKey)
                // The signature covers the encoded payload text, not the decoded JSON, so the
                // check runs before decoding.
                verifier.update(payloadPart.toByteArray(Charsets.US_ASCII))
                if (!verifier.verify(signature)) return null
                val payload = JSONObject(
                    String(WolfCodec.b64urlDecode(payloadPart), Charsets.UTF_8),
                )
                // optInt gives 0 when "v" is absent, so a token without a version is rejected.
                if (payload.optInt("v") != 2) return null
                // A missing or null uid, did or exp becomes null, and an empty uid or did does
                // too.
                WolfEntitlement(
                    userId = if (payload.isNull("uid")) null else payload.optString("uid").ifEmpty { null },
                    deviceId = if (payload.isNull("did")) null else payload.optString("did").ifEmpty { null },
                    installId = payload.getString("iid"),
                    status = WolfStatus.valueOf(payload.getString("st")),
                    expiresAt = if (payload.isNull("exp")) null else payload.getLong("exp"),
                    issuedAt = payload.getLong("iat"),
                    refreshAfter = payload.getLong("refreshAfter"),
                    graceUntil = payload.getLong("graceUntil"),
                )
            } catch (_: Throwable) {
                null
            }
        }
    }
}
