/*
 * Keeps one TCP connection to the cloud server on netty 3. start replaces any earlier connection,
 * builds a fresh bootstrap and pipeline, and blocks until the connect attempt ends. One upstream
 * handler passes each netty event to the MessageListener and records the channel once connected.
 * sendMessage and isConnected read that channel, and closeTcp drops it and frees the old
 * bootstrap's thread pools.
 */
package com.example.Study.netty;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * The TCP link to the cloud server (netty 3): connects, hands every event to its listener and
 * writes frames.
 */
public class ChatClient {

	public interface MessageListener {
		void onMessageReceived(MessageEvent e);

		void channelConnected();

		void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e);

		void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e);

		void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e);
	}

	private ClientBootstrap bootstrap;
	/**
	 * Set only in channelConnected and cleared by closeChannel; null means no usable link.
	 */
	private Channel channel;

	public void start(String host, int port, final MessageListener listener) {
		// Closes the old channel and releases the old bootstrap first, so repeated starts never
		// leave two connections or pools alive.
		closeTcp();
		bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
				Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		bootstrap.setOption("tcpNoDelay", true);
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() {
				return Channels.pipeline(new SimpleChannelUpstreamHandler() {
					@Override
					public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
						listener.onMessageReceived(e);
					}

					@Override
					public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
						// The channel is stored only when the connect succeeds, so sendMessage and
						// isConnected see no link until then.
						channel = e.getChannel();
						listener.channelConnected();
					}

					@Override
					public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
						listener.exceptionCaught(ctx, e);
					}

					@Override
					public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
						listener.channelDisconnected(ctx, e);
					}

					@Override
					public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
						listener.writeComplete(ctx, e);
					}
				});
			}
		});
		// Waits, without giving up on interrupts, until the attempt succeeds or fails; a failed
		// attempt leaves channel null and throws nothing here.
		bootstrap.connect(new InetSocketAddress(host, port)).awaitUninterruptibly();
	}

	public void sendMessage(byte[] data) {
		// Reads the field once so a concurrent closeChannel setting it to null cannot strike
		// between the check and the write.
		Channel c = channel;
		if (c != null && c.isConnected()) {
			c.write(ChannelBuffers.wrappedBuffer(data));
		}
	}

	public boolean isConnected() {
		Channel c = channel;
		return c != null && c.isConnected();
	}

	public void closeChannel() {
		if (channel != null) {
			channel.close();
			channel = null;
		}
	}

	public void closeTcp() {
		closeChannel();
		if (bootstrap != null) {
			final ClientBootstrap old = bootstrap;
			bootstrap = null;
			// Releases the old thread pools on a separate thread, so the caller does not wait
			// while they shut down.
			new Thread(new Runnable() {
				@Override
				public void run() {
					old.releaseExternalResources();
				}
			}).start();
		}
	}
}
