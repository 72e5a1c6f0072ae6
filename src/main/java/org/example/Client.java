package org.example;

import io.netty.channel.nio.NioEventLoopGroup;

import org.example.client.NatClient;

public class Client {
    public static void main(String[] args) throws InterruptedException {
        // One group of 100 event-loop threads, handed to NatClient.
        NioEventLoopGroup group = new NioEventLoopGroup(100);
        NatClient natClient = new NatClient(group);
        natClient.connect("127.0.0.1", 1200);
    }
}
