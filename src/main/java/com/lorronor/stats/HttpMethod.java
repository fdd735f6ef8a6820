package com.lorronor.stats;

public enum HttpMethod {

  /**
   * Each constant holds its HTTP method token, which getName returns.
   */
  GET("GET"), POST("POST");

  private final String name;

  HttpMethod(String name) {
    this.name = name;
  }

  public final String getName() {
    return this.name;
  }
}
