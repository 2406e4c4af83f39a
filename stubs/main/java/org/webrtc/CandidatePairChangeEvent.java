// Stand-in for WebRTC's CandidatePairChangeEvent: a type only (the in-memory loopback has no candidate pairs).
package org.webrtc;

public class CandidatePairChangeEvent {}
