/*
 * Opens outbound TCP connections on the shared event loop group. Each connection's pipeline gets a
 * byte-array decoder and encoder, followed by the supplied handler. The outcome is not returned;
 * it is reported only through the listener when the asynchronous connect finishes.
 */
package org.example.server;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.util.concurrent.GenericFutureListener;

import org.example.handler.ProxyChannelHandler;

public class NetServer {

    private final NioEventLoopGroup group;

    public NetServer(NioEventLoopGroup group) {
        this.group = group;
    }

    public void connect(String address, Integer port, ProxyChannelHandler proxyChannelHandler, GenericFutureListener<ChannelFuture> listener) {
        Bootstrap bootstrap = newBootstrap().handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {

                // The decoder turns incoming buffers into byte[] and the encoder does the reverse,
                // which matches the byte[] that ProxyChannelHandler casts and writes.
                ch.pipeline().addLast(new ByteArrayDecoder())
                        .addLast(new ByteArrayEncoder())
                        .addLast(proxyChannelHandler);
            }
        });

        // The listener fires on both success and failure, and the caller checks isSuccess.
        bootstrap.connect(address, port)
                .addListener(listener);
    }

    private Bootstrap newBootstrap() {
        // A new Bootstrap is built for each connect, and TCP keepalive is enabled on every
        // outbound socket.
        return new Bootstrap().group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true);
    }

}
