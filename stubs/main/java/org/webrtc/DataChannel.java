// Stand-in for WebRTC's DataChannel: one end of an in-memory loopback channel inside this JVM (see
// PeerConnection). A message sent on one end reaches the other end's observer, in order, on the
// other connection's thread.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class DataChannel {
  public static class Init {
    public boolean ordered = true;
    public int maxRetransmits = -1;
    public boolean negotiated;
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  final PeerConnection owner;
  final String label;
  private final AtomicLong buffered = new AtomicLong();
  private volatile Observer observer;
  private volatile State state = State.CONNECTING;
  DataChannel other;

  DataChannel(PeerConnection owner, String label) {
    this.owner = owner;
    this.label = label;
  }

  public void registerObserver(Observer observer) {
    this.observer = observer;
  }

  public void unregisterObserver() {
    observer = null;
  }

  public State state() {
    return state;
  }

  public long bufferedAmount() {
    return buffered.get();
  }

  public boolean send(Buffer buffer) {
    DataChannel to;
    synchronized (PeerConnection.LOCK) {
      if (state != State.OPEN || other == null) return false;
      to = other;
    }
    ByteBuffer src = buffer.data.duplicate();
    byte[] bytes = new byte[src.remaining()];
    src.get(bytes);
    boolean binary = buffer.binary;
    buffered.addAndGet(bytes.length);
    to.owner.post(() -> {
      Observer o = to.observer;
      if (o != null && to.state == State.OPEN) o.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
      long previous = buffered.getAndAdd(-bytes.length);
      owner.post(() -> {
        Observer mine = observer;
        if (mine != null) mine.onBufferedAmountChange(previous);
      });
    });
    return true;
  }

  public void dispose() {
    shut();
  }

  /** Opens this end towards {@code to}; called under PeerConnection.LOCK. */
  void open(DataChannel to) {
    other = to;
    state = State.OPEN;
    owner.post(this::stateChanged);
  }

  /** Closes this end and then the other one, each reporting CLOSED to its observer. */
  void shut() {
    DataChannel o;
    synchronized (PeerConnection.LOCK) {
      if (state == State.CLOSED) return;
      state = State.CLOSED;
      o = other;
    }
    owner.post(this::stateChanged);
    if (o != null) o.shut();
  }

  private void stateChanged() {
    Observer o = observer;
    if (o != null) o.onStateChange();
  }
}
