/*
 * Drives a device through a firmware update and turns its stages into (status, percent) calls on
 * an UpgradeProgressListener. startUpgrade requires a newer version, notes whether the device is
 * in "backup" mode, and polls through com.galsaza.firmware.update.FirmwareUpdater. When that
 * updater reports an unknown command, RomUpdater takes over. Download fills 0–33% and writing
 * fills 33–66%. On completion a DeviceWaitThread and a 120-second UpgradeCountdown run side by
 * side: the countdown fills 66–99% while the thread waits for the device to return. Whichever ends
 * first sets the shared finished flag, which halts the other. cancelAll stops whatever timers,
 * thread and updater are set.
 */
package com.galsaza.view.pagesdevconfig;

import android.app.Application;
import android.os.CountDownTimer;

import com.wiimu.util.Logger;
import com.galsaza.app.WAApplication;
import com.galsaza.firmware.update.RomUpdater;
import com.galsaza.firmware.update.UpdateListener;
import com.galsaza.firmware.update.UpdateStatus;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.observer.DeviceCache;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareUpdateConfig;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareUpdater;

import java.util.LinkedHashMap;
import java.util.Timer;

/**
 * Runs a firmware upgrade on a device and reports its progress to a listener.
 */
public class FirmwareUpgrader {
	/**
	 * This field is static and assigned in the constructor, so each new instance overwrites the
	 * value for all instances.
	 */
	private static Application application = null;
	
	/**
	 * Listener
	 */
	UpgradeProgressListener listener;
	
	/**
	 * java timer type
	 */
	private static Timer pollTimer = null;
	
	/**
	 * is finished
	 */
	volatile boolean finished = false;
	
	/**
	 * The value is 1 for a plain newer-version upgrade and 4 when the device's updateMode is
	 * "backup". DeviceWaitThread uses it to decide when the device counts as back.
	 */
	int upgradeType = 0;
	
	/**
	 * Holds the version the device should report after a type-1 upgrade; DeviceWaitThread compares
	 * it with the device's firmwareVersion.
	 */
	String upgradeVersion = "";
	
	String targetVersion = "";
	
	String deviceName = "";
	
	int pollIntervalMs = 5000;
	
	boolean started = false;
	
	/**
	 * Timer
	 */
	UpgradeCountdown timeoutTimer;

	DeviceWaitThread waitThread;
	
	boolean cancelled = false;
	
	boolean failed = false;

	DeviceInfo device;

	public static LinkedHashMap<String, DeviceInfo> devices = new LinkedHashMap<String, DeviceInfo>();
	
	/**
	 * Constructor
	 * @param application
	 */
	public FirmwareUpgrader(Application application) {
		FirmwareUpgrader.application = application;
	}
	
	/**
	 * Cancel Upgrade Procedure
	 */
	public void cancelAll() {
		// Each reference is nulled after stopping, so a repeated call does no extra work. A repeat
		// happens when the activity cancels on a result and again in onDestroy.
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
		
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}

		if (waitThread != null) {
			waitThread.interrupt();
			waitThread = null;
		}
		
		// The global updating flag is cleared even when nothing was running, so any cancel
		// releases it.
		FirmwareUpdateConfig.isUpdating = false;

		if (updater != null) {
			updater.stop();
			updater = null;
		}
	}
	
	/**
	 * Start Upgrade
	 * @param device
	 * @param l
	 */
	public void startUpgrade(DeviceInfo device, UpgradeProgressListener l) {
		
		// A new countdown is created on every call but started only in onCompleted. With 120000 ms
		// and 1000 ms steps it gives about one onTick per second for two minutes.
		timeoutTimer = new UpgradeCountdown(120000, 1000);
		
		this.listener = l;
		this.finished = false;

		// Without a device, or without a newer version, status -2 is reported straight away and no
		// update is started.
		if (device == null || !device.status.hasNewVersion()) {
			if (listener != null) {
				listener.onProgress(-2, 0);
			}
			return;
		}

		this.device = device;

		// upgrade type
		if (device.status.hasNewVersion()) {
			this.upgradeType = 1;
			this.upgradeVersion = device.status.latestVersion;
		}

		if (device.status.updateMode.equals("backup")) {
			this.upgradeType = 4;
		}
		
		Logger.log("upgradeType = " + upgradeType);

		com.galsaza.firmware.update.FirmwareUpdater.startUpdateAt(device.ip, pollIntervalMs,
				new UpdateListener() {

					@Override
					public void onUnknownCommand() {
						Logger.log("AcmeUpdate onUpdateNocmd");
						// When the device does not recognise the update command, RomUpdater
						// reports on the same listener with its own mapping. Percent callbacks
						// pass through as status 0, written and burning jump to 100, verifying
						// gives -2, and failure, reboot and cancel give -1. This path starts
						// neither DeviceWaitThread nor the countdown.
						RomUpdater.startRomUpdate(device.ip, new RomUpdater.RomUpdateListener() {

							@Override
							public void onWritten() {
								Logger.log("on40");
								if (l != null) {
									l.onProgress(0, 100);
								}
								
							}

							@Override
							public void onBurning() {
								Logger.log("on32");
								if (l != null) {
									l.onProgress(0, 100);
								}
							}

							@Override
							public void onRebooting() {
								Logger.log("on31");
								if (l != null) {
									l.onProgress(-1, 0);
								}
							}

							@Override
							public void onWriting() {
								Logger.log("on25");
								if (l != null) {
								}
							}

							@Override
							public void onFailed() {
								Logger.log("on22");
								if (l != null) {
									l.onProgress(-1, 0);
								}
							}

							@Override
							public void onVerifying() {
								Logger.log("on20");
								if (l != null) {
									l.onProgress(-2, 0);
								}
							}

							@Override
							public void onPreparing() {
								Logger.log("on10");
								
							}

							@Override
							public void onStarting() {
								Logger.log("onStart");
								// onStarting and onStartFailed delegate to onPreparing and
								// onFailed, so they share the same reporting.
								onPreparing();
							}

							@Override
							public void onStartFailed() {
								Logger.log("onStartFailed");
								onFailed();
							}

							@Override
							public void onPercentStart() {
								Logger.log("onPercentStart");
								if (l != null) {
									l.onProgress(0, 0);
								}
							}

							@Override
							public void onProgress(int percent) {
								Logger.log("onPercent");
								if (l != null) {
									l.onProgress(0, percent);
								}
							}

							@Override
							public void onPercentFailed() {
								Logger.log("onPercentFailed");
								if (l != null) {
									l.onProgress(-1, 0);
								}
							}

							@Override
							public void onCancelled() {
								Logger.log("onAbortUpgrade");
								if (l != null) {
									l.onProgress(-1, 0);
								}
							}
						});
						
					}

					@Override
					public void onUpdate(UpdateStatus updateStatus, String url) {
						Logger.log("onUpdate   " + updateStatus.status);
						if (updateStatus.status != 0) {
							if (updateStatus.status == 1) {
								// Download progress from 0 to 100 is scaled into the first third.
								// For example, progress 50 gives (int)(0.5 × 33) = 16.
								int percent = (int) (updateStatus.progress * 1.0 / 100 * 33);
								Logger.log("percent="+percent);
								if (l != null) {
									l.onProgress(0, percent);
								}
							} else if (updateStatus.status == 2) {
								// Status 2 and status 5 both drop the device from the managers and
								// report -1.
								finishUpgrade();
								if (l != null) {
									l.onProgress(-1, 0);
								}

							} else if (updateStatus.status == 3) {
								// Written bytes are scaled into the 33–66 band. For example,
								// writtenSize 512 of totalSize 1024 gives (int)(0.5 × 33) = 16,
								// which is reported as 49.
								int percent = (int) (updateStatus.writtenSize * 1.0
										/ updateStatus.totalSize * 33);
								if (l != null) {
									l.onProgress(0, 33+percent);
								}
							} else if (updateStatus.status == 4) {
								if (l != null) {
									l.onProgress(0, 66);
								}
							} else if (updateStatus.status == 5) {
								finishUpgrade();
								if (l != null) {
									l.onProgress(-1, 0);
								}
								
							} else if (updateStatus.status == 6) {
								// Status 6 reports 66 and then status 1, like onCompleted, but it
								// starts no wait thread or countdown.
								finishUpgrade();
								if (l != null) {
									l.onProgress(0, 66);
									l.onProgress(1, 66);

								}
								
							}
						}

					}

					@Override
					public void onTimeout() {
						Logger.log("onTimout   ");
						if (l != null) {
							l.onProgress(-1, 0);
						}
					}

					@Override
					public void onStartFailed() {
						Logger.log("onStartFailed   ");
						if (l != null) {
							l.onProgress(-1, 0);
						}
					}

					@Override
					public void onStart() {
						Logger.log("onStart   ");
					}

					@Override
					public void onCompleted() {
						Logger.log("onCompleted   ");
						// Starts the wait for the rebooting device: DeviceWaitThread polls for it
						// and the countdown fills 66–99% in the meantime. finishUpgrade then
						// removes the old entry by uuid.
						waitThread = new DeviceWaitThread();
						waitThread.start();
						timeoutTimer.start();

						finishUpgrade();
						if (l != null) {
							l.onProgress(0, 66);
							l.onProgress(1, 66);

						}
						
						
						
					}

					@Override
					public void onError(UpdateStatus updateStatus, String url) {
						Logger.log("onUpdateFailed   ");
						if (l != null) {
							l.onProgress(-1, 0);
						}
					}
				});
	}
	
	/**
	 * Removes the device by uuid from DeviceManager and DeviceManager2 and refreshes DeviceCache;
	 * with no device set it does nothing.
	 */
	private void finishUpgrade() {
		if (device != null) {
			String name = device.uuid;
			DeviceManager.getInstance().removeDevice(name);
			DeviceManager2.getInstance().removeDevice(name);
			
			DeviceCache.getInstance().refresh();
		}

	}

	/**
	 * Two-minute countdown while the device reboots; moves progress from 66 towards 99.
	 */
	class UpgradeCountdown extends CountDownTimer {

		public UpgradeCountdown(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// When the full 120 s run out, finished is set so DeviceWaitThread's loop stops, and
			// -3 is reported as a reboot timeout.
			Logger.logWithTag("m123", "Timeout");
			finished = true;

			if (listener != null) {
				listener.onProgress(-3, 0);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			int tick = (int) (millisUntilFinished / 1000);
			Logger.log("tick = " + tick);
			if (!finished) {
				if (listener != null) {
					// For example, tick 60 gives (120 − 60) / 120 × 33 + 66 = 82.5, which rounds
					// to 83. A tick of 1 gives 98.725, which rounds to 99.
					int percent = Math.round((120 - tick) / 120.0f * 33 + 66);
					Logger.log("onTick = " + percent);
					listener.onProgress(0, percent);
				}
			}

			// Once DeviceWaitThread has set finished, the next tick cancels the countdown, so
			// onFinish never reports a timeout after success.
			if (finished) {
				timeoutTimer.cancel();
			}
		}
	}

	static FirmwareUpdater updater = null;
	
	/**
	 * Polls until the upgraded device shows up again with the expected firmware.
	 */
	class DeviceWaitThread extends Thread {
		/**
		 * The loop exits when running is cleared on success or when the countdown sets finished.
		 */
		boolean running = true;
		
		@Override
		public void run() {
			super.run();
			while (running && !finished) {
				DeviceInfo dev = DeviceManager2.getInstance().getDeviceByUuid(device.uuid);
				if (dev != null) {
					// For type 1, the device counts as back only once its firmwareVersion equals
					// upgradeVersion; until then the loop re-checks every 500 ms.
					if (upgradeType == 1 && !dev.status.firmwareVersion.equals(upgradeVersion)) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
						continue;
					}

					// For type 4, the device counts as back only once it has left "backup"
					// updateMode.
					if (upgradeType == 4 && dev.status.updateMode.equals("backup")) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
						continue;
					}

					Logger.log("device got");
					// The rediscovered DeviceInfo replaces currentDevice, so later readers see the
					// upgraded status.
					WAApplication.instance.currentDevice = dev;
					finished = true;

					running = false;

					if (listener != null) {
						listener.onProgress(2, 0);

					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				}

				// While the device is not listed, the loop polls once a second. An interrupt, as
				// sent by cancelAll, ends the thread.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}
}
