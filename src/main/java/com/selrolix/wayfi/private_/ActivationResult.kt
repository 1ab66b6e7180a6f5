/*
 * Reply decoded by activate; a missing settings value becomes null.
 */
package com.selrolix.wayfi.private_

import kotlinx.serialization.Serializable

@Serializable
data class ActivationResult(
    val activationKey: String,
    val settings: String? = null
)
