package com.elvarex.cloudstream3.wolf.platform

/** حالة الترخيص. */
enum class WolfStatus { ACTIVE, SUSPENDED, REVOKED, EXPIRED, UNBOUND }
