/*
 * One notification: an UpdateType and an optional payload, fixed at construction and read by
 * observers.
 */
package com.galsaza.model.event;

public class UpdateEvent
{
  private UpdateType type;
  private Object     data;

  public UpdateEvent(UpdateType type, Object data)
  {
    this.type = type;
    this.data = data;
  }
  
  public UpdateType getType()
  {
    return type;
  }

  public Object getData()
  {
    return data;
  }
}
