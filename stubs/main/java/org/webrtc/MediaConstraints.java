// Stand-in for WebRTC's MediaConstraints: the in-memory loopback takes no constraints.
package org.webrtc;

public class MediaConstraints {}
