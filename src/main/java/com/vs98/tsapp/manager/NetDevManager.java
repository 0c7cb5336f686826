/*
 * Manages connections to networked cameras over a P2P tunnel and AV channels, keeping one
 * NetDevice per device id in a lock-guarded map. A single work thread scans the map every 2 s, or
 * sooner when woken, to start a MsgRunnable that connects a device, to queue heartbeats, and to
 * start a CmdRunnable that drains each device's command queue. Public calls from the app mostly
 * just enqueue DeviceCommands. The command worker then sends control messages or starts
 * ChannelStream threads for live video, audio, talk and replay. Results reach the app through a
 * main-thread Handler that looks the device up by id and calls the registered listeners.
 */
package com.vs98.tsapp.manager;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.St_SInfoEx;
import com.tutk.IOTC.sP2PTunnelSessionInfo;
import com.vs98.types.BinaryReader;
import com.vs98.types.ReaderFactory;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.manager.tutk.CppStruct;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Singleton built eagerly by the static instance field. Its constructor initializes both SDK
 * layers and starts the work thread, so loading the class starts background work.
 */
public class NetDevManager {
	// internal callbacks from all user components, created in initHandler()
	private static Handler mainHandler;

	/**
	 * Created at class load. The first getInstance call, including the one made by each NetDevice
	 * constructor, returns this single object.
	 */
	private static NetDevManager instance = new NetDevManager();

	// message codes posted to mainHandler
	private static final int MSG_IOCTRL = 101;
	/**
	 * Each message carries an Intent with a devID extra. MSG_LOGIN adds a boolean succ, MSG_IOCTRL
	 * adds msgType and body, and MSG_ERROR puts the mapped code in arg1.
	 */
	private static final int MSG_LOGIN = 201;
	private static final int MSG_ERROR = 202;
	private static final int MSG_TALK_START = 301;
	private static final int MSG_TALK_END = 302;

	/**
	 * Keyed by device id. addDevice, removeDevice and finalize write it under the write lock; the
	 * work thread, the handler, getDevice and removeDevice read it under the read lock.
	 */
	private Map<String, NetDevice> devices = new HashMap<String, NetDevice>();
	private ReentrantReadWriteLock devicesLock = new ReentrantReadWriteLock();
	private MessageListener messageListener;
	private StatusListener statusListener;
	private P2PTunnelAPIs tunnelApi;
	/**
	 * Monitor the work thread waits on for up to 2 s. enqueue notifies it so a newly queued
	 * command is looked at without waiting out the full interval.
	 */
	private Object workSignal = new Object();
	/**
	 * Set to null by disconnectAll and finalize. reconnectAll then starts a new work thread
	 * instead of queuing commands.
	 */
	private Thread workThread;

	/**
	 * Fed from MsgRunnable as event-list responses arrive: onRecordList once per response, then
	 * onEnd when that response's endflag is 1.
	 */
	public interface RecordSearchListener {
		void onRecordList(ArrayList<CppStruct.SAvEvent> arrayList);

		void onEnd();
	}

	/**
	 * onResult gets 0 when a replay fails to start or a live stream ends, and 1 when a replay
	 * stream ends or the device reports command 7 for it.
	 */
	public interface PlayResultListener {
		void onResult(int type);
	}

	/**
	 * onVideoInfo is called on each codec change. Video passes its code first with zeros
	 * elsewhere, and audio passes 0 first and then codec, rate, channels and sample width.
	 * onFrame's type is 0 for video and 1 for audio, and data is the reader thread's reused
	 * buffer, valid for length bytes only during the call.
	 */
	public interface FrameListener {
		void onVideoInfo(int videoCodec, int audioCodec, int samplePerSecond, int channelCount, int sampleWidth);

		void onFrame(byte[] data, int length, int type, int keyFrame, long pts);
	}

	/**
	 * Called on the main thread through MSG_TALK_START and MSG_TALK_END, which TalkRunnable posts
	 * at its start and end.
	 */
	public interface TalkListener {
		void onTalkState(boolean talking);

		void onTalkEnd();
	}

	/**
	 * Called on the main thread for each forwarded control response, with a private copy of the
	 * message body.
	 */
	public interface MessageListener {
		void onMessage(String devID, int msgid, byte[] msgBody);
	}

	/**
	 * Called on the main thread. onLoginResult reports true on the capability response and false
	 * whenever the session is reset, and onError receives the code mapped by sendError.
	 */
	public interface StatusListener {
		void onError(String devID, String from, int errCode);

		void onLoginResult(String devID, boolean succ);
	}

	/**
	 * One per device, always channel 0, shared by live and replay. sessionHandle is -1 when idle,
	 * equals the device's avHandle for live, or holds a separate replay AV client handle. running
	 * is the stop flag the reader threads poll and waitForStop clears. VideoRunnable sets
	 * sessionHandle back to -1 on exit, which is what waitForStop waits for.
	 */
	public static class ChannelStream {
		/**
		 * Runs one talk session on its own thread. It tells the device a free IOTC channel, serves
		 * audio to it there, and then idles on that channel until talk is stopped.
		 */
		private static class TalkRunnable implements Runnable {
			private ChannelStream session;

			public TalkRunnable(ChannelStream session) {
				this.session = session;
			}

			@Override
			public void run() {
				int i;

				int[] ioType = new int[1];
				byte[] pOutBuf = new byte[200 * 1024];
				CppStruct.SMsgAVIoctrlSpeakerReq req = new CppStruct.SMsgAVIoctrlSpeakerReq();

				Intent intent = new Intent();
				sendMessage(MSG_TALK_START, session.device.getDevID(), intent);
				// The free channel goes into the start request so the device and avServStart3
				// below meet on the same IOTC channel.
				req.channel = IOTCAPIs.IOTC_Session_Get_Free_Channel(session.device.p2pSession);
				req.avChannel = (short) session.channel;

				// speaker start request
				session.sendIoCtrl(848, CppStruct.toBuffer(req));
				// From here processCommand's talkActive check keeps a second TalkRunnable from
				// starting for this stream.
				session.talkActive = true;
				int[] managedPtr = new int[1];
				int avServHandle = AVAPIs.avServStart3(session.device.p2pSession, "", "", 10, 0, req.channel, managedPtr);
				if (isError(avServHandle)) {
					logError("NetDevManager", avServHandle, "avServStart3() error, devID=%s, ch=%d",
							session.device.getDevID(), session.getChannel());
					// The device got the start request above, so it gets the stop too.
					session.talkActive = false;
					// Message 849 is the same stop request sent after a normal end. It keeps the
					// device from staying in talk mode when the local serve call failed.
					session.sendIoCtrl(849, CppStruct.toBuffer(req));
				}
				else {
					// sendAudio checks talkHandle before each send, so audio passed by the app is
					// dropped until this assignment.
					session.device.talkHandle = avServHandle;
					boolean loop = true;
					// The loop ends on interrupt, when the stream's running flag is cleared, when
					// stopTalk clears talkActive, or on one of the fatal codes below.
					while (loop && !Thread.currentThread().isInterrupted() && session.running && session.talkActive) {
						i = AVAPIs.avRecvIOCtrl(session.device.talkHandle, ioType, pOutBuf, pOutBuf.length, 300);
						// Control messages received on the talk channel are only logged. The
						// continue skips the error switch.
						if (i >= 0) {
							switch (ioType[0]) {
								default:
									logInfo("NetDevManager",
											"avRecvIOCtrl(unknow msgcode=%d) = %d, devID=%s, ch=%d", ioType[0], i,
											session.device.getDevID(), session.getChannel());
									continue;
							}
						}
						// Only these three codes end the loop. Any other negative code is ignored
						// and the receive repeats.
						switch (i) {
							case -20016:
							case -20015:
							case AVAPIs.AV_ER_INVALID_SID:
								logError("NetDevManager",
										i, "TalkRunnable() exit, devID=%s, ch=%d", session.device.getDevID(),
										session.getChannel());
								loop = false;
								break;
						}
					}

					session.talkActive = false;
					// The stop request is sent only when the loop ended by interrupt or by a
					// cleared flag, not after a fatal code.
					if (loop) {
						// speaker stop request
						session.sendIoCtrl(849, CppStruct.toBuffer(req));
					}
					// Releasing the handle and resetting it to -1 makes sendAudio stop sending.
					if(session.device.talkHandle != -1) {
						AVAPIs.avServStop(session.device.talkHandle);
						session.device.talkHandle = -1;
					}
				}

				// MSG_TALK_END is posted on each path, including a failed avServStart3, so the
				// listener sees an end after every start.
				intent = new Intent();
				sendMessage(MSG_TALK_END, session.device.getDevID(), intent);

				logInfo("NetDevManager", "TalkRunnable() exit, devID=%s, ch=%d", session.device.getDevID(),
						session.getChannel());
			}
		}

		/**
		 * Pulls audio frames on the stream's current sessionHandle until running is cleared, the
		 * thread is interrupted or a fatal code arrives. VideoRunnable starts it, and live selects
		 * how pts is built.
		 */
		private static class AudioRunnable implements Runnable {
			private boolean live;
			private ChannelStream session;

			public AudioRunnable(ChannelStream session, boolean live) {
				this.session = session;
				this.live = live;
			}

			@Override
			public void run() {
				int i;
				int[] frameNo = new int[1];
				byte[] frameInfoBuf = new byte[24];
				byte[] pOutBuf = new byte[20 * 1024];
				int lastCodecId = 0;

				while (!Thread.currentThread().isInterrupted() && session.running) {
					i = AVAPIs.avRecvAudioData(session.sessionHandle, pOutBuf, pOutBuf.length, frameInfoBuf, frameInfoBuf.length, frameNo);
					if (i < 0) {
						// The loop polls every 5 ms and stops when interrupted.
						if (i == AVAPIs.AV_ER_DATA_NOREADY) {
							// no data yet
							if (sleepMs(5))
								continue;
							// sleepMs returns false only when interrupted. The caught exception
							// clears the interrupt status, so this break is the only way an
							// interrupt during the wait ends the loop.
							break;
						}
						else if (i != -20015 &&
								i != -20016 &&
								i != AVAPIs.AV_ER_INVALID_SID) {
							// Lost and incomplete frames and other non-fatal codes are only
							// logged, and reading goes on.
							if (i == -20014) {
								logInfo("NetDevManager",
										"AudioRunnable().avRecvAudioData() AV_ER_LOSED_THIS_FRAME, devID=%s, ch=%d",
										session.device.getDevID(), session.getChannel());
							}
							else if (i == -20013) {
								logInfo("NetDevManager",
										"AudioRunnable().avRecvAudioData() AV_ER_INCOMPLETE_FRAME, devID=%s, ch=%d",
										session.device.getDevID(), session.getChannel());
							}
							else {
								logInfo("NetDevManager",
										"AudioRunnable().avRecvAudioData() = %d, devID=%s, ch=%d, org size= > %d",
										i, session.device.getDevID(), session.getChannel(), i, pOutBuf.length);
							}
						}
						else {
							// The same three codes that end the talk and message loops end audio
							// too.
							logError("NetDevManager", i, "AudioRunnable().avRecvAudioData() exit, devID=%s, ch=%d",
									session.device.getDevID(), session.getChannel());
							break;
						}
					}
					else {
						CppStruct.FrameInfo frameInfo = CppStruct.fromBuffer(frameInfoBuf, CppStruct.FrameInfo.class);
						// Every received frame counts toward getBitrate, including frames for
						// another channel or frames with no listener.
						session.byteCount += i;
						if (frameInfo.cam_index != session.getChannel()) {
							continue;
						}
						if (session.frameListener == null) {
							continue;
						}
						// The format is reported only when codec_id changes. lastCodecId starts at
						// 0, so the first frame with a non-zero codec_id reports it.
						if (lastCodecId != frameInfo.codec_id) {
							int channelCount;
							int bytesPerSample;
							int codec = 0;
							// Maps the device's codec id to the value the listener receives. Ids
							// not listed here are reported as codec 0.
							switch (frameInfo.codec_id) {
								case 136:
									codec = 983044;
									break;
								case 137:
									codec = 983045;
									break;
								case 138:
									codec = 983042;
									break;
								case 140:
									codec = 983040;
									break;
								case 143:
									codec = 983043;
									break;
							}
							lastCodecId = frameInfo.codec_id;
							// Bit 0 of flags picks stereo, bit 1 picks a sample width of 16 over
							// 8, and the bits from 2 up index the sampling rate. For example,
							// flags 0x0E (binary 1110) gives mono, width 16 and index 3, which is
							// 16000 Hz.
							channelCount = (frameInfo.flags & 1) == 1 ? 2 : 1;
							bytesPerSample = ((frameInfo.flags >> 1) & 1) == 1 ? 16 : 8;
							int samplingRate;
							// Indexes not listed, such as 1, 2 or 4, fall back to 8000.
							switch (frameInfo.flags >> 2) {
								case 0:
									samplingRate = 8000;
									break;
								case 3:
									samplingRate = 16000;
									break;
								case 5:
									samplingRate = 24000;
									break;
								case 6:
									samplingRate = 32000;
									break;
								case 7:
									samplingRate = 44100;
									break;
								case 8:
									samplingRate = 48000;
									break;
								default:
									samplingRate = 8000;
									break;
							}
							session.frameListener.onVideoInfo(0, codec, samplingRate, channelCount, bytesPerSample);
						}
						// timestamp is read as unsigned 32 bits. For replay, utctime fills the
						// high 32 bits, so utctime 1 and timestamp 5 give 0x100000005.
						long pts = toUnsignedLong(frameInfo.timestamp);
						if (!live) {
							pts = (toUnsignedLong(frameInfo.utctime) << 32) | toUnsignedLong(frameInfo.timestamp);
						}
						// Audio frames are always passed with type 1 and keyFrame 0.
						session.frameListener.onFrame(pOutBuf, i, 1, 0, pts);
					}
				}

				logInfo("NetDevManager", "AudioRunnable() exit, devID=%s, ch=%d", session.device.getDevID(),
						session.getChannel());
			}
		}

		/**
		 * Reads control messages on the replay AV client handle while the replay runs. A 795
		 * response with command 7 reports onResult(1) once and ends the replay.
		 */
		private static class ReplayMsgRunnable implements Runnable {
			private ChannelStream session;

			public ReplayMsgRunnable(ChannelStream session) {
				this.session = session;
			}

			@Override
			public void run() {
				int i;

				int[] ioType = new int[1];
				byte[] pOutBuf = new byte[200 * 1024];
				boolean loop = true;
				while (loop && !Thread.currentThread().isInterrupted() && session.running) {
					i = AVAPIs.avRecvIOCtrl(session.sessionHandle, ioType, pOutBuf, pOutBuf.length, 300);
					if (i >= 0) {
						switch (ioType[0]) {
							// playback control response
							case 795:
								CppStruct.SMsgAVIoctrlPlayRecordResp stPlayRecordResp = CppStruct.fromBuffer(pOutBuf,
										CppStruct.SMsgAVIoctrlPlayRecordResp.class);
								if (stPlayRecordResp == null) {
									Log.e("NetDevManager", "run: resp is empty");
									break;
								}
								int command = stPlayRecordResp.command;
								switch (command) {
									case 7:
										if(session.resultListener != null) {
											session.resultListener.onResult(1);
											// Clearing the listener keeps VideoRunnable's final
											// onResult from reporting this end a second time.
											session.resultListener = null;
										}
										loop = false;
										break;
									default:
										logInfo("NetDevManager",
												"AVIOCTRL_RECORD_PLAY_START devid=%s, ch=%d, unknow msgcode: %d ",
												session.device.getDevID(), session.getChannel(), command);
										break;
								}
								break;
							default:
								logInfo("NetDevManager",
										"ReplayMsgRunnable.avRecvIOCtrl(unknow msgcode=%d) = %d, devID=%s, ch=%d",
										ioType[0], i, session.device.getDevID(), session.getChannel());
								break;
						}
					}
					else {
						switch (i) {
							case -20016:
							case -20015:
							case AVAPIs.AV_ER_INVALID_SID:
								logError("NetDevManager",
										i, "ReplayMsgRunnable() exit, devID=%s, ch=%d", session.device.getDevID(),
										session.getChannel());
								loop = false;
								break;
						}
					}
				}

				// Clearing running also stops this replay's VideoRunnable and AudioRunnable,
				// however this loop ended.
				session.running = false;
				logInfo("NetDevManager", "ReplayMsgRunnable() exit, devID=%s, ch=%d", session.device.getDevID(),
						session.getChannel());
			}
		}

		/**
		 * Runs one stream. For live (avIndex -1) it reads on the device's shared AV handle. For
		 * replay it opens its own AV client on avIndex, the index from the device's start
		 * response, and starts ReplayMsgRunnable. It then starts AudioRunnable and reads video
		 * until stopped. Finally it sends the stop request, releases the handle and sets
		 * sessionHandle to -1 for waitForStop.
		 */
		private static class VideoRunnable implements Runnable {
			private int avIndex;
			private ChannelStream session;

			public VideoRunnable(ChannelStream session, int avIndex) {
				this.session = session;
				this.avIndex = avIndex;
			}

			@Override
			public void run() {
				int i;
				int[] frameNo = new int[1];
				byte[] frameInfoBuf = new byte[24];
				byte[] pOutBuf = new byte[1024 * 1024];
				int[] actualSize = new int[1];
				int[] expectedSize = new int[1];
				int[] actualInfoSize = new int[1];

				int lastCodecId = 0;
				int lastUtc = 0;
				boolean reallyRunning = true;
				// waitIFrame drops frames until one with flags 1 arrives, so the listener's first
				// frame after a start, a codec change or a seek is a key frame.
				boolean waitIFrame = true;
				CppStruct.SMsgAVIoctrlAVStream stAVStream = new CppStruct.SMsgAVIoctrlAVStream();
				// avIndex -1 means the live stream, otherwise a replay channel
				boolean liveStream = (-1 == avIndex);

				if (liveStream) {
					stAVStream.channel = session.getChannel();
					stAVStream.streamNo = (byte) session.streamNo;
					stAVStream.sendAudio = (byte) (session.device.supportsAudioIn() ? 1 : 0);
				}
				else {
					// A replay gets its own AV client on the device's P2P session, logged in with
					// the device's user and password.
					int mgr = AVAPIs.avClientStart2(session.device.p2pSession, session.device.getUser(),
							session.device.getPass(), 10, new int[1], avIndex, new int[]{1});
					if (isError(mgr)) {
						session.device.manager.sendError(session.device, getCallerMethodName(), mgr);
						logError("NetDevManager", mgr,
								"avClientStart2: [%s], sid[%d],  user[%s], pass[%s], replay avindex:%d",
								session.device.getDevID(), session.device.p2pSession, session.device.getUser(),
								"******", avIndex);
						if (session.resultListener != null) {
							session.resultListener.onResult(0);
						}
						// Returns before any audio or replay control thread is started for this
						// attempt.
						return;
					}
					// From here sendIoCtrl and the audio thread use the replay handle instead of
					// the device's shared one.
					session.sessionHandle = mgr;
					session.paused = false;
					session.baseTime = 0;
					// ReplayMsgRunnable ends at once while running is false.
					session.running = true;
					new Thread(new ReplayMsgRunnable(session),
							String.format("ReplayMsgRunnable(id=%s, ch=%d)", session.device.getDevID(), session.getChannel()))
							.start();
				}

				// Needed for live as well, since startStream's waitForStop left running false.
				// AudioRunnable would exit at once without it.
				session.running = true;
				new Thread(new AudioRunnable(session, liveStream),
						String.format("AudioRunnable(id=%s, ch=%d)", session.device.getDevID(), session.getChannel()))
						.start();

				long lastNotifyTime = System.currentTimeMillis();
				while (true) {
					// reallyRunning stays true on interrupt or a cleared running flag, meaning the
					// session still works and the device gets a stop request. A fatal receive code
					// sets it false.
					if (Thread.currentThread().isInterrupted()) {
						reallyRunning = true;
						break;
					}
					if (!session.running) {
						reallyRunning = true;
						break;
					}
					i = AVAPIs.avRecvFrameData2(session.sessionHandle, pOutBuf, pOutBuf.length, actualSize, expectedSize, frameInfoBuf, frameInfoBuf.length, actualInfoSize, frameNo);
					if (i < 0) {
						if (i == AVAPIs.AV_ER_DATA_NOREADY) {
							// No frame is ready yet. The loop polls every 5 ms for up to
							// 20 s of silence and then ends the stream, unless playback is paused,
							// which restarts the timer.
							if (System.currentTimeMillis() - lastNotifyTime <= 20000L) {
								if (sleepMs(5))
									continue;
								break;
							}
							else if (session.paused) {
								lastNotifyTime = System.currentTimeMillis();
							}
							else {
								logError("NetDevManager", 0, "VideoRunnable().avRecvFrameData2(), devID=%s, ch=%d, 超时没数据",
										session.device.getDevID(), session.getChannel());
								break;
							}
						}
						else if (i != -20015 &&
								i != -20016 &&
								i != AVAPIs.AV_ER_INVALID_SID) {
							if (i == -20014) {
								logInfo("NetDevManager",
										"VideoRunnable().avRecvFrameData2() AV_ER_LOSED_THIS_FRAME, devID=%s, ch=%d", session.device.getDevID(),
										session.getChannel());
							}
							else if (i == -20013) {
								logInfo("NetDevManager",
										"VideoRunnable().avRecvFrameData2() AV_ER_INCOMPLETE_FRAME, devID=%s, ch=%d", session.device.getDevID(),
										session.getChannel());
							}
							else {
								logInfo("NetDevManager", "VideoRunnable().avRecvFrameData2() = %d, devID=%s, org size=%d > %d", i,
										session.device.getDevID(), session.getChannel(), actualSize[0], pOutBuf.length);
							}
						}
						else {
							logError("NetDevManager", i, "VideoRunnable().avRecvFrameData2() exit, devID=%s, ch=%d",
									session.device.getDevID(), session.getChannel());
							reallyRunning = false;
							break;
						}
					}
					else {
						// notify data received.
						lastNotifyTime = System.currentTimeMillis();
						// Received video counts as device activity. It resets the heartbeat timer
						// and count, so no heartbeat goes out while video flows.
						session.device.touch();
						CppStruct.FrameInfo frameInfo = CppStruct.fromBuffer(frameInfoBuf, CppStruct.FrameInfo.class);
						session.byteCount += i;
						if (frameInfo.cam_index != session.getChannel()) {
							continue;
						}
						if (session.frameListener == null) {
							continue;
						}
						// After a seek, baseTime holds the target utc. With lastUtc 1000 and
						// baseTime 5000, a frame at 1010 is dropped as within 30, a frame at 3000
						// is dropped as before the target, and one at 5002 clears baseTime and
						// waits for a key frame.
						if (!liveStream && session.baseTime > 0) {
							if (Math.abs(frameInfo.utctime - lastUtc) < 30) {
								continue;
							}
							if (frameInfo.utctime < session.baseTime) {
								continue;
							}
							else {
								session.baseTime = 0;
								waitIFrame = true;
							}
						}
						lastUtc = frameInfo.utctime;
						if (lastCodecId != frameInfo.codec_id) {
							lastCodecId = frameInfo.codec_id;
							// Only codec ids 78 and 80 are reported, as 28 and 29. Any codec
							// change still restarts the key-frame wait.
							switch (lastCodecId) {
								case 78:
									session.frameListener.onVideoInfo(28, 0, 0, 0, 0);
									break;
								case 80:
									session.frameListener.onVideoInfo(29, 0, 0, 0, 0);
									break;
							}
							waitIFrame = true;
						}
						if (waitIFrame) {
							if (frameInfo.flags != 1) {
								logInfo("NetDevManager",
										"VideoRunnable().avRecvFrameData2() = %d, devID=%s, ch=%d, org size=%d, not IPC_FRAME_FLAG_IFRAME", i,
										session.device.getDevID(), session.getChannel(), actualSize[0]);
								continue;
							}
							waitIFrame = false;
						}
						long pts = toUnsignedLong(frameInfo.timestamp);
						if (!liveStream) {
							pts = (toUnsignedLong(frameInfo.utctime) << 32) | toUnsignedLong(frameInfo.timestamp);
						}
						// Video frames are passed with type 0, and keyFrame is 1 only when flags
						// is 1.
						session.frameListener.onFrame(pOutBuf, i, 0, frameInfo.flags == 1 ? 1 : 0, pts);
					}
				}
				// Clearing running stops the audio thread and, for replay, the control thread
				// along with this one.
				session.running = false;
				if (liveStream) {
					if (reallyRunning) {
						// stop live stream
						session.sendIoCtrl(767, CppStruct.toBuffer(stAVStream));
						// For live the handle is the device's shared one, so it is not stopped.
						// Only avClientCleanBuf is called on it.
						AVAPIs.avClientCleanBuf(session.sessionHandle);
					}
					// This -1 releases waitForStop, so a following startStream proceeds only after
					// this point.
					session.sessionHandle = -1;
					if (session.talkActive) {
						session.talkActive = false;
					}
				}
				else {
					if (reallyRunning) {
						// The record-play request with command 1 goes through sendIoMsg on the
						// device's main avHandle, not on the replay handle.
						CppStruct.SMsgAVIoctrlPlayRecord req = new CppStruct.SMsgAVIoctrlPlayRecord();
						req.channel = session.getChannel();
						req.command = 1;
						session.device.sendIoMsg(794, CppStruct.toBuffer(req));
					}
					// The replay client is stopped only when its handle is not the device's shared
					// one.
					if (session.sessionHandle != -1 && session.sessionHandle != session.device.avHandle) {
						AVAPIs.avClientStop(session.sessionHandle);
					}
					session.sessionHandle = -1;
				}
				// Live ends report 0 and replay ends report 1. A listener already cleared by
				// processCommand or ReplayMsgRunnable gets nothing.
				if (session.resultListener != null) {
					session.resultListener.onResult(liveStream ? 0 : 1);
				}

				logInfo("NetDevManager", "VideoRunnable() exit, devID=%s, ch=%d, liveStream:%s",
						session.device.getDevID(), session.getChannel(), String.valueOf(liveStream));
			}
		}

		private int channel;
		private int sessionHandle;
		private NetDevice device;
		private int streamNo;
		/**
		 * Summed by the reader threads and reset by getBitrate, which measures the window from
		 * lastRateTime.
		 */
		private long byteCount;
		private long lastRateTime;
		/**
		 * Set by replayPause and replaySeek. While true, VideoRunnable's 20 s silence timer keeps
		 * restarting instead of ending the replay.
		 */
		private boolean paused;
		public FrameListener frameListener = null;
		public PlayResultListener resultListener;
		/**
		 * Seek target utc set by seekTo. While above zero, VideoRunnable drops frames from before
		 * it.
		 */
		private long baseTime;
		private boolean talkActive;
		private boolean running;

		public ChannelStream(NetDevice device, int channel) {
			this.channel = channel;
			this.sessionHandle = -1;
			this.device = device;
			this.streamNo = 0;
			this.talkActive = false;
			this.running = false;
			this.byteCount = 0;
			this.lastRateTime = 0;
		}

		/**
		 * Sends on the stream's own handle. When that is the device's avHandle (live) the call
		 * goes through sendIoMsg; otherwise avSendIOCtrl is called on the replay handle directly.
		 * Returns false while no stream handle is open or on a negative result, and a null payload
		 * is sent as zero bytes.
		 */
		private boolean sendIoCtrl(int ioChannel, byte[] data) {
			boolean returnResult = false;
			int returnCode;
			if (sessionHandle != -1) {
				if (sessionHandle == device.avHandle) {
					returnResult = device.sendIoMsg(ioChannel, data);
				}
				else {
					byte[] byteArray = data == null ? new byte[0] : data;
					logInfo("NetDevManager", "sendCtrlMsg.avSendIOCtrl(ID=%s, handle=%x, msgCode=0x%x, ch=%d, length=%d)",
							device.getDevID(), sessionHandle, ioChannel, getChannel(), byteArray.length);
					returnCode = AVAPIs.avSendIOCtrl(sessionHandle, ioChannel, byteArray, byteArray.length);
					if (isError(returnCode)) {
						logError("NetDevManager",
								returnCode, "sendCtrlMsg.avSendIOCtrl(ID=%s, handle=%x, msgCode=0x%x, ch=%d, length=%d)",
								device.getDevID(), sessionHandle, ioChannel, getChannel(), byteArray.length);
					}
					else {
						returnResult = true;
					}
				}
			}
			return returnResult;
		}

		public int getChannel() {
			return channel;
		}

		/**
		 * Drops locally buffered frames of the open stream and records the target that
		 * VideoRunnable uses to skip frames. Has no effect when no stream is open.
		 */
		public void seekTo(long timestamp) {
			if (sessionHandle != -1) {
				AVAPIs.avClientCleanLocalBuf(sessionHandle);
				baseTime = timestamp;
			}
		}

		/**
		 * Stops any running stream, then reuses the device's AV handle: it sends the live start
		 * request, queues a stream quality request and starts VideoRunnable. Returns false when
		 * the device has no AV handle or the start request fails.
		 */
		public boolean startStream(int streamNo) {
			boolean flag = false;
			waitForStop();
			sessionHandle = device.getAvHandle();
			if (sessionHandle != -1) {
				logInfo("NetDevManager", "startAVDataDeal()  [%s], sid[%d], ch:%d, ioport:%d",
						device.getDevID(), device.p2pSession, getChannel(), sessionHandle);

				this.streamNo = streamNo;
				CppStruct.SMsgAVIoctrlAVStream stAVStream = new CppStruct.SMsgAVIoctrlAVStream();
				stAVStream.channel = getChannel();
				stAVStream.streamNo = (byte) this.streamNo;
				stAVStream.sendAudio = (byte) (device.supportsAudioIn() ? 1 : 0);
				// start live stream
				if (sendIoCtrl(511, CppStruct.toBuffer(stAVStream)) == false) {
					sessionHandle = -1;
					if (talkActive) {
						talkActive = false;
					}
				}
				else {
					CppStruct.SMsgAVIoctrlSetStreamCtrlReq stSetStreamCtrlReq = new CppStruct.SMsgAVIoctrlSetStreamCtrlReq();
					stSetStreamCtrlReq.channel = getChannel();
					stSetStreamCtrlReq.streamNo = (byte) this.streamNo;
					// Stream 1 asks for quality 2, and any other stream number asks for quality 1.
					stSetStreamCtrlReq.quality = (byte) (this.streamNo == 1 ? 2 : 1);
					// Queued rather than sent, because this runs inside processCommand.
					// CmdRunnable sends it on a later pass, since it loops while commands remain.
					device.enqueue(new DeviceCommand(DeviceCommand.DN_CMD_SENDCTRL, 800,
							CppStruct.toBuffer(stSetStreamCtrlReq)));
					// Restarts the bitrate window for the new stream.
					byteCount = 0;
					lastRateTime = System.currentTimeMillis();
					new Thread(new VideoRunnable(this, -1),
							String.format("VideoRunnable(id=%s, ch=%d)", device.getDevID(), getChannel())).start();
					flag = true;
				}
			}
			return flag;
		}

		/**
		 * Blocks until VideoRunnable has set sessionHandle to -1, clearing running so the reader
		 * threads exit. It runs on the command worker, so this device's other queued commands wait
		 * meanwhile.
		 */
		public void waitForStop() {
			while (sessionHandle != -1) {
				if (running) {
					running = false;
				}
				sleepMs(50);
			}
		}

		/**
		 * Returns KB per second with two decimals, hence the factor 100 before integer division.
		 * After at least a second, 512000 bytes in 2000 ms give 51200000000 / 2000 / 1024 = 25000,
		 * returned as 250.0, and the window restarts. Within the first second it returns the bytes
		 * so far in KB, without dividing by time.
		 */
		public float getBitrate() {
			float returnResult = 0.0f;
			int bitrate;
			if (sessionHandle != -1) {
				long now = System.currentTimeMillis();
				long timePassed = now - lastRateTime;
				if (timePassed >= 1000) {
					bitrate = (int) (((byteCount * 100 * 1000) / timePassed) / 1024);
					lastRateTime = now;
					byteCount = 0;
				}
				else {
					bitrate = (int) ((byteCount * 100) / 1024);
				}
				returnResult = ((float) bitrate) / 100.f;
			}
			return returnResult;
		}
	}

	/**
	 * Connection state and command queue for one device. p2pSession and avHandle are -1 while not
	 * connected. MsgRunnable connects, sets online on the capability response and calls
	 * resetSession when it ends. commands is guarded by commandLock and drained by CmdRunnable,
	 * and busy marks that a connect or command worker owns the device.
	 */
	public static class NetDevice extends DevItem {

		private int p2pSession = -1;
		/**
		 * Tunnel session index of a connect still in progress. needsConnect uses it to stop that
		 * attempt after 10 s.
		 */
		private int pendingSession = -1;
		private int avHandle = -1;
		private int talkHandle = -1;
		private boolean msgRunning = false;
		private List<DeviceCommand> commands = new ArrayList<DeviceCommand>();
		private ReentrantLock commandLock = new ReentrantLock();
		private long lastConnectTime = 0;
		private long lastHeartbeat = 0;
		/**
		 * Number of heartbeats sent since the device last sent anything. touch resets it, and
		 * needsHeartbeat queues a relogin while it is above zero.
		 */
		private int heartbeatSeq = 0;
		private boolean busy = false;
		/**
		 * Maps a device port to the mapping index returned by the tunnel agent. resetSession stops
		 * and clears them all.
		 */
		private Map<Integer, Integer> portMappings = new HashMap<Integer, Integer>();

		private boolean talkEnabled;
		private int errCode;
		private boolean online = false;

		private NetDevManager manager = null;

		private ChannelStream stream;

		private CppStruct.SMsgAVIoctrlGetCapacityResp capacity;
		private byte[] rawInfo;

		private TalkListener talkListener;
		private RecordSearchListener searchListener;
		/**
		 * The handle replayStart returns to the app. It is weak so a dropped stream does not stay
		 * reachable through the caller's handle, and stopReplay sets it to null.
		 */
		private WeakReference<ChannelStream> replaySession;

		public NetDevice(DevItem dev) {
			this.manager = NetDevManager.getInstance();
			copyInfo(dev);
			// Every device gets one ChannelStream on channel 0, used for both live and replay.
			stream = new ChannelStream(this, 0);
		}

		private void copyInfo(DevItem dev) {
			setId(dev.getId());
			setDevID(dev.getDevID());
			setUser(dev.getUser());
			setPass(dev.getPass());
			setDevName(dev.getDevName());
		}

		/**
		 * Removes the mapping from the map as it stops it. Does nothing when not connected or when
		 * the port was never mapped.
		 */
		private void stopPortMapping(int port) {
			if (p2pSession != -1 && portMappings.containsKey(port)) {
				manager.tunnelApi.P2PTunnelAgent_StopPortMapping(portMappings.remove(port));
			}
		}

		/**
		 * A device port that is already mapped counts as success without remapping, even if
		 * localPort differs. A negative tunnel result returns false and records nothing.
		 */
		private boolean mapPort(int devPort, int localPort) {
			boolean returnResult = false;
			if (p2pSession != -1) {
				if (portMappings.containsKey(devPort)) {
					returnResult = true;
				}
				else {
					int returnCode = manager.tunnelApi.P2PTunnelAgent_PortMapping(p2pSession, localPort, devPort);
					if (!isError(returnCode)) {
						portMappings.put(devPort, returnCode);
						returnResult = true;
					}
				}
			}
			return returnResult;
		}

		/**
		 * Sends one audio frame on the talk channel with a header of codec 138 and flags 2, which
		 * AudioRunnable's reading would take as mono, width 16, 8000 Hz. The timestamp is the
		 * clock's low 32 bits. Nothing is sent until TalkRunnable has set talkHandle.
		 */
		private void sendAudio(byte[] data) {
			int returnCode;
			if (talkHandle != -1) {
				CppStruct.FrameInfo frameInfo = new CppStruct.FrameInfo();
				frameInfo.codec_id = 138;
				frameInfo.flags = 2;
				frameInfo.timestamp = (int) System.currentTimeMillis();
				byte[] byteArray = CppStruct.toBuffer(frameInfo);
				returnCode = AVAPIs.avSendAudioData(talkHandle, data, data.length, byteArray, byteArray.length);
				if (isError(returnCode)) {
					logError("NetDevManager",
							returnCode,
							"avSendAudioData(length=%d)",
							data.length);
				}
			}
		}

		/**
		 * A non-zero odmID makes MsgRunnable set error -6 and end the session, and it keeps
		 * needsConnect from retrying.
		 */
		private boolean hasOdmId() {
			return capacity != null && capacity.odmID != 0;
		}

		/**
		 * Called on each received message or video frame, and by setOnline.
		 */
		private void touch() {
			lastHeartbeat = System.currentTimeMillis();
			heartbeatSeq = 0;
		}

		/**
		 * Sends on the device's main AV handle. Returns false when not connected or when
		 * avSendIOCtrl returns a negative code.
		 */
		private boolean sendIoMsg(int ioChannel, byte[] data) {
			boolean returnResult = false;
			int returnCode;
			if (avHandle != -1) {
				byte[] byteArray = data == null ? new byte[0] : data;
				// heartbeat requests are not logged
				if (2192 != ioChannel) {
					logInfo("NetDevManager", "sendIOMsg.avSendIOCtrl(ID=%s, handle=%x, msgCode=0x%x, length=%d)",
							getDevID(), avHandle, ioChannel, byteArray.length);
				}
				returnCode = AVAPIs.avSendIOCtrl(avHandle, ioChannel, byteArray, byteArray.length);
				if (isError(returnCode)) {
					logError("NetDevManager", returnCode,
							"sendIOMsg.avSendIOCtrl(ID=%s, handle=%x, msgCode=0x%x, length=%d)",
							getDevID(), avHandle, ioChannel, byteArray.length);
				}
				else {
					returnResult = true;
				}
			}
			return returnResult;
		}

		/**
		 * Runs on MsgRunnable's thread. It reuses an open P2P session, or else takes a free tunnel
		 * session and connects by device id with user and password joined as the auth bytes. It
		 * then clears the command queue and opens the AV client. If the AV client fails, the P2P
		 * session is dropped too, so the next attempt starts from the tunnel connect.
		 */
		private boolean connectDevice() {
			// Stamped at the start so needsConnect's 5 s and 10 s waits count from this attempt.
			lastConnectTime = System.currentTimeMillis();
			if (p2pSession == -1) {
				int freeSession = manager.tunnelApi.P2PTunnelAgent_GetFreeSession();
				if (freeSession < 0) {
					logError("NetDevManager", freeSession, "P2PTunnelAgent_GetFreeSession()");
					return false;
				}
				IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(5000);
				//set the time out period of LAN connecting process.
				IOTCAPIs.IOTC_Setup_LANConnection_Timeout(3000);
				byte[] byteArray = (getUser() + getPass()).getBytes();
				int[] remoteVersion = new int[1];
				// Set only for the blocking connect call, so the work thread can see and stop a
				// connect that hangs.
				pendingSession = freeSession;
				int returnCode = manager.tunnelApi.P2PTunnelAgent_Connect_Parallel(getDevID(), freeSession,
						byteArray, byteArray.length, remoteVersion);
				pendingSession = -1;
				if (isError(returnCode)) {
					manager.sendError(this, getCallerMethodName(), returnCode);
					logError("NetDevManager", returnCode, "P2PTunnelAgent_Connect_Parallel(%s, %d)", getDevID(), freeSession);
					return false;
				}
				p2pSession = returnCode;
				// Mode indexes this array. A negative mode is shown as the last entry, so -1
				// becomes index 3.
				String[] networkModes = { "P2P", "RELAY", "LAN", "UNKNOW" };
				St_SInfoEx sessionInfo = getSessionInfo();
				manager.tunnelApi.P2PTunnel_SetBufSize(p2pSession, 5120 * 1000);
				if (sessionInfo != null && sessionInfo.Mode < networkModes.length) {
					if (sessionInfo.Mode < 0) {
						sessionInfo.Mode = (byte) (networkModes.length - 1);
					}
					// IOTCVersion is printed one byte per field from high to low, so 0x01020304
					// shows as 1.2.3.4.
					logInfo("NetDevManager",
							"startMsgDeal() sid=%d, uid: %s, remote:%s:%d, wan:%s:%d, Mode=%s, NAT[%d], RemoteNAT[%d], Relaytype[%d], IOTCVersion[%d.%d.%d.%d], ",
							p2pSession,
							getDevID(),
							new String(sessionInfo.RemoteIP).trim(),
							sessionInfo.RemotePort,
							new String(sessionInfo.RemoteWANIP).trim(),
							sessionInfo.RemoteWANPort,
							networkModes[sessionInfo.Mode],
							sessionInfo.LocalNatType,
							sessionInfo.RemoteNatType,
							sessionInfo.RelayType,
							sessionInfo.IOTCVersion >> 24 & 0xff,
							sessionInfo.IOTCVersion >> 16 & 0xff,
							sessionInfo.IOTCVersion >> 8 & 0xff,
							sessionInfo.IOTCVersion & 0xff);
				}
			}
			// Commands queued before this login, such as the relogin that caused it, are
			// discarded.
			commandLock.lock();
			commands.clear();
			commandLock.unlock();
			int[] ret = new int[1];
			int[] idx = new int[1];
			int returnCode = AVAPIs.avClientStart2(p2pSession, getUser(), getPass(), 10, ret, 1, idx);
			boolean returnResult;
			if (isError(returnCode)) {
				manager.tunnelApi.P2PTunnelAgent_Disconnect(p2pSession);
				p2pSession = -1;
				manager.sendError(this, getCallerMethodName(), returnCode);
				logError("NetDevManager", returnCode,
						"avClientStart2: [%s], sid[%d],  user[%s], pass[%s]", getDevID(), p2pSession,
						getUser(), "******");
				returnResult = false;
			}
			else {
				avHandle = returnCode;
				returnResult = true;
			}
			return returnResult;
		}

		/**
		 * Runs when MsgRunnable exits. It marks the device offline, posts a failed login and stops
		 * the AV client, every port mapping and the P2P session. Setting p2pSession to -1 is what
		 * ends stopStreams' wait.
		 */
		private void resetSession() {
			msgRunning = false;
			setOnline(false);
			Intent intent = new Intent();
			intent.putExtra("succ", false);
			sendMessage(MSG_LOGIN, getDevID(), intent);
			if (avHandle != -1) {
				AVAPIs.avClientStop(avHandle);
				avHandle = -1;
			}
			for (Iterator<Map.Entry<Integer, Integer>> i = portMappings.entrySet().iterator(); i != null && i.hasNext();) {
				Map.Entry<Integer, Integer> pair = i.next();
				if (pair == null) {
					break;
				}
				manager.tunnelApi.P2PTunnelAgent_StopPortMapping(pair.getValue());
			}
			portMappings.clear();
			if (p2pSession != -1) {
				manager.tunnelApi.P2PTunnelAgent_Disconnect(p2pSession);
				p2pSession = -1;
			}
		}

		/**
		 * Stops the stream first, then clears msgRunning and waits until MsgRunnable's
		 * resetSession has set p2pSession to -1.
		 */
		private void stopStreams() {
			stream.waitForStop();
			while (p2pSession != -1) {
				if (msgRunning) {
					msgRunning = false;
				}
				sleepMs(50);
			}
		}

		public void setTalkEnabled(boolean enabled) {
			talkEnabled = enabled;
		}

		public boolean getTalkEnabled() {
			return talkEnabled;
		}

		public void setErrCode(int code) {
			errCode = code;
		}

		/**
		 * Accepted only while online, except relogin, which must queue while offline. A queued
		 * command with the same type and arg is replaced by the new one. For example, a queued
		 * UP_CMD_STOPLIVE (0x1001) with arg null and a new UP_CMD_STARTLIVE (1) with arg null
		 * cancel out, since 1 + 4096 = 0x1001. Returns true whenever the command is accepted, even
		 * if it cancelled out.
		 */
		public boolean enqueue(DeviceCommand command) {
			boolean returnResult = false;
			if (this.isOnline() || command.type == DeviceCommand.DN_CMD_RELOGIN) {
				boolean addCommand = true;
				commandLock.lock();
				for (Iterator<DeviceCommand> i = commands.iterator(); i.hasNext();) {
					DeviceCommand iterator = i.next();
					// Objects.equals matches two null args too, so commands without an arg
					// collapse by type alone.
					if (iterator.type == command.type && Objects.equals(iterator.arg, command.arg)) {
						i.remove();
					}
					// A queued command whose type is this type plus 4096 is the matching stop.
					// Start and stop then cancel out: the stop is removed and the new start is
					// dropped.
					if (iterator.type == command.type + 4096 && Objects.equals(iterator.arg, command.arg)) {
						i.remove();
						addCommand = false;
					}
				}
				if (addCommand) {
					commands.add(command);
					// The notify happens under workSignal's monitor, as Object.notify requires,
					// and only when a command was actually added.
					synchronized (manager.workSignal) {
						manager.workSignal.notify();
					}
				}
				commandLock.unlock();
				returnResult = true;
			}
			return returnResult;
		}

		/**
		 * Also clears errCode and restarts the heartbeat timer.
		 */
		public void setOnline(boolean status) {
			online = status;
			errCode = 0;
			touch();
		}

		public boolean isOnline() {
			return online;
		}

		/**
		 * Ready means online and with a capability response whose odmID is 0.
		 */
		public boolean isReady() {
			return isOnline() && isOdmFree();
		}

		/**
		 * -4 is what sendError stores for the wrong account or password code. needsConnect stops
		 * retrying while it is set.
		 */
		public boolean isAuthFailed() {
			return errCode == -4;
		}

		public int getErrCode() {
			return errCode;
		}

		public void setBusy(boolean busy) {
			this.busy = busy;
		}

		/**
		 * devType 3 counts as supporting audio in, audio out and PTZ regardless of the flags. A
		 * null capacity, before the capability response, counts as no support.
		 */
		public boolean supportsAudioIn() {
			boolean returnResult;
			if (capacity == null) {
				returnResult = false;
			}
			else {
				if (capacity.devType == 3 || capacity.suportAudioIn != 0) {
					returnResult = true;
				}
				else {
					returnResult = false;
				}
			}
			return returnResult;
		}

		public boolean supportsAudioOut() {
			boolean returnResult;
			if (capacity == null) {
				returnResult = false;
			}
			else {
				if (capacity.devType == 3 || capacity.suportAudioOut != 0) {
					returnResult = true;
				}
				else {
					returnResult = false;
				}
			}
			return returnResult;
		}

		public boolean supportsPTZ() {
			boolean returnResult;
			if (capacity == null) {
				returnResult = false;
			}
			else {
				if (capacity.devType == 3 || capacity.suportPTZ != 0) {
					returnResult = true;
				}
				else {
					returnResult = false;
				}
			}
			return returnResult;
		}

		public boolean isPanoramic() {
			return capacity != null && capacity.devType == 2 ? true : false;
		}

		/**
		 * Returns 0 before the capability response, panoramaMode for devType 2 and -1 for any
		 * other type.
		 */
		public int getPanoramaMode() {
			int returnResult;
			if (capacity == null) {
				returnResult = 0;
			}
			else if (capacity.devType == 2) {
				returnResult = capacity.panoramaMode;
			}
			else {
				returnResult = -1;
			}
			return returnResult;
		}

		public boolean isOdmFree() {
			return capacity != null && capacity.odmID == 0 ? true : false;
		}

		public CppStruct.SMsgAVIoctrlGetCapacityResp getCapacity() {
			return capacity;
		}

		public byte[] getRawInfo() {
			return rawInfo;
		}

		public int getAvHandle() {
			return avHandle;
		}

		public boolean isBusy() {
			return busy;
		}

		/**
		 * Reports false for an offline device even when commands are queued, such as a relogin
		 * queued while offline.
		 */
		public boolean hasCommands() {
			boolean returnResult = false;
			if (isOnline()) {
				commandLock.lock();
				returnResult = !commands.isEmpty();
				commandLock.unlock();
			}
			return returnResult;
		}

		/**
		 * A connect is wanted only when the device is offline, has no auth failure, is not refused
		 * by odmID and has no message loop running. While a connect is pending it waits 10 s from
		 * lastConnectTime, then stops that attempt and returns true. Otherwise retries come at
		 * most every 5 s: 3 s after the last attempt gives false, and 6 s after it, when not busy,
		 * gives true.
		 */
		public boolean needsConnect() {
			boolean returnResult;
			if ((!isOnline() && !isAuthFailed() && !hasOdmId() && !msgRunning)) {
				if (isBusy()) {
					if (pendingSession != -1) {
						if (System.currentTimeMillis() - lastConnectTime < 10000) {
							return false;
						}
						// a connect attempt has been pending too long: abort it
						manager.tunnelApi.P2PTunnelAgent_Connect_Stop_Parallel(getDevID(), pendingSession);
						return true;
					}
					return false;
				}
				if (System.currentTimeMillis() - lastConnectTime < 5000) {
					returnResult = false;
				}
				else {
					returnResult = true;
				}
			}
			else {
				returnResult = false;
			}
			return returnResult;
		}

		/**
		 * Checked every 4 s. If a heartbeat already went unanswered (heartbeatSeq above 0), a
		 * relogin is queued instead of another heartbeat; otherwise it returns true so the work
		 * thread queues one. lastHeartbeat moves to now either way.
		 */
		public boolean needsHeartbeat() {
			boolean returnResult = false;
			if (isOnline() && !isBusy()) {
				long now = System.currentTimeMillis();
				if (now - lastHeartbeat >= 1000 * 4) {
					lastHeartbeat = now;
					if (heartbeatSeq > 0) {
						enqueue(new DeviceCommand(DeviceCommand.DN_CMD_RELOGIN));
						logInfo("NetDevManager",
								"needSendHeart() DN_CMD_RELOGIN");
					}
					else {
						returnResult = true;
					}
				}
			}
			return returnResult;
		}

		/**
		 * Takes one command per call and releases the lock before running it, so enqueue is not
		 * blocked while a command such as waitForStop blocks this worker.
		 */
		public void processCommand() {
			if (isOnline()) {
				DeviceCommand command = null;
				commandLock.lock();
				while (!commands.isEmpty()) {
					command = commands.remove(0);
					// A heartbeat at the head of the queue is dropped when more commands wait
					// behind it.
					if (command.type == DeviceCommand.DN_CMD_HARTBEAT && !commands.isEmpty()) {
						continue;
					}
					else {
						break;
					}
				}
				commandLock.unlock();
				if (command != null) {
					switch (command.type) {
						// stream control commands
						case DeviceCommand.UP_CMD_STOPPREPLAY:
						case DeviceCommand.UP_CMD_STOPLIVE:
							// The listener is cleared first so the stopping VideoRunnable reports
							// nothing.
							stream.resultListener = null;
							stream.waitForStop();
							break;
						case DeviceCommand.UP_CMD_STARTLIVE:
							// For live start, payload is the result listener and arg is the stream
							// number.
							stream.resultListener = (PlayResultListener) command.payload;
							stream.startStream((Integer) command.arg);
							break;
						case DeviceCommand.UP_CMD_STARTTALK:
							if (!stream.talkActive) {
								new Thread(new ChannelStream.TalkRunnable(stream),
										String.format("TalkRunnable(id=%s, ch=%d)", getDevID(),
												stream.getChannel())).start();
							}
							break;
						case DeviceCommand.UP_CMD_STOPTALK:
							// TalkRunnable sees this flag on its next loop, sends the speaker stop
							// request and closes its channel.
							stream.talkActive = false;
							break;
						case DeviceCommand.UP_CMD_SENDTALKMSG:
							stream.sendIoCtrl((Integer) command.arg, (byte[]) command.payload);
							break;

						// device control commands
						case DeviceCommand.DN_CMD_RELOGIN:
							// lastConnectTime 0 lets needsConnect retry as soon as the device is
							// offline. stopStreams blocks until MsgRunnable has reset the session,
							// which makes the device offline.
							lastConnectTime = 0;
							if (isOnline()) {
								stopStreams();
							}
							break;
						case DeviceCommand.DN_CMD_HARTBEAT:
							CppStruct.SMsgAVIoctrlHeartbeatReq stReq = new CppStruct.SMsgAVIoctrlHeartbeatReq();
							// The sequence number doubles as the count of unanswered heartbeats
							// that needsHeartbeat reads.
							stReq.seqNo = ++heartbeatSeq;
							stReq.timeStamp = (int) System.currentTimeMillis();
							sendIoMsg(2192, CppStruct.toBuffer(stReq));
							break;
						case DeviceCommand.DN_CMD_SETPARAM:
						case DeviceCommand.DN_CMD_SENDDATA:
						case DeviceCommand.DN_CMD_PTZCTRL:
						case DeviceCommand.DN_CMD_STARTLISTEVENT:
						case DeviceCommand.DN_CMD_STARTREPLAY:
						case DeviceCommand.DN_CMD_SENDCTRL:
							// For these commands, arg is the control message code and payload the
							// message bytes.
							sendIoMsg((Integer) command.arg, (byte[]) command.payload);
							break;
					}
				}
			}
		}

		/**
		 * Returns null when not connected or when the session check returns a negative code.
		 */
		public St_SInfoEx getSessionInfo() {
			if (p2pSession != -1) {
				St_SInfoEx siEx = new St_SInfoEx();
				int i = IOTCAPIs.IOTC_Session_Check_Ex(p2pSession, siEx);
				if (!isError(i)) {
					return siEx;
				}
			}
			return null;
		}

		/**
		 * Connect-and-receive thread for one device. It connects, asks for capabilities, then
		 * dispatches control messages until a fatal code, until stopStreams clears msgRunning, or
		 * until an odmID refusal. Every run that connected ends in resetSession.
		 */
		private static class MsgRunnable implements Runnable {
			private NetDevice device;

			public MsgRunnable(NetDevice device) {
				this.device = device;
				// busy is raised here, on the work thread, while connecting so the next scan
				// neither starts a second MsgRunnable nor a CmdRunnable for this device.
				device.busy = true;
			}

			@Override
			public void run() {
				int nReadSize;
				int[] pIOCtrlType = new int[1];
				byte[] pData = new byte[200 * 1024];

				Thread.currentThread().setName(String.format("MsgRunnable(id = %s)", device.getDevID()));
				if (!device.connectDevice()) {
					// Restamped on failure so the next try comes 5 s after the failure rather than
					// after its start.
					device.lastConnectTime = System.currentTimeMillis();
					device.busy = false;
					return;
				}
				device.touch();
				// busy is cleared so CmdRunnable can run, but online waits for the capability
				// response. Meanwhile msgRunning keeps needsConnect false.
				device.busy = false;
				device.msgRunning = true;
				// request device capabilities
				device.sendIoMsg(640, null);
				boolean keepMsgRunning = true;
				while (keepMsgRunning && device.msgRunning && !Thread.currentThread().isInterrupted()) {
					nReadSize = AVAPIs.avRecvIOCtrl(device.avHandle, pIOCtrlType, pData, pData.length, 300);
					if (nReadSize >= 0) {
						device.touch();
						byte[] temp;
						Intent intent;
						switch (pIOCtrlType[0]) {
							// responses forwarded to the message listener
							case 785:
							case 787:
							case 817:
							case 819:
							case 833:
							case 835:
							case 883:
							case 897:
							case 929:
							case 945:
							case 2071:
							case 2135:
							case 2179:
							case 2181:
							case 2183:
							case 2185:
							case 2187:
							case 2189:
								intent = new Intent();
								// Copied out because pData is reused by the next receive.
								temp = new byte[nReadSize];
								System.arraycopy(pData, 0, temp, 0, nReadSize);
								intent.putExtra("msgType", pIOCtrlType[0]);
								intent.putExtra("body", temp);
								sendMessage(MSG_IOCTRL, device.getDevID(), intent);
								break;
							// event list response
							case 793:
								CppStruct.SMsgAVIoctrlListEventResp header;
								BinaryReader reader = ReaderFactory.create(new ByteArrayInputStream(pData, 0, nReadSize), ByteOrder.LITTLE_ENDIAN);
								header = CppStruct.readObj(reader, CppStruct.SMsgAVIoctrlListEventResp.class);
								if (device.searchListener != null) {
									ArrayList<CppStruct.SAvEvent> events = new ArrayList<CppStruct.SAvEvent>();
									// Reads at most count events, and a null event ends the list
									// early. A response read while no listener is set is dropped.
									for (int i = 0; i < header.count; i++) {
										CppStruct.SAvEvent event = CppStruct.readObj(reader, CppStruct.SAvEvent.class);
										if (event == null) {
											break;
										}
										events.add(event);
									}
									device.searchListener.onRecordList(events);
									if (header.endflag == 1) {
										device.searchListener.onEnd();
									}
								}
								break;
							// capability response
							case 641:
								BinaryReader ir = ReaderFactory.create(new ByteArrayInputStream(pData, 0, nReadSize), ByteOrder.LITTLE_ENDIAN);
								// Replaced on every capability response. Feature checks such as
								// supportsAudioIn read this value.
								device.capacity = CppStruct.readObj(ir, CppStruct.SMsgAVIoctrlGetCapacityResp.class);
								if (device.hasOdmId()) {
									// -6 is stored and the loop ends, so resetSession marks the
									// device offline and hasOdmId keeps needsConnect from
									// retrying.
									device.setErrCode(-6);
									keepMsgRunning = false;
									break;
								}
								// Only now is the device online, so public calls that need an
								// online device start to work after this point.
								device.online = true;
								intent = new Intent();
								intent.putExtra("succ", true);
								sendMessage(MSG_LOGIN, device.getDevID(), intent);
								break;
							// Responses 801 and 2193 need no handling beyond the touch above.
							case 801:
							case 2193:
								break;
							// playback control response
							case 795:
								CppStruct.SMsgAVIoctrlPlayRecordResp stPlayRecordResp = CppStruct.fromBuffer(pData,
										CppStruct.SMsgAVIoctrlPlayRecordResp.class);
								if (stPlayRecordResp == null) {
									Log.e("NetDevManager", "run: resp is empty");
									// The response is dropped and the message loop goes on.
									break;
								}
								int command = stPlayRecordResp.command;
								// A response for command 16 answers replayStart. A negative result
								// reports 0 to the listener, and any other result is the AV index
								// the replay VideoRunnable opens.
								if (device.replaySession != null) {
									switch (command) {
										case 16: {
											if (stPlayRecordResp.result < 0) {
												logError("NetDevManager",
														stPlayRecordResp.result,
														"AVIOCTRL_RECORD_PLAY_START error devid=%s, ch=%d",
														device.getDevID(),
														device.replaySession.get().getChannel());
												ChannelStream replay = device.replaySession.get();
												if (replay != null && replay.resultListener != null) {
													replay.resultListener.onResult(0);
												}
											}
											else {
												new Thread(new ChannelStream.VideoRunnable(
														device.replaySession.get(),
														stPlayRecordResp.result),
														String.format("VideoRunnable(id=%s, ch=%d, replay)",
																device.getDevID(),
																device.replaySession.get().getChannel())).start();
											}
											break;
										}
										// Command 7 reports 1 here, without clearing the listener.
										case 7: {
											ChannelStream replay = device.replaySession.get();
											if (replay != null && replay.resultListener != null) {
												replay.resultListener.onResult(1);
											}
											break;
										}
										default:
											logInfo("NetDevManager",
													"IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP devid=%s, ch=%d, unknow msgcode: %d ",
													device.getDevID(), device.replaySession.get().getChannel(), command);
									}
								}
								break;

							default:
								logInfo("NetDevManager", "avRecvIOCtrl(unknow msgcode=0x%x) = %d, devID=%s",
										pIOCtrlType[0], nReadSize, device.getDevID());
								break;
						}
					}
					else {
						switch (nReadSize) {
							case -20016:
							case -20015:
							case AVAPIs.AV_ER_INVALID_SID:
								logError("NetDevManager", nReadSize, "MsgRunnable() exit, devID=%s",
										device.getDevID());
								keepMsgRunning = false;
								break;
						}
					}
				}
				// Reached on every exit from the loop, including the odmID refusal, so the device
				// always ends offline with its sessions closed.
				device.resetSession();

				logInfo("NetDevManager", "MsgRunnable() exit, devID=%s", device.getDevID());
			}
		}
	}

	/**
	 * Scan loop run on the work thread. It decides per device whether to connect, heartbeat or
	 * drain commands, and hands that work to pool threads.
	 */
	private class WorkRunnable implements Runnable {
		private NetDevManager manager;

		/**
		 * Drains one device's queue on a pool thread. busy is set in the constructor, on the work
		 * thread, so the next scan cannot start a second worker before this one runs.
		 */
		private class CmdRunnable implements Runnable {
			private NetDevice device;

			CmdRunnable(NetDevice device) {
				this.device = device;
				this.device.setBusy(true);
			}

			@Override
			public void run() {
				Thread.currentThread().setName(String.format("CmdRunnable(id = %s)", device.getDevID()));
				while (device.hasCommands() && !Thread.currentThread().isInterrupted()) {
					device.processCommand();
				}
				// Commands queued after the last hasCommands check are picked up by a later scan.
				device.setBusy(false);
			}
		}

		public WorkRunnable(NetDevManager manager) {
			this.manager = manager;
		}

		@Override
		public void run() {
			boolean running = true;
			// A cached pool gives each concurrent MsgRunnable or CmdRunnable its own thread. These
			// tasks block for long periods.
			ExecutorService executor = Executors.newCachedThreadPool();
			Iterator<Map.Entry<String, NetDevice>> iterator;

			while (running) {
				// The read lock is held for the whole scan, so addDevice and removeDevice writers
				// wait until it ends.
				manager.devicesLock.readLock().lock();
				for (iterator = manager.devices.entrySet().iterator(); iterator != null && iterator.hasNext();) {
					if (Thread.currentThread().isInterrupted()) {
						running = false;
						break;
					}
					Map.Entry<String, NetDevice> pair = iterator.next();
					if (pair == null) {
						break;
					}
					NetDevice device = pair.getValue();
					// A device that needs connecting gets only a MsgRunnable in this pass.
					if (device.needsConnect()) {
						executor.execute(new NetDevice.MsgRunnable(device));
						continue;
					}
					if (device.needsHeartbeat()) {
						device.enqueue(new DeviceCommand(DeviceCommand.DN_CMD_HARTBEAT));
					}
					if (!device.isBusy() && device.hasCommands()) {
						executor.execute(new CmdRunnable(device));
					}
				}
				manager.devicesLock.readLock().unlock();
				try {
					// A notify wakes the thread only if it is already waiting, so commands queued
					// during a scan are seen within 2 s.
					synchronized (workSignal) {
						workSignal.wait(2000);
					}
				} catch (InterruptedException e) {
					break;
				}
			}
			// Shutdown.
			executor.shutdown();

			logInfo("NetDevManager", "WorkRunnable() exit");
		}
	}

	private NetDevManager() {
		super();
		initialize();
	}

	/**
	 * Reads an int as unsigned 32 bits, so -1 becomes 4294967295.
	 */
	public static final long toUnsignedLong(int value) {
		return value & 0xffffffffL;
	}

	/**
	 * SDK calls return a handle, length or zero on success, and any negative value is taken as an
	 * error code.
	 */
	private static boolean isError(int returnCode) {
		return returnCode < 0;
	}

	/**
	 * Returns false when interrupted. The catch clears the interrupt status, so callers must act
	 * on the result.
	 */
	public static boolean sleepMs(int ms) {
		boolean slept = false;
		try {
			Thread.sleep(ms);
			slept = true;
		} catch (InterruptedException e) {
		}
		return slept;
	}

	/**
	 * Logged at warning level, with the error code placed before the message.
	 */
	private static void logError(String tag, int errCode, String format, Object... args) {
		Log.w(tag, "eLog: errCode[" + errCode + "], " + String.format(format, args));
	}

	private static void logInfo(String tag, String format, Object... args) {
		Log.i(tag, "iLog: " + String.format(format, args));
	}

	/**
	 * sendError receives its result as the from field, which reaches StatusListener.onError.
	 */
	private static final String getCallerMethodName() {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		String methodName;
		// Starting at index 2 skips the first frames of the stack walk. The first method name
		// without "getCallerMethodName", this method's own, is returned, or "" if none is found.
		for (int i = 2; i < stackTrace.length; i++) {
			StackTraceElement element = stackTrace[i];
			if (!element.getMethodName().contains("getCallerMethodName")) {
				methodName = element.getMethodName();
				return methodName;
			}
		}
		methodName = "";
		return methodName;
	}

	// Accepts a device id string, a DevItem or a NetDevice.
	private <T> String toDevID(T id) {
		// Classes are matched exactly, so a DevItem subclass other than NetDevice, or any other
		// type, gives an empty string.
		return id != null
				? id.getClass().equals(String.class) ? (String) id
				: id.getClass().equals(DevItem.class) ? ((DevItem) id).getDevID()
				: id.getClass().equals(NetDevice.class) ? ((NetDevice) id).getDevID() : "" : "";
	}

	/**
	 * Adds devID to the Intent and posts it to the main thread. Nothing happens until initHandler
	 * has created the handler.
	 */
	private static void sendMessage(int what, String devID, Intent intent) {
		if (mainHandler != null) {
			Message message = Message.obtain();
			intent.putExtra("devID", devID);
			message.what = what;
			message.obj = intent;
			mainHandler.sendMessage(message);
		}
	}

	/**
	 * Maps SDK codes to app codes: wrong account or password to -4, -48 to -7, -10 to -3, and -90
	 * or any unlisted code to -5, with unlisted codes logged. A code equal to the device's current
	 * errCode is not reported again. Otherwise it is stored, and -4 then stops needsConnect from
	 * retrying.
	 */
	private void sendError(NetDevice device, String from, int errorCode) {
		int code = -5;
		if (mainHandler != null) {
			switch (errorCode) {
				case AVAPIs.AV_ER_WRONG_VIEWACCorPWD:
					code = -4;
					break;
				case -90:
					break;
				case -48:
					code = -7;
					break;
				case -10:
					code = -3;
					break;
				default:
					logError("NetDevManager", 0,
							"sendErrToHandler(), \u672a\u8f6c\u4e49\u7684\u9519\u8bef\u7801[%d], devid[%s]",
							errorCode, device.getDevID());
					break;
			}
			if (code != -1) {
				if (code == device.getErrCode()) {
					return;
				}
				device.setErrCode(code);
			}
			Intent intent = new Intent();
			Message message = Message.obtain();
			intent.putExtra("devID", device.getDevID());
			intent.putExtra("from", from);
			message.arg1 = code;
			message.what = MSG_ERROR;
			message.obj = intent;
			mainHandler.sendMessage(message);
		}
	}

	/**
	 * Sets up the tunnel agent with a callback that only logs, initializes the AV layer, tries to
	 * create the handler and starts the work thread at priority 7.
	 */
	private void initialize() {
		tunnelApi = new P2PTunnelAPIs(new P2PTunnelAPIs.IP2PTunnelCallback() {
			@Override
			public void onTunnelStatusChanged(int status, int errorCode) {
				logInfo("NetDevManager", "onTunnelStatusChanged(%d, %d)", status, errorCode);
			}

			@Override
			public int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo info) {
				logInfo("NetDevManager", "onTunnelSessionInfoChanged(%s)", info);
				return 0;
			}
		});
		tunnelApi.P2PTunnelAgentInitialize(4);
		AVAPIs.avInitialize(100);
		initHandler();

		workThread = new Thread(new WorkRunnable(this), "mWorkThread");
		workThread.setPriority(5 + 2);
		workThread.start();
	}

	// The handler is only created on the main thread.
	private void initHandler() {
		// When getInstance is first called off the main thread the handler stays null.
		// setMessageListener and setStatusListener try again.
		if (mainHandler == null && Looper.getMainLooper() == Looper.myLooper()) {
			// The no-argument Handler binds to the current looper, which the check above makes the
			// main one.
			mainHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Intent intent = (Intent) msg.obj;
					if (intent == null) {
						logError("NetDevManager", 0,
								"handleMessage: \u6d88\u606f\u6765\u6e90\u9519\u8bef,\u6d88\u606f\u7801[%d]",
								msg.what);
					}
					else {
						String devID = intent.getStringExtra("devID");
						devicesLock.readLock().lock();
						// Events for a device removed after they were posted are logged and
						// dropped.
						NetDevice device = devices.get(devID);
						devicesLock.readLock().unlock();
						if (device == null) {
							logError("NetDevManager", 0, "handleMessage: \u8bbe\u5907ID\u4e0d\u5b58\u5728[%s]",
									devID);
						}
						else {
							switch (msg.what) {
								case MSG_IOCTRL:
									if (messageListener != null) {
										messageListener.onMessage(device.getDevID(), intent.getIntExtra("msgType", 0),
												intent.getByteArrayExtra("body"));
									}
									break;
								case MSG_LOGIN:
									if (statusListener != null) {
										statusListener.onLoginResult(device.getDevID(), intent.getBooleanExtra("succ", false));
									}
									break;
								case MSG_ERROR:
									if (statusListener != null) {
										statusListener.onError(device.getDevID(), intent.getStringExtra("from"), msg.arg1);
									}
									break;
								case MSG_TALK_START:
									if (device.talkListener != null) {
										device.talkListener.onTalkState(true);
									}
									break;
								case MSG_TALK_END:
									if (device.talkListener != null) {
										device.talkListener.onTalkEnd();
									}
									break;
								default:
									break;
							}
						}
					}
				}
			};
		}
	}

	/**
	 * Maps the app's PTZ command numbers to the device's control values; for example, ptzCmd 2
	 * sends control 7. Commands 33 and 35 carry param1 as a point and the rest as speed; param2 is
	 * only logged. Unlisted commands are logged and nothing is sent. Every PTZ command shares type
	 * and arg 4097, so a queued, unsent one is replaced by the next.
	 */
	public <T> void sendPtzCmd(T id, int ptzCmd, byte param1, int param2) {
		NetDevice device = getOnlineDevice(toDevID(id));
		if (device != null) {
			CppStruct.SMsgAVIoctrlPtzCmd ptzCmdReq = new CppStruct.SMsgAVIoctrlPtzCmd();
			ptzCmdReq.channel = (byte) device.stream.getChannel();
			switch (ptzCmd) {
			case 0:
				ptzCmdReq.control = 0;
				ptzCmdReq.speed = param1;
				break;
			case 1:
				ptzCmdReq.control = 2;
				ptzCmdReq.speed = param1;
				break;
			case 2:
				ptzCmdReq.control = 7;
				ptzCmdReq.speed = param1;
				break;
			case 3:
				ptzCmdReq.control = 6;
				ptzCmdReq.speed = param1;
				break;
			case 4:
				ptzCmdReq.control = 8;
				ptzCmdReq.speed = param1;
				break;
			case 5:
				ptzCmdReq.control = 1;
				ptzCmdReq.speed = param1;
				break;
			case 6:
				ptzCmdReq.control = 5;
				ptzCmdReq.speed = param1;
				break;
			case 7:
				ptzCmdReq.control = 3;
				ptzCmdReq.speed = param1;
				break;
			case 8:
				ptzCmdReq.control = 4;
				ptzCmdReq.speed = param1;
				break;
			case 12:
				ptzCmdReq.control = 21;
				ptzCmdReq.speed = param1;
				break;
			case 13:
				ptzCmdReq.control = 22;
				ptzCmdReq.speed = param1;
				break;
			case 14:
				ptzCmdReq.control = 23;
				ptzCmdReq.speed = param1;
				break;
			case 15:
				ptzCmdReq.control = 24;
				ptzCmdReq.speed = param1;
				break;
			case 16:
				ptzCmdReq.control = 26;
				ptzCmdReq.speed = param1;
				break;
			case 17:
				ptzCmdReq.control = 25;
				ptzCmdReq.speed = param1;
				break;
			case 33:
				ptzCmdReq.control = 10;
				ptzCmdReq.point = param1;
				break;
			case 35:
				ptzCmdReq.control = 12;
				ptzCmdReq.point = param1;
				break;
			default:
				logError("NetDevManager", 0, "sendPTZCtrl(cmd=%d, param1=%d, param2=%d)未处理",
						ptzCmd, param1, param2);
				return;
			}
			DeviceCommand command = new DeviceCommand(DeviceCommand.DN_CMD_PTZCTRL,
					4097, CppStruct.toBuffer(ptzCmdReq));
			device.enqueue(command);
		}
	}

	/**
	 * Also tries to create the handler, so calling this on the main thread is enough to start
	 * delivery.
	 */
	public void setMessageListener(MessageListener l) {
		initHandler();
		messageListener = l;
	}

	public void setStatusListener(StatusListener l) {
		initHandler();
		statusListener = l;
	}

	/** A closing screen drops its listeners, unless a newer screen has set its own since. */
	public void removeListeners(Object l) {
		// Compared by identity, so an object registered as both listeners is cleared from both.
		if (statusListener == l) {
			statusListener = null;
		}
		if (messageListener == l) {
			messageListener = null;
		}
	}


	/**
	 * Clears the map, interrupts the work thread and deinitializes the AV and tunnel layers.
	 */
	@Override
	public void finalize() {
		devicesLock.writeLock().lock();
		devices.clear();
		devicesLock.writeLock().unlock();

		if (workThread != null) {
			workThread.interrupt();
			workThread = null;
		}

		AVAPIs.avDeInitialize();
		tunnelApi.P2PTunnelAgentDeInitialize();
	}

	public static NetDevManager getInstance() {
		return instance;
	}

	/**
	 * A new id gets a NetDevice, is passed to DevCheckManager and queues a relogin. A known id
	 * gets its info refreshed and queues a relogin only if the user or password changed, with
	 * nulls taken as empty. errCode is cleared first so an earlier auth failure no longer blocks
	 * reconnecting.
	 */
	public NetDevice addDevice(DevItem dev) {
		NetDevice device = null;
		if(dev != null) {
			boolean changed = true;
			devicesLock.readLock().lock();
			device = devices.get(dev.getDevID());
			devicesLock.readLock().unlock();

			if(device == null) {
				device = new NetDevice(dev);
				devicesLock.writeLock().lock();
				devices.put(device.getDevID(), device);
				devicesLock.writeLock().unlock();
				DevCheckManager.getInstance().addCheck(dev);
			} else {
				if(dev.getUser() == null) {
					dev.setUser("");
				}
				if(dev.getPass() == null) {
					dev.setPass("");
				}
				// For example, stored user "admin" with pass "" against a new pass "1" counts as
				// changed.
				changed = !dev.getUser().equals(device.getUser()) || !dev.getPass().equals(device.getPass());
				device.copyInfo(dev);
			}

			if(changed) {
				device.setErrCode(0);
				device.enqueue(new DeviceCommand(DeviceCommand.DN_CMD_RELOGIN));
			}

		}

		return device;
	}

	/**
	 * Adds or updates each given device, removes registered ones missing from the list, and
	 * returns the NetDevices in input order. A null list returns all current devices instead.
	 */
	public List<NetDevice> syncDevices(List<DevItem> devices) {
		List<NetDevice> ret = new ArrayList<NetDevice>();
		if(devices != null) {
			Set<String> devIds = new HashSet<String>();
			for (DevItem dev : devices) {
				NetDevice device = addDevice(dev);
				ret.add(device);
				devIds.add(device.getDevID());
			}
			devicesLock.readLock().lock();
			Set<String> removedIds = new HashSet<String>(this.devices.keySet());
			devicesLock.readLock().unlock();
			removedIds.removeAll(devIds);
			if(!removedIds.isEmpty()) {
				for(Object id : removedIds) {
					removeDevice(id);
				}
			}
		} else {
			ret.addAll(this.devices.values());
		}

		return ret;
	}

	/**
	 * The read lock is released before the write lock is taken, because a ReentrantReadWriteLock
	 * cannot upgrade. stopStreams then runs on the caller's thread and blocks until the session
	 * has closed.
	 */
	public <T> void removeDevice(T id) {
		devicesLock.readLock().lock();
		NetDevice device = devices.get(id);
		if (device != null) {
			devicesLock.readLock().unlock();
			devicesLock.writeLock().lock();
			devices.remove(device.getDevID());
			devicesLock.writeLock().unlock();
			device.stopStreams();
		} else {
			devicesLock.readLock().unlock();
		}
	}

	/**
	 * Sent at once on the caller's thread, not queued, and dropped while no talk channel is open.
	 */
	public <T> void sendAudioData(T id, byte[] sound) {
		NetDevice device = getOnlineDevice(toDevID(id));
		if (device != null) {
			device.sendAudio(sound);
		}
	}

	/**
	 * With a work thread, queues relogin (true) or heartbeat (false) on each device; enqueue drops
	 * the heartbeat for offline devices. Without one, as after disconnectAll, it only starts a new
	 * work thread.
	 */
	public void reconnectAll(boolean reconnect) {
		logInfo("NetDevManager", "reconnectAll: " + reconnect);
		if (workThread != null) {
			Iterator<Map.Entry<String, NetDevice>> iterator = devices.entrySet().iterator();
			for (; iterator != null && iterator.hasNext();) {
				Map.Entry<String, NetDevice> pair = iterator.next();
				if (pair == null) {
					return;
				}
				NetDevice device;
				device = pair.getValue();
				if (reconnect) {
					device.enqueue(new DeviceCommand(
							DeviceCommand.DN_CMD_RELOGIN));
					logInfo("NetDevManager", "reconnectAll() DN_CMD_RELOGIN, devID=%s", device.getDevID());
				}
				else {
					device.enqueue(new DeviceCommand(
							DeviceCommand.DN_CMD_HARTBEAT));
					logInfo("NetDevManager", "reconnectAll() DN_CMD_HARTBEAT, devID=%s", device.getDevID());
				}
			}
		}
		else {
			workThread = new Thread(new WorkRunnable(this), "mWorkThread");
			workThread.setPriority(5 + 2);
			workThread.start();
		}
	}

	/**
	 * Stops the work thread, then stops every device's streams and sessions on a helper thread.
	 * Each stopStreams blocks until that device's MsgRunnable has reset, and the helper keeps
	 * running past the join limit if that takes longer.
	 */
	public void disconnectAll() {
		logInfo("NetDevManager", "disconnectAll: ");
		if (workThread != null) {
			workThread.interrupt();
			workThread = null;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Iterator<Map.Entry<String, NetDevice>> iterator = devices.entrySet()
						.iterator();
				for (; iterator != null && iterator.hasNext();) {
					Map.Entry<String, NetDevice> pair = iterator.next();
					if (pair == null) {
						break;
					}
					NetDevice device = pair.getValue();
					device.stopStreams();
				}
			}
		});
		thread.setPriority(5 + 5);
		thread.start();
		try {
			// join()最长时间为3S
			thread.join(1000 * 3);
		} catch (InterruptedException e) {
			logInfo("NetDevManager", "disconnectAll() Exception, thread exit timeout");
		}
	}

	/**
	 * Returns null for an unknown id or an offline device.
	 */
	private NetDevice getOnlineDevice(String devID) {
		NetDevice device = devices.get(devID);
		if (device == null || !device.isOnline()) {
			return null;
		}
		return device;
	}

	/**
	 * type is the command's arg, so a queued config of the same type is replaced by the newer one.
	 */
	public <T> boolean sendConfig(T id, final int type, final byte[] config) {
		NetDevice device;
		if ((device = getOnlineDevice(toDevID(id))) == null) {
			return false;
		}

		return device.enqueue(new DeviceCommand(DeviceCommand.DN_CMD_SETPARAM, type, config));
	}

	public <T> boolean sendIoMessage(T id, final int msgCode, final byte[] ioData) {
		NetDevice device;
		if ((device = getOnlineDevice(toDevID(id))) == null) {
			return false;
		}

		return device.enqueue(new DeviceCommand(DeviceCommand.DN_CMD_SENDDATA, msgCode, ioData));
	}

	/**
	 * The frame listener is set at once. The stream starts when CmdRunnable runs
	 * startStream(streamType), so the return value says only whether the command was queued, and
	 * the result listener gets the outcome.
	 */
	public <T> boolean startLiveStream(T id, final int streamType, FrameListener listener,
											   PlayResultListener result) {
		boolean returnResult = false;
		NetDevice device;
		if ((device = getOnlineDevice(toDevID(id))) != null && device.stream != null) {
			device.stream.frameListener = listener;
			returnResult = device.enqueue(new DeviceCommand(
					DeviceCommand.UP_CMD_STARTLIVE, streamType, result));
		}
		return returnResult;
	}

	/**
	 * processCommand clears the result listener and waits for the stream threads to finish.
	 */
	public <T> void stopLive(T id) {
		NetDevice device;
		if ((device = getOnlineDevice(toDevID(id))) != null) {
			device.enqueue(new DeviceCommand(DeviceCommand.UP_CMD_STOPLIVE));
		}
	}

	/**
	 * Each call may restart the measuring window, so polling from two places splits the count
	 * between them.
	 */
	public <T> float getBitrate(T id) {
		NetDevice device;
		if ((device = getOnlineDevice(toDevID(id))) != null) {
			if (device.stream != null) {
				return device.stream.getBitrate();
			}
		}
		return 0.0f;
	}

	/**
	 * Returns false when offline or without audio-out support, which includes the time before the
	 * capability response.
	 */
	public <T> boolean startTalk(T id, TalkListener listener) {
		boolean returnResult = false;
		NetDevice device;
		if ((device = getOnlineDevice(toDevID(id))) != null) {
			if (device.supportsAudioOut()) {
				device.talkListener = listener;
				returnResult = device.enqueue(new DeviceCommand(DeviceCommand.UP_CMD_STARTTALK));
			}
		}
		return returnResult;
	}

	public <T> void stopTalk(T id) {
		NetDevice device;
		if ((device = getOnlineDevice(toDevID(id))) != null) {
			device.enqueue(new DeviceCommand(DeviceCommand.UP_CMD_STOPTALK));
		}
	}

	/**
	 * Maps at once on the caller's thread rather than through the queue.
	 */
	public <T> boolean addPortMapping(T id, int devPort, int localPort) {
		NetDevice device = getOnlineDevice(toDevID(id));
		if (device == null) {
			return false;
		}
		return device.mapPort(devPort, localPort);
	}

	public <T> void stopPortMapping(T id, int devPort) {
		NetDevice device;
		if ((device = getOnlineDevice(toDevID(id))) != null) {
			device.stopPortMapping(devPort);
		}
	}

	/**
	 * Asks for events of type 0 on the stream's channel for the given day, ending at 23:59:59.
	 * Results arrive through MsgRunnable's event-list handling, and a new search replaces the
	 * previous listener.
	 */
	public <T> boolean searchRecordFile(T id, CppStruct.STimeDay day,
												   RecordSearchListener listener) {
		boolean returnResult = false;
		NetDevice device = getOnlineDevice(toDevID(id));
		if (device == null) {
			Log.e("NetDevManager", "searchRecordFile: 获取的Devnode为空!");
		}
		else {
			ChannelStream stream = device.stream;
			if (stream != null) {
				device.searchListener = listener;

				CppStruct.SMsgAVIoctrlListEventReq stListEvent = new CppStruct.SMsgAVIoctrlListEventReq();
				stListEvent.channel = stream.getChannel();
				stListEvent.event = 0;
				stListEvent.stStartTime.year = day.year;
				stListEvent.stStartTime.month = day.month;
				stListEvent.stStartTime.day = day.day;
				stListEvent.stEndTime.year = day.year;
				stListEvent.stEndTime.month = day.month;
				stListEvent.stEndTime.day = day.day;
				stListEvent.stEndTime.hour = (byte) 23;
				stListEvent.stEndTime.minute = (byte) 59;
				stListEvent.stEndTime.second = (byte) 59;

				logInfo("NetDevManager", "searchRecordFile(%s, channel:%d )", device.getDevID(), stream.getChannel());

				returnResult = device.enqueue(new DeviceCommand(DeviceCommand.DN_CMD_STARTLISTEVENT,
						792, CppStruct.toBuffer(stListEvent)));
			}
		}
		return returnResult;
	}

	// Returns a handle for replaySeek/replayPause/stopReplay, or null on failure.
	public <T> Object replayStart(T id, CppStruct.STimeDay byTimeDay, FrameListener listener,
								  PlayResultListener result) {
		WeakReference<ChannelStream> returnResult = null;
		NetDevice device = getOnlineDevice(toDevID(id));
		if (device != null) {
			ChannelStream session = device.stream;
			if (session != null) {
				session.frameListener = listener;
				session.resultListener = result;
				CppStruct.SMsgAVIoctrlPlayRecord startTime = new CppStruct.SMsgAVIoctrlPlayRecord();
				startTime.channel = session.getChannel();
				// A 795 response with command 16 answers this request, and MsgRunnable starts the
				// replay VideoRunnable from its result.
				startTime.command = 16;
				startTime.stTimeDay = byTimeDay;
				startTime.Param = 1;
				logInfo("NetDevManager", "replayStart(%s, channel:%d)", device.getDevID(), session.getChannel());
				// The handle is set before the start command is queued, since its result (response
				// 795 in MsgRunnable) can come back at once; it is kept only if the command was queued.
				device.replaySession = new WeakReference<ChannelStream>(session);
				if (device.enqueue(new DeviceCommand(DeviceCommand.DN_CMD_STARTREPLAY, 794,
						CppStruct.toBuffer(startTime)))) {
					returnResult = device.replaySession;
				} else {
					device.replaySession = null;
				}
			}
		}
		return returnResult;
	}

	/**
	 * Queues command 6 with the target time. The local buffer is cleared and baseTime set at once,
	 * so stale frames are dropped before the device responds. Returns false for a released handle
	 * or a stopped replay. Seek and pause share type and arg, so a queued one is replaced by the
	 * next.
	 */
	public boolean replaySeek(Object sessionHandle, final CppStruct.STimeDay byTimeDay,
										 final long baseTime) {
		boolean returnResult = false;
		if (sessionHandle != null) {
			ChannelStream session = ((WeakReference<ChannelStream>) sessionHandle).get();
			if (session != null) {
				if (session.device.replaySession != null) {
					CppStruct.SMsgAVIoctrlPlayRecord seekTime = new CppStruct.SMsgAVIoctrlPlayRecord();
					seekTime.channel = session.getChannel();
					seekTime.command = 6;
					seekTime.stTimeDay = byTimeDay;
					seekTime.Param = 1;

					session.paused = false;
					logInfo("NetDevManager", "replaySeek(%s, channel:%d)", session.device.getDevID(),
							session.getChannel());
					session.seekTo(baseTime);
					returnResult = session.device.enqueue(
							new DeviceCommand(DeviceCommand.DN_CMD_SENDCTRL,
									794,
									CppStruct.toBuffer(seekTime)));
				}
			}
		}
		return returnResult;
	}

	/**
	 * Clearing replaySession makes later seek, pause and stop calls on this handle do nothing. The
	 * queued stop clears the result listener and waits for the stream, whose VideoRunnable then
	 * sends the record-play request with command 1.
	 */
	public void stopReplay(Object sessionHandle) {
		if (sessionHandle != null) {
			ChannelStream session = null;
			session = ((WeakReference<ChannelStream>) sessionHandle).get();

			if(session != null) {
				if (session.device.replaySession != null) {
					session.device.replaySession = null;
					logInfo("NetDevManager", "replayStop(%s, channel:%d)", session.device.getDevID(),
							session.getChannel());
					session.device.enqueue(new DeviceCommand(
							DeviceCommand.UP_CMD_STOPPREPLAY,session.getChannel()));
				}
			}
		}
	}

	/**
	 * Sends command 0 with Param 1 to pause and 0 to resume. paused keeps VideoRunnable's silence
	 * timer from ending the replay while it waits.
	 */
	public boolean replayPause(Object sessionHandle, boolean paused) {
		boolean returnResult = false;
		if (sessionHandle != null) {
			ChannelStream session = null;
			session = ((WeakReference<ChannelStream>) sessionHandle).get();

			if (session != null) {
				if (session.device.replaySession != null) {
					CppStruct.SMsgAVIoctrlPlayRecord pauseTime = new CppStruct.SMsgAVIoctrlPlayRecord();
					pauseTime.channel = session.getChannel();
					pauseTime.command = 0;
					pauseTime.Param = (byte) (paused ? 1 : 0);

					session.paused = paused;
					logInfo("NetDevManager", "replayPause(%s, channel:%d)", session.device.getDevID(),
							session.getChannel());
					returnResult = session.device.enqueue(
							new DeviceCommand(DeviceCommand.DN_CMD_SENDCTRL,
									794,
									CppStruct.toBuffer(pauseTime)));
				}
			}
		}
		return returnResult;
	}

	/**
	 * Returns the device whether or not it is online.
	 */
	public <T> NetDevice getDevice(T id) {
		NetDevice ret = null;
		devicesLock.readLock().lock();
		ret = devices.get(toDevID(id));
		devicesLock.readLock().unlock();
		return ret;
	}

	/**
	 * Returns null when the device is unknown or offline.
	 */
	public <T> St_SInfoEx getSessionInfo(T id) {
		NetDevice device;
		if ((device = getOnlineDevice(toDevID(id))) != null) {
			return device.getSessionInfo();
		}
		return null;
	}

	/**
	 * type selects the action in processCommand. arg is usually the control message code, or the
	 * stream number for live start, and enqueue also uses it as the key for collapsing duplicates.
	 * payload holds the message bytes or a listener.
	 */
	public static class DeviceCommand {

		public int type;
		public Object arg;
		public Object payload;

		public DeviceCommand(int type) {
			this.type = type;
			this.arg = null;
			this.payload = null;
		}

		public DeviceCommand(int type, Object arg) {
			this.type = type;
			this.arg = arg;
			this.payload = null;
		}

		public DeviceCommand(int type, Object arg, Object payload) {
			this.type = type;
			this.arg = arg;
			this.payload = payload;
		}

		// Stop commands are their start command plus 0x1000.
		public static final int UP_CMD_STARTLIVE = 1;
		public static final int UP_CMD_STARTTALK = 2;
		public static final int DN_CMD_SETPARAM = 3;
		public static final int DN_CMD_SENDDATA = 4;
		public static final int DN_CMD_PTZCTRL = 5;
		/**
		 * The only command enqueue accepts while the device is offline.
		 */
		public static final int DN_CMD_RELOGIN = 6;
		/**
		 * processCommand drops it when more commands are queued behind it.
		 */
		public static final int DN_CMD_HARTBEAT = 7;
		public static final int DN_CMD_STARTLISTEVENT = 8;
		public static final int DN_CMD_STARTREPLAY = 9;
		public static final int DN_CMD_SENDCTRL = 11;
		public static final int UP_CMD_SENDTALKMSG = 12;
		public static final int UP_CMD_STOPLIVE = 0x1001;
		public static final int UP_CMD_STOPTALK = 0x1002;
		public static final int UP_CMD_STOPPREPLAY = 0x1009;
	}
}
