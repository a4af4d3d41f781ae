/*
 * Gives every PeerConnection.Observer callback a debug line under one tag. A subclass's overrides
 * replace these lines unless they call super. The bodies only read their arguments, so they can
 * run on whichever thread WebRTC calls them from.
 */
package com.meldarex.video.sdk.peerconnection

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import timber.log.Timber

/**
 * Implements every PeerConnection.Observer callback by logging it, so the plugin handlers override
 * only the ones they act on. Every parameter is nullable, and overrides must declare the same
 * types.
 */
open class PeerConnectionObserver : PeerConnection.Observer {
    override fun onSignalingChange(signalingState: PeerConnection.SignalingState?) {
        Timber.tag(TAG).d("onSignalingChange: $signalingState")
    }

    override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState?) {
        Timber.tag(TAG).d("onIceConnectionChange: $iceConnectionState")
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        Timber.tag(TAG).d("onIceConnectionReceivingChange: $receiving")
    }

    override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState?) {
        Timber.tag(TAG).d("onIceGatheringChange: $iceGatheringState")
    }

    override fun onIceCandidate(iceCandidate: IceCandidate?) {
        Timber.tag(TAG).d("onIceCandidate: $iceCandidate")
    }

    override fun onIceCandidatesRemoved(iceCandidates: Array<out IceCandidate>?) {
        // Only the count is logged. A null array logs "null".
        Timber.tag(TAG).d("onIceCandidatesRemoved: ${iceCandidates?.size}")
    }

    override fun onAddStream(mediaStream: MediaStream?) {
        Timber.tag(TAG).d("onAddStream: $mediaStream")
    }

    override fun onRemoveStream(mediaStream: MediaStream?) {
        Timber.tag(TAG).d("onRemoveStream: $mediaStream")
    }

    override fun onDataChannel(dataChannel: DataChannel?) {
        // label() is read only for a non-null channel.
        Timber.tag(TAG).d("onDataChannel: ${dataChannel?.label()}")
    }

    override fun onRenegotiationNeeded() {
        Timber.tag(TAG).d("onRenegotiationNeeded")
    }

    override fun onAddTrack(rtpReceiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
        Timber.tag(TAG).d("onAddTrack: ${mediaStreams?.size}")
    }

    override fun onTrack(transceiver: RtpTransceiver?) {
        // Logs the transceiver's media type, or "null" when there is no transceiver.
        Timber.tag(TAG).d("onTrack: ${transceiver?.mediaType}")
    }

    private companion object {
        const val TAG = "PeerConnectionObserver"
    }
}
