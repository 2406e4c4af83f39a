// Stand-in for WebRTC's PeerConnectionFactory: makes in-memory loopback connections (see PeerConnection).
package org.webrtc;

public class PeerConnectionFactory {
  public PeerConnectionFactory() {}

  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(observer);
  }
}
