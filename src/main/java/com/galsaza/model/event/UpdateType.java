package com.galsaza.model.event;

/**
 * 事件类型
 */
public enum UpdateType
{
  // 异步刷新类型通知
  TYPE_UPDATE_COVER,              // 更新歌曲封面
  TYPE_UPDATE_ALBUMINFO,          // 更新专辑信息
  TYPE_UPDATE_CHANNEL,            // 更新音效
  TYPE_UPDATE_PLAYSTATUS,         // 更新播放状态
  TYPE_UPDATE_PLAYMODE,           // 更新播放模式
  TYPE_UPDATE_SEEKTIME,           // 更新播放进度
  TYPE_UPDATE_VOLUME,             // 更新播放音量
  
  // 主动刷新类型通知
  TYPE_UPDATE_COVER_COMMON_BLURBG, // 更新普通模式下封页模糊处理的背景
  TYPE_SEARCH_DOSSTINGBA_BOOKS,    // 搜索书籍成功的回调
  TYPE_SEARCH_DOSSTINGBA_MUSICS,   // 搜索歌曲成功的回调
  TYPE_ALARM_CONTEXT_CHANGED,      // 闹钟列表附加信息变化通知
  TYPE_ALARM_MAIN_CHANGED,
  TYPE_SLIDE_TO_DEVICELIST, 
  
  // 别名修改通知
  TYPE_UPDATE_ALIAS,              // 别名发生变化
  /**
   * Dispatched by notifyAllUpdate with the caller's data.
   */
  TYPE_UPDATE_ALL
}
