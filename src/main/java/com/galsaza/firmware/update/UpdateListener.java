package com.galsaza.firmware.update;

/**
 * Callbacks from FirmwareUpdater's status poller. onError receives null arguments when status
 * requests failed 10 times in a row.
 */
public interface UpdateListener {

	/**
	 * 开始发送远程升级指令...
	 */
	public void onStart();

	/**
	 * 下载状态更新回调方法
	 * 
	 * @param status 升级状态
	 * @param json 返回的json数据
	 */
	public void onUpdate(UpdateStatus status, String json);

	/**
	 * 启动远程更新指令失败或超时
	 */
	public void onStartFailed();

	/**
	 * 下载失败
	 * 
	 * @param status 升级状态
	 * @param json 返回的json数据
	 */
	public void onError(UpdateStatus status, String json);

	/**
	 * 下载超时
	 */
	public void onTimeout();

	/**
	 * 当前设备固件版本不支持
	 */
	public void onUnknownCommand();

	/**
	 * 下载完成
	 * 安装升级包中...
	 */
	public void onCompleted();
}
