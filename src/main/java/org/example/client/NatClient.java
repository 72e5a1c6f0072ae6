/*
 * Connects to the proxy over TCP on the caller's event loop group and exchanges length-prefixed
 * protobuf NatMessage frames in both directions. Decoded messages reach a NatClientHandler, which
 * is given a NetServer sharing the same group.
 */
package org.example.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

import org.example.handler.NatClientHandler;
import org.example.proto.NatProto;
import org.example.server.NetServer;

public class NatClient {

    private final NioEventLoopGroup group;

    public NatClient(NioEventLoopGroup group) {
        this.group = group;
    }

    public void connect(String address, int port) throws InterruptedException {
        Bootstrap bootstrap = new Bootstrap().group(group)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        // Inbound, bytes are cut at their varint32 length prefix before being
                        // parsed as NatMessage. Outbound handlers run last to first, so
                        // ProtobufEncoder serializes before the prepender adds the length.
                        ch.pipeline().addLast(new ProtobufVarint32FrameDecoder())
                                .addLast(new ProtobufDecoder(NatProto.NatMessage.getDefaultInstance()))
                                .addLast(new ProtobufVarint32LengthFieldPrepender())
                                .addLast(new ProtobufEncoder())
                                .addLast(new NatClientHandler(new NetServer(group)));
                    }
                });
        // Blocks until the TCP connection is established, throwing the failure cause if it cannot
        // be; messages exchanged after that are handled later on the event loop.
        bootstrap.connect(address, port).sync();
    }
}
