/*
 * Runs a ROM burn on the device over its HTTP API in up to three stages. A start command comes
 * first, then a RomStatusPoller that reads plain-text status codes, and, after code 32, a
 * PercentPoller that reads JSON progress. Each poller chains itself: poll() sleeps 500 ms and
 * sends one request, and a single reusable handler either calls poll() again or stops after
 * invoking a RomUpdateListener callback. The static cancelled flag is shared by all pollers and is
 * cleared on each start.
 */
package com.galsaza.firmware.update;

import android.util.Log;

import com.galsaza.http.StaticHttpClient;
import com.galsaza.http.StringResponseHandler;

import org.json.JSONObject;

/**
 * Firm-ware burn 
 * url ： http://<ip>/httpapi.asp?command=getMvRemoteUpdateStart
 * 
 */
public class RomUpdater {

	/**
	 * Checked before each poll, right after each request is sent, and on successful replies. Being
	 * static, it applies to every poller at once.
	 */
	private static volatile boolean cancelled = false;

	private static void logRom(String line) {
		Log.v("VERSION_CHECKER", line);
	}

	private static void requestUpdateStart(String firmwareUrl, StringResponseHandler responseCallback) {
		String url = String.format("http://%s/httpapi.asp?command=getMvRemoteUpdateStart", firmwareUrl);
		logRom("onUpdteStart  entry url==>" + url);
		StaticHttpClient.get(url, responseCallback);
	}

	private static void requestUpdateStatus(String firmwareUrl, StringResponseHandler responseCallback) {
		String url = String.format("http://%s/httpapi.asp?command=getMvRemoteUpdateStatus", firmwareUrl);
		logRom("onUpdateStatusChecking  entry url==>" + url);
		StaticHttpClient.get(url, responseCallback);
	}

	private static void requestBurnPercent(String firmwareUrl, StringResponseHandler responseCallback) {
		String url = String.format("http://%s/httpapi.asp?command=getMvRomBurnPrecent", firmwareUrl);
		logRom("onUpdatePercentChecking  entry url==>" + url);
		StaticHttpClient.get(url, responseCallback);
	}

	/**
	 * Implements RomUpdateListener itself so its reply handler can call onPreparing() and the
	 * others directly. Each override forwards to the wrapped listener only when that listener is
	 * not null. errorCount and waitCount are fields here, so they persist across the chained
	 * polls.
	 */
	static class RomStatusPoller implements RomUpdateListener {
		private String url;
		private RomUpdateListener listener;
		private int errorCount = 0;
		private int waitCount = 0;

		public RomStatusPoller(String firmwareUrl, final RomUpdateListener listener) {
			this.url = firmwareUrl;
			this.listener = listener;
		}

		/**
		 * Returns without a request when cancelled. The second check fires onCancelled if the flag
		 * was set during the sleep; a successful reply to the request already sent is then ignored
		 * by the handler.
		 */
		public synchronized void poll() {

			if (cancelled) return;

			try {
				Thread.sleep(500L);
			} catch (Exception ex) {

			}

			requestUpdateStatus(url, responseCallback);

			if (cancelled) {
				onCancelled();
			}
		}

		/**
		 * One handler instance serves every request this poller sends. A transport failure raises
		 * errorCount and retries. The fourth failure in a row, counted since the last success,
		 * reports onFailed to the listener and stops.
		 */
		final StringResponseHandler responseCallback = new StringResponseHandler() {
			@Override
			public void handleFailure(Throwable error) {
				error.printStackTrace();
				errorCount++;
				if (errorCount >= 4) {
					if (listener != null)
						listener.onFailed();
				} else {
					poll();
				}
			}

			@Override
			public void handleSuccessText(String content) {
				if (cancelled) return;

				logRom("onUpdateStatus continue ==>" + content);

				errorCount = 0;

				// Codes 10, 25 and 40, and any reply not listed, keep polling. Codes 20 and 31
				// stop status polling after their callback. Code 32 stops it and hands over to
				// percent polling through onBurning. Code 22 keeps polling until it has been seen
				// four times without a 25, 40 or 32 in between; for example, 22, 22, 10, 22, 22
				// fails on the last reply, since 10 does not reset waitCount.
				if (content.equals("10")) {
					// 正在准备数据
					onPreparing();
					poll();
				} else if (content.equals("20")) {
					// 正在校验
					onVerifying();
				} else if (content.equals("25")) {
					// 正在写入...
					waitCount = 0;
					onWriting();
					poll();
				} else if (content.equals("40")) {
					// 写入完成
					waitCount = 0;
					onWritten();
					poll();
				} else if (content.equals("31")) {
					// 升级完成...
					onRebooting();
				} else if (content.equals("22")) {
					// 固件下载失败
					waitCount++;
					if (waitCount >= 4) {
						onFailed();
					} else {
						poll();
					}
				} else if (content.equals("32")) {
					// 正在刷入固件
					waitCount = 0;
					onBurning();
				} else {
					poll();
				}
			}
		};

		@Override
		public void onPreparing() {
			if (listener != null)
				listener.onPreparing();
		}

		@Override
		public void onVerifying() {
			if (listener != null)
				listener.onVerifying();
		}

		@Override
		public void onWriting() {
			if (listener != null)
				listener.onWriting();
		}

		@Override
		public void onWritten() {
			if (listener != null)
				listener.onWritten();
		}

		@Override
		public void onFailed() {
			if (listener != null)
				listener.onFailed();
		}

		@Override
		public void onRebooting() {
			if (listener != null)
				listener.onRebooting();
		}

		/**
		 * Starts a PercentPoller only when a listener exists; with no listener, nothing follows
		 * code 32.
		 */
		@Override
		public void onBurning() {
			if (listener != null) {
				listener.onBurning();
				new PercentPoller(url, listener).poll();
			}
		}

		@Override
		public void onStarting() {
			if (listener != null)
				listener.onStarting();

		}

		@Override
		public void onStartFailed() {
			if (listener != null)
				listener.onStartFailed();
		}

		@Override
		public void onPercentStart() {
			if (listener != null)
				listener.onPercentStart();
		}

		@Override
		public void onProgress(int percentage) {
			if (listener != null)
				listener.onProgress(percentage);
		}

		@Override
		public void onPercentFailed() {
			if (listener != null)
				listener.onPercentFailed();
		}

		@Override
		public void onCancelled() {
			if (listener != null)
				listener.onCancelled();
		}
	}

	/**
	 * Polls burn progress after RomStatusPoller hands over. The constructor itself reports
	 * onPercentStart, so creating one begins the percent stage. Both progress fields start at -1,
	 * meaning no reading yet.
	 */
	private static class PercentPoller {
		private String url;
		private RomUpdateListener listener;
		private int previousProgress = -1;
		private int progress = -1;
		private int errorCount = 0;

		public PercentPoller(String firmwareUrl, final RomUpdateListener listener) {
			this.url = firmwareUrl;
			this.listener = listener;

			if (listener != null)
				listener.onPercentStart();
		}

		public synchronized void poll() {

			if (cancelled) return;

			try {
				Thread.sleep(500L);
			} catch (Exception ex) {
			}

			requestBurnPercent(url, responseCallback);

			if (cancelled) {
				if (listener != null)
					listener.onCancelled();
			}
		}

		/**
		 * HTTP failures and unparsable replies share errorCount: four in a row, in any mix, report
		 * onPercentFailed and stop. A reply that parses as JSON resets the count.
		 */
		final StringResponseHandler responseCallback = new StringResponseHandler() {
			@Override
			public void handleFailure(Throwable error) {
				error.printStackTrace();
				errorCount++;
				if (errorCount >= 4) {
					if (listener != null)
						listener.onPercentFailed();
				} else {
					poll();
				}
			}

			@Override
			public void handleSuccessText(String content) {
				logRom("onUpdatePercent ok...... " + content);

				// A reply that arrives after cancellation is ignored.
				if (cancelled) return;

				try {
					JSONObject jo = new JSONObject(content);
					errorCount = 0;
					if (jo.has("progress")) {

						int percentage = jo.getInt("progress");
						previousProgress = progress;
						progress = percentage;

						// Reaching 100 reports onProgress(100) once and ends percent polling. For
						// example, replies of 40, 97 and 100 give onProgress(40), onProgress(97)
						// and onProgress(100), and no further request is sent.
						if (previousProgress == 100 || progress == 100) {
							if (listener != null)
								listener.onProgress(100);
							return;
						}

						if (listener != null)
							listener.onProgress(percentage);
					}

					// A JSON reply with no progress key is not reported but still leads to another
					// poll.
					poll();

				} catch (Exception e) {
					e.printStackTrace();
					errorCount++;
					if (errorCount >= 4) {
						logRom("onUpdatePercent failed...... ");
						if (listener != null)
							listener.onPercentFailed();
					} else {
						poll();
					}
				}
			}
		};
	}

	/**
	 * Clears cancelled first so a new run is not stopped by an earlier cancellation, then reports
	 * onStarting. A RomStatusPoller is created only on a successful start reply.
	 */
	public static void startRomUpdate(String firmwareUrl, final RomUpdateListener listener) {
		cancelled = false;

		if (listener != null)
			listener.onStarting();

		requestUpdateStart(firmwareUrl, new StringResponseHandler() {
			@Override
			public void handleSuccessText(String content) {
				super.handleSuccessText(content);
				logRom("onUpdteStart sucess==>" + content);

				// 启动寻查更新状态
				new RomStatusPoller(firmwareUrl, listener).poll();
			}

			@Override
			public void handleFailure(Throwable error) {
				super.handleFailure(error);
				logRom("onUpdteStart failed");
				if (listener != null)
					listener.onStartFailed();
			}
		});
	}

	/**
	 * Callbacks in the order the shown code makes them: onStarting, then onStartFailed or the
	 * status callbacks, and after onBurning, onPercentStart followed by onProgress or
	 * onPercentFailed.
	 */
	public static interface RomUpdateListener {

		/**
		 * 正在准备数据...
		 */
		public void onPreparing();

		/**
		 * 正在校验...
		 */
		public void onVerifying();

		/**
		 * 正在写入...
		 */
		public void onWriting();

		/**
		 * 写入完成
		 */
		public void onWritten();

		/**
		 * 固件下载失败
		 */
		public void onFailed();

		/**
		 * 升级完成后的Rebooting...
		 */
		public void onRebooting();

		/**
		 * 正在启动固件...
		 */
		public void onBurning();

		/**
		 * 启动远程更新指令...
		 */
		public void onStarting();

		/**
		 * 启动远程更新指令失败或超时
		 */
		public void onStartFailed();

		/**
		 * 启动查询百分比数据...
		 */
		public void onPercentStart();

		/**
		 * 实时更新下载百分比
		 */
		public void onProgress(int percentage);

		/**
		 * 获取百分比数据失败...
		 */
		public void onPercentFailed();

		/**
		 * 更新操作取消
		 */
		public void onCancelled();
	}
}
