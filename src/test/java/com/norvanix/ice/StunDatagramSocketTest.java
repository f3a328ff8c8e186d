/*
 * Two JUnit tests each build an IceAgent, an IceMediaStream and a UDP Component on port 30001 from
 * a MockMediaClient, then encode STUN data with a StunStack whose registered credentials authority
 * returns fixed keys. The first encodes a message-integrity attribute over supplied raw message
 * bytes. The second builds a binding response through StunUtil and encodes it. Each test frees its
 * component at the end, because both use the same port.
 */
package com.norvanix.ice;

import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.server.commons.util.HexUtils;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.attribute.AttributeFactory;
import org.ice4j.attribute.MessageIntegrityAttribute;
import org.ice4j.ice.KeepAliveStrategy;
import org.ice4j.message.MessageFactory;
import org.ice4j.message.Request;
import org.ice4j.message.Response;
import org.ice4j.security.CredentialsAuthority;
import org.ice4j.stack.StunStack;
import org.junit.Test;

/**
 *
 * Tests for STUN message encoding with ICE component
 *
 */
public class StunDatagramSocketTest {
    @Test
    public void encodeMessageIntegrityAttribute() throws Exception {
        StunStack stunStack = new StunStack();
        // The authority returns the same key for local and remote lookups and rejects every local
        // username, so encoding here depends only on the returned key.
        stunStack.getCredentialsManager().registerAuthority(new CredentialsAuthority() {
            @Override
            public byte[] getLocalKey(String username) {
                return HexUtils.hexStringToByteArray("336f6b6867686367643737706e313263756d6b63657363346a33");
            }

            @Override
            public byte[] getRemoteKey(String localUsername, String remoteUsername) {
                return HexUtils.hexStringToByteArray("336f6b6867686367643737706e313263756d6b63657363346a33");
            }

            @Override
            public boolean checkLocalUserName(String localUsername) {
                return false;
            }
        });

        MockMediaClient mediaClient = new MockMediaClient("id");
        IceAgent iceAgent = new IceAgent("",  mediaClient);
        IceMediaStream iceMediaStream = new IceMediaStream(iceAgent, "video");
        // The constructor picks the socket class from Settings.ICE_TRANSPORT_NEW, and both
        // branches accept UDP, so a UDP STUN socket for port 30001 is created whichever setting is
        // active.
        Component component = new Component(1, iceMediaStream, KeepAliveStrategy.ALL_SUCCEEDED, 30001, mediaClient, Transport.UDP);

        MessageIntegrityAttribute data = AttributeFactory.createMessageIntegrityAttribute("b355d640-c094-11e8-95e8-73f79aed83657tvdj1co7q3fs0:xLE6");
        // Ties the attribute to the stream name "video", read back through the component's parent
        // stream.
        data.setMedia(component.getParentStream().getName());
        // Encodes over bytes 0 to 108 of the supplied message; the assertion checks only that
        // output was produced, not its content.
        byte[] dataEncoded = data.encode(stunStack, HexUtils.hexStringToByteArray("010100702112a442794c49346f79356c622f6b4f002000080001dcd6e1baa6280006003762333535643634302d633039342d313165382d393565382d373366373961656438333635377476646a31636f3771336673303a784c45360080220009696365346a2e6f72670000000000000000000000000000000000000000000000000000000000000000000000"), 0, 108);
        assert dataEncoded != null;
        // frees the port for the other test
        component.free();
    }

    @Test
    public void encodeResponse() throws Exception {
        StunStack stunStack = new StunStack();

        stunStack.getCredentialsManager().registerAuthority(new CredentialsAuthority() {
            @Override
            public byte[] getLocalKey(String username) {
                return "localKey".getBytes();
            }

            @Override
            public byte[] getRemoteKey(String localUsername, String remoteUsername) {
                return "remoteKey".getBytes();
            }

            @Override
            public boolean checkLocalUserName(String localUsername) {
                 return false;
            }
        });

        MockMediaClient mediaClient = new MockMediaClient("id");
        IceAgent iceAgent = new IceAgent("",  mediaClient);
        IceMediaStream iceMediaStream = new IceMediaStream(iceAgent, "video");
        Component component = new Component(1, iceMediaStream, KeepAliveStrategy.ALL_SUCCEEDED, 30001, mediaClient, Transport.UDP);

        Request request = MessageFactory.createBindingRequest();
        // A fixed transaction ID and username keep the request identical on every run.
        request.setTransactionID(HexUtils.hexStringToByteArray("4C74464E52474C554865454E"));
        request.putAttribute(AttributeFactory.createUsernameAttribute("577072d0-bc21-11e8-a9a3-7b82ce03f62d8835c1cnp7dmvg:r5h7"));

        Response response = StunUtil.createBindingResponseMessage(request, new TransportAddress("127.0.0.1", 30002, Transport.UDP), component);
        System.out.println("Request - " + request + "\n\n" + "Response - " + response);
        byte[] data = response.encode(stunStack);
        assert data != null;
        // Component.free closes the STUN socket after the parent cleanup, releasing port 30001 for
        // the other test.
        component.free();
    }

}
