package com.norrania.authorized;

/**
 * Handler block that deals with a Response.
 */
public interface ResponseHandler {

  /**
   * Receives one Response; implementations decide how to act on it.
   */
  void handle(Response response);
}
