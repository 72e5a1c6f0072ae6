/*
 * Handles control messages that arrive as NatMessage objects on one connection to the remote side.
 * When that connection becomes active it requests a port by sending REGISTER, and retries with the
 * next number after a rejection. A CONNECTED message opens a local TCP connection through
 * NetServer to the address and port it names, and the outcome is answered with CONNECTED_RESULT.
 * Later DATA and DISCONNECTED messages are routed by their channelId to the ProxyChannelHandler
 * stored for that connection. That map is shared with each handler's close callback, which removes
 * its own entry.
 */
package org.example.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.example.proto.NatProto;
import org.example.server.NetServer;

public class NatClientHandler extends ChannelInboundHandlerAdapter {

    private NetServer netServer;
    /**
     * The counter is incremented before each use, so the first request asks for 30001 and a retry
     * after a rejection asks for 30002.
     */
    private AtomicInteger port = new AtomicInteger(30000);
    /**
     * Becomes true on the first accepted REGISTER_RESULT, after which rejections no longer trigger
     * retries.
     */
    private AtomicBoolean registered = new AtomicBoolean(false);
    /**
     * A concurrent map, because the connect listener and the close callbacks may run on event-loop
     * threads other than this channel's.
     */
    private Map<String, ProxyChannelHandler> proxyHandlers = new ConcurrentHashMap<>();

    public NatClientHandler(NetServer netServer) {
        this.netServer = netServer;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        int port = this.port.incrementAndGet();
        System.err.println("注册端口:" + port);
        ctx.writeAndFlush(registerMessage(port));
        super.channelActive(ctx);
    }

    /**
     * Every message is built with id 0, and the port travels as a decimal string in the metadata.
     */
    private static NatProto.NatMessage registerMessage(int port) {
        NatProto.NatMessage.Builder builder = NatProto.NatMessage.newBuilder();
        builder.setId(0);
        builder.setType(NatProto.Type.REGISTER);
        builder.putMetaData("port", String.valueOf(port));
        return builder.build();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The cast relies on an earlier stage in this pipeline having already decoded NatMessage
        // objects.
        NatProto.NatMessage natMessage = (NatProto.NatMessage) msg;
        NatProto.Type type = natMessage.getType();
        if (type == NatProto.Type.REGISTER_RESULT) {
            registerResult(natMessage, ctx);
        } else if (type == NatProto.Type.CONNECTED) {
            connect(natMessage, ctx);
        } else if (type == NatProto.Type.DISCONNECTED) {
            disconnect(natMessage, ctx);
        } else if (type == NatProto.Type.DATA) {
            sendData(natMessage, ctx);
        } else if (type == NatProto.Type.KEEPALIVE) {
        } else {
            System.err.println("未知类型");
        }
    }

    private void sendData(NatProto.NatMessage natMessage, ChannelHandlerContext ctx) {
        Map<String, String> metaDataMap = natMessage.getMetaDataMap();
        String channelId = metaDataMap.get("channelId");
        ProxyChannelHandler proxyChannelHandler = proxyHandlers.get(channelId);
        // An unknown channelId means the connection is not stored, for example because its connect
        // failed or it has closed; the data is dropped.
        if (null == proxyChannelHandler) {
            return;
        }

        proxyChannelHandler.sendData(natMessage.getData().toByteArray());
    }

    private void disconnect(NatProto.NatMessage natMessage, ChannelHandlerContext ctx) {
        Map<String, String> metaDataMap = natMessage.getMetaDataMap();
        String channelId = metaDataMap.get("channelId");
        ProxyChannelHandler proxyChannelHandler = proxyHandlers.get(channelId);
        if (null == proxyChannelHandler) {
            return;
        }

        // Closing the local channel fires its channelInactive, which reports DISCONNECTED back and
        // removes the map entry.
        proxyChannelHandler.disconnect();
    }

    private void connect(NatProto.NatMessage natMessage, ChannelHandlerContext ctx) {
        Map<String, String> metaDataMap = natMessage.getMetaDataMap();

        String address = metaDataMap.get("address");
        String port = metaDataMap.get("port");
        String channelId = metaDataMap.get("channelId");
        ProxyChannelHandler proxyChannelHandler = new ProxyChannelHandler(ctx, channelId, x -> {
            proxyHandlers.remove(channelId);
        });
        // A missing or non-numeric port makes parseInt throw before any connection is attempted.
        netServer.connect(address, Integer.parseInt(port), proxyChannelHandler, channelFuture -> {

            NatProto.NatMessage.Builder builder = NatProto.NatMessage.newBuilder();
            builder.setId(0);
            builder.setType(NatProto.Type.CONNECTED_RESULT);
            builder.putMetaData("channelId", channelId);
            if (channelFuture.isSuccess()) {
                builder.putMetaData("flag", "true");
                ctx.writeAndFlush(builder.build());
                // The handler is stored only after a successful connect, so messages for a failed
                // connection find no entry.
                proxyHandlers.put(channelId, proxyChannelHandler);
            } else {
                builder.putMetaData("flag", "false");
                ctx.writeAndFlush(builder.build());
            }
        });
    }

    private void registerResult(NatProto.NatMessage natMessage, ChannelHandlerContext ctx) {
        Map<String, String> metaDataMap = natMessage.getMetaDataMap();
        String flag = metaDataMap.get("flag");
        String port = metaDataMap.get("port");
        // A repeated acceptance after registration only logs. A rejection before registration
        // requests the next port, so a rejected 30001 leads to a request for 30002.
        if (Boolean.parseBoolean(flag)) {
            if (registered.get()) {
                System.err.println("代理端口已经注册成功");
            }
            if (registered.compareAndSet(false, true)) {
                System.err.println("代理端口建立成功，port:" + port);
            } else {
                System.err.println("代理端口建立已经成功，应该销毁port:" + port);
            }
        } else {
            if (registered.get()) {
                return;
            }
            ctx.writeAndFlush(registerMessage(this.port.incrementAndGet()));
        }
    }
}
