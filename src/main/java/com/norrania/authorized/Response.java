package com.norrania.authorized;

/**
 * Status and body of an HTTP response.
 */
public class Response {
  public int status;
  public byte[] body;

  public Response(int status, byte[] body) {
    this.status = status;
    this.body = body;
  }
}
