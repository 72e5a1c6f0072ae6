/*
 * Bridges one local TCP connection to the control connection. Bytes read locally are wrapped into
 * DATA messages tagged with this channelId and written to the control context. sendData writes
 * bytes coming from the remote side to the local channel and needs channelActive to have set ctx
 * first. When the local channel closes, DISCONNECTED is sent and the callback runs.
 */
package org.example.handler;

import com.google.protobuf.ByteString;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.function.Consumer;

import org.example.proto.NatProto;

public class ProxyChannelHandler extends ChannelInboundHandlerAdapter {

    //代理服务器通道
    private final ChannelHandlerContext proxy;
    /**
     * This is the remote side's identifier, echoed in every message so the peer can route it.
     */
    private final String channelId;
    /**
     * It receives the channelId once the local channel goes inactive.
     */
    private final Consumer<String> callback;
    /**
     * The local connection's context; it stays null until channelActive runs.
     */
    private ChannelHandlerContext ctx;

    public ProxyChannelHandler(ChannelHandlerContext proxy, String channelId, Consumer<String> callback) {
        this.proxy = proxy;
        this.channelId = channelId;
        this.callback = callback;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        NatProto.NatMessage.Builder builder = NatProto.NatMessage.newBuilder();
        builder.setId(0);
        builder.setType(NatProto.Type.DISCONNECTED);
        builder.putMetaData("channelId", channelId);
        proxy.writeAndFlush(builder.build());
        callback.accept(channelId);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The cast relies on the ByteArrayDecoder that NetServer places before this handler.
        byte[] bytes = (byte[]) msg;
        NatProto.NatMessage.Builder builder = NatProto.NatMessage.newBuilder();
        builder.setId(0);
        builder.setType(NatProto.Type.DATA);
        builder.putMetaData("channelId", channelId);
        builder.setData(ByteString.copyFrom(bytes));
        proxy.writeAndFlush(builder.build());
    }

    public void disconnect() {
        // Before activation there is no channel yet, so there is nothing to close.
        if (null == ctx) {
            return;
        }
        ctx.close();
    }

    public void sendData(byte[] byteArray) {
        ctx.writeAndFlush(byteArray);
    }
}
