package com.belvenix.rpc;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

// The RPC side of a call: tells the dispatcher whether the called method wrote the response itself.
public class RPCManager {
  protected HttpServletRequest request;
  protected HttpServletResponse response;
  protected boolean customResponse = false;

  public RPCManager(HttpServletRequest request, HttpServletResponse response) {
    this.request = request;
    this.response = response;
  }

  // The called method writes the HTTP response: the dispatcher writes nothing after it.
  public void doCustomResponse() {
    customResponse = true;
  }

  public boolean isCustomResponse() {
    return customResponse;
  }

  // A header parameter: name="value", with '"' and '\' escaped.
  public String encodeParameter(String name, String value) {
    return name + "=\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
