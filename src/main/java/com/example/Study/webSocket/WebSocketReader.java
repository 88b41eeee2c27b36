/*
 * Runs a reader thread that pulls bytes from a SocketChannel into a direct ByteBuffer and turns
 * them into messages posted to an Android Handler. run() loops on reads and hands each filled
 * buffer to consumeData(), which chooses handshake parsing or packet parsing from the volatile
 * state field. Because the constructor sets the open state, reading starts with packet parsing.
 * Packet parsing keeps a hex string of unconsumed bytes across reads, resynchronises on a fixed
 * hex marker, reads a length from the header and posts each complete packet through
 * onHexTextMessage(). End of stream, quit() or an exception sets the stop flag and posts a close,
 * lost-connection or error message.
 */
package com.example.Study.webSocket;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.example.Study.BaseVolume;
import com.example.Study.NoCopyByteArrayOutputStream;
import com.example.Study.Utf8Validator;
import com.example.Study.interFace.MessageEntity;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * WebSockets数据读取线程
 * 
 * 状态机: 创建后处于STATE_OPEN状态，quit()后变为STATE_CLOSED，该状态下不再处理数据.
 */
public class WebSocketReader extends Thread {

	private static final String TAG = WebSocketReader.class.getName();
	private static final boolean DEBUG = true;

	private static final int STATE_CLOSED = 0; // 已关闭
	private static final int STATE_CONNECTING = 1; // WebSocket握手状态
	private static final int STATE_CLOSING = 2;// 关闭中
	private static final int STATE_OPEN = 3; // socket已建立，可接收数据.
	private final SocketChannel mSocket;
	private final Handler mMaster;// 回调处理器
	private final WebSocketOptions mOptions;
	/**
	 * Receives raw socket bytes. run() reads into it at its position, and each consumer treats
	 * bytes 0 to position-1 as unread input, then clears or compacts the buffer.
	 */
	private final ByteBuffer mFrameBuffer;
	/**
	 * Volatile because quit() is called from another thread while run() reads it. It holds one of
	 * the four STATE_ constants.
	 */
	private volatile int mState;
	/**
	 * The only loop condition of run(). It is set on end of stream, on a zero-byte read after
	 * quit(), on a handshake server error and in run()'s finally block.
	 */
	private volatile boolean mStopped = false;
	private Utf8Validator mUtf8Validator = new Utf8Validator();
	private NoCopyByteArrayOutputStream mMessagePayload;

	// PRIVATE DATA
	private static class FrameHeader {
		public int mReserved;
	}
	
	public WebSocketReader(Handler master, SocketChannel socket,
			WebSocketOptions options, String threadName) {
		super(threadName);
		mMaster = master;
		mSocket = socket;
		mOptions = options;
		// The extra 14 bytes on top of the maximum frame payload leave room for header bytes, and
		// no single read can take more than the buffer holds.
		mFrameBuffer = ByteBuffer.allocateDirect(options
				.getMaxFramePayloadSize() + 14);
				//+14为了弥补WebSocket的格式长度
		mMessagePayload = new NoCopyByteArrayOutputStream(
				options.getMaxMessagePayloadSize());
		framePayload = new byte[1024];		
		// Starting in STATE_OPEN sends every read straight to processData(). The handshake branch
		// is reached only if the state is STATE_CONNECTING.
		mState = STATE_OPEN;

		if (DEBUG)
			Log.d(TAG, "created");
	}

	/**
	 * Only changes the state. Data read afterwards is not parsed, because consumeData() returns
	 * false when closed. run() stops when a read returns zero bytes, posting a close with code
	 * 1000, or when the stream ends.
	 */
	public void quit() {
		mState = STATE_CLOSED;
		if (DEBUG)
			Log.d(TAG, "quit");
	}
	/**
	 * 主机通知方法
	 * 
	 * @param message
	 */
	protected void notify(Object message) {
		// Takes a pooled Message from the master Handler and queues it, so every on... callback is
		// delivered on that Handler's thread. This overloads Object.notify() by its parameter and
		// does not wake waiting threads.
		Message msg = mMaster.obtainMessage();
		msg.obj = message;
		mMaster.sendMessage(msg);
	}
	/**
	 * ByteArrayToHexString
	 * @param bytes
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	public static String Bytes2HexString(byte[] bytes) { 
        String ret = ""; 
        for (int i = 0; i < bytes.length; i++) { 
        	
            // Masking with 0xFF maps a signed byte to 0..255, and a single digit gets a leading
            // zero, so each byte yields two uppercase characters. For example, byte -1 gives FF,
            // byte 10 gives 0A, and an empty array gives an empty string.
            String hex = Integer.toHexString(bytes[i] & 0xFF); 	    
            if (hex.length() == 1) { 
                hex = '0' + hex; 
            } 
            ret += hex.toUpperCase(); 
        } 
 
        return ret; 
    } 
	/**
	 * Write index into framePayload for processDataN(). It is advanced by the size of each chunk
	 * copied in.
	 */
	int indexProcess = 0; //framePayload缓存数组的索引
	byte[] framePayload = null;//数据缓存数组
	/**
	 * 当前数据包的长度（字节），-2表示尚未从包头解析
	 */
	private int lengs = -2;
	/**
	 * 由于有可能有半包数据接收不完整，所以使用oldData来缓存数据，核对至完整的数据包后，在清空oldData，
	 */
	private String oldData = "";
	@SuppressLint("DefaultLocale")
	private boolean processData() throws Exception {

		// Absolute get(i) copies bytes 0 to position-1 without moving the position. The local
		// framePayload shadows the field.
		int size = mFrameBuffer.position();
		if (size > 0) {
			byte[] framePayload = new byte[size];		
			for (int i = 0; i < size; i++) {
				framePayload[i] = mFrameBuffer.get(i);
			}
			// 缓存接收到的数据
			String received = BaseVolume.bytesToHexString(framePayload);
			mMessagePayload.write(framePayload); // 添加到输出流中
			Log.e("socket测试", "接收数据：" + received);
			
			// Feeds one byte (two hex characters) at a time into oldData, which persists across
			// calls, so a packet split over several reads is assembled here.
			for (int i = 0; i < received.length()/2;i++) {
				oldData+= received.substring(i*2, (i+1)*2);
				// 丢弃包头之前的字节，重新同步
				while (!oldData.startsWith("67696369736b79") && !"67696369736b79".startsWith(oldData)) {
					// Drops one leading byte until oldData starts with the marker or is still a
					// prefix of it. An empty oldData counts as a prefix and stops the loop, so a
					// partial marker at the end of a read waits for the next read.
					oldData = oldData.substring(2);
				}
				// 判断帧头长度是不是够
				if (oldData.indexOf("67696369736b79")==0&&oldData.length() > 18) {
					// lengs在外面是定义的全局私有变量，在connection函数中数据只有16进制数据，所以在这里做判断是MQW发送过来的还是模块发过来的
					// 这里是从头部位去的长度
					if(lengs == -2){
						//根据头部判断，数据转化为字节，一个字节等于十六进制的两个字符,lengs是数据的长度
						lengs = Integer.parseInt(oldData.substring(16,20),16);
						//长度不足以容纳已接收的包头，该包无法匹配，丢弃缓存
						if (lengs * 2 <= oldData.length()) {
							// Reached at the first check after oldData passes 18 characters, which
							// means 20 because it holds whole bytes; that is enough for
							// substring(16,20). Characters 16 to 19 are bytes 8 and 9, read as the
							// unsigned big-endian length of the whole packet in bytes. A length of
							// 10 or less fits inside what is already buffered and could never meet
							// the equality test, so the header is dropped.
							lengs = -2;
							oldData = "";
						}
					}else if(oldData.length()==lengs*2){
						//lengs是数据的长度
						//报文包长度，匹配正确！
						String goodData = oldData.substring(oldData.indexOf("67696369736b79"));
						Log.e("接收数据", "有效数据：" + goodData);
						byte[] tempBytes = BaseVolume.hexStringToBytes(goodData);
						// Byte 7 selects the layout. With value 4 and at least 19 bytes, bytes 12
						// to 17 are the MAC and the payload starts at byte 18; with lengs 25,
						// subBytes receives 18 and 25-18-1 = 6. With value 4 and a shorter packet,
						// nothing is posted. Any other value posts the whole packet tagged MQW.
						if (tempBytes[7]== (byte)0x04) {
							if (lengs >= 19) {
							Log.e("接收数据","模块发来的数据："+goodData);
							byte[] byteMac = new byte[]{tempBytes[12],tempBytes[13],tempBytes[14],tempBytes[15],tempBytes[16],tempBytes[17]};
							//获取到MAC地址。
							String mac = BaseVolume.bytesToHexString(byteMac);
							mac = mac.toUpperCase();
							//截取后面的数据
							byte[] byteData = BaseVolume.subBytes(tempBytes, 18,lengs-18-1);
							
							onHexTextMessage(byteData,mac);
							}
						}else{
							onHexTextMessage(tempBytes,"MQW");
						}
						// Reset so the next byte starts a fresh marker search and header read.
						lengs = -2;
						oldData = "";
					}
				}
			}
			
			// Every byte of this read is now held in oldData, so both buffers are emptied.
			// Returning false ends the consumeData() loop in run().
			mMessagePayload.reset(); // 重置message
			mFrameBuffer.clear(); // 清空数据
		}
		return false;
	}
	
	/**
	 * 将接收的数据追加到framePayload缓存数组中
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private boolean processDataN() throws Exception {
		
		int size = mFrameBuffer.position();
		if (size > 0) {
			// Appends this read to the 1024-byte framePayload at indexProcess. The whole array is
			// then written to mMessagePayload and reset at once, so only framePayload and
			// indexProcess keep data across calls.
			byte[] tempPayload = new byte[size];		
			for (int i = 0; i < size; i++) {
				tempPayload[i] = mFrameBuffer.get(i);
			}
			//接收缓存的数据.
			System.arraycopy(tempPayload, 0, framePayload, indexProcess, size);
			indexProcess += size;
			
			String received = BaseVolume.bytesToHexString(tempPayload);
			Log.e("socket测试", "接收数据：" + received + " ,剩余容量：" + mFrameBuffer.limit());
			mMessagePayload.write(framePayload);//添加到输出流中
			
			mMessagePayload.reset(); // 重置message
			mFrameBuffer.clear(); // 清空数据
			
		}
		return false;
	}
	/**
	 * MaterHandler接收的消息处理方法,握手消息.
	 * 
	 * @param success
	 *            握手结果
	 */
	protected void onHandshake(boolean success) {
		notify(new WebSocketMessage.ServerHandshake(success));
	}

	/**
	 * MaterHandler接收的消息处理方法,Close消息
	 */
	protected void onClose(int code, String reason) {
		notify(new WebSocketMessage.Close(code, reason));		
	}

	/**
	 * MaterHandler接收的消息处理方法,Ping消息
	 * @param payload 反回ping的数据
	 */
	protected void onPing(byte[] payload) {
		notify(new WebSocketMessage.Ping(payload));
	}

	/**
	 * MaterHandler接收的消息处理方法,Pong消息
	 * @param payload ping --- pong 数据
	 */
	protected void onPong(byte[] payload) {
		notify(new WebSocketMessage.Pong(payload));
	}

	/**
	 * MaterHandler接收的消息处理方法：TextMessage
	 * 
	 * @param payload 文字数据
	 * @param macAdress 唯一标识（硬件mac地址）
	 */
	protected void onTextMessage(String payload,String macAdress) {
		MessageEntity msg = new MessageEntity(payload,"",macAdress);
		notify(new WebSocketMessage.TextMessage(msg,null));
	}
	/**
	 * MaterHandler接收的消息处理方法：TextMessage 16进制数据
	 * @param payload
	 * @param macAdress
	 */
	protected void onHexTextMessage(byte[] payload,String macAdress) {
		MessageEntity msg = new MessageEntity(payload,"",macAdress);
		notify(new WebSocketMessage.HexTextMessage(msg,null));
	}

	/**
	 * MaterHandler接收的消息处理方法：二进制数据
	 * @param payload
	 */
	protected void onBinaryMessage(byte[] payload) {
		notify(new WebSocketMessage.BinaryMessage(payload));
	}
/**
 * 
 * @return 是否需要继续消耗数据
 * @throws UnsupportedEncodingException
 */
	private boolean processHandshake() throws UnsupportedEncodingException {

		boolean res = false;
		int pos;
		boolean serverError = false;//服务器是否故障
		
		
		// Scans backwards, so the match found is the last CR LF CR LF in the buffer. With fewer
		// than four bytes the loop does not run and false is returned, which leaves the data for
		// the next read.
		for (pos = mFrameBuffer.position() - 4; pos >= 0; --pos) {
			
			//搜索回车+换行+回车+换行---\r\n\r\n
			if (mFrameBuffer.get(pos + 0) == 0x0D
					&& mFrameBuffer.get(pos + 1) == 0x0A
					&& mFrameBuffer.get(pos + 2) == 0x0D
					&& mFrameBuffer.get(pos + 3) == 0x0A) {
				// Saved before parseHttpStatus() moves the position, so the limit can later mark
				// the end of the received data.
				int oldPosition = mFrameBuffer.position();//获取当前数据域中的位置

				// 取得便于HTTP状态响应解析的缓存
				if (mFrameBuffer.get(0) == 0x48 && mFrameBuffer.get(1) == 0x54
						&& mFrameBuffer.get(2) == 0x54
						&& mFrameBuffer.get(3) == 0x50) {

					Pair<Integer, String> status = null;
					//取的状态码([http 协议基于响应还是请求])
					status = parseHttpStatus();
					//状态码大于三百基本上是故障(重定向，请求出错，服务器故障。。。。)
					//200 - 299：请求成功状态码
					//302：重定向到不同路径，建议未来的请求应该继续使用原来的路径
					//304：与上次获取到的数据相比没有被修改。
					//307：重定向到不同路径
					//403：服务器收到了请求，但是拒绝提供服务。
					//404：服务器找不到所请求的资源。
					//500：服务器内部错误
					//503：服务器无法提供服务
					//服务器故障
					if (status.first.intValue() >= 300) {							
						// Any status of 300 or more counts as a server error.
						this.notify(new WebSocketMessage.ServerError(						
								status.first.intValue(),status.second));
						serverError = true;
					}

				}

				// Position goes to the first byte after the blank line and the limit to the old
				// end. compact() then moves those remaining bytes to the front and leaves the
				// position at their count.
				mFrameBuffer.position(pos + 4);
				mFrameBuffer.limit(oldPosition);
				
				// 丢弃掉已经解析不要的缓存
				mFrameBuffer.compact();

				// On success, true is returned only when frame bytes followed the header, so run()
				// calls consumeData() again in STATE_OPEN. On error, true makes consumeData() run
				// once more in STATE_CLOSED, which returns false.
				if (!serverError) {
					// 需要继续消耗的缓存
					res = mFrameBuffer.position() > 0;
					
					
					mState = STATE_OPEN;//线程变成双向通讯状态！
				} else {
					// 需要继续消耗的缓存
					mState = STATE_CLOSED;//断开连接。
					mStopped=true;
					res=true;
				}

				onHandshake(!serverError);

				break;
			}
		}
		
		return res;
	}

	/**
	 * 解析HTTP头部为键值对
	 * 
	 * @param buffer
	 *            缓存数据
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private Map<String, String> parseHttpHeaders(byte[] buffer)
			throws UnsupportedEncodingException {

		// Lines are split on CRLF and then on colon-space. A line with no separator, or with more
		// than one, is skipped, and a repeated name keeps its last value.
		String text = new String(buffer, "UTF-8");
		Map<String, String> headers = new HashMap<String, String>();
		String[] lines = text.split("\r\n");
		for (String line : lines) {
			if (line.length() > 0) {
				String[] parts = line.split(": ");
				if (parts.length == 2) {
					headers.put(parts[0], parts[1]);
					if (DEBUG)
						Log.w(TAG, String.format("'%s'='%s'", parts[0],
								parts[1]));
				}

			}
		}

		return headers;
	}

	private Pair<Integer, String> parseHttpStatus()
			throws UnsupportedEncodingException {

		int beg, end, i;
		int code = 0;

		// Parse for SPACE ' '
		beg = 4;
		// Starts at index 4, after the four bytes checked by processHandshake(), and finds the
		// first space. The bytes up to the next space are read as digits, each minus 48 and added
		// in base 10, so 1, 0, 1 give 101. The bytes are not checked for being digits.
		while (beg < mFrameBuffer.position() && mFrameBuffer.get(beg) != 0x20) {
			beg++;
		}
		end = beg + 1;
		while (end < mFrameBuffer.position() && mFrameBuffer.get(end) != 0x20) {
			end++;
		}

		beg = beg + 1;
		i = 0;
		while (beg + i < end) {
			int c = mFrameBuffer.get(beg + i) - 48;
			code = code * 10 + c;
			i += 1;
		}

		// Parse for RC LF
		beg = end + 1;
		// The reason text runs from after the second space to the first CR. Reading it leaves the
		// buffer position at that CR.
		end = beg;
		while (end < mFrameBuffer.position() && mFrameBuffer.get(end) != 0x0D) {
			end++;
		}

		byte[] s = new byte[end - beg];
		mFrameBuffer.position(beg);
		mFrameBuffer.get(s, 0, end - beg);
		String msg = new String(s, "UTF-8");

		if (DEBUG)
			Log.w(TAG, String.format("Status: %d (%s)", code, msg));
		return new Pair<Integer, String>(code, msg);

	}

	private boolean consumeData() throws Exception {

		boolean r = false;

		// Dispatches on state. STATE_CLOSED and any other value return false, which ends the while
		// loop in run().
		if (mState == STATE_OPEN || mState == STATE_CLOSING) {
			r = processData();
		} else if (mState == STATE_CONNECTING) {
			r = processHandshake();
		} else if (mState == STATE_CLOSED) {
			// process no more data
			r = false;
		}
		return r;
	}

	@Override
	public void run() {
		if (DEBUG)
			Log.d(TAG, "running");

		// WebSocketException and SocketException are caught before Exception so each maps to its
		// own message type. The finally block leaves mStopped true on every exit.
		try {
			// 只清空缓存中的数据,position会被设为零
			mFrameBuffer.clear();

			// Reads append at the buffer position. A partial handshake stays in place until more
			// bytes arrive, and a zero-byte read repeats the loop unless quit() was called.
			do {
				// 读取流数据
				int len = mSocket.read(mFrameBuffer);
				
				if (len > 0) {
					while (consumeData()) {
					}
					
				} else if (mState == STATE_CLOSED) {
					notify(new WebSocketMessage.Close(1000));
					mStopped = true;
				} else if (len < 0) {
					// 对端已关闭连接
					notify(new WebSocketMessage.ConnectionLost());
					mStopped = true;
				}//线程只受此标记位控制,标记为真的时候退出
			} while (!mStopped);
		} catch (WebSocketException e) {
			if (DEBUG)
				Log.d(TAG, "run() : WebSocketException (" + e.toString() + ")");
			notify(new WebSocketMessage.ProtocolViolation(e));
		} catch (SocketException e) {
			if (DEBUG)
				Log.d(TAG, "run() : SocketException (" + e.toString() + ")");
			notify(new WebSocketMessage.ConnectionLost());
		} catch (Exception e) {
			if (DEBUG)
				Log.d(TAG, "run() : Exception (" + e.toString() + ")");
			notify(new WebSocketMessage.Error(e));
		} finally {
			mStopped = true;
		}
		if (DEBUG)
			Log.d(TAG, "ended");
	}

}
