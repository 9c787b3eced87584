/*
 * Process-wide Observable that broadcasts UpdateEvents: each notify method wraps its type and
 * payload and hands them to every registered observer. The instance is created on the first
 * getInstance call through a holder class. Class-loading rules make that creation happen once,
 * even across threads.
 */
package com.galsaza.model.event;

import java.util.Observable;

/**
 * 通知类型：
 * 1.异步刷新类型通知
 * 2.主动刷新类型通知
 */
public class UpdateNotifier extends Observable
{
  private UpdateNotifier()
  {
  }
  
  private static final class InstanceHolder
  {
    public static final UpdateNotifier INSTANCE = new UpdateNotifier();
  }
  
  public static UpdateNotifier getInstance()
  {
    return InstanceHolder.INSTANCE;
  }
  
  /**
   * Description 异步刷新封面
   */
  public void notifyCoverUpdate(Object object)
  {
    dispatch(UpdateType.TYPE_UPDATE_COVER, object);
  }
  
  /**
   * Description 异步刷新专辑及艺术家
   */
  public void notifyAlbumInfoUpdate(Object object)
  {
    dispatch(UpdateType.TYPE_UPDATE_ALBUMINFO, object);
  }
  
  /**
   * Description 异步刷新音量
   */
  public void notifyVolumeUpdate(Object object)
  {
    dispatch(UpdateType.TYPE_UPDATE_VOLUME, object);
  }
  
  /**
   * Description 异步刷新播放进度条
   */
  public void notifySeekTimeUpdate(Object object)
  {
    dispatch(UpdateType.TYPE_UPDATE_SEEKTIME, object);
  }
  
  /**
   * Description 异步刷新播放状态
   */
  public void notifyPlayStatusUpdate(Object object)
  {
    dispatch(UpdateType.TYPE_UPDATE_PLAYSTATUS, object);
  }
  
  /**
   * Description 异步刷新播放模式
   */
  public void notifyPlayModeUpdate(Object object)
  {
    dispatch(UpdateType.TYPE_UPDATE_PLAYMODE, object);
  }
  
  /**
   * Description 异步刷新音效
   */
  public void notifyChannelUpdate(Object object)
  {
    dispatch(UpdateType.TYPE_UPDATE_CHANNEL, object);
  }
  
  public void notifyCoverBlurBgUpdate(Object object)
  {
    dispatch(UpdateType.TYPE_UPDATE_COVER_COMMON_BLURBG, object);
  }
  
  /**
   * Description 告知闹钟列表附加属性发生了变化
   */
  public void notifyAlarmContextChanged(Object object)
  {
    dispatch(UpdateType.TYPE_ALARM_CONTEXT_CHANGED, object);
  }
  
  public void notifySlideToDeviceList()
  {
    // Carries no payload, so observers get null from getData.
    dispatch(UpdateType.TYPE_SLIDE_TO_DEVICELIST, null);
  }
 
  /** 
   * 分发更新事件
   */
  private void dispatch(UpdateType type, Object object)
  {
    // Observable.notifyObservers does nothing unless the changed flag is set, and it clears the
    // flag again, so setChanged must come first on every call. Observers run synchronously on the
    // calling thread.
    setChanged();
    notifyObservers(new UpdateEvent(type, object));
  }

  public void notifyAllUpdate(Object object)
  {
    dispatch(UpdateType.TYPE_UPDATE_ALL, object);
  }
  
  /**
   * Description 通知所有监听者别名更新
   */
  public void notifyAliasUpdate()
  {
    // Same steps as dispatch, with a null payload.
    setChanged();
    notifyObservers(new UpdateEvent(UpdateType.TYPE_UPDATE_ALIAS, null));
  }

}
