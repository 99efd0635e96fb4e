package com.lormezo.sdk.protocol.messages;

/**
 * A message from the client to the server, as the bytes that go on the wire.
 */
public interface ClientMessage {

    byte[] getBytes();
}
