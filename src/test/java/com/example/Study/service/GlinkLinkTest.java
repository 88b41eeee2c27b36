/*
 * Robolectric tests that drive the app's cloud client through GlinkAgent and the TCP service
 * against a CloudLink fixture, which holds the application, the service, a server and the
 * broadcasts seen. They cover HTTP user and device calls with their success and failure codes, the
 * framed TCP link (login frame, heartbeats, loss and reconnect), device data and status frames,
 * and the WebSocketReader on its own. Results arrive asynchronously, so the tests wait on them
 * with CloudLink.await.
 */
package com.example.Study.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.Study.BaseVolume;
import com.example.Study.CloudLink;
import com.example.Study.Listeners;
import com.example.Study.dao.LogInfoDao;
import com.example.Study.data.LogInfoCache;
import com.example.Study.interFace.GDevice;
import com.example.Study.interFace.IGlinkTcpFacade;
import com.example.Study.interFace.MessageEntity;
import com.example.Study.webSocket.WebSocketMessage;
import com.example.Study.webSocket.WebSocketOptions;
import com.example.Study.webSocket.WebSocketReader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GlinkLinkTest {
	/**
	 * MAC of a device whose data frames the tests expect to come back as that device's answer.
	 */
	private static final String ECHO = "ACCF23000003";
	private CloudLink link;
	private final GlinkAgent agent() {
		return GlinkAgent.getInstance();
	}

	/**
	 * Runs after every test, so each test must assign link first thing.
	 */
	@After
	public void stop() {
		link.stop();
	}

	/**
	 * Opens its own LogInfoDao on the link's application and scans every log row for the given
	 * state. It closes the database before returning.
	 */
	private boolean logged(String state) {
		LogInfoDao dao = new LogInfoDao(link.app);
		boolean found = false;
		for (LogInfoCache log : dao.queryAllLog()) {
			found |= log.getLogState().equals(state);
		}
		dao.closeDb();
		return found;
	}

	@Test
	public void registerThenLoginHandsTheTokenToTheService() {
		link = CloudLink.start();
		Listeners register = new Listeners();
		agent().registerUser("alice", "888888", register);
		assertEquals(1, register.awaitCode());
		Listeners again = new Listeners();
		agent().registerUser("alice", "888888", again);
		// A second registration is expected to fail with code 2 and the server's duplicate-user
		// message. Any other code compares the message against null, so the assertion fails as
		// well.
		assertEquals("用户已存在", again.awaitCode() == 2 ? again.error : null);
		Listeners unknown = new Listeners();
		agent().loginUser("bob", "888888", unknown);
		assertEquals("用户不存在", unknown.awaitCode() == 2 ? unknown.error : null);

		Listeners login = new Listeners();
		agent().loginUser("alice", "888888", login);
		assertEquals(1, login.awaitCode());
		// Listing needs the token that the login returned, so the list is expected to succeed only
		// after login.
		Listeners list = new Listeners();
		agent().getBindDeviceList(list);
		assertEquals(1, list.awaitCode());
	}

	@Test
	public void linkStartsWithLoginFrameAndHeartbeatsAndALostLinkIsReported() throws Exception {
		link = CloudLink.start();
		// Set before login so that the login answer gives the client a 2-second heartbeat
		// interval.
		link.server.setHeartbeatSeconds(2);
		link.login("carol");
		assertTrue(link.server.loginUsers().contains("carol"));
		assertTrue(logged("连接成功"));
		assertTrue(((IGlinkTcpFacade) link.service.onBind(null)).isServiceConnected());
		CloudLink.await(() -> link.has("BROADCAST_RECVPIPE_STRING_WAN"));
		// The login answer itself is expected to reach the app as a WAN pipe broadcast with mac
		// "MQW". Its data should start with the seven header bytes and type 01.
		assertEquals("MQW", link.last("BROADCAST_RECVPIPE_STRING_WAN").getStringExtra("result_mac"));
		assertTrue(link.last("BROADCAST_RECVPIPE_STRING_WAN").getStringExtra("result_data").startsWith("67696369736b7901"));
		CloudLink.await(() -> link.server.heartbeats() == 1);
		// The first heartbeat comes without moving the clock. The second is expected only after
		// the main looper advances by the 2-second interval.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		CloudLink.await(() -> link.server.heartbeats() == 2);

		// The server drops the sockets. The client is expected to report this as a closed-socket
		// broadcast and a disconnection log entry.
		link.server.dropConnections();
		CloudLink.await(() -> link.has("SOCKET_ON_COLSED"));
		assertTrue(logged("连接断开"));
	}

	@Test
	public void networkLossClosesAndItsReturnReconnects() {
		link = CloudLink.start().login("hank");
		ConnectivityManager cm = (ConnectivityManager) link.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connectivity. The broadcast that follows makes the app
		// see the change.
		shadowOf(cm).setActiveNetworkInfo(null);
		link.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		CloudLink.await(() -> link.has("SOCKET_ON_COLSED"));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Cleared so the wait below cannot be satisfied by the connected broadcast left from the
		// first login.
		link.broadcasts.clear();
		link.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		CloudLink.await(() -> link.has("SOCKET_ON_CONNECTED"));
	}

	@Test
	public void dataForADeviceComesBackAsItsAnswer() {
		link = CloudLink.start().login("dave");
		agent().sendPipeData(null, new MessageEntity("aa0102bb", "000000", ECHO), null);
		// The mac check matters because the login answer also arrives as a WAN broadcast, with mac
		// "MQW", and would satisfy a bare has().
		CloudLink.await(() -> link.has("BROADCAST_RECVPIPE_STRING_WAN") && ECHO.equals(link.last("BROADCAST_RECVPIPE_STRING_WAN").getStringExtra("result_mac")));
		assertEquals(Arrays.asList("aa0102bb"), link.server.framesTo(ECHO));
		assertEquals(ECHO, link.last("BROADCAST_RECVPIPE_STRING_WAN").getStringExtra("result_mac"));
		// The answer is expected as upper-case hex bytes, each followed by a space, trailing one
		// included: aa0102bb becomes "AA 01 02 BB ".
		assertEquals("AA 01 02 BB ", link.last("BROADCAST_RECVPIPE_STRING_WAN").getStringExtra("result_data"));
	}

	@Test
	public void statusFrameAndMessageFrame() {
		link = CloudLink.start().login("erin");
		link.server.setOnline(ECHO, false);
		CloudLink.await(() -> link.has("DEVICE_STATUS"));
		assertEquals(ECHO, link.last("DEVICE_STATUS").getStringExtra("DEVICE_MAC"));
		// Status 2 is the offline value carried by the status frame; 1 would mean online.
		assertEquals(2, link.last("DEVICE_STATUS").getIntExtra("DEVICE_STATUS", -1));

		link.server.pushMessage("门铃", "有人来访");
		NotificationManager nm = (NotificationManager) link.app.getSystemService(Context.NOTIFICATION_SERVICE);
		CloudLink.await(() -> shadowOf(nm).size() == 1);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("门铃", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertNotNull(shadowOf(notification.contentIntent).getSavedIntent());
	}

	@Test
	public void aConnectThatCannotStartIsToldOnTheMainThread() {
		link = CloudLink.start();
		// 70000 is above the largest TCP port, 65535, so the connection cannot even be set up. The
		// test expects the failure toast, which has to be shown on the main thread.
		System.setProperty("glink.port", "70000");
		agent().startTcpConnect();
		CloudLink.await(() -> "连接失败！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void readerSkipsBytesBeforeAFrameAndReportsAClosedPeer() throws Exception {
		link = CloudLink.start();
		List<Object> got = new ArrayList<Object>();
		Handler master = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.obj);
			}
		};
		try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0))) {
			SocketChannel client = SocketChannel.open(server.getLocalAddress());
			SocketChannel peer = server.accept();
			new WebSocketReader(master, client, new WebSocketOptions(), "reader").start();
			// One stray 00 byte comes first, then a 13-byte frame of type 03 whose length field
			// 000d matches its size. The reader is expected to skip the stray byte and deliver one
			// HexTextMessage.
			peer.write(ByteBuffer.wrap(BaseVolume.hexStringToBytes("0067696369736b7903000d000000")));
			CloudLink.await(() -> got.size() == 1);
			assertEquals("MQW", ((WebSocketMessage.HexTextMessage) got.get(0)).mEntity.getToMacAdress());
			// Closing the far end is expected to produce a second message, a ConnectionLost.
			peer.close();
			CloudLink.await(() -> got.size() == 2);
			assertTrue(got.get(1) instanceof WebSocketMessage.ConnectionLost);
			client.close();
		}
	}

	@Test
	public void deviceCallsAndTheirFailureCodes() throws Exception {
		link = CloudLink.start().login("frank");
		Listeners sub = new Listeners();
		agent().gotoSubDevice("ACCF23000001", sub);
		assertEquals(1, sub.awaitCode());
		Listeners unknown = new Listeners();
		agent().gotoSubDevice("000000000000", unknown);
		// An unknown device is expected to fail with code 2 and error code 119.
		assertEquals(2, unknown.awaitCode());
		assertEquals(119, unknown.errorCode);
		Listeners list = new Listeners();
		agent().getBindDeviceList(list);
		assertEquals(1, list.awaitCode());
		assertEquals("ACCF23000001", list.devices.get(0).getMacAdress());

		List<GDevice> devices = new ArrayList<GDevice>();
		for (String mac : new String[] { "ACCF23000001", ECHO, "000000000000" }) {
			GDevice device = new GDevice();
			device.setMacAdress(mac);
			device.setDevicePswd("888888");
			devices.add(device);
		}
		Listeners state = new Listeners();
		// queryDeviceState is expected to write each status into its GDevice: 1 for the subscribed
		// device, 4 for the echo device that this user never bound, and 0 for the unknown MAC.
		agent().queryDeviceState(devices, state);
		assertEquals(1, state.awaitCode());
		assertEquals(Arrays.asList(1, 4, 0), Arrays.asList(devices.get(0).getDeviceStatus(),
				devices.get(1).getDeviceStatus(), devices.get(2).getDeviceStatus()));

		Listeners unbind = new Listeners();
		agent().unBindDevice("ACCF23000001", unbind);
		assertEquals(1, unbind.awaitCode());
		Listeners relation = new Listeners();
		agent().deviceRelationBind("ACCF23000001", ECHO, true, relation);
		assertEquals(1, relation.awaitCode());
		assertTrue(link.server.isRelated("ACCF23000001", ECHO));
		Listeners add = new Listeners();
		// The MAC goes out in lower case. The call is still expected to succeed, because the
		// server accepts it in that form.
		new com.example.Study.http.HttpUtl().addDeviceToServer("aabbccddeeff", add);
		assertEquals(1, add.awaitCode());
		Listeners pwd = new Listeners();
		((com.example.Study.interFace.IGlinkTcpFacade) link.service.onBind(null)).onUpdateDevice(ECHO, "000000", "1", pwd);
		assertEquals(2, pwd.awaitCode());

		// With the server stopped, the list call is expected to report 2 but the state query -2.
		// The two calls use different failure codes for a server that is gone.
		link.server.stop();
		Listeners failedList = new Listeners();
		agent().getBindDeviceList(failedList);
		assertEquals(2, failedList.awaitCode());
		Listeners failedState = new Listeners();
		agent().queryDeviceState(devices, failedState);
		assertEquals(-2, failedState.awaitCode());
	}

	@Test
	public void builtFrameCarriesItsLengthAndCheckAndASplitReplyIsJoined() throws Exception {
		link = CloudLink.start();
		try (ServerSocket raw = new ServerSocket(0)) {
			// Points the client at a plain ServerSocket, so the test can read the raw login frame
			// and write the reply by hand.
			System.setProperty("glink.port", "" + raw.getLocalPort());
			GlinkTcpService.strLoginUser = "gus";
			agent().startTcpConnect();
			Socket socket = raw.accept();
			InputStream in = socket.getInputStream();
			// The login frame is 17 bytes: seven header bytes, type 01, length 0011 (17), two zero
			// bytes, 01, the three bytes of the name and a check byte.
			byte[] frame = new byte[17];
			for (int n = 0; n < frame.length;) {
				n += in.read(frame, n, frame.length - n);
			}
			assertEquals("67696369736b79010011000001677573", BaseVolume.bytesToHexString(frame).substring(0, 32));
			// The check must equal getCheck over the 16 bytes before it plus eight 0xff bytes,
			// that is, the frame padded to 24 bytes with 0xff from the check position on.
			byte[] checked = Arrays.copyOf(frame, 24);
			Arrays.fill(checked, 16, 24, (byte) 0xff);
			assertEquals(BaseVolume.getCheck(checked), String.format("%02x", frame[16] & 0xff));

			// The reply body is 19 bytes: the name, the heartbeat seconds 30 at index 3, then
			// zeros. 12 header bytes + 19 + 1 check byte give the length 32, written as 0020.
			byte[] body = new byte[19];
			System.arraycopy("gus".getBytes(), 0, body, 0, 3);
			body[3] = 30;
			String head = "67696369736b7901" + String.format("%04x", 32) + "0000" + BaseVolume.bytesToHexString(body);
			byte[] reply = BaseVolume.hexStringToBytes(head, BaseVolume.getCheck(BaseVolume.hexStringToBytes(head)));
			OutputStream out = socket.getOutputStream();
			// Writing 9 bytes, pausing, then the rest splits the header. The connected broadcast
			// then shows that the client joins a reply that arrives in pieces.
			out.write(reply, 0, 9);
			out.flush();
			Thread.sleep(200);
			out.write(reply, 9, reply.length - 9);
			CloudLink.await(() -> link.has("SOCKET_ON_CONNECTED"));
			socket.close();
		}
	}
}
