// Stand-in for WebRTC's PeerConnection: an in-memory loopback inside one JVM; nothing goes on the
// network. Each connection has a token that its descriptions ("a=x-loopback:") and candidates carry.
// When two connections have each set the other's description as remote, both have a local one, and
// one of them has heard a candidate of the other (trickled or inside the description), ICE reports
// CONNECTED on both, the answerer gets each in-band channel through onDataChannel, and the channels
// open. Callbacks run on one thread per connection.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnection {
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

  /**
   * The stub never calls onSignalingChange, onIceConnectionReceivingChange,
   * onIceCandidatesRemoved, onSelectedCandidatePairChanged or onRenegotiationNeeded, whereas
   * WebRTC reports each signaling state change and asks for renegotiation when a first data
   * channel is added.
   */
  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onStandardizedIceConnectionChange(IceConnectionState newState);

    void onConnectionChange(PeerConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onSelectedCandidatePairChanged(CandidatePairChangeEvent event);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();
  }

  public static class IceServer {
    public final String url;
    public final String username;
    public final String password;

    IceServer(String url, String username, String password) {
      this.url = url;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String url) {
      return new Builder(url);
    }

    public static class Builder {
      private final String url;
      private String username = "";
      private String password = "";

      Builder(String url) {
        this.url = url;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(url, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  static final Object LOCK = new Object();
  private static final String TOKEN = "a=x-loopback:";
  private static final Map<String, PeerConnection> REGISTRY = new ConcurrentHashMap<>();
  private static final AtomicLong SEQ = new AtomicLong();

  private final String token = "lb" + SEQ.incrementAndGet();
  private final Observer observer;
  private final ExecutorService thread;
  private final List<DataChannel> channels = new ArrayList<>();
  private final List<PeerConnection> linked = new ArrayList<>();
  private volatile SessionDescription local;
  private volatile SessionDescription remote;
  private PeerConnection peer;
  private boolean heard;
  private boolean connected;
  private boolean closed;

  PeerConnection(Observer observer) {
    this.observer = observer;
    thread = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "webrtc-" + token);
      t.setDaemon(true);
      return t;
    });
    REGISTRY.put(token, this);
  }

  /**
   * The init settings are ignored: a negotiated channel still reaches the other side through
   * onDataChannel, which WebRTC does only for in-band channels.
   */
  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    DataChannel c = new DataChannel(this, label);
    synchronized (LOCK) {
      channels.add(c);
      if (connected) attach(c);
    }
    return c;
  }

  public void createOffer(SdpObserver o, MediaConstraints constraints) {
    post(() -> o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp())));
  }

  public void createAnswer(SdpObserver o, MediaConstraints constraints) {
    SessionDescription r = remote;
    if (r == null || r.type != SessionDescription.Type.OFFER) {
      post(() -> o.onCreateFailure("createAnswer needs a remote offer"));
    } else {
      post(() -> o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp())));
    }
  }

  public void setLocalDescription(SdpObserver o, SessionDescription d) {
    // Only a description this connection made passes, so SDP whose token was edited or dropped
    // fails here, where WebRTC would parse it as SDP.
    if (!token.equals(field(d.description, TOKEN))) {
      post(() -> o.onSetFailure("description was not created by this connection"));
      return;
    }
    boolean first;
    synchronized (LOCK) {
      first = local == null;
      local = d;
    }
    post(o::onSetSuccess);
    if (first) gather();
    tryConnect();
  }

  public void setRemoteDescription(SdpObserver o, SessionDescription d) {
    String t = field(d.description, TOKEN);
    SessionDescription l = local;
    if (t == null || t.equals(token)) {
      post(() -> o.onSetFailure("not a description of another connection"));
      return;
    }
    if (d.type == SessionDescription.Type.OFFER && l != null && l.type == SessionDescription.Type.OFFER) {
      post(() -> o.onSetFailure("offer received while a local offer is pending"));
      return;
    }
    PeerConnection p = REGISTRY.get(t);
    synchronized (LOCK) {
      remote = d;
      peer = p;
      heard |= d.description.contains("a=candidate:");
      if (p != null) p.linked.add(this);
    }
    post(o::onSetSuccess);
    if (p == null) {
      post(() -> observer.onIceConnectionChange(IceConnectionState.FAILED));
    } else {
      tryConnect();
    }
  }

  /**
   * A candidate that comes before the remote description, or that names another connection, is
   * dropped without a word, where WebRTC's addIceCandidate returns false for a candidate added
   * before the remote description.
   */
  public void addIceCandidate(IceCandidate candidate) {
    synchronized (LOCK) {
      if (remote == null || peer == null || candidate.sdp == null) return;
      if (!candidate.sdp.contains(" " + peer.token + " ")) return;
      heard = true;
    }
    tryConnect();
  }

  public SessionDescription getLocalDescription() {
    return local;
  }

  public SessionDescription getRemoteDescription() {
    return remote;
  }

  public void dispose() {
    List<DataChannel> cs;
    List<PeerConnection> others = new ArrayList<>();
    boolean wasConnected;
    synchronized (LOCK) {
      if (closed) return;
      closed = true;
      REGISTRY.remove(token);
      cs = new ArrayList<>(channels);
      for (PeerConnection q : linked) if (q.peer == this) others.add(q);
      wasConnected = connected;
    }
    for (DataChannel c : cs) c.shut();
    // Whoever linked to this connection loses it: DISCONNECTED once connected, else FAILED.
    for (PeerConnection q : others) {
      q.post(() -> {
        if (wasConnected) {
          q.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
          q.observer.onConnectionChange(PeerConnectionState.DISCONNECTED);
        } else {
          q.observer.onIceConnectionChange(IceConnectionState.FAILED);
        }
      });
    }
    thread.shutdown();
  }

  void post(Runnable r) {
    try {
      thread.execute(r);
    } catch (RejectedExecutionException ignored) {
      // disposed: nothing more is reported
    }
  }

  private String sdp() {
    return "v=0\r\no=- " + token.substring(2) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
        + "a=ice-options:trickle\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
        + "a=mid:0\r\n" + TOKEN + token + "\r\n";
  }

  /**
   * No STUN or TURN server is contacted and the one host candidate carries the token, where WebRTC
   * gathers candidates from the network interfaces and the configured servers.
   */
  private void gather() {
    IceCandidate c = new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 " + token + " 9 typ host");
    post(() -> {
      observer.onIceGatheringChange(IceGatheringState.GATHERING);
      observer.onIceCandidate(c);
      synchronized (LOCK) {
        local = new SessionDescription(local.type, local.description + "a=" + c.sdp + "\r\n");
      }
      observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    });
  }

  private void tryConnect() {
    synchronized (LOCK) {
      PeerConnection p = peer;
      if (p == null || p.peer != this || connected || closed || p.closed) return;
      if (local == null || p.local == null || !(heard || p.heard)) return;
      connected = p.connected = true;
      reportConnected();
      p.reportConnected();
      List<DataChannel> all = new ArrayList<>(channels);
      all.addAll(p.channels);
      for (DataChannel c : all) attach(c);
    }
  }

  private void reportConnected() {
    post(() -> {
      observer.onIceConnectionChange(IceConnectionState.CHECKING);
      observer.onIceConnectionChange(IceConnectionState.CONNECTED);
      observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED);
      observer.onConnectionChange(PeerConnectionState.CONNECTED);
    });
  }

  /** Gives channel c of a connected pair its other end; called under LOCK. */
  private static void attach(DataChannel c) {
    if (c.other != null || c.state() != DataChannel.State.CONNECTING) return;
    PeerConnection p = c.owner.peer;
    DataChannel d = new DataChannel(p, c.label);
    p.channels.add(d);
    p.post(() -> p.observer.onDataChannel(d));
    c.open(d);
    d.open(c);
  }

  private static String field(String sdp, String prefix) {
    if (sdp == null) return null;
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
    }
    return null;
  }
}
