/*
 * Fluent builder that gathers a payload, its class and a SendStatus (starting as SUCCESS) and
 * turns them into a SendResponse.
 */
package com.ixnodor.doem.artemis.server.response;

public class SendResponseBuilder<T> {
  private Class<T> type;
  private T data;
  private SendStatus status = SendStatus.SUCCESS;

  public static <T> SendResponseBuilder<T> sendResponseBuilder() {
    return new SendResponseBuilder<T>();
  }

  public static <T> SendResponseBuilder<T> sendResponseBuilder(T value) {
    SendResponseBuilder<T> resposne = new SendResponseBuilder<T>();
    resposne.setData(value);
    // The type comes from the value's runtime class, so value must not be null, and a subclass
    // instance records the subclass.
    resposne.setType((Class<T>) value.getClass());
    return resposne;
  }

  public Class<T> getType() {
    return type;
  }

  /**
   * Setters return the raw builder type, so chained calls lose the type parameter.
   */
  public SendResponseBuilder setType(Class<T> type) {
    this.type = type;
    return this;
  }

  public T getData() {
    return data;
  }

  public SendResponseBuilder setData(T data) {
    this.data = data;
    return this;
  }

  public SendStatus getStatus() {
    return status;
  }

  public SendResponseBuilder setStatus(SendStatus status) {
    this.status = status;

    return this;
  }

  public SendResponse<T> build() {
    return new SendResponse<T>(getType(), getData(), getStatus());
  }
}
