// Stand-in for WebRTC's SdpObserver: results of creating and setting descriptions (see PeerConnection).
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
