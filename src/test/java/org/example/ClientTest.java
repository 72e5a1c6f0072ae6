/*
 * Runs NatClient end to end against the ProxyServer stub and a local echo service, all sharing one
 * event loop group that is shut down after each test. A visitor connects to the port the client
 * registered on the proxy, and its bytes must come back from the echo service through the client.
 * The tests expect port 30001 to be registered, or 30002 when 30001 is taken. Registration
 * finishes after connect returns, so visitors retry until the port accepts.
 */
package org.example;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.example.client.NatClient;
import org.example.stub.ProxyServer;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ClientTest {

    private final NioEventLoopGroup group = new NioEventLoopGroup();
    // the echo service's connections, in the order the client opened them
    private final BlockingQueue<Channel> services = new LinkedBlockingQueue<>();

    @After
    public void stop() {
        // A zero quiet period and a one-second timeout, waited on for up to five seconds, close
        // every channel of the test, including the proxy's bound ports, before the next test binds
        // 30001 again.
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly(5, TimeUnit.SECONDS);
    }

    private int echoService() {
        // Binding port 0 lets the system pick a free port, which is returned. Every accepted
        // connection is queued in services and writes each read straight back.
        return port(new ServerBootstrap().group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        services.add(ch);
                        ch.pipeline().addLast(new ChannelInboundHandlerAdapter() {
                            @Override
                            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                                // writeAndFlush takes over the received buffer and releases it
                                // once written, so no release is needed here.
                                ctx.writeAndFlush(msg);
                            }
                        });
                    }
                })
                .bind("127.0.0.1", 0).syncUninterruptibly().channel());
    }

    private static int port(Channel channel) {
        return ((InetSocketAddress) channel.localAddress()).getPort();
    }

    // stand-in proxy server carrying visitors to servicePort, and the client registered on it
    private void startClient(int servicePort) throws InterruptedException {
        Channel proxy = new ProxyServer(group, "127.0.0.1", servicePort).bind(0).syncUninterruptibly().channel();
        new NatClient(group).connect("127.0.0.1", port(proxy));
    }

    private static Socket visit(int port) throws Exception {
        // Refused connections are retried 100 ms apart, and the 51st refusal, about five seconds
        // in, is rethrown.
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                socket.setSoTimeout(5000);
                return socket;
            } catch (ConnectException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static String echo(Socket socket, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        socket.getOutputStream().write(bytes);
        // readNBytes waits for exactly as many bytes as were written, so an echo split over
        // several reads is reassembled; a shorter result means the stream ended first.
        return new String(socket.getInputStream().readNBytes(bytes.length), StandardCharsets.UTF_8);
    }

    @Test
    public void registersAndRelaysTwoVisitorsApart() throws Exception {
        startClient(echoService());
        // Interleaving two visitors on one registered port checks that each visitor's bytes return
        // only to itself.
        try (Socket a = visit(30001); Socket b = visit(30001)) {
            assertEquals("a1", echo(a, "a1"));
            assertEquals("b1", echo(b, "b1"));
            assertEquals("a2", echo(a, "a2"));
            assertEquals("b2", echo(b, "b2"));
        }
    }

    @Test
    public void registersNextPortWhenRefused() throws Exception {
        try (ServerSocket taken = new ServerSocket(30001, 50, InetAddress.getByName("127.0.0.1"))) {
            startClient(echoService());
            try (Socket visitor = visit(30002)) {
                assertEquals("hello", echo(visitor, "hello"));
            }
        }
    }

    @Test
    public void closesVisitorWhenServiceRefuses() throws Exception {
        int closedPort;
        // Binding port 0 and closing it at once yields a port with nothing listening, so the
        // client's connection to the service should be refused.
        try (ServerSocket free = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            closedPort = free.getLocalPort();
        }
        startClient(closedPort);
        try (Socket visitor = visit(30001)) {
            // -1 means end of stream: the proxy closed the visitor after connecting to the service
            // failed.
            assertEquals(-1, visitor.getInputStream().read());
        }
    }

    @Test
    public void closesBothWaysAndKeepsRelaying() throws Exception {
        startClient(echoService());
        Socket a = visit(30001);
        assertEquals("a", echo(a, "a"));
        a.close();
        // The first queued service channel belongs to visitor a, and closing a must close it
        // within five seconds.
        assertTrue(services.poll(5, TimeUnit.SECONDS).closeFuture().await(5, TimeUnit.SECONDS));

        try (Socket b = visit(30001)) {
            assertEquals("b", echo(b, "b"));
            // This poll gets b's service channel; closing it from the service side must end b's
            // stream.
            services.poll(5, TimeUnit.SECONDS).close();
            assertEquals(-1, b.getInputStream().read());
        }
        // A third visitor, after a close from each side, shows the registered port still relays.
        try (Socket c = visit(30001)) {
            assertEquals("c", echo(c, "c"));
        }
    }
}
