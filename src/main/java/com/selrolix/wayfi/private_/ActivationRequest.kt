/*
 * Request body for activate, serialized to JSON with these property names as keys.
 */
package com.selrolix.wayfi.private_

import kotlinx.serialization.Serializable

@Serializable
data class ActivationRequest(
    val os: String,
    val lib: String,
    val ver: String,
    val app: String,
    val device: String,
    val devKey: String,
    val authKey: String
)
