/*
 * Drives a firmware update on a device over its HTTP API. A start command is sent first, and once
 * it succeeds a StatusPoller repeatedly fetches the download status and turns each JSON reply into
 * UpdateListener callbacks. Polling is a chain rather than a loop: poll() sleeps 500 ms and sends
 * one request, and the reply handler either calls poll() again or ends the run with onCompleted,
 * onError, onTimeout or onUnknownCommand. Each successful start creates a fresh StatusPoller, so
 * failure counts, status history and the timeout clock belong to one run only.
 */
package com.galsaza.firmware.update;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galsaza.http.StaticHttpClient;
import com.galsaza.http.StringResponseHandler;
import com.wiimu.util.Logger;

/**
 * Firm-ware local update class, listen command .
 * url : http://<ip>/httpapi.asp?command=getMvRemoteUpdateStart
 * 
 */
public class FirmwareUpdater {

	public static boolean enabled = true;
	private static volatile boolean updating = false;

	private static void logVersion(String line) {
		Log.v("VERSION_CHECKER", line);
	}

	/**
	 * Puts the device address into the host part of the start URL and sends a GET that answers to
	 * the caller's handler.
	 */
	private static void requestUpdateStart(String firmwareUrl, AsyncHttpResponseHandler responseCallback) {
		String url = String.format("http://%s/httpapi.asp?command=getMvRemoteUpdateStart", firmwareUrl);
		logVersion("onUpdteStart  entry url==>" + url);
		StaticHttpClient.get(url, responseCallback);
	}

	private static void requestUpdateStartAt(String firmwareUrl, int version, AsyncHttpResponseHandler responseCallback) {
		String url = String.format("http://%s/httpapi.asp?command=getMvRemoteUpdateStart", firmwareUrl);
		Logger.log("FirmwareNewUpdater onUpdateStart url= " + url);
		logVersion("onUpdteStart  entry url==>" + url);
		StaticHttpClient.get(url, responseCallback);
	}

	private static void requestUpdateStatus(String firmwareUrl, AsyncHttpResponseHandler responseCallback) {
		String url = String.format("http://%s/httpapi.asp?command=getMvRomDownloadStatus", firmwareUrl);
		logVersion("onUpdateStatusChecking  entry url==>" + url);
		Logger.log("onUpdateStatusChecking  entry url==>" + url);
		StaticHttpClient.get(url, responseCallback);
	}

	/**
	 * Reports onStart before any request goes out. Only a successful start reply begins status
	 * polling; a failed request ends the run with onStartFailed. The listener may be null, in
	 * which case the update runs with no callbacks.
	 */
	public static void startUpdate(String firmwareUrl, final UpdateListener listener) {
		updating = false;

		if (listener != null)
			listener.onStart();

		requestUpdateStart(firmwareUrl, new StringResponseHandler() {
			@Override
			public void handleSuccessText(String content) {
				super.handleSuccessText(content);
				logVersion("onUpdteStart sucess==>" + content);
				// 启动寻查更新状态
				new StatusPoller(firmwareUrl, listener).poll();
			}

			@Override
			public void handleFailure(Throwable error) {
				super.handleFailure(error);
				logVersion("onUpdteStart failed");
				if (listener != null) {
					listener.onStartFailed();
				}
			}
		});
	}

	public static void startUpdateAt(String firmwareUrl, final int location, final UpdateListener listener) {
		updating = false;

		if (listener != null)
			listener.onStart();

		requestUpdateStartAt(firmwareUrl, location, new StringResponseHandler() {
			@Override
			public void handleSuccessText(String content) {
				super.handleSuccessText(content);
				Logger.log("FirmwareNewUpdater onUpdateStart onSuccess");
				logVersion("onUpdteStart sucess==>" + content);
				// 启动寻查更新状态
				new StatusPoller(firmwareUrl, listener).poll();
			}

			@Override
			public void handleFailure(Throwable error) {
				super.handleFailure(error);
				logVersion("onUpdteStart failed");
				if (listener != null) {
					listener.onStartFailed();
				}
			}
		});
	}

	/**
	 * Holds the state of one polling run. Every handler created by checkStatus reads and writes
	 * these fields, so the history survives from one request to the next.
	 */
	private static class StatusPoller {
		private String firmwareUrl;
		private UpdateListener listener;
		private int failCount = 0;
		UpdateStatus previousStatus;
		/**
		 * The status accepted from the previous reply. It is null until the first reply is
		 * accepted, so the count-based completion check cannot fire on the first reply.
		 */
		UpdateStatus currentStatus;
		/**
		 * Start of the timeout window. It is set when the poller is created and reset only when a
		 * timeout fires, so ordinary polls do not move it.
		 */
		private long lastPollTime = 0;
		private long lastEndTime = 0;
		private long timeoutMs = 120 * 1000;

		public StatusPoller(String firmwareUrl, final UpdateListener listener) {
			this.firmwareUrl = firmwareUrl;
			this.listener = listener;

			lastPollTime = System.currentTimeMillis();
		}

		/**
		 * Sleeps 500 ms on the calling thread before each request to space the polls; an
		 * interruption just cuts the wait short. It is called once to begin and then again from
		 * the reply handlers to continue.
		 */
		public synchronized void poll() {

			try {
				Thread.sleep(500L);
			} catch (Exception ex) {
			}

			checkStatus();
		}

		private synchronized void checkStatus() {
			requestUpdateStatus(firmwareUrl, new StringResponseHandler() {

				@Override
				public void handleFailure(Throwable error) {
					super.handleFailure(error);
					Logger.log("FirmwareNewUpdater doGetUpdateStatus onUpdateStatusChecking onFailure");
					logVersion("onUpdteStart doGetUpdateStatus onFailure");
					// Ten failed requests in a row, with a listener present, end the run with
					// onError(null, null). Below that count the poll is retried, and any
					// successful reply resets the count to 0.
					failCount++;
					if (failCount >= 10 && listener != null) {
						listener.onError(null, null);
						return;
					}
					poll();
				}

				@Override
				public void handleSuccessText(String content) {
					super.handleSuccessText(content);
					Logger.log("FirmwareNewUpdater doGetUpdateStatus onUpdateStatusChecking onSuccess");
					logVersion("onUpdteStart doGetUpdateStatus onSuccess");
					failCount = 0;
					UpdateStatus status = UpdateStatus.parse(content);

					// Branches in order: a null parse or the literal reply unknown command
					// (compared trimmed and lowercased) reports onUnknownCommand and stops. Next
					// comes count-based completion, for example a stored {count:3, dcount:3}
					// followed by a reply with count 0, which reports onCompleted and stops
					// without storing the new reply. Otherwise the reply is accepted and judged by
					// its status code.
					if (status == null || (content != null && content.trim().toLowerCase().equals("unknown command"))) {
						Logger.log("FirmwareNewUpdater doGetUpdateStatus onUpdateStatusChecking onSuccess unknown command");
						if (listener != null) listener.onUnknownCommand();
					} else if (currentStatus != null && currentStatus.count > 0 && currentStatus.count == currentStatus.downloadCount && status.count == 0) {
						// 到此位值时,固件更新升级完成
						if (listener != null) listener.onCompleted();
						Logger.log("FirmwareNewUpdater doGetUpdateStatus onUpdateStatusChecking onSuccess onCompleted");
					} else {
						if (status.count == 0) {
							lastEndTime = System.currentTimeMillis();
							// Only replies with count 0 are checked against the timeout. For
							// example, a poller created at t=0 that gets a count-0 reply at t=121
							// s ends with onTimeout before that reply is stored.
							if ((lastEndTime - lastPollTime) >= timeoutMs) {// 超时
								Logger.log("FirmwareNewUpdater doGetUpdateStatus onUpdateStatusChecking onSuccess lEndTimer = System.currentTimeMillis()");
								lastPollTime = System.currentTimeMillis();
								if (listener != null) listener.onTimeout();
								return;
							}
						}

						// currentStatus feeds the next completion check, so the shift must happen
						// before the next poll.
						previousStatus = currentStatus;
						currentStatus = status;

						// Code 6 reports onCompleted and, with no poll() after it, ends the run.
						// Codes 2 and 5 report onError with the parsed status and the raw body.
						// Every other code reports onUpdate and schedules the next poll.
						if (currentStatus.status == 6) {
							// 到此位值时,固件更新升级完成
							if (listener != null) listener.onCompleted();
						} else if (currentStatus.status == 2) {
							// 下载失败
							Logger.log("FirmwareNewUpdater doGetUpdateStatus onUpdateStatusChecking onSuccess MV_UP_STATUS_DOWNLOAD_FAILED");
							if (listener != null) listener.onError(status, content);
							return;
						} else if (currentStatus.status == 5) {
							// 写入失败
							Logger.log("FirmwareNewUpdater doGetUpdateStatus onUpdateStatusChecking onSuccess MV_UP_STATUS_WRITE_FAILED");
							if (listener != null) listener.onError(status, content);
							return;
						}

						else {// 此分支代表: 固件已下载/升级中
							Logger.log("FirmwareNewUpdater doGetUpdateStatus onUpdateStatusChecking onSuccess statusListener.onUpdate(status, arg0)");
							if (listener != null) listener.onUpdate(status, content);
							poll();
						}
					}
				}
			});
		}
	}
}
