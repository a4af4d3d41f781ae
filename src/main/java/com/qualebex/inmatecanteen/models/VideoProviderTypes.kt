/*
 * Gives each video provider type a fixed integer id, held in `id`.
 */
package com.qualebex.inmatecanteen.models

enum class VideoProviderTypes(val id: Int) {
    TWILIO(1),
    TKC(3)
}
