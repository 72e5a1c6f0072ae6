// Stand-in for the proxy server that Client connects to; the real one is not part of this project.
// Usage: ProxyServer <listen port> <service address> <service port>
package org.example.stub;

import com.google.protobuf.ByteString;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.example.proto.NatProto;

public class ProxyServer {

    private final NioEventLoopGroup group;
    private final String address;
    private final int servicePort;
    private final AtomicInteger ids = new AtomicInteger();

    public ProxyServer(NioEventLoopGroup group, String address, int servicePort) {
        this.group = group;
        this.address = address;
        this.servicePort = servicePort;
    }

    public static void main(String[] args) throws InterruptedException {
        new ProxyServer(new NioEventLoopGroup(), args[1], Integer.parseInt(args[2])).bind(Integer.parseInt(args[0])).sync();
    }

    public ChannelFuture bind(int port) {
        return server(port, ch -> ch.pipeline().addLast(new ProtobufVarint32FrameDecoder())
                .addLast(new ProtobufDecoder(NatProto.NatMessage.getDefaultInstance()))
                .addLast(new ProtobufVarint32LengthFieldPrepender())
                .addLast(new ProtobufEncoder())
                .addLast(new ClientHandler()), true);
    }

    private ChannelFuture server(int port, Consumer<SocketChannel> init, boolean autoRead) {
        return new ServerBootstrap().group(group)
                .channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.AUTO_READ, autoRead)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        init.accept(ch);
                    }
                })
                .bind("127.0.0.1", port);
    }

    private static NatProto.NatMessage message(NatProto.Type type, ByteString data, String... metaData) {
        NatProto.NatMessage.Builder builder = NatProto.NatMessage.newBuilder().setType(type).setData(data);
        for (int i = 0; i < metaData.length; i += 2) {
            builder.putMetaData(metaData[i], metaData[i + 1]);
        }
        return builder.build();
    }

    // one client: its registered port and the visitors of that port by channelId
    private class ClientHandler extends ChannelInboundHandlerAdapter {

        private final Map<String, Channel> visitors = new ConcurrentHashMap<>();
        private Channel registered;
        private Channel client;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            NatProto.NatMessage natMessage = (NatProto.NatMessage) msg;
            Map<String, String> metaData = natMessage.getMetaDataMap();
            Channel visitor = visitors.get(metaData.getOrDefault("channelId", ""));
            NatProto.Type type = natMessage.getType();
            client = ctx.channel();
            if (type == NatProto.Type.REGISTER) {
                String port = metaData.get("port");
                server(Integer.parseInt(port), ch -> ch.pipeline().addLast(new VisitorHandler()), false)
                        .addListener((ChannelFuture f) -> {
                            if (f.isSuccess()) {
                                registered = f.channel();
                            }
                            client.writeAndFlush(message(NatProto.Type.REGISTER_RESULT, ByteString.EMPTY,
                                    "flag", String.valueOf(f.isSuccess()), "port", port));
                        });
            } else if (visitor == null) {
                return;
            } else if (type == NatProto.Type.CONNECTED_RESULT && Boolean.parseBoolean(metaData.get("flag"))) {
                visitor.config().setAutoRead(true);
            } else if (type == NatProto.Type.DATA) {
                visitor.writeAndFlush(Unpooled.wrappedBuffer(natMessage.getData().toByteArray()));
            } else if (type == NatProto.Type.CONNECTED_RESULT || type == NatProto.Type.DISCONNECTED) {
                visitor.close();
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (registered != null) {
                registered.close();
            }
            visitors.values().forEach(Channel::close);
        }

        private class VisitorHandler extends ChannelInboundHandlerAdapter {

            private final String channelId = String.valueOf(ids.incrementAndGet());

            @Override
            public void channelActive(ChannelHandlerContext ctx) {
                visitors.put(channelId, ctx.channel());
                client.writeAndFlush(message(NatProto.Type.CONNECTED, ByteString.EMPTY,
                        "address", address, "port", String.valueOf(servicePort), "channelId", channelId));
            }

            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                ByteBuf buf = (ByteBuf) msg;
                client.writeAndFlush(message(NatProto.Type.DATA, ByteString.copyFrom(ByteBufUtil.getBytes(buf)), "channelId", channelId));
                buf.release();
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) {
                visitors.remove(channelId);
                client.writeAndFlush(message(NatProto.Type.DISCONNECTED, ByteString.EMPTY, "channelId", channelId));
            }
        }
    }
}
